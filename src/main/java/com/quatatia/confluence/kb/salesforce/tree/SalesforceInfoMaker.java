/*
 * Builds the tree-node information for each Confluence page in one space, showing whether the page
 * has been published to Salesforce and who last published it, when, and in which languages. The
 * constructor loads every article property of the space once into a map keyed by page id.
 * getPageNodeInfo then looks each page up in that map and, for a published page, reads the stored
 * publications and hands them to getLastActivity. getLastActivity picks the newest publication and
 * formats its date in the viewer's time zone.
 */
package com.quatatia.confluence.kb.salesforce.tree;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.tree.ZNodeInfoMaker;
import com.quatatia.confluence.kb.tree.ZPageNodeInfo;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SalesforceInfoMaker implements ZNodeInfoMaker {

	private Logger logger = Logger.getLogger(SalesforceInfoMaker.class);

	/**
	 * Page id to article properties, filled only in the constructor; pages with no stored article
	 * are absent.
	 */
	private Map<String, SalesforceArticlePropertyBean> mapArticles;

	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	private final ZCredentials credentials;
	private ZSettingsService settingsService;
	private UserAccessor userAccessor;
	private SalesforceRequestService requestService;
	private FormatSettingsManager formatSettingsManager;
	private LocaleManager localeManager;
	private TimeZoneManager timeZoneManager;

	public SalesforceInfoMaker(
			ZCredentials credentials,
			String spaceKey,
			ZPropertyStorageAccessor zPropertyStorageAccessor,
			UserAccessor userAccessor,
			ZSettingsService settingsService,
			ZRequestService requestService,
			FormatSettingsManager formatSettingsManager,
			LocaleManager localeManager,
			TimeZoneManager timeZoneManager) {
		this.userAccessor = userAccessor;
		// Cast without a check, so passing any other ZRequestService implementation throws
		// ClassCastException.
		this.requestService = (SalesforceRequestService) requestService;
		this.settingsService = settingsService;
		this.credentials = credentials;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
		this.localeManager = localeManager;
		this.formatSettingsManager = formatSettingsManager;
		this.timeZoneManager = timeZoneManager;
		this.mapArticles = new HashMap<String, SalesforceArticlePropertyBean>();
		// Any failure while loading is logged and swallowed, leaving the map empty or partly
		// filled, so affected pages then show as unpublished.
		try {
			List lstArticlePropertyBean = this.zPropertyStorageAccessor
					.findArticlesBySpace(spaceKey);

			Iterator itr = lstArticlePropertyBean.iterator();
			while (itr.hasNext()) {
				Object objArticle = itr.next();
				SalesforceArticlePropertyBean zpb = (SalesforceArticlePropertyBean) objArticle;
				this.mapArticles.put(zpb.getCurrentPageId(), zpb);
			}
		} catch (Exception e) {
			this.logger.error("Error extracting page articles", e);
		}
	}

	@Override
	public ZPageNodeInfo getPageNodeInfo(Page p, String mode, int treeLevel)
			throws Exception {
		SalesforceNodeInfo sni = new SalesforceNodeInfo();
		SalesforceArticlePropertyBean sapb = mapArticles.get(p.getIdAsString());

		if (sapb != null) {

			// A stored Salesforce article id is what marks a page as published; the publications
			// are read only in this case.
			if (sapb.getKnowledgeArticleId() != null) {
				sni.setPublished(true);

				SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor
						.getPublications(p.getIdAsString());

				getLastActivity(salesforcePublicationsPropertyBean.getPublications(), sni);
			} else {
				sni.setPublished(false);
			}

			// mode must not be null; values other than "free" or "descendants" give null metadata.
			sni.setMetadata(mode.equals("free") ? sapb.getFreeModeMetadata() :
					mode.equals("descendants") ? sapb.getDescendantsMetadata() : null);
		} else {
			sni.setPublished(false);
		}

		return sni;
	}

	/**
	 * Expects at least one publication. It picks the one with the latest updatedDate; because the
	 * comparison is strict, on a tie the first one seen wins. For updatedDate values 5, 9, 9 in
	 * iteration order, the first 9 is selected.
	 */
	private void getLastActivity(Collection<SalesforcePublicationBean> publications,
								 SalesforceNodeInfo sni) {

		SalesforcePublicationBean selectedPublication = null;
		Date lastPublishedDate = null;
		for (SalesforcePublicationBean publication: publications){
			if (lastPublishedDate == null) {
				selectedPublication = publication;
				lastPublishedDate = publication.getUpdatedDate();
			}else if (publication.getUpdatedDate().compareTo(lastPublishedDate) > 0) {
				lastPublishedDate = publication.getUpdatedDate();
				selectedPublication = publication;
			}
		}

		ConfluenceUser authUser = AuthenticatedUserThreadLocal.get();
		DateFormatter dateFormatter;
		// With no logged-in user, dates use the server default time zone; otherwise they use the
		// viewer's preferred one.
		if (authUser == null){
			dateFormatter = new DateFormatter(timeZoneManager.getDefaultTimeZone(),
					formatSettingsManager,
					localeManager);
		}
		else {
			ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences(authUser);
			dateFormatter = new DateFormatter(prefs.getTimeZone(),
					formatSettingsManager,
					localeManager);
		}

		String activityText = "Last Published on "
				+ dateFormatter.formatDateTime(selectedPublication.getUpdatedDate());
		sni.setLastActivityUserName(selectedPublication
				.getPublishedBy());
		// When the publisher is not a known user, the stored name is shown as the full name and no
		// avatar is set.
		ConfluenceUser cuser = userAccessor.getUserByName(selectedPublication.getPublishedBy());
		if (cuser != null) {
			sni.setLastActivityUserFullName(cuser.getFullName());
			ProfilePictureInfo ppi = userAccessor.getUserProfilePicture(cuser);
			sni.setLastActivityUserAvatar(ppi.getUriReference());
		}else{
			sni.setLastActivityUserFullName(selectedPublication
					.getPublishedBy());
		}

		// A single publication shows no language list. Otherwise the list starts with the selected
		// language and adds every other publication with the same transaction id. A null id counts
		// as an empty string, so publications with null ids all match one another. Example: en(tx
		// A, newest), fr(tx A), de(tx B) gives "(en, fr)".
		if (publications.size() > 1) {
			activityText += " (" + selectedPublication.getLanguage();
			String transactionIdx = selectedPublication.getTransactionId() == null ? ""
					: selectedPublication.getTransactionId().toString();

			// other languages published in the same transaction as the latest publication
			for (SalesforcePublicationBean publication : publications) {
				String transactionIdi = publication.getTransactionId() == null ? ""
						: publication.getTransactionId().toString();

				// The identity check leaves out the selected publication itself, so its language
				// is not listed twice.
				if (publication != selectedPublication && transactionIdx.compareTo(transactionIdi) == 0) {
					activityText += ", " + publication.getLanguage();
				}
			}
			activityText += ")";
		}

		sni.setLastActivity(activityText);
	}
}
