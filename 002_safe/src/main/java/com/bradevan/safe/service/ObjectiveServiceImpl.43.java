package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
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
	private SessionRepository sessionRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	/**
	 * Builds the "Linked Items" cell text. A "Linked Items" row returns its stored linkedItems
	 * field. A KR whose Progress Criteria is "By Items" returns its linked keys joined by commas.
	 * Every other case falls through to the count of baseItemList, or "0" when that list is null.
	 */
	private String getLinkedItemsValue(BaseItem objective, List<Fields> fieldsParam, java.util.Map<String, BacklogItem> backlogItemCache) throws Exception {
		if ("Linked Items".equals(objective.getType()) && objective.getFields() != null) {
			Object linkedItemsValue = objective.getFields().get("linkedItems");
			if (linkedItemsValue != null) {
				return linkedItemsValue.toString();
			}
		}

		if ("KR".equals(objective.getType())) {
			String progressCriteria = null;
			if (PropertyValidator.isValid(objective.getFields()) && fieldsParam != null) {
				Optional<Fields> progressCriteriaField = fieldsParam.stream()
						.filter(f -> "Progress Criteria".equalsIgnoreCase(f.getTitle())).findFirst();
				if (progressCriteriaField.isPresent()) {
					Object progressCriteriaValue = objective.getFields().get(progressCriteriaField.get().getId());
					if (progressCriteriaValue != null) {
						progressCriteria = progressCriteriaValue.toString();
					}
				}
			}

			// The match is exact and case-sensitive. A KR with any other criteria, or with none,
			// gets "" rather than the item count.
			if (progressCriteria == null || !"By Items".equals(progressCriteria)) {
				return "";
			}

			// For "By Items", collect all linked item keys (Item table + BacklogItem table)
			java.util.Set<String> allLinkedItemKeys = new java.util.LinkedHashSet<>();

			// 1. Collect keys from Item table (objective.getLinkedItems())
			if (PropertyValidator.isValid(objective.getLinkedItems())) {
				for (Item item : objective.getLinkedItems()) {
					// Items with no item type are skipped even when they carry a key.
					if (item.getItemType() == null) continue;
					// Key precedence is jiraKey, then tfsId, then title. Blank or whitespace-only
					// keys are never added.
					String key = null;
					if (PropertyValidator.isValid(item.getJiraKey())) {
						key = item.getJiraKey();
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						key = item.getTfsId();
					} else if (PropertyValidator.isValid(item.getTitle())) {
						key = item.getTitle();
					}
					if (key != null && !key.trim().isEmpty()) {
						allLinkedItemKeys.add(key);
					}
				}
			}

			// 2. Collect keys from BacklogItem table (objective.getBaseItemLinks() with linkType "backLogItem")
			if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
				// Collect backlog item IDs that need to be fetched
				java.util.Set<String> missingBacklogItemIds = new java.util.HashSet<>();
				
				for (BaseItemLink link : objective.getBaseItemLinks()) {
					if ("backLogItem".equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId())) {
						String baseItemId = link.getBaseItemId();
						// With a null cache, every backlog link counts as missing and is fetched
						// on every call.
						BacklogItem backlogItem = backlogItemCache != null ? backlogItemCache.get(baseItemId) : null;
						if (backlogItem != null) {
							String key = getBacklogItemKey(backlogItem);
							if (key != null && !key.trim().isEmpty()) {
								allLinkedItemKeys.add(key);
							}
						} else {
							// Add to missing list for batch fetch
							missingBacklogItemIds.add(baseItemId);
						}
					}
				}
				
				// Batch fetch missing backlog items in chunks of 500
				if (!missingBacklogItemIds.isEmpty()) {
					// Fetches are limited to the logged-in user's tenant. An id that returns
					// nothing adds no key and is not cached, so it is looked up again on the next
					// call.
					String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
					java.util.List<String> missingIdsList = new ArrayList<>(missingBacklogItemIds);
					// Keeps each $in query bounded. For example, 1,203 missing ids give three
					// queries of 500, 500 and 203.
					java.util.List<java.util.List<String>> batches = ListUtils.partition(missingIdsList, 500);
					
					for (java.util.List<String> batch : batches) {
						List<BacklogItem> fetchedItems = backlogItemRepository.findExportDataByIdInAndTenant(batch, tenant);
						if (fetchedItems != null) {
							for (BacklogItem fetchedItem : fetchedItems) {
								if (fetchedItem != null && fetchedItem.getId() != null) {
									if (backlogItemCache != null) {
										// Filling the caller's cache lets later objectives that
										// share these backlog items skip the query.
										backlogItemCache.put(fetchedItem.getId(), fetchedItem);
									}
									String key = getBacklogItemKey(fetchedItem);
									if (key != null && !key.trim().isEmpty()) {
										allLinkedItemKeys.add(key);
									}
								}
							}
						}
					}
				}
			}

			// The LinkedHashSet drops repeated keys and keeps first-seen order. Item keys come
			// first, then cached backlog keys in link order, then fetched ones in result order.
			if (!allLinkedItemKeys.isEmpty()) {
				return String.join(", ", allLinkedItemKeys);
			}
		}

		// Fallback to size if no items found
		if (objective.getBaseItemList() != null) {
			return String.valueOf(objective.getBaseItemList().size());
		}
		return "0";
	}
	
	
	// Helper method for association value
	private String getAssociationValue(BaseItem item) throws Exception {
		// Produces a comma-joined list of titles. ART_LINK_OBJECTIVE sessions resolve to workspace
		// titles, with batch titles used for ids that are not workspaces. LINKED_SESSION sessions
		// resolve to session titles. Null and archived links are ignored, and "-1" means no
		// session. Titles follow repository result order and are not de-duplicated.
		if (item.getBaseItemLinks() != null && !item.getBaseItemLinks().isEmpty()) {
			List<String> associationNames = new ArrayList<>();
			
			// Group session IDs by type in single loop
			Set<String> artLinkSessionIds = new HashSet<>();
			Set<String> linkedSessionIds = new HashSet<>();
			
			for (BaseItemLink link : item.getBaseItemLinks()) {
				if (link == null || link.isArchive()) continue;

				if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) &&
					PropertyValidator.isValid(link.getSessionId()) && !"-1".equals(link.getSessionId())) {
					artLinkSessionIds.add(link.getSessionId());
				}

				if (EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()) &&
					PropertyValidator.isValid(link.getSessionId()) && !"-1".equals(link.getSessionId())) {
					linkedSessionIds.add(link.getSessionId());
				}
			}

			// Fetch department names for ART_LINK_OBJECTIVE sessionIds
			if (!artLinkSessionIds.isEmpty()) {
				List<WorkSpace> departments =
				    workSpaceRepository.findByIdIn(new ArrayList<>(artLinkSessionIds));
				for (WorkSpace dept : departments) {
					if (PropertyValidator.isValid(dept.getTitle())) {
						associationNames.add(dept.getTitle());
						// An id is removed only when its workspace has a valid title. An untitled
						// workspace id is therefore also looked up as a batch.
						artLinkSessionIds.remove(dept.getId()); // remove from remaining set
					}
				}

				// Look up the remaining IDs as batches
				if (!artLinkSessionIds.isEmpty()) {
					List<BaseItem> batches =
					    baseItemRepository.findBatchesByIdIn(new ArrayList<>(artLinkSessionIds));
					for (BaseItem batch : batches) {
						if (PropertyValidator.isValid(batch.getTitle())) {
							associationNames.add(batch.getTitle());
						}
					}
				}
			}

			// Fetch session names for LINKED_SESSION sessionIds
			if (!linkedSessionIds.isEmpty()) {
				List<Session> sessions =
				    sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));
				for (Session session : sessions) {
					if (PropertyValidator.isValid(session.getTitle())) {
						associationNames.add(session.getTitle());
					}
				}
			}

			return String.join(", ", associationNames);
		}
		return "";
	}

	
	// Helper method for progress criteria
	private String getProgressCriteria(BaseItem item, List<Fields> fields, BaseItem parentGroup, boolean isLinkedItems) throws Exception {
		// Only Linked Items rows get a value. The parent's non-blank completionCriteria wins, then
		// its "Progress Criteria" field. Without a parent the result is "".
		if (isLinkedItems) {
			// For Linked Items, get from parent objective-group's completionCriteria or fields
			if (parentGroup != null) {
				String parentProgressCriteria = parentGroup.getCompletionCriteria();
				if (parentProgressCriteria != null && !parentProgressCriteria.trim().isEmpty()) {
					return getProgressCriteriaTitle(parentProgressCriteria);
				}
				if (parentGroup.getFields() != null) {
					List<Fields> parentFields = getFields(parentGroup);
					Optional<Fields> progressCriteriaField = parentFields.stream()
						.filter(f -> "Progress Criteria".equalsIgnoreCase(f.getTitle()))
						.findFirst();
					if (progressCriteriaField.isPresent()) {
						String criteriaValue = (String) parentGroup.getFields().get(progressCriteriaField.get().getId());
						return getProgressCriteriaTitle(criteriaValue);
					}
				}
			}
			return "";
		}
		return "";
	}
	
	// Helper method for KR's progress criteria
	private String getKrProgressCriteria(BaseItem item, List<Fields> fields, boolean isGroup, boolean isKR) throws Exception {
		if (isGroup) return ""; // Groups don't have KR progress criteria
		if (!isKR) return ""; // Non-KR rows don't have KR progress criteria

		// KRs: check fields with "Progress Criteria" title
		Optional<Fields> krProgressDetailField = fields.stream()
			.filter(f -> "Progress Criteria".equalsIgnoreCase(f.getTitle()))
			.findFirst();

		if (krProgressDetailField.isPresent()) {
			Object value = item.getFields().get(krProgressDetailField.get().getId());
			return value != null ? value.toString() : "";
		}

		return "";
	}

	// Helper method for release train field (Linked Items only)
	private String getReleaseTrainField(BaseItem item, String fieldName, boolean isLinkedItems) throws Exception {
		if (isLinkedItems && item.getFields() != null) {
			Object value = item.getFields().get(fieldName);
			return value != null ? value.toString() : "";
		}
		return "";
	}

	/**
	 * Same rules as getKrProgressCriteria, for any field title. Groups and non-KR rows always get
	 * "".
	 */
	private String getKrFieldValue(BaseItem item, List<Fields> fields, String fieldTitle, boolean isGroup, boolean isKR) throws Exception {
		if (isGroup) return "";
		if (!isKR) return "";
		Optional<Fields> field = fields.stream()
			.filter(f -> fieldTitle.equalsIgnoreCase(f.getTitle()))
			.findFirst();
		if (field.isPresent()) {
			Object value = item.getFields().get(field.get().getId());
			return value != null ? value.toString() : "";
		}
		return "";
	}


	/**
	 * Process the Linked Items column of a row and create BaseItemLinks
	 * @param objective The objective BaseItem to add links to
	 * @param row The row data containing "Linked Items" value
	 * @param sessionId Session ID
	 * @param sessionBoardId SessionBoard ID
	 * @param allLinksToSave List to collect links for batch save
	 * @param linkedItemMap Pre-built map of jiraKey/tfsId -> Item for this board
	 * @param activeSession Session whose title is stored with each link
	 */
	private void processLinkedItemsFromRow(BaseItem objective, Map<String, Object> row,
			String sessionId, String sessionBoardId, List<BaseItemLink> allLinksToSave,
			Map<String, Item> linkedItemMap, Session activeSession) throws Exception {
		// Without a board id or a populated key map, the row adds no links and nothing is appended
		// to allLinksToSave.
		if (!PropertyValidator.isValid(sessionBoardId) || linkedItemMap == null || linkedItemMap.isEmpty()) {
			return;
		}

		// Check for "Linked Items" column (with space) or "linkedItems" key
		Object linkedItemsValue = row.get("Linked Items");
		// Only a null "Linked Items" value falls back to "linkedItems". An empty "Linked Items"
		// string hides that key.
		if (linkedItemsValue == null) {
			linkedItemsValue = row.get("linkedItems");
		}

		if (linkedItemsValue == null || linkedItemsValue.toString().trim().isEmpty()) {
			return;
		}

		// Parse comma-separated item keys (format: "KEY-1, KEY-2, KEY-3")
		String[] keys = linkedItemsValue.toString().trim().split(",\\s*");

		// Remove duplicates
		Set<String> uniqueKeys = new HashSet<>();
		for (String k : keys) {
			if (!k.trim().isEmpty()) {
				// Upper-casing matches the keys built in fetchLinkedItemsBatch, so "abc-1" and
				// "ABC-1" collapse into one key.
				uniqueKeys.add(k.trim().toUpperCase()); // Normalize keys for matching
			}
		}

		if (uniqueKeys.isEmpty()) {
			return;
		}

		// Match keys from map (which was pre-built with all board items)
		List<Item> linkedItems = new ArrayList<>();
		// The map holds one item under both its jiraKey and its tfsId. A row naming both would
		// otherwise link the same item twice. Keys missing from the map are skipped silently.
		Set<String> processedIds = new HashSet<>();

		for (String key : uniqueKeys) {
			Item item = linkedItemMap.get(key);
			if (item != null && !processedIds.contains(item.getId())) {
				linkedItems.add(item);
				processedIds.add(item.getId());
			}
		}

		if (linkedItems.isEmpty()) {
			return;
		}

		// Create BaseItemLinks for found items
		double baseSequence = System.currentTimeMillis();
		int sequenceOffset = 0;

		for (Item linkedItem : linkedItems) {
			BaseItemLink link = new BaseItemLink();
			link.setId(ObjectId.get().toString());
			link.setType("Objective");
			link.setSessionId(sessionId);
			link.setSessionBoardId(sessionBoardId);
			link.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
			link.setItemId(linkedItem.getId());
			link.setWeightage(1.0);
			link.setSequence(baseSequence + sequenceOffset);
			link.setDeleted(false);

			// Set linked item data
			java.util.Map<String, Object> linkedItemById = new HashMap<>();
			java.util.Map<String, Object> itemMetadata = new HashMap<>();

			// Set the key (JIRA or TFS)
			if (PropertyValidator.isValid(linkedItem.getJiraKey())) {
				itemMetadata.put("key", linkedItem.getJiraKey());
			} else if (PropertyValidator.isValid(linkedItem.getTfsId())) {
				itemMetadata.put("key", linkedItem.getTfsId());
			}

			if (PropertyValidator.isValid(linkedItem.getTfsURL())) {
				itemMetadata.put("tfsURL", linkedItem.getTfsURL());
			}

			if (PropertyValidator.isValid(linkedItem.getTfsId())) {
				itemMetadata.put("tfsId", linkedItem.getTfsId());
			}
			itemMetadata.put("session_title", activeSession !=null ? activeSession.getTitle() : "");
			itemMetadata.put("session_id", sessionId);
			itemMetadata.put("sessionBoard_id", sessionBoardId);

			linkedItemById.put(linkedItem.getId(), itemMetadata);

			link.setLinkedItemById(linkedItemById);

			// Add to objective's base item links (in-memory)
			if (objective.getBaseItemLinks() == null) {
				objective.setBaseItemLinks(new java.util.ArrayList<>());
			}
			// The link goes both onto the objective in memory and into allLinksToSave. Only the
			// caller persists it.
			objective.getBaseItemLinks().add(link);

			// Collect for batch save
			allLinksToSave.add(link);
			sequenceOffset++;
		}
	}

	/**
	 * Fetch items directly from MongoDB collection by keys (jiraKey or tfsId) for a specific board
	 * @param keys List of item keys to search for
	 * @param sessionBoardId The board ID to filter by
	 * @return Map of upper-cased key -> Item
	 */
	private Map<String, Item> fetchLinkedItemsBatch(List<String> keys, String sessionBoardId) throws Exception {
		// Returns an empty map for missing keys or board id. Any error is logged and whatever was
		// collected so far is returned.
		Map<String, Item> itemMap = new HashMap<>();

		if (keys == null || keys.isEmpty() || !PropertyValidator.isValid(sessionBoardId)) {
			return itemMap;
		}

		DBCursor cursor = null;
		try {
			// Board references are matched on their ObjectId $id. A board id that is not a valid
			// ObjectId string throws here, is caught below, and yields an empty map.
			org.bson.types.ObjectId boardObjectId = new org.bson.types.ObjectId(sessionBoardId);
			String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			
			// Build query: items matching keys (jiraKey or tfsId) in this board
			Query query = new Query();
			
			// Search in jiraKey or tfsId fields
			query.addCriteria(new Criteria().orOperator(
				Criteria.where("jiraKey").in(keys),
				Criteria.where("tfsId").in(keys)
			));
			
			// Filter by board
			query.addCriteria(Criteria.where("sessionBoards.$id").is(boardObjectId));
			
			// Filter active items
			query.addCriteria(Criteria.where("archive").is(false));
			// The Mongo $in match on keys is exact. Keys must arrive in their stored case; only
			// the returned map keys are upper-cased.
			query.addCriteria(Criteria.where("tenant").is(tenant));
			
			// The projection keeps documents small. Returned Items carry only id, jiraKey, tfsId
			// and tfsURL, and all other fields are null.
			BasicDBObject projection = new BasicDBObject();
			projection.put("_id", 1);
			projection.put("jiraKey", 1);
			projection.put("tfsId", 1);
			projection.put("tfsURL", 1);
			
			cursor = customRepositoryImpl
				.getMongoTemplate()
				.getCollection("item")
				.find(query.getQueryObject(), projection);
			
			while (cursor.hasNext()) {
				DBObject raw = cursor.next();
				Item item = new Item();
				
				if (raw.get("_id") != null) {
					item.setId(raw.get("_id").toString());
				}
				if (raw.get("jiraKey") != null) {
					item.setJiraKey(raw.get("jiraKey").toString());
				}
				if (raw.get("tfsId") != null) {
					item.setTfsId(raw.get("tfsId").toString());
				}
				if (raw.get("tfsURL") != null) {
					item.setTfsURL(raw.get("tfsURL").toString());
				}
				
				// Map by jiraKey (case-insensitive)
				if (PropertyValidator.isValid(item.getJiraKey())) {
					itemMap.put(item.getJiraKey().trim().toUpperCase(), item);
				}
				// Map by tfsId (case-insensitive)
				if (PropertyValidator.isValid(item.getTfsId())) {
					// If two items share a key, the one read later from the cursor replaces the
					// earlier one.
					itemMap.put(item.getTfsId().trim().toUpperCase(), item);
				}
			}
			
		} catch (Exception e) {
			LOGGER.error("Error batch fetching linked items: " + e.getMessage());
		} finally {
			// The cursor is closed even when reading fails.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return itemMap;
	}

	@Override
	public Map<String, Object> getObjectiveGroupsWithThemes(List<String> themeIds) throws Exception {
		Map<String, Object> resultMap = new HashMap<>();
		
		// Fetch themes and order them by sequence
		List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdIn(themeIds);
		// The resulting themes map is a HashMap and does not keep this order. Consumers must order
		// themes by their "sequence" value.
		views.sort(Comparator.comparing(BaseItem::getSequence));
		
		Map<String, Object> themes = new HashMap<>();
		
		if (PropertyValidator.isValid(views)) {
			Set<String> teamIds = new HashSet<>();
			for (ObjectiveCustomView view : views) {
				// Only views whose id was requested contribute teams or themes.
				if (themeIds.contains(view.getId()) && PropertyValidator.isValid(view.getAssociatedTeams())) {
					teamIds.addAll(view.getAssociatedTeams());
				}
			}
			
			// Fetch teams
			Map<String, Team> teamsMap = null;
			// teamsMap stays null when no view has associated teams. The team block below checks
			// for that.
			if (PropertyValidator.isValid(teamIds)) {
				List<Team> teams = teamRepository.findByIdIn(new ArrayList<>(teamIds));
				teamsMap = teams.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
			}
			
			// Build themes map
			for (ObjectiveCustomView view : views) {
				if (themeIds.contains(view.getId())) {
					Map<String, Object> theme = new HashMap<>();
					theme.put("id", view.getId());
					theme.put("key", view.getKey());
					theme.put("title", view.getTitle());
					theme.put("description", view.getShortSummary());
					theme.put("sequence", view.getSequence());
					theme.put("shortName", view.getShortName() != null ? view.getShortName() : "");
					
					if (PropertyValidator.isValid(view.getFields())) {
						// Works on a copy so that reformatting timePeriod leaves the view's own
						// fields map untouched.
						Map<String, Object> fields = new HashMap<>(view.getFields());
						
						// Format timePeriod if exists
						if (fields.containsKey("timePeriod")) {
							Map<String, Object> timePeriod = (Map<String, Object>) fields.get("timePeriod");
							if (PropertyValidator.isValid(timePeriod)) {
								String title = (String) timePeriod.get("title");
								String selectedYear = String.valueOf(timePeriod.get("selectedYear"));
								if (PropertyValidator.isValid(title) && PropertyValidator.isValid(selectedYear)) {
									// For example, title "Q1" with selectedYear 2025 becomes
									// "Q1-2025".
									fields.put("timePeriod", title + '-' + selectedYear);
								}
							}
						}
						theme.put("fields", fields);
					}
					
					if (PropertyValidator.isValid(view.getColor())) {
						theme.put("color", view.getColor());
					} else {
						// Default color for views with none set.
						theme.put("color", "#14b8a6");
					}
					
					theme.put("icon", view.getIcon());
					
					// Add layouts
					setLayoutForTheme(theme, view.getObjectiveLayout(), EnumKendis.OBJECTIVE.getCode(), "objectiveLayout");
					setLayoutForTheme(theme, view.getKrLayout(), EnumKendis.OBJECTIVE_KEY_RESULT.getCode(), "krLayout");

					// Add teams
					if (PropertyValidator.isValid(view.getAssociatedTeams()) && PropertyValidator.isValid(teamsMap) && !teamsMap.isEmpty()) {
						// Team titles are de-duplicated and unordered. Team ids with no fetched
						// team are skipped.
						Set<String> teamLabels = new HashSet<>();
						for (String teamId : view.getAssociatedTeams()) {
							Team team = teamsMap.get(teamId);
							if (PropertyValidator.isValid(team)) {
								teamLabels.add(team.getTitle());
							}
						}
						theme.put("teams", teamLabels);
					}
					
					theme.put("status", view.getStatus());
					theme.put("backgroundPattern", view.getBackgroundPattern());
					
					themes.put(view.getId(), theme);
				}
			}
		}
		
		// Fetch objective-groups for these specific themes
		List<BaseItem> parents = fetchObjectiveGroupsByThemeIds(themeIds);
		
		for (BaseItem parent : parents) {
			if (PropertyValidator.isValid(parent.getLinkedCustomView())) {
				Map<String, Object> theme = (Map<String, Object>) themes.get(parent.getLinkedCustomView());
				populateObjectiveGroupInTheme(theme, parent);
			}
		}
		
		resultMap.put("themes", themes);
		return resultMap;
	}


	// Helper method to set layout in theme
	private void setLayoutForTheme(Map<String, Object> theme, com.bradevan.safe.persistence.entity.FieldsLayout viewLayout, String itemTypeCode, String themeKey) {
		if (PropertyValidator.isValid(viewLayout)) {
			theme.put(themeKey, viewLayout);
		}
	}

	/**
	 * Fetch objective-groups filtered by specific theme IDs
	 */
	private List<BaseItem> fetchObjectiveGroupsByThemeIds(List<String> themeIds) {
		long stepStart = System.currentTimeMillis();
		List<BaseItem> objectiveGroups = new ArrayList<>();

		if (!PropertyValidator.isValid(themeIds) || themeIds.isEmpty()) {
			long stepTime = System.currentTimeMillis() - stepStart;
			LOGGER.debug("fetchObjectiveGroupsByThemeIds: no theme IDs, returning empty ({}ms)", stepTime);
			return objectiveGroups;
		}

		LOGGER.debug("fetchObjectiveGroupsByThemeIds start themeIds={}", themeIds);

		try {
			// Filter by type = "Objective-Group" AND linkedCustomView in themeIds
			Query query = new Query();
			query.addCriteria(Criteria.where("type").is("Objective-Group"));
			query.addCriteria(Criteria.where("linkedCustomView").in(themeIds));
			// ne(true) also matches groups that have no archive field.
			query.addCriteria(Criteria.where("archive").ne(true));
			query.with(new Sort(Sort.Direction.ASC, "sequence"));

			objectiveGroups = mongoTemplate.find(query, BaseItem.class);

			long stepTime = System.currentTimeMillis() - stepStart;
			int count = objectiveGroups != null ? objectiveGroups.size() : 0;
			LOGGER.debug("fetchObjectiveGroupsByThemeIds done: {}ms (found {} groups)", stepTime, count);
			return objectiveGroups != null ? objectiveGroups : new ArrayList<>();
		} catch (Exception e) {
			long stepTime = System.currentTimeMillis() - stepStart;
			// On failure, callers get an empty list, so themes come back without their groups.
			LOGGER.error("fetchObjectiveGroupsByThemeIds error after {}ms: {}", stepTime, StringUtils.getTraceString(e));
			return new ArrayList<>();
		}
	}
}
