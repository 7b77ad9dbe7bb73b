package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private TFSPreferencesRepository tfsPreferencesRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private FieldTemplateRepository fieldTemplateRepository;

    @Autowired
    private FieldsRepository fieldsRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Override
    public boolean createWebhookInTFS(AlmAccount almAccount, String projectId) {
        String webHookStr = tfsUtils.getTFSWebHooks(almAccount);
        Map<String, Boolean> webHookMap = new HashMap<String, Boolean>();
        webHookMap.put("workitem.created", false);
        webHookMap.put("workitem.updated", false);
        webHookMap.put("workitem.deleted", false);
        if (PropertyValidator.isValid(webHookStr)) {
            try {
                JSONObject dataObjects = new JSONObject(webHookStr);
                dataObjects.getString("count");
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                for (int i = 0; i < itemsArray.length(); i++) {
                    try {
                        JSONObject webHookObject = itemsArray.getJSONObject(i);
                        JSONObject publisherInputs = webHookObject.getJSONObject("publisherInputs");
                        JSONObject consumerInputs = webHookObject.getJSONObject("consumerInputs");
                        String eventType = webHookObject.getString("eventType");
                        String webHookURL = consumerInputs.getString("url");
                        String publisherProjectId = publisherInputs.getString("projectId");

                        if (publisherProjectId.equals(projectId)) {
                            // Check if WebHook exists and URL matching
                            if (PropertyValidator.isValid(webHookURL)
                                    && webHookURL.indexOf("/tfswebhook/" + almAccount.getId()) > -1) {
                                if (eventType.equals("workitem.created")) {
                                    webHookMap.put("workitem.created", true);
                                } else if (eventType.equals("workitem.updated")) {
                                    webHookMap.put("workitem.updated", true);
                                } else if (eventType.equals("workitem.deleted")) {
                                    webHookMap.put("workitem.deleted", true);
                                }
                                if (webHookMap.get("workitem.updated") && webHookMap.get("workitem.deleted")
                                        && webHookMap.get("workitem.created")) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String sStackTrace = sw.toString();
                        LOGGER.error(" ::  Exception ..  " + sStackTrace);
                    }
                }
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

        for (String webHookKey : webHookMap.keySet()) {
            if (webHookMap.get(webHookKey).equals(false)) {
                JSONObject requestObject = new JSONObject();
                try {
                    requestObject.put("publisherId", "tfs");
                    requestObject.put("publisherId", "tfs");
                    requestObject.put("eventType", webHookKey);
                    requestObject.put("resourceVersion", "1.0");
                    requestObject.put("consumerId", "webHooks");
                    requestObject.put("consumerActionId", "httpRequest");
                    JSONObject publisherObject = new JSONObject();
                    publisherObject.put("projectId", projectId);
                    requestObject.put("publisherInputs", publisherObject);
                    JSONObject consumerObject = new JSONObject();
                    String webHookURL = UserContextUtil.getUserContext().getCurrentCompany().getUrl()
                            + "/tfswebhook/" + almAccount.getId();
                    consumerObject.put("url", webHookURL);
                    requestObject.put("consumerInputs", consumerObject);
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                tfsUtils.createWebhookInTFS(almAccount, requestObject);
            }
        }

        return false;
    }

    private void pushSmartProgressUpdates(String progressType, String syncId, String data, boolean hasPendingPush) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            if (progressType == "SmartResyncLogging" || progressType == "ResyncNewProjects") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
                pushJson.put("metaMap", "{\"event\":\"" + progressType + "\", \"syncId\":\"" + syncId + "\"}");

            }
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), !hasPendingPush));
            }
        } catch (Exception ex) {
        }
    }

    private void pushProgressUpdates(String progressType, String syncId, String data, boolean hasPendingPush) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            if (progressType == "ResyncLogging" || progressType == "ResyncNewProjects"
                    || progressType == "FetchUpdatedTFSItems" || progressType == "CompareFeature") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
                pushJson.put("metaMap", "{\"event\":\"" + progressType + "\", \"syncId\":\"" + syncId + "\"}");

            }
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), !hasPendingPush));
            }
        } catch (Exception ex) {
        }
    }

    private void onResyncError(String syncId, String payload, String sessionBoardId, Boolean isReadOnly) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            pushJson = new JSONObject();
            pushJson.put("type", "Board");
            pushJson.put("push", "Self");
            pushJson.put("error", true);
            pushJson.put("data", payload);
            pushJson.put("metaMap", "{\"event\":\"ReSyncError\", \"syncId\":\"" + syncId + "\"}");
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
            }
        } catch (JSONException e) {
        }
    }

    private SolutionBoard dbRefOfSolutionBoard(SolutionBoard solutionBoard) {
        SolutionBoard _solutionBoard = new SolutionBoard();
        _solutionBoard.setId(solutionBoard.getId());
        return _solutionBoard;
    }

    private Status filterStatus(Status st) {
        st.setWorkFlow(null);
        st.setWorkFlowItemType(null);
        return st;
    }

    @Override
    public Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        for (UserCompany userCompany : user.getUserCompanies()) {
            if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId)
                    && userCompany.getIsActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Status> updateStatusCategory(HashMap<String, Object> reqbody) {
        String title = (String) reqbody.get("status");
        String sessionId = (String) reqbody.get("sessionId");
        String almId = (String) reqbody.get("almId");
        String statusId = (String) reqbody.get("statusId");
        String jiraStatusId = (String) reqbody.get("jiraStatusId");
        String itemType = (String) reqbody.get("itemType");
        String sourceCategory = (String) reqbody.get("sourceCategory");
        String targetCategory = (String) reqbody.get("targetCategory");
        String tfsProjectId = (String) reqbody.get("tfsProjectId");
        String jiraProjKey = (String) reqbody.get("jiraProjKey");
        String type = (String) reqbody.get("type");
        Status status = null;
        List<Status> statuses = new ArrayList<Status>();
        if (!"jira".equals(type)) {
            status = statusRepository.findOne(statusId);
            statuses.add(status);
            if (PropertyValidator.isValid(status)) {
                Boolean saveInMapppings = (Boolean) reqbody.get("saveInMapppings");
                if (PropertyValidator.isValid(saveInMapppings) && saveInMapppings == true) {
                    String collectionId = (String) reqbody.get("collectionId");
                    if (status.getCategoryMappingByCollectionId() == null)
                        status.setCategoryMappingByCollectionId(new HashMap<String, String>());
                    status.getCategoryMappingByCollectionId().put(collectionId, targetCategory);
                } else {
                    status.setCategory(targetCategory);
                }
                status = statusRepository.save(status);
                TFSPreferences preference = null;
                String key = itemType + "_" + status.getTitle();
                if (PropertyValidator.isValid(sessionId)) {
                    preference = tfsPreferencesRepository.findByTfsProjectIdAndSessionIdAndKey(tfsProjectId, sessionId,
                            key);
                    if (!PropertyValidator.isValid(preference)) {
                        preference = new TFSPreferences();
                        preference.setTfsProjectId(tfsProjectId);
                        preference.setSessionId(sessionId);
                        preference.setKey(key);
                    }
                } else if (PropertyValidator.isValid(almId)
                        && (!PropertyValidator.isValid(saveInMapppings) || saveInMapppings != true)) {
                    preference = tfsPreferencesRepository.findByTfsProjectIdAndAlmIdAndKey(tfsProjectId, almId, key);
                    if (!PropertyValidator.isValid(preference)) {
                        preference = new TFSPreferences();
                        preference.setTfsProjectId(tfsProjectId);
                        preference.setAlmId(almId);
                        preference.setKey(key);
                    }
                }
                if (preference != null) {
                    preference.setValue(targetCategory);
                    tfsPreferencesRepository.save(preference);
                }
            }
        } else {
            statuses = statusRepository.findBySessionIdAndJiraStatusId(sessionId, jiraStatusId);
            if (PropertyValidator.isValid(statuses)) {
                statuses.forEach(x -> x.setCategory(targetCategory));
                statuses = statusRepository.save(statuses);
            }
        }
        return statuses;
    }

    @Override
    public void saveTFSLinkType(String linkTypes, String almAccountId) {
        JSONObject dataObjects;
        try {
            dataObjects = new JSONObject(linkTypes);
            JSONArray itemLinkTypes = dataObjects.getJSONArray("value");
            for (int i = 0; i < itemLinkTypes.length(); i++) {
                JSONObject linkTypeObject = itemLinkTypes.getJSONObject(i);
                if (PropertyValidator.isValid(linkTypeObject.getJSONObject("attributes"))) {
                    if (PropertyValidator.isValid(linkTypeObject.getJSONObject("attributes").get("usage"))
                            && linkTypeObject.getJSONObject("attributes").get("usage").equals("workItemLink")) {
                        ItemLinkType itemLinkType = new ItemLinkType();
                        itemLinkType.setName(linkTypeObject.getString("name"));
                        itemLinkType.setReferenceName(linkTypeObject.getString("referenceName"));
                        itemLinkType.setAlmAccountId(almAccountId);
                        itemLinkType.setUrl(linkTypeObject.getString("url"));
                        itemLinkType
                                .setDirectional((Boolean) linkTypeObject.getJSONObject("attributes").get("directional"));
                        itemLinkTypeRepository.save(itemLinkType);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ItemTypeScheme getItemTypeScheme(String type) {
        ItemType itemType = itemTypeRepository.findByTitle(type);
        if (!PropertyValidator.isValid(itemType)) {
            itemType = new ItemType();
            itemType.setTitle(type);
            itemType.setNested(true);
            itemType.setAllowedTypes(new String[0]);
            itemType = itemTypeRepository.save(itemType);
            WorkFlow workFlow = null;
            if (type.equals(EnumKendis.MILESTONE.getCode())) {
                List<WorkFlow> milestoneWorkflowList = workFlowRepository
                        .findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
                if (!PropertyValidator.isValid(milestoneWorkflowList)) {
                    milestoneWorkflowList.add(releaseTrainService.createMilestoneWorkFlow());
                }
                workFlow = milestoneWorkflowList.get(0);
            } else {
                workFlow = customRepository.createDefaultWorkflow("Default " + type + " Workflow", type);
            }
            FieldTemplate fieldTemplate = null;
            if (!PropertyValidator.isValid(fieldTemplate)) {
                fieldTemplate = new FieldTemplate();
                List<Fields> fields = new ArrayList<Fields>();
                if (EnumKendis.EPIC.getCode().toString().equals(type)) {
                    fields.add(new Fields("1", "Key", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(
                            new Fields("2", "Title", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(new Fields("3", "Description", "textarea", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("4", "Size", "numberfield", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("5", "Status", "status", new ArrayList<String>(), false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("6", "Priority", "severity", new ArrayList<String>(), false, false, false,
                            false, null, null, null));
                    fields.add(new Fields("7", "Non Functional Requirements", "simpleEditor", new ArrayList<String>(),
                            false, false, false, false, null, null, null));
                    fields.add(new Fields("8", "Start Date", "datepicker", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("9", "Due Date", "datepicker", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("10", "Business Benefits", "simpleEditor", null, false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("11", "Responsible", "userpicker", null, false, false, true, false, null,
                            null, null));
                    List<String> optionsForCardType = new ArrayList<String>();
                    optionsForCardType.add("Epic");
                    optionsForCardType.add("Feature");
                    optionsForCardType.add("User Story");
                    fields.add(new Fields("12", "Card Type", "singleselect", optionsForCardType, false, false, true,
                            false, null, null, null));
                    fields = fieldsRepository.save(fields);
                    fieldTemplate.setConfiguredFields(fields);
                    fieldTemplate.setType(type);
                    fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
                } else {
                    fields.add(
                            new Fields("1", "Title", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(new Fields("2", "Description", "textarea", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("3", "Status", "status", new ArrayList<String>(), false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("4", "Responsible", "userpicker", null, false, false, false, false, null,
                            null, null));
                    fields.add(new Fields("5", "Start Date", "datepicker", null, false, true, false, false, null, null,
                            null));
                    if (EnumKendis.PHASES.getCode().equals(type)) {
                        fields.add(new Fields("6", "End Date", "datepicker", null, false, true, false, false, null,
                                null, null));
                    }
                    fields.add(new Fields("7", "Type", "singleselect", new ArrayList<String>(), false, false, false,
                            false, null, null, null));
                    fields.add(new Fields("8", "Shape", "colorpicker", null, false, false, false, false, null, null,
                            null));
                    fields = fieldsRepository.save(fields);
                    fieldTemplate.setConfiguredFields(fields);
                    fieldTemplate.setType(type);
                    fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
                }
            }
            ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
            itemTypeScheme.setItemType(itemType);
            itemTypeScheme.setWorkflow(workFlow);
            itemTypeScheme.setFieldsTemplate(fieldTemplate);
            itemTypeScheme = itemTypeSchemeRepository.save(itemTypeScheme);

            return itemTypeScheme;
        } else {
            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
            return itemTypeScheme;
        }
    }

}
