package com.quatatia.confluence.kb.settings.beans;

/**
 * The stored codes of a pending device authorization. Either may be null.
 */
public class ZDeviceCodesBean {

	private String userCode;
	private String deviceCode;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
}
