package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * This is registered under the bean name "DashboardService", which is what injection by name must
 * use.
 */
@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private WidgetRepository widgetRepository;

    @Autowired
    TimeSeriesRepository timeSeriesRepository;


    /**
     * Builds the data of a single widget by reading its graph criteria and dispatching
     * to the matching time-series query or completed-stories calculation.
     *
     * @param widgetId
     *            the id of the widget
     * @param dashboardId
     *            the key of the dashboard holding the widget
     * @return the widget data, or an empty map when it can't be built
     */
    @Override
    public Map<String, Object> updateSingleCFDItemsWidgetCriteria(String widgetId, String dashboardId) {
        // The method returns this empty map when no option type matches, when a branch has nothing
        // to query, or when either catch block runs.
        Map<String, Object> objectData = new HashMap<>();

        try {

            // findOne is given the raw widget id and its result is cast to Widget.
            Widget widget = (Widget) widgetRepository.findOne(widgetId);
            Dashboard dashboard;
            // The dashboard is matched on its "key" field, not its _id. Only _id and
            // globalColorsMap are loaded, and the result is passed to the flow and CFD queries. A
            // key with no match leaves it null.
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardId));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            // When the criteria carry no itemTagsMetaMap, any non-empty itemTags map is swapped
            // for an empty one. Every later repository call then receives no tags. The change is
            // made only on the loaded widget object and is not saved here.
            if (PropertyValidator.isValid(widget.getGraphCriteria()) && !PropertyValidator.isValid(widget.getGraphCriteria().getItemTagsMetaMap())) {
                if (PropertyValidator.isValid(widget.getGraphCriteria().getItemTags()) && !widget.getGraphCriteria().getItemTags().isEmpty()) {
                    widget.getGraphCriteria().setItemTags(new HashMap<>());

                }
            }
            // A failure inside a branch is logged here and the method still returns. The result is
            // whatever objectData held at that point, usually the empty map.
            try {
                if (PropertyValidator.isValid(widget)) {
                    Map<String, Object> itemData;
                    // Option types are matched by exact, case-sensitive title strings. A title
                    // that matches none of them falls through and yields an empty result.
                    if (widget.getGraphCriteria().getOptionTypeTitle().equals("By Status Category")) {
                        // The status-category view always buckets by day. The interval list below
                        // is built from the same dates and interval as the item query.
                        TimeSeriesDTO.Interval interval = TimeSeriesDTO.Interval.fromValue("Day");
                        Object teamsObj = widget.getGraphCriteria().getOptionalTeams();
                        Object sprintsObj = widget.getGraphCriteria().getOptionalSprints();
                        Optional<ArrayList<String>> optionalTeams = Optional.empty();
                        Optional<ArrayList<String>> optionalSprints = Optional.empty();
                        // Teams and sprints are passed on only when stored as an ArrayList. Any
                        // other stored type is sent as an empty Optional.
                        if (teamsObj instanceof ArrayList) {
                            optionalTeams = Optional.of((ArrayList<String>) teamsObj);
                        }
                        if (sprintsObj instanceof ArrayList) {
                            optionalSprints = Optional.of((ArrayList<String>) sprintsObj);
                        }
                        itemData = timeSeriesRepository.getItemsForTheGivingDurition(widget.getGraphCriteria().getStartDate(),
                                widget.getGraphCriteria().getEndDate(),
                                widget.getGraphCriteria().getSessionBoardId(),
                                widget.getGraphCriteria().getSelectedBoardTenant(),
                                interval,
                                widget.getGraphCriteria().getSelectedItems(),
                                optionalTeams,
                                optionalSprints);
                        // The interval labels use the same start, end and interval as the item
                        // query above.
                        List<String> intervals = createIntervalsBetweenDatesForType(widget.getGraphCriteria().getStartDate(),
                                widget.getGraphCriteria().getEndDate(),
                                interval);
                        objectData.put("itemData", itemData);
                        objectData.put("intervals", intervals);

                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Time in Status")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Lead Time Graph")) {
                        // Defaults when the criteria omit them: an empty tenant and an interval of
                        // "5".
                        String tenant = "";
                        String interval = "5";
                        Map<String, Object> objectData1 = new HashMap<>();
                        if (widget.getGraphCriteria().getIntervals() != null) {
                            interval = widget.getGraphCriteria().getIntervals();
                        }
                        String sessionBoardIds;
                        sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        List<String> selectedIssueType = new ArrayList<>();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            selectedIssueType = widget.getGraphCriteria().getSelectedIssueType();
                        }

                        // sessionBoardId must be a 24-character hex ObjectId string. Anything else
                        // makes the ObjectId constructor throw, and the inner catch handles it.
                        Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                        // Added fields for query parameters filter proper data for session board
                        query.fields().include("session");
                        query.fields().include("teams");
                        query.fields().include("creationDate");

                        SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                        // This must run before getStatuses() below, which reads from the same
                        // board object.
                        fillBoardStatuses(sessionBoard);
                        List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
                        String boardItemsFilter = "";
                        boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        // Index 0 of selectedItems holds the start statuses and index 1 the end
                        // statuses. Each is a comma-separated id list, so "a,b" becomes ["a",
                        // "b"]. Both entries must be present when the list is not empty.
                        if (widget.getGraphCriteria().getRadioButtonSelection().equals("status") || widget.getGraphCriteria().getRadioButtonSelection().equals("statusCategory")) {
                            if (!widget.getGraphCriteria().getSelectedItems().isEmpty()) {
                                String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                List<String> startStatusIdList = Arrays.asList(startStatusId.split(","));
                                List<String> endStatusIdList = Arrays.asList(endStatusId.split(","));

                                objectData1 = timeSeriesRepository.getItemsBasedOnStartEndStatus(sessionBoardIds, tenant,
                                        startStatusIdList, endStatusIdList, interval, statusList, selectedIssueType,
                                        boardItemsFilter, widget.getGraphCriteria().getRadioButtonSelection(), widget.getGraphCriteria().getItemTags());
                                // objectData is replaced only when selected items exist. Otherwise
                                // the empty map from the start of the method is returned.
                                objectData = objectData1;
                            }

                        }
                        else if (widget.getGraphCriteria().getRadioButtonSelection().equals("creationDate")) {
                            // In creation-date mode only the first selected entry is read, and it
                            // is used as the end-status list.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                                String statusIds = widget.getGraphCriteria().getSelectedItems().get(0);
                                List<String> endStatusIdList = Arrays.asList(statusIds.split(","));
                                objectData = timeSeriesRepository.getItemsBasedOnCreationDate(sessionBoardIds, tenant,
                                        interval, statusList, selectedIssueType, boardItemsFilter, endStatusIdList, widget.getGraphCriteria().getItemTags());
                            }
                        }

                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Time Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Efficiency Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Velocity Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Load Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Distribution Graph")) {
                        // Setup shared by all flow graphs
                        String tenant = "";
                        List<String> selectedIssueType = widget.getGraphCriteria().getSelectedIssueType();
                        String radioTypeSelection = widget.getGraphCriteria().getRadioButtonSelection();
                        // In the flow branches, interval and groupBy stay null when the criteria
                        // do not set them, and are passed on as null.
                        String interval = null, sessionBoardIds, groupBy = null;
                        // Both dates default to the moment of the call. Velocity replaces them
                        // with the PI dates, and Load and Distribution replace them only for a
                        // "days" interval.
                        Date startDate = new Date(), endDate = new Date();

                        if (widget.getGraphCriteria().getIntervals() != null) {
                            interval = widget.getGraphCriteria().getIntervals();
                        }
                        sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        if (widget.getGraphCriteria().getGroupBy() != null) {
                            groupBy = widget.getGraphCriteria().getGroupBy();
                        }
                        String boardItemsFilter = "";
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                            boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        }
                        // This uses the same projection as the time-in-status lookup, and the flow
                        // queries receive both the board object and its id.
                        Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                        // Added fields for query parameters filter proper data for session board
                        query.fields().include("session");
                        query.fields().include("teams");
                        query.fields().include("creationDate");

                        SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                        fillBoardStatuses(sessionBoard);
                        List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();

                        // Flow Time returns its own map at once instead of assigning objectData.
                        // If the radio selection is neither "status" nor "statusCategory", nothing
                        // is returned from this branch, and the method returns the still-empty
                        // objectData.
                        if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Time Graph")) {
                            if (widget.getGraphCriteria().getRadioButtonSelection().equals("status")
                                    || radioTypeSelection.equals("statusCategory")) {
                                Map<String, Object> objectData1 = new HashMap<>();
                                if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems()) && widget.getGraphCriteria().getSelectedItems().size() > 1) {
                                    String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                    String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                    List<String> startStatusIdList = new ArrayList<String>(Arrays.asList(startStatusId.split(",")));
                                    List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                    objectData1 = timeSeriesRepository.getItemsForFlowLine(sessionBoard, sessionBoardIds,
                                            tenant, startStatusIdList, endStatusIdList, interval, statusList,
                                            selectedIssueType, groupBy, radioTypeSelection, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                                }

                                // This is an empty map unless selectedItems held at least two
                                // entries.
                                return objectData1;
                            }

                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Efficiency Graph")) {
                            Map<String, Object> objectData1 = new HashMap<>();
                            boolean creationDateEnabled = widget.getGraphCriteria().isToggleCreationDate();
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            // With the creation-date toggle off, two selected entries give start
                            // and end statuses. With it on, the start list is passed empty and the
                            // first entry becomes the end statuses. Both paths split
                            // activeTimeStatuses, so it must be set.
                            if (!creationDateEnabled && PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems()) && widget.getGraphCriteria().getSelectedItems().size() > 1) {
                                String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                String activeStatusId = widget.getGraphCriteria().getActiveTimeStatuses();
                                List<String> startStatusIdList = new ArrayList<String>(Arrays.asList(startStatusId.split(",")));
                                List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                List<String> activeStatusIdList = new ArrayList<String>(Arrays.asList(activeStatusId.split(",")));
                                objectData1 = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard, sessionBoardIds,
                                        tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList,
                                        interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());

                            } else if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {

                                String activeStatusId = widget.getGraphCriteria().getActiveTimeStatuses();
                                List<String> startStatusIdList = new ArrayList<String>();
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                List<String> activeStatusIdList = new ArrayList<String>(Arrays.asList(activeStatusId.split(",")));
                                objectData1 = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard, sessionBoardIds,
                                        tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList,
                                        interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                            }

                            // Efficiency leaves the empty map in place when selectedItems is not
                            // set.
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Velocity Graph")) {
                            if (sessionBoardIds != null) {
                                // The PI lookup must return Date values under the keys "startDate"
                                // and "endDate". A different type there fails the cast and ends in
                                // the inner catch.
                                Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                                startDate = (Date) result.get("startDate");
                                endDate = (Date) result.get("endDate");
                            }
                            Map<String, Object> objectData1 = new HashMap<>();
                            List<String> activeStatusId = new ArrayList<String>();
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                                activeStatusId = widget.getGraphCriteria().getSelectedItems();
                            }
                            List<String> activeStatusIdList = new ArrayList<String>();
                            // Every selected entry is split on commas and flattened into one list,
                            // so ["a,b", "c"] becomes [a, b, c].
                            for (String activeStatusIds : activeStatusId) {
                                String[] idsArray = activeStatusIds.split(",");
                                for (String ids : idsArray) {
                                    activeStatusIdList.add(ids);
                                }
                            }

                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            objectData1 = timeSeriesRepository.getItemsForFlowVelocity(sessionBoard, sessionBoardIds,
                                    tenant, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, boardItemsFilter,
                                    startDate, endDate, dashboard, widget.getGraphCriteria().getItemTags(), widget.getGraphCriteria().getRadioButtonSelection());
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Load Graph")) {
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            // The widget's own dates are used only when the interval is exactly
                            // "days". For any other interval, startDate and endDate keep the
                            // defaults set when this branch began.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getStartDate()) && PropertyValidator.isValid(widget.getGraphCriteria().getEndDate()) && PropertyValidator.isValid(interval)) {
                                if (interval.equals("days")) {
                                    startDate = widget.getGraphCriteria().getStartDate();
                                    endDate = widget.getGraphCriteria().getEndDate();
                                }

                            }
                            Map<String, Object> objectData1 = new HashMap<>();
                            List<String> individualActiveIds = new ArrayList<>();
                            // Active and waiting status entries are flattened the same way, from
                            // comma-separated strings into single ids.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getActiveStatuses())) {
                                for (String activeStatusIds : widget.getGraphCriteria().getActiveStatuses()) {
                                    String[] idsArray = activeStatusIds.split(",");
                                    for (String ids : idsArray) {
                                        individualActiveIds.add(ids);
                                    }

                                }
                            }
                            List<String> individualWaitingIds = new ArrayList<>();
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedInProgressStatus())) {
                                for (String waitingStatusIds : widget.getGraphCriteria().getSelectedInProgressStatus()) {
                                    String[] idsArray = waitingStatusIds.split(",");
                                    for (String ids : idsArray) {
                                        individualWaitingIds.add(ids);
                                    }
                                }
                            }
                            String waitingStatusIds = widget.getGraphCriteria().getSelectedInProgressStatus().get(0);


                            objectData1 = timeSeriesRepository.getFlowLoad(sessionBoard, sessionBoardIds, tenant, individualActiveIds,
                                    individualWaitingIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate,
                                    boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags(), radioTypeSelection);
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Distribution Graph")) {
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            String statusIds = null;
                            Map<String, String> issueTypeMap = new HashMap<String, String>();
                            // The y-axis value is passed through unsplit as one string, unlike the
                            // selected items.
                            if (widget.getGraphCriteria().getyAxis() != null) {
                                statusIds = widget.getGraphCriteria().getyAxis();
                            }
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getStartDate()) && PropertyValidator.isValid(widget.getGraphCriteria().getEndDate()) && PropertyValidator.isValid(interval)) {
                                if (interval.equals("days")) {
                                    startDate = widget.getGraphCriteria().getStartDate();
                                    endDate = widget.getGraphCriteria().getEndDate();
                                }

                            }
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getIssueTypeMap())) {
                                issueTypeMap = widget.getGraphCriteria().getIssueTypeMap();
                            }
                            Map<String, Object> objectData1 = new HashMap<>();

                            // Distribution reads the first selected entry directly, so
                            // selectedItems must hold at least one entry. If it does not, the
                            // inner catch ends the branch.
                            String statusIdScreen = widget.getGraphCriteria().getSelectedItems().get(0);
                            String[] idsArray = statusIdScreen.split(",");
                            List<String> individualActiveIds = new ArrayList<>();
                            for (String ids : idsArray) {
                                individualActiveIds.add(ids);
                            }
                            objectData1 = timeSeriesRepository.getFlowDistribution(sessionBoard, sessionBoardIds, tenant,
                                    individualActiveIds, statusList, interval, selectedIssueType, groupBy,
                                    startDate, endDate, statusIds, issueTypeMap, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags(), radioTypeSelection);


                            objectData = objectData1;
                        }


                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Cumulative Flow Diagram")) {
                        // This starts as "" rather than null, so the PI date lookup further down
                        // runs even when the criteria name no session board.
                        String sessionBoardIds = "";
                        Date startDate = new Date();
                        Date endDate = new Date();
                        List<String> selectedStatusIds = new ArrayList<String>();
                        String xAxis = "";
                        String advanceCriteria = "";
                        List<String> selectedAdvanceCriteria = new ArrayList<String>();
                        List<String> IssueType = new ArrayList<String>();
                        String activeStatus = "";
                        List<String> inProgressStatus = new ArrayList<String>();
                        List<String> completedStatus = new ArrayList<String>();
                        Boolean toggleAvgLeadTime = false;
                        Boolean toggleAvgCycleTime = false;
                        Boolean toggleAvgWIPTime = false;
                        Boolean toggleAvgArrivalTime = false;
                        Boolean toggleAvgThroughputTime = false;
                        Boolean toggleAdvanceCriteria = false;
                        Boolean toggleAdvanceCriteriaForCalculation = false;
                        Map<String, Object> objectData1 = new HashMap<>();
                        // An empty SessionBoard stands in when no board id is set, so getCFDItems
                        // is handed a non-null board.
                        SessionBoard sessionBoard = new SessionBoard();
                        Map<String, String> issueTypeMap = new HashMap<String, String>();
                        String tenant = "";
                        String radioButtonSelection = "";
                        String boardItemsFilter = "";
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                            boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        }

                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgLeadTime())) {
                            toggleAvgLeadTime = widget.getGraphCriteria().getToggleAvgLeadTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgCycleTime())) {
                            toggleAvgCycleTime = widget.getGraphCriteria().getToggleAvgCycleTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgWIPTime())) {
                            toggleAvgWIPTime = widget.getGraphCriteria().getToggleAvgWIPTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgLeadTime())) {
                            toggleAvgArrivalTime = widget.getGraphCriteria().getToggleAvgLeadTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgThroughputTime())) {
                            toggleAvgThroughputTime = widget.getGraphCriteria().getToggleAvgThroughputTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAdvanceCriteria())) {
                            toggleAdvanceCriteria = widget.getGraphCriteria().getToggleAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAdvanceCalculation())) {
                            toggleAdvanceCriteriaForCalculation = widget.getGraphCriteria().getToggleAdvanceCalculation();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSessionBoardId())) {
                            sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                            // Unlike the time-in-status and flow branches, this query has no field
                            // projection and loads the whole session board document.
                            Query sessionBoardQuery = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                            sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);
                            fillBoardStatuses(sessionBoard);
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            IssueType = widget.getGraphCriteria().getSelectedIssueType();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedActiveStatus())) {
                            activeStatus = widget.getGraphCriteria().getSelectedActiveStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedInProgressStatus())) {
                            inProgressStatus = widget.getGraphCriteria().getSelectedInProgressStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedCompletedStatus())) {
                            completedStatus = widget.getGraphCriteria().getSelectedCompletedStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                            selectedStatusIds = widget.getGraphCriteria().getSelectedItems();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedAdvanceCriteria())) {
                            selectedAdvanceCriteria = widget.getGraphCriteria().getSelectedAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getAdvanceCriteria())) {
                            advanceCriteria = widget.getGraphCriteria().getAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getIntervals())) {
                            xAxis = widget.getGraphCriteria().getIntervals();
                        }
                        // The PI dates replace the "now" defaults before they are passed to
                        // getCFDItems.
                        if (sessionBoardIds != null) {
                            Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                            startDate = (Date) result.get("startDate");
                            endDate = (Date) result.get("endDate");
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getIssueTypeMap())) {
                            issueTypeMap = widget.getGraphCriteria().getIssueTypeMap();
                        }

                        if (PropertyValidator.isValid(widget.getGraphCriteria().getRadioButtonSelection())) {
                            radioButtonSelection = widget.getGraphCriteria().getRadioButtonSelection();
                        }
                        List<String> individualActiveStatusIds = new ArrayList<>();
                        // The active status is a single comma-separated string, while the other
                        // status selections are lists of such strings. All of them end up as flat
                        // id lists.
                        String[] activeids = activeStatus.split(",");
                        for (String ids : activeids) {
                            individualActiveStatusIds.add(ids);
                        }
                        List<String> individualWaitingStatusIds = new ArrayList<>();
                        for (String waitingStatusIds : inProgressStatus) {
                            String[] waitingStatusId = waitingStatusIds.split(",");
                            for (String id : waitingStatusId) {
                                individualWaitingStatusIds.add(id);
                            }
                        }
                        List<String> individualCompletedStatusIds = new ArrayList<>();
                        for (String completedStatusIds : completedStatus) {
                            String[] completedStatusId = completedStatusIds.split(",");
                            for (String id : completedStatusId) {
                                individualCompletedStatusIds.add(id);
                            }
                        }
                        List<String> individualSelectedStatusIds = new ArrayList<>();
                        for (String activeStatusIds : selectedStatusIds) {
                            String[] activeId = activeStatusIds.split(",");
                            for (String id : activeId) {
                                individualSelectedStatusIds.add(id);
                            }
                        }
                        // The toggles are passed by position in the order arrival, cycle, lead,
                        // throughput, calculation, advance criteria, WIP. This differs from the
                        // order they are declared and filled above, so the argument order must
                        // follow the repository signature.
                        objectData1 = timeSeriesRepository.getCFDItems(tenant, individualSelectedStatusIds, individualActiveStatusIds
                                , individualWaitingStatusIds, individualCompletedStatusIds, xAxis, startDate, endDate, sessionBoard, advanceCriteria, selectedAdvanceCriteria,
                                toggleAvgArrivalTime, toggleAvgCycleTime, toggleAvgLeadTime, toggleAvgThroughputTime, toggleAdvanceCriteriaForCalculation,
                                toggleAdvanceCriteria, toggleAvgWIPTime, IssueType, issueTypeMap, radioButtonSelection, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                        objectData = objectData1;


                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Completion by Teams")) {
                        Map<String, Object> objectData1 = new HashMap<>();
                        Map<String, Object> completedStoryData = new HashMap<>();
                        // Only values the criteria actually set are put in the map. Unset keys are
                        // left out, not stored as null.
                        String sessionBoardId = null, selectedBoardSprint = null;
                        List<String> issueType = null, selectedStatusIds = null;
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSessionBoardId())) {
                            sessionBoardId = widget.getGraphCriteria().getSessionBoardId();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            issueType = widget.getGraphCriteria().getSelectedIssueType();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardSprint())) {
                            selectedBoardSprint = widget.getGraphCriteria().getSelectedBoardSprint();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                            selectedStatusIds = widget.getGraphCriteria().getSelectedItems();
                        }
                        if (null != sessionBoardId) {
                            completedStoryData.put("sessionBoardId", sessionBoardId);
                        }
                        if (null != issueType) {
                            completedStoryData.put("issueType", issueType);
                        }
                        if (null != selectedBoardSprint) {
                            completedStoryData.put("selectedBoardSprint", selectedBoardSprint);
                        }
                        if (null != selectedStatusIds) {
                            completedStoryData.put("selectedStatusIds", selectedStatusIds);
                        }
                        // Completion by Teams is computed in this service from the collected map
                        // rather than by a time-series query.
                        objectData1 = createDataForCompletedStories(completedStoryData);

                        objectData = objectData1;
                    }
                }
            } catch (Exception e) {
                // The inner catch logs only the stack trace. The outer one adds the method name as
                // a prefix.
                LOGGER.error(StringUtils.getTraceString(e));
            }


        } catch (Exception e) {
            // This catches failures in loading the widget or dashboard, including a missing
            // widget, and the empty map is returned.
            LOGGER.error("Error processing updateSingleCFDItemsWidgetCriteria()" + StringUtils.getTraceString(e));
        }

        return objectData;
    }



}
