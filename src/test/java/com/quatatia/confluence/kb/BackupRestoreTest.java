package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.quatatia.confluence.kb.salesforce.backup.KBCleanManager;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBImportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationManager;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

/** Jobs 12, 31-34: backup, restore, remove-all, space reset and the background processes. */
class BackupRestoreTest extends PluginTestBase {

	static final String SCREEN = "/admin/knowledge-bridge/backupAndRestore.action?";

	static ZPropertyStorageAccessor props() {
		return host.getBean(ZPropertyStorageAccessor.class);
	}

	static String kbPage(String spaceKey, String title) throws Exception {
		call("POST", "/rest/kb/1.0/wizard/save-config/" + spaceKey, "{\"enabled\":true,\"groups\":[\"confluence-administrators\"]}");
		String id = page(spaceKey, title);
		props().setArticle(id, new SalesforceArticlePropertyBean.Builder().pageId(id).knowledgeArticleId("kA" + id).urlName("KB-" + id).build());
		return id;
	}

	/** waits for the tasks queued on the executor */
	static void idle(ExecutorService executor) throws Exception {
		executor.submit(() -> null).get(30, TimeUnit.SECONDS);
	}

	static void idle() throws Exception {
		idle(host.getBean(KBCleanManager.class).getExecutor());
		idle(host.getBean(KBExportManager.class).getExecutor());
		idle(host.getBean(KBImportManager.class).getExecutor());
	}

	static File backupDir() {
		return new File(host.getBean(SettingsManager.class).getGlobalSettings().getBackupPath());
	}

	static TreeSet<String> zips() {
		return new TreeSet<>(Arrays.asList(backupDir().list((dir, name) -> name.endsWith(".zip"))));
	}

	/** backups stamped within the same second share a name, so the folder is emptied before a backup is looked for */
	static void clearBackups() {
		for (File file : backupDir().listFiles()) {
			file.delete();
		}
	}

	static List<String> entries(byte[] zip) throws Exception {
		TreeSet<String> names = new TreeSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return List.copyOf(names);
	}

	static String screen(String query) throws Exception {
		return call("GET", SCREEN + query, null).body();
	}

	/** jobs 31, 33, 32: download a backup, remove all (automatic backup first), restore the download; every property comes back */
	@Test
	void downloadRemoveAllAndRestoreTheUpload() throws Exception {
		space("BR");
		String one = kbPage("BR", "One");
		String two = kbPage("BR", "Two & <b>");
		SalesforcePublicationsPropertyBean publications = new SalesforcePublicationsPropertyBean();
		publications.setPublishedDate(new Date());
		props().setPublications(one, publications);
		ZSettingsService settings = host.getBean(ZSettingsManager.class).getSettingsService();
		SalesforceCredentials credentials = new SalesforceCredentials();
		credentials.setConsumerKey("key");
		settings.setCredentials(credentials);
		String before = JSON.writeValueAsString(Arrays.asList(props().getArticle(two), props().getPublications(one), props().getSpaceSettings("BR")));

		byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/plugins/servlet/knowledge-bridge/export?download=true"))
				.header("Authorization", "Basic YWRtaW46eA==").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		assertEquals(List.of("KB_Configuration.xml", "KB_Data.xml"), entries(zip));

		clearBackups();
		screen("action=removeAll");
		idle();
		assertNull(props().getArticle(two));
		assertNull(props().getSpaceSettings("BR"));
		assertEquals("", ((SalesforceCredentials) settings.getCredentials()).getConsumerKey());
		assertTrue(zips().first().startsWith("KB_AutoBackup_2"));
		assertTrue(screen("").contains("configuration and data deleted successfully"));

		String multipart = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nimportUpload\r\n--b\r\nContent-Disposition: form-data; name=\"actionRadioButton\"\r\n\r\n"
				+ "importDataAndConfig\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backup.zip\"\r\nContent-Type: application/zip\r\n\r\n";
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + SCREEN)).header("Authorization", "Basic YWRtaW46eA==")
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(multipart.getBytes(), zip,
						"\r\n--b--\r\n".getBytes()))).build(), HttpResponse.BodyHandlers.ofString());
		idle();
		assertEquals(before, JSON.writeValueAsString(Arrays.asList(props().getArticle(two), props().getPublications(one), props().getSpaceSettings("BR"))));
		assertEquals("key", ((SalesforceCredentials) settings.getCredentials()).getConsumerKey());
		assertTrue(screen("").contains("Configuration and Data Import process was completed with success"));
	}

	/** job 31 without download: the zip is written to the backup folder by the export executor, which then frees the lock */
	@Test
	void aStoredBackupGoesToTheBackupFolder() throws Exception {
		space("ST");
		kbPage("ST", "Stored");
		clearBackups();
		HttpResponse<String> response = call("POST", "/plugins/servlet/knowledge-bridge/export", null);
		assertTrue(response.headers().firstValue("Location").get().contains("stored in the Confluence backups folder"));
		idle();
		assertTrue(zips().first().startsWith("KB_Backup_2"));
		assertTrue(host.getBean(KBSynchronizationManager.class).isLockAvailable());
	}

	/** job 32 by name: a space missing from Confluence is reported; a name leading out of the backup folder is refused */
	@Test
	void restoreByNameReportsMissingSpacesAndRefusesOtherFolders() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(backupDir(), "ghost.zip")))) {
			zip.putNextEntry(new ZipEntry("KB_Data.xml"));
			zip.write(("<kb-data-backup><model-version>1.0</model-version><kb-spaces><row><space-key>GHOST</space-key><space-id>9</space-id>"
					+ "<kb-pages></kb-pages></row></kb-spaces></kb-data-backup>").getBytes());
		}
		screen("action=importBackup&actionRadioButton=importData&fileName=ghost");
		idle();
		assertTrue(screen("").contains("Input contains Spaces that do no exist in Confluence (GHOST)"));
		assertTrue(screen("action=importBackup&actionRadioButton=importData&fileName=../ghost").contains("Check if the file name is correct"));
	}

	/** job 12: wizard/job-info before any process has run, each backup/data choice of wizard/reset-space, then job-info again */
	@Test
	void resetSpaceForEachChoice() throws Exception {
		host.getBean(ActiveObjects.class).deleteWithSQL(KBSynchronizationProcess.class, "ID > ?", 0);
		assertEquals(200, call("GET", "/rest/kb/1.0/wizard/job-info", null).statusCode());
		space("RS");
		for (String[] choice : new String[][] { { "true", "true", "KB_AutoBackup_RS_" }, { "true", "false", "KB_Backup_RS_" }, { "false", "true", null },
				{ "false", "false", null } }) {
			String id = kbPage("RS", "Reset " + choice[0] + choice[1]);
			clearBackups();
			assertEquals(200, call("PUT", "/rest/kb/1.0/wizard/reset-space/RS?backup=" + choice[0] + "&data=" + choice[1], null).statusCode());
			idle();
			assertNull(props().getSpaceSettings("RS"));
			assertEquals(choice[1].equals("true"), props().getArticle(id) == null);
			TreeSet<String> made = zips();
			assertEquals(choice[2] == null ? 0 : 1, made.size());
			assertTrue(choice[2] == null || made.first().startsWith(choice[2]));
		}
		JsonNode info = json(call("GET", "/rest/kb/1.0/wizard/job-info", null));
		assertFalse(info.path("inProgress").getBooleanValue());
		assertTrue(info.path("msg").getTextValue().contains("removed from the space(RS)"));
		assertEquals(backupDir().getPath(), info.path("backupPath").getTextValue());
	}

	/** job 34: the processes screen shows a running process and stop ends it, frees the lock and gives new executors */
	@Test
	void stopEndsTheRunningProcess() throws Exception {
		KBExportManager export = host.getBean(KBExportManager.class);
		KBSynchronizationManager sync = host.getBean(KBSynchronizationManager.class);
		CountDownLatch running = new CountDownLatch(1);
		// a long export as the export servlet runs it: lock 4 held on the export executor
		export.getExecutor().execute(() -> {
			sync.lock(4);
			try {
				running.countDown();
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			} finally {
				sync.unLock(4);
			}
		});
		running.await();
		assertTrue(call("GET", "/admin/knowledge-bridge/kbProcesses.action", null).body().contains("Current Process: </th><td> Export Process"));
		String page = call("GET", "/admin/knowledge-bridge/kbProcesses.action?action=stop", null).body();
		assertTrue(page.contains("were stopped successfully"));
		assertTrue(page.contains("Cluster Lock: </th><td>Released"));
		assertFalse(export.getExecutor().isShutdown());
	}

	/** KBSynchronizationImpl: while one process holds the lock, no other thread gets it, and only its own type releases it */
	@Test
	void theLockAdmitsOneProcessAtATime() throws Exception {
		KBSynchronizationManager sync = host.getBean(KBSynchronizationManager.class);
		ExecutorService other = Executors.newSingleThreadExecutor();
		assertTrue(sync.lock(6));
		assertFalse(other.submit(() -> sync.lock(4)).get());
		assertEquals(" Remove Process ", sync.getCurrentProcessName());
		sync.unLock(4);
		assertFalse(other.submit(sync::isLockAvailable).get());
		sync.unLock(6);
		assertTrue(other.submit(sync::isLockAvailable).get());
		assertEquals(6, sync.getLastProcessType());
		other.shutdown();
	}
}
