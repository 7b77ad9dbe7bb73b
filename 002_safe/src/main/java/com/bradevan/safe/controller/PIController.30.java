package com.bradevan.safe.controller;
import com.bradevan.safe.dto.PiItemsRequestDTO;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlow.WorkFlowType;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pi")
@RestController
public class PIController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private WorkFlowRepository workFlowRepository;
	@Autowired
    private SessionBoardRepository sessionBoardRepository;
	@Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private PIServiceImpl piService;

	@RequestMapping(value = "/items/state/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getStateItems(@PathVariable String sessionBoardId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Map<String, Object> result = piService.getStateItems(sessionBoardId);
			responseJson.put("success", true);
			responseJson.put("data", result);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching state items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/sprint-baselines/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getSprintBaselines(@PathVariable String sessionBoardId) {
		Map<String, Object> responseJson = new HashMap<>();
	    try {
	        // 1) Fetch Board and Validate
	        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
	        
	        if (sessionBoard == null) {
	            responseJson.put("success", false);
	            responseJson.put("error", "Board not found.");
	            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
	        }

	        // 2) Security Check (Tenant match)
	        String currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
	        if (currentTenant == null || !currentTenant.equals(sessionBoard.getTenant())) {
	            responseJson.put("success", false);
	            responseJson.put("error", "Access denied.");
	            return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
	        }

	        // 3) Call the service method
	        Map<String, Object> baselines = piService.getSprintBaselines(sessionBoardId);

	        // 4) Build the Response
	        responseJson.put("success", true);
	        responseJson.put("data", Collections.singletonMap("sprintBaselines", baselines));
	        
	        return new ResponseEntity<>(responseJson, HttpStatus.OK);
	        
	    } catch (Exception e) {
	        LOGGER.error(StringUtils.getTraceString(e));
	        responseJson.put("success", false);
	        responseJson.put("error", "An internal error occurred while fetching sprint baselines.");
	        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}

	/**
	 * API endpoint to retrieve the list of archived issue type IDs.
	 */
	@RequestMapping(value = "/archived-issue-types", method = RequestMethod.GET)
	public ResponseEntity<Object> getArchivedIssueTypes() {
	    try {
	        // Call the service method
	        List<ObjectId> archivedTypes = piService.getArchivedIssueTypes();

	        // Build the successful response
	        Map<String, Object> responseJson = new HashMap<>();
	        responseJson.put("success", true);
	        responseJson.put("archivedTypes", archivedTypes);

	        return new ResponseEntity<>(responseJson, HttpStatus.OK);

	    } catch (Exception e) {
	        LOGGER.error("An error occurred while fetching archived issue types. {}", StringUtils.getTraceString(e));
	        
	        // Build a generic error response
	        Map<String, Object> errorResponse = new HashMap<>();
	        errorResponse.put("success", false);
	        errorResponse.put("error", "An internal error occurred while fetching archived issue types.");
	        
	        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}

	@RequestMapping(value = "/items", method = RequestMethod.POST)
	public ResponseEntity<Object> getPiItems(@RequestBody PiItemsRequestDTO reqbody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// parse request parameters
			List<String> itemIds = reqbody.getItemIds();
			String boardId = reqbody.getBoardId();
			Map<String, Object> result = piService.getItems(itemIds, boardId, reqbody.isRemovedLogs());
			// build response
			responseJson.put("success", true);
			responseJson.put("data", result);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching PI items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/board-workflows", method = RequestMethod.POST)
	public ResponseEntity<Object> getBoardWorklows(@RequestBody Session session ) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			List<String> codes = new ArrayList<>();
			codes.add(WorkFlowType.General.name());
			codes.add(WorkFlowType.KR.name());
			codes.add(WorkFlowType.group_objective.name());
			codes.add(WorkFlowType.reverseGroup());
			codes.add(WorkFlowType.Objective.name());
			codes.add(WorkFlowType.Dependency.name());
			
			Map<String, List<WorkFlow>> map = new HashMap<>();
			List<WorkFlow> worklows = workFlowRepository.findWorkflowsByTfsProjectIdIsNullAndWorkflowTypeIn(codes);
			for (WorkFlow workFlow : worklows) {
				String code = workFlow.getWorkflowType();
				if(WorkFlowType.reverseGroup().equals(code)) {
					code = WorkFlowType.group_objective.name();
				}
				if(map.get(code) == null) {
					map.put(code, new ArrayList<WorkFlow>());
				}
				map.get(code).add(workFlow);
			}
			responseJson.put("workflows", map);
			
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveKrWorkFlowId(), WorkFlowType.KR.name(), map);
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveGroupWorkFlowId(), WorkFlowType.group_objective.name(), map);
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveWorkFlowId(), WorkFlowType.Objective.name(), map);
			if(!PropertyValidator.isValid(session.getDependencyWorkFlow())) {
				customRepositoryImpl.findLinkedWorkFlow(null, WorkFlowType.Dependency.name(), map);
			}
		
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching PI items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
