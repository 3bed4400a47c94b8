/*
 * Fetches a program schedule for one date and channel, along with two codes from the same reply,
 * one for the schedule and one for the archive. A single call to GetProgramTablePostHandler fills
 * all three fields from one ProgramTableXMLRoot, so they always describe the same response.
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

public class GetProgramTableXMLHandler {
	
	private List<ProgramTableItem> resultList;
	/**
	 * Returned by getScheduleCode; null until a fetch succeeds.
	 */
	private String schedule_ac_nielsen_code;
	private String archive_ac_nielsen_code;
	
	public GetProgramTableXMLHandler() {
	
	}
	
	public String getScheduleCode() {
		return schedule_ac_nielsen_code;
	}
	
	public String getArchiveCode() {
		return archive_ac_nielsen_code;
	}
	
	public List<ProgramTableItem> getResultList() {
		return resultList;
	}

	/**
	 * Date and channel go into the address unencoded, after the fixed "tc" argument. Only a 200
	 * reply is parsed. Any failure is printed and leaves the list and both codes from the previous
	 * call.
	 */
	public void GetProgramTablePostHandler(String t_date, String t_channel) throws UnsupportedEncodingException {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		HttpPost httpPost = new HttpPost(Constants.getProgramTimeTable("tc", t_date, t_channel));


		try {
			HttpResponse response = httpClient.execute(httpPost, localContext);

		    if (response.getStatusLine().getStatusCode() == 200) {
				Serializer serializer = new Persister();
				
				ProgramTableXMLRoot resultObj = serializer.read(ProgramTableXMLRoot.class, response.getEntity().getContent());
				
				resultList = resultObj.getList();              
				// The codes are set only after read has returned without throwing, so the list and
				// both codes change together or not at all.
				archive_ac_nielsen_code = resultObj.getAcNielsenCodeProgramArchive();
				schedule_ac_nielsen_code = resultObj.getAcNielsenCodeProgramSchedule();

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
