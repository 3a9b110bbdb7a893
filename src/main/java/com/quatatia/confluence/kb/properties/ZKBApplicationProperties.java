/*
 * Declares typed read and write access to named application properties, a raw setter that takes
 * type and category as text, and a lookup of every property in one category.
 */
package com.quatatia.confluence.kb.properties;

import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.storage.ao.ZKBAppProperty;

import java.util.List;

public interface ZKBApplicationProperties {

	// Boolean
	
	public boolean getBooleanValue(String name, boolean defaultValue) throws Exception;
	
	/**
	 * Writes require a category because each stored record carries one, while reads look a
	 * property up by name alone.
	 */
	public void setBoolean(String name, ZKBAppPropertyCategory category, Boolean value) throws Exception;
	
	
	// String
	
	public String getStringValue(String name, String defaultValue) throws Exception;
	
	public void setString(String name, ZKBAppPropertyCategory category, String value) throws Exception;
	
	
	// Long
	
	public Long getLongValue(String name, Long defaultValue) throws Exception;
	
	public void setLong(String name, ZKBAppPropertyCategory category, Long value) throws Exception;
	
	
	// Raw
	
	public void setRawValue(String name, String type, String category, String value) throws Exception;
	
	
	// Other
	
	public List<ZKBAppProperty> getAppPropertiesByCategory(ZKBAppPropertyCategory category);
}
