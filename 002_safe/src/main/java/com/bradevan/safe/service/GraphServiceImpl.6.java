package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.Attachment;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {

	@Autowired GraphRepositoryImpl graphRepository;
	@Autowired CanvasBoardRepository canvasBoardRepository;
	@Autowired CanvasFolderRepository canvasFolderRepository;
	@Autowired private WorkSpaceRepository workSpaceRepository;
	@Autowired private SessionRepository sessionRepository;
	@Autowired private SolutionBoardRepository solutionBoardRepository;
	@Autowired private MongoTemplate mongoTemplate;
	@Autowired private CollaborationTypeRepository collaborationTypeRepository;

	private void setupBoardAssociations(CanvasBoard canvasBoard, Map board) throws Exception {
		Object sessionIdObj = board.get("sessionId");
		List<String> sessionIds = new ArrayList<>();
		if (sessionIdObj instanceof List) {
			sessionIds = (List<String>) sessionIdObj;
		} else if (sessionIdObj instanceof String) {
			sessionIds.add((String) sessionIdObj);
		}

		if (!sessionIds.isEmpty()) {
			List<Session> fetchedSessions = this.sessionRepository.findByIdIn(sessionIds);
			canvasBoard.setSession(fetchedSessions);
		} else {
			canvasBoard.setSession(Collections.emptyList());
		}

		Object solutionIdObj = board.get("solutionId");
		List<String> solutionIds = new ArrayList<>();
		if (solutionIdObj instanceof List) {
			solutionIds = (List<String>) solutionIdObj;
		} else if (solutionIdObj instanceof String) {
			solutionIds.add((String) solutionIdObj);
		}

		if (!solutionIds.isEmpty()) {
			List<SolutionBoard> fetchedSolutionBoards = this.solutionBoardRepository.findByIdIn(solutionIds);
			canvasBoard.setSolutionBoard(fetchedSolutionBoards);
		} else {
			canvasBoard.setSolutionBoard(Collections.emptyList());
		}

		Object workSpaceIdObj = board.get("workSpaceId");
		List<String> workSpaceIds = new ArrayList<>();
		if (workSpaceIdObj instanceof List) {
			workSpaceIds = (List<String>) workSpaceIdObj;
		} else if (workSpaceIdObj instanceof String) {
			workSpaceIds.add((String) workSpaceIdObj);
		}

		if (!workSpaceIds.isEmpty()) {
			String tenant = null;
			if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
				tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
			if(PropertyValidator.isValid(tenant)) {
				List<WorkSpace> fetchedWorkSpaces = this.workSpaceRepository.findByIdInAndTenant(workSpaceIds, tenant);
			canvasBoard.setWorkSpaces(fetchedWorkSpaces);
		} else {
				canvasBoard.setWorkSpaces(Collections.emptyList());
			}
		} else {
			canvasBoard.setWorkSpaces(Collections.emptyList());
		}

		if (PropertyValidator.isValid(board.get("piInspectAndAdapt"))) {
			Object piInspectAndAdaptObj = board.get("piInspectAndAdapt");
			List<String> piInspectAndAdaptList = new ArrayList<>();
			if (piInspectAndAdaptObj instanceof List) {
				piInspectAndAdaptList = (List<String>) piInspectAndAdaptObj;
			} else if (piInspectAndAdaptObj instanceof String) {
				piInspectAndAdaptList.add((String) piInspectAndAdaptObj);
			}
			canvasBoard.setPiInspectAndAdapt(piInspectAndAdaptList);
		} else {
			canvasBoard.setPiInspectAndAdapt(Collections.emptyList());
		}

		if(PropertyValidator.isValid(board.get("piTeamArea"))) {
			Object piTeamAreaObj = board.get("piTeamArea");
			if (piTeamAreaObj instanceof Map) {
				Map<String, List<String>> piTeamAreaMap = (Map<String, List<String>>) piTeamAreaObj;
				canvasBoard.setPiTeamArea(piTeamAreaMap);
			}
		}else{
			canvasBoard.setPiTeamArea(new HashMap<>());
		}


		Map<String,String> context = (Map<String,String>) board.get("context");
		Object collaborationType = board.get("type");
		Object defaultOrigin = board.get("defaultOrigin");
		if (PropertyValidator.isValid(collaborationType)) {
			String typeId = collaborationType.toString();
			setupCollaborationType(defaultOrigin, context, typeId, canvasBoard, collaborationType);
		}
	}
	private void setupCollaborationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) throws Exception {
		boolean typeSet = false;
		if(!typeSet)typeSet = setUpSessionAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		if(!typeSet)typeSet = setUpSolutionAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		if(!typeSet)typeSet = this.setUpWorkspaceAssociationType(defaultOrigin, context, typeId, canvasBoard,collaborationType);
		if(!typeSet)setUpCustomAssociationType(canvasBoard, collaborationType);

	}

	private boolean setUpSessionAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) throws Exception {
		if (PropertyValidator.isValid(defaultOrigin) && "sessionTeam".equals(defaultOrigin.toString())) {
			canvasBoard.setCollaborationType(null);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "session".equals(defaultOrigin.toString())) {
			String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
			Query query = new Query();
			query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is(defaultOrigin.toString()));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle(collaborationType.toString());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if ("inspect".equals(typeId)) {
			Query query = new Query();
			query.addCriteria(Criteria.where("title").is("Inspect and Adapt").and("defaultOrigin").is("sessionInspect"));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle("Inspect and Adapt");
				collabType.setDefaultOrigin("sessionInspect");
				collabType= collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		return false;
	}

	private boolean setUpSolutionAssociationType(Object defaultOrigin, Map<String, String>  context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
		if(PropertyValidator.isValid(defaultOrigin) && "solution".equals(defaultOrigin.toString())){
			String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
			Query query = new Query();
			query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is(defaultOrigin.toString()));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if(!PropertyValidator.isValid(collabType)){
				collabType = new CollaborationType();
				collabType.setTitle(collaborationType.toString());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}else if(PropertyValidator.isValid(defaultOrigin) && "solutionPiBoard".equals(defaultOrigin.toString())){
			String solutionId = context.get("solution");
			String sessionId = typeId;
			Session session = sessionRepository.findById(sessionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("session").in(sessionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if(!PropertyValidator.isValid(collabType)){
				collabType = new CollaborationType();
				collabType.setTitle(session.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSessions(Arrays.asList(session));
				List<SolutionBoard> solutionBoards = solutionBoardRepository.findByIdIn(Arrays.asList(solutionId));
				collabType.setSolutionBoards(solutionBoards);
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		return false;
	}

	private boolean setUpWorkspaceAssociationType(Object defaultOrigin, Map<String, String> context, String typeId, CanvasBoard canvasBoard, Object collaborationType) {
		if (PropertyValidator.isValid(defaultOrigin) && "workspace".equals(defaultOrigin.toString())) {
			String workspaceKey = context.get("workspace");
			CollaborationType collabType = null;
			if ("general".equals(collaborationType)) {
				String titleRegex = DBUtils.toCaseInsensitiveRegex(collaborationType.toString());
				Query query = new Query();
				query.addCriteria(Criteria.where("title").regex(titleRegex,"i").and("defaultOrigin").is("workspace"));
				collabType = mongoTemplate.findOne(query, CollaborationType.class);
				if (!PropertyValidator.isValid(collabType)) {
					collabType = new CollaborationType();
					collabType.setTitle("general");
					collabType.setDefaultOrigin("workspace");
					collabType= collaborationTypeRepository.save(collabType);
				}
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "workspacePiBoard".equals(defaultOrigin.toString())) {
			String collectionKey = context.get("workspace");
			String sessionId = typeId;
			Session session = sessionRepository.findById(sessionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("sessions").in(sessionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle(session.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSessions(Arrays.asList(session));
				WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
				collabType.setWorkSpaces(Arrays.asList(workSpace));
				collabType= collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		} else if (PropertyValidator.isValid(defaultOrigin) && "workspaceSolutionBoard".equals(defaultOrigin.toString())) {
			String collectionKey = context.get("workspace");
			String solutionId = typeId;
			SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
			Query query = new Query();
			query.addCriteria(Criteria.where("defaultOrigin").is(defaultOrigin.toString()).and("solutionBoards").in(solutionId));
			CollaborationType collabType = mongoTemplate.findOne(query, CollaborationType.class);
			if (!PropertyValidator.isValid(collabType)) {
				collabType = new CollaborationType();
				collabType.setTitle(solutionBoard.getTitle());
				collabType.setDefaultOrigin(defaultOrigin.toString());
				collabType.setSolutionBoards(Arrays.asList(solutionBoard));
				WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
				collabType.setWorkSpaces(Arrays.asList(workSpace));
				collabType = collaborationTypeRepository.save(collabType);
			}
			canvasBoard.setCollaborationType(collabType);
			return true;
		}
		return false;
	}

	private void setUpCustomAssociationType(CanvasBoard canvasBoard, Object collaborationType) {
		Optional<CollaborationType> collaborationTypeOptional =  this.collaborationTypeRepository.findById((String)collaborationType);
		CollaborationType collabType = collaborationTypeOptional.get();
		canvasBoard.setCollaborationType(collabType);
	}

	@Override
	public String addThumbnailPath(String bitmap,String boardId){
		CanvasBoard canvasBoard = (CanvasBoard) canvasBoardRepository.findOne(boardId);
		canvasBoard.setThumbnailPath("thumbnail_" + canvasBoard.getId() + ".png");
		Attachment attachmentVO = new Attachment();
		try {
			byte[] bytes = Base64.getDecoder().decode(new String(bitmap.substring(bitmap.indexOf(",") + 1)).getBytes("UTF-8"));
			attachmentVO.setAttachmentData(bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		attachmentVO.setFilepath(canvasBoard.getThumbnailPath());
		S3Utils.uploadFile(attachmentVO);
		canvasBoardRepository.save(canvasBoard);
		return canvasBoard.getId();
	}

	@Override
	public String uploadImageToS3(String data)
	{
		String path="graphNode"+ UUID.randomUUID().toString()+".png";
		Attachment attachmentVO = new Attachment();

		try {
			byte[] bytes = Base64.getDecoder().decode(new String(data.substring(data.indexOf(",") + 1)).getBytes("UTF-8"));
			attachmentVO.setAttachmentData(bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		attachmentVO.setFilepath(path);
		S3Utils.uploadFile(attachmentVO);
		return path;
	}
	
	@Override
	public CanvasFolder updateFolder(Map folder){
		CanvasFolder canvasFolder = (CanvasFolder) canvasFolderRepository.findOne(folder.get("id").toString());
		canvasFolder.setTitle(folder.get("title").toString());
		canvasFolderRepository.save(canvasFolder);
		return canvasFolder;
	}

	@Override
	public String updateBoardUrl(String id,String url){
		CanvasBoard canvasBoard = (CanvasBoard) canvasBoardRepository.findOne(id);
		canvasBoard.setUrl(url);
		canvasBoardRepository.save(canvasBoard);
		return canvasBoard.getId();
	}

	@Override
	public List updateNode(HashMap<String, Object> params){
		List<Map> updatedNode =new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();
		List<Map> items = (List<Map>) params.get("items");
		items.forEach((node)->{
			if(PropertyValidator.isValid(node.get("reactions")))
			{
				ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>)node.get("reactions") ;
				if(PropertyValidator.isValid(reactions)){
					ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
					reactions.forEach((reaction) -> {
						ArrayList<LinkedHashMap<String, Object>> users =(ArrayList<LinkedHashMap<String, Object>>)reaction.get("users");
						if(PropertyValidator.isValid(users)){
							_reactions.add(reaction);
							// replace each user entry with a DBRef-style reference to the user collection
							users.forEach((user)->{
								String userid = (String)user.get("id");
								user.clear();
								user.put("$ref", "user");
								user.put("$id", new ObjectId(userid));
							});

						}
						reaction.put("users", users);
					});
				}
			}
			updatedNode.add(node);
		});
		params.put("items", items);
		return graphRepository.updateNode(params);
	}
	
	@Override
	public String updateExistingNodes(HashMap<String, Object> params){
		List<Map> updatedNode =new ArrayList<>();

		ObjectMapper mapper = new ObjectMapper();
		List<Map> items = (List<Map>) params.get("items");
		items.forEach((node)->{
			if(PropertyValidator.isValid(node.get("reactions")))
			{
				ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>)node.get("reactions") ;
				if(PropertyValidator.isValid(reactions)){
					ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
					reactions.forEach((reaction) -> {
						ArrayList<LinkedHashMap<String, Object>> users =(ArrayList<LinkedHashMap<String, Object>>)reaction.get("users");
						if(PropertyValidator.isValid(users)){
							_reactions.add(reaction);
							// replace each user entry with a DBRef-style reference to the user collection
							users.forEach((user)->{
								String userid = (String)user.get("id");
								user.clear();
								user.put("$ref", "user");
								user.put("$id", new ObjectId(userid));
							});

						}
						reaction.put("users", users);
					});
				}
			}
			updatedNode.add(node);
		});
		params.put("items", items);
		graphRepository.updateNode(params);
		return "success";
	}

	@Override
	public List updateLink(HashMap<String, Object> params){
		return graphRepository.updateLink(params);
	}
	
	@Override
	public String updateExistingLinks(HashMap<String, Object> params){
		graphRepository.updateLink(params);
		return "success";
	}

	@Override
	public int removeBoard(String id,String parentFolderId){
		CanvasFolder parentCanvasFolder  = (CanvasFolder) canvasFolderRepository.findOne(parentFolderId);
		CanvasBoard removingBoard = new CanvasBoard();
		if(PropertyValidator.isValid(parentCanvasFolder.getCanvasBoard())) {
			for (CanvasBoard board : parentCanvasFolder.getCanvasBoard()) {
				if (board.getId().equals(id))
						removingBoard = board;
			}
		}
		parentCanvasFolder.getCanvasBoard().remove(removingBoard);
		canvasFolderRepository.save(parentCanvasFolder);
		CanvasBoard boardToBeDeleted = (CanvasBoard) canvasBoardRepository.findOne(id);
		boardToBeDeleted.setRowStatus(-1);
		canvasBoardRepository.save(boardToBeDeleted);
		return 1;
	}

	@Override
	public int deleteSessionCollaborationBoard(String id){
		CanvasBoard boardToBeDeleted = (CanvasBoard)canvasBoardRepository.findOne(id);
		if(PropertyValidator.isValid(boardToBeDeleted)) {
			boardToBeDeleted.setRowStatus(-1);
			canvasBoardRepository.save(boardToBeDeleted);
		}
		return 1;
	}
}
