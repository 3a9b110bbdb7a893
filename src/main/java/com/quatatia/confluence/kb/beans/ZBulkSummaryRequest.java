/*
 * Adds a single space key to the parameters inherited from ZExecutableParameters, with a plain
 * getter and setter.
 */
package com.quatatia.confluence.kb.beans;

import com.quatatia.confluence.kb.task.ZExecutableParameters;

public class ZBulkSummaryRequest extends ZExecutableParameters {	
	private String spaceKey;

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
