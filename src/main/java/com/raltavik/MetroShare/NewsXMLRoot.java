/*
 * Maps a news root element to its inline news_item children; the list field has no default value,
 * so it may be null.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="news",strict=false)
public class NewsXMLRoot {
	@ElementList(required = false, inline  = true)
	private List<NewsItem> list;
	
	public List<NewsItem> getNewsList(){
		return this.list;
	}
}
