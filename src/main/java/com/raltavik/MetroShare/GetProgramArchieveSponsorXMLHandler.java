/*
 * Fetches the sponsor categories for one program-archive tab code and keeps them for the caller.
 * GetSponsorArchivePostHandler posts to an address built from "tc" and the tab code. On a 200
 * reply it parses ProgramArchieveSponsorXMLRoot and stores its list. getResultList returns null
 * until that succeeds.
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

public class GetProgramArchieveSponsorXMLHandler {
	
	private List<ProgramArchieveSponsorCatItem> resultList;
	
	public List<ProgramArchieveSponsorCatItem> getResultList() {
		return resultList;
	}
	
	public GetProgramArchieveSponsorXMLHandler() {
	}
	
	/**
	 * The address builder gets the fixed "tc" first and the tab code second. Errors are printed
	 * and swallowed, so after a failed call the list keeps its earlier value, and callers cannot
	 * tell the two cases apart from the handler.
	 */
	public void GetSponsorArchivePostHandler(String t_tabcode) throws UnsupportedEncodingException {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(Constants.getSponsorArchiveAddress("tc", t_tabcode));


		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				ProgramArchieveSponsorXMLRoot resultObj = serializer.read(ProgramArchieveSponsorXMLRoot.class, response.getEntity().getContent());
				resultList = resultObj.getList();              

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
