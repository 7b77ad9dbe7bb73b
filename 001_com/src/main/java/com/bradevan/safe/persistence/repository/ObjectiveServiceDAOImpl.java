/*
 * Reads objective-related MongoDB data in bulk for many sessions at once: base item links,
 * objective groups, objectives or key results, linked sessions and session boards. Each public
 * method runs one query or one aggregation for all the sessions together, then splits the result
 * back out into maps keyed by session ID, so callers avoid one query per session. Link loading
 * fills three maps supplied by the caller, and its per-session link lists can then be passed to
 * the objective-group lookup. The other methods take lists of ObjectiveServiceVO, whose ID lists
 * and links drive the queries. Nothing is kept between calls beyond the injected collaborators.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceDAOImpl implements ObjectiveServiceDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceDAOImpl.class);

    /**
     * Used for the hand-built queries and the raw aggregation, while the two repositories serve
     * the derived lookups by link list and by session ID list.
     */
    private final MongoTemplate mongoTemplate;
    private final BaseItemRepository baseItemRepository;
    private final SessionRepository sessionRepository;


    @Autowired
    public ObjectiveServiceDAOImpl(MongoTemplate mongoTemplate, BaseItemRepository baseItemRepository,
                                   SessionRepository sessionRepository) {
        this.baseItemRepository = baseItemRepository;
        this.mongoTemplate = mongoTemplate;
        this.sessionRepository = sessionRepository;
    }

    /**
     * load base item links against all given sessions
     */

    @Override
    public void loadBaseItemLinksBySessionIdInAndType(List<String> sessionIds, Map<String, List<BaseItemLink>> objectiveAndOkrBaseItemLinks,
                                                      Map<String, List<BaseItemLink>> baseItemLinks, Map<String, Map<String, BaseItemLink>> groupBaseItemIds) {

        // Every fetched link is first grouped by its session ID, so each session's output entries
        // below are created once and filled in a single pass.
        Map<String, List<BaseItemLink>> baseItemLinksMap = new HashMap<>();
        Query query = new Query();
        // One query covers all sessions: it fetches only links that are not archived, whose type
        // is one of the interface's default link type codes and whose session is among the given
        // IDs.
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("linkType").in(Arrays.stream(ObjectiveServiceDAO.defaultLinkTypeCodes).collect(Collectors.toList())));
        query.addCriteria(Criteria.where("sessionId").in(sessionIds));

        List<BaseItemLink> allBaseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
        for (BaseItemLink baseItemLink : allBaseItemLinks) {
            if (!baseItemLinksMap.containsKey(baseItemLink.getSessionId())) {
                baseItemLinksMap.put(baseItemLink.getSessionId(), new LinkedList<>());
            }
            baseItemLinksMap.get(baseItemLink.getSessionId()).add(baseItemLink);
        }

        // Only sessions with at least one matching link get entries, and for those, any earlier
        // entries in the three caller maps are replaced by fresh containers. A session with no
        // links is absent from all three maps rather than mapped to an empty list.
        for (String sessionId : baseItemLinksMap.keySet()) {
            List<BaseItemLink> baseItemLinksOfSession = baseItemLinksMap.get(sessionId);
            objectiveAndOkrBaseItemLinks.put(sessionId, new LinkedList<>());
            baseItemLinks.put(sessionId, new LinkedList<>());

            groupBaseItemIds.put(sessionId, new HashMap<>());

            for (BaseItemLink baseItemLink : baseItemLinksOfSession) {
                // A link joins the objective/OKR list only when it has a valid item ID, and joins
                // the group list only when its type is exactly Objective-Group. The two tests are
                // independent, so one link can land in both lists or in neither.
                if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
                    objectiveAndOkrBaseItemLinks.get(sessionId).add(baseItemLink);
                }
                if (PropertyValidator.isValid(baseItemLink.getType()) && baseItemLink.getType().equals("Objective-Group")) {
                    baseItemLinks.get(sessionId).add(baseItemLink);
                }
                // Every link of the session is indexed here by its own ID, whatever its item ID or
                // type, and links sharing an ID keep only the last one.
                groupBaseItemIds.get(sessionId).put(baseItemLink.getId(), baseItemLink);
            }
        }
    }

    /**
     * Load objective group list for given session IDs accordingly from given base item link list against the session ID
     */

    @Override
    public Map<String, List<BaseItem>> findObjectiveGroupListForSessionByBaseItemLinks(Map<String, List<BaseItemLink>> baseItemLinksAgainstSessionId) {
        Map<String, List<BaseItem>> baseItemsMap = new HashMap<>();

        // All sessions' links are flattened into one list so the repository is queried once, and
        // the items come back ordered by sequence.
        List<BaseItemLink> baseItemLinks = baseItemLinksAgainstSessionId.values().stream()
                .flatMap (Collection::stream)
                .collect(Collectors.toList());
        List<BaseItem> objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
        Map<BaseItemLink, Set<BaseItem>> baseItemLinkIdToBaseItemMap = groupBaseItemsByBaseItemLinks(objectiveGroupList);

        // Each session gets a list, which is empty if none of its links matched an item. An item
        // attached to two links of the same session is added once per link: item A on links L1 and
        // L2, both listed for session S, gives S -> [A, A].
        for (Map.Entry<String, List<BaseItemLink>> entry : baseItemLinksAgainstSessionId.entrySet()) {
            String sessionId = entry.getKey();
            baseItemsMap.put(sessionId, new LinkedList<>());

            for (BaseItemLink baseItemLink : entry.getValue()) {
                // The lookup relies on the link's own equality, because the map keys are the link
                // objects taken from the fetched items.
                if (baseItemLinkIdToBaseItemMap.containsKey(baseItemLink)) {
                    List<BaseItem> baseItems = new LinkedList<>(baseItemLinkIdToBaseItemMap.get(baseItemLink));
                    baseItemsMap.get(sessionId).addAll(baseItems);
                }
            }
        }

        return baseItemsMap;
    }

    /**
     * to load objectives or key results for given sessions with a single call
     */

    @Override
    public Map<String, List<BaseItem>> loadBaseItemsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVO, boolean isOkrData) {
        Map<String, List<BaseItem>> baseItemsForSession = new HashMap<>();

        try {
            List<ObjectId> baseItemIds = new LinkedList<>();
            // isOkrData picks which ID list is read from every VO: key result IDs when true,
            // objective IDs when false. The IDs of all VOs go into one query.
            objectiveServiceVO.forEach(objVo -> baseItemIds.addAll(isOkrData ? objVo.getKeyResultsIds() : objVo.getObjectiveIds()));

            Query query = new Query();
            Sort sort = new Sort(Sort.Direction.ASC, "sequence");
            query.addCriteria(Criteria.where("_id").in(baseItemIds)).with(sort);
            List<BaseItem> baseItems = mongoTemplate.find(query, BaseItem.class);

            // Fetched items are indexed by their string ID so that each VO's ObjectId list can be
            // matched through toString below.
            Map<String, BaseItem> baseItemMap = baseItems.stream().collect(Collectors.toMap(BaseEntity::getId, b -> b));

            // Results follow each VO's own ID order, not the sequence sort of the query, and IDs
            // with no fetched item are skipped. VOs sharing a session ID append to the same list:
            // two VOs for session S with IDs [x] and [y] give S -> [item x, item y]. A VO that
            // matches nothing gets no entry.
            objectiveServiceVO.forEach(objVo -> {
                List<ObjectId> objectIds = isOkrData ? objVo.getKeyResultsIds() : objVo.getObjectiveIds();
                if (PropertyValidator.isValid(objectIds)) {
                    objectIds.forEach(id -> {
                        String itemId = id.toString();
                        if (baseItemMap.containsKey(itemId)) {
                            BaseItem baseItem = baseItemMap.get(itemId);
                            baseItemsForSession.computeIfAbsent(objVo.getSessionId(), k -> new LinkedList<>()).add(baseItem);
                        }
                    });
                }
            });
        }
        catch (Exception exception) {
            // The trace is logged and the same exception is rethrown, so callers still see the
            // failure.
            LOGGER.error(StringUtils.getTraceString(exception));
            throw exception;
        }

        return baseItemsForSession;
    }

    /**
     * Find the sessions corresponding to base items and Base item links in pool
     */

    @Override
    public Map<String, List<Session>> findSessionsByBaseItemLinksOfAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList) {

        Map<String, List<Session>> sessionMap = new HashMap<>();
        Set<String> sessionIds = new HashSet<>();
        // The first pass gathers the distinct session IDs named by every VO's links, so all
        // sessions load in one repository call.
        for (ObjectiveServiceVO objectiveServiceVO: objectiveServiceVOList){
            List<BaseItemLink> baseItemLinks = objectiveServiceVO.getObjectiveAndOkrBaseItemLinks();

            if (PropertyValidator.isValid(baseItemLinks)){
                for(BaseItemLink baseItemLink: baseItemLinks){
                    if(PropertyValidator.isValid(baseItemLink.getSessionId())){
                        sessionIds.add(baseItemLink.getSessionId());
                    }
                }
            }
        }

        List<Session> sessions = sessionRepository.findByIdIn(new ArrayList<>(sessionIds));

        Map<String, Session> sessionMapById = sessions.stream().collect(Collectors.toMap(BaseEntity::getId, s -> s));
        // The second pass maps each VO's own session ID to the sessions of its links, in link
        // order, one entry per link. Two links to the same session add that session twice, and a
        // session ID the repository did not return adds null.
        objectiveServiceVOList.forEach(objVo -> {
            String sessionId = objVo.getSessionId();
            List<BaseItemLink> objectiveBaseItemLinks = objVo.getObjectiveAndOkrBaseItemLinks();

            if (PropertyValidator.isValid(objectiveBaseItemLinks)) {
                for (BaseItemLink objectiveBaseItemLink : objectiveBaseItemLinks) {
                    if (PropertyValidator.isValid(objectiveBaseItemLink.getSessionId())) {
                        sessionMap.computeIfAbsent(sessionId, k -> new LinkedList<>()).add(sessionMapById.get(objectiveBaseItemLink.getSessionId()));
                    }
                }
            }
        });
        return sessionMap;
    }

    @Override
    public Map<String, SessionBoard> findSessionBoardsMapByIdIn(List<String> sessionBoardIds, String tenant) {

        List<ObjectId> ids = KendisUtils.getListAsObjectIds(sessionBoardIds);

        Map<String, SessionBoard> sessionBoardMap = new HashMap<>();

        // The match keeps the given board IDs within the tenant that are not archived, and the
        // projection keeps only _id, teams and session, so the cursor carries no other board
        // fields.
        DBObject matchStage = new BasicDBObject("$match",
                new BasicDBObject("_id", new BasicDBObject("$in", ids))
                        .append("tenant", tenant)
                        .append("archive", false));
        DBObject projectStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("teams", 1)
                        .append("session", 1));

        List<DBObject> pipeline = Arrays.asList(matchStage, projectStage );

        // Disk use is allowed so the server may spill a large aggregation to temporary files
        // instead of failing on its memory limit.
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
        // try-with-resources closes the cursor even when the loop throws.
        try (Cursor cursor = collection.aggregate(pipeline, options)) {
            while (cursor.hasNext()) {
                BasicDBObject dbObject = (BasicDBObject) cursor.next();
                // Each board is rebuilt as a partial object holding only its ID, team stubs made
                // from the DBRef IDs and a session stub.
                SessionBoard sessionBoard = new SessionBoard();
                sessionBoard.setId(DBUtils.getIdFromDBObject(dbObject));

                if (PropertyValidator.isValid(dbObject.get("teams"))) {
                    List<DBRef> teamsObj = (List<DBRef>) dbObject.get("teams");
                    List<Team> teams = new LinkedList<>();
                    for (DBRef teamObj : teamsObj) {
                        teams.add(new Team(teamObj.getId().toString()));
                    }
                    sessionBoard.setTeams(teams);
                }

                if(PropertyValidator.isValid(dbObject.get("session"))) {
                    DBRef sessionObj = (DBRef)dbObject.get("session");
                    String sessionId = sessionObj.getId().toString();
                    sessionBoard.setSession(new Session(sessionId));

                    // The map is keyed by the board's session ID, not by the board ID. A board
                    // without a session is left out, and a later board for the same session
                    // replaces an earlier one.
                    sessionBoardMap.put(sessionId, sessionBoard);
                }
            }
        } catch (Exception e) {
            // The error is logged but not rethrown, so the caller receives whatever boards were
            // read before the failure, possibly an empty map.
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return sessionBoardMap;
    }

    /**
     * Grouping base items by base item links
     */
    private Map<BaseItemLink, Set<BaseItem>> groupBaseItemsByBaseItemLinks(List<BaseItem> baseItems) {

        Map<BaseItemLink, Set<BaseItem>> baseItemLinkToBaseItemMap = new HashMap<>();
        // When isValid rejects the input list, an empty map is returned instead of iterating.
        if (!PropertyValidator.isValid(baseItems)) {
            return baseItemLinkToBaseItemMap;
        }
        // This inverts the item-to-links relation: item A with links L1 and L2 plus item B with L1
        // give L1 -> {A, B} and L2 -> {A}. The sets keep an item only once under each link.
        for (BaseItem baseItem : baseItems) {
            for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
                baseItemLinkToBaseItemMap.computeIfAbsent(baseItemLink, k -> new HashSet<>()).add(baseItem);
            }
        }
        return baseItemLinkToBaseItemMap;
    }
}
