package com.quatatia.confluence.kb.beans;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskAuthBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Connection state shared by the target auth beans. The JSON names the subclass in "target";
 * a body without it reads as SalesforceAuthBean.
 */
@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "target", defaultImpl = SalesforceAuthBean.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = SalesforceAuthBean.class, name = "salesforce"),
		@JsonSubTypes.Type(value = ZendeskAuthBean.class, name = "zendesk") })
public class ZAuthBean {
	@XmlElement
	private boolean connected;
	@XmlElement
	private boolean error;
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
