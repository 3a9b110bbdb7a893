/*
 * Declares the lookup that yields the authentication service for a given target.
 */
package com.quatatia.confluence.kb.auth;

import com.quatatia.confluence.kb.target.Target;

public interface ZAuthManager {
	ZAuthService getZAuthService(Target target);
}
