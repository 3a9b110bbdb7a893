/*
 * Backs the Salesforce general-settings form: it reads the stored settings, asks the Salesforce
 * request service to describe the configured article type, and sorts that type's fields into
 * article-body candidates and related-page-id candidates for the page to list. On a save request,
 * the submitted field names are matched case-insensitively against those candidates and the chosen
 * ones are written back through the settings service. Whether or not a save happened, it finally
 * copies the stored choices back into the form properties so the page shows the current selection.
 */
package com.quatatia.confluence.kb.salesforce.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.actions.article.field.ArticleTypeFields;
import com.quatatia.confluence.kb.salesforce.actions.article.field.CustomTextField;
import com.quatatia.confluence.kb.salesforce.actions.article.field.RTAField;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleBodyBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleRelatedPageIdBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralSettingsAction extends ConfluenceActionSupport {

	private final ZSettingsService zSettingsService;
	private final SalesforceRequestService salesforceRequestService;
	private static final String SAVE_ACTION = "save";
	/**
	 * Sentinel the form submits when no related-page-id field is wanted; execute treats it as
	 * "clear the setting" and writes it back when nothing is stored.
	 */
	private static final String NO_FIELD_IS_CONFIGURED = "";
	
	/**
	 * Request-bound form values: action selects saving, while articleBody and relatedPageId carry
	 * submitted field names in and the stored names back out.
	 */
	private String action;
	private String articleBody;
	private String relatedPageId;
	/**
	 * Candidate lists are rebuilt from the article type describe on every execute, so they always
	 * reflect the remote schema rather than anything submitted.
	 */
	private List<RTAField> rtaFields;
	private List<CustomTextField> customTextFields;
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private String errorMsg = null;

	@Inject
	public GeneralSettingsAction(ZSettingsManager zSettingsManager, ZRequestManager zRequestManager) {
		this.zSettingsService = zSettingsManager.getSettingsService();
		// The request manager's service is cast to the Salesforce implementation;
		// getArticleTypeDescribe is only available on that type.
		this.salesforceRequestService = (SalesforceRequestService)zRequestManager.getZRequestService();
	}

	@Override
	public String execute() {

		final SalesforceGeneralSettingsBean salesforceGeneralSettingsBean = zSettingsService.getGeneralSettings();

		try {
			// The describe call runs before any save, because saving needs the candidate lists to
			// validate the submitted names.
			ArticleTypeFields kbSynchronizationFieldsBean = getArticleTypeFields(salesforceGeneralSettingsBean.getArticleType().getName());
			rtaFields = kbSynchronizationFieldsBean.getArticleBodyFields();
			customTextFields = kbSynchronizationFieldsBean.getArticleRelatedPageIdFields();
		} catch (ZResponseErrorException | ZGeneralSecurityException e) {
			logger.error(e.getMessage(), e);
			errorMsg = e.getMessage();
			// A failed describe stops the request before any save or form refill, and errorMsg
			// carries the message to the error view.
			return "error";
		}
		
		// Only the action value "save", in any letter case, persists changes; any other value just
		// displays the current settings.
		if (!StringUtils.isEmpty(action) && action.equalsIgnoreCase(SAVE_ACTION)) {
			
			if (!StringUtils.isEmpty(articleBody)) {
				// A name that matches no candidate leaves the stored article body unchanged
				// instead of storing an unknown field.
				RTAField selectedRTAField = findSelectedRTAField(articleBody, rtaFields);
				if (selectedRTAField != null) {
					salesforceGeneralSettingsBean.setArticleBody(new SalesforceArticleBodyBean(selectedRTAField.getName(), selectedRTAField.getLabel()));	
				}
			}
			
			// A null relatedPageId means the field was not submitted, so the stored value is left
			// alone; the sentinel clears it, and any other name must match a candidate.
			if(relatedPageId != null) {
				if (relatedPageId.equals(NO_FIELD_IS_CONFIGURED)) {
					salesforceGeneralSettingsBean.setRelatedPageId(null);
				} else {
					CustomTextField selectedCustomTextField = findSelectedCustomTextField(relatedPageId, customTextFields);
					if (selectedCustomTextField != null) {
						salesforceGeneralSettingsBean.setRelatedPageId(new SalesforceArticleRelatedPageIdBean(selectedCustomTextField.getName(), selectedCustomTextField.getLabel()));
					}
				}
			}
			
			zSettingsService.saveGeneralSettings(salesforceGeneralSettingsBean);
		}

		// Refilling from the bean after the save shows the page what is stored, so an unmatched
		// submission is replaced by the previous choice.
		articleBody = salesforceGeneralSettingsBean.getArticleBody().getName();

		if (salesforceGeneralSettingsBean.getRelatedPageId() != null) {
			relatedPageId = salesforceGeneralSettingsBean.getRelatedPageId().getName();
		} else {
			relatedPageId = NO_FIELD_IS_CONFIGURED;
		}

		return "success";
	}

	/**
	 * A field qualifies as an article body only if it is an HTML-formatted textarea carrying a
	 * name and label, for example {type:"textarea", htmlFormatted:true, name:"Body__c",
	 * label:"Body"}.
	 */
	private boolean isValidRichTextAreaField(JSONObject field) {
		return field.has("type") && field.has("htmlFormatted") && field.has("name") && field.has("label")
				&& field.getString("type").equalsIgnoreCase("textarea")
				&& field.getBoolean("htmlFormatted");
	}
	
	private boolean isValidCustomTextField(JSONObject field) {
		// UrlName and Title are excluded by exact, case-sensitive name, even though they are
		// updateable string fields.
		List<String> forbiddenTextFields = Arrays.asList("UrlName", "Title");
		return field.has("type") && field.has("name") && field.has("label") && field.has("updateable")
				&& field.getBoolean("updateable")
				&& field.getString("type").equalsIgnoreCase("string")
				&& !forbiddenTextFields.contains(field.getString("name"));
	}

	/**
	 * Returns an empty ArticleTypeFields when the describe is null. Because one test needs type
	 * textarea and the other type string, each field lands in at most one of the two lists.
	 */
	private ArticleTypeFields getArticleTypeFields(String articleType)
			throws ZResponseErrorException, ZGeneralSecurityException {
		JSONObject articleTypeDescribe = salesforceRequestService.getArticleTypeDescribe(articleType);

		ArticleTypeFields articleTypeFields = new ArticleTypeFields();
		if (articleTypeDescribe != null) {
			JSONArray fields = articleTypeDescribe.getJSONArray("fields");
			for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
				JSONObject field = fields.getJSONObject(fieldIndex);
				if (isValidRichTextAreaField(field)) {
					String articleBodyName = field.getString("name");
					String articleBodyLabel = field.getString("label");
					articleTypeFields.addArticleBodyField(new RTAField(articleBodyName, articleBodyLabel));
				}
				if (isValidCustomTextField(field)) {
					String relatedPageIdName = field.getString("name");
					String relatedPageIdLabel = field.getString("label");
					articleTypeFields.addRelatedPageIdField(new CustomTextField(relatedPageIdName, relatedPageIdLabel));
				}
			}

		}
		return articleTypeFields;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public List<RTAField> getRtaFields() {
		return rtaFields;
	}

	public void setRtaFields(List<RTAField> rtaFields) {
		this.rtaFields = rtaFields;
	}

	public String getArticleBody() {
		return articleBody;
	}

	public void setArticleBody(String articleBody) {
		this.articleBody = articleBody;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<CustomTextField> getCustomTextFields() {
		return customTextFields;
	}
	
	public void setCustomTextFields(List<CustomTextField> customTextFields) {
		this.customTextFields = customTextFields;
	}
	
	public String getRelatedPageId() {
		return relatedPageId;
	}
	
	public void setRelatedPageId(String relatedPageId) {
		this.relatedPageId = relatedPageId;
	}
	
	/**
	 * Linear scan returning the first case-insensitive name match, or null when none matches;
	 * callers treat null as "keep the stored value".
	 */
	private RTAField findSelectedRTAField(String articleBodyName, List<RTAField> rtaFields) {
		for (RTAField rtaField : rtaFields) {
			if (rtaField.getName().equalsIgnoreCase(articleBodyName)) {
				return rtaField;
			}
		}
		return null;
	}
	
	private CustomTextField findSelectedCustomTextField(String relatedPageIdName, List<CustomTextField> customTextFields) {
		for (CustomTextField customTextField : customTextFields) {
			if (customTextField.getName().equalsIgnoreCase(relatedPageIdName)) {
				return customTextField;
			}
		}
		return null;
	}
}
