/*
 * Maps a program element: the time_from and time_to attributes and the text of the name and host
 * children. All four stay raw strings with no time parsing, and each is null when missing.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="program", strict=false)
public class ProgramTableItem {
    @Attribute(name="time_from", required=false)
    private String time_from;
    
    @Attribute(name="time_to", required=false)
    private String time_to;
    
    @Element(name="name", required=false)
    private String name;
    
    @Element(name="host", required=false)
    private String host;

    public ProgramTableItem() {
    }

	public String getTimeFrom() {
		return time_from;
	}

	public String getTimeTo() {
		return time_to;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

}
