/*
 * Serves the board editor's REST API under /graphx: boards, folders, nodes, links, templates,
 * notes, share links, realtime channel authorization and image storage. Nearly every handler
 * builds a HashMap response, hands the work to graphServiceImpl or a repository, and returns the
 * map with status 200. Private routes rely on UserContextUtil for the current user or company. The
 * public_share routes instead take a tenant, and for edits an external user name, from the path
 * and pass them to the same service methods. Each node or link edit is followed by
 * incrementBoardVersion, and the new value is echoed as boardVersion. Share tokens are random
 * UUIDs stored as ServerCache entries whose value is a JSON string, and createShareUrl,
 * stopShareUrl, stopExternalShareUrl, decryptShareUrl and pusherAuthPublic all look entries up by
 * that same token.
 */
package com.bradevan.safe.controller;

import com.google.api.client.repackaged.com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSFile;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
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

@RequestMapping("/graphx")
@RestController
public class GraphController {

    /**
     * Handlers that catch exceptions log them here as full stack-trace strings built by
     * StringUtils.getTraceString.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphController.class);

    /**
     * Carries almost all board logic. Handlers pass it loosely typed maps whose keys (boardId,
     * items, tenant, externalUserName) are the contract between the two layers.
     */
    @Autowired
    private GraphServiceImpl graphServiceImpl;

    /**
     * Holds the share tokens. Each key is a UUID handed out in a share URL, and each value is a
     * JSON string with at least boardId and companyId, plus tenant when written via
     * setShareBoardToken.
     */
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
    private AttachmentService attachmentService;

    /**
     * Used only by retrieveImage to find a stored file by id; the content itself is then opened
     * through the separately injected gridFsTemplate.
     */
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Autowired
    private GridFsTemplate gridFsTemplate;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private SessionRepository sessionRepository;

    /**
     * Stays null if init throws before the assignment, and both auth endpoints check for null and
     * then return no body.
     */
    private Pusher pusher = null;
    /**
     * Realtime channel names accepted by the auth endpoints are this prefix followed by a company
     * id, e.g. company "c42" gives "private-c42".
     */
    private String channelPrefix = "private-";

    /**
     * Runs once after injection. Only the first AppInitConfig row is consulted.
     */
    @PostConstruct
    public void init() {
        try {
            List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
            // The list is validated before get(0) is read, so an absent config falls through to
            // the three-argument constructor in the else branch.
            if (PropertyValidator.isValid(appInitConfigList) && PropertyValidator.isValid(appInitConfigList.get(0).getPusherEncKey())) {
                String pusherEncKey = appInitConfigList.get(0).getPusherEncKey();
                // Only a value that EncDecUtility recognizes as KMS-encrypted is decrypted; any
                // other value is passed to the client as it is stored.
                if (EncDecUtility.isKMSEncryption(pusherEncKey)) {
                    pusherEncKey = EncDecUtility.decryptKMS(pusherEncKey);
                }
                // The fourth argument is the encryption master key for the client; the else branch
                // builds a client without one.
                pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"),
                        env.getProperty("pusher.secret"), pusherEncKey);
            } else {
                pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"),
                        env.getProperty("pusher.secret"));
            }

            // Cluster and encryption are set after the if/else so both constructor branches get
            // the same settings.
            pusher.setCluster(env.getProperty("pusher.cluster"));
            pusher.setEncrypted(true);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Returns whatever findAllBoards yields; nothing here narrows it by user or company.
     */
    @GetMapping(value = "/")
    public @ResponseBody ResponseEntity getAllBoards() {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        responseJson.put("board", graphServiceImpl.findAllBoards());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping(value = "/status")
    public @ResponseBody ResponseEntity checkStatus() {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Same constant body as checkStatus, but reachable under the public_share path used by
     * external viewers.
     */
    @GetMapping(value = "/public_share/status")
    public @ResponseBody ResponseEntity checkStatusPublic() {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Signs a channel subscription only for the caller's own company: channel_name must equal
     * channelPrefix plus the current company id exactly. Any other channel, or a missing client,
     * makes the method return null instead of an auth body.
     */
    @RequestMapping(value = "/pusher/auth", method = RequestMethod.POST)
    public String pusherAuth(HttpServletRequest request, HttpServletResponse response) {
        if (pusher != null && (channelPrefix + UserContextUtil.getUserContext().getCurrentCompanyId()).equals(request.getParameter("channel_name"))) {
            // authenticate signs the socket id together with the channel name; the resulting
            // string is returned to the realtime client library unchanged.
            String authBody = pusher.authenticate(request.getParameter("socket_id"), request.getParameter("channel_name"));
            return authBody;
        }
        return null;
    }

    /**
     * The token request parameter must resolve to a ServerCache entry whose JSON value names the
     * same company as the path. For example, a value of {"companyId":"c42"} with path c42 and
     * channel private-c42 passes, while channel private-c43 is refused.
     */
    @RequestMapping(value = "/public_share/pusher/auth/{companyId}", method = RequestMethod.POST)
    public String pusherAuthPublic(HttpServletRequest request, HttpServletResponse response, @PathVariable String companyId) {
        // only the channel of the company the share token (checked by PublicPathInterceptor) was made for
        ServerCache serverCache = serverCacheRepository.findByKey(request.getParameter("token"));
        // The null checks come first, so a missing cache entry is never parsed; optString is used
        // so a value without companyId fails the comparison instead of throwing.
        if (pusher != null && serverCache != null && companyId.equals(new JSONObject(serverCache.getValue()).optString("companyId"))
                && (channelPrefix + companyId).equals(request.getParameter("channel_name"))) {
            String authBody = pusher.authenticate(request.getParameter("socket_id"), request.getParameter("channel_name"));
            return authBody;
        }
        return null;
    }

    /**
     * The user id comes from the path, not from the logged-in context.
     */
    @GetMapping(value = "/board/list/{userId}")
    public @ResponseBody ResponseEntity getBoardListByUserId(@PathVariable String userId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        responseJson.put("boards", graphServiceImpl.findBoardByUserId(userId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @GetMapping(value = "/shared-board/list/{userId}")
    public @ResponseBody ResponseEntity getSharedBoardListByUserId(@PathVariable String userId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("boards", graphServiceImpl.findSharedBoardByUserId(userId));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Combines three service lookups for the sidebar: folders, boards shared with the user, and
     * the user's board preferences under starredBoards. If any lookup throws, the error is logged
     * and the method returns null, so the client gets no JSON body.
     */
    @GetMapping(value = "/folder/list/{userId}")
    public @ResponseBody ResponseEntity getFolderListByUserId(@PathVariable String userId) {
        try {
            HashMap<String, Object> responseJson = new HashMap();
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

    /**
     * Returns the board together with whether uid has starred it.
     */
    @GetMapping(value = "/board/{id}/{uid}")
    public @ResponseBody ResponseEntity getBoard(@PathVariable String id, @PathVariable String uid) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        // The second argument is the tenant; null here means the current context, while the
        // public_share handlers pass the tenant from the path.
        responseJson.put("board", graphServiceImpl.findBoardById(id,null));
        responseJson.put("starred", graphServiceImpl.findStarredBoardById(id,uid));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Looks up one related record by "id", choosing the repository from "context": workspace,
     * session or solution.
     */
    @PostMapping(value = "/get/clickedContext")
    public @ResponseBody ResponseEntity getClickedContext(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap();
        String context = (String) board.get("context");
        String key = (String) board.get("id");
        // An absent or unknown context leaves "context" out of the response, but success is still
        // true, e.g. {"context":"team","id":"x"} returns only success.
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

    /**
     * Returns everything needed to draw a board: nodes, links, share option metadata and the
     * current version.
     */
    @GetMapping(value = "/boardData/{id}/{uid}")
    public @ResponseBody ResponseEntity getBoardData(@PathVariable String id, @PathVariable String uid) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            responseJson.put("success", true);
            responseJson.put("nodes", graphServiceImpl.findNodesByBoradId(id, null));
            responseJson.put("links", graphServiceImpl.findLinksByBoradId(id, null));
            responseJson.put("shareBoardMeta", EnumShareBoard.getAllValuesList());
            // The version is read separately after nodes and links are loaded, and it is only
            // added when a board record is found.
            CanvasBoard board = canvasBoardRepository.findVersionById(id);

            if (PropertyValidator.isValid(board)) {
                responseJson.put("version", board.getVersion());
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
    }

    /**
     * Public counterpart of getBoard, with the tenant taken from the path and no starred flag.
     */
    @GetMapping(value = "/public_share/board/{tenant}/{id}")
    public @ResponseBody ResponseEntity getBoardPublicShare(@PathVariable String tenant, @PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        responseJson.put("board", graphServiceImpl.findBoardById(id, tenant));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public counterpart of getBoardData with the tenant taken from the path.
     */
    @GetMapping(value = "/public_share/boardData/{tenant}/{id}")
    public @ResponseBody ResponseEntity getBoardDataPublicShare(@PathVariable String tenant, @PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            responseJson.put("success", true);
            responseJson.put("nodes", graphServiceImpl.findNodesByBoradId(id, tenant));
            responseJson.put("links", graphServiceImpl.findLinksByBoradId(id, tenant));
            responseJson.put("shareBoardMeta", EnumShareBoard.getAllValuesList());
            CanvasBoard board = canvasBoardRepository.findVersionById(id);
            // Unlike getBoardData there is no validity check here; a missing board makes
            // getVersion throw, and the catch turns that into a 500.
            responseJson.put("version", board.getVersion());
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            // The map is returned as filled so far, so it can already contain success true;
            // clients should rely on the status code here.
            return new ResponseEntity(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping(value = "/folder/{id}")
    public @ResponseBody ResponseEntity getFolder(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        responseJson.put("folder", graphServiceImpl.findFolderById(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Branches on "flag". With "collaboration-link" only the saved board is returned, without a
     * success key. Any other non-empty flag skips saving and returns an empty map. Without a flag
     * the board is saved normally and returned along with its parent folder.
     */
    @PostMapping(value = "/board/create")
    public @ResponseBody ResponseEntity saveBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap();

        if (PropertyValidator.isValid(board.get("flag"))) {
            if (board.get("flag").equals("collaboration-link")) {
                ResponseEntity<Object> response = graphServiceImpl.saveBoard(board);

                CanvasBoard savedBoard = null;
                if (PropertyValidator.isValid(response)) {
                    // The service body is expected to be a HashMap holding a CanvasBoard under
                    // "board"; any other shape fails the casts with ClassCastException, which is
                    // not caught here.
                    savedBoard = (CanvasBoard) ((HashMap) response.getBody()).get("board");
                }
                responseJson.put("board", savedBoard);
            }
        } else {
            ResponseEntity<Object> reponse = graphServiceImpl.saveBoard(board);

            CanvasFolder folder = null;
            CanvasBoard board2 = null;
            if (PropertyValidator.isValid(reponse)) {
                // parentFolder is the folder the new board was placed in, returned so the client
                // can refresh that folder without reloading.
                folder = (CanvasFolder) ((HashMap) reponse.getBody()).get("parentFolder");
                board2 = (CanvasBoard) ((HashMap) reponse.getBody()).get("board");
            }
            responseJson.put("success", true);
            responseJson.put("folder", folder);
            responseJson.put("board", board2);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Template variant of saveBoard with the same flag rules. The collaboration-link branch uses a
     * separate service method and also returns the nodes and links it created.
     */
    @PostMapping(value = "/board/create/using_template")
    public @ResponseBody ResponseEntity saveBoardUsingTemplate(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap();
        if (PropertyValidator.isValid(board.get("flag"))) {
            if (board.get("flag").equals("collaboration-link")) {
                ResponseEntity<Object> response = graphServiceImpl.createBoardUsingCollaborationLink(board);
                CanvasBoard savedBoard = null;
                if (PropertyValidator.isValid(response)) {
                    responseJson.put("board", ((HashMap) response.getBody()).get("board"));
                    responseJson.put("nodes", ((HashMap) response.getBody()).get("nodes"));
                    responseJson.put("links", ((HashMap) response.getBody()).get("links"));
                }
            }
        } else {
            // Without a flag the template is applied through saveBoardUsingTemplate, and the
            // response has the same folder and board shape as saveBoard.
            ResponseEntity<Object> response = graphServiceImpl.saveBoardUsingTemplate(board);
            CanvasFolder folder = null;
            CanvasBoard savedBoard = null;

            if (PropertyValidator.isValid(response)) {
                folder = (CanvasFolder) ((HashMap) response.getBody()).get("parentFolder");
                savedBoard = (CanvasBoard) ((HashMap) response.getBody()).get("board");
            }
            responseJson.put("success", true);
            responseJson.put("folder", folder);
            responseJson.put("board", savedBoard);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Lists collaboration boards for the given id, filtered by the request body, which is passed
     * to the service as it is.
     */
    @PostMapping(value = "/session-collaboration-boards/{id}")
    public @ResponseBody ResponseEntity getSessionCollabBoards(@PathVariable String id, @RequestBody Map board) {
        try {
            List<CanvasBoard> collabBoards = graphServiceImpl.findCollabBoardsById(id,board);
            // The same body also decides the response shape; a paginationInfo that is not a map
            // throws ClassCastException, and that is caught as a 500 below.
            Map<String, Object> paginationInfo = (Map<String, Object>) board.get("paginationInfo");
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            // With paginationInfo the boards are wrapped as items next to paging fields copied
            // from the request, not computed here. For example, a request with totalItems 42,
            // pageSize 10 and currentPage 2 gets those numbers back alongside the boards the
            // service returned. Without it the boards are sent flat as collabBoards.
            if(paginationInfo != null){
                Map<String, Object> paginatedResult = new HashMap<>();
                paginatedResult.put("items", collabBoards);
                paginatedResult.put("teamsMeta", paginationInfo.get("teamsMeta"));
                paginatedResult.put("totalItems", paginationInfo.get("totalItems"));
                paginatedResult.put("currentPage", paginationInfo.get("currentPage"));
                paginatedResult.put("pageSize", paginationInfo.get("pageSize"));
                paginatedResult.put("totalPages", paginationInfo.get("totalPages"));
                response.put("paginatedResult", paginatedResult);
            }else{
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

    /**
     * Returns per-context board counts from the service. Failures produce a 500 with success false
     * and a fixed message.
     */
    @PostMapping(value = "/getBoardCount/{id}")
    public @ResponseBody ResponseEntity getBoardCount(@PathVariable String id, @RequestBody Map payload) {
        try {
            Map<String, Integer> boardCounts = graphServiceImpl.getBoardCountByContext(id, payload);
            
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("boardCounts", boardCounts);
            
            return ResponseEntity.status(HttpStatus.OK).body(response);
        } catch (Exception e) {
            // The exception is the final argument, so SLF4J logs its stack trace rather than
            // treating it as a placeholder value.
            LOGGER.error("Error getting board counts", e);
            
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Failed to get board counts");
            
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * Fetches audit log entries described by the payload. A null from the service means failure,
     * while an empty list still counts as success.
     */
    @PostMapping(value = "/board/history")
    public @ResponseBody ResponseEntity getHistory(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap();
        List<Map> auditLogs = graphAuditLogService.getAuditLog(payload);
        if (auditLogs != null) {
            responseJson.put("success", true);
            responseJson.put("logs", auditLogs);
            // The request's offset is echoed as page; it must be numeric JSON, since a string
            // offset throws ClassCastException on this cast. For example, an offset of 20 gives
            // page 20.
            Number offset = (Number) payload.get("offset");
            responseJson.put("page", offset);
        } else {
            responseJson.put("success", false);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }
    
    /**
     * A null user list is reported as success false; an empty list is still a success.
     */
    @GetMapping(value = "/users")
    public @ResponseBody ResponseEntity getCompanyUsers() {
        HashMap<String, Object> responseJson = new HashMap();
        List<User> users = graphServiceImpl.getCompanyUsers();
        if (users == null) {
            responseJson.put("success", false);
        } else {
            responseJson.put("success", true);
            responseJson.put("users", users);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns only the nodes and links the service produced for the template. The service response
     * must be non-null with a HashMap body, or this throws.
     */
    @PostMapping(value = "/apply_template")
    public @ResponseBody ResponseEntity applyTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap();
        ResponseEntity<Object> response = graphServiceImpl.applyTemplate(template);
        responseJson.put("nodes", ((HashMap) response.getBody()).get("nodes"));
        responseJson.put("links", ((HashMap) response.getBody()).get("links"));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping(value = "/folder/create")
    public @ResponseBody ResponseEntity saveFolder(@RequestBody Map folder) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasFolder canvasFolder = graphServiceImpl.saveFolder(folder);
        responseJson.put("success", true);
        responseJson.put("folder", canvasFolder);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * A board with a valid id is returned; otherwise "board" is set to false. success is true in
     * both cases, and a null board from the service throws before the check.
     */
    @PostMapping(value = "/board/permission")
    public @ResponseBody ResponseEntity addBoardPermission(@RequestBody Map permission) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasBoard canvasBoard = graphServiceImpl.addBoardPermission(permission);
        if (PropertyValidator.isValid(canvasBoard.getId())) {
            responseJson.put("board", canvasBoard);
        } else {
            responseJson.put("board", false);
        }
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Whatever removeCollaborator returns is placed under the boardId key.
     */
    @DeleteMapping(value = "/collaborator/delete/{boardId}/{userId}")
    public @ResponseBody ResponseEntity removeCollaborator(@PathVariable("boardId") String boardId,
            @PathVariable("userId") String userId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("boardId", graphServiceImpl.removeCollaborator(boardId, userId));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Wraps the node list and board id in the params map saveNode expects, then bumps the board
     * version.
     */
    @PostMapping(value = "/node/create/{boardId}")
    public @ResponseBody ResponseEntity saveNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            HashMap<String, Object> params = new HashMap();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            responseJson.put("nodeIdsList", graphServiceImpl.saveNode(params));
            responseJson.put("success", true);
            // The version bump comes after the save, so if saveNode throws the version stays
            // unchanged; boardVersion is left out when the service returns null.
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if (boardVersion != null) {
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }

    }

    /**
     * Restores previously removed items on the board; the result is returned under items.
     */
    @PostMapping(value = "/item/restore/{boardId}")
    public @ResponseBody ResponseEntity restoreItem(@RequestBody HashMap<String, Object> requestData, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            // The path id overwrites any boardId already in the request body, because put replaces
            // the existing key.
            requestData.put("boardId", boardId);
            responseJson.put("items", graphServiceImpl.restoreItem(requestData));
            responseJson.put("success", true);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if (boardVersion != null) {
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }

    }

    /**
     * Public variant of saveNode. The tenant and the external user's display name come from the
     * path so the service can act for someone who is not logged in.
     */
    @PostMapping(value = "public_share/node/create/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity saveNodePublicShare(@RequestBody List<Map> nodeList, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            HashMap<String, Object> params = new HashMap();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            params.put("externalUserName", extUserName);
            params.put("tenant", tenant);
            responseJson.put("nodeIdsList", graphServiceImpl.saveNode(params));
            responseJson.put("success", true);
            // The tenant is passed to the version bump as well, so the counter is updated in the
            // same tenant the nodes were written to.
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
            if (boardVersion != null) {
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    /**
     * Same flow as saveNode, but without a try/catch, so service exceptions reach Spring's error
     * handling instead of an "error" key.
     */
    @PostMapping(value = "/link/create/{boardId}")
    public @ResponseBody ResponseEntity saveLink(@RequestBody List<Map> linksList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", linksList);
        responseJson.put("linkIdsList", graphServiceImpl.saveLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public variant of saveLink, with the tenant and external user name added to params.
     */
    @PostMapping(value = "/public_share/link/create/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity saveLinkPublicShare(@RequestBody List<Map> linksList, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", linksList);
        params.put("externalUserName", extUserName);
        params.put("tenant", tenant);
        responseJson.put("linkIdsList", graphServiceImpl.saveLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the user's own templates next to the system-wide ones, as two separate lists.
     */
    @GetMapping(value = "/template/all/{userId}")
    public @ResponseBody ResponseEntity getAllTemplatesByUserId(@PathVariable String userId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("success", true);
        responseJson.put("templates", graphServiceImpl.findTemplatesByUserId(userId));
        responseJson.put("systemTemplates", graphServiceImpl.getSystemTemplates());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping(value = "/template/save")
    public @ResponseBody ResponseEntity saveTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("template", graphServiceImpl.saveTemplate(template));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping(value = "/template/update")
    public @ResponseBody ResponseEntity updateTemplate(@RequestBody Map template) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("template", graphServiceImpl.updateTemplate(template));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Gives a board at most one share URL. If the board already has one, the result is success
     * false with reason AlreadyExist. The board must exist, because getUrl is called on the lookup
     * result without a check.
     */
    @PostMapping(value = "/createShareUrl/{id}")
    public @ResponseBody ResponseEntity createShareUrl(@PathVariable String id, @RequestBody HashMap<String, String> body) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (board.getUrl() != null) {
            responseJson.put("success", false);
            responseJson.put("reason", "AlreadyExist");
        } else {
            // Stores a fresh random UUID as the cache key, and it becomes the token in the URL.
            // For example, token abc yields "/graphx/board/public_share/root?token=abc", which
            // stopShareUrl later parses back with getParam.
            String accessToken = UUID.randomUUID().toString();
            ServerCache serverCache = new ServerCache();
            serverCache.setKey(accessToken);
            // The params string is stored exactly as sent. decryptShareUrl and pusherAuthPublic
            // later parse it as JSON and read boardId, companyId and tenant, so callers must send
            // it in that shape.
            serverCache.setValue(body.get("params"));
            serverCache.setTime(new Date());
            serverCacheRepository.save(serverCache);
            String url = "/graphx/board/public_share/root?token=" + accessToken;
            // This updates only the loaded object; the stored board gets the URL through
            // updateBoardUrl on the next line.
            board.setUrl(url);
            graphServiceImpl.updateBoardUrl(id, url);
            responseJson.put("success", true);
            responseJson.put("url", url);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the board's stored share URL when there is one; success is true whether or not a URL
     * exists.
     */
    @PostMapping(value = "/getBoardPublicLinks/{id}")
    public @ResponseBody ResponseEntity getBoardPublicLinks(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getUrl())) {
            responseJson.put("boardPublicLinks", board.getUrl());
        }
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * If saving fails, the error is logged and the response is an empty map with status 200,
     * without a success key.
     */
    @RequestMapping(value = "/board/saveAnonymousUser", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity saveAnonymousUser(@RequestBody HashMap<String, String> body) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            graphServiceImpl.saveAnonymousUser(body);
            responseJson.put("success", true);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Revokes one external share token and then lets the service detach the matching external
     * collaborator from the board.
     */
    @RequestMapping(value = "/stopExternalShareUrl", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity stopExternalShareUrl(@RequestBody HashMap<String, String> data) {
        HashMap<String, Object> responseJson = new HashMap();
        // Both token and boardId are required; a missing key gives null, and calling toString on
        // it throws NullPointerException.
        String token = data.get("token").toString();
        String boardId = data.get("boardId").toString();
        ServerCache serverCache = serverCacheRepository.findByKey(token);
        if (PropertyValidator.isValid(serverCache)) {
            // The cache entry is deleted first, so the token stops resolving even if
            // removeExternalCollaborator later throws.
            serverCacheRepository.deleteByKey(token);
        }
        String accessToken = graphServiceImpl.removeExternalCollaborator(boardId, token);
        responseJson.put("accessToken", accessToken);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Creates a share token through the service and returns the public links it produces.
     */
    @RequestMapping(value = "/setShareBoardToken", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity setShareBoardToken(@RequestBody HashMap<String, Object> data) {
        HashMap<String, Object> responseJson = new HashMap();
        // code is parsed from its string form, so both 3 and "3" are accepted, while a fractional
        // JSON number such as 3.0 gives "3.0" and fails parseInt.
        int code = Integer.parseInt(data.get("code").toString());
        String boardId = data.get("boardId").toString();
        String value = data.get("value").toString();
        // params must be present as a JSON object. The current company's tenant is added to it
        // before Gson turns the map into the JSON string the service stores.
        HashMap<String, Object> params = (HashMap<String, Object>) data.get("params");
        params.put("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
        Gson gson = new Gson();
        String jsonParams = gson.toJson(params);
        responseJson.put("publicLinks", graphServiceImpl.generateShareBoardToken(boardId, code, value, jsonParams));
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Reverses createShareUrl: takes the token out of the stored URL, deletes its cache entry,
     * then clears the board's URL. If the board has no URL, the result is success false with
     * reason NotExist.
     */
    @GetMapping(value = "/stopShareUrl/{id}")
    public @ResponseBody ResponseEntity stopShareUrl(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasBoard board = graphServiceImpl.findBoardById(id,null);
        if (board.getUrl() == null) {
            responseJson.put("success", false);
            responseJson.put("reason", "NotExist");
        } else {
            String url = board.getUrl();
            String accessToken = getParam(url, "token");
            serverCacheRepository.deleteByKey(accessToken);
            graphServiceImpl.updateBoardUrl(id, null);
            responseJson.put("success", true);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Turns a share token into the board it grants access to, along with the company id and tenant
     * stored with it. An unknown token gives an empty map with status 200 and no success key.
     */
    @RequestMapping(value = "/public_share/decryptShareUrl", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> decryptShareUrl(@RequestBody HashMap<String, String> body, HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap();
        String token = body.get("token");
        ServerCache serverCache = serverCacheRepository.findByKey(token);
        if (PropertyValidator.isValid(serverCache)) {
            try {
                // org.json's get throws JSONException when a key is missing; that exception is
                // printed, and the response then holds only the keys filled before it.
                JSONObject obj = new JSONObject(serverCache.getValue());
                String boardId = (String) obj.get("boardId");
                CanvasBoard board = graphServiceImpl.findBoardById(boardId,null);
                responseJson.put("companyId", (String) obj.get("companyId"));
                responseJson.put("tenant", (String) obj.get("tenant"));
                responseJson.put("success", true);
                responseJson.put("board", board);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The body is read as a raw string and passed on unparsed as items; unlike saveNode this does
     * not bump the board version.
     */
    @PostMapping(value = "/node/all/{boardId}")
    public @ResponseBody ResponseEntity saveAllNode(@RequestBody String nodes, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", nodes);
        graphServiceImpl.saveAllNodes(params);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Link counterpart of saveAllNode: the raw string body is passed as items, and the board
     * version is not bumped.
     */
    @PostMapping(value = "/link/all/{boardId}")
    public @ResponseBody ResponseEntity saveAllLink(@RequestBody String links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", links);
        graphServiceImpl.saveAllLinks(params);
        responseJson.put("success", true);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the board as the service saved it, so the client can take over any fields the server
     * changed.
     */
    @PostMapping(value = "/board/update")
    public @ResponseBody ResponseEntity updateBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasBoard cv = graphServiceImpl.updateBoard(board);
        responseJson.put("success", true);
        responseJson.put("board", cv);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @PostMapping(value = "folder/update")
    public @ResponseBody ResponseEntity updateFolder(@RequestBody Map folder) {
        HashMap<String, Object> responseJson = new HashMap();
        CanvasFolder canvasFolder = graphServiceImpl.updateFolder(folder);
        responseJson.put("success", true);
        responseJson.put("folder", canvasFolder);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Updates existing nodes, returns the ids the service reports, then bumps the version.
     * Failures use the same 200-with-"error" pattern as saveNode.
     */
    @PostMapping(value = "/node/update/{boardId}")
    public @ResponseBody ResponseEntity updateNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            HashMap<String, Object> params = new HashMap();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            List nodeId = graphServiceImpl.updateNode(params);
            responseJson.put("success", true);
            responseJson.put("nodeId", nodeId);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
            if (boardVersion != null) {
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    /**
     * Public variant of updateNode, with the tenant and external user name added to params and to
     * the version bump.
     */
    @PostMapping(value = "/public_share/node/update/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity updateNodePublicShare(@RequestBody List<Map> nodeList, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        try {
            HashMap<String, Object> params = new HashMap();
            params.put("boardId", boardId);
            params.put("items", nodeList);
            params.put("externalUserName", extUserName);
            params.put("tenant", tenant);
            List nodeId = graphServiceImpl.updateNode(params);
            responseJson.put("success", true);
            responseJson.put("nodeId", nodeId);
            Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
            if (boardVersion != null) {
                responseJson.put("boardVersion", boardVersion);
            }
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", e);
            return new ResponseEntity(responseJson, HttpStatus.OK);
        }
    }

    /**
     * The service's String result is placed under success as it is, so here success is not a
     * boolean; the board version is not bumped.
     */
    @PostMapping(value = "/node/update_template/{boardId}")
    public @ResponseBody ResponseEntity updateExistingNodes(@RequestBody List<Map> nodes, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", nodes);
        String success = graphServiceImpl.updateExistingNodes(params);
        responseJson.put("success", success);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Updates existing links and bumps the board version. Exceptions are not caught here.
     */
    @PostMapping(value = "/link/update/{boardId}")
    public @ResponseBody ResponseEntity updateLink(@RequestBody List<Map> linksList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        boolean isAnyLocked = false;
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", linksList);
        List linkId = graphServiceImpl.updateLink(params);
        responseJson.put("success", true);
        responseJson.put("linkId", linkId);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public variant of updateLink, with the tenant and external user name added to params and to
     * the version bump.
     */
    @PostMapping(value = "/public_share/link/update/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity updateLinkPublicShare(@RequestBody List<Map> linksList, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", linksList);
        params.put("externalUserName", extUserName);
        params.put("tenant", tenant);
        List linkId = graphServiceImpl.updateLink(params);
        responseJson.put("success", true);
        responseJson.put("linkId", linkId);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The String returned by the service is sent back as linkId; success is always true, and the
     * board version is not bumped.
     */
    @PostMapping(value = "/link/update_template/{boardId}")
    public @ResponseBody ResponseEntity updateExistingLinks(@RequestBody ArrayList<Object> links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", links);
        String linkId = graphServiceImpl.updateExistingLinks(params);
        responseJson.put("success", true);
        responseJson.put("linkId", linkId);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The parent folder id is passed along so the service can detach the folder from its parent;
     * the response holds only itemRemoved.
     */
    @DeleteMapping(value = "/delete/folder/{id}/{parentFolderId}")
    public @ResponseBody ResponseEntity removeFolder(@PathVariable String id, @PathVariable String parentFolderId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("itemRemoved", graphServiceImpl.removeFolder(id, parentFolderId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Same shape as removeFolder, but for a board inside the given parent folder.
     */
    @DeleteMapping(value = "/delete/board/{id}/{parentFolderId}")
    public @ResponseBody ResponseEntity removeBoard(@PathVariable String id, @PathVariable String parentFolderId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("itemRemoved", graphServiceImpl.removeBoard(id, parentFolderId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Responds with only itemRemoved, without a success key.
     */
    @DeleteMapping(value = "/delete/session-collab-board/{id}")
    public @ResponseBody ResponseEntity deleteSessionCollaborationBoard(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("itemRemoved", graphServiceImpl.deleteSessionCollaborationBoard(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The node list comes in the body of a DELETE request, so clients must send one; the version
     * is bumped after removal.
     */
    @DeleteMapping(value = "/delete/node/{boardId}")
    public @ResponseBody ResponseEntity removeNode(@RequestBody List<Map> nodeList, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", nodeList);
        responseJson.put("itemRemoved", graphServiceImpl.removeNode(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public variant of removeNode, with the tenant and external user name added to params and to
     * the version bump.
     */
    @DeleteMapping(value = "/public_share/delete/node/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity removeNodePublicShare(@RequestBody List<Map> nodeList, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", nodeList);
        params.put("externalUserName", extUserName);
        params.put("tenant", tenant);
        responseJson.put("itemRemoved", graphServiceImpl.removeNode(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Link counterpart of removeNode: the ids come in the DELETE body, and the version is bumped
     * afterwards.
     */
    @DeleteMapping(value = "/delete/link/{boardId}")
    public @ResponseBody ResponseEntity removeLink(@RequestBody List<Map> links, @PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", links);
        responseJson.put("itemRemoved", graphServiceImpl.removeLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, null);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public variant of removeLink, with the tenant and external user name added to params and to
     * the version bump.
     */
    @DeleteMapping(value = "/public_share/delete/link/{tenant}/{boardId}/{extUserName}")
    public @ResponseBody ResponseEntity removeLinkPublicShare(@RequestBody List<Map> links, @PathVariable String tenant, @PathVariable String boardId, @PathVariable String extUserName) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> params = new HashMap();
        params.put("boardId", boardId);
        params.put("items", links);
        params.put("externalUserName", extUserName);
        params.put("tenant", tenant);
        responseJson.put("itemRemoved", graphServiceImpl.removeLink(params));
        responseJson.put("success", true);
        Long boardVersion = graphServiceImpl.incrementBoardVersion(boardId, tenant);
        if (boardVersion != null) {
            responseJson.put("boardVersion", boardVersion);
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @DeleteMapping(value = "/delete/template/{id}")
    public @ResponseBody ResponseEntity removeTemplate(@PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("itemRemoved", graphServiceImpl.removeTemplate(id));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The thumbnail arrives as the raw request body string and is stored against the board id from
     * the path.
     */
    @PostMapping(value = "/board/thumbnail/{id}")
    public @ResponseBody ResponseEntity uploadBoardthumbnail(@RequestBody String thumbnailData, @PathVariable String id) {
        HashMap<String, Object> responseJson = new HashMap();
        String boardId = graphServiceImpl.addThumbnailPath(thumbnailData, id);
        responseJson.put("success", true);
        responseJson.put("boardId", boardId);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The raw body string goes to the service, and the returned storage path is sent back for the
     * client to reference.
     */
    @PostMapping(value = "/board/uploadImage")
    public @ResponseBody ResponseEntity uploadImageToS3(@RequestBody String data) {
        HashMap<String, Object> responseJson = new HashMap();
        String path = graphServiceImpl.uploadImageToS3(data);
        responseJson.put("success", true);
        responseJson.put("path", path);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Parses a query string by hand. Everything after the first "?" is split on "&" into
     * name=value pairs. For example, "/graphx/board/public_share/root?token=abc" gives
     * {token=abc}, so the result for name token is "abc". Guava's map splitter throws
     * IllegalArgumentException for a pair without "=" or a repeated name, and a missing name
     * returns null.
     */
    private String getParam(String url, String name) {
        // With no "?" in the URL, indexOf returns -1, so the substring starts at 0 and the whole
        // URL is parsed as parameters.
        String params = url.substring(url.indexOf("?") + 1, url.length());
        Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
        return split.get(name);
    }

    @RequestMapping(value = "/mark-favorite", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity markFavorite(@RequestBody Map data) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("board", graphServiceImpl.markBoardFavorite(data));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * The service's result for the lock toggle is returned under board.
     */
    @RequestMapping(value = "/lock-board/{boardId}", method = RequestMethod.POST)
    public ResponseEntity<Object> lockUnLockBoard(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("board", graphServiceImpl.lockUnlockBoard(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * This state change is reachable by GET; the service's result is returned under board.
     */
    @RequestMapping(value = "/archive-board/{boardId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity archiveUnarchiveBoard(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("board", graphServiceImpl.archiveUnarchiveBoard(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Returns the copy the service created, under board.
     */
    @RequestMapping(value = "/board/duplicate", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity duplicateBoard(@RequestBody Map board) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("board", graphServiceImpl.duplicateBoard(board));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * On failure the error is logged and the method returns null, so the client receives no body.
     */
    @RequestMapping(value = "/template/duplicate", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity duplicateTemplate(@RequestBody Map template) {
        try {
            HashMap<String, Object> responseJson = new HashMap();
            responseJson.put("template", graphServiceImpl.duplicateTemplate(template));
            return new ResponseEntity(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @RequestMapping(value = "/profile/", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity getUser() {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("user", graphServiceImpl.getLoggedInUser());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Public profile lookup that also returns the caller's access roles, which the private
     * /profile/ route leaves out.
     */
    @RequestMapping(value = "/public_share/profile", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity getUserInfo() {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("user", graphServiceImpl.getLoggedInUser());
        responseJson.put("userAccessRoles", graphServiceImpl.getLoggedInUserAccessRoles());
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/note/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity saveNote(@RequestBody Map data) {
        HashMap<String, Object> responseJson = new HashMap();
        responseJson.put("note", graphServiceImpl.saveNote(data));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * A read mapped to POST that returns the board's note.
     */
    @RequestMapping(value = "/note/{boardId}", method = RequestMethod.POST)
    public ResponseEntity<Object> getNote(@PathVariable String boardId) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("note", graphServiceImpl.getNote(boardId));
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    /**
     * Accepts a multipart part named "file" and returns the stored file id as a plain-text body,
     * or a 500 with the error message.
     */
    @PostMapping(value = "/public_share/upload-image")
    public ResponseEntity<String> uploadImage(@RequestParam("file") MultipartFile file) {
        try {
            String fileId = attachmentService.uploadImage(file);
            LOGGER.debug("Upload image file: {}", fileId);
            return ResponseEntity.ok(fileId);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(500).body("Upload failed: " + e.getMessage());
        }
    }

    /**
     * Streams a stored image by its GridFS id; an unknown id gives 404.
     */
    @GetMapping(value = "/public_share/retrieve-image/{id}", produces = MediaType.IMAGE_JPEG_VALUE)
    public ResponseEntity<byte[]> retrieveImage(@PathVariable String id) {
        try {

            // The file record is found by _id through the config's template; its content is then
            // opened by filename through the injected gridFsTemplate.
            GridFSDBFile file = mongoConfig.gridFsTemplate().findOne(new Query(Criteria.where("_id").is(id)));

            if (file == null) {
                return ResponseEntity.notFound().build();
            }

            GridFsResource resource = gridFsTemplate.getResource(file.getFilename());
            DBObject metadata = ((GridFSFile) file).getMetaData();
            // png is the fallback when the upload metadata has no _contentType entry.
            String contentType = "image/png";
            if (metadata != null && metadata.get("_contentType") != null) {
                contentType = metadata.get("_contentType").toString();
            }

            // The whole image is read into memory, and try-with-resources closes the stream even
            // if the read throws.
            try (InputStream inputStream = resource.getInputStream()) {
                return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType))
                    .body(IOUtils.toByteArray(inputStream));
            }
        } catch (Exception e) {
            // Every failure is logged only at debug level and answered with 404.
            LOGGER.debug(StringUtils.getTraceString(e));
            ResponseEntity.status(500).body("Retreival failed: " + e.getMessage());
            return ResponseEntity.notFound().build();
        }
    }
}
