package com.quatatia.confluence.kb.salesforce.backup.xml.data;

import com.quatatia.confluence.kb.salesforce.backup.xml.ImportSpace;

import java.util.LinkedList;
import java.util.List;

/**
 * A space of the data part of a backup with its pages. A space read without pages has an empty
 * list.
 */
public class DataSpace extends ImportSpace {

	private List<Page> pages = new LinkedList<>();

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
