package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.utils.PropertyValidator;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "DashboardService", so lookups or qualifiers using that name
 * resolve to this class.
 */
@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

	/**
	 * Copies the collection graph criteria values that are set on the incoming widget onto
	 * the saved widget. For the "Completion by Teams" category the simplified sprint data is
	 * saved as well and its file reference key is stored on the saved widget.
	 */
	private void setCollectionsGraphCriteriaFields(final Widget widget, Widget savedwidget) throws Exception {

		// Both widgets must carry a non-null criteria object. A null on either side throws
		// NullPointerException here, before anything is copied. Each null check below treats a
		// missing incoming value as "keep what is saved", so this method can set fields but never
		// clear one back to null.
		if (widget.getCollectionsGraphCriteria().getGraphType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGraphType(widget.getCollectionsGraphCriteria().getGraphType());
		if (widget.getCollectionsGraphCriteria().getCategories() != null ) 
			savedwidget.getCollectionsGraphCriteria().setCategories(widget.getCollectionsGraphCriteria().getCategories());
		if (widget.getCollectionsGraphCriteria().getBoardId() != null ) 
			savedwidget.getCollectionsGraphCriteria().setBoardId(widget.getCollectionsGraphCriteria().getBoardId());
		if (widget.getCollectionsGraphCriteria().getSessionBoardId() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSessionBoardId(widget.getCollectionsGraphCriteria().getSessionBoardId());
		if (widget.getCollectionsGraphCriteria().getSelectedItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedItems(widget.getCollectionsGraphCriteria().getSelectedItems());
		if (widget.getCollectionsGraphCriteria().getStartDate() != null ) 
			savedwidget.getCollectionsGraphCriteria().setStartDate(widget.getCollectionsGraphCriteria().getStartDate());
		if (widget.getCollectionsGraphCriteria().getEndDate() != null ) 
			savedwidget.getCollectionsGraphCriteria().setEndDate(widget.getCollectionsGraphCriteria().getEndDate());
		if (widget.getCollectionsGraphCriteria().getSelectedBoardTenant() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedBoardTenant(widget.getCollectionsGraphCriteria().getSelectedBoardTenant());
		if (widget.getCollectionsGraphCriteria().getGraphType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGraphType(widget.getCollectionsGraphCriteria().getGraphType());
		if (widget.getCollectionsGraphCriteria().getOptionalSprints() != null ) 
			savedwidget.getCollectionsGraphCriteria().setOptionalSprints(widget.getCollectionsGraphCriteria().getOptionalSprints());
		if (widget.getCollectionsGraphCriteria().getOptionalTeams() != null ) 
			savedwidget.getCollectionsGraphCriteria().setOptionalTeams(widget.getCollectionsGraphCriteria().getOptionalTeams());
		if (widget.getCollectionsGraphCriteria().getIntervals() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIntervals(widget.getCollectionsGraphCriteria().getIntervals());
		if (widget.getCollectionsGraphCriteria().getRadioButtonSelection() != null ) 
			savedwidget.getCollectionsGraphCriteria().setRadioButtonSelection(widget.getCollectionsGraphCriteria().getRadioButtonSelection());
		if (widget.getCollectionsGraphCriteria().getSelectedIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedIssueType(widget.getCollectionsGraphCriteria().getSelectedIssueType());
		if (widget.getCollectionsGraphCriteria().getGroupBy() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGroupBy(widget.getCollectionsGraphCriteria().getGroupBy());
		// This is the one field read from the widget itself rather than from its criteria, and it
		// is set on the saved widget directly.
		if (widget.getAllGroupBys() != null ) 
			savedwidget.setAllGroupBys(widget.getAllGroupBys());
		if (widget.getCollectionsGraphCriteria().getBoardTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setBoardTitle(widget.getCollectionsGraphCriteria().getBoardTitle());
		if (widget.getCollectionsGraphCriteria().getToStatusTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToStatusTitle(widget.getCollectionsGraphCriteria().getToStatusTitle());
		if (widget.getCollectionsGraphCriteria().getFromStatusTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setFromStatusTitle(widget.getCollectionsGraphCriteria().getFromStatusTitle());
		if (widget.getCollectionsGraphCriteria().getItemDaysMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemDaysMap(widget.getCollectionsGraphCriteria().getItemDaysMap());
		if (widget.getCollectionsGraphCriteria().getItemsGroupMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemsGroupMap(widget.getCollectionsGraphCriteria().getItemsGroupMap());
		if (widget.getCollectionsGraphCriteria().getSelectedIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedIssueType(widget.getCollectionsGraphCriteria().getSelectedIssueType());
		if (widget.getCollectionsGraphCriteria().getActiveTimeStatuses() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveTimeStatuses(widget.getCollectionsGraphCriteria().getActiveTimeStatuses());
		// Unlike every other field, this flag has no null or validity guard. Once this step runs,
		// the saved value always matches the incoming one, so a request that leaves the flag at
		// its default also turns the saved flag to that default. The comparison only skips the
		// write when both values already agree.
		if (widget.getCollectionsGraphCriteria().isToggleCreationDate() != savedwidget.getCollectionsGraphCriteria().isToggleCreationDate()) 
			savedwidget.getCollectionsGraphCriteria().setToggleCreationDate(widget.getCollectionsGraphCriteria().isToggleCreationDate());
		if (widget.getCollectionsGraphCriteria().getItemStatusMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemStatusMap(widget.getCollectionsGraphCriteria().getItemStatusMap());
		if (widget.getCollectionsGraphCriteria().getIssueTypeTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueTypeTitle(widget.getCollectionsGraphCriteria().getIssueTypeTitle());
		if (widget.getCollectionsGraphCriteria().getActiveItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveItems(widget.getCollectionsGraphCriteria().getActiveItems());
		if (widget.getCollectionsGraphCriteria().getWaitingItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setWaitingItems(widget.getCollectionsGraphCriteria().getWaitingItems());
		if (widget.getCollectionsGraphCriteria().getIssueTypeMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueTypeMap(widget.getCollectionsGraphCriteria().getIssueTypeMap());
		if (widget.getCollectionsGraphCriteria().getToggleAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAdvanceCriteria(widget.getCollectionsGraphCriteria().getToggleAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getToggleAdvanceCalculation() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAdvanceCalculation(widget.getCollectionsGraphCriteria().getToggleAdvanceCalculation());
		if (widget.getCollectionsGraphCriteria().getToggleAvgCycleTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgCycleTime(widget.getCollectionsGraphCriteria().getToggleAvgCycleTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgLeadTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgLeadTime(widget.getCollectionsGraphCriteria().getToggleAvgLeadTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgArrivalTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgArrivalTime(widget.getCollectionsGraphCriteria().getToggleAvgArrivalTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgWIPTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgWIPTime(widget.getCollectionsGraphCriteria().getToggleAvgWIPTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgThroughputTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgThroughputTime(widget.getCollectionsGraphCriteria().getToggleAvgThroughputTime());
		if (widget.getCollectionsGraphCriteria().getAvgCycleTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgCycleTime(widget.getCollectionsGraphCriteria().getAvgCycleTime());
		if (widget.getCollectionsGraphCriteria().getAvgLeadTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgLeadTime(widget.getCollectionsGraphCriteria().getAvgLeadTime());
		if (widget.getCollectionsGraphCriteria().getAvgArrivalTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgArrivalTime(widget.getCollectionsGraphCriteria().getAvgArrivalTime());
		if (widget.getCollectionsGraphCriteria().getAvgWIPTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgWIPTime(widget.getCollectionsGraphCriteria().getAvgWIPTime());
		if (widget.getCollectionsGraphCriteria().getAvgThroughputTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgThroughputTime(widget.getCollectionsGraphCriteria().getAvgThroughputTime());
		if (widget.getCollectionsGraphCriteria().getSelectedActiveStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedActiveStatus(widget.getCollectionsGraphCriteria().getSelectedActiveStatus());
		if (widget.getCollectionsGraphCriteria().getSelectedInProgressStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedInProgressStatus(widget.getCollectionsGraphCriteria().getSelectedInProgressStatus());
		if (widget.getCollectionsGraphCriteria().getSelectedCompletedStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedCompletedStatus(widget.getCollectionsGraphCriteria().getSelectedCompletedStatus());
		if (widget.getCollectionsGraphCriteria().getAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAdvanceCriteria(widget.getCollectionsGraphCriteria().getAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getSelectedAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedAdvanceCriteria(widget.getCollectionsGraphCriteria().getSelectedAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getyAxis() != null ) 
			savedwidget.getCollectionsGraphCriteria().setyAxis(widget.getCollectionsGraphCriteria().getyAxis());
		if (widget.getCollectionsGraphCriteria().getActiveStatuses() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveStatuses(widget.getCollectionsGraphCriteria().getActiveStatuses());
		if (widget.getCollectionsGraphCriteria().getIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueType(widget.getCollectionsGraphCriteria().getIssueType());
		if (widget.getCollectionsGraphCriteria().getGroupByTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGroupByTitle(widget.getCollectionsGraphCriteria().getGroupByTitle());
		if (widget.getCollectionsGraphCriteria().getItemTeamsMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemTeamsMap(widget.getCollectionsGraphCriteria().getItemTeamsMap());
		if (widget.getCollectionsGraphCriteria().getItemSprintsMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemSprintsMap(widget.getCollectionsGraphCriteria().getItemSprintsMap());
		if (widget.getCollectionsGraphCriteria().getItemGroupbyMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemGroupbyMap(widget.getCollectionsGraphCriteria().getItemGroupbyMap());
		if (widget.getCollectionsGraphCriteria().getChartType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setChartType(widget.getCollectionsGraphCriteria().getChartType());
		if (widget.getCollectionsGraphCriteria().getRelevantDates() != null ) 
			savedwidget.getCollectionsGraphCriteria().setRelevantDates(widget.getCollectionsGraphCriteria().getRelevantDates());
		if (widget.getCollectionsGraphCriteria().getTotalItemsList() != null )
			savedwidget.getCollectionsGraphCriteria().setTotalItemsList(widget.getCollectionsGraphCriteria().getTotalItemsList());
		if (widget.getCollectionsGraphCriteria().getActiveItemsList() != null )
			savedwidget.getCollectionsGraphCriteria().setActiveItemsList(widget.getCollectionsGraphCriteria().getActiveItemsList());
		if (widget.getCollectionsGraphCriteria().getBoardItemsFilter() != null )
			savedwidget.getCollectionsGraphCriteria().setBoardItemsFilter(widget.getCollectionsGraphCriteria().getBoardItemsFilter());
		if (widget.getCollectionsGraphCriteria().getItemIdsMap() != null )
			savedwidget.getCollectionsGraphCriteria().setItemIdsMap(widget.getCollectionsGraphCriteria().getItemIdsMap());
		if (widget.getCollectionsGraphCriteria().getGraphTypeTitle() != null )
			savedwidget.getCollectionsGraphCriteria().setGraphTypeTitle(widget.getCollectionsGraphCriteria().getGraphTypeTitle());
		if (widget.getCollectionsGraphCriteria().getGroupIdColorMap() != null )
			savedwidget.getCollectionsGraphCriteria().setGroupIdColorMap(widget.getCollectionsGraphCriteria().getGroupIdColorMap());
		// From here on, most fields are guarded by PropertyValidator.isValid instead of a plain
		// null check. An incoming value that this validator rejects leaves the saved value
		// unchanged, just as null does.
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getItemTags())) {
			savedwidget.getCollectionsGraphCriteria().setItemTags(widget.getCollectionsGraphCriteria().getItemTags());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getItemTagsMetaMap())) {
			savedwidget.getCollectionsGraphCriteria().setItemTagsMetaMap(widget.getCollectionsGraphCriteria().getItemTagsMetaMap());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCollectionName()))  {
			savedwidget.getCollectionsGraphCriteria().setCollectionName(widget.getCollectionsGraphCriteria().getCollectionName());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getBacklogFilterName())) {
			savedwidget.getCollectionsGraphCriteria().setBacklogFilterName(widget.getCollectionsGraphCriteria().getBacklogFilterName());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getReleaseTrainId())) {
			savedwidget.getCollectionsGraphCriteria().setReleaseTrainId(widget.getCollectionsGraphCriteria().getReleaseTrainId());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getType())) {
			savedwidget.getCollectionsGraphCriteria().setType(widget.getCollectionsGraphCriteria().getType());
		}
		// Hierarchy level id and item type keep the plain null check while their neighbours use
		// isValid. Any non-null value for these two is copied, whatever isValid would say about
		// it.
		if (widget.getCollectionsGraphCriteria().getHierarchyLevelId() != null) {
			savedwidget.getCollectionsGraphCriteria().setHierarchyLevelId(widget.getCollectionsGraphCriteria().getHierarchyLevelId());
		}
		if (widget.getCollectionsGraphCriteria().getItemType() != null) {
			savedwidget.getCollectionsGraphCriteria().setItemType(widget.getCollectionsGraphCriteria().getItemType());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getFilterId())) {
			savedwidget.getCollectionsGraphCriteria().setFilterId(widget.getCollectionsGraphCriteria().getFilterId());
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getHierarchyLevel())) {
			savedwidget.getCollectionsGraphCriteria().setHierarchyLevel(widget.getCollectionsGraphCriteria().getHierarchyLevel());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getGroups())) {
			savedwidget.getCollectionsGraphCriteria().setGroups(widget.getCollectionsGraphCriteria().getGroups());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedDeliveredTracking())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedDeliveredTracking(widget.getCollectionsGraphCriteria().getCommittedDeliveredTracking());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedDelivered())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedDelivered(widget.getCollectionsGraphCriteria().getCommittedDelivered());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedAndScopeChangeTotal())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedAndScopeChangeTotal(widget.getCollectionsGraphCriteria().getCommittedAndScopeChangeTotal());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeDeliveredTracking())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeDeliveredTracking(widget.getCollectionsGraphCriteria().getScopeChangeDeliveredTracking());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChngeDelivered())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChngeDelivered(widget.getCollectionsGraphCriteria().getScopeChngeDelivered());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedTeamsData())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedTeamsData(widget.getCollectionsGraphCriteria().getCommittedTeamsData());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeAdded())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeAdded(widget.getCollectionsGraphCriteria().getScopeChangeAdded());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeRemoved())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeRemoved(widget.getCollectionsGraphCriteria().getScopeChangeRemoved());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getAllTeams())) {
			savedwidget.getCollectionsGraphCriteria().setAllTeams(widget.getCollectionsGraphCriteria().getAllTeams());	
		}	
			if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamAndColorList())) {
			savedwidget.getCollectionsGraphCriteria().setTeamAndColorList(widget.getCollectionsGraphCriteria().getTeamAndColorList());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamAndLabelList())) {
			savedwidget.getCollectionsGraphCriteria().setTeamAndLabelList(widget.getCollectionsGraphCriteria().getTeamAndLabelList());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamTarget())) {
			savedwidget.getCollectionsGraphCriteria().setTeamTarget(widget.getCollectionsGraphCriteria().getTeamTarget());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getSelectedBoardSprint())) {
			savedwidget.getCollectionsGraphCriteria().setSelectedBoardSprint(widget.getCollectionsGraphCriteria().getSelectedBoardSprint());	
		}	

		// The category step runs last, after every criteria field has already been written. It
		// passes the incoming widget, not the saved one. The match is an exact, case-sensitive
		// equals on the literal, so any other spelling skips the sprint data save and leaves the
		// stored file reference key as it was.
		if(PropertyValidator.isValid(widget.getCategory()))  {
			if(widget.getCategory().equals("Completion by Teams")) {
				// An exception from saving the sprint data reaches the caller after all fields
				// above are already set on the saved widget. Nothing in this method undoes them,
				// so the saved widget is left partly updated.
				savedwidget.getCollectionsGraphCriteria().setFileReferenceKey(saveSimplifiedSprintData(widget));
			}
		}	
	}


}
