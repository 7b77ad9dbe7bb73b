package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ObjectiveServiceImpl implements ObjectiveService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
	
	@Autowired
	private ItemTypeRepository itemTypeRepository;
	@Autowired
	private BaseItemRepository baseItemRepository;
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;
	@Autowired
	private FieldsRepository fieldsRepository;
	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private AuditLogRepository auditLogRepository;
	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;
	@Autowired
	private ChangeLogSyncServiceImpl changeLogServiceImpl;
	
	@Override
	public HashMap<String,Object> loadObjectivesTemplate() {
		HashMap<String,Object> responseData = new HashMap<String,Object>();
		ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.OBJECTIVE.getCode());
		// The scheme is saved only when the template is created below, and gets an item type only
		// if that type was also created in this call.
		ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
		if(itemType == null) {
			ItemType type = new ItemType();
			type.setTitle(EnumKendis.OBJECTIVE.getCode());
			itemType = (ItemType)itemTypeRepository.save(type);
			itemTypeScheme.setItemType(itemType);
			itemTypeScheme.setWorkflow(null);
		} 
		List<ItemType> itemTypeList = new ArrayList<ItemType>();
		itemTypeList.add(itemType);
		responseData.put("itemTypeList", itemTypeList);
		// Lookup and creation both use the literal "Objective". If they differed, every call would
		// create another template.
		FieldTemplate fieldTemplate = fieldTemplateRepository.findByType("Objective");
		List<Fields> fieldsList;
		if(fieldTemplate == null) {
			LOGGER.debug("NO Template Found for Objectives Creating New Template....");
			fieldTemplate = new FieldTemplate();
			fieldsList = new ArrayList<Fields>();
			fieldsList.add(new Fields("3", "Title", "simpleEditor", null, false, true, false, false, null, null, null));
			fieldsList.add(new Fields("1", "BV Plan", "numberfield", null, false, true, false, false, null, null, null));
			fieldsList.add(new Fields("2", "BV Actual", "numberfield", null, false, true, false, false, null, null, null));
			
			// Reassigned to the saved list so the template references the persisted fields.
			fieldsList = fieldsRepository.save(fieldsList);
			LOGGER.debug("Configured fields for Objectives Template");
			fieldTemplate.setConfiguredFields(fieldsList);
			fieldTemplate.setType("Objective");
			fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
			LOGGER.debug("Template Created For Objectives.");
			itemTypeScheme.setFieldsTemplate(fieldTemplate);
			itemTypeSchemeRepository.save(itemTypeScheme);
		}
		LOGGER.debug("Returning Template for Objectives");
		LOGGER.debug("Preparing Response Data");
		
		responseData.put("template", fieldTemplate);
		return responseData;
	}
	

	@Override
	@Transactional
	public void deleteObjectiveById(HashMap<String, String> request) throws Exception {
		try {
			BaseItem objective;
			HashMap<String,Object> jSONMap = new HashMap<String, Object>();
			HashMap<String,Object> objectMap = new HashMap<String, Object>();
			HashMap<String,Object> data = new HashMap<String, Object>();
			HashMap<String,String> responseData = new HashMap<String, String>();
			Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			ObjectMapper objectMapper = new ObjectMapper();
			TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
			if (request.containsKey("metaMap")) {
				objectMap = gson.fromJson(request.get("metaMap"), typeToken.getType());
			}
			
			// A missing or invalid objId returns silently with no push message.
			if(PropertyValidator.isValid(request.get("objId")) == false) {
				return;
			}
				objective = baseItemRepository.findOne(request.get("objId"));
				// The default group objective is never deleted; returning here also sends no push.
				if(PropertyValidator.isValid(objective) && PropertyValidator.isValid(objective.getItemType()) 
						&& EnumKendis.GROUP_OBJECTIVE.getCode().equals(objective.getItemType().getTitle()) 
						&& objective.getIsDefaultGroup()) {
					return;
				}
				Set<String> resipientEmails = new HashSet<String>();
				resipientEmails.add(objective.getCreatedBy());
				// Any valid unlinkObjective value only detaches the objective from groupId.
				// Otherwise, an item whose type contains "Objective" is archived with its dangling
				// links. Any other item has only the links shared with groupId archived.
				String isObjectiveUnlink = request.get("unlinkObjective");
				if(PropertyValidator.isValid(isObjectiveUnlink)) {
					BaseItem baseItem = baseItemRepository.findOne(request.get("groupId"));
					if (PropertyValidator.isValid(baseItem) && PropertyValidator.isValid(baseItem.getBaseItemLinks())
							&& PropertyValidator.isValid(objective) && PropertyValidator.isValid(objective.getBaseItemLinks())) {
						// Only the first active matching link is archived in each direction,
						// because of the break. The group's link to the objective is PARENT_OKR or
						// CHILD_OBJECTIVE, and the objective's link back to the group is CHILD_OKR
						// or PARENT_OBJECTIVE.
						for (BaseItemLink link : baseItem.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && (EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) || EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()))
									&& objective.getId().equals(link.getBaseItemId()) && !link.isArchive()) {
								link.setArchive(true);
								baseItemLinkRepository.save(link);
								break;
							}
						}
						for (BaseItemLink link : objective.getBaseItemLinks()) {
							if (PropertyValidator.isValid(link) && (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()) || EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType()))
									&& baseItem.getId().equals(link.getBaseItemId()) && !link.isArchive()) {
								link.setArchive(true);
								baseItemLinkRepository.save(link);
								break;
							}
						}
					}
					// The change log is refreshed even when no link matched or groupId was not
					// found.
					changeLogServiceImpl.updateBaseItem(objective.getId());
				}else if(objective.getType().contains("Objective") && !PropertyValidator.isValid(isObjectiveUnlink)) {
					objective.setArchive(true);
					baseItemRepository.save(objective);
					String collectionId = null; 
					// Links with no baseItemId are archived. When several ART_LINK_OBJECTIVE links
					// carry a session other than "-1", the last one seen decides collectionId.
					for(BaseItemLink link : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link)) {
							if(PropertyValidator.isValid(link.getBaseItemId()) == false) {
								link.setArchive(true);
								baseItemLinkRepository.save(link);
								data.put("deletedItem", objective);
							}
							if(EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) && "-1".equals(link.getSessionId()) == false) {
								collectionId = link.getSessionId();
							}
						}
					}
					String linkedCustomViewId = objective.getLinkedCustomView();
					if(PropertyValidator.isValid(linkedCustomViewId) && PropertyValidator.isValid(collectionId)) {
						ObjectiveCustomView linkedView = objectiveCustomViewRepository.findOne(linkedCustomViewId);
						if(PropertyValidator.isValid(linkedView) && PropertyValidator.isValid(linkedView.getLinkedCollections())) {
							// Effectively final copy so the lambda can capture the collection id.
							String finalCollectionId = collectionId;
							linkedView.getLinkedCollections().removeIf(collection -> collection.equals(finalCollectionId));
							objectiveCustomViewRepository.save(linkedView);
						}
					}
						
					// The CHILD_GROUP_OBJECTIVE links pointing at a plain objective are stored on
					// group items, so they are queried directly rather than read from the
					// objective.
					if(PropertyValidator.isValid(objective.getItemType()) 
							&& EnumKendis.OBJECTIVE.getCode().equals(objective.getItemType().getTitle())) {
						Query query = new Query();
						query.addCriteria(Criteria.where("linkType").is(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()));
						query.addCriteria(Criteria.where("baseItemId").is(objective.getId()));
						List<BaseItemLink> parentBaseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
						if(PropertyValidator.isValid(parentBaseItemLinks)) {
							for(BaseItemLink link : parentBaseItemLinks) {
								if(PropertyValidator.isValid(link) && link.isArchive() == false) {
									link.setArchive(true);
									baseItemLinkRepository.save(link);
								}
							}
						}
					}

					// A group objective's delete needs a "sessionId" in the metaMap request value;
					// without it objectMap has no such key and this line throws before the audit
					// log is written.
					if(PropertyValidator.isValid(objective.getItemType()) && objective.getItemType().getTitle().equals(EnumKendis.GROUP_OBJECTIVE.getCode())){
						AuditLog auditLog = new AuditLog();
						String createdBy = objectMap.get("sessionId").toString();
						// Any link with a team id that is neither null nor "0" makes this a team
						// delete event. With no such link it is logged as a custom objective
						// delete.
						BaseItemLink baseItemLink = objective.getBaseItemLinks().stream().filter(link -> "0".equals(link.getTeamId())==false && null!=link.getTeamId()).findAny().orElse(null);
						if(PropertyValidator.isValid(baseItemLink)) {
							Team team = teamRepository.findOne(baseItemLink.getTeamId());
							auditLog.setEventType("OBJECTIVE_TEAM_GROUP_DELETE");
							auditLog.setEventText("Objective for Team "+team.getTitle()+" deleted");
						}else{
							auditLog.setEventType("CUSTOM_OBJECTIVE_DELETE");
							auditLog.setEventText("Custom Objective "+objective.getTitle()+" deleted");
						}
						auditLog.setSessionId(createdBy);
						auditLogRepository.save(auditLog);
					}
				}else {
					// Only links that both point at this item and appear in the group's own link
					// list are archived, matched by link id. The item itself is archived even when
					// groupId finds nothing.
					Query query = new Query();
					query.addCriteria(Criteria.where("baseItemId").is(objective.getId()));
					List<BaseItemLink> linkedItem = mongoTemplate.find(query, BaseItemLink.class);
					BaseItem baseItem = baseItemRepository.findOne(request.get("groupId"));
					if(PropertyValidator.isValid(baseItem)) {
						for(BaseItemLink link : baseItem.getBaseItemLinks()) {
							for(BaseItemLink linked : linkedItem) {
								if(link.getId().equals(linked.getId())) {
									linked.setArchive(true);
									baseItemLinkRepository.save(linked);
									data.put("deletedItem", objective);
									data.put("parentItem", baseItem);
								}
							}
						}
					}
					objective.setArchive(true);
					baseItemRepository.save(objective);
				}
			// The push carries a metaMap only when the request sent one, and its event is set to
			// NEW_OBJECTIVES.
			if(!objectMap.isEmpty()) {
				objectMap.put("event",EnumKendis.NEW_OBJECTIVES.getCode());
				jSONMap.put("metaMap",gson.toJson(objectMap));
			}
			jSONMap.put("push","Self");
			jSONMap.put("action","deleteObjective");
			jSONMap.put("data",data);
			// A serialization failure is only logged, so the archive writes above remain and no
			// push goes out.
			try {
				PushSender.sendMsg(objectMapper.writeValueAsString(jSONMap));
			} catch (JsonProcessingException e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
			}
		} catch (IllegalArgumentException e) {
			LOGGER.error(
					"Objective delete error "+e.getMessage()
					);
			throw e;
		}
	}


	@Override
	public HashMap<String, Object> removeObjectiveRelationFromSession(HashMap<String, String> requestedData) throws Exception {
		HashMap<String, Object> returnData = new HashMap<>();
		try {
			String objectiveId = requestedData.get("objectiveId");
			String linkedCollectionId = requestedData.get("linkedCollectionId");
			if(PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(linkedCollectionId)) {
				BaseItem objective = baseItemRepository.findById(objectiveId);
				if(PropertyValidator.isValid(objective)) {
					List<BaseItemLink> baseItemLinksToRemove = new ArrayList<>();
					// Only the link documents are saved. The objective itself is not saved; the
					// returned copy just has the archived links removed in memory.
					for(BaseItemLink link : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link) && EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()) && linkedCollectionId.equals(link.getSessionId())) {
							link.setArchive(true);
							baseItemLinksToRemove.add(link);
							baseItemLinkRepository.save(link);
						}
					}
					List<BaseItemLink> updateBaseItemLinks = objective.getBaseItemLinks();
					updateBaseItemLinks.removeAll(baseItemLinksToRemove);
					objective.setBaseItemLinks(updateBaseItemLinks);
					returnData.put("updatedObjective",objective);
				}
			}
			return returnData;
		}catch (IllegalArgumentException e) {
			LOGGER.error("Remove Objective Relation From Session Error "+e.getMessage());
			returnData.put("Error occurred at server end while removing PI association of current objective: ", e.getMessage());
			throw e;
		}
	}


	@Override
	@Transactional
	public void removeObjectiveRelation(HashMap<String, String> requestedData) {
		try {
			String objectiveId = requestedData.get("objectiveId");
			String linkedCollectionId = requestedData.get("linkedCollectionId");
			if(PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(linkedCollectionId)) {
				BaseItem objective = baseItemRepository.findById(objectiveId);
				if(PropertyValidator.isValid(objective)) {
					List<String> linkedGroupIds = new ArrayList<>();
					for(BaseItemLink link : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link)) {
							// Group ids are collected so the reverse CHILD_GROUP_OBJECTIVE links
							// can be archived on each group. ART_LINK_OBJECTIVE links for the same
							// collection are archived but need no reverse step.
							if(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && linkedCollectionId.equals(link.getSessionId())
									&& PropertyValidator.isValid(link.getBaseItemId())) {
								link.setArchive(true);
								baseItemLinkRepository.save(link);
								linkedGroupIds.add(link.getBaseItemId());
							}
							if(EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) && linkedCollectionId.equals(link.getSessionId())){
								link.setArchive(true);
								baseItemLinkRepository.save(link);
							}
						}
					}
					if(PropertyValidator.isValid(linkedGroupIds)) {
						List<BaseItem> linkedGroups = baseItemRepository.findByIdIn(linkedGroupIds);
						for(BaseItem linkedGroup : linkedGroups) {
							if(PropertyValidator.isValid(linkedGroup)) {
								for(BaseItemLink groupLink : linkedGroup.getBaseItemLinks()) {
									// Every link on the group pointing at this objective is
									// archived, whatever its session id.
									if(PropertyValidator.isValid(groupLink) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(groupLink.getLinkType()) && objectiveId.equals(groupLink.getBaseItemId())) {
										groupLink.setArchive(true);
										baseItemLinkRepository.save(groupLink);
									}
								}
							}
						}
					}
					
				}
			}
			return;
		}catch (IllegalArgumentException e) {
			LOGGER.error("Remove Objective Relation Error "+e.getMessage());
			throw e;
		}
	}

	@Override
	public HashMap<String, Object> saveWeightsOfObjAndOkr(HashMap<String, Object> request) throws Exception {
		HashMap<String, Object> returnData = new HashMap<>();
		try {
			String parentItemId = (String) request.get("parentItemId");
			BaseItem parentItem = baseItemRepository.findOne(parentItemId);
			List<Map<String, Object>> listOfWeights = (List<Map<String, Object>>) request.get("listOfWeights");
			for (Map<String, Object> map : listOfWeights) {
				String baseItemId = (String) map.get("baseItemId");
				// Parsed through toString, so a number or a numeric string is accepted. For
				// example, 3 becomes 3.0 and "0.25" becomes 0.25, while non-numeric text throws
				// NumberFormatException.
				Double baseItemWeight = Double.valueOf((map.get("baseItemWeight")).toString());
				// The id "-1" addresses the parent itself and sets its linked card weight. Every
				// entry must carry a baseItemId, or this comparison throws.
				if (baseItemId.equals("-1")) {
					parentItem.setLinkedCardWeights(baseItemWeight);
					baseItemRepository.save(parentItem);
					returnData.put("parentItem",parentItem);
				} else {
					if (PropertyValidator.isValid(baseItemId) && PropertyValidator.isValid(baseItemWeight)) {
						BaseItemLink newItemLink = new BaseItemLink();
						List<BaseItemLink> baseItemList = parentItem.getBaseItemLinks();
						if (PropertyValidator.isValid(baseItemList)) {
							// Only the first parent link pointing at the id gets the weight. The
							// change log is refreshed per entry even if none matched, but only
							// when the parent has links.
							for (BaseItemLink link : baseItemList) {
								if (PropertyValidator.isValid(link)) {
									if (baseItemId.equals(link.getBaseItemId())) {
										newItemLink = link;
										newItemLink.setWeightage(baseItemWeight);
										baseItemLinkRepository.save(newItemLink);
										break;
									}
								}
							}
							changeLogServiceImpl.updateBaseItem(parentItemId);
							returnData.put("parentItem", parentItem);
						}
					}
				}
			}
			return returnData;
		} catch (Exception e) {
			LOGGER.error("Error while saving weights of KR");
			throw e;
		}
	}
}
