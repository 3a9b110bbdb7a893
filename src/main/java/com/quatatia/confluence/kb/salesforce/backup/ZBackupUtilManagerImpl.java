package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@ConfluenceComponent
public class ZBackupUtilManagerImpl implements ZBackupUtilManager {

	/**
	 * An empty file in the temp folder whose name starts with the given prefix and ends ".zip".
	 */
	@Override
	public File createTempZipFile(String filePrefix) throws IOException {
		return File.createTempFile(filePrefix, ".zip");
	}

	/**
	 * Writes each file into the zip under the name at the same position of nameFiles.
	 */
	@Override
	public void zipFileListWithCustomNames(List<File> files, List<String> nameFiles, File fileToWrite) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileToWrite))) {
			for (int i = 0; i < files.size(); i++) {
				zip.putNextEntry(new ZipEntry(nameFiles.get(i)));
				Files.copy(files.get(i).toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	/**
	 * Extracts the entry of that name into the folder and returns it, or null when the zip has no
	 * such entry.
	 */
	@Override
	public File unzipFileByName(File zipFile, String fileNameToUnzip, String destinationFolder) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry entry = zip.getEntry(fileNameToUnzip);
			if (entry == null) {
				return null;
			}
			File target = new File(destinationFolder, new File(fileNameToUnzip).getName());
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return target;
		}
	}

	/**
	 * For example, 3723004 ms gives "01:02:03.004".
	 */
	@Override
	public String formatInterval(long timeMillis) {
		long hours = TimeUnit.MILLISECONDS.toHours(timeMillis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) % 60;
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, timeMillis % 1000);
	}
}
