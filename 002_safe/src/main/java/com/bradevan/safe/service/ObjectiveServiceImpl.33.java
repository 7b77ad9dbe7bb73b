package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private RTItemFetchService itemFetchService;
    
    @Override
	public HashMap<String, Object> getObjectivesWithTrimedLinkedItems(String sessionId) throws Exception {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Session session = sessionRepository.findById(sessionId);
		// When the old objectives view is enabled, the response is an empty map.
		if(session.getLoadOldObjectivesView().equals(false)) {
			ArrayList<Object> responseList=new ArrayList<>();
			List<BaseItemLink> allBaseItemLinks=loadBaseItemLinksBySessionIdAndType(false,sessionId);
			Map<String,BaseItemLink> groupBaseItemLinkMapByIds =new HashMap<>();
			Map<String,BaseItemLink> baseItemLinkMapByIds =new HashMap<>();
			List<BaseItemLink> listOfBaseItemLinkIds=new ArrayList<>();
			for(BaseItemLink baseItemLink:allBaseItemLinks) {
				// Only links carrying a team id mark an item as a group in the loop below.
				if(PropertyValidator.isValid(baseItemLink.getTeamId())) {
					groupBaseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				}
				baseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				listOfBaseItemLinkIds.add(baseItemLink);
			}
			
			List<BaseItem> listOfAllBaseItemOfBoard=baseItemRepository.findByBaseItemLinksIn(listOfBaseItemLinkIds);
			List<BaseItem> listOfObjGroup=new ArrayList<>();
			Map<String,BaseItem> baseItemsMapByIds =new HashMap<>();
			Map<String,Object> krWeightsInAllObjectives =new HashMap<>();
			if(PropertyValidator.isValid(listOfAllBaseItemOfBoard)) {
				for(BaseItem objGroup:listOfAllBaseItemOfBoard) {
					// The labeled break leaves only this if block, so an item joins listOfObjGroup
					// at most once and still reaches the indexing step below.
					inner: if(PropertyValidator.isValid(objGroup.getBaseItemLinks())) {
						for(BaseItemLink baseItemLink:objGroup.getBaseItemLinks()) {
							if(PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(groupBaseItemLinkMapByIds.get(baseItemLink.getId()))) {
								listOfObjGroup.add(objGroup);
								break inner;
							}
						}
					}
					// Every board item is indexed, groups included, so link targets can be
					// resolved by id.
					baseItemsMapByIds.put(objGroup.getId().toString(), objGroup);
				}
				
				for(BaseItem baseItemGroup:listOfObjGroup) {
					List<BaseItem> listSubObjectiveData=new ArrayList<>();
					List<String> linkedTeamId=new ArrayList<>();
					Map<String,Object> weightsOflinkObjectives =new HashMap<>();
					if(PropertyValidator.isValid(baseItemGroup) && PropertyValidator.isValid(baseItemGroup.getBaseItemLinks())) {
						Map<String,Object> krWeightsInSubObjectivesMapById =new HashMap<>();
						for(BaseItemLink baseItemLink:baseItemGroup.getBaseItemLinks()) {
							if (PropertyValidator.isValid(baseItemLink) && !baseItemLink.isArchive() && PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemsMapByIds.get(baseItemLink.getBaseItemId()))) {
								// This works on a new BaseItem, so the setters below that clear
								// its links act on that instance and not on the entry in
								// baseItemsMapByIds that other groups read.
								BaseItem copySubObjective = new BaseItem(baseItemsMapByIds.get(baseItemLink.getBaseItemId()));
								List<String> linkedItems = new ArrayList<>();
								HashMap<String, Object> linkedItemsIdsMapByKeys = new HashMap<>();
								List<BaseItem> linkedBaseItemList = new ArrayList<>();

								if (PropertyValidator.isValid(copySubObjective) && PropertyValidator.isValid(copySubObjective.getBaseItemLinks())) {
									Map<String,Object> krWeightsSubObjectives =new HashMap<>();
									for (BaseItemLink subObjectiveBaseItemLink : copySubObjective.getBaseItemLinks()) {
										if (PropertyValidator.isValid(subObjectiveBaseItemLink) && PropertyValidator.isValid(subObjectiveBaseItemLink.getItemId())
												&& !subObjectiveBaseItemLink.isArchive()) {
											linkedItems.add(subObjectiveBaseItemLink.getItemId().toString());
											if (PropertyValidator.isValid(subObjectiveBaseItemLink.getLinkedItemById())) {
												Map<String, Object> linkedItemByIdMap = subObjectiveBaseItemLink.getLinkedItemById();
												for (Object itemData : linkedItemByIdMap.values()) {
													Map<String, Object> linkedItemById = (Map<String, Object>) itemData;
													// This map is keyed by item id, so when a link holds
													// several linked items the last "key" read wins.
													linkedItemsIdsMapByKeys.put(subObjectiveBaseItemLink.getItemId().toString(),
															linkedItemById.get("key").toString());
												}
											}
										}
										else if (PropertyValidator.isValid(subObjectiveBaseItemLink) && PropertyValidator.isValid(subObjectiveBaseItemLink.getBaseItemId()) && !subObjectiveBaseItemLink.isArchive() && EnumKendis.CHILD_OBJECTIVE.getCode().equals(subObjectiveBaseItemLink.getLinkType()) && PropertyValidator.isValid(baseItemsMapByIds.get(subObjectiveBaseItemLink.getBaseItemId()))) {
											BaseItem copySubObjectiveKR = new BaseItem(baseItemsMapByIds.get(subObjectiveBaseItemLink.getBaseItemId()));
											List<String> linkedItemsWithKr = new ArrayList<>();
											HashMap<String, Object> linkedItemsIdsMapByKeysWithKr = new HashMap<>();
											// The weight is recorded before the type check, so
											// child objectives that are not key results still get
											// a weight entry even though they are not returned.
											krWeightsSubObjectives.put(String.valueOf(copySubObjectiveKR.getId()),subObjectiveBaseItemLink.getWeightage());

											// Only key-result children are expanded and returned.
											if(PropertyValidator.isValid(Boolean.valueOf(copySubObjectiveKR.getType().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())))) {
												if (PropertyValidator.isValid(copySubObjectiveKR) && PropertyValidator.isValid(copySubObjectiveKR.getBaseItemLinks())) {
													for (BaseItemLink subObjectiveBaseItemLinkWithKr : copySubObjectiveKR.getBaseItemLinks()) {
														if (PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr) && PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr.getItemId())
																&& !subObjectiveBaseItemLinkWithKr.isArchive()) {
															linkedItemsWithKr.add(subObjectiveBaseItemLinkWithKr.getItemId().toString());
															if (PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr.getLinkedItemById())) {
																Map<String, Object> linkedItemByIdMap = subObjectiveBaseItemLinkWithKr.getLinkedItemById();
																for (Object itemData : linkedItemByIdMap.values()) {
																	Map<String, Object> linkedItemById = (Map<String, Object>) itemData;
																	linkedItemsIdsMapByKeysWithKr.put(subObjectiveBaseItemLinkWithKr.getItemId().toString(),
																			linkedItemById.get("key").toString());
																}
															}
														}
													}
												}
												if (PropertyValidator.isValid(linkedItemsWithKr)) {
													copySubObjectiveKR.setLinkedItemsIds(linkedItemsWithKr);
												}
												if (PropertyValidator.isValid(linkedItemsIdsMapByKeysWithKr)) {
													copySubObjectiveKR.setLinkedItemsById(linkedItemsIdsMapByKeysWithKr);
												}
												if (PropertyValidator.isValid(copySubObjectiveKR.getStatus())) {
													// The status is rebuilt from id, title, color and
													// category only.
													Status status = new Status(copySubObjectiveKR.getStatus().getId(),
															copySubObjectiveKR.getStatus().getTitle(),
															copySubObjectiveKR.getStatus().getColor(), 
															copySubObjectiveKR.getStatus().getCategory());
													copySubObjectiveKR.setStatus(status);
												}
												copySubObjectiveKR.setBaseItemLinks(null);
												copySubObjectiveKR.setItemType(null);
												linkedBaseItemList.add(copySubObjectiveKR);
											}
										}
									}
									// This entry is written only when the sub-objective has links.
									krWeightsInSubObjectivesMapById.put(String.valueOf(copySubObjective.getId()), krWeightsSubObjectives);
								}

								if (PropertyValidator.isValid(linkedItems)) {
									copySubObjective.setLinkedItemsIds(linkedItems);
								}
								if (PropertyValidator.isValid(linkedItemsIdsMapByKeys)) {
									copySubObjective.setLinkedItemsById(linkedItemsIdsMapByKeys);
								}
								if (PropertyValidator.isValid(linkedBaseItemList)) {
									copySubObjective.setBaseItemList(linkedBaseItemList);
								}
								if (PropertyValidator.isValid(copySubObjective.getStatus())) {
									Status status = new Status(copySubObjective.getStatus().getId(), 
											copySubObjective.getStatus().getTitle(), 
											copySubObjective.getStatus().getColor(), 
											copySubObjective.getStatus().getCategory());
									copySubObjective.setStatus(status);
								}
								// Links and item type are cleared to trim the response; the linked
								// ids travel in linkedItemsIds and linkedItemsById instead.
								copySubObjective.setBaseItemLinks(null);
								copySubObjective.setItemType(null);
								listSubObjectiveData.add(copySubObjective);
								weightsOflinkObjectives.put(String.valueOf(copySubObjective.getId()),baseItemLink.getWeightage());
							}
							
							// Team ids are collected from every link of the group, including
							// archived ones and those whose target was not found.
							if(PropertyValidator.isValid(baseItemLink.getTeamId())) {
								linkedTeamId.add(baseItemLink.getTeamId());
							}
						}
						krWeightsInSubObjectivesMapById.put("linkObjectivesWeigts", weightsOflinkObjectives);
						krWeightsInAllObjectives.put(String.valueOf(baseItemGroup.getId()), krWeightsInSubObjectivesMapById);
					}
					BaseItem copyGroupObjective = new BaseItem(baseItemGroup);
					// On a group, linkedItemsIds carries team ids; on sub-objectives it carries
					// item ids.
					if(PropertyValidator.isValid(linkedTeamId)) {
						copyGroupObjective.setLinkedItemsIds(linkedTeamId);
					}
					if(PropertyValidator.isValid(copyGroupObjective.getStatus())) {
						Status status = new Status(copyGroupObjective.getStatus().getId(), 
								copyGroupObjective.getStatus().getTitle(), 
								copyGroupObjective.getStatus().getColor(), 
								copyGroupObjective.getStatus().getCategory());
						copyGroupObjective.setStatus(status);
					}
					
					if(PropertyValidator.isValid(listSubObjectiveData)) {
						copyGroupObjective.setBaseItemList(listSubObjectiveData);
					}
					copyGroupObjective.setBaseItemLinks(null);
					copyGroupObjective.setItemType(null);
					responseList.add(copyGroupObjective);
				}
				
			}
			// The template is added even when the board has no items.
			responseJson.put("getObjectiveEditModalTemplate", getObjectiveEditModalTemplate(sessionId));
			responseJson.put("objectiveData", responseList);
			responseJson.put("krWeightsInAllObjectives", krWeightsInAllObjectives);
		}
		return responseJson;
	}
    
	/**
	 * Leaf roll-up of completion percentages across many groups in one call.
	 * Nothing is persisted here.
	 *
	 * @param requestBody {@code groupIds} (list), {@code mode} ({@code "estimate"}
	 *                    sums story points; any other value counts leaves)
	 * @return {@code completionById} map of group/objective id to rounded percent
	 *         (0–100)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> calculateLinkedItemsLeafRollupForGroups(HashMap<String, Object> requestBody)
			throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Double> completionById = new HashMap<>();

		List<String> groupIds = (List<String>) requestBody.get("groupIds");
		String modeRaw = (String) requestBody.get("mode");
		// A missing mode compares false here, so leaves are counted.
		boolean estimate = "estimate".equalsIgnoreCase(modeRaw);

		// Missing or empty groupIds returns an empty completionById without touching the
		// repositories.
		if (!PropertyValidator.isValid(groupIds)) {
			response.put("completionById", completionById);
			return response;
		}

		// groupId -> ordered CHILD_GROUP_OBJECTIVE baseItemIds
		List<BaseItem> groups = baseItemRepository.findByIdIn(groupIds);
		Map<String, List<String>> objIdsByGroup = new LinkedHashMap<>();
		Set<ObjectId> allObjIds = new LinkedHashSet<>();
		if (PropertyValidator.isValid(groups)) {
			for (BaseItem grp : groups) {
				List<String> objIds = new ArrayList<>();
				if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
					for (BaseItemLink link : grp.getBaseItemLinks()) {
						if (link == null || link.isArchive()) {
							continue;
						}
						if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
								&& PropertyValidator.isValid(link.getBaseItemId())) {
							objIds.add(link.getBaseItemId());
							// new ObjectId requires a 24-character hex string and throws
							// otherwise.
							allObjIds.add(new ObjectId(link.getBaseItemId()));
						}
					}
				}
				// Groups with no child objective links still get an entry and report 0. Requested
				// ids that are not found are absent from the result.
				objIdsByGroup.put(grp.getId(), objIds);
			}
		}

		// objectiveId -> ordered list of BACKLOG_ITEM [itemId, rtId]
		Map<String, List<String[]>> linksByObjective = new LinkedHashMap<>();
		Map<String, Set<String>> itemIdsByRt = new LinkedHashMap<>();
		if (PropertyValidator.isValid(allObjIds)) {
			List<BaseItem> objectives = loadObjectivesByBaseItemId(new ArrayList<>(allObjIds));
			if (PropertyValidator.isValid(objectives)) {
				for (BaseItem obj : objectives) {
					List<String[]> links = new ArrayList<>();
					if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
						for (BaseItemLink link : obj.getBaseItemLinks()) {
							if (link == null || link.isArchive()) {
								continue;
							}
							if (EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType())) {
							// The base item id is used when the link has no item id.
							String itemId = PropertyValidator.isValid(link.getItemId()) ? link.getItemId()
									: link.getBaseItemId();
							String rt = link.getReleaseTrainId();
							// Links without a release train are dropped, since leaves are fetched
							// per train.
							if (!PropertyValidator.isValid(itemId) || !PropertyValidator.isValid(rt)) {
								continue;
							}
							links.add(new String[] { itemId, rt });
							// Item ids are deduplicated per release train, so an item linked from
							// several objectives is fetched once.
							Set<String> set = itemIdsByRt.get(rt);
							if (set == null) {
								set = new LinkedHashSet<>();
								itemIdsByRt.put(rt, set);
							}
							set.add(itemId);
						}
					}
					}
					// Objectives with no usable links still get an entry, so they report 0.
					linksByObjective.put(obj.getId(), links);
				}
			}
		}

		// One fetch per release train (leaf arrays on each item). Key = rt + "|" + itemId.
		// Rollup maps are not persisted here.
		Map<String, List<DBObject>> leavesByRtItem = new HashMap<>();
		Set<String> allStatusIds = new HashSet<>();
		for (Map.Entry<String, Set<String>> e : itemIdsByRt.entrySet()) {
			String rt = e.getKey();
			List<String> ids = new ArrayList<>(e.getValue());
			if (ids.isEmpty()) {
				continue;
			}
			HashMap<String, Object> params = new HashMap<>();
			params.put("itemIds", ids);
			params.put("releaseTrainId", rt);
			params.put("rollupStoryPointsArray", Boolean.TRUE);
			params.put("rollupSprints", Boolean.TRUE);
			params.put("rollupBatches", Boolean.TRUE);
			Map<String, Object> res = itemFetchService.getBacklogItems(params);
			Object itemsObj = res != null ? res.get("items") : null;
			if (!(itemsObj instanceof List)) {
				continue;
			}
			for (Object item : (List<?>) itemsObj) {
				if (!(item instanceof DBObject)) {
					continue;
				}
				DBObject it = (DBObject) item;
				// This falls back to "_id", and String.valueOf turns either into the string form
				// used in the key.
				Object idObj = it.get("id") != null ? it.get("id") : it.get("_id");
				if (idObj == null) {
					continue;
				}
				String id = String.valueOf(idObj);
				Object leavesObj = it.get("leafStoryPointsArray");
				List<DBObject> leaves = new ArrayList<>();
				if (leavesObj instanceof List) {
					for (Object leaf : (List<?>) leavesObj) {
						if (leaf instanceof DBObject) {
							leaves.add((DBObject) leaf);
							Object sid = ((DBObject) leaf).get("status");
							// Status ids are gathered so that all categories load in one query
							// below.
							if (sid != null && PropertyValidator.isValid(String.valueOf(sid))) {
								allStatusIds.add(String.valueOf(sid));
							}
						}
					}
				}
				// This key format must match the lookup in the roll-up loop, e.g. "rt1|item7". If
				// the returned id differs from the requested one, the item's leaves are never
				// found.
				leavesByRtItem.put(rt + "|" + id, leaves);
			}
		}

		Map<String, String> categoryByStatusId = new HashMap<>();
		if (!allStatusIds.isEmpty()) {
			List<Status> statuses = statusRepository.findByIdIn(new ArrayList<>(allStatusIds));
			if (statuses != null) {
				for (Status s : statuses) {
					if (s != null && s.getId() != null) {
						categoryByStatusId.put(s.getId(), s.getCategory());
					}
				}
			}
		}

		// Roll up without saving.
		// Objective % from leaf aggregates; group % from the summed done/total of its objectives.
		// Percents rounded for display.
		Map<String, double[]> objAcc = new HashMap<>();
		for (Map.Entry<String, List<String[]>> oe : linksByObjective.entrySet()) {
			String objId = oe.getKey();
			double done = 0.0;
			double total = 0.0;
			// Links are not deduplicated here. An item linked twice in one objective, or shared by
			// two objectives of a group, is counted each time.
			for (String[] pair : oe.getValue()) {
				List<DBObject> leaves = leavesByRtItem.get(pair[1] + "|" + pair[0]);
				if (leaves == null) {
					continue;
				}
				for (DBObject leaf : leaves) {
					Object sidObj = leaf.get("status");
					String sid = sidObj != null ? String.valueOf(sidObj) : null;
					// A leaf counts as done only when its status category is exactly "Done". A
					// missing or unknown status still adds to the total.
					boolean isDone = sid != null && "Done".equals(categoryByStatusId.get(sid));
					if (estimate) {
						// Non-numeric story points read as 0, so such a leaf adds nothing to
						// either side.
						double sp = okrLeafToDouble(leaf.get("storyPoints"));
						total += sp;
						if (isDone) {
							done += sp;
						}
					} else {
						total += 1;
						if (isDone) {
							done += 1;
						}
					}
				}
			}
			// The unrounded sums are kept so the group roll-up below does not compound rounding.
			objAcc.put(objId, new double[] { done, total });
			// The ratio times 100 is rounded with Math.round, so 3 done of 8 gives 37.5 and rounds
			// to 38. A total of 0 yields 0.0 instead of dividing by zero.
			completionById.put(objId, total > 0
					? (double) Math.round(done / total * 100.0)
					: 0.0);
		}

		// A group's percent comes from the summed done and total of its objectives, so bigger
		// objectives weigh more. Objectives at 1/2 and 9/10 give 10/12, which rounds to 83, not
		// the 70 that averaging 50 and 90 would give.
		for (Map.Entry<String, List<String>> ge : objIdsByGroup.entrySet()) {
			double done = 0.0;
			double total = 0.0;
			for (String objId : ge.getValue()) {
				double[] accumulated = objAcc.get(objId);
				if (accumulated != null) {
					done += accumulated[0];
					total += accumulated[1];
				}
			}
			completionById.put(ge.getKey(), total > 0
					? (double) Math.round(done / total * 100.0)
					: 0.0);
		}

		response.put("completionById", completionById);
		return response;
	}

	/**
	 * Numbers convert directly and numeric strings are parsed; anything else, null included, is 0.
	 */
	private double okrLeafToDouble(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof String) {
			try {
				return Double.parseDouble((String) v);
			} catch (NumberFormatException ex) {
				return 0.0;
			}
		}
		return 0.0;
	}
}
