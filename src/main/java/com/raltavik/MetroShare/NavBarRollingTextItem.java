/*
 * Maps one "tab" element read by Simple XML. Its optional code, text and url attributes stay null
 * when absent, and with strict false unknown content is ignored.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "tab", strict = false)
public class NavBarRollingTextItem {

	@Attribute(name="code", required = false)
	private String code;
	
	@Attribute(name="text", required = false)
	private String text;

	@Attribute(name="url", required = false)
	private String url;

	public NavBarRollingTextItem() {
	}
	
	public String getURL(){
		return url;
	}
	
	public String getCode(){
		return code;
	}
	
	public String getText(){
		return text;
	}
}
