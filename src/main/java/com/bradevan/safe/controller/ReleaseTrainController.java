/*
 * Serves the /releasetrain REST routes for release trains, their backlog items and hierarchies,
 * boards and lanes, attachments, milestones and ALM links, mostly by passing each request to one
 * service or repository call. Most handlers read the body as text and parse it with Gson, so JSON
 * numbers arrive as Double, and they map any caught exception to an error status, usually with an
 * empty body. Long jobs run on a new thread or a single-thread executor. The request returns at
 * once, and onBackgroundTaskCompleted later pushes or stores the result. The bulk sync workers
 * check exportCancelFlag, which the cancel route sets, between pages or groups.
 */
package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.AttachmentService;
import com.bradevan.safe.service.BatchesCalculationService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.EntityParticipantService;
import com.bradevan.safe.service.KanbanActivityService;
import com.bradevan.safe.service.MilestoneCalculationService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.RoadmapSectionService;
import com.bradevan.safe.utils.JsonUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.Attachment;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.bradevan.safe.dto.BacklogItemChildrenCountsRequestDTO;
import com.bradevan.safe.dto.BacklogItemChildrenCountsResponseDTO;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import com.google.common.collect.Sets;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.KanbanEventType;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Criteria;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.utils.KendisUtils;
import java.util.HashSet;
import java.util.Set;
import org.springframework.web.bind.annotation.PutMapping;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import org.bson.types.ObjectId;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BacklogItemVO;

@RequestMapping(value = "/releasetrain")
@RestController
public class ReleaseTrainController {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

  @Autowired
  private ReleaseTrainService releaseTrainService;

  @Autowired
  private KanbanActivityService kanbanActivityService;

  @Autowired
  private EntityParticipantService entityParticipantService;

  @Autowired
  private RTItemOperationsService itemOperationsService;

  @Autowired
  private BoardRepository boardRepository;

  @Autowired
  private RTItemFetchService itemFetchService;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  @Autowired
  private BacklogItemRepository backlogItemRepository;

  @Autowired
  private AttachmentService attachmentService;

  @Autowired
  private CustomRepositoryImpl customRepositoryImpl;

  @Autowired
  private CustomFieldService customFieldService;

  @Autowired
  private MilestoneCalculationService milestoneCalculationService;

  @Autowired
  private RoadmapSectionService roadmapSectionService;

  @Autowired
  private BatchesCalculationService batchesCalculationService;

  @Autowired
  private WorkSpaceRepository workSpaceRepository;

  @Autowired
  private WorkSpaceAccessRoleRepository accessRoleRepository;

  @Autowired
  MongoTemplate mongoTemplate;

  /**
   * Cancellation flags keyed by requestId, shared between threads. The /cancel/export request
   * thread sets an entry to true. The background workers of the two bulk sync routes read it
   * between units of work and remove it once they act on it. ConcurrentHashMap allows this
   * cross-thread access without extra locking, but it accepts no null keys, so get, put or remove
   * with a null requestId throws NullPointerException. Only those workers remove entries.
   */
  private final ConcurrentHashMap<String, Boolean> exportCancelFlag = new ConcurrentHashMap<>();

  private static final int MAX_OKR_FILTER_COLLECTIONS = 50;


  /**
   * Fetches the backlog of several ARTs one after another and publishes each result as soon as it
   * is ready. The body needs artIds (a list), requestId (a string) and requests, a map from ART id
   * to that ART's own fetch request. requests.get(artId) is passed on as is, so an ART without an
   * entry gets null. Each ART's map is saved as a PushResponse marked not complete, so a client
   * polling by requestId sees partial results before the HTTP answer arrives.
   */
  @RequestMapping(value = "/multi-arts-backlog", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getMultiReleaseTrainBacklogItems(@RequestBody String request) {

    Gson g = new Gson();
    Map<String, Object> responseJson = null;
    String requestId = null;
    try {

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      // The List<String> cast is unchecked. A numeric id parses as Double and fails only when the
      // loop assigns it to artId, by which time earlier ARTs may already be stored.
      HashMap<String, Object> requestBody = g.fromJson(request, T);

      List<String> artIds = (List<String>) requestBody.get("artIds");
      requestId = (String) requestBody.get("requestId");
      Map<String, Object> requests = (Map<String, Object>) requestBody.get("requests");

      // Each check throws into the catch below, so a missing or empty artIds, requestId or
      // requests answers 400 with no body. Only the first failing check is logged.
      if (artIds == null || artIds.isEmpty()) {
        throw new KendisException("No ARTs found");
      }
      if (requestId == null || requestId.isEmpty()) {
        throw new KendisException("No Request Id found");
      }
      if (requests == null || requests.isEmpty()) {
        throw new KendisException("No Requests found");
      }

      for (String artId : artIds) {

        Date start = new Date();
        LOGGER.info("==================== < artId: " + artId + " >===================");
        LOGGER.info("==================================================");
        LOGGER.info("             Start at : " + start.getTime());
        LOGGER.info("==================================================");
        // responseJson is replaced on every pass, so the HTTP body ends up holding only the last
        // ART's map. Earlier ARTs reach the client only through their saved PushResponse records.
        responseJson = itemFetchService.getBacklogItemsWithLevel(artId, (Map<String, Object>) requests.get(artId));
        // Strips the _class and fetchedBy keys from the fetched map, so they are neither stored in
        // the PushResponse nor sent back to the caller.
        JsonUtils.removeClassKey(responseJson, "_class");
        JsonUtils.removeClassKey(responseJson, "fetchedBy");
        // Tags the map with its ART so a client reading the stored records can tell them apart.
        // With artIds [a, b], the two records carry artId a and artId b.
        responseJson.put("artId", artId);

        // The false flag marks this record as a partial result. Only the records written after the
        // loop carry true.
        pushResponseRepository.save(new PushResponse(requestId, responseJson, false));
        Date end = new Date();
        LOGGER.info("==================================================");
        LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
        LOGGER.info("==================================================");
      }
      // After the last ART, the same map, still holding that ART's data, is flagged completed and
      // saved with true. This tells pollers that no more ART results follow.
      responseJson.put("completed", true);
      pushResponseRepository.save(new PushResponse(requestId, responseJson, true));
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      // Validation failures and fetch errors both end here. ARTs processed before the failure are
      // already stored, so pollers may hold part of the result while the caller gets 400.
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    } finally {
      // nothing was fetched when the request failed before the first ART
      if (responseJson != null) {
        responseJson.put("completed", true);
        pushResponseRepository.save(new PushResponse(requestId, responseJson, true));
      }
    }
  }

  /**
   * Passes the bound request map to the service untouched. Any service exception answers 400 with
   * an empty body; otherwise the service map is returned as it is with 200.
   */
  @RequestMapping(value = "/otherCollectionBoards", method = RequestMethod.POST)
  public ResponseEntity<Object> otherCollectionBoards(@RequestBody Map<String, Object> request) {

    Map<String, Object> result = null;
    try {
      result = releaseTrainService.otherCollectionBoards(request);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
    }

    return new ResponseEntity<Object>(result, HttpStatus.OK);
  }

  /**
   * archiveFlag is unboxed from the bound map and given to archiveOrUnarchiveBoard as the boolean
   * that picks between its two paths. A missing flag throws NullPointerException on unboxing and a
   * non-boolean value throws ClassCastException; both answer 400.
   */
  @RequestMapping(value = "/archive/board/{id}", method = RequestMethod.POST)
  public ResponseEntity<Object> archiveBoard(@PathVariable("id") String id,
      @RequestBody Map<String, Object> request) {

    Map<String, Object> result = null;
    boolean isArchive = false;
    try {
      isArchive = (boolean) request.get("archiveFlag");

      result = releaseTrainService.archiveOrUnarchiveBoard(id, isArchive);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
    }

    return new ResponseEntity<Object>(result, HttpStatus.OK);
  }

  /**
   * The path id is used as the workspace id. A null list from the service answers 200 with
   * isSuccess false and no list. A non-null list, even an empty one, is run through
   * fetchAttachmentData and returned with isSuccess true.
   */
  @RequestMapping(value = "/{id}/attachment/get", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getAboutARTAttachment(@PathVariable("id") String id) {

    List<Attachment> retrievedAttachments = null;
    Map<String, Object> responseJson = null;
    String workspaceId = null;
    try {
      responseJson = new HashMap<String, Object>();

      workspaceId = id;
      retrievedAttachments = attachmentService.getAttachments(workspaceId);

      if (retrievedAttachments != null) {
        retrievedAttachments = attachmentService.fetchAttachmentData(retrievedAttachments);
        responseJson.put("isSuccess", true);
        responseJson.put("retrievedAttachments", retrievedAttachments);
      } else {
        responseJson.put("isSuccess", false);
      }
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Removes one attachment, described by the attachmentsToRemove map through its id and
   * referenceKey, from the workspace named by id. The steps run in order. The image record is
   * removed only when isImage is true, and the workspace entry is removed only if that deleted at
   * least one record. removeAttachmentData runs in every case, and its boolean becomes
   * isRemoveSuccess.
   */
  @RequestMapping(value = "/attachment/remove", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> removeAboutARTAttachments(@RequestBody Map<String, Object> request) {

    boolean isRemoveSuccess = false;
    long deleteCount = 0L;
    Map<String, Object> responseJson = null;
    Map<String, Object> images = null;
    String workspaceId = null;

    try {
      responseJson = new HashMap<String, Object>();
      images = (Map<String, Object>) request.get("attachmentsToRemove");
      workspaceId = (String) request.get("id");


      // A missing isImage unboxes null and throws, which answers 400 before anything is removed.
      if ((boolean) request.get("isImage")) {
        deleteCount = attachmentService.removeAttachmentasImage(images);
      }

      // With isImage false, deleteCount stays 0, so the workspace entry is left in place while the
      // data removal below still runs.
      if (deleteCount > 0) {
        attachmentService.removeAttachmentfromWorkspace(workspaceId, (String) images.get("id"),
            (String) images.get("referenceKey"));
      }

      // A missing attachmentsToRemove map throws NullPointerException at the first images.get
      // call, which ends in the 400 branch.
      isRemoveSuccess = attachmentService.removeAttachmentData((String) images.get("referenceKey"));
      responseJson.put("isRemoveSuccess", isRemoveSuccess);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Saves the display order of a workspace's attachments. Both sequences and workspaceId must pass
   * PropertyValidator.isValid, or the answer is 400 with success false and an Invalid data
   * message. There is no try block, so an exception from the casts or from the service leaves this
   * method instead of becoming a response here.
   */
  @RequestMapping(value = "/attachment/save-sequence", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> saveSequenceAboutARTAttachments(
      @RequestBody Map<String, Object> request) {

    Map<String, Object> responseJson = new HashMap<String, Object>();

    if (!PropertyValidator.isValid(request.get("sequences")) || !PropertyValidator.isValid(request.get("workspaceId"))) {
      responseJson.put("success", false);
      responseJson.put("message", "Invalid data");
      return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
    }

    // The unchecked cast trusts the client to send a list of objects; each entry is handed to the
    // service as a map without further checks.
    List<Map<String, Object>> sequences = (List<Map<String, Object>>) request.get("sequences");

    String workSpaceId = (String) request.get("workspaceId");
    boolean result = attachmentService.saveAttachmentSequences(sequences, workSpaceId);

    responseJson.put("success", result);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

  }

  /**
   * Stores new image attachments for the workspace named by id, writes each one's data, and
   * returns the refreshed attachment list. The order matters. saveAttachmentasImage creates the
   * records, they are linked to the workspace, and only then is their data written. As a result,
   * successAttachmentIds can list fewer ids than were linked when a write does not succeed.
   */
  @RequestMapping(value = "/attachment/save", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> saveAboutARTAttachments(@RequestBody Map<String, Object> request) {

    boolean isWriteSuccess = true;
    List<String> successAttachmentIds = new ArrayList<String>();

    String writtenAttachmentId = null;
    List<Map<String, Object>> images = null;
    List<Attachment> savedAttachments = null, retrievedImages = null;
    Map<String, Object> responseJson = null;
    String id = null;
    try {
      responseJson = new HashMap<String, Object>();
      images = (List<Map<String, Object>>) request.get("images");

      id = (String) request.get("id");

      if ((boolean) request.get("isImage")) {
        savedAttachments = attachmentService.saveAttachmentasImage(images);
      }
      // If linking reports false, the loop below never runs and no data is written. The response
      // still carries the retrieved images, with isWriteSuccess false.
      isWriteSuccess = attachmentService.addAttachmentstoWorkspace(savedAttachments, id);

      // isWriteSuccess is not changed inside the loop, so the condition lets either every
      // attachment through or none of them.
      for (int i = 0; i < savedAttachments.size() && isWriteSuccess; i++) {

        writtenAttachmentId = attachmentService.writeAttachmentData(savedAttachments.get(i));
        // An id counts as written only when writeAttachmentData returns the same id the saved
        // record has. For records x and y, where the write for y returns a different or invalid
        // id, successAttachmentIds is [x].
        if (PropertyValidator.isValid(writtenAttachmentId)
            && writtenAttachmentId.equals(savedAttachments.get(i).getId()))
          successAttachmentIds.add(writtenAttachmentId);

      }

      // The returned images come from a fresh lookup by workspace id, not from savedAttachments,
      // and are passed through fetchAttachmentData like the read route does.
      retrievedImages = attachmentService.getAttachments(id);
      retrievedImages = attachmentService.fetchAttachmentData(retrievedImages);
      responseJson.put("successAttachmentIds", successAttachmentIds);
      responseJson.put("isWriteSuccess", isWriteSuccess);
      responseJson.put("retrievedImages", retrievedImages);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Returns the service map for the workspace and adds an icon key taken from the WorkSpaceType
   * stored under workspaceType, when that key is present.
   */
  @RequestMapping(value = "/{id}/description", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getAboutReleaseTrainDescription(@PathVariable("id") String id) {
    try {
      Map<String, Object> responseJson = null;

      responseJson = releaseTrainService.getAboutReleaseTrainDescription(id);
      if (responseJson.get("workspaceType") != null) {
        // The cast expects a WorkSpaceType object in the map. Any other non-null value throws
        // ClassCastException and answers 400.
        WorkSpaceType wstype = (WorkSpaceType) responseJson.get("workspaceType");
        responseJson.put("icon", wstype.getIcon());
      }
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Saves the description text from the bound body for the workspace in the path. A non-string
   * description fails the cast and answers 400; a missing one passes null to the service.
   */
  @RequestMapping(value = "/{id}/description/save", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> saveAboutReleaseTrainDescription(@RequestBody Map<String, Object> request,
      @PathVariable String id) {
    try {
      Map<String, Object> responseJson = null;
      Gson g = new Gson();

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();

      String description = (String) request.get("description");
      responseJson = releaseTrainService.saveAboutReleaseTrainDescription(id, description);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Wraps the service's batch list under batchList. An exception answers 400 with no body.
   */
  @RequestMapping(value = "/{id}/batchListView", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getWorkspaceBatches(@PathVariable("id") String workspaceId) {
    try {
      Map<String, Object> responseJson = new HashMap<String, Object>();

      List<BaseItem> batchesList = releaseTrainService.getBatchList(workspaceId);
      responseJson.put("batchList", batchesList);
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Reports whether a lock is held for this workspace and ALM pair. The lock name is the two path
   * values joined by an underscore, so id rt1 and almId a9 query rt1_a9, with the label Backlog
   * sync and the fixed 600000L argument. Any code that takes this lock must build the same key for
   * this check to find it.
   */
  @RequestMapping(value = "/check-lock/{id}/{almId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getReleaseTrainPiBoards(@PathVariable("id") String id,
      @PathVariable("almId") String almId) {
    try {
      return new ResponseEntity<>(customRepositoryImpl
          .isLockedObjectFound(id + "_" + almId, "Backlog sync",
              600000L),
          HttpStatus.OK);
    } catch (Exception e) {

      // Unlike its neighbours, this branch logs nothing and puts the exception object itself in
      // the 400 body.
      return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Loads a release train from the id in the body; the {id} path segment is matched but never
   * read. When a releaseTrain WorkSpace is found, sendLazyBoards starts a background metadata
   * load, and the response is returned without waiting for it.
   */
  @RequestMapping(value = "/{id}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getReleaseTrain(@RequestBody Map<String, Object> request) {
    try {
      Map<String, Object> responseJson = null;

      String id = (String) request.get("id");
      responseJson = releaseTrainService.getReleaseTrain(id);

      WorkSpace releaseTrain = (WorkSpace) responseJson.get("releaseTrain");
      if (releaseTrain != null) {
        // The same responseJson object is handed to the background task and returned to the
        // caller, together with the request map for its requestId. A missing workflow passes a
        // null workflow id.
        sendLazyBoards(releaseTrain.getId(),
            releaseTrain.getWorkflow() == null ? null : releaseTrain.getWorkflow().getId(), responseJson, request);
      }

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  @GetMapping("/fetch-projects-for-collection")
  public ResponseEntity<?> fetchProjectsForCollection(
      @RequestParam("collectionKey") String collectionKey,
      @RequestParam("almAccountId") String almAccountId,
      @RequestParam("almAccountType") String almAccountType) {

    try {
      Map<String, Object> responseJson = releaseTrainService
          .getWorkSpaceProjects(collectionKey, almAccountId, almAccountType);
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Parses the body with Gson and returns item ids with their levels for the path release train.
   * It logs the start time and the elapsed milliseconds around the call.
   */
  @RequestMapping(value = "/{id}/backlog/ids", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getReleaseTrainBacklogItemsIds(
      @PathVariable("id") String id, @RequestBody String request) {

    try {
      Gson g = new Gson();

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      HashMap<String, Object> requestBody = g.fromJson(request, T);

      Map<String, Object> responseJson = null;
      Date start = new Date();
      LOGGER.info("==================================================");
      LOGGER.info("             Start at : " + start.getTime());
      LOGGER.info("==================================================");
      responseJson = itemFetchService.getBacklogItemsIdsWithLevel(id, requestBody);
      Date end = new Date();
      LOGGER.info("==================================================");
      LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
      LOGGER.info("==================================================");
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Streams grouped backlog items for the DTO request straight into the HTTP response as JSON. The
   * lambda only captures the request. The service runs later, when Spring writes the body, so
   * errors during the fetch surface as the RuntimeException thrown inside the lambda, not through
   * the catch of this method.
   */
  @PostMapping("/backlog-groups-stream")
  public ResponseEntity<StreamingResponseBody> streamReleaseTrainBacklogGroupedItems(
      @RequestBody RTFetchServiceRequestDTO request) {

    LOGGER.info("==================== Streaming Grouped Items Started ===================");

    StreamingResponseBody responseBody;
    try {
      responseBody = outputStream -> {
        try {
          itemFetchService.streamBacklogItemsGrouped(request, outputStream);
        } catch (Exception e) {
          // The write callback may throw only IOException, so any other cause is wrapped. The 200
          // status and JSON content type were already set on the ResponseEntity returned below.
          throw new RuntimeException(e);
        }
      };
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    return ResponseEntity.ok()
        .contentType(MediaType.APPLICATION_JSON)
        .body(responseBody);
  }

  /**
   * Looks up one backlog item through fetchBacklogItemByKey with the whole parsed body; the
   * service decides which keys it reads.
   */
  @RequestMapping(value = "/item/details", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getItemDetails(@RequestBody String request) {

    try {

      Gson g = new Gson();

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      HashMap<String, Object> requestBody = g.fromJson(request, T);

      Map<String, Object> responseJson = null;
      responseJson = releaseTrainService.fetchBacklogItemByKey(requestBody);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Links items to a backlog item using the whole parsed body. If parsing or the service throws,
   * responseJson is still null, so the 400 carries no body.
   */
  @RequestMapping(value = "/backlog-item/link-item", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> linkBacklogItemWithItems(@RequestBody String payload) {

    Map<String, Object> responseJson = null;
    try {
      Gson g = new Gson();

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      HashMap<String, Object> requestBody = g.fromJson(payload, T);
      responseJson = itemOperationsService.linkItemsWithBacklogItem(requestBody);

      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    }
  }


  /**
   * Mirrors the link route for removal, with the same null-body 400 when parsing or the service
   * fails.
   */
  @RequestMapping(value = "/backlog-item/unlink-item", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> unlinkBacklogItemWithItems(@RequestBody String payload) {

    Map<String, Object> responseJson = null;
    try {

      Gson g = new Gson();

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      HashMap<String, Object> requestBody = g.fromJson(payload, T);
      responseJson = itemOperationsService.unlinkItemsWithBacklogItem(requestBody);

      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
    }
  }



	/**
	 * Creates a relation between backlog items from the parsed body. As with the link routes, a
	 * failure leaves responseJson null and answers 400 with no body.
	 */
	@RequestMapping(value = "/backlog-item/relation", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.createBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}

	/**
	 * Starts the milestone completion calculation in the background and answers 200 with an empty
	 * map at once. The result is pushed as CompletionCalculationCompleted to the syncId from the
	 * body. If the calculation throws, the error is only logged and no event is sent, so a client
	 * waiting on that syncId receives nothing.
	 */
	@RequestMapping(value = "/backlog-item/completion", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> calculateMilestoneCompletion(@RequestBody String payload) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);

			// A new single-thread executor is made per request. Calling shutdown right after
			// submit still lets the queued task run, and the thread ends afterwards, so no idle
			// threads remain between requests.
			ExecutorService executorService = Executors.newSingleThreadExecutor();

			Callable<Void> task = () -> {
				try {
					// syncId is read inside the task, so a non-string value fails there and is
					// only logged, while the caller already has its 200.
					String syncId = (String) requestBody.get("syncId");
					// Perform the milestone calculation
					Map<String, Object> result = milestoneCalculationService.calculateMilestoneCompletion(requestBody);

					// Notify when the calculation is complete
					onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
				} catch (Exception e) {
					LOGGER.error("Error in background task: ", e);
				}
				return null;
			};

			// Submit the task to the executor and return immediately
			executorService.submit(task);
			executorService.shutdown(); // Shutdown the executor after submitting the task

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Removes a backlog item relation described by the parsed body. A failure leaves responseJson
	 * null and answers 400 with no body.
	 */
	@RequestMapping(value = "/backlog-item/remove-relation", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> removeBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.removeBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}

	/**
	 * Reads the relations named in the parsed body. A failure answers 400 with no body, as in the
	 * create and remove routes.
	 */
	@RequestMapping(value = "/backlog-item/fetch-relations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> requestBody = g.fromJson(payload, T);
			responseJson = this.itemOperationsService.fetchBacklogItemRelation(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		}
	}

	/**
	 * Returns Release Train tree heirarchy along with the filters that are used in
	 * right navigation bar of Release Train
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/fetch-release-train-hierarchies-and-filters", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainItemHierarchy(@RequestBody HashMap<String, Object> requestBody) {

		// On success, the service result replaces this empty map. On failure the empty map is
		// still in place, so the 400 body is a map holding the exception object under Error, which
		// the JSON converter serializes.
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****getReleaseTrainItemHierarchy**** -----> START");

			responseJson = releaseTrainService.getReleaseTrainItemHierarchy(requestBody);

			LOGGER.debug("*****getReleaseTrainItemHierarchy**** ----->  END");



		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getReleaseTrainItemHierarchy**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves or updates default setting of default backlog item columns shown in Backlog module
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/save-backlog-item-settings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveBackLogItemDefaultSettings(@RequestBody HashMap<String, Object> requestBody) {
		// The service's map becomes the response on success. Any failure answers 400 with no body.
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****saveBackLogItemColumns**** -----> START");

			responseJson = releaseTrainService.saveBackLogItemDefaultSettings(requestBody);

			LOGGER.debug("*****saveBackLogItemColumns**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error occurred at server side: ", e);
			LOGGER.error("*****saveBackLogItemColumns**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Fetches default setting of backlog items columns shown in Backlog module
	 *
	 * @param requestBody
	 * @return
	 */
	@RequestMapping(value = "/fetch-backlog-items-settings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchBacklogItemsSettings(@RequestBody Map<String, String> requestBody) {
		// The body binds to Map<String, String>, so every value the service reads is already a
		// string. On failure the 400 body is the initial empty map, with the exception under
		// Error.
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****fetchBacklogItemsColumns**** -----> START");

			responseJson = releaseTrainService.fetchBacklogItemsSettings(requestBody);

			LOGGER.debug("*****fetchBacklogItemsColumns**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchBacklogItemsColumns**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-filters-by-hierarchy-level/{releaseTrainId}/{hierarchyLevel}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> fetchFiltersByHierarchyLevel(@PathVariable("releaseTrainId") String releaseTrainId, @PathVariable("hierarchyLevel") Integer hierarchyLevel) {
		// hierarchyLevel is bound from the path as an Integer. The service result is returned with
		// 200; on failure the empty map comes back with the exception under Error and status 400.
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** -----> START");

			responseJson = releaseTrainService.fetchFiltersByHierarchyLevel(releaseTrainId, hierarchyLevel);


			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** ----->  END");

		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchFiltersByHierarchyLevel**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item-bread-crumbs/{releaseTrainId}/{itemId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getItemBreadCrumbs(@PathVariable("releaseTrainId") String releaseTrainId, @PathVariable("itemId") String itemId) {
		// Passes the release train and item ids from the path to getItemBreadCrumbs. Failures
		// answer 400 with the exception under Error.
		Map<String, Object> responseJson = new HashMap<String, Object>();
		try {
			LOGGER.debug("*****getItemBreadCrumbs**** -----> START");

			responseJson =this.releaseTrainService.getItemBreadCrumbs(releaseTrainId, itemId);

			LOGGER.debug("*****getItemBreadCrumbs**** ----->  END");
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getItemBreadCrumbs**** -----> Exception Occurred. ---------------"+StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * GET  /releasetrain/:id/piboards -> get the PI boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/piboards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainPiBoards(@PathVariable("id") String id) {

		// Shares its name with the check-lock handler but takes different parameters; Spring tells
		// the two apart by route. Success returns from inside the try, and a failure falls out of
		// the catch to the 400 with no body below.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainPiBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * GET  /releasetrain/:id/piboards/tree -> get the PI boards of the release train as a tree
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/piboards/tree", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainPiBoardsTree(@PathVariable("id") String id,@RequestParam(value ="itemId",required = false) String itemId) {

		// itemId is optional; when it is absent, null goes to the service.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainPiBoardsTree(id,itemId);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * GET  /releasetrain/:id/solutionBoards -> get the Solution Train boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/solutionBoards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoards(@PathVariable("id") String id) {

		// Same shape as the PI board route: success returns inside the try, and any failure
		// reaches the 400 with no body after the catch.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainSolutionBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/{id}/solutionBoards/piboards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoardsAndPiBoards(@PathVariable("id") String id) {

		// Returns solution boards together with PI boards for the path id; failures end in the 400
		// with no body after the catch.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseSolutionBoardsAndPiBoards(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/{key}/solutionBoards/piboards/byKey", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getReleaseSolutionBoardsAndPiBoardsByKey(@PathVariable("key") String key) {
		// Unlike the id-based routes above, a failure answers 500 with a fixed error map rather
		// than 400 with no body.
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseSolutionBoardsAndPiBoardsByKey(key);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(Collections.singletonMap("error", "Failed to retrieve boards"),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * POST  /releasetrain/:id/kanban/boards -> get the kanban boards of the release train
	 *
	 * response: json
	 */
	@RequestMapping(value = "/{id}/kanban/boards", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainKanbanBoards(@PathVariable("id") String id,
																			@RequestBody String request) {

		// The path id is written into the parsed body under id, overwriting any id the client
		// sent, so the service reads everything from a single map.
		try {
			Gson g= new Gson();
			Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			requestBody.put("id",id);
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getReleaseTrainKanbanBoards(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * POST  /releasetrain/status -> all statuses of backlog items for the given ALM account id
	 *
	 * response: json
	 */
	@RequestMapping(value = "/status", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getStatuses(@RequestBody String request) {

		// Only almId is taken from the body. A numeric almId is a Double after Gson parsing, fails
		// the String cast, and answers 400.
		try {
			Gson g= new Gson();
			Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			String almAccountId = (String)requestBody.get("almId");
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getAllStatuses(almAccountId);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * POST  /releasetrain/:id/backlog-stream -> get backlog items as a stream
	 * @param request
	 * @param id
	 * @return
	 */
	@PostMapping("/{id}/backlog-stream")
	public ResponseEntity<StreamingResponseBody> streamReleaseTrainBacklogitems(@RequestBody RTFetchServiceRequestDTO request, @PathVariable("id") String id) {
		// Same shape as the grouped stream. The lambda defers streamBacklogItems until the body is
		// written, passing the path id and two fixed values of 1000.
		LOGGER.info("==================== Streaming Started ===================");
		StreamingResponseBody responseBody = null;
		try {
			responseBody = outputStream -> {
				try {
					itemFetchService.streamBacklogItems(outputStream, request, id,1000,1000);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			};
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(responseBody);
	}

	@RequestMapping(value = "/{id}/backlog", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getReleaseTrainBacklogItems(@PathVariable("id") String id, @RequestBody String request) {
		// Fetches items and team data for the release train with one parsed body and merges them.
		// slimParent is forced to true before both calls, overriding any value the client sent.
		try {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {  }.getType();
			HashMap<String, Object> requestBody = g.fromJson(request, T);
			Map<String, Object> responseJson = null;
			Map<String, Object> teamResponseJson = null;
			Date start = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("             Start at : " + start.getTime());
			LOGGER.info("==================================================");
			requestBody.put("slimParent", Boolean.TRUE);
			responseJson = itemFetchService.getBacklogItemsWithLevel(id, requestBody);
			// The team call receives the same map, including slimParent.
			teamResponseJson = itemFetchService.getTeamsWithLevel(id, requestBody);
			// Only teamsWithColor is copied from the team result; everything else in that map is
			// dropped.
			responseJson.put("teamsWithColor", (teamResponseJson.get("teamsWithColor")));
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\t\t\tEnd at : " + (end.getTime()-start.getTime()));
			LOGGER.info("==================================================");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);

	}

	/**
	 * Pages through a release train's backlog in the background and reports each page to the
	 * client. pageSize and totalItems must arrive as JSON strings that parse as ints. They are
	 * read before any try, so a number, a missing value or non-numeric text throws out of this
	 * method. The 200 reply is sent as soon as the task is queued.
	 */
	@RequestMapping(value = "/{id}/syncBacklog", method = RequestMethod.POST)
	public ResponseEntity<Object> syncBacklogItems(@PathVariable("id") String id, @RequestBody String requestBody) {
		Gson g = new Gson();
		Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		HashMap<String, Object> request = g.fromJson(requestBody, T);
		String syncId = (String) request.get("syncId");
		String requestId = (String) request.get("requestId");
		int pageSize = Integer.parseInt((String) request.get("pageSize"));
		int totalCount = Integer.parseInt((String) request.get("totalItems"));
		// Only pageSize is checked, because zero or a negative value would keep the loop below
		// from advancing. A totalItems of 0 or less skips the loop and goes straight to the
		// complete message.
		if (pageSize <= 0) {
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}

		// Process asynchronously
		List<Map<String, Object>> consolidatedResults = new ArrayList<>();
		// The executor is created per request and shut down in the task's finally, so its single
		// thread ends with the task.
		ExecutorService executorService = Executors.newSingleThreadExecutor(); // Executor service for async tasks

		executorService.submit(() -> {
			try {
				// Pages start at 0 and step by pageSize. With totalItems 2500 and pageSize 1000,
				// the starts are 0, 1000 and 2000, the reported counts are 1000, 2000 and 2500,
				// and the percentages are 40, 80 and 100.
				for (long start = 0; start < totalCount; start += pageSize) {
					// The flag is checked before each page. A cancel that arrives during a page
					// takes effect at the next check, so the page in flight still runs, is
					// reported, and is followed by the one-second pause.
					if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
						if (PropertyValidator.isValid(requestId)) {
							exportCancelFlag.remove(requestId);
						}
						LOGGER.info("Ungrouped export cancelled: " + requestId);
						// The worker's own confirmation goes to syncId with event
						// onBacklogPollingComplete, in addition to the one the cancel route sends,
						// so a client can receive two cancelled messages.
						sendCancellationConfirmation(requestId, syncId, "onBacklogPollingComplete");
						return;
					}
					// Each page copies the parsed body and sets pageStart and pageSize as strings,
					// leaving the shared request map unchanged for the next page.
					Map<String, Object> pagedRequest = new HashMap<>(request);
					pagedRequest.put("pageStart", String.valueOf(start));
					pagedRequest.put("pageSize", String.valueOf(pageSize));

					Map<String, Object> partialResult = itemFetchService.getBacklogItemsWithLevel(id, pagedRequest);

					// Send progress update
					int processedCount = (int) Math.min(start + pageSize, totalCount);
					// Progress goes out under requestId, passed as sendProgressUpdate's syncId,
					// while the final message below uses syncId. A client must therefore listen on
					// both ids.
					sendProgressUpdate(requestId, id, processedCount, totalCount, partialResult, "onBacklogPollingProgress");

					// Delay between page requests
					Thread.sleep(1000);
				}

				// All pages processed, send final result
				Map<String, Object> finalResult = new HashMap<>();
				finalResult.put("status", "complete");
				finalResult.put("syncId", syncId);
				finalResult.put("releaseTrainId", id);

				// Notify user or callback function with the completed results
				onBackgroundTaskCompleted(finalResult, syncId, "onBacklogPollingComplete");

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} finally {
				executorService.shutdown();  // Shutdown executor after task completes
			}
		});

		// Respond immediately with a message indicating the task started
		Map<String, Object> response = new HashMap<>();
		response.put("message", "Backlog sync started");
		response.put("syncId", syncId);
		return ResponseEntity.ok(response);
	}

    /**
     * Exports backlog items group by group in the background. The body carries syncId, requestId,
     * releaseTrainId and groups. Each group is a map with _id (holding id and title), count, and
     * optional multiIds and excludeGroupIds lists. Every group is fetched through fetchItemsByIds
     * with one shared, mutated request map, and progress messages go to requestId while the final
     * message goes to syncId.
     */
    @RequestMapping(value = "/sync/backlogGroupItems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> syncBacklogGroupItems(@RequestBody String requestBody) {
        // Gson reads every JSON number as a Double, which is why count is read through Number for
        // the total and cast to Double per group.
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
        HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
        
        String syncId = (String) request.get("syncId");
        String requestId = (String) request.get("requestId");
        String releaseTrainId = (String) request.get("releaseTrainId");
        // A missing groups list makes the stream that sums the counts throw NullPointerException
        // on the request thread, before any task is queued.
        List<Map<String, Object>> groups = (List<Map<String, Object>>) request.get("groups");
        
        // Once the control keys are removed, the rest of the body is passed on as the query for
        // each group fetch.
        request.remove("syncId");
        request.remove("requestId");
        request.remove("releaseTrainId");
        request.remove("groups");
        
        // Calculate total items count from all groups
        int totalItemsCount = groups.stream()
            .mapToInt(group -> ((Number) group.get("count")).intValue())
            .sum();
        
        // Shared across all groups and read on every update to compute overall progress.
        AtomicInteger processedItemsCount = new AtomicInteger(0);
        
        // Run the group processing in the background
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        
        // The request returns as soon as the task is queued. The caller learns of progress,
        // completion and cancellation only through onBackgroundTaskCompleted, and exceptions in
        // the task are only logged.
        executorService.submit(() -> {
            // Any exception that escapes the group loop is caught below and only logged, so no
            // completed message follows it.
            try {
                // Counts only the groups reached. After a cancellation seen at the third group,
                // the last reported index is 2.
                int currentGroupIndex = 0;
                
                // Process each group sequentially
                for (Map<String, Object> group : groups) {
                    // Check for cancellation
                    if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                        if (PropertyValidator.isValid(requestId)) {
                            exportCancelFlag.remove(requestId);
                        }
                        LOGGER.info("Export cancelled: " + requestId);
                        // Send cancellation confirmation to client
                        sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                        return;
                    }
                    
                    // Group indexes sent to the client start at 1.
                    currentGroupIndex++;
                    // A group without an _id map throws NullPointerException at the next step. The
                    // catch below logs it, and the task ends without a completed message.
                    Map<String, Object> idMap = (Map<String, Object>) group.get("_id");
                    Object idValue=idMap.get("id");
                    String groupId = String.valueOf(idValue);
                    // The per-group count is cast straight to Double, which holds for Gson-parsed
                    // numbers. A count sent as a JSON string would already have failed the Number
                    // cast in the total.
                    Double groupCount = (Double) group.get("count");
                    Object idTitle=  idMap.get("title");
                    String groupTitle = String.valueOf(idTitle);
                    
                    // Modify request for this group
                    request.remove("groupId");
                    request.remove("excludeSubGroupIds");
                    request.remove("subGroupIds");
                    // The raw id value is stored, keeping the type Gson parsed, while the check
                    // uses its string form. A missing id reaches the check as the string "null".
                    if(PropertyValidator.isValid(groupId))
                        request.put("groupId", idValue);
                    List<Object> multiIds = (List<Object>) group.get("multiIds");
                    if (multiIds != null && !multiIds.isEmpty()) {
                        // Sub-group list starts with null, followed by the multiIds
                        List<Object> multipleGroups = new ArrayList<>();
                        multipleGroups.add(null);
                        // For multiIds ["s1", "s2"], the list sent as subGroupIds is [null, "s1",
                        // "s2"].
                        multipleGroups.addAll(multiIds);
                        
                        request.put("subGroupIds", multipleGroups);
                    }
                    List<Object> excludeGroupIds = (List<Object>) group.get("excludeGroupIds");
                    if (excludeGroupIds != null && !excludeGroupIds.isEmpty()) {
                        // Excluded ids are passed through as sent, with no leading null.
                        request.put("excludeSubGroupIds", excludeGroupIds);
                    }
                    // Use pagination to get all items for this group
                    fetchItemsByIds(request,requestId, currentGroupIndex,
                    groupCount.intValue(), groupTitle, groupId, releaseTrainId,
                    totalItemsCount, processedItemsCount, syncId);
                    // This second check catches a cancel that fetchItemsByIds noticed, or one that
                    // arrived during its last call. In the first case fetchItemsByIds has already
                    // sent the confirmation, so this exit sends none of its own.
                    if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                        exportCancelFlag.remove(requestId);
                        LOGGER.info("Export cancelled: " + requestId);
                        return;
                    }
                }
                
                // The completed message with percentage 100 is sent only when the loop ends
                // without a group-level cancellation return or an exception.
                Map<String, Object> finalResult = new HashMap<>();
                // The final status here is completed, while the paged sync route uses complete.
                finalResult.put("status", "completed");
                finalResult.put("percentage", 100);
                finalResult.put("syncId", syncId);
                finalResult.put("releaseTrainId", releaseTrainId);
                
                onBackgroundTaskCompleted(finalResult, syncId, "onBulkGroupProgress");
                
            } catch (Exception e) {
                LOGGER.error("Error in bulk group processing: " + StringUtils.getTraceString(e));
            } finally {
                executorService.shutdown();
            }
        });
        
        Map<String, Object> response = new HashMap<>();
        response.put("message", "Backlog sync started");
        response.put("syncId", syncId);
        return ResponseEntity.ok(response);
    }

    /**
     * Fetches one group's items and reports progress after each service call. processedItemsCount
     * is shared across groups and grows by the number of items each call actually returned.
     * Exceptions, including a failing service call, are caught and logged here, so the caller
     * moves on to the next group and can still send completed.
     */
    private void fetchItemsByIds(HashMap<String, Object> groupRequest, 
    String requestId,
    int currentGroup,
    int groupCount,
    String groupTitle,
    String groupId,
    String releaseTrainId,
    int totalItemsCount,
    AtomicInteger processedItemsCount,
    String syncId) {
        
        try {
            // An empty group is reported at 100% without calling the service.
            if (groupCount == 0) {
                // Nothing is added to processedItemsCount, and because responseData is null,
                // sendGroupProgress pauses 2 seconds after this message.
                sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                100, 0, 0, null, releaseTrainId, totalItemsCount, processedItemsCount);
                return;
            }
            
            // Groups above 500 items are fetched in pages of at most 500. For a count of 1200 the
            // pages are start 0 size 500, start 500 size 500, and start 1000 size 200. Start and
            // size are sent as strings.
            int chunkSize = 500;
            int totalProcessed = 0;
            
            // A group of 500 or fewer is fetched in one call with the shared request as it is,
            // without pageStart or pageSize.
            if (groupCount > chunkSize) {
                for (int i = 0; i < groupCount; i += chunkSize) {
                    // Check for cancellation
                    if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                        // The flag is cleared by the caller, which stops the remaining groups.
                        sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                        return;
                    }
                    
                    // The last page is cut to what remains. For groupCount 501, the pages are
                    // start 0 size 500, then start 500 size 1.
                    int currentChunkSize = Math.min(chunkSize, groupCount - i);
                    // Each chunk works on its own copy. This keeps pageStart and pageSize out of
                    // the shared request that later groups and the single-call path reuse.
                    HashMap<String, Object> chunkRequest = new HashMap<>(groupRequest);
                    chunkRequest.put("pageStart", String.valueOf(i));
                    chunkRequest.put("pageSize", String.valueOf(currentChunkSize));
                    
                    Map<String, Object> chunkResponse = itemFetchService.getBacklogGroupItems(
                        releaseTrainId, chunkRequest);
                    
                    // Extract items count from chunk response
                    int chunkItemsCount = 0;
                    // A response without an items list counts as 0 items, so progress does not
                    // move for that page.
                    if (chunkResponse != null && chunkResponse.containsKey("items")) {
                        List<Object> itemObjects = (List<Object>) chunkResponse.get("items");
                        if (itemObjects != null) {
                            chunkItemsCount = itemObjects.size();
                        }
                    }
                    
                    totalProcessed += chunkItemsCount;
                    // Both counters move together: totalProcessed drives this group's percentage,
                    // and the shared counter drives the overall one.
                    processedItemsCount.addAndGet(chunkItemsCount);
                    
                    // Group progress counts the items actually returned, not the pages requested,
                    // so 1000 returned of 1200 gives 83. If the service returns fewer items than
                    // the count, this stays below 100 even after the last page.
                    int progressPercentage = (int)((totalProcessed * 100.0) / groupCount);
                    // Each page's full response goes into its progress message, so the client
                    // assembles the group from these updates.
                    sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                    progressPercentage, totalProcessed, groupCount, chunkResponse, 
                                    releaseTrainId, totalItemsCount, processedItemsCount);
                }
            } else {
                // Check for cancellation before processing
                if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
                    // The flag is cleared by the caller, which stops the remaining groups.
                    LOGGER.info("Export cancelled: " + requestId);
                    // Send cancellation confirmation to client
                    sendCancellationConfirmation(requestId, syncId,"onBulkGroupProgress");
                    return;
                }
                
                // Here the shared request goes out unchanged, including any groupId and sub-group
                // keys the caller set for this group.
                Map<String, Object> response = itemFetchService.getBacklogGroupItems(
                    releaseTrainId, groupRequest);
                
                // Extract items count from response
                int itemsCount = 0;
                if (response != null && response.containsKey("items")) {
                    List<Object> itemObjects = (List<Object>) response.get("items");
                    if (itemObjects != null) {
                        itemsCount = itemObjects.size();
                    }
                }
                
                processedItemsCount.addAndGet(itemsCount);
                
                // Groups of 500 or fewer always report 100, even when the service returns fewer
                // items than the count.
                sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 
                                100, itemsCount, groupCount, response, releaseTrainId, totalItemsCount, processedItemsCount);
            }
            
        } catch (Exception e) {
            // Catching here rather than in the caller lets later groups run after one group fails.
            LOGGER.error("Error fetching items for group " + groupTitle + ": " + StringUtils.getTraceString(e));
        }
    }

    /**
     * Builds one onBulkGroupProgress message for a group and sends it through
     * onBackgroundTaskCompleted, addressed to requestId rather than syncId, then sleeps to pace
     * the stream. It declares Exception because of Thread.sleep; fetchItemsByIds catches whatever
     * it throws.
     */
    private void sendGroupProgress(String requestId, String groupId, 
                                int currentGroup, String groupTitle,
                                int groupProgress, int processedItems, 
                                int totalItems, Object responseData, String releaseTrainId,
                                int totalItemsCount, AtomicInteger processedItemsCount) throws Exception {
        Map<String, Object> progressData = new HashMap<>();
        progressData.put("currentGroup", currentGroup);
        progressData.put("groupTitle", groupTitle);
        progressData.put("groupId", groupId);
        progressData.put("releaseTrainId", releaseTrainId);
        progressData.put("groupProgress", groupProgress);
        progressData.put("processedItems", processedItems);
        progressData.put("totalItems", totalItems);
        
        // Calculate overall progress
        int overallProgress = (int)((processedItemsCount.get() * 100.0) / totalItemsCount);
        // overallProgress reads the shared counter after this group's items were added. With a
        // total of 1203 (counts 3, 1200 and 0), 3 items done gives 0 and 503 gives 41, each
        // truncated. A total of 0 with nothing done computes 0.0 / 0, which is NaN and casts to 0.
        progressData.put("overallProgress", overallProgress);
        
        // Response data that is neither a Map nor a List is left out of the update.
        if (responseData != null) {
            // Handle different response data types
            if (responseData instanceof Map) {
                // If responseData is a Map, use it directly
                progressData.put("results", responseData);
            } else if (responseData instanceof List) {
                // If responseData is a List, wrap it in a Map with "items" key
                Map<String, Object> results = new HashMap<>();
                results.put("items", responseData);
                progressData.put("results", results);
            }
        }
        
        // Send progress update for this group
        onBackgroundTaskCompleted(progressData, requestId, "onBulkGroupProgress");
        
        // Pause before the next update
        if (responseData != null && processedItems < 100) {
            // The pause is 1 second when results are attached and this message's processedItems is
            // below 100. It is 2 seconds otherwise, which includes every message with no response
            // data.
            Thread.sleep(1000);
        } else {
            Thread.sleep(2000);
        }
    }

    /**
     * The percentage truncates, so 3 of 8 gives 37.
     */
    private void sendProgressUpdate(String syncId, String releaseTrainId, int current, int total, 
                                   Map<String, Object> results, String event) {
        // The first parameter is only an address passed to onBackgroundTaskCompleted; the paged
        // sync passes its requestId here. Its only caller runs inside a loop that requires total
        // to be above zero, so the divisor is never zero.
        Map<String, Object> progressData = new HashMap<>();
        progressData.put("current", current);
        progressData.put("total", total);
        progressData.put("releaseTrainId", releaseTrainId);
        progressData.put("percentage", (int)((current * 100.0) / total));
        
        if (results != null) {
            progressData.put("results", results);
        }
        
        onBackgroundTaskCompleted(progressData, syncId, event);
    }

    /**
     * Marks requestId as cancelled and confirms at once on the syncId and event given in the body,
     * which the client chooses to match the running export. A missing requestId reaches
     * ConcurrentHashMap.put as null and throws, which answers 400.
     */
    @RequestMapping(value = "/cancel/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> cancelOperation(@RequestBody String requestBody) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
            
            String requestId = (String) request.get("requestId");
            String syncId = (String) request.get("syncId");
            String event = (String) request.get("event");
            // The flag takes effect only at the worker's next check, so a group or page fetch
            // already in progress runs to the end.
            exportCancelFlag.put(requestId, true);
            LOGGER.info("Cancel request received for requestId: " + requestId);
            
            // Send immediate cancellation confirmation
            sendCancellationConfirmation(requestId, syncId, event);
            
            Map<String, Object> response = new HashMap<>();
            response.put("message", "Cancellation signal sent");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            LOGGER.error("Error processing cancellation request: " + StringUtils.getTraceString(e));
            // Any parse or cast failure answers 400 with an empty body.
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Builds a message with status cancelled that carries requestId, and sends it to syncId under
     * the given event. Both the cancel route and the two workers use it.
     */
    private void sendCancellationConfirmation(String requestId, String syncId, String event) {
        Map<String, Object> cancellationData = new HashMap<>();
        cancellationData.put("status", "cancelled");
        cancellationData.put("message", "Export operation was cancelled");
        cancellationData.put("requestId", requestId);
        
        onBackgroundTaskCompleted(cancellationData, syncId, event);
    }

    /**
     * Passes the whole parsed body to getBacklogItems. Unlike the path-based backlog route, it
     * adds no keys such as slimParent.
     */
    @RequestMapping(value = "/backlog/items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainBacklogItemsWithId(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogItems(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    public void sendLazyBoards(@PathVariable("id") String id,String workFlowId, Map<String, Object> responseJson, @RequestBody Map<String, Object> request) {
        // Each call starts its own thread and returns without waiting for fetchMeta. Exceptions
        // thrown there never reach the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                releaseTrainService.fetchMeta(responseJson, id, workFlowId, (String) request.get("requestId"));
            }
        }).start();
    }

    @RequestMapping(value = "/backlog/backlogItemSubtree", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBacklogItemSubtree(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            // Gson parses JSON numbers into doubles; pass maxDepth on as an int.
            Object md = requestBody.get("maxDepth");
            if (md instanceof Double) {
                requestBody.put("maxDepth", ((Double) md).intValue());
            }
            Map<String, Object> responseJson = itemFetchService.getBacklogItemSubtree(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * releaseTrainId is read from the body and passed separately, alongside the same body.
     */
    @RequestMapping(value = "/backlog/backlogItemChildren", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBacklogItemChildren(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogItemsChildren(releaseTrainId, requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    // Largest number of RT ids the filter endpoints accept.
    private static final int MAX_FILTER_COLLECTIONS = 50;

    // anything that is not a list gives an empty list.
    private static List<String> safeStringList(Object raw) {
        if (!(raw instanceof List)) return new ArrayList<>();
        List<?> in = (List<?>) raw;
        List<String> out = new ArrayList<>(in.size());
        for (Object o : in) {
            // Nested maps and lists are skipped rather than turned into their text form.
            if (o == null || o instanceof Map || o instanceof Collection) continue;
            // For [" a ", 5, null, [1], "  "], the result is ["a", "5"]: padded text is trimmed,
            // the number becomes text, and the null, the nested list and the blank entry are
            // dropped.
            String s = String.valueOf(o).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // selected vs what's allowed.
    private static Map<String, Object> tooManyCollectionsError(int requested) {
        // For requested 60, the map holds error TOO_MANY_COLLECTIONS, limit 50, requested 60, and
        // a message naming both numbers. Both filter routes send it with 400.
        Map<String, Object> err = new HashMap<>();
        err.put("error", "TOO_MANY_COLLECTIONS");
        err.put("limit", MAX_FILTER_COLLECTIONS);
        err.put("requested", requested);
        err.put("message", "Too many collections selected (" + requested + "). Filters can load for at most "
                + MAX_FILTER_COLLECTIONS + " collections at a time — please narrow your selection.");
        return err;
    }

    /**
     * Filter catalogue for the given RT ids.
     */
    @PostMapping("/okr-filter-catalog")
    @ResponseBody
    public ResponseEntity<Object> getOkrFilterCatalog(@RequestBody Map<String, Object> request) {
        try {
            List<String> rtIds = safeStringList(request.get("rtIds"));
            // An empty or missing selection gives an empty 200 response, not an error.
            if (rtIds.isEmpty()) return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
            // The list is not deduplicated, so repeated ids count toward the cap of 50.
            if (rtIds.size() > MAX_FILTER_COLLECTIONS) {
                LOGGER.warn("okr-filter-catalog rejected: {} collections requested, cap is {}", rtIds.size(), MAX_FILTER_COLLECTIONS);
                return new ResponseEntity<Object>(tooManyCollectionsError(rtIds.size()), HttpStatus.BAD_REQUEST);
            }
            // Only the cleaned id list reaches the service, so blank and non-scalar entries
            // neither count toward the cap nor get queried.
            Map<String, Object> catalog = itemFetchService.getOkrFilterCatalog(rtIds);
            return new ResponseEntity<Object>(catalog, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // Unexpected failures here answer 500; only the over-cap case answers 400.
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Values of one filter field across the given RT ids.
     */
    @PostMapping("/okr-filter-field-values")
    @ResponseBody
    public ResponseEntity<Object> getOkrFilterFieldValues(@RequestBody Map<String, Object> request) {
        try {
            List<String> rtIds = safeStringList(request.get("rtIds"));
            // The key is not trimmed, so a fieldKey made only of spaces is passed on.
            String fieldKey = request.get("fieldKey") != null ? String.valueOf(request.get("fieldKey")) : null;
            // The empty-input check runs before the cap, so 60 ids with no fieldKey answer an
            // empty 200, not 400.
            if (rtIds.isEmpty() || fieldKey == null || fieldKey.isEmpty()) {
                Map<String, Object> empty = new HashMap<>();
                empty.put("values", new ArrayList<String>());
                empty.put("truncated", false);
                return new ResponseEntity<Object>(empty, HttpStatus.OK);
            }
            if (rtIds.size() > MAX_FILTER_COLLECTIONS) {
                LOGGER.warn("okr-filter-field-values rejected: {} collections requested, cap is {}", rtIds.size(), MAX_FILTER_COLLECTIONS);
                return new ResponseEntity<Object>(tooManyCollectionsError(rtIds.size()), HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> res = itemFetchService.getOkrFilterFieldValues(rtIds, fieldKey);
            return new ResponseEntity<Object>(res, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Passes seven DTO fields straight to the service and wraps its counts entry in the response
     * DTO. The raw Map cast accepts whatever map type the service stored there.
     */
    @RequestMapping(value = "/backlog/backlogItemChildrenCounts", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<BacklogItemChildrenCountsResponseDTO> getBacklogItemChildrenCounts(@RequestBody BacklogItemChildrenCountsRequestDTO requestDTO) {
        try {
            Map<String, Object> countsMap = itemFetchService.getBacklogItemsChildrenCounts(
                    requestDTO.getReleaseTrainId(), 
                    requestDTO.getItemIds(),
                    requestDTO.getIterationPathDates(),
                    requestDTO.getDatePreference(),
                    requestDTO.getBoardId(),
                    requestDTO.getAlmAccountType(),
                    requestDTO.getTfsIterationMap());
            // A service result without a counts entry passes null to the DTO.
            BacklogItemChildrenCountsResponseDTO responseDTO = new BacklogItemChildrenCountsResponseDTO((Map) countsMap.get("counts"));
            return new ResponseEntity<BacklogItemChildrenCountsResponseDTO>(responseDTO, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<BacklogItemChildrenCountsResponseDTO>((BacklogItemChildrenCountsResponseDTO) null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Single-call form of the group fetch that the bulk sync uses. The whole body goes to
     * getBacklogGroupItems, including any pageStart and pageSize the client sends.
     */
    @RequestMapping(value = "/backlog/backlogGroupItems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> backlogGroupItems(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogGroupItems(releaseTrainId, requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns the service's team map for the path id; any failure answers 400 with no body.
     */
    @RequestMapping(value = "/{id}/teamConfiguration", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainTeams(@PathVariable("id") String id) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getReleaseTrainTeams(id);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The body binds to a list of field maps, which is saved for the Kanban widget named by the
     * path id.
     */
    @RequestMapping(value = "/kanban/save/fields/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveKanbanWidgetFields(@PathVariable("id") String id,
        @RequestBody List<Map<String, Object>> fields) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveKanbanWidgetFields(id, fields);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Saves PI board card fields for a session.
     */
    @RequestMapping(value = "/piboard/save-card-fields/{sessionId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> savePiBoardCardFields(@PathVariable("sessionId") String sessionId,
            @RequestBody Map<String, Object> request) {
        // The permission check runs first. Restrictions are looked up with a null third argument
        // and must allow edit-session, or the answer is 403 with no body. A service exception of
        // the project's own type with code NOT_FOUND becomes 404, any other exception of that type
        // becomes 400, and anything else becomes 500.
        try {
            List<String> restrictions = KendisUtils.getRestrictions(workSpaceRepository, accessRoleRepository, null);
            if (!KendisUtils.isActionAllowed("edit-session", restrictions)) {
                return new ResponseEntity<>(null, HttpStatus.FORBIDDEN);
            }
            Map<String, Object> responseJson = releaseTrainService.savePiBoardCardFields(sessionId, request);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (KendisException e) {
            if ("NOT_FOUND".equals(e.getCode())) {
                LOGGER.warn("savePiBoardCardFields: " + e.getMessage());
                return new ResponseEntity<>(null, HttpStatus.NOT_FOUND);
            }
            LOGGER.error("savePiBoardCardFields error: " + e.getMessage());
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error("savePiBoardCardFields error: " + StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Saves a bound Board, then adds defaults that depend on its view type: a Kanban board gets
     * three lanes and optional participants, and a roadmap board gets a default section. These
     * steps run after saveBoard has returned, so a failure in them answers 400 even though the
     * service call already ran.
     */
    @RequestMapping(value = "/kanban/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveKanbanBoard(@RequestBody Board board) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveBoard(board);
            Board savedBoard = (Board) responseJson.get("board");
            // getViewType is compared as a string on the saved board, so a null view type throws
            // here and ends in the 400 branch.
            if (savedBoard.getViewType().equals(Board.EnumBoardType.KANBAN.toString())) {
                // Default To-Do, In-Progress and Done lanes for a new Kanban board
                List<Lane> lanes = new ArrayList<>();
                // The three lanes share every setting except name and index, which run 0, 1 and 2
                // in To-Do, In-Progress, Done order.
                Lane lane1 = new Lane();
                lane1.setName("To-Do");
                lane1.setColumns(2);
                lane1.setIndex(0);
                lane1.setOrientation("vertical");
                lane1.setMinColumns(1);
                lane1.setWipLimit(0);
                lane1.setBoardId(savedBoard.getId());
                lane1.setHeaderColor("#ffffff");
                lane1.setContainerColor("#ffffff");
                lane1.setTitleColor("#1E2835");
                lane1.setSortBy("manual");

                Lane lane2 = new Lane();
                lane2.setName("In-Progress");
                lane2.setColumns(2);
                lane2.setIndex(1);
                lane2.setOrientation("vertical");
                lane2.setMinColumns(1);
                lane2.setWipLimit(0);
                lane2.setBoardId(savedBoard.getId());
                lane2.setHeaderColor("#ffffff");
                lane2.setContainerColor("#ffffff");
                lane2.setTitleColor("#1E2835");
                lane2.setSortBy("manual");

                Lane lane3 = new Lane();
                lane3.setName("Done");
                lane3.setColumns(2);
                lane3.setIndex(2);
                lane3.setOrientation("vertical");
                lane3.setMinColumns(1);
                lane3.setWipLimit(0);
                lane3.setBoardId(savedBoard.getId());
                lane3.setHeaderColor("#ffffff");
                lane3.setContainerColor("#ffffff");
                lane3.setTitleColor("#1E2835");
                lane3.setSortBy("manual");

                lanes.add(lane1);
                lanes.add(lane2);
                lanes.add(lane3);

                // All three lanes are saved in one call once they are fully built, each already
                // pointing at the saved board's id.
                releaseTrainService.saveAllLanes(lanes);

                // Seed the new board's participants if provided; a failure is logged and
                // does not fail the save.
                if (PropertyValidator.isValid(board.getKanbanParticipantUserIds())) {
                    try {
                        entityParticipantService.setParticipants("KANBAN_BOARD", savedBoard.getId(), board.getKanbanParticipantUserIds());
                    } catch (Exception seedEx) {
                        LOGGER.error("Failed to seed Kanban participants for board {}: {}",
                                savedBoard.getId(), StringUtils.getTraceString(seedEx));
                    }
                }
            }

            // The roadmap check runs even after the Kanban branch, but a single view type cannot
            // match both.
            if (savedBoard.getViewType().equals(Board.EnumBoardType.ROADMAP.toString())) {
                roadmapSectionService.createDefaultSection(savedBoard.getId());

            }
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns the service's board map for the path id; failures answer 400 with no body.
     */
    @RequestMapping(value = "/kanban/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getKanbanBoard(@PathVariable("id") String id) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getBoard(id);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Passes the whole parsed body to updateBoardSettings and returns the map it produces.
     */
    @RequestMapping(value = "/board/settings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateTimelineVisiblePiBoards(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);
            responseJson = releaseTrainService.updateBoardSettings(reqbody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns 200 with no body on success, because the result of updateRoadmapSettings is not
     * used.
     */
    @RequestMapping(value = "/roadmap/settings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateRoadmapSettings(@RequestBody String request) {
        try {
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);

            releaseTrainService.updateRoadmapSettings(reqbody);

            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Any failure answers 500 rather than the 400 used by the neighbouring routes.
     */
    @RequestMapping(value = "/board/kanbanMappingOrder", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> kanbanMappingOrder(@RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> requestBody = g.fromJson(payload, T);

            responseJson = releaseTrainService.kanbanMappingOrder(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Saves board details and lane changes sent together. lanes, board and deletedLanes are JSON
     * strings inside the JSON body, so Gson parses them a second time; a missing one parses to
     * null and its step is skipped. The response is the last map produced: the saved board, a
     * moveItemsToParentLane result when lanes receive items, or null when neither step ran.
     */
    @RequestMapping(value = "/kanban/board/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBoard(@RequestBody String request) {
        try {

            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = g.fromJson(request, T);
            String lanesJSON = (String) reqbody.get("lanes");
            String boardJSON = (String) reqbody.get("board");
            String boardId = (String) reqbody.get("boardId");
            String deletedLanesJSON = (String) reqbody.get("deletedLanes");
            // enableMapping must be a JSON boolean. When it is missing, null is stored as is.
            Boolean enableMapping = (Boolean) (reqbody.get("enableMapping"));
            Type A = new TypeToken<Collection<String>>() {
            }.getType();
            @SuppressWarnings("unchecked")
            Collection<String> deletedLanes = (Collection<String>) gson.fromJson(deletedLanesJSON, A);
            Type B = new TypeToken<Board>() {
            }.getType();
            Board board = gson.fromJson(boardJSON, B);

            // A boardId alone updates only the enableMapping flag, finding the board by id or key.
            // A board that is not found gives null, and the setter throws, which answers 400.
            if (PropertyValidator.isValid(boardId)) {
                Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(boardId, boardId);
                boardFromDb.setEnableMapping(enableMapping);
                boardRepository.save(boardFromDb);
            }
            if (PropertyValidator.isValid(board)) {
                // The stored board is found by the parsed board's id or key. Only name, backlog
                // column title and filter criteria are copied over; other fields of the parsed
                // board are ignored.
                Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(board.getId(), board.getKey());
                String previousBoardName = boardFromDb.getName();
                boardFromDb.setName(board.getName());
                boardFromDb.setBacklogColumnTitle(board.getBacklogColumnTitle());
                if (PropertyValidator.isValid(board.getFilterCriteria())) {

                    // A filter criteria id of 0 clears the board's filter. Any other id is first
                    // persisted for the board's workspace, when the board has one, and then set.
                    if (board.getFilterCriteria().getId().equals("0")) {
                        boardFromDb.setFilterCriteria(null);
                    } else {
                        if (boardFromDb.getWorkSpace() != null) {
                            releaseTrainService.persistAlmFilterCriteriaIfNeeded(board.getFilterCriteria().getId(), boardFromDb.getWorkSpace().getId());
                        }
                        boardFromDb.setFilterCriteria(board.getFilterCriteria());
                    }
                }

                Board savedBoard = boardRepository.save(boardFromDb);
                responseJson = new HashMap<>();
                responseJson.put("board", savedBoard);
                // The rename event compares against the name read before the change, so saving
                // with the same name records nothing.
                if (PropertyValidator.isValid(board.getName()) && !board.getName().equals(previousBoardName)) {
                    kanbanActivityService.recordKanbanActivity(savedBoard.getId(), KanbanEventType.KANBAN_BOARD_RENAMED, board.getName());
                }
            }

            Type P = new TypeToken<Collection<Lane>>() {
            }.getType();
            @SuppressWarnings("unchecked")
            Collection<Lane> lanesCollection = (Collection<Lane>) gson.fromJson(lanesJSON, P);
            if (PropertyValidator.isValid(lanesCollection)) {
                // lanesDifference gathers candidate lanes to delete: the explicitly deleted ids,
                // plus every lane whose items are moved into another lane.
                Set<String> lanesDifference = new HashSet<>();
                if (PropertyValidator.isValid(deletedLanes)) {
                    lanesDifference.addAll(deletedLanes);
                }

                for (Lane lane : lanesCollection) {
                    if (PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
                        responseJson = releaseTrainService.moveItemsToParentLane(lane.getId(), lane.getReceiveItemsFromLanes());
                        for (String laneId : lane.getReceiveItemsFromLanes()) {
                            lanesDifference.add(laneId);
                        }
                    }
                }

                Set<String> allLaneIds = new HashSet<>();
                lanesCollection.forEach(lane -> allLaneIds.add(lane.getId()));

                // Worked example: deletedLanes [L3], lane L1 receiving from [L2], submitted lanes
                // L1 and L2. The candidates are {L3, L2}, and L2 is still submitted, so only L3 is
                // deleted. A lane that gives away its items but stays in the lanes list is kept.
                Set<String> laneIdsToBeDeleted = Sets.difference(lanesDifference, allLaneIds);
                if (PropertyValidator.isValid(laneIdsToBeDeleted)) {
                    // One KANBAN_LANE_DELETED event is recorded per save, however many lanes are
                    // removed. It is recorded against the parsed board's id, or against boardId
                    // when that is missing.
                    releaseTrainService.deleteLanes(laneIdsToBeDeleted);
                    String kbIdForLane = (board != null && PropertyValidator.isValid(board.getId())) ? board.getId() : boardId;
                    kanbanActivityService.recordKanbanActivity(kbIdForLane, KanbanEventType.KANBAN_LANE_DELETED, null);
                } else {
                    for (Lane lane : lanesCollection) {
                        if (PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
                            releaseTrainService.moveItemsToParentLane(lane.getId(), lane.getReceiveItemsFromLanes());
                        }
                    }
                }
                // All submitted lanes are saved last, after deletion. A lane listed both as
                // deleted and as submitted is left out of the deletion and saved.
                releaseTrainService.saveAllLanes(lanesCollection);
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Builds a Lane from the parsed body and saves it. index, columns, minColumns and level arrive
     * as Double and are truncated to int, so all four are required; a missing one throws
     * NullPointerException and answers 400.
     */
    @RequestMapping(value = "/kanban/lane/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBoardLane(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String id = (String) reqbody.get("id");
            String name = (String) reqbody.get("name");
            String boardId = (String) reqbody.get("boardId");
            String orientation = (String) reqbody.get("orientation");
            Double index = (Double) reqbody.get("index");
            String split = reqbody.get("split") != null ? (String) reqbody.get("split") : null;
            Double columns = (Double) reqbody.get("columns");
            Double level = (Double) reqbody.get("level");
            Double minColumns = (Double) reqbody.get("minColumns");
            String parentLaneId = reqbody.get("parentLaneId") != null ? (String) reqbody.get("parentLaneId") : null;
            // criteria may come as a JSON string or as a nested object. The string is parsed
            // directly, and the object is turned back into a JSON tree first, so both become the
            // same Criteria.
            Criteria criteria = reqbody.get("criteria") instanceof String ? gson.fromJson((String) reqbody.get("criteria"), Criteria.class) : gson.fromJson(gson.toJsonTree(reqbody.get("criteria")), Criteria.class);

            Lane lane = new Lane();
            lane.setId(id);
            lane.setName(name);
            lane.setOrientation(orientation);
            lane.setParentLaneId(parentLaneId);
            lane.setBoardId(boardId);
            lane.setSplit(split);
            lane.setCriteria(criteria);
            lane.setIndex(index.intValue());
            lane.setColumns(columns.intValue());
            lane.setParentLaneId(parentLaneId);
            lane.setMinColumns(minColumns.intValue());
            lane.setLevel(level.intValue());

            responseJson = releaseTrainService.saveLane(lane);

            if (PropertyValidator.isValid(boardId)) {
                // A present id means the lane already existed and is recorded as updated; no id
                // means it is recorded as added. No event is written without a boardId.
                KanbanEventType laneEvent = PropertyValidator.isValid(id)
                        ? KanbanEventType.KANBAN_LANE_UPDATED : KanbanEventType.KANBAN_LANE_ADDED;
                kanbanActivityService.recordKanbanActivity(boardId, laneEvent, name);
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns the parent of the posted item within the given ART. It answers 200 with no body when
     * the stored item, its relation map, or its entry for artId is missing. Only the first link
     * the collection's iterator returns is used, so with several parents the result follows that
     * collection's order; an empty entry throws and answers 400.
     */
    @RequestMapping(value = "/item-parent/{artId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> loadItem(@PathVariable("artId") String artId,@RequestBody BacklogItem backlogItem) {
        try {
            BacklogItem item = backlogItemRepository.findById(backlogItem.getId());
            if(PropertyValidator.isValid(item) && item.getParentRelationMap()!= null && item.getParentRelationMap().get(artId) != null) {
                BaseItemLink link = item.getParentRelationMap().get(artId).iterator().next();
                if (link.getBacklogItemId() != null) {
                    item = backlogItemRepository.findById(String.valueOf(link.getBacklogItemId()));
                    return new ResponseEntity<>(item, HttpStatus.OK);
                }
            }
            return new ResponseEntity<>(null, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * No method is set on the mapping, so this handler accepts any HTTP method. The activity event
     * is written only after moveKanbanItem returns, so a failed move records nothing.
     */
    @RequestMapping("/item/move")
    @ResponseBody
    public ResponseEntity<Object> saveItemDrag(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            responseJson = itemOperationsService.moveKanbanItem(reqbody);

            // Callers can set "suppressKanbanActivity" to true to skip recording the move
            // in the activity feed.
            if (!Boolean.TRUE.equals(reqbody.get("suppressKanbanActivity"))) {
                kanbanActivityService.recordKanbanItemEvent(
                        (String) reqbody.get("boardId"),
                        KanbanEventType.KANBAN_ITEM_MOVED,
                        (String) reqbody.get("itemId"),
                        (String) reqbody.get("oldLaneId"),
                        (String) reqbody.get("newLaneId"));
            }

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns the updated BacklogItem itself as the body; any failure answers 400 with no body.
     */
    @PutMapping("/item/update-field")
    ResponseEntity<Object> updateItemField(@RequestBody RTItemsOperationsDTO rtItemsOperationsDTO) {
        try {
            BacklogItem responseJson = itemOperationsService.updateItemField(rtItemsOperationsDTO);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * sequence must be a JSON number, which arrives as Double. The removal event, written after
     * the service call succeeds, records the old lane and no new lane.
     */
    @RequestMapping(value = "/item/remove", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeItem(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String itemId = (String) reqbody.get("itemId");
            String laneId = (String) reqbody.get("laneId");
            String kanbanId = (String) reqbody.get("kanbanId");
            Double sequence = (Double) reqbody.get("sequence");
            responseJson = itemOperationsService.removeKanbanLaneFromItem(itemId, laneId, kanbanId, sequence);
            kanbanActivityService.recordKanbanItemEvent(kanbanId, KanbanEventType.KANBAN_ITEM_REMOVED, itemId, laneId, null);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * boardsToRemove is cast, unchecked, to a list of strings and handed to the service along with
     * the item id.
     */
    @RequestMapping(value = "/item/removeFromBoard", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeFromBoard(@RequestBody String request) {
        try {
            Map<String, Object> responseJson = null;
            Gson gson = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> reqbody = gson.fromJson(request, T);
            String itemId = (String) reqbody.get("itemId");
            List<String> boardsToRemove = (List<String>) (reqbody.get("boardsToRemove"));
            responseJson = itemOperationsService.removeBoardFromItem(itemId, boardsToRemove);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

	@RequestMapping(value = "/backlog/search", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> backlogSearch(@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			// The anonymous subclass keeps the generic type so Gson can build a HashMap<String,
			// Object>. Gson reads JSON numbers into that map as Double. Fields cast to String
			// below must therefore be sent as JSON strings, or a ClassCastException is thrown.
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = itemFetchService.searchBacklogItems(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBacklogItem(@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = itemOperationsService.saveItem(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/alm-sync", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> almSyncBacklogItem(
			@RequestBody String payload) {

		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = itemOperationsService
					.almSyncItem(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> err = new HashMap<String, Object>();
			err.put("success", false);
			// Unlike the other endpoints, the error body carries the exception message alongside
			// success=false.
			err.put("error", e.getMessage());
			return new ResponseEntity<Object>(err, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/description/live", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchLiveItemDescription(
			@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> out = new HashMap<String, Object>();
		try {
			// Spring binds the body directly. A null body or a missing itemId passes null to the
			// service, and a non-string itemId fails the cast and returns 400.
			String itemId = requestBody == null ? null : (String) requestBody.get("itemId");
			Map<String, Object> result = itemOperationsService.fetchLiveItemDescription(itemId);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			out.put("success", false);
			out.put("error", "Failed to fetch live description");
			return new ResponseEntity<Object>(out, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/milestone/bulkArchive", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archiveMilestones(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// Parsing, the casts and the service call have no try around them, so any exception leaves
		// this method before the event is pushed.
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// This runs on the request thread, so the completion event is pushed before the empty
		// response is returned.
		String syncId = (String) requestBody.get("syncId");
		Map<String, Object> result = itemOperationsService
				.archieveMilestone(requestBody);
		onBackgroundTaskCompleted(result, syncId, "ArchiveItemsCompleted");

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns 200 with an empty map before the archive runs. Parsing happens on the request
	 * thread, so a malformed body fails before the thread starts.
	 */
	@RequestMapping(value = "/item/bulkArchieve", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archieveBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				// This thread has no catch, so an exception from the service ends it before
				// ArchiveItemsCompleted is sent.
				Map<String, Object> result = itemOperationsService
						.archieveBacklogItems(requestBody);
				onBackgroundTaskCompleted(result, syncId,
						"ArchiveItemsCompleted");
			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * As with archiving, the reply is immediate and empty, and the outcome arrives only as the
	 * DeleteItemCompleted event.
	 */
	@RequestMapping(value = "/item/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Service errors become a failure result, so the client always receives
				// DeleteItemCompleted. The exception object itself is placed under "error" and is
				// serialized with the rest of the map.
				String syncId = (String) requestBody.get("syncId");
				try {
					Map<String, Object> result = itemOperationsService
							.deleteItem(requestBody);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteItemCompleted");
				} catch (Exception error) {
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("success", false);
					result.put("error", error);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteItemCompleted");
				}
			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/save-jira-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveJiraFilter(
			@RequestBody final ResyncParamsVO param) {
		try {
			Gson gson = new Gson();
			// filterStr is parsed into filter before saving, so the save and the fetch both see
			// the parsed filter.
			param.filter = gson.fromJson(param.filterStr, JiraFilter.class);

			Map<String, Object> responseJson = null;

			releaseTrainService.saveJiraFilter(param);

			// The fetch starts only after saveJiraFilter returns without error. The response is
			// sent without waiting for it, and its body is null.
			new Thread(new Runnable() {
				@Override
				public void run() {
					releaseTrainService.fetchJiraItems(param);
				}
			}).start();

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Always answers 200. Only the exception type named in the catch is handled; it sets success
	 * false and puts the exception object under almError. Any other exception is not caught here.
	 */
	@RequestMapping(value = "/load-tfs-projects/{almId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> loadTfsProjects(
			@PathVariable("almId") final String almId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String tfsProjects;
		try {
			tfsProjects = releaseTrainService.loadTfsProjects(almId);
			responseJson.put("tfsProjects", tfsProjects);
			responseJson.put("success", true);

		} catch (final BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("almError", e);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/link-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkTfsProjects(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// Values are read into final locals before the thread starts so the Runnable can capture
		// them. A wrong type fails here, on the request thread.
		final String tfsProjectId = (String) requestBody.get("tfsProjectId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String syncId = (String) requestBody.get("syncId");
		final String almId = (String) requestBody.get("almId");
		final String releaseTrainKey = (String) requestBody
				.get("releaseTrainKey");
		// No catch wraps the thread's body, so a failure in linkTfsProject ends the thread before
		// LinkTFSProjectCompleted is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> result = releaseTrainService
						.linkTfsProject(tfsProjectId, almId, metaMap, syncId,
								releaseTrainKey);
				onBackgroundTaskCompleted(result, syncId,
						"LinkTFSProjectCompleted");
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * syncId is read on the request thread, so a non-string syncId fails before the thread starts.
	 * A service failure inside the thread is logged, and no ResyncTFSProjectCompleted event is
	 * sent.
	 */
	@RequestMapping(value = "/resync-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsProjects(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());
		final String syncId = (String) requestBody.get("syncId");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService
							.resyncTfsProject(requestBody);
					onBackgroundTaskCompleted(result, syncId,
							"ResyncTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * All ids are fixed in final locals before the thread starts. A service failure is logged, and
	 * no DeleteTFSProjectCompleted event is sent.
	 */
	@RequestMapping(value = "/delete-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteTfsProjects(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());
		final String tfsProjectId = (String) requestBody.get("tfsProjectId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String syncId = (String) requestBody.get("syncId");
		final String almId = (String) requestBody.get("almId");
		final String workspaceKey = (String) requestBody.get("workspaceKey");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService
							.deleteTfsProject(tfsProjectId, almId, metaMap,
									syncId, workspaceKey);
					onBackgroundTaskCompleted(result, syncId,
							"DeleteTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/enableLocalProjectSettings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableLocalProjectSettings(
			@RequestBody String payload) {
		// Any exception, including malformed JSON, returns 400 with a null body.
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload,
					T.getType());

			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService
					.enableLocalProjectSettings(requestBody);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		// Parsing and the casts sit outside the try, so a malformed body or a non-string field
		// never reaches the success=false answer below.
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String almId = (String) requestBody.get("almId");
		String metaMap = (String) requestBody.get("metaMap");
		String filterId = (String) requestBody.get("filterId");
		String syncId = (String) requestBody.get("syncId");
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		try {
			// The last argument is always null here. Failures still answer 200, with
			// success=false.
			Map<String, Object> result = releaseTrainService.deleteFilters(
					filterId, releaseTrainId, almId, null);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSaveTfsFilter(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// backlogLevel is read as a string and handed to the service only through otherParams.
		final String itemIdsStr = (String) requestBody.get("itemIds");
		final String almId = (String) requestBody.get("almId");
		final String metaMap = (String) requestBody.get("metaMap");
		final String filterJson = (String) requestBody.get("filter");
		final String syncId = (String) requestBody.get("syncId");
		final String releaseTrainId = (String) requestBody.get("releaseTrainId");
		final String backlogLevelStr = (String) requestBody
				.get("backlogLevel");

		new Thread(new Runnable() {
			@Override
			public void run() {
				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter = null;
				// Any parse error leaves filter null. isValid then fails, so nothing is synced and
				// no FetchTfsFilterCompleted event is pushed.
				try {
					filter = mapper.readValue(filterJson, TFSFilter.class);
				} catch (JsonParseException e) {
				} catch (JsonMappingException e) {
				} catch (IOException e) {
				}

				if (PropertyValidator.isValid(filter)) {
					HashMap<String, Object> otherParams = new HashMap<>();
					otherParams.put("backlogLevel", backlogLevelStr);
					// itemIds is one comma-separated string, and whitespace around the commas is
					// dropped. For example, "12, 34 ,56" becomes ["12", "34", "56"].
					releaseTrainService.fetchAndSyncTfsFilters(
							Arrays.asList(itemIdsStr.split("\\s*,\\s*")),
							filter, releaseTrainId, almId, otherParams);
					Map<String, Object> emptyMap = new HashMap<>();
					// The event carries an empty map, so the client learns only that the fetch
					// finished, not what it returned.
					onBackgroundTaskCompleted(emptyMap, syncId,
							"FetchTfsFilterCompleted");
				}

			}
		}).start();

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/resync-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsItems(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				// This thread has no catch, so an exception from the service ends it before
				// ResyncTfsItemsCompleted is sent.
				Map<String, Object> result = releaseTrainService
						.resyncTfsItems(requestBody);
				onBackgroundTaskCompleted(result, syncId,
						"ResyncTfsItemsCompleted");
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addExistingTfsItems(
			@RequestBody final String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		// Only a JSON boolean true selects the synchronous path. The string "true", false, or a
		// missing flag all run in the background.
		final HashMap<String, Object> requestBody = g.fromJson(payload,
				T.getType());

		// "sync" flag set in the request
		if (Boolean.TRUE.equals(requestBody.get("sync"))) {
			// process immediately in the same request
			try {
				Map<String, Object> result = releaseTrainService
						.addExistingTfsItems(requestBody);
				String syncId = (String) requestBody.get("syncId");
				// The synchronous path both returns the result and pushes the completion event, so
				// a client listening on syncId is notified either way.
				onBackgroundTaskCompleted(result, syncId,
						"AddExistingTfsItemsCompleted");
				return new ResponseEntity<Object>(result, HttpStatus.OK);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				responseJson.put("success", false);
				responseJson.put("error", e.getMessage());
				// A failure on the synchronous path answers 500 with the exception message, and no
				// completion event is pushed.
				return new ResponseEntity<Object>(responseJson,
						HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} else {
			// process within separate thread in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The background branch has no catch, so a service exception ends the thread
					// before AddExistingTfsItemsCompleted is sent.
					Map<String, Object> result = releaseTrainService
							.addExistingTfsItems(requestBody);
					String syncId = (String) requestBody.get("syncId");
					onBackgroundTaskCompleted(result, syncId,
							"AddExistingTfsItemsCompleted");
				}
			}).start();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * Sends the completion event for a task. A syncId of the form "abc#42" is split into syncId
	 * "abc" and requestId "42". Without a '#', the event goes out at once through PushSender. With
	 * one, it is stored as a PushResponse under the requestId. Only JSON errors are caught and
	 * logged; any other exception reaches the caller.
	 */
	private void onBackgroundTaskCompleted(Map<String, Object> result,
			String syncId, String event) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The result is serialized with Jackson before syncId is split. A result Jackson
			// cannot serialize raises JsonProcessingException, which is logged, and nothing is
			// sent or stored.
			String content = mapper.writeValueAsString(result);
			String requestId = null;
			// isValid is checked before contains so that a null syncId never reaches contains.
			// With "a#b#c", only "a" and "b" are used.
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}

			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			// type Auto, push Self and done true are the same in every message this controller
			// sends; only requestParam and metaMap differ.
			pushJson.put("type", "Auto");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			// The result map is put in as a JSON string, not a nested object, so receivers must
			// parse requestParam a second time. The same holds for metaMap below.
			pushJson.put("requestParam", content);
			JSONObject metaMapJson = new JSONObject();
			metaMapJson.put("event", event);
			// String.valueOf turns a null syncId into the text "null", so the event still carries
			// a syncId field.
			metaMapJson.put("syncId", String.valueOf(syncId));
			pushJson.put("metaMap", metaMapJson.toString());

			String pushJsonStr = pushJson.toString();

			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJsonStr);
			} else {
				// Stored messages are saved with the completed flag true, the same flag the
				// multi-ART route uses for its final record.
				pushResponseRepository.save(new PushResponse(requestId,
						pushJsonStr, true));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonProcessingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts() {
		// Any exception returns 400 with a null body.
		try {
			Map<String, Object> responseJson = null;

			responseJson = releaseTrainService.getAlmAccounts();

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Hands the raw body text to linkAlmAccount. When the result holds a valid linkAlmAccount, the
	 * linked projects for that account are added before returning.
	 */
	@RequestMapping(value = "/link/almAccount", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> linkAlmAccount(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.linkAlmAccount(request);

			// The ALM type is compared case-insensitively, and releaseTrainKey for the other
			// branch comes from the service's result map, not from the request body.
			AlmAccount almAccount = (AlmAccount) responseJson.get("linkAlmAccount");
			if (PropertyValidator.isValid(almAccount)) {
				// here we have found jira project againest jira account.
				if (almAccount.getType().equalsIgnoreCase("Jira")) {
					responseJson.put("linkedJiraProjects", releaseTrainService.fetchLinkedJiraProjects(almAccount));
				} else {
					// here we fetch the linked tfs projects of the alm account for this release train.
					responseJson.put("linkedTfsProjects", releaseTrainService
							.fetchLinkedTfsProjects(almAccount.getId(), (String) responseJson.get("releaseTrainKey")));
				}
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save/alm-hierarchy", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveALMHierarchy(@RequestBody BacklogHierarchy backlogHierarchy) {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("backlogHierarchy", releaseTrainService.saveALMHierarchy(backlogHierarchy));

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetch/hierarchies", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getHierarchies() {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			List<BacklogHierarchy> backlogHierarchyList = releaseTrainService.getBacklogHierarchies();
			// createHierarchyMeta builds the response map, replacing the empty one created first,
			// and the raw list is then added under list.
			responseJson = releaseTrainService.createHierarchyMeta(backlogHierarchyList);
			responseJson.put("list", backlogHierarchyList);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Passes the parsed body to checkLevelDeletion and returns its map; failures answer 400 with
	 * no body.
	 */
	@RequestMapping(value = "/can-delete-level", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> checkLevelDeletion(@RequestBody String payload) {
		try {
			Map<String, Object> responseJson = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());

			responseJson = releaseTrainService.checkLevelDeletion(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns the service's process data for the path id; failures answer 400 with no body.
	 */
	@RequestMapping(value = "/get/tfsProcess/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getTfsProcess(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getTfsProcess(id);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The raw body text goes to the service unparsed.
	 */
	@RequestMapping(value = "/get/tfsProcess/workItemTypes", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getTfsProcessWorkItemTypes(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getTfsProcessWorkItemType(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns all ALM fields for the path id as the service reports them.
	 */
	@RequestMapping(value = "/get/tfsFields/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getTfsFields(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getAllTFSFields(id);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The bound map and both path ids go to saveTfsFields together.
	 */
	@RequestMapping(value = "/save/tfsField/{id}/{releaseTrainId}", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveTfsField(@PathVariable("id") String id, @PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.saveTfsFields(id, releaseTrainId, requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns all ALM fields for the path id; failures answer 400 with no body.
	 */
	@RequestMapping(value = "/get/jiraFields/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getJiraFields(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getAllJiraFields(id);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The path variable almId is bound to the parameter id, which savejiraFields receives together
	 * with the release train id and the bound map.
	 */
	@RequestMapping(value = "/save/jiraFields/{almId}/{releaseTrainId}", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveJiraFields(@PathVariable("almId") String id, @PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.savejiraFields(id, releaseTrainId, requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The raw body text goes to saveJiraProject unparsed.
	 */
	@RequestMapping(value = "/save/jiraProject", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.saveJiraProject(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The raw body text goes to removeJiraProject unparsed.
	 */
	@RequestMapping(value = "/remove/jiraProject", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> removeJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.removeJiraProject(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Starts fetchJiraItems on its own thread and answers 200 with no body. Nothing in this route
	 * reports completion, and a failure inside the thread is not caught here.
	 */
	@RequestMapping(value = "/resync-jira-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> resyncJiraItems(@RequestBody ResyncParamsVO param) {
		try {
			Map<String, Object> responseJson = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					releaseTrainService.fetchJiraItems(param);
				}
			}).start();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * On failure, the exception object itself is the 400 body, as in the lock check route.
	 */
	@RequestMapping(value = "/get/jira-meta", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getJiraMeta(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getJiraMeta(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Builds an account object from the path id alone, so fetchLinkedJiraProjects sees no other
	 * account fields.
	 */
	@RequestMapping(value = "/link-jira-projects/{id}", method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getLinkedJiraProjects(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("linkedJiraProjects", releaseTrainService.fetchLinkedJiraProjects(new AlmAccount(id)));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Adds existing ALM items to a release train under an optional new parent and links them in
	 * the ALM. When itemIds are given, a search first decides whether to proceed. Existing items
	 * are reparented locally, the new ALM links are made, old parent links are removed when a
	 * child changed parent, and the fetched items are finally linked to the board. Any exception
	 * replaces the response with 400 and no body.
	 */
	@RequestMapping(value = "/add-existing-jira-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> AddExistingJiraItems(@RequestBody ResyncParamsVO param, @RequestParam("boardId") String boardId) {
		try {
			String parentId = null;
			Map<String, Object> responseJson = new HashMap<String, Object>();
			boolean isFetch = true;
			if (PropertyValidator.isValid(param.itemIds)) {
				// The search result replaces the empty response map, and its success flag decides
				// whether linking goes ahead. A result without success throws on unboxing and
				// answers 400.
				responseJson = releaseTrainService.searchExistingBackLogJiraItems(param.itemIds, param.almConfigurations.getAlmAccount().getId(), param.releaseTrainId);
				isFetch = (Boolean) responseJson.get("success");
			}

			if (PropertyValidator.isValid(param.items)) {
				// The first item carries the requested parent's id. It is kept in parentId and
				// then cleared on the item, so later calls see that item without an id.
				parentId = param.items.get(0).getId();
				param.items.get(0).setId(null);
			}

			// AlreadyExist lets the flow continue even when the search reported failure, so items
			// already in the store are relinked rather than rejected.
			boolean exists = "AlreadyExist".equals(responseJson.get("reason"));

			if (isFetch || exists) {
				List<BacklogItem> alreadyExist = null;
				Map<String, String> oldParentIdByChildId = new HashMap<>();
				// Existing items are reparented only when the parent id is a valid ObjectId and
				// the search returned items. A parent id that is not an ObjectId skips this block,
				// but linking below still runs.
				if (exists && parentId != null && ObjectId.isValid(parentId) && PropertyValidator.isValid(responseJson.get("items"))) {
					alreadyExist = (List<BacklogItem>) responseJson.get("items");
					for (BacklogItem it : alreadyExist) {
						// Step 1: primary source — existing stored parent relation
						if (it.getParentRelationMap() != null && PropertyValidator.isValid((Collection) it.getParentRelationMap().get(param.releaseTrainId))
								&& ((BaseItemLink) ((List) it.getParentRelationMap().get(param.releaseTrainId)).get(0)).getBacklogItemId() != null) {
							// Worked example: child C stored under P1 with requested parent P2
							// maps C to P1. If the stored parent already is P2, nothing is
							// recorded here, and step 2 may still fill C from the client map.
							String oldPid = String.valueOf(((BaseItemLink) ((List) it.getParentRelationMap().get(param.releaseTrainId)).get(0)).getBacklogItemId());
							if (!oldPid.equals(parentId)) {
								oldParentIdByChildId.put(it.getId(), oldPid);
							}
						}
						// Step 2: fallback — use the client-supplied old parent id
						if (!oldParentIdByChildId.containsKey(it.getId()) && param.oldParentIdByChildId != null) {
							String suppliedOldPid = param.oldParentIdByChildId.get(it.getId());
							if (PropertyValidator.isValid(suppliedOldPid) && ObjectId.isValid(suppliedOldPid)
									&& !suppliedOldPid.equals(parentId)) {
								oldParentIdByChildId.put(it.getId(), suppliedOldPid);
							}
						}
					}
					// Parent links are rewritten locally before linkMultipleInJira runs, and old
					// links are removed in the ALM only after the new ones are made.
					releaseTrainService.updateParentChildExistingItems(param.releaseTrainId, parentId, alreadyExist);
				}

				// success is set to true before the ALM calls, but it reaches the client only if
				// none of the steps below throw, because a throw replaces the response with the
				// empty 400.
				responseJson.put("success", true);
				itemOperationsService.linkMultipleInJira(param);

				if (alreadyExist != null && !oldParentIdByChildId.isEmpty()) {
					itemOperationsService.removeOldParentLinksInJira(param, alreadyExist, oldParentIdByChildId);
				}
				Collection<BacklogItem> backlogItems = releaseTrainService.fetchJiraItems(param);
				// boardId is a required request parameter, but a value that fails isValid skips
				// linking the fetched items to the board.
				if(PropertyValidator.isValid(boardId))
					releaseTrainService.linkJiraBacklogItemsToBoard(boardId, param.releaseTrainId, backlogItems, param.itemIds, param.almConfigurations.getAlmAccount().getId());
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	// Search for Kendis-only items in a release train (excludes ALM items)
	@RequestMapping(value = "/search/kendis-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> searchKendisItems(@RequestBody Map<String, Object> requestBody) {
		// hierarchyLevel is cast to Integer, so a value bound as any other type, such as a
		// decimal, fails the cast and answers 500 with the generic search error.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeParentId = (String) requestBody.get("excludeParentId");

			// Validate required parameters
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			List<BacklogItem> items = releaseTrainService.searchKendisOnlyItems(searchQuery, releaseTrainId, hierarchyLevel, excludeParentId);

			responseJson.put("success", true);
			responseJson.put("items", items);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error searching Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching items");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Add existing Kendis-only items to the release train
	@RequestMapping(value = "/add-existing-kendis-items", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> addExistingKendisItems(@RequestBody Map<String, Object> requestBody) {
		// itemIds is a single string here, not a list, and is passed on unparsed. The optional
		// parent map supplies parentId from its id, and a parent key with a null value leaves
		// parentId null. backlogLevel must bind as an Integer or the cast ends in the 500 branch.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String itemIds = (String) requestBody.get("itemIds");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			String parentId = null;
			String boardId = (String) requestBody.get("boardId");
			Integer backlogLevel = (Integer) requestBody.get("backlogLevel");
			if (requestBody.containsKey("parent")) {
				Map<String, Object> parent = (Map<String, Object>) requestBody.get("parent");
				if (parent != null) {
					parentId = (String) parent.get("id");
				}
			}

			// Validate required parameters
			if (!PropertyValidator.isValid(itemIds)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item IDs are required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to add existing items
			Map<String, Object> result = releaseTrainService.addExistingKendisItems(itemIds, releaseTrainId, parentId, boardId, backlogLevel);

			responseJson.put("success", true);
			// Only the items entry of the service result is copied. A result without it gives
			// items null, with success still true.
			responseJson.put("items", result.get("items"));
			responseJson.put("message", "Items added successfully");

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error adding existing Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding items");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Search for potential parent items based on hierarchical level
	@RequestMapping(value = "/search/potential-parents", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> searchPotentialParents(@RequestBody Map<String, Object> requestBody) {
		// Uses the same validation as the item search: a blank or missing query, or a missing
		// release train id, answers 400 before the service runs. excludeItemId and hierarchyLevel
		// are optional and may reach the service as null.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeItemId = (String) requestBody.get("excludeItemId");

			// Validate required parameters
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to search for potential parents
			List<BacklogItem> items = releaseTrainService.searchPotentialParents(searchQuery, releaseTrainId, hierarchyLevel, excludeItemId);

			responseJson.put("success", true);
			responseJson.put("items", items);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error searching potential parents: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching potential parents");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// Add a parent to an existing item inside the release train tree
	@RequestMapping(value = "/add-parent-to-item", method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> addParentToItem(@RequestBody Map<String, Object> requestBody) {
		// The three ids are checked in order, and only the first missing one is reported. Once the
		// service returns, the response copies just its item and parent entries, with success
		// true.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String itemId = (String) requestBody.get("itemId");
			String parentId = (String) requestBody.get("parentId");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");

			// Validate required parameters
			if (!PropertyValidator.isValid(itemId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(parentId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Parent ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Call service to add parent to item
			Map<String, Object> result = releaseTrainService.addParentToItem(itemId, parentId, releaseTrainId);

			responseJson.put("success", true);
			responseJson.put("item", result.get("item"));
			responseJson.put("parent", result.get("parent"));
			responseJson.put("message", "Parent added successfully");

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error adding parent to item: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding parent");
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

    /**
     * Remove parent link from item
     * Removes the parent link from the item
     */
    @RequestMapping(value = "/remove-parent-from-item", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> removeParentFromItem(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            // A non-string JSON value for either id fails this cast. The ClassCastException is
            // caught below and answered as 500, not 400.
            String itemId = (String) requestBody.get("itemId");
            String releaseTrainId = (String) requestBody.get("releaseTrainId");
            
            // Validate input
            if (!PropertyValidator.isValid(itemId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Item ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // Checks run in order and return on the first failure, so only one missing field is
            // reported per request.
            if (!PropertyValidator.isValid(releaseTrainId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // This id is optional and is not validated, so the service may receive null.
            String hierarchyLevelId = (String) requestBody.get("hierarchyLevelId");
            Map<String, Object> result = itemOperationsService.removeParentFromItem(itemId, releaseTrainId, hierarchyLevelId);
            
            // An "error" key that is present but null fails unboxing here and ends in the 500
            // branch below. An "error" of false falls through to the success answer.
            if (result.containsKey("error") && (Boolean) result.get("error")) {
                responseJson.put("success", false);
                responseJson.put("message", result.get("message"));
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            responseJson.put("success", true);
            // Only item and oldParent are copied from the service map; any other keys it returns
            // are not passed on.
            responseJson.put("item", result.get("item"));
            responseJson.put("oldParent", result.get("oldParent"));
            responseJson.put("message", "Parent link removed successfully");
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error removing parent from item: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while removing parent link");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // train id is required, and a missing id gives 400.
    @RequestMapping(value = "/compatible-collections", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getCompatibleCollections(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String currentReleaseTrainId = (String) requestBody.get("currentReleaseTrainId");
            
            if (!PropertyValidator.isValid(currentReleaseTrainId)) {
                responseJson.put("success", false);
                responseJson.put("message", "Current release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // An empty list is still answered with success true.
            List<WorkSpace> collections = releaseTrainService.getCompatibleCollections(currentReleaseTrainId);
            
            responseJson.put("success", true);
            responseJson.put("collections", collections);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error getting compatible collections: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while loading compatible collections");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Add item to collection
     * Adds the item to the target collection, optionally with its hierarchy
     */
    @RequestMapping(value = "/add-item-to-collection", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> addItemToCollection(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String itemId = (String) requestBody.get("itemId");
            String sourceReleaseTrainId = (String) requestBody.get("sourceReleaseTrainId");
            String targetReleaseTrainId = (String) requestBody.get("targetReleaseTrainId");
            // A missing flag is defaulted below. A value that is not a JSON boolean fails this
            // cast and ends in the 500 branch.
            Boolean addWithHierarchy = (Boolean) requestBody.get("addWithHierarchy");
            
            if (!PropertyValidator.isValid(itemId)) {
                // On this endpoint, validation failures are flagged with an "error" key, while the
                // exception branch below uses "success" instead.
                responseJson.put("error", true);
                responseJson.put("message", "Item ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            if (!PropertyValidator.isValid(sourceReleaseTrainId)) {
                responseJson.put("error", true);
                responseJson.put("message", "Source release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            if (!PropertyValidator.isValid(targetReleaseTrainId)) {
                responseJson.put("error", true);
                responseJson.put("message", "Target release train ID is required");
                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
            }
            
            // An absent flag means the item is added without its hierarchy.
            if (addWithHierarchy == null) {
                addWithHierarchy = false;
            }
            
            Map<String, Object> result = releaseTrainService.addItemToCollection(itemId, sourceReleaseTrainId, targetReleaseTrainId, addWithHierarchy);
            // The service result is returned unchanged with 200, including any failure it reports
            // inside the map. Only validation and thrown exceptions produce other statuses here.
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error adding item to collection: ", e);
            responseJson.put("success", false);
            responseJson.put("message", "Error occurred while adding item");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/criteria/filters/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveCriteriaFilter(@RequestBody FilterCriteria filterCriteria){
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.saveFilterCriteria(filterCriteria);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            // Every exception, including failures inside the service, is answered as 400 with no
            // body. The stack trace appears only in the log. The handlers below follow the same
            // rule.
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The bound map goes to deleteCriteria as is; any failure answers 400 with no body.
     */
    @RequestMapping(value = "/delete/criteria", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteCriteria(@RequestBody HashMap<String, Object> requestBody){
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.deleteCriteria(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/solution-board-workspaces", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getWorkSpacesForSolutionBoard(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            // The body is read as raw text and parsed with Gson rather than bound by Spring. Gson
            // maps JSON numbers in an Object-valued map to Double and nested objects to maps, so
            // the service sees those types, not Integer or String.
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            ArrayList<WorkSpace> responseJson = releaseTrainService.getWorkSpacesForSolutionBoard(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/release-trains", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getAllReleaseTrains(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/releaseTrainsWithSameHeirarchy", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getreleaseTrainsWithSameHeirarchy(@RequestBody String request){
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(request, typeToken.getType());
            Map<String, Object> responseJson = null;
            // Calls the same service method with the same parsed body as /release-trains. The two
            // routes differ only in path, so any hierarchy filtering depends on what the client
            // puts in the body.
            responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = {"/ignorelist/add"}, method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListAdd(@RequestBody String payload) {
        // Parsing and the two casts run before the try. An empty body makes Gson return null, and
        // a malformed body or an id Gson read as a number throws, so any of these leaves this
        // method instead of reaching the 200 below. Only the service call is guarded: its failure
        // is logged and answered as 200 with an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        String itemTfsId = (String)requestBody.get("itemTfsId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListAdd(releaseTrainId, itemTfsId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListRemove(@RequestBody String payload) {
        // Same layout as the add handler: a bad or empty body or a non-string id throws before the
        // try, while a service failure still gives 200 with an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        String itemTfsId = (String)requestBody.get("itemTfsId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListRemove(releaseTrainId, itemTfsId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> releaseTrainIgnoreListClear(@RequestBody String payload) {
        // Same as add and remove, but with only the release train id. An empty body or a
        // non-string id throws before the try; a service failure gives 200 and an empty map.
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
        String releaseTrainId = (String)requestBody.get("releaseTrainId");
        Map<String, Object> result = new HashMap<>();
        try {
            result = releaseTrainService.releaseTrainIgnoreListClear(releaseTrainId);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    /**
     * The archive path segment binds to a Boolean, which goes with workspaceId to
     * archiveWorkspace. Text that cannot convert to Boolean is rejected by Spring before this
     * method runs.
     */
    @RequestMapping(value = "/archive/workspace/{archive}/{workspaceId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> archiveWorspace(@PathVariable("archive") Boolean archive, @PathVariable("workspaceId") String workspaceId) {
        try {
            Map<String, Object> responseJson = releaseTrainService.archiveWorkspace(workspaceId, archive);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Has no parameters and no try. It loads every backlog item from the repository and returns
     * them under features, with an empty stories list, and reads no body even though it is mapped
     * to POST.
     */
    @RequestMapping(value = "/getAllBackLogItems", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsByBoardItem() {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        List<BacklogItem> backlogItems = backlogItemRepository.findAll();
        new ArrayList<>();
        List<Item> stories = new ArrayList<>();
        responseJson.put("stories", stories);
        responseJson.put("features", backlogItems);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    // Runs no query; always answers with an empty body.
    @RequestMapping(value = "/get-query-backlog-items/{queryText}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getQueryBacklogItems(@PathVariable("queryText") String queryText) {
        try {
            Map<String, Object> responseJson = null;
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns the service's metadata map for the path workspace id; failures answer 400 with no
     * body.
     */
    @RequestMapping(value = "/get/workspace-meta/{id}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getWorkSpaceMeta(@PathVariable("id") String workspaceId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getWorkpaceMeta(workspaceId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Passes the parsed body to getRolesAndPermissionMeta; failures answer 400 with no body.
     */
    @RequestMapping(value = "/get/roles-permissions", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getRolesPermissions(@RequestBody String payload) {
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getRolesAndPermissionMeta(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The path type string goes to getWorkspaceModule unchanged.
     */
    @RequestMapping(value = "/get/workspace-module/{type}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getWorkspaceModule(@PathVariable("type") String type) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getWorkspaceModule(type);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Passes the parsed body to sortArt and returns its map; failures answer 400 with no body.
     */
    @RequestMapping(value = "/sort/art", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> sortART(@RequestBody String payload) {
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.sortArt(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The body binds directly to a FilterCriteria, which validateFiltersLinking checks.
     */
    @RequestMapping(value = "/filters/validate/linking", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> validateFilterLinking(@RequestBody FilterCriteria filterCriteria) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.validateFiltersLinking(filterCriteria);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Returns release trains for the path workspace type id; failures answer 400 with no body.
     */
    @RequestMapping(value = "/getAllReleaseTrainsByWsType/{workspaceTypeId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getAllReleaseTrainsByWsType(@PathVariable("workspaceTypeId") String workspaceTypeId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrainsByWsType(workspaceTypeId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Takes no input and returns all workspace types as the service lists them.
     */
    @RequestMapping(value = "/getAllWorkSpaceTypes", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getAllWorkSpaceTypes() {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllWorkSpaceTypes();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Takes no input and returns the service's map of release trains without PIs.
     */
    @RequestMapping(value = "/release-trains-without-pi", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getReleaseTrainsWithoutPIs() {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAllReleaseTrainsWithoutPIs();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The body binds to a PiSite, which is added to the workspace named by the path id.
     */
    @RequestMapping(value = "/workspace/add-site/{id}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> addSiteInWorkspace(@PathVariable("id") String workspaceId, @RequestBody PiSite site) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.addSiteInWorkspace(workspaceId, site);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Mapped to DELETE; both the workspace id and the site id come from the path.
     */
    @RequestMapping(value = "/workspace/remove-site/{id}/{siteId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseEntity<Object> removeSiteFromWorkspace(@PathVariable("id") String workspaceId, @PathVariable("siteId") String siteId) {
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.removeSiteFromWorkspace(workspaceId, siteId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get-items-statuses", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsStatuses(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = gson.fromJson(payload, typeToken.getType());
            // The whole parsed map is passed to the item fetch service. Parsing here sits inside
            // the try, so a malformed body is logged and answered as 400.
            responseJson = itemFetchService.getBatchItemsCompletion(requestBody);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * A failure here answers 500 with no body, rather than the 400 used by most parse-and-delegate
     * routes.
     */
    @RequestMapping(value = "/milestones/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveMilestone( @RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = itemOperationsService.saveMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the milestones linked to the PI board in the path. Failures answer 400 with no body.
     */
    @RequestMapping(value = "/get-milestones-linked-with-pi/{boardId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getMilestonesLinkedWithPi(@PathVariable("boardId") String boardId) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.getMilestonesLinkedToPiBoard(boardId);
        } catch (Exception e) {
            responseJson.put("kendisError", e);
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * On failure the 500 body is the initial empty map, not a service result, with the exception
     * object under the error key set in the catch.
     */
    @RequestMapping(value = "/link-pi-items-with-milestones", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> linkPiItemsWithMilestones(
            @RequestBody  Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();

        try {
            responseJson = releaseTrainService.linkPiItemsWithMilestones(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Takes no input. On failure, the initial empty map carries the exception object with status
     * 500.
     */
    @GetMapping("/getMilestonesStatuses")
    public @ResponseBody ResponseEntity<Object> getMilestonesStatuses() {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.getMilestonesStatuses();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same error shape as the linking route: on failure, a 500 with the exception object in the
     * initial empty map.
     */
    @RequestMapping(value = "/fetch-pi-items-linked-with-milestone", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchPiItemsLinkedWithMilestone(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.fetchPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same error shape as the linking route: on failure, a 500 with the exception object in the
     * initial empty map.
     */
    @RequestMapping(value = "/unlink-pi-items-linked-with-milestone", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> unlinkPiItemsLinkedWithMilestone(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.unlinkPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same error shape as the linking route: on failure, a 500 with the exception object in the
     * initial empty map.
     */
    @RequestMapping(value = "/delete-milestone-from-pi", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteMilestoneFromPi(
            @RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = releaseTrainService.deleteMilestoneFromPi(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Passes the parsed body to fetchAttachedReleaseTrains. Failures answer 500 with no body.
     */
    @RequestMapping(value = "/backlog-item/get-attached-release-trains", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> fetchAttachedReleaseTrains(
            @RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = itemOperationsService.fetchAttachedReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Passes the parsed body to searchFromALM; failures answer 400 with no body.
     */
    @RequestMapping(value = "/searchFromALM", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> searchFromALM(
            @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.searchFromALM(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The body binds directly to a GroupConfig before the service saves it.
     */
    @RequestMapping(value = "/gc/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveGroupConfig(
            @RequestBody GroupConfig groupConfig) {
        Map<String, Object> responseJson = null;
        try {
            responseJson = releaseTrainService.saveGroupConfig(groupConfig);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Passes the parsed body to deleteGroupConfig; failures answer 400 with no body.
     */
    @RequestMapping(value = "/gc/delete", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> deleteGroupConfig(
            @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.deleteGroupConfig(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * itemIds is cast, unchecked, to a list of strings and passed on; the fetched items are
     * wrapped under items. Failures answer 500 with no body.
     */
    @RequestMapping(value = "/get/items-by-ids", method=RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> getItemsByIds(@RequestBody Map<String, Object> requestJson) {
        Map<String, Object> responseJson =  new HashMap<String, Object>();
        try {
            List<String> itemIds = (List<String>) requestJson.get("itemIds");
            responseJson.put("items", itemFetchService.fetchBacklogItemsByIds(itemIds));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Passes the parsed body to unlinkBacklogItemFromTimeline; failures answer 400 with no body.
     */
    @RequestMapping(value = "/unlink-item-from-timeline", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> unlinkItemFromTimeline(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.unlinkBacklogItemFromTimeline(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Passes the parsed body to saveMilestoneDateHistoryTags; failures answer 400 with no body.
     */
    @RequestMapping(value = "/save-milestone-date-history-tag", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveMilestoneDateHistoryTag(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            responseJson = releaseTrainService.saveMilestoneDateHistoryTags(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Uses the same background pattern as the milestone completion route: 200 with a null body at
     * once, then the result pushed as CompletionCalculationCompleted to syncId. All three
     * completion routes share that event name, so a client tells their results apart only by
     * syncId.
     */
    @RequestMapping(value = "/batches/calculate-completion", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> calculateBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());

            // background the execution
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletion(requestBody);
                    // Report the result once the task is completed
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Bulk variant of the batch route, with the same flow and event, calling
     * calculateBatchCompletionInBulk.
     */
    @RequestMapping(value = "/batches/calculate-bulk-completion", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> calculateBulkBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());

            // background the execution
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletionInBulk(requestBody);
                    // Report the result once the task is completed
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The tenant is read from the current user's context map and turned into text with
     * String.valueOf, so a missing tenant becomes the text null. The service's success flag picks
     * 200 or 500 for the same result map, and a missing flag throws on unboxing, which ends in the
     * generic 500.
     */
    @RequestMapping(value = "/searchCollections", method = RequestMethod.POST)
    public  @ResponseBody ResponseEntity<Object>  searchCollections(@RequestBody HashMap<String, Object> reqbody) {
        try {
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            String searchQuery = (String) reqbody.get("query"); // Get the search query from the request body
            Map<String, Object> result = releaseTrainService.searchCollections(searchQuery, tenant);
            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e)
        {
            LOGGER.error("Error in searchCollections controller: {}", StringUtils.getTraceString(e));
            HashMap<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }



    }

    /**
     * All four required values must be present; an empty string passes this null check. The
     * service's success flag selects 200 or 400, and the 500 body repeats the exception message.
     */
    @RequestMapping(value = "/resolve-group-id-for-transition", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> resolveGroupIdForItemTransition(
            @RequestBody Map<String, String> request) {
        try {
            String itemId = request.get("itemId");
            String releaseTrainId = request.get("releaseTrainId");
            String targetState = request.get("targetState");
            String targetGroupBy = request.get("targetGroupBy");
            String boardId = request.get("boardId");

            // Validate required parameters (boardId is optional)
            if (itemId == null || releaseTrainId == null || targetState == null || targetGroupBy == null) {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Missing required parameters: itemId, releaseTrainId, targetState, targetGroupBy");
                return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
            }

            // Call the service method
            Map<String, Object> result = itemFetchService.resolveGroupIdForItemTransition(
                itemId, releaseTrainId, targetState, targetGroupBy, boardId
            );

            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
            }

        } catch (Exception e) {
            LOGGER.error("Error in resolveGroupIdForItemTransition controller: {}", StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Internal server error: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Every answer's body is a bare boolean: the service's status on success, false on failure.
     */
    @RequestMapping(value = "/{id}/links/data", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> saveLinksMeta(@PathVariable("id") String id, @RequestBody String payload) {
        Map<String, Object> responseJson = null;
        boolean status = false;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            status = releaseTrainService.saveLinksMeta(id, requestBody);
            return new ResponseEntity<>(status, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(status, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Takes no input. A failure answers 500 with a fixed error message.
     */
    @RequestMapping(value = "/startOrgTrail", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> startOrgTrail() {
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            responseJson = releaseTrainService.startOrgTrail();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            StringUtils.getTraceString(e);
            responseJson.put("error", "An error occurred while starting the trial.");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Adds missing child links. itemIds are parent ids, and the service finds their children in
     * this ART for the caller's tenant. Each child that names a requested parent but is absent
     * from that parent's child list under artId gets linked to it.
     */
    @RequestMapping(value = "/reset-child", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> resetChildCount(@RequestBody Map<String, Object> request) {
        Map<String, Object> responseJson = new HashMap<>();
        boolean status = false;
        try {
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            List<String> itemIds = (List<String>) request.get("itemIds");
            String artId = (String) request.get("releaseTrainId");
            List<BacklogItemVO> children = releaseTrainService.findBacklogItemsByParentId(artId, itemIds, tenant);
            List<BacklogItem> list = backlogItemRepository.findByIdIn(itemIds);
            Map<String, BacklogItem> parents = new HashMap<>();
            // Parents are indexed by id so each child's link can find its parent. A link pointing
            // to a parent outside itemIds is skipped.
            for (BacklogItem backlogItem : list) {
                parents.put(backlogItem.getId(), backlogItem);
            }
            for (BacklogItemVO vo : children) {
                if (vo.getParentRelationMap() == null || vo.getParentRelationMap().get(artId) == null) continue;
                List<BaseItemLink> plinks = vo.getParentRelationMap().get(artId);
                if (plinks == null) continue;
                for (BaseItemLink plink : plinks) {
                    BacklogItem parent = parents.get(String.valueOf(plink.getBacklogItemId()));
                    if (parent == null) continue;
                    boolean found = false;
                    if (parent.getChildRelationMap() != null) {
                        Collection<BaseItemLink> links = (Collection<BaseItemLink>) parent.getChildRelationMap().get(artId);
                        if (links != null) {
                            for (BaseItemLink link : links) {
                                // Ids are compared as text, so a stored id object and the child's
                                // string id match when their text forms agree.
                                if (vo.getId().equals(String.valueOf(link.getBacklogItemId()))) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) continue;
                    // Worked example: parent P lists [C1], and children C1 and C2 both point to P.
                    // C1 is skipped and C2 is linked, leaving P with both.
                    parent.linkToChild(artId, vo.getId());
                }
            }
            // Every loaded parent is saved, whether changed or not. A failure answers 400 with the
            // bare value false.
            backlogItemRepository.save(list);
            responseJson.put("items", parents);
            responseJson.put("success", true);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(status, HttpStatus.BAD_REQUEST);
        }
    }
}
