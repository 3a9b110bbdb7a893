/*
 * JAXB bean holding a connection status: whether a target is connected, whether an error occurred,
 * and the error's message. Because of the Jackson annotation, JSON read into this declared type is
 * built as a SalesforceAuthBean, so the Salesforce-specific fields in the same JSON are kept
 * rather than dropped.
 */
package com.quatatia.confluence.kb.beans;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Connection state shared by the target auth beans. Jackson deserializes this declared type as
 * SalesforceAuthBean.
 */
@XmlRootElement
@JsonDeserialize(as = SalesforceAuthBean.class)
public class ZAuthBean {
	@XmlElement
	private boolean connected;
	@XmlElement
	private boolean error;
	/**
	 * Read together with error; nothing here keeps the two in step, so a message may sit beside
	 * error false.
	 */
	@XmlElement
	private String errorMessage;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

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
