package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(value = "/riskregister")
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
	private ConversationRepository conversationRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private WatcherRepository watcherRepository;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private UserService userService;
	@Autowired
	private TFSRiskService tfsRiskService;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private CustomFieldService customFieldService;
	@Autowired
	private RiskRegisterService riskRegisterService;

	
	private Map<String, Object> processRiskDetails(RiskRegister riskRegister, List<Risk> riskList,	List<Session> sessions, String sessionId) {
		Map<String, Object> risksMap = new HashMap<String, Object>();
		try {
			for (Risk risk : riskList) {
				if (!PropertyValidator.isValid(risk))
					continue;
				risk.adjustLinkedItemIds();
				
				Integer convCount = conversationRepository.countByRiskId(risk.getId());
				risk.setConversationCount(convCount);

				if (PropertyValidator.isValid(risk.getResponsible()) && !PropertyValidator.isValid(risk.getResponsible().getUserCompanies())) {
					risk.getResponsible().setUserCompanies(new ArrayList<String>());
				}
			}
			risksMap.put("riskRegister", riskRegister);
			risksMap.put("riskList", riskList);

			if (PropertyValidator.isValid(riskRegister) && !PropertyValidator.isValid(riskRegister.getLayout())) {
				risksMap.put("defaultLayout", customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode()));
			}

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
				List<Session> linkedSessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegister.getId());
				List<Map> sessionMap = new ArrayList<>();
				if (PropertyValidator.isValid(linkedSessions)) {
					for (Session obj : linkedSessions) {
						HashMap obj2 = new HashMap<>();
						obj2.put("id", obj.getId());
						obj2.put("title", obj.getTitle());
						sessionMap.add(obj2);
					}

					risksMap.put("linkedSessions", sessionMap);
				}
			}

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
				List<SolutionBoard> linkedSolutionBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(riskRegister.getId());
				List<Map> solutionMap = new ArrayList<>();
				if (PropertyValidator.isValid(linkedSolutionBoards)) {
					for (SolutionBoard obj : linkedSolutionBoards) {
						HashMap obj2 = new HashMap<>();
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
				List<Map> orgCollectionMap = new ArrayList<>();
				if (PropertyValidator.isValid(linkedOrgCollections)) {
					for (WorkSpace obj : linkedOrgCollections) {
						HashMap obj2 = new HashMap<>();
						obj2.put("id", obj.getId());
						obj2.put("title", obj.getTitle());
						orgCollectionMap.add(obj2);
					}

					risksMap.put("linkedOrgCollections", orgCollectionMap);
				}
			}

		} catch (Exception ex) {
			LOGGER.error("Error processing risk details: " + StringUtils.getTraceString(ex));
			return new HashMap<>();
		}
		return risksMap;
	}

	@RequestMapping(value = "/save/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRiskRegister(@PathVariable("id") String id, @RequestBody RiskRegister riskRegister) {
		Boolean linkWithOrg = false;
		try {

			if (!PropertyValidator.isValid(riskRegister.getId()) && !id.equalsIgnoreCase("-1")) {
				linkWithOrg = true;
			}
			RiskRegister updatedRiskRegister = riskRegisterService.saveRiskRegister(riskRegister);
			if (linkWithOrg)
				riskRegisterService.linkWithOrg(id, updatedRiskRegister);

			return new ResponseEntity<Object>(updatedRiskRegister, HttpStatus.OK);
		}
		catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null,HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody	
	public ResponseEntity<Object> deleteRiskRegister(@RequestBody String registerId) {
		try {
			if(customRepositoryImpl.isRiskRegisterLinkedToAnyBoard(registerId)) {
				return new ResponseEntity<Object>("-1", HttpStatus.OK);
			}else {
				RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
				riskRegister.setArchive(true);
				riskRegisterRepository.save(riskRegister);
			}
			
			return new ResponseEntity<Object>(registerId, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error("Error deleting risk register: " + StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>("Error occurred while deleting risk register", HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/unarchived", method = RequestMethod.POST)
	@ResponseBody	
	public ResponseEntity<Object> unArchivedRiskRegister(@RequestBody String registerId) {
				RiskRegister riskRegister = riskRegisterRepository.findOneByIdAndArchive(registerId, true);
				if (PropertyValidator.isValid(riskRegister)) {
					riskRegister.setArchive(false);
					riskRegisterRepository.save(riskRegister);
				}
				return new ResponseEntity<Object>(registerId, HttpStatus.OK);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/getRisksByItemId/{id}")
	@ResponseBody
	public ResponseEntity<?> getRisksByFeatureId(@PathVariable("id") String id) {
		
		List<Risk> risksList = riskRepository.findRisksBylinkedItemsIdsIn(id);
		List<HashMap<String, Object>> RiskList = new ArrayList<>();
		int index = 0;
		for (Risk risks : risksList) {
			HashMap<String, Object> risk = new HashMap<>();
			List<Session> sessions = sessionRepository.findByRiskRegisterId(risks.getRiskRegister().getId());
			List<SolutionBoard> solBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(risks.getRiskRegister().getId());
			setActiveBoardItems(risks, sessions, null, null, solBoards);
			risk.put("risk", risks);
			RiskList.add(risk);
		}
		return new ResponseEntity<>(RiskList, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/save-risk", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRisk(@RequestBody Risk riskVo) {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		Risk risk = riskVo;
		String riskId = PropertyValidator.isValid(risk) ? risk.getId() : null;
		Map<String, Object> emailContentTemp = new HashMap<>();
		Map<String, List<String>> emailRecipientMap = new HashMap<>();
		boolean newRisk = false;
		RiskRegister riskRegister = null;
		Risk savedRisk = null;
		if (risk.getId() == null) {
			newRisk = true;
			riskRegister = (RiskRegister) riskRegisterRepository.findOne(risk.getRiskRegister().getId());
			Integer lastSavedRiskNumber = riskRegister.getLastRiskIndex() + 1;

			riskRegister.setLastRiskIndex(lastSavedRiskNumber);
			riskRegisterRepository.save(riskRegister);

			risk.setRiskNumber(lastSavedRiskNumber);
			risk.setRiskRegister(riskRegister);

			Watcher watcher = new Watcher();
			watcher.setType("risk");
			watcher.setUser(contextUser);
			Watcher savedWatcher = watcherRepository.save(watcher);
			risk.getWatcherList().add(savedWatcher);
			//replacing appurl
			if(PropertyValidator.isValid(risk) && PropertyValidator.isValid(risk.getAppUrl()) && PropertyValidator.isValid(risk.getId()))
			risk.setAppUrl(risk.getAppUrl().replace("0000000000",risk.getId()));
			
			savedRisk = riskRepository.save(risk);
		} else {
			Risk oldRisk = (Risk) riskRepository.findOne(risk.getId());
			riskRegister = oldRisk.getRiskRegister();

			oldRisk.setRiskTitle(risk.getRiskTitle());
			oldRisk.setRiskDesc(risk.getRiskDesc());
			oldRisk.setMitigationActions(risk.getMitigationActions());
			oldRisk.setImpact(risk.getImpact());
			oldRisk.setStatus(risk.getStatus());
			oldRisk.setProbability(risk.getProbability());
			oldRisk.setRaisedDate(risk.getRaisedDate());
			oldRisk.setResolutionDate(risk.getResolutionDate());
			oldRisk.setResponsible(risk.getResponsible());
			oldRisk.setBoardTeams(risk.getBoardTeams());
			oldRisk.setBoardSprints(risk.getBoardSprints());
			oldRisk.setLinkedPiBoards(risk.getLinkedPiBoards());
			oldRisk.setLinkedSolutionBoards(risk.getLinkedSolutionBoards());
			oldRisk.setLinkedOrgCollections(risk.getLinkedOrgCollections());

			if (PropertyValidator.isValid(risk.getTfsAttributes())) {
				if (oldRisk.getTfsAttributes() == null)
					oldRisk.setTfsAttributes(new TFSAttributes());
				oldRisk.getTfsAttributes().setTfsFieldMap(risk.getTfsAttributes().getTfsFieldMap());
				oldRisk.getTfsAttributes().setTfsAreaPath(risk.getTfsAttributes().getTfsAreaPath());
				oldRisk.getTfsAttributes().setTfsIterationPath(risk.getTfsAttributes().getTfsIterationPath());
				oldRisk.getTfsAttributes().setTfsItemTypeIcon(risk.getTfsAttributes().getTfsItemTypeIcon());
			}

			oldRisk.setFields(risk.getFields());

			//replacing appurl
			if(PropertyValidator.isValid(oldRisk) && PropertyValidator.isValid(oldRisk.getAppUrl()) && PropertyValidator.isValid(oldRisk.getId()))
				oldRisk.setAppUrl(oldRisk.getAppUrl().replace("0000000000",oldRisk.getId()));
					
			emailContentTemp = getEmailContent(risk, oldRisk);
			if (emailContentTemp.size() == 1 && !PropertyValidator.isValid(emailContentTemp.get("key")))
				emailContentTemp.remove("key");
			savedRisk = riskRepository.save(oldRisk);
		}

		riskRegisterService.updateRiskRegisterLastUpdatedOnSavingRisk(riskRegister.getId(), savedRisk.getUpdatedOn());
		
		if (PropertyValidator.isValid(savedRisk.getStatus()) && !PropertyValidator.isValid(savedRisk.getStatus().getTitle())) {
			Status status = statusRepository.findOne(savedRisk.getStatus().getId());
			savedRisk.setStatus(status);
		}

		userService.setOnboardingMeta("ROAM_Risks", true);

		//setting up linked items for savedrisk
		List<Item> itemList = itemRepository.findByIdIn(savedRisk.getLinkedItemsIds());
		savedRisk.setLinkedItems(itemList);
		
		// Filter the risk's linked items. Send updated risk in response.
		savedRisk = filterExternalItems(savedRisk, risk);

		Risk finalRisk = savedRisk;
		RiskRegister finalRR = riskRegister;
		if (!newRisk && PropertyValidator.isValid(finalRR.getConfigId())) {
			String tfsId = null;
			if (finalRisk.getTfsAttributes() != null)
				tfsId = finalRisk.getTfsAttributes().getTfsId();
			if (tfsId == null && riskVo.isSendToAlm())
				newRisk = true;
		}

		boolean finalNewRisk = newRisk;
		
		HashMap<String,Object> parameters = new HashMap<String,Object>();
		
		//pick requestId from Risk
		if(PropertyValidator.isValid(risk.getMetaMap())) {
			String metaMap = risk.getMetaMap();
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> metaMapJSON = g.fromJson(metaMap, T.getType());
			if(metaMapJSON.containsKey("requestId")) {
				String requestId = (String)metaMapJSON.get("requestId");	
				parameters.put("requestId", requestId);
			}			
		}
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				/* Push risk to ALM Tool */
				if (PropertyValidator.isValid(finalRR) && PropertyValidator.isValid(finalRR.getConfigId())) {
					try {
						if (finalNewRisk)
						{	parameters.put("update", false);
							tfsRiskService.saveRiskOnTFS(finalRisk, finalRR, parameters);
						}
						else if (PropertyValidator.isValid(finalRisk.getTfsAttributes()) && PropertyValidator.isValid(finalRisk.getTfsAttributes().getTfsId()))
						{
							parameters.put("update", true);
							tfsRiskService.saveRiskOnTFS(finalRisk, finalRR, parameters);
						}						
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}).start();

		// sending email
		Risk oldRisk = (Risk) riskRepository.findOne(risk.getId());
		Notification notification = new Notification();
		notification.setType(Notification.ItemType.Risk);
		boolean notifyWatchers = risk.getNotifyWatchers() != null && risk.getNotifyWatchers();
		if(notifyWatchers)
		sendEmailForRisk(notification, oldRisk, risk, savedRisk, contextUser, riskId, emailContentTemp, emailRecipientMap);


		return new ResponseEntity<Object>(savedRisk, HttpStatus.OK);
	}

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchAndSaveTFSFilter(@RequestBody Map<String , Object> request) {

		HashMap<String,Object> result = new HashMap<String, Object>();

		final String itemIdsStr = (String) request.get("itemIds");
		final String almId = (String) request.get("almId");
		final String metaMap = (String) request.get("metaMap");
		final String filterJson = (String) request.get("filter");
		final String syncId = (String) request.get("syncId");
		final String riskRegisterId = (String) request.get("riskRegisterId");
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter = null;
				try {
					filter = mapper.readValue(filterJson, TFSFilter.class);
				} catch (JsonParseException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				} catch (JsonMappingException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				} catch (IOException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				}

				if (PropertyValidator.isValid(filter)) {
					HashMap<String,Object> otherParams = new HashMap<String, Object>();
					AlmAccount almAccount = almAccountRepository.findById(almId);
					try {
						Map<String, Object> result = tfsRiskService.fetchAndSaveTfsFilters(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), filter, riskRegisterId, otherParams, almAccount);
						onBackgroundTaskCompleted(result, syncId, "FetchTfsFilterCompleted", true);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} 
				}
			}
		}).start();

		return new ResponseEntity<Object>(result, HttpStatus.OK);	
	}


	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addExistingTfsItems(@RequestBody Map<String , Object> request) {

		HashMap<String,Object> result = new HashMap<String, Object>();

		final String itemIdsStr = (String) request.get("itemIds");
		final String syncId = (String) request.get("syncId");
		final String riskRegisterId = (String) request.get("riskRegisterId");		

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String,Object> params = new HashMap<String, Object>();
					HashMap<String,Object> _result = tfsRiskService.addExistingTfsItems(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), riskRegisterId, params);
					onBackgroundTaskCompleted(_result, syncId, "AddExistingItemCompleted", true);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();

		return new ResponseEntity<Object>(result, HttpStatus.OK);	
	}

	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody Map<String , Object> request) {

		HashMap<String,Object> result = new HashMap<String, Object>();

		final String riskRegisterId = (String) request.get("riskRegisterId");
		final String tfsFilterId = (String) request.get("tfsFilterId");

		if (PropertyValidator.isValid(tfsFilterId)) {
			HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("removeData", request.get("removeData"));
			try {
				result = tfsRiskService.removeFilter(riskRegisterId, tfsFilterId, params); 
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);	
	}

}
