/*
 * Maps a post element: its attributes become string fields, and its child media and merchant_info
 * elements fill two lists. Counts and the rating stay strings, so callers must parse them. Missing
 * attributes leave null, and a list stays null when no entries of its kind occur.
 */
package com.raltavik.MetroShare;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="post", strict=false)
public class PostDetailsXMLRoot{
	
    /**
     * Inline lists with no entry name take their entry names from the item classes' Root names,
     * media and merchant_info, so both kinds can sit directly under post.
     */
    @ElementList(inline=true, required=false)
    private List<PostDetailsItem> list;
    
    @ElementList(inline=true, required=false)
    private List<PostDetailsMerchantItem> mer_list;

    @Attribute(name="content_text", required=false)
    private String content_text;
    
    @Attribute(name="title", required=false)
    private String title;

    @Attribute(name="type", required=false)
    private String type;
    
    @Attribute(name="user_name", required=false)
    private String username;

    @Attribute(name="user_thumbnail_url", required=false)
    private String user_thumbnail_url;

    @Attribute(name="share_url", required=false)
    private String share_url;
    
    @Attribute(name="click_count", required=false)
    private String click_count;
    
    @Attribute(name="comment_count", required=false)
    private String comment_count;
    
    @Attribute(name = "avg_rating", required = false)
    private String avg_rating;
    
	public String getShareUrl() {
		return share_url;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUserName() {
		return username;
	}

	public String getThumbnailURL() {
		return user_thumbnail_url;
	}
	
	public String getContent() {
        return content_text;
    }
	
	public String getClickCount() {
   		return click_count;
   	}
	
	public String getCommentCount() {
		return comment_count;
	}
	
	public String getAvgRating() {
		return avg_rating;
	}
	public List<PostDetailsItem> getList() {
        return list;
    }
	public List<PostDetailsMerchantItem> getMerList() {
        return mer_list;
    }
    
}
