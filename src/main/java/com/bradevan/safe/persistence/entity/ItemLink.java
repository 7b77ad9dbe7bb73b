/*
 * Holds one stored link between a source item and a target item, mapped to a MongoDB document
 * through Spring Data annotations. Each side of the link is identified by parallel string ids:
 * team container, container, feature, user story, session, item and external tracker ids. Users,
 * the workflow status, a dependency record, conversations and watchers are held as DBRef
 * references to other documents. Fields marked @Transient are not written to the document and stay
 * at their defaults after loading until other code sets them. Reading the responsible user can
 * clear it, equality depends only on the id, and toSimpleObject flattens a fixed subset of fields
 * into a map.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.annotation.Transient;

@GenerateLog
public class ItemLink extends BaseEntity
{
	/**
	 * Allowed values for the level field, which keeps the constant's toString name rather than the
	 * enum itself; setLevel accepts any text, so nothing limits the field to these two names.
	 */
	public static enum Level{PIBoard,Solution}
	
	/**
	 * Boxed flag defaulting to false; setSyncTfs accepts null, so code that unboxes it must expect
	 * null.
	 */
	private Boolean syncTfs = false;
	@PushField@GenerateFieldlog
	private String type;	
	@PushField @GenerateFieldlog
	private String title;	
	@PushField  @GenerateFieldlog
	private String status;

	/**
	 * Workflow status held as a DBRef to a separate Status document; it is independent of the
	 * free-text status string, and changing one does not touch the other.
	 */
	@GenerateFieldlog
	@PushField  @DBRef
	private Status wfStatus;
	
		/**
		 * Responsible user as a DBRef; getResponsible may set this field to null when it is read,
		 * see there.
		 */
		@PushField @GenerateFieldlog
		@DBRef
		 private User responsible;
		@PushField @GenerateFieldlog
		 private Date dueDate;
	
		 private Boolean isManuallyResolved=false;
		 
		 @PushField @GenerateFieldlog
			@DBRef
			 private User reporter;
		 
	@PushField @GenerateFieldlog
	private String sessionBoardId;
	
	@PushField @GenerateFieldlog
	private String solutionId;

	@PushField @GenerateFieldlog
	private String description;

	@PushField @GenerateFieldlog
	private String richDescription;
	
	@GenerateFieldlog @PushField
	private String sourceTeamContainerId;	

	@GenerateFieldlog @PushField
	private String targetTeamContainerId;
	
	@GenerateFieldlog @PushField
	private String sourceContainerId;	

	@GenerateFieldlog @PushField
	private String targetContainerId;
	
	@GenerateFieldlog @PushField
	private String sourceFeatureId;	

	@GenerateFieldlog @PushField
	private String targetFeatureId;
	
	@GenerateFieldlog @PushField
	private String sourceUserStoryId;	

	@GenerateFieldlog @PushField
	private String targetUserStoryId;
	
	/**
	 * Not persisted, so on a loaded link it is null until other code sets it; targetItem below
	 * behaves the same way.
	 */
	@Transient
	private Item sourceItem;
	
	@Transient
	private Item targetItem;
	
	@PushField  @DBRef
	ItemJiraDependency jiraDependency;	
	
	@GenerateFieldlog
	@PushField
	private String sourceSessionId;
	
	@GenerateFieldlog
	@PushField
	private String targetSessionId;
	
	@GenerateFieldlog
	@PushField
	private String sourceItemId;	
	
	@GenerateFieldlog
	@PushField
	private String targetItemId;	
	
	@GenerateFieldlog
	@PushField
	private String initialTargetSprintId;	
	
		
	@GenerateFieldlog @PushField
	private String sourceJiraId;
	
	@GenerateFieldlog @PushField
	private String targetJiraId;
	
	@GenerateFieldlog @PushField
	private String sourceTfsId;
	
	@GenerateFieldlog @PushField
	private String targetTfsId;	
	
	/**
	 * Transient and boxed, so it is null on every loaded link until set.
	 */
	@Transient
	private Boolean lost;

	/**
	 * Stored as the enum's string name, so a new link starts with "PIBoard".
	 */
	private String level=Level.PIBoard.toString();

	@GenerateFieldlog	@PushField
	private Date raisedOn;

	@GenerateFieldlog	@PushField
	private Date resolvedOn;

	
	
	/**
	 * Primitive int, so an unset value reads as 0 rather than null.
	 */
	@GenerateFieldlog
	@PushField
	private int customId;

	@PushField
	private String almLinkId;

	/**
	 * Transient like targetAlmId, so these ids are not stored, unlike the Jira and TFS ids above.
	 */
	@Transient
	private String sourceAlmId;

	@Transient
	private String targetAlmId;
	
	/**
	 * Lazy DBRef, so Spring Data resolves the referenced Conversation documents only when the list
	 * is first accessed. The list starts empty, so the getter returns null only if the setter was
	 * given null.
	 */
	@DBRef(lazy=true)
	private List<Conversation> conversations=  new ArrayList<Conversation>();
	
	/**
	 * Loaded together with the link, in contrast to the lazy conversations list; it also starts
	 * empty.
	 */
	@DBRef
	private List<Watcher> watcherList=new ArrayList<Watcher>();	
	
	/**
	 * Primitive flag defaulting to true; unlike the boxed flags above, it can never be null.
	 */
	@PushField
	private boolean removeAlmLink = true;	
	
	/**
	 * Free-text direction defaulting to "Forward"; the setter does not check the value.
	 */
	@PushField
	private String lineDirection = "Forward";
	
	@GenerateFieldlog
	@PushField
	private String kendisKey;

	/**
	 * generatedId and nextStateId carry no mapping annotations and are read and written only
	 * through their plain accessors.
	 */
	private String generatedId;

	private String nextStateId;
	
	/**
	 * Leaves every field at its declared default.
	 */
	public ItemLink() {}
    
	/**
	 * Hands the id to the BaseEntity constructor; all other fields keep their defaults.
	 */
	public ItemLink(String id) {
		super(id);		
	}

	public String getGeneratedId() {
		return generatedId;
	}

	public void setGeneratedId(String generatedId) {
		this.generatedId = generatedId;
	}

	public String getNextStateId() {
		return nextStateId;
	}

	public void setNextStateId(String nextStateId) {
		this.nextStateId = nextStateId;
	}
	
	public String getType() {
		return type;
	}
	
	
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getSourceTeamContainerId() {
		return sourceTeamContainerId;
	}
	public void setSourceTeamContainerId(String sourceTeamContainerId) {
		this.sourceTeamContainerId = sourceTeamContainerId;
	}
	
	public String getTargetTeamContainerId() {
		return targetTeamContainerId;
	}
	public void setTargetTeamContainerId(String targetTeamContainerId) {
		this.targetTeamContainerId = targetTeamContainerId;
	}	
	
	public String getStatus() {
		return status;
	}
	
	
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	
	public String getDescription() {
		return description;
	}
	
	

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Links of the same class are equal only when both ids are non-null and equal. If either id
	 * is null they count as unequal, so an unsaved link equals only itself.
	 */
	@Override
	public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance is never equal to a plain ItemLink
        // with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }        
        ItemLink other = (ItemLink) obj;
        if(getId() == null || other.getId() == null || !getId().equals(other.getId())) {
            return false;
        }        
        
        return true;
    }
	
	/**
	 * Builds a new HashMap with eleven fixed keys as a compact view of the link; id, createdOn and
	 * updatedOn are inherited fields. Null values are kept as entries rather than skipped, and the
	 * dates are stored as Date objects without formatting.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object>  rowData =  new HashMap<String, Object>();
		rowData.put("id", this.id);
		rowData.put("title", this.title);
	    rowData.put("status", this.status);
	    rowData.put("type", this.type);
	    rowData.put("raisedOn", this.raisedOn);
	    
	    rowData.put("resolvedOn", this.resolvedOn);
	    rowData.put("createdOn", this.createdOn);
	    rowData.put("updatedOn", this.updatedOn);
	    rowData.put("dueDate", this.dueDate);
	    
	    rowData.put("sourceTeamContainerId", this.sourceTeamContainerId);
	    rowData.put("targetTeamContainerId", this.targetTeamContainerId);
		return rowData;
	}

	
	public ItemJiraDependency getJiraDependency() {
		return jiraDependency;
	}
	public void setJiraDependency(ItemJiraDependency jiraDependency) {
		this.jiraDependency = jiraDependency;
	}
	
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}	
	public Date getRaisedOn() {
		return raisedOn;
	}
	public void setRaisedOn(Date raisedOn) {
		this.raisedOn = raisedOn;
	}
	public Date getResolvedOn() {
		return resolvedOn;
	}
	public void setResolvedOn(Date resolvedOn) {
		this.resolvedOn = resolvedOn;
	}
	public String getSessionBoardId() {
		return sessionBoardId;
	}
	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}	
	
	public String getSourceUserStoryId() {
		return sourceUserStoryId;
	}
	public void setSourceUserStoryId(String sourceUserStoryId) {
		this.sourceUserStoryId = sourceUserStoryId;
	}
	public String getTargetUserStoryId() {
		return targetUserStoryId;
	}
	public void setTargetUserStoryId(String targetUserStoryId) {
		this.targetUserStoryId = targetUserStoryId;
	}
	
	public Item getSourceItem() {
		return sourceItem;
	}
	public void setSourceItem(Item sourceItem) {
		this.sourceItem = sourceItem;
	}
	
	public Item getTargetItem() {
		return targetItem;
	}
	public void setTargetItem(Item targetItem) {
		this.targetItem = targetItem;
	}
	
	/**
	 * Returns the boxed value, which is null only if null was set.
	 */
	public Boolean getIsManuallyResolved() {
		return isManuallyResolved;
	}
	
	public void setIsManuallyResolved(Boolean isManuallyResolved) {
		this.isManuallyResolved = isManuallyResolved;
	}
	public List<Conversation> getConversations() {
		return conversations;
	}
	
	public void setConversations(List<Conversation> conversations) {
		this.conversations = conversations;
	}
	public List<Watcher> getWatcherList() {
		return watcherList;
	}
	public void setWatcherList(List<Watcher> watcherList) {
		this.watcherList = watcherList;
	}
	
	
	public Boolean getSyncTfs() {
		return syncTfs;
	}
	public void setSyncTfs(Boolean syncTfs) {
		this.syncTfs = syncTfs;
	}
	
	public String getSourceFeatureId() {
		return sourceFeatureId;
	}
	public void setSourceFeatureId(String sourceFeatureId) {
		this.sourceFeatureId = sourceFeatureId;
	}
	
	public String getTargetFeatureId() {
		return targetFeatureId;
	}
	public void setTargetFeatureId(String targetFeatureId) {
		this.targetFeatureId = targetFeatureId;
	}
	
	public String getSourceJiraId() {
		return sourceJiraId;
	}
	public void setSourceJiraId(String sourceJiraId) {
		this.sourceJiraId = sourceJiraId;
	}
	
	public String getTargetJiraId() {
		return targetJiraId;
	}
	
	
	
	public void setTargetJiraId(String targetJiraId) {
		this.targetJiraId = targetJiraId;
	}
	
	public String getSourceItemId() {
		return sourceItemId;
	}
	
	
	public void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
	}
	
	public String getTargetItemId() {
		return targetItemId;
	}
	
	public void setTargetItemId(String targetItemId) {
		this.targetItemId = targetItemId;
	}
	
	public Boolean getLost() {
		return lost;
	}
	
	public void setLost(Boolean lost) {
		this.lost = lost;
	}
	
	public String getSourceSessionId() {
		return sourceSessionId;
	}
	public void setSourceSessionId(String sourceSessionId) {
		this.sourceSessionId = sourceSessionId;
	}
	
	public String getTargetSessionId() {
		return targetSessionId;
	}
	public void setTargetSessionId(String targetSessionId) {
		this.targetSessionId = targetSessionId;
	}
	
	public String getSolutionId() {
		return solutionId;
	}
	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}
	
	public String getSourceContainerId() {
		return sourceContainerId;
	}
	public void setSourceContainerId(String sourceContainerId) {
		this.sourceContainerId = sourceContainerId;
	}
	
	public String getTargetContainerId() {
		return targetContainerId;
	}
	public void setTargetContainerId(String targetContainerId) {
		this.targetContainerId = targetContainerId;
	}
	
	/**
	 * Reading has a side effect: when the responsible user's type is KENDIS and its company list
	 * fails PropertyValidator.isValid or is empty, the field is set to null before it is returned.
	 * For example, a KENDIS user with no companies makes this call and every later call return
	 * null, and saving the link afterwards stores no responsible user. Users of any other type are
	 * returned as stored.
	 */
	public User getResponsible() {
		if (responsible!=null && User.UserType.KENDIS.toString().equals(responsible.getUserType().toString()))	{
			if (!PropertyValidator.isValid( responsible.getUserCompanies() ) || responsible.getUserCompanies().size() <= 0	) {	setResponsible(null);	}
		}
		return responsible;
	}
	
	public void setResponsible(User responsible) {
		this.responsible = responsible;
	}
	
	public Date getDueDate() {
		return dueDate;
	}
	
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	public User getReporter() {
		return reporter;
	}
	
	
	public void setReporter(User reporter) {
		this.reporter = reporter;
	}
	
	public Status getWfStatus() {
		return wfStatus;
	}
	
	
	/**
	 * The parameter is called status, but only wfStatus is assigned; the string status field is
	 * left unchanged.
	 */
	public void setWfStatus(Status status) {
		this.wfStatus = status;
	}

	/**
	 * @return the sourceAlmId
	 */
	public String getSourceAlmId() {
		return sourceAlmId;
	}

	/**
	 * @param sourceAlmId the sourceAlmId to set
	 */
	public void setSourceAlmId(String sourceAlmId) {
		this.sourceAlmId = sourceAlmId;
	}

	/**
	 * @return the targetAlmId
	 */
	public String getTargetAlmId() {
		return targetAlmId;
	}

	/**
	 * @param targetAlmId the targetAlmId to set
	 */
	public void setTargetAlmId(String targetAlmId) {
		this.targetAlmId = targetAlmId;
	}

	/**
	 * @return the sourceTfsId
	 */
	public String getSourceTfsId() {
		return sourceTfsId;
	}

	/**
	 * @param sourceTfsId the sourceTfsId to set
	 */
	public void setSourceTfsId(String sourceTfsId) {
		this.sourceTfsId = sourceTfsId;
	}

	/**
	 * @return the targetTfsId
	 */
	public String getTargetTfsId() {
		return targetTfsId;
	}

	/**
	 * @param targetTfsId the targetTfsId to set
	 */
	public void setTargetTfsId(String targetTfsId) {
		this.targetTfsId = targetTfsId;
	}

	/**
	 * @return the initialTargetSprintId
	 */
	public String getInitialTargetSprintId() {
		return initialTargetSprintId;
	}

	/**
	 * @param initialTargetSprintId the initialTargetSprintId to set
	 */
	public void setInitialTargetSprintId(String initialTargetSprintId) {
		this.initialTargetSprintId = initialTargetSprintId;
	}

	/**
	 * @return the richDescription
	 */
	public String getRichDescription() {
		return richDescription;
	}

	/**
	 * @param richDescription the richDescription to set
	 */
	public void setRichDescription(String richDescription) {
		this.richDescription = richDescription;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	/**
	 * @return the almLinkId
	 */
	public String getAlmLinkId() {
		return almLinkId;
	}

	/**
	 * @param almLinkId the almLinkId to set
	 */
	public void setAlmLinkId(String almLinkId) {
		this.almLinkId = almLinkId;
	}

	public boolean isRemoveAlmLink() {
		return removeAlmLink;
	}

	public void setRemoveAlmLink(boolean removeAlmLink) {
		this.removeAlmLink = removeAlmLink;
	}

	public String getLineDirection() {
		return lineDirection;
	}

	public void setLineDirection(String lineDirection) {
		this.lineDirection = lineDirection;
	}

	public String getKendisKey() {
		return kendisKey;
	}

	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}
}
