/*
 * Holds one comment bound from a comment element by Simple XML, with its attributes read into
 * string fields. Its nested replies are gathered into a list of SharePostCommentInCommentItem. All
 * values are optional and kept as raw text, so the date and id arrive unparsed. Unknown content is
 * skipped because strict is false.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "comment", strict = false)
public class SharePostCommentItem {
	@Attribute(name = "comment_date", required = false)
	private String comment_date;

	@Attribute(name = "id", required = false)
	private String id;

	@Attribute(name = "nick_name", required = false)
	private String nick_name;

	@Attribute(name = "user_name", required = false)
	private String user_name;

	@Attribute(name = "user_thumbnail_url", required = false)
	private String user_thumbnail_url;

	@Attribute(name = "content", required = false)
	private String content;

	/**
	 * Inline means each comment_in_comment child sits directly under comment with no wrapper
	 * element; with none present the field stays null.
	 */
	@ElementList(inline = true, required = false)
	private List<SharePostCommentInCommentItem> list;

	public SharePostCommentItem() {

	}

	/**
	 * Returns null rather than an empty list when the comment has no replies.
	 */
	public List<SharePostCommentInCommentItem> getCommentsInCommentList() {
		return list;
	}

	public String getID() {
		return id;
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
