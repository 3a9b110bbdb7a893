/*
 * Carries a Zendesk login and the results of a test connection, bound to XML elements by JAXB,
 * with a getter and setter for each field. These fields are added to whatever ZAuthBean declares.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.beans.ZAuthBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Zendesk login data (URL, user, API token) and what the test connection found about the user.
 */
@XmlRootElement
public class ZendeskAuthBean extends ZAuthBean {
	@XmlElement
	private String url;
	/**
	 * user is the login name entered for the connection and is kept apart from userName, which
	 * holds a value found by the test.
	 */
	@XmlElement
	private String user;
	@XmlElement
	private String apiToken;
	/**
	 * This is a primitive int, so it reads 0 until a caller sets it.
	 */
	@XmlElement
	private int httpCode;
	/**
	 * userName, userRole, userMail and userPhotoUrl are objects, so they stay null until a caller
	 * sets them.
	 */
	@XmlElement
	private String userName;
	@XmlElement
	private String userRole;
	@XmlElement
	private String userMail;
	@XmlElement
	private String userPhotoUrl;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getUserMail() {
		return userMail;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}
}
