package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraItem;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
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
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private TFSProjectRepository tfsProjectRepository;
    @Autowired
    private JiraWebhookRepository jiraWebhookRepository;
    @Autowired
    private CompanyRepository companyRepository;
    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private Gson gson;

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainServiceImpl;
    @Autowired
    private JiraSyncServiceImpl jiraSyncServiceImpl;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    public void updateOtherCollections(JiraWebhookMappedData webhook, List<String> logs) {
        // The payload object is parsed from the stored string only when it was not already mapped.
        // With neither, there is nothing to sync.
        if (webhook.getJiraWebhookPayload() == null) {
            if (webhook.getJiraWebhookPayloadStr() == null) {
                logs.add("Jira json payload not found (updateOtherCollections) ");
                return;
            }
            webhook.setJiraWebhookPayload(gson.fromJson(webhook.getJiraWebhookPayloadStr(), JiraWebhookPayload.class));
        }
        
        final JiraWebhookPayload payload = webhook.getJiraWebhookPayload();
        JiraIssue2 issue = webhook.getJiraWebhookPayload().getIssue();
        payload.logs = logs;
        if (payload.issuesMap == null) {
            payload.issuesMap = new HashMap<>();
        }
        
        try {
            boolean issueUpdatedEvent = false;
            String jiraId = "";
            if (issue != null) {
                jiraId = issue.getId();
                if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
                    issueUpdatedEvent = true;
                    payload.logActivity("ENABLING_CHECK_FOR_ISSUE_UPDATED_EVENT");
                }
                // issuesMap is keyed by Jira issue id. updateBackLogItem and updateRisk both take
                // their id sets from its keys.
                payload.issuesMap.put(jiraId, issue);
            } else {
                // With no issue, only a link event fills issuesMap, using the link's source and
                // destination issues. Any other event leaves the map empty.
                if (payload.getIssueLink() != null) {
                    JiraIssueLinkPayload issueLinkPayload = payload.getIssueLink();
                    JiraIssue2 js = getIssue(issueLinkPayload.getSourceIssueId(), payload, null);
                    // Results whose fields map holds an "empty" key are left out of issuesMap.
                    if (js != null && js.getFields() != null && js.getFields().containsKey("empty") == false) {
                        payload.issuesMap.put(issueLinkPayload.getSourceIssueId(), js);
                    }
                    
                    js = getIssue(issueLinkPayload.getDestinationIssueId(), payload, null);
                    if (js != null && js.getFields() != null && js.getFields().containsKey("empty") == false) {
                        payload.issuesMap.put(issueLinkPayload.getDestinationIssueId(), js);
                    }
                }
            }

            final boolean logAct = issueUpdatedEvent;

            // This thread runs the backlog and risk sync, and the method does not wait for it. The
            // webhook record below is deleted and the method returns before the sync ends. Spring
            // transactions are bound to the calling thread, so the sync does not run in this
            // method's transaction.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        String cid = companyRepository.findByTenant(webhook.getTenantId()).getId();

                        AlmAccount almAccount = webhook.getAlmAccount();
                        if (almAccount == null || almAccount.getUsername() == null) {
                            almAccount = almAccountRepository.findById(webhook.getAlmAccountId());
                        }

                        updateBackLogItem(cid, payload, almAccount);
                        updateRisk(cid, payload, almAccount);
                    } catch (Exception e1) {
                        printLogs(webhook.getAlmAccount().getId(), StringUtils.getTraceString(e1));
                    }

                }
            }).start();

            if (logAct) {
                payload.logActivity("COMPLETED_PROCESSING_FOR_UPDATE_EVENT");
            }
            // reset runs right after the thread starts, not after the sync finishes.
            WebhookActivityUtil.getInstance().reset();
            if (webhook.getMongoId() != null) {
                try {
                    // A failed delete is only logged as a warning and does not affect the sync
                    // already started.
                    jiraWebhookRepository.delete(webhook.getMongoId());
                } catch (Exception e) {
                    LOGGER.warn("Multiple instance sync issue ", e);
                }
            }
        } catch (Exception e) {
            String ex = "ALM Id:" + webhook.getAlmAccountId() + "stack trace: " + StringUtils.getTraceString(e) + " webhook payload:" + webhook.getJiraWebhookPayloadStr();
            LOGGER.error(ex);
            payload.logError(ex);
        }
    }

    public void updateBackLogItem(String cid, JiraWebhookPayload payload, AlmAccount almAccount) {
        try {
            // This is a copy because relation ids from an epic link change may be added below.
            // updateRisk reads the issuesMap keys directly, so those extra ids must not end up in
            // the map.
            Set<String> jiraIds = new HashSet<>(payload.issuesMap.keySet());

            // Both deletion events return before the validity check below, so they reach
            // onJiraRemoveIssue even with an empty id set.
            if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                return;
            }
            if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                customRepositoryImpl.onJiraRemoveIssue(true, cid, jiraIds, null, almAccount);
                return;
            }

            if (!PropertyValidator.isValid(payload.issuesMap) && !PropertyValidator.isValid(jiraIds)) {
                return;
            }

            // linking is true for a created link and, further down, for an epic link change.
            boolean linking = "issuelink_created".equals(payload.getWebhookEvent());
            final boolean typeChanged = Boolean.TRUE.equals(payload.typeChangeEvent);

            if (!linking && payload.checkEvent()) {
                if (Boolean.TRUE.equals(payload.epicLinkChangeEvent)) {
                    linking = true;
                    // The epic link field is found by its custom schema type for this account and
                    // tenant. The same field is passed as both arguments below.
                    JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant("com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId(), almAccount.getTenant());

                    JiraItem relation = anyParentChildLink(payload, epicLinkField, epicLinkField, almAccount.isDebug());
                    if (relation != null) {
                        // The relation's to side wins over its from side, and only String values
                        // are added.
                        if (PropertyValidator.isValid(relation.getTo()) && (relation.getTo() instanceof String)) {
                            jiraIds.add((String) relation.getTo());
                        } else if (PropertyValidator.isValid(relation.getFrom()) && (relation.getFrom() instanceof String)) {
                            jiraIds.add((String) relation.getFrom());
                        }
                        if (payload.getIssue() != null) {
                            if (payload.getIssue().getFields().get(epicLinkField.getId()) == null) {//epic link was deleted
                                // This is handled like issuelink_deleted, but with the id set
                                // widened by the relation end added above.
                                customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                                return;
                            }
                        }
                    }
                }
            }
            // jiraIds may now hold ids that have no entry in issuesMap.
            releaseTrainServiceImpl.onJiraSyncWhbhook(cid, payload.issuesMap, jiraIds, linking, typeChanged, almAccount);
        } catch (Exception e) {
            // Errors are logged against the account and not rethrown, so updateRisk still runs
            // after a failed backlog update.
            printLogs(almAccount.getId(), StringUtils.getTraceString(e));
        }
    }

    public void updateRisk(String cid, JiraWebhookPayload payload, AlmAccount almAccount) {

        try {
            // Unlike updateBackLogItem, this uses the live key view of issuesMap, so it never sees
            // the ids that method adds to its own copy.
            Set<String> jiraIds = payload.issuesMap.keySet();
            JiraIssueLinkType link = null;
            // The source issue becomes inward and the destination issue outward.
            if (payload.getIssueLink() != null && payload.getIssueLink().getIssueLinkType() != null) {
                link = new JiraIssueLinkType();
                link.setId(payload.getIssueLink().getIssueLinkType().getId());
                link.setInward(payload.getIssueLink().getSourceIssueId());
                link.setOutward(payload.getIssueLink().getDestinationIssueId());
            }

            // Link deletions are forwarded even with no issues. Issue deletions are handled only
            // by updateBackLogItem.
            if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                jiraSyncServiceImpl.onJiraSyncRiskWebhook(cid, payload.issuesMap, jiraIds, almAccount, payload.getWebhookEvent(), link);
            } else if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                return;
            } else if (PropertyValidator.isValid(payload.issuesMap) || PropertyValidator.isValid(jiraIds)) {
                jiraSyncServiceImpl.onJiraSyncRiskWebhook(cid, payload.issuesMap, jiraIds, almAccount, payload.getWebhookEvent(), link);
            }
        } catch (Exception e) {
            printLogs(almAccount.getId(), StringUtils.getTraceString(e));
        }
    }

    // Returns false when the TFS webhook change conflicts with the stored items' hierarchy, dependencies or fields.
    private boolean isTfsItemChanged(TFSWebhookMappedData tfsWebhookMappedData, List<SessionBoard> sessionIds, String tenant) {
        try {
            JSONObject tfsPayLoad = tfsWebhookMappedData.payload();
            String eventType = tfsPayLoad.getString("eventType");

            // Missing session boards are recorded as a cause but do not stop the checks.
            if (!PropertyValidator.isValid(sessionIds)) {
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("No session boards found.");
            }

            if ("workitem.updated".equals(eventType)) {
                JSONObject tfsItemObject = tfsPayLoad.getJSONObject("resource");
                String tfsId = null;

                // workItemId takes precedence over id. If both are null, tfsId stays null and the
                // lookup runs with null.
                if (!tfsItemObject.isNull("workItemId")) {
                    tfsId = tfsItemObject.getString("workItemId");
                } else if (!tfsItemObject.isNull("id")) {
                    tfsId = tfsItemObject.getString("id");
                }

                WebhookActivityUtil.getInstance().setTfsId(tfsId);
                List<Item> itemsFromDb = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionIds, tenant, false);

                if (!tfsItemObject.isNull("relations")) {
                    JSONObject relationsObject = tfsItemObject.getJSONObject("relations");

                    for (Item item : itemsFromDb) {

                        // Hierarchy checks apply only to items without a parent. Added relations
                        // must not reach stored items that lack a parent, and removed relations
                        // must not reach items that still have one.
                        if (!relationsObject.isNull("added") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
                            JSONArray relationsAdded = relationsObject.getJSONArray("added");

                            Set<String> newAddedTfsIds = getTfsIdsFromUrlAndItemLinkTypes(relationsAdded, item);
                            List<Item> childItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(newAddedTfsIds, sessionIds, tenant, false);

                            for (Item childItem : childItems) {
                                if (!PropertyValidator.isValid(childItem.getParent())) {
                                    return false;
                                }
                            };
                        }

                        if (!relationsObject.isNull("removed") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
                            JSONArray relationsAdded = relationsObject.getJSONArray("removed");

                            Set<String> deletedTfsIds = getTfsIdsFromUrlAndItemLinkTypes(relationsAdded, item);
                            List<Item> childItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(deletedTfsIds, sessionIds, tenant, false);
                            if (PropertyValidator.isValid(childItems)) {
                                for (Item childItem : childItems) {
                                    if (PropertyValidator.isValid(childItem.getParent())) {
                                        return false;
                                    }
                                };
                            }
                        }

                        if (!relationsObject.isNull("added")) {
                            // Only the first session board is read. An item with no session board
                            // throws here, and the outer catch then returns true, the same result
                            // as no conflict.
                            boolean isDirectionDependentLinkType = PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
                            if (isDirectionDependentLinkType) {
                                JSONArray relationsAdded = relationsObject.getJSONArray("added");
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    // The flag is true for added relations and false for removed
                                    // ones. One dependency error ends the check with false.
                                    if (checkErrorExistForItemDependency(relationsAdded.getJSONObject(i), item, tenant, true)) {
                                        return false;
                                    }
                                }
                            }
                        }

                        if (!relationsObject.isNull("removed")) {
                            boolean isDirectionDependentLinkType = PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
                            if (isDirectionDependentLinkType) {
                                JSONArray relationsAdded = relationsObject.getJSONArray("removed");
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    if (checkErrorExistForItemDependency(relationsAdded.getJSONObject(i), item, tenant, false)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                if (!tfsItemObject.isNull("fields")) {
                    for (Item item : itemsFromDb) {
                        // The maps are rebuilt for each item because the projects come from that
                        // item's first session board session.
                        Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
                        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

                        List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
                        if (PropertyValidator.isValid(tfsProjects)) {
                            for (TFSProject tfsProject : tfsProjects) {
                                tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                                tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                            }
                        }

                        if (!tfsItemObject.isNull("revision")) {

                            JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
                            if (!tfsItemRevision.isNull("fields")) {

                                JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");
                                String iterationPath = (String) tfsFields.get("System.IterationPath");
                                String areaPath = (String) tfsFields.get("System.AreaPath");

                                TFSProject tfsProject = this.getTfsProjectFromWebhook(tfsFields, tfsItemRevision, tfsProjectsMap, tfsProjectsMapByName);
                                if (PropertyValidator.isValid(tfsProject)) {
                                    Map<String, String> itemFieldNames = new HashMap<>();
                                    Map<String, String> tfsProjectFields = new HashMap<>();

                                    // Only features and user stories get field mappings, and user
                                    // stories are compared against the sub-item fields. Other
                                    // types are compared with empty maps.
                                    if (Item.FEATURE.equals(item.getType())) {
                                        tfsProjectFields.put("storyPoints", tfsProject.getItemEstimationField());
                                        tfsProjectFields.put("dueDate", tfsProject.getItemDueDateField());
                                        tfsProjectFields.put("startDate", tfsProject.getItemStartDateField());
                                        tfsProjectFields.put("endDate", tfsProject.getItemEndDateField());

                                        itemFieldNames.put("storyPoints", "storyPoints");
                                        itemFieldNames.put("dueDate", "dueDate");
                                        itemFieldNames.put("startDate", "startDate");
                                        itemFieldNames.put("endDate", "endDate");

                                    } else if (Item.USER_STORY.equals(item.getType())) {
                                        tfsProjectFields.put("storyPoints", tfsProject.getSubItemEstimationField());
                                        tfsProjectFields.put("dueDate", tfsProject.getSubItemDueDateField());
                                        tfsProjectFields.put("startDate", tfsProject.getSubItemStartDateField());
                                        tfsProjectFields.put("endDate", tfsProject.getSubItemEndDateField());

                                        itemFieldNames.put("storyPoints", "subStoryPoints");
                                        itemFieldNames.put("dueDate", "subDueDate");
                                        itemFieldNames.put("startDate", "subStartDate");
                                        itemFieldNames.put("endDate", "subEndDate");
                                    }

                                    this.compareItemWithTfsWebhookRevision(item, tfsFields, tfsProjectFields, itemFieldNames);

                                    // For an item with a parent, a revision that carries either
                                    // path conflicts unless both stored paths equal the revision's
                                    // values. Matching paths move on to the next item.
                                    if (PropertyValidator.isValid(item.getParent()) && (!tfsFields.isNull("System.IterationPath") || !tfsFields.isNull("System.AreaPath"))) {
                                        if (PropertyValidator.isValid(item.getTfsAreaPath()) && item.getTfsAreaPath().equals(areaPath)) {
                                            if (PropertyValidator.isValid(item.getTfsIterationPath()) && item.getTfsIterationPath().equals(iterationPath)) {
                                                continue;
                                            }
                                        }
                                        return false;
                                    }
                                }
                            } else {
                                WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
                            }
                        } else {
                            WebhookActivityUtil.getInstance().addOneTfsCausedBy("No revision found in webhook.");
                        }
                    }

                    // The result for field changes rests on the failed fields held by the shared
                    // WebhookActivityUtil instance, which this method does not reset.
                    if (PropertyValidator.isValid(WebhookActivityUtil.getInstance().getTfsFailedFields())) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else if ("workitem.deleted".equals(eventType)) {
                return true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.error("Error occurred in isTfsItemChanged: ", ex);
            // Any failure, a malformed payload included, counts as no conflict.
            return true;
        }

    }
}
