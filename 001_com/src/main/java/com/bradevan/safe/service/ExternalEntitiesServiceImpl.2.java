package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

	
	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
    private MongoTemplate mongoTemplate;

	
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
    private BaseItemRepository baseItemRepository;
	
	@Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

	@Override
	public List<String> fetchHistory(HashMap<String, String> requestBody) {

		Boolean forEmail = false;
		String entityId = null;
		String entityType = null;
		String zoneOffset = null;
		Boolean isMockingMode = false;

		entityId = requestBody.get("entityId");
		entityType = requestBody.get("entityType");
		zoneOffset = requestBody.get("zoneOffset");
		isMockingMode = null == requestBody.get("isMockingMode") ? false : true;
		List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(entityId, entityType);
	
		
		// Fetching History for EntityId and Type in Conversation
		Query query = new Query();
		query.addCriteria(Criteria.where("detail.entityId").is(entityId).andOperator(Criteria.where("detail.entityType").is(entityType)));

		List<ItemLog> conversationLog = mongoTemplate.find(query, ItemLog.class);
		
		// Fetching this entity and the logs of its linked items
		query = new Query();
		
		List<ItemLog> okrItemLogList = new ArrayList<ItemLog>();

		query.addCriteria(Criteria.where("id").is(entityId));
		BaseItem baseItem = mongoTemplate.findOne(query, BaseItem.class);
		List<String> baseItemLinkIds = new ArrayList<String>();
		if(PropertyValidator.isValid(baseItem)) {
			List<BaseItemLink> objBaseItemLinkList = baseItem.getBaseItemLinks();
			List<String> linkedItemIds = new ArrayList<String>();
			List<String> baseItemIDs = new ArrayList<String>();
			
			objBaseItemLinkList.forEach(link -> {
			    if(PropertyValidator.isValid(link.getLinkedItemById())) {
			    	linkedItemIds.add(link.getId());
			    } else if (PropertyValidator.isValid(link.getBaseItemId()) && PropertyValidator.isValid(link.getLinkType())
			    		&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
			    		&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
			    		&& !link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode())
			    		&& !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
			    	baseItemIDs.add(link.getBaseItemId());
					baseItemLinkIds.add(link.getId());
			    }
			});
			
			Query query3 = new Query();
			query3.addCriteria(Criteria.where("id").in(baseItemIDs));
			List<BaseItem> orkChildBaseItem = mongoTemplate.find(query3, BaseItem.class);
			
			List<String> okrChildIDs = new ArrayList<String>();
			if(orkChildBaseItem.size() > 0) {
				orkChildBaseItem.get(0).getBaseItemLinks().forEach( okrChild -> {
				    if(   PropertyValidator.isValid(okrChild.getBaseItemId()) 
				    		&&  PropertyValidator.isValid(okrChild.getLinkType()) 
				    		  && !okrChild.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) 
				    		  && !okrChild.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
				    		  && !okrChild.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode()) 
				    		  && !okrChild.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode()) 
				    		  && !okrChild.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
				    	okrChildIDs.add(okrChild.getId());
				    }
				});
			
			}

			List<String> okrItemIDs = new ArrayList<String>();
			okrItemIDs.addAll(linkedItemIds);
			okrItemIDs.addAll(okrChildIDs);
			
			
			Query query41 = new Query();
		
			query41.addCriteria(Criteria.where("itemId").in(okrItemIDs));
	
			okrItemLogList = mongoTemplate.find(query41, ItemLog.class);
			
		}

			Query linkingQuery = new Query();
	    
			linkingQuery.addCriteria(Criteria.where("baseItemId").is(entityId));
			linkingQuery.addCriteria(Criteria.where("archive").ne(null));
			
			List<BaseItemLink> baseItemLinkList = mongoTemplate.find(linkingQuery, BaseItemLink.class);
			
			
			for(BaseItemLink _link: baseItemLinkList) {
				 if(   PropertyValidator.isValid(_link.getBaseItemId()) 
				    		&&  PropertyValidator.isValid(_link.getLinkType()) 
				    		  && !_link.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
				    		  && !_link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode()) ) {
					 baseItemLinkIds.add(_link.getId());
				 }
			}
			
			
			Query linkingLogQuery = new Query();
			
			linkingLogQuery.addCriteria(Criteria.where("itemId").in(baseItemLinkIds));
			List<ItemLog> linkingLog = mongoTemplate.find(linkingLogQuery, ItemLog.class);
			
		
			List<ItemLog> newItemList = new ArrayList<ItemLog>();
			newItemList.addAll(itemList);
			newItemList.addAll(conversationLog);
			newItemList.addAll(okrItemLogList);
			newItemList.addAll(linkingLog);
			
			
			Collections.sort(newItemList, new Comparator<ItemLog>() {
				 public int compare(ItemLog log1, ItemLog log2)
				    {

				        // ## Ascending order
					  return log1.getCreatedOn().compareTo(log2.getCreatedOn());
					 
	  
				    }
			});
			
			List<String> historyList = new ArrayList<String>();
			ObjectMapper mapper = new ObjectMapper();
			
			Map<String, String> map;
			int descriptionCount = 0;
			
		
			// saving baseItem in case need in update item
			BaseItem savedBaseItem = null;
			 FieldTemplate savedBaseItemTemplate = new FieldTemplate();
			 Map<String, Fields> fieldsIdMap = new HashMap<String, Fields>();
			
			for (ItemLog item : newItemList)  {
				
				boolean anyActivity =false;
				String historyString = "";
				
			    String jsonChanges = item.getChanges();
			    if(jsonChanges == null) continue;

			    Calendar cal = Calendar.getInstance();       
				cal.setTime(item.getCreatedOn());
				cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
			
				DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy hh:mm a");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
				String strDate = dateFormat.format(cal.getTime());
				
				if(item.getItemType().equals("BaseItemLink")) {
					
					
					String _linkedItemID= item.getItemId();
					Query baseItemLinkQuery = new Query();
			    
					baseItemLinkQuery.addCriteria(Criteria.where("_id").is(new ObjectId(_linkedItemID)));
					List<Boolean> booleanList = new ArrayList<Boolean>();
					booleanList.add(false);
					booleanList.add(true);
					baseItemLinkQuery.addCriteria(Criteria.where("archive").in(booleanList));
					
					BaseItemLink linkItem = mongoTemplate.findOne(baseItemLinkQuery, BaseItemLink.class);
				  
					
					if(PropertyValidator.isValid(linkItem)) {
						
						if(PropertyValidator.isValid(linkItem.getItemId())) {
							
							
							Item linkedItemDetail = itemRepository.findById(linkItem.getItemId());
							
							
							if(PropertyValidator.isValid(linkedItemDetail)) {
								
								if(item.getEventType().equals("DELETED")) {
									
									String itemKey = "";
									if(PropertyValidator.isValid(linkedItemDetail.getJiraKey()))
										itemKey = linkedItemDetail.getJiraKey();
									if(PropertyValidator.isValid(linkedItemDetail.getKendisKey()))
										itemKey = linkedItemDetail.getKendisKey();
					
									historyString += "<div class='nm-dt'><span class='txtgr'>"+escapeHtml(itemKey)+"</span>  <strong>"+escapeHtml(linkedItemDetail.getTitle())+"</strong> Unlinked by <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on"
											+" "+strDate+"</div>";
								} else if(!jsonChanges.equals("{}")) {
								
									String itemKey = "";
									if(PropertyValidator.isValid(linkedItemDetail.getJiraKey()))
										itemKey = linkedItemDetail.getJiraKey();
									if(PropertyValidator.isValid(linkedItemDetail.getKendisKey()))
										itemKey = linkedItemDetail.getKendisKey();
									if(PropertyValidator.isValid(linkedItemDetail.getTfsId()))
										itemKey = linkedItemDetail.getTfsId();
					
									historyString += "<div class='nm-dt'><span class='txtgr'>"+escapeHtml(itemKey)+"</span> <strong>"+escapeHtml(linkedItemDetail.getTitle())+"</strong> Linked by <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on"
											+" "+strDate+"</div>";
								
								}
								
							
							
							}
							
						 
					
						} else if (PropertyValidator.isValid(linkItem.getBaseItemId())) {
							try {
							
							 map = mapper.readValue(jsonChanges,Map.class);
							if(map.size()==1 && PropertyValidator.isValid(map.get("archive"))) {
								map = (HashMap)item.getDetail();
							
							}
							Map<String, String> objectAndGroupName =  extractGroupNameAndObjectiveNameFromJsonChanges(mapper, map);
							
			
							String linkAction = " Linked with ";
							
						    if(item.getEventType().equals("DELETED")) {
						    	linkAction = " Unlinked from ";
						    }
							if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective")) && PropertyValidator.isValid(objectAndGroupName.get("groupKey"))) {
								historyString += "<div class='nm-dt'><span class='txtgr'>"+escapeHtml(objectAndGroupName.get("objectiveKey"))+"</span> <strong>"+escapeHtml(objectAndGroupName.get("objective").toString())+"</strong>"+linkAction+"<span class='txtgr mr-5'>"+escapeHtml(objectAndGroupName.get("groupKey"))+"</span><strong>"+escapeHtml(objectAndGroupName.get("group").toString())+"</strong> By <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on"
										+" "+strDate+"</div>";
							
							} else if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective"))) {
							historyString += "<div class='nm-dt'><span class='txtgr'>"+escapeHtml(objectAndGroupName.get("objectiveKey"))+"</span> <strong>"+escapeHtml(objectAndGroupName.get("objective").toString())+"</strong>"+linkAction+"<strong>"+escapeHtml(objectAndGroupName.get("group").toString())+"</strong> By <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on"
									+" "+strDate+"</div>";
							
							}
							}catch(Exception e) {
								LOGGER.error(e.toString());
							}
						
						}
					} else if(!PropertyValidator.isValid(linkItem) && (item.getEventType().equals("CREATED") || item.getEventType().equals("DELETED") )) {
						try {
						
						map = mapper.readValue(jsonChanges,Map.class);
						
						
						Map<String, String> objectAndGroupName =  extractGroupNameAndObjectiveNameFromJsonChanges(mapper, map);
						
						if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective"))) {
						historyString += "<div class='nm-dt'><span class='key'>"+escapeHtml(objectAndGroupName.get("objectiveKey"))+"</span> <strong>"+escapeHtml(objectAndGroupName.get("objective"))+"</strong> Linked with <strong>"+escapeHtml(objectAndGroupName.get("group"))+"</strong> By <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on"
								+" "+strDate+"</div>";
						
						}
						} catch (Exception e) {
						 
						}
					}
					
					if(!historyString.equals("")) historyList.add(historyString);
					if(forEmail) break;
					
					
				} else if(item.getItemType().equals("Watcher")) {
					try {
						
						map = mapper.readValue(jsonChanges,Map.class);
						Iterator it = map.entrySet().iterator();
					
						while (it.hasNext()) {
							
							Map.Entry pair = (Map.Entry)it.next();
							
							if(pair.getKey().equals("archive")) {

								LinkedHashMap<Object, Object> userDetail = (LinkedHashMap<Object, Object>)item.getDetail();
								
								if(pair.getValue().equals(false)) {
									
									historyString += "<div class='nm-dt'><span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"<span> added `"+escapeHtml(userDetail.get("title"))+"` as a watcher.</span></div>";
								} else {
									
									historyString += "<div class='nm-dt'><span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"<span> deleted `"+escapeHtml(userDetail.get("title"))+"` as a watcher.</span></div>";
								}
							}
						}
					} catch (Exception e) {
						LOGGER.error(e.toString());
					}
					if(!historyString.equals("")) historyList.add(historyString);
					if(forEmail) break;
				} else {
					String eventType = item.getEventType();
					eventType =   eventType.substring(0, 1).toUpperCase() + eventType.substring(1).toLowerCase();
					
					if(!forEmail) historyString += "<div class='nm-dt'> "+ escapeHtml(eventType) +" by <span class='by'>"+escapeHtml(StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";
				
					
					
					try {
						
						map = mapper.readValue(jsonChanges,Map.class);
					
						Iterator it = map.entrySet().iterator();
					
						while (it.hasNext()) {
							
							Map.Entry pair = (Map.Entry)it.next();
							
							if(pair.getKey().equals("id"))
								continue;
							
							
							if(item.getItemType().equals("Conversation") && !pair.getKey().equals("text")) continue;
							
							
							if(pair.getKey().equals("fields")) {
								
								Map<String, Object> fieldsMap = (HashMap<String, Object>) pair.getValue();
								Iterator fieldsIterator = fieldsMap.entrySet().iterator();
								
								if(fieldsMap.isEmpty()) continue;
								
								while (fieldsIterator.hasNext()) {
									
									Map.Entry fieldPair = (Map.Entry)fieldsIterator.next();
									
									if(item.getItemType().equals("BaseItem")) {

										if(!PropertyValidator.isValid(savedBaseItem)) {
											 savedBaseItem = baseItemRepository.findOne(item.getItemId());
											if(PropertyValidator.isValid(savedBaseItem)) {
												 
												 savedBaseItemTemplate = savedBaseItem.getFieldsTemplate();
												 if(PropertyValidator.isValid(savedBaseItemTemplate)) {
													 if(PropertyValidator.isValid(savedBaseItemTemplate.getConfiguredFields())) {
														 for(Fields field: savedBaseItemTemplate.getConfiguredFields()) {
															 if(PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
																	for(Fields _field : field.getGroupFields()) {
																		fieldsIdMap.put(_field.getId(), _field);
																	}
																} else {
																
																	fieldsIdMap.put(field.getId(), field);
																}
														 }
													 }
												 } else if(PropertyValidator.isValid(savedBaseItem.getItemType())) {
									                 
										                ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(savedBaseItem.getItemType());  
									                   
										                if( PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate()) && PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
									                   
									                	   for(Fields field: itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
															 if(PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
																	for(Fields _field : field.getGroupFields()) {
																		fieldsIdMap.put(_field.getId(), _field);
																	}
																} else {
																	fieldsIdMap.put(field.getId(), field);
																}
														 }
									                   
									                   
									                   }
									               
									                   
									                }
											}
				
										}
										String fieldKey = (String) fieldPair.getKey();
									
										Fields field = fieldsIdMap.get(fieldKey);
										String value = "";
										 
										if(PropertyValidator.isValid(field) && field.getTitle().equals("Shape")) continue;
											
											Object fieldValue = fieldPair.getValue();
												
											if(PropertyValidator.isValid(field)) {
												
												   historyString += " <div class='line prow '> ";	
												 historyString += escapeHtml(StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(field.getTitle()), ' ')));
												 
												 if(field.getType().equals("datepicker")) {
													 
													  if(fieldValue instanceof String) {
													
														   
														  Calendar calField = Calendar.getInstance();
														  SimpleDateFormat inputFormat = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
								                        
								                        Date resolutionDate = inputFormat.parse((String) fieldValue);
								                        calField.setTime(resolutionDate);
														  
														  calField.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
															
															DateFormat dateFormatField = new SimpleDateFormat("d MMM yyyy ");
															dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
														
														 value = dateFormatField.format(calField.getTime());
														 
													  } else if(fieldValue instanceof Map) {
															LinkedHashMap<String, Object> date = (LinkedHashMap<String, Object>) fieldValue;
														  
														  if(PropertyValidator.isValid(date.get("right"))) {
															  SimpleDateFormat  inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
															  
															 
															   String resolutionDateString = (String) date.get("right");
														        Date resolutionDate = inputFormat.parse(resolutionDateString);
														      Calendar calField = Calendar.getInstance();
														        calField.setTime(resolutionDate);
															 
																  calField.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
																	
																	DateFormat dateFormatField = new SimpleDateFormat("d MMM yyyy ");
																	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
																
																 value = dateFormatField.format(calField.getTime());
														  }
													  }
													 
												 
												 } else if(field.getType().equals("userpicker")) {
													 
													 if(fieldValue instanceof Map) {
														 
														 
														 LinkedHashMap<String, Object> user = (LinkedHashMap<String, Object>) fieldValue;
														
															 if(!PropertyValidator.isValid(user.get("right"))) {
																 Map<String, Object> userObject = new HashMap<String, Object>();
																 userObject = (Map<String, Object>)getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
																 if(!PropertyValidator.isValid(userObject)) {
																	 
																	value ="Unassigned";

																 } else if(PropertyValidator.isValid(userObject) && !userObject.isEmpty()) {
																	 value = (String) userObject.get("fullName");
																 } else {
																	  user = (LinkedHashMap<String, Object>) fieldValue;
																	value = (String) user.get("fullName");
																 }
																 
															 } else {
																 user = (LinkedHashMap<String, Object>) user.get("right"); 
																 
																 if(!user.isEmpty()) {
																	 value = (String) user.get("fullName");
																	 
																 }
																 
															 }
														 
														 } else if(fieldValue instanceof ArrayList) {
															 ArrayList<LinkedHashMap<String, Object>> users = (ArrayList<LinkedHashMap<String, Object>>) fieldValue;
															 
															 if(users.size()==0) {
																 value = value +  "Unassigned";
															 } else {
																 for(int i=0;i<users.size(); i++) {
																	 LinkedHashMap<String, Object> user = users.get(i);
																	if(PropertyValidator.isValid(user) && !user.isEmpty()) {
																		
																		
																		value = value + (String) user.get("fullName");
																		if(i!=users.size()-1) {
																		value += ", ";
																		}
																		
																	 
																	}
																}  
																 
															 }
														  
														 
													 }
													 
													 
													 
												 } else if(field.getType().equals("severity")) {
													 
													 if(fieldValue instanceof Map) {
														 
														 LinkedHashMap<String, Object> severity = (LinkedHashMap<String, Object>) fieldValue;
							
														 
															 if(!PropertyValidator.isValid(severity.get("right"))) {
																 
																 Map<String, Object> severityObject = new HashMap<String, Object>();
																 severityObject = (Map<String, Object>)getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
																 if(PropertyValidator.isValid(severityObject)) {
																	 if(!severityObject.isEmpty()) {
																		 value = (String) severityObject.get("title");
																	 }
																 } else {
																	 severity = (LinkedHashMap<String, Object>) fieldValue;
																	 
																	 value = (String) severity.get("title");
																 }
															 } else {
																 severity = (LinkedHashMap<String, Object>) severity.get("right"); 
																 
																 if(!severity.isEmpty()) {
																	 value = (String) severity.get("title");
																	 
																 }
																 
															 }
														 
														 
														 
													 }
													 
													 
												 } else if(field.getType().equals("singleselect")) {
													 
													 if(fieldValue instanceof Map) {
														 
														 LinkedHashMap<String, Object> singleSelectValue = (LinkedHashMap<String, Object>) fieldValue;
														 
															 if(!PropertyValidator.isValid(singleSelectValue.get("right"))) {
																 
																 Map<String, Object> singleSelectValueObject = new HashMap<String, Object>();
																 singleSelectValueObject = (Map<String, Object>)getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
																 if(!singleSelectValueObject.isEmpty()) {
																	 value = (String) singleSelectValueObject.get("title");
																 }
															 } else {
																 if(singleSelectValue.get("right") instanceof String ) {
																	 
																	 value = (String) singleSelectValue.get("right");

																 } else {
																 
																 singleSelectValue = (LinkedHashMap<String, Object>) singleSelectValue.get("right"); 
																 
																 if(PropertyValidator.isValid(singleSelectValue) && !singleSelectValue.isEmpty()) {
																	 value = (String) singleSelectValue.get("title");
																	 
																 }}
																 
															 }
														 
														 
														 
													 } else {
														 
														 
														 value = (String) fieldValue;			
														 
													}
													 
												 } else if(field.getType().equals("numberfield")) {
													 
													 
													 if(fieldValue.getClass().getSimpleName().equals("Integer") || fieldValue.getClass().getSimpleName().equals("Double") )
													 {
														 
														 value = fieldValue.toString();			
														 
														 
													 } else  if(fieldValue instanceof Map) {
														 
														 LinkedHashMap<String, Object> valueMap = (LinkedHashMap<String, Object>) fieldValue;
														 
															 if(PropertyValidator.isValid(valueMap.get("right"))) {
																 value = valueMap.get("right").toString();
															 }
															 
														 
													 } else {
														 value = (String) fieldValue;
													 }
													 
												 } else if(field.getType().equals("textfield") || field.getType().equals("simpleEditor")) {
													  if(!(fieldValue instanceof Map)) {
															 value = (String) fieldValue;
													  }
												 } else if(field.getType().equals("time-period")) {
													 if(fieldValue instanceof Map) {
														 LinkedHashMap<String,
									                                Object> valueMap = (LinkedHashMap<String,
									                                        Object>) fieldValue;
														 	if(PropertyValidator.isValid(valueMap.get("title")) && PropertyValidator.isValid(valueMap.get("selectedYear")) ) {
														 		String title = String.valueOf(valueMap.get("title"));
														 		String  year ;
														 		if(valueMap.get("selectedYear") instanceof Double) {
														 			Double val = (Double)valueMap.get("selectedYear");
														 			year  = String.valueOf(val.intValue());
														 		} else {
														 			year = String.valueOf(valueMap.get("selectedYear"));
														 		}
														 		if(title.equals("Yearly")) {
														 			title = "Year";
														 		}
														 		value = title+ " - "+year;
														 	}
														 	 
 
													 }
												 }
								
												 historyString += "<span class='b'> changed to \""+(field.getType().equals("simpleEditor") ? value : escapeHtml(value))+"\"</span>";	
												
											}
										
									}
									
									historyString += " </div> ";
									
									anyActivity = true;
								}
								
							} else {
								
							LinkedHashMap<Object, Object> detail = (LinkedHashMap<Object, Object>) item.getDetail();
							if(PropertyValidator.isValid(detail) && PropertyValidator.isValid(detail.get("type"))) {
								String itemType = (String) detail.get("type");
								// properties that are not shown for these kinds of items
								if(PropertyValidator.isValid(itemType) && (itemType.equals("Milestone")
										|| itemType.equals("Phases") || itemType.contains("Objective")
										|| itemType.equals("KR") || itemType.equals("batch_group")
										|| itemType.equals("Batch")) && pair.getKey().equals("starred")
										|| pair.getKey().equals("type") && (PropertyValidator.isValid(itemType)
										&& (itemType.equals("Milestone") || itemType.equals("Phases")
										|| itemType.equals("Impediment") || itemType.equals("Action Point")
										|| itemType.equals("KR")) || itemType.equals("batch_group")
										|| itemType.equals("Batch"))
										|| pair.getKey().equals("bvPlan") && PropertyValidator.isValid(itemType) && !itemType.contains("Objective")
										|| pair.getKey().equals("bvActual") && PropertyValidator.isValid(itemType) && !itemType.contains("Objective")
										|| pair.getKey().equals("isDefaultGroup")
										|| (itemType.contains("Objective") || itemType.equals("KR"))
										&& (pair.getKey().equals("bvPlan") || pair.getKey().equals("bvActual"))
										&& isMockingMode) {
									continue;
								}
							}
								
							if(pair.getKey() != "archive") {
									
									historyString += " <div class='line prow '> ";	
								}
							if(forEmail) {
							
								historyString += "&#8226;    ";
								
							}
							
							
							if(!pair.getKey().equals("linkedItemsIds") && !pair.getKey().equals("user") 
									&& !pair.getKey().equals("entityType")
									&& !pair.getKey().equals("entityId")
									&& !pair.getKey().equals("starred")
									&& pair.getKey() != "archive" 
									&& pair.getKey() != "sessionId") {
								historyString += escapeHtml(StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(pair.getKey().toString()), ' ')));
							}
							if(pair.getKey().equals("linkedCardWeights")) {
								historyString += " changed to "+ escapeHtml(pair.getValue().toString());
							}

							if(pair.getKey().equals("status") || pair.getKey().equals("responsible") || pair.getKey().equals("probability") || pair.getKey().equals("impact")) {
								
								historyString += getLastHistory(pair,itemList, item);
								
							} 
							else if(pair.getKey().equals("linkedItemsIds")) {
								historyString+= "<span class='a'>Linked Items count updated to "+((List)pair.getValue()).size()+"</span>";
							
							} else if(pair.getValue() instanceof String) {
								String value = (String) pair.getValue();
								if(pair.getKey().equals("raisedDate") || pair.getKey().equals("resolutionDate")) {
								    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
								    
									Date parsedDate=null;

								    try {
								      parsedDate = formatter.parse(value);
								    } catch(ParseException e) {
								     
								    }


									 formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
								 value = formatter.format(parsedDate);
								}
								
								if(!pair.getKey().equals("User") && !pair.getKey().equals("entityId") && !pair.getKey().equals("entityType")) {
									
								if(pair.getKey().equals("description")) {
									historyString += "<span class='b' id=\"description-download-"+descriptionCount+"\"> changed to \""+value+"\"</span>";
									if(PropertyValidator.isValid(value))
									historyString += "<a href=\"javascript:void(0)\" onclick=\"downloadDescription(event)\"  data-description-id=\""+descriptionCount+"\">Download Description</a>";
									descriptionCount ++;
									
								} 
								if(pair.getKey().equals("type")) {
									if(value.contains("Objective-Committed")) {
										historyString += "<span class='b'> changed to Committed Objective</span>";	
									} else if(value.contains("Objective-Uncommitted")){
										historyString += "<span class='b'> changed to Uncommitted Objective</span>";	
									}
								} else {
									if(pair.getKey() != "archive" 
											&& pair.getKey() != "sessionId" && pair.getKey() != "description") 
									historyString += "<span class='b'> changed to \""+escapeHtml(value)+"\"</span>";
								}
								}
							} else if(pair.getValue() instanceof Boolean) {
								

								if(pair.getKey() == "starred") {
									Boolean value = (Boolean) pair.getValue();
									if(value)
									historyString += "<span class='b'> Marked as starred</span>";
									else 
										historyString += "<span class='b'> Marked as unstarred</span>";
								}
							} else if(pair.getValue() instanceof Double) {
								
								if(pair.getKey().equals("bvPlan") || pair.getKey().equals("bvActual")) {
									
									historyString += " changed to "+ pair.getValue().toString();
									
								}
								
								
							}
									
									if(pair.getKey() != "archive") {
										historyString += " </div> ";
									}
									
									anyActivity = true;
									
								}
						}
				
					} catch (IOException | ParseException e) {
						
					}
					if(anyActivity && !historyString.equals("")) historyList.add(historyString);
					if(forEmail) break;
				}
				
			}
		
			
			Collections.reverse(historyList);
			
			return historyList;
		
	}

	private static String escapeHtml(Object text) {
		return text == null ? null : StringEscapeUtils.escapeHtml(text.toString());
	}

	

}
