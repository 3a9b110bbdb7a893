package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ZPublishUtils {

	public static final String FREE_MODE        = "free";
	public static final String DESCENDANTS_MODE = "descendants";
	public static final String URL_NAME_PREFIX = "kb-";
	public static final String LABELS_MODE = "labels";
	
	private static final String FORBIDDEN_CHARACTERS_PATTERN = "[^\\p{L}-0-9]+"; // Pattern - match anything that is not a letter, a hyphen or a digit
	private static final String STARTS_HYPHEN_PATTERN        = "^-+(?!$)"; // Pattern - starts with hypens and doesn't end
	private static final String ENDS_HYPHEN_PATTERN          = "-*$"; // Pattern - ends with hyphens	
	
	public static List<String> getPageLabels(Page page) {
		// gets the user
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		
		// iterates over the labels to get their name
		List<String> lstLabels = new LinkedList<String>();
		
		// Only labels visible to the user bound to the current thread are returned.
		for (Label lb : page.getLabelsForDisplay(user)) {
			lstLabels.add(lb.getName());
		}
		
		return lstLabels;
	}
	
	/**
	 * Decodes percent escapes and then HTML-escaped ampersands, so query links like
	 * spaceKey=...&amp;title=... match the link patterns. A '+' becomes a space. A malformed %
	 * escape throws IllegalArgumentException, which is not caught here.
	 */
	public static String decodeURL(String url) {
		try {
			url = URLDecoder.decode(url, "UTF-8");
			url = url.replaceAll("&amp;", "&");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Example: title "Hello, World!" with pageId "42" gives "kb-42-hello-world". On any exception,
	 * such as a null title, the title is returned unchanged.
	 */
	public static String buildUrlName(String title, String pageId) {
		try {
			String positionReplaced = title.replaceAll(FORBIDDEN_CHARACTERS_PATTERN, "-");
		  
			// removes the first position hyphens and the last ones
			positionReplaced = positionReplaced.replaceFirst(STARTS_HYPHEN_PATTERN, "")
							.replaceFirst(ENDS_HYPHEN_PATTERN, "");
		  
			return URL_NAME_PREFIX + pageId + "-" + positionReplaced.toLowerCase();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return title;
		}
	}
	
	public static String buildLightningArticleUrl(String instanceUrl, String articleType, String articleId, String previewAccessToken) {
		// Example: type "Knowledge" and id "ka0" give "lightning/r/Knowledge__kav/ka0/view".
		String articleRelativeUrl = "lightning/r/" + articleType + "__kav/" + articleId + "/view";

		// A non-empty token routes through the frontdoor page, which redirects to the relative
		// URL. A null or empty token gives the direct URL.
		if (!StringUtils.isEmpty(previewAccessToken)) {
			String previewArticleUrl = instanceUrl + "/secur/frontdoor.jsp?sid=" + previewAccessToken + "&retURL=" + articleRelativeUrl;
			return previewArticleUrl;
		}
		
		String articleUrl  = instanceUrl + "/" + articleRelativeUrl;
		return articleUrl;
	}

	public static String buildLightningSmartLink(String knowledgeObjectName, String urlName) {
		return "/articles/" + knowledgeObjectName + "/" + urlName;
	}
}
