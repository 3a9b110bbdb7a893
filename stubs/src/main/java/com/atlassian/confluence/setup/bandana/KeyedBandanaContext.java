// Stand-in for the Confluence host API (com.atlassian.confluence.setup.bandana.KeyedBandanaContext): a settings context with a key.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public interface KeyedBandanaContext extends BandanaContext {
	String getContextKey();
}
