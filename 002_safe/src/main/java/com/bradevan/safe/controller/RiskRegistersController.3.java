package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);
	
	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private WatcherRepository watcherRepository;
	
	@Autowired
	private LangfuseService langfuseService;

	@Autowired
	private UserService userService;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private TFSRiskService tfsRiskService;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private RiskRegisterService riskRegisterService ;
	
	@Autowired
	private ConfigAndMappingRepository configAndMappingRepository;
	
	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	@RequestMapping(value = "/save-risk", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRisk(@RequestBody Risk riskVo) {
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		final User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		
		Risk risk = riskVo;
		 String riskId = PropertyValidator.isValid(risk)?risk.getId():null;
		 Map<String,Object> emailContentTemp = new HashMap<>();
		 Map<String, List<String>> emailRecipientMap = new HashMap<>();
		 boolean newRisk = false;
		 RiskRegister riskRegister = null;
		 Risk savedRisk = null;
		 
		if (risk.getId() == null) {
			newRisk = true;
			riskRegister = riskRegisterRepository.findOne(risk.getRiskRegister().getId());
			Integer lastSavedRiskNumber = riskRegister.getLastRiskIndex();
			lastSavedRiskNumber = lastSavedRiskNumber + 1;
			
			riskRegister.setLastRiskIndex(lastSavedRiskNumber);
			
			riskRegisterRepository.save(riskRegister);
			
			risk.setRiskNumber(lastSavedRiskNumber);
			risk.setRiskRegister(riskRegister);
			
			Watcher watcher = new Watcher();
			watcher.setType("risk");
			watcher.setUser(contextUser);
			Watcher savedWatcher = watcherRepository.save(watcher);
			risk.getWatcherList().add(savedWatcher);
			
			
			if(PropertyValidator.isValid(risk) && PropertyValidator.isValid(risk.getAppUrl()) && PropertyValidator.isValid(risk.getId())) {
				risk.setAppUrl(risk.getAppUrl().replace("0000000000", risk.getId()));
			}
			
			savedRisk = riskRepository.save(risk);
		} else {
			Risk oldRisk = riskRepository.findOne(risk.getId());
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
				if (oldRisk.getTfsAttributes() == null) {
					oldRisk.setTfsAttributes(new TFSAttributes());
				}
				oldRisk.getTfsAttributes().setTfsFieldMap(risk.getTfsAttributes().getTfsFieldMap());
				oldRisk.getTfsAttributes().setTfsAreaPath(risk.getTfsAttributes().getTfsAreaPath());
				oldRisk.getTfsAttributes().setTfsIterationPath(risk.getTfsAttributes().getTfsIterationPath());
				oldRisk.getTfsAttributes().setTfsItemTypeIcon(risk.getTfsAttributes().getTfsItemTypeIcon());
			}
			oldRisk.setFields(risk.getFields());
			
			
			if(PropertyValidator.isValid(oldRisk) && PropertyValidator.isValid(oldRisk.getAppUrl()) && PropertyValidator.isValid(oldRisk.getId())) {
				oldRisk.setAppUrl(oldRisk.getAppUrl().replace("0000000000", oldRisk.getId()));
			}
			
			emailContentTemp = getEmailContent(risk,oldRisk);
			if(emailContentTemp.size() == 1 && !PropertyValidator.isValid(emailContentTemp.get("key"))) {
				emailContentTemp.remove("key");
			}
			savedRisk = riskRepository.save(oldRisk);
		}
		
		riskRegisterService.updateRiskRegisterLastUpdatedOnSavingRisk(riskRegister.getId(), savedRisk.getUpdatedOn());
		
		// Capture AI determinant score based on whether the risk was modified from AI
		Map<String, String> aiOriginalForScore = riskVo.getAiOriginalContent();
		LOGGER.info("Risk save: aiTraceId={} newRisk={} aiOriginalKeys={}",
				riskVo.getAiTraceId(), newRisk, aiOriginalForScore == null ? "null" : aiOriginalForScore.keySet());
		if (PropertyValidator.isValid(riskVo.getAiTraceId())) {
			try {
				Map<String, Object> scoreMeta = new HashMap<>();
				scoreMeta.put("riskNumber", savedRisk.getRiskNumber());
				scoreMeta.put("riskTitle", savedRisk.getRiskTitle());
				scoreMeta.put("isNewRisk", newRisk);

				List<Map<String, String>> modifications = buildAiModifications(aiOriginalForScore, savedRisk);

				String scoreName = modifications.isEmpty() ? "user_saved" : "modified_save";
				List<String> modifiedFields = modifications.stream()
						.map(m -> m.get("field"))
						.collect(java.util.stream.Collectors.toList());

				if (!modifications.isEmpty()) {
					scoreMeta.put("modifications", modifications);
					scoreMeta.put("modifiedFields", modifiedFields);
				}

				LOGGER.info("Risk save score: name={} modificationsCount={}", scoreName, modifications.size());
				langfuseService.createScore(riskVo.getAiTraceId(), scoreName, 1.0,
						savedRisk.getRiskTitle(), scoreMeta);
			} catch (Exception e) {
				LOGGER.error("Error creating Langfuse score for risk: {}", StringUtils.getTraceString(e));
			}
		}
		
		Status status = null;
		if (PropertyValidator.isValid(savedRisk.getStatus()) 
				&& !PropertyValidator.isValid(savedRisk.getStatus().getTitle())) {
			status = statusRepository.findOne(savedRisk.getStatus().getId());
			savedRisk.setStatus(status);
		}
		userService.setOnboardingMeta("ROAM_Risks", true);
		
		List<Item> itemList =  itemRepository.findByIdIn(savedRisk.getLinkedItemsIds());
		savedRisk.setLinkedItems(itemList);
		savedRisk=filterExternalItems(savedRisk,risk);
		
		final Risk finalRisk = savedRisk;
		final RiskRegister finalRR = riskRegister;
		if(!newRisk && PropertyValidator.isValid(finalRR.getConfigId())) {
			String tfsId = null;
			if(finalRisk.getTfsAttributes() != null)
				tfsId = finalRisk.getTfsAttributes().getTfsId();
			if(tfsId == null && riskVo.isSendToAlm()) {
				newRisk = true;
			}
		} 
		
		final boolean finalNewRisk = newRisk;
		HashMap<String, Object> metaMapJSON = null;
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		if(PropertyValidator.isValid(risk.getMetaMap())) {
			String metaMap = risk.getMetaMap();
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			metaMapJSON = g.fromJson(metaMap, T.getType());
			if(metaMapJSON.containsKey("requestId")) {
				String requestId = (String) metaMapJSON.get("requestId");
				parameters.put("requestId", requestId);
			}
		}
		
		final Map<String, Object> metaMap = metaMapJSON;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(PropertyValidator.isValid(finalRR) && PropertyValidator.isValid(finalRR.getConfigId())) {
					try {
						if(metaMap != null && metaMap.get("jiraJson") != null) {
							ConfigAndMapping config = configAndMappingRepository.findOne(finalRR.getConfigId());
							planService.saveRiskInJira(finalRisk,metaMap,config,contextUser);
						}else if(finalNewRisk) {
							parameters.put("update", false);
							tfsRiskService.saveRiskOnTFS(finalRisk,finalRR,parameters);
						} else if(PropertyValidator.isValid(finalRisk.getTfsAttributes()) && PropertyValidator.isValid(finalRisk.getTfsAttributes().getTfsId())) {
							parameters.put("update", true);
							tfsRiskService.saveRiskOnTFS(finalRisk,finalRR,parameters);
						}
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
						
					}
				}
			}
		});
		t.start();
		
	
		Risk oldRisk = riskRepository.findOne(risk.getId());
		Notification notification = new Notification();
		notification.setType(com.bradevan.safe.persistence.entity.Notification.ItemType.Risk);
		boolean notifyWatchers = risk.getNotifyWatchers()!=null && risk.getNotifyWatchers();
		if(notifyWatchers) {
			sendEmailForRisk(notification,oldRisk,risk,savedRisk,contextUser,riskId,emailContentTemp,emailRecipientMap);
		}

		return new ResponseEntity<>(savedRisk, HttpStatus.OK);
	}

	// Fetch and save tfs filters.
	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchAndSaveTFSFilter(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();
		
	   	final String itemIdsStr = (String) request.get("itemIds");
	   	final  String almId = (String) request.get("almId");
	    final String metaMap = (String) request.get("metaMap");
	    final String filterJson = (String) request.get("filter");
	    final String syncId = (String) request.get("syncId");
	    final String riskRegisterId = (String) request.get("riskRegisterId");
	    
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter=null;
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
					HashMap<String, Object> otherParams = new HashMap<>();

					AlmAccount almAccount = almAccountRepository.findById(almId);

					try {
						Map<String, Object> result = tfsRiskService.fetchAndSaveTfsFilters(
								Arrays.asList(itemIdsStr.split("\\s*,\\s*")), filter,
								riskRegisterId, otherParams, almAccount);
						onBackgroundTaskCompleted(result, syncId, "FetchTfsFilterCompleted", true);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					
				}

			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	// Add a Jira filter to the risk register and sync its issues.
	@RequestMapping(value = "/add-jira-filter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addJiraFilterRisk(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();

		final String almId = (String) request.get("almId");
		final String filterJson = (String) request.get("filter");
		final String syncId = (String) request.get("syncId");
		final String riskRegisterId = (String) request.get("riskRegisterId");
		final String filterId = request.containsKey("filterId") ? (String) request.get("filterId")
				: String.valueOf(UUID.randomUUID());
		final Boolean readonly = request.containsKey("readonly") ? (Boolean) request.get("readonly") : false;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> resyncResult = new HashMap<>();
				try {

					JiraFilter jiraFilter = null;

					if (PropertyValidator.isValid(filterJson)) {
						ObjectMapper mapper = new ObjectMapper();
						jiraFilter = (JiraFilter) mapper.readValue(filterJson, JiraFilter.class);
					} else {
						if (PropertyValidator.isValid(filterId)) {
							jiraFilter = new JiraFilter();
							jiraFilter.setId(filterId);
						}
					}
					if (Boolean.TRUE.equals(jiraFilter.getCustom())) {
						jiraFilter.setId(filterId);
					}

					RiskRegister reg = riskRegisterRepository.findOne(riskRegisterId);
					
					if(reg.getAlmFilters() == null){
						reg.setAlmFilters(new ArrayList<ALMFilter>());
					}

					boolean found = false;
					List<ALMFilter> list = reg.getAlmFilters();
					if (PropertyValidator.isValid(filterId)) {
						for (ALMFilter almFilter : list) {
							if (almFilter.getJiraFilter() != null && filterId.equals(almFilter.getJiraFilter().getId())) {
								found = true;
								jiraFilter = almFilter.getJiraFilter();
							}
						}
					}

					resyncResult = onJiraSync(readonly, syncId, riskRegisterId, almId, jiraFilter, null);

					if (!found) {// Save to reg
						User newUser = new User();
						User user = UserContextUtil.getUserContext().getLoggedInUser();
						newUser.setId(user.getId());
						jiraFilter.setFilterFetchedBy(newUser);
						jiraFilter.setCreatedOn(new Date());
						jiraFilter.setUpdatedOn(jiraFilter.getCreatedOn());
						jiraFilter.setLastSyncDate(jiraFilter.getCreatedOn());
						
						jiraFilter.setCreatedBy(user.getUserName());
						jiraFilter.setUpdatedBy(jiraFilter.getCreatedBy());

						reg.getAlmFilters().add(new ALMFilter());
						reg.getAlmFilters().get(reg.getAlmFilters().size() - 1).setJiraFilter(jiraFilter);
						reg.getAlmFilters().get(reg.getAlmFilters().size() - 1).setAlmAccount(new AlmAccount(almId));
						riskRegisterRepository.save(reg);
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					resyncResult.put("error", e.getMessage());
					if(e instanceof BradevanJiraException)
						resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
				}
				
				onBackgroundTaskCompleted(resyncResult, syncId, "AddExistingItemCompleted", true);
			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}


	// Add Items and sync with Tfs (Workitems)
	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addExistingTfsItems(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();
		
	    final String itemIdsStr = (String) request.get("itemIds");
	    final String syncId = (String) request.get("syncId");
	    final String riskRegisterId = (String) request.get("riskRegisterId");

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					HashMap<String, Object> _result = tfsRiskService.addExistingTfsItems(
							Arrays.asList(itemIdsStr.split("\\s*,\\s*")),
							riskRegisterId, params);
					onBackgroundTaskCompleted(_result, syncId, "AddExistingItemCompleted", true);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	// Add Items and sync with jira asyncly (Issues)
	@RequestMapping(value = "/add-existing-jira-items", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addExistingJiraItems(@RequestBody ResyncParamsVO param) {
		HashMap<String, Object> result = new HashMap<>();
		param.user = UserContextUtil.getUserContext().getLoggedInUser();
		param.isReadOnly = false;
		String syncId = param.syncId;
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> resyncResult = new HashMap<>();
				try {
					resyncResult = jiraSyncServiceImpl.onJiraSyncRisk(param,null);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					resyncResult.put("error", e.getMessage());
					if(e instanceof BradevanJiraException)
						resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
				}
				onBackgroundTaskCompleted(resyncResult, syncId, "AddExistingItemCompleted",true);
			}
		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	 
 
}
