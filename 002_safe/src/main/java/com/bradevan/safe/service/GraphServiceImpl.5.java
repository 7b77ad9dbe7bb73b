package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@SuppressWarnings({ "rawtypes", "unchecked" })
@Component
public class GraphServiceImpl implements GraphService {

    @Autowired
    GraphRepositoryImpl graphRepository;

    @Autowired
    CanvasBoardRepository canvasBoardRepository;

    @Autowired
    CanvasFolderRepository canvasFolderRepository;

    @Autowired
    UserRepository userRepository;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public Map<String, Object> findAllTemplatesRelatedToContext(String collabType, Map<String, Object> payload)
            throws Exception {
        Map<String, Object> result = new HashMap<>();
        String association = (String) payload.get("association");
        String contextId = (String) payload.get("contextId");
        String context = (String) payload.get("context");
        Map<String, Integer> templateCount = new HashMap<>();
        if ("session".equals(context)) {
            templateCount = getTemplateCountsForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            templateCount = getTemplateCountsForSolutionContext(contextId);
        } else {
            templateCount = getTemplateCountsForWorkspaceContext(contextId);
        }
        Query query = new Query();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        List<CanvasBoard> boards = new ArrayList<>();
        if (PropertyValidator.isValid(association)) {
            if ("team".equals(association)) {
                query.addCriteria(Criteria.where("piTeamArea." + contextId).is(collabType));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            } else if ("piBoard".equals(association)) {
                query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(collabType)));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            } else if ("solutionBoard".equals(association)) {
                query.addCriteria(Criteria.where("solutionBoards.$id").is(new ObjectId(collabType)));
                query.addCriteria(Criteria.where("type").is("template"));
                boards = mongoTemplate.find(query, CanvasBoard.class);
            }
        } else {
            String id = "";
            if (PropertyValidator.isValid(context) && "session".equals(context)) {
                SessionBoard sessionBoard = sessionBoardRepository.findBoardById(contextId);
                if (!PropertyValidator.isValid(sessionBoard)) {
                    id = sessionRepository.findById(contextId).getId();
                } else {
                    id = sessionRepository.findByActiveSessionBoard(sessionBoard.getId()).getId();
                }
            } else if (PropertyValidator.isValid(context) && "solution".equals(context)) {
                id = solutionBoardRepository.findById(contextId).getId();
            } else {
                id = workSpaceRepository.findByKey(contextId).getId();
            }
            Criteria orRelatedCriteria = new Criteria()
                    .orOperator(new Criteria[]{Criteria.where("sessions.$id").is(new ObjectId(id)),
                    Criteria.where("solutionBoards.$id").is(new ObjectId(id)),
                    Criteria.where("workSpaces.$id").is(new ObjectId(id))});
            Criteria finalCriteria = null;
            if (PropertyValidator.isValid(collabType)) {
                Criteria orCriteria = new Criteria()
                        .orOperator(new Criteria[]{Criteria.where("collaborationType.$id").is(new ObjectId(collabType))});
                finalCriteria = new Criteria()
                        .andOperator(new Criteria[]{Criteria.where("type").is("template"), orCriteria});
            } else {
                finalCriteria = new Criteria()
                        .andOperator(new Criteria[]{Criteria.where("type").is("template"), orRelatedCriteria});
            }
            query = new Query(finalCriteria);
            query.addCriteria(Criteria.where("tenant").is(tenant));
            boards = mongoTemplate.find(query, CanvasBoard.class);
        }
        List<CanvasBoard> templates = new ArrayList<>();
        templates.addAll(boards);
        result.put("templates", templates);
        result.put("templatesCount", templateCount);
        return result;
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
        	List<User> collaboratorsList = new ArrayList<>();
    		 collaboratorsList.add(user);

            List<CanvasBoard> boards = customRepository.getSystemTemplates(true);
            List<CanvasBoard> customTemplates = new ArrayList<>();
            for (CanvasBoard board : boards) {
            	if(PropertyValidator.isValid(board.getType()) && PropertyValidator.isValid(board.getIsSystem()) && board.getType().equals("template") && board.getIsSystem().equals(true)){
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
        		List<Collaborator> collaboratorsList1 = new ArrayList<>();
        		collaboratorsList1.add(collaborator);
        		canvasBoard.setCollaborators(collaboratorsList1);
                CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);
                customTemplates.add(savedBoard);
                Gson gson = new Gson();
                Type type = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
                // default retro layout: four frames, each holding one empty note
                String nodes = "[{\"_id\":\"94cf9d10-e636-4a1d-ae96-b583c2b7b42f\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"-442.8189875 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatWentWell\",\"notAllowedItems\":[],\"key\":-1,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#64DD17\",\"bold\":false,\"fill\":\"#CCFF90\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"0cd7f5ef-cefe-4212-8492-a8e30aad5e85\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"51.14683749999983 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatDidn\u2019tGoWell\",\"notAllowedItems\":[],\"key\":-2,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#FF1744\",\"bold\":false,\"fill\":\"#FF80AB\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"ee299351-1843-468f-a5bf-c6609d2f1bb9\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"551.1901937499999 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"WhatToImproveNext?\",\"notAllowedItems\":[],\"key\":-3,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#699bf7\",\"bold\":false,\"fill\":\"#82B1FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"359dce6f-9981-4f39-8622-7be280f79358\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"1046.3715250000002 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"AThankYouTo...\",\"notAllowedItems\":[],\"key\":-4,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#D500F9\",\"bold\":false,\"fill\":\"#B388FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"fe6ecc03-829c-4b47-87b2-2848124745b2\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"reactions\":[],\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"key\":-5,\"loc\":\"-426.6426937500003 -230.94618750000012\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"group\":-1},{\"_id\":\"59aff733-038a-4896-8607-6e4dcfe3730f\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"74.03417499999983 -234.5927062500001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-2,\"key\":-6,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"5d8b0a27-ce99-4e30-8c33-450748f04c00\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"564.9869937500005 -238.2392250000001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-3,\"key\":-7,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"96ba5316-dd66-4c6b-a342-249b8423bbad\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"1059.698037500001 -241.99745000000013\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-4,\"key\":-8,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"}]";
                List<HashMap<String, Object>> requestMap = gson.fromJson(nodes, type);
                for (int i = 0; i < requestMap.size(); i++) {
                	Map node = requestMap.get(i);
                	node.put("boardId", savedBoard.getId());
                	node.remove("tenant");
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("boardId", savedBoard.getId());
                params.put("items", requestMap);
                saveNode(params);
            }
            return customTemplates;
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
    }

    @Override
    public Map findTemplateById(String id) {
    	try {
    		return graphRepository.findTemplateById(id);
    	} catch (Exception e) {
    		LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
    }

    @Override
    public void saveAllNodes(HashMap<String, Object> params) {
        graphRepository.saveAllNodes(params);
    }

    @Override
    public void saveAllLinks(HashMap<String, Object> params) {
    	graphRepository.saveAllLinks(params);
    }

    @Override
    public CanvasBoard updateBoard(Map board) {
    	try {
    		Boolean setupAssociations = (Boolean) board.get("setupAssociations");
    		CanvasBoard canvasBoard = canvasBoardRepository.findOne(board.get("id").toString());
    		canvasBoard.setTitle(board.get("title").toString());
    		if (PropertyValidator.isValid(board.get("description"))) {
    			canvasBoard.setDescription(board.get("description").toString());
    		}
    		if (PropertyValidator.isValid(board.get("backgroundColor"))) {
    			canvasBoard.setBackgroundColor(board.get("backgroundColor").toString());
    		}
    		if (PropertyValidator.isValid(board.get("backgroundPattern"))) {
    			canvasBoard.setBackgroundPattern(board.get("backgroundPattern").toString());
    		}

    		CanvasBoard boardToBeMoved = new CanvasBoard();
    		if (PropertyValidator.isValid(board.get("selectedFolderId"))) {
    			canvasBoard.setFolderId(board.get("selectedFolderId").toString());

    			CanvasFolder targetFolder = canvasFolderRepository.findOne(board.get("selectedFolderId").toString());   

    			CanvasFolder currentFolder = canvasFolderRepository.findOne(board.get("currentFolderId").toString());
    			if (PropertyValidator.isValid(currentFolder.getCanvasBoard())) {
    				for (CanvasBoard board1 : currentFolder.getCanvasBoard()) {
    					if (board1.getId().equals(board.get("id").toString())) {
    						boardToBeMoved = board1;
    					}
    				}
    			}

    			currentFolder.getCanvasBoard().remove(boardToBeMoved);
    			if (!PropertyValidator.isValid(targetFolder.getCanvasBoard())) {
    				List<CanvasBoard> boards = new ArrayList<>();
    				targetFolder.setCanvasBoard(boards);
    			}

    			targetFolder.getCanvasBoard().add(boardToBeMoved);

    			canvasFolderRepository.save(targetFolder);
    			canvasFolderRepository.save(currentFolder);
    		}


    		if (!PropertyValidator.isValid(setupAssociations)) {
    			setupBoardAssociations(canvasBoard, board);
    		}

    		if (PropertyValidator.isValid(canvasBoard.getCreatedOn())) {
    			canvasBoard.setCreatedOn(canvasBoard.getCreatedOn());
    		}

    		if (PropertyValidator.isValid(canvasBoard.getCreatedBy())) {
    			canvasBoard.setCreatedBy(canvasBoard.getCreatedBy());
    		}

    		canvasBoardRepository.save(canvasBoard);

    		return canvasBoard;
    	} catch (Exception e) {
    		LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
    }
}
