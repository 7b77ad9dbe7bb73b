package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.utils.BusinessToVOUtils;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BoardVO;
import com.bradevan.safe.vos.RiskVO;
import com.bradevan.safe.vos.SessionVO;
import com.bradevan.safe.vos.WorkSpaceVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRegisterService riskRegisterService;

	private Item createItemForReport(final DBObject vo, final HashMap<String, SessionBoard> sessionBoardMapById, final HashMap<String, String> statusMapById, final ArrayList<Object> allStatuses, final HashMap<String, IssueType> issueTypeMapById) {
		final List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
		final String id = sessionBoardsRef.get(0).getId().toString();
		final SessionBoard sessionBoard = sessionBoardMapById.get(id);
		Item parent = null;
		final DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}
		final Status status = new Status();
		final DBRef statusRef = (DBRef) vo.get("status");
		if (statusRef != null && statusRef.getId() != null) {
			final String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);
			if (statusMapById.get(statusId) == null) {
				statusMapById.put(statusId, statusId);
				allStatuses.add(statusRef.getId());
			}
		}
		IssueType issueType = null;
		final DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef)) {
			final String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}
		final ArrayList<TeamContainer> teamContainers = new ArrayList<>();
		if (PropertyValidator.isValid(vo.get("teamContainers"))) {
			final List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
			for (final DBRef tcRef : teamContainersRef) {
				final TeamContainer tc = new TeamContainer();
				tc.setId(tcRef.getId().toString());
				teamContainers.add(tc);
			}
		}
		return new Item(vo, sessionBoard, status, issueType, parent, null, null, teamContainers, null);
	}

	private void setFeatureStoryPoints(final List<Item> items) throws RuntimeException {
		final Map<String, List<Item>> childMap = findChildrenAgainstParentId(items);
		for (final Item item : items) {
			if (PropertyValidator.isValid(item)) {
				if (item.getType().equals("Feature")) {
					Double storyPoints = 0d;
					final List<Item> childList = childMap.get(item.getId());
					if (PropertyValidator.isValid(childList)) {
						for (final Item childItem : childList) {
							if (PropertyValidator.isValid(childItem)) {
								storyPoints += childItem.getStoryPoints();
							}
						}
					}
					item.setStoryPoints(storyPoints);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Map<String, List<Item>> findChildrenAgainstParentId(final List<Item> items) {
		final Map<String, List<Item>> childMap = new HashMap<>();
		final List<ObjectId> parentIds = new ArrayList<>();
		for (final Item item : items) {
			if (PropertyValidator.isValid(item)) {
				if (item.getType().equals("Feature")) {
					parentIds.add(new ObjectId(item.getId()));
				}
			}
		}
		final BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject().append("parent.$id", new BasicDBObject("$in", parentIds)).append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()).append("archive", false));
		final BasicDBObject groupStage = new BasicDBObject("$group", new BasicDBObject().append("_id", "$parent.$id").append("items", new BasicDBObject("$push", "$$ROOT")));
		final BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject().append("parent.$id", "$_id").append("items", new BasicDBObject("$map", new BasicDBObject().append("input", "$items").append("as", "item").append("in", new BasicDBObject().append("_id", "$$item._id").append("storyPoints", "$$item.storyPoints")))));
		final List<DBObject> pipeline = Arrays.asList(matchStage, groupStage, projectionStage);
		final DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		try (final Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				final DBObject object = dbCursor.next();
				final List<Item> childList = new ArrayList<>();
				final List<BasicDBObject> itemsList = (List<BasicDBObject>) object.get("items");
				for (final BasicDBObject dbItem : itemsList) {
					try {
						final Item item = new Item(DBUtils.getIdFromDBObject(dbItem));
						item.setStoryPoints(
								PropertyValidator.isValid(dbItem.get("storyPoints")) ? dbItem.getDouble("storyPoints") : item.getStoryPoints());
						childList.add(item);
                    } catch (final Exception ex) {
						LOGGER.error("ERROR => item.setStoryPoints " + dbItem);
					}
				}
				childMap.put(DBUtils.getIdFromDBObject((BasicDBObject) object), childList);
			}
        } catch (final Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
		return childMap;
	}

	@RequestMapping(value = "/search-items-board/{title}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getItemsByTitleSearchAndSessionBoardId(@PathVariable String title, @PathVariable String sessionBoardId) {
		final List<String> sessionBoardsIds = new ArrayList<>();
		sessionBoardsIds.add(sessionBoardId);
		final List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
		final List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);

		for (Item item : itemsSearchedByJiraKey) {
			if (!items.contains(item)) {
				items.add(item);
			}
		}
		for (final Item item : items) {
			final String externalLink = getItemLink(item);
			item.setExternalReferenceURL(externalLink);
		}
		setFeatureStoryPoints(items);
		return new ResponseEntity<Object>(items, HttpStatus.OK);
	}

	// Checks whether any board is linked to the risk register
	@RequestMapping(value = "/is-board-linked/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> isBoardLinked(@PathVariable String riskRegisterId) {
		if (!PropertyValidator.isValid(riskRegisterId)) {
			return new ResponseEntity<Object>(false, HttpStatus.OK);
		}
		if (!ObjectId.isValid(riskRegisterId)) {
			return new ResponseEntity<Object>(false, HttpStatus.OK);
		}
		boolean status = false;
		try {
            status = customRepositoryImpl.isBoardLinked(new ObjectId(riskRegisterId));
        } catch (final Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
		return new ResponseEntity<Object>(status, HttpStatus.OK);
	}

	// Returns the titles of the boards linked to the risk register
	@RequestMapping(value = "/linked-board/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getBoardLinked(@PathVariable String riskRegisterId) {
		final List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
		final List<String> boardNames = sessions.stream().map(Session::getTitle).collect(Collectors.toList());
		return new ResponseEntity<Object>(boardNames, HttpStatus.OK);
	}

	// Returns the teams and sprints of the session's active board
	@RequestMapping(value = "/get-teams-sprints/{sessionId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getTeamsSprints(@PathVariable String sessionId) {
		final Map<String, Object> response = new HashMap<>();
		try {
			final Session session = customRepositoryImpl.findSessionById(sessionId);
			final SessionBoard sessionBoard = sessionBoardRepository.findById(session.getActiveSessionBoard());
			if (PropertyValidator.isValid(sessionBoard)) {
				final List<Team> teamList = sessionBoard.getTeams();
				final List<Container> containerList = sessionBoard.getContainers();
				response.put("linkedSessionTeams", BusinessToVOUtils.convertTeamsToTeamVOs(teamList));
				response.put("linkedSessionSprints", BusinessToVOUtils.convertContainersToContainerVOs(containerList));
			}
        } catch (final Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	@RequestMapping(value = "/linked-boards/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getBoardsLinkedToRiskRegister(@PathVariable String riskRegisterId) {
		final List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegisterId);
		final List<BoardVO> boardList = new LinkedList<>();
		for (final Session session : sessions) {
			final BoardVO boardVO = new BoardVO();
			boardVO.setId(session.getId());
			boardVO.setName(session.getTitle());
			boardList.add(boardVO);
		}
		return new ResponseEntity<Object>(boardList, HttpStatus.OK);
	}

	@RequestMapping(value = "/workspaces", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getWorkspaces() {
		final List<WorkSpaceVO> workspaces = new LinkedList<>();
		try {
			final Query query = new Query();
			query.fields().include("_id");
			query.fields().include("title");
			final List<WorkSpace> dbWorkSpaces = mongoTemplate.find(query, WorkSpace.class);
			dbWorkSpaces.forEach(workSpace -> workspaces.add(WorkSpaceVO.fromWorkSpace(workSpace)));
        } catch (final Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
		return new ResponseEntity<Object>(workspaces, HttpStatus.OK);
	}

	@RequestMapping(value = "/sessions/{workSpaceId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getWorkSpaceSessions(@PathVariable final String workSpaceId, @RequestParam(required = false) final Map<String, Object> params) {
		List<BoardVO> boardList = null;
		boolean allowLinkedSessions = false;
		if (PropertyValidator.isValid(params)) {
			allowLinkedSessions = Boolean.parseBoolean(params.getOrDefault("allowLinkedSessions", false).toString());
		}
		try {
			final List<ObjectId> closedStateIds = findClosedStateIds();
			boardList = findAllSessionsByWorkSpace(workSpaceId, closedStateIds, allowLinkedSessions, UserContextUtil.getUserContext().getLoggedInUser().getTenant(), null);
		} catch (final Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(boardList, HttpStatus.OK);
	}

	@RequestMapping(value = "/sessions/{workSpaceId}/{almAccountId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getWorkSpaceSessionsWithAlmAccount(@PathVariable final String workSpaceId, @PathVariable final String almAccountId, @RequestParam(required = false) final Map<String, Object> params) {
		try {
			final List<ObjectId> closedStateIds = findClosedStateIds();
			boolean allowLinkedSessions = false;
			if (params != null && params.containsKey("allowLinkedSessions")) {
				allowLinkedSessions = Boolean.parseBoolean(params.get("allowLinkedSessions").toString());
			}
			final List<BoardVO> boards = findAllSessionsByWorkSpace(workSpaceId, closedStateIds, allowLinkedSessions, UserContextUtil.getUserContext().getLoggedInUser().getTenant(), almAccountId);
			return new ResponseEntity<Object>(boards, HttpStatus.OK);
		} catch (final Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/linked-boards", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getBoardsLinked() {

		Map response = new HashMap<>();
		final List<RiskRegister> riskRegisters = riskRegisterRepository.findAll();
		final Map<String, List<BoardVO>> map = new HashMap<>();
		final List<SessionVO> sessionsAll = fetchWorkspaceSessions();
		final List<SolutionBoard> solutionBoardAll = customRepositoryImpl.fetchSolutionBoardListWithIdTitle();
		final List<WorkSpace> collectionsAll = customRepositoryImpl.fetchCollectionListWithIdTitle();
		final List<String> linkedSolutionBoardIds = customRepositoryImpl.fetchSolutionBoardIdsWithLinkedRiskRegisters();
		collectionsAll.removeIf(obj -> obj.getType() == null);

		List<BoardVO> boardList = new LinkedList<>();

		for (final SessionVO session : sessionsAll) {
			BoardVO boardVO = new BoardVO();
			boardVO.setId(session.getId());
			boardVO.setName(session.getTitle());
			boardList.add(boardVO);
		}

		Collections.reverse(boardList);
		map.put("0", boardList);

		final List<ObjectId> riskRegisterIds = riskRegisters.stream().map(riskRegister -> new ObjectId(riskRegister.getId())).collect(Collectors.toList());
		final List<Session> allSessions = customRepositoryImpl.findSessionsByRiskRegisterIdIn(riskRegisterIds);

		for (final RiskRegister riskRegister : riskRegisters) {
			final List<Session> sessions = allSessions.stream().filter(session -> riskRegister.getId().equals(session.getRiskRegister().getId())).collect(Collectors.toList());
			boardList = new LinkedList<>();
			for (final Session session : sessions) {
				final BoardVO boardVO = new BoardVO();
				boardVO.setId(session.getId());
				boardVO.setName(session.getTitle());
				boardList.add(boardVO);
			}
			map.put(riskRegister.getId(), boardList);
		}

		Map linkedBoardsMap = riskRegisterService.getLinkedCollectionsAndSolutionBoards();

		response.put("collectionsMap", linkedBoardsMap.get("collections"));
		response.put("solutionMap", linkedBoardsMap.get("solution"));
		response.put("boards", map);
		response.put("solBoards", solutionBoardAll);
		response.put("orgs", collectionsAll);
		response.put("linkedSolutionBoardIds", linkedSolutionBoardIds);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	// Fetches the risk's linked items from the active boards of its risk register
	@RequestMapping(value = "/get-riskitems/{riskId}", method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<Object> getLinkedItems(@PathVariable String riskId) {
		final Risk risk = riskRepository.findOne(riskId);
		List<Session> sessions = sessionRepository.findByRiskRegisterId(risk.getRiskRegister().getId());
		List<SolutionBoard> solBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(risk.getRiskRegister().getId());
		setActiveBoardItems(risk, sessions, null, new HashMap<String, Item>(), solBoards);
		final HashMap<String, String> activeBoardIds = new HashMap<>();
		if (PropertyValidator.isValid(sessions)) {
			for (final Session s : sessions) {
				activeBoardIds.put(s.getActiveSessionBoard(), s.getId());
			}
		}
		setFeatureStoryPoints(risk.getLinkedItems());
		risk.setActiveBoardIds(activeBoardIds);
		return new ResponseEntity<Object>(new RiskVO(risk), HttpStatus.OK);
	}

	private void setRiskTfsItems(Risk risk, final Collection<String> activeBoardIds, final Collection<String> solutionBoardIds) {
		List<Item> almLinkedItems;
		HashMap<String, String> existingLinkedItemMapById = new HashMap<>();
		if (PropertyValidator.isValid(risk.getLinkedItems())) {
			for (final Item item : risk.getLinkedItems()) {
				existingLinkedItemMapById.put(item.getId(), item.getId());
			}
		}
		if (PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsLinkedItems())) {
			almLinkedItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(risk.getTfsAttributes().getTfsLinkedItems(), activeBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (final Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(true);
						risk.getLinkedItems().add(item);
					}
				}
			}
			almLinkedItems = itemRepository.findByTfsIdInAndSolutionBoardIdIn(risk.getTfsAttributes().getTfsLinkedItems(), solutionBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (final Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(true);
						risk.getLinkedItems().add(item);
					}
				}
			}
		}
	}
}
