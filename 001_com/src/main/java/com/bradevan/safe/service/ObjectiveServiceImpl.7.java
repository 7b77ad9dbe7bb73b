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
import com.bradevan.safe.persistence.repository.ObjectiveServiceDAO;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

    @Autowired
    private ObjectiveServiceDAO objectiveServiceDAO;

    /**
     * Batch form of fetchObjectives for several boards. Objectives are loaded and processed before
     * key results. The returned map is the same one whose groups those steps fill in.
     */
    private Map<String, List<BaseItem>> fetchObjectivesForBoards(List<String> sessionIds, Boolean isOkrEnabled, String tenant, Boolean isMockingMode) {
        List<ModuleConfiguration> objectiveMenuPermissions = objectiveMenuPermissionsRepository.findBySessionIdIn(sessionIds);
        // Collectors.toMap throws IllegalStateException if two configurations share a session id.
        Map<String, ModuleConfiguration> objectiveMenuPermissionsMap =  objectiveMenuPermissions.stream().filter(objMenuPermission-> sessionIds.contains( objMenuPermission.getSessionId())).collect(Collectors.toMap(ModuleConfiguration::getSessionId,  objPerm -> objPerm));
        Map<String, List<BaseItemLink>> objectiveAndOkrBaseItemLinks = new HashMap<>();
        Map<String, List<BaseItemLink>> baseItemLinks = new HashMap<>();
        Map<String, Map<String, BaseItemLink>> groupBaseItemId = new HashMap<>();
        // The three empty maps are passed in and read afterwards, keyed by session id.
        objectiveServiceDAO.loadBaseItemLinksBySessionIdInAndType(sessionIds, objectiveAndOkrBaseItemLinks, baseItemLinks, groupBaseItemId);
        Map<String, List<BaseItem>> objectiveGroupListAgainstSessionId = objectiveServiceDAO.findObjectiveGroupListForSessionByBaseItemLinks(baseItemLinks);

        List<ObjectiveServiceVO> objectiveServiceVOList = new LinkedList<>();
        for(String sessionId:sessionIds){
            ObjectiveServiceVO objectiveServiceVO = new ObjectiveServiceVO();
            // A session with no links gets null from these lookups.
            objectiveServiceVO.setBaseItemLinks(baseItemLinks.get(sessionId));
            objectiveServiceVO.setObjectiveAndOkrBaseItemLinks(objectiveAndOkrBaseItemLinks.get(sessionId));
            objectiveServiceVO.setGroupBaseItemIds(groupBaseItemId.get(sessionId));

            List<ObjectId> objectiveIds = filterObjectiveIdsWithLinkedItems(objectiveServiceVO.getBaseItemLinks(), objectiveServiceVO.getObjectiveMappedByGroup(),
            objectiveGroupListAgainstSessionId.get(sessionId), objectiveServiceVO.getGroupBaseItemIds());

            objectiveServiceVO.setSessionId(sessionId);
            objectiveServiceVO.setObjectiveIds(objectiveIds);
            objectiveServiceVO.setTenant(tenant);
            objectiveServiceVOList.add(objectiveServiceVO);

        }

        Map<String, List<BaseItem>> objectiveListForSessions = objectiveServiceDAO.loadBaseItemsForAllSessions(objectiveServiceVOList, false);
        processObjectiveList(objectiveServiceVOList, objectiveListForSessions,objectiveMenuPermissionsMap, isMockingMode, isOkrEnabled);

        Map<String, List<BaseItem>> krListForSessions = objectiveServiceDAO.loadBaseItemsForAllSessions(objectiveServiceVOList, true);
        processKrData(objectiveServiceVOList, krListForSessions, objectiveMenuPermissionsMap, isOkrEnabled, isMockingMode);

        fetchObjGroupsWithLinkedItemsForAllSessions(objectiveGroupListAgainstSessionId, objectiveServiceVOList);
        return objectiveGroupListAgainstSessionId;
	}

    @Override
    public ObjectiveCustomView getCustomViewIdByKey(String key) throws Exception {
        return objectiveCustomViewRepository.findByKey(key);
    }

    /**
     * Builds the group, objective and key result tree for one board. A stored module configuration
     * overrides the isOkrEnabled argument.
     */
    private List<BaseItem> fetchObjectives(Boolean isSolutionBoard, String sessionId, Boolean isOkrEnabled, List<BaseItemLink> itemLinks,
                                  String requestId, Boolean isMockingMode, String viewId, String viewKey) {
        List<BaseItem> objectiveGroupList = new ArrayList<>();
        ArrayList<ObjectId> objectiveIds = new ArrayList<>();
        List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
        HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<>();
        ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
        if (PropertyValidator.isValid(objectiveMenuPermission)) {
            isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
        }

        List<BaseItemLink> baseItemLinks;
        // When no links are given they are loaded for the session, otherwise the given links are
        // used. Both branches sort them the same way.
        if (itemLinks == null) {
            baseItemLinks = new ArrayList<>();
            List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(isSolutionBoard, sessionId);
            for (BaseItemLink baseItemLink : all) {
                // Only links with an item id are used for linked-item lookup. Type matching is
                // exact. Every link is indexed by id for the later links() calls.
                if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
                    objectiveAndOkrBaseItemLinks.add(baseItemLink);
                }
                if (PropertyValidator.isValid(baseItemLink.getType()) && baseItemLink.getType().equals("Objective-Group")) {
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
                if (PropertyValidator.isValid(baseItemLink.getType()) && baseItemLink.getType().equals("Objective-Group")) {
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
                if (viewId == null && viewKey != null) {
                    customView = objectiveCustomViewRepository.findByKey(viewKey);
                } else if (viewId != null) {
                    customView = objectiveCustomViewRepository.findOne(viewId);
                }

				// A view id of "-1" means "groups without a custom view". Groups with no base item
				// links at all are dropped here too, because only groups with valid links reach
				// the check.
				if(viewId!=null && viewId.equals("-1")) {
					objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
					ArrayList<BaseItem> filteredGroups = new ArrayList<>();
					if (PropertyValidator.isValid(objectiveGroupList)) {
						for (BaseItem group : objectiveGroupList) {
							if (PropertyValidator.isValid(group.getBaseItemLinks())) {
								BaseItemLink cvLink = group.getBaseItemLinks().stream().filter(link -> link.getType() != null && link.getType().equals("custom-view")).findFirst().orElse(null);
								if (cvLink == null) {
									filteredGroups.add(group);
								}
							}
						}
					}
					objectiveGroupList = filteredGroups;
				} else if (PropertyValidator.isValid(customView)){
					List<ObjectId> groupIds = new ArrayList<>();
					if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
						for (BaseItemLink link : customView.getBaseItemLinks()) {
							// This type is matched exactly and case-sensitively against
							// "objective-group". It is a different string from the
							// "Objective-Group" used for board links. new ObjectId throws
							// IllegalArgumentException when the id is not a valid ObjectId string.
							if (PropertyValidator.isValid(link) && link.getType().equals("objective-group")) {
								groupIds.add(new ObjectId(link.getBaseItemId()));
							}
						}
					}
					// Requires an authenticated SecureUser in the security context. If no tenant
					// entry exists, String.valueOf yields the text "null" and the query matches on
					// that.
					SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
					String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
					Query query = new Query();
					// Groups must be linked to this board, listed in the custom view and belong to
					// the caller's tenant. They are returned by ascending sequence.
					query.addCriteria(Criteria.where("baseItemLinks").in(baseItemLinks));
					query.addCriteria(Criteria.where("_id").in(groupIds));
					query.addCriteria(Criteria.where("tenant").in(tenant));
					query.with(new Sort(Sort.Direction.ASC, "sequence"));
					objectiveGroupList = mongoTemplate.find(query, BaseItem.class);
                }
            }
           LOGGER.debug("Objective Groups of size " + objectiveGroupList.size() + " Found");
            if (PropertyValidator.isValid(objectiveGroupList)) {
                // In mocking mode only group statuses are rebuilt. No objectives are attached and
                // no linked items are fetched.
                if (!isMockingMode) {
                    LOGGER.debug("Going to fetch Objectives With Linked Items With in a Group............");
                    Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();//for objectiveIds linked with objective group
                    for (BaseItem objectiveGroup : objectiveGroupList) {
                        objectiveGroup.links(groupBaseItemIds);
                        for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                            // An objective linked from several groups is mapped to every one of
                            // them, so it is attached under each group. Archived links are
                            // ignored. objectiveIds can hold the same id more than once.
                            if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                                //if objective ids is not already present in the objectiveMappedByGroup
                                if (!PropertyValidator.isValid((objectiveMappedByGroup.get(link.getBaseItemId())))) {
                                    objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
                                }
                                //updating the value of object id with map
                                List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
                                objGroups.add(objectiveGroup);
                                objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
                                objectiveIds.add(new ObjectId(link.getBaseItemId()));
                            }
                        }
                        Status status = objectiveGroup.getStatus();
                        if (PropertyValidator.isValid(status)) {
                            // Each status is replaced by a new Status built only from id, title,
                            // color and category.
                            status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                            objectiveGroup.setStatus(status);
                        }
                    }

                    if (PropertyValidator.isValid(objectiveIds)) {
                        List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
                        if (PropertyValidator.isValid(objectivesList)) {
                            Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
                            List<ObjectId> keyResultsIds = new ArrayList<>();
                            for (BaseItem objective : objectivesList) {
                                if (PropertyValidator.isValid(objective.getStatus())) {
                                    Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                                    objective.setStatus(status);
								}
								if(!isMockingMode) {
									objective.links(groupBaseItemIds);
								}
								if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
									List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
									for (BaseItem parent : parents) {
										setBaseItemInParent(parent, objective);
										if (isOkrEnabled) {
											// Iterate backwards so that remove(i) never shifts a
											// link that has not been visited yet. This loop runs
											// once per parent group. An objective in 2 groups with
											// 3 key-result links therefore adds 6 ids to
											// keyResultsIds.
											for (int i = objective.getBaseItemLinks().size()-1; i>=0;i-- ) {
												BaseItemLink link = objective.getBaseItemLinks().get(i);
												if (link.isArchive()) {
													objective.getBaseItemLinks().remove(i);
												} else if(PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
														&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
													keyResultsIds.add(new ObjectId(link.getBaseItemId()));
													// A key result linked from several objectives stays
													// mapped only to the objective that recorded it
													// last, so it is attached to that one objective
													// only.
													keyResultMappedByObjective.put(link.getBaseItemId(), objective);
												}
											}
										}
									}
								}
                            }

                            // Key results are loaded in one query, and each is attached to its
                            // recorded objective.
                            if (isOkrEnabled && PropertyValidator.isValid(keyResultsIds)) {
                                List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                                keyResultsList.forEach(keyResult -> {
									if(!isMockingMode) {
										keyResult.links(groupBaseItemIds);
									}
									if(PropertyValidator.isValid(keyResult.getStatus())) {
										Status status1 = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
										keyResult.setStatus(status1);
									}
                                    setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);

								});
                            }
                        }
                    }
                } else {
                    for (BaseItem objectiveGroup : objectiveGroupList) {
                        Status status = objectiveGroup.getStatus();
                        if (PropertyValidator.isValid(status)) {
                            status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                            objectiveGroup.setStatus(status);
                        }
                    }
                }
            }
        }

        // With a request id, linked items are computed on a background thread and this method
        // returns the groups without them. The result is delivered via PushResponse. Only this
        // path sorts the links by sequence first.
        if (!isMockingMode) {
            if (requestId != null) {
                objectiveAndOkrBaseItemLinks.sort(Comparator.comparing(BaseItemLink::getSequence));
                fetchObjGroupsWithLinkedItemsInThread(objectiveGroupList, objectiveAndOkrBaseItemLinks, requestId);
            } else {
                fetchObjGroupsWithLinkedItems(objectiveGroupList, objectiveAndOkrBaseItemLinks);
            }
        }

        return objectiveGroupList;
	}

	/**
	 * Returns a flat list of items whose board links are typed exactly "Objective" or "KR",
	 * ordered by sequence. No grouping or key-result nesting is done.
	 */
	private List<BaseItem> fetchObjectivesListAndKR(Boolean isSolutionBoard, String sessionId) {
		List<BaseItem> objectiveList = new ArrayList<>();
		List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
		HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<>();
		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
		Boolean isOkrEnabled = false;
		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}
		List<BaseItemLink> baseItemLinks = new ArrayList<>();
		List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(isSolutionBoard, sessionId);
		for (BaseItemLink baseItemLink : all) {
			if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
				objectiveAndOkrBaseItemLinks.add(baseItemLink);
			}
			if (PropertyValidator.isValid(baseItemLink.getType()) && (baseItemLink.getType().equals("Objective") || baseItemLink.getType().equals("KR"))) {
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


    /**
     * Starts a new thread per call. The caller polls by request id. Either list being empty still
     * produces a completed response with an empty map.
     */
    private void fetchObjGroupsWithLinkedItemsInThread(List<BaseItem> objectiveGroupList, List<BaseItemLink> objectiveAndOkrBaseItemLinks, String requestId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> responseData = new HashMap<>();

                HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();
                if (PropertyValidator.isValid(objectiveGroupList) && PropertyValidator.isValid(objectiveAndOkrBaseItemLinks)) {
                    objAndKrLinkedItemsMap = fetchObjGroupsWithLinkedItems(objectiveGroupList, objectiveAndOkrBaseItemLinks);
                }

                ObjectMapper mapper = new ObjectMapper();
                try {
                    responseData.put("objAndKrLinkedItemsMap", objAndKrLinkedItemsMap);


                    // metaMap is a string, so it serializes as the JSON string "{}" and not as an
                    // object.
                    responseData.put("metaMap", "{}");
                    PushResponse pushResponse = new PushResponse();
                    pushResponse.setRequestId(requestId);
                    pushResponse.setResponseCompleted(Boolean.TRUE);

                    // The data is stored under a random key before the PushResponse that
                    // references it is saved. A poller that sees the record therefore finds the
                    // data already written.
                    String fileReferenceKey = UUID.randomUUID().toString();
                    pushResponse.setFileReferenceKey(fileReferenceKey);
                    LOGGER.debug("1. file storage for okr linked items polling");
                    // Null fields are left out of the stored JSON.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData), mongoConfig);

                    pushResponse.setContentType("String");

                    LOGGER.debug("2. file storage for okr linked items polling");
                    pushResponseRepository.save(pushResponse);
                    LOGGER.debug("3. polling saved");
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                    responseData = new HashMap<>();
                    PushResponse pushResponse = new PushResponse();
                    pushResponse.setRequestId(requestId);
                    pushResponse.setResponseCompleted(Boolean.TRUE);
                    pushResponseRepository.save(pushResponse);
                }
            }
        }).start();
    }

    /**
     * Builds per-session lookups of linked items by item id and by Jira key, with the TFS id used
     * only when no Jira key exists. A later item with the same key replaces an earlier one.
     */
    private void fetchObjGroupsWithLinkedItemsForAllSessions(Map<String, List<BaseItem>> objectiveListForSessions, List<ObjectiveServiceVO> objectiveServiceVOList) {
	    Map<String, Map<String, Item>> linkedItemsByItemIdForSessions = new HashMap<>();
	    Map<String, Map<String, Item>> linkedItemsByJiraKeyOrTfsIdForSessions = new HashMap<>();

        // Runs first so each value object's linked items can be read below.
        fetchLinkedItemsForSessions(objectiveServiceVOList);
	    objectiveServiceVOList.forEach(objectiveServiceVO -> {
            Map<String, Item> linkedItemsByItemId = new HashMap<>();//if the key is item id
            Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<>();//if key is jira or tfs ID
            List<Item> linkedItems = objectiveServiceVO.getLinkedItems();
            for(Item item: linkedItems){
                linkedItemsByItemId.put(item.getId(), item);
                if(PropertyValidator.isValid(item.getJiraKey())){
                    linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
                }else if (PropertyValidator.isValid(item.getTfsId())){
                    linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
                }
            }
            linkedItemsByItemIdForSessions.put(objectiveServiceVO.getSessionId(), linkedItemsByItemId);
            linkedItemsByJiraKeyOrTfsIdForSessions.put(objectiveServiceVO.getSessionId(), linkedItemsByJiraKeyOrTfsId);

        });

        for(String sessionId: objectiveListForSessions.keySet()) {
            List<BaseItem> objectiveGroupList = objectiveListForSessions.get(sessionId);
            Map<String, Item> linkedItemsByItemId = linkedItemsByItemIdForSessions.get(sessionId);
            Map<String, Item> linkedItemsByJiraKeyOrTfsId = linkedItemsByJiraKeyOrTfsIdForSessions.get(sessionId);

            // Only objectives directly under each group are passed, each with its own fresh map.
            for (BaseItem objGrp : objectiveGroupList) {
                if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
                    for (BaseItem obj : objGrp.getBaseItemList()) {
                        setLinkedItemsMapForOkr(obj, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, new HashMap<>());
                    }
                }
            }
        }

    }


}
