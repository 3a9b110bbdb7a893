// Stand-in for the Confluence host API (com.atlassian.botocss.BotocssStyles): parsed rules, in stylesheet order.
package com.atlassian.botocss;

import java.util.ArrayList;
import java.util.List;

public class BotocssStyles {
	// each rule: {selector, declarations}
	final List<String[]> rules = new ArrayList<>();
}
