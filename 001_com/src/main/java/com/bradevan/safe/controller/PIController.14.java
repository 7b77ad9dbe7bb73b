package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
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

/**
 * REST endpoints for TFS items: fetching filtered items, removing empty items,
 * and running board sync and comparison work in background threads.
 */
@RequestMapping(value = "/pi")
@RestController
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSFilterRepository tfsFilterRepository;

    @RequestMapping(value = "/fetchTFSFilterItems", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String, Object> reqbody) {
        final HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String almAccountId = null;
        final String filterStr = (String) reqbody.get("filter");
        final String sessionBoardId = (String) reqbody.get("sessionBoardId");
        String shouldSave = (String) reqbody.get("shouldSave");
        List<String> loadedProjects = (List<String>) reqbody.get("loadProjects");
        String metaMap = (String) reqbody.get("metaMap");

        ObjectMapper mapper = new ObjectMapper();
        TFSFilter filter = null;
        try {
            filter = mapper.readValue(filterStr, TFSFilter.class);
        } catch (JsonParseException e1) {
        } catch (JsonMappingException e1) {
        } catch (IOException e1) {
        }
        List<String> tfsIds = new ArrayList<String>();
        almAccountId = (String) reqbody.get("almAccountId");
        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

        if (PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)) {
            filter.setFilterFetchedBy(this.tfsUtils.getProfileAlmUser(almAccount));
            filter = this.tfsFilterRepository.save(filter);
        }

        if(filter != null && PropertyValidator.isValid(filter.getFilterFetchedBy())){
            AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
            if(PropertyValidator.isValid(taggedAlmAccount)){
                almAccount = taggedAlmAccount;
            }
        }else{
            almAccount.setIsTaggedUser(true);
        }

        Boolean success = false;
        try {
            if (filter != null) {
                String tfsItemIdsStr = "";
                if (PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE) {
                    String queryStr = "{query:\"" + filter.getQueryJSON() + "\"}";
                    TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
                    tfsItemIdsStr = tfsResponse.getContent();
                } else {
                    tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(filter.getTfsProjectId(), filter.getTfsId(),
                            almAccount);
                }
                try {
                    JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
                    String queryType = jsonObject.getString("queryType");
                    List<String> relations = new ArrayList<String>();
                    if (queryType.equals("flat")) {
                        JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
                        for (int i = 0; i < workItemsArray.length(); i++) {
                            JSONObject wiObject = workItemsArray.getJSONObject(i);
                            String itemId = wiObject.getString("id");
                            tfsIds.add(itemId);
                        }
                    } else {
                        JSONObject workItemsObject = new JSONObject();
                        JSONArray workItemsArray = new JSONArray();
                        JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
                        List<String> subItemIds = new ArrayList<String>();
                        for (int i = 0; i < workItemsRelationsArray.length(); i++) {
                            JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
                            JSONObject sourceObject = null;
                            JSONObject targetObject = null;
                            String relation = null;
                            // only top-level entries (no source) carry a target to collect
                            if (wirObject.isNull("source") && !wirObject.isNull("target")) {
                                targetObject = wirObject.getJSONObject("target");
                            }
                            if (!wirObject.isNull("rel")) {
                                relation = wirObject.getString("rel");
                            }

                            if (PropertyValidator.isValid(targetObject)) {
                                JSONObject workItemObject = new JSONObject();
                                String itemId = targetObject.getString("id");
                                String itemURL = targetObject.getString("url");
                                tfsIds.add(itemId);
                                workItemObject.put("id", itemId);
                                workItemObject.put("url", itemURL);
                                workItemsArray.put(workItemObject);
                            }

                            if (PropertyValidator.isValid(targetObject)) {
                                String itemId = targetObject.getString("id");
                                subItemIds.add(itemId);
                            }
                            if (PropertyValidator.isValid(relation)) {
                                relations.add(relation);
                            }
                        }
                    }

                    String tfsProjectStr = this.tfsUtils.getTFSProjectsByPage(almAccount);
                    final HashMap<String, String> projectsMap = new HashMap<String, String>();
                    if (PropertyValidator.isValid(tfsProjectStr)) {
                        JSONObject dataObjects = new JSONObject(tfsProjectStr);
                        String count = dataObjects.getString("count");
                        JSONArray projectsArray = dataObjects.getJSONArray("value");
                        for (int i = 0; i < projectsArray.length(); i++) {
                            JSONObject projectObject = projectsArray.getJSONObject(i);
                            String projectId = projectObject.getString("id");
                            String projectName = projectObject.getString("name");
                            projectsMap.put(projectName, projectId);
                        }
                    }

                    List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(tfsIds), 100);
                    Map<String, String> projectsMapResponse = new HashMap<String, String>();

                    for (List<String> subItemIds : subSetIds) {
                        String idsItemStr = String.join(",", subItemIds);
                        String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
                        try {
                            JSONObject dataObjects = new JSONObject(itemsStr);
                            String count = dataObjects.getString("count");
                            JSONArray itemsArray = dataObjects.getJSONArray("value");
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject itemObject = itemsArray.getJSONObject(i);
                                JSONObject tfsFields = itemObject.getJSONObject("fields");

                                String areaPath = tfsFields.getString("System.AreaLevel1");
                                String projectId = "";
                                projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ArrayList<HashMap<String, String>> projectsNeedToBeLoaded = new ArrayList<>();
                    for (String projectName : projectsMapResponse.keySet()) {
                        HashMap<String, String> project = new HashMap<String, String>();
                        String pid = projectsMapResponse.get(projectName);
                        if (!loadedProjects.contains(pid)) {
                            project.put("id", pid);
                            project.put("name", projectName);
                            projectsNeedToBeLoaded.add(project);
                        }
                    }
                    if (projectsNeedToBeLoaded.size() > 0) {
                        responseJson.put("reason", "projectsNotLoaded");
                        responseJson.put("projects", projectsNeedToBeLoaded);
                    } else {
                        success = true;
                        responseJson.put("success", true);
                        tfSservice.fetchTFSItems(tfsIds, sessionBoardId, filter.getLinkTypes(), filter.getIssueType(),
                                filter, null, almAccount, null);
                    }
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
            if (success) {
                JSONObject pushJson = new JSONObject();
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                PushSender.sendMsg(pushJson.toString());
            }
            responseJson.put("success", success);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        } catch (JSONException e) {
            responseJson.put("success", false);
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/removeEmptyItems", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> removeEmptyItems(@RequestBody HashMap<String, Object> reqbody) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        List<Item> parentItems = null;
        List<String> itemIds = (List<String>) reqbody.get("itemIds");

        if (PropertyValidator.isValid(itemIds)) {
            parentItems = itemRepository.findByIdIn(itemIds);
        } else if (PropertyValidator.isValid(reqbody.get("sessionBoardId"))) {
            SessionBoard sessionBoard = new SessionBoard((String) reqbody.get("sessionBoardId"));
            ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
            sessionBoards.add(sessionBoard);
            parentItems = itemRepository.findBySessionBoardsInAndTypeAndTeamContainersExists(sessionBoards,
                    Item.FEATURE, true);
            itemIds = parentItems.stream().map(i -> i.getId()).collect(Collectors.toList());
        }

        if (PropertyValidator.isValid(parentItems)) {
            responseJson.put("removedTcKeys", customRepositoryImpl.removeEmptyCards(itemIds, false));
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/smartSyncTFS", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> smartSyncTFS(@RequestBody HashMap<String, Object> reqbody) {
        new Thread(new Runnable() {
            public void run() {
                final String sessionBoardId = (String) reqbody.get("sessionBoardId");
                final String teamId = (String) reqbody.get("teamId");
                final String containerId = (String) reqbody.get("containerId");
                SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
                Session session = sessionBoard.getSession();
                AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();

            }
        }).start();
        HashMap<String, Object> _responseJson = new HashMap<String, Object>();
        _responseJson.put("success", true);
        return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/compareBoardFeatures/{sessionBoardId}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> compareBoardFeatures(@PathVariable String sessionBoardId,
            @RequestBody HashMap<String, Object> reqbody) {
        final HashMap<String, Object> responseJson = new HashMap<String, Object>();
        Boolean isAuto = (Boolean) reqbody.get("isAuto");
        if (PropertyValidator.isValid(sessionBoardId)) {

            if (isAuto) {
                try {
                    customRepositoryImpl.checkIfSessionLocked(sessionBoardId, "Fetch New Issues");
                } catch (BradevanJiraException vJe) {
                    responseJson.put("countOnly", true);
                    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                }
            }

            new Thread(new Runnable() {
                public void run() {
                    final String syncId = (String) reqbody.get("syncId");
                    tfSservice.compareBoardFeatures(sessionBoardId, syncId);
                }
            }).start();
        } else {
            return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/compareBoardFeaturesFetch/{sessionBoardId}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> compareBoardFeaturesFetch(@PathVariable String sessionBoardId,
                                                                     @RequestBody HashMap<String, Object> reqbody) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        ArrayList<LinkedHashMap<String,Object>> filtersData = (ArrayList<LinkedHashMap<String,Object>>) reqbody.get("filters");

        SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
        Session session = board.getSession();
        try {
            customRepositoryImpl.checkIfSessionLocked(session.getId(), "AddFeatures");
        }catch (BradevanJiraException vJe){

            responseJson.put("success",false);
            return new ResponseEntity<>(responseJson,HttpStatus.OK);
        }
        new Thread(new Runnable() {
            public void run() {
                final String syncId = (String) reqbody.get("syncId");
                HashMap<String,TFSFilter> filtersMap = new HashMap<>();
                if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
                    TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
                    List<TFSFilter> filters = configuration.getFeatureFilters();
                    filters.forEach(filter -> {
                        filtersMap.put(filter.getId(),filter);
                    });

                    AlmAccount almAccount = configuration.getAlmAccount();
                    for(LinkedHashMap<String,Object> filterData : filtersData){

                        LinkedHashMap<String,Object> _filter = (LinkedHashMap<String, Object>) filterData.get("filter");
                        ArrayList<String> itemIds =(ArrayList<String>) filterData.get("itemIds");
                        ArrayList<String> itemIdsToRemove =(ArrayList<String>) filterData.get("itemIdsToRemove");
                        TFSFilter filter = filtersMap.get(_filter.get("id"));

                        if (PropertyValidator.isValid(filter)) {

                            AlmAccount tempALMAccount = new AlmAccount();
                            tempALMAccount.setId(almAccount.getId());
                            tempALMAccount.setUrl(almAccount.getUrl());
                            tempALMAccount.setUsername(almAccount.getUsername());
                            tempALMAccount.setPassword(almAccount.getPassword());
                            tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                            tempALMAccount.setIsTaggedUser(false);

                            AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
                            if(PropertyValidator.isValid(taggedAlmAccount)){
                                tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                tempALMAccount.setIsTaggedUser(true);
                                tempALMAccount.setAdminAlmAcc(false);
                            }else{
                                tempALMAccount.setIsTaggedUser(true);
                            }

                            if(PropertyValidator.isValid(itemIds)){
                                tfSservice.fetchTFSItems(itemIds, sessionBoardId, filter.getLinkTypes(), filter.getIssueType(), filter, null, tempALMAccount, null);
                            }

                            // remove the listed parents together with their children
                            if(PropertyValidator.isValid(itemIdsToRemove)){
                                List<Item> parentsToRemove = itemRepository.findBySessionBoardsIdInAndTfsIdIn(sessionBoardId, itemIdsToRemove);
                                List<Item> itemsToRemove = new ArrayList<Item>();
                                if(PropertyValidator.isValid(parentsToRemove)){
                                    itemsToRemove.addAll(parentsToRemove);
                                    List<Item> childrenToDelete = itemRepository.findByParentIn(parentsToRemove);
                                    if(PropertyValidator.isValid(childrenToDelete)){
                                        itemsToRemove.addAll(childrenToDelete);
                                    }
                                    if(PropertyValidator.isValid(itemsToRemove)){
                                        itemRepository.delete(itemsToRemove);
                                    }
                                }
                            }

                            board.setNoticationCounter(0);
                            sessionBoardRepository.save(board);
                            JSONObject pushJson = new JSONObject();
                            pushJson.put("push", "Self");
                            pushJson.put("type", "Board");
                            Gson gson = new Gson();
                            HashMap<String, Object> pushData = new HashMap<String, Object>();
                            HashMap<String, Object> metaMap = new HashMap<String, Object>();
                            metaMap.put("boardId", sessionBoardId);
                            metaMap.put("event", "CompareFeaturesFetchData");
                            String[] syncIdParts = syncId.split("#");
                            if(syncIdParts.length == 2){
                                metaMap.put("syncId", syncIdParts[0]);
                            }
                            String metaMapStr = gson.toJson(metaMap);
                            String itemStr = gson.toJson(pushData);
                            pushJson.put("data", itemStr);
                            pushJson.put("metaMap", metaMapStr);
                            PushSender.sendMsg(pushJson.toString());
                        }

                    }
                    customRepositoryImpl.removeSessionLock(session.getId());
                }
            }
        }).start();
        responseJson.put("success", true);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/fetchupdatedtfsitems", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchUpdatedTfsItems(@RequestBody HashMap<String, Object> reqbody) {
        new Thread(new Runnable() {
            public void run() {
                final String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String metaMap = (String) reqbody.get("metaMap");
                String almAccountId = (String) reqbody.get("almAccountId");
                String syncId = (String) reqbody.get("syncId");

                AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
                HashMap<String, Object> params = new HashMap<>();
                params.put("syncId",syncId);

                boolean sessionLocked = false;

                try {
                    customRepositoryImpl.checkIfSessionLocked(sessionBoardId, "AutoSync");
                }catch (BradevanJiraException vJe){
                    sessionLocked = true;
                }

                if (!sessionLocked) {
                    tfSservice.fetchUpdatedTFSItemsSinceLastSyncTime(sessionBoardId, almAccount, params);
                }
            }
        }).start();
        HashMap<String, Object> _responseJson = new HashMap<String, Object>();
        _responseJson.put("success", true);
        return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
    }
}
