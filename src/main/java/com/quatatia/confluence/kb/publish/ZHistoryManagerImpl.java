/*
 * Builds the display list of publication history for one page and target. It loads the page and
 * reads the stored history through the property storage accessor chosen by the target's name. It
 * keeps only records whose target matches, and turns each one into a ZHistoryUserEntry holding the
 * author's name and avatar, dates formatted for the current viewer, and the id of the page version
 * the record names. User lookups are cached in a map for the length of one call. Entries keep the
 * order of the stored records.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.user.User;
import com.quatatia.confluence.kb.beans.ZHistoryUserEntry;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.target.Target;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

@ConfluenceComponent
public class ZHistoryManagerImpl implements ZHistoryManager {


    private ZPropertyStorageManager zPropertyStorageManager;
    private PageManager pageManager;
    private UserAccessor userAccessor;
    private FormatSettingsManager formatSettingsManager;
    private PageService pageService;
    private LocaleManager localeManager;

    @Inject
    public ZHistoryManagerImpl(UserAccessor userAccessor, ZPropertyStorageManager zPropertyStorageManager, PageManager pageManager, FormatSettingsManager formatSettingsManager, PageService pageService, LocaleManager localeManager) {
        this.zPropertyStorageManager = zPropertyStorageManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.pageService = pageService;
        this.localeManager = localeManager;
    }

    /**
     * Throws for an unknown page id and returns an empty list when no history is stored.
     */
    public List<ZHistoryUserEntry> getHistory(long pageId, Target target) throws Exception {

        Page page = this.pageManager.getPage(pageId);

        if (page == null) {
            throw new Exception("Invalid page Id");
        }

        // The accessor is selected by target name and its result is cast, so a
        // non-HistoryPropertyBean value would raise ClassCastException.
        HistoryPropertyBean history = (HistoryPropertyBean)
                this.zPropertyStorageManager.getPropertyStorageAccessor(target.getName()).getHistory(page.getIdAsString());

        List<ZHistoryUserEntry> lstHistory = new LinkedList<ZHistoryUserEntry>();

        if (history != null) {
            Map<String, User> historyUsers = new HashMap<String, User>();
            for (HistoryRecordBean hrb : history.getHistory()) {

                // Stored history may hold records for several targets, and only those whose target
                // equals target.getName() are turned into entries.
                if (!hrb.getTarget().equals(target.getName())) {
                    continue;
                }
                // containsKey is used instead of a null check, so a name that resolves to no user
                // is also cached; for example, an unknown user in five records costs one
                // getUserByName call.
                if (!historyUsers.containsKey(hrb.getUser())) {
                    historyUsers.put(hrb.getUser(), this.userAccessor.getUserByName(hrb.getUser()));
                }

                User user = historyUsers.get(hrb.getUser());

                // Preferences belong to the logged-in viewer, not the record's author, so all
                // dates follow the viewer's format and locale; they are fetched again for every
                // record.
                ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.getUser());

                DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager, localeManager);

                ZHistoryUserEntry zhue = new ZHistoryUserEntry();

                // When the stored name resolves to no user, the raw name is shown and the avatar
                // stays null.
                if (user != null) {
                    zhue.setFullUserName(user.getFullName());
                    ProfilePictureInfo ppi = this.userAccessor.getUserProfilePicture(user);
                    zhue.setUserAvatarUrl(ppi.getUriReference());
                } else {
                    zhue.setFullUserName(hrb.getUser());
                    zhue.setUserAvatarUrl(null);
                }

                zhue.setUser(hrb.getUser());
                zhue.setAction(hrb.getAction());
                zhue.setVersion(hrb.getVersion());

                // The version is stored as text, so a non-numeric value makes Integer.parseInt
                // throw and fails the whole call.
                PageLocator search = pageService.getPageVersionLocator(page.getId(), Integer.parseInt(hrb.getVersion()));
                Page vpage = search.getPage();

                // When that version cannot be located, versionPageId is left unset.
                if (vpage != null) {
                    zhue.setVersionPageId(String.valueOf(vpage.getId()));
                }

                zhue.setActionDate(dateFormatter.formatDateTime(hrb.getActionDate()));
                zhue.setTranslations(hrb.getTranslations());
                zhue.setError(hrb.isError());
                zhue.setErrorMessage(hrb.getErrorMessage());
                zhue.setCreationDate(dateFormatter.formatDateTime(hrb.getCreationDate()));
                zhue.setNewMetadata(hrb.getNewMetadata());
                zhue.setOldMetadata(hrb.getOldMetadata());
                lstHistory.add(zhue);
            }
        }

        return lstHistory;
    }

}
