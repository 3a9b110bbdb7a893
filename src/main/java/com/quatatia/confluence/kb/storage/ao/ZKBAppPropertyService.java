/*
 * Contract for storing application properties by name, reading them by name or by category, and
 * deleting one property, all properties, or all properties in a category. Type and category are
 * passed as enums and stored as their string forms. Upsert updates the row that has the given name
 * if it exists and creates one otherwise.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyType;

import java.util.Collection;

public interface ZKBAppPropertyService {

	public ZKBAppProperty findByName ( String applicationPropertyName );

	public Collection<ZKBAppProperty> findAllByCategory ( ZKBAppPropertyCategory applicationPropertyCategory );

	public ZKBAppProperty create ( String applicationPropertyName, ZKBAppPropertyType applicationPropertyType,
			ZKBAppPropertyCategory applicationPropertyCategory, String applicationPropertyValue );

	public ZKBAppProperty upsert ( String applicationPropertyName, ZKBAppPropertyType applicationPropertyType,
			ZKBAppPropertyCategory applicationPropertyCategory, String value );

	public void delete ( final int applicationPropertyId );

	public void removeAll ();

	public void removeAllByCategory ( ZKBAppPropertyCategory applicationPropertyCategory );

}
