/*
 * Simple XML mapping for one post element of a featured_post document, with strict=false so
 * unknown attributes and elements don't fail the read. Every attribute is optional and read as a
 * string, so counts and ratings arrive unparsed and an absent one comes back null from its getter.
 * GetFeaturedPostXMLHandler receives these items through FeaturedPostXMLRoot.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="post", strict=false)
public class FeaturedPostItem {

	@Attribute( name="id", required=false )
	private String id ;
	@Attribute( name="type", required=false )
	private String type ;
	@Attribute( name="title", required=false )
	private String title ;
	@Attribute( name="user_name", required=false )
	private String user_name ;
	@Attribute( name="user_thumbnail_url", required=false )
	private String user_thumbnail_url ;
	@Attribute( name="content_text", required=false )
	private String content_text ;
	@Attribute( name="click_count", required=false )
	private String click_count ;
	@Attribute( name="comment_count", required=false )
	private String comment_count ;
	@Attribute( name="avg_rating", required=false )
	private String avg_rating ;
	
	/**
	 * Both inline lists are optional, so getList or getMerList returns null when the post has no
	 * matching children; which child elements land in each depends on the item classes' own
	 * mappings.
	 */
	@ElementList(inline=true, required=false)
	private List<PostDetailsItem> list;
	
	@ElementList(inline=true, required=false)
	private List<PostDetailsMerchantItem> merList;
	
	@Element(name="dummy", required=false)
	private String dummy;
	
	
	
	public String getID(){
		return id;
	}
	
	public String getType(){
		return type;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getUserName(){
		return user_name;
	}
	
	public String getThumbnailUrl(){
		return user_thumbnail_url;
	}
	
	public String getContent(){
		return content_text;
	}
	
	public String getClickCount(){
		return click_count;
	}
	
	public String getCommentCount(){
		return comment_count;
	}
	
	public String getAvgRating(){
		return avg_rating;
	}
	
	public List<PostDetailsItem> getList(){
		
		return list;
	}
	
	public List<PostDetailsMerchantItem> getMerList(){
		
		return merList;
	}
	
	
}
