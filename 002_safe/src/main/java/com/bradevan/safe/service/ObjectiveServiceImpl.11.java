package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.safe.dto.ThemeImportDTO;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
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
public class ObjectiveServiceImpl implements ObjectiveService {

  @Autowired
  private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	@Override
	public HashMap<String, Object> importTheme(ThemeImportDTO importDTO) throws Exception {
		// Returns a map with "success" and either a "reason" or counts per type. Input errors are
		// reported this way rather than thrown.
		HashMap<String, Object> result = new HashMap<>();
		
		// 1. Check context and mode flags to determine view or session
			boolean isCollectionBased = PropertyValidator.isValid(importDTO.getCollectionId());
			boolean hasViewKey = PropertyValidator.isValid(importDTO.getViewKey());
		boolean hasSessionId = PropertyValidator.isValid(importDTO.getSessionId());
		boolean hasSessionBoardId = PropertyValidator.isValid(importDTO.getSessionBoardId());
		// Either id makes the import session-based. When both are given, the board id decides the
		// session.
		boolean isSessionBased = hasSessionBoardId || hasSessionId;
			
			// Validate input: viewKey, collectionId, sessionId or sessionBoardId must be provided
			if (!isCollectionBased && !hasViewKey && !isSessionBased) {
				result.put("success", false);
				result.put("reason", "Either viewKey, collectionId, sessionId, or sessionBoardId is required");
				return result;
			}
			
			// 2. Validate context data (rows)
			if (importDTO.getRows() == null || importDTO.getRows().isEmpty()) {
				result.put("success", false);
				result.put("reason", "rows are required");
				return result;
			}
			
			// Determine sessionId and sessionBoardId for processing and linking
			// Priority: collectionId > sessionBoardId (extract boardId, get sessionId) > sessionId
			String sessionIdForLinks = null;
			String sessionBoardIdForLinks = null;
			// A collection id outranks session ids, and a board id outranks a plain session id.
			// Imports with only a viewKey fall through to "-1".
			if (isCollectionBased) {
				// Priority 1: collectionId (ART level)
				sessionIdForLinks = importDTO.getCollectionId();
			} else if (isSessionBased) {
				if (hasSessionBoardId) {
					// Priority 2: sessionBoardId (extract boardId, fetch sessionId from sessionBoardId)
					String rawSessionBoardId = importDTO.getSessionBoardId();
					sessionBoardIdForLinks = extractBoardId(rawSessionBoardId);
					SessionBoard sessionBoard = sessionBoardRepository.findSessionBoardById(sessionBoardIdForLinks);
					if (sessionBoard == null || sessionBoard.getSession() == null || !PropertyValidator.isValid(sessionBoard.getSession().getId())) {
						result.put("success", false);
						result.put("reason", "Cannot find sessionBoard or session for sessionBoardId: " + sessionBoardIdForLinks);
						return result;
					}
					sessionIdForLinks = sessionBoard.getSession().getId();
				} else {
					// Priority 3: sessionId (use sessionId, auto-fetch active sessionBoard if available)
					sessionIdForLinks = importDTO.getSessionId();
					Session session = sessionRepository.readById(sessionIdForLinks);
					// Without an active board the board id stays null. That turns off every
					// board-specific step: session links, the linked-item lookup and the board id
					// in meta.
					if (session != null && PropertyValidator.isValid(session.getActiveSessionBoard())) {
						sessionBoardIdForLinks = session.getActiveSessionBoard();
					}
				}
			} else {
				// Imports with only a viewKey have no session. "-1" is the same session id given
				// to non-session links further down.
				sessionIdForLinks = "-1";
			}

			String syncId = importDTO.getSyncId();
			ObjectiveCustomView customView = null;
			// viewKey is used only when neither a collection nor a session is given. Only that
			// path fails when no view is found; the others go on with a null view.
			if (isCollectionBased) {
				// Collection-based import: fetch ObjectiveCustomView by releaseTrainId only
				List<ObjectiveCustomView> collectionViews = objectiveCustomViewRepository.readByReleaseTrainIdAndRowStatus(importDTO.getCollectionId(), 0);
				if (collectionViews != null && !collectionViews.isEmpty()) {
					customView = collectionViews.get(0);
				} else {
					// viewId is optional - continue without it
					// Try to find customView from group links as a fallback if not provided
					List<BaseItemLink> groupLinks = baseItemLinkRepository.findBySessionIdAndType(importDTO.getCollectionId(), "Objective-Group");
					if (groupLinks != null && !groupLinks.isEmpty()) {
						Set<String> groupIds = new java.util.HashSet<>();
						for (BaseItemLink l : groupLinks) {
							if (PropertyValidator.isValid(l.getBaseItemId()) && !l.isArchive()) {
								// Archived links and links without an item id are ignored. The set
								// also drops duplicate group ids.
								groupIds.add(l.getBaseItemId());
							}
						}
						if (!groupIds.isEmpty()) {
							List<BaseItem> groups = baseItemRepository.readByIdIn(new ArrayList<>(groupIds));
							// The first group whose linked view can be read wins. The order is
							// whatever readByIdIn returns.
							for (BaseItem group : groups) {
								if (PropertyValidator.isValid(group.getLinkedCustomView())) {
									customView = objectiveCustomViewRepository.findOne(group.getLinkedCustomView());
									if (customView != null) {
										break;
									}
								}
							}
						}
					}
				}
			} else if (isSessionBased) {
				// Session-based import: find customView from the session's group links
				List<BaseItemLink> groupLinks = baseItemLinkRepository.findBySessionIdAndType(sessionIdForLinks, "Objective-Group");
				if (groupLinks != null && !groupLinks.isEmpty()) {
					Set<String> groupIds = new java.util.HashSet<>();
					for (BaseItemLink l : groupLinks) {
						if (PropertyValidator.isValid(l.getBaseItemId()) && !l.isArchive()) {
							groupIds.add(l.getBaseItemId());
						}
					}
					if (!groupIds.isEmpty()) {
						List<BaseItem> groups = baseItemRepository.readByIdIn(new ArrayList<>(groupIds));
						for (BaseItem group : groups) {
							if (PropertyValidator.isValid(group.getLinkedCustomView())) {
								customView = objectiveCustomViewRepository.findOne(group.getLinkedCustomView());
								if (customView != null) {
									break;
								}
							}
						}
					}
				}
			} else if (hasViewKey) {
				// viewKey-based import: use viewKey to resolve customView
				customView = objectiveCustomViewRepository.findByKey(importDTO.getViewKey());
				if (customView == null) {
					result.put("success", false);
					result.put("reason", "Invalid viewKey: " + importDTO.getViewKey());
					return result;
				}
			}
			
			// Find or default EnumKendis item types
			ItemType groupType = ensureItemType(EnumKendis.GROUP_OBJECTIVE.getCode());
			ItemType objectiveType = ensureItemType(EnumKendis.OBJECTIVE.getCode());
			ItemType krType = ensureItemType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
			
			// Fetch FieldTemplates
			HashMap<String, Object> templateResponse = getObjectiveEditModalTemplate("-1");

			FieldTemplate groupTemplate = extractTemplate(templateResponse, "groupTemplate", groupType);
			FieldTemplate objectiveTemplate = extractTemplate(templateResponse, "objectiveTemplate", objectiveType);
			FieldTemplate krTemplate = extractTemplate(templateResponse, "okrTemplate", krType);

			// Parse rows based on importType and flatten
			List<Map<String, Object>> groupRows = new ArrayList<>();
			List<Map<String, Object>> objectiveRows = new ArrayList<>();
			List<Map<String, Object>> krRows = new ArrayList<>();

			// importType: "objectives-only", "objectives-and-krs", or anything else (use Type column)
			String importType = importDTO.getImportType();
			boolean hasObjectiveGroupId = PropertyValidator.isValid(importDTO.getObjectiveGroupId());

			// Rows are sorted by type, ignoring case. Group rows are dropped when objectiveGroupId
			// is given, and any other type than group, objective or kr is dropped. The one
			// exception is an empty type, which counts as an objective when objectiveGroupId is
			// given.
			for (Map<String, Object> row : importDTO.getRows()) {
				if (!PropertyValidator.isValid(row)) {
					continue;
				}

				String typeStr = row.containsKey("Type") ? String.valueOf(row.get("Type")).trim() : "";
				String parentObjective = row.containsKey("Parent Objective") ? String.valueOf(row.get("Parent Objective")).trim() : "";

				// Determine row type based on importType or auto-detect
				if ("objectives-only".equalsIgnoreCase(importType)) {
					// All rows must be treated as Objectives
					typeStr = "Objective";
				} else if ("objectives-and-krs".equalsIgnoreCase(importType)) {
					// Type column is optional
					// If Type is empty, infer from Parent Objective
					if (typeStr.isEmpty()) {
						// String.valueOf turns a null cell into the text "null", so that text
						// counts as no parent.
						if (!parentObjective.isEmpty() && !"null".equalsIgnoreCase(parentObjective)) {
							typeStr = "KR";
						} else {
							typeStr = "Objective";
						}
					}
				}
				// Otherwise, use Type column as-is

				if ("group".equalsIgnoreCase(typeStr) && !hasObjectiveGroupId) {
					groupRows.add(row);
				} else if ("objective".equalsIgnoreCase(typeStr)) {
					objectiveRows.add(row);
				} else if ("kr".equalsIgnoreCase(typeStr)) {
					krRows.add(row);
				} else if (hasObjectiveGroupId && typeStr.isEmpty()) {
					// If objectiveGroupId is present and type is empty, default to Objective
					objectiveRows.add(row);
				}
			}

			// Batch fetching: Extract all user emails from all rows
			Set<String> allUserEmails = extractEmailsFromRows(importDTO.getRows());
			Map<String, User> usersByEmail = new HashMap<>();
			if (!allUserEmails.isEmpty()) {
				List<User> users = userRepository.findBasicInfoByEmailIn(new ArrayList<>(allUserEmails));
				for (User u : users) {
					// Users are keyed by lowercased email, so lookups must lowercase the address
					// as well.
					usersByEmail.put(u.getEmail().toLowerCase(), u);
				}
			}

			// Batch fetching: Pre-fetch WorkSpaces by title
			Set<String> allCollectionTitles = extractCollectionTitles(objectiveRows, krRows);
			Map<String, WorkSpace> workSpacesByTitle = new HashMap<>();
			if (!allCollectionTitles.isEmpty()) {
				List<WorkSpace> workSpaces = workSpaceRepository.findByTitleInAndArchiveFalse(allCollectionTitles);
				for (WorkSpace ws : workSpaces) {
					// Only objective and KR rows supply collection titles, and matching is by
					// exact title. If two collections share a title, the later one in the result
					// is used.
					workSpacesByTitle.put(ws.getTitle(), ws);
				}
			}

			// Pre-fetch and cache ItemTypeSchemes and Workflow Statuses
			Map<String, ItemTypeScheme> itemTypeSchemeCache = new HashMap<>();
			Map<String, List<Status>> workflowStatusCache = new HashMap<>();
			fetchAndCacheScheme(groupType, itemTypeSchemeCache, workflowStatusCache);
			fetchAndCacheScheme(objectiveType, itemTypeSchemeCache, workflowStatusCache);
			fetchAndCacheScheme(krType, itemTypeSchemeCache, workflowStatusCache);

			// Batch fetching: Pre-fetch Status objects for Status ID column
			// Extract unique status IDs from all rows
			Set<String> allStatusIds = extractStatusIds(importDTO.getRows());

			// Batch fetch all unique Status objects by ID
			Map<String, Status> statusByIdCache = new HashMap<>();
			if (!allStatusIds.isEmpty()) {
				List<Status> statuses = statusRepository.findByIdIn(new ArrayList(allStatusIds));
				for (Status s : statuses) {
					statusByIdCache.put(s.getId(), s);
				}
			}

			// Build statusByTitleCache as fallback
			Map<String, Status> statusByTitleCache = new HashMap<>();
			// Titles are lowercased and shared across the three workflows. A title found in more
			// than one keeps whichever list the map iterates last.
			for (List<Status> list : workflowStatusCache.values()) {
				for (Status s : list) {
					if (s.getTitle() != null) {
						statusByTitleCache.put(s.getTitle().toLowerCase(), s);
					}
				}
			}

			Gson gson = new Gson();
			List<BaseItem> allItemsToSave = new ArrayList<>();
			List<BaseItemLink> allLinksToSave = new ArrayList<>();
			
			// Map to keep track of processed items to link them
			Map<String, BaseItem> processedGroupsMap = new HashMap<>();
			Map<String, BaseItem> processedObjectivesMap = new HashMap<>();
			Map<String, Map<String, Object>> objectiveRowsMap = new HashMap<>(); // Store rows for Objectives for validation
			Map<String, String> objectivesToLinkToCollections = new HashMap<>(); // Store objectives that should be linked to collection groups (objectiveId_workspaceId -> workspaceId)

			// Batch fetch linked items for session-based imports
			Map<String, Item> linkedItemMap = new HashMap<>();
			Session sessionForMetadata = null;
			// Linked items are fetched only when a board was resolved, because they are looked up
			// per board.
			if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
				sessionForMetadata = sessionRepository.findOne(sessionIdForLinks);
				Set<String> allKeys = new HashSet<>();
				extractLinkedItemKeysFromRows(objectiveRows, allKeys);
				extractLinkedItemKeysFromRows(krRows, allKeys);
				if (!allKeys.isEmpty()) {
					linkedItemMap = fetchLinkedItemsBatch(new ArrayList<>(allKeys), sessionBoardIdForLinks);
				}
			}

			// 3. Process Groups (only if objectiveGroupId is not provided)
			if (!hasObjectiveGroupId) {
				for (Map<String, Object> row : groupRows) {
					String title = String.valueOf(row.get("Title")).trim();
					if (title.isEmpty()) continue;
					// Titles are capped at 750 characters. The capped title is also the key later
					// matched against Parent Objective.
					if (title.length() > 750) title = title.substring(0, 750);

					BaseItem item = createBaseItem(title, "Objective-Group", groupType);
					item.setHeaderColor("#f9bf3b");
					if (customView != null) {
						item.setLinkedCustomView(customView.getId());
					}
					item.setBaseItemList(new ArrayList<>());
					Map<String, Object> meta = new HashMap<>();
					meta.put("sessionId", sessionIdForLinks);
					// Without a board, boardId falls back to the session id, which may be the
					// collection id or "-1".
					meta.put("boardId", (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) ? sessionBoardIdForLinks : sessionIdForLinks);
					meta.put("syncId", syncId);
					// For session-based, set teamId field
					if (isSessionBased) {
						meta.put("teamId", 0);
					}
					if (customView != null) {
						meta.put("viewId", customView.getId());
					}
					item.setMetaMap(gson.toJson(meta));
					
					applyImportRowFields(item, row, groupTemplate, usersByEmail, isSessionBased);
					item.setStatus(resolveStatusFromRow(row, groupType, groupTemplate, itemTypeSchemeCache, workflowStatusCache, statusByIdCache, statusByTitleCache));

					// The returned reverse link is kept on the view, which is stored after all
					// items are saved.
					BaseItemLink linkViewReverse = createGroupBaseItemLinks(item, customView, sessionIdForLinks, sessionBoardIdForLinks, isSessionBased, allLinksToSave);
					if (linkViewReverse != null && customView != null) {
						if (customView.getBaseItemLinks() == null) {
							customView.setBaseItemLinks(new ArrayList<>());
						}
						customView.getBaseItemLinks().add(linkViewReverse);
					}

					allItemsToSave.add(item);
					// Groups are keyed by lowercased, capped title. When two group rows share a
					// title, the later one becomes the target for Parent Objective lookups.
					processedGroupsMap.put(title.toLowerCase(), item);
				}
			} else {
				// If objectiveGroupId provided, fetch it for linking
				BaseItem existingGroup = baseItemRepository.findOne(importDTO.getObjectiveGroupId());
				if (existingGroup != null) {
					processedGroupsMap.put(existingGroup.getTitle().toLowerCase(), existingGroup);
				}
			}

			// 4. Process Objectives
			for (Map<String, Object> row : objectiveRows) {
				String title = String.valueOf(row.get("Title")).trim();
				if (title.isEmpty()) continue;
				if (title.length() > 750) title = title.substring(0, 750);

				BaseItem item = createBaseItem(title, EnumKendis.OBJECTIVE.getCode() + "-Committed", objectiveType);
				item.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
				String description = row.containsKey("Description") ? String.valueOf(row.get("Description")) : null;
				item.setDescription(cleanAndValidateHtmlDescription(description));
				item.setKey(customRepositoryImpl.generateKey(EnumKendis.OBJECTIVE.getCode()));
				applyImportRowFields(item, row, objectiveTemplate, usersByEmail, isSessionBased);
				item.setStatus(resolveStatusFromRow(row, objectiveType, objectiveTemplate, itemTypeSchemeCache, workflowStatusCache, statusByIdCache, statusByTitleCache));
				if (isSessionBased) setPlanActualOnRoot(item, row);
				
				Map<String, Object> meta = new HashMap<>();
				meta.put("sessionId",sessionIdForLinks);
				meta.put("boardId", (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) ? sessionBoardIdForLinks : sessionIdForLinks);
				meta.put("syncId", syncId);
				// For session-based, set teamId field
				if (isSessionBased) {
					meta.put("teamId", 0);
				}
				
				boolean belongsToGroup = false;
				BaseItem parentGroup = null;
				
				// Check if skipped group level or if it has a parent group
				if (!hasObjectiveGroupId) {
					String parentTitle = row.containsKey("Parent Objective") ? 
						String.valueOf(row.get("Parent Objective")).trim().toLowerCase() : "";
					// All group rows are processed before any objective, so a parent group is
					// found wherever its row sits.
					if (!parentTitle.isEmpty() && processedGroupsMap.containsKey(parentTitle)) {
						parentGroup = processedGroupsMap.get(parentTitle);
						belongsToGroup = true;
						meta.put("groupId", parentGroup.getId());
					}
				}

				BaseItemLink linkSessionOrArt = null;
				// In session-based imports only objectives without a parent Group get the session link; otherwise the art-link is always added
				if (!belongsToGroup || !isSessionBased) {
					if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
						linkSessionOrArt = new BaseItemLink();
						linkSessionOrArt.setId(ObjectId.get().toString());
						linkSessionOrArt.setType("Objective");
						linkSessionOrArt.setSessionId(sessionIdForLinks);
						linkSessionOrArt.setSessionBoardId(sessionBoardIdForLinks);
						linkSessionOrArt.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
						linkSessionOrArt.setWeightage(1.0);
					} else {
						// Outside collection imports the syncId serves as the link's session id,
						// and it may be null when none was sent.
						String objectiveArtSessionId = isCollectionBased ? importDTO.getCollectionId() : syncId;
						linkSessionOrArt = createArtLinkObj(item.getId(), "Objective", objectiveArtSessionId);
					}
					
					if (linkSessionOrArt != null) {
						item.getBaseItemLinks().add(linkSessionOrArt);
						allLinksToSave.add(linkSessionOrArt);
					}
				}

				// Always add Collection ART Link for each collection named in the row
				List<String> collectionIds = extractCollectionIdsFromRow(row, workSpacesByTitle);
				// Each collection named in the row gets an ART link. The objective and collection
				// pair is also recorded so that, after saving, the objective can be attached to
				// that collection's groups.
				for (String colId : collectionIds) {
					BaseItemLink collectionLink = createBaseItemLink(
						EnumKendis.OBJECTIVE.getCode(),
						"0",
						colId,
						EnumKendis.ART_LINK_OBJECTIVE.getCode(),
						1.0
					);
					collectionLink.setType("Objective");
					collectionLink.setReleaseTrainId(colId);
					item.getBaseItemLinks().add(collectionLink);
					allLinksToSave.add(collectionLink);
					
					// Track objective-collection pairs for post-processing
					objectivesToLinkToCollections.put(item.getId() + "_" + colId, colId);
				}

				// Link to group (if applicable) or link to parent objective
				if (belongsToGroup && parentGroup != null) {
					// Links outside session imports carry "-1" as session id.
					String linkSessionId = isSessionBased ? sessionIdForLinks : "-1";
					linkObjectiveToGroup(item, parentGroup, allLinksToSave, linkSessionId, sessionBoardIdForLinks, isSessionBased);
				} else if (!hasObjectiveGroupId) {
					// If no group, but it has a parent objective, link it to that parent
					String parentTitle = row.containsKey("Parent Objective") ? 
						String.valueOf(row.get("Parent Objective")).trim().toLowerCase() : "";
					// Parent objectives are looked up only among rows already processed. A parent
					// must therefore sit above its child in the import; a parent further down
					// leaves the child unlinked to it.
					if (!parentTitle.isEmpty() && processedObjectivesMap.containsKey(parentTitle)) {
						BaseItem parentObjective = processedObjectivesMap.get(parentTitle);
						if (!item.getId().equals(parentObjective.getId())) {
							linkObjectiveToObjective(item, parentObjective, allLinksToSave, sessionIdForLinks, sessionBoardIdForLinks, isSessionBased);
						}
					}
				}

				// Re-set metaMap to include groupId if found
				item.setMetaMap(gson.toJson(meta));

				// Ensure completionCriteria is set before saving (in case linking cleared it)
				if (item.getCompletionCriteria() == null || item.getCompletionCriteria().isEmpty()) {
					item.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
				}

				// Process linked items from session columns
				if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
					processLinkedItemsFromRow(item, row, sessionIdForLinks, sessionBoardIdForLinks, allLinksToSave, linkedItemMap, sessionForMetadata);
				}

				allItemsToSave.add(item);
				processedObjectivesMap.put(title.toLowerCase(), item);
				objectiveRowsMap.put(title.toLowerCase(), row); // Store row for validation
			}

			// 5. Process Key Results
			for (Map<String, Object> row : krRows) {
				String title = String.valueOf(row.get("Title")).trim();
				if (title.isEmpty()) continue;
				if (title.length() > 750) title = title.substring(0, 750);

				// Validate KR time period against parent Objective
				String parentTitleForValidation = row.containsKey("Parent Objective") ? 
					String.valueOf(row.get("Parent Objective")).trim().toLowerCase() : "";
				if (!parentTitleForValidation.isEmpty() && objectiveRowsMap.containsKey(parentTitleForValidation)) {
					Map<String, Object> parentRow = objectiveRowsMap.get(parentTitleForValidation);
					// This runs before applyImportRowFields, so any change it makes to the KR row
					// is carried into the item. It applies only when the parent objective is a row
					// of this same import.
					validateAndFixKrTimePeriod(row, parentRow, isSessionBased);
				}

				BaseItem item = createBaseItem(title, EnumKendis.OBJECTIVE_KEY_RESULT.getCode(), krType);
				String description = row.containsKey("Description") ? String.valueOf(row.get("Description")) : null;
				item.setDescription(cleanAndValidateHtmlDescription(description));
				item.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
				Map<String, Object> krMeta = new HashMap<>();
				krMeta.put("sessionId", sessionIdForLinks);
				krMeta.put("boardId", (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) ? sessionBoardIdForLinks : sessionIdForLinks);
				if (syncId!=null) {
					krMeta.put("syncId", syncId);
				}
				// For session-based, set teamId field
				if (isSessionBased) {
					krMeta.put("teamId", 0);
				}
				item.setMetaMap(gson.toJson(krMeta));
				item.setKey(customRepositoryImpl.generateKey(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()));
				applyImportRowFields(item, row, krTemplate, usersByEmail, isSessionBased);
				setDefaultProgressCriteria(item, krTemplate, row, isSessionBased);
				item.setStatus(resolveStatusFromRow(row, krType, krTemplate, itemTypeSchemeCache, workflowStatusCache, statusByIdCache, statusByTitleCache));
				if (isSessionBased) setPlanActualOnRoot(item, row);

				// For session-based with a board, add SESSION_LINK_OBJECTIVE link
				if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
					BaseItemLink sessionLink = createBaseItemLink(
						EnumKendis.OBJECTIVE_KEY_RESULT.getCode(),
						"0",
						sessionIdForLinks,
						EnumKendis.SESSION_LINK_OBJECTIVE.getCode(),
						1.0
					);
					sessionLink.setType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
					sessionLink.setSessionBoardId(sessionBoardIdForLinks);
					sessionLink.setTeamId("0");
					item.getBaseItemLinks().add(sessionLink);
					allLinksToSave.add(sessionLink);
				} else {
					// Otherwise, handle collection links using batch-fetched WorkSpaces
					List<String> collectionIds = extractCollectionIdsFromRow(row, workSpacesByTitle);
					for (String colId : collectionIds) {
						BaseItemLink collectionLink = createBaseItemLink(
							EnumKendis.OBJECTIVE_KEY_RESULT.getCode(),
							"0",
							colId,
							EnumKendis.ART_LINK_OBJECTIVE.getCode(),
							1.0
						);
						collectionLink.setType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
						collectionLink.setReleaseTrainId(colId);
						item.getBaseItemLinks().add(collectionLink);
						allLinksToSave.add(collectionLink);
					}
				}

				// Setup links with parent objective
				if (!parentTitleForValidation.isEmpty() && processedObjectivesMap.containsKey(parentTitleForValidation)) {
					BaseItem parentObj = processedObjectivesMap.get(parentTitleForValidation);
					
					// Create PARENT_OBJECTIVE link on the KR
					BaseItemLink parentLink = createLinkObj(item.getId(), parentObj.getId(), EnumKendis.PARENT_OBJECTIVE.getCode(), parentObj.getType());
					if (isSessionBased) {
						parentLink.setSessionId(sessionIdForLinks);
						if (PropertyValidator.isValid(sessionBoardIdForLinks)) {
							parentLink.setSessionBoardId(sessionBoardIdForLinks);
						}
					}
					item.getBaseItemLinks().add(parentLink);
					allLinksToSave.add(parentLink);
					
					// Create CHILD_OBJECTIVE link on the parent objective
					BaseItemLink childLink;
					// The child link is added to a parent objective already waiting in
					// allItemsToSave. It reaches storage only because all items are saved after
					// every row is processed, so the batch save must stay after this loop.
					if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
						// For Session-based, attach the session and board to the child link
						childLink = new BaseItemLink();
						childLink.setId(ObjectId.get().toString());
						childLink.setType("Objective");
						childLink.setSessionId(sessionIdForLinks);
						childLink.setSessionBoardId(sessionBoardIdForLinks);
						childLink.setLinkType(EnumKendis.CHILD_OBJECTIVE.getCode());
						childLink.setBaseItemId(item.getId());
						childLink.setWeightage(1.0);
					} else {
						// Otherwise, use sessionId only when session-based, else "-1"
						String krLinkSessionId = isSessionBased ? sessionIdForLinks : "-1";
						childLink = createBaseItemLink(EnumKendis.CHILD_OBJECTIVE.getCode(), "0", krLinkSessionId, EnumKendis.CHILD_OBJECTIVE.getCode(), 1.0);
						childLink.setBaseItemId(item.getId()); // Link to KR
						childLink.setType("Objective");
					}
					parentObj.getBaseItemLinks().add(childLink);
					allLinksToSave.add(childLink);
				}

				// Ensure completionCriteria is set before saving
				if (item.getCompletionCriteria() == null || item.getCompletionCriteria().isEmpty()) {
					item.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
				}

				// Process linked items from session columns
				if (isSessionBased && PropertyValidator.isValid(sessionBoardIdForLinks)) {
					processLinkedItemsFromRow(item, row, sessionIdForLinks, sessionBoardIdForLinks, allLinksToSave, linkedItemMap, sessionForMetadata);
				}

				allItemsToSave.add(item);
			}

			// Batch-save all Links and Items
			if (!allLinksToSave.isEmpty()) {
				// Links are saved before items, in chunks of 1,000: 2,500 links become three saves
				// of 1,000, 1,000 and 500.
				ListUtils.partition(allLinksToSave, 1000).forEach(baseItemLinkRepository::save);
			}
			if (!allItemsToSave.isEmpty()) {
				ListUtils.partition(allItemsToSave, 1000).forEach(baseItemRepository::save);
			}
			// Saved after the items so the reverse links appended to it for new groups are stored
			// too. It is saved even when no group added a link.
			if (customView != null) {
				objectiveCustomViewRepository.save(customView);
			}
			// Link imported objectives to the given objective group when objectiveGroupId is provided
			if (hasObjectiveGroupId && !objectiveRows.isEmpty()) {
				// The group is read again after the batch save rather than reusing the instance
				// fetched before processing.
				BaseItem objectiveGroup = baseItemRepository.findOne(importDTO.getObjectiveGroupId());
				if (objectiveGroup != null) {
					// Get all objective IDs from allItemsToSave
					List<String> importedObjectiveIds = new ArrayList<>();
					for (BaseItem i : allItemsToSave) {
						// Items created as "Objective-Group" are excluded explicitly. Which other
						// created types start with "Objective" depends on the EnumKendis codes.
						if (i.getType().startsWith("Objective") && !i.getType().equals("Objective-Group")) {
							importedObjectiveIds.add(i.getId());
						}
					}
					if (!importedObjectiveIds.isEmpty()) {
						linkObjectivesToGroup(importedObjectiveIds, objectiveGroup, sessionIdForLinks, sessionBoardIdForLinks, isSessionBased);
					}
				}
			}

			// Post-processing: Link objectives to groups in collections (single batch process)
			if (!objectivesToLinkToCollections.isEmpty()) {
				// 1. Organize workspaces by objective
				Map<String, Set<String>> objToWorkspaces = new HashMap<>();
				Set<String> allWorkspaceIds = new HashSet<>();
				for (Map.Entry<String, String> entry : objectivesToLinkToCollections.entrySet()) {
					String fullKey = entry.getKey();
					// Keys are built as objective id + "_" + collection id, so cutting at the last
					// underscore recovers the objective id as long as collection ids hold no
					// underscore. The value already carries the collection id.
					String objId = fullKey.contains("_") ? fullKey.substring(0, fullKey.lastIndexOf("_")) : fullKey;
					String wsId = entry.getValue();
					objToWorkspaces.computeIfAbsent(objId, k -> new HashSet<>()).add(wsId);
					allWorkspaceIds.add(wsId);
				}

				// 2. One-shot fetch for ALL groups across ALL workspaces
				List<BaseItemLink> allWorkspaceGroupLinks = baseItemLinkRepository.findByReleaseTrainIdInAndType(new ArrayList<>(allWorkspaceIds), "Objective-Group");
				List<ObjectId> linkObjectIds = new ArrayList<>();
				Map<String, String> linkIdToWorkspaceId = new HashMap<>();
				for (BaseItemLink link : allWorkspaceGroupLinks) {
					// Only links whose id is a valid ObjectId are kept, because the group query
					// below matches link ids as ObjectIds.
					if (ObjectId.isValid(link.getId())) {
						linkObjectIds.add(new ObjectId(link.getId()));
						linkIdToWorkspaceId.put(link.getId(), link.getReleaseTrainId());
					}
				}

				Map<String, List<BaseItem>> groupsByWorkspaceMap = new HashMap<>();
				Set<String> viewIds = new HashSet<>();
				if (!linkObjectIds.isEmpty()) {
					// A group linked to several collections is listed under each of them.
					List<BaseItem> allGroups = baseItemRepository.findByBaseItemLinksIdInAndType(linkObjectIds, "Objective-Group");
					for (BaseItem g : allGroups) {
						if (PropertyValidator.isValid(g.getLinkedCustomView())) viewIds.add(g.getLinkedCustomView());
						if (g.getBaseItemLinks() != null) {
							for (BaseItemLink l : g.getBaseItemLinks()) {
								if (linkIdToWorkspaceId.containsKey(l.getId())) {
									groupsByWorkspaceMap.computeIfAbsent(linkIdToWorkspaceId.get(l.getId()), k -> new ArrayList<>()).add(g);
								}
							}
						}
					}
				}

				// 3. One-shot fetch for ALL views
				Map<String, ObjectiveCustomView> customViewsMap = new HashMap<>();
				if (!viewIds.isEmpty()) {
					List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdIn(new ArrayList<>(viewIds));
					for (ObjectiveCustomView v : views) customViewsMap.put(v.getId(), v);
				}

				// 4. Finalize and Batch Process
				List<BaseItem> objectivesForLinking = baseItemRepository.findByIdIn(new ArrayList<>(objToWorkspaces.keySet()));
				Map<String, BaseItem> objectivesMap = new HashMap<>();
				for (BaseItem o : objectivesForLinking) objectivesMap.put(o.getId(), o);

				List<HashMap<String, Object>> batchRelationshipPayloads = new ArrayList<>();
				for (Map.Entry<String, Set<String>> entry : objToWorkspaces.entrySet()) {
					String objectiveId = entry.getKey();
					BaseItem objective = objectivesMap.get(objectiveId);
					// Objectives are read back from the repository, so only those actually stored
					// by the batch save take part. Any id not found is skipped.
					if (objective == null) continue;

					// Consolidate ALL groups for this objective into ONE payload
					List<HashMap<String, Object>> allGroupsPayload = new ArrayList<>();
					Set<String> linkedGroupIds = extractLinkedGroupIds(objective);
					
					for (String wsId : entry.getValue()) {
						List<BaseItem> groupsInWs = groupsByWorkspaceMap.get(wsId);
						if (groupsInWs != null) {
							for (BaseItem group : groupsInWs) {
								allGroupsPayload.add(buildGroupPayload(group, wsId, linkedGroupIds, customViewsMap));
							}
						}
					}

					// Objectives whose collections contain no groups produce no payload.
					if (!allGroupsPayload.isEmpty()) {
						HashMap<String, Object> payload = new HashMap<>();
						payload.put("groups", allGroupsPayload);
						payload.put("objId", objectiveId);
						batchRelationshipPayloads.add(payload);
					}
				}

				// Relationships for all objectives are saved in a single call.
				if (!batchRelationshipPayloads.isEmpty()) {
					saveRelationshipsBatch(batchRelationshipPayloads);
				}
			}

			// Post-processing: If no Groups in import (even if objectives have parent column values),
			// create/find a default GROUP and link all objectives under it
			boolean shouldCreateDefaultGroup = !hasObjectiveGroupId && groupRows.isEmpty() && (!objectiveRows.isEmpty() || !krRows.isEmpty());
			// The default group is used only when the import neither names an objective group nor
			// contains group rows, and has at least one objective or KR row.
			if (shouldCreateDefaultGroup) {
				BaseItem defaultGroup = findOrCreateDefaultGroup(
					groupType,
					groupTemplate,
					customView,
					syncId,
					sessionIdForLinks,
					sessionBoardIdForLinks,
					isSessionBased
				);
				if (defaultGroup != null) {
					// Get all objective IDs from allItemsToSave
					List<String> importedObjectiveIds = new ArrayList<>();
					for (BaseItem i : allItemsToSave) {
						if (i.getType().startsWith("Objective") && !i.getType().equals("Objective-Group")) {
							importedObjectiveIds.add(i.getId());
						}
					}
					if (!importedObjectiveIds.isEmpty()) {
						linkObjectivesToGroup(importedObjectiveIds, defaultGroup, sessionIdForLinks, sessionBoardIdForLinks, isSessionBased);
					}
				}
			}

			result.put("success", true);
			// These are row counts per type, including rows later skipped for a blank title.
			result.put("groupsImported", groupRows.size());
			result.put("objectivesImported", objectiveRows.size());
			result.put("keyResultsImported", krRows.size());
		
		return result;
	}

}
