/*
 * A blocking POST of one user's rating for a post, with everything carried in the query string;
 * the reply body is kept as text in success. Request and read errors are logged, not thrown.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetRatingUploadXMLHandler {

	// The server's answer: "SUCCESS", or a message to show. Null when the call failed.
	private String success;

	public String getSuccess() {
		return success;
	}

	public GetRatingUploadXMLHandler() {

	}

	public void RatingGetXMLHandler(String t_postID, String t_username, String t_rating) throws UnsupportedEncodingException, URISyntaxException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		// Only the user name is encoded here, since Constants encodes postID and rating. A null
		// username makes URLEncoder throw, and new URI can throw URISyntaxException; both reach
		// the caller.
		HttpPost httpPost = new HttpPost(new URI(Constants.getRatingUploadAddress(t_postID, URLEncoder.encode(t_username, "UTF-8"), t_rating)));

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

			if (response.getStatusLine().getStatusCode() == 200) {
				// Read as text, using UTF-8 when the reply names no charset; a status other than
				// 200 keeps the previous success value.
				success = EntityUtils.toString(response.getEntity(), "UTF-8");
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
