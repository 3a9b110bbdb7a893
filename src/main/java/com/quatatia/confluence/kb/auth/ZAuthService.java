/*
 * Contract for handling connection credentials carried in ZAuthBean. It covers loading stored
 * credentials with or without a connection test, saving plain or encrypted credentials, logging
 * out with an optional sandbox flag, and listing warning messages. A two-step device flow first
 * returns a ZAuthDeviceBean and then accepts a code string with the same two flags.
 */
package com.quatatia.confluence.kb.auth;

import com.quatatia.confluence.kb.beans.ZAuthBean;
import com.quatatia.confluence.kb.beans.ZAuthDeviceBean;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZTradeTokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

public interface ZAuthService {

	public ZAuthBean getStoredCredentialsAndTestConnection() throws ZGeneralSecurityException;

	public ZAuthBean getEncryptedStoredCredentials() throws ZGeneralSecurityException;

	public ZAuthBean getPreviewUserStoreCredentialsAndTestConnection() throws ZGeneralSecurityException;

	public ZAuthBean saveCredentials(ZAuthBean authBean)
			throws GeneralSecurityException, ZGeneralSecurityException;

	public ZAuthBean saveEncryptedCredentials(ZAuthBean authBean) throws ZGeneralSecurityException;

	/**
	 * Declared to throw Exception, so callers must handle any checked exception an implementation
	 * raises.
	 */
	public ZAuthBean loginTestConnectionAndSave(ZAuthBean authBean) throws Exception;

	public ZAuthBean logout();

	public ZAuthBean logout(boolean isSandbox);

	public ZAuthDeviceBean generateAndGetDeviceCode(boolean isOAuthSalesforce, boolean test) throws IOException,
			ZTradeTokenException, ZGeneralSecurityException, GeneralSecurityException;

	/**
	 * Takes the same two flags as generateAndGetDeviceCode along with a code string, and is
	 * declared to throw any Exception.
	 */
	public void authenticateAndAuthorizeDevice(boolean isOAuthSalesforce, boolean test, String oAuthCode)
			throws Exception;
	
	public List<String> getWarningMessagesAboutMissedRequisites() throws ZGeneralSecurityException;
	
}
