/*
 * Root of a categories document: the inline category elements are collected into list, which stays
 * null when none occur.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="categories", strict=false)
public class ProgramArchieveSponsorXMLRoot{
    @ElementList(inline=true, required=false)
    private List<ProgramArchieveSponsorCatItem> list;

	public List<ProgramArchieveSponsorCatItem> getList() {
        return list;
    }
}
