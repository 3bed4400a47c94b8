/*
 * A blocking POST of a comment whose fields all travel in the query string; the raw reply text
 * becomes success. Errors during the request are logged and swallowed, so the caller checks
 * getSuccess afterwards.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetLeaveCommentXMLHandler {

	// The server's answer: "SUCCESS", or a message to show. Null when the call failed.
	private String success;

	public String getSuccess() {
		return success;
	}

	public GetLeaveCommentXMLHandler() {

	}

	/**
	 * Leaves a comment on a post, or a reply to the comment t_commentID ("" for a new comment).
	 * The user name and the text come URL-encoded.
	 */
	public void LeaveCommentPostHandler(String t_postID, String t_username, String t_commentID, String t_content) throws UnsupportedEncodingException, URISyntaxException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		// new URI rejects unencoded characters such as spaces and throws URISyntaxException to the
		// caller before any request is made.
		HttpPost httpPost = new HttpPost(new URI(Constants.getLeaveCommentAddress(t_postID, t_username, t_commentID, t_content)));

		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

			if (response.getStatusLine().getStatusCode() == 200) {
				// Read as text, using UTF-8 when the reply names no charset; a reply other than
				// 200 leaves success unchanged.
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
