/*
 * Groups configured fields under a template type; the fields are stored as references to their own
 * Fields documents.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class FieldTemplate extends BaseEntity{

	private static final long serialVersionUID = 5745690130711171883L;
	private String type;
	/**
	 * No constructor sets this list, so it is null on a new template until setConfiguredFields is
	 * called.
	 */
	@DBRef
	private List<Fields> configuredFields;
	
	
	public FieldTemplate(){
		
	}
	public FieldTemplate(String id, String type){
		super(id);
		this.type = type;
	}

	public FieldTemplate(String id) {
		super(id);
	}
	public List<Fields> getConfiguredFields() {
		return configuredFields;
	}

	public void setConfiguredFields(List<Fields> configuredFields) {
		this.configuredFields = configuredFields;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
