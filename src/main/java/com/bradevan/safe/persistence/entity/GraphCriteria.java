/*
 * Holds the settings and results for one chart request as a mutable bean that extends BaseEntity.
 * Selection inputs such as board ids, dates, statuses, issue types and grouping sit beside
 * per-team and per-item maps and averages that other code fills in. Every method is a plain getter
 * or setter that reads or replaces one field, with no checks and no other logic. Getters hand back
 * the stored collection or Date itself, so a caller that changes it changes this object's state.
 * The sprint-tracking maps, the team set and the two team maps start empty, while the other
 * reference fields stay null until set.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No constructor is declared, so the implicit no-argument one calls BaseEntity's no-argument
 * constructor and then runs the field initializers below in order.
 */
public class GraphCriteria extends BaseEntity{
	private String graphType;
	/**
	 * Typed as a list of GraphGroup, unlike the Object lists further down; it has no initializer,
	 * so it stays null until setItemList is called.
	 */
	private List<GraphGroup> itemList;
	private List<String> selectedItems;
	private String hierarchyLevel;
	private List<String> categories;
	private String boardId;
	private String sessionBoardId;
	/**
	 * Declared as Object, so any value is accepted and readers must check and cast what they get
	 * back; optionalSprints below works the same way.
	 */
	private Object optionalTeams;
	private Object optionalSprints;
	private BoardSprintCriteria selectedBoardSprint;
	/**
	 * startDate and endDate keep the caller's Date instance, and since java.util.Date is mutable,
	 * later changes to that instance show up here; nothing in this class checks that startDate
	 * comes before endDate or that either is set.
	 */
	private Date startDate;
	private Date endDate;
	private String optionTypeTitle;
	private String graphTypeTitle;
	private String selectedBoardTenant;
	private String intervals;
	private String radioButtonSelection;
	/**
	 * Holds a list, while issueType below holds a single String; the two are stored independently
	 * and nothing here keeps them consistent.
	 */
	private List<String> selectedIssueType;
	private String issueType;
	private String groupBy;
	private String groupByTitle;
	
	private String xAxis;
	private String yAxis;
	private String boardTitle;
	private String fromStatusTitle;
	private String toStatusTitle;
	/**
	 * Maps a String key to a Double; like the other maps declared above the tracking block, it has
	 * no initializer and stays null until set.
	 */
	private Map<String, Double> itemDaysMap;
	private Map<String, List<String>> itemStatusMap;
	private Map<String, List<String>> itemsGroupMap;
	private List<String> issueTypeTitle;
	private String activeTimeStatuses;
	/**
	 * A primitive boolean, so it defaults to false, can never be null, and its getter uses the is
	 * prefix instead of get.
	 */
	private boolean toggleCreationDate;
	private List<Object> activeItems;
	private List<Object> waitingItems;
	private Map<String, String> issueTypeMap;
	/**
	 * These toggles are Boolean wrappers that start null, giving a third unset state beside true
	 * and false; unboxing one while it is still null throws NullPointerException.
	 */
	private Boolean toggleAvgLeadTime;
	private Boolean toggleAvgCycleTime;
	private Boolean toggleAvgWIPTime;
	private Boolean toggleAvgArrivalTime;
	private Boolean toggleAvgThroughputTime;
	private Boolean toggleAdvanceCalculation;
	private Boolean toggleAdvanceCriteria;
	private Boolean saveFilter;
	/**
	 * The averages are Double wrappers that stay null until a value is set, so a missing result
	 * stays distinguishable from 0.0.
	 */
	private Double avgCycleTime;
	private Double avgLeadTime;
	private Double avgArrivalTime;
	private Double avgThroughputTime;
	private Double avgWIPTime;
	private List<String> activeStatuses;
	private String selectedActiveStatus;
	/**
	 * A list, whereas selectedActiveStatus above is a single String; no code here relates the two,
	 * and the same holds for advanceCriteria and selectedAdvanceCriteria.
	 */
	private List<String> selectedInProgressStatus;
	private List<String> selectedCompletedStatus;
	private String advanceCriteria;
	private List<String> selectedAdvanceCriteria;
	private String chartType;
	private String chartTypeName;
	/**
	 * Each String key maps to a list of Strings, not to Date objects, so turning those strings
	 * into dates happens outside this class.
	 */
	private Map<String, List<String>> relevantDates;
	/**
	 * Lists of Object, so the element type is not checked at compile time and readers must cast
	 * each element.
	 */
	private List<Object> activeItemsList;
	private List<Object> totalItemsList;
	
	/**
	 * This block starts with empty HashMaps built from raw types, so each getter returns a
	 * non-null map that callers can fill directly. A setter can still replace one with null or
	 * with a map shared elsewhere. The Tracking maps and the committed, added and removed maps
	 * hold Double values, while committedDelivered, committedAndScopeChangeTotal and
	 * scopeChngeDelivered hold Strings.
	 */
	private Map<String, Double> committedDeliveredTracking = new HashMap();
	private Map<String, String> committedDelivered = new HashMap();
	private Map<String, String> committedAndScopeChangeTotal= new HashMap();
	private Map<String, Double> scopeChangeDeliveredTracking= new HashMap();
	private Map<String, String> scopeChngeDelivered= new HashMap();
	private Map<String, Double> committedTeamsData= new HashMap();
	private Map<String, Double> scopeChangeAdded= new HashMap();
	private Map<String, Double> scopeChangeRemoved= new HashMap();
	/**
	 * A HashSet, so adding the same String twice keeps one entry, and iteration order is not
	 * defined, so anything read out of it comes back unordered.
	 */
	private Set<String> allTeams = new HashSet();

	private String fileReferenceKey;
	/**
	 * Per-key lists of Strings, also initialised empty; the map is created here but the lists
	 * inside it are not, so a lookup of an absent key returns null.
	 */
	private Map<String, List<String>> committedStoriesBeforeSprint = new HashMap();
	private Map<String, List<String>> scopeChangeAddedItems= new HashMap();
	private Map<String, List<String>> scopeChangeRemovedItems= new HashMap();
	private Map<String, List<String>> deliveredCommittedStoriesBeforeSprint= new HashMap();
	private Map<String, List<String>> deliveredScopeChange= new HashMap();

	public String getChartTypeName() {
		return chartTypeName;
	}

	public void setChartTypeName(String chartTypeName) {
		this.chartTypeName = chartTypeName;
	}

	public Map<String, List<String>> getCommittedStoriesBeforeSprint() {
		return committedStoriesBeforeSprint;
	}

	public void setCommittedStoriesBeforeSprint(
			Map<String, List<String>> committedStoriesBeforeSprint) {
		this.committedStoriesBeforeSprint = committedStoriesBeforeSprint;
	}

	public Map<String, List<String>> getScopeChangeAddedItems() {
		return scopeChangeAddedItems;
	}

	public void setScopeChangeAddedItems(
			Map<String, List<String>> scopeChangeAddedItems) {
		this.scopeChangeAddedItems = scopeChangeAddedItems;
	}

	public Map<String, List<String>> getScopeChangeRemovedItems() {
		return scopeChangeRemovedItems;
	}

	public void setScopeChangeRemovedItems(
			Map<String, List<String>> scopeChangeRemovedItems) {
		this.scopeChangeRemovedItems = scopeChangeRemovedItems;
	}

	public Map<String, List<String>> getDeliveredCommittedStoriesBeforeSprint() {
		return deliveredCommittedStoriesBeforeSprint;
	}

	public void setDeliveredCommittedStoriesBeforeSprint(
			Map<String, List<String>> deliveredCommittedStoriesBeforeSprint) {
		this.deliveredCommittedStoriesBeforeSprint = deliveredCommittedStoriesBeforeSprint;
	}

	public Map<String, List<String>> getDeliveredScopeChange() {
		return deliveredScopeChange;
	}

	public void setDeliveredScopeChange(
			Map<String, List<String>> deliveredScopeChange) {
		this.deliveredScopeChange = deliveredScopeChange;
	}

	public String getFileReferenceKey() {
		return fileReferenceKey;
	}

	public void setFileReferenceKey(String fileReferenceKey) {
		this.fileReferenceKey = fileReferenceKey;
	}

	/**
	 * Has no access modifier, so code in the same package can read or replace this map directly
	 * without going through the accessors; it starts as an empty typed HashMap.
	 */
	Map<String, String> teamAndLabelList = new HashMap<String, String>();

	public Map<String, String> getTeamAndLabelList() {
		return teamAndLabelList;
	}

	public void setTeamAndLabelList(Map<String, String> teamAndLabelList) {
		this.teamAndLabelList = teamAndLabelList;
	}

	/**
	 * Returns teamAndColorList, which is declared further down; its position in the class body
	 * does not matter because field initializers run during construction, before any method can be
	 * called.
	 */
	public Map<String, String> getTeamAndColorList() {
		return teamAndColorList;
	}

	public void setTeamAndColorList(Map<String, String> teamAndColorList) {
		this.teamAndColorList = teamAndColorList;
	}

	/**
	 * Package-private like teamAndLabelList, and it also starts as an empty map.
	 */
	Map<String, String> teamAndColorList = new HashMap<String, String>();

	private String teamTarget;
	
	private String boardItemsFilter;
	
	/**
	 * Despite the name, this is a List of Object, and getItemIdsMap and setItemIdsMap use the same
	 * list type.
	 */
	private List<Object> itemIdsMap;
	
	private String graphTypeOptionTitle;
	
	/**
	 * Stays null until set, unlike the package-private teamAndColorList, which starts empty.
	 */
	private Map<String, String> groupIdColorMap;
	
	private Map<String, String> itemTags;
	
	/**
	 * Nested map from an outer String key to an inner String-to-String map; the inner maps are not
	 * created here, so a lookup for a missing outer key returns null rather than an empty map.
	 */
	private Map<String, Map<String, String>> itemTagsMetaMap;
	
	private String filterId;
	
	/**
	 * Package-private list of String-to-Object maps that stays null until set; values come out
	 * typed as Object and need casting.
	 */
	List<Map<String, Object>> groups;
	
	/**
	 * Each key maps to a list, so one key can hold several values, whereas itemGroupbyMap below
	 * maps each key to a single String.
	 */
	private Map<String,List<String>> itemTeamsMap;
	
	private Map<String,List<String>> itemSprintsMap;
	private Map<String,String> itemGroupbyMap;

	public BoardSprintCriteria getSelectedBoardSprint() {
		return selectedBoardSprint;
	}

	public void setSelectedBoardSprint(BoardSprintCriteria selectedBoardSprint) {
		this.selectedBoardSprint = selectedBoardSprint;
	}

	public String getTeamTarget() {
		return teamTarget;
	}

	public void setTeamTarget(String teamTarget) {
		this.teamTarget = teamTarget;
	}
	
	/**
	 * Returns the live set, not a copy, so an add or remove through the result changes this
	 * criteria object.
	 */
	public Set<String> getAllTeams() {
		return allTeams;
	}

	public void setAllTeams(Set<String> allTeams) {
		this.allTeams = allTeams;
	}

	public Map<String, Double> getScopeChangeRemoved() {
		return scopeChangeRemoved;
	}

	public void setScopeChangeRemoved(Map<String, Double> scopeChangeRemoved) {
		this.scopeChangeRemoved = scopeChangeRemoved;
	}

	public Map<String, Double> getScopeChangeAdded() {
		return scopeChangeAdded;
	}

	public void setScopeChangeAdded(Map<String, Double> scopeChangeAdded) {
		this.scopeChangeAdded = scopeChangeAdded;
	}

	public Map<String, Double> getCommittedTeamsData() {
		return committedTeamsData;
	}

	public void setCommittedTeamsData(Map<String, Double> committedTeamsData) {
		this.committedTeamsData = committedTeamsData;
	}

	public Map<String, String> getScopeChngeDelivered() {
		return scopeChngeDelivered;
	}

	public void setScopeChngeDelivered(Map<String, String> scopeChngeDelivered) {
		this.scopeChngeDelivered = scopeChngeDelivered;
	}

	public Map<String, Double> getScopeChangeDeliveredTracking() {
		return scopeChangeDeliveredTracking;
	}

	public void setScopeChangeDeliveredTracking(
			Map<String, Double> scopeChangeDeliveredTracking) {
		this.scopeChangeDeliveredTracking = scopeChangeDeliveredTracking;
	}

	public Map<String, String> getCommittedAndScopeChangeTotal() {
		return committedAndScopeChangeTotal;
	}

	public void setCommittedAndScopeChangeTotal(
			Map<String, String> committedAndScopeChangeTotal) {
		this.committedAndScopeChangeTotal = committedAndScopeChangeTotal;
	}

	public Map<String, String> getCommittedDelivered() {
		return committedDelivered;
	}

	public void setCommittedDelivered(Map<String, String> committedDelivered) {
		this.committedDelivered = committedDelivered;
	}

	public Map<String, Double> getCommittedDeliveredTracking() {
		return committedDeliveredTracking;
	}

	public void setCommittedDeliveredTracking(
			Map<String, Double> committedDeliveredTracking) {
		this.committedDeliveredTracking = committedDeliveredTracking;
	}

	public List<Map<String, Object>> getGroups() {
		return groups;
	}

	public void setGroups(List<Map<String, Object>> groups) {
		this.groups = groups;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public Map<String, Map<String, String>> getItemTagsMetaMap() {
		return itemTagsMetaMap;
	}

	public void setItemTagsMetaMap(
			Map<String, Map<String, String>> itemTagsMetaMap) {
		this.itemTagsMetaMap = itemTagsMetaMap;
	}

	public Map<String, List<String>> getItemTeamsMap() {
		return itemTeamsMap;
	}

	public void setItemTeamsMap(Map<String, List<String>> itemTeamsMap) {
		this.itemTeamsMap = itemTeamsMap;
	}

	public Map<String, List<String>> getItemSprintsMap() {
		return itemSprintsMap;
	}

	public void setItemSprintsMap(Map<String, List<String>> itemSprintsMap) {
		this.itemSprintsMap = itemSprintsMap;
	}

	public String getGraphType() {
		return graphType;
	}

	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}

	public String getHierarchyLevel() {
		return hierarchyLevel;
	}

	public void setHierarchyLevel(String hierarchyLevel) {
		this.hierarchyLevel = hierarchyLevel;
	}

	/**
	 * Returns null if setItemList was never called, because itemList has no initializer.
	 */
	public List<GraphGroup> getItemList() {
		return itemList;
	}

	public void setItemList(List<GraphGroup> itemList) {
		this.itemList = itemList;
	}

	public List<String> getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(List<String> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	public String getOptionTypeTitle() {
		return optionTypeTitle;
	}

	public void setOptionTypeTitle(String optionTypeTitle) {
		this.optionTypeTitle = optionTypeTitle;
	}

	public String getGraphTypeTitle() {
		return graphTypeTitle;
	}

	public void setGraphTypeTitle(String graphTypeTitle) {
		this.graphTypeTitle = graphTypeTitle;
	}

	public String getSelectedBoardTenant() {
		return selectedBoardTenant;
	}

	public void setSelectedBoardTenant(String selectedBoardTenant) {
		this.selectedBoardTenant = selectedBoardTenant;
	}

	public Object getOptionalTeams() {
		return optionalTeams;
	}

	public void setOptionalTeams(Object optionalTeams) {
		this.optionalTeams = optionalTeams;
	}

	public Object getOptionalSprints() {
		return optionalSprints;
	}

	public void setOptionalSprints(Object optionalSprints) {
		this.optionalSprints = optionalSprints;
	}

	public String getIntervals() {
		return intervals;
	}

	public void setIntervals(String intervals) {
		this.intervals = intervals;
	}

	public String getRadioButtonSelection() {
		return radioButtonSelection;
	}

	public void setRadioButtonSelection(String radioButtonSelection) {
		this.radioButtonSelection = radioButtonSelection;
	}

	public List<String> getSelectedIssueType() {
		return selectedIssueType;
	}

	public void setSelectedIssueType(List<String> selectedIssueType) {
		this.selectedIssueType = selectedIssueType;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	/**
	 * The lowercase letter after get and set here and in getyAxis and setyAxis keeps the method
	 * names in line with the field names xAxis and yAxis.
	 */
	public String getxAxis() {
		return xAxis;
	}

	public void setxAxis(String xAxis) {
		this.xAxis = xAxis;
	}

	public String getBoardTitle() {
		return boardTitle;
	}

	public void setBoardTitle(String boardTitle) {
		this.boardTitle = boardTitle;
	}

	public String getFromStatusTitle() {
		return fromStatusTitle;
	}

	public void setFromStatusTitle(String fromStatusTitle) {
		this.fromStatusTitle = fromStatusTitle;
	}

	public String getToStatusTitle() {
		return toStatusTitle;
	}

	public void setToStatusTitle(String toStatusTitle) {
		this.toStatusTitle = toStatusTitle;
	}

	public Map<String, Double> getItemDaysMap() {
		return itemDaysMap;
	}

	public void setItemDaysMap(Map<String, Double> itemDaysMap) {
		this.itemDaysMap = itemDaysMap;
	}

	public Map<String, List<String>> getItemsGroupMap() {
		return itemsGroupMap;
	}

	public void setItemsGroupMap(Map<String, List<String>> itemsGroupMap) {
		this.itemsGroupMap = itemsGroupMap;
	}

	public List<String> getIssueTypeTitle() {
		return issueTypeTitle;
	}

	public void setIssueTypeTitle(List<String> issueTypeTitle) {
		this.issueTypeTitle = issueTypeTitle;
	}

	/**
	 * Never returns null; an instance that was never set reports false.
	 */
	public boolean isToggleCreationDate() {
		return toggleCreationDate;
	}

	public void setToggleCreationDate(boolean toggleCreationDate) {
		this.toggleCreationDate = toggleCreationDate;
	}

	public String getActiveTimeStatuses() {
		return activeTimeStatuses;
	}

	public void setActiveTimeStatuses(String activeTimeStatuses) {
		this.activeTimeStatuses = activeTimeStatuses;
	}

	public Map<String, List<String>> getItemStatusMap() {
		return itemStatusMap;
	}

	public void setItemStatusMap(Map<String, List<String>> itemStatusMap) {
		this.itemStatusMap = itemStatusMap;
	}

	public String getyAxis() {
		return yAxis;
	}

	public void setyAxis(String yAxis) {
		this.yAxis = yAxis;
	}

	public Map<String, String> getIssueTypeMap() {
		return issueTypeMap;
	}

	public void setIssueTypeMap(Map<String, String> issueTypeMap) {
		this.issueTypeMap = issueTypeMap;
	}

	public List<Object> getActiveItems() {
		return activeItems;
	}

	public void setActiveItems(List<Object> activeItems) {
		this.activeItems = activeItems;
	}

	public List<Object> getWaitingItems() {
		return waitingItems;
	}

	public void setWaitingItems(List<Object> waitingItems) {
		this.waitingItems = waitingItems;
	}

	/**
	 * Returns the wrapper as stored, so it may be null; a test such as if (getToggleAvgLeadTime())
	 * throws NullPointerException when the flag was never set.
	 */
	public Boolean getToggleAvgLeadTime() {
		return toggleAvgLeadTime;
	}

	public void setToggleAvgLeadTime(Boolean toggleAvgLeadTime) {
		this.toggleAvgLeadTime = toggleAvgLeadTime;
	}

	public Boolean getToggleAvgCycleTime() {
		return toggleAvgCycleTime;
	}

	public void setToggleAvgCycleTime(Boolean toggleAvgCycleTime) {
		this.toggleAvgCycleTime = toggleAvgCycleTime;
	}

	public Boolean getToggleAvgWIPTime() {
		return toggleAvgWIPTime;
	}

	public void setToggleAvgWIPTime(Boolean toggleAvgWIPTime) {
		this.toggleAvgWIPTime = toggleAvgWIPTime;
	}

	public Boolean getToggleAvgArrivalTime() {
		return toggleAvgArrivalTime;
	}

	public void setToggleAvgArrivalTime(Boolean toggleAvgArrivalTime) {
		this.toggleAvgArrivalTime = toggleAvgArrivalTime;
	}

	public Boolean getToggleAvgThroughputTime() {
		return toggleAvgThroughputTime;
	}

	public void setToggleAvgThroughputTime(Boolean toggleAvgThroughputTime) {
		this.toggleAvgThroughputTime = toggleAvgThroughputTime;
	}

	public Boolean getToggleAdvanceCalculation() {
		return toggleAdvanceCalculation;
	}

	public void setToggleAdvanceCalculation(Boolean toggleAdvanceCalculation) {
		this.toggleAdvanceCalculation = toggleAdvanceCalculation;
	}

	public Boolean getToggleAdvanceCriteria() {
		return toggleAdvanceCriteria;
	}

	public void setToggleAdvanceCriteria(Boolean toggleAdvanceCriteria) {
		this.toggleAdvanceCriteria = toggleAdvanceCriteria;
	}

	public Double getAvgCycleTime() {
		return avgCycleTime;
	}

	public void setAvgCycleTime(Double avgCycleTime) {
		this.avgCycleTime = avgCycleTime;
	}

	public Double getAvgLeadTime() {
		return avgLeadTime;
	}

	public void setAvgLeadTime(Double avgLeadTime) {
		this.avgLeadTime = avgLeadTime;
	}

	public Double getAvgArrivalTime() {
		return avgArrivalTime;
	}

	public void setAvgArrivalTime(Double avgArrivalTime) {
		this.avgArrivalTime = avgArrivalTime;
	}

	public Double getAvgThroughputTime() {
		return avgThroughputTime;
	}

	public void setAvgThroughputTime(Double avgThroughputTime) {
		this.avgThroughputTime = avgThroughputTime;
	}

	public Double getAvgWIPTime() {
		return avgWIPTime;
	}

	public void setAvgWIPTime(Double avgWIPTime) {
		this.avgWIPTime = avgWIPTime;
	}

	public String getSelectedActiveStatus() {
		return selectedActiveStatus;
	}

	public void setSelectedActiveStatus(String selectedActiveStatus) {
		this.selectedActiveStatus = selectedActiveStatus;
	}

	public List<String> getSelectedInProgressStatus() {
		return selectedInProgressStatus;
	}

	public void setSelectedInProgressStatus(List<String> selectedInProgressStatus) {
		this.selectedInProgressStatus = selectedInProgressStatus;
	}

	public List<String> getSelectedCompletedStatus() {
		return selectedCompletedStatus;
	}

	public void setSelectedCompletedStatus(List<String> selectedCompletedStatus) {
		this.selectedCompletedStatus = selectedCompletedStatus;
	}

	public String getAdvanceCriteria() {
		return advanceCriteria;
	}

	public void setAdvanceCriteria(String advanceCriteria) {
		this.advanceCriteria = advanceCriteria;
	}

	public List<String> getSelectedAdvanceCriteria() {
		return selectedAdvanceCriteria;
	}

	public void setSelectedAdvanceCriteria(List<String> selectedAdvanceCriteria) {
		this.selectedAdvanceCriteria = selectedAdvanceCriteria;
	}

	public List<String> getActiveStatuses() {
		return activeStatuses;
	}

	public void setActiveStatuses(List<String> activeStatuses) {
		this.activeStatuses = activeStatuses;
	}

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public String getGroupByTitle() {
		return groupByTitle;
	}

	public void setGroupByTitle(String groupByTitle) {
		this.groupByTitle = groupByTitle;
	}

	public Map<String, String> getItemGroupbyMap() {
		return itemGroupbyMap;
	}

	public void setItemGroupbyMap(Map<String, String> itemGroupbyMap) {
		this.itemGroupbyMap = itemGroupbyMap;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public Map<String, List<String>> getRelevantDates() {
		return relevantDates;
	}

	public void setRelevantDates(Map<String, List<String>> relevantDates) {
		this.relevantDates = relevantDates;
	}

	public List<Object> getActiveItemsList() {
		return activeItemsList;
	}

	public void setActiveItemsList(List<Object> activeItemsList) {
		this.activeItemsList = activeItemsList;
	}

	public List<Object> getTotalItemsList() {
		return totalItemsList;
	}

	public void setTotalItemsList(List<Object> totalItemsList) {
		this.totalItemsList = totalItemsList;
	}
	
	public String getBoardItemsFilter() {
		return boardItemsFilter;
	}

	public void setBoardItemsFilter(String boardItemsFilter) {
		this.boardItemsFilter = boardItemsFilter;
	}

	public List<Object> getItemIdsMap() {
		return itemIdsMap;
	}

	public void setItemIdsMap(List<Object> itemIdsMap) {
		this.itemIdsMap = itemIdsMap;
	}

	public String getGraphTypeOptionTitle() {
		return graphTypeOptionTitle;
	}

	public void setGraphTypeOptionTitle(String graphTypeOptionTitle) {
		this.graphTypeOptionTitle = graphTypeOptionTitle;
	}

	public Map<String, String> getGroupIdColorMap() {
		return groupIdColorMap;
	}

	public void setGroupIdColorMap(Map<String, String> groupIdColorMap) {
		this.groupIdColorMap = groupIdColorMap;
	}

	public Map<String, String> getItemTags() {
		return itemTags;
	}

	public void setItemTags(Map<String, String> itemTags) {
		this.itemTags = itemTags;
	}

	/**
	 * Returns null when the flag was never set; Boolean.TRUE.equals(getSaveFilter()) reads that
	 * case as false without unboxing.
	 */
	public Boolean getSaveFilter() {
		return saveFilter;
	}

	public void setSaveFilter(Boolean saveFilter) {
		this.saveFilter = saveFilter;
	}
}
