package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private WatcherRepository watcherRepository;

    @Autowired
    private NotificationRepository notificationRepository;

    @Autowired
    private TFSRiskService tfsRiskService;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ConfigAndMappingRepository configAndMappingRepository;

    @Autowired
    private JiraSyncServiceImpl jiraSyncServiceImpl;

    @Autowired
    private RTItemOperationsService itemOperationsService;


    @RequestMapping(value="/link-existing-jira-items",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkExistingJiraItems(@RequestBody final ResyncParamsVO param) {
        HashMap<String, Object> result = new HashMap<>();
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.isReadOnly = false;
        final String syncId = param.syncId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    param.riskConfig = configAndMappingRepository.findOne(param.riskConfig.getId());
                    itemOperationsService.linkMultipleInJira(param);
                    itemOperationsService.removeLinkInJira(param);
                    onBackgroundTaskCompleted(null, syncId, "AddExistingItemCompleted", true);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }).start();

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    private void removeRiskLinkInJira(Risk risk, List<Item> items, ConfigAndMapping config) throws Exception {
        ResyncParamsVO param = new ResyncParamsVO();
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.isReadOnly = false;
        param.riskConfig = config;
        param.items = new ArrayList<Item>();
        param.items.add(new Item());
        param.items.get(0).setJiraId(risk.getJiraAttributes().getJiraId());
        param.items.get(0).setJiraKey(risk.getJiraAttributes().getJiraKey());
        param.checkedForDEL = new HashMap<>();
        for (Item item : items) {
            if (item.getJiraId() != null) {
                param.checkedForDEL.put(item.getJiraId(), true);
            }
        }
        itemOperationsService.removeLinkInJira(param);
    }

    @RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteFilter(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        String riskRegisterId = (String) request.get("riskRegisterId");
        String tfsFilterId = (String) request.get("tfsFilterId");
        String jiraFilterId = (String) request.get("jiraFilterId");
        if (PropertyValidator.isValid(tfsFilterId)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("removeData", request.get("removeData"));
            try {
                result = tfsRiskService.removeFilter(riskRegisterId, tfsFilterId, null, params);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } else if (PropertyValidator.isValid(jiraFilterId)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("removeData", request.get("removeData"));
            try {
                result = tfsRiskService.removeFilter(riskRegisterId, null, jiraFilterId, params);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/isRiskRegisterLinkedWithAlm/{riskRegisterId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> isRiskRegisterLinkedWithAlm(@PathVariable String riskRegisterId) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", false);
        RiskRegister rr = riskRegisterRepository.findOne(riskRegisterId);
        if (PropertyValidator.isValid(rr) && PropertyValidator.isValid(rr.getConfigId())) {
            String configId = rr.getConfigId();
            ConfigAndMapping config = configAndMappingRepository.findOne(configId);
            if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getAlmAccount())) {
                result.put("success", true);
                result.put("almAccount", config.getAlmAccount());
            }
        }

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value="/resync-{resync}-risk",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncRisk(@PathVariable final String resync, @RequestBody final Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        final String metaMap = (String) request.get("metaMap");
        final String syncId = (String) request.get("syncId");
        final String almId = (String) request.get("almId");
        final String riskRegisterId = (String) request.get("riskRegisterId");
        final List<Map> syncGroups = (List<Map>) request.get("syncGroups");
        final Boolean readonly = request.get("readonly") == null ? false : (Boolean) request.get("readonly");
        final HashMap<String, Object> params = new HashMap<>();
        params.put("readonly", readonly);

        if (request.containsKey("dontAddRisks")) {
            params.put("dontAddRisks", request.get("dontAddRisks"));
        }

        if (request.containsKey("deleteRisks")) {
            params.put("deleteRisks", request.get("deleteRisks"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> finalResult = new HashMap<>();
                if (PropertyValidator.isValid(syncGroups)) {

                    ArrayList<Object> resyncResults = new ArrayList<>();
                    for (Map<String, Object> group : syncGroups) {
                        Map<String, Object> resyncResult = new HashMap<>();
                        try {
                            JiraFilter jiraFilter = null;
                            if (group.containsKey("filterId")) {
                                if ("jira".equals(resync)) {
                                    jiraFilter = new JiraFilter((String) group.get("filterId"), (String) group.get("jql"), Boolean.TRUE.equals(group.get("custom")));
                                } else {
                                    resyncResult = tfsRiskService.resyncRisks(null, (String) group.get("filterId"), riskRegisterId, params);
                                }
                            } else if (group.containsKey("itemIds")) {
                                if ("jira".equals(resync)) {
                                    jiraFilter = new JiraFilter(null, " ID IN (" + String.join(", ", (List<String>) group.get("itemIds")) + ") ", true);

                                } else {
                                    resyncResult = tfsRiskService.resyncRisks((List<String>) group.get("itemIds"), null, riskRegisterId, params);
                                }
                            }

                            if (jiraFilter != null) {
                                resyncResult = onJiraSync(readonly, syncId, riskRegisterId, almId, jiraFilter, (String) group.get("parentLevelJQL"));
                            }
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                            if (e instanceof BradevanJiraException) {
                                resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
                            }
                        }
                        if (!resyncResult.isEmpty()) {
                            onBackgroundTaskCompleted(resyncResult, syncId, "RiskResyncCompleted", false);
                        }
                    }
                    finalResult.put("results", resyncResults);
                }

                if (!readonly) {
                    HashMap<String, Object> deleteResult = new HashMap<>();
                    if (params.containsKey("deleteRisks")) {
                        Map<String, Object> deleted = (Map<String, Object>) request.get("deleteRisks");
                        riskRepository.deleteByJiraAttributes_JiraKeyInAndRiskRegisterId(deleted.keySet(), riskRegisterId);
                    }
                }
                onBackgroundTaskCompleted(finalResult, syncId, "RiskResyncCompleted", true);
            }
        }).start();

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    private Map<String, Object> onJiraSync(Boolean readOnly, String syncId, String riskRegisterId, String almId, JiraFilter jiraFilter, String parentJQL) throws Exception {
        ResyncParamsVO param = new ResyncParamsVO();
        param.syncId = syncId;
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.riskRegeisterId = riskRegisterId;
        param.filter = jiraFilter;
        if (parentJQL != null) {
            param.parentLevelJQL = parentJQL;
        }
        param.isReadOnly = readOnly;
        param.checkedForADD = new HashMap<>();
        param.checkedForDEL = new HashMap<>();
        param.event = "jira_sync";
        return jiraSyncServiceImpl.onJiraSyncRisk(param, null);
    }

    /**
     * Sends response to the push notification
     */
    private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event, Boolean isComplete) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String content = mapper.writeValueAsString(result);
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }

            JSONObject pushJson = new JSONObject();
            pushJson = new JSONObject();
            pushJson.put("type", "Auto");
            pushJson.put("push", "Self");
            pushJson.put("done", isComplete);
            pushJson.put("requestParam", content);
            pushJson.put("metaMap", "{\"event\":\""+event+"\", \"syncId\":\"" + syncId + "\"}");
            String pushJsonStr = pushJson.toString();

            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJsonStr);
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJsonStr, isComplete));
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonProcessingException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonGenerationException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (org.codehaus.jackson.map.JsonMappingException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    private void sendEmailForRisk(Notification notification, Risk oldRisk, Risk risk, Risk savedRisk, User contextUser, String riskId, Map<String, Object> emailContentTemp, Map<String, List<String>> emailRecipientMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> emailContent = new HashMap<>();

                notification.setRegisterKey(oldRisk.getRiskRegister().getRegisterKey());
                notification.setRegisterName(oldRisk.getRiskRegister().getRegisterName());
                notification.setRiskId(oldRisk.getRiskRegister().getRegisterKey() + "-" + oldRisk.getRiskNumber());
                String riskTitle = oldRisk.getRiskTitle();
                notification.setTitle(riskTitle);
                notification.setUserName(contextUser.getFullName());
                notification.setUrl(risk.getAppUrl());
                String subject = risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber() + ": " + riskTitle;
                notification.setGroupingSubject(subject);
                notification.setEmailSubject(subject);
                notification.setDetailsHead("Following activities are done ");
                List<String> historyList = getRiskHistoryList(risk.getId(), "300", false);
                if (PropertyValidator.isValid(historyList)) {
                    notification.setDetails(historyList.get(0));
                }

                if (riskId == null) {
                    emailContent = getEmailContent(savedRisk, null);
                    addEmailToNotification(contextUser.getEmail(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);

                    notification.setNotificationActionType(Notification.NotificationActionType.CREATE);
                    if (risk.getResponsible() != null && !contextUser.getUserName().equals(risk.getResponsible().getUserName())) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);
                    }

                }

                if (riskId!=null) {
                    emailContent = new HashMap<>(emailContentTemp);
                    notification.setNotificationActionType(Notification.NotificationActionType.UPDATE);
                    addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);

                    if (risk.getResponsible()!=null) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);

                    }

                    for (Watcher watcher : risk.getWatcherList()) {
                        if (PropertyValidator.isValid(watcher)) {

                            if (PropertyValidator.isValid(watcher.getUser())) {
                                addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                            } else if (PropertyValidator.isValid(watcher.getGroup())) {
                                if (PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                                    List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                                    for (User user : users) {
                                        addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                                    }
                                }
                            }
                        }
                    }
                }

                if (PropertyValidator.isValid(emailContent) && !emailContent.isEmpty()) {
                    notification.setRecipientList(emailRecipientMap);
                    emailContent.put("emailRecipientMap", emailRecipientMap);
                    notification.setTemplate("risk_changes");
                    notification.setContent(emailContent);
                    if (PropertyValidator.isValid(notification.getDetails()) && !notification.getDetails().isEmpty()) {
                        notificationRepository.save(notification);
                    }
                }
            }
        }).start();
    }

    private void addEmailToNotification(String email, Notification notification, String type, Map<String, List<String>> emailRecipientMap) {
        if (!PropertyValidator.isValid(email)) return;
        Set<String> emails = notification.getEmails();
        boolean alreadyExist = false;
        for (String _em : emails) {
            if (_em.equals(email)) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            emails.add(email);
            List<String> recepientList = emailRecipientMap.getOrDefault(type, new ArrayList<>());
            recepientList.add(email);
            emailRecipientMap.put(type, recepientList);
        }
    }


    @RequestMapping(value="/delete-risk/{riskId}",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteRisk(@PathVariable String riskId, @RequestBody String url) {
        Risk risk = riskRepository.findOne(riskId);
        boolean notifyWatchers = risk.getNotifyWatchers() != null && risk.getNotifyWatchers();
        if (notifyWatchers) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            Notification notification = new Notification();
            Map<String, Object> riskContent = new HashMap<>();
            riskContent.put("riskRegisterName", risk.getRiskRegister().getRegisterName());
            riskContent.put("riskId", risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber());
            riskContent.put("riskTitle", risk.getRiskTitle());
            riskContent.put("url", "");
            riskContent.put("detailsHead", "Risk deleted");
            riskContent.put("details", "");
            notification.setGroupingSubject("Risk has been deleted");
            Map<String,List<String>> emailRecipientMap = new HashMap<>();

            notification.setRegisterKey(risk.getRiskRegister().getRegisterKey());
            notification.setEmailSubject("Risk has been deleted");
            notification.setDeleted(true);
            notification.setNotificationActionType(Notification.NotificationActionType.DELETE);
            notification.setType(Notification.ItemType.Risk);
            addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);
            if (risk.getResponsible() != null) {
                addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);
            }
            for (Watcher watcher : risk.getWatcherList()) {
                if (PropertyValidator.isValid(watcher)) {
                    if (PropertyValidator.isValid(watcher.getUser())) {
                        addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                    } else if (PropertyValidator.isValid(watcher.getGroup())) {
                        if (PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                            List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                            for (User user : users) {
                                addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                            }
                        }
                    }
                }
            }
            List<String> emails = Lists.newArrayList(notification.getEmails());
            Map<String,List<String>> recipientMap = new HashMap<>();
            recipientMap.put(Notification.ItemType.Risk.name(),emails);
            notification.setRecipientList(recipientMap);
            notification.setContent(riskContent);
            notification.setTemplate("risk_notif_del_template");
            notification.setType(Notification.ItemType.Risk);
            notification.setRecipientList(emailRecipientMap);
            notificationRepository.save(notification);
        }
        List<String> watcherIds = risk.getWatcherList().stream().map(g -> g.getId()).collect(Collectors.toList());
        conversationRepository.deleteByRiskId(riskId);
        watcherRepository.deleteByIdIn(watcherIds);
        riskRepository.delete(riskId);
        return new ResponseEntity<Object>(riskId, HttpStatus.OK);
    }

}
