/*
 * Each getter asks the target to build its service on the first call and stores it in a static
 * field. From then on that service is returned for every target and every instance, so the first
 * target seen decides which service is used. Per-target collaborators are fetched from their
 * managers when a service is built: request, settings, attachment and link services and version
 * utilities. Shared ones come from constructor fields. Building the publish service first builds
 * or reuses the delete service, because it is passed in as an argument.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.versions.VersionUtilsManager;

import javax.inject.Inject;

/**
 * Creates the publish, upgrade and delete services from the target and keeps them cached.
 *
 */
@ConfluenceComponent
public class ZPublishManagerImpl implements ZPublishManager  {
	
	/**
	 * All three caches are static, so they outlive this instance and are shared across instances;
	 * each stays null until its getter first runs.
	 */
	private static ZUpgradeService zUpgradeService = null;
	private static ZPublishService zPublishService = null;
	private static ZDeleteService zDeleteService = null;
	private ZRequestManager zRequestManager;
	private ZSettingsManager zsettingsManager;
	private PageManager pageManager;
	private ZPropertyStorageManager zPropertyStorageManager;
	private MacroBodyConversionService macroBodyConversionService;
	private ZAttachmentManager zAttachmentsManager;
	private ZLinkManager zLinkManager;
	private BulkPublicationStatusEntityService bulkPublicationStatusEntityService;
	/**
	 * userAccessor and the format, locale and time zone managers below are passed only to the
	 * upgrade service.
	 */
	private UserAccessor userAccessor;
	private LabelMapperManager labelMapperManager;
	private VersionUtilsManager versionUtilsManager;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
    /**
     * Passed to both the publish and the upgrade service.
     */
    private ZValidationService validationService;


    @Inject
    public ZPublishManagerImpl(ZRequestManager zRequestManager, PageManager pageManager,
			MacroBodyConversionService macroBodyConversionService,ZPropertyStorageManager zPropertyStorageManager,
			ZSettingsManager zsettingsManager,
			ZAttachmentManager zAttachmentsManager,
			ZLinkManager zLinkManager,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService, 
			UserAccessor userAccessor,
			LabelMapperManager labelMapperManager,
			VersionUtilsManager versionUtilsManager,
             FormatSettingsManager formatSettingsManager,
             LocaleManager localeManager,
                               TimeZoneManager timeZoneManager,
            ZValidationService validationService) {
		super();
		this.zRequestManager = zRequestManager;
		this.pageManager = pageManager;
		this.macroBodyConversionService = macroBodyConversionService;
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.zsettingsManager = zsettingsManager;
		this.zAttachmentsManager = zAttachmentsManager;
		this.zLinkManager = zLinkManager;
		this.userAccessor = userAccessor;  
		this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;
		this.labelMapperManager = labelMapperManager;
		this.versionUtilsManager = versionUtilsManager;
        this.localeManager = localeManager;
        this.formatSettingsManager = formatSettingsManager;
        this.timeZoneManager = timeZoneManager;
        this.validationService = validationService;
	}

	/**
	 * Returns the cached publish service when present, whatever target is given.
	 */
	public ZPublishService getPublishService(Target target) {
		if(zPublishService == null) {
			// getDeleteService and zLinkManager.getLinkService keep their own static caches, so
			// the delete and link services handed in here may have been built for an earlier
			// target.
			zPublishService = target.getZPublishService(zRequestManager.getZRequestService(target), this.pageManager, macroBodyConversionService, this.zPropertyStorageManager, this.zsettingsManager.getSettingsService(target), this.zAttachmentsManager.getAttachmentsService(target),this.zLinkManager.getLinkService(target), this.bulkPublicationStatusEntityService, labelMapperManager, versionUtilsManager.getForTarget(target), getDeleteService(target), validationService);
		}
		
		return zPublishService;
	}

	/**
	 * Uses the same lazy, static caching as getPublishService.
	 */
	public ZUpgradeService getUpgradeService(Target target) {
		if(zUpgradeService == null) {
			// Takes the same collaborators as the publish service except the delete service, plus
			// userAccessor and the format, locale and time zone managers.
			zUpgradeService = target.getUpgradeService(zRequestManager.getZRequestService(target), this.pageManager, macroBodyConversionService, this.zPropertyStorageManager, this.zsettingsManager.getSettingsService(target), this.zAttachmentsManager.getAttachmentsService(target),this.zLinkManager.getLinkService(target), this.bulkPublicationStatusEntityService, userAccessor, labelMapperManager, versionUtilsManager.getForTarget(target), formatSettingsManager, localeManager, timeZoneManager, validationService);
		}
		
		return zUpgradeService;
	}

	/**
	 * Also called from getPublishService, so the first publish request can fill this cache too.
	 */
	public ZDeleteService getDeleteService(Target target) {
		if(zDeleteService == null) {
			// Needs only the request and settings services for the target, the page manager and
			// the property storage.
			zDeleteService = target.getDeleteService(zRequestManager.getZRequestService(target), this.pageManager, this.zPropertyStorageManager, this.zsettingsManager.getSettingsService(target));
		}
		
		return zDeleteService;
	}

}
