/*
 * Fetches the news items for one category and holds them for the caller. GetNewsPostHandler takes
 * the category value, posts to the address built from it, and stores the parsed list that
 * getResultList returns.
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

public class GetNewsXMLHandler {
	
	private List<NewsItem> resultList;
	
	public List<NewsItem> getResultList() {
		return resultList;
	}
	
	public GetNewsXMLHandler() {
	}
	
	/**
	 * t_cat goes into the address builder as given, followed by the fixed "tc" argument. Only a
	 * 200 reply is parsed, into NewsXMLRoot. Other statuses and printed exceptions leave the
	 * previous list untouched, so null means no call has succeeded yet.
	 */
	public void GetNewsPostHandler(String t_cat) throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();  
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(Constants.getNewsAddress(t_cat, "tc"));


		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();

				NewsXMLRoot resultObj = serializer.read(NewsXMLRoot.class, response.getEntity().getContent());
				resultList = resultObj.getNewsList(); 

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
