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

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private RTItemFetchService itemFetchService;

	/**
	 * Calculates the completion of a single objective or key result in a
	 * background thread and stores the result for polling.
	 *
	 * @param okr
	 * @param requestId
	 */
	private void calculationForSingleItem(BaseItem okr, Optional<String> requestId) {
		// Runs on a new thread so the caller returns at once; the outcome is found later by
		// polling the PushResponse saved under requestId.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseData = new HashMap<>();
				HashMap<String, Double> completionById = new HashMap<>();
				try {
					Map<String, Set<String>> itemIdsByRt = new HashMap<>();
					Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<>();
					Map<String, String> okrProgressCriteriaById = new HashMap<>();
					List<ObjectId> objectiveIdsToFetch = new ArrayList<>();

					// Field definitions used to find the "Progress Criteria" field
					List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

					List<String> objLinkedItemIds = new ArrayList<>();

					// Types other than objective or key result gather nothing and get no
					// completion, but the request is still marked completed with an empty
					// completionById.
					if (EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
						// calculate OKR completion
						if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
							for (BaseItemLink link : okr.getBaseItemLinks()) {
								if (PropertyValidator.isValid(link) && !link.isArchive()
										&& "backLogItem".equals(link.getLinkType())) {

									Set<String> itemIds = new HashSet<>();
									// Item ids are grouped per release train in a set, so an item
									// linked twice is fetched once; objLinkedItemIds is a list and
									// keeps the duplicates.
									if (PropertyValidator.isValid(itemIdsByRt.get(link.getReleaseTrainId()))) {
										itemIds = itemIdsByRt.get(link.getReleaseTrainId());
									}
									itemIds.add(link.getBaseItemId());
									objLinkedItemIds.add(link.getBaseItemId());
									itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
								}
							}
							// This list is the same one the KR loop below keeps appending to, so
							// the entry stored here ends up holding the KR-linked item ids as
							// well.
							okrLinkedItemMapByOkrId.put(okr.getId(), objLinkedItemIds);
						}

						if (PropertyValidator.isValid(okr.getBaseItemList())) {
							// loop through KR entities
							for (BaseItem kr : okr.getBaseItemList()) {
								String progressCriteriaFieldToShow = "";
								// get all the backlog item ids and group it by RT id
								List<String> krLinkedItemIds = new ArrayList<>();

								if (PropertyValidator.isValid(kr.getFields())) {
									for (Fields groupField : okrProgressCriteriaGroupFields) {
										if (groupField.getTitle().equals("Progress Criteria")) {
											// This cast fails if the field value is not a String;
											// the outer catch then completes the request without a
											// result.
											progressCriteriaFieldToShow = (String) kr.getFields().get(groupField.getId());
											okrProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
											// Only the first field titled "Progress Criteria" is
											// used.
											break;
										}
									}
								}

								// "By Items" and "By Objectives" are exclusive: a KR adds either
								// backlog items or parent objective ids, never both.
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
												objLinkedItemIds.add(link.getBaseItemId());
												itemIdsByRt.put(link.getReleaseTrainId(), itemIds);
											}

											krLinkedItemIds.add(link.getBaseItemId());
										}
									}
									okrLinkedItemMapByOkrId.put(kr.getId(), krLinkedItemIds);
								}

								if (PropertyValidator.isValid(progressCriteriaFieldToShow)
										&& progressCriteriaFieldToShow.equals("By Objectives")
										&& PropertyValidator.isValid(kr.getBaseItemLinks())) {

									for (BaseItemLink link : kr.getBaseItemLinks()) {

										if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
												&& PropertyValidator.isValid(link.getLinkType())
												&& link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {

											// The ObjectId constructor throws on a malformed id,
											// which ends the whole calculation through the outer
											// catch.
											objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));
										}
									}
								}
							}
						}
					} else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
						// calculate KR completion
						String progressCriteriaFieldToShow = "";
						List<String> krLinkedItemIds = new ArrayList<>();

						if (PropertyValidator.isValid(okr.getFields())) {
							for (Fields groupField : okrProgressCriteriaGroupFields) {
								if (groupField.getTitle().equals("Progress Criteria")) {
									progressCriteriaFieldToShow = (String) okr.getFields().get(groupField.getId());
									okrProgressCriteriaById.put(okr.getId(), progressCriteriaFieldToShow);
									break;
								}
							}
						}

						if (PropertyValidator.isValid(progressCriteriaFieldToShow)
								&& progressCriteriaFieldToShow.equals("By Items")
								&& PropertyValidator.isValid(okr.getBaseItemLinks())) {

							for (BaseItemLink link : okr.getBaseItemLinks()) {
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

								// In the key result branch, parent OKR links found while walking a
								// "By Items" KR are also queued for fetching.
								if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
										&& PropertyValidator.isValid(link.getLinkType())
										&& link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {

									objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));

								}
							}
							okrLinkedItemMapByOkrId.put(okr.getId(), krLinkedItemIds);
						}

						if (PropertyValidator.isValid(progressCriteriaFieldToShow)
								&& progressCriteriaFieldToShow.equals("By Objectives")
								&& PropertyValidator.isValid(okr.getBaseItemLinks())) {

							for (BaseItemLink link : okr.getBaseItemLinks()) {

								if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
										&& PropertyValidator.isValid(link.getLinkType())
										&& link.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {

									objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));

								}
							}
						}
					}

					Map<String, List<BacklogItem>> backlogItemsByRt = new HashMap<>();
					Map<String, BacklogItem> childItemsById = new HashMap<>();
					// fetch and store backlog items by RT
					for (String key : itemIdsByRt.keySet()) {
						Set<String> itemIds = itemIdsByRt.get(key);
						List<BacklogItem> backlogItems = backlogItemRepository
								.findAllByIdInAndRowStatus(new ArrayList<>(itemIds), 0);

						List<ObjectId> itemObjectIds = new ArrayList<>();
						for (BacklogItem item : backlogItems) {
							itemObjectIds.add(new ObjectId(item.getId()));
						}

						// Children from every release train go into one map keyed by item id.
						List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(key, itemObjectIds);

						for (BacklogItem child : childrenBacklogItems) {
							childItemsById.put(child.getId(), child);
						}

						backlogItemsByRt.put(key, backlogItems);
					}

					Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt = new HashMap<>();

					// create a RT wise backlog items map by item id
					for (String key : backlogItemsByRt.keySet()) {
						Map<String, BacklogItem> backlogItemMapById = new HashMap<>();
						// A release train whose lookup returned no items gets no entry here, so
						// the calculators must allow a missing key.
						if (PropertyValidator.isValid(backlogItemsByRt.get(key))) {
							List<BacklogItem> backlogItems = backlogItemsByRt.get(key);
							for (BacklogItem item : backlogItems) {
								backlogItemMapById.put(item.getId(), item);
							}
							backlogItemsByIdMapForRt.put(key, backlogItemMapById);
						}
					}

					Map<String, BaseItem> piObjectivesById = new HashMap<>();

					fetchPIObjectives(objectiveIdsToFetch, piObjectivesById);

					// The key results of fetched parent objectives need their progress criteria
					// too, so the calculators can evaluate them like local KRs.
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
											okrProgressCriteriaById.put(piObjKeyResult.getId(),
													progressCriteriaFieldToShow);
											break;
										}
									}
								}
							}
						}
					}

					Map<String, Boolean> objectiveEncountered = new HashMap<>();
					if (EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
						Double objCompletion = calculateOkrCompletion(okr, backlogItemsByIdMapForRt,
								okrProgressCriteriaGroupFields, okrProgressCriteriaById, completionById, childItemsById,
								piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId, 0);
						// Rounds to two decimals, e.g. 66.6666 becomes Math.round(6666.66) / 100.0
						// = 66.67.
						completionById.put(okr.getId(), Math.round(objCompletion * 100.0) / 100.0);
					} else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
						Double krCompletion = calculateKrCompletion(okr, backlogItemsByIdMapForRt,
								okrProgressCriteriaGroupFields, okrProgressCriteriaById, completionById, childItemsById,
								piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId);
						completionById.put(okr.getId(), Math.round(krCompletion * 100.0) / 100.0);
					}

					ObjectMapper mapper = new ObjectMapper();
					// Stored as the string "{}", so the JSON holds a quoted string, not an empty
					// object.
					responseData.put("metaMap", "{}");
					responseData.put("completionById", completionById);

					// mark the request as completed and store the result for polling
					PushResponse pushResponse = new PushResponse();
					// requestId must be present; get() throws on an empty Optional.
					pushResponse.setRequestId(requestId.get());
					pushResponse.setResponseCompleted(true);
					// The random key links the saved PushResponse to the stored JSON.
					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);

					LOGGER.debug("1. file storage for single OKR calculation items polling");
					// With NON_NULL, entries whose value is null are left out of the JSON.
					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
					// The data is stored before the PushResponse is saved, so a poller that sees
					// responseCompleted can already read it.
					MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseData), mongoConfig);
					pushResponse.setContentType("String");

					LOGGER.debug("2. file storage for objective calculation polling");
					pushResponseRepository.save(pushResponse);
					LOGGER.debug("3. polling saved");

				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					// On failure no data is stored and no fileReferenceKey is set; the request is
					// still marked completed so pollers stop waiting.
					responseData = new HashMap<>();
					// mark the request as completed without a result
					PushResponse pushResponse = new PushResponse();
					pushResponse.setRequestId(requestId.get());
					pushResponse.setResponseCompleted(true);
					pushResponseRepository.save(pushResponse);
				}
			}
		}).start();

	}
}
