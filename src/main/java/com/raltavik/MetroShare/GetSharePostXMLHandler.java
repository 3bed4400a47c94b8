/*
 * Fetches one page of shared posts, filtered by type, category and parent category.
 * GetPostPostHandler builds the address, posts to it, and parses a 200 reply into
 * SharePostXMLRoot. It stores that root's list, which getResultList returns and which stays null
 * until a fetch succeeds.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class GetSharePostXMLHandler {
	private List<SharePostItem> resultList;
	
	public List<SharePostItem> getResultList() {
		return resultList;
	}
	
	public GetSharePostXMLHandler() {
	
	}

	/**
	 * Category and parent category are URL-encoded as UTF-8 since they may hold spaces or symbols;
	 * for example "Rock & Pop" becomes "Rock+%26+Pop". Type and page go in unencoded. A null
	 * category makes URLEncoder.encode throw NullPointerException before the try, so that
	 * exception reaches the caller.
	 */
	public void GetPostPostHandler(String t_type, String t_category, String t_parentcategory, String t_page) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
				
		HttpPost httpPost = new HttpPost(Constants.getPostListAddress(t_type, URLEncoder.encode(t_category, "utf-8"), URLEncoder.encode(t_parentcategory, "utf-8"), t_page));



		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				SharePostXMLRoot resultObj = serializer.read(SharePostXMLRoot.class, response.getEntity().getContent());
				resultList = resultObj.getList();              
				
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
