/*
 * Maps a category element: name and image_url attributes, plus its inline content children
 * collected into list. getImgUrl returns image_url. Every value may be null.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="category", strict=false)
public class ProgramArchieveSponsorCatItem {
    @Attribute(name="image_url", required=false)
    private String image_url;
    
    @Attribute(name="name", required=false)
    private String name;
    
    @ElementList(inline=true, required=false)
    private List<ProgramArchieveSponsorItem> list;

	public ProgramArchieveSponsorCatItem() {
    }

	public String getName() {
		return name;
	}

	public String getImgUrl() {
		return image_url;
	}
	
	public List<ProgramArchieveSponsorItem> getList() {
        return list;
    }
}
