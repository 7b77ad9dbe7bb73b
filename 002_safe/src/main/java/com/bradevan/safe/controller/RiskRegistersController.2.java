package com.bradevan.safe.controller;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.RiskAIService;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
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
	private ConversationRepository conversationRepository;

	@Autowired
	private RiskAIService riskAIService;

	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private RiskRegisterService riskRegisterService;

	private Map<String, Object> processRiskDetails(RiskRegister riskRegister, List<Risk> riskList, List<Session> sessions, String sessionId) {
		Map<String, Object> risksMap = new HashMap<String,Object>();
		String ALL_SESSIONS_ID = "-1";

		try {
			for (Risk risk : riskList) {
				if (!PropertyValidator.isValid(risk)) {
		            continue; 
		        }				
				// Calculate conversation count
				risk.adjustLinkedItemIds();
				Integer convCount = conversationRepository.countByRiskId(risk.getId());
				risk.setConversationCount(convCount);
				// Ensure userCompanies is never null
				if (PropertyValidator.isValid(risk.getResponsible()) && !PropertyValidator.isValid(risk.getResponsible().getUserCompanies())) {
					risk.getResponsible().setUserCompanies(new ArrayList<>());
				}
			}
			
			risksMap.put("riskRegister", riskRegister);
			risksMap.put("riskList", riskList);
			
			if (PropertyValidator.isValid(riskRegister) && !PropertyValidator.isValid(riskRegister.getLayout())) {
		        risksMap.put("defaultLayout", customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode()));
		    }

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
			    List<Session> linkedSessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegister.getId());
			    List<Map> sessionMap = new ArrayList<Map>();
			    if (PropertyValidator.isValid(linkedSessions)) {
			        for (Session obj : linkedSessions) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            sessionMap.add(obj2);
			        }

			        risksMap.put("linkedSessions", sessionMap);
			        if (sessionId.equals(ALL_SESSIONS_ID)) {
			        	risksMap.put("linkedTeamsAndContainers", customRepositoryImpl.fetchTeamsAndContainersFromSessions(linkedSessions));
			        }
			    }
			}
			
			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
			    List<SolutionBoard> linkedSolutionBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(riskRegister.getId());
			    List<Map> solutionMap = new ArrayList<Map>();
			    
			    if (PropertyValidator.isValid(linkedSolutionBoards)) {
			        for (SolutionBoard obj : linkedSolutionBoards) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            obj2.put("name", obj.getTitle());
			            solutionMap.add(obj2);
			        }
			        
			        risksMap.put("linkedSolutionBoards", solutionMap);
			    }
			}

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
				List<WorkSpace> linkedOrgCollections = customRepositoryImpl.findOrgCollectionByRiskRegisterId(riskRegister.getId());
			    List<Map> orgCollectionMap = new ArrayList<Map>();
			    if (PropertyValidator.isValid(linkedOrgCollections)) {
			        for (WorkSpace obj : linkedOrgCollections) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            orgCollectionMap.add(obj2);
			        }
			        risksMap.put("linkedOrgCollections", orgCollectionMap);
			    }
			}

			
			return risksMap;
		} catch (Exception ex) {
			LOGGER.error("Error processing risk details: " + StringUtils.getTraceString(ex));
			
			return new HashMap<String, Object>();
		}
	}

	@RequestMapping(value="/save/{id}", method = RequestMethod.POST )
	@ResponseBody
	 public ResponseEntity<Object> saveRiskRegister(@PathVariable(value="id") String id, @RequestBody RiskRegister riskRegister ) {
		Boolean linkWithOrg = false;
		try {

			if(!PropertyValidator.isValid(riskRegister.getId()) && !id.equalsIgnoreCase("-1")) {
				
				linkWithOrg = true;
			}
			
			RiskRegister updatedRiskRegister = riskRegisterService.saveRiskRegister(riskRegister);
			
			if(linkWithOrg) {
				riskRegisterService.linkWithOrg(id, updatedRiskRegister);
			}
			
			
			return new ResponseEntity<>(updatedRiskRegister, HttpStatus.OK);
		} catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	 }
	
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteRiskRegister(@RequestBody String registerId) {

		try {
			if(customRepositoryImpl.isRiskRegisterLinkedToAnyBoard(registerId)) {
				return new ResponseEntity<>("-1", HttpStatus.OK); 
			}

			RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
			riskRegister.setArchive(true);
			riskRegisterRepository.save(riskRegister);

			return new ResponseEntity<>(registerId, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error("Error deleting risk register: " + StringUtils.getTraceString(ex));
			return new ResponseEntity<>("Error occurred while deleting risk register", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/unarchived", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unArchivedRiskRegister(@RequestBody String registerId) {
		RiskRegister riskRegister = riskRegisterRepository.findOneByIdAndArchive(registerId,true);
		if (PropertyValidator.isValid(riskRegister)) {
			riskRegister.setArchive(false);
			riskRegisterRepository.save(riskRegister);
		}
		return new ResponseEntity<>(registerId, HttpStatus.OK);
	}

	@RequestMapping("/getRisksByItemId/{id}")
	@ResponseBody
	public ResponseEntity<?> getRisksByFeatureId(@PathVariable(value="id") String id){


		List<Risk> risksList = riskRepository.findRisksBylinkedItemsIdsIn(id);
		List<HashMap<String, Object>> RiskList = new ArrayList<>();
	
		int index=0;
	
		for (Risk risks : risksList) {
			HashMap<String, Object> risk = new HashMap<>();
			List<Session> sessions = sessionRepository.findByRiskRegisterId(risks.getRiskRegister().getId());
			List<SolutionBoard> solBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(risks.getRiskRegister().getId());
			setActiveBoardItems(risks, sessions, null, null, solBoards);
			risk.put("risk", risks);
			RiskList.add(risk);
		}
		
		return new ResponseEntity<>(RiskList,HttpStatus.OK);
	}

	@RequestMapping(value = "/ai/generate-risk-content", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> generateRiskContent(@RequestBody Map<String, Object> request) {
		try {
			String userPrompt = (String) request.get("userPrompt");
			String previousRiskTitle = (String) request.get("previousRiskTitle");
			String previousRiskDesc = (String) request.get("previousRiskDesc");
			String previousMitigationActions = (String) request.get("previousMitigationActions");
			List<String> probabilityOptions = (List<String>) request.get("probabilityOptions");
			List<String> impactOptions = (List<String>) request.get("impactOptions");

			LOGGER.debug("Generating AI risk content (hasContext: {}, prompt length: {}, probOptions: {}, impactOptions: {})",
				(previousRiskTitle != null || previousRiskDesc != null),
				userPrompt != null ? userPrompt.length() : 0,
				probabilityOptions != null ? probabilityOptions.size() : 0,
				impactOptions != null ? impactOptions.size() : 0);

			// Extract board context if available
			Map<String, Object> boardContext = new HashMap<>();
			if (request.get("boardId") != null) {
				boardContext.put("boardId", request.get("boardId"));
			}
			if (request.get("boardName") != null) {
				boardContext.put("boardName", request.get("boardName"));
			}

			Map<String, Object> result = riskAIService.generateRiskContent(
				userPrompt, previousRiskTitle, previousRiskDesc, previousMitigationActions, probabilityOptions, impactOptions, boardContext);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error generating risk content: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("error", "An unexpected error occurred while generating risk content.");
			return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/ai/analyze-risk", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> analyzeRisk(@RequestBody Map<String, Object> request) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> riskData = (Map<String, Object>) request.get("riskData");

			LOGGER.debug("Generating AI risk analysis for risk: {}", riskData.get("id"));

			// Extract board context if available
			Map<String, Object> boardContext = new HashMap<>();
			if (request.get("boardId") != null) {
				boardContext.put("boardId", request.get("boardId"));
			}
			if (request.get("boardName") != null) {
				boardContext.put("boardName", request.get("boardName"));
			}

			Map<String, Object> result = riskAIService.analyzeRisk(riskData, boardContext);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error analyzing risk: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("error", "An unexpected error occurred while generating risk content.");
			return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	
}
