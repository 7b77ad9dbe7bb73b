package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as "TFSService" that syncs TFS work items into board items.
 */
@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	/**
	 * Pulls TFS work items into the board: parents in batches, then their children, dependencies
	 * and team containers. In read-only mode nothing is changed, and the differences are pushed as
	 * a preview. The return value holds only the new parents.
	 */
	@Override
	public HashMap<String, Object> fetchTFSItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes,
			IssueType issueType, TFSFilter filter, String metaMap, AlmAccount almAccount,
			HashMap<String, Object> ajaxParams) {
		// The board must exist, because its session is read right away.
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();

		List<Status> statuses = statusRepository.findBySessionId(board.getSession().getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);

		if (ajaxParams == null) {
			ajaxParams = new HashMap<>();
		}
		// Boolean.TRUE.equals treats a missing or non-Boolean flag as false.
		boolean removeEmptyParents = Boolean.TRUE.equals(ajaxParams.get("removeEmptyParents"));
		boolean isReadOnly = Boolean.TRUE.equals(ajaxParams.get("isReadOnly"));

		Gson gson = new Gson();
		String syncId = (String) ajaxParams.get("syncId");

		Map<String, HashMap<String, ? super Object>> removedItemsMap = null;
		Map<String, HashMap<String, ? super Object>> missingItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> missingChildMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newChildMap = new HashMap<>();
		
		// checkedIds holds "addParent" and "deleteParent" maps, keyed by TFS id, with Boolean
		// values.
		Map<String, Map<String, Object>> checkedIds = (Map<String, Map<String, Object>>) ajaxParams.get("checkedIds");

		// TFS Project
		Map<String, Object> newProjects = new HashMap<>();

		boolean isProcessFailed = false;
		if (checkedIds == null) {
			checkedIds = new HashMap<>();
		}

		Map<String, Object> ignoreNewParent = checkedIds.get("addParent");
		if (ignoreNewParent == null) {
			ignoreNewParent = new HashMap<>();
		}
		Map<String, Object> parentToRemove = checkedIds.get("deleteParent");
		if (parentToRemove == null) {
			parentToRemove = new HashMap<>();
		}

		// Update ALM user according to fetched by other user profile!
		if (almAccount.getIsTaggedUser() || !PropertyValidator.isValid(filter)) {
			almAccount.setIsTaggedUser(true);
		} else {
			AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAccount = taggedAlmAccount;
			}
		}

		// TFS Project
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(board.getSession().getId());
		Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		// TFS Team Area Path
		HashMap<String, TFSTeamMapping> tfsTeamMapping = new HashMap<>();
		if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())
				&& PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : board.getSession().getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}

		// Preparing Session Board and Other Search Filters
		List<SessionBoard> sessionBoards = new ArrayList<>();
		// All items share this one board reference, which holds only the id.
		sessionBoards.add(new SessionBoard(sessionBoardId));

		List<Item> existingParentItems = new ArrayList<>();
		List<Item> otherExistingItems = new ArrayList<>();

		List<Item> existingChildItems = new ArrayList<>();
		List<Item> otherExistingChildItems = new ArrayList<>();

		// For Items Dependency Fetch
		List<Item> existingItems = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdIsNotNull(sessionBoardId);
		Map<String, String> existingItemMap = new HashMap<String, String>();
		for (Item item : existingItems) {
			existingItemMap.put(item.getTfsId(), item.getId());
		}

		// Filter Based Data fetch
		if (PropertyValidator.isValid(filter)) {
			existingParentItems = itemRepository.findBySessionBoardsIdInAndTfsFilterAndType(sessionBoardId,
					filter.getTfsId(), Item.Type.Feature.toString());

			existingChildItems = itemRepository.findBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId,
					existingParentItems);

			otherExistingItems = itemRepository
					.findBySessionBoardsIdInAndParentIsNullAndTfsFilterNotInAndTfsIdIsNotNull(sessionBoardId,
							new ArrayList<String>() {
								{
									add(filter.getTfsId());
								}
							});

			otherExistingChildItems = itemRepository
					.findBySessionBoardsIdInAndParentIsNotNullAndTfsFilterNotInAndTfsIdIsNotNull(sessionBoardId,
							new ArrayList<String>() {
								{
									add(filter.getTfsId());
								}
							});
		} else {
			// Items for Add Items to Board

			existingParentItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId,
					tfsIds);

			existingChildItems = itemRepository.findBySessionBoardsIdInAndParentIn(sessionBoardId, existingParentItems);
		}

		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));

		Map<String, Item> remEP_existingChildMap = new HashMap<>();
		Map<String, Boolean> remEP_itemLinksMap = new HashMap<>();
		Map<String, Boolean> remEP_parentIds = new HashMap<>();

		Map<String, Item> remEP_parentTCMap = new HashMap<>();
		Map<String, Boolean> remEP_childTCMap = new HashMap<>();

		Map<String, Item> existingChildItemMap = new HashMap<>();

		for (Item item : existingChildItems) {
			existingChildItemMap.put(item.getTfsId(), item);

			if (Boolean.TRUE.equals(isReadOnly) && PropertyValidator.isValid(item.getTfsId())) {
				// Read-only mode starts every stored child with a TFS id as missing. Children
				// returned by TFS are removed again.
				missingChildMap.put(item.getTfsId(), item.toSimpleObject());
			}

			if (removeEmptyParents) {
				// Only the first team container of a child counts as occupied when empty parent
				// containers are removed.
				if (PropertyValidator.isValid(item.getTeamContainers()))
					remEP_childTCMap.put(item.getTeamContainers().get(0).getId(), true);

				if (PropertyValidator.isValid(item.getParent().getId())) {
					remEP_existingChildMap.put(item.getId(), item);
					remEP_parentIds.put(item.getParent().getId(), true);
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_childTCMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_childTCMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		for (Item item : otherExistingChildItems) {
			existingChildItemMap.put(item.getTfsId(), item);

			if (Boolean.TRUE.equals(isReadOnly) && PropertyValidator.isValid(item.getTfsId())) {
			}

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers()))
					remEP_childTCMap.put(item.getTeamContainers().get(0).getId(), true);

				if (PropertyValidator.isValid(item.getParent().getId())) {
					remEP_existingChildMap.put(item.getId(), item);
					remEP_parentIds.put(item.getParent().getId(), true);
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_childTCMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_childTCMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		if (!isReadOnly) {
			if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
				List<Item> delItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(sessionBoardId,
						parentToRemove.keySet(), Item.Type.Feature.name());
				// Children of parents ticked in "deleteParent" are deleted before fetching. The
				// parents themselves are removed only after the batches, through
				// updatedExistingParentItemMap.
				KendisUtils.putDeletedItems(removedItemsMap, itemRepository.deleteByParentInAndTfsIdNotNull(delItems));
			}
		}

		Map<String, Item> existingParentItemMap = new HashMap<>();
		Map<String, Boolean> updatedExistingParentItemMap = new HashMap<>();
		for (Item item : existingParentItems) {
			existingParentItemMap.put(item.getTfsId(), item);

			if (isReadOnly) {
				// In read-only mode every stored parent starts as missing and is removed when TFS
				// returns it. What remains is on the board but was not fetched.
				missingItemMap.put(item.getTfsId(), item.toSimpleObject());
			} else if (Boolean.TRUE.equals(parentToRemove.get(item.getTfsId()))) {
				// A parent ticked for removal starts as false. It is switched to true at line 520
				// if TFS still returns it, and only entries still false are deleted after the
				// batches.
				updatedExistingParentItemMap.put(item.getId(), false);
			}

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						remEP_parentTCMap.put(tc.getId(), item);
					}
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		for (Item item : otherExistingItems) {
			existingParentItemMap.put(item.getTfsId(), item);

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						remEP_parentTCMap.put(tc.getId(), item);
					}
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		// Fetched and Processed Data

		List<String> itemsToBeDeleted = new ArrayList<>();

		List<Item> allParentItems = new ArrayList<>();
		List<Item> allChildItems = new ArrayList<>();

		// For Items Dependency Fetch

		List<ItemJiraDependency> tfsDependenciesToBeDeleted = new ArrayList<>();

		Set<String> relationTFSIds = new HashSet<>();
		int depCount = 1;
		Map<String, ItemJiraDependency> jiraDependencyMapByTFSSourceTarget = new HashMap<>();

		Map<String, String> tfsIdByItemId = new HashMap<>();

		Map<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<>();

		boolean autoCloseItemDependency = false;
		boolean autoCloseSubItemDependency = false;
		boolean autoOpenItemDependency = false;
		boolean autoOpenSubItemDependency = false;

		// A value of "-1" for the dependent-on setting turns auto-close off.
		if (PropertyValidator.isValid(session.getItemLinkStatusDependentOn())
				&& !session.getItemLinkStatusDependentOn().equals("-1")) {
			autoCloseItemDependency = true;
		}
		if (PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn())
				&& !session.getSubItemLinkStatusDependentOn().equals("-1")) {
			autoCloseSubItemDependency = true;
		}
		if (PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
			autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
		}
		if (PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
			autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
		}

		ArrayList<String> autoCloseLinksOfItems = new ArrayList<>();
		ArrayList<String> autoCloseLinksOfSubItems = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfItems = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfSubItems = new ArrayList<>();

		ArrayList<String> autoCloseLinksOfItemIds = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfItemIds = new ArrayList<>();

		// Process items in the batch
		List<List<String>> subSetsParentIds = Lists.partition(new ArrayList<String>(tfsIds), 100);
		for (List<String> subSetParentIds : subSetsParentIds) {
			String idsParentStr = String.join(",", subSetParentIds);

			try {
				// Fetch Main Parents
				String parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);

				// The board's children that have a TFS id, under this batch's parents, are deleted
				// before the refetch. They are rebuilt from the TFS response further down.
				if (!isReadOnly) {
					if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
						List<Item> existingSubParentItems = itemRepository
								.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetParentIds);
						KendisUtils.putDeletedItems(removedItemsMap,
								itemRepository.deleteByParentInAndTfsIdNotNull(existingSubParentItems));
					} else {
						List<Item> existingSubParentItems = itemRepository
								.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetParentIds);
						KendisUtils.putDeletedItems(removedItemsMap,
								itemRepository.deleteByParentInAndTfsIdNotNull(existingSubParentItems));
					}
				}

				List<Item> parentItems = new ArrayList<>();

				List<Item> childItems = new ArrayList<>();

				try {

					JSONObject dataObjects = new JSONObject(parentItemsStr);

					String count = dataObjects.getString("count");
					JSONArray itemsArray = dataObjects.getJSONArray("value");

					// The base sequence is nanoTime divided by 100000. For example, 5,000,000,000
					// ns gives 50000.0. New team containers below use this value plus 1000.
					Double sysSequence = new Double(System.nanoTime() / 100000l);

					Map<String, Object> extraFields = new HashMap<>();
					extraFields.put("sequence", sysSequence);
					extraFields.put("statusMap", statusMap);
					extraFields.put("type", Item.FEATURE);

					Map<String, Item> parentItemMapById = new HashMap<>();
					Map<String, List<String>> childMapByParent = new HashMap<>();
					Map<String, String> parentMapByChild = new HashMap<>();
					Map<String, ItemJiraDependency> oldLinksMapByAlmId = new HashMap<>();
					HashMap<String, Boolean> parnetDuplicationCheckMap = new HashMap<>();
					ArrayList<String> allParentsIdToFetchTitle = new ArrayList<>();
					HashMap<String, ArrayList<Item>> itemByParentIdMap = new HashMap<String, ArrayList<Item>>();

					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject itemObject = itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");

							Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields,
									extraFields, tfsProjectsMap, tfsProjectsMapByName);
							Item item = null;
							// No item in the map means the board has no matching TFS project. The
							// work item is skipped and only logged.
							if (PropertyValidator.isValid(itemMap.get("item"))) {
								item = (Item) itemMap.get("item");
								// Additional details about Parent item...
								item.setType(Item.FEATURE);
								// Link types come from the first backlog mapping for the item's
								// project. Without mappings, the relation types of the request are
								// used.
								if (PropertyValidator.isValid(filter)
										&& PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
									for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
										if (item.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
											item.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
											break;
										}
									}
								} else {
									item.setTfsLinkTypes(relationTypes);
								}
								if (PropertyValidator.isValid(filter)) {
									item.setTfsFilter(filter.getTfsId());
								}

								if (PropertyValidator.isValid(issueType)) {
									item.setIssueType(issueType);
								}

								// In read-only mode, a project whose items have no link types is
								// reported as a new project.
								if (isReadOnly) {
									if (PropertyValidator.isValid(item.getTfsProjectId())) {
										if (!PropertyValidator.isValid(item.getTfsLinkTypes())) {
											newProjects.put(item.getTfsProjectId(), item.getTfsProject());
										}
									}
								}

								if (!existingParentItemMap.containsKey(item.getTfsId())) {
									if (PropertyValidator.isValid(filter)
											&& PropertyValidator.isValid(filter.getFilterFetchedBy()))
										item.setFetchedBy(filter.getFilterFetchedBy());
									else {
										item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
									}

									// New parents are reported before the "addParent" skip below,
									// so ticked ones still appear in newItemMap.
									newItemMap.put(item.getTfsId(), item.toSimpleObject());

									// Ignore new Items in case of "Added"
										if (!isReadOnly && checkedIds != null
												&& Boolean.TRUE.equals(ignoreNewParent.get(item.getTfsId()))) {
											continue;
										}
								} else {
									// Fields owned by the board are copied from the stored item.
									// Fields coming from TFS keep the fetched values.
									Item existingItem = existingParentItemMap.get(item.getTfsId());
									// Copy fixed values from Existing Internal Object
									item.setId(existingItem.getId());

									item.setTeamContainers(existingItem.getTeamContainers());

									item.setSequence(existingItem.getSequence());
									item.setBacklogSequence(existingItem.getBacklogSequence());

									item.setItemLinks(existingItem.getItemLinks());
									item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
									item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());

									item.setIssueType(existingItem.getIssueType());

									item.setOriginItemId(existingItem.getOriginItemId());
									item.setDuplicateOfId(existingItem.getDuplicateOfId());

									item.setScore(existingItem.getScore());
									item.setScoreParams(existingItem.getScoreParams());

									item.setCreatedOn(existingItem.getCreatedOn());
									item.setCreatedBy(existingItem.getCreatedBy());

									// Stored dates are used only when TFS supplies none.
									if (!PropertyValidator.isValid(item.getStartDate()))
										item.setStartDate(existingItem.getStartDate());

									if (!PropertyValidator.isValid(item.getEndDate()))
										item.setEndDate(existingItem.getEndDate());

									// The filter id is adopted only when the stored item has none.
									// Otherwise the stored filter and link types are kept.
									if (!PropertyValidator.isValid(existingItem.getTfsFilter())
											&& PropertyValidator.isValid(filter)
											&& PropertyValidator.isValid(filter.getTfsId())) {
										item.setTfsFilter(filter.getTfsId());
									} else {
										item.setTfsFilter(existingItem.getTfsFilter());
										item.setTfsLinkTypes(existingItem.getTfsLinkTypes());
									}

									if (PropertyValidator.isValid(existingItem.getFetchedBy()))
										item.setFetchedBy(existingItem.getFetchedBy());

									// Marking the parent as kept overrides an earlier removal
									// request from parentToRemove.
									updatedExistingParentItemMap.put(item.getId(), true);

									// Dependencies are rebuilt from the relations below, so the
									// item's list starts empty here.
									if (session.getJiraDependencyEnabled()
											&& PropertyValidator.isValid(session.getJiraLinkTypes())) {
										if (PropertyValidator.isValid(existingItem.getJiraDependencies())) {
											// Every old dependency is first marked for deletion.
											// Those whose relation still comes back from TFS are
											// taken off the list again when they are matched.
											tfsDependenciesToBeDeleted.addAll(existingItem.getJiraDependencies());
											for (ItemJiraDependency dependency : existingItem.getJiraDependencies()) {
												if (PropertyValidator.isValid(dependency)) {
													// Old dependencies are keyed as targetTfsId + "_" +
													// linkType, for example
													// "42_System.LinkTypes.Related". The relation loop
													// looks them up with the same format. Any dependency
													// still listed in tfsDependenciesToBeDeleted after
													// all batches is deleted, so changing either key
													// format deletes dependencies that still exist.
													oldLinksMapByTfsIdAndLinkType
															.put(dependency.getTargetTFSItem().getTfsId() + "_"
																	+ dependency.getTfsLinkType(), dependency);
													if (PropertyValidator.isValid(dependency.getJiraDependencyId()))
														oldLinksMapByAlmId.put(dependency.getJiraDependencyId(),
																dependency);
												}
											}
										}
										item.setJiraDependencies(new ArrayList<>());
									}

									if (!isReadOnly && PropertyValidator.isValid(item.getStatus())
											&& PropertyValidator.isValid(existingItem.getStatus())
											&& PropertyValidator.isValid(item.getTeamContainers())) {
										// Auto Close OR Reopen Configurations
										// Condition to close the item links
										if (autoCloseItemDependency && PropertyValidator.isValid(existingItem.getStatus())
												&& PropertyValidator
														.isValid(existingItem.getStatus().getCategory())
												&& !existingItem.getStatus().getCategory().equals("Done")
												&& item.getStatus().getCategory().equals("Done")) {
											autoCloseLinksOfItemIds.add(existingItem.getId());
											item.getTeamContainers()
													.forEach(tc -> autoCloseLinksOfItems.add(tc.getId()));
										}

										// Condition to reopen closed item links
										if (autoOpenItemDependency && PropertyValidator.isValid(existingItem.getStatus())
												&& PropertyValidator
														.isValid(existingItem.getStatus().getCategory())
												&& existingItem.getStatus().getCategory().equals("Done")
												&& !item.getStatus().getCategory().equals("Done")) {
											autoOpenLinksOfItemIds.add(existingItem.getId());
											item.getTeamContainers()
													.forEach(tc -> autoOpenLinksOfItems.add(tc.getId()));
										}
									}
								}

								item.setUpdatedOn(new Date());
								item.setUpdatedBy(UserContextUtil.getUserContext().getUsername());

								if (existingParentItemMap.containsKey(item.getTfsId())) {
									KendisUtils.addChanges(isReadOnly, true, item,
											existingParentItemMap.get(item.getTfsId()));
								} else {
									// Set createdOn and createdBy item audit for new items
									item.setCreatedOn(new Date());
									item.setCreatedBy(UserContextUtil.getUserContext().getUsername());
									KendisUtils.addChanges(isReadOnly, true, item, null);
								}

								// TFSBoards List
								item.setSessionBoards(sessionBoards);

								// Child for current Item
								// Fetch TFS Relations List (Custom Attribute) and child info properly
								item.setTfsRelations(new ArrayList<>());
								if (!itemObject.isNull("relations")) {
									JSONArray relationsArray = itemObject.getJSONArray("relations");

									if (PropertyValidator.isValid(relationsArray)) {
										List<String> tfsChilds = new ArrayList<>();
										for (int j = 0; j < relationsArray.length(); j++) {
											JSONObject relationObject = relationsArray.getJSONObject(j);
											String rel = relationObject.getString("rel");
											List<String> relationsToFetch = new ArrayList<>();
											if (PropertyValidator.isValid(filter)
													&& PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
												for (TFSBacklogMappingLinks backlogMappingLink : filter
														.getBacklogMappingLinks()) {
													if (item.getTfsProjectId()
															.equals(backlogMappingLink.getTfsProjectId())) {
														relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
														break;
													}
												}
											} else {
												relationsToFetch = item.getTfsLinkTypes();
											}

											String relURL = relationObject.getString("url");
											if (PropertyValidator.isValid(relationsToFetch)
													&& relationsToFetch.contains(rel)) {
												// The related work item id is the last URL segment.
												// For example, ".../_apis/wit/workItems/42" gives
												// "42".
												String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
												tfsChilds.add(childId);
												parentMapByChild.put(childId, item.getId());
												item.getTfsRelations().add(relationToMap(rel, childId, relURL));
											}

											// A Hierarchy-Reverse relation points to the item's
											// own parent in TFS. Its id is stored as ParentId, and
											// the parent's title and URL are filled in after the
											// batch.
											if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
												String parentId = relURL.substring(relURL.lastIndexOf("/") + 1);

												if (!PropertyValidator.isValid(item.getTfsFieldByKey())) {
													item.setTfsFieldByKey(new HashMap<>());
												}
												item.getTfsFieldByKey().put("ParentId", parentId);

												if (!parnetDuplicationCheckMap.containsKey(parentId)) {
													allParentsIdToFetchTitle.add(parentId);
												}
												ArrayList<Item> itemsList;
												if (!itemByParentIdMap.containsKey(parentId)) {
													itemsList = new ArrayList<Item>();
													itemByParentIdMap.put(parentId, itemsList);
												} else {
													itemsList = itemByParentIdMap.get(parentId);
												}
												itemsList.add(item);

												item.getTfsRelations().add(relationToMap(rel, parentId, relURL));
											}

											if (session.getJiraDependencyEnabled()
													&& PropertyValidator.isValid(session.getJiraLinkTypes())
													&& session.getJiraLinkTypes().contains(rel)) {
												String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
												item.getTfsRelations().add(relationToMap(rel, childId, relURL));

												ItemJiraDependency tfsDependency = new ItemJiraDependency();
												tfsDependency.setSessionBoardId(board.getId());
												tfsDependency.setIsTFS(true);
												tfsDependency.setSourceItemId(item.getId());
												tfsDependency.setTargetItemId(null);

												// This turns the API URL into the browser edit URL.
												// For example, ".../_apis/wit/workItems/42" becomes
												// ".../_workitems/edit/42".
												String targetItemURL = relURL.replace("_apis/wit/workItems",
														"_workitems/edit");
												
												String sourceItemStatus = null;
												if(PropertyValidator.isValid(item.getStatus()))
													sourceItemStatus = item.getStatus().getTitle();

												TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(),
														sourceItemStatus, item.getTfsURL(),
														item.getTfsApiURL());
												TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null,
														targetItemURL, relURL);

												tfsDependency.setSourceTFSItem(tfsSourceIssue);
												tfsDependency.setTargetTFSItem(tfsTargetIssue);

												tfsDependency.setTfsLinkType(rel);

												tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
												tfsDependency.setCreatedOn(new Date());

												if (!PropertyValidator.isValid(item.getJiraDependencies())) {
													item.setJiraDependencies(new ArrayList<>());
												}

												if (PropertyValidator.isValid(oldLinksMapByTfsIdAndLinkType
														.get(childId + "_" + rel))) {
													ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
															.get(childId + "_" + rel);
													// The stored dependency is reused, keeping its id
													// and ALM link id, and only its TFS item snapshots
													// are refreshed.
													tfsDependenciesToBeDeleted.remove(oldTfsDependency);
													oldTfsDependency.setSourceTFSItem(tfsDependency.getSourceTFSItem());
													oldTfsDependency.setTargetTFSItem(tfsDependency.getTargetTFSItem());
													item.getJiraDependencies().add(oldTfsDependency);
													// depCount is part of the key so that two relations
													// between the same source and target do not
													// overwrite each other. It counts across all batches
													// and both parents and children.
													jiraDependencyMapByTFSSourceTarget
															.put(item.getId() + "_" + childId + "_" + depCount,
																	oldTfsDependency);
													if (PropertyValidator
															.isValid(oldTfsDependency.getJiraDependencyId())
															&& PropertyValidator.isValid(oldLinksMapByAlmId
																	.get(oldTfsDependency.getJiraDependencyId())))
														oldLinksMapByAlmId.remove(oldTfsDependency.getJiraDependencyId());
												} else {
													tfsDependency.setRaisedOn(new Date());
													item.getJiraDependencies().add(tfsDependency);
													jiraDependencyMapByTFSSourceTarget
															.put(item.getId() + "_" + childId + "_" + depCount,
																	tfsDependency);
												}

												depCount++;

												relationTFSIds.add(childId);
											}
										}

										childMapByParent.put(item.getId(), tfsChilds);
									}
								}

								if (!isReadOnly && PropertyValidator.isValid(item.getItemLinks())) {
									List<String> itemLinksIdsList = new ArrayList<>();
									// An ItemLink loses its ALM link id when the matching TFS
									// relation is gone, or whenever dependency sync is off for the
									// session. Other stored links that carry the same ids are
									// cleared and saved as well.
									for (ItemLink itemLink : item.getItemLinks()) {
										if (PropertyValidator.isValid(itemLink.getAlmLinkId())
												&& (PropertyValidator
														.isValid(oldLinksMapByAlmId.get(itemLink.getAlmLinkId()))
														|| !session.getJiraDependencyEnabled())) {
											itemLinksIdsList.add(itemLink.getAlmLinkId());
											itemLink.setAlmLinkId(null);
										}
									}

									List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(itemLinksIdsList);
									for (ItemLink itemLink : itemLinks) {
										itemLink.setAlmLinkId(null);
									}

									itemLinkRepository.save(itemLinks);
								}

								// End: Child for current Item

								// Map For Dependency Later Update - Source Dependency
								tfsIdByItemId.put(item.getTfsId(), item.getId());

								parentItemMapById.put(item.getId(), item);
								parentItems.add(item);

								// Fetched Item Changes
								missingItemMap.remove(item.getTfsId());

							} else {
								LOGGER.debug("Item TFS Id : " + itemObject.getString("id")
										+ " is skipped as board don't have Project : " + itemMap.get("project"));
							}
						} catch (Exception e) {
							LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
						}

					}

					if (PropertyValidator.isValid(parentMapByChild.keySet())) {

						// The child ids are copied before partitioning. Children that the child
						// loop adds to parentMapByChild later are therefore not fetched in this
						// call.
						List<List<String>> subSetsChildIds = Lists
								.partition(new ArrayList<String>(parentMapByChild.keySet()), 100);
						for (List<String> subSetChildIds : subSetsChildIds) {
							String idsChildStr = String.join(",", subSetChildIds);

							try {
								String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
								try {
									dataObjects = new JSONObject(childItemsStr);

									count = dataObjects.getString("count");
									itemsArray = dataObjects.getJSONArray("value");

									sysSequence = new Double(System.nanoTime() / 100000l);

									extraFields = new HashMap<>();
									extraFields.put("sequence", sysSequence);
									extraFields.put("statusMap", statusMap);
									extraFields.put("type", Item.USER_STORY);

									for (int i = 0; i < itemsArray.length(); i++) {
										try {
											JSONObject itemObject = itemsArray.getJSONObject(i);
											JSONObject tfsFields = itemObject.getJSONObject("fields");

											String iterationPath = (String) tfsFields.get("System.IterationPath");
											String areaPath = (String) tfsFields.get("System.AreaPath");

											Item _existingItem = existingChildItemMap.get(itemObject.get("id"));

											Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null,
													itemObject, tfsFields, extraFields, tfsProjectsMap,
													tfsProjectsMapByName);

											Item item = null;

											if (PropertyValidator.isValid(itemMap.get("item"))) {
												item = (Item) itemMap.get("item");
											}

											if (item == null) {
												LOGGER.error(
														"Child item skipped : " + (Integer) itemObject.get("id"));
											} else {
												boolean isValid = isItemValidToAddForSession(item, session);

												if (isValid) {

													item.setType(Item.USER_STORY);

													// When the team field is enabled and set on the work
													// item, its value replaces the area path used for
													// matching.
													if (board.getSession().getTeamFieldEnable()
															&& tfsFields.has(
																	board.getSession().getTeamFieldTeamRefrence())
															&& PropertyValidator.isValid(tfsFields
																	.get(board.getSession().getTeamFieldTeamRefrence()))) {
														areaPath = (String) tfsFields
																.get(board.getSession().getTeamFieldTeamRefrence());
														item.setTfsAreaPath(areaPath);
													}

													if (PropertyValidator.isValid(filter)) {
														item.setFetchedBy(filter.getFilterFetchedBy());
													}

													if (PropertyValidator.isValid(filter)) {
														item.setTfsFilter(filter.getTfsId());
													}

													// Feature Mapping
													item.setParent(new Item(parentMapByChild.get(item.getTfsId())));

													// Sessions
													item.setSessionBoards(sessionBoards);

													TeamContainer previousTeamContainer = null;
													Status previousStatus = null;

													if (existingChildItemMap.containsKey(item.getTfsId())) {
														Item existingItem = existingChildItemMap.get(item.getTfsId());

														if (PropertyValidator
																.isValid(existingItem.getTeamContainers()))
															previousTeamContainer = existingItem.getTeamContainers()
																	.get(0);
														previousStatus = existingItem.getStatus();

														item.setId(existingItem.getId());

														item.setOriginItemId(existingItem.getOriginItemId());
														item.setDuplicateOfId(existingItem.getDuplicateOfId());

														item.setCreatedOn(existingItem.getCreatedOn());
														item.setCreatedBy(existingItem.getCreatedBy());

														item.setStartDate(existingItem.getStartDate());
														item.setEndDate(existingItem.getEndDate());

														if (!PropertyValidator.isValid(existingItem.getTfsFilter())
																&& PropertyValidator.isValid(filter)
																&& PropertyValidator.isValid(filter.getTfsId())) {
															item.setTfsFilter(filter.getTfsId());
														} else {
															item.setTfsFilter(existingItem.getTfsFilter());
														}

														item.setSequence(existingItem.getSequence());
														item.setItemLinks(existingItem.getItemLinks());
														item.setBacklogSequence(existingItem.getBacklogSequence());

														if (session.getJiraDependencyEnabled()
																&& PropertyValidator
																		.isValid(session.getJiraLinkTypes())) {
															if (PropertyValidator
																	.isValid(existingItem.getJiraDependencies())) {
																
																tfsDependenciesToBeDeleted
																		.addAll(existingItem.getJiraDependencies());
																for (ItemJiraDependency dependency : existingItem
																		.getJiraDependencies()) {
																	if (PropertyValidator.isValid(dependency)) {
																		oldLinksMapByTfsIdAndLinkType
																				.put(dependency
																						.getTargetTFSItem()
																						.getTfsId()
																						+ "_"
																						+ dependency.getTfsLinkType(),
																				dependency);
																		oldLinksMapByAlmId.put(
																				dependency.getJiraDependencyId(),
																				dependency);
																	}
																}
															}
															item.setJiraDependencies(new ArrayList<>());

														}

														if (PropertyValidator.isValid(existingItem.getFetchedBy()))
															item.setFetchedBy(existingItem.getFetchedBy());
													} else {
														// Changes Identified
														if (isReadOnly) {
															newChildMap.put(item.getTfsId(), item.toSimpleObject());
														}

														if (PropertyValidator.isValid(filter)
																&& PropertyValidator
																		.isValid(filter.getFilterFetchedBy()))
															item.setFetchedBy(filter.getFilterFetchedBy());
														else {
															item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
														}
													}

													item.setUpdatedOn(new Date());
													item.setUpdatedBy(
															UserContextUtil.getUserContext().getUsername());

													if (!existingChildItemMap.containsKey(item.getTfsId())) {
														// Set createdOn and createdBy item audit for new items
														item.setCreatedOn(new Date());
														item.setCreatedBy(
																UserContextUtil.getUserContext().getUsername());
													}

													// A child whose parent is not part of this batch is
													// logged and not saved.
													Item parentItem = parentItemMapById
															.get(item.getParent().getId());
													if (PropertyValidator.isValid(parentItem)) {
														if (!PropertyValidator.isValid(parentItem.getTeamContainers()))
															parentItem.setTeamContainers(new ArrayList<TeamContainer>());

														boolean oldSubItemMappingFound = false;
														boolean newSubItemMappingFound = false;
														boolean parentItemMappingFound = false;

														if (!PropertyValidator.isValid(item.getTeamContainers()))
															item.setTeamContainers(new ArrayList<TeamContainer>());

														if (PropertyValidator.isValid(iterationPath)) {

															List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

															for (ItemSyncMapper syncMapper : syncMappers) {

																// The old mapping counts as still present when the
																// previous container's team and container match any
																// mapper that has a sprint.
																if (PropertyValidator.isValid(previousTeamContainer)
																		&& PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& previousTeamContainer.getContainer().getId()
																				.equals(syncMapper.getContainer()
																						.getId())
																		&& previousTeamContainer.getTeam().getId()
																				.equals(syncMapper.getTeam().getId())) {
																	oldSubItemMappingFound = true;
																}

																if (PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& tfsTeamMapping
																				.containsKey(
																						syncMapper.getTeam().getId())
																		&& !board.getSession().getAreaPathDisabled()) {
																}

																// A sync mapper matches when it has a sprint, its
																// iteration path equals the item's iteration path,
																// and its team has a TFS team mapping. When area
																// paths are enabled, the area path must match as
																// well.
																if (PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& iterationPath.equals(syncMapper
																				.getTfsSprint().getIterationPath())
																		&& tfsTeamMapping
																				.containsKey(
																						syncMapper.getTeam().getId())) {
																	if (!board.getSession().getAreaPathDisabled()) {
																		TFSTeamMapping _tfsTeamMapping = tfsTeamMapping
																				.get(syncMapper.getTeam().getId());

																		if (PropertyValidator.isValid(areaPath)) {

																			if (_tfsTeamMapping
																					.getIncludeSubAreaPaths()) {

																				// A sub-area matches only on a whole path segment.
																				// "Proj\\Web" matches "Proj\\Web\\UI" but not
																				// "Proj\\Website".
																				boolean check1 = areaPath.equals(
																						_tfsTeamMapping
																								.getTfsAreaPath())
																						|| areaPath
																								.startsWith(_tfsTeamMapping
																										.getTfsAreaPath()
																										+ "\\");
																				// check2 stays true when the team lists no extra
																				// area paths. In that case check1 alone does not
																				// limit the match.
																				boolean check2 = true;

																				if (PropertyValidator.isValid(
																						_tfsTeamMapping
																								.getTfsAreaPathsForTeam())) {
																					check2 = false;
																					for (String aPath : _tfsTeamMapping
																							.getTfsAreaPathsForTeam()) {
																						if (!(areaPath.equals(aPath)
																								|| areaPath.startsWith(
																										aPath
																												+ "\\"))) {
																							continue;
																						} else {
																							check2 = true;
																							break;
																						}
																					}
																				}

																				if (check1 || check2) {
																					matchedSyncMappers.add(syncMapper);
																				}
																			} else if (areaPath.equals(_tfsTeamMapping
																					.getTfsAreaPath())
																					|| (PropertyValidator
																							.isValid(_tfsTeamMapping
																									.getTfsAreaPathsForTeam())
																							&& _tfsTeamMapping
																									.getTfsAreaPathsForTeam()
																									.contains(areaPath))) {
																				matchedSyncMappers.add(syncMapper);
																			}
																		}

																	} else {
																		matchedSyncMappers.add(syncMapper);
																	}

																}
															}

															if (PropertyValidator.isValid(matchedSyncMappers)) {
																newSubItemMappingFound = true;

																// When several mappers match, the first one whose
																// team's area paths exactly contain the item's area
																// path is kept alone. If none matches exactly, all
																// are kept.
																if (matchedSyncMappers.size() > 1) {

																	for (ItemSyncMapper syncMapper : matchedSyncMappers) {
																		TFSTeamMapping _tfsTeamMapping = tfsTeamMapping
																				.get(syncMapper.getTeam().getId());
																		if (areaPath.equals(_tfsTeamMapping
																				.getTfsAreaPath())
																				|| (PropertyValidator.isValid(
																						_tfsTeamMapping
																								.getTfsAreaPathsForTeam())
																						&& _tfsTeamMapping
																								.getTfsAreaPathsForTeam()
																								.contains(areaPath))) {
																			matchedSyncMappers.clear();
																			matchedSyncMappers.add(syncMapper);
																			break;
																		}
																	}

																}

																// Each matched mapper replaces the item's team
																// container list, so the item ends with a single
																// container, taken from the last mapper.
																for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {
																	// Create Team Item Container
																	TeamContainer newTeamContainer = null;
																	if (PropertyValidator
																			.isValid(parentItem.getTeamContainers()))
																		for (TeamContainer parentTeamContainer : parentItem
																				.getTeamContainers()) {
																			// A parent container for the same team and container
																			// is reused. Otherwise a new one is saved, added to
																			// the parent, and given the batch sequence plus
																			// 1000.
																			if (parentTeamContainer.getTeam()
																					.equals(itemSyncMapper.getTeam())
																					&& parentTeamContainer.getContainer()
																							.equals(itemSyncMapper
																									.getContainer())) {
																				item.setTeamContainers(
																						new ArrayList<TeamContainer>());
																				item.getTeamContainers()
																						.add(parentTeamContainer);
																				newTeamContainer = parentTeamContainer;
																				parentItemMappingFound = true;

																				item.applySprintDates(session, null,
																						null);
																				break;
																			}
																		}
																	if (!parentItemMappingFound) {
																		TeamContainer teamContainer = new TeamContainer();
																		newTeamContainer = teamContainer;

																		teamContainer.setTeam(itemSyncMapper.getTeam());
																		teamContainer
																				.setContainer(itemSyncMapper
																						.getContainer());
																		// New containers are placed 1000 after the batch
																		// base sequence.
																		teamContainer.setSequence(
																				(Double) extraFields.get("sequence")
																						+ 1000);
																		teamContainer.setSuspendActivity(true);

																		teamContainer = teamContainerRepository
																				.save(teamContainer);

																		item.setTeamContainers(
																				new ArrayList<TeamContainer>());
																		item.getTeamContainers().add(teamContainer);

																		item.applySprintDates(session, null, null);

																		parentItem.getTeamContainers()
																				.add(teamContainer);
																	}

																	// When the item moves to a different team container,
																	// its outbound links get a new source and its
																	// inbound links get a new target. Both the container
																	// and the feature are re-pointed.
																	if (!isReadOnly
																			&& PropertyValidator
																					.isValid(newTeamContainer)
																			&& PropertyValidator
																					.isValid(previousTeamContainer)
																			&& !newTeamContainer.getId().equals(
																					previousTeamContainer.getId())) {
																		// Update Item Link Team Container Id

																		List<ItemLink> allItemLinks = new ArrayList<>();
																		List<ItemLink> outboundItemLinks = item
																				.getItemLinks();
																		if (PropertyValidator
																				.isValid(outboundItemLinks)) {
																			for (int ind = 0; ind < outboundItemLinks
																					.size(); ind++) {
																				ItemLink link = outboundItemLinks
																						.get(ind);
																				link.setSourceTeamContainerId(
																						newTeamContainer.getId());
																				link.setSourceFeatureId(item
																						.getParent().getId());

																			}
																			allItemLinks.addAll(outboundItemLinks);
																		}

																		List<ItemLink> inboundItemLinks = itemLinkRepository
																				.findByTargetUserStoryId(item.getId());

																		if (PropertyValidator
																				.isValid(inboundItemLinks)) {
																			for (int ind = 0; ind < inboundItemLinks
																					.size(); ind++) {
																				ItemLink link = inboundItemLinks
																						.get(ind);
																				link.setTargetTeamContainerId(
																						newTeamContainer.getId());
																				link.setTargetFeatureId(item
																						.getParent().getId());
																			}
																			allItemLinks.addAll(inboundItemLinks);
																		}

																		if (PropertyValidator
																				.isValid(allItemLinks)) {
																			itemLinkRepository.save(allItemLinks);
																		}

																	}
																}
															}
														}

														// With no old or new mapping found, the item keeps
														// the team container it had before the sync.
														if (!oldSubItemMappingFound && !newSubItemMappingFound
																&& PropertyValidator
																		.isValid(previousTeamContainer)) {
															item.setTeamContainers(new ArrayList<TeamContainer>());
															item.getTeamContainers().add(previousTeamContainer);
														}

														if (!isReadOnly && PropertyValidator.isValid(previousStatus)
																&& PropertyValidator.isValid(item.getStatus())
																&& PropertyValidator
																		.isValid(item.getTeamContainers())) {
															// Auto Close OR Reopen Configurations
															// Condition to close the item links
															if (autoCloseSubItemDependency
																	&& !previousStatus.getCategory().equals("Done")
																	&& item.getStatus().getCategory().equals("Done")) {
																autoCloseLinksOfSubItems.add(item.getId());
															}

															// Condition to reopen closed item links
															if (autoOpenSubItemDependency
																	&& previousStatus.getCategory().equals("Done")
																	&& !item.getStatus().getCategory().equals("Done")) {
																autoOpenLinksOfSubItems.add(item.getId());
															}
														}

														// End: Teams Mapping by Sprints

														// Fetch TFS Relations List & Parents
														item.setTfsRelations(new ArrayList<>());
														if (!itemObject.isNull("relations")) {
															JSONArray relationsArray = itemObject
																	.getJSONArray("relations");

															if (PropertyValidator.isValid(relationsArray)) {
																List<String> tfsChilds = new ArrayList<>();
																for (int j = 0; j < relationsArray
																		.length(); j++) {
																	JSONObject relationObject = relationsArray
																			.getJSONObject(j);
																	String rel = relationObject.getString("rel");

																	List<String> relationsToFetch = new ArrayList<>();
																	if (PropertyValidator.isValid(filter)
																			&& PropertyValidator.isValid(
																					filter.getBacklogMappingLinks())) {
																		for (TFSBacklogMappingLinks backlogMappingLink : filter
																				.getBacklogMappingLinks()) {
																			if (item.getTfsProjectId().equals(
																					backlogMappingLink
																							.getTfsProjectId())) {
																				relationsToFetch.addAll(
																						backlogMappingLink
																								.getLinkTypes());
																				break;
																			}
																		}
																	} else {
																		relationsToFetch = item.getTfsLinkTypes();
																	}

																	String relURL = relationObject.getString("url");
																	if (PropertyValidator.isValid(relationsToFetch)
																			&& relationsToFetch.contains(rel)) {
																		String childId = relURL
																				.substring(relURL.lastIndexOf("/")
																						+ 1);
																		tfsChilds.add(childId);

																		// Relations of children are recorded here but not
																		// fetched, because the list of child ids was copied
																		// before this loop.
																		parentMapByChild.put(childId, item.getId());
																	}

																	if (PropertyValidator
																			.isValid(session.getJiraLinkTypes())
																			&& session.getJiraLinkTypes()
																					.contains(rel)) {

																		String targetId = relURL.substring(
																				relURL.lastIndexOf("/") + 1);
																		item.getTfsRelations().add(relationToMap(rel,
																				targetId, relURL));
																		
																		ItemJiraDependency tfsDependency = new ItemJiraDependency();
																		tfsDependency
																				.setSessionBoardId(board.getId());
																		tfsDependency.setIsTFS(true);
																		tfsDependency.setSourceItemId(item.getId());
																		tfsDependency.setTargetItemId(null);

																		String targetItemURL = relURL.replace(
																				"_apis/wit/workItems",
																				"_workitems/edit");
																		
																		String sourceItemStatus = null;
																		if(PropertyValidator.isValid(item.getStatus()))
																			sourceItemStatus = item.getStatus().getTitle();
																		TFSIssue tfsSourceIssue = new TFSIssue(
																				item.getTfsId(), item.getTitle(),
																				sourceItemStatus,
																				item.getTfsURL(), item.getTfsApiURL());
																		TFSIssue tfsTargetIssue = new TFSIssue(
																				targetId, null, null, targetItemURL,
																				relURL);

																		tfsDependency.setSourceTFSItem(tfsSourceIssue);
																		tfsDependency.setTargetTFSItem(tfsTargetIssue);

																		tfsDependency.setTfsLinkType(rel);

																		tfsDependency.setCreatedBy(
																				UserContextUtil.getUserContext()
																						.getUsername());
																		tfsDependency.setCreatedOn(new Date());

																		if (!PropertyValidator
																				.isValid(item.getJiraDependencies())) {
																			item.setJiraDependencies(new ArrayList<>());
																		}

																		if (PropertyValidator.isValid(
																				oldLinksMapByTfsIdAndLinkType
																						.get(targetId + "_" + rel))) {
																			ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
																					.get(targetId + "_" + rel);
																			tfsDependenciesToBeDeleted
																					.remove(oldTfsDependency);

																			oldTfsDependency.setSourceTFSItem(
																					tfsDependency.getSourceTFSItem());
																			oldTfsDependency.setTargetTFSItem(
																					tfsDependency.getTargetTFSItem());
																			item.getJiraDependencies()
																					.add(oldTfsDependency);
																			jiraDependencyMapByTFSSourceTarget.put(
																					item.getId() + "_" + targetId + "_"
																							+ depCount,
																					oldTfsDependency);
																			if (PropertyValidator.isValid(
																					oldTfsDependency
																							.getJiraDependencyId())
																					&& PropertyValidator
																							.isValid(oldLinksMapByAlmId
																									.get(oldTfsDependency
																											.getJiraDependencyId())))
																				oldLinksMapByAlmId.remove(oldTfsDependency
																						.getJiraDependencyId());
																		} else {
																			tfsDependency.setRaisedOn(new Date());
																			item.getJiraDependencies()
																					.add(tfsDependency);
																			jiraDependencyMapByTFSSourceTarget.put(
																					item.getId() + "_" + targetId + "_"
																							+ depCount,
																					tfsDependency);
																		}


																		
																		depCount++;

																		relationTFSIds.add(targetId);
																	}
																}

																childMapByParent.put(item.getId(), tfsChilds);
															}
														}
														// End: Fetch TFS Relations List & Parents

														if (!isReadOnly
																&& PropertyValidator.isValid(item.getItemLinks())) {
															List<String> itemLinksIdsList = new ArrayList<>();
															for (ItemLink itemLink : item.getItemLinks()) {
																if (PropertyValidator.isValid(itemLink.getAlmLinkId())
																		&& (PropertyValidator.isValid(
																				oldLinksMapByAlmId
																						.get(itemLink.getAlmLinkId()))
																				|| !session
																						.getJiraDependencyEnabled())) {
																	itemLinksIdsList.add(itemLink.getAlmLinkId());
																	itemLink.setAlmLinkId(null);
																}
															}

															List<ItemLink> itemLinks = itemLinkRepository
																	.findByAlmLinkIdIn(itemLinksIdsList);
															for (ItemLink itemLink : itemLinks) {
																itemLink.setAlmLinkId(null);
															}

															itemLinkRepository.save(itemLinks);
														}

														// Map For Dependency Later Update - Source Dependency
														tfsIdByItemId.put(item.getTfsId(), item.getId());

														if (existingChildItemMap.containsKey(item.getTfsId())) {
															KendisUtils.addChanges(isReadOnly, true, item,
																	existingChildItemMap.get(item.getTfsId()));
														} else {
															KendisUtils.addChanges(isReadOnly, true, item, null);
														}

														childItems.add(item);

														// Fetched Item Changes
														missingChildMap.remove(item.getTfsId());
													} else {

														LOGGER.error("Parent item not exist : "
																+ (Integer) itemObject.get("id"));
													}
												}
											}

										} catch (Exception e) {
											LOGGER.error("Exception while child detailed conversion :: "
													+ StringUtils.getTraceString(e));
										}

									}
								} catch (Exception e) {
									LOGGER.error("Exception while main child conversion :: "
											+ StringUtils.getTraceString(e));
								}

							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
								HashMap<String, Object> exp = new HashMap<>();
								exp.put("kendisError", e);
								onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
							}
						}
					}

					allParentItems.addAll(parentItems);
					allChildItems.addAll(childItems);

					// One extra request per 100 parent ids fills ParentTitle, ParentURL and the
					// type icon on every item that points to that parent. A failure here is logged
					// and does not stop the save.
					if (PropertyValidator.isValid(allParentsIdToFetchTitle)) {
						try {
							List<List<String>> subSetsChildIds = Lists.partition(allParentsIdToFetchTitle, 100);
							for (List<String> subSetChildIds : subSetsChildIds) {
								String idsChildStr = String.join(",", subSetChildIds);

								String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
								JSONObject _dataObjects = new JSONObject(childItemsStr);

								String _count = _dataObjects.getString("count");
								JSONArray _itemsArray = _dataObjects.getJSONArray("value");

								for (int i = 0; i < _itemsArray.length(); i++) {
									JSONObject itemObject = _itemsArray.getJSONObject(i);
									JSONObject tfsFields = itemObject.getJSONObject("fields");

									String tfsId = itemObject.getString("id");
									String title = (String) tfsFields.get("System.Title");
									String workItemType = (String) tfsFields.get("System.WorkItemType");

									String url = null;
									if (!itemObject.isNull("_links")) {
										JSONObject links = itemObject.getJSONObject("_links");
										JSONObject linkHTML = links.getJSONObject("html");
										url = linkHTML.getString("href");
									}

									ArrayList<Item> _childItems = itemByParentIdMap.get(tfsId);

									for (Item cItem : _childItems) {
										if (!PropertyValidator.isValid(cItem.getTfsFieldByKey())) {
											cItem.setTfsFieldByKey(new HashMap<>());
										}

										TFSProject tfsProject = tfsProjectsMap.get(cItem.getTfsProjectId());
										if (PropertyValidator.isValid(tfsProject)
												&& PropertyValidator.isValid(tfsProject.getIconByItemType())) {
											String itemTypeIconUrl = (String) tfsProject.getIconByItemType()
													.get(workItemType);
											cItem.getTfsFieldByKey().put("tfsItemTypeIcon", itemTypeIconUrl);
										}

										cItem.getTfsFieldByKey().put("ParentTitle", title);
										cItem.getTfsFieldByKey().put("ParentURL", url);
									}

								}

							}
						} catch (Exception ex) {
							LOGGER.error("Exception while fetching parent :: " + StringUtils.getTraceString(ex));
						}
					}
				} catch (Exception e) {
					// This flag is set only when a batch's response cannot be parsed as a whole.
					// It then skips the entire save stage below, including batches that had
					// already succeeded. Failures of single items or of a child batch are only
					// logged and do not set it.
					isProcessFailed = true;
					LOGGER.error("Exception while main parent conversion :: " + StringUtils.getTraceString(e));

					LOGGER.error(StringUtils.getTraceString(e));
					HashMap<String, Object> exp = new HashMap<>();
					exp.put("kendisError", e);
					onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);

				}

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}
		}

		// Update Dependencies to DB
		if (!isProcessFailed) {
			Collection<ItemJiraDependency> itemJiraDependenciesValues = jiraDependencyMapByTFSSourceTarget.values();
			if (PropertyValidator.isValid(itemJiraDependenciesValues)) {
				for (ItemJiraDependency jiraDependency : itemJiraDependenciesValues) {
					String targetId = null;
					// The target is resolved first from items fetched in this call, then from
					// existing children and parents, then from any board item with that TFS id. It
					// stays null when the target is not on the board.
					if (tfsIdByItemId.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = tfsIdByItemId.get(jiraDependency.getTargetTFSItem().getTfsId());
					else if (existingChildItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingChildItemMap.get(jiraDependency.getTargetTFSItem().getTfsId()).getId();
					else if (existingParentItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingParentItemMap.get(jiraDependency.getTargetTFSItem().getTfsId()).getId();
					else if (existingItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingItemMap.get(jiraDependency.getTargetTFSItem().getTfsId());

					jiraDependency.setTargetItemId(targetId);
					
					jiraDependency.setSessionBoardId(sessionBoardId);
				}

				if (!isReadOnly) {
					itemJiraDependencyRepository.save(itemJiraDependenciesValues);

					// Null entries are dropped so that the bulk delete gets only real
					// dependencies.
					tfsDependenciesToBeDeleted.removeIf(v -> !PropertyValidator.isValid(v));

					if (PropertyValidator.isValid(tfsDependenciesToBeDeleted))
						try {
							itemJiraDependencyRepository.delete(tfsDependenciesToBeDeleted);
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
						}
				}
			}

			for (String key : updatedExistingParentItemMap.keySet()) {
				if (!updatedExistingParentItemMap.get(key))
					itemsToBeDeleted.add(key);
			}

			if (!isReadOnly && PropertyValidator.isValid(itemsToBeDeleted)) {
				KendisUtils.putDeletedItems(removedItemsMap, itemRepository.deleteByIdIn(itemsToBeDeleted));
			}

			if (!isReadOnly) {
				autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems,
						autoOpenLinksOfSubItems, autoCloseLinksOfItemIds, autoOpenLinksOfItemIds);

				if (removeEmptyParents) {
					// A parent team container is removed only when no child sits in it and no item
					// link touches it. Example: parent containers {A, B, C}, child containers {A}
					// and link containers {B} leave {C}, so C is removed from its parent. Parents
					// without a TFS id are left alone.
					Set<String> parentTCsWithOutChild = Sets.difference(remEP_parentTCMap.keySet(),
							remEP_childTCMap.keySet());
					Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild,
							remEP_itemLinksMap.keySet());

					for (String tcId : parentTCsWithOutDependencies) {
						if(PropertyValidator.isValid(remEP_parentTCMap.get(tcId).getTfsId())) {
							remEP_parentTCMap.get(tcId).getTeamContainers().remove(new TeamContainer(tcId));
						}
						
					}
				}

				// Parents are saved before children, and after empty-parent containers have been
				// removed.
				itemRepository.save(allParentItems);
				itemRepository.save(allChildItems);

				customRepositoryImpl.bulkLogs(sessionBoardId, allParentItems, allChildItems, removedItemsMap,
						UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			}

			if (metaMap != null) {
				JSONObject pushJson = new JSONObject();
				try {
					ObjectMapper mapper = new ObjectMapper();

					String parentStr = mapper.writeValueAsString(allParentItems);
					String childStr = mapper.writeValueAsString(allChildItems);
					String deletedStr = mapper.writeValueAsString(itemsToBeDeleted);

					pushJson.put("isTFS", true);

					JSONObject metaMapJSON = new JSONObject(metaMap);
					// A ResyncBoard event pushes only the flags and metaMap, without the item
					// payloads.
					if (!metaMapJSON.getString("event").equals("ResyncBoard")) {
						pushJson.put("parentItems", parentStr);
						pushJson.put("childItems", childStr);
						pushJson.put("deletedItems", deletedStr);
					}

					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException | JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}

		if (isReadOnly) {

			try {
				HashMap<String, HashMap<String, Object>> data = new HashMap<>();

				String key = "Other Items";
				// Changes are reported under the filter id. They go under "Other Items" when there
				// is no filter or its id contains "AddExisting".
				if (PropertyValidator.isValid(filter) && !filter.getId().contains("AddExisting")) {
					key = filter.getId();
				}

				data.put(key, new HashMap<>());

				data.get(key).put("missingParent", missingItemMap.values());
				data.get(key).put("missingChild", missingChildMap.values());
				data.get(key).put("newParent", newItemMap.values());
				data.get(key).put("newChild", newChildMap.values());

				// TFS Project Changes
				if (PropertyValidator.isValid(newProjects)) {
					data.get(key).put("newProjects", newProjects);
				}

				pushProgressUpdates("ResyncLogging", syncId, gson.toJson(data), true);
				LOGGER.debug(" :: ResyncLogging  ");
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}

		}

		HashMap<String, Object> response = new HashMap<>();
		
		response.put("NewFeatures", newItemMap.values());

		return response;
	}
}
