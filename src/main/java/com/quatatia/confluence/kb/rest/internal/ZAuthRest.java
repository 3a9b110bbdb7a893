/*
 * Exposes the REST endpoints under "auth" that connect the plugin to the knowledge base: saving
 * login settings, checking a URL, running a device-code OAuth flow and logging out. The device
 * flow takes two calls: get-device-token asks the auth service for user and device codes, then
 * authenticate-device submits the user code so the connection can be authorized. Both calls turn
 * the "state" query value into sandbox and preview flags the same way. Every endpoint except login
 * first requires the current user to be a Confluence or system administrator, and every successful
 * response carries no-store cache control.
 */
package com.quatatia.confluence.kb.rest.internal;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.beans.ZAuthBean;
import com.quatatia.confluence.kb.beans.ZAuthDeviceBean;
import com.quatatia.confluence.kb.exceptions.UserIsNotAllowedToPerformOperationsException;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.exceptions.ZUnauthorizedException;
import com.quatatia.confluence.kb.salesforce.exceptions.ArticleTypeException;
import com.quatatia.confluence.kb.salesforce.exceptions.KnowledgeBridgeMissedRequisiteException;
import com.quatatia.confluence.kb.salesforce.exceptions.LanguageException;
import com.quatatia.confluence.kb.salesforce.exceptions.MissingArticleBodyFieldException;
import com.quatatia.confluence.kb.salesforce.exceptions.SeveralArticleBodyFieldsException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZTradeTokenException;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

@Path("auth")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class ZAuthRest {

	private PermissionManager permissionManager;

	private ZAuthService zAuthService;

	private final Logger logger = Logger.getLogger(this.getClass());

	@Inject
	public ZAuthRest(PermissionManager permissionManager, 
			ZAuthService zAuthService) {
		this.permissionManager = permissionManager;
		this.zAuthService = zAuthService;
	}

	@PUT
	@Path("login")
	public Response login(ZAuthBean zAuth) throws IllegalArgumentException, Exception {
		// Delegates testing and persisting the login to the auth service; no permission check is
		// made here, and any exception propagates to the REST layer.
		return Response.ok(zAuthService.loginTestConnectionAndSave(zAuth))
				.cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@GET
	@Path("check-url")
	public Response checkURL(@QueryParam("url") String url) {
		// The user comes from the current request thread and is handed straight to the permission
		// manager.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		if (!this.doesUserBelongsToConfluenceAdministratorsGroup(user)) {
			return Response.status(Response.Status.FORBIDDEN)
					.entity("You don't have permission to access /check-url on this server")
					.type(MediaType.TEXT_PLAIN)
					.build();
		}
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		try {
			// Defaults to false, so any path that finds no matching redirect reports the URL as
			// invalid.
			result.put("isValid", false);
			HttpContext context = new BasicHttpContext();
			HttpGet get = new HttpGet(url);
			// The request is only executed and closed; its body is ignored, because only the
			// redirect history that the client records in the context matters.
			try (CloseableHttpClient client = HttpClients.createDefault();
					CloseableHttpResponse response = client.execute(get, context)) {
			}
			// HttpClient stores the redirect history in the context under this attribute name; it
			// stays null when no redirect happened, so a URL that does not redirect is reported
			// invalid.
			RedirectLocations rl = (RedirectLocations) context
					.getAttribute("http.protocol.redirect-locations");
			if (rl != null) {
				// Valid only if one of the redirect targets contains the requested url
				for (URI u : rl.getAll()) {
					// This is a plain substring match, so a redirect target that starts with the
					// requested URL and adds a trailing path still counts as valid.
					if (u.toString().contains(url)) {
						result.put("isValid", true);
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as HttpGet rejecting a malformed URL or an I/O error, becomes a
			// 400 carrying the exception message as plain text.
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.type(MediaType.TEXT_PLAIN)
					.build();
		}
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	/**
	 * Gets the user code and the device code using the Salesforce's Rest API
	 * 
	 * @param state
	 *            - special param to OAuth with SalesForce
	 * @return generated user and device codes
	 * @throws IOException
	 * @throws ZTradeTokenException
	 * @throws UserIsNotAllowedToPerformOperationsException
	 * @throws ZGeneralSecurityException
	 * @throws GeneralSecurityException 
	 */
	@GET
	@Path("get-device-token")
	public Response getDeviceToken(@QueryParam("state") String state)
			throws IOException, ZTradeTokenException, UserIsNotAllowedToPerformOperationsException,
			ZGeneralSecurityException, GeneralSecurityException {
		// Both flags start false, and a null or unrecognised state leaves them false.
		boolean isSandbox = false;
		boolean isPreview = false;
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		if (!this.doesUserBelongsToConfluenceAdministratorsGroup(user)) {
			throw new UserIsNotAllowedToPerformOperationsException(
					UserIsNotAllowedToPerformOperationsException.Operation.AUTHENTICATE);
		}
		if (state != null) {
			// "sandbox_preview" is the only value that sets both flags.
			switch (state) {
			case "sandbox":
				isSandbox = true;
				break;
			case "preview":
				isPreview = true;
				break;
			case "sandbox_preview":
				isPreview = true;
				isSandbox = true;
				break;
			}
		}
		// The caller receives the generated codes and submits the user code to authenticate-device
		// next.
		ZAuthDeviceBean result = zAuthService.generateAndGetDeviceCode(isSandbox, isPreview);
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	/**
	 * Sends a code to Salesforce API and retrieves the token, then authorizes
	 * if the user has all the required objects and fields in Salesforce
	 * 
	 * @param state
	 *            - special param to OAuth with SalesForce
	 * @param userCode
	 *            - user's code
	 * @return empty response, or a warning response
	 * @throws Exception
	 */
	@POST
	@Path("authenticate-device")
	public Response authenticateDevice(@QueryParam("state") String state,
			@QueryParam("user_code") String userCode) throws Exception {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		if (!this.doesUserBelongsToConfluenceAdministratorsGroup(user)) {
			throw new UserIsNotAllowedToPerformOperationsException(
					UserIsNotAllowedToPerformOperationsException.Operation.AUTHENTICATE);
		}
		boolean isSandbox = false;
		boolean isPreview = false;
		if (state != null) {
			switch (state) {
			case "sandbox":
				isSandbox = true;
				break;
			case "preview":
				isPreview = true;
				break;
			case "sandbox_preview":
				isPreview = true;
				isSandbox = true;
				break;
			}
		}
		try {
			// The catch blocks below run from the specific exceptions to the generic one, so each
			// requisite failure is handled before the catch-all.
			zAuthService.authenticateAndAuthorizeDevice(isSandbox, isPreview, userCode);
		} catch (KnowledgeBridgeMissedRequisiteException | ArticleTypeException | LanguageException
				| MissingArticleBodyFieldException ex) {
			// Missing requisites leave the connection unusable, so the stored login is cleared
			// before the call is reported as unauthorized.
			zAuthService.logout();
			logger.error(ex.getMessage(), ex);
			throw new ZUnauthorizedException(ex.getMessage());

		} catch (SeveralArticleBodyFieldsException ex) {
			// Several article body fields is only a warning: the connection is kept, and a 200
			// response carries the message in a device bean.
			logger.warn(ex.getMessage(), ex);
			return Response.ok(buildWarningResponse(ex.getMessage())).cacheControl(CacheControl.valueOf("no-store"))
					.build();

		} catch (ZResponseErrorException ex) {
			// An error response from the Salesforce request also clears the login.
			zAuthService.logout();
			logger.error("Error on SF Request response", ex);
			throw new ZUnauthorizedException(ex.getMessage());
		} catch (Exception ex) {
			// Any other failure is reported as unauthorized without logging out; exceptions thrown
			// inside the earlier catch blocks are not caught here.
			logger.error("Could not validate code in OAuth", ex);
			throw new ZUnauthorizedException(ex.getMessage());
		}

		return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();

	}

	@POST
	@Path("logout/")
	public Response logout(@QueryParam("isPreview") Boolean isPreview) {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		if (!this.doesUserBelongsToConfluenceAdministratorsGroup(user)) {
			return Response.status(Response.Status.FORBIDDEN)
					.entity("You don't have permission to access /logout/ on this server")
					.type(MediaType.TEXT_PLAIN)
					.build();
		}
		// Boolean.TRUE.equals turns a missing isPreview parameter into false.
		ZAuthBean authBean = this.zAuthService.logout(Boolean.TRUE.equals(isPreview));
		// The service reports failure through the bean rather than by throwing, so the bean is
		// sent back as the body of a 500 response.
		if (authBean.isError()) {
			return Response.serverError()
					.entity(authBean)
					.cacheControl(CacheControl.valueOf("no-store"))
					.build();
		}
		return Response.ok()
				.cacheControl(CacheControl.valueOf("no-store"))
				.build();
	}

	// True when the user holds either Confluence administrator or system administrator permission.
	private boolean doesUserBelongsToConfluenceAdministratorsGroup(ConfluenceUser user) {
		return this.permissionManager.isConfluenceAdministrator(user) || this.permissionManager.isSystemAdministrator(user);
	}

	// The bean has only the warning message set; it is used for the non-fatal case of several
	// article body fields.
	private ZAuthDeviceBean buildWarningResponse(String warningMessage) {
		ZAuthDeviceBean zAuthDeviceBean = new ZAuthDeviceBean();
		zAuthDeviceBean.setWarningMessage(warningMessage);
		return zAuthDeviceBean;
	}
}
