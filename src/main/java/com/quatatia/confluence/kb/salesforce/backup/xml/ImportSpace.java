package com.quatatia.confluence.kb.salesforce.backup.xml;

/**
 * A space read from a backup file. Both fields start as a single space, never null.
 */
public class ImportSpace {

	private String spaceKey = " ";
	private String spaceId = " ";

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}
}
