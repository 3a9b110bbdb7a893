/*
 * Decides whether a web item shows for the current page. It shows only when property storage holds
 * an article record for that page whose article id is non-empty. A request without a page, a
 * missing record and any exception thrown while reading storage all hide the item.
 */
package com.quatatia.confluence.kb.zendesk.conditions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;

public class HasArticlePropertyBeanCondition extends BaseConfluenceCondition {

	
	/**
	 * Set through the setter before shouldDisplay runs; while it is null the lookup throws inside
	 * the try, and the item is hidden.
	 */
	private ZPropertyStorageManager zPropertyStorageManager;
	
	@Override
	public boolean shouldDisplay(WebInterfaceContext context) {
		if(context.getPage() != null){
			Page page = (Page)context.getPage();
			try {
				ZendeskArticlePropertyBean articleBean;
				
				articleBean = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(page.getIdAsString());
				if(articleBean == null){
					return false;
				}
				String articleId = articleBean.getArticleId();
				return articleId != null && !articleId.isEmpty();
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}


	public ZPropertyStorageManager getzPropertyStorageManager() {return zPropertyStorageManager;}
	public void setzPropertyStorageManager(ZPropertyStorageManager zPropertyStorageManager) {
		this.zPropertyStorageManager = zPropertyStorageManager;
	}


}
