/*
 * Fetches a single index quote by POST and copies its current value, change and change percentage
 * out of HSIndeciesXMLRoot into fields. Call GetHSIndeciesPostHandler before the getters. On a
 * non-200 status or any failure the fields keep their earlier values, which are 0.0 on a fresh
 * instance, so a zero reading looks the same as a fetch that never succeeded.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetHSIndeciesXMLHandler {
	
	private double currentValue;	
	private double changeValue;
	private double changePercentage;
	
	public double getCurrVal(){
		return currentValue;
	}
	
	public double getChangeVal(){
		return changeValue;
	}
	
	public double getChangePercentage(){
		return changePercentage;
	}
	
	public void GetHSIndeciesPostHandler () throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		
		HttpPost httpPost = new HttpPost(Constants.getHSAddress() );
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			int httpStatusCode = response.getStatusLine().getStatusCode();
			
			switch( httpStatusCode ){
			case 200:
				
				// What to do after calling successfully
				Serializer serializer = new Persister();
				HSIndeciesXMLRoot resultObj = serializer.read(  HSIndeciesXMLRoot.class, response.getEntity().getContent() );
				
				// Fields are assigned only after read returns, so a parse failure leaves all three
				// untouched.
				currentValue = resultObj.getCurrentValue();
				
				changeValue = resultObj.getChangeValue();
				
				changePercentage  = resultObj.getChangePercentage();
				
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
