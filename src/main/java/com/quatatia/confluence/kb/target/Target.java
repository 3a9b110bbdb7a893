/*
 * Abstract base for the publishing targets, with one shared singleton per target. Callers look a
 * target up by name or by Tools value, then get every target-specific collaborator through it.
 * Each subclass supplies its name, the bean classes for its stored properties and factory methods
 * that build its services from managers passed in by the caller. The base class holds no service
 * fields, and only getPropertyStorageAccessor has a body here, keyed by getName().
 */
package com.quatatia.confluence.kb.target;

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
import com.quatatia.confluence.kb.salesforce.target.SalesforceTarget;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.beans.ZCredentialsBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZNodeInfoMaker;
import com.quatatia.confluence.kb.tree.ZPageTreeService;
import com.quatatia.confluence.kb.versions.VersionUtils;
import com.quatatia.confluence.kb.zendesk.target.ZendeskTarget;

import org.codehaus.jackson.type.TypeReference;

public abstract class Target
{	
	/**
	 * Created when the class is initialised; both getTarget overloads return this same instance,
	 * so targets can be compared by reference.
	 */
	public static final Target ZENDESK = new ZendeskTarget();
	
	public static final Target SALESFORCE = new SalesforceTarget();

	/**
	 * Matches with exact, case-sensitive String.equals against each singleton's getName(). A null
	 * targetName throws NullPointerException before any match, and an unknown name throws a plain
	 * checked Exception.
	 */
	public static Target getTarget(String targetName) throws Exception
	{
		// The ZENDESK singleton is checked first, so if both singletons reported the same name,
		// SALESFORCE could never be returned by name.
		if(targetName.equals(ZENDESK.getName())) return ZENDESK;
		if(targetName.equals(SALESFORCE.getName())) return SALESFORCE;
		throw new Exception(targetName + " is an unsupported client. Only " + Tools.ZENDESK + " and " + Tools.SALESFORCE + " clients are supported.");
	}

	/**
	 * A null tool throws NullPointerException from the switch itself. The throw after the switch
	 * satisfies Java's need for a return on every path, and runs only for a Tools constant that
	 * has no case here.
	 */
	public static Target getTarget(Tools tool) throws Exception
	{
		switch (tool)
		{
		case ZENDESK:
			return ZENDESK;
		case SALESFORCE:
			return SALESFORCE;
		}
		throw new Exception(tool + " is an unsupported tool. Only " + Tools.ZENDESK + " and " + Tools.SALESFORCE + " tools are supported.");
	}
	
	/**
	 * The same string serves two lookups: the name match in getTarget(String) and the key for this
	 * target's property storage accessor.
	 */
	public abstract String getName();

	/**
	 * The accessor the storage manager keeps for this target.
	 */
	public ZPropertyStorageAccessor getPropertyStorageAccessor(ZPropertyStorageManager storageManager) {
		// Any exception from the storage manager is rethrown unchecked as IllegalStateException,
		// so callers need no throws clause and cannot tell the causes apart without unwrapping.
		try {
			return storageManager.getPropertyStorageAccessor(getName());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * These getters return types, not instances, so a subclass answers them without any per-call
	 * state and one singleton can serve every caller.
	 */
	public abstract Class<?> getArticlePropertyBeanClass();
	
	public abstract Class<?> getPublicationsPropertyBeanClass();
	
	public abstract Class<?> getAttachmentsPropertyBeanClass();
	
	public abstract Class<?> getHistoryPropertyBeanClass();
	
	public abstract Class<?> getDescendantsPropertyBeanClass();
	
	public abstract Class<?> getSpacePublicationInfoPropertyBeanClass();

	public abstract Class<?> getSpaceSettingsPropertyBeanClass();

	/**
	 * A TypeReference is returned rather than a Class because Jackson needs it to describe a
	 * parameterized type. T is taken from the caller's assignment and is not checked by the
	 * compiler against what the subclass builds.
	 */
	public abstract <T> TypeReference<T> getSpaceLabelMappingPropertyBeanTypeRef();

	public abstract ZCredentialsBean getDefaultCredentialsBean();

	/**
	 * Every factory below takes its collaborators as arguments, so the caller must build any
	 * service it passes in, such as the ZRequestService, before calling the factory.
	 */
	public abstract ZAuthService getAuthService(ZSettingsManager zSettingsManager, ZRequestService zPublishRequestService);

	public abstract ZRequestService getZRequestService(ZSettingsService zSettingsService);

	/**
	 * Needs the request, attachment, link, delete and validation services already built, so those
	 * factories must be called before this one.
	 */
	public abstract ZPublishService getZPublishService(ZRequestService request, PageManager pageManager, MacroBodyConversionService bodyConversionService, ZPropertyStorageManager storageManager,
			ZSettingsService settingsService, ZAttachmentsService attachmentsService, ZLinkService linkService,
			BulkPublicationStatusEntityService bulkStorageService, LabelMapperManager labelMapperManager, VersionUtils versionUtils,
			ZDeleteService deleteService, ZValidationService validationService);
	
	/**
	 * Takes the same collaborators as getZPublishService except the delete service, plus the user
	 * accessor and the format, locale and time zone managers.
	 */
	public abstract ZUpgradeService getUpgradeService(
			ZRequestService requestPublishService,
			PageManager pageManager,
			MacroBodyConversionService bodyConversionService,
			ZPropertyStorageManager storageManager, ZSettingsService settingsService,
			ZAttachmentsService attachmentsService,
			ZLinkService linkService, BulkPublicationStatusEntityService bulkStorageService, UserAccessor userAccessor, LabelMapperManager labelMapperManager, VersionUtils versionUtils, 
			FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager, ZValidationService validationService);


	public abstract ZAttachmentsService getAttachmentsService(AttachmentManager attachmentManager, PageManager pageManager, ZRequestService requestService);

	public abstract ZLinkService getLinkService(PageManager pageManager, ZPropertyStorageManager storageManager, ZSettingsService settingsService, ZRequestService requestService);

	/**
	 * Unlike the other factories, this one is bound to one credential set and one spaceKey per
	 * call.
	 */
	public abstract ZNodeInfoMaker getNodeInfoMaker(ZCredentials zCredentials, String spaceKey, ZPropertyStorageManager storageManager, UserAccessor userAccessor, ZSettingsService settingsService,
													ZRequestService requestService, FormatSettingsManager formatSettingsManager, LocaleManager localeManager,
													TimeZoneManager timeZoneManager);
	
	public abstract ZDeleteService getDeleteService(ZRequestService requestPublishService, PageManager pageManager, ZPropertyStorageManager storageManager, ZSettingsService settingsService);

	/**
	 * Builds a task bound to one space and one user. overwrite and includeChildren are boxed, so a
	 * caller may pass null, and handling that is left to the subclass.
	 */
	public abstract ZBulkPublishTask getBulkTask(Space space, ConfluenceUser user, ZTaskHandler handler,
			ZPublishService publishService, ZUpgradeService upgradeService, ZSettingsService settingsService, ZPropertyStorageManager propertyStorageManager,
			BulkPublicationStatusEntityService bulkService, ZBulkPublishManager zBulkPublishManager, TransactionTemplate transactionTemplate,
			String spaceKey, String title, Boolean overwrite, Boolean includeChildren, PageManager pageManager, ZPageTreeService pageTreeService, LabelMapperManager labelMapperManager);

	public abstract ZBulkSpaceSummaryService getBulkSpaceSummaryService(SpaceManager spaceManager,
			PageManager pageManager, ZPropertyStorageManager storageManager, ZPageTreeService pageTreeService, LabelMapperManager labelMapperManager);
}
