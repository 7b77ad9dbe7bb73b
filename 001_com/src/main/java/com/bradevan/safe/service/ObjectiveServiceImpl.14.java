package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	
	/** The push response repository. */
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	/** The mongo config. */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	/** The backlog item repository. */
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	/** The item fetch service. */
	@Autowired
	private RTItemFetchService itemFetchService;
	
	
	/*
	 * Starts a background calculation for one objective or key result: gathers linked
	 * backlog items, progress criteria and parent objectives, computes the completion
	 * figure, and stores the result for polling.
	 */
	private void calculationForSingleItem(BaseItem okr, Optional<String> requestId) {

		// The calculation runs on its own unmanaged thread, so this method returns at once and the
		// caller sees the result only by polling for a PushResponse with this requestId.
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				HashMap<String,Object> responseData = new HashMap<>();

				// Objective  : id, completion
				HashMap<String,Double> completionById = new HashMap<>();

				try {

					Map<String, Set<String>> itemIdsByRt = new HashMap<>();

					// Parent : Linked Items
					Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<>();
					
					// Objective : Progress Criteria
					Map<String, String> okrProgressCriteriaById = new HashMap<>();
								
					List<ObjectId> objectiveIdsToFetch = new ArrayList<>();

					// Progress criteria group fields
					List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();
					
					List<String> objLinkedItemIds = new ArrayList<>();

					// For any other item type nothing is collected, and an empty completionById is
					// still saved as a completed response.
					if(EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
						// Objective
						if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
							// Objective : Linked Backlog items

							for (BaseItemLink bil : okr.getBaseItemLinks()) {
								if (PropertyValidator.isValid(bil) && !bil.isArchive() &&
										"backLogItem".equals(bil.getLinkType())) {

									Set<String> itemIds = new HashSet<>();
									// The set for a release train is reused, so ids from several
									// links accumulate under one train, and the HashSet drops
									// duplicate ids.
									if (PropertyValidator.isValid(itemIdsByRt.get(bil.getReleaseTrainId())))
										itemIds = itemIdsByRt.get(bil.getReleaseTrainId());

									itemIds.add(bil.getBaseItemId());
									objLinkedItemIds.add(bil.getBaseItemId());
									itemIdsByRt.put(bil.getReleaseTrainId(), itemIds);
								}
							}
							// This list is stored by reference and then filled further by the
							// key-result loop below, so the objective's entry also holds the items
							// linked to its "By Items" key results.
							okrLinkedItemMapByOkrId.put(okr.getId(),objLinkedItemIds);
						}
						
						if (PropertyValidator.isValid(okr.getBaseItemList())) { // Key Result(++): Progress %

							for (BaseItem baseItem : okr.getBaseItemList()) {
								
								List<String> krLinkedItemIds = new ArrayList<>();

								String progressCriteriaFieldToShow = "";
								
								if (PropertyValidator.isValid(baseItem.getFields())) {

									for (Fields field : okrProgressCriteriaGroupFields) {
										// Only the first field whose title is exactly "Progress
										// Criteria" is read. If there is none, the criteria stays
										// "" and the key result is treated as neither "By Items"
										// nor "By Objectives".
										if (!field.getTitle().equals("Progress Criteria"))
											continue;

										// The value is cast to String, so any other stored type
										// throws. The exception is caught below and turned into a
										// failure response.
										progressCriteriaFieldToShow = (String) baseItem.getFields().get(field.getId());
										okrProgressCriteriaById.put(baseItem.getId(), progressCriteriaFieldToShow);
										break;
									}
								}

								if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Items")) {

									if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
										for (BaseItemLink bil : baseItem.getBaseItemLinks()) {
											if (PropertyValidator.isValid(bil) && !bil.isArchive() &&
													"backLogItem".equals(bil.getLinkType())) {

												if (PropertyValidator.isValid(bil) && !bil.isArchive() &&
														"backLogItem".equals(bil.getLinkType())) {

													Set<String> itemIds = new HashSet<>();
													if (PropertyValidator.isValid(itemIdsByRt.get(bil.getReleaseTrainId())))
														itemIds = itemIdsByRt.get(bil.getReleaseTrainId());

													itemIds.add(bil.getBaseItemId());
													objLinkedItemIds.add(bil.getBaseItemId());
													itemIdsByRt.put(bil.getReleaseTrainId(), itemIds);
												}
												krLinkedItemIds.add(bil.getBaseItemId());
											}
										}
										okrLinkedItemMapByOkrId.put(baseItem.getId(), krLinkedItemIds);
									}
								}
								if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Objectives")) {
									// Key Result(++): Linked Objective(++): Other Objective's KR
									if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
										for (BaseItemLink bil : baseItem.getBaseItemLinks()) {

											if (PropertyValidator.isValid(bil.getBaseItemId()) && !bil.isArchive() && PropertyValidator.isValid(bil.getLinkType()) &&
													bil.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
												// The ObjectId constructor rejects ids that are not
												// valid ObjectId hex strings, which aborts the whole
												// calculation.
												objectiveIdsToFetch.add(new ObjectId(bil.getBaseItemId()));											
											}
										}
									}
								}
							}	
						}
					}
					else if(EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
						//KeyResult  
						String progressCriteriaFieldToShow = "";
						
						List<String> krLinkedItemIds = new ArrayList<>();
	
						if (PropertyValidator.isValid(okr.getFields())) {
	
							for (Fields field : okrProgressCriteriaGroupFields) {
								if (!field.getTitle().equals("Progress Criteria"))
									continue;
	
								progressCriteriaFieldToShow = (String) okr.getFields().get(field.getId());
								okrProgressCriteriaById.put(okr.getId(), progressCriteriaFieldToShow);
								break;
							}
						}
	
						if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Items")) {
	
							if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
								for (BaseItemLink bil : okr.getBaseItemLinks()) {
									if (PropertyValidator.isValid(bil) && !bil.isArchive() &&
											"backLogItem".equals(bil.getLinkType())) {
	
										if (PropertyValidator.isValid(bil) && !bil.isArchive() &&
												"backLogItem".equals(bil.getLinkType())) {
	
											Set<String> itemIds = new HashSet<>();
											if (PropertyValidator.isValid(itemIdsByRt.get(bil.getReleaseTrainId())))
												itemIds = itemIdsByRt.get(bil.getReleaseTrainId());
	
											itemIds.add(bil.getBaseItemId());
											objLinkedItemIds.add(bil.getBaseItemId());
											itemIdsByRt.put(bil.getReleaseTrainId(), itemIds);
										}
										krLinkedItemIds.add(bil.getBaseItemId());
									}
									
									// This check sits inside the "By Items" loop, so a "By Items"
									// key result also queues its parent objectives for fetching.
									if (PropertyValidator.isValid(bil.getBaseItemId()) && !bil.isArchive() && PropertyValidator.isValid(bil.getLinkType()) &&
											bil.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
										objectiveIdsToFetch.add(new ObjectId(bil.getBaseItemId()));											
									}
								}
								okrLinkedItemMapByOkrId.put(okr.getId(), krLinkedItemIds);
							}
						}
						
						if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Objectives")) {
							// Key Result(++): Linked Objective(++): Other Objective's KR
							if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
								for (BaseItemLink bil : okr.getBaseItemLinks()) {
	
									if (PropertyValidator.isValid(bil.getBaseItemId()) && !bil.isArchive() && PropertyValidator.isValid(bil.getLinkType()) &&
											bil.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
										objectiveIdsToFetch.add(new ObjectId(bil.getBaseItemId()));											
									}
								}
							}
						}
					}

					Map<String,List<BacklogItem>> backlogItemsByRt  = new HashMap<>();
					Map<String, BacklogItem> childItemsById = new HashMap<>();
					
					for (String rtId: itemIdsByRt.keySet()) {
						
						Set<String> itemIds = itemIdsByRt.get(rtId);

						// Only items with rowStatus 0 are returned, so linked ids that match no
						// such item drop out of the calculation.
						List<BacklogItem> backlogItems = backlogItemRepository.findAllByIdInAndRowStatus(new ArrayList<String>(itemIds),0);
						
						List<ObjectId> itemObjectIds = new ArrayList<>();
						for (BacklogItem item : backlogItems) {
							itemObjectIds.add(new ObjectId(item.getId()));
						}

						// Children from all release trains go into one map keyed by id, so an id
						// that appears under two trains keeps the last train's item.
						List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(rtId,itemObjectIds);
						
						for (BacklogItem item : childrenBacklogItems) {
							childItemsById.put(item.getId(), item);
						}

						backlogItemsByRt.put(rtId,  backlogItems);
					}
					
					Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt  = new HashMap<>();
					for (String rtId : backlogItemsByRt.keySet()) {
						Map<String, BacklogItem> backlogItemMapById = new HashMap<String, BacklogItem>();
						// A train gets an entry only when PropertyValidator accepts its item list.
						if (PropertyValidator.isValid(backlogItemsByRt.get(rtId))) {
							List<BacklogItem> backlogItems = backlogItemsByRt.get(rtId);

							for (BacklogItem item : backlogItems) {
								backlogItemMapById.put(item.getId(), item);
							}
							backlogItemsByIdMapForRt.put(rtId, backlogItemMapById);
						}
					}
					
					Map<String, BaseItem> piObjectivesById = new HashMap<>();

					fetchPIObjectives(objectiveIdsToFetch, piObjectivesById);

					// Only the progress criteria of the fetched objectives' key results are
					// recorded here. Their linked backlog items are not loaded.
					for (Map.Entry<String, BaseItem> entry : piObjectivesById.entrySet()) {
						BaseItem piObj = entry.getValue();

						if (PropertyValidator.isValid(piObj.getBaseItemList())) {

							for (BaseItem piObjKeyResult : piObj.getBaseItemList()) {

								String progressCriteriaFieldToShow = "";

								if (PropertyValidator.isValid(piObjKeyResult.getFields())) {
									for (Fields field : okrProgressCriteriaGroupFields) {
										if (!field.getTitle().equals("Progress Criteria"))
											continue;

										progressCriteriaFieldToShow = (String) piObjKeyResult.getFields().get(field.getId());
										okrProgressCriteriaById.put(piObjKeyResult.getId(), progressCriteriaFieldToShow);
										break;
									}
								}
							}
						}
					}

					Map<String, Boolean> objectiveEncountered = new HashMap<>();
					
					if(EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
						Double objCompletion = calculateOkrCompletion(okr,backlogItemsByIdMapForRt,okrProgressCriteriaGroupFields,okrProgressCriteriaById,completionById,childItemsById, piObjectivesById, objectiveEncountered,okrLinkedItemMapByOkrId);
						// Rounds to two decimals, for example 66.6666 becomes 6666.66, which
						// rounds to 6667 and then divides to 66.67.
						completionById.put(okr.getId(), Math.round(objCompletion*100.0)/100.0);
					}
					else if(EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
						Double krCompletion = calculateKrCompletion(okr,backlogItemsByIdMapForRt,okrProgressCriteriaGroupFields,okrProgressCriteriaById,completionById, childItemsById, piObjectivesById, objectiveEncountered,okrLinkedItemMapByOkrId);
						completionById.put(okr.getId(), Math.round(krCompletion*100.0)/100.0);
					}
					
					ObjectMapper mapper = new ObjectMapper();

					// metaMap is the string "{}", so it serializes as a JSON string, not as an
					// empty object.
					responseData.put("metaMap","{}");
					responseData.put("completionById", completionById);
										
					// **** File Storage
					PushResponse pushResponse = new PushResponse();
					// requestId must be present. Both the success and the failure path call get(),
					// so an empty Optional leaves no PushResponse saved for the request.
					pushResponse.setRequestId(requestId.get());
					pushResponse.setResponseCompleted(Boolean.TRUE);

					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);
					
					LOGGER.debug("1. file storage for single OKR calculation items polling");
					
					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
					// The data is stored under the random key before the PushResponse that carries
					// the key is saved, so a poller that finds the response can already read the
					// data.
					MongoSyncUtils.storeData(fileReferenceKey,mapper.writeValueAsString(responseData),mongoConfig);
					
					pushResponse.setContentType("String");
					
					LOGGER.debug("2. file storage for objective calculation polling");
					
					pushResponseRepository.save(pushResponse);

					LOGGER.debug("3. polling saved");
					
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseData = new HashMap<>();
					
					// A failed run is still marked completed but has no fileReferenceKey, so
					// pollers must treat a missing key as a failure.
					PushResponse pushResponse = new PushResponse();
					pushResponse.setRequestId(requestId.get());
					pushResponse.setResponseCompleted(Boolean.TRUE);

					pushResponseRepository.save(pushResponse);
					
				}
			}
		}).start();
	}


}
