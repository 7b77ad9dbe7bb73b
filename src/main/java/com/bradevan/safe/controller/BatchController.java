/*
 * Serves the /batch HTTP endpoints for batches, which are stored as BaseItem documents, and for
 * the BaseItemLink records that tie them to items and to other base items. Most handlers read a
 * request map, delegate to BatchService and return its map with 200, or log the exception and
 * return it under an error key with 500. The link-editing handlers reconcile a batch's saved links
 * with the incoming ones, save new links first so they get ids, save the batch, then update the
 * batches list on each affected Item. filterExternalItems and filterExternalItemsPiBoard then call
 * setActiveBoardItems, a MongoTemplate search over the sessions' active boards, to refresh each
 * link's linkedItemById snapshot built by toSimpleObject.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.api.dto.BaseItemBulkItemsDTO;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AttachmentRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.AttachmentService;
import com.bradevan.safe.service.BatchService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.Attachment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/batch")
public class BatchController {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchController.class);

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	@Autowired
	private FieldsRepository fieldsRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private BatchService batchService;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private ItemRepository itemRepository;

	/**
	 * Used only by setActiveBoardItems, whose queries combine or-conditions over _id and
	 * originItemId with a match on the ids of referenced session boards.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private AttachmentService attachmentService;

	@Autowired
	private AttachmentRepository attachmentRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	/**
	 * Links every list of links in selectedItemsMap to every id in selectedBatchesIds through
	 * linkBackLogItemToBatch; the map keys are not read. With two map entries and three batches
	 * the service is called six times, and a failure in one call does not stop the others.
	 */
	@RequestMapping(value = "/copy-backlog-items-batches/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> copyItemLinks(@RequestBody Map<String, Object> requestMap,
			@PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			Gson gson = new Gson();
			// The untyped body holds selectedItemsMap as plain nested maps, so it is written back
			// to JSON and parsed with a TypeToken to obtain real BaseItemLink objects. A missing
			// key serialises to null, parses to null and makes the loop below throw, which the
			// outer catch turns into a 500.
			String json = gson.toJson(requestMap.get("selectedItemsMap"));
			Type type = new TypeToken<Map<String, List<BaseItemLink>>>() {
			}.getType();

			Map<String, List<BaseItemLink>> selectedItemsMap = gson.fromJson(json, type);
			List<String> failedBatchesIds = new ArrayList<>();
			// Unchecked cast: the body must carry a JSON array of strings here. If the key is
			// absent, the inner loop throws on the first map entry and the request ends with a
			// 500.
			List<String> selectedBatchesIds = (List<String>) requestMap.get("selectedBatchesIds");
			for (Map.Entry<String, List<BaseItemLink>> entry : selectedItemsMap.entrySet()) {
				List<BaseItemLink> links = entry.getValue();
				for (String batchId : selectedBatchesIds) {
					try {
						batchService.linkBackLogItemToBatch(links, batchId);
					} catch (Exception e) {
						LOGGER.error("Error while copying backlog items batchID " + batchId, StringUtils.getTraceString(e));
						failedBatchesIds.add(batchId);
					}

				}
			}
			// The status is 200 even when some batches failed, so callers must inspect
			// failedBatches to detect a partial result.
			response.put("failedBatches", failedBatchesIds);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while unlinking backlog item and batch", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The body maps a batch id to the links to remove from it. For each link, its baseItemId is
	 * unlinked from that batch.
	 */
	@RequestMapping(value = "/unlink-backlog-items-batches/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unlinkBackLogItemsMultiBatches(@RequestBody Map<String, List<BaseItemLink>> requestMap,
																 @PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {

			for (Map.Entry<String, List<BaseItemLink>> entry : requestMap.entrySet()) {
				String batchId = entry.getKey();
				List<BaseItemLink> links = entry.getValue();
				// Pairs are processed in map order. The first exception stops the rest and returns
				// 500, and this method does not undo the unlinks the service has already made.
				for (BaseItemLink link : links) {
					String backlogItemId = link.getBaseItemId();
					batchService.unlinkBackLogItemFromBatch(backlogItemId, batchId);
				}

			}

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while unlinking backlog item and batch", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Reads linkedBatchId, batchId and sequence as strings and passes them to the service. Absent
	 * keys arrive as null, and any non-string value makes the cast throw, which is reported as
	 * 500. The sequence is echoed back on success.
	 */
	@RequestMapping(value = "/update-linked-child-batches-sequence/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateLinkedChildBatchesSequence(@RequestBody Map<String, Object> requestMap,
																   @PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String linkedBatchId = (String) requestMap.get("linkedBatchId");
			String sequence = (String) requestMap.get("sequence");
			String batchId = (String) requestMap.get("batchId");
			batchService.updateLinkedBatchSequence(linkedBatchId, batchId, sequence);
			response.put("sequence", sequence);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while updating link sequence", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Same contract as the linked-batch variant, but for a batch's own sequence. A numeric
	 * sequence in the JSON body fails the String cast and yields a 500.
	 */
	@RequestMapping(value = "/update-batch-sequence/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateBatchSequence(@RequestBody Map<String, Object> requestMap,
													  @PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String batchId = (String) requestMap.get("batchId");
			String sequence = (String) requestMap.get("sequence");
			batchService.updateBatchSequence(batchId, sequence);
			response.put("sequence", sequence);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while updating link sequence", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Defaults when a flag is absent: tree and list views on, fields off, release train id empty.
	 * isObjectiveRelationView turns on whenever the key is present, even if its value is false.
	 */
	@RequestMapping(value = "/get-all-batches", method = RequestMethod.POST)
	public ResponseEntity<Object> loadAllBatches(@RequestBody Map<String, Object> requestJson) {

		HashMap<String, Object> responseJson = new HashMap<>();
		// These casts run outside the try block. A flag sent as a string instead of a JSON boolean
		// therefore throws a ClassCastException that does not reach the error response below.
		boolean istreeView = requestJson.get("isTreeView") != null ? (Boolean) requestJson.get("isTreeView") : true;
		boolean islistView = requestJson.get("isListView") != null ? (Boolean) requestJson.get("isListView") : true;
		boolean isfields = requestJson.get("isFields") != null ? (Boolean) requestJson.get("isFields") : false;
		boolean isObjectiveRelationView = requestJson.get("isObjectiveRelationView") != null;
		String releaseTrainId = requestJson.get("releaseTrainId") != null ? (String) requestJson.get("releaseTrainId") : "";

		try {
			responseJson = batchService.getAllBatches(releaseTrainId, istreeView, islistView, isfields,isObjectiveRelationView);
		} catch (Exception e) {
			// When the service throws, the assignment above never completes, so the body is the
			// initial empty map plus the exception.
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the map from loadBatchesListBySessionId for the session id taken from the path; on
	 * failure the body holds only the exception.
	 */
	@RequestMapping(value = "/get-batch-groups-list-by-session-id/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadBatchGroupsBySessionId(@PathVariable("id") String sessionId) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			responseJson = batchService.loadBatchesListBySessionId(sessionId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error("*****loadObjectiveGroupsBySessionId**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Looks up one batch by document id. The two endpoints below do the same by batch key, one for
	 * the batch itself and one for its breadcrumb trail.
	 */
	@RequestMapping(value = "/get-batch-by-id/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadBatchById(@PathVariable("id") String id) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			responseJson = batchService.loadBatchId(id);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-batch-by-key/{key}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadBatchByKey(@PathVariable("key") String key) {

		Map<String, Object> responseJson = new HashMap<>();

		try {
			responseJson = batchService.loadBatchByKey(key);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-bread-crums/{key}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadBatchBreadCrumbs(@PathVariable("key") String key) {

		Map<String, Object> responseJson = new HashMap<>();

		try {
			responseJson = batchService.loadBatchBreadCrumbs(key);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Makes sure the configuration for the two types "batch_group" and "Batch" exists, creating
	 * each missing piece with defaults, and returns each type's workflow statuses and item type
	 * scheme. Pieces are created in dependency order: item types, workflows, field templates, then
	 * the schemes that refer to all three. A second call therefore finds everything and mostly
	 * only reads.
	 */
	@RequestMapping(value = "/get-batch-modal-template", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBatchEditModalTemplate() {

		try {
			// The same two names serve as ItemType titles and as FieldTemplate types, so one list
			// feeds both lookups.
			List<String> whereInClause = new ArrayList<>();
			whereInClause.add("batch_group");
			whereInClause.add("Batch");

			List<ItemType> itemTypes = itemTypeRepository.findByTitleIn(whereInClause);
			ItemType batchGroupItemType = new ItemType();
			ItemType batchItemType = new ItemType();
			// Titles are matched exactly. If several records share a title, the last one returned
			// wins, and an unmatched type stays as an empty placeholder with no id.
			if (itemTypes.size() > 0) {
				for (ItemType it : itemTypes) {
					if (it.getTitle().equals("batch_group")) {
						batchGroupItemType = it;
					} else if (it.getTitle().equals("Batch")) {
						batchItemType = it;
					}
				}
			}

			// A placeholder without an id means the type was not found. It is given its title,
			// marked not nested and saved, which assigns the id that the scheme lookup below
			// needs.
			if (!PropertyValidator.isValid(batchGroupItemType.getId())) {
				batchGroupItemType.setTitle("batch_group");
				batchGroupItemType.setNested(false);
				batchGroupItemType = itemTypeRepository.save(batchGroupItemType);
			}

			if (!PropertyValidator.isValid(batchItemType.getId())) {
				batchItemType.setTitle("Batch");
				batchItemType.setNested(false);
				batchItemType = itemTypeRepository.save(batchItemType);
			}

			List<WorkFlow> batchGroupWorkFlowList = workFlowRepository.findAllByWorkflowType("batch_group");
			// When no workflow of this type exists, the service builds a default one. Element 0 is
			// then taken, so with several stored workflows the repository's first result decides
			// both the statuses and the scheme.
			if (!PropertyValidator.isValid(batchGroupWorkFlowList)) {
				batchGroupWorkFlowList.add(batchService.createDefaultBatchGroupWorkflow());
			}

			List<Status> batchGroupStatuses = statusRepository.findByWorkFlow(batchGroupWorkFlowList.get(0));

			List<WorkFlow> batchWorkFlowList = workFlowRepository.findAllByWorkflowType("Batch");
			List<Status> batchStatuses = new ArrayList<>();
			if (!PropertyValidator.isValid(batchWorkFlowList)) {
				batchWorkFlowList.add(batchService.createDefaultBatchWorkflow());
			}

			batchStatuses = statusRepository.findByWorkFlow(batchWorkFlowList.get(0));

			List<FieldTemplate> fieldTemplates = fieldTemplateRepository.findByTypeIn(whereInClause);

			FieldTemplate batchGroupFT = new FieldTemplate();
			FieldTemplate batchFT = new FieldTemplate();
			// As with item types, the last template of a given type wins, and an unmatched type
			// leaves an id-less placeholder.
			if (fieldTemplates.size() > 0) {
				for (FieldTemplate ft : fieldTemplates) {
					if (ft.getType().equals("batch_group")) {
						batchGroupFT = ft;
					} else if (ft.getType().equals("Batch")) {
						batchFT = ft;
					}
				}
			}

			// Asks the service whether the stored template of each type has no configured fields;
			// if so, the default fields are saved and attached. When the template was a
			// placeholder, this save gives it an id, so the id checks below skip it.
			if (batchService.isConfiguredFieldEmptyForFieldTemplate("batch_group")) {
				List<Fields> fields = fieldsRepository.save(batchService.fetchFieldsForBatchGroup());
				batchGroupFT.setConfiguredFields(fields);
				batchGroupFT = fieldTemplateRepository.save(batchGroupFT);
			}
			if (batchService.isConfiguredFieldEmptyForFieldTemplate("Batch")) {
				List<Fields> fields = fieldsRepository.save(batchService.fetchFieldsForBatch());
				batchFT.setConfiguredFields(fields);
				batchFT = fieldTemplateRepository.save(batchFT);
			}

			// A template that still has no id gets fresh default fields and its type, then is
			// saved.
			if (!PropertyValidator.isValid(batchGroupFT.getId())) {
				List<Fields> fields = fieldsRepository.save(batchService.fetchFieldsForBatchGroup());
				batchGroupFT.setConfiguredFields(fields);
				batchGroupFT.setType("batch_group");
				batchGroupFT = fieldTemplateRepository.save(batchGroupFT);
			}

			if (!PropertyValidator.isValid(batchFT.getId())) {
				List<Fields> fields = fieldsRepository.save(batchService.fetchFieldsForBatch());
				batchFT.setConfiguredFields(fields);
				batchFT.setType("Batch");
				batchFT = fieldTemplateRepository.save(batchFT);
			}

			List<ItemType> itemTypeList = new ArrayList<>();
			itemTypeList.add(batchGroupItemType);
			itemTypeList.add(batchItemType);

			// Schemes are looked up by the two saved item types and matched back with
			// ItemType.equals, so a scheme is found only if that comparison recognises the stored
			// type.
			List<ItemTypeScheme> itemTypeSchemeList = itemTypeSchemeRepository.findByItemTypeIn(itemTypeList);

			ItemTypeScheme batchGroupItemTypeScheme = new ItemTypeScheme();
			ItemTypeScheme batchItemTypeScheme = new ItemTypeScheme();
			if (itemTypeSchemeList.size() > 0) {
				for (ItemTypeScheme itemTypeScheme : itemTypeSchemeList) {
					if (itemTypeScheme.getItemType().equals(batchGroupItemType)) {
						batchGroupItemTypeScheme = itemTypeScheme;
					} else if (itemTypeScheme.getItemType().equals(batchItemType)) {
						batchItemTypeScheme = itemTypeScheme;
					}
				}
			}

			// A missing scheme is created from the item type, the first workflow and the field
			// template resolved above.
			if (!PropertyValidator.isValid(batchGroupItemTypeScheme.getId())) {
				batchGroupItemTypeScheme.setItemType(batchGroupItemType);
				if (batchGroupWorkFlowList.size() > 0) {
					batchGroupItemTypeScheme.setWorkflow(batchGroupWorkFlowList.get(0));
				}
				batchGroupItemTypeScheme.setFieldsTemplate(batchGroupFT);
				batchGroupItemTypeScheme = itemTypeSchemeRepository.save(batchGroupItemTypeScheme);
			}
			if (!PropertyValidator.isValid(batchItemTypeScheme.getId())) {
				batchItemTypeScheme.setItemType(batchItemType);
				if (batchWorkFlowList.size() > 0) {
					batchItemTypeScheme.setWorkflow(batchWorkFlowList.get(0));
				}
				batchItemTypeScheme.setFieldsTemplate(batchFT);
				batchItemTypeScheme = itemTypeSchemeRepository.save(batchItemTypeScheme);
			}

			// Response shape: batchGroupTemplate and batchTemplate, each holding statuses and
			// scheme.
			HashMap<String, Object> jsonResponse = new HashMap<>();

			HashMap<String, Object> batchGroupResponse = new HashMap<>();
			HashMap<String, Object> batchResponse = new HashMap<>();

			batchGroupResponse.put("statuses", batchGroupStatuses);
			batchGroupResponse.put("scheme", batchGroupItemTypeScheme);

			batchResponse.put("statuses", batchStatuses);
			batchResponse.put("scheme", batchItemTypeScheme);

			jsonResponse.put("batchGroupTemplate", batchGroupResponse);
			jsonResponse.put("batchTemplate", batchResponse);

			return new ResponseEntity<>(jsonResponse, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****getObjectiveEditModalTemplate**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			// Any failure during this setup returns 500 with no body. Records saved before the
			// failure remain.
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Loads sessions with row status 0, then the session boards named as each session's active
	 * board, and returns both lists.
	 */
	@RequestMapping(value = "fetch-boards", method = RequestMethod.GET)
	public ResponseEntity<Object> fetchBoardsTeamsAndSprints() {
		Map<String, Object> response = new HashMap<>();
		try {
			List<Session> allSessions = sessionRepository.findTitleByRowStatus(0);
			response.put("sessionList", allSessions);
			List<String> sessionBoardIds = new ArrayList<>();
			for (Session session : allSessions) {
				sessionBoardIds.add(session.getActiveSessionBoard());
			}
			List<SessionBoard> sessionBoards = sessionBoardRepository.findSessionBoardByIdIn(sessionBoardIds);
			response.put("sessionBoards", sessionBoards);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * Replaces the item links of a batch with the ones in the body and keeps its other links. Body
	 * links without an id are new. Saved links that point to an item (itemId set) but whose id is
	 * absent from the body are deleted. Links without an itemId are kept whatever the body says.
	 * Each newly linked Item gets the batch appended to its batches, each unlinked Item loses it,
	 * and the response comes from filterExternalItems.
	 */
	@ResponseBody
	public ResponseEntity<Object> updateBaseItemLink(@RequestBody BaseItem inputItem,
													 @PathVariable("syncId") String syncId,
													 @PathVariable("sessionId") String sessionId) {

		// No try block here: a lookup or save failure propagates to the framework instead of
		// producing an error map.
		BaseItem savedItem = baseItemRepository.findOne(inputItem.getId());

		if (!PropertyValidator.isValid(savedItem)) {
			HashMap<String, Object> responseJson = new HashMap<>();
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		List<BaseItemLink> savedItemLinks = savedItem.getBaseItemLinks();
		List<BaseItemLink> newItemLinks = new ArrayList<>();
		List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
		List<String> savedBaseItemLinkIdsFromInputItem = new ArrayList<>();

		List<String> savedBaseItemLinkIds = new ArrayList<>();
		List<BaseItemLink> savedBaseItemLinks = new ArrayList<>();

		for (BaseItemLink itemLink : inputItem.getBaseItemLinks()) {
			if (!PropertyValidator.isValid(itemLink.getId())) {
				newItemLinks.add(itemLink);
			} else {
				savedBaseItemLinkIdsFromInputItem.add(itemLink.getId());
			}
		}

		for (BaseItemLink itemLink : savedItemLinks) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				savedBaseItemLinkIds.add(itemLink.getId());
				savedBaseItemLinks.add(itemLink);
			}

		}

		// Worked example: saved links A(item 1), B(item 2) and C(no itemId), with a body holding A
		// plus a new D(item 3). B is deleted and the new list is A, C, D. Item 3 gains the batch
		// and item 2 loses it.
		List<String> baseItemLinkIdsToDelete = new ArrayList<>(savedBaseItemLinkIds);
		baseItemLinkIdsToDelete.removeAll(savedBaseItemLinkIdsFromInputItem);
		baseItemLinkRepository.deleteByIdIn(baseItemLinkIdsToDelete);

		// Rebuilds the list in saved order, dropping only the deleted item links. New links are
		// appended after they are saved so they carry their generated ids.
		for (BaseItemLink itemLink : savedItemLinks) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				String itemId = itemLink.getId();
				if (!baseItemLinkIdsToDelete.contains(itemId)) {
					updatedBaseItemLinks.add(itemLink);
				}
			} else {
				updatedBaseItemLinks.add(itemLink);
			}
		}

		if (PropertyValidator.isValid(newItemLinks)) {
			newItemLinks = baseItemLinkRepository.save(newItemLinks);
		}

		updatedBaseItemLinks.addAll(newItemLinks);
		savedItem.setBaseItemLinks(updatedBaseItemLinks);
		// The batch is saved before any item is touched, so the reference appended to each item's
		// batches is the stored version.
		savedItem = baseItemRepository.save(savedItem);

		List<Item> newAttachedItemList = new ArrayList<>();

		if (PropertyValidator.isValid(newItemLinks)) {
			// New links are resolved to their items by itemId. The batch is appended without
			// checking for an existing entry, so linking the same item again can list the batch
			// twice on it.
			newAttachedItemList = itemRepository.findByIdIn(newItemLinks.stream().map(BaseItemLink::getItemId).collect(Collectors.toList()));
			for (Item newAttachedItem : newAttachedItemList) {
				if (!PropertyValidator.isValid(newAttachedItem.getBatches())) {
					newAttachedItem.setBatches(new ArrayList<>());
				}
				newAttachedItem.getBatches().add(savedItem);
			}
		}

		if (PropertyValidator.isValid(savedBaseItemLinks)) {
			// Only links whose ids were deleted are mapped back to items, so the items of kept
			// links are left alone.
			List<Item> detachedItemFromBatchList = itemRepository.findByIdIn(savedBaseItemLinks.stream().filter(lk -> baseItemLinkIdsToDelete.contains(lk.getId())).map(BaseItemLink::getItemId).collect(Collectors.toList()));

			for (Item detachedItem : detachedItemFromBatchList) {
				if (!PropertyValidator.isValid(detachedItem.getBatches())) {
					detachedItem.setBatches(new ArrayList<>());
				} else {
					for (BaseItem obj : detachedItem.getBatches()) {
						if (obj != null && Objects.equals(obj.getId(), savedItem.getId())) {
							// The break right after remove ends the for-each before its iterator
							// is used again, which avoids a ConcurrentModificationException. It
							// also means only the first entry with this batch id is removed.
							detachedItem.getBatches().remove(obj);
							break;
						}
					}
				}
			}
			newAttachedItemList.addAll(detachedItemFromBatchList);
		}

		// Newly attached and detached items are saved together in one call.
		if (PropertyValidator.isValid(newAttachedItemList)) {
			itemRepository.save(newAttachedItemList);
		}
		HashMap<String, Object> linkedItemsAndUpdatedItem = filterExternalItems(savedItem, inputItem);
		return new ResponseEntity<Object>(linkedItemsAndUpdatedItem, HttpStatus.OK);
	}

	/**
	 * Makes the item's batches match the body. Batches attached now but absent from the body are
	 * detached, batches in the body but not attached are attached, and those in both are left
	 * alone, with ids compared by Objects.equals. The status is 200 in both outcomes; the success
	 * flag in the body tells which one happened.
	 */
	@ResponseBody
	public ResponseEntity<Object> linkBatchesWithItem(@RequestBody @NotNull List<BaseItem> inputItemList,
													  @PathVariable("syncId") String syncId,
													  @PathVariable("type") String type, @NotNull @PathVariable("itemId") String itemId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			Item savedItem = itemRepository.findById(itemId);
			List<String> linkIdsToBeRemoved = new ArrayList<>();
			List<BaseItem> newBaseItems = new ArrayList<>();
			// getBatches is read before the validity check, so an unknown itemId throws here and
			// the catch reports success false.
			List<BaseItem> attachedBatches = savedItem.getBatches();
			if (PropertyValidator.isValid(savedItem)) {
				if (PropertyValidator.isValid(attachedBatches)) {
					for (BaseItem baseItem : attachedBatches) {
						if (inputItemList.stream().noneMatch(itm -> Objects.equals(itm.getId(), baseItem.getId()))) {
							linkIdsToBeRemoved.add(baseItem.getId());
						}
					}
				}
				for (BaseItem baseItem : inputItemList) {
					// With no batches attached yet, every batch in the body counts as new.
					if (!PropertyValidator.isValid(attachedBatches) || attachedBatches.stream().noneMatch(batch -> Objects.equals(batch.getId(), baseItem.getId()))) {
						newBaseItems.add(baseItem);
					}
				}
			}

			// Detaching runs first and saves the item. The attach step then appends to the already
			// trimmed batches list before saving again.
			savedItem = detachItemAndBatches(linkIdsToBeRemoved, savedItem);

			response.put("success", true);
			response.put("savedBatches", attachNewBatchesWithItems(newBaseItems, type, savedItem));
			response.put("savedItem", savedItem);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			response.put("success", false);
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Removes the listed batch ids from the item's batches and saves the item once. It then marks
	 * every link on those batches that points at this item as archived instead of deleting it.
	 * Only the link records are saved; the batch documents themselves are not.
	 */
	private Item detachItemAndBatches(List<String> baseItemIdsTobeRemoved, Item detachedItem) {
		if (PropertyValidator.isValid(baseItemIdsTobeRemoved)) {
			for (String baseItemId : baseItemIdsTobeRemoved) {


				if (!PropertyValidator.isValid(detachedItem.getBatches())) {
					detachedItem.setBatches(new ArrayList<>());
				}
				// Same remove-then-break pattern as elsewhere: only the first entry with the id is
				// removed, and the loop exits before the iterator is used again.
				for (BaseItem batch : detachedItem.getBatches()) {
					if (batch != null && Objects.equals(batch.getId(), baseItemId)) {
						detachedItem.getBatches().remove(batch);
						break;
					}
				}
			}

			if (PropertyValidator.isValid(detachedItem)) {
				itemRepository.save(detachedItem);
			}

		}
		// This lookup and the link save below run even when no ids were given.
		List<BaseItem> updatedItems = baseItemRepository.findByIdIn(baseItemIdsTobeRemoved);
		List<BaseItemLink> linksToBeRemoved = new ArrayList<>();
		for (BaseItem baseItem : updatedItems) {
			for (BaseItemLink link : baseItem.getBaseItemLinks()) {
				// Compares against link.getItemId, so the item must have an id. Links to other
				// items on the same batch stay untouched.
				if (detachedItem.getId().equals(link.getItemId())) {
					link.setArchive(true);
					linksToBeRemoved.add(link);
				}
			}
		}
		baseItemLinkRepository.save(linksToBeRemoved);

		return detachedItem;
	}

	/**
	 * For each new batch, saves the body's id-less links, appends them to the batch's stored links
	 * and lets filterExternalItemsPiBoard refresh the link snapshots. It then appends all
	 * processed batches to the item and saves the item and the batches.
	 */
	private ArrayList<BaseItem> attachNewBatchesWithItems(List<BaseItem> newBaseItems, String type, Item savedItem) {
		ArrayList<BaseItem> savedBaseItems = new ArrayList<>();
		for (BaseItem inputItem : newBaseItems) {

			BaseItem savedBatch = baseItemRepository.findOne(inputItem.getId());

			// A batch id that cannot be found ends the method at once with the batches processed
			// so far. The item and batch saves at the end are then skipped for all of them, while
			// links saved in earlier rounds stay saved.
			if (!PropertyValidator.isValid(savedBatch)) {
				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return savedBaseItems;
			}

			List<BaseItemLink> savedItemLinks = savedBatch.getBaseItemLinks();
			List<BaseItemLink> newItemLinks = new ArrayList<>();
			List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
			List<String> savedBaseItemLinkIds = new ArrayList<>();

			// Only links without an id are taken from the body. Links that already exist are taken
			// from the stored batch.
			for (BaseItemLink itemLink : inputItem.getBaseItemLinks()) {
				if (!PropertyValidator.isValid(itemLink.getId())) {
					newItemLinks.add(itemLink);
				}
			}

			// Both branches keep every stored link, so nothing is removed here whatever the type
			// is.
			if ("item".equals(type)) {
				for (BaseItemLink itemLink : savedItemLinks) {
					if (PropertyValidator.isValid(itemLink.getItemId())) {
						savedBaseItemLinkIds.add(itemLink.getId());
						updatedBaseItemLinks.add(itemLink);
					} else {
						updatedBaseItemLinks.add(itemLink);
					}

				}
			} else {
				for (BaseItemLink itemLink : savedItemLinks) {

					savedBaseItemLinkIds.add(itemLink.getId());
					updatedBaseItemLinks.add(itemLink);

				}
			}

			if (PropertyValidator.isValid(newItemLinks)) {
				newItemLinks = baseItemLinkRepository.save(newItemLinks);
			}

			updatedBaseItemLinks.addAll(newItemLinks);
			savedBatch.setBaseItemLinks(updatedBaseItemLinks);

			// filterExternalItemsPiBoard saves the links and the batch only when it finds linked
			// items on active boards; otherwise the returned batch is unsaved. That is why every
			// processed batch is saved once more at the end.
			BaseItem savedBaseItem = filterExternalItemsPiBoard(savedBatch, inputItem);
			savedBaseItems.add(savedBaseItem);

		}
		if (!PropertyValidator.isValid(savedItem.getBatches())) {
			savedItem.setBatches(new ArrayList<>());
		}
		savedItem.getBatches().addAll(savedBaseItems);
		itemRepository.save(savedItem);

		baseItemRepository.save(savedBaseItems);
		return savedBaseItems;
	}

	/**
	 * Generalises updateBaseItemLink by link type. For type "item", the managed links are those
	 * with an itemId; for any other type, they are the links whose getType equals the path type.
	 * Managed links absent from the body are deleted, links outside the managed set are kept, and
	 * Items are synchronised only for type "item".
	 */
	@ResponseBody
	public ResponseEntity<Object> updateBaseItemLinkObjective(@RequestBody BaseItem inputItem,
															  @PathVariable("syncId") String syncId, @PathVariable("type") String type) {

		BaseItem savedBatch = baseItemRepository.findOne(inputItem.getId());

		if (!PropertyValidator.isValid(savedBatch)) {
			HashMap<String, Object> responseJson = new HashMap<>();
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		List<BaseItemLink> savedItemLinks = savedBatch.getBaseItemLinks();
		List<BaseItemLink> newItemLinks = new ArrayList<>();
		List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
		List<String> savedBaseItemLinkIdsFromInputItem = new ArrayList<>();
		List<BaseItemLink> savedBaseItemLinksFromInputItem = new ArrayList<>();

		List<String> savedBaseItemLinkIds = new ArrayList<>();
		List<BaseItemLink> savedBaseItemLinks = new ArrayList<>();

		for (BaseItemLink itemLink : inputItem.getBaseItemLinks()) {
			if (!PropertyValidator.isValid(itemLink.getId())) {
				newItemLinks.add(itemLink);
			} else {

				savedBaseItemLinkIdsFromInputItem.add(itemLink.getId());
				savedBaseItemLinksFromInputItem.add(itemLink);
			}
		}

		if (!"item".equals(type)) {
			for (BaseItemLink itemLink : savedItemLinks) {
				// Links with a null type never match, so a non-item call never deletes them.
				if (type.equals(itemLink.getType())) {
					savedBaseItemLinkIds.add(itemLink.getId());
					savedBaseItemLinks.add(itemLink);
				}
			}
		} else {
			for (BaseItemLink itemLink : savedItemLinks) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					savedBaseItemLinkIds.add(itemLink.getId());
					savedBaseItemLinks.add(itemLink);
				}

			}
		}

		// Two parallel lists are pruned: the ids by string, and the links by List.remove(Object).
		// The link list therefore depends on BaseItemLink.equals treating a body link and its
		// stored copy as equal, and each remove drops only the first match.
		List<BaseItemLink> baseItemLinksToDelete = new ArrayList<>(savedBaseItemLinks);
		List<String> baseItemLinkIdsToDelete = new ArrayList<>(savedBaseItemLinkIds);

		for (BaseItemLink lk : savedBaseItemLinksFromInputItem) {
			baseItemLinksToDelete.remove(lk);
			baseItemLinkIdsToDelete.remove(lk.getId());
		}

		// Deletion uses the id list. The link list is used later only to find the items to detach.
		baseItemLinkRepository.deleteByIdIn(baseItemLinkIdsToDelete);

		if ("item".equals(type)) {
			for (BaseItemLink itemLink : savedItemLinks) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					String itemId = itemLink.getId();
					if (!baseItemLinkIdsToDelete.contains(itemId)) {
						updatedBaseItemLinks.add(itemLink);
					}
				} else {
					updatedBaseItemLinks.add(itemLink);
				}
			}
		} else {
			// For other types, every stored link survives unless its id was deleted, which keeps
			// both item links and links of other types.
			for (BaseItemLink itemLink : savedItemLinks) {
				String itemId = itemLink.getId();
				if (!baseItemLinkIdsToDelete.contains(itemId)) {
					updatedBaseItemLinks.add(itemLink);
				}
			}
		}

		if (PropertyValidator.isValid(newItemLinks)) {
			newItemLinks = baseItemLinkRepository.save(newItemLinks);
		}

		updatedBaseItemLinks.addAll(newItemLinks);
		savedBatch.setBaseItemLinks(updatedBaseItemLinks);
		savedBatch = baseItemRepository.save(savedBatch);

		List<Item> newAttachedItemList = new ArrayList<>();

		// Only item links carry an Item whose batches list has to mirror the batch, so other types
		// skip this synchronisation.
		if ("item".equals(type)) {
			if (PropertyValidator.isValid(newItemLinks)) {
				newAttachedItemList = itemRepository.findByIdIn(newItemLinks.stream().map(BaseItemLink::getItemId).collect(Collectors.toList()));
				for (Item newAttachedItem : newAttachedItemList) {
					if (!PropertyValidator.isValid(newAttachedItem.getBatches())) {
						newAttachedItem.setBatches(new ArrayList<>());
					}
					newAttachedItem.getBatches().add(savedBatch);
				}
			}

			if (PropertyValidator.isValid(baseItemLinksToDelete)) {
				// Items are looked up by the itemId of each deleted link, and each then loses its
				// first batch entry with this batch id.
				List<Item> detachedItemFromBatchList = itemRepository.findByIdIn(baseItemLinksToDelete.stream().map(BaseItemLink::getItemId).collect(Collectors.toList()));

				for (Item detachedItem : detachedItemFromBatchList) {
					if (!PropertyValidator.isValid(detachedItem.getBatches())) {
						detachedItem.setBatches(new ArrayList<>());
					} else {
						for (BaseItem obj : detachedItem.getBatches()) {
							if (obj != null && Objects.equals(obj.getId(), savedBatch.getId())) {
								detachedItem.getBatches().remove(obj);
								break;
							}
						}
					}
				}
				newAttachedItemList.addAll(detachedItemFromBatchList);
			}

			if (PropertyValidator.isValid(newAttachedItemList)) {
				itemRepository.save(newAttachedItemList);
			}
		}

		HashMap<String, Object> linkedItemsAndUpdatedItem = filterExternalItems(savedBatch, inputItem);
		return new ResponseEntity<Object>(linkedItemsAndUpdatedItem, HttpStatus.OK);
	}

	/**
	 * Unlinks one backlog item, given as backlogItemId, from one batch. Both ids come from the
	 * body and are passed to the service as they are.
	 */
	@RequestMapping(value = "/unlink-backlog-item-batch/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> editBackLogItems(@RequestBody Map<String, Object> requestMap,
												   @PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String backlogItemId = (String) requestMap.get("backlogItemId");
			String batchId = (String) requestMap.get("batchId");
			batchService.unlinkBackLogItemFromBatch(backlogItemId, batchId);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while unlinking backlog item and batch", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The body key here is baseItemId, not backlogItemId as in the unlink endpoint. The sequence
	 * is echoed back on success.
	 */
	@RequestMapping(value = "/update-link-sequence/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateLinkSequence(@RequestBody Map<String, Object> requestMap,
													 @PathVariable("syncId") String syncId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String backlogItemId = (String) requestMap.get("baseItemId");
			String sequence = (String) requestMap.get("sequence");
			String batchId = (String) requestMap.get("batchId");
			batchService.updateLinkSequence(backlogItemId, batchId, sequence);
			response.put("sequence", sequence);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while updating link sequence", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * The body is the batch itself: its id and its links go to the service, whose result map is
	 * returned as is. An input the validator rejects gives 400.
	 */
	@RequestMapping(value = "/link-backLogItems-with-batch/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> editBackLogItems(@RequestBody BaseItem inputItem,
												   @PathVariable("syncId") String syncId) {
		try {
			if (!PropertyValidator.isValid(inputItem)) {
				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			HashMap<String, Object> response = batchService.linkBackLogItemToBatch(inputItem.getBaseItemLinks(),
					inputItem.getId());
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> response = new HashMap<>();
			response.put("error", e);
			return new ResponseEntity<Object>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Replaces only the links of the path type on a batch. Stored links of that type whose id is
	 * missing from the body are deleted, links of other types are kept, and id-less body links are
	 * saved and appended. For objective links O1 and O2 and a body of O1 plus a new O3, the batch
	 * keeps O1, O3 and every non-matching link, and the response lists the objective base items
	 * now attached.
	 */
	@RequestMapping(value = "/link-baseitem/{syncId}/{type}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> linkBaseItem(@RequestBody BaseItem inputItem, @PathVariable("syncId") String syncId,
											   @PathVariable("type") String type) {

		try {

			BaseItem savedBatch = baseItemRepository.findOne(inputItem.getId());

			if (!PropertyValidator.isValid(savedBatch)) {
				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			List<BaseItemLink> savedItemLinks = savedBatch.getBaseItemLinks();
			List<BaseItemLink> newItemLinks = new ArrayList<>();
			List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
			List<String> savedBaseItemLinkIdsFromInputItem = new ArrayList<>();

			List<String> savedBaseItemLinkIds = new ArrayList<>();

			for (BaseItemLink itemLink : inputItem.getBaseItemLinks()) {
				if (!PropertyValidator.isValid(itemLink.getId())) {
					newItemLinks.add(itemLink);
				} else {

					savedBaseItemLinkIdsFromInputItem.add(itemLink.getId());
				}
			}

			for (BaseItemLink itemLink : savedItemLinks) {
				// A null type on a stored link never equals the path type, so such links are kept.
				if (type.equals(itemLink.getType())) {
					savedBaseItemLinkIds.add(itemLink.getId());
				}
			}

			List<String> baseItemLinkIdsToDelete = new ArrayList<>(savedBaseItemLinkIds);
			baseItemLinkIdsToDelete.removeAll(savedBaseItemLinkIdsFromInputItem);
			baseItemLinkRepository.deleteByIdIn(baseItemLinkIdsToDelete);

			for (BaseItemLink itemLink : savedItemLinks) {
				String itemId = itemLink.getId();
				if (!baseItemLinkIdsToDelete.contains(itemId)) {
					updatedBaseItemLinks.add(itemLink);
				}
			}

			if (PropertyValidator.isValid(newItemLinks)) {
				newItemLinks = baseItemLinkRepository.save(newItemLinks);
			}

			updatedBaseItemLinks.addAll(newItemLinks);
			savedBatch.setBaseItemLinks(updatedBaseItemLinks);
			savedBatch = baseItemRepository.save(savedBatch);

			HashMap<String, Object> response = new HashMap<>();
			response.put("updatedBatch", savedBatch);
			// Attached objectives are resolved from the final link list, including the links just
			// created.
			response.put("attachedObjectivesList", fetchAttachedObjectives(updatedBaseItemLinks));
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> response = new HashMap<>();
			response.put("error", e);
			return new ResponseEntity<Object>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Collects the baseItemId of every OBJECTIVE-typed link that has one and loads those base
	 * items in one query. Archived links are not filtered out, and an empty id list is still
	 * queried.
	 */
	private List<BaseItem> fetchAttachedObjectives(List<BaseItemLink> updatedBaseItemLinks) {
		List<BaseItem> attachedObjectiveBaseItems = new ArrayList<>();
		try {
			List<String> attachedObjectiveBaseItemIds = new ArrayList<>();
			for (BaseItemLink link : updatedBaseItemLinks) {
				if (EnumBaseItemTypes.OBJECTIVE.getName().equals(link.getType()) && PropertyValidator.isValid(link.getBaseItemId())) {
					attachedObjectiveBaseItemIds.add(link.getBaseItemId());
				}
			}
			attachedObjectiveBaseItems = baseItemRepository.findByIdIn(attachedObjectiveBaseItemIds);
			return attachedObjectiveBaseItems;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Refreshes the snapshot kept on each item link of the saved batch and returns the batch with
	 * the currently linked items. The sessions named by the stored links give the active boards,
	 * and setActiveBoardItems fills externalItemIds with a fresh snapshot per found item. When any
	 * item is found, the stored snapshots and then the body's snapshots are merged over those, and
	 * each link gets a one-entry map of its own item id.
	 */
	private HashMap<String, Object> filterExternalItems(BaseItem savedImpediment, BaseItem impediment) {
		try {
			Map<String, Object> externalItemIds = new HashMap<>();
			List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
			List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
			List<String> impedimentSessionIds = new ArrayList<>();
			for (BaseItemLink impdtContainer : savedImpedimentContainers) {
				if (PropertyValidator.isValid(impdtContainer.getSessionId())) {
					impedimentSessionIds.add(impdtContainer.getSessionId());
				}
			}
			// Distinct session ids avoid asking for the same session twice. Links without a
			// session id add nothing.
			impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());
			List<Session> sessions = sessionRepository.findByIdIn(impedimentSessionIds);

			List<String> savedLinkedItemsIds = new ArrayList<>();
			Map<String, Object> savedLinkedItemsById = new HashMap<>();
			List<Item> savedLinkedItems = new ArrayList<>();

			List<String> linkedItemsIds = new ArrayList<>();
			Map<String, Object> linkedItemsById = new HashMap<>();
			List<Item> linkedItems = new ArrayList<>();

			for (BaseItemLink itemLink : savedImpedimentContainers) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					savedLinkedItemsIds.add(itemLink.getItemId());
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
					}
					if (PropertyValidator.isValid(itemLink.getLinkedItem())) {
						savedLinkedItems.add(itemLink.getLinkedItem());
					}
				}
			}

			for (BaseItemLink itemLink : impedimentContainers) {

				if (PropertyValidator.isValid(itemLink.getItemId())) {
					linkedItemsIds.add(itemLink.getItemId());
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						linkedItemsById.putAll(itemLink.getLinkedItemById());
					}
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						linkedItems.add(itemLink.getLinkedItem());
					}
				}
			}

			// A new map is passed as externalItemsMap so that setActiveBoardItems also runs its
			// second search by external key.
			List<Item> itemsList = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>());
			if (PropertyValidator.isValid(itemsList)) {

				if (PropertyValidator.isValid(savedLinkedItems)) {
					setFeatureStoryPoints(savedLinkedItems);
				}

				Map<String, Object> filteredKeys = savedLinkedItemsById;

				if (PropertyValidator.isValid(filteredKeys)) {
					// The order of putAll sets precedence for an id present in several maps: the
					// body's snapshot wins over the stored one, which wins over the fresh one from
					// setActiveBoardItems.
					externalItemIds.putAll(filteredKeys);
				}

				if (PropertyValidator.isValid(linkedItemsById)) {
					externalItemIds.putAll(linkedItemsById);
				}
				for (BaseItemLink itemLink : savedImpedimentContainers) {
					if (PropertyValidator.isValid(itemLink.getItemId())) {
						Map<String, Object> newLinkedItemById = new HashMap<>();
						// If no snapshot exists for the link's item, the map stores the id with a
						// null value.
						newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));
						itemLink.setLinkedItemById(newLinkedItemById);
					}
				}

				// Links are saved before the batch so the batch stores the updated link records.
				// adjustLinkedItemIds then runs on the returned objects after the last save, so
				// its changes reach only the response.
				savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);

				savedImpediment.setBaseItemLinks(savedImpedimentContainers);

				savedImpediment = baseItemRepository.save(savedImpediment);

				for (BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
					itemLink.adjustLinkedItemIds();
				}
			}
			HashMap<String, Object> response = new HashMap<>();

			if (PropertyValidator.isValid(itemsList)) {
				setFeatureStoryPoints(itemsList);
			}
			// setActiveBoardItems returns a list in every path, so this loop simply runs over an
			// empty list when nothing was found. Each found item receives its child items or user
			// stories from the service.
			for (Item item : itemsList) {
				item.setSubItems(batchService.fetchChildItemsOrUserStories(item.getId()));
			}

			response.put("savedImpediment", savedImpediment);
			response.put("linkedItems", itemsList);
			return response;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Performs the same refresh as filterExternalItems for the attach-batches flow. It saves the
	 * links and the batch only when linked items are found, and returns just the batch, without
	 * sub items.
	 */
	private BaseItem filterExternalItemsPiBoard(BaseItem savedImpediment, BaseItem impediment) {
		try {
			Map<String, Object> externalItemIds = new HashMap<>();
			List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
			List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
			List<String> impedimentSessionIds = new ArrayList<>();
			for (BaseItemLink impdtContainer : savedImpedimentContainers) {
				if (PropertyValidator.isValid(impdtContainer.getSessionId())) {
					impedimentSessionIds.add(impdtContainer.getSessionId());
				}
			}
			impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());
			List<Session> sessions = sessionRepository.findByIdIn(impedimentSessionIds);

			List<String> savedLinkedItemsIds = new ArrayList<>();
			Map<String, Object> savedLinkedItemsById = new HashMap<>();
			List<Item> savedLinkedItems = new ArrayList<>();

			List<String> linkedItemsIds = new ArrayList<>();
			Map<String, Object> linkedItemsById = new HashMap<>();
			List<Item> linkedItems = new ArrayList<>();

			for (BaseItemLink itemLink : savedImpedimentContainers) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					savedLinkedItemsIds.add(itemLink.getItemId());
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
					}
					if (PropertyValidator.isValid(itemLink.getLinkedItem())) {
						savedLinkedItems.add(itemLink.getLinkedItem());
					}
				}
			}

			for (BaseItemLink itemLink : impedimentContainers) {

				if (PropertyValidator.isValid(itemLink.getItemId())) {
					linkedItemsIds.add(itemLink.getItemId());
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						linkedItemsById.putAll(itemLink.getLinkedItemById());
					}
					if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
						linkedItems.add(itemLink.getLinkedItem());
					}
				}
			}

			List<Item> itemsList = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>());
			if (PropertyValidator.isValid(itemsList)) {

				if (PropertyValidator.isValid(savedLinkedItems)) {
					setFeatureStoryPoints(savedLinkedItems);
				}

				Map<String, Object> filteredKeys = savedLinkedItemsById;

				if (PropertyValidator.isValid(filteredKeys)) {
					externalItemIds.putAll(filteredKeys);
				}

				if (PropertyValidator.isValid(linkedItemsById)) {
					externalItemIds.putAll(linkedItemsById);
				}
				for (BaseItemLink itemLink : savedImpedimentContainers) {
					if (PropertyValidator.isValid(itemLink.getItemId())) {
						Map<String, Object> newLinkedItemById = new HashMap<>();
						newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));
						itemLink.setLinkedItemById(newLinkedItemById);
					}
				}

				savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);

				savedImpediment.setBaseItemLinks(savedImpedimentContainers);

				savedImpediment = baseItemRepository.save(savedImpediment);

				for (BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
					itemLink.adjustLinkedItemIds();
				}
			}
			HashMap<String, Object> response = new HashMap<>();

			if (PropertyValidator.isValid(itemsList)) {
				setFeatureStoryPoints(itemsList);
			}
			return savedImpediment;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sets each Feature's story points to the sum over its children found by parentId; other types
	 * keep their value. Children with 3.0 and 5.0 points give the feature 8.0, and a feature with
	 * no children gets 0.0. The sum unboxes each child's Double, so every child needs story points
	 * set, and each item needs a non-null type.
	 */
	private void setFeatureStoryPoints(List<Item> items) {
		try {

			// An empty list is rejected with an exception, so callers check the list before
			// calling.
			if (!PropertyValidator.isValid(items)) {
				throw new KendisException("Invalid Items");
			}

			for (Item item : items) {
				if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
					Double storyPoints = 0.0;
					List<Item> childList = itemRepository.findByParentId(item.getId());
					for (Item childItem : childList) {
						if (PropertyValidator.isValid(childItem)) {
							storyPoints += childItem.getStoryPoints();
						}
					}
					item.setStoryPoints(storyPoints);
				}
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Finds the live items behind a base item's links on the boards currently active in the given
	 * sessions. The first query takes items whose _id or originItemId is a linked item id; the
	 * second takes items whose external key matches a stored snapshot that was not found by id.
	 * Found items get their external URL, are recorded as snapshots in externalIds and are
	 * returned. Snapshots matched either way are removed from the local linkedItemsById copy.
	 */
	private List<Item> setActiveBoardItems(BaseItem impediment, List<Session> sessions, Map<String, Object> externalIds,
										   Map<String, Item> externalItemsMap) {

		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				// Each active board id must be a valid hexadecimal ObjectId string, otherwise the
				// ObjectId constructor throws.
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
			}
		}

		List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
		List<String> linkedItemsIds = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();
		for (BaseItemLink itemLink : impedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				linkedItemsIds.add(itemLink.getItemId());
				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(linkedItems)) {
					linkedItems.add(itemLink.getLinkedItem());
				}
			}
		}

		// Ids are converted to ObjectId for the _id match, while originItemId is matched against
		// the raw strings.
		List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(linkedItemsIds);
		if (externalIds == null) {
			externalIds = new HashMap<>();
		}
		// Without active boards or linked item ids, this query is skipped.
		if (PropertyValidator.isValid(activeSessionBoardIds) && PropertyValidator.isValid(linkedItemsIds)) {
			Query query = new Query();
			Criteria criteria1 = new Criteria();
			// The or-condition also catches copies that carry a linked item's id as originItemId,
			// and sessionBoards.$id reaches the id inside each referenced board.
			criteria1.orOperator(Criteria.where("_id").in(objectIds), Criteria.where("originItemId").in(linkedItemsIds));
			Criteria criteria2 = Criteria.where("sessionBoards.$id").in(activeSessionBoardIds);

			Criteria criteria3 = new Criteria();
			criteria3.andOperator(criteria1, criteria2);
			query.addCriteria(criteria3);

			List<Item> itemList = mongoTemplate.find(query, Item.class);
			if (PropertyValidator.isValid(itemList)) {

				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				linkedItemsIds = itemIds;
				linkedItems = itemList;
				for (Item item : itemList) {
					itemIds.add(item.getId());
					if (PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink);
					}
					if (externalIds != null) {
						externalIds.put(item.getId(), toSimpleObject(item));
					}
					if (externalItemsMap != null && linkedItemsById != null) {
						// Removing the id marks this snapshot as resolved, so the key search below
						// does not look for it again.
						linkedItemsById.remove(item.getId());
						if (PropertyValidator.isValid(item.getJiraId())) {
							// Found items are indexed by getJiraKey when getJiraId is set,
							// otherwise by getTfsId.
							externalItemsMap.put(item.getJiraKey(), item);
						} else if (PropertyValidator.isValid(item.getTfsId())) {
							externalItemsMap.put(item.getTfsId(), item);
						}
					}

				}
			} else {
				linkedItemsIds = new ArrayList<>();
			}
		}

		// Second search: snapshots left unresolved and lacking localId are looked up by their key
		// on the active boards. toSimpleObject sets localId only for items with neither external
		// id.
		if (externalItemsMap != null && linkedItemsById != null) {
			Set<String> ids = linkedItemsById.keySet();
			List<String> keys = new ArrayList<>();
			HashMap<String, Object> idByKey = new HashMap<>();
			for (String id : ids) {
				Map<String, Object> obj = (Map<String, Object>) linkedItemsById.get(id);
				String localId = (String) obj.get("localId");
				if (!PropertyValidator.isValid(localId)) {
					String key = (String) obj.get("key");
					// Worked example: snapshot x with key K1 and session_id s1 is recorded as
					// K1_s1 → x. A found item with key K1 whose first board belongs to session s1
					// then resolves x.
					idByKey.put(key + "_" + (String) obj.get("session_id"), id);
					keys.add(key);
				}

			}

			Query query = new Query();
			Criteria criteria1 = new Criteria();
			criteria1.orOperator(Criteria.where("jiraKey").in(keys), Criteria.where("tfsId").in(keys));
			// If no active boards were collected, this $in over an empty list matches nothing, so
			// the search returns no items. The _id nin condition excludes the linked item ids
			// themselves.
			Criteria criteria2 = Criteria.where("sessionBoards.$id").in(activeSessionBoardIds);
			Criteria idNotIn = Criteria.where("_id").nin(objectIds);
			Criteria criteria3 = new Criteria();
			criteria3.andOperator(criteria1, criteria2, idNotIn);
			query.addCriteria(criteria3);
			List<Item> itemList = mongoTemplate.find(query, Item.class);
			if (PropertyValidator.isValid(itemList)) {

				for (Item item : itemList) {
					String externalLink = getItemLink(item);
					item.setExternalReferenceURL(externalLink);

					if (!PropertyValidator.isValid(item.getSessionBoards())) {
						continue;
					}
					// The session of the item's first board is used to build the lookup key.
					String sId = item.getSessionBoards().get(0).getSession().getId();
					if (PropertyValidator.isValid(item.getJiraId())) {
						if (idByKey.containsKey(item.getJiraKey() + "_" + sId)) {
							linkedItemsById.remove(idByKey.get(item.getJiraKey() + "_" + sId));
						}
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						if (idByKey.containsKey(item.getTfsId() + "_" + sId)) {
							linkedItemsById.remove(idByKey.get(item.getTfsId() + "_" + sId));
						}
					}

					// Items already recorded in externalIds by the first search are not added to
					// the result again.
					if (!externalIds.containsKey(item.getId())) {
						linkedItems.add(item);
						linkedItemsIds.add(item.getId());
					}
				}
			}
			// Ids that are still unresolved are added to linkedItemsIds, not to the returned list.
			ids = linkedItemsById.keySet();
			if (PropertyValidator.isValid(ids)) {
				linkedItemsIds.addAll(ids);
			}
		}
		return linkedItems;
	}

	/**
	 * Builds the browse address for an item from the session of its first board. With ALM enabled,
	 * the first ALM configuration's redirect URL, or else its account URL, is suffixed with
	 * /browse; failing that, non-empty getTfsAlmConfigurations make the item's getTfsURL the base.
	 * Without ALM, getJiraBaseURL or an empty base is used. A key K with base B gives B/K, an
	 * empty base gives the javascript:void(0); placeholder, and no key gives an empty string.
	 */
	private String getItemLink(Item item) {
		String externalLink = "";
		if (!PropertyValidator.isValid(item.getSessionBoards())) {
			// Items without boards yield null, not an empty string, and callers store that null as
			// the external URL.
			return null;
		}
		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		Session session = sessionBoard.getSession();
		String referenceBaseUrl = null;
		if (session.getAlmEnabled()) {
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				if (PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL() + "/browse";
				} else {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
				}
			} else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
				referenceBaseUrl = item.getTfsURL();
			}

		} else if (session.getJiraBaseURL() != null) {
			referenceBaseUrl = session.getJiraBaseURL();
		} else {
			referenceBaseUrl = "";
		}
		if (item.getJiraKey() != null && item.getJiraId() != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		} else if (item.getJiraKey() != null && item.getExternalReferenceURL() != null) {
			externalLink = item.getExternalReferenceURL();
		} else if (item.getJiraKey() != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		}
		return externalLink;
	}

	/**
	 * Builds the snapshot map stored in a link's linkedItemById. getJiraId sets jiraId, jiraKey
	 * and key; getTfsId sets tfsId and tfsURL and overrides key. With neither id, key falls back
	 * to getJiraKey, then the item's own key getter, then an empty string, and localId holds the
	 * item id, which setActiveBoardItems uses to skip key lookups. Board id, session id and
	 * session title come from the first board when present.
	 */
	public HashMap<String, ? super Object> toSimpleObject(Item item) {
		HashMap<String, ? super Object> rowData = new HashMap<>();

		if (PropertyValidator.isValid(item.getJiraId())) {
			rowData.put("jiraId", item.getJiraId());
			rowData.put("jiraKey", item.getJiraKey());
			rowData.put("key", item.getJiraKey());
		}
		if (PropertyValidator.isValid(item.getTfsId())) {
			rowData.put("tfsId", item.getTfsId());
			rowData.put("key", item.getTfsId());
			rowData.put("tfsURL", item.getTfsURL());
		}

		if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
			if (PropertyValidator.isValid(item.getJiraKey())) {
				rowData.put("key", item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getKendisKey())) {
				rowData.put("key", item.getKendisKey());
			} else {
				rowData.put("key", "");
			}
			rowData.put("localId", item.getId());
		} else {
			// An item that already has an external URL gets it recomputed through getItemLink;
			// otherwise the current value, possibly null or empty, is copied.
			if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
				rowData.put("externalReferenceURL", getItemLink(item));
			} else {
				rowData.put("externalReferenceURL", item.getExternalReferenceURL());
			}
		}

		if (PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0))
				&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
			rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
			rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
			rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
		}

		return rowData;
	}

	/**
	 * Archives one link of a base item instead of deleting it. With no itemType, the link is found
	 * by itemId; with itemType "BaseItem", by baseItemId; any other itemType finds nothing and the
	 * answer is 200 with an empty body. When two links share a target, the last one listed is
	 * archived, and the Item with that id then loses its first batch entry for this base item.
	 */
	@ResponseBody
	public ResponseEntity<Object> deleteBaseItemLink(@RequestBody HashMap<String, Object> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();

		String itemId = (String) requestBody.get("itemId");
		String baseItemId = (String) requestBody.get("id");
		String itemType = (String) requestBody.get("itemType");

		BaseItem savedItem = baseItemRepository.findOne(baseItemId);
		if (!PropertyValidator.isValid(savedItem)) {
			responseJson = new HashMap<>();
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		List<BaseItemLink> linkedItems = savedItem.getBaseItemLinks();
		HashMap<String, BaseItemLink> linkedItemMap = new HashMap<>();

		for (BaseItemLink itemLink : linkedItems) {
			if (!PropertyValidator.isValid(itemType)) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					linkedItemMap.put(itemLink.getItemId(), itemLink);
				}
			} else {
				if (itemType.equals("BaseItem")) {
					if (PropertyValidator.isValid(itemLink.getBaseItemId())) {
						linkedItemMap.put(itemLink.getBaseItemId(), itemLink);
					}
				}
			}
		}

		// The archived link is the object held in savedItem's list, so the returned
		// savedImpediment shows it archived even though the base item itself is not saved again.
		BaseItemLink linkedItemToRemove = linkedItemMap.get(itemId);
		if (PropertyValidator.isValid(linkedItemToRemove)) {
			linkedItemToRemove.setArchive(true);
			baseItemLinkRepository.save(linkedItemToRemove);
			Item detachedItem = itemRepository.findById(itemId);

			if (PropertyValidator.isValid(detachedItem)) {
				if (!PropertyValidator.isValid(detachedItem.getBatches())) {
					detachedItem.setBatches(new ArrayList<>());
				}

				for (BaseItem obj : detachedItem.getBatches()) {
					if (obj != null && Objects.equals(obj.getId(), savedItem.getId())) {
						detachedItem.getBatches().remove(obj);
						break;
					}
				}

				itemRepository.save(detachedItem);
			}

			responseJson.put("savedImpediment", savedItem);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * On failure the empty map is returned with 500, and the exception is only logged.
	 */
	@RequestMapping(value = "/delete-batch", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteBatch(@RequestBody HashMap<String, String> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = batchService.deleteBatchById(requestBody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * With no method in the mapping, this endpoint accepts any HTTP method. The upload is read
	 * back through fetchAttachmentData, so the response holds both the stored attachment and its
	 * first fetched data entry.
	 */
	@RequestMapping(value = "/upload-file")
	public ResponseEntity<Object> uploadImage(@RequestParam("file") MultipartFile file) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Attachment attachment = attachmentService.uploadAttachmentForItem(file);
			if (!PropertyValidator.isValid(attachment)) {
				responseJson.put("success", false);
				responseJson.put("reason", "problem while uploading file");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			List<Attachment> retrievedImages = new ArrayList<>();
			retrievedImages.add(attachment);

			retrievedImages = attachmentService.fetchAttachmentData(retrievedImages);
			if (!PropertyValidator.isValid(retrievedImages)) {
				responseJson.put("success", false);
				responseJson.put("reason", "Internal error");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (PropertyValidator.isValid(retrievedImages)) {
				responseJson.put("fileData", retrievedImages.get(0));
			}

			responseJson.put("uploadedFile", attachment);
			responseJson.put("success", true);

		} catch (Exception e) {

			responseJson.put("kendisError", e);
			responseJson.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Loads an attachment record by id and returns its fetched data under attachment-populated. An
	 * unknown id gives 400, and so does an empty fetch result.
	 */
	@RequestMapping(value = "/get-batch-icon", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAttachmentData(@RequestBody HashMap<String, String> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String attachmentId = requestBody.get("attachmentId");
			Attachment attachment = attachmentRepository.findOne(attachmentId);
			if (!PropertyValidator.isValid(attachment)) {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			List<Attachment> retrievedImages = new ArrayList<>();
			retrievedImages.add(attachment);

			retrievedImages = attachmentService.fetchAttachmentData(retrievedImages);
			if (!PropertyValidator.isValid(retrievedImages)) {
				responseJson.put("success", false);
				responseJson.put("reason", "Internal error");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (PropertyValidator.isValid(retrievedImages)) {
				responseJson.put("attachment-populated", retrievedImages.get(0));
			}
		} catch (Exception e) {

			responseJson.put("kendisError", e);
			responseJson.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Removes an icon in this order: the stored data by reference key, then the icon field on its
	 * owner, then the attachment record. If storage removal reports false, nothing else changes.
	 * An exception after that step leaves the stored data removed while the owner and the record
	 * stay.
	 */
	@RequestMapping(value = "/remove-batch-icon", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeAttachment(@RequestBody HashMap<String, String> requestBody) {

		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			String attachmentId = requestBody.get("attachmentId");
			String baseItemId = requestBody.get("baseItemId");
			// itemType defaults to baseItem, and any value other than customView is treated as a
			// base item.
			String itemType = requestBody.getOrDefault("itemType", "baseItem");

			if (!PropertyValidator.isValid(attachmentId) || !PropertyValidator.isValid(baseItemId)) {
				responseJson.put("success", false);
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			Attachment attachment = attachmentRepository.findOne(attachmentId);

			if (!PropertyValidator.isValid(attachment)) {
				responseJson.put("success", false);
				LOGGER.error("*****getAttachmentData**** -----> Attachment not found for deletion. ---------------");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			if (!attachmentService.removeAttachmentData(attachment.getReferenceKey())) {
				responseJson.put("success", false);
				LOGGER.error("*****getAttachmentData**** -----> Unable to remove attachment from storage ---------------");
				return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
			}

			if (itemType.equals("customView")) {
				ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(baseItemId);
				if (PropertyValidator.isValid(customView)) {
					customView.setImageIcon(null);
					objectiveCustomViewRepository.save(customView);
				}
			} else {
				BaseItem baseItem = baseItemRepository.findById(baseItemId);
				baseItem.setImageIcon(null);

				baseItemRepository.save(baseItem);
			}

			attachmentRepository.deleteById(attachmentId);
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);

		} catch (Exception e) {

			HashMap<String, Object> response = new HashMap<>();
			response.put("kendisError", e);
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Lists the release trains of a batch's active backlog links. Non-archived links with link
	 * type backLogItem contribute their release train id, and the set drops duplicate ids. Each
	 * release train found is returned with its hierarchy levels, keyed by its id.
	 */
	@RequestMapping(value = "/get-attached-release-trains", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAttachedReleaseTrains(@RequestBody HashMap<String, String> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		List<WorkSpace> releaseTrains = new ArrayList<>();
		try {
			Set<String> releaseTrainIds = new HashSet<>();
			String batchId = requestBody.get("batchId");
			if (!PropertyValidator.isValid(batchId)) {
				responseJson.put("success", false);
				LOGGER.error("*****getAttachedReleaseTrains**** -----> Invalid batchId ---------------");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			BaseItem batch = baseItemRepository.findOne(batchId);

			if (!PropertyValidator.isValid(batch)) {
				responseJson.put("success", false);
				LOGGER.error(String.format("*****getAttachedReleaseTrains**** -----> Batch does not exists for id :%s---------------", batchId));
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			for (BaseItemLink link : batch.getBaseItemLinks()) {
				if (PropertyValidator.isValid(link) && !link.isArchive() && "backLogItem".equals(link.getLinkType())) {
					if (PropertyValidator.isValid(link.getReleaseTrainId())) {
						releaseTrainIds.add(link.getReleaseTrainId());
					}
				}
			}

			releaseTrains = workSpaceRepository.findByIdIn(new ArrayList<>(releaseTrainIds));
			HashMap<String, Object> backlogHierarchyLevels = new HashMap<>();
			for (WorkSpace releaseTrain : releaseTrains) {
				List<HierarchyLevel> hierarchyLevels = releaseTrainService.getHierarchyLevels(releaseTrain);
				backlogHierarchyLevels.put(releaseTrain.getId(), hierarchyLevels);
			}

			// distinct relies on WorkSpace.equals and runs after the hierarchy map is filled; that
			// map is already keyed by id.
			releaseTrains = releaseTrains.stream().distinct().collect(Collectors.toList());

			responseJson.put("attachedReleaseTrains", releaseTrains);
			responseJson.put("backlogHierarchyLevels", backlogHierarchyLevels);

			responseJson.put("success", true);

		} catch (Exception e) {

			responseJson.put("kendisError", e);
			responseJson.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Passes the raw request map to the service and returns its result, whose shape is defined
	 * there.
	 */
	@RequestMapping(value = "/save-relationships", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRelationships(@RequestBody Map<String, Object> request) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = batchService.saveRelationships(request);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * On success the body is an empty map; only a failure adds content. The relative-batch unlink
	 * below follows the same pattern.
	 */
	@RequestMapping(value = "/unlink-art-relation", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unlinkArtRelation(@RequestBody Map<String, String> request) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			batchService.unlinkArtRelation(request);

		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/unlink-relative-batch-relation", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unlinkRelativeBatch(@RequestBody Map<String, String> request) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			batchService.unlinkRelativeBatch(request);

		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * The path id is passed to loadBatchRelationDetails as is, and the service's map becomes the
	 * body.
	 */
	@RequestMapping(value = "/get-batch-relation-details/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getObjectiveRelationDetails(@PathVariable("id") String objId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = batchService.loadBatchRelationDetails(objId);

		} catch (Exception e) {

			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the field list the service builds for the batch id given in the path.
	 */
	@RequestMapping(value = "/get-fields-list-for-batch/{batchId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getFieldsListForBatch(@PathVariable("batchId") String batchId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = batchService.getFieldsForBatch(batchId);
		} catch (Exception e) {

			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Dates are passed on as strings, so their format is defined by the service. A null result
	 * from it becomes 400 with success false.
	 */
	@PutMapping(value = "/update-batch-dates")
	public ResponseEntity<Object> updateBatchDates(@RequestBody Map<String, Object> request) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String batchId = (String) request.get("batchId");
			String startDate = (String) request.get("startDate");
			String endDate = (String) request.get("endDate");

			BaseItem updatedBatch = batchService.updateBatchDates(batchId, startDate, endDate);

			if (updatedBatch == null) {
				responseJson.put("success", false);
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}
			responseJson.put("updatedBatch", updatedBatch);
		} catch (Exception e) {

			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * The body binds directly to BaseItemBulkItemsDTO, and moveBulkItems performs the whole move.
	 */
	@RequestMapping(value = "/move-backlog-items-batches/{syncId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> moveItemLinks(@RequestBody BaseItemBulkItemsDTO baseItemBulkItemsDTO,
												@PathVariable("syncId") String syncId) {
		Map<String, Object> response = new HashMap<>();
		try {
			response = batchService.moveBulkItems(baseItemBulkItemsDTO);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error while moving backlog items", StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Builds progress time-series data for batches from the request map, and the returned map
	 * becomes the response body.
	 */
	@PostMapping(value = "/create-timeseries-data-batches")
	@ResponseBody
	public ResponseEntity<Object> calculateTimeSeriesDataBatches(@RequestBody Map<String, Object> requestBody) {
		Map<String, Object> response = new HashMap<>();
		try {
			response = batchService.createDataForBatchesProgress(requestBody);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			response.put("error", e);
			return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * No method is given, so any HTTP method reaches this handler. An absent selectedCriteria is
	 * passed to the service as null.
	 */
	@RequestMapping(value = "/save-batch-completion-criteria/{id}")
	@ResponseBody
	public ResponseEntity<Object> saveBatchCompletionCriteria(@PathVariable String id, @RequestBody Map<String, Object> payload){
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String criteria = (String) payload.getOrDefault("selectedCriteria", null);
			responseJson = batchService.saveBatchCompletionCriteria(id, criteria);
		}catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
