/*
 * Declares a contract for attaching a SalesforceMetadata bean to a list of page ids, or removing
 * it, under a mode string.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;

import java.util.List;

public interface SalesforceMetadataService {
	
	public void stablishMetadata(List<String> pagesIds, SalesforceMetadata salesforceMetadata, String mode) throws Exception;
	
	/**
	 * Unlike stablishMetadata, it takes no metadata bean, only the page ids and the mode.
	 */
	public void removeMetadata(List<String> pagesIds, String mode) throws Exception; 

}
