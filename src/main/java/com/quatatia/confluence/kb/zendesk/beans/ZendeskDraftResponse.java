/*
 * Reports whether changing a translation's draft flag failed, and is bound to XML by JAXB. error
 * is false and errorMessage is null until they are set.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of changing the draft flag of a translation.
 */
@XmlRootElement
public class ZendeskDraftResponse {
	/**
	 * This is a primitive, so it is false until set.
	 */
	@XmlElement
	private boolean error;
	@XmlElement
	private String errorMessage;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
