package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private StatsExclusionRepository statsExclusionRepository;

    /**
     * Builds the report rows for the objectives and their key results of the
     * session and stores the completion of each objective group.
     */

    @Override

    public void processOKRs(int exportType, List<HashMap<String, Object>> reportData, String sessionId, String completionCriteria, Map<String, Team> teams, Map<String, Container> sprints, HashMap<String, Double> groupCompletions, List<Object> groupIds, ModuleConfiguration objectiveMenuPermission, FieldsLayout objectiveLayout) {

        List<String> okrLinkedObjectivesIdsMap = new ArrayList<>();
        List<HashMap<String, String>> okrWeightsList = new ArrayList();
        List<HashMap<String, String>> groupWeightsList = new ArrayList();

        List<BaseItem> objectiveGroups = getObjectivesList(sessionId);
        boolean isTeamParam = true;
        // exportType 2 selects JSON output. The two column arrays are read by position, so their
        // order must stay aligned.
        boolean isJSON = exportType == 2;
        String[] krCols = null;
        String[] oCols = null;

        if (isJSON) {
            krCols = new String[] { "id", "title", "status", "description", "bvPlan", "bvActual" };
            oCols = new String[] { "id", "title", "type", "status", "description", "bvPlan", "bvActual", "groupId",
                    "groupName", "groupType", "group_status" };

        } else {
            krCols = new String[] { "keyResultId", "keyResult", "okrStatus", "okrDescription", "okrBvPlanned",
                    "okrBvActual" };
            oCols = new String[] { "objectiveId", "objectiveName", "objectiveType", "objectiveStatus",
                    "objectiveDescription", "bvPlan", "bvActual", "groupId", "groupName", "groupType" };

        }

        // Every group id is recorded, including groups with no objectives, which get no rows and
        // no completion entry.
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

        List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

        List<String> teamIds = new ArrayList<>();
        // With no map passed in, a local map is used and the caller sees none of the fetched
        // teams.
        if (teams == null) {
            isTeamParam = false;
            teams = new HashMap<>();
        }
        // Teams are looked up only for the team story criteria or when there is no criterion. Only
        // the first link of each group is consulted, and only if its team is not already in the
        // map.
        if ((PropertyValidator.isValid(completionCriteria) && (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name()) || completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name()))) || !PropertyValidator.isValid(completionCriteria)) {
            for (BaseItem group : objectiveGroups) {
                List<BaseItemLink> grpBaseItemLinks = group.getBaseItemLinks();
                if (grpBaseItemLinks.size() > 0 && PropertyValidator.isValid(grpBaseItemLinks.get(0).getTeamId()) && teams.get(grpBaseItemLinks.get(0).getTeamId()) == null) {
                    teamIds.add(grpBaseItemLinks.get(0).getTeamId());
                }
            }
        }

        if (PropertyValidator.isValid(teamIds)) {
            List<Team> objectiveTeams = new ArrayList<>();
            objectiveTeams = teamRepository.findByIdIn(teamIds);

            for (Team team : objectiveTeams) {
                teams.put(team.getId(), team);
            }
        }

        // Exclusions are read once for the "Objectives" view of this session. excludedItems stays
        // null when none are stored.
        StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionId, "Objectives");
        Map<String,Object> excludedItems = null;
        if(PropertyValidator.isValid(statsExclusion)) {
            excludedItems = statsExclusion.getExcludedItems();
        }
        for (BaseItem group : objectiveGroups) {
            if (PropertyValidator.isValid(group.getBaseItemList())) {
                //Remove uncommitted Objectives
                if (!objectiveMenuPermission.getUnCommittedEnabled()) {
                    List<BaseItem> objList = group.getBaseItemList();
                    Map<String, Boolean> uncommittedObjById = new HashMap<String, Boolean>();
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
                // Weights are computed after uncommitted objectives are removed, so only the
                // remaining objectives share the group weight.
                groupWeightsList.clear();
                groupWeightsList = getWeightsListOfObjectiveOrGroup(group, false);
                Double valueOfXForGroup = calculateValueOfSingleX(groupWeightsList);

                HashMap<String, Object> calculationCounts = new HashMap<>();
                Double groupCompletion = 0.0;
                Team objTeam = null;
                // The team of the group's first link is the team used for every objective in the
                // group.
                if (PropertyValidator.isValid(group.getBaseItemLinks().get(0).getTeamId())) {
                    objTeam = teams.get(group.getBaseItemLinks().get(0).getTeamId());
                }

                List<String> customFieldIds = new ArrayList<>();
                if(objectiveLayout != null && objectiveLayout.getFields() != null){
                    for(FieldEntity layoutField: objectiveLayout.getFields()){
                        if(layoutField != null && layoutField.getField() != null){
                            customFieldIds.add(layoutField.getField().getId());
                        }
                    }
                }
                
                for (BaseItem _obj : group.getBaseItemList()) {

                    HashMap<String, String> groupTempMap = new HashMap<>();
                    // If several entries match, the last one wins. With no match, groupTempMap
                    // stays empty.
                    for (HashMap<String, String> groupWeightMap : groupWeightsList) {
                        if (groupWeightMap.get("baseItemId").equals(_obj.getId())) {
                            groupTempMap = groupWeightMap;
                        }
                    }
                    okrWeightsList.clear();
                    Boolean isItemLinked = PropertyValidator.isValid(_obj.getLinkedItems());
                    okrWeightsList = getWeightsListOfObjectiveOrGroup(_obj, isItemLinked);
                    HashMap<String, Object> info = new HashMap<String, Object>();

                    // Group columns are repeated in every row so each flat export row stands on
                    // its own.
                    info.put(oCols[7], group.getId());
                    info.put(oCols[8], group.getTitle());
                    info.put("sequence", group.getSequence());

                    Double completion = 0.0;
                    info.put(oCols[0], _obj.getKey());
                    info.put(oCols[1], _obj.getTitle());
                    info.put(oCols[2], _obj.getType());

                    if (PropertyValidator.isValid(_obj.getStatus())) {
                        if (isJSON) {
                            info.put(oCols[3], _obj.getStatus().toSimpleObject());

                        } else {
                            info.put(oCols[3], _obj.getStatus().getTitle());
                        }
                    }

                    if (PropertyValidator.isValid(_obj.getDescription())) {
                        info.put(oCols[4], KendisUtils.parseRichText(_obj.getDescription()));

                    }

                    info.put(oCols[5], _obj.getBvPlan());
                    info.put(oCols[6], _obj.getBvActual());

                    if(_obj.getFields() != null){
                        for(String fieldId: customFieldIds){
                            Object fieldValue = _obj.getFields().get(fieldId);
                            try {
                                info.put("customField-"+fieldId, formatCustomFieldExportValue(fieldValue));
                            } catch (Exception e) { // If formatting fails, the field is left out of the export
                                LOGGER.error(StringUtils.getTraceString(e));
                            }
                        }
                    }

                    // Only the JSON column set has an index 10 (group_status). Per-group
                    // business-value totals are kept in groupCompletions under "<groupId>_bvPlan"
                    // and "<groupId>_bvActual". These share the map with the completion stored
                    // under the bare group id.
                    if (isJSON && oCols.length > 10) {

                        if (PropertyValidator.isValid(group.getStatus())) {
                            info.put(oCols[10], group.getStatus().toSimpleObject());
                        }

                        // Seed with 0 so the sums below never unbox a null.
                        if (groupCompletions.get(group.getId() + "_" + oCols[5]) == null) {
                            groupCompletions.put(group.getId() + "_" + oCols[5], 0d);
                        }
                        if (groupCompletions.get(group.getId() + "_" + oCols[6]) == null) {
                            groupCompletions.put(group.getId() + "_" + oCols[6], 0d);
                        }
                        // Planned value counts only committed objectives, while actual value
                        // counts every objective. For example, committed plan 5 and uncommitted
                        // plan 3 add only 5 to bvPlan.
                        if ("Objective-Committed".equals(_obj.getType())) {
                            groupCompletions.put(group.getId() + "_" + oCols[5],
                                    groupCompletions.get(group.getId() + "_" + oCols[5]) + _obj.getBvPlan());
                        }
                        groupCompletions.put(group.getId() + "_" + oCols[6],
                                groupCompletions.get(group.getId() + "_" + oCols[6]) + _obj.getBvActual());

                    }

                    // The group type is "TeamGroup" when the first link has a team id other than
                    // "0". Otherwise it is "CustomGroup".
                    if (PropertyValidator.isValid(group.getBaseItemLinks()) && group.getBaseItemLinks().size() > 0) {
                        if (group.getBaseItemLinks().get(0).getTeamId() != null
                                && !group.getBaseItemLinks().get(0).getTeamId().equals("0"))
                            info.put(oCols[9], "TeamGroup");
                        else
                            info.put(oCols[9], "CustomGroup");
                    }
                    Double objCompletion = 0.0, objLinkedOkrCompletion = 0.0;
                    Double valueOfX = 1.0;
                   
                        // calculateCompletion returns "completion", "linkedItems" and numeric
                        // counts. "linkedItems" is removed here so that every entry left besides
                        // "completion" is a Double that can be summed into calculationCounts
                        // below; a list left in the map would fail the cast.
                        HashMap<String, Object> calculationData = calculateCompletion(_obj, isJSON, completionCriteria, objTeam, teams, sprints,excludedItems);
                        @SuppressWarnings("unchecked")
                        List<Map<String,Object>> linkedItems = (List<Map<String,Object>>)calculationData.remove("linkedItems");
                        // Without a completion criterion the weighted formula applies. For
                        // example, completion 80, linked card weight 50 and valueOfX 1.0 give 80 *
                        // 50 / 100 = 40. With a criterion the counts are summed across the group's
                        // objectives and turned into a group completion once, after the loop.
                        if (!PropertyValidator.isValid(completionCriteria)) {
                            valueOfX = calculateValueOfSingleX(okrWeightsList);
                            objCompletion = (Double) calculationData.get("completion") * ((_obj.getLinkedCardWeights() * valueOfX) / 100d);
                        } else {
                            objCompletion = (Double) calculationData.get("completion");
                            for (Map.Entry<String, Object> set : calculationData.entrySet()) {
                                if (!set.getKey().equals("completion")) {
                                    Double sum = (Double) calculationCounts.getOrDefault(set.getKey(), 0d) + (Double) set.getValue();
                                    calculationCounts.put(set.getKey(), sum);
                                }
                            }
                        }

                        if(isJSON){
                            info.put("linkedItems", linkedItems);
                        }
                        else{
                            info.put("linkedItems", getObjectiveLinkedItemIds(_obj, excludedItems));
                        }

                    if (PropertyValidator.isValid(_obj.getBaseItemList())) {
                        Map<String, Object> okrInfo = null;
                        List<Map<String, Object>> okrs = null;
                        // In JSON each key result gets its own map in a nested "linkedOkrs" list.
                        // Otherwise okrInfo is the objective row itself, so key result columns
                        // overwrite each other in info and each key result emits a copy of that
                        // row.
                        if (isJSON) {
                            okrs = new ArrayList<>();
                            info.put("linkedOkrs", okrs);
                        } else {
                            okrInfo = info;
                        }

                        for (BaseItem okr : _obj.getBaseItemList()) {
                            // Key results are evaluated with no completion criterion and no team.
                            HashMap<String, Object> okcCals = calculateCompletion(okr, isJSON, null, null, teams, sprints,excludedItems);

                            Double okrCompletion = calculateOkrCompletion(okr, isJSON, (Double) okcCals.get("completion"), 
                            okrWeightsList,excludedItems);

                            HashMap<String, String> tempMap = new HashMap<>();
                            for (HashMap<String, String> okrWeightMap : okrWeightsList) {

                                if (okrWeightMap.get("baseItemId").equals(okr.getId())) {
                                    tempMap = okrWeightMap;
                                }
                            }
                            if (PropertyValidator.isValid(tempMap)) {
                                // For example, okrCompletion 60, weightage "25" and valueOfX 1.0
                                // add 15. valueOfX stays 1.0 unless the weighted formula set it
                                // above. Key results without a weight entry add nothing.
                                objLinkedOkrCompletion += okrCompletion * ((Double.parseDouble(tempMap.get("weightage")) * valueOfX) / 100d);
                            }
                            if (isJSON) {
                                okrInfo = new HashMap<>();
                                okrs.add(okrInfo);
                                if (okr.getLastUpdate() != null) {
                                    // lastUpdate entries go in first, so the key result columns
                                    // written later take precedence on equal keys.
                                    okrInfo.putAll(okr.getLastUpdate());
                                }
                                okrInfo.put("linkedItems", okcCals.get("linkedItems"));
                            }
                        }

                        // This second pass runs only after objLinkedOkrCompletion has been summed
                        // over all key results in the loop above, so every emitted row carries the
                        // objective's final completion.
                        for (int i = 0; i < _obj.getBaseItemList().size(); i++) {
                            BaseItem okr = _obj.getBaseItemList().get(i);
                            if(isJSON){
                                // okrs holds one map per key result, added in the same order as
                                // getBaseItemList, so index i matches this key result.
                                okrInfo = okrs.get(i);
                            }
                            okrInfo.put(krCols[0], okr.getKey());
                            okrInfo.put(krCols[1], okr.getTitle());
                           
                               if(PropertyValidator.isValid(okr.getStatus())) {
                                   
                                
                        if (isJSON) {
                            okrInfo.put(krCols[2], okr.getStatus().toSimpleObject());

                        } else {
                            okrInfo.put(krCols[2], okr.getStatus().getTitle());
                        }
                        
                           }
                           
                            if (PropertyValidator.isValid(okr.getDescription())) {
                                okrInfo.put(krCols[3], KendisUtils.parseRichText(okr.getDescription()));
                            } else {
                                // Empty or zero defaults keep every key result column present in
                                // each row.
                                okrInfo.put(krCols[3], "");

                            }

                            if (PropertyValidator.isValid(okr.getBvPlan())) {
                                okrInfo.put(krCols[4], okr.getBvPlan());
                            } else {
                                okrInfo.put(krCols[4], 0d);
                            }

                            if (PropertyValidator.isValid(okr.getBvActual())) {
                                okrInfo.put(krCols[5], okr.getBvActual());
                            } else {
                                okrInfo.put(krCols[5], 0d);
                            }

                            
                            boolean use_completion = false;
                            if (isJSON) {
                                //In case of json we add the row once, after the last okr, otherwise we add a row per okr
                                use_completion = i == _obj.getBaseItemList().size() - 1;
                            } else {
                                info.put("keyResultLinkCardsId", getObjectiveLinkedItemIds(okr, excludedItems));
                                use_completion = true;
                                
                                if (PropertyValidator.isValid(okr.getFields())) {
                                    // Condition for Target Value
                                    for (Fields groupField : okrProgressCriteriaGroupFields) {
                                        // Progress criteria fields are matched by title. A missing
                                        // value exports as an empty string.
                                        if (groupField.getTitle().equals("Target Value")) {

                                            
                                            if (PropertyValidator.isValid(okr.getFields().get(groupField.getId()))
                                                    && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
                                                okrInfo.put("targetValue", okr.getFields().get(groupField.getId()));
                                            } else {
                                                okrInfo.put("targetValue", "");
                                            }
                                        }

                                            //  Condition for progress.
                                            else if (groupField.getTitle().equals("Progress")) {

                                            
                                            if (PropertyValidator.isValid(okr.getFields().get(groupField.getId()))
                                                    && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
                                                okrInfo.put("progress",
                                                        okr.getFields().get(groupField.getId()));
                                            } else {
                                                okrInfo.put("progress", "");
                                            }
                                        }
                                    }
                                } else {
                                    // The keys are written even without fields, so flat rows keep
                                    // a uniform set of columns.
                                    okrInfo.put("targetValue", "");
                                    okrInfo.put("progress", "");
                                }
                            }

                            if (use_completion) {
                                if (!PropertyValidator.isValid(completionCriteria)) {

                                    // Weighted mode adds the objective's own share to its key
                                    // results' share. Criterion mode uses only the objective's
                                    // value.
                                    completion = objCompletion + objLinkedOkrCompletion;
                                } else {
                                    completion = objCompletion;
                                }
                                // Rounds to two decimals, for example 66.666 becomes 66.67.
                                completion = Math.round(completion * 100d) / 100d;
                                info.put("completion", completion);
                                // A copy is needed because info is overwritten by the next key
                                // result. It is a shallow copy, so in JSON the nested "linkedOkrs"
                                // list is shared.
                                reportData.add(new HashMap(info));
                            }
                        }
                    } else {
                        // An objective without key results yields exactly one row. info is not
                        // reused afterwards, so it is added without copying.
                        completion = objCompletion;
                        completion = Math.round(completion * 100d) / 100d;
                        info.put("completion", completion);
                        reportData.add(info);
                    }

                    if (!PropertyValidator.isValid(completionCriteria)) {
                        // The rounded objective completion is weighted by its share in the group,
                        // for example 40 * 20 / 100 = 8 with valueOfXForGroup 1.0.
                        groupCompletion += completion * ((Double.parseDouble(groupTempMap.get("weightage")) * valueOfXForGroup) / 100d);
                    }
                }
                if (PropertyValidator.isValid(completionCriteria)) {
                    // In criterion mode the weighted sum is replaced by a value computed from the
                    // totals of all objectives.
                    groupCompletion = calculateCompletionOnOldFormulas(calculationCounts, completionCriteria);
                }
                // The group completion is stored rounded to two decimals under the bare group id.
                groupCompletions.put(group.getId(), Math.round(groupCompletion * 100d) / 100d);

            }
        }

        
    }

}
