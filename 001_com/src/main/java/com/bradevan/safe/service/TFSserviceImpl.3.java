package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private ItemRepository itemRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    @Autowired
    private AlmAccountRepository almAccountRepository;

    /**
     * Refreshes WSJF ALM scores from TFS for the epics with the given TFS ids, then for the
     * features those epics link to. Only items already stored are updated and saved. The result
     * holds "epics", "updatedFeatures" and "newFeatures", plus "projectsNotLoaded" and
     * "dataStatus" when those occur.
     */
    @Override
    public HashMap<String, Object> fetchTFSEpicItemsScore(List<String> tfsIds, SolutionBoard solutionBoard, TFSFilter filter, AlmAccount _almAccount, String requestId, Boolean isResync) {

        HashMap<String, Object> responseMap = new HashMap<>();
        // The account is reloaded by id, and the reloaded copy is the one used for every TFS
        // request below.
        AlmAccount almAccount = almAccountRepository.findOne(_almAccount.getId());
        Map<String, Item> existingEpicsById = new HashMap<>();
        Map<String, Item> existingEpicsByTFSId = new HashMap<>();
        List<Item> epics = new ArrayList<>();
        List<Item> features = new ArrayList<>();
        Map<String, List<Item>> existingSessionFeaturesByKey = new HashMap<>();
        Map<String, String> newFeaturesEpicMap = new HashMap<>();
        List<Item> allEpics = new ArrayList<>();
        Map<String, Item> existingSolutionFeaturesByKey = new HashMap<>();
        List<Item> allNewFeatures = new ArrayList<>();
        List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
        Map<String, Item> existingSolutionFeaturesById = new HashMap<>();
        List<Item> existingItems = null;
        // On a resync with a filter, this picks non-archived epics of the current user's tenant on
        // this board that either came from this filter or have one of the requested TFS ids,
        // newest update first. Otherwise it picks only board epics whose TFS id is in the list.
        if (PropertyValidator.isValid(filter) && isResync) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoard.getId())));
            query.addCriteria(Criteria.where("type").is(Item.Type.Epic.toString()));
            // epics of this filter or with one of the requested TFS ids
            Criteria filterOrIdsCriteria = new Criteria().orOperator(Criteria.where("tfsFilter").is(filter.getTfsId()), Criteria.where("tfsId").in(tfsIds));
            query.addCriteria(filterOrIdsCriteria);
            existingItems = mongoTemplate.find(query, Item.class);
        } else {
            existingItems = itemRepository.findBySolutionBoardAndTfsIdInAndType(solutionBoard, tfsIds, Item.Type.Epic.toString());
        }
        List<String> existingEpicKeys = new ArrayList<>();
        // When two epics share a TFS id, the later one overwrites the earlier in the TFS-id map.
        // With the newest-first sort, the least recently updated one stays.
        for (Item existingEpic : existingItems) {
            existingEpicsById.put(existingEpic.getId(), existingEpic);
            existingEpicsByTFSId.put(existingEpic.getTfsId(), existingEpic);
            existingEpicKeys.add(existingEpic.getTfsId());
        }
        List<Item> existingSolutionFeatures = itemRepository.findBySolutionBoardAndTfsIdNotNullAndType(solutionBoard.getId(), Item.Type.Feature.toString());
        for (Item existingFeature : existingSolutionFeatures) {
            existingSolutionFeaturesById.put(existingFeature.getId(), existingFeature);
            existingSolutionFeaturesByKey.put(existingFeature.getTfsId(), existingFeature);
        }
        List<TFSProject> allTFSProjects = tfsProjectRepository.findBySolutionId(solutionBoard.getId());
        Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
        if (PropertyValidator.isValid(allTFSProjects)) {
            // For a TFS id seen before, the kept project is replaced only when it has no solution
            // id. The by-name map is updated in step, so both maps point to the same project.
            for (TFSProject tfsProject : allTFSProjects) {
                if (PropertyValidator.isValid(tfsProjectsMap.get(tfsProject.getTfsId()))) {
                    if (tfsProjectsMap.get(tfsProject.getTfsId()).getSolutionId() == null) {
                        tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                        tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                    }
                } else {
                    tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                    tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                }
            }
        }
        // TFS is queried with at most 100 ids per request, so 250 ids give requests of 100, 100
        // and 50. The list is copied first because partition returns views of its source.
        List<List<String>> subSetsEpicIdsToResync = Lists.partition(new ArrayList<>(tfsIds), 100);
        for (List<String> subSetParentIds : subSetsEpicIdsToResync) {
            String idsParentStr = String.join(",", subSetParentIds);
            String parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);

            try {
                JSONObject dataObjects = new JSONObject(parentItemsStr);
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                Map<String, Object> extraFields = new HashMap<>();
                extraFields.put("type", Item.Type.Epic.toString());
                // The long division happens before the conversion, so the fraction is dropped. For
                // example, 1,234,567,890,000 ns gives 12,345,678.0.
                Double sysSequence = new Double(System.nanoTime() / 100000);
                extraFields.put("sequence", sysSequence);
                extraFields.put("type", Item.Type.Epic.toString());
                Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
                Map<String, String> epicKeyByFeatureKey = new HashMap<>();
                for (int j = 0; j < itemsArray.length(); j++) {
                    try {
                        JSONObject itemObject = itemsArray.getJSONObject(j);
                        JSONObject tfsFields = itemObject.getJSONObject("fields");
                        Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                        Item temp = null;
                        // When no item could be built, the map's "project" entry is recorded in a
                        // "projectsNotLoaded" list, created on the first miss, and the work item
                        // is skipped.
                        if (PropertyValidator.isValid(itemMap.get("item"))) {
                            temp = (Item) itemMap.get("item");
                        } else {
                            ArrayList<String> projectsNotLoaded = (ArrayList<String>) responseMap.get("projectsNotLoaded");
                            if (!PropertyValidator.isValid(projectsNotLoaded)) {
                                projectsNotLoaded = new ArrayList<>();
                                responseMap.put("projectsNotLoaded", projectsNotLoaded);
                            }
                            projectsNotLoaded.add((String) itemMap.get("project"));
                            continue;
                        }
                        // The stored epic is looked up by TFS id across all items, not only this
                        // board. The converted item supplies just that id, and none of its other
                        // values are copied.
                        Item epic = itemRepository.findByTfsId(temp.getTfsId());
                        TFSProject tfsProject = (TFSProject) itemMap.get("project");
                        // The score is read only when the project names a WSJF field and TFS
                        // returns it as non-null. The int cast needs an integer JSON value; any
                        // other type throws and skips this epic through the catch below.
                        if (PropertyValidator.isValid(tfsProject.getWsjfAlmField()) && !tfsFields.isNull(tfsProject.getWsjfAlmField())) {
                            int tempAlmScore = (int) tfsFields.get(tfsProject.getWsjfAlmField());
                            epic.setAlmScoreField((double) tempAlmScore);
                        }
                        if (!itemObject.isNull("relations")) {
                            JSONArray relationsArray = itemObject.getJSONArray("relations");
                            if (PropertyValidator.isValid(relationsArray)) {
                                Set<String> tfsFeatureKeySet = new HashSet<>();
                                for (int k = 0; k < relationsArray.length(); k++) {
                                    JSONObject relationObject = relationsArray.getJSONObject(k);
                                    String rel = relationObject.getString("rel");
                                    List<String> relationsToFetch = new ArrayList<String>();
                                    // With filter mappings, the link types come from the first
                                    // mapping for the epic's project. If no mapping matches, the
                                    // list stays empty and no feature is taken. Without mappings,
                                    // the epic's own link types are used.
                                    if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
                                        // link types come from the first mapping of the epic's project
                                        for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                            if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                                relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
                                                break;
                                            }
                                        }
                                    } else {
                                        relationsToFetch = epic.getTfsLinkTypes();
                                    }
                                    String relURL = relationObject.getString("url");
                                    if (PropertyValidator.isValid(relationsToFetch) && relationsToFetch.contains(rel)) {
                                        // The work item key is the last path segment of the
                                        // relation URL, so ".../workItems/42" gives "42".
                                        String workItemKey = relURL.substring(relURL.lastIndexOf("/") + 1);
                                        tfsFeatureKeySet.add(workItemKey);
                                        // A feature linked from several epics ends up mapped to
                                        // the epic processed last.
                                        epicKeyByFeatureKey.put(workItemKey, epic.getTfsId());
                                    }
                                }
                                // An epic that has relations gets an entry even when none of its
                                // links matched.
                                newFeatureSetByEpicKey.put(epic.getTfsId(), tfsFeatureKeySet);
                            }
                        }
                        epics.add(epic);
                    } catch (Exception e) {
                        System.out.print(e);
                    }
                }
                allEpics.addAll(epics);
                for (String epicKey : newFeatureSetByEpicKey.keySet()) {
                    Set<String> newFeatureKeys = newFeatureSetByEpicKey.get(epicKey);
                    if (PropertyValidator.isValid(newFeatureKeys)) {
                        for (String featureKey : newFeatureKeys) {
                            newFeaturesEpicMap.put(featureKey, epicKey);
                        }
                    }
                }
                if (PropertyValidator.isValid(newFeaturesEpicMap)) {
                    // Feature ids are also requested in chunks of at most 100.
                    List<List<String>> subSetsFeatureIds = Lists.partition(new ArrayList<>(newFeaturesEpicMap.keySet()), 100);
                    for (List<String> subSetFeatureIds : subSetsFeatureIds) {
                        if (PropertyValidator.isValid(subSetFeatureIds)) {
                            List<String> newFeatureIds = new ArrayList<>();
                            for (String id : subSetFeatureIds) {
                                if (!PropertyValidator.isValid(existingSessionFeaturesByKey.get(id))) {
                                    newFeatureIds.add(id);
                                }
                            }
                            if (PropertyValidator.isValid(newFeatureIds)) {
                                String idsFeatureStr = String.join(",", newFeatureIds);
                                String featureItemsStr = tfsUtils.getItems("1", idsFeatureStr, almAccount);
                                try {
                                    dataObjects = new JSONObject(featureItemsStr);
                                    itemsArray = dataObjects.getJSONArray("value");
                                    // Unlike the epic sequence, this one uses floating-point
                                    // division and keeps the fraction.
                                    sysSequence = new Double(System.nanoTime() / 100000.0);
                                    extraFields = new HashMap<>();
                                    extraFields.put("sequence", sysSequence);
                                    extraFields.put("type", Item.FEATURE);
                                    extraFields.put("boardType", "solutionBoard");
                                    for (int k = 0; k < itemsArray.length(); k++) {
                                        try {
                                            JSONObject featureObject = itemsArray.getJSONObject(k);
                                            JSONObject featureFields = featureObject.getJSONObject("fields");
                                            Map<String, Object> featureMap = getKendisItemFromTFSItem(null, null, featureObject, featureFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                                            Item feature = null;
                                            Item tempFeature = null;
                                            TFSProject featureProject = null;
                                            if (PropertyValidator.isValid(featureMap.get("item"))) {
                                                tempFeature = (Item) featureMap.get("item");
                                                // As with epics, only a feature already stored under
                                                // that TFS id is updated. The converted item only
                                                // supplies the id and the project.
                                                feature = itemRepository.findByTfsId(tempFeature.getTfsId());
                                                featureProject = (TFSProject) featureMap.get("project");
                                            }
                                            // Features take their score from the project's field
                                            // for unplanned features, under the same non-null and
                                            // integer rules as epics.
                                            if (PropertyValidator.isValid(featureProject) && PropertyValidator.isValid(featureProject.getWsjfAlmFieldForUnplannedFeatures()) && !featureFields.isNull(featureProject.getWsjfAlmFieldForUnplannedFeatures())) {
                                                int tempAlmScore = (int) featureFields.get(featureProject.getWsjfAlmFieldForUnplannedFeatures());
                                                feature.setAlmScoreField((double) tempAlmScore);
                                            }
                                            if (PropertyValidator.isValid(feature)) {
                                                features.add(feature);
                                            }
                                        } catch (Exception ex) {
                                            // A bad feature only sets the status message; the
                                            // other features in the response are still processed.
                                            responseMap.put("dataStatus", "Error while processing data.");
                                            LOGGER.error(StringUtils.getTraceString(ex));
                                        }
                                    }
                                } catch (Exception e) {
                                    responseMap.put("dataStatus", "Error while processing data.");
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        if (PropertyValidator.isValid(allEpics)) {
            // Each list is saved only when it is non-empty. Epics are saved before features.
            itemRepository.save(allEpics);
        }
        if (PropertyValidator.isValid(existingSolutionFeaturesToUpdate)) {
            itemRepository.save(existingSolutionFeaturesToUpdate);
        }
        if (PropertyValidator.isValid(allNewFeatures)) {
            itemRepository.save(allNewFeatures);
        }
        if (PropertyValidator.isValid(features)) {
            itemRepository.save(features);
        }
        responseMap.put("updatedFeatures", features);
        responseMap.put("newFeatures", allNewFeatures);
        responseMap.put("epics", allEpics);

        return responseMap;
    }

}
