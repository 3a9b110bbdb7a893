package com.quatatia.confluence.kb.beans;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of validating a page: the pages it links to and the macros it holds.
 */
@XmlRootElement
public class ZValidationBean {
	@XmlElement
	private Collection<ZPageLink> pageLinks;
	@XmlElement
	private Collection<ZPageMacro> pageMacros;

	public Collection<ZPageLink> getPageLinks() {
		return pageLinks;
	}

	public void setPageLinks(Collection<ZPageLink> pageLinks) {
		this.pageLinks = pageLinks;
	}

	public Collection<ZPageMacro> getPageMacros() {
		return pageMacros;
	}

	public void setPageMacros(Collection<ZPageMacro> pageMacros) {
		this.pageMacros = pageMacros;
	}
}
