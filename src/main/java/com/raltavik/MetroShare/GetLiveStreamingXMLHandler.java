/*
 * Fetches a channel list by POST to the address Constants.getLiveStreamingAddress builds for "tc",
 * parses it into LiveStreamingXMLRoot and keeps the channel items. getResultList is filled only by
 * a 200 response that parses. Otherwise it stays null or keeps the previous call's list, since
 * errors are only printed.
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

public class GetLiveStreamingXMLHandler {
	
	
	private List<LiveStreamingChannelItem> resultList;
	
	public List<LiveStreamingChannelItem> getResultList(){
		return resultList;
	}
		
	public void GetLiveStreamingXMLPostHandler () throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		// The argument is fixed, so every call requests the same address.
		HttpPost httpPost = new HttpPost( Constants.getLiveStreamingAddress("tc") );
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			
			int httpStatusCode = response.getStatusLine().getStatusCode();
			
			switch( httpStatusCode ){
			case 200:
				
				// What to do after calling successfully
				
				Serializer serializer = new Persister();
				LiveStreamingXMLRoot resultObj = serializer.read(  LiveStreamingXMLRoot.class, response.getEntity().getContent() );
				
				resultList = resultObj.getResultList();
				
				break;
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
