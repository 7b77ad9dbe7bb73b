package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Override
	public HashMap<String, Object> calculateCompletion(BaseItem obj, boolean isJSON,
			String completionCriteria, Team objectiveTeam, Map<String, Team> teams,
			Map<String, Container> sprints, Map<String, Object> excludedItems) {
		HashMap<String, Object> completionData = new HashMap<String, Object>();

		Double completion = 0d;

		Double doneItems = (double) 0;
		Double totalDoneItems = (double) 0;

		Double doneChildItems = (double) 0;
		Double totalChildItems = (double) 0;
		Double doneStoryPoints = (double) 0;
		Double totalStoryPoints = (double) 0;

		Double doneTeamItems = (double) 0;
		Double totalTeamItems = (double) 0;

		Double doneTeamItemsStoryPoints = (double) 0;
		Double totalTeamItemsStoryPoints = (double) 0;
		
		// rollup counters (By Status: each leaf = 1, By Points: each leaf = points; "Done" counts when item category is Done)
		Double doneRollupLeaves = (double) 0;
		Double totalRollupLeaves = (double) 0;

		// Null when no JSON is wanted, so it must only be touched under isJSON.
		List<Map<String, Object>> linkedItems = (isJSON) ? new ArrayList<Map<String, Object>>() : null;

		// Declare and initialize the Map to keep track of iterated story items
		Map<String, Boolean> iteratedStoriesMap = new HashMap<>();

		// An invalid criteria argument falls back to the objective's own completion criteria.
		if (!PropertyValidator.isValid(completionCriteria)) {
			completionCriteria = obj.getCompletionCriteria();
		}

		if (obj != null && obj.getLinkedItems() != null) {
			for (Item item : obj.getLinkedItems()) {
				if (verifyItemsToExclude(item, excludedItems)) {
					Double[] sum = null;
					Double points = Double.valueOf(0);
					Double subDone = null;
					Double subTotal = null;
					List<Map> subItems = null;
					if (isJSON) {
						subItems = new ArrayList<Map>();
					}
					
					// Handle the ROLLUP modes (By Status / By Points) by aggregating the
					// sub-items of the linked item.
					if (completionCriteria.equals("ROLLUP_BY_STATUS")
							|| completionCriteria.equals("ROLLUP_BY_STORY_POINTS")) {
						boolean rollupByEstimate = completionCriteria
								.equals("ROLLUP_BY_STORY_POINTS");

						if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
							for (Item subItem : item.getSubItems()) {
								// Excluded sub-items are not marked as seen, so they can still be
								// counted if they appear again under another linked item and pass
								// exclusion there.
								if (verifyItemsToExclude(subItem, excludedItems)
										&& !iteratedStoriesMap.containsKey(subItem.getId())) {
									String cat = subItem.getStatus() != null ? subItem.getStatus().getCategory() : null;
									// "Misc" category items are not counted in the rollups
									if (!"Misc".equals(cat)) {
										// By points, a sub-item with no story points adds 0 to
										// both totals; by status, every non-Misc sub-item weighs
										// 1.
										double unit = rollupByEstimate
												? (subItem.getStoryPoints() != null ? subItem.getStoryPoints() : 0d)
												: 1d;
										totalRollupLeaves += unit;
										if ("Done".equals(cat)) {
											doneRollupLeaves += unit;
										}
									}
									iteratedStoriesMap.put(subItem.getId(), true);
								}
							}
						} else {
							// a linked item without sub-items is counted itself
							if (!iteratedStoriesMap.containsKey(item.getId())) {
								String cat = item.getStatus() != null ? item.getStatus().getCategory() : null;
								if (!"Misc".equals(cat)) {
									// A leaf linked item with missing or non-positive points
									// weighs 1, unlike sub-items, so it still affects the ratio;
									// for example 5 Done points plus one unestimated open leaf
									// gives 5 of 6.
									double unit = rollupByEstimate
											? (item.getStoryPoints() != null && item.getStoryPoints() > 0
													? item.getStoryPoints() : 1d)
											: 1d;
									totalRollupLeaves += unit;
									if ("Done".equals(cat)) {
										doneRollupLeaves += unit;
									}
								}
								iteratedStoriesMap.put(item.getId(), true);
							}
						}
					} else if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
						// No seen-map is passed here, so in this mode a linked item listed twice
						// is counted twice.
						sum = new Double[] { (double) 0, (double) 0 };
						countObjectiveItem(item, 1.0d, sum, null);
						if (isJSON) {
							if (!Item.Type.UserStory.name().equals(item.getType()) && item.getSubItems() != null
									&& item.getSubItems().size() > 0) {
								for (Item subItem : item.getSubItems()) {
									if (verifyItemsToExclude(subItem, excludedItems)) {
										if (subItem.getStoryPoints() != null) {
											points += subItem.getStoryPoints();
										}
										subItems.add(subItem.toMap(teams, sprints));
									}
								}
							}

						}
					} else {
						sum = new Double[] { (double) 0, (double) 0 };
						if (Item.Type.UserStory.name().equals(item.getType())) {
							if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name()))
								countObjectiveItem(item, 1.0d, sum, iteratedStoriesMap);
							else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name()))
								countObjectiveItem(item, item.getStoryPoints(), sum, iteratedStoriesMap);
							else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name()))
								countObjectiveItemByTeam(item, 1.0d, sum, objectiveTeam, iteratedStoriesMap);
							else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name()))
								countObjectiveItemByTeam(item, item.getStoryPoints(), sum, objectiveTeam,
										iteratedStoriesMap);
						}
						else if (item.getSubItems() != null && item.getSubItems().size() > 0) {
							sum = new Double[] { (double) 0, (double) 0 };

							for (Item subItem : item.getSubItems()) {
								if (verifyItemsToExclude(subItem, excludedItems)) {
									if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
										countObjectiveItem(subItem, 1.0d, sum, iteratedStoriesMap);
									} else if (completionCriteria
											.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
										countObjectiveItem(subItem, subItem.getStoryPoints(), sum, iteratedStoriesMap);
									} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
										countObjectiveItemByTeam(subItem, 1.0d, sum, objectiveTeam, iteratedStoriesMap);
									} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
										countObjectiveItemByTeam(subItem, subItem.getStoryPoints(), sum, objectiveTeam, iteratedStoriesMap);
									}

									if (isJSON) {
										if (subItem.getStoryPoints() != null) {
											points += subItem.getStoryPoints();
										}
										subItems.add(subItem.toMap(teams, sprints));
									}
								}
							}

							if (isJSON) {
								// The per-item completion uses the raw sub-item counters (sum[0]
								// total, sum[1] done) and is only filled for non-story linked
								// items with sub-items.
								subDone = sum[1];
								subTotal = sum[0];
							}
						}
					}

					// sum stays null in the rollup modes; their totals go to the rollup counters
					// instead.
					if (sum != null) {
						if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
							totalDoneItems += sum[0];
							doneItems += sum[1];
						} else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
							totalChildItems += sum[0];
							doneChildItems += sum[1];
						} else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
							totalStoryPoints += sum[0];
							doneStoryPoints += sum[1];
						} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
							totalTeamItems += sum[0];
							doneTeamItems += sum[1];
						} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
							totalTeamItemsStoryPoints += sum[0];
							doneTeamItemsStoryPoints += sum[1];
						}
					}

					if (isJSON) {
						Map<String, Object> o = (Map<String, Object>) item.toMap(teams, sprints);
						if (subItems != null && subItems.size() > 0) {
							o.put("subItems", subItems);
							o.put("storyPoints", points);
						}
						o.put("completion", KendisUtils.getPercentage(subDone, subTotal));
						linkedItems.add(o);
					}
				}
			}
		}

		if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
			if (totalDoneItems > 0) {
				completion = (doneItems / totalDoneItems) * 100;
				// Adds one ulp before rounding to two decimals so a ratio stored just below a .xx5
				// boundary still rounds up; for example 2 of 3 done gives 66.666… and becomes
				// 66.67, and 1 of 3 gives 33.33.
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		} else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
			if (totalChildItems > 0) {
				completion = (doneChildItems / totalChildItems) * 100;
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		} else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
			if (totalStoryPoints > 0) {
				completion = (doneStoryPoints / totalStoryPoints) * 100;
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
			if (totalTeamItems > 0) {
				completion = (doneTeamItems / totalTeamItems) * 100;
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		} else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
			if (totalTeamItemsStoryPoints > 0) {
				completion = (doneTeamItemsStoryPoints / totalTeamItemsStoryPoints) * 100;
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		} else if (completionCriteria.equals("ROLLUP_BY_STATUS")
				|| completionCriteria.equals("ROLLUP_BY_STORY_POINTS")) {
			if (totalRollupLeaves > 0) {
				completion = (doneRollupLeaves / totalRollupLeaves) * 100;
				completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
			}
		}

		completionData.put("doneItems", doneItems);
		completionData.put("totalDoneItems", totalDoneItems);

		completionData.put("doneChildItems", doneChildItems);
		completionData.put("totalChildItems", totalChildItems);

		completionData.put("doneStoryPoints", doneStoryPoints);
		completionData.put("totalStoryPoints", totalStoryPoints);

		completionData.put("doneTeamItems", doneTeamItems);
		completionData.put("totalTeamItems", totalTeamItems);

		completionData.put("doneTeamItemsStoryPoints", doneTeamItemsStoryPoints);
		completionData.put("totalTeamItemsStoryPoints", totalTeamItemsStoryPoints);

		completionData.put("completion", completion);

		if (isJSON) {
			completionData.put("linkedItems", linkedItems);
		}

		return completionData;
	}
	
	/**
	 * holder[0] collects the total weight and holder[1] the weight of items in the "Done"
	 * category; a null value counts as 0.
	 */
	private void countObjectiveItem(Item item, Double value, Double[] holder, Map<String, Boolean> iteratedStoriesMap) {
		if (holder == null) {
			holder = new Double[] { (double) 0, (double) 0 };
		}

		Double points = Double.valueOf(0);
		if (value != null) {
			points = value;
		}

		// If a map is given and the item has already been counted, skip adding points again
		if (iteratedStoriesMap == null || !iteratedStoriesMap.containsKey(item.getId())) {
			holder[0] += points;
			if (item.getStatus() != null && "Done".equals(item.getStatus().getCategory())) {
				holder[1] += points;
			}

			// Mark the item as counted
			if (iteratedStoriesMap != null) {
				iteratedStoriesMap.put(item.getId(), true);
			}
		}
	}

	/**
	 * Counts the item only when one of its team containers belongs to the given team; when no
	 * valid team is given, every item is counted.
	 */
	private void countObjectiveItemByTeam(Item item, Double value, Double[] holder, Team team, Map<String, Boolean> iteratedStoriesMap) {
		if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
			// With a valid team, an item without team containers is never counted.
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				boolean isTeamStory = false;
				for (int i = 0; i < item.getTeamContainers().size(); i++) {
					isTeamStory = ((TeamContainer) item.getTeamContainers().get(i)).getTeam().getId().equals(team.getId());
					if (isTeamStory)
						break;
				}

				if (isTeamStory) {
					countObjectiveItem(item, value, holder, iteratedStoriesMap);
				}
			}
		} else {
			countObjectiveItem(item, value, holder, iteratedStoriesMap);
		}
	}

	@Override
	public List<HashMap<String,String>> getWeightsListOfObjectiveOrGroup(BaseItem obj, Boolean isItemLinked) {
		List<HashMap<String, String>> okrWeightsList = new ArrayList<>();
		HashMap<String, String> objLinkCardWeight = new HashMap<>();
		for(BaseItemLink link : obj.getBaseItemLinks()) {
			if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
					&& PropertyValidator.isValid(link.getLinkType())
					&& (EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType())
					|| EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())
					|| EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()))) {
				HashMap<String, String> newMap = new HashMap<>();
				newMap.put("baseItemId", link.getBaseItemId());
				newMap.put("weightage", link.getWeightage().toString());
				okrWeightsList.add(newMap);
			}
		}
		if(isItemLinked){
			objLinkCardWeight.put("weightage", obj.getLinkedCardWeights().toString());
			objLinkCardWeight.put("baseItemId", "-1");
			okrWeightsList.add(objLinkCardWeight);
		}
		return okrWeightsList;
	}

	@Override
	public Double calculateValueOfSingleX(List<HashMap<String, String>> weightsList) {
		int sumOfAssignedWeights = 0;
		Double valueOfX = 0.0;
		for (HashMap<String, String> item : weightsList) {
			if (Double.parseDouble(item.get("weightage")) > 0) {
				sumOfAssignedWeights += Double.parseDouble(item.get("weightage"));
			}
		}
		if(sumOfAssignedWeights > 0){
			valueOfX = (100.0/sumOfAssignedWeights);
		}
		return valueOfX;
	}

	@Override
	public Double calculateOkrCompletion(BaseItem okr, boolean isJSON,Double completion, List<HashMap<String, String>> okrWeightList, Map<String, Object> excludeItemsData) {
		Double okrCompletion = 0d;
		Double targetValue = (double) 0;
		Double progressValue = (double) 0;
		Double startValue = (double) 0;
		String progressCriteriaFieldToShow = "";

		List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();
		if (PropertyValidator.isValid(okr.getFields())) {
			for (Fields groupField : okrProgressCriteriaGroupFields) {
				if(groupField.getTitle().equals("Progress Criteria")){
					// The field values are looked up by the id of each group field in the OKR
					// progress-criteria group, matched by title.
					progressCriteriaFieldToShow = (String) okr.getFields().get(groupField.getId());
				}else if(groupField.getTitle().equals("Target Value")){
					if(PropertyValidator.isValid(okr.getFields().get(groupField.getId()))
							&& PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
						targetValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
					 }
				}else if(groupField.getTitle().equals("Progress")){
					if(PropertyValidator.isValid(okr.getFields().get(groupField.getId()))
							&& PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
						progressValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
					}
				}else if(groupField.getTitle().equals("Start")){
					if(PropertyValidator.isValid(okr.getFields().get(groupField.getId()))
							&& PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
						startValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
					}
				}
			}
			if(PropertyValidator.isValid(progressCriteriaFieldToShow)
					&& progressCriteriaFieldToShow.equals("By Objectives")) {
				// The objective's share is weight × unit / 100; with weights 1 and 3 and this
				// objective at 3, the share is 0.75, so a completion of 80 yields 60.
				Double valueOfX = calculateValueOfSingleX(okrWeightList);
				HashMap<String, String> temp = new HashMap<>();
				for (HashMap<String, String> hm : okrWeightList) {
					// If several entries carry this objective's id, the last one wins.
					if (hm.get("baseItemId").equals(okr.getId())) {
						temp = hm;
					}
				}
				if(PropertyValidator.isValid(temp)) {
					// completion scaled by the objective's share of the total weight
					okrCompletion += completion * (Double.parseDouble(temp.get("weightage")) * valueOfX / 100);
				}
				// Nulling the criteria keeps target, progress and start out of lastUpdate for this
				// mode.
				progressCriteriaFieldToShow = null;
			}else if(PropertyValidator.isValid(progressCriteriaFieldToShow)
					&& progressCriteriaFieldToShow.equals("By Items")){
				Double okrCompletionValue = completion;
				okrCompletion = okrCompletionValue;
				progressCriteriaFieldToShow = null;
			}else if(PropertyValidator.isValid(progressCriteriaFieldToShow)
					&& progressCriteriaFieldToShow.equals("Target") &&
					!Double.isNaN(targetValue) && !Double.isNaN(progressValue)){
				// if the start value is not a number or equal to the target value, calculate the % completion for the OKR/KR as a traditional "numeric completion rate"
				if(Double.isNaN(startValue) || startValue.equals(targetValue)){
					// prevent division by zero
					if (targetValue != 0) {
						okrCompletion = (progressValue / targetValue) * 100;
					}
				}
				// Else, calculate % completion by applying formula:
				else if(!Double.isNaN(startValue)) {
					// If the start value is below the target, calculate progress % by (progress - start) / (target - start) * 100
					if(startValue < targetValue){
						// For example, start 10, target 50, progress 30 gives (30 - 10) / (50 -
						// 10) × 100 = 50.
						okrCompletion = ((progressValue - startValue)/(targetValue - startValue))*100;
					}
					// If the start value is above the target, calculate progress % by (start - progress) / (start - target) * 100
					else{
						// For example, start 100, target 20, progress 60 gives (100 - 60) / (100 -
						// 20) × 100 = 50; progress past the target gives more than 100.
						okrCompletion = ((startValue - progressValue)/(startValue - targetValue))*100;
					}
				}
			}
		}

		if (isJSON) {
			// Replaces any earlier lastUpdate map, so only the values from this call remain.
			okr.setLastUpdate(new HashMap<String, Object>());
			okr.getLastUpdate().put("completion", okrCompletion);
			if(progressCriteriaFieldToShow != null){
				okr.getLastUpdate().put("targetValue", targetValue);
				okr.getLastUpdate().put("progress", progressValue);
				// A start of 0 or less is left out of lastUpdate.
				if(startValue != null && startValue > 0){
					okr.getLastUpdate().put("start", startValue);
				}
			}
		}

		// Unlike calculateCompletion, the final two-decimal rounding here has no ulp nudge.
		return Math.round(okrCompletion * 100.0) / 100.0;
	}

	@Override
	public HashMap<String, Object> getAllObjectivesAndKR(HashMap<String, Object> params) {
		HashMap<String, Object> response = new HashMap<>();
		String contextId = null;
        Boolean isMockingMode = false;
		if(params.containsKey("contextId")){
			contextId = params.get("contextId").toString();
		}
		if(params.containsKey("isMockingMode")){
			isMockingMode = (Boolean) params.get("isMockingMode");
		}
        WorkSpace ws = workSpaceRepository.findByIsModuleIsTrueAndModuleType(EnumWorkSpaceType.OBJECTIVES.getValue());
        // A context equal to the objectives module workspace id is mapped to "-1" before the
        // groups are loaded.
        if(PropertyValidator.isValid(ws) && contextId != null && contextId.equals(ws.getId())){
            contextId = "-1";
        }

		if(PropertyValidator.isValid(contextId)){
			// A set, so duplicates collapse according to BaseItem equality; the items are reduced
			// copies holding id, key, title, type, links and status.
			Set<BaseItem> objectivesAndKr = new HashSet<>();
			List<BaseItem> objectiveGroups = getObjectiveGroupsWithoutItems(isMockingMode,contextId);
			for(int i=0;i<objectiveGroups.size();i++) {
				List<BaseItem> objectives = objectiveGroups.get(i).getBaseItemList();
				if (PropertyValidator.isValid(objectives)) {
					for (int j = 0; j < objectives.size(); j++) {
						BaseItem obj = objectives.get(j);
						BaseItem objMin = new BaseItem(obj.getId(),obj.getKey(),obj.getTitle(),obj.getItemType(),obj.getBaseItemLinks(),obj.getStatus());
						// An objective already collected is skipped together with its key results,
						// so key results are gathered only from its first group.
						if(!objectivesAndKr.contains(objMin)) {
							objectivesAndKr.add(objMin);
							List<BaseItem> keyResults = obj.getBaseItemList();
							if (PropertyValidator.isValid(keyResults)) {
								for (int k = 0; k < keyResults.size(); k++) {
									BaseItem kr = keyResults.get(k);
									BaseItem krMin = new BaseItem(kr.getId(),kr.getKey(),kr.getTitle(),kr.getItemType(),kr.getBaseItemLinks(),kr.getStatus());
									objectivesAndKr.add(krMin);
								}
							}
						}
					}
				}
			}
			response.put("objectives", objectivesAndKr);
		}else{
			// Returned when no context id was given or it is not valid; then no "objectives" key
			// is set.
			response.put("error", "Invalid Objective Context");
		}

		return response;
	}

	@Override
	public List<BaseItem> getObjectivesListByOkrBaseItemIds(List<String> okrLinkedObjectivesIds) {
		List<BaseItem> linkedObjectives = baseItemRepository.findByIdIn(okrLinkedObjectivesIds);
		return linkedObjectives;
	}
}
