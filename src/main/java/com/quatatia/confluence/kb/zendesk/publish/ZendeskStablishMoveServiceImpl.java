/*
 * Keeps each page's Zendesk article placement in Confluence property storage and moves a published
 * article to a new section through the Zendesk API. stablishOrMoveArticle looks up the stored
 * article for the page: if it has both an article id and a section id, a PUT changes the section
 * remotely and, only on success, the new placement is saved; otherwise the placement is saved
 * without a remote call. The bulk methods read stored beans for a list of pages in one query,
 * index them by page id, then update, create or delete each entry. Single-page failures are
 * recorded on the request bean rather than thrown.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;
import com.quatatia.confluence.kb.zendesk.tree.ZDescendantsPageRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZendeskStablishMoveServiceImpl implements ZendeskStablishMoveService {

    private Logger logger = Logger.getLogger(this.getClass());

    private ZPropertyStorageManager zPropertyStorageManager;
    private ZRequestManager zRequestManager;

    @Inject
    public ZendeskStablishMoveServiceImpl(ZPropertyStorageManager zPropertyStorageManager, ZRequestManager zRequestManager) {
        this.zPropertyStorageManager = zPropertyStorageManager;
        this.zRequestManager = zRequestManager;
    }

    /**
     * The request must be a ZendeskPublishBean or the cast throws; the same bean is returned, with
     * its error flag and message set if moving or saving failed, while exceptions from the initial
     * lookup propagate.
     */
    public ZPagePublishBean stablishOrMoveArticle(ZPagePublishBean zPagePublishRequest) throws Exception {

        ZendeskPublishBean zpb = (ZendeskPublishBean)zPagePublishRequest;
        ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(Long.toString(zpb.getPageId()));
        
        // A missing bean, or one lacking either id, is only saved locally; for example, stored
        // article "42" with a null section id takes the save path, not the move.
        if(articleBean==null)
            stablishSection(zpb);
        else if(articleBean.getArticleId() != null && articleBean.getSectionId()!=null)
            moveSection(zpb);
        else
            stablishSection(zpb);
        
        return zpb;
    }
        
    /**
     * The target section and article id come from the request bean, not from storage, and the body
     * sent is {"article":{"section_id":...}}.
     */
    private void moveSection(ZendeskPublishBean zpb){
        ZRequestService zRequest = zRequestManager.getZRequestService(Target.ZENDESK);

        Map<String, Object> mapBody = new HashMap<String,Object>();
        Map<String, Object> article = new HashMap<String,Object>();
        article.put("section_id", zpb.getSectionId());
        mapBody.put("article", article);

        HttpPut put = new HttpPut();

        try {
            HttpResponse response = zRequest.put(put, "/articles/" + zpb.getArticleId() + ".json", mapBody);

            int responseCode = response.getStatusLine().getStatusCode();
            String jsonString = EntityUtils.toString(response.getEntity());
            logger.debug("Update Article Section response code:" + responseCode);
            logger.debug("body:" + jsonString);
            // Both 200 and 201 count as success; any other code leaves storage untouched and
            // records the reason phrase and code on the bean.
            if(responseCode != 200 && responseCode != 201) {
                String errorMessage = "Unable to update article at this moment, " + response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")";
                zpb.setError(true);
                zpb.setErrorMessage(errorMessage);
                logger.error(errorMessage);
            }
            else{
                // Storage is written only after Zendesk accepts the move, so the saved section
                // matches the remote one.
                stablishSection(zpb);
            }
        }catch (Exception exe){
            zpb.setError(true);
            zpb.setErrorMessage(exe.getMessage());
            return;
        }
        finally {
            put.releaseConnection();
        }
    }

    /**
     * Overwrites the stored entry for the page with the request's section and article id; an
     * article id of 0 is stored as null, so article 0 with section 7 saves section "7" and no
     * article.
     */
    private void stablishSection(ZendeskPublishBean zpb){
        String pageId= Long.toString(zpb.getPageId());
        String articleId= zpb.getArticleId() == 0 ? null : Long.toString(zpb.getArticleId()) ;
        ZendeskArticlePropertyBean articleBean =(new ZendeskArticlePropertyBean.Builder()).sectionId(Long.toString(zpb.getSectionId())).articleId(articleId)
        .pageId(pageId).build();
        try {
            zPropertyStorageManager.getPropertyStorageAccessor().setArticle(pageId, articleBean);
        }catch (Exception exe){
            zpb.setError(true);
            zpb.setErrorMessage(exe.getMessage());
        }
    }

    /**
     * Returns the ids of pages whose save threw, after still trying every other page; existing
     * entries keep their article id and only change section, while pages with no entry get a new
     * one with a null article id.
     */
    public List<String> stablishSections(String sectionId, List<String> pageIds) throws Exception{
        List<ZendeskArticlePropertyBean> lstArticles = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySelectedContents(pageIds);
        Map<String, ZendeskArticlePropertyBean> mapArticles = new HashMap<String, ZendeskArticlePropertyBean>();
        List<String> notUpdatedPageIds=new LinkedList<String>();

        for(ZendeskArticlePropertyBean zapb : lstArticles) {
            // Keyed by current page id so input ids can be matched; if two beans share an id, the
            // later one wins.
            mapArticles.put(zapb.getCurrentPageId(), zapb);
        }

        for(String pageId: pageIds) {
            ZendeskArticlePropertyBean articleBean = mapArticles.get(pageId);
            if(articleBean!=null)
                articleBean.setSectionId(sectionId);
            else
                articleBean = (new ZendeskArticlePropertyBean.Builder()).sectionId(sectionId).articleId(null)
                    .pageId(pageId).build();
            try{
                zPropertyStorageManager.getPropertyStorageAccessor().setArticle(pageId, articleBean);
            }catch(Exception exe){
                notUpdatedPageIds.add(pageId);
            }
        }
        
        return notUpdatedPageIds;
    }

    /**
     * For each page, an existing entry with both ids null is deleted, an existing entry otherwise
     * gets the request's section and category (either may be null), and a missing entry is created
     * only when at least one id is set. A storage exception stops the loop and leaves earlier
     * pages already changed.
     */
    public void assignDescendantsMetadata(List<ZDescendantsPageRequest> metaData) throws Exception{
        List<String> contentIds = new LinkedList<String>();
        for(ZDescendantsPageRequest page : metaData)
        {
            contentIds.add(page.getPageId());
        }
        List<ZendeskDescendantPropertyBean> lstPages = zPropertyStorageManager.getPropertyStorageAccessor().findDescendantsMetaBySelectedContents(contentIds);
        Map<String, ZendeskDescendantPropertyBean> mapPages = new HashMap<String, ZendeskDescendantPropertyBean>();

        for(ZendeskDescendantPropertyBean zapb : lstPages) {
            mapPages.put(zapb.getPageId(), zapb);
        }

        for(ZDescendantsPageRequest page: metaData)
        {
            ZendeskDescendantPropertyBean descendantMetaBean = mapPages.get(page.getPageId());
            if(descendantMetaBean!=null)
            {
                if(page.getSectionId()==null && page.getCategoryId()==null)
                    zPropertyStorageManager.getPropertyStorageAccessor().deleteDescendantsMetadata(page.getPageId());
                else
                {
                    descendantMetaBean.setSectionId(page.getSectionId());
                    descendantMetaBean.setCategoryId(page.getCategoryId());

                    zPropertyStorageManager.getPropertyStorageAccessor().setDescendantsMetadata(page.getPageId(), descendantMetaBean);
                }
            }
            else if(page.getSectionId()!=null || page.getCategoryId()!=null)
            {
                descendantMetaBean = (new ZendeskDescendantPropertyBean.Builder()).sectionId(page.getSectionId()).categoryId(page.getCategoryId())
                        .pageId(page.getPageId()).build();

                zPropertyStorageManager.getPropertyStorageAccessor().setDescendantsMetadata(page.getPageId(), descendantMetaBean);
            }
        }
    }

    /**
     * Pages with no stored entry are skipped; a storage exception propagates and stops the loop,
     * leaving earlier pages already changed.
     */
    public void removeSections(List<String> pageIds) throws Exception{
        List<ZendeskArticlePropertyBean> lstArticles = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySelectedContents(pageIds);
        Map<String, ZendeskArticlePropertyBean> mapArticles = new HashMap<String, ZendeskArticlePropertyBean>();

        for(ZendeskArticlePropertyBean zapb : lstArticles) {
            mapArticles.put(zapb.getCurrentPageId(), zapb);
        }

        for(String pageId: pageIds) {
            ZendeskArticlePropertyBean articleBean = mapArticles.get(pageId);
            if(articleBean!=null) {
                if(articleBean.getArticleId()==null)
                    zPropertyStorageManager.getPropertyStorageAccessor().deleteArticle(pageId);  //it was never published
                else { //it was published, keep the article but drop its section
                    articleBean.setSectionId(null);
                    zPropertyStorageManager.getPropertyStorageAccessor().setArticle(pageId, articleBean);
                }
            }
        }
    }
}
