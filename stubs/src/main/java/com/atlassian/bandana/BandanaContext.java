// Stand-in for the Confluence host API (com.atlassian.bandana.BandanaContext).
package com.atlassian.bandana;

public interface BandanaContext {
	BandanaContext getParentContext();

	boolean hasParentContext();
}
