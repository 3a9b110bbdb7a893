package com.quatatia.confluence.kb.mapper;

/**
 * Very brief interface to define an Article description in an External Source
 */
public interface ArticleLocation {
	/**
	 * Identifier of the article in the external source.
	 */
	public String getId();
}
