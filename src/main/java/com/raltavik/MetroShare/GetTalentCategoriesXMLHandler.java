/*
 * Fetches the talent share category list from the server with one blocking POST and keeps the
 * parsed list for callers. Call GetCategoriesPostHandler first, then getResultList; the list is
 * set only when the response is a 200 whose XML parses into ShareCategoriesXMLRoot.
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

public class GetTalentCategoriesXMLHandler {

	/**
	 * Null until a call succeeds; a failed call leaves any earlier list unchanged.
	 */
	private List<ShareCategoriesItem> resultList;
	
	public List<ShareCategoriesItem> getResultList()
	{
		return this.resultList;
	}
	
	/* Get Talent share categories from server */
	public void GetCategoriesPostHandler() throws UnsupportedEncodingException
	{
		int httpStatus = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		
		HttpPost httppost = new HttpPost(Constants.getTalentCatAddress());
		try {
			HttpResponse response = httpclient.execute(httppost, httpContext);
			httpStatus = response.getStatusLine().getStatusCode();
			
			if(httpStatus == 200)
			{
				Serializer serializer = new Persister();
				ShareCategoriesXMLRoot categories = serializer.read(ShareCategoriesXMLRoot.class, response.getEntity().getContent());
				this.resultList = categories.getResultList();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// Reached after any caught Exception, releasing the client's connections.
		httpclient.getConnectionManager().shutdown();
	}
}
