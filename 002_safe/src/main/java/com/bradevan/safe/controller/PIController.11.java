package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private TFSPreferencesRepository tfsPreferencesRepository;

    @Autowired
    private TFSFilterRepository tfsFilterRepository;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;

    protected Item item = null;

    /**
     * @brief This Api being used to unlink a TFS project from a session
     * @param payload: JSON holding metaMap
     * @return status of the removal
     */
    @RequestMapping(value = "/removetfsproject/{sessionId}/{sessionBoardId}/{projectId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> unlinkTFSProjects(@PathVariable("sessionId") String sessionId, @PathVariable("sessionBoardId") String sessionBoardId,
                                                    @PathVariable("projectId") String projectId, @RequestBody(required = true) String payload) { // NOSONAR
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { // NOSONAR
        };
        HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
        TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);
        if (tfsProject != null) {
            List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);
            long itemsCount = 0;
            if (PropertyValidator.isValid(sbs)) {
                for (SessionBoard sb : sbs) {
                    itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchiveAndType(tfsProject.getTfsId(), sb.getId(), false,
                            Item.FEATURE);
                }
            }
            if (itemsCount > 0) {
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "failure");
                responseJson.put("reason", "Item exist");
                responseJson.put("projectId", projectId);
                return new ResponseEntity<>(responseJson, HttpStatus.IM_USED);
            }

            workFlowRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            workFlowItemTypeRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            statusRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            itemRepository.deleteByTfsProjectIdAndSessionBoardsIdIn(tfsProject.getTfsId(), sessionBoardId);
            tfsProjectRepository.deleteBySessionIdAndTfsId(sessionId, tfsProject.getTfsId());
            Session session = sessionRepository.findOne(sessionId);
            TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
            if (PropertyValidator.isValid(almConfiguration.getFeatureFilters())) {
                for (int i = 0; i < almConfiguration.getFeatureFilters().size(); i++) {
                    TFSFilter tfsFilter = almConfiguration.getFeatureFilters().get(i);
                    if (tfsFilter.getTfsProjectId().equals(tfsProject.getTfsId())) {
                        almConfiguration.getFeatureFilters().remove(i);
                        i--;
                    }
                }
            }
            if (PropertyValidator.isValid(almConfiguration.getTeamMappings())) {
                for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                    TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
                    if (teamMapping.getTfsProjectTfsId().equals(tfsProject.getTfsId())) {
                        almConfiguration.getTeamMappings().remove(i);
                        i--;
                    }
                }
            }
            tfsAlmConfigurationsRepository.save(almConfiguration);
            tfsFilterRepository.deleteByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
            SessionBoard sessionBoard = new SessionBoard();
            sessionBoard.setId(sessionBoardId);
            itemSyncMapperRepository.deleteBySessionBoardAndTfsProjectId(sessionBoard, tfsProject.getTfsId());

            JSONObject pushJson = new JSONObject();
            try {
                String metaMap = (String) reqbody.get("metaMap");
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                pushJson.put("projectId", projectId);
                PushSender.sendMsg(pushJson.toString());
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "success"); // NOSONAR
            responseJson.put("projectId", projectId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("status", "failure"); // NOSONAR
        responseJson.put("reason", "Project does't exist");
        responseJson.put("projectId", projectId);
        return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
    }

    /**
     * @brief This Api being used to resync TFS project
     * @param payload: JSON holding syncId, tfsProjectId, sessionId, sessionBoardId, almAccountId and metaMap
     * @return empty response; the resync runs in a background thread
     */
    @RequestMapping(value = "/resynctfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSProjects(@RequestBody(required = true) String payload) { // NOSONAR
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> responseJson = new HashMap<>();
                Gson g = new Gson();
                TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { // NOSONAR
                };
                HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

                String syncId = (String) reqbody.get("syncId");
                String tfsProjectId = (String) reqbody.get("tfsProjectId");
                String sessionId = (String) reqbody.get("sessionId");
                String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String almAccountId = (String) reqbody.get("almAccountId");
                AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

                TFSProject projectToBeResync = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, tfsProjectId);
                WorkFlow workflowToBeDeleted = workFlowRepository.findBySessionIdAndTfsProjectId(sessionId, tfsProjectId);
                List<WorkFlowItemType> workflowItemTypesToBeDeleted = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionId, tfsProjectId);
                HashMap<String, String> workflowItemTypeMapById = new HashMap<>();
                if (PropertyValidator.isValid(workflowItemTypesToBeDeleted)) {
                    workflowItemTypesToBeDeleted.forEach(itemType -> {
                        workflowItemTypeMapById.put(itemType.getId(), itemType.getTfsReferenceName());
                    });
                }
                List<Status> statusesToBeDeleted = statusRepository.findByWorkFlow(workflowToBeDeleted);

                try {
                    List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectId, sessionId, projectToBeResync, null);
                    if (PropertyValidator.isValid(tfsProjects)) {
                        // existing statuses keyed by "<item type reference name>:<status title>" so they can be reused
                        HashMap<String, Status> statusMapById = new HashMap<>();
                        if (PropertyValidator.isValid(statusesToBeDeleted)) {
                            statusesToBeDeleted.forEach(status -> {
                                WorkFlowItemType type = status.getWorkFlowItemType();
                                String itemTypeId = type.getId();
                                if (status.getTitle() != null && workflowItemTypeMapById.containsKey(itemTypeId)) {
                                    statusMapById.put(workflowItemTypeMapById.get(itemTypeId) + ":" + status.getTitle(), status);
                                }
                            });
                        }
                        TFSProject tfsProject = tfsProjects.get(0);
                        if (PropertyValidator.isValid(tfsProject)) {
                            List<TFSPreferences> tfsPreferences = tfsPreferencesRepository.findByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
                            HashMap<String, String> tfsPreferencesMap = new HashMap<>();
                            if (PropertyValidator.isValid(tfsPreferences)) {
                                tfsPreferences.forEach(preference -> {
                                    tfsPreferencesMap.put(preference.getKey(), preference.getValue());
                                });
                                LOGGER.debug(tfsPreferencesMap.keySet().toString());
                            }
                            WorkFlow workFlow = new WorkFlow();
                            workFlow.setId(ObjectId.get().toString());
                            workFlow.setTitle("workflow-" + tfsProject.getName());
                            workFlow.setSessionId(sessionId);
                            workFlow.setTfsProject(tfsProject.getName());
                            workFlow.setTfsProjectId(tfsProject.getTfsId());
                            tfsProject.setWorkFlow(workFlow);

                            ArrayList<Status> statuses = new ArrayList<>(); // NOSONAR
                            ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>(); // NOSONAR
                            String itemTypeStr = tfsProject.getItemTypesStr();
                            if (PropertyValidator.isValid(itemTypeStr)) {
                                try {
                                    JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
                                    JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
                                    for (int j = 0; j < typesArrayJSON.length(); j++) {
                                        JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
                                        JSONArray statesArrayJSON = null;
                                        JSONArray actualStatesArrayJSON = null;
                                        HashMap<String, String> actualStatesMap = null;
                                        if (!typeJSON.isNull("states")) {
                                            actualStatesArrayJSON = typeJSON.getJSONArray("states");
                                            if (PropertyValidator.isValid(actualStatesArrayJSON)) {
                                                actualStatesMap = new HashMap<>();
                                                for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
                                                    JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
                                                    actualStatesMap.put(stateJSON.getString("name"), stateJSON.getString("name"));

                                                }
                                            }
                                        }

                                        String responseStatesStr = tfsUtils.getItemTypeStates(tfsProject.getTfsId(), typeJSON.getString("name"), almAccount);
                                        JSONObject statesJSON = new JSONObject(responseStatesStr);
                                        statesArrayJSON = statesJSON.getJSONArray("value");
                                        JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
                                        DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());
                                        WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));
                                        itemType.setId(ObjectId.get().toString());
                                        itemType.setSessionId(sessionId);
                                        itemType.setTfsProject(tfsProject.getName());
                                        itemType.setTfsProjectId(tfsProject.getTfsId());
                                        itemType.setTransitions(trasitionsDBObject);
                                        itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
                                        itemTypes.add(itemType);

                                        for (int k = 0; k < statesArrayJSON.length(); k++) {
                                            JSONObject stateJSON = statesArrayJSON.getJSONObject(k);
                                            if (actualStatesMap != null) {
                                                if (!actualStatesMap.containsKey(stateJSON.getString("name"))) {
                                                    continue;
                                                }
                                            }
                                            String statusId = stateJSON.getString("name");
                                            Status status = null;
                                            String mapKey = itemType.getTfsReferenceName() + ":" + statusId;
                                            if (statusMapById.containsKey(mapKey)) {
                                                status = statusMapById.get(mapKey);
                                                statusMapById.remove(mapKey);
                                            } else {
                                                status = new Status();
                                            }
                                            status.setTfsProject(tfsProject.getName());
                                            status.setTfsProjectId(tfsProject.getTfsId());
                                            status.setWorkFlowItemType(itemType);
                                            status.setItemType(itemType.getTitle());
                                            status.setTitle(stateJSON.getString("name"));
                                            status.setColor(stateJSON.getString("color"));
                                            String key = itemType.getTitle() + "_" + status.getTitle();
                                            if (tfsPreferencesMap.containsKey(key)) {
                                                status.setCategory(tfsPreferencesMap.get(key));
                                                LOGGER.debug(key + " :: " + tfsPreferencesMap.get(key));
                                            } else {
                                                status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
                                            }
                                            status.setSessionId(sessionId);
                                            statuses.add(status);
                                            WorkFlow wf = new WorkFlow();
                                            wf.setId(workFlow.getId());
                                            status.setWorkFlow(wf);
                                        }
                                    }
                                } catch (JSONException e) {
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                            tfsProject.setItemTypes(itemTypes);
                            workFlowRepository.delete(workflowToBeDeleted);
                            workFlowItemTypeRepository.delete(workflowItemTypesToBeDeleted);
                            workFlowRepository.save(workFlow);
                            workFlowItemTypeRepository.save(itemTypes);
                            if (!statuses.isEmpty()) {
                                List<Status> savedStatuses = statusRepository.save(statuses);
                                workFlow.setStatuses(savedStatuses);
                            }
                            // statuses no longer present in TFS are kept but flagged
                            ArrayList<Status> deletedStatus = new ArrayList<>(); // NOSONAR
                            for (String key : statusMapById.keySet()) {
                                Status status = statusMapById.get(key);
                                status.setIsDeletedFromAlm(true);
                                deletedStatus.add(status);
                            }
                            if (!deletedStatus.isEmpty()) {
                                statusRepository.save(deletedStatus);
                            }
                        }
                        List<SessionBoard> sessionBoards = new ArrayList<>(); // NOSONAR
                        sessionBoards.add(new SessionBoard(sessionBoardId));
                        List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsProjectIdAndTfsIdIsNotNull(sessionBoardId,
                                Item.FEATURE.toString(), tfsProject.getTfsId());

                        Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>(); // NOSONAR
                        Map<String, User> usersMap = new HashMap<>(); // NOSONAR
                        if (PropertyValidator.isValid(items)) {
                            items.forEach(item -> {
                                if (PropertyValidator.isValid(item.getFetchedBy())) {
                                    if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
                                        tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
                                        usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
                                    }
                                    tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
                                } else {
                                    if (!tfsIdsGroupByUser.containsKey(null)) {
                                        tfsIdsGroupByUser.put(null, new ArrayList<>());
                                        usersMap.put(null, null);
                                    }
                                    tfsIdsGroupByUser.get(null).add(item.getTfsId());
                                }
                            });
                            for (String userId : tfsIdsGroupByUser.keySet()) {
                                List<String> tfsIdsByUser = tfsIdsGroupByUser.get(userId);
                                User fetchByUser = usersMap.get(userId);
                                AlmAccount fetchAlmAccount = almAccount;
                                if (PropertyValidator.isValid(fetchByUser)) {
                                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, almAccount);
                                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                                        fetchAlmAccount = taggedAlmAccount;
                                    }
                                }
                                tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, fetchAlmAccount, null);
                            }

                        }

                        JSONObject pushJson = new JSONObject();
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            responseJson.put("success", true);
                            responseJson.put("project", tfsProject);
                            String content = mapper.writeValueAsString(responseJson);
                            onResyncComplete(syncId, "", content, "TfsProjectUpdatePoll");

                            pushJson.put("isTFS", true);
                            pushJson.put("metaMap", (String) reqbody.get("metaMap"));
                            mapper = new ObjectMapper();
                            String projects = mapper.writeValueAsString(tfsProjects);
                            pushJson.put("projects", projects);
                            PushSender.sendMsg(pushJson.toString());
                        } catch (JSONException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        } catch (JsonProcessingException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                } catch (BradevanJiraException e) {
                    responseJson.put("success", false);
                    responseJson.put("almError", e);
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        String content = mapper.writeValueAsString(responseJson);
                        onResyncError(syncId, "/pi/resynctfsitems", content, "TfsProjectUpdatePoll");
                    } catch (JsonProcessingException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();
        HashMap<String, Object> _responseJson = new HashMap<>();
        return new ResponseEntity<>(_responseJson, HttpStatus.OK);
    }

}
