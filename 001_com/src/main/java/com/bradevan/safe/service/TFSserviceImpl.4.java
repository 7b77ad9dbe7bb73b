package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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

/**
 * TFSService - responsible for communication with TFS API
 */
@Component ("TFSService")
public class TFSserviceImpl implements TFSservice {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired private SessionRepository sessionRepository;

    @Autowired private StatusRepository statusRepository;

    // Log lines of this class are written under the ALMSyncServiceImpl logger category.
    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
    
    @Autowired
    private EpicFeaturesRepository epicFeaturesRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Override
    public HashMap<String, Object > fetchTFSEpicItems(List<String> tfsIds, List<String> linkTypes,
            SolutionBoard solutionBoard, TFSFilter filter, AlmAccount _almAccount, String requestId,
            Boolean isResync) {
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        // The account is reloaded by id. The passed object is used only for its id, which is also
        // stamped as almId on each item.
        AlmAccount almAccount = almAccountRepository.findOne(_almAccount.getId());

        SolutionAlmSettings solutionAlmSettings = null;
        if(PropertyValidator.isValid(solutionBoard.getSolutionAlmSettings())) {
            // Settings for this ALM account only. When none exist, no dependencies are built and
            // updated features get a null dependency list.
            solutionAlmSettings = solutionBoard.getSolutionAlmSettings().stream().filter(sas -> sas.getAlmAccountId().equals(almAccount.getId()))
                    .findAny().orElse(null);
        }
        
        List<ItemJiraDependency>  tfsDependenciesToBeDeleted = new ArrayList<ItemJiraDependency>();
        Map<String, ItemJiraDependency>  jiraDependencyMapByTFSSourceTarget = new HashMap<String, ItemJiraDependency>();
        Set<String> tfsIdsForART = new HashSet<>();
        Set<String> relationTFSIds = new HashSet<>();

        // Running counter appended to every dependency map key. New epics still have a null id, so
        // without it two new epics linking the same child would share the key "null_<childId>" and
        // one dependency would be lost.
        int depCount = 1;

        List<Item> existingSessionFeatures = new ArrayList<Item>();
        Map<String, List<Item>> existingSessionFeaturesByKey = new HashMap<>();

        List<Item> existingSolutionFeatures = new ArrayList<Item>();
        Map<String, Item> existingSolutionFeaturesByKey = new HashMap<>();
        Map<String, Item> existingSolutionFeaturesById = new HashMap<>();

        Map<String, Item> existingEpicsById = new HashMap<>();
        Map<String, Item> existingEpicsByTFSId = new HashMap<>();
        ArrayList<String> validEpicIds = new ArrayList<>();
        List<Item> existingEpics;
        // on a filtered resync, also load epics earlier fetched through this filter
        if (PropertyValidator.isValid(filter) && isResync) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal();
            // The tenant is read from the logged-in principal's context map. A missing entry
            // becomes the string "null" through String.valueOf.
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap()
                    .get("tenant"));
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            // Newest first. If two epics share a tfsId, the later one in the list replaces the
            // earlier one in the map keyed by tfsId.
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));

            query.addCriteria(
                    Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoard.getId())));
            query.addCriteria(Criteria.where("type").is(Item.Type.Epic.toString()));
            Criteria criteria0 = new Criteria().orOperator(
                    Criteria.where("tfsFilter").is(filter.getTfsId()),
                    Criteria.where("tfsId").in(tfsIds));
            query.addCriteria(criteria0);
            existingEpics = mongoTemplate.find(query, Item.class);

        } else {
            existingEpics = itemRepository
                    .findBySolutionBoardAndTfsIdInAndType(solutionBoard, tfsIds, Item.Type.Epic.toString());
        }
        // Every loaded epic starts marked for deletion (TRUE) and is switched to FALSE when it is
        // seen in the fetch. Those still TRUE after all batches are deleted. This includes one
        // whose fetched entry threw before it was matched.
        Map<String, Boolean> existingEpicsDeletionMap = new HashMap<>();
        ArrayList<String> existingEpicKeys = new ArrayList<>();
        for (Item epic : existingEpics) {
            existingEpicsById.put(epic.getId(), epic);
            existingEpicsByTFSId.put(epic.getTfsId(), epic);
            existingEpicsDeletionMap.put(epic.getId(), Boolean.TRUE);
            existingEpicKeys.add(epic.getTfsId());
        }

        List<Item> allEpics = new ArrayList<>();
        List<Item> allNewFeatures = new ArrayList<>();
        List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
        List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
        List<String> activeSessionBoardIds = new ArrayList<String>();
        List<String> sessionIds = new ArrayList<String>();
        Map<String, String> sessionIdBySessionBoardId = new HashMap<String, String>();
        // Only sessions whose TFS configuration points to this ALM account contribute session
        // boards and statuses.
        for (Session session : sessions) {
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
                    && almAccount.getId()
                    .equals(session.getTfsAlmConfigurations().getAlmAccount().getId())) {
                activeSessionBoardIds.add(session.getActiveSessionBoard());
                sessionIds.add(session.getId());
                sessionIdBySessionBoardId.put(session.getActiveSessionBoard(), session.getId());
            }
        }
        existingSessionFeatures = itemRepository
                .findBySessionBoardsIdInAndTfsIdNotNullAndType(activeSessionBoardIds,
                        Item.Type.Feature.toString());
        // A feature may exist once per session board, so session features are grouped in a list
        // per tfsId.
        for (Item feature : existingSessionFeatures) {
            if (!existingSessionFeaturesByKey.containsKey(feature.getTfsId())) {
                existingSessionFeaturesByKey.put(feature.getTfsId(), new ArrayList<>());
            }
            existingSessionFeaturesByKey.get(feature.getTfsId()).add(feature);
        }

        existingSolutionFeatures = itemRepository
                .findBySolutionBoardAndTfsIdNotNullAndType(solutionBoard.getId(),
                        Item.Type.Feature.toString());
        for (Item feature : existingSolutionFeatures) {
            existingSolutionFeaturesById.put(feature.getId(), feature);
            existingSolutionFeaturesByKey.put(feature.getTfsId(), feature);
        }
        Map<String, Boolean> existingSolutionFeaturesDeletionMap = new HashMap<>();

        List<TFSProject> allTFSProjects = tfsProjectRepository.findBySolutionId(solutionBoard.getId());
        Map<String, TFSProject> tfsProjectsMap = new HashMap<String, TFSProject>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();
        // Projects are de-duplicated by tfsId. The first one is kept and is replaced only when it
        // has no solution id.
        if (PropertyValidator.isValid(allTFSProjects)) {
            for(TFSProject tfsProject : allTFSProjects) {
                if(PropertyValidator.isValid(tfsProjectsMap.get(tfsProject.getTfsId()))) {
                    if (tfsProjectsMap.get(tfsProject.getTfsId()).getSolutionId() == null){
                        tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                        tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                    }
                }else {
                    tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                    tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                }
            }
        }

        List<Status> statuses = statusRepository.findBySolutionIdOrSessionIdIn(solutionBoard.getId(), sessionIds);
        HashMap<String,Status> statusMap = getStatusesMap(statuses);

        Map<String, ItemJiraDependency> oldLinksMapByAlmId = new HashMap<String,ItemJiraDependency>();
        List<EpicFeature> newEpicFeatures = new ArrayList<EpicFeature>();
        Map<String, String> newFeaturesEpicMap = new HashMap<String, String>();
        Map<String, Item> allEpicMapByTfsId = new HashMap<String,Item>();
        ArrayList<String> tfsProjectsNotLoaded = new ArrayList<String>();
        // The ids are fetched in slices of 100. For example, 250 ids give three calls with 100,
        // 100 and 50 ids. The list is copied because partition returns views of it.
        List<List<String>> subSetsEpicIdsToResync = Lists.partition(new ArrayList<String>(tfsIds), 100);
        for (List<String> subSetParentIds : subSetsEpicIdsToResync) {
            String idsParentStr = String.join(",", subSetParentIds);
            String parentItemsStr = null;
            try {
                // A failed fetch ends the whole sync by rethrowing. Nothing has been saved to the
                // database at this point.
                parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);
            } catch (BradevanJiraException vje) {
                LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(vje));
                responseMap.put("dataStatus", "Error while processing data.");
                throw vje;
            }
            List<Item> epics = new ArrayList<Item>();

            try {
                JSONObject dataObjects = new JSONObject(parentItemsStr);
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                // Integer division by 100000 before the conversion, so one whole-number sequence
                // is shared by every item of the batch. For example, a nanoTime of 1234567890000
                // gives 12345678.0.
                Double sysSequence = new Double(System.nanoTime() / 100000);

                Map<String, Object> extraFields = new HashMap<String, Object>();
                extraFields.put("sequence", sysSequence);
                extraFields.put("statusMap", statusMap);
                extraFields.put("type", Item.Type.Epic.toString());

                Map<String, Item> epicsByEpicId = new HashMap<>();
                Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
                Map<String, String> epicKeyByFeatureKey = new HashMap<>();

                for (int i = 0; i < itemsArray.length(); i++) {
                    // A failing item is logged and flagged in dataStatus, and the remaining items
                    // of the batch are still processed.
                    try {
                        JSONObject itemObject = itemsArray.getJSONObject(i);
                        JSONObject tfsFields = itemObject.getJSONObject("fields");
                        Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                        Item epic = null;
                        TFSProject tfsProject = null;
                        // With an item present, the "project" entry is a TFSProject. Without one
                        // it is the name of the project that was not loaded, collected under
                        // projectsNotLoaded.
                        if (PropertyValidator.isValid(itemMap.get("item"))) {
                            epic = (Item) itemMap.get("item");
                            tfsProject = (TFSProject) itemMap.get("project");
                            epic.setAlmId(_almAccount.getId());
                            Map<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<String, ItemJiraDependency>();
                            if (PropertyValidator.isValid(tfsProject) && !tfsFields.isNull(tfsProject.getItemEstimationField())) {
                                // The value goes through String.valueOf, so a numeric or a string
                                // estimate both parse. It is rounded to two decimals.
                                Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                                if (PropertyValidator.isValid(storyPoint))
                                    storyPoint = StringUtils.round(storyPoint, 2);
                                epic.setStoryPoints(storyPoint);
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                                epic.setDueDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemStartDateField()) && !tfsFields.isNull(tfsProject.getItemStartDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
                                epic.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemEndDateField()) && !tfsFields.isNull(tfsProject.getItemEndDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
                                epic.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getWsjfAlmField()) && !tfsFields.isNull(tfsProject.getWsjfAlmField())){
                                // The field must arrive as a JSON integer. Any other type throws
                                // here, and the catch below skips the item.
                                int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmField());
                                epic.setAlmScoreField((double) tempAlmScore);
                            }
                            epic.setType(Item.Type.Epic.toString());
                            epic.setStatus(filterStatus(epic.getStatus()));
                            allEpicMapByTfsId.put(epic.getTfsId(), epic);
                            // The first backlog mapping for the epic's project sets the link types
                            // stored on the epic.
                            if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {

                                for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                    if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                        epic.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
                                        break;
                                    }
                                }
                            }
                            // An epic already stored for this board. Without a resync it is only
                            // marked as kept and skipped, so the stored record, its relations and
                            // its child features are not touched.
                            if (existingEpicsByTFSId.containsKey(epic.getTfsId())) {
                                Item existingEpic = existingEpicsByTFSId.get(epic.getTfsId());
                                if (!isResync) {
                                    existingEpicsDeletionMap.put(existingEpic.getId(), Boolean.FALSE);
                                    continue;
                                } else if (PropertyValidator.isValid(filter) &&
                                        (!PropertyValidator.isValid(existingEpic.getTfsFilter()) || !existingEpic.getTfsFilter().equals(filter.getTfsId()))) {
                                    existingEpicsDeletionMap.put(existingEpic.getId(), Boolean.FALSE);
                                    continue;
                                }
                                // Board-local fields are copied from the stored epic. The save
                                // below then replaces the same document without losing sequence,
                                // scores, links or team placement.
                                epic.setId(existingEpic.getId());
                                epic.setTeamContainers(existingEpic.getTeamContainers());
                                epic.setSequence(existingEpic.getSequence());
                                epic.setBacklogSequence(existingEpic.getBacklogSequence());
                                epic.setSolutionSourceItemLinks(existingEpic.getSolutionSourceItemLinks());
                                epic.setSolutionTargetItemLinks(existingEpic.getSolutionTargetItemLinks());
                                epic.setIssueType(existingEpic.getIssueType());
                                epic.setOriginItemId(existingEpic.getOriginItemId());
                                epic.setDuplicateOfId(existingEpic.getDuplicateOfId());
                                epic.setScore(existingEpic.getScore());
                                epic.setScoreParams(existingEpic.getScoreParams());
                                epic.setAlmScoreField(existingEpic.getAlmScoreField());
                                epic.setItemLinks(existingEpic.getItemLinks());
                                if (!PropertyValidator.isValid(existingEpic.getTfsFilter()) && PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
                                    epic.setTfsFilter(filter.getTfsId());
                                } else {
                                    epic.setTfsFilter(existingEpic.getTfsFilter());
                                    epic.setTfsLinkTypes(existingEpic.getTfsLinkTypes());
                                }
                                if(PropertyValidator.isValid(existingEpic.getFetchedBy())) {
                                    epic.setFetchedBy(existingEpic.getFetchedBy());
                                }

                                // Dependencies already on the epic are first queued for deletion.
                                // Those matched again by child id and link type are removed from
                                // the queue while the relations are read.
                                if (PropertyValidator.isValid(epic.getJiraDependencies())) {
                                    tfsDependenciesToBeDeleted.addAll(epic.getJiraDependencies());
                                    for (ItemJiraDependency dependency : epic.getJiraDependencies()) {
                                        if (PropertyValidator.isValid(dependency)) {
                                            oldLinksMapByTfsIdAndLinkType.put(dependency.getTargetTFSItem().getTfsId() + "_" + dependency.getTfsLinkType(), dependency);
                                            if(PropertyValidator.isValid(dependency.getJiraDependencyId())) {
                                                oldLinksMapByAlmId.put(dependency.getJiraDependencyId(), dependency);
                                            }
                                        }
                                    }
                                }
                            }else{
                                if(PropertyValidator.isValid(filter)) {
                                    epic.setTfsFilter(filter.getTfsId());
                                }
                                if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())){
                                    epic.setFetchedBy(filter.getFilterFetchedBy());
                                } else {
                                    epic.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
                                }
                                // Registering the new epic here makes a repeat of the same tfsId
                                // later in the fetch take the existing-epic branch.
                                existingEpicsByTFSId.put(epic.getTfsId(), epic);
                                tfsIdsForART.add(epic.getTfsId());
                            }

                            validEpicIds.add(epic.getTfsId());

                            if (!PropertyValidator.isValid(epic.getId())) {
                                epic.setCreatedOn(new Date());
                                epic.setCreatedBy(UserContextUtil.getUserContext().getUsername());
                            } else {
                                // Only epics loaded at the start have an entry. The guard keeps
                                // new epics out of the map, so the deletion loop only meets ids
                                // present in existingEpicsById.
                                if(PropertyValidator.isValid(existingEpicsDeletionMap.get(epic.getId()))) {
                                    existingEpicsDeletionMap.put(epic.getId(), Boolean.FALSE);
                                }
                                epic.setUpdatedOn(new Date());
                                epic.setUpdatedBy(UserContextUtil.getUserContext().getUsername());
                            }
                            epic.setSolutionBoard(dbRefOfSolutionBoard(solutionBoard));

                            if (!itemObject.isNull("relations")) {
                                JSONArray relationsArray = itemObject.getJSONArray("relations");
                                if (PropertyValidator.isValid(relationsArray)) {
                                    Set<String> tfsFeatureKeySet = new HashSet<>();
                                    for (int j = 0; j < relationsArray.length(); j++) {
                                        JSONObject relationObject = relationsArray.getJSONObject(j);
                                        String rel = relationObject.getString("rel");
                                        // Link types that make a relation a child feature, by
                                        // priority: the filter's backlog mapping for the epic's
                                        // project, then the linkTypes argument, then the epic's
                                        // stored link types. If the filter has mappings but none
                                        // matches the project, the list stays empty and no
                                        // children are taken.
                                        List<String> relationsToFetch = new ArrayList<String>();
                                        if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {

                                            for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                                if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                                    relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
                                                    break;
                                                }
                                            }
                                        } else if (PropertyValidator.isValid(linkTypes)) {
                                            relationsToFetch = linkTypes;
                                        } else {
                                            relationsToFetch = epic.getTfsLinkTypes();
                                        }
                                        String relURL = relationObject.getString("url");
                                        if (PropertyValidator.isValid(relationsToFetch) && relationsToFetch.contains(rel)) {
                                            // The child's TFS id is the last path segment of the
                                            // relation URL. For example,
                                            // ".../_apis/wit/workItems/42" gives "42".
                                            String workItemKey = relURL.substring(relURL.lastIndexOf("/") + 1);
                                            tfsFeatureKeySet.add(workItemKey);
                                            epicKeyByFeatureKey.put(workItemKey, epic.getTfsId());
                                        }

                                        if (!PropertyValidator.isValid(epic.getJiraDependencies())) {
                                            epic.setJiraDependencies(new ArrayList<ItemJiraDependency>());
                                        }
                                        // A dependency is built independently of the child-feature
                                        // test above. It needs settings for this account with
                                        // dependencies enabled and this link type listed, so one
                                        // relation can yield both a child feature and a
                                        // dependency.
                                        if (PropertyValidator.isValid(solutionAlmSettings) && solutionAlmSettings.getDependencyEnabled()
                                                && PropertyValidator.isValid(solutionAlmSettings.getLinkTypes())
                                                && solutionAlmSettings.getLinkTypes().contains(rel)) {
                                            String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
                                            ItemJiraDependency tfsDependency = new ItemJiraDependency();
                                            tfsDependency.setIsTFS(true);
                                            tfsDependency.setSourceItemId(epic.getId());
                                            tfsDependency.setTargetItemId(null);
                                            // The browser URL is derived by swapping the API path.
                                            // For example, ".../_apis/wit/workItems/42" becomes
                                            // ".../_workitems/edit/42".
                                            String targetItemURL = relURL.replace("_apis/wit/workItems", "_workitems/edit");
                                            String itemStatusTitle = null;
                                            if (PropertyValidator.isValid(epic.getStatus())) {
                                                itemStatusTitle = epic.getStatus().getTitle();
                                            }
                                            TFSIssue tfsSourceIssue = new TFSIssue(epic.getTfsId(), epic.getTitle(), itemStatusTitle, epic.getTfsURL(), epic.getTfsApiURL());
                                            TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null, targetItemURL, relURL);

                                            tfsDependency.setSourceTFSItem(tfsSourceIssue);
                                            tfsDependency.setTargetTFSItem(tfsTargetIssue);
                                            tfsDependency.setTfsLinkType(rel);
                                            tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
                                            tfsDependency.setCreatedOn(new Date());

                                            // A previous dependency with the same child id and
                                            // link type is reused, keeping its id and raisedOn.
                                            // Only its source and target snapshots are refreshed,
                                            // and it is taken off the delete list so the delete
                                            // below spares it.
                                            if (PropertyValidator.isValid(oldLinksMapByTfsIdAndLinkType.get(childId + "_" + rel))) {
                                                ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType.get(childId + "_" + rel);
                                                tfsDependenciesToBeDeleted.remove(oldTfsDependency);
                                                oldTfsDependency.setSourceTFSItem(tfsDependency.getSourceTFSItem());
                                                oldTfsDependency.setTargetTFSItem(tfsDependency.getTargetTFSItem());
                                                epic.getJiraDependencies().add(oldTfsDependency);
                                                // The key is "<epicId>_<childId>_<depCount>", for
                                                // example "null_42_3" for the third dependency built
                                                // while the epic is still new. Only the values of
                                                // this map are used later.
                                                jiraDependencyMapByTFSSourceTarget.put(epic.getId() + "_" + childId + "_" + depCount, oldTfsDependency);
                                                if (PropertyValidator.isValid(oldTfsDependency.getJiraDependencyId()) && PropertyValidator.isValid(oldLinksMapByAlmId.get(oldTfsDependency.getJiraDependencyId()))) {
                                                    oldLinksMapByAlmId.remove(oldTfsDependency.getJiraDependencyId());
                                                }
                                            } else {
                                                tfsDependency.setRaisedOn(new Date());
                                                epic.getJiraDependencies().add(tfsDependency);
                                                jiraDependencyMapByTFSSourceTarget.put(epic.getId() + "_" + childId + "_" + depCount, tfsDependency);
                                            }
                                            depCount += 1;
                                            relationTFSIds.add(childId);
                                        }

                                    }
                                    newFeatureSetByEpicKey.put(epic.getTfsId(), tfsFeatureKeySet);
                                }
                            }

                            epicsByEpicId.put(epic.getId(), epic);
                            epics.add(epic);
                        } else {
                            ArrayList<String> projectsNotLoaded = (ArrayList<String>) responseMap.get("projectsNotLoaded");
                            if (!PropertyValidator.isValid(projectsNotLoaded)) {
                                projectsNotLoaded = new ArrayList<String>();
                                responseMap.put("projectsNotLoaded", projectsNotLoaded);
                            }
                            projectsNotLoaded.add((String) itemMap.get("project"));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
                        responseMap.put("dataStatus", "Error while processing data.");
                    }
                }
                allEpics.addAll(epics);

                // For each child key, one EpicFeature is made per session copy of the feature,
                // with the session taken from that copy's first session board. If no session copy
                // exists, a single solution-level record is made. The filter id comes from the
                // current filter, or else from the epic's stored filter.
                for (String epicKey : newFeatureSetByEpicKey.keySet()) {
                    Set<String> newFeatureKeys = newFeatureSetByEpicKey.get(epicKey);
                    Item epic = allEpicMapByTfsId.get(epicKey);
                    if (PropertyValidator.isValid(newFeatureKeys)) {
                        for (String featureKey : newFeatureKeys) {
                            List<Item> features = existingSessionFeaturesByKey.get(featureKey);
                            if (PropertyValidator.isValid(features)) {
                                for (Item item : features) {
                                    EpicFeature epicFeature = new EpicFeature();
                                    if (PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0))) {
                                        String sessionId = sessionIdBySessionBoardId.get(((SessionBoard) item.getSessionBoards().get(0)).getId());
                                        epicFeature.setSessionId(sessionId);
                                    }
                                    epicFeature.setEpicKey(epicKey);
                                    epicFeature.setFeatureKey(featureKey);
                                    epicFeature.setFeatureId(item.getId());
                                    if(PropertyValidator.isValid(filter)) {
                                        epicFeature.setAlmFilterId(filter.getTfsId());
                                    }else{
                                        epicFeature.setAlmFilterId(epic.getTfsFilter());
                                    }
                                    epicFeature.setSolutionBoardId(solutionBoard.getId());
                                    newEpicFeatures.add(epicFeature);
                                    // Keyed by feature, so a feature under two epics keeps only
                                    // the later epic here. Records for both epics are still
                                    // created above.
                                    newFeaturesEpicMap.put(featureKey, epicKey);
                                }
                            } else {
                                EpicFeature epicFeature = new EpicFeature();
                                epicFeature.setEpicKey(epicKey);
                                epicFeature.setFeatureKey(featureKey);
                                epicFeature.setSolutionBoardId(solutionBoard.getId());
                                if(PropertyValidator.isValid(filter)) {
                                    epicFeature.setAlmFilterId(filter.getTfsId());
                                }else{
                                    epicFeature.setAlmFilterId(epic.getTfsFilter());
                                }
                                newEpicFeatures.add(epicFeature);
                                newFeaturesEpicMap.put(featureKey, epicKey);
                            }
                        }
                    }
                }

                if (PropertyValidator.isValid(newFeaturesEpicMap)) {
                    List<List<String>> subSetsFeatureIds = Lists.partition(new ArrayList<String>(newFeaturesEpicMap.keySet()), 100);

                    for (List<String> subSetFeatureIds : subSetsFeatureIds) {
                        if (PropertyValidator.isValid(subSetFeatureIds)) {
                            ArrayList<String> newFeatureIds = new ArrayList<String>();
                            for (String id : subSetFeatureIds) {
                                // Features already present in a session are not fetched again.
                                // Only the remaining keys are loaded and stored as solution-level
                                // features.
                                if (!PropertyValidator.isValid(existingSessionFeaturesByKey.get(id))) {
                                    newFeatureIds.add(id);
                                }
                            }
                            if (PropertyValidator.isValid(newFeatureIds)) {
                                String idsFeatureStr = String.join(",", newFeatureIds);
                                // Failures here are caught by the batch-level catch at the end, so
                                // the epics of this batch are still kept and the next batch still
                                // runs.
                                String featureItemsStr = tfsUtils.getItems("1", idsFeatureStr, almAccount);

                                try {
                                    dataObjects = new JSONObject(featureItemsStr);
                                    itemsArray = dataObjects.getJSONArray("value");
                                    // Unlike the epic batch, the division here is in floating
                                    // point, so the sequence keeps a fractional part.
                                    sysSequence = new Double(System.nanoTime()/100000.0);

                                    extraFields = new HashMap<String, Object>();
                                    extraFields.put("sequence", sysSequence);
                                    extraFields.put("statusMap", statusMap);
                                    extraFields.put("type", Item.FEATURE);
                                    for (int i = 0; i < itemsArray.length(); i++) {
                                        try {
                                            JSONObject itemObject = itemsArray.getJSONObject(i);
                                            JSONObject tfsFields = itemObject.getJSONObject("fields");
                                            Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                                            Item feature = null;
                                            TFSProject tfsProject = null;
                                            if (PropertyValidator.isValid(itemMap.get("item"))) {
                                                feature = (Item) itemMap.get("item");
                                                tfsProject = (TFSProject) itemMap.get("project");
                                            }
                                            if (feature == null) {
                                                if (PropertyValidator.isValid(itemMap.get("project"))) {
                                                    tfsProjectsNotLoaded.add((String) itemMap.get("project"));
                                                }
                                                // The id of a work item is numeric in the response.
                                                // The item is only logged and not saved.
                                                LOGGER.error("Child item skipped : " + (Integer)itemObject.get("id"));
                                            } else {
                                                feature.setAlmId(_almAccount.getId());

                                                if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())) {
                                                    Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                                                    if (PropertyValidator.isValid(storyPoint))
                                                        storyPoint = StringUtils.round(storyPoint, 2);
                                                    feature.setStoryPoints(storyPoint);

                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                                                    feature.setDueDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField()) && !tfsFields.isNull(tfsProject.getSubItemStartDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
                                                    feature.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField()) && !tfsFields.isNull(tfsProject.getSubItemEndDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
                                                    feature.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if (PropertyValidator.isValid(tfsProject.getWsjfAlmFieldForUnplannedFeatures()) && !tfsFields.isNull(tfsProject.getWsjfAlmFieldForUnplannedFeatures())){
                                                    int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmFieldForUnplannedFeatures());
                                                    feature.setAlmScoreField((double) tempAlmScore);

                                                }

                                                feature.setType(Item.Type.Feature.toString());
                                                if (PropertyValidator.isValid(filter)) {
                                                    if(PropertyValidator.isValid(filter)) {
                                                        feature.setFetchedBy(filter.getFilterFetchedBy());
                                                    }
                                                    if(PropertyValidator.isValid(filter)) {
                                                        feature.setTfsFilter(filter.getTfsId());
                                                    }
                                                }
                                                feature.setSolutionBoard(dbRefOfSolutionBoard(solutionBoard));
                                                feature.setStatus(filterStatus(feature.getStatus()));
                                                // A known solution feature keeps its id and solution
                                                // links. Its old ALM dependencies are queued for
                                                // deletion, and its dependency list restarts empty
                                                // when dependencies are enabled, or null otherwise.
                                                Item existingSolutionFeature = existingSolutionFeaturesByKey.get(feature.getTfsId());
                                                if (!PropertyValidator.isValid(existingSolutionFeature)) {
                                                    allNewFeatures.add(feature);
                                                    tfsIdsForART.add(feature.getTfsId());
                                                } else {
                                                    existingSolutionFeaturesDeletionMap.put(existingSolutionFeature.getId(), Boolean.FALSE);
                                                    feature.setId(existingSolutionFeature.getId());
                                                    feature.setSolutionSourceItemLinks(existingSolutionFeature.getSolutionSourceItemLinks());
                                                    feature.setSolutionTargetItemLinks(existingSolutionFeature.getSolutionTargetItemLinks());
                                                    existingSolutionFeaturesToUpdate.add(feature);
                                                    if (PropertyValidator.isValid(existingSolutionFeature.getSolutionAlmDependencies())) {
                                                        tfsDependenciesToBeDeleted.addAll(existingSolutionFeature.getSolutionAlmDependencies());
                                                    }

                                                    if (PropertyValidator.isValid(solutionAlmSettings) && solutionAlmSettings.getDependencyEnabled()
                                                            && PropertyValidator.isValid(solutionAlmSettings.getLinkTypes())) {
                                                        feature.setSolutionAlmDependencies(new ArrayList<>());
                                                    } else {
                                                        feature.setSolutionAlmDependencies(null);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            responseMap.put("dataStatus","Error while processing data.");
                                            LOGGER.error(StringUtils.getTraceString(ex));
                                        }
                                    }
                                } catch (Exception e) {
                                    responseMap.put("dataStatus","Error while processing data.");
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                responseMap.put("dataStatus","Error while processing data.");
                LOGGER.error("Exception while main parent conversion :: " + StringUtils.getTraceString(e));
            }
        }
        // Solution-level links (no session) of the fetched epics mark their features for deletion.
        // Features already marked FALSE because they were fetched again stay. A solution feature
        // is therefore deleted only if it hangs under a fetched epic and was not returned this
        // run.
        if (PropertyValidator.isValid(validEpicIds)) {
            List<EpicFeature> existingEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardIdAndSessionIdIsNull(validEpicIds, solutionBoard.getId());
            for (EpicFeature epicFeature : existingEpicFeatures) {
                Item feature = existingSolutionFeaturesByKey.get(epicFeature.getFeatureKey());
                if(PropertyValidator.isValid(feature) && existingSolutionFeaturesDeletionMap.get(feature.getId()) == null) {
                    existingSolutionFeaturesDeletionMap.put(feature.getId(), Boolean.TRUE);
                }
            }
        }

        Collection<ItemJiraDependency> itemJiraDependenciesValues = jiraDependencyMapByTFSSourceTarget.values();
        // The solution id is stamped before saving. Queued dependency deletions only run when at
        // least one dependency was built in this run.
        if (PropertyValidator.isValid(itemJiraDependenciesValues)) {
            for (ItemJiraDependency jiraDependency : itemJiraDependenciesValues) {
                jiraDependency.setSolutionId(solutionBoard.getId());
            }
            itemJiraDependencyRepository.save(itemJiraDependenciesValues);
            tfsDependenciesToBeDeleted.removeIf(v -> !PropertyValidator.isValid(v));
            if (PropertyValidator.isValid(tfsDependenciesToBeDeleted)) {
                try {
                    itemJiraDependencyRepository.delete(tfsDependenciesToBeDeleted);
                } catch (Exception ex) {
                    LOGGER.error(StringUtils.getTraceString(ex));
                }
            }
        }

        Map<String, EpicFeature> existingKendisRelation = new HashMap<>();
        Map<String, Item> existingParentByKendisKey = new HashMap<>();
        List<Item> kendisOnlyEpics = new ArrayList<>();
        List<String> kendisOnlyEpicIds= new ArrayList<String>();
        kendisOnlyEpics = itemRepository.findBySolutionBoardAndKendisKeyNotNull(solutionBoard);
        for (Item kendisEpic: kendisOnlyEpics) {
            kendisOnlyEpicIds.add(kendisEpic.getKendisKey());
            existingParentByKendisKey.put(kendisEpic.getKendisKey(), kendisEpic);
        }

        List<EpicFeature> existingKendisEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(kendisOnlyEpicIds, solutionBoard.getId());
        List<String> featureIdsFromExistingKendisRelations = new ArrayList<String>();

        for(EpicFeature epicFeature : existingKendisEpicFeatures){
            // The key is "<epicKey>_<featureId>_<sessionId or empty>", for example "E1_f9_" for a
            // solution-level link. The split below relies on epic keys and feature ids containing
            // no "_".
            String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_" + (epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
            existingKendisRelation.put(link, epicFeature);
            featureIdsFromExistingKendisRelations.add(epicFeature.getFeatureId());
        }
        if (PropertyValidator.isValid(allEpics)) {
            // Epics are saved in chunks of 100, and the saved copies replace the list so that the
            // epics returned carry their ids.
            List<List<Item>> subSetsEpics = Lists.partition(new ArrayList<Item>(allEpics), 100);
            List<Item> tempEpics = new ArrayList<Item>();
            for (List<Item> subSetEpics : subSetsEpics) {
                tempEpics.addAll(itemRepository.save(subSetEpics));
                LOGGER.debug(" subSetParentItems....  ");
            }
            allEpics = tempEpics;
        }
        if (PropertyValidator.isValid(allNewFeatures)) {
            List<List<Item>> subSetsNewFeatures = Lists.partition(new ArrayList<Item>(allNewFeatures), 100);
            List<Item> tempNewFeatures = new ArrayList<Item>();
            for (List<Item> subSetNewFeatures : subSetsNewFeatures) {
                tempNewFeatures.addAll(itemRepository.save(subSetNewFeatures));
                LOGGER.debug(" subSetNewFeatures....  ");

            }
            allNewFeatures = tempNewFeatures;
        }
        if (PropertyValidator.isValid(existingSolutionFeaturesToUpdate)) {
            itemRepository.save(existingSolutionFeaturesToUpdate);
        }

        // Epics still marked TRUE were loaded for this board but not kept by the fetch. They are
        // deleted and returned as deletedEpicIds.
        if (PropertyValidator.isValid(existingEpicsDeletionMap) && !existingEpicsDeletionMap.isEmpty()) {

            ArrayList<String> deletedEpicsKeys = new ArrayList<>();
            ArrayList<String> deletedEpicsIds = new ArrayList<>();
            for (String id : existingEpicsDeletionMap.keySet()) {
                if (existingEpicsDeletionMap.get(id).equals(Boolean.TRUE)) {
                    Item epic = existingEpicsById.get(id);
                    deletedEpicsKeys.add(epic.getTfsId());
                    deletedEpicsIds.add(epic.getId());
                    tfsIdsForART.add(epic.getTfsId());
                }
            }
            if (!deletedEpicsKeys.isEmpty()) {
                responseMap.put("deletedEpicIds", deletedEpicsIds);
                itemRepository.deleteByIdIn(deletedEpicsIds);
            }
        }
        // Features still marked TRUE are deleted and returned as deletedFeatureIds. Ids not found
        // among the loaded solution features are ignored.
        if (PropertyValidator.isValid(existingSolutionFeaturesDeletionMap) && !existingSolutionFeaturesDeletionMap.isEmpty()) {
            ArrayList<String> deletedFeatureKeys = new ArrayList<>();
            ArrayList<String> deletedFeatureIds = new ArrayList<>();
            for (String id : existingSolutionFeaturesDeletionMap.keySet()) {
                if (existingSolutionFeaturesDeletionMap.get(id).equals(Boolean.TRUE)) {

                    Item item = existingSolutionFeaturesById.get(id);
                    if(PropertyValidator.isValid(item)) {
                        deletedFeatureKeys.add(item.getTfsId());
                        deletedFeatureIds.add(item.getId());
                        tfsIdsForART.add(item.getTfsId());
                    }
                }
            }
            if(!deletedFeatureKeys.isEmpty()) {
                responseMap.put("deletedFeatureIds", deletedFeatureIds);
                itemRepository.deleteByIdIn(deletedFeatureIds);
            }
        }
        List<String> newEfFeatureIds = new ArrayList<String>();

        for(EpicFeature epicFeature : newEpicFeatures){
            newEfFeatureIds.add(epicFeature.getFeatureId());
        }
        ArrayList<String> kendisEpicFeaturesToRemove = new ArrayList<>();

        // A Kendis-only epic whose feature now also appears under a fetched TFS epic is added to
        // the delete list. That removes all of that epic's links on this board, not only the one
        // for the shared feature.
        for(Map.Entry<String,EpicFeature> ef:existingKendisRelation.entrySet()) {
            String[] key = ef.getKey().split("_");
            if (PropertyValidator.isValid(key) && featureIdsFromExistingKendisRelations.contains(key[1]) && newEfFeatureIds.contains(key[1])) {

                kendisEpicFeaturesToRemove.add(key[0]);
            }
        }

        validEpicIds.addAll(kendisEpicFeaturesToRemove);
        if(PropertyValidator.isValid(validEpicIds)){
            // Existing links of every fetched epic are deleted before the new ones are saved
            // below. Reversing the order would delete the records just written.
            epicFeaturesRepository.deleteByEpicKeyInAndSolutionBoardId(validEpicIds, solutionBoard.getId());
        }

        List<EpicFeature> tempNewEpicFeatures = new ArrayList<EpicFeature>();
        if (PropertyValidator.isValid(newEpicFeatures)) {
            List<List<EpicFeature>> subSetsNewEpicFeatures = Lists.partition(new ArrayList<EpicFeature>(newEpicFeatures), 100);
            for (List<EpicFeature> subSetEpics : subSetsNewEpicFeatures) {
                tempNewEpicFeatures.addAll(epicFeaturesRepository.save(subSetEpics));
                LOGGER.debug(" epic feature relationship ....  ");
            }
        }
        // The map always holds status, epics, newFeatures, updatedFeatures and epicFeatureMap.
        // Errors inside batches only add dataStatus, and projectsNotLoaded and the deleted id
        // lists are present only when non-empty.
        responseMap.put("status", "success");
        responseMap.put("epics", allEpics);
        responseMap.put("newFeatures", allNewFeatures);
        responseMap.put("updatedFeatures", existingSolutionFeaturesToUpdate);
        responseMap.put("epicFeatureMap", tempNewEpicFeatures);
        return responseMap;
    }

}
