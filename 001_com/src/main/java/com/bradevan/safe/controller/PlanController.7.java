package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {

	
@Autowired
private ItemRepository itemRepository;

@Autowired
private ItemLinkRepository itemLinkRepository;

@Autowired
private SessionBoardRepository sessionBoardRepository;

@Autowired
private TeamContainerRepository teamContainerRepository;


@Autowired
private PlanService planService;

@Autowired
private PushResponseRepository pushResponseRepository;

@Autowired
private CustomRepository<Object> customRepository;

@Autowired
private ALMSyncService almSyncService;

@Autowired
private CustomRepositoryImpl<?> customRepositoryImpl;


@Autowired
private NotificationService notificationService;

@Autowired
private UserService userService;


protected Item savedItem = null;
	 
protected Item item = null;

private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	
@RequestMapping("/save/link")
@ResponseBody
public ResponseEntity<Object> saveLink(@RequestBody String requestBody) {
		
	try {
		 Gson gson = new Gson();
		 Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		 HashMap<String, Object> requestMap = gson.fromJson(requestBody,T);
		 String itemJson = (String) requestMap.get("item");
		 Boolean syncJira = (Boolean) requestMap.get("syncJira");
		 String jDepId = (String) requestMap.get("jiraDependencyId");
		 String inwardIssueId = (String) requestMap.get("inwardIssue");
		 String outwardIssueId = (String) requestMap.get("outwardIssue");
		 String linkType = (String)requestMap.get("type");
		 String almAccountId = (String) requestMap.get("almAccountId");
		 String syncId = (String) requestMap.get("syncId");
		 String requestId = (String) requestMap.get("requestId");
		 String sessionBoardId = (String) requestMap.get("sessionBoardId");
		 Map<String,Object> oldBoardIds = (Map<String,Object>) requestMap.get("oldStateBoardIds");
		 ObjectMapper mapper = new ObjectMapper();
		 mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		 Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		 List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		 ArrayList<ItemLink> linksBeingUpdated = new ArrayList<>();
		 ArrayList<String> sessionBoardIds = new ArrayList<>();
		 ArrayList<ObjectId> linkIds = new ArrayList<>();
		 for (int i = 0; i < item.getItemLinks().size(); i++) {
         ItemLink link = item.getItemLinks().get(i);
 		if(link.getSessionBoardId() != null && !Boolean.TRUE.equals(link.getLost()) ){
 			if(PropertyValidator.isValid(oldBoardIds) && oldBoardIds.containsKey(link.getId())){
 				sessionBoardIds.add((String)oldBoardIds.get(link.getId()));}
 			else sessionBoardIds.add(link.getSessionBoardId());
 		}
         if (link.getId() == null) {
            if(PropertyValidator.isValid(link.getWfStatus()) ){ 
                 if(link.getWfStatus().getCategory().equals("Done"))
         	  link.setResolvedOn(new Date());
                 else
                 link.setResolvedOn(null);
         }

              SessionBoard sessionBoard = sessionBoardRepository.findById(link.getSessionBoardId());
              Session session = sessionBoard.getSession();
              if(PropertyValidator.isValid(session.getDependencyPrefix())) {
                   // Get custom id
                   link.setCustomId(customRepository.getNextSeq(session.getId(), null, null));
                  }

              try{
             int index = i;
             new Thread(new Runnable() {
				
				public void run() {
					HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
					List<String> targetSprintTitle = (List<String>) requestMap.get("tSprintTitle");
					List<String> targetTeamTitle= (List<String>) requestMap.get("tTeamTitle");
					List<String> targetItemTitle= (List<String>) requestMap.get("tItemTitle");
					List<String> tKey= (List<String>) requestMap.get("tKey");
					notificationService.createMeta(link, emailDataMap);
					targetSprintTitle = (List<String>) emailDataMap.get("tSprintTitle");
					targetTeamTitle= (List<String>) emailDataMap.get("tTeamTitle");
					targetItemTitle= (List<String>) emailDataMap.get("tItemTitle");
					tKey= (List<String>) emailDataMap.get("tKey");
			        
			        notificationService.emailOnDependencyCreation(link, emailDataMap,targetItemTitle.get(index),targetTeamTitle.get(index),targetSprintTitle.get(index),tKey.get(index));
				}
			}).start();

         } catch (Exception ex) {
 			LOGGER.error(StringUtils.getTraceString(ex));
         }
         }
         else{
         	if (linkIdsBeingUpdated != null)
                 linkIdsBeingUpdated.forEach((id) -> {

                     if (id.equals(link.getId()) ){
                     linksBeingUpdated.add(link);
                     linkIds.add(new ObjectId(link.getId()));
                     return;}
                 });
         }
         
      }	
         
            List<Boolean> archive = new ArrayList<>();
            archive.add(true);
            archive.add(false);
             	
            Query query = new Query();
            if(PropertyValidator.isValid(sessionBoardIds))
         	   query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
            query.addCriteria(Criteria.where("_id").in(linkIds));
            query.addCriteria(Criteria.where("archive").in(archive));
            List<ItemLink> savedLinks = customRepositoryImpl.getMongoTemplate().find(query,ItemLink.class);
         	Map<String, ItemLink> map = new HashMap<String,ItemLink>();
            for(ItemLink savedLink : savedLinks) map.put(savedLink.getId(), savedLink);
      	    savedLinks.clear(); sessionBoardIds.clear(); linkIds.clear();
             
         	List<ItemJiraDependency> linkedAlmLinks = null;
             HashMap<String, Object> response = new HashMap<String, Object>();
             
          for (int i = 0; i < linksBeingUpdated.size(); i++) {
             ItemLink link = linksBeingUpdated.get(i);
             ItemLink savedLink = map.get(link.getId());
             
              if (savedLink != null) {
            	  if( Boolean.TRUE.equals(link.getLost())) link.setLost(null);
            	  else {
            	  link.setSourceUserStoryId(savedLink.getSourceUserStoryId());
            	  link.setTargetUserStoryId(savedLink.getTargetUserStoryId());}
            	  
                  if (!savedLink.getStatus().equals(link.getStatus())) {
                	  if (link.getStatus().equals("Open"))
                		    link.setResolvedOn(null);
                	  else{	  
                          link.setResolvedOn(new Date());}
                      }
                  if (PropertyValidator.isValid(savedLink.getWfStatus())) {
                      if (!savedLink.getWfStatus().equals(link.getWfStatus())) {

                          startJiraNotificationThread(link, savedLink, "dependency_statuschange_template", false);
                      }
                  }
                  if(link.getResponsible() != null || savedLink.getResponsible() != null){
                  if(link.getResponsible() == null || savedLink.getResponsible() == null
                          || !link.getResponsible().getId().equals(savedLink.getResponsible().getId())) {

                      startJiraNotificationThread(link, savedLink, "dependency_responsible_template", false);
                      if (PropertyValidator.isValid(savedLink.getResponsible()))
                      startJiraNotificationThread(link, savedLink, "dependency_old_responsible_template", true);
                  }
                  }
                  
                  link.setOriginItemId(savedLink.getOriginItemId());
                  link.setDuplicateOfId(savedLink.getDuplicateOfId());
                  link.setSessionBoardId(sessionBoardId);
                  if (savedLink.getCreatedBy() != null) {
                      link.setCreatedBy(
                      savedLink.getCreatedBy());
                  }
                  if (savedLink.getCreatedOn() != null) {
                      link.setCreatedOn(savedLink.getCreatedOn());
                  }
              }
              if(PropertyValidator.isValid(link.getAlmLinkId())) linkedAlmLinks = (List<ItemJiraDependency>)almSyncService.syncKendisAndAlmLink(link);
          }
      
          Item savedItem = itemRepository.findOne(item.getId());
          List<ItemLink> itemLinks = itemLinkRepository.save(item.getItemLinks());
          if(!PropertyValidator.isValid(savedItem.getItemLinks())) savedItem.setItemLinks(new ArrayList<ItemLink>());
          if(!savedItem.getItemLinks().contains(itemLinks.get(0)))
          savedItem.getItemLinks().addAll(itemLinks);
          if(PropertyValidator.isValid(item.getMetaMap())) {
              // Dates are written and read as epoch milliseconds
              Gson gson2 = new GsonBuilder()
                      .registerTypeAdapter(Date.class,
                              (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
                      .registerTypeAdapter(Date.class,
                              (JsonSerializer<Date>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getTime())).create();
              HashMap<String, Object> metaMap = gson.fromJson(item.getMetaMap(),T);
              metaMap.put("saveLinks",itemLinks);
              savedItem.setMetaMap(gson2.toJson(metaMap));
          }
          savedItem.putLastUpdatedValue(Item.Actions.itemLink.name(),itemLinks.get(0));
          itemRepository.save(savedItem);

      	
       	if(Boolean.TRUE.equals(syncJira))
       		{User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser(); 
       	new Thread(new Runnable() {
                   public void run() {
                       try {
                           
                       if(!PropertyValidator.isValid(jDepId)) {
                       planService.createIssueLinkInJira2(inwardIssueId, outwardIssueId, linkType,almAccountId,
                       		syncId);	
                       List<String> targetJiraIds = new ArrayList<String>();
                       targetJiraIds.add(inwardIssueId); targetJiraIds.add(outwardIssueId);

                       List<Item> items = almSyncService.retrieveAndSaveJiraDependencies(
                               targetJiraIds, null, savedItem.getSessionBoards().get(0), syncId,"ADD",null
                       );
                       ItemLink updateLink = itemLinks.get(0);
                       if(PropertyValidator.isValid(items)) {

                           for (Item item : items) {
                               if(item.getId().equals(savedItem.getId()) && PropertyValidator.isValid(item.getJiraDependencies())) {
                                   for(ItemJiraDependency jD : item.getJiraDependencies()) {
                                       if(PropertyValidator.isValid(jD.getSourceItemId()) && PropertyValidator.isValid(jD.getTargetItemId())) {
                                           if((jD.getSourceItemId().equals(updateLink.getSourceItemId()) && jD.getTargetItemId().equals(updateLink.getTargetItemId())) ||
                                                   (jD.getTargetItemId().equals(updateLink.getSourceItemId()) && jD.getSourceItemId().equals(updateLink.getTargetItemId()) ) )  {
	                                                				  updateLink.setAlmLinkId(jD.getJiraDependencyId());
                                                   break;
	                                      }
                                       }
                                   }
	                                  customRepository.updateItemLinkOnAlmLinking(updateLink,"Jira");
                               }
                           }
                           JSONObject pushJson = new JSONObject();
                           ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                           String itemLink = ow.writeValueAsString(updateLink);
                           String itemsString  = ow.writeValueAsString(items);
                           pushJson.put("itemLink",itemLink);
                           pushJson.put("items",itemsString);
                           pushJson.put("metaMap",true);

                           if(PropertyValidator.isValid(requestId))
                           pushResponseRepository.save(new PushResponse(
                                   requestId,pushJson.toString(),true
                           ));
                       }
                       }

                     } catch (BradevanJiraException e) {
                			LOGGER.error("Error in /save/link. {}", StringUtils.getTraceString(e));
                			pushAlmError(e, savedItem, loggedInUser);
                		} catch (Exception e) {
                			LOGGER.error("Error in /save/link. {}", StringUtils.getTraceString(e));
                		}
                        }
                   }).start();
       	
       }

           userService.setOnboardingMeta("Create_Dependencies",true);
           response.put("itemLink",itemLinks.get(0));
           response.put("linkedAlmLinks",linkedAlmLinks);
           return new ResponseEntity<Object>(response, HttpStatus.OK);
      } catch(Exception e) {
       LOGGER.error(StringUtils.getTraceString(e));
       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
   }
	
}	

@RequestMapping("/save/links")
@ResponseBody
public ResponseEntity<Object> saveLinks(@RequestBody String requestBody) {
	try {
		 Gson gson = new Gson();
		 Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		 HashMap<String, Object> requestMap = gson.fromJson(requestBody,T);
		 String itemJson = (String) requestMap.get("item");
		 String syncId = (String) requestMap.get("syncId");
		 String requestId = (String) requestMap.get("requestId");
		 ObjectMapper mapper = new ObjectMapper();
		  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		 Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		 List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		 ArrayList<ItemLink> linksBeingUpdated = new ArrayList<>();
         SessionBoard sessionBoard = sessionBoardRepository.findById(item.getItemLinks().get(0).getSessionBoardId());
         Session session = sessionBoard.getSession();
         for (int i = 0; i < item.getItemLinks().size(); i++) {
             ItemLink link = item.getItemLinks().get(i);
             if (link.getId() == null) {
            		if(PropertyValidator.isValid(link.getWfStatus()) ){ 
                    if(link.getWfStatus().getCategory().equals("Done"))
           	  link.setResolvedOn(new Date());
                    else
                    link.setResolvedOn(null);
            		}
                  if(PropertyValidator.isValid(session.getDependencyPrefix())) {
                      link.setCustomId(customRepository.getNextSeq(session.getId(), null, null));
                      }
                  
                  try{
                      new Thread(new Runnable() {
         				
         				public void run() {
         					HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
         					notificationService.createMeta(link, emailDataMap);
         					List<String> targetSprintTitle = (List<String>) emailDataMap.get("tSprintTitle");
         					List<String> targetTeamTitle= (List<String>) emailDataMap.get("tTeamTitle");
         					List<String> targetItemTitle= (List<String>) emailDataMap.get("tItemTitle");
         					List<String> tKey= (List<String>) emailDataMap.get("tKey");
         			        
         			        notificationService.emailOnDependencyCreation(link, emailDataMap,targetItemTitle.get(0),targetTeamTitle.get(0),targetSprintTitle.get(0),tKey.get(0));
         				}
         			}).start();

                  } catch (Exception ex) {
        			StringUtils.getTraceString(ex);
                  }
             }
             else{
             	if (linkIdsBeingUpdated != null)
                     linkIdsBeingUpdated.forEach((id) -> {

                         if (id.equals(link.getId()) ){
                         linksBeingUpdated.add(link);
                         return;}
                     });
             }
             
          }
          linksBeingUpdated.forEach((link) -> {
              ItemLink savedLink = itemLinkRepository.findOne(link.getId());
              if (!savedLink.getStatus().equals(link.getStatus())) {
            	  if (link.getStatus().equals("Open"))
            		    link.setResolvedOn(null);
            	  else
                      link.setResolvedOn(new Date());
                  }
          });

          Item savedItem = itemRepository.findOne(item.getId());
          JiraUtils.saveLinks(savedItem,item.getItemLinks(),syncId,requestId);
          List<ItemLink> itemLinks = itemLinkRepository.save(item.getItemLinks());
          if(!PropertyValidator.isValid(savedItem.getItemLinks())) savedItem.setItemLinks(new ArrayList<ItemLink>());
          savedItem.getItemLinks().addAll(itemLinks);
          if(PropertyValidator.isValid(item.getMetaMap())) {
              HashMap<String, Object> metaMap = gson.fromJson(item.getMetaMap(),T);
              metaMap.put("saveLinks",itemLinks);
              savedItem.setMetaMap(gson.toJson(metaMap));
          }
          savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(),itemLinks);
          itemRepository.save(savedItem);
          userService.setOnboardingMeta("Create_Dependencies",true);
          return new ResponseEntity<Object>(itemLinks, HttpStatus.OK);
      }catch(Exception e) {
	       LOGGER.error("request : /save/links");
	       LOGGER.error("requestrequestBody : " + requestBody);
	       LOGGER.error(StringUtils.getTraceString(e));
	       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
      }
}

@RequestMapping("/remove/link")
public ResponseEntity<Object> removeLink(@RequestBody Item item) {
	HashMap<String, Object> response = new HashMap<String, Object>();
	try {
	Item savedItem = itemRepository.findOne(item.getId());
	ItemLink linktodel = null;
	for(ItemLink il : savedItem.getItemLinks()) {
		if(PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getItemLinks().get(0).getId())){
			linktodel = il;
		}
	}
    if(!PropertyValidator.isValid(linktodel))
    	linktodel = item.getItemLinks().get(0);
    else {
    	startJiraNotificationThread(linktodel, linktodel, "dependency_delete_template", false);
    	
    }
		
    List<ItemJiraDependency> linkedAlmLinks = null;
		linkedAlmLinks = JiraUtils.removeLink(linktodel,savedItem,item.getItemLinks().get(0).isRemoveAlmLink());
	customRepository.deleteItemLink(linktodel);
	savedItem.setMetaMap(item.getMetaMap());
	savedItem.getItemLinks().remove(linktodel);
    savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(),linktodel);
    itemRepository.save(savedItem);
    response.put("success",true);
    response.put("linkedAlmLinks",linkedAlmLinks);
    } catch(Exception e) {
	       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);   	
     }
	return new ResponseEntity<Object>(response, HttpStatus.OK);
}

@RequestMapping("/resetSequences")
public void resetSequences(@RequestBody String requestPayload){
	Gson g = new Gson();
	Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
	HashMap<String, Object> reqbody = g.fromJson(requestPayload, T);
	List<String> teamContainers = (ArrayList<String>)reqbody.get("teamContainers");
	List<TeamContainer> tcs = teamContainerRepository.findByIdIn(teamContainers);
	Double sequence = new Double(System.nanoTime()/100000);  
	for(TeamContainer tc :tcs) {
		sequence = sequence + 1000;
		tc.setSequence(sequence);
	}
	teamContainerRepository.save(tcs);
}

}
