package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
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
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.WebHookEntryVO;
import com.bradevan.safe.vos.WebhookCloudResponseVO;
import com.bradevan.safe.vos.WebhookResponseVO;
import com.bradevan.safe.vos.WebhookVO;
import java.lang.reflect.Type;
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
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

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

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainServiceImpl;

    /**
     * Registers a Jira webhook for the account and returns Jira's raw response, or null when
     * nothing was created. On failure it retries once with only the issue events.
     */
    @Override
    public String createWebhook(String kendisBaseURL, AlmAccount almAccount) {
        WebhookVO webhookVO = new WebhookVO();
        List<String> events = new ArrayList<>();

        // Only an account whose OAuth token is flagged cloud is registered the cloud way. Every
        // other account is treated as Jira Server.
        boolean isCloud = PropertyValidator.isValid(almAccount.getJiraOauthToken()) && almAccount.getJiraOauthToken().isCloud();

        if (!isCloud) {
            webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
        }

        Boolean isLocalDeployment = Boolean.TRUE;
        if (isLocalDeployment) {
            // The callback URL is the base URL plus "/" plus the account id, e.g. base
            // ".../webhook" and id "a1" give ".../webhook/a1".
            webhookVO.setUrl(kendisBaseURL + "/" + almAccount.getId());
        } else {
            String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
            webhookVO.setUrl(s3WebhookBaseUrl + "/" + almAccount.getId());
        }

        events.add("jira:issue_created");
        events.add("jira:issue_updated");
        events.add("jira:issue_deleted");

        // Server webhooks also subscribe to issue-link and sprint events. Cloud registrations
        // below carry only the three issue events.
        if (!isCloud) {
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
            // The cloud request puts the events in a single webhook entry with a JQL filter that
            // matches every issue that has a project.
            webHookEntryVO.setEvents(events);
            webHookEntryVO.setJqlFilter("project != null");
            webhooks.add(webHookEntryVO);
            webhookVO.setWebhooks(webhooks);

        }

        String result = null;

        try {
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);
        } catch (Exception e) {

            // Retry with the issue events only
            events = new ArrayList<>();
            events.add("jira:issue_created");
            events.add("jira:issue_updated");
            events.add("jira:issue_deleted");

            if (!isCloud) {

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
            // If the retry also throws, the exception is not caught and propagates to the caller.
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);

        }

        if (PropertyValidator.isValid(result)) {

            if (isCloud) {

                TypeToken<WebhookCloudResponseVO> T = new TypeToken<WebhookCloudResponseVO>() {
                };

                WebhookCloudResponseVO webhookCloudRes = gson.fromJson(result, T.getType());
                List<WebHookEntryVO> webhookRegistrationResult = webhookCloudRes.getWebhookRegistrationResult();
                // Only the first registration result is examined. When it reports errors, null is
                // returned and the account is left unchanged.
                if (PropertyValidator.isValid(webhookRegistrationResult.get(0).getErrors())) {
                    return null;
                }

                // The callback URL and webhook id are set only on the given account object. No
                // repository save happens in this method.
                almAccount.setWebhookURL(webhookVO.getUrl());
                almAccount.setWebhookId(webhookRegistrationResult.get(0).getCreatedWebhookId());
                return result;

            }
            almAccount.setWebhookURL(webhookVO.getUrl());
            return result;

        } else {
            return null;
        }

    }

    @Override
    public WebhookResponseVO checkJiraWebhookExist(String accId, AlmAccount almAcc, String originUrl) {
        String webhooks = importUtil.retrieveJiraWebhooks(almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(),
                almAcc);

        String url, _url = "";
        Boolean isLocalDeployment = Boolean.TRUE;
        if (isLocalDeployment) {
            // This must equal the URL registered by createWebhook, which holds only when
            // kendisBaseURL there was originUrl + "/webhook".
            _url = originUrl + "/webhook/" + accId;
        } else {
            String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
            _url = s3WebhookBaseUrl + "/" + accId;
        }

        // Copied into a variable that is never reassigned so the filter lambda below can use it.
        url = _url;
        if (PropertyValidator.isValid(webhooks)) {

            if (PropertyValidator.isValid(almAcc.getJiraOauthToken()) && almAcc.getJiraOauthToken().isCloud()) {

                // A cloud account with no stored webhook id is reported as having no webhook, and
                // the response is not parsed.
                if (!PropertyValidator.isValid(almAcc.getWebhookId())) {
                    return null;
                }

                TypeToken<WebhookCloudResponseVO> T = new TypeToken<WebhookCloudResponseVO>() {
                };

                WebhookCloudResponseVO webhookCloudRes = gson.fromJson(webhooks, T.getType());
                WebhookResponseVO webhookResponse = new WebhookResponseVO();
                // For cloud, the whole registration list is returned without matching it against
                // the stored id.
                if (PropertyValidator.isValid(webhookCloudRes)) {
                    webhookResponse.setWebhookCloudResponse(webhookCloudRes);
                    return webhookResponse;

                }

            } else {
                TypeToken<List<WebhookResponseVO>> T = new TypeToken<List<WebhookResponseVO>>() {
                };
                List<WebhookResponseVO> responseResult = gson.fromJson(webhooks, T.getType());

                // The first server webhook whose URL equals the expected callback URL is returned.
                WebhookResponseVO webhook = responseResult.stream().filter(r -> r.getUrl().equals(url)).findFirst()
                        .orElse(null);
                if (PropertyValidator.isValid(webhook)) {
                    return webhook;
                }
            }

        }
        return null;
    }

    @Override
    public String deleteWebhook(AlmAccount almAcc) {
        return JiraUtils.executeJiraDeleteRequest(almAcc.getWebhookURL(), almAcc.getUsername(), almAcc.getPassword(),
                almAcc, null, ENV);

    }

    private void deleteParentTeamContainer(JiraWebhookPayload payload, Item parentItem, TeamContainer oldTC,
                                           AlmAccount almAccount) {

        payload.logActivity("Deleting parent team container for parent item: " + parentItem.getTitle());

        // Nothing is removed when the item has no team containers, oldTC or its id is null, or any
        // user story still sits in oldTC.
        if (!PropertyValidator.isValid(parentItem.getTeamContainers()) || oldTC == null || oldTC.getId() == null
                || itemRepository.existsByTypeAndTeamContainersIn(Item.USER_STORY, new ArrayList<TeamContainer>() {
            {
                add(oldTC);
            }
        })

        ) {
            return;
        }

        // This is the same object as parentItem, not a copy, so removing the container here also
        // changes the caller's item.
        Item freshCopy = parentItem;

        List<String> teamContainerIds = new ArrayList<>();
        teamContainerIds.add(oldTC.getId());

        Map<String, Boolean> itemLinksMap = new HashMap<>();
        int indexToRemove = -1;

        // Team containers referenced by item links are kept
        List<ItemLink> itemLinks = itemLinkRepository
                .findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);

        if (PropertyValidator.isValid(itemLinks)) {
            for (ItemLink itemLink : itemLinks) {
                itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
                itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
            }
        }

        // Only the first container whose id matches is considered. If any item link references it,
        // nothing is removed and indexToRemove stays -1.
        for (int i = 0; i < freshCopy.getTeamContainers().size(); i++) {
            if (freshCopy.getTeamContainers().get(i).getId().equals(oldTC.getId())) {
                if (!Boolean.TRUE.equals(itemLinksMap.get(oldTC.getId()))) {
                    indexToRemove = i;
                }
                break;
            }
        }

        if (indexToRemove > -1) {

            // The item is saved before the push is built. A push failure does not undo the
            // removal, and only JSON and serialization errors are caught here.
            TeamContainer removedTC = freshCopy.getTeamContainers().remove(indexToRemove);
            itemRepository.save(freshCopy);
            payload.logActivity("Successfully removed parent team container.");
            // Notify the dashboard of the change
            try {
                String itemsStr = null;
                ObjectMapper mapper = new ObjectMapper();
                JSONObject pushJson = new JSONObject();
                itemsStr = mapper.writeValueAsString(freshCopy);
                pushJson.put("isJira", false);
                pushJson.put("type", "Feature");
                pushJson.put("item", itemsStr);
                pushJson.put("push", "Self");
                // Built by string concatenation. It names only the item's first session board.
                pushJson.put("metaMap", "{\"event\":\"CellRemove\", \"isJira\":true, \"teamContainerId\":\""
                        + removedTC.getId() + "\"" + ", \"boardId\":\"" + freshCopy.getSessionBoards().get(0).getId()
                        + "\"}");

                PushSender.sendMsg(payload.cid, pushJson.toString());
            } catch (JSONException e) {
                payload.logError(StringUtils.getTraceString(e));
            } catch (JsonProcessingException e) {
                payload.logError(StringUtils.getTraceString(e));
            }

        }

    }

    /**
     * Applies a Jira sprint start or close event to every active session board mapped to that
     * sprint.
     */
    private void onJiraSprintStatusChange(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData,
                                          String accId, List<String> logs) {

        JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();

        try {

            // The payload is parsed from its stored JSON only when absent, and cached back on the
            // mapped data.
            if (jWebHookPayload == null) {
                if (jiraWebhookMappedData.getJiraWebhookPayloadStr() == null) {
                    logs.add("Jira json payload not found (onJiraSprintStatusChange) ");
                    return;
                }

                jWebHookPayload = gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(),
                        JiraWebhookPayload.class);
                jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);
            }

            jWebHookPayload.logs = logs;

            AlmAccount almAccount = almAccountRepository.findById(accId);

            List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);

            // Configurations are checked before the account itself. The stored webhook record is
            // dropped only when an id was given.
            if (!PropertyValidator.isValid(almConfigs)) {
                if (unMappedDataId != null)
                    jiraWebhookRepository.delete(unMappedDataId);
                jWebHookPayload.logActivity("No alm configurations found for Alm Account.");
                return;
            }

            if (!PropertyValidator.isValid(almAccount)) {
                jiraWebhookRepository.delete(unMappedDataId);
                jWebHookPayload.logActivity("Alm account not found from configurations.");
                return;
            }

            Boolean isSpillOver = Boolean.FALSE;

            // Only "sprint_closed" counts as a spill-over (end of sprint). Every other sprint
            // event is treated as a sprint start.
            if ("sprint_closed".equals(jiraWebhookMappedData.getJiraWebhookEvent())) {
                isSpillOver = Boolean.TRUE;
            }

            String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
            Map<String, Object> metaMap = new HashMap<>();
            Map<String, String> response = new HashMap<>();
            response.put("type", "Board");
            metaMap.put("event", "DEBUG");
            metaMap.put("type", "Board");
            response.put("metaMap", gson.toJson(metaMap));

            List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs,
                    false);

            if (PropertyValidator.isValid(sessions)) {

                List<SessionBoard> boards = new ArrayList<>();

                Map<String, Session> mapBoardId = new HashMap<>();

                // Boards are rebuilt from each session's active board id. If two sessions share a
                // board id, the later one wins in mapBoardId.
                for (Session session : sessions) {
                    boards.add(new SessionBoard(session.getActiveSessionBoard()));
                    mapBoardId.put(session.getActiveSessionBoard(), session);
                }

                // Only real sprints (not versions) with this Jira sprint id under this account are
                // matched.
                List<Sprint> jiraSprint = sprintRepository.findSprintsSprintByJiraIdAndIsVersionAndAlmAccountId(
                        jWebHookPayload.getSprint().getId(), false, almAccount.getId());

                if (PropertyValidator.isValid(jiraSprint)) {

                    List<ItemSyncMapper> mapping = itemSyncMapperRepository
                            .findBySprintInAndSessionBoardIn(jiraSprint, boards);

                    if (PropertyValidator.isValid(mapping)) {

                        Map<String, Boolean> mapAction = new HashMap<>();
                        for (ItemSyncMapper itemSyncMapper : mapping) {
                            SessionBoard board = itemSyncMapper.getSessionBoard();
                            if (itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
                                // The board, team and container ids are joined without a separator
                                // into one key. The key ensures each combination is acted on at
                                // most once, even when several mapped sprints share it.
                                String bts = board.getId() + itemSyncMapper.getTeam().getId()
                                        + itemSyncMapper.getContainer().getId();
                                if (mapBoardId.containsKey(board.getId()) && !mapAction.containsKey(bts)) {
                                    boolean takeAction = false;

                                    // A start event acts only when the session has start-sprint
                                    // webhooks enabled. A close event acts only when end-sprint
                                    // webhooks are enabled.
                                    if (!Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE
                                            .equals(mapBoardId.get(board.getId()).getStartSprintWebhookEnabled())) {
                                        takeAction = true;
                                    } else if (Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE
                                            .equals(mapBoardId.get(board.getId()).getEndSprintWebhookEnabled())) {
                                        takeAction = true;
                                    }

                                    if (takeAction) {
                                        // Kendis Jira Spill Over code Starts here
                                        ArrayList<String> tids = new ArrayList<>();
                                        tids.add(itemSyncMapper.getTeam().getId());

                                        ArrayList<String> sids = new ArrayList<>();
                                        sids.add(itemSyncMapper.getContainer().getId());

                                        Map<String, Object> map = new HashMap<>();
                                        KendisUtils.putStartEndSprintParam(map, board, tids, sids);
                                        customRepositoryImpl.saveSpillOverOver("Webhook", map, tids, sids, cid, null,
                                                isSpillOver, jWebHookPayload.getSprint(), null, true);
                                        // The delayed sprint report runs only for a close event on
                                        // a board whose status is not "Closed" (case-insensitive).
                                        if (isSpillOver && !board.getStatus().equalsIgnoreCase("Closed")) {
                                            sprintReportServics
                                                    .callSprintReportFunctionWithDelay(board.getSession().getId(),
                                                            itemSyncMapper.getContainer().getId(), null, null,
                                                            "Webhook");
                                        }

                                    }
                                    // The key is marked even when no action was taken, so later
                                    // mappings for the same combination are skipped as well.
                                    mapAction.put(bts, true);

                                }
                            }
                        }

                    }

                    // A sprint's state is overwritten only when the payload state is non-empty and
                    // differs. The list is saved either way.
                    for (Sprint sprint : jiraSprint) {
                        if (PropertyValidator.isValid(jWebHookPayload.getSprint().getState()) && !jWebHookPayload
                                .getSprint().getState().equals(sprint.getState())) {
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
            if (PropertyValidator.isValid(unMappedDataId)) {
                webhookData = jiraWebhookRepository.findOne(unMappedDataId);
            } else {
                webhookData = new JiraWebhookMappedData();
                webhookData.setJiraWebhookPayload(jWebHookPayload);
                webhookData.setAlmAccountId(accId);
            }

            // The error flags are set on the loaded or newly built record. This method does not
            // save it.
            webhookData.setErrorDescription(ex);
            webhookData.setHasError(true);
            jWebHookPayload.logError("Exception :: FAILED to apply changes from jira sprint start Webhook.");
            jWebHookPayload.logError(ex);
        }
    }

    /**
     * Turns an issue or issue-link webhook into Kendis changes. An issue in the payload takes
     * precedence over an issue link.
     */
    public void updateBackLogItem(JiraWebhookMappedData webhook, List<String> logs) {

        if (webhook.getJiraWebhookPayload() == null) {
            if (webhook.getJiraWebhookPayloadStr() == null) {
                logs.add("Jira json payload not found (updateBackLogItem) ");
                return;
            }

            webhook.setJiraWebhookPayload(gson.fromJson(webhook.getJiraWebhookPayloadStr(), JiraWebhookPayload.class));
        }

        final JiraWebhookPayload payload = webhook.getJiraWebhookPayload();

        final JiraIssue2 issue = webhook.getJiraWebhookPayload().getIssue();

        final List<JiraIssue2> issues = new ArrayList<>();

        final Set<String> jiraIds = new HashSet<>();

        payload.logs = logs;

        try {
            boolean issueUpdatedEvent = false;
            String jiraId = "";

            if (issue != null) {
                jiraId = issue.getId();

                if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
                    issueUpdatedEvent = true;
                    payload.logActivity("ENABLING_CHECK_FOR_ISSUE_UPDATED_EVENT");
                }

                issues.add(issue);
                jiraIds.add(jiraId);
            } else if (payload.getIssueLink() != null) {
                JiraIssueLinkPayload issueLinkPayload = payload.getIssueLink();

                // Both link ends are kept as ids even when fetching their issues fails below.
                jiraIds.add(issueLinkPayload.getSourceIssueId());
                jiraIds.add(issueLinkPayload.getDestinationIssueId());

                JiraIssue2 js = getIssue(issueLinkPayload.getSourceIssueId(), payload, null);
                // An issue whose fields hold an "empty" key is treated as not found.
                if (js != null && js.getFields() != null && !js.getFields().containsKey("empty")) {
                    issues.add(js);
                }
                js = getIssue(issueLinkPayload.getDestinationIssueId(), payload, null);

                if (js != null && js.getFields() != null && !js.getFields().containsKey("empty")) {
                    issues.add(js);
                }
            }

            // Processing runs on a separate thread outside this method's transaction, so the
            // method returns before Jira changes are applied. Failures on that thread go only to
            // printLogs and never reach the outer catch or the payload log.
            new Thread(() -> {
                try {
                    String cid = companyRepository.findByTenant(webhook.getTenantId()).getId();

                    AlmAccount almAccount = webhook.getAlmAccount();
                    // The account is reloaded by id when it is missing or carries no username.
                    if (almAccount == null || almAccount.getUsername() == null) {
                        almAccount = almAccountRepository.findById(webhook.getAlmAccountId());
                    }

                    // A deleted link passes the same id set for both sides with false. A deleted
                    // issue passes true and no second set.
                    if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                        customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                    } else if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                        customRepositoryImpl.onJiraRemoveIssue(true, cid, jiraIds, null, almAccount);
                    } else if (PropertyValidator.isValid(issues) || PropertyValidator.isValid(jiraIds)) {
                        releaseTrainServiceImpl.onJiraSyncWhbhook(cid, issues, jiraIds, almAccount, payload.getWebhookEvent());
                    }

                } catch (Exception e) {
                    String almId = webhook.getAlmAccount() != null ? webhook.getAlmAccount().getId()
                            : webhook.getAlmAccountId();
                    printLogs(almId, StringUtils.getTraceString(e));
                }
            }).start();

            if (issueUpdatedEvent) {
                payload.logActivity("COMPLETED_PROCESSING_FOR_UPDATE_EVENT");

            }
            WebhookActivityUtil.getInstance().reset();
            // The stored webhook record is deleted right after the worker thread starts, not after
            // it finishes, so a failure on that thread leaves no record behind.
            if (webhook.getMongoId() != null) {
                try {
                    jiraWebhookRepository.delete(webhook.getMongoId());
                } catch (Exception e) {
                    // A failed delete is only a warning, because another running instance may
                    // already have removed the same record.
                    LOGGER.warn("Multiple instance sync issue ", e);
                }
            }

        } catch (Exception e) {
            String ex = "ALM Id:" + webhook.getAlmAccountId() + "stack trace: "
                    + StringUtils.getTraceString(e) + " webhook payload:" + webhook.getJiraWebhookPayloadStr();
            LOGGER.error(ex);
            payload.logError(ex);

        }

    }

}
