/*
 * Supplies the Zendesk form of the shared Target contract in two groups of methods. One group
 * returns the bean classes, or a Jackson type reference, that the shared storage code uses to map
 * stored page and space properties. The other group builds the Zendesk service for each role, from
 * request and auth to publish, upgrade, links, attachments, delete and bulk publishing. Every
 * factory method builds a new object from the collaborators passed in on each call, and the class
 * keeps no state of its own.
 */
package com.quatatia.confluence.kb.zendesk.target;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.bulk.ZBulkPublishTask;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryService;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.publish.ZDeleteService;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.publish.ZValidationService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.beans.ZCredentialsBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpaceLabelMapPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpacePublicationInfoPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZNodeInfoMaker;
import com.quatatia.confluence.kb.tree.ZPageTreeService;
import com.quatatia.confluence.kb.versions.VersionUtils;
import com.quatatia.confluence.kb.zendesk.auth.ZendeskAuthService;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.bulk.ZendeskBulkPublishTask;
import com.quatatia.confluence.kb.zendesk.bulk.ZendeskBulkSpaceSummary;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskAttachmentsService;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskDeleteService;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskLinkService;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskPublishService;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskUpgradeService;
import com.quatatia.confluence.kb.zendesk.request.ZendeskRequestService;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskAttachmentsPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskMapBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationsPropertyBean;
import com.quatatia.confluence.kb.zendesk.tree.ZendeskInfoMaker;

import org.codehaus.jackson.type.TypeReference;

public class ZendeskTarget extends Target {
	
	/**
	 * Public so that callers can compare a target's getName() against this value without holding
	 * an instance.
	 */
	public static final String NAME = "ZENDESK";
	
	/**
	 * Retorna o nome do target.
	 */
	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * Retorna a classe bean para a propriedade de article.
	 */
	@Override
	public Class<?> getArticlePropertyBeanClass() {
		return ZendeskArticlePropertyBean.class;
	}
	
	/**
	 * Retorna a classe bean para a propriedade de publications.
	 */
	@Override
	public Class<?> getPublicationsPropertyBeanClass() {
		return ZendeskPublicationsPropertyBean.class;
	}
	
	
	/**
	 * Retorna a classe bean para a propriedade de attachments.
	 */
	@Override
	public Class<?> getAttachmentsPropertyBeanClass() {
		return ZendeskAttachmentsPropertyBean.class;
	}
	
	/**
	 * Retorna a classe bean para a propriedade de history.
	 */
	@Override
	public Class<?> getHistoryPropertyBeanClass() {
		// History, space publication info and space settings use the shared beans, not
		// Zendesk-specific ones, so their stored form matches that of the shared code.
		return HistoryPropertyBean.class;
	}
	
	/**
	 * Retorna a classe bean para a propriedade de descendants.
	 */
	@Override
	public Class<?> getDescendantsPropertyBeanClass() {
		return ZendeskDescendantPropertyBean.class;
	}


	/**
	 * Retorna a Classe que define o bean para a propriedade de informacoes de space.
	 */
	@Override
	public Class<?> getSpacePublicationInfoPropertyBeanClass() {
		return SpacePublicationInfoPropertyBean.class;
	}

	@Override
	public Class<?> getSpaceSettingsPropertyBeanClass() {
		return SpaceSettingsPropertyBean.class;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeReference<T> getSpaceLabelMappingPropertyBeanTypeRef(){
		// The anonymous subclass records the full generic type
		// SpaceLabelMapPropertyBean<ZendeskMapBean>, so Jackson can bind the map values as
		// ZendeskMapBean and not as plain maps. The cast to TypeReference<T> is unchecked: if the
		// caller's T does not match, the mismatch only surfaces later as a ClassCastException
		// where the value is used.
		return (TypeReference<T>) new TypeReference<SpaceLabelMapPropertyBean<ZendeskMapBean>>(){};	
	};

	@Override
	public ZCredentialsBean getDefaultCredentialsBean(){
		// Returns a new, empty bean on each call, so callers may fill it without touching a shared
		// default.
		return new ZendeskCredentialsBean();
	}

	@Override
	public ZAuthService getAuthService(ZSettingsManager zSettingsManager, ZRequestService zRequestService){
		// The auth service is built on the settings manager and the request service given by the
		// caller, so credentials are read and requests sent through those instances.
		return new ZendeskAuthService(zSettingsManager, zRequestService);
	}

	@Override
	public ZRequestService getZRequestService(ZSettingsService zSettings){
		// Each call creates a separate request service bound to the given settings service.
		return new ZendeskRequestService(zSettings);
	}

	@Override
	public ZPublishService getZPublishService(
		ZRequestService zRequestService, PageManager pageManager,
		MacroBodyConversionService macroBodyConversionService, ZPropertyStorageManager zPropertyStorageManager,
		ZSettingsService zSettingsService, ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
		BulkPublicationStatusEntityService bulkPublicationStatusEntityService, LabelMapperManager labelMapperManager,
		VersionUtils versionUtils, ZDeleteService zDeleteService, ZValidationService validationService){

		// The publish service receives the request, attachment and link services as built by the
		// caller, so callers should obtain them from this same target for the Zendesk types to
		// line up.
		return new ZendeskPublishService(
			zRequestService, pageManager, macroBodyConversionService, zPropertyStorageManager,
			zSettingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, labelMapperManager);
	}

	@Override
	public ZUpgradeService getUpgradeService(
		ZRequestService zRequestService, PageManager pageManager, MacroBodyConversionService macroBodyConversionService,
		ZPropertyStorageManager zPropertyStorageManager, ZSettingsService settingsService,
		ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
		BulkPublicationStatusEntityService bulkPublicationStatusEntityService, UserAccessor userAccessor,
		LabelMapperManager labelMapperManager, VersionUtils versionUtils, FormatSettingsManager formatSettingsManager,
		LocaleManager localeManager, TimeZoneManager timeZoneManager, ZValidationService validationService){

		// Besides the publish collaborators, the upgrade service is given the user accessor and
		// the format, locale and time zone managers, the Confluence services that supply user,
		// date-format, locale and time-zone data.
		return new ZendeskUpgradeService(
			zRequestService, pageManager, macroBodyConversionService, zPropertyStorageManager,
			settingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, userAccessor,
			labelMapperManager, formatSettingsManager, localeManager, timeZoneManager);
	}


	@Override
	public ZAttachmentsService getAttachmentsService(
		AttachmentManager attachmentManager, PageManager pageManager, ZRequestService zRequestService){
		
		// Attachments go through the given request service, paired with Confluence's attachment
		// and page managers.
		return new ZendeskAttachmentsService(attachmentManager, pageManager, zRequestService);
	}

	@Override
	public ZLinkService getLinkService(PageManager pageManager, ZPropertyStorageManager zPropertyStorageManager,
		ZSettingsService zSettingsService, ZRequestService zRequestService){
		// The link service is built from the page manager, property storage and settings service.
		return new ZendeskLinkService(pageManager, zPropertyStorageManager, zSettingsService);
	}

	@Override
	public ZNodeInfoMaker getNodeInfoMaker(ZCredentials zcb, String spaceKey, ZPropertyStorageManager zPropertyStorageManager,
		UserAccessor userAccesor, ZSettingsService settingsService, ZRequestService zRequestService,
		FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager){

		// The info maker is bound to one set of credentials and one space key at construction, so
		// a new one is needed for each space.
		return new ZendeskInfoMaker(zcb, spaceKey, zPropertyStorageManager, userAccesor);
	}

	@Override
	public ZDeleteService getDeleteService(ZRequestService zRequestService, PageManager pageManager,
		ZPropertyStorageManager zPropertyStorageManager, ZSettingsService settingsService){

		// The delete service gets the request service, the page manager, property storage and
		// settings.
		return new ZendeskDeleteService(zRequestService, pageManager, zPropertyStorageManager, settingsService);
	}

	@Override
	public ZBulkPublishTask getBulkTask(
		Space space, ConfluenceUser remoteUser, ZTaskHandler handler, ZPublishService zPublishService,
		ZUpgradeService zUpgradeService, ZSettingsService zSettingsService,
		ZPropertyStorageManager zPropertyStorageManager, BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
		ZBulkPublishManager zBulkPublishManager, TransactionTemplate transactionTemplate, String draftNewOption,
		String draftExistentOption, Boolean notAllowConfluenceLinks, Boolean notAllowUnsupportedMacros,
		PageManager pageManager, ZPageTreeService zPageTreeService, LabelMapperManager labelMapperManager){
		
		// The space, remote user, task handler and the two draft option strings are passed through
		// unchanged, together with the publish and upgrade services, which callers should also get
		// from this target.
		return new ZendeskBulkPublishTask(space, remoteUser, handler,zPublishService, zUpgradeService, 
			zSettingsService, zPropertyStorageManager, bulkPublicationStatusEntityService, zBulkPublishManager,
			transactionTemplate, draftNewOption, draftExistentOption, pageManager, zPageTreeService, labelMapperManager);
	}

	@Override
	public ZBulkSpaceSummaryService getBulkSpaceSummaryService(SpaceManager spaceManager, PageManager pageManager,
		ZPropertyStorageManager zPropertyStorageManager, ZPageTreeService zPageTreeService, LabelMapperManager labelMapperManager){

		// The summary service works from the space and page managers, property storage, the page
		// tree service and the label mapper.
		return new ZendeskBulkSpaceSummary(spaceManager, pageManager, zPropertyStorageManager, zPageTreeService, labelMapperManager);
	}

}
