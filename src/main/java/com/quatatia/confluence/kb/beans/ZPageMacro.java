/*
 * JAXB bean for a macro found in a page: its id and name, and two flags marking it unknown or
 * black-listed. Equality and hashing use the id alone, so sets and maps keep one entry per id.
 */
package com.quatatia.confluence.kb.beans;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A macro found in a page body. Two macros with the same id are the same macro.
 */
@XmlRootElement
public class ZPageMacro {
	@XmlElement
	private String id;
	@XmlElement
	private String name;
	@XmlElement
	private boolean unknown;
	@XmlElement
	private boolean blackListed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUnknown() {
		return unknown;
	}

	public void setUnknown(boolean unknown) {
		this.unknown = unknown;
	}

	public boolean isBlackListed() {
		return blackListed;
	}

	public void setBlackListed(boolean blackListed) {
		this.blackListed = blackListed;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts: name and both flags are ignored, and two macros whose ids are both
		// null are equal.
		return o instanceof ZPageMacro && Objects.equals(id, ((ZPageMacro) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals: Objects.hashCode gives 0 for a null id, the same for every id-less
		// macro.
		return Objects.hashCode(id);
	}
}
