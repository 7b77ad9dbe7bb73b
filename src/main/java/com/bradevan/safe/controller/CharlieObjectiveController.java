/*
 * Exposes the /charlie REST endpoints that turn request JSON into service request objects for AI
 * objective generation, objective descriptions and four kinds of single-objective rewrite, plus
 * preference storage, model listing and ALM description lookup. Every AI endpoint runs in the same
 * order: read the logged-in user, open a trace through langfuseService with board and company
 * metadata, validate the payload and copy it into a request VO, call charlieObjectiveService with
 * the trace id, map the returned VO into a response map, and close the trace with a success,
 * failure or error span. The ALM endpoint works differently. It loads the board session, checks
 * the tenant, then pulls Jira or TFS/ADO descriptions in batches and flattens rich text or HTML
 * into plain text capped at 500 characters. No per-request state lives in fields; everything is
 * held in locals, and the injected collaborators are shared by all requests.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.dto.AIPrefrencesDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.CharlieObjectiveService;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BusinessContextVO;
import com.bradevan.safe.vos.CharlieObjectiveDescriptionRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveDescriptionResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyToneRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveResponseVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this class as a REST controller under the /charlie prefix, so every mapping
 * below is relative to it and each return value is written straight into the response body.
 */
@RestController
@RequestMapping("/charlie")
public class CharlieObjectiveController {
   
    /**
     * Shared class logger. All timing lines use debug level, so they appear only when debug
     * logging is enabled for this class; failures use error level and the ALM summaries use info.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CharlieObjectiveController.class);
    
    /**
     * Performs every AI call and also owns preferences and model listing. Each AI method receives,
     * as its first argument, the trace id created in this controller.
     */
    @Autowired
    private CharlieObjectiveService charlieObjectiveService;
    
    /**
     * Opens a trace at the start of each AI endpoint through createTrace. It also records the
     * closing span, but only through logSuccessSpan, logFailureSpan and logErrorSpan.
     */
    @Autowired
    private LangfuseService langfuseService;

    /**
     * Used only by fetchAlmDescriptions, to load the board session whose ALM configuration decides
     * where descriptions come from.
     */
    @Autowired
    private SessionRepository sessionRepository;

    /**
     * Issues the GET against the TFS/ADO work-item API in fetchAdoDescriptions; Jira calls go
     * through static JiraUtils methods instead.
     */
    @Autowired
    private TFSUtils tfsUtils;

    /**
     * Passed through unchanged to JiraUtils.executeJiraPostRequest; the controller reads no
     * properties from it itself.
     */
    @Autowired
    private Environment env;
    
    /**
     * POST /charlie/objectives generates the requested number of objectives from a feature list
     * or, when generateFromFeatures is explicitly false, from free-text context alone. The body is
     * a raw map, so field types are checked only by the casts below. A value of the wrong JSON
     * type throws ClassCastException, which is handled by the catch block at the end.
     */
    @PostMapping("/objectives")
    public ResponseEntity<Map<String, Object>> createObjectiveWithCharlie(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Received Charlie objectives creation request - START");
        
        // Starts as null so the catch block can tell whether a trace was opened; every span helper
        // returns at once on a null id.
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            // Trace metadata is built and the trace opened before validation runs. A request
            // rejected below therefore still leaves a trace, but it gets no span, because the
            // early validation returns skip the span helpers.
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name and board description from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMap = (Map<String, Object>) requestPayload.get("business_context");
            // business_context is read twice: here only for trace labels, and again below for the
            // request VO. program_board_description reaches the trace only, since
            // extractBusinessContext never copies that key.
            if (bcMap != null) {
                if (bcMap.get("company_name") != null) {
                    traceMetadata.put("companyName", bcMap.get("company_name"));
                }

                if (bcMap.get("program_board_description") != null) {
                    traceMetadata.put("boardDescription", bcMap.get("program_board_description"));
                }
            }
            
            // Add endpoint, numOfObjectives, includeDescriptions and generateFromFeatures to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives");
            // These three values are recorded exactly as sent, including null for a missing key,
            // since HashMap accepts null values.
            traceMetadata.put("numObjectives", requestPayload.get("num_of_objectives"));
            traceMetadata.put("includeDescriptions", requestPayload.get("includeDescriptions"));
            traceMetadata.put("generateFromFeatures", requestPayload.get("generateFromFeatures"));

            // If createTrace throws, traceId stays null and the catch block logs no span.
            // Otherwise the returned id is echoed to the client as aiTraceId.
            traceId = langfuseService.createTrace("Charlie Objectives Generation", userId, traceMetadata);
            
            // Each phase is timed separately with stepStartTime and stepEndTime so the debug log
            // shows where the time goes. The service call is normally the only large figure.
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            List<String> features = (List<String>) requestPayload.get("features");
            // The cast needs the JSON number to arrive as an Integer. Jackson maps small whole
            // numbers to Integer, but a value such as 3.5 arrives as Double and the cast throws
            // into the catch block.
            Integer numObjectives = (Integer) requestPayload.get("num_of_objectives");
            String context = (String) requestPayload.get("context");
            String modelId = (String) requestPayload.get("modelId");
            // Boolean wrappers keep three states: true, false or absent (null). Only an explicit
            // false changes the validation rules below.
            Boolean includeDescriptions = (Boolean) requestPayload.get("includeDescriptions");
            Boolean generateFromFeatures = (Boolean) requestPayload.get("generateFromFeatures");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            LOGGER.debug("includeDescriptions from request: {}", includeDescriptions);
            LOGGER.debug("generateFromFeatures from request: {}", generateFromFeatures);
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            boolean allowEmptyFeatures = generateFromFeatures != null && !generateFromFeatures.booleanValue();
            if ((features == null || features.isEmpty()) && !allowEmptyFeatures) {
                return createErrorResponse("Features list is required and cannot be empty");
            }

            if (allowEmptyFeatures && (context == null || context.trim().isEmpty())) {
                return createErrorResponse("Additional guidance is required when generating objectives without features");
            }
            
            // Rejects a missing count, zero and negatives. There is no upper bound here, so any
            // positive count goes straight to the service.
            if (numObjectives == null || numObjectives <= 0) {
                return createErrorResponse("Number of objectives must be greater than 0");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveRequestVO request = new CharlieObjectiveRequestVO();
            // A null features list becomes an empty list and a null context becomes "", so the
            // service never gets null for these two, even in the featureless mode.
            request.setFeatures(features != null ? features : Collections.emptyList());
            request.setNum_of_objectives(numObjectives);
            request.setContext(context != null ? context : "");
            // modelId is set only when present, leaving the VO's own default otherwise. The other
            // AI endpoints call setModelId unconditionally, null included.
            if (modelId != null) {
                request.setModelId(modelId);
            }
            // Both flags are stored as received, so null reaches the service when the client left
            // a flag out.
            request.setIncludeDescriptions(includeDescriptions);
            request.setGenerateFromFeatures(generateFromFeatures);
            
            // Convert BusinessContext map to VO if provided
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                BusinessContextVO businessContext = extractBusinessContext(businessContextMap);
                request.setBusiness_context(businessContext);
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and business context extraction completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveResponseVO response = charlieObjectiveService.generateObjectives(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (generateObjectives) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map
            Map<String, Object> responseMap = new HashMap<>();
            // The body keeps the service's snake_case names and adds aiTraceId so the client can
            // point back at the trace. A null message becomes "".
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId",traceId);
            responseMap.put("message", response.getMessage() != null ? response.getMessage() : "");
            responseMap.put("num_of_created_objectives", response.getNum_of_created_objectives());
            responseMap.put("response", response.getResponse());
            responseMap.put("tokens_used", response.getTokens_used());
            responseMap.put("unlinked_features", response.getUnlinked_features());
            
            // Only include descriptions if available
            if (response.getDescriptions() != null) {
                responseMap.put("descriptions", response.getDescriptions());
                LOGGER.debug("Including {} descriptions in response", response.getDescriptions().size());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            // Total time runs from the first timestamp of the method, so it also includes trace
            // creation, not just the timed steps.
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // A failure reported by the service still returns the full response map, but with
            // status 500. The trace is then closed with a failure span that carries the service
            // message.
            if (response.isSuccess()) {
                LOGGER.debug("Successfully generated {} objectives using {} tokens", 
                    response.getNum_of_created_objectives(), response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                // The success span carries the created-objective count and token usage;
                // logSuccessSpan adds totalTimeMs to them.
                successMetadata.put("numObjectives", response.getNum_of_created_objectives());
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                LOGGER.error("Charlie AI service returned error: {}", response.getMessage());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getMessage(), null);
                
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            // The catch covers user-context lookup, casts, trace creation and the service call.
            // Its body comes from createErrorResponse, so a thrown exception gives the client the
            // same key set as a validation error, with the exception message appended.
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objectives request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Builds the error body for /charlie/objectives with the success-path keys present but zeroed
     * or null, so clients read the same keys either way. The status is always 400, and aiTraceId
     * and descriptions are absent.
     */
    private ResponseEntity<Map<String, Object>> createErrorResponse(String errorMessage) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("message", errorMessage);
        errorResponse.put("num_of_created_objectives", 0);
        errorResponse.put("response", null);
        errorResponse.put("tokens_used", 0);
        errorResponse.put("unlinked_features", null);
        
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }

    /**
     * GET /charlie/get-models returns the ResponseEntity the service builds, unchanged. Any
     * exception becomes a 500 whose body is only the exception message, as a plain string rather
     * than a map.
     */
    @GetMapping(value = "get-models")
    public ResponseEntity<Object> getModels() {
        try {
            return charlieObjectiveService.getModels();
        } catch (Exception e) {
            StringUtils.getTraceString(e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Helper method to extract BusinessContextVO from request payload map
     */
    @SuppressWarnings("unchecked")
    private BusinessContextVO extractBusinessContext(Map<String, Object> businessContextMap) {
        // Builds a fresh VO from the map; only keys present in the map are copied, so missing keys
        // keep the VO's defaults.
        BusinessContextVO businessContext = new BusinessContextVO();
        
        // containsKey rather than a null check means an explicit JSON null is copied onto the VO
        // as null. Each string value is cast, so a number or object under one of these keys throws
        // ClassCastException to the caller's catch.
        if (businessContextMap.containsKey("objective_type")) {
            businessContext.setObjective_type((String) businessContextMap.get("objective_type"));
        }
        if (businessContextMap.containsKey("objective_style")) {
            businessContext.setObjective_style((String) businessContextMap.get("objective_style"));
        }
        if (businessContextMap.containsKey("company_name")) {
            businessContext.setCompany_name((String) businessContextMap.get("company_name"));
        }
        if (businessContextMap.containsKey("pi_description")) {
            businessContext.setPi_description((String) businessContextMap.get("pi_description"));
        }
        if (businessContextMap.containsKey("team_description")) {
            businessContext.setTeam_description((String) businessContextMap.get("team_description"));
        }
        if (businessContextMap.containsKey("region")) {
            businessContext.setRegion((String) businessContextMap.get("region"));
        }
        if (businessContextMap.containsKey("target_users")) {
            // Because of generic erasure, the List<String> cast checks only that the value is a
            // List. Its elements are not type-checked here and could fail later, when they are
            // read as strings.
            businessContext.setTarget_users((List<String>) businessContextMap.get("target_users"));
        }
        if (businessContextMap.containsKey("business_focus")) {
            businessContext.setBusiness_focus((List<String>) businessContextMap.get("business_focus"));
        }
        if (businessContextMap.containsKey("tone")) {
            businessContext.setTone((List<String>) businessContextMap.get("tone"));
        }
        
        // The helper is shared by the generation endpoint and all four modify endpoints, so a key
        // added here reaches every one of them.
        return businessContext;
    }

    /**
     * Save AI objectives preferences for a user
     * @param aiPrefrencesDTO The preferences data
     * @return Success response
     */
    @PostMapping(value = "/objectives/preferences")
    public ResponseEntity<Map<String, Object>> saveObjectivePreferences(@RequestBody AIPrefrencesDTO aiPrefrencesDTO) {
        // POST /charlie/objectives/preferences returns the service's map as-is with status 200.
        // Any exception becomes a 400 body holding only success and message.
        LOGGER.debug("Received AI objectives preferences save request");
        try {
            Map<String, Object> response = charlieObjectiveService.saveObjectivePreferences(aiPrefrencesDTO);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error saving AI objectives preferences", e);
            return createPreferencesErrorResponse("Internal server error: " + e.getMessage());
        }
    }

    /**
     * Update AI objectives preferences for a user
     * @param aiPrefrencesDTO The preferences data
     * @return Success response
     */
    @PutMapping(value = "/objectives/preferences")
    public ResponseEntity<Map<String, Object>> updateObjectivePreferences(@RequestBody AIPrefrencesDTO aiPrefrencesDTO) {
        // Same contract as the save endpoint but delegating to updateObjectivePreferences. The DTO
        // reaches the service as deserialized, with no checks in this controller.
        LOGGER.debug("Received AI objectives preferences update request");
        try {
            Map<String, Object> response = charlieObjectiveService.updateObjectivePreferences(aiPrefrencesDTO);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error updating AI objectives preferences", e);
            return createPreferencesErrorResponse("Internal server error: " + e.getMessage());
        }
    }

    /**
     * Fetch AI objectives preferences for a user
     * @param sessionBoardId The session board ID
     * @return Preferences data
     */
    @GetMapping(value = "/objectives/preferences/{sessionBoardId}")
    public ResponseEntity<Map<String, Object>> getObjectivePreferences(@PathVariable String sessionBoardId) {
        // sessionBoardId comes from the path and goes to the service unchecked. The client sees
        // whatever map the service returns, or a 400 if it throws.
        LOGGER.debug("Received AI objectives preferences fetch request for sessionBoardId: {}", sessionBoardId);
        try {
            Map<String, Object> response = charlieObjectiveService.getObjectivePreferences(sessionBoardId);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error fetching AI objectives preferences", e);
            return createPreferencesErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Generate descriptions for existing objectives
     */
    @PostMapping("/objectives/descriptions")
    public ResponseEntity<Map<String, Object>> generateObjectiveDescriptions(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        // POST /charlie/objectives/descriptions writes descriptions for objectives the client
        // already has. objectives_dict maps each objective key to the list of feature strings
        // belonging to it.
        LOGGER.debug("⏱️ Received Charlie objective descriptions generation request - START");
        
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective Descriptions API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMapDesc = (Map<String, Object>) requestPayload.get("business_context");
            // Only company_name is taken for tracing here, whereas the generation endpoint also
            // records program_board_description.
            if (bcMapDesc != null && bcMapDesc.get("company_name") != null) {
                traceMetadata.put("companyName", bcMapDesc.get("company_name"));
            }
            
            // Add endpoint and number of objectives to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives/descriptions");
            // The dictionary is read for the trace count before it is validated. So numObjectives
            // is 0 when the dictionary is missing, and it counts raw entries, including ones
            // dropped later for null values.
            @SuppressWarnings("unchecked")
            Map<String, Object> objectivesDictMapForTrace = (Map<String, Object>) requestPayload.get("objectives_dict");
            traceMetadata.put("numObjectives", objectivesDictMapForTrace != null ? objectivesDictMapForTrace.size() : 0);

            traceId = langfuseService.createTrace("Charlie Objective Descriptions Generation", userId, traceMetadata);
            
            // The payload is read a second time for the request itself; this copy of
            // objectives_dict is the one that gets validated and converted.
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            String modelId = (String) requestPayload.get("modelId");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            // Extract objectives dictionary from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> objectivesDictMap = (Map<String, Object>) requestPayload.get("objectives_dict");
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            if (!PropertyValidator.isValid(objectivesDictMap) || objectivesDictMap.isEmpty()) {
                return createDescriptionErrorResponse("Objectives dictionary is required and cannot be empty");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveDescriptionRequestVO request = new CharlieObjectiveDescriptionRequestVO();
            // modelId is copied even when null, unlike the generation endpoint, which skips a null
            // value.
            request.setModelId(modelId);

            // user_instruction is optional here but required by the custom-prompt endpoint; when
            // it is absent the VO field is left untouched.
            String userInstruction = (String) requestPayload.get("user_instruction");
            if (userInstruction != null) {
                request.setUser_instruction(userInstruction);
            }
            
            // Convert BusinessContext map to VO if provided, otherwise create empty one
            BusinessContextVO businessContext = new BusinessContextVO(); // Always create a BusinessContext object
            // Uses extractBusinessContextForDescriptions, which skips objective_type, so that key
            // never reaches the description service.
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                businessContext = extractBusinessContextForDescriptions(businessContextMap);
            }
            request.setBusiness_context(businessContext);
            
            // Convert objectives dictionary to proper format
            Map<String, List<String>> objectivesDict = new HashMap<>();
            // Entries with a null key or value are dropped. Every other value must be a JSON
            // array, because the List cast throws for a string or object and the request then
            // fails through the catch. Example: {"A":["f1"],"B":null} keeps only A.
            for (Map.Entry<String, Object> entry : objectivesDictMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    @SuppressWarnings("unchecked")
                    List<String> features = (List<String>) entry.getValue();
                    if (features != null) {
                        objectivesDict.put(entry.getKey(), features);
                    }
                }
            }
            
            // Reached when every entry was dropped, such as {"A": null}. The raw map passed the
            // first check, but nothing usable remains, so a second, more specific 400 is returned.
            if (objectivesDict.isEmpty()) {
                return createDescriptionErrorResponse("Objectives dictionary must contain at least one valid objective with features");
            }
            
            // The converted map is what the service sees; the raw objectivesDictMap is not passed
            // on.
            request.setObjectives_dict(objectivesDict);
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and data conversion completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveDescriptionResponseVO response = charlieObjectiveService.generateObjectiveDescriptions(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (generateObjectiveDescriptions) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map
            Map<String, Object> responseMap = new HashMap<>();
            // The body carries the service result under response; unlike the generation endpoint,
            // there are no message, count or unlinked-feature keys.
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId", traceId);
            responseMap.put("response", response.getResponse());
            responseMap.put("tokens_used", response.getTokens_used());
            
            // Only include error if it exists
            if (response.getError() != null && !response.getError().isEmpty()) {
                // The error goes under the capitalized key Error, matching
                // createDescriptionErrorResponse, and is left out when null or empty. The
                // generation endpoint uses message instead.
                responseMap.put("Error", response.getError());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // Success here depends on the service flag alone; unlike the modify endpoints, the
            // content of the response is not checked.
            if (response.isSuccess()) {
                LOGGER.debug("Successfully generated descriptions using {} tokens", response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                // The service's error string is logged and passed to the failure span; it may be
                // null when the service set no error text.
                LOGGER.error("Charlie AI service returned error: {}", response.getError());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getError(), null);
                
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            // As in the other endpoints, a null traceId at this point means the failure happened
            // before or during createTrace, and logErrorSpan then records nothing.
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objective descriptions request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createDescriptionErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Helper method to extract BusinessContextVO from request payload map for descriptions
     */
    @SuppressWarnings("unchecked")
    private BusinessContextVO extractBusinessContextForDescriptions(Map<String, Object> businessContextMap) {
        // Same copy rules as extractBusinessContext, but without objective_type. A change to the
        // shared keys must be made in both helpers to keep them aligned.
        BusinessContextVO businessContext = new BusinessContextVO();
        
        if (businessContextMap.containsKey("objective_style")) {
            businessContext.setObjective_style((String) businessContextMap.get("objective_style"));
        }
        if (businessContextMap.containsKey("company_name")) {
            businessContext.setCompany_name((String) businessContextMap.get("company_name"));
        }
        if (businessContextMap.containsKey("pi_description")) {
            businessContext.setPi_description((String) businessContextMap.get("pi_description"));
        }
        if (businessContextMap.containsKey("team_description")) {
            businessContext.setTeam_description((String) businessContextMap.get("team_description"));
        }
        if (businessContextMap.containsKey("region")) {
            businessContext.setRegion((String) businessContextMap.get("region"));
        }
        if (businessContextMap.containsKey("target_users")) {
            businessContext.setTarget_users((List<String>) businessContextMap.get("target_users"));
        }
        if (businessContextMap.containsKey("business_focus")) {
            businessContext.setBusiness_focus((List<String>) businessContextMap.get("business_focus"));
        }
        if (businessContextMap.containsKey("tone")) {
            businessContext.setTone((List<String>) businessContextMap.get("tone"));
        }
        
        return businessContext;
    }
    
    /**
     * Error body for the description endpoint: success, Error, response and tokens_used, always
     * with status 400. aiTraceId is absent even when a trace was opened.
     */
    private ResponseEntity<Map<String, Object>> createDescriptionErrorResponse(String errorMessage) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("Error", errorMessage);
        errorResponse.put("response", null);
        errorResponse.put("tokens_used", 0);
        
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }
    
    /**
     * Modify objective using custom prompt
     */
    @PostMapping("/objectives/modify/custom-prompt")
    public ResponseEntity<Map<String, Object>> modifyObjectiveWithCustomPrompt(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        // POST /charlie/objectives/modify/custom-prompt rewrites one objective following a
        // free-text user_instruction. Both objective and user_instruction must be non-blank, while
        // features and business_context are optional context.
        LOGGER.debug("⏱️ Received Charlie objective custom prompt modification request - START");
        
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective Custom Prompt Modification API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMapCustom = (Map<String, Object>) requestPayload.get("business_context");
            // Like the description endpoint, only company_name is taken from business_context for
            // the trace.
            if (bcMapCustom != null && bcMapCustom.get("company_name") != null) {
                traceMetadata.put("companyName", bcMapCustom.get("company_name"));
            }
            
            // Add endpoint and includeDescriptions to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives/modify/custom-prompt");
            // includeDescriptions is recorded even when absent, as null, so the trace shows
            // whether the client sent the flag.
            traceMetadata.put("includeDescriptions", requestPayload.get("includeDescriptions"));

            traceId = langfuseService.createTrace("Charlie Objective Custom Prompt Modification", userId, traceMetadata);
            
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            String modelId = (String) requestPayload.get("modelId");
            String objective = (String) requestPayload.get("objective");
            // user_instruction is the custom prompt itself, and this endpoint is the only one of
            // the four modify endpoints that reads it.
            String userInstruction = (String) requestPayload.get("user_instruction");
            Boolean includeDescriptions = (Boolean) requestPayload.get("includeDescriptions");
            @SuppressWarnings("unchecked")
            List<String> features = (List<String>) requestPayload.get("features");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            if (!PropertyValidator.isValid(objective) || objective.trim().isEmpty()) {
                return createModifyCustomErrorResponse("Objective is required and cannot be empty");
            }
            
            // Same rule for the instruction: null or blank input is rejected before any VO is
            // built.
            if (!PropertyValidator.isValid(userInstruction) || userInstruction.trim().isEmpty()) {
                return createModifyCustomErrorResponse("User instruction (custom prompt) is required and cannot be empty");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveModifyCustomRequestVO request = new CharlieObjectiveModifyCustomRequestVO();
            // Copied as received, so a null modelId or includeDescriptions passes through to the
            // service.
            request.setModelId(modelId);
            request.setObjective(objective);
            request.setUser_instruction(userInstruction);
            request.setIncludeDescriptions(includeDescriptions);
            
            // An empty features list is treated like a missing one and leaves the VO field at its
            // default.
            if (features != null && !features.isEmpty()) {
                request.setFeatures(features);
            }
            
            // Convert BusinessContext map to VO if provided, otherwise create empty one
            BusinessContextVO businessContext = new BusinessContextVO(); // Always create a BusinessContext object
            // Unlike the generation endpoint, an empty BusinessContextVO is always attached, so
            // the service never sees a null business_context here.
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                businessContext = extractBusinessContext(businessContextMap);
            }
            request.setBusiness_context(businessContext);
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and business context extraction completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveModifyCustomResponseVO response = charlieObjectiveService.modifyObjectiveWithCustomPrompt(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (modifyObjectiveWithCustomPrompt) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map with only non-null/non-empty fields
            Map<String, Object> responseMap = new HashMap<>();
            // Only success, aiTraceId and tokens_used are always present. Objective, Description
            // and Error (all capitalized) are added only when non-blank, so clients must test for
            // the keys.
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId", traceId);
            responseMap.put("tokens_used", response.getTokens_used());
            
            // Only include objective if it exists and is not empty
            if (response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                responseMap.put("Objective", response.getObjective());
            }
            
            // Only include description if it exists and is not empty
            if (response.getDescription() != null && !response.getDescription().trim().isEmpty()) {
                responseMap.put("Description", response.getDescription());
            }
            
            // Only include error if it exists and is not empty
            if (response.getError() != null && !response.getError().isEmpty()) {
                responseMap.put("Error", response.getError());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // Success needs both the service flag and a non-blank objective. A success flag with
            // an empty objective is answered with 500 and logged as a failure span, whose error
            // may be null.
            if (response.isSuccess() && response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                LOGGER.debug("Successfully modified objective with custom prompt using {} tokens", response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                LOGGER.error("Charlie AI service returned error: {}", response.getError());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getError(), null);
                
                // The 500 body still holds tokens_used and any Error text, so the client can see
                // usage even for a failed rewrite.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objective custom prompt modification request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createModifyCustomErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Shared error body for all four modify endpoints: success false, the Error message, Objective
     * null and tokens_used 0, always with status 400. Description and aiTraceId are absent.
     */
    private ResponseEntity<Map<String, Object>> createModifyCustomErrorResponse(String errorMessage) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("Error", errorMessage);
        errorResponse.put("Objective", null);
        errorResponse.put("tokens_used", 0);
        
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }
    
    /**
     * Modify objective tone
     */
    @PostMapping("/objectives/modify/tone")
    public ResponseEntity<Map<String, Object>> modifyObjectiveWithTone(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        // POST /charlie/objectives/modify/tone changes the tone of one objective. Only objective
        // is required. No tone field is read from the top level of the payload; the only tone
        // input is the tone list inside business_context.
        LOGGER.debug("⏱️ Received Charlie objective tone modification request - START");
        
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective Tone Modification API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            // Board and company labels are gathered exactly as in the custom-prompt endpoint, so
            // traces from the modify endpoints can be grouped the same way.
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMapTone = (Map<String, Object>) requestPayload.get("business_context");
            if (bcMapTone != null && bcMapTone.get("company_name") != null) {
                traceMetadata.put("companyName", bcMapTone.get("company_name"));
            }
            
            // Add endpoint and includeDescriptions to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives/modify/tone");
            traceMetadata.put("includeDescriptions", requestPayload.get("includeDescriptions"));

            // The trace name is the only trace-level difference from the other modify endpoints;
            // the metadata keys are the same.
            traceId = langfuseService.createTrace("Charlie Objective Tone Modification", userId, traceMetadata);
            
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            String modelId = (String) requestPayload.get("modelId");
            String objective = (String) requestPayload.get("objective");
            // No user_instruction is read here, so the request depends entirely on the objective,
            // the features and the business context.
            Boolean includeDescriptions = (Boolean) requestPayload.get("includeDescriptions");
            @SuppressWarnings("unchecked")
            List<String> features = (List<String>) requestPayload.get("features");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            if (!PropertyValidator.isValid(objective) || objective.trim().isEmpty()) {
                // Validation errors reuse createModifyCustomErrorResponse, so every modify
                // endpoint returns the same error shape.
                return createModifyCustomErrorResponse("Objective is required and cannot be empty");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveModifyToneRequestVO request = new CharlieObjectiveModifyToneRequestVO();
            request.setModelId(modelId);
            request.setObjective(objective);
            request.setIncludeDescriptions(includeDescriptions);
            
            if (features != null && !features.isEmpty()) {
                request.setFeatures(features);
            }
            
            // Convert BusinessContext map to VO if provided, otherwise create empty one
            BusinessContextVO businessContext = new BusinessContextVO(); // Always create a BusinessContext object
            // The full extractBusinessContext is used here, so objective_type and the tone list
            // both reach the service when they are sent.
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                businessContext = extractBusinessContext(businessContextMap);
            }
            request.setBusiness_context(businessContext);
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and business context extraction completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveModifyCustomResponseVO response = charlieObjectiveService.modifyObjectiveWithTone(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (modifyObjectiveWithTone) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map with only non-null/non-empty fields
            Map<String, Object> responseMap = new HashMap<>();
            // The response keys and the blank-skipping rules are the same as in the custom-prompt
            // endpoint, so one client parser can serve all four modify endpoints.
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId", traceId);
            responseMap.put("tokens_used", response.getTokens_used());
            
            // Only include objective if it exists and is not empty
            if (response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                responseMap.put("Objective", response.getObjective());
            }
            
            // Only include description if it exists and is not empty
            if (response.getDescription() != null && !response.getDescription().trim().isEmpty()) {
                responseMap.put("Description", response.getDescription());
            }
            
            // Only include error if it exists and is not empty
            if (response.getError() != null && !response.getError().isEmpty()) {
                responseMap.put("Error", response.getError());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // Same success rule as the custom-prompt endpoint: the service flag plus a non-blank
            // objective, otherwise status 500 and a failure span.
            if (response.isSuccess() && response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                LOGGER.debug("Successfully modified objective tone using {} tokens", response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                LOGGER.error("Charlie AI service returned error: {}", response.getError());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getError(), null);
                
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objective tone modification request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createModifyCustomErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Rewrite objective for clarity
     */
    @PostMapping("/objectives/modify/rewrite-clarity")
    public ResponseEntity<Map<String, Object>> rewriteObjectiveForClarity(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        // POST /charlie/objectives/modify/rewrite-clarity accepts exactly the tone endpoint's
        // payload and builds the same CharlieObjectiveModifyToneRequestVO. Only the service method
        // and the trace name differ.
        LOGGER.debug("⏱️ Received Charlie objective rewrite for clarity request - START");
        
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective Rewrite Clarity API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMapClarity = (Map<String, Object>) requestPayload.get("business_context");
            if (bcMapClarity != null && bcMapClarity.get("company_name") != null) {
                traceMetadata.put("companyName", bcMapClarity.get("company_name"));
            }
            
            // Add endpoint and includeDescriptions to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives/modify/rewrite-clarity");
            traceMetadata.put("includeDescriptions", requestPayload.get("includeDescriptions"));

            // A separate trace name lets clarity rewrites be told apart from tone and grammar
            // calls, even though their metadata keys match.
            traceId = langfuseService.createTrace("Charlie Objective Rewrite for Clarity", userId, traceMetadata);
            
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            String modelId = (String) requestPayload.get("modelId");
            String objective = (String) requestPayload.get("objective");
            Boolean includeDescriptions = (Boolean) requestPayload.get("includeDescriptions");
            @SuppressWarnings("unchecked")
            List<String> features = (List<String>) requestPayload.get("features");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            if (!PropertyValidator.isValid(objective) || objective.trim().isEmpty()) {
                return createModifyCustomErrorResponse("Objective is required and cannot be empty");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveModifyToneRequestVO request = new CharlieObjectiveModifyToneRequestVO();
            request.setModelId(modelId);
            request.setObjective(objective);
            request.setIncludeDescriptions(includeDescriptions);
            
            if (features != null && !features.isEmpty()) {
                request.setFeatures(features);
            }
            
            // Convert BusinessContext map to VO if provided, otherwise create empty one
            BusinessContextVO businessContext = new BusinessContextVO(); // Always create a BusinessContext object
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                businessContext = extractBusinessContext(businessContextMap);
            }
            request.setBusiness_context(businessContext);
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and business context extraction completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveModifyCustomResponseVO response = charlieObjectiveService.rewriteObjectiveForClarity(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (rewriteObjectiveForClarity) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map with only non-null/non-empty fields
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId", traceId);
            responseMap.put("tokens_used", response.getTokens_used());
            
            // Only include objective if it exists and is not empty
            if (response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                responseMap.put("Objective", response.getObjective());
            }
            
            // Only include description if it exists and is not empty
            if (response.getDescription() != null && !response.getDescription().trim().isEmpty()) {
                responseMap.put("Description", response.getDescription());
            }
            
            // Only include error if it exists and is not empty
            if (response.getError() != null && !response.getError().isEmpty()) {
                responseMap.put("Error", response.getError());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // A rewrite that returns a blank objective counts as a failure even when the service
            // flag says success.
            if (response.isSuccess() && response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                LOGGER.debug("Successfully rewritten objective for clarity using {} tokens", response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                LOGGER.error("Charlie AI service returned error: {}", response.getError());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getError(), null);
                
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objective rewrite for clarity request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createModifyCustomErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Fix grammar for objective
     */
    @PostMapping("/objectives/modify/fix-grammar")
    public ResponseEntity<Map<String, Object>> fixObjectiveGrammar(@RequestBody Map<String, Object> requestPayload) {
        // Start timing the request
        long requestStartTime = System.currentTimeMillis();
        // POST /charlie/objectives/modify/fix-grammar is the third endpoint on the tone payload
        // and VO. It differs from the tone and clarity endpoints only in the trace name, the
        // service method and the log text.
        LOGGER.debug("⏱️ Received Charlie objective grammar correction request - START");
        
        String traceId = null;
        
        try {
            // Extract user context for tracing
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            // Create trace for Charlie Objective Grammar Fix API
            Map<String, Object> traceMetadata = new HashMap<>();
            
            if (requestPayload.get("session_id") != null) {
                traceMetadata.put("boardId", requestPayload.get("session_id"));
            }
            
            // Extract company name from business_context if available
            @SuppressWarnings("unchecked")
            Map<String, Object> bcMapGrammar = (Map<String, Object>) requestPayload.get("business_context");
            if (bcMapGrammar != null && bcMapGrammar.get("company_name") != null) {
                traceMetadata.put("companyName", bcMapGrammar.get("company_name"));
            }
            
            // Add endpoint and includeDescriptions to trace metadata
            traceMetadata.put("endpoint", "/charlie/objectives/modify/fix-grammar");
            traceMetadata.put("includeDescriptions", requestPayload.get("includeDescriptions"));

            // Opened before validation, so a blank objective still leaves an empty trace named for
            // the grammar fix.
            traceId = langfuseService.createTrace("Charlie Objective Grammar Fix", userId, traceMetadata);
            
            long stepStartTime = System.currentTimeMillis();
            // Extract fields from the payload
            String modelId = (String) requestPayload.get("modelId");
            String objective = (String) requestPayload.get("objective");
            Boolean includeDescriptions = (Boolean) requestPayload.get("includeDescriptions");
            @SuppressWarnings("unchecked")
            List<String> features = (List<String>) requestPayload.get("features");
            
            // Extract BusinessContext from the payload
            @SuppressWarnings("unchecked")
            Map<String, Object> businessContextMap = (Map<String, Object>) requestPayload.get("business_context");
            
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request parsing completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Validate inputs
            if (!PropertyValidator.isValid(objective) || objective.trim().isEmpty()) {
                return createModifyCustomErrorResponse("Objective is required and cannot be empty");
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Input validation completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create request VO
            CharlieObjectiveModifyToneRequestVO request = new CharlieObjectiveModifyToneRequestVO();
            request.setModelId(modelId);
            request.setObjective(objective);
            request.setIncludeDescriptions(includeDescriptions);
            
            if (features != null && !features.isEmpty()) {
                request.setFeatures(features);
            }
            
            // Convert BusinessContext map to VO if provided, otherwise create empty one
            BusinessContextVO businessContext = new BusinessContextVO(); // Always create a BusinessContext object
            // An empty or missing business_context still yields an empty VO, so the service always
            // receives a non-null context.
            if (businessContextMap != null && !businessContextMap.isEmpty()) {
                businessContext = extractBusinessContext(businessContextMap);
            }
            request.setBusiness_context(businessContext);
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Request VO creation and business context extraction completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Call service with traceId
            CharlieObjectiveModifyCustomResponseVO response = charlieObjectiveService.fixObjectiveGrammar(traceId, request);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Service call (fixObjectiveGrammar) completed in {} ms", (stepEndTime - stepStartTime));
            
            stepStartTime = System.currentTimeMillis();
            // Create response map with only non-null/non-empty fields
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("success", response.isSuccess());
            responseMap.put("aiTraceId", traceId);
            responseMap.put("tokens_used", response.getTokens_used());
            
            // Only include objective if it exists and is not empty
            if (response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                responseMap.put("Objective", response.getObjective());
            }
            
            // Only include description if it exists and is not empty
            if (response.getDescription() != null && !response.getDescription().trim().isEmpty()) {
                responseMap.put("Description", response.getDescription());
            }
            
            // Only include error if it exists and is not empty
            if (response.getError() != null && !response.getError().isEmpty()) {
                responseMap.put("Error", response.getError());
            }
            
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Response mapping completed in {} ms", (stepEndTime - stepStartTime));
            
            long totalTime = System.currentTimeMillis() - requestStartTime;
            // An empty corrected objective gives a 500 whose body holds no Objective key.
            if (response.isSuccess() && response.getObjective() != null && !response.getObjective().trim().isEmpty()) {
                LOGGER.debug("Successfully fixed objective grammar using {} tokens", response.getTokens_used());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log success span
                Map<String, Object> successMetadata = new HashMap<>();
                successMetadata.put("tokensUsed", response.getTokens_used());
                logSuccessSpan(traceId, requestStartTime, successMetadata);
                
                return ResponseEntity.ok(responseMap);
            } else {
                LOGGER.error("Charlie AI service returned error: {}", response.getError());
                LOGGER.debug("⏱️ Total request processing time: {} ms", totalTime);
                
                // Log failure span
                logFailureSpan(traceId, requestStartTime, response.getError(), null);
                
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(responseMap);
            }
            
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - requestStartTime;
            LOGGER.error("Error processing Charlie objective grammar correction request. Total time before error: {} ms", totalTime, e);
            
            // Log error span
            logErrorSpan(traceId, requestStartTime, e, null);
            
            return createModifyCustomErrorResponse("Internal server error: " + e.getMessage());
        }
    }
    
    /**
     * Error body for the preference endpoints: only success and message, with status 400. It is
     * used for every exception the service throws.
     */
    private ResponseEntity<Map<String, Object>> createPreferencesErrorResponse(String errorMessage) {
        Map<String, Object> errorResponse = new HashMap<>();
        errorResponse.put("success", false);
        errorResponse.put("message", errorMessage);
        
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }
    
    /**
     * Helper method to log success span
     */
    private void logSuccessSpan(String traceId, long requestStartTime, Map<String, Object> additionalMetadata) {
        // A null traceId means no trace was opened, so all three span helpers do nothing; callers
        // can pass traceId without checking it.
        if (traceId == null) {
            return;
        }
        
        // A fresh map is built so the caller's map is not modified. totalTimeMs is put last, so it
        // overrides any key of the same name from the caller. Example: with a start of 1000 and a
        // current time of 1250, totalTimeMs is 250.
        Map<String, Object> successMetadata = new HashMap<>();
        if (additionalMetadata != null) {
            successMetadata.putAll(additionalMetadata);
        }
        successMetadata.put("totalTimeMs", System.currentTimeMillis() - requestStartTime);
        // The span runs from requestStartTime to now. The clock is read again for the end time, so
        // the end can be a millisecond later than totalTimeMs suggests.
        langfuseService.logSpan(traceId, "Request Completed", requestStartTime, System.currentTimeMillis(), successMetadata);
    }
    
    /**
     * Helper method to log failure span
     */
    private void logFailureSpan(String traceId, long requestStartTime, String errorMessage, Map<String, Object> additionalMetadata) {
        if (traceId == null) {
            return;
        }
        
        Map<String, Object> errorMetadata = new HashMap<>();
        // error is put first, so additionalMetadata can replace it, while totalTimeMs is written
        // last and cannot be replaced. errorMessage may be null when the service gave no text.
        errorMetadata.put("error", errorMessage);
        if (additionalMetadata != null) {
            errorMetadata.putAll(additionalMetadata);
        }
        errorMetadata.put("totalTimeMs", System.currentTimeMillis() - requestStartTime);
        langfuseService.logSpan(traceId, "Request Failed", requestStartTime, System.currentTimeMillis(), errorMetadata);
    }
    
    /**
     * Helper method to log error span
     */
    private void logErrorSpan(String traceId, long requestStartTime, Exception exception, Map<String, Object> additionalMetadata) {
        if (traceId == null) {
            return;
        }
        
        Map<String, Object> errorMetadata = new HashMap<>();
        // getMessage() can be null. errorType records the simple class name, for example
        // ClassCastException when a payload value has the wrong type.
        errorMetadata.put("error", exception.getMessage());
        errorMetadata.put("errorType", exception.getClass().getSimpleName());
        if (additionalMetadata != null) {
            errorMetadata.putAll(additionalMetadata);
        }
        errorMetadata.put("totalTimeMs", System.currentTimeMillis() - requestStartTime);
        // Success, failure and error spans differ only in name and metadata, so a trace can be
        // filtered by span name to find requests that failed.
        langfuseService.logSpan(traceId, "Request Error", requestStartTime, System.currentTimeMillis(), errorMetadata);
    }

    /**
     * POST /charlie/objectives/fetch-alm-descriptions takes a sessionId and a list of items, each
     * with an id plus a jiraKey or tfsId. It returns a map from item id to a plain-text
     * description of at most 500 characters plus "...". This endpoint opens no AI trace; it times
     * itself and reports elapsedMs instead.
     */
    @PostMapping("/objectives/fetch-alm-descriptions")
    public ResponseEntity<Map<String, Object>> fetchAlmDescriptions(@RequestBody Map<String, Object> payload) {
        long startTime = System.currentTimeMillis();
        Map<String, Object> response = new HashMap<>();
        try {
            // Converted with String.valueOf, so a numeric sessionId such as 42 becomes "42" before
            // the repository lookup.
            String sessionId = payload.get("sessionId") != null ? String.valueOf(payload.get("sessionId")) : null;
            Object itemsRaw = payload.get("items");

            // A missing or non-array items value fails the instanceof test, since null is never an
            // instance, and the request gets 400.
            if (!(itemsRaw instanceof List)) {
                response.put("success", false);
                response.put("error", "sessionId and items are required");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }
            // The elements are not type-checked here. A non-object element throws
            // ClassCastException when the helpers iterate the list, which happens before their own
            // try blocks, so this endpoint's catch answers with 500.
            List<Map<String, Object>> items = (List<Map<String, Object>>) itemsRaw;

            // An empty items list is rejected just like a missing sessionId, with the same
            // message.
            if (sessionId == null || items.isEmpty()) {
                response.put("success", false);
                response.put("error", "sessionId and items are required");
                return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
            }

            // This repository returns the entity directly rather than an Optional, so null is the
            // not-found signal and yields 404.
            Session session = sessionRepository.findById(sessionId);
            if (session == null) {
                response.put("success", false);
                response.put("error", "Session not found");
                return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
            }

            // The logged-in user's tenant is compared with the session's tenant, and a mismatch
            // gives 403 before any ALM call is made.
            String userTenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            if (userTenant != null && !userTenant.equals(session.getTenant())) {
                response.put("success", false);
                response.put("error", "Unauthorized access to session");
                return new ResponseEntity<>(response, HttpStatus.FORBIDDEN);
            }

            Map<String, String> descriptions = new HashMap<>();
            // almType stays null unless one of the branches below finds an account; that null is
            // the signal for having no ALM configuration.
            String almType = null;

            // Jira wins when both are set: the first element of almConfigurations is used when it
            // has an account, and the TFS settings are then never read. Later elements of that
            // list are ignored.
            if (PropertyValidator.isValid(session.getAlmConfigurations()) && !session.getAlmConfigurations().isEmpty()
                    && session.getAlmConfigurations().get(0).getAlmAccount() != null) {
                almType = "jira";
                descriptions = fetchJiraDescriptions(session.getAlmConfigurations().get(0)
                        .getAlmAccount(), items);
            } else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
                    && session.getTfsAlmConfigurations().getAlmAccount() != null) {
                // The TFS configuration is a single object rather than a list and is used only
                // when no Jira account was found.
                almType = "ado";
                descriptions = fetchAdoDescriptions(session.getTfsAlmConfigurations().getAlmAccount(), items);
            }

            // A board with no usable configuration gets status 200 with success false, so the
            // client sees a normal answer rather than an HTTP error.
            if (almType == null) {
                response.put("success", false);
                response.put("error", "No ALM configuration found for this board");
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // Elapsed time covers the session lookup and every batch request, and the same figure
            // is both logged and returned as elapsedMs.
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info("ALM description fetch completed in {} ms. ALM type: {}, items requested: {}, descriptions returned: {}",
                    elapsed, almType, items.size(), descriptions.size());

            // descriptions may be empty or partial even on success, because the helpers catch
            // their own request errors. Items with no matching key or no description simply have
            // no entry.
            response.put("success", true);
            response.put("almType", almType);
            response.put("descriptions", descriptions);
            response.put("elapsedMs", elapsed);
            return new ResponseEntity<>(response, HttpStatus.OK);

        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            // The full stack trace goes to the log, while the client receives only the exception
            // message under error, with status 500.
            LOGGER.error("Error fetching ALM descriptions after {} ms: {}", elapsed, StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", "Failed to fetch ALM descriptions: " + e.getMessage());
            return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Maps each item's jiraKey to its id, queries Jira in batches of 50 keys, and returns a map
     * from item id to description. Items missing either value are skipped. A duplicate jiraKey is
     * queried twice and the later item's id wins in keyToItemId, so only that item gets the
     * description.
     */
    private Map<String, String> fetchJiraDescriptions(AlmAccount almAccount, List<Map<String, Object>> items) {
        Map<String, String> descriptions = new HashMap<>();
        List<String> jiraKeys = new ArrayList<>();
        Map<String, String> keyToItemId = new HashMap<>();

        for (Map<String, Object> item : items) {
            String jiraKey = item.get("jiraKey") != null ? String.valueOf(item.get("jiraKey")) : null;
            String itemId = item.get("id") != null ? String.valueOf(item.get("id")) : null;
            if (PropertyValidator.isValid(jiraKey) && PropertyValidator.isValid(itemId)) {
                jiraKeys.add(jiraKey);
                keyToItemId.put(jiraKey, itemId);
            }
        }

        // With no usable keys, the method returns the empty map without any network call.
        if (jiraKeys.isEmpty()) {
            LOGGER.debug("No Jira keys found in items, skipping Jira fetch");
            return descriptions;
        }

        try {
            // Example: 120 keys make three requests covering indexes 0–49, 50–99 and 100–119;
            // Math.min stops the last subList at the list size.
            int batchSize = 50;
            for (int i = 0; i < jiraKeys.size(); i += batchSize) {
                // subList is a view of jiraKeys. It is only read here, so the backing list is
                // never modified during the loop.
                List<String> batch = jiraKeys.subList(i, Math.min(i + batchSize, jiraKeys.size()));
                // Escape backslashes and quotes so keys stay inside their JQL string literals
                String keysList = batch.stream()
                        .map(k -> "\"" + k.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                        .collect(Collectors.joining(", "));
                // The quoted, comma-joined keys form one JQL membership clause, for example key in
                // ("AB-1", "AB-2").
                String jql = "key in (" + keysList + ")";

                JSONObject body = new JSONObject();
                body.put("jql", jql);
                // Only description and summary are requested, and maxResults equals the batch
                // size, so a single page can hold every key in the batch.
                body.put("fields", new JSONArray().put("description").put("summary"));
                body.put("maxResults", batch.size());

                // JiraUtils.decideSearchAPI picks the search endpoint from the path, the request
                // body and whether the account URL contains the domain string tested here.
                String endpoint = JiraUtils.decideSearchAPI("/rest/api/3/search/jql",
                        almAccount.getUrl() != null && almAccount.getUrl().contains("atlassian.net"),
                        body, 0);

                // The account's username and password are passed with the account itself; env is
                // passed through unchanged.
                String responseStr = JiraUtils.executeJiraPostRequest(
                        endpoint, almAccount.getUsername(), almAccount.getPassword(), almAccount, body.toString(), "", env);

                // A blank response for one batch is skipped and the loop moves on to the next
                // batch.
                if (PropertyValidator.isValid(responseStr)) {
                    JSONObject jsonResponse = new JSONObject(responseStr);
                    // A response without an issues array adds nothing, which is not treated as an
                    // error.
                    JSONArray issues = jsonResponse.optJSONArray("issues");
                    if (issues != null) {
                        for (int j = 0; j < issues.length(); j++) {
                            JSONObject issue = issues.getJSONObject(j);
                            String key = issue.optString("key");
                            JSONObject fields = issue.optJSONObject("fields");
                            // Issues are matched back to items by key. Returned keys that are not
                            // in keyToItemId, and issues without a fields object, are ignored.
                            if (fields != null && keyToItemId.containsKey(key)) {
                                // description may be a rich-text JSON document or a plain string;
                                // extractDescriptionText flattens both into one line of text.
                                String desc = extractDescriptionText(fields.opt("description"));
                                if (PropertyValidator.isValid(desc)) {
                                    // Example: a 620-character description is cut to its first 500
                                    // characters plus "...", 503 in total.
                                    descriptions.put(keyToItemId.get(key), truncate(desc, 500));
                                }
                            }
                        }
                    }
                }
            }
            LOGGER.info("Jira description fetch: {} keys requested, {} descriptions returned",
                    jiraKeys.size(), descriptions.size());
        } catch (Exception e) {
            // Any failure, including a JSON parse error, stops all remaining batches but keeps the
            // descriptions found in earlier ones, so the caller can receive a partial map.
            LOGGER.error("Error fetching Jira descriptions: {}", StringUtils.getTraceString(e));
        }

        return descriptions;
    }

    /**
     * TFS/ADO counterpart of the Jira helper: it maps tfsId to item id, fetches in batches of 200,
     * and joins the ids into one comma-separated query parameter. Duplicate tfsIds follow the same
     * rule, with the later item winning.
     */
    private Map<String, String> fetchAdoDescriptions(AlmAccount almAccount, List<Map<String, Object>> items) {
        Map<String, String> descriptions = new HashMap<>();
        List<String> tfsIds = new ArrayList<>();
        Map<String, String> tfsIdToItemId = new HashMap<>();

        for (Map<String, Object> item : items) {
            String tfsId = item.get("tfsId") != null ? String.valueOf(item.get("tfsId")) : null;
            String itemId = item.get("id") != null ? String.valueOf(item.get("id")) : null;
            if (PropertyValidator.isValid(tfsId) && PropertyValidator.isValid(itemId)) {
                tfsIds.add(tfsId);
                tfsIdToItemId.put(tfsId, itemId);
            }
        }

        // With no usable IDs, the method returns the empty map and skips the request.
        if (tfsIds.isEmpty()) {
            LOGGER.debug("No TFS IDs found in items, skipping ADO fetch");
            return descriptions;
        }

        try {
            // Example: 450 IDs make three requests of 200, 200 and 50.
            int batchSize = 200;
            for (int i = 0; i < tfsIds.size(); i += batchSize) {
                List<String> batch = tfsIds.subList(i, Math.min(i + batchSize, tfsIds.size()));
                // Example: the batch ["101","102"] yields ids=101,102 in the request path.
                String ids = String.join(",", batch);
                String responseStr = tfsUtils.getRequest(
                        "/_apis/wit/workitems?ids=" + ids + "&fields=System.Description,System.Title&api-version=6.0",
                        almAccount);

                // A blank response skips the batch; parsing errors fall through to the outer
                // catch.
                if (PropertyValidator.isValid(responseStr)) {
                    JSONObject jsonResponse = new JSONObject(responseStr);
                    // Work items come back under the value array, and only System.Description is
                    // read from each item's fields.
                    JSONArray workItems = jsonResponse.optJSONArray("value");
                    if (workItems != null) {
                        for (int j = 0; j < workItems.length(); j++) {
                            JSONObject wi = workItems.getJSONObject(j);
                            // optInt returns 0 for a missing id, giving "0". The id is turned back
                            // into a string for lookup, so a tfsId sent as "0101" never matches a
                            // returned 101.
                            String wiId = String.valueOf(wi.optInt("id"));
                            JSONObject fields = wi.optJSONObject("fields");
                            if (fields != null && tfsIdToItemId.containsKey(wiId)) {
                                // A missing description gives "", which the validity check skips.
                                // HTML is stripped before truncating, so the 500-character cap
                                // counts visible text only.
                                String desc = fields.optString("System.Description", "");
                                if (PropertyValidator.isValid(desc)) {
                                    descriptions.put(tfsIdToItemId.get(wiId), truncate(stripHtml(desc), 500));
                                }
                            }
                        }
                    }
                }
            }
            // The requested count includes duplicate IDs, so it can exceed the number of distinct
            // items even when every item was found.
            LOGGER.info("ADO description fetch: {} IDs requested, {} descriptions returned",
                    tfsIds.size(), descriptions.size());
        } catch (Exception e) {
            LOGGER.error("Error fetching ADO descriptions: {}", StringUtils.getTraceString(e));
        }

        return descriptions;
    }

    /**
     * Null yields "". A JSON object is walked as a rich-text document tree and its whitespace
     * collapsed, and any other value goes through stripHtml as a string.
     */
    private String extractDescriptionText(Object descriptionField) {
        if (descriptionField == null) return "";
        if (descriptionField instanceof JSONObject) {
            StringBuilder sb = new StringBuilder();
            extractTextFromAdf((JSONObject) descriptionField, sb);
            // Collapsing whitespace merges the spaces added at block boundaries with any spacing
            // inside the text itself.
            return sb.toString().replaceAll("\\s+", " ").trim();
        }
        return stripHtml(String.valueOf(descriptionField));
    }

    /**
     * Depth-first walk. Text nodes append their text and stop; paragraph, heading and hardBreak
     * nodes add one separating space when the buffer is not empty; the content array is then
     * visited in order. Example: two paragraphs holding "A" and "B" give "A B", because the first
     * paragraph adds no space to an empty buffer.
     */
    private void extractTextFromAdf(JSONObject node, StringBuilder sb) {
        if (node == null) return;
        String type = node.optString("type", "");
        if ("text".equals(type)) {
            String text = node.optString("text", "");
            if (!text.isEmpty()) sb.append(text);
            return;
        }
        // Other node types, such as lists or marks, add no separator, so text in adjacent inline
        // nodes is joined directly.
        if ("hardBreak".equals(type) || "paragraph".equals(type) || "heading".equals(type)) {
            if (sb.length() > 0) sb.append(" ");
        }
        JSONArray content = node.optJSONArray("content");
        if (content != null) {
            for (int i = 0; i < content.length(); i++) {
                // Non-object children such as strings, numbers or nulls are skipped; only JSON
                // objects are walked.
                Object child = content.opt(i);
                if (child instanceof JSONObject) {
                    extractTextFromAdf((JSONObject) child, sb);
                }
            }
        }
    }

    /**
     * Tags become spaces so words on either side do not merge; then a few entities are decoded and
     * whitespace collapsed. Example: "<p>a&nbsp;b</p><p>c</p>" becomes " a&nbsp;b  c ", then " a b
     * c ", then "a b c".
     */
    private String stripHtml(String html) {
        if (html == null) return "";
        return html.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", "&").replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").replaceAll("\\s+", " ").trim();
    }

    /**
     * "..." is added after the cut, so output can be up to maxLen+3 characters. Text of exactly
     * maxLen is returned unchanged, and null passes through as null.
     */
    private String truncate(String text, int maxLen) {
        if (text != null && text.length() > maxLen) {
            return text.substring(0, maxLen) + "...";
        }
        return text;
    }
}
