/*
 * Fetches current weather from the server with one blocking POST and stores temperature, humidity
 * and a URL from the XML reply. Call GetWeatherXMLGetHandler before the getters; the three fields
 * are set together, and only when the response is a 200 that parses into WeatherXMLRoot.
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

public class GetWeatherXMLHandler {

	/**
	 * All three fields stay null until a call succeeds, and a failed call keeps the previous
	 * values.
	 */
	private String temperature;
	private String humidity;
	private String url;
	
	public String getTemperature()
	{
		return this.temperature;
	}
	
	public String getHumidity()
	{
		return this.humidity;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void GetWeatherXMLGetHandler() throws UnsupportedEncodingException
	{
		int httpStatus = 0;
		HttpClient httpclient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httppost = new HttpPost(Constants.getWeatherAddress());
		
		try {
			HttpResponse response = httpclient.execute(httppost, httpContext);
			httpStatus = response.getStatusLine().getStatusCode();
			
			if(httpStatus == 200)
			{				
				Serializer serializer = new Persister();
				WeatherXMLRoot results = serializer.read(WeatherXMLRoot.class, response.getEntity().getContent());
				
				this.temperature = results.getTemperature();
				this.humidity = results.getHumidity();
				this.url = results.getUrl();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Errors are printed and swallowed, so callers must check the getters for null.
			e.printStackTrace();
		}
		// Runs after any caught Exception, closing the client's connections.
		httpclient.getConnectionManager().shutdown();
	}
}
