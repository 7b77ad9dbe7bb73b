/*
 * Pulls Jira issues into boards and risk registers and streams or stores what it finds. For live
 * board syncs, liveSync groups the board's stored Jira ids and runs one search per filter and id
 * group, and fetchFromJiraSendToClient pushes each raw result page to the company channel. Risk
 * resyncs go through onJiraSyncRisk, which runs two passes of fetchParentChildData over a queue of
 * JQL strings: the first stores the risks, and the second records parent links. Every pass writes
 * into the shared ResyncParamsVO, and the code then saves parent links and statuses. Single
 * webhook events are handled by onJiraSyncRiskWebhook, and syncJiraStatuses refreshes the stored
 * Jira statuses.
 */
package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.alm.jira.bo.JiraSearchRequest;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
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
    private StatusRepository statusRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private AppInitConfigRepository appInitConfigRepository;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private ConfigAndMappingRepository configAndMappingRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

    @Autowired
    private ALMSyncServiceImpl almSyncServiceImpl;

    /**
     * Resolves an ALM id or key to the stored item through syncUtil.backlogAlmIds and then the
     * given map. It returns null when there is no mapping or the map does not hold the mapped id.
     */
    public Item getSyncingItem(String id, Map<String, Item> map, ResyncParamsVO syncUtil) {
        String kid = syncUtil.backlogAlmIds.get(id);
        if (kid != null && map.containsKey(kid)) {
            return map.get(kid);
        }
        return null;
    }

    /**
     * Each message is sent live over PushSender. It is also saved as a PushResponse under the
     * polling id, with the completed flag, but only when a polling id is given.
     */
    private void pushLocalAndGlobal(String cid, String polling, String json, boolean completed) {
        PushSender.sendMsg(cid, json);
        if (polling != null) {
            pushResponseRepository.save(new PushResponse(polling, json, completed));
        }
    }

    /**
     * Streams Jira data for one board to the current company. Stored items of the parent and child
     * types are grouped into id sets. Each filter's JQL is then run for those sets, and every page
     * is pushed as it arrives. A final NOTIFICATION_OPEN message marked completed closes the sync.
     * Errors inside the fetch loop are logged, and that final message is still sent.
     */
    public void liveSync(Boolean auto, Long timer, String boardId, String parent, String child, String syncId,
            String polling, List<String> logs) {

        // Only these fields are loaded per item; the grouping below needs no more.
        List<String> fields = Arrays.asList(new String[] { "_id", "jiraId", "jiraKey", "type", "parent", "jiraFilter" });
        SessionBoard board = sessionBoardRepository.findById(boardId);
        // Holds up to two types, parent first and then child.
        List<String> types = new ArrayList<String>() {
        };
        if (parent != null) {
            types.add(parent);
        }
        if (child != null) {
            types.add(child);
        }
        List<DBObject> allItems = null;
        // On a load failure, the error is logged and the list is emptied, so no ids are collected
        // and the filters run without id restriction.
        try {
            allItems = customRepositoryImpl.retreiveItemsOnly(boardId, types, fields);
        } catch (Exception e) {
            LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
            allItems = new ArrayList<>();
        }
        // A set is added only while the list is empty, so every parent id lands in one set and the
        // list never holds more than one.
        List<Set<String>> parentIssueIds = new ArrayList<Set<String>>();
        // Maps each parent item's _id to its Jira key and filter id, so a child's parent reference
        // can be turned into both.
        Map<String, String[]> idsMap = new HashMap<>();
        // child ids per filter, grouped into batches of 100
        Map<String, List<Map<String, String>>> childrenIssueIds = new HashMap<>();
        // First pass: collect parent ids before any child can be matched to its parent.
        for (DBObject vo : allItems) {
            if (vo.containsField("jiraId") && vo.containsField("type")) {
                String jiraId = (String) vo.get("jiraId");
                if (parent != null && parent.equals(vo.get("type"))) {
                    if (parentIssueIds.size() == 0) {
                        parentIssueIds.add(new HashSet<String>());
                    }
                    Set<String> subList = parentIssueIds.get(parentIssueIds.size() - 1);
                    subList.add(jiraId);
                    idsMap.put(String.valueOf(vo.get("_id")),
                            new String[] { (String) vo.get("jiraKey"), (String) vo.get("jiraFilter") });
                }
            }
        }
        // Second pass: each child is grouped under the filter id of its parent and mapped from its
        // Jira id to the parent's Jira key. A new map is opened after every hundredth entry, so
        // 250 children under one filter give maps of 100, 100 and 50. A count that is an exact
        // multiple of 100 leaves a trailing empty map.
        if (child != null) {
            for (DBObject vo : allItems) {
                if (vo.containsField("jiraId") && vo.containsField("type")) {
                    String jiraId = (String) vo.get("jiraId");
                    if (child.equals(vo.get("type"))) {
                        if (vo.containsField("parent")) {
                            DBRef ref = (DBRef) vo.get("parent");
                            if (PropertyValidator.isValid(ref)) {
                                // The DBRef id is stringified so it matches the
                                // String.valueOf(_id) keys of idsMap.
                                String[] fid = idsMap.get(String.valueOf(ref.getId()));
                                // Children whose parent was not loaded, or whose parent has no
                                // filter id, are dropped.
                                if (fid != null && fid[1] != null) {
                                    if (childrenIssueIds.get(fid[1]) == null) {
                                        childrenIssueIds.put(fid[1], new ArrayList<Map<String, String>>());
                                    }
                                    List<Map<String, String>> listPidsAndFids = childrenIssueIds.get(fid[1]);
                                    if (listPidsAndFids.size() == 0) {
                                        listPidsAndFids.add(new HashMap<String, String>());
                                    }
                                    Map<String, String> subset = listPidsAndFids.get(listPidsAndFids.size() - 1);
                                    subset.put(jiraId, fid[0]);
                                    if (subset.size() % 100 == 0) {
                                        listPidsAndFids.add(new HashMap<String, String>());
                                    }

                                }
                            }

                        }
                    }
                }
            }
        }
        // Only the grouped ids are needed from here on, so the item list and id map are released
        // before the fetches.
        allItems.clear();
        allItems = null;
        idsMap.clear();
        idsMap = null;
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Gson gson = new Gson();
        JSONObject pushJson = new JSONObject();
        // Null when the session has no ALM configuration; the check below then skips the
        // fetches.
        AlmAccount almAccount = PropertyValidator.isValid(board.getSession().getAlmConfigurations())
                ? board.getSession().getAlmConfigurations().get(0).getAlmAccount() : null;
        // One request body is reused for every search; only jql and the paging keys change between
        // requests.
        JSONObject body = new JSONObject();
        JSONArray fieldsJsonArr = new JSONArray();
        fieldsJsonArr.put("key");
        fieldsJsonArr.put("id");
        fieldsJsonArr.put("summary");
        fieldsJsonArr.put("project");
        fieldsJsonArr.put("status");
        fieldsJsonArr.put("issuetype");
        body.put("fields", fieldsJsonArr);
        // This map is shared by every push in the sync. fetchFromJiraSendToClient changes its
        // event value, and the final message overwrites it with NOTIFICATION_OPEN.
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
            // Only the first ALM configuration of the session is used. An exception stops the
            // remaining filters but not the final push.
            if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
                AlmConfigurations config = board.getSession().getAlmConfigurations().get(0);
                List<JiraFilter> filters = config.getFeatureFilter();
                if (PropertyValidator.isValid(filters)) {
                    for (JiraFilter filter : filters) {
                        if (PropertyValidator.isValid(filter.getJql())) {
                            // The session account is the default. It is replaced by the tagged
                            // account of the user who fetched the filter when JiraUtils returns a
                            // valid one.
                            AlmAccount alm = almAccount;
                            if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
                                AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(filter.getFilterFetchedBy(),
                                        almAccount);
                                if (PropertyValidator.isValid(taggedAlmAccount)) {
                                    alm = taggedAlmAccount;
                                }
                            }
                            // The filter's last-update JQL is used only when a child type is
                            // synced; without one, smartJQL gets null.
                            String syncingGap = child != null ? filter.lastUpdate() : null;
                            // With parent ids, the filter query runs once per id set. Children are
                            // fetched only when a child type and a non-empty gap exist.
                            if (PropertyValidator.isValid(parentIssueIds)) {
                                for (Set<String> ids : parentIssueIds) {
                                    body.put("jql", JiraUtils.smartJQL(filter.query(), syncingGap, ids));
                                    if (logs != null) {
                                        logs.add(body.toString());
                                    }
                                    fetchFromJiraSendToClient(parent, ids, null, filter.getId(), alm, gson, body,
                                            metaMap, pushJson);
                                }
                                if (child != null && syncingGap != null && syncingGap.length() > 0) {
                                    // The lookup key is the filter id that the parent items stored
                                    // in jiraFilter. For gap L and child ids 10 and 11, the query
                                    // becomes "L AND ID IN (10,11)".
                                    List<Map<String, String>> setOfIds = childrenIssueIds.get(filter.getId());
                                    if (PropertyValidator.isValid(setOfIds)) {
                                        for (Map<String, String> usids : setOfIds) {
                                            StringBuilder query = new StringBuilder();
                                            query.append(syncingGap);
                                            if (PropertyValidator.isValid(usids)) {
                                                query.append(" AND ID IN (" + String.join(",", usids.keySet()) + ")");
                                                body.put("jql", query.toString());
                                                if (logs != null) {
                                                    logs.add(body.toString());
                                                }
                                                fetchFromJiraSendToClient(child, null, usids, filter.getId(), alm, gson,
                                                        body, metaMap, pushJson);
                                            }
                                        }
                                    }

                                }
                            } else {
                                // With no stored parent ids, the filter runs unrestricted except
                                // for the gap.
                                body.put("jql", JiraUtils.smartJQL(filter.query(), syncingGap, null));
                                if (logs != null) {
                                    logs.add(body.toString());
                                }
                                fetchFromJiraSendToClient(parent, null, null, filter.getId(), alm, gson, body, metaMap,
                                        pushJson);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
        }
        // At least one AppInitConfig record must exist; otherwise get(0) throws outside the try
        // block.
        AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
        metaMap.put("event", "NOTIFICATION_OPEN");
        // The timer is sent only when auto sync is enabled in the app configuration.
        if (Boolean.TRUE.equals(appInitConfig.getAutoSync())) {
            metaMap.put("timer", timer);
        }
        pushJson.put("metaMap", metaMap);
        // Issues and any earlier error are stripped from the closing message. The other keys set
        // by the last page stay on the shared object.
        pushJson.remove("jiraIssues");
        pushJson.remove("kendisError");
        pushLocalAndGlobal(cid, polling, pushJson.toString(), true);
    }

    /**
     * Pages through one search and pushes each raw response with event NOTIFICATION_PUSH, tagged
     * with the filter id, type and id groups. A BradevanJiraException becomes a single
     * NOTIFICATION_ERROR push, and any other exception reaches liveSync's catch block.
     */
    private void fetchFromJiraSendToClient(String type, Set<String> jiraIds, Map<String, String> childJiraIds,
            String fid, AlmAccount alm, Gson gson, JSONObject body, Map<String, Object> metaMap, JSONObject pushJson) {

        String polling = (String) metaMap.get("polling");

        try {
            // A body without a valid jql is skipped, so nothing is sent for it.
            if (!PropertyValidator.isValid(body.get("jql"))) {
                return;
            }
            int pageSize = 100;
            int startAt = 0;
            int totalRecord = 0;

            // Starts with a null token, so the first request carries none.
            JiraSearchRequest result = new JiraSearchRequest(null, false);
            // Cloud accounts page by nextPageToken. Other accounts page by startAt offset and the
            // reported total, and result.ended gets whichever applies.
            boolean isCloud = alm.cloud();
            do {
                body.put("maxResults", pageSize);
                body.put("fieldsByKeys", true);
                // org.json removes a key when it is given a null value, so no token is sent until
                // a response supplies one.
                body.put("nextPageToken", result.getNextPageToken());
                String endPoint = JiraUtils.decideSearchAPI("/rest/api/3/search/jql", isCloud,
                        body, startAt);
                String responseData = importUtil.retrieveJiraResponse(endPoint, alm, body.toString());
                // The shared object may still carry an error from an earlier filter, so it is
                // cleared before each page push.
                pushJson.remove("kendisError");
                metaMap.put("event", "NOTIFICATION_PUSH");
                pushJson.put("filterId", fid);
                pushJson.put("metaMap", metaMap);
                pushJson.put("response", responseData);
                pushJson.put("jiraIds", jiraIds);
                pushJson.put("childJiraIds", childJiraIds);
                pushJson.put("type", type);
                // The response is pushed before it is parsed, so the client gets it even if
                // parsing throws.
                pushLocalAndGlobal((String) metaMap.get("cid"), polling, pushJson.toString(), false);
                result = gson.fromJson(responseData, JiraSearchRequest.class);
                // For non-cloud accounts, a total of 250 gives requests at offsets 0, 100 and 200.
                // After the third page startAt is 300, and these values go to ended.
                if (!isCloud) {
                    startAt += pageSize;
                    if (result.getTotal() != null) {
                        totalRecord = result.getTotal();
                    }
                }
            } while (!result.ended(isCloud, startAt, totalRecord));
        } catch (BradevanJiraException e) {
            // The serialized exception goes out with completed false; liveSync still sends its own
            // closing message afterwards.
            metaMap.put("event", "NOTIFICATION_ERROR");
            pushJson.put("filterId", fid);
            pushJson.put("metaMap", metaMap);
            pushJson.put("kendisError", gson.toJson(e));
            pushJson.remove("jiraIssues");
            pushLocalAndGlobal((String) metaMap.get("cid"), polling, pushJson.toString(), false);
        }
    }

    /**
     * Builds link mappings from the hierarchy levels around the current one and delegates to the
     * other overload. The child list is always created, possibly empty. The parent list stays null
     * when the upper level has no link types, which turns off parent processing.
     */
    public void fetchParentChildData(int direction, AlmHierarchyLevelMapping nextLevel, LinkedList<StringBuilder> jqls,
            ResyncParamsVO syncUtil, AlmAccount almAccount, AlmHierarchyLevelMapping downLevel,
            AlmHierarchyLevelMapping upLevel, StringBuilder upLevelParenIds, Map<String, Object> responseMap)
            throws Exception {

        List<BacklogMappingLinks> childLinkMappings = new ArrayList<BacklogMappingLinks>();
        if (downLevel != null && PropertyValidator.isValid(downLevel.getLinkTypes())) {
            childLinkMappings.add(new BacklogMappingLinks(downLevel.getLinkTypes(),
                    nextLevel == null ? null : nextLevel.getJiraIssueTypes()));
        }

        List<BacklogMappingLinks> parentLinkMappings = null;
        if (upLevel != null && PropertyValidator.isValid(upLevel.getLinkTypes())) {
            parentLinkMappings = new ArrayList<BacklogMappingLinks>();
            parentLinkMappings.add(new BacklogMappingLinks(upLevel.getLinkTypes(),
                    upLevel == null ? null : upLevel.getJiraIssueTypes()));
            List<JiraIssueLinkType> parentLinks = upLevel.getLinkTypes();
            for (JiraIssueLinkType link : parentLinks) {
                // Link types stored in custom fields are added to the requested fields, so
                // searches return the values processForParent reads.
                if (link.getId().startsWith("customfield_")) {
                    syncUtil.fields.add(new JiraField(link.getId(), link.getId(), link.getId()));
                }
            }
        }

        fetchParentChildData(direction, nextLevel, jqls, syncUtil, almAccount, childLinkMappings, parentLinkMappings,
                upLevelParenIds, responseMap);
    }

    /**
     * Drains the JQL queue one query at a time, paging each query. Depending on which id is set in
     * syncUtil, each issue is stored as a backlog item or a risk. Child links, epics and parent
     * ids are then collected, and each page is saved partially. After the queue is empty, the
     * collected ids and the next level's issue-type JQL go to setChildQueries, which gets the same
     * queue.
     */
    public void fetchParentChildData(int direction, AlmHierarchyLevelMapping nextLevel, LinkedList<StringBuilder> jqls,
            ResyncParamsVO syncUtil, AlmAccount almAccount, List<BacklogMappingLinks> childLinkMappings,
            List<BacklogMappingLinks> parentLinkMappings, StringBuilder upLevelParenIds, Map<String, Object> responseMap)
            throws Exception {

        boolean debugMode = Boolean.TRUE.equals(almAccount.isDebug());
        boolean isCloud = almAccount.cloud();
        // A pseudo link type, id "+1" with direction UP, built from the account's epic-link label
        // and passed to processForChildren with the real mappings.
        JiraIssueLinkType epicLink = new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(),
                almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
        // These collections gather across all queries and pages and are handed to setChildQueries
        // only at the end.
        Set<JiraField> parentFields = new HashSet<JiraField>();
        Set<String> linkedIds = new HashSet<String>();
        Set<String> epicIds = new HashSet<String>();
        Set<String> parentLinkIds = new HashSet<String>();
        Map<String, String> epicKeys = new HashMap<String, String>();
        Map<String, String> ngParentMap = new HashMap<String, String>();
        JiraSearch2 result = new JiraSearch2();
        result.setNextPageToken(null);
        // Issue id to first parent id for this board. It is used unguarded below, so a map must
        // already be registered under getBoardId(); onJiraSyncRisk registers one under
        // riskRegeisterId.
        Map<String, String> parentIdsMap = syncUtil.backlogParentId.get(syncUtil.getBoardId());

        while (!jqls.isEmpty()) {
            Gson gson = new Gson();
            // pop takes from the head, where push inserts, so the most recently pushed query runs
            // next.
            String jql = jqls.pop().toString();
            // Offsets and counters restart for each query; totalSaved counts issues across all
            // pages of the current query.
            int startAt = 0;
            int pageSize = 100;
            int totalRecord = 0;
            int totalSaved = 0;
            if (syncUtil.releaseTrainId != null) {
                LOGGER.debug("jql at  ART [" + syncUtil.releaseTrainId + "] level " + syncUtil.parentLevel
                        + " : " + jql);
            }
            do {
                result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql,
                        almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(), startAt,
                        pageSize, gson, syncUtil.fields, almAccount);
                if (!isCloud) {
                    startAt += pageSize;
                    if (result.getTotal() != null) {
                        totalRecord = result.getTotal();
                    }
                }
                // A page with no issues but with warning messages flags error and validate in
                // responseMap. It reports the result when a sync id exists, and paging continues.
                if (PropertyValidator.isValid(result) && !PropertyValidator.isValid(result.getIssues())) {
                    if (PropertyValidator.isValid(result.getWarningMessages())) {
                        responseMap.put("error", true);
                        responseMap.put("validate", true);
                        if (syncUtil.syncId != null) {
                            KendisUtils.onResyncError(syncUtil.syncId, null, gson.toJson(result),
                                    syncUtil.getBoardId(), pushResponseRepository);
                        }
                    }
                }
                List<JiraIssue2> jIssues2 = result.getIssues();
                Set<String> keys = new HashSet<String>();
                // An empty result is checked against the account credentials. Only a
                // BradevanJiraException from that check aborts the sync; anything else is treated
                // as an empty page.
                if (!PropertyValidator.isValid(jIssues2) && startAt == 0) {
                    HashMap<String, Object> validationJson = almSyncServiceImpl.validateAlmAccountUser(almAccount,
                            null);
                    if (validationJson.containsKey("exception") && validationJson.containsKey("validationFailed")) {
                        Exception exp = (Exception) validationJson.get("exception");
                        if (exp instanceof BradevanJiraException) {
                            throw exp;
                        }
                    }
                }
                if (jIssues2 != null) {
                    // Called before each page's issues are added, ahead of the partial save at the
                    // end of the page.
                    syncUtil.restBacklogItems();
                    for (JiraIssue2 jiraIssue : jIssues2) {
                        StringBuilder logs = null;
                        if (debugMode) {
                            logs = new StringBuilder();
                            logs.append("\n[" + jiraIssue.getKey()
                                    + "] child links started.......................................");
                        }
                        // releaseTrainId takes precedence over riskRegeisterId. Risks are stored
                        // only on a positive direction; the second risk pass with direction 0 just
                        // reads links.
                        if (syncUtil.releaseTrainId != null) {
                            syncUtil.putBacklogItem(null, jiraIssue, syncUtil.parentLevel, almAccount,
                                    (CustomRepositoryImpl<Item>) customRepositoryImpl);
                        } else if (syncUtil.riskRegeisterId != null) {
                            if (direction > 0) {
                                syncUtil.putRisk(null, jiraIssue, syncUtil.riskConfig, almAccount);
                            }
                        }
                        keys.add(jiraIssue.getKey());
                        totalSaved++;
                        String projectKey = jiraIssue.projectKey();
                        // Child-link collection runs only while parentLevel is set; onJiraSyncRisk
                        // sets it to 0 for its first pass and null for its second.
                        if (syncUtil.parentLevel != null) {
                            syncUtil.processForChildren(jiraIssue.getKey(), jiraIssue.getId(), projectKey,
                                    jiraIssue.issuelinks(), almAccount, epicLink, childLinkMappings, epicIds,
                                    linkedIds, parentLinkIds, parentFields, null, ngParentMap, epicKeys, logs,
                                    importUtil);
                        }

                        if (parentLinkMappings != null) {
                            // Only the first parent id is kept, and an id already in parentIdsMap
                            // is not overwritten. Parents "100" then "200" on two issues make
                            // upLevelParenIds "100,200".
                            List<String> parentIds = syncUtil.processForParent(projectKey, jiraIssue.getFields(),
                                    jiraIssue.issuelinks(), parentLinkMappings, null);
                            if (parentIds != null && parentIds.size() > 0
                                    && PropertyValidator.isValid(parentIds.get(0))) {
                                if (parentIdsMap.get(jiraIssue.getId()) == null) {
                                    parentIdsMap.put(jiraIssue.getId(), parentIds.get(0));
                                }
                                if (upLevelParenIds != null && parentLinkMappings != null) {
                                    if (upLevelParenIds.length() > 0) {
                                        upLevelParenIds.append(",");
                                    }
                                    upLevelParenIds.append(parentIds.get(0));
                                }
                            }
                        }
                        if (debugMode) {
                            logs.append("\n[" + jiraIssue.getKey()
                                    + "] child links ended.......................................");
                            LOGGER.debug("\n" + logs.toString());
                        }
                        // Risks with no recorded parent get a second lookup through the child
                        // mappings, using fields only and no issue links.
                        if (parentIdsMap.get(jiraIssue.getId()) == null) {
                            if (syncUtil.riskRegeisterId != null) {
                                List<String> parentIds = syncUtil.processForParent(jiraIssue.projectKey(),
                                        jiraIssue.getFields(), null, childLinkMappings, null);
                                if (PropertyValidator.isValid(parentIds)
                                        && PropertyValidator.isValid(parentIds.get(0))) {
                                    parentIdsMap.put(jiraIssue.getId(), parentIds.get(0));
                                }
                            }

                        }
                    }
                    // One partial save per page. Backlog saves get the running count and the
                    // reported total, while risk saves pass the running count twice.
                    if (syncUtil.releaseTrainId != null) {
                        LOGGER.debug(
                                "resoponse fetched at ART level " + syncUtil.parentLevel + " : " + keys.toString());
                        customRepositoryImpl.savePartialBacklog(direction, null, syncUtil.parentLevel, null,
                                totalSaved, totalRecord, null, keys, syncUtil, almAccount);
                    } else if (syncUtil.riskRegeisterId != null) {
                        if (direction > 0) {
                            LOGGER.debug("resoponse fetched for risks : " + keys.toString());
                            customRepositoryImpl.savePartialRisks(null, totalSaved, totalSaved, keys, null,
                                    syncUtil, almAccount);
                        }
                    }
                }
            } while (!result.ended(isCloud, startAt, totalRecord));
        }
        // nextLevel is null for both risk passes, so setChildQueries then gets no issue-type JQL.
        syncUtil.setChildQueries(nextLevel == null ? null : nextLevel.getJiraIssueTypesJQL(), jqls, epicIds,
                linkedIds, parentLinkIds, parentFields);
    }

    /**
     * Finds the stored status for the issue's project, issue type, Jira status id, tenant and ALM
     * account, ignoring archived ones. When none exists, one is built from the issue and saved. It
     * returns null when the issue has no status id.
     */
    public Status getKendisStatus(JiraIssue2 jIssue, AlmAccount alm) {

        Status status = null;
        String sid = jIssue.statusId();
        if (!PropertyValidator.isValid(sid)) {
            return null;
        }
        status = statusRepository.findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(
                jIssue.projectKey(), jIssue.issueTypeId(), sid, alm.getTenant(), false, alm.getId());

        if (status == null) {
            LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
            status = new Status(jIssue, alm.getTenant());
            status.setAlmId(alm.getId());
            statusRepository.save(status);
        }
        return status;
    }

    /**
     * Refreshes statuses for every project in resyncParams.projects. Existing ones are grouped by
     * account id for ALM backlogs and by session id otherwise. Jira's issue types per project feed
     * processJiraStatuses, and its output is saved in chunks of 100. Unless statusOnly is set,
     * project issue types not already registered from a backlog are saved too.
     */
    public Map<String, Status> syncJiraStatuses(ResyncParamsVO resyncParams, boolean statusOnly) {
        Map<String, Status> statusMap = new HashMap<String, Status>();
        Map<String, String> projectMap = new HashMap<String, String>();
        List<Status> statuses = null;
        List<Status> jiraStatuses = new ArrayList<Status>();
        AlmAccount almAccount = resyncParams.almAccount();
        Set<String> pKeys = resyncParams.projects.keySet();
        String groupId = almAccount.getId();

        // groupId keeps the account id only for ALM backlogs; for sessions it becomes the session
        // id before the map is built.
        if (resyncParams.isAlmBacklog) {
            jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndAlmId(pKeys, almAccount.getId()));
        } else {
            groupId = resyncParams.session.getId();
            jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndSessionId(pKeys, resyncParams.session.getId()));
        }
        statusMap = resyncParams.convertStatusListToMap(jiraStatuses, groupId, projectMap);

        statuses = new ArrayList<Status>();

        for (String prjKey : pKeys) {
            List<JiraIssueType> issueTypes = importUtil.retrieveJiraStatuses(prjKey, almAccount.getUrl(),
                    almAccount.getUsername(), almAccount.getPassword(), almAccount);
            statuses.addAll(resyncParams.processJiraStatuses(prjKey, almAccount, groupId, statusMap, true, issueTypes,
                    statusRepository));
        }

        // Saves in chunks of 100; 230 statuses are written as 100, 100 and 30.
        List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<Status>(statuses), 100);
        for (List<Status> subSetStatuses : subSetsStatuses) {
            statusRepository.save(subSetStatuses);
        }
        if (statusOnly) {
            return statusMap;
        }

        List<JiraProjectIssueTypes> pList = jiraProjectIssueTypesRepository
                .findByAlmAccountIdAndJiraProjectKeyInAndFromBacklogIsTrue(almAccount.getId(), pKeys);

        // Projects already stored with fromBacklog are removed from the map, so only the remaining
        // ones are saved below. This changes resyncParams.projects for the caller.
        for (JiraProjectIssueTypes jp : pList) {
            resyncParams.projects.remove(jp.getJiraKey());
        }
        jiraProjectIssueTypesRepository.save(resyncParams.projects.values());
        return statusMap;
    }

    /**
     * Applies one Jira webhook event to the stored risks with the given Jira ids. Issues missing
     * from the payload are fetched, each matching risk in a register is rebuilt or relinked, and
     * the results are saved and pushed. It returns early when no risk or no configuration matches.
     */
    public void onJiraSyncRiskWebhook(String cid, Map<String, JiraIssue2> issues, Set<String> jiraIds,
            AlmAccount almAccount, String event, JiraIssueLinkType link) throws Exception {
        boolean linking = "issuelink_created".equals(event);
        boolean unlinking = "issuelink_deleted".equals(event);
        int totalRecord = 0;
        int totalSaved = 0;
        boolean alreadyFetched = false;
        Gson gson = new Gson();
        Set<String> keys = new HashSet<String>();
        Set<String> artIds = new HashSet<String>();
        // Only Jira ids that already belong to a risk of this account are processed.
        List<Risk> backlogVOs = riskRepository.findByJiraAttributes_JiraIdInAndAlmId(jiraIds, almAccount.getId());
        ResyncParamsVO webhook = new ResyncParamsVO();
        webhook.isAlmBacklog = true;
        webhook.cid = cid;
        webhook.syncId = null;
        webhook.filter = new JiraFilter();
        webhook.projects = new HashMap<>();
        webhook.backlogSatuses = new HashMap<>();
        webhook.backlogAlmIds = new HashMap<>();
        webhook.backlogParentId = new HashMap<>();
        webhook.backlogOldParent = new HashMap<>();
        webhook.isWebhook = true;
        if (!PropertyValidator.isValid(backlogVOs)) {
            return;
        }
        webhook.restBacklogItems();
        Map<String, Risk> bMap = new HashMap<String, Risk>();
        // backlogAlmIds is filled both ways. A risk r1 with Jira id 10001 and key RK-1 adds 10001
        // to r1, RK-1 to r1, r1 to 10001 and r1_key to RK-1.
        for (Risk vo : backlogVOs) {
            String id = vo.getId();
            webhook.backlogAlmIds.put(vo.getJiraAttributes().getJiraId(), id);
            webhook.backlogAlmIds.put(vo.getJiraAttributes().getJiraKey(), id);
            webhook.backlogAlmIds.put(id, vo.getJiraAttributes().getJiraId());
            webhook.backlogAlmIds.put(id + "_key", vo.getJiraAttributes().getJiraKey());
            bMap.put(vo.getJiraAttributes().getJiraId(), vo);

        }

        if (!PropertyValidator.isValid(artIds)) {
        }
        // Configurations are indexed by id so each risk's register can find its link types.
        List<ConfigAndMapping> configs = configAndMappingRepository.findByAlmAccount(almAccount.getId());
        if (!PropertyValidator.isValid(configs)) {
            return;
        }
        Map<String, ConfigAndMapping> configsMap = new HashMap<String, ConfigAndMapping>();
        for (ConfigAndMapping config : configs) {
            configsMap.put(config.getId(), config);
        }
        boolean anyData = false;
        List<Status> statuses = null;
        List<String> idsList = new ArrayList<>();
        if (!alreadyFetched) {
            String nextPageToken = null;
            JiraSearch2 result = null;
            Set<String> ids = new HashSet<>();
            // idsList keeps the caller's order for neighbour pairing. ids collects the issues that
            // are absent from the payload or whose fields carry an "empty" key.
            for (String jiraId : jiraIds) {
                idsList.add(jiraId);
                JiraIssue2 js = issues.get(jiraId);
                if (js != null && js.getFields() != null) {
                    if (js.getFields().containsKey("empty")) {
                        ids.add(jiraId);
                    }
                } else {
                    ids.add(jiraId);
                }
            }

            // Unlink events are not fetched. Others get one request with offset 0 and page size 2,
            // and no later pages are requested.
            if (ids.size() > 0 && !unlinking) {
                result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(),
                        "ID in (" + String.join(",", ids) + ")", almAccount.getUsername(),
                        almAccount.getPassword(), nextPageToken, 0, 2, gson, webhook.fields, almAccount);
                if (result.getIssues() != null) {
                    for (JiraIssue2 issue : result.getIssues()) {
                        issues.put(issue.getId(), issue);
                    }
                }
            }
        }

        Collection<Risk> risks = new ArrayList<Risk>();
        if (PropertyValidator.isValid(issues)) {
            // Each id is paired with a neighbour: the first with the second, and every later one
            // with the one before. For [A, B], A pairs with B and B with A.
            for (int i = 0; i < idsList.size(); i++) {
                String jiraId = idsList.get(i);
                String otherId = null;
                if (idsList.size() > 1) {
                    if (i == 0) {
                        otherId = idsList.get(i + 1);
                    } else {
                        otherId = idsList.get(i - 1);
                    }
                }
                JiraIssue2 issue = issues.get(jiraId);
                Risk vo = bMap.get(issue.getId());
                ConfigAndMapping config = null;
                // Reset for each issue, so only risks that belong to a register are processed.
                webhook.riskRegeisterId = null;
                if (vo != null && vo.getRiskRegister() != null) {
                    String key = vo.getJiraAttributes().getJiraKey();
                    webhook.riskRegeisterId = vo.getRiskRegister().getId();
                    config = configsMap.get(vo.getRiskRegister().getConfigId());
                    anyData = true;
                    Risk item = null;
                    // Link events reuse the stored risk as is. Other events rebuild it from the
                    // issue through putRisk and attach its current status, which is kept for the
                    // status push.
                    if (linking || unlinking) {
                        webhook.risks.put(vo.getId(), vo);
                        item = vo;
                    } else {
                        webhook.putRisk(vo == null ? null : vo.getId(), issue, null, almAccount);
                        item = webhook.getRisk(issue.getId());
                        Status status = getKendisStatus(issue, almAccount);
                        if (status != null) {
                            item.setStatus(status);
                            if (statuses == null) {
                                statuses = new ArrayList<>();
                            }
                            statuses.add(status);
                        }
                    }
                    keys.add(key);

                    // Ensures a linked-items set exists. Except on unlinking, the stored risk's
                    // linked items are copied onto the item.
                    if (item.getJiraAttributes().getJiraLinkedItems() == null) {
                        item.getJiraAttributes().setJiraLinkedItems(new HashSet<String>());
                    }
                    if (!unlinking && vo.getJiraAttributes() != null
                            && vo.getJiraAttributes().getJiraLinkedItems() != null) {
                        item.getJiraAttributes().setJiraLinkedItems(vo.getJiraAttributes().getJiraLinkedItems());
                    }

                    if (linking || unlinking) {
                        if (webhook.riskRegeisterId != null) {
                            if (otherId != null) {
                                List<BacklogMappingLinks> childLinkMappings = null;
                                JiraIssue2 other = issues.get(otherId);
                                if (config != null) {
                                    if (config.getJiraLinkTypes() != null) {
                                        childLinkMappings = new ArrayList<BacklogMappingLinks>();
                                        childLinkMappings.add(new BacklogMappingLinks(config.getJiraLinkTypes()));
                                    }
                                }
                                // On linking, the other issue's parents are resolved through the
                                // register's link types. This risk is linked to it only if its
                                // Jira id or key is among them.
                                if (linking) {
                                    List<String> parentIds = webhook.processForParent(other.projectKey(),
                                            other.getFields(), other.issuelinks(), childLinkMappings, null);
                                    if (PropertyValidator.isValid(parentIds)
                                            && PropertyValidator.isValid(parentIds.get(0))) {
                                        if (parentIds.indexOf(jiraId) > -1 || parentIds.indexOf(key) > -1) {
                                            item.linkJiraId(otherId);
                                        }
                                    }
                                } else if (unlinking) {
                                    // On unlinking, the event's link type is looked up among the
                                    // configuration's link types before the other issue is
                                    // unlinked.
                                    if (PropertyValidator.isValid(childLinkMappings)) {
                                        if (PropertyValidator
                                                .isValid(childLinkMappings.get(0).getLinkTypes().indexOf(link))) {
                                            item.unLinkJiraId(otherId);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    totalSaved++;
                    risks.add(item);
                    item.simplifyCustomValues();
                }
            }
        }

        // The push payload is always built but is sent only when at least one risk was processed.
        HashMap<String, Object> push = webhook.pushData(keys, artIds);
        if (anyData) {
            // Partial save first, with the stored risks as the existing records. Status updates go
            // out as a partialSyncing "update", unlink results are saved directly, and each
            // webhook push gets a fresh sync id.
            customRepositoryImpl.savePartialRisks("", totalSaved, totalRecord, keys, backlogVOs, webhook, almAccount);
            if (PropertyValidator.isValid(statuses)) {
                Map<String, Status> statusMap = webhook.convertStatusListToMap(statuses, almAccount.getId(), null);
                push.put("riskRegeisterId", webhook.riskRegeisterId);
                push.put("partialSyncing", "update");
                customRepositoryImpl.savePartialSatusInBacklog(push, webhook, statusMap, Risk.class);
            }
            if (unlinking) {
                riskRepository.save(risks);
            }
            webhook.syncId = ObjectId.get().toString();
            push.put("isJira", true);
            push.put("cid", cid);
            push.put("risks", risks);
            customRepositoryImpl.pushResyncUpdates("RiskWebhook", webhook.syncId, push, true);

        }

    }

    /**
     * Resyncs one risk register from its Jira filter. It loads the register and its configuration,
     * stamps the filters and sets up resync metadata. The first pass stores the risks and the
     * second records their parents. Unless the run is read-only, parent links, removals and
     * statuses are then saved. The result lists risks found or, when read-only, the risks to add
     * and remove.
     */
    public HashMap<String, Object> onJiraSyncRisk(ResyncParamsVO resyncParams, Map<String, Object> responseMap)
            throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);

        // This stays null when the register or its configuration is missing; the first
        // fetchParentChildData call dereferences it, and the catch block rethrows that failure.
        AlmAccount almAccount = null;
        RiskRegister riskRegister = riskRegisterRepository.findOne(resyncParams.getBoardId());

        List<BacklogMappingLinks> childLinkMappings = null; // Linkage Child to Parent

        if (PropertyValidator.isValid(riskRegister)) {
            if (PropertyValidator.isValid(riskRegister.getConfigId())) {
                resyncParams.riskConfig = configAndMappingRepository.findOne(riskRegister.getConfigId());
                if (PropertyValidator.isValid(resyncParams.riskConfig)) {
                    childLinkMappings = new ArrayList<BacklogMappingLinks>();
                    almAccount = resyncParams.almAccount();
                    childLinkMappings.add(new BacklogMappingLinks(resyncParams.riskConfig.getJiraLinkTypes()));
                    // Every register filter with a Jira filter is stamped with the current time,
                    // not only the one being synced, and the register is saved once.
                    if (!Boolean.TRUE.equals(resyncParams.isReadOnly)) {
                        if (PropertyValidator.isValid(resyncParams.filter.getId())) {
                            boolean found = false;
                            if (Boolean.TRUE.equals(resyncParams.filter.getCustom())) {
                                List<ALMFilter> filters = riskRegister.getAlmFilters();
                                if (PropertyValidator.isValid(filters)) {
                                    for (ALMFilter filter : filters) {
                                        if (filter.getJiraFilter() != null) {
                                            filter.getJiraFilter().setLastSyncDate(new Date());
                                            filter.getJiraFilter().setUpdatedOn(new Date());
                                            found = true;
                                        }
                                    }
                                }
                                if (found) {
                                    riskRegisterRepository.save(riskRegister);
                                }

                            }

                        }
                    }
                }

            }
            if (resyncParams.almConfigurations == null) {
                resyncParams.almConfigurations = new AlmConfigurations();
            }
            almSyncServiceImpl.setupMetaForResync(resyncParams, almAccount);
        }

        try {
            resyncParams.isAlmBacklog = true;
            // The fetching user is reloaded from the user repository by id.
            if (resyncParams.filter != null && resyncParams.filter.getFilterFetchedBy() != null) {
                resyncParams.filter.setFilterFetchedBy(userRepository.findById(resyncParams.filter.getFilterFetchedBy().getId()));
            }
            // Per-run state is reset. projects fills during the fetch and later drives the status
            // sync.
            resyncParams.jiraIssuesParent = null;
            resyncParams.jiraIssuesChild = null;
            resyncParams.syncId = null;
            resyncParams.projects = new HashMap<>();
            resyncParams.backlogAlmIds = new HashMap<>();
            resyncParams.backlogSatuses = new HashMap<>();
            resyncParams.backlogParentId = new HashMap<>();
            resyncParams.backlogOldParent = new HashMap<>();
            Map<String, Status> statusMap = new HashMap<String, Status>();
            List<BacklogMappingLinks> parentLinkMappings = null;

            // A parentLevel of 0 turns on child-link collection for the first pass.
            resyncParams.parentLevel = 0;
            resyncParams.childLevel = null;

            String jql = resyncParams.filter.query();
            StringBuilder fql = new StringBuilder();
            LinkedList<StringBuilder> jqls = new LinkedList<>();
            // Both passes read and write these maps under the register id.
            resyncParams.backlogParentId.put(resyncParams.riskRegeisterId, new HashMap<>());
            resyncParams.backlogOldParent.put(resyncParams.riskRegeisterId, new HashMap<>());

            // Issues listed in parentLevelJQL are excluded ahead of the filter query. With "1,2"
            // and "project = R", the query is " ID NOT IN (1,2) AND project = R".
            if (PropertyValidator.isValid(resyncParams.parentLevelJQL)) {
                fql.append(" ID NOT IN (").append(resyncParams.parentLevelJQL).append(") AND ");
            }
            if (PropertyValidator.isValid(jql)) {
                fql.append(jql);
            }

            // With neither part present no query is queued, and both passes fetch nothing.
            if (fql.length() > 0) {
                jqls.push(fql);
            }

            // First pass, direction 1: risks are stored, and the register's link types act as
            // child mappings.
            fetchParentChildData(1, null, jqls, resyncParams, almAccount, childLinkMappings, parentLinkMappings,
                    null, responseMap);

            // Cleared so the second pass skips child-link collection and only follows up whatever
            // setChildQueries left in the queue.
            resyncParams.parentLevel = null;
            resyncParams.parentLevelJQL = null;
            resyncParams.childLevelJQL = null;
            if (!resyncParams.isReadOnly) {
                // Second pass, direction 0: risks are not re-stored, and the same link types now
                // act as parent mappings, so parent ids get recorded.
                fetchParentChildData(0, null, jqls, resyncParams, almAccount, null, childLinkMappings, null,
                        responseMap);

                // Parent links gathered by both passes are saved before the removal step, and
                // statuses are synced only when projects were collected.
                customRepositoryImpl.savePartialParentChildInRisk(resyncParams.riskRegeisterId, resyncParams,
                        almAccount.getTenant());
                customRepositoryImpl.removePartialParentChildInRisk(resyncParams);
                if (PropertyValidator.isValid(resyncParams.projects)) {
                    statusMap = syncJiraStatuses(resyncParams, true);
                    if (!statusMap.isEmpty()) {
                        customRepositoryImpl.savePartialSatusInBacklog(null, resyncParams, statusMap,
                                Risk.class);
                    }
                }
            }

            // Read-only runs report the risks to add and remove, with empty maps in place of
            // nulls; other runs return the id map.
            if (resyncParams.isReadOnly) {
                result.put("readonly", true);
                result.put("riskToAdd", resyncParams.checkedForADD != null ? resyncParams.checkedForADD : new HashMap<>());
                result.put("riskToRemove", resyncParams.checkedForDEL != null ? resyncParams.checkedForDEL : new HashMap<>());
                if (PropertyValidator.isValid(resyncParams.filter) && PropertyValidator.isValid(resyncParams.filter.getId())) {
                    result.put("filterId", resyncParams.filter.getId());
                }
            } else {
                if (PropertyValidator.isValid(resyncParams.backlogAlmIds)) {
                    result.put("risks", resyncParams.backlogAlmIds);
                }
                result.put("readonly", false);
            }

        } catch (Exception e) {
            // The failure flags are written, but the exception is rethrown, so callers see the
            // exception rather than this map.
            result.put("success", false);
            result.put("error", e.getMessage());
            throw e;
        }
        return result;
    }
}
