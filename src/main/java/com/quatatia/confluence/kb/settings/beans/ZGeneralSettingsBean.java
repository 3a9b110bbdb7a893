/*
 * A serializable bean with no settings fields, only a fixed serialVersionUID.
 */
package com.quatatia.confluence.kb.settings.beans;

import java.io.Serializable;

public class ZGeneralSettingsBean implements Serializable {

	private static final long serialVersionUID = 1911398384522294073L;

}
