package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;
    
        
    @Autowired
    private DashboardRepository dashboardRepository;
    
    @Autowired
    private WidgetRepository widgetRepository;
    
    /*
     * save widget inside dashboard
     */
    @Override
    public Map<String, Object> saveWidget(String dashboardId, Widget widget)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        
        try {
            
            // get the dashboard record            
            Query query = new Query(Criteria.where("key").is(dashboardId));            
            Dashboard dashboard = mongoTemplate.findOne(query, Dashboard.class);
            
            if(PropertyValidator.isValid(dashboard)) {
                Widget savedWidget = null;
                // check if the widget id is valid
                if(PropertyValidator.isValid(widget.getId())) {
                    // get the widget record by id
                    savedWidget = widgetRepository.findOne(widget.getId());
                    if(!PropertyValidator.isValid(savedWidget))
                        savedWidget = new Widget();
                    if(widget.getName() != null) savedWidget.setName(widget.getName());
                    if(widget.getDescription() != null) savedWidget.setDescription(widget.getDescription());
                    if(widget.getSize() != null) savedWidget.setSize(widget.getSize());                        
                    if(widget.getType() != null) savedWidget.setType(widget.getType());
                    if(widget.getCategory() != null) savedWidget.setCategory(widget.getCategory());
                    if(widget.getState() != null) savedWidget.setState((widget.getState()));
                    if(widget.getCriteria() != null) savedWidget.setCriteria(widget.getCriteria());
                    if(widget.getCollectionsGraphCriteria() != null)
                        savedWidget.setCollectionsGraphCriteria(widget.getCollectionsGraphCriteria());
                    if(widget.getGraphCriteria() != null) {
                        savedWidget.getGraphCriteria();
                        if(widget.getGraphCriteria().getGraphType() != null) 
                        	savedWidget.getGraphCriteria().setGraphType((widget.getGraphCriteria().getGraphType()));
                        if(widget.getGraphCriteria().getCategories() != null)
                        	savedWidget.getGraphCriteria().setCategories(widget.getGraphCriteria().getCategories());
                        if(widget.getGraphCriteria().getBoardId() != null)
                        	savedWidget.getGraphCriteria().setBoardId(widget.getGraphCriteria().getBoardId());
                        if(widget.getGraphCriteria().getSessionBoardId() != null)
                        	savedWidget.getGraphCriteria().setSessionBoardId(widget.getGraphCriteria().getSessionBoardId());
                        if(widget.getGraphCriteria().getSelectedItems() != null)
                        	savedWidget.getGraphCriteria().setSelectedItems(widget.getGraphCriteria().getSelectedItems());
                        if(widget.getGraphCriteria().getStartDate() != null)
                        	savedWidget.getGraphCriteria().setStartDate(widget.getGraphCriteria().getStartDate());
                        if(widget.getGraphCriteria().getEndDate() != null)
                        	savedWidget.getGraphCriteria().setEndDate(widget.getGraphCriteria().getEndDate());
                        if(widget.getGraphCriteria().getSelectedBoardTenant() != null)
                            savedWidget.getGraphCriteria().setSelectedBoardTenant(widget.getGraphCriteria().getSelectedBoardTenant());
                        if(widget.getGraphCriteria().getGraphType() != null)
                            savedWidget.getGraphCriteria().setGraphType(widget.getGraphCriteria().getGraphType());
                        if(widget.getGraphCriteria().getOptionalSprints() != null)
                            savedWidget.getGraphCriteria().setOptionalSprints(widget.getGraphCriteria().getOptionalSprints());
                        if(widget.getGraphCriteria().getOptionalTeams() != null)
                            savedWidget.getGraphCriteria().setOptionalTeams(widget.getGraphCriteria().getOptionalTeams());
                        if(widget.getGraphCriteria().getIntervals() != null)
                            savedWidget.getGraphCriteria().setIntervals(widget.getGraphCriteria().getIntervals());
                        if(widget.getGraphCriteria().getRadioButtonSelection() != null)
                            savedWidget.getGraphCriteria().setRadioButtonSelection(widget.getGraphCriteria().getRadioButtonSelection());
                        if(widget.getGraphCriteria().getSelectedIssueType() != null)
                            savedWidget.getGraphCriteria().setSelectedIssueType(widget.getGraphCriteria().getSelectedIssueType());
                        if(widget.getGraphCriteria().getGroupBy() != null)
                            savedWidget.getGraphCriteria().setGroupBy(widget.getGraphCriteria().getGroupBy());
                        if(widget.getAllGroupBys() != null)
                            savedWidget.setAllGroupBys(widget.getAllGroupBys());
                        if(widget.getGraphCriteria().getBoardTitle() != null)
                            savedWidget.getGraphCriteria().setBoardTitle(widget.getGraphCriteria().getBoardTitle());
                        if(widget.getGraphCriteria().getToStatusTitle() != null)
                            savedWidget.getGraphCriteria().setToStatusTitle(widget.getGraphCriteria().getToStatusTitle());
                        if(widget.getGraphCriteria().getFromStatusTitle() != null)
                            savedWidget.getGraphCriteria().setFromStatusTitle(widget.getGraphCriteria().getFromStatusTitle());
                        if(widget.getGraphCriteria().getItemDaysMap() != null)
                            savedWidget.getGraphCriteria().setItemDaysMap(widget.getGraphCriteria().getItemDaysMap());
                        if(widget.getGraphCriteria().getItemsGroupMap() != null)
                            savedWidget.getGraphCriteria().setItemsGroupMap(widget.getGraphCriteria().getItemsGroupMap());
                        if(widget.getGraphCriteria().getSelectedIssueType() != null)
                            savedWidget.getGraphCriteria().setSelectedIssueType(widget.getGraphCriteria().getSelectedIssueType());
                        if(widget.getGraphCriteria().getActiveTimeStatuses() != null)
                            savedWidget.getGraphCriteria().setActiveTimeStatuses(widget.getGraphCriteria().getActiveTimeStatuses());
                        if(widget.getGraphCriteria().isToggleCreationDate() != savedWidget.getGraphCriteria().isToggleCreationDate())
                            savedWidget.getGraphCriteria().setToggleCreationDate(widget.getGraphCriteria().isToggleCreationDate());
                        if(widget.getGraphCriteria().getItemStatusMap() != null)
                            savedWidget.getGraphCriteria().setItemStatusMap(widget.getGraphCriteria().getItemStatusMap());
                        if(widget.getGraphCriteria().getIssueTypeTitle() != null)
                            savedWidget.getGraphCriteria().setIssueTypeTitle(widget.getGraphCriteria().getIssueTypeTitle());
                        if(widget.getGraphCriteria().getActiveItems() != null)
                            savedWidget.getGraphCriteria().setActiveItems(widget.getGraphCriteria().getActiveItems());
                        if(widget.getGraphCriteria().getWaitingItems() != null)
                            savedWidget.getGraphCriteria().setWaitingItems(widget.getGraphCriteria().getWaitingItems());
                        if(widget.getGraphCriteria().getIssueTypeMap() != null)
                            savedWidget.getGraphCriteria().setIssueTypeMap(widget.getGraphCriteria().getIssueTypeMap());
                        if(widget.getGraphCriteria().getToggleAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setToggleAdvanceCriteria(widget.getGraphCriteria().getToggleAdvanceCriteria());
                        if(widget.getGraphCriteria().getToggleAdvanceCalculation() != null)
                            savedWidget.getGraphCriteria().setToggleAdvanceCalculation(widget.getGraphCriteria().getToggleAdvanceCalculation());
                        if(widget.getGraphCriteria().getToggleAvgCycleTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgCycleTime(widget.getGraphCriteria().getToggleAvgCycleTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgLeadTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgLeadTime(widget.getGraphCriteria().getToggleAvgLeadTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgArrivalTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgArrivalTime(widget.getGraphCriteria().getToggleAvgArrivalTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgWIPTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgWIPTime(widget.getGraphCriteria().getToggleAvgWIPTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgThroughputTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgThroughputTime(widget.getGraphCriteria().getToggleAvgThroughputTime());
                        
                        if(widget.getGraphCriteria().getAvgCycleTime() != null)
                            savedWidget.getGraphCriteria().setAvgCycleTime(widget.getGraphCriteria().getAvgCycleTime());
                        if(widget.getGraphCriteria().getAvgLeadTime() != null)
                            savedWidget.getGraphCriteria().setAvgLeadTime(widget.getGraphCriteria().getAvgLeadTime());
                        if(widget.getGraphCriteria().getAvgArrivalTime() != null)
                            savedWidget.getGraphCriteria().setAvgArrivalTime(widget.getGraphCriteria().getAvgArrivalTime());
                        if(widget.getGraphCriteria().getAvgWIPTime() != null)
                            savedWidget.getGraphCriteria().setAvgWIPTime(widget.getGraphCriteria().getAvgWIPTime());
                        if(widget.getGraphCriteria().getAvgThroughputTime() != null)
                            savedWidget.getGraphCriteria().setAvgThroughputTime(widget.getGraphCriteria().getAvgThroughputTime());
                        
                        if(widget.getGraphCriteria().getSelectedActiveStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedActiveStatus(widget.getGraphCriteria().getSelectedActiveStatus());
                        if(widget.getGraphCriteria().getSelectedInProgressStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedInProgressStatus(widget.getGraphCriteria().getSelectedInProgressStatus());
                        if(widget.getGraphCriteria().getSelectedCompletedStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedCompletedStatus(widget.getGraphCriteria().getSelectedCompletedStatus());
                        if(widget.getGraphCriteria().getAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setAdvanceCriteria(widget.getGraphCriteria().getAdvanceCriteria());
                        if(widget.getGraphCriteria().getSelectedAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setSelectedAdvanceCriteria(widget.getGraphCriteria().getSelectedAdvanceCriteria());
                        if(widget.getGraphCriteria().getyAxis() != null)
                            savedWidget.getGraphCriteria().setyAxis(widget.getGraphCriteria().getyAxis());
                        if(widget.getGraphCriteria().getActiveStatuses() != null)
                            savedWidget.getGraphCriteria().setActiveStatuses(widget.getGraphCriteria().getActiveStatuses());
                        if(widget.getGraphCriteria().getIssueType() != null)
                            savedWidget.getGraphCriteria().setIssueType(widget.getGraphCriteria().getIssueType());
                        if(widget.getGraphCriteria().getGroupByTitle() != null)
                            savedWidget.getGraphCriteria().setGroupByTitle(widget.getGraphCriteria().getGroupByTitle());
                        if(widget.getGraphCriteria().getItemTeamsMap() != null)
                            savedWidget.getGraphCriteria().setItemTeamsMap(widget.getGraphCriteria().getItemTeamsMap());
                        if(widget.getGraphCriteria().getItemSprintsMap() != null)
                            savedWidget.getGraphCriteria().setItemSprintsMap(widget.getGraphCriteria().getItemSprintsMap());
                        if(widget.getGraphCriteria().getItemGroupbyMap() != null)
                            savedWidget.getGraphCriteria().setItemGroupbyMap(widget.getGraphCriteria().getItemGroupbyMap());
                        if(widget.getGraphCriteria().getChartType() != null)
                            savedWidget.getGraphCriteria().setChartType(widget.getGraphCriteria().getChartType());                            
                        if(widget.getGraphCriteria().getChartTypeName() != null)
                            savedWidget.getGraphCriteria().setChartTypeName(widget.getGraphCriteria().getChartTypeName());       
                        if(widget.getGraphCriteria().getRelevantDates() != null)
                            savedWidget.getGraphCriteria().setRelevantDates(widget.getGraphCriteria().getRelevantDates());
                        if(widget.getGraphCriteria().getTotalItemsList() != null)
                            savedWidget.getGraphCriteria().setTotalItemsList(widget.getGraphCriteria().getTotalItemsList()); 
                        if(widget.getGraphCriteria().getActiveItemsList() != null)
                            savedWidget.getGraphCriteria().setActiveItemsList(widget.getGraphCriteria().getActiveItemsList());
                        if(widget.getGraphCriteria().getBoardItemsFilter() != null)
                            savedWidget.getGraphCriteria().setBoardItemsFilter(widget.getGraphCriteria().getBoardItemsFilter());
                        if(widget.getGraphCriteria().getItemIdsMap()!=null)
                            savedWidget.getGraphCriteria().setItemIdsMap(widget.getGraphCriteria().getItemIdsMap());
                        if(widget.getGraphCriteria().getGraphTypeTitle()!=null)
                            savedWidget.getGraphCriteria().setGraphTypeTitle(widget.getGraphCriteria().getGraphTypeTitle());
                        if(widget.getGraphCriteria().getGroupIdColorMap()!=null)
                            savedWidget.getGraphCriteria().setGroupIdColorMap(widget.getGraphCriteria().getGroupIdColorMap());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getItemTags()))
                            savedWidget.getGraphCriteria().setItemTags(widget.getGraphCriteria().getItemTags());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getItemTagsMetaMap()))
                            savedWidget.getGraphCriteria().setItemTagsMetaMap(widget.getGraphCriteria().getItemTagsMetaMap());
                        
                        /* Completion by Items filter data */
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getFilterId()))
                            savedWidget.getGraphCriteria().setFilterId(widget.getGraphCriteria().getFilterId());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getHierarchyLevel()))
                            savedWidget.getGraphCriteria().setHierarchyLevel(widget.getGraphCriteria().getHierarchyLevel());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getGroups()))
                            savedWidget.getGraphCriteria().setGroups(widget.getGraphCriteria().getGroups());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedDeliveredTracking()))
                            savedWidget.getGraphCriteria().setCommittedDeliveredTracking(widget.getGraphCriteria().getCommittedDeliveredTracking());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedDelivered()))
                            savedWidget.getGraphCriteria().setCommittedDelivered(widget.getGraphCriteria().getCommittedDelivered());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedAndScopeChangeTotal()))
                            savedWidget.getGraphCriteria().setCommittedAndScopeChangeTotal(widget.getGraphCriteria().getCommittedAndScopeChangeTotal());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeDeliveredTracking()))
                            savedWidget.getGraphCriteria().setScopeChangeDeliveredTracking(widget.getGraphCriteria().getScopeChangeDeliveredTracking());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChngeDelivered()))
                            savedWidget.getGraphCriteria().setScopeChngeDelivered(widget.getGraphCriteria().getScopeChngeDelivered());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedTeamsData()))
                            savedWidget.getGraphCriteria().setCommittedTeamsData(widget.getGraphCriteria().getCommittedTeamsData());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeAdded()))
                            savedWidget.getGraphCriteria().setScopeChangeAdded(widget.getGraphCriteria().getScopeChangeAdded());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeRemoved()))
                            savedWidget.getGraphCriteria().setScopeChangeRemoved(widget.getGraphCriteria().getScopeChangeRemoved());
                          
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getAllTeams()))
                            savedWidget.getGraphCriteria().setAllTeams(widget.getGraphCriteria().getAllTeams());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamAndColorList()))
                            savedWidget.getGraphCriteria().setTeamAndColorList(widget.getGraphCriteria().getTeamAndColorList());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamAndLabelList()))
                            savedWidget.getGraphCriteria().setTeamAndLabelList(widget.getGraphCriteria().getTeamAndLabelList());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamTarget()))
                            savedWidget.getGraphCriteria().setTeamTarget(widget.getGraphCriteria().getTeamTarget());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardSprint()))
                            savedWidget.getGraphCriteria().setSelectedBoardSprint(widget.getGraphCriteria().getSelectedBoardSprint());
                        
                        if(PropertyValidator.isValid(widget.getCategory()) && widget.getCategory().equals("Completion by Teams"))
                            savedWidget.getGraphCriteria().setFileReferenceKey(saveSimplifiedSprintData(widget));
                    }                    
                    if(widget.getCollectionsGraphCriteria() != null) {                       
                        setCollectionsGraphCriteriaFields(widget, savedWidget);
                    }
                    
                    if(widget.getGraphAdditionalCriteria() == null) {
                        savedWidget.setGraphAdditionalCriteria(null);
                        savedWidget.setSelectedAdditionalFilterCriteria(null);
                        savedWidget.setSelectedAdditionalGraphOption(null);
                    } else if(widget.getGraphAdditionalCriteria() != null) {
                        savedWidget.setGraphAdditionalCriteria(widget.getGraphAdditionalCriteria());
                        savedWidget.setSelectedAdditionalFilterCriteria(widget.getSelectedAdditionalFilterCriteria());
                        savedWidget.setSelectedAdditionalGraphOption(widget.getSelectedAdditionalGraphOption());
                    }
                    
                    if(widget.getGraphCriteria() != null && PropertyValidator.isValid(widget.getGraphCriteria().getSaveFilter())) {
                        if(widget.getGraphCriteria().getSaveFilter().equals(Boolean.TRUE))
                            savedWidget = widgetRepository.save(savedWidget);
                    } else if(widget.getCollectionsGraphCriteria() != null && PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getSaveFilter())) {
                        if(widget.getCollectionsGraphCriteria().getSaveFilter().equals(Boolean.TRUE))
                            savedWidget = widgetRepository.save(savedWidget);
                    } else {
                        savedWidget = widgetRepository.save(savedWidget);
                    }
                    
                } else {
                    // save the new widget
                    savedWidget = widgetRepository.save(widget);
                    // check for dashboard's widgets
                    if(!PropertyValidator.isValid(dashboard.getWidgets()))
                        dashboard.setWidgets(new ArrayList<Widget>());
                    // add the widget to dashboard && save
                    dashboard.getWidgets().add(savedWidget);
                    result.put("dashboard", dashboardRepository.save(dashboard));
                }
                
                
                if(PropertyValidator.isValid(savedWidget.getCategory()) && savedWidget.getCategory().equals("Completion by Teams")) {
                    if(savedWidget.getGraphCriteria().getFileReferenceKey() != null) 
                        loadWidgetData(savedWidget.getGraphCriteria().getFileReferenceKey(), savedWidget);
                }
                
                // add returned widget to result map
                result.put("widget", savedWidget);
            } else {
                result.put("error", "Couldn't Find Dashboard with Id: " + dashboardId);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error processing saveWidget()" + StringUtils.getTraceString(e));
        }
        
        return result;
    }
    
   
}
