// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.exceptions.BadRequestException): a request the service refuses.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends RuntimeException {
	public BadRequestException(String message) {
		super(message);
	}
}
