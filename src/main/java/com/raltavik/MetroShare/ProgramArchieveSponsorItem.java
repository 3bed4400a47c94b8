package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Maps a content element. The image_url attribute is exposed through getThumbnail; every field may
 * be null.
 */
@Root(name="content", strict=false)
public class ProgramArchieveSponsorItem {
    @Attribute(name="title", required=false)
    private String title;
    
    @Attribute(name="url", required=false)
    private String url;
    
    @Attribute(name="image_url", required=false)
    private String thumbnail_url;

    @Element(name="dummy", required=false)
    private String dummy;
    
    public ProgramArchieveSponsorItem() {
    }

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
	
	public String getThumbnail() {
		return thumbnail_url;
	}
}
