package com.bradevan.safe.service;
import com.google.api.client.util.ArrayMap;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService{

	 private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	 @Autowired  
	 private CustomRepositoryImpl<?> customRepositoryImpl;
	 
    @Autowired
	private ItemRepository itemRepository;


	/**
	 * Applies a Jira epic-link change for the webhook's issue: the issue is attached under the
	 * epic in 'to' on the given boards, and its child under the epic in 'from' is archived.
	 * Returns true if any item was saved.
	 */
	private boolean handleEpicLink(JiraItem epicChangeLog, JiraWebhookPayload jWebHookPayload,
                                   AlmAccount almAccount, Map<String, Object> fields,
                                   Map<String, AlmConfigurations> almConfigs,
                                   JiraField sprintField, List<String> sessionBoards,
                                   String linkType, JiraIssueLinkType issueLinkType) {
		boolean saved = false;
		jWebHookPayload.logActivity("32. Inside handle epic link");

		List<String> jiraIds = new ArrayList<>();
		// With no 'to' value the id list stays empty, and the lookup below gets an empty id list.
		if (PropertyValidator.isValid(epicChangeLog.getTo())) {
			jiraIds.add((String) epicChangeLog.getTo());
		}
		Set<String> parentIdsForEmptyCards = new HashSet<>();
		List<Item> epicItems =
				itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(jiraIds,
						sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
		jWebHookPayload.logActivity("33. " + (PropertyValidator.isValid(epicItems)
				? "found " + epicItems.size() + "epic items." : "No epic items found."));
		if (PropertyValidator.isValid(epicItems)) {
			jWebHookPayload.logActivity(
					"34. Going to indentify should process link flag for each epic");
			// check whether link should be processed.
			Map<String, List<Item>> itemsForLogs = new HashMap<>();
			for (Item item : epicItems) {
				jWebHookPayload.logActivity("35. Checking for Epic : " + item.getJiraKey());
				if (PropertyValidator.isValid(epicChangeLog.getTo())
						&& item.getJiraId().equals(epicChangeLog.getTo())) {
					jWebHookPayload.logActivity("35.1. item jira id matched with epic change log 'to' value");
					boolean processEpicLnk = false;
					jWebHookPayload.logActivity("Checking if item link should be processed.");
					// The item's own link types are used only when it has no Jira filter.
					// Otherwise the link mappings come from the matching feature filter, or else
					// from the configuration. The first mapping for the item's project whose link
					// types allow this link wins. If no mapping matches, the link is not
					// processed.
					if (PropertyValidator.isValid(item.getLinkTypes())
							&& !PropertyValidator.isValid(item.getJiraFilter())) {
						processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType,
								almAccount);
					} else {
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						if (PropertyValidator.isValid(item.getJiraFilter())) {
							if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter =
										almConfig.getFeatureFilter().stream()
												.filter(
														r -> r.getId().equals(item.getJiraFilter()))
												.findFirst().orElse(null);
								if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for (BacklogMappingLinks linksMapping :
											filter.getFeatureLinkMappings()) {
										if (item.getJiraProjectKey()
												.equals(linksMapping.getProjectKey())
												&& PropertyValidator
														.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk =
													shouldProcessLink(linksMapping.getLinkTypes(),
															issueLinkType, linkType, almAccount);
											if (processEpicLnk) {
												break;
											}
										}
									}
								}
							}
						} else {
							if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for (BacklogMappingLinks linksMapping :
										almConfig.getFeatureLinkMappings()) {
									if (item.getJiraProjectKey()
											.equals(linksMapping.getProjectKey())
											&& PropertyValidator
													.isValid(linksMapping.getLinkTypes())) {
										processEpicLnk = shouldProcessLink(
												linksMapping.getLinkTypes(), issueLinkType, linkType,
												almAccount);
										if (processEpicLnk) {
											break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("36. processEpicLnk for Epic : "
							+ (processEpicLnk ? "should be processed." : "should not be processed"));
					boolean createNewItem = true;
					List<Item> existingItems = itemRepository
							.findByJiraIdAndSessionBoardsInAndTenantAndArchive(
									jWebHookPayload.getIssue().getId(), item.getSessionBoards(),
									item.getTenant(), false);
					// check whether this item exists already on the same board
					// with some other parent
					if (PropertyValidator.isValid(existingItems)) {
						jWebHookPayload.logActivity("37. check whether this item exists already on the same board with some other parent");
						// Once any copy exists on these boards, no new child is created, even if
						// none of the copies is re-parented below.
						createNewItem = false;
						for (Item existingItem : existingItems) {
							// An existing copy is moved only if its parent is the 'from' epic or a
							// parent with no Jira id. Copies under any other parent are left
							// untouched.
							boolean isExistingJiraParent = PropertyValidator.isValid(epicChangeLog.getFrom())
									&& PropertyValidator.isValid(existingItem.getParent())
									&& existingItem.getParent().getJiraId().equals(epicChangeLog.getFrom());
							boolean isExistingKendisParent = PropertyValidator.isValid(existingItem.getParent()) 
									&& ( !PropertyValidator.isValid(existingItem.getParent().getJiraId()));
							if (isExistingJiraParent || isExistingKendisParent) {
								JiraIssue2 jIssue = jWebHookPayload.getIssue();
								jWebHookPayload.logActivity("38. updatating association for Item : " + existingItem.getJiraKey());
								String oldPID = "";
								if(null != existingItem.getParent()) {
									oldPID = existingItem.getParent().getId();
								}
								existingItem.setParent(item);
								// Only the first session board decides whether this is a nexus
								// board.
								boolean isNexusBoard = false;
								if (null != item.getSessionBoards() && item.getSessionBoards().size() > 0) {
									if(null != item.getSessionBoards().get(0).getSession()) {
										if ("nexus".equals(
												item.getSessionBoards().get(0).getSession().getSessionType())) {
											isNexusBoard = true;
										}
									}
								}
								// Sprint data is synced only for user stories, or for any type on
								// a nexus board, and always against the first session board.
								if (existingItem.getType().equals(Item.USER_STORY) || isNexusBoard) {
										jWebHookPayload.logActivity("39. onChangeJiraSprint called" + existingItem.getJiraKey());
										onChangeJiraSprint(item.getSessionBoards().get(0), existingItem, jIssue.getFields(), almConfigs, sprintField.getJiraId(), jWebHookPayload.logs);
								}
								if (null != jWebHookPayload.getUser()) {
									existingItem.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
								}
								existingItem.setSource(1);
								itemRepository.save(existingItem);
								saved = true;
								jWebHookPayload.logActivity("40. Item Saved.");
								createNewItem = false;
								// A failed push is only logged, so the save above still stands.
								// The pushes in the archive branches are not wrapped, so their
								// exceptions leave the method.
								try {
									pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(
											existingItem,
											existingItem.getSessionBoards().get(0).getId(), "Update",
											null, false, true));
								} catch (Exception ex) {
									LOGGER.error("Error while sending email :"
											+ StringUtils.getTraceString(ex));
								}

								LOGGER.trace("Item exists on board." + existingItems);
								// If the story's sprint or team changed, the new parent is queued
								// for empty-card cleanup. Otherwise the previous parent is queued,
								// unless it is the same epic.
								if (existingItem.storySprintChanged()
										|| existingItem.storyTeamChanged()) {
									parentIdsForEmptyCards.add(item.getId());
								} else {
									if (null != oldPID && !oldPID.equals(item.getId())) {
										parentIdsForEmptyCards.add(oldPID);
									}
								}
							}
						}
					}
					// A new child is created only when the link type is allowed and no copy of the
					// issue already exists on the epic's boards.
					if (Boolean.TRUE.equals(processEpicLnk) && createNewItem) {
						jWebHookPayload.logActivity("41. processEpicLnk true and createNewItem also true");
						if (jWebHookPayload.newItems == null) {
							jWebHookPayload.newItems = new ArrayMap<>();
						}
						Item newChild = createNewChildFromJiraIssue(null, item,
								jWebHookPayload.getIssue(), fields, almConfigs, sprintField,
								jWebHookPayload, almAccount, jWebHookPayload.logs);
						// Checked again right before saving, so a second non-archived copy of the
						// issue is not added to the same boards.
						List<Item> dupilcate = itemRepository
								.findByJiraIdAndSessionBoardsInAndTenantAndArchiveNot(
										jWebHookPayload.getIssue().getId(), item.getSessionBoards(),
										item.getTenant(), true);

						if (!PropertyValidator.isValid(dupilcate)) {
							itemRepository.save(newChild);
							saved = true;
							jWebHookPayload.logActivity("42. Creating new child  with just ID, fetching will be done in thread.");
						}
					}
				} else {
					// The 'from' side is handled here only when 'to' is empty.
					if(  (!PropertyValidator.isValid(epicChangeLog.getTo()))
							&& PropertyValidator.isValid(epicChangeLog.getFrom())
							&& item.getJiraId().equals(epicChangeLog.getFrom())) {
								// epic de-linked
								jWebHookPayload.logActivity("43. item jira id matched with epic change log 'from' value");
								boolean processEpicLnk = false;
								jWebHookPayload.logActivity("Checking if item link should be processed.");
								if (PropertyValidator.isValid(item.getLinkTypes())
										&& !PropertyValidator.isValid(item.getJiraFilter())) {
									processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType,
											almAccount);
								} else {
									AlmConfigurations almConfig = getConfigById(item, almConfigs);
									if (PropertyValidator.isValid(item.getJiraFilter())) {
										if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
											JiraFilter filter =
													almConfig.getFeatureFilter().stream()
															.filter(
																	r -> r.getId().equals(item.getJiraFilter()))
															.findFirst().orElse(null);
											if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
												for (BacklogMappingLinks linksMapping :
														filter.getFeatureLinkMappings()) {
													if (item.getJiraProjectKey()
															.equals(linksMapping.getProjectKey())
															&& PropertyValidator
																	.isValid(linksMapping.getLinkTypes())) {
														processEpicLnk =
																shouldProcessLink(linksMapping.getLinkTypes(),
																		issueLinkType, linkType, almAccount);
														if (processEpicLnk) {
															break;
														}
													}
												}
											}
										}
									} else {
										if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
											for (BacklogMappingLinks linksMapping :
												almConfig.getFeatureLinkMappings()) {
												if (item.getJiraProjectKey()
														.equals(linksMapping.getProjectKey())
														&& PropertyValidator
																.isValid(linksMapping.getLinkTypes())) {
													processEpicLnk = shouldProcessLink(
															linksMapping.getLinkTypes(), issueLinkType, linkType,
															almAccount);
													if (processEpicLnk) {
														break;
													}
												}
											}
										}
									}
								}
								jWebHookPayload.logActivity("44. processEpicLnk for Epic : "
										+ (processEpicLnk ? "should be processed." : "should not be processed"));
								if (processEpicLnk) {
									Item epicChild =
											itemRepository
													.findByParentAndJiraIdAndTenantAndArchive(item,
															jWebHookPayload.getIssue().getId(),
															item.getTenant(),
															false);
									if (PropertyValidator.isValid(epicChild)) {
										if (null != jWebHookPayload.getUser()) {
											epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
										}
										epicChild.setSource(1);
										// De-linking is an archive, not a delete. The client is
										// told through a "WebhookDelete" push.
										epicChild.setArchive(true);
										itemRepository.save(epicChild);
										saved = true;
										jWebHookPayload.logActivity("45. epicChild saved.");
										pushWebhook(jWebHookPayload.cid,
												AlmErrorUtils.buildAlmPushJson(
														epicChild,
														epicChild.getSessionBoards().get(0).getId(),
														"WebhookDelete",
														"Item has been de-linked in JIRA", false, true));
									}
								}
					}
				}
			}
			if (PropertyValidator.isValid(itemsForLogs)) {
				Set<String> bids = itemsForLogs.keySet();
				for (String bid : bids) {
					customRepositoryImpl.bulkLogs(bid  ,itemsForLogs.get(bid), null, null, almAccount.getTenant()); 
				}
			}
		}
		// handle epicChangeLog 'From' case
		if (PropertyValidator.isValid(epicChangeLog.getFrom())) {
			jWebHookPayload.logActivity("46. Handle epicChangeLog 'From' case");
			List<String> ids = new ArrayList<String>() {
				{
					add((String) epicChangeLog.getFrom());
				}
			};
			epicItems = itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(
					ids, sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
			if (PropertyValidator.isValid(epicItems)) {
				jWebHookPayload.logActivity("47. Found Epics to deal 'From' case");
				for (Item item : epicItems) {
					jWebHookPayload.logActivity("48. checking of Epic : " + item.getJiraKey());
					boolean processEpicLnk = false;
					if (PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
						processEpicLnk =
								shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
					} else {
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						// The same link-type rule as in the 'to' case decides whether the old
						// epic's child is archived.
						if (PropertyValidator.isValid(item.getJiraFilter())) {
							if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter = almConfig.getFeatureFilter().stream()
										.filter(r -> r.getId().equals(item.getJiraFilter()))
										.findFirst().orElse(null);
								if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for (BacklogMappingLinks linksMapping : filter
											.getFeatureLinkMappings()) {
										if (item.getJiraProjectKey()
												.equals(linksMapping.getProjectKey())
												&& PropertyValidator
														.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk = shouldProcessLink(
													linksMapping.getLinkTypes(), issueLinkType, linkType,
													almAccount);
											if (processEpicLnk) {
												break;
											}
										}
									}
								}
							}
						} else {
							if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for (BacklogMappingLinks linksMapping : almConfig
										.getFeatureLinkMappings()) {
									if (item.getJiraProjectKey()
											.equals(linksMapping.getProjectKey())
											&& PropertyValidator
													.isValid(linksMapping.getLinkTypes())) {
										processEpicLnk =
												shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType,
														linkType, almAccount);
										if (processEpicLnk) {
											break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("49. processEpicLnk flag : " + (processEpicLnk ? "should be processed." : "should not be processed"));
					if (processEpicLnk) {
						Item epicChild = itemRepository.findByParentAndJiraIdAndTenantAndArchive(
								item, jWebHookPayload.getIssue().getId(), item.getTenant(), false);
						if (PropertyValidator.isValid(epicChild)) {
							if(null != jWebHookPayload.getUser()) {
								epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
							}
							epicChild.setSource(1);
							epicChild.setArchive(true);
							itemRepository.save(epicChild);
							saved = true;
							jWebHookPayload.logActivity("50. Epic child saved");
							pushWebhook(jWebHookPayload.cid,
									AlmErrorUtils.buildAlmPushJson(epicChild,
											epicChild.getSessionBoards().get(0).getId(),
											"WebhookDelete", "Item has been de-linked in JIRA", false,
											true));
						}
					}
				}
			} else {
				jWebHookPayload.logActivity("Could not find Epics to deal 'From' case");
			}
		}
		// Runs once, after every parent has been collected, so each affected parent is cleaned at
		// most once per webhook.
		pushEmptyCardsTC(parentIdsForEmptyCards, jWebHookPayload.cid, almAccount.getTenant());
		return saved;
	}


	private void pushWebhook(String cid, String data) {
		PushSender.sendMsg(cid, data);
		LOGGER.debug("webhook data [" + cid + "] pushed");
	}

    /**
     * Skips the repository call when no parent was collected.
     */
    private void pushEmptyCardsTC(Collection<String> parentIds, String cid, String tenant) {
		if(PropertyValidator.isValid(parentIds))
			customRepositoryImpl.removeEmptyCards(parentIds, cid, tenant);
	}


}
