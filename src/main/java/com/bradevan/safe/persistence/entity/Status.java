/*
 * A workflow status stored in MongoDB and linked to its Jira and TFS counterparts, which can be
 * built from a raw Mongo document, from explicit values, as a partial copy of another status, or
 * from a Jira issue. Each constructor fills a different subset of fields, so which fields are null
 * depends on how the instance was made. The workflow and item-type links are lazy references,
 * while the item type used in equality is a plain title string. Equality and hashing extend the
 * base entity's with item type, Jira project key, issue type id, status id and session id.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.DBUtils;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@Getter
@Setter
public class Status extends BaseEntity {

	@PushField
	private String title;
		
	private String color;


	/**
	 * Spring Data stores this as a reference and, being lazy, resolves it only on first access
	 * rather than when the status loads.
	 */
	@DBRef(lazy=true)
	private WorkFlow workFlow;
	
	@DBRef(lazy=true)
	private WorkFlowItemType workFlowItemType;
	
	@PushField
	private String category;

	/**
	 * Holds the item type's title, not a reference; the typed constructor converts an ItemType to
	 * its title, and null stays null.
	 */
	private String itemType;



	private String jiraProjKey;

	private String jiraIssueTypeId;

	private String jiraStatusId;

	private String jiraStatusCatId;
	
	private String jiraStatusOriginalCategory;
	
	private boolean updated;

	private String tfsId;
	
	private String tfsProject;
	
	private String tfsProjectId;
		
	private String sessionId;

	private String solutionId;
	
	private String almId;
	
	private Boolean isDeleted;
	
	private Boolean isDeletedFromAlm;
	
	private Boolean syncRequired;
	
	private HashMap<String, String> categoryMappingByCollectionId;

	/** When true the entity interceptors log no activity for this save; not stored. */
	@Transient
	private boolean suspendActivity;

	/**
	 * Builds a new three-key map of id, title and category on each call; null field values are
	 * kept as null entries.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String,? super Object> rowData = new HashMap<String,Object>();
		rowData.put("id", this.id);
		rowData.put("title", this.title);
		rowData.put("category", this.category);
		return rowData;
	}

	public Status() {
	}
	
	/**
	 * Reads each field by key; a missing string key yields null. itemType is not read, so it stays
	 * null and takes part in equality as null.
	 */
	public Status(BasicDBObject object) {
		this.id = DBUtils.getIdFromDBObject(object);
		this.title = object.getString("title");
		this.color = object.getString("color");
		this.category = object.getString("category");
		this.jiraProjKey =  object.getString("jiraProjKey");
		this.jiraIssueTypeId= object.getString("jiraIssueTypeId");
		this.jiraStatusId=  object.getString("jiraStatusId");
		this.jiraStatusCatId= object.getString("jiraStatusCatId");
		this.jiraStatusOriginalCategory =  object.getString("jiraStatusOriginalCategory");
		this.tfsId=  object.getString("tfsId");
		this.tfsProject=  object.getString("tfsProject");
		this.tfsProjectId=  object.getString("tfsProjectId");
		this.sessionId =  object.getString("sessionId");
		this.solutionId = object.getString("solutionId");
		this.almId = object.getString("almId");
		this.tenant = object.getString("tenant");
	// BasicDBObject.getInt throws when the key is absent, so the presence check is needed to leave
	// rowStatus null instead.
	this.rowStatus = object.containsField("rowStatus") ? object.getInt("rowStatus") : null;

	}

    public Status(String id) {
        super(id);
    }
    
    public Status(String id,String title) {
    	super(id);
        this.title = title;
    }

	public Status(String id, String title, String color, String category) {
		super(id);
		this.title = title;
		this.color = color;
		this.category = category;
	}
    
    /**
     * Copies only the Jira ids, title, color and category; id, tenant, itemType and sessionId are
     * not taken from st.
     */
    public Status(Status st) {
		setJiraProjKey(st.getJiraProjKey());
		setJiraIssueTypeId(st.getJiraIssueTypeId());
		setJiraStatusCatId(st.getJiraStatusCatId());
		setJiraStatusId(st.getJiraStatusId());
		setTitle(st.getTitle());
		setColor(st.getColor());
		setCategory(st.getCategory());
	}
    
    
	/**
	 * String.valueOf turns a missing _id into the text "null" rather than a null id, and each cast
	 * throws ClassCastException if the stored value is not a string.
	 */
	public Status(DBObject vo) {
		super(String.valueOf(vo.get("_id")));
		title = (String) vo.get("title");
		color = (String) vo.get("color");
		category = (String) vo.get("category");
		itemType = (String) vo.get("itemType");
		jiraProjKey = (String) vo.get("jiraProjKey");
		jiraIssueTypeId =  (String) vo.get("jiraIssueTypeId");
		jiraStatusId =  (String) vo.get("jiraStatusId");
		jiraStatusCatId =  (String) vo.get("jiraStatusCatId");
		tfsProject= (String) vo.get("tfsProject");
		tfsProjectId= (String) vo.get("tfsProjectId");
		sessionId= (String) vo.get("sessionId");
	}


	public Status(String title,String color,String category,ItemType itemType, String jiraProjKey, String jiraIssueTypeId, String jiraStatusId, String jiraStatusCatId) {
		super();
		this.title = title;
		this.color = color;
		this.category = category;
		// Stores only the title, so two statuses whose item types share a title compare equal on
		// this field.
		this.itemType = (itemType == null) ? null : itemType.getTitle();
		this.jiraProjKey = jiraProjKey;
		this.jiraIssueTypeId = jiraIssueTypeId;
		this.jiraStatusId = jiraStatusId;
		this.jiraStatusCatId = jiraStatusCatId;
	}

	public Status(JiraIssue2 jiraIssue, String tenant) {
		super();
		setSuspendActivity(true);
		this.setSyncRequired(true);
		setJiraProjKey(jiraIssue.projectKey());
		setJiraIssueTypeId(jiraIssue.issueTypeId());
		// The category id can arrive with a decimal suffix, for example "2.0" becomes "2"; replace
		// strips every ".0", so "10.0" becomes "10".
		setJiraStatusCatId(jiraIssue.statusCategory("id").replace(".0", ""));
		setJiraStatusId(jiraIssue.statusId());
		setTitle(jiraIssue.status());
		setCategory(AlmUtils.getMappedStatusCategory(jiraIssue.statusCategory("key")));
		setTenant(tenant);
	}

	@Override
	public String toString() {
		// Appends only non-null fields, each followed by ", " except color; with only title "Done"
		// set the result is "Status [title=Done, ]".
		StringBuilder builder = new StringBuilder();
		builder.append("Status [");
		if (title != null) {
			builder.append("title=");
			builder.append(title);
			builder.append(", ");
		}
		if (itemType != null) {
			builder.append("itemType=");
			builder.append(itemType);
			builder.append(", ");
		}
		if (category != null) {
			builder.append("category=");
			builder.append(category);
			builder.append(", ");
		}
		if (jiraProjKey != null) {
			builder.append("jiraProjKey=");
			builder.append(jiraProjKey);
			builder.append(", ");
		}
		if (jiraIssueTypeId != null) {
			builder.append("jiraIssueTypeId=");
			builder.append(jiraIssueTypeId);
			builder.append(", ");
		}
		if (jiraStatusId != null) {
			builder.append("jiraStatusId=");
			builder.append(jiraStatusId);
			builder.append(", ");
		}
		if (jiraStatusCatId != null) {
			builder.append("jiraStatusCatId=");
			builder.append(jiraStatusCatId);
			builder.append(", ");
		}
		if (color != null) {
			builder.append("color=");
			builder.append(color);
		}
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same five fields that equals compares, on top of the base hash, so equal
		// statuses get equal hash codes.
		int result = super.hashCode();
		result = prime * result + ((itemType == null) ? 0 : itemType.hashCode());
		result = prime * result + ((jiraIssueTypeId == null) ? 0 : jiraIssueTypeId.hashCode());
		result = prime * result + ((jiraProjKey == null) ? 0 : jiraProjKey.hashCode());
		result = prime * result + ((jiraStatusId == null) ? 0 : jiraStatusId.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base check runs before the type check, so a non-Status is rejected either there or
		// by instanceof; fields that are null on both sides count as matching.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Status))
			return false;
		Status other = (Status) obj;
		if (itemType == null) {
			if (other.itemType != null)
				return false;
		} else if (!itemType.equals(other.itemType))
			return false;
		if (jiraIssueTypeId == null) {
			if (other.jiraIssueTypeId != null)
				return false;
		} else if (!jiraIssueTypeId.equals(other.jiraIssueTypeId))
			return false;
		if (jiraProjKey == null) {
			if (other.jiraProjKey != null)
				return false;
		} else if (!jiraProjKey.equals(other.jiraProjKey))
			return false;
		if (jiraStatusId == null) {
			if (other.jiraStatusId != null)
				return false;
		} else if (!jiraStatusId.equals(other.jiraStatusId))
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}
	
}
