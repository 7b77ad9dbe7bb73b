package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "TFSService", which lookups by name must match.
 */
@Component("TFSService")
public class TFSserviceImpl implements TFSservice {
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	/**
	 * Opens or resolves item links and Jira dependencies of the given items and sub-items,
	 * according to the session's dependency status settings.
	 */
	private void autoOpenCloseItemLinks(Session session, List<String> autoCloseLinksOfItems,
			List<String> autoCloseLinksOfSubItems, List<String> autoOpenLinksOfItems, List<String> autoOpenLinksOfSubItems,
			List<String> autoCloseLinksOfItemIds, List<String> autoOpenLinksOfItemIds) {
		String parentKey = session.getItemLinkStatusDependentOn();
		String childKey = session.getSubItemLinkStatusDependentOn();
		// Both keys are always present, so the later get calls never return null.
		Map<String, Set<String>> openOrResolveDependenciesMap = new HashMap<String, Set<String>>();
		Set<String> openStatusDependencies = new HashSet<String>();
		Set<String> resolveStatusDependencies = new HashSet<String>();
		openOrResolveDependenciesMap.put("Open", openStatusDependencies);
		openOrResolveDependenciesMap.put("Resolved", resolveStatusDependencies);
		Map<String, Status> linkStatusMap = new HashMap<String, Status>();
		// Nothing is read or written unless at least one of the four lists is valid. The two id
		// lists are used only by the item passes whose item list is valid.
		if (PropertyValidator.isValid(autoCloseLinksOfItems) || PropertyValidator.isValid(autoCloseLinksOfSubItems)
				|| PropertyValidator.isValid(autoOpenLinksOfItems) || PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
			List<Status> statuses = statusRepository.findByWorkFlow(session.getDependencyWorkFlow());
			Status openStatus = null, closeStatus = null;
			// The first status of each category, in repository order, wins. If the workflow has no
			// such category, the status stays null and that null is written to the links and
			// dependencies.
			for (Status st : statuses) {
				if (openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
					linkStatusMap.put("ToDo", openStatus);
				}
				if (closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
					linkStatusMap.put("Done", closeStatus);
				}
			}
			// Changes from all four passes are collected here and saved together once at the end.
			ArrayList<ItemLink> linksToBeUpdated = new ArrayList<ItemLink>();
			ArrayList<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<ItemJiraDependency>();
			// Reassigned by each pass. Only the latest query result is in scope at a time.
			List<ItemLink> itemLinks = null;
			List<ItemJiraDependency> itemJiraDependencies = null;
			List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(true);
			if (PropertyValidator.isValid(autoCloseLinksOfItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository
						.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfItemIds, autoCloseLinksOfItemIds);
				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(autoCloseLinksOfItems,
						autoCloseLinksOfItems);
				// SourceTarget keeps every dependency found. Source drops a dependency only when
				// its source item is set, is not in the id list, and it has no target item. Any
				// other value, Target included, applies the same rule with source and target
				// swapped.
				if (parentKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (parentKey.equals(Session.DependencyStatusOption.Source.toString())) {
					// Example: ids [A] and a dependency with source B and no target is dropped.
					// With source B and target C it is kept, and so is one with no source at all.
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfItemIds.contains(jD.getSourceItemId())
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
								&& !autoCloseLinksOfItemIds.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						// Under Source or Target, a link whose user story on that side is set is
						// skipped in this item pass. The sub-item passes select links by user
						// story id instead.
						if ((parentKey.equals(Session.DependencyStatusOption.Source.toString())
								&& PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
								|| (parentKey.equals(Session.DependencyStatusOption.Target.toString())
										&& PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
							continue;
						}
						String itemId = "";
						// The source feature is used when it is in the id list. Otherwise the
						// target feature is used, without checking that the target is in the list.
						if (autoCloseLinksOfItemIds.contains(itemLink.getSourceFeatureId())) {
							itemId = itemLink.getSourceFeatureId();
						} else {
							itemId = itemLink.getTargetFeatureId();
						}
						// A true result from this check skips the link.
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								parentKey, session);
						// A manually resolved link is protected only when the session flag for
						// items is on. Updating the link clears its manual flag, so later runs can
						// change it again.
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							String oldStatus = itemLink.getStatus();
							itemLink.setStatus("Resolved");
							// Only links that carry an ALM link id are collected for the status
							// update passed to the custom repository.
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
								resolveLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setWfStatus(closeStatus);
							itemLink.setResolvedOn(new Date());
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoCloseLinksOfItemIds.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								parentKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// The open pass runs after the close pass and queries again, so a link reached by both
			// can be changed twice and listed twice. Its ALM id can then sit in both the Open and
			// Resolved sets.
			if (PropertyValidator.isValid(autoOpenLinksOfItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository
						.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfItemIds, autoOpenLinksOfItemIds);
				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(autoOpenLinksOfItems,
						autoOpenLinksOfItems);
				if (parentKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (parentKey.equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfItemIds.contains(jD.getSourceItemId())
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
								&& !autoOpenLinksOfItemIds.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						if ((parentKey.equals(Session.DependencyStatusOption.Source.toString())
								&& PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
								|| (parentKey.equals(Session.DependencyStatusOption.Target.toString())
										&& PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
							continue;
						}
						String itemId = "";
						if (autoOpenLinksOfItemIds.contains(itemLink.getSourceFeatureId())) {
							itemId = itemLink.getSourceFeatureId();
						} else {
							itemId = itemLink.getTargetFeatureId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								parentKey, session);
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							String oldStatus = itemLink.getStatus();
							itemLink.setStatus("Open");
							itemLink.setWfStatus(openStatus);
							// Reopening clears the resolved date, so a later resolve sets a fresh
							// one.
							itemLink.setResolvedOn(null);
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
								openLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfItemIds.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								parentKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// The sub-item passes use the sub-item id list both to find Jira dependencies and to
			// match links by user story id. They use the child option and the sub-item manual
			// flag.
			if (PropertyValidator.isValid(autoCloseLinksOfSubItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				itemLinks = itemLinkRepository.findByTargetUserStoryIdInOrSourceUserStoryIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				if (childKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (childKey.equals(Session.DependencyStatusOption.Source.toString())) {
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
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						String itemId = "";
						// The source user story is used when it is in the list. Otherwise the
						// target user story is used.
						if (autoCloseLinksOfSubItems.contains(itemLink.getSourceUserStoryId())) {
							itemId = itemLink.getSourceUserStoryId();
						} else {
							itemId = itemLink.getTargetUserStoryId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								childKey, session);
						// Manual resolution is judged by the sub-item flag here, not the item
						// flag.
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							itemLink.setStatus("Resolved");
							itemLink.setWfStatus(closeStatus);
							itemLink.setResolvedOn(new Date());
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
								resolveLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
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
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								childKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				itemLinks = itemLinkRepository.findByTargetUserStoryIdInOrSourceUserStoryIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				if (childKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (childKey.equals(Session.DependencyStatusOption.Source.toString())) {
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
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfSubItems.contains(itemLink.getSourceUserStoryId())) {
							itemId = itemLink.getSourceUserStoryId();
						} else {
							itemId = itemLink.getTargetUserStoryId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								childKey, session);
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							itemLink.setStatus("Open");
							itemLink.setWfStatus(openStatus);
							itemLink.setResolvedOn(null);
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
								openLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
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
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								childKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// Empty batches are not saved.
			if (PropertyValidator.isValid(linksToBeUpdated)) {
				itemLinkRepository.save(linksToBeUpdated);
			}
			if (PropertyValidator.isValid(itemJiraDependencyToBeUpdated)) {
				itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
			}
			// Runs whenever any input list was valid, even if both sets are empty and nothing was
			// saved.
			customRepositoryImpl.updateJiraDependencyStatusOnItemStatus(openOrResolveDependenciesMap, linkStatusMap,
					session.getActiveSessionBoard());
		}
	}

	private List<ItemJiraDependency> getItemTFSDependencies(JiraIssue jIssue, List<String> jiraLinkTypes) {

		List<ItemJiraDependency> itemTFSDependencies = new ArrayList<ItemJiraDependency>();

		return itemTFSDependencies;
	}

	/**
	 * A Date holds an instant with no zone, so reading the clock at the UTC offset gives the same
	 * value as the current time in any zone.
	 */
	public Date getCurrentUtcTime() {
		OffsetDateTime utc = OffsetDateTime.now(ZoneOffset.UTC);
		Date date = Date.from(utc.toInstant());
		return date;
	}

	/**
	 * Subtracts the default zone's offset at that instant. Example: in a zone at UTC+2, the offset
	 * is 7,200,000 ms, so the result is two hours earlier. A null date throws on getTime.
	 */
	public static Date dateToUTC(Date date) {
		return new Date(date.getTime() - Calendar.getInstance().getTimeZone().getOffset(date.getTime()));
	}

	/**
	 * Copies only mappings with a mapped field id that the fields object contains. A value already
	 * stored under the same key is replaced, and absent keys leave the item untouched.
	 */
	private void addMappedTfsFieldsToItem(Item item, JSONObject tfsFields, List<FieldMapping> mappings) {
		for (FieldMapping fm : mappings) {
			String fieldId = fm.getMappedToFieldId();
			if (fieldId != null) {
				if (tfsFields.keySet().contains(fieldId)) {
					item.getTfsFieldByKey().put(fieldId, tfsFields.get(fieldId));
				}
			}
		}
	}
}
