/*
 * Declares conversion of a storage-format body into export-view markup for a page context.
 */
package com.quatatia.confluence.kb.html;

import com.atlassian.confluence.renderer.PageContext;

public interface MacroBodyConversionService {
	String convertBodyToExportView(String storageFormat, PageContext context);
}
