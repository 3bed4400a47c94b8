/*
 * Holds one news entry mapped by Simple XML from a news_item element. Share URL, publish date and
 * title come from attributes and the body from a content child, and any of them may be null.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="news_item",strict=false)
public class NewsItem {
	@Attribute(name="share_url", required=false)
	private String share_url;
	
	@Attribute(name="publish_date", required=false)
	private String date;
	
	@Attribute(name="title", required=false)
	private String title;
	
	@Element(name="content", required=false)
	private String content;
	
	public String getShareUrl(){
		return this.share_url;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getContent(){
		return this.content;
	}
	
}
