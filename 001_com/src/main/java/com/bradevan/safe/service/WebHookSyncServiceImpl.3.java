package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.util.ArrayMap;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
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
import java.util.HashMap;
import java.util.HashSet;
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
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private ItemRepository  itemRepository;
	
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	
	private void fixNewEmptyItems(JiraWebhookPayload payload, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, AlmAccount almAccount) {
		
		// Runs on its own thread, so the caller returns before items are saved and failures end up
		// only in the log and on the payload. The class-level transaction does not reach this
		// thread.
		new Thread(new Runnable() {

			public void run() {
				List<String> logs = new ArrayList<>();
				logs.add("\n-------------------fixNewEmptyItems-------------------");
				try {
					List<Item> savedItems = new ArrayList<Item>();
					Set<String> parentIdsForEmptyCards = new HashSet<String>();
					Map<String, List<Item>> itemsForLogs = new HashMap<String, List<Item>>();
					JiraIssue2 jIssue = null;
					Item parent = null;
					String oldPID = null;
					Map<String, Item> parents = null;
					// The "parents" entry is not a Jira id. It holds replacement parents keyed by
					// item id and must leave the map before the key loop below, or it would be
					// processed as an issue.
					if (payload.newItems.containsKey("parents")) {
						parents = new HashMap<String, Item>();
						List<Item> list = payload.newItems.remove("parents");
						for (Item itm : list) {
							parents.put(itm.getId(), itm);
						}
					}
					
					payload.newItems.remove("parents");
					
					Set<String> jiraIds = payload.newItems.keySet();
					List<Item> newItems;
					for (String jiraId : jiraIds) {
						jIssue = payload.issuesMap.get(jiraId);
						boolean isvalid = PropertyValidator.isValid(jIssue);
						// Falls back to a live Jira fetch when the payload lacks the issue or
						// carries it with its "empty" field set to "true".
						if (!isvalid || (isvalid && "true".equals(jIssue.getFields().get("empty")))) {
							jIssue = almSyncService.retrieveJiraIssue(jiraId, almAccount);
						}
						newItems = payload.newItems.get(jiraId);
						for (Item item : newItems) {
							boolean checkEmtyCell = false;
							if (item.getId() != null && PropertyValidator.isValid(item.getParent())) {
								parent = null;
								oldPID = "";
								// Only items whose Jira id differs from their Jira key take part
								// in the empty-cell check, with the old parent id remembered
								// first.
								if (!item.getJiraId().equals(item.getJiraKey())) {
									checkEmtyCell = true;
									oldPID = item.getParent().getId();
								}
								// With a parents map, the parent is looked up by the current
								// parent id. An item whose parent is not in the map is neither
								// updated nor saved.
								if (parents == null) {
									parent = item.getParent();
								} else {
									parent = parents.get(item.getParent().getId());
								}
								if(PropertyValidator.isValid(parent)) {
									item.setParent(parent);
									createNewChildFromJiraIssue(item, parent, jIssue, fields , almConfigs, sprintField, null, almAccount, logs);
									pushWebhook(payload.cid, AlmErrorUtils.buildAlmPushJson(item,
													item.getSessionBoards().get(0).getId(), "Update", null, false, true));
									
									logs.add("Creating new child by getting item from jira issue.");
									
									// Logs are grouped by the item's first session board, so
									// bulkLogs below runs once per board.
									if(!itemsForLogs.containsKey(item.getSessionBoards().get(0).getId())) {
										itemsForLogs.put(item.getSessionBoards().get(0).getId(), new ArrayList<>());
									}
									itemsForLogs.get(item.getSessionBoards().get(0).getId()).add(item);
									
									savedItems.add(item);
								}
								// If sprint and team are unchanged, only a replaced old parent
								// needs its empty cards pushed. Otherwise the new parent is
								// queued.
								if (checkEmtyCell) {
									if (!item.storySprintChanged() && !item.storyTeamChanged()) {
										if (oldPID != null && !oldPID.equals(parent.getId())) {
											parentIdsForEmptyCards.add(oldPID);
										}
										continue;
									}
									parentIdsForEmptyCards.add(parent.getId());
									
								}
							}
						}
					}
					// Items are saved in one batch after the loop, then logged per board. Audit
					// entries follow on a further thread, which may run after this method's logs
					// are printed.
					if(PropertyValidator.isValid(savedItems)) {
						itemRepository.save(savedItems);
						
						if(PropertyValidator.isValid(itemsForLogs)) {
							Set<String> bids = itemsForLogs.keySet();
							for(String bid : bids) {
								customRepositoryImpl.bulkLogs(bid, itemsForLogs.get(bid), null, null, almAccount.getTenant());
							}
						}
						
						new Thread(() -> {
							for(Item item : savedItems) {
								customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(item);
							}
						}).start();
					}
					
					// Runs even when nothing was saved, because queued parent ids come from the
					// empty-cell branch, not from the save.
					pushEmptyCardsTC(parentIdsForEmptyCards, payload.cid, almAccount.getTenant());
				} catch (Exception e) {
					String ex = StringUtils.getTraceString(e);
					LOGGER.error(ex);
					payload.logError(ex);
				}
				
				logs.add("------------------- ------------------- -------------------");
				// Placed after the try block so the collected logs are printed on both success and
				// failure.
				printLogs(almAccount.getId(), logs);
			}
			
		}).start();
	}
	
	private void addJiraLine(JiraWebhookPayload payload, String almId, SessionBoard board, List<String> jiraIds) {
		// Dependency lookup and push run on a separate thread. An error here never reaches the
		// webhook caller.
		new Thread(()-> {
			List<String> logs = new ArrayList<>();
			logs.add("\n-------------------addJiraLine-------------------");
			logs.add("USING_JIRA_IDS_FROM_ITEMS_TO_PROCESS_ITEMS");
			List<Item> parentItems = almSyncService.retrieveAndSaveJiraDependencies(jiraIds, null, board,
								null, "ADD", logs);
			JSONObject pushJson = new JSONObject();
			ObjectMapper mapper = new ObjectMapper();
			String itemsStr = null;
			// A push is sent only when at least one parent item was returned. An empty result
			// sends nothing.
			if (PropertyValidator.isValid(parentItems)) {
				logs.add("19. found items to settle jira dependencies");
				try {
					itemsStr = mapper.writeValueAsString(parentItems);
					pushJson.put("isJira", true);
					pushJson.put("type", "Feature");
					// "items" and "metaMap" are JSON text embedded as strings, not nested objects.
					pushJson.put("items", itemsStr);
					pushJson.put("push", "Self");
					pushJson.put("metaMap", "{\"event\":\"AddJiraDependency\", \"isJira\":true, \"boardId\":\""
							+ board.getId() + "\"}");
					
					PushSender.sendMsg(payload.cid, pushJson.toString());
				} catch (JSONException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			
			logs.add("\n------------------- ------------------- -------------------\n");
			printLogs(almId, logs);
		}).start();
	}
	
	private void onChangeJiraSprint(SessionBoard board, Item us, HashMap<String, Object> jiraIssueFields,
									Map<String, AlmConfigurations> almConfigs, String jiraSprintId,	List<String> logs) {
        try {
        
        	Item parentItem = us.getParent();
            if (PropertyValidator.isValid(parentItem)) {
            	if (logs != null) {
                    logs.add("CHANGING_SPRINT_FOR_ITEM");
                }
                List<TeamContainer> subItemExistingTCs = null;
                // Marks the parent as changed before its team containers are recomputed.
                KendisUtils.addChanges(false, true, parentItem, parentItem);
                subItemExistingTCs = us.getTeamContainers();
                
                if(PropertyValidator.isValid(subItemExistingTCs)) {
                	// Drops invalid team containers in place. The list is set back on the item
                	// only when something valid remains.
                	subItemExistingTCs.removeIf(v-> !PropertyValidator.isValid(v));
                	if(PropertyValidator.isValid(subItemExistingTCs)) {
                		us.setTeamContainers(subItemExistingTCs);
                	}
                }
                
                // addjustChildTC is given a parent with a non-null team container list.
                if (!PropertyValidator.isValid(parentItem.getTeamContainers())) {
                    parentItem.setTeamContainers(new ArrayList<TeamContainer>());
                }
                ResyncParamsVO syncUtils = new ResyncParamsVO();
                syncUtils.sessionBoardId = board.getId();
                syncUtils.session = board.getSession();
                syncUtils.almConfigurations = getConfigById(board.getSession(), almConfigs);
                customRepositoryImpl.parseSyncMapperBySprintId(syncUtils);
                
                boolean parentUpdated = JiraUtils.addjustChildTC(false, us, parentItem, syncUtils, subItemExistingTCs,
                		teamContainerRepository, itemRepository, null,
                		jiraIssueFields, jiraSprintId, logs);
                
                // Writes a bulk log only when the parent's team containers were actually changed.
                if (parentUpdated) {
                	List<Item> parentItems = new ArrayList<>();
                	parentItems.add(parentItem);
                	customRepositoryImpl.bulkLogs(board.getId(), parentItems, null , null, board.getTenant());
                }
               
            }
        } catch (Exception e) {
        	String ex =  "FAILED to apply changes from jira Webhook...onChangeJiraSprint : " + StringUtils.getTraceString(e);
        	LOGGER.error(ex);
        	if (logs != null) {
                logs.add(ex);
            }
        }
	}
	
	/**
	 * Returns true only if an existing item's timestamp or a new child was saved. Non-feature
	 * items always return false.
	 */
	private boolean handleLinkCreation(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, Long linkSequence) {
		boolean saved = false;
		jWebHookPayload.logActivity("21. link creation event handler");
        if (Item.FEATURE.equals(item.getType())) {
        	jWebHookPayload.logActivity( "22. link creation event handler for feature");
        	/* Find the destination issue through the item's own link types, otherwise through
        	 * the feature link mappings of its Jira filter or of the ALM configuration. */
        	JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
        	String destinationJiraId = null; 
			// The item's own link types are used only when it has no Jira filter. Otherwise the
			// mappings come from its filter or from the ALM configuration.
			if (PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
					destinationJiraId = getDestinationJiraId(item.getLinkTypes(), link, item, jWebHookPayload, almAccount);
					jWebHookPayload.logActivity("23. link creation event handler for feature target Id : " + destinationJiraId);
			} else {
				AlmConfigurations almConfig = getConfigById(item, almConfigs);
	        	jWebHookPayload.logActivity("GETTING_ALM_CONFIG_FROM_ITEM");
				if (PropertyValidator.isValid(item.getJiraFilter())) {
					jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
					if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
						JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r-> r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
						if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
							jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
							
							// Only mappings for the item's project key count, and the first one
							// that yields a destination wins.
							for (BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
								if(!item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
									continue;
								}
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
				}else if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
					jWebHookPayload.logActivity("FEATURE_FILTER_MAPPINGS_FROUND_FROM_ALM_CONFIG");
					for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
						if(!item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
							continue;
						}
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
			jWebHookPayload.logActivity("26. check whether this item exists already on the same board with some other parent");
			List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(destinationJiraId, item.getSessionBoards(), item.getTenant(), false);
			if (PropertyValidator.isValid(existingItems)) {
				jWebHookPayload.logActivity("27. Item found with other parent on same board");
				
				for (Item existingItem : existingItems) {
					// The timestamp is stored only for links with style "jira_gh_epic_story". A
					// non-numeric timestamp makes Long.parseLong throw.
					if (jWebHookPayload.getTimestamp() != null && "jira_gh_epic_story".equals((jWebHookPayload.getIssueLink().getIssueLinkType()).getStyle())) {
						existingItem.setJiraWebhookTimeStamp(Long.parseLong(jWebHookPayload.getTimestamp()));
						itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("Item: " + existingItem.getJiraKey() + " already exists on board, persisting its Jira Webhook Timestamp");
					} 
				}
				jWebHookPayload.logActivity("28. Item settled with other parent case");
			} else {
				jWebHookPayload.logActivity("29. Going to deal with destination id");
				if (PropertyValidator.isValid(destinationJiraId)) {
					JiraIssue2 jIssue = getIssue(destinationJiraId, jWebHookPayload, almAccount);
					// Makes sure newItems is non-null before the child is created with this
					// payload.
					if(jWebHookPayload.newItems == null) {
						jWebHookPayload.newItems = new ArrayMap<>();
					}
					Item newChild = createNewChildFromJiraIssue(null, item, jIssue, fields, almConfigs, sprintField, jWebHookPayload, almAccount, jWebHookPayload.logs);
					// The child is saved only if no non-archived item with the issue's Jira id is
					// already on the item's boards.
					List<Item> dupilcate = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchiveNot(jIssue.getId(), item.getSessionBoards(), item.getTenant(), true);
					if (!PropertyValidator.isValid(dupilcate)) {
						// Stamps the new child with the webhook's link sequence before the save.
						newChild.setWebhookSequence(linkSequence);
						newChild = itemRepository.save(newChild);
						saved = true;
						jWebHookPayload.logActivity("31. save new child  with just ID, fetching will be done in thread.");
					}
				}
			}
        }
        return saved;
	}
}
