/*
 * Choices for how article styling is applied: inline CSS or web component.
 */
package com.quatatia.confluence.kb.utils;

public enum ArticleStylingModeType {
    BY_CSS_INLINE, BY_LIGHTNING_WEB_COMPONENT
}
