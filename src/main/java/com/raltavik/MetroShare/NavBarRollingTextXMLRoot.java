/*
 * Root of a "rolling_text" document that collects its inline tab entries. Since the list is
 * optional, getProperties returns null when no entries appear.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "rolling_text", strict = false)
public class NavBarRollingTextXMLRoot {

	@ElementList(inline = true, required = false)
	private List<NavBarRollingTextItem> list;
	
	public NavBarRollingTextXMLRoot() {
	}
	public List<NavBarRollingTextItem> getProperties(){
		return list;
	}

}
