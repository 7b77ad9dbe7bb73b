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
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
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

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	/**
	 * Handles only user stories. Archives the items linked to the resolved destination issue.
	 * Returns true only if at least one item was archived and saved.
	 */
	private boolean handleLinkDeletion(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount,
			Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField,
			Long linkSequence) {
		boolean saved = false;
		LOGGER.trace("INSIDE handleLinkDeletion.");
		if (Item.USER_STORY.equals(item.getType())) {
			jWebHookPayload.logActivity("ITEM_TYPE_VERIFIED_AS_USER_STORY");
			JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
			/*----Delete User Story -------------*/
			String destinationJiraId = null;
			jWebHookPayload.logActivity("GETTING_DESTINATION_JIRA_ID_FOR_ITEM");
			// Lookup order: the parent's link type list, then its single link type, then the
			// configured link mappings. The first two are used only while the item has no Jira
			// filter.
			if (PropertyValidator.isValid(item.getParent().getLinkTypes())
					&& !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPES_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				destinationJiraId = getDestinationJiraId(item.getParent().getLinkTypes(), link, item.getParent(),
						jWebHookPayload, almAccount);
			} else if (PropertyValidator.isValid(item.getParent().getLinkType())
					&& !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				List<JiraIssueLinkType> linktypes = new ArrayList<>();
				linktypes.add(item.getParent().getLinkType());
				destinationJiraId = getDestinationJiraId(linktypes, link, item.getParent(), jWebHookPayload, almAccount);
			} else {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_IS_NOT_PRESENT_OR_JIRA_FILTER_IS_PRESENT");
				final AlmConfigurations almConfig = getConfigById(item, almConfigs);
				// This checks the parent's filter, whereas the branches above check the item's own
				// filter.
				if (PropertyValidator.isValid(item.getParent().getJiraFilter())) {
					jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
					if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
						JiraFilter filter = almConfig.getFeatureFilter().stream()
								.filter(r -> r.getId().equals(item.getParent().getJiraFilter())).findFirst()
								.orElse(null);
						if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
							jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
							for (BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
								if (item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
									jWebHookPayload
											.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
									if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
										jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
										destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link,
												item.getParent(), jWebHookPayload, almAccount);
										// The first mapping that yields a destination id wins, and
										// later mappings are not consulted.
										if (null != destinationJiraId)
											break;
									}
								}
							}

						}
					}
				} else if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
					jWebHookPayload.logActivity("ITEM_JIRA_FILTER_NOT_PRESENT_USING_FEATURE_LINK_MAPPINGS_FROM_ALM_CONFIG");
					for (BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
						if (item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
							jWebHookPayload
									.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
							if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
								jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
								destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link,
										item.getParent(), jWebHookPayload, almAccount);
								if (null != destinationJiraId)
									break;
							}
						}
					}

				}
			}

			if (PropertyValidator.isValid(destinationJiraId)) {
				if (link.getSystemLink()) {
					jWebHookPayload.logActivity("SYSTEM_LINK_FOUND_FOR_ITEM");
					JiraIssue2 jiraDestinationIssue = getIssue(destinationJiraId, jWebHookPayload, almAccount);
					JiraField epicField = (JiraField) fields.get("epicLink");// Epic link field
					jWebHookPayload.logActivity("GETTING_JIRA_DESTINATION_ISSUE_AND_EPIC_FIELD");
					// getIssue is assumed to return an issue, and "epicLink" is assumed to be
					// present in fields. Otherwise this line dereferences null.
					if (PropertyValidator.isValid(jiraDestinationIssue.getFields().get(epicField.getJiraId()))) {
						jWebHookPayload.logActivity("EPIC_FIELD_JIRA_ID_EXISTS_IN_JIRA_DESTINATION_ISSUE_MAPPING");
						String parentEpicKey = (String) jiraDestinationIssue.getFields().get(epicField.getJiraId());
						jWebHookPayload.logActivity("GETTING_PARENT_EPIC_KEY_USING_JIRA_DESTINATION_ISSUE");
						if (PropertyValidator.isValid(parentEpicKey)) {
							jWebHookPayload.logActivity("PARENT_EPIC_KEY_FOUND_GETTING_JIRA_PARENT_EPIC");
							JiraIssue2 jiraParentEpic = getIssue(parentEpicKey, jWebHookPayload, almAccount);
							// Returning here means nothing is archived and the result is false.
							// Removing a system link from the story's own parent epic must not
							// de-link the destination items.
							if (link.getSourceIssueId().equals(jiraParentEpic.getId())) { // If Source issue is the parent
																							// epic...do not do anything
								jWebHookPayload.logActivity("SOURCE_ISSUE_JIRA_ID_SAME_AS_PARENT_EPIC_JIRA_ID");
								return false;
							}
						}
					}
				}
				List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(
						destinationJiraId, item.getSessionBoards(), item.getTenant(), false);
				jWebHookPayload.logActivity("FETCHED_ITEMS_USING_DESTINATION_JIRA_ID");
				if (PropertyValidator.isValid(existingItems)) {
					jWebHookPayload.logActivity("EXISTING_ITEMS_FOUND_USING_DESTINATION_JIRA_ID");
					List<Item> exitingItemsToBeUpdated = new ArrayList<>();
					for (Item existingItem : existingItems) {
						// Items whose stored webhook timestamp is at most 1000 past the payload
						// timestamp are left as they are. For example, stored 5000 and payload
						// 4500 gives 500, so the item is skipped. A non-numeric payload timestamp
						// makes parseLong throw NumberFormatException.
						if ((existingItem.getJiraWebhookTimeStamp() != null) && (existingItem.getJiraWebhookTimeStamp()
								- Long.parseLong(jWebHookPayload.getTimestamp()) <= 1000)) {
							jWebHookPayload.logActivity(
									"Deletion skipped for item link with this title: " + existingItem.getJiraKey());
							continue;
						}
						existingItem.setArchive(true);
						existingItem.setSuspendActivity(true);
						existingItem = itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("ITEMS_PROCESSED_FOR_LINK_DELETION");
						// The push uses the first session board, so each archived item must have
						// at least one board.
						pushWebhook(jWebHookPayload.cid,
								AlmErrorUtils.buildAlmPushJson(existingItem,
										existingItem.getSessionBoards().get(0).getId(), "WebhookDelete",
										"Item has been de-linked in JIRA", false, true));
						exitingItemsToBeUpdated.add(existingItem);
					}
					// This is called even when every item was skipped and the list is empty.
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

	private Status getKendisStatus(JiraIssue2 jIssue, String type, Item parent) {
		// The session comes from the parent's first session board.
		return getKendisStatus(jIssue, type, parent.getSessionBoards().get(0).getSession().getId(), parent.getTenant());
	}

	private Status getKendisStatus(JiraIssue2 jIssue, String type, String sessionId, String tenant) {
		Status status = null;
		String sid = jIssue.statusId();
		// Returns null when the issue has no status id. Callers then keep whatever status the item
		// already had.
		if (!PropertyValidator.isValid(sid)) {
			return null;
		}

		status = statusRepository
				.findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(
						jIssue.projectKey(), type, jIssue.issueTypeId(), sid, tenant, false, sessionId);
		// When no match is found, a status is created and saved with syncRequired set, so the next
		// lookup with the same keys finds it.
		if (status == null) {
			LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
			status = new Status();
			status.setSuspendActivity(true);
			// no or doesnt exist. Make it.
			status.setJiraProjKey(jIssue.projectKey());
			status.setJiraIssueTypeId(jIssue.issueTypeId());
			// The category id can arrive in decimal form. For example, "4.0" becomes "4".
			status.setJiraStatusCatId(jIssue.statusCategory("id").replace(".0", ""));
			status.setJiraStatusId(jIssue.statusId());
			status.setTitle(jIssue.status());
			status.setItemType(type);
			status.setCategory(AlmUtils.getMappedStatusCategory(jIssue.statusCategory("key")));
			status.setSessionId(sessionId);
			status.setSyncRequired(true);
			status.setTenant(tenant);
			statusRepository.save(status);

		}
		return status;
	}

	/**
	 * This creates a new Child from the Jira Issue, Into the Item object. Includes
	 * setting users, estimates, priorities, sprint and the like. It also adds
	 * extra mappings for differing teams.
	 */
	@SuppressWarnings("unchecked")
	private Item createNewChildFromJiraIssue(Item newChild, Item item, JiraIssue2 jIssue, Map<String, Object> fields,
			Map<String, AlmConfigurations> almConfigs, JiraField sprintField, JiraWebhookPayload payload,
			AlmAccount almAccount, List<String> logs) {
		// An item carrying only an id and no title is reloaded in full before its boards and
		// tenant are read. This reassigns only the local reference.
		if (item.getId() != null && item.getTitle() == null) {
			item = itemRepository.findById(item.getId());
		}
		final Session session = item.getSessionBoards().get(0).getSession();
		final AlmConfigurations almConfigurations = getConfigById(session, almConfigs);

		Set<ItemJiraFieldMap> extraFields = null;

		if (session != null) {
			// The sprint field is read from fields under "Sprint" here, not from the sprintField
			// parameter.
			extraFields = session.combineAdditionalFields(null, (JiraField) fields.get("Sprint"), true, null);
		}
		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}

		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if (PropertyValidator.isValid(session.getJiraFlaggedField())) {
			extraFields.add(session.getJiraFlaggedField());
		}

		// Field maps from every team mapping are merged into one set, so each team's custom fields
		// get copied onto the child.
		if (PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for (BacklogMapping bm : almConfigurations.getTeamMappings()) {
				if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						extraFields.add(ijf);
					}
				}
			}
		}

		if (newChild == null) {
			newChild = new Item();
		}
		// An existing id is kept, so an existing child is refilled rather than duplicated. Only a
		// new child gets a fresh ObjectId.
		if (newChild.getId() == null) {
			newChild.setId(ObjectId.get().toString());
		}
		newChild.fillFromJira(jIssue.getId(), jIssue.getKey(), jIssue.getSelf(), null, null, almAccount);
		newChild.fillFromJira(null, jIssue.getFields(), fields);
		if (PropertyValidator.isValid(extraFields)) {
			newChild.putCustomeFieldValues(jIssue.getFields(), extraFields, false);
		}

		KendisUtils.addChanges(false, true, newChild, null);
		final Status status = getKendisStatus(jIssue, Item.Type.UserStory.name(), item);
		if (PropertyValidator.isValid(status)) {
			newChild.setStatus(status);
		}

		newChild.setParent(item);
		newChild.setTenant(item.getTenant());
		newChild.setType(Item.USER_STORY);
		newChild.setSource(1);
		newChild.setSessionBoards(item.getSessionBoards());
		newChild.setJiraFilter(item.getJiraFilter());
		newChild.setLinkType(item.getLinkType());
		newChild.setLinkTypes(item.getLinkTypes());
		newChild.setSuspendActivity(true);
		// The type was set just above, so in practice this depends only on sprintField being
		// present.
		if (newChild.getType().equals(Item.USER_STORY) && sprintField != null) {
			onChangeJiraSprint(item.getSessionBoards().get(0), newChild, jIssue.getFields(), almConfigs,
					sprintField.getJiraId(), logs);
		}

		if (payload != null) {
			if (payload.getUser() != null) {
				newChild.setWebHookActivityBy(payload.getUser().getDisplayName());
				newChild.setCreatedBy(payload.getUser().getDisplayName());
			}
			// Children are grouped by Jira issue id. The list is created on first use, so repeated
			// calls for the same issue accumulate.
			if (payload.newItems != null) {
				if (payload.newItems.get(jIssue.getId()) == null) {
					payload.newItems.put(jIssue.getId(), new ArrayList<>());
				}
				payload.newItems.get(jIssue.getId()).add(newChild);
			}
		}

		return newChild;
	}

	private HashMap<String, Object> getEmptyJiraJson(String id) {
		// Placeholder issue whose id and key are the same value. The "empty" flag is the string
		// "true", not a boolean.
		return new HashMap<String, Object>() {
			{
				put("id", id);
				put("key", id);
				put("empty", "true");
			}
		};
	}

	/**
	 * Finds the parent of the issue's parent through the sync helper. A map result
	 * is replaced by a placeholder JSON built from its epic id.
	 */
	private Object getParentOfParentItems(JiraIssue2 issue, Session session, AlmAccount almAccount, JiraWebhookPayload payload,
			ResyncParamsVO syncUtil) {
		Object parent = syncUtil.findParent(issue.projectKey(), session, issue.getFields());
		// Only a map result with a valid epicId is replaced by a placeholder. Any other result,
		// including a map without epicId, is returned unchanged.
		if (parent != null && parent instanceof Map) {
			String parentId = (String) ((Map<String, Object>)parent).get("epicId");

			if (PropertyValidator.isValid(parentId)) {
				parent = getEmptyJiraJson(parentId);
			}
		}
		return parent;
	}

	/**
	 * Sets the feature parent into the item from the issue link of the payload.
	 * 
	 * @return 1 if a feature parent was set, otherwise 0
	 */
	@SuppressWarnings("unchecked")
	private int applyParentOfParentFromIssueLink(JiraWebhookPayload payload, Item item, Session session,
			ResyncParamsVO syncUtil) {
		JiraIssueLinkPayload link = payload.getIssueLink();
		// Only link types configured as feature parent link types are handled.
		if (session.getJiraFeatureParentLinkType().indexOf(payload.getIssueLink().getIssueLinkType().getId()) > -1) {

			String jiraId = null, otherJiraId = null;
			// The item may be either end of the link. The opposite end becomes otherJiraId. If the
			// item is neither end, nothing is set.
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
				// The lookup uses the item's own id. A cached issue is resolved through the sync
				// helper. Otherwise, a placeholder built from the other end's id is used.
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
