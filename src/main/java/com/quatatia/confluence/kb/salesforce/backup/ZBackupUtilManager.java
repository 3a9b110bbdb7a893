/*
 * Declares zip helpers for backups: creating a temporary zip from a prefix, writing files under
 * chosen entry names, extracting one named entry into a folder, and formatting a millisecond
 * interval as text.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

public interface ZBackupUtilManager {
	File createTempZipFile(String filePrefix) throws IOException, JAXBException;
	void zipFileListWithCustomNames(List<File> files, List<String> nameFiles, File fileToWrite) throws FileNotFoundException, IOException;
	File unzipFileByName(File zipFile, String fileNameToUnzip, String destinationFolder) throws IOException;
	String formatInterval(long timeMillis);
}
