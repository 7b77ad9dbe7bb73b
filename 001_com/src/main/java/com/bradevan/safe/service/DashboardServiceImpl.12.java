package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * The bean is registered under the explicit name "DashboardService", which lookups by name depend
 * on.
 */
@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);
    /**
     * This single formatter instance is shared by every call on this bean.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    TimeSeriesRepository timeSeriesRepository;

    /**
     * Generate data for flow velocity chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowVelocityChart(Map<String, Object> requestStr) throws Exception {
        // Every failure is logged and swallowed, so callers always get a map and never see the
        // declared exception. An empty map signals failure, or simply no data.
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            String radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            String interval = null;
            String groupBy = null;
            String boardItemsFilter = "";
            // Both dates default to the time of the request, not to an open range.
            Date startDate = new Date();
            Date endDate = new Date();
            Map<String, String> itemTags = new HashMap<>();
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String, String>) requestStr.get("itemtags");
            }
            // A sessionBoardId that is null or not a valid ObjectId hex string throws here. The
            // catch then returns an empty map instead of propagating.
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            // Only these fields are loaded, so any other SessionBoard field read downstream comes
            // back unset.
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            // A dashboardId with no matching key leaves dashboard null, and null is passed on to
            // the repository.
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            // If no board matches the id, sessionBoard is null and this throws. The caller then
            // gets an empty map.
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            List<String> activeStatusId = new ArrayList<>();
            // selectedActiveStatus is optional. Without it, an empty id list is passed to the
            // repository.
            if (PropertyValidator.isValid((List<String>) requestStr.get("selectedActiveStatus"))) {
                activeStatusId = (List<String>) requestStr.get("selectedActiveStatus");
            }
            List<String> activeStatusIdList = new ArrayList<>();
            for (String str : activeStatusId) {
                // Each list entry may hold several comma-separated ids, so ["a,b", "c"] becomes
                // [a, b, c]. No trimming is done, so "a, b" keeps the space in " b".
                String[] ids = str.split(",");
                for (String id : ids) {
                    activeStatusIdList.add(id);
                }
            }
            // When both startDate and endDate are present, the request's own values are not parsed
            // here. They only act as a switch, and the dates are taken from getStartEndDateofPI
            // for the session board. If either is missing, both dates stay at the current time.
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate"))) {
                Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                startDate = (Date) result.get("startDate");
                endDate = (Date) result.get("endDate");
            }
            itemData = timeSeriesRepository.getItemsForFlowVelocity(sessionBoard, sessionBoardIds, tenant, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, boardItemsFilter, startDate, endDate, dashboard, itemTags, radioTypeSelection);
            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowVelocityChart()" + StringUtils.getTraceString(e));

        }
        return objectData;

    }

    /**
     * Generate data for flow load chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowLoadChart(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            Date startDate = new Date();
            Date endDate = new Date();
            String interval = null;
            String groupBy = null;
            String boardItemsFilter = "";
            // Unlike the velocity chart, an absent radioTypeSelection becomes an empty string here
            // rather than null.
            String radioTypeSelection ="";
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            // Request dates are used only when the interval is exactly "days"; for any other
            // interval both dates stay at the current time. The isValid check runs before equals,
            // so a null interval never reaches equals.
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate")) && PropertyValidator.isValid(interval) && interval.equals("days")) {
                // The text must match the "d MMM yyyy" pattern: day, abbreviated month name,
                // four-digit year. Text that does not match throws ParseException, which the catch
                // below turns into an empty result.
                startDate = dateFormat.parse((String) requestStr.get("startDate"));
                endDate = dateFormat.parse((String) requestStr.get("endDate"));
            }
            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }

            if (PropertyValidator.isValid(requestStr.get("radioTypeSelection"))) {
                radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            }

            Map<String,String> itemTags = new HashMap<>();
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String,String>)requestStr.get("itemtags");
            }
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            // startStatus and endStatus are required. A missing key makes the loop throw, and the
            // method returns an empty map.
            List<String> activeStatusIds = (List<String>) requestStr.get("startStatus");
            List<String> individualActiveIds = new ArrayList<>();
            for (String s : activeStatusIds) {
                String[] splitIds = s.split(",");
                Collections.addAll(individualActiveIds, splitIds);
            }
            List<String> waitingStatusIds = (List<String>) requestStr.get("endStatus");
            List<String> individualWaitingIds = new ArrayList<>();
            for (String s : waitingStatusIds) {
                String[] splitIds = s.split(",");
                Collections.addAll(individualWaitingIds, splitIds);
            }
            itemData = timeSeriesRepository.getFlowLoad(sessionBoard, sessionBoardIds, tenant, individualActiveIds, individualWaitingIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate, boardItemsFilter, dashboard, itemTags, radioTypeSelection);

            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowLoadChart()" + StringUtils.getTraceString(e));
        }
        return objectData;
    }

    /**
     * Generate data for flow distribution chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowDistributionChart(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            Date startDate = new Date();
            Date endDate = new Date();
            String interval = null;
            String groupBy = null;
            String yAxis = null;
            String boardItemsFilter = "";
            String radioTypeSelection ="";
            Map<String, String> issueTypeMap = new HashMap<>();
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            if (requestStr.get("yAxis") != null) {
                yAxis = (String) requestStr.get("yAxis");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate")) && PropertyValidator.isValid(interval) && interval.equals("days")) {
                startDate = dateFormat.parse((String) requestStr.get("startDate"));
                endDate = dateFormat.parse((String) requestStr.get("endDate"));
            }
            if (PropertyValidator.isValid(requestStr.get("issueTypeMap"))) {
                issueTypeMap = (Map<String, String>) requestStr.get("issueTypeMap");
            }

            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }
            if (PropertyValidator.isValid(requestStr.get("radioTypeSelection"))) {
                radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            }

            Map<String, String> itemTags = new HashMap<>();
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String, String>) requestStr.get("itemtags");
            }
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            // distributionStatus is required in the same way. A missing key yields an empty result
            // through the catch.
            List<String> activeStatusIds = (List<String>) requestStr.get("distributionStatus");
            List<String> individualActiveIds = new ArrayList<>();
            for (String str : activeStatusIds) {
                String[] ids = str.split(",");
                for (String id : ids) {
                    individualActiveIds.add(id);
                }
            }
            itemData = timeSeriesRepository.getFlowDistribution(sessionBoard, sessionBoardIds, tenant, individualActiveIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate, yAxis, issueTypeMap, boardItemsFilter, dashboard, itemTags, radioTypeSelection);
            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowDistributionChart()" + StringUtils.getTraceString(e));
        }
        return objectData;
    }

    /**
     * Method to adjust time with timezone
     *
     * @param dateMillis
     * @param time
     * @param timeZone
     * @return long
     */
    private long adjustTimeWithTimezone(long dateMillis, String time, String timeZone) throws ParseException {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Only the parsing formatter gets the target zone. The calendar day is read in the JVM
        // default zone, then paired with the clock time in timeZone. For example, "yyyy-MM-dd"
        // plus " 09:30" gives the instant of 09:30 on that day in timeZone. An unrecognised zone
        // ID makes TimeZone fall back to GMT. The time must be in "HH:mm" form or parse throws.
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date date = new Date(dateMillis);
        String dateOnly = dateFormatter.format(date);
        Date newDateTime = dateTimeFormatter.parse(dateOnly + " " + time);
        return newDateTime.getTime();
    }
}
