/*
 * Builds the Zendesk status that a Confluence page tree shows for each page. The constructor loads
 * the space's article property beans once into a map keyed by page id. getPageNodeInfo then either
 * returns only section and category metadata (descendants mode, levels 1 and 2) or reads the
 * page's article and publications. Each publication is copied into a translation bean with its
 * Zendesk URL. getLastActivity then picks the most recently updated publication and builds the
 * activity text and user details from it. The map is filled only in the constructor, so articles
 * stored after construction are not seen by this instance.
 */
package com.quatatia.confluence.kb.zendesk.tree;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.tree.ZNodeInfoMaker;
import com.quatatia.confluence.kb.tree.ZPageNodeInfo;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskPublishUtils;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationsPropertyBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ZendeskInfoMaker implements ZNodeInfoMaker{
	private Logger logger = Logger.getLogger(ZNodeInfoMaker.class);
	/**
	 * Keyed by getCurrentPageId; if two beans share a page id, the later one in the list replaces
	 * the earlier.
	 */
	private Map<String, ZendeskArticlePropertyBean> mapArticles;
	private ZPropertyStorageManager zPropertyStorageManager;
	private ZCredentials credentials;
	private UserAccessor userAccesor;

	public ZendeskInfoMaker(ZCredentials credentials, String spaceKey , ZPropertyStorageManager zPropertyStorageManager, UserAccessor userAccesor) {
		this.userAccesor = userAccesor;
		this.credentials = credentials;
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.mapArticles = new HashMap<String, ZendeskArticlePropertyBean>();

		// Any failure while loading is logged rather than thrown, leaving the map partly or wholly
		// empty, so affected pages are reported as unpublished.
		try{
			List<?> lstZendeskArticlePropertyBean = this.zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySpace(spaceKey);

			for (Object objArticle : lstZendeskArticlePropertyBean) {
				ZendeskArticlePropertyBean zpb = (ZendeskArticlePropertyBean) objArticle;

				mapArticles.put(zpb.getCurrentPageId(), zpb);

			}	
		}catch(Exception e){
			logger.error("Error extracting page articles", e);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public ZPageNodeInfo getPageNodeInfo(Page p,String mode,int treeLevel) throws Exception {
		ZendeskNodeInfo zni = new ZendeskNodeInfo();

		// A null mode falls back to the space's configured behavior, or to "free" when the space
		// has no settings bean.
		if(mode==null){
				SpaceSettingsPropertyBean sspb;
				sspb = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(p.getSpaceKey());
				mode = sspb ==null? "free" : sspb.getBehavior();
		}

		// In descendants mode, levels 1 and 2 only carry the section and category metadata
		if (mode.equals("descendants") && (treeLevel == 1 || treeLevel == 2)){
			ZendeskDescendantPropertyBean zdpb =  (ZendeskDescendantPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getDescendantsMetadata(p.getIdAsString());
			if(zdpb!=null){
			    zni.setSectionId(zdpb.getSectionId());
				zni.setCategoryId(zdpb.getCategoryId());
			}

			return zni;
		}

		ZendeskArticlePropertyBean zapb =  this.mapArticles.get(p.getIdAsString());

		// A page with no article bean is unpublished; a bean without an article id is also
		// unpublished but still passes its section id on.
		if(zapb!=null){

			if(zapb.getArticleId()!= null){
				zni.setPublished(true);
			}else{
				zni.setPublished(false);
			}

			zni.setArticleId(zapb.getArticleId());
			zni.setSectionId(zapb.getSectionId());

			ZendeskPublicationsPropertyBean zdPublication = null;

			//get Publications
			try{

				// A read error is logged and handled as if there were no publications, leaving
				// translations and last activity unset.
				zdPublication = (ZendeskPublicationsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getPublications(p.getIdAsString());

			}catch(Exception e){
				logger.error("Error extracting page publications", e);
			}

			if(zdPublication != null){
				Collection<ZendeskPublicationBean> publications = zdPublication.getPublications();

				List<ZendeskTranslationBean> translations = new LinkedList<ZendeskTranslationBean>();

				ZendeskTranslationBean translation;

				for(ZendeskPublicationBean publication : publications){
					translation = new ZendeskTranslationBean();

					translation.setLastPublishedVersion(publication.getLastPublishedVersion());
					translation.setLocale(publication.getLocale());
					translation.setPublishedBy(publication.getPublishedBy());
					translation.setPublishedDate(publication.getPublishedDate());
					// Long.parseLong throws NumberFormatException for a null or non-numeric
					// translation id, and that exception propagates out of this method.
					translation.setTranslationId(Long.parseLong(publication.getTranslationId()));
					translation.setUpdatedDate(publication.getUpdatedDate());

					translation.setUrl(ZendeskPublishUtils.getZendeskUrl(credentials, publication.getLocale(), zapb.getArticleId()));
					translations.add(translation);
				}

				zni.setTranslations(translations);
				getLastActivity(publications, zni);
			}



		}else{
			zni.setPublished(false);
		}

		return zni;
	}

	/**
	 * Picks the publication with the latest updated date, and the first one wins ties because
	 * compareTo must be strictly greater. For example, updated times 3, 5, 5 select the second
	 * publication.
	 */
	private void getLastActivity(Collection<ZendeskPublicationBean> publications, ZendeskNodeInfo zni){
		ZendeskPublicationBean selectedPublication = null;
		Date lastPublishedDate = null;
		
		for(ZendeskPublicationBean publication : publications){
			if(lastPublishedDate == null){
				selectedPublication = publication;
				lastPublishedDate = publication.getUpdatedDate();
			}else if(publication.getUpdatedDate().compareTo(lastPublishedDate) > 0){
				lastPublishedDate = publication.getUpdatedDate();
				selectedPublication = publication;
			}
		}
		
		// Formats as month/day/year with a 24-hour clock, in the JVM's default time zone.
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String activityText = "Last Published on " + df.format(selectedPublication.getUpdatedDate());
		
		zni.setLastActivityUserName(selectedPublication.getPublishedBy());
		
		// If the publisher name matches a Confluence user, the full name and avatar come from that
		// user. Otherwise the raw name is used as the full name and no avatar is set.
		ConfluenceUser cuser = this.userAccesor.getUserByName(selectedPublication.getPublishedBy());
		
		if(cuser != null) {
			zni.setLastActivityUserFullName(cuser.getFullName());
			ProfilePictureInfo ppi = this.userAccesor.getUserProfilePicture(cuser);
			zni.setLastActivityUserAvatar(ppi.getUriReference());
		} else {
			zni.setLastActivityUserFullName(selectedPublication.getPublishedBy());
		}
		
		// With several publications, the text lists the selected locale plus the locales of the
		// others that share its transaction id. A null transaction id counts as an empty string,
		// so null ids match each other. The translation id check keeps the selected one from
		// appearing twice. For example, selected en (transaction 7), fr (transaction 7) and de
		// (transaction 8) give "(en, fr)".
		if(publications.size() > 1){
			activityText += " (" + selectedPublication.getLocale();
			String transactionIdx = selectedPublication.getTransactionId() == null ? "" : selectedPublication.getTransactionId().toString();
			
			for(ZendeskPublicationBean publication : publications){
				String transactionIdi = publication.getTransactionId() == null ? "" : publication.getTransactionId().toString();
				if((transactionIdx.compareTo(transactionIdi) == 0) && !publication.getTranslationId().equals(selectedPublication.getTranslationId())){
					activityText += ", " + publication.getLocale();
				}
			}
			
			activityText += ")";
		}
		zni.setLastActivity(activityText);
	}
}
