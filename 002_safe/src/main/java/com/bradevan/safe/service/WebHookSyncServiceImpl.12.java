package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.WebhookVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    @Autowired
    private ExportUtil exportUtil;

    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private RTItemTfsSyncService rtItemTfsSyncService;

    /**
     * Copies webhook values onto the given item and returns that same instance. All failures are
     * only logged, so the caller may get an item that is partly updated or not updated at all.
     */
    private Item getKendisItemFromTFSItem(Item kendisItem, JSONObject itemObject, JSONObject tfsFields, Map<String, Object> extraFields,
            Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName, HashMap<String, String> fieldsChangesMap) {
        // getString throws when "id" is missing. That happens before the try, so the exception
        // reaches the caller.
        String tfsId = itemObject.getString("id");
        try {
            if (kendisItem.getTfsFieldMap() == null) {
                kendisItem.setTfsFieldMap(new ArrayList<>());
            }
            String url = itemObject.getString("url");

            String areaPathField = "System.AreaPath";
            String teamProjectField = "System.TeamProject";
            String iterationPathField = "System.IterationPath";
            String titleField = "System.Title";
            String stateField = "System.State";
            String workItemTypeField = "System.WorkItemType";

            // JSONObject.get throws for a missing key, and the String casts fail on JSON null. All
            // six system fields must be present as text, or the outer catch skips every update
            // below.
            String areaPath = (String) tfsFields.get(areaPathField);
            String teamProject = (String) tfsFields.get(teamProjectField);
            String iterationPath = (String) tfsFields.get(iterationPathField);
            String title = (String) tfsFields.get(titleField);
            String state = (String) tfsFields.get(stateField);
            String workItemType = (String) tfsFields.get(workItemTypeField);

            String[] urlComponents = url.split("/");
            String projectId = null;
            if (urlComponents.length >= 9) {
                projectId = urlComponents[4];
            } else {
                projectId = urlComponents[3];
            }
            try {
                TFSProject tfsProject = null;
                // Looks up the TFS project mapping by the project id from the webhook
                if (tfsProjectsMap.containsKey(projectId)) {
                    tfsProject = tfsProjectsMap.get(projectId);
                } else if (tfsProjectsMapByName.containsKey(teamProject)) {
                    // if project id does not match from TFS, get TFS Maps using TFS project name
                    tfsProject = tfsProjectsMapByName.get(teamProject);
                    // Replaces the webhook's id with the mapped project's id, so the projectId
                    // stored on the item is always the mapped one.
                    projectId = tfsProject.getTfsId();
                }
                if (PropertyValidator.isValid(tfsProject)) {
                    WebhookActivityUtil.getInstance().logActivity("TFS project found from project mapping using given project ID.");

                    // The "type" entry chooses between the item-level and sub-item-level mapped
                    // fields. Any other type skips estimates and dates but still gets the selected
                    // fields.
                    if (Item.FEATURE.equals(extraFields.get("type"))) {
                        WebhookActivityUtil.getInstance().logActivity("Item type matched as Feature.");
                        // Feature fields
                        if (PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())
                                && fieldsChangesMap.get(tfsProject.getItemEstimationField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item estimation field matched from tfs project, setting story points in kendis item.");
                            // Going through String.valueOf lets both numeric and text JSON values
                            // parse. A non-numeric value throws, and the inner catch then skips
                            // all remaining mapped fields.
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            kendisItem.setStoryPoints(storyPoint);
                        } else if (PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("storyPoints", tfsProject.getItemEstimationField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Due date
                        if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())
                                && fieldsChangesMap.get(tfsProject.getItemDueDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item due date field matched from tfs project, setting due date in kendis item.");
                            // A non-text value fails this cast, and the inner catch then skips all
                            // remaining mapped fields.
                            String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                            kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("dueDate", tfsProject.getItemDueDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Start date
                        if (PropertyValidator.isValid(tfsProject.getItemStartDateField()) && !tfsFields.isNull(tfsProject.getItemStartDateField())
                                && fieldsChangesMap.get(tfsProject.getItemStartDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item start date field matched from tfs project, setting start date in kendis item.");
                            String startDateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
                            kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("startDate", tfsProject.getItemStartDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // End date
                        if (PropertyValidator.isValid(tfsProject.getItemEndDateField()) && !tfsFields.isNull(tfsProject.getItemEndDateField())
                                && fieldsChangesMap.get(tfsProject.getItemEndDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item end date field matched from tfs project, setting end date in kendis item.");
                            String endDateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
                            kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("endDate", tfsProject.getItemEndDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                    } else if (Item.USER_STORY.equals(extraFields.get("type"))) {
                        WebhookActivityUtil.getInstance().logActivity("Item type matched as User Story.");
                        // User Story fields
                        if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())
                                && fieldsChangesMap.get(tfsProject.getSubItemEstimationField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item estimation field matched from tfs project, setting story points in kendis item.");
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            kendisItem.setStoryPoints(storyPoint);
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subStoryPoints", tfsProject.getSubItemEstimationField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Due date
                        if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemDueDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item due date field matched from tfs project, setting due date in kendis item.");
                            String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                            kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subDueDate", tfsProject.getSubItemDueDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Start date
                        if (PropertyValidator.isValid(tfsProject.getSubItemStartDateField()) && !tfsFields.isNull(tfsProject.getSubItemStartDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemStartDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item start date field matched from tfs project, setting start date in kendis item.");
                            String startDateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
                            kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemStartDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subStartDate", tfsProject.getSubItemStartDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        if (PropertyValidator.isValid(tfsProject.getSubItemEndDateField()) && !tfsFields.isNull(tfsProject.getSubItemEndDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemEndDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item end date field matched from tfs project, setting end date in kendis item.");
                            String endDateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
                            kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemEndDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subEndDate", tfsProject.getSubItemEndDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                    }
                    // Copies each selected field whose referenceName is in the change map into
                    // tfsFieldMap. An existing entry with the same key is updated in place;
                    // otherwise a new entry is appended.
                    if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
                        for (HashMap<String, String> field : tfsProject.getSelectedFields()) {
                            String key = field.get("referenceName");
                            String type = field.get("type");
                            if (fieldsChangesMap.get(key) != null) {
                                ItemJiraFieldMap fieldMap = null;
                                boolean newField = false;
                                // If several entries share the key, findAny updates only one of
                                // them.
                                if (PropertyValidator.isValid(kendisItem.getTfsFieldMap()))
                                    fieldMap = kendisItem.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny()
                                            .orElse(null);
                                if (fieldMap == null) {
                                    fieldMap = new ItemJiraFieldMap();
                                    newField = true;
                                }
                                fieldMap.setKey(key);
                                fieldMap.setName(field.get("name"));
                                fieldMap.setType(field.get("type"));
                                // When the key is absent from the payload, the entry keeps its
                                // previous value, or gets no value if it is new.
                                if (tfsFields.has(key)) {
                                    Object value = tfsFields.get(key);
                                    // Numeric, boolean and dateTime values are stored as their
                                    // string form. A null "type" throws here and is caught by the
                                    // inner catch.
                                    if (type.equals("integer") || type.equals("double") || type.equals("boolean") || type.equals("dateTime")) {
                                        String _value = String.valueOf(value);
                                        fieldMap.setValue(_value);
                                    }
                                    // other types are only kept when TFS sends them as text
                                    else if (value instanceof String)
                                        fieldMap.setValue((String) value);

                                }
                                if (newField) {
                                    if (kendisItem.getTfsFieldMap() == null) {
                                        kendisItem.setTfsFieldMap(new ArrayList<>());
                                    }
                                    kendisItem.getTfsFieldMap().add(fieldMap);
                                }
                            }
                        }
                    }
                } else {
                    WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS project found from project mapping using given project ID.");
                }
            } catch (Exception ex) {
                LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(ex));
                LOGGER.error(StringUtils.getTraceString(ex));
            }
            // if the tfs item has state change then update the status
            // else keep the current status
            if (fieldsChangesMap.get(stateField) != null) {
                // The parts are joined without separators. Example: "s1" + "Proj" + "Bug" +
                // "Active" gives "s1ProjBugActive". If the statusMap has no entry for that key,
                // the status is set to null.
                String statusKey = (String) extraFields.get("sessionId") + teamProject + workItemType + state;
                kendisItem.setStatus(((HashMap<String, Status>) extraFields.get("statusMap")).get(statusKey));
            }
            // These identity fields are written on every call, whether or not they changed.
            kendisItem.setTfsId(tfsId);
            if (fieldsChangesMap.get(titleField) != null) {
                kendisItem.setTitle(title);
            }
            kendisItem.setTfsItemType(workItemType);
            kendisItem.setTfsProject(teamProject);
            kendisItem.setTfsProjectId(projectId);
            kendisItem.setTfsApiURL(url);
            if (fieldsChangesMap.get(areaPathField) != null) {
                kendisItem.setTfsAreaPath(areaPath);
            }
            if (fieldsChangesMap.get(iterationPathField) != null) {
                kendisItem.setTfsIterationPath(iterationPath);
            }
            if (kendisItem.getTfsFieldByKey() == null) {
                kendisItem.setTfsFieldByKey(new HashMap<>());
            }
            // isNull is true for a missing key as well as a JSON null. AssignedTo and CreatedBy
            // are refreshed whenever present, without checking the change map.
            if (!tfsFields.isNull("System.AssignedTo")) {
                Object assignedTo = tfsFields.get("System.AssignedTo");
                Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                kendisItem.getTfsFieldByKey().put("AssignedTo", userMap);
            }
            if (!tfsFields.isNull("System.CreatedBy")) {
                Object assignedTo = tfsFields.get("System.CreatedBy");
                Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                kendisItem.getTfsFieldByKey().put("CreatedBy", userMap);
            }
            // Dates are stored as the raw JSON value, not parsed.
            if (!tfsFields.isNull("System.CreatedDate") && fieldsChangesMap.get("System.CreatedDate") != null)
                kendisItem.getTfsFieldByKey().put("CreatedDate", tfsFields.get("System.CreatedDate"));
            if (!tfsFields.isNull("System.ChangedDate") && fieldsChangesMap.get("System.ChangedDate") != null)
                kendisItem.getTfsFieldByKey().put("ChangedDate", tfsFields.get("System.ChangedDate"));
        } catch (JSONException e) {
            LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
        } catch (Exception e) {
            LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
        }
        return kendisItem;
    }

    /**
     * Example: "Display Name <unique.name>" splits into 2 parts and returns "Display Name"
     * trimmed. Input with no "<", or with more than one, is returned unchanged.
     */
    private String getUserNameFromAdoWebhookUserInfo(String userInfo) {
        if (userInfo == null) {
            return null;
        }
        // Format: Display Name <unique name>
        String[] userInfoParts = userInfo.split("<");
        if (userInfoParts.length == 2) {
            String displayName = userInfoParts[0];
            displayName = displayName.trim();
            String uniqueName = userInfoParts[1];
            uniqueName = uniqueName.replace(">", "");
            return displayName;
        }
        return userInfo;
    }

    /**
     * Gets the bucket item type ID for a given TFS item type.
     * 
     * @param item    The item to find bucket item type for
     * @param session The session containing bucket configuration
     * @return The issueTypeId of the bucket item type, or null if not found
     */
    private String getBucketItemTypeForTfsItem(Item item, Session session) {
        if (item == null || session == null) {
            return null;
        }
        // Boolean.TRUE.equals treats a null flag as disabled.
        if (!Boolean.TRUE.equals(session.getBucketEnabled())) {
            return null;
        }
        String tfsItemType = item.getTfsItemType();
        return getItemTypeIdForTfsWebhook(session, tfsItemType);
    }

    /**
     * Returns the first bucket key, in the map's iteration order, whose ALM type name ends with
     * the TFS type. A null tfsItemType throws as soon as a named type is reached.
     */
    private String getItemTypeIdForTfsWebhook(Session session, String tfsItemType) {
        if (PropertyValidator.isValid(session.getBuckets())) {
            Set<String> keys = session.getBuckets().keySet();
            for (String key : keys) {
                IssueType issueType = session.getBuckets().get(key);
                List<Map<String, String>> _types = issueType.getAlmTypes();
                if (PropertyValidator.isValid(_types)) {
                    for (Map<String, String> o : _types) {
                        String type = o.get("name");
                        // endsWith also matches longer names sharing the suffix, so "Bug" matches
                        // both "Project.Bug" and "XBug".
                        if (type != null && type.endsWith(tfsItemType)) {
                            return key;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds all bucket items for a given session and item type ID.
     * 
     * @param session    The session
     * @param itemTypeId The item type ID of the bucket item type
     * @param tenant     The tenant
     * @return List of Item objects that are bucket items
     */
    private List<Item> findBucketItems(Session session, String itemTypeId, String tenant) {
        // Returns an empty list rather than null, so callers can check isEmpty directly.
        if (session == null || itemTypeId == null) {
            return new ArrayList<>();
        }

        // Build list of session board IDs
        List<String> sessionBoardsIds = new ArrayList<>();
        // Only the active session board is searched. Without one, no bucket items are found.
        if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
            sessionBoardsIds.add(session.getActiveSessionBoard());
        }

        if (sessionBoardsIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Find non-archived items of the given item type on the session boards
        List<Item> allItems = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(
                Arrays.asList(itemTypeId), sessionBoardsIds, tenant, false);

        // Filter to only bucket items (items without a parent)
        List<Item> bucketItems = new ArrayList<>();
        for (Item item : allItems) {
            // Items without a parent are what count as bucket items.
            if (item.getParent() == null) {
                bucketItems.add(item);
            }
        }

        return bucketItems;
    }

    /**
     * Handles bucket assignment when the TFS parent is removed.
     * Finds the first bucket item of the appropriate type and returns it.
     * 
     * @param item       The item that needs a bucket parent
     * @param session    The session
     * @param almAccount The ALM account
     * @return The bucket item to assign as parent, or null if not applicable
     */
    private Item handleBucketAssignmentOnParentRemoval(Item item, Session session, AlmAccount almAccount) {
        if (item == null || session == null) {
            return null;
        }
        if (!Boolean.TRUE.equals(session.getBucketEnabled())) {
            return null;
        }

        String bucketItemTypeId = getBucketItemTypeForTfsItem(item, session);
        if (bucketItemTypeId == null) {
            return null;
        }

        // almAccount must be non-null here, because it is not checked before this call.
        List<Item> bucketItems = findBucketItems(session, bucketItemTypeId, almAccount.getTenant());
        if (bucketItems.isEmpty()) {
            LOGGER.debug("[Bucket] No bucket items found for type: " + bucketItemTypeId + " for item: " + item.getTfsId());
            return null;
        }

        // Return first bucket item
        Item bucketItem = bucketItems.get(0);
        LOGGER.debug("[Bucket] Assigned item " + item.getTfsId() + " to bucket item " + bucketItem.getId()
                + " of type " + bucketItemTypeId);
        return bucketItem;
    }

    /**
     * Registers a Jira webhook for this account and returns the result, or null when the result is
     * invalid.
     */
    @Override
    public String createWebhook(AlmAccount almAccount) {
        WebhookVO webhookVO = new WebhookVO();
        List<String> events = new ArrayList<>();
        webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
        webhookVO.setUrl("http://dev.app.example/webhook/" + almAccount.getId());
        events.add("jira:issue_created");
        events.add("jira:issue_updated");
        events.add("jira:issue_deleted");
        events.add("issuelink_created");
        events.add("issuelink_deleted");
        events.add("sprint_started");
        events.add("sprint_closed");
        webhookVO.setEvents(events);
        // Webhook calls carry no issue details, so receivers must fetch issue data themselves.
        webhookVO.setExcludeIssueDetails(true);
        String result = null;
        // If the full event list is rejected with an exception, registration is retried with only
        // the issue events. An exception from the retry reaches the caller.
        try {
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);
        } catch (Exception e) {
            // retry with the issue events only
            events = new ArrayList<>();
            events.add("jira:issue_created");
            events.add("jira:issue_updated");
            events.add("jira:issue_deleted");
            webhookVO.setEvents(events);
            webhookVO.setExcludeIssueDetails(true);
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);
        }
        if (PropertyValidator.isValid(result))
            return result;
        else
            return null;
    }
}
