package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/plan")
@RestController
public class PlanController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private StateRepository stateRepository;
    @Autowired
    private TFSProjectRepository tfsProjectRepository;
    @Autowired
    private TFSFilterRepository tfsFilterRepository;
    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private WorkFlowRepository workFlowRepository;
    @Autowired
    private ItemLinkRepository itemLinkRepository;
    @Autowired
    private ContainerRepository containerRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;
    @Autowired 
    private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    @Autowired
    private PlanService planService;

    @Autowired
    ALMSyncService aLMSyncService;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private TFSservice tfSservice;
    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
    @Autowired
    private PiAgendaRepository piAgendaRepository;
    @Autowired
    private PiProgramRoleRepository piProgramRoleRepository;
    @Autowired
    private PiSosRepository piSosRepository;
    @Autowired
    private PiJourneyRepository piJourneyRepository;
    @Autowired
    private QuestionRepository questionRepository;
    @Autowired
    private PiAgendaDayRepository piAgendaDayRepository;
    @Autowired
	private PiJourneyEventRepository piJourneyEventRepository;
	@Autowired
	private PiDayRepository piDayRepository;
	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;
	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;
    @Autowired
	private PiSiteRepository piSiteRepository;
	@Autowired
	private AnswerRepository answerRepository;
	@Autowired
	private ImportUtil importUtil;
    @RequestMapping(value = "/duplicateSession", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> duplicateSession(@RequestBody Map<String, Object> paramMap){
        try{
            HashMap<String,Object> responseJson=new HashMap<String,Object>();
            Gson gson = new Gson();
            String sessionBoardIdToBeCopied=(String)paramMap.get("id");
            String sessionName=(String)paramMap.get("name");
            String linkRegister=(String)paramMap.get("linkRegister");
            String teamMapping=(String)paramMap.get("teamMapping");

            String sprintMapping=(String)paramMap.get("sprintMapping");
            String backlogData=(String)paramMap.get("backlogData");
            String sprintData=(String)paramMap.get("sprintData");
            String objectivesData=(String)paramMap.get("objectivesData");
            String velocitiesData=(String)paramMap.get("velocitiesData");

            String collectionId=(String)paramMap.get("collection");
            String isTFSBoard = (String)paramMap.get("isTFSBoard");
            String sessionId = (String) paramMap.get("sessionId");
            String prefix = (String) paramMap.get("prefix");
            String color = (String) paramMap.get("color");

			Boolean planningAgenda = false;
			Boolean teamCapacity = false;
			Boolean teamCapacitySprint = false;
			Boolean programRoles = false;
			Boolean planningSos = false;
			Boolean enableWsjf = false;

            String newSessionId= ObjectId.get().toString();
            String newSessionBoardId= ObjectId.get().toString();
            
            SessionBoard newCopiedSessionBoard=null;
            SessionBoard oldSessionBoard = null;
            Session savedSession=null;
            AlmConfigurations almConfiguration = null;
            TFSAlmConfigurations tfsALMConfiguration = null;
            List<TFSProject> tfsProjects = null;
            List<WorkFlow> tfsWorkFlows = new ArrayList<WorkFlow>();
            List<WorkFlowItemType> tfsWorkFlowItemTypes = new ArrayList<WorkFlowItemType>();
            List<TFSFilter> tfsFilters = null;
            newCopiedSessionBoard = sessionBoardRepository.findOne(sessionBoardIdToBeCopied);
            oldSessionBoard = new SessionBoard(newCopiedSessionBoard);
            savedSession=newCopiedSessionBoard.getSession();
            String oldSessionId = savedSession.getId();
            Map<String, String> statusMapByOldId = new HashMap<>();
            Map<String, String> workFlowItemTypeMapByOldId = new HashMap<>();
            Map<String, String> workFlowMapByOldId = new HashMap<>();
            Map<String, String> oldWorkFlowId = new HashMap<>();
            List<Status> jiraSessionStatuses = new ArrayList<Status>();
            List<Status> tfsSessionStatuses = new ArrayList<Status>();
            ResyncParamsVO syncUitls = new ResyncParamsVO();

            if(!"true".equals(isTFSBoard)){
                jiraSessionStatuses = statusRepository.findBySessionIdAndJiraProjKeyExists(savedSession.getId(),true);
                if(PropertyValidator.isValid(jiraSessionStatuses)){
                    for(Status status : jiraSessionStatuses){
                        String newStatusId = ObjectId.get().toString();
                        statusMapByOldId.put(status.getId(), newStatusId);
                        status.setId(newStatusId);
                        status.setSessionId(newSessionId);
                        status.setCreatedOn(new Date());
                        status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
                    }
                }
            }

            boolean isResyncRequired = false;
            HashMap<String, TFSTeamMapping> tfsTeamMappingsWithKendsiTeamId = new HashMap<String, TFSTeamMapping>();

            if(savedSession.getAlmEnabled()){

                Map<String, String> oldProjectIdMap = new HashMap<>();

                if("true".equals(isTFSBoard))
                {
                    tfsProjects = tfsProjectRepository.findBySessionId(savedSession.getId());
                    if(PropertyValidator.isValid(tfsProjects))
					{
						for(TFSProject tfsProject : tfsProjects){
							String newProjectId = ObjectId.get().toString();
							oldProjectIdMap.put(tfsProject.getId(), newProjectId);
							tfsProject.setId(newProjectId);
							tfsProject.setSessionId(newSessionId);
							tfsProject.setCreatedOn(new Date());
							tfsProject.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
						}

						for(int i=0; i< tfsProjects.size(); i++)
						{
							TFSProject project = tfsProjects.get(i);
							List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(savedSession.getId(), project.getTfsId());
							if(PropertyValidator.isValid(itemTypes)){
								for(WorkFlowItemType _type : itemTypes) {
									String newid = ObjectId.get().toString();
									workFlowItemTypeMapByOldId.put(_type.getId(), newid);
									_type.setId(newid);
									_type.setSessionId(newSessionId);
									_type.setCreatedOn(new Date());
									_type.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								}
								tfsWorkFlowItemTypes.addAll(itemTypes);
							}

							WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(savedSession.getId(), project.getTfsId());
							if(PropertyValidator.isValid(workflow))
							{
								List<Status> statuses = statusRepository.findByWorkFlow(workflow);
								String newid = ObjectId.get().toString();
								workFlowMapByOldId.put(workflow.getId(), newid);
								workflow.setId(newid);
								workflow.setSessionId(newSessionId);
								workflow.setCreatedOn(new Date());
								workflow.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								tfsWorkFlows.add(workflow);

								for (Status status : statuses) {
									String newStatusId = ObjectId.get().toString();
									statusMapByOldId.put(status.getId(), newStatusId);
									status.setId(newStatusId);
									status.setSessionId(newSessionId);
									status.setWorkFlow(workflow);
									status.setWorkFlowItemType(new WorkFlowItemType(workFlowItemTypeMapByOldId.get(status.getWorkFlowItemType().getId())));
									status.setCreatedOn(new Date());
									status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
									tfsSessionStatuses.add(status);
								}
							}
						}
						tfsProjectRepository.save(tfsProjects);
						workFlowRepository.save(tfsWorkFlows);
						workFlowItemTypeRepository.save(tfsWorkFlowItemTypes);
						statusRepository.save(tfsSessionStatuses);
					}

								TFSAlmConfigurations savedTFSAlmConfiguration = savedSession.getTfsAlmConfigurations();
								tfsALMConfiguration = new TFSAlmConfigurations();
								tfsALMConfiguration.setId(ObjectId.get().toString());
								tfsALMConfiguration.setAlmAccount(savedTFSAlmConfiguration.getAlmAccount());
								tfsALMConfiguration.setCreatedOn(new Date());
								tfsALMConfiguration.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								if ("true".equals(teamMapping)) {
									if(PropertyValidator.isValid(savedTFSAlmConfiguration) && PropertyValidator.isValid(savedTFSAlmConfiguration.getTeamMappings())){
										for (TFSTeamMapping tfsTeamMapping : savedTFSAlmConfiguration.getTeamMappings()) {
											tfsTeamMapping.setTfsProject(oldProjectIdMap.get(tfsTeamMapping.getTfsProject()));
											tfsTeamMappingsWithKendsiTeamId.put(tfsTeamMapping.getKendisTeamId(), tfsTeamMapping);
										}
										tfsALMConfiguration.setTeamMappings(savedTFSAlmConfiguration.getTeamMappings());
									}
								}

								if(paramMap.containsKey("wiql") || paramMap.containsKey("tfsFilter") || paramMap.containsKey("wiqlParams")){
									isResyncRequired = true;
									TFSFilter newTfsFilter = new TFSFilter();
									newTfsFilter.setId(ObjectId.get().toString());
									newTfsFilter.setSessionId(savedSession.getId());
									newTfsFilter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());
									newTfsFilter.setSystem(Boolean.TRUE);
									if(paramMap.containsKey("wiqlParams")){
										String workItemType = (String) paramMap.get("workItemType");
										Object iterationPath = paramMap.get("iterationPath");
										Object iterationPathId = paramMap.get("iterationPathId");
										Object areaPath = paramMap.get("areaPath");
										Object areaPathId = paramMap.get("areaPathId");
										Object _state = paramMap.get("state");
										String iterationPathOp = (String) paramMap.get("iterationPathOp");
										String areaPathOp = (String) paramMap.get("areaPathOp");
										String stateOp = (String) paramMap.get("stateOp");
										String wiql = AlmUtils.createWIQLQuery(paramMap);
										newTfsFilter.setMoreInfo(new HashMap<>());
										newTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
										newTfsFilter.getMoreInfo().put("areaPathOp",areaPathOp);
										newTfsFilter.getMoreInfo().put("stateOp", stateOp);
										newTfsFilter.getMoreInfo().put("itemType", workItemType);
										newTfsFilter.getMoreInfo().put("areaPath", areaPath);
										newTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
										newTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
										newTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
										newTfsFilter.getMoreInfo().put("state", _state);
										newTfsFilter.setTfsId(ObjectId.get().toString());
										newTfsFilter.setIsWiql(Boolean.TRUE);
										newTfsFilter.setQueryJSON(wiql);
										newTfsFilter.setName("Features by Iteration Path");
									}else if(paramMap.containsKey("wiql")){
										String wiql=(String)paramMap.get("wiql");
										newTfsFilter.setTfsId(ObjectId.get().toString());
										newTfsFilter.setIsWiql(Boolean.TRUE);
										newTfsFilter.setQueryJSON(wiql);
										newTfsFilter.setName("Features by Iteration Path");
									}else{
										String tfsFilterStr=(String)paramMap.get("tfsFilter");
										TypeToken<Map<String, Object>> _T = new TypeToken<Map<String, Object>>(){};
										Map<String, Object> tfsFilterMap = gson.fromJson(tfsFilterStr, _T.getType());
										newTfsFilter.setTfsId((String)tfsFilterMap.get("id"));
										newTfsFilter.setIsWiql(Boolean.FALSE);
										newTfsFilter.setHtmlUrl((String)tfsFilterMap.get("htmlUrl"));
										newTfsFilter.setQueryJSON((String)tfsFilterMap.get("wiql"));
										newTfsFilter.setName((String)tfsFilterMap.get("name"));
									}
									TFSBacklogMappingLinks backlogMapping = new TFSBacklogMappingLinks();
									String tfsProjectName = (String)paramMap.get("tfsProjectName");
									String tfsProjectId = (String)paramMap.get("tfsProjectId");
									newTfsFilter.setTfsProject(tfsProjectName);
									newTfsFilter.setTfsProjectId(tfsProjectId);
									backlogMapping.setTfsProjectId(tfsProjectId);
									backlogMapping.setProject(tfsProjectName);
									backlogMapping.setLinkTypes(Arrays.asList("System.LinkTypes.Hierarchy-Forward"));
									backlogMapping.setLinkTypesName(Arrays.asList("Child"));

									newTfsFilter.setBacklogMappingLinks(Arrays.asList(backlogMapping));

									tfsFilterRepository.save(newTfsFilter);
									if (tfsALMConfiguration.getFeatureFilters() == null){
										tfsALMConfiguration.setFeatureFilters(new ArrayList<TFSFilter>());
									}
									tfsALMConfiguration.getFeatureFilters().add(newTfsFilter);
								}

								tfsAlmConfigurationsRepository.save(tfsALMConfiguration);
								savedSession.setTfsAlmConfigurations(tfsALMConfiguration);
					
				}
                else
                {
					AlmConfigurations savedAlmConfiguration = savedSession.getAlmConfigurations().get(0);
					almConfiguration = new AlmConfigurations();
					almConfiguration.setId(ObjectId.get().toString());
					almConfiguration.setAlmAccount(savedAlmConfiguration.getAlmAccount());
					almConfiguration.setCreatedOn(new Date());
					almConfiguration.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
					if ("true".equals(teamMapping)) {
						almConfiguration.setTeamMappings(savedAlmConfiguration.getTeamMappings());
					}
					almConfiguration = almConfigurationsRepository.save(almConfiguration);
					List<AlmConfigurations> almConfigs = new ArrayList<AlmConfigurations>();
					almConfigs.add(almConfiguration);
					savedSession.setAlmConfigurations(almConfigs);
				}
			}

            savedSession.setId(newSessionId);
            savedSession.setTitle(sessionName);
            savedSession.setPrefix(prefix);
            savedSession.setPrefixColor(color);
            savedSession.setHidePiJourney(false);
            savedSession.setCreatedOn(new Date());
            savedSession.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            savedSession.setActiveSessionBoard(newSessionBoardId);
            savedSession.setStartDate(null);
            savedSession.setEndDate(null);
            savedSession.setPlanningStartDate(null);
            savedSession.setPlanningEndDate(null);
            savedSession.setPiNumber(null);
            savedSession.setAdditionalFieldsEnabled(false);
            savedSession.setAdditionalFieldsIdsFeature(null);
            savedSession.setAdditionalFieldsIdsUserStory(null);
            savedSession.setAdditionalFieldsTypesFeature(null);
            savedSession.setAdditionalFieldsTypesUserStory(null);
            savedSession.setAdditionalFieldsValuesFeature(null);
            savedSession.setAdditionalFieldsValuesUserStory(null);
            savedSession.setConfidenceVoteSurvey(null);
            savedSession.setLoadOldObjectivesView(false);
            savedSession.setLoadNewStructureMilestones(true);
            savedSession.setItemsAddedFromKanban(null);
            savedSession.setDisabledForDashboardListing(false);

            if (isResyncRequired) {
                savedSession.setResyncRequired(Boolean.TRUE);
            }


            savedSession.setHideMilestonesBar(Boolean.FALSE);

            if(!"true".equals(linkRegister)) {
                savedSession.setRiskRegister(null);
            }

            if(PropertyValidator.isValid(collectionId)){
                WorkSpace workspace=workSpaceRepository.findOne(collectionId);
                savedSession.setWorkSpace(workspace);
            }
            savedSession=sessionRepository.save(savedSession);

            //prepare sessionboard data
            newCopiedSessionBoard.setId(newSessionBoardId);
            newCopiedSessionBoard.setStatus(SessionBoard.OPEN);
            newCopiedSessionBoard.setObjectiveIds(null);
            newCopiedSessionBoard.setObjectivesMap(null);
            newCopiedSessionBoard.setParentBoard(null);
            newCopiedSessionBoard.setCreationDate(new Date());
            newCopiedSessionBoard.setCreatedOn(new Date());
            newCopiedSessionBoard.setStateChangeDate(null);
            newCopiedSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getUsername());
            State draftState=stateRepository.findByTitle("Draft");
            newCopiedSessionBoard.setState(draftState);
            newCopiedSessionBoard.setSession(savedSession);

            List<Container> existingContainers = oldSessionBoard.getContainers();
            List<Container> newContainers=null;
            List<Container> oldContainers=new ArrayList<>(newCopiedSessionBoard.getContainers());
            HashMap<String,String> newContainersIdByOldId=new HashMap<String,String>();
            HashMap<String,String> newContainersIdByOldOriginId=new HashMap<String,String>();
			HashMap<String,String> oldOriginIdByNewContainersId=new HashMap<String,String>();
			HashMap<String, Container> oldContainersById= new HashMap<String, Container>();

            HashMap<String,Map<String,String>> tfsSprintDataByNewSprintId=new HashMap<String,Map<String,String>>();
			oldContainers.forEach(f->oldContainersById.put(f.getId(), f));




			if(paramMap.containsKey("kendisSprints")){
                String kendisSprintsStr=(String)paramMap.get("kendisSprints");
                TypeToken<List<Map<String, String>>> _T = new TypeToken<List<Map<String, String>>>(){};
                List<Map<String, String>> kendisSprints = gson.fromJson(kendisSprintsStr, _T.getType());
                newContainers=new ArrayList<>();
                //ISO String
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
				if(PropertyValidator.isValid(kendisSprints))
				{
					for(Map<String, String> sprintMap : kendisSprints)
					{
						Container newSprint = null;
						String newContainerId = ObjectId.get().toString();
						if( existingContainers.size() > 0)
						{
							newSprint = existingContainers.get(0);
							existingContainers.remove(0);
							newContainersIdByOldId.put(newSprint.getId(), newContainerId);
							newContainersIdByOldOriginId.put(newSprint.getOriginItemId(), newContainerId);
							oldOriginIdByNewContainersId.put(newContainerId, newSprint.getOriginItemId());
						}
						else{
							newSprint = new Container();
						}
						newSprint.setId(newContainerId);
						tfsSprintDataByNewSprintId.put(newContainerId, sprintMap);
						newSprint.setTitle(sprintMap.get("title"));
						newSprint.setLabel(sprintMap.get("label"));
						String startDateStr = sprintMap.get("startDate");
						String endDateStr = sprintMap.get("endDate");

						if(PropertyValidator.isValid(startDateStr)){
							Date startDate = df.parse(startDateStr);
							newSprint.setStartDate(startDate);
						}else {
							newSprint.setStartDate(null);
						}

						if(PropertyValidator.isValid(endDateStr)){
							Date endDate = df.parse(endDateStr);
							newSprint.setEndDate(endDate);
						}else {
							newSprint.setEndDate(null);
						}

						newSprint.setStartedOn(null);
						newSprint.setEndedOn(null);
						newSprint.setCreatedOn(new Date());
						newSprint.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
						newSprint.setOriginItemId(null);
						newSprint.setDuplicateOfId(null);
						newSprint.setDuplicateToId(null);
						newContainers.add(newSprint);
					}
				}
            }
            else{
                newContainers=existingContainers;
                newContainers.forEach(f->{
                    String newContainerId=ObjectId.get().toString();
                    newContainersIdByOldId.put(f.getId(), newContainerId);
                    newContainersIdByOldOriginId.put(f.getOriginItemId(), newContainerId);
                    oldOriginIdByNewContainersId.put(newContainerId, f.getOriginItemId());
                    f.setId(newContainerId);
                    f.setStartDate(null);
                    f.setEndDate(null);
                    f.setStartedOn(null);
                    f.setEndedOn(null);
                    f.setCreatedOn(new Date());
                    f.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
                    f.setOriginItemId(null);
                    f.setDuplicateOfId(null);
                    f.setDuplicateToId(null);

                });
            }

            List<ItemSyncMapper> mappers = null;
			if (paramMap.containsKey("kendisSprints")){
				mappers = new ArrayList<>();
				if(newCopiedSessionBoard.getSession().getAlmEnabled()){
					String tfsProjectId=(String)paramMap.get("tfsProjectId");
					List<ItemSyncMapper> existingMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
					HashMap<String, ItemSyncMapper> itemSyncMappersByKey = new HashMap<String, ItemSyncMapper>();
					if(PropertyValidator.isValid(existingMappers)){

						for(ItemSyncMapper itemSyncMapper : existingMappers){
							if(PropertyValidator.isValid(itemSyncMapper.getTeam()) && PropertyValidator.isValid(itemSyncMapper.getContainer())){
								String newContainerId = newContainersIdByOldId.get(itemSyncMapper.getContainer().getId());
								String key = itemSyncMapper.getTeam().getId()+":"+newContainerId;
								itemSyncMappersByKey.put(key, itemSyncMapper);
							}
						}
						if(PropertyValidator.isValid(newCopiedSessionBoard.getTeams()))
						{
							for(Team team : newCopiedSessionBoard.getTeams()) {
								TFSTeamMapping tfsTeamMapping = tfsTeamMappingsWithKendsiTeamId.get(team.getId());
								for(Container sprint : newContainers){
									String key = team.getId()+":"+sprint.getId();
									ItemSyncMapper itemSyncMapper = itemSyncMappersByKey.get(key);
									if(itemSyncMapper == null){
										itemSyncMapper = new ItemSyncMapper();
										itemSyncMapper.setTeam(team);
										itemSyncMapper.setContainer(sprint);
									}else {
										itemSyncMapper.setContainer(new Container(sprint.getId()));
									}
									itemSyncMapper.setId(ObjectId.get().toString());
									itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
									if(PropertyValidator.isValid(tfsTeamMapping)){
										mappers.add(itemSyncMapper);
										itemSyncMapper.setTfsSprint(null);
										itemSyncMapper.setTfsProjectId(tfsTeamMapping.getTfsProjectTfsId());
										if(tfsTeamMapping.getTfsProjectTfsId().equals(tfsProjectId)){
											Map<String, String> sprintMap = tfsSprintDataByNewSprintId.get(sprint.getId());
											if(PropertyValidator.isValid(sprintMap)){
												String tfsId=sprintMap.get("tfsSprintId");
												String path=sprintMap.get("path");
												String title=sprintMap.get("tfsSprintName");
												Sprint tfsSprint = new Sprint();
												tfsSprint.setIterationPath(path);
												tfsSprint.setTitle(title);
												tfsSprint.setTfsId(tfsId);
												itemSyncMapper.setTfsSprint(tfsSprint);
											}
										}
									}
								}
							}
						}
					}

				}
			}
			else{
				if("true".equals(teamMapping) && "false".equals(sprintMapping) && "true".equals(isTFSBoard)){
					if(newCopiedSessionBoard.getSession().getAlmEnabled()){
						mappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
						if(PropertyValidator.isValid(mappers)){
							for(ItemSyncMapper itemSyncMapper : mappers){
								if(PropertyValidator.isValid(itemSyncMapper.getContainer())){
									itemSyncMapper.setId(ObjectId.get().toString());
									itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
									itemSyncMapper.setTfsSprint(null);
									if(newContainersIdByOldId.containsKey(itemSyncMapper.getContainer().getId())){
										itemSyncMapper.setContainer(new Container(newContainersIdByOldId.get(itemSyncMapper.getContainer().getId())));
									}
								}
							}
						}
					}
				}
				else if("true".equals(sprintMapping) && newCopiedSessionBoard.getSession().getAlmEnabled()){
					mappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
					if(PropertyValidator.isValid(mappers)){
						for(ItemSyncMapper itemSyncMapper : mappers){
							if(PropertyValidator.isValid(itemSyncMapper.getContainer())){
								itemSyncMapper.setId(ObjectId.get().toString());
								itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
								if(newContainersIdByOldId.containsKey(itemSyncMapper.getContainer().getId())){
									itemSyncMapper.setContainer(new Container(newContainersIdByOldId.get(itemSyncMapper.getContainer().getId())));
								}
							}
						}
					}
				}
			}
			List<TeamSprintVelocity> tsvList = null;
			if("true".equals(velocitiesData)) {
				tsvList=teamSprintVelocityRepository.findBySessionBoardId(sessionBoardIdToBeCopied);
				for (TeamSprintVelocity newTsv : tsvList) {
						if(newContainersIdByOldId.containsKey(newTsv.getSprintId())){
							newTsv.setSprintId(newContainersIdByOldId.get(newTsv.getSprintId()));
						}
					newTsv.setId(ObjectId.get().toString());
					newTsv.setSessionBoardId(newCopiedSessionBoard.getId());
					newTsv.setCreatedOn(new Date());
					newTsv.setCommitedLoad(0.0);
					newTsv.setLastBaseLineAuditLogId(null);
					newTsv.setLastSpillOverAuditLogId(null);
					newTsv.setLastBaseLineDate(null);
					newTsv.setLastSpillOverDate(null);
					newTsv.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
				}
			}
			List<TeamSprintDependencyLimit> dependencyLimit = null;
			dependencyLimit = almSyncService.getTeamSprintDependencies(oldSessionId);
			if (PropertyValidator.isValid(dependencyLimit)
			) {
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
					teamSprintLimit.setId(ObjectId.get().toString());
					teamSprintLimit.setSessionId(newSessionId);
					teamSprintLimit.setSprintId(newContainersIdByOldId.get(teamSprintLimit.getSprintId()));
				}
				TeamSprintDependencyLimitRepository.save(dependencyLimit);
			}

            List<ItemLink> newItemLinks=new ArrayList<ItemLink>();
            List<ItemLink> oldItemLinksNotNullList=new ArrayList<ItemLink>();
            List<TeamContainer> newTeamContainers=new ArrayList<TeamContainer>();
            Map<String,TeamSprintVelocity> newTeamSprintVelocitiesMapById=new HashMap<String,TeamSprintVelocity>();
            Map<String,TeamSprintVelocity> oldTeamSprintVelocitiesMapById=new HashMap<String,TeamSprintVelocity>();
            HashMap<String,String> newItemsIdsMapByOldId=new HashMap<String,String>();
            List<Item> subItemsNotNullList=new ArrayList<Item>();
            List<Item> subItems = new ArrayList<Item>();
            List<Item> parentItems = new ArrayList<Item>();
            if("true".equals(backlogData)) {
            }
            if("true".equals(objectivesData) && "true".equals(backlogData)) {
                newCopiedSessionBoard.copyObjectives(newItemsIdsMapByOldId);
            }

            if(PropertyValidator.isValid(newContainers)){
                newContainers=containerRepository.save(newContainers);
            }

			if(PropertyValidator.isValid(mappers)){
				List<List<ItemSyncMapper>> mappersList =Lists.partition(new ArrayList<ItemSyncMapper>(mappers), 100);
				for(List<ItemSyncMapper> subSetMappers: mappersList){
					itemSyncMapperRepository.save(subSetMappers);
				}
			}

            if(PropertyValidator.isValid(tsvList)){
				List<List<TeamSprintVelocity>> newTeamSprintVelocitiesList =Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
                for(List<TeamSprintVelocity> subSetnewTeamSprintVelocities: newTeamSprintVelocitiesList)
                {
                    teamSprintVelocityRepository.save(subSetnewTeamSprintVelocities);
                }
            }

            
            if(PropertyValidator.isValid(newTeamContainers) && "true".equals(sprintData)){
                List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(newTeamContainers), 100);
                List<TeamContainer> tempModTeamContainers= new ArrayList<TeamContainer>();
                for(List<TeamContainer> subSetModTeamContainer: subSetsModTeamContainers)
                {
                    tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
					LOGGER.debug(" subSetModTeamContainer.... ");
				}
            }

			if(PropertyValidator.isValid(newItemLinks)&& "true".equals(sprintData)) {
                List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinks), 100);
                for(List<ItemLink> subSetNewItemLinksNotNullList: subSetsNewItemLinksNotNullList)
                {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList.... ");

				}
            }
            
            if(PropertyValidator.isValid(parentItems)){
                List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<Item>(parentItems), 100);
                for(List<Item> subSetParentItems: subSetsParentItems)
                {
                    itemRepository.save(subSetParentItems);
                }
            }

			if(PropertyValidator.isValid(subItems)){
				for(Item subItem : subItems){
					subItem.setParent(new Item(newItemsIdsMapByOldId.get(subItem.getParent().getId())));
				}
				List<List<Item>> subSetsSubItems = Lists.partition(new ArrayList<Item>(subItems), 100);
				for(List<Item> subSetSubItems: subSetsSubItems)
				{
					itemRepository.save(subSetSubItems);
				}
			}

            newCopiedSessionBoard.setContainers(newContainers);

            newCopiedSessionBoard.setNoticationCounter(null);

			newCopiedSessionBoard.setTzEnabled(null);
			newCopiedSessionBoard.setTzStartTime(null);
			newCopiedSessionBoard.setTzStartTimeDiff(null);
			newCopiedSessionBoard.setTzEndTime(null);
			newCopiedSessionBoard.setTzEndTimeDiff(null);
			newCopiedSessionBoard.setTzSite(null);

			newCopiedSessionBoard =sessionBoardRepository.save(newCopiedSessionBoard);
			//copy collaboration types.
			planService.copyCollaborationTypesFromOriginalBoard(sessionBoardIdToBeCopied,newCopiedSessionBoard.getId(),newSessionId);

			//retrieve jira statuses freshly
			if (newCopiedSessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(newCopiedSessionBoard.getSession().getAlmConfigurations())
					&& PropertyValidator.isValid(newCopiedSessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings())) {

				AlmConfigurations configurations = newCopiedSessionBoard.getSession().getAlmConfigurations().get(0);
				for (BacklogMapping bm : configurations.getTeamMappings()) {
					if (PropertyValidator.isValid(bm.getProjectKey())) {
						syncUitls.retrieveAndConvertJiraStatuses(bm.getProjectKey(), configurations.getAlmAccount(), newCopiedSessionBoard.getSession().getId(), null, false,importUtil,statusRepository);
					}
				}
			}
			ArrayList<String> sessionIds = new ArrayList<String>();
			sessionIds.add(sessionId);
			List<TeamSprintVelocity> oldTeamSprintVelocityList = teamSprintVelocityRepository.findBySessionBoardId(sessionBoardIdToBeCopied);

			if (paramMap.get("planningAgenda") != null) {
				planningAgenda = (Boolean) paramMap.get("planningAgenda");
			}
			if (paramMap.get("teamCapacity") != null) {
				teamCapacity = (Boolean) paramMap.get("teamCapacity");
			}
			if (paramMap.get("programRoles") != null) {
				programRoles = (Boolean) paramMap.get("programRoles");
			}
			if (paramMap.get("planningSos") != null) {
				planningSos = (Boolean) paramMap.get("planningSos");
			}
			if (paramMap.get("teamCapacitySprint") != null) {
				teamCapacitySprint = (Boolean) paramMap.get("teamCapacitySprint");
			}

			if (paramMap.get("enableWsjf") != null) {
				enableWsjf = (Boolean) paramMap.get("enableWsjf");
			}

			if(enableWsjf){

				savedSession.setWsjfEnabled(enableWsjf);
				savedSession.setwsjfAlmEnabled(oldSessionBoard.getSession().getwsjfAlmEnabled());
				savedSession.setWsjfKendisEnabled(oldSessionBoard.getSession().getWsjfKendisEnabled());
				savedSession.setSetWsjfAlmFieldForAllProjects(oldSessionBoard.getSession().getSetWsjfAlmFieldForAllProjects());
				if(Boolean.TRUE.equals(oldSessionBoard.getSession().getwsjfAlmEnabled())){
					savedSession.setwsjfAlmFieldKey(oldSessionBoard.getSession().getwsjfAlmFieldKey());
				}
				else{
					savedSession.setwsjfAlmFieldKey(null);
				}

				if (PropertyValidator.isValid(savedSession.getSetWsjfAlmFieldForAllProjects()) && savedSession.getSetWsjfAlmFieldForAllProjects() && PropertyValidator.isValid((String)paramMap.get("tfsProjectIds")) ) {
					String tfsProjectIds = (String) paramMap.get("tfsProjectIds");
					Session sessionSaved = savedSession;
					ArrayList<String> tfsProjectIdsList = new ArrayList(Arrays.asList(tfsProjectIds.split(",")));
					List<TFSProject> tfsProject = (List<TFSProject>) tfsProjectRepository.findAll(tfsProjectIdsList);
					tfsProject.forEach(project -> {
						project.setWsjfAlmField(sessionSaved.getwsjfAlmFieldKey());
					});
					tfsProjectRepository.save(tfsProject);
				}

				if(Boolean.TRUE.equals(savedSession.getWsjfEnabled())){
					aLMSyncService.createScoreCard(oldSessionBoard.getSession(),savedSession);
					if(oldSessionBoard.getSession()!=null  && oldSessionBoard.getSession().getScoreCard()!=null){
						List<FieldMapping> mappings = oldSessionBoard.getSession().getScoreCard().getMappings();

						if(mappings!=null) {

							aLMSyncService.saveMappings(savedSession, mappings);
						}
					}
					if(PropertyValidator.isValid(savedSession.getAlmConfigurations())){
						almConfigurationsRepository.save(savedSession.getAlmConfigurations());
					}
				}

				savedSession = sessionRepository.save(savedSession);
			}
			else{
				savedSession.setWsjfEnabled(enableWsjf);
				savedSession = sessionRepository.save(savedSession);
			}

			if (planningAgenda || teamCapacity || programRoles || planningSos) {
				PiJourney oldPiJourney = new PiJourney();
				PiJourney newPiJourney = new PiJourney();
				oldPiJourney = piJourneyRepository.findBySessionId(sessionId);
				if (oldPiJourney != null) {
					newPiJourney.setId(ObjectId.get().toString());
					newPiJourney.setSessionId(newSessionId);
					if(teamCapacitySprint){
						newPiJourney.setDefaultUserCapacity(oldPiJourney.getDefaultUserCapacity());
					}

					PiAgenda newPiAgenda =new PiAgenda();
					if(planningAgenda) {
						newPiAgenda.setPiJourneyId(newPiJourney.getId());
						newPiAgenda.setPiAgendaDays(new ArrayList<PiAgendaDay>());

						List<PiDay> piJourneyDaysList = oldPiJourney.getDays();
						newPiAgenda = piAgendaRepository.save(newPiAgenda);
						newPiJourney.setAgenda(newPiAgenda);

						ArrayList<PiDay> newPiJourneyDaysList = new ArrayList<PiDay>();
						for (PiDay oldDay : piJourneyDaysList) {
							PiDay piJourneyNewDay = oldDay;
							piJourneyNewDay.setId(null);
							piJourneyNewDay.setPiJourneyId(newPiJourney.getId());
							piJourneyNewDay.setStartTime(0.0F);
							piJourneyNewDay.setEndTime(0.0F);
							piJourneyNewDay.setStartDate(null);
							piJourneyNewDay.setEndDate(null);
							newPiJourneyDaysList.add(piJourneyNewDay);
						}
						piDayRepository.save(newPiJourneyDaysList);
						newPiJourney.setDays(newPiJourneyDaysList);
					}
					else{
						newPiJourney.setDays(new ArrayList<PiDay>());
					}

					newPiJourney.setSites(new ArrayList<PiSite>());
					newPiJourney = piJourneyRepository.save(newPiJourney);

					
					newPiAgenda.setPiAgendaDays(new ArrayList<PiAgendaDay>());
					newPiAgenda.setPiJourneyId(newPiJourney.getId());

					newPiAgenda = piAgendaRepository.save(newPiAgenda);
					newPiJourney.setAgenda(newPiAgenda);
					newPiJourney = piJourneyRepository.save(newPiJourney);

					if(planningAgenda) {
						List<PiSite> newSites = oldPiJourney.getSites();
						if (PropertyValidator.isValid(newSites)) {
							for (PiSite site : newSites) {
								site.setId(null);
							}
							newSites = piSiteRepository.save(newSites);
							newPiJourney.setSites(new ArrayList<PiSite>(newSites));
						}
					

					PiAgenda piAgendaOld = piAgendaRepository.findByPiJourneyId(oldPiJourney.getId());
					if (PropertyValidator.isValid(newPiAgenda) && PropertyValidator.isValid(newPiAgenda.getId())) {

						List<PiAgendaDay> piDaysList = piAgendaOld.getPiAgendaDays();
						ArrayList<PiAgendaDay> newPiDaysList = new ArrayList<PiAgendaDay>();
						for (int i = 0; i < piDaysList.size(); i++) {
							PiAgendaDay oldPiAgendaDay = piDaysList.get(i);
							PiAgendaDay newPiAgendaDay = oldPiAgendaDay;
							if (PropertyValidator.isValid(newPiJourney.getDays())) {
								PiDay day = newPiJourney.getDays().get(i);
								newPiAgendaDay.setDay(day);
							}
							List<PiJourneyEvent> oldEventList = newPiAgendaDay.getEvents();
							List<PiJourneyEvent> newEventList = new ArrayList<PiJourneyEvent>();

							//For Saving PiAgendaDays
							newPiAgendaDay.setId(null);
							for (PiJourneyEvent oldPiJourneyEvent : oldEventList) {
								PiJourneyEvent newPiJourneyEvent = oldPiJourneyEvent;
								newPiJourneyEvent.setId(null);
								newPiJourneyEvent.setPiJourneyId(newPiJourney.getId());
								newPiJourneyEvent.setAttachments(new ArrayList<>());
								newPiJourneyEvent.setRooms(new ArrayList<>());
								newPiJourneyEvent.setTeams(new ArrayList<>());
								newEventList.add(newPiJourneyEvent);
							}
							newEventList = piJourneyEventRepository.save(newEventList);
							newPiAgendaDay = piAgendaDayRepository.save(newPiAgendaDay);
							newPiAgendaDay.setEvents((ArrayList<PiJourneyEvent>) newEventList);
							newPiDaysList.add(newPiAgendaDay);
						}

						newPiAgenda.setPiAgendaDays(newPiDaysList);
						newPiJourney.setAgenda(newPiAgenda);
						newPiAgenda = piAgendaRepository.save(newPiAgenda);
						newPiJourney = piJourneyRepository.save(newPiJourney);
					}
				}

				if(teamCapacity){
					List<PiTeamCapacity> piTeamCapacityList = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(oldPiJourney.getId(), sessionId);
					Map<String,Double> teamCapacitySumByTeamIdSprintId = new HashMap<String,Double>();//adding container capacities of all team users for each team and container(sprint)
					List<PiTeamCapacity> newPiTeamCapacityList = new ArrayList<PiTeamCapacity>();
					List<PiSite> newCapacitySites = new ArrayList<PiSite>();


					for (PiTeamCapacity oldPiTeamCapacity : piTeamCapacityList) {
						PiTeamCapacity newPiTeamCapacity= oldPiTeamCapacity;
						newPiTeamCapacity.setPiJourneyId(newPiJourney.getId());
						newPiTeamCapacity.setSessionId(newSessionId);
						newPiTeamCapacity.setId(null);
						Map<String,String> oldToNewSiteIdMap = new HashMap<String,String>();
						Map<String,PiSite> newSiteIdMap = new HashMap<String,PiSite>();
						ArrayList<PiSite> teamSites = oldPiTeamCapacity.getSites();
						//creating new sites for each team
						if(PropertyValidator.isValid(teamSites)){
							for(PiSite capSite : teamSites){
								String newSiteId = ObjectId.get().toString();
								oldToNewSiteIdMap.put(capSite.getId(),newSiteId);
								capSite.setId(newSiteId); 
								capSite.setUpdatedBy(null);
								capSite.setCreatedBy(null);
								capSite.setCreatedOn(null);
								capSite.setUpdatedOn(null);
								newCapacitySites.add(capSite);
								newSiteIdMap.put(newSiteId,capSite);
							}
						}
						newPiTeamCapacity.setSites(teamSites);
						List<PiUserCapacity> piUserCapacityList = new ArrayList<PiUserCapacity>();
						for (PiUserCapacity oldUserCapacity : newPiTeamCapacity.getUsersCapacity()) {
							PiUserCapacity newUserCapacity  = oldUserCapacity;
							newUserCapacity.setId(null);
							newUserCapacity.setPiJourneyId(newPiJourney.getId());
							newUserCapacity.setSessionBoardId(newSessionBoardId);
							//Assigning new siteId's
							if(PropertyValidator.isValid(oldUserCapacity.getSite()) && PropertyValidator.isValid(oldUserCapacity.getSite().getId())){
								String newUserSiteId = oldToNewSiteIdMap.get(oldUserCapacity.getSite().getId());
								if(PropertyValidator.isValid(newUserSiteId)){
									newUserCapacity.setSite(newSiteIdMap.get(newUserSiteId));
								}
							}
							
							//Assigning new containerIds
							if(teamCapacitySprint){
								ArrayList<PiContainerCapacity> containerCapacityList = new ArrayList<PiContainerCapacity>();
								for (PiContainerCapacity oldContainerCapacity : newUserCapacity.getContainersCapacity()) {
									if(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(oldContainerCapacity.getCapacity());
										newContainerCapacity.setContainerId(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId()).toString());
										containerCapacityList.add(newContainerCapacity);

										//summing up team capacity for each sprint for the team-velocity map

										//If not initialized already then initializing
										if(!PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId()))){
											teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), 0.0);
										}

										Double capacitySum = teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId());
										capacitySum = capacitySum+oldContainerCapacity.getCapacity().floatValue();
										teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), capacitySum);
									}
									else if(newContainersIdByOldId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(oldContainerCapacity.getCapacity());
										newContainerCapacity.setContainerId(newContainersIdByOldId.get(oldContainerCapacity.getContainerId()).toString());
										containerCapacityList.add(newContainerCapacity);

										//summing up team capacity for each sprint for the team-velocity map

										//If not initialized already then initializing
										if(!PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId()))){
											teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), 0.0);
										}

										Double capacitySum = teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId());
										capacitySum = capacitySum+oldContainerCapacity.getCapacity().floatValue();
										teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), capacitySum);
									}
								}
								newUserCapacity.setContainersCapacity(containerCapacityList);
							}
							else{
								ArrayList<PiContainerCapacity> emptyCapacityList = new ArrayList<PiContainerCapacity>();
								for (PiContainerCapacity oldContainerCapacity : newUserCapacity.getContainersCapacity()) {
									if(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(0.0f);
										newContainerCapacity.setContainerId(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId()).toString());
										emptyCapacityList.add(newContainerCapacity);

									}
									else if(newContainersIdByOldId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(0.0f);
										newContainerCapacity.setContainerId(newContainersIdByOldId.get(oldContainerCapacity.getContainerId()).toString());
										emptyCapacityList.add(newContainerCapacity);
									}
								}
								newUserCapacity.setContainersCapacity(emptyCapacityList);
							}
							piUserCapacityList.add(newUserCapacity);
						}
						piUserCapacityList = piUserCapacityRepository.save(piUserCapacityList);
						newPiTeamCapacity.setUsersCapacity((ArrayList<PiUserCapacity>)piUserCapacityList);
						newPiTeamCapacityList.add(newPiTeamCapacity);
					}
					//save team-sites
					piSiteRepository.save(newCapacitySites);
					//save team capacity
					piTeamCapacityRepository.save(newPiTeamCapacityList); 	

					//if sprint capacities are copied, assign the summed team capacity as velocity to team-velocity.
					List<TeamSprintVelocity> newBoardTeamSprintVelocityList = new ArrayList<TeamSprintVelocity>();
					if(teamCapacitySprint){
						for(TeamSprintVelocity teamSprintVelocityOld : oldTeamSprintVelocityList){
							TeamSprintVelocity tsv = new TeamSprintVelocity(teamSprintVelocityOld);
							if(PropertyValidator.isValid(tsv.getTeamId()) && PropertyValidator.isValid(tsv.getSprintId())){
								String newSprintId="";
								String originSprintId="";
								if(oldContainersById.get(tsv.getSprintId())!= null)
								{
									newSprintId = newContainersIdByOldOriginId.get(tsv.getSprintId());
									String newContainerId = newContainersIdByOldId.get(tsv.getSprintId());
									originSprintId = oldOriginIdByNewContainersId.get(newContainerId);
								}
								if(PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+newSprintId))){
									tsv.setVelocity(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+newSprintId));
								}
								else if(PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+originSprintId))){
									tsv.setVelocity(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+originSprintId));
								}
							}
							if(!PropertyValidator.isValid(tsv.getVelocity())){
								tsv.setVelocity(0.0);
							}
							tsv.setSessionBoardId(newCopiedSessionBoard.getId());	
							if(PropertyValidator.isValid(newContainersIdByOldOriginId.get(tsv.getSprintId()))){
								tsv.setSprintId(newContainersIdByOldOriginId.get(tsv.getSprintId()));
							}
							else if(PropertyValidator.isValid(newContainersIdByOldId.get(tsv.getSprintId()))){
								tsv.setSprintId(newContainersIdByOldId.get(tsv.getSprintId()));
							}
							else
								continue;
							tsv.setCommitedLoad(0.0);
							tsv.setLastBaseLineAuditLogId(null);
							tsv.setLastSpillOverAuditLogId(null);
							tsv.setLastBaseLineDate(null);
							tsv.setLastSpillOverDate(null);
							newBoardTeamSprintVelocityList.add(tsv);
						}
						newBoardTeamSprintVelocityList= teamSprintVelocityRepository.save(newBoardTeamSprintVelocityList);
					}
				}
				if(programRoles){
					List<PiProgramRole> programRoleList = piProgramRoleRepository.findByPiJourneyId(oldPiJourney.getId());
					List<PiProgramRole> newProgramRoleList = new ArrayList<PiProgramRole>();
					for(PiProgramRole oldRole : programRoleList){
						PiProgramRole newRole = oldRole;
						newRole.setId(null);
						newRole.setPiJourneyId(newPiJourney.getId());
						newProgramRoleList.add(newRole);
					}
					piProgramRoleRepository.save(newProgramRoleList);
				}
				if(planningSos) {
					List<PiSos> piSosList = piSosRepository.findBySessionId(sessionId);
					List<PiSos> newPiSosList = new ArrayList<PiSos>();
					for (PiSos piSos : piSosList) {
						List<Question> questionList = new ArrayList<Question>();
						if (piSos.getQuestions() != null) {
							boolean nullsOnly = piSos.getQuestions().stream().allMatch(x -> x == null);
							if (nullsOnly == false) {
								for (Question question : piSos.getQuestions()) {
									question.setId(null);
									questionList.add(question);
								}
							}
						}
						questionList = questionRepository.save(questionList);
						List<Answer> answerList = new ArrayList<Answer>();
						for (Question question : questionList) {
							for (Team team : newCopiedSessionBoard.getTeams()) {
								Answer emptyAnswerForQuestion = new Answer();
								emptyAnswerForQuestion.setTeam(team);
								emptyAnswerForQuestion.setQuestion(question);
								answerList.add(emptyAnswerForQuestion);
							}
						}
						answerRepository.save(answerList);
						piSos.setQuestions(questionList);
						piSos.setId(null);
						piSos.setRoomLink(null);
						piSos.setRoomTitle(null);
						piSos.setSessionId(newSessionId);
						piSos.setPiJourneyId(newPiJourney.getId());
						piSos.setStartDate(null);
						piSos.setEndDate(null);
						piSos.setStartTime(null);
						piSos.setEndTime(null);
						newPiSosList.add(piSos);
					}
					piSosRepository.save(newPiSosList);
				}
				}

			}
			// Duplicate Board Filters

			try{
					HashMap<String, List<BoardFilter>> sourceBoardFilters = this.tfSservice.fetchBoardFilters(oldSessionId,UserContextUtil.getUserContext().getLoggedInUser().getId());
					HashMap<String, List<BoardFilter>> sourceDepFilters = this.tfSservice.fetchDependencyFilters(oldSessionId,UserContextUtil.getUserContext().getLoggedInUser().getId());

				List<BoardFilter> allFiltersToBecopied = new ArrayList<BoardFilter>();
				if(PropertyValidator.isValid(sourceBoardFilters)){
					if(PropertyValidator.isValid(sourceBoardFilters.get("quickFilter"))){
						allFiltersToBecopied.addAll(sourceBoardFilters.get("quickFilter"));
					}
					if(PropertyValidator.isValid(sourceBoardFilters.get("myFilter"))){
						allFiltersToBecopied.addAll(sourceBoardFilters.get("myFilter"));
					}
				}

				if(PropertyValidator.isValid(sourceDepFilters)){
					if(PropertyValidator.isValid(sourceDepFilters.get("quickFilter"))){
						allFiltersToBecopied.addAll(sourceDepFilters.get("quickFilter"));
					}
					if(PropertyValidator.isValid(sourceDepFilters.get("myFilter"))){
						allFiltersToBecopied.addAll(sourceDepFilters.get("myFilter"));
					}
				}
				for(BoardFilter sourceFilter : allFiltersToBecopied){
					BoardFilter newFilter = new BoardFilter();
					newFilter.setFilterName(sourceFilter.getFilterName());
					newFilter.setFilters(sourceFilter.getFilters());
					newFilter.setDescription(sourceFilter.getDescription());
					newFilter.setUserId(sourceFilter.getUserId());
					newFilter.setUser(sourceFilter.getUser());
					newFilter.setSessionId(newSessionId);
					newFilter.setCreatedOn(new Date());
					newFilter.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
					newFilter.setType(sourceFilter.getType());
					this.tfSservice.createBoardFilter(newFilter);
				}

			}
			catch(Exception e){
				LOGGER.error("Error copying board filters: "+StringUtils.getTraceString(e));
			}


            responseJson.put("boardId", newCopiedSessionBoard.getId());
            responseJson.put("title", newCopiedSessionBoard.getSession().getTitle());
            return new ResponseEntity(responseJson,HttpStatus.OK);
        }
        catch (Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
            AlmError almerr = new AlmError();
            almerr.setAlmErrorMessage(StringUtils.getTraceString(e));
            almerr.setHttpErrorCode(400);
            return new ResponseEntity(almerr,HttpStatus.BAD_REQUEST);

        }
    }
}
