/*
 * Exposes objective, key-result, OKR-setting and custom-view operations as HTTP endpoints under
 * /objective. Most handlers pass the request body or path values to ObjectiveService and return
 * its result. Each handler makes its delegate call inside a try block: success becomes a 200 body,
 * and an exception is usually logged and answered with 500 or 400, often with a map holding the
 * exception message. Custom-view option saves take a longer path, where saveCustomViewOptions
 * checks two string fields and then processOption and two helpers pick one of six
 * StrategicThemeService calls. A few handlers skip the service and read SessionRepository,
 * ModuleConfigurationRepository or Mongo-synced data directly. Apart from the logger, every field
 * is an injected collaborator, so handlers share no per-request state.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.ChangeLogSyncServiceImpl;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.StrategicThemeService;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/objective")
@RestController
public class ObjectiveController
{
    /**
     * Shared by all handlers to record full stack traces built by StringUtils.getTraceString. Most
     * handlers log at error level. The two custom-view workflow and option handlers log at debug
     * level, so their failures appear only when debug logging is on for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveController.class);

    /**
     * Main collaborator: nearly every endpoint hands its input to this service and returns the
     * service's result unchanged as the response body.
     */
    @Autowired
    private ObjectiveService objectiveService;

    /**
     * Read only by getWsBoards, which lists a workspace's sessions without going through the
     * service layer.
     */
    @Autowired
    private SessionRepository sessionRepository;

    /**
     * Read directly by getObjectivePermissions to fetch the module configuration stored for one
     * session.
     */
    @Autowired
    private ModuleConfigurationRepository moduleConfigurationRepository;

    /**
     * Injected with the same repository type as moduleConfigurationRepository above.
     */
    @Autowired
    private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

    /**
     * Connection settings handed to MongoSyncUtils.retrieveData when loadOldStateObjectives reads
     * a stored snapshot.
     */
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    /**
     * Injected as the concrete implementation class; reSyncItems calls its reSyncOKRItems method.
     */
    @Autowired
    private ChangeLogSyncServiceImpl changeLogServiceImpl;
    
    /**
     * Target of the theme type and theme priority create, update and delete calls that
     * processOption routes from the custom-view save-options endpoint.
     */
    @Autowired
    private StrategicThemeService strategicThemeService;

    /**
     * Update ObjectiveGroup Info
     * 
     * @param baseItem
     * @return
     */
    @RequestMapping(value = "/update-objective", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> createObjectiveGroup(@RequestBody BaseItem baseItem)
    {
        // Although the route says update, the body goes to createObjectiveGroup as a whole
        // BaseItem, and the returned item becomes the 200 body.
        try
        {
            // Whatever the service returns is sent as is; if it returns null the client gets 200
            // with an empty body.
            BaseItem objectiveGroup = objectiveService.createObjectiveGroup(baseItem);
            return new ResponseEntity<Object>(objectiveGroup, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            // Any failure, whether a service error or bad data, becomes 400 with a null body, so
            // the caller gets no message; the detail is only in the log.
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Load Objective Groups and its objectives using object Ids
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-list-by-object-id", method = RequestMethod.POST)
    public ResponseEntity<Object> loadObjectiveGroupsBySessionId(@RequestBody HashMap<String, Object> requestBody)
    {
        // Created before the try so the catch block always has a map to put the error into, even
        // when the service throws before responseJson is reassigned.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            /* Get All Objectives list By Object Id */
            responseJson = objectiveService.loadObjectivesListByObjectId(requestBody);
        }
        catch (Exception e)
        {
            // The exception message goes under the error key and the map is returned with 500.
            // getMessage() may be null, in which case the key is present but maps to null.
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // Overloads the GET handler of the same name further down; Spring tells them apart by
        // route and HTTP method, not by Java signature.
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        
    }
    
    /**
     * Load Objective and kr using the JSON payload parameters
     * 
     * @param payload
     * @return
     */
    @RequestMapping(value = "/get-objectives-and-kr")
    public ResponseEntity<Object> getObjectives(@RequestBody String payload)
    {
        // Declared outside the try so the catch can add the error message to it when parsing or
        // loading fails.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The body arrives as a raw string, and Gson turns it into a map instead of letting
            // Spring bind it. The anonymous TypeToken subclass keeps the generic HashMap<String,
            // Object> type that erasure would otherwise lose.
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            // When the target type is Object, Gson reads JSON numbers as Double, so a sent value
            // of 3 reaches the service as 3.0. Malformed JSON throws here and falls into the
            // catch, giving a 500 with the parse message.
            HashMap<String, Object> params = g.fromJson(payload, T.getType());
            /* Get All Objectives & KR list */
            responseJson = this.objectiveService.getAllObjectivesAndKR(params);                        
            // The route gives no method, so Spring sends any HTTP verb to this handler as long as
            // a body is present.
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Load Objective Groups and its objectives using session Ids
     * 
     * @param sessionId
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-list-by-session-id/{id}/{requestId}/{sessionBoardId}", method = RequestMethod.GET)
    public ResponseEntity<Object> loadObjectiveGroupsBySessionId(@PathVariable("id") String sessionId,
            @PathVariable("requestId") String requestId, @PathVariable("sessionBoardId") String sessionBoardId)
    {
        // Replaced wholesale on success; kept only so the catch block has somewhere to write the
        // error.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The three path segments are passed in order: GET
            // .../get-objective-groups-list-by-session-id/s1/r7/b2 calls the service with ("s1",
            // "r7", "b2").
            responseJson = objectiveService.loadObjectivesListBySessionId(sessionId, requestId, sessionBoardId);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Builds an API-style objective listing for one session and passes the query-string parameters
     * through as filters.
     */
    @RequestMapping(value = "/get-objective-json/{id}", method = RequestMethod.GET)
    public ResponseEntity<Object> loadObjectiveJson(HttpServletRequest request, @PathVariable("id") String sessionId)
    {
        // Unlike most handlers here, failures are not logged; any exception becomes a 400 with an
        // empty JSON array.
        try
        {
            // The service takes a list of sessions, so the single path id is wrapped in a
            // one-element list of Session objects built from just that id.
            List<Session> sessions = new ArrayList<>();
            sessions.add(new Session(sessionId));
            // The two nulls fill service parameters this route does not supply.
            // request.getParameterMap() gives each query name with all its values as a String
            // array, so ?status=a&status=b reaches the service as status -> ["a","b"].
            return new ResponseEntity<Object>(this.objectiveService.fetchObjectivesForApi(sessions, null, null,
                    request.getParameterMap()), HttpStatus.OK);
        }
        catch (Exception e)
        {
            // Raw ArrayList; it serializes as [] and gives the caller an empty list shape on
            // failure instead of an error map.
            return new ResponseEntity<Object>(new ArrayList(), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Load Objective Groups and its objectives with its link items Ids using session Ids
     * 
     * @param sessionId
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-list-by-session-id-with-link-item-ids/{sessionId}", method = RequestMethod.GET)
    public ResponseEntity<Object> loadObjectiveGroupsBySessionIdWithLinkItemIds(@PathVariable("sessionId") String sessionId)
    {
        // Same pattern as the handlers above: reassigned from the service on success, and used for
        // the error message otherwise.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // Takes only the session id from the path; which link fields are kept in the returned
            // objectives is decided inside the service.
            responseJson = objectiveService.getObjectivesWithTrimedLinkedItems(sessionId);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Load Old State Objectives list By Session Board Id
     *
     * @param sessionBoardId
     * @return
     */
    @RequestMapping(value = "/load-old-state-objectives/{sessionBoardId}", method = RequestMethod.GET)
    public ResponseEntity<Object> loadOldStateObjectives(@PathVariable("sessionBoardId") String sessionBoardId)
    {
        // Unlike its neighbours, this handler reads stored data directly instead of calling
        // ObjectiveService.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The storage key is the fixed prefix plus the board id, so board "b42" is read from
            // "old_state_objectives_b42". The result goes under the "old_state_objectives" key of
            // the response.
            responseJson.put("old_state_objectives", MongoSyncUtils.retrieveData("old_state_objectives_" + sessionBoardId, mongoConfig));
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Load Objectives Group Data
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/load-objective-groups-data", method = RequestMethod.POST)
    public ResponseEntity<Object> loadObjectivesGroupData(@RequestBody HashMap<String, Object> requestBody)
    {
        // Error-map pattern: the service result replaces this map, and on failure the map carries
        // the message with status 500.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The whole request body is passed through untouched; the handler neither reads nor
            // checks any key in it.
            responseJson = objectiveService.loadObjectivesGroupData(requestBody);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Load Objective By Id
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objective-by-id", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> loadObjectiveById(@RequestBody HashMap<String, String> requestBody)
    {
        // The body is bound as String-to-String, so each JSON value must map onto a String for
        // Spring's message conversion to succeed before the method runs.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The service gets the whole map and chooses which keys identify the objective.
            responseJson = objectiveService.loadObjectivesId(requestBody);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e.getMessage());
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Load Objectives By Ids
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objective-by-ids", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> loadObjectivesByIds(@RequestBody HashMap<String, Object> requestBody) throws Exception
    {
        // The method declares throws Exception, but every exception from the service is caught
        // below and turned into a 500 with the message, so nothing propagates.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The body is passed unchanged; the list of ids inside it is read by the service, not
            // here.
            responseJson = objectiveService.loadObjectivesByIds(requestBody);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e.getMessage());
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Load Objective Groups and its objectives using solution Ids
     * 
     * @param solutionId
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-list-by-solution-id/{id}", method = RequestMethod.GET)
    public ResponseEntity<Object> loadObjectiveGroupsBySolutionId(@PathVariable("id") String solutionId)
    {
        // The error map from this handler has the same shape as the session-id variant, so clients
        // can treat both failures the same way.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            /* Get All Objectives list By Solution Id */
            responseJson = objectiveService.loadObjectivesListBySolutionId(solutionId);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e.getMessage());
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get Objectives Template
     *
     * @return
     */
    @RequestMapping(value = "/templateForObjectives", method = RequestMethod.GET)
    public ResponseEntity<Object> loadObjectivesTemplate()
    {
        // Takes no input; the template returned depends only on the service.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The service result replaces the empty map built above; on failure the map carries
            // the message with 500.
            responseJson = objectiveService.loadObjectivesTemplate();
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e.getMessage());
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Delete ObjectiveGroup and its related Objectives
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/delete-objective", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteObjectiveGroup(@RequestBody HashMap<String, String> requestBody)
    {
        // No response body either way: 200 means the service call returned normally, and 500 means
        // it threw, with the detail only in the log.
        try
        {
            /* Delete Objective and its Children */
            this.objectiveService.deleteObjectiveById(requestBody);
            return new ResponseEntity<Object>(HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Remove ObjectiveGroup Relation
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/unlink-objective", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeObjectiveRelation(@RequestBody HashMap<String, String> requestBody)
    {
        // Same bodiless response as the delete endpoint: the status code is the only signal the
        // client gets.
        try
        {
            /* Remove ObjectiveGroup Relation */
            this.objectiveService.removeObjectiveRelation(requestBody);
            return new ResponseEntity<Object>(HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * UnLink Objectives from Session
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/unlink-objective-from-session", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeObjectiveRelationFromSession(@RequestBody HashMap<String, String> requestBody)
    {
        // Unlike the plain unlink endpoint, this one returns the service's result map, so the
        // client can read back what was removed.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            /* Remove ObjectiveGroup Relation From Session */
            responseJson = this.objectiveService.removeObjectiveRelationFromSession(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e.getMessage());
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fetch Linked Items for Objective
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/fetch-linked-items/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> fetchLinkedItems(@PathVariable("id") String id)
    {
        // Returns the BaseItem that the service builds for the objective id. A failure yields a
        // bare 500 with no body.
        try
        {
            BaseItem baseItem  = objectiveService.fetchLinkedItemsForObjective(id);
            return new ResponseEntity<Object>(baseItem, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Check for an Linked Backlog Item
     *
     * @param objId
     * @return
     */
    @RequestMapping(value = "/is-backlog-item-linked/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> isBackLogItemLinked(@PathVariable("id") String objId)
    {
        try
        {
            // A Boxed Boolean is serialized as a bare JSON true or false. If the service returns
            // null, the body is empty with status 200.
            Boolean isBackLogItemLinked = objectiveService.isBackLogItemLinked(objId);
            return new ResponseEntity<Object>(isBackLogItemLinked, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Enable OKRS By Session
     * 
     * @param body
     *            sessionID
     * @return
     */
    @RequestMapping(value = "/enableOkr", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> enableOkr(@RequestBody Session body)
    {
        // Jackson builds a Session from the JSON body. The body only needs the fields the service
        // reads, and the updated Session it returns is echoed back.
        try
        {
            // The returned Session, not the incoming body, is what the client receives, so any
            // values the service sets on it are visible to the caller.
            Session session = this.objectiveService.enableOkr(body);
            return new ResponseEntity<Object>(session, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Enable OKR for solution
     *
     * @param body
     *            solutionId
     * @return
     */
    @RequestMapping(value = "/enableOkrForSolution", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> enableOkrForSolution(@RequestBody SolutionBoard body)
    {
        // Solution-level version of enableOkr: the body binds to a SolutionBoard and the service's
        // returned board is sent back.
        try
        {
            SolutionBoard solutionBoard = this.objectiveService.enableOkrForSolution(body);
            return new ResponseEntity<Object>(solutionBoard, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Enable Uncommitted Objective By Session
     * 
     * @param body
     *            sessionID
     * @return
     */
    @RequestMapping(value = "/enableUncommittedObj", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> enableUncommittedObj(@RequestBody Session body)
    {
        // Same shape as enableOkr, but it calls the uncommitted-objective switch on the session
        // instead.
        try
        {
            Session session = this.objectiveService.enableUncommittedObj(body);
            return new ResponseEntity<Object>(session, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Enable Uncommited Objectives for Solution
     *
     * @param body
     *            solutionId
     * @return
     */
    @RequestMapping(value = "/enableUncommittedObjForSolution", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> enableUncommittedObjForSolution(@RequestBody SolutionBoard body)
    {
        // Solution-board version of enableUncommittedObj; like the others, a failure gives a
        // bodiless 500.
        try
        {
            SolutionBoard solutionBoard = this.objectiveService.enableUncommittedObjForSolution(body);
            return new ResponseEntity<Object>(solutionBoard, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/get-objective-modal-template/{sessionId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getObjectiveEditModalTemplate(@PathVariable String sessionId)
    {
        // Set from the service inside the try; on failure this map is not returned, and the client
        // gets a bodiless 500 instead.
        HashMap<String, Object> jsonResponse = new HashMap<>();
        try
        {
            jsonResponse = this.objectiveService.getObjectiveEditModalTemplate(sessionId);
            return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the service's default custom-view workflow data. It takes no input, so the result
     * does not depend on the request.
     */
    @RequestMapping(value = "/cv/get-workflows", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getObjectiveCustomViewWorkflow()
    {
        HashMap<String, Object> jsonResponse = new HashMap<>();
        try
        {
            jsonResponse = this.objectiveService.getDefaultCustomViewWorkFlow();
            return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);
        }
        catch (Exception e)
        {
            // Logged at debug rather than error level, so this failure leaves no trace at the
            // usual error threshold.
            LOGGER.debug(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/cv/save-options", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveCustomViewOptions(@RequestBody HashMap<String, Object> request)
    {
        // Each request must carry optionType (themeType or themePriority) and option (create,
        // update or delete). The same map, with those two keys still in it, is then handed to the
        // theme service.
        try
        {
            // The casts fail with ClassCastException if either value is not a JSON string, for
            // example a number. That lands in the catch and gives 500, not the missing-option
            // reply.
            String optionType = (String) request.get("optionType");
            String option = (String) request.get("option");

            // If either value fails PropertyValidator.isValid, the request is refused before any
            // service call.
            if (!PropertyValidator.isValid(optionType) || !PropertyValidator.isValid(option))
            {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("reason", "option missing");
                // Validation failures still answer 200; the client has to check the success flag,
                // and the reason text, in the body to tell them apart from a good save.
                return ResponseEntity.ok(errorResponse);
            }
            
            // The full request map goes down with the two dispatch keys, so the theme service
            // reads its own fields from the same map.
            HashMap<String, Object> jsonResponse = processOption(optionType, option, request);
            return ResponseEntity.ok(jsonResponse);
        }
        catch (Exception e)
        {
            LOGGER.debug(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * First dispatch level: picks the theme area by optionType. For example, optionType
     * "themePriority" with option "update" goes to handleThemePriority, which calls
     * editThemePriority(request). Any other optionType gets success false with "invalid
     * optionType".
     */
    private HashMap<String, Object> processOption(String optionType, String option, HashMap<String, Object> request) throws Exception
    {
        // Replaced by the helper's result in both known branches; only the fallback branch fills
        // this map itself.
        HashMap<String, Object> response = new HashMap<>();
        // Calling equals on the string literal means a null optionType would just fall through to
        // the invalid branch instead of throwing.
        if ("themeType".equals(optionType))
        {
            response = handleThemeType(option, request);
        }
        else if ("themePriority".equals(optionType))
        {
            response = handleThemePriority(option, request);
        }
        else 
        {
            response.put("success", false);
            response.put("reason", "invalid optionType");
        }
        return response;
    }

    /**
     * Second dispatch level for theme types. The match is exact and case-sensitive, so "Create" or
     * "edit" falls to the invalid-option reply rather than reaching the service.
     */
    private HashMap<String, Object> handleThemeType(String option, HashMap<String, Object> request) throws Exception
    {
        if ("create".equals(option))
        {
            // Each branch returns the theme service's map directly, so its success and reason
            // fields pass through to the client unchanged.
            return strategicThemeService.createThemeType(request);
        }
        else if ("update".equals(option))
        {
            return strategicThemeService.editThemeType(request);
        }
        else if ("delete".equals(option))
        {
            return strategicThemeService.deleteThemeType(request);
        }
        else 
        {
            // Built with the same success/reason shape as the other refusals, so clients can
            // handle every rejection the same way.
            HashMap<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("reason", "invalid option");
            return response;
        }
    }

    /**
     * Mirrors handleThemeType, but routes to the theme priority create, edit and delete calls. The
     * option words and the fallback reply are the same.
     */
    private HashMap<String, Object> handleThemePriority(String option, HashMap<String, Object> request) throws Exception
    {
        if ("create".equals(option))
        {
            // Like the theme-type helper, the service's own response map is returned without
            // change.
            return strategicThemeService.createThemePriority(request);
        }
        else if ("update".equals(option))
        {
            return strategicThemeService.editThemePriority(request);
        }
        else if ("delete".equals(option))
        {
            return strategicThemeService.deleteThemePriority(request);
        }
        else 
        {
            // Unknown option words come back as success false with "invalid option", again with
            // HTTP 200 from the caller.
            HashMap<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("reason", "invalid option");
            return response;
        }
    }

    /**
     * Hands the session-keyed permission update to the service. The result map's key type is
     * ModuleConfiguration, and Spring serializes it as it is.
     */
    @RequestMapping(value = "/updateMenuPermissionBySessionId", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateMenuPermissionBySessionId(@RequestBody HashMap<String, String> body)
    {
        // Set from the service inside the try; a failure gives a bodiless 500 rather than this
        // map.
        HashMap<ModuleConfiguration, Object> jsonResponse = new HashMap<>();
        try
        {
            jsonResponse = this.objectiveService.updateMenuPermissionBySessionId(body);
            return new ResponseEntity<Object>(jsonResponse, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Save Objectives & Okr Weights
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/save-obj-okr-weights", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveWeightsOfOkr(@RequestBody HashMap<String, Object> requestBody) throws Exception
    {
        // Despite the throws clause, the catch below absorbs every exception and turns it into a
        // bodiless 500.
        try
        {
            // The weights in the body are applied by the service, and its summary map becomes the
            // 200 body.
            HashMap<String, Object> response = objectiveService.saveWeightsOfObjAndOkr(requestBody);
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fetch the linked teams & groups from all linked workspaces from Objectives
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/link-to-teams-and-groups", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkToTeamsAndGroups(@RequestBody HashMap<String, Object> requestBody)
    {
        // The service collects teams and groups from the workspaces linked to the objectives in
        // the body, and returns them as one map.
        try
        {
            HashMap<String, Object> response = objectiveService.linkToTeamsAndGroups(requestBody);
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Update ObjectiveGroup Info
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/update-objective-groups", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateObjectiveGroups(@RequestBody HashMap<String, String> requestBody)
    {
        // The body is String-to-String only. The service returns the updated groups, and that list
        // is serialized as a JSON array.
        try
        {
            List<BaseItem> updatedGroupsList = objectiveService.updateObjectiveGroupsByIds(requestBody);
            return new ResponseEntity<Object>(updatedGroupsList, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            // Failures return 400 with no body, not 500, so this endpoint reports service errors
            // as a bad request.
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Fetch Base Items for Objective
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/update-base-item-links-of-base-items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateBaseItemLinksOfBaseItems(@RequestBody HashMap<String, Object> requestBody)
    {
        // The route name says update, but the call is fetchBaseItemsForObjective; the single
        // BaseItem it returns is the body.
        try
        {
            BaseItem baseItem  = objectiveService.fetchBaseItemsForObjective(requestBody);
            return new ResponseEntity<Object>(baseItem, HttpStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Export Reports
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/export-report", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> exportReport(@RequestBody HashMap<String, Object> requestBody)
    {
        // The export map from the service is returned as JSON; any failure is reported as 400 with
        // a null body.
        try
        {
            HashMap<String, Object> data = objectiveService.exportReport(requestBody);
            return new ResponseEntity<Object>(data, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Calculate PI Board : Objective Groups Completion Count, % and Objectives Weight
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-calculation-of-board-groups", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> calculateObjectiveGroupsCompletionForPiBoard(@RequestBody HashMap<String, Object> requestBody)
    {
        // The whole body goes to the service, which works out completion counts, percentages and
        // weights for the board's objective groups.
        try
        {
            HashMap<String, Object> data = objectiveService.calculateObjectiveGroupsCompletionForPiBoard(requestBody);
            return new ResponseEntity<Object>(data, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Load Objective Groups by Item Id
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-by-item-id", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getObjectiveGroupsByItemId(@RequestBody HashMap<String, String> requestBody)
    {
        // The four lookup keys are read here rather than in the service. Keys missing from the
        // body come through as null arguments, not as errors.
        try
        {
            // This map is only a placeholder: the service result replaces it on the next use.
            HashMap<String, Object> responseJson = new HashMap<>();
            String sessionId = requestBody.get("sessionId");
            String itemId = requestBody.get("itemId");
            String jiraKey = requestBody.get("jiraKey");
            String tfsId = requestBody.get("tfsId");
            
            // The four values are passed in a fixed order: session, item, the Jira key, then the
            // TFS id.
            responseJson = objectiveService.loadObjectivesListBySessionIdAndItemId(sessionId, itemId, jiraKey, tfsId);

            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Load Old State Objective Groups by Item Id
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-old-state-objective-groups-by-item-id", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getOldStateObjectiveGroupsByItemId(@RequestBody HashMap<String, String> requestBody)
    {
        // Like the handler above, but it also reads sessionBoardId. Missing keys are again passed
        // as nulls.
        try
        {
            HashMap<String, Object> responseJson = new HashMap<>();
            String sessionId = requestBody.get("sessionId");
            String sessionBoardId = requestBody.get("sessionBoardId");
            String itemId = requestBody.get("itemId");
            String jiraKey = requestBody.get("jiraKey");
            String tfsId = requestBody.get("tfsId");
            
            // The board id is the second argument, between session and item, which matches the
            // service method's parameter order.
            responseJson = objectiveService.loadOldStateObjectivesListBySessionIdAndItemId(sessionId, sessionBoardId, itemId, jiraKey, tfsId);

            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Load Objective Permissiones
     * 
     * @param sessionId
     * @return
     */
    @RequestMapping(value = "/get-objective-permissions/{sessionId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getObjectivePermissions(@PathVariable("sessionId") String sessionId)
    {
        // Reads the repository directly, with no service call, and wraps the configuration under
        // the "objectiveMenuOptions" key.
        try
        {
            HashMap<String, Object> responseJson = new HashMap<>();
            // If no configuration exists for the session and the repository returns null, the key
            // is still sent with a null value and status 200.
            ModuleConfiguration objectiveMenuPermission = moduleConfigurationRepository.findOneBySessionId(sessionId);
            responseJson.put("objectiveMenuOptions", objectiveMenuPermission);
            
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    
    /**
     * Check OKR Parent Links
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/check-okr-parent-links", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> checkOkrParentLinks(@RequestBody HashMap<String, Object> requestBody)
    {
        // The initial map is replaced by the service result; only the status code tells a caller
        // that the check failed.
        try
        {
            HashMap<String, Object> responseJson = new HashMap<>();
            
            // Takes the whole body unchanged; which parent links are checked is decided in the
            // service.
            responseJson = objectiveService.checkOkrParentLinks(requestBody);
           
            
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Load Objective Groups by Workspace ID
     * 
     * @param wsId
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-by-ws-id/{wsId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getObjectiveGroupsByWsId(@PathVariable("wsId") String wsId)
    {
        // Workspace-level variant of the group listing; failures return 400 with a null body.
        try
        {
            HashMap<String, Object> responseJson = new HashMap<>();
            
            responseJson = objectiveService.loadObjectivesListByWsId(wsId);
            
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    
    
    /**
     * Save Relationships of Objectives
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/save-relationships", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveRelationships(@RequestBody HashMap<String, Object> requestBody)
    {
        // The body is passed through for the service to save; the map it returns is sent back with
        // 200.
        try
        {
            HashMap<String, Object> responseJson = new HashMap<>();
            
            responseJson = objectiveService.saveRelationships(requestBody);
            
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    
    /**
     * Load Objective Relation Details
     * 
     * @param objId
     * @return
     */
    @RequestMapping(value = "/get-objective-relation-details/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getObjectiveRelationDetails(@PathVariable("id") String objId)
    {
        // Error-map pattern again: the exception message under the error key, with status 500.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.loadObjectiveRelationDetails(objId);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Load linked OKRs by objId
     * 
     * @param objId
     * @return
     */
    @RequestMapping(value = "/get-linked-okrs/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getLinkedOkrs(@PathVariable("id") String objId)
    {
        // The objective id comes from the path, and the service's map of linked OKRs is returned
        // as it is.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.getLinkedOkrs(objId);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
       
    
    /**
     * Load Current Workspace Boards
     * 
     * @param wsId
     * @return
     */
    @RequestMapping(value = "/fetch-workspace-boards/{wsId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getWsBoards(@PathVariable("wsId") String wsId)
    {
        // Another handler that queries a repository directly instead of going through
        // ObjectiveService.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // Only sessions whose row status equals 0 in the given workspace are returned, under
            // the "sessions" key.
            List<Session> sessions = sessionRepository.findByWorkSpaceIdAndRowStatus(wsId, 0);
            responseJson.put("sessions", sessions);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Load Prioritized Objective Groups Data
     * 
     * @param sessionId
     * @return
     */
    @RequestMapping(value = "/fetch-prioritized/{sessionId}/{isObjListingView}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getPrioritizedObjectives(@PathVariable("sessionId") String sessionId,
            @PathVariable("isObjListingView") Boolean isObjListingView)
    {
        // The second path segment is converted to Boolean by Spring before this method runs, so a
        // value it cannot convert is rejected at binding and never reaches this catch.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // Both path values go to the service; the flag decides the listing-view variant of the
            // prioritized data.
            responseJson = objectiveService.getPrioritizedObjectives(sessionId, isObjListingView);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    
    /**
     * Linking the Objectives into the Parent Board KR
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/link-to-global-kr", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkPIObjectivesToGlobalKR(@RequestBody HashMap<String, Object> requestBody)
    {
        // Error map with 500 on failure; on success the map returned by the link operation.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            // The body carries everything the service needs to link the objectives to the parent
            // board's key result; nothing is checked here.
            responseJson = objectiveService.linkPIObjectivesToGlobalKR(requestBody);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Calculation completion of the Select Groups and return the calculated completion details
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/calculate-progress-for-select-groups", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> calculateCompletionForSelectGroups(@RequestBody HashMap<String, Object> requestBody)
    {
        // Completion results for the groups in the body come back as the service's map.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.calculateCompletionForSelectGroups(requestBody);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Load Objectives of Selected OBJ Group
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objectives-of-group", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getObjectivesOfGroup(@RequestBody HashMap<String, Object> requestBody)
    {
        // Returns the objectives of the group named in the body, with the same error-map handling
        // as its neighbours.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.getObjectivesOfSelectedGroup(requestBody);
        } catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**
     * Load the linked Objectives count of the given Objective Groups
     * 
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-objective-groups-with-objectives-count", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getObjectivesGroupsWithLinkedItems(@RequestBody HashMap<String, Object> requestBody){
       // Unlike most handlers, this one checks its input before calling the service.
       HashMap<String,Object> responseJson = new HashMap<>();
        try {
            // The unchecked cast only checks that the value is a List. The element types are not
            // checked here, and a non-list value throws ClassCastException, which gives a 500.
            List<String> groupIds = (List<String>) requestBody.get("groupIds");
            // A missing or null groupIds key is refused with 400 and a message, before the service
            // is called.
            if(groupIds == null){
                responseJson.put("kendisError","Group Ids are missing");
                return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
            }
            // The counts are nested under "data" instead of replacing the response map, so the
            // error key and the data key never appear together.
            responseJson.put("data",objectiveService.getObjectiveGroupLinkedObjectivesCount(groupIds));
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }


    /**
     * Save Custom View
     *
     * @param objectiveCustomView
     * @return
     */
    @RequestMapping(value = "/cv/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveCustomView(@RequestBody ObjectiveCustomView objectiveCustomView){
        // Jackson binds the body straight into an ObjectiveCustomView entity; the service's save
        // result map is returned.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvSave(objectiveCustomView);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get All Custom Views
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/cv/all", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getAllCustomView(@RequestBody HashMap<String,Object> requestBody){
        // The filter criteria in the body are passed through; the service decides which views are
        // included.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvGetAll(requestBody);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get the Custom View By Id
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/cv/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getAllCustomView(@PathVariable String id){
        // Third overload named getAllCustomView, here fetching one view by id. Spring prefers the
        // literal routes /cv/all, /cv/save and /cv/multiple over this {id} pattern, so those words
        // never reach this handler as ids.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvGetById(id);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get Multiple Custom Views
     *
     * @param ids
     * @return
     */
    @RequestMapping(value = "/cv/multiple", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getAllCustomView(@RequestBody List<String> ids){
        // The body must be a JSON array of id strings, for example ["v1","v2"], which Jackson
        // binds to the list.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvGetByIdIn(ids);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Archieve A Custom View Service
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/cv/archieveView", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> archieveACustomView(@RequestBody HashMap<String,Object> requestBody){
        // Archives the view named in the body; the result map or the error map is returned as with
        // the other custom-view calls.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvArchieveCustomView(requestBody);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Link Objective Groups to a Custom View
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/cv/link-groups-to-view",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkGroupsToCustomView(@RequestBody HashMap<String, Object> requestBody){
        // The body pairs a custom view with the objective groups to link; the service makes the
        // links.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvLinkGroupsToCustomView(requestBody);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Mark Custom View As Favourite
     *
     * @param id
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/cv/mark-favourite/{id}")
    @ResponseBody
    public ResponseEntity<Object> markCustomViewFavourite(@PathVariable String id,
                                                          @RequestBody HashMap<String,Object> requestBody){
        // With no method in the mapping, any HTTP verb reaches this route. The view id comes from
        // the path, and other options come from the body.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvMarkViewFavourite(id, requestBody);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Sort Custom View Service
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/cv/sort-custom-view")
    @ResponseBody
    public ResponseEntity<Object> sortCustomView(@RequestBody HashMap<String,Object> requestBody){
        // Also mapped without a method. The whole body, with whatever ordering it describes, goes
        // to the service.
        HashMap<String,Object> responseJson = new HashMap<>();
        try {
            responseJson = objectiveService.cvSortCustomView(requestBody);
        } catch (Exception e){
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Return the Objectives based on Search Query
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/get-by-search-query", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getObjectivesBySearchQuery(@RequestBody HashMap<String, Object> requestBody)
    {
        // The search criteria stay inside the body map, and the service's matching objectives are
        // returned under its own keys.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.getObjectivesBySearchQuery(requestBody);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Update KR on Template Change
     *
     * @return
     */
    @RequestMapping(value = "/update-kr-template", method = RequestMethod.PATCH)
    @ResponseBody
    public ResponseEntity<Object> updateKrTemplate()
    {
        // A PATCH with no input: the service applies the current template to key results, and its
        // summary map is returned.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.updateKrTemplate();
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Update Link Sequence of Base Item
     *
     * @param requestBody
     * @return
     */
    @RequestMapping(value = "/update-base-item-link-sequence", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateBaseItemLinkSequence(@RequestBody HashMap<String, Object> requestBody)
    {
        // The new link order is read from the body by the service; a failure sends the message
        // back with 500.
        HashMap<String, Object> responseJson = new HashMap<>();
        try
        {
            responseJson = objectiveService.updateBaseItemLinkSequence(requestBody);
        }
        catch (Exception e)
        {
            responseJson.put("kendisError", e.getMessage());
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Time Series for Major Objectives progress and OKRs Progress
     *
     * @param requestBody
     * @return
     */
    @PostMapping(value = "/create-timeseries-data-okrs")
    public ResponseEntity<Object> createTimeSeriesDataForOKRWidgets(@RequestBody Map<String, Object> requestBody)
    {
        // Starts as an empty map, so a body that fails validation still gets 200, with {} as the
        // response.
        Map<String, Object> result = new HashMap<>();
        try
        {
            // The service runs only when PropertyValidator.isValid accepts the whole body;
            // otherwise the empty result above is sent.
            if (PropertyValidator.isValid(requestBody))
            {
                result = objectiveService.createDataForOKRsProgress(requestBody);
            }
            return ResponseEntity.ok(result);
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Dynamically Reexecute the Item Types Sync
     *
     * @param requestBody
     * @return
     */
    @PostMapping(value = "/rsync-all-item-types")
    public ResponseEntity<Object> reSyncItems(@RequestBody HashMap<String, Object> requestBody)
    {
        // Here validation failure is answered with 400, unlike the time-series endpoint above,
        // which replies 200 with an empty map.
        Map<String, Object> result = new HashMap<>();
        try
        {
            if (PropertyValidator.isValid(requestBody))
            {
                // The reported outcome decides whether the handler waits before answering.
                boolean isReSyncDone = changeLogServiceImpl.reSyncOKRItems(requestBody);
                // After a resync reported as done, the request thread sleeps 3000 ms (three
                // seconds) before replying; a false result replies at once. An interruption during
                // the sleep throws InterruptedException, which the catch turns into a 500.
                if (isReSyncDone)
                    Thread.sleep(3000);

                // The client gets {"isReSyncDone": true} or false and no other data.
                result.put("isReSyncDone", isReSyncDone);
                return new ResponseEntity<>(result, HttpStatus.OK);
            }
            else
            {
                return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
            }
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks up a custom view by its key and returns only its id as a plain-string body.
     */
    @GetMapping("/get-custom-view-id-by-key/{key}")
    public ResponseEntity<String> getCustomViewIdByKey(@PathVariable String key)
    {
        try
        {
            // The service returns the whole view or null; only the id is put on the wire below.
            ObjectiveCustomView customView = objectiveService.getCustomViewIdByKey(key);
            // A missing view becomes 404 with no body rather than 200 with null, so callers can
            // tell "not found" from a failure, which is 500.
            if (customView == null)
            {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(customView.getId());
        }
        catch (Exception e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
