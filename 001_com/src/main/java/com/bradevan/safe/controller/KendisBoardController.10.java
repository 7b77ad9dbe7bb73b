package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/kb")
@org.springframework.web.bind.annotation.RestController
public class KendisBoardController {

    private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    @Autowired
    private LocalMailSender mailSender;

    @RequestMapping("/container/delete")
    public ResponseEntity<Object> deleteContainer(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            if (PropertyValidator.isValid(payload)) {
                String containerStr = (String) payload.get("container");
                String metaMap = (String) payload.get("metaMap");
                String sessionBoardId = (String) payload.get("sessionBoardId");

                ObjectMapper mapper = new ObjectMapper();
                Container container = mapper.readValue(containerStr, Container.class);

                if (PropertyValidator.isValid(container.getId()) && PropertyValidator.isValid(sessionBoardId)) {
                    SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
                    List<Container> containers = sessionBoard.getContainers();
                    if (PropertyValidator.isValid(containers)) {
                        for (int i = 0; i < containers.size(); i++) {
                            if (containers.get(i).getId().equals(container.getId())) {
                                containers.remove(i);
                            }
                        }
                        sessionBoard.setContainers(containers);
                        sessionBoardRepository.save(sessionBoard);

                        List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
                        for (Risk risk : riskLinkToBeDeleted) {
                            boolean found = false;
                            List<BoardSprints> boardSprint = risk.getBoardSprints();
                            if (boardSprint != null) {
                                Iterator<BoardSprints> itr = boardSprint.iterator();
                                while (itr.hasNext()) {
                                    BoardSprints bT = itr.next();
                                    if (bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId())
                                            && bT.getSprintId().equalsIgnoreCase(container.getId())) {
                                        itr.remove();
                                        found = true;
                                    }
                                }
                                if (found) {
                                    riskRepository.save(risk);
                                }
                            }
                        }

                        List<TeamContainer> teamContainers = teamContainerRepository.findByContainer_Id(container.getId());
                        if (PropertyValidator.isValid(teamContainers)) {
                            List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);
                            if (PropertyValidator.isValid(items)) {
                                for (int i = 0; i < items.size(); i++) {
                                    List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
                                    List<TeamContainer> newItemTeamContainers = itemTeamContainers;
                                    for (int j = 0; j < itemTeamContainers.size(); j++) {
                                        int tcIndex = j;
                                        TeamContainer tc = teamContainers.stream()
                                                .filter(lt -> lt.getId().equals(itemTeamContainers.get(tcIndex).getId()))
                                                .findAny().orElse(null);
                                        if (PropertyValidator.isValid(tc)) {
                                            newItemTeamContainers.remove(j);
                                            j--;
                                        }
                                    }
                                    items.get(i).setTeamContainers(newItemTeamContainers);
                                }
                                itemRepository.save(items);
                            }
                            List<String> teamContainerIds = new ArrayList<>();
                            teamContainers.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
                            List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
                            if (PropertyValidator.isValid(itemLinks)) {
                                items = itemRepository.findByItemLinksIn(itemLinks);
                                if (PropertyValidator.isValid(items)) {
                                    for (int i = 0; i < items.size(); i++) {
                                        List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
                                        List<ItemLink> deletedItemLinks = savedItemLinks;
                                        for (int j = 0; j < savedItemLinks.size(); j++) {
                                            int tcIndex = j;
                                            ItemLink it = itemLinks.stream()
                                                    .filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
                                                    .findAny().orElse(null);
                                            if (PropertyValidator.isValid(it)) {
                                                deletedItemLinks.remove(j);
                                                j--;
                                            }
                                        }
                                        items.get(i).setItemLinks(deletedItemLinks);
                                    }
                                    itemRepository.save(items);
                                }
                                KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                            }
                            teamContainerRepository.delete(teamContainers);
                        }
                        containerRepository.delete(container.getId());
                        itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
                        TeamSprintDependencyLimitRepository.deleteBySessionIdAndSprintId(sessionBoard.getSession().getId(), container.getId());
                        responseJson.put("success", true);
                        responseJson.put("data", container);
                        JSONObject pushJson = new JSONObject();
                        try {
                            pushJson.put("isTFS", true);
                            pushJson.put("metaMap", metaMap);
                            PushSender.sendMsg(pushJson.toString());
                        } catch (JSONException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/session/status", method = RequestMethod.POST)
    public void changeSessionStatus(@RequestBody SessionBoard sessionBoard) {
        SessionBoard board = sessionBoardRepository.findOne(sessionBoard.getId());
        board.setStatus(sessionBoard.getStatus());
        sessionBoardRepository.save(board);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Board");
            pushJson.put("boardId", sessionBoard.getId());
            pushJson.put("status", sessionBoard.getStatus());
            pushJson.put("metaMap", sessionBoard.getMetaMap());
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @RequestMapping("/save/velocity")
    @ResponseBody
    public ResponseEntity<Object> saveVelocity(@RequestBody TeamSprintVelocity teamSprintVelocity) {
        teamSprintVelocity.setManualUpdate(true);
        TeamSprintVelocity tsv = teamSprintVelocityRepository.save(teamSprintVelocity);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Board");
            pushJson.put("teamSprintVelocityId", tsv.getId());
            pushJson.put("metaMap", teamSprintVelocity.getMetaMap());
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(tsv, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-conversations/{parentId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getConversationByItemLink(@PathVariable String parentId) {
        ItemLink itemLink = itemLinkRepository.findOne(parentId);
        if (PropertyValidator.isValid(itemLink.getConversations())) {
            ArrayList<String> ids = new ArrayList<>();
            itemLink.getConversations().forEach(con -> ids.add(con.getId()));
            List<Conversation> conversations = conversationRepository.findAllByIdIn(ids);
            return new ResponseEntity<>(conversations, HttpStatus.OK);
        } else {
            ArrayList<Conversation> conversations = new ArrayList<>();
            return new ResponseEntity<>(conversations, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/save-conversations/{parentId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveConversationByItemLink(@PathVariable String parentId,
                                                             @RequestBody List<Conversation> conversations) {
        ItemLink itemLink = itemLinkRepository.findOne(parentId);
        if (PropertyValidator.isValid(conversations)) {
            for (Conversation conv : conversations) {
                if (!PropertyValidator.isValid(conv.getId())) {
                    Pattern p = Pattern.compile("\\[\\-(.*?)\\]");
                    Matcher m = p.matcher(conv.getText());
                    while (m.find()) {
                        ArrayList<String> emails = new ArrayList<String>();
                        emails.add(m.group(1));
                    }
                }
            }
        }

        conversations = conversationRepository.save(conversations);
        itemLink.setConversations(conversations);
        itemLinkRepository.save(itemLink);
        itemLink.setConversations(conversations);
        conversations.forEach(con -> con.getUser());
        return new ResponseEntity<>(itemLink, HttpStatus.OK);
    }

    public String formatedEmailText(String summary, String sTeam, String sSprint, String sTitle, String tTitle,
                                    String tSprint, String tTeam, String LinkType, String newStatus, String Reporter,
                                    String dueDate, String boardName, String userType, String prevStatus,
                                    String oldResponsible, String newResponsible, String sKey, String tKey) {
        sKey = sKey != null ? sKey : "";
        tKey = tKey != null ? tKey : "";
        String template = "<ul>";
        template += (summary != null) ? "<li>Summary:" + summary + "</li>" : "";
        template += "<li>Creator:" + sTeam + "," + sSprint + "," + sKey + " " + sTitle + "</li>";
        template += "<li>Reciever :" + tTeam + "," + tSprint + "," + tKey + " " + tTitle + "</li>";
        template += "<li>Link Type : " + LinkType + "</li>";
        template += (prevStatus != null) ? "<li>Status :" + prevStatus + " To " + newStatus + "</li>" : "<li>Status :"
                + newStatus + "</li>";
        template += (Reporter != null && userType.equals("Responsible")) ? "<li>Responsible : " + Reporter + "</li>"
                : (userType.equals("Reporter")) ? "<li> Reporter: "
                + UserContextUtil.getUserContext().getLoggedInUser().getFullName() + "</li>" : "";
        template += (oldResponsible != null && newResponsible != null) ? "<li>Responsible :" + oldResponsible
                + " To " + newResponsible + "</li>" : "";
        template += (dueDate != null) ? "<li>Target Resoulation Date :" + dueDate + "</li>" : "";
        template += "<li>Board Name :" + boardName + "</li>";
        template += "</ul>";
        return template;
    }

    public String emailText(String action, HashMap<String, Object> mailParam, String UserType) {
        String firstName = (String) mailParam.get("firstName");
        String sourceItem = (String) mailParam.get("sourceItem");
        String targetItem = (String) mailParam.get("targetItem");
        String board = (String) mailParam.get("board");
        String sourceSprintTitle = (String) mailParam.get("sourceSprintTitle");
        String targetSprintTitle = (String) mailParam.get("targetSprintTitle");
        String sourceTeamTitle = (String) mailParam.get("sourceTeamTitle");
        String targetTeamTitle = (String) mailParam.get("targetTeamTitle");
        String newStatus = (String) mailParam.get("newstatus");
        String earlierStatus = (String) mailParam.get("earlierstatus");
        String summary = (String) mailParam.get("summary");
        String linkType = (String) mailParam.get("linkType");
        String dueDate = (mailParam.get("dueDate") != null) ? mailParam.get("dueDate").toString() : null;
        String reporter = (String) mailParam.get("repoter");
        String oldResponsible = (String) mailParam.get("oldResponsible");
        String newResponsible = (String) mailParam.get("newResponsible");
        String sKey = (String) mailParam.get("sKey");
        String tKey = (String) mailParam.get("tKey");
        String text = "";
        String template = "";
        if (action.equals("created")) {
            template = "Hi " + firstName + ",<br/> A new dependency has been reported with the following details, on. <br/>";
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    null, null, sKey, tKey);
        } else if (action.equals("statuschange")) {
            template = "Hi " + firstName + "<br/> The status of the following dependency has been changed";
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, "Reporter",
                    earlierStatus, null, null, sKey, tKey);
        } else if (action.equals("removedependency")) {
            template = "Hi " + firstName + "<br/> The dependency has been deleted by your Kendis board user"
                    + UserContextUtil.getUserContext().getLoggedInUser().getFullName();
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    null, null, sKey, tKey);
        } else if (action.equals("changeresponsible")) {
            template = "Hi " + firstName + "<br/> You’ve been set responsible for the following dependency by the user"
                    + UserContextUtil.getUserContext().getLoggedInUser().getFullName();
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    oldResponsible, newResponsible, sKey, tKey);
        }
        template += text;
        template += "<br/>Sincerely,<br/>Kendis Support";
        return template;
    }

    private void sendItemLinkNotificationEmail(ItemLink itemLink, String action, ArrayList<String> emails) {
        if (emails == null) {
            emails = new ArrayList<>();
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            emails.add(contextUser.getEmail());
        }
        HashMap<String, Object> mailParam = new HashMap<String, Object>();
        String mailTitle = "";
        String mailTemplate = "item_link_template";
        if (action.equals("created")) {
            mailTitle = "Depedency created";
            mailTemplate = "item_link_created_template";
        } else if (action.equals("status")) {
            mailTitle = "Depedency status changed";
        } else if (action.equals("responsible")) {
            mailTitle = "Depedency owner changed";
        } else if (action.equals("comment")) {
            mailTitle = "New comment added to Depedency";
        } else if (action.equals("tag")) {
            mailTitle = "You are tagged in comment on Depedency";
        } else if (action.equals("resolved")) {
            mailTitle = "Dependency resolved";
        }
        for (String email : emails) {
            mailSender.sendMail(email, mailTitle, mailTemplate, mailParam, true);
        }
    }

    private String tfsToKendisStatusCategory(String tfs) {
        if (tfs.equals("Proposed")) {
            return "ToDo";
        } else if (tfs.equals("In Progress") || tfs.equals("InProgress")) {
            return "InProgress";
        } else if (tfs.equals("Resolved")) {
            return "Done";
        } else if (tfs.equals("Completed")) {
            return "Done";
        } else {
            return "Misc";
        }
    }
}
