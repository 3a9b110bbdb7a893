/*
 * Handles the OAuth callback for the Salesforce connection. It checks that the returned state
 * belongs to the current session and passes the code and callback URL to
 * SalesforceAuthService.loginTestConnectionAndSave. It then redirects back to the authentication
 * admin page with a message, warning or error parameter. The state value also carries the
 * environment, marking sandbox and preview sign-ins.
 */
package com.quatatia.confluence.kb.salesforce.servlet;

import com.quatatia.confluence.kb.salesforce.actions.SalesforceAuthenticationAction;
import com.quatatia.confluence.kb.salesforce.auth.SalesforceAuthService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.exceptions.ArticleTypeException;
import com.quatatia.confluence.kb.salesforce.exceptions.KnowledgeBridgeMissedRequisiteException;
import com.quatatia.confluence.kb.salesforce.exceptions.LanguageException;
import com.quatatia.confluence.kb.salesforce.exceptions.MissingArticleBodyFieldException;
import com.quatatia.confluence.kb.salesforce.exceptions.SeveralArticleBodyFieldsException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SalesforceOAuthenticationServlet extends HttpServlet  {
	private final Logger logger = Logger.getLogger(this.getClass());
	private SalesforceAuthService salesforceAuthService;

	@Inject
	public SalesforceOAuthenticationServlet(SalesforceAuthService salesforceAuthService) {
		this.salesforceAuthService = salesforceAuthService;
	}
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// getRequestURL leaves out the query string, so the redirect URI passed on is the callback
		// address without code and state.
		String redirectUri = request.getRequestURL().toString();
		String code = request.getParameter("code");
		String state = request.getParameter("state");

		boolean isSandbox = false, isPreview = false;
		if(!StringUtils.isEmpty(code)) {
			logger.info("Auth state: successful - Got callback with code.");
		}
		// The flags are set by substring match, so a state like sandbox_preview_abc sets both.
		// They are read before validation, so even a rejected callback reports under the preview
		// section.
		if(!StringUtils.isEmpty(state)) {
			logger.info("Auth environment: " + state);
			if (state.contains("sandbox")) {
				isSandbox = true;
			}

			if (state.contains("preview")) {
				isPreview = true;
			}
		}
		// Only a sign-in started from this session's connection screen carries its state value.
		Object sessionState = request.getSession().getAttribute(SalesforceAuthenticationAction.OAUTH_STATE);
		// The state must end with an underscore plus the session's stored value. e.g. a stored
		// abc123 accepts sandbox_abc123 but not abc123 alone. A missing session value or an empty
		// state is rejected.
		if (sessionState == null || StringUtils.isEmpty(state) || !state.endsWith("_" + sessionState)) {
			logger.error("OAuth callback state does not match this session.");
			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?"+(isPreview ? "previewErrorMessage" : "errorMessage")+"=" + URLEncoder.encode("Could not validate authentication. The sign-in was not started from this session.", StandardCharsets.UTF_8.name()));
			return;
		}
		try{
			SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
			salesforceAuthBean.setCode(code);
			salesforceAuthBean.setRedirectUri(redirectUri);
			salesforceAuthBean.setSandbox(isSandbox);
			salesforceAuthBean.setPreview(isPreview);
			salesforceAuthService.loginTestConnectionAndSave(salesforceAuthBean);

			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?"+(isPreview ? "previewMessage=" + URLEncoder.encode("Salesforce preview account login successful.", StandardCharsets.UTF_8.name()) : "message=" + URLEncoder.encode("Salesforce account login successful.", StandardCharsets.UTF_8.name())));
		}catch (KnowledgeBridgeMissedRequisiteException | ArticleTypeException | LanguageException | MissingArticleBodyFieldException ex) {
			salesforceAuthService.logout();
			logger.error(ex.getMessage(), ex);
			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?errorMessage=" + URLEncoder.encode(ex.getMessage(), StandardCharsets.UTF_8.name()));
		}catch (SeveralArticleBodyFieldsException ex){
			logger.error(ex.getMessage(), ex);
			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?warningMessage=" + URLEncoder.encode(ex.getMessage(), StandardCharsets.UTF_8.name()));
		}catch (ZResponseErrorException ex){
			salesforceAuthService.logout();
			logger.error("Error on SF Request response", ex);
			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?errorMessage=" + URLEncoder.encode(ex.getMessage(), StandardCharsets.UTF_8.name()));
		}catch (Exception ex){
			logger.error("Could not validate code in OAuth", ex);
			response.sendRedirect(request.getContextPath() +"/admin/knowledge-bridge/salesforceAuthentication.action?"+(isPreview ? "previewErrorMessage" : "errorMessage")+"=" + URLEncoder.encode("Could not validate authentication. " + ex.getMessage(), StandardCharsets.UTF_8.name()));
		}
	}
}
