package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService{

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;

	@Autowired
	private StatusRepository statusRepository;

	/**
	 * Takes one request map per objective ("objId", "sessions", "groups"). A first pass gathers
	 * every id so that objectives and groups each load with a single findByIdIn, not one query per
	 * request.
	 */
	private void saveRelationshipsBatch(List<HashMap<String, Object>> batchRequest) throws Exception {
		if (batchRequest == null || batchRequest.isEmpty()) return;

		// 1. Pre-fetch all needed data
		Set<String> allObjIds = new HashSet<>();
		Set<String> specificGroupIds = new HashSet<>();
		boolean needsDefaultGroup = false;

		for (HashMap<String, Object> req : batchRequest) {
			if (req.containsKey("objId")) allObjIds.add((String) req.get("objId"));

			@SuppressWarnings("unchecked")
			List<HashMap<String, String>> selectedGroups = (List<HashMap<String, String>>) req.get("groups");
			if (PropertyValidator.isValid(selectedGroups)) {
				for (HashMap<String, String> grp : selectedGroups) {
					if (PropertyValidator.isValid(grp.get("id"))) {
						// A group id of "-1" is never looked up by id. It marks the shared default
						// group, which is fetched by its flag once for the whole batch.
						if ("-1".equals(grp.get("id"))) {
							needsDefaultGroup = true;
						} else {
							specificGroupIds.add(grp.get("id"));
						}
					}
				}
			}
		}

		// 2. Fetch Objectives
		Map<String, BaseItem> objectivesMap = new HashMap<>();
		if (!allObjIds.isEmpty()) {
			List<BaseItem> objs = baseItemRepository.findByIdIn(new ArrayList<>(allObjIds));
			objs.forEach(o -> objectivesMap.put(o.getId(), o));
		}

		// 3. Fetch Groups
		Map<String, BaseItem> groupsMap = new HashMap<>();
		if (!specificGroupIds.isEmpty()) {
			List<BaseItem> grps = baseItemRepository.findByIdIn(new ArrayList<>(specificGroupIds));
			grps.forEach(g -> groupsMap.put(g.getId(), g));
		}

		// 4. Handle Default Group Existence
		BaseItem sharedDefaultGroup = null;
		if (needsDefaultGroup) {
			sharedDefaultGroup = baseItemRepository.findByIsDefaultGroup(true);
			if (!PropertyValidator.isValid(sharedDefaultGroup)){
				ItemType itemType = itemTypeRepository.findByTitle("group_objective");
				ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
				List<Status> objGrpStatuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
				Status firstNotDoneStatus = objGrpStatuses.stream().filter(status -> "ToDo".equals(status.getCategory())).findAny().orElse(null);

				sharedDefaultGroup = new BaseItem();
				sharedDefaultGroup.setTitle("Default Group");
				sharedDefaultGroup.setType("Objective-Group");
				sharedDefaultGroup.setIsDefaultGroup(true);
				sharedDefaultGroup.setItemType(itemType);
				sharedDefaultGroup.setStatus(firstNotDoneStatus);
				sharedDefaultGroup.setBaseItemLinks(new ArrayList<>());

				// The default group is saved here, before any links are built, because its id
				// becomes the baseItemId of the objectives' parent-group links further down.
				sharedDefaultGroup = baseItemRepository.save(sharedDefaultGroup);
			}
		}

		// 5. Process Logic
		List<BaseItemLink> allLinksToSave = new ArrayList<>();
		Set<BaseItem> objectivesToUpdate = new HashSet<>();
		Set<BaseItem> groupsToUpdate = new HashSet<>();

		// Adding the default group up front means it is written in the final group save, even
		// though it was created or loaded outside the loop.
		if (sharedDefaultGroup != null) groupsToUpdate.add(sharedDefaultGroup);

		for (HashMap<String, Object> requestBody : batchRequest) {
			String objId = (String) requestBody.get("objId");
			BaseItem objective = objectivesMap.get(objId);
			// Requests whose objId is missing or did not load are skipped whole, including their
			// groups.
			if (!PropertyValidator.isValid(objective)) continue;

			@SuppressWarnings("unchecked")
			List<HashMap<String, String>> selectedGroups = (List<HashMap<String, String>>) requestBody.get("groups");
			@SuppressWarnings("unchecked")
			List<String> selectedSessions = (List<String>) requestBody.get("sessions");

			// A. Objective-Session Links
			if (PropertyValidator.isValid(selectedSessions)) {
				List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
				if (objBaseItemLinks == null) objBaseItemLinks = new ArrayList<>();

				for (String sessionId : selectedSessions) {
					// An existing session link is reused rather than duplicated. An archived one
					// is unarchived and resaved, and an active one is left untouched.
					BaseItemLink sessionLink = objBaseItemLinks.stream()
							.filter(link -> sessionId.equals(link.getSessionId())
									&& EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()))
							.findAny().orElse(null);

					if (!PropertyValidator.isValid(sessionLink)) {
						BaseItemLink link = new BaseItemLink();
						link.setSessionId(sessionId);
						link.setLinkType(EnumKendis.LINKED_SESSION.getCode());
						allLinksToSave.add(link);
						// The new link also goes into the in-memory list, so a sessionId repeated
						// later in the batch finds it and adds no second link.
						objBaseItemLinks.add(link);
					} else if (sessionLink.isArchive()) {
						sessionLink.setArchive(false);
						allLinksToSave.add(sessionLink);
					}
				}
				objective.setBaseItemLinks(objBaseItemLinks);
				objectivesToUpdate.add(objective);
			}

			// B. Objective-Group Links
			if (PropertyValidator.isValid(selectedGroups)) {
				for (HashMap<String, String> grp : selectedGroups) {
					String sessionId = grp.get("parentId");
					BaseItem currentGroup = null;

					// For the default group, a team "0" "Objective-Group" link to the session is
					// ensured first, and then the same group-to-objective linking runs as for a
					// specific group.
					if (PropertyValidator.isValid(grp.get("id")) && grp.get("id").equals("-1")) {
						currentGroup = sharedDefaultGroup;
						// Link the session to the Default Group
						List<BaseItemLink> objGrpBaseItemLinks = currentGroup.getBaseItemLinks();
						if (objGrpBaseItemLinks == null) objGrpBaseItemLinks = new ArrayList<>();

						BaseItemLink groupLink = objGrpBaseItemLinks.stream()
								.filter(link -> sessionId.equals(link.getSessionId()) && "Objective-Group".equals(link.getType()) && "0".equals(link.getTeamId()))
								.findAny().orElse(null);

						if (!PropertyValidator.isValid(groupLink)) {
							groupLink = new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", "Objective-Group");
							allLinksToSave.add(groupLink);
							objGrpBaseItemLinks.add(groupLink);
						} else if (groupLink.isArchive()) {
							groupLink.setArchive(false);
							allLinksToSave.add(groupLink);
						}
						currentGroup.setBaseItemLinks(objGrpBaseItemLinks);
						groupsToUpdate.add(currentGroup);
					} else {
						// A group id that did not load gives null and is skipped below.
						currentGroup = groupsMap.get(grp.get("id"));
					}

					if (currentGroup == null) continue;

					// Link Group <-> Objective
					List<BaseItemLink> currentGroupLinks = currentGroup.getBaseItemLinks();
					if (currentGroupLinks == null) currentGroupLinks = new ArrayList<>();

					BaseItemLink objLink = currentGroupLinks.stream()
							.filter(link -> sessionId.equals(link.getSessionId())
									&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
									&& "0".equals(link.getTeamId())
									&& objId.equals(link.getBaseItemId()))
							.findAny().orElse(null);

					if (!PropertyValidator.isValid(objLink)) {
						objLink = new BaseItemLink(sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), "0", objId, null);
						allLinksToSave.add(objLink);
						currentGroupLinks.add(objLink);
					} else if (objLink.isArchive()) {
						objLink.setArchive(false);
						allLinksToSave.add(objLink);
					}
					currentGroup.setBaseItemLinks(currentGroupLinks);
					groupsToUpdate.add(currentGroup);

					List<BaseItemLink> objLinks = objective.getBaseItemLinks();
					if (objLinks == null) objLinks = new ArrayList<>();

					String objGrpId = currentGroup.getId();
					BaseItemLink defaultObjLink = null;
					BaseItemLink linkToGroup = null;

					// One scan finds both the objective's default ART link for this session and
					// its parent link to this exact group.
					for (BaseItemLink link : objLinks) {
						if (sessionId.equals(link.getSessionId())
								&& EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
								&& "0".equals(link.getTeamId())
								&& EnumKendis.OBJECTIVE.getCode().equals(link.getType())) {
							defaultObjLink = link;
						} else if (sessionId.equals(link.getSessionId())
								&& EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
								&& "0".equals(link.getTeamId())
								&& objGrpId.equals(link.getBaseItemId())) {
							linkToGroup = link;
						}
					}

					// The ART link is created only together with a new parent link. When the
					// parent link already exists, both are unarchived and resaved instead.
					if (!PropertyValidator.isValid(linkToGroup)) {
						BaseItemLink newParentLink = new BaseItemLink(sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), "0", objGrpId, null);
						allLinksToSave.add(newParentLink);
						objLinks.add(newParentLink);

						if (!PropertyValidator.isValid(defaultObjLink)) {
							BaseItemLink newArtLink = new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", EnumKendis.OBJECTIVE.getCode());
							allLinksToSave.add(newArtLink);
							objLinks.add(newArtLink);
						}
					} else {
						if (PropertyValidator.isValid(defaultObjLink)) {
							defaultObjLink.setArchive(false);
							allLinksToSave.add(defaultObjLink);
						}
						linkToGroup.setArchive(false);
						allLinksToSave.add(linkToGroup);
					}
					objective.setBaseItemLinks(objLinks);
					objectivesToUpdate.add(objective);
				}
			}
		}

		// Links are written before the groups and objectives that hold them. They go in slices of
		// 1000, so 2,500 links take three calls of 1000, 1000 and 500.
		if (!allLinksToSave.isEmpty()) {
			ListUtils.partition(allLinksToSave, 1000).forEach(baseItemLinkRepository::save);
		}
		if (!groupsToUpdate.isEmpty()) {
			// Groups are written in one call. Objectives are written in slices of 500.
			baseItemRepository.save(new ArrayList<>(groupsToUpdate));
		}
		if (!objectivesToUpdate.isEmpty()) {
			ListUtils.partition(new ArrayList<>(objectivesToUpdate), 500).forEach(baseItemRepository::save);
		}
	}

	private BaseItem createBaseItem(String title, String type, ItemType itemType) throws Exception {
		BaseItem item = new BaseItem();
		// The id is assigned here, so it is known before the item is saved.
		item.setId(ObjectId.get().toString());
		item.setTitle(title);
		item.setType(type);
		item.setItemType(itemType);
		item.setBaseItemLinks(new ArrayList<>());
		item.setBaseItemList(new ArrayList<>());
		item.setStarred(false);
		item.setDescription("");
		item.setBvPlan(0.0);
		item.setBvActual(0.0);
		// The defaults are zero planned and actual business value and a linked-card weight of 1.0.
		item.setLinkedCardWeights(1.0);
		item.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
		return item;
	}

	/**
	 * Nothing is cached when the type, its scheme or its workflow is null, or when the workflow
	 * has no statuses. Callers must handle a missing key.
	 */
	private void fetchAndCacheScheme(ItemType type, Map<String, ItemTypeScheme> schemeCache, Map<String, List<Status>> wfCache) throws Exception {
		if (type == null) return;
		ItemTypeScheme scheme = itemTypeSchemeRepository.findByItemType(type);
		if (scheme != null) {
			schemeCache.put(type.getId(), scheme);
			if (scheme.getWorkflow() != null) {
				List<Status> statuses = statusRepository.findByWorkFlow(scheme.getWorkflow());
				if(PropertyValidator.isValid(statuses)) wfCache.put(scheme.getWorkflow().getId(), statuses);
			}
		}
	}

	/**
	 * Null or invalid input is returned unchanged. A malformed percent escape makes URLDecoder
	 * throw, and '+' decodes to a space.
	 */
	private String extractBoardId(String sessionBoardId) throws Exception {
		if (!PropertyValidator.isValid(sessionBoardId)) return sessionBoardId;
		sessionBoardId = URLDecoder.decode(sessionBoardId, "UTF-8");
		int index = sessionBoardId.indexOf('&');
		if (index == -1) index = sessionBoardId.indexOf('%');
		// The value is cut at the first '&' after decoding, or else at a '%' left over from double
		// encoding. For example, "abc%26x" gives "abc" and "abc%2525" gives "abc". A delimiter at
		// position 0 keeps the whole string.
		if (index > 0) return sessionBoardId.substring(0, index);
		return sessionBoardId;
	}

	private Set<String> extractEmailsFromRows(List<Map<String, Object>> rows) throws Exception {
		Set<String> emails = new HashSet<>();
		for (Map<String, Object> row : rows) {
			Object resp = row.get("Responsible");
			// Emails are trimmed and lower-cased so that they match regardless of case.
			if (resp instanceof String) emails.add(((String) resp).trim().toLowerCase());
			else if (resp instanceof Map && ((Map<?, ?>) resp).containsKey("email")) {
				emails.add(String.valueOf(((Map<?, ?>) resp).get("email")).trim().toLowerCase());
			}
		}
		return emails;
	}

	private Set<String> extractStatusIds(List<Map<String, Object>> rows) throws Exception {
		Set<String> ids = new HashSet<>();
		for (Map<String, Object> row : rows) {
			Object val = row.get("Status");
			// Only strings that are valid ObjectIds are kept, so a status given by name is
			// dropped.
			if (val instanceof String && ObjectId.isValid((String) val)) ids.add((String) val);
			else if (val instanceof Map && ((Map<?, ?>) val).containsKey("id")) {
				String id = String.valueOf(((Map<?, ?>) val).get("id"));
				if (ObjectId.isValid(id)) ids.add(id);
			}
		}
		return ids;
	}

	private FieldTemplate extractTemplate(HashMap<String, Object> response, String key, ItemType fallbackType) throws Exception {
		if (response != null && response.containsKey(key)) {
			HashMap<String, Object> data = (HashMap<String, Object>) response.get(key);
			if (data != null && data.containsKey("scheme")) {
				ItemTypeScheme scheme = (ItemTypeScheme) data.get("scheme");
				// A scheme found in the response wins even when its template is null. The
				// repository lookup by type title runs only when no scheme is present.
				if (scheme != null) return scheme.getFieldsTemplate();
			}
		}
		if (fallbackType != null) return fieldTemplateRepository.readByType(fallbackType.getTitle());
		return null;
	}

	private Set<String> extractCollectionTitles(List<Map<String, Object>> objRows, List<Map<String, Object>> krRows) throws Exception {
		Set<String> titles = new HashSet<>();
		extractTitlesFromRows(objRows, titles);
		extractTitlesFromRows(krRows, titles);
		return titles;
	}

	private void extractTitlesFromRows(List<Map<String, Object>> rows, Set<String> titles) throws Exception {
		for (Map<String, Object> row : rows) {
			Object colVal = row.get("Collection");
			if (colVal == null) continue;
			if (colVal instanceof String) {
				// A string or map title is split on commas, so "A, B,,C" gives A, B and C. List
				// elements are not split, and an empty string element is still added.
				for (String p : ((String) colVal).trim().split(",")) if (!p.trim().isEmpty()) titles.add(p.trim());
			} else if (colVal instanceof Map && ((Map<?, ?>) colVal).containsKey("title")) {
				for (String p : String.valueOf(((Map<?, ?>) colVal).get("title")).trim().split(",")) if (!p.trim().isEmpty()) titles.add(p.trim());
			} else if (colVal instanceof List) {
				for (Object o : (List<?>) colVal) {
					if (o instanceof String) titles.add(((String) o).trim());
					else if (o instanceof Map && ((Map<?, ?>) o).containsKey("title")) titles.add(String.valueOf(((Map<?, ?>) o).get("title")).trim());
				}
			}
		}
	}

	private List<String> extractCollectionIdsFromRow(Map<String, Object> row, Map<String, WorkSpace> wsByTitle) throws Exception {
		List<String> ids = new ArrayList<>();
		Object val = row.get("Collection");
		if (val == null) return ids;
		List<String> rawTitles = new ArrayList<>();
		List<String> rawIds = new ArrayList<>();
		if (val instanceof String) {
			for (String t : ((String) val).split(",")) rawTitles.add(t.trim());
		} else if (val instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) val;
			// A map with a "title" ignores its "id".
			if (map.containsKey("title")) for (String t : String.valueOf(map.get("title")).split(",")) rawTitles.add(t.trim());
			else if (map.containsKey("id")) for (String i : String.valueOf(map.get("id")).split(",")) rawIds.add(i.trim());
		} else if (val instanceof List) {
			for (Object col : (List<?>) val) {
				if (col instanceof String) rawTitles.add(((String) col).trim());
				else if (col instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) col;
					if (map.containsKey("title")) rawTitles.add(String.valueOf(map.get("title")).trim());
					else if (map.containsKey("id")) rawIds.add(String.valueOf(map.get("id")).trim());
				}
			}
		}

		// A title with no exact workspace match is dropped. Only valid ObjectIds are returned, in
		// order, and duplicates are possible.
		for (String title : rawTitles) {
			WorkSpace ws = wsByTitle.get(title);
			if (ws != null) rawIds.add(ws.getId());
		}

		for (String id : rawIds) {
			if (ObjectId.isValid(id)) ids.add(id);
		}
		return ids;
	}

	private Set<String> extractLinkedGroupIds(BaseItem objective) throws Exception {
		Set<String> ids = new HashSet<>();
		if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
			for (BaseItemLink link : objective.getBaseItemLinks()) {
				// Archived parent links are included.
				if (EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && "0".equals(link.getTeamId())) {
					ids.add(link.getBaseItemId());
				}
			}
		}
		return ids;
	}

	private void setDefaultProgressCriteria(BaseItem item, FieldTemplate template, Map<String, Object> row, boolean isSessionBased) throws Exception {
		// A row that supplies "Progress Criteria" itself is left alone. An existing field value is
		// never overwritten.
		if (template == null || row.containsKey("Progress Criteria")) return;
		if (PropertyValidator.isValid(template.getConfiguredFields())) {
			for (Fields tf : template.getConfiguredFields()) {
				if ("Progress Criteria".equalsIgnoreCase(tf.getTitle()) && PropertyValidator.isValid(tf.getGroupFields())) {
					for (Fields sf : tf.getGroupFields()) {
						if ("Progress Criteria".equalsIgnoreCase(sf.getTitle()) && PropertyValidator.isValid(sf.getId())) {
							if (item.getFields() == null) item.setFields(new HashMap<>());
							if (!item.getFields().containsKey(sf.getId())) {
								// Check if KR Type exists in row (preferred source)
								String progressCriteriaValue = null;
								Object krTypeObj = row.get("KR Type");
								if (krTypeObj != null) {
									String krTypeStr = String.valueOf(krTypeObj).trim();
									if (!krTypeStr.isEmpty() && !krTypeStr.equals("null")) {
										// Only "Target" or "By Items" (any case) are taken from
										// "KR Type", and they are stored with the row's own
										// casing.
										if ("Target".equalsIgnoreCase(krTypeStr) || "By Items".equalsIgnoreCase(krTypeStr)) {
											progressCriteriaValue = krTypeStr;
										}
									}
								}
								
								// Fallback to default logic if KR Type is not available or invalid
								if (progressCriteriaValue == null || progressCriteriaValue.isEmpty()) {
									progressCriteriaValue = "Target";
									// The default is "Target". A session-based row with linked
									// items gets "By Items".
									if (isSessionBased && hasLinkedItemsInRow(row)) progressCriteriaValue = "By Items";
								}
								
								item.getFields().put(sf.getId(), progressCriteriaValue);
							}
							// This returns after the first matching sub-field, even when a value
							// was already present.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Checks if a row contains linked items data
	 * @param row The row data containing linked items
	 * @return true if there are linked items, false otherwise
	 */
	private boolean hasLinkedItemsInRow(Map<String, Object> row) throws Exception {
		if (row == null) return false;
		
		// Check for linked items in row
		Object linkedItemsValue = row.get("Linked Items");
		if (linkedItemsValue == null) {
			// "Linked Items" is checked before "linkedItems".
			linkedItemsValue = row.get("linkedItems");
		}
		
		if (linkedItemsValue == null) return false;
		
		// Check if the value indicates linked items
		String linkedItemsString = linkedItemsValue.toString().trim();
		// The literal "null" counts as no linked items. An empty list prints as "[]" and so counts
		// as having linked items.
		return !linkedItemsString.isEmpty() && !"null".equalsIgnoreCase(linkedItemsString);
	}

	private ItemType ensureItemType(String code) throws Exception {
		ItemType t = itemTypeRepository.findByTitle(code);
		// This gets the type by title or creates it with only its title set.
		if (t == null) {
			ItemType newItem = new ItemType();
			newItem.setTitle(code);
			t = itemTypeRepository.save(newItem);
		}
		return t;
	}
}
