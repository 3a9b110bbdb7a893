/*
 * Reads and updates the Salesforce publication records stored for a page, and fills translation
 * beans with knowledge article version ids and their Lightning URLs. Stored publications come from
 * ZPropertyStorageAccessor and are matched against the default language from the general settings.
 * Article metadata, bodies and version queries go through the SalesforceRequestService taken from
 * ZRequestManager. URLs combine the credentials' instance URL, the article type's object name and
 * a preview access token.
 */
package com.quatatia.confluence.kb.versions;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.publish.ZPublishUtils;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.utils.ZStringUtils;

import java.util.NoSuchElementException;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@ConfluenceComponent
public class SalesforceVersionsUtils implements VersionUtils {

    private ZSettingsService zSettingsService;
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;
    private SalesforceRequestService salesforceRequestService;

    @Inject
    public SalesforceVersionsUtils(ZSettingsManager zSettingsManger, ZPropertyStorageAccessor zPropertyStorageAccessor, ZRequestManager zRequestManager) {
        this.zSettingsService = zSettingsManger.getSettingsService();
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        // The cast requires the manager's service to be a SalesforceRequestService; otherwise
        // construction fails with ClassCastException.
        this.salesforceRequestService = (SalesforceRequestService) zRequestManager.getZRequestService();
    }

    /**
     * Get the SalesforcePublicationBean for default language for this matching page id.
     */
    @Override
    public SalesforcePublicationBean getDefaultLanguagePublicationBeanFromPageId(String pageId) throws Exception {
        String defaultLanguage = this.zSettingsService.getGeneralSettings().getLanguages().getDefaultLanguage();
        SalesforcePublicationsPropertyBean publications = (SalesforcePublicationsPropertyBean) this.zPropertyStorageAccessor.getPublications(pageId);
        if (publications != null && publications.getPublications() != null) {
            // Takes the first publication whose language equals the default language; a
            // publication with a null language would throw NullPointerException in equals.
            Optional<SalesforcePublicationBean> salesforcePublicationPropertyBeanOptional = publications.getPublications()
                .stream()
                .filter(salesforcePublicationBean -> salesforcePublicationBean.getLanguage().equals(defaultLanguage))
                .findFirst();
            if (salesforcePublicationPropertyBeanOptional.isPresent()) {
                return salesforcePublicationPropertyBeanOptional.get();
            }
        }
        // Reached both when the page has no stored publications and when none of them is in the
        // default language.
        throw new NoSuchElementException("Page with Id " + pageId + " does not have an publication for default language " + defaultLanguage);
    }

    /**
     * Update the KAV for default language for page with id
     */
    public void updateKAVonDefaultLanguagePublicationBeanFromPageId(String pageId, String kav) throws Exception {
        String defaultLanguage = this.zSettingsService.getGeneralSettings().getLanguages().getDefaultLanguage();
        SalesforcePublicationsPropertyBean publications = (SalesforcePublicationsPropertyBean) this.zPropertyStorageAccessor.getPublications(pageId);
        // Unlike the getter, a missing publication list returns silently, and if no publication
        // matches, nothing is stored.
        if (publications == null || publications.getPublications() == null) {
            return;
        }
        for(SalesforcePublicationBean publication : publications.getPublications()) {
                if(publication.getLanguage().equals(defaultLanguage)) {
                    publication.setKnowledgeArticleVersionId(kav);
                    // The list is saved twice: here, so the new version id is kept even if
                    // fetching the article body below throws, and again once the MD5 is set.
                    this.zPropertyStorageAccessor.setPublications(pageId, publications);
                    String fieldBody = this.zSettingsService.getGeneralSettings().getArticleBody().getName();
                    JSONObject articleBody = this.salesforceRequestService.getArticleBody(kav);
                    // The hash covers only the configured body field of that version; a missing
                    // field hashes the empty string.
                    publication.setContentMd5(ZStringUtils.getHashMD5(articleBody.optString(fieldBody, "")));
                    this.zPropertyStorageAccessor.setPublications(pageId, publications);
                    // Only the first publication in the default language is updated.
                    return;
                }
        }
    }

    /**
     *
     * @param kav Article Version ID ( Id field under article )
     * @param knowledgeArticleId KnowledgeArticleId
     */
    public void addKnowledgeArticleVersionIdsAndUrlsOnTranslationBean(SalesforceTranslationBean salesforceTranslationBean,
                                                                      String kav,
                                                                      String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
        JSONObject articleMetadata = this.salesforceRequestService.getArticleMetadata(knowledgeArticleId);
        String draftKav = articleMetadata.getString("draftArticleMasterVersionId");
        String onlineKav = articleMetadata.getString("onlineArticleMasterVersionId");
        salesforceTranslationBean.setKnowledgeArticleVersionId(kav);
        salesforceTranslationBean.setDraftKnowledgeArticleVersionId(draftKav);
        salesforceTranslationBean.setOnlineKnowledgeArticleVersionId(onlineKav);

        //Check if it´s a archieved KAD.
        if (!kav.equals(draftKav) && !kav.equals(onlineKav)
             || StringUtils.isEmpty(draftKav) && !kav.equals(onlineKav)
             || !kav.equals(draftKav) && StringUtils.isEmpty(onlineKav)) {
            // The condition above holds when kav equals neither master version id (&& binds before
            // ||). For example, kav A with draft B and online C queries version A, while kav B
            // skips the query.
            JSONObject archivedKnowledgeArticleVersion = this.salesforceRequestService.queryKnowledgeArticleVersion(kav);
            // A totalSize of 0 means the query found no such version, so the bean's id is blanked
            // and its URL below is built from the empty string.
            if (archivedKnowledgeArticleVersion.getInt("totalSize") == 0) {
                salesforceTranslationBean.setKnowledgeArticleVersionId("");
            }
        }
        // Uses the bean's possibly blanked id rather than kav, while the draft and online URLs use
        // the metadata ids as given.
        salesforceTranslationBean.setKnowledgeArticleVersionUrl(this.getKnowledgeArticleVersionUrl(salesforceTranslationBean.getKnowledgeArticleVersionId()));
        salesforceTranslationBean.setDraftKnowledgeArticleVersionUrl(this.getKnowledgeArticleVersionUrl(draftKav));
        salesforceTranslationBean.setOnlineKnowledgeArticleVersionUrl(this.getKnowledgeArticleVersionUrl(onlineKav));
    }

    /**
     *
     * @param knowledgeArticleVersionId Id of the article version
     */
    public String getKnowledgeArticleVersionUrl(String knowledgeArticleVersionId) throws ZGeneralSecurityException {
        // Each call reads the credentials and the article type from settings and asks the request
        // service for a fresh preview access token.
        return ZPublishUtils.buildLightningArticleUrl(
                ((SalesforceCredentials)this.zSettingsService.getCredentials()).getInstanceUrl(),
                this.getKnowledgeObjectName(),
                knowledgeArticleVersionId,
                this.salesforceRequestService.getPreviewAccessToken());
    }

    /**
     * The article type's object name, as used in the Lightning URLs above.
     */
    public String getKnowledgeObjectName() {
        return this.zSettingsService.getGeneralSettings().getArticleType().getObjectName();
    }

    /**
     * The article type's name, as opposed to the object name returned by getKnowledgeObjectName.
     */
    public String getKnowledgeObjectApiName() {
        return this.zSettingsService.getGeneralSettings().getArticleType().getName();
    }
}
