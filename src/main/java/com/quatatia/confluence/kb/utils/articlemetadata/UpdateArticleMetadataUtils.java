/*
 * Builds a change summary for an article metadata update by comparing the stored article's JSON
 * with the requested SalesforceMetadata. The result maps a field label to a two-element array of
 * old and new display strings. It has entries only for channels, record type and categories that
 * differ, plus a failure entry taken from the category write response. Channel API names are shown
 * through a lazily filled label map.
 */
package com.quatatia.confluence.kb.utils.articlemetadata;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateArticleMetadataUtils {

	private static Map<String, String> channelLabels;
	
	public static String getChannelLabel(String channel) {
		// The map is filled on the first call; a name outside the four keys returns null.
		if (channelLabels == null) {
			channelLabels = new HashMap<>();
			channelLabels.put("IsVisibleInApp", "Internal App");
			channelLabels.put("IsVisibleInPrm", "Partner");
			channelLabels.put("IsVisibleInCsp", "Customer");
			channelLabels.put("IsVisibleInPkb", "Public Knowledge Base");
		}
		
		return channelLabels.get(channel);
	}
	
	
	public JSONObject createUpdateMetadataDelta(JSONObject originalArticle, JSONObject recordTypes,
			SalesforceMetadata updateArticleMetadataRequest, JSONObject originalCategories,
			JSONObject writeCompositeResponse) {
		
		JSONObject delta = new JSONObject();
		
    	// Channels
    	Set<String> availableChannels = new HashSet<>(Arrays.asList(new String[] {"IsVisibleInPkb", "IsVisibleInCsp", "IsVisibleInPrm"}));
    	boolean existChangesInChannels = false;
    	for(String channel : availableChannels) {
    		// The loop stops at the first channel whose stored flag differs from its presence in
    		// the request, since one difference is enough to report the whole channel set.
    		if (originalArticle.getBoolean(channel) != (updateArticleMetadataRequest.getChannels().indexOf(channel) >= 0)) {
    			// there is some change in channels
    			existChangesInChannels = true;
    			break;
    		}
    	}
    	
    	if (existChangesInChannels) {
    		// build old channels value
    		List<String> oldChannels = new LinkedList<>();
    		oldChannels.add(getChannelLabel("IsVisibleInApp"));
    		// HashSet iteration order is unspecified, so the order of the old labels after
    		// "Internal App" is not fixed.
    		for(String channel : availableChannels) {
        		if (originalArticle.getBoolean(channel)) {
        			oldChannels.add(getChannelLabel(channel));
        		}
        	}
    		
    		// build new channels value
    		List<String> newChannels = new LinkedList<>();
    		// New labels follow the request's order and cover whatever names it lists, so a name
    		// without a label adds null.
    		for(String channel : updateArticleMetadataRequest.getChannels()) {
    			newChannels.add(getChannelLabel(channel));
    		}
    		
    		delta.put("Channels",new String[] {String.join(", ", oldChannels), String.join(", ", newChannels)});
    		
    	}
    	
    	//Record Type
    	Map<String, String> recordId2recordNameMap = new HashMap<>();
    	// Record type is compared only when the request carries one; a stored id missing from the
    	// records list shows as a null name.
    	if (updateArticleMetadataRequest.getRecordType() != null) {
	    	JSONArray records = recordTypes.getJSONArray("records");    	
	    	for(int i = 0; i < records.length(); i++) {
	    		JSONObject recordType = records.getJSONObject(i);
	    		recordId2recordNameMap.put(recordType.getString("Id"), recordType.getString("Name"));
	    	}
	    	
	    	if (!originalArticle.getString("RecordTypeId").equals(
	    			updateArticleMetadataRequest.getRecordType().getId())) {
	    		delta.put("RecordType", new String[] { recordId2recordNameMap.get(originalArticle.getString("RecordTypeId")),
	    				recordId2recordNameMap.get(updateArticleMetadataRequest.getRecordType().getId()) });
	    	}
    	}
    	
    	//Categories
    	
    	if (originalCategories != null) {
    		List<String> oldCategories = new LinkedList<>();
    		originalCategories.getJSONArray("records").forEach(categoryData -> {
    			JSONObject categoryJson = (JSONObject)categoryData;
    			oldCategories.add(categoryJson.getString("DataCategoryGroupName") + ":" + categoryJson.getString("DataCategoryName"));
    		});
    		
    		List<String> newCategories = new LinkedList<>();
    		// Entries use the same "group:name" form as the old list so that the two can be
    		// compared.
    		updateArticleMetadataRequest.getCategories().forEach(requestCategory -> {
    			newCategories.add(requestCategory.getCategoryGroup() + ":" + requestCategory.getCategory());
    		});
    		

    		// The entry is added only when the old and new lists hold different categories.
    		if (!new HashSet<>(oldCategories).equals(new HashSet<>(newCategories))) {
    			delta.put("Categories", new String[] { String.join(", ", oldCategories), String.join(", ", newCategories) });
    		}
    	}
    	
    	//Categories - errors
    	
    	if (writeCompositeResponse == null) {
    		return delta;
    	}
    	
    	// Only the first failed add item is reported, with an empty old value and that item's
    	// errors array as JSON text.
    	if (writeCompositeResponse.has("add-response")) {
    		
    		for (Object addResponseObject : writeCompositeResponse.getJSONArray("add-response").objects()) {
    			JSONObject addResponseItem = (JSONObject)addResponseObject;
    			
    			if (!addResponseItem.getBoolean("success")) {
    				delta.put("Error Updating categories", new String[] { "", addResponseItem.getJSONArray("errors").toString()} );
    				break;
    			}
    		}
    		
    	}
    	
    	return delta;
	}

}
