package com.quatatia.confluence.kb.settings.beans;

/**
 * URL and user shared by the credentials of every target. A new bean has the URL "https://",
 * which callers read as "not set", and an empty user.
 */
public class ZCredentialsBean {

	private String url;
	private String user;

	public ZCredentialsBean() {
		this("https://", "");
	}

	public ZCredentialsBean(String url, String user) {
		this.url = url;
		this.user = user;
	}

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
}
