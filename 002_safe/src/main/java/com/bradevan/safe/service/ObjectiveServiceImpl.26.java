package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private RTItemFetchService itemFetchService;

	/**
	 * Completion of one key result, chosen by its progress criteria. An unknown or missing
	 * criteria yields 0.0. The maps are shared caches that are filled across calls.
	 */
	private Double calculateKrCompletion(BaseItem kr, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
			List<Fields> okrProgressCriteriaGroupFields, Map<String, String> krProgressCriteriaById,
			HashMap<String, Double> completionById, Map<String, BacklogItem> childItemsById,
			Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
			Map<String, List<String>> okrLinkedItemMapByOkrId) throws Exception {
		Double krCompletion = 0.0;
		try {
			// The criteria is resolved once per key result and reused from krProgressCriteriaById
			// afterwards.
			if (!PropertyValidator.isValid(krProgressCriteriaById.get(kr.getId()))
					&& PropertyValidator.isValid(kr.getFields())) {
				for (Fields progressCriteria : okrProgressCriteriaGroupFields) {
					if (progressCriteria.getTitle().equals("Progress Criteria")) {
						String progressCriteriaFieldToShow = (String) kr.getFields().get(progressCriteria.getId());
						krProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
						break;
					}
				}
			}

			if ("By Items".equals(krProgressCriteriaById.get(kr.getId()))) {
				// Linked backlog items are fetched only when this key result has no entry in
				// okrLinkedItemMapByOkrId.
				if (!PropertyValidator.isValid(okrLinkedItemMapByOkrId.get(kr.getId()))) {
					Map<String, Set<String>> linkedItemsMapByArt = new HashMap<>();
					kr.getBaseItemLinks().forEach(e -> {
						if (PropertyValidator.isValid(e) && !e.isArchive() && PropertyValidator.isValid(e.getLinkType())
								&& EnumKendis.BACKLOG_ITEM.getCode().equals(e.getLinkType())) {

							Set<String> artItemIds = new HashSet<>();
							if (PropertyValidator.isValid(linkedItemsMapByArt.get(e.getReleaseTrainId()))) {
								artItemIds = linkedItemsMapByArt.get(e.getReleaseTrainId());
							}
							artItemIds.add(e.getBaseItemId());
							linkedItemsMapByArt.put(e.getReleaseTrainId(), artItemIds);
						}

					});
					if (!linkedItemsMapByArt.isEmpty()) {
						Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();
						Map<String, List<BacklogItem>> childItemsByRt = new HashMap<>();

						for (String key : linkedItemsMapByArt.keySet()) {
							Set<String> itemIds = linkedItemsMapByArt.get(key);
							List<ObjectId> objectItemIds = new ArrayList<>();
							for (String itemId : itemIds) {
								// A base item id that is not valid ObjectId hex throws
								// IllegalArgumentException, which is logged and rethrown below.
								objectItemIds.add(new ObjectId(itemId));
							}
							List<BacklogItem> backlogItems = itemFetchService.findBacklogItemsByItemIdsIn(key,
									objectItemIds);
							List<ObjectId> itemObjectIds = new ArrayList<>();
							for (BacklogItem item : backlogItems) {
								itemObjectIds.add(new ObjectId(item.getId()));
							}
							List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(key,
									itemObjectIds);
							for (BacklogItem child : childrenBacklogItems) {
								childItemsById.put(child.getId(), child);
							}
							backlogItemsByRt.put(key, backlogItems);
						}
						for(String key : backlogItemsByRt.keySet()) {
							if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
								List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
								// Merge into the existing per-train map rather than replace it, so
								// items loaded for earlier key results stay available.
								Map<String, BacklogItem> targetMap = backlogItemsByIdMapForRt.get(key);
								if (targetMap == null) {
									targetMap = new HashMap<>();
									backlogItemsByIdMapForRt.put(key, targetMap);
								}
								for (BacklogItem item : backlogItems) {
									targetMap.put(item.getId(), item);
								}
							}
						}
					}
				}

				if (PropertyValidator.isValid(kr.getLinkedItems())) {
					HashMap<String, Object> okcCals = calculateCompletion(kr, false, null, null, null, null, null);
					krCompletion = (Double) okcCals.get("completion");

					// For items with linked items: store completion for each linked item per
					// release train
					processAndStoreReleaseTrainCompletion(kr, backlogItemsByIdMapForRt, childItemsById,
							completionById);

					// Store the individual completion for each linked item
					storePerLinkedItemCompletion(kr, completionById);
				} else {
					Map<String, Object> completionResponse = calculateLinkedItemCompletion(kr, kr.getCompletionCriteria(),
							backlogItemsByIdMapForRt, childItemsById, false);
					krCompletion = (Double) completionResponse.get("completion");

					extractAndStoreReleaseTrainCompletions(completionResponse, kr, completionById);
				}
			} else if ("Target".equals(krProgressCriteriaById.get(kr.getId()))) {
				Double targetValue = 0.0, progressValue = 0.0, startValue = 0.0;
				if (PropertyValidator.isValid(kr.getFields())) {
					for (Fields krField : okrProgressCriteriaGroupFields) {
						if (krField.getTitle().equals("Target Value")) {
							if (PropertyValidator.isValid(kr.getFields().get(krField.getId()))
									&& PropertyValidator.isValid(kr.getFields().get(krField.getId()))) {
								// Non-numeric text throws NumberFormatException, which is logged
								// and rethrown.
								targetValue = Double.parseDouble(kr.getFields().get(krField.getId()).toString());
							}

						} else if (krField.getTitle().equals("Progress")) {
							if (PropertyValidator.isValid(kr.getFields().get(krField.getId()))
									&& PropertyValidator.isValid(kr.getFields().get(krField.getId()))) {
								progressValue = Double.parseDouble(kr.getFields().get(krField.getId()).toString());
							}
						} else if (krField.getTitle().equals("Start")) {
							if (PropertyValidator.isValid(kr.getFields().get(krField.getId()))
									&& PropertyValidator.isValid(kr.getFields().get(krField.getId()))) {
								startValue = Double.parseDouble(kr.getFields().get(krField.getId()).toString());
							}
						}

					}
				}
				// With start 10, target 50 and progress 30 this gives (30-10)/(50-10)*100 = 50; a
				// falling target (start 100, target 20, progress 60) gives (100-60)/(100-20)*100 =
				// 50. Results are not clamped, so overshoot exceeds 100 and slipping back goes
				// below 0. A target of zero or less leaves completion at 0.0.
				if (!Double.isNaN(targetValue) && !Double.isNaN(progressValue) && targetValue > 0) {
					if (!Double.isNaN(startValue) && !startValue.equals(targetValue)) {
						if (startValue < targetValue) {
							krCompletion = (progressValue - startValue) / (targetValue - startValue) * 100;
						} else {
							krCompletion = (startValue - progressValue) / (startValue - targetValue) * 100;
						}
					} else if (targetValue != 0) {
						krCompletion = (progressValue / targetValue) * 100;
					}
				}
			} else if ("By Objectives".equals(krProgressCriteriaById.get(kr.getId()))) {
				if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
					int totalLinkedObj = 0;
					Double completionTotal = 0.0;
					for (BaseItemLink link : kr.getBaseItemLinks()) {
						if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
								&& PropertyValidator.isValid(link.getLinkType())
								&& link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {

							if (PropertyValidator.isValid(piObjectivesById.get(link.getBaseItemId()))) {
								if (!PropertyValidator.isValid(completionById.get(link.getBaseItemId()))) {
									// An objective met again before its completion is known marks a cycle
									if (objectiveEncountered.getOrDefault(link.getBaseItemId(), false)) {
										completionById.put("error" + kr.getId(), 2.0);
										completionById.put("error" + link.getBaseItemId(), 1.0);
										completionById.put(kr.getId(), 0.0);
										completionById.put(link.getBaseItemId(), 0.0);
										continue;
									}
									objectiveEncountered.put(link.getBaseItemId(), true);
									Double objCompletion = calculateOkrCompletion(
											piObjectivesById.get(link.getBaseItemId()), backlogItemsByIdMapForRt,
											okrProgressCriteriaGroupFields, krProgressCriteriaById, completionById,
											childItemsById, piObjectivesById, objectiveEncountered,
											okrLinkedItemMapByOkrId, 0);

									// If the recursive call flagged this objective, the key result
									// is flagged with 1.0 and the objective does not count toward
									// the average.
									if (PropertyValidator.isValid(completionById.get("error" + link.getBaseItemId()))) {
										completionById.put("error" + kr.getId(), 1.0);
										continue;
									}
									completionTotal = completionTotal + objCompletion;
									// The cache keeps the value rounded to two places (33.3333
									// becomes 33.33), but this key result's total uses the
									// unrounded value.
									completionById.put(link.getBaseItemId(),
											Math.round(objCompletion * 100.0) / 100.0);
								} else {
									completionTotal = completionTotal + completionById.get(link.getBaseItemId());
								}
								totalLinkedObj = totalLinkedObj + 1;
							} else {
								// An objective outside piObjectivesById that was already entered
								// is still treated as a cycle, but it is not counted.
								if (objectiveEncountered.getOrDefault(link.getBaseItemId(), false)) {
									completionById.put("error" + kr.getId(), 2.0);
									completionById.put("error" + link.getBaseItemId(), 1.0);
									completionById.put(kr.getId(), 0.0);
									completionById.put(link.getBaseItemId(), 0.0);
								}
							}
						}
					}
					// Average over the counted objectives only. With none counted, completion
					// stays 0.0.
					if (totalLinkedObj > 0) {
						krCompletion = completionTotal / totalLinkedObj;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		return krCompletion;
	}

	private void processAndStoreReleaseTrainCompletion(BaseItem item,
			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt, Map<String, BacklogItem> childItemsById,
			Map<String, Double> completionById) throws Exception {

		Map<String, Double> releaseTrainCompletions = calculateReleaseTrainSpecificCompletion(item,
				backlogItemsByIdMapForRt, childItemsById, new double[2]);

		// Store completion for each release train separately
		storeReleaseTrainCompletions(releaseTrainCompletions, item.getId(), completionById);
	}

	private void extractAndStoreReleaseTrainCompletions(Map<String, Object> completionResponse, BaseItem item,
			Map<String, Double> completionById) throws Exception {

		// Extract the release train completions map
		@SuppressWarnings("unchecked")
		Map<String, Double> releaseTrainCompletions = (Map<String, Double>) completionResponse
				.get("releaseTrainCompletions");

		// Store completion for each release train separately
		storeReleaseTrainCompletions(releaseTrainCompletions, item.getId(), completionById);
	}

	private void storeReleaseTrainCompletions(Map<String, Double> releaseTrainCompletions, String itemId,
			Map<String, Double> completionById) throws Exception {

		if (PropertyValidator.isValid(releaseTrainCompletions)) {
			for (Map.Entry<String, Double> entry : releaseTrainCompletions.entrySet()) {
				String releaseTrainId = entry.getKey();
				Double rtCompletion = entry.getValue();

				// Store with naming pattern: linkedItemsCompletion_{itemId}_{releaseTrainId}
				String completionKey = "linkedItemsCompletion_" + itemId + "_" + releaseTrainId;
				completionById.put(completionKey, rtCompletion);
			}
		}
	}

	/**
	 * Stores 'linkedItemsCompletion_{ownerId}_{linkedItemId}' for each directly
	 * linked item of {@code owner}.
	 */
	private void storePerLinkedItemCompletion(BaseItem owner, Map<String, Double> completionById) {
		// Nothing is stored without linked items or a completion criteria.
		if (owner == null || !PropertyValidator.isValid(owner.getLinkedItems())) {
			return;
		}
		String criteria = owner.getCompletionCriteria();
		if (!PropertyValidator.isValid(criteria)) {
			return;
		}
		try {
			for (Item item : owner.getLinkedItems()) {
				// Each linked item gets its own sums and visited map, so one item's children do
				// not affect another item's percentage.
				Double[] sum = new Double[] { 0.0, 0.0 };
				java.util.Map<String, Boolean> iterated = new java.util.HashMap<>();

				if (EnumKendis.LINKED_ITEM_STATUS.name().equals(criteria)) {
					// Under linked-item status the item counts itself with weight 1 and no visited
					// map.
					countObjectiveItem(item, 1.0, sum, null);
				} else if (Item.Type.UserStory.name().equals(item.getType())) {
					if (EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(criteria)) {
						countObjectiveItem(item, item.getStoryPoints(), sum, iterated);
					} else {
						countObjectiveItem(item, 1.0, sum, iterated);
					}
				} else if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
					for (Item sub : item.getSubItems()) {
						if (EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(criteria)) {
							countObjectiveItem(sub, sub.getStoryPoints(), sum, iterated);
						} else {
							countObjectiveItem(sub, 1.0, sum, iterated);
						}
					}
				}

				Double pct = KendisUtils.getPercentage(sum[1], sum[0]);
				// When getPercentage returns null, no entry is stored for this item.
				if (pct != null) {
					completionById.put("linkedItemsCompletion_" + owner.getId() + "_" + item.getId(), pct);
				}
			}
		} catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
		}
	}

	private final java.lang.ThreadLocal<Boolean> leafLinkedItemsMode = java.lang.ThreadLocal
			.withInitial(() -> Boolean.FALSE);

	/**
	 * Returns {done, total} over root linked items only. An empty root set gives {0, 0}.
	 */
	private double[] calculateLeafCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,
			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt, boolean estimate) throws Exception {
		List<String> allItemIds = linksForRT.stream().map(BaseItemLink::getBaseItemId).collect(Collectors.toList());
		Map<String, Map<String, Object>> rollupDataByItemId = fetchRollupDataForItems(allItemIds, releaseTrainId);

		// ===== ROOT-ONLY FILTER =====
		Set<String> rootIds = getRootLinkedItemIds(linksForRT, rollupDataByItemId, releaseTrainId);
		List<BaseItemLink> rootLinks = linksForRT.stream().filter(link -> rootIds.contains(link.getBaseItemId()))
				.collect(Collectors.toList());

		if (rootLinks.isEmpty()) {
			return new double[] { 0.0, 0.0 };
		}

		if (estimate) {
			// - Items with child leaves -> per-child rollup
			// (calculateStoryPointsFromLinksUsingChildRollup).
			// - Items without child leaves -> count the item itself with its own story
			// points (1 when unestimated) and its own status.
			List<BaseItemLink> withLeaves = new ArrayList<>();
			List<BaseItemLink> selfLeafLinks = new ArrayList<>();
			for (BaseItemLink link : rootLinks) {
				BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
				if (item == null) {
					continue;
				}
				if (PropertyValidator.isValid(getChildStoryPointsByStatusArray(item, rollupDataByItemId))) {
					withLeaves.add(link);
				} else {
					selfLeafLinks.add(link);
				}
			}

			// The child rollup returns {total, done}, the reverse of this method's {done, total}
			// result, so the indexes here are swapped on purpose.
			double[] sum = calculateStoryPointsFromLinksUsingChildRollup(withLeaves, backlogItemsByIdMapForRt,
					rollupDataByItemId);
			double total = sum[0];
			double done = sum[1];

			for (BaseItemLink link : selfLeafLinks) {
				BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
				if (item == null) {
					continue;
				}
				Status st = item.getStatus();
				String category = null;
				if (PropertyValidator.isValid(st)) {
					if (PropertyValidator.isValid(st.getCategoryMappingByCollectionId())
							&& PropertyValidator.isValid(st.getCategoryMappingByCollectionId().get(releaseTrainId))) {
						// This overwrites the category on the status of the shared backlog item,
						// so later readers of that item see this release train's category.
						st.setCategory(st.getCategoryMappingByCollectionId().get(releaseTrainId));
					}
					category = st.getCategory();
				}
				// Misc is left out of both counts. A missing status or category still counts
				// toward total but never toward done.
				if ("Misc".equals(category)) {
					continue;
				}
				// Unestimated items or items with zero points weigh 1, so an item with 0 points
				// adds 1 to total.
				double sp = item.getStoryPoints() != null && item.getStoryPoints() > 0 ? item.getStoryPoints() : 1.0;
				total += sp;
				if ("Done".equals(category)) {
					done += sp;
				}
			}
			return new double[] { done, total };
		}

		// ===== COUNT-BASED =====
		Set<String> allStatusIds = new HashSet<>();
		// Leaves are keyed by item id, so a repeated link to the same item counts its leaves once,
		// while self-leaf items are counted once per link.
		Map<String, List<Map<String, Object>>> leafCache = new HashMap<>();
		List<BacklogItem> selfLeafItems = new ArrayList<>();

		for (BaseItemLink link : rootLinks) {
			BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
			if (item == null) {
				continue;
			}

			List<Map<String, Object>> leaves = getChildStoryPointsByStatusArray(item, rollupDataByItemId);
			if (PropertyValidator.isValid(leaves)) {
				leafCache.put(item.getId(), leaves);
				for (Map<String, Object> l : leaves) {
					String sid = (String) l.get("status");
					if (PropertyValidator.isValid(sid)) {
						allStatusIds.add(sid);
					}
				}
			} else {
				selfLeafItems.add(item);
			}
		}

		Map<String, Status> allStatusesMap = new HashMap<>();
		if (!allStatusIds.isEmpty()) {
			// One batched lookup covers every leaf status. Ids it does not return leave the
			// category null.
			List<Status> fetched = statusRepository.findProjectedByIdIn(new ArrayList<>(allStatusIds));
			for (Status s : fetched) {
				if (PropertyValidator.isValid(s.getCategoryMappingByCollectionId())
						&& PropertyValidator.isValid(s.getCategoryMappingByCollectionId().get(releaseTrainId))) {
					s.setCategory(s.getCategoryMappingByCollectionId().get(releaseTrainId));
				}
				allStatusesMap.put(s.getId(), s);
			}
		}

		// In count mode each leaf weighs 1 whatever its story points.
		int total = 0, done = 0;
		for (List<Map<String, Object>> leaves : leafCache.values()) {
			for (Map<String, Object> l : leaves) {
				String sid = (String) l.get("status");
				String category = PropertyValidator.isValid(sid) && allStatusesMap.containsKey(sid)
						? allStatusesMap.get(sid).getCategory()
						: null;
				if ("Misc".equals(category)) {
					continue;
				}
				total++;
				if ("Done".equals(category)) {
					done++;
				}
			}
		}
		for (BacklogItem item : selfLeafItems) {
			Status st = item.getStatus();
			String category = null;
			if (PropertyValidator.isValid(st)) {
				if (PropertyValidator.isValid(st.getCategoryMappingByCollectionId())
						&& PropertyValidator.isValid(st.getCategoryMappingByCollectionId().get(releaseTrainId))) {
					st.setCategory(st.getCategoryMappingByCollectionId().get(releaseTrainId));
				}
				category = st.getCategory();
			}
			if ("Misc".equals(category)) {
				continue;
			}
			total++;
			if ("Done".equals(category)) {
				done++;
			}
		}
		return new double[] { done, total };
	}
}
