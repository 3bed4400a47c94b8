/*
 * Simple XML binding for the now-playing reply. Only status is mapped, and strict=false lets the
 * channel attribute and any other content be ignored without error.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * What a channel is playing now: &lt;now_playing channel=".." status=".."/&gt;.
 */
@Root(name="now_playing", strict=false)
public class CurrentPlayingProgramXMLRoot {

	@Attribute(name="status", required=false)
	private String status;

	public String getStatus() {
		return status;
	}
}
