/*
 * Adds one string property to the space data inherited from ImportSpace, starting as a single
 * space rather than null.
 */
package com.quatatia.confluence.kb.salesforce.backup.xml.config;

import com.quatatia.confluence.kb.salesforce.backup.xml.ImportSpace;

public class ConfigurationSpace extends ImportSpace {

	private String spaceProperty = " ";

	public String getSpaceProperty() {
		return spaceProperty;
	}

	public void setSpaceProperty(String spaceProperty) {
		this.spaceProperty = spaceProperty;
	}

}
