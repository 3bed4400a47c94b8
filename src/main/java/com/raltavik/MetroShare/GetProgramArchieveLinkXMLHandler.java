/*
 * Asks the server for a program archive link for a user, date, time and channel. It keeps the
 * status, error code and URL from the XML reply. Unlike a plain POST, it sends a form-encoded body
 * carrying the password. After the exchange it shuts down the client's connection manager.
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

public class GetProgramArchieveLinkXMLHandler {
	
	private String status;
	private String error_code;
	private String url;
	
	public String getStatus() {
		return status;
	}
	
	public String getError() {
		return error_code;
	}
	
	public String getUrl() {
		return url;
	}
	
	public GetProgramArchieveLinkXMLHandler() {
	}

	/**
	 * The user name is URL-encoded as UTF-8 before it is placed in the address; date, time and
	 * channel go in as given. The password travels only in the request body, as field "pwd".
	 */
	public void GetLinkXMLHandler(String t_username, String t_password, String t_date, String t_time, String t_channel) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(Constants.getProgramArchieveLinkAddress(URLEncoder.encode(t_username, "UTF-8"), t_date, t_time, t_channel));
		// UrlEncodedFormEntity percent-encodes the value in UTF-8, so a password such as "a b&c"
		// is sent as pwd=a+b%26c.
		httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pwd", t_password)), "UTF-8"));


		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();

				ProgramArchieveXMLRoot resultObj = serializer.read(ProgramArchieveXMLRoot.class, response.getEntity().getContent());
				// The three values are stored as reported, so url alone does not show whether the
				// request was accepted; status and error_code carry that.
				status = resultObj.getStatus();              
				error_code = resultObj.getError();
				url = resultObj.getUrl();

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits after the try, and every exception is caught, so this line is reached on success
		// and on each caught failure.
		httpClient.getConnectionManager().shutdown();
	}
}
