package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
	private BaseItemRepository baseItemRepository;

	@Autowired
	private RTItemFetchService itemFetchService;


	/**
	 * Results are keyed by item id. "error" + id marks a failed item and "linkedItemsCompletion_"
	 * + id holds an objective's linked-card part. Groups and objectives are rounded to two
	 * decimals.
	 */
	@Override
	public HashMap<String, Double> calculateOkrAndGroupCompletion(List<BaseItem> objectiveGroupList,
			String sessionId, Map<String, BaseItem> piObjectivesById) throws Exception {

		HashMap<String, Double> completionById = new HashMap<>();

		try {

			Map<String, Set<String>> itemIdsByRt = new HashMap<>();
			Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<>();
			Map<String, String> okrProgressCriteriaById = new HashMap<>();

			// Initialize progress criteria fields
			List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

			// Populate progress criteria from PI objectives
			for (Map.Entry<String, BaseItem> piObjEntry : piObjectivesById.entrySet()) {
				BaseItem piObj = piObjEntry.getValue();
				if (PropertyValidator.isValid(piObj.getBaseItemList())) {
					for (BaseItem piObjKeyResult : piObj.getBaseItemList()) {
						String progressCriteriaFieldToShow = "";
						if (PropertyValidator.isValid(piObjKeyResult.getFields())) {
							for (Fields groupField : okrProgressCriteriaGroupFields) {
								if (groupField.getTitle().equals("Progress Criteria")) {
									progressCriteriaFieldToShow = (String) piObjKeyResult.getFields()
											.get(groupField.getId());
									// The field value must be a String, or the cast fails. A
									// missing field stores null for this key result.
									okrProgressCriteriaById.put(piObjKeyResult.getId(), progressCriteriaFieldToShow);
									break;
								}
							}
						}
					}
				}
			}

			// Collect linked items by RT and build OKR-to-item mapping
			for (BaseItem objGrp : objectiveGroupList) {
				if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
					for (BaseItem obj : objGrp.getBaseItemList()) {
						List<String> objLinkedItemIds = new ArrayList<>();

						// Collect OKR linked items
						if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
							for (BaseItemLink link : obj.getBaseItemLinks()) {
								if (PropertyValidator.isValid(link) && !link.isArchive()
										&& "backLogItem".equals(link.getLinkType())) {
									Set<String> itemIds = new HashSet<>();
									if (PropertyValidator.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
										itemIds = itemIdsByRt.get(link.getReleaseTrainId());
									}
									itemIds.add(link.getBaseItemId());
									objLinkedItemIds.add(link.getBaseItemId());
									itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
								}
							}
							// Only objectives with links get an entry. calculateOkrCompletion
							// checks this map to decide whether it must fetch the objective's
							// backlog items itself.
							okrLinkedItemMapByOkrId.put(obj.getId(), objLinkedItemIds);
						}

						// Handle Objective items separately
						if (PropertyValidator.isValid(obj.getBaseItemList())) {
							for (BaseItem kr : obj.getBaseItemList()) {
								String progressCriteriaFieldToShow = "";
								List<String> krLinkedItemIds = new ArrayList<>();

								// Get progress criteria
								if (!kr.getType().contains("Objective") && !(PropertyValidator.isValid(kr.getItemType())
										&& kr.getItemType().getTitle().equals("Objective"))) {
									if (PropertyValidator.isValid(kr.getFields())) {
										for (Fields groupField : okrProgressCriteriaGroupFields) {
											if (groupField.getTitle().equals("Progress Criteria")) {
												progressCriteriaFieldToShow = (String) kr.getFields()
														.get(groupField.getId());
												okrProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
												break;
											}
										}
									}
									// Only key results measured "By Items" contribute linked
									// backlog items.
									if (PropertyValidator.isValid(progressCriteriaFieldToShow)
											&& progressCriteriaFieldToShow.equals("By Items")
											&& PropertyValidator.isValid(kr.getBaseItemLinks())) {
										for (BaseItemLink link : kr.getBaseItemLinks()) {
											if (PropertyValidator.isValid(link) && !link.isArchive()
													&& "backLogItem".equals(link.getLinkType())) {
												if (PropertyValidator.isValid(link) && !link.isArchive()
														&& "backLogItem".equals(link.getLinkType())) {
													Set<String> itemIds = new HashSet<>();
													if (PropertyValidator
															.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
														itemIds = itemIdsByRt.get(link.getReleaseTrainId());
													}
													itemIds.add(link.getBaseItemId());
													// objLinkedItemIds was already stored under the
													// objective's id, so KR items added here also reach
													// that entry. When the objective had no links of its
													// own, nothing was stored and these additions are
													// dropped.
													objLinkedItemIds.add(link.getBaseItemId());
													itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
												}
												krLinkedItemIds.add(link.getBaseItemId());
											}
										}
										okrLinkedItemMapByOkrId.put(kr.getId(), krLinkedItemIds);
									}

								} else {
									if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
										for (BaseItemLink link : kr.getBaseItemLinks()) {
											if (PropertyValidator.isValid(link) && !link.isArchive()
													&& "backLogItem".equals(link.getLinkType())) {
												Set<String> itemIds = new HashSet<>();
												if (PropertyValidator
														.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
													itemIds = itemIdsByRt.get(link.getReleaseTrainId());
												}
												itemIds.add(link.getBaseItemId());
												objLinkedItemIds.add(link.getBaseItemId());
												itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
												krLinkedItemIds.add(link.getBaseItemId());
											}
										}
										okrLinkedItemMapByOkrId.put(kr.getId(), krLinkedItemIds);
									}
								}
							}
						}
					}
				}
			}

			Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();
			Map<String, BacklogItem> childItemsById = new HashMap<>();

			for (String key : itemIdsByRt.keySet()) {
				Set<String> itemIds = itemIdsByRt.get(key);
				List<ObjectId> objectItemIds = new ArrayList<>();
				for (String itemId : itemIds) {
					// Ids must be valid ObjectId hex strings, or the constructor throws.
					objectItemIds.add(new ObjectId(itemId));
				}

				List<BacklogItem> backlogItems = itemFetchService.findBacklogItemsByItemIdsIn(key,
						objectItemIds);
				List<ObjectId> itemObjectIds = new ArrayList<>();
				for (BacklogItem item : backlogItems) {
					// Children are looked up for the items actually found, not for every requested
					// id.
					itemObjectIds.add(new ObjectId(item.getId()));
				}
				List<BacklogItem> childrenBacklogItems = itemFetchService
						.childBacklogItems(key, itemObjectIds);
				for (BacklogItem child : childrenBacklogItems) {
					// Children from all trains share one map keyed by item id.
					childItemsById.put(child.getId(), child);
				}
				backlogItemsByRt.put(key, backlogItems);
			}

			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt = new HashMap<>();

			for (String key : backlogItemsByRt.keySet()) {
				Map<String, BacklogItem> backlogItemMapById = new HashMap<>();
				// Trains whose fetch returned nothing get no entry here.
				if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
					List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
					for (BacklogItem item : backlogItems) {
						backlogItemMapById.put(item.getId(), item);
					}
					backlogItemsByIdMapForRt.put(key, backlogItemMapById);
				}
			}

			// Calculate OKR and group completions
			for (BaseItem objGrp : objectiveGroupList) {
				HashMap<String, Double> objWeights = new HashMap<>();
				// Links without a weight count as 1.0. Objectives without an active group link get
				// no weight at all.
				for (BaseItemLink link : objGrp.getBaseItemLinks()) {
					if (!link.isArchive() && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
						Double w = link.getWeightage();
						objWeights.put(link.getBaseItemId(), w != null ? w.doubleValue() : 1.0);
					}
				}
				Double grpCompletion = 0.0;
				Boolean groupCompletionErrorr = false;
				if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
					// Create an iterator from the entry set
					Iterator<Map.Entry<String, Double>> iterator = objWeights.entrySet().iterator();

					// Iterate through the entries
					while (iterator.hasNext()) {
						Map.Entry<String, Double> entry = iterator.next();
						String key = entry.getKey();
						// Check if the key exists in the objList
						boolean keyExistsInList = objGrp.getBaseItemList().stream()
								.anyMatch(obj -> obj.getId().equals(key));

						// If the key doesn't exist, remove the entry from objWeights
						if (!keyExistsInList) {
							iterator.remove();
						}
					}

					Double valueOfX = calculateValueOfX(objWeights);

					for (BaseItem obj : objGrp.getBaseItemList()) {
						// Each top-level objective starts a fresh map that already holds its own
						// id.
						Map<String, Boolean> objectiveEncountered = new HashMap<>();
						objectiveEncountered.put(obj.getId(), true);

						Double objCompletion = calculateOkrCompletion(obj, backlogItemsByIdMapForRt,
								okrProgressCriteriaGroupFields, okrProgressCriteriaById, completionById,
								childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId, 0);
						// If the recursion flagged this objective, the whole group is marked as
						// failed.
						if (!PropertyValidator.isValid(completionById.get("error" + obj.getId()))) {
							// Two-decimal rounding, e.g. 66.6666 becomes 66.67.
							completionById.put(obj.getId(), (Math.round(objCompletion * 100.0) / 100.0));
							Double objWeight = objWeights.get(obj.getId());
							if (objWeight != null) {
								// Example: completion 80, weight 2 and valueOfX 25 add 80 * 2 * 25
								// / 100 = 40.
								grpCompletion = grpCompletion + (objCompletion * objWeight * valueOfX) / 100.0;
							} else {
								LOGGER.warn(
										"Objective with ID {} is missing weight, excluding from group completion calculation for group {}.",
										obj.getId(), objGrp.getId());
							}
						} else {
							groupCompletionErrorr = true;
						}

					}
				}
				if (groupCompletionErrorr) {
					// A failed group is shown as 0 with a marker value of 1.0.
					completionById.put("error" + objGrp.getId(), 1.0);
					completionById.put(objGrp.getId(), 0.0);
				} else {
					completionById.put(objGrp.getId(), (Math.round(grpCompletion * 100.0) / 100.0));
				}
			}
			return completionById;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Logs the trace, then rethrows the same exception to the caller.
			throw e;
		}
	}

	/**
	 * True when the item has active {@code CHILD_OBJECTIVE} / {@code PARENT_OKR} links and its
	 * {@code baseItemList} is null, or is empty on a nested level, so that the child list should be
	 * loaded from those links.
	 */
	private boolean shouldHydrateOkrChildListFromLinks(BaseItem obj, int nestedOkrDepth) {
		if (obj == null || !PropertyValidator.isValid(obj.getBaseItemLinks())) {
			return false;
		}
		boolean hasChildOkrLinks = obj.getBaseItemLinks().stream()
				.filter(link -> PropertyValidator.isValid(link) && !link.isArchive()
						&& PropertyValidator.isValid(link.getLinkType()))
				.anyMatch(link -> EnumKendis.CHILD_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
						|| EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(link.getLinkType()));
		if (!hasChildOkrLinks) {
			return false;
		}
		List<BaseItem> list = obj.getBaseItemList();
		if (list == null) {
			return true;
		}
		if (list.isEmpty()) {
			// An empty list is loaded from links only on nested levels. At the top level it is
			// kept as given.
			return nestedOkrDepth >= 1;
		}
		return false;
	}

	@Override
	public Double calculateOkrCompletion(BaseItem obj,
			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
			List<Fields> okrProgressCriteriaGroupFields, Map<String, String> krProgressCriteriaById,
			HashMap<String, Double> completionById, Map<String, BacklogItem> childItemsById,
			Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
			Map<String, List<String>> okrLinkedItemMapByOkrId, int nestedOkrDepth) throws Exception {

		// Computes an objective's completion from its directly linked cards and its key results or
		// nested objectives. A value already in completionById is returned as is, so an objective
		// reached through several parents is computed once. This method adds to completionById,
		// childItemsById and backlogItemsByIdMapForRt, and may replace obj's baseItemList.
		Double objCompletion = 0.0;
		try {
			if (PropertyValidator.isValid(completionById)
					&& PropertyValidator.isValid(completionById.get(obj.getId()))) {
				objCompletion = completionById.get(obj.getId());
			} else {
				if (PropertyValidator.isValid(obj)) {
					Double linkedCardsWeights = obj.getLinkedCardWeights();
					Double objLinkedItemsCompletion = 0.0;
					HashMap<String, Double> krWeights = new HashMap<>();
					if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
						for (BaseItemLink link : obj.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && !link.isArchive() && (EnumKendis.CHILD_OBJECTIVE
									.getCode().equals(link.getLinkType())
									|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
								// A null weight is stored as is. Only nested objectives fall back
								// to 1.0 below, so key results need a weight on their link.
								krWeights.put(link.getBaseItemId(), link.getWeightage());
							}
						}
					}

					Map<String, Object> completionResponse = new HashMap<>();
					Boolean isItemLinked = false;

					// This objective's backlog items were not collected up front, so they are
					// fetched here and merged into the shared maps for later lookups.
					if (!PropertyValidator.isValid(okrLinkedItemMapByOkrId.get(obj.getId()))) {
						Map<String, Set<String>> linkedItemsMapByArt = new HashMap<>();
						obj.getBaseItemLinks().forEach(link -> {
							if (PropertyValidator.isValid(link) && !link.isArchive()
									&& PropertyValidator.isValid(link.getLinkType())
									&& EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType())) {
								Set<String> itemIds = new HashSet<>();
								if (PropertyValidator.isValid(linkedItemsMapByArt.get(link.getReleaseTrainId()))) {
									itemIds = linkedItemsMapByArt.get(link.getReleaseTrainId());
								}
								itemIds.add(link.getBaseItemId());
								linkedItemsMapByArt.put(link.getReleaseTrainId(), itemIds);

							}
						});

						if (!linkedItemsMapByArt.isEmpty()) {
							Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();

							for (String key : linkedItemsMapByArt.keySet()) {
								Set<String> itemIds = linkedItemsMapByArt.get(key);
								List<ObjectId> objectItemIds = new ArrayList<>();
								for (String itemId : itemIds) {
									objectItemIds.add(new ObjectId(itemId));
								}

								List<BacklogItem> backlogItems = itemFetchService
										.findBacklogItemsByItemIdsIn(key, objectItemIds);
								List<ObjectId> itemObjectIds = new ArrayList<>();
								for (BacklogItem item : backlogItems) {
									itemObjectIds.add(new ObjectId(item.getId()));
								}
								List<BacklogItem> childrenBacklogItems = itemFetchService
										.childBacklogItems(key, itemObjectIds);
								for (BacklogItem child : childrenBacklogItems) {
									childItemsById.put(child.getId(), child);
								}
								backlogItemsByRt.put(key, backlogItems);
							}

							for (String key : backlogItemsByRt.keySet()) {
								if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
									List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
									// Merge into the train's existing map instead of replacing it,
									// so items loaded in the first pass stay available.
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

					// Linked items completion for the OKR's direct linked cards
					if (PropertyValidator.isValid(obj.getLinkedItems())) {
						// Direct linked cards take precedence. The completion-criteria path runs
						// only when there are none.
						HashMap<String, Object> okcCals = calculateCompletion(
								obj, false, null, null, null, null, null);
						objLinkedItemsCompletion = (Double) okcCals.get("completion");
						isItemLinked = true;

// Process ART Completion
						processAndStoreReleaseTrainCompletion(obj, backlogItemsByIdMapForRt, childItemsById, completionById);

// Process Per-Item Completion
						storePerLinkedItemCompletion(obj, completionById);

					} else {
						completionResponse = calculateLinkedItemCompletion(
								obj, obj.getCompletionCriteria(), backlogItemsByIdMapForRt, childItemsById, false);
						objLinkedItemsCompletion = (Double) completionResponse.get("completion");
						isItemLinked = (Boolean) completionResponse.get("isItemLinked");
						// Extract release trains that have linked items
						extractAndStoreReleaseTrainCompletions(completionResponse, obj, completionById);
					}
					LOGGER.debug("[PROGRESS-DEBUG] obj key={} linkedItems={} objLinkedItemsCompletion={} isItemLinked={} completionCriteria={} backlogItemsByIdMapForRt.size={}",
							obj.getKey(),
							obj.getLinkedItems() != null ? obj.getLinkedItems().size() : "null",
							objLinkedItemsCompletion,
							isItemLinked,
							obj.getCompletionCriteria(),
							backlogItemsByIdMapForRt != null ? backlogItemsByIdMapForRt.size() : "null");
					// Store the linked items completion under a key prefixed with the OKR id
					completionById.put("linkedItemsCompletion_" + obj.getId(), objLinkedItemsCompletion);

					// Add linked items to krWeights for weight synchronization
					if (PropertyValidator.isValid(isItemLinked) && isItemLinked) {
						// The pseudo key "linkedItems" lets the directly linked cards share the
						// weight scaling with the key results. It is kept by the pruning step
						// below.
						krWeights.put("linkedItems", obj.getLinkedCardWeights());
					}

					if (shouldHydrateOkrChildListFromLinks(obj, nestedOkrDepth)) {
						List<String> linkedKrIds = obj.getBaseItemLinks().stream()
								.filter(link -> PropertyValidator.isValid(link.getLinkType())
										&& (EnumKendis.CHILD_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
												|| EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(link.getLinkType())))
								.map(BaseItemLink::getBaseItemId)
								.collect(Collectors.toList());

						// The fetched children replace obj's list on the object itself, so callers
						// holding obj see the loaded list afterwards.
						List<BaseItem> linkedOKRs = baseItemRepository.findByIdIn(linkedKrIds);
						obj.setBaseItemList(linkedOKRs);
					}

					// Stays 100.0 when the objective has no children.
					Double krValueOfX = 100.0;
					if (PropertyValidator.isValid(obj.getBaseItemList())) {
// Create an iterator from the entry set
						Iterator<Map.Entry<String, Double>> iterator = krWeights.entrySet().iterator();
// Iterate through the entries
						while (iterator.hasNext()) {
							Map.Entry<String, Double> entry = iterator.next();
							String key = entry.getKey();
// Check if the key exists in the objList or is "linkedItems"
							boolean keyExistsInList = obj.getBaseItemList().stream()
									.anyMatch(kr -> kr.getId().equals(key) || "linkedItems".equals(key));
// If the key doesn't exist, remove the entry from krWeights
							if (!keyExistsInList) {
								iterator.remove(); }}
						krValueOfX = calculateValueOfX(krWeights); }


// Multiply Linked Items Completion by Linked Cards Weights
					if (PropertyValidator.isValid(isItemLinked) && isItemLinked) {
// Check if OKR has children (other KRs linked)
						boolean hasChildren = PropertyValidator.isValid(obj.getBaseItemList()) &&
								!obj.getBaseItemList().isEmpty();

						// With children, linked cards count as one weighted part, e.g. 50 * 2 * 20
						// / 100 = 20. Without children, they are the whole progress.
						if (hasChildren) {
// OKR has children KRs: Apply weight to linked items completion
							objLinkedItemsCompletion = (objLinkedItemsCompletion * linkedCardsWeights * krValueOfX) / 100.0;
						}
// If OKR has NO children: Linked items completion appears directly as OKR progress (no weight multiplication)

						objCompletion = objCompletion + objLinkedItemsCompletion;
					}

					if (PropertyValidator.isValid(obj.getBaseItemList())) {
						for (BaseItem kr : obj.getBaseItemList()) {

							Double krCompletion = 0.0;
							// Key result or nested objective completion
							if (!kr.getType().contains("Objective") && !(PropertyValidator.isValid(kr.getItemType())
									&& kr.getItemType().getTitle().equals("Objective"))) {
								krCompletion = calculateKrCompletion(kr, backlogItemsByIdMapForRt,
										okrProgressCriteriaGroupFields, krProgressCriteriaById, completionById,
										childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId);
								// Stored unrounded first, so the value is visible during later
								// recursion. It is overwritten with the rounded value below.
								completionById.put(kr.getId(), krCompletion);
							} else {
								BaseItem kr2 = null;
								// Prefer the PI objective copy when one exists for this id.
								if (PropertyValidator.isValid(piObjectivesById.get(kr.getId()))) {
									kr2 = piObjectivesById.get(kr.getId());
								} else {
									kr2 = kr;
								}
								krCompletion = calculateOkrCompletion(kr2, backlogItemsByIdMapForRt,
										okrProgressCriteriaGroupFields, krProgressCriteriaById, completionById,
										childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId, nestedOkrDepth + 1);
								completionById.put(kr.getId(), krCompletion);
							}

							if (!PropertyValidator.isValid(completionById.get("error" + kr.getId()))) {
								Double krWeight = krWeights.get(kr.getId());
								if (kr.getType().contains("Objective") || (PropertyValidator.isValid(kr.getItemType())
										&& kr.getItemType().getTitle().equals("Objective"))) {
									krWeight = PropertyValidator.isValid(krWeight) ? krWeight : 1.0;
								}
								objCompletion = objCompletion + (krCompletion * krWeight * krValueOfX) / 100.0;
								completionById.put(kr.getId(), (Math.round(krCompletion * 100.0) / 100.0));
							} else {
								// A failing child marks this objective with an error and shows it
								// as 0. The loop still runs, and the caller reads the marker
								// instead of the returned value.
								completionById.put("error" + obj.getId(), 1.0);
								completionById.put(obj.getId(), 0.0);
							}
						}
					}
				}
			}
			return objCompletion;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

}
