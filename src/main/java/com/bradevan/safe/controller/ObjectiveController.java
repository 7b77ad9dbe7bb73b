/*
 * Exposes the HTTP endpoints under /objective for objective groups, key results, strategic-theme
 * options, custom views, and theme and BV imports and exports. Nearly every handler passes the
 * request body or path values straight to objectiveService and wraps what it returns in a
 * ResponseEntity. A few handlers do their own work: theme option requests are routed to
 * strategicThemeService, and permissions and workspace boards are read from repositories.
 * Old-state objectives come from MongoSyncUtils, and theme export runs on a separately started
 * thread that reports failures through pushResponseRepository. After an AI-driven objective save,
 * the saved titles and descriptions are compared with the AI's original text and one score is sent
 * through langfuseService. Errors are caught in each handler, but the status mapping varies: many
 * put the exception under "kendisError" with 500, others return a null body with 400 or 500, and
 * the BV import always answers 200 with the outcome in the body.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.dto.BVCurrentValuesRequestDTO;
import com.bradevan.safe.dto.BVCurrentValuesResponseDTO;
import com.bradevan.safe.dto.BVImportRequestDTO;
import com.bradevan.safe.dto.BVImportResponseDTO;
import com.bradevan.safe.dto.ThemeImportDTO;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.ChangeLogSyncServiceImpl;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.StrategicThemeService;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.BaseItemView;
import com.bradevan.safe.vos.StrategicThemeView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this class as a REST controller, so each handler's return value is serialized
 * into the response body. The class-level mapping prefixes every path below with /objective, so
 * for example update-objective is reached at /objective/update-objective.
 */
@RestController
@RequestMapping("/objective")
public class ObjectiveController {
	/**
	 * Shared logger for every handler. Most catch blocks log the full trace from
	 * StringUtils.getTraceString at error level, while the workflow and custom-view option
	 * handlers log at debug level only.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveController.class);
	/**
	 * Field-injected by Spring. objectiveService receives almost every request and holds the
	 * objective logic, so the handlers here mostly translate its results and exceptions into HTTP
	 * responses.
	 */
	@Autowired
	private ObjectiveService objectiveService;
	/**
	 * Used only by getWsBoards to list the sessions belonging to a workspace.
	 */
	@Autowired
	private SessionRepository sessionRepository;
	/**
	 * Read directly by getObjectivePermissions to fetch a session's module configuration without
	 * going through objectiveService.
	 */
	@Autowired
	private ModuleConfigurationRepository moduleConfigurationRepository;
	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;
	/**
	 * Connection settings handed to MongoSyncUtils.retrieveData when loadOldStateObjectives reads
	 * the stored old state of a board.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	/**
	 * Performs the item resync behind /rsync-all-item-types. Its boolean result decides whether
	 * that handler pauses before replying.
	 */
	@Autowired
	private ChangeLogSyncServiceImpl changeLogServiceImpl;
	/**
	 * Target of the create, update and delete calls for theme types and theme priorities, chosen
	 * by processOption and its two helpers.
	 */
	@Autowired
	private StrategicThemeService strategicThemeService;
	
	/**
	 * Written to only from the export worker thread when an export fails, so a client following
	 * the export by requestId still receives a completed response that carries the error.
	 */
	@Autowired
	private PushResponseRepository pushResponseRepository;

	/**
	 * Receives the single score event that scoreAiObjectives builds after an AI objective save.
	 */
	@Autowired
	private LangfuseService langfuseService;

	
	/*
	 * Method is used to create the objective group in session
	 */
	@RequestMapping(value = "/update-objective", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createObjectiveGroup(@RequestBody BaseItem baseItem) {
		// Returns whatever group object the service produces from the posted BaseItem. Any
		// exception, whatever its cause, is reported as 400 with a null body.
		try {
			BaseItem objectiveGroup = objectiveService.createObjectiveGroup(baseItem);
			return ResponseEntity.status(HttpStatus.OK).body(objectiveGroup);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/*
	 * Method is used to get the list of all objective groups in session
	 */
	@RequestMapping(value = "/get-objective-groups-list-by-object-id", method = RequestMethod.POST)
	public ResponseEntity<Object> loadObjectiveGroupsBySessionId(@RequestBody HashMap<String, Object> requestBody) {
		// The map is created before the try so the catch block has somewhere to put the exception.
		// On success it is replaced wholesale by the service's map, so the response keys are the
		// service's own.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.loadObjectivesListByObjectId(requestBody);
		} catch (Exception e) {
			// The exception object itself is stored under kendisError and serialized with the 500
			// response. The same pattern repeats in many handlers below.
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	/**
	 * No HTTP method is given, so this path answers any method. The body is taken as a raw string
	 * and parsed here with Gson rather than bound by Spring.
	 */
	@RequestMapping(value = "/get-objectives-and-kr")
	public ResponseEntity<Object> getObjectives(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			// The anonymous TypeToken subclass keeps the generic type HashMap<String, Object> at
			// runtime, so Gson builds that map type instead of guessing one.
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			// Gson maps untyped JSON numbers to Double, so a body such as {"limit": 5} reaches the
			// service with 5.0. Nested objects arrive as maps and arrays arrive as lists.
			HashMap<String, Object> params = g.fromJson(payload, T.getType());
			responseJson = objectiveService.getAllObjectivesAndKR(params);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to get the list of all objective groups in session.
	 */
	@RequestMapping(value = "/get-objective-groups-list-by-session-id/{id}/{requestId}/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadObjectiveGroupsBySessionId(@PathVariable("id") String sessionId,
			@PathVariable("requestId") String requestId, @PathVariable("sessionBoardId") String sessionBoardId) {
		// This overloads the POST handler of the same name, but here all three ids come from the
		// path. A request to .../s1/r1/b1 passes s1, r1 and b1 to the service in that order.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.loadObjectivesListBySessionId(sessionId, requestId, sessionBoardId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Serves objectives for one session as plain JSON. It accepts the raw query string as extra
	 * input, and on any failure it returns an empty list with 400.
	 */
	@RequestMapping(value = "/get-objective-json/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadObjectiveJson(HttpServletRequest request, @PathVariable("id") String sessionId) {
		try {
			List<Session> sessions = new ArrayList<>();
			// A Session built from just the path id is wrapped in a one-element list. This lets
			// the same fetch path that accepts many sessions serve a single one.
			Session s = new Session(sessionId);
			sessions.add(s);
			// getParameterMap maps each query name to an array of values, so ?type=a&type=b gives
			// type -> [a, b]. The two nulls fill the service's other parameters.
			return new ResponseEntity<Object>(
					objectiveService.fetchObjectivesForApi(sessions, null, null, request.getParameterMap()),
					HttpStatus.OK);
		} catch (Exception ex) {
			// Failure still sends an array body (empty), so clients that expect a list keep
			// receiving one.
			return new ResponseEntity<Object>(new ArrayList<BaseItem>(), HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Returns the session's objectives with their linked items trimmed by the service. Errors
	 * follow the kendisError/500 convention.
	 */
	@RequestMapping(value = "/get-objective-groups-list-by-session-id-with-link-item-ids/{sessionId}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadObjectiveGroupsBySessionIdWithLinkItemIds(
			@PathVariable("sessionId") String sessionId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.getObjectivesWithTrimedLinkedItems(sessionId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to fetch the stored old state of the objectives of a session board
	 */
	@RequestMapping(value = "/load-old-state-objectives/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadOldStateObjectives(@PathVariable("sessionBoardId") String sessionBoardId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The stored value is looked up under "old_state_objectives_" plus the board id, so
			// board b7 reads old_state_objectives_b7. Whatever the lookup yields, including
			// nothing, is returned under old_state_objectives.
			responseJson.put("old_state_objectives",
					MongoSyncUtils.retrieveData("old_state_objectives_" + sessionBoardId, mongoConfig));
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	/*
	 * Method is used to get the list of all objective groups data for board
	 */
	@RequestMapping(value = "/load-objective-groups-data", method = RequestMethod.POST)
	public ResponseEntity<Object> loadObjectivesGroupData(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The whole request map goes to the service unchanged, and which keys it reads is
			// decided there.
			responseJson = objectiveService.loadObjectivesGroupData(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to get an objective in session by passing the objective id
	 */
	@RequestMapping(value = "/get-objective-by-id", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> loadObjectiveById(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The objective id and any other lookup keys are read by the service from the body
			// map. This handler only adds the status mapping.
			responseJson = objectiveService.loadObjectivesId(requestBody);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("kendisError", e);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to get a list of objectives in session
	 */
	@RequestMapping(value = "/get-objective-by-ids", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> loadObjectivesByIds(@RequestBody HashMap<String, Object> requestBody)
			throws Exception {
		// The method declares throws Exception, but the catch handles every exception from the
		// service, so callers see 500 with kendisError rather than a propagated error.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.loadObjectivesByIds(requestBody);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("kendisError", e);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to get the objective groups of a solution
	 */
	@RequestMapping(value = "/get-objective-groups-list-by-solution-id/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadObjectiveGroupsBySolutionId(@PathVariable("id") String solutionId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Unlike the session variants above, the path carries only the solution id.
			responseJson = objectiveService.loadObjectivesListBySolutionId(solutionId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("kendisError", e);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * returns the template for objectives
	 */
	@RequestMapping(value = "/templateForObjectives", method = RequestMethod.GET)
	public ResponseEntity<Object> loadObjectivesTemplate() {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Takes no input at all; the template comes entirely from the service.
			responseJson = objectiveService.loadObjectivesTemplate();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("kendisError", e);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/*
	 * Method is used to delete an objective group and its relations in session
	 */
	@RequestMapping(value = "/delete-objective", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteObjectiveGroup(@RequestBody HashMap<String, String> requestBody) {
		try {
			// The response carries no body either way. Only the status tells the client whether
			// the delete, together with its relations, went through.
			objectiveService.deleteObjectiveById(requestBody);
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/*
	 * Method is used to unlink an objective from an objective group in session
	 */
	@RequestMapping(value = "/unlink-objective", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeObjectiveRelation(@RequestBody HashMap<String, String> requestBody) {
		try {
			// Like the delete above, this answers with status only: 200 on success, 500 on any
			// exception.
			objectiveService.removeObjectiveRelation(requestBody);
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/*
	 * Method is used to unlink an objectivegroup and its objectives from the session board
	 */
	@RequestMapping(value = "/unlink-objective-from-session", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeObjectiveRelationFromSession(
			@RequestBody HashMap<String, String> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Unlike the plain unlink above, this variant passes the service's result map back to
			// the client on success.
			responseJson = objectiveService.removeObjectiveRelationFromSession(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("kendisError", e);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/*
	 * Module to retrive all linked items to this objective
	 */
	@RequestMapping(value = "/fetch-linked-items/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> fetchLinkedItems(@PathVariable("id") String id) {
		try {
			// The returned BaseItem is the objective with its linked items as the service
			// assembles them. Failure gives 500 with no body.
			BaseItem baseItem = objectiveService.fetchLinkedItemsForObjective(id);
			return new ResponseEntity<>(baseItem, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * return boolean whether an objective has linked backlog items
	 */

	@RequestMapping(value = "/is-backlog-item-linked/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> isBackLogItemLinked(@PathVariable("id") String objId) {
		try {
			// The Boolean is serialized as a bare true or false body.
			Boolean isBackLogItemLinked = objectiveService.isBackLogItemLinked(objId);
			return new ResponseEntity<Object>(isBackLogItemLinked, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Controller for OKR toggle
	 */
	@RequestMapping(value = "/enableOkr", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableOkr(@RequestBody Session body) {
		try {
			 // Echoes back the session that the service returns after applying the OKR toggle
			 // carried by the posted Session.
			 Session session = objectiveService.enableOkr(body);
			 return new ResponseEntity<Object>(session, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
	}
	
	@RequestMapping(value = "/enableOkrForSolution", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableOkrForSolution(@RequestBody SolutionBoard body) {
		try {
			// Same toggle as enableOkr, but for a SolutionBoard body; the board the service
			// returns is sent back.
			SolutionBoard solutionBoard = objectiveService.enableOkrForSolution(body);
			return new ResponseEntity<Object>(solutionBoard, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Controller for UnCommitted Objectives toggle
	 */
	@RequestMapping(value = "/enableUncommittedObj", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableUncommittedObj(@RequestBody Session body) {
		try {
			 // Echoes back the session the service returns after applying the
			 // uncommitted-objectives toggle from the posted body.
			 Session session = objectiveService.enableUncommittedObj(body);
			 return new ResponseEntity<Object>(session, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
	}
	
	@RequestMapping(value = "/enableUncommittedObjForSolution", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableUncommittedObjForSolution(@RequestBody SolutionBoard body) {
		try {
			// Solution-board counterpart of enableUncommittedObj; the board the service returns is
			// sent back unchanged.
			SolutionBoard solutionBoard = objectiveService.enableUncommittedObjForSolution(body); 
			 return new ResponseEntity<Object>(solutionBoard, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
	}
	

	/**
	 * Module to retrive modal edit template for the Objectives
	 */

	@RequestMapping(value = "/get-objective-modal-template/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveEditModalTemplate(@PathVariable String sessionId) {
		HashMap<String, Object> jsonResponse = new HashMap<>();
		try {
			// The template is built for the session id taken from the path. Failure gives 500 with
			// no body.
			jsonResponse = objectiveService.getObjectiveEditModalTemplate(sessionId);
			return new ResponseEntity<>(jsonResponse, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Get custom view workflow
	 */

	@RequestMapping(value = "/cv/get-workflows", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveCustomViewWorkflow() {
		HashMap<String, Object> jsonResponse = new HashMap<>();
		try {
			// Failures here are logged at debug level, unlike most handlers, so they do not appear
			// in error-level logs.
			jsonResponse = objectiveService.getDefaultCustomViewWorkFlow();
		} catch (Exception e) {
			LOGGER.debug(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);
	}
	
	/**
	 * Get portfolio workflow
	 */

	@RequestMapping(value = "/cv/get-portfolio-workflows", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPortfolioWorkflow() {
		try {
			 // Takes no input; the portfolio workflow comes entirely from the service, and a
			 // failure is logged at debug level with 500.
			 HashMap<String, Object> jsonResponse = objectiveService.getDefaultPortfolioWorkFlow();
			 return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.debug(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Save Options for a certain type
	 */

	@RequestMapping(value = "/cv/save-options", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveCustomViewOptions(@RequestBody HashMap<String, Object> request) {
		try {
			// Both selectors are cast to String. A non-string value, such as a number, makes the
			// cast throw, which ends in the catch with 500.
			String optionType = (String) request.get("optionType");
			String option = (String) request.get("option");
			
			// Missing or invalid selectors get 200 with success false and reason "option missing"
			// rather than an error status, so clients have to check the success flag.
			if (!PropertyValidator.isValid(optionType) || !PropertyValidator.isValid(option)) {
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put("success", false);
				errorResponse.put("reason", "option missing");
				return ResponseEntity.ok(errorResponse);
			}
			
			 // The whole request is forwarded, not just the two selectors, so the theme service
			 // can read its own fields from it.
			 HashMap<String, Object> jsonResponse = processOption(optionType, option, request);
			 return ResponseEntity.ok(jsonResponse);
		} catch (Exception e) {
			LOGGER.debug(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Routes on optionType: "themeType" goes to handleThemeType, "themePriority" goes to
	 * handleThemePriority, and anything else yields success false with reason "invalid
	 * optionType". For example, optionType themePriority with option delete ends in
	 * strategicThemeService.deleteThemePriority(request).
	 */
	private HashMap<String, Object> processOption(String optionType, String option, HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		
		if ("themeType".equals(optionType)) {
			response = handleThemeType(option, request);
		} else if ("themePriority".equals(optionType)) {
			response = handleThemePriority(option, request);
		} else {
			response.put("success", false);
			response.put("reason", "invalid optionType");
		}
		
		return response;
	}
	
	/**
	 * Maps option "create", "update" and "delete" to the matching theme type service call. The
	 * comparisons are exact and case-sensitive, so "Create" falls through to the "invalid option"
	 * reply.
	 */
	private HashMap<String, Object> handleThemeType(String option, HashMap<String, Object> request) throws Exception {
		if ("create".equals(option)) {
			return strategicThemeService.createThemeType(request);
		} else if ("update".equals(option)) {
			return strategicThemeService.editThemeType(request);
		} else if ("delete".equals(option)) {
			return strategicThemeService.deleteThemeType(request);
		} else {
			HashMap<String, Object> response = new HashMap<>();
			response.put("success", false);
			response.put("reason", "invalid option");
			return response;
		}
	}
	
	/**
	 * Same three-way routing as handleThemeType, applied to theme priorities. Service exceptions
	 * propagate up to saveCustomViewOptions, which answers 500.
	 */
	private HashMap<String, Object> handleThemePriority(String option, HashMap<String, Object> request) throws Exception {
		if ("create".equals(option)) {
			return strategicThemeService.createThemePriority(request);
		} else if ("update".equals(option)) {
			return strategicThemeService.editThemePriority(request);
		} else if ("delete".equals(option)) {
			return strategicThemeService.deleteThemePriority(request);
		} else {
			HashMap<String, Object> response = new HashMap<>();
			response.put("success", false);
			response.put("reason", "invalid option");
			return response;
		}
	}

	/**
	 * Update Menu Permission By Session Id
	 */

	@RequestMapping(value = "/updateMenuPermissionBySessionId", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateMenuPermissionBySessionId(@RequestBody HashMap<String, String> body) {
		// The local map is typed with ModuleConfiguration keys to match the service's declared
		// return type. It is replaced by the service's result before being returned.
		HashMap<ModuleConfiguration, Object> jsonResponse = new HashMap<>();
		try {
			jsonResponse = objectiveService.updateMenuPermissionBySessionId(body);
			return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Update Column Settings
	 */

	@RequestMapping(value = "/updateColumnSettings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateColumnSettings (@RequestBody HashMap<String, Object> body) {
		try {
			// The posted settings map goes to the service as is, and its result map is returned
			// with 200.
			HashMap<String, Object> jsonResponse = objectiveService.updateColumnSettings(body);
			return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Save Weights of Okr
	 */
	@RequestMapping(value = "/save-obj-okr-weights", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveWeightsOfOkr(@RequestBody HashMap<String, Object> requestBody) throws Exception {
		try {
			// Weights for objectives and key results are read by the service from the body.
			// Failure gives 500 with no body.
			HashMap<String, Object> response = objectiveService.saveWeightsOfObjAndOkr(requestBody);
			return new ResponseEntity<Object>(response, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Link teams and group
	 */
	@RequestMapping(value = "/link-to-teams-and-groups", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkToTeamsAndGroups(@RequestBody HashMap<String, Object> requestBody) {
		try {
			// The team and group links to create are read by the service from the body, and its
			// result map is returned.
			HashMap<String, Object> response = objectiveService.linkToTeamsAndGroups(requestBody);
			return new ResponseEntity<Object>(response, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Update objective groups
	 */
	@RequestMapping(value = "/update-objective-groups", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateObjectiveGroups(@RequestBody HashMap<String, String> requestBody) {
		try {
			// Returns the list of groups the service updated from the string map. Failure gives
			// 400 with a null body.
			List<BaseItem> updatedGroupsList = objectiveService.updateObjectiveGroupsByIds(requestBody);
			return ResponseEntity.status(HttpStatus.OK).body(updatedGroupsList);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/*
	 * Method is used to update objectives and their links in the
	 * base_items collection
	 */
	@RequestMapping(value = "/update-base-item-links-of-base-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateBaseItemLinksOfBaseItems(@RequestBody HashMap<String, Object> requestBody) {
		try {
			// The response is the single BaseItem that fetchBaseItemsForObjective produces from
			// the body, after the service has updated the links.
			BaseItem baseItem = objectiveService.fetchBaseItemsForObjective(requestBody);
			return new ResponseEntity<Object>(baseItem, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/export-report", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> exportReport(@RequestBody HashMap<String, Object> requestBody){
		try {
			// The report data map comes back as the body with 200. Any failure gives 400 with a
			// null body.
			HashMap<String, Object> data = objectiveService.exportReport(requestBody);
			return ResponseEntity.status(HttpStatus.OK).body(data);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get-calculation-of-board-groups", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> calculateObjectiveGroupsCompletionForPiBoard(@RequestBody HashMap<String, Object> requestBody){
		try {
			// Completion figures for the board's objective groups are computed by the service from
			// the body and returned as its map.
			HashMap<String, Object> data = objectiveService.calculateObjectiveGroupsCompletionForPiBoard(requestBody);
			return ResponseEntity.status(HttpStatus.OK).body(data);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get-objective-groups-by-item-id", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveGroupsByItemId(@RequestBody HashMap<String, String> requestBody) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			// Keys missing from the body come back as null and are passed on as null. Which of
			// itemId, jiraKey or tfsId the service actually uses is decided there.
			String sessionId = requestBody.get("sessionId");
			String itemId = requestBody.get("itemId");
			String jiraKey = requestBody.get("jiraKey");
			String tfsId = requestBody.get("tfsId");

			responseJson = objectiveService.loadObjectivesListBySessionIdAndItemId(sessionId, itemId, jiraKey, tfsId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get-old-state-objective-groups-by-item-id", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getOldStateObjectiveGroupsByItemId(@RequestBody HashMap<String, String> requestBody) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			// Adds sessionBoardId to the same lookup, so the groups come from that board's stored
			// old state rather than the current one.
			String sessionId = requestBody.get("sessionId");
			String sessionBoardId = requestBody.get("sessionBoardId");
			String itemId = requestBody.get("itemId");
			String jiraKey = requestBody.get("jiraKey");
			String tfsId = requestBody.get("tfsId");

			responseJson = objectiveService.loadOldStateObjectivesListBySessionIdAndItemId(sessionId, sessionBoardId, itemId, jiraKey, tfsId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	// Returns the objectives related menu options stored for the session id.
	@RequestMapping(value = "/get-objective-permissions/{sessionId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getObjectivePermissions(@PathVariable("sessionId") String sessionId) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			// Reads the repository directly, with no service step. Whatever it returns for the
			// session, including nothing for an unknown id, goes under objectiveMenuOptions.
			ModuleConfiguration objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(sessionId);
			responseJson.put("objectiveMenuOptions", objectiveMenuPermission);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	
	/*
	 * Method is used to validate objective parent links
	 */
	@RequestMapping(value = "/check-okr-parent-links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> checkOkrParentLinks(@RequestBody HashMap<String, Object> requestBody) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			
			// The posted links are checked by the service, and its map of results is returned.
			// Failure gives 400 with a null body.
			responseJson = objectiveService.checkOkrParentLinks(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
			
	}

	@RequestMapping(value = "/get-objective-groups-by-ws-id/{wsId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveGroupsByWsId(@PathVariable("wsId") String wsId) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			// Lists objective groups by workspace id from the path. Failure gives 400 with a null
			// body.
			responseJson = objectiveService.loadObjectivesListByWsId(wsId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save-relationships", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRelationships(@RequestBody HashMap<String, Object> requestBody) {
		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			// The relationships to store are read by the service from the body, and its result map
			// is returned with 200.
			responseJson = objectiveService.saveRelationships(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get-objective-relation-details/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveRelationDetails(@PathVariable("id") String objId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Relation details of one objective, keyed by the path id. Errors follow the
			// kendisError/500 convention.
			responseJson = objectiveService.loadObjectiveRelationDetails(objId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	

	@RequestMapping(value = "/get-linked-okrs/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinkedOkrs(@PathVariable("id") String objId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Key results linked to the objective with the path id, as collected by the service.
			responseJson = objectiveService.getLinkedOkrs(objId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * get all Boards associated in workspace/PortfolioBoard
	 */
	@RequestMapping(value = "/fetch-workspace-boards/{wsId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWsBoards(@PathVariable("wsId") String wsId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Filters the sessions by workspace id and row status 0, and returns the list under
			// the key sessions.
			List<Session> sessions = sessionRepository.findByWorkSpaceIdAndRowStatus(wsId, 0);
			responseJson.put("sessions", sessions);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/fetch-prioritized/{sessionId}/{isObjListingView}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPrioritizedObjectives(@PathVariable("sessionId") String sessionId, @PathVariable("isObjListingView") Boolean isObjListingView) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Spring converts isObjListingView from the path text to Boolean, so true or false
			// bind. Text that cannot be converted fails before this method runs.
			responseJson = objectiveService.getPrioritizedObjectives(sessionId, isObjListingView);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/link-to-global-kr", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkPIObjectivesToGlobalKR(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Links PI objectives to a global key result as described in the body, and returns the
			// service's map.
			responseJson = objectiveService.linkPIObjectivesToGlobalKR(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/calculate-progress-for-select-groups", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> calculateCompletionForSelectGroups(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Progress is computed only for the groups the body selects, and the service's map is
			// returned unchanged.
			responseJson = objectiveService.calculateCompletionForSelectGroups(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/linked-items-leaf-rollup", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> calculateLinkedItemsLeafRollup(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The leaf rollup of linked items is computed per group by the service and returned as
			// its map.
			responseJson = objectiveService.calculateLinkedItemsLeafRollupForGroups(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-objectives-of-group", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getObjectivesOfGroup(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Objectives of the group chosen in the body, as the service selects them.
			responseJson = objectiveService.getObjectivesOfSelectedGroup(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-objective-groups-with-objectives-count", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getObjectivesGroupsWithLinkedItems(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			@SuppressWarnings("unchecked")
			List<String> groupIds = (List<String>) requestBody.get("groupIds");
			// Only a missing or null groupIds is rejected with 400. An empty list passes through
			// to the service.
			if(groupIds == null) {
				responseJson.put("kendisError", "Group Ids are missing");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			// The service's counts are nested under the key data rather than returned as the whole
			// body.
			responseJson.put("data", objectiveService.getObjectiveGroupLinkedObjectivesCount(groupIds));
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Save custom view
	 */
	@RequestMapping(value = "/cv/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveCustomView(@RequestBody ObjectiveCustomView objectiveCustomView) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The posted ObjectiveCustomView is bound by Spring and saved by the service, whose
			// map is returned.
			responseJson = objectiveService.cvSave(objectiveCustomView);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@ResponseBody
	@PostMapping("/cv/edit")
	public ResponseEntity<Object> editCustomView(@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			// On failure the reply carries success false instead of kendisError, matching
			// editBaseItem below.
			responseJson = objectiveService.editCustomView(requestBody);
		} catch (Exception e) {
			responseJson.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@ResponseBody
	@PostMapping("/baseItem/edit")
	public ResponseEntity<Object> editBaseItem(@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			// The fields to change are read by the service from the body. Any exception gives
			// success false with 500.
			responseJson = objectiveService.editBaseItem(requestBody);
		} catch (Exception e) {
			responseJson.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * get all custom view
	 */
	@RequestMapping(value = "/cv/all", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAllCustomView(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.cvGetAll(requestBody);
			// Only a List value is projected through StrategicThemeView.fromAll. Any other value
			// under views is left exactly as the service gave it.
			Object views = responseJson.get("views");
			if (views instanceof List<?>) {
				responseJson.put("views", StrategicThemeView.fromAll((List<ObjectiveCustomView>) views));
			}
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Spring prefers literal paths over templates, so /cv/all, /cv/multiple and /cv/save reach
	 * their own handlers rather than this one with those words taken as the id.
	 */
	@RequestMapping(value = "/cv/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAllCustomView(@PathVariable String id) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.cvGetById(id);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/cv/multiple", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAllCustomView(@RequestBody List<String> ids) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.cvGetByIdIn(ids);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Archieve custom view
	 */
	@RequestMapping(value = "/cv/archieveView", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archieveACustomView(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The view to archive and any options are read by the service from the body.
			responseJson = objectiveService.cvArchieveCustomView(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	/**
	 * Link groups to custom view 
	 */
	@RequestMapping(value = "/cv/link-groups-to-view", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkGroupsToCustomView(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The groups to link and the target view are read by the service from the body, and
			// its map is returned.
			responseJson = objectiveService.cvLinkGroupsToCustomView(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	/**
	 * Change favourite state of Custom View
	 */
	@RequestMapping(value = "/cv/mark-favourite/{id}")
	@ResponseBody
	public ResponseEntity<Object> markCustomViewFavourite(@PathVariable String id, @RequestBody HashMap<String, Object> requestBody) {
		// No HTTP method is set on this mapping, so any method reaches it. The view id comes from
		// the path and the favourite details from the body.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.cvMarkViewFavourite(id, requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	/**
	 * This mapping also declares no HTTP method, so the sort accepts any method that carries a
	 * JSON body.
	 */
	@RequestMapping(value = "/cv/sort-custom-view")
	@ResponseBody
	public ResponseEntity<Object> sortCustomView(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.cvSortCustomView(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-by-search-query", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getObjectivesBySearchQuery(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The search criteria are read by the service from the body, and the matching
			// objectives come back in its map.
			responseJson = objectiveService.getObjectivesBySearchQuery(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	/**
	 * A PATCH with no body or parameters; everything the update needs is decided inside the
	 * service.
	 */
	@RequestMapping(value = "/update-kr-template", method = RequestMethod.PATCH)
	@ResponseBody
	public ResponseEntity<Object> updateKrTemplate() {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = objectiveService.updateKrTemplate();
		}catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/update-base-item-link-sequence", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateBaseItemLinkSequence(@RequestBody HashMap<String, Object>requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The new link order is read by the service from the body, and its result map is
			// returned.
			responseJson = objectiveService.updateBaseItemLinkSequence(requestBody);
		}catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/create-objectives-by-ai", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveObjectivesByAi(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// The save runs first. Scoring then reads the saved objectives the service placed in
			// responseJson, so a score is sent only when that map carries savedObjectives.
			responseJson = objectiveService.saveObjectivesByAi(requestBody);
			scoreAiObjectives(requestBody, responseJson);
		}catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@PostMapping("/create-timeseries-data-okrs")
	public ResponseEntity<Object> createTimeSeriesDataForOKRWidgets(@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<>();
		try {
			// When the body fails PropertyValidator.isValid, nothing is created and the reply is
			// still 200 with an empty map.
			if (PropertyValidator.isValid(requestBody)) {
				result = objectiveService.createDataForOKRsProgress(requestBody);
			}
			return ResponseEntity.ok(result);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PostMapping("/rsync-all-item-types")
	public ResponseEntity<Object> reSyncItems(@RequestBody HashMap<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<>();
		try {
			if(PropertyValidator.isValid(requestBody)) {
				// The whole body is handed to the resync. Only its boolean outcome reaches the
				// client, under isReSyncDone.
				boolean isReSyncDone = this.changeLogServiceImpl.reSyncOKRItems(requestBody);
				if (isReSyncDone) {
					// After a reported successful resync, the request thread waits 3000 ms before
					// replying. A false result replies at once.
					Thread.sleep(3000);
				}
				result.put("isReSyncDone", isReSyncDone);
				return new ResponseEntity<>(result, HttpStatus.OK);
			}
			// A body that fails validation gets 400 with no content.
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
 		} catch (Exception e) {
 			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
	}
	
	@GetMapping("/get-custom-view-id-by-key/{key}")
	public ResponseEntity<String> getCustomViewIdByKey(@PathVariable String key) {
		
		
		try {
			ObjectiveCustomView customView = this.objectiveService.getCustomViewIdByKey(key);
			// A null view means no match for the key and gives 404. Otherwise only the id string
			// is returned, not the view.
			if(customView == null) {
				return ResponseEntity.notFound().build();
			}
			return ResponseEntity.ok(customView.getId());
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	

	/*
	 * Method to export themes asynchronously; failures are reported through a PushResponse
	 */
	@RequestMapping(value = "/export-theme", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> exportTheme(@RequestBody final HashMap<String, Object> requestBody) {

		try {

			// Read before the thread starts so the same id is both returned to the client and used
			// by the worker. A missing key gives null, while a non-string value makes the cast
			// throw and lands in the outer catch as 400.
			final String requestId = (String) requestBody.get("requestId");

			// Start async processing - don't wait for completion!
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on a fresh thread started for each request, outside the request's own
					// handling, so the client gets its reply before the export finishes.
					try {
						objectiveService.exportTheme(requestBody, requestId);
					} catch (Exception e) {
						LOGGER.error("Error in async export theme: " + StringUtils.getTraceString(e));
						// Send error response to PushResponse so UI knows
						try {
							// The failure is saved as a completed PushResponse under the same
							// requestId, with content type String. This lets whoever follows that
							// id see the export end.
							PushResponse errorResponse = new PushResponse();
							errorResponse.setRequestId(requestId);
							errorResponse.setResponseCompleted(true);
							// Gson.toJson quotes and escapes the message, so an error text that
							// contains quotes still yields valid JSON. For example, {"error":
							// "Export failed: bad \"x\""}.
							errorResponse.setContent("{\"error\": " + new Gson().toJson("Export failed: " + e.getMessage()) + "}");
							errorResponse.setContentType("String");
							pushResponseRepository.save(errorResponse);
						} catch (Exception ex) {
							// If saving the error record also fails, the second exception is only
							// logged and nothing further is recorded for the request.
							LOGGER.error(
									"Failed to send error response: " + StringUtils.getTraceString(ex));
						}
					}
				}
			}).start();

			// Return immediately without waiting for the export
			HashMap<String, Object> response = new HashMap<>();
			// The immediate reply carries status processing and the requestId the client uses to
			// follow the export.
			response.put("requestId", requestId);
			response.put("status", "processing");
			return ResponseEntity.status(HttpStatus.OK).body(response);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	@PostMapping("/export/cancel")
	@ResponseBody
	public ResponseEntity<Object> cancelExport(@RequestBody HashMap<String, Object> body) {
		try {
			final String requestId = (String) body.get("requestId");
			// Only a requestId that passes PropertyValidator.isValid is forwarded to
			// cancelObjectiveExport. The reply confirms the signal was sent, not that the export
			// has stopped.
			if (PropertyValidator.isValid(requestId)) {
				objectiveService.cancelObjectiveExport(requestId);
				HashMap<String, Object> resp = new HashMap<>();
				resp.put("message", "Cancellation signal sent");
				return ResponseEntity.ok(resp);
			}
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	/*
	 * Imports themes
	 */
	@RequestMapping(value = "/import-theme", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> importTheme(@RequestBody ThemeImportDTO importDTO) {
		HashMap<String, Object> response = new HashMap<>();

		try {
			// The posted ThemeImportDTO is bound by Spring and imported by the service, whose map
			// decides the status below.
			HashMap<String, Object> serviceResult = objectiveService.importTheme(importDTO);

			// A null result from the service is treated as a server failure and gets 500 with a
			// reason.
			if (serviceResult == null) {
				response.put("success", false);
				response.put("reason", "Import failed with empty response");
				return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
			}

			// Only a Boolean TRUE under success counts. A missing key, false, or the string "true"
			// all lead to 400 with the service's map as the body.
			boolean success = Boolean.TRUE.equals(serviceResult.get("success"));
			if (!success) {
				return new ResponseEntity<>(serviceResult, HttpStatus.BAD_REQUEST);
			}

			return new ResponseEntity<>(serviceResult, HttpStatus.OK);
		} catch (Exception e) {
			response.put("success", false);
			response.put("reason", "Unexpected error during import");
			response.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Import BV Values
	 *
	 * Always returns HTTP 200 (OK) and encodes success/error in response body.
	 *
	 * POST /objective/import-bv-values
	 *
	 * @param request BV import request
	 * @return BVImportResponseDTO with status and processing details (always 200
	 *         OK)
	 */
	@PostMapping("/import-bv-values")
	@ResponseBody
	public ResponseEntity<BVImportResponseDTO> importBVValues(@RequestBody BVImportRequestDTO request) {
		try {
			BVImportResponseDTO response = objectiveService.importBVValues(request);
			// A null DTO from the service is replaced with a failure DTO, so the body is never
			// empty.
			if (response == null) {
				BVImportResponseDTO errorResponse = new BVImportResponseDTO();
				errorResponse.setSuccess(false);
				errorResponse.setMessage("Import failed with empty response");
				return new ResponseEntity<>(errorResponse, HttpStatus.OK);
			}
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			BVImportResponseDTO errorResponse = new BVImportResponseDTO();
			errorResponse.setSuccess(false);
			// The exception message is appended to the reply text, so a null message shows up as
			// the word null.
			errorResponse.setMessage("Unexpected error during BV import: " + e.getMessage());
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(errorResponse, HttpStatus.OK);
		}
	}
	
	@GetMapping("/get-objective-groups-with-themes")
    public ResponseEntity<Object> getObjectiveGroupsWithThemes(@RequestParam List<String> themeIds) {
        try {
            // themeIds binds from repeated or comma-separated query values, so ?themeIds=a,b and
            // ?themeIds=a&themeIds=b both give [a, b]. The parameter is required, so leaving it
            // out fails binding with 400.
            return ResponseEntity.ok(objectiveService.getObjectiveGroupsWithThemes(themeIds));
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
	
	@PostMapping("/get-objectives-hierarchy")
    public ResponseEntity<Object> getObjectivesHierarchy(@RequestBody Map<String, Object> requestBody) {
        try {
            Map<String, Object> response = objectiveService.getObjectivesHierarchy(requestBody);
            // The service's map is edited in place before serialization, so BaseItem values under
            // themes go out in their BaseItemView form.
            projectHierarchyBaseItems(response);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
	
	// Replaces BaseItem values inside each theme map with their BaseItemView projection
	@SuppressWarnings("unchecked")
	private void projectHierarchyBaseItems(Map<String, Object> response){
		// Nothing changes when the response is null or its themes entry is not a map, so other
		// response shapes pass through untouched.
		if(response == null || !(response.get("themes") instanceof Map)) {
			return;
		}
		Map<String, Object> themes = (Map<String, Object>)response.get("themes");
		for (Object themeVal : themes.values()) {
			// Each theme value is expected to be a map of its own; values that are not maps are
			// skipped.
			if(!(themeVal instanceof Map)) {
				continue;
			}
			Map<String, Object> themeWithGroup = (Map<String, Object>)themeVal;
	        for (Map.Entry<String, Object> entry : themeWithGroup.entrySet()) {
	        	if(entry.getValue() instanceof BaseItem) {
	        		// setValue swaps the value in place without adding or removing keys, so
	        		// iterating the entry set stays valid. Only BaseItem values at this level are
	        		// replaced; BaseItems nested deeper are not.
	        		entry.setValue(BaseItemView.from((BaseItem)entry.getValue()));
	        	}
	        }
		}
	}
	
	 @PostMapping("/get-themes-progress")
	    public ResponseEntity<Object> getThemesProgress(@RequestBody Map<String, Object> requestBody) {
	        try {
	            // themeIds and the two date field ids are pulled out for the service, which also
	            // receives the full body. A non-list themeIds or a non-string date field id makes
	            // a cast fail, and the reply is 500.
	            List<String> themeIds = (List<String>) requestBody.get("themeIds");
	            String startDateFieldId = (String) requestBody.get("startDateFieldId");
	            String endDateFieldId = (String) requestBody.get("endDateFieldId");
	            return ResponseEntity.ok(objectiveService.getThemesProgress(themeIds, startDateFieldId, endDateFieldId,requestBody));
	        } catch (Exception e) {
	        	LOGGER.error(StringUtils.getTraceString(e));
	            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
	        }
	    }
	 
	 @PostMapping("/get-portfolio-objective")
	    public ResponseEntity<Object> getPortfolioObjective(@RequestBody Map<String,Object> requestBody) {
	        try {
	     
            // The whole body goes to the service, and its result is returned as is with 200.
            return ResponseEntity.ok(objectiveService.getPortfolioObjective(requestBody));
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
	 }
	 
	  
	 @PostMapping("/get-weekly-done-krs")
	    public ResponseEntity<Object> getWeeklyDoneKrs(@RequestBody Map<String,Object> requestBody) {
		 // Debug marker written on every call before the service runs, including calls that later
		 // fail.
		 LOGGER.debug("*********get-weekly-done-krs*********");
	        try {
           // The body is passed through, and the key results the service reports as done for the
           // week are returned unchanged.
           return ResponseEntity.ok(objectiveService.getWeeklyDoneKRs(requestBody));
         } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
	 }
	 
		/**
		 * Get BV Current Values
		 * 
		 * Retrieves current values for the requested objectives.
		 * 
		 * POST /objective/get-bv-current-values
		 * 
		 * @param request BV current values request
		 * @return BVCurrentValuesResponseDTO with current values
		 */
		@PostMapping("/get-bv-current-values")
		@ResponseBody
		public ResponseEntity<BVCurrentValuesResponseDTO> getBVCurrentValues(
		        @RequestBody BVCurrentValuesRequestDTO request) {
		    try {
		        BVCurrentValuesResponseDTO response = objectiveService.getBVCurrentValues(request);
		        // Unlike importBVValues, this handler maps outcomes to status codes: a null DTO
		        // gives 500 with a failure message.
		        if (response == null) {
		            BVCurrentValuesResponseDTO errorResponse = new BVCurrentValuesResponseDTO();
		            errorResponse.setSuccess(false);
		            errorResponse.setMessage("Error fetching current values: null response");
		            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		        }
		        
		        // A success flag that is false or null sends the service's own DTO back with 400.
		        if (!Boolean.TRUE.equals(response.getSuccess())) {
		            return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		        }
		        return new ResponseEntity<>(response, HttpStatus.OK);
		    } catch (Exception e) {
		        BVCurrentValuesResponseDTO errorResponse = new BVCurrentValuesResponseDTO();
		        errorResponse.setSuccess(false);
		        errorResponse.setMessage("Error fetching current values: " + e.getMessage());
		        LOGGER.error(StringUtils.getTraceString(e));
		        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		    }
		}
	

	/**
	 * Compares each saved objective with the AI's original text at the same index, and sends one
	 * score to langfuseService under the request's aiTraceId. It returns silently when there is no
	 * usable trace id, or no savedObjectives list, or an empty one. The score is named
	 * "user_saved" when no title or description changed and "modified_save" otherwise, with value
	 * 1.0 either way. For example, originals [{title:"Grow"}] with a saved title "Grow revenue"
	 * produce one title modification and the name modified_save.
	 */
	@SuppressWarnings("unchecked")
	private void scoreAiObjectives(HashMap<String, Object> requestBody, HashMap<String, Object> responseJson) {
		if (requestBody == null || responseJson == null) {
			return;
		}

		Object traceIdObj = requestBody.get("aiTraceId");
		// The trace id must be a String that passes PropertyValidator.isValid; anything else skips
		// scoring.
		if (!(traceIdObj instanceof String) || !PropertyValidator.isValid((String) traceIdObj)) {
			return;
		}

		String aiTraceId = (String) traceIdObj;
		Object savedObj = responseJson.get("savedObjectives");
		// savedObjectives is read from the service's response, so scoring depends on the service
		// placing the saved items there as a list.
		if (!(savedObj instanceof List)) {
			return;
		}

		List<?> savedObjectives = (List<?>) savedObj;
		if (savedObjectives.isEmpty()) {
			return;
		}

		// Extract original AI-generated content
		List<Map<String, String>> originals = new ArrayList<>();
		Object origRaw = requestBody.get("aiOriginalContent");
		if (origRaw instanceof List) {
			for (Object o : (List<?>) origRaw) {
				// An entry is added for every element, even those that are not maps, so originals
				// stays index-aligned with savedObjectives. Such an element leaves an empty map,
				// which compares as an empty title and description.
				Map<String, String> entry = new HashMap<>();
				if (o instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) o;
					Object t = map.get("title");
					Object d = map.get("description");
					if (t != null) {
						// Values are converted with toString, so a non-string title such as a
						// number is compared by its text.
						entry.put("title", t.toString());
					}
					if (d != null) {
						entry.put("description", d.toString());
					}
				}
				originals.add(entry);
			}
		}

		// Building and sending the score are guarded here, so a failure at this stage is only
		// logged and leaves the save response as the service built it.
		try {
			// Build per-objective diff information
			List<Map<String, Object>> objectiveDiffs = new ArrayList<>();
			List<String> allModifiedFields = new ArrayList<>();
			String firstTitle = null;

			for (int i = 0; i < savedObjectives.size(); i++) {
				Object item = savedObjectives.get(i);
				if (!(item instanceof BaseItem)) {
					// Non-BaseItem entries are skipped, but i still advances, so later objectives
					// keep matching the original at their own index.
					continue;
				}

				BaseItem obj = (BaseItem) item;
				if (firstTitle == null) {
					// The first BaseItem's title is passed to the score call. It stays null if no
					// entry was a BaseItem.
					firstTitle = obj.getTitle();
				}

				// Compare with original if available
				Map<String, String> original = i < originals.size() ? originals.get(i) : Collections.<String, String>emptyMap();

				// When there are fewer originals than saved items, the extra items compare against
				// an empty map, so any title or description that is not blank counts as modified.
				List<Map<String, String>> mods = new ArrayList<>();
				// Titles are compared after trimming, while descriptions go through
				// normalizeHtmlForCompare, so differences in markup alone are ignored.
				addModificationIfChanged(mods, "title", original.get("title"), obj.getTitle(), false);
				addModificationIfChanged(mods, "description", original.get("description"), obj.getDescription(), true);

				// Add to objective diffs
				Map<String, Object> entry = new HashMap<>();
				// Each diff entry carries the objective's key and saved title, with an empty
				// modifications list when nothing changed.
				entry.put("key", obj.getKey());
				entry.put("title", obj.getTitle());
				entry.put("modifications", mods);
				objectiveDiffs.add(entry);

				// Track all modified fields
				for (Map<String, String> m : mods) {
					String field = m.get("field");
					// allModifiedFields collects each field name once across all objectives, so at
					// most title and description appear, in the order first seen.
					if (field != null && !allModifiedFields.contains(field)) {
						allModifiedFields.add(field);
					}
				}
			}

			// Determine score name: user_saved without diffs, modified_save with diffs
			String scoreName = allModifiedFields.isEmpty() ? "user_saved" : "modified_save";

			// Build comprehensive score metadata with all diffs
			Map<String, Object> scoreMeta = new HashMap<>();
			// objectivesCount counts every element of savedObjectives, including any skipped
			// because they were not BaseItems.
			scoreMeta.put("objectivesCount", savedObjectives.size());
			scoreMeta.put("objectives", objectiveDiffs);
			// modifiedFields is added only when something changed, so a user_saved score carries
			// no such key.
			if (!allModifiedFields.isEmpty()) {
				scoreMeta.put("modifiedFields", allModifiedFields);
			}

			// Logs the chosen name, the count and the changed fields before the score is sent, so
			// the intent shows up in the log even if the send fails.
			LOGGER.info("Objective save score: name={} count={} modifiedFields={}", scoreName,
					savedObjectives.size(), allModifiedFields);

			// Single comprehensive score event with all diffs
			langfuseService.createScore(aiTraceId, scoreName, 1.0, firstTitle, scoreMeta);
		} catch (Exception e) {
			LOGGER.error("Error creating Langfuse score for objectives: {}", StringUtils.getTraceString(e));
		}
	}

	/**
	 * Adds one entry with field, original and saved when the normalized values differ. Null inputs
	 * become "" first, so null compared with "" or "   " counts as unchanged. For example, title "
	 * Grow " against "Grow" trims to equal and adds nothing, and description "<p>Ship v2</p>"
	 * against "Ship v2" normalizes to the same text and adds nothing.
	 */
	private void addModificationIfChanged(List<Map<String, String>> modifications, String field,
			String originalValue, String savedValue, boolean isHtml) {
		String orig = originalValue == null ? "" : originalValue;
		String saved = savedValue == null ? "" : savedValue;
		String origNorm = isHtml ? normalizeHtmlForCompare(orig) : orig.trim();
		String savedNorm = isHtml ? normalizeHtmlForCompare(saved) : saved.trim();

		if (!origNorm.equals(savedNorm)) {
			Map<String, String> entry = new HashMap<>();
			entry.put("field", field);
			// Use original values without truncation to capture full diffs
			entry.put("original", orig);
			entry.put("saved", saved);
			modifications.add(entry);
		}
	}

	/**
	 * Normalize HTML for comparison by converting common HTML tags to plain text
	 * and normalizing whitespace.
	 */
	private String normalizeHtmlForCompare(String html) {
		// Null or empty input gives "". Closing block tags and <br> become line breaks before the
		// generic tag strip, so "<p>a</p><p>b</p>" ends as "a b" rather than "ab". Entities are
		// decoded only after tags are stripped, so an encoded "&lt;b&gt;" survives as the literal
		// text "<b>". Example: "<p>Hi&nbsp;there</p><br/>x" becomes "Hi there\n\nx" and then "Hi
		// there x".
		if (html == null || html.isEmpty()) {
			return "";
		}

		// Convert common HTML tags to newlines/spaces
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n")
				.replaceAll("(?i)</p\\s*>", "\n")
				.replaceAll("(?i)</li\\s*>", "\n")
				.replaceAll("<[^>]+>", "")  // Remove all remaining HTML tags
				.replace("&nbsp;", " ")
				.replace("&amp;", "&")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&#39;", "'");

		// Normalize whitespace
		return text.replaceAll("\\s+", " ").trim();
	}


}
