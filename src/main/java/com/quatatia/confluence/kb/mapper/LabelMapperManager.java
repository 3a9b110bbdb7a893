package com.quatatia.confluence.kb.mapper;

import com.atlassian.confluence.pages.Page;
import com.quatatia.confluence.kb.storage.beans.LabelMapBean;
import com.quatatia.confluence.kb.storage.beans.SpaceLabelMapPropertyBean;

/**
 * Per-space mapping from page labels to article locations in an external source.
 */
public interface LabelMapperManager {
	/**
	 * Persists the map for the space and replaces the cached one.
	 */
	public void addLabelMap(String spaceKey, SpaceLabelMapPropertyBean<?> mappingPropertyBean) ;
	public void deleteLabelMap(String spaceKey);
	
	/**
	 * @param spaceKey - space for which the label is looked up
	 * @param label - the label to look up
	 * @return the location for the label or null if no mapping for that label found
	 */
	public ArticleLocation getLocationForLabel(String spaceKey, String label);
	/**
	 * Returns the location for the first mapped label on the page, or null.
	 */
	public ArticleLocation findLocationForPage(Page page);
	
	public SpaceLabelMapPropertyBean<LabelMapBean> getSpaceLabelMapAsBean(String spaceKey);
	
}
