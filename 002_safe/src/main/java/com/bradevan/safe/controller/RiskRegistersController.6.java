package com.bradevan.safe.controller;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.BusinessToVOUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ItemSessionBoardVO;
import com.bradevan.safe.vos.ItemVO;
import com.bradevan.safe.vos.SolutionBoardVO;
import com.bradevan.safe.vos.StatusVO;
import com.bradevan.safe.vos.TeamContainerVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Risk register endpoints that load items, sessions, statuses and team
 * containers for a set of boards and assemble them into response data.
 */
@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

    private final static Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private IssueTypeRepository issueTypeRepository;

    @Autowired
    private PlanService planService;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;


    @RequestMapping(value = "/geitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsByBoardItem(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            String boardIds = (String) payload.get("boardIds");
            List<SolutionBoard> solutionBoardList = null;
            Map solutionBoardMapById = new HashMap<>();
            Boolean isSolutionBoard = false;
            if (PropertyValidator.isValid(payload.get("solutionBoard"))) {
                isSolutionBoard = (Boolean) payload.get("solutionBoard");
            }
            List<String> boardIdsList = Arrays.asList(boardIds.split(","));

            ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
            for (String sid : boardIdsList) {
                ids.add(new ObjectId(sid));
            }

            if (isSolutionBoard) {
                solutionBoardList = solutionBoardRepository.findEssentialInfoByIdIn(boardIdsList);
                if (PropertyValidator.isValid(solutionBoardList)) {
                    for (SolutionBoard sol : solutionBoardList) {
                        solutionBoardMapById.put(sol.getId(), sol);
                    }
                }
            }
            List<Session> sessions = sessionRepository.findSessionIdsByIdIn(ids);

            List<SessionBoard> sessionBoards = new ArrayList<>();
            List<ObjectId> sessionObjectId = sessions.stream()
                    .map(session -> new ObjectId(session.getId()))
                    .collect(Collectors.toList());
            List<ObjectId> activeSessionBoardIds = new ArrayList<>();
            for (Session session : sessions) {
                activeSessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
            }
            List<SessionBoard> sessionBoardsUnfiltered = findBoardsByBoardIdsIn(activeSessionBoardIds);
            Collection<ItemJiraFieldMap> configFields = null;
            if (PropertyValidator.isValid(sessionBoardsUnfiltered)) {
                configFields = planService.getItemJiraFieldMap(sessionBoardsUnfiltered.get(0));
            }
            HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<>();
            ArrayList<ObjectId> sessionBoardIds = new ArrayList<>();
            for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
                // Don't add closed session boards.
                if ((sessionBoard.getStatus() == null) || (sessionBoard.getStatus().equals("Open"))) {
                    sessionBoards.add(sessionBoard);
                    sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
                    sessionBoardMapById.put(sessionBoard.getId(), sessionBoard);
                }
                Session session = new Session(sessionBoard.getSession().getId(), sessionBoard.getSession().getTitle());
                sessionBoard.setSession(session);
            }

            ArrayList<ItemVO> features = new ArrayList<ItemVO>();
            ArrayList<ItemVO> stories = new ArrayList<ItemVO>();
            ArrayList<ItemVO> epics = new ArrayList<ItemVO>();

            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));

            if (PropertyValidator.isValid(payload.get("fetchTypes"))) {
                Map<String, Boolean> fetchTypes = (Map<String, Boolean>) payload.get("fetchTypes");
                Boolean fetchFeatures = fetchTypes.get("features");
                Boolean fetchUserStories = fetchTypes.get("userStories");
                Boolean fetchCapabilities = fetchTypes.get("capabilities");
                if (!fetchFeatures) {
                    query.addCriteria(Criteria.where("type").ne("Feature"));
                } else if (!fetchUserStories) {
                    query.addCriteria(Criteria.where("type").ne("UserStory"));
                }
                if (fetchCapabilities) {
                    query.addCriteria(Criteria.where("type").is("Epic"));
                }
            }

            if (isSolutionBoard) {
                query.addCriteria(Criteria.where("solutionBoard.$id").in(ids));
            } else {
                query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
            }
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
            List<DBObject> rawItems = dbCursorPrefix.toArray();

            ArrayList<Object> allStatuses = new ArrayList<>();
            HashMap<String, String> statusMapById = new HashMap<>();

            List<IssueType> issueTypes = issueTypeRepository.findAll();
            HashMap<String,IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

            Set<DBRef> teamContainerRefs = findTeamContainerRefsFromRawItems(rawItems);
            List<String> tcIds = new ArrayList<>();
            for(DBRef containerRefs: teamContainerRefs) {
                tcIds.add(containerRefs.getId().toString());
            }
            List<TeamContainer> teamContainers = findTeamContainersByIdIn(tcIds);
            Map<String, TeamContainer> tcMapById = new HashMap<>();
            for(TeamContainer tc: teamContainers) {
                tcMapById.put(tc.getId(), tc);
            }

            for (DBObject rawitem : rawItems) {
                ItemVO item = createItemVOForReport(rawitem, sessionBoardMapById, statusMapById, allStatuses,
                        issueTypeMapById, tcMapById);

                if (item.getType().equals(Item.FEATURE)) {
                    features.add(item);
                } else if(item.getType().equals(Item.EPIC)) {
                    if(PropertyValidator.isValid(rawitem.get("solutionBoard"))) {
                        DBRef solRef = (DBRef) rawitem.get("solutionBoard");
                        String id = solRef.getId().toString();
                        SolutionBoardVO solBoardVo = new SolutionBoardVO((SolutionBoard) solutionBoardMapById.get(id));
                        item.setSolutionBoard(solBoardVo);
                    }
                    epics.add(item);
                } else {
                    stories.add(item);
                }
            }
            query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("_id").in(allStatuses));
            dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
            List<DBObject> _statusesRaw = dbCursorPrefix.toArray();

            ArrayList<Status> _statuses = new ArrayList<>();
            if (PropertyValidator.isValid(_statusesRaw)) {
                _statusesRaw.forEach(vo -> {
                    _statuses.add(new Status(vo));
                });
            }
            Map<String, Status> _statusesMap = new HashMap<>();
            if (PropertyValidator.isValid(_statuses)) {
                _statuses.forEach(item -> {
                    item.setWorkFlow(null);
                    item.setWorkFlowItemType(null);
                    _statusesMap.put(item.getId(), item);
                });
            }

            for (ItemVO it : stories) {
                ItemVO item = (ItemVO) it;
                if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if(PropertyValidator.isValid(it.getTeamContainers())) {
                    List<TeamContainerVO> itTCs = new ArrayList<>();
                    for(TeamContainerVO itTC: it.getTeamContainers()) {
                        if(PropertyValidator.isValid(itTC) && PropertyValidator.isValid(tcMapById.get(itTC.getId()))) {
                            itTCs.add(new TeamContainerVO(tcMapById.get(itTC.getId())));
                        }
                    }
                    item.setTeamContainers(itTCs);
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            for (ItemVO it : features) {
                ItemVO item = (ItemVO) it;
                if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            for (ItemVO it : epics) {
                ItemVO item = (ItemVO) it;
                if (PropertyValidator.isValid(item.getStatus()) &&
                        PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            responseJson.put("stories", stories);
            responseJson.put("features", features);
            responseJson.put("epics", epics);
            responseJson.put("sessionBoards", BusinessToVOUtils.convertSessionBoardsToSessionBoardVOs(sessionBoards));

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        ResponseEntity<Object> response = new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        return response;
    }

    @RequestMapping(value = "/get-items-and-subitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsSubItemsByBoardItem(@RequestBody HashMap<String, Object> payload) {
        String boardIds = (String) payload.get("boardIds");
        List<String> boardIdsList = Arrays.asList(boardIds.split(","));

        ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
        for (String sid : boardIdsList) {
            ids.add(new ObjectId(sid));
        }
        List<Session> sessions = sessionRepository.findByIdIn(ids);
        List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

        List<SessionBoard> sessionBoards = new ArrayList<>();
        List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBySessionIn(sessions);
        HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<>();
        ArrayList<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
        for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
            // Don't add closed session boards.
            if ((sessionBoard.getStatus() == null) || (sessionBoard.getStatus().equals("Open"))) {
                sessionBoards.add(sessionBoard);
                sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
                sessionBoardMapById.put(sessionBoard.getId(), sessionBoard);
            }
        }

        ArrayList<Item> features = new ArrayList<Item>();
        ArrayList<Item> stories = new ArrayList<Item>();

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));

        if (PropertyValidator.isValid(payload.get("fetchTypes"))) {
            Map<String, Boolean> fetchTypes = (Map<String, Boolean>) payload.get("fetchTypes");
            Boolean fetchFeatures = fetchTypes.get("features");
            Boolean fetchUserStories = fetchTypes.get("userStories");
            if (!fetchFeatures) {
                query.addCriteria(Criteria.where("type").ne("Feature"));
            } else if (!fetchUserStories) {
                query.addCriteria(Criteria.where("type").ne("UserStory"));
            }
        }

        query.fields().include("_id");
        query.fields().include("parent");
        query.fields().include("title");
        query.fields().include("status");
        query.fields().include("jiraKey");
        query.fields().include("jiraId");
        query.fields().include("tfsId");
        query.fields().include("tfsURL");
        query.fields().include("sessionBoards");
        query.fields().include("type");

        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
        List<DBObject> rawItems = dbCursorPrefix.toArray();

        ArrayList<Object> allStatuses = new ArrayList<>();
        HashMap<String, String> statusMapById = new HashMap<>();

        List<IssueType> issueTypes = issueTypeRepository.findAll();
        HashMap<String,IssueType> issueTypeMapById = new HashMap<>();
        issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

        for (DBObject rawitem : rawItems) {
            Item item = createItemForReport(rawitem, sessionBoardMapById, statusMapById, allStatuses, issueTypeMapById);
            if (item.getType().equals(Item.FEATURE)) {
                features.add(item);
            } else {
                stories.add(item);
            }
        }
        query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(allStatuses));
        dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
        List<DBObject> _statusesRaw = dbCursorPrefix.toArray();

        ArrayList<Status> _statuses = new ArrayList<>();
        if (PropertyValidator.isValid(_statusesRaw)) {
            _statusesRaw.forEach(vo -> {
                _statuses.add(new Status(vo));
            });
        }
        Map<String, Status> _statusesMap = new HashMap<>();
        if (PropertyValidator.isValid(_statuses)) {
            _statuses.forEach(item -> {
                item.setWorkFlow(null);
                item.setWorkFlowItemType(null);
                _statusesMap.put(item.getId(), item);
            });
        }

        for (Item it : stories) {
            Item item = (Item) it;
            item.setStatus(_statusesMap.get(item.getStatus().getId()));

        }

        for (Item it : features) {
            Item item = (Item) it;
            item.setStatus(_statusesMap.get(item.getStatus().getId()));
        }

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("stories", stories);
        responseJson.put("features", features);
        responseJson.put("sessionBoards", sessionBoards);

        ResponseEntity<Object> response = new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        return response;
    }

    private ItemVO createItemVOForReport(DBObject vo,
                                       HashMap<String, SessionBoard> sessionBoardMapById,
                                       HashMap<String, String> statusMapById,
                                       ArrayList<Object> allStatuses,
                                       HashMap<String, IssueType> issueTypeMapById,
                                       Map<String, TeamContainer> teamContainerMapById) {
        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        ItemSessionBoardVO sessionBoard = null;
        if (PropertyValidator.isValid(sessionBoardsRef)) {
            String id = sessionBoardsRef.get(0).getId().toString();
            sessionBoard = new ItemSessionBoardVO(sessionBoardMapById.get(id));
        }

        ItemVO parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new ItemVO(String.valueOf(parentRef.getId()));
        }

        StatusVO status = null;
        DBRef statusRef = (DBRef) vo.get("status");
        if (statusRef != null && statusRef.getId() != null) {
            status = new StatusVO();
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
            if (statusMapById.get(statusId) == null) {
                statusMapById.put(statusId, statusId);
                allStatuses.add(statusRef.getId());
            }
        }

        IssueType issueType = null;
        DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if (PropertyValidator.isValid(issueTypeRef)) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            issueType = issueTypeMapById.get(issueTypeId);
        }

        ArrayList<TeamContainerVO> teamContainers = new ArrayList<>();
        if (PropertyValidator.isValid(vo.get("teamContainers"))) {
            List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
            for(DBRef tcRef: teamContainersRef) {
                TeamContainer tc = teamContainerMapById.get(tcRef.getId().toString());
                if(PropertyValidator.isValid(tc)) {
                    tc.setId(tcRef.getId().toString());
                    teamContainers.add(new TeamContainerVO(tc));
                }
            }
        }

        return new ItemVO(vo, sessionBoard, status, issueType, parent, teamContainers);
    }

    private Item createItemForReport(DBObject vo, HashMap<String, SessionBoard> sessionBoardMapById, HashMap<String, String> statusMapById, ArrayList<Object> allStatuses, HashMap<String, IssueType> issueTypeMapById) {
        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        String id = sessionBoardsRef.get(0).getId().toString();
        SessionBoard sessionBoard = sessionBoardMapById.get(id);

        Item parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new Item(String.valueOf(parentRef.getId()));
        }

        Status status = new Status();
        DBRef statusRef = (DBRef) vo.get("status");
        if (statusRef != null && statusRef.getId() != null) {
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
            if (statusMapById.get(statusId) == null) {
                statusMapById.put(statusId, statusId);
                allStatuses.add(statusRef.getId());
            }
        }

        IssueType issueType = null;
        DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if (PropertyValidator.isValid(issueTypeRef)) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            issueType = issueTypeMapById.get(issueTypeId);
        }

        ArrayList<TeamContainer> teamContainers = new ArrayList<>();
        if (PropertyValidator.isValid(vo.get("teamContainers"))) {
            List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
            for(DBRef tcRef: teamContainersRef) {
                TeamContainer tc = new TeamContainer();
                tc.setId(tcRef.getId().toString());
                teamContainers.add(tc);
            }
        }

        return new Item(vo, sessionBoard, status, issueType, parent, null, null, teamContainers, null);
    }
}
