/*
 * Sets or clears a SalesforceMetadata value on the stored article property of each listed page.
 * The mode string "free" selects the free-mode slot and "descendants" selects the descendants
 * slot. Saving creates a bean holding only the page id and the metadata when none is stored,
 * whereas removal skips pages without a bean. Each page is written back to storage separately.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class SalesforceMetadataServiceImpl implements SalesforceMetadataService  {	
	private Logger logger = Logger.getLogger(this.getClass());
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	
	@Inject
	public SalesforceMetadataServiceImpl(ZPropertyStorageAccessor zPropertyStorageAccessor) {
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
	}

	@Override
	public void stablishMetadata(List<String> pageIds, SalesforceMetadata salesforceMetadata, String mode) throws Exception {
		// The counter only numbers pages in the progress log, for example "3 of 10".
		int i = 1;
		for (String pageId : pageIds  ) {
			this.logger.debug("Save metadata processing page: " + i + " of " + pageIds.size());
			i++;
			SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(pageId);
			if (salesforceArticlePropertyBean != null) {
				// Any other mode leaves an existing bean unchanged, yet it is still written back
				// at the end of the loop.
				if (mode.equals("free")) {
					salesforceArticlePropertyBean.setFreeModeMetadata(salesforceMetadata);
				} else if (mode.equals("descendants")) {
					salesforceArticlePropertyBean.setDescendantsMetadata(salesforceMetadata);
				}
			} else {
				// For an unrecognised mode, both slots are null and a bean carrying only the page
				// id is still stored.
				SalesforceMetadata freeMeta = mode.equals("free") ? salesforceMetadata : null;
				SalesforceMetadata descendantsMeta = mode.equals("descendants") ? salesforceMetadata : null;

				salesforceArticlePropertyBean = new SalesforceArticlePropertyBean.Builder().pageId(pageId).freeModeMetadata(freeMeta).descendantsMetadata(descendantsMeta).build();
			}
			this.zPropertyStorageAccessor.setArticle(pageId, salesforceArticlePropertyBean);
		}
	}

	@Override
	public void removeMetadata(List<String> pageIds, String mode) throws Exception {
		int i = 1;
		for (String pageId : pageIds) {
			this.logger.debug("Remove metadata processing page: " + i + " of " + pageIds.size());
			i++;
			SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(pageId);
			if (salesforceArticlePropertyBean != null) {
				if (mode.equals("free")) {
					salesforceArticlePropertyBean.setFreeModeMetadata(null);
				} else if (mode.equals("descendants")) {
					salesforceArticlePropertyBean.setDescendantsMetadata(null);
				}
				
				// The bean is saved even when both metadata slots are now empty; it is not deleted
				// here.
				this.zPropertyStorageAccessor.setArticle(pageId, salesforceArticlePropertyBean);
			}
		}
	}

}
