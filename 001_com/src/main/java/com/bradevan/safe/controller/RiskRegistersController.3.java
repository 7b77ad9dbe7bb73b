package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskImpact;
import com.bradevan.safe.persistence.entity.RiskProbability;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.RiskStatus;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RiskStatusRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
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

@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskRepository riskRepository;


    @Autowired
    private RiskProbabilityRepository riskProbabilityRepository;

    @Autowired
    private RiskImpactRepository riskImpactRepository;


    @Autowired
    private RiskStatusRepository riskStatusRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private  UserRepository userRepository;

    @Autowired
    private WatcherRepository watcherRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private NotificationRepository notificationRepository;

    @Autowired
    private TFSRiskService tfsRiskService;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    private ConfigAndMappingRepository configAndMappingRepository;

    @RequestMapping(value = "/isRiskRegisterLinkedWithAlm/{riskRegisterId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> isRiskRegisterLinkedWithAlm(@PathVariable String riskRegisterId) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", false);
        RiskRegister rr = riskRegisterRepository.findOne(riskRegisterId);
        if (PropertyValidator.isValid(rr)) {
            if (PropertyValidator.isValid(rr.getConfigId())) {
                String configId = rr.getConfigId();
                ConfigAndMapping config = configAndMappingRepository.findOne(configId);
                if (PropertyValidator.isValid(config)) {
                    if (PropertyValidator.isValid(config.getAlmAccount())) {
                        result.put("success", true);
                        result.put("almAccount", config.getAlmAccount());
                    }
                }
            }
        }
        return new ResponseEntity(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/resync-tfs-risk", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTfsRisk(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        String metaMap = (String) request.get("metaMap");
        String syncId = (String) request.get("syncId");
        String almId = (String) request.get("almId");
        String riskRegisterId = (String) request.get("riskRegisterId");
        List<Map> syncGroups = (List<Map>) request.get("syncGroups");
        Boolean readonly = (Boolean) request.get("readonly");
        HashMap<String, Object> params = new HashMap<>();
        if (readonly != null) {
            params.put("readonly", readonly);
        } else {
            params.put("readonly", false);
        }
        if (request.containsKey("dontAddRisks")) {
            params.put("dontAddRisks", request.get("dontAddRisks"));
        }
        if (request.containsKey("deleteRisks")) {
            params.put("deleteRisks", request.get("deleteRisks"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PropertyValidator.isValid(syncGroups)) {
                    ArrayList<Object> resyncResults = new ArrayList<>();
                    for (Map<String, Object> group : syncGroups) {
                        if (group.containsKey("filterId")) {
                            try {
                                Map<String, Object> resyncResult = tfsRiskService.resyncRisks(null, (String) group.get("filterId"), riskRegisterId, params);
                                onBackgroundTaskCompleted(resyncResult, syncId, "ResyncTfsCompleted", false);
                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                            }
                        } else if (group.containsKey("itemIds")) {
                            try {
                                Map<String, Object> resyncResult = tfsRiskService.resyncRisks((List<String>) group.get("itemIds"), null, riskRegisterId, params);
                                onBackgroundTaskCompleted(resyncResult, syncId, "ResyncTfsCompleted", false);
                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                            }
                        }
                    }
                    HashMap<String, Object> finalResult = new HashMap<>();
                    finalResult.put("results", resyncResults);
                    onBackgroundTaskCompleted(finalResult, syncId, "ResyncTfsCompleted", true);
                }
            }
        }).start();

        return new ResponseEntity(result, HttpStatus.OK);
    }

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
            pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"syncId\":\"" + syncId + "\"}");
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
        //Thread to send email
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

                //handle creation of new risk
                if (riskId == null) {
                    emailContent = getEmailContent(savedRisk, null);
                    addEmailToNotification(contextUser.getEmail(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);//add the context user

                    notification.setNotificationActionType(Notification.NotificationActionType.CREATE);

                    if (risk.getResponsible() != null && !contextUser.getUserName().equals(risk.getResponsible().getUserName())) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);//add the user responsible
                    }
                }
                //handle updates
                if (riskId != null) {
                    emailContent = new HashMap<String, Object>(emailContentTemp);

                    notification.setNotificationActionType(Notification.NotificationActionType.UPDATE);

                    addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);//add the reporter
                    if (risk.getResponsible() != null) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);//add the user responsible
                    }
                    for (Watcher watcher : risk.getWatcherList()) {
                        if (PropertyValidator.isValid(watcher)) {
                            if (PropertyValidator.isValid(watcher.getUser())) {
                                addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);

                            } else if (PropertyValidator.isValid(watcher.getGroup()) && PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                                List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                                for (User user : users) {
                                    addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                                }
                            }
                        }
                    }
                }

                if (PropertyValidator.isValid(emailContent) && !emailContent.isEmpty()) {
                    notification.setRecipientList(emailRecipientMap);
                    emailContent.put("emailRecipientMap", emailRecipientMap);//add another placeholder to the email content for the recipient map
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
        if (!PropertyValidator.isValid(email)) {
            return;
        }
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

    @RequestMapping(value = "/delete-risk/{riskId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteRisk(@PathVariable String riskId, @RequestBody String url) {
        Risk risk = riskRepository.findOne(riskId);

        boolean notifyWatchers = risk.getNotifyWatchers() != null && risk.getNotifyWatchers();

        if (notifyWatchers) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            Notification notification = new Notification();
            Map<String, Object> riskContent = new HashMap<String, Object>();

            riskContent.put("riskRegisterName", risk.getRiskRegister().getRegisterName());
            riskContent.put("riskId", risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber());
            riskContent.put("riskTitle", risk.getRiskTitle());
            riskContent.put("url", "");
            riskContent.put("detailsHead", "Risk deleted");
            riskContent.put("details", "");
            notification.setGroupingSubject("Risk has been deleted");
            Map<String, List<String>> emailRecipientMap = new HashMap<>();

            notification.setRegisterKey(risk.getRiskRegister().getRegisterKey());
            notification.setEmailSubject("Risk has been deleted");
            notification.setDeleted(true);

            notification.setNotificationActionType(Notification.NotificationActionType.DELETE);
            notification.setType(Notification.ItemType.Risk);


            addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);//add the reporter
            if (risk.getResponsible() != null) {
                addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);//add the user responsible
            }
            for (Watcher watcher : risk.getWatcherList()) {
                if (PropertyValidator.isValid(watcher)) {
                    if (PropertyValidator.isValid(watcher.getUser())) {
                        addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);

                    } else if (PropertyValidator.isValid(watcher.getGroup()) && PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                        List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                        for (User user : users) {
                            addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                        }
                    }
                }
            }
            List<String> emails = Lists.newArrayList(notification.getEmails());
            Map<String, List<String>> recipientMap = new HashMap<>();
            recipientMap.put(Notification.ItemType.Risk.name(), emails);
            notification.setRecipientList(recipientMap);

            notification.setContent(riskContent);
            notification.setTemplate("risk_notif_del_template");
            notification.setType(Notification.ItemType.Risk);
            notification.setRecipientList(emailRecipientMap);
            notificationRepository.save(notification);

        }

        List<String> watcherIds = risk.getWatcherList().stream().map(BaseEntity::getId).collect(Collectors.toList());
        conversationRepository.deleteByRiskId(riskId);
        watcherRepository.deleteByIdIn(watcherIds);
        riskRepository.delete(riskId);

        return new ResponseEntity(riskId, HttpStatus.OK);
    }

    @RequestMapping(value = "/probabilities", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getProbabilityList() {
        List<RiskProbability> probabilities = riskProbabilityRepository.findAll();
        return new ResponseEntity(probabilities, HttpStatus.OK);
    }

    @RequestMapping(value = "/impacts", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getImpactList() {
        List<RiskImpact> impacts = riskImpactRepository.findAll();
        return new ResponseEntity(impacts, HttpStatus.OK);
    }


    @RequestMapping(value = "/statuses", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getStatusList() {
        List<RiskStatus> statuses = riskStatusRepository.findAll();
        return new ResponseEntity(statuses, HttpStatus.OK);
    }


    @RequestMapping(value = "/search-items/{title}/{riskRegisterId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getItemsByTitleSearch(@PathVariable String title, @PathVariable String riskRegisterId) {
        List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
        List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

        List<SessionBoard> sessionBoards = new ArrayList<>();
        List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBySessionIdIn(sessionsIds);
        for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
            if (sessionBoard.getStatus() != null && !sessionBoard.getStatus().equals("Open")) {
                continue;
            }
            sessionBoards.add(sessionBoard);
        }
        List<String> sessionBoardsIds = sessionBoards.stream().map(BaseEntity::getId).collect(Collectors.toList());

        List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title , sessionBoardsIds);
        List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
        for (Item item : itemsSearchedByJiraKey){
            if(!items.contains(item)){
                items.add(item);
            }
        }


        for (Item item : items) {
            String externalLink = getItemLink(item);
            item.setExternalReferenceURL(externalLink);
        }
        setFeatureStoryPoints(items);
        return new ResponseEntity(items, HttpStatus.OK);
    }

    
}
