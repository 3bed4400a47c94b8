/*
 * Top of the comments document: Simple XML collects each inline comment element into the list,
 * which stays null when there are none.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "comments", strict = false)
public class SharePostCommentXMLRoot {
	@ElementList(inline = true, required = false)
	private List<SharePostCommentItem> list;

	public SharePostCommentXMLRoot() {
	}

	public List<SharePostCommentItem> getCommentsList() {
		return list;
	}

}
