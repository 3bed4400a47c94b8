/*
 * Top of the posts document: Simple XML fills the inline list of post elements and two paging
 * flags, all optional.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "posts", strict = false)
public class SharePostXMLRoot {

	/**
	 * The paging flags are kept as raw attribute text, so callers compare the strings themselves;
	 * either is null when absent.
	 */
	@Attribute(name = "has_next_page", required = false)
	private String has_next_page;

	@Attribute(name = "has_previous_page", required = false)
	private String has_previous_page;

	@ElementList(inline = true, required = false)
	private List<SharePostItem> list;

	public SharePostXMLRoot() {
	}

	public String getPrevpage() {
		return has_previous_page;
	}

	public String getNextpage() {
		return has_next_page;
	}

	public List<SharePostItem> getList() {
		return list;
	}
}
