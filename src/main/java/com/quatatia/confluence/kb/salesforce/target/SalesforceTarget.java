/*
 * Connects the generic knowledge-base publishing framework to Salesforce. It tells the base Target
 * which bean classes describe the stored article, publication, attachment, history, space-info and
 * space-settings properties. It also acts as the factory for the Salesforce implementation of each
 * service, and every factory call constructs a new object. The services are built from one
 * another: most factories take a ZRequestService, and the publish, upgrade and bulk-task factories
 * take services made by the other factories. Those services therefore have to be created first.
 * Most factories wrap the storage manager with the inherited getPropertyStorageAccessor; the bulk
 * space summary factory passes the manager as it is.
 */
package com.quatatia.confluence.kb.salesforce.target;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.sal.api.component.ComponentLocator;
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
import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.publish.ZValidationService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.auth.SalesforceAuthService;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkPublishTask;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkSpaceSummary;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceAttachmentsService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceLinkService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceUpgradeService;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceAttachmentsPropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.salesforce.tree.SalesforceInfoMaker;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.beans.ZCredentialsBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpacePublicationInfoPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZNodeInfoMaker;
import com.quatatia.confluence.kb.tree.ZPageTreeService;
import com.quatatia.confluence.kb.versions.VersionUtils;

import org.codehaus.jackson.type.TypeReference;

public class SalesforceTarget extends Target {

    /**
     * Constant that getName returns, so code that compares a target's name with this field matches
     * exactly what this class reports.
     */
    public static final String NAME = "SALESFORCE";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<?> getArticlePropertyBeanClass() {
        return SalesforceArticlePropertyBean.class;
    }

    @Override
    public Class<?> getPublicationsPropertyBeanClass() {
        return SalesforcePublicationsPropertyBean.class;
    }

    @Override
    public Class<?> getAttachmentsPropertyBeanClass() {
        return SalesforceAttachmentsPropertyBean.class;
    }

    @Override
    public Class<?> getHistoryPropertyBeanClass() {
        return HistoryPropertyBean.class;
    }

    /**
     * No descendants property bean class is supplied for this target, so this returns null and any
     * caller must handle a null class.
     */
    @Override
    public Class<?> getDescendantsPropertyBeanClass() {
        return null;
    }

    @Override
    public Class<?> getSpacePublicationInfoPropertyBeanClass() {
        return SpacePublicationInfoPropertyBean.class;
    }

    /**
     * Returns null; because T is inferred at the call site, the null fits whatever TypeReference
     * type the caller expects, and no label-mapping type is supplied here.
     */
    @Override
    public <T> TypeReference<T> getSpaceLabelMappingPropertyBeanTypeRef() {
        return null;
    }

    @Override
    public Class<?> getSpaceSettingsPropertyBeanClass() {
        return SpaceSettingsPropertyBean.class;
    }

    /**
     * Builds a new bean with its default-constructor values on every call, so a caller that fills
     * it in does not change the defaults seen by later callers.
     */
    @Override
    public ZCredentialsBean getDefaultCredentialsBean() {
        return new ZCredentialsBean();
    }

    /**
     * The request service passed here is the one used for the auth calls; it would normally come
     * from getZRequestService so that auth and publishing share the same settings.
     */
    @Override
    public ZAuthService getAuthService(final ZSettingsManager zSettingsManager, final ZRequestService zRequestService) {
        return new SalesforceAuthService(zSettingsManager, zRequestService);
    }

    /**
     * Builds the Salesforce request service from the settings service, and most other factories
     * below take its result as their ZRequestService argument.
     */
    @Override
    public ZRequestService getZRequestService(final ZSettingsService zdSettings) {
        return new SalesforceRequestService(zdSettings);
    }

    /**
     * Besides its parameters, this looks up ClusterLockService and ZKBApplicationPropertiesUtil
     * through ComponentLocator at call time, so both must be available as components when it runs.
     * The storage manager reaches the service only through getPropertyStorageAccessor. The
     * constructor's argument order differs from this method's parameter order, so any new argument
     * must be placed by the constructor's signature.
     */
    @Override
    public ZPublishService getZPublishService(final ZRequestService zRequestService, final PageManager pageManager, final MacroBodyConversionService macroBodyConversionService, final ZPropertyStorageManager zPropertyStorageManager, final ZSettingsService zSettingsService, final ZAttachmentsService zAttachmentsService, final ZLinkService zLinkService, final BulkPublicationStatusEntityService bulkPublicationStatusEntityService, final LabelMapperManager labelMapperManager, final VersionUtils versionUtils, final ZDeleteService zDeleteService, final ZValidationService validationService) {
        return new SalesforcePublishService(zRequestService, pageManager, macroBodyConversionService, zSettingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, versionUtils, zDeleteService, validationService, ComponentLocator.getComponent(ClusterLockService.class), getPropertyStorageAccessor(zPropertyStorageManager), ComponentLocator.getComponent(ZKBApplicationPropertiesUtil.class));
    }

    /**
     * Format settings, locale and time zone managers are passed straight to the upgrade service.
     * The storage accessor goes last and the validation service just before it, which again does
     * not follow this method's parameter order.
     */
    @Override
    public ZUpgradeService getUpgradeService(final ZRequestService zRequestService, final PageManager pageManager, final MacroBodyConversionService macroBodyConversionService, final ZPropertyStorageManager zPropertyStorageManager, final ZSettingsService settingsService, final ZAttachmentsService zAttachmentsService, final ZLinkService zLinkService, final BulkPublicationStatusEntityService bulkPublicationStatusEntityService, final UserAccessor userAccessor, final LabelMapperManager labelMapperManager, final VersionUtils versionUtils, final FormatSettingsManager formatSettingsManager, final LocaleManager localeManager, final TimeZoneManager timeZoneManager, final ZValidationService validationService) {
        return new SalesforceUpgradeService(zRequestService, pageManager, macroBodyConversionService, settingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, userAccessor, versionUtils, formatSettingsManager, localeManager, timeZoneManager, validationService, getPropertyStorageAccessor(zPropertyStorageManager));
    }

    /**
     * Needs no property storage: the attachments service gets only the Confluence attachment and
     * page managers plus the request service.
     */
    @Override
    public ZAttachmentsService getAttachmentsService(final AttachmentManager attachmentManager, final PageManager pageManager, final ZRequestService zRequestService) {
        return new SalesforceAttachmentsService(attachmentManager, pageManager, zRequestService);
    }

    /**
     * The link service reads stored properties through the accessor rather than the raw manager,
     * so it sees the same storage view as the publish and delete services.
     */
    @Override
    public ZLinkService getLinkService(PageManager pageManager, ZPropertyStorageManager zPropertyStorageManager, final ZSettingsService zSettingsService, final ZRequestService zRequestService) {
        return new SalesforceLinkService(pageManager, getPropertyStorageAccessor(zPropertyStorageManager), zSettingsService, zRequestService);
    }

    /**
     * Each maker is tied to one space key and one set of credentials, so a new maker is needed for
     * each space or credential set; the formatting, locale and time zone managers are passed
     * through unchanged.
     */
    @Override
    public ZNodeInfoMaker getNodeInfoMaker(final ZCredentials zcb, final String spaceKey, final ZPropertyStorageManager zPropertyStorageManager, final UserAccessor userAccesor, final ZSettingsService settingsService, final ZRequestService requestService, final FormatSettingsManager formatSettingsManager, final LocaleManager localeManager, final TimeZoneManager timeZoneManager) {
        return new SalesforceInfoMaker(zcb, spaceKey, getPropertyStorageAccessor(zPropertyStorageManager), userAccesor, settingsService, requestService, formatSettingsManager, localeManager, timeZoneManager);
    }

    /**
     * Storage access is wrapped with getPropertyStorageAccessor and passed last, after the
     * settings service.
     */
    @Override
    public ZDeleteService getDeleteService(final ZRequestService zRequestService, final PageManager pageManager, final ZPropertyStorageManager zPropertyStorageManager, final ZSettingsService settingsService) {
        return new SalesforceDeleteService(zRequestService, pageManager, settingsService, getPropertyStorageAccessor(zPropertyStorageManager));
    }

    /**
     * The only factory here that hands over the raw ZPropertyStorageManager instead of the
     * accessor, so the summary service works against the manager interface directly.
     */
    @Override
    public ZBulkSpaceSummaryService getBulkSpaceSummaryService(final SpaceManager spaceManager, final PageManager pageManager, final ZPropertyStorageManager zPropertyStorageManager, final ZPageTreeService zPageTreeService, final LabelMapperManager labelMapperManager) {
        return new SalesforceBulkSpaceSummary(spaceManager, pageManager, zPropertyStorageManager, zPageTreeService, labelMapperManager);
    }

    /**
     * Each task is bound to one space and one remote user. It receives the publish and upgrade
     * services built by the factories above and the storage accessor as its third argument. The
     * draft options and the two Boolean flags are passed on unchanged, and because they are boxed
     * Booleans they may be null.
     */
    @Override
    public ZBulkPublishTask getBulkTask(final Space space, final ConfluenceUser remoteUser, final ZTaskHandler handler, final ZPublishService publishService, final ZUpgradeService upgradeService, final ZSettingsService zss, final ZPropertyStorageManager zPropertyStorageManager, final BulkPublicationStatusEntityService bulkPublicationStatusEntityService, final ZBulkPublishManager zBulkPublishManager, final TransactionTemplate transactionTemplate, String draftNewOption, String draftExistentOption, Boolean bulkNotAllowConfluenceLinks, Boolean bulkNotAllowUnsupportedMacros, final PageManager pageManager, final ZPageTreeService zPageTreeService, LabelMapperManager labelMapperManager) {
        return new SalesforceBulkPublishTask(space, remoteUser, getPropertyStorageAccessor(zPropertyStorageManager), handler, publishService, upgradeService, zss, bulkPublicationStatusEntityService, zBulkPublishManager, transactionTemplate, draftNewOption, draftExistentOption, bulkNotAllowConfluenceLinks, bulkNotAllowUnsupportedMacros, pageManager, zPageTreeService);
    }

}
