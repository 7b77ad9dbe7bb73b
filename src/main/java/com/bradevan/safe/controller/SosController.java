/*
 * Serves the /sos endpoints that configure, open, lock and close scrum-of-scrums meetings for a
 * session, and runs a five-minute scheduled job that closes due meetings and mails reminders.
 * Handlers load ScrumOfScrums, Scrum, BaseItem or BaseItemLink records, apply the request, save,
 * and broadcast a push map built from metaMap (a Gson string with event and syncId), push "Self",
 * action and data, serialized with Jackson. Closing through markComplete, or advancing through
 * loadNewScrumOfScrums, builds the next occurrence with nextSoS and lets moveImpediments copy open
 * item links onto it. Linked work items are resolved by filterExternalItems and
 * setActiveBoardItems from the sessions' active boards.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.Scrum;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.persistence.repository.ScrumRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ChangeLogSyncService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.StatsService;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Apart from injected collaborators, the executor is the only field, so every handler keeps its
 * working data in locals and requests share nothing else in this class.
 */
@RequestMapping("/sos")
@Controller
public class SosController {
	
	/**
	 * ScrumOfScrums and endedSoS are used through name(): the first as the push event string, the
	 * second as the scheduled push action and as the load-active response flag.
	 */
	public static enum sosEnums {
		endedSoS,
		ScrumOfScrums,
		notesChanged
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SosController.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ScrumOfScrumsRepository sosRepository;

	@Autowired
	private ScrumRepository scrumRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

    @Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private LocalMailSender localMailSender;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
    private UserRepository userRepository;

    @Autowired
	private ItemLogRepository itemLogRepository;

    @Autowired
    private ExternalEntitiesService externalEntitiesService;

    @Autowired
    private AuditLogRepository auditLogRepository;

	@Autowired
	private PiJourneyRepository piJourneyRepository;

	@Autowired
	private PiProgramRoleRepository piProgramRoleRepository;

	@Autowired
	private PiSiteRepository piSiteRepository;

	@Autowired
	private NotificationService notificationService;

	/**
	 * Passed to MongoSyncUtils whenever analytics snapshots are stored or read back by key.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private StatsService statsService;

	@Autowired
	private ObjectiveService objectiveService;

	@Autowired
	private ChangeLogSyncService changeLogService;

	/**
	 * A fixed pool of five threads, shared by all requests, for the change-log updates that
	 * updateBaseItemLink submits. It is stopped by shutdownExecutorAfterCompletion.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);


	/**
	 * Runs every 300000 ms, that is five minutes, and each stage handles a window of the same
	 * width, [now, now + 300000), so runs that start on time cover the timeline without overlap.
	 * Due meetings are closed first, then reminders falling in the window are mailed. Any
	 * exception outside the per-reminder catch is logged and rethrown, which ends the run.
	 */
	@Scheduled(fixedRate=300000)
	@SchedLock(name = "processSOS")
	public void processSOS() {
		try {
			// now is captured once so that both stages use the same window.
			Date now = new Date();
			long dateInMillis = now.getTime();

			// One metaMap, event ScrumOfScrums with action endedSoS, is built per run and attached
			// to every meeting this run closes.
			Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();

			HashMap<String, String> pushJson = new HashMap<String, String>();
			pushJson.put("event", sosEnums.ScrumOfScrums.name());
			pushJson.put("action", sosEnums.endedSoS.name());
			String metaMap = gson.toJson(pushJson);

			gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
			.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();


			// SoS processing
			Query query = new Query();
			// The orOperator wraps a single condition, so the match is just closeDateMillis >= now
			// and < now + 300000. Example: with now = 1000000, a meeting closing at 1200000
			// matches, while one closing at 1300000 falls outside the upper bound and is left to a
			// later run.
			Criteria criteria = new Criteria().orOperator(
				Criteria.where("closeDateMillis").gte(dateInMillis)
					.andOperator(
						Criteria.where("closeDateMillis").lt(dateInMillis + 300000)
						)
				);
			// Meetings that already ended or are locked are skipped, so a locked meeting is not
			// closed by this job.
			query.addCriteria(Criteria.where("endedOn").is(null));
			query.addCriteria(Criteria.where("lockedOn").is(null));
			query.addCriteria(criteria);

			List<ScrumOfScrums> sosList = mongoTemplate.find(query, ScrumOfScrums.class);
	
			if (PropertyValidator.isValid(sosList)) {
				List<ScrumOfScrums> sosToSave = new ArrayList<>();
				for (ScrumOfScrums sos : sosList) {
					sos.setMetaMap(metaMap);
					// Ending copies the planned endDate into endedOn rather than the current time.
					// Once set, the record no longer matches the endedOn-null filter of either
					// stage.
					sos.setEndedOn(sos.getEndDate());
	
					// When reminderMinutes is set and a future occurrence exists, the reminder
					// time is that occurrence's start plus timeDiff minus the lead time. Example:
					// next start 36000000 ms, timeDiff 0, reminderMinutes 15 gives 36000000 -
					// 900000 = 35100000. updated is cleared here; update-sosMeta, updateScrumNotes
					// and markComplete set it true.
					if (PropertyValidator.isValid(sos.getReminderMinutes())) {
						int next = sos.findIndexOfNextStart();
						if (next > -1) {
							// Schedule the reminder for the next occurrence
							sos.setUpdated(false);
							sos.setReminderMillis(sos.getFurtureSosList().get(next).getStartDate().getTime() + sos.getTimeDiff() - TimeUnit.MINUTES.toMillis(sos.getReminderMinutes()));
						}
					}
					sosToSave.add(sos);
				}
				// All meetings closed in this run are saved in one call after the loop.
				sosRepository.save(sosToSave);
			}
	
	
			// Send reminder emails
			query = new Query();
			// Same five-minute window as the closing stage, applied to reminderMillis.
			criteria = new Criteria().orOperator(
				Criteria.where("reminderMillis").gte(dateInMillis)
					.andOperator(
						Criteria.where("reminderMillis").lt(dateInMillis + 300000)
						)
				);
			query.addCriteria(Criteria.where("endedOn").is(null));
			query.addCriteria(criteria);
			// ne(true) also matches records where reminderSent is false or missing.
			query.addCriteria(Criteria.where("reminderSent").ne(true));
	
			sosList = mongoTemplate.find(query, ScrumOfScrums.class);
			if (PropertyValidator.isValid(sosList)) {
				for (ScrumOfScrums sos : sosList) {
					try {
						// Each meeting has its own try, so one failing send does not stop the
						// others. When sending throws, updateSosReminderSent is not reached and
						// the record stays unmarked.
						sendTeamSpecificReminderEmails(sos);
						
						customRepository.updateSosReminderSent(sos.getId()); // Mark reminder as sent
						LOGGER.debug("Processed reminder emails for SOS: {}", sos.getId());
					} catch (Exception e) {
						LOGGER.error("Error sending reminder emails for SOS {}: {}", 
							sos != null ? sos.getId() : "unknown", StringUtils.getTraceString(e));
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Rethrown after logging, so the scheduler sees the failure of the run.
			throw e;
		}
	}
	
	/**
	 * Sends one reminder per scrum whose remainderList, the reminder kinds still pending, is
	 * non-empty, and leaves composing the mail to sendScrumSpecificReminderEmail. updateScrumNotes
	 * removes Highlights from that list, so a scrum whose pending kinds are all cleared gets no
	 * mail. Errors are logged with the meeting id and rethrown; processSOS catches them per
	 * meeting.
	 */
	public void sendTeamSpecificReminderEmails(ScrumOfScrums sos) {
		try {
			if (PropertyValidator.isValid(sos) && 
				PropertyValidator.isValid(sos.getScrums())) {	
				
				for(Scrum scrum : sos.getScrums()) {
					if(PropertyValidator.isValid(scrum.getRemainderList()) && scrum.getRemainderList().size() > 0) {
						externalEntitiesService.sendScrumSpecificReminderEmail(sos, scrum);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error in sendTeamSpecificReminderEmails for SOS {}: {}", 
				sos != null ? sos.getId() : "unknown", StringUtils.getTraceString(e));
			throw e;
		}
	}

	/**
	 * Returns every ScrumOfScrums stored for the sessionId in the body under sosList, ended or
	 * not. A failure gives 400 with a null body.
	 */
	@RequestMapping(value = "/active-sos-list", method = RequestMethod.POST)
	public ResponseEntity<Object> fetchActiveScrumOfScrumsList(@RequestBody HashMap<String, Object> requestBody) {
		HashMap responseJson = new HashMap<String, Object>();
		try {
			String sessionId = (String) requestBody.get("sessionId");
	
			List<ScrumOfScrums> activeSosList = sosRepository.findBySessionId(sessionId);
	
			responseJson.put("sosList", activeSosList);
			return new ResponseEntity(responseJson, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
	}

	/**
	 * When an id is given, sends that meeting's reminder email at once. Then the whole processSOS
	 * runs inside this request thread, so the caller waits for both of its stages. An exception
	 * from any step returns 400 with the exception under the error key.
	 */
	@RequestMapping(value = "/check-active", method = RequestMethod.POST)
	public ResponseEntity<Object> checkActiveScrumOfScrums(@RequestBody HashMap<String, Object> requestBody) {
		HashMap responseJson = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(requestBody.get("id"))) {
				ScrumOfScrums sos = sosRepository.findOne((String) requestBody.get("id"));
				externalEntitiesService.sendSOSReminderEmail(sos);
			}
			processSOS();
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Picks the meeting a board should show, plus the time-zone list. month_code and day_code
	 * carry the same numbers as the Month and Week entries of RANGE_CODES.
	 */
	@RequestMapping(value = "/load-active", method = RequestMethod.POST)
	public ResponseEntity<Object> activeScrumOfScrums(@RequestBody HashMap<String, Object> requestBody) {
	HashMap<String, Object> responseJson = new HashMap();
	List<HashMap<String, Object>> timeZoneList = new ArrayList();
	try {
		responseJson.put("SERVE_TIME_ZONE", AlmUtils.getServerTimeZone());
		responseJson.put("month_code", 2);
		responseJson.put("day_code", 6);
		
		String sosDate = (String) requestBody.get("sosDate");
		ScrumOfScrums activeScurm = null;
		List<ScrumOfScrums> sosList = new ArrayList();
		String sessionId = "";
		Map<String, Object> rangeCodes = new HashMap();
		rangeCodes.put("Week", 6);
		rangeCodes.put("Month", 2);
		responseJson.put("RANGE_CODES", rangeCodes);
		if (!PropertyValidator.isValid(requestBody.get("sessionId"))) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		} 
		sessionId = (String) requestBody.get("sessionId");
		// With sosDate, every meeting of the session is a candidate; without it, only those whose
		// endedOn field does not exist.
		if (sosDate != null) {
			sosList = sosRepository.findBySessionId(sessionId);
		} else {
			sosList = sosRepository.findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(sessionId, false);
		}
		
		timeZoneList = externalEntitiesService.getTimeZoneList();
		if (PropertyValidator.isValid(timeZoneList)) 
			responseJson.put("timeZoneList", timeZoneList);
		
		// If there is no candidate, falls back to ended meetings, newest endedOn first, and sets
		// endedSoS true. When even that list is empty, the endedSoS key is left out and no sos is
		// returned.
		if (!PropertyValidator.isValid(sosList)) {
			sosList = sosRepository.findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(sessionId, true);
			if (PropertyValidator.isValid(sosList)) {
				responseJson.put(sosEnums.endedSoS.name(), true);
			}
		} else {
			responseJson.put(sosEnums.endedSoS.name(), false);
		}
		if (PropertyValidator.isValid(sosList)) {
			if(sosDate != null){
				DateFormat todayDateFormat = new SimpleDateFormat("d-MMM-yyyy");
		        Calendar cal = Calendar.getInstance();
		        // dt is the server's current wall-clock time. zone1 places it in the server zone
		        // and zone2 places the same wall time in the meeting's zone, so diff = zone1 -
		        // zone2 is how far the meeting zone runs ahead of the server.
		        LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
		        ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());
		        for(ScrumOfScrums sos : sosList){
					ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
					// Example: server at UTC and meeting zone at UTC+5. zone2 is five hours
					// earlier as an instant, so diff = +18000000 ms. A start at 22:00 server time
					// plus diff formats as the following day, because SimpleDateFormat uses the
					// JVM default zone.
					long diff = Duration.between(zone2, zone1).toMillis();
					// The start day, shifted into the meeting zone and formatted as d-MMM-yyyy,
					// must equal sosDate. The first match wins. A null or unknown timeZoneName
					// makes ZoneId.of throw, which ends in the 400 branch.
					if((todayDateFormat.format(sos.getStartDateMillis()+diff)).equals(sosDate) && activeScurm == null){
		                activeScurm = sos;
		            }
				}
			}
			// Without a date match, or without sosDate, the first candidate is used; for the ended
			// fallback, that is the most recently ended meeting.
			if (activeScurm == null){
				activeScurm = sosList.get(0);
			}
			responseJson.put("sos", activeScurm);
		} 
	} catch (Exception e) {
		responseJson.put("kendisError", e);
		LOGGER.error(StringUtils.getTraceString(e));
		return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
	} 
	return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the Impediment, ActionPoint and Severity workflows. For a type with none stored, the
	 * default from createDefaultWorkflow is returned in its place. Errors are logged by message
	 * only, and the handler still answers 200 with whatever was filled in.
	 */
	@RequestMapping(value = {"/work-flows/{sessionId}"}, method = {RequestMethod.GET})
	public ResponseEntity<Object> retireveWorkFlowsForSOS(@PathVariable("sessionId") String sessionId) {
		HashMap responseJson = new HashMap();
		try {
		List<WorkFlow> impedimentWorkFlows = this.workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Impediment.name());
		List<WorkFlow> actionPointWorkFlows = this.workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.ActionPoint.name());
		List<WorkFlow> severityWorkFlows = this.workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Severity.name());

		if (!PropertyValidator.isValid(impedimentWorkFlows)) {
			impedimentWorkFlows = new ArrayList<WorkFlow>();
			impedimentWorkFlows.add(
				this.customRepository.createDefaultWorkflow("Default Impediment Workflow", WorkFlow.WorkFlowType.Impediment.name())
			);
		}

		if (!PropertyValidator.isValid(actionPointWorkFlows)) {
			actionPointWorkFlows = new ArrayList<WorkFlow>();
			actionPointWorkFlows.add(
				this.customRepository.createDefaultWorkflow("Default Action Item Workflow", WorkFlow.WorkFlowType.ActionPoint.name())
			);
		}

		if (!PropertyValidator.isValid(severityWorkFlows)) {
			severityWorkFlows = new ArrayList<WorkFlow>();
			severityWorkFlows.add(
				customRepository.createDefaultWorkflow("Default Severity Workflow", WorkFlow.WorkFlowType.Severity.name())
			);
		}

		
		// Team roles are added only when the session has a PiJourney.
		if (PropertyValidator.isValid(sessionId)) {
			PiJourney piJourney = piJourneyRepository.findBySessionId(sessionId);
			if (PropertyValidator.isValid(piJourney)) {
				List<PiProgramRole> programRoles = piProgramRoleRepository.findByPiJourneyId(piJourney.getId());

				HashMap<String, HashMap<String, User>> teamRoleMap = new HashMap<String, HashMap<String, User>>();

				for(PiProgramRole pr : programRoles) {
					if (PropertyValidator.isValid(pr.getSystemRole())) {
						String role = pr.getSystemRole().getTitle();
						// Program roles without a team are grouped under the key "-1".
						String teamId = "";
						if (PropertyValidator.isValid(pr.getTeamId()))
							teamId =  pr.getTeamId();
						else 
							teamId =  "-1";
						
						// A fresh map receives this role, then the team's existing entry is merged
						// over it with putAll, so when one team has a role twice the first user is
						// kept. Example: Scrum Masters A then B for team T gives {Scrum Master:
						// A}. Roles other than Scrum Master and Product Owner are ignored.
						HashMap<String, User> userRole = new HashMap<String, User>();
						if (role.equals("Scrum Master")) {
							userRole.put(role, pr.getUser());
							if (PropertyValidator.isValid(teamRoleMap.get(teamId)))
								userRole.putAll(teamRoleMap.get(teamId));
							teamRoleMap.put(teamId, userRole);
						} else if (role.equals("Product Owner")) {
							userRole.put(role, pr.getUser());
							if (PropertyValidator.isValid(teamRoleMap.get(teamId)))
								userRole.putAll(teamRoleMap.get(teamId));
							teamRoleMap.put(teamId, userRole);
						}
					}
				}

				responseJson.put("roles", teamRoleMap);
			}
		}

		responseJson.put(WorkFlow.WorkFlowType.Impediment.name(), impedimentWorkFlows);
		responseJson.put(WorkFlow.WorkFlowType.ActionPoint.name(), actionPointWorkFlows);
		responseJson.put(WorkFlow.WorkFlowType.Severity.name(), severityWorkFlows);
		} catch(Exception ex) {
			LOGGER.error(ex.getMessage());
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Clears one pending reminder kind, named by the type path segment (for example Highlights),
	 * from the stored meeting. The body only supplies the id, and the record is reloaded. Nothing
	 * is saved when type is empty or the list is empty, so the updated flag set right after
	 * loading is not persisted in that case. Errors are only logged, and the void handler sends no
	 * body.
	 */
	@RequestMapping(value={"/update-sosMeta/{type}"}, method={RequestMethod.POST})
    public void updateScrumOfScrumMeta(@RequestBody ScrumOfScrums sos,@PathVariable String type) {
		try{

	        if (PropertyValidator.isValid(sos) && 
	            PropertyValidator.isValid(sos.getId())) {
	            
	            sos=this.sosRepository.findOne(sos.getId());
				sos.setUpdated(true);
	            
	            if(!type.isEmpty() && PropertyValidator.isValid(sos.getRemainderList()) && sos.getRemainderList().size() > 0) {
	            	sos.getRemainderList().remove(type);
	            	sos.setRemainderList(sos.getRemainderList());
					sos.setUpdated(true);

					this.sosRepository.save(sos);
	            }
	            
	        } 
	    }catch(Exception ex){
	        LOGGER.error(ex.getMessage());
	    }
	}

	/**
	 * Creates a meeting for a session, or edits one when the body has an id. It then recomputes
	 * the time offsets, saves, and pushes configurationUpdate.
	 */
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	public ResponseEntity<Object> updateScrumOfScrums(@RequestBody ScrumOfScrums sos) {
		HashMap responseJson = new HashMap<String, Object>();
		HashMap<String, Object> pushJson = new HashMap();
		HashMap<String, Object> pushMeta = new HashMap();
		HashMap<String, Object> pushData = new HashMap();
		ObjectMapper mapper = new ObjectMapper();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};

		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
		boolean isNewSos = false;
		try {
			// The client's metaMap is parsed only so that loadNext can be read later; the original
			// string is forwarded unchanged in the push.
			pushMeta = gson.fromJson(sos.getMetaMap(), T.getType());
			pushJson.put("metaMap", sos.getMetaMap());
			pushJson.put("push", "Self");
		
			// Restrictions are read without a workspace id. Without configure-sos, the handler
			// returns the rights error before touching any data.
			List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, null);
			if (!KendisUtils.isActionAllowed("configure-sos", restrictions))
				return onNotAllowed("configure-sos");
				
			ScrumOfScrums savedSOS = null;
			List<Scrum> savedScrums = new ArrayList<Scrum>();
			List<PiSite> savedSites = new ArrayList<PiSite>();
			// Edit path: scrums without an id are new and are saved together with the existing
			// ones in one call. The saved list, now carrying ids, replaces the meeting's scrums.
			if (PropertyValidator.isValid(sos.getId())) {
				savedSOS = sosRepository.findOne(sos.getId());
				if (PropertyValidator.isValid(sos.getScrums())) {
					List<Scrum> newScrums = new ArrayList<Scrum>();
					for (Scrum scrum : sos.getScrums()) {
						if (!PropertyValidator.isValid(scrum.getId())) {
							newScrums.add(scrum);
						} else {
							savedScrums.add(scrum);
						}
					}
					
					List<Scrum> allScrums = new ArrayList<Scrum>();
					allScrums.addAll(savedScrums);
					allScrums.addAll(newScrums);
					savedScrums = this.scrumRepository.save(allScrums);
					
					savedSOS.setScrums(savedScrums);
				}

				if (PropertyValidator.isValid(sos.getSites())) {
					List<PiSite> newSites = new ArrayList<PiSite>();
					List<String> sitesToDelete = new ArrayList<>();

					// Sites are split three ways: no id means new, id and not deleted means kept,
					// id and deleted means removed by deleteByIdIn after the save.
					for (PiSite site : sos.getSites()) {
						if (!PropertyValidator.isValid(site.getId())) {
							newSites.add(site);
						} else {
							if (PropertyValidator.isValid(site.getId()) && !site.getDeleted())
								savedSites.add(site);
							else if (PropertyValidator.isValid(site.getId()))
								sitesToDelete.add(site.getId());
						}
					}
					// The meeting zone starts as the first kept site's zone and is replaced by
					// each new site flagged default, so the last flagged new site wins. Default
					// flags on kept sites are not read here.
					String defaultTimeZone = "";
					if (PropertyValidator.isValid(savedSites))
						defaultTimeZone = savedSites.get(0).getTimeZone();
					for (PiSite site : newSites) {
						// DST savings and raw offset come from java.util.TimeZone, which falls
						// back to GMT for an unknown id. On this path only new sites get these
						// values.
						TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
						site.setDstSavings(timeZone.getDSTSavings());
						site.setRawOffset(timeZone.getRawOffset());
						if (site.getIsDefault())
							defaultTimeZone = site.getTimeZone();
					}

					savedSOS.setTimeZoneName(defaultTimeZone);
					
					List<PiSite> allSites = new ArrayList<>();
					allSites.addAll(savedSites);
					allSites.addAll(newSites);

					// Kept and new sites are saved together, and the removed ones are deleted
					// afterwards.
					savedSites = this.piSiteRepository.save(allSites);
					this.piSiteRepository.deleteByIdIn(sitesToDelete);

					savedSOS.setSites(savedSites);
				}		
			} else {				
				// Create path: when the session already has a meeting, the first stored one is
				// returned and nothing is created, so repeated create calls still leave one
				// meeting per session.
				ScrumOfScrums activeScurm = null;
				String sessionId = "";
				List<ScrumOfScrums> sosList = new ArrayList<ScrumOfScrums>();
				
				if (!PropertyValidator.isValid(sos.getSessionId())) {
					responseJson.put("success", false);
					responseJson.put("reason", "Invalid Input");
					return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
				} else {
					sessionId = sos.getSessionId();
				}

				sosList = sosRepository.findBySessionId(sessionId);

				if (PropertyValidator.isValid(sosList)) {
					if(activeScurm == null){
						activeScurm = sosList.get(0);
					}
					responseJson.put("sos", activeScurm);
					return new ResponseEntity(responseJson, HttpStatus.OK);
				}

				savedSOS = new ScrumOfScrums();
				// The company id comes from the caller's user context, not from the body.
				savedSOS.setCid(UserContextUtil.getUserContext().getCurrentCompanyId());

				if (PropertyValidator.isValid(sos.getScrums())) {
					savedScrums.addAll(sos.getScrums());
				}				

				savedScrums = this.scrumRepository.save(savedScrums);
				savedSOS.setScrums(savedScrums);			

				isNewSos = true;
			}
			
			// From here on, each field is copied only when the request value passes isValid.
			// Leaving a field out, or sending null, keeps the stored value; clearing lockedOn, for
			// example, needs the lock-off handler.
			if (PropertyValidator.isValid(sos.getSessionId()))
				savedSOS.setSessionId(sos.getSessionId());

			if (PropertyValidator.isValid(sos.getImpedimentWorkFlow()))
				savedSOS.setImpedimentWorkFlow(sos.getImpedimentWorkFlow());

			if (PropertyValidator.isValid(sos.getActionPointWorkFlow()))
				savedSOS.setActionPointWorkFlow(sos.getActionPointWorkFlow());

			if (PropertyValidator.isValid(sos.getSeverityWorkFlow()))
				savedSOS.setSeverityWorkFlow(sos.getSeverityWorkFlow());

			if (PropertyValidator.isValid(sos.getScrums())) {
				savedSOS.setScrums(savedScrums);
			}

			if (PropertyValidator.isValid(sos.getProgressType()))
				savedSOS.setProgressType(sos.getProgressType());

			if (PropertyValidator.isValid(sos.getSelectedDays()))
				savedSOS.setSelectedDays((HashMap)sos.getSelectedDays());

			if(PropertyValidator.isValid(sos.getFurtureSosList())){
				savedSOS.setFurtureSosList(sos.getFurtureSosList());
			}
			// The true flags of the email configuration become the meeting's pending reminder list
			// and replace it entirely. Example: {Highlights: true, Impediment: false, ActionPoint:
			// true} gives {Highlights, ActionPoint}. A flag sent as the string "true" is not
			// counted, because Boolean.TRUE.equals needs a Boolean.
			if(PropertyValidator.isValid(sos.getEmailConfiguration())){
				savedSOS.setEmailConfiguration(sos.getEmailConfiguration());
				Set<String> remainder = new HashSet<String>();

				if(PropertyValidator.isValid(sos.getEmailConfiguration())){
					if(Boolean.TRUE.equals(sos.getEmailConfiguration().get("Highlights"))){
						remainder.add("Highlights");
					}
					if(Boolean.TRUE.equals(sos.getEmailConfiguration().get(WorkFlow.WorkFlowType.Impediment.name()))){
						remainder.add(WorkFlow.WorkFlowType.Impediment.name());
					}
					if(Boolean.TRUE.equals(sos.getEmailConfiguration().get(WorkFlow.WorkFlowType.ActionPoint.name()))){
						remainder.add(WorkFlow.WorkFlowType.ActionPoint.name());
					}
				}
				
				savedSOS.setRemainderList(remainder); 
			}

			if (PropertyValidator.isValid(sos.getAllTeamLabel()))
				savedSOS.setAllTeamLabel(sos.getAllTeamLabel());

			if(PropertyValidator.isValid(sos.getRoomLink()))
				savedSOS.setRoomLink(sos.getRoomLink());
			
			if(PropertyValidator.isValid(sos.getActiveRoomLink()))
				savedSOS.setActiveRoomLink(sos.getActiveRoomLink());
		
			if(PropertyValidator.isValid(sos.isAutoCloseSOS())){
				savedSOS.setAutoCloseSOS(sos.isAutoCloseSOS());
			}
			// A timeDiff copied here is overwritten by the value computed from the zones below.
			if(PropertyValidator.isValid(sos.getTimeDiff())){
				savedSOS.setTimeDiff(sos.getTimeDiff());
			}
			if(PropertyValidator.isValid(sos.getReminderMinutes())){
				savedSOS.setReminderMinutes(sos.getReminderMinutes());
			}

			if (PropertyValidator.isValid(sos.getLockedOn()))
				savedSOS.setLockedOn(sos.getLockedOn());

			if (PropertyValidator.isValid(sos.getEndedOn()))
				savedSOS.setEndedOn(sos.getEndedOn());

			if (PropertyValidator.isValid(sos.getFinalDate()))
				savedSOS.setFinalDate(sos.getFinalDate());

			// The millis copies are kept in step with the dates; load-active matches days on
			// startDateMillis.
			if (PropertyValidator.isValid(sos.getStartDate())) {
				savedSOS.setStartDate(sos.getStartDate());
				savedSOS.setStartDateMillis(sos.getStartDate().getTime());
			}
				

			if (PropertyValidator.isValid(sos.getEndDate())) {
				savedSOS.setEndDate(sos.getEndDate());
				savedSOS.setEndDateMillis(sos.getEndDate().getTime());
			}
			
			if (PropertyValidator.isValid(sos.getTopImpedimentCount()))
				savedSOS.setTopImpedimentCount(sos.getTopImpedimentCount());

			if (PropertyValidator.isValid(sos.getRangeType()))
				savedSOS.setRangeType(sos.getRangeType());

			if (PropertyValidator.isValid(sos.getFrequency()))
				savedSOS.setFrequency(sos.getFrequency());

			// Each scrum's own pending list is rebuilt from the meeting's email configuration, and
			// the scrums are saved again, so per-scrum reminders follow the current configuration.
			if(PropertyValidator.isValid(savedSOS.getScrums())){
				for(Scrum scrum : savedSOS.getScrums()){
					scrum.initializeRemainderListFromEmailConfig(savedSOS.getEmailConfiguration());
				}
				this.scrumRepository.save(savedSOS.getScrums());
			}

			
			// A new meeting needs at least one site. The default zone starts from get(0) of the
			// site list, which throws on an empty list and turns the request into a 400. The last
			// site flagged default overrides that zone, and every site gets DST savings and raw
			// offset before the save.
			if (isNewSos) {
				if (PropertyValidator.isValid(sos.getSites())) {
					savedSites.addAll(sos.getSites());

					Map<String, Boolean> mergeMap = new HashMap<>();
					for (PiSite site : savedSites) {
						mergeMap.put(site.getCity() + site.getProvince() + site.getCountry(), true);
					}
					
					for (PiSite site : sos.getSites()) {
						String key = site.getCity() + site.getProvince() + site.getCountry();
						if (!mergeMap.containsKey(key)) {
							savedSites.add(site);
							mergeMap.put(key, true);
						}						
					}
				}

				String defaultTimeZone = savedSites.get(0).getTimeZone();
				for (PiSite site : savedSites) {
					TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
					site.setDstSavings(timeZone.getDSTSavings());
					site.setRawOffset(timeZone.getRawOffset());
					if (site.getIsDefault()) {
						defaultTimeZone = site.getTimeZone();
					}
				}

				savedSOS.setTimeZoneName(defaultTimeZone);
				savedSites = this.piSiteRepository.save(savedSites);
				savedSOS.setSites(savedSites);			
			}

			// Offsets come from placing the same current wall-clock time in two zones. diff =
			// instant in meeting zone - instant in the client's localZone; serverDiff uses the
			// server zone in place of the client's. Example: client at UTC+1, meeting at UTC+5,
			// wall time 12:00: the instants are 11:00Z and 07:00Z, so diff = -14400000 ms.
			Calendar cal = Calendar.getInstance();
			LocalDateTime dt = LocalDateTime.now();
			// localZone must be a valid zone id; otherwise ZoneId.of throws and the request
			// answers 400.
			ZonedDateTime fromZonedDateTime = dt.atZone(ZoneId.of(sos.getLocalZone()));
			ZonedDateTime toZonedDateTime = dt.atZone(ZoneId.of(savedSOS.getTimeZoneName()));
			long diff = Duration.between(fromZonedDateTime,toZonedDateTime).toMillis();
			long serverDiff = Duration.between(dt.atZone(ZoneId.of(cal.getTimeZone().getID())),toZonedDateTime).toMillis();
			savedSOS.setTimeDiffDayEnd(serverDiff);
			savedSOS.setTimeDiff(diff);
			savedSOS.calcEmailTime(diff);

			savedSOS = this.sosRepository.save(savedSOS);

			// For a new meeting, every BaseItemLink already recorded for the session is pointed at
			// the new meeting id, which is how moveImpediments later finds them by scrumOfScrumId.
			if (isNewSos && PropertyValidator.isValid(sos.getSessionId())) {
				List<BaseItemLink> sosLinks = baseItemLinkRepository.findBySessionId(sos.getSessionId());
				if (PropertyValidator.isValid(sosLinks)) {
					for (BaseItemLink baseItemLink: sosLinks) {
						baseItemLink.setScrumOfScrumId(savedSOS.getId());
					}
					baseItemLinkRepository.save(sosLinks);
				}				
			}

			// loadNext, read from the client's metaMap, advances an existing meeting to its next
			// occurrence right after the save. When there is no next occurrence, the saved meeting
			// stays in the response.
			if (!isNewSos && Boolean.TRUE.equals(pushMeta.get("loadNext"))) {
				ScrumOfScrums newSOS = loadNewScrumOfScrums(savedSOS);
				if (PropertyValidator.isValid(newSOS)) {
					savedSOS = newSOS;
				}
			}

			responseJson.put("sos", savedSOS);
			pushJson.put("action", "configurationUpdate");
			pushData.put("sos", savedSOS);
			pushJson.put("data", pushData);
			// Jackson serializes the whole push, while metaMap stays the client's original string.
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));

		} catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}


	/**
	 * Reads back the snapshot recorded in an audit log. SOS_FILE_REF holds one key, whose data
	 * becomes analyticsData. SOS_FILE_REF_MAP, which markComplete writes, holds the key of a JSON
	 * map of four snapshot keys; that map is returned as fileRefs and analyticsData stays empty.
	 * Any other event type keeps the analytics inline in auditData. Success answers 202; a missing
	 * id returns null rather than a ResponseEntity.
	 */
	@RequestMapping(value="load-analytics/{auditLogId}", method={RequestMethod.POST})
	public ResponseEntity<Object> loadScrumAnalytics(@PathVariable String auditLogId){
		Map<String , Object> response = new HashMap<String, Object>(); 

		try {
			if (!PropertyValidator.isValid(auditLogId)) {
				return null;
			}
			
			AuditLog auditLog = auditLogRepository.findOne(auditLogId);
			String analyticsData = "";
			if ("SOS_FILE_REF".equals(auditLog.getEventType())) {
				analyticsData = MongoSyncUtils.retrieveData(auditLog.getAuditData(), mongoConfig);
			} else if ("SOS_FILE_REF_MAP".equals(auditLog.getEventType())) {
				String fileRefs = MongoSyncUtils.retrieveData(auditLog.getAuditData(), mongoConfig);
				response.put("fileRefs", fileRefs);
			} else {
				analyticsData = auditLog.getAuditData();
			}
			
			response.put("analyticsData", analyticsData);
			return new ResponseEntity<Object>(response, HttpStatus.ACCEPTED);
		} catch (Exception ex) {
			response.put("kendisError", ex);
            LOGGER.error(StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Fetches one stored snapshot by key and returns it under the name given in value, so a client
	 * can pass a key from the fileRefs map and choose the response field. sprintKey optionally
	 * adds the stored active sprint under activeSprint. Without key or value, the handler returns
	 * null.
	 */
	@RequestMapping(value="get-stats", method = {RequestMethod.POST})
	public ResponseEntity<Object> getStatsByFileReference(@RequestBody Map<String, String> requestBody){
		Map<String , Object> response = new HashMap<String, Object>(); 
		String key = requestBody.get("key");
		String value = requestBody.get("value");
		String sprintKey = requestBody.get("sprintKey");
		try {
			if (!PropertyValidator.isValid(key) || !PropertyValidator.isValid(value)) {
				return null;
			}
			String analyticsData = MongoSyncUtils.retrieveData(key, mongoConfig);
			response.put(value, analyticsData);
			if (PropertyValidator.isValid(sprintKey)) {
				String activeSprint = MongoSyncUtils.retrieveData(sprintKey, mongoConfig);
				response.put("activeSprint", activeSprint);
			}

			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception ex) {
			response.put("kendisError", ex);
            LOGGER.error(StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Advances a meeting to its next occurrence. Only the argument's id is used; the stored record
	 * is reloaded, and nothing happens unless findIndexOfNextStart reports a future occurrence.
	 * nextSoS builds the next record, moveImpediments carries open items onto it, and the record
	 * is saved and returned; otherwise the result is null. The method has no request mapping, and
	 * in this class it is called from updateScrumOfScrums.
	 */
	public ScrumOfScrums loadNewScrumOfScrums(@RequestBody ScrumOfScrums sos) {
		Date now = new Date();
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		ScrumOfScrums nextSOS = null;
		List<Scrum> newScrums = new ArrayList<Scrum>();
		ScrumOfScrums savedSOS = sosRepository.findOne(sos.getId());
		if (PropertyValidator.isValid(savedSOS.getFurtureSosList())) {
			if(savedSOS.findIndexOfNextStart() > -1){
				nextSOS = savedSOS.nextSoS(now, loggedInUser);
				newScrums = nextSOS.getScrums();
				// moveImpediments receives nextSOS.getId() before the save below, so it uses
				// whatever id nextSoS already placed on the new record.
				moveImpediments(now, loggedInUser, newScrums, nextSOS.getId(), savedSOS.getId());
				this.sosRepository.save(nextSOS);
				return nextSOS;
			}
		}

		return null;
	}

	/**
	 * Closes a meeting. It freezes the analytics into stored snapshots, ends the meeting, moves
	 * open items to the next occurrence when one exists, logs the completion and pushes
	 * markComplete. The response and the push carry lastSos false with the new meeting, or lastSos
	 * true with the closed one.
	 */
	@RequestMapping(value="/mark-complete/{syncId}", method={RequestMethod.POST})
	public ResponseEntity<Object> markComplete(@RequestBody Map<String, Object> requestBody,@PathVariable("syncId") String syncId) {
		Date now = new Date();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Map<String, Object> sosResponse = new HashMap<String, Object>();
		HashMap<String, Object> pushJson = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		HashMap<String, Object> pushMeta = new HashMap<String, Object>();
		HashMap<String, Object> pushData = new HashMap<String, Object>();

		HashMap<String, Object> impedimentSummary = new HashMap<String, Object>();

		ScrumOfScrums nextSOS = new ScrumOfScrums();
		List<Scrum> newScrums = new ArrayList<Scrum>();

		// Unlike update, the restrictions here are scoped to the workspaceId in the body.
		List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, (String)requestBody.get("workSpaceId"));
		
		pushMeta.put("event", sosEnums.ScrumOfScrums.name());
		pushMeta.put("syncId", syncId);
		pushJson.put("metaMap", gson.toJson(pushMeta));			
		pushJson.put("push", "Self");
		pushJson.put("action", "markComplete");


		try {
			if (!KendisUtils.isActionAllowed("mark-complete", restrictions))
			return onNotAllowed("mark-complete");
			String sosId = (String)requestBody.get("id");
			// sosId must name an existing meeting. It is first dereferenced after the snapshots
			// and the audit log are stored, and a null record then answers 400.
			ScrumOfScrums savedSOS = sosRepository.findOne(sosId);

			AuditLog auditLog = new AuditLog();
            HashMap<String, Object> riskAnalyticsResponse = new HashMap<String, Object>();
			// Each snapshot is computed, serialized to JSON and stored under a fresh random UUID
			// key. When an optional payload is absent, an empty map is serialized instead, so each
			// of the four keys still has stored data.
			HashMap<String, Object> riskAnalyticsPayload = (HashMap<String, Object>) requestBody.get("riskanalytics");
			if (PropertyValidator.isValid(riskAnalyticsPayload))
				riskAnalyticsResponse = this.statsService.getRiskStatsBySprintAndTeam(riskAnalyticsPayload);
			String riskAnalyticsFile = UUID.randomUUID().toString();
			JSONObject riskAnalyticsJson = new JSONObject(riskAnalyticsResponse);
			String riskAnalyticsResponseString = riskAnalyticsJson.toString();
			MongoSyncUtils.storeData(riskAnalyticsFile, riskAnalyticsResponseString, mongoConfig);

			HashMap<String, Object> deliveryByTeamPayload = (HashMap<String, Object>) requestBody.get("deliveryByTeam");
			String sessionId = (String)requestBody.get("sessionId");
			String sessionBoardId = (String)requestBody.get("sessionBoardId");
			String sprintId = (String)requestBody.get("sprintId");
			Boolean autoCloseSOS = (Boolean)requestBody.get("autoCloseSOS");
			HashMap<String, Object> deliveryByTeamResponse = new HashMap<String, Object>();
			if (PropertyValidator.isValid(deliveryByTeamPayload))
				deliveryByTeamResponse = this.statsService.getDataByTeam(sessionId, deliveryByTeamPayload);
			String deliveryByTeamResponseFile = UUID.randomUUID().toString();
			JSONObject deliveryByTeamJson = new JSONObject((Map<String, Object>)deliveryByTeamResponse);
			String deliveryByTeamResponseString = deliveryByTeamJson.toString();
			MongoSyncUtils.storeData(deliveryByTeamResponseFile, deliveryByTeamResponseString, mongoConfig);

			HashMap<String, Object> objectiveResponse = new HashMap<String, Object>();
			// Objectives are stored for every completion, loaded by session and board with no
			// payload needed.
			objectiveResponse = this.objectiveService.loadObjectivesListBySessionId(sessionId, null, sessionBoardId);
			String objectiveResponseFile = UUID.randomUUID().toString();
			JSONObject objectiveResponseJson = new JSONObject((Map<String, Object>)objectiveResponse);
			String objectiveResponseString = objectiveResponseJson.toString();
			MongoSyncUtils.storeData(objectiveResponseFile, objectiveResponseString, mongoConfig);


			HashMap<String, Object> activeSprintResponse = new HashMap<String, Object>();
			Container sprint = containerRepository.findOne(sprintId);
			activeSprintResponse.put("activeSprint", sprint);
			String activeSprintResponseFile = UUID.randomUUID().toString();
			// The sprint Container is serialized by its own Gson, with the date style passed to
			// setDateFormat and without the push exclusion strategy.
			Gson spGson = new GsonBuilder()
                    .setDateFormat(8)
                    .create();
            String activeSprintResponseString = spGson.toJson(activeSprintResponse);
			MongoSyncUtils.storeData(activeSprintResponseFile, activeSprintResponseString, mongoConfig);

			// The four keys are stored together as one JSON map under a fifth key, and only that
			// key goes into the audit log, typed SOS_FILE_REF_MAP. load-analytics and get-stats
			// read the data back in two steps.
			HashMap<String, String> fileReferences = new HashMap<String, String>();
			fileReferences.put("riskAnalyticsFile", riskAnalyticsFile);
			fileReferences.put("deliveryByTeamResponseFile", deliveryByTeamResponseFile);
			fileReferences.put("objectiveResponseFile", objectiveResponseFile);
			fileReferences.put("activeSprintResponseFile", activeSprintResponseFile);

			String fileReferencesString = new Gson().toJson(fileReferences);
			String fileReferenceKey = UUID.randomUUID().toString();
			MongoSyncUtils.storeData(fileReferenceKey, fileReferencesString, mongoConfig);
			
			auditLog.setAuditData(fileReferenceKey);
			auditLog.setEventType("SOS_FILE_REF_MAP");
			auditLog = auditLogRepository.save(auditLog);

			
			// An existing endedOn, such as one set by the scheduled close, is kept; only a missing
			// one gets the current time.
			if (savedSOS.getEndedOn() == null)
				savedSOS.setEndedOn(new Date());

			// With a future occurrence, nextSoS builds it and open items move over; otherwise the
			// closed meeting is reported as the last one.
			if (PropertyValidator.isValid(savedSOS.getFurtureSosList())) {
				if (savedSOS.findIndexOfNextStart() > -1) {
					
					nextSOS = savedSOS.nextSoS(now, loggedInUser);
					newScrums = nextSOS.getScrums();
					moveImpediments(now, loggedInUser, newScrums, nextSOS.getId(), savedSOS.getId());
					this.sosRepository.save(nextSOS);

					responseJson.put("sos", nextSOS);
					responseJson.put("lastSos", false);
					pushData.put("sos", nextSOS);
					pushData.put("lastSos", false);
					pushJson.put("data", pushData);
				} else {
					responseJson.put("sos", savedSOS);
					responseJson.put("lastSos", true);
					pushData.put("sos", savedSOS);
					pushData.put("lastSos", true);
				}
			} else {
				responseJson.put("sos", savedSOS);
				responseJson.put("lastSos", true);
				pushData.put("sos", savedSOS);
				pushData.put("lastSos", true);
			}
			pushJson.put("data", pushData);
			savedSOS.setUpdated(true);
			// freezedSosStatId links the closed meeting to the audit log that holds its snapshot
			// keys.
			savedSOS.setFreezedSosStatId(auditLog.getId());

			this.sosRepository.save(savedSOS);

			User user = UserContextUtil.getUserContext().getLoggedInUser();

			// The log entry stores the whole meeting as detail, which is what lets
			// get-mark-complete-log filter on detail.sessionId. autoCloseSOS true in the body
			// marks the entry as automatic.
			ItemLog markedCompleteLog = new ItemLog();
			markedCompleteLog.setEventTime(new Date());
			markedCompleteLog.setActivityBy(user.getFullName());
			markedCompleteLog.setDetail(savedSOS);

			if (Boolean.TRUE.equals(autoCloseSOS))
				markedCompleteLog.setEventType("AUTO-MARKED-COMPLETE");
			else
				markedCompleteLog.setEventType("MARKED-COMPLETE");

			markedCompleteLog.setItemType(sosEnums.ScrumOfScrums.name());
			markedCompleteLog.setItemId(savedSOS.getId());
			itemLogRepository.save(markedCompleteLog);
			
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		} 
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * The path segment after lock- selects on or off. on stamps lockedOn only when it is unset,
	 * keeping the first lock time; off clears it. Any other value saves the record unchanged and
	 * still pushes lockToggle. A locked meeting is skipped by the closing stage of processSOS.
	 */
	@RequestMapping(value = "/lock-{toggle}/{syncId}", method = RequestMethod.POST)
	public ResponseEntity<Object> lockUnLocrumOfScrums(@RequestBody ScrumOfScrums sos, @PathVariable("toggle") String toggle,@PathVariable("syncId") String syncId) {
		HashMap responseJson = new HashMap<String, Object>();

		HashMap<String, Object> pushJson = new HashMap();
		ObjectMapper mapper = new ObjectMapper();
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
		HashMap<String, Object> pushMeta = new HashMap();
		HashMap<String, Object> pushData = new HashMap();

		pushMeta.put("event", sosEnums.ScrumOfScrums.name());
		pushMeta.put("syncId", syncId);
		pushJson.put("metaMap", gson.toJson(pushMeta));
		pushJson.put("push", "Self");
		pushJson.put("action", "lockToggle");
		try {
		ScrumOfScrums savedSOS = sosRepository.findOne(sos.getId());
		if ("on".equals(toggle)) {
			if (savedSOS.getLockedOn() == null)
			savedSOS.setLockedOn(new Date());
		} else if ("off".equals(toggle) && 
			savedSOS.getLockedOn() != null) {
			savedSOS.setLockedOn(null);
		} 

		savedSOS = this.sosRepository.save(savedSOS);
		responseJson.put("sos", savedSOS);
		pushData.put("sos", savedSOS);
		pushJson.put("data", pushData);
		
		PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (Exception e) {
		responseJson.put("kendisError", e);
		LOGGER.error(StringUtils.getTraceString(e));
		return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		} 
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves a scrum's highlight text, trimmed, and treats that as delivering the highlight:
	 * Highlights is removed from both the meeting's and the scrum's pending reminder lists, which
	 * decides whether processSOS still mails that scrum. Users in mentionUsers get a mention-user
	 * email, and notesUpdate is pushed with the scrum as data.
	 */
	@RequestMapping(value={"scrum/updatenotes"}, method={RequestMethod.POST})
    public ResponseEntity<Object> updateScrumNotes(@RequestBody HashMap<String, Object> requestBody) {
    HashMap<String,Object> responseJson = new HashMap();
	List<String> receipientList = new ArrayList<String>();
	HashMap<String, Object> emailRequestObject = new HashMap<String, Object>();
    try{
		List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, (String)requestBody.get("workSpaceId"));
		
		// Both a scrumId and the edit-highlights right are required; if either is missing, the
		// rights error is returned.
		if(PropertyValidator.isValid(requestBody.get("scrumId")) && KendisUtils.isActionAllowed("edit-highlights", restrictions)) {
			// syncId, sosId and text must be present. A missing one throws into the catch, which
			// still answers 202 with an empty map.
			String syncId = requestBody.get("syncId").toString();
			receipientList = (List<String>)requestBody.get("mentionUsers");
			Scrum scrum = this.scrumRepository.findOne(requestBody.get("scrumId").toString());
			scrum.setNotes(requestBody.get("text").toString().trim());

			ScrumOfScrums sos = this.sosRepository.findOne(requestBody.get("sosId").toString());
			// The meeting is saved only when it actually had Highlights pending; the scrum is
			// saved in both cases because its notes changed.
			if(PropertyValidator.isValid(sos.getRemainderList()) && sos.getRemainderList().size() > 0 && sos.getRemainderList().contains("Highlights")) {
            	sos.getRemainderList().remove("Highlights");
            	sos.setRemainderList(sos.getRemainderList());
				sos.setUpdated(true);
				this.sosRepository.save(sos);
	        }
            
	        if(PropertyValidator.isValid(scrum.getRemainderList()) && scrum.getRemainderList().size() > 0 && scrum.getRemainderList().contains("Highlights")) {
            	scrum.getRemainderList().remove("Highlights");
            	scrum.setRemainderList(scrum.getRemainderList());
	        }
			this.scrumRepository.save(scrum);

			Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
			.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			HashMap<String, Object> pushJson = new HashMap();
			ObjectMapper mapper = new ObjectMapper();
			HashMap<String, Object> pushMeta = new HashMap();
			
			pushMeta.put("event", sosEnums.ScrumOfScrums.name());
			pushMeta.put("syncId", syncId);
			pushJson.put("metaMap", gson.toJson(pushMeta));
			pushJson.put("push", "Self");
			pushJson.put("action", "notesUpdate");
			
			pushJson.put("data", scrum);

			emailRequestObject.put("emailList", receipientList);
			emailRequestObject.put("emailType", "mention-user");
			emailRequestObject.put("Item-type", "Highlight");
			emailRequestObject.put("Item-detail", scrum.getNotes());

			if (PropertyValidator.isValid(receipientList) && receipientList.size() > 0) {
				this.externalEntitiesService.sendEmailNotitication(emailRequestObject);
			}

			PushSender.sendMsg(mapper.writeValueAsString(pushJson));

			responseJson.put("success",true);
			responseJson.put("scrum",scrum);
			return new ResponseEntity(responseJson, HttpStatus.ACCEPTED);
		}
		else {
			return onNotAllowed("edit-highlights");
		}
    }catch(Exception ex){
    	LOGGER.error(StringUtils.getTraceString(ex));
        return new ResponseEntity(responseJson,HttpStatus.ACCEPTED);
     
    }
}

	/**
	 * Moves sprint dates. The body maps container id to start and end epoch milliseconds.
	 * Containers are looked up by the startDate keys, and each id found must also appear in
	 * endDate, or the unboxing throws and the handler answers 200 with an empty map. If the
	 * session auto-fills its dates, its start and end become the earliest start and latest end
	 * over the board's containers. Example: sprints 10-15 and 20-30 give a session from 10 to 30.
	 */
	@RequestMapping(value={"/container/update"})
    public ResponseEntity<Object> saveContainer(@RequestBody Map<String, Object> request, HttpServletRequest httpRequest) {
        Map<String, Object> response = new HashMap<>();
        try {
			List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, null);

			Map<String, Long> startDates = (Map<String, Long>) request.get("startDate");
			Map<String, Long> endDates = (Map<String, Long>) request.get("endDate");
			String sessionBoardId = (String) request.get("sessionBoardId");

			// Check configure-sos rights; when they are ignored, edit-session rights are needed instead
			if (!KendisUtils.isActionAllowed("configure-sos", restrictions)) {
				// With the ignore-configure-sos parameter, edit-session rights stand in for
				// configure-sos; without it, edit-session alone is not enough.
				if (!PropertyValidator.isValid(httpRequest.getParameter("ignore-configure-sos"))
						|| !KendisUtils.isActionAllowed("edit-session", restrictions))
					return onNotAllowed("configure-sos");
			}
	
			List<Container> containers = this.containerRepository.findByIdIn(startDates.keySet());
			if (PropertyValidator.isValid(containers)) {
				for (Container container : containers) {
					container.setStartDate(new Date(startDates.get(container.getId())));
					container.setEndDate(new Date(endDates.get(container.getId())));
				}

				containers = this.containerRepository.save(containers);
				
				// The session update follows the board named in the request and reads that board's
				// own container list.
				SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
				if (PropertyValidator.isValid(sessionBoard)) {
					Session session = sessionBoard.getSession();
					if (PropertyValidator.isValid(session.isAutoFillStartEndDate()) && session.isAutoFillStartEndDate()) {
						Date smallestDate = null;
						Date largestDate = null;

						// Containers without a start or end date are left out of the minimum and
						// maximum; when none has one, the session's date is kept.
						for(int i = 0; i < sessionBoard.getContainers().size(); i++) {
							Container sprint = sessionBoard.getContainers().get(i);
							if(PropertyValidator.isValid(sprint.getStartDate())) {
								if (smallestDate == null) {
									smallestDate = sprint.getStartDate();
								} else if (sprint.getStartDate().getTime() < smallestDate.getTime())
									smallestDate = sprint.getStartDate();
							}

							if (PropertyValidator.isValid(sprint.getEndDate())) {
								if (largestDate == null) {
									largestDate = sprint.getEndDate();
								} else if (sprint.getEndDate().getTime() > largestDate.getTime())
									largestDate = sprint.getEndDate();
							}
						}

						if (PropertyValidator.isValid(smallestDate))
							session.setStartDate(smallestDate);
						
						if (PropertyValidator.isValid(largestDate))
							session.setEndDate(largestDate);

						sessionRepository.save(session);
					}
				}

				return new ResponseEntity<Object> (containers, HttpStatus.OK);
			}
        } catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object> (response, HttpStatus.OK);
	}
	
	/**
	 * Archives a base item instead of deleting it. The rights name follows the item type:
	 * Impediment needs delete-impediments, ActionPoint needs delete-action-points, and milestone
	 * or phase needs the lower-cased milestone code. Any other type leaves type empty and checks
	 * plain delete-. Watchers and the responsible user are emailed, then
	 * impedimentAndActionPointDelete is pushed. A missing item or any exception returns null.
	 */
	@RequestMapping(value={"scrum/deleteImpediment/{itemId}"}, method={RequestMethod.POST})
    public ResponseEntity<Object> deleteImpediment(@PathVariable("itemId") String itemId, @RequestBody HashMap<String, Object> requestBody) {
    	try {
            String syncId = requestBody.get("syncId").toString();
			List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, (String)requestBody.get("workSpaceId"));
			String type = "";
			HashMap<String, Object> pushJson = new HashMap<String, Object>();
			BaseItem baseItem = baseItemRepository.findOne(itemId);
			if (!PropertyValidator.isValid(baseItem))
				return null;

			if (baseItem.getType().equals(WorkFlow.WorkFlowType.Impediment.name())) {
				type =  "impediments";
				pushJson.put("itemType", "Impediment");
			} else if(baseItem.getType().equals(WorkFlow.WorkFlowType.ActionPoint.name())) {
				type =  "action-points";
				pushJson.put("itemType", "ActionPoint");
			} else if(EnumKendis.MILESTONE.getCode().equals(baseItem.getType()) || EnumKendis.PHASES.getCode().equals(baseItem.getType())) {
				type =  EnumKendis.MILESTONE.getCode();
				type = (type.toLowerCase());
				pushJson.put("itemType",EnumKendis.MILESTONE.getCode());
			}

			if(KendisUtils.isActionAllowed("delete-"+ type, restrictions)){
				baseItem.setArchive(true);
				baseItemRepository.save(baseItem);

				Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				ObjectMapper mapper = new ObjectMapper();
				HashMap<String, Object> pushMeta = new HashMap<String, Object>();
				
				pushMeta.put("event", sosEnums.ScrumOfScrums.name());
				pushMeta.put("syncId", syncId);
				pushJson.put("metaMap", gson.toJson(pushMeta));
				pushJson.put("push", "Self");
				pushJson.put("action", "impedimentAndActionPointDelete");
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("savedImpediment", baseItem);
				this.externalEntitiesService.sendEmailToWatchersAndResponsible(baseItem, "delete-imp");

				// Unlike the other pushes here, data is a Gson JSON string built with the push
				// exclusion strategy, not a map.
				pushJson.put("data", gson.toJson(pushData));
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));

				return new ResponseEntity<Object>("success", HttpStatus.OK);

			}
			else {
				return onNotAllowed("delete-"+ type);
			}
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
	}

	
	/**
	 * Lists sessions with rowStatus 0 and, for each session's active board, its teams and
	 * containers keyed by session id. Errors are logged, and whatever was filled goes back with
	 * 200.
	 */
	@RequestMapping(value={"fetch-boards"}, method={RequestMethod.GET})
    public ResponseEntity<Object> fetchBoardsTeamsAndSprints() {
		Map<String, Object> response = new HashMap<>();
        try {
			List<Session> allSessions = sessionRepository.findTitleByRowStatus(0);
			response.put("sessionList", allSessions);

			HashMap<String, Object> sessionTeamMapById = new HashMap<>();
			HashMap<String, Object> sessionContainerMapById = new HashMap<>();

			List<String> sessionBoardIds = new ArrayList<String>();

			for (Session session: allSessions) {
				sessionBoardIds.add(session.getActiveSessionBoard());
			}

			// Active board ids from all sessions are fetched in one query, and each board is keyed
			// back by its own session's id.
			List<SessionBoard> sessionBoards = sessionBoardRepository.findSessionBoardByIdIn(sessionBoardIds);

			for (SessionBoard sessionBoard : sessionBoards) {
				List<Team> teamList = sessionBoard.getTeams();
				List<Container> containerList = sessionBoard.getContainers();
				sessionTeamMapById.put(sessionBoard.getSession().getId(), teamList);
				sessionContainerMapById.put(sessionBoard.getSession().getId(), containerList);
			}

			response.put("sessionTeams", sessionTeamMapById);
			response.put("sessionContainers", sessionContainerMapById);
		} catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	/**
	 * Returns the content request parameter unchanged as the response body.
	 */
	@RequestMapping(value = "/pdf")
	@ResponseBody
	public ResponseEntity<Object> printSos(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String css = request.getParameter("content");
		return new ResponseEntity(css, HttpStatus.OK);
	}

	/**
	 * Reads tenant from the caller's context map; String.valueOf turns a missing entry into the
	 * text "null".
	 */
	private String getLoggedInUserTenant() {
		SecureUser secureUser = UserContextUtil.getUserContext();
		return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
	}

	/**
	 * Renders the posted page HTML to a PDF through generateSosPDF and returns its URL-encoded
	 * path as srcPath. The download name is SOS followed by today's date as dd-MMM-yyyy, cleaned
	 * by cleanText, then .pdf. Missing HTML, an invalid path or an exception all answer 400.
	 */
	@RequestMapping(value={"/export"}, method={RequestMethod.POST})
	public ResponseEntity<Object> exportSOS(@RequestBody HashMap<String, Object> requestBody) {
		HttpHeaders headers;
		File responsefile;
		String downloadName = "";
		HashMap<String, Object> response = new HashMap<>();

		try {
			
			if (PropertyValidator.isValid(requestBody.get("sosPageHTML"))) {
				String html = (String)requestBody.get("sosPageHTML");
				String filePath = localMailSender.generateSosPDF(html);
				responsefile = new File(filePath);
				headers = new HttpHeaders();
				headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
				headers.add("Pragma", "no-cache");
				headers.add("Expires", "0");
				headers.add("Content-Disposition", "attachment; filename=" + responsefile.getName());
				
				LOGGER.debug("download invoice step 4");
				if (PropertyValidator.isValid(filePath)) {	
					SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
					
					downloadName = "SOS";
					downloadName += formatter.format(new Date()).toString();
					downloadName = AlmUtils.cleanText(downloadName);
					downloadName +=   ".pdf";

					if (PropertyValidator.isValid(downloadName)) {
						response.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
						response.put("name", downloadName);

						return new ResponseEntity(response, HttpStatus.OK);
					} else {
						response.put("message", "Something went wrong");
						return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
					}
					
				}
			}
			
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Reconciles a base item's links with the list the client sends, saves the result, builds the
	 * linked-item payload with filterExternalItems, starts a change-log update for newly linked
	 * items, and pushes itemLinking. The sessionId path segment narrows which stored item links
	 * the client list may remove.
	 */
	@RequestMapping(value = "/update-base-item-links/{syncId}/{sessionId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateBaseItemLink(@RequestBody BaseItem inputItem, @PathVariable("syncId") String syncId, @PathVariable("sessionId") String sessionId) {
        // The item must exist; otherwise the handler answers 400 before any link changes.
        BaseItem savedItem = baseItemRepository.findOne(inputItem.getId());

        if (!PropertyValidator.isValid(savedItem)) {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            responseJson.put("success", false);
            responseJson.put("reason", "Invalid Input");
            return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
        }

		List<String> inputItemLinkedItemIds = new ArrayList<>();
		List<BaseItemLink> savedItemLinks = savedItem.getBaseItemLinks();
		List<BaseItemLink> newItemLinks = new ArrayList<>();
		List<String> newLinkedItemIds = new ArrayList<>();
		List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
		List<String> baseItemLinkIdsToDelete = new ArrayList<>();

		// If input item doesn't have baseItemLinks means all linkedItems are to be deleted
		if (!PropertyValidator.isValid(inputItem.getBaseItemLinks())) {
			// Item links, those with an itemId, are deleted, limited to the path session when one
			// is given. Links to other base items, which have no itemId, are kept in this branch.
			if (PropertyValidator.isValid(sessionId)) {
				for (BaseItemLink itemLink : savedItemLinks) {
					if (sessionId.equals(itemLink.getSessionId()) && PropertyValidator.isValid(itemLink.getItemId())) {
						baseItemLinkIdsToDelete.add(itemLink.getId());
					}					
				}
			} else {
				for (BaseItemLink itemLink : savedItemLinks) {
					if (PropertyValidator.isValid(itemLink.getItemId())) {
						baseItemLinkIdsToDelete.add(itemLink.getId());						
					}					
				}
			}
			
			for (BaseItemLink itemLink : savedItemLinks) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					String itemId = itemLink.getId();
					if (!baseItemLinkIdsToDelete.contains(itemId))
						updatedBaseItemLinks.add(itemLink);					
				} else {
					updatedBaseItemLinks.add(itemLink);
				}
			}

			baseItemLinkRepository.deleteByIdIn(baseItemLinkIdsToDelete);

			savedItem.setBaseItemLinks(updatedBaseItemLinks);
			Query query = new Query();
	        query.addCriteria(Criteria.where("tenant").is(savedItem.getTenant()).and("_id").is(new ObjectId(savedItem.getId())));
			Update update = new Update();
			mongoTemplate.updateMulti(query, update, "baseItem");
			savedItem = baseItemRepository.save(savedItem);
		} else {
			// Input links with an id are kept. Links without an id are new, and their item ids are
			// later handed to the change-log update.
			List<String> savedBaseItemLinkIdsFromInputItem = new ArrayList<>();
			List<String> savedBaseItemLinkIds = new ArrayList<>();

			for (BaseItemLink itemLink : inputItem.getBaseItemLinks()) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					inputItemLinkedItemIds.add(itemLink.getItemId());
				}
				
				if (!PropertyValidator.isValid(itemLink.getId())) {
					newItemLinks.add(itemLink);
					if (PropertyValidator.isValid(itemLink.getItemId()))
						newLinkedItemIds.add(itemLink.getItemId());
				}
				else
					savedBaseItemLinkIdsFromInputItem.add(itemLink.getId());
			}

			// A stored item link becomes a deletion candidate when its session matches the path
			// session, or when either side lacks a session. Candidates the client did not resend
			// are deleted. Example: stored L1, L2 and L3 in session S, input L1 and L3 plus a new
			// N: L2 is deleted, L1 and L3 are kept, and N is added.
			for (BaseItemLink itemLink : savedItemLinks) {
				if (PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(itemLink.getSessionId())) {
					if (itemLink.getSessionId().equals(sessionId) && PropertyValidator.isValid(itemLink.getItemId())) {
						savedBaseItemLinkIds.add(itemLink.getId());
					}
				} else {
					if (PropertyValidator.isValid(itemLink.getItemId())) {
						savedBaseItemLinkIds.add(itemLink.getId());
					}				
				}
			}

			// Delete list = candidates minus the ids the client resent.
			baseItemLinkIdsToDelete = new ArrayList<>(savedBaseItemLinkIds);
    		baseItemLinkIdsToDelete.removeAll(savedBaseItemLinkIdsFromInputItem);

			if (PropertyValidator.isValid(baseItemLinkIdsToDelete)) {
				baseItemLinkRepository.deleteByIdIn(baseItemLinkIdsToDelete);
			}

			// Kept item links that the client resent are un-archived. Links without an itemId are
			// un-archived only when resent with linkType parent_okr.
			for (BaseItemLink itemLink : savedItemLinks) {
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					String itemId = itemLink.getId();
					if (!baseItemLinkIdsToDelete.contains(itemId)) {
						if (savedBaseItemLinkIdsFromInputItem.contains(itemLink.getId()) && itemLink.isArchive())
							itemLink.setArchive(false);
						updatedBaseItemLinks.add(itemLink);
					}			
				} else {
					if (savedBaseItemLinkIdsFromInputItem.contains(itemLink.getId()) && itemLink.getLinkType().equals("parent_okr") && itemLink.isArchive())
						itemLink.setArchive(false);
					updatedBaseItemLinks.add(itemLink);
				}
			}

            if (PropertyValidator.isValid(newItemLinks)) {
				// Give new links distinct sequence values
				newItemLinks.sort(Comparator.comparing(BaseItemLink::getSequence));
				Set<Double> seenSequences = new HashSet<>();
				for (BaseItemLink link : newItemLinks) {
					double currentSequence = link.getSequence();
					while (seenSequences.contains(currentSequence)) {
						currentSequence += 1.0;
					}
					link.setSequence(currentSequence);
					seenSequences.add(currentSequence);
				}
				
				updatedBaseItemLinks.addAll(newItemLinks);
			}

			// Kept and new links are saved in one call, and the saved list, with ids on the new
			// links, replaces the item's links.
			updatedBaseItemLinks = baseItemLinkRepository.save(updatedBaseItemLinks);
			savedItem.setBaseItemLinks(updatedBaseItemLinks);
			savedItem = baseItemRepository.save(savedItem);
		}

        HashMap<String, Object> linkedItemsAndUpdatedItem = this.filterExternalItems(savedItem, inputItem);

        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
        HashMap<String, Object> pushJson = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, Object> pushMeta = new HashMap<>();

        // For objective and key-result items, the push meta starts from the client's metaMap and
        // keeps its fields.
        if (savedItem.getType().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()) ||
                savedItem.getType().contains(EnumKendis.OBJECTIVE.getCode())) {
            if (PropertyValidator.isValid(inputItem.getMetaMap())) {
                TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
                };
                pushMeta = gson.fromJson(inputItem.getMetaMap(), T.getType());
            }
        }

        // Non-objective items are pushed as ScrumOfScrums events. For Objective and KR types,
        // Feature items get their child items attached and the list follows the links' sequence,
        // with unlinked items last. Example: links sorted to item ids B, A and items A, B, C give
        // B, A, C.
        if (!savedItem.getType().contains("Objective") && !savedItem.getType().equals("KR")) {
            pushMeta.put("event", sosEnums.ScrumOfScrums.name());
        } else {
            pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
            List<Item> itemList = (List<Item>) linkedItemsAndUpdatedItem.get("linkedItems");
			
			if (PropertyValidator.isValid(itemList)) {			
				List<String> parentIds = new ArrayList<>();
				for (Item item : itemList) {
					if(item.getType().equals("Feature"))
						parentIds.add(item.getId());
				}
				// Children for all Feature ids are fetched in one call, scoped to the caller's
				// tenant.
				Map<String, List<Item>> parentChildItemsMap = this.externalEntitiesService.fetchChildItemsGroupedByParentId(parentIds, getLoggedInUserTenant());
				
				if (PropertyValidator.isValid(parentChildItemsMap)) {
					for (Item item : itemList) {
						if(item.getType().equals("Feature") && PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
							item.setSubItems(parentChildItemsMap.get(item.getId()));
						}
					}

					// This sorts the saved item's own link list in place, so the item in the
					// payload also lists its links by sequence.
					savedItem.getBaseItemLinks().sort(Comparator.comparing(BaseItemLink::getSequence));
					Map<String, Integer> baseItemLinkOrder = new HashMap<>();
					for (int i = 0; i < savedItem.getBaseItemLinks().size(); i++) {
						baseItemLinkOrder.put(savedItem.getBaseItemLinks().get(i).getItemId(), i);
					}
					itemList.sort(Comparator.comparingInt(item -> baseItemLinkOrder.getOrDefault(item.getId(), Integer.MAX_VALUE)));

					linkedItemsAndUpdatedItem.put("linkedItems", itemList);				
				}
			}
        }


		// The change-log update runs on the five-thread pool. The Future from submit is not kept,
		// so the response neither waits for the update nor reports its outcome.
		this.executorService.submit(() -> {
            try {
                changeLogService.updateItemAndChild(newLinkedItemIds);

            }catch (Exception e){
                throw new RuntimeException(e);
            }
        });


        pushMeta.put("syncId", syncId);
        pushJson.put("metaMap", gson.toJson(pushMeta));
        pushJson.put("push", "Self");
        pushJson.put("action", "itemLinking");
        pushJson.put("data", linkedItemsAndUpdatedItem);
        // A push serialization failure is logged, and the response is still returned.
        try {
            PushSender.sendMsg(mapper.writeValueAsString(pushJson));
        } catch (JsonProcessingException e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
        }

        return new ResponseEntity(linkedItemsAndUpdatedItem, HttpStatus.OK);
    }
	
	/**
	 * Archives one link of a base item. Without itemType, the id is matched against the links'
	 * itemId; with itemType BaseItem, against their baseItemId; any other itemType matches
	 * nothing. The answer is 200 whether or not a link was found, with savedImpediment only when
	 * one was archived. A push goes out only when the body carries metaMap, which is used directly
	 * as the meta map.
	 */
	@RequestMapping(value = "/remove-base-item-link", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteBaseItemLink(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		String itemId = (String)requestBody.get("itemId");
		String baseItemId = (String)requestBody.get("id");
		String itemType = (String)requestBody.get("itemType");
		BaseItem savedItem = this.baseItemRepository.findOne(baseItemId);
		if (!PropertyValidator.isValid(savedItem)) {
			responseJson = new HashMap<String, Object>();
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		}
		List<BaseItemLink> linkedItems = savedItem.getBaseItemLinks();
		HashMap<String, BaseItemLink> linkedItemMap = new HashMap<String, BaseItemLink>();
		for(BaseItemLink itemLink : linkedItems){
			if(!PropertyValidator.isValid(itemType)){
				if(PropertyValidator.isValid(itemLink.getItemId()))
					linkedItemMap.put(itemLink.getItemId(), itemLink);
			}
			else if(itemType.equals("BaseItem")) {
				if(PropertyValidator.isValid(itemLink.getBaseItemId()))
					linkedItemMap.put(itemLink.getBaseItemId(), itemLink);
			}
		}
		BaseItemLink linkedItemToRemove = linkedItemMap.get(itemId);

		
		if (PropertyValidator.isValid(linkedItemToRemove)) {
			linkedItemToRemove.setArchive(true);
			baseItemLinkRepository.save(linkedItemToRemove);
			baseItemRepository.save(savedItem);
			responseJson.put("savedImpediment", savedItem);
		}
		

		if(requestBody.containsKey("metaMap")) {
			HashMap<String, Object> pushJson = new HashMap<>();
			HashMap<String, Object> pushMeta = new HashMap<>();
			HashMap<String, Object> linkedItemToRemoveAndUpdatedItem = new HashMap<>();
			Gson gson = new GsonBuilder()
					.addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.create();

			pushMeta = (HashMap<String, Object>) requestBody.get("metaMap");
			linkedItemToRemoveAndUpdatedItem.put("savedImpediment", savedItem);
			linkedItemToRemoveAndUpdatedItem.put("linkedItemToRemove", linkedItemToRemove);

			if(savedItem.getType().contains("Objective") || savedItem.getType().equals("KR")) {
				pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
			}

			pushJson.put("metaMap", gson.toJson(pushMeta));
			pushJson.put("push", "Self");
			pushJson.put("action", "removeLinkedItem");			
			pushJson.put("data", linkedItemToRemoveAndUpdatedItem);
			ObjectMapper mapper = new ObjectMapper();

			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
			}
		}

		return new ResponseEntity(responseJson, HttpStatus.OK);
	}


	/**
	 * Sets the sequence of one link and pushes the reloaded item. A sequence that is not a number
	 * is stored as null. The right needed is edit-impediments or edit-action-points by item type;
	 * other types check plain edit-. If the item is not found, nothing changes and the answer is
	 * still 200.
	 */
	@RequestMapping(value = "scrum/update-item-sequence/{syncId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateItemSequence(@RequestBody HashMap<String, Object> requestBody,
            @PathVariable("syncId") String syncId) {

        HashMap<String, Object> responseJson = new HashMap<>();
        HashMap<String, Object> pushJson = new HashMap<>();
        HashMap<String, Object> pushMeta = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        String baseItemLinkId = (String) requestBody.get("baseItemLinkId");
		String itemId = (String )requestBody.get("itemId");
		Double sequence = null;
        Object k = requestBody.get("sequence");

		if(k instanceof Number)
            sequence = ((Number) k).doubleValue();
        
		String type = "";
        List<String> restrictions = KendisUtils.getRestrictions(this.workSpaceRepository, this.accessRoleRepository, (String) requestBody.get("workSpaceId"));
            
        // Check edit rights for the item type
        BaseItem baseItem = baseItemRepository.findOne(itemId);
        if (PropertyValidator.isValid(baseItem)) {
			if (baseItem.getType().equals(WorkFlow.WorkFlowType.Impediment.name())) {
                type = "impediments";
            } else if (baseItem.getType().equals(WorkFlow.WorkFlowType.ActionPoint.name())) {
                type = "action-points";
            }
            
            if (!KendisUtils.isActionAllowed("edit-" + type, restrictions))
                return onNotAllowed("edit-" + type);

			BaseItemLink baseItemLink = this.baseItemLinkRepository.findOne(baseItemLinkId);
            if (!PropertyValidator.isValid(baseItemLink)) {
                responseJson.put("success", false);
                responseJson.put("reason", "Invalid Input");
                return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
            }
			
			baseItemLink.setSequence(sequence);
			baseItemLinkRepository.save(baseItemLink);

			// The item is reloaded after the link is saved, so the pushed item carries the new
			// sequence.
			baseItem = baseItemRepository.findOne(itemId);

			pushMeta.put("event", sosEnums.ScrumOfScrums.name());
            pushMeta.put("syncId", syncId);
            Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
            pushJson.put("metaMap", gson.toJson(pushMeta));
            pushJson.put("push", "Self");
            pushJson.put("action", "impedimentAndActionPointUpdate");
            HashMap<String, Object> pushData = new HashMap<>();
            pushData.put("savedImpediment", baseItem);
            pushJson.put("data", pushData);

            try {
                PushSender.sendMsg(mapper.writeValueAsString(pushJson));
            } catch (JsonProcessingException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

        return new ResponseEntity(HttpStatus.OK);
    }

	/**
	 * Lists the item logs that markComplete writes for a session, newest createdOn first, by
	 * matching detail.sessionId inside the stored meeting.
	 */
	@RequestMapping(value = "scrum/get-mark-complete-log", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getMarkCompleteLog(@RequestBody HashMap<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        
		String sessionId = (String) requestBody.get("sessionId");
		Query query = new Query();
		query.addCriteria(Criteria.where("detail.sessionId").is(sessionId)
									.andOperator(
									Criteria.where("itemType").is(sosEnums.ScrumOfScrums.name()))
									);
		query.with(new Sort(Sort.Direction.DESC, "createdOn"));
		List<ItemLog> markedCompleteLogs = mongoTemplate.find(query, ItemLog.class);

		responseJson.put("markedCompleteLog", markedCompleteLogs);

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


	/**
	 * Finds base items that link to a work item in two steps: first its BaseItemLinks by itemId,
	 * then base items whose baseItemLinks references hold any of those link ids. Example: links L1
	 * and L2 point at item X, so base items referencing L1 or L2 are returned. No links gives an
	 * empty list; an invalid id gives 400.
	 */
	@RequestMapping(value = "detail-view/get-base-items/{itemId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> fetchItemBaseItems(@PathVariable("itemId") String itemId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		Query query = new Query();
		if (PropertyValidator.isValid(itemId)) {
			List<BaseItemLink> baseItemLinksOfItem = baseItemLinkRepository.findByItemId(itemId);
			if (PropertyValidator.isValid(baseItemLinksOfItem)) {
				List<ObjectId> baseItemContainerIds = new ArrayList<ObjectId>();
				for (BaseItemLink ic : baseItemLinksOfItem) {
					baseItemContainerIds.add(new ObjectId(ic.getId()));
				}

				query.addCriteria(Criteria.where("baseItemLinks.$id").in(baseItemContainerIds));
				List<BaseItem> baseItemList = mongoTemplate.find(query, BaseItem.class);
				responseJson.put("baseItems", baseItemList);
				return new ResponseEntity(responseJson, HttpStatus.OK);
			}

			responseJson.put("baseItems", new ArrayList<BaseItem>());
			return new ResponseEntity(responseJson, HttpStatus.OK);

		}

		responseJson.put("success", false);
		responseJson.put("message", "item id required");
		return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Needs both ids, and returns the session title, its active board id and the meeting's start
	 * date.
	 */
	@RequestMapping(value = "/get-status-workflow-info", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchStatusWorkflowInfo(@RequestBody HashMap<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();		
		String sessionId = (String) requestBody.get("sessionId");
		String sosId = (String) requestBody.get("sosId");
		if (PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(sosId)) {
			Session session = sessionRepository.findOne(sessionId);
			ScrumOfScrums sos = sosRepository.findOne(sosId);
					
			responseJson.put("boardName", session.getTitle());
			responseJson.put("boardId", session.getActiveSessionBoard());
			responseJson.put("sosDate", sos.getStartDate());
			return new ResponseEntity(responseJson, HttpStatus.OK);
		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid session id or sos id");
        return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
    }

	/**
	 * Fills DST savings and raw offset, both in milliseconds, for the submitted site's zone.
	 * Example: a zone at UTC+5:30 without DST gives rawOffset 19800000 and dstSavings 0. An
	 * unknown id gives the GMT values.
	 */
	@RequestMapping(value = "/get-site-info", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchSiteInfo(@RequestBody PiSite site) {
		HashMap<String, Object> responseJson = new HashMap<>();
		
		TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());
		site.setDstSavings(timeZone.getDSTSavings());
		site.setRawOffset(timeZone.getRawOffset());

		responseJson.put("site", site);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

	
	/**
	 * Builds the payload for updateBaseItemLink: the saved item together with its linked work
	 * items. Along the way, each saved link's linkedItemById snapshot is refreshed.
	 */
	private HashMap<String, Object> filterExternalItems(BaseItem savedImpediment, BaseItem impediment) {
		Map<String, Object> externalItemIds = new HashMap<>();
		List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
		List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
		List<String> impedimentSessionIds = new ArrayList<String>();
		for (BaseItemLink impdtContainer : savedImpedimentContainers) {
			if(PropertyValidator.isValid(impdtContainer.getSessionId()))
				impedimentSessionIds.add(impdtContainer.getSessionId());
		}

		// The distinct session ids of the saved links decide which active boards
		// setActiveBoardItems searches.
		impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());

		List<Session> sessions = sessionRepository.findSessionsByIdIn(impedimentSessionIds);

		List<String> savedLinkedItemsIds = new ArrayList<>();
		Map<String, Object> savedLinkedItemsById = new HashMap<>();
		List<Item> savedLinkedItems = new ArrayList<>();

		List<String> linkedItemsIds = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();

		// Get saved base item links
		for (BaseItemLink itemLink	: savedImpedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				savedLinkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
				}

				if (PropertyValidator.isValid(linkedItems)) {
					savedLinkedItems.add(itemLink.getLinkedItem());
				}
			}
		}

		// Get base item links from input base item
		for (BaseItemLink itemLink	: impedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				linkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}

				if(PropertyValidator.isValid(itemLink.getLinkedItemById()))
					linkedItems.add(itemLink.getLinkedItem());
			}
		}

		// setActiveBoardItems fills externalItemIds with a toSimpleObject snapshot for each item
		// it finds locally.
		List<Item> itemsList = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>());

		if (PropertyValidator.isValid(itemsList)) {
			
			if (!(savedImpediment.getType().contains("Objective") || savedImpediment.getType().equals("KR"))) {
				setFeatureStoryPoints(savedLinkedItems);
			}
			
			// Stored snapshots are merged after the fresh ones, and the client's snapshots after
			// those, so for the same id the client's value wins.
			if (PropertyValidator.isValid(savedLinkedItemsById)) {
				externalItemIds.putAll(savedLinkedItemsById);
			}

			if(PropertyValidator.isValid(linkedItemsById)){
				externalItemIds.putAll(linkedItemsById);
			}

			// Reassign linked item data for each saved link
			for (BaseItemLink itemLink :	savedImpedimentContainers) {
				// Each link keeps exactly one entry, for its own itemId; a null value is stored
				// when no source had that id.
				if (PropertyValidator.isValid(itemLink.getItemId())) {
					Map<String, Object> newLinkedItemById = new HashMap<>();
					newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));
					itemLink.setLinkedItemById(newLinkedItemById);
				}
			}

			savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);
			savedImpediment.setBaseItemLinks(savedImpedimentContainers);

			savedImpediment = baseItemRepository.save(savedImpediment);
			for(BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
				itemLink.adjustLinkedItemIds();
			}
		}

		
		HashMap<String, Object> response = new HashMap<>();

		// Features in the result get story points summed from their children, except when the base
		// item is an objective or key result.
		if (!(savedImpediment.getType().contains("Objective") || savedImpediment.getType().equals("KR"))) {
			setFeatureStoryPoints(itemsList);
		}
		
		// For Objective and KR types, the status is replaced by a new Status holding only id,
		// title, color and category.
		if (PropertyValidator.isValid(savedImpediment.getStatus()) && (savedImpediment.getType().contains("Objective") || savedImpediment.getType().equals("KR"))) {
			Status status = new Status(savedImpediment.getStatus().getId(), savedImpediment.getStatus().getTitle(), savedImpediment.getStatus().getColor(), savedImpediment.getStatus().getCategory());
			savedImpediment.setStatus(status);
		}

		response.put("savedImpediment", savedImpediment);
		response.put("linkedItems", itemsList);
		return response;
	}

	/**
	 * Resolves a base item's linked work items within the active boards of the given sessions, in
	 * two passes. The first pass finds items by id, originItemId or duplicateOfId. The second
	 * looks up the remaining linkedItemById entries that have no localId by their external key.
	 * Found items get shallow session boards and an external link, and, in the first pass, a
	 * toSimpleObject snapshot in externalIds keyed by item id.
	 */
	private List<Item> setActiveBoardItems(BaseItem impediment, List<Session> sessions, Map<String, Object> externalIds, Map<String, Item> externalItemsMap) {
		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();
		if(PropertyValidator.isValid(sessions))
			for(Session s : sessions) {
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
			}
		
		List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
		List<String> linkedItemsIds = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();

		// Get base item links from input impediment item
		for (BaseItemLink itemLink	:	impedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				linkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}

				if (PropertyValidator.isValid(linkedItems)) {
					linkedItems.add(itemLink.getLinkedItem());
				}
			}
		}
		
		List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(linkedItemsIds);
		if(externalIds==null)
			externalIds = new HashMap<>();


		// Initially items are loaded from the local database
		if(PropertyValidator.isValid(activeSessionBoardIds) && PropertyValidator.isValid(linkedItemsIds)){
			Query query = new Query();
			query.addCriteria(
				new Criteria().andOperator( 
					new Criteria().orOperator(Criteria.where("_id").in(objectIds),Criteria.where("originItemId").in(linkedItemsIds),Criteria.where("duplicateOfId").in(linkedItemsIds)),
					Criteria.where("sessionBoards.$id").in(activeSessionBoardIds))
			);
			// The projection limits the loaded fields; parent is added only for non-objective
			// items.
			query.fields()
				.include("title")
				.include("key")
				.include("type")
				.include("storyPoints")
				.include("tfsId")
				.include("kendisKey")
				.include("tfsURL")
				.include("status")
				.include("teamContainers")
				.include("jiraId")
				.include("jiraKey")
				.include("jiraURL")
				.include("issueType")
				.include("jiraIssueTypeId")
				.include("tfsItemType")
				.include("tfsItemTypeIcon")
				.include("sessionBoards")
				.include("originItemId")
				.include("duplicateOfId")
				.include("externalReferenceURL")
				.include("status");

				if(!(impediment.getType().contains("Objective") || impediment.getType().equals("KR"))) {
					query.fields().include("parent");
				}
			List<Item> itemList = mongoTemplate.find(query, Item.class);

			if(PropertyValidator.isValid(itemList)){
				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				linkedItemsIds = itemIds;
				linkedItems = itemList;

				for(Item item : itemList){
					// set session shallow ref to reduce payload
					if (PropertyValidator.isValid(item.getSessionBoards())) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for(SessionBoard sb : item.getSessionBoards()){
							SessionBoard sessionBoard= new SessionBoard(sb.getId(),sb.getSession());
							sessionBoards.add(sessionBoard);
						}
						item.setSessionBoards(sessionBoards);
					}

					if (PropertyValidator.isValid(item.getStatus()) && (impediment.getType().contains("Objective") || impediment.getType().equals("KR"))) {
						Status status = new Status(item.getStatus().getId(), item.getStatus().getTitle(), item.getStatus().getColor(), item.getStatus().getCategory());
						item.setStatus(status);
					}

					itemIds.add(item.getId());
					if(PropertyValidator.isValid(item.getJiraId())){
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink);
					}

					if(externalIds!=null){
						externalIds.put(item.getId(), toSimpleObject(item));
					} 

					// Items found here are removed from the pending entries, so the second pass
					// looks up only what is still missing.
					if(externalItemsMap!=null && linkedItemsById!=null){
						linkedItemsById.remove(item.getId());
						if(PropertyValidator.isValid(item.getJiraId()))
							externalItemsMap.put(item.getJiraKey(), item);
						else if(PropertyValidator.isValid(item.getTfsId()))
							externalItemsMap.put(item.getTfsId(), item);
					}
				}
			}
			else{
				linkedItemsIds = new  ArrayList<>();
			}
		}

		// Look up the remaining linked items by their external keys
		if(externalItemsMap!=null && linkedItemsById!=null) {
			Set<String> ids = linkedItemsById.keySet();
			List<String> keys = new ArrayList<>();
			HashMap<String, Object> idByKey = new HashMap<>();
			// Pending entries whose snapshot has a localId are local items and are not looked up.
			// The others are indexed as key_session. Example: entry x with key K1 and session_id
			// s1 is stored as K1_s1 -> x.
			for (String id : ids) {
				Map<String, Object> obj = (Map<String, Object>)linkedItemsById.get(id);
				String localId = (String) obj.get("localId");
				if (!PropertyValidator.isValid(localId)) {
					String key = (String) obj.get("key");
					idByKey.put(key+"_"+(String)obj.get("session_id"), id);
					keys.add(key);
				}
			}

			// Items already fetched by id are excluded. With no active boards, the $in on an empty
			// list matches nothing.
			Query query = new Query();
			query.addCriteria(
				new Criteria()
				.andOperator( 
					new Criteria().orOperator(Criteria.where("jiraKey").in(keys),Criteria.where("tfsId").in(keys)),
					Criteria.where("sessionBoards.$id").in(activeSessionBoardIds),
					Criteria.where("_id").nin(objectIds) //exclude if already fetched
					)
			);
			query.fields()
				.include("title")
				.include("key")
				.include("type")
				.include("storyPoints")
				.include("tfsId")
				.include("kendisKey")
				.include("tfsURL")
				.include("status")
				.include("teamContainers")
				.include("jiraId")
				.include("jiraKey")
				.include("jiraURL")
				.include("issueType")
				.include("jiraIssueTypeId")
				.include("tfsItemType")
				.include("tfsItemTypeIcon")
				.include("sessionBoards")
				.include("originItemId")
				.include("duplicateOfId")
				.include("externalReferenceURL")
				.include("status");

				if (!(impediment.getType().contains("Objective") || impediment.getType().equals("KR"))) {
					query.fields().include("parent");
				}

			List<Item> itemList = mongoTemplate.find(query, Item.class);

			if(PropertyValidator.isValid(itemList)){
				for(Item item : itemList) {
					if (PropertyValidator.isValid(item.getSessionBoards())) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for(SessionBoard sb : item.getSessionBoards()){
							SessionBoard sessionBoard= new SessionBoard(sb.getId(),sb.getSession());
							sessionBoards.add(sessionBoard);
						}
						item.setSessionBoards(sessionBoards);
					}


					if (PropertyValidator.isValid(item.getStatus()) && (impediment.getType().contains("Objective") || impediment.getType().equals("KR"))) {
						Status status = new Status(item.getStatus().getId(), item.getStatus().getTitle(), item.getStatus().getColor(), item.getStatus().getCategory());
						item.setStatus(status);
					}

					String externalLink = getItemLink(item);
					item.setExternalReferenceURL(externalLink);

					if(!PropertyValidator.isValid(item.getSessionBoards()))
						continue;
					// A match clears a pending entry only when both the key and the item's first
					// board session agree.
					String sId = item.getSessionBoards().get(0).getSession().getId();
					if(PropertyValidator.isValid(item.getJiraId())) {
						if(idByKey.containsKey(item.getJiraKey()+"_"+sId))
							linkedItemsById.remove(idByKey.get(item.getJiraKey()+"_"+sId));
					}
					else if(PropertyValidator.isValid(item.getTfsId())) {
						if(idByKey.containsKey(item.getTfsId()+"_"+sId))
							linkedItemsById.remove(idByKey.get(item.getTfsId()+"_"+sId));
					}
					
					// Items already snapshotted in the first pass are not added a second time.
					if(!externalIds.containsKey(item.getId())) {
						linkedItems.add(item);
						linkedItemsIds.add(item.getId());
					}
				}
			}

			// if still have references not found 
			ids = linkedItemsById.keySet();
			if(PropertyValidator.isValid(ids)){
				linkedItemsIds.addAll(ids);
			}
		}

		return linkedItems;
	}

	/**
	 * Builds an item's browse link from its first board's session. With ALM enabled, the base is
	 * the first ALM account's jiraAuthRedirectURL, or its url, plus /browse, or else the item's
	 * tfsURL when tfs configurations exist. Otherwise the base is the session's jiraBaseURL, or
	 * empty. With a jiraKey the link is base/key, or javascript:void(0); for an empty base, except
	 * that a stored externalReferenceURL is kept when jiraId is missing. Without a jiraKey the
	 * result is empty; without boards it is null.
	 */
	private String getItemLink(Item item){
		String externalLink = "";
		if(!PropertyValidator.isValid(item.getSessionBoards()))
			return null;
		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		Session session = sessionBoard.getSession();
		String referenceBaseUrl = null;
		if (session.getAlmEnabled()) {
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				if (PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())){
					 referenceBaseUrl = (session.getAlmConfigurations().get(0)).getAlmAccount().getJiraAuthRedirectURL() + "/browse";
				} else {
					referenceBaseUrl = (session.getAlmConfigurations().get(0)).getAlmAccount().getUrl() + "/browse";
				}
			} else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
				referenceBaseUrl = item.getTfsURL();
			}
		} else { 
			if (session.getJiraBaseURL() != null)
				referenceBaseUrl = session.getJiraBaseURL();
			else 
				referenceBaseUrl = "";
		}

		if(item.getJiraKey() != null && item.getJiraId() != null){
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		}
		else if( item.getJiraKey() != null && item.getExternalReferenceURL() != null){
			externalLink = item.getExternalReferenceURL();
		}
		else if( item.getJiraKey() != null ){
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		}
		
		return externalLink;
	}


	/**
	 * Produces the compact snapshot stored in linkedItemById. When both jiraId and tfsId exist,
	 * key ends up as tfsId because it is written second. Items with neither id are local: key is
	 * jiraKey, else kendisKey, else empty, and localId is set, which is what makes
	 * setActiveBoardItems skip the key lookup for them.
	 */
	public HashMap<String, ? super Object> toSimpleObject(Item item){
		HashMap< String, ? super Object> rowData = new HashMap<>();
		if(PropertyValidator.isValid(item.getJiraId())){
			rowData.put("jiraId", item.getJiraId());
			rowData.put("jiraKey", item.getJiraKey());
			rowData.put("key", item.getJiraKey());
		}
		if(PropertyValidator.isValid(item.getTfsId())){
			rowData.put("tfsId", item.getTfsId());
			rowData.put("key", item.getTfsId());
			rowData.put("tfsURL", item.getTfsURL());
		}
		// A stored externalReferenceURL is recomputed through getItemLink; otherwise the item's
		// own value is copied as it is.
		if(PropertyValidator.isValid(item.getTfsId()) || PropertyValidator.isValid(item.getJiraId())){
			if(PropertyValidator.isValid(item.getExternalReferenceURL()))
				rowData.put("externalReferenceURL", getItemLink(item));
			else
				rowData.put("externalReferenceURL", item.getExternalReferenceURL());
		}
		else {
			if(PropertyValidator.isValid(item.getJiraKey()))
				rowData.put("key", item.getJiraKey());
			else if (PropertyValidator.isValid(item.getKendisKey())) {
				rowData.put("key", item.getKendisKey());
			} else 
				rowData.put("key", "");

			rowData.put("localId", item.getId());
		}
		// The session fields are added only when the first board and its session are both present.
		if(PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0)) && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
			rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
			rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
			rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
		}

		return rowData;

	}

	/**
	 * For each Feature, replaces storyPoints on the object with the sum over its children from
	 * findByParentId, one query per feature; nothing is saved here. Example: children with 3 and 5
	 * points give 8.
	 */
	private void setFeatureStoryPoints(List<Item> items) throws RuntimeException {
        for(Item item : items){
            if(PropertyValidator.isValid(item)){

                // A feature's story points are the sum of its children's story points
                if(item.getType().equals("Feature")){
                    Double storyPoints = 0.0 ;
                    List<Item> childList = itemRepository.findByParentId(item.getId());
                    for (Item childItem : childList){
                        if(PropertyValidator.isValid(childItem)){
                            storyPoints = storyPoints + childItem.getStoryPoints();
                        }
                    }
                    item.setStoryPoints(storyPoints);
                }
            }
        }

    }

	/**
	 * Returns the sessions in the workspaces the logged-in user can reach: every non-module
	 * workspace for admins and super admins, otherwise the workspaces of the user's access roles.
	 */
	@Deprecated
	private List<Session> fetchWorkspaceSessions() {
        User user = UserContextUtil.getUserContext().getLoggedInUser();
        List<Session> piBoards = new ArrayList<>();
        Set<WorkSpace> workSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

        // Admins get synthetic access roles for each non-module workspace. Other users' roles come
        // from the repository, skipping any role without a workspace.
        if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());
            for (WorkSpace workSpace : workSpaces) {
                WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                accessRole.setWorkSpace(workSpace);
                accessRole.setUser(user);
                workSpaceAccessRoles.add(accessRole);
            }
        } else {
            workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
            for(WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
                if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
                    workSpaces.add(workSpaceAccessRole.getWorkSpace());
                }
            }
        }

        if (PropertyValidator.isValid(workSpaces)) {
            piBoards = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
        }

        return piBoards;
    }

	/**
	 * Shared refusal: answers 400 with rightsError naming the denied action.
	 */
	private ResponseEntity<Object> onNotAllowed(String msg) {
		HashMap responseJson = new HashMap<String, Object>();
		responseJson.put("rightsError", msg);
		return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Carries unfinished impediments and action points from the old meeting to the new one. It
	 * loads the old meeting's links and finds the Impediment and ActionPoint items that reference
	 * any of them. Each item whose status category is not DONE gets a copy of every old link it
	 * holds, stamped with now, the user and the new meeting id; system links are not copied.
	 * Example: an open item with [L1 of the old meeting, L9] ends with [L1, L9, copy of L1].
	 */
	private void moveImpediments(Date now, User user, List<Scrum> scrums, String newSoSId, String oldSoSId) {
		if (PropertyValidator.isValid(scrums)) {

			HashMap<String, String> oldScrumId = new HashMap<String, String>();
			for (Scrum scrum : scrums) {
				oldScrumId.put(scrum.getDuplicateOfId(), scrum.getId());
			}			

			boolean itemsUpdated = false;
			Query query = new Query();
			List<String> types = new ArrayList<>();
			List<ObjectId> linkIds = new ArrayList<ObjectId>();
			List<BaseItemLink> linksToSave = new ArrayList<>();
			// linksMap records each old link's position in oldLinks, so a link found on an item is
			// copied from the repository's version.
			Map<String, Integer> linksMap = new HashMap<String, Integer>();
			List<BaseItemLink> oldLinks = baseItemLinkRepository.findByScrumOfScrumId(oldSoSId);

			// Link ids are converted to ObjectIds because the query matches the $id of the item's
			// link references.
			for (int i = 0; i < oldLinks.size(); i++) {
				linkIds.add(new ObjectId(oldLinks.get(i).getId()));
				linksMap.put(oldLinks.get(i).getId(), i);
			}

			// Impediments
			types.add(WorkFlow.WorkFlowType.Impediment.name());
			types.add(WorkFlow.WorkFlowType.ActionPoint.name());

			query.addCriteria(Criteria.where("baseItemLinks.$id").in(linkIds));
			query.addCriteria(Criteria.where("type").in(types));
			List<BaseItem> impediments = mongoTemplate.find(query, BaseItem.class);

			for (BaseItem impediment : impediments) {
				if(!impediment.getStatus().getCategory().equals(EnumStatusCategory.DONE.getCode())) {
					List<BaseItemLink> links = impediment.getBaseItemLinks();
					if (PropertyValidator.isValid(links)) {
						// size is taken before the loop, so copies appended during the loop are
						// not visited again.
						int size = links.size();
						for (int i = 0; i < size; i++) {
							// Copy links that belong to the old SoS
							if (linksMap.containsKey(links.get(i).getId())) {
								Integer index = linksMap.get(links.get(i).getId());
								if (index > -1 && oldLinks.size() > index) {
									BaseItemLink link = oldLinks.get(index).copy();
									if (!PropertyValidator.isValid(link.getIsSystemLink())) {
										link.setCreatedOn(now);
										link.setCreatedBy(user.getUserName());
										link.setScrumOfScrumId(newSoSId);
										linksToSave.add(link);

										// The original link is saved together with its copy.
										linksToSave.add(oldLinks.get(index));
										impediment.getBaseItemLinks().add(link);
										itemsUpdated = true;
									}
								}
							}
						}
					}
					
				}
			}

			// Links and items are saved only when something was copied; the scrums are saved in
			// every case.
			if (itemsUpdated) {
				baseItemLinkRepository.save(linksToSave);
				baseItemRepository.save(impediments);
			}

			scrumRepository.save(scrums);
		}
	}

	/**
	 * Reports as sosStatus whether the session has a meeting. An invalid id gets 400 with a plain
	 * text body instead of the map.
	 */
	@RequestMapping(value = "/check-sos/configured/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> checkSosConfigured(@PathVariable("sessionId") String sessionId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (!PropertyValidator.isValid(sessionId)) {
			responseJson.put("sosStatus", false);
			return new ResponseEntity<>("Invalid Session Id", HttpStatus.BAD_REQUEST);
		}

		ScrumOfScrums ofScrums = sosRepository.findScrumOfScrumBySessionId(sessionId);
		if (ofScrums == null) {
			responseJson.put("sosStatus", false);
			return new ResponseEntity(responseJson, HttpStatus.OK);
		}

		responseJson.put("sosStatus", true);
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Stops the pool used by updateBaseItemLink on shutdown: queued change-log updates get 30
	 * seconds to finish, after which running ones are interrupted. If this thread is interrupted
	 * while waiting, the pool is stopped at once and the interrupt flag is restored.
	 */
	@PreDestroy
	private void shutdownExecutorAfterCompletion() {
		
		executorService.shutdown();

		try {
			if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
