/*
 * Link record extending BaseDTO with a URL and a string-to-string sequence map; title and
 * description live in BaseDTO.
 */
package com.bradevan.safe.dto;

import java.util.Map;

public class WorkSpaceLinkDTO extends BaseDTO {
	
	private String url;
	private Map<String, String> sequence;
	
	public WorkSpaceLinkDTO() {
		super();
	}
	
	/**
	 * Routes title and description through the inherited setters, since those fields belong to
	 * BaseDTO.
	 */
	public WorkSpaceLinkDTO(String title, String url, String description) {
		super();
		this.setTitle(title);
		this.url = url;
		this.setDescription(description);
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public void setSequence(Map<String, String> sequence) {
		this.sequence = sequence;		
	}
	
	public Map<String, String> getSequence() {
		return sequence;
	}
	
}
