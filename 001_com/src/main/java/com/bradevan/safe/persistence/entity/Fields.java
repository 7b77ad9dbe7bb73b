/*
 * Holds the definition of one configurable field: its code, title, type, options, flags and
 * display settings, mapped through Spring Data MongoDB. A field can act as a group whose member
 * fields sit in groupFields as references, so groups nest as a tree of separate documents. Both
 * full constructors set the same properties, and one also sets column width. Anything they skip
 * keeps its initializer, so sequence is stamped at creation and columnWidth stays 0.
 */
package com.bradevan.safe.persistence.entity;

import java.util.HashMap;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class Fields extends BaseEntity{

	private static final long serialVersionUID = 5381528925568186597L;
	
	public Fields(){
		
	}
	
	/**
	 * Leaves columnWidth at 0 and sequence at its creation stamp; description, allowedObjects,
	 * moduleContexts and maxValue stay null.
	 */
	public Fields(String code, String title, String type, List<String> options, Boolean isUserDefined, Boolean isRequired,
			Boolean isMultipleUserAllowed, Boolean isGroup, List<Fields> groupFields, String dependantOn, String icon) {
		
		super();
		this.code = code;
		this.title = title;
		this.type = type;
		this.options = options;
		this.isUserDefined = isUserDefined;
		this.isRequired = isRequired;
		this.isMultipleUserAllowed = isMultipleUserAllowed;
		this.isGroup = isGroup;
		this.groupFields = groupFields;
		this.dependantOn = dependantOn;
		this.icon = icon;
	}
	
	
	/**
	 * Same as the shorter constructor but also sets columnWidth; the int parameter means a width
	 * is always passed here, 0 included.
	 */
	public Fields(String code, String title, String type, List<String> options, Boolean isUserDefined,
			Boolean isRequired, Boolean isMultipleUserAllowed, Boolean isGroup, List<Fields> groupFields,
			String dependantOn, int columnWidth , String icon) {
		super();
		this.code = code;
		this.title = title;
		this.type = type;
		this.options = options;
		this.isUserDefined = isUserDefined;
		this.isRequired = isRequired;
		this.isMultipleUserAllowed = isMultipleUserAllowed;
		this.isGroup = isGroup;
		this.groupFields = groupFields;
		this.dependantOn = dependantOn;
		this.columnWidth = columnWidth;
		this.icon = icon;
	}

	private String title;
	private String type;
	private String description;
	private List<String> options;
	private List<HashMap<String,String>> allowedObjects;
	private List<Context> moduleContexts;
	private String maxValue;
	/**
	 * Stamped at creation: nanoTime is divided as a long before boxing, so the fraction is
	 * dropped, e.g. 123456789012 ns gives 1234567.0. Values never fall within one JVM run, but
	 * objects made under 100 microseconds apart get equal values.
	 */
	private Double sequence = Double.valueOf(System.nanoTime()/100000);
	/**
	 * The flags are boxed and stay null unless set, so check for null before unboxing.
	 */
	private Boolean isUserDefined;
	private Boolean isRequired;
	private Boolean isMultipleUserAllowed;
	private Boolean isGroup;
	/**
	 * Each group member is stored as a reference to its own Fields document rather than embedded,
	 * so members are not saved along with this one.
	 */
	@DBRef
	private List<Fields> groupFields;
	private String dependantOn;
	private String code;
	/**
	 * Primitive, so it is never null; 0 means no width was given.
	 */
	private int columnWidth = 0;
	private String icon;
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<String> getOptions() {
		return options;
	}
	public void setOptions(List<String> options) {
		this.options = options;
	}
	
	
	public Double getSequence() {
		return sequence;
	}
	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}
	public Boolean getIsUserDefined() {
		return isUserDefined;
	}
	public void setIsUserDefined(Boolean isUserDefined) {
		this.isUserDefined = isUserDefined;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Boolean getIsMultipleUserAllowed() {
		return isMultipleUserAllowed;
	}

	public void setIsMultipleUserAllowed(Boolean isMultipleUserAllowed) {
		this.isMultipleUserAllowed = isMultipleUserAllowed;
	}
	public String getDependantOn() {
		return dependantOn;
	}
	public void setDependantOn(String dependantOn) {
		this.dependantOn = dependantOn;
	}

	public List<Fields> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(List<Fields> groupFields) {
		this.groupFields = groupFields;
	}

	public Boolean getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(Boolean isGroup) {
		this.isGroup = isGroup;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	/**
	 * Takes a boxed Integer but stores an int, so passing null throws NullPointerException on
	 * unboxing.
	 */
	public void setColumnWidth(Integer columnWidth) {
		this.columnWidth = columnWidth;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public List<Context> getModuleContexts() {
		return moduleContexts;
	}


	public void setModuleContexts(List<Context> moduleContexts) {
		this.moduleContexts = moduleContexts;
	}


	public String getMaxValue() {
		return maxValue;
	}


	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}


	public List<HashMap<String, String>> getAllowedObjects() {
		return allowedObjects;
	}


	public void setAllowedObjects(List<HashMap<String, String>> allowedObjects) {
		this.allowedObjects = allowedObjects;
	}

		

}
