/*
 * Holds one language's result in a history record and is read back from JSON, where fields it does
 * not know are skipped. The two-argument constructor builds a result with no error and no message,
 * and the four-argument constructor also accepts a null draft and an error message.
 */
package com.quatatia.confluence.kb.storage.beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The outcome for one language in a history record. draft is boxed: null means not known.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryTranslationBean {
	private String locale;
	private Boolean draft;
	private boolean error;
	private String errorMessage;

	public HistoryTranslationBean() { }

	/**
	 * The boolean draft is autoboxed here, so a record made through this constructor always has a
	 * known draft flag and never null.
	 */
	public HistoryTranslationBean(String locale, boolean draft) {
		this(locale, draft, false, null);
	}

	public HistoryTranslationBean(String locale, Boolean draft, boolean error, String errorMessage) {
		this.locale = locale;
		this.draft = draft;
		this.error = error;
		this.errorMessage = errorMessage;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Boolean getDraft() {
		return draft;
	}

	public void setDraft(Boolean draft) {
		this.draft = draft;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
