/*
 * Fetches the comments on one shared post and keeps them for the caller. GetCommentHandler posts
 * to an address built from the post ID. It parses a 200 reply into SharePostCommentXMLRoot and
 * stores the comment list that getResultList returns, which is null until the first success.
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

public class GetSharePostCommentXMLHandler {
	
	private List<SharePostCommentItem> resultList;
	
	public List<SharePostCommentItem> getResultList() {
		return resultList;
	}
	
	public GetSharePostCommentXMLHandler() {
		
	}
	
	/**
	 * The post ID reaches the address builder without URL encoding. Non-200 replies and printed
	 * exceptions leave the previous list unchanged. So if one handler is reused for several posts,
	 * a failed call can leave an earlier post's comments in place.
	 */
	public void GetCommentHandler(String t_postID) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		
		HttpPost httpPost = new HttpPost(Constants.getPostCommentAddress(t_postID));

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				SharePostCommentXMLRoot resultObj = serializer.read(SharePostCommentXMLRoot.class, response.getEntity().getContent());
				resultList = resultObj.getCommentsList();              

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
