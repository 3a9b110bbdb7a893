/*
 * Checks the exact strings two ZPublishUtils helpers return: a kb-prefixed title slug, and a
 * Lightning article URL wrapped in frontdoor.jsp only when a token is given.
 */
package com.quatatia.confluence.kb.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ZPublishUtilsTest {

	@Test
	public void urlNameIsPrefixedSlugOfTitle() {
		// The leading spaces, the comma and the "!" leave no trace, and the words become lowercase
		// and hyphen-joined after "kb-42-".
		assertEquals("kb-42-hello-world-2", ZPublishUtils.buildUrlName("  Hello, World 2!", "42"));
	}

	@Test
	public void lightningUrlGoesThroughFrontdoorOnlyWithToken() {
		assertEquals("https://x/lightning/r/Knowledge__kav/ka0/view", ZPublishUtils.buildLightningArticleUrl("https://x", "Knowledge", "ka0", null));
		// The token fills sid, and retURL carries the record path without the host or a leading
		// slash.
		assertEquals("https://x/secur/frontdoor.jsp?sid=t&retURL=lightning/r/Knowledge__kav/ka0/view", ZPublishUtils.buildLightningArticleUrl("https://x", "Knowledge", "ka0", "t"));
	}
}
