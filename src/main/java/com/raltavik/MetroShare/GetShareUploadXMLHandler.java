/*
 * Uploads one media file for a share post as a multipart POST and keeps the server's raw text
 * reply. UploadMediaPostHandler builds text parts for post ID, user name and media type. It adds
 * the file found from a URI string and sends everything in one request. getSuccess then returns
 * the reply body.
 */
package com.raltavik.MetroShare;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetShareUploadXMLHandler {
	
	/**
	 * The whole response body as text, not parsed; null until a 200 reply arrives.
	 */
	private String success;
	private String img_path;
	
	public String getSuccess() {
		return success;
	}
	
	public String getimgPath() {
		return img_path;
	}
	
	public GetShareUploadXMLHandler() {
		
	}

	public void UploadMediaPostHandler(String t_postid, String t_fromuserid, String t_mediaType, String t_filename, String t_filetype) throws UnsupportedEncodingException, URISyntaxException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost("http://www.radio-host.example/ShareApp/Services/UploadPostMedia.ashx");
		// BROWSER_COMPATIBLE mode writes only each part's name and file name in its headers, as
		// browsers do. The MIME type and charset given to each StringBody therefore only decide
		// how its text is turned into bytes.
		MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("PostID", new StringBody(t_postid, "text/html",
		        Charset.forName("UTF-8")));
		// The user name is URL-encoded before it is wrapped, so "a b" arrives as "a+b" and the
		// server has to decode it; post ID and media type are sent raw.
		entity.addPart("UserName", new StringBody(URLEncoder.encode(t_fromuserid, "UTF-8"), "text/html",
		        Charset.forName("UTF-8")));
		entity.addPart("MediaType", new StringBody(t_mediaType,"text/html",
		        Charset.forName("UTF-8")));
		String multipart = "multipart/form-data";
		if (t_filetype.equals("mpeg")) {
		}

		// Uri.parse followed by toString turns the string back into itself. new URI then rejects
		// it if it is not a valid URI, before any File is made.
		Uri fileUri = Uri.parse(t_filename);
		File file = new File(new URI(fileUri.toString()));
		FileBody fileBody = new FileBody(file, multipart);
		entity.addPart("file", fileBody);

		try {
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			
			
		    // The body is read as one UTF-8 string and kept whole. Any other status leaves success
		    // as it was.
		    if (response.getStatusLine().getStatusCode() == 200) {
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
