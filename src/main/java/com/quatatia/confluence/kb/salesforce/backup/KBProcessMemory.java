/*
 * Exposes a process's progress: estimated page and space totals, latest messages, and begin and
 * end dates.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import java.util.Date;

public interface KBProcessMemory {
	
	int getEstimatedDataPageNumber();
	int getEstimatedConfigSpaceNumber();
	
	String getLastMessage();
	String getLastErrorMessage();
	
	Date getBeginDate();
	Date getEndDate();
}
