package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {
	
	@Autowired 
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired	
	private TFSProjectRepository tfsProjectRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private UserRepository userRepository;

	@Autowired
	private NotificaitonServiceImpl notificationServiceImpl;
	@Autowired
	private ConversationRepository conversationRepository;
	
	@Autowired 
	private ALMSyncService almSyncService;
	
	private void setProcessData(TFSProject tfsProject, AlmAccount almAccount, boolean forceUpdate) {
		try {
			String tfsAllFieldsStr = tfsUtils.getProjectAllFields(tfsProject.getTfsId(), almAccount);
			JSONObject allFieldsObject = new JSONObject(tfsAllFieldsStr);
			JSONArray fieldsArray = allFieldsObject.getJSONArray("value");
			Map<String, JSONObject> allFieldsMap = new HashMap<String, JSONObject>();
			for(int i = 0; i < fieldsArray.length(); i++) {
				try {
					JSONObject fieldObject = fieldsArray.getJSONObject(i);
					String fieldRefName = fieldObject.getString("referenceName");
					allFieldsMap.put(fieldRefName, fieldObject);
				} catch (Exception e) {
					throw e;
				}
			}
			
			String tfsItemTypesStr = tfsUtils.getProjectItemTypes(tfsProject.getTfsId(), almAccount);
			JSONObject itemTypesObject = new JSONObject(tfsItemTypesStr);
			JSONArray itemTypesArray = itemTypesObject.getJSONArray("value");
			JSONObject itemTypesWithFields = new JSONObject();
			tfsProject.setIconByItemType(new HashMap<String,String>());
			for (int i = 0; i < itemTypesArray.length(); i++) {
				try {
					JSONObject itemTypeObject = itemTypesArray.getJSONObject(i);
					
					String itemTypeName = itemTypeObject.getString("name");
					JSONObject icon = itemTypeObject.getJSONObject("icon");
					String iconURL = icon.getString("url");
					tfsProject.getIconByItemType().put(itemTypeName, iconURL);
					
					String itemTypeFields = tfsUtils.getProjectItemTypeFields(tfsProject.getTfsId(),
							itemTypeName, almAccount);
					itemTypesWithFields = new JSONObject(itemTypeFields);
					JSONArray itemTypeWithFieldsArray = itemTypesWithFields.getJSONArray("value");
					for (int j = 0; j < itemTypeWithFieldsArray.length(); j++) {
						JSONObject fieldObject = itemTypeWithFieldsArray.getJSONObject(j);
						if (!fieldObject.isNull("referenceName")) {
							if (allFieldsMap.containsKey(fieldObject.get("referenceName"))) {
								 JSONObject fieldMapObj = allFieldsMap.get(fieldObject.get("referenceName"));
								 fieldObject.put("type",  fieldMapObj.get("type"));
								 fieldObject.put("readOnly",  fieldMapObj.get("readOnly"));
							}
						}
					}
					itemTypeObject.put("fieldsWithAllowedValues", itemTypesWithFields);
					itemTypeObject.remove("fields");
					itemTypeObject.remove("fieldInstances");
					itemTypeObject.remove("xmlForm");
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String sStackTrace = sw.toString(); 
					LOGGER.error(" :: JSON Exception ..  "+sStackTrace);
				}
			}

			tfsProject.setItemTypesJSON(itemTypesObject.toString());
			tfsProject.setFieldsStr(tfsAllFieldsStr);

		} catch (Exception e) {
			throw e;
		}
	}

	
	@Override
	public void saveBulkLinks(Map map) throws Exception {
		
		ArrayList kendisItemLinkIds = (ArrayList)map.get("kendisItemLinks");
		ArrayList almItemLinkIds = (ArrayList)map.get("almItemLinks");
		Map fieldsMap = (Map)map.get("fieldsMap");
		String requestId = (String)map.get("requestId");
		String sessionId = (String) map.get("sessionId");
		String solutionBoardId = (String) map.get("solutionBoardId");
		
		LOGGER.error("Checking Lock");
		
		// Fail if the session or solution board is locked
		if (PropertyValidator.isValid(sessionId))
			customRepositoryImpl.checkIfSessionLocked(sessionId, "Bulk save");
		else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.checkIfSolutionBoardLocked(solutionBoardId, "Bulk save", EnumKendis.DEPENDENCY.getCode());
		
		ArrayList<ItemJiraDependency> reverseItemJiraDependenciesToUpdate = new ArrayList<ItemJiraDependency>();
		
		//bulk update of internal dependencies
		List<ItemLink> itemLinksToUpdate = null;
		List<ItemJiraDependency> itemJiraDependenciesToUpdate = null;
		
		
		if (PropertyValidator.isValid(kendisItemLinkIds)) {
			//updating internal dependency
			itemLinksToUpdate = itemLinkRepository.findByIdIn(kendisItemLinkIds);
			
			updateItemLinkObject(itemLinksToUpdate, fieldsMap);
		}
	   
		if (PropertyValidator.isValid(almItemLinkIds)) {
			//update jira links
			itemJiraDependenciesToUpdate = itemJiraDependencyRepository.findByIdIn(almItemLinkIds);
			
			if (PropertyValidator.isValid(itemJiraDependenciesToUpdate)) {
				for (ItemJiraDependency itemjiraDependency : itemJiraDependenciesToUpdate) {
					if(PropertyValidator.isValid(itemjiraDependency.getSourceItemId())
							&& PropertyValidator.isValid(itemjiraDependency.getTargetItemId())) {
						ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(
								itemjiraDependency.getTargetItemId(), itemjiraDependency.getSourceItemId());
						
						if (PropertyValidator.isValid(reverseDependency)) {
							reverseItemJiraDependenciesToUpdate.add(reverseDependency);
							//Carry the solution status over to the reverse dependency
							if (PropertyValidator.isValid(fieldsMap.get("solutionStatuses"))) {
								Map statusMap = (Map)fieldsMap.get("solutionStatuses");
								if(PropertyValidator.isValid(statusMap.get(itemjiraDependency.getId()))) {
									statusMap.put(reverseDependency.getId(), statusMap.get(itemjiraDependency.getId()));
								}
							}
						}
					}
				}

				updateItemJiraDependencyObject(itemJiraDependenciesToUpdate, fieldsMap, true);
			}
			updateItemJiraDependencyObject(reverseItemJiraDependenciesToUpdate, fieldsMap, false);
			
		}
	    
		int chunkSize = 5;
	    
	    //Bulk Save
	    if (PropertyValidator.isValid((itemLinksToUpdate))) {
		    for (int i = 0; i < itemLinksToUpdate.size(); i += chunkSize) {
		        // Calculate current chunk end index
		        int end = Math.min(i + chunkSize, itemLinksToUpdate.size());
	
		        // Extract sublist (current chunk)
		        List<ItemLink> chunk = itemLinksToUpdate.subList(i, end);
	
		        // Save the chunk
		        chunk = itemLinkRepository.save(chunk);
		       
		        //Push the update of the chunk
	        	JSONObject pushJson = new JSONObject();
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			    ow.writeValueAsString(itemLinksToUpdate);
			    pushJson.put("links", chunk);
			    pushJson.put("updated", chunk.size());
			    pushJson.put("type", "kendisLink");
			    pushJson.put("metaMap",true);
	        	if(PropertyValidator.isValid(requestId)) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
				}
		    }
	    }
	    
	    if (PropertyValidator.isValid(itemJiraDependenciesToUpdate)) {
		    for (int i = 0; i < itemJiraDependenciesToUpdate.size(); i += chunkSize) {
		        // Calculate current chunk end index
		        int end = Math.min(i + chunkSize, itemJiraDependenciesToUpdate.size());
	
		        // Extract sublist (current chunk)
		        List<ItemJiraDependency> chunk = itemJiraDependenciesToUpdate.subList(i, end);
	
		        // Save the chunk
		        chunk = itemJiraDependencyRepository.save(chunk);
		        
		        //Push the update of the chunk
	        	JSONObject pushJson = new JSONObject();
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			    ow.writeValueAsString(itemJiraDependenciesToUpdate);
			    
			    pushJson.put("links", chunk);
			    pushJson.put("updated", chunk.size());
			    pushJson.put("type", "almLink");
			    pushJson.put("metaMap",true);
	        	if(PropertyValidator.isValid(requestId)) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
				}
		        
		    }
	    }
	    
	    LOGGER.error("Reached end of iteration");
	    
	    //on complete we push a response with completed status
	    JSONObject pushJson = new JSONObject();
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
	    ow.writeValueAsString(itemLinksToUpdate);
	    pushJson.put("completed", true);
	    pushJson.put("metaMap",true);
	    if(PropertyValidator.isValid(requestId)) {
			pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
		}

	    if(PropertyValidator.isValid(reverseItemJiraDependenciesToUpdate))
	    	itemJiraDependencyRepository.save(reverseItemJiraDependenciesToUpdate);
	    
	    LOGGER.error("Opening Lock");
	    
	    if(PropertyValidator.isValid(sessionId))
			customRepositoryImpl.removeSessionLock(sessionId);
	    else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.DEPENDENCY.getCode());
	}
	
	public void updateItemLinkObject(List<ItemLink> links, Map fieldsMap) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		for (ItemLink itemLink : links) {
			if(fieldsMap.containsKey("status")) {
				Map statusMap = (Map)fieldsMap.get("status");
				Status status = new Status((String)statusMap.get("id"));
				status.setTitle((String)statusMap.get("title"));
				status.setCategory((String)statusMap.get("category"));
				//Check if there is change in Status to trigger notification
				if (PropertyValidator.isValid(itemLink.getWfStatus()) && !itemLink.getWfStatus().getId().equals(status.getId())) {
					try {
						String json = mapper.writeValueAsString(itemLink);
						ItemLink notifiedItemLink = mapper.readValue(json, ItemLink.class);
						notifiedItemLink.setWfStatus(status);
						notificationServiceImpl.startNotificationThread(notifiedItemLink, itemLink, "dependency_statuschange_template", false, "");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				itemLink.setWfStatus(status);
				
			}
			if(fieldsMap.containsKey("solutionStatuses")) {
				Map statusMap = (Map)fieldsMap.get("solutionStatuses");
				if (statusMap.containsKey(itemLink.getId())) {
					Map status = (Map)statusMap.get(itemLink.getId());
					Status statusObj = new Status((String)status.get("id"));
					statusObj.setTitle((String)status.get("title"));
					statusObj.setCategory((String)status.get("category"));
					itemLink.setWfStatus(statusObj);
				}
			}
			if (fieldsMap.containsKey("responsible")) {
				Map respMap = (Map)fieldsMap.get("responsible");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = userRepository.findById((String)respMap.get("id"));
					//Check if there is change in Responsible to trigger notification
					if (PropertyValidator.isValid(itemLink.getResponsible()) && !itemLink.getResponsible().getId().equals(resp.getId())) {
						try {
							String json = mapper.writeValueAsString(itemLink);
							ItemLink notifiedItemLink = mapper.readValue(json, ItemLink.class);
							notifiedItemLink.setResponsible(resp);
							notificationServiceImpl.startNotificationThread(notifiedItemLink, itemLink, "dependency_responsible_template", false, "");
						} catch (JsonProcessingException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
					itemLink.setResponsible(resp);
				}else {
					itemLink.setResponsible(null);
				}
			}
			if (fieldsMap.containsKey("reporter")) {
				Map respMap = (Map)fieldsMap.get("reporter");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = new User((String)respMap.get("id"));
					itemLink.setReporter(resp);
				}else {
					itemLink.setReporter(null);
				}
				
			}
			if (fieldsMap.containsKey("targetDate")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date due = sdf.parse((String)fieldsMap.get("targetDate"));
					itemLink.setDueDate(due);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (fieldsMap.containsKey("raisedOn")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date raisedOn = sdf.parse((String)fieldsMap.get("raisedOn"));
					itemLink.setRaisedOn(raisedOn);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if(fieldsMap.containsKey("comment")) {
				String text = (String)fieldsMap.get("comment");
				Conversation conv = new Conversation();
				conv.setText(text);
				User convoUser= new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
				conv.setUser(convoUser);
				conv = conversationRepository.save(conv);
				itemLink.getConversations().add(conv);
			}
			
			if (PropertyValidator.isValid(itemLink.getAlmLinkId())){
				almSyncService.syncKendisAndAlmLink(itemLink);
			}
		}
	}
	
	public void updateItemJiraDependencyObject(List<ItemJiraDependency> links, Map fieldsMap, Boolean original) throws Exception {
		for (ItemJiraDependency itemLink : links) {
			
			if(fieldsMap.containsKey("status")) {
				Map statusMap = (Map)fieldsMap.get("status");
				Status status = new Status((String)statusMap.get("id"));
				status.setCategory((String)statusMap.get("category"));
				itemLink.setWfStatus(status);
				
			}
			if (fieldsMap.containsKey("solutionStatuses")) {
				Map statusMap = (Map)fieldsMap.get("solutionStatuses");
				if (statusMap.containsKey(itemLink.getId())) {
					Map status = (Map)statusMap.get(itemLink.getId());
					Status statusObj = new Status((String)status.get("id"));
					itemLink.setWfStatus(statusObj);
				}
			}
			if (fieldsMap.containsKey("responsible")) {
				Map respMap = (Map)fieldsMap.get("responsible");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = userRepository.findById((String)respMap.get("id"));
					itemLink.setResponsible(resp);
				}else {
					itemLink.setResponsible(null);
				}
			}
			if (fieldsMap.containsKey("reporter")) {
				Map respMap = (Map)fieldsMap.get("reporter");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = new User((String)respMap.get("id"));
					itemLink.setReporter(resp);
				}else {
					itemLink.setReporter(null);
				}
			}
			if (fieldsMap.containsKey("targetDate")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date due = sdf.parse((String)fieldsMap.get("targetDate"));
					itemLink.setDueDate(due);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (fieldsMap.containsKey("raisedOn")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date raisedOn = sdf.parse((String)fieldsMap.get("raisedOn"));
					itemLink.setRaisedOn(raisedOn);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if(fieldsMap.containsKey("comment")) {
				String text = (String)fieldsMap.get("comment");
				Conversation conv = new Conversation();
				conv.setText(text);
				User convoUser= new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
				conv.setUser(convoUser);
				conv = conversationRepository.save(conv);
				itemLink.getConversations().add(conv);
			}
			
			if (original && PropertyValidator.isValid(itemLink.getJiraDependencyId())){
				almSyncService.syncKendisAndAlmLink(itemLink);
			}
		}
	}

	@Override
	public HashMap<String, Object> resyncIterationPathsOfProject(String projectId, String almId)
			throws BradevanJiraException {

		HashMap<String, Object> result = new HashMap<String, Object>();
		TFSProject project = tfsProjectRepository.findOne(projectId);
		AlmAccount almAccount = almAccountRepository.findById(almId);
		if (PropertyValidator.isValid(project)) {
			try {
				String classificationNodes = tfsUtils.getProjectAreaNodes(project.getTfsId(), null, almAccount);
				project.setClassificationNodes(classificationNodes);
				project = tfsProjectRepository.save(project);
				result.put("success", true);
				result.put("project", project);
			} catch (BradevanJiraException ex) {
				throw ex;
			}
		}
		return result;
	}
	
	@Override
	public HashMap copyFilter(HashMap copyFilterRequest) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> copyFilter = (HashMap<String, Object>) copyFilterRequest.get("copyFilter");
		String sessionId = (String) copyFilterRequest.get("sessionId");
		String newFilterName = (String) copyFilterRequest.get("newFilterName");
		
		// First check if filter name already exists
        boolean nameExists = customRepositoryImpl.checkFilterNameExists(sessionId, newFilterName);
        
        if (nameExists) {
            response.put("success", false);
            response.put("nameConflict", true);
            response.put("message", "A filter with this name already exists. Please enter a new name.");
            return response;
        }
		
		// Fetch the original filter
		Query findQuery = new Query(Criteria.where("_id").is(new ObjectId((String) copyFilter.get("id"))));
		
		// Restrict the lookup to the current tenant
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		findQuery.addCriteria(Criteria.where("tenant").is(tenant));
		
		BasicDBObject originalFilter = mongoTemplate.findOne(findQuery, BasicDBObject.class, "boardFilter");
		
		if (originalFilter != null) {
			// Create a new BoardFilter object
			BoardFilter newFilter = new BoardFilter();
			
			// Set basic properties
			newFilter.setFilterName(newFilterName);
			newFilter.setSessionId(sessionId);
			newFilter.setDescription((String) originalFilter.get("description"));
			newFilter.setFilters((String) originalFilter.get("filters"));
			newFilter.setType((String) originalFilter.get("type"));
			
			Object userId = originalFilter.get("userId");
			if (userId != null) {
				newFilter.setUserId((String) userId);
			}
			
			// Handle the user reference
			DBRef userRef = (DBRef) originalFilter.get("user");
			
			// Point the new filter at the same user
			User user = new User();
			user.setId(userRef.getId().toString());
			newFilter.setUser(user);
			
			// Create the filter
			createBoardFilter(newFilter);
			response.put("success", true);
			response.put("message", "Filter copied successfully");
		} else {
			response.put("success", false);
			response.put("message", "Original filter not found");
		}
		
		return response;
	}

	}
