package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	
	@Autowired
	private RTItemFetchService itemFetchService;

	/**
	 * Works out one key result's completion from its progress criterion ("By Items", "Target" or
	 * "By Objectives"); any other criterion gives 0.0. The maps passed in are shared across the
	 * whole computation and are filled here: the criterion cache, the loaded items per release
	 * train, the children by id, the completions and the encountered objectives.
	 */
	private Double calculateKrCompletion(BaseItem kr, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
			List<Fields> okrProgressCriteriaGroupFields,
			Map<String, String> krProgressCriteriaById, HashMap<String, Double> completionById,
			Map<String, BacklogItem> childItemsById,
			Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
			Map<String, List<String>> okrLinkedItemMapByOkrId) throws Exception{
		Double krCompletion = 0.0;
		try {
						
			// validate okr progress criteria in progress map, if not present put
			// the value
			if(!PropertyValidator.isValid(krProgressCriteriaById.get(kr.getId()))) {
				if(PropertyValidator.isValid(kr.getFields())) {
					for(Fields groupField : okrProgressCriteriaGroupFields) {				
						if(groupField.getTitle().equals("Progress Criteria")){
							String progressCriteriaFieldToShow = 
									(String) kr.getFields().get(groupField.getId());
							krProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
							break;
						}										
					}
				}
			}		
	
			if("By Items".equals(krProgressCriteriaById.get(kr.getId()))) {
				
				// Load the linked backlog items and their children, grouped by release train,
				// when no linked item entry exists for this key result
				if(!PropertyValidator.isValid(okrLinkedItemMapByOkrId.get(kr.getId()))) {
					Map<String, Set<String>> linkedItemsMapByArt = new HashMap<String, Set<String>>();
				
					//Map all linked item by its art key
					kr.getBaseItemLinks().forEach(link -> {
						if(PropertyValidator.isValid(link) && !link.isArchive()) {
							if(PropertyValidator.isValid(link.getLinkType()) && 
									EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType())) {
								Set<String> itemIds = new HashSet<String>();
								// Ids are grouped per release train in a set, so a backlog item
								// linked twice is fetched once.
								if(PropertyValidator.isValid(linkedItemsMapByArt.get(link.getReleaseTrainId()))) {
									itemIds = linkedItemsMapByArt.get(link.getReleaseTrainId());
								}
							
								itemIds.add(link.getBaseItemId());
								linkedItemsMapByArt.put(link.getReleaseTrainId(), itemIds);

							}
						}
					});
				
					//fetch all linked items
					if(!linkedItemsMapByArt.isEmpty()) {
						Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<String, List<BacklogItem>>();
						Map<String, List<BacklogItem>> childBacklogItemsByRt = new HashMap<String, List<BacklogItem>>();
					
						for(String key : linkedItemsMapByArt.keySet()) {
							Set<String> itemIds = linkedItemsMapByArt.get(key);
							List<ObjectId> objectItemIds = new ArrayList<ObjectId>(); 
						
							for(String itemId : itemIds) {
								// ObjectId rejects an id that is not a 24-digit hex string with
								// IllegalArgumentException.
								objectItemIds.add(new ObjectId(itemId)); 
							}
						

							List<BacklogItem> backlogItems = 
									itemFetchService.findBacklogItemsByItemIdsIn(key, objectItemIds);
						
							List<ObjectId> itemObjectIds = new ArrayList<ObjectId>(); 
							for(BacklogItem item: backlogItems) {
								itemObjectIds.add(new ObjectId(item.getId()));															
							}
						
							List<BacklogItem> childrenBacklogItems = 
									itemFetchService.childBacklogItems(key, itemObjectIds);
						
							for(BacklogItem child : childrenBacklogItems) {
								// Children from every release train share one map keyed by id
								// alone.
								childItemsById.put(child.getId(), child);
							}
							backlogItemsByRt.put(key, backlogItems);
						}
					
						for(String key : backlogItemsByRt.keySet()) {
							Map<String,BacklogItem> backlogItemMapById = new HashMap<String, BacklogItem>();
							if(PropertyValidator.isValid(backlogItemsByRt.get(key))) {
								List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
								for(BacklogItem item : backlogItems) {
									backlogItemMapById.put(item.getId(), item);
								}							
								// An existing map for the same release train is replaced, not
								// merged.
								backlogItemsByIdMapForRt.put(key, backlogItemMapById);	
							}
						}		
					}	
				}

				if(PropertyValidator.isValid(kr.getLinkedItems())) {
					HashMap<String, Object> okcCals = 
							calculateCompletion(kr, false, null, null, null, null, null);
					krCompletion = (Double) okcCals.get("completion");
				}else {
					Map<String, Object> completionResponse = 
							calculateLinkedItemCompletion(kr, 
									kr.getCompletionCriteria(), 
									backlogItemsByIdMapForRt, 
									childItemsById,
									false);
					krCompletion = (Double) completionResponse.get("completion");
				}
			}
										
		
			else if("Target".equals(krProgressCriteriaById.get(kr.getId()))) {
		
				Double targetValue = 0.0;
				Double progressValue = 0.0;
				Double startValue = 0.0;
			
				if(PropertyValidator.isValid(kr.getFields())) {
					for(Fields groupField : okrProgressCriteriaGroupFields) {						
						if(groupField.getTitle().equals("Target Value")) {
							if(PropertyValidator.isValid(kr.getFields().get(groupField.getId())) && 
									PropertyValidator.isValid(kr.getFields().get(groupField.getId()))) {
								// A missing field keeps the 0.0 default. A value that is not
								// numeric throws NumberFormatException, which is logged and
								// rethrown below.
								targetValue = Double.parseDouble(kr.getFields().get(groupField.getId()).toString());
							}
						}else if(groupField.getTitle().equals("Progress")) {
							if(PropertyValidator.isValid(kr.getFields().get(groupField.getId())) && 
									PropertyValidator.isValid(kr.getFields().get(groupField.getId()))) {
								progressValue = Double.parseDouble(kr.getFields().get(groupField.getId()).toString());
							}
						}else if(groupField.getTitle().equals("Start")) {
							if(PropertyValidator.isValid(kr.getFields().get(groupField.getId())) && 
									PropertyValidator.isValid(kr.getFields().get(groupField.getId()))) {
								startValue = Double.parseDouble(kr.getFields().get(groupField.getId()).toString());
							}
						}
					}
				}
			
				// Only a positive target produces a value; zero or negative targets leave
				// completion at 0.0.
				if(!Double.isNaN(targetValue) && !Double.isNaN(progressValue) && 
						targetValue > 0) {
				
					// The range runs from start to target in either direction. Rising: start 20,
					// target 100, progress 60 gives 40/80*100 = 50. Falling: start 100, target 20,
					// progress 60 gives 40/80*100 = 50. The result is not clamped, so progress
					// beyond the target gives more than 100 and progress behind the start gives a
					// negative value.
					if(!Double.isNaN(startValue) && !startValue.equals(targetValue)) {
						if(!Double.isNaN(startValue)) {
							if(startValue < targetValue) {
								krCompletion = ((progressValue - startValue)/
										(targetValue - startValue)) * 100;
							}else {
								krCompletion = ((startValue - progressValue)/
										(startValue - targetValue)) * 100;
							}
						}
					}else {
						if(targetValue != 0) {
							krCompletion = (progressValue / targetValue) * 100;
						}
					}
				}
			}
			
			else if("By Objectives".equals(krProgressCriteriaById.get(kr.getId()))) {							
				if(PropertyValidator.isValid(kr.getBaseItemLinks())) {
					int totalLinkedObj = 0;
					Double completionTotal = 0.0;
					for(BaseItemLink link : kr.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link.getBaseItemId()) && 
							!link.isArchive() && 
							PropertyValidator.isValid(link.getLinkType()) &&
							link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
							
								if(PropertyValidator.isValid(piObjectivesById.get(link.getBaseItemId()))) {								
									
									if(!PropertyValidator.isValid(completionById.get(link.getBaseItemId()))) {
										// An objective already marked as encountered but with no
										// completion yet is still being computed further up this
										// recursion, so the parent links form a cycle. Both sides
										// get an error marker (2.0 on this key result, 1.0 on the
										// linked objective), both completions become 0.0, and the
										// link is skipped so the recursion stops.
										if(objectiveEncountered.getOrDefault(link.getBaseItemId(), false)) {
											completionById.put("error"+kr.getId(), 2.0);
											completionById.put("error"+link.getBaseItemId(), 1.0);
											completionById.put(kr.getId(), 0.0);
											completionById.put(link.getBaseItemId(), 0.0);
											continue;
										}else {
											objectiveEncountered.put(link.getBaseItemId(), true);
										}
									
										Double objCompletion = 
												calculateOkrCompletion(piObjectivesById.get(link.getBaseItemId()), 
														backlogItemsByIdMapForRt, 
														okrProgressCriteriaGroupFields, 
														krProgressCriteriaById, 
														completionById, 
														childItemsById, 
														piObjectivesById, 
														objectiveEncountered, 
														okrLinkedItemMapByOkrId);
									
										// An error on the linked objective is passed up as 1.0 on
										// this key result, and that objective is then left out of
										// both the total and the count.
										if(PropertyValidator.isValid(completionById.get("error"+link.getBaseItemId()))) {
											completionById.put("error"+kr.getId(), 1.0);
											continue;
										}
										completionTotal += objCompletion;
										// The cache keeps a two-decimal value, but the running
										// total here uses the unrounded value. A later key result
										// that reads the cache at the else branch adds the rounded
										// one instead.
										completionById.put(link.getBaseItemId(), (Math.round(objCompletion * 100.0)/100.0));
									
									}else {
										completionTotal += completionById.get(link.getBaseItemId());
									}	
									totalLinkedObj++;		
								}
								else {
									// A linked objective that is absent from piObjectivesById but
									// already encountered is marked as a cycle the same way. It is
									// never counted in the average.
									if(objectiveEncountered.getOrDefault(link.getBaseItemId(), false)) {
										completionById.put("error"+kr.getId(), 2.0);
										completionById.put("error"+link.getBaseItemId(), 1.0);
										completionById.put(kr.getId(), 0.0);
										completionById.put(link.getBaseItemId(), 0.0);
									}
								}
						}
					}
				
					// With no counted objectives the result stays 0.0 rather than dividing by
					// zero. Example: linked objectives at 40.0 and 80.0 give 60.0.
					if(totalLinkedObj > 0) {
						krCompletion = completionTotal / totalLinkedObj;
					}												
				}
			}
		}catch (Exception e) {
			// The exception is logged here and rethrown unchanged, so callers still see the
			// failure.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		return krCompletion;		
	}
	
	/**
	 * Computes the percentage for the criterion named by completionBy. With calculateAll, all
	 * three metrics are computed and each is stored under its own key. "completion" is 0.0 when
	 * completionBy matches none of the three. "isItemLinked" is set once any linked item that is
	 * not "Misc" is counted.
	 */
	private Map<String, Object> calculateLinkedItemCompletion(BaseItem okr, 
			String completionBy, 
			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt, 
			Map<String, BacklogItem> childItemsById, Boolean calculateAll) throws Exception{
		try {
			
			Map<String, Object> response = new HashMap<String, Object>();
			Double completion = 0.0;
			Double completionByLinkedItemStatus = 0.0;
			Double completionByLinkedItemStoriesStatus = 0.0;
			Double completionByLinkedItemStoriesEstimate = 0.0;
			
			if(EnumKendis.LINKED_ITEM_STATUS.name().equals(completionBy) 
					|| calculateAll) {
				Double objTotalLinked = 0.0;
				Double objDoneLinked = 0.0;
				
				// check for linked items
				for(BaseItemLink link : okr.getBaseItemLinks()) {
					if(PropertyValidator.isValid(link) && !link.isArchive() && 
							"backLogItem".equals(link.getLinkType())) {
						String itemId = link.getBaseItemId();
						String releaseTrainId = link.getReleaseTrainId();
						Map<String, BacklogItem> backlogItemMapById = 
								backlogItemsByIdMapForRt.get(releaseTrainId);
						if(PropertyValidator.isValid(backlogItemMapById)) {
								BacklogItem item = backlogItemMapById.get(itemId);
								
								if(PropertyValidator.isValid(item)) {

								boolean isMiscStatus = false;
								Status status = item.getStatus();
									if(PropertyValidator.isValid(status)) {
										
										if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
												&& PropertyValidator.isValid(status.getCategoryMappingByCollectionId()
														.get(releaseTrainId))) {
											// The train-specific category is written back onto the
											// shared Status object, so it persists for every later
											// reader of this item.
											status.setCategory(				
													(String) status.getCategoryMappingByCollectionId()
													.get(releaseTrainId));
										}

										if(item.getStatus().getCategory().equals("Misc")){
											isMiscStatus = true;
										}
									}

									// "Misc" items count in neither the numerator nor the
									// denominator. Example: four items, one Misc, two Done give
									// 2/3*100 = 66.67.
									if(!isMiscStatus) {

										objTotalLinked += 1;

										if(PropertyValidator.isValid(status) && 
												"Done".equals(item.getStatus().getCategory())) {
											objDoneLinked += 1;
										}
									}
							}
						}
					}
				}
				if(objTotalLinked > 0) {
					completionByLinkedItemStatus = (objDoneLinked/objTotalLinked) * 100;
					completionByLinkedItemStatus = 
							(Math.round(completionByLinkedItemStatus * 100.0)/100.0);
					
					if(calculateAll) {
						response.put("completionByLinkedItemStatus", completionByLinkedItemStatus);
					}
					response.put("isItemLinked", true);
				}
			}
			if(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name().equals(completionBy) 
					|| calculateAll) {
				
				Double totalDoneStories = 0.0;
				Double totalStories = 0.0;
				Integer totalLinkedItems = 0;
				
				// check for linked items
				for(BaseItemLink link : okr.getBaseItemLinks()) {
					
					if(PropertyValidator.isValid(link) && !link.isArchive() && 
							"backLogItem".equals(link.getLinkType())) {
					
						String itemId = link.getBaseItemId();
						String releaseTrainId = link.getReleaseTrainId();
						Map<String, BacklogItem> backlogItemMapById = 
							backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
						if(PropertyValidator.isValid(backlogItemMapById)) {

							BacklogItem item = backlogItemMapById.get(itemId);

							if(PropertyValidator.isValid(item)) {
								
								boolean isMiscStatus = false;
								Status status = item.getStatus(); 
								if(PropertyValidator.isValid(item.getStatus())) {
									
									if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
											&& PropertyValidator.isValid(status.getCategoryMappingByCollectionId()
													.get(releaseTrainId))) {
										status.setCategory(				
												(String) status.getCategoryMappingByCollectionId()
												.get(releaseTrainId));
									}

									if(status.getCategory().equals("Misc")){
										isMiscStatus = true;
									}
								}
								
								if(!isMiscStatus) {
									totalLinkedItems += 1;
								}
								Map<String, List<BaseItemLink>> itemChildren = item.getChildRelationMap();

								// Children come from the item's relation map for the link's own
								// release train. Children that were not loaded into childItemsById
								// are skipped. A child with no status counts toward the total but
								// never as done.
								if(PropertyValidator.isValid(itemChildren.get(link.getReleaseTrainId()))){
									List<BaseItemLink> children = itemChildren.get(link.getReleaseTrainId());

									for(BaseItemLink childLink : children) {
										String childId = childLink.getBacklogItemId().toString();

										if(PropertyValidator.isValid(childItemsById) && 
												PropertyValidator.isValid(childItemsById.get(childId))){
											BacklogItem child = childItemsById.get(childId);
											Status cstatus = child.getStatus();
											boolean _isMiscStatus = false;
											
											if(PropertyValidator.isValid(cstatus)) {
											
												if(PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()) 
													&& PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()
														.get(releaseTrainId))) {
												cstatus.setCategory(				
													(String) cstatus.getCategoryMappingByCollectionId()
														.get(releaseTrainId));
												}

												if(cstatus.getCategory().equals("Misc")){
													_isMiscStatus = true;
												}
											}

											if(!_isMiscStatus) {
												totalStories += 1;

												if(PropertyValidator.isValid(cstatus) && 
														"Done".equals(cstatus.getCategory())) {

													totalDoneStories += 1;
												}
											}
									
										}else {
											continue;
										}
									}
								}
							}	
						}
					}
				}
				if(totalLinkedItems > 0) {
					response.put("isItemLinked", true);
				}
				if(totalStories > 0) {
					completionByLinkedItemStoriesStatus = (totalDoneStories/totalStories) * 100;
					completionByLinkedItemStoriesStatus = 
							Math.round(completionByLinkedItemStoriesStatus * 100.0)/100.0;
					if(calculateAll) {
						response.put("completionByLinkedItemStoriesStatus", 
								completionByLinkedItemStoriesStatus);
					}
				}
			}
			if(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(completionBy) 
					|| calculateAll) {
				
				Double totalDoneStoryPts = 0.0;
				Double totalStoryPts = 0.0;	
				Integer totalLinkedItems = 0;
				
				// check for linked items
				for(BaseItemLink link : okr.getBaseItemLinks()) {
					if(PropertyValidator.isValid(link) && !link.isArchive() && 
							"backLogItem".equals(link.getLinkType())) {
						String itemId = link.getBaseItemId();
						String releaseTrainId = link.getReleaseTrainId();
						Map<String, BacklogItem> backlogItemMapById = 
							backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
						if(PropertyValidator.isValid(backlogItemMapById)) {
							
							
							BacklogItem item = backlogItemMapById.get(itemId);	
							
							if(PropertyValidator.isValid(item)) {
								
								boolean isMiscStatus = false;
								Status status = item.getStatus();
								if(PropertyValidator.isValid(item.getStatus())) {
									
									if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
											&& PropertyValidator.isValid(status.getCategoryMappingByCollectionId()
													.get(releaseTrainId))) {
										status.setCategory( 
												(String) status.getCategoryMappingByCollectionId()
												.get(releaseTrainId));
									}

									if(item.getStatus().getCategory().equals("Misc")){
										isMiscStatus = true;
									}
								}
							
								if(!isMiscStatus) {
									totalLinkedItems = totalLinkedItems + 1;
								}

								Map<String, List<BaseItemLink>> itemChildren = item.getChildRelationMap();

								if(PropertyValidator.isValid(itemChildren.get(link.getReleaseTrainId()))){
									List<BaseItemLink> children = itemChildren.get(link.getReleaseTrainId());
									for(BaseItemLink childLink : children) {

										String childId = childLink.getBacklogItemId().toString();
										if(PropertyValidator.isValid(childItemsById) && 
												PropertyValidator.isValid(childItemsById.get(childId))){
											BacklogItem child = childItemsById.get(childId);

											Status cstatus = child.getStatus();
											boolean _isMiscStatus = false;											
																							
											if(PropertyValidator.isValid(cstatus)) {											
												if(PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()) 
													&& PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()
														.get(releaseTrainId))) {
												cstatus.setCategory(				
													(String) cstatus.getCategoryMappingByCollectionId()
														.get(releaseTrainId));
												}

												if(cstatus.getCategory().equals("Misc")){
													_isMiscStatus = true;
												}
											}

											if(!_isMiscStatus) {
												// Weighted by story points. Example: non-Misc
												// children with 3, 5 and 8 points, where only the 5
												// is Done, give 5/16*100 = 31.25.
												totalStoryPts += child.getStoryPoints();
												if(PropertyValidator.isValid(cstatus) && 
														"Done".equals(cstatus.getCategory())) {
													totalDoneStoryPts += child.getStoryPoints();
												}
											}
										}else {
											continue;
										}
									}
								}
							}
						}
					}
				}
				if(totalLinkedItems > 0) {
					response.put("isItemLinked", true);
				}
				if(totalStoryPts > 0) {
					completionByLinkedItemStoriesEstimate = (totalDoneStoryPts / totalStoryPts) * 100;
					completionByLinkedItemStoriesEstimate = 
							Math.round(completionByLinkedItemStoriesEstimate * 100.0)/100.0;
					if(calculateAll) {
						response.put("completionByLinkedItemStoriesEstimate", 
								completionByLinkedItemStoriesEstimate);
					}
				}
			}	
			
			if(EnumKendis.LINKED_ITEM_STATUS.name().equals(completionBy)) {
				completion = completionByLinkedItemStatus;
			}else if(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name().equals(completionBy)) {
				completion =  completionByLinkedItemStoriesStatus;
			}else if(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(completionBy)) {
				completion =  completionByLinkedItemStoriesEstimate;
			}
			
			response.put("completion", completion);
			
			return response;	
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}	
	}
	
	// calculate value of x
	private Double calculateValueOfX(HashMap<String, Double> objWeights) {
		// Returns the factor that scales the weights to 100. Example: weights 2, 3 and 5 sum to
		// 10, so x is 10 and the scaled weights 20, 30 and 50 total 100. A zero sum is treated as
		// 1, which gives x = 100.
		Double x = 0.0;
		Double sum = 0.0;
		for (Double weight : objWeights.values()) {
			sum += weight;
		}		
		sum = sum == 0 ? 1 : sum;
		x = 100 / sum ;
		
		return x;
	}	   
}
