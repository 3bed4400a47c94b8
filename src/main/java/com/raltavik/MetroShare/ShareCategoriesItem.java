/*
 * Simple XML mapping for one category element. Each attribute is optional and lands in a String
 * field, which stays null when the attribute is absent, and strict=false lets unknown attributes
 * and child elements be skipped. Flag attributes such as IsAllowImageContent are kept as raw text
 * with no parsing, so callers must interpret their values; the getters only return the fields.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="category",strict=false)
public class ShareCategoriesItem {
	@Attribute(name="name", required=false)
	private String name;
	@Attribute(name="theme_color", required=false)
	private String theme_color;
	@Attribute(name="IsAllowImageContent", required=false)
	private String IsAllowImageContent;
	@Attribute(name="IsAllowAudioContent", required=false)
	private String IsAllowAudioContent;
	@Attribute(name="IsAllowVideoContent", required=false)
	private String IsAllowVideoContent;
	@Attribute(name="IsContainSubCategory", required=false)
	private String IsContainSubCategory;
	@Attribute(name="AcNielsenCode", required=false)
	private String AcNielsenCode;
	@Element(name="dummy",required=false)
	private String dummy;
	
	public String getName() {
		return name;
	}
	public String getThemeColor() {
		return theme_color;
	}
	public String getIsAllowImageContent() {
		return IsAllowImageContent;
	}
	public String getIsAllowAudioContent() {
		return IsAllowAudioContent;
	}
	public String getIsAllowVideoContent() {
		return IsAllowVideoContent;
	}
	public String getIsContainSubCategory() {
		return IsContainSubCategory;
	}
	public String getAcNielsenCode() {
		return AcNielsenCode;
	}
}
