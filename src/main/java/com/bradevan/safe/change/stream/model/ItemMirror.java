package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemType;

import java.util.List;
import java.util.Map;

/**
 * Plain holder for an item's fields. It has no logic beyond get and set, and every field except
 * storyPoints starts as null.
 */
public class ItemMirror extends BaseEntityMirror {

	private String title;
	private String type;
	/**
	 * Starts at 0 so an item never given points reads as zero, not null. setStoryPoints(null)
	 * still stores null, so readers cannot rely on a non-null value.
	 */
	private Double storyPoints = 0D;
	private StatusMirror status;
	/**
	 * The parent is another ItemMirror held by reference. Nothing here checks the parent chain for
	 * a loop, so code that walks parents has to bound the walk itself.
	 */
	private ItemMirror parent;
	private String jiraId;
	private String tfsId;
	private String tfsProjectId;
	private String tfsProject;
	private String tfsItemType;
	private String tfsAreaPath;
	private String tfsIterationPath;
	private String almId;
	private String kendisKey;
	private String jiraKey;
	private String jiraProjectKey;
	/**
	 * Lists and maps are stored as passed in, and the getters return that same object. A caller
	 * that changes a returned collection changes this mirror too.
	 */
	private List<ItemLink> itemLinks;
	private List<SessionBoardMirror> sessionBoards;
	private List<TeamContainerMirror> teamContainers;
	/**
	 * issueType and itemType are set on their own. Nothing here keeps them consistent with each
	 * other or with the type string.
	 */
	private IssueType issueType;
	private List<ItemJiraFieldMap> jiraFieldMap;
	/**
	 * Values are untyped Objects, so readers must check or cast each entry. A key that is absent
	 * gives null from the map.
	 */
	private Map<String, Object> jiraFieldByKey;
	private Map<String, Object> tfsFieldByKey;
	/**
	 * The TFS field list uses the same ItemJiraFieldMap entry type as the Jira list, so both lists
	 * can be handled by the same code.
	 */
	private List<ItemJiraFieldMap> tfsFieldMap;
	private ItemType itemType;
	private String originItemId;

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the storyPoints
	 */
	public Double getStoryPoints() {
		return storyPoints;
	}
	/**
	 * @param storyPoints the storyPoints to set
	 */
	public void setStoryPoints(Double storyPoints) {
		this.storyPoints = storyPoints;
	}
	/**
	 * @return the status
	 */
	public StatusMirror getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(StatusMirror status) {
		this.status = status;
	}
	/**
	 * @return the parent
	 */
	public ItemMirror getParent() {
		return parent;
	}
	/**
	 * @param parent the parent to set
	 */
	public void setParent(ItemMirror parent) {
		this.parent = parent;
	}
	/**
	 * @return the jiraId
	 */
	public String getJiraId() {
		return jiraId;
	}
	/**
	 * @param jiraId the jiraId to set
	 */
	public void setJiraId(String jiraId) {
		this.jiraId = jiraId;
	}
	/**
	 * @return the tfsId
	 */
	public String getTfsId() {
		return tfsId;
	}
	/**
	 * @param tfsId the tfsId to set
	 */
	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}
	/**
	 * @return the tfsProjectId
	 */
	public String getTfsProjectId() {
		return tfsProjectId;
	}
	/**
	 * @param tfsProjectId the tfsProjectId to set
	 */
	public void setTfsProjectId(String tfsProjectId) {
		this.tfsProjectId = tfsProjectId;
	}
	/**
	 * @return the tfsProject
	 */
	public String getTfsProject() {
		return tfsProject;
	}
	/**
	 * @param tfsProject the tfsProject to set
	 */
	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}
	/**
	 * @return the tfsItemType
	 */
	public String getTfsItemType() {
		return tfsItemType;
	}
	/**
	 * @param tfsItemType the tfsItemType to set
	 */
	public void setTfsItemType(String tfsItemType) {
		this.tfsItemType = tfsItemType;
	}
	/**
	 * @return the tfsAreaPath
	 */
	public String getTfsAreaPath() {
		return tfsAreaPath;
	}
	/**
	 * @param tfsAreaPath the tfsAreaPath to set
	 */
	public void setTfsAreaPath(String tfsAreaPath) {
		this.tfsAreaPath = tfsAreaPath;
	}
	/**
	 * @return the tfsIterationPath
	 */
	public String getTfsIterationPath() {
		return tfsIterationPath;
	}
	/**
	 * @param tfsIterationPath the tfsIterationPath to set
	 */
	public void setTfsIterationPath(String tfsIterationPath) {
		this.tfsIterationPath = tfsIterationPath;
	}
	/**
	 * @return the almId
	 */
	public String getAlmId() {
		return almId;
	}
	/**
	 * @param almId the almId to set
	 */
	public void setAlmId(String almId) {
		this.almId = almId;
	}
	/**
	 * @return the kendisKey
	 */
	public String getKendisKey() {
		return kendisKey;
	}
	/**
	 * @param kendisKey the kendisKey to set
	 */
	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}
	/**
	 * @return the jiraKey
	 */
	public String getJiraKey() {
		return jiraKey;
	}
	/**
	 * @param jiraKey the jiraKey to set
	 */
	public void setJiraKey(String jiraKey) {
		this.jiraKey = jiraKey;
	}
	/**
	 * @return the jiraProjectKey
	 */
	public String getJiraProjectKey() {
		return jiraProjectKey;
	}
	/**
	 * @param jiraProjectKey the jiraProjectKey to set
	 */
	public void setJiraProjectKey(String jiraProjectKey) {
		this.jiraProjectKey = jiraProjectKey;
	}
	/**
	 * @return the itemLinks
	 */
	public List<ItemLink> getItemLinks() {
		return itemLinks;
	}
	/**
	 * @param itemLinks the itemLinks to set
	 */
	public void setItemLinks(List<ItemLink> itemLinks) {
		this.itemLinks = itemLinks;
	}
	/**
	 * @return the sessionBoards
	 */
	public List<SessionBoardMirror> getSessionBoards() {
		return sessionBoards;
	}
	/**
	 * @param sessionBoards the sessionBoards to set
	 */
	public void setSessionBoards(List<SessionBoardMirror> sessionBoards) {
		this.sessionBoards = sessionBoards;
	}
	/**
	 * @return the teamContainers
	 */
	public List<TeamContainerMirror> getTeamContainers() {
		return teamContainers;
	}
	/**
	 * @param teamContainers the teamContainers to set
	 */
	public void setTeamContainers(List<TeamContainerMirror> teamContainers) {
		this.teamContainers = teamContainers;
	}
	/**
	 * @return the issueType
	 */
	public IssueType getIssueType() {
		return issueType;
	}
	/**
	 * @param issueType the issueType to set
	 */
	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}
	/**
	 * @return the jiraFieldMap
	 */
	public List<ItemJiraFieldMap> getJiraFieldMap() {
		return jiraFieldMap;
	}
	/**
	 * @param jiraFieldMap the jiraFieldMap to set
	 */
	public void setJiraFieldMap(List<ItemJiraFieldMap> jiraFieldMap) {
		this.jiraFieldMap = jiraFieldMap;
	}
	/**
	 * @return the jiraFieldByKey
	 */
	public Map<String, Object> getJiraFieldByKey() {
		return jiraFieldByKey;
	}
	/**
	 * @param jiraFieldByKey the jiraFieldByKey to set
	 */
	public void setJiraFieldByKey(Map<String, Object> jiraFieldByKey) {
		this.jiraFieldByKey = jiraFieldByKey;
	}
	
	/**
	 * @return the tfsFieldByKey
	 */
	public Map<String, Object> getTfsFieldByKey() {
		return tfsFieldByKey;
	}
	/**
	 * @param tfsFieldByKey the tfsFieldByKey to set
	 */
	public void setTfsFieldByKey(Map<String, Object> tfsFieldByKey) {
		this.tfsFieldByKey = tfsFieldByKey;
	}
	/**
	 * @return the tfsFieldMap
	 */
	public List<ItemJiraFieldMap> getTfsFieldMap() {
		return tfsFieldMap;
	}
	/**
	 * @param tfsFieldMap the tfsFieldMap to set
	 */
	public void setTfsFieldMap(List<ItemJiraFieldMap> tfsFieldMap) {
		this.tfsFieldMap = tfsFieldMap;
	}
	/**
	 * @return the itemType
	 */
	public ItemType getItemType() {
		return itemType;
	}
	/**
	 * @param itemType the itemType to set
	 */
	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}
	/**
	 * @return the originItemId
	 */
	public String getOriginItemId() {
		return originItemId;
	}
	/**
	 * @param originItemId the originItemId to set
	 */
	public void setOriginItemId(String originItemId) {
		this.originItemId = originItemId;
	}	
}
