/*
 * Serializable holder for a backlog item's identifiers on the ALM side and its local key, plus a
 * set of ART ids and three maps of BaseItemLink relations. It has no constructor logic, so every
 * field starts null and is filled only through the setters or, for artIds, by assigning the public
 * field directly.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BacklogItemVO implements Serializable{

	/**
	 * Fixed serialization version; changing it makes streams written with the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5563724495508118929L;
	private String id;
	private String almAccountId;
	private String almItemId;
	private String almKey;
	private String kendisKey;	
	public Set<String> artIds;
	
	/**
	 * The ART map holds a single link per key, while the parent and child maps hold a list per
	 * key, so one key there can point to several related items.
	 */
	private Map<String,BaseItemLink> artRelationMap;
	private Map<String,List<BaseItemLink>> parentRelationMap;
	private Map<String,List<BaseItemLink>> childRelationMap;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAlmAccountId() {
		return almAccountId;
	}
	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}
	public String getAlmItemId() {
		return almItemId;
	}
	public void setAlmItemId(String almItemId) {
		this.almItemId = almItemId;
	}
	public String getAlmKey() {
		return almKey;
	}
	public void setAlmKey(String almKey) {
		this.almKey = almKey;
	}

	public String getKendisKey() {
		return kendisKey;
	}
	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}
	
	public Map<String,BaseItemLink> getArtRelationMap() {
		return artRelationMap;
	}
	public void setArtRelationMap(Map<String,BaseItemLink> artRelationMap) {
		this.artRelationMap = artRelationMap;
	}
	public Map<String,List<BaseItemLink>> getParentRelationMap() {
		return parentRelationMap;
	}
	public void setParentRelationMap(Map<String,List<BaseItemLink>> parentRelationMap) {
		this.parentRelationMap = parentRelationMap;
	}
	public Map<String,List<BaseItemLink>> getChildRelationMap() {
		return childRelationMap;
	}
	public void setChildRelationMap(Map<String,List<BaseItemLink>> childRelationMap) {
		this.childRelationMap = childRelationMap;
	}
}
