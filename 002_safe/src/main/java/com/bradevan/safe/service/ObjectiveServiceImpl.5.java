package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public HashMap<String, Object> loadObjectivesListBySessionIdAndItemId(String sessionId, String itemId, String jiraKey, String tfsId) {
		try {
			HashMap<String, Object> responseData = new HashMap<>();
			LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
			List<BaseItem> objectiveGroupList = new ArrayList<>();
			List<BaseItem> filteredGroupList = new ArrayList<>();

			List<String> teamsList = new ArrayList<>();
			Session session = sessionRepository.findById(sessionId);
			Query query = new Query();
			// The active board id must be a valid ObjectId hex string. Otherwise the constructor
			// throws, and the generic catch wraps it.
			query.addCriteria(Criteria.where("_id").is(new ObjectId(session.getActiveSessionBoard())));
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			// The teams list stays empty when the board is missing or has no teams.
			if (isValid(sessionBoard) && isValid(sessionBoard.getTeams())
					&& sessionBoard.getTeams().size() > 0) {
				for (Team team : sessionBoard.getTeams())
					teamsList.add(team.getId());
			}

			// Tenant comes from the board when it was found, otherwise from the current user's
			// company.
			String tenant = isValid(sessionBoard) ? sessionBoard.getTenant() : UserContextUtil.getUserContext().getCurrentCompany().getTenant();

			Item item = itemRepository.findByIdOrJiraKeyOrTfsIdWithTenant(itemId, jiraKey, tfsId, tenant);
			// Without a matching item the response still carries "objectiveGroups", as an empty
			// list.
			if (isValid(item)) {
				objectiveGroupList = fetchObjectives(false, sessionId, true, null, null, false, null, null);

				filteredGroupList = filteredObjectivesGroupsList(objectiveGroupList, sessionId, jiraKey, tfsId, itemId, teamsList);
			}

			LOGGER.debug("Preparing Response Data");
			responseData.put("objectiveGroups", filteredGroupList);

			return responseData;
		} catch (KendisException e) {
			throw e;
		} catch (Exception e) {
			throw new KendisException("Internal Server Error------" + e.getMessage());
		}
	}

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Override
	public HashMap<String, Object> loadOldStateObjectivesListBySessionIdAndItemId(String sessionId, String sessionBoardId, String itemId, String jiraKey, String tfsId)
			throws JsonProcessingException {
		try {
			HashMap<String, Object> responseData = new HashMap<>();
			LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
			List<BaseItem> objectiveGroupList = new ArrayList<>();
			List<BaseItem> filteredGroupList = new ArrayList<>();

			List<String> teamsList = new ArrayList<>();
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
			// Uses the board id passed in rather than the session's active board, so an older
			// board's snapshot can be read.
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			if (isValid(sessionBoard) && isValid(sessionBoard.getTeams())
					&& sessionBoard.getTeams().size() > 0) {
				for (Team team : sessionBoard.getTeams())
					teamsList.add(team.getId());
			}

            String tenant = isValid(sessionBoard) ? sessionBoard.getTenant() : UserContextUtil.getUserContext().getCurrentCompany().getTenant();

			Item item = itemRepository.findByIdOrJiraKeyOrTfsIdWithTenant(itemId, jiraKey, tfsId, tenant);
			if (isValid(item)) {
				ObjectMapper mapper = new ObjectMapper();
				// The snapshot is stored as JSON under a key built from the board id. It must hold
				// an "objectiveGroups" list, or the loop below fails and the generic catch
				// rethrows it as KendisException.
				String objectives = MongoSyncUtils.retrieveData("old_state_objectives_" + sessionBoardId, mongoConfig);
				// Jackson reads nested JSON objects into a plain Map as LinkedHashMap, which is
				// why the list entries are cast to that type.
				HashMap<String, Object> objectivesData = mapper.readValue(objectives, HashMap.class);
				List<LinkedHashMap<String, Object>> objectiveGroupListData = (List<LinkedHashMap<String, Object>>) objectivesData.get("objectiveGroups");
				for (LinkedHashMap<String, Object> objGrp : objectiveGroupListData) {
					// Each raw map is converted to BaseItem so the same filtering as the live path
					// can run on the snapshot.
					BaseItem baseItem = mapper.convertValue(objGrp, BaseItem.class);
					objectiveGroupList.add(baseItem);
				}

				filteredGroupList = filteredObjectivesGroupsList(objectiveGroupList, sessionId, jiraKey, tfsId, itemId, teamsList);
			}

			LOGGER.debug("Preparing Response Data");
			responseData.put("objectiveGroups", filteredGroupList);

			return responseData;
		} catch (KendisException e) {
			throw e;
		} catch (Exception e) {
			throw new KendisException("Internal Server Error------" + e.getMessage());
		}
	}

	/**
	 * Walks the link tree one level per call: loads the given ids, marks the owning group when an
	 * objective or KR time period matches, then collects child ids for the next level.
	 */
	private void applyTimePeriodFilterOnObjectives(List<String> baseItemLinks, List<Integer> years, List<String> uniqueTags, HashMap<String, BaseItem> parentGroupMap, String objTimePeriodFieldId, String krTimePeriodFieldId, Boolean byObjectives, Boolean byKrs) {
		List<BaseItem> baseItems = baseItemRepository.findByIdIn(baseItemLinks);
		if (isValid(baseItems)) {
			ArrayList<String> subBaseItemIds = new ArrayList<>();
			for (BaseItem baseItem : baseItems) {
				if (baseItem.getTitle().equals("onj")) {
					LOGGER.debug("name : " + baseItem.getTitle());
				}
				LOGGER.debug("name : " + baseItem.getTitle());
				// Items whose id has no group in the map are skipped, and their links are not
				// followed. Only ids seeded by the caller or added below are walked.
				BaseItem parentGroup = parentGroupMap.get(baseItem.getId());

				if (isValid(parentGroup)) {
					if (baseItem.getType().equals("Objective-Committed")) {
						if (byObjectives && isValid(baseItem.getFields()) && baseItem.getFields().containsKey(objTimePeriodFieldId)) {
							Map<String, Object> valueMap = (Map<String, Object>) baseItem.getFields().get(objTimePeriodFieldId);
							Integer selectedYear = (Integer) valueMap.get("selectedYear");
							String tag = (String) valueMap.get("title");
							// Both the selected year and the tag title must be in the filter
							// lists. A year match alone does not include the group.
							if (years.contains(selectedYear) && uniqueTags.contains(tag)) {
								parentGroup.setIncludeInFilter(true);

							}
						}
					} else if (baseItem.getType().equals("KR")) {
						if (byKrs && isValid(baseItem.getFields()) && baseItem.getFields().containsKey(krTimePeriodFieldId)) {
							Map<String, Object> valueMap = (Map<String, Object>) baseItem.getFields().get(krTimePeriodFieldId);
							Integer selectedYear = (Integer) valueMap.get("selectedYear");
							String tag = (String) valueMap.get("title");
							if (years.contains(selectedYear) && uniqueTags.contains(tag)) {
								parentGroup.setIncludeInFilter(true);
							}
						}
					}

					if (isValid(baseItem.getBaseItemLinks())) {
						for (BaseItemLink itemLink : baseItem.getBaseItemLinks()) {
							if (isValid(itemLink) && isValid(itemLink.getLinkType()) && (itemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
									|| itemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode()))) {
								subBaseItemIds.add(itemLink.getBaseItemId());
								// The child id maps to the same top-level group, so a match at any
								// depth marks that original group rather than the direct parent.
								parentGroupMap.put(itemLink.getBaseItemId(), parentGroup);
							}
						}
					}
				}
			}
			if (isValid(subBaseItemIds)) {
				applyTimePeriodFilterOnObjectives(subBaseItemIds, years, uniqueTags, parentGroupMap, objTimePeriodFieldId, krTimePeriodFieldId, byObjectives, byKrs);
			}
		}
	}

	/**
	 * Marks objective groups as included in filter when at least one descendant
	 * in the in-memory hierarchy has a time period range overlapping the filter
	 * range, and narrows each included group's children to the matching ones.
	 */
	private void applyTimePeriodFilterOnObjectivesWithExistingChildren(List<BaseItem> objectiveGroups,
														 LinkedHashMap<String, List<String>> timePeriods,
														 String objTimePeriodFieldId,
														 String krTimePeriodFieldId,
														 String endTimePeriodFieldId,
														 String endTimePeriodKRFieldId,
														 Boolean byObjectives,
														 Boolean byKrs,
														 LinkedHashMap<String, List<String>> krTimePeriods) {
		long stepStart = System.currentTimeMillis();
		// A no-op without groups or time periods. Flags and child lists stay untouched.
		if (!isValid(objectiveGroups) || !isValid(timePeriods) || timePeriods.isEmpty()) {
			LOGGER.debug("applyTimePeriodFilterOnObjectivesWithExistingChildren: skip (no groups or timePeriods) {}ms", System.currentTimeMillis() - stepStart);
			return;
		}
		int groupCountBefore = objectiveGroups.size();
		
		// Pre-calculate filter date range once for efficient comparison
		AbstractMap.SimpleEntry<Instant, Instant> filterRange = getFilterBoundingRange(timePeriods);
		// With no bounding range there is nothing to compare, so all groups are left as they are.
		if (filterRange == null) {
			LOGGER.debug("applyTimePeriodFilterOnObjectivesWithExistingChildren: no filter range {}ms", System.currentTimeMillis() - stepStart);
			return;
		}
		Instant filterStart = filterRange.getKey();
		Instant filterEndExclusive = filterRange.getValue();
		
		// Pre-calculate KR date range if available
		Instant krFilterStart = null;
		Instant krFilterEndExclusive = null;
		boolean hasKrTimePeriodFilter = false;
		// The KR range is optional. Without it, KRs never match, and objectives are still compared
		// with the objective range.
		if (isValid(krTimePeriods) && !krTimePeriods.isEmpty()) {
			AbstractMap.SimpleEntry<Instant, Instant> krFilterRange = getFilterBoundingRange(krTimePeriods);
			if (krFilterRange != null) {
				krFilterStart = krFilterRange.getKey();
				krFilterEndExclusive = krFilterRange.getValue();
				hasKrTimePeriodFilter = true;
			}
		}
		
		// Pre-calculate field IDs for reuse
		String endObjFieldId = isValid(endTimePeriodFieldId) ? endTimePeriodFieldId : "";
		String endKrFieldId = isValid(endTimePeriodKRFieldId) ? endTimePeriodKRFieldId : "";
		
		// A null flag counts as false.
		boolean filterByObj = Boolean.TRUE.equals(byObjectives);
		boolean filterByKr = Boolean.TRUE.equals(byKrs);

		// Groups that do not match are neither reset to false nor removed. They keep any flag and
		// child list set by an earlier pass.
		for (BaseItem group : objectiveGroups) {
			if (group == null) continue;

			boolean included = checkChildrenMatchTimePeriodByRange(group.getBaseItemList(),
				filterStart, filterEndExclusive,
				objTimePeriodFieldId, krTimePeriodFieldId,
				endObjFieldId, endKrFieldId,
				filterByObj, filterByKr,
				krFilterStart, krFilterEndExclusive, hasKrTimePeriodFilter);

			if (included) {
				group.setIncludeInFilter(true);
				
				// Only keep matching children inside this group
				List<BaseItem> filteredChildren = filterChildrenByTimePeriodByRange(group.getBaseItemList(),
					filterStart, filterEndExclusive,
					objTimePeriodFieldId, krTimePeriodFieldId,
					endObjFieldId, endKrFieldId,
					filterByObj, filterByKr,
					krFilterStart, krFilterEndExclusive, hasKrTimePeriodFilter);
				group.setBaseItemList(filteredChildren);
			}
		}
		// The "after" figure counts flagged groups, not the list size, which never changes here.
		long includedCount = objectiveGroups.stream().filter(g -> g != null && g.isIncludeInFilter()).count();
		LOGGER.debug("applyTimePeriodFilterOnObjectivesWithExistingChildren done: {}ms (groups before: {} after: {})", System.currentTimeMillis() - stepStart, groupCountBefore, includedCount);
	}

	/**
	 * Marks include-in-filter on the in-memory hierarchy for theme association filtering.
	 * Keeps only objectives that have a non-archived OBJ_THEME_LINK with themeId in the given list,
	 * or that have such descendants; a group is included when any of its objectives is,
	 * and each group's list is narrowed to the included objectives.
	 */
	private void applyThemeAssociationFilterOnHierarchy(List<BaseItem> objectiveGroups, List<String> themeAssociationFilter) {
		long stepStart = System.currentTimeMillis();
		if (!isValid(objectiveGroups) || !isValid(themeAssociationFilter) || themeAssociationFilter.isEmpty()) {
			LOGGER.debug("applyThemeAssociationFilterOnHierarchy: skip (no groups or filter) {}ms", System.currentTimeMillis() - stepStart);
			return;
		}
		LOGGER.debug("applyThemeAssociationFilterOnHierarchy start groups={} filterThemes={}", objectiveGroups.size(), themeAssociationFilter.size());
		Set<String> filterSet = new HashSet<>(themeAssociationFilter);
		for (BaseItem group : objectiveGroups) {
			if (group == null) continue;
			// Flags are reset before marking so a flag left by an earlier filter pass cannot keep
			// an item in.
			group.setIncludeInFilter(false);
			if (!isValid(group.getBaseItemList())) continue;
			for (BaseItem obj : group.getBaseItemList()) {
				obj.setIncludeInFilter(false);
				// Only objectives are checked against the filter, never the group's own links. A
				// group is included only through its objectives.
				markThemeAssociationMatchRecursive(obj, filterSet);
			}
			boolean anyChildMatch = group.getBaseItemList().stream().anyMatch(BaseItem::isIncludeInFilter);
			if (anyChildMatch) {
				group.setIncludeInFilter(true);
			}
			// Keep only matching objectives in the list
			List<BaseItem> filteredChildren = group.getBaseItemList().stream()
					.filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
			group.setBaseItemList(filteredChildren);
		}
		long includedCount = objectiveGroups.stream().filter(g -> g != null && g.isIncludeInFilter()).count();
		LOGGER.debug("applyThemeAssociationFilterOnHierarchy done: {}ms (groups included: {})", System.currentTimeMillis() - stepStart, includedCount);
	}

	/**
	 * Recursively marks include-in-filter for theme association filtering.
	 * Keeps an objective if its own baseItemLinks contains a non-archived OBJ_THEME_LINK whose themeId
	 * is in the filter set, OR if any of its descendants have the same. When descendants match,
	 * the children list is narrowed to the matching ones.
	 */
	private void markThemeAssociationMatchRecursive(BaseItem item, Set<String> themeAssociationFilter) {
		if (item == null) return;
		boolean selfMatch = false;
		if (isValid(item.getBaseItemLinks())) {
			for (BaseItemLink link : item.getBaseItemLinks()) {
				if (!isValid(link)) continue;
				// Match theme association links
				if (EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType())
						&& isValid(link.getThemeId())
						&& themeAssociationFilter.contains(link.getThemeId())
						&& !link.isArchive()) {
					selfMatch = true;
					break;
				}
			}
		}

		// Recurse into children and keep only those that match or have matching descendants
		if (isValid(item.getBaseItemList())) {
			for (BaseItem child : item.getBaseItemList()) {
				child.setIncludeInFilter(false);
				markThemeAssociationMatchRecursive(child, themeAssociationFilter);
			}
			boolean anyChildMatch = item.getBaseItemList().stream().anyMatch(BaseItem::isIncludeInFilter);
			if (selfMatch || anyChildMatch) {
				item.setIncludeInFilter(true);
				// Children are narrowed only when at least one child matched. An objective that
				// matches by its own link keeps its full child list, so with three non-matching
				// children all three stay.
				if (anyChildMatch) {
					List<BaseItem> filteredChildren = item.getBaseItemList().stream()
						.filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
					item.setBaseItemList(filteredChildren);
				}
			}
		} else if (selfMatch) {
			item.setIncludeInFilter(true);
		}
	}

	/**
	 * Marks include-in-filter on the in-memory hierarchy for collection (ART) association filtering.
	 * Keeps only groups/objectives that have link type ART_LINK_OBJECTIVE with sessionId (collection id)
	 * in the given list, or that have such descendants; non-matching children are removed.
	 */
	private void applyCollectionAssociationFilterOnHierarchy(List<BaseItem> objectiveGroups, List<String> collectionIds) {
		long stepStart = System.currentTimeMillis();
		if (!isValid(objectiveGroups) || !isValid(collectionIds) || collectionIds.isEmpty()) {
			LOGGER.debug("applyCollectionAssociationFilterOnHierarchy: skip (no groups or collectionIds) {}ms", System.currentTimeMillis() - stepStart);
			return;
		}
		LOGGER.debug("applyCollectionAssociationFilterOnHierarchy start groups={} collectionIds={}", objectiveGroups.size(), collectionIds.size());
		Set<String> filterSet = new HashSet<>(collectionIds);
		for (BaseItem group : objectiveGroups) {
			if (group == null) continue;
			group.setIncludeInFilter(false);
			// Unlike the theme pass, the group's own links are checked too, so a group can match
			// by itself.
			markCollectionAssociationMatchRecursive(group, filterSet);
		}
		long includedCount = objectiveGroups.stream().filter(g -> g != null && g.isIncludeInFilter()).count();
		LOGGER.debug("applyCollectionAssociationFilterOnHierarchy done: {}ms (groups included: {})", System.currentTimeMillis() - stepStart, includedCount);
	}

	/**
	 * Recursively marks include-in-filter for collection association (ART_LINK_OBJECTIVE with sessionId in filter).
	 * Keeps an item if its own baseItemLinks contains ART_LINK_OBJECTIVE whose sessionId is in the filter set,
	 * or if any of its descendants matches; an included item's children are narrowed to the included ones.
	 */
	private void markCollectionAssociationMatchRecursive(BaseItem item, Set<String> collectionIds) {
		if (item == null) return;
		boolean selfMatch = false;
		if (isValid(item.getBaseItemLinks())) {
			for (BaseItemLink link : item.getBaseItemLinks()) {
				if (!isValid(link)) continue;
				// Link type is compared ignoring case here, while the theme pass compares exactly.
				if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
						&& isValid(link.getSessionId())
						&& collectionIds.contains(link.getSessionId())) {
					selfMatch = true;
					break;
				}
			}
		}

		if (isValid(item.getBaseItemList())) {
			for (BaseItem child : item.getBaseItemList()) {
				child.setIncludeInFilter(false);
				markCollectionAssociationMatchRecursive(child, collectionIds);
			}
			boolean anyChildMatch = item.getBaseItemList().stream().anyMatch(BaseItem::isIncludeInFilter);
			if (selfMatch || anyChildMatch) {
				item.setIncludeInFilter(true);
				// Narrows whenever the item is included, unlike the theme pass. An item that
				// matches by its own link but has three non-matching children ends with an empty
				// list here, while the theme pass keeps all three.
				List<BaseItem> filteredChildren = item.getBaseItemList().stream()
					.filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
				item.setBaseItemList(filteredChildren);
			}
		} else if (selfMatch) {
			item.setIncludeInFilter(true);
		}
	}

	/**
	 * Returns true if the item (or any descendant) with type Objective-Committed or KR
	 * has a time-period range overlapping the given filter range. Null item entries in list are skipped.
	 * @param hasKrTimePeriodFilter whether KR time period filter is active (if false, KR date checks skipped)
	 */
	private boolean checkChildrenMatchTimePeriodByRange(List<BaseItem> items,
														 Instant filterStart,
														 Instant filterEndExclusive,
														 String objTimePeriodFieldId,
														 String krTimePeriodFieldId,
														 String endTimePeriodFieldId,
														 String endTimePeriodKRFieldId,
														 boolean byObjectives,
														 boolean byKrs,
														 Instant krFilterStart,
														 Instant krFilterEndExclusive,
														 boolean hasKrTimePeriodFilter) {
		// A null or empty list never matches.
		if (!isValid(items)) return false;
		for (BaseItem item : items) {
			if (item == null) continue;
			if (item.getType() != null && item.getType().equals("Objective-Committed")) {
				if (byObjectives && isValid(item.getFields())) {
					AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(item.getFields(), objTimePeriodFieldId, endTimePeriodFieldId);
					// A null range means the item has no usable time period fields, so it cannot
					// match by itself.
					if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(), filterStart, filterEndExclusive)) {
						return true;
					}
				}
			} else if (item.getType() != null && item.getType().equals("KR") && byKrs && hasKrTimePeriodFilter) {
				if (isValid(item.getFields())) {
					AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(item.getFields(), krTimePeriodFieldId, endTimePeriodKRFieldId);
					if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(), krFilterStart, krFilterEndExclusive)) {
						return true;
					}
				}
			}
			// Descendants are searched even when the item's own type is neither objective nor KR,
			// so a match deep in the tree includes the whole branch.
			if (isValid(item.getBaseItemList()) && checkChildrenMatchTimePeriodByRange(item.getBaseItemList(),
					filterStart, filterEndExclusive,
					objTimePeriodFieldId, krTimePeriodFieldId,
					endTimePeriodFieldId, endTimePeriodKRFieldId,
					byObjectives, byKrs,
					krFilterStart, krFilterEndExclusive, hasKrTimePeriodFilter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the children that match the time period filter range.
	 * Delegates to the full overload with its last flag set to true.
	 */
	private List<BaseItem> filterChildrenByTimePeriodByRange(List<BaseItem> items,
											 Instant filterStart,
											 Instant filterEndExclusive,
											 String objTimePeriodFieldId,
											 String krTimePeriodFieldId,
											 String endTimePeriodFieldId,
											 String endTimePeriodKRFieldId,
											 boolean byObjectives,
											 boolean byKrs,
											 Instant krFilterStart,
											 Instant krFilterEndExclusive,
											 boolean hasKrTimePeriodFilter) {
		// Keeps the overload's signature in step with checkChildrenMatchTimePeriodByRange so both
		// receive the same arguments.
		return filterChildrenByTimePeriodByRange(items, filterStart, filterEndExclusive,
				objTimePeriodFieldId, krTimePeriodFieldId, endTimePeriodFieldId, endTimePeriodKRFieldId,
				byObjectives, byKrs, krFilterStart, krFilterEndExclusive, hasKrTimePeriodFilter, true);
	}

}
