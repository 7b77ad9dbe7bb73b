package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state, so one Spring singleton instance can serve every request.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	/**
	 * Filter children by time period ranges (from/to). Item is included if its date range overlaps
	 * with [filterStart, filterEndExclusive). Parent is kept if any descendant matches.
	 */
	private List<BaseItem> filterChildrenByTimePeriodByRange(List<BaseItem> items, Instant filterStart,
			Instant filterEndExclusive, String objTimePeriodFieldId, String krTimePeriodFieldId,
			String endTimePeriodFieldId, String endTimePeriodKRFieldId, boolean byObjectives, boolean byKrs,
			Instant krFilterStart, Instant krFilterEndExclusive, boolean hasKrTimePeriodFilter,
			boolean applyObjTimePeriodFilter) {
		List<BaseItem> result = new ArrayList<>();
		if (!PropertyValidator.isValid(items)) {
			return result;
		}
		// Null entries are dropped from the result. Result order follows input order.
		for (BaseItem item : items) {
			if (item == null) {
				continue;
			}
			boolean itemMatches = false;
			// Any type containing "Objective" counts here, such as "Objective-Committed", while a
			// KR needs the exact type "KR". Other types never match themselves but are kept when a
			// descendant matches.
			boolean isObjective = item.getType() != null && item.getType().contains("Objective");
			if (isObjective) {
				// Deeper levels are called without the OBJ time period gate, so their objectives pass
				if (applyObjTimePeriodFilter) {
					// At the top level with byObjectives false, an objective never matches on its
					// own. It survives only through a matching descendant.
					if (byObjectives && PropertyValidator.isValid(item.getFields())) {
						AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(
								item.getFields(), objTimePeriodFieldId, endTimePeriodFieldId);
						if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
								filterStart, filterEndExclusive)) {
							itemMatches = true;
						}
					}
				} else {
					itemMatches = true;
				}
			} else if (item.getType() != null && item.getType().equals("KR") && byKrs) {
				if (hasKrTimePeriodFilter) {
					if (PropertyValidator.isValid(item.getFields())) {
						AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(
								item.getFields(), krTimePeriodFieldId, endTimePeriodKRFieldId);
						if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
								krFilterStart, krFilterEndExclusive)) {
							itemMatches = true;
						}
					}
				} else {
					itemMatches = true;
				}
			}
			List<BaseItem> filteredNested = null;
			if (PropertyValidator.isValid(item.getBaseItemList())) {
				// Every level below the top is called with applyObjTimePeriodFilter false. Nested
				// objectives there always match on their own, and KRs are still checked against
				// the KR range.
				filteredNested = filterChildrenByTimePeriodByRange(item.getBaseItemList(), filterStart,
						filterEndExclusive, objTimePeriodFieldId, krTimePeriodFieldId, endTimePeriodFieldId,
						endTimePeriodKRFieldId, byObjectives, byKrs, krFilterStart, krFilterEndExclusive,
						hasKrTimePeriodFilter, false);
			}
			boolean hasMatchingNested = filteredNested != null && !filteredNested.isEmpty();
			LOGGER.debug("[FILTER-DEBUG] filterChildren: key={} type={} applyObjTP={} itemMatches={} hasMatchingNested={} included={}",
					item.getKey(), item.getType(), applyObjTimePeriodFilter, itemMatches, hasMatchingNested, (itemMatches || hasMatchingNested));
			if (itemMatches || hasMatchingNested) {
				// Replaces the item's children with the filtered list, so this changes the
				// caller's objects. An included item with no matching children gets an empty list,
				// never null.
				item.setBaseItemList(filteredNested != null ? filteredNested : new ArrayList<>());
				result.add(item);
			}
		}
		return result;
	}

	private List<BaseItem> filterListOfObjecttivesAccordingToTimePeriods(HashMap<String, Object> requestBody,
			List<BaseItem> objectives, int listType) {

		if (!PropertyValidator.isValid(requestBody) || !requestBody.containsKey("timeperiods")) {
			return objectives;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> timeperiods = (Map<String, Object>) requestBody.get("timeperiods");
		if (!PropertyValidator.isValid(timeperiods) || timeperiods.isEmpty()) {
			return objectives;
		}

		Set<String> years = timeperiods.keySet();
		HashMap<String, String> dupCheckMap = new HashMap<>();

		ArrayList<String> uniqueTags = new ArrayList<>();
		ArrayList<Integer> uniqueYears = new ArrayList<>();

		// Flatten the selected map to use it for filtering
		for (String year : years) {
			// Year keys must be numeric strings, since parseInt throws on anything else.
			uniqueYears.add(Integer.parseInt(year));
			@SuppressWarnings("unchecked")
			List<String> tags = (List<String>) timeperiods.get(year);
			// Tags seen under any year are merged once, in first-seen order.
			for (String tag : tags) {
				if (!dupCheckMap.containsKey(tag)) {
					dupCheckMap.put(tag, tag);
					uniqueTags.add(tag);
				}
			}
		}

		HashMap<String, BaseItem> parentGroupMap = new HashMap<>();

		if (!PropertyValidator.isValid(uniqueYears) || !PropertyValidator.isValid(uniqueTags)) {
			return objectives;
		}
		String objectiveTimePeriodFieldId = (String) requestBody.get("timePeriodFieldId");
		String krTimePeriodFieldId = (String) requestBody.get("timePeriodKRFieldId");
		Boolean byObjectives = (Boolean) requestBody.get("byObjectives");
		Boolean byKrs = (Boolean) requestBody.get("byKrs");

		ArrayList<String> subObjectiveIds = new ArrayList<>();
		for (BaseItem objective : objectives) {

			// Check if the objective has the time period field
			if (byObjectives && objective.getType().equals("Objective-Committed")) {
				if (byObjectives && PropertyValidator.isValid(objective.getFields())
						&& objective.getFields().containsKey(objectiveTimePeriodFieldId)) {
					// Get the selected map of this objective
					@SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>) objective.getFields()
							.get(objectiveTimePeriodFieldId);
					Integer selectedYear = (Integer) valueMap.get("selectedYear");
					String tag = (String) valueMap.get("title");

					// The year and the tag are tested against separate unions, not as pairs. For
					// example, {"2024":["Q1"], "2025":["Q2"]} accepts an objective set to 2024
					// with tag Q2.
					if (uniqueYears.contains(selectedYear) && uniqueTags.contains(tag)) {
						objective.setIncludeInFilter(true);
					}
				}
			} else if (objective.getType().equals("KR")) {
				if (byKrs && PropertyValidator.isValid(objective.getFields())
						&& objective.getFields().containsKey(krTimePeriodFieldId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>) objective.getFields()
							.get(krTimePeriodFieldId);
					Integer selectedYear = (Integer) valueMap.get("selectedYear");
					String tag = (String) valueMap.get("title");

					if (uniqueYears.contains(selectedYear) && uniqueTags.contains(tag)) {
						objective.setIncludeInFilter(true);
					}
				}
			}

			// Now check if the objective has sub objectives that needs to be included in the
			// list
			if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
				for (var itemLink : objective.getBaseItemLinks()) {
					if (!PropertyValidator.isValid(itemLink) || !PropertyValidator.isValid(itemLink.getLinkType())) {
						continue;
					}

					if (listType == 0 && itemLink.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode())) {
						subObjectiveIds.add(itemLink.getBaseItemId());
						// A child linked from several items keeps only the last linking item in
						// parentGroupMap.
						parentGroupMap.put(itemLink.getBaseItemId(), objective);
					} else if ((listType == 1 && itemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode()))
							|| EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(itemLink.getLinkType())) {
						subObjectiveIds.add(itemLink.getBaseItemId());
						parentGroupMap.put(itemLink.getBaseItemId(), objective);
					} else if (listType == 2 && itemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
						subObjectiveIds.add(itemLink.getBaseItemId());
						parentGroupMap.put(itemLink.getBaseItemId(), objective);
					}
				}
			}
		}

		if (PropertyValidator.isValid(subObjectiveIds)) {
			applyTimePeriodFilterOnObjectives(subObjectiveIds, uniqueYears, uniqueTags, parentGroupMap,
					objectiveTimePeriodFieldId, krTimePeriodFieldId, byObjectives, byKrs);
		}

		// Return only the objectives included in the filter
		return objectives.stream().filter(bItem -> bItem.isIncludeInFilter()).collect(Collectors.toList());
	}

	private List<BaseItem> filterListOfObjectivesByTimePeriodRange(HashMap<String, Object> requestBody,
			List<BaseItem> objectives, int listType) {

		LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:invoke listType={} count={} requestBodyKeys={}",
				listType, (objectives != null ? objectives.size() : 0),
				requestBody != null ? requestBody.keySet() : null);

		if (!PropertyValidator.isValid(requestBody)) {
			LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:earlyReturn invalid requestBody");
			return objectives;
		}
		LinkedHashMap<String, List<String>> linkedPeriods = new LinkedHashMap<>();
		Object tpRaw = requestBody.get("timeperiods");
		// Parsing is tolerant of bad entries. Years whose value is not a list are skipped, null
		// tags are dropped, and tags are trimmed. Years left with no tags are omitted, and request
		// order is preserved.
		if (tpRaw instanceof Map && PropertyValidator.isValid((Map<?, ?>) tpRaw)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> timeperiods = (Map<String, Object>) tpRaw;
			for (Map.Entry<String, Object> e : timeperiods.entrySet()) {
				String year = e.getKey();
				Object val = e.getValue();
				if (year == null || val == null || !(val instanceof List)) {
					continue;
				}
				List<String> tags = new ArrayList<>();
				for (Object o : (List<?>) val) {
					if (o != null) {
						tags.add(o.toString().trim());
					}
				}
				if (!tags.isEmpty()) {
					linkedPeriods.put(year, tags);
				}
			}
		}
		Instant filterStart = null;
		Instant filterEndExclusive = null;
		boolean hasObjTimePeriodFilter = false;
		if (!linkedPeriods.isEmpty()) {
			AbstractMap.SimpleEntry<Instant, Instant> filterRange = getFilterBoundingRange(linkedPeriods);
			// A null bounding range leaves the OBJ filter inactive, even when years were given.
			if (filterRange != null) {
				filterStart = filterRange.getKey();
				filterEndExclusive = filterRange.getValue();
				hasObjTimePeriodFilter = true;
			}
		}
		String timePeriodFieldId = requestBody.get("timePeriodFieldId") != null
				? requestBody.get("timePeriodFieldId").toString()
				: "";
		String timePeriodKRFieldId = requestBody.get("timePeriodKRFieldId") != null
				? requestBody.get("timePeriodKRFieldId").toString()
				: "";
		String endTimePeriodFieldId = requestBody.get("endTimePeriodFieldId") != null
				? requestBody.get("endTimePeriodFieldId").toString()
				: "";
		String endTimePeriodKRFieldId = requestBody.get("endTimePeriodKRFieldId") != null
				? requestBody.get("endTimePeriodKRFieldId").toString()
				: "";
		// When absent, both by-flags default to true. A present non-Boolean value throws
		// ClassCastException.
		Boolean byObjectives = requestBody.get("byObjectives") != null ? (Boolean) requestBody.get("byObjectives")
				: Boolean.TRUE;
		Boolean byKrs = requestBody.get("byKrs") != null ? (Boolean) requestBody.get("byKrs") : Boolean.TRUE;
		// Without either start field id no item could be checked, so the list is returned as is.
		if (!PropertyValidator.isValid(timePeriodFieldId) && !PropertyValidator.isValid(timePeriodKRFieldId)) {
			LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:earlyReturn no field ids: timePeriodFieldId='{}' timePeriodKRFieldId='{}'",
					timePeriodFieldId, timePeriodKRFieldId);
			return objectives;
		}
		String objTpFieldId = PropertyValidator.isValid(timePeriodFieldId) ? timePeriodFieldId : "";
		String krTpFieldId = PropertyValidator.isValid(timePeriodKRFieldId) ? timePeriodKRFieldId : "";
		String objEndFieldId = PropertyValidator.isValid(endTimePeriodFieldId) ? endTimePeriodFieldId : "";
		String krEndFieldId = PropertyValidator.isValid(endTimePeriodKRFieldId) ? endTimePeriodKRFieldId : "";

		// KR time period filter (independent of OBJ time period)
		Instant krFilterStart = null;
		Instant krFilterEndExclusive = null;
		boolean hasKrTimePeriodFilter = false;
		// The KR range is parsed the same way as the OBJ range but from "krTimeperiods". Either
		// filter may be active without the other.
		Object krTpRaw = requestBody.get("krTimeperiods");
		if (krTpRaw instanceof Map && PropertyValidator.isValid((Map<?, ?>) krTpRaw)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> krTimeperiods = (Map<String, Object>) krTpRaw;
			if (!krTimeperiods.isEmpty()) {
				LinkedHashMap<String, List<String>> krLinkedPeriods = new LinkedHashMap<>();
				for (Map.Entry<String, Object> krE : krTimeperiods.entrySet()) {
					String krYear = krE.getKey();
					Object krVal = krE.getValue();
					if (krYear == null || krVal == null || !(krVal instanceof List)) {
						continue;
					}
					List<String> krTags = new ArrayList<>();
					for (Object o : (List<?>) krVal) {
						if (o != null) {
							krTags.add(o.toString().trim());
						}
					}
					if (!krTags.isEmpty()) {
						krLinkedPeriods.put(krYear, krTags);
					}
				}
				if (!krLinkedPeriods.isEmpty()) {
					AbstractMap.SimpleEntry<Instant, Instant> krFilterRange = getFilterBoundingRange(krLinkedPeriods);
					if (krFilterRange != null) {
						krFilterStart = krFilterRange.getKey();
						krFilterEndExclusive = krFilterRange.getValue();
						hasKrTimePeriodFilter = true;
					}
				}
			}
		}

		LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:entry listType={} count={} hasObjTpFilter={} hasKrTpFilter={} objTpFieldId={} krTpFieldId={} objRange=[{}..{}) krRange=[{}..{}) byObjectives={} byKrs={}",
				listType, (objectives != null ? objectives.size() : 0),
				hasObjTimePeriodFilter, hasKrTimePeriodFilter,
				timePeriodFieldId, timePeriodKRFieldId,
				filterStart, filterEndExclusive,
				krFilterStart, krFilterEndExclusive,
				byObjectives, byKrs);

		// With no active range, the list and its flags are returned untouched.
		if (!hasObjTimePeriodFilter && !hasKrTimePeriodFilter) {
			LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:exit no time filters active, returning {} items unchanged",
					(objectives != null ? objectives.size() : 0));
			return objectives;
		}

		// Flags are cleared so that only decisions made in this call count. Any item that no
		// branch below flags is dropped, and the input items are modified.
		for (BaseItem item : objectives) {
			item.setIncludeInFilter(false);
		}
		// No group is flagged directly in this branch. A group is kept only if the call below sets
		// its flag.
		if (listType == 0) {
			ArrayList<String> subObjectiveIds = new ArrayList<>();
			HashMap<String, BaseItem> parentGroupMap = new HashMap<>();
			for (BaseItem group : objectives) {
				if (!PropertyValidator.isValid(group.getBaseItemLinks())) {
					continue;
				}
				for (BaseItemLink itemLink : group.getBaseItemLinks()) {
					if (!PropertyValidator.isValid(itemLink) || !PropertyValidator.isValid(itemLink.getLinkType())) {
						continue;
					}
					if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(itemLink.getLinkType())) {
						subObjectiveIds.add(itemLink.getBaseItemId());
						parentGroupMap.put(itemLink.getBaseItemId(), group);
					}
				}
			}
			if (PropertyValidator.isValid(subObjectiveIds)) {
				applyTimePeriodFilterOnObjectivesByRange(subObjectiveIds, parentGroupMap, filterStart,
						filterEndExclusive, objTpFieldId, krTpFieldId, objEndFieldId, krEndFieldId, byObjectives,
						byKrs, krFilterStart, krFilterEndExclusive, hasKrTimePeriodFilter);
			}
		} else {
			for (BaseItem item : objectives) {
				String tpFieldId = "";
				String endFieldId = "";
				boolean check = false;
				Instant itemFilterStart = filterStart;
				Instant itemFilterEnd = filterEndExclusive;
				if ("Objective-Committed".equals(item.getType()) && byObjectives) {
					// An objective without an active parent_group_objective link is treated as nested
					// and checked against the KR range; one with such a link gets the OBJ range.
					boolean hasParentGroupLink = false;
					List<String> linkTypeSample = new ArrayList<>();
					boolean baseItemLinksHydrated = PropertyValidator.isValid(item.getBaseItemLinks());
					if (baseItemLinksHydrated) {
						for (var link : item.getBaseItemLinks()) {
							// Archived links are ignored, so an objective whose only parent-group
							// link is archived counts as nested.
							if (link == null || link.isArchive()) continue;
							linkTypeSample.add(link.getLinkType());
							// Matched both by the literal code and by the enum code, ignoring
							// case.
							if ("parent_group_objective".equalsIgnoreCase(link.getLinkType())
									|| (EnumKendis.PARENT_GROUP_OBJECTIVE.getCode() != null
										&& EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType()))) {
								hasParentGroupLink = true;
							}
						}
					} else {
						LOGGER.warn("[FILTER-HYDRATION] objective {} (key={}) has null baseItemLinks — nested detection will under-filter. Check upstream fetch.",
								item.getId(), item.getKey());
					}
					// Null or empty baseItemLinks also count as nested, so such objectives are
					// judged by the KR range, or included outright.
					boolean isNestedObjective = !hasParentGroupLink;
					LOGGER.debug("[KRTP-DEBUG] item key={} type=Objective nestedDetect linkTypes={} hasParentGroupLink={} isNested={}",
							item.getKey(), linkTypeSample, hasParentGroupLink, isNestedObjective);
					if (isNestedObjective) {
						// Nested objective: apply KR TP filter (fall through); without KR-TP filter, include unconditionally
						if (!hasKrTimePeriodFilter || !byKrs) {
							item.setIncludeInFilter(true);
							LOGGER.debug("[KRTP-DEBUG] item key={} type=Objective isNested=true -> include unconditionally (no KR TP filter)", item.getKey());
							continue;
						}
						// Nested objectives read the objective time period field but use the KR range
						tpFieldId = objTpFieldId;
						endFieldId = objEndFieldId;
						itemFilterStart = krFilterStart;
						itemFilterEnd = krFilterEndExclusive;
						check = true;
						LOGGER.debug("[KRTP-DEBUG] item key={} type=Objective isNested=true -> apply KR TP filter via objTpFieldId={} range=[{}..{})",
								item.getKey(), objTpFieldId, krFilterStart, krFilterEndExclusive);
					} else {
						// Top-level objective: apply OBJ TP filter if set; else include unconditionally
						if (!hasObjTimePeriodFilter) {
							item.setIncludeInFilter(true);
							LOGGER.debug("[KRTP-DEBUG] item key={} type=Objective isNested=false -> include unconditionally (no OBJ TP filter)", item.getKey());
							continue;
						}
						tpFieldId = objTpFieldId;
						endFieldId = objEndFieldId;
						check = true;
						LOGGER.debug("[KRTP-DEBUG] item key={} type=Objective isNested=false -> apply OBJ TP filter via objTpFieldId={} range=[{}..{})",
								item.getKey(), objTpFieldId, filterStart, filterEndExclusive);
					}
				} else if ("KR".equals(item.getType()) && byKrs) {
					// No KR TP filter -> include unconditionally
					if (!hasKrTimePeriodFilter) {
						item.setIncludeInFilter(true);
						LOGGER.debug("[KRTP-DEBUG] item key={} type=KR -> include unconditionally (no KR TP filter)", item.getKey());
						continue;
					}
					tpFieldId = krTpFieldId;
					endFieldId = krEndFieldId;
					itemFilterStart = krFilterStart;
					itemFilterEnd = krFilterEndExclusive;
					check = true;
					LOGGER.debug("[KRTP-DEBUG] item key={} type=KR -> apply KR TP filter via krTpFieldId={} range=[{}..{})",
							item.getKey(), krTpFieldId, krFilterStart, krFilterEndExclusive);
				}
				// Reached with check false for types other than "Objective-Committed" and "KR", or
				// when the matching by-flag is off. Since flags were reset, such items and items
				// without fields are excluded.
				if (!check || item.getFields() == null) {
					LOGGER.debug("[KRTP-DEBUG] item key={} type={} skipping (check={} fieldsNull={})",
							item.getKey(), item.getType(), check, (item.getFields() == null));
					continue;
				}
				AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(item.getFields(),
						tpFieldId, endFieldId);
				// A missing or unreadable time period field gives a null range, which excludes the
				// item.
				boolean overlaps = itemRange != null && timePeriodRangesOverlap(itemRange.getKey(),
						itemRange.getValue(), itemFilterStart, itemFilterEnd);
				LOGGER.debug("[KRTP-DEBUG] item key={} type={} tpFieldId={} itemRange=[{}..{}) filterRange=[{}..{}) overlaps={} include={}",
						item.getKey(), item.getType(), tpFieldId,
						itemRange != null ? itemRange.getKey() : null,
						itemRange != null ? itemRange.getValue() : null,
						itemFilterStart, itemFilterEnd, overlaps, overlaps);
				if (overlaps) {
					item.setIncludeInFilter(true);
				}
			}
		}
		List<BaseItem> kept = objectives.stream().filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
		// The sample is capped at 20 keys to keep the log line bounded.
		LOGGER.debug("[KRTP-DEBUG] filterListOfObjectivesByTimePeriodRange:exit kept={} sampleKeptKeys={}",
				kept.size(),
				kept.stream().limit(20).map(BaseItem::getKey).collect(java.util.stream.Collectors.toList()));
		return kept;
	}

}
