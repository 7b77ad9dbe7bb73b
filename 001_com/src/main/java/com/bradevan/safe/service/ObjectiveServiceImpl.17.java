package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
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
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private MongoTemplate mongoTemplate;
	


	
	@Override
	public HashMap<String, Object> getPrioritizedObjectives(String sessionId, Boolean isObjListingView) {
		HashMap<String, Object> responseJson = new HashMap<>();
			List<String> linkTypeCodes = new ArrayList<>();
			linkTypeCodes.add(EnumKendis.LINKED_SESSION.getCode());
			Query query = new Query();
			// Only unarchived LINKED_SESSION links of this session are matched. The items
			// referencing them are the session's objectives.
			query.addCriteria(Criteria.where("archive").is(false));	
			query.addCriteria(Criteria.where("linkType").in(linkTypeCodes));
			query.addCriteria(Criteria.where("sessionId").is(sessionId));
			List<BaseItemLink> baseItemLinks = mongoTemplate.find(query , BaseItemLink.class);
			List<BaseItem> objectivesList;
			List<BaseItem> groupList = new ArrayList<>();
			
			// Objectives List View logic
			if(isObjListingView) {
				objectivesList = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
				if (PropertyValidator.isValid(objectivesList)) {
					Map<String, BaseItem> objectiveGroupMap = new HashMap<>();
					Set<ObjectId> groupIds = new HashSet<>();
					for (BaseItem objective : objectivesList) {
						if(PropertyValidator.isValid(objective.getBaseItemLinks())){
							for(BaseItemLink link : objective.getBaseItemLinks()) {
								if(PropertyValidator.isValid(link) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId()) ) {
									// new ObjectId throws IllegalArgumentException for any id that
									// is not a 24-character hex string, which aborts the whole
									// request.
									groupIds.add(new ObjectId(link.getBaseItemId()));
								}
							}
						}
					}
					groupList = loadObjectivesByBaseItemId(new ArrayList<>(groupIds));
					if (PropertyValidator.isValid(groupList)) {
						for (BaseItem group : groupList) {
							objectiveGroupMap.put(group.getId(), group);
						}
					}
						
						for (BaseItem objective : objectivesList) {
							if(PropertyValidator.isValid(objective.getBaseItemLinks())){
								for(BaseItemLink link : objective.getBaseItemLinks()) {
									if(PropertyValidator.isValid(link) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId()) && PropertyValidator.isValid(objectiveGroupMap.get(link.getBaseItemId()))) {
										setBaseItemInParent(objectiveGroupMap.get(link.getBaseItemId()) , objective);
									}
								}
							}
						}
						
					}
				
			}else {
				objectivesList = baseItemRepository.findBaseItemsByBaseItemLinksIn(baseItemLinks);

				for (BaseItem objective : objectivesList) {
					if (PropertyValidator.isValid(objective.getStatus())) {
						// Replaces the loaded status with a new Status that carries only id,
						// title, color and category. The same copy is made for every objective and
						// key result this class returns.
						Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
								objective.getStatus().getColor(),
								objective.getStatus().getCategory());
						objective.setStatus(status);
					}
				}
			}
			
			if (PropertyValidator.isValid(objectivesList)) {

				Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
				List<ObjectId> keyResultsIds = new ArrayList<>();
				for (BaseItem objective : objectivesList) {
					// Every live link that is neither PARENT_GROUP_OBJECTIVE nor CHILD_OKR counts
					// as a key result link; no other type is excluded.
					objective.getBaseItemLinks().forEach( link -> {
						if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
								&& !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
								&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
								&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()) ) {
							keyResultsIds.add(new ObjectId(link.getBaseItemId()));
							// A key result linked from several objectives keeps only the last
							// objective in this map, so at 136 it is attached to that one parent
							// alone, while keyResultsIds may still hold its id more than once.
							keyResultMappedByObjective.put(link.getBaseItemId(), objective);							
						}
					});
				}
			
				if (PropertyValidator.isValid(keyResultsIds) && PropertyValidator.isValid(keyResultMappedByObjective)) {

					List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
				
					if (PropertyValidator.isValid(keyResultsList)) {
						keyResultsList.forEach( keyResult -> {
							if (PropertyValidator.isValid(keyResult.getStatus())) {
								Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(),
										keyResult.getStatus().getColor(),
										keyResult.getStatus().getCategory());
								keyResult.setStatus(status);
							}

							setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()) , keyResult);
						});
					}
				}
				
				
			}

			// Once any group has loaded, only objectiveGroupList is returned, with objectives
			// nested in their groups. An objective with no parent group then appears under neither
			// key.
			if(isObjListingView && PropertyValidator.isValid(groupList) && groupList.size() > 0) {
				responseJson.put("objectiveGroupList", groupList);
			}else {
				responseJson.put("objectives", objectivesList);
			}

			return responseJson;
		
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> linkPIObjectivesToGlobalKR(HashMap<String, Object> requestBody) throws Exception {
		HashMap<String, Object> responseJson = new HashMap<>();
		// getOrDefault covers only an absent key. A key present with a null value yields null, and
		// the loop at 171 then throws.
		List<String> globalKrIds = (List<String>) requestBody.getOrDefault("globalKrIds", new ArrayList<>());
		String linkedObjectiveId = (String) requestBody.get("linkedObjectiveId");
		List<String> removeKrIds = (List<String>) requestBody.getOrDefault("removedKrIds", new ArrayList<>());
		BaseItem linkedObjective = baseItemRepository.findById(linkedObjectiveId);
		
		// An unknown objective id returns an empty map and changes nothing, not even the requested
		// removals.
		if (!PropertyValidator.isValid(linkedObjective)) {
	        return responseJson;
	    }
		
		List<BaseItemLink> currentObjectiveLinks = PropertyValidator.isValid(linkedObjective.getBaseItemLinks())
		        ? linkedObjective.getBaseItemLinks() : new ArrayList<>();

		// Unlinking runs in both directions. CHILD_OKR links leave the objective's list in memory
		// and are saved once at 229. PARENT_OKR links back to the objective are removed from each
		// KR, and that KR is saved straight away.
		for (String removeKrId : removeKrIds) {
		    Iterator<BaseItemLink> iterator = currentObjectiveLinks.iterator();
		    while (iterator.hasNext()) {
		        BaseItemLink link = iterator.next();
		        if (PropertyValidator.isValid(link.getBaseItemId()) && link.getBaseItemId().equals(removeKrId)
		                && EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType())) {
		            iterator.remove();
		        }
		    }
		    
		    BaseItem kr = baseItemRepository.findById(removeKrId);
		    
		    if (PropertyValidator.isValid(kr)) {
		        List<BaseItemLink> krLinks = PropertyValidator.isValid(kr.getBaseItemLinks())
		                ? kr.getBaseItemLinks() : new ArrayList<>();

		        Iterator<BaseItemLink> krIterator = krLinks.iterator();
		        while (krIterator.hasNext()) {
		            BaseItemLink link = krIterator.next();
		            if (PropertyValidator.isValid(link.getBaseItemId())
		                    && link.getBaseItemId().equals(linkedObjectiveId)
		                    && EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType())) {
		                krIterator.remove();
		            }
		        }

		        kr.setBaseItemLinks(krLinks);
		        baseItemRepository.save(kr);
		    }
		}
		
		List<BaseItem> selectedKRs = baseItemRepository.findByIdIn(globalKrIds);
		
		// This set is built after the removals above. A KR id present in both removedKrIds and
		// globalKrIds is therefore unlinked and then linked again with freshly saved link records.
		Set<String> alreadyLinkedKRIds = currentObjectiveLinks.stream()
				.filter(link -> EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()))
			    .map(BaseItemLink::getBaseItemId)
			    .collect(Collectors.toSet());

		
		// Each KR is saved as it is processed, but the objective only at 229. An exception partway
		// leaves the earlier KR links stored without the matching objective links.
		for (BaseItem kr : selectedKRs) {
			if(!alreadyLinkedKRIds.contains(kr.getId())) {
				BaseItemLink newLinkForKr = new BaseItemLink("-1", EnumKendis.PARENT_OKR.getCode(), linkedObjectiveId);
				// The link embedded in the KR is the instance returned by save, not the one built
				// above.
				newLinkForKr = baseItemLinkRepository.save(newLinkForKr);
				List<BaseItemLink> krLinks = PropertyValidator.isValid(kr.getBaseItemLinks()) ? kr.getBaseItemLinks() : new ArrayList<BaseItemLink>();
				krLinks.add(newLinkForKr);
				kr.setBaseItemLinks(krLinks);
				baseItemRepository.save(kr);
				
				BaseItemLink newLinkForObjective = new BaseItemLink("-1", EnumKendis.CHILD_OKR.getCode(), kr.getId());
				
				newLinkForObjective = baseItemLinkRepository.save(newLinkForObjective);
				
				currentObjectiveLinks.add(newLinkForObjective);
			}
		}
		
		linkedObjective.setBaseItemLinks(currentObjectiveLinks);
		
		baseItemRepository.save(linkedObjective);
		
		responseJson.put("updatedObjective", linkedObjective);
		// This list holds every selected KR, including ones that were already linked and were left
		// untouched.
		responseJson.put("updatedKRList", selectedKRs);
		return responseJson;
	}
	
	
		
	/**
	 * Fills piObjectivesById with the given objectives, each with its key results attached as
	 * children. It then recurses into the parent objectives of those key results that the map does
	 * not yet hold. Recursion stops once every PARENT_OKR target seen is already in the map.
	 */
	public void fetchPIObjectives(List<ObjectId> objectiveIdsToFetch, Map<String, BaseItem> piObjectivesById ) throws Exception {
		try {
		
		List<BaseItem> objList =  loadObjectivesByBaseItemId(objectiveIdsToFetch);
		List<BaseItemLink> linksForItems = new ArrayList<>();
		if (PropertyValidator.isValid(objList)) {
			
			Map<String, BaseItem> krMappedByObjective = new HashMap<>();
			List<ObjectId> krIds = new ArrayList<>();
			for (BaseItem obj : objList) {
				
				if (PropertyValidator.isValid(obj.getStatus())) {
					Status status = new Status(obj.getStatus().getId(), obj.getStatus().getTitle(),
							obj.getStatus().getColor(),
							obj.getStatus().getCategory());
					obj.setStatus(status);
				}
				
				obj.getBaseItemLinks().forEach( link -> {
					if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
							&& !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
							&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
							&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
						krIds.add(new ObjectId(link.getBaseItemId()));
						krMappedByObjective.put(link.getBaseItemId(), obj);							
					}
					
					if(PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
						linksForItems.add(link);
					}
				});
				
				
			}
			
			if (PropertyValidator.isValid(krIds)) {
				List<BaseItem> krList = loadObjectivesByBaseItemId(krIds);
				krList.forEach(kr -> {
					if (PropertyValidator.isValid(kr.getStatus())) {
						Status status = new Status(kr.getStatus().getId(), kr.getStatus().getTitle(),
								kr.getStatus().getColor(),
								kr.getStatus().getCategory());
						kr.setStatus(status);
					}

					setBaseItemInParent(krMappedByObjective.get(kr.getId()) , kr);
					kr.getBaseItemLinks().forEach(link -> {
						if(PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getItemId())) {
							linksForItems.add(link);
						}
					});
				});
			}
			
		HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
		HashMap<String, Object> objAndKrLinkedItemsMap = new HashMap<>();
		
		// Fetch the linked items
		activeBoardItemsMap = fetchLinkedItems(null , linksForItems);
		// Collect nested objective IDs
	    List<ObjectId> nestedObjectivesIds = new ArrayList<>();
		
		for (BaseItem obj : objList) {
			// Each objective is registered before its key results are scanned, so the check at 328
			// skips it. A key result pointing back to its own objective therefore causes no
			// further fetch.
			piObjectivesById.put(obj.getId() , obj);
			Map<String, Item> linkedItemsByItemId = new HashMap<>();
			Map<String, Item> linkedItemsByJiraKeyOrTfsId = new HashMap<>();
		
			// This loop requires a List<Item> under "linkedItems"; a missing key makes it throw
			// NullPointerException.
			List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
			for(Item item : linkedItems) {
				linkedItemsByItemId.put(item.getId(), item);
				// An item with both values is indexed only by its Jira key. An item with neither
				// can be found by id only.
				if(PropertyValidator.isValid(item.getJiraKey())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getJiraKey(), item);
				}else if(PropertyValidator.isValid(item.getTfsId())) {
					linkedItemsByJiraKeyOrTfsId.put(item.getTfsId(), item);
				}
			}
			setLinkedItemsMapForOkr(obj, linkedItemsByItemId, linkedItemsByJiraKeyOrTfsId,
					objAndKrLinkedItemsMap);

			
			if (PropertyValidator.isValid(obj.getBaseItemList())) {
				for (BaseItem kr : obj.getBaseItemList()) {
					Map<String, Item> linkedItemsByItemIdKR = new HashMap<>();
					Map<String, Item> linkedItemsByJiraKeyOrTfsIdKR = new HashMap<>();
					
					// Collect IDs of parent objectives not yet fetched
                    if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
                        for (BaseItemLink krLink : kr.getBaseItemLinks()) {
                            if (!krLink.isArchive() && PropertyValidator.isValid(krLink.getLinkType())
                                    && krLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())
                                    && !PropertyValidator.isValid(piObjectivesById.get(krLink.getBaseItemId()))) {
                                nestedObjectivesIds.add(new ObjectId(krLink.getBaseItemId()));
                            }
                        }
                    }
					
					List<Item> linkedItemsKR = (List<Item>) activeBoardItemsMap.get("linkedItems");
					for(Item item : linkedItemsKR) {
						linkedItemsByItemIdKR.put(item.getId(), item);
						if(PropertyValidator.isValid(item.getJiraKey())) {
							linkedItemsByJiraKeyOrTfsIdKR.put(item.getJiraKey(), item);
						}else if(PropertyValidator.isValid(item.getTfsId())) {
							linkedItemsByJiraKeyOrTfsIdKR.put(item.getTfsId(), item);
						}
						
						setLinkedItemsMapForOkr(kr, linkedItemsByItemIdKR,
								linkedItemsByJiraKeyOrTfsIdKR, objAndKrLinkedItemsMap);
					}
				}
			}
			}
		
		// Recursively fetch nested objectives and their KRs
        if (PropertyValidator.isValid(nestedObjectivesIds)) {
            fetchPIObjectives(nestedObjectivesIds, piObjectivesById);
        }


		}
		}
		catch (Exception e) {
			// Because the method recurses, one failure is logged once per nesting level before it
			// reaches the caller.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	@Override
	public HashMap<String, Object> calculateCompletionForSelectGroups(HashMap<String, Object> requestBody) throws Exception{ 
		try {
			HashMap<String, Object> response = new HashMap<>();
			HashMap<String, Double> completionById = new HashMap<>();
			String sessionId = (String) requestBody.get("sessionId");
			List<String> groupIds = (List<String>) requestBody.get("groupIds");		
			
			ArrayList<ObjectId> objectiveIds = new ArrayList<>();
			List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);
			if (PropertyValidator.isValid(objectiveGroupList)) {
			Map<String, BaseItem> piObjectivesById = new HashMap<>();
			Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
			
					for (BaseItem objectiveGroup : objectiveGroupList) {
						for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
									&& PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode())) {
								// Maps each objective id to every group that lists it as
								// CHILD_GROUP_OBJECTIVE, so an objective in two groups is attached
								// to both at 411.
								if(!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))){
									objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
								}
								List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
								objGroups.add(objectiveGroup);
								
								objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
								objectiveIds.add(new ObjectId(link.getBaseItemId()));
							}
						}
					}
	
					// to fetch KRs linked to the objectives
					if(PropertyValidator.isValid(objectiveIds)) {
						List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
						if (PropertyValidator.isValid(objectivesList)) {
							
							Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
							List<ObjectId> keyResultsIds = new ArrayList<>();
							for (BaseItem objective : objectivesList) {
								if (PropertyValidator.isValid(objective.getStatus())) {
									Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
											objective.getStatus().getColor(),
											objective.getStatus().getCategory());
									objective.setStatus(status);
								}
								if(PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))){
									List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
									for(BaseItem parent : parents) {
										setBaseItemInParent(parent, objective);
										objective.getBaseItemLinks().forEach( link -> {
											if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
													&& !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
													&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
													&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()) && !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
												keyResultsIds.add(new ObjectId(link.getBaseItemId()));
												keyResultMappedByObjective.put(link.getBaseItemId(), objective);							
											}
										});
									}
								}
								
							}
						
							if (PropertyValidator.isValid(keyResultsIds)) {
								List<ObjectId> objectiveIdsToFetch =  new ArrayList<>();
								List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
								keyResultsList.forEach( keyResult -> {
									if (PropertyValidator.isValid(keyResult.getStatus())) {
										Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(),
												keyResult.getStatus().getColor(),
												keyResult.getStatus().getCategory());
										keyResult.setStatus(status);
									}
									setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()) , keyResult);
									// A key result that is itself an objective is fetched as an
									// objective. Any other key result contributes the objectives
									// it names through live PARENT_OKR links.
									if(keyResult.getItemType().getTitle().equals(EnumKendis.OBJECTIVE.getCode())) {
										objectiveIdsToFetch.add(new ObjectId(keyResult.getId()));
									}else {
										for(BaseItemLink link : keyResult.getBaseItemLinks()) {
											if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
													&& PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
												objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));
											}
										}
									}
								
									
								});
								
							
								fetchPIObjectives(objectiveIdsToFetch, piObjectivesById);
								
							}
								
						}
					}
						
					completionById = calculateOkrAndGroupCompletion(objectiveGroupList, sessionId, piObjectivesById);
			}
			// completionById stays empty when none of the groupIds match a stored item.
			response.put("completionById", completionById);
			return response;
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	@Override
	public HashMap<String, Object> getObjectivesOfGroup(HashMap<String, Object> requestBody) throws Exception{
		HashMap<String, Object> response = new HashMap<>();
		List<BaseItem> objectiveList = new ArrayList<>();
		String sessionId = (String) requestBody.get("sessionId");
		String groupId = (String) requestBody.get("groupId");
		// Both ids are required. If either is missing, the response still carries an empty
		// objectives list.
		if(PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(groupId)) {
			List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findBySessionIdAndBaseItemId(sessionId, groupId);
			// Spring Data derives the ascending sequence order from the method name.
			objectiveList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
		} 
		
		response.put("objectives", objectiveList);
		return response;
	}
	
}
