/*
 * Maps a Simple XML media element to its content_type and url attributes; other content is
 * ignored, and each field is null when absent.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="media", strict=false)
public class PostDetailsItem {
    @Attribute(name = "content_type", required = false)
    private String content_type;
    
    @Attribute(name="url", required=false)
    private String url;

    @Element(name="dummy", required=false)
    private String dummy;
    
    public PostDetailsItem(){}
    
    public String getContentType() {
		return content_type;
	}
    
	public String getURL() {
		return url;
	}
}
