/*
 * Exposes read-only version 1 REST endpoints under /api/v1 for objectives, objective groups,
 * items, sprints, teams, statuses, boards, collections, risk registers, risks and dependencies.
 * Each handler pulls path and query values from the request, normalises them, and passes them to
 * APIService, RiskAPIService or DependencyAPIService. Most handlers then choose the status from
 * the returned map with one rule: no Data with errorMessages gives 404, no Data with error gives
 * 500, and anything else gives 200. The objective handlers first turn a type path segment into a
 * board id, with -1 standing for company-level objectives. Every handler catches exceptions, so a
 * failure comes back as a JSON error body.
 */
package com.bradevan.safe.controller.api;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.DependencyAPIService;
import com.bradevan.safe.service.RiskAPIService;
import com.bradevan.safe.utils.PropertyValidator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API Controller for Items.
 * Provides endpoints for:
 * - Objectives and Objective Groups
 * - Boards and Collections
 * - Risks and Risk Registers
 * - Dependencies
 * 
 * The API documentation describes authentication via Basic Auth header: {email}:{apiKey} base64 encoded
 */
@RestController
@RequestMapping("/api/v1")
@Api(tags = "Kendis Items API V1", description = "Version 1 of Kendis Items Management REST API - Objectives, Boards, Collections, and Dependencies")
public class ItemV1ApiController extends ApiV1Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemV1ApiController.class);

    /**
     * DEFAULT_PAGE_LIMIT and MAX_PAGE_LIMIT are equal. A request that omits pageLimit therefore
     * gets the largest page allowed, and validatePageLimit can swap 0 for the default without
     * going over the cap. Changing one constant without the other decides whether the default can
     * be larger than the cap.
     */
    private static final int DEFAULT_PAGE_LIMIT = 50;
    private static final int MAX_PAGE_LIMIT = 50;
    /**
     * Used when startAt is missing or does not parse as an int. A supplied negative startAt is
     * never corrected in this class, so it reaches the services as given.
     */
    private static final int DEFAULT_START_AT = 0;

    /**
     * Used only by getObjectivesMeta, to turn a PI board path id into the id of that board's
     * session before the service call.
     */
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
    
    /**
     * Main collaborator of this controller: it resolves the calling UserApiKey from a request,
     * hashes raw API keys, and builds the objective, board, collection, item, sprint, team and
     * status responses that the handlers return.
     */
    @Autowired
    private APIService apiService;
    
    @Autowired
    private RiskAPIService riskAPIService;
    
    /**
     * Queried with hashed key values by the two authorization helpers and written by
     * decreaseDailyLimit, which saves the changed entity.
     */
    @Autowired
    private UserApiKeyRepository userApiKeyRepository;
    
    /**
     * Used by the risk endpoints to resolve a path value that can be either a register id or a
     * register key.
     */
    @Autowired
    private RiskRegisterRepository riskRegisterRepository;
    
    @Autowired
    private DependencyAPIService dependencyAPIService;
    /**
     * Compared with String.equals, so the match is case-sensitive: a scheme of "basic" or "BASIC"
     * is rejected.
     */
    private static final String AUTHORIZATION_SCHEME = "Basic";

    //##########################################/helpers ########################################################################

    private UserApiKey extractUserApiKeyFromHeader(String keyAuthorization){
        // Splits on a single space, so "Basic abc123" gives ["Basic", "abc123"]. The first word is
        // not compared with AUTHORIZATION_SCHEME here; only the number of parts is checked. A null
        // header throws NullPointerException at split.
        String [] keyAuthorizationSplit = keyAuthorization.split(" ");
        // Any other part count returns null instead of throwing. This covers a bare key with no
        // scheme, two spaces in a row ("Basic  abc" splits into three parts) and a value that
        // contains a space.
        if(keyAuthorizationSplit.length!=2)
            return null;
        // The raw key is hashed before the lookup, so the repository is queried by the hashed form
        // and the plain key never reaches the query.
        String apiKey = apiService.hashApiKey(keyAuthorizationSplit[1]);
        // Returns whatever the repository finds, or null. It does no revocation check;
        // validateAuthorization is the path that refuses revoked keys.
        return userApiKeyRepository.findByApiKey(apiKey);
    }
    /**
     * Builds a result map with a boolean "success" entry plus either a "reason" string or the
     * "userApiKey" entity. The checks run in a fixed order: map shape, then scheme, then hash and
     * lookup, then revocation. A bad scheme therefore fails before any hashing or repository
     * access.
     */
    private HashMap<String, Object> validateAuthorization(HashMap<String, String> authorization) {
        HashMap<String, Object> response  = new HashMap<>();
        // The map must hold exactly two entries. A map that has both scheme and apiKey plus a
        // third entry is rejected here, and so is a map with only one of them.
        if(!PropertyValidator.isValid(authorization) || authorization.size() !=2){
            response.put("success",  false);
            response.put("reason", "Invalid request, missing values.");
            return response;
        }
        // The constant is on the left of equals, so a map with no "scheme" entry fails this check
        // cleanly instead of throwing.
        if(!AUTHORIZATION_SCHEME.equals(authorization.get("scheme"))){
            response.put("success",  false);
            response.put("reason", "Invalid authorization scheme.");
            return response;
        }
        // Hashing mirrors extractUserApiKeyFromHeader, so both helpers look keys up in the same
        // stored form.
        String apiKey = apiService.hashApiKey(authorization.get("apiKey"));
        UserApiKey userApiKey = userApiKeyRepository.findByApiKey(apiKey);
        // A key that is not found gives a different reason text from a revoked key, so the caller
        // can tell the two cases apart.
        if(!PropertyValidator.isValid(userApiKey)){
            response.put("success",  false);
            response.put("reason", "Invalid api key");
            return response;

        }
        // A revoked key is found in the repository but still refused, so revocation has to be
        // checked after the lookup and cannot be merged into the not-found case.
        if(userApiKey.isRevoked()){
            response.put("success",  false);
            response.put("reason", "This API key has been revoked");
            return response;
        }
        // On success the entity is returned in the map, so the caller can use it without a second
        // repository lookup.
        response.put("success",  true);
        response.put("userApiKey", userApiKey);
        return response;
    }
    /**
     * Reads, decrements and saves in one step. For example, a limit of 3 is saved as 2. The code
     * sets no lower bound, so repeated calls keep going below zero.
     */
    private void decreaseDailyLimit(UserApiKey userApiKey) {
        userApiKey.setDailyLimit(userApiKey.getDailyLimit() - 1);
        userApiKeyRepository.save(userApiKey);
    }
//##########################################/Objectives ########################################################################

    @ApiOperation(tags = "Objectives",
            value = "Get objective by key",
            notes = "Retrieve detailed information about a specific objective using its key (e.g., OBJ-1). " +
                    "Supports optional field filtering to retrieve only specific attributes.")
    @ApiResponses(value = {@io.swagger.annotations.ApiResponse(code = 200, message = "Successfully retrieved objective"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Missing or invalid objectiveKey parameter"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Objective not found"),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Internal server error occurred")})
    @ApiImplicitParams({@io.swagger.annotations.ApiImplicitParam(name = "Authorization", 
                    value = "Basic authentication header in format: Basic base64(email:apiKey)\\n" +
                            "Example: For email 'user@example.com' and API key 'abc123', encode 'user@example.com:abc123' in base64 and use 'Basic <encoded_value>'\\n" +
                            "Get your API key from user profile",
                    required = true,
                    dataType = "string",
                    paramType = "header"),
            @ApiImplicitParam(name = "objectiveKey", example = "OBJ-1", 
                    value = "Objective key identifier (e.g., OBJ-1, OBJ-234)", 
                    required = true, 
                    dataType = "string", 
                    paramType = "query"),
            @ApiImplicitParam(name = "fields", example = "key, title, bvPlan, bvActual, completion",
                    value = "Comma-separated list of fields to include in response. " +
                            "Available fields: key, title, bvPlan, bvActual, completion, startDate, status, " +
                            "description, linkedItems, Responsible, KR, groupName. " +
                            "Pass 'all' to retrieve all fields.",
                    required = false, 
                    dataType = "string", 
                    paramType = "query")
    })
    @RequestMapping(method = RequestMethod.GET, value = "/objective", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getObjectivebyKey(HttpServletRequest request) {
        // Created before the try block so both catch blocks have a map to fill. On the normal path
        // the service's map replaces it at the call below.
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            LOGGER.debug("getObjectivebyKey called with key: {}", request.getParameter("objectiveKey"));
            
            // Validate required parameter
            if (!PropertyValidator.isValid(request.getParameter("objectiveKey"))) {
                // A missing or invalid key returns 400 before any service call. The message goes
                // under errorMessages, the same key the service uses for not-found.
                responseJson.put("errorMessages", "Missing required parameter: objectiveKey");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            String objectiveKey = request.getParameter("objectiveKey");
            String fields = request.getParameter("fields");
            // expand is not among the documented parameters but is still read and forwarded, along
            // with fields, unchanged.
            String expand = request.getParameter("expand");
            
            // The returned map becomes the response body as is. Its Data, errorMessages and error
            // keys are what the status checks below read.
            responseJson = apiService.getIndividualObjectiveByObjectiveKey(objectiveKey, fields, expand);
            
            // Status rule shared by most handlers. {"errorMessages": "..."} with no Data gives
            // 404, {"error": "..."} with no Data gives 500, and a map with valid Data gives 200
            // even if error keys are also present. A map with none of these keys also falls
            // through to 200.
            if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
            } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
        } catch (KendisException e) {
            // A KendisException becomes 400 and its message is sent to the client under
            // errorMessages. If the service threw it, responseJson is still the local map, so the
            // body holds only that message.
            LOGGER.error("KendisException while fetching objective by key: {}", e.getMessage(), e);
            responseJson.put("errorMessages", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            // Any other exception sends only a fixed generic message; the detail goes to the log
            // alone.
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching objective by key", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Lists objectives for one of four type segments, with optional id, fields, expand and paging.
     * The type is resolved to a board id first, and paging is normalised through parseIntParameter
     * and validatePageLimit. The request is then sent to one of two service methods, depending on
     * whether the type was a PI board.
     */
    @ApiOperation(tags = "Objectives",
            value = "Get list of objectives by type",
            notes = "Retrieve a paginated list of objectives by type (company-level, PI board, collection, or batches). " +
                    "Supports optional field selection and pagination with default page limit of 50 (maximum 50).")
    @ApiResponses(value = {@io.swagger.annotations.ApiResponse(code = 200, message = "Successfully retrieved objectives"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Invalid type or missing required ID parameter"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "No objectives found"),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Internal server error occurred")})
    @ApiImplicitParams({@io.swagger.annotations.ApiImplicitParam(name = "Authorization", 
                    value = "Basic authentication header in format: Basic base64(email:apiKey)\\n" +
                            "Example: For email 'user@example.com' and API key 'abc123', encode 'user@example.com:abc123' in base64 and use 'Basic <encoded_value>'\\n" +
                            "Get your API key from user profile",
                    required = true,
                    dataType = "string",
                    paramType = "header"),
            @io.swagger.annotations.ApiImplicitParam(name = "fields", example = "key, title, bvPlan, bvActual, completion",
                    value = "Comma-separated list of fields to include. " +
                            "Available: key, title, bvPlan, bvActual, completion, startDate, status, description, " +
                            "linkedItems, Responsible, KR, groupName. Pass 'all' for all fields.",
                    required = false, 
                    dataType = "string", 
                    paramType = "query"),
            @ApiImplicitParam(name = "startAt", example = "0", 
                    value = "Pagination offset - index of first item to return. Default is 0.", 
                    required = false, 
                    dataType = "int", 
                    paramType = "query"),
            @ApiImplicitParam(name = "pageLimit", example = "50", 
                    value = "Number of objectives per page. Default is 50, maximum is 50.", 
                    required = false, 
                    dataType = "int", 
                    paramType = "query")
    })
    @RequestMapping(method = RequestMethod.GET, path = {"{type}/objectives", "{type}/objectives/{id}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getAllglobalObjectives(@ApiParam(name = "type", example = ""
            , allowMultiple = false, allowableValues = "companylevel,piboard,collection,batches"
            , type = "String", value = "type of objectives like piboard or companylevel", required = true) @PathVariable("type") String type,
                                                  @ApiParam(name = "id", example = ""
                                                          , allowMultiple = false, type = "String"
                                                          , value = "For Company Level Objectives : noting \n  For PI Board Objectives : piBoardId \n " +
                                                          " For Collection Objectives : collectionId \n  For Batches Objectives : batchesId ", required = false) @PathVariable("id") Optional<String> id
            , HttpServletRequest request
    ) {
        // Local fallback body, filled only on the validation and exception paths. A successful
        // service call replaces it.
        Map<String, Object> responseJson = new HashMap<String,Object>();
        try {
            LOGGER.debug("getAllglobalObjectives called with type: {}, id: {}", type, id.orElse("none"));
            
            // Starts empty. If no branch below matches, boardId keeps this value and the isValid
            // check after the branches decides the outcome.
            String boardId = "";
            boolean isPiBoard = false;

            // Determine board ID based on type
            if(type.equals(EnumKendis.PI_BORAD.getCode()) && id.isPresent()){
                boardId = id.get();
                isPiBoard = true;
            }else if(type.equals(EnumKendis.COLLECTION.getCode()) || type.equals(EnumKendis.BATCHES.getCode())){
                boardId = id.get();
            }else if (type.equals(EnumKendis.COMPANY_LEVEL.getCode())) {
                // -1 stands for company-level objectives. Any id sent with this type is ignored.
                boardId = "-1";
            }

            // Unknown type strings and piboard without an id both reach this check and return 400.
            if (!PropertyValidator.isValid(boardId)) {
                responseJson.put("errorMessages", "Invalid objective type or missing required ID parameter");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }

            // Parse pagination parameters
            int startAt = parseIntParameter(request.getParameter("startAt"), DEFAULT_START_AT);
            // Same parsing as startAt. For example "abc" gives 50, "" gives 50 and "20" gives 20.
            int pageLimit = parseIntParameter(request.getParameter("pageLimit"), DEFAULT_PAGE_LIMIT);
            // Normalises the parsed limit, so -20 becomes 20, 80 becomes 50 and 0 becomes 50.
            pageLimit = validatePageLimit(pageLimit);

            String fields = request.getParameter("fields");
            String expand = request.getParameter("expand");

            // PI board ids go to the active-session-board lookup. All other types share
            // getAllglobalObjectives and are told apart only by boardId.
            if (isPiBoard) {
                responseJson = apiService.getObjectivesByActiveSessionBoardId(boardId, fields, expand, startAt, pageLimit);
            } else {
                // isPiBoard is always false on this branch, because the true case took the branch
                // above.
                responseJson = apiService.getAllglobalObjectives(boardId, isPiBoard, fields, expand, startAt, pageLimit);
            }

            if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
            } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
        } catch (KendisException e) {
            // Same KendisException handling as getObjectivebyKey: 400 with the message under
            // errorMessages.
            LOGGER.error("KendisException while fetching objectives: {}", e.getMessage(), e);
            responseJson.put("errorMessages", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching objectives by type", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns objective groups by groupKey for a type segment. It uses the same type-to-board
     * resolution as the objectives listing, but it reads no paging values and has no separate
     * KendisException branch, so every exception here becomes 500.
     */
    @ApiOperation(tags = "Objectives",  value = "Get List of Objective Groups", notes = "Retrieve details of objective groups by sending the name of group in the url and the type of objective.")
    @io.swagger.annotations.ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "Successfully retrieved"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "Please check your url"),
            @io.swagger.annotations.ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
    @ApiImplicitParams({
            @io.swagger.annotations.ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"),
            @ApiImplicitParam(name = "fields", example = "key, title, bvPlan, bvActual, completion", value = "You can retrieve objective groups with specific fields by passing fields given below, \n key, title, bvPlan, bvActual, completion, startDate, pageLimit, status, description, linkedItems, Responsible, KR, groupName \n OR \n  To get all fields please pass [all or nothing]", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "groupKey",  example = "Team 1", value = "You can retrieve objective groups by passing groups name. \n For example \n Team 1,Custom Objective 1", required = true, dataType = "string", paramType = "query")
    })
    @RequestMapping(method = RequestMethod.GET, path = {"{type}/objectivegroups","{type}/objectivegroups/{id}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getAllglobalObjectivesByGroups(@ApiParam(name = "type", example = ""
            , allowMultiple = false, allowableValues = "companylevel,piboard,collection,batches"
            , type = "String", value = "type of objectives", required = true) @PathVariable("type") String type,
                                                          @ApiParam(name = "id", example = ""
                                                                  , allowMultiple = false, type = "String"
                                                                  , value = "For Company Level Objectives : noting \n  For PI Board Objectives : piBoardId \n " +
                                                                  " For Collection Objectives : collectionId \n  For Batches Objectives : batchesId ", required = false) @PathVariable("id") Optional<String> id
            , HttpServletRequest request
    ) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {

            // Same resolution as the objectives listing. Collection or batches without an id
            // throws at id.get() and ends in the generic 500.
            String boardId = "";
            boolean isPiBoard = false;
            if(type.equals(EnumKendis.PI_BORAD.getCode()) && id.isPresent()){
                boardId = id.get();
                isPiBoard =true;
            }else if(type.equals(EnumKendis.COLLECTION.getCode()) || type.equals(EnumKendis.BATCHES.getCode())){
                boardId = id.get();
            }else if (type.equals(EnumKendis.COMPANY_LEVEL.getCode())) {
                boardId = "-1"; // means global objectives
            }
            if (PropertyValidator.isValid(boardId)) {
                if(isPiBoard){
                    // groupKey is not checked here. If it is absent, null is forwarded and the
                    // service decides the outcome.
                    responseJson = apiService.getGroupObjectiveByGroupNameAndActiveSessionBoardId(request.getParameter("groupKey"), boardId ,request.getParameter("fields"), request.getParameter("expand"));
                }else{
                    // isPiBoard is always false on this branch, because the PI board case took the
                    // call above.
                    responseJson = apiService.getAllglobalAndOtherGroupObjectiveByGroupName(request.getParameter("groupKey"), boardId ,request.getParameter("fields"), request.getParameter("expand"),isPiBoard);
                }

                if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
                    return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
                } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
                    return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
                } else {
                    return new ResponseEntity<>(responseJson, HttpStatus.OK);
                }
            } else {
                // Reached for an unknown type or for piboard without an id. Both get this 400
                // message.
                responseJson.put("errorMessages", "please send a valid objective type ");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }

        } catch (Exception e) {
            // Catches every exception, KendisException included, and returns 500 with the generic
            // message.
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching team objectice by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

/**
 * Returns titles or keys of group objectives, objectives and key results for a type. Its
 * resolution differs from the other objective handlers: a PI board id is swapped for its session
 * id, batches is allowed only without an id, and a type that resolves to nothing returns 422.
 */
@ApiOperation(tags = "Objectives",  value = "Get List of Group Objectives, objectives and key results title or keys", notes = "Retrieve title or key of group objective, objectives and key results by sending the type of objectives in the url and id if it's not global.")
@io.swagger.annotations.ApiResponses(value = {
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successfully retrieved."),
        @io.swagger.annotations.ApiResponse(code = 400, message = "Please check your url"),
        @io.swagger.annotations.ApiResponse(code = 404, message = "No data found againest the given type and id's."),
        @io.swagger.annotations.ApiResponse(code = 422, message = "Please send type correctly."),
        @io.swagger.annotations.ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
@ApiImplicitParams(
        @io.swagger.annotations.ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"))
@RequestMapping(method = RequestMethod.GET, path = {"{type}/objectivesmeta","{type}/objectivesmeta/{id}"}, produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody
ResponseEntity<Object> getObjectivesMeta(@ApiParam(name = "type", example = ""
        , allowMultiple = false, allowableValues = "companylevel,piboard,collection,batches"
        , type = "String", value = "type of objectives", required = true) @PathVariable("type") String type,
                                              @ApiParam(name = "id", example = ""
                                                      , allowMultiple = false, type = "String"
                                                      , value = "For Company Level Objectives : noting \n  For PI Board Objectives : piBoardId \n " +
                                                      " For Collection Objectives : collectionId \n  For Batches Objectives : batchesId ", required = false) @PathVariable("id") Optional<String> id
) {
    // Local body; it stays empty on the 422 path.
    HashMap<String, Object> responseJson = new HashMap<>();
    try {
        String boardId = "";
        boolean isBatchesDataCalled = false;
        if(type.equals(EnumKendis.PI_BORAD.getCode()) && id.isPresent()){
            // The path id is a session board id. The board is loaded and its session's id is
            // passed on, so the service receives a session id rather than the board id. If the
            // lookup yields null, the chained getters throw NullPointerException and the catch
            // returns 500.
            SessionBoard activeSessionBoard= sessionBoardRepository.findOne(id.get());
            boardId = activeSessionBoard.getSession().getId();
        }
        else if (type.equals(EnumKendis.COLLECTION.getCode())){
            // The id is required. Without one, id.get() throws NoSuchElementException and the
            // request ends in 500.
            boardId = id.get();
        }else if (type.equals(EnumKendis.BATCHES.getCode()) && !id.isPresent() ){
            // This flag lets the batches request pass the check below even though boardId stays
            // empty.
            isBatchesDataCalled = true;
        }else if (type.equals(EnumKendis.COMPANY_LEVEL.getCode())){
            boardId = "-1"; // means global objectives
        }
        // Either a resolved board id or the batches flag is enough to call the service.
        if (PropertyValidator.isValid(boardId)|| isBatchesDataCalled) {
            // boardId is still the empty initial value when the batches flag is set; the flag
            // tells the service which case applies.
            responseJson = apiService.getObjectivesMeta( boardId , isBatchesDataCalled);


            if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
                return new ResponseEntity<>(responseJson,HttpStatus.NOT_FOUND);
            } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
        }else{
            // Returns 422 with an empty JSON object and no error message, for unknown types,
            // batches with an id, and piboard without an id.
            return new ResponseEntity<>(responseJson, HttpStatus.UNPROCESSABLE_ENTITY);
        }
    } catch (Exception e) {
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

    /**
     * Returns objective groups with their objectives and linked items for a board. The whole query
     * parameter map is forwarded, so boardId, completionType and additionalColumns are read by the
     * service, not here. The result is wrapped under a lowercase data key, and success is always
     * 200.
     */
    @ApiOperation(tags = "Objective Groups",  value = "Get List of Objective Groups", notes = "Retrieve details of objective group, objectives and linked items by sending the board id in url from api route '/boards' ")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved", responseContainer = "List"),
            @ApiResponse(code = 404, message = "No data is found againest the given parameters"),
            @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
    @ApiImplicitParams({
            @ApiImplicitParam(name = "boardId",value = "Any board id fetched from boards listing api route ", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "completionType",value = "completion type used in objective screen ", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "additionalColumns",value = "1 used for teams and sprints information of linked items", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header")
    })
    @RequestMapping(value = "/objective-groups", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getObjectiveJson(HttpServletRequest request) {
        // Unlike the objective handlers, the status is not derived from the body; only exceptions
        // change it.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            Map<String, String[]> params = request.getParameterMap();
            // The caller is resolved from the request and passed to the service along with the raw
            // parameter map.
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            List<Object> data = apiService.loadObjectiveJson(userApiKey, params);
            // The data key is added only when the list passes isValid, so an empty result comes
            // back as an empty object with 200.
            if (PropertyValidator.isValid(data))
                responseJson.put("data", data);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            responseJson.put("error", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching board meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

//##########################################/Program Board Screen (PI Board) API ########################################################################

    @RequestMapping(value = "/items", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getItemsJson(HttpServletRequest request, @RequestBody Map<String, Object> requestBody ) {
        // Accepts a JSON body for the item query and returns the service map unchanged with 200.
        // The body is not inspected, so no Data or error key changes the status.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            request.getParameterMap();
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            // The request body goes to the service exactly as the client sent it.
            responseJson = apiService.getItemsJson(userApiKey, requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            // KendisException becomes 500 with the message exposed, matching the other POST
            // handlers.
            responseJson.put("error", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching board meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * getTeamsJson serves /sprints. It shares getBoardTeamSprintJson with the /teams handler, and
     * the type value it writes into the body tells the service which list to build.
     */
    @RequestMapping(value = "/sprints", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getTeamsJson(HttpServletRequest request,
                                        @RequestBody Map<String, Object> requestBody) {
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            request.getParameterMap();
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            // Writes into the deserialized body map, replacing any type value the client sent. A
            // body asking for teams still gets sprints on this route.
            requestBody.put("type","sprints");
            List<Object> data = apiService.getBoardTeamSprintJson(userApiKey, requestBody);
            if (PropertyValidator.isValid(data))
                responseJson.put("data", data);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            responseJson.put("error", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching board meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * getSpritnsJson serves /teams. Apart from the type value, it is the same as the /sprints
     * handler.
     */
    @RequestMapping(value = "/teams", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getSpritnsJson(HttpServletRequest request,
                                         @RequestBody Map<String, Object> requestBody) {
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            request.getParameterMap();
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            // Replaces any client-supplied type with teams before delegating.
            requestBody.put("type","teams");
            List<Object> data = apiService.getBoardTeamSprintJson(userApiKey, requestBody);
            if (PropertyValidator.isValid(data))
                responseJson.put("data", data);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            responseJson.put("error", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching board meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same pattern as the sprint and team handlers, but it calls a separate service method that
     * returns a map. That map is wrapped under data only when it passes isValid.
     */
    @RequestMapping(value = "/statuses", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> getStatusesJson(HttpServletRequest request,
                                            @RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            request.getParameterMap();
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            // Written into the body even though this route has its own service method, so the
            // service still receives a type entry.
            requestBody.put("type", "statuses");
            Map data = apiService.getBoardStatusesJson(userApiKey, requestBody);
            if (PropertyValidator.isValid(data))
                responseJson.put("data", data);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            responseJson.put("error", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching board meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

/**
 * Returns board metadata for the calling user, optionally limited to the given collection ids. The
 * result is mapped to a status with the shared Data/errorMessages/error rule.
 */
@ApiOperation(tags = "Program Board",  value = "Get board metadata", notes = "Retrieve comprehensive metadata about boards including collections, states, and board information. " +
        "Optionally filter by collection IDs (comma-separated) to get boards from specific collections.")
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Successfully retrieved board metadata", responseContainer = "List"),
        @ApiResponse(code = 404, message = "No boards found"),
        @ApiResponse(code = 401, message = "Unauthorized - Invalid or missing API key"),
        @ApiResponse(code = 500, message = "Internal server error occurred")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", 
                value = "Basic authentication header in format: Basic base64(email:apiKey)\\n" +
                        "Example: For email 'user@example.com' and API key 'abc123', encode 'user@example.com:abc123' in base64 and use 'Basic <encoded_value>'\\n" +
                        "Get your API key from user profile",
                required = true,
                dataType = "string",
                paramType = "header"),
        @ApiImplicitParam(name = "collectionIds", example = "collection-id-1,collection-id-2", 
                value = "Comma-separated collection IDs to filter boards by specific collections. " +
                        "These IDs can be fetched from the '/collections' endpoint.",
                required = false, 
                dataType = "string", 
                paramType = "query")
})
@RequestMapping(value = "/boards", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody
ResponseEntity<Object> getBoardMeta(HttpServletRequest request) {
    HashMap<String, Object> responseJson = new HashMap<>();
    try {
        LOGGER.debug("getBoardMeta called with collectionIds: {}", request.getParameter("collectionIds"));
        
        // The caller is resolved before any metadata is read, so a failure to resolve the caller
        // goes through the catch blocks below.
        UserApiKey userApiKey = apiService.getUserFromRequest(request);
        // collectionIds is passed as the raw comma-separated string, or null when absent.
        // Splitting and filtering are left to the service.
        responseJson = apiService.getBoardMeta(userApiKey, request.getParameter("collectionIds"));
        
        if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
    } catch (KendisException e) {
        LOGGER.error("KendisException while fetching board metadata: {}", e.getMessage(), e);
        // Like the objective handlers, KendisException gives 400 with errorMessages, so a 404 from
        // the rule above and this 400 share a key but differ in status.
        responseJson.put("errorMessages", e.getMessage());
        return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    } catch (Exception e) {
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching board metadata", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}


    /**
     * Lists the board collections for the calling user. It follows the same resolve-caller,
     * call-service, map-status steps as getBoardMeta.
     */
    @ApiOperation(tags = "Collections",  value = "Get list of board collections", notes = "Retrieve all board collections (workspaces) for the authenticated user's company. " +
            "Collections are used to organize and group related boards together.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully retrieved collections"),
            @ApiResponse(code = 404, message = "No board collections found for the company"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid or missing API key"),
            @ApiResponse(code = 500, message = "Internal server error occurred")})
    @ApiImplicitParam(name = "Authorization", 
            value = "Basic authentication header in format: Basic base64(email:apiKey)\\n" +
                    "Example: For email 'user@example.com' and API key 'abc123', encode 'user@example.com:abc123' in base64 and use 'Basic <encoded_value>'\\n" +
                    "Get your API key from user profile",
            required = true,
            dataType = "string",
            paramType = "header")
    @RequestMapping(method = RequestMethod.GET, value = "/collections", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getWorkSpacesMeta(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            LOGGER.debug("getWorkSpacesMeta called");
            
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            // The resolved key entity is the only input the service receives; nothing from the
            // query is read.
            responseJson = apiService.getWorkSpaces(userApiKey);
            
            if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
            } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
                return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
        } catch (KendisException e) {
            LOGGER.error("KendisException while fetching collections: {}", e.getMessage(), e);
            // KendisException gives 400 with the message under errorMessages.
            responseJson.put("errorMessages", e.getMessage());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching collections", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

//##########################################/Risk and Risk Register API ########################################################################

@Deprecated
@ApiOperation(tags = "Risk And Risk Register (Deprecated)",  value = "Get List of Risk Register [DEPRECATED - Use V1 API]", 
        notes = "**DEPRECATED**: This endpoint is deprecated. Please migrate to V1 API: /api/v1/{companyPrefix}/risk-registers\n\n" +
                "Retrieve details of Risk Register from a start index and the page limit which user need to send and the page limit is not more then 50. " +
                "Start At and Page Limit is not always required as if user didn't send any of them in that case we use default value and the default value " +
                "for Start At is '0' and for Page Limit dafault value is '50' ")
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Successfully retrieved"),
        @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "fields", example = "key, title, id, createdBy, status", value = "You can retrieve risk register list with specific fields by passing fields given below, \n key,title,id,createdBy,status \n OR \n  To get all fields please pass 'all'", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"),
        @ApiImplicitParam(name = "startAt", example = "1", value = " Start At as a way to navigate through a long list of risk register and user can pass it's value.By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "10", value = " Page limit is like setting a boundary on how many risk register you want to see at once. It's like saying, 'I only want to see 10 (or any number you choose) things on a page. By default it is set to 50 and you can't pass a value higher then 50.", required = false, dataType = "int", paramType = "query")})
@RequestMapping(method = RequestMethod.GET, path = "/riskregister", produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody ResponseEntity<Object> getListOfRiskRegister(
        HttpServletRequest request) {
    // Lists risk registers with fields, expand and paging. Paging is parsed inline with isNumeric
    // instead of parseIntParameter and validatePageLimit, so the rules differ slightly from the
    // objectives listing.
    HashMap<String, Object> responseJson = new HashMap<>();
    try {

        int startAt = DEFAULT_START_AT;
        // isNumeric rejects null, "abc", "1.5" and values outside int range, and any of these
        // leaves startAt at 0. A negative startAt such as "-5" is accepted and passed on.
        if(isNumeric(request.getParameter("startAt")))
            startAt = Integer.parseInt(request.getParameter("startAt"));
        int pageLimit = DEFAULT_PAGE_LIMIT;
        // A negative limit is flipped, so "-20" becomes 20. Unlike validatePageLimit, "0" stays 0
        // here and is not replaced by the default.
        if(isNumeric(request.getParameter("pageLimit"))) {
            pageLimit = Integer.parseInt(request.getParameter("pageLimit"));
            if(pageLimit<0)
                pageLimit = Math.abs(pageLimit);
        }
        // The cap runs after the sign flip, so "-80" becomes 80 and then 50.
        if(pageLimit>MAX_PAGE_LIMIT)
            pageLimit = MAX_PAGE_LIMIT;
        // The service result is returned with 200 whatever it holds; there is no Data or error
        // check on this route.
        return new ResponseEntity<>(riskAPIService.getListOfRiskRegister(request.getParameter("fields"), request.getParameter("expand"), startAt, pageLimit), HttpStatus.OK);


    } catch (Exception e) {
        // Any exception becomes 500 with the generic message.
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }

}

/**
 * Lists the risks of one register, found by id or key, using the same inline paging as the
 * register listing.
 */
@Deprecated
@ApiOperation(tags = "Risk And Risk Register (Deprecated)",  value = "Get List of Risk [DEPRECATED - Use V1 API]", 
        notes = "**DEPRECATED**: This endpoint is deprecated. Please migrate to V1 API: /api/v1/{companyPrefix}/risk-registers/{registerIdOrKey}/risks\n\n" +
                "Retrieve details of Risk linked with specific risk register from a start index and the page limit which user need to send and the page limit is not more then 50. " +
                "Start At and Page Limit is not always required as if user didn't send any of them in that case we use default value and the default value " +
                "for Start At is '0' and for Page Limit dafault value is '50' ")
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Successfully retrieved"),
        @ApiResponse(code = 404, message = "No Risk Register Found with the given Id."),
        @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "fields", example = "title,id,createdBy,status,linkedItems", value = "You can retrieve risk register list with specific fields by passing fields given below, \n title,id,createdBy,status,linkedItems,boardTeams,boardSprints,impact,probability,raisedDate,resolutionDate,riskRegister,watcherList,responsible \n OR \n  To get all fields please pass 'all'", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"),
        @ApiImplicitParam(name = "startAt", example = "1", value = " Start At as a way to navigate through a long list of risk register and user can pass it's value.By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "10", value = " Page limit is like setting a boundary on how many risk register you want to see at once. It's like saying, 'I only want to see 10 (or any number you choose) things on a page. By default it is set to 50 and you can't pass a value higher then 50.", required = false, dataType = "int", paramType = "query")})
@RequestMapping(method = RequestMethod.GET, path = "{riskregisteridorkey}/risk", produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody ResponseEntity<Object> getListOfRiskLinkedWithRiskRegister(
        @ApiParam(name = "riskregisteridorkey", example = ""
                , allowMultiple = false, type = "String", value = "For Risk List please send the linked risk register Id", required = true) @PathVariable("riskregisteridorkey") String riskregisteridorkey,
        HttpServletRequest request) {
    HashMap<String, Object> responseJson = new HashMap<>();
    try {

        int startAt = DEFAULT_START_AT;
        // Same parsing as the register listing: a non-numeric startAt gives 0, and a negative one
        // is kept.
        if(isNumeric(request.getParameter("startAt")))
            startAt = Integer.parseInt(request.getParameter("startAt"));
        int pageLimit = DEFAULT_PAGE_LIMIT;
        // "-10" becomes 10, "0" stays 0, and values over 50 are capped after the flip.
        if(isNumeric(request.getParameter("pageLimit"))) {
            pageLimit = Integer.parseInt(request.getParameter("pageLimit"));
            if(pageLimit<0)
                pageLimit = Math.abs(pageLimit);
        }
        if(pageLimit>MAX_PAGE_LIMIT)
            pageLimit = MAX_PAGE_LIMIT;
        // The same path value is passed as both id and register key, so either form matches. The
        // register's own id, not the path value, is then passed to the service.
        RiskRegister linkedRiskRegister = riskRegisterRepository.findOneByIdOrRegisterKey(riskregisteridorkey, riskregisteridorkey);
        // A missing register returns 404 with an empty body. A found register returns the service
        // result with 200, unchecked.
        if (PropertyValidator.isValid(linkedRiskRegister))
            return new ResponseEntity<>(riskAPIService.getListOfRiskByRiskRegister(linkedRiskRegister.getId(), request.getParameter("fields"), request.getParameter("expand"), startAt, pageLimit), HttpStatus.OK);
        else
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
    } catch (Exception e) {
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

/**
 * Returns the risk register linked to a board, with its risks. It reads only fields and expand,
 * and maps the service map to a status with the shared rule.
 */
@Deprecated
@ApiOperation(tags = "Risk And Risk Register (Deprecated)",  value = "Get Risk Register by Board [DEPRECATED - Use V1 API]", 
        notes = "**DEPRECATED**: This endpoint is deprecated. Please migrate to V1 API: /api/v1/{companyPrefix}/boards/{boardId}/risk-register\n\n" +
                "Retrieve details of Risk linked with specific risk register from a start index and the page limit which user need to send and the page limit is not more then 50. " +
                "Start At and Page Limit is not always required as if user didn't send any of them in that case we use default value and the default value " +
                "for Start At is '0' and for Page Limit dafault value is '50' ")
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Successfully retrieved"),
        @ApiResponse(code = 404, message = "No Risk Register Found with the given Id."),
        @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "fields", example = "title, id, createdBy, status, linkedItems", value = "You can retrieve risk register list with specific fields by passing fields given below, \n title, id, createdBy, status, linkedItems, boardTeams, boardSprints, impact, probability, raisedDate, resolutionDate, riskRegister, watcherList, responsible \n OR \n  To get all fields please pass 'all'", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header")
})
@RequestMapping(method = RequestMethod.GET, path = "/{boardid}/riskregister", produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody ResponseEntity<Object> getRiskRegisterAndRiskByBoardId(
        @ApiParam(name = "boardid", example = ""
                , allowMultiple = false, type = "String", value = "For Risk list and linked Risk Register please send the linked board Id", required = true) @PathVariable("boardid") String boardid,
        HttpServletRequest request) {
    HashMap<String,Object> responseJson = new HashMap<>();
    try {
        // The board id from the path is passed as is; the service decides what counts as not found
        // by filling errorMessages.
        responseJson = riskAPIService.getRiskRegisterLinkToTheBoard(boardid, request.getParameter("fields"), request.getParameter("expand"));
        if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("errorMessages"))) {
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        } else if (!PropertyValidator.isValid(responseJson.get("Data")) && PropertyValidator.isValid(responseJson.get("error"))) {
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
    } catch (Exception e) {
        // Any exception becomes 500 with the generic message.
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }

}

/**
 * Lists the boards linked to a register, found by id or key, using the inline paging rules of the
 * other risk handlers.
 */
@ApiOperation(tags = "Risk And Risk Register",  value = "Get List of Linked Boards ", notes = "Retrieve details of Risk linked with specific risk register from a start index and the page limit which user need to send and the page limit is not more then 50. Start At and Page Limit is not always required as if user didn't send any of them in that case we use default value and the default value for Start At is '0' and for Page Limit dafault value is '50' ")
@ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully retrieved"), @ApiResponse(code = 404, message = "No Risk Register Found with the given Id."),  @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"),
        @ApiImplicitParam(name = "startAt", example = "1", value = " Start At as a way to navigate through a long list of risk register and user can pass it's value.By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
        @ApiImplicitParam(name = "pageLimit", example = "10", value = " Page limit is like setting a boundary on how many risk register you want to see at once. It's like saying, 'I only want to see 10 (or any number you choose) things on a page. By default it is set to 50 and you can't pass a value higher then 50.", required = false, dataType = "int", paramType = "query")})
    @RequestMapping(method = RequestMethod.GET, path = "/{riskregisteridorkey}/boards", produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody ResponseEntity<Object> getLikeBoardByRiskRegister(
        @ApiParam(name = "riskregisteridorkey", example = "" , allowMultiple = false, type = "String", value = "For board list linked to Risk Register please send the Risk Register Id", required = true) @PathVariable("riskregisteridorkey") String riskregisteridorkey,
        HttpServletRequest request) {

    HashMap<String, Object> responseJson = new HashMap<>();
    try {
        int startAt = DEFAULT_START_AT;
        // A non-numeric or missing startAt gives 0; a negative one passes through unchanged.
        if(isNumeric(request.getParameter("startAt")))
            startAt = Integer.parseInt(request.getParameter("startAt"));
        int pageLimit = DEFAULT_PAGE_LIMIT;
        // Negative limits are flipped, 0 is kept, and anything over 50 is capped below.
        if(isNumeric(request.getParameter("pageLimit"))) {
            pageLimit = Integer.parseInt(request.getParameter("pageLimit"));
            if(pageLimit<0)
                pageLimit = Math.abs(pageLimit);
        }
        if(pageLimit>MAX_PAGE_LIMIT)
            pageLimit = MAX_PAGE_LIMIT;
        // The value matches either the id or the register key, and only the found register's id is
        // passed to the service.
        RiskRegister linkedRiskRegister = riskRegisterRepository.findOneByIdOrRegisterKey(riskregisteridorkey, riskregisteridorkey);


        if (PropertyValidator.isValid(linkedRiskRegister)) {
            return new ResponseEntity<>(riskAPIService.getRiskRegisterLinkedBoards(linkedRiskRegister.getId(),startAt, pageLimit), HttpStatus.OK);
        }

        // Unlike the risk-list handler, a missing register here returns 404 with an errorMessages
        // text.
        responseJson.put("errorMessages", "No risk Register found with the given id.");
        return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
    } catch (Exception e) {
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

        /**
         * Returns a single risk by id. Only fields and expand are read from the query, and the
         * service result is always sent with 200.
         */
        @ApiOperation(tags = "Risk And Risk Register",  value = "Get Risk By Id", notes = "Retrieve details of Risk linked with specific risk register from a start index and the page limit which user need to send and the page limit is not more then 50. Start At and Page Limit is not always required as if user didn't send any of them in that case we use default value and the default value for Start At is '0' and for Page Limit dafault value is '50' ")
        @ApiResponses(value = {@ApiResponse(code = 200, message = "Successfully retrieved"), @ApiResponse(code = 500, message = "Some server error occurred during fetching data")})
        @ApiImplicitParams({
                @ApiImplicitParam(name = "fields", example = "title, id, createdBy, status, linkedItems", value = "You can retrieve risk register list with specific fields by passing fields given below, \n title, id, createdBy, status, linkedItems, boardTeams, boardSprints, impact, probability, raisedDate, resolutionDate, riskRegister, watcherList, responsible \n OR \n  To get all fields please pass 'all'", required = false, dataType = "string", paramType = "query"),
                @ApiImplicitParam(name = "Authorization", value = "Bearer {token} \n Get your token/Api Key form user profile ", paramType = "header"),
                @ApiImplicitParam(name = "startAt", example = "1", value = " Start At as a way to navigate through a long list of risk register and user can pass it's value.By default it is set to '0'", required = false, dataType = "int", paramType = "query"),
                @ApiImplicitParam(name = "pageLimit", example = "10", value = " Page limit is like setting a boundary on how many risk register you want to see at once. It's like saying, 'I only want to see 10 (or any number you choose) things on a page. By default it is set to 50 and you can't pass a value higher then 50.", required = false, dataType = "int", paramType = "query")
        })
    @RequestMapping(method = RequestMethod.GET, path = "/risk/{riskid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getRiskByRiskId(
            @ApiParam(name = "riskid", example = ""
                    , allowMultiple = false, type = "String", value = "For Risk please send the risk Id", required = true) @PathVariable("riskid") String riskid,
            HttpServletRequest request) {

        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            // The status does not depend on the returned content; only an exception gives 500.
            return new ResponseEntity<>(riskAPIService.getRiskById(riskid, request.getParameter("fields"), request.getParameter("expand")), HttpStatus.OK);
        } catch (Exception e) {
            responseJson.put("error", "There are some issues in fetching data.");
            LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

/**
 * Returns dependencies for a program board id, with fields and expand forwarded. The service
 * result is sent with 200 unchanged, and any exception becomes 500.
 */
@RequestMapping(method = RequestMethod.GET, path = "/dependencies/{programboardid}", produces = MediaType.APPLICATION_JSON_VALUE)
public @ResponseBody ResponseEntity<Object> getDependenciesByProgramBoardId(@PathVariable("programboardid") String programboardid, HttpServletRequest request) {
    HashMap<String, Object> responseJson = new HashMap<>();
    try {

        // The path value goes straight to the service with no lookup or check in this handler.
        return new ResponseEntity<>(dependencyAPIService.getSessionDependencies(programboardid,request.getParameter("fields"), request.getParameter("expand")), HttpStatus.OK);


    } catch (Exception e) {
        responseJson.put("error", "There are some issues in fetching data.");
        LOGGER.error("Error occurred while fetching work spaces meta by api key -> ", e);
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
    /**
     * Helper for parsing integer parameters safely.
     */
    private int parseIntParameter(String value, int defaultValue) {
        // A null or blank value returns the default without parsing. " 20" passes the blank check,
        // but Integer.parseInt(" 20") throws, so it also falls back to the default.
        if (value != null && !value.trim().isEmpty()) {
            try {
                // The parsed value is not range-checked, so "-20" comes back as -20;
                // validatePageLimit then fixes the sign for page limits.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // A bad value is logged at warn level and replaced with the default instead of
                // failing the request. For example "abc" with default 50 returns 50.
                LOGGER.warn("Invalid integer parameter value: {}, using default: {}", value, defaultValue);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Helper for validating page limit parameter.
     */
    private int validatePageLimit(int pageLimit) {
        // The sign is flipped first so the cap below sees the absolute value: -80 becomes 80 and
        // is then capped to 50.
        if (pageLimit < 0) {
            pageLimit = Math.abs(pageLimit);
        }
        // The cap is checked before the zero check. Both return a constant, so the order only
        // matters while the two constants differ.
        if (pageLimit > MAX_PAGE_LIMIT) {
            return MAX_PAGE_LIMIT;
        }
        // 0 is replaced by the default of 50. Because the default equals the cap, the result of
        // this method never exceeds MAX_PAGE_LIMIT in these cases.
        if (pageLimit == 0) {
            return DEFAULT_PAGE_LIMIT;
        }
        return pageLimit;
    }

    /**
     * Legacy helper for checking if string is numeric.
     */
    @Deprecated
    private boolean isNumeric(final String str) {
        // Returns true for any string Integer.parseInt accepts, including "-5" and "+5". It
        // returns false for null, "", "1.5" and "99999999999", which is past int range.
        if (str == null) {
            return false;
        }
        try {
            // The parsed value is thrown away, so the callers parse the same string a second time
            // after this check succeeds.
            Integer.parseInt(str);
            return true;
        } catch (final NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * GET /me takes no parameters and returns 200 with an empty body. The method performs no check
     * of its own, so a 200 only shows that the request reached this handler.
     */
    @ApiOperation(tags = "Authentication",  
            value = "Validate API authentication", 
            notes = "Test endpoint to validate API key and authentication. Returns 200 OK if authentication is valid.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Authentication valid"),
            @ApiResponse(code = 401, message = "Unauthorized - Invalid or missing API key")})
    @ApiImplicitParam(name = "Authorization", 
            value = "Basic authentication header in format: Basic base64(email:apiKey)\\n" +
                    "Example: For email 'user@example.com' and API key 'abc123', encode 'user@example.com:abc123' in base64 and use 'Basic <encoded_value>'\\n" +
                    "Get your API key from user profile",
            required = true,
            dataType = "string",
            paramType = "header")
    @GetMapping(value = "/me", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getMe() {
        LOGGER.debug("getMe authentication check called");
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
