/*
 * Checks a username and password with one POST and copies the LoginXMLRoot reply into fields:
 * status, error code, three day values, and a survey link and status. The username is URL-encoded
 * into the address, while the password travels in the body as a UTF-8 form field named pwd. Call
 * GetLoginXMLGetHandler before any getter; a non-200 status or failure assigns nothing, so every
 * getter returns null on a fresh instance.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetLoginXMLHandler {
	
	private String status;
	private String error_code;
	
	/**
	 * Day values are kept as the strings the reply holds; callers must parse them.
	 */
	private String days_104;
	private String days_1044;
	private String days_997;
	
	private String survey_link;
	private String survey_status;
	
	public String getStatus(){
		return status;
	}
	
	public String getError(){
		return error_code;
	}
	
	public String getDays104(){
		return days_104;
	}
	
	public String getDays1044(){
		return days_1044;
	}
	
	public String getDays997(){
		return days_997;
	}
	
	public String getSurveyStatus(){
		return survey_status;
	}
	
	public String getSurveyLink(){
		return survey_link;
	}
	
	public void GetLoginXMLGetHandler ( String t_username, String t_password ) throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		HttpPost httpPost = new HttpPost(Constants.getLoginAddress( URLEncoder.encode(t_username, "UTF-8")) );
		// UrlEncodedFormEntity encodes the password, so characters such as & or = inside it don't
		// split the form body.
		httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pwd", t_password)), "UTF-8"));
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			int httpStatusCode = response.getStatusLine().getStatusCode();
			
			switch( httpStatusCode ){
			// A 200 only means the server answered; whether the login succeeded is left to the
			// parsed status and error code.
			case 200:
				
				// What to do after calling successfully
				Serializer serializer = new Persister();
				LoginXMLRoot resultObj = serializer.read(  LoginXMLRoot.class, response.getEntity().getContent() );
				
				status = resultObj.getStatus();
				error_code  = resultObj.getErrorCode();
				
				
				days_104 = resultObj.getArchiveDay104();
				days_1044 = resultObj.getArchiveDay1044();
				days_997 = resultObj.getArchiveDay997();
				
				
				survey_link  = resultObj.getSurveyLink();
				survey_status = resultObj.getSurveyStatus();
				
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
