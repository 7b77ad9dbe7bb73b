package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraItem;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private JiraFieldRepository jiraFieldRepository;

    @Autowired
    private CustomRepository<Object> customRepository ;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl ;

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    ItemLinkRepository itemLinkRepository;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private JiraWebhookRepository jiraWebhookRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;
	
    @Autowired
	private S3Utils s3util;
    
	@Autowired
	private Gson gson;
	
	@Autowired
	private ScoreCardService scoreCardService;
    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	
    /**
     * Shared by every call. Its name, inward and outward values are overwritten with the current
     * account's epic link label before each epic link change is handled, and they keep those
     * values until the next overwrite.
     */
    private static final JiraIssueLinkType epicChildsLinkType = new JiraIssueLinkType("+1", "", "Epic Link", "Epic Link", "Epic Link", "UP" );
    
    /**
     * Processes one stored webhook event for an ALM account. Existing items on open top-level
     * boards are matched and updated, and new bucket children are created where an issue type maps
     * to a bucket. The stored payload record (unMappedDataId) or the S3 object (keyForDel) is
     * removed only when the try body runs to its end. Early returns and exceptions leave it in
     * place, except where a branch deletes it itself.
     */
    @Override
    public void updateJiraWebhookItem(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId, String keyForDel, Long sequence, List<String> logs) {
    	boolean handleJiraDepToCheckItemChanged = false;
    	 // The payload may arrive already parsed or only as a JSON string. It is parsed once here
    	 // and cached back on the mapped data.
    	 JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();
         if (jWebHookPayload == null) {
           if (jiraWebhookMappedData.getJiraWebhookPayloadStr() == null) {
        	   logs.add("Jira json payload not found (updateJiraWebhookItem) ");
               return;
            }
          jWebHookPayload = (JiraWebhookPayload) gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(),
            			JiraWebhookPayload.class);
           jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);
         }
         // Attaches the caller's log list to the payload so the caller receives this run's log
         // lines.
         jWebHookPayload.logs = logs;

         AlmAccount almAccount = almAccountRepository.findById(accId);
         jiraWebhookMappedData.setAlmAccount(almAccount);
         // The singleton is reset at the start, on each early return and at the end, so state from
         // an earlier event is not carried over.
         WebhookActivityUtil.getInstance().reset();
        try {
        	// Collects up to three ids: the issue, the link source and the link destination. Null
        	// ids are skipped, so the list can be empty.
        	List<String> webhookJiraIds = new ArrayList<>();
        	if (jiraWebhookMappedData.getJiraId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraId());
        		logs.add("Adding Jira ID to webhook Jira IDs.");
        	}
        	if (jiraWebhookMappedData.getJiraSourceIssueId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraSourceIssueId());
        		logs.add("Adding Jira Source Issue ID to webhook Jira IDs.");
        	}
        	if (jiraWebhookMappedData.getJiraDestinationIssueId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraDestinationIssueId());
        		logs.add("Adding Jira Source Destination ID to webhook Jira IDs.");
        	}
        	
        	// Stays false when the account is missing.
        	Boolean debugMode = Boolean.FALSE; 
        	if (PropertyValidator.isValid(almAccount)) {
        		debugMode = almAccount.isDebug();
        	}
        	List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
            boolean found = false;
            jWebHookPayload.logActivity("1. Going to update Item");
            Map<String, AlmConfigurations> almConfigsMap = new HashMap<>();
            // Returns without deleting the stored payload, so the event remains stored.
            if (!PropertyValidator.isValid(almConfigs)) {
                jWebHookPayload.logError("2.[skipped] No Configurations founds");
                WebhookActivityUtil.getInstance().reset();
                return;
            }

            logs.add("ALM_CONFIGURATIONS_FOUND_AGAINST_ALM_ACC");
            // The account is checked only after the configurations. An invalid account deletes the
            // payload outright.
            if (!PropertyValidator.isValid(almAccount)) {
                jiraWebhookRepository.delete(unMappedDataId);
                jWebHookPayload.logError("3.[skipped] Payload not used");
                WebhookActivityUtil.getInstance().reset();
                return;
            }
            ResyncParamsVO syncUtil = new ResyncParamsVO();
            
            JiraField sprintField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-sprint", almAccount.getId(), almAccount.getTenant());
            JiraField epicLabel = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-epic-label", almAccount.getId(), almAccount.getTenant());
            JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId(), almAccount.getTenant());
            
            syncUtil.epicLinkField = epicLinkField;
            syncUtil.uplevel = new ArrayList<>();
            JiraItem relation = null;
            Boolean itemsExist = false;
            
            // found becomes true if any webhook id is already an active item in the tenant.
            // Otherwise, if the payload carries a parent-child relation, the item at the other end
            // is checked instead. The "to" side is preferred, and only String values are
            // considered. With no ids, found stays false and relation stays null.
            if(PropertyValidator.isValid(webhookJiraIds)){
            	itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(webhookJiraIds, jiraWebhookMappedData.getTenantId(), false);
            	relation = anyParentChildLink(jWebHookPayload, epicLabel, syncUtil.epicLinkField, debugMode) ;
            	if(itemsExist.equals(Boolean.FALSE)) {
            		if (relation != null) {
                		List<String> otherIds = new ArrayList<>();
                		if (PropertyValidator.isValid(relation.getTo()) && relation.getTo() instanceof String) {
                				otherIds.add((String)relation.getTo());
                		}else if (PropertyValidator.isValid(relation.getFrom()) && relation.getFrom() instanceof String) {
                			otherIds.add((String)relation.getFrom());
                		}
                		itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(otherIds, jiraWebhookMappedData.getTenantId(), false);
                		if(itemsExist.equals(Boolean.TRUE)) { 
                			found =  true;
                		}        		
                    }
            	}else {
                	found =  true;
                }
            }

            Item savedItem = null;

            if (PropertyValidator.isValid(almConfigs)) {
                    // Sessions come back oldest first. When several sessions share an active
                    // board, the bucket mapped by the last of them wins.
                    List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs, false);
                    List<String> sessionBoardIds = new ArrayList<String>();
                    Map<String, String> mappedBucketTypes = new HashMap<String, String>();
                    if(PropertyValidator.isValid(sessions)) {

                    	  List<ObjectId> sessionIds = new LinkedList<>();
                          // Maps each session's active board id to the bucket key whose Jira types
                          // contain the issue's type id. If several buckets of one session match,
                          // the one iterated last overwrites the others.
                          for (int i = 0; i < sessions.size(); i++) {
                            sessionIds.add(new ObjectId(sessions.get(i).getId()));
                            if (jWebHookPayload.getIssue() != null && Boolean.TRUE.equals(sessions.get(i).getBucketEnabled()) && sessions.get(i).getBuckets() != null) {
                				Set<String> issueTypeIds = sessions.get(i).getBuckets().keySet();
                				for(String issueTypeId : issueTypeIds) {
                					if (PropertyValidator.isValid(sessions.get(i).getBuckets().get(issueTypeId).getJiraTypes())) {
                						int index  = sessions.get(i).getBuckets().get(issueTypeId).getJiraTypes().indexOf(jWebHookPayload.getIssue().issueTypeId());
                						if (index > -1) {
                							mappedBucketTypes.put(sessions.get(i).getActiveSessionBoard(),  issueTypeId);
                						}
                					}
                				}
                			}
                          }

                          // Only top-level boards are considered. Boards titled "Close" are left
                          // out of the target list and also lose any bucket mapping.
                          List<SessionBoard> sessionBoards = nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessionIds, jiraWebhookMappedData.getTenantId());
                          for (SessionBoard sessionBoard : sessionBoards) {
                            if (!"Close".equals(sessionBoard.getState().getTitle())) {
                              sessionBoardIds.add(sessionBoard.getId());
                            }else {
                            	mappedBucketTypes.remove(sessionBoard.getId());
                            }
                          }
                    }
              // Continues only if an existing item was found or some open board has a bucket able
              // to take the issue. Otherwise it returns and keeps the stored payload.
              if(!found) {
            	if (mappedBucketTypes.isEmpty()) {
                  jWebHookPayload.logError("3.1 Payload not used");
                  return;
            	}
              }
            jWebHookPayload.logActivity("open boards with items : " + String.join(",", sessionBoardIds));

            // The relation is computed here only when the id list was empty above.
            if(relation == null) {
            	relation = anyParentChildLink(jWebHookPayload, epicLabel, syncUtil.epicLinkField, debugMode) ;
            }
            
            jWebHookPayload.cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
            boolean epicLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.epicLinkChangeEvent) ;
            boolean parentLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.parentLinkChangeEvent);
            JiraItem epicChangeLog = jWebHookPayload.epicChangeLog ;
            JiraItem parentLinkChangeLog = jWebHookPayload.parentLinkChangeLog;
            List<Item> items = new ArrayList<>();
            
            boolean issueLinkEventDeleted = false;
            boolean issueLinkEventCreated = false;
            boolean issueDeletedEvent = false;
            boolean issueUpdatedEvent = false;
            Map<String, Object> almFields = getAlmFields(sprintField, epicLabel, jWebHookPayload.getIssue(), almAccount);
            // Both the story points field and the due date field must resolve. If either is
            // missing, the payload is deleted and nothing is applied. If that delete fails, the
            // method still returns.
            if(!PropertyValidator.isValid(almFields.get("Story Points"))
            		|| !PropertyValidator.isValid(almFields.get("duedate"))) {
            	try {
				    jiraWebhookRepository.delete(unMappedDataId);
            		jWebHookPayload.logActivity("4. Story point and/or due date fields not found, removing payload." + "2");
            		return;
            	}catch(Exception e) {
            		LOGGER.warn("SP and/or duedate not set error. ", e);
            		jWebHookPayload.logError("[skipped] Story point and/or due date not set error.");
            		return;
            	}
            	
            }
            jWebHookPayload.logActivity("STORY_POINT_AND_DUE_DATE_FIELD_FOUND");
            // Item lookup depends on the event type and runs only when open boards exist. Link
            // events load the items of both link ends. An issue deletion loads items by issue id.
            // An issue update defers its lookup until after the epic and parent link handling
            // below.
            if(PropertyValidator.isValid(sessionBoardIds)){
            	if ("issuelink_created".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("6. finding items for issuelink_created case processing");
            		JiraIssueLinkPayload issueLinkPayload = jWebHookPayload.getIssueLink();
            		issueLinkEventCreated = true;
            		List<String> jiraIds = new ArrayList<>();
            		jiraIds.add(issueLinkPayload.getSourceIssueId());
            		jiraIds.add(issueLinkPayload.getDestinationIssueId());
            		items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,sessionBoardIds, almAccount.getTenant(), false));	      
            	}else if ("issuelink_deleted".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("7. finding items for issuelink_deleted case processing");
            		JiraIssueLinkPayload issueLinkPayload = jWebHookPayload.getIssueLink();
            		issueLinkEventDeleted = true;
            		List<String> jiraIds = new ArrayList<>();
            		jiraIds.add(issueLinkPayload.getSourceIssueId());
            		jiraIds.add(issueLinkPayload.getDestinationIssueId());
            		items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,sessionBoardIds, almAccount.getTenant(), false));
            	}else if ("jira:issue_deleted".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("8. finding items for issue_deleted case processing");
            		issueDeletedEvent  = true;
            		items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds, almAccount.getTenant(), false);
            	}else if ("jira:issue_updated".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("9. finding items for issue_updated case processing");
            		issueUpdatedEvent = true;
            	}
            }else {
            	jWebHookPayload.logActivity("No session boards found linked with Alm Account.");
            }

            Boolean updateParentItem = Boolean.TRUE ;
            boolean epicLinked = false;
            boolean handleParentLink = true;
            if(epicLinkChangeEvent) {
            	jWebHookPayload.logActivity("11. found epicLinkChange Event, beginning processing.");
            	// Relabels the shared link type with this account's epic link label before it is
            	// passed on.
            	epicChildsLinkType.setName(almAccount.getJiraEpicLinkLabel());
            	epicChildsLinkType.setInward(almAccount.getJiraEpicLinkLabel());
            	epicChildsLinkType.setOutward(almAccount.getJiraEpicLinkLabel());
            	epicLinked = handleEpicLink(epicChangeLog,jWebHookPayload,  almAccount, almFields, almConfigsMap, sprintField, sessionBoardIds, almAccount.getJiraEpicLinkLabel(), epicChildsLinkType);
            	jWebHookPayload.logActivity("12. epicLinkChange Event completed");
            }

            if (parentLinkChangeEvent) {
            	// The parent link type carries only the changed field id.
            	JiraIssueLinkType linkType = new JiraIssueLinkType(parentLinkChangeLog.getFieldId(), null, null, null, null, null);
            	jWebHookPayload.logActivity("13. parentLinkChange Event, parent Log: " + parentLinkChangeLog.toString() + ", linktype log: "+ linkType.toString());
              // Uses the display strings as the link ends. When both are present and equal, the
              // parent did not change and handling is skipped.
              String toItem = parentLinkChangeLog.getToString();
              parentLinkChangeLog.setTo(toItem);
              String fromItem = parentLinkChangeLog.getFromString();
              parentLinkChangeLog.setFrom(fromItem);
              if (PropertyValidator.isValid(parentLinkChangeLog.getToString()) && PropertyValidator.isValid(parentLinkChangeLog.getFromString())
              			&& parentLinkChangeLog.getToString().equals(parentLinkChangeLog.getFromString())){
              	handleParentLink = false;
              	
              }
              if(handleParentLink) {
            	  jWebHookPayload.logActivity("parentLinkChange event found, beginning processing.");
            	  epicLinked = handleEpicLink(parentLinkChangeLog ,jWebHookPayload,  almAccount, almFields, almConfigsMap, sprintField, sessionBoardIds, "Parent LINK",  linkType);	
            	  jWebHookPayload.logActivity("14. parentLinkChange Event completed");
              }
            }	  
              // Logs when a link change was reported but neither handler linked anything.
              if(!epicLinked && (epicLinkChangeEvent || (parentLinkChangeEvent && handleParentLink) )) {
            	  jWebHookPayload.logError("[skipped] No Epic Link or Parent Link found");
              }
              
              // Reset for every event. For an update, only the webhook's own issue is put in.
              jWebHookPayload.issuesMap = new HashMap<String, JiraIssue2>();
              
              if(issueUpdatedEvent) {
            	  jWebHookPayload.putIssue(jWebHookPayload.getIssue());
              	jWebHookPayload.logActivity("15. finding items to settle issue_updated event");
              	items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds, almAccount.getTenant(), false);
              	
              }
              
            
            Double sysSequence = (Double)almFields.get("sequence");
            if(PropertyValidator.isValid(items)){
            	jWebHookPayload.logActivity("16. found ["+items.size()+"] items to settle issue_updated event");
            	Map<String,Boolean> jiraDepedenciesFetched = new HashMap<String, Boolean>();	
            	Set<String> itemSavedCount = new HashSet<>();
            	List<String> deleted  = new ArrayList<String>();
            	for (Item item : items) {
            		boolean saved = false;
            		jWebHookPayload.logActivity("16.1. checking for Item : ["+item.getJiraKey() +"] " + item.getId());
            		// A tagged account replaces almAccount for this item and also for every later
            		// item, bucket child and new-item fix-up in this call.
            		if (PropertyValidator.isValid(item.getFetchedBy())) {
              	      AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
              	      if (PropertyValidator.isValid(taggedAlmAccount)) {
              	        almAccount = taggedAlmAccount;
              	      }
              	    }
            		if (jWebHookPayload.getUser() != null) {
                		item.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
                	}
            		sysSequence += 1000.0;
            	    // An item's first session board is treated as its board.
            	    SessionBoard board = item.getSessionBoards().get(0);
            	    String boardID = board.getId();
            	    
            	    // -1 means the feature parent is untouched. 1 means it changed and still has
            	    // to be written separately. 2 means it changed but was already saved along
            	    // with the item.
            	    int featrueParentFlag = -1;
            	    
            	    if(jWebHookPayload.getIssue() != null && jWebHookPayload.getIssue().getFields() != null ) {
            	    	Map<String, Object> newValueFields = jWebHookPayload.getIssue().getFields();
            	    	scoreCardService.updateScorecardFieldsAccordingToMappedFields(item.getSessionBoards().get(0).getSession(), item, newValueFields);
            	    }
            	    
            	    if (issueLinkEventCreated) {
            	    	 jWebHookPayload.logActivity("17. found issuelinkcreated Event");
            	    	boolean handleJiraDependency = false;	 
            	    	// This is a substring test against each configured link type, not an
            	    	// equality check.
            	    	if (board.getSession().getJiraDependencyEnabled()) {
              	      for (String linkType : board.getSession().getJiraLinkTypes()) {
              	        if (linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
              	        	handleJiraDependency = true;
              	          break;
              	        }
              	      }
              	    } 
            	    
            	    if (handleJiraDependency) {
            	    	  jWebHookPayload.logActivity("18. handle jira dependencies condition matched");
            	    	  // Dependencies are fetched at most once per board for each event,
            	    	  // however many items share that board.
            	    	  if (!Boolean.TRUE.equals(jiraDepedenciesFetched.get(boardID))) {
            	    		  jWebHookPayload.logActivity("JIRA_DEPENDENCIES_NOT_FETCHED_AGAINST_BOARD_ID");
            	    		  List<String> jiraIds = new ArrayList<>();	
            		          Set<JiraIssue2> issues = null;
             	        	  for (Item it : items) {
             	        		 jiraIds.add(it.getJiraId());
             	        	  }
             	        	  
             	        	  if(PropertyValidator.isValid(jiraIds)) {
             	        		jiraDepedenciesFetched.put(boardID, true);
             	        		addJiraLine(jWebHookPayload, almAccount.getId(), board, webhookJiraIds);
             	        	  }
            	    	  }
            	    } else {
            	    	jWebHookPayload.logActivity("20. Processing link creation event");
                      saved = handleLinkCreation(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);
            	    }
            	   // check and apply parent of feature parents representation
        	        if (Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled()) && Item.Type.Feature.name().equals(item.getType())) {
        	          JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
        	          if (link != null && link.getIssueLinkType() != null) {
        	            int flag = applyParentOfParentFromIssueLink(jWebHookPayload, item, board.getSession(), syncUtil);
        	            if (flag != 0) {
        	              featrueParentFlag = 1;
        	            }
        	          }
        	        }
            	    
            	  } else if(issueLinkEventDeleted) {
            	    	
            		  jWebHookPayload.logActivity("52. issueLinkEventDeleted found true");
            		 boolean handleJiraDependency = false;	 
            		 if (board.getSession().getJiraDependencyEnabled()) {
                 	      for (String linkType : board.getSession().getJiraLinkTypes()) {
                 	        if (linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
                 	        	handleJiraDependency = true;
                 	        	if (!handleJiraDepToCheckItemChanged) {
                 	        		handleJiraDepToCheckItemChanged = true;
                 	        	}
                 	          break;
                 	        }
                 	      }
                 	    }
            		 if (Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled()) && Item.Type.Feature.name().equals(item.getType())) {
                 	          JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
                 	          // Clears the feature parent when the deleted link joins this feature
                 	          // and its current parent id, in either direction.
                 	          if (link != null && item.getJiraFieldByKey() != null ) {
                 	        	  Map<String, Object> parent=  (Map<String, Object>) item.getJiraFieldByKey().get(JiraField.FIXED.parent.toString());
                 	        	  if (parent != null) {
                 	        		  String pid = (String)parent.get("id");
                 	        		  if (item.getJiraId().equals(link.getSourceIssueId()) && link.getDestinationIssueId().equals(pid)) {
                 	        			  item.putFeatureParent(null);
                      	        		  featrueParentFlag = 1;
                      	        		  
                 	        		  }else if (item.getJiraId().equals(link.getDestinationIssueId()) && link.getSourceIssueId().equals(pid)) {
                 	        			  item.putFeatureParent(null);
                 	        			  featrueParentFlag = 1;
                 	        		  }
                 	        	  }
                 	          }
                 	        }
            		 if (handleJiraDependency) {
            			 jWebHookPayload.logActivity("53. identify handleJiraDependency");
            			 // Dependency records are matched by the Jira link id and this board.
            			 List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(String.valueOf(jWebHookPayload.getIssueLink().getId()), boardID);
            			 if(PropertyValidator.isValid(item.getJiraDependencies()) && PropertyValidator.isValid(itemJiraDependencies)) {
            				 item.getJiraDependencies().removeIf(itemJiraDependencies::contains);
            			 }
            			 
            			 List<Item> parentItems = new ArrayList<>();
            			 parentItems.add(itemRepository.save(item));
            			 saved = true;
            			 // The item, including its cleared parent, is already saved, so the
            			 // separate parent update after the branch is skipped.
            			 if (featrueParentFlag == 1) {
 	        	        	featrueParentFlag = 2;
 	        	        }
            			 jWebHookPayload.logActivity("COMPLETED_PROCESSING_FOR_ITEM_JIRA_DEPENDENCY_LINK_DELETION");
            			 //find associated jira depends
            			 JSONObject pushJson =  new JSONObject();
            			 ObjectMapper mapper = new ObjectMapper();
            			 String itemsStr = null;
            			 String jiraDepIdsStr = null;
            			 List<String> jiraDependencyIdsList = new ArrayList<>();
            			 if (PropertyValidator.isValid(itemJiraDependencies)) {
            				 jWebHookPayload.logActivity("HANDLING_ITEM_LINK_DEPENDENCIES_FOR_JIRA_ITEM");
                			 itemJiraDependencies.forEach(dep -> jiraDependencyIdsList.add(dep.getJiraDependencyId()));
                			 jiraDepIdsStr =  String.join(",", jiraDependencyIdsList);
                			 List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(jiraDependencyIdsList);
                			 if (PropertyValidator.isValid(itemLinks)) {
                				jWebHookPayload.logActivity("ITEM_LINKS_FOUND_TO_BE_PROCESSED_WITH_JIRA_DEPENDENCY_LIST");
                			 	// Item links are detached from the deleted Jira link rather than
                			 	// deleted.
                			 	for(ItemLink link : itemLinks) {
                			 		if (PropertyValidator.isValid(link.getAlmLinkId())) {
                			 			link.setAlmLinkId(null); 
                			 		}
                			 	}
                			 	itemLinkRepository.save(itemLinks);
                			 	jWebHookPayload.logActivity("54. itemLinks saved");
                			 }
            			 }
            			 
            			  if (PropertyValidator.isValid(itemJiraDependencies)) {
            				  try {
		            			    List<String> depIdsToDelete = new ArrayList<>();
		            			    for(ItemJiraDependency dep : itemJiraDependencies) {
		            			     depIdsToDelete.add(dep.getId());
		            			    }
		            			    // A failed delete is only logged. The push below still runs.
		            			    itemJiraDependencyRepository.deleteByIdInAndTenant(depIdsToDelete, almAccount.getTenant());
		            			    jWebHookPayload.logActivity("ItemJiraDependency records deleted from database");
		            			 } catch (Exception e) {
		            			  LOGGER.error("Error deleting ItemJiraDependencies from database", e);
		            			 }
            			  }
            			  if(PropertyValidator.isValid(parentItems)) {
            				  try {
	            				    itemsStr = mapper.writeValueAsString(parentItems);
	            				    pushJson.put("isJira", true);
	            				    pushJson.put("type"  , "Feature");
	            				    pushJson.put("items" , itemsStr);
	            				    pushJson.put("push"  , "Self");
	            				    pushJson.put("jiraIds",jiraDepIdsStr);
	            				    // metaMap is a JSON string built by hand, with the board id
	            				    // embedded in it.
	            				    pushJson.put("metaMap" ,"{\"event\":\"DeleteJiraDependency\", \"isJira\":true, \"boardId\":\""+boardID+"\"}");
	            				    pushWebhook(jWebHookPayload.cid, pushJson.toString());
	            				 } 
            				  	catch (JSONException e) {
	            				   LOGGER.error(StringUtils.getTraceString(e));
	            				 } 
            				  	catch (JsonProcessingException e) {
	            				   LOGGER.error(StringUtils.getTraceString(e));
	            				 }
            			  }
            		 }
            		 
            		 else {// end handle jira dep
            			jWebHookPayload.logActivity("55. Going to handle link deletion case");
            			saved = handleLinkDeletion(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);
            			jWebHookPayload.logActivity("56. Link deletion event processing completed.");
            		 }
            	 
            	  } else if (issueDeletedEvent) {
            		  jWebHookPayload.logActivity("57. issueDeletedEvent found true");
            		// Soft-archives the item. Its id is collected so all deleted items are removed
            		// in one bulk call after the loop.
            		item.setSource(1);
            		item.setArchive(true);
            		deleted.add(item.getId());  /// delete this item using id
            		
            		List<ItemLink> itemLinks = null;
            		// A feature also archives its user stories and strips links that touch any of
            		// its team containers from the items holding them.
            		if(Item.FEATURE.equalsIgnoreCase(item.getType())) {
            			jWebHookPayload.logActivity("58. Arhciving item as feature");
            			customRepository.setBulkArchiveUserStoriesByParent(item, true);
            			List<String> tcIds = new ArrayList<>();
            			if(PropertyValidator.isValid(item.getTeamContainers())) {
            				for(TeamContainer tc : item.getTeamContainers()) {
            					tcIds.add(tc.getId());
            				}
            				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds);
            				if (PropertyValidator.isValid(itemLinks)) {
            					KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
            					List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);
            					if (PropertyValidator.isValid(itemsNeedToUpdated)) {
            						for (Item item2: itemsNeedToUpdated) {
	            							item2.getItemLinks().removeAll(itemLinks);
	            						}
            						itemRepository.save(itemsNeedToUpdated);
            						jWebHookPayload.logActivity("Successfully updated items.");
            					}
            				}
            			} 
            		} else {
            			jWebHookPayload.logActivity("59. Arhciving item as Userstory");
            			// Recomputes the parent's story points as the sum of its children. For
            			// example, children with 3, 5 and 8 points give 16.
            			List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
            			Double totalEstimate = 0.0;
            			for (Item childItem : childItems) {
            				totalEstimate = totalEstimate + childItem.getStoryPoints();
            			}
            			customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
            		}
            		jWebHookPayload.logActivity("Finding item links using user story or source user story id.");
            		// Links where this item is the source or target story are removed from every
            		// item that holds them.
            		itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());
            		if(PropertyValidator.isValid(itemLinks)) {
            			jWebHookPayload.logActivity("Item links found.");
            			List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);
            			if (PropertyValidator.isValid(linkedItems)) {
            				for (Item linkedItem : linkedItems) {
            					linkedItem.getItemLinks().removeAll(itemLinks);
            				}
            				itemRepository.save(linkedItems);
            				jWebHookPayload.logActivity("Successfully saved linked items.");
            			}

            		}else {
            			jWebHookPayload.logActivity("Item links not found.");
            		}
            		savedItem = itemRepository.save(item);
            		saved = true;
            		jWebHookPayload.logActivity("Item saved.");
                	 pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "WebhookDelete", "Item has been deleted in JIRA", false, true));
            		
            	} else if(issueUpdatedEvent) {
            		jWebHookPayload.logActivity("60. Issue update event processing started.");
                    saved = handleUpdateEvent(item, savedItem, jWebHookPayload, almFields, almAccount, sessions, almConfigsMap, syncUtil, updateParentItem);
                    jWebHookPayload.logActivity("61. Issue Update Event Completed");

            	}
            	// A board that already has an item for this issue gets no new bucket child.
            	mappedBucketTypes.remove(boardID);
            	// Writes and pushes the feature parent only when it changed and was not already
            	// saved with the item.
            	if (featrueParentFlag > -1 && featrueParentFlag < 2 && item.getJiraFieldByKey() != null) {
            		customRepositoryImpl.updateFeauteParent(item.getId(), item.getJiraFieldByKey().get(JiraField.FIXED.parent.name()));
            		pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "Update", null, false, true));
            		saved = true;
            	}
            	// Counts boards, not items, so several saved items on one board count once.
            	if(saved) itemSavedCount.add(boardID); else jWebHookPayload.logActivity("16.1. not saved for Item : ["+item.getJiraKey() +"] " + item.getId());
            	}

            	// Logs which boards were saved when fewer boards saved than boards are open.
            	if(itemSavedCount.size() < sessionBoardIds.size()) {
            		jWebHookPayload.logError("items saved in Boards : " + String.join(",", itemSavedCount));
            	}
            	if(deleted.size() > 0) {
            		customRepositoryImpl.deleteItems(deleted, null);
            	}
            }else {
            	jWebHookPayload.logError("Could not find items to settle event");
            }
            

            // Creates a child under each matching bucket item on boards that had no existing item
            // for this issue.
            if (!mappedBucketTypes.isEmpty()) {
        		jWebHookPayload.logActivity("trying to create new child in buckets in boards from jira issue.");
        		List<Item> buckets = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(mappedBucketTypes.values(), mappedBucketTypes.keySet(), almAccount.getTenant(), false);
        		for (Item item : buckets) {
        			JiraIssue2 issue = jWebHookPayload.getIssue();
        			// Status is removed from the issue while the child is built and restored right
        			// after. The child's status is then set from the issue afterwards.
        			Map status = (Map)issue.getFields().get(JiraField.FIXED.status.name());
        			issue.getFields().put(JiraField.FIXED.status.name(), null);
        			Item newChild = createNewChildFromJiraIssue(null, item, issue, almFields, almConfigsMap, sprintField, almAccount, jWebHookPayload.logs);
        			issue.getFields().put(JiraField.FIXED.status.name(), status);
        			// A child without team containers did not meet the bucket criteria and is not
        			// saved.
        			if (PropertyValidator.isValid(newChild.getTeamContainers())) {
        				// The duplicate guard key is "<issue id>_<board id>". For example, issue
        				// 10042 on board b1 gives "10042_b1". A child is saved only when no entry
        				// for that key exists.
        				List<DBObject> dupilcate = customRepositoryImpl.findItemTTL(issue.getId() +"_"+ newChild.getSessionBoards().get(0).getId());
        				if (!PropertyValidator.isValid(dupilcate)) {
        					newChild.setWebhookSequence(sequence);
        					newChild.setStatus(getKendisStatus(issue, Item.Type.UserStory.name(), newChild));
        					newChild = itemRepository.save(newChild);
        					markNewItem(issue.getId(),jWebHookPayload, newChild);
        					pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(newChild, newChild.getSessionBoards().get(0).getId(), "Update", null, false, true));
        				}
        			}else {
        				jWebHookPayload.logActivity("[skipped] jira issue skipped because bucket criteria not matched");
        			}	
        		}
        	}
            
   	        try {
   	        	  WebhookActivityUtil.getInstance().reset();
   	        } catch(Exception exception) {
   	        	 jWebHookPayload.logError("Exception occurred while checking jira item changed: ");
   	        	 jWebHookPayload.logError(StringUtils.getTraceString(exception));
   	        }
            // Runs only when items were newly created during this event.
            if (PropertyValidator.isValid(jWebHookPayload.newItems)) {
          	  fixNewEmptyItems(jWebHookPayload, almFields, almConfigsMap, sprintField, almAccount);
            }
        }
        // A stored record is deleted by id. Otherwise the S3 object is deleted. Either failure is
        // only logged.
        if (unMappedDataId != null) {
            try {
                jiraWebhookRepository.delete(unMappedDataId);
            } catch (Exception e) {
                LOGGER.warn("Multiple instance sync issue ", e);
            }
        } else if (keyForDel != null) {
            try {
                s3util.deleteKey(keyForDel);
            } catch (Exception e) {
                LOGGER.warn("updateJiraWebhookItem --> Failed to delete file from s3 ");
            }
        }

        }
        catch (Exception e) {
                  String ex = "FAILED to apply changes from jira Webhook: for ALM Id: " + accId + " stack trace: "
                    + StringUtils.getTraceString(e);
                    LOGGER.error(ex);
                    jWebHookPayload.logError(ex);
            }

	        }
	
}
