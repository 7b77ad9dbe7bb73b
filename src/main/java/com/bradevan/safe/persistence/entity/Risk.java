/*
 * Maps a risk to a MongoDB document, holding its text, matrix coordinates, dates and people beside
 * link, ALM and Jira state. @Transient fields live only on the in-memory object and are never
 * saved, and @DBRef fields hold references to separate documents. toSimpleObject builds a small
 * map of key identifiers. linkJiraId and unLinkJiraId maintain the linked Jira id set, and removal
 * also drops the id from linkedItemsById. adjustLinkedItemIds copies valid ObjectId keys from
 * linkedItemsById into linkedItemsIds and then always calls simplifyCustomValues, which flattens
 * Jira field values to text through JiraUtils.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Jackson skips unknown properties in incoming JSON instead of failing deserialization.
 */
@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
@CompoundIndexes({
    // Ascending compound index on the riskRegisterId and tenant keys, created with MongoDB's
    // background option.
    @CompoundIndex(name = "riskRegisterId_1_tenant_1", def = "{'riskRegisterId': 1, 'tenant': 1}", background = true)
})
public class Risk extends BaseEntity{

	// Not saved to MongoDB, so it is null on every freshly loaded risk until setAppUrl is called.
	@Transient
	private String appUrl;
	@PushField
	private Integer riskNumber;
	@GenerateFieldlog
	@PushField
	private String riskTitle;
	@GenerateFieldlog
	private String riskDesc;
	@GenerateFieldlog
	private String mitigationActions;
	// Starts true on every new object; because it is a Boolean, it can also be set to null.
	private Boolean notifyWatchers = true;
	
	@DBRef
	private RiskRegister riskRegister;

	// Full Item objects are never saved here; only the ids in linkedItemsIds persist.
	@PushField
	@Transient
	private List<Item> linkedItems = new ArrayList<>();

	// Never saved, and the stored conversationCount is separate; this class does not update the
	// count from this list.
	@Transient
	private List<Conversation> conversations = new ArrayList<>();
	
	@PushField
	@GenerateFieldlog
	private List<String> linkedItemsIds;

	// Keyed by linked item id: adjustLinkedItemIds reads its keys and unLinkJiraId removes from
	// it, but no method in this class reads the values.
	private Map<String, Object> linkedItemsById;

	// Each watcher is stored as a reference. The list starts empty, so getWatcherList does not
	// return null on a new object.
	@DBRef
	private List<Watcher> watcherList = new ArrayList<>();

	private List<ExternalLink> externalLinks = new ArrayList<>();

	@PushField
	private List<BoardTeam> boardTeams;

	@PushField
	private List<BoardSprints> boardSprints;
	
	@PushField
	private List<Map> linkedPiBoards;
	
	@PushField
	private List<Map> linkedSolutionBoards;
	
	@PushField
	private List<Map> linkedOrgCollections;
	
	// No @DBRef, so the coordinate is embedded in the risk document; probability below works the
	// same way.
	@GenerateFieldlog
	private RiskMatrixCoordinate impact;

	// Stored as a reference; toSimpleObject exposes only its id and title.
	@GenerateFieldlog
	@PushField
	@DBRef
	private Status status;

	@GenerateFieldlog
	private RiskMatrixCoordinate probability;

	@PushField
	@GenerateFieldlog
	private Date raisedDate;
	
	@PushField
	@GenerateFieldlog
	private Date resolutionDate;

	@PushField
	private Double sequence;

	@GenerateFieldlog
	@DBRef
	private User responsible;

	private Map<String, Object> fields;

	private Map<String, String> activeBoardIds;

	private Integer conversationCount = 0;

	// Package-private rather than private, so other classes in this package can read it directly;
	// the same holds for jiraAttributes.
	@PushField
	TFSAttributes tfsAttributes;

	@PushField
	JiraAttributes jiraAttributes;

	@PushField
	private String almId;

	@PushField
	private Boolean errorInAlmSync = false;

	@PushField
	private String almErrorMessage;
	
	@PushField
	@DBRef
	private User fetchedBy;

	// Primitive and transient, so it is false on every new or loaded risk until set.
	@Transient
	private boolean sendToAlm = false;
	
	// Transient and boxed, so getIsNew returns null unless a caller has set it.
	@Transient
	private Boolean isNew;
	@Transient
	private String unLinkedId;
	
	/**
	 * AI Tracing: Unique identifier linking this entity to AI generation traces.
	 */
	@Transient
	private String aiTraceId;
	
	/**
	 * AI Traceability: Original LLM-generated content before any user edits.
	 * Key = field name (e.g., "riskDesc", "riskTitle"), Value = original generated text.
	 */
	@Transient
	private Map<String, String> aiOriginalContent;

	public Risk() {

	}

	public Risk(String id) {
		super(id);
	}

	// Sets createdOn to the current time and createdBy to the user's name; both fields are
	// inherited from BaseEntity. A null user still gets createdOn but leaves createdBy as it was.
	public Risk(String id, User createdBy) {
		super(id);
		this.createdOn = new Date();
		if(createdBy != null) {
			this.createdBy = createdBy.getUserName();
		}
	}

	// Builds a fresh HashMap on each call. The keys id, riskNumber and riskTitle are always put,
	// even when null, while status, tfsAttributes and jiraAttributes appear only when
	// PropertyValidator.isValid accepts them. For example, a risk with a status and no Jira or TFS
	// data yields exactly the keys status, id, riskNumber and riskTitle, with status itself a map
	// of id and title.
	public Map<String, Object> toSimpleObject() {
		HashMap<String, Object> simpleObject = new HashMap<>();
		if (PropertyValidator.isValid(this.status)) {
			// The local name status shadows the field, which is why the field is reached through
			// this.status.
			HashMap<String, String> status = new HashMap<>();
			status.put("id", this.status.getId());
			status.put("title", this.status.getTitle());
			simpleObject.put("status", status);
		}
		simpleObject.put("id", this.id);
		simpleObject.put("riskNumber", this.riskNumber);
		simpleObject.put("riskTitle", this.riskTitle);

		if (PropertyValidator.isValid(this.tfsAttributes)) {
			HashMap<String, Object> tfsAttrib = new HashMap<>();
			tfsAttrib.put("tfsId", this.tfsAttributes.getTfsId());
			tfsAttrib.put("tfsURL", this.tfsAttributes.getTfsURL());
			tfsAttrib.put("tfsItemTypeIcon", this.tfsAttributes.getTfsItemTypeIcon());
			simpleObject.put("tfsAttributes", tfsAttrib);
		}
		if (PropertyValidator.isValid(this.jiraAttributes)) {
			HashMap<String, Object> jiraAttrib = new HashMap<>();
			jiraAttrib.put("jiraId", this.jiraAttributes.getJiraId());
			jiraAttrib.put("jiraKey", this.jiraAttributes.getJiraKey());
			jiraAttrib.put("url", this.jiraAttributes.getUrl());
			jiraAttrib.put("jiraIssueTypeId", this.jiraAttributes.getJiraIssueTypeId());
			simpleObject.put("jiraAttributes", jiraAttrib);
		}
		return simpleObject;
	}

	// Does nothing when jiraAttributes is null. The set is created on first use, and as a HashSet
	// it ignores a repeated id. Unlike unLinkJiraId, this method leaves linkedItemsById untouched.
	public void linkJiraId(String jiraId) {
		if (jiraAttributes != null) {
			if (jiraAttributes.getJiraLinkedItems() == null) {
				jiraAttributes.setJiraLinkedItems(new HashSet<String>());
			}
			jiraAttributes.getJiraLinkedItems().add(jiraId);
		}
	}

	// The two removals are guarded separately, so a risk without Jira attributes still has the id
	// removed from linkedItemsById.
	public void unLinkJiraId(String jiraId) {
		if (jiraAttributes != null && jiraAttributes.getJiraLinkedItems() != null) {
			jiraAttributes.getJiraLinkedItems().remove(jiraId);
		}
		if(this.linkedItemsById != null) {
			this.linkedItemsById.remove(jiraId);
		}
	}
	
	public Integer getRiskNumber() {
		return riskNumber;
	}

	public void setRiskNumber(Integer riskNumber) {
		this.riskNumber = riskNumber;
	}

	public String getRiskDesc() {
		return riskDesc;
	}

	public void setRiskDesc(String riskDesc) {
		this.riskDesc = riskDesc;
	}

	public RiskRegister getRiskRegister() {
		return riskRegister;
	}

	// Returns the stored list itself, so changes made through it alter the entity.
	public List<Watcher> getWatcherList() {
		return watcherList;
	}

	public void setWatcherList(List<Watcher> watcherList) {
		this.watcherList = watcherList;
	}

	public String getMitigationActions() {
		return mitigationActions;
	}

	public void setMitigationActions(String mitigationActions) {
		this.mitigationActions = mitigationActions;
	}

	public void setRiskRegister(RiskRegister riskRegister) {
		this.riskRegister = riskRegister;
	}

	public Integer getConversationCount() {
		return conversationCount;
	}

	public void setConversationCount(Integer conversationCount) {
		this.conversationCount = conversationCount;
	}

	public List<String> getLinkedItemsIds() {
		return linkedItemsIds;
	}

	public void setLinkedItemsIds(List<String> linkedItemsIds) {
		this.linkedItemsIds = linkedItemsIds;
	}

	public List<ExternalLink> getExternalLinks() {
		return externalLinks;
	}

	public void setExternalLinks(List<ExternalLink> externalLinks) {
		this.externalLinks = externalLinks;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getRiskTitle() {
		return riskTitle;
	}

	public void setRiskTitle(String riskTitle) {
		this.riskTitle = riskTitle;
	}

	public List<Item> getLinkedItems() {
		return linkedItems;
	}

	public void setLinkedItems(List<Item> linkedItems) {
		this.linkedItems = linkedItems;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getRaisedDate() {
		return raisedDate;
	}

	public void setRaisedDate(Date raisedDate) {
		this.raisedDate = raisedDate;
	}

	public RiskMatrixCoordinate getImpact() {
		return impact;
	}

	public void setImpact(RiskMatrixCoordinate impact) {
		this.impact = impact;
	}

	public RiskMatrixCoordinate getProbability() {
		return probability;
	}

	public void setProbability(RiskMatrixCoordinate probability) {
		this.probability = probability;
	}
	public Date getResolutionDate() {
		return resolutionDate;
	}

	public void setResolutionDate(Date resolutionDate) {
		this.resolutionDate = resolutionDate;
	}

	public User getResponsible() {
		return responsible;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}

	public void setConversations(List<Conversation> conversations) {
		this.conversations = conversations;
	}

	public void setResponsible(User responsible) {
		this.responsible = responsible;
	}

	public Boolean getNotifyWatchers() {
		return notifyWatchers;
	}

	public void setNotifyWatchers(Boolean notifyWatchers) {
		this.notifyWatchers = notifyWatchers;
	}

	public Map<String, Object> getLinkedItemsById() {
		return linkedItemsById;
	}

	public void setLinkedItemsById(Map<String, Object> linkedItemsById) {
		this.linkedItemsById = linkedItemsById;
	}
	public List<BoardTeam> getBoardTeams() {
		return boardTeams;
	}

	public void setBoardTeams(List<BoardTeam> boardTeams) {
		this.boardTeams = boardTeams;
	}

	public List<BoardSprints> getBoardSprints() {
		return boardSprints;
	}

	public void setBoardSprints(List<BoardSprints> boardSprints) {
		this.boardSprints = boardSprints;
	}

	// Example: linkedItemsIds holds A, and linkedItemsById has keys A, B and PROJ-1, where A and B
	// are 24-digit hex ids. A is already listed and PROJ-1 fails ObjectId.isValid, so only B is
	// appended, giving A, B. Appended keys follow the map's key order, and the list is changed in
	// place. simplifyCustomValues runs whether or not anything was merged.
	public void adjustLinkedItemIds() {
		if (PropertyValidator.isValid(this.linkedItemsById)) {
			// A null list is replaced with an empty one first, so the existing ids can be scanned
			// and new ones appended.
			if (this.linkedItemsIds == null) {
				this.linkedItemsIds = new ArrayList<String>();
			}
			// Existing ids go into a map used as a set, so each key check is a lookup rather than
			// a scan of the list, and ids already listed are not added twice.
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			for (int i = 0; i < this.linkedItemsIds.size(); i++) {
				map.put(this.linkedItemsIds.get(i), true);
			}
			Set<String> ids = this.linkedItemsById.keySet();
			for (String id : ids) {
				if (!map.containsKey(id) && ObjectId.isValid(id)) {
					this.linkedItemsIds.add(id);
				}
			}
		}
		this.simplifyCustomValues();
	}
	
	// Runs only when jiraAttributes and its jiraFieldByKey map are both present. It passes a new
	// empty map into JiraUtils.simplifyCustomValues along with the Jira field map and a date
	// pattern with milliseconds and a zone offset. It then stores that map as jiraFieldTextByKey,
	// replacing the previous map rather than merging into it.
	public void simplifyCustomValues() {
		if (this.getJiraAttributes() != null && this.getJiraAttributes().getJiraFieldByKey() != null) {
			Map<String, String> plainFields = new HashMap<String, String>();
			JiraUtils.simplifyCustomValues(this.id, "", plainFields, this.getJiraAttributes().getJiraFieldByKey(), null, null, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			this.getJiraAttributes().setJiraFieldTextByKey(plainFields);
		}
	}

	public Map<String, String> getActiveBoardIds() {
		return activeBoardIds;
	}

	public void setActiveBoardIds(Map<String, String> activeBoardIds) {
		this.activeBoardIds = activeBoardIds;
	}

	public String getAlmId() {
		return almId;
	}

	public void setAlmId(String almId) {
		this.almId = almId;
	}

	public Boolean getErrorInAlmSync() {
		return errorInAlmSync;
	}

	public void setErrorInAlmSync(Boolean errorInAlmSync) {
		this.errorInAlmSync = errorInAlmSync;
	}

	public String getAlmErrorMessage() {
		return almErrorMessage;
	}

	public void setAlmErrorMessage(String almErrorMessage) {
		this.almErrorMessage = almErrorMessage;
	}

	public User getFetchedBy() {
		return fetchedBy;
	}

	public void setFetchedBy(User fetchedBy) {
		this.fetchedBy = fetchedBy;
	}

	// Open map of extra values; this class neither reads nor validates its entries.
	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}
	
	public List<Map> getLinkedPiBoards() {
		return linkedPiBoards;
	}

	public void setLinkedPiBoards(List<Map> linkedPiBoards) {
		this.linkedPiBoards = linkedPiBoards;
	}

	public List<Map> getLinkedSolutionBoards() {
		return linkedSolutionBoards;
	}

	public void setLinkedSolutionBoards(List<Map> linkedSolutionBoards) {
		this.linkedSolutionBoards = linkedSolutionBoards;
	}

	public List<Map> getLinkedOrgCollections() {
		return linkedOrgCollections;
	}

	public void setLinkedOrgCollections(List<Map> linkedOrgCollections) {
		this.linkedOrgCollections = linkedOrgCollections;
	}

	public TFSAttributes getTfsAttributes() {
		return tfsAttributes;
	}

	public void setTfsAttributes(TFSAttributes tfsAttributes) {
		this.tfsAttributes = tfsAttributes;
	}
	
	// Transient, so the flag is lost when the risk is saved and read back.
	public boolean isSendToAlm() {
		return sendToAlm;
	}

	public void setSendToAlm(boolean sendToAlm) {
		this.sendToAlm = sendToAlm;
	}

	public Boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}
	public JiraAttributes getJiraAttributes() {
		return jiraAttributes;
	}

	public void setJiraAttributes(JiraAttributes jiraAttributes) {
		this.jiraAttributes = jiraAttributes;
	}
	
	public String getUnLinkedId() {
		return unLinkedId;
	}

	public void setUnLinkedId(String unLinkedId) {
		this.unLinkedId = unLinkedId;
	}
	
	public Double getSequence() {
		return sequence;
	}

	public void setSequence(Double sequence) {
		this.sequence = sequence;
	}
	
	public String getAiTraceId() {
		return aiTraceId;
	}

	public void setAiTraceId(String aiTraceId) {
		this.aiTraceId = aiTraceId;
	}
	
	// Returns the map itself, not a copy, so edits made through it change the entity.
	public Map<String, String> getAiOriginalContent() {
		return aiOriginalContent;
	}

	public void setAiOriginalContent(Map<String, String> aiOriginalContent) {
		this.aiOriginalContent = aiOriginalContent;
	}
	
}
