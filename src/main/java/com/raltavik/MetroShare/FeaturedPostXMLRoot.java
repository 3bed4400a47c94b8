/*
 * Root of the featured_post XML document, holding its post items as an inline list that is null
 * when no posts are present.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="featured_post", strict=false)
public class FeaturedPostXMLRoot {
	
	
	@ElementList(inline=true, required=false)
	private List<FeaturedPostItem> list;
	
	public List<FeaturedPostItem> getList(){
		return list;
	}
	
}
