package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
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
import com.bradevan.safe.persistence.entity.IssueType;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
	private CustomRepository<Object> customRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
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
	 * Shared by every call. Its name, inward and outward labels are overwritten with the current
	 * account's epic link label just before each epic-link use.
	 */
	private static final JiraIssueLinkType epicChildsLinkType = new JiraIssueLinkType("+1", "",
            "Epic Link", "Epic Link", "Epic Link", "UP");
	
	/**
	 * Applies one stored Jira webhook payload to the items on the open top-level boards of the
	 * account's sessions. The stored copy is deleted only when processing reaches the end, when
	 * the account is invalid, or when the Story Points or duedate mapping is missing. Every other
	 * early return and every caught exception leaves it in place.
	 */
	public void updateJiraWebhookItem(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId,
			String keyForDel,Long sequence, List<String> logs) {
		boolean handleJiraDepToCheckItemChanged = false;
		JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();
		if(jWebHookPayload==null) {
			if(jiraWebhookMappedData.getJiraWebhookPayloadStr()==null) {
				logs.add("Jira json payload not found (updateJiraWebhookItem) ");
				return;
			}
			// Parses the payload from its string form only when the object form is absent. The
			// result is stored back so later readers of the mapped data see the parsed object.
			jWebHookPayload = gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(), JiraWebhookPayload.class);
			jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);
		}
		jWebHookPayload.logs = logs;
		AlmAccount almAccount = almAccountRepository.findById(accId);
		jiraWebhookMappedData.setAlmAccount(almAccount);
		// The activity singleton is reset per payload so state from a previous payload does not
		// carry into this one.
		WebhookActivityUtil.getInstance().reset();
		try {

			// Collects the issue id plus both ends of a link event, skipping nulls. When the list
			// stays empty, the existence check below is skipped and found stays false.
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
			Boolean debugMode = Boolean.FALSE;
			if(PropertyValidator.isValid(almAccount)) {
				debugMode = almAccount.isDebug();
			}

			List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);

			jWebHookPayload.logActivity("1. Going to update Item");
			Map<String, AlmConfigurations> almConfigsMap = new HashMap<>();
			// A payload with no configurations is kept rather than deleted, unlike the
			// invalid-account case below.
			if (!PropertyValidator.isValid(almConfigs)) {
			    jWebHookPayload.logError("2.[skipped] No Configurations founds");
			    WebhookActivityUtil.getInstance().reset();
			    return;
			} else {
			    logs.add("ALM_CONFIGURATIONS_FOUND_AGAINST_ALM_ACC");
			}
			if (!PropertyValidator.isValid(almAccount)) {
				jiraWebhookRepository.delete(unMappedDataId);
				jWebHookPayload.logError("3.[skipped] Payload not used");
				WebhookActivityUtil.getInstance().reset();
				return;
			}
			ResyncParamsVO syncUtil = new ResyncParamsVO();
			JiraField sprintField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant("com.pyxis.greenhopper.jira:gh-sprint",
					almAccount.getId(), almAccount.getTenant());
			JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant("com.pyxis.greenhopper.jira:gh-epic-label",
					almAccount.getId(), almAccount.getTenant());
			syncUtil.epicLinkField=jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant("com.pyxis.greenhopper.jira:gh-epic-link",
					almAccount.getId(), almAccount.getTenant());
			syncUtil.uplevel=new ArrayList<>();
			JiraItem relation=null;
			boolean found=false;
			// found becomes true when any webhook Jira id already exists as a non-archived item of
			// the tenant. Failing that, it becomes true when the other end of a parent or epic
			// relation does. Only one end is checked, and To is preferred over From.
			if(PropertyValidator.isValid(webhookJiraIds)) {
				Boolean itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(webhookJiraIds,
						jiraWebhookMappedData.getTenantId(), false);
				relation=anyParentChildLink(jWebHookPayload, epicLinkField, syncUtil.epicLinkField, debugMode);
				if(itemsExist.equals(Boolean.FALSE)) {					
					if(relation!=null) {						
						List<String> otherIds=new ArrayList<>();
						if(PropertyValidator.isValid(relation.getTo()) && relation.getTo() instanceof String) {
							otherIds.add((String) relation.getTo());
						}else if(PropertyValidator.isValid(relation.getFrom()) && relation.getFrom() instanceof String) {
							otherIds.add((String) relation.getFrom());
						}
						itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(otherIds,
								jiraWebhookMappedData.getTenantId(), false);
						if(itemsExist.equals(Boolean.TRUE)) {
							found=true;
						}
					}
				}else {					
					found=true;
				}
			}
			Item savedItem = null;
			if (PropertyValidator.isValid(almConfigs)) {
				List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs,
						false);
				List<String> sessionBoardIds = new ArrayList<>();
				Map<String,String> mappedBucketTypes = new HashMap<>(); 
				if (PropertyValidator.isValid(sessions)) {
					List<ObjectId> sessionIds = new LinkedList<>();
					// For bucket-enabled sessions, maps the active session board id to the bucket
					// issue type whose Jira types include this issue's type. If several buckets
					// match, or several sessions share a board, the one iterated last wins.
					for(int i=0;i<sessions.size();i++) {
						// The ObjectId constructor throws IllegalArgumentException for an id that
						// is not a valid hex object id.
						sessionIds.add(new ObjectId(sessions.get(i).getId()));
						if(jWebHookPayload.getIssue()!=null) {
							if (Boolean.TRUE.equals(sessions.get(i).getBucketEnabled())) {
								if(sessions.get(i).getBuckets()!=null) {
									Set<String> issueTypeIds = sessions.get(i).getBuckets().keySet();
									for(String issueTypeId: issueTypeIds) {
										if(PropertyValidator.isValid(((IssueType) sessions.get(i).getBuckets().get(issueTypeId)).getJiraTypes())) {
											int index =((IssueType) sessions.get(i).getBuckets().get(issueTypeId)).getJiraTypes().indexOf(jWebHookPayload.getIssue().issueTypeId());
											if(index>-1) {
												mappedBucketTypes.put(sessions.get(i).getActiveSessionBoard(), issueTypeId);
											}
										}
									}
								}
							}
						}
					}
					// Only top-level boards are considered. Closed boards are left out of
					// sessionBoardIds and dropped from the bucket map, so no child is created on
					// them.
					List<SessionBoard> sessionBoards=nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessionIds, jiraWebhookMappedData.getTenantId());										
					for (SessionBoard sessionBoard : sessionBoards) {
						if (!"Close".equals(sessionBoard.getState().getTitle())) {
							sessionBoardIds.add(sessionBoard.getId());
						} else {
							mappedBucketTypes.remove(sessionBoard.getId());
						}
					}
				}
				// With no known item and no bucket willing to take the issue, nothing is applied.
				// The stored payload is not deleted on this path.
				if(!found) {
					if(mappedBucketTypes.isEmpty()) {
						jWebHookPayload.logError("3.1 Payload not used");
						return;
					}
				}
				jWebHookPayload.logActivity("open boards with items : "+String.join(",", sessionBoardIds));
				// The relation is computed here only when the earlier block was skipped because
				// there were no webhook ids.
				if(relation==null) {
					relation=anyParentChildLink(jWebHookPayload, epicLinkField, syncUtil.epicLinkField, debugMode);
				}
				jWebHookPayload.cid=companyRepository.findByTenant(almAccount.getTenant()).getId();
				boolean epicLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.epicLinkChangeEvent);
				boolean parentLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.parentLinkChangeEvent);
				JiraItem epicChangeLog = jWebHookPayload.epicChangeLog;
				JiraItem parentLinkChangeLog = jWebHookPayload.parentLinkChangeLog;
				List<Item> items = new ArrayList<>();
				boolean epicLinked = false;
				boolean handleParentLink = true;
				boolean issueLinkEventDeleted = false, issueLinkEventCreated = false;
				boolean issueDeletedEvent = false, issueUpdatedEvent = false;
				final Map<String, Object> almFields = getAlmFields(sprintField, epicLinkField, jWebHookPayload.getIssue(),almAccount);
				// Both the Story Points and the duedate field mappings must resolve. Otherwise the
				// stored payload is deleted and nothing is applied. If that deletion throws, the
				// method returns without deleting.
				if (!PropertyValidator.isValid(almFields.get("Story Points")) || !PropertyValidator.isValid(almFields.get("duedate"))) {
					try {
						jiraWebhookRepository.delete(unMappedDataId);
						jWebHookPayload.logActivity("4. Story point and/or due date fields not found, removing payload.2");
						return;
					} catch (Exception e) {
						LOGGER.warn("SP and/or duedate not set error. ", e);
						jWebHookPayload.logError("[skipped] Story point and/or due date not set error.");
						return;
					}
				}
				jWebHookPayload.logActivity("STORY_POINT_AND_DUE_DATE_FIELD_FOUND");
				// Link create and delete events load the items of both link ends, and
				// issue_deleted loads the issue's items. issue_updated loads its items later,
				// after epic and parent link handling. Any other event leaves items empty.
				if (PropertyValidator.isValid(sessionBoardIds)) {
					// Process jira link event
					if ("issuelink_created".equals(jWebHookPayload.getWebhookEvent())) {
						jWebHookPayload.logActivity("6. finding items for issuelink_created case processing");
						JiraIssueLinkPayload issueLinkPayload = jWebHookPayload.getIssueLink();
						issueLinkEventCreated = true;
						List<String> jiraIds = new ArrayList<>();
						jiraIds.add(issueLinkPayload.getSourceIssueId());
						jiraIds.add(issueLinkPayload.getDestinationIssueId());
						items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,
								sessionBoardIds, almAccount.getTenant(), false));
					} else if ("issuelink_deleted".equals(jWebHookPayload.getWebhookEvent())) {
						jWebHookPayload.logActivity("7. finding items for issuelink_deleted case processing");
						JiraIssueLinkPayload issueLinkPayload = (JiraIssueLinkPayload) jWebHookPayload.getIssueLink();
						issueLinkEventDeleted = true;
						List<String> jiraIds = new ArrayList<>();
						jiraIds.add(issueLinkPayload.getSourceIssueId());
						jiraIds.add(issueLinkPayload.getDestinationIssueId());
						items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,
								sessionBoardIds, almAccount.getTenant(), false));
					} else if ("jira:issue_deleted".equals(jWebHookPayload.getWebhookEvent())) {
						jWebHookPayload.logActivity("8. finding items for issue_deleted case processing");
						issueDeletedEvent = true;
						// Replaces the list rather than appending, unlike the link cases.
						items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds,
								almAccount.getTenant(), false);
					} else if ("jira:issue_updated".equals(jWebHookPayload.getWebhookEvent())) {
						jWebHookPayload.logActivity("9. finding items for issue_updated case processing");
						issueUpdatedEvent = true;
					}
				}else {
					jWebHookPayload.logActivity("No session boards found linked with Alm Account.");
				}				
				Boolean updateParentItem = Boolean.TRUE;

				if (epicLinkChangeEvent) {
				    jWebHookPayload.logActivity("11. found epicLinkChange Event, beginning processing.");
				    epicChildsLinkType.setName(almAccount.getJiraEpicLinkLabel());
				    epicChildsLinkType.setInward(almAccount.getJiraEpicLinkLabel());
				    epicChildsLinkType.setOutward(almAccount.getJiraEpicLinkLabel());
				    epicLinked = handleEpicLink(epicChangeLog, jWebHookPayload, almAccount, almFields, almConfigsMap,
				            sprintField, sessionBoardIds, almAccount.getJiraEpicLinkLabel(), epicChildsLinkType);
					jWebHookPayload.logActivity("12. epicLinkChange Event completed");
				}
				if (parentLinkChangeEvent) {
					JiraIssueLinkType linkType = new JiraIssueLinkType(parentLinkChangeLog.getFieldId(), null, null, null, null, null);
					jWebHookPayload.logActivity("13. parentLinkChange Event, parent Log: " + parentLinkChangeLog.toString() + ", linktype log: " + linkType.toString());
					// The display strings replace the raw to and from values before handleEpicLink
					// runs, and the equality check below compares them.
					parentLinkChangeLog.setTo(parentLinkChangeLog.getToString());
					parentLinkChangeLog.setFrom(parentLinkChangeLog.getFromString());
					if (PropertyValidator.isValid(parentLinkChangeLog.getToString())
							&& PropertyValidator.isValid(parentLinkChangeLog.getFromString())) {
						// The same value on both sides means the parent did not change, so parent
						// handling is skipped.
						if (parentLinkChangeLog.getToString().equals(parentLinkChangeLog.getFromString())) {
							handleParentLink = false;
						}
					}
					if (handleParentLink) {
					    jWebHookPayload.logActivity("parentLinkChange event found, beginning processing.");
					    epicLinked = handleEpicLink(parentLinkChangeLog, jWebHookPayload, almAccount, almFields, almConfigsMap,
					            sprintField, sessionBoardIds, "Parent LINK", linkType);
						jWebHookPayload.logActivity("14. parentLinkChange Event completed");
					}
				}
				// epicLinked holds the result of the last handler that ran. When both run, the
				// parent-link result decides.
				if (!epicLinked && (epicLinkChangeEvent || (parentLinkChangeEvent && handleParentLink))) {
					jWebHookPayload.logError("[skipped] No Epic Link or Parent Link found");
				}
				
				// Reset per payload. For issue_updated it is seeded with the payload's issue
				// before the items are loaded.
				jWebHookPayload.issuesMap = new HashMap<String, JiraIssue2>();
				if(issueUpdatedEvent) {
					jWebHookPayload.putIssue(jWebHookPayload.getIssue());
					jWebHookPayload.logActivity("15. finding items to settle issue_updated event");
					items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds,
							almAccount.getTenant(), false);
				}
                Double sysSequence=(Double) almFields.get("sequence");
				if (PropertyValidator.isValid(items)) {
					jWebHookPayload.logActivity("16. found ["+items.size()+"] items to settle issue_updated event");
					// Ensures addJiraLine runs at most once per board per payload, even when both
					// link ends sit on the same board.
					Map<String,Boolean> jiraDepedenciesFetched=new HashMap<>();
					Set<String> itemSavedCount=new HashSet<>();
					for (Item item : items) {
						boolean saved=false;
						jWebHookPayload.logActivity("16.1. checking for Item : ["+item.getJiraKey()+"] "+item.getId());			
						if (PropertyValidator.isValid(item.getFetchedBy())) {
							// The tagged account replaces almAccount for this item, for all
							// remaining items and for the bucket step below.
							AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
							if (PropertyValidator.isValid(taggedAlmAccount)) {
								almAccount = taggedAlmAccount;
							}
						}
						if (jWebHookPayload.getUser() != null) {
							item.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
						}
						sysSequence = sysSequence + 1000;						
						// The first session board is treated as the item's board. An item with no
						// session boards fails here.
						SessionBoard board = item.getSessionBoards().get(0);
						String boardID = board.getId();
						// -1 means no feature-parent change. 1 means the parent changed and must
						// be written after the event branch. 2 means it was already saved together
						// with the item.
						int featrueParentFlag=-1;
						if(jWebHookPayload.getIssue() != null && jWebHookPayload.getIssue().getFields() != null) {
							Map<String, Object> newValueFields = jWebHookPayload.getIssue().getFields();
							scoreCardService.updateScorecardFieldsAccordingToMappedFields(item.getSessionBoards().get(0).getSession(), item, newValueFields);
						}
						if (issueLinkEventCreated) {
							jWebHookPayload.logActivity("17. found issuelinkcreated Event");
							boolean handleJiraDependency = false;
							if(board.getSession().getJiraDependencyEnabled()) {
								for (String linkType : board.getSession().getJiraLinkTypes()) {
									// Matches when a configured link type entry contains the
									// event's link type id as a substring.
									if(linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
										handleJiraDependency = true;
										break;
									}
								}
							}
							if (handleJiraDependency) {
								jWebHookPayload.logActivity("18. handle jira dependencies condition matched");
								if(!Boolean.TRUE.equals(jiraDepedenciesFetched.get(boardID))) {
									jWebHookPayload.logActivity("JIRA_DEPENDENCIES_NOT_FETCHED_AGAINST_BOARD_ID");
									List<String> jiraIds = new ArrayList<>();
									Set<JiraIssue2> issues = null;
									Set<JiraIssue2> out = (Set<JiraIssue2>) new HashSet();
									for(Item it:items) {
										jiraIds.add(it.getJiraId());
									}
									if(PropertyValidator.isValid(jiraIds)) {
										jiraDepedenciesFetched.put(boardID, true);
										addJiraLine(jWebHookPayload, almAccount.getId(), board, webhookJiraIds);
									}
								}																	
							} else {
								jWebHookPayload.logActivity("20. Processing link creation event");
								saved=handleLinkCreation(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);								
							}
							if(Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled())&&Item.Type.Feature.name().equals(item.getType())) {
								JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
								if(link!=null&&link.getIssueLinkType()!=null) {
									int flag = applyParentOfParentFromIssueLink(jWebHookPayload, item, board.getSession(), syncUtil);
									if(flag!=0) {
										featrueParentFlag=1;
									}
								}
							} 
						} else if (issueLinkEventDeleted) {
							jWebHookPayload.logActivity("52. issueLinkEventDeleted found true");
							boolean handleJiraDependency = false;
							if(board.getSession().getJiraDependencyEnabled()) {
								for (String linkType : board.getSession().getJiraLinkTypes()) {
									if(linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
										handleJiraDependency = true;
										if (!handleJiraDepToCheckItemChanged) {
											handleJiraDepToCheckItemChanged = true;
										}
										break;
									}
								}
							}
							if(Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled())&&Item.Type.Feature.name().equals(item.getType())) {
								JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
								if(link!=null&&item.getJiraFieldByKey()!=null) {
									// Clears the feature parent when the deleted link joins the
									// item to its current parent, in either direction.
									Map<String, Object> parent=(Map<String, Object>)item.getJiraFieldByKey().get(JiraField.FIXED.parent.toString());
									if(parent!=null) {
										String pid=(String) parent.get("id"); 
										if(item.getJiraId().equals(link.getSourceIssueId())&&link.getDestinationIssueId().equals(pid)) {
											item.putFeatureParent(null);
											featrueParentFlag=1;
										}
										else if(item.getJiraId().equals(link.getDestinationIssueId())&&link.getSourceIssueId().equals(pid)) {
											item.putFeatureParent(null);
											featrueParentFlag=1;
										}
									}
								}																
							}
							if(handleJiraDependency) {
								jWebHookPayload.logActivity("53. identify handleJiraDependency");	
								// Dependencies are matched by the Jira link id and the board.
								// Matching ones are removed from the item, and ItemLinks carrying
								// those ids have their ALM link id cleared.
								List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(String.valueOf(jWebHookPayload.getIssueLink().getId()), boardID);
								if(PropertyValidator.isValid(item.getJiraDependencies())&& PropertyValidator.isValid(itemJiraDependencies)) {
									item.getJiraDependencies().removeIf(itemJiraDependencies::contains);
								}
								List<Item> parentItems = new ArrayList<Item>();
								// Saving here is why a pending feature-parent change is marked 2
								// instead of being written again below.
								parentItems.add(itemRepository.save(item));
								saved=true;
								if(featrueParentFlag==1) {
									featrueParentFlag=2;
								}
								jWebHookPayload.logActivity("COMPLETED_PROCESSING_FOR_ITEM_JIRA_DEPENDENCY_LINK_DELETION");
								
								JSONObject pushJson = new JSONObject();
								ObjectMapper mapper = new ObjectMapper();
								String itemsStr = null;
								String jiraDepIdsStr = null;
								List<String> jiraDependencyIdsList = new ArrayList<>();
								if (PropertyValidator.isValid(itemJiraDependencies)) {
									jWebHookPayload.logActivity("HANDLING_ITEM_LINK_DEPENDENCIES_FOR_JIRA_ITEM");
									itemJiraDependencies.forEach(dep -> jiraDependencyIdsList.add(dep.getJiraDependencyId()));
									jiraDepIdsStr = String.join(",", jiraDependencyIdsList);
		                            List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(jiraDependencyIdsList);
		                            if (PropertyValidator.isValid(itemLinks)) {
		                                jWebHookPayload.logActivity("ITEM_LINKS_FOUND_TO_BE_PROCESSED_WITH_JIRA_DEPENDENCY_LIST");
		                                for (ItemLink link : itemLinks) {
		                                    if (PropertyValidator.isValid(link.getAlmLinkId())) {
		                                        link.setAlmLinkId(null);
		                                    }
		                                }
		                                itemLinkRepository.save(itemLinks);
		                                jWebHookPayload.logActivity("54. itemLinks saved");
		                            }
	                            }
								if (PropertyValidator.isValid(parentItems)) {
									try {
										// The items are serialized to a JSON string and nested as
										// a string value. metaMap is likewise a string, not a
										// nested object.
										itemsStr = mapper.writeValueAsString(parentItems);
										pushJson.put("isJira", true);
										pushJson.put("type", "Feature");
										pushJson.put("items", itemsStr);
										pushJson.put("push", "Self");
										pushJson.put("jiraIds", jiraDepIdsStr);
										pushJson.put("metaMap",
												"{\"event\":\"DeleteJiraDependency\", \"isJira\":true, \"boardId\":\""
														+ boardID + "\"}");

										pushWebhook(jWebHookPayload.cid, pushJson.toString());
									} catch (JSONException e) {
										LOGGER.error(StringUtils.getTraceString(e));
									} catch (JsonProcessingException e) {
										LOGGER.error(StringUtils.getTraceString(e));
									}
								}
							}else {
								jWebHookPayload.logActivity("55. Going to handle link deletion case");
								saved=handleLinkDeletion(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);
								jWebHookPayload.logActivity("56. Link deletion event processing completed.");
							}
						
						} else if(issueDeletedEvent) {
							jWebHookPayload.logActivity("57. issueDeletedEvent found true");
							// Archives the item and marks it with source 1. For a feature, its
							// user stories and the links touching its team containers are archived
							// too. For a user story, the parent's story points are set to the sum
							// over the parent's children.
							item.setSource(1);
							item.setArchive(true);
							List<ItemLink> itemLinks = null;
							if(Item.FEATURE.equalsIgnoreCase(item.getType())) {
								jWebHookPayload.logActivity("58. Arhciving item as feature");
								customRepository.setBulkArchiveUserStoriesByParent(item, true);
								List<String> tcIds=new ArrayList<>();
								if(PropertyValidator.isValid(item.getTeamContainers())) {
									for(TeamContainer tc: item.getTeamContainers()) {
										tcIds.add(tc.getId());
									}					
									itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds,tcIds);
									if(PropertyValidator.isValid(itemLinks)) {
										// Links are archived first. The items holding them then
										// drop the links from their lists and are saved.
										KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
										List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);
										if(PropertyValidator.isValid(itemsNeedToUpdated)) {
											for(Item item2 : itemsNeedToUpdated) {
												item2.getItemLinks().removeAll(itemLinks);
											}
											itemRepository.save(itemsNeedToUpdated);
											jWebHookPayload.logActivity("Successfully updated items.");
										}
									}
								}
								
							}else {
								jWebHookPayload.logActivity("59. Arhciving item as Userstory");
								List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
								Double totalEstimate = 0.0;
								for(Item childItem : childItems) {
									totalEstimate += childItem.getStoryPoints();
								}
								customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
							}
							jWebHookPayload.logActivity("Finding item links using user story or source user story id.");
							// Links where this item is source or target story are removed from
							// every item that holds them.
							itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());
							if(PropertyValidator.isValid(itemLinks)) {
								jWebHookPayload.logActivity("Item links found.");
								List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);
								if(PropertyValidator.isValid(linkedItems)) {
									for(Item linkedItem : linkedItems) {
										linkedItem.getItemLinks().removeAll(itemLinks);
									}
									itemRepository.save(linkedItems);
									jWebHookPayload.logActivity("Successfully saved linked items.");									
								}
							}else {
								jWebHookPayload.logActivity("Item links not found.");
							}		
							savedItem = itemRepository.save(item);
							saved=true;
							jWebHookPayload.logActivity("Item saved.");						
							pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "WebhookDelete", "Item has been deleted in JIRA", false, true));
						} else if (issueUpdatedEvent) {		
							jWebHookPayload.logActivity("60. Issue update event processing started.");
							// savedItem is null here unless an earlier item in the loop was an
							// issue_deleted case.
							saved=handleUpdateEvent(item,savedItem,jWebHookPayload, almFields,almAccount,sessions,almConfigsMap,syncUtil,updateParentItem);
							jWebHookPayload.logActivity("61. Issue Update Event Completed");
						}
						// A board already served by an existing item is removed from the bucket
						// map, so no duplicate child is created there.
						mappedBucketTypes.remove(boardID);
						// Only a flag of 1 reaches this write. 0 is never set, and 2 was already
						// saved with the item.
						if(featrueParentFlag>-1&&featrueParentFlag<2&&item.getJiraFieldByKey()!=null) {
							customRepositoryImpl.updateFeauteParent(item.getId(), item.getJiraFieldByKey().get(JiraField.FIXED.parent.name()));
							pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "Update", null, false, true));
							saved=true;
						}
						if(saved) {							
							itemSavedCount.add(boardID);
						}else {
							jWebHookPayload.logActivity("16.1. not saved for Item : ["+item.getJiraKey()+"] "+item.getId());
						}
					}
					// Logged when fewer open boards ended up with a saved item than there are open
					// boards. For example, 2 of 3 boards lists only the 2 that saved.
					if(itemSavedCount.size()<sessionBoardIds.size()) {
						jWebHookPayload.logError("items saved in Boards : "+String.join(",", itemSavedCount));
					}
				}else {
					jWebHookPayload.logError("Could not find items to settle event");
				}
				if(!mappedBucketTypes.isEmpty()) {
					jWebHookPayload.logActivity("trying to create new child in buckets in boards from jira issue.");
					List<Item> buckets = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(mappedBucketTypes.values(),mappedBucketTypes.keySet(),almAccount.getTenant(),false);
					for(Item item:buckets) {						
						// The Jira status is removed while the child is built, so the child does
						// not take it. The status is restored right after, and the child's status
						// is then set through getKendisStatus.
						Map status = (Map<String,Object>) jWebHookPayload.getIssue().getFields().get(JiraField.FIXED.status.name());
						jWebHookPayload.getIssue().getFields().put(JiraField.FIXED.status.name(), null);						
						Item newChild = createNewChildFromJiraIssue(null, item, jWebHookPayload.getIssue(),almFields,almConfigsMap, sprintField, null, almAccount, jWebHookPayload.logs);
						jWebHookPayload.getIssue().getFields().put(JiraField.FIXED.status.name(), status);						
						// A child is saved and pushed only when it was given team containers.
						if(PropertyValidator.isValid(newChild.getTeamContainers())){
							newChild.setWebhookSequence(sequence);
							newChild.setStatus(getKendisStatus(jWebHookPayload.getIssue(),Item.Type.UserStory.name(),newChild));
							newChild=itemRepository.save(newChild);
							pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(newChild, newChild.getSessionBoards().get(0).getId(), "Update", null, false, true));
						}else {
							jWebHookPayload.logActivity("[skipped] jira issue skipped because bucket criteria not matched");
						}
					}
				}
				try {
					WebhookActivityUtil.getInstance().reset();
				} catch (Exception exception) {
					jWebHookPayload.logError("Exception occurred while checking jira item changed: ");
					jWebHookPayload.logError(StringUtils.getTraceString(exception));
				}
				if (PropertyValidator.isValid(jWebHookPayload.newItems)) {
					fixNewEmptyItems(jWebHookPayload, almFields, almConfigsMap, sprintField, almAccount);
				}
			}
			// The stored payload is removed by its id, or by its S3 key when there is no id. A
			// failed deletion is only logged.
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
		} catch (Exception e) {
			String ex ="FAILED to apply changes from jira Webhook: for ALM Id: " + accId + " stack trace: "+StringUtils.getTraceString(e);
			LOGGER.error(ex);
			jWebHookPayload.logError(ex);
		}
	}

}
