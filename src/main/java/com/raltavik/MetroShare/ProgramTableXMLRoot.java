/*
 * Maps a Simple XML "timetable" root element onto an object, reading two optional attributes as
 * strings and every inline child element as a ProgramTableItem; with strict set to false, unknown
 * elements and attributes are skipped, not rejected.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "timetable", strict = false)
public class ProgramTableXMLRoot{
	@Attribute(name="AcNielsenCodeProgramSchedule", required=false)
	private String AcNielsenCodeProgramSchedule;
	
	@Attribute(name="AcNielsenCodeProgramArchive", required=false)
	private String AcNielsenCodeProgramArchive;
	
    /**
     * Inline means the items sit directly under the root with no wrapping element; since the list
     * is not required, getList returns null when none are present.
     */
    @ElementList(inline=true,required=false)
    private List<ProgramTableItem> list;

	public List<ProgramTableItem> getList() {
		return list;
	}
	
	public String getAcNielsenCodeProgramSchedule() {
		return AcNielsenCodeProgramSchedule;
	}
	
	public String getAcNielsenCodeProgramArchive() {
		return AcNielsenCodeProgramArchive;
	}
}
