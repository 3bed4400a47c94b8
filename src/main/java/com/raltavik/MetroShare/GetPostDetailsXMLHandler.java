/*
 * Fetches the full details of one post and spreads them over plain fields for the caller.
 * GetPostDetailsPostHandler sends one POST keyed by post ID and parses the XML reply into
 * PostDetailsXMLRoot. It then copies that root's two lists and its scalar values, which the
 * getters return unchanged. Every field starts null and changes only on a successful fetch.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetPostDetailsXMLHandler {
	
	private List<PostDetailsItem> resultList;
	private List<PostDetailsMerchantItem> merList;
	private String type;
	private String title;
	private String user_name;
	private String user_thumbnail_url;
	private String content_text;
	/**
	 * Counts and rating are kept as the strings read from the XML; a caller parses them if it
	 * needs numbers.
	 */
	private String clickCount;
	private String commentCount;
	private String rating;
	private String share_url;
	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUserName() {
		return user_name;
	}
	
	public String getThumbnailURL() {
		return user_thumbnail_url;
	}
	
	public String getContent() {
		return content_text;
	}
	
	public String getClickCount() {
		return clickCount;
	}
	
	public String getCommentCount() {
		return commentCount;
	}
	
	public String getAvgRating() {
		return rating;
	}
	
	public String getShareUrl() {
		return share_url;
	}
	
	public List<PostDetailsItem> getResultList() {
		return resultList;
	}
	
	public List<PostDetailsMerchantItem> getMerList() {
		return merList;
	}
	
	public GetPostDetailsXMLHandler() {
		
	}

	/**
	 * The post ID is passed to the address builder without URL encoding. A non-200 status or any
	 * exception leaves every field as it was. No error flag is kept, so after a failure the
	 * getters return null or the values from an earlier post.
	 */
	public void GetPostDetailsPostHandler(String t_postID) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
				
		HttpPost httpPost = new HttpPost(Constants.getPostDetailsAddress(t_postID));

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				PostDetailsXMLRoot resultObj = serializer.read(PostDetailsXMLRoot.class, response.getEntity().getContent());
				// All copies happen after read has returned, so a parse failure, which throws out
				// of read, leaves every field unchanged rather than half updated.
				resultList = resultObj.getList();              
				merList = resultObj.getMerList();
				title = resultObj.getTitle();
				type = resultObj.getType();
				user_name = resultObj.getUserName();
				user_thumbnail_url = resultObj.getThumbnailURL();
				content_text = resultObj.getContent();
				clickCount = resultObj.getClickCount();
				commentCount = resultObj.getCommentCount();
				rating = resultObj.getAvgRating();
				share_url = resultObj.getShareUrl();

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
