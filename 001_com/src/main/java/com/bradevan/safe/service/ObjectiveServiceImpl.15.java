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

/**
 * Computes weighted completion of objective groups, objectives and key results from linked backlog
 * items.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private RTItemFetchService itemFetchService;

	
	/**
	 * Calculates the completion of each objective group and of its objectives.
	 *
	 * @param objectiveGroupList
	 * @param sessionId
	 * @param piObjectivesById
	 * @return completion by item id
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Double> calculateOkrAndGroupCompletion(List<BaseItem> objectiveGroupList, String sessionId,
			Map<String, BaseItem> piObjectivesById) throws Exception {

		// Holds completions by item id and also marker keys "error" + id and
		// "linkedItemsCompletion_" + id.
		HashMap<String, Double> completionById = new HashMap<>();
		try {

			Map<String, Set<String>> itemIdsByRt = new HashMap<>();

			Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<>();

			Map<String, String> okrProgressCriteriaById = new HashMap<>();
			List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

			// First pass records the Progress Criteria value of each PI objective's key results.
			for (Map.Entry<String, BaseItem> piObjEntry : piObjectivesById.entrySet()) {
				BaseItem piObj = piObjEntry.getValue();
				if (PropertyValidator.isValid(piObj.getBaseItemList())) {
					for (BaseItem piObjKeyResult : piObj.getBaseItemList()) {
						String progressCriteriaFieldToShow = "";
						if (PropertyValidator.isValid(piObjKeyResult.getFields())) {
							for (Fields groupField : okrProgressCriteriaGroupFields) {
								// Only the first field titled "Progress Criteria" is read.
								if (groupField.getTitle().equals("Progress Criteria")) {
									progressCriteriaFieldToShow = (String) piObjKeyResult.getFields()
											.get(groupField.getId());
									okrProgressCriteriaById.put(piObjKeyResult.getId(), progressCriteriaFieldToShow);
									break;
								}
							}

						}
					}
				}
			}

			// Second pass groups linked backlog item ids by release train, so each train is
			// fetched with one item query and one child query.
			for (BaseItem objGrp : objectiveGroupList) {
				if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
					for (BaseItem obj : objGrp.getBaseItemList()) {

						List<String> objLinkedItemIds = new ArrayList<>();

						if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
							for (BaseItemLink link : obj.getBaseItemLinks()) {
								if (PropertyValidator.isValid(link) && !link.isArchive()
										&& "backLogItem".equals(link.getLinkType())) {
									Set<String> itemIds = new HashSet<>();
									// Reuse the train's existing set; the set removes ids that are
									// linked more than once.
									if (PropertyValidator.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
										itemIds = itemIdsByRt.get(link.getReleaseTrainId());
									}
									itemIds.add(link.getBaseItemId());
									objLinkedItemIds.add(link.getBaseItemId());
									itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
								}
							}

							// The list is stored only when the objective has links; key result
							// item ids added to objLinkedItemIds later still show up in this entry
							// because the same list object is stored.
							okrLinkedItemMapByOkrId.put(obj.getId(), objLinkedItemIds);
						}

						if (PropertyValidator.isValid(obj.getBaseItemList())) {
							for (BaseItem kr : obj.getBaseItemList()) {
								String progressCriteriaFieldToShow = "";
								List<String> krLinkedItemIds = new ArrayList<>();
								// A child typed as an Objective is a nested objective, and all its
								// backlog links are collected whatever its progress criteria.
								if (kr.getType().contains("Objective") || (PropertyValidator.isValid(kr.getItemType())
										&& kr.getItemType().getTitle().equals("Objective"))) {
									if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
										for (BaseItemLink link : kr.getBaseItemLinks()) {
											if (PropertyValidator.isValid(link) && !link.isArchive()
													&& "backLogItem".equals(link.getLinkType())) {
												Set<String> itemIds = new HashSet<>();
												if (PropertyValidator.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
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
								} else {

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

									// A key result's links count only when its Progress Criteria
									// is "By Items"; other criteria add nothing to the fetch.
									if (PropertyValidator.isValid(progressCriteriaFieldToShow)
											&& progressCriteriaFieldToShow.equals("By Items")) {

										if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
											for (BaseItemLink link : kr.getBaseItemLinks()) {
												if (PropertyValidator.isValid(link) && !link.isArchive()
														&& "backLogItem".equals(link.getLinkType())) {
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
			}

			Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();
			Map<String, BacklogItem> childItemsById = new HashMap<>();

			for (String key : itemIdsByRt.keySet()) {
				Set<String> itemIds = itemIdsByRt.get(key);

				List<ObjectId> objectItemIds = new ArrayList<>();
				for (String itemId : itemIds) {
					// A string that is not a valid ObjectId hex id throws here; the exception is
					// logged and rethrown.
					objectItemIds.add(new ObjectId(itemId));
				}

				List<BacklogItem> backlogItems = itemFetchService.findBacklogItemsByItemIdsIn(key, objectItemIds);

				List<ObjectId> itemObjectIds = new ArrayList<>();
				for (BacklogItem item : backlogItems) {
					itemObjectIds.add(new ObjectId(item.getId()));
				}

				List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(key, itemObjectIds);

				for (BacklogItem child : childrenBacklogItems) {
					// Children from all trains share one map keyed by item id.
					childItemsById.put(child.getId(), child);
				}

				backlogItemsByRt.put(key, backlogItems);
			}

			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt = new HashMap<>();

			for (String key : backlogItemsByRt.keySet()) {
				Map<String, BacklogItem> backlogItemMapById = new HashMap<>();

				// Trains whose fetch returned no items get no entry.
				if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
					List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
					for (BacklogItem item : backlogItems) {
						backlogItemMapById.put(item.getId(), item);
					}

					backlogItemsByIdMapForRt.put(key, backlogItemMapById);
				}
			}

			for (BaseItem objGrp : objectiveGroupList) {
				HashMap<String, Double> objWeights = new HashMap<>();
				// Calculate weight of each objective
				for (BaseItemLink link : objGrp.getBaseItemLinks()) {
					if (!link.isArchive()
							&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
						objWeights.put(link.getBaseItemId(), link.getWeightage());
					}
				}

				Double grpCompletion = 0d;
				Boolean groupCompletionErrorr = false;

				if(PropertyValidator.isValid(objGrp.getBaseItemList())){
				// Weights of objectives not in the group's list are dropped, so calculateValueOfX
				// sees only the objectives that are scored.
				Iterator<Map.Entry<String, Double>> iterator = objWeights.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Double> entry = iterator.next();
					String key = entry.getKey();
					// Check if the key exists in the group's objectives
					boolean keyExistsInList = objGrp.getBaseItemList().stream()
							.anyMatch(obj -> obj.getId().equals(key));
					if (!keyExistsInList) {
						// Remove the entry if the key doesn't exist in the group's objectives
						iterator.remove();
					}
				}

				Double valueOfX = calculateValueOfX(objWeights);

					for (BaseItem obj : objGrp.getBaseItemList()) {
						// Each top-level objective starts its own encountered map, seeded with its
						// own id.
						Map<String, Boolean> objectiveEncountered = new HashMap<>();
						objectiveEncountered.put(obj.getId(), true);
						Double objCompletion = calculateOkrCompletion(obj, backlogItemsByIdMapForRt,
								okrProgressCriteriaGroupFields,
								okrProgressCriteriaById, completionById, childItemsById, piObjectivesById,
								objectiveEncountered, okrLinkedItemMapByOkrId);
						// An objective flagged with an error is left out of the group sum and puts
						// the whole group into error.
						if (!PropertyValidator.isValid(completionById.get("error" + obj.getId()))) {
							// Stored to two decimals; for example, 66.6667 becomes 66.67.
							completionById.put(obj.getId(), Math.round(objCompletion * 100.0) / 100.0);
							// Add the objective's weighted completion to the group completion
	
							Double objWeight = objWeights.get(obj.getId());
							// Uses the unrounded completion; for example, 80 × 50 × 1 / 100 adds
							// 40.
							grpCompletion += (objCompletion * objWeight * valueOfX) / 100;
	
						} else {
							groupCompletionErrorr = true;
						}
					}
				}
				// A group in error is reported as 0 with "error" + groupId set to 1.
				if (groupCompletionErrorr) {
					completionById.put("error" + objGrp.getId(), 1d);
					completionById.put(objGrp.getId(), 0d);
				} else {
					completionById.put(objGrp.getId(), Math.round(grpCompletion * 100.0) / 100.0);
				}

			}

			return completionById;

		} catch (Exception e) {
			// Logs the trace and rethrows so the caller still sees the failure.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	

	/**
	 * Completion of one objective, from its linked items and its key results or nested objectives,
	 * each scaled by link weight; it recurses into nested objectives and writes child results into
	 * completionById.
	 */
	@Override
	public Double calculateOkrCompletion(BaseItem obj, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
			List<Fields> okrProgressCriteriaGroupFields, Map<String, String> krProgressCriteriaById,
			HashMap<String, Double> completionById, Map<String, BacklogItem> childItemsById,
			Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
			Map<String, List<String>> okrLinkedItemMapByOkrId) throws Exception {

		Double objCompletion = 0D;
		try {
			// A value already in completionById is returned unchanged, so an objective reached
			// again through another parent is not recomputed and its fetches are not repeated.
			if (PropertyValidator.isValid(completionById) && PropertyValidator.isValid(completionById.get(obj.getId()))) {
				objCompletion = completionById.get(obj.getId());
			} else if (PropertyValidator.isValid(obj)) {
				Double linkedCardsWeights = obj.getLinkedCardWeights();
				Double objLinkedItemsCompletion = 0D;
				HashMap<String, Double> krWeights = new HashMap<>();

				if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
					for (BaseItemLink link : obj.getBaseItemLinks()) {
						// Only non-archived child objective and parent OKR links carry key result
						// weights.
						if (!link.isArchive() && (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
								|| EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
							krWeights.put(link.getBaseItemId(), link.getWeightage());
						}
					}
				}

				Map<String, Object> completionResponse = new HashMap<String, Object>();
				Boolean isItemLinked = false;

				// Without a precomputed item list, the objective's own backlog links are fetched
				// here, and the results are added to the caller's backlogItemsByIdMapForRt and
				// childItemsById maps.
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
					// To fetch backlog items and their children by release train id
					if (!linkedItemsMapByArt.isEmpty()) {
						Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();
						Map<String, BacklogItem> childItemsByItemId = new HashMap<>();
						for (String key : linkedItemsMapByArt.keySet()) {
							Set<String> itemIds = linkedItemsMapByArt.get(key);

							List<ObjectId> objectItemIds = new ArrayList<>();
							for (String itemId : itemIds) {
								objectItemIds.add(new ObjectId(itemId));
							}

							List<BacklogItem> backlogItems = itemFetchService.findBacklogItemsByItemIdsIn(key, objectItemIds);

							List<ObjectId> itemObjectIds = new ArrayList<>();
							for (BacklogItem item : backlogItems) {
								itemObjectIds.add(new ObjectId(item.getId()));
							}

							List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(key, itemObjectIds);

							for (BacklogItem child : childrenBacklogItems) {
								childItemsById.put(child.getId(), child);
							}

							backlogItemsByRt.put(key, backlogItems);
						}

						for (String key : backlogItemsByRt.keySet()) {
							Map<String, BacklogItem> backlogItemMapById = new HashMap<>();

							if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
								List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
								for (BacklogItem item : backlogItems) {
									backlogItemMapById.put(item.getId(), item);
								}

								backlogItemsByIdMapForRt.put(key, backlogItemMapById);
							}
						}
					}
				}

				// Items carried on the objective itself take precedence over backlog items fetched
				// by link.
				if (PropertyValidator.isValid(obj.getLinkedItems())) {
					HashMap<String, Object> okcCals = calculateCompletion(obj, false, null, null, null, null, null);
					objLinkedItemsCompletion = (Double) okcCals.get("completion");
					isItemLinked = true;
				} else {
					completionResponse = calculateLinkedItemCompletion(obj, obj.getCompletionCriteria(), backlogItemsByIdMapForRt, childItemsById, false);
					objLinkedItemsCompletion = (Double) completionResponse.get("completion");
					isItemLinked = (Boolean) completionResponse.get("isItemLinked");
				}
				
				// Raw linked-item completion, stored before weighting under a
				// "linkedItemsCompletion_" key.
				completionById.put("linkedItemsCompletion_" + obj.getId(), objLinkedItemsCompletion);

				if (PropertyValidator.isValid(isItemLinked) && isItemLinked) {
					// Directly linked items take part in weight scaling under the pseudo-key
					// "linkedItems".
					krWeights.put("linkedItems", obj.getLinkedCardWeights());
				}

				// set objective Okrs from baseItemLink
				if (!PropertyValidator.isValid(obj.getBaseItemList())
						&& PropertyValidator.isValid(obj.getBaseItemLinks())) {

					// Filter linked okrIds from baseItemLink
					List<String> linkedKrIds = obj.getBaseItemLinks().stream()
							.filter(link -> PropertyValidator.isValid(link.getLinkType())
									&& (EnumKendis.CHILD_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
											|| EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(link.getLinkType())))
							.map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

					// linked okrs
					List<BaseItem> linkedOKRs = baseItemRepository.findByIdIn(linkedKrIds);
					// The loaded key results are set on obj, so this call changes the passed
					// objective and later calls see the list.
					obj.setBaseItemList(linkedOKRs);
				}

				// Calculate completion of OKR ( based on Objective Link)
				Double krValueOfX = 100.00D;

				if (PropertyValidator.isValid(obj.getBaseItemList())) {

					Iterator<Map.Entry<String, Double>> iterator = krWeights.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Double> entry = iterator.next();
						String key = entry.getKey();
						// Check if the key exists in the objective's key results
						boolean keyExistsInList = obj.getBaseItemList().stream()
								.anyMatch(kr ->  kr.getId().equals(key) || "linkedItems".equals(key));
						if (!keyExistsInList) {
							// Remove the entry if the key doesn't exist in the objective's key results
							iterator.remove();
						}
					}

					krValueOfX = calculateValueOfX(krWeights);
				}

				if (PropertyValidator.isValid(isItemLinked) && isItemLinked) {
					// Weighted share of directly linked items; for example, 60 × 30 × 2 / 100 =
					// 36.
					objLinkedItemsCompletion = (objLinkedItemsCompletion * linkedCardsWeights * krValueOfX) / 100;
					objCompletion +=  objLinkedItemsCompletion;
				}

				if (PropertyValidator.isValid(obj.getBaseItemList())) {
					for (BaseItem kr : obj.getBaseItemList()) {
						// calculate KR's completion
						Double krCompletion = 0D;
						if (kr.getType().contains("Objective") || (PropertyValidator.isValid(kr.getItemType())
								&& kr.getItemType().getTitle().equals("Objective"))) {
							BaseItem kr2 = null;
							// The PI objective version is preferred when one exists for this id.
							if (PropertyValidator.isValid(piObjectivesById.get(kr.getId()))) {
								kr2 = piObjectivesById.get(kr.getId());
							} else {
								kr2 = kr;
							}

							krCompletion = calculateOkrCompletion(kr2, backlogItemsByIdMapForRt,
									okrProgressCriteriaGroupFields, krProgressCriteriaById, completionById,
									childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId);
							// Stored unrounded here and rounded below only when the child has no
							// error.
							completionById.put(kr.getId(), krCompletion);
						} else {

							krCompletion = calculateKrCompletion(kr, backlogItemsByIdMapForRt,
									okrProgressCriteriaGroupFields, krProgressCriteriaById, completionById,
									childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId);
							completionById.put(kr.getId(), krCompletion);
						}

						if (!PropertyValidator.isValid(completionById.get("error" + kr.getId()))) {

							Double krWeight = krWeights.get(kr.getId());
							if (kr.getType().contains("Objective") || (PropertyValidator.isValid(kr.getItemType())
									&& kr.getItemType().getTitle().equals("Objective"))) {
								// A nested objective with no weighted link counts with weight 1.
								krWeight = PropertyValidator.isValid(krWeight) ? krWeight : 1;
							}

							objCompletion += krCompletion * krWeight * krValueOfX / 100;

							completionById.put(kr.getId(), Math.round(krCompletion * 100.0) / 100.0);
						} else {
							// A child flagged with an error marks this objective with "error" + id
							// and stores 0 for it; the partial sum is still returned, but callers
							// check the error key and drop it.
							completionById.put("error" + obj.getId(), 1d);
							completionById.put(obj.getId(), 0D);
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
