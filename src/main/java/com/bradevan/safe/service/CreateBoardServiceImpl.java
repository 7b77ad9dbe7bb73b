/*
 * Builds and stores a new board from a loosely typed request map. It creates a Session and a
 * SessionBoard with freshly generated ids. When the request names an ALM account of type "tfs", it
 * adds an ALM configuration, optionally with a query filter, plus per-team mappings. It then
 * creates containers from the request's date strings and one ItemSyncMapper for each mapped team
 * and container pair. Saving runs in a fixed order: filter, configuration, containers, mappers,
 * board, then session. After that it records the onboarding flag and posts a counter through
 * IntercommUtils.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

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
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("CreateBoardService")
@Transactional
public class CreateBoardServiceImpl implements CreateBoardService {

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private StateRepository stateRepository;
	
	@Autowired
	private StateSchemeRepository stateSchemeRepository;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private TFSFilterRepository tfsFilterRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CreateBoardServiceImpl.class);

	@SuppressWarnings("unchecked")
    @Override
	public HashMap<String, Object> createTfsBoard(HashMap<String, Object> params) throws Exception {
		HashMap<String, Object> responseJson = new HashMap<>();

		String sessionTitle = (String) params.get("title");
		String sessionId = (String) params.get("sessionId");
		String prefix = (String) params.get("prefix");
		String color = (String) params.get("color");
		String aiDescription = (String) params.get("aiDescription");
		String parentItem = (String) params.get("parentItem");
		String childItem = (String) params.get("childItem");
		String parentItems = (String) params.get("parentItems");
		String childItems = (String) params.get("childItems");
		String teamLabel = (String) params.get("teamLabel");
		String teamsLabel = (String) params.get("teamsLabel");
		String sprintLabel = (String) params.get("sprintLabel");
		String sprintsLabel = (String) params.get("sprintsLabel");
		String parentItemColor = (String) params.get("parentItemColor");
		String childItemColor = (String) params.get("childItemColor");
		String parentItemTextColor = (String) params.get("parentItemTextColor");
		String childItemTextColor = (String) params.get("childItemTextColor");
		
		String almAccountId = (String) params.get("almAccountId");
		String tfsProjectId = (String) params.get("tfsProjectId");
		String workSpaceId = (String) params.get("workSpaceId");

		Boolean usePlanningAgenda = (Boolean) params.get("usePlanningAgenda");

		Session session = new Session();
		WorkSpace ws = new WorkSpace();
		ws.setId(workSpaceId);
		session.setWorkSpace(ws);

		session.setId(sessionId);
		session.setTitle(sessionTitle);
		session.setPrefix(prefix);
		session.setPrefixColor(color);
		if (PropertyValidator.isValid(aiDescription)) {
			session.setAiDescription(aiDescription);
		}
		session.setParentItem(parentItem);
		session.setChildItem(childItem);
		session.setParentItems(parentItems);
		session.setChildItems(childItems);
		// usePlanningAgenda is unboxed by the negation, so the request must carry a non-null
		// Boolean under this key.
		session.setHidePiJourney(!usePlanningAgenda);
		session.setParentItemColor(parentItemColor);
		session.setParentItemTextColor(parentItemTextColor);
		session.setChildItemColor(childItemColor);
		session.setChildItemTextColor(childItemTextColor);
		session.setTeamLabel(teamLabel);
		session.setTeamsLabel(teamsLabel);
		session.setSprintLabel(sprintLabel);
		session.setSprintsLabel(sprintsLabel);
		session.setStateScheme(getDefaultStateScheme());
		session.setLoadOldObjectivesView(false);
		session.setAutoFillStartEndDate(true);

		SessionBoard sessionBoard = new SessionBoard();
		// The board id is generated before anything is saved, so the session can name it as its
		// active board and the sync mappers can refer to the board before it is stored.
		sessionBoard.setId(ObjectId.get().toString());

		session.setActiveSessionBoard(sessionBoard.getId());

		// Every new board starts in the state whose title is "Draft". If no such state exists, the
		// repository result is stored as is.
		State draftState = stateRepository.findByTitle("Draft");
		sessionBoard.setState(draftState);

		sessionBoard.setCreationDate(new Date());
		sessionBoard.setCreatedOn(new Date());
		session.setDisabledForDashboardListing(false);
		session.setHideMilestonesBar(Boolean.FALSE);
		session.setLoadNewStructureMilestones(true);

		ArrayList<Team> teamsToAdd = new ArrayList<>();

		AlmAccount almAccount = null;
		TFSAlmConfigurations almConfiguration = null;

		TFSProject tfsProject = null;
		// The project is looked up only for a valid id. The filter branch and the team mapping
		// code below both dereference it, so a request that uses either of them must supply a
		// tfsProjectId that resolves.
		if(PropertyValidator.isValid(tfsProjectId)) {
			tfsProject = tfsProjectRepository.findById(tfsProjectId);
		}

		boolean resyncRequired = false;
		if (PropertyValidator.isValid(almAccountId)) {
			almAccount = almAccountRepository.findById(almAccountId);
			if (PropertyValidator.isValid(almAccount) && almAccount.getType().equals("tfs")) {

				almConfiguration = new TFSAlmConfigurations();
				almConfiguration.setId(ObjectId.get().toString());
				almConfiguration.setAlmAccount(almAccount);
				session.setTfsAlmConfigurations(almConfiguration);
				session.setAlmEnabled(true);
				
				// Any one of the three keys triggers a filter. When several are present,
				// "wiqlParams" wins over "wiql", which wins over "tfsFilter".
				if(params.containsKey("wiql") || params.containsKey("tfsFilter") || params.containsKey("wiqlParams")) {
					//To create filter
					TFSFilter newTfsFilter = new TFSFilter();
					newTfsFilter.setId(ObjectId.get().toString());
					newTfsFilter.setSessionId(session.getId());
					newTfsFilter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());					
					newTfsFilter.setSystem(Boolean.TRUE);
					if(params.containsKey("wiqlParams")) {
						String workItemType = (String) params.get("workItemType");
						Object iterationPath = params.get("iterationPath");
						Object iterationPathId = params.get("iterationPathId");
						Object areaPath = params.get("areaPath");
						Object areaPathId = params.get("areaPathId");
						Object _state = params.get("state");

						String iterationPathOp = (String) params.get("iterationPathOp");
						String areaPathOp = (String) params.get("areaPathOp");
						String stateOp = (String) params.get("stateOp");

						// The query text is produced from the whole params map. The raw selections
						// and operators are also stored in moreInfo next to the generated query.
						String wiql = AlmUtils.createWIQLQuery(params);

						newTfsFilter.setMoreInfo(new HashMap<String, Object>());
						newTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
						newTfsFilter.getMoreInfo().put("areaPathOp", areaPathOp);
						newTfsFilter.getMoreInfo().put("stateOp", stateOp);

						newTfsFilter.getMoreInfo().put("itemType", workItemType);
						newTfsFilter.getMoreInfo().put("areaPath", areaPath);
						newTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
						newTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
						newTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
						newTfsFilter.getMoreInfo().put("state", _state);
						
						// Queries built here get a locally generated tfsId, while the saved-query
						// branch below copies the id of the existing query instead.
						newTfsFilter.setTfsId(ObjectId.get().toString());
						newTfsFilter.setIsWiql(Boolean.TRUE);
						newTfsFilter.setQueryJSON(wiql);
						newTfsFilter.setName("Features by Iteration Path");
					}
					else if(params.containsKey("wiql")) {
						String wiql = (String) params.get("wiql");
						newTfsFilter.setTfsId(ObjectId.get().toString());
						newTfsFilter.setIsWiql(Boolean.TRUE);
						newTfsFilter.setQueryJSON(wiql);
						newTfsFilter.setName("Features by Iteration Path");
					}
					else {
						// The "tfsFilter" value must be a map carrying "id", "htmlUrl", "wiql" and
						// "name". The filter is marked as not WIQL in this branch, even though the
						// query text is still stored.
						Map<String, Object> tfsFilterMap = (Map<String, Object>) params.get("tfsFilter");						
						newTfsFilter.setTfsId((String) tfsFilterMap.get("id"));
						newTfsFilter.setIsWiql(Boolean.FALSE);
						newTfsFilter.setHtmlUrl((String) tfsFilterMap.get("htmlUrl"));
						newTfsFilter.setQueryJSON((String) tfsFilterMap.get("wiql"));
						newTfsFilter.setName((String) tfsFilterMap.get("name"));
					}
					
					TFSBacklogMappingLinks backlogMapping = new TFSBacklogMappingLinks();
					String tfsProjectName = tfsProject.getName();					
					String _tfsProjectId = tfsProject.getTfsId();
					
					newTfsFilter.setTfsProject(tfsProjectName);
					newTfsFilter.setTfsProjectId(_tfsProjectId);
					
					backlogMapping.setTfsProjectId(_tfsProjectId);
					backlogMapping.setProject(tfsProjectName);
					// Each filter gets exactly one backlog mapping, for the project, with the
					// single hierarchy-forward link type labelled "Child".
					backlogMapping.setLinkTypes(Arrays.asList("System.LinkTypes.Hierarchy-Forward"));
					backlogMapping.setLinkTypesName(Arrays.asList("Child"));
					newTfsFilter.setBacklogMappingLinks(Arrays.asList(backlogMapping));
					
					// The filter is saved as its own document before the configuration that lists
					// it is saved.
					tfsFilterRepository.save(newTfsFilter);

					// The list is created only if the configuration has none, so the add below
					// always has a list to append to.
					if (almConfiguration.getFeatureFilters() == null) {
						almConfiguration.setFeatureFilters(new ArrayList<TFSFilter>());
					}
					// A resync is flagged only when a filter was actually added. An account with
					// no filter keys leaves the flag unset.
					resyncRequired = true;
					almConfiguration.getFeatureFilters().add(newTfsFilter);
				}

			}
		}
		
		if(resyncRequired) {
			session.setResyncRequired(Boolean.TRUE);
		}

		List<Map<String, Object>> teamsData = (List<Map<String, Object>>) params.get("teams");
		
		ArrayList<TFSTeamMapping> teamMappings = new ArrayList<>();
		Map<String, TFSTeamMapping> teamMappingsMapByKendisTeamId = new HashMap<>();

		String tmMappingItemType = (String) params.get("tmMappingItemType");

		// Each team entry becomes a Team holding only its id. teamsSequence keeps the request
		// order, so for teams [a, b] the board sequence is [a, b].
		if (PropertyValidator.isValid(teamsData)) {
			String[] teamsSequence = new String[teamsData.size()];
			for (int i = 0; i < teamsData.size(); i++) {
				Map<String, Object> teamData = teamsData.get(i);
				String _id = (String) teamData.get("id");
				Map<String, String> _tfsTeam = (Map<String, String>) teamData.get("tfsTeam");
				String _backlogIteration = (String) teamData.get("backlogIteration");
				List<String> _selectedAreaPaths = (List<String>) teamData.get("selectedAreaPaths");
				String _selectedAreaPath = (String) teamData.get("selectedAreaPath");
				Boolean _includeSubAreaPaths = (Boolean) teamData.get("includeSubAreaPaths");

				Team team = new Team();
				team.setId(_id);

				teamsToAdd.add(team);

				teamsSequence[i] = _id;

				// A mapping is built only when the team has an ALM team, a backlog iteration and a
				// non-empty list of area paths, and the account is "tfs". For example, a team with
				// no backlogIteration still joins the board but gets no mapping and, further down,
				// no sync mappers.
				if (PropertyValidator.isValid(_tfsTeam) && PropertyValidator.isValid(_backlogIteration) && 
						PropertyValidator.isValid(_selectedAreaPaths) &&
						PropertyValidator.isValid(almAccount) && almAccount.getType().equals("tfs")) {
					TFSTeamMapping teamMapping = new TFSTeamMapping();
					teamMapping.setItemTypeName(tmMappingItemType);
					teamMapping.setIncludeSubAreaPaths(_includeSubAreaPaths);
					teamMapping.setKendisTeamId(_id);
					teamMapping.setTfsTeamId(_tfsTeam.get("id"));
					teamMapping.setTfsTeamName(_tfsTeam.get("name"));

					teamMapping.setTfsProject(tfsProject.getId());
					teamMapping.setTfsProjectName(tfsProject.getName());
					teamMapping.setTfsProjectTfsId(tfsProject.getTfsId());

					teamMapping.setTfsAreaPath(_selectedAreaPath);
					teamMapping.setTfsAreaPathsForTeam(_selectedAreaPaths);

					teamMapping.setTfsBacklogIteration(_backlogIteration);

					teamMappings.add(teamMapping);
					// Mappings are indexed by board team id. If two entries repeat an id, the
					// later mapping replaces the earlier one in this map, but both stay in
					// teamMappings.
					teamMappingsMapByKendisTeamId.put(teamMapping.getKendisTeamId(), teamMapping);
				}
			}

			sessionBoard.setTeamSequence(teamsSequence);
		}

		if (PropertyValidator.isValid(teamsToAdd)) {
			sessionBoard.setTeams(teamsToAdd);
		}

		
		if (PropertyValidator.isValid(almConfiguration) && PropertyValidator.isValid(teamMappings)) {
			almConfiguration.setTeamMappings(teamMappings);
		}
		
		List<Map<String, String>> containersData = (List<Map<String, String>>) params.get("containers");
		
		HashMap<String, Map<String, String>> tfsSprintDataByNewSprintId = new HashMap<>();
		
		List<Container> newContainers = new ArrayList<>();

		// Start and end dates must be UTC timestamps in ISO form with milliseconds and a literal Z
		// suffix.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Container sequences start at the current nanoTime value and grow by 1000 per container
		// in request order. If that value is N, three containers get N, N+1000 and N+2000.
		Double sequenceOffset = Double.valueOf(System.nanoTime());
		if (PropertyValidator.isValid(containersData)) {
			for (Map<String, String> containerData : containersData) {
				Container newSprint = null;

				String newContainerId = ObjectId.get().toString();
				newSprint = new Container();
				newSprint.setId(newContainerId);
				
				// The raw request map is kept under the new container id. The sprint fields it
				// carries are read back when the sync mappers are built.
				tfsSprintDataByNewSprintId.put(newContainerId, containerData);

				newSprint.setTitle(containerData.get("title"));
				newSprint.setLabel(containerData.get("label"));				

				String startDateStr = containerData.get("startDate");
				String endDateStr = containerData.get("endDate");

				Date startDate = null;
				Date endDate = null;
				// A parse failure is only logged, and the container is still created. A valid
				// start with a malformed end keeps the start date and leaves the end date unset.
				try {
					if(PropertyValidator.isValid(startDateStr)) {
						startDate = df.parse(startDateStr);
						newSprint.setStartDate(startDate);
					}else {
						newSprint.setStartDate(null);
					}
					
					if(PropertyValidator.isValid(endDateStr)) {
						endDate = df.parse(endDateStr);
						newSprint.setEndDate(endDate);
					}else{
						newSprint.setEndDate(null);
					}

				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}

				newSprint.setSequence(sequenceOffset);
				newSprint.setStartedOn(null);
				newSprint.setEndedOn(null);
				newSprint.setCreatedOn(new Date());
				// The creator's user name comes from the logged-in user of the current user
				// context, so this needs a user context with a logged-in user.
				newSprint.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
				newSprint.setOriginItemId(null);
				newSprint.setDuplicateOfId(null);
				newSprint.setDuplicateToId(null);

				newContainers.add(newSprint);

				sequenceOffset = sequenceOffset + 1000;
			}
		}

		if (PropertyValidator.isValid(newContainers)) {
			sessionBoard.setContainers(newContainers);
		}
		
		// The configuration is saved after the team mappings are attached, and the saved instance
		// replaces the local one.
		if (PropertyValidator.isValid(almConfiguration)) {
			almConfiguration = tfsAlmConfigurationsRepository.save(almConfiguration);
		}

		ArrayList<ItemSyncMapper> mappers = new ArrayList<ItemSyncMapper>();

		// Mappers are made for teams × containers, but only for teams that have a mapping. Two
		// mapped teams and three containers give six mappers; an unmapped team adds none.
		if (PropertyValidator.isValid(sessionBoard.getTeams()) && PropertyValidator.isValid(sessionBoard.getTeams())) {
			for (Team team : sessionBoard.getTeams()) {
				TFSTeamMapping tfsTeamMapping = teamMappingsMapByKendisTeamId.get(team.getId());
				for (Container sprint : newContainers) {
					if (PropertyValidator.isValid(tfsTeamMapping)) {
						ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
						itemSyncMapper.setTeam(team);
						itemSyncMapper.setContainer(sprint);
						itemSyncMapper.setId(ObjectId.get().toString());
						itemSyncMapper.setSessionBoard(sessionBoard);
						mappers.add(itemSyncMapper);
						
						itemSyncMapper.setTfsSprint(null);

						itemSyncMapper.setTfsProjectId(tfsTeamMapping.getTfsProjectTfsId());						

						// Mappings built above all copy this project's id, so the comparison holds
						// for them. A sprint reference is attached only when the container's
						// request data has a valid "path"; otherwise the mapper keeps a null
						// sprint.
						if (tfsTeamMapping.getTfsProjectTfsId().equals(tfsProject.getTfsId())) {
							Map<String, String> sprintMap = tfsSprintDataByNewSprintId.get(sprint.getId());							
							if(PropertyValidator.isValid(sprintMap)) {
								String tfsId = sprintMap.get("tfsSprintId");
								String path = sprintMap.get("path");
								String title = sprintMap.get("tfsSprintName");
								
								if (PropertyValidator.isValid(path)) {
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
		
		// Unlike the earlier checks, this one guards against a null account type. The selected
		// link types are stored in the session's link type list, and dependencies are switched on.
		if (PropertyValidator.isValid(almAccount) && almAccount.getType() != null && almAccount.getType().equals("tfs")) {
			if (params.containsKey("selectedLinkTypes")) {
				List<String> selectedLinkTypes = (List<String>) params.get("selectedLinkTypes");
				session.setJiraLinkTypes(selectedLinkTypes);				
				session.setJiraDependencyEnabled(Boolean.TRUE);
			}
		}

		//update tfs project
		if(PropertyValidator.isValid(tfsProject)) {
			// The chosen fields are written straight onto the stored project document, matched by
			// id, with a partial update through the template instead of a repository save.
			if(params.containsKey("selectedFields")) {
				List<HashMap<String,String>> selectedFields = (List<HashMap<String,String>>) params.get("selectedFields");
				Query query = new Query();
				query.addCriteria(Criteria.where("id").is(tfsProject.getId()));
				Update update = new Update();
				update.set("selectedFields", selectedFields);
				mongoTemplate.updateFirst(query, update, TFSProject.class);
			}
		}
		
		String itemWorkflow = (String) params.get("itemWorkflow");
		String subItemWorkflow = (String) params.get("subItemWorkflow");
		String dependencyWorkflow = (String) params.get("dependencyWorkflow");
				
		// Each workflow is referenced by id only. Unset or invalid ids leave that workflow
		// unassigned on the session.
		if(PropertyValidator.isValid(itemWorkflow)) {
			WorkFlow wf = new WorkFlow();
			wf.setId(itemWorkflow);
			session.setItemWorkFlow(wf);
		}
		if(PropertyValidator.isValid(subItemWorkflow)) {
			WorkFlow wf = new WorkFlow();
			wf.setId(subItemWorkflow);
			session.setSubItemWorkFlow(wf);
		}
		if(PropertyValidator.isValid(dependencyWorkflow)) {
			WorkFlow wf = new WorkFlow();
			wf.setId(dependencyWorkflow);
			session.setDependencyWorkFlow(wf);
		}

		// Containers and mappers are saved before the board that embeds or references them.
		if (PropertyValidator.isValid(newContainers)) {
			containerRepository.save(newContainers);
		}
		if (PropertyValidator.isValid(mappers)) {
			itemSyncMapperRepository.save(mappers);
		}

		// The board is linked to the session object and saved before the session itself is saved.
		sessionBoard.setSession(session);

		sessionBoard = sessionBoardRepository.save(sessionBoard);
		session = sessionRepository.save(session);		
		
		//Mark the board as created in onBoarding.
		userService.setOnboardingMeta("Create_Board", true);
		Map vars = new HashMap();
		vars.put("board_created", 1);
		IntercommUtils.post(UserContextUtil.getUserContext().getLoggedInUser().getUserName(), vars);

		// The response carries the instances returned by the repository saves, not the locally
		// built objects.
		responseJson.put("session", session);
		responseJson.put("sessionBoard", sessionBoard);

		return responseJson;
	}
	
	/**
	 * Returns the state scheme whose default flag is true, as found by the repository query.
	 */
	private StateScheme getDefaultStateScheme() {
		return stateSchemeRepository.findByIsDefaultIsTrue();
	}

}
