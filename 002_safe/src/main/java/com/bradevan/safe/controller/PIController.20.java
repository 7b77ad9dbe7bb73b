package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSIterationFilter;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints that handle TFS/ALM team, sprint and area-path settings.
 */
@RequestMapping(value = "/pi")
@RestController
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @RequestMapping(value = "/tfsteam/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeams(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
        responseJson.put("teams", this.tfsUtils.getProjectTeams(pid, almAccount));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsteamsprints/{almId}/{pid}/{tid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeamSprints(@PathVariable("almId") String almAccountId,
                                                            @PathVariable("pid") String pid,
                                                            @PathVariable("tid") String tid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            responseJson.put("success", true);
            responseJson.put("sprints", this.tfsUtils.getTeamIterations(pid, tid, almAccount));
            responseJson.put("teamSettingsFieldValues", this.tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
            responseJson.put("teamSettings", this.tfsUtils.getTeamSettings(pid, tid, almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfssprints/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectSprints(@PathVariable("almId") String almAccountId,
                                                        @PathVariable("pid") String pid,
                                                        @RequestParam(value = "yearsBack", required = false, defaultValue = "3") Integer yearsBack) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            String raw = this.tfsUtils.getProjectIterations(pid, almAccount);
            String filtered = (yearsBack != null && yearsBack > 0)
                    ? TFSIterationFilter.filterByYearsBack(raw, yearsBack)
                    : raw;
            responseJson.put("success", true);
            responseJson.put("sprints", filtered);
            responseJson.put("yearsBack", yearsBack);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsteamareapaths/{almId}/{pid}/{tid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeamAreaPaths(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid,
        @PathVariable("tid") String tid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            responseJson.put("teamSettings", this.tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsprojectareapaths/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectAreaPaths(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            String response = this.tfsUtils.getProjectAreaNodes(pid, null, almAccount);
            responseJson.put("data", response);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/linkTFSWithBoard/{sessionId}/{almId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> linkTFSWithBoard(@PathVariable("sessionId") String sessionId,
        @PathVariable("almId") String almId) throws JsonParseException {
        HashMap<String, Object> responseJson = new HashMap<>();
        Session session = sessionRepository.findOne(sessionId);
        AlmAccount almAccount = new AlmAccount();
        almAccount.setId(almId);
        TFSAlmConfigurations configuration = new TFSAlmConfigurations();
        configuration.setAlmAccount(almAccount);
        configuration = tfsAlmConfigurationsRepository.save(configuration);
        session.setTfsAlmConfigurations(configuration);
        session.setAlmEnabled(true);
        session = sessionRepository.save(session);
        responseJson.put("session", session);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/getTeamMappingData/{almId}/{sessionId}/{sessionBoardId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTeamMappingDate(@RequestBody TFSTeamMapping teamMapping,
        @PathVariable("almId") String almId,
        @PathVariable("sessionId") String sessionId,
        @PathVariable("sessionBoardId") String sessionBoardId) {
        Team team = new Team();
        team.setId(teamMapping.getKendisTeamId());
        HashMap<String, Object> responseJson = new HashMap<>();

        List<TFSProject> tfsProjects = tfsProjectRepository.findBySessionId(sessionId);
        AlmAccount almAccount = almAccountRepository.findOne(almId);
        responseJson.put("projects", tfsProjects);
        responseJson.put("sprints", this.tfsUtils.getTeamIterations(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        responseJson.put("teamSettingsFieldValues", this.tfsUtils.getTeamSettingsFieldValues(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        responseJson.put("teamSettings", this.tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        SessionBoard sessionBoard = new SessionBoard();
        sessionBoard.setId(sessionBoardId);
        responseJson.put("itemSyncMappers", itemSyncMapperRepository.findByTeamAndSessionBoard(team, sessionBoard));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/saveTfsTeamSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTfsTeamSettings(@RequestBody HashMap<String, Object> payload) throws JsonParseException {
        Session session = sessionRepository.findOne((String) payload.get("sessionId"));
        String sessionBoardId = (String) payload.get("sessionBoardId");
        SessionBoard sessionBoard = new SessionBoard();
        sessionBoard.setId(sessionBoardId);

        AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_SETTINGS");

        auditLogRepository.save(auditLogObject);
        List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);

        HashMap<String, ItemSyncMapper> existingItemSyncMappersMap = new HashMap<>();
        if (existingItemSyncMappers != null) {
            for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
                String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
                existingItemSyncMappersMap.put(key, syncMapper);
            }
        }

        TFSTeamMapping teamMapping = null;
        List<ItemSyncMapper> itemSyncMappers = null;
        ObjectMapper mapper = new ObjectMapper();
        String tmJson = (String) payload.get("teamMapping");
        String metaMap =  (String) payload.get("metaMap");
        String ismJson = (String) payload.get("itemSyncMappers");

        TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
        try {
            teamMapping = mapper.readValue(tmJson, TFSTeamMapping.class);
            itemSyncMappers = mapper.readValue(ismJson,
                mapper.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));
        } catch (JsonParseException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonMappingException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                if (almConfiguration.getTeamMappings().get(i).getKendisTeamId().equals(teamMapping.getKendisTeamId())) {
                    almConfiguration.getTeamMappings().remove(i);
                    break;
                }
            }
        } else {
            almConfiguration.setTeamMappings(new ArrayList<>());
        }
        almConfiguration.getTeamMappings().add(teamMapping);

        for (ItemSyncMapper syncMapper : itemSyncMappers) {
            String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
            ItemSyncMapper existingSyncMapper = existingItemSyncMappersMap.get(key);
            if (existingSyncMapper != null) {
                syncMapper.setId(existingSyncMapper.getId());
            }
        }

        itemSyncMapperRepository.save(itemSyncMappers);
        tfsAlmConfigurationsRepository.save(almConfiguration);
        teamMapping.setItemSyncMappers(itemSyncMappers);
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teamMappings", almConfiguration.getTeamMappings());
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("isTFS", true);
            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());
        }catch (JSONException e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Bulk saves TFS Team Settings.
     * For every team mapped to the given TFS project, creates or updates the ItemSyncMappers
     * of each container on the board with the TFS sprints selected for it.
     * Existing ItemSyncMappers are reused.
     */
    @RequestMapping(value = "/bulkSaveTfsTeamSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> bulkSaveTfsTeamSettings(@RequestBody HashMap<String, Object> payload) throws JsonParseException {
        String sessionId = (String) payload.get("sessionId");
        String sessionBoardId = (String) payload.get("sessionBoardId");
        String tfsProjectTfsId = (String) payload.get("tfsProjectTfsId");
        HashMap<String, Object> selectedSprintsByKendisSprintId = (HashMap) payload.get("selectedSprintsByKendisSprintId");

        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
        Session session = sessionBoard.getSession();
        ArrayList<Team> teamsToUpdate = new ArrayList<>();
        // Key: Teams Kendis ID, Value: Team Mapping for that Kendis Team ID.
        HashMap<String, TFSTeamMapping> teamMappingsByTeamId = new HashMap<>();
        // Check if this session has any set team mappings.
        if (PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
            // Loop through the team mappings and pick the ones that belong to the given TFS project.
            for (TFSTeamMapping tm : session.getTfsAlmConfigurations().getTeamMappings()) {
                teamMappingsByTeamId.put(tm.getKendisTeamId(), tm);
                if (tm.getTfsProjectTfsId().equals(tfsProjectTfsId)) {
                    Team team = new Team();
                    team.setId(tm.getKendisTeamId());
                    // We add the team to the teamsToUpdate ArrayList.
                    teamsToUpdate.add(team);
                }
            }
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(teamsToUpdate)) {
            // Now that we have found teams, which match the project id passed in our payload,
            // We can now try to find all the pre-existing ItemSyncMappers for these teams.
            List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoardAndTeamIn(sessionBoard, teamsToUpdate);

            // Now we create a new map specifically for the existing ItemSyncMappers
            HashMap<String, ItemSyncMapper> itemSyncMappersByKey = new HashMap<>();
            // loop through the existing ItemSyncMappers and populate the values in the map.
            for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
                // To avoid NPE, We try to build the key only if the Team and Container are valid.
                if(PropertyValidator.isValid(syncMapper.getTeam()) && PropertyValidator.isValid(syncMapper.getContainer())) {
                    String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
                    itemSyncMappersByKey.put(key, syncMapper);
                }
            }

            // The ItemSyncMappers to save.
            List<ItemSyncMapper> syncMappersToSave = new ArrayList<>();
            // Next we run through the teams, which matched the project ID above.
            for(Team team: teamsToUpdate) {
                // Get the team mapping for the team.
                TFSTeamMapping teamMapping = teamMappingsByTeamId.get(team.getId());
                if (PropertyValidator.isValid(teamMapping)) {
                    // Run through the containers.
                    for(Container sprint: sessionBoard.getContainers()) {
                        // Build the key to search for the ItemSyncMapper.
                        String key = team.getId() + ":" + sprint.getId();
                        ItemSyncMapper syncMapper = itemSyncMappersByKey.get(key);
                        // If we don't have an existing ItemSyncMapper, then we create a new one.
                        if(syncMapper == null) {
                            syncMapper = new ItemSyncMapper();
                            syncMapper.setTeam(team);
                            syncMapper.setContainer(sprint);
                            syncMapper.setTfsProjectId(teamMapping.getTfsProjectTfsId());
                        }

                        // Look up the TFS sprint selected for this container.
                        // There could be a situation where there is no TFS sprint mapped to a Kendis iteration.
                        // In a situation like this it might not exist in our map.
                        HashMap<String, String> tfsSprintDetails = (HashMap)selectedSprintsByKendisSprintId.get(sprint.getId());

                        if (tfsSprintDetails == null) {
                            // If there was no TFS sprint mapped to a Kendis Sprint ID then we have to nullify the value.
                            syncMapper.setTfsSprint(null);
                        } else {
                            String sprintId = tfsSprintDetails.get("id");
                            String sprintpath = tfsSprintDetails.get("path");
                            String sprintname = tfsSprintDetails.get("name");
                            // A sprint with the special ID -1 leaves the mapped TFS sprint unchanged.
                            if(!sprintId.equals("-1")) {
                                Sprint tfsSprint = new Sprint();
                                tfsSprint.setTfsId(sprintId);
                                tfsSprint.setIterationPath(sprintpath);
                                tfsSprint.setTitle(sprintname);
                                syncMapper.setTfsSprint(tfsSprint);
                            }
                        }
                        // Finally we add the ItemSyncMapper to our list of items we need to save
                        syncMappersToSave.add(syncMapper);
                    }
                }
            }

            // Save the list of Item Sync Mappers.
            itemSyncMapperRepository.save(syncMappersToSave);
            // Now we send out this list of sync mappers.
            responseJson.put("syncMappers", syncMappersToSave);
            // Success is set to true.
            responseJson.put("success", true);
        } else {
            // No teams are mapped to this project, so we send back a failed state.
            responseJson.put("success", false);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }


    @RequestMapping(value = "/resyncTfsTeamSettings/{sessionBoardId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> resyncTfsTeamSettings(@PathVariable String sessionBoardId) {
        String path;

        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
        TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
        AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
                String reponse = this.tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount);
                Map<String, Object> kv = new Gson().fromJson(reponse, Map.class);
                LinkedTreeMap<String, Object> backlogIteration = (LinkedTreeMap<String, Object>) kv.get("backlogIteration");
                if (PropertyValidator.isValid(backlogIteration)) {
                    path = (String) backlogIteration.get("path");
                    if (PropertyValidator.isValid(path) && path.length() > 0) {
                        teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName() + "\\" + path);
                    } else {
                        teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName());
                    }
                }
            }
        }
        tfsAlmConfigurationsRepository.save(almConfiguration);
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teamMappings", almConfiguration.getTeamMappings());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/deleteTfsTeamSettings/{sessionBoardId}/{teamId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteTfsTeamSettings(@PathVariable String sessionBoardId, @PathVariable String teamId, @RequestBody HashMap<String, Object> payload) {
        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
        TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
        int teamMappingIndex = -1;
        String metaMap =  (String) payload.get("metaMap");
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                if (almConfiguration.getTeamMappings().get(i).getKendisTeamId().equals(teamId)) {
                    teamMappingIndex = i;
                    break;
                }
            }
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        if (teamMappingIndex > -1) {
            almConfiguration.getTeamMappings().remove(teamMappingIndex);
            tfsAlmConfigurationsRepository.save(almConfiguration);

            // Now we try and delete all the item sync mappers, specifically for the Tfs team Settings which we want to delete.
            Team _team = new Team();
            _team.setId(teamId);
            SessionBoard _sessionBoard = new SessionBoard();
            _sessionBoard.setId(sessionBoardId);
            itemSyncMapperRepository.deleteBySessionBoardAndTeam(_sessionBoard, _team);
            responseJson.put("success", true);
            responseJson.put("status", "settings removed");
            responseJson.put("teamMappings", almConfiguration.getTeamMappings());
            JSONObject pushJson = new JSONObject();
            try {
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                PushSender.sendMsg(pushJson.toString());
            }catch (JSONException e){
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } else {
            responseJson.put("success", false);
            responseJson.put("status", "settings for this team does't exist");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/getteams")
    @ResponseBody
    public ResponseEntity<Object> getAllTeams() {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teams", teamRepository.findAll());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }
}
