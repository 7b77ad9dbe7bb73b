package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.ResponseSequence;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBoardLocation;
import com.bradevan.safe.persistence.entity.UserBoardPreferences;
import com.bradevan.safe.persistence.entity.WsjfFilterCriteria;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserBoardPreferenceRepository;
import com.bradevan.safe.persistence.repository.WsjfFilterCriteriaRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/plan")
@RestController
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	/**
	 * Items Repository for CRUD operations
	 */
	@Autowired
	private ItemRepository itemRepository;

	/**
	 * Audit Log Repository for CRUD operations
	 */
	@Autowired
	private AuditLogRepository auditLogRepository;

	/**
	 * Session Repository for CRUD operations
	 */
	@Autowired
	private SessionRepository sessionRepository;

	/**
	 * WSJF Filter Criteria Repository for CRUD operations
	 */
	@Autowired
	private WsjfFilterCriteriaRepository wsjfFilterCriteriaRepository;

	/**
	 * Session Board Repository for CRUD operations
	 */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private ExportService exportService;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private UserBoardPreferenceRepository userBoardPreferenceRepository;
	
	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	/**
	 * Saves the sort order of the starred boards in the board preference of the given session
	 * @param responceSequence
	 * @return
	 * @throws Exception
	 */
	@PostMapping("/board/starred/sort")
	public ResponseEntity<Object> boardPreferences(@RequestBody ResponseSequence responceSequence)
			throws Exception {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardPreferences boardPreference = userBoardPreferenceRepository
				.findBySessionId(responceSequence.getSessionId());

		boardPreference.setSequence(responceSequence.getSequence());
		userBoardPreferenceRepository.save(boardPreference);

		responseJson.put("boardPref", boardPreference);
		responseJson.put("boardList", userBoardPreferenceRepository.findAll());

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/**
	 * This Controller method is used to save the sort order for PI Boards on dash
	 * board
	 * 
	 * @param responseSequence
	 * @return ResponseEntity
	 */
	@PostMapping("/board/sort")
	public ResponseEntity<Void> sortPIBoards(@RequestBody ResponseSequence responseSequence) {
		ResponseEntity<Void> responseEntity = null;
		try {

			Session session = sessionRepository.findById(responseSequence.getSessionId());
			if (PropertyValidator.isValid(session)) {
				session.setSequence(responseSequence.getSequence());
				sessionRepository.save(session);
			}
			responseEntity = new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****sortPIBoards**** -----> Exception Occurred. ---------------", e);
			LOGGER.error(StringUtils.getTraceString(e));
			responseEntity = new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return responseEntity;
	}

	/*** Gameplay *****/

	@PostMapping("/gameplay/sync-player-location")
	public ResponseEntity<Object> logUserBoardLocation(@RequestBody UserBoardLocation userBoardLocation) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		userBoardLocation = this.almSyncService.saveUserBoardLocation(userBoardLocation);
		responseJson.put("player", userBoardLocation);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@PostMapping("/gameplay/list-players")
	public ResponseEntity<Object> getPlayersList(@RequestBody UserBoardLocation userBoardLocation) {

		LOGGER.debug("/gameplay/list-players");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<UserBoardLocation> playersList = this.almSyncService.getAllActivePlayers(userBoardLocation);

		LOGGER.info(userBoardLocation.toString());
		responseJson.put("players", playersList);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@GetMapping("/gameplay/get-player/{userId}")
	public ResponseEntity<Object> getPlayer(@PathVariable("userId") String userId) {

		LOGGER.debug("/gameplay/get-player/{userId}");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardLocation userBoardLocation = this.almSyncService.getPlayerByUserId(userId);
		responseJson.put("player", userBoardLocation);
		LOGGER.debug(userBoardLocation.toString());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@PostMapping("/gameplay/sync-player-state")
	public ResponseEntity<Object> syncPlayerState(@RequestParam("id") String userId,
			@RequestParam("state") boolean playerState) {

		LOGGER.debug("/gameplay/sync-player-state");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardLocation userBoardLocation = this.almSyncService.syncPlayerState(userId, playerState);
		responseJson.put("player", userBoardLocation);
		LOGGER.debug(userBoardLocation.toString());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Exports the audit logs of the given session board and of its session to an Excel file
	 * 
	 * @param params JSON with boardType, timeZone and sessionBoardId
	 * @return
	 */
	private ResponseEntity<Object> downloadAuditLogExcelFile(String params) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
			};
			HashMap<String, String> paramMap = gson.fromJson(params, T.getType());
			String boardType = paramMap.get("boardType");
			String timeZone = paramMap.get("timeZone");
			String sessionBoardId = paramMap.get("sessionBoardId");

			List<AuditLog> auditLogList = auditLogRepository.findBySessionBoardId(sessionBoardId);
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			@SuppressWarnings("unchecked")
			User loggedInUser = (User) ((Map<String, Object>) secureUser.getUserContextDTO().getContextMap())
					.get("user");
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			
			List<AuditLog> auditLogListSessionId = auditLogRepository
                             .findBySessionId(sessionBoard.getSession().getId());
                             
			auditLogList.addAll(auditLogListSessionId);
			
			String filePath = exportService.exportAuditLogs(auditLogList, boardType, timeZone);
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_Audit_logs_"
					+ formatter.format(new Date()) + ".xlsx";

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", URLEncoder.encode(filePath, StandardCharsets.UTF_8.name()));
			data.put("name", URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()));

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {

			return new ResponseEntity<Object>("Error Fetching Logs", HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Downloads the audit logs as an Excel file
	 * 
	 * @param params
	 * @return
	 */
	@PostMapping("/auditlog")
	@ResponseBody
	public ResponseEntity<Object> downloadAuditLogBulk(@RequestBody String params) {
		try {

			return downloadAuditLogExcelFile(params);
		} catch (Exception e) {
			return new ResponseEntity<Object>("Error Fetching Audit Logs", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Exports the given activity logs of a session board to an Excel file
	 * 
	 * @param sessionBoardId
	 * @param action
	 * @param activityLogList
	 * @return
	 */
	@RequestMapping("/{sessionBoardId}/activitylog")
	@ResponseBody
	public ResponseEntity<Object> downloadActivityLogExcelFile(@PathVariable("sessionBoardId") String sessionBoardId,
			String action, @RequestBody List activityLogList) {
		if (action.equals("download")) {
			try {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				@SuppressWarnings("unchecked")
				User loggedInUser = (User) ((Map<String, Object>) secureUser.getUserContextDTO().getContextMap())
						.get("user");

				List<String> sessionBoardIds = new ArrayList<>();
				sessionBoardIds.add(sessionBoardId);

				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				List<Item> itemRepoList = itemRepository.findBySessionBoardsIdIn(sessionBoardIds);

				String filePath = exportService.exportActivityLogs(activityLogList, sessionBoard.getTeams(),
						sessionBoard.getContainers(), issueTypeRepository.findAllByOrderBySequenceAsc(), itemRepoList,
						null, sessionBoard);
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
				String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_Activity_logs_"
						+ formatter.format(new Date()) + ".xlsx";

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("srcPath", URLEncoder.encode(filePath, StandardCharsets.UTF_8.name()));
				data.put("name", URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()));

				return new ResponseEntity<Object>(data, HttpStatus.OK);
			} catch (Exception e) {
				return new ResponseEntity<Object>(e.getMessage(), HttpStatus.BAD_REQUEST);
			}

		}

		return null;
	}

	/**
	 * Fetches the activities matching the request and exports them to an Excel file
	 * 
	 * @param requestPayload
	 * @param sessionBoardId
	 * @return
	 */
	@RequestMapping(value = "/generate/activitylog/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> downloadActivityLogBulk(@RequestBody String requestPayload,
			@PathVariable String sessionBoardId) {
		try {
			Gson g = new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(requestPayload, T.getType());

			reqbody.put("activies",
					this.planService.getAllActivitiesByTeamAndSprint((String) reqbody.get("searchString"),
							(String) reqbody.get("boardId"), (String) reqbody.get("teamId"),
							(String) reqbody.get("sprintId"), (Boolean) reqbody.get("isWebhook")));
			return this.downloadActivityLogExcelFile(sessionBoardId, "download", (List) reqbody.get("activies"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ResponseEntity<Object>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/search/auditlogs", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchAuditLogActions(@RequestBody String searchText) {
		List<AuditLog> auditLogList = auditLogRepository.findAll();
		List<AuditLog> auditLogFiltered = new ArrayList<>();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (searchText.equals("All")) {
			responseJson.put("auditlogs", auditLogList);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		for (AuditLog auditlog : auditLogList) {
			if (auditlog.getEventType().contains(searchText))
				auditLogFiltered.add(auditlog);
		}
		responseJson.put("auditlogs", auditLogFiltered);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-criteria/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getCriteria(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (PropertyValidator.isValid(id)) {
			WsjfFilterCriteria criteria = wsjfFilterCriteriaRepository.findById(id);
			if (!PropertyValidator.isValid(criteria)) {
				responseJson.put("error", "Invalid Id");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			responseJson.put("criteria", criteria);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			responseJson.put("error", "Invalid Id");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/check/jira/dependency/enabled/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> checkJiraDependencyEnabled(@PathVariable String sessionId) {
		if (PropertyValidator.isValid(sessionId)) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			Session session = new Session();
			session = sessionRepository.findOne(sessionId);
			if (session.getJiraDependencyEnabled()) {
				responseJson.put("isJiraEnabled", true);
				responseJson.put("jiraLinkTypes", session.getJiraLinkTypes());
			} else {
				responseJson.put("isJiraEnabled", false);
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Session Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/check/team-and-sprint-mapping/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> checkTeamAndSprintMapping(@PathVariable String sessionBoardId) {
		if (PropertyValidator.isValid(sessionBoardId)) {

			HashMap<String, Object> responseJson = new HashMap<String, Object>();

			SessionBoard sessionBoard = new SessionBoard();
			sessionBoard = sessionBoardRepository.findById(sessionBoardId);
			List<ItemSyncMapper> itemSyncMapperList = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
			responseJson.put("ItemSyncMapperList", itemSyncMapperList);
			responseJson.put("Teams", sessionBoard.getTeams());
			responseJson.put("Sprints", sessionBoard.getContainers());

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save-sync-timer", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveAutoSyncTimer(@RequestBody Map<String, Object> request) {
		String sessionBoardId = (String) request.get("sessionId");

		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			customRepositoryImpl.updateSyncTimer(sessionBoardId, Integer.parseInt((String) request.get("syncTimer")));
			response.put("success", true);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			response.put("kendisError", e);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/save-sync-counter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> autoSync(@RequestBody Map<String, Object> request) {

		String sessionBoardId = (String) request.get("boardId");

		HashMap<String, Object> response = new HashMap<String, Object>();
		customRepositoryImpl.updateNoticationCount(sessionBoardId,
				Integer.parseInt((String) request.get("noticationCounter")));
		response.put("success", true);

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-sync-counter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> checkNewItems(@RequestBody Map<String, Object> request) {
		List<String> logs = null;
		if(PropertyValidator.isValid(request.get("debug"))) {
			logs = new ArrayList<String>();
		}
		String sessionBoardId = (String) request.get("boardId");
		Boolean auto = Boolean.TRUE.equals(request.get("auto"));
		if(logs != null) {
			logs.add("/fetch-sync-counter pinged from "+request.get("caller"));
		}
		
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("logs",logs);
		
		String requestId = (String) request.get("requestId");

		if (PropertyValidator.isValid(sessionBoardId)) {
			Long timer = null;

			if (auto) {
				try {
					if(logs != null) {
						logs.add("checking auto fetching notication counter");
					}
					
					if (request.containsKey("timer")) {
						timer = new Long((String) request.get("timer"));
					}
					if (timer == null) {
						timer = new Long(599999);
					}
					customRepositoryImpl.checkIfSessionLockedWithTime(sessionBoardId, "NOTIFICATION_EVENT", timer);
				} catch (BradevanJiraException vJe) {

					response.put("countOnly", true);
					response.put("timer", vJe.getMessage());
					if (auto) {
						if(logs != null) {
							logs.add("waiting for next cycle of auto fetching notication counter");
						}
					}
					return new ResponseEntity<Object>(response, HttpStatus.OK);
				}
			}

			if (auto) {
				if(logs != null) {
					logs.add("staring auto fetching notication counter");
				}
				
			}
			Long _timer = timer;
			// with debug logs the sync runs inline so the logs can be returned, otherwise in the background
			if(PropertyValidator.isValid(logs)) {
				jiraSyncServiceImpl.liveSync(auto, _timer, sessionBoardId, Item.Type.Feature.name(), null,(String)request.get("syncId"),(String)request.get("polling"),logs);
			}else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						jiraSyncServiceImpl.liveSync(auto, _timer, sessionBoardId, Item.Type.Feature.name(), null, (String)request.get("syncId"),(String)request.get("polling"),null);

					}

				}).start();
			}
			
			response.put("success", true);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save-excluded-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveExcludedItems(@RequestBody StatsExclusion excludedItemsVO) {
		try {
			HashMap<String, Object> response = this.planService.saveExcludedItems(excludedItemsVO);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveExcludedItems**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/fetch-excluded-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchExcludedItems(@RequestBody HashMap<String, String> statsExclusionMap) {
		try {
			HashMap<String, Object> response = this.planService.fetchExcludedItems(statsExclusionMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveExcludedItems**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/save-custom-wsjf-settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveCustomWsjfSettings(@RequestBody HashMap<String, Object> requestBody) {
		try {
			HashMap<String, Object> response = this.planService.saveCustomWsjfSettings(requestBody);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveCustomWsjfSettings**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	class PdfResponseWrapper{
		private SessionBoard board;
		private List<Item> items;
		
		public List<Item> getItems() {
			return items;
		}
		public void setItems(List<Item> items) {
			this.items = items;
		}
		public SessionBoard getBoard() {
			return board;
		}
		public void setBoard(SessionBoard board) {
			this.board = board;
		}
	}
}
