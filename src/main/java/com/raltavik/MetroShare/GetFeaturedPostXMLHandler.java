/*
 * Fetches the featured posts with a parameterless POST, parses the body into FeaturedPostXMLRoot
 * and exposes its post list. getResultList means something only after GetPostHandler returns. It
 * stays null on a non-200 status, a network error or a parse failure, all of which are only
 * printed. The connection manager is shut down after every attempt.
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

public class GetFeaturedPostXMLHandler {
	
	
	private List<FeaturedPostItem> resultList;
	
	public List<FeaturedPostItem> getResultList(){
		return resultList;
	}
		
	public void GetPostHandler() throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		
		HttpPost httpPost = new HttpPost( Constants.getFeaturedPostAddress() );
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			
			int httpStatusCode = response.getStatusLine().getStatusCode();
			
			switch( httpStatusCode ){
			case 200:
				
				Serializer serializer = new Persister();
				// Persister reads straight from the entity stream; a body that doesn't match the
				// featured_post mapping ends up in the catch-all handler and leaves resultList as
				// it was.
				FeaturedPostXMLRoot resultObj = serializer.read(  FeaturedPostXMLRoot.class, response.getEntity().getContent() );
				
				
				resultList = resultObj.getList();
				
				
				break;
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		
	}

}
