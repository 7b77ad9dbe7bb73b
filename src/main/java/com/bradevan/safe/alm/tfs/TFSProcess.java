/*
 * Serializable entity for one process: a tfsId and a name, fields and item types kept as raw
 * strings, a map from item type to icon, and a WorkFlow. It is a plain mutable bean. Each setter
 * replaces its field, and each getter returns the stored reference, so a caller that changes the
 * returned map changes the entity.
 */
package com.bradevan.safe.alm.tfs;

import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.io.Serializable;
import java.util.HashMap;

public class TFSProcess extends BaseEntity implements Serializable{

	private static final long serialVersionUID = 9107155790630311144L;

	private String tfsId;

	private String name;
	
	private String fieldsStr;

	private String itemTypesJSON;
	
	private HashMap<String, String> iconByItemType;
	
	private WorkFlow workFlow;
	
	public TFSProcess() {

	}

	/**
	 * Passes id to the BaseEntity constructor; fieldsStr, itemTypesJSON, iconByItemType and
	 * workFlow stay null until they are set.
	 */
	public TFSProcess(String id, String tfsId, String name) {
		super(id);
		this.name = name;
		this.tfsId = tfsId;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTfsId() {
		return tfsId;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}
	

	public String getFieldsStr() {
		return fieldsStr;
	}

	public void setFieldsStr(String fieldsStr) {
		this.fieldsStr = fieldsStr;
	}

	public String getItemTypesJSON() {
		return itemTypesJSON;
	}

	public void setItemTypesJSON(String itemTypesJSON) {
		this.itemTypesJSON = itemTypesJSON;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public HashMap<String, String> getIconByItemType() {
		return iconByItemType;
	}

	public void setIconByItemType(HashMap<String, String> iconByItemType) {
		this.iconByItemType = iconByItemType;
	}

	public WorkFlow getWorkFlow() {
		return workFlow;
	}

	public void setWorkFlow(WorkFlow workFlow) {
		this.workFlow = workFlow;
	}


}
