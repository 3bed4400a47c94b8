/*
 * Simple XML binds a new_post element's optional id attribute to this object, which getID then
 * returns.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A new, still empty post: &lt;new_post id=".."/&gt;.
 */
@Root(name="new_post", strict=false)
public class PostIDXMLRoot {

	@Attribute(name="id", required=false)
	private String id;

	public String getID() {
		return id;
	}
}
