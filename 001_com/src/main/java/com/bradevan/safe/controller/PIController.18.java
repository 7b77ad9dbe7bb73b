package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.exception.BradevanJiraException;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/pi")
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
	public ResponseEntity<Object> getTFSProjectTeams(@PathVariable("almId") String almAccountId,@PathVariable("pid") String pid) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		responseJson.put("teams", tfsUtils.getProjectTeams(pid, almAccount));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/tfsteamsprints/{almId}/{pid}/{tid}") 
	@ResponseBody
	public ResponseEntity<Object> getTFSProjectTeamSprints(@PathVariable("almId") String almAccountId,
			@PathVariable("pid") String pid,
			@PathVariable("tid") String tid) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("success", true);
			responseJson.put("sprints", tfsUtils.getTeamIterations(pid, tid, almAccount));
			responseJson.put("teamSettingsFieldValues", tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
			responseJson.put("teamSettings", tfsUtils.getTeamSettings(pid, tid, almAccount));
		} catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/tfssprints/{almId}/{pid}") 
	@ResponseBody
	public ResponseEntity<Object> getTFSProjectSprints(@PathVariable("almId") String almAccountId, @PathVariable("pid") String pid) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("success", true);
			responseJson.put("sprints", tfsUtils.getProjectIterations(pid, almAccount));
		} catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/tfsteamareapaths/{almId}/{pid}/{tid}") 
	@ResponseBody
	public ResponseEntity<Object> getTFSProjectTeamAreaPaths(@PathVariable("almId") String almAccountId,
			                       @PathVariable("pid") String pid,
			                       @PathVariable("tid") String tid) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("teamSettings", tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
		} catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/tfsprojectareapaths/{almId}/{pid}") 
	@ResponseBody
	public ResponseEntity<Object> getTFSProjectAreaPaths(@PathVariable("almId") String almAccountId,
			                       @PathVariable("pid") String pid) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			String response = tfsUtils.getProjectAreaNodes(pid, null, almAccount);
			responseJson.put("data", response);
		} catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/linkTFSWithBoard/{sessionId}/{almId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> linkTFSWithBoard(@PathVariable("sessionId") String sessionId, @PathVariable(value="almId") String almId) throws JsonParseException {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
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
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/getTeamMappingData/{almId}/{sessionId}/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getTeamMappingDate(@RequestBody TFSTeamMapping teamMapping, 
																	@PathVariable(value = "almId") String almId,
																	@PathVariable(value = "sessionId") String sessionId,
																	@PathVariable(value = "sessionBoardId") String sessionBoardId) {
		
		Team team = new Team();
		team.setId(teamMapping.getKendisTeamId());
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		List<TFSProject> tfsProjects = tfsProjectRepository.findBySessionId(sessionId);
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		
		responseJson.put("projects", tfsProjects);
		responseJson.put("sprints", tfsUtils.getTeamIterations(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
		responseJson.put("teamSettingsFieldValues", tfsUtils.getTeamSettingsFieldValues(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
		responseJson.put("teamSettings", tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
		SessionBoard sessionBoard = new SessionBoard();
		sessionBoard.setId(sessionBoardId);
		responseJson.put("itemSyncMappers",itemSyncMapperRepository.findByTeamAndSessionBoard(team, sessionBoard));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}
	

	@RequestMapping(value = "/saveTfsTeamSettings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveTfsTeamSettings(@RequestBody  HashMap<String, Object> payload) throws JsonParseException {
		
		Session session = sessionRepository.findOne((String)payload.get("sessionId"));
		String sessionBoardId = (String)payload.get("sessionBoardId");
		SessionBoard sessionBoard = new SessionBoard();
		sessionBoard.setId(sessionBoardId);
		AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_SETTINGS");
		auditLogRepository.save(auditLogObject);
		
		List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
		HashMap<String, ItemSyncMapper> existingItemSyncMappersMap = new HashMap<String, ItemSyncMapper>();
		if (existingItemSyncMappers != null) {
			for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
			    String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
			    existingItemSyncMappersMap.put(key, syncMapper);
			}
		}
		     
		TFSTeamMapping teamMapping = null;
		List<ItemSyncMapper> itemSyncMappers = null;
		
		ObjectMapper mapper = new ObjectMapper();
		String tmJson = (String)payload.get("teamMapping");
		String metaMap = (String)payload.get("metaMap");
		String ismJson = (String)payload.get("itemSyncMappers");
		
		TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
		try {
			
		teamMapping = mapper.readValue(tmJson, TFSTeamMapping.class);
		
		itemSyncMappers = mapper.readValue(ismJson,mapper.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));	
		
		} catch(JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		if (almConfiguration.getTeamMappings() != null) {
			
			for(int i=0;i<almConfiguration.getTeamMappings().size();i++) {
				if(almConfiguration.getTeamMappings().get(i).getKendisTeamId()
																.equals(teamMapping
																		.getKendisTeamId())) {
					almConfiguration.getTeamMappings().remove(i);
					break;
				}
			}
			
		} else {
			almConfiguration.setTeamMappings(new ArrayList<TFSTeamMapping>());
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
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teamMappings", almConfiguration.getTeamMappings());
		JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("isTFS", true);
            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
		}
        

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/bulkSaveTfsTeamSettings", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> bulkSaveTfsTeamSettings(@RequestBody HashMap<String, Object> payload) throws JsonParseException {
		
		String sessionId = (String) payload.get("sessionId");
		String sessionBoardId = (String) payload.get("sessionBoardId");
		String tfsProjectTfsId = (String) payload.get("tfsProjectTfsId");
		HashMap<String,Object> selectedSprintsByKendisSprintId = (HashMap<String, Object>) payload.get("selectedSprintsByKendisSprintId");
		
		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		Session session = sessionBoard.getSession();
		
		ArrayList<Team> teamsToUpdate = new ArrayList<Team>();
		HashMap<String, TFSTeamMapping> teamMappingsByTeamId = new HashMap<String, TFSTeamMapping>();
		
		if(PropertyValidator.isValid(session.getTfsAlmConfigurations()) 
				&& PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
		
			for (TFSTeamMapping tm : session.getTfsAlmConfigurations().getTeamMappings()) {
				
				teamMappingsByTeamId.put(tm.getKendisTeamId(), tm);
				if(tm.getTfsProjectTfsId().equals(tfsProjectTfsId)) {
					Team team = new Team();
					team.setId(tm.getKendisTeamId());
					teamsToUpdate.add(team);
				}
			}
		}
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if (PropertyValidator.isValid(teamsToUpdate)) {
			
			List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoardAndTeamIn(sessionBoard, teamsToUpdate);
			HashMap<String, ItemSyncMapper> itemSyncMappersByKey = new HashMap<String, ItemSyncMapper>();
			for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
				if (PropertyValidator.isValid(syncMapper.getTeam()) && PropertyValidator.isValid(syncMapper.getContainer())) {
				    String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
				    itemSyncMappersByKey.put(key, syncMapper);
				}
			}
				
			List<ItemSyncMapper> syncMappersToSave = new ArrayList<ItemSyncMapper>();
			for (Team team : teamsToUpdate) {
				
				TFSTeamMapping teamMapping = teamMappingsByTeamId.get(team.getId());
					
				if (PropertyValidator.isValid(teamMapping)) {
					
					for (Container sprint : sessionBoard.getContainers()) {
						
						String key = team.getId() + ":" + sprint.getId();
						ItemSyncMapper syncMapper = itemSyncMappersByKey.get(key);
						if (syncMapper == null) {
							syncMapper = new ItemSyncMapper();
							syncMapper.setTeam(team);
							syncMapper.setContainer(sprint);
							syncMapper.setTfsProjectId(teamMapping.getTfsProjectTfsId());
						}
						HashMap<String, String> tfsSprintDetails = (HashMap<String, String>) selectedSprintsByKendisSprintId.get(sprint.getId());
						if(tfsSprintDetails==null){
							syncMapper.setTfsSprint(null);
						}else{
							String sprintId = tfsSprintDetails.get("id");
							String sprintpath = tfsSprintDetails.get("path");
							String sprintname = tfsSprintDetails.get("name");
						
							if(!sprintId.equals("-1")) {
								Sprint tfsSprint = new Sprint();
								tfsSprint.setTfsId(sprintId);
								tfsSprint.setIterationPath(sprintpath);
								tfsSprint.setTitle(sprintname);
								syncMapper.setTfsSprint(tfsSprint);
							}
						}
						
						syncMappersToSave.add(syncMapper);
						
					}
				}
			}
			
			itemSyncMapperRepository.save(syncMappersToSave);
			responseJson.put("syncMappers", syncMappersToSave);
			responseJson.put("success", true);
			
		} else {
			responseJson.put("success", false);
		}
	
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	
	@RequestMapping(value="/resyncTfsTeamSettings/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> resyncTfsTeamSettings(@PathVariable String sessionBoardId) {
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		
		if (almConfiguration.getTeamMappings() != null) {
			
			for(int i=0;i<almConfiguration.getTeamMappings().size();i++) {
				
				TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
				String reponse = tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount);
				
				Map<String, Object> kv = new Gson().fromJson(reponse, Map.class);
				LinkedTreeMap<String, Object> backlogIteration = (LinkedTreeMap<String, Object>) kv.get("backlogIteration");
				if(PropertyValidator.isValid(backlogIteration)) {
					String path = (String) backlogIteration.get("path");
					if(PropertyValidator.isValid(path) && path.length() > 0) {
						teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName()+"\\"+path);
					} else {
						teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName());
					}
				}
			}
		}
		
		tfsAlmConfigurationsRepository.save(almConfiguration);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teamMappings", almConfiguration.getTeamMappings());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/deleteTfsTeamSettings/{sessionBoardId}/{teamId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> deleteTfsTeamSettings(@PathVariable String sessionBoardId, @PathVariable String teamId, @RequestBody HashMap<String, Object> payload) {
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
		
		int teamMappingIndex = -1;
		String metaMap = (String)payload.get("metaMap");
	
		if (almConfiguration.getTeamMappings() != null) {
			for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
				
				if(almConfiguration.getTeamMappings().get(i).getKendisTeamId().equals(teamId)) {
					teamMappingIndex = i;
					break;
				}
			}
		}
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(teamMappingIndex > -1) {
			almConfiguration.getTeamMappings().remove(teamMappingIndex);
			tfsAlmConfigurationsRepository.save(almConfiguration);
			Team _team = new Team();
			_team.setId(teamId);
			SessionBoard _sessionBoard = new SessionBoard();
			_sessionBoard.setId(sessionBoardId);
			itemSyncMapperRepository.deleteBySessionBoardAndTeam(_sessionBoard, _team);

			responseJson.put("success", true);
			responseJson.put("status", "settings removed");
			responseJson.put("teamMappings",almConfiguration.getTeamMappings());
			JSONObject pushJson = new JSONObject();
	        try {
	            pushJson.put("isTFS", true);
	            pushJson.put("metaMap", metaMap);
	            PushSender.sendMsg(pushJson.toString());
	        } catch (JSONException e) {
	            LOGGER.error(StringUtils.getTraceString(e));
			}
		} else {
			responseJson.put("success", false);
			responseJson.put("status", "settings for this team does't exist");
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/getteams")
	public @ResponseBody ResponseEntity<Object> getAllTeams() {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teams", teamRepository.findAll());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
