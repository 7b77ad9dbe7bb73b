package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.BatchService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private BatchService batchService;

	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	private RTItemFetchService rtItemFetchService;

	@RequestMapping(value = "/fetch-session-boards-title", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSessionBoardsTitle(@RequestBody Map<String, Object> ids) {
		HashMap<String, Object> responseJson = new HashMap<>();

		Map<String, Object> sessionBoardIdTitleMap = new HashMap<String, Object>();
		Map<String, Object> teamMap = new HashMap<>();
		Map<String, Object> containerMap = new HashMap<>();

		List<String> activeSessionBoardIds = new ArrayList<>();
		try {
			List<String> sessionIds = (List) ids.get("sessionIds");
			List<String> childSessionBoardIdsList = (List) ids.get("childSessionBoardIds");

			List<Session> sessions = sessionRepository.findMinimalSessionsByIdIn(sessionIds);

			for (Session session : sessions) {
				if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
					activeSessionBoardIds.add(session.getActiveSessionBoard());
				}
			}

			List<SessionBoard> parentSessionBoards = this.batchService
					.fetchMinimalSessionBoardsBySessionBoardIds(activeSessionBoardIds);
			for (SessionBoard sessionBoard : parentSessionBoards) {
				sessionBoard.getTeams().forEach(team -> {
					teamMap.put(team.getId(), team);
				});
				sessionBoard.getContainers().forEach(container -> {
					containerMap.put(container.getId(), container);
				});
				
				sessionBoardIdTitleMap.put(sessionBoard.getId(), sessionBoard);

			}

			List<SessionBoard> childSessionBoards = this.batchService
					.fetchMinimalSessionBoardsBySessionBoardIds(childSessionBoardIdsList);
			List<String> childActiveSessionBoardIds = new ArrayList<>();
			for (SessionBoard sessionBoard : childSessionBoards) {
				if (PropertyValidator.isValid(sessionBoard.getSession().getActiveSessionBoard())) {
					childActiveSessionBoardIds.add(sessionBoard.getSession().getActiveSessionBoard());
				}
			}

			List<SessionBoard> childActiveSessionBoards = this.batchService
					.fetchMinimalSessionBoardsBySessionBoardIds(childActiveSessionBoardIds);
			for (SessionBoard sessionBoard : childActiveSessionBoards) {
				sessionBoard.getTeams().forEach(team -> {
					teamMap.put(team.getId(), team);
				});
				sessionBoard.getContainers().forEach(container -> {
					containerMap.put(container.getId(), container);
				});
				
				sessionBoardIdTitleMap.put(sessionBoard.getId(), sessionBoard);

			}

			responseJson.put("teams", teamMap);
			responseJson.put("containers", containerMap);
			responseJson.put("sessionBoardIdTitleMap", sessionBoardIdTitleMap);
			responseJson.put("success", true);
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-solution-boards-title", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSolutionBoardsTitle(@RequestBody List<String> solutionIds) {
		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			List<SolutionBoard> solutionBoards = solutionBoardRepository.findEssentialInfoByIdIn(solutionIds);

			Map<String, SolutionBoard> solutionBoardIdTitleMap = new HashMap<String, SolutionBoard>();

			for (SolutionBoard solutionBoard : solutionBoards) {
				solutionBoardIdTitleMap.put(solutionBoard.getId(), solutionBoard);
			}

			responseJson.put("solutionBoardIdTitleMap", solutionBoardIdTitleMap);
			responseJson.put("success", true);
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-statuses", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchStatuses(@RequestBody List<String> statusIds) {
		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			List<Status> statuses = rtItemFetchService.findStatusEssentialsById(statusIds);
			Map<String, Object> statusIdTitleMap = new HashMap<String, Object>();
			for (Status status : statuses) {
				statusIdTitleMap.put(status.getId(), status);
			}
			responseJson.put("statusIdTitleMap", statusIdTitleMap);
			responseJson.put("success", true);
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/add", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListAdd(@RequestBody String payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, (Type) T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");
		Map<String, Object> result = new HashMap<String, Object>();

		Session session = sessionRepository.findOne(sessionId);
		if (session.getIgnoreItemsInResync() == null) {
			session.setIgnoreItemsInResync(new HashMap<>());
		}
		session.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);
		sessionRepository.save(session);

		result.put("success", true);
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListRemove(@RequestBody String payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, (Type) T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");
		Map<String, Object> result = new HashMap<String, Object>();

		Session session = sessionRepository.findOne(sessionId);
		if (session.getIgnoreItemsInResync() != null) {
			session.getIgnoreItemsInResync().remove(itemTfsId);
			sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListClear(@RequestBody String payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, (Type) T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		Map<String, Object> result = new HashMap<String, Object>();

		Session session = sessionRepository.findOne(sessionId);
		if (session.getIgnoreItemsInResync() != null) {
			session.setIgnoreItemsInResync(new HashMap<>());
			sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/***
	 * Saves links in bulk. On an unexpected failure the lock of the session or,
	 * failing that, of the solution board is released.
	 */
	@RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBulkLinks(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			this.tfSservice.saveBulkLinks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			String sessionId = (String) map.get("sessionId");
			String solutionBoardId = (String) map.get("solutionBoardId");

			if (PropertyValidator.isValid(sessionId)) {
				this.customRepositoryImpl.removeSessionLock(sessionId);
			} else if (PropertyValidator.isValid(solutionBoardId)) {
				this.customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.DEPENDENCY.getCode());
			}
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/find/board", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> findBoard(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			SessionBoard sessionBoard = null;
			String context = (String) reqbody.get("context");
			String id = (String) reqbody.get("id");

			if (PropertyValidator.isValid(context) && PropertyValidator.isValid(id)) {
				if ("session".equals(context)) {
					Session session = sessionRepository.findOne(id);
					id = session.getActiveSessionBoard();
				}
				sessionBoard = sessionBoardRepository.findOne(id);
			}

			responseJson.put("success", true);
			responseJson.put("sessionBoard", sessionBoard);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/searchBoards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchBoards(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SecureUser secureUser = UserContextUtil.getUserContext();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

		String searchQurey = (String) reqbody.get("query");
		Query query = new Query();
		query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
		query.addCriteria(Criteria.where("archive").is(false));
		final String options = "i";
		// the search text is matched literally, not as a regular expression
		Criteria criteria1 = Criteria.where("title")
				.regex(searchQurey == null ? null : Pattern.quote(searchQurey), options);
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(criteria1);
		List<Session> sessions = mongoTemplate.find(query, Session.class);

		responseJson.put("success", true);
		responseJson.put("sessions", sessions);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/***
	 * Copies a board filter as described by the request body.
	 */
	@RequestMapping(value = "/copy-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> copyBoardFilter(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {
			responseJson = this.tfSservice.copyFilter(reqbody);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/dependency-filters/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getDependencyFilters(@PathVariable("sessionId") String sessionId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			responseJson.put("depFilters", this.tfSservice.fetchDependencyFilters(sessionId,
					UserContextUtil.getUserContext().getLoggedInUser().getId()));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/***
	 * Sets the TFS statuses and item types that are excluded in a session.
	 */
	@RequestMapping(value = "/setExcludeItemInSession", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> setExcludeItemInSession(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String sessionId = (String) reqbody.get("sessionId");
			List<String> excludeTfsStatuses = (List) reqbody.get("excludeTfsStatuses");
			List<String> excludeTfsItemTypes = (List) reqbody.get("excludeTfsItemTypes");
			Session session = this.sessionRepository.findOne(sessionId);
			if (PropertyValidator.isValid(session)) {
				session.setExcludeTfsStatuses(excludeTfsStatuses);
				session.setExcludeTfsItemTypes(excludeTfsItemTypes);
				session = this.sessionRepository.save(session);
				responseJson.put("success", true);
				responseJson.put("session", session);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
