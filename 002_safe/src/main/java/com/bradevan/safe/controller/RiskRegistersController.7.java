package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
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

	private void setFeatureStoryPoints(List<Item> items) throws RuntimeException {
		Map<String, List<Item>> childMap = findChildrenAgainstParentId(items);

		// Iterate through the 'items' collection
		for (Item item : items) {
			if (!PropertyValidator.isValid(item)) {
				continue;
			}

			// Differentiate between 'Features'
			if (item.getType().equals("Feature")) {
				Double storyPoints = 0.0;
				List<Item> childList = childMap.get(item.getId());
				if (PropertyValidator.isValid(childList)) {
					for (Item childItem : childList) {
						if (PropertyValidator.isValid(childItem)) {
							storyPoints += childItem.getStoryPoints();
						}
					}
				}
				item.setStoryPoints(storyPoints);
			}
		}
	}

	private Map<String, List<Item>> findChildrenAgainstParentId(List<Item> items) {
		Map<String, List<Item>> childMap = new HashMap<>();

		List<ObjectId> parentIds = new ArrayList<>();

		for (Item item : items) {
			if (!PropertyValidator.isValid(item)) {
				continue;
			}

			// Differentiate between 'Features'
			if (item.getType().equals("Feature")) {
				parentIds.add(new ObjectId(item.getId()));
			}
		}

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("parent.$id", new BasicDBObject("$in", parentIds))
						.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
						.append("archive", false));

		BasicDBObject groupStage = new BasicDBObject("$group",
				new BasicDBObject().append("_id", "$parent.$id").append("items", new BasicDBObject("$push", "$$ROOT")));

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("parent.$id", "$_id").append("items",
						new BasicDBObject("$map", new BasicDBObject().append("input", "$items").append("as", "item")
								.append("in", new BasicDBObject().append("_id", "$$item._id").append("storyPoints",
										"$$item.storyPoints")))));

		List<DBObject> pipeline = Arrays.asList(matchStage, groupStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				List<Item> childList = new ArrayList<>();

				List<BasicDBObject> itemsList = (List<BasicDBObject>) object.get("items");

				for (BasicDBObject dbItem : itemsList) {
					try {
						Item item = new Item(DBUtils.getIdFromDBObject(dbItem));
						item.setStoryPoints(PropertyValidator.isValid(dbItem.get("storyPoints"))
								? dbItem.getDouble("storyPoints")
								: item.getStoryPoints());
						childList.add(item);
					} catch (Exception ex) {
						LOGGER.error("ERROR => item.setStoryPoints " + dbItem);
					}
				}
				childMap.put(DBUtils.getIdFromDBObject((BasicDBObject) object), childList);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return childMap;
	}

	@RequestMapping(value = "/search-items-board/{title}/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getItemsByTitleSearchAndSessionBoardId(@PathVariable String title,
			@PathVariable String sessionBoardId) {
		List<String> sessionBoardsIds = new ArrayList<String>();
		sessionBoardsIds.add(sessionBoardId);
		List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
		List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title,
				sessionBoardsIds);
		for (Item item : itemsSearchedByJiraKey) {
			if (!items.contains(item)) {
				items.add(item);
			}
		}
		for (Item item : items) {
			String externalLink = getItemLink(item);
			item.setExternalReferenceURL(externalLink);
		}
		setFeatureStoryPoints(items);
		return new ResponseEntity<>(items, HttpStatus.OK);
	}

	@RequestMapping(value = "/is-board-linked/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> isBoardLinked(@PathVariable String riskRegisterId) {

		if (!PropertyValidator.isValid(riskRegisterId)) {
			return new ResponseEntity<>(false, HttpStatus.OK);
		}

		if (!ObjectId.isValid(riskRegisterId)) {
			return new ResponseEntity<>(false, HttpStatus.OK);
		}

		boolean status = false;
		try {
			status = customRepositoryImpl.isBoardLinked(new ObjectId(riskRegisterId));
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(status, HttpStatus.OK);

	}

	@RequestMapping(value = "/linked-board/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardLinked(@PathVariable String riskRegisterId) {

		List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
		List<String> boardNames = sessions.stream().map(Session::getTitle).collect(Collectors.toList());
		return new ResponseEntity<>(boardNames, HttpStatus.OK);

	}

	@RequestMapping(value = "/get-teams-sprints/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getTeamsSprints(@PathVariable String sessionId) {

		Map<String, Object> response = new HashMap<>();
		Session session;
		try {
			session = customRepositoryImpl.findSessionById(sessionId);
			SessionBoard sessionBoard = sessionBoardRepository.findById(session.getActiveSessionBoard());
			if (PropertyValidator.isValid(sessionBoard)) {
				List<Team> teamList = sessionBoard.getTeams();
				List<Container> containerList = sessionBoard.getContainers();
				response.put("linkedSessionTeams", BusinessToVOUtils.convertTeamsToTeamVOs(teamList));
				response.put("linkedSessionSprints", BusinessToVOUtils.convertContainersToContainerVOs(containerList));
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return new ResponseEntity<>(response, HttpStatus.OK);

	}

	@RequestMapping(value = "/linked-boards/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardsLinkedToRiskRegister(@PathVariable String riskRegisterId) {

		List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegisterId);
		List<BoardVO> boardList = new LinkedList<BoardVO>();
		for (Session session : sessions) {
			BoardVO boardVO = new BoardVO();
			boardVO.setId(session.getId());
			boardVO.setName(session.getTitle());
			boardList.add(boardVO);
		}
		return new ResponseEntity<>(boardList, HttpStatus.OK);

	}

	@RequestMapping(value = "/workspaces", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkspaces() {

		List<WorkSpaceVO> workspaces = new LinkedList<>();

		try {
			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("title");
			List<WorkSpace> dbWorkSpaces = mongoTemplate.find(query, WorkSpace.class);

			dbWorkSpaces.forEach(workSpace -> {
				workspaces.add(WorkSpaceVO.fromWorkSpace(workSpace));
			});
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return new ResponseEntity<>(workspaces, HttpStatus.OK);

	}

	@RequestMapping(value = "/sessions/{workSpaceId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkSpaceSessions(@PathVariable String workSpaceId,
			@RequestParam(required = false) Map<String, Object> params) {
		List<BoardVO> boardList = null;
		boolean allowLinkedSessions = false;

		if (PropertyValidator.isValid(params)) {
			allowLinkedSessions = Boolean.parseBoolean(params.getOrDefault("allowLinkedSessions", false).toString());
		}

		try {
			// Closed boards
			List<ObjectId> closedStateIds = findClosedStateIds();
			boardList = findAllSessionsByWorkSpace(workSpaceId, closedStateIds, allowLinkedSessions,
					UserContextUtil.getUserContext().getLoggedInUser().getTenant(), null);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(boardList, HttpStatus.OK);

	}

	@RequestMapping(value = "/sessions/{workSpaceId}/{almAccountId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkSpaceSessionsWithAlmAccount(@PathVariable String workSpaceId, 
	                                                               @PathVariable String almAccountId,
	                                                               @RequestParam(required = false) Map<String, Object> params) {
	    try {
	        List<ObjectId> closedStateIds = findClosedStateIds();
	        boolean allowLinkedSessions = false;
	        
	        // Extract allowLinkedSessions parameter if present
	        if (params != null && params.containsKey("allowLinkedSessions")) {
	            allowLinkedSessions = Boolean.parseBoolean(params.get("allowLinkedSessions").toString());
	        }
	        
	        // Pass almAccountId to filter by alm account
	        List<BoardVO> boards = findAllSessionsByWorkSpace(
	            workSpaceId,
	            closedStateIds,
	            allowLinkedSessions,
	            UserContextUtil.getUserContext().getLoggedInUser().getTenant(),
	            almAccountId
	        );
	        
	        return new ResponseEntity<>(boards, HttpStatus.OK);
	    } catch (Exception ex) {
	        LOGGER.error(StringUtils.getTraceString(ex));
	        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}
	@RequestMapping(value = "/linked-boards", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardsLinked() {

		Map response = new HashMap<>();
		List<RiskRegister> riskRegisters = riskRegisterRepository.findAll();
	    Map<String, List<BoardVO>> map = new HashMap<>();
		List<SessionVO> sessionsAll = fetchWorkspaceSessions();
		List<SolutionBoard> solutionBoardAll = customRepositoryImpl.fetchSolutionBoardListWithIdTitle();
		List<WorkSpace> collectionsAll = customRepositoryImpl.fetchCollectionListWithIdTitle();
		List<String> linkedSolutionBoardIds = customRepositoryImpl.fetchSolutionBoardIdsWithLinkedRiskRegisters();
		collectionsAll.removeIf(obj -> obj.getType() == null);

			List<BoardVO> boardList = new LinkedList<BoardVO>();

			for (SessionVO session : sessionsAll) {
				BoardVO boardVO = new BoardVO();
				boardVO.setId(session.getId());
				boardVO.setName(session.getTitle());
				boardList.add(boardVO);
			}
			Collections.reverse(boardList);

			map.put("0", boardList);

			// Step 1: Collect all riskRegister IDs
			List<ObjectId> riskRegisterIds = riskRegisters.stream()
			        .map(riskRegister -> new ObjectId(riskRegister.getId()))
			        .collect(Collectors.toList());

			// Step 2: Fetch all linked sessions at once
			List<Session> allSessions = customRepositoryImpl.findSessionsByRiskRegisterIdIn(riskRegisterIds);
			
			// Step 3: Create a map to store linked boards for each riskRegister
			for (RiskRegister riskRegister : riskRegisters) {
				List<Session> sessions = allSessions.stream()
			            .filter(session -> riskRegister.getId().equals(session.getRiskRegister().getId()))
			            .collect(Collectors.toList());
			boardList = new LinkedList<BoardVO>();
			for (Session session : sessions) {
				BoardVO boardVO = new BoardVO();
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

		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-riskitems/{riskId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinkedItems(@PathVariable String riskId) {

		Risk risk = riskRepository.findOne(riskId);
		List<Session> sessions = sessionRepository.findByRiskRegisterId(risk.getRiskRegister().getId());

		List<SolutionBoard> solBoards = customRepositoryImpl
				.findSolutionBoardsByRiskRegisterId(risk.getRiskRegister().getId());
		setActiveBoardItems(risk, sessions, null, new HashMap<String, Item>(), solBoards);

		HashMap<String, String> activeBoardIds = new HashMap<String, String>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				activeBoardIds.put(s.getActiveSessionBoard(), s.getId());
			}
		}

		// Compute effort against feature
		setFeatureStoryPoints(risk.getLinkedItems());

		risk.setActiveBoardIds(activeBoardIds);

		return new ResponseEntity<>(new RiskVO(risk), HttpStatus.OK);

	}

	private void setRiskTfsItems(Risk risk, Collection<String> activeBoardIds, Collection<String> solutionBoardIds) {
		// do not add items with non_active sessionBoards

		// For duplicates check
		HashMap<String, String> existingLinkedItemMapById = new HashMap<>();

		if (PropertyValidator.isValid(risk.getLinkedItems())) {
			for (Item item : risk.getLinkedItems()) {
				existingLinkedItemMapById.put(item.getId(), item.getId());
			}
		}

		if (PropertyValidator.isValid(risk.getTfsAttributes())
				&& PropertyValidator.isValid(risk.getTfsAttributes().getTfsLinkedItems())) {
			List<Item> almLinkedItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(
					risk.getTfsAttributes().getTfsLinkedItems(), activeBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

			almLinkedItems = itemRepository.findByTfsIdInAndSolutionBoardIdIn(risk.getTfsAttributes().getTfsLinkedItems(),
					solutionBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}
		}

		// Add Jira linked items
		if (PropertyValidator.isValid(risk.getJiraAttributes())
				&& PropertyValidator.isValid(risk.getJiraAttributes().getJiraLinkedItems())) {
			List<Item> almLinkedItems = itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(
					risk.getJiraAttributes().getJiraLinkedItems(), activeBoardIds, risk.getTenant(), false);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

			almLinkedItems = itemRepository.findByJiraIdInAndSolutionBoardIdIn(
					risk.getJiraAttributes().getJiraLinkedItems(), solutionBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

		}
	}

}
