/*
 * Submits a new post made only of text fields as a multipart POST and keeps the server's raw
 * reply. GetSubmitNewPostResultHandler puts eight form parts into one request to the submit
 * address. On status 200 it stores the UTF-8 body, which getResult returns.
 */
package com.raltavik.MetroShare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetSubmitNewPostXMLHandler {
	
	
	/**
	 * Package-private because it has no modifier. It is null until a 200 reply arrives, and a
	 * later failed call leaves it unchanged.
	 */
	String uploadresult;
	
	public String getResult() {
		return uploadresult;
	}
	
	/**
	 * Every part is built before the try. A null among the URL-encoded arguments therefore throws
	 * NullPointerException from URLEncoder.encode to the caller, before any request is sent.
	 */
	public void GetSubmitNewPostResultHandler(String t_postID, String t_username, String t_type, String t_maincat, String t_subcat, String t_subsubcat, String t_title, String t_content) throws UnsupportedEncodingException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(Constants.getSubmitNewPost());
		MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("PostID", new StringBody(t_postID, "text/html",
		        Charset.forName("UTF-8")));
		// Every text field except PostID and Type is URL-encoded before it is wrapped. A title
		// such as "Hi & bye" is sent as "Hi+%26+bye", so the server must decode it.
		entity.addPart("UserName", new StringBody(URLEncoder.encode(t_username, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("Type", new StringBody(t_type, "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("MainCategory", new StringBody(URLEncoder.encode(t_maincat, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("SubCategory", new StringBody(URLEncoder.encode(t_subcat, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		// t_subsubcat is sent under the part name "Category", while t_subcat goes as "SubCategory"
		// and t_maincat as "MainCategory".
		entity.addPart("Category", new StringBody(URLEncoder.encode(t_subsubcat, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("Title", new StringBody(URLEncoder.encode(t_title, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("Content", new StringBody(URLEncoder.encode(t_content, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		try {
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
			
		    // Only status 200 stores a result, and the body is kept verbatim without parsing.
		    if (response.getStatusLine().getStatusCode() == 200) {
		    	uploadresult = EntityUtils.toString(response.getEntity(), "UTF-8"); 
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
