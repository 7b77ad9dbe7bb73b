package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.util.ArrayMap;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService{


	@Autowired private CustomRepositoryImpl<?>  customRepositoryImpl;
	@Autowired private ALMSyncService almSyncService;

	@Autowired private ItemRepository itemRepository;
	@Autowired private TeamContainerRepository teamContainerRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	
	// Completes the items collected in payload.newItems in a background thread
	private void fixNewEmptyItems(JiraWebhookPayload payload, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, AlmAccount almAccount){
		// Runs on its own thread, so the work happens outside the class-level transaction.
		// Exceptions are only logged and recorded on the payload; the caller never sees them.
		new Thread(new Runnable(){
			public void run(){
				List<String> logs = new ArrayList<>();
				logs.add("\n" + "-------------------fixNewEmptyItems" + "-------------------");

				try {
					List<Item> savedItems = new ArrayList<>();
					HashMap<String,  String> parentIdsForEmptyCards = new HashMap<>();
					Map<String, List<Item>> itemsForLogs = new HashMap<>();

					Map<String, Item> parents = null;
					// The "parents" entry holds replacement parent items, not a Jira id. It is
					// indexed by item id and taken out of the map so that the loop below sees only
					// Jira ids.
					if(payload.newItems.containsKey("parents")){
						parents = new HashMap<>();
						List<Item> list = payload.newItems.remove("parents");
						for(Item itm : list)
							parents.put(itm.getId(), itm);
					}
					payload.newItems.remove("parents");
					Set<String> jiraIds = payload.newItems.keySet();

					for(String jiraId : jiraIds){
						JiraIssue2 jIssue = payload.issuesMap.get(jiraId);
						boolean isvalid = PropertyValidator.isValid(jIssue);
						// The issue from the payload is used unless it is missing or its fields
						// flag it as empty. In those cases the full issue is fetched from Jira.
						if(!isvalid || (isvalid && "true".equals(jIssue.getFields().get("empty"))))
							jIssue = almSyncService.retrieveJiraIssue(jiraId, almAccount);
						List<Item> newItems = payload.newItems.get(jiraId);
						for(Item item : newItems){
							/*If a new item created by getting item from jira issue instead of webhook payload*/
							boolean checkEmtyCell = false;
							if(item.getId()!=null && PropertyValidator.isValid(item.getParent())){
								
								Item parent = null;
								String oldPID = "";
								// An item whose Jira id differs from its key becomes a candidate
								// for empty-cell cleanup. Its parent id from before the swap below
								// is kept.
								if(!item.getJiraId().equals(item.getJiraKey())){
									checkEmtyCell = true;
									oldPID = item.getParent().getId();
								}
								// Without a "parents" entry each item keeps its own parent.
								// Otherwise the parent is replaced by the matching instance from
								// the payload, and an item whose parent is not in that map is not
								// saved.
								if(parents==null)
									parent = item.getParent();
								else 
									parent = parents.get(item.getParent().getId());
								
								if(PropertyValidator.isValid(parent)){
									item.setParent(parent);
									createNewChildFromJiraIssue(item, parent,  
											jIssue, 
											fields, almConfigs, sprintField, almAccount, logs);
									item.getJiraFieldByKey().put("webhook_event_fix", payload.getWebhookEvent());
									// The push and the log grouping use only the first session
									// board of the item.
									pushWebhook(payload.cid, AlmErrorUtils.buildAlmPushJson(item, item.getSessionBoards().get(0).getId(), "Update", null, false, true));
									logs.add("Creating new child by getting item from jira issue.");
									
									if(!itemsForLogs.containsKey(item.getSessionBoards().get(0).getId()))
										itemsForLogs.put(item.getSessionBoards().get(0).getId(), new ArrayList<Item>());
									itemsForLogs.get(item.getSessionBoards().get(0).getId()).add(item);
									savedItems.add(item);
								}
								if(checkEmtyCell && Boolean.TRUE.equals(item.getSessionBoards().get(0).getSession().getRemoveEmptyItems())){
									// A container id recorded by onChangeJiraSprint is queued
									// under the parent id for pushEmptyCardsTC. A later item with
									// the same parent overwrites the earlier entry.
									if(PropertyValidator.isValid(item.getLastUpdatedValue("TeamContainerRemovedId")))
										parentIdsForEmptyCards.put(parent.getId(), (String) item.getLastUpdatedValue("TeamContainerRemovedId"));
									else if(oldPID !=null && !oldPID.equals(parent.getId())){
										
									}
								}
							}
						}
					}
					// Items are saved in one batch, then logs are written per board. Audit entries
					// go to a further thread so they do not hold up the empty-card push.
					if(PropertyValidator.isValid(savedItems)){
						itemRepository.save(savedItems);
						if(PropertyValidator.isValid(itemsForLogs)){
							Set<String> bids = itemsForLogs.keySet();
							for(String bid : bids)
								customRepositoryImpl.bulkLogs(bid, itemsForLogs.get(bid), null, null, almAccount.getTenant());
						}
						new Thread(() ->{
								for(Item item : savedItems)
									customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(item);
						}).start();
					}
					pushEmptyCardsTC(parentIdsForEmptyCards.keySet(), payload.cid, almAccount.getTenant(), parentIdsForEmptyCards);
				} catch (Exception e) {
					String ex = StringUtils.getTraceString(e);
					LOGGER.error(ex);
					payload.logError(ex);
				}
			logs.add("-------------------"
					+ " ------------------- -------------------");
				// Logs are printed whether or not processing failed.
				printLogs(almAccount.getId(), logs);
			}
		}).start();
	}

	/**
	 * Resolves Jira dependencies for the given ids on a background thread and pushes the resulting
	 * parent items to the client.
	 */
	private void addJiraLine(JiraWebhookPayload payload, String almId, SessionBoard board, List<String> jiraIds){
		new Thread(() -> {
			List<String> logs = new ArrayList<>();
			logs.add("\n" + "-------------------addJiraLine" + "-------------------");
			logs.add("USING_JIRA_IDS_FROM_ITEMS_TO_PROCESS_ITEMS");
			List<Item> parentItems = almSyncService.retrieveAndSaveJiraDependencies(jiraIds, null, board, null, "ADD", logs);
			JSONObject pushJson = new JSONObject();
			ObjectMapper mapper = new ObjectMapper();
			String itemsStr = null;
			// A push is sent only when dependencies produced parent items. Serialisation or
			// message errors are recorded on the payload, and the logs are still printed.
			if(PropertyValidator.isValid(parentItems)){
				logs.add("19. found items to settle jira dependencies");
				try {
					itemsStr = mapper.writeValueAsString(parentItems);
					pushJson.put("isJira", true);
					pushJson.put("type", "Feature");
					pushJson.put("items", itemsStr);
					pushJson.put("push", "Self");
					// metaMap travels as a JSON string inside the message, not as a nested object.
					pushJson.put("metaMap", "{\"event\":\"AddJiraDependency\", \"isJira\":true, \"boardId\":\""+board.getId()+"\"}");
					PushSender.sendMsg(payload.cid, pushJson.toString());
				} catch (JSONException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			
			logs.add("\n" + "------------------- ------------------- -------------------\n" );
			printLogs(almId, logs);
		}).start();
	}
	
	
	/**
	 * Re-aligns a story's team container with a new Jira sprint. A story without a parent is left
	 * untouched. logs may be null, and exceptions are logged rather than thrown.
	 */
	void onChangeJiraSprint(SessionBoard board, Item us, HashMap<String, Object> jiraIssueFields,
			Map<String, AlmConfigurations> almConfigs, String jiraSprintId, List<String> logs){

		try {
			Item parentItem = us.getParent();
			if(PropertyValidator.isValid(parentItem)){
				if(logs!=null)
					logs.add("CHANGING_SPRINT_FOR_ITEM");
				
				List<TeamContainer> subItemExistingTCs = null;

					KendisUtils.addChanges(false, true, parentItem, parentItem);
					subItemExistingTCs = us.getTeamContainers();

				// The first valid container's id is captured before addjustChildTC may change the
				// story's containers. If the story ends up with none, this id is still available
				// to record as TeamContainerRemovedId.
				String tcId = null, teamId = null, sprintId = null;
				if(PropertyValidator.isValid(subItemExistingTCs)){
					// Invalid entries are removed in place from the story's own list before it is
					// set back on the item.
					subItemExistingTCs.removeIf(v -> !PropertyValidator.isValid(v));
					if(PropertyValidator.isValid(subItemExistingTCs)){
						us.setTeamContainers(subItemExistingTCs);
						if(PropertyValidator.isValid(subItemExistingTCs.get(0)) && PropertyValidator.isValid(subItemExistingTCs.get(0).getTeam()) && PropertyValidator.isValid(subItemExistingTCs.get(0).getContainer())){
							tcId = subItemExistingTCs.get(0).getId();
							teamId = subItemExistingTCs.get(0).getTeam().getId();
							sprintId = subItemExistingTCs.get(0).getContainer().getId();
						}
					}
				}
				// addjustChildTC always receives the parent with a non-null container list.
				if(!PropertyValidator.isValid(parentItem.getTeamContainers()))
					parentItem.setTeamContainers(new ArrayList<>());
				ResyncParamsVO syncUtils = new ResyncParamsVO();
				syncUtils.sessionBoardId = board.getId();
				syncUtils.session = board.getSession();
				syncUtils.almConfigurations = getConfigById(board.getSession(), almConfigs);

				customRepositoryImpl.parseSyncMapperBySprintId(syncUtils);
				boolean parentUpdated = JiraUtils.addjustChildTC(false, us, parentItem, syncUtils, subItemExistingTCs, teamContainerRepository, itemRepository, null, jiraIssueFields, jiraSprintId, logs);
            	// When the session does not sync story dates from Jira, sprint dates are loaded
            	// from the database and applied to the story instead.
            	if(!syncUtils.session.syncDates("UserStory")){
            		resolveSprintDBDates(us);
            		us.applySprintDates(syncUtils.session, null, null);
            	}
				// fixNewEmptyItems reads this value back to decide which emptied cell to push.
				if(PropertyValidator.isValid(tcId) && !PropertyValidator.isValid(us.getTeamContainers()) )
					us.putLastUpdatedValue("TeamContainerRemovedId", tcId);
				if(parentUpdated){
					List<Item> parentItems = new ArrayList<>();
					parentItems.add(parentItem);
					customRepositoryImpl.bulkLogs(board.getId(), parentItems, null, null, board.getTenant());
				}
			}
		} catch (Exception e) {
			String ex = "FAILED to apply changes from jira Webhook...onChangeJiraSprint : " + StringUtils.getTraceString(e);
			LOGGER.error(ex);
			if(logs!=null)
				logs.add(ex);
		}
	
	}

	/**
	 * Fills sprint dates on the story's first container from the database. Failures are logged and
	 * leave the dates unchanged.
	 */
	private void resolveSprintDBDates(Item us) {
		try {
		List<TeamContainer> tcs = us.getTeamContainers();
		if(PropertyValidator.isValid(tcs) && PropertyValidator.isValid(tcs.get(0))){
			TeamContainer tc = tcs.get(0);
			// Only a container that has an id but no title is looked up; a container with a title
			// is left as it is.
			if(PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId()) && !PropertyValidator.isValid(tc.getContainer().getTitle())){
					List<DBObject> sprints = customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(new ArrayList<String>(){{add(tc.getContainer().getId());}}), Container.class);
					// Dates are copied only when the stored sprint has both a start and an end
					// date.
					if(PropertyValidator.isValid(sprints) && sprints.get(0).containsField("startDate") && sprints.get(0).containsField("endDate")){
						tc.getContainer().setStartDate((Date)sprints.get(0).get("startDate"));			
						tc.getContainer().setEndDate((Date)sprints.get(0).get("endDate"));			
					}
			}
		}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	
	/**
	 * Handles a link-created webhook for a feature. It finds the linked issue through link types,
	 * then either stamps existing copies of it on the item's boards or creates a new child.
	 * Returns true when anything was saved; non-feature items always return false.
	 */
	private boolean handleLinkCreation(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount
			, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, Long linkSequence) {
		
		boolean saved = false;
		jWebHookPayload.logActivity("21. link creation event handler");
		if (Item.FEATURE.equals(item.getType())) {
			jWebHookPayload.logActivity("22. link creation event handler for feature");
			JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
			String destinationJiraId  = null;
			
			/*Link types set on the item itself are used when no Jira filter applies to it*/
			if (PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
			    destinationJiraId = getDestinationJiraId(item.getLinkTypes(), link, item, jWebHookPayload, almAccount);
			    jWebHookPayload.logActivity("23. link creation event handler for feature target Id : " + destinationJiraId);
			} else {
			    // Link types come from the ALM configuration. When the item has a jiraFilter, they
			    // come from the filter with that id; otherwise they come from the config-wide
			    // mappings. In both cases the first mapping for the item's project that yields a
			    // destination wins.
			    AlmConfigurations almConfig = getConfigById(item, almConfigs);
			    jWebHookPayload.logActivity("GETTING_ALM_CONFIG_FROM_ITEM");
			    //Case: when featureFilterMapping is already applied on item i.e jiraFilter already exists
			    if (PropertyValidator.isValid(item.getJiraFilter())) {
			        jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
			        if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
					    JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r -> r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
					    if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
					    	jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
					    	for (BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
					    		if (item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
					    			jWebHookPayload.logActivity("ITEM_PROJECT_KEY_MATCHES_LINK_MAPPING_PROJECT_KEY");
					    			if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
					    				jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
					    				destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item, jWebHookPayload, almAccount);
					    				if (null != destinationJiraId) {
					    				    jWebHookPayload.logActivity("24. link creation event handler for feature target Id : " + destinationJiraId);
					    				    break;
					    				}
					    			}
					    		}
						    }
					    }
			        }
			    } else if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
			    	jWebHookPayload.logActivity("FEATURE_FILTER_MAPPINGS_FROUND_FROM_ALM_CONFIG");
			    	for (BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
			    		if (item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
			    			jWebHookPayload.logActivity("ITEM_PROJECT_KEY_MATCHES_LINK_MAPPING_PROJECT_KEY");
							if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
								jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
							    destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item, jWebHookPayload, almAccount);
								if (null != destinationJiraId) {
								    jWebHookPayload.logActivity("25. link creation event handler for feature target Id : " + destinationJiraId);
								    break;
								}
							}
					    }
					}
			    }
			}
			jWebHookPayload.logActivity("26. check whether this item exists already on the same board with some other parent");
			// destinationJiraId can still be null here when no link type matched; the lookup runs
			// regardless.
			List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(destinationJiraId,
                                                item.getSessionBoards(), item.getTenant(), false);
			if (PropertyValidator.isValid(existingItems)) {
				jWebHookPayload.logActivity("27. Item found with other parent on same board");
				for (Item existingItem : existingItems) {
					// For an existing item, only the webhook timestamp is persisted, and only for
					// epic-story links that carry a timestamp.
					if (null != jWebHookPayload.getTimestamp() && "jira_gh_epic_story".equals(jWebHookPayload.getIssueLink().getIssueLinkType().getStyle())) {
						existingItem.setJiraWebhookTimeStamp(Long.parseLong(jWebHookPayload.getTimestamp()));
						itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("Item: " +existingItem.getJiraKey()+ " already exists on board, persisting its Jira Webhook Timestamp");
					}
				}
				jWebHookPayload.logActivity("28. Item settled with other parent case");
			} else {
				jWebHookPayload.logActivity("29. Going to deal with destination id");
				if (PropertyValidator.isValid(destinationJiraId)) {
					JiraIssue2 jIssue = getIssue(destinationJiraId,jWebHookPayload, almAccount);
					if (jWebHookPayload.newItems == null) {
						jWebHookPayload.newItems = new ArrayMap<String, List<Item>>();
					}
					Item newChild = createNewChildFromJiraIssue(null, item, jIssue, fields, almConfigs, sprintField, almAccount, jWebHookPayload.logs);
					// The TTL record keyed by issue id and first board id prevents saving the same
					// child twice for one board. When a record exists, nothing is saved.
					List<DBObject> dupilcate =customRepositoryImpl.findItemTTL(jIssue.getId() + "_" + newChild.getSessionBoards().get(0).getId());

					if(!PropertyValidator.isValid(dupilcate)){
						newChild.setWebhookSequence(linkSequence);
						// The child is saved before its details are fetched; fetching happens
						// later in a thread, as the log below notes.
						newChild = itemRepository.save(newChild);
						saved = true;
						markNewItem(jIssue.getId(), jWebHookPayload, newChild);			
						jWebHookPayload.logActivity("31. save new child "+ " "+ "with just ID, fetching will be done in thread.");
					}
				}
			}
		}
		return saved;
		
	}

}
