/*
 * Holds the XML element names used to write and read Confluence knowledge-base backup documents.
 * Each element appears as a triple: an opening tag, the bare name and a closing tag. The fields
 * are package-private instance finals with no static modifier, so callers in this package must
 * create an instance or extend the class to use them.
 */
package com.quatatia.confluence.kb.salesforce.backup;

/**
 * Structure for Confluence XML backup documents
 */
public class ConfluenceBackupTags {
	/**
	 * In each triple, the bare name has no angle brackets and the other two wrap it in literal
	 * markup. Renaming an element means editing all three, or written and read documents stop
	 * matching.
	 */
	final String DATA_ROOT_BEGIN_TAG = "<kb-data-backup>";
	final String DATA_ROOT_TAG = "kb-data-backup";
	final String DATA_ROOT_END_TAG = "</kb-data-backup>";
	
	final String CONFIG_ROOT_BEGIN_TAG = "<kb-configuration-backup>";
	final String CONFIG_ROOT_TAG = "kb-configuration-backup";
	final String CONFIG_ROOT_END_TAG = "</kb-configuration-backup>";
	
	final String MODEL_VERSION_BEGIN_TAG = "<model-version>";
	final String MODEL_VERSION_TAG = "model-version";
	/**
	 * This is the only constant that is element content rather than a tag name. Placed between the
	 * model-version opening and closing tags, it yields <model-version>1.0</model-version>.
	 */
	final String MODEL_VERSION_VALUE = "1.0";
	final String MODEL_VERSION_END_TAG = "</model-version>";
	
	final String SPACE_BACKUP_ROOT_BEGIN_TAG = "<kb-space-backup>";
	final String SPACE_BACKUP_ROOT_TAG = "kb-space-backup";
	final String SPACE_BACKUP_ROOT_END_TAG = "</kb-space-backup>";
	
	/**
	 * The row name has no prefix, so it is not tied to any one parent element.
	 */
	final String ROW_BEGIN_TAG = "<row>";
	final String ROW_TAG = "row";
	final String ROW_END_TAG = "</row>";
	
	final String KB_SPACE_PROPERTY_BEGIN_TAG = "<space-property>";
	final String KB_SPACE_PROPERTY_TAG = "space-property";
	final String KB_SPACE_PROPERTY_END_TAG = "</space-property>";
	
	final String KB_SPACES_BEGIN_TAG = "<kb-spaces>";
	final String KB_SPACES_TAG = "kb-spaces";
	final String KB_SPACES_END_TAG = "</kb-spaces>";

	final String KB_SPACE_KEY_BEGIN_TAG = "<space-key>";
	final String KB_SPACE_KEY_TAG = "space-key";
	final String KB_SPACE_KEY_END_TAG = "</space-key>";
	
	final String KB_PAGES_BEGIN_TAG = "<kb-pages>";
	final String KB_PAGES_TAG = "kb-pages";
	final String KB_PAGES_END_TAG = "</kb-pages>";
	
	final String KB_SPACE_ID_BEGIN_TAG = "<space-id>";
	final String KB_SPACE_ID_TAG = "space-id";
	final String KB_SPACE_ID_END_TAG = "</space-id>";

	final String KB_PAGE_TITLE_BEGIN_TAG = "<page-title>";
	final String KB_PAGE_TITLE_TAG = "page-title"; 
	final String KB_PAGE_TITLE_END_TAG = "</page-title>";

	final String KB_PAGE_ID_BEGIN_TAG = "<page-id>";
	final String KB_PAGE_ID_TAG = "page-id";
	final String KB_PAGE_ID_END_TAG = "</page-id>";

	/**
	 * The article, attachment, publication and history elements share the sf- prefix, as do the
	 * credentials and auth elements below.
	 */
	final String SALESFORCE_ARTICLE_PROPERTY_BEGIN_TAG = "<sf-article-property>";
	final String SALESFORCE_ARTICLE_PROPERTY_TAG = "sf-article-property";
	final String SALESFORCE_ARTICLE_PROPERTY_END_TAG = "</sf-article-property>";
	
	final String SALESFORCE_ATTACHMENTS_PROPERTY_BEGIN_TAG = "<sf-attachment-property>";
	final String SALESFORCE_ATTACHMENTS_PROPERTY_TAG = "sf-attachment-property";
	final String SALESFORCE_ATTACHMENTS_PROPERTY_END_TAG = "</sf-attachment-property>";
	
	final String SALESFORCE_PUBLICATIONS_PROPERTY_BEGIN_TAG = "<sf-publications-property>";
	final String SALESFORCE_PUBLICATIONS_PROPERTY_TAG = "sf-publications-property";
	final String SALESFORCE_PUBLICATIONS_PROPERTY_END_TAG = "</sf-publications-property>";
	
	final String SALESFORCE_HISTORY_PROPERTY_BEGIN_TAG = "<sf-history-property>";
	final String SALESFORCE_HISTORY_PROPERTY_TAG = "sf-history-property";
	final String SALESFORCE_HISTORY_PROPERTY_END_TAG = "</sf-history-property>";
	
	/**
	 * Only element names are held here; credential and auth values are never stored in this class.
	 */
	final String SALESFORCE_CREDENTIALS_BEGIN_TAG = "<sf-credentials>";
	final String SALESFORCE_CREDENTIALS_TAG = "sf-credentials";
	final String SALESFORCE_CREDENTIALS_END_TAG = "</sf-credentials>";
	
	final String SALESFORCE_AUTH_BEGIN_TAG = "<sf-auth>";
	final String SALESFORCE_AUTH_TAG = "sf-auth";
	final String SALESFORCE_AUTH_END_TAG = "</sf-auth>";
	
	/**
	 * This name lacks the sf- prefix used by its neighbours, so selecting Salesforce elements by
	 * that prefix would miss it.
	 */
	final String SALESFORCE_GENERAL_SETTINGS_BEGIN_TAG = "<general-settings>";
	final String SALESFORCE_GENERAL_SETTINGS_TAG = "general-settings";
	final String SALESFORCE_GENERAL_SETTINGS_END_TAG = "</general-settings>";
}
