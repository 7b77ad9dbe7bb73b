package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.Collaborator;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasFolderRepository;
import com.bradevan.safe.persistence.repository.GraphRepositoryImpl;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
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
    CanvasFolderRepository canvasFolderRepository;
    @Autowired
    UserRepository userRepository;
    @Autowired
    private NotificationRepository notificationRepository;
    @Autowired
    ServerCacheRepository serverCacheRepository;
    @Autowired
    private GraphAuditLogService graphAuditLogService;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;


    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

    @Override
    public ResponseEntity<Object> applyTemplate(Map template) {
        HashMap<String, Object> responseJson = new HashMap<>();
        CanvasBoard board = canvasBoardRepository.findOne((String) template.get("boardId"));


        Gson gson = new Gson();
        TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>() {
        };
        String nodes = "";

        if (template.get("templateTitle").equals("Planning Retro Template")) {
            nodes = "[{\"_id\":\"94cf9d10-e636-4a1d-ae96-b583c2b7b42f\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"-442.8189875 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What Went Well\",\"notAllowedItems\":[],\"key\":-1,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#64DD17\",\"bold\":false,\"fill\":\"#CCFF90\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"0cd7f5ef-cefe-4212-8492-a8e30aad5e85\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"51.14683749999983 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What Didn\u2019t Go Well\",\"notAllowedItems\":[],\"key\":-2,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#FF1744\",\"bold\":false,\"fill\":\"#FF80AB\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"ee299351-1843-468f-a5bf-c6609d2f1bb9\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"551.1901937499999 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"What To Improve Next?\",\"notAllowedItems\":[],\"key\":-3,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#699bf7\",\"bold\":false,\"fill\":\"#82B1FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"359dce6f-9981-4f39-8622-7be280f79358\",\"_class\":\"java.util.LinkedHashMap\",\"loc\":\"1046.3715250000002 -293.29999999999995\",\"underline\":false,\"link\":\"\",\"type\":\"ratio\",\"italic\":false,\"linkTo\":\"\",\"isEditable\":true,\"sizeRatio\":[0.0,0.0],\"angle\":0.0,\"lock\":false,\"text\":\"A Thank You To...\",\"notAllowedItems\":[],\"key\":-4,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"textSize\":24,\"showHeader\":true,\"textBg\":\"#D500F9\",\"bold\":false,\"fill\":\"#B388FF\",\"textColor\":\"#ffffff\",\"lockBy\":\"\",\"size\":\"436 727\",\"textAlignment\":\"center\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"category\":\"FRAME\",\"isGroup\":true,\"group\":\"none\"},{\"_id\":\"fe6ecc03-829c-4b47-87b2-2848124745b2\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"reactions\":[],\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"key\":-5,\"loc\":\"-426.6426937500003 -230.94618750000012\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\",\"group\":-1},{\"_id\":\"59aff733-038a-4896-8607-6e4dcfe3730f\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"74.03417499999983 -234.5927062500001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-2,\"key\":-6,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"5d8b0a27-ce99-4e30-8c33-450748f04c00\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"564.9869937500005 -238.2392250000001\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-3,\"key\":-7,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"},{\"_id\":\"96ba5316-dd66-4c6b-a342-249b8423bbad\",\"_class\":\"java.util.LinkedHashMap\",\"category\":\"NOTE\",\"linkable\":true,\"angle\":0,\"size\":\"200 200\",\"lock\":false,\"border\":\"black\",\"fill\":\"#FCFAA2\",\"text\":\"\",\"textPosition\":0,\"textSize\":\"Auto\",\"autoFont\":92,\"textColor\":\"#000\",\"showText\":false,\"isEditable\":true,\"lockBy\":\"\",\"link\":\"\",\"linkTo\":\"\",\"bold\":false,\"italic\":false,\"underline\":false,\"scale\":0.528745218750001,\"emoji\":4,\"loc\":\"1059.698037500001 -241.99745000000013\",\"boardId\":\"6253c87b1778d05040ceb7a6\",\"group\":-4,\"key\":-8,\"tenant\":\"ca07c250-1737-4987-996d-c13d814b4cee\"}]";
        }

        List<HashMap<String, Object>> requestMap = gson.fromJson(nodes, T.getType());
        for (int i = 0; i < requestMap.size(); i++) {
            Map node = requestMap.get(i);
            node.put("boardId", board.getId());
            node.remove("tenant");
        }
        responseJson.put("nodes", nodes);
        responseJson.put("links", null);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @Override
    public CanvasFolder saveFolder(final Map folder) {

        try {
            List<CanvasFolder> foldersList = new ArrayList<>();
            List<CanvasFolder> allFolders = new ArrayList<>();
            CanvasFolder canvasFolder = new CanvasFolder();
            canvasFolder.setTitle(folder.get("title").toString());
            canvasFolder.setTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
            canvasFolder.setParentFolder((String) folder.get("id"));

            if (PropertyValidator.isValid(folder.get("folderAccessType"))) {

                if (folder.get("folderAccessType").equals(CanvasFolder.AccessType.PrivateAccess.toString())) {
                    canvasFolder.setAccessType(CanvasFolder.AccessType.PrivateAccess);

                } else if (folder.get("folderAccessType").equals(CanvasFolder.AccessType.Restricted.toString())) {
                    canvasFolder.setAccessType(CanvasFolder.AccessType.Restricted);
                }
            }
            List<WorkSpace> savedWorkSpace = new ArrayList<>();
            if (PropertyValidator.isValid(folder.get("selectedWorkspace"))) {
                WorkSpace workSpace = workSpaceRepository.findOne(folder.get("selectedWorkspace").toString());
                if (PropertyValidator.isValid(workSpace)) {
                    savedWorkSpace.add(workSpace);
                }
            }
            canvasFolder.setWorkSpaces(savedWorkSpace);
            // adding collaborator

            Collaborator collaborator = new Collaborator();
            collaborator.setAccess("3");
            collaborator.setAdmin(true);
            collaborator.setUser(UserContextUtil.getUserContext().getLoggedInUser());

            List<Collaborator> collaboratorsList = new ArrayList<>();
            collaboratorsList.add(collaborator);
            canvasFolder.setCollaborators(collaboratorsList);


            CanvasFolder savedFolder = canvasFolderRepository.save(canvasFolder);
            CanvasFolder parentFolder = canvasFolderRepository.findOne((String) folder.get("id"));

            if (!PropertyValidator.isValid(parentFolder.getCanvasFolder())) {
                foldersList.add(savedFolder);
            } else {
                foldersList = parentFolder.getCanvasFolder();
                foldersList.add(savedFolder);
            }
            allFolders.addAll(foldersList);
            parentFolder.setCanvasFolder(allFolders);
            canvasFolderRepository.save(parentFolder);

            return savedFolder;

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;

    }

    @Override
    public CanvasBoard addBoardPermission(final Map permission) {
        List<String> emails = new ArrayList<>();
        emails.addAll((List<String>) permission.get("emails"));
        CanvasBoard savedBoard = new CanvasBoard();

        for (String email : emails) {
            User user = userRepository.findByEmail(email);

            if (PropertyValidator.isValid(user)) {
                CanvasBoard canvasBoard = canvasBoardRepository.findOne(permission.get("boardId").toString());
                List<Collaborator> collaboratorList = canvasBoard.getCollaborators();
                for (Collaborator collaborator : collaboratorList) {
                    if (collaborator.isExternal() == false) {
                        if (collaborator.getUser().getId().equals(user.getId())) {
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

                //send email
                HashMap<String, Object> emailsnusername = new HashMap<>();
                emailsnusername.put("body", savedBoard.getTitle());
                Notification emailNotification = new Notification("A collab board has been shared with you", Notification.ItemType.Item, "share_board_template", email, emailsnusername);
                notificationRepository.save(emailNotification);
            } else if (!PropertyValidator.isValid(user)) {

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
    public String saveAnonymousUser(final Map user) {
        String token = (String) user.get("token");
        CanvasBoard board = canvasBoardRepository.findOne(user.get("boardId").toString());
        List<Collaborator> collaboratorList = board.getCollaborators();
        for (Collaborator collaborator : collaboratorList) {
            if (collaborator.isExternal() == true) {
                if (collaborator.getToken().equals(token)) {
                    User ext = collaborator.getExternalUser();
                    ext.setFullName((String) user.get("userName"));
                    collaborator.setExternalUser(ext);
                    collaborator.setCompanyId(UserContextUtil.getUserContext().getCurrentCompany().getId());
                }
            }

        }

        board.setCollaborators(collaboratorList);
        canvasBoardRepository.save(board);
        return "1";
    }

    @Override
    public String removeExternalCollaborator(final String boardId, final String accessToken) {

        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for (Collaborator collaborator : canvasBoard.getCollaborators()) {
            if (collaborator.isExternal() == true && collaborator.getToken().equals(accessToken)) {
                removingCollaborator = collaborator;
            }
        }
        canvasBoard.getCollaborators().remove(removingCollaborator);

        canvasBoardRepository.save(canvasBoard);
        return accessToken;

    }

    @Override
    public String removeCollaborator(final String boardId, final String userId) {
        CanvasBoard canvasBoard = canvasBoardRepository.findOne(boardId);
        Collaborator removingCollaborator = new Collaborator();
        for (Collaborator collaborator : canvasBoard.getCollaborators()) {
            // external collaborators carry no user
            if (!collaborator.isExternal() && collaborator.getUser().getId().equalsIgnoreCase(userId)) {
                removingCollaborator = collaborator;

            }
        }
        canvasBoard.getCollaborators().remove(removingCollaborator);
        canvasBoardRepository.save(canvasBoard);
        return canvasBoard.getId();
    }

    @Override
    public List<Map> saveNode(final HashMap<String, Object> params) {
        List<Map> nodeList = (List<Map>) params.get("items");
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        params.put("tenant", tenant);
        for (int i = 0; i < nodeList.size(); i++) {
            String id = UUID.randomUUID().toString();
            nodeList.get(i).put("_id", id);
            nodeList.get(i).put("tenant", tenant);

            if (nodeList.get(i).containsKey("__gohashid")) {
                nodeList.get(i).remove("__gohashid");
            }
        }

        nodeList.forEach(node -> {
            if (node.get("category").equals("NOTE")) {
                ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>) node.get("reactions");
                if (PropertyValidator.isValid(reactions)) {
                    ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                    reactions.forEach(reaction -> {
                        ArrayList<LinkedHashMap<String, Object>> users = (ArrayList<LinkedHashMap<String, Object>>) reaction.get("users");
                        if (PropertyValidator.isValid(users)) {
                            _reactions.add(reaction);
                            users.forEach(user -> {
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
    public List<Map> restoreItem(final HashMap<String, Object> params) {
        Map item = (Map) params.get("item");
        Map log = (Map) params.get("log");
        HashMap<String, String> newParam = new HashMap<>();
        newParam.put("logId", (String) log.get("_id"));
        newParam.put("itemId", (String) item.get("_id"));

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        params.put("tenant", tenant);

        String id = UUID.randomUUID().toString();
        item.put("_id", id);
        item.put("tenant", tenant);
        if (item.containsKey("__gohashid")) {
            item.remove("__gohashid");
        }

        if (item.get("category").equals("NOTE")) {
            ArrayList<LinkedHashMap<String, Object>> reactions = (ArrayList<LinkedHashMap<String, Object>>) item.get("reactions");
            if (PropertyValidator.isValid(reactions)) {
                ArrayList<LinkedHashMap<String, Object>> _reactions = new ArrayList<>();
                reactions.forEach(reaction -> {
                    ArrayList<LinkedHashMap<String, Object>> users = (ArrayList<LinkedHashMap<String, Object>>) reaction.get("users");
                    if (PropertyValidator.isValid(users)) {
                        _reactions.add(reaction);
                        users.forEach(user -> {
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

        if (item.get("category").equals("Arrow")) {
            return graphRepository.saveLink(params);
        } else {
            return graphRepository.saveNode(params);
        }
    }
}
