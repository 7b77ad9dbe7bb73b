package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class GraphServiceImpl implements GraphService {

	@Autowired
	GraphRepositoryImpl graphRepository;

	@Autowired
	CanvasBoardRepository canvasBoardRepository;

	@Autowired
	UserRepository userRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Map> saveLink(HashMap<String, Object> params) {
		List<Map> linksList = (List<Map>) params.get("items");
		String tenant = (String) params.get("tenant");
		if (tenant == null) {
			tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		}
		for (int i = 0; i < linksList.size(); i++) {
			String id = UUID.randomUUID().toString();
			linksList.get(i).put("_id", id);
			linksList.get(i).put("tenant", tenant);
			if (linksList.get(i).containsKey("__gohashid")) {
				linksList.get(i).remove("__gohashid");
			}
		}
		params.put("items", linksList);
		return this.graphRepository.saveLink(params);
	}

	@Override
	public CanvasBoard saveTemplate(Map template) {
		try {
			if (!PropertyValidator.isValid(Boolean.valueOf(template.get("type").equals("template")))) {
				return null;
			}
			CanvasBoard canvasBoard = new CanvasBoard();
			canvasBoard.setTitle(template.get("title").toString());
			canvasBoard.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			canvasBoard.setFavorite(false);
			canvasBoard.setLocked(false);
			canvasBoard.setArchived(false);
			canvasBoard.setType("template");
			canvasBoard.setFolderId("template");
			canvasBoard.setIsSystem(false);
			canvasBoard.setBackgroundColor("#ffffff");
			canvasBoard.setBackgroundPattern("dotted");
			Collaborator collaborator = new Collaborator();
			collaborator.setAccess("3");
			collaborator.setAdmin(true);
			collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
			List<Collaborator> collaboratorsList = new ArrayList<Collaborator>();
			collaboratorsList.add(collaborator);
			canvasBoard.setCollaborators(collaboratorsList);
			CanvasBoard savedBoard = (CanvasBoard) this.canvasBoardRepository.save(canvasBoard);
			List<Map> nodes = new ArrayList<Map>();
			List<Map> links = new ArrayList<Map>();
			nodes = (List<Map>) template.get("nodes");
			links = (List<Map>) template.get("links");
			if (PropertyValidator.isValid(nodes)) {
				for (int i = 0; i < nodes.size(); i++) {
					nodes.get(i).put("boardId", savedBoard.getId());
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", savedBoard.getId());
				params.put("items", nodes);
				saveNode(params);
			}
			if (PropertyValidator.isValid(links)) {
				for (int i = 0; i < links.size(); i++) {
					links.get(i).put("boardId", savedBoard.getId());
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", savedBoard.getId());
				params.put("items", links);
				saveLink(params);
			}

			return savedBoard;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString((Exception) e));
			return null;
		}
	}

	@Override
	public ResponseEntity<Object>  updateTemplate(Map template) {
		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			CanvasBoard board = (CanvasBoard) this.canvasBoardRepository.findOne((String) template.get("boardId"));
			Map currentNodes = (Map) template.get("currentNodes");
			Map currentLinks = (Map) template.get("currentLinks");

			/* Delete nodes or links */
			deleteNodesAndLinksOnTemplateSave(board, currentNodes, currentLinks);

			List<Map> nodes = new ArrayList<Map>();
			List<Map> links = new ArrayList<Map>();
			nodes = (List<Map>) template.get("nodes");
			links = (List<Map>) template.get("links");
			if (PropertyValidator.isValid(nodes)) {
				for (int i = 0; i < nodes.size(); i++) {
					nodes.get(i).put("boardId", template.get("boardId"));
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", board.getId());
				params.put("items", nodes);
				saveNode(params);
			}
			if (PropertyValidator.isValid(links)) {
				for (int i = 0; i < links.size(); i++) {
					links.get(i).put("boardId", template.get("boardId"));
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", board.getId());
				params.put("items", links);
				saveLink(params);
			}
			responseJson.put("nodes", nodes);
			responseJson.put("links", links);
			return new ResponseEntity(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString((Exception) e));
			return null;
		}
	}

	private void deleteNodesAndLinksOnTemplateSave(CanvasBoard board, Map currentNodes, Map currentLinks) {
		List<Map> existingNodes = this.graphRepository.findNodesByBoradId(board.getId(), null);
		List<Map> existingLinks = this.graphRepository.findLinksByBoardId(board.getId(), null);
		if (PropertyValidator.isValid(existingNodes)) {
			List<Map> filterNodes = new ArrayList<Map>();
			for (int i = 0; i < existingNodes.size(); i++) {
				Map node = existingNodes.get(i);
				if (!PropertyValidator.isValid(currentNodes.get(node.get("_id")))) {
					filterNodes.add(node);
				}
			}
			if (PropertyValidator.isValid(filterNodes)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", board.getId());
				params.put("items", filterNodes);
				this.graphRepository.removeNode(params);
			}
		}
		if (PropertyValidator.isValid(existingLinks)) {
			List<Map> filterLinks = new ArrayList<Map>();
			for (int i = 0; i < existingLinks.size(); i++) {
				Map link = existingLinks.get(i);
				if (!PropertyValidator.isValid(currentLinks.get(link.get("_id")))) {
					filterLinks.add(link);
				}
			}
			if (PropertyValidator.isValid(filterLinks)) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", board.getId());
				params.put("items", filterLinks);
				graphRepository.removeLink(params);
			}
		}

	}

	@Override
	public List<CanvasBoard> findTemplatesByUserId(String userId) {
		try {
			Query query = new Query();
			query.addCriteria(
					Criteria.where("collaborators.user.$id").is(new ObjectId(userId)).and("type").is("template"));
			List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
			List<CanvasBoard> templates = new ArrayList<CanvasBoard>();
			for (CanvasBoard board : boards) {
				if ((PropertyValidator.isValid(board.getType()) && board.getType().equals("template"))) {
					templates.add(board);
				}
			}
			return templates;
		} catch (Exception e) {
			LOGGER.error("Error fetching Templates related to particular user for id: {}, error: {}", userId,
					e.getMessage(), e);
			return null;
		}
	}

	@Override
	public List<CanvasBoard> getSystemTemplates() {
		List<CanvasBoard> systemTemplates = new ArrayList<>();
		CanvasBoard canvasBoard = new CanvasBoard();
		canvasBoard.setTitle("Planning Retro Template");
		canvasBoard.setFavorite(false);
		canvasBoard.setLocked(false);
		canvasBoard.setArchived(false);
		canvasBoard.setIsSystem(true);
		canvasBoard.setType("template");
		canvasBoard.setFolderId("template");
		canvasBoard.setBackgroundColor("#ffffff");
		canvasBoard.setBackgroundPattern("dotted");
		systemTemplates.add(canvasBoard);

		return systemTemplates;
	}

	@Override
	public List<CanvasBoard> findSystemTemplatesByUserId(String userId) {
		try {
			User user = userRepository.findById(userId);
			Collaborator collaborators = new Collaborator();
			collaborators.setUser(user);
			List<User> collaboratorsList = new ArrayList<User>();
			collaboratorsList.add(user);
			List<CanvasBoard> boards = customRepository.getSystemTemplates(true);
			List<CanvasBoard> customTemplates = new ArrayList<CanvasBoard>();
			for (CanvasBoard board : boards) {
				if ((PropertyValidator.isValid(board.getType()) && PropertyValidator.isValid(board.getIsSystem())
						&& board.getType().equals("template") && board.getIsSystem().equals(true))) {
					customTemplates.add(board);
				}
			}
			
			if (!PropertyValidator.isValid(customTemplates)) {
				

				CanvasBoard canvasBoard = new CanvasBoard();
				canvasBoard.setTitle("Kanban Framework");
				canvasBoard.setFavorite(false);
				canvasBoard.setLocked(false);
				canvasBoard.setArchived(false);
				canvasBoard.setIsSystem(true);
				canvasBoard.setType("template");
				canvasBoard.setFolderId("template");
				canvasBoard.setBackgroundColor("#ffffff");
				canvasBoard.setBackgroundPattern("dotted");
				
				Collaborator collaborator = new Collaborator();
				collaborator.setAccess("3");
				collaborator.setAdmin(true);
				collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());
				List<Collaborator> collaboratorsList1 = new ArrayList<Collaborator>();
				collaboratorsList1.add(collaborator);
				canvasBoard.setCollaborators(collaboratorsList1);
				CanvasBoard savedBoard = (CanvasBoard) this.canvasBoardRepository.save(canvasBoard);

				customTemplates.add(savedBoard);
				
				Gson gson = new com.google.gson.Gson();
				TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>() {
				};
				
	            String nodes = "[{\"_id\":\"94cf9d10-e636-4a1d-ae96-b583c2b7b42f\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"-442.8189875 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatWentWell\",\"notAllowedItems\":[],\"key\":-1,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#64DD17\",\"bold\":false,\"fill\":\"#CCFF90\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"0cd7f5ef-cefe-4212-8492-a8e30aad5e85\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"51.14683749999983 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatDidn\u2019tGoWell\",\"notAllowedItems\":[],\"key\":-2,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#FF1744\",\"bold\":false,\"fill\":\"#FF80AB\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"ee299351-1843-468f-a5bf-c6609d2f1bb9\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"551.1901937499999 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatToImproveNext?\",\"notAllowedItems\":[],\"key\":-3,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#699bf7\",\"bold\":false,\"fill\":\"#82B1FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"359dce6f-9981-4f39-8622-7be280f79358\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"1046.3715250000002 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"AThankYouTo...\",\"notAllowedItems\":[],\"key\":-4,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#D500F9\",\"bold\":false,\"fill\":\"#B388FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"fe6ecc03-829c-4b47-87b2-2848124745b2\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"reactions\":[],\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"key\":-5,\"loc\":\"-426.6426937500003 -230.94618750000012\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"group\":-1},{\"_id\":\"59aff733-038a-4896-8607-6e4dcfe3730f\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"74.03417499999983 -234.5927062500001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-2,\"key\":-6,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"5d8b0a27-ce99-4e30-8c33-450748f04c00\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"564.9869937500005 -238.2392250000001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-3,\"key\":-7,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"96ba5316-dd66-4c6b-a342-249b8423bbad\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"1059.698037500001 -241.99745000000013\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-4,\"key\":-8,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"}]";
				
				List<HashMap<String, Object>> requestMap = (List) gson.fromJson(nodes, (Type) T.getType());
				for (int i = 0; i < requestMap.size(); i++) {
					Map node = requestMap.get(i);
					node.put("boardId", savedBoard.getId());
					node.remove("tenant");
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("boardId", savedBoard.getId());
				params.put("items", requestMap);
				saveNode(params);
			}
			return customTemplates;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString((Exception) e));
			return null;
		}
	}

	@Override
	public Map findTemplateById(String id) {
		try {
			return this.graphRepository.findTemplateById(id);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString((Exception) e));
			return null;
		}
	}

	@Override
	public void saveAllNodes(HashMap<String, Object> params) {
		this.graphRepository.saveAllNodes(params);

	}

	@Override
	public void saveAllLinks(HashMap<String, Object> params) {
		this.graphRepository.saveAllLinks(params);

	}

}
