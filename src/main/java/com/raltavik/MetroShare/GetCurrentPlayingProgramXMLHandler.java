/*
 * A blocking request for a channel's now-playing state: one POST with the query in the address,
 * whose XML reply Simple XML parses into CurrentPlayingProgramXMLRoot; the status is kept for
 * getStatus. All request and parse errors are logged and swallowed, so callers learn of a failure
 * only through the status.
 */
package com.raltavik.MetroShare;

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
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GetCurrentPlayingProgramXMLHandler {

	/**
	 * Null until a reply with status 200 is parsed; a later failed call leaves the previous value
	 * in place.
	 */
	private String status;

	public String getStatus() {
		return status;
	}

	public void GetCurrProgramXMLGetHandler(String t_channel, String t_lang) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		// The channel is encoded here because the address builder encodes only lang; a null
		// t_channel makes URLEncoder throw before any request is sent.
		HttpPost httpPost = new HttpPost(Constants.getCurrentPlayingAddress(URLEncoder.encode(t_channel, "UTF-8"), t_lang));

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

			if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				CurrentPlayingProgramXMLRoot resultObj = serializer.read(CurrentPlayingProgramXMLRoot.class, response.getEntity().getContent());
				status = resultObj.getStatus();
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
