package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    /**
     * Builds indexes from sprint Jira id and from team id to positions in syncMapper. It runs only
     * while syncMappersBySprintId is null, so once per params object.
     */
    public void parseSyncMapperBySprintId(final ResyncParamsVO syncUtils) {
        try {
            if (syncUtils.syncMappersBySprintId == null) {
                syncUtils.syncMapper = findBySessionBoardAndTenantAndArchive(syncUtils.getBoardId(), syncUtils.session.getTenant(), false);
                syncUtils.syncMappersBySprintId = new HashMap<>();
                syncUtils.syncMappersByTeamId = new HashMap<>();
                for (int i = 0; i < syncUtils.syncMapper.size(); i++) {
                    // Only mappers with both a valid sprint and a valid team are indexed. A null
                    // sprint Jira id or team id leaves the mapper out of that one map only. The
                    // stored values are positions in syncMapper, so the list must keep its order
                    // while the maps are in use.
                    if (PropertyValidator.isValid(syncUtils.syncMapper.get(i).getSprint())
                            && PropertyValidator.isValid(syncUtils.syncMapper.get(i).getTeam())) {
                        String sid = syncUtils.syncMapper.get(i).getSprint().getJiraId();
                        String tid = syncUtils.syncMapper.get(i).getTeam().getId();
                        if (sid != null) {
                            if (!syncUtils.syncMappersBySprintId.containsKey(sid)) {
                                syncUtils.syncMappersBySprintId.put(sid, new ArrayList<Integer>());
                            }
                            syncUtils.syncMappersBySprintId.get(sid).add(i);
                        }
                        if (tid != null) {
                            if (!syncUtils.syncMappersByTeamId.containsKey(tid)) {
                                syncUtils.syncMappersByTeamId.put(tid, new ArrayList<Integer>());
                            }
                            syncUtils.syncMappersByTeamId.get(tid).add(i);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // On any failure all three fields are replaced with empty values.
            // syncMappersBySprintId is then non-null, so later calls do not retry the load.
            LOGGER.error(StringUtils.getTraceString(e));
            syncUtils.syncMappersBySprintId = new HashMap<>();
            syncUtils.syncMappersByTeamId = new HashMap<>();
            syncUtils.syncMapper = new LinkedList<>();
        }
    }

    /**
     * Maps each parent id to its child items within the tenant. The items carry only id and
     * storyPoints, and parents without children get no entry.
     */
    public Map<String, List<Item>> findAndMapItemsByParent(final List<String> itemIds, final String tenant) {
        if (!PropertyValidator.isValid(itemIds)) {
            // The empty map is immutable, so callers must not add to it.
            return Collections.emptyMap();
        }
        // new ObjectId(String) throws IllegalArgumentException for a string that is not a 24-digit
        // hex id, so one bad id fails the whole call.
        List<ObjectId> parentIds = itemIds.stream()
                                          .map(ObjectId::new)
                                          .collect(Collectors.toList());

        MatchOperation match = Aggregation.match(Criteria.where("parent.$id").in(parentIds)
                                                         .and("tenant").is(tenant));
        // Groups by the parent reference, so each result document holds one parent's children
        // under "items". Its _id is the parent id that becomes the map key.
        GroupOperation group = Aggregation.group("parent.$id")
                                          .push(new BasicDBObject("_id", "$_id").append("storyPoints",
                                                                                        "$storyPoints"))
                                          .as("items");
        Aggregation aggregation = Aggregation.newAggregation(match, group);
        AggregationResults<BasicDBObject> results = mongoTemplate.aggregate(aggregation, "item", BasicDBObject.class);
        // toMap throws on a repeated key. The group stage emits one document per parent id, which
        // keeps the keys distinct.
        return results.getMappedResults()
                      .stream()
                      .collect(Collectors.toMap(resultDoc -> DBUtils.getIdFromDBObject(resultDoc),
                                                result -> {
                                                    List<BasicDBObject> itemsList = (List<BasicDBObject>) result.get("items");
                                                    return itemsList.stream().map(dbObject -> {
                                                        Item item = new Item();
                                                        item.setId(DBUtils.getIdFromDBObject(dbObject));
                                                        item.setStoryPoints(dbObject.getDouble("storyPoints"));
                                                        return item;
                                                    }).collect(Collectors.toList());
                                                }
                      ));
    }

    // Counts item links and ALM dependencies between sessions, keyed by "sourceSessionId-targetSessionId".
    @Override
    public Map calculateDataForFeatureDependenciesBySessions(ArrayList list) {
        HashMap<String, Object> tableHash = new HashMap<>();
        HashMap<String, Object> itemsMap = new HashMap<>();
        HashMap<String, Object> sessionIdsMapByItemId = new HashMap<>();
        HashMap<String, Object> duplicateJiraDependenciesMap = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> board = (HashMap) list.get(i);
            String boardId = (String) board.get("sessionId");
            List<Map> items = (List<Map>) board.get("items");

            for (int j1 = 0; j1 < list.size(); j1++) {
                HashMap<String, Object> subBoard = (HashMap) list.get(j1);
                String boardId2 = (String) subBoard.get("sessionId");
                // Every ordered pair of boards starts at 0, including a board with itself: boards
                // A and B give A-A, A-B, B-A and B-B. Keys for session pairs outside the list are
                // added on first use below.
                if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId2))) {
                    (tableHash).put(boardId + "-" + boardId2, 0);
                }
                // Only the first outer pass scans every board's items. This fills itemsMap and
                // sessionIdsMapByItemId completely before any board's own items are read below.
                // The target item check and the dependency session lookups rely on that order.
                if (i == 0) {
                    List<Map> items2 = (List<Map>) subBoard.get("items");
                    for (int j11 = 0; j11 < items2.size(); j11++) {
                        HashMap<String, Object> item2 = (HashMap<String, Object>) items2.get(j11);
                        itemsMap.put((String) item2.get("id"), true);

                        String almId = null;
                        // tfsId wins over jiraId. An item with neither stays in itemsMap but not
                        // in the session lookup, so dependencies naming it are not counted.
                        if (PropertyValidator.isValid(item2.get("tfsId"))) {
                            almId = (String) (item2.get("tfsId"));
                        } else if (PropertyValidator.isValid(item2.get("jiraId"))) {
                            almId = (String) (item2.get("jiraId"));
                        }
                        if (PropertyValidator.isValid(almId)) {
                            if (!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
                                sessionIdsMapByItemId.put(almId, new ArrayList<String>());
                            }
                            List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
                            sessionsIds.add(boardId2);
                            sessionIdsMapByItemId.put(almId, sessionsIds);
                        }
                    }
                }
            }
            for (int j = 0; j < items.size(); j++) {
                HashMap<String, Object> item = (HashMap) items.get(j);
                List<Map> itemLinks = (List<Map>) item.get("itemLinks");
                List<Map> jiraDependencies = (List<Map>) item.get("jiraDependencies");
                if (PropertyValidator.isValid(itemLinks)) {
                    for (int ii = 0; ii < itemLinks.size(); ii++) {
                        HashMap itemLink = (HashMap) (itemLinks.get(ii));
                        if (PropertyValidator.isValid(itemLink.get("almLinkId"))) {
                            // almLinkIds and dependency keys share duplicateJiraDependenciesMap. A
                            // link is therefore counted once across all boards. An item link and a
                            // dependency with the same key are also counted once between them,
                            // whichever comes first.
                            if (PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
                                continue;
                            } else {
                                duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
                            }
                        }
                        // A link without sourceSessionId counts as a link inside the current
                        // board. A link with a source session counts only if it also has a
                        // targetSessionId and its targetItemId is an item of one of the boards.
                        // All other links are dropped.
                        if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
                            if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId))) {

                                (tableHash).put(boardId + "-" + boardId, 0);
                            }
                            (tableHash).put(boardId + "-" + boardId, (int) tableHash.get(boardId + "-" + boardId) + 1);
                        } else if (PropertyValidator.isValid(itemLink.get("sourceSessionId")) && PropertyValidator
                                .isValid(itemLink.get("targetSessionId")) && PropertyValidator
                                .isValid(itemsMap.get(itemLink.get("targetItemId")))) {
                            String sourceSessionId = (String) itemLink.get("sourceSessionId");
                            String targetSessionId = (String) itemLink.get("targetSessionId");
                            if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                (tableHash).put(sourceSessionId + "-" + targetSessionId, 0);

                            }
                            (tableHash)
                                    .put(sourceSessionId + "-" + targetSessionId, (int) tableHash.get(sourceSessionId + "-" + targetSessionId) + 1);
                        }
                    }
                }
                if (PropertyValidator.isValid(jiraDependencies)) {
                    for (int ii = 0; ii < jiraDependencies.size(); ii++) {
                        HashMap jiraDependency = (HashMap) (jiraDependencies.get(ii));
                        String sourceAlmId = null;
                        String targetAlmId = null;
                        String key = null;
                        String key2 = null;
                        if (PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && PropertyValidator
                                .isValid(jiraDependency.get("targetTFSItem"))) {
                            Map sourceTFSItem = (Map) jiraDependency.get("sourceTFSItem");
                            Map targetTFSItem = (Map) jiraDependency.get("targetTFSItem");
                            sourceAlmId = (String) sourceTFSItem.get("tfsId");
                            targetAlmId = (String) targetTFSItem.get("tfsId");
                            key = sourceAlmId + "-" + targetAlmId;
                            // Both orders are marked, so A->B and B->A between the same two TFS
                            // items count as one dependency.
                            key2 = targetAlmId + "-" + sourceAlmId;
                        } else if (PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))) {
                            Map targetJiraIssue = (Map) jiraDependency.get("targetJiraIssue");
                            // For a Jira dependency the source is the target issue's jiraParentId.
                            // The jiraDependencyId serves as the key for both directions.
                            sourceAlmId = (String) targetJiraIssue.get("jiraParentId");
                            targetAlmId = (String) targetJiraIssue.get("jiraId");
                            key = (String) jiraDependency.get("jiraDependencyId");
                            key2 = key;
                        }
                        // When neither shape matches, key and key2 stay null, so all such
                        // dependencies share the single null entry of this map.
                        if (!PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) && !PropertyValidator
                                .isValid(duplicateJiraDependenciesMap.get(key2))) {
                            List<String> sourceSessionIds = (List<String>) sessionIdsMapByItemId.get(sourceAlmId);
                            List<String> targetSessionsIds = (List<String>) sessionIdsMapByItemId.get(targetAlmId);
                            if (PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
                                // The dependency counts once for every pair of sessions holding
                                // its two items. A source on sessions [A, B] and a target on [C]
                                // add one to A-C and one to B-C.
                                for (String sourceSessionId : sourceSessionIds) {
                                    for (String targetSessionId : targetSessionsIds) {
                                        if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                            (tableHash).put(sourceSessionId + "-" + targetSessionId, 0);
                                        }
                                        (tableHash).put(sourceSessionId + "-" + targetSessionId,
                                                                          (int) tableHash.get(sourceSessionId + "-" + targetSessionId)
                                                                                  + 1);
                                    }
                                }
                            }
                            // The keys are marked even when no session pair was found, so a later
                            // copy of the same dependency is not tried again.
                            duplicateJiraDependenciesMap.put(key, true);
                            duplicateJiraDependenciesMap.put(key2, true);
                        }
                    }
                }
            }
        }
        return tableHash;
    }

    // Counts item links and ALM dependencies between teams: per "sourceSessionId-targetSessionId"
    // a matrix keyed by "sourceTeamId-targetTeamId".
    @Override
    public Map calculateDataForFeatureDependenciesByTeams(ArrayList list) {
        HashMap<String, Object> tableHash = new HashMap<>();
        HashMap<String, Object> itemsMap = new HashMap<>();
        HashMap<String, Object> sessionIdsMapByItemId = new HashMap<>();
        HashMap<String, Object> duplicateJiraDependenciesMap = new HashMap<>();
        // Maps a session id to (ALM id -> team id), filled on the first outer pass. Only the first
        // team container of an item is used.
        Map itemsTeamMapBySessionsIds = new HashMap<>();
        // Filled by the inner loop and complete after the first outer pass. It is passed to
        // creatTeamMatrixBySession for session pairs that were not seeded above.
        Map teamsBySessionId = new HashMap<>();

        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> board = (HashMap) list.get(i);
            String boardId = (String) board.get("sessionId");
            List<Map> items = (List<Map>) board.get("items");
            List<Map> teams = (List<Map>) board.get("teams");
            for (int j1 = 0; j1 < list.size(); j1++) {
                HashMap<String, Object> subBoard = (HashMap) list.get(j1);
                String boardId2 = (String) subBoard.get("sessionId");
                List<Map> subTeams = (List<Map>) subBoard.get("teams");
                teamsBySessionId.put(boardId2, subTeams);
                // This seeds a matrix for every ordered pair of boards, with a 0 for each pair of
                // team ids; teams without an id are skipped. A with teams t1, t2 and B with t3
                // gives "A-B" -> {t1-t3: 0, t2-t3: 0}.
                if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId2))) {
                    Map teamMap = new HashMap<>();
                    for (int t1 = 0; t1 < teams.size(); t1++) {
                        String sTeamId = (String) (teams.get(t1)).get("id");
                        for (int t2 = 0; t2 < subTeams.size(); t2++) {
                            String tTeamId = (String) (subTeams.get(t2)).get("id");
                            if (PropertyValidator.isValid(sTeamId) && PropertyValidator.isValid(tTeamId)) {
                                teamMap.put(sTeamId + "-" + tTeamId, 0);
                            }
                        }
                    }
                    (tableHash).put(boardId + "-" + boardId2, teamMap);
                }
                // The lookups must be complete before the item loops below, as in the session
                // variant. Here itemsMap stores each item map itself, because the teamContainers
                // of link targets are read from it.
                if (i == 0) {
                    List<Map> items2 = (List<Map>) subBoard.get("items");
                    for (int j11 = 0; j11 < items2.size(); j11++) {
                        HashMap<String, Object> item2 = (HashMap<String, Object>) items2.get(j11);
                        itemsMap.put((String) item2.get("id"), item2);
                        String almId = null;
                        if (PropertyValidator.isValid(item2.get("tfsId"))) {
                            almId = (String) (item2.get("tfsId"));
                        } else if (PropertyValidator.isValid(item2.get("jiraId"))) {
                            almId = (String) (item2.get("jiraId"));
                        }
                        if (PropertyValidator.isValid(almId)) {
                            if (!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
                                sessionIdsMapByItemId.put(almId, new ArrayList<String>());
                            }
                            List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
                            sessionsIds.add(boardId2);
                            sessionIdsMapByItemId.put(almId, sessionsIds);
                            if (!PropertyValidator.isValid(itemsTeamMapBySessionsIds.get(boardId2))) {
                                itemsTeamMapBySessionsIds.put(boardId2, new HashMap<String, Object>());
                            }
                            Map itemMap = (Map) itemsTeamMapBySessionsIds.get(boardId2);
                            List<Map> tCs = (List<Map>) item2.get("teamContainers");
                            if (PropertyValidator.isValid(tCs)) {
                                Map team = (Map) tCs.get(0).get("team");
                                itemMap.put(almId, team.get("id"));
                            }
                        }
                    }
                }
            }
            for (int j = 0; j < items.size(); j++) {
                HashMap<String, Object> item = (HashMap) items.get(j);
                List<Map> sourceTCs = (List<Map>) item.get("teamContainers");

                List<Map> itemLinks = (List<Map>) item.get("itemLinks");
                List<Map> jiraDependencies = (List<Map>) item.get("jiraDependencies");
                // Item links count only for items with a first team container. An item without one
                // does not mark its almLinkIds, so a copy on another item can still be counted.
                // The Jira dependencies below are handled whether or not the item has a team.
                if (PropertyValidator.isValid(sourceTCs) && PropertyValidator.isValid(sourceTCs.get(0))) {
                    Map sourceTeam = (Map) sourceTCs.get(0).get("team");
                    if (PropertyValidator.isValid(itemLinks)) {
                        for (int ii = 0; ii < itemLinks.size(); ii++) {
                            HashMap itemLink = (HashMap) (itemLinks.get(ii));
                            if (PropertyValidator.isValid(itemLink.get("almLinkId"))) {
                                if (PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
                                    continue;
                                } else {
                                    duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
                                }
                            }
                            String targetItemId = null;
                            // targetFeatureId wins over targetItemId when both are set.
                            if (PropertyValidator.isValid(itemLink.get("targetFeatureId"))) {
                                targetItemId = (String) itemLink.get("targetFeatureId");
                            } else if (PropertyValidator.isValid(itemLink.get("targetItemId"))) {
                                targetItemId = (String) itemLink.get("targetItemId");
                            }
                            Map targetItem = (Map) itemsMap.get(targetItemId);
                            if (PropertyValidator.isValid(targetItem)) {
                                List<Map> targetTCs = (List<Map>) targetItem.get("teamContainers");
                                if (PropertyValidator.isValid(targetTCs) && PropertyValidator.isValid(targetTCs.get(0))) {
                                    Map targetTeam = (Map) targetTCs.get(0).get("team");
                                    Map teamMatrix = null;
                                    // The cross-session case still requires the link's
                                    // targetItemId to be a loaded item, even when the target was
                                    // found through targetFeatureId. Otherwise teamMatrix stays
                                    // null and the link is not counted.
                                    if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
                                        teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
                                        if (!PropertyValidator.isValid(teamMatrix)) {
                                            // The matrix is read back after
                                            // creatTeamMatrixBySession. If it is still missing,
                                            // the check below leaves the link uncounted.
                                            creatTeamMatrixBySession(boardId, boardId, tableHash, teamsBySessionId);
                                            teamMatrix = (Map) tableHash.get(boardId + "-" + boardId);
                                        }
                                    } else if (PropertyValidator.isValid(itemLink.get("sourceSessionId")) && PropertyValidator
                                            .isValid(itemLink.get("targetSessionId")) && PropertyValidator
                                            .isValid(itemsMap.get(itemLink.get("targetItemId")))) {
                                        String sourceSessionId = (String) itemLink.get("sourceSessionId");
                                        String targetSessionId = (String) itemLink.get("targetSessionId");

                                        teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);

                                        if (!PropertyValidator.isValid(teamMatrix)) {
                                            creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash, teamsBySessionId);
                                            teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
                                        }
                                    }
                                    // Only team pairs already in the matrix are incremented. A
                                    // team absent from a board's teams list never gets a cell.
                                    if (PropertyValidator.isValid(teamMatrix) && PropertyValidator.isValid(sourceTeam) && PropertyValidator
                                            .isValid(targetTeam) && PropertyValidator
                                            .isValid(teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id")))) {
                                        (teamMatrix)
                                                .put(sourceTeam.get("id") + "-" + targetTeam.get("id"),
                                                                         (int) teamMatrix.get(sourceTeam.get("id") + "-" + targetTeam.get("id"))
                                                                                 + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(jiraDependencies)) {
                    for (int ii = 0; ii < jiraDependencies.size(); ii++) {
                        HashMap jiraDependency = (HashMap) (jiraDependencies.get(ii));
                        String sourceAlmId = null;
                        String targetAlmId = null;
                        String key = null;
                        String key2 = null;
                        if (PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && PropertyValidator
                                .isValid(jiraDependency.get("targetTFSItem"))) {
                            Map sourceTFSItem = (Map) jiraDependency.get("sourceTFSItem");
                            Map targetTFSItem = (Map) jiraDependency.get("targetTFSItem");
                            sourceAlmId = (String) sourceTFSItem.get("tfsId");
                            targetAlmId = (String) targetTFSItem.get("tfsId");
                            key = sourceAlmId + "-" + targetAlmId;
                            key2 = targetAlmId + "-" + sourceAlmId;
                        } else if (PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))) {
                            Map targetJiraIssue = (Map) jiraDependency.get("targetJiraIssue");
                            sourceAlmId = (String) targetJiraIssue.get("jiraParentId");
                            targetAlmId = (String) targetJiraIssue.get("jiraId");
                            key = (String) jiraDependency.get("jiraDependencyId");
                            key2 = key;
                        }
                        if (!PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) && !PropertyValidator
                                .isValid(duplicateJiraDependenciesMap.get(key2))) {
                            List<String> sourceSessionIds = (List<String>) sessionIdsMapByItemId.get(sourceAlmId);
                            List<String> targetSessionsIds = (List<String>) sessionIdsMapByItemId.get(targetAlmId);
                            if (PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
                                for (String sourceSessionId : sourceSessionIds) {
                                    // Teams come from the per-session lookup built on the first
                                    // pass, not from the item holding the dependency. Each session
                                    // pair therefore uses the team that session gives the item.
                                    Map sourceSessionMap = (Map) itemsTeamMapBySessionsIds.get(sourceSessionId);
                                    if (PropertyValidator.isValid(sourceSessionMap)) {
                                        String sourceTeamId = (String) sourceSessionMap.get(sourceAlmId);
                                        if (PropertyValidator.isValid(sourceTeamId)) {
                                            for (String targetSessionId : targetSessionsIds) {
                                                Map targetSessionMap = (Map) itemsTeamMapBySessionsIds.get(targetSessionId);
                                                if (PropertyValidator.isValid(targetSessionMap)) {
                                                    String targetTeamId = (String) targetSessionMap.get(targetAlmId);
                                                    if (PropertyValidator.isValid(targetTeamId)) {
                                                        Map teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);
                                                        if (!PropertyValidator.isValid(teamMatrix)) {
                                                            creatTeamMatrixBySession(sourceSessionId, targetSessionId, tableHash, teamsBySessionId);
                                                            teamMatrix = (Map) tableHash.get(sourceSessionId + "-" + targetSessionId);

                                                        }
                                                        if (PropertyValidator
                                                                .isValid(teamMatrix.get(sourceTeamId + "-" + targetTeamId))) {
                                                            (teamMatrix).put(sourceTeamId + "-" + targetTeamId,
                                                                                     (int) teamMatrix
                                                                                             .get(sourceTeamId + "-" + targetTeamId) + 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The keys are marked even when no team pair was counted, so later
                            // copies are not tried again.
                            duplicateJiraDependenciesMap.put(key, true);
                            duplicateJiraDependenciesMap.put(key2, true);
                        }
                    }
                }
            }
        }

        return tableHash;
    }

}
