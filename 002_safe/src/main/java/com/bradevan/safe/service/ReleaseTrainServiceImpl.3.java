package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	
	@Autowired
	private BoardRepository boardRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	
	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private SolutionBoardRepository solutionBoardRepository;
	
	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;
	
	
	/**
	 * 
	 * get solution boards for a workspace
	 * 
	 * @param workspaceId
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	@Override
	public Map<String, Object> getReleaseTrainSolutionBoards(String workspaceId) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		WorkSpace workSpace = workSpaceRepository.findOne(workspaceId);
		HashMap<String, Object> fullNames = new HashMap<>();
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpaceAndRowStatus(workSpace, 0);
			
			List<String> userEmails = new ArrayList<>();
			boards.forEach(sb -> userEmails.add(sb.getCreatedBy()));
			
			// The creator list is matched against both email and user name, because createdBy may
			// hold either. Names are keyed by the user's email.
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);
			for (User user : users) {
				fullNames.put(user.getEmail(), user.getFullName());
			}
			response.put("boards", boards);
			response.put("fullNameMap", fullNames);
		}
		
		return response;
	}


	@Override
	public Map<String, Object> getReleaseSolutionBoardsAndPiBoards(String workSpaceId) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		// Accepts either the workspace id or its key in the same argument.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(workSpaceId, workSpaceId);
		
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpace(workSpace);
			Query query = new Query();
			query.addCriteria(Criteria.where("workSpace").is(workSpace));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			// Sessions are projected to title and id only.
			query.fields().include("title").include("id");

			List<Session> sessions = mongoTemplate.find(query, Session.class);
			response.put("sessions", sessions);
			response.put("solutionBoards", boards);
		}

		return response;
	}
	
	
	@SuppressWarnings({ "unused" })
	@Override
	public Map<String, Object> getReleaseSolutionBoardsAndPiBoardsByKey(String workSpaceKey) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		WorkSpace workSpace = workSpaceRepository.findByKey(workSpaceKey);
		
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpace(workSpace);
			Query query = new Query();
			query.addCriteria(Criteria.where("workSpace").is(workSpace));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.fields().include("title").include("id");

			List<Session> sessions = mongoTemplate.find(query, Session.class);
			response.put("sessions", sessions);
			response.put("solutionBoards", boards);
		}
		return response;
	}


	@SuppressWarnings("unused")
	@Override
	public Map<String, Object> getReleaseTrainKanbanBoards(Map<String, Object> params) throws Exception {

		String id = (String) params.get("id");
		String viewType = (String) params.get("viewType");
		Boolean isArchive = (Boolean) params.get("isArchive");
		if (isArchive == null)
			isArchive = false;
		
		Integer level = null;
		if(params.containsKey("level")) {
			// level arrives as a String. A non-numeric value throws NumberFormatException before
			// any lookup runs.
			level = Integer.parseInt((String) params.get("level"));
		}
		
		Map<String, Object> response = new HashMap<>();
		

		// viewType must be non-null, since a switch on a null String throws NullPointerException.
		switch (viewType) {
		case "OKR_ROADMAP":
			String context = (String) params.get("context");
			handleOkrRoadmapViewType(id, response, context);
			break;

		default:
			handleDefaultViewType(id, viewType, isArchive, level, response);
			break;
		}

		return response;
	}

	private void handleOkrRoadmapViewType(String id, Map<String, Object> response, String context) {
		// For a custom view context, id is an ObjectiveCustomView id and boards are not filtered
		// by rowStatus. Otherwise id is a workspace id and only active boards are returned.
		if ("ObjCustomView".equalsIgnoreCase(context)) {
			ObjectiveCustomView objCustomView = objectiveCustomViewRepository.findOne(id);
			if (PropertyValidator.isValid(objCustomView)) {
				List<Board> boards = boardRepository.findByObjectiveCustomViewAndViewType(objCustomView,
						"OKR_ROADMAP");
				response.put("boards", boards);
			}

		} else {
			WorkSpace workSpace = workSpaceRepository.findOne(id);
			if (PropertyValidator.isValid(workSpace)) {
				List<Board> boards = boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, "OKR_ROADMAP",
						0);
				response.put("boards", boards);
			}
		}
	}
	

	private void handleDefaultViewType(String id, String viewType, Boolean isArchive, Integer level, Map<String, Object> response) throws Exception {
		
		Map<String, Object> fullNames = new HashMap<>();
		List<String> userEmails = new ArrayList<>();
		
		WorkSpace workSpace = workSpaceRepository.findOne(id);
		if (PropertyValidator.isValid(workSpace)) {

			// Archived boards are read with rowStatus 1 and active ones with rowStatus 0.
			List<Board> boards = isArchive.booleanValue()
					? boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 1)
					: boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 0);
					

			if (level != null) {
				Integer finalLevel = level;
				// With a level filter, boards that have no level are dropped.
				boards = boards.stream().filter(board -> board.getLevel() != null && board.getLevel().equals(finalLevel)).collect(Collectors.toList());
			}
			
			for (Board board : boards) {
				userEmails.add(board.getCreatedBy());
			}
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);
			for (User user : users) {
				fullNames.put(user.getEmail(), user.getFullName());
			}

			if (PropertyValidator.isValid(boards)) {
				response.put("boards", boards);
				response.put("fullNameMap", fullNames);
			}
		}
	}

	
	
	/**
	 * get list of all teams belongs to the ART
	 * 
	 * @param workspaceId
	 */
	@Override
	public Map<String, Object> getReleaseTrainTeams(String workspaceId) {
		
		Map<String, Object> response = new HashMap<>();
		
		try {

			WorkSpace currentWorkspace = workSpaceRepository.findByIdOrKey(workspaceId, workspaceId);
			if (PropertyValidator.isValid(currentWorkspace)) {

				List<WorkSpace> workSpaceList = new ArrayList<>();
				// A workspace holding only the id is enough for the reference match against teams.
				workSpaceList.add(new WorkSpace(currentWorkspace.getId()));

				List<Team> teams = teamRepository.findByWorkSpacesIn(workSpaceList);
				if (PropertyValidator.isValid(teams)) {
					response.put("teams", teams);
				}
			}
		} catch (Exception e) {
			// Errors are logged and an empty map is returned instead of being thrown.
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return response;
	}


	@Override
	public void savePushResponseInFile(String requestId, Map<String, Object> responseJson, boolean completed) throws Exception {
		
		PushResponse pushResponse = new PushResponse();
		pushResponse.setRequestId(requestId);
		pushResponse.setResponseCompleted(completed);

		// save object to file
		String fileReferenceKey = UUID.randomUUID().toString();
		pushResponse.setFileReferenceKey(fileReferenceKey);
		
		ObjectMapper mapper = new ObjectMapper();
		// Null fields are left out of the stored JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);

		pushResponse.setContentType("JSON");

		// The record is saved only after the data is stored, so a failed store leaves no record
		// behind.
		pushResponseRepository.save(pushResponse);
	}


	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public void fetchMeta(Map<String, Object> argResponseJson, String artId, String workFlowId, String requestId){
		
		try {

			List<AlmAccount> alms = (List<AlmAccount>)argResponseJson.get("almAccounts");
			
			
			Map<String, Object> response = new HashMap<>();
			response.put("metaMap", "{}");

			
			// Needs a current user context with a company. The session and solution board queries
			// are scoped to its tenant.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("rowStatus").is(0));

			Criteria workflow = null;
			
			// construct workflow search
			if(workFlowId != null){
				// A session matches the workflow only when both its item and sub-item workflow
				// references point to workFlowId; an id that is not a valid ObjectId throws here.
				workflow =new Criteria().andOperator(Criteria.where("itemWorkFlow.$id").is(new ObjectId(workFlowId)),
										             Criteria.where("subItemWorkFlow.$id").is(new ObjectId(workFlowId)));
			}
			
			
			// include almAccount for sessions
			if(PropertyValidator.isValid(alms)) {
				List<AlmConfigurations> jiraConfigs = almConfigurationsRepository.findByAlmAccountIn(alms);
				List<TFSAlmConfigurations> tfsConfigs = tfsAlmConfigurationsRepository.findByAlmAccountIn(alms);
				ArrayList<ObjectId> almConfigIds = new ArrayList<>();			
		
				if(PropertyValidator.isValid(tfsConfigs)){
					for(TFSAlmConfigurations almConfig:tfsConfigs){
						almConfigIds.add(new ObjectId(almConfig.getId()));
					}
				}
				
				if(PropertyValidator.isValid(jiraConfigs)){
					for(AlmConfigurations almConfig:jiraConfigs){
						almConfigIds.add(new ObjectId(almConfig.getId()));
					}
				}

				Criteria criteria = null;
				if(workflow == null){
					// JIRA and TFS configuration ids share one list and are matched against both
					// reference fields, so an id of either kind matches whichever field holds it.
					criteria =new Criteria().orOperator(Criteria.where("almConfigurations.$id").in(almConfigIds),
				             Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
				
				}else{
					// With a workflow given, a session qualifies by workflow match or by belonging
					// to any of the listed ALM configurations.
					criteria =new Criteria().orOperator(workflow,
				             Criteria.where("almConfigurations.$id").in(almConfigIds),
				             Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
				}
				query.addCriteria(criteria);
			}else {
				if(workFlowId == null) {
					// Without ALM accounts the search falls back to sessions of this ART, widened
					// to workflow matches when a workflow is given.
					query.addCriteria(Criteria.where("workSpace.$id").is(new ObjectId(artId)));
				}else {
					Criteria criteria =new Criteria().orOperator(Criteria.where("workSpace.$id").is(new ObjectId(artId)),workflow);					
					query.addCriteria(criteria);
				}
					
			}
			
			
			query.fields().include("id");
			query.fields().include("title");
			query.fields().include("prefix");
			query.fields().include("prefixColor");
			query.fields().include("activeSessionBoard");
			query.fields().include("workSpace");
			query.fields().include("itemWorkFlow");
			query.fields().include("subItemWorkFlow");
			
			// Only the filter part of the query is sent. Sessions come back oldest update first,
			// and the copy below keeps just the fields the client reads.
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session")
					.find(query.getQueryObject())
					.sort(new BasicDBObject("updatedOn", 1));

			List<DBObject>allItems=dbCursorPrefix.toArray();
			ArrayList<DBObject>allSessions=new ArrayList<DBObject>();
			
			
			if (PropertyValidator.isValid(allItems)) {
				
				for(DBObject session:allItems){
					
					DBObject session1=new BasicDBObject();
					session1.put("id",String.valueOf(session.get("_id")));
					session1.put("title",session.get("title"));
					session1.put("prefix",session.get("prefix"));
					session1.put("prefixColor",session.get("prefixColor"));
					session1.put("activeSessionBoard",session.get("activeSessionBoard"));
					
					// DBRefs are flattened to a plain id object so the stored JSON holds ids
					// instead of reference structures.
					if(session.containsField("workSpace")){
						DBRef ref=(DBRef)session.get("workSpace");
						session1.put("workSpace",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
	
					
					if(session.containsField("itemWorkFlow")){
						DBRef ref=(DBRef)session.get("itemWorkFlow");
						session1.put("itemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
					
					if(session.containsField("subItemWorkFlow")){
						DBRef ref=(DBRef)session.get("subItemWorkFlow");
						session1.put("subItemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
					
					allSessions.add(session1);
				}
				
			}
			
	
			response.put("property","boards");
			response.put("groupBy","activeSessionBoard");
			response.put("data",allSessions);
			// The response map is reused for every push. Each save serializes it at once, so later
			// overwrites of property, groupBy and data do not change pushes already stored.
			// metaMap rides along in every one of them.
			savePushResponseInFile(requestId, response,false);
			
			
			

	
			List<ObjectId>ids=new ArrayList<ObjectId>();
			List<String>tids=new ArrayList<String>();
			for(DBObject session:allSessions){
				// Every session is expected to carry activeSessionBoard as a hex string. A missing
				// or malformed value throws, and the outer catch then ends the stream before the
				// completed push is written.
				ids.add(new ObjectId((String)session.get("activeSessionBoard")));
			}

			List<DBObject> list=null;
			try {
				// A failed session board lookup is logged and treated as empty, so the teams and
				// containers pushes still go out with empty data instead of ending the stream.
				list=customRepositoryImpl.getByObjectId(ids, SessionBoard.class);
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				list = new ArrayList<>();
			}		
			
			ids=new ArrayList<ObjectId>();
			
			List<Container>allContainers=new ArrayList<Container>();
			ids=new ArrayList<ObjectId>();
				
			for (DBObject dbo : list) {
				
				String boardId = String.valueOf(dbo.get("_id"));
				
				// Each session board is expected to hold teams and containers lists. Team ids from
				// all boards are collected into one list for a single lookup.
				List<DBRef> list2 = (List<DBRef>) dbo.get("teams");
				for (DBRef ref : list2) {
					tids.add(String.valueOf(ref.getId()));
				}
				
				list2 = (List<DBRef>) dbo.get("containers");
				List<String>boardContainerIds = new ArrayList<String>();
				for (DBRef ref : list2) {
					String refId = String.valueOf(ref.getId());
					boardContainerIds.add(refId);
				}
				
				List<Container> boardContainers = containerRepository.findByIdIn(boardContainerIds);
				if(PropertyValidator.isValid(boardContainers)) {
					for(Container container:boardContainers) {
						// Each container is tagged with the session board it came from so the
						// client can regroup containers per board.
						container.setSessionBoardId(boardId);
						allContainers.add(container);
					}
				}
			}

			response.put("property", "teams");
			response.put("groupBy", "id");		
			response.put("data", teamRepository.findTeamsByIdIn(tids));
			savePushResponseInFile(requestId, response,false);
	
			
			response.put("property", "containers");
			response.put("groupBy", "id");
			response.put("data", allContainers);
			savePushResponseInFile(requestId, response,false);
			
			
			response.put("property", "solutionBoards");
			response.put("groupBy", "id");
			
			Query solutionBoardQuery = new Query();
			solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
			solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
			solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
			solutionBoardQuery.fields().include("id");
			solutionBoardQuery.fields().include("title");
			solutionBoardQuery.fields().include("prefix");
			solutionBoardQuery.fields().include("prefixColor");
			solutionBoardQuery.fields().include("workSpace");

			// Solution boards are taken from the whole tenant, not only from this ART.
			List<SolutionBoard> solBoards = mongoTemplate.find(solutionBoardQuery, SolutionBoard.class);
			
			response.put("data", solBoards);
			savePushResponseInFile(requestId, response, false);
			
			
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = (List<JiraProjectIssueTypes>) argResponseJson.get("jiraProjects");
			
			List<String> projectKeys = new ArrayList<String>();
			Map<String, Object> json = new HashMap<>();
			
			json.put("property", "jiraIssueTypes");
			if(PropertyValidator.isValid(jiraProjectIssueTypes)) {
				jiraProjectIssueTypes.stream().forEach(issueType -> {
					projectKeys.add(issueType.getJiraKey());
				});
				// Issue types are looked up through the first ALM account only, so almAccounts
				// must be non-empty whenever jiraProjects is. The json map is pushed without
				// groupBy, with only property set when no projects were given.
				fetchJiraIssueTypes(alms.get(0).getId(), projectKeys, (HashMap<String, Object>) json);
			}
			savePushResponseInFile(requestId, json, false);		 
			
			List<String>bTypes = new ArrayList<String>();
			bTypes.add(EnumBaseItemTypes.BATCH.getName());
			bTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
			
			response.put("property", "batches");
			response.put("groupBy", "id");		
			response.put("data", baseItemRepository.findItemsByTypeIn(bTypes));
			response.put("done", true);
			// This is the only push saved with completed set to true, and the only one carrying
			// done, so it marks the end of the stream for requestId.
			savePushResponseInFile(requestId, response, true);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));		
		}		
		
	}


	@Override
	public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception {
		
		List<HierarchyLevel> levels = null;
		if(workspace.getLinkedAlmHierarchy() != null) {
			
			BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(workspace.getLinkedAlmHierarchy());
			if(PropertyValidator.isValid(hierarchy)) {
				levels = hierarchy.getHierarchyLevels();
				// Sorts the hierarchy's own list in place, ascending by level. Returns null when
				// no hierarchy is linked or it cannot be found.
				Collections.sort(levels, new Comparator<HierarchyLevel>() {

					@Override
					public int compare(HierarchyLevel o1, HierarchyLevel o2) {
						if(o1.getLevel()>o2.getLevel())
							return 1;
						else if(o1.getLevel()==o2.getLevel())
							return 0;
						else
							return -1;
					}
				});
			}
		}
		return levels;
	}
	
	
	private List<HierarchyLevel> getHierarchyLevels(String linkedAlmHierarchy) {
		
		List<HierarchyLevel> levels = null;
		
		BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(linkedAlmHierarchy);
		if(PropertyValidator.isValid(hierarchy)) {
			levels = hierarchy.getHierarchyLevels();
			Collections.sort(levels, new Comparator<HierarchyLevel>() {
				@Override
				public int compare(HierarchyLevel o1, HierarchyLevel o2) {
					if(o1.getLevel()>o2.getLevel())
						return 1;
					else if(o1.getLevel()==o2.getLevel())
						return 0;
					else
						return -1;
				}
			});
		}
		
		return levels;
	}
	
	private List<AlmHierarchyLevelMapping> getAlmHierarchyLevelMapping(List<HierarchyLevel> levels, String almAccountId) {

		List<AlmHierarchyLevelMapping> mappings = new ArrayList<>();

		for (HierarchyLevel level : levels) {
			for (AlmHierarchyLevelMapping almMapping : level.getAlmHierarchyLevelMappings()) {
				// ALM account ids are compared without regard to case.
				if (almMapping.getAlmAccountId().equalsIgnoreCase(almAccountId)) {
					mappings.add(almMapping);
				}
			}
		}

		return mappings;
	}

	
	@Override
	public Map<String, Object> getAlmAccounts() {
		
		Map<String, Object> result = new HashMap<>();
		List<AlmAccount> almAccountList = almAccountRepository.findAll();
		result.put("almAccountList", almAccountList);
		return result;
	}

	
	@Override
	public Map<String, Object> linkAlmAccount(String alm) {
		Map<String, Object> result = new HashMap<>();
		
		return result;
	}

}
