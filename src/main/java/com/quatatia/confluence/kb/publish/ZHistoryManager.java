/*
 * Contract for reading one page's publication history for a target as display entries.
 */
package com.quatatia.confluence.kb.publish;

import com.quatatia.confluence.kb.beans.ZHistoryUserEntry;
import com.quatatia.confluence.kb.target.Target;

import java.util.List;

public interface ZHistoryManager {
	List<ZHistoryUserEntry> getHistory(long pageId, Target target) throws Exception;
}
