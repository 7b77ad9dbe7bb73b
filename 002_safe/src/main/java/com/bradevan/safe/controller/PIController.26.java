package com.bradevan.safe.controller;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/pi")
@org.springframework.web.bind.annotation.RestController
public class PIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @Autowired
    private PiJourneyBoardService piJourneyBoardService;

    @Autowired
    private PIServiceImpl piService;

    protected Item item = null;

    @RequestMapping("/team/delete")
    public ResponseEntity<Object> deleteTeam(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            final String metaMap = (String) payload.get("metaMap");
            final String teamId = (String) payload.get("teamId");
            final String sessionBoardId = (String) payload.get("sessionBoardId");
            final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
            int index = sessionBoard.getTeams().indexOf(new Team(teamId));
            Team team = null;
            if(index > -1){
                team = sessionBoard.getTeams().remove(index);
            }
            if (PropertyValidator.isValid(sessionBoardId)) {
                TFSAlmConfigurations configurations = null;
                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    configurations = sessionBoard.getSession().getTfsAlmConfigurations();
                    final List<TFSTeamMapping> teamMappings = configurations.getTeamMappings();
                    if(PropertyValidator.isValid(teamMappings)){
                        int teamMappingsLength = teamMappings.size();
                        for(int i = 0; i < teamMappingsLength; i++){
                            if(teamMappings.get(i).getKendisTeamId().equals(teamId)){
                                teamMappings.remove(i);
                                break;
                            }
                        }
                        if(teamMappings.size() == 0){
                            configurations.setTeamMappings(null);
                        } else{
                            configurations.setTeamMappings(teamMappings);
                        }

                    }
                }
                teamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
                List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
                if (PropertyValidator.isValid(teamContainersToBeDeleted)) {
                    List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
                    if (PropertyValidator.isValid(items)) {
                        for (Item item : items) {
                            List<TeamContainer> deletedTCs = new ArrayList<>();
                            for (TeamContainer tc : item.getTeamContainers()) {
                                TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(lt -> lt.getId().equals(tc.getId())).findAny().orElse(null);
                                if (PropertyValidator.isValid(deletedTC)){
                                    deletedTCs.add(deletedTC);
                                }
                            }
                            item.getTeamContainers().removeAll(deletedTCs);
                        }
                        itemRepository.save(items);
                    }
                    teamContainerRepository.delete(teamContainersToBeDeleted);
                    List<String> teamContainerIds = new ArrayList<>();
                    teamContainersToBeDeleted.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
                    List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds,teamContainerIds);
                    if (PropertyValidator.isValid(itemLinks)) {
                        items = itemRepository.findByItemLinksIn(itemLinks);
                        if (PropertyValidator.isValid(items)) {
                            for (int i = 0; i < items.size(); i++) {
                                List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
                                List<ItemLink> deletedItemLinks = savedItemLinks;
                                for (int j = 0; j < savedItemLinks.size(); j++) {
                                    int tcIndex = j;
                                    ItemLink it  = itemLinks.stream().filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId())).findAny().orElse(null);
                                    if (PropertyValidator.isValid(it)){
                                        deletedItemLinks.remove(j);
                                        // the next link has moved into this index
                                        j--;
                                    }
                                }
                                items.get(i).setItemLinks(deletedItemLinks);
                            }
                            itemRepository.save(items);
                        }
                        KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                    }
                }
                itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard, new Team(teamId));
                sessionBoard.getTeams().remove(new Team(teamId));
                if (PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
                    sessionBoard.setTeamSequence((String[]) ArrayUtils.remove(sessionBoard.getTeamSequence(),ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));
                }
                if (configurations != null) {
                    tfsAlmConfigurationsRepository.save(configurations);
                }
                List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
                for(Risk risk : riskLinkToBeDeleted){
                    boolean found = false;
                    List<BoardTeam> boardTeams = risk.getBoardTeams();
                    if(boardTeams != null){
                        Iterator<BoardTeam> itr = boardTeams.iterator();
                        while (itr.hasNext()) {
                            BoardTeam bT = itr.next();
                            if(bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bT.getTeamId().equalsIgnoreCase(teamId)){
                                itr.remove();
                                found = true;
                            }
                        }
                        if(found){
                            riskRepository.save(risk);
                        }
                    }
                }
                sessionBoardRepository.save(sessionBoard);
                responseJson.put("teamSequence",sessionBoard.getTeamSequence());
            }
            piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(),teamId);

            AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_REMOVED",null);
            auditLogObject.setEventText("Team " + team.getTitle() + " removed");
            auditLogRepository.save(auditLogObject);

            responseJson.put("teamId", teamId);
            responseJson.put("success", true);
            JSONObject pushJson = new JSONObject();
            try {
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                PushSender.sendMsg(pushJson.toString());
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } catch (Exception e) {
            responseJson.put("error", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Save local team description for any team.
     */
    @RequestMapping(value = "/session-board/team-description", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTeamLocalDescription(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            return piService.saveTeamLocalDescription(payload);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get all team local descriptions for a session board.
     */
    @RequestMapping(value = "/session-board/{sessionBoardId}/team-descriptions", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getTeamLocalDescriptions(@PathVariable("sessionBoardId") String sessionBoardId) {
        try {
            return piService.getTeamLocalDescriptions(sessionBoardId);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            final HashMap<String, Object> response = new HashMap<>();
            response.put("teamLocalDescriptions", new HashMap<>());
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        }
    }

    /**
     * Get local description for a specific team.
     */
    @RequestMapping(value = "/session-board/{sessionBoardId}/team-description/{teamId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getTeamLocalDescription(@PathVariable("sessionBoardId") String sessionBoardId,
                                                          @PathVariable("teamId") String teamId) {
        try {
            return piService.getTeamLocalDescription(sessionBoardId, teamId);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            final HashMap<String, Object> response = new HashMap<>();
            response.put("description", "");
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> markIPSprint(@PathVariable("boardId") String boardId, @PathVariable("sprintId") String sprintId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(boardId)) {
            SessionBoard board = customRepository.getSessionBoardbyId(boardId);
            board.getContainers().forEach(container1 -> container1.setIsIPSprint(false));
            containerRepository.save(board.getContainers());
            if (PropertyValidator.isValid(sprintId) && !sprintId.equals("undefined")) {
                Container container = board.getContainers().stream().filter(sprint -> sprint.getId().equals(sprintId)).findAny().orElse(null);
                if (PropertyValidator.isValid(container)) {
                    container.setIsIPSprint(true);
                    containerRepository.save(container);
                }
            }
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    private void updatePiBoardOnSprintDateChange(Session session, SessionBoard sessionBoard){
        if(PropertyValidator.isValid(session.isAutoFillStartEndDate()) && session.isAutoFillStartEndDate() == true) {
            Date smallestDate = null;
            Date largestDate = null;
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                Container sprint = sessionBoard.getContainers().get(i);
                if (PropertyValidator.isValid(sprint.getStartDate())) {
                    if (smallestDate == null) {
                        smallestDate = sprint.getStartDate();
                    } else if (sprint.getStartDate().getTime() < smallestDate.getTime()) {
                        smallestDate = sprint.getStartDate();
                    }
                }
                if (PropertyValidator.isValid(sprint.getEndDate())) {
                    if (largestDate == null) {
                        largestDate = sprint.getEndDate();
                    } else if (sprint.getEndDate().getTime() > largestDate.getTime()) {
                        largestDate = sprint.getEndDate();
                    }
                }
            }
            if (PropertyValidator.isValid(smallestDate)) {
                session.setStartDate(smallestDate);
            }
            if (PropertyValidator.isValid(largestDate)) {
                session.setEndDate(largestDate);
            }
        }
    }

    @RequestMapping("/piboardupdatedate")
    public ResponseEntity<Object> updatePiBoardDate(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String sessionBoardId = (String) payload.get("sessionBoardId");
            Boolean autoFillStartEndDate = (Boolean)payload.get("autoFillStartEndDate");
            Boolean manualUpdate = (Boolean)payload.get("manualUpdate");
            boolean setAutoFil = false;
            if(autoFillStartEndDate != null){
                setAutoFil = true;
            }
            if(manualUpdate == null){
                manualUpdate = false;
            }
            SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
            Session session = sessionBoard.getSession();
            if(setAutoFil)
            session.setAutoFillStartEndDate(autoFillStartEndDate);

            if(autoFillStartEndDate == null){
                autoFillStartEndDate = false;
            }
            updatePiBoardOnSprintDateChange(session, sessionBoard);
            if (manualUpdate) {
                if (payload.containsKey("startDate")) {
                    String startDateStr = (String) payload.get("startDate");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date startDate = dateFormat.parse(startDateStr);
                    session.setStartDate(startDate);
                }

                if (payload.containsKey("endDate")) {
                    String endDateStr = (String) payload.get("endDate");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date endDate = dateFormat.parse(endDateStr);
                    session.setEndDate(endDate);
                }
            }
            sessionRepository.save(session);
            responseJson.put("success", true);
            responseJson.put("session", session);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * this method handles sequence of column of sprint.
     */
    @RequestMapping("/container/savesequence")
    public ResponseEntity<Object> saveContainerSequence(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        String containerId = (String) payload.get("containerId");
        String sequenceStr = (String) payload.get("sequence");
        try {
            double sequence = Double.parseDouble(sequenceStr);
            Container container = containerRepository.findById(containerId);
            if (PropertyValidator.isValid(container)) {
                container.setSequence(sequence);
                responseJson.put("success", true);
                container = (Container) containerRepository.save(container);
                responseJson.put("container", container);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

}
