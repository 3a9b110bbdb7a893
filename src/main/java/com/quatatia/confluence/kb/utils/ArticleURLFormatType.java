/*
 * Choices for the article URL format: by key or by id.
 */
package com.quatatia.confluence.kb.utils;

public enum ArticleURLFormatType {
    Key, Id
}
