/*
 * Serves the HTTP API for collaboration boards: boards, folders, nodes, links, templates, notes,
 * share links, images and AI helpers. Most handlers are thin wrappers that call GraphServiceImpl
 * or a repository and put the result into a map beside a "success" flag. Public-share handlers
 * depend on share tokens that createShareUrl stores in ServerCache. Public reads look the board up
 * by the tenant in the path. Public writes first read the board's stored tenant, run the service
 * call with it in a thread-local UserContextDTO, and clear that context afterwards. Most node and
 * link mutations then bump the board version and return it, and a Pusher client built once at
 * startup authorizes realtime subscriptions to per-company private channels.
 */
package com.bradevan.safe.controller;

import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.pusher.rest.Pusher;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumShareBoard;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasFolder;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.AttachmentService;
import com.bradevan.safe.service.CollabBoardAIService;
import com.bradevan.safe.service.GraphAuditLogService;
import com.bradevan.safe.service.GraphServiceImpl;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * All routes are relative to /graphx. Handlers mostly return raw ResponseEntity objects whose
 * bodies are HashMaps serialized to JSON, so the map keys used below ("success", "board", "nodes",
 * "boardVersion" and so on) are what clients read and must stay stable.
 */
@RequestMapping("/graphx")
@RestController
public class GraphController {
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphController.class);
    @Autowired
    private GraphServiceImpl graphServiceImpl;
    @Autowired
    private ServerCacheRepository serverCacheRepository;
    @Autowired
    private GraphAuditLogService graphAuditLogService;
    @Autowired
    private CanvasBoardRepository canvasBoardRepository;
    @Autowired
    private Environment env;
    @Autowired
    private AppInitConfigRepository appInitConfigRepository;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private CustomRepository<Object> customRepository;
    @Autowired
    ALMSyncService aLMSyncService;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private CollabBoardAIService collabBoardAIService;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;
    @Autowired
    private GridFsTemplate gridFsTemplate;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    /**
     * This and the two repositories around it are used only by getClickedContext, one per context
     * kind.
     */
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;
    @Autowired
    private SessionRepository sessionRepository;
    /**
     * Stays null until init builds it. Both auth endpoints check for null and issue no signature
     * if init failed before the constructor returned.
     */
    private Pusher pusher = null;
    /**
     * Pusher only sends auth requests for channels whose names start with "private-". Each company
     * gets one such channel: for company id "c1" the channel is "private-c1".
     */
    private String channelPrefix = "private-";

   /**
    * Runs once after injection, before any request is served.
    */
   @PostConstruct
    public void init(){
        try {
            // Only the first record counts. An empty list, or a first record with no valid key,
            // falls through to the three-argument constructor.
            List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
            if (PropertyValidator.isValid(appInitConfigList) && PropertyValidator.isValid(appInitConfigList.get(0).getPusherEncKey())) {
                String pusherEncKey = appInitConfigList.get(0).getPusherEncKey();
                // The stored key is decrypted only when EncDecUtility reports it as KMS-encrypted;
                // otherwise it is passed to Pusher as stored.
                if (EncDecUtility.isKMSEncryption(pusherEncKey)) {
                    pusherEncKey = EncDecUtility.decryptKMS(pusherEncKey);
                }
                // With a key present, the four-argument constructor is used; the other credentials
                // come from the environment in both branches.
                pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"), env.getProperty("pusher.secret"), pusherEncKey);
            } else {
                pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"), env.getProperty("pusher.secret"));
            }
            // Cluster and HTTPS are set on whichever client was built; setEncrypted(true) makes
            // the client call the Pusher API over HTTPS.
            pusher.setCluster(env.getProperty("pusher.cluster"));
            pusher.setEncrypted(true);
        }catch (Exception ex){
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }
    /*
     * Check if a public share board exists and is valid.
     * Returns null if validation fails, otherwise returns the tenant.
     */
    private String validatePublicShareBoard(String boardId){
        try {
            // The projection fetches only tenant and url. A boardId that is not valid ObjectId hex
            // makes new ObjectId throw, which the catch turns into null, so callers answer 403 for
            // malformed ids just as for missing boards.
            BasicDBObject boardDoc = (BasicDBObject) mongoTemplate.getCollection("canvasBoard")
                    .findOne(new ObjectId(boardId), new BasicDBObject("tenant", 1).append("url", 1));
            if(boardDoc == null){
                return null;
            }
            // The tenant is taken from the stored document, so callers use it rather than any
            // tenant in the request path.
            String dbTenant = (String) boardDoc.get("tenant");
            String url = (String) boardDoc.get("url");
            // Both fields must be valid. url is set by createShareUrl and cleared by stopShareUrl,
            // so once sharing stops every public write for the board is refused here.
            if(!PropertyValidator.isValid(dbTenant) || !PropertyValidator.isValid(url)){
                return null;
            }
            return dbTenant;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whatever findAllBoards gives, with no user or folder filter applied in this handler.
     */
    @GetMapping("/")
    public @ResponseBody ResponseEntity getAllBoards() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        responseJson.put("board", graphServiceImpl.findAllBoards());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Fixed liveness reply. It touches no repository, so it succeeds whenever the controller is
     * reachable.
     */
    @GetMapping("/status")
    public @ResponseBody
    ResponseEntity checkStatus() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Same fixed reply as checkStatus, served under the public_share path.
     */
    @GetMapping("/public_share/status")
    public @ResponseBody
    ResponseEntity checkStatusPublic() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Signs a subscription only when the requested channel equals the caller's own company
     * channel. Example: for current company "c1", channel_name "private-c1" is signed, and
     * "private-c2" gets null, so no auth string is returned.
     */
    @RequestMapping(value = "/pusher/auth", method = RequestMethod.POST)
    public String pusherAuth(HttpServletRequest request, HttpServletResponse response) {

        if (pusher != null && (channelPrefix + UserContextUtil.getUserContext().getCurrentCompanyId()).equals(request.getParameter("channel_name"))) {
            // pusher.authenticate builds the signed auth JSON from the socket id and channel name;
            // the string is returned to the client unchanged as the response body.
            return pusher.authenticate(request.getParameter("socket_id"),request.getParameter("channel_name"));
        }

        return null;
    }

    @RequestMapping(value = "/public_share/pusher/auth/{companyId}", method = RequestMethod.POST)
    public String pusherAuthPublic(HttpServletRequest request, HttpServletResponse response,@PathVariable String companyId) {

        // only the channel of the company the share token (checked by PublicPathInterceptor) was made for
        ServerCache serverCache = serverCacheRepository.findByKey(request.getParameter("token"));
        // All four conditions must hold. optString returns "" when companyId is absent, so it
        // never matches. A cache value that is not JSON makes the JSONObject constructor throw
        // JSONException out of the method.
        if (pusher != null && serverCache != null && companyId.equals(new JSONObject(serverCache.getValue()).optString("companyId"))
                && (channelPrefix+companyId).equals(request.getParameter("channel_name"))) {
            return pusher.authenticate(request.getParameter("socket_id"),request.getParameter("channel_name"));
        }

        return null;
    }

    @GetMapping("/board/list/{userId}")
    public @ResponseBody ResponseEntity getBoardListByUserId(@PathVariable String userId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        responseJson.put("boards", graphServiceImpl.findBoardByUserId(userId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping("/shared-board/list/{userId}")
    public @ResponseBody ResponseEntity getSharedBoardListByUserId(@PathVariable String userId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("boards", graphServiceImpl.findSharedBoardByUserId(userId));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Combines three lookups for the user into one reply: folders, boards shared with the user,
     * and starred-board preferences.
     */
    @GetMapping("/folder/list/{userId}")
    public @ResponseBody
    ResponseEntity getFolderListByUserId(@PathVariable String userId) {
        try {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            responseJson.put("success", true);
            responseJson.put("folders", graphServiceImpl.findFolderByUserId(userId));
            responseJson.put("sharedBoards", graphServiceImpl.findSharedBoardByUserId(userId));
            responseJson.put("starredBoards", graphServiceImpl.findBoardPreferencesByUserId(userId));
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return null;
    }

    @GetMapping("/board/{id}/{uid}")
    public @ResponseBody ResponseEntity getBoard(@PathVariable String id,@PathVariable String uid) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        responseJson.put("board", graphServiceImpl.findBoardById(id, null));
        responseJson.put("starred", graphServiceImpl.findStarredBoardById(id,uid));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/get/clickedContext")
    public @ResponseBody ResponseEntity getClickedContext(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String context = (String) board.get("context");
        String key = (String) board.get("id");
        if (PropertyValidator.isValid(context)) {
            if ("workspace".equals(context)) {
                WorkSpace workSpace = workSpaceRepository.findByKey(key);
                responseJson.put("context", workSpace);
            } else if ("session".equals(context)) {
                Session session = sessionRepository.findById(key);
                responseJson.put("context", session);
            } else if ("solution".equals(context)) {
                SolutionBoard solutionBoard = solutionBoardRepository.findById(key);
                responseJson.put("context", solutionBoard);
            }

        }
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping("/boardData/{id}/{uid}")
    public @ResponseBody
    ResponseEntity getBoardData(@PathVariable String id,@PathVariable String uid) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            responseJson.put("success", true);
            responseJson.put("nodes", graphServiceImpl.findNodesByBoradId(id,null));
            responseJson.put("links", graphServiceImpl.findLinksByBoradId(id,null));
            responseJson.put("shareBoardMeta",EnumShareBoard.getAllValuesList());
            // A separate lookup used only for the version number. "version" is added only when
            // that lookup finds the board.
            CanvasBoard board = canvasBoardRepository.findVersionById(id);
            if(PropertyValidator.isValid(board)){
                responseJson.put("version",board.getVersion());
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return null;
    }

    @GetMapping("/public_share/board/{tenant}/{id}")
    public @ResponseBody
    ResponseEntity getBoardPublicShare(@PathVariable String tenant,@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasBoard board = graphServiceImpl.findBoardById(id,tenant);
        if(!PropertyValidator.isValid(board) || board.getUrl() == null){
            responseJson.put("success", false);
            return new ResponseEntity(responseJson, HttpStatus.FORBIDDEN);
        }
        responseJson.put("success", true);
        responseJson.put("board", board);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping("/public_share/boardData/{tenant}/{id}")
    public @ResponseBody
    ResponseEntity getBoardDataPublicShare(@PathVariable String tenant,@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            CanvasBoard board = graphServiceImpl.findBoardById(id,tenant);
            if(!PropertyValidator.isValid(board) || board.getUrl() == null){
                responseJson.put("success", false);
                return new ResponseEntity(responseJson, HttpStatus.FORBIDDEN);
            }
            responseJson.put("success", true);
            responseJson.put("nodes", graphServiceImpl.findNodesByBoradId(id,tenant));
            responseJson.put("links", graphServiceImpl.findLinksByBoradId(id,tenant));
            responseJson.put("shareBoardMeta",EnumShareBoard.getAllValuesList());
            responseJson.put("version",board.getVersion());
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        // Reached only after an exception. The 500 reply carries whatever keys were put before the
        // failure.
        return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @GetMapping("/folder/{id}")
    public @ResponseBody ResponseEntity getFolder(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", true);
        responseJson.put("folder", graphServiceImpl.findFolderById(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/create")
    public @ResponseBody ResponseEntity saveBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        if (PropertyValidator.isValid(board.get("flag"))) {
            if (board.get("flag").equals("collaboration-link")) {
                ResponseEntity<Object> response = graphServiceImpl.saveBoard(board);
                // A non-OK reply from the service is passed through unchanged, so its status and
                // body reach the client as the service built them.
                if (response.getStatusCode() != HttpStatus.OK) {
                    return response;
                }
                CanvasBoard savedBoard = null;
                if (PropertyValidator.isValid(response)) {
                    // The service body must be a HashMap whose "board" entry is a CanvasBoard; any
                    // other shape throws ClassCastException out of the handler.
                    savedBoard = (CanvasBoard) ((HashMap<String, Object>) response.getBody()).get("board");
                }

                responseJson.put("board", savedBoard);
            }
        } else {
            ResponseEntity<Object> reponse = graphServiceImpl.saveBoard(board);
            if (reponse.getStatusCode() != HttpStatus.OK) {
                return reponse;
            }
            CanvasFolder folder = null;
            CanvasBoard board2 = null;

            if (PropertyValidator.isValid(reponse)) {
                // In the no-flag path the service also reports the folder the board was placed in,
                // under "parentFolder".
                folder = (CanvasFolder) ((HashMap<String, Object>) reponse.getBody()).get("parentFolder");
                board2 = (CanvasBoard) ((HashMap<String, Object>) reponse.getBody()).get("board");
            }

            responseJson.put("success", true);
            responseJson.put("folder", folder);
            responseJson.put("board", board2);
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/create/using_template")
    public @ResponseBody ResponseEntity saveBoardUsingTemplate(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        if (PropertyValidator.isValid(board.get("flag"))) {
            if (board.get("flag").equals("collaboration-link")) {
                ResponseEntity<Object> response = graphServiceImpl.createBoardUsingCollaborationLink(board);
                CanvasBoard savedBoard = null;
                if (PropertyValidator.isValid(response)) {
                    responseJson.put("board", ((HashMap<String, Object>) response.getBody()).get("board"));
                    responseJson.put("nodes", ((HashMap<String, Object>) response.getBody()).get("nodes"));
                    responseJson.put("links", ((HashMap<String, Object>) response.getBody()).get("links"));

                }

            }

        } else {
            ResponseEntity<Object> response = graphServiceImpl.saveBoardUsingTemplate(board);
            // Only the template path checks the service status here; a non-OK reply is returned to
            // the client unchanged.
            if (response.getStatusCode() != HttpStatus.OK) {
                return response;
            }
            CanvasFolder folder = null;
            CanvasBoard savedBoard = null;
            if (PropertyValidator.isValid(response)) {
                folder = (CanvasFolder) ((HashMap<String, Object>) response.getBody()).get("parentFolder");
                savedBoard = (CanvasBoard) ((HashMap<String, Object>) response.getBody()).get("board");
            }

            responseJson.put("success", true);
            responseJson.put("folder", folder);
            responseJson.put("board", savedBoard);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/session-collaboration-boards/{id}")
    public @ResponseBody ResponseEntity getSessionCollabBoards(@PathVariable String id, @RequestBody Map board) {
        try {
            List<CanvasBoard> collabBoards = graphServiceImpl.findCollabBoardsById(id, board);

            // Check if pagination info exists and construct the response
            Map<String, Object> paginationInfo = (Map<String, Object>) board.get("paginationInfo");

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);

            if (paginationInfo != null) {
                // Prepare paginated result with additional metadata
                Map<String, Object> paginatedResult = new HashMap<>();
                paginatedResult.put("items", collabBoards);
                paginatedResult.put("teamsMeta", paginationInfo.get("teamsMeta"));
                paginatedResult.put("totalItems", paginationInfo.get("totalItems"));
                paginatedResult.put("currentPage", paginationInfo.get("currentPage"));
                paginatedResult.put("pageSize", paginationInfo.get("pageSize"));
                paginatedResult.put("totalPages", paginationInfo.get("totalPages"));

                response.put("paginatedResult", paginatedResult);
            } else {
                response.put("collabBoards", collabBoards);
            }

            return ResponseEntity.status(HttpStatus.OK).body(response);
        } catch (Exception e) {
            LOGGER.error("Error getting collaboration boards: {}", StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Failed to get collaboration boards");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    @PostMapping("/getBoardCount/{id}")
    public @ResponseBody ResponseEntity getBoardCount(@PathVariable String id, @RequestBody Map payload) {
        try {
            Map<String, Integer> boardCounts = graphServiceImpl.getBoardCountByContext(id, payload);

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("boardCounts", boardCounts);
            return ResponseEntity.status(HttpStatus.OK).body(response);
        } catch (Exception e) {
            LOGGER.error("Error getting board counts", e);
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Failed to get board counts");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    @PostMapping("/board/history")
    public @ResponseBody
    ResponseEntity getHistory(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        List<Map> auditLogs = graphAuditLogService.getAuditLog(payload);
        if (auditLogs != null) {
            responseJson.put("success", true);
            responseJson.put("logs", auditLogs);
            // The request's offset is echoed back as "page". A non-numeric offset makes this cast
            // throw ClassCastException.
            Number offset = (Number) payload.get("offset");
            responseJson.put("page", offset);
        } else {
            responseJson.put("success", false);
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping("/users")
    public @ResponseBody ResponseEntity getCompanyUsers() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        List<User> users = graphServiceImpl.getCompanyUsers();
        if (users == null) {
            responseJson.put("success", false);
        } else {
            responseJson.put("success", true);
            responseJson.put("users", users);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @PostMapping("/apply_template")
    public @ResponseBody ResponseEntity applyTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            ResponseEntity<Object> response = graphServiceImpl.applyTemplate(template);
            responseJson.put("nodes", ((HashMap<String, Object>) response.getBody()).get("nodes"));
            responseJson.put("links", ((HashMap<String, Object>) response.getBody()).get("links"));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "An error occurred while applying the template.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/folder/create")
    public @ResponseBody ResponseEntity saveFolder(@RequestBody Map folder) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasFolder canvasFolder = graphServiceImpl.saveFolder(folder);
        responseJson.put("success", true);
        responseJson.put("folder", canvasFolder);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/permission")
    public @ResponseBody ResponseEntity addBoardPermission(@RequestBody Map permission) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasBoard canvasBoard = graphServiceImpl.addBoardPermission(permission);
        if (PropertyValidator.isValid(canvasBoard.getId())) {
            responseJson.put("board", canvasBoard);
        } else {
            responseJson.put("board", false);
        }

        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/collaborator/delete/{boardId}/{userId}")
    public @ResponseBody ResponseEntity removeCollaborator(@PathVariable("boardId") String boardId,
                                                                 @PathVariable("userId") String userId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("boardId", graphServiceImpl.removeCollaborator(boardId, userId));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/node/create/{boardId}")
    public @ResponseBody ResponseEntity saveNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {

            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            responseJson.put("nodeIdsList", graphServiceImpl.saveNode(params));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if(boardVersion != null){
                // "boardVersion" is added only when the service returns a non-null version.
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    @PostMapping("/item/restore/{boardId}")
    public @ResponseBody ResponseEntity restoreItem(@RequestBody HashMap<String, Object> requestData, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {

            requestData.put("boardId", boardId);
            responseJson.put("items", graphServiceImpl.restoreItem(requestData));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    @PostMapping("public_share/node/create/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody
    ResponseEntity saveNodePublicShare(@RequestBody List<Map> nodeList,
                                    @PathVariable String tenant,@PathVariable String boardId,@PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        // The context lives in a thread-local. It is reset to null in finally so the pooled
        // request thread does not carry this tenant into its next request.
        UserContextDTO.setInLocalThread(ctx);
        try {

            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            // The external user name from the path is passed along so the service can attribute
            // the change to that person.
            params.put("externalUserName", extUserName);
            // The stored tenant is also passed explicitly in the params, alongside the
            // thread-local context.
            params.put("tenant",dbTenant);
            responseJson.put("nodeIdsList", graphServiceImpl.saveNode(params));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @PostMapping("/link/create/{boardId}")
    public @ResponseBody ResponseEntity saveLink(@RequestBody List<Map> linksList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", linksList);
        responseJson.put("linkIdsList", graphServiceImpl.saveLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if(boardVersion != null){
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/public_share/link/create/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody
    ResponseEntity saveLinkPublicShare(@RequestBody List<Map> linksList,@PathVariable String tenant,
                                   @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        UserContextDTO.setInLocalThread(ctx);
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", linksList);
            params.put("externalUserName", extUserName);
            params.put("tenant",dbTenant);

            responseJson.put("linkIdsList", graphServiceImpl.saveLink(params));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
    }

    @GetMapping("/template/all/{collabType}")
    public @ResponseBody ResponseEntity getAllTemplatesByCollabType(@PathVariable String collabType) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            responseJson.put("success", true);
            responseJson.put("templates", graphServiceImpl.findTemplatesCollaborationType(collabType));
            responseJson.put("systemTemplates",graphServiceImpl.getSystemTemplates());

        } catch (Exception e) {
            LOGGER.error("Error fetching templates for collabType: {}. Error: {}", collabType, StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("error", "Failed to retrieve templates.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/template/all/{collabType}")
    public @ResponseBody ResponseEntity getAllTemplates(@PathVariable String collabType, @RequestBody Map<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            responseJson.put("success", true);
            Map<String, Object> response = graphServiceImpl.findAllTemplatesRelatedToContext(collabType, payload);
            responseJson.put("templates", response.get("templates"));
            responseJson.put("templatesCount", response.get("templatesCount"));
        } catch (Exception e) {
            LOGGER.error("Error in getting all templates: {}", StringUtils.getTraceString(e));
            responseJson.put("error", "An error occurred while retrieving templates.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @GetMapping("/template/byCreatedFromBoard/{createdFromBoard}")
    public @ResponseBody
    ResponseEntity getTemplatesByCreatedFromBoard(@PathVariable String createdFromBoard) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            responseJson.put("success", true);
            responseJson.put("templates", graphServiceImpl.findTemplatesByCreatedFromBoard(createdFromBoard));
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }catch (Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/template/save")
    public @ResponseBody ResponseEntity saveTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("template", graphServiceImpl.saveTemplate(template));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/template/update")
    public @ResponseBody ResponseEntity updateTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("template", graphServiceImpl.updateTemplate(template));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/createShareUrl/{id}")
    public @ResponseBody ResponseEntity createShareUrl(@PathVariable String id, @RequestBody HashMap<String,String> body) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        // generate an access token for the url and store the share params against it
        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (board.getUrl() != null) {
            responseJson.put("success", false);
            responseJson.put("reason", "AlreadyExist");
        } else {
            // A random UUID becomes the token. It is both the ServerCache key and the query value
            // in the url.
            String accessToken = UUID.randomUUID().toString();
            ServerCache serverCache = new ServerCache();
            serverCache.setKey(accessToken);
            // The raw "params" string is stored as given. decryptShareUrl and pusherAuthPublic
            // later parse it as JSON and read boardId, tenant and companyId from it.
            serverCache.setValue(body.get("params"));
            serverCache.setTime(new Date());
            serverCacheRepository.save(serverCache);
            // Example: for token "t1" the stored url is
            // "/graphx/board/public_share/root?token=t1". stopShareUrl later recovers "t1" from it
            // with getParam.
            String url = "/graphx/board/public_share/root?token=" + accessToken;
            // The url is set on the loaded object and separately persisted through updateBoardUrl;
            // only the latter reaches storage.
            board.setUrl(url);
            graphServiceImpl.updateBoardUrl(id, url);
            responseJson.put("success", true);
            responseJson.put("url", url);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/getBoardPublicLinks/{id}")
    public @ResponseBody ResponseEntity getBoardPublicLinks(@PathVariable String id) {
      HashMap<String, Object> responseJson = new HashMap<String, Object>();

        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getUrl())) {
            responseJson.put("boardPublicLinks", board.getUrl());
        }

        responseJson.put("success", true);
          return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/saveAnonymousUser", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity saveAnonymousUser(@RequestBody HashMap<String,String> body) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            graphServiceImpl.saveAnonymousUser(body);
            responseJson.put("success", true);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);

    }

    @RequestMapping(value = "/stopExternalShareUrl", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity stopExternalShareUrl(@RequestBody HashMap<String,String> data) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String token = data.get("token").toString();
        String boardId = data.get("boardId").toString();
        ServerCache serverCache = serverCacheRepository.findByKey(token);
        if (PropertyValidator.isValid(serverCache)) {
            serverCacheRepository.deleteByKey(token);
        }
        String accessToken = graphServiceImpl.removeExternalCollaborator(boardId,token);
        responseJson.put("accessToken",accessToken);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/setShareBoardToken", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity setShareBoardToken(@RequestBody HashMap<String,Object> data) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        // The code is parsed from its string form, so 3 and "3" both give 3, while 3.5 or "abc"
        // throws NumberFormatException.
        int code = Integer.parseInt(data.get("code").toString());
        String boardId = data.get("boardId").toString();
        String value = data.get("value").toString();
        HashMap<String,Object> params = (HashMap<String, Object>) data.get("params");
        // The current company's tenant is written into the params, replacing any tenant the client
        // sent, before Gson turns the map into the JSON string passed to the service.
        params.put("tenant",UserContextUtil.getUserContext().getCurrentCompany().getTenant());
        Gson gson = new Gson();
        String jsonParams = gson.toJson(params);
        responseJson.put("publicLinks",graphServiceImpl.generateShareBoardToken(boardId,code,value,jsonParams));
        responseJson.put("success",true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping("/stopShareUrl/{id}")
    public @ResponseBody ResponseEntity stopShareUrl(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (board.getUrl() == null) {
            responseJson.put("success", false);
            responseJson.put("reason", "NotExist");
        } else {
            String url = board.getUrl();
            // Example: url "/graphx/board/public_share/root?token=t1" gives accessToken "t1".
            String accessToken = getParam(url,"token");
            serverCacheRepository.deleteByKey(accessToken);
            graphServiceImpl.updateBoardUrl(id, null);
            responseJson.put("success", true);
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/public_share/decryptShareUrl", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> decryptShareUrl(@RequestBody HashMap<String,String> body, HttpServletRequest request){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String token = body.get("token");
        ServerCache serverCache = serverCacheRepository.findByKey(token);
        if (PropertyValidator.isValid(serverCache)) {
            try {
                JSONObject obj = new JSONObject(serverCache.getValue());
                // obj.get throws JSONException for a missing key. Since "companyId" is read before
                // any key is put, a missing boardId, tenant or companyId leaves the body empty,
                // and the error is only printed.
                String boardId = (String) obj.get("boardId");
                String tenant = (String) obj.get("tenant");
                // The board is looked up in the tenant recorded with the token, not the caller's
                // own tenant.
                CanvasBoard board = graphServiceImpl.findBoardById(boardId,tenant);
                responseJson.put("companyId",(String) obj.get("companyId"));
                responseJson.put("tenant",tenant);
                responseJson.put("success", true);
                responseJson.put("board", board);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/node/all/{boardId}")
    public @ResponseBody ResponseEntity saveAllNode(@RequestBody String nodes, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", nodes);
        graphServiceImpl.saveAllNodes(params);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/link/all/{boardId}")
    public @ResponseBody ResponseEntity saveAllLink(@RequestBody String links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", links);
        graphServiceImpl.saveAllLinks(params);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/update")
    public @ResponseBody ResponseEntity updateBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasBoard cv = graphServiceImpl.updateBoard(board);
        responseJson.put("success", true);
        responseJson.put("board", cv);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/update-title-description")
    public @ResponseBody ResponseEntity updateBoardTitleDescription(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String boardId = (String) payload.get("boardId");
            String title = (String) payload.get("title");
            String description = (String) payload.get("description");

            // Validate input
            if (!PropertyValidator.isValid(boardId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Board ID is required");
                return new ResponseEntity(responseJson, HttpStatus.NOT_FOUND);
            }

            // Fetch the current board
            CanvasBoard board = canvasBoardRepository.findOne(boardId);

            if (board == null) {
                responseJson.put("success", false);
                responseJson.put("message", "Board not found");
                return new ResponseEntity(responseJson, HttpStatus.NOT_FOUND);
            }

            // Update title if provided
            if (PropertyValidator.isValid(title)) {
                board.setTitle(title);
            }

            // Update description if provided
            if (description != null) {
                board.setDescription(description);
            }

            // Save the updated board
            CanvasBoard updatedBoard = canvasBoardRepository.save(board);

            responseJson.put("success", true);
            responseJson.put("board", updatedBoard);
            responseJson.put("message", "Board title and description updated successfully");

            // Logs the raw title and description values, including a null for fields that were
            // left unchanged.
            LOGGER.info("Updated board {} - Title: {}, Description: {}",
                    boardId, title, description);

            return new ResponseEntity(responseJson, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("message", "An error occurred while updating the board.");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("folder/update")
    public @ResponseBody ResponseEntity updateFolder(@RequestBody Map folder) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        CanvasFolder canvasFolder = graphServiceImpl.updateFolder(folder);
        responseJson.put("success", true);
        responseJson.put("folder", canvasFolder);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/node/update/{boardId}")
    public @ResponseBody ResponseEntity updateNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            List nodeId = graphServiceImpl.updateNode(params);
            responseJson.put("success", true);
            responseJson.put("nodeId", nodeId);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    @PostMapping("/public_share/node/update/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity updateNodePublicShare(@RequestBody List<Map> nodeList,
                                                              @PathVariable String tenant,@PathVariable String boardId,
                                                              @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        UserContextDTO.setInLocalThread(ctx);
        try {

            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            params.put("externalUserName", extUserName);

            params.put("tenant",dbTenant);

            List nodeId = graphServiceImpl.updateNode(params);
            responseJson.put("success", true);
            responseJson.put("nodeId", nodeId);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/node/update_template/{boardId}")
    public @ResponseBody ResponseEntity updateExistingNodes(@RequestBody List<Map> nodes, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", nodes);
        String success = graphServiceImpl.updateExistingNodes(params);
        responseJson.put("success", success);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/link/update/{boardId}")
    public @ResponseBody ResponseEntity updateLink(@RequestBody List<Map> linksList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        boolean isAnyLocked = false;

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", linksList);
        List linkId = graphServiceImpl.updateLink(params);
        responseJson.put("success", true);
        responseJson.put("linkId", linkId);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if(boardVersion != null){
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/public_share/link/update/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity updateLinkPublicShare(@RequestBody List<Map> linksList,
                                                              @PathVariable String tenant,@PathVariable String boardId,
                                                              @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        UserContextDTO.setInLocalThread(ctx);
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", linksList);
            params.put("externalUserName", extUserName);

            params.put("tenant",dbTenant);
            List linkId = graphServiceImpl.updateLink(params);
            responseJson.put("success", true);
            responseJson.put("linkId", linkId);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
    }

    @PostMapping("/link/update_template/{boardId}")
    public @ResponseBody ResponseEntity updateExistingLinks(@RequestBody ArrayList<Object> links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", links);
        String linkId = graphServiceImpl.updateExistingLinks(params);
        responseJson.put("success", true);
        responseJson.put("linkId", linkId);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/delete/folder/{id}/{parentFolderId}")
    public @ResponseBody
    ResponseEntity removeFolder(@PathVariable String id, @PathVariable String parentFolderId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("itemRemoved", graphServiceImpl.removeFolder(id, parentFolderId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/delete/board/{id}/{parentFolderId}")
    public @ResponseBody
    ResponseEntity removeBoard(@PathVariable String id, @PathVariable String parentFolderId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("itemRemoved", graphServiceImpl.removeBoard(id, parentFolderId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/delete/session-collab-board/{id}")
    public @ResponseBody ResponseEntity deleteSessionCollaborationBoard(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("itemRemoved", graphServiceImpl.deleteSessionCollaborationBoard(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/delete/node/{boardId}")
    public @ResponseBody
    ResponseEntity removeNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", nodeList);
        responseJson.put("itemRemoved", graphServiceImpl.removeNode(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if(boardVersion != null){
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/public_share/delete/node/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody
    ResponseEntity removeNodePublicShare(@RequestBody List<Map> nodeList, @PathVariable String tenant,
                                         @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        UserContextDTO.setInLocalThread(ctx);
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            params.put("externalUserName", extUserName);

            params.put("tenant",dbTenant);
            responseJson.put("itemRemoved", graphServiceImpl.removeNode(params));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
    }

    @DeleteMapping("/delete/link/{boardId}")
    public @ResponseBody
    ResponseEntity removeLink(@RequestBody List<Map> links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        HashMap<String, Object> params = new HashMap<>();
        params.put("boardId", boardId);
        params.put("items", links);
        responseJson.put("itemRemoved", graphServiceImpl.removeLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if(boardVersion != null){
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping("/public_share/delete/link/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody
    ResponseEntity removeLinkPublicShare(@RequestBody List<Map> links, @PathVariable String tenant,
                                         @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String dbTenant = validatePublicShareBoard(boardId);
        if(dbTenant == null){
            responseJson.put("success", false);
            return new ResponseEntity<>(responseJson,HttpStatus.FORBIDDEN);
        }

        // Run the service calls in the context of the board's stored tenant.
        Map <Object,Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant",dbTenant);
        UserContextDTO.setInLocalThread(ctx);
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("boardId", boardId);
            params.put("items", links);
            params.put("externalUserName", extUserName);

            params.put("tenant",dbTenant);
            responseJson.put("itemRemoved", graphServiceImpl.removeLink(params));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, dbTenant);
            if(boardVersion != null){
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } finally{
            UserContextDTO.setInLocalThread(null);
        }
    }

    @DeleteMapping("/delete/template/{id}")
    public @ResponseBody
    ResponseEntity removeTemplate(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("itemRemoved", graphServiceImpl.removeTemplate(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/thumbnail/{id}")
    public @ResponseBody ResponseEntity uploadBoardthumbnail(@RequestBody String thumbnailData, @PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String boardId = graphServiceImpl.addThumbnailPath(thumbnailData, id);
        responseJson.put("success", true);
        responseJson.put("boardId", boardId);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/board/uploadImage")
    public @ResponseBody ResponseEntity uploadImageToS3(@RequestBody String data) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        String path = graphServiceImpl.uploadImageToS3(data);
        responseJson.put("success", true);
        responseJson.put("path", path);

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }



    @GetMapping("/template/thumbnail/{templateId}")
    public @ResponseBody
    ResponseEntity<Object> getTemplateThumbnail(@PathVariable String templateId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            CanvasBoard template = graphServiceImpl.findBoardById(templateId, null);
            if (template != null && PropertyValidator.isValid(template.getThumbnailPath())) {
                String thumbnailUrl = "/upload/retrieve-image/" + template.getThumbnailPath();

                responseJson.put("success", true);
                responseJson.put("thumbnailUrl", thumbnailUrl);
                responseJson.put("thumbnailPath", template.getThumbnailPath());
                responseJson.put("gridFsFileId", template.getThumbnailPath());
            } else {
                responseJson.put("success", false);
                responseJson.put("message", "Template not found or no thumbnail available");
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("message", "Error retrieving template thumbnail");
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Extracts one query parameter from a stored url. Example: "/x?token=t1&a=2" with name "token"
     * gives "t1", and an absent name gives null.
     */
    private String getParam(String url, String  name) {
        // With no "?" in the url, indexOf returns -1, so the substring starts at 0 and the whole
        // url is parsed as the query.
        String params = url.substring(url.indexOf("?") + 1, url.length());
        // Guava's map splitter throws IllegalArgumentException for a pair without "=" or for a
        // repeated key, so the url must hold well-formed, distinct pairs.
        Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
        return split.get(name);
    }

    @RequestMapping(value = "/mark-favorite", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity markFavorite(@RequestBody Map data) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("board", graphServiceImpl.markBoardFavorite(data));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/lock-board/{boardId}", method = RequestMethod.POST)
    public ResponseEntity<Object> lockUnLockBoard(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("board",graphServiceImpl.lockUnlockBoard(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @RequestMapping(value = "/archive-board/{boardId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity archiveUnarchiveBoard(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("board", graphServiceImpl.archiveUnarchiveBoard(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/duplicate", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity duplicateBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("board", graphServiceImpl.duplicateBoard(board));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/template/duplicate", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity duplicateTemplate(@RequestBody Map template) {
        try {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            responseJson.put("template", graphServiceImpl.duplicateTemplate(template));
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @RequestMapping(value = "/profile/", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity getUser() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("user", graphServiceImpl.getLoggedInUser());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/public_share/profile", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity getUserInfo() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("user", graphServiceImpl.getLoggedInUser());
        responseJson.put("userAccessRoles", graphServiceImpl.getLoggedInUserAccessRoles());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/note/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity saveNote(@RequestBody Map data) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("note", graphServiceImpl.saveNote(data));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/note/{boardId}", method = RequestMethod.POST)
    public ResponseEntity<Object> getNote(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("note", graphServiceImpl.getNote(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping("/public_share/upload-image")
    public ResponseEntity<String> uploadImage(@RequestParam("file") MultipartFile file) {
        try {
            String fileId = attachmentService.uploadImage(file);
            LOGGER.debug("Upload image file: {}", fileId);
            return ResponseEntity.ok(fileId);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Upload failed: " + e.getMessage());
        }
    }

    @GetMapping(value = "/public_share/retrieve-image/{id}", produces = "image/jpeg")
    public ResponseEntity<byte[]> retrieveImage(@PathVariable String id) {
        try {
            // The file record is found by its _id through the config's GridFS template. Its
            // filename is then used below to open the content.
            GridFSDBFile file = mongoConfig.gridFsTemplate().findOne(new Query(Criteria.where("_id").is(id)));
            if (file == null) {
                return ResponseEntity.notFound().build();
            }

            GridFsResource resource = gridFsTemplate.getResource(file.getFilename());
            DBObject metadata = file.getMetaData();
            // Defaults to image/png unless the file's metadata records a "_contentType".
            String contentType = "image/png";
            if (metadata != null && metadata.get("_contentType") != null) {
                contentType = metadata.get("_contentType").toString();
            }

            // try-with-resources closes the GridFS stream after the whole file has been copied
            // into the byte array for the reply.
            try (InputStream inputStream = resource.getInputStream()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType(contentType))
                        .body(IOUtils.toByteArray(inputStream));
            }
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Retreival failed: " + e.getMessage());
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/getAllTemplate/{contextId}")
    public @ResponseBody
    ResponseEntity<Object> getAllTemplatesForContext(@PathVariable("contextId") String contextId,
                                                     @RequestBody Map<String, Object> payload) {
        Map<String, Object> response = new HashMap<>();
        try {
            String context = (String) payload.get("context");
            response = graphServiceImpl.getAllTemplatesForContext(contextId, context);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            // The error keys are added to the map still held from before the call, since the
            // assignment above happens only when the service returns.
            LOGGER.error(StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", "Failed to fetch templates");
            return new ResponseEntity(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    @PostMapping("/board/ai/generate-collab-summary")
    public @ResponseBody ResponseEntity<Map<String, Object>> generateCollabBoardAISummary(
            @RequestBody Map<String, Object> payload) {
        Map<String, Object> response = new HashMap<>();

        try {
            LOGGER.info("[CollabBoardAI] Received summary generation request");

            String boardId = (String) payload.get("boardId");

            // A missing or invalid boardId is answered with 400 before any AI call is made.
            if (!PropertyValidator.isValid(boardId)) {
                LOGGER.warn("[CollabBoardAI] Missing boardId in request");
                response.put("success", false);
                response.put("error", "boardId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // getOrDefault uses the default only when the key is absent. A key sent with null
            // gives null, not "summary".
            String promptType = (String) payload.getOrDefault("promptType", "summary");
            String customPrompt = (String) payload.get("customPrompt");
            String userPrompt = (String) payload.get("userPrompt");
            // A fixed default model id is used when the client sends none, under the same
            // absent-key rule.
            String modelId = (String) payload.getOrDefault("modelId", "openai.gpt-oss-120b-1:0");

            LOGGER.info("[CollabBoardAI] Generating {} for board: {} using model: {}",
                    promptType, boardId, modelId);
            if (userPrompt != null && !userPrompt.trim().isEmpty()) {
                LOGGER.info("[CollabBoardAI] User provided additional context: {}", userPrompt);
            }

            // Both customPrompt and userPrompt may be null here; they are passed through
            // unchanged.
            Map<String, Object> result = collabBoardAIService.generateCollabBoardSummary(
                    boardId, modelId, promptType, customPrompt, userPrompt);

            // Only the listed result keys are forwarded. If result is null, the next line throws
            // and the handler replaces "success" with false.
            response.put("success", true);
            response.put("summary", result.get("summary"));
            response.put("boardTitle", result.get("boardTitle"));
            response.put("boardType", result.get("boardType"));
            response.put("totalItems", result.get("totalItems"));
            response.put("generatedAt", result.get("generatedAt"));
            response.put("promptData", result.get("promptData"));
            response.put("fullPrompt", result.get("fullPrompt"));
            response.put("aiTraceId", result.get("aiTraceId"));

            LOGGER.info("[CollabBoardAI] Summary generated successfully for board: {}", boardId);
            return ResponseEntity.ok(response);
        }catch (Exception e) {
            return handleAiGenericException(response, e, "[CollabBoardAI]",
                    "Failed to generate summary. Please try again.");
        }
    }

    @PostMapping("/node/ai/quick-edit")
    public @ResponseBody ResponseEntity<Map<String, Object>> quickEditNodeWithAI(
            @RequestBody Map<String, Object> payload) {
        Map<String, Object> response = new HashMap<>();

        try {
            LOGGER.info("[CharlieAI] Received quick edit request");

            String boardId = (String) payload.get("boardId");
            String nodeId = (String) payload.get("nodeId");
            String textContent = (String) payload.get("textContent");
            String editType = (String) payload.get("editType");
            String customPrompt = (String) payload.get("customPrompt");
            // A non-boolean isGenerateMode value makes this cast throw, which the handler turns
            // into a 500.
            Boolean isGenerateMode = (Boolean) payload.getOrDefault("isGenerateMode", false);

            // Text may be missing only in generate mode with editType "custom" and a valid custom
            // prompt. Example: isGenerateMode true, editType "custom", customPrompt "add a title"
            // and no textContent passes the check.
            boolean isValidTextContent = PropertyValidator.isValid(textContent)
                    || (isGenerateMode && "custom".equals(editType) && PropertyValidator.isValid(customPrompt));
            if (!PropertyValidator.isValid(boardId)
                    || !PropertyValidator.isValid(nodeId)
                    || !isValidTextContent
                    || !PropertyValidator.isValid(editType)) {
                LOGGER.warn("[CharlieAI] Missing required fields in request");
                response.put("success", false);
                response.put("error", "boardId, nodeId, textContent, and editType are required");
                return ResponseEntity.badRequest().body(response);
            }

            // Normalizes the generate-mode case so the service and the "originalText" field get ""
            // rather than null.
            if (textContent == null) {
                textContent = "";
            }

            String modelId = (String) payload.getOrDefault("modelId", "openai.gpt-oss-120b-1:0");

            LOGGER.info("[CharlieAI] Executing {} edit for node: {} in board: {}", editType, nodeId, boardId);

            Map<String, Object> result = collabBoardAIService.executeQuickNodeEdit(
                    boardId, nodeId, textContent, editType, customPrompt, modelId);

            String editedText = (String) result.get("editedText");

            response.put("success", true);
            response.put("editedText", editedText);
            response.put("originalText", textContent);
            response.put("aiTraceId", result.get("aiTraceId"));

            LOGGER.info("[CharlieAI] Quick edit completed successfully for node: {}", nodeId);
            return ResponseEntity.ok(response);
        }catch (Exception e) {
            return handleAiGenericException(response, e, "[CharlieAI]",
                    "Failed to edit text. Please try again.");
        }
    }

    @PostMapping("/board/ai/generate-template")
    public @ResponseBody ResponseEntity<Map<String, Object>> generateAITemplate(
            @RequestBody Map<String, Object> payload) {
        Map<String, Object> response = new HashMap<>();

        try {
            LOGGER.info("[TemplateBuilder] Received template generation request");

            String boardId = (String) payload.get("boardId");
            String userPrompt = (String) payload.get("userPrompt");

            if (!PropertyValidator.isValid(boardId)|| !PropertyValidator.isValid(userPrompt)) {
                LOGGER.warn("[TemplateBuilder] Missing required fields in request");
                response.put("success", false);
                response.put("error", "boardId and userPrompt are required");
                return ResponseEntity.badRequest().body(response);
            }

            // The style defaults to "modern" and the model to the same fixed id as the other AI
            // routes, each only when its key is absent.
            String stylePreference = (String) payload.getOrDefault("style", "modern");
            String modelId = (String) payload.getOrDefault("modelId", "openai.gpt-oss-120b-1:0");

            LOGGER.info("[TemplateBuilder] Generating template for board: {} with prompt: {}",
                    boardId, userPrompt);

            // The reply carries only the template, explanation and trace id taken from the
            // service's map.
            Map<String, Object> templateData = collabBoardAIService.generateBoardTemplate(
                    boardId, userPrompt, stylePreference, modelId);

            response.put("success", true);
            response.put("template", templateData.get("template"));
            response.put("explanation", templateData.get("explanation"));
            response.put("aiTraceId", templateData.get("aiTraceId"));

            LOGGER.info("[TemplateBuilder] Template generated successfully for board: {}", boardId);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[TemplateBuilder]",
                    "Failed to generate template. Please try again.");
        }
    }

    /**
     * Handles generic (non-HTTP) exceptions for AI features.
     * Sets a generic internal server error.
     */
    private ResponseEntity<Map<String, Object>> handleAiGenericException(
            Map<String, Object> response, Exception e, String logPrefix, String userMessage) {

        // The prefix tags the log line with the calling feature, followed by the full stack trace
        // text.
        LOGGER.error(logPrefix + " " + StringUtils.getTraceString(e));

        // Writes into the caller's map, so "success" is overwritten with false and any keys put
        // before the failure stay in the 500 reply.
        response.put("success", false);
        response.put("error", userMessage);

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

}
