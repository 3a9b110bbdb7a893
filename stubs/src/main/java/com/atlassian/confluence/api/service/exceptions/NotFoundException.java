// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.exceptions.NotFoundException): a missing object.
package com.atlassian.confluence.api.service.exceptions;

public class NotFoundException extends RuntimeException {
	public NotFoundException(String message) {
		super(message);
	}
}
