package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction from the class-level annotation, so repository saves
 * made while handling one webhook commit together.
 */
@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private PlanService planService;

    @Autowired
    private TFSservice tfsService;

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    ItemLinkRepository itemLinkRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    @Autowired
    private CompanyRepository companyRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    /**
     * Caches configurations by id in the caller's map and uses only the first configuration of the
     * session. A null lookup result is stored, so every later call with that id queries the
     * repository again.
     */
    private AlmConfigurations getConfigById(Session session, Map<String, AlmConfigurations> almConfigs) {
        String id = session.getAlmConfigurations().get(0).getId();
        AlmConfigurations config = almConfigs.get(id);
        if (config == null) {
            config = almConfigurationsRepository.findConfigById(id);
            almConfigs.put(id, config);

        }
        return almConfigs.get(id);
    }

    /**
     * Resolves the configuration through the item's first session board and that session's first
     * configuration.
     */
    private AlmConfigurations getConfigById(Item item, Map<String, AlmConfigurations> almConfigs) {
        String id = item.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getId();
        AlmConfigurations config = almConfigs.get(id);
        if (config == null) {
            config = almConfigurationsRepository.findConfigById(id);
            almConfigs.put(id, config);

        }
        return almConfigs.get(id);
    }

    /**
     * Applies one changed Jira field to the item, and for summary and status also to the stored
     * copies in dependencies that target this issue. An unrecognised property name only writes the
     * log entries.
     */
    private void updateItemByProperty(String property, JiraWebhookPayload jWebHookPayload, Item item, JiraField dueDateField,
                                      JiraField startDateField, JiraField endDateField, List<Session> sessions, AlmAccount almAccount) {

        jWebHookPayload.logActivity("Updating item by property: " + property);

        if ("summary".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_SUMMARY");
            item.setTitle(jWebHookPayload.getIssue().getFields().get("summary").toString());

            // update jira dependencies
            if (PropertyValidator.isValid(item.getJiraId())) {
                try {
                    // Dependencies keep their own copy of the target issue's summary, so a rename
                    // is pushed into each of them. A failure is logged to the payload and does not
                    // undo the new title.
                    List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByTargetJiraIssueJiraId(item.getJiraId());
                    if (PropertyValidator.isValid(dependencies)) {
                        for (ItemJiraDependency dependency : dependencies) {
                            dependency.getTargetJiraIssue().getFields().setSummary(item.getTitle());
                        }
                        itemJiraDependencyRepository.save(dependencies);
                    }
                } catch (Exception e) {
                    String ex = ":: Exception while saving dependencies - Summary" + StringUtils.getTraceString(e);
                    LOGGER.error(ex);
                    jWebHookPayload.logError(ex);
                }

            }
        }

        if ("duedate".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_DUE_DATE_UPDATE");

            // Only features carry these dates, so changes on other item types are ignored.
            if (item.getType().equals(Item.FEATURE)) {
                jWebHookPayload.logActivity("ITEM_TYPE_IS_FEATURE");
                // An absent or empty value clears the date. Otherwise the value must be in
                // year-month-day form with dashes.
                if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()))) {
                    jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_DATE");
                    item.setDueDate(PropertyValidator.parseDate(jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()).toString(), "yyyy-MM-dd"));
                } else {
                    item.setDueDate(null);
                }
            }
        }

        if ("startDate".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_START_DATE_UPDATE");
            if (item.getType().equals(Item.FEATURE)) {
                if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()))) {
                    jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_START_DATE");
                    item.setStartDate(PropertyValidator.parseDate(jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()).toString(), "yyyy-MM-dd"));
                } else {
                    item.setStartDate(null);
                }
            }
        }

        if ("endDate".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_END_DATE_UPDATE");
            if (item.getType().equals(Item.FEATURE)) {
                if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()))) {
                    jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_END_DATE");
                    item.setEndDate(PropertyValidator.parseDate(jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()).toString(), "yyyy-MM-dd"));
                } else {
                    item.setEndDate(null);
                }
            }
        }

        if ("status".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STATUS_CHANGE");
            JiraIssue2 jiraIssue = jWebHookPayload.getIssue();
            jWebHookPayload.logActivity("GETTING_ISSUE_TYPE_ID_PROJECT_KEY_AND_STATUS_ID");
            // The issue fields arrive as untyped maps, and this branch expects project, issuetype
            // and status to be present.
            Map<String, String> jiraProjectObj = (Map<String, String>) jiraIssue.getFields().get("project");
            Map<String, String> jiraIssueTypeObj = (Map<String, String>) jiraIssue.getFields().get("issuetype");
            Map<String, String> jiraStatusObj = (Map<String, String>) jiraIssue.getFields().get("status");
            String issueTypeId = jiraIssueTypeObj.get("id");
            String projectKey = jiraProjectObj.get("key");
            String statusId = jiraStatusObj.get("id");
            String associatedSessionId = null;
            jWebHookPayload.logActivity("GETTING_ASSOCIATED_SESSION_ID");
            // Picks the session whose active board is the item's first board. If several match,
            // the last one wins, and if none do the status update is skipped below.
            for (Session sesion : sessions) {

                if (PropertyValidator.isValid(sesion.getActiveSessionBoard()) && sesion.getActiveSessionBoard().equals(item.getSessionBoards().get(0).getId())) {
                    associatedSessionId = sesion.getId();
                }
            }

            Gson g = new Gson();
            // Round-trips the raw map through Gson to turn it into a JiraStatus.
            JiraStatus jiraStatus = g.fromJson(g.toJson(jiraIssue.getFields().get("status")), JiraStatus.class);

            // update jira dependencies
            if (PropertyValidator.isValid(jiraStatus)) {
                try {
                    List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByTargetJiraIssueJiraId(item.getJiraId());
                    if (PropertyValidator.isValid(dependencies)) {
                        for (ItemJiraDependency dependency : dependencies) {
                            dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
                        }
                        itemJiraDependencyRepository.save(dependencies);
                    }
                } catch (Exception e) {
                    String ex = ":: Exception while saving Jira Status" + StringUtils.getTraceString(e);
                    LOGGER.error(ex);
                    jWebHookPayload.logError(ex);
                }

            }

            // Dependency copies above already carry the new status even when this check fails and
            // the item keeps its old one.
            if (PropertyValidator.isValid(associatedSessionId)) {
                // Captured before the status is replaced, because the link update compares the old
                // and new status.
                Status oldStatus = item.getStatus();
                jWebHookPayload.logActivity("RETRIEVING_STATUS_FROM_DATABASE_USING_ISSUE_TYPE_PROJECT_KEY_AND_STATUS_ID");

                Status status = getKendisStatus(jiraIssue, item.getType(), associatedSessionId, almAccount.getTenant());
                if (PropertyValidator.isValid(status)) {
                    jWebHookPayload.logActivity("VALID_STATUS_RETRIEVED_AGAINST_PARAMETERS");
                    item.setStatus(status);
                    // Link statuses follow the item's new status on its first session board.
                    planService.updateItemLinksStatusBasedOnItemStatus(item, oldStatus, item.getSessionBoards().get(0), jWebHookPayload.cid);
                } else {
                    LOGGER.error("WebhookSyncService --> IN VALID STATUS was found from db. " + jWebHookPayload);

                }
            } else {
                LOGGER.error("WebhookSyncService --> IN-VALID associatedSessionId. Update skipped for Status Field. " + jWebHookPayload);
                jWebHookPayload.logActivity("Invalid associated session ID. Update skipped for Status Field.");
            }
        }

        // Refreshes only the dependency copies of summary and status, leaving the item itself
        // unchanged. A status missing from the payload keeps the stored one.
        if ("targetDependenciesMeta".equals(property)) {
            jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_TARGET_DEPENDENCIES_META");

            Gson g = new Gson();
            JiraStatus jiraStatus = g.fromJson(g.toJson(jWebHookPayload.getIssue().getFields().get("status")), JiraStatus.class);
            String title = jWebHookPayload.getIssue().getFields().get("summary").toString();

            // update jira dependencies
            if (PropertyValidator.isValid(item.getJiraId())) {
                try {
                    List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByTargetJiraIssueJiraId(item.getJiraId());
                    if (PropertyValidator.isValid(dependencies)) {
                        for (ItemJiraDependency dependency : dependencies) {
                            dependency.getTargetJiraIssue().getFields().setSummary(title);
                            if (PropertyValidator.isValid(jiraStatus)) {
                                dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
                            }
                        }
                        itemJiraDependencyRepository.save(dependencies);
                    }
                } catch (Exception ex) {
                    // Failures here are logged but not added to the payload's error log.
                    LOGGER.error(":: Exception while saving dependencies");
                }

            }
        }

        jWebHookPayload.logActivity("Completed processing for updating item by property: " + property);
    }
    
    /**
     * Returns true only when the item's status moved into or out of Done in a way that triggers an
     * update, even if no link or dependency passed the filters. User stories read the sub-item
     * settings of the session; all other types read the item settings.
     */
    private boolean updateItemLinksStatusBasedOnItemStatusTFS(Item item, Status oldStatus, Session session, HashMap<String, TeamContainer> oldAndNewTeamContainerMap, AlmAccount almAccount) {
        String key;
        boolean canReopen;
        if (item.getType().equals(Item.USER_STORY)) {
            key = session.getSubItemLinkStatusDependentOn();
            canReopen = session.getReOpenDependencyIfSubItemReOpen();
        } else {
            key = session.getItemLinkStatusDependentOn();
            canReopen = session.getReOpenDependencyIfItemReOpen();
        }
        
        // Runs only when both the old and new containers are present. Outbound links get the new
        // container as source and inbound links get it as target, each with the item's parent as
        // feature, so the parent must be set whenever such links exist.
        if(PropertyValidator.isValid(oldAndNewTeamContainerMap)) {
            List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
            // First update all itemLinks that have source as this item.
            List<ItemLink> outboundItemLinks = item.getItemLinks();
            TeamContainer oldTeamContainer = oldAndNewTeamContainerMap.get("old");
            TeamContainer newTeamContainer = oldAndNewTeamContainerMap.get("new");                

            if(PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(oldTeamContainer)) {
                if(PropertyValidator.isValid(outboundItemLinks)) {
                    for(int i=0; i<outboundItemLinks.size(); i++) {
                        ItemLink link = outboundItemLinks.get(i);
                        link.setSourceTeamContainerId(newTeamContainer.getId());
                        link.setSourceFeatureId(item.getParent().getId());
                    }
                    allItemLinks.addAll(outboundItemLinks);
                }

                List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
                if(PropertyValidator.isValid(inboundItemLinks)) {
                    for(int i=0; i<inboundItemLinks.size(); i++) {
                        ItemLink link = inboundItemLinks.get(i);
                        link.setTargetTeamContainerId(newTeamContainer.getId());
                        link.setTargetFeatureId(item.getParent().getId());
                    }
                    allItemLinks.addAll(inboundItemLinks);
                }

                if(PropertyValidator.isValid(allItemLinks)) {
                    itemLinkRepository.save(allItemLinks);
                }
            }
        }
        
        // A key of "-1" turns off status-driven dependency updates. Team container repointing
        // above still runs in that case.
        if (PropertyValidator.isValid(key) && !key.equals("-1")) {
            boolean resolveDependencies = false;
            boolean openDependencies = false;
            List<Status> statuses = statusRepository.findByWorkFlow(session.getDependencyWorkFlow());
            Status openStatus = null;
            Status closeStatus = null;
            for (Status st: statuses){
                if (openStatus == null && st.getCategory().equals("ToDo")) {
                    openStatus = st;
                }
                if(closeStatus == null && st.getCategory().equals("Done")) {
                    closeStatus = st;
                    
                }
            }
            // Resolving needs the new status in Done and an old status from another category. A
            // Done-to-Done change, or a missing old status, leaves the links alone.
            if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(oldStatus) && PropertyValidator.isValid(oldStatus.getCategory())
                    && item.getStatus().getCategory().equals("Done")
                    && !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
                resolveDependencies = true;
            }

            // Reopening needs the session switch, an old status in Done and a new status outside
            // Done. This and the resolve rule cannot both hold, so at most one of the two flags is
            // set.
            if (canReopen && PropertyValidator.isValid(item.getStatus())
                        && PropertyValidator.isValid(item.getStatus().getCategory())
                        && PropertyValidator.isValid(oldStatus) && PropertyValidator.isValid(oldStatus.getCategory())
                        && oldStatus.getCategory().equals("Done")
                        && !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
                    openDependencies = true;
            }

            // Links and Jira dependencies are loaded only when a Done transition occurred.
            if (openDependencies || resolveDependencies) {

                List<ItemLink> itemLinks = new ArrayList<ItemLink>();
                List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();
                // The same id is passed to both sides so dependencies where the item is source or
                // target are both found.
                itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(item.getId(), item.getId());
                List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(true);

                // User stories match links by their own id. Other types match links through the
                // ids of their non-null team containers, and none are queried when there are no
                // containers.
                if(Item.USER_STORY.equals(item.getType())) {
                    itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());
                }else {
                    List<String> tcIds = new ArrayList<String>();
                    if(PropertyValidator.isValid(item.getTeamContainers())) {
                        item.getTeamContainers().forEach( tc -> {
                            if(PropertyValidator.isValid(tc)) { 
                                tcIds.add(tc.getId());
                            }
                        });
                    }
                    if(PropertyValidator.isValid(tcIds)) {
                        itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
                    }
                } 
                List<ItemLink> linksToBeUpdated = new ArrayList<ItemLink>();
                List<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<ItemJiraDependency>();

                if (PropertyValidator.isValid(itemLinks)) {
                    for (ItemLink itemLink : itemLinks) {
                        boolean ignoreUpdateIfManualResolved = false;
                        boolean ignoreIfWrongItem = true;
                        if(Item.FEATURE.equals(item.getType())) {
                            // A feature skips links whose side named by the key (Source or Target)
                            // belongs to a user story, so stories and features never drive the
                            // same dependency.
                            if( (key.equals(Session.DependencyStatusOption.Source.toString()) && PropertyValidator.isValid(itemLink.getSourceUserStoryId())) || (key.equals(Session.DependencyStatusOption.Target.toString()) && PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
                                continue;
                            }
                            ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
                        }else {
                            ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
                        }              
                        // A true result marks the link as one this item must not change. It
                        // replaces the initial value in every pass.
                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);

                        if (!ignoreUpdateIfManualResolved && !ignoreIfWrongItem) {
                            if (resolveDependencies) {
                                itemLink.setStatus("Resolved");
                                itemLink.setWfStatus(closeStatus);
                                itemLink.setResolvedOn(new Date());
                                // Clears the manual flag so later automatic status changes are no
                                // longer held back by it.
                                itemLink.setIsManuallyResolved(false);
                                linksToBeUpdated.add(itemLink);
                            } else {
                                itemLink.setStatus("Open");
                                itemLink.setWfStatus(openStatus);
                                itemLink.setResolvedOn(null);
                                itemLink.setIsManuallyResolved(false);
                                linksToBeUpdated.add(itemLink);
                            }
                        }
                    }
                    // Saved even when the list is empty, and the returned entities replace the
                    // list used in the push.
                    linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);

                }
                if (PropertyValidator.isValid(itemJiraDependencies)) {
                    
                    for(ItemJiraDependency jD : itemJiraDependencies) {
                        boolean ignoreIfWrongItem = true;
                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, item.getId(), kendisLinkTypes, key, session);
                        if (!ignoreIfWrongItem) {
                            if (resolveDependencies) {
                                jD.setWfStatus(closeStatus);
                            } else {
                                jD.setWfStatus(openStatus);
                            }
                            itemJiraDependencyToBeUpdated.add(jD);
                        }
                    }
                    
                    itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
                }
                
                // A push message goes out only when at least one link or dependency changed.
                if (PropertyValidator.isValid(itemJiraDependencyToBeUpdated) || PropertyValidator.isValid(linksToBeUpdated)) {

                    // dates travel as epoch milliseconds in push messages
                    final Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy())
                                    .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
                                    .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime())).create();
                    JSONObject pushJson = null;
                    try {
                        pushJson = new JSONObject();
                        pushJson.put("isTFS", true);
                        pushJson.put("isWebhook", true);
                        pushJson.put("type", item.getType());
                        pushJson.put("id", item.getId());
                        // The board id comes from the item's first session board, and the same id
                        // is written into metaMap even if it fails the check.
                        String sessionBoardId = item.getSessionBoards().get(0).getId();
                        if (PropertyValidator.isValid(sessionBoardId)) {
                            pushJson.put("boardId", sessionBoardId);
                        }
                        // Serializes an Item built by the copy constructor instead of the instance
                        // loaded above.
                        item = new Item(item);
                        pushJson.put("item", gsonExclusive.toJson(item));
                        pushJson.put("updatedLinks", gsonExclusive.toJson(linksToBeUpdated));
                        pushJson.put("updatedItemJiraDependencies", gsonExclusive.toJson(itemJiraDependencyToBeUpdated));
                        pushJson.put("metaMap", "{\"event\":\"TFSWebHookItemLinksUpdated\", \"boardId\":\"" + sessionBoardId + "\", \"isTFS\":" + Boolean.TRUE + "}");
                        // The push channel is the id of the company that owns the account's
                        // tenant.
                        String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
                        PushSender.sendMsg(cid, pushJson.toString());
                    } catch (JSONException e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }

                }
                return true;
            }
        }
        return false;
    }
}
