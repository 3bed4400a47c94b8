/*
 * Simple XML maps a chart element: its type, thumbnail and show_rank attributes, plus song
 * elements read inline, meaning they sit directly under the chart with no wrapper element. Any
 * absent part stays null. The fragment shows the type as the row title and uses it to pick a
 * tracking code.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "chart", strict = false)
public class MusicChatsItem {
	
	@ElementList(inline = true, required = false)
	private List<MusicChartsSongItem> list;
	
	@Attribute(name = "type", required = false)
	private String type;	
	
	@Attribute(name = "thumbnail_url", required = false)
	private String thumbnail_url;
	
	@Attribute(name = "show_rank", required = false)
	private String show_rank;		
		
	public String getType(){
		return type;
	}	
	
	public String getThumbnail(){
		return thumbnail_url;
	}
	
	public String getShowRank(){
		return show_rank;
	}
	
	/**
	 * No-argument constructor used by Simple XML to create the object before filling its fields.
	 */
	public MusicChatsItem(){
		
	}
	
	public MusicChatsItem(String t_type){
		this.type = t_type;
	}
	
	public List<MusicChartsSongItem> getSongList(){
		return list;
	}
}
