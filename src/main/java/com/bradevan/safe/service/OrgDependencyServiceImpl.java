/*
 * Manages cross-item dependency links, stored as ItemJiraDependency documents flagged isOrg and
 * scoped to the tenant of the current user's company. The read methods find links by source or
 * target backlog item id, load the BacklogItems at the ends, and can add ALM link types fetched
 * through tfsService. Create, update and delete keep three stores in step: the dependency
 * documents, the dependencyLinkIds lists on BacklogItems (and the jiraDependencies lists on Items
 * when deleting), and the external ALM relation, which is written or removed on a background
 * thread after the local work. Update and delete also act on the reverse dependency, whose source
 * and target item ids are swapped. Link-type settings are read from and saved to the AlmAccount,
 * and only for accounts of type "tfs".
 */
package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.enums.EnumKeys;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("OrgDependencyService")
public class OrgDependencyServiceImpl implements OrgDependencyService {
	private static final Logger LOGGER = LoggerFactory.getLogger(OrgDependencyServiceImpl.class);

	/**
	 * Runs the tenant-scoped queries built with Criteria, while the repositories handle saves,
	 * deletes and id lookups.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Supplies TFS link types and removes relations in TFS.
	 */
	@Autowired
	private TFSservice tfsService;

	@Autowired
	AlmAccountRepository almAccountRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private RTItemFetchService rtItemFetchService;

	@Autowired
	private TFSUtils tfsUtils;

	/**
	 * Generates kendisKey values through generateKey with the DEPENDENCY code.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	/**
	 * Syncs a dependency with its ALM link on update and deletes Jira issue links on delete.
	 */
	@Autowired
	private ALMSyncService almSyncService;

	/**
	 * Returns the org links that touch params.itemId, the BacklogItems at both ends, and
	 * optionally the TFS link types. The result keys are success, links and items, plus either
	 * tfsLinkTypes or tfsALMErrorCode and tfsALMErrorMessage. itemId must be a 24-hex ObjectId
	 * string, because it is passed to the ObjectId constructor, which throws on anything else.
	 */
	@Override
	public Map<String, Object> fetchItemDependencies(Map<String, Object> params) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		// The tenant comes from the user context, so every query in this method is limited to the
		// current company.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		String itemId = (String) params.get("itemId");
		String almAccountId = (String) params.get("almAccountId");

		// Build query for links only.
		Query linkQuery = new Query();
		linkQuery.addCriteria(Criteria.where("isOrg").is(true));
		linkQuery.addCriteria(Criteria.where("tenant").is(tenant));
		Criteria criteria = new Criteria();
		// Matches links in either direction, so a link where the item is the target is found as
		// well as one where it is the source.
		criteria.orOperator(Criteria.where("sourceBacklogItemId").is(itemId),
				Criteria.where("targetBacklogItemId").is(itemId));
		linkQuery.addCriteria(criteria);

		List<ItemJiraDependency> links = mongoTemplate.find(linkQuery, ItemJiraDependency.class);

		result.put("success", true);
		result.put("links", links);

		// The list starts with the requested item, so the items query below always runs and
		// returns that item even when there are no links.
		ArrayList<ObjectId> otherItemIdsToLoad = new ArrayList<>();
		// Records the ids already queued so an item linked several times is loaded once. For
		// example, links A->B and B->A with itemId A both point to B, but B is added only once.
		HashMap<String, String> duplicationCheckMap = new HashMap<>();
		otherItemIdsToLoad.add(new ObjectId(itemId));
		if (PropertyValidator.isValid(links)) {
			for (ItemJiraDependency link : links) {
				// When the item is the source, the other end is the target; the next block handles
				// the opposite direction. Both blocks match the same link only if it names itemId
				// at both ends.
				if (PropertyValidator.isValid(link.getSourceBacklogItemId())
						&& link.getSourceBacklogItemId().equals(itemId)) {
					if (PropertyValidator.isValid(link.getTargetBacklogItemId())
							&& !duplicationCheckMap.containsKey(link.getTargetBacklogItemId())) {
						duplicationCheckMap.put(link.getTargetBacklogItemId(), link.getTargetBacklogItemId());
						otherItemIdsToLoad.add(new ObjectId(link.getTargetBacklogItemId()));
					}
				}
				if (PropertyValidator.isValid(link.getTargetBacklogItemId())
						&& link.getTargetBacklogItemId().equals(itemId)) {
					if (PropertyValidator.isValid(link.getSourceBacklogItemId())
							&& !duplicationCheckMap.containsKey(link.getSourceBacklogItemId())) {
						duplicationCheckMap.put(link.getSourceBacklogItemId(), link.getSourceBacklogItemId());
						otherItemIdsToLoad.add(new ObjectId(link.getSourceBacklogItemId()));
					}
				}
			}
		}

		if (PropertyValidator.isValid(otherItemIdsToLoad)) {
			Query itemQuery = new Query();
			itemQuery.addCriteria(Criteria.where("tenant").is(tenant));
			itemQuery.addCriteria(Criteria.where("_id").in(otherItemIdsToLoad));

			List<BacklogItem> items = mongoTemplate.find(itemQuery, BacklogItem.class);
			result.put("items", items);
		}

		// Load TFS link types if almAccountId is provided
		if (PropertyValidator.isValid(almAccountId)) {
			AlmAccount almAccount = almAccountRepository.findById(almAccountId);
			HashMap<String, Object> linkTypesResult = tfsService.retrieveJiraIssueLinkTypesList(almAccount, false);

			// Check if we got an error response from TFS
			if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
				result.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
				result.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
			} else {
				// Extract the linkTypes list from the response map
				result.put("tfsLinkTypes", linkTypesResult.get("linkTypes"));
			}
		}

		return result;
	}

	/**
	 * Finds candidate backlog items that currentItemId could be linked to. It searches through
	 * rtItemFetchService for ALM items only (almOnly) in the release train, then drops the current
	 * item, the items already linked to it by an org link, and its children in that release train.
	 * The returned map is the search service's own map, with items replaced by the filtered list.
	 */
	@Override
	public Map<String, Object> searchBacklogTargets(Map<String, Object> params) throws Exception {
		String searchText = (String) params.get("searchText");
		String almId = (String) params.get("almId");
		String releaseTrainId = (String) params.get("releaseTrainId");
		String currentItemId = (String) params.get("currentItemId");
		HashMap<String, Object> queryParams = new HashMap<>();
		// A missing or invalid search text is sent as an empty string, not left out; almId is
		// added only when it is valid.
		queryParams.put("searchText", PropertyValidator.isValid(searchText) ? searchText : "");
		if (PropertyValidator.isValid(almId)) {
			queryParams.put("almId", almId);
		}
		queryParams.put("releaseTrainId", releaseTrainId);
		queryParams.put("almOnly", true);

		Map<String, Object> resultMap = rtItemFetchService.searchBacklogItems(queryParams);
		List<BacklogItem> items = (List<BacklogItem>) resultMap.get("items");

		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query linkQuery = new Query();
		linkQuery.addCriteria(Criteria.where("tenant").is(tenant));
		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("sourceBacklogItemId").is(currentItemId),
				Criteria.where("targetBacklogItemId").is(currentItemId));
		linkQuery.addCriteria(criteria);
		// This is the same either-direction org-link query as in fetchItemDependencies; the order
		// in which the criteria are added does not change what matches.
		linkQuery.addCriteria(Criteria.where("isOrg").is(true));
		List<ItemJiraDependency> links = mongoTemplate.find(linkQuery, ItemJiraDependency.class);

		// Holds the ids to exclude: currentItemId itself plus both ends of every existing link.
		// For example, links A->B and C->A with currentItemId A exclude A, B and C.
		HashMap<String, Boolean> linkItemByIdMap = new HashMap<>();
		linkItemByIdMap.put(currentItemId, true);
		if (PropertyValidator.isValid(links)) {
			for (ItemJiraDependency link : links) {
				if (PropertyValidator.isValid(link.getSourceBacklogItemId())) {
					linkItemByIdMap.put(link.getSourceBacklogItemId(), true);
				}
				if (PropertyValidator.isValid(link.getTargetBacklogItemId())) {
					linkItemByIdMap.put(link.getTargetBacklogItemId(), true);
				}
			}
		}

		if (PropertyValidator.isValid(items)) {
			ArrayList<BacklogItem> finalitems = new ArrayList<>();
			for (BacklogItem item : items) {
				boolean isItemValid = true;
				// An item whose parent relations for this release train name currentItemId as a
				// parent is a child of the current item and is excluded. The parent id is compared
				// through toString, so it matches the plain string id.
				if (PropertyValidator.isValid(item.getParentRelationMap())
						&& PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {
					List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);
					BaseItemLink parentLink = parentLinks.stream()
							.filter(parentCandidate -> parentCandidate.getBacklogItemId().toString()
									.equals(currentItemId))
							.findFirst().orElse(null);
					if (parentLink != null) {
						isItemValid = false;
					}
				}
				// item.getId() is compared with the string ids gathered from the links above.
				if (linkItemByIdMap.containsKey(item.getId())) {
					isItemValid = false;
				}
				if (isItemValid) {
					finalitems.add(item);
				}
			}

			// The item list is replaced only when the search returned valid items; otherwise the
			// search result is returned unchanged.
			resultMap.put("items", finalitems);
		}

		return resultMap;
	}

	/**
	 * Copies the editable fields (status, responsible, reporter, both descriptions, raisedOn and
	 * dueDate) from the payload onto the stored dependency and onto its reverse, if one exists,
	 * then syncs with the ALM and saves. All other payload fields are ignored.
	 */
	@Override
	public Map<String, Object> updateItemJiraDependency(ItemJiraDependency payload) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		String dependencyId = payload.getId();
		// Without an id the method returns success false and touches nothing.
		if (!PropertyValidator.isValid(dependencyId)) {
			result.put("success", false);
			result.put("message", "dependencyId is required");
			return result;
		}

		ArrayList<ItemJiraDependency> linksToSave = new ArrayList<>();
		// The lookup is tenant-scoped, so an id that belongs to another tenant also gives
		// "Dependency not found".
		ItemJiraDependency dep = findDependencyForCurrentTenant(dependencyId);
		if (!PropertyValidator.isValid(dep)) {
			result.put("success", false);
			result.put("message", "Dependency not found");
			return result;
		}
		dep.setWfStatus(payload.getWfStatus());
		dep.setResponsible(payload.getResponsible());
		dep.setReporter(payload.getReporter());
		dep.setDescription(payload.getDescription());
		dep.setRichDescription(payload.getRichDescription());
		dep.setRaisedOn(payload.getRaisedOn());
		dep.setDueDate(payload.getDueDate());

		// The main dependency goes in first; the value returned to the caller is read back from
		// index 0 after the save.
		linksToSave.add(dep);

		// Find and update reverse dependency (where source and target are reversed)
		if (PropertyValidator.isValid(dep.getSourceItemId()) && PropertyValidator.isValid(dep.getTargetItemId())) {
			ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(dep.getTargetItemId(), dep.getSourceItemId());
			if (PropertyValidator.isValid(reverseDependency)) {
				reverseDependency.setWfStatus(payload.getWfStatus());
				reverseDependency.setResponsible(payload.getResponsible());
				reverseDependency.setReporter(payload.getReporter());
				reverseDependency.setDescription(payload.getDescription());
				reverseDependency.setRichDescription(payload.getRichDescription());
				reverseDependency.setRaisedOn(payload.getRaisedOn());
				reverseDependency.setDueDate(payload.getDueDate());
				linksToSave.add(reverseDependency);
			}
		}

		// Generate kendisKey for session/solution dependencies if not already present
		if ((PropertyValidator.isValid(dep.getSessionBoardId()) || PropertyValidator.isValid(dep.getSolutionId()))
				&& !PropertyValidator.isValid(dep.getKendisKey())) {
			assignKendisKeyToSessionDependencies(linksToSave);
		}

		// The sync runs before the save, on the in-memory dependency with its new values and any
		// new kendisKey; if it throws, the exception propagates and nothing is saved.
		this.almSyncService.syncKendisAndAlmLink(dep);

		// The save result replaces the local list, so the dependency returned is the one from the
		// save result.
		linksToSave = (ArrayList<ItemJiraDependency>) itemJiraDependencyRepository.save(linksToSave);
		dep = linksToSave.get(0);
		result.put("success", true);
		result.put("dependency", dep);
		return result;
	}

	/**
	 * Matches on _id and tenant together, so a valid id from another tenant returns null, just
	 * like a missing one.
	 */
	private ItemJiraDependency findDependencyForCurrentTenant(String dependencyId) {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(dependencyId));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		return mongoTemplate.findOne(query, ItemJiraDependency.class);
	}

	/**
	 * Generates one key per call and gives it to every link that has none, leaving existing keys
	 * as they are; the key is generated even if every link already has one.
	 */
	private void assignKendisKeyToSessionDependencies(List<ItemJiraDependency> linksToSave) {
		String kendisKey = customRepositoryImpl.generateKey(EnumKeys.DEPENDENCY.getCode());
		for (ItemJiraDependency link : linksToSave) {
			if(!PropertyValidator.isValid(link.getKendisKey())) {
				link.setKendisKey(kendisKey);
			}
		}
	}

	/**
	 * Removes a dependency and its reverse. It strips their ids from dependencyLinkIds on the
	 * linked BacklogItems and from jiraDependencies on the linked Items, starts a background
	 * removal of the ALM relation (in TFS or Jira), then deletes the documents. deletedIds in the
	 * result lists every id that was targeted.
	 */
	@Override
	public Map<String, Object> deleteItemJiraDependency(Map<String, Object> params) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		String dependencyId = (String) params.get("dependencyId");
		String almAccountId = (String) params.get("almAccountId");

		if (!PropertyValidator.isValid(dependencyId)) {
			result.put("success", false);
			result.put("message", "dependencyId is required");
			return result;
		}

		// Get the dependency to find source and target item IDs
		ItemJiraDependency dependency = findDependencyForCurrentTenant(dependencyId);
		if (!PropertyValidator.isValid(dependency)) {
			result.put("success", false);
			result.put("message", "Dependency not found");
			return result;
		}

		// Find reverse dependency (where source and target are reversed)
		List<String> dependencyIdsToDelete = new ArrayList<>();
		// Holds the requested id and, if found, the reverse id, for example [d1, d2]. Both
		// cleanups below and the final delete use this list.
		dependencyIdsToDelete.add(dependencyId);
		if (PropertyValidator.isValid(dependency.getSourceItemId()) && PropertyValidator.isValid(dependency.getTargetItemId())) {
			ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(dependency.getTargetItemId(), dependency.getSourceItemId());
			if (PropertyValidator.isValid(reverseDependency)) {
				dependencyIdsToDelete.add(reverseDependency.getId());
			}
		}

		// Update source and target backlog items' dependencyLinkIds lists - remove both dependency IDs
		List<String> backlogItemIdsToUpdate = new ArrayList<>();
		// The backlog item ids drive the BacklogItem cleanup, while sourceItemId and targetItemId
		// drive the Item cleanup further down.
		if (PropertyValidator.isValid(dependency.getSourceBacklogItemId())) {
			backlogItemIdsToUpdate.add(dependency.getSourceBacklogItemId());
		}
		if (PropertyValidator.isValid(dependency.getTargetBacklogItemId())) {
			backlogItemIdsToUpdate.add(dependency.getTargetBacklogItemId());
		}

		if (PropertyValidator.isValid(backlogItemIdsToUpdate)) {
			Query updateQuery = new Query();
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			updateQuery.addCriteria(Criteria.where("tenant").is(tenant));
			updateQuery.addCriteria(Criteria.where("_id").in(backlogItemIdsToUpdate));

			List<BacklogItem> items = mongoTemplate.find(updateQuery, BacklogItem.class);
			if (PropertyValidator.isValid(items)) {
				for (BacklogItem item : items) {
					if (PropertyValidator.isValid(item.getDependencyLinkIds())) {
						// removeIf drops every matching entry, so an id that appears more than
						// once in a list is removed each time.
						item.getDependencyLinkIds().removeIf(functionId -> dependencyIdsToDelete.contains(functionId));
					}
				}
				this.backlogItemRepository.save(items);
			}
		}

		// Update source and target items' jiraDependencies lists - remove the deleted dependencies
		List<String> itemIdsToUpdate = new ArrayList<>();
		if (PropertyValidator.isValid(dependency.getSourceItemId())) {
			itemIdsToUpdate.add(dependency.getSourceItemId());
		}
		if (PropertyValidator.isValid(dependency.getTargetItemId())) {
			itemIdsToUpdate.add(dependency.getTargetItemId());
		}

		if (PropertyValidator.isValid(itemIdsToUpdate)) {
			Query itemQuery = new Query();
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			itemQuery.addCriteria(Criteria.where("tenant").is(tenant));
			itemQuery.addCriteria(Criteria.where("_id").in(itemIdsToUpdate));

			List<Item> items = mongoTemplate.find(itemQuery, Item.class);
			if (PropertyValidator.isValid(items)) {
				for (Item item : items) {
					if (PropertyValidator.isValid(item.getJiraDependencies())) {
						// Only filter ItemJiraDependency instances by id
						item.getJiraDependencies().removeIf(jiraDep -> {
							// Only ItemJiraDependency entries are checked; entries of any other
							// type stay in the list even if their ids match.
							if (jiraDep instanceof ItemJiraDependency) {
								return dependencyIdsToDelete.contains(jiraDep.getId());
							}
							return false;
						});
					}
				}
				this.itemRepository.save(items);
			}
		}

		// If it's a TFS dependency, remove the relation in TFS
		if (Boolean.TRUE.equals(dependency.getIsTFS())) {
			try {
				if (PropertyValidator.isValid(dependency.getSourceTFSItem())
						&& PropertyValidator.isValid(dependency.getTargetTFSItem())) {
					String tfsSourceId = dependency.getSourceTFSItem().getTfsId();
					String tfsTargetId = dependency.getTargetTFSItem().getTfsId();

					// Get ALM account for TFS operations
					AlmAccount almAccount = null;
					// An almAccountId passed in params takes priority over the dependency's own
					// almId.
					if (PropertyValidator.isValid(almAccountId)) {
						almAccount = almAccountRepository.findById(almAccountId);
					} else if (PropertyValidator.isValid(dependency.getAlmId())) {
						almAccount = almAccountRepository.findById(dependency.getAlmId());
					}

					if (PropertyValidator.isValid(almAccount)) {
						final AlmAccount finalAlmAccount = almAccount;
						// The removal runs on a new thread so the response does not wait for TFS.
						// Its failures are only logged as warnings and do not stop the local
						// delete. The outer catch covers only errors raised while preparing the
						// call.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									tfsService.removeRelationInTFS(tfsSourceId, tfsTargetId, finalAlmAccount);
								} catch (Exception unlinkEx) {
									LOGGER.warn("TFS unlink failed: " + StringUtils.getTraceString(unlinkEx));
								}
							}
						}).start();
					}
				}
			} catch (Exception e) {
				LOGGER.error("Failed to remove relation in TFS while deleting dependency: " + StringUtils.getTraceString(e));
				// Continue with deletion even if TFS relation removal fails
			}
		}else {
			// The logged-in user is read here, on the request thread, and captured for the
			// background task that deletes the Jira issue link.
			String jiraIssueLinkId = dependency.getJiraDependencyId();
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
					.getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			try {
				new Thread(new Runnable() {	
					@Override 
					public void run() { 
						// In this branch the account id comes only from params, with no fallback
						// to the dependency's almId.
						almSyncService.deleteIssueLinkInJira(jiraIssueLinkId,almAccountId,loggedInUser); 
					} 
				}).start();
			} catch (Exception e) {
				LOGGER.error("Failed to remove relation in JIRA while deleting dependency: " + StringUtils.getTraceString(e));
			} 
		}

		// Delete the dependency records
		if (PropertyValidator.isValid(dependencyIdsToDelete)) {
			List<ItemJiraDependency> deps = itemJiraDependencyRepository.findByIdIn(dependencyIdsToDelete);
			if (PropertyValidator.isValid(deps)) {
				itemJiraDependencyRepository.delete(deps);
			}
		}

		result.put("success", true);
		result.put("deletedIds", dependencyIdsToDelete);
		return result;
	}

	/**
	 * Saves the links in backlogItem.getDependencyLinks() as org TFS links for the item's ALM
	 * account, and appends their ids to dependencyLinkIds on both end items. It then adds each
	 * relation in TFS on a background thread. The result holds the saved links and the updated
	 * items.
	 */
	@Override
	public Map<String, Object> createItemJiraDependency(BacklogItem backlogItem) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		ArrayList<String> itemIdsToFetch = new ArrayList<>();

		itemIdsToFetch.add(backlogItem.getId());

		AlmAccount almAccount = almAccountRepository.findById(backlogItem.getAlmAccountId());

		if (PropertyValidator.isValid(backlogItem.getDependencyLinks())) {
			for (ItemJiraDependency link : backlogItem.getDependencyLinks()) {
				// A new ObjectId string is assigned before the save, replacing any id in the
				// payload, so the ids appended to the backlog items below are known without
				// reading them back. Each link gets its own kendisKey, while an update shares one
				// key between the two directions.
				link.setId(ObjectId.get().toString());
				link.setIsOrg(true);
				link.setIsTFS(true);
				link.setAlmId(almAccount.getId());
				link.setKendisKey(customRepositoryImpl.generateKey(EnumKeys.DEPENDENCY.getCode()));
				// Queues the far end for loading. A link whose source is not this item is treated
				// as pointing in: link B->A for item A queues B.
				if (link.getSourceBacklogItemId().equals(backlogItem.getId())) {
					itemIdsToFetch.add(link.getTargetBacklogItemId());
				} else {
					itemIdsToFetch.add(link.getSourceBacklogItemId());
				}
			}
		}

		List<ItemJiraDependency> links = this.itemJiraDependencyRepository.save(backlogItem.getDependencyLinks());
		result.put("links", links);
		List<BacklogItem> backlogItems = this.backlogItemRepository.findByIdIn(itemIdsToFetch);
		// Indexes the loaded items by id so both ends of each link are found in one lookup; an end
		// that was not loaded gives null and is skipped below.
		HashMap<String, BacklogItem> backlogItemMapById = new HashMap<>();
		backlogItems.forEach((item) -> {
			backlogItemMapById.put(item.getId(), item);
		});

		// Each new link id is appended to the lists of both the source and the target, and a list
		// that is null is created first.
		for (ItemJiraDependency link : backlogItem.getDependencyLinks()) {
			BacklogItem sourceItem = backlogItemMapById.get(link.getSourceBacklogItemId());
			if (sourceItem != null) {
				if (sourceItem.getDependencyLinkIds() == null) {
					sourceItem.setDependencyLinkIds(new ArrayList<>());
				}
				sourceItem.getDependencyLinkIds().add(link.getId());
			}
			BacklogItem targetItem = backlogItemMapById.get(link.getTargetBacklogItemId());
			if (targetItem != null) {
				if (targetItem.getDependencyLinkIds() == null) {
					targetItem.setDependencyLinkIds(new ArrayList<>());
				}
				targetItem.getDependencyLinkIds().add(link.getId());
			}
		}
		backlogItems = this.backlogItemRepository.save(backlogItems);
		result.put("items", backlogItems);

		// The TFS relations are written only after the local saves, on a separate thread, so TFS
		// failures do not change the result returned.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ItemJiraDependency link : backlogItem.getDependencyLinks()) {
					BacklogItem sourceItem = backlogItemMapById.get(link.getSourceBacklogItemId());
					BacklogItem targetItem = backlogItemMapById.get(link.getTargetBacklogItemId());
					

					HashMap<String, Object> fields = new HashMap<>();
					JSONObject relationObject = new JSONObject();

					// A relation is added only when both ends carry a tfsProjectId field. It is
					// set on the source item and points at the target's url with the link's
					// tfsLinkType; for example, link A->B of type R updates A with the relation
					// {rel: R, url: B's url}.
					if(PropertyValidator.isValid(sourceItem.getFields()) && sourceItem.getFields().get("tfsProjectId") != null) {
						if(PropertyValidator.isValid(targetItem.getFields()) && targetItem.getFields().get("tfsProjectId") != null) {
							try {
								relationObject.put("rel", link.getTfsLinkType());
								relationObject.put("url", targetItem.getUrl());
								fields.put("relation", relationObject);
								// An exception here is logged, and the loop goes on with the next
								// link.
								addRelationLinkInTFS(sourceItem, almAccount, fields, targetItem);
							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}
				}
			}
		}).start();

		return result;
	}

	/**
	 * Sends the fields as an update to actionItem's ALM item. Status 200 or 201 counts as success,
	 * and any other status is logged with the response content. A BradevanJiraException sets
	 * AlmErrorMesaage and AlmSyncError=true in the item's fields and saves the item, so the
	 * failure shows on the item itself. The method always returns null.
	 */
	private Item addRelationLinkInTFS(BacklogItem actionItem, AlmAccount almAccount, HashMap<String, Object> fields,
			BacklogItem targetItem) {
		try {
			TFSResponse response = tfsUtils.updateItemInTFS(actionItem.getAlmItemId(), fields, almAccount);
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
				LOGGER.info("Successfully added relation link in TFS for item {}", actionItem.getAlmItemId());
			} else {
				LOGGER.error("Failed to add relation link in TFS for item {}. Status: {}, Response: {}",
						actionItem.getAlmItemId(), response.getStatusCode(), response.getContent());
			}
		} catch (BradevanJiraException vje) {
			LOGGER.error("Exception while adding relation link in TFS for item {}: {}", actionItem.getAlmItemId(),
					StringUtils.getTraceString(vje));
			if (actionItem.getFields() == null) {
				actionItem.setFields(new HashMap<>());
			}
			actionItem.getFields().put("AlmErrorMesaage", vje.getMessage());
			actionItem.getFields().put("AlmSyncError", true);
			this.backlogItemRepository.save(actionItem);
		}
		return null;
	}

	/**
	 * Returns the TFS link types for an account. Success is false, with an error message, when the
	 * id is missing, the account is not found, the type is not tfs, or any exception occurs, so
	 * callers get a map rather than an exception. almType reports the account type.
	 */
	@Override
	public Map<String, Object> loadAlmLinkTypes(String almAccountId) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		try {
			if (!PropertyValidator.isValid(almAccountId)) {
				result.put("success", false);
				result.put("error", "ALM Account ID is required");
				return result;
			}

			AlmAccount almAccount = almAccountRepository.findById(almAccountId);
			if (!PropertyValidator.isValid(almAccount)) {
				result.put("success", false);
				result.put("error", "ALM Account not found");
				return result;
			}

			// Only support TFS for now
			if ("tfs".equalsIgnoreCase(almAccount.getType())) {
				HashMap<String, Object> linkTypesResult = tfsService.retrieveJiraIssueLinkTypesList(almAccount, false);

				// Check if we got an error response from TFS
				if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
					result.put("success", false);
					result.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
					result.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
				} else {
					result.put("success", true);
					result.put("linkTypes", linkTypesResult.get("linkTypes"));
					result.put("almType", "tfs");
				}
			} else {
				result.put("success", false);
				result.put("error", "Link types loading is only supported for Azure DevOps (TFS) ALM type");
				result.put("almType", almAccount.getType());
			}

		} catch (Exception e) {
			LOGGER.error("Error loading ALM link types: " + StringUtils.getTraceString(e));
			result.put("success", false);
			result.put("error", "Error loading link types: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Stores the given link-type names on a tfs account as dependencyLinkTypes, replacing the
	 * earlier list rather than merging into it. A null linkTypes is stored as given and logged as
	 * 0 types. The same checks and error-map handling apply as in loadAlmLinkTypes.
	 */
	@Override
	public Map<String, Object> saveDependencyLinkTypes(Map<String, Object> params) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		try {
			String almAccountId = (String) params.get("almAccountId");
			// The cast is unchecked, so the elements are not checked to be strings here.
			List<String> linkTypes = (List<String>) params.get("linkTypes");

			if (!PropertyValidator.isValid(almAccountId)) {
				result.put("success", false);
				result.put("error", "ALM Account ID is required");
				return result;
			}

			AlmAccount almAccount = almAccountRepository.findById(almAccountId);
			if (!PropertyValidator.isValid(almAccount)) {
				result.put("success", false);
				result.put("error", "ALM Account not found");
				return result;
			}

			// Only support TFS for now
			if (!"tfs".equalsIgnoreCase(almAccount.getType())) {
				result.put("success", false);
				result.put("error", "Dependency link types are only supported for Azure DevOps (TFS) ALM type");
				result.put("almType", almAccount.getType());
				return result;
			}

			// Update the almAccount with dependencyLinkTypes
			almAccount.setDependencyLinkTypes(linkTypes);
			almAccountRepository.save(almAccount);

			result.put("success", true);
			result.put("message", "Dependency link types saved successfully");
			result.put("dependencyLinkTypes", linkTypes);

			LOGGER.info("Saved " + (linkTypes != null ? linkTypes.size() : 0) + " dependency link types for ALM account: " + almAccountId);

		} catch (Exception e) {
			LOGGER.error("Error saving dependency link types: " + StringUtils.getTraceString(e));
			result.put("success", false);
			result.put("error", "Error saving dependency link types: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Batch form of fetchItemDependencies: returns the org links where either end is in itemIds,
	 * without loading any items. TFS link types are handled the same way when almAccountId is
	 * given.
	 */
	@Override
	public Map<String, Object> fetchDependenciesWithItemIds(Map<String, Object> params) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		List<String> itemIds = (List<String>) params.get("itemIds");
		String almAccountId = (String) params.get("almAccountId");

		// An absent or empty list returns success false before any query runs.
		if (!PropertyValidator.isValid(itemIds) || itemIds.isEmpty()) {
			result.put("success", false);
			result.put("message", "itemIds is required and must not be empty");
			return result;
		}

		// Build query to find links where source or target is in the itemIds list
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		Criteria criteria = new Criteria();
		// $in on either end returns a link between two listed items once, not twice.
		criteria.orOperator(
				Criteria.where("sourceBacklogItemId").in(itemIds),
				Criteria.where("targetBacklogItemId").in(itemIds)
		);
		query.addCriteria(criteria);
		query.addCriteria(Criteria.where("isOrg").is(true));

		List<ItemJiraDependency> links = mongoTemplate.find(query, ItemJiraDependency.class);

		result.put("success", true);
		result.put("links", links);

		// Load TFS link types if almAccountId is provided
		if (PropertyValidator.isValid(almAccountId)) {
			AlmAccount almAccount = almAccountRepository.findById(almAccountId);
			HashMap<String, Object> linkTypesResult = tfsService.retrieveJiraIssueLinkTypesList(almAccount, false);

			// Check if we got an error response from TFS
			if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
				result.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
				result.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
			} else {
				// Extract the linkTypes list from the response map
				result.put("tfsLinkTypes", linkTypesResult.get("linkTypes"));
			}
		}

		return result;
	}
}
