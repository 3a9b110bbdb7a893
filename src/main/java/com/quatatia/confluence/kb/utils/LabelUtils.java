/*
 * Gets the label names of a page as visible to the authenticated user of the current thread.
 */
package com.quatatia.confluence.kb.utils;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class LabelUtils {
	
	public static List<String> getLabelsName( Page page ) {
		
		// Passed as-is to the page's label lookup, whatever user the thread holds.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		
		return LabelUtils.toStringList( page.getLabelsForDisplay( user ) );
		
	}
	
	/**
	 * Keeps input order and duplicates; an empty list gives an empty list.
	 */
	public static List<String> toStringList(List<Label> labels) {
		List<String> sLabels = new ArrayList<>();
		for(Label label : labels) {
			sLabels.add(label.getName());
		}
		return sLabels;
	}
}
