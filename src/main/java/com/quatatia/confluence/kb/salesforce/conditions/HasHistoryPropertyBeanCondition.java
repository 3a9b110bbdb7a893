/*
 * Shows a Confluence web item only when the current page's stored history has at least one record
 * whose error flag is false. A page with no history bean, a null record list, an empty list or
 * only error records hides the item.
 */
package com.quatatia.confluence.kb.salesforce.conditions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;

public class HasHistoryPropertyBeanCondition extends BaseConfluenceCondition {
  ZPropertyStorageAccessor zPropertyStorageAccessor;

  public HasHistoryPropertyBeanCondition() {
    super();
  }

  @Override
  public boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {

    if (webInterfaceContext.getPage() != null) {
      Page page = (Page) webInterfaceContext.getPage();
      try {
        HistoryPropertyBean historyBean = (HistoryPropertyBean) this.zPropertyStorageAccessor.getHistory(page.getIdAsString());
        if (historyBean != null) {            
            if(historyBean.getHistory() != null) {
              // Returns on the first non-error record. A history of [error, ok] shows the item
              // after checking two entries, and a history of [error, error] falls through to
              // false.
              for(HistoryRecordBean hrb: historyBean.getHistory()) {
                if(!hrb.isError()) {
                    return true;
                }
              }
            }
        }
      } catch (Exception ex) {
        // Any failure in the lookup or the cast, including an unset accessor, hides the item
        // instead of propagating.
        return false;
      }  
    }

    return false;
  }

  public ZPropertyStorageAccessor getzPropertyStorageAccessor() {
    return zPropertyStorageAccessor;
  }

  public void setzPropertyStorageAccessor(ZPropertyStorageAccessor zPropertyStorageAccessor) {
    this.zPropertyStorageAccessor = zPropertyStorageAccessor;
  }
}
