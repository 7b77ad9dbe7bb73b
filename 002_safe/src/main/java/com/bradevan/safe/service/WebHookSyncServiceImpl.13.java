package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.WebHookEntryVO;
import com.bradevan.safe.vos.WebhookCloudResponseVO;
import com.bradevan.safe.vos.WebhookResponseVO;
import com.bradevan.safe.vos.WebhookVO;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside one Spring transaction because of this class-level annotation,
 * so repository writes made during a webhook call commit or roll back together.
 */
@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	ItemLinkRepository itemLinkRepository;

	@Autowired
	private SprintRepository sprintRepository;
	
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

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
	private Environment ENV;
	
	@Autowired
	private Gson gson;
	
	@Autowired
	private SprintReportServics sprintReportServics;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	/**
	 * Builds the registration payload in one of two shapes. Server accounts get a named webhook
	 * that lists events directly and excludes issue details. Cloud accounts get no name and a
	 * single webhook entry filtered by the JQL "project != null". This method only sets fields on
	 * almAccount and never saves it.
	 */
	@Override
	public String createWebhook(String kendisBaseURL, AlmAccount almAccount) {
		WebhookVO webhookVO = new WebhookVO();
		List<String> events = new ArrayList<>();
		boolean isCloud = PropertyValidator.isValid(almAccount.getJiraOauthToken()) && almAccount.getJiraOauthToken().isCloud();
		if(!isCloud) {
			webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
		}
		Boolean isLocalDeployment = new Boolean(Boolean.TRUE.booleanValue());
		if(isLocalDeployment) {
			webhookVO.setUrl(kendisBaseURL + "/" + almAccount.getId());
		} else {
			String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
			webhookVO.setUrl(s3WebhookBaseUrl + "/" + almAccount.getId());
		}
		
		// Cloud registration only ever receives these three issue events. Link and sprint events
		// are added for server accounts only.
		events.add("jira:issue_created");
		events.add("jira:issue_updated");
		events.add("jira:issue_deleted");
		if(!isCloud) {
			events.add("issuelink_created");
			events.add("issuelink_deleted");
			events.add("sprint_started");
			events.add("sprint_closed");
			webhookVO.setEvents(events);
			webhookVO.setExcludeIssueDetails(true);
		} else {
			webhookVO.setExcludeIssueDetails(null);
			List<WebHookEntryVO> webhooks = new ArrayList<>();
			WebHookEntryVO webHookEntryVO = new WebHookEntryVO();
			webHookEntryVO.setEvents(events);
			webHookEntryVO.setJqlFilter("project != null");
			webhooks.add(webHookEntryVO);
			webhookVO.setWebhooks(webhooks);
		}
		
		String result = null;
		
		// If the first registration throws, it is retried once with only the three issue events.
		// For server accounts that drops from 7 events to 3. The retry is not caught, so a second
		// failure propagates to the caller.
		try {
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		} catch (Exception e) {
			events = new ArrayList<>();
			events.add("jira:issue_created");
			events.add("jira:issue_updated");
			events.add("jira:issue_deleted");
			if(!isCloud) {
				webhookVO.setEvents(events);
				webhookVO.setExcludeIssueDetails(true);
			} else {
				List<WebHookEntryVO> webhooks = new ArrayList<>();
				WebHookEntryVO webHookEntryVO = new WebHookEntryVO();
				webHookEntryVO.setEvents(events);
				webHookEntryVO.setJqlFilter("project != null");
				webhooks.add(webHookEntryVO);
				webhookVO.setWebhooks(webhooks);
			}
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		}

		// Returns null when Jira gives an empty result or when the cloud response reports errors.
		// Only the cloud path records a webhook id; the server path stores just the URL.
		if(PropertyValidator.isValid(result)) {
			if(isCloud) {
				final Type T = new TypeToken<WebhookCloudResponseVO>(){}.getType();
				WebhookCloudResponseVO webhookCloudRes = gson.fromJson(result, T);
				List<WebHookEntryVO> webhookRegistrationResult = webhookCloudRes.getWebhookRegistrationResult();
				// Only the first registration entry is inspected, which matches the single entry
				// sent above.
				if(PropertyValidator.isValid(webhookRegistrationResult.get(0).getErrors())) {
					return null;
				}
				almAccount.setWebhookURL(webhookVO.getUrl());
				almAccount.setWebhookId(webhookRegistrationResult.get(0).getCreatedWebhookId());
				return result;
			} else {
				almAccount.setWebhookURL(webhookVO.getUrl());
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * For cloud accounts this returns null whenever no webhook id is stored, and it never compares
	 * URLs. For server accounts it returns the first webhook whose URL equals the built URL
	 * exactly.
	 */
	@Override
	public WebhookResponseVO checkJiraWebhookExist(final String accId, final AlmAccount almAcc, final String originUrl) {
		String webhooks = importUtil.retrieveJiraWebhooks(almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(),
				almAcc);
		
		String _url = "";
		Boolean isLocalDeployment = new Boolean(Boolean.TRUE.booleanValue());
		if(isLocalDeployment) {
			
			// To match what createWebhook registered, originUrl + "/webhook" has to equal the
			// kendisBaseURL passed there.
			_url =  originUrl + "/webhook/" + accId;
		} else {
			String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
			_url = s3WebhookBaseUrl + "/" + accId;
		}
		
		// A final copy is needed because the lambda below captures it.
		final String url = _url;
		if(PropertyValidator.isValid(webhooks)) {
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && almAcc.getJiraOauthToken().isCloud()) {
				if(!PropertyValidator.isValid(almAcc.getWebhookId())) {
					return null;
				} else {
					final Type T = new TypeToken<WebhookCloudResponseVO>(){}.getType();
					WebhookCloudResponseVO webhookCloudRes = gson.fromJson(webhooks, T);
					WebhookResponseVO webhookResponse = new WebhookResponseVO();
					if(PropertyValidator.isValid(webhookCloudRes)) {
						webhookResponse.setWebhookCloudResponse(webhookCloudRes);
						return webhookResponse;
					}
				}
			} else {
				final Type T = new TypeToken<List<WebhookResponseVO>>(){}.getType();
				List<WebhookResponseVO> responseResult = gson.fromJson(webhooks, T);
				WebhookResponseVO webhook = responseResult.stream().filter(r -> r.getUrl().equals(url)).findFirst().orElse(null);
				if(PropertyValidator.isValid(webhook)) {
					return webhook;
				}
			}
		}

		return null;
	}

	@Override
	public String deleteWebhook(AlmAccount almAcc) {
		return JiraUtils.executeJiraDeleteRequest(almAcc.getWebhookURL(), almAcc.getUsername(), almAcc.getPassword(), almAcc, null, ENV);
	}

	/**
	 * Removes oldTC from the parent item only when no user story still uses that team container
	 * and no item link references it. The push message reads the item's first session board, so
	 * the item must have at least one.
	 */
	private void deleteParentTeamContainer(final JiraWebhookPayload payload, final Item parentItem, final TeamContainer oldTC, final AlmAccount almAccount) {
		payload.logActivity("Deleting parent team container for parent item: " + parentItem.getTitle());
		if(PropertyValidator.isValid(parentItem.getTeamContainers()) && oldTC != null && oldTC.getId() != null) {
			
			// Wraps oldTC in a one-element list for the repository query.
			if(!itemRepository.existsByTypeAndTeamContainersIn(Item.USER_STORY, new ArrayList<TeamContainer>() {{add(oldTC);}})) {
			
				// This is the same instance as parentItem, not a copy. The removal below therefore
				// also changes the caller's item.
				Item freshCopy = parentItem;
				
				List<String> teamContainerIds = new ArrayList<>();
				teamContainerIds.add(oldTC.getId());
				
				Map<String, Boolean> itemLinksMap = new HashMap<>();
				
				int indexToRemove = -1;
				
				// Returns links where oldTC is either the source or the target. Any such link
				// keeps the container in place.
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
	
				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink : itemLinks) {
						itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
				
				// Stops at the first container with oldTC's id. If that container is linked,
				// indexToRemove stays -1 and nothing is removed.
				for(int i = 0; i < freshCopy.getTeamContainers().size(); i++) {
					if(freshCopy.getTeamContainers().get(i).getId().equals(oldTC.getId())) {
						if(!Boolean.TRUE.equals(itemLinksMap.get(oldTC.getId()))) {
							indexToRemove = i;
						}
						break;
					}
				}
				
				if(indexToRemove > -1) {
					
					TeamContainer removedTC = freshCopy.getTeamContainers().remove(indexToRemove);
					
					itemRepository.save(freshCopy);
					payload.logActivity("Successfully removed parent team container.");
					
					try {
						String itemsStr = null;
						ObjectMapper mapper = new ObjectMapper();
						JSONObject pushJson = new JSONObject();
						
						// Serialized after removal, so the pushed item no longer lists the
						// container.
						itemsStr = mapper.writeValueAsString(freshCopy);
						pushJson.put("isJira", false);
						pushJson.put("type", "Feature");
						pushJson.put("item", itemsStr);
						pushJson.put("push", "Self");
						
						// metaMap is sent as a JSON string built by concatenation, and it carries
						// isJira true while the top-level flag is false.
						pushJson.put("metaMap", "{\"event\":\"CellRemove\", \"isJira\":true, \"teamContainerId\":\"" + removedTC.getId() + "\", \"boardId\":\"" + freshCopy.getSessionBoards().get(0).getId() + "\"}");
									
						PushSender.sendMsg(payload.cid, pushJson.toString());
						
					} catch (JSONException e) {
						payload.logError(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						payload.logError(StringUtils.getTraceString(e));
					}
				}
			}
		}
	}
	
	/**
	 * Applies a Jira sprint start or close to every mapped board, team and container. A close
	 * (sprint_closed) is treated as spill-over; any other event is treated as a start.
	 */
	private void onJiraSprintStatusChange(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId, List<String> logs) {
		JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();
		try {
			// The payload is parsed lazily from its stored string and cached on the mapped data
			// for later calls.
			if(jWebHookPayload == null) {
				if(jiraWebhookMappedData.getJiraWebhookPayloadStr() == null) {
					logs.add("Jira json payload not found (onJiraSprintStatusChange) ");
					return; 
				}
				jWebHookPayload = 
				gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(), JiraWebhookPayload.class);
				jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);	
			}	
			// Attaching the caller's list makes logActivity and logError append to it.
			jWebHookPayload.logs = logs;
			
			AlmAccount almAccount = almAccountRepository.findById(accId);
			List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
			if(!PropertyValidator.isValid(almConfigs)) {
				// The stored unmapped record is dropped so it is not processed again. A null id
				// means the event was not stored.
				if(unMappedDataId != null) {
					jiraWebhookRepository.delete(unMappedDataId);
				}
				jWebHookPayload.logActivity("No alm configurations found for Alm Account.");
				return;
			}
			
			if(!PropertyValidator.isValid(almAccount)) {
				jiraWebhookRepository.delete(unMappedDataId);
				jWebHookPayload.logActivity("Alm account not found from configurations.");
				return;
			}
			
			Boolean isSpillOver = Boolean.FALSE;
			if("sprint_closed".equals(jiraWebhookMappedData.getJiraWebhookEvent())) isSpillOver = Boolean.TRUE;
			
			String cid  = companyRepository.findByTenant(almAccount.getTenant()).getId();
			
			Map<String, Object> metaMap = new HashMap<>();
			Map<String, String> response = new HashMap<>();
			response.put("type", "Board");
			metaMap.put("event", "DEBUG");
			metaMap.put("type", "Board");
			
			response.put("metaMap", gson.toJson(metaMap));
			
			// Only non-archived sessions count. Each contributes its active board, and mapBoardId
			// maps that board id back to the session.
			List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs, false);
			if(PropertyValidator.isValid(sessions)) {
				List<SessionBoard> boards = new ArrayList<SessionBoard>();
				Map<String, Session> mapBoardId = new HashMap<String, Session>();
				for (Session session : sessions) {
					boards.add(new SessionBoard(session.getActiveSessionBoard()));
					mapBoardId.put(session.getActiveSessionBoard(), session);
				}
				List<Sprint> jiraSprint = sprintRepository.findSprintsSprintByJiraIdAndIsVersionAndAlmAccountId(jWebHookPayload.getSprint().getId(), false,
						almAccount.getId());
	
				if (PropertyValidator.isValid(jiraSprint)) {
					List<ItemSyncMapper> mapping = itemSyncMapperRepository.findBySprintInAndSessionBoardIn(jiraSprint, boards);
					if (PropertyValidator.isValid(mapping)) {
						Map<String, Boolean> mapAction = new HashMap<String, Boolean>();
						for (ItemSyncMapper itemSyncMapper : mapping) {
							SessionBoard board = itemSyncMapper.getSessionBoard();
							if(itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
								// The key concatenates ids so each board/team/container is handled
								// once even when several sprint mappings share it. For example,
								// "b1" + "t2" + "c3" gives "b1t2c3".
								String bts = board.getId() + itemSyncMapper.getTeam().getId() + itemSyncMapper.getContainer().getId();
								if(mapBoardId.containsKey(board.getId()) && !mapAction.containsKey(bts)) {
									boolean takeAction = false;
									// A null flag counts as disabled. Starts need
									// StartSprintWebhookEnabled, and closes need
									// EndSprintWebhookEnabled.
									if(!Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE.equals(mapBoardId.get(board.getId()).getStartSprintWebhookEnabled())) {
										takeAction = true;
									} else if(Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE.equals(mapBoardId.get(board.getId()).getEndSprintWebhookEnabled())) {
										takeAction = true;
									}
									if(takeAction) {
										ArrayList<String> tids = new ArrayList<String>();
										tids.add(itemSyncMapper.getTeam().getId());
										ArrayList<String> sids = new ArrayList<String>();
										sids.add(itemSyncMapper.getContainer().getId());
										Map<String, Object> map = new HashMap<String, Object>();
										KendisUtils.putStartEndSprintParam(map, board, tids, sids);
										customRepositoryImpl.saveSpillOverOver("Webhook", map, tids, sids, cid, null, isSpillOver, jWebHookPayload.getSprint(), null, true);
										// A sprint report is requested only on close, and only for
										// boards not already marked Closed.
										if(isSpillOver && !board.getStatus().equalsIgnoreCase("Closed")) {
											sprintReportServics.callSprintReportFunctionWithDelay(board.getSession().getId(), itemSyncMapper.getContainer().getId(), null, null, "Webhook");
										}
									}
									// The key is marked even when no action was taken, so later
									// mappings for the same combination are skipped.
									mapAction.put(bts, true);
								}
							}
						}
					}
					
					// Local sprint state follows Jira's only when the payload carries a state that
					// differs. The list is saved either way.
					for (Sprint sprint : jiraSprint) {
						if (PropertyValidator.isValid(jWebHookPayload.getSprint().getState())
								&& !jWebHookPayload.getSprint().getState().equals(sprint.getState())) {
							sprint.setState(jWebHookPayload.getSprint().getState());
						}
					}
		
					sprintRepository.save(jiraSprint);
		
					jWebHookPayload.logActivity("Successfully updated Jira sprint.");
				} else {
					jWebHookPayload.logActivity("No sprint found for Jira ID or Alm account.");
				}
			}
		} catch (Exception e) {
			String ex = StringUtils.getTraceString(e);
			LOGGER.error("FAILED to apply changes from jira sprint start Webhook.");
			LOGGER.error(ex);
			JiraWebhookMappedData webhookData = null;
			if(PropertyValidator.isValid(unMappedDataId)) {
				webhookData = jiraWebhookRepository.findOne(unMappedDataId);
			} else {
				webhookData = new JiraWebhookMappedData();
				webhookData.setJiraWebhookPayload(jWebHookPayload);
				webhookData.setAlmAccountId(accId);
			}
			
			webhookData.setErrorDescription(ex);
			webhookData.setHasError(true);
			jWebHookPayload.logError("Exception :: FAILED to apply changes from jira sprint start Webhook.");
			jWebHookPayload.logError(ex);
		}
	}

}
