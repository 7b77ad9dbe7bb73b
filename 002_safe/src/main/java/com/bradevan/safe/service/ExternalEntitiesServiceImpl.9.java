package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component(value = "ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService{
	
	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
		
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private ItemTypeRepository itemTypeRepository;
	
	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;
			
	@Autowired
	private NotificationService notificationService;
	
	@Autowired
	private FieldsRepository fieldsRepository;
	
	/**
	 * Fetches and  groups list of items (children to be precise) by parent Ids and assigns them to parentChildItemsMap property of respective ObjectiveServiceVO
	 * @param objectiveServiceVOs
	 * @param tenant
	 */
	@Override
	public void fetchChildItemsGroupedByParentIdForSessions(List<ObjectiveServiceVO> objectiveServiceVOs, String tenant){

		if (!PropertyValidator.isValid(objectiveServiceVOs) ) {
			return;
		}

		List<String> parentIds = new LinkedList<>();
		objectiveServiceVOs.forEach(objectiveServiceVO -> parentIds.addAll(objectiveServiceVO.getParentIds()));
		Map<String, List<Item>> parentChildMap = fetchChildItemsGroupedByParentId(parentIds, tenant);

		if (PropertyValidator.isValid(parentChildMap) ) {
			objectiveServiceVOs.forEach(objectiveServiceVO -> {
				objectiveServiceVO.setParentChildItemsMap(new HashMap<>());

				objectiveServiceVO.getParentIds().forEach(parentId -> {
					List list = objectiveServiceVO.getParentChildItemsMap().put(parentId, parentChildMap.get(parentId));
				});
			});
		}
	}
	
	/**
	 * Fetch CHECK_IN ItemType, creating it with its Template if missing
	 * 
	 */
	public ItemType fetchCheckInTemplate() {
		
		ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
		if(!PropertyValidator.isValid(checkInItemType)) {
			
			checkInItemType = new ItemType();
			checkInItemType.setTitle(EnumKendis.CHECK_IN.getCode());
			checkInItemType.setNested(false);
			
			checkInItemType = itemTypeRepository.save(checkInItemType);
			
			FieldTemplate checkInFT = new FieldTemplate();
			
			List<Fields> fields = new ArrayList<Fields>();
			fields.add(new Fields("1", "", "textarea", null, false, false, false, false, null, null, null));
			fields.add(new Fields("2", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
			
			fields = fieldsRepository.save(fields);
			
			checkInFT.setConfiguredFields(fields);
			checkInFT.setType(EnumKendis.CHECK_IN.getCode());
			
			checkInFT = fieldTemplateRepository.save(checkInFT);
			
			ItemTypeScheme objectiveGroupItemTypeScheme = new ItemTypeScheme();
			objectiveGroupItemTypeScheme.setItemType(checkInItemType);
			objectiveGroupItemTypeScheme.setFieldsTemplate(checkInFT);
			
			objectiveGroupItemTypeScheme = itemTypeSchemeRepository.save(objectiveGroupItemTypeScheme);
		}
		
		return checkInItemType;
	}
	
	/**
	 * Save/Update CheckIn Entity
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> saveCheckIn(HashMap<String, Object> params) throws Exception {
		
		HashMap<String, Object> response = new HashMap<>();
		Map<String, Object> checkInMap = new HashMap<>();
		String contextId = null;
		
		if (params.containsKey("contextId")) {
			contextId = (String) params.get("contextId");
		}
		
		if (params.containsKey("checkIn")) {
			checkInMap = (Map<String, Object>) params.get("checkIn");
		}
		
		Set<String> mentionedEmails = new HashSet<>();
		if(params.containsKey("mentionedUsers")) {
			mentionedEmails.addAll((List<String>) params.get("mentionedUsers"));
		}
		
		List<String> mentionedObjectiveIds = new ArrayList<>();
		if(params.containsKey("mentionedObjectives")) {
			mentionedObjectiveIds =  (List<String>) params.get("mentionedObjectives");
		}
		
		String checkInBaseUrl = null;
		if (params.containsKey("checkInBaseUrl")) {
			checkInBaseUrl = (String) params.get("checkInBaseUrl");
		}
		
		User user = null;
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}
		String userFullName = user.getFullName();
		
		String checkInId = null;
		BaseItem baseItem = null;
		
		if (checkInMap.containsKey("id")) {
			checkInId = (String) checkInMap.get("id");
		}
		
		String checkInTitle = checkInMap.getOrDefault("title", "").toString();
		String checkInDescription = checkInMap.getOrDefault("description", "").toString();
		
		if(PropertyValidator.isValid(checkInId)) {
			baseItem = baseItemRepository.findById(checkInId);
			if (checkInMap.containsKey("title")) {
				String title = checkInMap.get("title").toString().trim();
				if (title.length() > 0) {
					baseItem.setTitle(title);
				}
			}
			
			if (checkInMap.containsKey("description")) {
				String description = (String) checkInMap.get("description");
				baseItem.setDescription(description);
			}
			
			BaseItem savedItem = baseItemRepository.save(baseItem);
			response.put("checkIn", savedItem);
			
			User basicUserInfo = userRepository.findBasicUserInfoByUserName(savedItem.getCreatedBy());
			Map<String, User> usersByUsername = new HashMap<>();
			if (PropertyValidator.isValid(basicUserInfo)) {
				usersByUsername.put(basicUserInfo.getUserName(), basicUserInfo);
			}
			response.put("usersByUsername", usersByUsername);
			
			String updatedCheckInUrl = "";
			
			if(PropertyValidator.isValid(checkInBaseUrl)) {

				if(checkInBaseUrl.contains("/checkin/")) {
					updatedCheckInUrl = checkInBaseUrl;
				}
				else {
					updatedCheckInUrl = checkInBaseUrl.endsWith("/") ? (checkInBaseUrl + "checkin/" + baseItem.getId()) : (checkInBaseUrl + "/checkin/" + baseItem.getId());
				}
				
			}
				
			String finalCheckInUrl = updatedCheckInUrl;
			//send Email if there are any mentioned users or objectives
			if(PropertyValidator.isValid(mentionedEmails) && PropertyValidator.isValid(mentionedObjectiveIds)) {
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedObjectiveIds)) {
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedEmails)) {
				new Thread(() -> {
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
		}
		else {
			
			baseItem = new BaseItem();
			
			WorkSpace ws = workSpaceRepository.findByIsModuleIsTrueAndModuleType(EnumWorkSpaceType.OBJECTIVES.getValue());
			
			if(!contextId.equals("-1")) {
				ws = workSpaceRepository.findByIdOrKey(contextId, contextId);
			}
			
			Map<String, BaseItemLink> relationMap = new HashMap<>();
			BaseItemLink relation = new BaseItemLink();
			
			if (PropertyValidator.isValid(ws)) {
				relation.setId(ws.getModuleType() + "_" + ws.getId());
				relation.setLinkType(ws.getModuleType());
				relationMap.put(ws.getId(),relation);
			} else{
				BaseItem batch = baseItemRepository.findOne(contextId);
				if(PropertyValidator.isValid(batch)) {
					relation.setId("Batch_" + batch.getId());
					relation.setLinkType("Batch");
					relationMap.put(batch.getId(),relation);
				}
				else {
					Session session = sessionRepository.findOne(contextId);
					relation.setId("Session_" + session.getId());
					relation.setLinkType("Session");
					relationMap.put(session.getId(),relation);
				}
				
			}
			baseItem.setRelationMap(relationMap);
			
			ItemType itemType = this.fetchCheckInTemplate();
			baseItem.setItemType(itemType);

			if (checkInMap.containsKey("title")) {
				String title = checkInMap.get("title").toString().trim();
				if (title.length() > 0) {
					baseItem.setTitle(title);
				}
			}

			if (checkInMap.containsKey("description")) {
				String description = (String) checkInMap.get("description");
				baseItem.setDescription(description);
			}
			
			BaseItem savedItem = baseItemRepository.save(baseItem);
			response.put("checkIn", savedItem);
			
			User basicUserInfo = userRepository.findBasicUserInfoByUserName(savedItem.getCreatedBy());
			Map<String, User> usersByUsername = new HashMap<>();
			usersByUsername.put(basicUserInfo.getUserName(), basicUserInfo);
			response.put("usersByUsername", usersByUsername);
			
			String updatedCheckInUrl = "";
			
			if(PropertyValidator.isValid(checkInBaseUrl)) {

				if(checkInBaseUrl.contains("/checkin/")) {
					updatedCheckInUrl = checkInBaseUrl;
				}
				else {
					updatedCheckInUrl = checkInBaseUrl.endsWith("/") ? (checkInBaseUrl + "checkin/" + baseItem.getId()) : (checkInBaseUrl + "/checkin/" + baseItem.getId());
				}
				
			}
			
			String finalCheckInUrl = updatedCheckInUrl;
			//send Email if there are any mentioned users
			if(PropertyValidator.isValid(mentionedEmails) && PropertyValidator.isValid(mentionedObjectiveIds)) {
				
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedObjectiveIds)) {
				
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedEmails)) {
				new Thread(() -> {
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			
		}
		
		return response;
	}
	
	/**
	 * Get CheckIns related to the given relationId (workspace, batch or session)
	 * 
	 * @param requestBody
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> fetchCheckIns(Map<String, Object> requestBody) throws Exception {

		HashMap<String, Object> response = new HashMap<>();
		
		String relationId = (String) requestBody.get("relationId");
		Integer pageIndex = (Integer) requestBody.get("pageIndex");
		Integer pageSize = (Integer) requestBody.get("pageSize");
		String searchQuery = (String) requestBody.get("searchQuery");
		
		if(PropertyValidator.isValid(relationId)) {
			
			WorkSpace ws = workSpaceRepository.findOne(relationId);
			BaseItem batch = new BaseItem();;
			Session session = new Session();
			if(!PropertyValidator.isValid(ws)) {
				batch = baseItemRepository.findOne(relationId);
				if(!PropertyValidator.isValid(batch)) {
					session = sessionRepository.findOne(relationId);
				}
			}
				
			if (PropertyValidator.isValid(ws) || PropertyValidator.isValid(batch) || PropertyValidator.isValid(session)) {
				
				ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
				ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(checkInItemType);
				response.put("scheme", itemTypeScheme);
				
				Pageable pageable = new PageRequest(pageIndex, pageSize);
				Query query = new Query();
				Query countQuery = new Query();
				//paging
				query.with(pageable);
				//sorting
				query.with(new Sort(Sort.Direction.DESC, "createdOn"));
				
				Criteria relationCriteria = new Criteria();
				Criteria itemTypeCriteria = new Criteria();
				if(PropertyValidator.isValid(ws)) {
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is(ws.getModuleType() + "_" + ws.getId());
				}
				else if(PropertyValidator.isValid(batch)) {
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is("Batch_" + batch.getId());
				}
				else {
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is("Session_" + session.getId());
				}
				itemTypeCriteria = Criteria.where("itemType").is(checkInItemType);
				
				if(PropertyValidator.isValid(searchQuery)) {
					
					searchQuery = escapeRegex(searchQuery);
					
					Criteria searchCriteria = new Criteria().orOperator(Criteria.where("title").regex(searchQuery, "i"),
																		Criteria.where("description").regex(searchQuery, "i"),
																		Criteria.where("createdBy").regex(searchQuery, "i")
															  );
					query.addCriteria(searchCriteria);
					countQuery.addCriteria(searchCriteria);
				}
				
				query.addCriteria(relationCriteria);
				countQuery.addCriteria(relationCriteria);
				
				query.addCriteria(itemTypeCriteria);
				countQuery.addCriteria(itemTypeCriteria);
				
				countQuery.addCriteria(Criteria.where("archive").is(false));
				
				List<BaseItem> checkIns = mongoTemplate.find(query, BaseItem.class);
				long checkInsCount = mongoTemplate.count(countQuery, BaseItem.class);
				
				response.put("checkIns", checkIns);
				response.put("checkInsCount", checkInsCount);
				
				List<String> userIds = new ArrayList<>();
				if (PropertyValidator.isValid(checkIns)) {
					for (BaseItem checkIn : checkIns) {
						userIds.add(checkIn.getCreatedBy());
					}
					
					List<User> users = userRepository.findUsersByUserNameIgnoreCaseIn(userIds);
					Map<String, User> usersByUsername = new HashMap<>();
					for (User user : users) {
						usersByUsername.put(user.getUserName(), user);
					}
					
					if (PropertyValidator.isValid(usersByUsername)) {
						response.put("usersByUsername", usersByUsername);
					}
				}
			}
			
		}
		
		return response;
	}
	
	/**
	 * Get CheckIns Settings; currently always returns an empty map
	 * 
	 * @param requestBody
	 * @return
	 */
	public HashMap<String, Object> fetchCheckInsSettings(Map<String, Object> requestBody) {
		
		HashMap<String, Object> response = new HashMap<>();
		
		return response;
	}
	
	/**
	 * delete a checkin (Archive operation)
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> deleteCheckIn(String id) throws Exception {
		
		HashMap<String, Object> response = new HashMap<>();
		
		BaseItem item = baseItemRepository.findOne(id);
		
		if(PropertyValidator.isValid(item)) {
			
			item.setArchive(true);
			
			baseItemRepository.save(item);
		}
		
		return response;
	}
	
	/**
	 * A function to escape regex in javascript/java
	 * 
	 * @param input
	 * @return
	 */
	public String escapeRegex(String input) {
		
		StringBuilder sb = new StringBuilder();
	    
	    for (int i = 0; i < input.length(); i++) {
	        char c = input.charAt(i);
	        if (Character.isLetterOrDigit(c)) 
	            sb.append(c);
	        else sb.append("\\").append(c);
	    }
	    
	    return sb.toString();
    }

}
