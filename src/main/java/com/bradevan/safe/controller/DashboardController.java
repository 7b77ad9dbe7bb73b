/*
 * Serves the "/dashboard" REST API: dashboard create, update and delete, access roles and public
 * links, widget layout and sync, chart time series, and backlog item listings. Most handlers
 * unpack the request, call one DashboardService method and wrap the returned map or list, turning
 * any exception into a 500 with a null body or an empty 400. Many handlers parse raw JSON strings
 * with Gson into HashMap<String, Object>, so JSON numbers arrive as Double and nested objects as
 * LinkedTreeMap. retrieveItems and retrieveItemsData do real work here: they count items per
 * status, or filter a page of items and look up each item's teams, sprints, boards and child
 * estimates. Completion calculations run on a single-thread executor and hand their result to
 * onBackgroundTaskCompleted, which pushes it or stores it by request id.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.DashboardAccessRole;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.service.DashboardService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler catches its own exceptions and reports them in one of two ways: most pass-through
 * handlers answer 500 with a null body, while many Gson-parsing and query handlers answer an empty
 * 400 through ResponseEntity.badRequest().
 */
@RestController
@RequestMapping("/dashboard")
public class DashboardController {

	/**
	 * Service behind nearly every endpoint; handlers mostly hand it the request and wrap what it
	 * returns.
	 */
	@Autowired
	private DashboardService dashboardService;

	/**
	 * Supplies the release-train listing for fetchAllReleaseTrains from the parsed request body.
	 */
	@Autowired
	ReleaseTrainService releaseTrainService;

	/**
	 * Queried by release-train id in fetchAllReleaseTrainsFilters.
	 */
	@Autowired
	FilterCriteriaRepository filterCriteriaRepository;

	/**
	 * Provides the levelled item fetch in retrieveItems and the child-item lookup used to sum
	 * estimates in retrieveItemsData.
	 */
	@Autowired
	RTItemFetchService rtItemFetchService;

	/**
	 * Resolves status documents by id so retrieveItems can attach a title and category to each
	 * per-status count.
	 */
	@Autowired
	StatusRepository statusRepository;

	/**
	 * This repository and the four that follow serve the per-item lookup loop in
	 * retrieveItemsData; fetchAllReleaseTrains also lists all solution boards.
	 */
	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	/**
	 * Only used to generate the key for a newly created dashboard.
	 */
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/**
	 * Used directly only by fetchALMTFSMeta, to load a SessionBoard by its ObjectId.
	 */
	@Autowired
	MongoTemplate mongoTemplate;

	@Autowired
	Environment env;

	@Autowired
	AppConfig.MongoConfig mongoConfig;

	/**
	 * Every catch block logs the full trace text from StringUtils.getTraceString at error level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardController.class);

	/**
	 * Creates or updates depending on whether the body carries an id. A valid id sends the whole
	 * body to updateDashboard under that id; otherwise the dashboard is treated as new. An invalid
	 * body gets 400 with a null body before any service call.
	 */
	@RequestMapping(value = "/saveDashboard", method = RequestMethod.POST)
	public ResponseEntity<Object> saveDashboard(@RequestBody Dashboard dashboard) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (!PropertyValidator.isValid(dashboard)) {
				return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
			}
			if (PropertyValidator.isValid(dashboard.getId())) {
				result = dashboardService.updateDashboard(dashboard.getId(), dashboard);
			} else {
				// A new dashboard gets its owner from the logged-in user context and a key
				// generated with the prefix "DB" before saveDashboard runs, so the saved record
				// already carries both.
				dashboard.setOwner(UserContextUtil.getUserContext().getLoggedInUser());
				dashboard.setKey(customRepository.generateKey("DB"));
				result = dashboardService.saveDashboard(dashboard);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Passes the path id straight to the service. Unlike getDashboard there is no validity check,
	 * so the service decides what an empty or malformed id yields.
	 */
	@RequestMapping(value = "/deleteDashboard/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Object> deleteDashboard(@PathVariable("id") String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.deleteDashboard(dashboardId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Hands the raw request map to the service unchanged; the service decides which keys it reads.
	 */
	@RequestMapping(value = "/markFavoriteDashboard", method = RequestMethod.POST)
	public ResponseEntity<Object> markFavoriteDashboard(@RequestBody Map<String, Object> request) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.markFavoriteDashboard(request);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Lists all access roles of one dashboard, while the next endpoint returns only the calling
	 * user's role.
	 */
	@RequestMapping(value = "/getDashboardAccessRoles/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getDashboardAccessRoles(@PathVariable("id") String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.getDashboardAccessRoles(dashboardId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * getAllDashboardWidgets uses the same lookup to decide access, reading the user's role from
	 * the "userRole" key of this map.
	 */
	@RequestMapping(value = "/getUserDashboardAccessRole/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getUserDashboardAccessRole(@PathVariable("id") String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.getUserDashboardAccessRole(dashboardId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Creating, updating and deleting access roles are plain pass-throughs. Update takes the whole
	 * role object from the body rather than an id in the path.
	 */
	@RequestMapping(value = "/createDashboardAccessRole", method = RequestMethod.POST)
	public ResponseEntity<Object> createDashboardAccessRole(@RequestBody DashboardAccessRole dashboardAccessRole) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.createDashboardAccessRole(dashboardAccessRole);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/updateDashboardAccessRole", method = RequestMethod.POST)
	public ResponseEntity<Object> updateDashboardAccessRole(@RequestBody DashboardAccessRole dashboardAccessRole) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.updateDashboardAccessRole(dashboardAccessRole);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/deleteDashboardAccessRole/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Object> deleteDashboardAccessRole(@PathVariable("id") String dashboardAccessRoleId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.deleteDashboardAccessRole(dashboardAccessRoleId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The search text arrives as a path segment, so the client must encode any characters that are
	 * not valid in a URL path.
	 */
	@RequestMapping(value = "/searchUsersOrGroups/{query}", method = RequestMethod.GET)
	public ResponseEntity<Object> searchUsersOrGroups(@PathVariable("query") String query) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.searchUsersOrGroups(query);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The body binds to a concrete HashMap; both public-link endpoints forward to the service and
	 * return its map.
	 */
	@RequestMapping(value = "/createDashboardPublicLink", method = RequestMethod.POST)
	public ResponseEntity<Object> createDashboardPublicLink(@RequestBody HashMap<String, Object> request) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.createDashboardPublicLink(request);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/removeDashboardPublicLink/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> removeDashboardPublicLink(@PathVariable("id") String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			result = dashboardService.removeDashboardPublicLink(dashboardId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The service's return value is not used. The response holds success=true only when the call
	 * did not throw.
	 */
	@RequestMapping(value = "/updatePermissonForAll", method = RequestMethod.POST)
	public ResponseEntity<Object> updatePermissonForAll(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			dashboardService.updatePermissionForAll(map);
			result.put("success", true);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The body is JSON whose "widgets" property is itself a JSON string holding the widget array,
	 * e.g. {"widgets":"[{...},{...}]"}, so it is decoded twice: first into a map, then into
	 * List<Widget>. Sending "widgets" as a real array makes the String cast throw, which is
	 * answered with 500.
	 */
	@RequestMapping(value = "/updateWidgetGridPosition/{id}", method = RequestMethod.POST)
	public ResponseEntity<Object> updateWidgetGridPosition(@PathVariable("id") String dashboardId,
			@RequestBody String requestStr) {
		Map<String, Object> result = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());

			String widgetsJSON = (String) reqbody.get("widgets");

			TypeToken<List<Widget>> P = new TypeToken<List<Widget>>() {
			};
			List<Widget> widgets = g.fromJson(widgetsJSON, P.getType());
			result = dashboardService.saveWidgetGridPosition(dashboardId, widgets);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Returns the service's list rather than a map; the wildcard types leave the request keys to
	 * the service.
	 */
	@RequestMapping(value = "/get-item-compl-by-teams", method = RequestMethod.POST)
	public ResponseEntity<Object> getItemCompletionbyTeams(@RequestBody Map<?, ?> request) {
		List<?> result = new ArrayList<>();
		try {
			result = dashboardService.getItemCompletionbyTeams(request);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	/**
	 * Passing null for both type and values asks the service for its unfiltered listing; the
	 * sub-list endpoint below supplies both.
	 */
	@RequestMapping(value = "/getAllDashboards", method = RequestMethod.GET)
	public ResponseEntity<Object> getAllDashboards() {
		Map<String, Object> result = new HashMap<>();
		try {
			result = dashboardService.getAllDashboards(null, null);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Builds the value list for the service's filter from the path segments.
	 */
	@RequestMapping(value = "/sub-list/{type}/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getFilteredDashboards(@PathVariable("type") String type,
														@PathVariable("id") String id) {
		Map<String, Object> result = new HashMap<>();
		try {
			ArrayList<String> values = new ArrayList<>();
			// endsWith is called on the literal, so the test is true whenever type is any suffix
			// of "workSpaceKeys", e.g. "workSpaceKeys" or "Keys". In that case "-" goes first, so
			// type workSpaceKeys with id abc gives ["-", "abc"], and an invalid id gives just
			// ["-"].
			if ("workSpaceKeys".endsWith(type)) {
				values.add("-");
			}
			if (PropertyValidator.isValid(id)) {
				values.add(id);
			}
			result = dashboardService.getAllDashboards(type, values);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * An invalid id gets 400 with an empty map body rather than the null body used on errors.
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getDashboard(@PathVariable("id") String id) {
		Map<String, Object> result = new HashMap<>();
		try {
			if (!PropertyValidator.isValid(id)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}
			result = dashboardService.getDashboard(id);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The path id selects the record; any id inside the body is not consulted here.
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.PUT)
	public ResponseEntity<Object> updateDashboard(@PathVariable("id") String id, @RequestBody Dashboard dashboard) {
		Map<String, Object> result = new HashMap<>();
		try {
			if (!PropertyValidator.isValid(id)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}
			result = dashboardService.updateDashboard(id, dashboard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Both the path id and the widget body must pass PropertyValidator, otherwise the reply is 400
	 * with an empty map.
	 */
	@RequestMapping(value = "/{id}/widget/save", method = RequestMethod.POST)
	public ResponseEntity<Object> saveWidget(@PathVariable("id") String id, @RequestBody Widget widget) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (!PropertyValidator.isValid(id) || !PropertyValidator.isValid(widget)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}
			result = dashboardService.saveWidget(id, widget);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/widget/move", method = RequestMethod.POST)
	public ResponseEntity<Object> moveWidget(@RequestBody String request) {
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			Gson g = new Gson();
			g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());

			String widgetId = (String) requestBody.get("widgetId");
			// Gson maps untyped JSON numbers to Double, which is why sequence is cast to Double. A
			// sequence sent as a string such as "3" fails the cast, and the request ends in 500.
			Double sequence = (Double) requestBody.get("sequence");

			if (!PropertyValidator.isValid(widgetId) || !PropertyValidator.isValid(sequence)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}

			result = dashboardService.updateWidgetSequence(widgetId, sequence);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Only the dashboard id is validated; the widget body is forwarded as received.
	 */
	@RequestMapping(value = "/{id}/widget/delete", method = RequestMethod.POST)
	public ResponseEntity<Object> deleteWidget(@PathVariable("id") String dashboardId, @RequestBody Widget widget) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (!PropertyValidator.isValid(dashboardId)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}
			result = dashboardService.deleteWidget(dashboardId, widget);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/{id}/widget/deleteWidget", method = RequestMethod.POST)
	public ResponseEntity<Object> deleteWidgetById(@PathVariable("id") String dashboardId,
			@RequestBody String request) {
		Map<String, Object> result = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		// Parsing runs before the try block, so a malformed or empty body throws out of this
		// method instead of producing this handler's 500 response. The widget id itself is not
		// validated.
		HashMap<String, Object> requestBody = g.fromJson(request, T.getType());

		String widgetId = (String) requestBody.get("widgetId");
		try {
			if (!PropertyValidator.isValid(dashboardId)) {
				return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
			}
			result = dashboardService.deleteWidgetById(dashboardId, widgetId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Returns raw DBObject documents for the boards the service reports as accessible.
	 */
	@RequestMapping(value = "/get-board-listing", method = RequestMethod.GET)
	public ResponseEntity<Object> getPIBoardListing() {
		List<DBObject> allAccessibleBoards = new ArrayList<>();
		try {
			allAccessibleBoards = dashboardService.getAllAccessableBoards();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(allAccessibleBoards, HttpStatus.OK);
	}

	/**
	 * The path id is a board session id; the statuses come back as a plain list.
	 */
	@RequestMapping(value = "/get-status-listing/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getStatusListing(@PathVariable("id") String sessionId) {
		List<Status> allStatus = new ArrayList<>();
		try {
			allStatus = dashboardService.getAllAccessableBoardStatus(sessionId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(allStatus, HttpStatus.OK);
	}


	/**
	 * The path id is a session id; the service returns the advanced-criteria map for the flow
	 * diagram.
	 */
	@RequestMapping(value = "/get-cfd-advance-criteria/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getCFDAdvanceCriteria(@PathVariable("id") String sessionId) {
		Map<String, Object> advanceCriteria = new HashMap<>();
		try {
			advanceCriteria = dashboardService.getAdvanceCriteriaForCFD(sessionId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(advanceCriteria  , HttpStatus.OK);
	}


	/**
	 * The path id is a session id; the start and end dates come back in the service's map.
	 */
	@RequestMapping(value = "/get-start-end-date/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getStartEndDateofPI(@PathVariable("id") String sessionId) {
		Map<String, Object> result = new HashMap<>();
		try {
			result = dashboardService.getStartEndDateofPI(sessionId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * Release trains come from the service, given the parsed body. When the request has a valid
	 * "soltionBoards" query parameter, every solution board is added under the same key. Any
	 * failure, including malformed JSON, yields an empty 400.
	 */
	@RequestMapping(value = "/fetch-all-release-trains", method = RequestMethod.POST)
	public ResponseEntity<Object> fetchAllReleaseTrains(@RequestBody String request, HttpServletRequest params) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
			if (PropertyValidator.isValid(params.getParameter("soltionBoards"))) {
				responseJson.put("soltionBoards", solutionBoardRepository.findAll());
			}
			return ResponseEntity.ok(responseJson);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}

	@RequestMapping(value = "/create-timeseries-data", method = RequestMethod.POST)
	public ResponseEntity<Object> createTimeseriesDataForWidgets(@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// A new single-thread executor is created for each request; only the "Completion by
			// Teams" case submits work to it.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			String syncId = (String) requestBody.get("syncId");
			String widgetType = (String) requestBody.get("widgetType");
			// Dispatches on widgetType. A null value makes the switch throw NullPointerException,
			// which is caught below and answered with 400. An unknown type matches no case and
			// returns 200 with an empty map. Failures inside a case return 500 instead.
			switch (widgetType) {
			case "Cumulative Flow Diagram":
				try {
					result = dashboardService.createDataForCFD(requestBody);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			// These three widget types share one path: a non-null "groupBy" selects the timeline
			// variant, otherwise the time-flow chart is built. get-startendstatus-based-timeseries
			// applies the same rule.
			case "Time in Status":
			case "Lead Time Graph":
			case "Flow Time Graph": {
				try {
					if (requestBody.get("groupBy") != null) {
						result = dashboardService.createDataForFlowTimeLineGraph(requestBody);
					} else {
						result = dashboardService.createDataForTimeFlowChart(requestBody);
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			}
			case "Flow Efficiency Graph": {
				try {
					result = dashboardService.createDataForFlowEfficiencyChart(requestBody);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			}
			case "Flow Velocity Graph": {
				try {
					result = dashboardService.createDataForFlowVelocityChart(requestBody);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			}
			case "Flow Load Graph": {
				try {
					result = dashboardService.createDataForFlowLoadChart(requestBody);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			}
			case "Flow Distribution Graph": {
				try {
					result = dashboardService.createDataForFlowDistributionChart(requestBody);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
				}
				break;
			}
			// The reply is the still-empty result map. The lambda catches its own exceptions, so a
			// failed computation is only logged and nothing is delivered for that syncId.
			case "Completion by Teams":
				// computed in the background; the result is pushed when done
				Callable<Void> task = () -> {
				try {
					Map<String, Object> result1 = dashboardService.createDataForCompletedStories(requestBody);
					onBackgroundTaskCompleted(result1, syncId, "CompletionCalculationCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
					return null;
				};

				executorService.submit(task);
				// Calling shutdown after submit lets the queued task run to completion and then
				// lets the worker thread end; the executor accepts no further tasks.
				executorService.shutdown();
				break;
			}
			return ResponseEntity.ok(result);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}

	/**
	 * Serialises a finished background result with Jackson and wraps it in a push envelope whose
	 * metaMap names the event and the syncId. Only JSON errors are caught here; anything else
	 * propagates to the calling lambda, which logs it.
	 */
	private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String content = mapper.writeValueAsString(result);

			// a syncId of the form "<syncId>#<requestId>" stores the response instead of pushing it
			String requestId = null;
			// Example: "abc#r7" becomes syncId "abc" and requestId "r7", so the envelope is saved
			// as a PushResponse for "r7", while "abc" alone is pushed directly. For "a#b#c" only
			// "b" is used. For "abc#", split drops the trailing empty part and leaves one element,
			// so reading index 1 throws ArrayIndexOutOfBoundsException.
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}

			org.json.JSONObject pushJson = new org.json.JSONObject();
			pushJson = new org.json.JSONObject();
			// The envelope's fixed fields are type Auto, push Self and done true. requestParam
			// carries the serialised result as a string, not as nested JSON.
			pushJson.put("type", "Auto");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			pushJson.put("requestParam", content);
			// metaMap is a JSON string built by concatenation. JSONObject.quote escapes quotes and
			// backslashes, and String.valueOf turns null into the text "null". For event
			// CompletionCalculationCompleted and syncId abc it yields
			// {"event":"CompletionCalculationCompleted", "syncId":"abc"}.
			pushJson.put("metaMap", "{\"event\":" + org.json.JSONObject.quote(String.valueOf(event)) + ", \"syncId\":"
					+ org.json.JSONObject.quote(String.valueOf(syncId)) + "}");
			String pushJsonStr = pushJson.toString();
			// Without a request id the envelope is sent through PushSender. With one it is saved
			// with the flag true, so it can be looked up by that id instead.
			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJsonStr);
			} else {
				pushResponseRepository.save(new PushResponse(requestId, pushJsonStr, true));
			}
		} catch (org.json.JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonProcessingException e1) {
			LOGGER.error(StringUtils.getTraceString(e1));
		}
	}

	/**
	 * A null or empty releaseTrainID returns 400 with a plain text body. Otherwise the
	 * repository's filters for that id are returned under "releaseTrainFilters".
	 */
	@RequestMapping(value = "/fetch-release-train-filters", method = RequestMethod.POST)

	public ResponseEntity<Object> fetchAllReleaseTrainsFilters(@RequestBody Map<String, String> requestBody) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String releaseTrainID = requestBody.get("releaseTrainID");
			List<FilterCriteria> finalfiltersList = new ArrayList<>();
			LOGGER.info("Received releaseTrainID: {}", releaseTrainID);
			if (releaseTrainID == null || releaseTrainID.isEmpty()) {
				return ResponseEntity.badRequest().body("Invalid releaseTrainID");
			}
			List<FilterCriteria> filtersList = filterCriteriaRepository.findByReleaseTrainId(releaseTrainID);

			for (FilterCriteria filterCriteria : filtersList) {

				finalfiltersList.add(filterCriteria);
			}

			result.put("releaseTrainFilters", filtersList);
			return ResponseEntity.ok(result);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}

	/**
	 * Builds area-chart data synchronously; the widget switch has no case for this one. The
	 * endpoints below call the same service methods as the matching switch cases and return the
	 * data in the response.
	 */
	@RequestMapping(value = "/get-status-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getStatusBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> cfdStatsBasedData = new HashMap<>();
		try {
			cfdStatsBasedData = dashboardService.createDataForAreaChart(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(cfdStatsBasedData, HttpStatus.OK);
	}


	/**
	 * Same computation as the Cumulative Flow Diagram case of the widget switch.
	 */
	@RequestMapping(value = "/get-cfd-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getCFDBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> cfdStatsBasedData = new HashMap<>();
		try {
			cfdStatsBasedData = dashboardService.createDataForCFD(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(cfdStatsBasedData, HttpStatus.OK);
	}

	/**
	 * Same groupBy rule as the Time in Status, Lead Time Graph and Flow Time Graph cases.
	 */
	@RequestMapping(value = "/get-startendstatus-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getStartEndStatusBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> flowStatsBasedData = new HashMap<>();
		try {
			if (requestStr.get("groupBy") != null) {
				flowStatsBasedData = dashboardService.createDataForFlowTimeLineGraph(requestStr);
			} else {
				flowStatsBasedData = dashboardService.createDataForTimeFlowChart(requestStr);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(flowStatsBasedData, HttpStatus.OK);
	}

	/**
	 * This and the next three handlers each forward to the chart builder of the matching
	 * flow-graph case of the widget switch.
	 */
	@RequestMapping(value = "get-efficiency-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getEffiencyBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> flowStatsBasedData = new HashMap<>();
		try {
			flowStatsBasedData = dashboardService.createDataForFlowEfficiencyChart(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(flowStatsBasedData, HttpStatus.OK);
	}

	@RequestMapping(value = "get-load-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getLoadBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> flowStatsBasedData = new HashMap<>();
		try {
			flowStatsBasedData = dashboardService.createDataForFlowLoadChart(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(flowStatsBasedData, HttpStatus.OK);
	}

	@RequestMapping(value = "get-distribution-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getDistributionBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> flowStatsBasedData = new HashMap<>();
		try {
			flowStatsBasedData = dashboardService.createDataForFlowDistributionChart(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(flowStatsBasedData, HttpStatus.OK);
	}

	@RequestMapping(value = "get-velocity-based-timeseries/", method = RequestMethod.POST)
	public ResponseEntity<Object> getVelocityBasedTimeSeriesGraphData(@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> flowStatsBasedData = new HashMap<>();
		try {
			flowStatsBasedData = dashboardService.createDataForFlowVelocityChart(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(flowStatsBasedData, HttpStatus.OK);
	}

	/**
	 * The path id is the board session; the body carries extra selection criteria that are passed
	 * to the service.
	 */
	@RequestMapping(value = "/get-board-teams-sprints/{id}", method = RequestMethod.POST)
	public ResponseEntity<Object> getSelectedBoardTeamsAndSprints(@PathVariable("id") String sessionId,
			@RequestBody Map<String, Object> requestStr) {
		Map<String, Object> teamsAndSprintsLists = new HashMap<>();
		try {
			teamsAndSprintsLists = dashboardService.boardTeamsAndSprintList(sessionId, requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(teamsAndSprintsLists, HttpStatus.OK);
	}

	/**
	 * Fetches the board's items with their levels, then reduces them to one entry per status: id,
	 * title, category, a category-title key and the number of distinct items in that status. The
	 * second timing line logs the elapsed milliseconds of the fetch, not a time of day.
	 */
	@RequestMapping(value = "/{id}/retrieveItems", method = RequestMethod.POST)
	public ResponseEntity<Object> retrieveItems(@PathVariable("id") String id, @RequestBody String request) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			String filterBy = (String) requestBody.get("filterBy");
			Map<String, Object> responseJson = null;
			Date start = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("             Start at : " + start.getTime());
			LOGGER.info("==================================================");
			responseJson = rtItemFetchService.getBacklogItemsWithLevel(id, requestBody);
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");

			// The service map must hold "result". A null response map makes this read throw, and
			// the request ends with an empty 400.
			Map<String, Object> res = (Map<String, Object>) responseJson.get("result");
			// item ids grouped by status id
			Map<String, Set<String>> statusItemMap = new HashMap<>();
			if (res != null && res.containsKey("items")) {
				List<Map<String, Object>> items = (List<Map<String, Object>>) res.get("items");
				for (Map<String, Object> item : items) {
					String itemId = (String) item.get("id");
					Map<String, Object> statusMap = (Map<String, Object>) item.get("status");
					// Items with no status map, or whose status map has no id, are left out of
					// every count.
					if (statusMap != null && statusMap.containsKey("id")) {
						String statusId = (String) statusMap.get("id");
						// Sets collapse repeats: items A and B in status s1, plus A again, give s1
						// -> {A, B}, so its count is 2.
						if (statusItemMap.containsKey(statusId)) {
							statusItemMap.get(statusId).add(itemId);
						} else {
							Set<String> itemIdSet = new HashSet<>();
							itemIdSet.add(itemId);
							statusItemMap.put(statusId, itemIdSet);
						}
					}
				}
			}
			List<String> statusIds = new ArrayList<>();
			// Loop through the keys of the statusItemMap
			for (String statusId : statusItemMap.keySet()) {
				// Add each status ID to the statusIds list
				statusIds.add(statusId);
			}
			// Only statuses the repository returns appear in the output, in the order it returns
			// them; status ids with no stored status are dropped along with their counts.
			List<Status> listOfStatusData = statusRepository.findByIdIn(statusIds);
			Map<String, Object> statusCategoryMap = new HashMap<>();
			Map<String, Object> statusitemIdMap = new HashMap<>();
			List<Map<String, Object>> itemsList = new ArrayList<>();
			for (Status status : listOfStatusData) {
				String statusCategory = status.getCategory();
				String statusId = status.getId();
				String statusTitle = status.getTitle();
				Set<String> itemIds = statusItemMap.getOrDefault(statusId, new HashSet<>());
				Map<String, Object> itemInfo = new HashMap<>();
				itemInfo.put("title", statusTitle);
				itemInfo.put("id", statusId);
				// Category "Done" and title "Closed" give the key "Done-Closed"; a null category
				// or title appears as the text "null".
				itemInfo.put("key", statusCategory + "-" + statusTitle);
				itemInfo.put("count", itemIds.size());
				itemInfo.put("category", statusCategory);
				itemsList.add(itemInfo);
			}
			return new ResponseEntity<Object>(itemsList, HttpStatus.OK);
		}

		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return ResponseEntity.badRequest().build();

		}
	}

	/**
	 * Groups the selected items by the "groupBy" field under "parentGroup" for the release train.
	 * A missing groupBy makes isEmpty throw, which is answered with 400. An empty groupBy skips
	 * the service and returns 200 with a null body.
	 */
	@RequestMapping(value = "/{id}/retrieveAdditionalItems", method = RequestMethod.POST)
	public ResponseEntity<Object> retrieveAdditionalItems(@PathVariable("id") String id, @RequestBody String request) {

		Map<String, Object> result = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());

			String groupBy = (String) requestBody.get("groupBy");
			String parentGroup = (String) requestBody.get("parentGroup");
			String realeaseTrainId = (String) requestBody.get("releaseTrainID");
			List<String> selectedItems = (List<String>) requestBody.get("selectedItems");
			Map<String, Object> responseJson = null;
			Date start = new Date();

			List<Map<String, Object>> itemsDetailedList = new ArrayList<>();
			if (!groupBy.isEmpty()) {
				responseJson = dashboardService.groupByItems(groupBy, parentGroup, selectedItems, realeaseTrainId);
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		}

		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return ResponseEntity.badRequest().build();

		}
	}

	/**
	 * Wraps the service's ALM field list under "almFields".
	 */
	@RequestMapping(value = "/retrieveGroupingForAlms", method = RequestMethod.POST)
	public ResponseEntity<Object> retrieveGroupingForAlms(
			@RequestBody() String request) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Gson g = new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			List<HashMap> almFields = dashboardService.retrieveGroupingForAlms(requestBody);
			Map<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("almFields", almFields);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return ResponseEntity.badRequest().build();

		}
	}

	/**
	 * Returns one page of backlog items chosen by selectedFilterType, optionally narrowed by a key
	 * filter. Each item is then filled in with its teams, sprints, boards, solution boards and the
	 * summed story points of its children. Malformed input of any kind ends as an empty 400.
	 */
	@RequestMapping(value = "/retrieveItemsData", method = RequestMethod.POST)
	public ResponseEntity<Object> retrieveItemsData(@RequestBody String requestBody) {
	    try {
	    	
	        Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
	        HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
	        List<BacklogItem> backLogItems = new ArrayList<>();
			String releaseTrainId = (String) request.get("releaseTrainId");
			List<BacklogItem> allBackLogItems = new ArrayList<>();
	        // page and sizeOfPage must arrive as JSON strings. Gson gives numbers as Double, so a
	        // numeric value fails the String cast, and text that is not an integer fails
	        // Integer.parseInt.
	        String pageStr = (String) request.get("page");
	        String sizeStr = (String) request.get("sizeOfPage");
	        String selectedFilterType = (String) request.get("selectedFilterType");
	        String additionalCriteria = null;
			String parentId = null;
	        // additionalCriteria and selectedTeam are read together; selectedTeam becomes the
	        // parent id only when additionalCriteria is present.
	        if(((String) request.get("additionalCriteria")) != null) {
	        additionalCriteria = (String) request.get("additionalCriteria");
			 parentId=(String) request.get("selectedTeam");
	        }
	        int page = Integer.parseInt(pageStr);
	        int size = Integer.parseInt(sizeStr);
	        List<LinkedTreeMap> itemsSelectedList= new ArrayList<>();
	        // itemSelected must be a list of objects with an "id"; a missing list throws on
	        // iteration. Each id must be a 24-digit hex string to become an ObjectId, otherwise
	        // the constructor throws.
	        itemsSelectedList = (List<LinkedTreeMap>) request.get("itemSelected");
	        List<String> selectedIds = new ArrayList<>();
	        for (LinkedTreeMap selectedItem : itemsSelectedList ) {
	        	selectedIds.add((String)  selectedItem.get("id"));
	        }
	        List<ObjectId> SelectedIdsList = selectedIds.stream()
                    .map(ObjectId::new)
                    .collect(Collectors.toList());
	        String filterId = "";
	        // filterId is the first entry of a non-empty filterData list. A null, non-list or
	        // empty value leaves it empty, and the unfiltered branch below runs.
	        if (request.get("filterData") == null) {
	        } else {
	            Object filterDataObject = request.get("filterData");

	            if (filterDataObject instanceof List) {
	                List<String> filterDataList = (List<String>) filterDataObject;
	                if (!filterDataList.isEmpty()) {
	                    filterId = filterDataList.get(0);
	                }
	            }
	        }

			// With a filter, the requested page is fetched first and then narrowed by key within
			// that page, so the result can be shorter than sizeOfPage or empty.
			if (!Objects.equals(filterId, "")) {

				// Three request shapes are recognised: status without criteria, teams without
				// criteria, and teams with criteria "statusCategory". Any other combination leaves
				// the list empty and returns 200 with [].
				if (selectedFilterType.equals("status") && additionalCriteria == null) {
					allBackLogItems = dashboardService.getBackLogItemsofStatusIdPaginated(SelectedIdsList, page, size,
							releaseTrainId);
					for (BacklogItem item : allBackLogItems) {
						String tempKey = "";
						// The match key is the ALM item id when non-empty, else fields.externalKey
						// when a fields map exists, else the item's own key. getAlmItemId must not
						// return null, and externalKey must be present whenever fields exist, or
						// the request ends in 400.
						if (!item.getAlmItemId().isEmpty()) {
							tempKey = item.getAlmItemId();
						} else {
							if (item.getFields() != null) {
								if (!item.getFields().get("externalKey").toString().isEmpty()) {
									tempKey = (String) item.getFields().get("externalKey");
								}

							} else {
								if (!item.getKendisKey().isEmpty()) {
									tempKey = item.getKendisKey();
								}

							}
						}
						// An exact match adds the item and stops the scan, while substring matches
						// keep accumulating. For filterId "AB-1" and keys in the order "AB-10",
						// "AB-1", "AB-11", the result is AB-10 then AB-1, and AB-11 is never
						// examined.
						if (!filterId.isEmpty()) {
							if (tempKey.equals(filterId)) {
								backLogItems.add(item);
								break;
							} else {
								if (tempKey.contains(filterId)) {
									backLogItems.add(item);
								}
							}
						}

					}
				} else if (selectedFilterType.equals("teams") && additionalCriteria == null) {
					// Team ids go to the service as raw strings, whereas the status branches pass
					// the ObjectId list.
					allBackLogItems = dashboardService.getBackLogItemsofTeamIdsPaginated(selectedIds, page, size,
							releaseTrainId);
					for (BacklogItem item : allBackLogItems) {
						String tempKey = "";
						if (!item.getAlmItemId().isEmpty()) {
							tempKey = item.getAlmItemId();
						} else {
							if (item.getFields() != null) {
								if (!item.getFields().get("externalKey").toString().isEmpty()) {
									tempKey = (String) item.getFields().get("externalKey");
								}

							} else {
								if (!item.getKendisKey().isEmpty()) {
									tempKey = item.getKendisKey();
								}

							}
						}
						if (!filterId.isEmpty()) {
							if (tempKey.equals(filterId)) {
								backLogItems.add(item);
								break;
							} else {
								if (tempKey.contains(filterId)) {
									backLogItems.add(item);
								}
							}
						}

					}

				} else if (selectedFilterType.equals("teams") && additionalCriteria.equals("statusCategory")) {
					// Here the selected ids go to the service as ObjectIds, together with the
					// selectedTeam value as parent id.
					allBackLogItems = dashboardService.getBackLogItemsofTeamStatusCategoryPaginated(parentId,
							page, size, releaseTrainId,SelectedIdsList);
					for (BacklogItem item : allBackLogItems) {

						String tempKey = "";
						if (!item.getAlmItemId().isEmpty()) {
							tempKey = item.getAlmItemId();
						} else {
							if (item.getFields() != null) {
								if (!item.getFields().get("externalKey").toString().isEmpty()) {
									tempKey = (String) item.getFields().get("externalKey");
								}

							} else {
								if (!item.getKendisKey().isEmpty()) {
									tempKey = item.getKendisKey();
								}

							}
						}
						if (!filterId.isEmpty()) {
							if (tempKey.equals(filterId)) {
								backLogItems.add(item);
								break;
							} else {
								if (tempKey.contains(filterId)) {
									backLogItems.add(item);
								}
							}
						}

					}

				}

			} else {
				// Without a filter, the service's page is returned as it is, apart from the
				// per-item lookups below.
				if (selectedFilterType.equals("status") && additionalCriteria == null) {
					backLogItems = dashboardService.getBackLogItemsofStatusIdPaginated(SelectedIdsList, page, size,
							releaseTrainId);
				} else if (selectedFilterType.equals("teams") && additionalCriteria == null) {
					backLogItems = dashboardService.getBackLogItemsofTeamIdsPaginated(selectedIds, page, size,
							releaseTrainId);
				} else if (selectedFilterType.equals("teams") && additionalCriteria.equals("statusCategory")) {
					backLogItems = dashboardService.getBackLogItemsofTeamStatusCategoryPaginated(parentId,
							page, size, releaseTrainId,SelectedIdsList);
				}
			}

			// Each returned BacklogItem is changed in place through its setters before the list is
			// serialised.
			for (BacklogItem item : backLogItems) {
				List<BaseItemLink> teamContainerRelations = item.getTeamContainerRelations();
				Set<Team> teams = new HashSet<>();
				Set<Container> sprints = new HashSet<>();

				Set<String> relaltionIds = new HashSet<>();
				for (BaseItemLink link : teamContainerRelations) {
					String teamContainerId = link.getTeamContainerId();
					relaltionIds.add(teamContainerId);
					// relaltionIds grows across iterations while the lookup runs inside the loop,
					// so the n-th link re-reads all n ids gathered so far; three links cause 1+2+3
					// = 6 team-container reads.
					List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(relaltionIds);
					for (TeamContainer teamContainer : teamContainers) {
						Team team = teamRepository.findTeamById(teamContainer.getTeam().getId());
						teams.add(team);
						Container sprint = containerRepository.findById(teamContainer.getContainer().getId());
						sprints.add(sprint);
					}
				}
				List<BaseItemLink> boardContainerRelations = item.getBoardRelations();
				List<Session> boards = new ArrayList<>();

				// Boards and solution boards are collected in lists, with one repository lookup
				// per link, so repeated links give repeated entries.
				for (BaseItemLink link : boardContainerRelations) {
					String boardRelationId = link.getSessionId();
					boards.add(sessionRepository.findById(boardRelationId));
				}

				List<BaseItemLink> solutionboardContainerRelations = item.getSolutionRelations();
				List<SolutionBoard> solutionBoards = new ArrayList<>();
				for (BaseItemLink link : solutionboardContainerRelations) {
					String solutionBoardRelationId = link.getSolutionId();
					solutionBoards.add(solutionBoardRepository.findById(solutionBoardRelationId));
				}

				// Child links are looked up under the item's own id. The map must be non-null, and
				// an item without an entry keeps a total estimate of 0.
				Map<String, List<BaseItemLink>> ChildrenContainer = item.getChildRelationMap();
				double totalEstimates = 0;
				List<ObjectId> childIds = new ArrayList<>();

				List<BaseItemLink> childList = new ArrayList<>();
				childList = ChildrenContainer.get(item.getId());
				if (childList != null) {
					for (BaseItemLink link : childList) {
						String input = link.getCustomId();
						// The child id is the last "_"-separated part of customId, e.g.
						// "a_b_<hex>" gives the ObjectId parsed from <hex>.
						String[] parts = input.split("_");
						ObjectId objectId = new ObjectId(parts[parts.length - 1]);
						childIds.add(objectId);
					}
					// The children are loaded in one query scoped to the release train, and their
					// story points are summed into totalEstimate.
					List<BacklogItem> childBacklogItems = rtItemFetchService
							.findBacklogItemsByItemIdsIn(releaseTrainId, childIds);
					for (BacklogItem childItem : childBacklogItems) {
						totalEstimates += childItem.getStoryPoints();
					}
				}

				// Converting the sets to lists gives an order set by hashing, not by the order of
				// the relations.
				List<Team> finalTeams = teams.stream().collect(Collectors.toList());
				item.setTeamData(finalTeams);
				List<Container> finalSprints = sprints.stream().collect(Collectors.toList());
				item.setContainerData(finalSprints);
				item.setBoardsData(boards);
				item.setSolutionBoardsData(solutionBoards);
				item.setTotalEstimate(totalEstimates);
			}

	        return new ResponseEntity<Object>(backLogItems, HttpStatus.OK);
	    } catch (Exception e) {
	        LOGGER.error(StringUtils.getTraceString(e));
	        return ResponseEntity.badRequest().build();
	    }
	}


	/**
	 * Returns the dashboard's widget data only when the caller has a role on it. A role map with a
	 * valid "userRole" grants access; a role map without one adds the error "noAccessRights"; an
	 * invalid role map or dashboard id gives 200 with an empty map. Parsing runs before the try,
	 * so a malformed body throws out of the method.
	 */
	@RequestMapping(value = "/getAllDashboardWidgets", method = RequestMethod.POST)
	public ResponseEntity<Object> getAllDashboardWidgets(@RequestBody String requestBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String dashboardId = (String) request.get("dashboardId");

		try {


			if (PropertyValidator.isValid(dashboardId)) {
				boolean dashboardUserValidated = false;
				Map<String, Object> dashboardRole = dashboardService.getUserDashboardAccessRole(dashboardId);
				 if(PropertyValidator.isValid(dashboardRole)) {
					 if(PropertyValidator.isValid(dashboardRole.get("userRole"))) {
						 dashboardUserValidated= true;  // user has access to this dashboard
					 }else {
						 responseJson .put("error","noAccessRights");
					 }
				 }
				if(dashboardUserValidated) {
			Map<String, Object> result = dashboardService.getDashboardWidgetsMap(dashboardId);
			List<Map<String, Object>> curDashboardWidgets = (List<Map<String, Object>>) result.get("widgets");


			String Id = (String) result.get("dashboardId");
			Date dashboardDate = (Date) result.get("dashboardDate");


			// The role is requested from the service a second time to fill "myRole".
			Map<String, Object> res = dashboardService.getUserDashboardAccessRole(dashboardId);

			responseJson.put("myRole", res.get("userRole"));

			// The remaining fields are copied from the service map under the same keys; any key
			// the service omits appears as null.
			responseJson.put("widgetMap", result.get("widgetMap"));
			responseJson.put("dashboardDate", dashboardDate);
			responseJson.put("allgroupsMap", result.get("allgroupsMap"));
			responseJson.put("dashboardName", result.get("dashboardName"));
			responseJson.put("dashboardDescription", result.get("dashboardDescription"));
			responseJson.put("globalColorsMap", result.get("globalColorsMap"));
			responseJson.put("dashboard", result.get("dashboard"));
				}
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}
	/**
	 * An invalid widgetId yields 200 with an empty map rather than an error.
	 */
	@RequestMapping(value = "/getSingleWidget", method = RequestMethod.POST)
	public ResponseEntity<Object> getDashboardWidget(@RequestBody String requestBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String widgetId = (String) request.get("widgetId");

		try {
			if (PropertyValidator.isValid(widgetId)) {
				Widget widget = dashboardService.getWidget(widgetId);
				responseJson.put("widget",widget);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}


	/**
	 * Refreshes the criteria-derived data of every widget on the dashboard and saves the updated
	 * list; the response is whatever updateDashboardWidgets returns. A dashboard with no widgets,
	 * or an invalid id, gets an empty map. A null widget list makes size() throw, which is
	 * answered with 400.
	 */
	@RequestMapping(value = "/syncDashboardWidgets", method = RequestMethod.POST)
	public ResponseEntity<Object> syncDashboardWidgets(@RequestBody String requestBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String dashboardId = (String) request.get("dashboardId");

		try {
			if (PropertyValidator.isValid(dashboardId)) {
				Map<String, Object> result = new HashMap<>();
				result = dashboardService.getDashboardWidgets(dashboardId);
				List<Widget> allWidgets = (List<Widget>) result.get("widgets");
				List<Widget> updatedWidgets = new ArrayList<>();
				if (allWidgets.size() > 0) {
					updatedWidgets.addAll(dashboardService.updateBacklogItemsStatusWidgetCriteria(allWidgets));
					responseJson = dashboardService.updateDashboardWidgets(dashboardId, updatedWidgets);
				}
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}
	// gives individual Widget Sync

	@RequestMapping(value = "/syncDashboardWidget", method = RequestMethod.POST)
	public ResponseEntity<Object> syncDashboardWidget(@RequestBody String requestBody) {
		// The request's "dashboardId" value is passed as the service's dashboard key argument.
		// Both ids must be valid, otherwise the reply is an empty map.
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String dashboardKey = (String) request.get("dashboardId");
		String widgetId = (String) request.get("widgetId");

		try {
			if (PropertyValidator.isValid(dashboardKey) && PropertyValidator.isValid(widgetId)) {
				responseJson.put("widget",
						dashboardService.updateSingleBacklogItemsStatusWidgetCriteria(widgetId, dashboardKey));
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}

	// sync for a single CFD widget
	@RequestMapping(value = "/syncDashboardWidgetCFD", method = RequestMethod.POST)
	public ResponseEntity<Object> syncDashboardWidgetCFD(@RequestBody String requestBody) {
		// Unlike the other sync endpoints, this one makes no validity check; the ids go to the
		// service as read, possibly null.
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String dashboardId = (String) request.get("dashboardId");
		String widgetId = (String) request.get("widgetId");
		try {
			responseJson = dashboardService.updateSingleCFDItemsWidgetCriteria(widgetId, dashboardId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}
	// sync for completion status
	@RequestMapping(value = "/syncDashboardWidgetCS", method = RequestMethod.POST)
	public ResponseEntity<Object> syncDashboardWidgetCS(@RequestBody String requestBody) {
		// Runs the completion-status recalculation for one widget in the background and replies at
		// once with an empty map. The result reaches the client later through
		// onBackgroundTaskCompleted with the request's syncId; failures are only logged.
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		Map<String, Object> responseJson = new HashMap<>();
		String dashboardId = (String) request.get("dashboardId");
		String widgetId = (String) request.get("widgetId");
		// Created outside the try block for each request, then shut down right after the single
		// submit, so its thread ends when the task finishes.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		String syncId = (String) request.get("syncId");
		try {
			Callable<Void> task = () -> {
				try {
					Map<String, Object> result1 = dashboardService.updateSingleCSItemsWidgetCriteria(widgetId,
							dashboardId);
					onBackgroundTaskCompleted(result1, syncId, "CompletionCalculationCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				return null;
			};

			executorService.submit(task);
			executorService.shutdown();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}

	/**
	 * The id must be a valid ObjectId hex string, otherwise the constructor throws and the reply
	 * is 400. When no SessionBoard matches, findOne yields null, which is passed to the service as
	 * is.
	 */
	@RequestMapping(value = "/fetchALMTFSMeta/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> fetchALMTFSMeta(@PathVariable("id") String id) {
		Map<String, Object> result = new HashMap<>();
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			result = dashboardService.fetchALMTFSMeta(sessionBoard);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return ResponseEntity.badRequest().build();
		}
	}
	/**
	 * This and the next three list endpoints forward the body to one service method and return its
	 * list, with 400 on any failure.
	 */
	@RequestMapping(value = "/fetch-item-details-list/", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchItemDetails(@RequestBody Map<String, Map<String, Object>> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
        	List<Map<String, Object>> resultList = dashboardService.fetchItemDetails(requestMap);
        	return new ResponseEntity<>(resultList, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	@RequestMapping(value = "/fetchGroupByOptions/", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchGroupByOptions(@RequestBody Map<String, String> requestStr) {
        Map<String, Object> result = new HashMap<>();
        try {        
        	List<Map<String, String>> resultList = dashboardService.fetchGroupBySubOptions(requestStr);
        	
        	return new ResponseEntity<>(resultList, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	@RequestMapping(value = "/fetch-cfd-item-details/", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchCFDItemDetails(@RequestBody Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {        
        	List<Map<String, Object>> resultList = dashboardService.fetchCFDItemDetails(requestMap);
        	return new ResponseEntity<>(resultList, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	@RequestMapping(value = "/fetch-all-item-details/", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchAllItemDetails(@RequestBody Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
        	List<Map<String, Object>> resultList = dashboardService.fetchAllItemDetails(requestMap);
        	return new ResponseEntity<>(resultList, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	
	
	/**
	 * Search and group-title lookups return the service's map directly.
	 */
	@RequestMapping(value = "/searchItems/", method = RequestMethod.POST)
    public ResponseEntity<Object> searchItemsofBoard(@RequestBody Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
        	Map<String, Object> resultMap = dashboardService.searchItems(requestMap);
        	return new ResponseEntity<>(resultMap, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	
	@RequestMapping(value = "/fetchgrouptitles", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchGroupTitles(@RequestBody Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
        	Map<String, Object> resultMap = dashboardService.fetchGroupTitles(requestMap);
        	return new ResponseEntity<>(resultMap, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }
	
	/**
	 * Mapped as fetchItemsMeta but served by the service's status-title lookup.
	 */
	@RequestMapping(value = "/fetchItemsMeta", method = RequestMethod.POST)
    public ResponseEntity<Object> fetchStatusMeta(@RequestBody Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
        	Map<String, Object> resultMap = dashboardService.fetchStatusTitles(requestMap);
        	return new ResponseEntity<>(resultMap, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return ResponseEntity.badRequest().build();
        }
    }

	/**
	 * Declared last but injected like the other fields; onBackgroundTaskCompleted uses it to store
	 * responses addressed to a request id.
	 */
	@Autowired
	private PushResponseRepository pushResponseRepository;

}
