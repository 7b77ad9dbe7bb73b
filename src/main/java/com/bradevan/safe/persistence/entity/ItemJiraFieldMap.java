/*
 * Models one Jira field entry: key, value, type, Jira type, display name, plain value, and
 * required, flagged and read-only flags. It is built either directly or from a MongoDB DBObject or
 * BasicDBObject. Identity depends on the key alone, compared without regard to case, and hashCode
 * and equals follow the same rule so that instances behave consistently in hash-based collections.
 * The three public time zone and type maps are marked @Transient and hold request-time data that
 * is never stored.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.annotations.PushField;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.springframework.data.annotation.Transient;

public class ItemJiraFieldMap implements Serializable {
	private static final long serialVersionUID = -2459766884589702843L;
	
	@PushField
	private String key;

	@PushField
	private String value;

	@PushField
	private String type;

	@PushField
	private String jiraType;

	@PushField
	private Boolean isRequired = Boolean.FALSE;


	@PushField
	private Boolean isFlagged = Boolean.FALSE;
	
	@PushField
	private String name;
	
	@PushField
	private String plainValue;
	
	@Transient
	public String clientTimeZone = null;
	
	@Transient
	public Map<String, String> jiraTypes = null;
	
	@Transient
	public Map<String, String> jiraTimeZone = null;
	
	/**
	 * Neither database constructor reads readonly, so objects built from a document always keep
	 * the FALSE default here.
	 */
	@PushField
	private Boolean readonly = Boolean.FALSE;

	public ItemJiraFieldMap() {
		super();
	}

	public ItemJiraFieldMap(String key, String value, String type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	/**
	 * Each key is cast straight to its field type, so a document must hold Strings and Booleans
	 * under these names. A missing isRequired or isFlagged replaces the FALSE default with null.
	 */
	public ItemJiraFieldMap(DBObject dbObject) {
		this.key = (String) dbObject.get("key");
		this.value = (String) dbObject.get("value");
		this.type = (String) dbObject.get("type");
		this.jiraType = (String) dbObject.get("jiraType");
		this.isRequired = (Boolean) dbObject.get("isRequired");
		this.isFlagged =  (Boolean) dbObject.get("isFlagged");
		this.name = (String) dbObject.get("name");
		this.plainValue = (String) dbObject.get("plainValue");
	}

	/**
	 * The overload is chosen by static type. A reference typed BasicDBObject lands here and reads
	 * the same fields as one typed DBObject.
	 */
	public ItemJiraFieldMap(BasicDBObject basicDBObject) {
		this.key = (String) basicDBObject.get("key");
		this.value = (String) basicDBObject.get("value");
		this.type = (String) basicDBObject.get("type");
		this.jiraType = (String) basicDBObject.get("jiraType");
		this.isRequired = (Boolean)basicDBObject.get("isRequired");
		this.isFlagged = (Boolean) basicDBObject.get("isFlagged");
		this.name = (String) basicDBObject.get("name");
		this.plainValue = (String) basicDBObject.get("plainValue");
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		// Example: the keys Summary and SUMMARY both lower-case to summary, so both hash to 31 +
		// "summary".hashCode(). A null key hashes to 31.
		final int prime = 31;
		int result = 1;
		// case-insensitive to stay consistent with equals
		result = prime * result + ((key == null) ? 0 : key.toLowerCase(Locale.ROOT).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if(obj == null)
			return false;
		 // instanceof, rather than an exact class check, lets a subclass instance equal a plain
		 // ItemJiraFieldMap with the same key.
		 if(!(obj instanceof ItemJiraFieldMap))
			 return false;	    	 
		ItemJiraFieldMap other = (ItemJiraFieldMap) obj;
		// Only the key is compared. Two entries with the same key but different values are equal,
		// so adding the second to a HashSet leaves the first in place. Two null keys also count as
		// equal.
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equalsIgnoreCase(other.key))
			return false;
		return true;
	}

	public String getJiraType() {
		return jiraType;
	}

	public void setJiraType(String jiraType) {
		this.jiraType = jiraType;
	}
	
	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	
	public Boolean getIsFlagged() {
		return isFlagged;
	}

	public void setIsFlagged(Boolean isFlagged) {
		this.isFlagged = isFlagged;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlainValue() {
		return plainValue;
	}

	public void setPlainValue(String plainValue) {
		this.plainValue = plainValue;
	}
	
	public String getClientTimeZone() {
		return clientTimeZone;
	}

	public void setClientTimeZone(String clientTimeZone) {
		this.clientTimeZone = clientTimeZone;
	}
	
	public Boolean getReadonly() {
		return readonly;
	}

	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}
	
}
