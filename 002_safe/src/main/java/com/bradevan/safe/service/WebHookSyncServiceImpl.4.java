package com.bradevan.safe.service;
import com.google.api.client.util.ArrayMap;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraItem;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean named "WebHookSyncService". Every public method runs in a transaction.
 */
@Component ("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {
	
	
	@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired private ItemRepository itemRepository;
	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	
	
	// Applies an epic-link change from a Jira webhook changelog to feature items on the given
	// session boards. 'to' is the new epic id and 'from' is the old one. Returns true if any item
	// was saved.
	private boolean handleEpicLink(JiraItem epicChangeLog, JiraWebhookPayload jWebHookPayload, 
			AlmAccount almAccount, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, 
			JiraField sprintField, List<String> sessionBoards, String linkType, JiraIssueLinkType issueLinkType) {
		boolean saved = false;
		jWebHookPayload.logActivity("32. Inside handle epic link");
		List<String> jiraIds = new ArrayList<>();
		// Without a 'to' value the list stays empty and the lookup runs with no ids.
		if(PropertyValidator.isValid(epicChangeLog.getTo())){
			jiraIds.add((String)epicChangeLog.getTo());
		}								
		HashMap<String, String> parentIdsForEmptyCards = new HashMap<>();
		List<Item> epicItems = itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(jiraIds, sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
		jWebHookPayload.logActivity("33. " + (PropertyValidator.isValid(epicItems) ? "found " + epicItems.size() + "epic items.":"No epic items found."));
		if(PropertyValidator.isValid(epicItems)){
			jWebHookPayload.logActivity("34. Going to indentify should process link flag for each epic");
			Map<String, List<Item>> itemsForLogs = new HashMap<>();
			List<String> deleted = new ArrayList<>();
			for(Item item : epicItems){
				jWebHookPayload.logActivity("35. Checking for Epic : " + item.getJiraKey());
				// Items were looked up by the 'to' id, so every found item matches this branch.
				if(PropertyValidator.isValid(epicChangeLog.getTo()) && item.getJiraId().equals((String)epicChangeLog.getTo())){//item added to epic
					jWebHookPayload.logActivity("35.1. item jira id matched with epic change log 'to' value");
					boolean processEpicLnk = false;
					jWebHookPayload.logActivity("Checking if item link should be processed.");
					// Link types stored on the item are used only when it has no Jira filter.
					// Otherwise the mappings come from its configuration, matched by project key.
					if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
						processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
					else{
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						if(PropertyValidator.isValid(item.getJiraFilter())){
							if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
								if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												// The first matching mapping that allows the link
												// ends the search. A mapping that disallows it does
												// not stop later mappings from being tried.
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}else {
							if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
									if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
										if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
											if(processEpicLnk) break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("36. processEpicLnk for Epic : " + (processEpicLnk?"should be processed.":"should not be processed"));
					boolean createNewItem = true;
					// Any non-archived copy of the issue on the epic's boards blocks creation of a
					// new child, even when none of those copies gets re-parented below.
					List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), item.getSessionBoards(), item.getTenant(), false);// we should check if item exists on the same board with some other parent.
					if(PropertyValidator.isValid(existingItems)){
						jWebHookPayload.logActivity("37. check whether this item exists already on the same board with some other parent");
						createNewItem = false;
						for(Item existingItem : existingItems){
							boolean isExistingJiraParent = PropertyValidator.isValid(epicChangeLog.getFrom()) && PropertyValidator.isValid(existingItem.getParent())  && ((String)epicChangeLog.getFrom()).equals(existingItem.getParent().getJiraId());
							boolean isExistingKendisParent = PropertyValidator.isValid(existingItem.getParent()) && !PropertyValidator.isValid(existingItem.getParent().getJiraId());
							// Re-parent only copies whose parent is the epic named in 'from', or
							// whose parent has no Jira id. Copies under any other Jira epic stay
							// where they are.
							if(isExistingJiraParent || isExistingKendisParent){
								JiraIssue2 jIssue = jWebHookPayload.getIssue();
								jWebHookPayload.logActivity("38. updatating association for Item : " + existingItem.getJiraKey());
								// Stays empty when the copy has no parent.
								String oldPID = "";
								if(existingItem.getParent() != null){
									oldPID = existingItem.getParent().getId();
								}
								existingItem.setParent(item);
								boolean isNexusBoard = false;
								// Only the epic's first session board decides whether this is a
								// nexus board.
								if(item.getSessionBoards()!=null && item.getSessionBoards().size()>0 && item.getSessionBoards().get(0).getSession()!=null && "nexus".equals(item.getSessionBoards().get(0).getSession().getSessionType())) {
									isNexusBoard = true;
								}
								// Sprint sync runs for user stories, or for any type on a nexus
								// board, always against the epic's first board. sprintField must
								// be non-null here.
								if(existingItem.getType().equals(Item.USER_STORY) || isNexusBoard)
								{
									jWebHookPayload.logActivity("39. onChangeJiraSprint called" + existingItem.getJiraKey());
									onChangeJiraSprint(item.getSessionBoards().get(0), existingItem , jIssue.getFields(), almConfigs, sprintField.getJiraId(), jWebHookPayload.logs);
								}
								if(jWebHookPayload.getUser() != null)
									existingItem.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
								existingItem.setSource(1);
								itemRepository.save(existingItem);
								saved = true;
								jWebHookPayload.logActivity("40. Item Saved.");
								createNewItem = false;
								// A failing push is only logged, so the save above stands and the
								// remaining copies are still processed.
								try {
									pushWebhook(jWebHookPayload.cid,
											AlmErrorUtils.buildAlmPushJson(existingItem, existingItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
								} catch (Exception ex) {
									LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
								}
								// The remove-empty setting is read from the session of the copy's
								// first board only.
								if(Boolean.TRUE.equals(existingItem.getSessionBoards().get(0).getSession().getRemoveEmptyItems())){
									if(PropertyValidator.isValid(existingItem.getLastUpdatedValue("TeamContainerRemovedId"))) {
										// Keyed by epic id, so a later copy under the same epic
										// overwrites the earlier container id.
										parentIdsForEmptyCards.put(item.getId(), (String)existingItem.getLastUpdatedValue("TeamContainerRemovedId"));
									} else if(oldPID != null && !oldPID.equals(item.getId())) {
									}
								}
							}							
						}
					} 
					// A new child is made only when no copy exists on the epic's boards and the
					// link mapping allows it.
					if(Boolean.TRUE.equals(processEpicLnk) && createNewItem){
						jWebHookPayload.logActivity("41. processEpicLnk true and createNewItem also true");
						// Created on first use so markNewItem gets a non-null map.
						if(jWebHookPayload.newItems == null)
							jWebHookPayload.newItems = new ArrayMap();
						// The child is built from the issue's current fields. Its first board also
						// forms the duplicate key below.
						Item newChild = createNewChildFromJiraIssue(null, item, jWebHookPayload.getIssue(), fields, almConfigs, sprintField, almAccount, jWebHookPayload.logs);
						// Duplicate guard keyed as issue id, underscore, board id (issue "10042"
						// on board "b1" gives "10042_b1"). If a record exists, the child is not
						// saved and saved keeps its value.
						List<DBObject> dupilcate = customRepositoryImpl.findItemTTL(jWebHookPayload.getIssue().getId() + "_" + newChild.getSessionBoards().get(0).getId());
						if(!PropertyValidator.isValid(dupilcate)){
							itemRepository.save(newChild);
							saved = true;
							markNewItem(jWebHookPayload.getIssue().getId(), jWebHookPayload, newChild);
							jWebHookPayload.logActivity("42. Creating new child  with just ID, fetching will be done in thread.");
						}
				}
			}else if(!PropertyValidator.isValid(epicChangeLog.getTo()) && PropertyValidator.isValid(epicChangeLog.getFrom()) &&  item.getJiraId().equals((String)epicChangeLog.getFrom())){
					jWebHookPayload.logActivity("43. item jira id matched with epic change log 'from' value");
					boolean processEpicLnk = false;
					jWebHookPayload.logActivity("Checking if item link should be processed.");
					if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
						processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
					else{
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						if(PropertyValidator.isValid(item.getJiraFilter())){
							if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
								if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}else {
							if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
									if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
										if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
											if(processEpicLnk) break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("44. processEpicLnk for Epic : " + (processEpicLnk?"should be processed.":"should not be processed"));
					if(processEpicLnk){
						// Only a non-archived child directly under this epic is archived. The ids
						// are collected for one deleteItems call after the loop.
						Item epicChild = itemRepository.findByParentAndJiraIdAndTenantAndArchive(item, jWebHookPayload.getIssue().getId(), item.getTenant(), false);
						if(PropertyValidator.isValid(epicChild)){
							if(jWebHookPayload.getUser() != null)
								epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
							epicChild.setSource(1);
							epicChild.setArchive(true);
							deleted.add(epicChild.getId());
							itemRepository.save(epicChild);
							saved = true;
							jWebHookPayload.logActivity("45. epicChild saved.");
							// This push is not caught, so an exception here leaves the method
							// before the 'from' block and before empty cards are pushed.
							pushWebhook(jWebHookPayload.cid,
									AlmErrorUtils.buildAlmPushJson(epicChild, epicChild.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA" , false, true));
						}
					}
				}
			}
			if(PropertyValidator.isValid(itemsForLogs)){
				Set<String> bids = itemsForLogs.keySet();
				for(String bid : bids){
					customRepositoryImpl.bulkLogs(bid, itemsForLogs.get(bid), null, null, almAccount.getTenant());
				}
			}
			// Only items archived in the loop above are deleted here.
			if(deleted.size()>0){
				customRepositoryImpl.deleteItems(deleted, null);
			}

		}
		// Runs after the 'to' block and whether or not 'to' is set. An item re-parented and saved
		// above no longer has the old epic as parent, so it is not archived here. Children found
		// here are only archived; they are not passed to deleteItems.
		if(PropertyValidator.isValid(epicChangeLog.getFrom())){		
			jWebHookPayload.logActivity("46. Handle epicChangeLog 'From' case");
			List<String> ids = new ArrayList<String>(){
				{add((String)epicChangeLog.getFrom());}};
				epicItems = itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(ids,sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
				if(PropertyValidator.isValid(epicItems)){
					jWebHookPayload.logActivity("47. Found Epics to deal 'From' case");
					for(Item item : epicItems){
						jWebHookPayload.logActivity("48. checking of Epic : " + item.getJiraKey());
						boolean processEpicLnk = false;
						if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
							processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
						else{
							AlmConfigurations almConfig = getConfigById(item, almConfigs);
							if(PropertyValidator.isValid(item.getJiraFilter())){
								if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
									JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
									if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
										for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
											if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
												if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
													processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
													if(processEpicLnk) break;
												}
											}
										}
									}
								}
							}else {
								if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}
						jWebHookPayload.logActivity("49. processEpicLnk flag : " + (processEpicLnk?"should be processed.":"should not be processed"));
						if(processEpicLnk){
							// Same link check as above, but for the old epic. A matching child is
							// archived and a delete push is sent.
							Item epicChild = itemRepository.findByParentAndJiraIdAndTenantAndArchive(item, jWebHookPayload.getIssue().getId(), item.getTenant(), false);
							if(PropertyValidator.isValid(epicChild)){
								if(jWebHookPayload.getUser() != null)
									epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
								epicChild.setSource(1);
								epicChild.setArchive(true);
								itemRepository.save(epicChild);
								saved = true;
								jWebHookPayload.logActivity("50. Epic child saved");
								pushWebhook(jWebHookPayload.cid,
										AlmErrorUtils.buildAlmPushJson(epicChild, epicChild.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA" , false, true));
							}
						}
					}
				}else
					jWebHookPayload.logActivity("Could not find Epics to deal 'From' case");
			}
		// Always called. Nothing is sent when no epic recorded an emptied container.
		pushEmptyCardsTC(parentIdsForEmptyCards.keySet(), jWebHookPayload.cid, almAccount.getTenant(), parentIdsForEmptyCards);
		return saved;
	}
	
	
	private void pushWebhook(String cid, String data) {
		PushSender.sendMsg(cid, data);
		LOGGER.debug("webhook data [" + cid + "] pushed" );
	}



	// Does nothing for an empty collection. Otherwise the repository gets both the parent ids and
	// the parent-to-container map.
	private void pushEmptyCardsTC(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {
		if(PropertyValidator.isValid(parentIds))
			customRepositoryImpl.removeEmptyCards(parentIds,cid,tenant,itemTcs);
		
	}
	
}
