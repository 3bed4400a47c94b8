/*
 * Holds one reply nested inside a comment, bound from a comment_in_comment element by Simple XML.
 * The library creates it through the no-argument constructor and fills the private fields from
 * attributes. Every field is optional, so a missing attribute leaves its getter returning null.
 * Because strict is false, unknown attributes and child elements are ignored rather than failing
 * the parse.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "comment_in_comment", strict = false)
public class SharePostCommentInCommentItem {

	@Attribute(name = "comment_date", required = false)
	private String comment_date;

	@Attribute(name = "nick_name", required = false)
	private String nick_name;

	@Attribute(name = "user_name", required = false)
	private String user_name;

	@Attribute(name = "user_thumbnail_url", required = false)
	private String user_thumbnail_url;

	@Attribute(name = "content", required = false)
	private String content;

	@Element(name = "dummy", required = false)
	private String dummy;

	/**
	 * Simple XML needs this no-argument constructor to create the object before it injects the
	 * annotated fields.
	 */
	public SharePostCommentInCommentItem() {

	}

	public String getUserName() {
		return user_name;
	}

	public String getNickName() {
		return nick_name;
	}

	public String getThumbnail() {
		return user_thumbnail_url;
	}

	public String getDate() {
		return comment_date;
	}

	public String getContent() {
		return content;
	}

}
