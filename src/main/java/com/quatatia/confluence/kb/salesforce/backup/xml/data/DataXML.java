/*
 * Carries the data part of a backup: model and addon version strings, a total page count, the list
 * of DataSpace entries and an optional backup space id parsed from text. Invalid id text leaves
 * the id unchanged, and it starts as null, which isSpaceBackup reports as false.
 */
package com.quatatia.confluence.kb.salesforce.backup.xml.data;

import java.util.List;

public class DataXML {

	private Long spaceBackup = null; 
	private String modelVersion = " ";
	private String addonVersion = " ";
	/**
	 * Starts at Integer.MAX_VALUE until a real count is set.
	 */
	private int totalPageNumber = Integer.MAX_VALUE;
	
	private List<DataSpace> dataSpaces = null;

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public List<DataSpace> getDataSpaces() {
		return dataSpaces;
	}

	public void setDataSpaces(List<DataSpace> dataSpaces) {
		this.dataSpaces = dataSpaces;
	}

	public int getTotalPageNumber() {
		return totalPageNumber;
	}

	public void setTotalPageNumber(int totalPageNumber) {
		this.totalPageNumber = totalPageNumber;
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
