package com.quatatia.confluence.kb.salesforce.backup.exceptions;

import java.util.Collection;

public class KBImportInexistentSpaceException extends Exception {

	private final Collection<String> spaceKeys;

	public KBImportInexistentSpaceException(String message, Collection<String> spaceKeys) {
		super(message);
		this.spaceKeys = spaceKeys;
	}

	/**
	 * The keys of the imported spaces that Confluence does not have.
	 */
	public Collection<String> getSpaceKeys() {
		return spaceKeys;
	}
}
