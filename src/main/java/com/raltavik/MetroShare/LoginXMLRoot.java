/*
 * Maps the server's <user> login reply through Simple XML. The status, error code, three
 * program_archive_days counts, survey status and survey link are all read from attributes of the
 * root element. Every attribute is optional, so any getter may return null.
 */
package com.raltavik.MetroShare;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="user", strict=false)
public class LoginXMLRoot {
	
	@Attribute(name="status", required=false)
	private String status;
	
	@Attribute(name="error_code", required=false)
	private String error_code;
	
	/**
	 * Each getArchiveDay getter returns the attribute with the same numeric suffix.
	 */
	@Attribute(name="program_archive_days_104", required=false)
	private String program_archive_days_104;
	
	@Attribute(name="program_archive_days_1044", required=false)
	private String program_archive_days_1044;	
	
	@Attribute(name="program_archive_days_997", required=false)
	private String program_archive_days_997;
	
	@Attribute(name="survey_status", required=false)
	private String survey_status;
	
	@Attribute(name="survey_link", required=false)
	private String survey_link;

	
	public String getStatus(){
		return status;
	}
	
	public String getErrorCode(){
		return error_code;
	}
	
	public String getArchiveDay104(){
		return program_archive_days_104;
	}
	
	public String getArchiveDay997(){
		return program_archive_days_997;
	}
	
	public String getArchiveDay1044(){
		return program_archive_days_1044;
	}
	
	public String getSurveyLink(){
		return survey_link;
	}
	
	public String getSurveyStatus(){
		return survey_status;
	}
	


}
