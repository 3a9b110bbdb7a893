/*
 * Holds the result of a locales request as four XML-bound fields, each read and written through a
 * plain getter and setter. No setter checks the others, so nothing stops the error flag and the
 * locales from being set together.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of pulling the Help Center locales: the HTTP status, the locales or the error.
 */
@XmlRootElement
public class ZendeskLocalesResponse {
	/**
	 * This is a primitive int, so it reads 0 until setHttpcode is called.
	 */
	@XmlElement
	private int httpcode;
	@XmlElement
	private boolean error;
	@XmlElement
	private String errorMessage;
	@XmlElement
	private ZendeskLocalesBean zendeskLocales;

	public int getHttpcode() {
		return httpcode;
	}

	public void setHttpcode(int httpcode) {
		this.httpcode = httpcode;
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

	public ZendeskLocalesBean getZendeskLocales() {
		return zendeskLocales;
	}

	public void setZendeskLocales(ZendeskLocalesBean zendeskLocales) {
		this.zendeskLocales = zendeskLocales;
	}
}
