package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Recursively fetches and processes a list of child objectives.
	 * If an objective is already present in the cache, it is used directly.
	 * Otherwise, it fetches the missing objectives.
	 */
	private void fetchAndRecurseOnChildren(List<BaseItem> childrenToRecurse, BaseItem parentItem, List<HashMap<String, Object>> selectedColumns, List<HashMap<String, Object>> items, HashMap<String, Object> completionData, int[] rowCounter, int depth, BaseItem topGroup, String sessionId, Map<String, BaseItem> itemCache, Map<String, Map<String, Object>> lastCommentMap, Map<String, BacklogItem> backlogItemCache, Map<String, List<Fields>> fieldsCache) throws Exception { // Check internal cache first
		// Children are looked up in itemCache first so an objective reached again elsewhere in the
		// tree is not loaded twice; only the missing ids go to one batch call.
		List<String> childObjectiveIds = childrenToRecurse.stream().map(BaseEntity::getId).collect(Collectors.toList());
		List<String> idsToFetch = new ArrayList<>();
		Map<String, BaseItem> loadedObjectivesMap = new HashMap<>();

		for (String childId : childObjectiveIds) { if (itemCache.containsKey(childId)) { loadedObjectivesMap.put(childId, itemCache.get(childId)); } else { idsToFetch.add(childId); } }
		// The request carries no requestId or isMockingMode, so the batch load fetches linked
		// items inline rather than on a background thread, and "fetchPIs" turns on PI session
		// loading. Fetched last comments are merged into the shared lastCommentMap for later rows.
		if (!idsToFetch.isEmpty()) { HashMap<String, Object> requestBody = new HashMap<>(); requestBody.put("objectiveIds", idsToFetch); requestBody.put("fetchPIs", true); HashMap<String, Object> response = loadObjectivesByBatchIds(requestBody); Map<String, Map<String, Object>> fetchedLastCommentMap = (Map<String, Map<String, Object>>) response.get("lastCommentMap"); if (PropertyValidator.isValid(fetchedLastCommentMap)) { lastCommentMap.putAll(fetchedLastCommentMap); } List<BaseItem> processedObjectives = (List<BaseItem>) response.get("objectives"); if (PropertyValidator.isValid(processedObjectives)) {
			// Cache newly fetched items
			for (BaseItem processedChild : processedObjectives) {
				// Ids the batch does not return are never cached, so a later call asks for them
				// again.
				itemCache.put(processedChild.getId(), processedChild);
				loadedObjectivesMap.put(processedChild.getId(), processedChild);
			} } }
		// A child with no loaded copy is passed on with null pre-fetched data. Depth grows by one
		// per level, and rowCounter is a one-element array so every level bumps the same count.
		for (BaseItem childItem : childrenToRecurse) { BaseItem preFetchedChildData = loadedObjectivesMap.get(childItem.getId()); processBaseItemRecursively(childItem, parentItem, selectedColumns, items, completionData, rowCounter, depth + 1, topGroup, sessionId, preFetchedChildData, itemCache, lastCommentMap, backlogItemCache, fieldsCache); }
	}

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	private HashMap<String, Object> loadObjectivesByBatchIds(HashMap<String, Object> requestBody) throws Exception {

		HashMap<String, Object> responseData = new HashMap<>();

		List<String> objectiveIds = (List<String>) requestBody.get("objectiveIds");
		Optional<String> requestId = Optional.ofNullable((String) requestBody.get("requestId"));
		// Both flags depend only on whether the key is present: a key mapped to false still turns
		// the flag on.
		Boolean isMockingMode = null != requestBody.get("isMockingMode");
		Boolean fetchPIs = null != requestBody.get("fetchPIs");

		if (PropertyValidator.isValid(objectiveIds) && !objectiveIds.isEmpty()) {


			List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);
			// Last comments are fetched for every requested id, including ids no objective was
			// found for.
			List<String> allBaseItemIdsForComment = new ArrayList<>(objectiveIds);
			Map<String, Map<String, Object>> lastCommentMap = fetchLastComments(allBaseItemIdsForComment);
			responseData.put("lastCommentMap", lastCommentMap);

			if (PropertyValidator.isValid(objectives) && !objectives.isEmpty()) {

				Map<String, BaseItem> objectivesById = objectives.stream().collect(Collectors.toMap(BaseEntity::getId, item -> item));

				List<BaseItemLink> allObjectiveAndOkrBaseItemLinks = new ArrayList<>();
				Map<String, BaseItem> allChildObjectivesByGroupId = new HashMap<>();
				List<ObjectId> allChildObjectiveIds = new ArrayList<>();
				Map<String, List<BaseItemLink>> linksByObjectiveId = new HashMap<>();

				for (BaseItem objective : objectives) {
					if (objective == null) continue;

					if (PropertyValidator.isValid(objective.getStatus())) {
						// The status is rebuilt from its id, title, color and category only,
						// before the objectives are saved.
						Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
						objective.setStatus(status);
					}

					List<BaseItemLink> linksToRemove = new ArrayList<>();
					List<BaseItemLink> validLinks = new ArrayList<>();
					List<BaseItemLink> objectiveLinks = new ArrayList<>();

					String objectiveTitle = objective.getTitle() != null ? objective.getTitle() : "Unknown";
					String objectiveKey = (objective.getKey() != null && !objective.getKey().isEmpty())? objective.getKey(): "No Key";

					if (PropertyValidator.isValid(objective.getBaseItemLinks())) {

						for (BaseItemLink link : objective.getBaseItemLinks()) {

							if (!PropertyValidator.isValid(link)) continue;
							String linkType = link.getLinkType() != null ? link.getLinkType() : "Unknown";
							String linkId = link.getId() != null ? link.getId() : "Unknown";
							String baseItemId = link.getBaseItemId() != null ? link.getBaseItemId() : "Unknown";
							String itemId = link.getItemId() != null ? link.getItemId() : "Unknown";
							Boolean isArchived = link.isArchive();

							// Every link goes into both lists; only validLinks drops archived
							// links, so linksByObjectiveId still counts archived ones.
							validLinks.add(link);
							objectiveLinks.add(link);

							// Collect links to items and to backlog items for linked-item lookup
							if (PropertyValidator.isValid(link.getItemId())) {
								allObjectiveAndOkrBaseItemLinks.add(link);
							} else if ("backLogItem".equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId())) {
								allObjectiveAndOkrBaseItemLinks.add(link);
							}
							// Child Group Detection Logic
							if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
								// Check if it is a valid child-type link (Parent-Child relationship)
								if (PropertyValidator.isValid(link.getLinkType()) && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()) && !link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()) && !EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())) {
									allChildObjectivesByGroupId.put(link.getBaseItemId(), objective);
									// new ObjectId throws IllegalArgumentException if baseItemId
									// is not a valid hex ObjectId.
									allChildObjectiveIds.add(new ObjectId(link.getBaseItemId()));
								}
							}

							if (link.isArchive()) {
								linksToRemove.add(link);
							}
						}
					}
					if (!linksToRemove.isEmpty()) {
						validLinks.removeAll(linksToRemove);
					}
					objective.setBaseItemLinks(validLinks);
					linksByObjectiveId.put(objective.getId(), objectiveLinks);
				}

				// This writes back the rebuilt status and the link lists without archived entries.
				// It runs before child objectives are loaded and before user names are replaced
				// below.
				baseItemRepository.save(objectives);

				if (!allChildObjectiveIds.isEmpty()) {
					List<BaseItem> allChildObjectives = loadObjectivesByBaseItemId(allChildObjectiveIds);
					for (BaseItem childObj : allChildObjectives) {
						if (childObj == null) continue;

						if (PropertyValidator.isValid(childObj.getStatus())) {
							Status status = new Status(childObj.getStatus().getId(), childObj.getStatus().getTitle(), childObj.getStatus().getColor(), childObj.getStatus().getCategory());
							childObj.setStatus(status);
						}
						BaseItem parentObjective = allChildObjectivesByGroupId.get(childObj.getId());
						if (parentObjective != null) {
							setBaseItemInParent(parentObjective, childObj);
						}
						if (PropertyValidator.isValid(childObj.getBaseItemLinks())) {
							for (BaseItemLink link : childObj.getBaseItemLinks()) {
								if (PropertyValidator.isValid(link)) {
									// Collect child links to items and to backlog items as well
									if (PropertyValidator.isValid(link.getItemId())) {
										allObjectiveAndOkrBaseItemLinks.add(link);
									} else if ("backLogItem".equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId())) {
										allObjectiveAndOkrBaseItemLinks.add(link);
									}
								}
							}
						}
					}
				}

				List<BaseItemLink> allLinks = linksByObjectiveId.values().stream().flatMap(List::stream).collect(Collectors.toList());

				// Any link, even an archived one, is enough to trigger the linked-group lookup.
				if (!allLinks.isEmpty()) {
					optimizedSetLinkedGroups(objectives);
				}

				if (isMockingMode) {
					calculationForBatchItems(objectives, requestId);
				} else {
					// With a requestId the linked items go out through a PushResponse, not through
					// this response.
					if (PropertyValidator.isValid(requestId) && requestId.isPresent()) {
						fetchObjectivesWithLinkedItemsInThread(objectives, allObjectiveAndOkrBaseItemLinks, requestId);
					} else {
						fetchObjectivesWithLinkedItems(objectives, allObjectiveAndOkrBaseItemLinks);
					}
				}

				// [PI Field Logic]
				// Fetches minimal session details for PI headers and board session links.
				if (fetchPIs && !objectives.isEmpty()) {
					Set<String> sessionIds = new HashSet<>();
					for (BaseItem objective : objectives) {
						if (PropertyValidator.isValid(objective.getBaseItemList())) {
							for (BaseItem obj : objective.getBaseItemList()) {
								if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
									for (BaseItemLink link : obj.getBaseItemLinks()) {
										// Condition for PI header / session link
										if (
												// SessionConfiguration Link
												(EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getSessionId()))
														// Or SessionBoard Link
														|| (EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && PropertyValidator.isValid(link.getSessionBoardId()))) {
											if (PropertyValidator.isValid(link.getSessionId())) {
												sessionIds.add(link.getSessionId());
											}
										}
									}
								}
							}
						}
					}

					if (PropertyValidator.isValid(sessionIds)) {
						List<Session> sessions = sessionRepository.findMinimalSessionsByIdIn(new ArrayList<>(sessionIds));
						// Map for response
						Map<String, Session> sessionMapById = sessions.stream().collect(Collectors.toMap(BaseEntity::getId, session -> session));
						// The key is left out when no session id was found, so callers must allow
						// for it to be missing.
						responseData.put("sessionMapById", sessionMapById);
					}
				}

				// [User Name Resolution Logic]
				// Batch resolves User IDs/Emails to full names for display.
				if (isMockingMode) {
					// Collect all unique user emails (createdBy, updatedBy) from BaseItems
					Set<String> allUserEmails = new HashSet<>();
					for (BaseItem objective : objectives) {
						if (PropertyValidator.isValid(objective.getCreatedBy())) {
							allUserEmails.add(objective.getCreatedBy());
						}
						if (PropertyValidator.isValid(objective.getUpdatedBy())) {
							allUserEmails.add(objective.getUpdatedBy());
						}
					}

					if (PropertyValidator.isValid(allUserEmails)) {
						// Fetch full user details in one batch

						List<User> users = userRepository.findByUserNameIgnoreCaseIn(new ArrayList<>(allUserEmails));
						Map<String, User> userMap = new HashMap<>();
						if (PropertyValidator.isValid(users)) {
							for (User user : users) {
								// Users without a full name are skipped, so their fields keep the
								// original email or user name.
								if (PropertyValidator.isValid(user.getUserName()) && PropertyValidator.isValid(user.getFullName())) {
									userMap.put(user.getUserName(), user);
								}
							}
						}
						// Replace email/username with full name in each objective
						for (BaseItem objective : objectives) {
							User createdByUser = userMap.get(objective.getCreatedBy());
							User updatedByUser = userMap.get(objective.getUpdatedBy());

							if (createdByUser != null) objective.setCreatedBy(createdByUser.getFullName());
							if (updatedByUser != null) objective.setUpdatedBy(updatedByUser.getFullName());
						}
					}
				}

				responseData.put("objectives", objectives);

			} else {
				// "objectives" is always set, at worst to an empty list; "lastCommentMap" is set
				// only when ids were given.
				responseData.put("objectives", new ArrayList<BaseItem>());
			}

		} else {
			responseData.put("objectives", new ArrayList<BaseItem>());
		}

		return responseData;
	}

	/**
	 * Each objective gets the groups whose links point at it. A group holding several links to the
	 * same objective is listed once for it. Objectives with no group get an immutable empty list.
	 */
	public void optimizedSetLinkedGroups(List<BaseItem> objectives) throws Exception {
		if (objectives == null || objectives.isEmpty()) {
			return;
		}
		// Gather all the objective IDs from our input list.
		List<String> objectiveIds = objectives.stream().map(BaseEntity::getId).collect(Collectors.toList());

		// Query 1: Fetch all links pointing to any of our objectives.
		List<BaseItemLink> allLinks = findByBaseItemIdIn(objectiveIds);

		if (allLinks.isEmpty()) {
			// Collections.emptyList() is immutable, so callers must not add to
			// selectedLinkedGroups.
			objectives.forEach(obj -> obj.setSelectedLinkedGroups(Collections.emptyList()));
			return;
		}

		// Query 2: Fetch all group objectives that are linked to any of the links we found.
		List<BaseItem> allGroups = baseItemRepository.findGroupsByBaseItemLinksIn(allLinks);

		// Process in memory for performance.
		Set<String> objectiveIdSet = new HashSet<>(objectiveIds);
		Map<String, List<BaseItem>> groupsByObjectiveId = new HashMap<>();

		for (BaseItem group : allGroups) {
			// If the group has no links, we can't determine its relevance, so we skip it.
			if (group.getBaseItemLinks() == null) {
				// Groups with a null link list are skipped. Links with a null baseItemId never
				// match the id set.
				continue;
			}

			// A group is relevant if at least one of its links points to one of our objectives.
			Set<String> relevantObjectiveIdsForThisGroup = new HashSet<>();
			for (BaseItemLink link : group.getBaseItemLinks()) {
				// Check if the link points to one of the objectives we are processing.
				if (objectiveIdSet.contains(link.getBaseItemId())) {
					relevantObjectiveIdsForThisGroup.add(link.getBaseItemId());
				}
			}

			// Associate the group with each relevant objective.
			for (String objectiveId : relevantObjectiveIdsForThisGroup) {
				groupsByObjectiveId.computeIfAbsent(objectiveId, k -> new ArrayList<>()).add(group);
			}
		}

		// Finally, set the selected groups on each objective.
		for (BaseItem objective : objectives) {
			List<BaseItem> selectedLinkedGroups = groupsByObjectiveId.getOrDefault(objective.getId(), Collections.emptyList());
			objective.setSelectedLinkedGroups(selectedLinkedGroups);
		}
	}

	public List<BaseItemLink> findByBaseItemIdIn(List<String> objectiveIds) throws Exception {
		// Empty or null input returns an immutable empty list without querying Mongo.
		if (objectiveIds == null || objectiveIds.isEmpty()) {
			return Collections.emptyList();
		}
		Query query = new Query();
		query.addCriteria(Criteria.where("baseItemId").in(objectiveIds));
		return mongoTemplate.find(query, BaseItemLink.class);
	}

	private void fetchObjectivesWithLinkedItemsInThread(List<BaseItem> objectives, List<BaseItemLink> allObjectiveAndOkrBaseItemLinks, Optional<String> requestId) throws Exception {
		// This runs on a plain new Thread and the method returns at once. The caller learns the
		// result only through the saved PushResponse.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> responseData = new HashMap<>();
				HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();

				// With no objectives or links, an empty linked-items map is still stored and
				// pushed.
				if (PropertyValidator.isValid(objectives) && !objectives.isEmpty() && PropertyValidator.isValid(allObjectiveAndOkrBaseItemLinks)) {
					try {
						objAndKrLinkedItemsMap = fetchObjectivesWithLinkedItems(objectives, allObjectiveAndOkrBaseItemLinks);
					} catch (Exception e) {
						// This rethrow happens outside the try below, so it ends run() and does
						// not reach that catch block.
						throw new RuntimeException(e);
					}
				}

				ObjectMapper mapper = new ObjectMapper();
				try {
					responseData.put("objAndKrLinkedItemsMap", objAndKrLinkedItemsMap);
					// metaMap is a string, so it is written as the JSON string "{}" rather than an
					// object.
					responseData.put("metaMap", "{}");
					PushResponse pushResponse = new PushResponse();
					if (requestId.isPresent()) {
						pushResponse.setRequestId(requestId.get());
					}
					pushResponse.setResponseCompleted(true);
					// The random key ties the stored JSON to the PushResponse that announces it.
					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);

					// Store the JSON string under the file reference key
					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
					MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData), mongoConfig);

					pushResponse.setContentType("String");
					pushResponseRepository.save(pushResponse);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseData = new HashMap<>();
					// On a storage or serialization failure the response is still marked
					// completed, but it has no fileReferenceKey and no content type.
					PushResponse pushResponse = new PushResponse();
					if (requestId.isPresent()) {
						pushResponse.setRequestId(requestId.get());
					}
					pushResponse.setResponseCompleted(true);
					pushResponseRepository.save(pushResponse);
				}
			}
		}).start();
	}

	private HashMap<String, Object> fetchObjectivesWithLinkedItems(List<BaseItem> objectives, List<BaseItemLink> allObjectiveAndOkrBaseItemLinks) throws Exception {

		HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
		HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();

		activeBoardItemsMap = fetchLinkedItems(null, allObjectiveAndOkrBaseItemLinks);

		Map<String, Item> linkedItemsByItemId = new HashMap<>();
		Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<>();

		List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");

		if (PropertyValidator.isValid(linkedItems)) {
			for (Item item : linkedItems) {
				linkedItemsByItemId.put(item.getId(), item);
				// jiraKey takes precedence over tfsId. Items sharing a key overwrite each other,
				// and the last one wins.
				if (PropertyValidator.isValid(item.getJiraKey())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
				} else if (PropertyValidator.isValid(item.getTfsId())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
				}
			}
		}

		for (BaseItem objective : objectives) {
			setLinkedItemsMapForOkr(objective, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId, objAndKrLinkedItemsMap);
		}

		return objAndKrLinkedItemsMap;
	}

}
