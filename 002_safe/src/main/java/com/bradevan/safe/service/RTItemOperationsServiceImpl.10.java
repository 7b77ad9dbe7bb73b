package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;
    
    @Autowired
    private TFSservice tfsService;
    
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    
    
    @Autowired
    private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;
    
    
    @Autowired
    private ExportUtil exportUtil;

    
    
    @Autowired
    private PlanServiceImpl planServiceImpl;
    
    @Autowired
    private ALMSyncService almSyncService;
    
    @Autowired
    private StatusRepository statusRepository;
    
    @Autowired
    private AlmErrorRepository almErrorRepository;
    
    @Autowired
    private PushResponseRepository pushResponseRepository;
    
    @Autowired
    private HierarchyLevelRepository hierarchyLevelRepository;
    

    /**
     * Creates or updates the Jira issue for a backlog item from the "jiraJson" payload in metaMap,
     * then refreshes the item from the issue Jira returns.
     */
    public void saveInJira(String releaseTrainId,
            BacklogItem backlogItem, Map<String, Object> metaMap, 
            AlmAccount alm, User loggedInUser)  {
            	 
                    
            boolean updated = false;
            Gson gson = new Gson();
            // Gson returns null for a missing or empty payload, so the method stops without any
            // Jira call.
            Item item =  gson.fromJson((String) metaMap.get("jiraJson"), Item.class);
            if(item == null) {
                LOGGER.warn("saveInJira skipped for item " + (backlogItem != null ? backlogItem.getId() : "null") + ": no jiraJson payload in metaMap");
                return;
            }
            String jiraId = null, jiraKey = null, jiraUrl = null;
            BradevanJiraException error = null;

                try {
                    Map<String, Object> jiraJson = new HashMap<>();
                    
                        List<BaseItemLink> parents = null;
                        BacklogItem parent = null;
                        if (backlogItem.getParentRelationMap() != null) {
                            // Only the first parent link recorded for this release train is used.
                            parents = backlogItem.getParentRelationMap().get(releaseTrainId);
                            if (parents.iterator().hasNext()) {
                               parent = backlogItemRepository.findById(String.valueOf(parents.iterator().next().getBacklogItemId()));
                            }
                        }
                    jiraId = item.getJiraId();
                    jiraKey = item.getJiraKey();
                    // A payload that already carries a Jira id is an update. Without one, a new
                    // issue is created.
                    boolean editMode = PropertyValidator.isValid(jiraId);
                    
                    boolean createLink = false;
                    
                    
                    // Later calls use the account returned here, including its API credentials.
                    alm = this.getJiraLoginForApi(alm, loggedInUser );

                 

                    jiraJson.put("AlmAccountId",alm.getId());
                    
                    
                    JiraIssueLinkType linkType = item.getLinkType();
                    if (PropertyValidator.isValid(linkType)
                            && PropertyValidator.isValid(parent)) {
                        // The "+1" link id puts the parent's key into the field named by the
                        // account's epic link clause.
                        if ("+1".equals(linkType.getJiraId())) {
                            jiraJson.put(alm.getJiraEpicLinkClause(), parent.getAlmKey());
                        } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("parent") > -1) {
                            jiraJson.put(item.getLinkType().getJiraId(), parent.getAlmKey());
                        } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("customfield_") > -1) {
                            //We have a custom relationship field to set now (Not link)
                            //Code to set value to custom field
                            jiraJson.put(linkType.getJiraId(), parent.getAlmKey());
                        } else {
                            // Any other link type becomes a real issue link. That link can only be
                            // made after the issue exists and the status update returns, so it is
                            // deferred to the block below.
                            createLink = true;
                        }
                    }
                    String response = "";
                    if (editMode) {
                        jiraJson.put("almAccount", alm);
                        response = exportUtil.updateIssueInJira(jiraId, alm.getUrl(), alm.getUsernameForApi(),
                                alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap(), false);
                    } else {

                        jiraJson.put("almAccount", alm);
                        // HTML to Jira markup conversion here, (for kendis to jira)
                        Object converting = metaMap.get("convertingKendisToAlm");
                        // Description markup conversion happens only on create, and only when the
                        // flag is exactly Boolean TRUE.
                        if (Boolean.TRUE.equals(converting)) {
                            if (backlogItem.getDescription() != null) {
                                jiraJson.put("description",
                                        JiraUtils.convertHtmlJiraMarkup(backlogItem.getDescription()));
                            }
                        }

                        response = exportUtil.createJiraIssue(alm.getUrl(), alm.getUsernameForApi(),
                                alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap());

                        // If the create response is not valid, jiraId keeps the payload value,
                        // which is null in create mode.
                        if (PropertyValidator.isValid(response)) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                jiraId = responseObj.getString("id");
                                jiraKey = responseObj.getString("key");
                                jiraUrl = responseObj.getString("self");

                                // Stores the new id, key and URL on the item before the status and
                                // link steps, which need the Jira id.
                                this.setBasicJiraInfoBackLogItem(backlogItem, jiraId, jiraKey, jiraUrl, alm);

                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                                throw e;
                            }
                        }
                    }
                    
                    // Runs in both create and edit mode. A null issue means no local refresh, no
                    // error cleanup and no deferred link.
                    JiraIssue issue =  planServiceImpl.updateJiraStatus(jiraId,
                            item.getStatus(), alm);
                    
                    if (issue != null) {

                        // Stored ALM errors for the item are cleared once Jira returns the issue.
                        almErrorRepository.deleteByItemId(backlogItem.getId());
                        JiraStatus jiraStatus = issue.getFields().getStatus();
      
                        
                        JiraIssue2 copy = new JiraIssue2(issue);
                        // The status is stored in the copy as a generic Map produced by a Gson
                        // round trip, not as the JiraStatus object.
                        copy.getFields().put(JiraField.FIXED.status.name(), gson.fromJson(gson.toJson(jiraStatus),Map.class));
                        
                        Status staus = jiraStatus.parseStatus(
                                issue.getFields().getProject().getKey(),
                                issue.getFields().getIssuetype().getId(), alm, loggedInUser, statusRepository);
                        
                        this.updateBackLogItemLatestFromJira(backlogItem,copy ,
                                staus, alm,item.getJiraFieldByKey());
                        updated = true;

                        /*
                         * Issue link creation must wait here, since we dont have the almKey
                         * If the issue had to be created in Jira above.
                         */
                        if (createLink) {
                            // Direction "IN" makes the parent the link source and this issue the
                            // target. Every other direction reverses them.
                            if("IN".equals(linkType.getDirection())) {
                                exportUtil.createJiraIssueLink(parent.getAlmItemId(), jiraId, // Linking
                                        item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(),
                                        alm.getPasswordForApi(), alm);
                            } else {
                                if(!PropertyValidator.isValid(item.getLinkType().getJiraId()) 
                                        || !item.getLinkType().getJiraId().contains("customfield_")) {
                                    exportUtil.createJiraIssueLink(jiraId, parent.getAlmItemId(), // Linking
                                            item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(),
                                            alm.getPasswordForApi(), alm);
                                }
                            }                         
                        }
                        
                        // An error returned alongside a successful issue is recorded the same way
                        // as a thrown one.
                        error = issue.getError();                            
                    }
           

                } catch (BradevanJiraException e) {
                	// On a Jira failure, the payload's field values are still copied into the
                	// local item, so the item keeps the values that were sent. Values Gson cannot
                	// parse are skipped without a log.
                	error = e;
                    if (jiraId != null && jiraId != null) {
                       
                            List<ItemJiraFieldMap> jiraFields = item.getJiraFieldMap();
                            if (jiraFields != null) {
                                if (backlogItem.getFields() == null) {
                                    backlogItem.setFields(new HashMap<>());
                                }
                                for (ItemJiraFieldMap field : jiraFields) {
                                    try {
                                        backlogItem.getFields().put(field.getKey(),
                                                gson.fromJson(field.getValue(), Object.class));
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }                  
                    // Forces a save even though Jira rejected the call, so the copied fields and
                    // the error below are persisted.
                    updated = true;
                    LOGGER.error(StringUtils.getTraceString(e));
                } catch (Exception e) {
                    // Other failures are only logged. If they happen before updated is set,
                    // nothing is saved or pushed.
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                
                // The error is serialised to JSON and stored with the AlmSyncError flag on the
                // item's fields.
                if (error != null) {
                    if (error.getAlmError() != null) {
                        error.getAlmError().setDescription(error.getMessage());
                        error.getAlmError().setCreatedBy(loggedInUser.getUserName());
                    }
                    String json = gson.toJson(error);
                    backlogItem.getFields().put("AlmSyncError", true);
                    backlogItem.getFields().put("AlmErrorMessage", json);
                    updated = true;
                }

            // The item is saved only when something changed or an error was recorded. Progress is
            // pushed only when a user context is present.
            if (updated) {
                BacklogItem backlogItem1 = backlogItemRepository.save(backlogItem);
                SecureUser secureUser = UserContextUtil.getUserContext();
                if (PropertyValidator.isValid(secureUser)) {
                    HashMap<String, Object> responseMap = new HashMap<>();
                    responseMap.put("releaseTrainId", "isJira");
                    responseMap.put("isJira", true);
                    responseMap.put("cid", secureUser.getCurrentCompanyId());
                    responseMap.put("item_updated", backlogItem1);
                    responseMap.put("metaMap", metaMap);
                    KendisUtils.pushProgressUpdates("ResyncProgress", "xyz", responseMap, pushResponseRepository,
                            true);
                }
            }
        

    }

    /**
     * Removes this item's parent links for the release train and the matching child links on the
     * parents. The parents and the item are persisted in one save call.
     */
    public void removeJiraParentChildLink(String releaseTrainId, BacklogItem backlogItem, Map<String, Object> metaMap,
             AlmAccount alm, User loggedInUser) {
        // The API credentials are copied into username and password, which later Jira calls read.
        alm = this.getJiraLoginForApi(alm, loggedInUser);
        alm.setUsername(alm.getUsernameForApi());
        alm.setPassword(alm.getPasswordForApi());
        JiraIssue2 jiraIssue = null;
        try {
            // A missing entry for the train lands in the catch, and nothing is saved.
            List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
            List<String> ids = new ArrayList<>();
            for (BaseItemLink link : links) {
                backlogItem.removeParentLink(releaseTrainId, link.getBacklogItemId().toString());
                ids.add(String.valueOf(link.getBaseItemId()));
            }
            List<BacklogItem> parents = backlogItemRepository.findByIdIn(ids);
            if (PropertyValidator.isValid(parents)) {
                List<String> parentIds = new ArrayList<String>();
                if (backlogItem.getAlmItemId() != null) {

                }
                for (BacklogItem parent : parents) {
                    parent.removeChildLink(releaseTrainId, backlogItem.getId());

                    if (PropertyValidator.isValid(parent.getAlmItemId())) {
                    }
                }
                // The item is appended so that one save persists both sides of the link.
                parents.add(backlogItem);
                backlogItemRepository.save(parents);
            }

        } catch (Exception e) {
            // Jira exceptions are swallowed without a log; only other failures are logged.
            if (!(e instanceof BradevanJiraException)) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

    }
    
    @Override
    public Map<String, Object> removeParentFromItem(String itemId, String releaseTrainId, String hierarchyLevelId) {
        Map<String, Object> result = new java.util.HashMap<>();
        User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        
        try {
            // Fetch the item
            BacklogItem item = backlogItemRepository.findById(itemId);
            if (item == null) {
                result.put("error", true);
                result.put("message", "Item not found");
                return result;
            }

            // Check if item has a parent in this collection
            String oldParentId = null;
            if (item.getParentRelationMap() != null && item.getParentRelationMap().containsKey(releaseTrainId)) {
                List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);
                if (!parentLinks.isEmpty()) {
                    oldParentId = parentLinks.get(0).getBacklogItemId().toString();
                }
            }

            if (oldParentId == null) {
                result.put("error", true);
                result.put("message", "Item does not have a parent in this collection");
                return result;
            }

            // Fetch the old parent
            BacklogItem oldParent = backlogItemRepository.findById(oldParentId);

            // Remove parent link from item side (case 1)
            item.removeParentLink(releaseTrainId, oldParentId);
            
            // If the old parent no longer exists, only the item-side link is removed and no ALM
            // call is made.
            if(PropertyValidator.isValid(oldParent)) {
                
                // Also remove from parent's child relation map (case 2)
                if (PropertyValidator.isValid(oldParent.getChildRelationMap())
                            && PropertyValidator.isValid(oldParent.getChildRelationMap().get(releaseTrainId))) {
                            // Remove this child from the parent's children list
                  oldParent.getChildRelationMap().get(releaseTrainId)
                                    .removeIf(link -> link.getBacklogItemId().toString().equals(item.getId()));
                }
                // Save the parent
                backlogItemRepository.save(oldParent);
                result.put("oldParent", oldParent);
                
                // The ALM link is touched only when both items carry ALM ids. The account is the
                // one the child item belongs to.
                if (PropertyValidator.isValid(oldParent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
                    // case 3
                    AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
                    
                    
                    if (PropertyValidator.isValid(almAccount)) {
                        try {
                            if (PropertyValidator.isValid(almAccount.getType())
                                    && almAccount.getType().equals("tfs")) {
                                this.tfsService.removeRelationInTFS(item.getAlmItemId(), oldParent.getAlmItemId(),
                                        almAccount);
                            } else if (PropertyValidator.isValid(almAccount.getType())
                                    && almAccount.getType().equals("jira")) {
                                // The first mapping of this level that belongs to the account
                                // supplies the Jira link types to remove.
                                HierarchyLevel level = hierarchyLevelRepository.findOne(hierarchyLevelId);
                                List<AlmHierarchyLevelMapping> almTypeLevels = level.getAlmHierarchyLevelMappings();
                                AlmHierarchyLevelMapping levelFound = null;
                                for (AlmHierarchyLevelMapping triad : almTypeLevels) {
                                    if (triad.getAlmAccountId().equals(almAccount.getId())) {
                                        levelFound = triad;
                                        break;
                                    }
                                }
                                
                                // Without a mapping for this account there is no Jira link to remove
                                if (levelFound != null) {
                                    almAccount = this.getJiraLoginForApi(almAccount, loggedInUser);
                                    almAccount.setUsername(almAccount.getUsernameForApi());
                                    almAccount.setPassword(almAccount.getPasswordForApi());
                                    JiraIssue2 jiraIssue = this.almSyncService
                                            .retrieveJiraIssue(item.getAlmItemId(), almAccount);
                                    this.exportUtil.removeParenChildLinkInJira(item.getAlmItemId(),  oldParent.getAlmItemId(), oldParent.getAlmKey(), jiraIssue, null, levelFound.getLinkTypes(),
                                            almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
                                }

                             
                            }

                        } catch (Exception e1) {
                            // A Jira error is stored on the item instead of failing the call, so
                            // the local unlink still succeeds.
                            if (e1 instanceof BradevanJiraException) {
                                BradevanJiraException error = (BradevanJiraException) e1;
                                if (error.getAlmError() != null) {
                                    error.getAlmError().setDescription(error.getMessage());
                                    error.getAlmError().setCreatedBy(loggedInUser.getUserName());
                                }
                                Gson gson = new Gson();
                                String json = gson.toJson(error);
                                item.getFields().put("AlmSyncError", true);
                                item.getFields().put("AlmErrorMessage", json);
                            }
                            LOGGER.error("Could not remove TFS relation: ");
                            LOGGER.error(StringUtils.getTraceString(e1));
                        }                    
                }
            }}
            
          
        
            
            // The item is saved after the parent, whether or not the ALM removal worked, together
            // with any recorded sync error.
            backlogItemRepository.save(item);
            
            
            result.put("success", true);
            result.put("item", item);
            result.put("message", "Parent link removed successfully");
            
        } catch (Exception e) {
            LOGGER.error("Error removing parent from item: ");
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("error", true);
            result.put("message", "Error occurred while removing parent: " + e.getMessage());
        }
        
        return result;
    }
    

    /**
     * Fills the ALM identity only when the item has none yet, so an existing link is never
     * overwritten. The URL is the account base plus "/browse/" plus the key, e.g. key ABC-12 gives
     * ".../browse/ABC-12".
     */
    public void setBasicJiraInfoBackLogItem(BacklogItem backlogItem,
            String jiraId, String jiraKey, String url, AlmAccount alm) {
        if (!PropertyValidator.isValid(backlogItem.getAlmItemId())) {
            backlogItem.setAlmItemId(jiraId);
            backlogItem.setAlmKey(jiraKey);
            backlogItem.setUrl(alm.URL(url) + "/browse/" + jiraKey);
            backlogItem.setAlmAccountId(alm.getId());
            // Partial save of the identity fields only. Jira keys in the logs are updated only
            // when a key came back.
            customRepositoryImpl.savePartialBacklog(backlogItem);
            if (PropertyValidator.isValid(jiraKey)) {
                this.planServiceImpl.updateJiraKeyInLogs(backlogItem.getId(), jiraKey, jiraId);
            }
        }
    }

    /**
     * Mutates the passed account: any story point, next-gen story point, due, start or end date
     * field whose id maps to Boolean TRUE in skippedFields is set to null. This keeps
     * fillBackLogItem from overwriting those values, and the change stays visible to the caller's
     * account object.
     */
    public ResyncParamsVO updateBackLogItemLatestFromJira(
            BacklogItem backlogItem, JiraIssue2 issue, Status status, AlmAccount alm,
            Map<String, Object> skippedFields) {


        if (backlogItem != null) {

            if (status != null) {
                backlogItem.setStatus(status);
            }

            // The Kendis id is set on the issue before fillBackLogItem copies the issue into the
            // item.
            issue.setGeneratedKendisId(backlogItem.getId());
        }
        List<AlmHierarchyLevelMapping> levels = almHierarchyLevelMappingRepository.findByAlmAccountId(alm.getId());

       
        ResyncParamsVO syncUitls = new ResyncParamsVO();
        syncUitls.almConfigurations = new AlmConfigurations();
        syncUitls.filter = new JiraFilter();
        this.almSyncService.setupMetaForResync(syncUitls, alm);

        if (skippedFields != null) {
            if (alm.getStoryPointField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getStoryPointField().getId()))) {
                alm.setStoryPointField(null);
            }
            if (alm.getNextGenStoryPointField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getNextGenStoryPointField().getId()))) {
                alm.setNextGenStoryPointField(null);
            }
            if (alm.getDueDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getDueDateField().getId()))) {
                alm.setDueDateField(null);
            }
            if (alm.getStartDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getStartDateField().getId()))) {
                alm.setStartDateField(null);
            }
            if (alm.getEndDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getEndDateField().getId()))) {
                alm.setEndDateField(null);
            }
        }

        // Every field saved on any level mapping of this account is added to the resync field
        // list. The field id is used for all three constructor values, and duplicates across
        // levels are added again.
        for (AlmHierarchyLevelMapping lvl : levels) {
            List<HashMap> saved = lvl.getJiraFields();
            if (saved != null) {
                for (HashMap map : saved) {
                    String fieldId = (String) map.get("id");

                    syncUitls.fields.add(new JiraField(fieldId, fieldId, fieldId));
                }
            }
        }

        if (backlogItem != null) {
            // Reassigning here changes only the local variable; the caller keeps its own reference
            // to the item.
            backlogItem = issue.fillBackLogItem(UserContextUtil.getUserContext().getCurrentCompanyId(), backlogItem,
                    syncUitls.fields, alm, null, null);
        }
        return syncUitls;
    }

  
}
