// Stand-in for the Confluence host API (com.atlassian.confluence.rest.api.model.ExpansionsParser): parses a comma-separated expand parameter.
package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.Expansion;

import java.util.Arrays;

public class ExpansionsParser {
	public static Expansion[] parse(String expansions) {
		if (expansions == null || expansions.trim().isEmpty()) {
			return new Expansion[0];
		}
		return Arrays.stream(expansions.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Expansion::new).toArray(Expansion[]::new);
	}
}
