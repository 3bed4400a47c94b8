package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Holds one category element. Every attribute and the dummy element are optional: a missing code
 * reads as an empty one, the other getters may return null. Unknown content is ignored.
 */
@Root(name = "category", strict = false)
public class NewsCatItem {

	@Attribute(name="category_code", required = false)
	private String category_code = "";

	@Attribute(name="display_name", required = false)
	private String display_name;

	@Attribute(name="thumbnail_url", required = false)
	private String thumbnail_url;

	@Element(name = "dummy", required = false)
	private String dummy;
	
	public NewsCatItem() {
		
	}

	public String getName(){
		return display_name;
	}
	
	public String getCode(){
		return category_code;
	}
	
	public String getThumbnail(){
		return thumbnail_url;
	}

}
