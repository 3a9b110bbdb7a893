/*
 * Integration tests that drive the backup and restore screen, the export servlet, the space-reset
 * endpoint and the process lock against a running host, then inspect stored properties. Helpers
 * create KB-enabled pages carrying an article property, empty the backup folder before a zip is
 * looked for, and wait on the clean, export and import executors before assertions run. A page's
 * state is compared as one JSON string made of its article, its publications and its space
 * settings.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

/** Backup, restore, remove-all, space reset and the background processes. */
class BackupRestoreTest extends PluginTestBase {

	/**
	 * Queries are appended after the trailing "?", for example SCREEN + "action=removeAll".
	 */
	static final String SCREEN = "/admin/knowledge-bridge/backupAndRestore.action?";

	static ZPropertyStorageAccessor props() {
		return host.getBean(ZPropertyStorageAccessor.class);
	}

	/** a page of a KB space with the article property a publish writes */
	static String kbPage(String spaceKey, String title) throws Exception {
		// Saving an enabled config makes the space a KB space; it is sent again for every page
		// created in the same space.
		call("POST", "/rest/kb/1.0/wizard/save-config/" + spaceKey, "{\"enabled\":true,\"groups\":[\"confluence-administrators\"]}");
		String id = page(spaceKey, title);
		// Ids are derived from the page id: page 123 gets knowledge article id kA123 and URL name
		// KB-123.
		props().setArticle(id, new SalesforceArticlePropertyBean.Builder().pageId(id).knowledgeArticleId("kA" + id).urlName("KB-" + id).build());
		return id;
	}

	/** waits for what the three executors have queued */
	static void idle() throws Exception {
		for (ExecutorService executor : List.of(host.getBean(KBCleanManager.class).getExecutor(), host.getBean(KBExportManager.class).getExecutor(),
				host.getBean(KBImportManager.class).getExecutor())) {
			// The empty task finishes after earlier work only if the executor runs its queue one
			// task at a time, in order. The 30 second limit turns a hang into a TimeoutException.
			executor.submit(() -> null).get(30, TimeUnit.SECONDS);
		}
	}

	static File backupDir() {
		// The folder is the Confluence global backup path, so backups land in the host's
		// configured location.
		return new File(host.getBean(SettingsManager.class).getGlobalSettings().getBackupPath());
	}

	/** backups stamped in the same second share a name, so the folder is emptied before one is looked for */
	static void clearBackups() {
		// listFiles gives null when the folder is missing, so the folder must exist before this
		// runs.
		for (File file : backupDir().listFiles()) {
			file.delete();
		}
	}

	static List<String> zips() {
		// File.list promises no order, which is why the tests clear the folder first and then read
		// index 0 as the single backup.
		return Arrays.asList(backupDir().list((dir, name) -> name.endsWith(".zip")));
	}

	static String screen(String query) throws Exception {
		return call("GET", SCREEN + query, null).body();
	}

	static String state(String pageId, String spaceKey) throws Exception {
		// Absent properties serialize as null, so a fully removed page and space reads as
		// [null,null,null].
		return JSON.writeValueAsString(Arrays.asList(props().getArticle(pageId), props().getPublications(pageId), props().getSpaceSettings(spaceKey)));
	}

	/** the XML round trip: download a backup, remove all (automatic backup first), upload the download; all comes back */
	@Test
	void downloadRemoveAllAndRestoreTheUpload() throws Exception {
		space("BR");
		kbPage("BR", "One");
		// The & and < in the title check that export and import escape the markup and bring it
		// back intact.
		String two = kbPage("BR", "Two & <b>");
		SalesforcePublicationsPropertyBean publications = new SalesforcePublicationsPropertyBean();
		publications.setPublishedDate(new Date());
		props().setPublications(two, publications);
		// Credentials are saved so that the round trip must restore configuration as well as data.
		ZSettingsService settings = host.getBean(ZSettingsManager.class).getSettingsService();
		SalesforceCredentials credentials = new SalesforceCredentials();
		credentials.setConsumerKey("key");
		settings.setCredentials(credentials);
		// This snapshot is taken before any removal, and the restored state must match it exactly.
		String before = state(two, "BR");

		// With download=true the zip comes back in the response body. The entries must come in
		// order, data first and then configuration.
		byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/plugins/servlet/knowledge-bridge/export?download=true"))
				.header("Authorization", "Basic YWRtaW46eA==").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals("KB_Data.xml", entries.getNextEntry().getName());
		assertEquals("KB_Configuration.xml", entries.getNextEntry().getName());

		// The folder is cleared so that the only zip found afterwards is the automatic backup made
		// by remove-all.
		clearBackups();
		screen("action=removeAll");
		idle();
		assertEquals("[null,null,null]", state(two, "BR"));
		// Removed credentials read back with an empty consumer key, not null.
		assertEquals("", ((SalesforceCredentials) settings.getCredentials()).getConsumerKey());
		// The name is the prefix followed by a digit stamp, so it starts KB_AutoBackup_ and then a
		// digit.
		assertTrue(zips().get(0).startsWith("KB_AutoBackup_2"));
		assertTrue(screen("").contains("configuration and data deleted successfully"));

		// A multipart body built by hand with boundary b: the action field, the radio choice, then
		// the file part. The downloaded zip bytes go between this text and the closing --b--.
		String fields = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nimportUpload\r\n--b\r\nContent-Disposition: form-data; name=\"actionRadioButton\"\r\n\r\n"
				+ "importDataAndConfig\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backup.zip\"\r\n\r\n";
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + SCREEN)).header("Authorization", "Basic YWRtaW46eA==")
				.header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(fields.getBytes(), zip, "\r\n--b--\r\n".getBytes()))).build(), HttpResponse.BodyHandlers.ofString());
		idle();
		// Equality with the snapshot shows that the article, the publications and the space
		// settings all came back.
		assertEquals(before, state(two, "BR"));
		assertEquals("key", ((SalesforceCredentials) settings.getCredentials()).getConsumerKey());
		assertTrue(screen("").contains("Configuration and Data Import process was completed with success"));
	}

	/** a backup without download: the export executor writes the zip to the backup folder, then the lock is free */
	@Test
	void aStoredBackupGoesToTheBackupFolder() throws Exception {
		space("ST");
		kbPage("ST", "Stored");
		clearBackups();
		// Without download the servlet redirects, and its Location header carries the message that
		// the backup was stored.
		assertTrue(call("POST", "/plugins/servlet/knowledge-bridge/export", null).headers().firstValue("Location").get().contains("stored in the Confluence backups folder"));
		idle();
		assertTrue(zips().get(0).startsWith("KB_Backup_2"));
		// A true result shows that the export released its lock once it finished.
		assertTrue(host.getBean(KBSynchronizationManager.class).isLockAvailable());
	}

	/** restore by name: a space missing from Confluence is reported; a name leading out of the backup folder is refused */
	@Test
	void restoreByNameReportsMissingSpacesAndRefusesOtherFolders() throws Exception {
		// A data-only zip naming space GHOST, which was never created, is written straight into
		// the backup folder.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(backupDir(), "ghost.zip")))) {
			zip.putNextEntry(new ZipEntry("KB_Data.xml"));
			zip.write("<kb-data-backup><kb-spaces><row><space-key>GHOST</space-key><kb-pages></kb-pages></row></kb-spaces></kb-data-backup>".getBytes());
		}
		// The file name is given without .zip and matches the ghost.zip written above.
		screen("action=importBackup&actionRadioButton=importData&fileName=ghost");
		idle();
		assertTrue(screen("").contains("Input contains Spaces that do no exist in Confluence (GHOST)"));
		// A name containing ../ is refused in the same response, without waiting on the executors.
		assertTrue(screen("action=importBackup&actionRadioButton=importData&fileName=../ghost").contains("Check if the file name is correct"));
		// A name with no matching file gives the generic backup-path error.
		assertTrue(screen("action=importBackup&actionRadioButton=importData&fileName=nothing").contains("Found an error while importing data from backup path."));
	}

	/** wizard/job-info before any process has run, reset-space with each backup/data choice, job-info after */
	@Test
	void resetSpaceForEachChoice() throws Exception {
		// Deleting every process row lets job-info be checked when no process is on record.
		host.getBean(ActiveObjects.class).deleteWithSQL(KBSynchronizationProcess.class, "ID > ?", 0);
		assertEquals(200, call("GET", "/rest/kb/1.0/wizard/job-info", null).statusCode());
		space("RS");
		// Each row holds the backup flag, the data flag and the zip prefix expected once the stamp
		// is stripped. For example, true,true expects KB_AutoBackup_RS_, and backup=false expects
		// no zip at all.
		for (String[] choice : new String[][] { { "true", "true", "KB_AutoBackup_RS_" }, { "true", "false", "KB_Backup_RS_" }, { "false", "true", "" },
				{ "false", "false", "" } }) {
			String id = kbPage("RS", "Reset " + choice[0] + choice[1]);
			clearBackups();
			assertEquals(200, call("PUT", "/rest/kb/1.0/wizard/reset-space/RS?backup=" + choice[0] + "&data=" + choice[1], null).statusCode());
			idle();
			// Space settings are removed for every choice, but the page's article only when
			// data=true.
			assertNull(props().getSpaceSettings("RS"));
			assertEquals(choice[1].equals("true"), props().getArticle(id) == null);
			// All zip names are joined and every digits_digits.zip stamp is deleted, which leaves
			// only the prefix, or "" when no backup was made.
			assertEquals(choice[2], String.join("", zips()).replaceAll("\\d+_\\d+\\.zip", ""));
		}
		JsonNode info = json(call("GET", "/rest/kb/1.0/wizard/job-info", null));
		// Job-info now reports the last reset: no process running, its removal message, and the
		// backup folder.
		assertFalse(info.path("inProgress").getBooleanValue());
		assertTrue(info.path("msg").getTextValue().contains("removed from the space(RS)"));
		assertEquals(backupDir().getPath(), info.path("backupPath").getTextValue());
	}

	/** the processes screen shows a running process; stop ends it, frees the lock and gives new executors */
	@Test
	void stopEndsTheRunningProcess() throws Exception {
		KBExportManager export = host.getBean(KBExportManager.class);
		KBSynchronizationManager sync = host.getBean(KBSynchronizationManager.class);
		CountDownLatch running = new CountDownLatch(1);
		// a long export as the export servlet runs one: lock 4 held on the export executor
		export.getExecutor().execute(() -> {
			sync.lock(4);
			running.countDown();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			} finally {
				sync.unLock(4);
			}
		});
		// Waits until the task holds the lock, so the screen is read while the process is still
		// running.
		running.await();
		assertTrue(call("GET", "/admin/knowledge-bridge/kbProcesses.action", null).body().contains("Current Process: </th><td> Export Process"));
		String page = call("GET", "/admin/knowledge-bridge/kbProcesses.action?action=stop", null).body();
		assertTrue(page.contains("were stopped successfully"));
		assertTrue(page.contains("Cluster Lock: </th><td>Released"));
		// The executor is still usable after stop, so later work can be queued on it.
		assertFalse(export.getExecutor().isShutdown());
	}

	/** KBSynchronizationImpl: while one process holds the lock no other thread gets it, and only its own type releases it */
	@Test
	void theLockAdmitsOneProcessAtATime() throws Exception {
		KBSynchronizationManager sync = host.getBean(KBSynchronizationManager.class);
		ExecutorService other = Executors.newSingleThreadExecutor();
		// lock answers true when the lock is granted; here type 6 takes it first.
		assertTrue(sync.lock(6));
		// Asked from another thread while 6 is held, lock(4) is refused.
		assertFalse(other.submit(() -> sync.lock(4)).get());
		assertEquals(" Remove Process ", sync.getCurrentProcessName());
		sync.unLock(4);
		assertFalse(other.submit(sync::isLockAvailable).get());
		sync.unLock(6);
		assertTrue(other.submit(sync::isLockAvailable).get());
		// Type 6 is still reported as the last process after its release.
		assertEquals(6, sync.getLastProcessType());
		other.shutdown();
	}
}
