/*
 * Pulls Jira issues for the items on one board and sends each result page to the browser as it
 * arrives. liveSync loads the board's parent-type and child-type items from Mongo, collects the
 * parents' Jira ids, and groups child Jira ids by the filter their parent came from. It then runs
 * each JQL filter of the session's first ALM configuration through fetchFromJiraSendToClient,
 * which pages through the search API and pushes every page, or an error, through
 * pushLocalAndGlobal. One request body, one metaMap and one pushJson are shared and overwritten
 * across all fetches. A final NOTIFICATION_OPEN message marked completed is sent after the filters
 * have run.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraSearchRequest;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("JiraSyncService")
public class JiraSyncServiceImpl implements JiraSyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JiraSyncServiceImpl.class);

    @Autowired
    private ImportUtil importUtil;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private AppInitConfigRepository appInitConfigRepository;

    /**
     * Resolves in two steps: the id is mapped to its ALM id through backlogAlmIds, then that ALM
     * id is looked up in map. Returns null if either step has no entry.
     */
    @Override
    public Item getSyncingItem(String id, Map<String, Item> map, ResyncParamsVO syncUtil) {
        String kid = syncUtil.backlogAlmIds.get(id);
        if (kid != null && map.containsKey(kid)) {
            return map.get(kid);
        }
        return null;
    }

    /**
     * Sends the message to the company's push channel. When a polling id is given, it also stores
     * the message as a PushResponse so a polling client can read it. completed marks the last
     * message of a sync.
     */
    private void pushLocalAndGlobal(String cid, String polling, String json, boolean completed) {

        PushSender.sendMsg(cid, json);
        if (polling != null) {
            pushResponseRepository.save(new PushResponse(polling, json, completed));
        }
    }

    @Override
    public void liveSync(Boolean auto, Long timer, String boardId, String parent, String child, String syncId, String polling, List<String> logs) {
        // Projection: only these fields are loaded for each item.
        List<String> fields = Arrays.asList("_id", "jiraId", "jiraKey", "type", "parent", "jiraFilter");
        SessionBoard board = sessionBoardRepository.findById(boardId);

        List<String> types = new ArrayList<String>() {
            {

            }
        };
        // Only non-null types are queried. With a null parent, no item is taken as a parent
        // below.
        if (parent != null) {
            types.add(parent);
        }
        if (child != null) {
            types.add(child);
        }

        List<DBObject> allItems = null;
        try {
            // If loading fails, the list is empty, so no parent or child ids are collected below.
            allItems = customRepositoryImpl.retreiveItemsOnly(boardId, types, fields);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            allItems = new ArrayList<>();
        }

        List<Set<String>> parentIssueIds = new ArrayList<>();
        Map<String, String[]> idsMap = new HashMap<>();// parent objectId -> {parent jiraKey, parent filterId}

        Map<String, List<Map<String, String>>> childrenIssueIds = new HashMap<>();// filterId -> batches of (child jiraId -> parent jiraKey)

        for (DBObject vo : allItems) {

            // Items without a Jira id or a type are ignored in both passes.
            if (vo.containsField("jiraId") && vo.containsField("type")) {
                String jiraId = (String) vo.get("jiraId");
                if (parent != null && parent.equals(vo.get("type"))) {
                    // Parent Jira ids go into the last set in parentIssueIds; that list gets its
                    // first set when the first parent is found.
                    if (parentIssueIds.size() == 0) {
                        parentIssueIds.add(new HashSet<>());
                    }
                    Set<String> subList = parentIssueIds.get(parentIssueIds.size() - 1);
                    subList.add(jiraId);
                    // Keyed by the Mongo _id as a string, so the child pass can match a child's
                    // parent DBRef id.
                    idsMap.put(String.valueOf(vo.get("_id")), new String[]{(String) vo.get("jiraKey"), (String) vo.get("jiraFilter")});
                }
            }
        }

        // Second pass, run after all parents are indexed, so a child is matched even when it comes
        // before its parent in allItems.
        if (child != null) {
            for (DBObject vo : allItems) {
                if (vo.containsField("jiraId") && vo.containsField("type")) {
                    String jiraId = (String) vo.get("jiraId");
                    if (child.equals(vo.get("type")) && vo.containsField("parent")) {
                        DBRef ref = (DBRef) vo.get("parent");
                        if (PropertyValidator.isValid(ref)) {
                            // Children whose parent was not loaded as a parent item, or whose
                            // parent has no jiraFilter, are skipped. The rest are grouped under
                            // the parent's filter id.
                            String[] fid = idsMap.get(String.valueOf(ref.getId()));
                            if (fid != null && fid[1] != null) {
                                if (childrenIssueIds.get(fid[1]) == null) {
                                    childrenIssueIds.put(fid[1], new ArrayList<>());
                                }
                                List<Map<String, String>> listPidsAndFids = childrenIssueIds.get(fid[1]);
                                if (listPidsAndFids.size() == 0) {
                                    listPidsAndFids.add(new HashMap<>());
                                }
                                Map<String, String> subset = listPidsAndFids.get(listPidsAndFids.size() - 1);
                                subset.put(jiraId, fid[0]);
                                // Caps each batch at 100 child ids. Once the current map reaches
                                // 100 entries, a fresh map is appended, so 250 children under one
                                // filter give batches of 100, 100 and 50.
                                if (subset.size() % 100 == 0) {
                                    listPidsAndFids.add(new HashMap<>());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Item data is not needed after grouping, and the references are dropped before the Jira
        // calls start.
        allItems.clear();
        allItems = null;

        idsMap.clear();
        idsMap = null;

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Gson gson = new Gson();
        JSONObject pushJson = new JSONObject();
        // Null when the session has no ALM configuration; the check below then skips the
        // fetches. Only the first configuration is used.
        AlmAccount almAccount = PropertyValidator.isValid(board.getSession().getAlmConfigurations())
                ? board.getSession().getAlmConfigurations().get(0).getAlmAccount() : null;
        // One request body is reused for every search. Only jql is replaced per call, and
        // fetchFromJiraSendToClient adds the paging keys.
        JSONObject body = new JSONObject();
        JSONArray fieldsJsonArr = new JSONArray();
        fieldsJsonArr.put("key");
        fieldsJsonArr.put("id");
        fieldsJsonArr.put("summary");
        fieldsJsonArr.put("project");
        fieldsJsonArr.put("status");
        fieldsJsonArr.put("issuetype");
        body.put("fields", fieldsJsonArr);
        
        // metaMap goes out with every push. fetchFromJiraSendToClient changes its event, and the
        // closing message sets it again.
        Map<String, Object> metaMap = new HashMap<>();
        metaMap.put("type", "Board");
        metaMap.put("auto", auto);
        metaMap.put("syncIdFrom", syncId);
        metaMap.put("syncId", syncId);
        metaMap.put("cid", cid);
        metaMap.put("polling", polling);

        pushJson.put("isJira", true);
        pushJson.put("type", "JiraIssue");

        metaMap.put("boardId", board.getId());

        try {
            if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
                AlmConfigurations config = board.getSession().getAlmConfigurations().get(0);
                List<JiraFilter> filters = config.getFeatureFilter();
                if (PropertyValidator.isValid(filters)) {
                    for (JiraFilter filter : filters) {
                        if (PropertyValidator.isValid(filter.getJql())) {
                            AlmAccount alm = almAccount;
                            // A filter can name the account that fetched it. If that name resolves
                            // to a valid tagged account, that account is used instead of the
                            // configuration's own.
                            if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
                                AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
                                if (PropertyValidator.isValid(taggedAlmAccount)) {
                                    alm = taggedAlmAccount;
                                }
                            }
                            // The filter's last-update clause is used only when a child type is
                            // synced. It narrows the parent query through smartJQL and is the
                            // start of each child query.
                            String syncingGap = child != null ? filter.lastUpdate() : null;
                            if (PropertyValidator.isValid(parentIssueIds)) {
                                for (Set<String> ids : parentIssueIds) {
                                    // Each id set produces one parent search, scoped by smartJQL
                                    // to those ids.
                                    body.put("jql", JiraUtils.smartJQL(filter.query(), syncingGap, ids));
                                    if (logs != null) {
                                        logs.add(body.toString());
                                    }
                                    fetchFromJiraSendToClient(parent, ids, null, filter.getId(), alm, gson, body, metaMap, pushJson);
                                }

                                // Children are fetched only when there is a child type and a
                                // non-empty last-update clause, with one search per batch.
                                if (child != null && syncingGap != null && syncingGap.length() > 0) {
                                    List<Map<String, String>> setOfIds = childrenIssueIds.get(filter.getId());
                                    if (PropertyValidator.isValid(setOfIds)) {
                                        for (Map<String, String> usids : setOfIds) {
                                            StringBuilder query = new StringBuilder();
                                            query.append(syncingGap);
                                            if (PropertyValidator.isValid(usids)) {
                                                // The map keys are child Jira ids, so {10001=PRJ-1,
                                                // 10002=PRJ-1} adds " AND ID IN (10001,10002)". The
                                                // map itself goes to the client so each child can be
                                                // tied to its parent key.
                                                query.append(" AND ID IN (" + String.join(",", usids.keySet()) + ")");
                                                body.put("jql", query.toString());
                                                if (logs != null) {
                                                    logs.add(body.toString());
                                                }
                                                fetchFromJiraSendToClient(child, null, usids, filter.getId(), alm, gson, body, metaMap, pushJson);
                                            }
                                        }
                                    }

                                }
                            } else {
                                // Taken when parentIssueIds does not pass the validity check. The
                                // filter then runs once with no id set and the parent type.
                                body.put("jql", JiraUtils.smartJQL(filter.query(), syncingGap, null));
                                if (logs != null) {
                                    logs.add(body.toString());
                                }
                                fetchFromJiraSendToClient(parent, null, null, filter.getId(), alm, gson, body, metaMap, pushJson);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining filters, but the closing notification below is
            // still sent.
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // Expects at least one stored AppInitConfig. The timer is sent only when its auto-sync
        // flag is true.
        AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
        metaMap.put("event", "NOTIFICATION_OPEN");
        if (Boolean.TRUE.equals(appInitConfig.getAutoSync())) {
            metaMap.put("timer", timer);
        }
        pushJson.put("metaMap", metaMap);
        // pushJson still holds the last page's fields. The issue list and any error left by the
        // last fetch are removed from the closing message.
        pushJson.remove("jiraIssues");
        pushJson.remove("kendisError");
        // Sent with completed=true, which marks the end of this sync for polling clients.
        pushLocalAndGlobal(cid, polling, pushJson.toString(), true);
    }

    /**
     * Runs the search in body against Jira page by page. Each raw page is pushed to the client
     * tagged with type, filterId and the id sets. body, metaMap and pushJson belong to the caller
     * and keep the state of the last page after return.
     */
    private void fetchFromJiraSendToClient(String type, Set<String> jiraIds, Map<String, String> childJiraIds, String fid, AlmAccount alm, Gson gson, JSONObject body, Map<String, Object> metaMap, JSONObject pushJson) {
        String polling = (String) metaMap.get("polling");
        try {
            // Nothing is fetched if the caller left no usable JQL.
            if (!PropertyValidator.isValid(body.get("jql"))) {
                return;
            }
            // Cloud paging follows the nextPageToken of each response. Server paging uses startAt
            // steps of 100 and the reported total.
            int pageSize = 100;
            int startAt = 0;
            int totalRecord = 0;
            // Starts with a null token. org.json's put removes a key whose value is null, so the
            // first request carries no nextPageToken.
            JiraSearchRequest result = new JiraSearchRequest(null, false);
            boolean isCloud = alm.cloud();
            do {
                body.put("maxResults", pageSize);
                body.put("fieldsByKeys", true);
                body.put("nextPageToken", result.getNextPageToken());
                // The endpoint is chosen from the cloud flag, the body and the current offset.
                String endPoint = JiraUtils.decideSearchAPI("/rest/api/3/search/jql", isCloud, body, startAt);
                String responseData = importUtil.retrieveJiraResponse(endPoint, alm, body.toString());
                pushJson.remove("kendisError");
                metaMap.put("event", "NOTIFICATION_PUSH");
                pushJson.put("filterId", fid);
                pushJson.put("metaMap", metaMap);
                pushJson.put("response", responseData);
                pushJson.put("jiraIds", jiraIds);
                pushJson.put("childJiraIds", childJiraIds);
                pushJson.put("type", type);
                // Each page is pushed before it is parsed. A parse failure propagates to the
                // caller, because only BradevanJiraException is caught.
                pushLocalAndGlobal((String) metaMap.get("cid"), polling, pushJson.toString(), false);
                result = gson.fromJson(responseData, JiraSearchRequest.class);
                if (!isCloud) {
                    // The offset advances before ended is checked. For example, with a total of
                    // 250, ended is called with startAt 100, then 200, and so on, against
                    // totalRecord 250.
                    startAt += pageSize;
                    if (result.getTotal() != null) {
                        totalRecord = result.getTotal();
                    }
                    
                }
            } while (!result.ended(isCloud, startAt, totalRecord));
        } catch (BradevanJiraException e) {
            // A Jira error ends paging for this search only. The serialized exception is pushed as
            // an error event with completed=false, and the caller goes on to its next search.
            metaMap.put("event", "NOTIFICATION_ERROR");
            pushJson.put("filterId", fid);
            pushJson.put("metaMap", metaMap);
            pushJson.put("kendisError", gson.toJson(e));
            pushJson.remove("jiraIssues");
            pushLocalAndGlobal((String) metaMap.get("cid"), polling, pushJson.toString(), false);
        }
    }

}
