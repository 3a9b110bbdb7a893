/*
 * Template for pushing an updated version of an already published page to the external target,
 * also run as a ZExecutable task. upgradePage resets the outcome flags and loads the page. When
 * the request names a page version, it switches to that stored version. It renders the chosen body
 * to export-view HTML and calls upgradeToTarget, then upgradeProperties. pageEditMeta fills a bean
 * with the page's version, title and space name before its hook adds target data. Subclasses
 * update the shared status, warningStatus, error and warning fields. Unlike ZPublishService, no
 * cluster lock is involved, and execute and the getters can be overridden.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.task.ZExecutable;
import com.quatatia.confluence.kb.task.ZExecutableParameters;

import org.apache.log4j.Logger;

public abstract class ZUpgradeService implements ZExecutable {

    protected Logger logger = Logger.getLogger(this.getClass());

    protected ZRequestService zRequestService;
    protected PageManager pageManager;
    protected ZSettingsService zSettingsService;
    protected ZAttachmentsService zAttachmentsService;
    protected ZLinkService zLinkService;
    protected BulkPublicationStatusEntityService bulkPublicationStatusEntityService;

    /**
     * Progress text for polling callers; warningStatus stays null until a subclass sets it.
     */
    protected String status;
    protected String warningStatus;

    /**
     * Formatting, locale and user services held only for subclasses.
     */
    protected UserAccessor userAccessor;
    protected FormatSettingsManager formatSettingsManager;
    protected LocaleManager localeManager;
    protected TimeZoneManager timeZoneManager;

    private MacroBodyConversionService macroBodyConversionService;

    protected boolean error;
    protected boolean warning;

    public ZUpgradeService(ZRequestService zRequestService, PageManager pageManager,
                           MacroBodyConversionService macroBodyConversionService, ZSettingsService zSettingsService,
                           ZAttachmentsService zAttachmentsService, ZLinkService zLinkService, BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
                           UserAccessor userAccessor, FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager) {

        this.zRequestService = zRequestService;
        this.pageManager = pageManager;
        this.macroBodyConversionService = macroBodyConversionService;
        this.zSettingsService = zSettingsService;
        this.zAttachmentsService = zAttachmentsService;
        this.zLinkService = zLinkService;

        this.userAccessor = userAccessor;
        this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;

        // error and warning are not set here and start false by field default.
        this.status = "Preparing...";
    }

    public final ZPageMeta pageEditMeta(long pageId) throws Exception {
        ZPageMeta zPageCreateMeta = this.buildEditMetaBean();

        Page page = pageManager.getPage(pageId);

        // Unlike pageCreateMeta, a missing page is rejected before any bean fields are set.
        if (page == null) {
            throw new Exception("Invalid page Id");
        }

        zPageCreateMeta.setPageVersion(page.getVersion());
        zPageCreateMeta.setPageTitle(page.getTitle());
        zPageCreateMeta.setSpaceName(page.getSpace().getName());

        // The hook gets the loaded Page rather than only its id.
        this.targetParticularEditMeta(zPageCreateMeta, page);

        return zPageCreateMeta;
    }

    public final void upgradePage(ZPagePublishBean zPagePublishRequest) throws Exception {
        this.error = false;
        this.warning = false;
        this.status = "Extracting page content...";

        long pageId = zPagePublishRequest.getPageId();

        Page abstractPage = pageManager.getPage(pageId);

        if (abstractPage == null) {
            throw new Exception("Invalid page Id");
        }

        Page page = null;
        // Version 0 means the current page; any other number, such as 3, selects that stored
        // version of the page.
        if (zPagePublishRequest.getPageVersion() != 0) {
            page = (Page) pageManager.getPageByVersion(abstractPage, zPagePublishRequest.getPageVersion());
        } else {
            page = abstractPage;
        }

        // Renders the chosen version's body, so an older version's content is what reaches the
        // target.
        String bodyHtml = macroBodyConversionService.convertBodyToExportView(
                page.getBodyAsString(),
                page.toPageContext());

        this.upgradeToTarget(zPagePublishRequest, page, bodyHtml);
        // Runs only if upgradeToTarget returned without throwing.
        this.upgradeProperties(zPagePublishRequest, page);
    }

    public abstract void upgradeToTarget(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception;
    public abstract void upgradeProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception;
    public abstract ZPageMeta buildEditMetaBean();
    public abstract void targetParticularEditMeta(ZPageMeta zPageMeta, Page page) throws Exception;

    public abstract ZPagePublishBean buildSummary(Page page) throws Exception;

    public final ZPagePublishBean getSummary(long lPageId) throws Exception {
        Page page = pageManager.getPage(lPageId);
        if (page == null) {
            throw new Exception("Invalid page Id");
        }
        return this.buildSummary(page);
    }

    /*
     * ZExecutable Implementation
     */
    @Override
    public void execute(ZExecutableParameters parameters) throws Exception {
        // Any parameter object that is not a ZPagePublishBean fails with ClassCastException.
        this.upgradePage((ZPagePublishBean)parameters);
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    public String getWarningStatus() {
        return this.warningStatus;
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public boolean isWarning() {
        return this.warning;
    }

}
