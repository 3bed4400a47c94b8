/*
 * Root of a "news_categories" document that gathers inline category elements into the list getList
 * returns. That list stays null when none appear.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "news_categories", strict = false)
public class NewsCatXMLRoot {

	@ElementList(inline = true, required = false)
	private List<NewsCatItem> list;
	
	public NewsCatXMLRoot() {
	}
	
	public List<NewsCatItem> getList(){
		return list;
	}
	
}
