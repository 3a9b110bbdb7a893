package com.quatatia.confluence.kb.salesforce.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZBackupUtilManagerImplTest {

	@Test
	void zipsUnderGivenNamesAndUnzipsOneByName(@TempDir Path dir) throws Exception {
		ZBackupUtilManagerImpl manager = new ZBackupUtilManagerImpl();
		File data = Files.write(dir.resolve("d.tmp"), "<data/>".getBytes()).toFile();
		File config = Files.write(dir.resolve("c.tmp"), "<config/>".getBytes()).toFile();
		File zip = dir.resolve("backup.zip").toFile();
		manager.zipFileListWithCustomNames(Arrays.asList(data, config), Arrays.asList("KB_Data.xml", "KB_Configuration.xml"), zip);

		File out = Files.createDirectory(dir.resolve("out")).toFile();
		File config2 = manager.unzipFileByName(zip, "KB_Configuration.xml", out.getPath());
		assertEquals(new File(out, "KB_Configuration.xml"), config2);
		assertEquals("<config/>", new String(Files.readAllBytes(config2.toPath())));
		assertNull(manager.unzipFileByName(zip, "missing.xml", out.getPath()));
	}
}
