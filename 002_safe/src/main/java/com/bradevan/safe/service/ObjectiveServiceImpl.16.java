package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	private List<BaseItem> fetchObjectives(Boolean isActiveBoard, String sessionId, Boolean isOkrEnabled,
			List<BaseItemLink> itemLinks, String requestId, Boolean isMockingModeEnabled, String viewId,
			String viewKey) {
		List<BaseItem> objectiveGroupList = new ArrayList<BaseItem>();
		ArrayList<ObjectId> objectiveIds = new ArrayList<>();
		List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
		HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<>();

		// A stored module configuration for the session overrides the isOkrEnabled argument, so
		// the caller's value only counts when no configuration exists.
		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);

		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}

		List<BaseItemLink> baseItemLinks;
		// A null itemLinks means load the session's links here. Both branches sort links the same
		// way: links with an item id feed the linked-item lookup, "Objective-Group" links select
		// the groups, and every link is indexed by id for the later links() calls.
		if (itemLinks == null) {
			baseItemLinks = new ArrayList<>();
			List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(isActiveBoard, sessionId);
			for (BaseItemLink baseItemLink : all) {
				if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
					objectiveAndOkrBaseItemLinks.add(baseItemLink);
				}
				if (PropertyValidator.isValid(baseItemLink.getType())
						&& baseItemLink.getType().equals("Objective-Group")) {
					baseItemLinks.add(baseItemLink);
				}
				groupBaseItemIds.put(baseItemLink.getId(), baseItemLink);
			}
		} else {
			baseItemLinks = new ArrayList<>();
			List<BaseItemLink> all = itemLinks;
			for (BaseItemLink baseItemLink : all) {
				if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
					objectiveAndOkrBaseItemLinks.add(baseItemLink);
				}
				if (PropertyValidator.isValid(baseItemLink.getType())
						&& baseItemLink.getType().equals("Objective-Group")) {
					baseItemLinks.add(baseItemLink);
				}

				groupBaseItemIds.put(baseItemLink.getId(), baseItemLink);
			}
		}

		if (PropertyValidator.isValid(baseItemLinks)) {

			if (viewId == null && viewKey == null) {
				objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
			} else {
				ObjectiveCustomView customView = null;

				// A viewId takes precedence over a viewKey. If neither resolves to a view and
				// viewId is not "-1", the group list stays empty.
				if (viewId == null && viewKey != null) {
					customView = objectiveCustomViewRepository.findByKey(viewKey);
				} else if (viewId != null) {
					customView = objectiveCustomViewRepository.findOne(viewId);
				}

				// The "-1" view keeps groups that carry no "custom-view" link. A group whose link
				// list is empty is also left out, because it is only added inside the validity
				// check.
				if (viewId != null && viewId.equals("-1")) {
					// default view: only groups not attached to any custom view
					objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);

					ArrayList<BaseItem> filteredGroups = new ArrayList<BaseItem>();
					if (PropertyValidator.isValid(objectiveGroupList)) {

						for (BaseItem group : objectiveGroupList) {
							if (PropertyValidator.isValid(group.getBaseItemLinks())) {
								BaseItemLink cvLink = group.getBaseItemLinks().stream()
										.filter(link -> link.getType() != null && link.getType().equals("custom-view"))
										.findFirst().orElse(null);

								if (cvLink == null) {
									filteredGroups.add(group);
								}
							}
						}
					}

					objectiveGroupList = filteredGroups;

				} else if (PropertyValidator.isValid(customView)) {
					List<ObjectId> groupIds = new ArrayList<>();

					if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
						for (BaseItemLink link : customView.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && link.getType().equals("objective-group")) {
								groupIds.add(new ObjectId(link.getBaseItemId()));

							}
						}
					}
					SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
							.getPrincipal();

					// The tenant comes from the authenticated principal's context map, so this
					// branch needs a populated security context.
					String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

					Query query = new Query();
					query.addCriteria(Criteria.where("baseItemLinks").in(baseItemLinks));
					query.addCriteria(Criteria.where("_id").in(groupIds));
					query.addCriteria(Criteria.where("tenant").in(tenant));
					query.with(new Sort(Sort.Direction.ASC, "sequence"));

					objectiveGroupList = mongoTemplate.find(query, BaseItem.class);
				}
			}

			LOGGER.debug("Objective Groups of size " + objectiveGroupList.size() + " Found");
			if (PropertyValidator.isValid(objectiveGroupList)) {
				// In mocking mode only group statuses are copied. No objectives, key results or
				// linked items are loaded.
				if (!isMockingModeEnabled) {
					LOGGER.debug("Going to fetch Objectives With Linked Items With in a Group............");

					// This maps an objective id to every group that links it, so an objective
					// shared by two groups is attached to both. Archived links and links without a
					// base item id are skipped.
					Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
					for (BaseItem objectiveGroup : objectiveGroupList) {
						objectiveGroup.links(groupBaseItemIds);
						for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
							if (!PropertyValidator.isValid(link.getBaseItemId()) || link.isArchive()) {
								continue;
							}
							if (!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))) {
								objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
							}

							List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
							objGroups.add(objectiveGroup);
							objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
							objectiveIds.add(new ObjectId(link.getBaseItemId()));
						}

						Status status = objectiveGroup.getStatus();
						// The status is replaced by a new Status carrying only id, title, color
						// and category.
						if (PropertyValidator.isValid(status)) {
							status = new Status(status.getId(), status.getTitle(), status.getColor(),
									status.getCategory());
							objectiveGroup.setStatus(status);
						}
					}
					if (PropertyValidator.isValid(objectiveIds)) {
						List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);

						if (PropertyValidator.isValid(objectivesList)) {
							// Objective Mapped By KR
							Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
							List<ObjectId> keyResultsIds = new ArrayList<>();

							for (BaseItem objective : objectivesList) {
								if (PropertyValidator.isValid(objective.getStatus())) {
									Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
											objective.getStatus().getColor(), objective.getStatus().getCategory());
									objective.setStatus(status);
								}

								if (!isMockingModeEnabled) {
									objective.links(groupBaseItemIds);
								}

								if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
									List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
									for (BaseItem parent : parents) {
										setBaseItemInParent(parent, objective);

										if (isOkrEnabled) {
											// The loop walks backwards so that remove(i) does not
											// shift links that have not been visited yet. Archived
											// links are removed from the objective itself, not
											// just skipped.
											for (int i = objective.getBaseItemLinks().size() - 1; i >= 0; i--) {
												BaseItemLink link = objective.getBaseItemLinks().get(i);
												if (link.isArchive()) {
													objective.getBaseItemLinks().remove(i);
												} else if (PropertyValidator.isValid(link)
														&& PropertyValidator.isValid(link.getBaseItemId())
														&& !link.isArchive()
														&& PropertyValidator.isValid(link.getLinkType())
														&& !link.getLinkType().equals(
																EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
														&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
													// Any remaining link that is neither the parent
													// group nor a child OKR counts as a key result. When
													// a key result hangs under several objectives, the
													// map keeps only the last objective seen.
													keyResultsIds.add(new ObjectId(link.getBaseItemId()));
													keyResultMappedByObjective.put(link.getBaseItemId(), objective);
												}
											}
										}
									}
								}
							}

							if (isOkrEnabled && PropertyValidator.isValid(keyResultsIds)) {
								List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
								keyResultsList.forEach(keyResult -> {
									if (!isMockingModeEnabled) {
										keyResult.links(groupBaseItemIds);
									}
									if (PropertyValidator.isValid(keyResult.getStatus())) {
										Status status = new Status(keyResult.getStatus().getId(),
												keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(),
												keyResult.getStatus().getCategory());
										keyResult.setStatus(status);
									}

									// A key result is attached to the objective recorded for its
									// id in keyResultMappedByObjective.
									setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
								});
							}
						}
					}
				} else {
					for (BaseItem objectiveGroup : objectiveGroupList) {
						Status status = objectiveGroup.getStatus();
						if (PropertyValidator.isValid(status)) {
							status = new Status(status.getId(), status.getTitle(), status.getColor(),
									status.getCategory());
							objectiveGroup.setStatus(status);
						}
					}
				}
			}
		}

		if (!isMockingModeEnabled) {
			if (requestId != null) {
				// Objective Group WITH Linked Items

				objectiveAndOkrBaseItemLinks.sort(Comparator.comparing(BaseItemLink::getSequence));

				// With a requestId the groups are returned at once, and the linked items arrive
				// later through a PushResponse saved under that request id.
				fetchObjGroupsWithLinkedItemsInThread(objectiveGroupList, objectiveAndOkrBaseItemLinks, requestId);
			} else {
				fetchObjGroupsWithLinkedItems(objectiveGroupList, objectiveAndOkrBaseItemLinks);
			}
		}

		return objectiveGroupList;
	}

	/**
	 * This selects items linked as "Objective" or "KR" directly, ordered by sequence, with no
	 * grouping or key-result nesting.
	 */
	private List<BaseItem> fetchObjectivesListAndKR(Boolean isActiveBoard, String sessionId) {
		List<BaseItem> objectiveList = new ArrayList<BaseItem>();
		List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
		HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<>();

		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
		Boolean isOkrEnabled = false;

		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}

		List<BaseItemLink> baseItemLinks = new ArrayList<>();
		List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(isActiveBoard, sessionId);
		for (BaseItemLink baseItemLink : all) {
			if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
				objectiveAndOkrBaseItemLinks.add(baseItemLink);
			}
			if (PropertyValidator.isValid(baseItemLink.getType())
					&& (baseItemLink.getType().equals("Objective") || baseItemLink.getType().equals("KR"))) {
				baseItemLinks.add(baseItemLink);
			}
			groupBaseItemIds.put(baseItemLink.getId(), baseItemLink);
		}
		if (PropertyValidator.isValid(baseItemLinks)) {
			objectiveList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);

			LOGGER.debug("Objective Groups of size " + objectiveList.size() + " Found");
		}
		return objectiveList;
	}

	private void fetchObjGroupsWithLinkedItemsInThread(List<BaseItem> objectiveGroupList,
			List<BaseItemLink> objectiveAndOkrBaseItemLinks, String requestId) {
		// This starts a new, unmanaged thread per call. The method returns before the linked items
		// are resolved.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> responseData = new HashMap<>();
				HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();// adding linkedBaseitem to every
																					// baseItem
				if (PropertyValidator.isValid(objectiveGroupList)
						&& PropertyValidator.isValid(objectiveAndOkrBaseItemLinks)) {
					objAndKrLinkedItemsMap = fetchObjGroupsWithLinkedItems(objectiveGroupList,
							objectiveAndOkrBaseItemLinks);
				}
				ObjectMapper mapper = new ObjectMapper();
				try {
					// push notification
					responseData.put("objAndKrLinkedItemsMap", objAndKrLinkedItemsMap);
					// metaMap is the string "{}", so Jackson writes it as the quoted text "{}",
					// not as an empty object.
					responseData.put("metaMap", "{}");
					PushResponse pushResponse = new PushResponse();
					pushResponse.setRequestId(requestId);
					pushResponse.setResponseCompleted(true);

					// The payload is stored separately under a random UUID key. The PushResponse
					// holds only that key, with content type "String".
					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);
					LOGGER.debug("1. file storage for okr linked items polling");
					// NON_NULL drops null fields from the stored JSON.
					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
					MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData), mongoConfig);
					pushResponse.setContentType(String.class.getSimpleName());
					LOGGER.debug("2. file storage for okr linked items polling");
					pushResponseRepository.save(pushResponse);
					LOGGER.debug("3. polling saved");

				} catch (Exception e) {
					// On any failure a response is still saved as completed, without a file
					// reference or content type, so the request id ends with a completed record
					// unless this save fails too.
					LOGGER.error(StringUtils.getTraceString(e));
					responseData = new HashMap<>();
					PushResponse pushResponse = new PushResponse();
					pushResponse.setRequestId(requestId);
					pushResponse.setResponseCompleted(true);

					pushResponseRepository.save(pushResponse);
				}

			}
		}).start();
	}

	/**
	 * Linked-item maps are built per session id. A session in objectiveListForSessions with no
	 * matching VO gets null maps, and the per-object result map here is a fresh one that is
	 * discarded.
	 */
	private void fetchObjGroupsWithLinkedItemsForAllSessions(Map<String, List<BaseItem>> objectiveListForSessions,
			List<ObjectiveServiceVO> objectiveServiceVOList) {
		Map<String, Map<String, Item>> linkedItemsByItemIdForSessions = new HashMap<>();
		Map<String, Map<String, Item>> linkedItemsByJiraKeyOrTfsIdForSessions = new HashMap<>();

		fetchLinkedItemsForSessions(objectiveServiceVOList);

		objectiveServiceVOList.forEach(objectiveServiceVO -> {
			Map<String, Item> linkedItemsByItemId = new HashMap<String, Item>();
			Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<String, Item>();

			List<Item> linkedItems = objectiveServiceVO.getLinkedItems();

			for (Item item : linkedItems) {
				linkedItemsByItemId.put(item.getId(), item);
				if (PropertyValidator.isValid(item.getJiraKey())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
				} else if (PropertyValidator.isValid(item.getTfsId())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
				}
			}

			linkedItemsByItemIdForSessions.put(objectiveServiceVO.getSessionId(), linkedItemsByItemId);
			linkedItemsByJiraKeyOrTfsIdForSessions.put(objectiveServiceVO.getSessionId(), linkedItemsByJiraKeyOrTfsId);
		});

		for (String sessionId : objectiveListForSessions.keySet()) {
			List<BaseItem> objectiveGroupList = objectiveListForSessions.get(sessionId);
			Map<String, Item> linkedItemsByItemId = linkedItemsByItemIdForSessions.get(sessionId);
			Map<String, Item> linkedItemsByJiraKeyOrTfsId = linkedItemsByJiraKeyOrTfsIdForSessions.get(sessionId);

			for (BaseItem objGrp : objectiveGroupList) {
				if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
					for (BaseItem obj : objGrp.getBaseItemList()) {
						setLinkedItemsMapForOkr(obj, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, new HashMap<>());
					}
				}
			}
		}
	}

	/**
	 * Linked items are fetched for all given links and then indexed for lookup while each
	 * objective and key result is filled in.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> fetchObjGroupsWithLinkedItems(List<BaseItem> objectiveGroupList,
			List<BaseItemLink> objectiveAndOkrBaseItemLinks) {
		HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
		HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();// adding linkedBaseitem to every baseItem
		activeBoardItemsMap = fetchLinkedItems(null, objectiveAndOkrBaseItemLinks);
		Map<String, Item> linkedItemsByItemId = new HashMap<String, Item>();
		Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<String, Item>();

		List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");

		if (PropertyValidator.isValid(linkedItems)) {
			// Items are ordered by the index of their id in the link list. For example, item ids
			// [a, b, c] give a=0, b=1, c=2, and an item not in the list sorts last at
			// Integer.MAX_VALUE. List.sort is stable, so ties keep fetch order, and a repeated
			// item id takes its last index.
			Map<String, Integer> baseItemLinkOrder = new HashMap<>();
			for (int i = 0; i < objectiveAndOkrBaseItemLinks.size(); i++) {
				baseItemLinkOrder.put(objectiveAndOkrBaseItemLinks.get(i).getItemId(), i);
			}
			linkedItems.sort(Comparator
					.comparingInt(item -> baseItemLinkOrder.getOrDefault(item.getId(), Integer.MAX_VALUE)));
			activeBoardItemsMap.put("linkedItems", linkedItems);
		}
		// Each item is indexed by Jira key if present, otherwise by TFS id. An item with both is
		// found only by its Jira key, and a later item with the same key replaces an earlier one.
		for (Item item : linkedItems) {
			linkedItemsByItemId.put(item.getId(), item);
			if (PropertyValidator.isValid(item.getJiraKey())) {
				linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
			} else if (PropertyValidator.isValid(item.getTfsId())) {
				linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
			}
		}
		// Only the groups' direct children are passed in, and each one writes its entries into the
		// shared result map.
		for (BaseItem objGrp : objectiveGroupList) {
			if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
				for (BaseItem obj : objGrp.getBaseItemList()) {
					setLinkedItemsMapForOkr(obj, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, objAndKrLinkedItemsMap);
				}
			}
		}
		return objAndKrLinkedItemsMap;
	}

}
