package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ExternalLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ExternalLinksRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	@Autowired
	private PiJourneyService piJourneyService;
	@Autowired
	private AuditLogRepository auditLogRepository;
	@Autowired
	private LocalMailSender localMailSender;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
    private CompanyRepository companyRepository;
    
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;
	
	@Autowired
	private CustomRepositoryImpl<Object> customRepositoryImpl;
	
	@Autowired
	private CustomRepository<Object> customRepository;
	
	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;
	
	@Autowired
	private ExternalLinksRepository externalLinksRepository;
	
	@SuppressWarnings("unchecked")
    @RequestMapping("/itemsByIds")
    @ResponseBody
    public ResponseEntity<Object> retrieveItemsByIds(@RequestBody Map<String, List<String>> param){
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try{
			
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
			
			if(PropertyValidator.isValid(param.get("types"))) {
				query.addCriteria(Criteria.where("type").in(param.get("types")));
			}
			
			if(PropertyValidator.isValid(param.get("boardIds"))) {
				query.addCriteria(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(param.get("boardIds"))));
			}
			
			// match by item id, parent id, or issue key (Jira or TFS)
			Criteria criteria = new Criteria();
			criteria.orOperator(
					Criteria.where("_id").in(KendisUtils.getListAsObjectIds(param.get("itemIds"))), 
					Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(param.get("parentIds"))),
					Criteria.where("jiraKey").in(param.get("keys")),
					Criteria.where("tfsId").in(param.get("keys"))
			);
			
			query.addCriteria(Criteria.where("archive").ne(true));
			
			query.addCriteria(criteria);
			
			Collection items = mongoTemplate.find(query, Item.class);
			responseJson.put("items", items);
		}catch(Exception e){
			String err = StringUtils.getTraceString(e);
			LOGGER.error("retrieveItemsByIds", err);
			return new ResponseEntity(err, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);		
	}
	
	
	public void startCommitedLoadAfterDelay(final SessionBoard sessionBoard, final long delayTime) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND,  0);
		
		Date time = calendar.getTime();
		Date now = new Date();
		
		Long delay = time.getTime() - now.getTime() ;
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			  @Override
			  public void run() {
			    List<Team> teams = sessionBoard.getTeams();
			    List<Container> sprints = sessionBoard.getContainers();
			    List<String> tids = new ArrayList<>();
			    List<String> sids = new ArrayList<>();
			    
			    for(Team team : teams) {
			    	tids.add(team.getId());
			    }
			    
			    for(Container sprint : sprints) {
			    	sids.add(sprint.getId());
			    }

			      HashMap<String, Object> request = new HashMap<>();
			      request.put("boardId", sessionBoard.getId());
			      request.put("teamIds", tids);
			      request.put("containerIds", sids);
			      startCommitedLoad(request);
			  }
			}, delay);
	}
	
	
	@RequestMapping(value="/check-sprint-dates",method = RequestMethod.GET)
    @SchedLock(name = "processStartEndSprint")
	@Scheduled(fixedRate=300_000)
	public void processStartEndSprint() {
		try {
		
			List<State> states = new ArrayList<State>() {{ add(new State("")); }};
			
			customRepositoryImpl.autoStartEndSprint(null,states,null,null, false);
			customRepositoryImpl.autoStartEndSprint(null,states,null,null, true);
			
		}catch(Exception e) {
			LOGGER.debug(StringUtils.getTraceString(e));
		}
	}

	@SuppressWarnings("unchecked")
	@ResponseBody
	private ResponseEntity<Object> runCommitedLoad(final HashMap<String, Object> request) {
		
		try {
			LOGGER.debug("..... start-end Sprint ..... controller.....");
			Map<String,Object> metaMap = null;
			
			Map<String,Object> mapBidByTidSid = new HashMap<String, Object>();
			String bid = (String)request.get("boardId");
			List<String> tids = (List<String>)request.get("teamIds");
			List<String> sids = (List<String>)request.get("containerIds");
			String syncId = (String)request.get("syncId");
			Boolean isSpillOver =  Boolean.TRUE.equals(request.get("spill")) ? true : false;
			
			User user = UserContextUtil.getUserContext().getLoggedInUser();
			
			SessionBoard board = sessionBoardRepository.findBoardById(bid);
			mapBidByTidSid.put("debug", request.get("debug"));
			mapBidByTidSid.put("end_action", request.get("end_action"));
			
			KendisUtils.putStartEndSprintParam(mapBidByTidSid, board, tids, sids);
			
			return new ResponseEntity<Object>(
					customRepositoryImpl.saveSpillOverOver(
						user.getUserName(), mapBidByTidSid, tids, sids, metaMap,
						syncId, isSpillOver,null,null, true),
					HttpStatus.OK);
			
		}
		catch(Exception e){
			String exp = StringUtils.getTraceString(e);
			LOGGER.error("/save/commitedLoad...... : " + exp);
			return new ResponseEntity<Object>(exp, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value="/save/commitedLoad")
	@ResponseBody
	public ResponseEntity<Object> startCommitedLoad(@RequestBody final HashMap<String, Object> request) {
		if(request.get("thread") == null) {
			return runCommitedLoad(request);
		} else {
			// run in the background and store the result for polling
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResponseEntity<Object> response =  runCommitedLoad(request);
					PushResponse pr = new PushResponse();
					pr.setRequestId((String) request.get("polling"));
					pr.setResponseCompleted(true);
					pr.setFileReferenceKey(UUID.randomUUID().toString());
					MongoSyncUtils.storeData(pr.getFileReferenceKey(),new Gson().toJson(response.getBody()), mongoConfig);
					pr.setContentType("JSON");
					pushResponseRepository.save(pr);
				}
			}).start();
			return null;
		}
	}
	
	private Boolean persistPiTeamCapacity(String sessionId, String sessionBoardId, TeamSprintVelocity teamSprintVelocity) {
	    try {
	        if(PropertyValidator.isValid(teamSprintVelocity) && PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(sessionBoardId)) {
	            HashMap<String,Object> responseJson = piJourneyService.getPiJourneyData(sessionId, sessionBoardId);
	            if(responseJson != null) {
	                PiJourney piJourney = (PiJourney) responseJson.get("journey");
	                
	                Team queryTeam = new Team();
	                queryTeam.setId(teamSprintVelocity.getTeamId());
	                PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionIdAndTeam(piJourney.getId(), sessionId, queryTeam);
	                
	                if(piTeamCapacity.getShowTeamLevelCapacity() == false) {
	                    return false;
	                }
	                
	                if(piTeamCapacity != null && piTeamCapacity.getTeamCapacity() != null) {
	                    for(PiContainerCapacity piContainerCapacity : piTeamCapacity.getTeamCapacity()) {
	                        if(Objects.equals(piContainerCapacity.getContainerId(), teamSprintVelocity.getSprintId())) {
	                            piContainerCapacity.setCapacity((float)teamSprintVelocity.getVelocity().doubleValue());
	                            break;
	                        }
	                    }
	                    piTeamCapacityRepository.save(piTeamCapacity);
	                }
	            }
	        }
	        return true;
	    }catch(Exception ex) {
	        LOGGER.error(StringUtils.getTraceString(ex));
	        return false;
	    }
	}
	
	@RequestMapping(value= "/save/velocity")
	@ResponseBody
	public ResponseEntity<Object> saveVelocity(@RequestBody TeamSprintVelocity teamSprintVelocity){
		
		String syncId = teamSprintVelocity.getMetaMap();
		
		if(PropertyValidator.isValid(teamSprintVelocity) && PropertyValidator.isValid(teamSprintVelocity.getId())) {
			TeamSprintVelocity tsv = teamSprintVelocityRepository.findOne(teamSprintVelocity.getId());
			if(PropertyValidator.isValid(tsv)) {
				if(PropertyValidator.isValid(teamSprintVelocity.getVelocity())) {
					tsv.setVelocity(teamSprintVelocity.getVelocity());
				}
				if(PropertyValidator.isValid(teamSprintVelocity.getCommitedLoad())) {
					tsv.setCommitedLoad(teamSprintVelocity.getCommitedLoad());
				}
				teamSprintVelocity = tsv;
			}
		}
		
		TeamSprintVelocity tsv = teamSprintVelocityRepository.save(teamSprintVelocity);
		
		JSONObject pushJson = new JSONObject();
		
		try {
			
			Map<String,Object> metaMap=new HashMap<>();
			
			Gson gson = new Gson();
			pushJson.put("type", "Board");
			metaMap.put("event","Velocity");
			metaMap.put("type","Board");			
			metaMap.put("boardId",tsv.getSessionBoardId());
			metaMap.put("syncId", syncId);
			pushJson.put("metaMap", gson.toJson(metaMap));
			
			pushJson.put("velocities", "["+gson.toJson(tsv,TeamSprintVelocity.class)+"]");
			PushSender.sendMsg(pushJson.toString());
			
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		responseJson.put("velocity", tsv);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value= "/spillOver")
	public  ResponseEntity<Object> saveSpillOver(@RequestBody Map<String, AuditLog> auditMap){
		
		try {
			if(PropertyValidator.isValid(auditMap)) {
				List<AuditLog> logs = auditLogRepository.findByIdIn(auditMap.keySet());
				
				for(AuditLog log : logs) {
					log.setAuditData(auditMap.get(log.getId()).getAuditData());
				}
				logs = auditLogRepository.save(logs);
			}
			return new ResponseEntity<>(auditMap,HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e), "spillOver failed with exeption");
			return new ResponseEntity<>(e,HttpStatus.BAD_REQUEST);
		}
		
	}
	
	
	@RequestMapping(value="/session-timezone")
	public ResponseEntity<Object> saveSessionTimeZone(@RequestBody SessionBoard sessionBoard){
        HashMap<String, Object> responseJson = new HashMap<>();
		try {
			boolean timeChanegd = false;
			SessionBoard saved = sessionBoardRepository.findById(sessionBoard.getId());
			
			if(sessionBoard.getTzEnabled() != null) {
				saved.setTzEnabled(sessionBoard.getTzEnabled()); 
			}
			
			if(sessionBoard.getTzSite() != null) {
				saved.setTzSite(sessionBoard.getTzSite());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzStartTime() != null) {
				saved.setTzStartTime(sessionBoard.getTzStartTime());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzEndTime() != null) {
				saved.setTzEndTime(sessionBoard.getTzEndTime());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzStartTimeDiff() != null) {
				saved.setTzStartTimeDiff(sessionBoard.getTzStartTimeDiff());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzEndTimeDiff() != null) {
				saved.setTzEndTimeDiff(sessionBoard.getTzEndTimeDiff());
				timeChanegd = true;
			}
			
			if(saved.getTzStartTime() == null)
				saved.setTzStartTime("18:15");
			
			if(saved.getTzEndTime() == null)
				saved.setTzEndTime("18:00");
			
			String zoneId = sessionBoard.getLocalZone();
			
			SessionBoard board = sessionBoardRepository.save(saved);
			
			List<Container> sprints = board.calcSchedulerTime(zoneId, board.getContainers());
			if(PropertyValidator.isValid(sprints)) {
				containerRepository.save(sprints);
			}
			responseJson.put("success", true);
			responseJson.put("sessionBoard", saved);
			
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/session-sprintReport")
	public ResponseEntity<Object> save(@RequestBody String requestJson) {

		if(PropertyValidator.isValid(requestJson)) {
			Gson g = new Gson();
			TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>() {};
			HashMap<String,Object> reqbody = g.fromJson(requestJson, T.getType());
			String boardId = (String)reqbody.get("sessionBoardId"); 
			String scheduleType = (String)reqbody.get("scheduleType");
			List selectedUsers = (List) reqbody.get("selectedUsers");
			
			SessionBoard saved = sessionBoardRepository.findById(boardId);
			if(PropertyValidator.isValid(scheduleType)) {
				saved.setScheduleType(scheduleType);
			}
			
			if(PropertyValidator.isValid(selectedUsers)) {
				saved.setUserListForSprintReportEmail(selectedUsers);
			}
			sessionBoardRepository.save(saved);
		}
		return null;
	}
	
	@RequestMapping(value = "/download-pdf/{param}")
	public ResponseEntity<ByteArrayResource> downloadPDF(@PathVariable(value = "param", required=false)String param){
		
			try {
				param = EncDecUtility.decryptSimple(param);
				Gson gson = new Gson();
				Map	map = gson.fromJson(param, Map.class);
					
				String uuId = (String) map.get("_uuId");
				String b64Image = MongoSyncUtils.retrieveData(uuId, mongoConfig);
				
				HashMap<String,Object> dataMap = new HashMap<>();
				dataMap.put("imgData", b64Image);
				
				String downloadName = "report";
				String fileLoc = localMailSender.generatePDFWithImage("share_PDF_template", dataMap, downloadName);
				
				downloadName = downloadName + ".pdf";
				File responsefile = new File(fileLoc);
				Path path = Paths.get(fileLoc);
			    ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

			    HttpHeaders headers = new HttpHeaders();
			    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			    headers.add("Pragma", "no-cache");
			    headers.add("Expires", "0");
			    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + downloadName + "\"");

			    return ResponseEntity.ok()
			            .headers(headers)
			            .contentLength(responsefile.length())
			            .contentType(MediaType.parseMediaType("application/octet-stream"))
			            .body(resource);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
	}
	
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/externalLinks", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> externalLinks(){
		
		HashMap<String, Object> response = new HashMap<>();
		
		try {
			List<ExternalLinks> externalLinks = new ArrayList<>();
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp =  companyRepository.findById(cid);
			externalLinks = externalLinksRepository.findByTenant(comp.getTenant());
			response.put("externalLinks", externalLinks);
		}catch(Exception e) {
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@SuppressWarnings("unchecked")
  	@RequestMapping(value = "/saveExternalLink", method = RequestMethod.POST)
	public ResponseEntity<Object> saveExternalLink(@RequestBody ExternalLinks externalLink) {
	
       HashMap<String, Object> response = new HashMap<>();
		
		try {
			externalLinksRepository.save(externalLink);
			
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp =  companyRepository.findById(cid);
			
			if(comp.getCustomization().getExternalLinksPresent() != null) {
				
				if(comp.getCustomization().getExternalLinksPresent() == false) 
					customRepository.updateExternalLinksPresent("customization.externalLinksPresent",true);
			}else {
				customRepository.updateExternalLinksPresent("customization.externalLinksPresent",true);
			}
			
			
			response.put("externalLink", externalLink);
		}catch(Exception e) {
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/remove/externalLink",method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeExternalLink(@RequestBody ExternalLinks externalLink){
		
		HashMap<String, Object> response = new HashMap<>();
		
		try {
			if ( PropertyValidator.isValid(externalLink) )
				externalLinksRepository.delete(externalLink.getId());
			
			if(externalLinksRepository.findOne(UserContextUtil.getUserContext().getCurrentCompany().getTenant()) == null) {
				customRepository.updateExternalLinksPresent("customization.externalLinksPresent",false);
			}
			
			response.put("success", true);
			response.put("id", externalLink.getId());
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
}
