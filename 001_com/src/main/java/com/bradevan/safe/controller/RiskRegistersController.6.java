package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.BusinessToVOUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.RiskVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.bson.types.ObjectId;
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
import org.springframework.web.util.HtmlUtils;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private ItemRepository itemRepository;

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


    @RequestMapping(value = "/update-riskItems/{requestId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateRiskItems(@PathVariable final String requestId, @RequestBody Risk risk) {

        Risk savedRisk = riskRepository.findOne(risk.getId());
        if (risk.getLinkedItemsIds() == null) {
            risk.setLinkedItemsIds(new ArrayList<>());
        }
        if (savedRisk.getLinkedItemsIds() == null){
            savedRisk.setLinkedItemsIds(new ArrayList<>());
        }
        if (risk.getLinkedItemsIds() != null && savedRisk.getLinkedItemsIds() != null){
            final Risk finalRisk = savedRisk;
            List<String> itemsAdded = (List<String>) CollectionUtils.subtract(risk.getLinkedItemsIds(), savedRisk.getLinkedItemsIds());
            if (PropertyValidator.isValid(itemsAdded)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Item> items = itemRepository.findByIdIn(itemsAdded);
                            tfsRiskService.createLinksOnTFS(finalRisk, items, null);
                            finalRisk.setErrorInAlmSync(false);
                            finalRisk.setAlmErrorMessage(null);
                            riskRepository.save(finalRisk);
                            sendPushResonse(finalRisk, requestId, null);

                        } catch (BradevanJiraException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                            finalRisk.setErrorInAlmSync(true);
                            finalRisk.setAlmErrorMessage(e.getMessage());
                            riskRepository.save(finalRisk);
                            sendPushResonse(finalRisk, requestId, null);
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                            sendPushResonse(finalRisk, requestId, null);
                        }
                    }
                }).start();
            }

            List<String> itemsRemoved = (List<String>) CollectionUtils.subtract(savedRisk.getLinkedItemsIds(), risk.getLinkedItemsIds());
            if (PropertyValidator.isValid(itemsRemoved)) {
                for (String itemId : itemsRemoved) {
                    if (PropertyValidator.isValid(savedRisk.getLinkedItemsById()) && savedRisk.getLinkedItemsById().containsKey(itemId)) {
                        savedRisk.getLinkedItemsById().remove(itemId);
                    }
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<Item> items = itemRepository.findByIdIn(itemsRemoved);
                            tfsRiskService.removeLinksOnTFS(finalRisk, items, null);
                            sendPushResonse(finalRisk, requestId, null);

                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                            sendPushResonse(finalRisk, requestId, null);
                        }
                    }
                }).start();
            }

        }
        savedRisk.setLinkedItemsIds(risk.getLinkedItemsIds());

        savedRisk = filterExternalItems(savedRisk, risk);
        return new ResponseEntity<Object>(savedRisk, HttpStatus.OK);
    }

    private void sendPushResonse(Risk freshItem, String requestId, HashMap<String, Object> metaMap) {
        try {
            Gson gsonExclusive = new GsonBuilder()
                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();

            if (metaMap == null) {
                metaMap = new HashMap<>();
            }
            metaMap.put("event", "RiskCreateLink");
            JSONObject pushJson = new JSONObject();
            HashMap<String, Object> pushData = new HashMap<>();
            pushData.put("risk", freshItem);
            String itemStr = gsonExclusive.toJson(pushData);
            pushJson.put("data", itemStr);
            pushJson.put("tfs", true);
            String metaMapStr = gsonExclusive.toJson(metaMap);
            pushJson.put("metaMap", metaMapStr);
            PushSender.sendMsg(pushJson.toString());
            pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @RequestMapping(value = "/delete-lost-link/{riskId}/{itemId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> deleteLostLinkedItem(@PathVariable String riskId, @PathVariable String itemId) {
        Risk risk = riskRepository.findOne(riskId);
        if (risk.getLinkedItemsById() != null) {
            risk.getLinkedItemsById().remove(itemId);
        }
        risk.getLinkedItemsIds().remove(itemId);
        risk = riskRepository.save(risk);
        return new ResponseEntity<Object>(itemId, HttpStatus.OK);
    }

    @RequestMapping(value = "/update-riskExternalLinks", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateRiskExternalLinks(@RequestBody Risk risk) {
        Risk savedRisk = riskRepository.findOne(risk.getId());
        savedRisk.setExternalLinks(risk.getExternalLinks());
        Risk updatedRisk = riskRepository.save(savedRisk);
        return new ResponseEntity<Object>(updatedRisk, HttpStatus.OK);
    }


    @RequestMapping(value = "/get-conversations/{riskId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getConversations(@PathVariable String riskId) {
        List<Conversation> conversationList = conversationRepository.findAllByRiskId(riskId);
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        for (Conversation conversation : conversationList) {
            if (!contextUser.getUserName().equals(conversation.getUser().getUserName())) {
                conversation.setMine(false);
            }
        }
        return new ResponseEntity<>(conversationList, HttpStatus.OK);
    }

    // Drops "[-...]" markers and renders "[~...]" mentions in bold
    private String replaceRegixComments(String original) {
        original = HtmlUtils.htmlEscape(original);
        original = original.replaceAll("\\[-(.*?)\\]", "");
        Pattern p = Pattern.compile("\\[~(.*?)\\]");
        Matcher m = p.matcher(original);
        while (m.find()) {
            original = m.replaceFirst(Matcher.quoteReplacement("<b style=\"color: #a79b00\" >" + m.group(1) + "</b>"));
            m = p.matcher(original);
        }
        return original;
    }


    @RequestMapping(value = "/save-conversation", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveConversation(@RequestBody Conversation conversation) {
        String conversationId = conversation.getId();
        Conversation savedConversation = conversationRepository.save(conversation);
        if (conversationId == null) {
            Risk risk = riskRepository.findOne(savedConversation.getRisk().getId());
            risk.setConversationCount(risk.getConversationCount() + 1);
            //Check if any watcher related to user exists
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            Boolean watcherExists = false;
            for (Watcher watcher : risk.getWatcherList()) {
                if (watcher.getUser() != null && watcher.getUser().getId().equals(savedConversation.getUser().getId())) {
                    watcherExists = true;
                    break;
                }
            }
            if (!watcherExists) {
                Watcher watcher = new Watcher();
                watcher.setType("risk");
                watcher.setUser(savedConversation.getUser());
                Watcher savedWatcher = watcherRepository.save(watcher);
                risk.getWatcherList().add(savedWatcher);
            }

            boolean notifyWatchers = risk.getNotifyWatchers() != null && risk.getNotifyWatchers();
            if (conversationId == null && notifyWatchers) {
                Map<String, List<String>> emailRecipientMap = new HashMap<>();
                List<Watcher> newWatchersList = new ArrayList<>();
                Notification notification = new Notification();
                notification.setNotificationActionType(Notification.NotificationActionType.COMMENT);
                notification.setType(Notification.ItemType.Risk);
                Pattern p = Pattern.compile("\\[-(.*?)\\-]");
                Matcher m = p.matcher(conversation.getText());
                while (m.find()) {
                    User user = userRepository.findByUserNameOrEmail(m.group(1), m.group(1));
                    Optional<Watcher> foundObject = risk.getWatcherList().stream()
                            .filter(watcher1 -> PropertyValidator.isValid(watcher1.getUser()) && watcher1.getUser().getId().equals(user.getId()))
                            .findFirst();
                    if (!foundObject.isPresent()) {
                        Watcher newWatcher = new Watcher();
                        newWatcher.setType("risk");
                        newWatcher.setUser(user);
                        newWatchersList.add(newWatcher);
                    }
                    addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                }
                newWatchersList = watcherRepository.save(newWatchersList);
                risk.getWatcherList().addAll(newWatchersList);
                Map<String, Object> riskContent = new HashMap<>();
                riskContent.put("riskRegisterName", risk.getRiskRegister().getRegisterName());
                riskContent.put("riskId", risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber());
                riskContent.put("riskTitle", risk.getRiskTitle());
                riskContent.put("url", conversation.getAppUrl());
                riskContent.put("detailsHead", "Following comment added ");
                riskContent.put("details", "\"" + replaceRegixComments(conversation.getText()) + "\"");
                notification.setGroupingSubject("Conversation has been added");
                notification.setRegisterKey(risk.getRiskRegister().getRegisterKey());
                notification.setEmailSubject("Conversation has been added");
                addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);
                if (risk.getResponsible() != null) {
                    addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);
                }
                for (Watcher watcher : risk.getWatcherList()) {
                    if (watcher.getUser() != null) {
                        addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                    } else if (PropertyValidator.isValid(watcher.getGroup()) && PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                        List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                        for (User user : users) {
                            addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                        }
                    }
                }

                final List<String> emails = Lists.newArrayList(notification.getEmails());
                Map<String, List<String>> recipientMap = new HashMap<>();
                recipientMap.put(Notification.ItemType.Risk.name(), emails);
                notification.setRecipientList(recipientMap);
                notification.setContent(riskContent);
                notification.setTemplate("risk_notif_template");
                notification.setType(Notification.ItemType.Risk);
                notification.setRecipientList(emailRecipientMap);
                notificationRepository.save(notification);
            }

            riskRepository.save(risk);
        }
        Conversation conversationFound = conversationRepository.findOne(savedConversation.getId());
        return new ResponseEntity<Object>(conversationFound, HttpStatus.OK);
    }

    @RequestMapping(value = "/delete-conversation/{conversationId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> deleteConversation(@PathVariable String conversationId) {
        Conversation savedConversation = conversationRepository.findOne(conversationId);
        Risk risk = riskRepository.findOne(savedConversation.getRisk().getId());
        Integer conversationCount = risk.getConversationCount() - 1;
        if (conversationCount < 0) {
            conversationCount = 0;
        }
        risk.setConversationCount(conversationCount);
        riskRepository.save(risk);
        conversationRepository.delete(conversationId);
        return new ResponseEntity<Object>(conversationId, HttpStatus.OK);
    }


    @RequestMapping(value = "/get-user-list", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getUserList() {
        List<User> userList = userRepository.findAll();
        return new ResponseEntity<>(userList, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-risk/{riskId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getRisk(@PathVariable String riskId) {
        HashMap<String, Object> response = new HashMap<>();
        try {
            HashMap<String, Object> sessionTeamMapById = new HashMap<>();
            HashMap<String, Object> sessionContainerMapById = new HashMap<>();
            Risk risk = riskRepository.findOne(riskId);
            List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(risk.getRiskRegister().getId());
            List<BoardTeam> boardTeams = risk.getBoardTeams();
            List<BoardSprints> boardSprints = risk.getBoardSprints();

            List<SolutionBoard> solBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(risk.getRiskRegister().getId());
            setActiveBoardItems(risk, sessions, null, new HashMap<>(), solBoards);

            ArrayList<String> activeSessionBoardsIds = new ArrayList<>();
            sessions.forEach(s -> activeSessionBoardsIds.add(s.getActiveSessionBoard()));

            Set<String> linkedSessionsIds = getSessionsLinkedToRisk(boardTeams, boardSprints);
            List<Session> linkedSessions = sessions.stream().filter(session -> linkedSessionsIds.contains(session.getId())).collect(Collectors.toList());

            List<ObjectId> activeSessionBoards = linkedSessions.stream().map(session -> new ObjectId(session.getActiveSessionBoard())).collect(Collectors.toList());
            Map<String, SessionBoard> activeSessionBoardMap = findSessionBoardsByActiveSessionBoardsIn(activeSessionBoards, risk.getTenant());

            if (PropertyValidator.isValid(activeSessionBoardMap)) {
                linkedSessions.forEach(board -> {
                    SessionBoard currentSessionBoard = activeSessionBoardMap.get(board.getActiveSessionBoard());
                    if (PropertyValidator.isValid(currentSessionBoard)) {
                        List<Team> teamList = currentSessionBoard.getTeams();
                        List<Container> containerList = currentSessionBoard.getContainers();
                        sessionTeamMapById.put(board.getId(), BusinessToVOUtils.convertTeamsToTeamVOs(teamList));
                        sessionContainerMapById.put(board.getId(), BusinessToVOUtils.convertContainersToContainerVOs(containerList));
                    }
                });
            }

            List<Conversation> conversationList = findAllConversationsByRiskId(riskId);
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            for (Conversation conversation : conversationList) {
                if (!contextUser.getUserName().equals(conversation.getUser().getUserName())) {
                    conversation.setMine(false);
                }
            }

            for (Item item : risk.getLinkedItems()) {
                String externalLink = getItemLink(item);
                item.setExternalReferenceURL(externalLink);
            }
            setFeatureStoryPoints(risk.getLinkedItems());
            risk.setConversations(conversationList);
            response.put("risk", new RiskVO(risk));
            response.put("linkedBoardCount", sessions.size());
            response.put("linkedSessions", linkedSessionsIds);
            response.put("linkedBoards", BusinessToVOUtils.convertSessionsToSessionVOs(linkedSessions));
            response.put("linkedTeams", boardTeams);
            response.put("linkedContainers", boardSprints);
            response.put("linkedBoardContainers", sessionContainerMapById);
            response.put("linkedBoardTeams", sessionTeamMapById);
        } catch (Exception exception) {
            LOGGER.error(StringUtils.getTraceString(exception));
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    private Set<String> getSessionsLinkedToRisk(List<BoardTeam> boardTeams, List<BoardSprints> boardSprints) {
        Set<String> linkedSessions = new HashSet<>();
        if (PropertyValidator.isValid(boardTeams)) {
            for (BoardTeam boardTeam : boardTeams) {
                linkedSessions.add(boardTeam.getSessionId());
            }
        }
        if (PropertyValidator.isValid(boardSprints)) {
            for (BoardSprints boardSprint : boardSprints) {
                linkedSessions.add(boardSprint.getSessionId());
            }
        }

        return linkedSessions;
    }

    @RequestMapping(value = "/get-linked-boards/{rrId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getLinkedBoards(@PathVariable String rrId) {
        HashMap<String, Object> response = new HashMap<>();
        List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(rrId);
        response.put("linkedBoards", BusinessToVOUtils.convertSessionsToSessionVOs(sessions));
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


}
