/*
 * Decides whether a Confluence web item is shown for the current page. It loads the stored article
 * record for the page id through the injected storage accessor. The item is shown only when that
 * record exists and holds a non-empty knowledge article id.
 */
package com.quatatia.confluence.kb.salesforce.conditions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

public class HasArticlePropertyBeanCondition extends BaseConfluenceCondition {

  private ZPropertyStorageAccessor zPropertyStorageAccessor;

  @Override
  public boolean shouldDisplay(WebInterfaceContext context) {

    if (context.getPage() != null) {
      Page page = (Page) context.getPage();
      try {
        // If the stored record is of another type, the cast throws inside the try. The catch turns
        // that, or any lookup failure, into a hidden item.
        SalesforceArticlePropertyBean articleBean = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(page.getIdAsString());
        if (articleBean == null) {
          return false;
        }
        String knowledgeArticleId = articleBean.getKnowledgeArticleId();
        // Both null and "" hide the item, so a record saved before any article id was assigned
        // does not count.
        return knowledgeArticleId != null && !knowledgeArticleId.isEmpty();
      } catch (Exception e) {
        return false;
      }

    } else {
      return false;
    }
  }

  public ZPropertyStorageAccessor getzPropertyStorageAccessor() {
    return this.zPropertyStorageAccessor;
  }

  public void setzPropertyStorageAccessor(ZPropertyStorageAccessor zPropertyStorageAccessor) {
    this.zPropertyStorageAccessor = zPropertyStorageAccessor;
  }
}
