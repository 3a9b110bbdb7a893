/*
 * Reads and writes named application properties through a property service, where each record
 * holds a name, a type tag, a category and a string value. Typed getters return the caller's
 * default when no record exists and throw IncorrectPropertyTypeException when the stored tag
 * differs from the requested type, and typed setters refuse to write over a record of another
 * type. A null name raises NullParameterException, and failures of the wrapped service calls are
 * logged and rethrown as a plain Exception carrying a message and the cause.
 */
package com.quatatia.confluence.kb.properties;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.IncorrectPropertyCategoryException;
import com.quatatia.confluence.kb.exceptions.IncorrectPropertyTypeException;
import com.quatatia.confluence.kb.exceptions.NullParameterException;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyType;
import com.quatatia.confluence.kb.storage.ao.ZKBAppProperty;
import com.quatatia.confluence.kb.storage.ao.ZKBAppPropertyService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZKBApplicationPropertiesImpl implements ZKBApplicationProperties  {

	/**
	 * The only store behind this class; every read and write here goes through it.
	 */
	private final ZKBAppPropertyService zcAppPropertyService;
	private final Logger logger = Logger.getLogger(getClass());

	public ZKBApplicationPropertiesImpl(
			ZKBAppPropertyService zcAppPropertyService) {
		this.zcAppPropertyService = zcAppPropertyService;
		
	}

	@Override
	public boolean getBooleanValue(String propertyName, boolean defaultValue) throws Exception {

		if (propertyName == null){
			String message = "Can't get boolean property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else {
			// Starts as the default so that a missing record returns it unchanged.
			boolean value = defaultValue;
			ZKBAppProperty appProperty = null;
			
			try {
				appProperty = zcAppPropertyService.findByName(propertyName);
				
			} catch (Exception e) {
				String message = "Can't get boolean value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e);
			}
			
			if (appProperty != null) {
				// Type tags are compared as strings via getType, so a record stored as another
				// type fails here instead of being converted.
				if  (appProperty.getType().equals(ZKBAppPropertyType.BOOLEAN.getType())) {
					// parseBoolean yields true only for "true" in any letter case, so a stored
					// "TRUE" gives true while "yes", "1" or a null value give false.
					value = Boolean.parseBoolean(appProperty.getValue());
				} else {
					String message = "'" + propertyName + "' property is not boolean Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message); 
				}
			}

			return value;
		}
	}

	@Override
	public void setBoolean(String propertyName, ZKBAppPropertyCategory category,
			Boolean value) throws Exception {

		// Category is checked only on writes, since getters find records by name alone.
		if (propertyName == null || category == null) {
			String message = "Can't set boolean property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else {
			// This lookup sits outside the try below, so its failures reach the caller unwrapped
			// and unlogged; a missing record passes the type check and goes on to upsert.
			ZKBAppProperty appProperty = zcAppPropertyService.findByName(propertyName);
			
			if (appProperty != null && !appProperty.getType().equals(ZKBAppPropertyType.BOOLEAN.getType())){
				String message = "Can't set boolean property, '" + propertyName + "' property is not boolean type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				try {
				
					// The ternary keeps null as null; String.valueOf on a null Boolean would store
					// the text "null" instead.
					String booleanValueAsString = value == null ? null : String.valueOf(value);
					zcAppPropertyService.upsert(propertyName, ZKBAppPropertyType.BOOLEAN, category, booleanValueAsString);
					
				} catch (Exception e) {
					String message = "Can't set boolean value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		}
	}
	
	@Override
	public String getStringValue(String propertyName, String defaultValue) throws Exception {

		if (propertyName == null){
			String message = "Can't get string property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else {
			
			String value = defaultValue;
			ZKBAppProperty appProperty = null;
			
			try {
				appProperty = zcAppPropertyService.findByName(propertyName);
			} catch (Exception e) {
				String message = "Can't get string value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e);
			}
			
			if (appProperty != null) {
				if  (appProperty.getType().equals(ZKBAppPropertyType.STRING.getType())) {
					// An existing record with a null value returns null, not the default; the
					// default applies only when no record is found.
					value = appProperty.getValue();
				} else {
					String message = "'" + propertyName + "' property is not string Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message); 
				}
			}

			return value;
		}
		
		
	}

	@Override
	public void setString(String propertyName, ZKBAppPropertyCategory category,
			String value) throws Exception {
		if (propertyName == null || category==null){
			String message = "Can't set string property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else{
			ZKBAppProperty appProperty = zcAppPropertyService.findByName(propertyName);
			
			// Same guard as in setBoolean: an existing record of another type blocks the write, so
			// setting a string over a stored LONG property throws.
			if (appProperty!= null && !appProperty.getType().equals(ZKBAppPropertyType.STRING.getType())){
				String message = "Can't set string property, '" + propertyName + "' property is not string type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				try {
					zcAppPropertyService.upsert(propertyName, ZKBAppPropertyType.STRING, category, value);
				} catch (Exception e) {
					String message = "Can't set String value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		}
		
	}

	@Override
	public Long getLongValue(String propertyName, Long defaultValue) throws Exception {
		if (propertyName == null){
			String message = "Can't get long property, property name is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else {
			
			Long value = defaultValue;
			ZKBAppProperty appProperty = null;
			
			try {
				appProperty = zcAppPropertyService.findByName(propertyName);
			} catch (Exception e) {
				String message = "Can't get long value for '" + propertyName + "' property";
				logger.error(message, e);
				throw new Exception(message, e); 
			}
			
			
			
			if (appProperty != null) {
				if  (appProperty.getType().equals(ZKBAppPropertyType.LONG.getType())) {
					String valueAsString = appProperty.getValue();
					// A blank stored value keeps the default, so "  " returns defaultValue and
					// "42" returns 42; a non-numeric value makes parseLong throw
					// NumberFormatException, which is not wrapped.
					if (!StringUtils.isBlank(valueAsString)) {
						value = Long.parseLong(appProperty.getValue());
					} 
					
				} else {
					String message = "'" + propertyName + "' property is not long Type";
					logger.warn(message);
					throw new IncorrectPropertyTypeException(message); 
				}
			}

			return value;
		}
	}

	@Override
	public void setLong(String propertyName, ZKBAppPropertyCategory category,
			Long value) throws Exception {
		if (propertyName == null || category == null){
			String message = "Can't set long property, property name or category is null";
			logger.warn(message);
			throw new NullParameterException(message);
		} else{
			ZKBAppProperty appProperty = zcAppPropertyService.findByName(propertyName);
			
			// Converted before the type check; null stays null for the same reason as in
			// setBoolean.
			String parsedValue = value==null ? null : String.valueOf(value);
			
			if (appProperty!= null && !appProperty.getType().equals(ZKBAppPropertyType.LONG.getType())){
				String message = "Can't set long property, '" + propertyName + "' property is not long type";
				logger.warn(message);
				throw new IncorrectPropertyTypeException(message);
			} else {
				try {
					zcAppPropertyService.upsert(propertyName, ZKBAppPropertyType.LONG, category, parsedValue);
				} catch (Exception e) {
					String message = "Can't set long value for '" + propertyName + "' property";
					logger.error(message, e);
					throw new Exception(message, e);
				}
			}
		}
		
	}


	@Override
	public void setRawValue(String name, String type, String category,
			String value) throws Exception {
		// isBlank rejects null, empty and whitespace-only text for all three keys; the value
		// itself is not checked and may be null.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(type) || StringUtils.isBlank(category)) {
			String message = "Can't set property, some parameter(s) is(are) null or empty";
			logger.warn(message);
			throw new NullParameterException(message);
		} else {
			// The textual type is mapped to the enum, and a null result means the name is
			// unsupported.
			ZKBAppPropertyType appType = ZKBAppPropertyType.getZCType(type);

			if (appType == null){
				String message = "Can't set property type, '" + type + "' type is not supported"; 
				logger.warn(message);		
				throw new IncorrectPropertyTypeException(message);
			} else {
				ZKBAppPropertyCategory appCategory = ZKBAppPropertyCategory.getZCCategory(category);
				
				if (appCategory == null){
					String message = "Can't set property category, '" + category + "' category is not supported"; 
					logger.warn(message);		
					throw new IncorrectPropertyCategoryException(message);
				} else {
					// Unlike the typed setters, no existing record is looked up, so its stored
					// type is not checked here, and a failure of this call is not wrapped.
					zcAppPropertyService.upsert(name, appType, appCategory, value);
				}
			}
			

		}
		
	}

	@Override
	public List<ZKBAppProperty> getAppPropertiesByCategory(
			ZKBAppPropertyCategory category) {
		
		// Copies the service result into a new ArrayList; a null category is passed through
		// unchecked.
		return new ArrayList<>(zcAppPropertyService.findAllByCategory(category));
	}


	



	
}
