/*
 * Sends one POST to the address Constants.getACNielsonCodeAddress builds from an event ID, a
 * timestamp string and the device's ANDROID_ID. The response status is read but not kept, and any
 * failure is only printed, so the caller gets no result. The network call runs on the calling
 * thread.
 */
package com.raltavik.MetroShare;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetACNeilsonCodeHandler {
	
	public void GetACNeilsonCodeGetHandler ( String t_eventID, Context ctx ) throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		// kk gives hours 1 to 24 and SS prints the milliseconds with at least two digits, so a
		// time part of 14:05:07 with 45 ms formats as 14050745 and with 345 ms as 140507345; the
		// string's length varies.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmssSS");
		
		Calendar cal = Calendar.getInstance();
		
		String rndStr = formatter.format(cal.getTime());
		
		
		HttpPost httpPost = new HttpPost(Constants.getACNielsonCodeAddress( t_eventID,  rndStr , Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID) ));
		
		httpPost.setHeader("User-Agent", "MetroShare-Android");
		
		try {
			
			HttpResponse response = httpClient.execute( httpPost, localContext);		
			
			response.getStatusLine().getStatusCode();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after success and after any failure alike, since every exception is caught above.
		httpClient.getConnectionManager().shutdown();
		
	}
}
