/*
 * Holds one persisted link between a source and a target, recording both ends by ids at several
 * levels: team container, container, feature, user story, session, item, and Jira and TFS ids. The
 * class extends BaseEntity and is mapped with Spring Data MongoDB annotations. User, Status,
 * dependency, watcher and conversation fields are stored as DBRef references. Resolved Item
 * objects, ALM ids and the lost flag are @Transient, so they are never stored and stay null after
 * a load until a caller sets them. Most scalar fields carry both @PushField and @GenerateFieldlog,
 * while syncTfs, isManuallyResolved, level and the reference lists carry neither.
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
public class ItemLink extends BaseEntity {

	
	/**
	 * Inside this class the enum only supplies the default for level. Because level is a plain
	 * String, setLevel accepts any text, and the constant names are the values written by default.
	 */
	public enum Level {
		PIBoard, Solution
	}

    //Indicates whether the itemLink needs to be synced to TFS or not
	private Boolean syncTfs = Boolean.FALSE;
	
	@PushField 
	@GenerateFieldlog
	private String type;
	
	@PushField 
	@GenerateFieldlog
	private String title;
	
	@PushField	
	@GenerateFieldlog
	private String status;
	
	@GenerateFieldlog
	@PushField
	@DBRef
	private Status wfStatus;
	
	@PushField
	@GenerateFieldlog
	@DBRef
	private User responsible;
	
	@PushField
	@GenerateFieldlog
	private Date dueDate;
	
	/**
	 * Starts as Boolean.FALSE rather than null, but setIsManuallyResolved can still store null.
	 */
	private Boolean isManuallyResolved = Boolean.FALSE;
	
	@PushField
	@GenerateFieldlog
	@DBRef
	private User reporter;
	
	@PushField
	@GenerateFieldlog
	private String sessionBoardId;

	@PushField
	@GenerateFieldlog
	private String solutionId;

	@PushField	
	@GenerateFieldlog
	private String description;
	
	@PushField
	@GenerateFieldlog
	private String richDescription;
	
	@GenerateFieldlog
	@PushField
	private String sourceTeamContainerId;
	
	@GenerateFieldlog
	@PushField
	private String targetTeamContainerId;
	
	@GenerateFieldlog
	@PushField
	private String sourceContainerId;

	@GenerateFieldlog
	@PushField
	private String targetContainerId;
	
	@GenerateFieldlog
	@PushField
	private String sourceFeatureId;
	
	@GenerateFieldlog
	@PushField
	private String targetFeatureId;
	
	@GenerateFieldlog
	@PushField
	private String sourceUserStoryId;
	
	@GenerateFieldlog
	@PushField
	private String targetUserStoryId;

	/**
	 * Not persisted. A link read from the database has null here until a caller attaches the
	 * resolved Item, so code must check for null before use.
	 */
	@Transient
	private Item sourceItem;

	@Transient
	private Item targetItem;

	/**
	 * This field is package-private, unlike its neighbours, and is stored as a DBRef to a separate
	 * ItemJiraDependency document.
	 */
	@PushField
	@DBRef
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
	
	@GenerateFieldlog
	@PushField
	private String sourceJiraId;
	
	@GenerateFieldlog
	@PushField
	private String targetJiraId;
	
	@GenerateFieldlog
	@PushField
	private String sourceTfsId;
	
	@GenerateFieldlog
	@PushField
	private String targetTfsId;

	/**
	 * Unlike syncTfs and isManuallyResolved, this has no default, so it reads null until setLost
	 * is called. It is also never stored.
	 */
	@Transient
	private Boolean lost;

	/**
	 * Example: Level.PIBoard.toString() yields the constant name, so a new link stores the text
	 * PIBoard.
	 */
	private String level = Level.PIBoard.toString();
	
	
	@GenerateFieldlog
	@PushField
	private Date raisedOn;

	@GenerateFieldlog
	@PushField
	private Date resolvedOn;
	
	/**
	 * A primitive int, so an unset value reads as 0 rather than null.
	 */
	@GenerateFieldlog
	@PushField
	private int customId;

	@PushField
	private String almLinkId;

	/**
	 * The source and target ALM ids are transient and exist only in memory, while almLinkId below
	 * is persisted.
	 */
	@Transient
	private String sourceAlmId;

	@Transient
	private String targetAlmId;

	/**
	 * With lazy = true, Spring Data resolves the referenced conversations on first access instead
	 * of when the link loads. The list starts empty, not null.
	 */
	@DBRef(lazy = true)
	private List<Conversation> conversations = new ArrayList<Conversation>();

	/**
	 * Watchers are resolved eagerly when the link loads. The list starts empty, but setWatcherList
	 * can replace it with null.
	 */
	@DBRef
	private List<Watcher> watcherList = new ArrayList<Watcher>();

	/**
	 * Defaults to true for every new link until setRemoveAlmLink(false) is called.
	 */
	@PushField
	private boolean removeAlmLink=true;

	/**
	 * Any string is accepted here. Forward is only the default.
	 */
	@PushField
	private String lineDirection = "Forward";

	public ItemLink() {
	}

	/**
	 * Passes the id to the BaseEntity constructor, so equals can match this instance against a
	 * loaded link with the same id.
	 */
	public ItemLink(String id) {
		super(id);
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
	 * Links are equal only when both ids are set and equal, so a link whose id is null equals only
	 * itself. The exact-class check keeps subclasses apart.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ItemLink other = (ItemLink) obj;
		if ((this.getId() == null)
				|| (other.getId() == null)
				|| (!this.getId().equals(other.getId()))) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a flat map of eleven keys for row-style output. Values are copied as they stand, so
	 * unset fields appear as keys mapped to null. Referenced users, item ids and lists are left
	 * out.
	 */
	public HashMap<String, ? super Object> toSimpleObject() {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		// id, createdOn and updatedOn are inherited fields read directly from BaseEntity.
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

	public Boolean getIsManuallyResolved() {
		return isManuallyResolved;
	}

	public void setIsManuallyResolved(Boolean isManuallyResolved) {
		this.isManuallyResolved = isManuallyResolved;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it change this link.
	 */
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
	//When No company for Kendis user view 
	public User getResponsible() {
		// For a KENDIS-type responsible user whose company list is rejected by
		// PropertyValidator.isValid or is empty, the getter returns null. Any other user, or null,
		// is returned unchanged. responsible.getUserType() must be non-null when responsible is
		// set.
		if (responsible!=null && User.UserType.KENDIS.toString().equals(responsible.getUserType().toString()) && 
				(!PropertyValidator.isValid(responsible.getUserCompanies()) || responsible.getUserCompanies().size() <= 0)) {
			// The field itself is cleared, not just the returned value, so every later read sees
			// null until setResponsible is called again.
			setResponsible(null);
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

	public void setWfStatus(Status wfStatus) {
		this.wfStatus = wfStatus;
	}

	public String getSourceAlmId() {
		return sourceAlmId;
	}

	public void setSourceAlmId(String sourceAlmId) {
		this.sourceAlmId = sourceAlmId;
	}

	public String getTargetAlmId() {
		return targetAlmId;
	}

	public void setTargetAlmId(String targetAlmId) {
		this.targetAlmId = targetAlmId;
	}

	public String getSourceTfsId() {
		return sourceTfsId;
	}

	public void setSourceTfsId(String sourceTfsId) {
		this.sourceTfsId = sourceTfsId;
	}

	public String getTargetTfsId() {
		return targetTfsId;
	}

	public void setTargetTfsId(String targetTfsId) {
		this.targetTfsId = targetTfsId;
	}

	public String getInitialTargetSprintId() {
		return initialTargetSprintId;
	}

	public void setInitialTargetSprintId(String initialTargetSprintId) {
		this.initialTargetSprintId = initialTargetSprintId;
	}

	public String getRichDescription() {
		return richDescription;
	}

	public void setRichDescription(String richDescription) {
		this.richDescription = richDescription;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	public String getAlmLinkId() {
		return almLinkId;
	}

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

}
