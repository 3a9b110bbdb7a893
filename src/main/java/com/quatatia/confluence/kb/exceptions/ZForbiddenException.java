/*
 * Base type for permission failures; its mapper turns them into 403 responses.
 */
package com.quatatia.confluence.kb.exceptions;

public class ZForbiddenException extends Exception {
}
