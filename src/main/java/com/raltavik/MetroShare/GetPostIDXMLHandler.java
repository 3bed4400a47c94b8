/*
 * Sends one empty POST to the new-post-id endpoint and parses the XML reply with Simple XML into
 * PostIDXMLRoot, keeping its getID() value. Any failure is logged and swallowed, and result then
 * stays as it was.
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

/**
 * Asks for the id of a new post. The media upload and the text of the post are then sent under
 * that id.
 */
public class GetPostIDXMLHandler {

	/**
	 * Null until a reply with status 200 is parsed, so the caller must check it before using the
	 * id.
	 */
	private String result;

	public String getResult() {
		return result;
	}

	public void GetPostIDPostHandler() throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(Constants.getNewPostIDAddress());

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

			if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				// A reply that does not match PostIDXMLRoot throws here and is caught below, which
				// leaves result unset.
				PostIDXMLRoot resultObj = serializer.read(PostIDXMLRoot.class, response.getEntity().getContent());
				result = resultObj.getID();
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
