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
	public HashMap<String, Object> loadObjectivesTemplate() {
		HashMap<String, Object> responseData = new HashMap<String, Object>();
		ItemType itemType = itemTypeRepository.findByTitle(EnumKendis.OBJECTIVE.getCode());
		ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
		if(itemType == null){
			ItemType type1 = new ItemType();
			type1.setTitle(EnumKendis.OBJECTIVE.getCode());
			itemType = itemTypeRepository.save(type1);
			itemTypeScheme.setItemType(itemType);
			itemTypeScheme.setWorkflow(null);
		}
		
		List<ItemType> itemTypeList = new ArrayList<>();
		itemTypeList.add(itemType);
		responseData.put("itemTypeList", itemTypeList);
		FieldTemplate template = fieldTemplateRepository.findByType("Objective");
		if (template == null) {
			LOGGER.debug("NO Template Found for Objectives Creating New Template....");
			template = new FieldTemplate();
			List<Fields> fields = new ArrayList<>();
			fields.add(new Fields("3", "Title", "simpleEditor", null, false, true, false, false,
					null, null, null));
			fields.add(new Fields("1", "BV Plan", "numberfield", null, false, true, false, false,
					null, null, null));
			fields.add(new Fields("2", "BV Actual", "numberfield", null, false, true, false, false,
					null, null, null));
			// Fields are saved before the template so that the template stores the saved field
			// records.
			fields = fieldsRepository.save(fields);
			LOGGER.debug("Configured fields for Objectives Template");
			template.setConfiguredFields(fields);
			template.setType("Objective");
			template = fieldTemplateRepository.save(template);
			LOGGER.debug("Template Created For Objectives.");
			itemTypeScheme.setFieldsTemplate(template);
			itemTypeSchemeRepository.save(itemTypeScheme);
		}
		
		LOGGER.debug("Returning Template for Objectives");
		LOGGER.debug("Preparing Response Data");
		responseData.put("template", template);
		
		return responseData;
	}

	@Override
	@Transactional
	public void deleteObjectiveById(HashMap<String, String> requestBody) throws Exception {
		try {
		    HashMap<String, Object> pushJson = new HashMap<String, Object>();
			HashMap<String, Object> pushMeta = new HashMap<>();
			HashMap<String, Object> dataMap = new HashMap<>();
	        HashMap<String, Object> responseData = new HashMap<String, Object>();
			Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			ObjectMapper mapper = new ObjectMapper();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			// metaMap is parsed before any early return. It stays an empty map when absent, which
			// later decides whether the push carries metaMap.
			if (requestBody.containsKey("metaMap")) {
				pushMeta = gson.fromJson(requestBody.get("metaMap"), T);
			}
			if(!PropertyValidator.isValid(requestBody.get("objId"))) {
				return;
			}
			BaseItem objective = baseItemRepository.findOne(requestBody.get("objId"));
			// Default group objectives are never archived here. The call returns without archiving
			// anything or sending a push.
			if(PropertyValidator.isValid(objective) && PropertyValidator.isValid(objective.getItemType()) 
			         && EnumKendis.GROUP_OBJECTIVE.getCode().equals(objective.getItemType().getTitle())
			         && objective.getIsDefaultGroup()) {
				return;          
			}
			Set<String> recepientEmails = new HashSet<String>();
			recepientEmails.add(objective.getCreatedBy());
			String isObjectiveUnlink = requestBody.get("unlinkObjective");
			// Unlinking archives one active link on each side and leaves the objective itself
			// unarchived. Each loop breaks on its first match, so a second matching link stays
			// active.
			if (PropertyValidator.isValid(isObjectiveUnlink)) {
				BaseItem parentKR = baseItemRepository.findOne(requestBody.get("groupId"));
				if (PropertyValidator.isValid(parentKR) && PropertyValidator.isValid(parentKR.getBaseItemLinks()) && PropertyValidator.isValid(objective) && PropertyValidator.isValid(objective.getBaseItemLinks())) {
					for (BaseItemLink krLink : parentKR.getBaseItemLinks()) {
						if (PropertyValidator.isValid(krLink)
								&& (EnumKendis.PARENT_OKR.getCode().equals(krLink.getLinkType())
										|| EnumKendis.CHILD_OBJECTIVE.getCode().equals(krLink.getLinkType()))
								&& objective.getId().equals(krLink.getBaseItemId()) && !krLink.isArchive()) {
							krLink.setArchive(true);
							baseItemLinkRepository.save(krLink);
							break;
						}
					}
					
					for (BaseItemLink objLink : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(objLink) && (EnumKendis.CHILD_OKR.getCode().equals(objLink.getLinkType()) || EnumKendis.PARENT_OBJECTIVE.getCode().equals(objLink.getLinkType()))
							 && parentKR.getId().equals(objLink.getBaseItemId()) && !objLink.isArchive()) {
							objLink.setArchive(true);
							baseItemLinkRepository.save(objLink);
							break;
						}
					}
				}
				
				changeLogServiceImpl.updateBaseItem(objective.getId());
				
			} else if (objective.getType().contains("Objective") && !PropertyValidator.isValid(isObjectiveUnlink)) {
				objective.setArchive(true);
				baseItemRepository.save(objective);
				
				String collectionId = null;
				
				// Links with no baseItemId are archived. With several ART_LINK_OBJECTIVE links
				// outside session "-1", the last one sets collectionId.
				for (BaseItemLink link : objective.getBaseItemLinks()) {
					if (PropertyValidator.isValid(link)) {
						
						if (!PropertyValidator.isValid(link.getBaseItemId())) {
							link.setArchive(true);
							baseItemLinkRepository.save(link);
							dataMap.put("deletedItem", objective);
						}
						
						if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
								&& !"-1".equals(link.getSessionId())) {
							collectionId = link.getSessionId();
						}
						
					}
				}
				
				String linkedCustomViewId = objective.getLinkedCustomView();
				
				// The collection is removed from the custom view only when both the view id and a
				// collection id are known.
				if (PropertyValidator.isValid(linkedCustomViewId) && PropertyValidator.isValid(collectionId)) {
					ObjectiveCustomView linkedView = objectiveCustomViewRepository.findOne(linkedCustomViewId);
					
					if (PropertyValidator.isValid(linkedView)
							&& PropertyValidator.isValid(linkedView.getLinkedCollections())) {
						final String finalCollectionId = collectionId;
						linkedView.getLinkedCollections().removeIf(id -> id.equals(finalCollectionId));
						objectiveCustomViewRepository.save(linkedView);
					}
				}
				// archive the group links that point at this objective
				if(PropertyValidator.isValid(objective.getItemType()) && 
						EnumKendis.OBJECTIVE.getCode().equals(objective.getItemType().getTitle())) {
					Query query = new Query();
			        query.addCriteria(Criteria.where("linkType").is(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()));
			        query.addCriteria(Criteria.where("baseItemId").is(objective.getId()));
			        List<BaseItemLink> parentBaseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
			        if (PropertyValidator.isValid(parentBaseItemLinks)) 
					{
			        	for (BaseItemLink link : parentBaseItemLinks) {
							if (PropertyValidator.isValid(link)) 
							{
								if(!link.isArchive()) {
									link.setArchive(true);
									baseItemLinkRepository.save(link);
								}
							}
			        	}
			        }	
				}
				//Audit trail for group objective deletion
				if(PropertyValidator.isValid(objective.getItemType()) && 
						objective.getItemType().getTitle().equals(EnumKendis.GROUP_OBJECTIVE.getCode()))
				{
					AuditLog auditLogEntry = new AuditLog();
					// Deleting a group objective requires metaMap with a sessionId, because the
					// audit entry is tied to it.
					final String sessionId = pushMeta.get("sessionId").toString();
					// Any link whose team id is set and is not "0" marks a team objective. Without
					// such a link, the entry is logged as a custom objective deletion.
					BaseItemLink teamLink = objective.getBaseItemLinks().stream().filter(baseItemLink -> (!("0").equals(baseItemLink.getTeamId())) && (null!=baseItemLink.getTeamId())).findAny().orElse(null);
		        	if(PropertyValidator.isValid(teamLink))
		        	{
		        		Team team = teamRepository.findOne(teamLink.getTeamId());
		        		auditLogEntry.setEventType("OBJECTIVE_TEAM_GROUP_DELETE");
		        		auditLogEntry.setEventText("Objective for Team " + team.getTitle() +" deleted");
		        	}
		        	else {
		        		auditLogEntry.setEventType("CUSTOM_OBJECTIVE_DELETE");
		        		auditLogEntry.setEventText("Custom Objective " + objective.getTitle() +" deleted");		        		
		        	}
		        	auditLogEntry.setSessionId(sessionId);
					auditLogRepository.save(auditLogEntry);
				}
		        
			} else {
				// Only links that point at the objective and also appear in the group's own link
				// list are archived. They are matched by link id. dataMap records both items for
				// the push.
				Query query = new Query();
		        query.addCriteria(Criteria.where("baseItemId").is(objective.getId()));
				List<BaseItemLink> linkedItem = mongoTemplate.find(query, BaseItemLink.class);
				BaseItem group = baseItemRepository.findOne(requestBody.get("groupId"));
				if (PropertyValidator.isValid(group)) {
					for (BaseItemLink link : group.getBaseItemLinks()) {
						for (BaseItemLink item : linkedItem) {
							if (link.getId().equals(item.getId())) {
								item.setArchive(true);
								baseItemLinkRepository.save(item);
								dataMap.put("deletedItem", objective);
								dataMap.put("parentItem", group);
							}
						}
					}
				}
				objective.setArchive(true);
			    baseItemRepository.save(objective);
			}
			
			// The event code is added only when the caller supplied metaMap.
			if (!pushMeta.isEmpty()) {
				pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
				pushJson.put("metaMap", gson.toJson(pushMeta));
			}
			pushJson.put("push", "Self");
			pushJson.put("action", "deleteObjective");
			pushJson.put("data", dataMap);
			// A serialization failure is logged and swallowed, so the archive changes made above
			// still stand.
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
			}
			
		}catch(IllegalArgumentException e) {
			LOGGER.error("Objective delete error " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Remove Objective Relation from PI
	 * 
	 * @param requestBody
	 * @return HashMap<String, Object>
	 */
	@Override
	public HashMap<String, Object> removeObjectiveRelationFromSession(HashMap<String, String> requestBody) throws Exception {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			String objectiveId = requestBody.get("objectiveId");
			String linkedCollectionId = requestBody.get("linkedCollectionId");
			if(PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(linkedCollectionId)) {
				BaseItem objective = baseItemRepository.findById(objectiveId);
				if(PropertyValidator.isValid(objective)) {
					List<BaseItemLink> baseItemLinksToRemove = new ArrayList<>();
					for(BaseItemLink link : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link) && EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType())
								&& linkedCollectionId.equals(link.getSessionId())) {
							link.setArchive(true);
							baseItemLinksToRemove.add(link);
							baseItemLinkRepository.save(link);
						}
					}
					// update base items in objective, to remove removed links
					List<BaseItemLink> updateBaseItemLinks = objective.getBaseItemLinks();
					updateBaseItemLinks.removeAll(baseItemLinksToRemove);
					objective.setBaseItemLinks(updateBaseItemLinks);
					response.put("updatedObjective", objective);
				}
			}
		}catch(IllegalArgumentException e) {
			LOGGER.error("Remove Objective Relation From Session Error " + e.getMessage());
			response.put("Error occurred at server end while removing PI association of current objective: ", e.getMessage());
			throw e;
		}
		return response;
	}
	
	@Override
	@Transactional
	public void removeObjectiveRelation(HashMap<String, String> requestBody) {
		try {
			String objectiveId = requestBody.get("objectiveId");
			String linkedCollectionId = requestBody.get("linkedCollectionId");
			if(PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(linkedCollectionId)) {
				BaseItem objective = baseItemRepository.findById(objectiveId);
				if(PropertyValidator.isValid(objective)) {
					List<String> linkedGroupIds = new ArrayList<>();
					for(BaseItemLink link : objective.getBaseItemLinks()) {
						if(PropertyValidator.isValid(link)) {
							if(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
									&& linkedCollectionId.equals(link.getSessionId())
									&& PropertyValidator.isValid(link.getBaseItemId()))
									{
									link.setArchive(true);
									baseItemLinkRepository.save(link);
									linkedGroupIds.add(link.getBaseItemId());
									}
							if(EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
									&& linkedCollectionId.equals(link.getSessionId())) {
								link.setArchive(true);
								baseItemLinkRepository.save(link);
							}
						}
					}
					
					// Groups are fetched in one query, and only when at least one group link was
					// archived.
					if(PropertyValidator.isValid(linkedGroupIds)) {
						List<BaseItem> linkedGroups = baseItemRepository.findByIdIn(linkedGroupIds);
						for(BaseItem linkedGroup : linkedGroups) {
							if(PropertyValidator.isValid(linkedGroup)) {
								for(BaseItemLink groupLink : linkedGroup.getBaseItemLinks()) {
									if(PropertyValidator.isValid(groupLink) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(groupLink.getLinkType())
											&& objectiveId.equals(groupLink.getBaseItemId())) {
										groupLink.setArchive(true);
										baseItemLinkRepository.save(groupLink);
									}
								}
							}
						}
					}
				}
			}
		}catch(IllegalArgumentException e) {
			LOGGER.error("Remove Objective Relation Error " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Save Weights Of Objectives and Key Results
	 * 
	 * @param requestBody
	 * @return HashMap<String, Object>
	 */
	@Override
	public HashMap<String, Object> saveWeightsOfObjAndOkr(HashMap<String, Object> requestBody) throws Exception {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			String parentItemId = (String) requestBody.get("parentItemId");
			BaseItem parentItem = baseItemRepository.findOne(parentItemId);
			List<Map<String, Object>> listOfWeights = (List<Map<String, Object>>) requestBody.get("listOfWeights");
			for (Map<String, Object> item : listOfWeights) {
				String baseItemId = (String) item.get("baseItemId"); 
				// Parsing goes through toString, so numbers and numeric strings both work. For
				// example, Integer 3 becomes 3.0 and "2.5" becomes 2.5.
				Double baseItemWeight = Double.valueOf(item.get("baseItemWeight").toString());
				if(baseItemId.equals("-1")) {
					parentItem.setLinkedCardWeights(baseItemWeight);
					baseItemRepository.save(parentItem);
					response.put("parentItem", parentItem);
				}
				else if(PropertyValidator.isValid(baseItemId) && PropertyValidator.isValid(baseItemWeight)) {
						BaseItemLink newItemLink = new BaseItemLink();
						List<BaseItemLink> baseItemList = parentItem.getBaseItemLinks();
						if (PropertyValidator.isValid(baseItemList)) {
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
						
						// The change log is refreshed once per weighted entry, even when no link
						// matched.
						changeLogServiceImpl.updateBaseItem(parentItemId);
						response.put("parentItem", parentItem);
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error("Error while saving weights of KR");
			throw e;
		}
		return response;
	}

}
