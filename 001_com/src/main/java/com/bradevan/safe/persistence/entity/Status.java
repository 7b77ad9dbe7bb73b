/*
 * Holds one workflow status as a MongoDB-mapped entity: its title, color and category, plus the
 * ids that tie it to a Jira or TFS status, the session and solution it belongs to, and sync flags.
 * Instances come from raw driver documents through the DBObject and BasicDBObject constructors,
 * from explicit values, or from copying another Status. Identity in equals and hashCode comes from
 * the inherited entity state plus item type, Jira issue type, Jira project key, Jira status id and
 * session id, so two statuses with the same title can still differ. toSimpleObject reduces a
 * status to a three-entry map of id, title and category.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.DBUtils;

import java.util.HashMap;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class Status extends BaseEntity  {
	
    /** The title. */
    @PushField
    private String title;
    
    
    /** The color. */
    private String color;
    
    /**
     * Stored as a reference to a separate workflow document; with lazy=true Spring Data resolves
     * it only on first access, so the field may hold a proxy rather than a loaded object.
     */
    @DBRef(lazy=true)
    private WorkFlow workFlow;
    
	
	@DBRef(lazy=true)
	private WorkFlowItemType workFlowItemType;

    /** The category. */
    
    @PushField
    private String category;
    /**
     * Type of status
     * */
    
    private String itemType;

    /** JIRA specific attributes */
    private String jiraProjKey;
    private String jiraIssueTypeId;
    private String jiraStatusId;
    private String jiraStatusCatId;
    private String jiraStatusOriginalCategory;
    
    /**
     * Primitive, so it reads false until set, and no constructor here sets it.
     */
    private boolean updated;
    
    
    /** TFS Specific Attributes */
    private String tfsId;
    private String tfsProject;
    private String tfsProjectId;
    
    
    /**
     * Id that identifies the data of a certain session
     */
    private String sessionId;
    private String solutionId;
    
    private String almId;
    
    @Transient
    private Boolean isDeleted;
    
    private Boolean isDeletedFromAlm;
    
    private Boolean syncRequired;
    
    /**
     * No constructor reads this map; only the setter fills it, and the getter returns the same
     * instance, so changes made through it show in this entity.
     */
    private HashMap<String,String> categoryMappingByCollectionId;
    
    /** constructor */
    public Status() {
    }    
    
    /**
     * @param vo
     */
	public Status(DBObject vo) {
    	// String.valueOf turns a missing _id into the text "null" rather than a null id, and an
    	// ObjectId into its hex text.
    	super(String.valueOf(vo.get("_id")));
    	// Each cast throws ClassCastException if the stored value is not a String, while absent
    	// keys give null. Only these eleven fields besides the id are read, so workflow, TFS id,
    	// original Jira category, solution, ALM and flag fields stay unset.
    	this.title = (String)vo.get("title");
    	this.color = (String)vo.get("color");
    	this.category = (String)vo.get("category");
    	this.itemType = (String)vo.get("itemType");
    	this.jiraProjKey = (String)vo.get("jiraProjKey");
    	this.jiraIssueTypeId = (String)vo.get("jiraIssueTypeId");
    	this.jiraStatusId = (String)vo.get("jiraStatusId");
    	this.jiraStatusCatId = (String)vo.get("jiraStatusCatId"); 
    	this.tfsProject = (String) vo.get("tfsProject");
    	this.tfsProjectId = (String) vo.get("tfsProjectId");
    	this.sessionId = (String) vo.get("sessionId");
    	
    }
    
    
    /** Status constructor */
	public Status(String title, String color, String category, ItemType itemType, String jiraProjKey, String jiraIssueTypeId,
			String jiraStatusId, String jiraStatusCatId) {
		this.title = title;
		this.color = color;
		this.category = category;
		// Only the item type's title is kept, and that title is what equals and hashCode compare;
		// a null item type stays null.
		this.itemType = (itemType == null) ? null : itemType.getTitle();
		this.jiraProjKey = jiraProjKey;
		this.jiraIssueTypeId = jiraIssueTypeId;
		this.jiraStatusId = jiraStatusId;
		this.jiraStatusCatId = jiraStatusCatId;
	}
	
	
	/** 
	 * Returns a string representation of the entity.
	 * @return the string representation
	 * 
	 * */
	@Override
	public String toString() {
		// Appends only non-null fields, each followed by ", " except color; with title "Done" and
		// everything else null the result is "Status [title=Done, ]". TFS, session and flag fields
		// never appear.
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
		// Mixes the same five fields that equals compares into the inherited hash, each step doing
		// result = 31 * result + fieldHash with null counting as 0 and int overflow wrapping; with
		// all five null the result is the inherited hash times 31^5 = 28,629,151.
		final int prime = 31;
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
		if (this == obj) {
			return true;
		}
		// The inherited comparison must pass before any Status field is looked at, so a change to
		// the base equality changes this one too.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof Status)) {
			return false;
		}
		Status other = (Status) obj;
		// The five blocks compare itemType, jiraIssueTypeId, jiraProjKey, jiraStatusId and
		// sessionId, treating two nulls as equal; title, color and category take no part, so
		// renaming a status does not change its equality.
		if (itemType == null) {
			if (other.itemType != null) {
				return false;
			}
		}
		else if (!itemType.equals(other.itemType)) {
			return false;
		}
		if (jiraIssueTypeId == null) {
			if (other.jiraIssueTypeId != null) {
				return false;
			}
		}
		else if (!jiraIssueTypeId.equals(other.jiraIssueTypeId)) {
			return false;
		}
		if (jiraProjKey == null) {
			if (other.jiraProjKey != null) {
				return false;
			}
		}
		else if (!jiraProjKey.equals(other.jiraProjKey)) {
			return false;
		}
		if (jiraStatusId == null) {
			if (other.jiraStatusId != null) {
				return false;
			}
		}
		else if (!jiraStatusId.equals(other.jiraStatusId)) {
			return false;
		}
		if (sessionId == null) {
			if (other.sessionId != null) {
				return false;
			}
		}
		else if (!sessionId.equals(other.sessionId)) {
			return false;
		}
		return true;
	}
    
	public HashMap<String, ? super Object> toSimpleObject() {
		// Null fields become null entries because HashMap accepts null values, so the map always
		// has exactly the keys id, title and category.
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put("id", this.id);
		rowData.put("title", this.title);
		rowData.put("category", this.category);
		return rowData;
    }


	public Status(BasicDBObject object) {
		// getString returns null for an absent key and the toString text of a non-string value.
		// Unlike the DBObject constructor this one also reads the TFS id, original Jira category,
		// solution, ALM id, tenant and rowStatus, but it does not read itemType.
		this.id = DBUtils.getIdFromDBObject(object);
		this.title = object.getString("title");
		this.color = object.getString("color");
	    this.category = object.getString("category");
	    this.jiraProjKey = object.getString("jiraProjKey");
	    this.jiraIssueTypeId = object.getString("jiraIssueTypeId");
	    this.jiraStatusId = object.getString("jiraStatusId");
	    this.jiraStatusCatId = object.getString("jiraStatusCatId");
	    this.jiraStatusOriginalCategory = object.getString("jiraStatusOriginalCategory");
	    this.tfsId = object.getString("tfsId");
	    this.tfsProject = object.getString("tfsProject");
	    this.tfsProjectId = object.getString("tfsProjectId");
	    this.sessionId = object.getString("sessionId");
	    this.solutionId = object.getString("solutionId");
	    this.almId = object.getString("almId");
	    this.tenant = object.getString("tenant");
	    // getInt throws when the key is absent, so containsField guards it and an absent rowStatus
	    // becomes null instead of a number; tenant and rowStatus are inherited fields.
	    this.rowStatus = object.containsField("rowStatus")?object.getInt("rowStatus"):null;
	}


	/**
	 * @param id
	 */
	public Status(String id) {
		super(id);
	}
	
	
	/**
	 * @param id
	 */
	public Status(String id, String title) {
		super(id);
		this.title = title;
	}
	
	
	public Status(Status st) {
		// Copies through setters only the Jira ids, title, color and category. id, itemType,
		// sessionId and the TFS, workflow and flag fields start unset, so the copy need not be
		// equal to st.
		this.setJiraProjKey(st.getJiraProjKey());
		this.setJiraIssueTypeId(st.getJiraIssueTypeId());
		this.setJiraStatusCatId(st.getJiraStatusCatId());
		this.setJiraStatusId(st.getJiraStatusId());
		this.setTitle(st.getTitle());
		this.setColor(st.getColor());
		this.setCategory(st.getCategory());
	}

	/**
	 * @param id
	 */
	public Status(String id, String title, String color) {
		super(id);
		this.title = title;
		this.color = color;
	}


	public Status(String id, String title, String color, String category) {
		super(id);
		this.title = title;
		this.color = color;
		this.category = category;
	}


	public String getTitle() {
		return title;
	}
	

	public void setTitle(String title) {
		this.title = title;
	}
	

	public String getCategory() {
		return category;
	}
	

	public void setCategory(String category) {
		this.category = category;
	}
	

	public String getItemType() {
		return this.itemType;
	}
	

	public void setItemType(String type) {
		this.itemType = type;
	}
	

	public String getColor() {
		return color;
	}
	

	public void setColor(String color) {
		this.color = color;
	}


	public String getJiraProjKey() {
		return jiraProjKey;
	}


	public void setJiraProjKey(String jiraProjKey) {
		this.jiraProjKey = jiraProjKey;
	}


	public String getJiraIssueTypeId() {
		return jiraIssueTypeId;
	}


	public void setJiraIssueTypeId(String jiraIssueTypeId) {
		this.jiraIssueTypeId = jiraIssueTypeId;
	}


	public String getJiraStatusId() {
		return jiraStatusId;
	}


	public void setJiraStatusId(String jiraStatusId) {
		this.jiraStatusId = jiraStatusId;
	}


	public String getJiraStatusCatId() {
		return jiraStatusCatId;
	}


	public void setJiraStatusCatId(String jiraStatusCatId) {
		this.jiraStatusCatId = jiraStatusCatId;
	}


	public WorkFlow getWorkFlow() {
		return workFlow;
	}


	public void setWorkFlow(WorkFlow workflow) {
		this.workFlow = workflow;

	}


	public Boolean getIsDeleted() {
		return isDeleted;
	}


	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}


	public String getSessionId() {
		return sessionId;
	}


	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	public WorkFlowItemType getWorkFlowItemType() {
		return workFlowItemType;
	}


	public void setWorkFlowItemType(WorkFlowItemType workFlowItemType) {
		this.workFlowItemType = workFlowItemType;
	}


	public String getTfsProject() {
		return tfsProject;
	}


	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}


	public String getTfsProjectId() {
		return tfsProjectId;
	}


	public void setTfsProjectId(String tfsProjectId) {
		this.tfsProjectId = tfsProjectId;
	}


	public String getSolutionId() {
		return solutionId;
	}


	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}


	public String getJiraStatusOriginalCategory() {
		return jiraStatusOriginalCategory;
	}


	public void setJiraStatusOriginalCategory(String jiraStatusOriginalCategory) {
		this.jiraStatusOriginalCategory = jiraStatusOriginalCategory;
	}


	public boolean isUpdated() {
		return updated;
	}


	public void setUpdated(boolean updated) {
		this.updated = updated;
	}


	public String getTfsId() {
		return tfsId;
	}


	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}


	public Boolean getIsDeletedFromAlm() {
		return isDeletedFromAlm;
	}


	public void setIsDeletedFromAlm(Boolean isDeletedFromAlm) {
		this.isDeletedFromAlm = isDeletedFromAlm;
	}


	public String getAlmId() {
		return almId;
	}


	public void setAlmId(String almId) {
		this.almId = almId;
	}


	public Boolean getSyncRequired() {
		return syncRequired;
	}


	public void setSyncRequired(Boolean syncRequired) {
		this.syncRequired = syncRequired;
	}


	public HashMap<String,String> getCategoryMappingByCollectionId() {
		return categoryMappingByCollectionId;
	}


	public void setCategoryMappingByCollectionId(HashMap<String,String> categoryMappingByCollectionId) {
		this.categoryMappingByCollectionId = categoryMappingByCollectionId;
	}

}
