/*
 * Uploads a device registration ID, model, OS version and app version in one POST and keeps the
 * raw response body as a string. All four setters must run before GetDeviceInfoPostHandler: the
 * three strings are URL-encoded while the address is built, and a null one throws there before any
 * request. appver defaults to 0. The result stays null unless the status is 200.
 */
package com.raltavik.MetroShare;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetDeviceInfoXMLHandler {
	
	private String result;
	
	private String regID;
	
	private String dev_model;
	
	private String os_version;
	
	private int appver;
	
	public String getGetDeviceInfoXMLHandlerResult(){
		return result ;
	}

	public void GetDeviceInfoPostHandler () throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		// The three string values are UTF-8 URL-encoded, while appver goes in as a plain int.
		HttpPost httpPost = new HttpPost(Constants.getDeviceInfoAddress(URLEncoder.encode( this.regID, "UTF-8"), URLEncoder.encode( this.dev_model, "UTF-8"), URLEncoder.encode( this.os_version, "UTF-8"), this.appver));
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			int httpStatusCode = response.getStatusLine().getStatusCode();
			
			switch( httpStatusCode ){
			case 200:
				
				// What to do after calling successfully
				
				String strResult = EntityUtils.toString( response.getEntity(), "UTF-8");
				
				Log.i( getClass().getName(), "upload registerID result: " + strResult );
				
				result =  strResult;
				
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
	
	public void setRegID( String t_regID ){
		regID = t_regID;
	}
	
	public void setDevModel( String t_dev_model ){
		dev_model = t_dev_model;
	}
	
	public void setOSVersion( String t_os_version ){
		os_version = t_os_version;
	}
	
	public void setAppVer( int appver ){
		this.appver = appver;
	}
}
