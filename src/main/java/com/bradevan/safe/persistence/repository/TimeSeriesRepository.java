/*
 * Declares the read operations that turn item and status history into chart data. Range methods
 * return lists of TimeSeriesDTO, and the flow, cumulative-flow, OKR, batch and roadmap methods
 * return maps from string keys to arbitrary values. Most methods are scoped by tenant and session
 * board, and filter by status id lists, issue types and tag maps. Results are bucketed by an
 * interval, given as the TimeSeriesDTO.Interval enum or as a plain String. The OKR, batch and
 * roadmap groups pair methods that take filters and intervalDates with calculate methods that take
 * an already built map keyed by date.
 */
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
    /**
     * Takes a single start status id and a single end status id, unlike the list parameters of
     * getItemsBasedOnStartEndStatus, and declares the broad Exception that callers must catch or
     * rethrow.
     */
    List<TimeSeriesDTO> getStartAndEndStatusTimesInRange(Date startDate, Date endDate, String tenant,
                                                         String startStatusId, String endStatusId) throws Exception;

    /**
     * The interval here is the TimeSeriesDTO.Interval enum, while the flow methods below take it
     * as a String, so a caller moving between them must convert the value itself.
     */
    List<TimeSeriesDTO> getItemCountForIdsInRange(Date startDate, Date endDate, String tenant, TimeSeriesDTO.ChartType chartType, TimeSeriesDTO.Interval interval, List<String> dataIds) throws Exception;

    /**
     * Returns one TimeSeriesDTO per String key instead of a list, and declares no checked
     * exception, unlike the two range methods above it.
     */
    Map<String, TimeSeriesDTO> getStatusIdAndEventTimeForEachItem(Date startDate, Date endDate, String tenant, List<String> itemIds, List<String> allStatusIds);

    /**
     * Absent team and sprint filters are passed as Optional.empty(), not null.
     */
    Map<String, Object> getItemsForTheGivingDurition(Date startDate, Date endDate, String sessionBoardId, String tenant, TimeSeriesDTO.Interval interval, List<String> dataIds, Optional<ArrayList<String>> optionalTeamId, Optional<ArrayList<String>> optionalSprintId);

    /**
     * Declares no checked exception, although most flow methods with the same kind of status lists
     * do; the accepted values of boardItemsFilter and radioButtonSelection are plain strings the
     * type system does not restrict.
     */
    Map<String, Object> getItemsBasedOnStartEndStatus(String sessionBoardId, String tenant, List<String> startingStatusId, List<String> endingStatusId, String interval, List<Status> statusList, List<String> selectedIssueType, String boardItemsFilter, String radioButtonSelection, Map<String, String> itemTags);

    /**
     * Same filter set as getItemsBasedOnStartEndStatus, but with one plain statuses list in place
     * of the start and end status lists and no radio selection argument.
     */
    Map<String, Object> getItemsBasedOnCreationDate(String sessionBoardId, String tenant, String interval, List<Status> statusList, List<String> selectedIssueType, String boardItemsFilter, List<String> statuses, Map<String, String> itemTags);

    /**
     * Callers that catch InterruptedException should restore the thread's interrupt flag before
     * going on.
     */
    Map<String, Object> getItemsForFlowEfficiency(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> startingStatusId, List<String> endingStatusId, List<String> activeStatuses, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, boolean creationDateEnabled, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags) throws ExecutionException, InterruptedException;

    /**
     * startDate and endDate bound the window.
     */
    Map<String, Object> getItemsForFlowVelocity(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, String boardItemsFilter, Date startDate, Date endDate, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws ExecutionException, InterruptedException;

    /**
     * The only flow method that declares no checked exception; it takes start and end status lists
     * like getItemsForFlowEfficiency, but has no active-status list or creationDateEnabled flag.
     */
    Map<String, Object> getItemsForFlowLine(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> startingStatusId, List<String> endingStatusId, String interval, List<Status> statusList, List<String> selectedIssueType, String groupBy, String radioButtonSelection, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags);

    /**
     * Splits statuses into active and waiting id lists and takes the window as dateStart and
     * dateEnd; getFlowLoad below takes the same arguments plus a trailing radioTypeSelection.
     */
    Map<String, Object> getItemsForFlowLoad(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> activeStatusids, List<String> waitingStatusIds, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags) throws ExecutionException, InterruptedException;

    /**
     * Declares Exception where the items variant declares ExecutionException and
     * InterruptedException, so callers must handle the broader type.
     */
    Map<String, Object> getFlowLoad(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> activeStatusids, List<String> waitingStatusIds, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws Exception;

    /**
     * yAxis is a free String, and issueTypeMap maps String to String, so neither is checked
     * against known values at compile time.
     */
    Map<String, Object> getFlowDistribution(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String yAxis, Map<String, String> issueTypeMap, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws Exception;

    /**
     * Declares ExecutionException and InterruptedException rather than Exception, so callers can
     * handle the two separately; its argument list is that of getFlowDistribution without the
     * final radioTypeSelection.
     */
    Map<String, Object> getItemsForFlowDistribution(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String yAxis, Map<String, String> issueTypeMap, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags) throws ExecutionException, InterruptedException;


    /**
     * The Boolean flags are boxed and may be null, unlike the primitive flags elsewhere in this
     * interface; implementations must handle that case.
     */
    Map<String, Object> getCFDItems(String tenant, List<String> individualSelectedStatusIds, List<String> individualActiveStatusIds, List<String> individualWaitingStatusIds, List<String> individualCompletedStatusIds, String xAxis, Date startDate, Date endDate, SessionBoard sessionBoard, String advanceCriteria, List<String> selectedAdvanceCriteria, Boolean toggleAvgArrivalTime, Boolean toggleAvgCycleTime, Boolean toggleAvgLeadTime, Boolean toggleAvgThroughputTime, Boolean toggleAdvanceCalculation, Boolean toggleAdvanceCriteria, Boolean toggleAvgWIPTime, List<String> selectedIssueType, Map<String, String> issueTypeMap, String radioButtonSelection, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags) throws Exception;

    /**
     * intervalDates gives the sample points of the series.
     */
    Map<String, Object> getBacklogItemTimeSeriesWithLevel(String interval, String okrFilter, Date startDate, Date endDate, String criteriaCalculation, List<String> groupIds, List<Date> intervalDates, boolean isPiView, boolean isOkrEnabled, Map<String, Object> excludeItemsData, boolean unCommittedObjectivesEnabled, Date syncDate, String sessionBoardId, String sessionId, boolean isArtView) throws Exception;

    /**
     * Takes a map keyed by date whose values map item keys to BaseItem, the same shape
     * calculateProgressForBatches takes; isPiView and isOkrEnabled are primitive here, so they
     * cannot be null.
     */
    Map<String, Object> calculateProgressForOKRs(Map<Date, Map<String, BaseItem>> datedBaseItemMap, String okrSelection, String criteria, String criteriaCalculation, String objCompletionCriteria, boolean isPiView, boolean isOkrEnabled, Map<String, Object> excludeItemsData) throws Exception;

    /**
     * progressMap has the same Map<String, Object> type that calculateProgressForOKRs returns, and
     * intervalDates is a List<Date> like the one getBacklogItemTimeSeriesWithLevel takes.
     */
    Map<String, Object> getItemsForOKRProgress(Map<String, Object> progressMap, String interval, List<Date> intervalDates, String radioTypeSelection) throws Exception;

    /**
     * Takes one batchId with the includeSubBatches flag, while calculateProgressForBatches takes
     * the flag together with a whole set of batch ids; syncDate is a separate Date from the
     * startDate and endDate pair.
     */
    Map<String, Object> getItemsForBatchProgress(String interval, Date startDate, Date endDate, List<Date> intervalDates, boolean includeSubBatches, String batchId, String progressCriteria, String levelSelection, Date syncDate) throws Exception;

    /**
     * datedBaseItemMap is keyed by date, then by item key.
     */
    Map<String, Object> calculateProgressForBatches(Map<Date, Map<String, BaseItem>> datedBaseItemMap, String progressCriteria, List<Date> intervalDates, boolean includeSubBatches, Set<String> allBatchIds) throws Exception;

    /**
     * Takes eighteen parameters, twelve of them String, so arguments passed in the wrong order
     * still compile; filters is a String-to-Object map whose accepted keys are not fixed by this
     * signature.
     */
    Map<String, Object> getItemsForRoadMapProgress(String interval, Date startDate, Date endDate, List<Date> intervalDates, Date syncDate, String roadMapId, String progressCriteria, String releaseTrainId, List<String> backlogItemsIds, String itemsSelection, String hierachLevel, String requestId, Map<String, Object> filters, String type, String itemType, String groupBy, String groupValueType, String optionType) throws Exception;

    /**
     * Like calculateProgressForBatches, but the inner maps hold Boards instead of BaseItems.
     */
    Map<String, Object> calculateProgressForRoadMaps(Map<Date, Map<String, Board>> datedRoadmapsMap, String progressCriteria, List<Date> intervalDates, String roadMapId, Set<String> attachedReleaseTrains) throws Exception;
}
