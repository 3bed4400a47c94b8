/*
 * Maps a categories XML root whose category children are collected inline into a list of
 * ShareCategoriesItem, returned by getResultList.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="categories",strict=false)
public class ShareCategoriesXMLRoot {
	@ElementList(inline=true,required=false)
	private List<ShareCategoriesItem> list;
	
	public List<ShareCategoriesItem> getResultList(){
		return list;
	}

}
