/*
 * Supported targets; Target.getTarget(Tools) maps each constant to its singleton.
 */
package com.quatatia.confluence.kb.target;

public enum Tools
{
	ZENDESK, SALESFORCE;
}
