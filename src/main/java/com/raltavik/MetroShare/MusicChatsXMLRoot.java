/*
 * Maps the root charts element: its week attribute and the chart elements listed directly beneath
 * it, each optional, so an absent part reads as null.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "charts", strict = false)
public class MusicChatsXMLRoot {
	
	@ElementList(inline = true, required = false)
	private List<MusicChatsItem> list;
	
	@Attribute(name = "week", required = false)
	private String week;
	
	public String getWeek(){
		return week;
	}
	
	public List<MusicChatsItem> getChartsList(){
		return list;
	}

}
