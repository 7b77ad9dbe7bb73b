package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {


	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	@Autowired
	private FieldsRepository fieldsRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public HashMap<String, Object> getObjectivesBySearchQuery(HashMap<String, Object> requestBody) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		String searchQuery = (String) requestBody.get("searchQuery");
		String itemTypeId = (String) requestBody.get("itemTypeId");
		Integer pageIndex = (Integer) requestBody.get("pageIndex");
		Integer pageSize = (Integer) requestBody.get("pageSize");
		// pageIndex and pageSize are unboxed here, so a missing value in the request body throws a
		// NullPointerException.
		Pageable pageable = new PageRequest(pageIndex, pageSize);
		Query query = new Query();
		query.with(pageable);
		query.addCriteria(Criteria.where("archive").is(false));
		String options = "i";
		// Pattern.quote makes the search text match literally, so characters like "." or "*" typed
		// by the user are not treated as regex; "i" makes the match case-insensitive.
		String searchPattern = Pattern.quote(searchQuery);
		Criteria criteria = new Criteria().orOperator(Criteria.where("title").regex(searchPattern, options),
				Criteria.where("key").regex(searchPattern, options));
		query.addCriteria(criteria);
		// itemType is matched on its DBRef id; itemTypeId must be a valid ObjectId hex string or
		// the constructor throws.
		query.addCriteria(Criteria.where("itemType.$id").is(new ObjectId(itemTypeId)));
		// Only these fields are loaded; baseItemLinks must stay in the projection because the
		// group lookup below reads it.
		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("key");
		query.fields().include("baseItemLinks");

		List<BaseItem> objectives = mongoTemplate.find(query, BaseItem.class);
		HashMap<String, BaseItem> objMapById = new HashMap<>();
		Set<ObjectId> baseItemIdsForGroups = new HashSet<>();
		// identify the parent groups for these objectives
		for (BaseItem obj : objectives) {
			if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
				for (BaseItemLink link : obj.getBaseItemLinks()) {
					if (PropertyValidator.isValid(link)
							&& EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
						// The set removes duplicate group ids when several objectives on this page
						// share a group.
						baseItemIdsForGroups.add(new ObjectId(link.getBaseItemId()));
					}
				}
			}
			// Keyed by objective id so that group links below can be limited to objectives on the
			// current page.
			objMapById.put(obj.getId(), obj);
		}
		// load these groups
		Query query21 = new Query();
		// When no objective has a parent group, the set is empty and $in matches nothing, so
		// objectiveGroups is empty.
		query21.addCriteria(Criteria.where("_id").in(baseItemIdsForGroups));
		query21.fields().include("id");
		query21.fields().include("title");
		query21.fields().include("baseItemLinks");
		List<BaseItem> objectiveGroups = mongoTemplate.find(query21, BaseItem.class);
		// export objective ids and it's groups
		HashMap<String, List<BaseItem>> objectiveGroupsByObjId = new HashMap<>();
		for (BaseItem grp : objectiveGroups) {
			if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
				for (BaseItemLink link : grp.getBaseItemLinks()) {
					// A group's child links can point to objectives outside this page; only those
					// found in objMapById are kept.
					if (PropertyValidator.isValid(link)
							&& EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
							&& PropertyValidator.isValid(objMapById.get(link.getBaseItemId()))) {
						// Get-or-create the group list for this objective. A group that links to
						// the same objective twice is added twice.
						List<BaseItem> groupsOfObjective = objectiveGroupsByObjId.get(link.getBaseItemId());
						if (groupsOfObjective == null) {
							groupsOfObjective = new ArrayList<>();
						}
						groupsOfObjective.add(grp);
						objectiveGroupsByObjId.put(link.getBaseItemId(), groupsOfObjective);
					}
				}

			}

		}
		response.put("objectives", objectives);
		response.put("objectiveGroupsByObjId", objectiveGroupsByObjId);
		return response;
	}

	@Override
	public HashMap<String, Object> updateKrTemplate() throws Exception {
		HashMap<String, Object> response = new HashMap<>();

		FieldTemplate fieldTemplate = fieldTemplateRepository.findByType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
		// This assumes the progress field is at index 1 of the template's configured fields. Fewer
		// entries throw IndexOutOfBoundsException.
		Fields progressField = (Fields) fieldTemplate.getConfiguredFields().get(1);
		List<Fields> grpFields = progressField.getGroupFields();
		// Repeat calls have no further effect: once "Start" sits at index 1 it is returned, not
		// added again. The title check is exact and case-sensitive.
		if (grpFields.get(1).getTitle().equals("Start")) {
			response.put("startField", grpFields.get(1));
		} else {
			Fields startField = new Fields("5", "Start", "numberfield", null, false, false, false, false, null,
					"Target", 4, null);
			// The start field is saved before it is inserted, so the progress field stores the
			// persisted copy.
			startField = fieldsRepository.save(startField);
			// Inserting at index 1 moves the old second entry and later ones one place down.
			grpFields.add(1, startField);
			progressField.setGroupFields(grpFields);
			progressField = fieldsRepository.save(progressField);
			response.put("startField", startField);
		}

		return response;
	}
	@Override
	public HashMap<String, Object> getObjectivesWithTrimedLinkedItems(String sessionId) throws Exception {
		HashMap<String, Object> responseJson = new HashMap<>();
		Session session = sessionRepository.findById(sessionId);
		// This path runs only when the flag is exactly false. A null flag throws, and true returns
		// an empty map.
		if (session.getLoadOldObjectivesView().equals(false)) {
			ArrayList<Object> responseList = new ArrayList<>();
			List<BaseItemLink> allBaseItemLinks = loadBaseItemLinksBySessionIdAndType(false, sessionId);
			Map<String, BaseItemLink> groupBaseItemLinkMapByIds = new HashMap<String, BaseItemLink>();
			Map<String, BaseItemLink> baseItemLinkMapByIds = new HashMap<String, BaseItemLink>();
			List<BaseItemLink> listOfBaseItemLinkIds = new ArrayList<BaseItemLink>();
			for (BaseItemLink baseItemLink : allBaseItemLinks) {
				// Links that carry a team id mark their owning item as an objective group.
				if (PropertyValidator.isValid(baseItemLink.getTeamId())) {
					groupBaseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				}
				baseItemLinkMapByIds.put(baseItemLink.getId().toString(), baseItemLink);
				listOfBaseItemLinkIds.add(baseItemLink);
			}

			List<BaseItem> listOfAllBaseItemOfBoard = baseItemRepository.findByBaseItemLinksIn(listOfBaseItemLinkIds);
			List<BaseItem> listOfObjGroup = new ArrayList<BaseItem>();
			Map<String, BaseItem> baseItemsMapByIds = new HashMap<String, BaseItem>();
			Map<String, Object> krWeightsInAllObjectives = new HashMap<String, Object>();
			if (PropertyValidator.isValid(listOfAllBaseItemOfBoard)) {
				for (BaseItem objGroup : listOfAllBaseItemOfBoard) {
					if (PropertyValidator.isValid(objGroup.getBaseItemLinks())) {
						for (BaseItemLink baseItemLink : objGroup.getBaseItemLinks()) {
							// An item is added to the group list once, at its first matching link,
							// because of the break.
							if (PropertyValidator.isValid(baseItemLink)
									&& PropertyValidator.isValid(groupBaseItemLinkMapByIds.get(baseItemLink.getId()))) {
								listOfObjGroup.add(objGroup);
								break;
							}
						}
					}
					// Every board item, groups included, is indexed so that link targets can be
					// resolved without another query.
					baseItemsMapByIds.put(objGroup.getId().toString(), objGroup);
				}

				for (BaseItem baseItemGroup : listOfObjGroup) {
					List<BaseItem> listSubObjectiveData = new ArrayList<BaseItem>();
					List<String> linkedTeamId = new ArrayList<String>();
					Map<String, Object> weightsOflinkObjectives = new HashMap<String, Object>();

					if (PropertyValidator.isValid(baseItemGroup) && PropertyValidator.isValid(baseItemGroup.getBaseItemLinks())) {
						Map<String, Object> krWeightsInSubObjectivesMapById = new HashMap<String, Object>();
						for (BaseItemLink baseItemLink : baseItemGroup.getBaseItemLinks()) {
							if (PropertyValidator.isValid(baseItemLink) && baseItemLink.isArchive() == false
									&& PropertyValidator.isValid(baseItemLink.getBaseItemId())
									&& PropertyValidator.isValid(baseItemsMapByIds.get(baseItemLink.getBaseItemId()))) {
								// Each group works on its own new BaseItem, so the setters below
								// never change the entry cached in baseItemsMapByIds.
								BaseItem copySubObjective = new BaseItem(baseItemsMapByIds.get(baseItemLink.getBaseItemId()));
								List<String> linkedItems = new ArrayList<String>();
								HashMap<String, Object> linkedItemsIdsMapByKeys = new HashMap<String, Object>();
								List<BaseItem> linkedBaseItemList = new ArrayList<BaseItem>();
								if (PropertyValidator.isValid(copySubObjective)
										&& PropertyValidator.isValid(copySubObjective.getBaseItemLinks())) {
									Map<String, Object> krWeightsSubObjectives = new HashMap<String, Object>();
									for (BaseItemLink subObjectiveBaseItemLink : copySubObjective.getBaseItemLinks()) {
										// A link with an item id points to an external linked
										// item. A link without one goes to the else branch, where
										// only child-objective links are followed. Archived links
										// are skipped in both branches.
										if (PropertyValidator.isValid(subObjectiveBaseItemLink)
												&& PropertyValidator.isValid(subObjectiveBaseItemLink.getItemId())
												&& subObjectiveBaseItemLink.isArchive() == false) {
											linkedItems.add(subObjectiveBaseItemLink.getItemId().toString());
											if (PropertyValidator.isValid(subObjectiveBaseItemLink.getLinkedItemById())) {
												Map<String, Object> linkedItemByIdMap = subObjectiveBaseItemLink.getLinkedItemById();
												for (Object itemData : linkedItemByIdMap.values()) {
													Map<String, Object> linkedItemById = (Map<String, Object>) itemData;
													// Every value in linkedItemById is written under the
													// same item id, so the last entry's "key" wins. A
													// value with no "key" throws here.
													linkedItemsIdsMapByKeys.put(subObjectiveBaseItemLink.getItemId().toString(), linkedItemById.get("key").toString());

												}
											}
										} else {
											if (PropertyValidator.isValid(subObjectiveBaseItemLink)
													&& PropertyValidator.isValid(subObjectiveBaseItemLink.getBaseItemId())
													&& subObjectiveBaseItemLink.isArchive() == false) {
												if (EnumKendis.CHILD_OBJECTIVE.getCode()
														.equals(subObjectiveBaseItemLink.getLinkType())) {
													if (PropertyValidator
															.isValid(baseItemsMapByIds.get(subObjectiveBaseItemLink.getBaseItemId()))) {
														BaseItem copySubObjectiveKR = new BaseItem(baseItemsMapByIds.get(subObjectiveBaseItemLink.getBaseItemId()));
														List<String> linkedItemsWithKr = new ArrayList<String>();
														HashMap<String, Object> linkedItemsIdsMapByKeysWithKr = new HashMap<String, Object>();

														// The weight is stored before the key-result type
														// check, so children of other types still get a
														// weight entry but are not added to
														// linkedBaseItemList.
														krWeightsSubObjectives.put(String.valueOf(copySubObjectiveKR.getId()),
																subObjectiveBaseItemLink.getWeightage());
														if (PropertyValidator
																.isValid(copySubObjectiveKR.getType().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()))) {

															if (PropertyValidator.isValid(copySubObjectiveKR) && PropertyValidator
																	.isValid(copySubObjectiveKR.getBaseItemLinks())) {
																for (BaseItemLink subObjectiveBaseItemLinkWithKr : copySubObjectiveKR.getBaseItemLinks()) {
																	if (PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr)
																			&& PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr.getItemId())
																			&& subObjectiveBaseItemLinkWithKr.isArchive() == false) {
																		linkedItemsWithKr.add(subObjectiveBaseItemLinkWithKr.getItemId().toString());
																		if (PropertyValidator.isValid(subObjectiveBaseItemLinkWithKr.getLinkedItemById())) {
																			Map<String, Object> linkedItemByIdMap = subObjectiveBaseItemLinkWithKr.getLinkedItemById();
																			for (Object itemData : linkedItemByIdMap.values()) {
																				Map<String, Object> linkedItemById = (Map<String, Object>) itemData;
																				linkedItemsIdsMapByKeysWithKr.put(subObjectiveBaseItemLinkWithKr.getItemId().toString(), linkedItemById.get("key").toString());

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
																// The status is rebuilt with only id, title, color
																// and category, so only those four fields reach the
																// response.
																Status status = new Status(copySubObjectiveKR.getStatus().getId(), copySubObjectiveKR.getStatus().getTitle(), copySubObjectiveKR.getStatus().getColor(), copySubObjectiveKR.getStatus().getCategory());
																copySubObjectiveKR.setStatus(status);
															}
															// Links and item type are removed to trim the
															// response. The ids and keys gathered above stand in
															// for them.
															copySubObjectiveKR.setBaseItemLinks(null);
															copySubObjectiveKR.setItemType(null);
															linkedBaseItemList.add(copySubObjectiveKR);

														}
													}
												}
											}
										}
									}
									krWeightsInSubObjectivesMapById.put(String.valueOf(copySubObjective.getId()),
											krWeightsSubObjectives);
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
									Status status = new Status(copySubObjective.getStatus().getId(), copySubObjective.getStatus().getTitle(), copySubObjective.getStatus().getColor(), copySubObjective.getStatus().getCategory());
									copySubObjective.setStatus(status);
								}
								copySubObjective.setBaseItemLinks(null);
								copySubObjective.setItemType(null);
								listSubObjectiveData.add(copySubObjective);
								weightsOflinkObjectives.put(String.valueOf(copySubObjective.getId()), baseItemLink.getWeightage());

							}
							// Team ids are collected from every valid link, including archived
							// ones and ones whose target was not found.
							if (PropertyValidator.isValid(baseItemLink.getTeamId())) {
								linkedTeamId.add(baseItemLink.getTeamId());
							}
						}
						// This reserved key sits in the same map as the sub-objective ids, so
						// readers must skip it when they iterate the map.
						krWeightsInSubObjectivesMapById.put("linkObjectivesWeigts", weightsOflinkObjectives);
						krWeightsInAllObjectives.put(String.valueOf(baseItemGroup.getId()), krWeightsInSubObjectivesMapById);
					}

					// A group with no valid links is still returned, but it gets no entry in
					// krWeightsInAllObjectives.
					BaseItem copyGroupObjective= new BaseItem(baseItemGroup);
					if (PropertyValidator.isValid(linkedTeamId)) {
						// For a group, linkedItemsIds holds team ids, not item ids.
						copyGroupObjective.setLinkedItemsIds(linkedTeamId);
					}
					if (PropertyValidator.isValid(copyGroupObjective.getStatus())) {
						Status status = new Status(copyGroupObjective.getStatus().getId(), copyGroupObjective.getStatus().getTitle(), copyGroupObjective.getStatus().getColor(), copyGroupObjective.getStatus().getCategory());
						copyGroupObjective.setStatus(status);
					}
					if (PropertyValidator.isValid(listSubObjectiveData)) {
						copyGroupObjective.setBaseItemList(listSubObjectiveData);
					}

					copyGroupObjective.setBaseItemLinks(null);
					copyGroupObjective.setItemType(null);
					responseList.add(copyGroupObjective);

				}
			}
			responseJson.put("getObjectiveEditModalTemplate", getObjectiveEditModalTemplate(sessionId));
			responseJson.put("objectiveData", responseList);
			responseJson.put("krWeightsInAllObjectives",krWeightsInAllObjectives);

		}
		return responseJson;
	}
}
