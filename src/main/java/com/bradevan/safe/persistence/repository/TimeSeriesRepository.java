package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Not a Spring Data repository, so no query is derived from these method names. Each method needs
 * a hand-written implementation, and the keys of every returned map are set there.
 */
public interface TimeSeriesRepository {
    List<TimeSeriesDTO> getStartAndEndStatusTimesInRange(Date fromDate, Date toDate, String sessionBoardId,
                                                         String teamId, String sprintId) throws Exception;

    List<TimeSeriesDTO> getItemCountForIdsInRange(Date fromDate, Date toDate, String sessionBoardId, TimeSeriesDTO.ChartType chartType, TimeSeriesDTO.Interval interval, List<String> responseList) throws Exception;

    Map<String, TimeSeriesDTO> getStatusIdAndEventTimeForEachItem(Date fromDate, Date toDate, String sessionBoardId, List<String> itemTypeIds, List<String> allStatusIds);

    /**
     * Absent status filters are passed as Optional.empty(), not null.
     */
    Map<String, Object> getItemsForTheGivingDurition(Date fromDate, Date toDate, String sessionBoardId, String teamId, TimeSeriesDTO.Interval interval, List<String> itemTypeIds, Optional<ArrayList<String>> statusId, Optional<ArrayList<String>> afterstatusId);

    Map<String, Object> getItemsBasedOnStartEndStatus(String sessionBoardId, String teamId, List<String> startIds, List<String> endIds, String sprintId, List<Status> statuses, List<String> itemTypeIds, String estimationField, String keyStartStatus, Map<String, String> startAndEndFieldNameForTypes);

    Map<String, Object> getItemsBasedOnCreationDate(String sessionBoardId, String teamId, String sprintId, List<Status> statuses, List<String> itemTypeIds, String estimationField, List<String> creationEvents, Map<String, String> creationItemTypes);

    /**
     * Callers that catch InterruptedException should restore the thread's interrupt flag before
     * going on.
     */
    Map<String, Object> getItemsForFlowEfficiency(SessionBoard sessionBoard, String teamId, String sprintId, List<String> inProgressStatusIds, List<String> itemTypeIds, List<String> doneStatusIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiType, boolean isAlmV2, String typeFilterWorkUnits, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField) throws ExecutionException, InterruptedException;

    /**
     * startDate and endDate bound the window, while sprintId and teamId narrow the items.
     */
    Map<String, Object> getItemsForFlowVelocity(SessionBoard sessionBoard, String teamId, String sprintId, List<String> doneStatusIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiIssueType, String stackAll, Date startDate, Date endDate, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField, String typeFilterWorkUnits) throws ExecutionException, InterruptedException;

    Map<String, Object> getItemsForFlowLine(SessionBoard sessionBoard, String teamId, String sprintId, List<String> inProgressStatusIds, List<String> itemTypeIds, String estimationField, List<Status> statuses, List<String> creationEvent, String estimationFieldForMultiIssueType, String stackAll, String typeFilterWorkUnits, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField);

    Map<String, Object> getItemsForFlowLoad(SessionBoard sessionBoard, String teamId, String sprintId, List<String> inProgressStatusIds, List<String> itemTypeIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiIssueType, Date fromDate, Date toDate, String stackAll, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField) throws ExecutionException, InterruptedException;

    /**
     * Declares Exception where the items variant declares ExecutionException and
     * InterruptedException, so callers must handle the broader type.
     */
    Map<String, Object> getFlowLoad(SessionBoard sessionBoard, String teamId, String sprintId, List<String> inProgressStatusIds, List<String> itemTypeIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiIssueType, Date fromDate, Date toDate, String stackAll, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField, String typeFilterWorkUnits) throws Exception;

    Map<String, Object> getFlowDistribution(SessionBoard sessionBoard, String teamId, String sprintId, List<String> doneStatusIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiIssueType, Date fromDate, Date toDate, String stackAll, Map<String, String> estimationFieldForEachIssueType, String configuredUserFields, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField, String typeFilterWorkUnits) throws Exception;

    Map<String, Object> getItemsForFlowDistribution(SessionBoard sessionBoard, String teamId, String sprintId, List<String> doneStatusIds, List<Status> statuses, String estimationField, List<String> creationEvent, String estimationFieldForMultiIssueType, Date fromDate, Date toDate, String stackAll, Map<String, String> estimationFieldForEachIssueType, String configuredUserFields, Dashboard dashboard, Map<String, String> itemTypeIdVsEstimationField) throws ExecutionException, InterruptedException;


    /**
     * The Boolean flags are boxed and may be null, unlike the primitive flags elsewhere in this
     * interface; implementations must handle that case.
     */
    Map<String, Object> getCFDItems(String sessionBoardId, List<String> itemTypeIds, List<String> statusIds, List<String> selectedLabels, List<String> excludedStatusIds, String estimationField, Date fromDate, Date toDate, SessionBoard sessionBoard, String workUnitCfdFilterType, List<String> creationEvents, Boolean isVirtualItemSelected, Boolean hideBacklog, Boolean throughput, Boolean stackAll, Boolean hideFuture, Boolean stackTypes, Boolean completedWip, List<String> labelExclusions, Map<String, String> itemTypeIdVsEstimationField, String estimationFieldForMultiIssueType, String typeFilterWorkUnits, Dashboard dashboard, Map<String, String> issueTypeNames) throws Exception;

    /**
     * cfdCriteria carries the filter as a map; dateList gives the sample points of the series.
     */
    Map<String, Object> getBacklogItemTimeSeriesWithLevel(String type, String estimationField, Date fromDate, Date toDate, String workUnitCfdFilterType, List<String> excludedIds, List<Date> dateList, boolean throughput, boolean latestBaseline, Map<String, Object> cfdCriteria, boolean releaseManaged, Date lastBaselineDate, String typeFilterWorkUnits, String sessionBoardId, boolean showPISeparator) throws Exception;

    Map<String, Object> calculateProgressForOKRs(Map<Date, Map<String, BaseItem>> previousSprintItems, String sessionId, String estimationField, String typeFilterWorkUnits, String filterType, boolean isStackAllEnabled, boolean latestBaseline, Map<String, Object> burnUpCriteria) throws Exception;

    Map<String, Object> getItemsForOKRProgress(Map<String, Object> cfdCriteria, String sessionId, List<Date> dateList, String estimationField) throws Exception;

    Map<String, Object> getItemsForBatchProgress(String type, Date fromDate, Date toDate, List<Date> dateList, boolean release, String estimationField, String typeFilterWorkUnits, String extraName, Date lastBaseLineDate) throws Exception;

    /**
     * previousSprintItems is keyed by date, then by item key.
     */
    Map<String, Object> calculateProgressForBatches(Map<Date, Map<String, BaseItem>> previousSprintItems, String batchId, List<Date> batchdrillerDateList, boolean isStackAllEnabled, Set<String> queuesIds) throws Exception;

    Map<String, Object> getItemsForRoadMapProgress(String sessionId, Date fromDate, Date toDate, List<Date> dateList, Date lastSelectedDate, String estimationField, String workUnitsField, String typeFilterWorkUnits, List<String> statusIds, String name, String roadMapId, String type, Map<String, Object> cfdCriteria, String sessionBoardId, String fromDateStr, String intervalStr, String toDateStr, String pattern) throws Exception;

    /**
     * Like calculateProgressForBatches, but the inner maps hold Boards instead of BaseItems.
     */
    Map<String, Object> calculateProgressForRoadMaps(Map<Date, Map<String, Board>> previousSprintItemsByBoard, String roadMapId, List<Date> drillerDateList, String estimationField, Set<String> queusIds) throws Exception;
}
