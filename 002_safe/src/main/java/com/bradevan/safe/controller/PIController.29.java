package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.BatchService;
import com.bradevan.safe.service.CreateBoardService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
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

@RestController
@RequestMapping(value = "/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository      	itemRepository;

	@Autowired
	private SessionRepository      	sessionRepository;

	@Autowired
	private SessionBoardRepository      sessionBoardRepository;

	@Autowired
	private CustomRepositoryImpl<?>      		customRepositoryImpl;

	@Autowired
	private TFSservice					tfSservice;

	@Autowired
	private SolutionBoardRepository		solutionBoardRepository;

	@Autowired
	private BatchService				batchService;

	@Autowired
	MongoTemplate 						mongoTemplate;

	@Autowired
	private RTItemFetchService 			rtItemFetchService;

	@Autowired
	private CreateBoardService 			createBoardService;

	protected Item				item			= null;;

	@RequestMapping(value = "/share-email-pdf", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> shareEmailPDF (@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		String templateType = (String) requestBody.get("templateType");
		String showViewReportURL = "";

		if (templateType.equalsIgnoreCase("Reports")) {
			requestBody.put("templateName", "share_template");
			requestBody.put("urlTag", "#/reports=1");
		}

		tfSservice.sendEmailWithPdf (requestBody);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/download-pdf-preview", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> downloadPDFPreview (@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		String downloadUrl = tfSservice.createDownloadPDFData ((String)requestBody.get("img"));
		responseJson.put ("url", downloadUrl);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/create-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createFilter (@RequestBody BoardFilter	boardFilter){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		responseJson.put ("boardFilter", tfSservice.createBoardFilter (boardFilter));

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter (@RequestBody BoardFilter	boardFilter){
		try {
			tfSservice.deleteBoardFilter (boardFilter);
		}catch(Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	@SuppressWarnings("rawtypes")
	@ResponseBody
	public ResponseEntity<Object> fetchAttachedBatches (@PathVariable("itemId") String itemId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		List<String> attachedBatchesIds = new ArrayList<>();

		try {
			final Item fetchedItem = this.itemRepository.findById(itemId);

			if (PropertyValidator.isValid(fetchedItem) && PropertyValidator.isValid(fetchedItem.getBatches())) {
				for (BaseItem item : fetchedItem.getBatches()) {
					if (PropertyValidator.isValid(item))
						attachedBatchesIds.add(item.getId());
				}
			}

			responseJson.put("success", true);
			responseJson.put("attachedBatches", attachedBatchesIds);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/fetch-session-boards-title", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSessionBoardsTitle (@RequestBody Map<String, Object> ids) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Map<String, Object> sessionBoardIdTitleMap = new HashMap<>();
		Map<String, Object> teamMap = new HashMap<>();
		Map<String, Object> containerMap = new HashMap<>();
		List<String> activeSessionBoardIds = new ArrayList<>();

		try {
			final List<String> sessionIds = (List<String>) ids.get("sessionIds");
			final List<String> childSessionBoardIdsList = (List) ids.get("childSessionBoardIds");
			final List<Session> sessions = this.sessionRepository.findMinimalSessionsByIdIn(sessionIds);
			for (Session session : sessions) {
				if (PropertyValidator.isValid(session.getActiveSessionBoard()))
					activeSessionBoardIds.add(session.getActiveSessionBoard());
			}

			final List<SessionBoard> parentSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(activeSessionBoardIds);
			for (SessionBoard sessionBoard : parentSessionBoards) {
				sessionBoard.getTeams().forEach (team -> teamMap.put (team.getId(), team));
				sessionBoard.getContainers().forEach (container -> containerMap.put (container.getId(), container));
				sessionBoardIdTitleMap.put(sessionBoard.getId(), sessionBoard);
			}

			final List<SessionBoard> childSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(childSessionBoardIdsList);
			final List<String> childActiveSessionBoardIds = new ArrayList<>();

			for (SessionBoard sessionBoard : childSessionBoards) {
				if (PropertyValidator.isValid(sessionBoard.getSession().getActiveSessionBoard()))
					childActiveSessionBoardIds.add(sessionBoard.getSession().getActiveSessionBoard());
			}

			final List<SessionBoard> childActiveSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(childActiveSessionBoardIds);
			for (SessionBoard sessionBoard : childActiveSessionBoards) {
				sessionBoard.getTeams().forEach (team -> teamMap.put (team.getId(), team));
				sessionBoard.getContainers().forEach (container -> containerMap.put (container.getId(), container));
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
	public ResponseEntity<Object> fetchSolutionBoardsTitle (@RequestBody List<String>	solutionIds) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			final List<SolutionBoard> solutionBoards = this.solutionBoardRepository.findEssentialInfoByIdIn (solutionIds);
			Map<String, SolutionBoard> solutionBoardIdTitleMap = new HashMap<>();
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
	public ResponseEntity<Object> fetchStatuses (@RequestBody List<String>	statusIds) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			final List<Status> statuses = this.rtItemFetchService.findStatusEssentialsById (statusIds);
			Map<String, Object> statusIdTitleMap = new HashMap<>();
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
	public ResponseEntity<Object> boardIgnoreListAdd (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() == null)
			session.setIgnoreItemsInResync(new HashMap<>());
		session.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);

		this.sessionRepository.save(session);
		result.put("success", true);
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListRemove (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() != null) {
			session.getIgnoreItemsInResync().remove(itemTfsId);
			this.sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListClear (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() != null) {
			session.setIgnoreItemsInResync(new HashMap<>());
			this.sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBulkLinks (@RequestBody Map map){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			tfSservice.saveBulkLinks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());

			final String sessionId = (String) map.get("sessionId");
			final String solutionBoardId = (String) map.get("solutionBoardId");

			if (PropertyValidator.isValid(sessionId))
				customRepositoryImpl.removeSessionLock(sessionId);
			else if(PropertyValidator.isValid(solutionBoardId))
				customRepositoryImpl.removeSolutionBoardLock(solutionBoardId,EnumKendis.DEPENDENCY.getCode());

			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/find/board", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> findBoard (@RequestBody HashMap<String,Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String context = (String) reqbody.get("context");
			String id = (String) reqbody.get("id");
			SessionBoard sessionBoard = null;
			if (PropertyValidator.isValid(context) && PropertyValidator.isValid(id)) {
				if("session".equals(context)){
					Session session = this.sessionRepository.findOne(id);
					id = session.getActiveSessionBoard();
				}
				sessionBoard = this.sessionBoardRepository.findOne(id);
			}

			responseJson.put("success",true);
			responseJson.put("sessionBoard",sessionBoard);
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/searchBoards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchBoards (@RequestBody HashMap<String,Object> reqbody) {
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		SecureUser secureUser=UserContextUtil.getUserContext();
		String tenant=String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		String searchQurey = (String)reqbody.get("query");
		Query query = new Query();
		query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
		query.addCriteria(Criteria.where("archive").is(false));
		String options = "i";
		// the search text is matched literally, not as a regular expression
		Criteria criteria1= Criteria.where("title").regex(Pattern.quote(searchQurey),options);
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(criteria1);
		List<Session> sessions = this.mongoTemplate.find(query,Session.class);
		responseJson.put("success", true);
		responseJson.put("sessions", sessions);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/copy-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> copyBoardFilter (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		try {
			responseJson = tfSservice.copyFilter(reqbody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/dependency-filters/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getDependencyFilters (@PathVariable("sessionId") String sessionId){
		HashMap<String, Object> responseJson = new HashMap<String,Object>();

		try {
			responseJson.put("depFilters", tfSservice.fetchDependencyFilters(sessionId, UserContextUtil.getUserContext().getLoggedInUser().getId()));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/setExcludeItemInSession", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> setExcludeItemInSession (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		try {
			String sessionId=(String) reqbody.get("sessionId");
			@SuppressWarnings("unchecked")
			List<String> excludeTfsStatuses=(List<String>) reqbody.get("excludeTfsStatuses");
			@SuppressWarnings("unchecked")
			List<String> excludeTfsItemTypes=(List<String>) reqbody.get("excludeTfsItemTypes");
			Session session= this.sessionRepository.findOne(sessionId);
			if(PropertyValidator.isValid(session)) {
				session.setExcludeTfsStatuses(excludeTfsStatuses);
				session.setExcludeTfsItemTypes(excludeTfsItemTypes);
				session=this.sessionRepository.save(session);
				responseJson.put("success", true);
				responseJson.put("session", session);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

/**
 * Get teams from the active session board of a session
 * @param sessionId - The ID of the session
 * @return ResponseEntity containing the teams or error message
 */
@RequestMapping(value = "/session/{sessionId}/teams", method = RequestMethod.GET)
@ResponseBody
public ResponseEntity<Object> getSessionActiveboardTeams(@PathVariable("sessionId") String sessionId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    
    try {
        // Find the session by ID
        Session session = this.sessionRepository.findOne(sessionId);
        
        if (session == null) {
            LOGGER.warn("Session not found with ID: {}", sessionId);
            responseJson.put("success", false);
            responseJson.put("message", "Session not found");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Get the active session board ID
        String activeSessionBoardId = session.getActiveSessionBoard();
        
        if (!PropertyValidator.isValid(activeSessionBoardId)) {
            LOGGER.warn("No active session board found for session ID: {}", sessionId);
            responseJson.put("success", false);
            responseJson.put("message", "No active session board found for this session");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Find the active session board
        SessionBoard sessionBoard = this.sessionBoardRepository.findOne(activeSessionBoardId);
        
        if (sessionBoard == null) {
            LOGGER.warn("Active session board not found with ID: {}", activeSessionBoardId);
            responseJson.put("success", false);
            responseJson.put("message", "Active session board not found");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Get the teams from the session board
        List<Team> teams = sessionBoard.getTeams();
        
        if (teams == null) {
            teams = new ArrayList<>();
        }
        
        // Prepare the response
        responseJson.put("success", true);
        responseJson.put("teams", teams);
        responseJson.put("sessionId", sessionId);
        responseJson.put("activeSessionBoardId", activeSessionBoardId);
        
        LOGGER.debug("Successfully fetched {} teams for session: {}", teams.size(), sessionId);
        
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
        
    } catch (Exception e) {
        LOGGER.error("Error fetching teams for session {}: {}", sessionId, StringUtils.getTraceString(e));
        responseJson.put("success", false);
        responseJson.put("message", "Internal server error");
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

	@RequestMapping(value = "/create-board-tfs", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createBoardTfs (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		try {
			responseJson = this.createBoardService.createTfsBoard(reqbody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

}
