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

  private final ConcurrentHashMap<String, Boolean> exportCancelFlag = new ConcurrentHashMap<>();

  private static final int MAX_OKR_FILTER_COLLECTIONS = 50;


  @RequestMapping(value = "/multi-arts-backlog", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getMultiReleaseTrainBacklogItems(@RequestBody String request) {

    Gson g = new Gson();
    Map<String, Object> responseJson = null;
    String requestId = null;
    try {

      Type T = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      HashMap<String, Object> requestBody = g.fromJson(request, T);

      List<String> artIds = (List<String>) requestBody.get("artIds");
      requestId = (String) requestBody.get("requestId");
      Map<String, Object> requests = (Map<String, Object>) requestBody.get("requests");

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
        responseJson = itemFetchService.getBacklogItemsWithLevel(artId, (Map<String, Object>) requests.get(artId));
        JsonUtils.removeClassKey(responseJson, "_class");
        JsonUtils.removeClassKey(responseJson, "fetchedBy");
        responseJson.put("artId", artId);

        pushResponseRepository.save(new PushResponse(requestId, responseJson, false));
        Date end = new Date();
        LOGGER.info("==================================================");
        LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
        LOGGER.info("==================================================");
      }
      responseJson.put("completed", true);
      pushResponseRepository.save(new PushResponse(requestId, responseJson, true));
      return new ResponseEntity<>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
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


      if ((boolean) request.get("isImage")) {
        deleteCount = attachmentService.removeAttachmentasImage(images);
      }

      if (deleteCount > 0) {
        attachmentService.removeAttachmentfromWorkspace(workspaceId, (String) images.get("id"),
            (String) images.get("referenceKey"));
      }

      isRemoveSuccess = attachmentService.removeAttachmentData((String) images.get("referenceKey"));
      responseJson.put("isRemoveSuccess", isRemoveSuccess);

      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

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

    List<Map<String, Object>> sequences = (List<Map<String, Object>>) request.get("sequences");

    String workSpaceId = (String) request.get("workspaceId");
    boolean result = attachmentService.saveAttachmentSequences(sequences, workSpaceId);

    responseJson.put("success", result);
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

  }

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
      isWriteSuccess = attachmentService.addAttachmentstoWorkspace(savedAttachments, id);

      for (int i = 0; i < savedAttachments.size() && isWriteSuccess; i++) {

        writtenAttachmentId = attachmentService.writeAttachmentData(savedAttachments.get(i));
        if (PropertyValidator.isValid(writtenAttachmentId)
            && writtenAttachmentId.equals(savedAttachments.get(i).getId()))
          successAttachmentIds.add(writtenAttachmentId);

      }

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

  @RequestMapping(value = "/{id}/description", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getAboutReleaseTrainDescription(@PathVariable("id") String id) {
    try {
      Map<String, Object> responseJson = null;

      responseJson = releaseTrainService.getAboutReleaseTrainDescription(id);
      if (responseJson.get("workspaceType") != null) {
        WorkSpaceType wstype = (WorkSpaceType) responseJson.get("workspaceType");
        responseJson.put("icon", wstype.getIcon());
      }
      return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
    }
  }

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

      return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
    }
  }

  @RequestMapping(value = "/{id}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getReleaseTrain(@RequestBody Map<String, Object> request) {
    try {
      Map<String, Object> responseJson = null;

      String id = (String) request.get("id");
      responseJson = releaseTrainService.getReleaseTrain(id);

      WorkSpace releaseTrain = (WorkSpace) responseJson.get("releaseTrain");
      if (releaseTrain != null) {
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


}
