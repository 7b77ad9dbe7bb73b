package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	@Autowired
	private TFSservice tfsService;

	/**
	 * Saves items in chunks of 100 and pushes the sync progress after each chunk.
	 *
	 * @param param Param of type ResyncParamsVO
	 * @param items Items to be saved
	 */
	private void saveItemsInChunks(ResyncParamsVO param, Collection<Item> items) {

		// A null or empty collection saves nothing and pushes no progress.
		if (PropertyValidator.isValid(items)) {
			// Items are saved in chunks of 100, and progress is pushed only after each chunk is
			// saved. For example, 250 items give chunks of 100, 100 and 50, and three progress
			// pushes.
			List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<>(items), 100);
			for (List<Item> subSetParentItems : subSetsParentItems) {
				itemRepository.save(subSetParentItems);
				pushSyncIds(param, subSetParentItems);
			}
		}
	}

	/**
	 * Process Jira Dependency (Link Jira ID with Application system id)
	 *
	 * @param list List of Items
	 */
	private void proccessLinesOnResync(Session session, Collection<Item> list,
			Map<String, Item> existingParentItemsJiraKey, Map<String, Item> existingChildItemJiraKey,
			Map<String, List<ItemJiraDependency>> parentJiraDependencyMap, Map<String, Status> linkStatusMap,
			Map<String, String> oldCategoryByItemIdMap, Map<String, Set<String>> openOrResolveDependenciesMap,
			Set<String> openStatusDependencies, Set<String> resolveStatusDependencies) {

		List<String> autoCloseLinksOfItem = new ArrayList<>();
		List<String> autoOpenLinksOfItem = new ArrayList<>();
		List<String> autoCloseLinksOfSubItems = new ArrayList<>();
		List<String> autoOpenLinksOfSubItems = new ArrayList<>();

		List<ItemJiraDependency> allParentJiraDependency = new ArrayList<>();
		for (Item item : list) {

			// Items with no entry in the dependency map are skipped and keep their current
			// dependencies.
			List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());

			if (PropertyValidator.isValid(jiraDependencies)) {
				for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
					/*
					 * New dependencies get an id and are linked to their source and target items;
					 * existing ones record whether the item moved into or out of the done category
					 */
					
					if (PropertyValidator.isValid(itemJiraDependency)) {
						if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
							// A fresh ObjectId marks the dependency as new, so this branch runs
							// only once for it and later resyncs take the category-transition
							// branch instead.
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setSourceItemId(item.getId());

							String jiraId = "";
							if (PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue())) {

								jiraId = itemJiraDependency.getTargetJiraIssue().getJiraId();
							}

							// Parent items take precedence over child items with the same Jira
							// key; if neither map holds the key, the target item id stays unset.
							Item _item = existingParentItemsJiraKey.get(jiraId);
							
							if (PropertyValidator.isValid(_item) && PropertyValidator.isValid(_item.getId())) {

								itemJiraDependency.setTargetItemId(_item.getId());
							} else {
								if (existingChildItemJiraKey.containsKey(jiraId)) {
									itemJiraDependency.setTargetItemId(existingChildItemJiraKey.get(jiraId).getId());
								}
							}
						} else {
							// Only dependencies that already have an id reach this branch, so only
							// they take part in the done-category transition check. The item id is
							// added once per such dependency, so the list can hold the same id
							// several times; the later contains() checks are unaffected by
							// repeats.
							String oldCategory = oldCategoryByItemIdMap.get(item.getId());
							// item.getStatus() must be non-null here, since the category is read
							// before any validity check.
							String newCategory = item.getStatus().getCategory();
							if (PropertyValidator.isValid(oldCategory) && PropertyValidator.isValid(newCategory)) {
								// Matching is case-insensitive. Leaving DONE reopens links and
								// entering DONE closes them; when the category is unchanged, or
								// either value is missing, the item is not queued at all.
								if (oldCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())
										&& !newCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())) {
									autoOpenLinksOfSubItems.add(item.getId());
								} else if (!oldCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())
										&& newCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())) {

									autoCloseLinksOfSubItems.add(item.getId());
								}

							}
						}
					}
				}
				// Dependencies are changed in place, so the item and the bulk save below see the
				// same objects, including newly assigned ids.
				item.setJiraDependencies(jiraDependencies);
				allParentJiraDependency.addAll(jiraDependencies);
			}
		}
		/*
		 * if same close any open dependencies and if previous status was done then open
		 * the dependencies
		 */
		// this function will check that its source and target status is done or not
		// and according to that it will set status done or open
		updateDependencyStatusOnResyncBasedOnItemStatus(autoCloseLinksOfItem, autoOpenLinksOfItem,
				autoCloseLinksOfSubItems, autoOpenLinksOfSubItems, session, linkStatusMap,
				openOrResolveDependenciesMap);

		// This save runs after the status pass. The ids that pass collected into
		// openOrResolveDependenciesMap are then handed to the custom repository update together
		// with the active board.
		if (PropertyValidator.isValid(allParentJiraDependency)) {
			itemJiraDependencyRepository.save(allParentJiraDependency);
		}

		/*
		 * this function will fetch the open/resolve dependency on board and check that
		 * its source and target status is same or not then according to that set
		 * openByInitialItemStatusUpdate or OpenBySecondaryItemStatusUpdate or
		 * manual; these status should be based on source, target, both
		 */
		customRepositoryImpl.updateJiraDependencyStatusOnItemStatus(openOrResolveDependenciesMap, linkStatusMap,
				session.getActiveSessionBoard());

	}

	/**
	 * Pushes one "ResyncProgress" update naming the Jira keys of the items just saved, flagged as
	 * an item sync for the board in the params.
	 */
	private void pushSyncIds(ResyncParamsVO param, List<Item> items) {

		// push the progress details
		Set<String> keys = new HashSet<>();

		// loop through the items saved in db.
		for (int j = 0; j < items.size(); j++) {
			// A set is used, so repeated Jira keys within a chunk are reported once.
			keys.add(items.get(j).getJiraKey());
		}

		HashMap<String, Object> push = param.pushData(keys, null);
		push.put("syncItems", true);
		push.put("boardId", param.getBoardId());
		KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, push, pushResponseRepository, true);

	}

	private void updateDependencyStatusOnResyncBasedOnItemStatus(List<String> autoCloseLinksOfItem,
			List<String> autoOpenLinksOfItem, List<String> autoCloseLinksOfSubItems, List<String> autoOpenLinksOfSubItems,
			Session session, Map<String, Status> linkStatusMap, Map<String, Set<String>> openOrResolveDependenciesMap) {
		Status openStatus = linkStatusMap.get("ToDo");
		Status closeStatus = linkStatusMap.get("Done");
		List<ItemJiraDependency> itemJiraDependencies = null;
		List<ItemJiraDependency> itemJiraDependenciesList=new ArrayList<>();
		ArrayList<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<>();
		if (PropertyValidator.isValid(autoCloseLinksOfItem) || PropertyValidator.isValid(autoCloseLinksOfSubItems)
				|| PropertyValidator.isValid(autoOpenLinksOfItem)
				|| PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
			if (PropertyValidator.isValid(autoCloseLinksOfItem)) {
				// The query matches dependencies whose source or target is one of the given items.
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfItem,
						autoCloseLinksOfItem);

				// SourceTarget keeps every dependency found. Source drops one only when its source
				// is set, is not in the list, and it has no target. Target is the mirror case. The
				// session option must be non-null, since equals is called on it.
				if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfItem.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoCloseLinksOfItem.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}

				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						// The item that triggered the change is the source when the source is in
						// the list, otherwise the target.
						if (autoCloseLinksOfItem.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						// A true result means the dependency must be left unchanged.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							// openOrResolveDependenciesMap must already hold a "Resolved" set (and
							// an "Open" set for opens), or this call throws.
							Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
							resolveLinks.add(jD.getJiraDependencyId());
						}
					}

				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfItem)) {
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfItem,
						autoOpenLinksOfItem);
				if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfItem.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoOpenLinksOfItem.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfItem.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
							openLinks.add(jD.getJiraDependencyId());
						}
					}

				}
			}
			if (PropertyValidator.isValid(autoCloseLinksOfSubItems)) {
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				// Sub-item passes are governed by the sub-item option, not the item option.
				if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfSubItems.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoCloseLinksOfSubItems.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}

				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoCloseLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getSubItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
							resolveLinks.add(jD.getJiraDependencyId());
						}
					}
				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfSubItems.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoOpenLinksOfSubItems.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getSubItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
							openLinks.add(jD.getJiraDependencyId());
						}
					}
				}
			}

		}
	}
}
