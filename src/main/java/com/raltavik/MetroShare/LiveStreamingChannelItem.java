/*
 * Maps one <channel> element of the live-streaming XML through Simple XML annotations into
 * read-only fields, and collects its nested link elements into a list. strict=false lets unknown
 * attributes and elements through, and every field is optional, so any getter may return null.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root (name="channel", strict=false)
public class LiveStreamingChannelItem {

	@Attribute (name="name", required=false)
	private String name;
	
	// The "id" attribute is stored in type and returned by getType.
	@Attribute (name="id", required=false)
	private String type;
	
	@Attribute (name="archive_available", required=false)
	private String archive_available;
	
	@Attribute (name="highlight", required=false)
	private String highlight;
	
	@Attribute (name="AcNielsenCodeAudio", required=false)
	private String AcNielsenCodeAudio;
	
	@Attribute (name="AcNielsenCodeVideo", required=false)
	private String AcNielsenCodeVideo;
	
	@Attribute (name="image_url", required=false)
	private String image_url;
	
	// inline=true means the link elements sit directly inside channel, with no wrapping list
	// element.
	@ElementList (inline=true, required=false)
	private List<LiveStreamingChannelLinkItem> list;
	
	public String getName(){
		return name;
	}
	
	public String getType(){
		return type;
	}
	
	public String getImgUrl(){
		return image_url;
	}
	
	public String getArchiveAvailable(){
		return archive_available;
	}
	public String getHighlight(){
		return highlight;
	}
	
	
	public List<LiveStreamingChannelLinkItem> getLinkList(){
		return list;
	}
	
	public String getAcNielsenCodeAudio(){
		return AcNielsenCodeAudio;
	}
	public String getAcNielsenCodeVideo(){
		return AcNielsenCodeVideo;
	}
	
	
}
