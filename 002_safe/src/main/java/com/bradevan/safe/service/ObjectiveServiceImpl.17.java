package com.bradevan.safe.service;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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
    private AppConfig.MongoConfig mongoConfig;


	/**
	 * Builds the linked-item lists for the objective and for each key result in its baseItemList,
	 * writes them onto those items, and records them in objAndKrLinkedItemsMap keyed by item id.
	 * It does nothing if the objective id already has an entry that passes isValid.
	 */
	public void setLinkedItemsMapForOkr(BaseItem obj, Map<String, Item> linkedItemsByItemId, Map<String, Item> linkedItemsByJiraKeyOrTfsId, HashMap<String, Object> objAndKrLinkedItemsMap) {
		if(!isValid(objAndKrLinkedItemsMap.get(obj.getId()))) {
			HashMap<String, Object> objectiveLinkedItemsMap = new HashMap<>();
			List<Item> objLinkedItems = new ArrayList<>();
			List<String> objLinkedItemIds = new ArrayList<>();
			Map<String, Object> objLinkedItemsById = new HashMap<>();
			// Null links are dropped and the rest are ordered by sequence. The list is written
			// back so the loop below and the stored links follow that order.
			List<BaseItemLink> links = obj.getBaseItemLinks().stream().filter(Objects::nonNull).sorted(Comparator.comparing(BaseItemLink::getSequence)).collect(Collectors.toList());

			obj.setBaseItemLinks(links);


			if (isValid(obj.getBaseItemLinks())) {
				for (BaseItemLink baseItemLink : obj.getBaseItemLinks()) {
					if (isValid(baseItemLink.getItemId())) {
						if (!baseItemLink.isArchive()) {
							objLinkedItemIds.add(baseItemLink.getItemId());
							Boolean itemAdded = false;

							// A direct hit by item id wins. The jiraKey/tfsId fallback below runs
							// only when this lookup misses.
							Item item = linkedItemsByItemId.get(baseItemLink.getItemId());
							if (isValid(item)) {
								objLinkedItems.add(item);
								itemAdded = true;
							}

							if (isValid(baseItemLink.getLinkedItemById()) && !itemAdded ) {
								Map<String,Object> linkedItemById = (HashMap)baseItemLink.getLinkedItemById();
								String key = "";
								// Only the first value in the map's iteration order is read. Its
								// jiraKey is used before its tfsId, and the key stays empty if
								// neither is set.
								ArrayList<Object> linkedItemByIdValues = linkedItemById.values().stream().collect(Collectors.toCollection(ArrayList::new));
								if(isValid(linkedItemById) && !isValid(item)) {
									if (isValid(linkedItemByIdValues.get(0))) {
										Map<String, Object> linkedItemValue = (HashMap) linkedItemByIdValues.get(0);
										if (isValid(linkedItemValue.get("jiraKey"))) {
											key = (String) linkedItemValue.get("jiraKey");
										} else if (isValid(linkedItemValue.get("tfsId"))) {
											key = (String) linkedItemValue.get("tfsId");
										}
									}
									item = linkedItemsByJiraKeyOrTfsId.get(key);
								}
								if(isValid(item)) {
									// The link counts as resolved when the snapshot map holds an
									// entry under the item's id, origin id or duplicate-of id. In
									// that case the snapshot is not copied into linkedItemsById.
									itemAdded = isValid(linkedItemById.get(item.getId())) || isValid(linkedItemById.get(item.getOriginItemId())) || isValid(linkedItemById.get(item.getDuplicateOfId()));
								}
								// The item is listed only when the key equals its tfsId or
								// jiraKey. A snapshot that did not resolve is merged into
								// linkedItemsById instead.
								if(item != null && isValid(key) && (key.equals(item.getTfsId()) || key.equals(item.getJiraKey()))) {
									objLinkedItems.add(item);
								} else if (!itemAdded) {
									objLinkedItemsById.putAll(baseItemLink.getLinkedItemById());
								}

							}
							// The link's own linkedItem is appended only when the list already
							// passes isValid.
							if (isValid(objLinkedItems)) {
								if (isValid(baseItemLink.getLinkedItem())) {
									objLinkedItems.add(baseItemLink.getLinkedItem());
								}
							}

						}
					}
				}
                // These entries are written only when the objective has valid links. The map and
                // the objective share the same list instances.
                objectiveLinkedItemsMap.put("linkedItems", objLinkedItems);
                objectiveLinkedItemsMap.put("linkedItemsIds", objLinkedItemIds);
                objectiveLinkedItemsMap.put("linkedItemsById", objLinkedItemsById);
                objAndKrLinkedItemsMap.put(obj.getId(), objectiveLinkedItemsMap);

                obj.setLinkedItems(objLinkedItems);
                obj.setLinkedItemsIds(objLinkedItemIds);
                obj.setLinkedItemsById(objLinkedItemsById);

			}
			// Key results are processed even when the objective itself has no links.
			if (isValid(obj.getBaseItemList())) {

				for (BaseItem kr : obj.getBaseItemList()) {
					HashMap<String, Object> krLinkedItemsMap = new HashMap<>();
					List<Item> krLinkedItems = new ArrayList<>();
					List<String> krLinkedItemIds = new ArrayList<>();
					Map<String, Object> krLinkedItemsById = new HashMap<>();
					if (isValid(kr.getBaseItemLinks())) {
						// A fresh list is built first, so the in-place sort below never touches
						// the list the key result came with.
						kr.setBaseItemLinks(kr.getBaseItemLinks().stream().filter(Objects::nonNull).collect(Collectors.toList()));
						kr.getBaseItemLinks().sort(Comparator.comparing(BaseItemLink::getSequence));
						for (BaseItemLink baseItemLink : kr.getBaseItemLinks()) {
							if (isValid(baseItemLink.getItemId())) {
								if (!baseItemLink.isArchive()) {
									krLinkedItemIds.add(baseItemLink.getItemId());
									Boolean itemAdded = false;

									Item item = linkedItemsByItemId.get(baseItemLink.getItemId());
									if (isValid(item)) {
										krLinkedItems.add(item);
										itemAdded = true;
									}
									if (isValid(baseItemLink.getLinkedItemById()) && !itemAdded ) {
										Map<String,Object> linkedItemById = (HashMap)baseItemLink.getLinkedItemById();
										String key = "";
										ArrayList<Object> linkedItemByIdValues = linkedItemById.values().stream().collect(Collectors.toCollection(ArrayList::new));

										if(isValid(linkedItemById) && !isValid(item)) {
											if (isValid(linkedItemByIdValues.get(0))) {
												Map<String, Object> linkedItemValue = (HashMap) linkedItemByIdValues.get(0);
												if (isValid(linkedItemValue.get("jiraKey"))) {
													key = (String) linkedItemValue.get("jiraKey");
												} else if (isValid(linkedItemValue.get("tfsId"))) {
													key = (String) linkedItemValue.get("tfsId");
												}
											}
											item = linkedItemsByJiraKeyOrTfsId.get(key);
										}

										if(isValid(item)) {
											itemAdded = isValid(linkedItemById.get(item.getId())) || isValid(linkedItemById.get(item.getOriginItemId())) || isValid(linkedItemById.get(item.getDuplicateOfId()));
										}
										if(item != null && isValid(key) && (key.equals(item.getTfsId()) || key.equals(item.getJiraKey()))) {
											krLinkedItems.add(item);
										} else if(!itemAdded) {
											krLinkedItemsById.putAll(baseItemLink.getLinkedItemById());
										}

									}
									if (isValid(krLinkedItems)) {
										if (isValid(baseItemLink.getLinkedItem())) {
											krLinkedItems.add(baseItemLink.getLinkedItem());
										}
									}
								}
							}
						}
						krLinkedItemsMap.put("linkedItems", krLinkedItems);
						krLinkedItemsMap.put("linkedItemsIds", krLinkedItemIds);
						krLinkedItemsMap.put("linkedItemsById", krLinkedItemsById);
						objAndKrLinkedItemsMap.put(kr.getId(), krLinkedItemsMap);

						kr.setLinkedItems(krLinkedItems);
						kr.setLinkedItemsIds(krLinkedItemIds);
						kr.setLinkedItemsById(krLinkedItemsById);
					}
				}
			}

		}

	}

    /*
     * Loads an objective with its linked objectives. When a request id is given, the linked items
     * are resolved on a background thread and the result is stored for polling.
     */
	private BaseItem fetchObjective(Boolean isSolutionBoard, String id, Boolean isOkrEnabled,Optional<String> requestId, Boolean isMockingMode, HashMap<String, Object> requestBody) throws Exception {
		BaseItem objective = new BaseItem();
		ArrayList<ObjectId> objectiveIds = new ArrayList<>();

		List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
		objective = baseItemRepository.findOne(id);
		if (!isValid(objective)) {
			return objective;
		}
		if(isValid(objective.getStatus())) {
			// The status is rebuilt from its id, title, color and category, so only those four
			// fields are carried.
			Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
			objective.setStatus(status);
		}
		Map<String, BaseItem> objectiveMappedByGroup = new HashMap<>();
		List<BaseItemLink> linksToRemove = new ArrayList<>();
		List<BaseItemLink> originalLinks = objective.getBaseItemLinks();

		if(originalLinks!=null) {
			List<BaseItemLink> links = originalLinks.stream().filter(Objects::nonNull).collect(Collectors.toList());
			objective.setBaseItemLinks(links);
			// The objective is saved only when null links were removed, so the cleaned list is
			// persisted.
			if(originalLinks.size()!=links.size()) {
				objective = baseItemRepository.save(objective);
			}
		}

		for (BaseItemLink link : objective.getBaseItemLinks()) {
			if (isValid(link)) {
				if (isValid(link.getItemId())) {
					// Every link with an item id is collected, archived ones included.
					// setLinkedItemsMapForOkr skips the archived ones later.
					objectiveAndOkrBaseItemLinks.add(link);
				}
				// Only links outside the listed hierarchy and backlog types make the target a
				// child. Each child id maps back to this objective as its parent.
				if (isValid(link.getBaseItemId()) && !link.isArchive() && isValid(link.getLinkType()) && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()) && !link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()) && !EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())) {
					objectiveMappedByGroup.put(link.getBaseItemId(), objective);
					// new ObjectId throws if the base item id is not a valid ObjectId.
					objectiveIds.add(new ObjectId(link.getBaseItemId()));
				}
				if (link.isArchive()) {
					linksToRemove.add(link);
				}
			}

		}

		if (linksToRemove.size() > 0) {
			// Archived links are removed after the loop, not while iterating the same list.
			objective.getBaseItemLinks().removeAll(linksToRemove);
		}

		List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
		if (isValid(requestBody)) {
			// The filters can drop children, so only the remaining ones become key results.
			objectivesList = applyAllObjectiveFilters(requestBody, objectivesList, 1, true, false, true, true);
		}

		objectivesList.forEach(obj -> {
			if(isValid(obj.getStatus())) {
				Status status = new Status(obj.getStatus().getId(), obj.getStatus().getTitle(), obj.getStatus().getColor(), obj.getStatus().getCategory());
				obj.setStatus(status);
			}
			// Each child is appended to the objective's baseItemList, which
			// setLinkedItemsMapForOkr treats as key results.
			setBaseItemInParent(objectiveMappedByGroup.get(obj.getId()), obj);
			if (isValid(obj.getBaseItemLinks())) {
				obj.getBaseItemLinks().forEach(link -> {
					if (isValid(link) && isValid(link.getItemId())) {
						// Child links join the same list, so one fetch resolves items for the
						// objective and all its key results.
						objectiveAndOkrBaseItemLinks.add(link);
					}
				});
			}
		});

		List<BaseItemLink> objectiveBaseItemLinks = findByBaseItemId(objective.getId());
		List<BaseItem> selectedLinkedGroups = baseItemRepository.findGroupsByBaseItemLinksIn(objectiveBaseItemLinks);
		objective.setSelectedLinkedGroups(selectedLinkedGroups);

		// Mocking mode skips linked-item resolution entirely.
		if (!isMockingMode) {

			if (isValid(requestId) && requestId.isPresent()) {

				// This returns before linked items are resolved. The thread later writes
				// linkedItems onto this same objective instance.
				fetchObjectiveWithLinkedItemsInThread(objective, objectiveAndOkrBaseItemLinks, requestId);
			} else {
				fetchObjectiveWithLinkedItems(objective, objectiveAndOkrBaseItemLinks);
			}
		} else {
			calculationForSingleItem(objective, requestId);
		}
		return objective;

	}

    private void fetchObjectiveWithLinkedItemsInThread(BaseItem objective, List<BaseItemLink> objectiveAndOkrBaseItemLinks, Optional<String> requestId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> responseData = new HashMap<>();
				HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<String, Object>();

				// With no links, an empty map is still stored so the poller receives a completed
				// response.
				if(isValid(objective) && isValid(objectiveAndOkrBaseItemLinks)) {
					objAndKrLinkedItemsMap = fetchObjectiveWithLinkedItems(objective, objectiveAndOkrBaseItemLinks);
				}
                /* Converting the map into JSON, storing it and then saving the push response for polling */
                ObjectMapper mapper = new ObjectMapper();
                try {
                    responseData.put("objAndKrLinkedItemsMap", objAndKrLinkedItemsMap);
                    // metaMap is a string, so it serializes as the JSON string "{}" and not as an
                    // object.
                    responseData.put("metaMap", "{}");
                    PushResponse pushResponse = new PushResponse();
                    if (requestId.isPresent()) {
                        pushResponse.setRequestId(requestId.get());
                    }
                    pushResponse.setResponseCompleted(Boolean.TRUE);

                    // This random key ties the push response to the stored JSON.
                    String fileReferenceKey = UUID.randomUUID().toString();
                    pushResponse.setFileReferenceKey(fileReferenceKey);

                    LOGGER.debug("1. file storage for okr linked items polling");
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    // The data is stored before the push response is saved, so a poller that sees
                    // the response can already read the file.
                    MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData), mongoConfig);

                    pushResponse.setContentType("String");
                    LOGGER.debug("2. file storage for okr linked items polling");
                    pushResponseRepository.save(pushResponse);
                    LOGGER.debug("3. polling saved");
                } catch (Exception e) {
                	LOGGER.error(StringUtils.getTraceString(e));
                    // On failure the response is still marked completed but carries no file key.
                    // requestId is always present here because the caller checked it.
                    responseData = new HashMap<>();
                    PushResponse pushResponse = new PushResponse();
                    pushResponse.setRequestId(requestId.get());
                    pushResponse.setResponseCompleted(Boolean.TRUE);
                    pushResponseRepository.save(pushResponse);
                }
            }
        }).start();
    }

    private HashMap<String, Object> fetchObjectiveWithLinkedItems(BaseItem objective, List<BaseItemLink> objectiveAndOkrBaseItemLinks) {
        HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
        HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();

        activeBoardItemsMap = fetchLinkedItems(null, objectiveAndOkrBaseItemLinks);
		Map<String, Item> linkedItemsByItemId = new HashMap<>();
		Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<>();
		// Items with a jiraKey are indexed only by jiraKey, and the rest by tfsId. A later item
		// with the same key overwrites the earlier one.
		List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
		for(Item item : linkedItems) {
			linkedItemsByItemId.put(item.getId(), item);
			if(isValid(item.getJiraKey())) {
				linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
			} else if(isValid(item.getTfsId())) {
				linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
			}
		}

		/*map for obj linked items*/
        setLinkedItemsMapForOkr(objective, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, objAndKrLinkedItemsMap);

        return objAndKrLinkedItemsMap;
    }

	/**
	 * Appends to the parent's existing list, or replaces a missing or empty list with a new one.
	 */
	public void setBaseItemInParent(BaseItem parent, BaseItem keyResult) {
		List<BaseItem> baseItemList = parent.getBaseItemList();
		if (isValid(baseItemList) && baseItemList.size() > 0) {
			baseItemList.add(keyResult);
		} else {
			List<BaseItem> keyResults = new ArrayList<>();
			keyResults.add(keyResult);
			parent.setBaseItemList(keyResults);
		}
	}

	@Override
	public List<BaseItem> loadObjectivesByBaseItemId(List<ObjectId> baseItemIds) {
		Query query = new Query();
		Sort sort = new Sort(Sort.Direction.ASC, "sequence");
		// Results come back in ascending sequence, which fixes the key-result order.
		query.addCriteria(Criteria.where("_id").in(baseItemIds)).with(sort);
		return mongoTemplate.find(query, BaseItem.class);
	}

	@Override
	public List<BaseItemLink> loadBaseItemLinksBySessionIdAndType(Boolean isSolutionBoard, String sessionId) {
		List<String> linkTypeCodes = new ArrayList<>();
		linkTypeCodes.add(EnumKendis.ART_LINK_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.PARENT_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.CHILD_OBJECTIVE.getCode());
		linkTypeCodes.add(EnumKendis.PARENT_OKR.getCode());
		linkTypeCodes.add(EnumKendis.CHILD_OKR.getCode());
		Query query = new Query();
		// Only unarchived links of the listed objective and OKR types are returned. They are
		// scoped by solutionId on solution boards and by sessionId otherwise.
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("linkType").in(linkTypeCodes));
		if (isSolutionBoard) {
			query.addCriteria(Criteria.where("solutionId").is(sessionId));
		} else {
			query.addCriteria(Criteria.where("sessionId").is(sessionId));
		}
		return mongoTemplate.find(query, BaseItemLink.class);
	}
}
