/*
 * Serves the HTTP endpoints under /releasetrain. Most handlers parse a JSON body, often by hand
 * with Gson into a HashMap, call a release-train, item-fetch, item-operations, attachment or
 * calculation service, and wrap the returned map in a ResponseEntity. Long jobs such as syncs,
 * exports, archiving, deletes and TFS or Jira fetches run on a new thread or a single-thread
 * executor. They report back through onBackgroundTaskCompleted, which pushes a message or stores a
 * PushResponse for polling, depending on whether the syncId carries a '#requestId' suffix. The
 * paged and grouped exports share exportCancelFlag with the cancel endpoint, so a cancel must name
 * the same requestId the export started with.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.dto.BacklogItemChildrenCountsRequestDTO;
import com.bradevan.safe.dto.BacklogItemChildrenCountsResponseDTO;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Criteria;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.AttachmentService;
import com.bradevan.safe.service.BatchesCalculationService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.MilestoneCalculationService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.RoadmapSectionService;
import com.bradevan.safe.utils.JsonUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.Attachment;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Unless noted otherwise, each handler catches any exception, logs its stack trace through
 * StringUtils.getTraceString and answers 400 with an empty body. The status alone therefore cannot
 * tell a missing record apart from a malformed request or a service failure.
 */
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/releasetrain")
public class ReleaseTrainController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainController.class);

	@Autowired
	private ReleaseTrainService releaseTrainService;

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
	MongoTemplate mongoTemplate;

	/**
	 * Holds cancellation state per export requestId and is shared between request threads and the
	 * background export threads, hence the concurrent map. true means the cancel endpoint asked to
	 * stop. false means a group fetch has already handled the cancel, and the outer group loop
	 * still has to stop and remove the entry. An absent entry means the export runs normally.
	 * ConcurrentHashMap rejects null keys, so a get or put with a null requestId throws
	 * NullPointerException.
	 */
	private final ConcurrentHashMap<String, Boolean> exportCancelFlag = new ConcurrentHashMap<>();

	@RequestMapping(value = "/multi-arts-backlog", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getMultiReleaseTrainBacklogItems(@RequestBody String request) {
		Gson g = new Gson();
		Map<String, Object> responseJson = null;
		String requestId = null;
		try {
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			// Gson maps JSON objects to maps, arrays to lists and every number to Double, which is
			// why the values below are cast to List and Map.
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			List<String> artIds = (List<String>) requestBody.get("artIds");
			requestId = (String) requestBody.get("requestId");
			Map<String, Object> requests = (Map<String, Object>) requestBody.get("requests");
			// Each failed check throws into the catch and answers 400. responseJson is still null
			// at that point, so the finally block stores nothing.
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
				LOGGER.info("             Start at : " + (start).getTime());
				LOGGER.info("==================================================");
				// responseJson is reassigned on every pass, so only the last ART's map survives
				// the loop and is the one later marked completed and returned.
				responseJson = itemFetchService.getBacklogItemsWithLevel(artId, (Map<String, Object>) requests.get(artId));
				// Strips internal keys from the map before it is persisted and returned.
				JsonUtils.removeClassKey(responseJson, "_class");
				JsonUtils.removeClassKey(responseJson, "fetchedBy");
				responseJson.put("artId", artId);
				// Stored with the completed flag false, so each intermediate ART result is visible
				// to pollers without ending their poll.
				pushResponseRepository.save(new PushResponse(requestId, responseJson, false));
				Date end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
			}
			// After the last ART, that ART's map gets completed set to true, is stored again and
			// is also sent back in the HTTP body.
			responseJson.put("completed", true);
			pushResponseRepository.save(new PushResponse(requestId, responseJson, true));
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		} finally {
			// Runs on both success and failure. Whenever at least one ART was fetched, the last
			// map is stored marked completed, so a failure part way through still ends the poll
			// with the last good result.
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
			// Passes the whole request map to the service; any failure becomes 400.
			result = releaseTrainService.otherCollectionBoards(request);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/archive/board/{id}", method = RequestMethod.POST)
	public ResponseEntity<Object> archiveBoard(@PathVariable("id") String id, @RequestBody Map<String, Object> request) {
		Map<String, Object> result = null;
		boolean isArchive = false;
		try {
			// archiveFlag must be a JSON boolean. A missing key unboxes null and throws, which is
			// reported as 400.
			isArchive = (boolean) request.get("archiveFlag");
			result = releaseTrainService.archiveOrUnarchiveBoard(id, isArchive);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/{id}/attachment/get", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAboutARTAttachment(@PathVariable("id") String id) {
		List<Attachment> retrievedAttachments = null;
		try {
			Map<String, Object> responseJson = new HashMap<>();
			String workspaceId = id;
			retrievedAttachments = attachmentService.getAttachments(workspaceId);
			if (retrievedAttachments != null) {
				retrievedAttachments = attachmentService.fetchAttachmentData(retrievedAttachments);
				responseJson.put("isSuccess", true);
				responseJson.put("retrievedAttachments", retrievedAttachments);
			} else {
				responseJson.put("isSuccess", false);
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/attachment/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeAboutARTAttachments(@RequestBody Map<String, Object> request) {
		boolean isRemoveSuccess = false;
		long deleteCount = 0;
		try {
			Map<String, Object> responseJson = new HashMap<>();
			Map<String, Object> images = (Map<String, Object>) request.get("attachmentsToRemove");
			String workspaceId = (String) request.get("id");

			// Only image attachments are deleted through removeAttachmentasImage. For non-images
			// deleteCount stays 0, so the workspace link is kept, yet the stored data is still
			// removed below. A missing isImage unboxes null and yields 400.
			if ((boolean) request.get("isImage")) {
				deleteCount = attachmentService.removeAttachmentasImage(images);
			}

			// The workspace reference is dropped only when the delete removed at least one record.
			if (deleteCount > 0) {
				attachmentService.removeAttachmentfromWorkspace(workspaceId, (String) images.get("id"), (String) images.get("referenceKey"));
			}

			// Data removal by referenceKey always runs, and its result alone decides
			// isRemoveSuccess.
			isRemoveSuccess = attachmentService.removeAttachmentData((String) images.get("referenceKey"));

			responseJson.put("isRemoveSuccess", isRemoveSuccess);

			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/attachment/save-sequence", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveSequenceAboutARTAttachments(@RequestBody Map<String, Object> request) {
		Map<String, Object> responseJson = new HashMap<>();
		
		if (!PropertyValidator.isValid(request.get("sequences")) || !PropertyValidator.isValid(request.get("workspaceId"))) {
			responseJson.put("success", false);
			responseJson.put("message", "Invalid data");
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
		
		// sequences arrives from Jackson as a list of maps; the cast does not check the element
		// types.
		List<Map<String, Object>> sequences = (List<Map<String, Object>>) request.get("sequences");
		String workSpaceId = (String) request.get("workspaceId");
		boolean result = attachmentService.saveAttachmentSequences(sequences, workSpaceId);
		responseJson.put("success", result);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/attachment/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveAboutARTAttachments(@RequestBody Map<String, Object> request) {
		boolean isWriteSuccess = true;
		List<String> successAttachmentIds = new ArrayList<>();
		String writtenAttachmentId = null;
		List<Attachment> savedAttachments = null;
		try {
			Map<String, Object> responseJson = new HashMap<>();
			List<Map<String, Object>> images = (List<Map<String, Object>>) request.get("images");
			List<Attachment> retrievedImages = null;
			String id = (String) request.get("id");

			if ((boolean) request.get("isImage")) {
				savedAttachments = attachmentService.saveAttachmentasImage(images);
			}

			// Linking to the workspace happens before any data is written. If it reports failure,
			// the loop below does not run and the response carries isWriteSuccess false with no
			// written ids.
			isWriteSuccess = attachmentService.addAttachmentstoWorkspace(savedAttachments, id);

			for (int i = 0; i < savedAttachments.size() && isWriteSuccess; i++) {
				writtenAttachmentId = attachmentService.writeAttachmentData(savedAttachments.get(i));
				// An attachment counts as written only when writeAttachmentData returns a valid id
				// equal to the attachment's own id. For example, with three saved attachments
				// where the second write returns null, successAttachmentIds holds the first and
				// third.
				if (PropertyValidator.isValid(writtenAttachmentId) && writtenAttachmentId.equals(savedAttachments.get(i).getId())) {
					successAttachmentIds.add(writtenAttachmentId);
				}
			}
			// The list is re-read from the workspace rather than built from savedAttachments, so
			// the response shows every attachment the workspace now holds, old and new.
			retrievedImages = attachmentService.getAttachments(id);
			retrievedImages = attachmentService.fetchAttachmentData(retrievedImages);
			responseJson.put("successAttachmentIds", successAttachmentIds);
			responseJson.put("isWriteSuccess", isWriteSuccess);
			responseJson.put("retrievedImages", retrievedImages);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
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
			// The service map may hold a WorkSpaceType under workspaceType; its icon is copied to
			// a top-level icon key. When no type is set, the map goes back unchanged.
			if (responseJson.get("workspaceType") != null) {
				WorkSpaceType wstype = (WorkSpaceType) responseJson.get("workspaceType");
				responseJson.put("icon", wstype.getIcon());
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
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
			Gson gson = new Gson();
			new TypeToken<HashMap<String, Object>>() {
			};
			String description = (String) request.get("description");
			responseJson = releaseTrainService.saveAboutReleaseTrainDescription(id, description);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/batchListView", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkspaceBatches(@PathVariable("id") String workspaceId) {
		try {
			Map<String, Object> responseJson = new HashMap<>();
			// Wraps the workspace's batch list in a map under batchList.
			List<BaseItem> batchesList = releaseTrainService.getBatchList(workspaceId);
			responseJson.put("batchList", batchesList);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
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
			// The lock key joins the workspace id and ALM id with an underscore, so ws1 and alm7
			// give ws1_alm7, and it is checked under the Backlog sync label. The body is whatever
			// isLockedObjectFound returns. On failure the exception object itself becomes the 400
			// body, unlike the empty body used elsewhere.
			return new ResponseEntity<>(customRepositoryImpl.isLockedObjectFound(id + "_" + almId, "Backlog sync", 600000L), HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrain(@RequestBody Map<String,Object> request) {
		try {
			Map<String, Object> responseJson = null;
			String id = (String)request.get("id");
			responseJson = releaseTrainService.getReleaseTrain(id);
			WorkSpace releaseTrain = (WorkSpace) responseJson.get("releaseTrain");
			// The metadata fetch starts only when the service returned a WorkSpace under
			// releaseTrain. A workspace without a workflow passes a null workflow id.
			if (releaseTrain != null)
				sendLazyBoards(releaseTrain.getId(),
						releaseTrain.getWorkflow() == null ? null : releaseTrain.getWorkflow().getId(), responseJson,
						request);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@GetMapping("/fetch-projects-for-collection")
	public ResponseEntity<?> fetchProjectsForCollection(@RequestParam("collectionKey") String collectionKey, @RequestParam("almAccountId") String almAccountId,@RequestParam("almAccountType") String almAccountType){
		try {
			Map<String, Object> responseJson = releaseTrainService.getWorkSpaceProjects(collectionKey,almAccountId,almAccountType);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/{id}/backlog/ids", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainBacklogItemsIds(@PathVariable("id") String id, @RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = null;
			Date start = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("             Start at : " + (start).getTime());
			LOGGER.info("==================================================");
			responseJson = itemFetchService.getBacklogItemsIdsWithLevel(id, requestBody);
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PostMapping("/backlog-groups-stream")
	public ResponseEntity<StreamingResponseBody> streamReleaseTrainBacklogGroupedItems(@RequestBody RTFetchServiceRequestDTO request) {
	    LOGGER.info("==================== Streaming Grouped Items Started ===================");
	    StreamingResponseBody responseBody;
	    try {
	    	responseBody = outputStream -> {
				try {
					itemFetchService.streamBacklogItemsGrouped(request, outputStream);
				} catch (Exception e) {
					// StreamingResponseBody.writeTo may only throw IOException, so other
					// exceptions are wrapped. A failure here surfaces during the write, after this
					// method has already returned its 200 response with JSON content type.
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
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.fetchBacklogItemByKey(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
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
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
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
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			responseJson = itemOperationsService.unlinkItemsWithBacklogItem(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/backlog-item/relation", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			responseJson = itemOperationsService.createBacklogItemRelation(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/backlog-item/completion", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> calculateMilestoneCompletion(@RequestBody String payload) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			// Creates a new single-thread executor for each call. Calling shutdown right after
			// submit still lets the queued task finish but accepts no more work, so the worker
			// thread ends when the task does.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			Callable<Void> task = () -> {
				try {
					String syncId = (String) requestBody.get("syncId");
					Map<String, Object> result = milestoneCalculationService.calculateMilestoneCompletion(requestBody);
							onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
				} catch (Exception e) {
					// A failure inside the task is only logged, and no completion event is sent
					// for it.
					LOGGER.error("Error in background task: ", e);
				}
				return null;
			};
			executorService.submit(task);
			executorService.shutdown();
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/backlog-item/remove-relation", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			responseJson = itemOperationsService.removeBacklogItemRelation(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/backlog-item/fetch-relations", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchBacklogItemRelation(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			responseJson = itemOperationsService.fetchBacklogItemRelation(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetch-release-train-hierarchies-and-filters", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainItemHierarchy(@RequestBody HashMap<String, Object> requestBody) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getReleaseTrainItemHierarchy**** -----> START");
			responseJson = releaseTrainService.getReleaseTrainItemHierarchy(requestBody);
			LOGGER.debug("*****getReleaseTrainItemHierarchy**** ----->  END");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getReleaseTrainItemHierarchy**** -----> Exception Occurred. ---------------"
					+ StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save-backlog-item-settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBackLogItemDefaultSettings(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****saveBackLogItemColumns**** -----> START");
			responseJson = releaseTrainService.saveBackLogItemDefaultSettings(requestBody);
			LOGGER.debug("*****saveBackLogItemColumns**** ----->  END");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			responseJson.put("Error occurred at server side: ", e);
			LOGGER.error("*****saveBackLogItemColumns**** -----> Exception Occurred. ---------------"
					+ StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetch-backlog-items-settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchBacklogItemsSettings(@RequestBody Map<String, String> requestBody) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****fetchBacklogItemsColumns**** -----> START");
			responseJson = releaseTrainService.fetchBacklogItemsSettings(requestBody);
			LOGGER.debug("*****fetchBacklogItemsColumns**** ----->  END");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchBacklogItemsColumns**** -----> Exception Occurred. ---------------"
					+ StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetch-filters-by-hierarchy-level/{releaseTrainId}/{hierarchyLevel}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> fetchFiltersByHierarchyLevel(
			@PathVariable("releaseTrainId") String releaseTrainId,
			@PathVariable("hierarchyLevel") Integer hierarchyLevel) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** -----> START");
			responseJson = releaseTrainService.fetchFiltersByHierarchyLevel(releaseTrainId, hierarchyLevel);
			LOGGER.debug("*****fetchFiltersByHierarchyLevel**** ----->  END");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****fetchFiltersByHierarchyLevel**** -----> Exception Occurred. ---------------"
					+ StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item-bread-crumbs/{releaseTrainId}/{itemId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getItemBreadCrumbs(
			@PathVariable("releaseTrainId") String releaseTrainId, @PathVariable("itemId") String itemId) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getItemBreadCrumbs**** -----> START");
			responseJson = releaseTrainService.getItemBreadCrumbs(releaseTrainId, itemId);
			LOGGER.debug("*****getItemBreadCrumbs**** ----->  END");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			responseJson.put("Error", e);
			LOGGER.error("*****getItemBreadCrumbs**** -----> Exception Occurred. ---------------"
					+ StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/piboards", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainPiBoards(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseTrainPiBoards(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/solutionBoards", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getReleaseSolutionBoards(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseTrainSolutionBoards(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/solutionBoards/piboards", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getReleaseSolutionBoardsAndPiBoards(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseSolutionBoardsAndPiBoards(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/kanban/boards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainKanbanBoards(@PathVariable("id") String id,
			@RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			requestBody.put("id", id);
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseTrainKanbanBoards(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/status", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getStatuses(@RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			String almAccountId = (String) requestBody.get("almId");
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getAllStatuses(almAccountId);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/{id}/backlog-stream")
	public ResponseEntity<StreamingResponseBody> streamReleaseTrainBacklogitems(@RequestBody RTFetchServiceRequestDTO request,
			@PathVariable("id") String id) {
		LOGGER.info("==================== Streaming Started ===================");
		StreamingResponseBody responseBody;
		try {
			responseBody = outputStream -> {
				try {
					itemFetchService.streamBacklogItems(outputStream, request, id, 1000, 1000);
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

	@RequestMapping(value = "/{id}/backlog", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainBacklogItems(@PathVariable("id") String id, @RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = null;
			Map<String, Object> teamResponseJson = null;
			Date start = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("             Start at : " + (start).getTime());
			LOGGER.info("==================================================");
			responseJson = itemFetchService.getBacklogItemsWithLevel(id, requestBody);
			teamResponseJson = itemFetchService.getTeamsWithLevel(id, requestBody);
			responseJson.put("teamsWithColor", teamResponseJson.get("teamsWithColor"));
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\t\t\tEnd at : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");
			
					
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/syncBacklog", method = RequestMethod.POST)
	public ResponseEntity<Object> syncBacklogItems(@PathVariable("id") String id,
			@RequestBody String requestBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
		String syncId = (String) request.get("syncId");
		String requestId = (String) request.get("requestId");
		// pageSize and totalItems must arrive as JSON strings. Gson reads a bare number as Double,
		// and the cast would then fail here, outside any try, before the export starts. pageSize
		// must be positive for the page loop to advance.
		int pageSize = Integer.parseInt((String) request.get("pageSize"));
		int totalCount = Integer.parseInt((String) request.get("totalItems"));
		List<BacklogItem> items = new ArrayList<>();
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(() -> {

			try {
				// Example: totalItems 2500 with pageSize 1000 fetches pages starting at 0, 1000
				// and 2000 and reports processed counts of 1000, 2000 and 2500, which are 40, 80
				// and 100 percent.
				for (int start = 0; start < totalCount; start += pageSize) {
					// Check for cancellation
					if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
						// The flag is checked once per page, before the fetch, so a cancel that
						// arrives mid-fetch takes effect at the next page. The entry is removed so
						// a later export reusing the requestId starts without a pending cancel.
						if(PropertyValidator.isValid(requestId)) {
							exportCancelFlag.remove(requestId);
						}
						LOGGER.info("Ungrouped export cancelled: " + requestId);
						// The cancellation is sent under the completion event name, keyed by
						// syncId, so the client's completion listener hears about it. The cancel
						// endpoint also sends its own confirmation, so a client may receive two.
						sendCancellationConfirmation(requestId, syncId, "onBacklogPollingComplete");
						return;
					}
                    // Each page works on a copy of the request, so the pageStart and pageSize
                    // written here never change the shared request map. Both are stored as
                    // strings, matching how they arrived.
                    Map<String, Object> pagedRequest = new HashMap<>(request);
                    pagedRequest.put("pageStart", String.valueOf(start));  
                    pagedRequest.put("pageSize", String.valueOf(pageSize));

					Map<String, Object> partialResult = itemFetchService.getBacklogItemsWithLevel(id, pagedRequest);
	                
	                int processedCount = Math.min(start + pageSize, totalCount);
	                
	                sendProgressUpdate(requestId, id, processedCount, totalCount, partialResult, "onBacklogPollingProgress");
				    // Pauses one second after every page, so a 2500-item export at 1000 per page
				    // spends at least three seconds sleeping.
				    Thread.sleep(1000);
				}

				Map<String, Object> finalResult = new HashMap<>();
	            finalResult.put("status", "complete");
	            finalResult.put("syncId", syncId);
	            finalResult.put("releaseTrainId", id);
				// A syncId carrying a '#requestId' suffix makes this final event be stored for
				// polling instead of pushed; see onBackgroundTaskCompleted.
				onBackgroundTaskCompleted(finalResult, syncId, "onBacklogPollingComplete");

			} catch (Exception e) {
				// Any failure, including a null requestId reaching the concurrent map, is only
				// logged, and no completion or cancellation event is sent.
				LOGGER.error(StringUtils.getTraceString(e));
			}
			finally {
				// Shutting down from inside the task is allowed: it blocks new submissions, and
				// the worker thread exits once this task returns.
				executorService.shutdown();
			}
		});
		
		Map<String, Object> response = new HashMap<>();
		response.put("message", "Backlog sync started");
		response.put("syncId", syncId);
		return ResponseEntity.ok(response);

	}
	
	@RequestMapping(value = "/sync/backlogGroupItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> syncBacklogGroupItems(@RequestBody String requestBody) {
	    Gson g = new Gson();
	    TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
	    };
	    HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
	    
	    String syncId = (String) request.get("syncId");
	    String requestId = (String) request.get("requestId");
	    String releaseTrainId = (String) request.get("releaseTrainId");
	    List<Map<String, Object>> groups = (List<Map<String, Object>>) request.get("groups");
	    
	    // The control fields are removed so the remaining map holds only fetch options, because
	    // this same map is handed to the item fetch service for every group.
	    request.remove("syncId");
	    request.remove("requestId");
	    request.remove("releaseTrainId");
	    request.remove("groups");
	    
	    // The overall total is the sum of the group counts and is used for overallProgress; counts
	    // of 1200 and 300 give 1500. A group without a count throws here, before the executor
	    // starts.
	    int totalItemsCount = groups.stream()
	                               .mapToInt(group -> ((Number)group.get("count")).intValue())
	                               .sum();
	    // Keeps a running count of items returned across all groups. It is shared with
	    // fetchItemsByIds so every progress event can report overall progress.
	    AtomicInteger processedItemsCount = new AtomicInteger(0);
	    
	    ExecutorService executorService = Executors.newSingleThreadExecutor();
	    executorService.submit(() -> {
	        try {
	            int totalGroups = groups.size();
	            int currentGroupIndex = 0;
	                      
	        	for (Map<String, Object> group : groups) {
	                
	        		
	        		// Checked before each group starts. A true flag removes the entry, sends a
	        		// cancellation under onBulkGroupProgress, and ends the task without the final
	        		// completed event.
	        		if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
	        			if(PropertyValidator.isValid(requestId)) {
		        			exportCancelFlag.remove(requestId);
	        			}
	        			LOGGER.info("Export cancelled: " + requestId);
	                    sendCancellationConfirmation(requestId, syncId, "onBulkGroupProgress");
	                    return;
	        		}
	        		
	        		// The group index starts at 1, so the first group is reported as group 1.
	        		currentGroupIndex++;
	                
	                Map<String, Object> idMap = (Map<String, Object>) group.get("_id");
	                Object idValue = idMap.get("id");
	                String groupId = String.valueOf(idValue);
	                // Gson gives JSON numbers as Double, hence this cast. The count decides
	                // whether fetchItemsByIds fetches the group in pages.
	                Double groupCount = (Double) group.get("count");
	                // String.valueOf turns a missing id or title into the text null rather than a
	                // null reference.
	                String groupTitle = String.valueOf(idMap.get("title"));
	                
	                // Set the groupBy parameters for the API call
	                request.remove("groupId");
	                // The group-specific keys are cleared on every pass because request is reused.
	                // Otherwise a previous group's groupId or sub-group lists would carry over
	                // into this group's fetch.
	                request.remove("excludeSubGroupIds");
	                request.remove("subGroupIds");
	                if (PropertyValidator.isValid(groupId)) {
	                	// The original id object, not its string form, goes into the request, so a
	                	// numeric id stays a Double.
	                	request.put("groupId", idValue);
	    			}
	                List<Object> multiIds = (List<Object>) group.get("multiIds");
	    			if (multiIds != null && !multiIds.isEmpty()) {
	    				// The sub-group list starts with a null element followed by the group's
	    				// multiIds, so multiIds [a, b] gives [null, a, b].
	    				List<Object> multipleGroups = new ArrayList<>();
	    				multipleGroups.add(null);
	    				multipleGroups.addAll(multiIds);
	    				request.put("subGroupIds", multipleGroups);
	    			}
	    			List<Object> excludeGroupIds = (List<Object>) group.get("excludeGroupIds");
	    			if (excludeGroupIds != null && !excludeGroupIds.isEmpty()) {
	    				request.put("excludeSubGroupIds", excludeGroupIds);
	    			}
	                                   
	                // Fetches this group, in chunks when it is large, and sends its progress
	                // events.
	                fetchItemsByIds(request, requestId, currentGroupIndex, groupCount.intValue(), groupTitle, groupId, releaseTrainId, totalItemsCount, processedItemsCount, syncId);
	                // false here means fetchItemsByIds saw a cancel during this group and has
	                // already sent the cancellation. The entry is removed, and the task ends
	                // without the completed event.
	                if (Boolean.FALSE.equals(exportCancelFlag.get(requestId))) {
	                	exportCancelFlag.remove(requestId);
	                	return;
	                }
	            }
	            
	            // Sent under the same onBulkGroupProgress event name as the progress updates, told
	            // apart by status completed and percentage 100.
	            Map<String, Object> finalResult = new HashMap<>();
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
	 * Fetches one group's items and reports progress, stopping early when the flag is set. A
	 * zero-item group reports 100 percent at once without any fetch. Groups of more than 500 items
	 * are fetched in pages of 500. Smaller groups, including exactly 500, use one unpaged request.
	 * On cancel it sets the flag to false instead of removing it, which tells
	 * syncBacklogGroupItems to stop its group loop.
	 */
	private void fetchItemsByIds(HashMap<String, Object> groupRequest, String requestId,
            int currentGroup, int groupCount, String groupTitle, String groupId, 
            String releaseTrainId, int totalItemsCount, AtomicInteger processedItemsCount, String syncId) {
	    try {
	        if (groupCount == 0) {
	            // A zero-item group still gets a progress event, so the client sees every group;
	            // with no response, the event carries no results key.
	            sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 100, 0, 0, null, releaseTrainId, totalItemsCount, processedItemsCount);
	            return;
	        }

	        int chunkSize = 500;
	        int totalProcessed = 0;

	        if (groupCount > chunkSize) {
	            
	            // Example: groupCount 1200 gives pages starting at 0, 500 and 1000, with sizes
	            // 500, 500 and 200.
	            for (int i = 0; i < groupCount; i += chunkSize) {
	            	
	            	 // Checked before every chunk, so a cancel stops the group once the chunk in
	            	 // progress has finished.
	            	 if (Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
		                    if(PropertyValidator.isValid(requestId)) {
				        			exportCancelFlag.put(requestId, false);
			        		}
		                    sendCancellationConfirmation(requestId, syncId, "onBulkGroupProgress");
		                    return;
		                }
	                
	                int currentChunkSize = Math.min(chunkSize, groupCount - i);
	                // Each chunk works on a copy of the group request, so the shared map never
	                // gets pageStart or pageSize for later groups.
	                HashMap<String, Object> chunkRequest = new HashMap<>(groupRequest);
	                                    
	                chunkRequest.put("pageStart", String.valueOf(i));
	                chunkRequest.put("pageSize", String.valueOf(currentChunkSize));
	                                    
	                Map<String, Object> chunkResponse = itemFetchService.getBacklogGroupItems(releaseTrainId, chunkRequest);
	                                    
	                int chunkItemsCount = 0;
	                if (chunkResponse != null && chunkResponse.containsKey("items")) {
	                    List<Object> itemObjects = (List<Object>) chunkResponse.get("items");
	                                        
	                    if (itemObjects != null) {
	                        chunkItemsCount = itemObjects.size();
	                    }
	                }
	                                    
	                // Progress counts the items actually returned, not the requested page size. If
	                // fewer come back, the percentage stays under 100: 1150 returned out of 1200
	                // ends at 95.
	                totalProcessed += chunkItemsCount;
	                // Added to the shared counter, so overallProgress includes the groups already
	                // done.
	                processedItemsCount.addAndGet(chunkItemsCount);
	                                    
	                int progressPercentage = (int) ((totalProcessed * 100.0) / groupCount);
	                                    
	                sendGroupProgress(requestId, groupId, currentGroup, groupTitle, progressPercentage, totalProcessed, groupCount, chunkResponse, releaseTrainId, totalItemsCount, processedItemsCount);
	            }
	        } else {
	        	// The flag is checked once before the single fetch; a cancel arriving after the
	        	// fetch starts is only seen at the next group.
	        	if (!Boolean.TRUE.equals(exportCancelFlag.get(requestId))) {
	        	
		            Map<String, Object> response = itemFetchService.getBacklogGroupItems(releaseTrainId, groupRequest);
		                                
		            int itemsCount = 0;
		            if (response != null && response.containsKey("items")) {
		                List<Object> itemObjects = (List<Object>) response.get("items");
		                                    
		                if (itemObjects != null) {
		                    itemsCount = itemObjects.size();
		                }
		            }
		                                
		            processedItemsCount.addAndGet(itemsCount);
		            
		            // Reported as 100 percent even when fewer items came back than groupCount,
		            // because the group was fetched in one call.
		            sendGroupProgress(requestId, groupId, currentGroup, groupTitle, 100, itemsCount, groupCount, response, releaseTrainId, totalItemsCount, processedItemsCount);
	            }
	            else {
	            	if(PropertyValidator.isValid(requestId)) {
	    			// Setting false instead of removing the entry marks the cancel as handled
	    			// here. syncBacklogGroupItems sees it after this method returns and stops.
	    			exportCancelFlag.put(requestId, false);
	            	}
	    			LOGGER.info("Export cancelled: " + requestId);
	                sendCancellationConfirmation(requestId, syncId, "onBulkGroupProgress");
	                return;
	    		}
	        }
	        
	    } catch (Exception e) {
	        // Errors for one group are logged and swallowed, so the caller moves on to the next
	        // group.
	        LOGGER.error("Error fetching items for group " + groupTitle + ": " + StringUtils.getTraceString(e));
	    }
	}

	/**
	 * Builds one onBulkGroupProgress event with per-group and overall progress, attaches the
	 * fetched results, sends it keyed by requestId, and then sleeps to pace the events.
	 * overallProgress is processed over total items as a whole percent, so 750 of 1500 gives 50.
	 * With a zero total the division gives NaN, which the int cast turns into 0.
	 */
	private void sendGroupProgress(String requestId, String groupId, int currentGroup, String groupTitle, int groupProgress, int processedItems, int totalItems, Object responseData, String releaseTrainId,  int totalItemsCount, AtomicInteger processedItemsCount) throws Exception {
		Map<String, Object> progressData = new HashMap<>();
	    progressData.put("currentGroup", currentGroup);
	    progressData.put("groupTitle", groupTitle);
	    progressData.put("groupId", groupId);
	    progressData.put("releaseTrainId", releaseTrainId);
	    progressData.put("groupProgress", groupProgress);
	    progressData.put("processedItems", processedItems);
	    progressData.put("totalItems", totalItems);
	    progressData.put("overallProgress", (int) ((processedItemsCount.get() * 100.0) / totalItemsCount));

	    // A map result is attached as is, and a list is wrapped under items, so the client always
	    // reads results as an object. Other types are left out.
	    if (responseData != null) {
	        if (responseData instanceof Map) {
	            progressData.put("results", responseData);
	        } else if (responseData instanceof List) {
	            Map<String, Object> results = new HashMap<>();
	            results.put("items", responseData);
	            progressData.put("results", results);
	        }
	    }

	    // requestId is passed in the syncId slot, so these events are keyed by the export's
	    // requestId, and a '#' inside it is split the same way.
	    onBackgroundTaskCompleted(progressData, requestId, "onBulkGroupProgress");
	    
	    // The pause is one second when results were attached and fewer than 100 items of this
	    // group have been processed so far, otherwise two seconds. A 50-item group waits one
	    // second, while the first 500-item chunk of a large group waits two.
	    if (responseData != null && processedItems < 100) {
			Thread.sleep(1000); // Small delay between chunks
		} else {
			Thread.sleep(2000); // Delay between groups
		}
	}
	
	/**
	 * Sends one page's progress for the ungrouped export: the current and total counts, the
	 * whole-number percentage (2000 of 2500 gives 80) and the page results. The first parameter is
	 * used as the event key, and the caller passes the requestId there.
	 */
	private void sendProgressUpdate(String syncId, String releaseTrainId, int current, int total, Map<String, Object> results, String event) {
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
	
	@RequestMapping(value = "/cancel/export", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> cancelOperation(@RequestBody String requestBody) {		
		try {
	        Gson g = new Gson();
	        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
	        HashMap<String, Object> request = g.fromJson(requestBody, T.getType());
	        
	        // A missing requestId leaves null, and the concurrent map rejects a null key, so such
	        // a request fails with 400 before any flag is set.
	        String requestId = (String) request.get("requestId");
	        String syncId = (String) request.get("syncId");
	        String event = (String) request.get("event");
	        // Set cancellation flag
	        exportCancelFlag.put(requestId, true);
	        
	        LOGGER.info("Cancel request received for requestId: " + requestId);
	        
	        sendCancellationConfirmation(requestId, syncId, event);
	        
	        Map<String, Object> response = new HashMap<>();
	        response.put("message", "Cancellation signal sent");
	        return ResponseEntity.ok(response);
	        
	    } catch (Exception e) {
	        LOGGER.error("Error processing cancellation request: " + StringUtils.getTraceString(e));
	        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
	    }
	}
	
	/**
	 * Builds the cancelled status message carrying the requestId and sends it through the normal
	 * completion path under the given event.
	 */
	private void sendCancellationConfirmation(String requestId, String syncId, String event) {
	    Map<String, Object> cancellationData = new HashMap<>();
	    cancellationData.put("status", "cancelled");
	    cancellationData.put("message", "Export operation was cancelled");
	    cancellationData.put("requestId", requestId);
	    onBackgroundTaskCompleted(cancellationData, syncId, event);
	}

    @RequestMapping(value = "/backlog/items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainBacklogItemsWithId(@RequestBody String request) {
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
            Map<String, Object> responseJson = null;
            responseJson = itemFetchService.getBacklogItems(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

	/**
	 * Runs fetchMeta on a plain new thread, not one from a pool, and returns immediately. It is
	 * called directly by getReleaseTrain, so the parameter annotations play no role here.
	 * requestId is read from the original request body inside the thread.
	 */
	public void sendLazyBoards(@PathVariable("id") String id, String workFlowId, Map<String, Object> responseJson,
			@RequestBody Map<String,Object> request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				releaseTrainService.fetchMeta(responseJson, id, workFlowId, (String)request.get("requestId"));
			}
		}).start();
	}
	
	@RequestMapping(value = "/backlog/backlogItemChildren", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getBacklogItemChildren(@RequestBody String request) {

		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			// releaseTrainId is read from the body and passed to the children fetch along with the
			// whole body.
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Map<String, Object> responseJson = null;
			responseJson = itemFetchService.getBacklogItemsChildren(releaseTrainId, requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/backlog/backlogItemChildrenCounts", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<BacklogItemChildrenCountsResponseDTO> getBacklogItemChildrenCounts(
	        @RequestBody BacklogItemChildrenCountsRequestDTO requestDTO) {

	    try {
	        Map<String, Object> countsMap = itemFetchService.getBacklogItemsChildrenCounts(
	                requestDTO.getReleaseTrainId(),
	                requestDTO.getItemIds(),
					requestDTO.getIterationPathDates(),
					requestDTO.getDatePreference(),
					requestDTO.getBoardId(),
					requestDTO.getAlmAccountType(),
					requestDTO.getTfsIterationMap()
	        );
	        BacklogItemChildrenCountsResponseDTO responseDTO = new BacklogItemChildrenCountsResponseDTO(
	                (Map<String, Object>) countsMap.get("counts")
	        );
	        return new ResponseEntity<>(responseDTO, HttpStatus.OK);
	    } catch (Exception e) {
	        LOGGER.error(StringUtils.getTraceString(e));
	        return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
	    }
	}
	
	@RequestMapping(value = "/backlog/backlogGroupItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> backlogGroupItems(@RequestBody String request) {

		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Map<String, Object> responseJson = null;
			responseJson = itemFetchService.getBacklogGroupItems(releaseTrainId, requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/{id}/teamConfiguration", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getReleaseTrainTeams(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.getReleaseTrainTeams(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/kanban/save/fields/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveKanbanWidgetFields(@PathVariable("id") String id,
			@RequestBody List<Map<String, Object>> fields) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.saveKanbanWidgetFields(id, fields);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/kanban/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveKanbanBoard(@RequestBody Board board) {
		try {
			Map<String, Object> responseJson = null;
			
			responseJson = releaseTrainService.saveBoard(board);
			Board savedBoard = (Board) responseJson.get("board");
			
			if (savedBoard.getViewType().equals(Board.EnumBoardType.KANBAN.toString())) {
				// The three lanes differ only in name and in index 0, 1 and 2, which sets their
				// order. Each starts with two columns, a WIP limit of 0 and manual sorting.
				List<Lane> lanes = new ArrayList<Lane>();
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
				
				//Add 3 default lanes
				releaseTrainService.saveAllLanes(lanes);
			}
			if(savedBoard.getViewType().equals(Board.EnumBoardType.ROADMAP.toString())) {
				// Seeds the roadmap board with its default section.
				roadmapSectionService.createDefaultSection(savedBoard.getId());
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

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
	
	@RequestMapping(value = "/board/settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTimelineVisiblePiBoards( @RequestBody String request) {
		try {			
			Map<String, Object> responseJson = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(request, T.getType());
			// Passes the parsed body to updateBoardSettings and returns the map it gives back.
			responseJson = releaseTrainService.updateBoardSettings(reqbody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/roadmap/settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateRoadmapSettings( @RequestBody String request) {
		try {			
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(request, T.getType());
			// Updates roadmap settings and, on success, answers 200 with no body.
			releaseTrainService.updateRoadmapSettings(reqbody);
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/board/kanbanMappingOrder", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> kanbanMappingOrder(@RequestBody String payload) {
		try {
			Map<String, Object> responseJson = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			// Saves the kanban mapping order; unlike its neighbours, a failure answers 500 rather
			// than 400.
			responseJson = releaseTrainService.kanbanMappingOrder(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/kanban/board/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBoard(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			
			Gson g = new Gson();
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			
			HashMap<String, Object> reqbody = g.fromJson(request, T.getType());
			
			String lanesJSON = (String) reqbody.get("lanes");
			String boardJSON = (String) reqbody.get("board");
			String boardId = (String) reqbody.get("boardId");
			String deletedLanesJSON = (String) reqbody.get("deletedLanes");
			// enableMapping is read as a Boolean, and a missing value is stored as null.
			Boolean enableMapping = (Boolean) reqbody.get("enableMapping");
			
			TypeToken<Collection<String>> A = new TypeToken<Collection<String>>(){};
			Collection<String> deletedLanes = gson.fromJson(deletedLanesJSON, A.getType());
			
			TypeToken<Board> B = new TypeToken<Board>() {
			};
			Board board = (Board) gson.fromJson(boardJSON, B.getType());
			
			// Update the boardFromDB
			if (PropertyValidator.isValid(boardId)) {
				// The same string is passed as both id and key, so boardId may hold either.
				Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(boardId, boardId); 
				boardFromDb.setEnableMapping(enableMapping);
				boardRepository.save(boardFromDb);
			}
			
			// Update the board name
			if (PropertyValidator.isValid(board)) {
				// The stored board is looked up by the submitted board's id or key. Only the name,
				// backlog column title and filter criteria are copied onto it, so other fields of
				// the submitted board are ignored.
				Board boardFromDb = boardRepository.findByIdOrKeyOrderByNameAsc(board.getId(), board.getKey());
				
				boardFromDb.setName(board.getName());
				boardFromDb.setBacklogColumnTitle(board.getBacklogColumnTitle());
				
				if(PropertyValidator.isValid(board.getFilterCriteria())) {
					// A filter criteria id of 0 clears the board's filter, and any other criteria
					// replaces it. When the submitted board has no criteria, the stored filter is
					// kept.
					if(board.getFilterCriteria().getId().equals("0")) {
						boardFromDb.setFilterCriteria(null);
					} else {
						boardFromDb.setFilterCriteria(board.getFilterCriteria());
					}
				}

				Board savedBoard = boardRepository.save(boardFromDb);
				
				responseJson = new HashMap<>();
				responseJson.put("board", savedBoard);
			}

			TypeToken<Collection<Lane>> P = new TypeToken<Collection<Lane>>() {};
			// lanes is parsed only after the board update, so a bad lanes string fails the request
			// after the board changes have been saved.
			Collection<Lane> lanesCollection = gson.fromJson(lanesJSON,P.getType());
			
			if (PropertyValidator.isValid(lanesCollection)) {
				// Collects the candidates for deletion: everything in deletedLanes plus every lane
				// whose items were moved into another lane.
				Set<String> lanesDifference = new HashSet<String>();
				if (PropertyValidator.isValid(deletedLanes)) {
					lanesDifference.addAll(deletedLanes);
				}
				for(Lane lane: lanesCollection) {
					//Handle Move Action
					if(PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
						//Move the items to the respective columns or delete them
						responseJson = releaseTrainService.moveItemsToParentLane(lane.getId(),lane.getReceiveItemsFromLanes());
						// Each source lane of a move becomes a deletion candidate. The move's
						// returned map replaces responseJson, so with several moves the response
						// is the last move's result rather than the board.
						for (String laneId: lane.getReceiveItemsFromLanes()){
							lanesDifference.add(laneId);
						}
					}
					
				}
				//Delete the lanes whose ids are coming from FE 
				Set<String> allLaneIds = new HashSet<String>();
				lanesCollection.forEach(lane->{
					allLaneIds.add(lane.getId());
				});
				
				// Lanes still present in the submission are kept. Example: deletedLanes [A], lane
				// X receiving from [B], and submitted lanes X and B give candidates {A, B} minus
				// {X, B}, so only A is deleted.
				Set<String> laneIdsToBeDeleted =  Sets.difference(lanesDifference, allLaneIds);
				if (PropertyValidator.isValid(laneIdsToBeDeleted)) {
					releaseTrainService.deleteLanes(laneIdsToBeDeleted);
				} else {
					// When nothing is left to delete, each move is issued through
					// moveItemsToParentLane once more.
					for(Lane lane: lanesCollection) {
						//Handle Move Action
						if(PropertyValidator.isValid(lane.getReceiveItemsFromLanes())) {
							releaseTrainService.moveItemsToParentLane(lane.getId(),lane.getReceiveItemsFromLanes());
						}
					}
				}
				
				//Save the modified and new Lanes
				releaseTrainService.saveAllLanes(lanesCollection);
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/kanban/lane/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBoardLane(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			
			String id = (String)reqbody.get("id");
			String name = (String)reqbody.get("name");
			String boardId = (String)reqbody.get("boardId");
			String orientation = (String)reqbody.get("orientation");
			Double index = (Double)reqbody.get("index");
			String split = reqbody.get("split") != null ?(String)reqbody.get("split") : null;
			Double columns = (Double) reqbody.get("columns");
			Double level = (Double) reqbody.get("level");
			Double minColumns = (Double)reqbody.get("minColumns");
			String parentLaneId = reqbody.get("parentLaneId") != null ?(String)reqbody.get("parentLaneId") : null;
			// criteria may arrive as a JSON string or as an object. An object is turned back into
			// a JSON tree first, so both forms parse into Criteria the same way, and a missing
			// criteria parses to null.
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
			
			// Update the board lane
			responseJson = releaseTrainService.saveLane(lane);
			
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item-parent/{artId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> loadItem(
			@PathVariable("artId") String artId, @RequestBody BacklogItem backlogItem) {
		try {
			BacklogItem item = backlogItemRepository.findById(backlogItem.getId());
			
			if (PropertyValidator.isValid(item) && item.getParentRelationMap() != null && item.getParentRelationMap().get(artId) != null) { 
				BaseItemLink link = item.getParentRelationMap().get(artId).iterator().next();
				
				if (link.getBacklogItemId() != null) {
					// The parent is loaded by the link's backlog item id after converting it to
					// text.
					return new ResponseEntity<>( backlogItemRepository.findById(String.valueOf(link.getBacklogItemId())), HttpStatus.OK); 
				}
			} 
			
			return new ResponseEntity<>(null, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping("/item/move")
	@ResponseBody
	public ResponseEntity<Object> saveItemDrag(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			Gson gson = new Gson();
			
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			
			responseJson = itemOperationsService.moveKanbanItem(reqbody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PutMapping("/item/update-field")
	ResponseEntity<Object> updateItemField(@RequestBody RTItemsOperationsDTO rtItemsOperationsDTO ) {
		try {
			BacklogItem responseJson = null;
			responseJson = itemOperationsService.updateItemField(rtItemsOperationsDTO);
			
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/item/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeItem(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			
			String itemId = (String)reqbody.get("itemId");
			String laneId = (String)reqbody.get("laneId");
			String kanbanId = (String)reqbody.get("kanbanId");
			Double sequence = (Double)reqbody.get("sequence");
			
			responseJson = itemOperationsService.removeKanbanLaneFromItem(itemId, laneId, kanbanId, sequence);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/item/removeFromBoard", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeFromBoard(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			
			String itemId = (String)reqbody.get("itemId");
			List<String> boardsToRemove = (List<String>)reqbody.get("boardsToRemove");
			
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
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			Map<String, Object> responseJson = null;
			responseJson = itemFetchService.searchBacklogItems(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/item/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBacklogItem(@RequestBody String payload) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			Map<String, Object> responseJson = null;
			responseJson = itemOperationsService.saveItem(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/milestone/bulkArchive", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archiveMilestones(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String syncId = (String) requestBody.get("syncId");
		Map<String, Object> result = itemOperationsService.archieveMilestone(requestBody);
		onBackgroundTaskCompleted(result, syncId, "ArchiveItemsCompleted");

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/bulkArchieve", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> archieveBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				Map<String, Object> result = itemOperationsService.archieveBacklogItems(requestBody);
				onBackgroundTaskCompleted(result, syncId, "ArchiveItemsCompleted");
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteBacklogItems(
			@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		// Deletion runs on a new thread. Success and failure both send DeleteItemCompleted, the
		// failure carrying success false and the exception under error, so the client always gets
		// an event.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				try {
					Map<String, Object> result = itemOperationsService.deleteItem(requestBody);
					onBackgroundTaskCompleted(result, syncId, "DeleteItemCompleted");
				} catch (Exception error) {
					HashMap<String, Object> result = new HashMap<>();
					result.put("success", false);
					result.put("error", error);
					onBackgroundTaskCompleted(result, syncId, "DeleteItemCompleted");
				}
			}
		}).start();
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/save-jira-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveJiraFilter(@RequestBody ResyncParamsVO param) {
		try {
			Gson gson = new Gson();
			param.filter = gson.fromJson(param.filterStr, JiraFilter.class);
			Map<String, Object> responseJson = null;
			releaseTrainService.saveJiraFilter(param);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					releaseTrainService.fetchJiraItems(param);
				}
			}).start();
			return new ResponseEntity<>(responseJson, HttpStatus.OK);			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/load-tfs-projects/{almId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> loadTfsProjects(@PathVariable("almId") String almId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String tfsProjects = releaseTrainService.loadTfsProjects(almId);
			
			responseJson.put("tfsProjects", tfsProjects);
			responseJson.put("success", true);
			
		} catch (BradevanJiraException e2) {
			LOGGER.error(StringUtils.getTraceString(e2));
			responseJson.put("success", false);
			responseJson.put("almError", e2);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/link-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkTfsProjects(@RequestBody String payload) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String tfsProjectId = (String) requestBody.get("tfsProjectId");
		String metaMap = (String) requestBody.get("metaMap");
		String syncId = (String) requestBody.get("syncId");
		String almId = (String) requestBody.get("almId");
		String releaseTrainKey = (String) requestBody.get("releaseTrainKey");

		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> result = releaseTrainService.linkTfsProject(tfsProjectId, almId, metaMap, syncId,
						releaseTrainKey);
				onBackgroundTaskCompleted(result, syncId, "LinkTFSProjectCompleted");
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/resync-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsProjects(@RequestBody String payload) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String syncId = (String) requestBody.get("syncId");

		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService.resyncTfsProject(requestBody);
					onBackgroundTaskCompleted(result, syncId, "ResyncTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/delete-tfs-project", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteTfsProjects(@RequestBody String payload) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String tfsProjectId = (String) requestBody.get("tfsProjectId");
		String metaMap = (String) requestBody.get("metaMap");
		String syncId = (String) requestBody.get("syncId");
		String almId = (String) requestBody.get("almId");
		String workspaceKey = (String) requestBody.get("workspaceKey");
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> result = releaseTrainService.deleteTfsProject(tfsProjectId, almId, metaMap, syncId, workspaceKey);
					onBackgroundTaskCompleted(result, syncId, "DeleteTFSProjectCompleted");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/enableLocalProjectSettings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableLocalProjectSettings(
			@RequestBody String payload) {
		// Passes the parsed body to enableLocalProjectSettings and returns its map.
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.enableLocalProjectSettings(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody String payload) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String almId = (String) requestBody.get("almId");
		String metaMap = (String) requestBody.get("metaMap");
		String filterId = (String) requestBody.get("filterId");
		String syncId = (String) requestBody.get("syncId");
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		
		try {
			
			Map<String, Object> result = releaseTrainService.deleteFilters(filterId, releaseTrainId, almId, null);	
			return new ResponseEntity<>(result, HttpStatus.OK);			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}

	}
	
	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSaveTfsFilter(@RequestBody String payload) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		String itemIdsStr = (String) requestBody.get("itemIds");
		String almId = (String) requestBody.get("almId");
		String metaMap = (String) requestBody.get("metaMap");
		String filterJson = (String) requestBody.get("filter");
		String syncId = (String) requestBody.get("syncId");
		String releaseTrainId = (String) requestBody.get("releaseTrainId");		
		String backlogLevelStr = (String) requestBody.get("backlogLevel");

		new Thread(new Runnable() {
			public void run() {
				ObjectMapper mapper = new ObjectMapper();

				TFSFilter filter = null;
				try {
					filter = mapper.readValue(filterJson, TFSFilter.class);
				} catch (JsonParseException e) {
				} catch (JsonMappingException e) {
				} catch (IOException e) {
				}

				if (PropertyValidator.isValid(filter)) {
		
					HashMap<String, Object> otherParams = new HashMap<String, Object>();
					otherParams.put("backlogLevel", backlogLevelStr);

					// itemIds is a comma-separated string, and the split also trims spaces around
					// the commas, so 'a, b ,c' becomes [a, b, c]. backlogLevel travels inside
					// otherParams as its original string.
					releaseTrainService.fetchAndSyncTfsFilters(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), filter, releaseTrainId, almId, otherParams);
					Map<String, Object> emptyMap = new HashMap<>();
					onBackgroundTaskCompleted(emptyMap, syncId, "FetchTfsFilterCompleted");
				}
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/resync-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsItems(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		new Thread(new Runnable() {
			public void run() {
				String syncId = (String) requestBody.get("syncId");
				Map<String, Object> result = releaseTrainService.resyncTfsItems(requestBody);
				onBackgroundTaskCompleted(result, syncId, "ResyncTfsItemsCompleted");
			}
		}).start();

		return new ResponseEntity<>(responseJson, HttpStatus.OK);

	}
	
	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addExistingTfsItems(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> result = releaseTrainService.addExistingTfsItems(requestBody);
				String syncId = (String) requestBody.get("syncId");
				onBackgroundTaskCompleted(result, syncId, "AddExistingTfsItemsCompleted");
			}
		}).start();
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Serializes result with Jackson and wraps it in a push envelope whose metaMap carries the
	 * event name and syncId. A syncId of the form syncId#requestId is split: abc#r1 sends syncId
	 * abc and stores the message as a completed PushResponse under r1 for polling. Without a '#',
	 * the message goes out through PushSender instead. On a JSON or serialization error, the error
	 * is logged and nothing is sent.
	 */
	private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String content = mapper.writeValueAsString(result);

			String requestId = null;

			if (PropertyValidator.isValid(syncId)) {
				if (syncId.contains("#")) {
					// Only the first two parts are used, so abc#r1#x still gives abc and r1.
					String[] syncIdArray = syncId.split("#");
					syncId = syncIdArray[0];
					requestId = syncIdArray[1];
				}
			}

			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Auto");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			pushJson.put("requestParam", content);
			// metaMap is itself a JSON string nested inside the envelope, not an object.
			pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"syncId\":\"" + syncId + "\"}");
			String pushJsonStr = pushJson.toString();

			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJsonStr);
			} else {
				pushResponseRepository.save(new PushResponse(requestId, pushJsonStr, true));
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
        try {
            Map<String, Object> responseJson = null;
            responseJson = releaseTrainService.getAlmAccounts();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/link/almAccount", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkAlmAccount(@RequestBody String request) {
		try {
			Map<String, Object> responseJson = null;
			responseJson = releaseTrainService.linkAlmAccount(request);
			AlmAccount almAccount = (AlmAccount) responseJson.get("linkAlmAccount");
			if (PropertyValidator.isValid(almAccount)) {
				if (almAccount.getType().equalsIgnoreCase("Jira")) {
					responseJson.put("linkedJiraProjects",releaseTrainService.fetchLinkedJiraProjects(almAccount));
				}else {
					responseJson.put("linkedTfsProjects",
							releaseTrainService.fetchLinkedTfsProjects(almAccount.getId(),
									(String) responseJson.get("releaseTrainKey")));
				}
			}

			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save/alm-hierarchy", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveALMHierarchy(@RequestBody BacklogHierarchy backlogHierarchy) { 
        try {
            Map<String, Object> responseJson = new HashMap<>();
            // Returns the saved hierarchy under backlogHierarchy.
            responseJson.put("backlogHierarchy",releaseTrainService.saveALMHierarchy(backlogHierarchy));
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) { 
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/fetch/hierarchies", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getHierarchies() { 
        try {
        	Map<String, Object> responseJson = new HashMap<>();
        	// Loads all hierarchies, lets the service build a meta map from them, and adds the
        	// list itself to that map under list.
        	List<BacklogHierarchy> backlogHierarchyList = releaseTrainService.getBacklogHierarchies();
        	responseJson = releaseTrainService.createHierarchyMeta(backlogHierarchyList);
        	responseJson.put("list", backlogHierarchyList);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) { 
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/can-delete-level", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> checkLevelDeletion(@RequestBody String payload) {
		try {
			Map<String, Object> responseJson = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			// Asks the service whether the hierarchy level described in the body can be deleted.
			responseJson = releaseTrainService.checkLevelDeletion(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/get/tfsProcess/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getTfsProcess(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			// Returns the TFS process for the id in the path.
			responseJson = releaseTrainService.getTfsProcess(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get/tfsProcess/workItemTypes", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTfsProcessWorkItemTypes(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// Passes the raw body to the service, which parses it itself.
			responseJson = releaseTrainService.getTfsProcessWorkItemType(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get/tfsFields/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getTfsFields(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			// Lists all TFS fields for the ALM account in the path.
			responseJson = releaseTrainService.getAllTFSFields(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save/tfsField/{id}/{releaseTrainId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveTfsField(@PathVariable("id")String id ,@PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// Saves TFS field settings for an ALM account and release train from a map body.
			responseJson = releaseTrainService.saveTfsFields(id, releaseTrainId, requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get/jiraFields/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getJiraFields( @PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = null;
			// Lists all Jira fields for the ALM account in the path.
			responseJson = releaseTrainService.getAllJiraFields(id);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save/jiraFields/{almId}/{releaseTrainId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveJiraFields( @PathVariable("almId") String id, @PathVariable("releaseTrainId") String releaseTrainId, @RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// The path's almId is bound to the parameter named id and passed to savejiraFields
			// with the release train id.
			responseJson = releaseTrainService.savejiraFields(id,releaseTrainId, requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/save/jiraProject", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// Saves a Jira project from the raw body, which the service parses.
			responseJson = releaseTrainService.saveJiraProject(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/remove/jiraProject", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeJiraProjects(@RequestBody String requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// Removes a Jira project described by the raw body.
			responseJson = releaseTrainService.removeJiraProject(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/resync-jira-items", method = RequestMethod.POST)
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
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/get/jira-meta", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJiraMeta(@RequestBody String requestBody) {
	  try {
	    Map<String, Object> responseJson = null;
	    // On failure, the exception object itself is returned as the 400 body.
	    responseJson = releaseTrainService.getJiraMeta(requestBody);
	    return new ResponseEntity<>(responseJson, HttpStatus.OK);
	  } catch (Exception e) {
	    LOGGER.error(StringUtils.getTraceString(e));
	    return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
	  }
	}
	
	@RequestMapping(value = "/link-jira-projects/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinkedJiraProjects(@PathVariable("id") String id) {
		try {
			Map<String, Object> responseJson = new HashMap<String, Object>();
			// Wraps the id in a new AlmAccount so it can call the same lookup that linkAlmAccount
			// uses.
			responseJson.put("linkedJiraProjects",releaseTrainService.fetchLinkedJiraProjects(new AlmAccount(id)));
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	} 
	
	@RequestMapping(value = "/add-existing-jira-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> AddExistingJiraItems( @RequestBody ResyncParamsVO param,
			@RequestParam("boardId") String boardId) {
		try {
			Map<String, Object> responseJson = null;
			boolean isFetch = true;
			if (PropertyValidator.isValid(param.itemIds)) {
				responseJson = releaseTrainService.searchExistingBackLogJiraItems(param.itemIds,
						param.almConfigurations.getAlmAccount().getId(), param.releaseTrainId);
				isFetch = (boolean) responseJson.get("success");
			}

			if (isFetch) {
				itemOperationsService.linkMultipleInJira(param);
				Collection<BacklogItem> backlogItems = releaseTrainService.fetchJiraItems(param);
				if (PropertyValidator.isValid(boardId)) {
					releaseTrainService.linkJiraBacklogItemsToBoard(boardId, param.releaseTrainId, backlogItems,
							param.itemIds, param.almConfigurations.getAlmAccount().getId());
				}
			}
			return new ResponseEntity<>(responseJson, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/search/kendis-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchKendisItems(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeParentId = (String) requestBody.get("excludeParentId");
			
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			List<BacklogItem> items = releaseTrainService.searchKendisOnlyItems(searchQuery, releaseTrainId, hierarchyLevel, excludeParentId);
			
			responseJson.put("success", true);
			responseJson.put("items", items);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error("Error searching Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching items");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value = "/add-existing-kendis-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addExistingKendisItems(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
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
			
			if (!PropertyValidator.isValid(itemIds)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item IDs are required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			Map<String, Object> result = releaseTrainService.addExistingKendisItems(itemIds, releaseTrainId, parentId, boardId, backlogLevel);
			
			responseJson.put("success", true);
			responseJson.put("items", result.get("items"));
			responseJson.put("message", "Items added successfully");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error("Error adding existing Kendis items: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding items");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value = "/search/potential-parents", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchPotentialParents(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String searchQuery = (String) requestBody.get("searchQuery");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			Integer hierarchyLevel = (Integer) requestBody.get("hierarchyLevel");
			String excludeItemId = (String) requestBody.get("excludeItemId");
			
			if (!PropertyValidator.isValid(searchQuery) || searchQuery.trim().isEmpty()) {
				responseJson.put("success", false);
				responseJson.put("message", "Search query is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			List<BacklogItem> items = releaseTrainService.searchPotentialParents(searchQuery, releaseTrainId, hierarchyLevel, excludeItemId);
			
			responseJson.put("success", true);
			responseJson.put("items", items);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error("Error searching potential parents: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while searching potential parents");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value = "/add-parent-to-item", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addParentToItem(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String itemId = (String) requestBody.get("itemId");
			String parentId = (String) requestBody.get("parentId");
			String releaseTrainId = (String) requestBody.get("releaseTrainId");
			
			if (!PropertyValidator.isValid(itemId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Item ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			if (!PropertyValidator.isValid(parentId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Parent ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			if (!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Release train ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
			Map<String, Object> result = releaseTrainService.addParentToItem(itemId, parentId, releaseTrainId);
			
			responseJson.put("success", true);
			responseJson.put("item", result.get("item"));
			responseJson.put("parent", result.get("parent"));
			responseJson.put("message", "Parent added successfully");
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error("Error adding parent to item: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding parent");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value = "/compatible-collections", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getCompatibleCollections(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String currentReleaseTrainId = (String) requestBody.get("currentReleaseTrainId");
			
			if (!PropertyValidator.isValid(currentReleaseTrainId)) {
				responseJson.put("success", false);
				responseJson.put("message", "Current release train ID is required");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			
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
	
	@RequestMapping(value = "/add-item-to-collection", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> addItemToCollection(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String itemId = (String) requestBody.get("itemId");
			String sourceReleaseTrainId = (String) requestBody.get("sourceReleaseTrainId");
			String targetReleaseTrainId = (String) requestBody.get("targetReleaseTrainId");
			Boolean addWithHierarchy = (Boolean) requestBody.get("addWithHierarchy");
			
			if (!PropertyValidator.isValid(itemId)) {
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
			
			if (addWithHierarchy == null) {
				addWithHierarchy = false;
			}
			
			Map<String, Object> result = releaseTrainService.addItemToCollection(itemId, sourceReleaseTrainId, targetReleaseTrainId, addWithHierarchy);
			
			return new ResponseEntity<>(result, HttpStatus.OK);
			
		} catch (Exception e) {
			LOGGER.error("Error adding item to collection: ", e);
			responseJson.put("success", false);
			responseJson.put("message", "Error occurred while adding item");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/criteria/filters/save", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveCriteriaFilter(@RequestBody FilterCriteria filterCriteria) {
		try {
			Map<String, Object> responseJson = null;
			// Saves a filter criteria bound from the body.
			responseJson = releaseTrainService.saveFilterCriteria(filterCriteria);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/delete/criteria", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteCriteria(@RequestBody HashMap<String, Object> requestBody) {
		try {
			Map<String, Object> responseJson = null;
			// Deletes the criteria described by the map body.
			responseJson = releaseTrainService.deleteCriteria(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/solution-board-workspaces", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWorkSpacesForSolutionBoard(@RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			ArrayList<WorkSpace> responseJson = null;
			// Returns the workspaces available to a solution board as a plain list rather than a
			// map.
			responseJson = releaseTrainService.getWorkSpacesForSolutionBoard(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/release-trains", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAllReleaseTrains(@RequestBody String request) {
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = null;
			// Lists release trains matching the parsed body.
			responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/releaseTrainsWithSameHeirarchy", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getreleaseTrainsWithSameHeirarchy(@RequestBody String request){
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(request, T.getType());
			Map<String, Object> responseJson = null;
			// Uses the same service call and body handling as /release-trains.
			responseJson = releaseTrainService.getAllReleaseTrains(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value = "/ignorelist/add", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> releaseTrainIgnoreListAdd(@RequestBody String payload) {
	
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
	
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		String itemTfsId = (String) requestBody.get("itemTfsId");
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			result = releaseTrainService.releaseTrainIgnoreListAdd( releaseTrainId, itemTfsId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<>(result, HttpStatus.OK);			

	}
	
	@RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> releaseTrainIgnoreListRemove(@RequestBody String payload) {
	
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
	
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		String itemTfsId = (String) requestBody.get("itemTfsId");
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			result = releaseTrainService.releaseTrainIgnoreListRemove( releaseTrainId, itemTfsId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<>(result, HttpStatus.OK);			

	}

	@RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> releaseTrainIgnoreListClear(@RequestBody String payload) {
	
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
	
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			result = releaseTrainService.releaseTrainIgnoreListClear( releaseTrainId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<>(result, HttpStatus.OK);			

	}

	
	@RequestMapping(value = "/archive/workspace/{archive}/{workspaceId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> archiveWorspace(@PathVariable("archive") Boolean archive ,@PathVariable("workspaceId") String workspaceId) {
		try {
            Map<String, Object> responseJson = releaseTrainService.archiveWorkspace(workspaceId, archive);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
	}

	@RequestMapping(value = "/getAllBackLogItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getItemsByBoardItem() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		List<BacklogItem> backlogItems = backlogItemRepository.findAll();
		new ArrayList<>();		
		ArrayList<Item> stories = new ArrayList<Item>();

		responseJson.put("stories", stories);
		responseJson.put("features", backlogItems);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-query-backlog-items/{queryText}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getQueryBacklogItems(@PathVariable("queryText") String queryText) {
        try {
            Map<String, Object> responseJson = null;
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/get/workspace-meta/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getWorkSpaceMeta(@PathVariable("id") String workspaceId) {
        try {
            Map<String, Object> responseJson = null;
            // Returns metadata for the workspace in the path.
            responseJson = releaseTrainService.getWorkpaceMeta(workspaceId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/get/roles-permissions", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getRolesPermissions(@RequestBody String payload) {
        try {
        	Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			Map<String, Object> responseJson = null;
			// Returns role and permission metadata for the context described in the body.
			responseJson = releaseTrainService.getRolesAndPermissionMeta(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/get/workspace-module/{type}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getWorkspaceModule(@PathVariable("type") String type) {
        try {
            Map<String, Object> responseJson = null;
            // Returns the workspace module for the type in the path.
            responseJson = releaseTrainService.getWorkspaceModule(type);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/sort/art", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> sortART(@RequestBody String payload) {
        try {
            Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			
            Map<String, Object> responseJson = null;
            // Saves an ART ordering from the parsed body.
            responseJson = releaseTrainService.sortArt(requestBody);
            
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/filters/validate/linking", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> validateFilterLinking(@RequestBody FilterCriteria filterCriteria) {
        try {
        	Map<String, Object> responseJson = null;
			// Checks whether the filter criteria may be linked and returns the service's verdict.
			responseJson = releaseTrainService.validateFiltersLinking(filterCriteria);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/getAllReleaseTrainsByWsType/{workspaceTypeId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getAllReleaseTrainsByWsType(@PathVariable("workspaceTypeId") String workspaceTypeId) {
        try {
            Map<String, Object> responseJson = null;
            // Lists release trains of one workspace type.
            responseJson = releaseTrainService.getAllReleaseTrainsByWsType(workspaceTypeId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/getAllWorkSpaceTypes", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getAllWorkSpaceTypes() {
        try {
            Map<String, Object> responseJson = null;
            // Lists all workspace types.
            responseJson = releaseTrainService.getAllWorkSpaceTypes();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
    
    @RequestMapping(value = "/release-trains-without-pi", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getReleaseTrainsWithoutPIs() {
		try {
			 Map<String, Object> responseJson = null;
			 // Lists release trains that have no PIs.
			 responseJson = releaseTrainService.getAllReleaseTrainsWithoutPIs();
			 return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
    	catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
	}

    @RequestMapping(value = "/workspace/add-site/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> addSiteInWorkspace(@PathVariable("id") String workspaceId, @RequestBody PiSite site) {
		try {
			 Map<String, Object> responseJson = null;
			 // Adds a PI site, bound from the body, to the workspace in the path.
			 responseJson = releaseTrainService.addSiteInWorkspace(workspaceId, site);
			 return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
    	catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
	}

    @RequestMapping(value = "/workspace/remove-site/{id}/{siteId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Object> removeSiteFromWorkspace(@PathVariable("id") String workspaceId, @PathVariable("siteId") String siteId) {
		try {
			 Map<String, Object> responseJson = null;
			 // Removes a site from the workspace; this is the only DELETE mapping in this
			 // controller.
			 responseJson = releaseTrainService.removeSiteFromWorkspace(workspaceId, siteId);
			 return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
    	catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
	}

    @RequestMapping(value = "/get-items-statuses", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsStatuses(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            // Computes completion for a batch of items from the parsed body.
            responseJson = itemFetchService.getBatchItemsCompletion(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/milestones/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveMilestone(@RequestBody String payload) {
        try {
            Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            // Saves a milestone; a failure answers 500 rather than 400.
            responseJson = itemOperationsService.saveMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/get-milestones-linked-with-pi/{boardId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getMilestonesLinkedWithPi(@PathVariable("boardId") String boardId) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Returns milestones linked to a PI board; any failure answers 400 with no body.
            responseJson = releaseTrainService.getMilestonesLinkedToPiBoard(boardId);
        } catch (Exception e) {
            responseJson.put("kendisError", e);
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/link-pi-items-with-milestones", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkPiItemsWithMilestones(@RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Links PI items to milestones. On failure the exception goes back under its own error
            // key with 500, and the milestone endpoints below follow the same rule.
            responseJson = releaseTrainService.linkPiItemsWithMilestones(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/getMilestonesStatuses")
    @ResponseBody
    public ResponseEntity<Object> getMilestonesStatuses() {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Returns the milestone statuses.
            responseJson = releaseTrainService.getMilestonesStatuses();
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/fetch-pi-items-linked-with-milestone", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchPiItemsLinkedWithMilestone(@RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Returns PI items linked to a milestone given in the body.
            responseJson = releaseTrainService.fetchPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/unlink-pi-items-linked-with-milestone", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> unlinkPiItemsLinkedWithMilestone(@RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Unlinks PI items from a milestone.
            responseJson = releaseTrainService.unlinkPiItemsLinkedWithMilestone(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/delete-milestone-from-pi", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteMilestoneFromPi(@RequestBody Map<String, Object> requestBody) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            // Removes a milestone from a PI.
            responseJson = releaseTrainService.deleteMilestoneFromPi(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/backlog-item/get-attached-release-trains", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchAttachedReleaseTrains(@RequestBody String payload) {
        try {
        	Map<String, Object> responseJson = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            // Returns the release trains a backlog item is attached to; a failure answers 500.
            responseJson = itemOperationsService.fetchAttachedReleaseTrains(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/searchFromALM", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchFromALM(@RequestBody String payload) {
    	Map<String, Object> responseJson = null;
        try {
        	Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            // Searches the linked ALM with the options in the parsed body.
            responseJson = releaseTrainService.searchFromALM(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/gc/save", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveGroupConfig(@RequestBody GroupConfig groupConfig) {
    	Map<String, Object> responseJson = null;
        try {
            // Saves a group configuration bound from the body.
            responseJson = releaseTrainService.saveGroupConfig(groupConfig);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/gc/delete", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteGroupConfig(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            // Deletes the group configuration described by the body.
            responseJson = releaseTrainService.deleteGroupConfig(requestBody);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/get/items-by-ids", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsByIds(@RequestBody Map<String, Object> requestJson) {
        Map<String, Object> responseJson = new HashMap<>();
        try {
            List<String> itemIds = (List<String>) requestJson.get("itemIds");
            // itemIds is bound by Jackson as a list, and the fetched items go back under items.
            responseJson.put("items", itemFetchService.fetchBacklogItemsByIds(itemIds));
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

	@RequestMapping(value = "/unlink-item-from-timeline", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unlinkItemFromTimeline(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			// Unlinks a backlog item from a timeline as described by the body.
			responseJson = releaseTrainService.unlinkBacklogItemFromTimeline(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save-milestone-date-history-tag", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveMilestoneDateHistoryTag(@RequestBody String payload) {
		Map<String, Object> responseJson = null;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			// Saves date-history tags for a milestone.
			responseJson = releaseTrainService.saveMilestoneDateHistoryTags(requestBody);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/batches/calculate-completion", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> calculateBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletion(requestBody);
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                	LOGGER.error(StringUtils.getTraceString(e));
                }

                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	@RequestMapping(value = "/batches/calculate-bulk-completion", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> calculateBulkBatchCompletion(@RequestBody String payload) {
        Map<String, Object> responseJson = null;
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Callable<Void> task = () -> {
                try {
                    String syncId = (String) requestBody.get("syncId");
                    Map<String, Object> result = batchesCalculationService.calculateBatchCompletionInBulk(requestBody);
                    onBackgroundTaskCompleted(result, syncId, "CompletionCalculationCompleted");
                } catch (Exception e) {
                	LOGGER.error(StringUtils.getTraceString(e));
                }

                return null;
            };

            executorService.submit(task);
            executorService.shutdown();

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
        }
    }
	
	/**
     * Searches collections for the current user's tenant.
     */
    @RequestMapping(value = "/searchCollections", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchCollections(@RequestBody HashMap<String, Object> reqbody) {
        
        try {
        	SecureUser secureUser = UserContextUtil.getUserContext();
        	// The tenant comes from the security context map; String.valueOf turns a missing entry
        	// into the text null instead of failing.
        	String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

            String searchQuery = (String) reqbody.get("query");

            Map<String, Object> result = releaseTrainService.searchCollections(searchQuery, tenant);

            // The service's success flag chooses between 200 and 500. A missing flag unboxes null
            // and lands in the catch, which also answers 500.
            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            LOGGER.error("Error in searchCollections controller: ", StringUtils.getTraceString(e));
            HashMap<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Resolves the groupId for an item moving to a target state.
     */
    @RequestMapping(value = "/resolve-group-id-for-transition", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resolveGroupIdForItemTransition(@RequestBody Map<String, String> request) {
        try {
            String itemId = request.get("itemId");
            String releaseTrainId = request.get("releaseTrainId");
            String targetState = request.get("targetState");
            String targetGroupBy = request.get("targetGroupBy");
			// boardId is optional and is passed on even when null; only the other four values are
			// required.
			String boardId = request.get("boardId");

            // Validate required parameters
            if (itemId == null || releaseTrainId == null || targetState == null || targetGroupBy == null) {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Missing required parameters: itemId, releaseTrainId, targetState, targetGroupBy");
                return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
            }

            // Call service method
            Map<String, Object> result = itemFetchService.resolveGroupIdForItemTransition(itemId, releaseTrainId, targetState, targetGroupBy, boardId);

            // Return response based on success/failure
            if ((Boolean) result.get("success")) {
                // When the service reports failure, the answer is 400 with the service map, so the
                // client still gets the service's message.
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
            }

        } catch (Exception e) {
            LOGGER.error("Error in resolveGroupIdForItemTransition controller: ", StringUtils.getTraceString(e));
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Internal server error: " + e.getMessage());
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
	
	@RequestMapping(value = "/{id}/links/data", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveLinksMeta(@PathVariable("id") String id, @RequestBody String payload) {
		Map<String, Object> responseJson = null;
		boolean status = false;
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
			status = releaseTrainService.saveLinksMeta(id, requestBody);
			return new ResponseEntity<>(status, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(status, HttpStatus.BAD_REQUEST);
		}
	}
}
