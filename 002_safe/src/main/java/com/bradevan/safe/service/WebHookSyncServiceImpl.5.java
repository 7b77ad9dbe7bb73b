package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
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

	@Autowired private ItemRepository itemRepository;

	@Autowired private StatusRepository statusRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	
	private boolean handleLinkDeletion(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, Long linkSequence) {
		boolean saved = false;
		LOGGER.trace("INSIDE handleLinkDeletion.");
		if(Item.USER_STORY.equals(item.getType())) {
			jWebHookPayload.logActivity("ITEM_TYPE_VERIFIED_AS_USER_STORY");
			JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
			String destinationJiraId = null;
			jWebHookPayload.logActivity("GETTING_DESTINATION_JIRA_ID_FOR_ITEM");
			// The parent's link-type list takes precedence over its single link type. Both are
			// used only when the item has no Jira filter; otherwise the filter or configuration
			// link mappings decide.
			if(PropertyValidator.isValid(item.getParent().getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPES_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				destinationJiraId = getDestinationJiraId(item.getParent().getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
			} else if(PropertyValidator.isValid(item.getParent().getLinkType()) && !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				List<JiraIssueLinkType> linktypes = new ArrayList<JiraIssueLinkType>();
				linktypes.add(item.getParent().getLinkType());
				destinationJiraId = getDestinationJiraId(linktypes, link, item.getParent(), jWebHookPayload, almAccount);
			} else {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_IS_NOT_PRESENT_OR_JIRA_FILTER_IS_PRESENT");
				AlmConfigurations almConfig = getConfigById(item,almConfigs);
				if(PropertyValidator.isValid(item.getParent().getJiraFilter())) {
					jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
					if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
						// When several filters share this id, the first match is used.
						JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r -> r.getId().equals(item.getParent().getJiraFilter())).findFirst().orElse(null);
						if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
							jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
							for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
								if(item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
									jWebHookPayload.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
									if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
										jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
										destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
										// The first mapping that yields a destination wins, and
										// later mappings are not consulted.
										if(null != destinationJiraId) {
											break;
										}
									}
								}
							}
						}
					}
				} else if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())){
					jWebHookPayload.logActivity("ITEM_JIRA_FILTER_NOT_PRESENT_USING_FEATURE_LINK_MAPPINGS_FROM_ALM_CONFIG");
					for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
						if(item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
							jWebHookPayload.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
							if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
								jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
								destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
								// The first mapping that yields a destination wins, and later
								// mappings are not consulted.
								if(null != destinationJiraId) {
									break;
								}
							}
						}
					}
				}
			}
			if(PropertyValidator.isValid(destinationJiraId)) {
				// A system link whose source is the epic already held in the destination issue's
				// epic link field ends the method here. Nothing is archived and false is returned.
				if(link.getSystemLink()) {
					jWebHookPayload.logActivity("SYSTEM_LINK_FOUND_FOR_ITEM");
					JiraIssue2 jiraDestinationIssue = getIssue(destinationJiraId, jWebHookPayload, almAccount);
					JiraField epicField = (JiraField) fields.get("epicLink");
					jWebHookPayload.logActivity("GETTING_JIRA_DESTINATION_ISSUE_AND_EPIC_FIELD");
					if(PropertyValidator.isValid(jiraDestinationIssue.getFields().get(epicField.getJiraId()))) {
						jWebHookPayload.logActivity("EPIC_FIELD_JIRA_ID_EXISTS_IN_JIRA_DESTINATION_ISSUE_MAPPING");
						String parentEpicKey = (String)jiraDestinationIssue.getFields().get(epicField.getJiraId());
						jWebHookPayload.logActivity("GETTING_PARENT_EPIC_KEY_USING_JIRA_DESTINATION_ISSUE");
						if(PropertyValidator.isValid(parentEpicKey)) {
							jWebHookPayload.logActivity("PARENT_EPIC_KEY_FOUND_GETTING_JIRA_PARENT_EPIC");
							JiraIssue2 jiraParentEpic = getIssue(parentEpicKey, jWebHookPayload, almAccount);
							if(link.getSourceIssueId().equals(jiraParentEpic.getId())) {
								jWebHookPayload.logActivity("SOURCE_ISSUE_JIRA_ID_SAME_AS_PARENT_EPIC_JIRA_ID");
								return saved;
							}
						}
					}
				}
				// Only non-archived items that share this item's tenant and at least one of its
				// session boards are de-linked.
				List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(destinationJiraId, item.getSessionBoards(), item.getTenant(), false);
				jWebHookPayload.logActivity("FETCHED_ITEMS_USING_DESTINATION_JIRA_ID");
				if(PropertyValidator.isValid(existingItems)) {
					jWebHookPayload.logActivity("EXISTING_ITEMS_FOUND_USING_DESTINATION_JIRA_ID");
					List<Item> exitingItemsToBeUpdated = new ArrayList<Item>();
					for(Item existingItem : existingItems) {
						// Worked example: an item stamped 1500 against an event stamped 1000
						// differs by 500 and is skipped, while one stamped 2501 differs by 1501
						// and is archived. Stamps earlier than the event give a negative
						// difference, so those items are skipped as well.
						if(existingItem.getJiraWebhookTimeStamp() != null && (existingItem.getJiraWebhookTimeStamp() - Long.parseLong(jWebHookPayload.getTimestamp()) <= 1000)) {
							// Skip items whose webhook timestamp is not more than a second after this event.
							jWebHookPayload.logActivity("Deletion skipped for item link with this title: " + existingItem.getJiraKey());
							continue;
						}
						
						existingItem.setArchive(true);
						existingItem.setSuspendActivity(true);
						existingItem = itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("ITEMS_PROCESSED_FOR_LINK_DELETION");
						// The push uses the first session board, so every matched item must have
						// at least one board.
						pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(existingItem, existingItem.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA", false, true));
						exitingItemsToBeUpdated.add(existingItem);
					}
					// This is reached even when every item was skipped, in which case the list
					// passed is empty.
					customRepositoryImpl.saveLogsForDeletedItems(exitingItemsToBeUpdated);
				} else {
					jWebHookPayload.logActivity("Could not find any existing items");
				}
			} else {
				jWebHookPayload.logActivity("Could not find Jira Destination ID.");
			}
			
		}
		return saved;
	}

	private com.bradevan.safe.persistence.entity.Status getKendisStatus(JiraIssue2 jIssue, String type, Item parent) {
		return getKendisStatus(jIssue, type, parent.getSessionBoards().get(0).getSession().getId(), parent.getTenant());
	}

	/**
	 * This returns null only when the issue has no status id. A missing match is created and saved
	 * for this project, issue type, tenant and session, so later calls find it.
	 */
	private com.bradevan.safe.persistence.entity.Status getKendisStatus(JiraIssue2 jIssue, String type, String sessionId, String tenant) {
		com.bradevan.safe.persistence.entity.Status status = null;
		String sid = jIssue.statusId();
		if (!PropertyValidator.isValid(sid)) {
			return null;
		}
		
		// For this status let's see if we have a status of this type corresponding to this Jira Status.
		status = statusRepository.findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(jIssue.projectKey(), type, jIssue.issueTypeId(), sid, tenant, false, sessionId);
		
		if(status == null) {
			LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
			status = new com.bradevan.safe.persistence.entity.Status(jIssue, tenant);
			status.setItemType(type);
			status.setSessionId(sessionId);
			statusRepository.save(status);
		}
		return status;
	}

	Item createNewChildFromJiraIssue(Item newChild, Item item, JiraIssue2 jIssue, Map<String,Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, AlmAccount almAccount, List<String> logs) {
		// An item carrying an id but no title is treated as a reference only, and it is reloaded
		// so its boards, session and tenant are available.
		if(item.getId() != null && item.getTitle() == null) {
			item = itemRepository.findById(item.getId());
		}
		Session session = item.getSessionBoards().get(0).getSession();
		AlmConfigurations almConfigurations = getConfigById(session, almConfigs);
		Set<ItemJiraFieldMap> extraFields = null;
		if (session != null) {
			extraFields = session.combineAdditionalFields(null, (JiraField) fields.get("Sprint"), true, null);
		}
		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if(!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if(PropertyValidator.isValid(session.getJiraFlaggedField())) {
			extraFields.add(session.getJiraFlaggedField());
		}
		if(PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for(BacklogMapping bm : almConfigurations.getTeamMappings()) {
				if(PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for(ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						extraFields.add(ijf);
					}
				}
			}
		}
		if(newChild == null) {
			newChild = new Item();
		}
		// An existing id is kept, so refilling a previously built child updates it rather than
		// creating a new one.
		if(newChild.getId() == null) {
			newChild.setId(ObjectId.get().toString());
		}
		// The existing dates are captured before fillFromJira can overwrite them. They are
		// restored below when the session does not sync dates for user stories.
		Date s = newChild.getStartDate(), e = newChild.getEndDate();

		newChild.fillFromJira(jIssue.getId(), jIssue.getKey(), jIssue.getSelf(), null, null, almAccount);
		newChild.fillFromJira(null, jIssue.getFields(), fields);
		if(PropertyValidator.isValid(extraFields)) {
			newChild.putCustomeFieldValues(jIssue.getFields(), extraFields, false);
		}
		KendisUtils.addChanges(false, true, newChild, null);	
		com.bradevan.safe.persistence.entity.Status status = getKendisStatus(jIssue, Item.Type.UserStory.name(), item);
		if (PropertyValidator.isValid(status)) {
			newChild.setStatus(status);
		}
		// The child inherits parent, tenant, boards, filter and link types from the item. This
		// must happen before the sprint step, which reads the item's first board.
		newChild.setParent(item);
		newChild.setTenant(item.getTenant());
		newChild.setType(Item.USER_STORY);
		newChild.setSource(1);
		newChild.setSessionBoards(item.getSessionBoards());
		newChild.setJiraFilter(item.getJiraFilter());
		newChild.setLinkType(item.getLinkType());
		newChild.setLinkTypes(item.getLinkTypes());
		newChild.setSuspendActivity(true);
		if(!session.syncDates(newChild.getType())) {
			newChild.setStartDate(s);
			newChild.setEndDate(e);
		}
		if(newChild.getType().equals(Item.USER_STORY) && sprintField != null) {
			// Sprint handling runs only for user stories and only when the sprint field is known.
			onChangeJiraSprint(item.getSessionBoards().get(0), newChild, jIssue.getFields(), almConfigs, sprintField.getJiraId(), logs);
		}
		// This is computed last, after the Jira values above have been filled.
		newChild.setCompositeJiraId(newChild.genCompositeJiraId());

		return newChild;
	}
	
	/**
	 * New items are grouped by issue id in the payload. A list is created on first use, and each
	 * item is tagged with the webhook event. Nothing is grouped when the payload has no newItems
	 * map.
	 */
	private void markNewItem(String issueId, JiraWebhookPayload payload, Item newChild) {
		if(payload != null) {
			if(payload.getUser() != null && payload.getUser().getDisplayName() != null) {
				newChild.setWebHookActivityBy(payload.getUser().getDisplayName());
				newChild.setCreatedBy(payload.getUser().getDisplayName());
			}		
			if(payload.newItems != null) {
				if(payload.newItems.get(issueId) == null) {
					payload.newItems.put(issueId,new ArrayList<Item>() );
				}
				payload.newItems.get(issueId).add(newChild);
				if(newChild.getJiraFieldByKey() == null) {
					newChild.setJiraFieldByKey(new HashMap<String, Object>());
				}
				newChild.getJiraFieldByKey().put("webhook_event", payload.getWebhookEvent());
			}		
		}
	}
	
	/**
	 * A stub for an issue known only by id. The same value serves as both id and key, and "empty"
	 * is set to "true".
	 */
	private HashMap<String, Object> getEmptyJiraJson(String id) {
		return new HashMap<String, Object>() {{
				   put("id", id);
				   put("key", id);
				   put("empty", "true");				   
				}
			};	
	}
	

	/**
	 * A map result carrying an epicId is replaced by a stub for that id. Any other result,
	 * including null, is returned unchanged.
	 */
	private Object getParentOfParentItems(JiraIssue2 issue, Session session, AlmAccount almAccount, JiraWebhookPayload payload, ResyncParamsVO syncUtil) {
		Object parent = syncUtil.findParent(issue.projectKey(), session, issue.getFields());
		if (parent != null && parent instanceof Map) {
			String parentId = (String)((Map)parent).get("epicId");
			if (PropertyValidator.isValid(parentId)) {
				parent = getEmptyJiraJson(parentId);
			}		
		}		
		return parent;
	}
	

	/**
	 * Returns 1 when a feature parent was applied to the item and 0 otherwise.
	 */
	private int applyParentOfParentFromIssueLink(JiraWebhookPayload payload, Item item, Session session, ResyncParamsVO syncUtil) {
		JiraIssueLinkPayload link = payload.getIssueLink();
		// Only link types contained in the session's feature parent link type are considered.
		if (session.getJiraFeatureParentLinkType().indexOf(payload.getIssueLink().getIssueLinkType().getId()) > -1) {
			String jiraId = null, otherJiraId = null;
			// The item may be either end of the link, and the other end is taken as the parent
			// candidate. An item at neither end yields 0.
			if (item.getJiraId().equals(link.getSourceIssueId())) {
				jiraId = item.getJiraId();
				otherJiraId = link.getDestinationIssueId();			
			} else if (item.getJiraId().equals(link.getDestinationIssueId())) {
				jiraId = item.getJiraId();
				otherJiraId = link.getSourceIssueId();
			}
			
			if (jiraId != null && otherJiraId != null) {
				Object parent = null;
				JiraIssue2 issue = null;
				// When the item's own issue is in the payload, the parent comes from its fields
				// and may be null. Otherwise a stub for the other end of the link is used.
				if (payload.issuesMap != null && payload.issuesMap.get(jiraId) != null) {
					issue = payload.issuesMap.get(jiraId);
					parent = getParentOfParentItems(issue, session, null, payload, syncUtil);
				} else {
					parent = getEmptyJiraJson(otherJiraId);
				}
				if (parent != null) {
					item.putFeatureParent(parent);
					return 1;
				}
			}
		}
		
		return 0;
	}

	
}
