/*
 * Root of the live-streaming XML: collects every channel element directly under it into a list,
 * which may be null when there are none.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="live_streaming", strict=false)
public class LiveStreamingXMLRoot {
	
	@ElementList(inline=true, required=false)
	private List<LiveStreamingChannelItem> list;
	
	
	public List<LiveStreamingChannelItem> getResultList(){
		return list;
	}
}
