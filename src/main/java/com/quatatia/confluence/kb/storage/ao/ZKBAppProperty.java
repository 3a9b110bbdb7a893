/*
 * Active Objects entity for table z_kb_app_property, which stores named settings as string values.
 * Each setting carries a type and a category. Names are unique and at most 100 characters, type
 * and category are required and indexed, and the value may be null and has no length limit.
 */
package com.quatatia.confluence.kb.storage.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Entity used to store internal "global" configuration properties.
 */
@Table ( "z_kb_app_property" )
public interface ZKBAppProperty extends Entity {
	
	@Unique
	@NotNull
	@StringLength ( 100 )
	public String getName ();

	public void setName ( String name );

	@NotNull
	@Indexed
	@StringLength ( 20 )
	public String getType ();

	public void setType ( String type );

	@StringLength ( StringLength.UNLIMITED )
	public String getValue ();

	public void setValue ( String value );

	@NotNull
	@Indexed
	@StringLength ( 50 )
	public String getCategory ();

	public void setCategory ( String category );

}
