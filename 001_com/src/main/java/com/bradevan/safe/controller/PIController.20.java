package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pi")
@RestController
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
    
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	@Autowired 
	private ContainerRepository containerRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private RiskRepository riskRepository;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;
	
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	
	@Autowired
	private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
		
	@Autowired
	private ReleaseTrainService releaseTrainService;
	
	@Autowired
	private CustomRepository<Object> customRepository;
	
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
		
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private ObjectiveService objectiveService;
	
	protected Item item = null;
			
    @RequestMapping("/changeState")
	public @ResponseBody  ResponseEntity<Object> changeState(@RequestBody String request) {
        Thread t = new Thread(new Runnable() {
            public void run()
            {
            	
            	
            	Gson gson = new Gson();
            	Type T = new TypeToken<HashMap<String, Object>>() {
        		}.getType();
        		HashMap<String, Object> reqbody = gson.fromJson(request, T);
        		
        		HashMap<String, Object> list = new HashMap<String, Object>();
        		String boardId = (String) reqbody.get("boardId");
        		String stateId = (String) reqbody.get("stateId");
        		Boolean isFinalState = (Boolean) reqbody.get("isFinalState");
        		String metaMap = (String) reqbody.get("metaMap");
        		String requestId = (String) reqbody.get("requestId");
        		String syncId = (String) reqbody.get("syncId");
        		HashMap<String, Object> responseJson = new HashMap<>();
            	
            	SessionBoard savedSessionBoard = null;
        		
        		List<SessionBoard> sessionBoards = new ArrayList<>();
        				
        		// Get session board
        		savedSessionBoard = (SessionBoard) sessionBoardRepository.findOne(boardId);
        		SessionBoard newSessionBoard = new SessionBoard();
        		
        		if(!PropertyValidator.isValid(savedSessionBoard.getState())) {
        			savedSessionBoard.setState(new State(stateId));
        			sessionBoardRepository.save(savedSessionBoard);
        			responseJson.put("sessionBoard", savedSessionBoard);
        			JSONObject pushJson =new JSONObject();
        			try {
						pushJson.put("newStateId",stateId);
						pushJson.put("newBoardId",savedSessionBoard.getId());
						pushJson.put("metaMap",metaMap);
						pushJson.put("success",true);
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
        			
        			KendisUtils.pollBasedResponse(requestId,pushJson,pushResponseRepository);
        			
        			return;
        		}
        		
        		try {
        			String currentSessionId = savedSessionBoard.getSession().getId();
        			customRepositoryImpl.checkIfSessionLocked(currentSessionId,"State Change");
            		// Check if already saved state
            		if(PropertyValidator.isValid(savedSessionBoard.getParentBoard())) {
            			throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()), "This State has already been saved.");
            		}
            		        		
            		// Collect all objects to be cloned
            		List<Team> newTeams = savedSessionBoard.getTeams();
            		List<Container> newContainers = savedSessionBoard.getContainers();
            		List<ItemLink> newItemLinks = new ArrayList<>(); 
            		List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
            		List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
            		List<Item> newItems = new ArrayList<>();
            		Set<String> ids=new HashSet<>();
            		
            		List<TeamContainer> newTeamContainers = new ArrayList<>();
            		List<String> containerIds = new ArrayList<>();
            		Map<String, String> containerIdsMap = new HashMap<String, String>();
            		
            		sessionBoards.add(savedSessionBoard);
            		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
            		for(Item item : items) {
            			List<TeamContainer> teamContainers = item.getTeamContainers();
            			if(PropertyValidator.isValid(teamContainers)) {
            				for (TeamContainer tc : teamContainers) {
            					if(PropertyValidator.isValid(tc)) {
            						Optional<TeamContainer> duplicateTca = newTeamContainers.stream().filter(x -> (tc.getId().equals(x.getId()))).findFirst();
                					if (!duplicateTca.isPresent()) {
                						newTeamContainers.add(tc);
                					}
            					}
            				}
            			}
            			
            			List<ItemLink> itemLinks = item.getItemLinks();
            			List<ItemLink>  solutionSourceItemLinks=item.getSolutionSourceItemLinks();
            			List<ItemLink> solutionTargetItemLinks = item.getSolutionTargetItemLinks();
            			if(PropertyValidator.isValid(itemLinks)) {
            				for (ItemLink itemLink : itemLinks) {
            					newItemLinks.add(itemLink);

            				}
            			}
            			if(PropertyValidator.isValid(solutionSourceItemLinks)) {
            				for (ItemLink itemLink : solutionSourceItemLinks) {
            					newSolutionSourceItemLinks.add(itemLink);
            				}
            			}
            			if(PropertyValidator.isValid(solutionTargetItemLinks)) {
            				for (ItemLink itemLink : solutionTargetItemLinks) {
            					newSolutionTargetItemLinks.add(itemLink);
            				}
            			}
            		}
            		
            		// create new object ids
            		newContainers.forEach(f -> {
            			String newContainerId = ObjectId.get().toString();
            			containerIds.add(f.getId());
            			containerIdsMap.put(f.getId(), newContainerId);
            			f.setDuplicateOfId(f.getId());
            			if(!PropertyValidator.isValid(f.getOriginItemId())) {
    						f.setOriginItemId(f.getId());
    					}
            			f.setId(newContainerId);
            		});
            		       		
            		// point risks' board sprints to the new containers
            		RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
            		if(PropertyValidator.isValid(riskRegiter)) {
            			List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
                		if(PropertyValidator.isValid(risks)) {
                			ArrayList<Risk> risksToSave = new ArrayList<>();
                			for(Risk risk : risks) {
                				if(PropertyValidator.isValid(risk.getBoardSprints())) {
                					risk.getBoardSprints().forEach(bs -> {
                						String newSprintId = containerIdsMap.get(bs.getSprintId());
                						if(PropertyValidator.isValid(newSprintId)) {
                							bs.setSprintId(newSprintId);
                							risksToSave.add(risk);
                						}
                					});                					
                				}
                				
                			}
                			if(PropertyValidator.isValid(risksToSave)) {
                				riskRepository.save(risksToSave);
                			}     			            			
                		}
            		}
            		
            		List<ItemLink> solutionEpicItemsLinks = itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds,containerIds,true);

            		List<TeamContainer> modTeamContainers = new ArrayList<>();
            		for(TeamContainer tc : newTeamContainers) {
        				if(PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId())) {
        					for(Container newContainer : newContainers) {
        						if(tc.getContainer().getId().equals(newContainer.getDuplicateOfId())) {
        							tc.setContainer(newContainer);
        						}
        					}
        					modTeamContainers.add(tc);
        				}        				
            		}
            		
            		modTeamContainers.forEach(f -> {
            			f.setDuplicateOfId(f.getId());
            			if(!PropertyValidator.isValid(f.getOriginItemId())) {
            				f.setOriginItemId(f.getId());
        				}
            			f.setId(ObjectId.get().toString());
            		});
            		
            		HashMap<String,String> userstoryIdsMap=new HashMap<String,String>();
            		HashMap<String,String> featureIdsMap=new HashMap<String,String>();
            		
            		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
            		List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<>();
            				
            		// update ItemLinks to other cloned objects
            		for (ItemLink itemLink : newItemLinks) {
						if (itemLink != null) {
							Optional<TeamContainer> srcTc = modTeamContainers.stream().filter(x -> (((itemLink.getSourceTeamContainerId() != null)) && itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();
							Optional<TeamContainer> targetTc = modTeamContainers.stream().filter(x -> ((itemLink.getTargetTeamContainerId() != null) && itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();						
							if (srcTc.isPresent()) {
								itemLink.setSourceTeamContainerId(srcTc.get().getId());
							}
							if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
								if(userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
									itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));	
								}else {
									String newUserStoryId = ObjectId.get().toString();
									userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
									itemLink.setSourceUserStoryId(newUserStoryId);
								}
							}
							
							if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
								if(featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
									itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));	
								}else {
									String newFeatureId = ObjectId.get().toString();
									featureIdsMap.put(itemLink.getSourceFeatureId(), newFeatureId);
									itemLink.setSourceFeatureId(newFeatureId);
								}
							}
							if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
								if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
									itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));	
								}else {
									String newFeatureId = ObjectId.get().toString();
									featureIdsMap.put(itemLink.getSourceItemId(), newFeatureId);
									itemLink.setSourceItemId(newFeatureId);
								}
							}
							if (targetTc.isPresent()) {
								itemLink.setTargetTeamContainerId(targetTc.get().getId());
							}
							
							if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
								if(userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
									itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()));
								}else {
									String newUserStoryId = ObjectId.get().toString();
									userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
									itemLink.setTargetUserStoryId(newUserStoryId);
								}	
							}
							
							if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
								if(featureIdsMap.containsKey(itemLink.getTargetFeatureId())) {
									itemLink.setTargetFeatureId(featureIdsMap.get(itemLink.getTargetFeatureId()));
								}else {
									String newFeatureId = ObjectId.get().toString();
									featureIdsMap.put(itemLink.getTargetFeatureId(), newFeatureId);
									itemLink.setTargetFeatureId(newFeatureId);
								}
							}
							if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
								if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
									itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
								}else {
									String newFeatureId = ObjectId.get().toString();
									featureIdsMap.put(itemLink.getTargetItemId(), newFeatureId);
									itemLink.setTargetItemId(newFeatureId);
								}
							}
							itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
							itemLink.setDuplicateOfId(itemLink.getId());
							itemLink.setId(ObjectId.get().toString());
							itemLink.setSessionBoardId((newSessionBoard.getId()));
							newItemLinksNotNullList.add(itemLink);
						}
					}
            		HashMap<String, ItemLink> solutionLinkMap = new HashMap<String, ItemLink>();
            		for(ItemLink itemLink : newSolutionSourceItemLinks) {
            			if(itemLink != null) {
            				if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
                				if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
                					itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));	
    							}else {
    								String newItemId = ObjectId.get().toString();
    								featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
    								itemLink.setSourceItemId(newItemId);
    							}
                				solutionLinkMap.put(itemLink.getId(), itemLink);
                			}
            				
            				newSolutionItemLinksNotNullList.add(itemLink);
            			}
            				
            		}
            		for(ItemLink _itemLink : newSolutionTargetItemLinks) {
            			ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
            			itemLink = itemLink == null ? _itemLink : itemLink;
            			if(itemLink != null) {
            				if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
            					if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
            						itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
    							}else {
    								String newItemId = ObjectId.get().toString();
    								featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
    								itemLink.setTargetItemId(newItemId);
    							}
                			}
            				
            				if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId()))) {
            					newSolutionItemLinksNotNullList.add(itemLink);
            				}
            			}
            				          			
            		}
            		for(ItemLink _itemLink : solutionEpicItemsLinks) {
            			ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
            			itemLink = itemLink == null ? _itemLink : itemLink;
            			if(itemLink != null) {
            				boolean linkUpdated = false;
            				if(PropertyValidator.isValid(itemLink.getSourceContainerId()) && containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
                				itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
                				linkUpdated = true;
                			}
                			if(PropertyValidator.isValid(itemLink.getTargetContainerId()) && containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
                				itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
                				linkUpdated = true;
                			}
                			
                			if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
                				newSolutionItemLinksNotNullList.add(itemLink);
                				solutionLinkMap.put(itemLink.getId(), itemLink);
                			}
            			}
            			
            		}    
            		solutionLinkMap = null;
        					
            		// create new session board and save
            		if(Boolean.TRUE.equals(isFinalState)) {
            			newSessionBoard.setStatus(SessionBoard.CLOSED);
            		}else {
            			newSessionBoard.setStatus(SessionBoard.OPEN);
            		}
            		newSessionBoard.setState(new State(stateId));
            		newSessionBoard.setContainers(newContainers);
            		newSessionBoard.setTeams(newTeams);
            		newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
            		newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
            		newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
            		newSessionBoard.setTzEnabled(savedSessionBoard.getTzEnabled());
            		newSessionBoard.setTzSite(savedSessionBoard.getTzSite());
            		newSessionBoard.setTzStartTime(savedSessionBoard.getTzStartTime());
            		newSessionBoard.setTzEndTime(savedSessionBoard.getTzEndTime());
            		newSessionBoard.setTzStartTimeDiff(savedSessionBoard.getTzStartTimeDiff());
            		newSessionBoard.setTzEndTimeDiff(savedSessionBoard.getTzEndTimeDiff());
            		newSessionBoard.setCreationDate(new Date());
            		newSessionBoard.setSession(savedSessionBoard.getSession());
            		newSessionBoard.setCreatedOn(new Date());
            		newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            		newSessionBoard.setId(ObjectId.get().toString());

            		List<ItemSyncMapper> mappers = null;
            		if(savedSessionBoard.getSession().getAlmEnabled()) {
            			mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
                		if(PropertyValidator.isValid(mappers)) {
                			for (ItemSyncMapper itemSyncMapper : mappers) {
                				itemSyncMapper.setSessionBoard(newSessionBoard);
                				Optional<Container> container = newContainers.stream().filter(x -> (itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId()))).findFirst();
                				if(container.isPresent()) {
                					itemSyncMapper.setContainer(container.get());
                				}
    						}
                		}
            		}
            		
            		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
            		tsvList.forEach(f -> {
            			f.setDuplicateOfId(f.getId());
            		});
            		
            		for (TeamSprintVelocity newTsv : tsvList) {
            			Optional<Container> container = newContainers.stream().filter(x -> (newTsv.getSprintId().equals(x.getDuplicateOfId()))).findFirst();
            			if(container.isPresent()) {
            				newTsv.setSprintId(container.get().getId());
            			}
            			newTsv.setId(ObjectId.get().toString());
            			newTsv.setSessionBoardId(newSessionBoard.getId());
					}
            		
            		

            		List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
            		newSessionBoardList.add(newSessionBoard);
            		
            		for (Item item : items) {
            			if(PropertyValidator.isValid(item.getTeamContainers())) {
            				for(TeamContainer tc : item.getTeamContainers()) {
                				for(TeamContainer xtc : modTeamContainers) {
                					if(PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc) && tc.getId().equals(xtc.getDuplicateOfId())) {
                						tc.setId(xtc.getId());
                					}
                				}
                			}
            			}
            			
            			item.setSessionBoards(newSessionBoardList);
            			newItems.add(item);
            		}
            		
            		List<TeamSprintDependencyLimit> dependencyLimit=teamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
            		if(PropertyValidator.isValid(dependencyLimit)){
            			for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit){
                			Optional<Container> container = newContainers.stream().filter(x -> ((teamSprintLimit!=null) && (teamSprintLimit.getSprintId()!=null) && (teamSprintLimit.getSprintId().equals(x.getDuplicateOfId())))).findFirst();
                			if(container.isPresent()) {
                				teamSprintLimit.setSprintId(container.get().getId());
                			}
                		}
            			teamSprintDependencyLimitRepository.save(dependencyLimit);
            		}
            			
            		
            		List<Item> itemsWithParent = new ArrayList<>();
            		List<ItemJiraDependency> itemJiraDependencies=new ArrayList<ItemJiraDependency>();
            		Map<String, String> oldIdsMap = new HashMap<String, String>();
            		Map<String,String> itemDuplicateOfMap= new HashMap<>();
            		for (Item item : newItems) {
            			String newItemId = ObjectId.get().toString();
            			oldIdsMap.put(item.getId(), newItemId);
            			item.setDuplicateOfId(item.getId());
            			item.setKendisKey(item.getKendisKey());
    					if(!PropertyValidator.isValid(item.getOriginItemId())) {
    						item.setOriginItemId(item.getId());
    					}

    					if(Item.USER_STORY.equals(item.getType())) {
    						if(userstoryIdsMap.containsKey(item.getId())) {
    							oldIdsMap.put(item.getId(),userstoryIdsMap.get(item.getId()));
    							item.setId(userstoryIdsMap.get(item.getId()));							
    						}else {
    							item.setId(newItemId);
    						}
    					}else {
    						if(featureIdsMap.containsKey(item.getId())) {
    							oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
    							item.setId(featureIdsMap.get(item.getId()));
    						}else {
    							item.setId(newItemId);
    						}
    					}

    					item.setSuspendActivity(true);
        				
        				itemDuplicateOfMap.put(item.getDuplicateOfId(),item.getId());
        				ids.add(item.plainId());
    				}			
            		
            		
            		
            		// Item Dependencies IDs update
            		int ind = 0;
            		for (Item item : newItems) {
            			if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent()) && itemDuplicateOfMap.containsKey(item.getParent().getId())) {
    					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
    					itemsWithParent.add(item);
    				}
            			if(PropertyValidator.isValid(item.getJiraDependencies())) {
            				
            			for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
            					if(!PropertyValidator.isValid(itemJiraDependency)){
            						continue;
            					}
            					itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
            					String depId=itemJiraDependency.getId(); 
    							if(depId.equals("604a0b98efca94129bd486b2")||depId.equals("")) {
    								depId="";
    							}
    							itemJiraDependency.setOriginItemId(itemJiraDependency.getOriginItemId() == null ? itemJiraDependency.getId() : itemJiraDependency.getOriginItemId());
    							itemJiraDependency.setDuplicateOfId(itemJiraDependency.getId());
    							if(PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
        							itemJiraDependency.setId(ObjectId.get().toString());
        							itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
        						}
        						
        						if(PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
    								itemJiraDependency.setId(ObjectId.get().toString());
        							itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));		
        						}
            					
            					// Item dependencies
        						itemJiraDependencies.add(itemJiraDependency);
            				}
            			}
            		}
            		
            		// Objectives
            		if(newSessionBoard.getSession().getLoadOldObjectivesView()) {
            			newSessionBoard.copyObjectives(itemDuplicateOfMap);
            		}else {
            			try {
            				HashMap<String, Object> objectives =objectiveService.loadObjectivesListBySessionId(currentSessionId, null,boardId);
            				ObjectMapper mapper = new ObjectMapper();
            				MongoSyncUtils.storeData("old_state_objectives_"+savedSessionBoard.getId(),mapper.writeValueAsString(objectives), mongoConfig);
            				objectiveService.copyObjectivesBaseItemLink(itemDuplicateOfMap, savedSessionBoard.getSession().getId());
            			} catch (Exception ex) {
            				LOGGER.error("error in save objective state :"+StringUtils.getTraceString(ex));
            			}
            		}
 
            		
            		RiskRegister linkedRiskRegister=savedSessionBoard.getSession().getRiskRegister();
                                    	
           		   List<Risk> linkedRisks=null;
                    if(PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
            		   linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
            		   for(Risk risk: linkedRisks) {
            		   List<String> linkedItemIds = risk.getLinkedItemsIds();
            		   if(PropertyValidator.isValid(linkedItemIds)) {
                	   for(int i = 0; i < linkedItemIds.size(); i++) {
                		   if(linkedItemIds.get(i)!=null && itemDuplicateOfMap!=null && 
                				   itemDuplicateOfMap.get(linkedItemIds.get(i)) != null &&  
                				    		risk.getLinkedItemsById() != null&& risk.getLinkedItemsById().get(linkedItemIds.get(i)) != null ) {
                			HashMap<String, Object>  linkedItemById = (HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
                			risk.getLinkedItemsById().remove(linkedItemIds.get(i));
                			linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
                			risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);                			
                		}
                	   }           
            		   }
            		   }
                    	if(PropertyValidator.isValid(linkedRisks)){
                    		List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<>(linkedRisks), 100);
                    		List<Risk> tempLinkedRisks = new ArrayList<>();
                    		for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
	                    		tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
	                        	LOGGER.debug(" subSetsLinkedRisks ....  ");
                    		}	
                    	}
                    }
            		
            		
    		
            	
            		LOGGER.debug(" Before stateChangeForBaseItems....  ");
            		//  Update Items plannings data
            		planService.stateChangeForBaseItems(oldIdsMap, currentSessionId);
            		LOGGER.debug(" After stateChangeForBaseItems....  ");
            		
            		// Save given containers
            		if (PropertyValidator.isValid(newContainers)) {
            			newContainers = containerRepository.save(newContainers);
            		}
            			
            		// Save given teamContainers
            		if (PropertyValidator.isValid(modTeamContainers)) {
            			List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
                		List<TeamContainer> tempModTeamContainers = new ArrayList<>();
                		for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
                			tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
                        	LOGGER.debug(" subSetModTeamContainer....  ");
                		}
                		modTeamContainers = tempModTeamContainers;
            		}
            		// Save given ItemLinks
            		if (PropertyValidator.isValid(newItemLinksNotNullList)) {
            			List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList), 100);
                		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
                			itemLinkRepository.save(subSetNewItemLinksNotNullList);
                        	LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
                		}           			
            		}
            		
            		// Save given  Solution ItemLinks
            		if (PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
            			List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists.partition(new ArrayList<>(newSolutionItemLinksNotNullList), 100);
            			for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
            				itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
            				LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
            			}
            		}
            		
            		// Save session board
            		newSessionBoard = sessionBoardRepository.save(newSessionBoard);
            		if(PropertyValidator.isValid(mappers)) {
            			List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
                		for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
                			itemSyncMapperRepository.save(subSetMappers);
                        	LOGGER.debug(" subSetMappers....  ");
                		}
                		
            		}
            		if(PropertyValidator.isValid(tsvList)) {
            			List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
                		for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
                			teamSprintVelocityRepository.save(subSetTSVList);
                        	LOGGER.debug(" subSetTSVList....  ");
                		}           			
            		}
            		//Save Item Jira Dependencies
            		if(PropertyValidator.isValid(itemJiraDependencies)) {
            			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<>(itemJiraDependencies), 100);
                		for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
                			itemJiraDependencyRepository.save(subSetItemJiraDependencies);
                        	LOGGER.debug(" subSetItemJiraDependencies....  ");
                		}
            		}
            				
            		// Save given items
            		if (PropertyValidator.isValid(newItems)) {
            			List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<>(newItems), 100);
                		List<Item> tempNewItems = new ArrayList<>();
                		for (List<Item> subSetNewItems : subSetsNewItems) {
                			tempNewItems.addAll(itemRepository.save(subSetNewItems));
                        	LOGGER.debug(" subSetNewItems....  ");
                		}
            			
            		}
            		
            		
            		
            		if (PropertyValidator.isValid(itemsWithParent)) {
            			List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<>(itemsWithParent), 100);
                		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
                			itemRepository.save(subSetItemsWithParent);
                        	LOGGER.debug(" subSetItemsWithParent....  ");
                		}           			
            		}
            			
            		// Update Session original board with Saved board ID 
            		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
            		customRepository.lockSessionBoard(savedSessionBoard.getId(),true);
            		// Update current session board parent  board with latest saved board ID 
            		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
            		// Update current session's active session board to newly created one 
            		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());                   		
            		newSessionBoard = sessionBoardRepository.save(newSessionBoard);
            		customRepositoryImpl.removeSessionLock(currentSessionId);
            		
            		JSONObject pushJson = new JSONObject();
            		try {
            			pushJson.put("type", "Board");
						pushJson.put("newStateId",stateId);
						pushJson.put("newBoardId",newSessionBoard.getId());
						pushJson.put("metaMap",metaMap);
						pushJson.put("success",true);
						PushSender.sendMsg(pushJson.toString());			
						responseJson.put("sessionBoardId",newSessionBoard.getId());
						responseJson.put("success", true);
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}	
            		
            		KendisUtils.pollBasedResponse(requestId,pushJson,pushResponseRepository);
            		
            		releaseTrainService.syncWithBoards(UserContextUtil.getUserContext().getCurrentCompany().getTenant(), newSessionBoard, ids);
        		} 
        		catch (Exception e) {
        			LOGGER.error(StringUtils.getTraceString(e));
    				AlmError almerr=new AlmError();
    	            JSONObject pushJson = new JSONObject();
    	            if(e instanceof BradevanJiraException) {
        	            BradevanJiraException vJe=(BradevanJiraException) e;
        	            if(HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))){
        	            	almerr.setHttpErrorCode(( (BradevanJiraException) e ).getCode());
        	            }else if(HttpStatus.IM_USED.toString().equals(String.valueOf(vJe.getCode()))){
        	            	pushJson.put("newBoardId",savedSessionBoard.getParentBoard());
        	            	almerr.setHttpErrorCode(( (BradevanJiraException) e ).getCode());
        	            	customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
        	            }else {
            	            almerr.setHttpErrorCode(400);
            	            customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
            	        }
        	        }else {
        	        	customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
        	        }
    	            
    	            almerr.setAlmErrorMessage(e.getMessage());	
    	            almerr.setDescription(StringUtils.getTraceString(e));
    	            
    	            try {
    	            	 pushJson.put("success", false);
             			 pushJson.put("metaMap",metaMap);
             			 pushJson.put("error", gson.toJson(almerr));
             			KendisUtils.pollBasedResponse(requestId,pushJson,pushResponseRepository);
					} catch (JSONException je) {
						LOGGER.error(StringUtils.getTraceString(je));
					}   			

    	                            				
        		}
            	
            }
        });
        t.start();
        return new ResponseEntity<Object>("success",HttpStatus.OK);
    }
    
    
}
