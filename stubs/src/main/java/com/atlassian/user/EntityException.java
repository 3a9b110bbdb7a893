// Stand-in for the Confluence host API (com.atlassian.user.EntityException).
package com.atlassian.user;

public class EntityException extends Exception {
	public EntityException(String message) {
		super(message);
	}
}
