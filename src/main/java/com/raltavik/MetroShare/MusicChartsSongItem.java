/*
 * Simple XML maps one song element's attributes onto these string fields; with strict set to
 * false, unknown attributes and elements are skipped, and every field is optional, so a missing
 * attribute stays null. The getters return the raw strings unchanged.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "song", strict = false)
public class MusicChartsSongItem {
	
	
	@Attribute(name = "rank_this_week", required = false)
	private String rank_this_week;
	
	@Attribute(name = "song_name", required = false)
	private String song_name;
	
	@Attribute(name = "singer", required = false)
	private String singer;
	
	@Attribute(name = "media_playback_url", required = false)
	private String media_playback_url;	
	
	@Attribute(name = "thumbnail_url", required = false)
	private String thumbnail_url;
	
	@Element(name = "dummy", required = false)
	private String dummy;	
	
		
	public String getRank(){
		return rank_this_week;
	}		
	
	public String getSongName(){
		return song_name;
	}
	
	public String getSinger(){
		return singer;
	}
	
	public String getUrl(){
		return media_playback_url;
	}
	
	public String getThumbnail(){
		return thumbnail_url;
	}
	
}
