/*
 * Groups the TFS-side attributes of an item, such as its id, URL, project, item type, iteration
 * and area paths, link type, linked items and raw field values, as a plain value object with no
 * entity base class. Every field carries @PushField. The getters and setters only read and write
 * the fields, so nothing here adds defaults, copying or validation.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.PushField;

import java.util.List;
import java.util.Map;

public class TFSAttributes {
	
	@PushField
	private String tfsFilter;
	@PushField
	private String tfsLinkType;
	@PushField
	private String tfsId;
	@PushField
	private String tfsURL;
	@PushField
	private String tfsProjectId;
	@PushField
	private String tfsProject ;
	@PushField
	private String tfsItemType ;
	@PushField
	private String tfsIterationPath ;
	@PushField
	private String tfsAreaPath ;
	@PushField
	private String tfsItemTypeIcon;
	
	
	/**
	 * Values are typed Object, so callers must cast each entry; the map is stored and returned as
	 * given, not copied.
	 */
	@PushField
	private Map<String, Object> tfsFieldByKey;
	/**
	 * Set independently of tfsFieldByKey, so nothing here keeps the two in step.
	 */
	@PushField
	private List<ItemJiraFieldMap> tfsFieldMap;

	/**
	 * Null until set, as no field here has an initializer, so callers must check before iterating.
	 */
	@PushField
	private List<String> tfsLinkedItems;

	
	public String getTfsFilter() {
		return tfsFilter;
	}

	public void setTfsFilter(String tfsFilter) {
		this.tfsFilter = tfsFilter;
	}

	public String getTfsLinkType() {
		return tfsLinkType;
	}

	public void setTfsLinkType(String tfsLinkType) {
		this.tfsLinkType = tfsLinkType;
	}

	public String getTfsId() {
		return tfsId;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}
    
    public String getTfsURL() {
    	return this.tfsURL;
    }

    public void setTfsURL(String tfsURL) {
    	this.tfsURL = tfsURL;
    }
    
    public String getTfsProjectId() {
    	return this.tfsProjectId;
    }

    public void setTfsProjectId(String tfsProjectId) {
    	this.tfsProjectId = tfsProjectId;
    }

	public String getTfsProject() {
		return tfsProject;
	}

	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}

	public String getTfsItemType() {
		return tfsItemType;
	}

	public void setTfsItemType(String tfsItemType) {
		this.tfsItemType = tfsItemType;
	}

	public String getTfsIterationPath() {
		return tfsIterationPath;
	}

	public void setTfsIterationPath(String tfsIterationPath) {
		this.tfsIterationPath = tfsIterationPath;
	}

	public String getTfsAreaPath() {
		return tfsAreaPath;
	}

	public void setTfsAreaPath(String tfsAreaPath) {
		this.tfsAreaPath = tfsAreaPath;
	}

	public String getTfsItemTypeIcon() {
		return tfsItemTypeIcon;
	}

	public void setTfsItemTypeIcon(String tfsItemTypeIcon) {
		this.tfsItemTypeIcon = tfsItemTypeIcon;
	}

	public Map<String, Object> getTfsFieldByKey() {
		return this.tfsFieldByKey;
	}

	public void setTfsFieldByKey(Map<String, Object> tfsFieldByKey) {
		this.tfsFieldByKey = tfsFieldByKey;
	}

	public List<ItemJiraFieldMap> getTfsFieldMap() {
		return tfsFieldMap;
	}

	public void setTfsFieldMap(List<ItemJiraFieldMap> tfsFieldMap) {
		this.tfsFieldMap = tfsFieldMap;
	}

	public List<String> getTfsLinkedItems() {
		return tfsLinkedItems;
	}

	public void setTfsLinkedItems(List<String> tfsLinkedItems) {
		this.tfsLinkedItems = tfsLinkedItems;
	}
	
}
