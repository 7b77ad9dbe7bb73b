package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
    protected Item item=null;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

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

    @RequestMapping(value = "/resynctfsitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSItems(@RequestBody final HashMap<String, Object> reqbody) {

        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                final Gson gson=new Gson();
                 String almAccountId=null;
                HashMap<String, Object> responseJson = new HashMap<>();
                String sessionId = (String) reqbody.get("sessionId");
                String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String isBoardResync = (String) reqbody.get("isBoardResync");
                String syncFilterId=(String) reqbody.get("syncFilterId");
                String tfsIdsStr = (String) reqbody.get("tfsIds");

                String metaMap = (String) reqbody.get("metaMap");
                String auditLog = (String) reqbody.get("auditLog");
                String eventType = (String) reqbody.get("eventType");
                ArrayList<LinkedHashMap<String, String>> filterUsers = (ArrayList<LinkedHashMap<String, String>>) reqbody.get("filterUsers");
                final HashMap<String, String> filterSelectedUserMap = new HashMap<>();
                for (LinkedHashMap<String, String> filterData : filterUsers) {
                    filterSelectedUserMap.put(filterData.get("filterId"), filterData.get("userId"));
                }
                String TFSeventActionType =null;
                final boolean isReadOnly = Boolean.TRUE.equals(reqbody.get("isReadOnly"));
                String syncId = (String) reqbody.get("syncId");

                Map<String, TFSFilter> tfsFilterMap = new HashMap<>();
                boolean isLocked=false;
                try {
                    if (!isReadOnly) {
                        customRepositoryImpl.checkIfSessionLocked(sessionId, "Resync");

                        if (isBoardResync!=null) {
                            TFSeventActionType = "BOARD_RESYNC";
                        } else if (syncFilterId!=null) {
                            TFSeventActionType = "FILTER_RESYNC";
                        } else if (tfsIdsStr!=null) {
                            TFSeventActionType = "FEATURE_RESYNC";
                        }
                        AuditLog TFSAuditeventObject = new AuditLog(sessionBoardId, TFSeventActionType, auditLog);
                        auditLogRepository.save(TFSAuditeventObject);
                    }

                        Object updatedFiltersStr=(String) reqbody.get("updatedFilters");
                        if(PropertyValidator.isValid(updatedFiltersStr)){
                            Type T = new TypeToken<HashMap<String, List<TFSBacklogMappingLinks>>>() {
                            }.getType();
                            HashMap<String, List<TFSBacklogMappingLinks>> updatedFiltersMap=gson.fromJson((String) updatedFiltersStr, T);

                            List<TFSFilter> updatedFilters= tfsFilterRepository.findByIdIn(updatedFiltersMap.keySet());
                            for(TFSFilter tfsFilter: updatedFilters){
                                tfsFilter.setBacklogMappingLinks(updatedFiltersMap.get(tfsFilter.getId()));
                            }
                            updatedFilters= tfsFilterRepository.save(updatedFilters);
                        }
                        almAccountId = (String) reqbody.get("almAccountId");


                    AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

                    List<TFSFilter> tfsFilters=null;
                    Session session = null;
                    if (PropertyValidator.isValid(sessionId)) {
                        session = sessionRepository.findOne(sessionId);
                    }

                    if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
                    } else if (!PropertyValidator.isValid(tfsIdsStr) && PropertyValidator.isValid(syncFilterId)) {
                        tfsFilters = tfsFilterRepository.findByIdIn(new HashSet<String>(){
                                {
                                    add(syncFilterId);
                                }
                                });

                    } else {
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();

                        if(PropertyValidator.isValid(tfsFilters)){
                            tfsFilters.forEach(filter -> {
                                TFSFilter filter1=tfsFilterMap.put(filter.getTfsId(), filter);
                            });
                        }
                        tfsFilters=null;
                    }

                    if (PropertyValidator.isValid(tfsFilters) || (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true"))) {

                        try {
                            tfSservice.fetcTFSItemsforBuckets(sessionBoardId, session, almAccount);
                        }catch(Exception e){
                            LOGGER.debug(" :: TFS bucket exception ..  "+ StringUtils.getTraceString(e));
                        }

                        if(PropertyValidator.isValid(tfsFilters)) {

                            for (TFSFilter tfsFilter : tfsFilters) {

                                try {
                                    final List<String> tfsIds = new ArrayList<>();
                                    AlmAccount tempALMAccount = new AlmAccount();
                                    tempALMAccount.setId(almAccount.getId());
                                    tempALMAccount.setUrl(almAccount.getUrl());
                                    tempALMAccount.setUsername(almAccount.getUsername());
                                    tempALMAccount.setPassword(almAccount.getPassword());
                                    tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                                    tempALMAccount.setSecretKey(almAccount.getSecretKey());
                                    tempALMAccount.setClientId(almAccount.getClientId());
                                    tempALMAccount.setIsTaggedUser(false);

                                    String tfsItemIdsStr;
                                    List<String> relations=new ArrayList<>();
                                    String userId = filterSelectedUserMap.get(tfsFilter.getId());

                                    if (!userId.equals("alm")) {
                                        User taggedUser = userRepository.findById(userId);

                                        if (taggedUser != null) {
                                            AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                            if (PropertyValidator.isValid(taggedAlmAccount)) {
                                                tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                                tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                                tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                                tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                                tempALMAccount.setIsTaggedUser(true);
                                                tempALMAccount.setAdminAlmAcc(false);
                                            }
                                        }
                                    } else {
                                        tempALMAccount.setIsTaggedUser(true);
                                    }

                                    if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
                                        String wiql = tfsFilter.getQueryJSON();
                                        wiql = wiql.replace("\"", "'");
                                        String queryStr = "{query:\"" + wiql + "\"}";

                                        TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);

                                        tfsItemIdsStr = tfsResponse.getContent();
                                    } else {
                                        tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), tfsFilter.getTfsId(), tempALMAccount);
                                    }

                                    try {
                                        JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
                                        //queryType
                                        String queryType = jsonObject.getString("queryType");
                                        List<String> subItemIds = new ArrayList<>();

                                        if (queryType.equals("flat")) {

                                            //getting  flat wi's
                                            JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
                                            for (int i = 0; i < workItemsArray.length(); ++i) {
                                                JSONObject wiObject = workItemsArray.getJSONObject(i);
                                                String itemId = wiObject.getString("id");
                                                tfsIds.add(itemId);
                                            }

                                        } else {
                                            //Getting only the Target WI's from tree or maponehop
                                            JSONArray workItemsArray = new JSONArray();
                                            JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");

                                            for (int i = 0; i < workItemsRelationsArray.length(); ++i) {
                                                JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
                                                JSONObject sourceObject = null, targetObject = null;
                                                String relation = null;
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
                                                    //storing Flat WI's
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

                                    } catch (JSONException e) {

                                        LOGGER.error(StringUtils.getTraceString(e));
                                    }
                                    tfSservice.fetchTFSItems(tfsIds, sessionBoardId, tfsFilter.getLinkTypes(), tfsFilter.getIssueType(), tfsFilter, null, tempALMAccount,reqbody);
                                } catch (BradevanJiraException vJe) {
                                    if (isReadOnly) {
                                        responseJson.put("success", false);
                                        responseJson.put("error", vJe.getAlmError());
                                        HashMap<String, Object> exp = new HashMap<>();
                                        exp.put("kendisError", vJe);
                                        PIController.this.onResyncError(syncId,"/pi/resynctfsitems", gson.toJson(exp),"ReSyncError");
                                     }
                                }
                            }

                            if (!isReadOnly) {
                                JSONObject pushJson = new JSONObject();
                                pushJson.put("isTFS", true);
                                pushJson.put("metaMap",metaMap);
                                PushSender.sendMsg(pushJson.toString());
                            }

                        }

                        if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
                            try {
                                List<String> tfsIdsByUser = new ArrayList<>();

                                List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(sessionBoardId, Item.Type.Feature.toString());
                                Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>();
                                Map<String, User> usersMap = new HashMap<>();
                                List<Item> update = new ArrayList<>();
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
                                }

                                for (String userId : tfsIdsGroupByUser.keySet()) {
                                    tfsIdsByUser = tfsIdsGroupByUser.get(userId);
                                    User fetchByUser = usersMap.get(userId);
                                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, almAccount);
                                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                                        almAccount = taggedAlmAccount;
                                    }
                                    tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, almAccount,reqbody);
                                }

                                JSONObject pushJson = new JSONObject();
                                pushJson.put("isTFS", true);
                                pushJson.put("metaMap",metaMap);

                                PushSender.sendMsg(pushJson.toString());
                            }catch (BradevanJiraException vJe){
                                if (isReadOnly) {
                                    responseJson.put("success", false);
                                    responseJson.put("error", vJe.getAlmError());
                                    HashMap<String, Object> exp = new HashMap<>();
                                    exp.put("kendisError", vJe);
                                    PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                                }
                            }
                        }
                    } else {
                        // Resync of the given features only, grouped by the user who fetched them
                        if (PropertyValidator.isValid(tfsIdsStr)) {
                            try {
                                List<String> tfsIds = Arrays.asList(tfsIdsStr.split("\\s*,\\s*"));
                                List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIn(sessionBoardId, Item.Type.Feature.toString(), tfsIds);
                                Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>();
                                Map<String, User> usersMap = new HashMap<>();
                                if (PropertyValidator.isValid(items)) {
                                    items.forEach(item -> {
                                        if (PropertyValidator.isValid(item.getFetchedBy())) {
                                            if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
                                                tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
                                                usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
                                            }
                                            tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
                                        } else if (tfsFilterMap.containsKey(item.getTfsFilter())
                                                && PropertyValidator.isValid(tfsFilterMap.get(item.getTfsFilter()).getFilterFetchedBy())) {
                                            User filterUser = tfsFilterMap.get(item.getTfsFilter()).getFilterFetchedBy();
                                            if (!tfsIdsGroupByUser.containsKey(filterUser.getId())) {
                                                tfsIdsGroupByUser.put(filterUser.getId(), new ArrayList<>());
                                                usersMap.put(filterUser.getId(), filterUser);
                                            }
                                            tfsIdsGroupByUser.get(filterUser.getId()).add(item.getTfsId());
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
                                        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, almAccount);
                                        if (PropertyValidator.isValid(taggedAlmAccount)) {
                                            almAccount = taggedAlmAccount;
                                        }
                                        tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, almAccount,reqbody);
                                    }

                                    if (metaMap != null) {
                                        JSONObject pushJson = new JSONObject();
                                        try {
                                            pushJson.put("isTFS", true);
                                            pushJson.put("metaMap",metaMap);
                                            PushSender.sendMsg(pushJson.toString());
                                        } catch (JSONException e) {
                                            LOGGER.error(StringUtils.getTraceString(e));
                                        }
                                    }
                                }
                            }catch (BradevanJiraException vJe){
                                if (isReadOnly) {
                                    responseJson.put("success", false);
                                    responseJson.put("error", vJe.getAlmError());
                                    HashMap<String, Object> exp = new HashMap<>();
                                    exp.put("kendisError", vJe);
                                    PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                                }
                            }
                        }
                    }
                }catch (BradevanJiraException vJe) {
                    if (isReadOnly) {
                        responseJson.put("success", false);
                        responseJson.put("error", vJe.getAlmError());
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", vJe);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }else if(HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
                        isLocked=true;
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", vJe);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }
                }catch (JSONException e) {
                    if (isReadOnly) {
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", e);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                if (isReadOnly) {
                    PIController.this.onResyncComplete(syncId,"/pi/resynctfsitems", gson.toJson(reqbody),"ReSyncCompared");
                } else {
                    customRepositoryImpl.removeSessionLock(sessionId);
                    //Not to trigger in case of Session lock issue.
                    if(!isLocked) {
                        PIController.this.onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDone");
                         if(PropertyValidator.isValid(syncId) && syncId.contains("#")){
                                String[] syncIdArray=syncId.split("#");
                                syncId=syncIdArray[0];
                             PIController.this.onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDonePushOnly");
                         }
                    }
                }
            }
        }).start();



        HashMap<String, Object> _responseJson = new HashMap<>();
        _responseJson.put("success", true);
        return new ResponseEntity<>(_responseJson, HttpStatus.OK);
    }



}
