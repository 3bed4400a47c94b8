/*
 * Maps one <link> element inside a channel into its url, platform and media type attributes. All
 * of them are optional, so any getter may return null.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (name="link", strict=false)
public class LiveStreamingChannelLinkItem {

	@Attribute(name="url", required=false)
	private String url;
	
	@Attribute(name="platform", required=false)
	private String platform;
	
	// Unlike the other fields, this one is read from a child element rather than an attribute.
	@Element(name="dummy", required=false)
	private String dummy;
	
	@Attribute(name="media_type", required=false)
	private String media_type;

	
	public String getPlatform(){
		return platform;
	}
	public String getMediaType(){
		return media_type;
	}
	public String getUrl(){
		return url;
	}
}
