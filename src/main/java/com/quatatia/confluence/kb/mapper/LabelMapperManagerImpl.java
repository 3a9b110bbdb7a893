/*
 * Caches, per space key, a map from label to ArticleLocation, filled lazily from label mappings
 * held through ZPropertyStorageManager. addLabelMap, deleteLabelMap and both lookups first call
 * validateAndLazyLoad, which loads every space's mapping on first use. Writes and deletes go to
 * the store first, then to the cache. Lookups read only the cache, while getSpaceLabelMapAsBean
 * reads the store directly.
 */
package com.quatatia.confluence.kb.mapper;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.LabelMapBean;
import com.quatatia.confluence.kb.storage.beans.SpaceLabelMapPropertyBean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class LabelMapperManagerImpl implements LabelMapperManager {
	private final Logger logger = Logger.getLogger(this.getClass());
	private final SpaceManager spaceManager;
	private final ZPropertyStorageManager zPropertyStorageManager;
	
	/**
	 * Null means not yet loaded; otherwise a synchronized map whose per-space inner maps are
	 * replaced whole, never edited in place.
	 */
	private Map<String, Map<String,ArticleLocation>> spaceLabelMap = null;
	
	/**
	 * Set by the constructor to the most recently built instance.
	 */
	static LabelMapperManagerImpl staticLabelManager = null;
	
	@Autowired
	public LabelMapperManagerImpl(SpaceManager spaceManager, ZPropertyStorageManager zPropertyStorageManager) {
		this.spaceManager = spaceManager;
		this.zPropertyStorageManager = zPropertyStorageManager;
		staticLabelManager = this;
	}
	
	/**
	 * Synchronized so concurrent first callers trigger one load; spaceLabelMap is assigned only
	 * after the full scan finishes.
	 */
	private synchronized void validateAndLazyLoad() {
		if (spaceLabelMap == null) {
			loadFromSpaceProperties();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadFromSpaceProperties() {
		
		// Wrapped as synchronized because addLabelMap and deleteLabelMap change the outer map
		// outside the load lock.
		Map<String, Map<String,ArticleLocation>> loadedMap = Collections.synchronizedMap(new HashMap<String, Map<String,ArticleLocation>>());
		
		/*
		 * Look in all spaces to load all "label maps"
		 */
		List<Space> spaces = spaceManager.getAllSpaces();
		// Each space has its own try, so one failing space is logged and the rest still load; a
		// space with no bean or a null label list gets no entry.
		for (Space space : spaces) {
			
			
			String spaceKey = space.getKey();
			SpaceLabelMapPropertyBean<LabelMapBean> mappingPropertyBean=null;
			
			try {

				// Look for the label map itself contained in the property storage accessor
				mappingPropertyBean = (SpaceLabelMapPropertyBean<LabelMapBean>)zPropertyStorageManager.getPropertyStorageAccessor().getSpaceLabelMapping(spaceKey);
					
				if (mappingPropertyBean != null) {
					Collection<LabelMapBean> labels = mappingPropertyBean.getLabelMap();
					if (labels != null) {
						Map<String,ArticleLocation> labelMap = new HashMap<String,ArticleLocation>();
						// create a map from label to ArticleLocation
						for (LabelMapBean mapBean : labels) {
							// On duplicate labels the later bean wins; two beans both labelled
							// "faq" leave only the second as the location.
							labelMap.put(mapBean.getLabel(), mapBean);
						}
						loadedMap.put(spaceKey, labelMap);
					}
				}
				
			} catch (Exception e) {
				logger.error("Failed to fill label map for space=" + spaceKey + " from MappingPropertyBean",e);
			}
		}
		spaceLabelMap = loadedMap;
	}

	@Override
	public void addLabelMap(String spaceKey, SpaceLabelMapPropertyBean<?> mappingPropertyBean) {
		try {
			// Guarantees spaceLabelMap is non-null before the put below.
			validateAndLazyLoad();

			if (mappingPropertyBean != null) {
				// The store is written first; if this throws, the cache is untouched and only a
				// log entry results. A null bean does nothing at all.
				zPropertyStorageManager.getPropertyStorageAccessor().setSpaceLabelMapping(spaceKey, mappingPropertyBean);

				// put new mapping in our in-memory label map
				@SuppressWarnings("unchecked")
				Collection<LabelMapBean> labels = (Collection<LabelMapBean>)mappingPropertyBean.getLabelMap();
				// With a null label list the stored mapping is replaced, but any cached entry for
				// this space stays as it was.
				if (labels != null) {
					Map<String,ArticleLocation> labelMap = new HashMap<String,ArticleLocation>();
					// create a map from label to ArticleLocation
					for (LabelMapBean mapBean : labels) {
						labelMap.put(mapBean.getLabel(), mapBean);
					}
					spaceLabelMap.put(spaceKey, labelMap);
				}

			}
		} catch (Exception e) {
			logger.error("Failed to add mapping for space=" + spaceKey + " from MappingPropertyBean="+mappingPropertyBean,e);
		}
	}

	@Override
	public void deleteLabelMap(final String spaceKey) {
		try {
			// Loading first keeps the remove below from hitting a null map; if the store delete
			// throws, the cached entry survives.
			validateAndLazyLoad();

			// remove the mapping from property storage
			zPropertyStorageManager.getPropertyStorageAccessor().deleteSpaceLabelMapping(spaceKey);
			
			// remove the mapping from our in-memory label map
			spaceLabelMap.remove(spaceKey);
			
		} catch (Exception e) {
			logger.error("Failed to remove mapping for space=" + spaceKey,e);
		}
	}

	@Override
	public ArticleLocation getLocationForLabel(String spaceKey, String label) {
		validateAndLazyLoad();
		
		// An unknown space yields null, as does a known space lacking the label.
		Map<String, ArticleLocation> labelMap = spaceLabelMap.get(spaceKey);
		if (labelMap != null) {
			return labelMap.get(label);
		}
		return null;
	}
	

	@Override
	public ArticleLocation findLocationForPage(Page page) {
		validateAndLazyLoad();
		
		Map<String, ArticleLocation> labelMap = spaceLabelMap.get(page.getSpaceKey());
		System.out.println("Map :  " + labelMap);

		if (labelMap != null) { 
			for (Label label : page.getLabels()) {
				// Labels are tried in the order page.getLabels returns them and matched by their
				// toString() text; the first match wins.
				if (labelMap.containsKey(label.toString())) {
					return labelMap.get(label.toString());
				}
			}
		}
		return null;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public SpaceLabelMapPropertyBean<LabelMapBean> getSpaceLabelMapAsBean(String spaceKey) {
		try {
			// Bypasses the cache, so it reflects the stored state; a failure is printed and
			// returns null, the same as no mapping.
			return (SpaceLabelMapPropertyBean<LabelMapBean>)zPropertyStorageManager.getPropertyStorageAccessor().getSpaceLabelMapping(spaceKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
