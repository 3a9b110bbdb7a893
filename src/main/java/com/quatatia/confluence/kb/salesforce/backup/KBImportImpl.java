/*
 * Restores knowledge-base configuration and per-page Salesforce properties from XML backup files
 * into Confluence, and reports progress through the IMPORTING_DATA status record that every getter
 * reads back. Each import method first takes an automatic backup through the export manager, then
 * parses its file(s) with StAX into ConfigurationXML or DataXML trees using a set of nested
 * readers, and rejects input that names spaces Confluence does not have. Only after that does it
 * delete current data through the clean manager and write the parsed JSON back through the
 * settings, auth and property storage services. A volatile flag and the thread's interrupt status
 * are checked at loop boundaries so the shutdown methods can stop a running import, and
 * restoreInterruptFlags must clear the flag before another run.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.google.gson.Gson;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportConfigAndDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBImportConfigException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBImportDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBImportInexistentSpaceException;
import com.quatatia.confluence.kb.salesforce.backup.xml.ImportSpace;
import com.quatatia.confluence.kb.salesforce.backup.xml.config.ConfigurationSpace;
import com.quatatia.confluence.kb.salesforce.backup.xml.config.ConfigurationXML;
import com.quatatia.confluence.kb.salesforce.backup.xml.data.DataSpace;
import com.quatatia.confluence.kb.salesforce.backup.xml.data.DataXML;
import com.quatatia.confluence.kb.salesforce.backup.xml.data.Page;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceCredentialsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceAttachmentsPropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatusService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class KBImportImpl extends ConfluenceBackupTags implements KBImportManager {

	/**
	 * Holds the single IMPORTING_DATA status record that carries counters, messages and dates for
	 * all three import kinds, so configuration and data progress share one row.
	 */
	private final KBSynchronizationStatusService kbSynchronizationStatusService;
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;

	private Logger logger = Logger.getLogger(KBImportImpl.class);
	/**
	 * Set by shutdown and shutdownExecutorService and read by the import thread; volatile so a
	 * write from the caller's thread is seen by the worker. Once true, every interrupt check
	 * throws until restoreInterruptFlags resets it.
	 */
	private volatile boolean interrupted = false;

	private KBCleanManager kbCleanManager;
	private KBExportManager kbExportManager;
	private FormatSettingsManager formatSettingsManager;

	private ZSettingsService zSettingsService;
	private final ZAuthService zAuthService;

	private Gson gson;

	/**
	 * Running page total for the current parse: readDataXML resets it to zero, readPages adds each
	 * space's page count, and the result becomes the DataXML total. It is instance state, so two
	 * parses running at once would mix their counts.
	 */
	private int countPages;

	/**
	 * Built once from Confluence's configured date-time pattern and used to stamp every success
	 * and error message.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Single-thread executor handed to callers through getExecutor; after shutdown it stays
	 * terminated until createNewExecutor replaces it.
	 */
	private ExecutorService executor;
	private SpaceManager spaceManager;
	private PageManager pageManager;


	@Inject
	public KBImportImpl(KBSynchronizationStatusService kbSynchronizationStatusService, 
						ZPropertyStorageAccessor zPropertyStorageAccessor,
			ZSettingsManager zSettingsManager,  ZAuthService zAuthService, KBCleanManager kbCleanManager, 
			KBExportManager kbExportManager, FormatSettingsManager formatSettingsManager, SpaceManager spaceManager,
			PageManager pageManager) {
		this.kbSynchronizationStatusService = kbSynchronizationStatusService;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
		// Only the settings service is kept from the manager; credentials and general settings are
		// restored through it.
		this.zSettingsService = zSettingsManager.getSettingsService();
		this.zAuthService = zAuthService;
		this.kbCleanManager = kbCleanManager;
		this.kbExportManager = kbExportManager;
		this.gson = new Gson();
		this.formatSettingsManager = formatSettingsManager;
		// The pattern is read once here, so a later change to Confluence's date format is not
		// picked up until the component is rebuilt.
		simpleDateFormat = new SimpleDateFormat(this.formatSettingsManager.getDateTimeFormat());
		countPages = 0;
		executor = Executors.newSingleThreadExecutor();
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
	}

	/**
	 * Throws when any space key in the input has no matching space in Confluence. Example: input
	 * keys A and B with only A present raises the exception carrying [B]; an empty list yields no
	 * keys and never throws. Duplicate keys collapse in the set, so each missing key is reported
	 * once.
	 */
	private void analizeNonexistenSpaces(List<? extends ImportSpace> lstSpaces) throws KBImportInexistentSpaceException {
		Set<String> keysInImport = new HashSet<>();
		for( ImportSpace spc : lstSpaces ) {
			keysInImport.add(spc.getSpaceKey());
		}

		Set<String> existingKeys = new HashSet<>();
		// One query for all keys instead of a lookup per space; the returned spaces supply the set
		// of keys that do exist.
		List<Space> existentSpaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceKeys(keysInImport).build());
		for( Space space : existentSpaces ) {
			existingKeys.add(space.getKey());
		}

		Collection<String> nonExistentIssues = new LinkedList<>();
		for( String key : keysInImport ) {
			if( !existingKeys.contains(key) ) {
				nonExistentIssues.add(key);
			}
		}

		if( nonExistentIssues.size() > 0 ) {
			throw new KBImportInexistentSpaceException("Input contains Spaces that do no exist in Confluence", nonExistentIssues);
		}
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Replaces the executor only when it has fully terminated, so a call while a task is still
	 * running or still shutting down keeps the old executor.
	 */
	@Override
	public void createNewExecutor() {
		if (executor.isTerminated()) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Stops new work and sets the flag so the running import throws at its next check. It gives
	 * the import 800 ms to finish on its own, then interrupts it and waits up to 30 more seconds
	 * before recording the interruption in the status record.
	 */
	@Override
	public void shutdownExecutorService() {
		executor.shutdown();
		interrupted = true;
		try {
			if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
				executor.awaitTermination(30, TimeUnit.SECONDS);
				// A fresh SimpleDateFormat is built from the shared pattern because
				// SimpleDateFormat is not thread-safe and the worker thread may still be
				// formatting with the shared instance.
				kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - was interrupted on  " + new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
				kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - was interrupted on  " + new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
		}
	}

	/**
	 * Only raises the flag; the executor keeps running and the import stops at its next interrupt
	 * check.
	 */
	@Override
	public void shutdown() {
		interrupted = true;
	}

	@Override
	public void restoreInterruptFlags() {
		interrupted = false;
	}

	/**
	 * All progress getters re-read the status record on each call, so they show whatever the
	 * worker last stored, including the start-up values written before totals are known.
	 */
	@Override
	public int getEstimatedDataPageNumber() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getEstimatedDataPageNumber();
	}

	@Override
	public int getCurrentImportedDataPageNumber() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getCurrentDataPageNumber();
	}

	@Override
	public String getLastMessage() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getMessage();
	}

	@Override
	public String getLastErrorMessage() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getErrorMessage();
	}

	@Override
	public int getEstimatedConfigSpaceNumber() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getEstimatedConfSpaceNumber();
	}

	@Override
	public int getCurrentImportedConfigSpaceNumber() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getCurrentConfSpaceNumber();
	}

	@Override
	public void importKBData(File file) {
		try {
			// Seeds the data counters with these values before the real total exists;
			// restoreDataInternal later stores the parsed page total as the estimate.
			kbSynchronizationStatusService.updateDataPageNumber(ProcessType.IMPORTING_DATA, -1, Integer.MAX_VALUE - 2);
			kbSynchronizationStatusService.setBeginDate(ProcessType.IMPORTING_DATA, new Date());
			logger.debug("Import Process - Importing data");
			// The returned flag is not checked here; a failed backup only leaves an error message,
			// which the success path later overwrites with null.
			backupPreviousData();
			kbSynchronizationStatusService.setCurrentDataPageNumber(ProcessType.IMPORTING_DATA, 0);
			
			DataXML document = parseData(file);
			
			// Runs after the whole file is parsed and before any deletion, so a file naming even
			// one unknown space leaves existing data untouched.
			analizeNonexistenSpaces(document.getDataSpaces());
			
			restoreData(document);
			logger.debug("Ending the process of importing KB Data");
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, "The Data Import process was completed with success on date: " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, new Date());
			logger.debug("Import Process - Ending the process of importing data");
		} catch (InterruptedException e) {
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - was interrupted on  " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);

			logger.debug("Background Thread was interrupted in Import Process and cached in importKBData");
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportDataException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing data on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error was found when importing data" + e.getMessage(), e);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA,
					"Import Process - Error was found when importing data. Error closing XMLStreamReader on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error closing XMLStreamReader" + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportInexistentSpaceException e) {
			e.printStackTrace();
			String spaces = String.join(",", e.getSpaceKeys());
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing data. "
					+ "Input contains Spaces that do no exist in Confluence (" + spaces + ") on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Input contains Spaces that do no exist in Confluence (" + spaces + ") " + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		}
	}

	@Override
	public void importKBConfigAndData(File configFile, File dataFile) {
		try {
			kbSynchronizationStatusService.updateConfigSpaceNumber(ProcessType.IMPORTING_DATA, -1, Integer.MAX_VALUE - 2);
			kbSynchronizationStatusService.updateDataPageNumber(ProcessType.IMPORTING_DATA, -1, Integer.MAX_VALUE - 2);
			logger.debug("Import Process - Importing configuration and data");
			kbSynchronizationStatusService.setBeginDate(ProcessType.IMPORTING_DATA, new Date());
			backupPreviousData();
			
			ConfigurationXML configDoc = parseConfiguration(configFile);
			DataXML dataDoc = parseData(dataFile);

			// Config and data spaces are merged into one list so a single query validates both
			// files together.
			List<ImportSpace> allSpaces = new LinkedList<>();
			allSpaces.addAll(configDoc.getSpaces());
			allSpaces.addAll(dataDoc.getDataSpaces());
			analizeNonexistenSpaces(allSpaces);

			kbSynchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.IMPORTING_DATA, 0);
			restoreConfiguration(configDoc);

			kbSynchronizationStatusService.setCurrentDataPageNumber(ProcessType.IMPORTING_DATA, 0);
			restoreData(dataDoc);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, "The Configuration and Data Import process was completed with success on date: " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, new Date());
			logger.debug("Import Process - Ending the process of importing configuration and data");
		} catch (InterruptedException e) {
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - was interrupted on  " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			logger.debug("Background Thread was interrupted in Import Process and cached in importKBData");
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportDataException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing configuration and data on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error was found when importing configuration and data" + e.getMessage(), e);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportConfigException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing configuration and data on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error was found when importing configuration and data" + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA,
					"Import Process - Error was found when importing configuration and data. Error closing XMLStreamReader on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error closing XMLStreamReader" + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportInexistentSpaceException e) {
			e.printStackTrace();
			String spaces = String.join(",", e.getSpaceKeys());
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing configuration and data. "
					+ "Input contains Spaces that do no exist in Confluence (" + spaces + ") on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Input contains Spaces that do no exist in Confluence (" + spaces + ") " + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		}
	}

	@Override
	public void importKBConfiguration(File file) {
		try {
			kbSynchronizationStatusService.updateConfigSpaceNumber(ProcessType.IMPORTING_DATA, -1, Integer.MAX_VALUE - 2);
			kbSynchronizationStatusService.setBeginDate(ProcessType.IMPORTING_DATA, new Date());
			logger.debug("Import Process - Importing configuration");
			backupPreviousData();
			kbSynchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.IMPORTING_DATA, 0);
			
			ConfigurationXML document = parseConfiguration(file);
			
			analizeNonexistenSpaces(document.getSpaces());
			
			restoreConfiguration(document);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, "The Configuration Import process was completed with success on date: " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, new Date());
			logger.debug("Import Process - Ending the process of importing configuration");
		} catch (InterruptedException e) {
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - was interrupted on  " + simpleDateFormat.format(new Date()));
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			logger.debug("Background Thread was interrupted in Import Process and cached in importKBData");
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportConfigException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing configuration on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error was found when importing configuration" + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA,
					"Import Process - Error was found when importing configuration. Error closing XMLStreamReader on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Error closing XMLStreamReader" + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		} catch (KBImportInexistentSpaceException e) {
			e.printStackTrace();
			String spaces = String.join(",", e.getSpaceKeys());
			kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA, "Import Process - Error was found when importing configuration. "
					+ "Input contains Spaces that do no exist in Confluence (" + spaces + ") on  " + simpleDateFormat.format(new Date()));
			logger.error("Import Process - Input contains Spaces that do no exist in Confluence (" + spaces + ") " + e.getMessage(), e);
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			kbSynchronizationStatusService.setEndDate(ProcessType.IMPORTING_DATA, null);
		}
	}

	/**
	 * Reads the whole configuration file into memory. Interruption is rethrown as a new
	 * InterruptedException so the generic catch below does not turn it into a configuration error;
	 * every other failure, including a missing file, becomes KBImportConfigException.
	 */
	private ConfigurationXML parseConfiguration(File file) throws InterruptedException, KBImportConfigException, XMLStreamException {
		if (Thread.currentThread().isInterrupted() || interrupted) {
			throw new InterruptedException();
		}

		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// the backup file must not resolve DTDs or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The FileReader is closed by try-with-resources before the finally block closes the
			// StAX reader; closing an XMLStreamReader does not close its underlying source, so
			// both closes are needed.
			try (FileReader fileReader = new FileReader(file)) {
				reader = factory.createXMLStreamReader(fileReader);

				ConfigurationXML document = readConfigXML(reader);
				return document;
			}
		} catch (InterruptedException e) {
			throw new InterruptedException();
		} catch (Exception e) {
			e.printStackTrace();
			throw new KBImportConfigException("Error was found when importing configuration" + e.getMessage(), e);
		} finally {
			// Only the close can throw XMLStreamException out of this method, which is why callers
			// report that error as a close failure.
			if (reader != null) {
				reader.close();
			}
		}
	}

	@Override
	public Date getBeginDate() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getBeginDate();
	}

	@Override
	public Date getEndDate() {
		return kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getEndDate();
	}

	/**
	 * Same structure as parseConfiguration for the data file, with failures wrapped as
	 * KBImportDataException.
	 */
	private DataXML parseData(File file) throws KBImportDataException, InterruptedException, XMLStreamException {
		if (Thread.currentThread().isInterrupted() || interrupted) {
			throw new InterruptedException();
		}
		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// the backup file must not resolve DTDs or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try (FileReader fileReader = new FileReader(file)) {
				reader = factory.createXMLStreamReader(fileReader);

				DataXML document = readDataXML(reader);
				return document;
			}
		} catch (InterruptedException e) {
			throw new InterruptedException();
		} catch (Exception e) {
			throw new KBImportDataException("Error was found when importing data" + e.getMessage(), e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Asks the export manager for an automatic backup before anything is deleted. Returns true on
	 * success; on export failure it clears the message, stores one of two error texts depending on
	 * whether the exception is flagged as an auto-backup error, and returns false.
	 */
	private boolean backupPreviousData() throws InterruptedException {
		if (Thread.currentThread().isInterrupted() || interrupted) {
			throw new InterruptedException();
		}
		logger.debug("Import Process - Generating an automatic backup");
		boolean response = true;
		try {
			kbExportManager.generateAutomaticBackup(null);
			logger.debug("Import Process - Ending the automatic backup");
		} catch (KBExportConfigAndDataException e) {
			e.printStackTrace();
			kbSynchronizationStatusService.setMessage(ProcessType.IMPORTING_DATA, null);
			if (e.isAutoBackup()) {
				kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA,
						"Import Process - Error was found when generating an automatic backup on  " + simpleDateFormat.format(new Date()));
				logger.error("Import Process - Error was found when generating an automatic backup" + e.getMessage(), e);
			} else {
				kbSynchronizationStatusService.setErrorMessage(ProcessType.IMPORTING_DATA,
						"Import Process - Unexpected error when generating an automatic backup on  " + simpleDateFormat.format(new Date()));
				logger.error("Import Process - Unexpected error when generating an automatic backup" + e.getMessage(), e);
			}
			response = false;
		}
		return response;
	}

	/**
	 * Funnels every exception from the restore, including InterruptedException from its interrupt
	 * checks, into KBImportDataException.
	 */
	private void restoreData(DataXML document) throws KBImportDataException {
		try {
			restoreDataInternal(document);
		} catch (Exception e) {
			throw new KBImportDataException("Error was found when importing data" + e.getMessage(), e);
		}
	}

	/**
	 * Sets the estimate to the parsed total, deletes the existing data (scoped by the space-backup
	 * flag and value), then writes each page's properties and counts it. Pages whose IDs are not
	 * among the current pages of their space are skipped without being counted, so progress can
	 * end below the estimate.
	 */
	private void restoreDataInternal(DataXML document) throws Exception {
		kbSynchronizationStatusService.updateDataPageNumber(ProcessType.IMPORTING_DATA, null, document.getTotalPageNumber());

		logger.debug("Removing previous Data to import new data");
		kbCleanManager.deleteDataForImport(false, document.isSpaceBackup(), document.getSpaceBackup());
		logger.debug("Ending the process of removing");
		logger.debug("---Importing Process: restoring Data");
		
		// Baseline percent so the loop logs only when the integer percent changes, not once per
		// page.
		int perCent = calculatePercent();
		
		Set<String> keysInImport = new HashSet<>();
		for (ImportSpace spc: document.getDataSpaces()) {
			keysInImport.add(spc.getSpaceKey());
		}
		
		// Maps key to Space with one query so each data space resolves its Confluence space
		// without a lookup per space.
		Map<String, Space> spaceMap = new HashMap<>();
		List<Space> existentSpaces  = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceKeys(keysInImport).build());
		for (Space space: existentSpaces) {
			spaceMap.put(space.getKey(), space);
		}
		
		for (DataSpace dataSpace: document.getDataSpaces()) {
			Space sp = spaceMap.get(dataSpace.getSpaceKey());
			
			List<Long> pageIds = null; 
			// Page IDs of the existing space; membership tests against this list decide which
			// backed-up pages are restored.
			if (sp != null)
				pageIds = (List) pageManager.getPageIds(sp);
			
			for (Page page : dataSpace.getPages()) {
				if (Thread.currentThread().isInterrupted() || interrupted) {
					throw new InterruptedException();
				}
				
				// skip pages that do not exist in this Confluence
				if (!pageIds.contains(page.getPageIdLong())) {
					continue;
				}
					
				// Each property is stored only when Gson yields an object; Gson returns null for
				// null or empty JSON text, so a page with no such element leaves that property
				// unset.
				SalesforceArticlePropertyBean articleBean = (SalesforceArticlePropertyBean) gson.fromJson(page.getSfArticleProperty(), SalesforceArticlePropertyBean.class);
				if (articleBean != null) {
					zPropertyStorageAccessor.setArticle(page.getPageId(), articleBean);
				}

				SalesforceAttachmentsPropertyBean attachmentsBean = (SalesforceAttachmentsPropertyBean) gson.fromJson(page.getSfAttachmentProperty(),
						SalesforceAttachmentsPropertyBean.class);
				if (attachmentsBean != null) {
					zPropertyStorageAccessor.setAttachments(page.getPageId(), attachmentsBean);
				}

				SalesforcePublicationsPropertyBean publicationsBean = (SalesforcePublicationsPropertyBean) gson
						.fromJson(page.getSfPublicationsProperty(), SalesforcePublicationsPropertyBean.class);
				if (publicationsBean != null) {
					zPropertyStorageAccessor.setPublications(page.getPageId(), publicationsBean);
				}

				HistoryPropertyBean historyBean = (HistoryPropertyBean) gson.fromJson(page.getSfHistoryProperty(), HistoryPropertyBean.class);
				if (historyBean != null) {
					zPropertyStorageAccessor.setHistory(page.getPageId(), historyBean);
				}
				
				// Progress is counted after the four properties are written, so an interruption
				// mid-page leaves that page uncounted.
				incrementReadPages(1);
				int tempPerCent = calculatePercent();
				if (perCent != tempPerCent) {
					logger.debug("Import Process - It is running in the background. It is on (" + tempPerCent + ")%. ");
					perCent = tempPerCent;
				}                                    
			}
		}

	}

	/**
	 * Calculates the progress percent of the import
	 */
	private Integer calculatePercent() {
		KBSynchronizationStatus synchronizationStatus = kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA);
		return BackupUtil.calculatePercent(synchronizationStatus.getEstimatedDataPageNumber(), 
				synchronizationStatus.getEstimatedConfSpaceNumber(),
				synchronizationStatus.getCurrentDataPageNumber(), 
				synchronizationStatus.getCurrentConfSpaceNumber());
	}

	/**
	 * Read-modify-write through the status service: the current count is fetched and stored back
	 * plus the increment, which relies on only one import updating the record at a time.
	 */
	private void incrementReadPages(int number) {
		kbSynchronizationStatusService.setCurrentDataPageNumber(ProcessType.IMPORTING_DATA, 
				kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getCurrentDataPageNumber() + number);
	}

	/**
	 * Top-level pass over the data document; it recognises model-version, kb-space-backup and
	 * kb-spaces by local name wherever they appear and ignores other elements while still walking
	 * into them.
	 */
	private DataXML readDataXML(XMLStreamReader reader) throws XMLStreamException, InterruptedException, UnsupportedEncodingException {
		DataXML document = new DataXML();
		countPages = 0;
		while (reader.hasNext()) {
			if (Thread.currentThread().isInterrupted() || interrupted) {
				throw new InterruptedException();
			}
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String name = reader.getLocalName();
				logger.info("Document " + name);
				if (name.equals("model-version")) {
					logger.info("Document model-version");
					String model = readModel(reader);
					document.setModelVersion(model);
				} else if (name.equals("kb-space-backup")) {
					logger.info("Document kb-space-backup");
					String model = readModel(reader);
					document.setSpaceBackup(model);
				} else if (name.equals("kb-spaces")) {
					logger.info("Document kb-spaces");
					List<DataSpace> spaces = readSpaces(reader);
					document.setDataSpaces(spaces);
				}
				break;
			default:
				break;

			}

		}

		// countPages now holds the sum of pages read across all spaces, e.g. spaces with 3 and 2
		// rows give 5.
		document.setTotalPageNumber(countPages);
		return document;
	}

	private String readModel(XMLStreamReader reader) throws XMLStreamException {
		String characters = readValue(reader);
		return characters;
	}

	/**
	 * Concatenates text and CDATA events until the first END_ELEMENT, which for a leaf element is
	 * its own closing tag. Returns an empty string for an empty element and whatever was gathered
	 * if the stream ends first.
	 */
	private String readValue(XMLStreamReader reader) throws XMLStreamException {
		StringBuilder result = new StringBuilder();
		while (reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamReader.CHARACTERS:
			case XMLStreamReader.CDATA:
				result.append(reader.getText());
				break;
			case XMLStreamReader.END_ELEMENT:
				return result.toString();
			}
		}
		return result.toString();
	}

	/**
	 * Collects one DataSpace per row element. Because readSpace consumes through each row's
	 * closing tag, the next END_ELEMENT seen here is the closing tag of the enclosing list.
	 */
	private List<DataSpace> readSpaces(XMLStreamReader reader) throws XMLStreamException, InterruptedException, UnsupportedEncodingException {
		List<DataSpace> dataSpaces = new LinkedList<>();

		while (reader.hasNext()) {
			if (Thread.currentThread().isInterrupted() || interrupted) {
				throw new InterruptedException();
			}
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();
				if (elementName.equals("row")) {
					DataSpace dataSpace = readSpace(reader);
					dataSpaces.add(dataSpace);

				}
				break;

			case XMLEvent.END_ELEMENT:
				return dataSpaces;

			default:
				break;
			}

		}
		return dataSpaces;
	}

	/**
	 * Fills one DataSpace from its row; each child reader consumes its own closing tag, so the
	 * first END_ELEMENT reached here closes the row itself. Unknown child names are ignored.
	 */
	private DataSpace readSpace(XMLStreamReader reader) throws XMLStreamException, InterruptedException, UnsupportedEncodingException {
		DataSpace dataSpace = new DataSpace();
		while (reader.hasNext()) {

			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();

				switch (elementName) {
				case "space-key":
					String key = readSpaceKey(reader);
					dataSpace.setSpaceKey(key);
					break;
				case "space-id":
					String id = readSpaceId(reader);
					dataSpace.setSpaceId(id);
					break;
				case "kb-pages":
					List<Page> pages = readPages(reader);
					dataSpace.setPages(pages);
					break;
				}
				break;

			case XMLEvent.END_ELEMENT:
				return dataSpace;
			}
		}

		return dataSpace;
	}


	/**
	 * Configuration counterpart of readSpaces, relying on the same rule that each row reader stops
	 * after its own closing tag.
	 */
	private List<ConfigurationSpace> readConfigurationSpaces(XMLStreamReader reader) throws XMLStreamException, InterruptedException {
		List<ConfigurationSpace> spaces = new LinkedList<>();
		while (reader.hasNext()) {
			if (Thread.currentThread().isInterrupted() || interrupted) {
				throw new InterruptedException();
			}

			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();
				if (elementName.equals("row")) {
					ConfigurationSpace spacesObject = readConfigurationSpace(reader);
					spaces.add(spacesObject);
				}
				break;

			case XMLEvent.END_ELEMENT:
				return spaces;
			}
		}
		return spaces;
	}

	/**
	 * Reads key, id and the space-property JSON for one configuration row, returning at the row's
	 * closing tag.
	 */
	private ConfigurationSpace readConfigurationSpace(XMLStreamReader reader) throws XMLStreamException {
		ConfigurationSpace space = new ConfigurationSpace();
		while (reader.hasNext()) {
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();

				switch (elementName) {
				case "space-key":
					String key = readSpaceKey(reader);
					space.setSpaceKey(key);
					break;
				case "space-id":
					String id = readSpaceId(reader);
					space.setSpaceId(id);
					break;
				case "space-property":
					String property = readSpaceProperty(reader);
					space.setSpaceProperty(property);
					break;
				}
				break;

			case XMLEvent.END_ELEMENT:
				return space;
			}

		}
		return space;
	}

	/**
	 * Walks the configuration document and stores each recognised top-level value; unlike the data
	 * pass it makes no interrupt checks itself, only inside the space list.
	 */
	private ConfigurationXML readConfigXML(XMLStreamReader reader) throws XMLStreamException, InterruptedException {
		ConfigurationXML document = new ConfigurationXML();
		while (reader.hasNext()) {
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String name = reader.getLocalName();

				switch (name) {
				case "model-version":
					document.setModelVersion(readModel(reader));
					break;
				case "kb-space-backup":
					document.setSpaceBackup(readModel(reader));
					break;
				case "kb-spaces":
					List<ConfigurationSpace> spaces = readConfigurationSpaces(reader);
					document.setSpaces(spaces);
					break;
				case "sf-credentials":
					document.setSfCredential(readSFCredential(reader));
					break;
				case "sf-auth":
					document.setSfAuth(readSFAuth(reader));
					break;
				case "general-settings":
					document.setGeneralSettings(readGeneralSettings(reader));
					break;
				}
			}
		}
		return document;
	}

	/**
	 * Funnels every exception from the configuration restore into KBImportConfigException,
	 * including interruption during the space loop.
	 */
	private void restoreConfiguration(ConfigurationXML document) throws KBImportConfigException {
		try {
			restoreConfigurationInternal(document);
		} catch (Exception e) {
			throw new KBImportConfigException("Error was found when importing configuration" + e.getMessage(), e);
		}
	}

	private void restoreConfigurationInternal(ConfigurationXML document) throws Exception {

		// Estimate is the number of configuration spaces parsed; each restored space later adds
		// one to the current count.
		kbSynchronizationStatusService.updateConfigSpaceNumber(ProcessType.IMPORTING_DATA, null, document.getSpaces().size());

		// removing current information
		logger.info("Removing previous Configuration to import new configuration");
		kbCleanManager.deleteConfigurationForImport(false, document.isSpaceBackup(), document.getSpaceBackup());
		logger.info("Ending the process of Removing previous Configuration");

		logger.info("Restoring configuration");
		// A space backup restores only space-level settings; instance-wide auth, credentials and
		// general settings are written only from a full backup.
		if (!document.isSpaceBackup()) {
			restoreAuth(document);
			restoreCredential(document);
			restoreGeneralSettings(document);
		}
		restoreSpaceProperties(document);
		logger.info("Ending the process of restoring configuration");
	}

	/**
	 * Deserialises the credentials JSON and stores it wrapped in SalesforceCredentials through the
	 * settings service.
	 */
	private void restoreCredential(ConfigurationXML document) {
		SalesforceCredentialsBean credentialsBean = gson.fromJson(document.getSfCredential(), SalesforceCredentialsBean.class);
		zSettingsService.setEncryptedCredentials(new SalesforceCredentials(credentialsBean));
	}

	/**
	 * Deserialises the auth JSON and hands it to the auth service, which may throw
	 * ZGeneralSecurityException while saving.
	 */
	private void restoreAuth(ConfigurationXML document) throws ZGeneralSecurityException {

		SalesforceAuthBean authBean = gson.fromJson(document.getSfAuth(), SalesforceAuthBean.class);
		zAuthService.saveEncryptedCredentials(authBean);
	}

	private void restoreGeneralSettings(ConfigurationXML document) {
		SalesforceGeneralSettingsBean generalSettingsBean = gson.fromJson(document.getGeneralSettings(), SalesforceGeneralSettingsBean.class);
		zSettingsService.saveGeneralSettings(generalSettingsBean);
	}

	/**
	 * Writes each space's settings under its space key, checking for interruption before each one
	 * and counting it afterwards, so progress reflects completed spaces.
	 */
	private void restoreSpaceProperties(ConfigurationXML document) throws Exception {
		for (ConfigurationSpace space : document.getSpaces()) {
			if (Thread.currentThread().isInterrupted() || interrupted) {
				throw new InterruptedException();
			}

			SpaceSettingsPropertyBean spaceBean = gson.fromJson(space.getSpaceProperty(), SpaceSettingsPropertyBean.class);
			zPropertyStorageAccessor.setSpaceSettings(space.getSpaceKey(), spaceBean);
			incrementMemoryReadSpaces(1);
		}
	}

	/**
	 * Same read-modify-write pattern as incrementReadPages, applied to the configuration space
	 * counter.
	 */
	private void incrementMemoryReadSpaces(int number) {
		kbSynchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.IMPORTING_DATA, 
				kbSynchronizationStatusService.find(ProcessType.IMPORTING_DATA).getCurrentConfSpaceNumber() + number);
	}


	/**
	 * The wrappers below each read one leaf value and turn an IllegalArgumentException into an
	 * XMLStreamException that names the field.
	 */
	private String readGeneralSettings(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			throw new XMLStreamException("Invalid general settings ", e);
		}
	}

	private String readSFAuth(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			throw new XMLStreamException("Invalid sf auth ", e);
		}
	}

	private String readSFCredential(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			throw new XMLStreamException("Invalid sf credential ", e);
		}
	}

	/**
	 * Gathers page rows for one space and adds their number to countPages when the list's closing
	 * tag is reached; if the stream ends first, the pages found are returned but not added to the
	 * total.
	 */
	private List<Page> readPages(XMLStreamReader reader) throws XMLStreamException, InterruptedException, UnsupportedEncodingException {
		List<Page> pages = new LinkedList<>();
		while (reader.hasNext()) {
			if (Thread.currentThread().isInterrupted() || interrupted) {
				throw new InterruptedException();
			}
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();
				if (elementName.equals("row")) {
					Page page = readPage(reader);
					pages.add(page);
				}
				break;

			case XMLEvent.END_ELEMENT:
				countPages += pages.size();
				return pages;
			}
		}
		return pages;
	}

	/**
	 * Reads one page row, returning at its closing tag; returns null if the stream ends before the
	 * row closes.
	 */
	private Page readPage(XMLStreamReader reader) throws XMLStreamException, UnsupportedEncodingException {
		Page page = new Page();
		
		while (reader.hasNext()) {
			int eventType = reader.next();

			switch (eventType) {
			case XMLEvent.START_ELEMENT:
				String elementName = reader.getLocalName();

				switch (elementName) {
				case "page-title":
					page.setPageTitle(readPageTitle(reader));
					break;
				case "page-id":
					page.setPageId(readPageId(reader));
					break;
				case "sf-article-property":
					page.setSfArticleProperty(readSFArticleProperty(reader));
					break;
				case "sf-attachment-property":
					page.setSfAttachmentProperty(readSFAttachmentProperty(reader));
					break;
				case "sf-publications-property":
					page.setSfPublicationsProperty(readSFPublicationsProperty(reader));
					break;
				case "sf-history-property":
					page.setSfHistoryProperty(readSFHistoryProperty(reader));
					break;
				}
				break;
			case XMLEvent.END_ELEMENT:
				return page;
			}
		}
		return null;
	}

	private String readSFHistoryProperty(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid sf history property ", e);
		}
	}

	private String readSFPublicationsProperty(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid sf publication property ", e);
		}
	}

	private String readSFAttachmentProperty(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid sf attachment property ", e);
		}
	}


	private String readSFArticleProperty(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid sf article property ", e);
		}
	}

	/**
	 * URL-decodes the title as UTF-8, e.g. "My%20Page" becomes "My Page" and a plus sign becomes a
	 * space; a malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
	 * reported as an invalid page title.
	 */
	private String readPageTitle(XMLStreamReader reader) throws XMLStreamException, UnsupportedEncodingException {
		String characters;
		try {
			characters = URLDecoder.decode(readValue(reader), "UTF-8");
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid page title ", e);
		}
	}

	/**
	 * The ID is kept as text here; the page's own accessor supplies the long form used in
	 * restoreDataInternal.
	 */
	private String readPageId(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid page id ", e);
		}
	}


	/**
	 * Returns the raw space-property JSON, deserialised later in restoreSpaceProperties.
	 */
	private String readSpaceProperty(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid space property ", e);
		}
	}

	private String readSpaceId(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid space id ", e);
		}
	}

	/**
	 * Space keys read here feed both the existence check and the lookup map built during restore.
	 */
	private String readSpaceKey(XMLStreamReader reader) throws XMLStreamException {
		String characters;
		try {
			characters = readValue(reader);
			return characters;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XMLStreamException("Invalid space key ", e);
		}
	}
}
