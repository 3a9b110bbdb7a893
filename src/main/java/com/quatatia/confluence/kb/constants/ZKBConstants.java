/*
 * Holds the fixed prefix that URL names begin with, KB-.
 */
package com.quatatia.confluence.kb.constants;

public class ZKBConstants {

	
	public static final String URL_NAME_PREFIX = "KB-";
	
	
}
