/*
 * Maps a program_archive element: the status and error_code attributes plus the text of its url
 * child, all as strings. getError returns error_code, and each value is null when absent.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="program_archive", strict=false)
public class ProgramArchieveXMLRoot{
	
    @Attribute(name="status", required=false)
    private String status;
    
    @Attribute(name="error_code", required=false)
    private String error_code;
    
    @Element(name="url", required=false)
    private String url;

    public ProgramArchieveXMLRoot() {
    }

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error_code;
	}
	
	public String getUrl() {
		return url;
	}
}
