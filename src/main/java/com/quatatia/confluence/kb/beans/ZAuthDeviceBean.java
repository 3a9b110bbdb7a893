/*
 * Holds three strings, a verification URI, a user code and a warning message, as one JAXB XML root
 * element with plain getters and setters.
 */
package com.quatatia.confluence.kb.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZAuthDeviceBean {
	@XmlElement
	private String verificationUri;
	@XmlElement
	private String userCode;
	@XmlElement
	private String warningMessage;
	
	/**
	 * Every field starts as an empty string rather than null, so JAXB still writes the elements
	 * when a caller sets nothing; a setter can still store null.
	 */
	public ZAuthDeviceBean(){
		this.userCode = "";
		this.verificationUri = "";
		this.warningMessage = "";
	}

	public String getVerificationUri() {
		return verificationUri;
	}

	public void setVerificationUri(String verificationUri) {
		this.verificationUri = verificationUri;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
}
