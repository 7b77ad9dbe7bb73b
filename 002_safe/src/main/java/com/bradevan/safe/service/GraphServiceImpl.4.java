package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import static com.bradevan.safe.utils.StringUtils.getTraceString;
import static com.bradevan.safe.utils.UserContextUtil.getUserContext;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
    private NotificationRepository notificationRepository;
    
    @Autowired
    ServerCacheRepository serverCacheRepository;
    
    @Autowired
    private GraphAuditLogService graphAuditLogService;
    
    @Autowired
    private SessionRepository sessionRepository;
    
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;
    
    @Autowired
    private AttachmentService attachmentService;
    
    @Override
    public CanvasBoard addBoardPermission(Map permission){
            List<String> emails = new ArrayList<>();
            emails.addAll((List<String>)permission.get("emails"));
            CanvasBoard savedBoard = new CanvasBoard();
            for(String email:emails){
                User user = userRepository.findByEmail(email);
                if(isValid(user))
                {
                    CanvasBoard canvasBoard = canvasBoardRepository.findOne(permission.get("boardId").toString());
                    List<Collaborator> collaboratorList = canvasBoard.getCollaborators();
                    for(Collaborator collaborator: collaboratorList){
                        if(!collaborator.isExternal()){
                            if(collaborator.getUser().getId().equals(user.getId())){
                                return savedBoard;
                            }
                        }
                    }
                    Collaborator collaborator = new Collaborator();
                    collaborator.setUser(user);
                    collaborator.setAccess(permission.get("right").toString());
                    collaborator.setExternal(false);
                    collaboratorList.add(collaborator);
                    canvasBoard.setCollaborators(collaboratorList);
                    savedBoard = canvasBoardRepository.save(canvasBoard);

                    HashMap<String,Object> emailsnusername = new HashMap<>();
                    emailsnusername.put("body",savedBoard.getTitle());

                    Notification emailNotification = new Notification("A collab board has been shared with you",Notification.ItemType.Item,
                    "share_board_template",email, emailsnusername);

                    notificationRepository.save(emailNotification);
                }
                else if(!isValid(user)){
                    CanvasBoard canvasBoard = canvasBoardRepository.findOne(permission.get("boardId").toString());
                    List<Collaborator> collaboratorList = canvasBoard.getCollaborators();
                    Collaborator collaborator = new Collaborator();
                    User externalUser = new User();
                    String accessToken = UUID.randomUUID().toString();
                    ServerCache serverCache = new ServerCache();
                    serverCache.setKey(accessToken);
                    serverCache.setValue(permission.get("boardId").toString());
                    serverCache.setTime(new Date());
                    serverCacheRepository.save(serverCache);
                    collaborator.setToken(accessToken);
                    collaborator.setExternal(true);
                    collaborator.setAccess(permission.get("right").toString());
                    externalUser.setEmail(email);
                    collaborator.setExternalUser(externalUser);
                    collaboratorList.add(collaborator);
                    canvasBoard.setCollaborators(collaboratorList);
                    savedBoard = canvasBoardRepository.save(canvasBoard);
                }

            }
        return savedBoard;
    }

    @Override
    public String saveAnonymousUser(Map user) {
        String token = (String) user.get("token");
        CanvasBoard board = canvasBoardRepository.findOne(user.get("boardId").toString());
        List<Collaborator> collaboratorList = board.getCollaborators();
        for(Collaborator collaborator: collaboratorList){
            if(collaborator.isExternal() && collaborator.getToken().equals(token)){
                User ext = collaborator.getExternalUser();
                ext.setFullName((String) user.get("userName"));
                collaborator.setExternalUser(ext);
                collaborator.setCompanyId(getUserContext().getCurrentCompany().getId());
            }
        }
        board.setCollaborators(collaboratorList);
        canvasBoardRepository.save(board);
        return "1";
    }

    @Override
    public String removeExternalCollaborator(String boardId, String accessToken) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for(Collaborator collaborator: canvasBoard.getCollaborators()){
            if(collaborator.isExternal() && collaborator.getToken().equals(accessToken)){
                removingCollaborator = collaborator;
            }
        }
        canvasBoard.getCollaborators().remove(removingCollaborator);
        canvasBoardRepository.save(canvasBoard);
        return accessToken;
    }

    @Override
    public String removeCollaborator(String boardId, String userId) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for(Collaborator collaborator: canvasBoard.getCollaborators()){
            if(collaborator.getUser().getId().equalsIgnoreCase(userId)){
                removingCollaborator = collaborator;
            }
        }
        canvasBoard.getCollaborators().remove(removingCollaborator);
        canvasBoardRepository.save(canvasBoard);
        return canvasBoard.getId();
    }

    @Override
    public List<Map> saveNode(HashMap<String,Object> params) {
        List<Map> nodeList = (List) params.get("items");
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        for (int i = 0; i < nodeList.size(); i++) {
            String id = UUID.randomUUID().toString();
            nodeList.get(i).put("_id", id);
            nodeList.get(i).put("tenant", tenant);
            if(nodeList.get(i).containsKey("__gohashid")){
                nodeList.get(i).remove("__gohashid");
            }
        }
        nodeList.forEach((node) -> {
            // handle reactions
            if(node.get("category").equals("NOTE")) {
                ArrayList <LinkedHashMap<String, Object>> reactions = (ArrayList) node.get("reactions");
                if(isValid(reactions)){
                    ArrayList <LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                    reactions.forEach((reaction)->{
                        ArrayList <LinkedHashMap<String, Object>> users = (ArrayList) reaction.get("users");
                        if(isValid(users)){
                            _reactions.add(reaction);
                            users.forEach((user)->{
                            String userid = (String) user.get("id");
                            user.clear();
                            user.put("$ref", "user");
                            user.put("$id", new ObjectId(userid));
                            });

                        }
                    });
                }
            }
        });
        params.put("items", nodeList);
        return graphRepository.saveNode(params);
    }

    @Override
    public List<Map> restoreItem(HashMap<String,Object> params){
        Map item = (Map) params.get("item");
        Map log = (Map) params.get("log");
        HashMap<String, String> newParam = new HashMap<String, String>();
        newParam.put("logId", (String) log.get("_id"));
        newParam.put("itemId", (String) item.get("_id"));
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        String id = UUID.randomUUID().toString();
        item.put("_id", id);
        item.put("tenant", tenant);
        if(item.containsKey("__gohashid")){
            item.remove("__gohashid");
        }
            // handle reactions
        if(item.get("category").equals("NOTE")) {
            ArrayList <LinkedHashMap<String, Object>> reactions = (ArrayList) item.get("reactions");
            if(isValid(reactions)){
                ArrayList <LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                reactions.forEach((reaction)->{
                    ArrayList <LinkedHashMap<String, Object>> users = (ArrayList) reaction.get("users");
                    if(isValid(users)){
                        _reactions.add(reaction);
                        users.forEach((user)->{
                            String userid = (String) user.get("id");
                            user.clear();
                            user.put("$ref", "user");
                            user.put("$id", new ObjectId(userid));
                        });
                    }
                });
            }
        }
        List<Map> items = new ArrayList<>();
        items.add(item);
        params.put("items", items);
        params.put("ignoreLog", true);
        graphAuditLogService.removeItemFromAuditLog(newParam);
        if(item.get("category").equals("Arrow")){
            return graphRepository.saveLink(params);
        }else{
            return graphRepository.saveNode(params);
        }

    }

    @Override
    public List<Map> saveLink(HashMap<String,Object> params) {
        List<Map> linksList = (List) params.get("items");
        String tenant = (String) params.get("tenant");
        if (tenant == null){
            tenant = getUserContext().getCurrentCompany().getTenant();
        }
        for (int i = 0; i < linksList.size(); i++) {
            String id = UUID.randomUUID().toString();
            linksList.get(i).put("_id", id);
            linksList.get(i).put("tenant", tenant);
            if(linksList.get(i).containsKey("__gohashid")){
                linksList.get(i).remove("__gohashid");
            }
        }
        params.put("items", linksList);
        return graphRepository.saveLink(params);
    }

    @Override
    public CanvasBoard saveTemplate(Map template) {
        try{
            if(!isValid(template.get("type").equals("template"))) {
                return null;
            }else{
                CanvasBoard canvasBoard = new CanvasBoard();
                Object piTeamAreaObj = template.get("piTeamArea");
                List<String> sessions = (List<String>) template.get("piSessions");
                List<String> solutionBoards = (List<String>) template.get("solutionBoards");

                canvasBoard.setId(ObjectId.get().toString());
                canvasBoard.setTitle(template.get("title").toString());

                // Set description if provided
                if (template.containsKey("description")) {
                    canvasBoard.setDescription((String) template.get("description"));
                }

                canvasBoard.setCreatedFromBoard((String) template.get("createdFromBoard"));
                canvasBoard.setTenant(getUserContext().getCurrentCompany().getTenant());
                canvasBoard.setFavorite(false);
                canvasBoard.setLocked(false);
                canvasBoard.setArchived(false);
                canvasBoard.setType("template");
                canvasBoard.setFolderId("template");
                canvasBoard.setIsSystem(false);
                canvasBoard.setBackgroundColor("#ffffff");
                canvasBoard.setBackgroundPattern("dotted");
                canvasBoard.setCreatedBy(getUserContext().getLoggedInUser().getUserName());
                canvasBoard.setCreatedOn(new Date());

                Collaborator collaborator = new Collaborator();
                collaborator.setAccess("3");
                collaborator.setAdmin(true);
                collaborator.setUser(getUserContext().getLoggedInUser());

                List<Collaborator> collaboratorsList = new ArrayList<>();
                collaboratorsList.add(collaborator);
                canvasBoard.setCollaborators(collaboratorsList);

                String defaultOrigin = (String) template.get("defaultOrigin");
                Map<String, String> context = (Map<String, String>) template.get("context");
                String typeId = (String) template.get("typeId");
                String collaborationType = (String) template.get("collaborationType");

                String collaborationTypeId = (String) template.get("collaborationType");
                if(isValid(collaborationTypeId)){
                    CollaborationType collabType = new CollaborationType();
                    collabType.setId(collaborationTypeId);
                    canvasBoard.setCollaborationType(collabType);
                }else if(isValid(piTeamAreaObj)){
                    if (piTeamAreaObj instanceof Map == true){
                        Map<String, List<String>> piTeamAreaMap = (Map<String, List<String>>) piTeamAreaObj;
                        canvasBoard.setPiTeamArea(piTeamAreaMap);
                    }
                }else if(isValid(sessions)){
                    List<Session> sessionList = sessionRepository.findSessionByIdIn(sessions);
                    canvasBoard.setSession(sessionList);
                }else if(isValid(solutionBoards)){
                    List<SolutionBoard> solutionList = solutionBoardRepository.findByIdIn(solutionBoards);
                    canvasBoard.setSolutionBoard(solutionList);
                }

                // If existing template ID is provided, delete the old template
                if (template.containsKey("existingTemplateId")) {
                    String existingTemplateId = (String) template.get("existingTemplateId");
                    canvasBoardRepository.delete(existingTemplateId);
                }

                // Handle thumbnail upload to MongoDB GridFS
                String boardImage = (String) template.get("image");
                if (isValid(boardImage)) {
                    String thumbnailFileName = "thumbnail_" + canvasBoard.getId() + ".png";
                    try {
                        String gridFsFileId = attachmentService.uploadImageFromBase64(boardImage, thumbnailFileName);
                        canvasBoard.setThumbnailPath(gridFsFileId);
                        LOGGER.info("Successfully uploaded thumbnail image for template: {} to MongoDB GridFS with ID: {}", 
                            canvasBoard.getId(), gridFsFileId);
                    } catch (Exception e) {
                        LOGGER.error("Error uploading thumbnail image to MongoDB GridFS for template {}: {}", 
                            canvasBoard.getId(), e.getMessage(), getTraceString(e));
                        canvasBoard.setThumbnailPath(null);
                    }
                }

                CanvasBoard savedBoard = canvasBoardRepository.save(canvasBoard);

                List<Map> nodes = new ArrayList<>();
                List<Map> links = new ArrayList<>();
                nodes = (List) template.get("nodes");
                links = (List) template.get("links");

                if(isValid(nodes)) {
                    for (int i = 0; i < nodes.size(); i++) {
                        nodes.get(i).put("boardId", savedBoard.getId());
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("boardId", savedBoard.getId());
                    params.put("items",nodes);
                    saveNode(params);
                }

                if(isValid(links)) {
                    for (int i = 0; i < links.size(); i++) {
                        links.get(i).put("boardId", savedBoard.getId());
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("boardId", savedBoard.getId());
                    params.put("items",links);
                    saveLink(params);
                }

                return savedBoard;
           
            }
        }catch(Exception e){
            LOGGER.error("Error saving template: {}", getTraceString(e));
            return null;
        }
    }

    @Override
    public ResponseEntity<Object> updateTemplate(Map template){
      try {
        HashMap<String, Object> responseJson = new HashMap<>();
        CanvasBoard board = canvasBoardRepository.findOne((String) template.get("boardId"));

        Map currentNodes = (Map) template.get("currentNodes");
        Map currentLinks = (Map) template.get("currentLinks");

        deleteNodesAndLinksOnTemplateSave(board,currentNodes,currentLinks);

        List<Map> nodes = new ArrayList<>();
        List<Map> links = new ArrayList<>();

        nodes = (List) template.get("nodes");
        links = (List) template.get("links");

        if(isValid(nodes)) {
            for (int i = 0; i < nodes.size(); i++) {
                nodes.get(i).put("boardId", template.get("boardId"));
            }
            HashMap<String,Object> params = new HashMap<>();
            params.put("boardId", board.getId());
            params.put("items",nodes);
            saveNode(params);
        }

        if(isValid(links)) {
            for (int i = 0; i < links.size(); i++) {
                links.get(i).put("boardId", template.get("boardId"));
            }
            HashMap<String,Object> params = new HashMap<>();
            params.put("boardId", board.getId());
            params.put("items",links);
            saveLink(params);
        }
        responseJson.put("nodes", nodes);
        responseJson.put("links", links);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      }catch(Exception e){
        LOGGER.error(getTraceString(e));
        return null;
      }
    }

    private void deleteNodesAndLinksOnTemplateSave(CanvasBoard board, Map currentNodes, Map currentLinks) {
      List<Map> existingNodes = graphRepository.findNodesByBoradId(board.getId(), null);
      List<Map> existingLinks = graphRepository.findLinksByBoardId(board.getId(), null);
      if(isValid(existingNodes)){
        List<Map> filterNodes = new ArrayList<>();
        for(int i=0; i<existingNodes.size(); i++){
          Map node = existingNodes.get(i);
          if(!isValid(currentNodes.get(node.get("_id")))){
            filterNodes.add(node);
          }
        }
        if(isValid(filterNodes)){
          HashMap<String,Object> params = new HashMap<>();
          params.put("boardId", board.getId());
          params.put("items",filterNodes);
          graphRepository.removeNode(params);
        }
      }

      if(isValid(existingLinks)){
        List<Map> filterLinks = new ArrayList<>();
        for(int i=0; i<existingLinks.size(); i++){
          Map link = existingLinks.get(i);
          if(!isValid(currentLinks.get(link.get("_id")))){
            filterLinks.add(link);
          }
        }
        if(isValid(filterLinks)){
          HashMap<String,Object> params = new HashMap<>();
          params.put("boardId", board.getId());
          params.put("items",filterLinks);
          graphRepository.removeLink(params);
        }
      }
    }
    @Override
    public List<CanvasBoard> findTemplatesByUserId(String userId) {
        try{
            Query query = new Query();
            query.addCriteria(Criteria.where("collaborators.user.$id").is(new ObjectId(userId)).and("type").is("template"));
            List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);

            List<CanvasBoard> templates = new ArrayList<>();
            
            templates.addAll(boards);
            
            return templates;
        }catch(Exception e){
            LOGGER.error("Error fetching Templates related to particular user for id: {}, error: {}", userId, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public List<CanvasBoard> findTemplatesCollaborationType(String collabType) throws Exception{
        Query query = new Query();
        query.addCriteria(Criteria.where("collaborationType.$id").is(new ObjectId(collabType)));
        query.addCriteria(Criteria.where("type").is("template"));
        String tenant = getUserContext().getCurrentCompany().getTenant();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);

        List<CanvasBoard> templates = new ArrayList<>();
        
        templates.addAll(boards);

        return templates;
    }
    
}
