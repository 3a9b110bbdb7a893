/*
 * Holds the configuration part of a backup: model and addon version strings, Salesforce credential
 * and auth text, general settings, a list of per-space entries and an optional backup space id.
 * String fields start as a single space, while the space list starts as null, so callers reading
 * getSpaces must allow for null. The backup space id is set from text and tested through
 * isSpaceBackup.
 */
package com.quatatia.confluence.kb.salesforce.backup.xml.config;

import java.util.List;

public class ConfigurationXML {
	
	private Long spaceBackup = null;  
	private String modelVersion = " ";
	private String addonVersion = " ";
	private String sfCredential = " ";
	private String sfAuth = " ";
	private String generalSettings = " ";
	private List<ConfigurationSpace> spaces = null;
	
	public String getModelVersion() {
		return modelVersion;
	}
	
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	
	public String getSfCredential() {
		return sfCredential;
	}
	
	public void setSfCredential(String sfCredential) {
		this.sfCredential = sfCredential;
	}
	
	public String getSfAuth() {
		return sfAuth;
	}
	
	public void setSfAuth(String sfAuth) {
		this.sfAuth = sfAuth;
	}
	
	public String getGeneralSettings() {
		return generalSettings;
	}
	
	public void setGeneralSettings(String generalSettings) {
		this.generalSettings = generalSettings;
	}
	
	public List<ConfigurationSpace> getSpaces() {
		return spaces;
	}
	
	public void setSpaces(List<ConfigurationSpace> spaces) {
		this.spaces = spaces;
	}

	public String getAddonVersion() {
		return addonVersion;
	}

	public void setAddonVersion(String addonVersion) {
		this.addonVersion = addonVersion;
	}
	
	public Long getSpaceBackup() {
		return spaceBackup;
	}
	
	/**
	 * Parses the text as a long. On input such as "abc", or null (Long.parseLong throws
	 * NumberFormatException for null), the earlier value is kept; that value is null until a valid
	 * id has been parsed.
	 */
	public void setSpaceBackup(String idSpcBackp) {
		try {
			this.spaceBackup = Long.parseLong(idSpcBackp);
		}catch(NumberFormatException e) {
			//do nothing 
		}
	}
	
	public boolean isSpaceBackup() {
		return spaceBackup!=null;
	}



	
}
