package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.repackaged.com.google.common.base.Splitter;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * PI journey controller. Holds endpoints that delete SOS entries, toggle
 * capacity display, manage agenda columns and share links, and export planning
 * data as spreadsheets. It also serves the team sprint velocity view.
 */
@RequestMapping(value = "/pijourney")
@RestController
public class PIJourneyController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIJourneyController.class);

	@Autowired
	private PiJourneyRepository piJourneyRepository;

	@Autowired
	private PiAgendaRepository piAgendaRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private PiProgramRoleRepository piProgramRoleRepository;

	@Autowired
	private QuestionRepository questionRepository;

	@Autowired
	private AnswerRepository answerRepository;

	@Autowired
	private PiSosRepository piSosRepository;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private ServerCacheRepository serverCacheRepository;

	@Autowired
	private ExportService exportService;

	@RequestMapping(value = "/deleteSos/{sosId}/{syncId}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteSos(@PathVariable("sosId") String sosId,
			@PathVariable("syncId") String syncId) {

		PiSos sosToDelete = piSosRepository.findById(sosId);
		List<Question> questionsOfSosToDelete = sosToDelete.getQuestions();

		// if SOS had questions, delete them along with their answers
		if (PropertyValidator.isValid(questionsOfSosToDelete)) {

			// checking whether questionsOfSosToDelete holds only NULL entries
			boolean nullsOnly = questionsOfSosToDelete.stream().allMatch(x -> x == null);
			List<String> questionIdsToDelete = new ArrayList<>();

			if (!nullsOnly) {
				for (Question question : questionsOfSosToDelete) {
					questionIdsToDelete.add(question.getId());
				}
				answerRepository.deleteByQuestionIdIn(questionIdsToDelete);
				questionRepository.deleteByIdIn(questionIdsToDelete);
			}
		}

		// delete sos - id
		piSosRepository.delete(sosId);

		// push the delete event
		Map<String, Object> pushJson = new HashMap<>();
		pushJson.put("sosId", sosId);
		pushJson.put("metaMap", "{\"event\":\"sosDelete\", \"type\":\"sos\", \"syncId\":\""
				+ syncId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");

		ObjectMapper mapper = new ObjectMapper();
		try {
			PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		} catch (JsonProcessingException e) {
			LOGGER.debug(e.getMessage());
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(value = "/showLocationInCapacity/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> showLocationInCapacity(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Boolean show = (Boolean) body.get("show");

		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (show) {
			journey.setShowLocationInCapacity(true);
		} else {
			journey.setShowLocationInCapacity(false);
		}

		piJourneyRepository.save(journey);

		responseJson.put("success", true);
		responseJson.put("value", show);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/showRoleInCapacity/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> showRoleInCapacity(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		Boolean show = (Boolean) body.get("show");

		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (show) {
			journey.setShowRoleInCapacity(true);
		} else {
			journey.setShowRoleInCapacity(false);
		}

		piJourneyRepository.save(journey);

		responseJson.put("success", true);
		responseJson.put("value", show);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/excludeColumnInAgenda/{agendaId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> excludeColumnInAgenda(@PathVariable("agendaId") String agendaId,
			@RequestBody HashMap<String, Object> body) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String column = (String) body.get("column");
		Boolean exclude = (Boolean) body.get("exclude");

		PiAgenda agenda = piAgendaRepository.findOne(agendaId);

		if (exclude) {
			if (agenda.getExcludeColumns() == null) {
				agenda.setExcludeColumns(new ArrayList<>());
			}
			if (!agenda.getExcludeColumns().contains(column)) {
				agenda.getExcludeColumns().add(column);
			}
			piAgendaRepository.save(agenda);
		} else {
			if (PropertyValidator.isValid(agenda.getExcludeColumns()) && agenda.getExcludeColumns().contains(column)) {
				agenda.getExcludeColumns().remove(column);
				piAgendaRepository.save(agenda);
			}
		}
		responseJson.put("success", true);
		responseJson.put("column", column);
		responseJson.put("status", exclude);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/createShareUrl/{journeyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createShareUrl(@PathVariable("journeyId") String journeyId,
			@RequestBody HashMap<String, String> body) {

		HashMap<String, Object> responseJson = new HashMap<>();

		PiJourney piJourney = piJourneyRepository.findOne(journeyId);
		if (piJourney.getShareUrl() != null) {
			responseJson.put("success", false);
			responseJson.put("reason", "AlreadyExist");
		} else {
			String params = body.get("params");
			String accessToken = UUID.randomUUID().toString();

			ServerCache serverCache = new ServerCache();
			serverCache.setKey(accessToken);
			serverCache.setValue(params);
			serverCache.setTime(new Date());

			serverCacheRepository.save(serverCache);

			String url = "/pijourney/public_share/root?token=" + accessToken;
			piJourney.setShareUrl(url);
			piJourneyRepository.save(piJourney);

			responseJson.put("success", true);
			responseJson.put("url", url);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/stopPublicShare/{journeyId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> stopPublicShare(@PathVariable("journeyId") String journeyId) {

		HashMap<String, Object> responseJson = new HashMap<>();

		PiJourney piJourney = piJourneyRepository.findOne(journeyId);
		if (piJourney.getShareUrl() == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "NotExist");
		} else {
			String url = piJourney.getShareUrl();
			String accessToken = getParam(url, "token");

			serverCacheRepository.deleteByKey(accessToken);

			piJourney.setShareUrl(null);
			piJourneyRepository.save(piJourney);

			responseJson.put("success", true);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/public_share/decryptShareUrl", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> decryptShareUrl(@RequestBody HashMap<String, String> body,
			final HttpServletRequest request) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String token = body.get("token");

		ServerCache serverCache = serverCacheRepository.findByKey(token);
		if (PropertyValidator.isValid(serverCache)) {
			responseJson.put("success", true);
			responseJson.put("params", serverCache.getValue());
		} else {
			responseJson.put("success", false);
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	private String getParam(String url, String name) {
		String params = url.substring(url.indexOf("?") + 1, url.length());
		Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);

		return split.get(name);
	}

	@RequestMapping(value = "/exportProgramRoleData/tab/{sessionBoardId}/{journeyId}/{downloadType}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> exportProgramRoleTab(@PathVariable("sessionBoardId") String sessionBoardId,
			@PathVariable("journeyId") String journeyId, @PathVariable("downloadType") String downloadType) {

		try {
			HashMap<String, Object> responseJson = new HashMap<>();
			List<PiProgramRole> programRoles = piProgramRoleRepository.findByPiJourneyId(journeyId);

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			String[] teamSequence = sessionBoard.getTeamSequence();
			List<Team> teamList = sessionBoard.getTeams();

			String filePath = exportService.exportProgramAndTeamRoles(programRoles, teamList, downloadType,
					teamSequence);

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
					+ "Program_Roles_" + formatter.format(new Date()) + ".xls";

			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/export/questionsAndAnswers/{sosId}/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportQuestionAndAnswers(@RequestBody List<Team> teamsSelected,
			@PathVariable("sosId") String sosId, @PathVariable("sessionBoardId") String sessionBoardId) {
		try {
			int totalTeams = 0;
			HashMap<String, Object> responseJson = new HashMap<>();
			List<Team> selectedTeams = teamsSelected;

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			totalTeams = sessionBoard.getTeams().size();

			if (!PropertyValidator.isValid(sosId)) {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			} else {
				PiSos piSos = piSosRepository.findById(sosId);
				List<Question> questions = piSos.getQuestions();
				if (!PropertyValidator.isValid(questions)) {
					questions = new ArrayList<>();
				}

				List<String> questionIds = new ArrayList<>();
				List<String> teamIds = new ArrayList<>();

				for (Question question : questions) {
					questionIds.add(question.getId());
				}

				for (Team sosTeam : selectedTeams) {
					teamIds.add(sosTeam.getId());
				}

				List<Answer> answers = answerRepository.findByQuestionIdInAndTeamIdIn(questionIds, teamIds);

				responseJson.put("questions", questions);
				responseJson.put("answers", answers);

				String filePath = exportService.exportQuestionAnswers(selectedTeams, questions, answers, totalTeams);

				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

				String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
						+ "Planning_SOS_" + formatter.format(new Date()) + ".xls";

				HashMap<String, Object> data = new HashMap<>();
				data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
				data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

				return new ResponseEntity<>(data, HttpStatus.OK);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>("Error Fetching Logs", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/export-team-capacity", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportTeamCapacity(
			@RequestBody HashMap<String, Object> requestBody) {

		try {
			String filePath = "";
			HashMap<String, Object> response = new HashMap<>();
			String piJourneyId = (String) requestBody.get("piJourneyId");
			String teamId = (String) requestBody.get("teamId");
			String sessionId = (String) requestBody.get("sessionId");
			String type = (String) requestBody.get("type");
			List<String> teamIds = (List<String>) requestBody.get("teamIds");
			List<String> filteredColumns = (List<String>) requestBody.get("filteredColumns");

			Query query = new Query();
			query.addCriteria(Criteria.where("id").in(teamIds));

			// Find all the teams based on team Ids
			List<Team> teamList = mongoTemplate.find(query, Team.class);

			// Fetch all the deleted teams [archive:true]
			Query query2 = new Query();
			query2.addCriteria(Criteria.where("id").in(teamIds));
			query2.addCriteria(Criteria.where("archive").is(true));
			List<Team> teamListDeleted = mongoTemplate.find(query2, Team.class);
			teamList.addAll(teamListDeleted);

			HashMap<String, Team> teamIdsMap = new HashMap<>();
			HashMap<String, PiTeamCapacity> teamsCapacityListMap = new HashMap<>();
			List<Team> teamsOrderedList = new ArrayList<>();

			for (Team team : teamList) {
				teamIdsMap.put(team.getId(), team);
			}
			// Maintaining the order of the requested team ids
			for (String teamIdOrder : teamIds) {
				teamsOrderedList.add(teamIdsMap.get(teamIdOrder));
			}

			SessionBoard sessionBoard = new SessionBoard();

			if (!PropertyValidator.isValid(piJourneyId)) {
				response.put("error", true);
				response.put("message", "Pi Journey Id invalid");
				return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
			} else {

				Session session = sessionRepository.findOne(sessionId);
				sessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());

				List<PiTeamCapacity> teamCapacityList = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(piJourneyId, sessionId);
				List<PiTeamCapacity> teamsCapacityOrdered = new ArrayList<>();
				for (PiTeamCapacity tc : teamCapacityList) {
					teamsCapacityListMap.put(tc.getTeam().getId(), tc);
				}
				// Maintaining the order of the requested team ids
				for (String teamIdOrder : teamIds) {
					teamsCapacityOrdered.add(teamsCapacityListMap.get(teamIdOrder));
				}

				// Export route for individual team's all their capacities & sprints
				if (type.equals("team")) {
					if (!PropertyValidator.isValid(teamId)) {
						filePath = exportService.exportTeamCapacity(sessionBoard, teamsCapacityOrdered, null, type, teamId, teamsOrderedList, filteredColumns);
						response.put("cap", teamCapacityList);
					} else {
						Team team = new Team();
						team.setId(teamId);
						PiTeamCapacity teamCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionIdAndTeam(piJourneyId, sessionId, team);
						filePath = exportService.exportTeamCapacity(sessionBoard, null, teamCapacity, type, teamId, teamsOrderedList, filteredColumns);
						response.put("cap", teamCapacity);
					}
				} else if (type.equals("All")) {
					// Export route for entire session board
					filePath = exportService.exportTeamCapacity(sessionBoard, teamsCapacityOrdered, null, type, teamId, teamsOrderedList, filteredColumns);
					response.put("allCap", teamCapacityList);
				}
			}

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "Team Capacity"
					+ formatter.format(new Date()) + ".xls";
			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/export-pi-agenda/{sessionBoardId}/{piAgendaId}/{piJourneyId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportPiAgendaToExcel(@PathVariable("sessionBoardId") String sessionBoardId,
			@PathVariable("piAgendaId") String piAgendaId, @PathVariable("piJourneyId") String piJourneyId,
			@RequestBody List<String> selectedColumns) {

		try {

			// Find all the PiAgenda Days
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			PiAgenda piAgenda = piAgendaRepository.findOne(piAgendaId);
			List<PiAgendaDay> piAgendaDay = piAgenda.getPiAgendaDays();
			PiJourney piJourney = piJourneyRepository.findById(piJourneyId);
			List<PiSite> piJourneySitesList = piJourney.getSites();

			String filePath = exportService.exportPiAgendaData(piAgendaDay, selectedColumns, sessionBoardId, piJourneySitesList);

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_"
					+ "PI_Agenda_" + formatter.format(new Date()) + ".xls";

			HashMap<String, Object> data = new HashMap<>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(ex, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/team-sprint-velocity/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> fetchTeamSprintVelocity(@PathVariable String sessionBoardId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = new SessionBoard();
		sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		List<SessionBoard> sessionBoards = new ArrayList<>();
		sessionBoards.add(sessionBoard);
		// Fetching TeamSprintVelocitys to display sprint wise team velocities
		List<TeamSprintVelocity> teamSprintVelocityList = teamSprintVelocityRepository.findBySessionBoardId(sessionBoardId);

		responseJson.put("teamSprintVelocityList", teamSprintVelocityList);
		responseJson.put("teams", sessionBoard.getTeams());
		responseJson.put("sprints", sessionBoard.getContainers());

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
