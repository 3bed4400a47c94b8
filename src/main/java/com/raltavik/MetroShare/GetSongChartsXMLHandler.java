/*
 * Fetches a song chart for a requested week and keeps both the entries and the week the server
 * reports. GetChartsPostHandler posts to an address built from "tc" and the week argument. On a
 * 200 reply it parses MusicChatsXMLRoot and copies its chart list and week.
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

public class GetSongChartsXMLHandler {
	private List<MusicChatsItem> resultList;
	/**
	 * Taken from the reply, not from t_wk, so it shows which week the server actually returned.
	 */
	private String WeekOfYear;
	
	public GetSongChartsXMLHandler() {
		
	}
	
	public List<MusicChatsItem> getResultList() {
		return resultList;
	}
	
	public String getWeekOfYear() {
		return WeekOfYear;
	}

	/**
	 * The week argument is passed through as given. Any failure is printed and leaves both fields
	 * at their earlier values, null before the first success.
	 */
	public void GetChartsPostHandler(String t_wk) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		
		
		HttpPost httpPost = new HttpPost(Constants.getSongChartsAddress("tc", t_wk));


		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				MusicChatsXMLRoot resultObj = serializer.read(MusicChatsXMLRoot.class, response.getEntity().getContent());
				resultList = resultObj.getChartsList();              
				WeekOfYear = resultObj.getWeek();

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
