/*
 * Holds one post entry bound from a post element by Simple XML. Its id, title, date and thumbnail
 * URL are read from attributes as plain strings. Any missing attribute leaves its getter returning
 * null. Because strict is false, unexpected content is ignored.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "post", strict = false)
public class SharePostItem {
	@Attribute(name = "id", required = false)
	private String id;
	@Attribute(name = "title", required = false)
	private String title;

	@Attribute(name = "post_date", required = false)
	private String post_date;

	@Attribute(name = "user_thumbnail_url", required = false)
	private String user_thumbnail_url;

	@Element(name = "dummy", required = false)
	private String dummy;

	public SharePostItem() {

	}

	public String getID() {
		return id;
	}

	public String getPostDate() {
		return post_date;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return user_thumbnail_url;
	}
}
