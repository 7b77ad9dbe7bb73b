package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.BoardConfiguration;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl  implements ReleaseTrainService {
		
	@Autowired private BoardRepository boardRepository;
	
	@Autowired private SessionRepository sessionRepository;
		
	@Autowired private WorkSpaceRepository workSpaceRepository;

	@Autowired private MongoTemplate mongoTemplate;
	
	@Autowired private CustomRepository customRepository;
	
	@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired private WorkSpaceTypeService workSpaceTypeService;
		
	@Autowired private UserRepository userRepository;
	
	@Autowired private BacklogHierarchyRepository almHierarchyRepository;
	
	@Autowired private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;
	
	
	@Override
	public Map<String, Object> getAllReleaseTrains(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		if (params.containsKey("fetchTypes")) {
			Boolean fetchTypes = (Boolean) params.get("fetchTypes");
			if (fetchTypes) {
				List<WorkSpaceType> workSpaceTypes = this.workSpaceTypeService.getListOfAllWorkSpacesTypes();
				result.put("releaseTrainTypes", workSpaceTypes);
			}
		}
		
		Query query = new Query();
		Query query2 = null;
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		
		if (!params.containsKey("fetchArchived")) {
			if (params.containsKey("archieve")) {
				Boolean archieve = (Boolean) params.get("archieve");
				query.addCriteria(Criteria.where("rowStatus").is(archieve ? 1 : 0));
			} else {
				query.addCriteria(Criteria.where("rowStatus").is(0));
			}
		}
		
		if (params.containsKey("level")) {
			Integer level = (Integer) params.get("level");
			query.addCriteria(Criteria.where("level").is(level));
		}
		
		if (params.containsKey("linkedAlmHierarchy")) {
			String linkedAlmHierarchy = (String) params.get("linkedAlmHierarchy");
			query.addCriteria(Criteria.where("linkedAlmHierarchy").is(linkedAlmHierarchy));
		}
		
		if (params.containsKey("ids")) {
			List<String> ids = (List<String>) params.get("ids");
			if (isValid(ids)) {
				List<ObjectId> idsObjects = new ArrayList<ObjectId>();
				for (String _id : ids) {
					idsObjects.add(new ObjectId(_id));
				}
				query.addCriteria(Criteria.where("_id").in(idsObjects));
			}
		}
		
		List<String> workSpaceKeys = (List<String>) params.get("workSpaceKeys");
		if(isValid(workSpaceKeys)) {
			query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false), Criteria.where("key").in(workSpaceKeys)));
			query2 = query;
		}else {
			query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
		}
		
		List<WorkSpace> releaseTrains = this.mongoTemplate.find(query, WorkSpace.class);		
		
		Set<AlmAccount> almAccountList = new HashSet<>();
		
		//Fetching full names of the users who created the Work spaces
		List<String> userEmails = new ArrayList<String>();
		List<User> users = null;
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		Map userFullNameByEmail = new HashMap();
		
		ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<>();
		
		if (user.getIsAdmin()) {
			allowedWorkspaces.addAll(releaseTrains);
			for(WorkSpace rt : releaseTrains) {				
					userEmails.add(rt.getCreatedBy());
			}				
		}
		else {
			List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user, query2);
			
			HashMap<String, Boolean> accessRollMap = new HashMap<String, Boolean>();
			for (WorkSpaceAccessRole role : workSpaceAccessRoles) {
				WorkSpace workspace = role.getWorkSpace();
				if (isValid(workspace)) {
					accessRollMap.put(role.getWorkSpace().getId(), true);
				}
			}
			
			for(WorkSpace rt : releaseTrains) {
				if (accessRollMap.get(rt.getId()) != null) {
					 allowedWorkspaces.add(rt);	
				}else if (workSpaceKeys != null && workSpaceKeys.indexOf(rt.getKey()) > -1) {
					allowedWorkspaces.add(rt);
				}
				if (isValid(rt.getCreatedBy()))
					userEmails.add(rt.getCreatedBy());
			}
		}
			
			if(isValid(userEmails)) {
				users  = userRepository.findByUserNameIgnoreCaseIn(userEmails);
				if (isValid(users)) {
					for(User userObj : users) {
						if(isValid(userObj.getUserName()))
							userFullNameByEmail.put(userObj.getUserName(), userObj.getFullName());									
	               }
			    }
			}
					
			for (WorkSpace workspace : allowedWorkspaces) {
				
				if (isValid(workspace.getLinkedAlmAccounts())) {
					List<AlmAccount> linkedAccountList = new ArrayList<>();
	                   workspace.getLinkedAlmAccounts().stream().forEach(almAccount -> {
		                                                      almAccountList.add(almAccount);
		                                                      AlmAccount alm = new AlmAccount(almAccount.getId(), almAccount.getType(),almAccount.getName());
		                                                      linkedAccountList.add(alm);
		                                                     });

	                   workspace.setLinkedAlmAccounts(linkedAccountList);
				}
				
				if (isValid(workspace.getAlmFilters())) {
					workspace.getAlmFilters().stream().forEach(filter ->
						filter.setAlmAccount(new AlmAccount(filter.getAlmAccount().getId()))
					);
				}
			}
		result.put("userNames", userFullNameByEmail);
		result.put("releaseTrains", allowedWorkspaces);
		return result;
	}
	
	@Override
	public Map<String, Object> archiveWorkspace(String workspaceId, Boolean archive) { 
		Map<String, Object> result = new HashMap<>();
		
		if (archive) {
			this.customRepository.setRowStatus(workspaceId, 1, WorkSpace.class);
			result.put("isArchive", true);
		} else {
			this.customRepository.setRowStatus(workspaceId, 0, WorkSpace.class);
			result.put("isArchive", false);
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveTfsFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody) throws Exception {
		Map<String, Object> result = new HashMap<>();
		
		List<HashMap> fields = (List<HashMap>) requestBody.get("selectedFields");
		List<String> unSelectedFieldIds = (List<String>) requestBody.get("unSelectedFieldIds");
		
		WorkSpace workspace = this.workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		
		if (isValid(workspace)) {			
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			
			if (isValid(mappings)) {
				for(AlmHierarchyLevelMapping level: mappings) {
					level.setTfsFields(fields);
				}				
				this.almHierarchyLevelMappingRepository.save(mappings);
				result.put("levels", hierarchyLevels);
			}			
		}
		
		if (workspace != null && isValid(workspace.getBacklogSettingsMap()) && isValid(unSelectedFieldIds) && !unSelectedFieldIds.isEmpty()) {
			Map<String, BacklogSettings> backlogSettingsMap =  workspace.getBacklogSettingsMap();
			for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
				List<String> backlogItems = backlogSettings.getBackLogItemsColumns(); 
				for (int i = 0; i < backlogItems.size(); i++) {
					String item = backlogItems.get(i);
					item = item.replaceAll("\\s+", "");
					backlogItems.set(i, item);
				}
				backlogItems.removeAll(unSelectedFieldIds);
			}	
			
			this.workSpaceRepository.save(workspace);		
		}

		
		return result;
	}
	
	

	@Override
	public Map<String, Object> saveKanbanWidgetFields(String id, List<Map<String, Object>> fields) {
		Map<String, Object> result = new HashMap<>();
		
		Board board = this.boardRepository.findOne(id);
		
		if(isValid(board)) {
			if(isValid(board.getConfigurations())) {
				board.getConfigurations().setWidgetFieldsList(fields);	
			}else {
				BoardConfiguration boardConfig = new BoardConfiguration();
				boardConfig.setWidgetFieldsList(fields);	
				board.setConfigurations(boardConfig );	
			}			
			this.boardRepository.save(board);
			result.put("boardConfiguration",board.getConfigurations());
		}
		
		return result;
	}

	@Override
	public Map<String, Object> savePiBoardCardFields(String sessionId, Map<String, Object> request) {
		Map<String, Object> result = new HashMap<>();
		
		Session session = this.sessionRepository.findOne(sessionId);
		
		if(!isValid(session)) {
			throw new KendisException("NOT_FOUND", "Session not found: " + sessionId );
		}
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> parentCardFields = request.get("parentCardFields") instanceof List ? (List<Map<String, Object>>) request.get("parentCardFields") : null;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> childCardFields = request.get("childCardFields") instanceof List ? (List<Map<String, Object>>) request.get("childCardFields") : null;
		
		session.setParentCardFields(parentCardFields);
		session.setChildCardFields(childCardFields);
		
		this.sessionRepository.save(session);
		
		result.put("parentCardFields", session.getParentCardFields());
		result.put("childCardFields", session.getChildCardFields());		
		
		return result;
	}
	
	@Override
	public Map<String, Object> updateBoardSettings(Map<String, Object> inputBoard) {
		Map<String, Object> result = new HashMap<>();
		Board board = this.boardRepository.findOne((String)inputBoard.get("id"));
		
		if (isValid(board)) {
			
			if(inputBoard.containsKey("timelineVisiblePiBoards")) {
				board.setTimelineVisiblePiBoards((List<String>) inputBoard.get("timelineVisiblePiBoards"));
			}
			
			if(inputBoard.containsKey("timelineBarMode")) {
				String value = (String)inputBoard.get("timelineBarMode");
				board.setTimelineBarMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineUnplannedItemsMode")) {
				String value = (String)inputBoard.get("timelineUnplannedItemsMode");
				board.setTimelineUnplannedItemsMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineUndatedChildrenMode")) {
				String value = (String)inputBoard.get("timelineUndatedChildrenMode");
				board.setTimelineUndatedChildrenMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineIterationDate")) {
				String value = (String)inputBoard.get("timelineIterationDate");
				board.setTimelineIterationDate(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineDatePreferences")) {
				String value = (String)inputBoard.get("timelineDatePreferences");
				board.setTimelineDatePreferences(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineShowBarLabels")) {
				board.setTimelineShowBarLabels(Boolean.parseBoolean((String)inputBoard.get("timelineShowBarLabels")));
			}
			
			if(inputBoard.containsKey("timelineColumns")) {
				board.setTimelineColumns((List<String>) inputBoard.get("timelineColumns"));
			}
			
			this.boardRepository.save(board);
			result.put("success", true);
			result.put("board", board);
		} else {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> kanbanMappingOrder( Map<String, Object> input) throws Exception {
		Map<String, Object> result = new HashMap<>();
		String boardId = (String) input.get("boardId");
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		if (isValid(board)) {
			List<String> kanbanMappingOrder = (List<String>) input.get("kanbanMappingOrder");
			if (isValid(kanbanMappingOrder)) {
				board.setKanbanMappingOrder(kanbanMappingOrder);
				board = this.boardRepository.save(board);
				result.put("success", true);
				result.put("board", board);
			}else{
				result.put("success", false);
			}
		} else {
			result.put("success", false);
		}
		return result;
	}
	
	@Override
	public Map<String, Object> otherCollectionBoards (Map<String, Object> input) throws Exception {
		String search = (String)input.get("search");
		String releaseTrainId = (String)input.get("releaseTrainId");
		Map<String, Object> result = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(Criteria.where("workSpace.$id").ne(new ObjectId(releaseTrainId)));

		// the search text is matched literally, case-insensitive
		String options = "i";
		query.addCriteria(Criteria.where("title").regex(search == null ? null : Pattern.quote(search), options));

		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("prefix");
		query.fields().include("prefixColor");
		query.fields().include("activeSessionBoard");
		query.fields().include("workSpace");
		query.fields().include("itemWorkFlow");
		query.fields().include("subItemWorkFlow");
		DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));
		List<DBObject> allItems = dbCursorPrefix.toArray();
		ArrayList<DBObject> allSessions = new ArrayList<DBObject>();
		if (isValid(allItems)) {			
			for (DBObject session : allItems) {
				DBObject _session = new BasicDBObject();
				_session.put("id",String.valueOf(session.get("_id")));				
				_session.put("title",session.get("title"));				
				_session.put("prefix",session.get("prefix"));	
				_session.put("prefixColor",session.get("prefixColor"));
				_session.put("activeSessionBoard",session.get("activeSessionBoard"));
					
				if(session.containsField("workSpace")) {
					DBRef ref = (DBRef) session.get("workSpace");					
					_session.put("workSpace",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				if(session.containsField("itemWorkFlow")) {
					DBRef ref = (DBRef) session.get("itemWorkFlow");					
					_session.put("itemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				if(session.containsField("subItemWorkFlow")) {
					DBRef ref = (DBRef) session.get("subItemWorkFlow");					
					_session.put("subItemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				allSessions.add(_session);
			}
		}
		result.put("boards", allSessions);
		return result;
	}
	
	@Override
	public Map<String, Object> getWorkpaceMeta(String workspaceId) {
		Map<String, Object> result = new HashMap<>();
		List<String> selectedModules = new ArrayList<>();
		JSONObject value = new JSONObject();
		JSONArray optionList = new JSONArray();
		for (EnumRTModules module : EnumRTModules.values()) {
			value = new JSONObject();
			value.put("id", module.getCode());
			value.put("detail", module.getNarrative());
			value.put("checked", true);
			value.put("isEdit", false);
			optionList.put(value);

		}
		List<WorkSpaceType> workspaceTypes = this.workSpaceTypeService.getListOfAllWorkSpacesTypes();
		HashMap<String, Object> workspaceMap = (HashMap<String, Object>) this.getAllReleaseTrains(new HashMap<>());
		List<BacklogHierarchy> almHierarchyList = almHierarchyRepository.findAll();
		result = this.getAlmAccounts();
		result.put("modules", optionList.toString());
		result.put("workspaceTypes", workspaceTypes);
		result.put("linkableWorkSpaces", workspaceMap.get("releaseTrains"));
		result.put("almHierarchyList", almHierarchyList);
		return result;
	}
}
