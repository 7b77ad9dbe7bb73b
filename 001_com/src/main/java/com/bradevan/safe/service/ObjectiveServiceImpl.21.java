package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatus;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatusRepository;
import com.bradevan.safe.persistence.projections.BaseItemProjectionBaseItemLinks;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

    @Autowired
    private StatsExclusionRepository statsExclusionRepository;

    @Autowired
    private TimeSeriesRepository timeSeriesRepository;

    @Autowired
    private TimeSeriesSyncStatusRepository timeSeriesSyncStatusRepository;
    @Override
    public HashMap<String, Object> calculateObjectiveGroupsCompletionForPiBoard(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        HashMap<String, Double> completionById = new HashMap<>();

        List<String> okrLinkedObjectivesIdsMap = new ArrayList<>();
        List<HashMap<String, String>> okrWeightsList = new ArrayList<>();
        List<HashMap<String, String>> groupWeightsList = new ArrayList<>();

        String sessionId = (String) requestBody.get("sessionId");
        String completionCriteria = (String) requestBody.get("completionCriteria");

        List<BaseItem> objectiveGroups = getObjectivesList(sessionId);

        List<Object> groupIds = new ArrayList<>();

        // To get objectives, okrs ids 
        for (BaseItem group : objectiveGroups) {
            groupIds.add(group.getId());
            if (PropertyValidator.isValid(group.getBaseItemList())) {
                for (BaseItem obj : group.getBaseItemList()) {
                    if (PropertyValidator.isValid(obj.getBaseItemList())) {
                        for (BaseItem okr : obj.getBaseItemList()) {
                            if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
                                for (BaseItemLink link : okr.getBaseItemLinks()) {
                                    if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())) {
                                        okrLinkedObjectivesIdsMap.add(link.getBaseItemId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        getOkrProgressCriteriaGroupFields();

        Map<String, List<HashMap<String, String>>> allWeights = new HashMap<>();

        ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
        Boolean isOkrEnabled = false;
        if (PropertyValidator.isValid(objectiveMenuPermission)) {
            isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
        }

        Map<String, Team> objTeamsMap = new HashMap<>();
        if ((PropertyValidator.isValid(completionCriteria)
                && (completionCriteria.equals("TEAM_STORY_STATUS") || completionCriteria.equals("TEAM_STORY_ESTIMATE")))
                || !PropertyValidator.isValid(completionCriteria)) {

            List<String> teamIds = new ArrayList<>();
            for (BaseItem group : objectiveGroups) {
                List<BaseItemLink> grpBaseItemLinks = group.getBaseItemLinks();
                if (grpBaseItemLinks.size() > 0 && PropertyValidator.isValid(grpBaseItemLinks.get(0).getTeamId())) {
                    teamIds.add(grpBaseItemLinks.get(0).getTeamId());
                }
            }
            List<Team> objectiveTeams = new ArrayList<>();
            objectiveTeams = teamRepository.findByIdIn(teamIds);
            for (Team team : objectiveTeams) {
                objTeamsMap.put(team.getId(), team);
            }
        }
        //get excluded items stats 
        StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionId, "Objectives");
        Map<String, Object> excludedItems = null;
        if (PropertyValidator.isValid(statsExclusion)) {
            excludedItems = statsExclusion.getExcludedItems();
        }

        for (BaseItem group : objectiveGroups) {
            if (PropertyValidator.isValid(group.getBaseItemList())) {

                // remove uncommitted objective completely (objectives & objectiveLinks)
                if (PropertyValidator.isValid(objectiveMenuPermission) && !objectiveMenuPermission.getUnCommittedEnabled()) {
                    List<BaseItem> objList = group.getBaseItemList();

                    Map<String, Boolean> uncommittedObjById = new HashMap<>();
                    for (int i = objList.size() - 1; i >= 0; i--) {
                        if (objList.get(i).getType().equals("Objective-Uncommitted")) {
                            uncommittedObjById.put(objList.get(i).getId(), true);
                            objList.remove(i);
                        }

                    }
                    if (!uncommittedObjById.isEmpty()) {
                        group.setBaseItemList(objList);
                        List<BaseItemLink> links = group.getBaseItemLinks();
                        for (int i = links.size() - 1; i >= 0; i--) {
                            if (uncommittedObjById.containsKey(links.get(i).getBaseItemId())) {
                                links.remove(i);
                            }
                        }
                        group.setBaseItemLinks(links);
                    }
                }
                //objective list is non null for this group
                groupWeightsList.clear();
                groupWeightsList = getWeightsListOfObjectiveOrGroup(group, false);

                Double valueOfXForGroup = calculateValueOfSingleX(groupWeightsList);
                HashMap<String, Object> calculationCounts = new HashMap<>();
                Double groupCompletion = 0.0;

                Team objTeam = null;

                if (PropertyValidator.isValid(group.getBaseItemLinks().get(0).getTeamId())) {
                    objTeam = objTeamsMap.get(group.getBaseItemLinks().get(0).getTeamId());
                }

                for (BaseItem _obj : group.getBaseItemList()) // iterate through all objectives 
                {
                    HashMap<String, String> groupTempMap = new HashMap<>();
                    for (HashMap<String, String> groupWeightMap : groupWeightsList) {
                        if (groupWeightMap.get("baseItemId").equals(_obj.getId())) {
                            groupTempMap = groupWeightMap;
                        }
                    }
                    okrWeightsList.clear();
                    Boolean isItemLinked = PropertyValidator.isValid(_obj.getLinkedItems());
                    okrWeightsList = getWeightsListOfObjectiveOrGroup(_obj, isItemLinked);

                    Double completion = 0.0;
                    Double objCompletion = 0.0;

                    Double objLinkedOkrCompletion = 0.0;
                    Double valueOfX = 1.0;

                    if (PropertyValidator.isValid(completionCriteria)) // old formulas
                    {
                        HashMap<String, Object> calculationData = this.calculateCompletion(_obj, false, completionCriteria, objTeam, null, null, excludedItems);

                        objCompletion = (Double) calculationData.get("completion");

                        for (Map.Entry<String, Object> set
                                : calculationData.entrySet()) {
                            if (!set.getKey().equals("completion")) {
                                Double sum = (Double) calculationCounts.getOrDefault(set.getKey(), 0.0) + (Double) set.getValue();
                                calculationCounts.put(set.getKey(), sum);
                            }
                        }
                    } else {
                        valueOfX = calculateValueOfSingleX(okrWeightsList);
                        HashMap<String, Object> calculationData = this.calculateCompletion(_obj, false, completionCriteria, objTeam, null, null, excludedItems);
                        objCompletion = (Double) calculationData.get("completion") * ((_obj.getLinkedCardWeights() * valueOfX) / 100);
                    }
                    if (PropertyValidator.isValid(_obj.getBaseItemList())) {
                        for (BaseItem okr : _obj.getBaseItemList()) {
                            HashMap<String, Object> calculationData = this.calculateCompletion(okr, false, null, null, null, null, excludedItems);

                            Double okrCompletion = calculateOkrCompletion(okr, false, (Double) calculationData.get("completion"), okrWeightsList, excludedItems);

                            HashMap<String, String> tempMap = new HashMap<>();
                            for (HashMap<String, String> okrWeightMap : okrWeightsList) {

                                if (okrWeightMap.get("baseItemId").equals(okr.getId())) {
                                    tempMap = okrWeightMap;
                                }
                            }

                            if (PropertyValidator.isValid(tempMap)) {
                                objLinkedOkrCompletion += (okrCompletion * ((Double.parseDouble(tempMap.get("weightage")) * valueOfX) / 100));
                            }
                        }
                        for (BaseItem okr : _obj.getBaseItemList()) {
                            if (!PropertyValidator.isValid(completionCriteria)) //new formula
                            {
                                completion = objCompletion + objLinkedOkrCompletion;
                            } else {
                                completion = objCompletion;
                            }

                            completion = Math.round(completion * 100.0) / 100.0;
                        }
                        completionById.put(_obj.getId(), completion);

                    } else {
                        completion = objCompletion;
                        completion = Math.round(completion * 100.0) / 100.0;
                        completionById.put(_obj.getId(), completion);
                    }
                    if (!PropertyValidator.isValid(completionCriteria)) { //new formula
                        groupCompletion += completion * ((Double.parseDouble(groupTempMap.get("weightage")) * valueOfXForGroup) / 100);
                    }

                }
                if (PropertyValidator.isValid(completionCriteria)) // old formulas
                {
                    groupCompletion = calculateCompletionOnOldFormulas(calculationCounts, completionCriteria);
                }
                completionById.put(group.getId(), Math.round(groupCompletion * 100.0) / 100.0);
            }
        }
        response.put("completionById", completionById);

        return response;
    }

    @Override
    public HashMap<String, Object> updateBaseItemLinkSequence(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<>();

        String baseItemLinkId = "";
        if (requestBody.containsKey("baseItemLinkId")) {
            baseItemLinkId = (String) requestBody.get("baseItemLinkId");
        }
        // sequence may arrive as Long, Double or Integer
        Object sequenceObj = requestBody.get("sequence");
        Double sequence = null;
        if (sequenceObj instanceof Long) {
            sequence = ((Long) sequenceObj).doubleValue();
        } else if (sequenceObj instanceof Double) {
            sequence = (Double) sequenceObj;
        } else if (sequenceObj instanceof Integer) {
            sequence = ((Integer) sequenceObj).doubleValue();
        }
        if (PropertyValidator.isValid(baseItemLinkId) && PropertyValidator.isValid(sequence)) {
            BaseItemLink baseItemLink = baseItemLinkRepository.findById(baseItemLinkId);
            if (PropertyValidator.isValid(baseItemLink)) {
                baseItemLink.setSequence(sequence);
                BaseItemLink saved = baseItemLinkRepository.save(baseItemLink);
                response.put("baseItemLink", saved);
            }
        }
        return response;
    }

    @Override
    public Map<String, Object> createDataForOKRsProgress(Map<String, Object> requestStr) throws Exception {

        Map<String, Object> resultMap = new HashMap<>();

        String radioTypeSelection = "";
        String interval = "";
        String okrSelection = "";
        Date startDate = null;
        Date endDate = null;
        String criteriaCalculation = "";
        String completionCriteria = "";
        String objCompletionCriteria = "";
        String sessionBoardId = "";
        String sessionId = "";
        Map<String, Object> excludeItemsData = null;
        List<String> groupIds = new ArrayList<>();
        boolean isPiView = false;
        boolean isOkrEnabled = false;
        boolean unCommittedObjectivesEnabled = true;
        boolean isArtView = false;

        if (PropertyValidator.isValid(requestStr.get("interval"))) {
            interval = (String) requestStr.get("interval");
        }

        if (PropertyValidator.isValid(requestStr.get("radioTypeSelection"))) {
            radioTypeSelection = (String) requestStr.get("radioTypeSelection");
        }

        if (PropertyValidator.isValid(requestStr.get("okrSelection"))) {
            okrSelection = (String) requestStr.get("okrSelection");
        }

        if (PropertyValidator.isValid(requestStr.get("interval"))) {
            interval = (String) requestStr.get("interval");
        }
        if (PropertyValidator.isValid(requestStr.get("criteriaCalculation"))) {
            criteriaCalculation = (String) requestStr.get("criteriaCalculation");
        }
        if (PropertyValidator.isValid(requestStr.get("objCompletionCriteria"))) {
            objCompletionCriteria = (String) requestStr.get("objCompletionCriteria");
        }

        if (PropertyValidator.isValid(requestStr.get("sessionBoardId"))) {
            sessionBoardId = (String) requestStr.get("sessionBoardId");
        }
        if (PropertyValidator.isValid(requestStr.get("sessionId"))) {
            sessionId = (String) requestStr.get("sessionId");
        }
        if (PropertyValidator.isValid(requestStr.get("groupIds"))) {
            groupIds = (List<String>) requestStr.get("groupIds");
        }
        if (PropertyValidator.isValid(requestStr.get("isPiView"))) {
            isPiView = (boolean) requestStr.get("isPiView");
        }

        if (PropertyValidator.isValid(requestStr.get("isOkrEnabled"))) {
            isOkrEnabled = (boolean) requestStr.get("isOkrEnabled");
        }
        if (PropertyValidator.isValid(requestStr.get("isArtView"))) {
            isArtView = (boolean) requestStr.get("isArtView");
        }

        if (PropertyValidator.isValid(requestStr.get("unCommittedObjectivesEnabled"))) {
            unCommittedObjectivesEnabled = (boolean) requestStr.get("unCommittedObjectivesEnabled");
        }

        if (PropertyValidator.isValid(requestStr.get("startDate"))) {
            String dateString = (String) requestStr.get("startDate");
            LocalDate localDate = LocalDate.parse(dateString);
            LocalDateTime dateTimeAtEndOfPreviousDay = localDate.atTime(LocalTime.MIN);
            startDate = Date.from(dateTimeAtEndOfPreviousDay.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (PropertyValidator.isValid(requestStr.get("endDate"))) {
            String dateString = (String) requestStr.get("endDate");
            LocalDate localDate = LocalDate.parse(dateString);
            LocalDateTime dateTimeAtEndOfCurrentDay = localDate.atTime(LocalTime.MAX);
            endDate = Date.from(dateTimeAtEndOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());
        }

        if (PropertyValidator.isValid(requestStr.get("excludeItemsData"))) {
            excludeItemsData = (Map<String, Object>) requestStr.get("excludeItemsData");
        }

        Date today = new Date();
        if (!PropertyValidator.isValid(startDate) || !PropertyValidator.isValid(endDate) || endDate.before(startDate) || startDate.after(today)) {
            resultMap.put("errorCase", true);
            return resultMap;
        } else {
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            TimeSeriesSyncStatus baseItemSyncStatus = timeSeriesSyncStatusRepository.findByItemTypeAndTenant("baseItem", tenant);
            Date syncDate = null;
            if (null != baseItemSyncStatus) {
                syncDate = baseItemSyncStatus.getCreatedOn();
                if (startDate.before(syncDate) && endDate.after(syncDate)) //move start date if sync date is between the starting date and end date 
                {
                    startDate = syncDate;
                }
            } else {
                syncDate = startDate;
            }

            TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
            List<Date> intervalDates = timeSeriesUtils.divideIntervals(startDate, endDate, interval);
            startDate = intervalDates.get(0);
            endDate = intervalDates.get(intervalDates.size() - 1);

            Map<String, Object> timeSeriesDataMap = timeSeriesRepository.getBacklogItemTimeSeriesWithLevel(interval, okrSelection, startDate, endDate,
                    criteriaCalculation, groupIds, intervalDates, isPiView, isOkrEnabled, excludeItemsData, unCommittedObjectivesEnabled, syncDate, sessionBoardId, sessionId, isArtView);

            Map<Date, Map<String, BaseItem>> itemData = (Map<Date, Map<String, BaseItem>>) timeSeriesDataMap.get("datedBaseItemsMap");

            if (timeSeriesDataMap.containsKey("errorCase")) {
                boolean errorCase = (boolean) timeSeriesDataMap.get("errorCase");
                if (errorCase) {
                    resultMap.put("errorCase", errorCase);
                    return resultMap;
                }
            }

            Map<String, Object> progressMap = timeSeriesRepository.calculateProgressForOKRs(itemData, okrSelection, completionCriteria,
                    criteriaCalculation, objCompletionCriteria, isPiView, isOkrEnabled, excludeItemsData);

            resultMap = timeSeriesRepository.getItemsForOKRProgress(progressMap, interval, intervalDates, radioTypeSelection);

            Map<String, String> itemIds = (Map<String, String>) timeSeriesDataMap.get("itemKeys");

            Map<String, String> itemTitles = (Map<String, String>) timeSeriesDataMap.get("itemTitles");

            resultMap.put("errorCase", false);
            resultMap.put("itemIdsMap", itemIds);
            resultMap.put("itemTitlesMap", itemTitles);
            resultMap.put("progress", progressMap);

            resultMap.put("intervals", interval);

            return resultMap;
        }
    }

    @Override
    public HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> groupIds) throws Exception {
        HashMap<String, Integer> groupLinkedObjectivesCount = new HashMap<>();
        List<BaseItemProjectionBaseItemLinks> objectiveGroups = baseItemRepository.findByIdIn(groupIds, BaseItemProjectionBaseItemLinks.class);
        for (BaseItemProjectionBaseItemLinks group : objectiveGroups) {
            int count = 0;
            if (PropertyValidator.isValid(group.getBaseItemLinks())) {

                for (BaseItemLink obj : group.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(obj.getLinkType()) && obj.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()) && !obj.isArchive()) {
                        count++;
                    }
                }
            }

            groupLinkedObjectivesCount.put(group.getId(), count);

        }
        return groupLinkedObjectivesCount;
    }
}
