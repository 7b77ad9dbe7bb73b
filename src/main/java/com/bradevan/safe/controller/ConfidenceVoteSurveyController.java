/*
 * Serves HTTP endpoints under /confidencevotesurvey for a session's confidence vote: creating a
 * questionnaire with its questions and deselected teams, reading it back, saving and counting
 * votes, resetting it, and exporting the results to a spreadsheet. Most reads and writes go to
 * ConfidenceVoteSurveyService, while the answer template, reset, notification and export paths use
 * the repositories and MongoTemplate directly. Changes other clients must see are broadcast
 * through PushSender as JSON whose metaMap field is itself a JSON string naming the event. A job
 * every three minutes, and the notifyService endpoint for a single vote, find votes about to start
 * or past their duration, push a VoteStart message and mark them NOTIFIED. Clients then call
 * notificationack to set ACKNOWLEDGED, which is the only status that removes a vote from those
 * queries.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Option;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.QuestionnaireRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.ConfidenceVoteSurveyService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.vos.AnswerVO;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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
 * The Class ConfidenceVoteSurveyController.
 */
@RequestMapping("/confidencevotesurvey")
@Controller
public class ConfidenceVoteSurveyController {

	/** The confidence vote survey service. */
	@Autowired
	private ConfidenceVoteSurveyService confidenceVoteSurveyService;

	/** The session repository. */
	@Autowired
	private SessionRepository sessionRepository;

	/** The session board repository. */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/** The answer template repository. */
	@Autowired
	private AnswerTemplateRepository answerTemplateRepository;

	/** The questionnaire repository. */
	@Autowired
	private QuestionnaireRepository questionnaireRepository;

	/** The question repository. */
	@Autowired
	private QuestionRepository questionRepository;

	/** The answer repository. */
	@Autowired
	private AnswerRepository answerRepository;

	/** The mongo template. */
	@Autowired
	private MongoTemplate mongoTemplate;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	/**
	 * Creates the questionnaire.
	 *
	 * @param payload   the payload
	 * @param sessionId the session id
	 * @return the response entity
	 */
	/*
	 * Description: To create questionnaire
	 */
	@RequestMapping(value = "/create/{sessionId}", method = RequestMethod.POST)
	public ResponseEntity<Object> createQuestionnaire(@RequestBody String payload,
			@PathVariable("sessionId") String sessionId) {
		// The body is parsed twice: Gson turns it into a map, then Jackson parses each field. The
		// fields questions, confidenceVote and deselectedTeams are cast to String, so the client
		// must send each one as a string that contains JSON, not as a nested object or array.
		Gson gson = new Gson();
		TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqBody = (HashMap<String, Object>) gson.fromJson(payload,
				typeToken.getType());
		String questionsJson = (String) reqBody.get("questions");
		String confidenceVoteJson = (String) reqBody.get("confidenceVote");
		String deselectedTeamsJson = (String) reqBody.get("deselectedTeams");

		ObjectMapper objectMapper = new ObjectMapper();
		List<Question> questions = null;
		try {
			// A parse failure is only logged at debug level. The variable then stays null and is
			// passed to addNewQuestionnaire as it is, and the same holds for the questionnaire and
			// teams below.
			questions = objectMapper.readValue(questionsJson,
					objectMapper.getTypeFactory().constructCollectionType(List.class, Question.class));
		} catch (IOException e) {
			LOGGER.debug(e.getMessage());
		}

		Questionnaire questionnaire = null;
		try {
			questionnaire = objectMapper.readValue(confidenceVoteJson, Questionnaire.class);
		} catch (IOException e) {
			LOGGER.debug(e.getMessage());
		}

		List<Team> teams = null;
		try {
			teams = objectMapper.readValue(deselectedTeamsJson,
					objectMapper.getTypeFactory().constructCollectionType(List.class, Team.class));
		} catch (IOException e) {
			LOGGER.debug(e.getMessage());
		}

		// The service reports rejection by putting an "error" key in the returned map, which
		// becomes a bare 400. Otherwise the map holds the saved questionnaire under
		// "confidenceVote" and the saved questions under "questions".
		Map<String, Object> urlTokenAndId = confidenceVoteSurveyService.addNewQuestionnaire(questionnaire, sessionId,
				questions, teams);
		if (urlTokenAndId.containsKey("error")) {
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		} else {

			Questionnaire savedQuestionnaire = (Questionnaire) urlTokenAndId.get("confidenceVote");
			List<Question> savedQuestions = (List<Question>) urlTokenAndId.get("questions");
			// The session is read after the service call, so the response carries whatever is
			// stored for it at that point, next to the saved questions and questionnaire.
			Session session = sessionRepository.findById(sessionId);
			Map<String, Object> sessionAndQuestions = new HashMap<>();
			sessionAndQuestions.put("savedQuestions", savedQuestions);
			sessionAndQuestions.put("session", session);
			sessionAndQuestions.put("confidenceVote", savedQuestionnaire);

			Map<String, Object> pushJson = new HashMap<>();
			pushJson.put("confidenceVote", savedQuestionnaire);
			// metaMap is a JSON-encoded string inside the JSON payload, so receivers must parse it
			// a second time to read the event name. The questionnaire, by contrast, is serialized
			// as a nested object.
			pushJson.put("metaMap", "{\"event\":\"confidenceVoteSaved\"}");

			ObjectMapper mapper = new ObjectMapper();

			try {
				// This overload sends no company id, unlike reset and the scheduled job. If
				// serialization fails, the failure is only logged and the caller still gets 200.
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}

			return new ResponseEntity<>(sessionAndQuestions, HttpStatus.OK);
		}
	}

	/**
	 * Fetch questionnaire.
	 *
	 * @param questionnaireId the questionnaire id
	 * @return the response entity
	 */
	/*
	 * Description: To fetch questionnaire
	 */
	@RequestMapping(value = "/fetchQuestionnaire/{questionnaireId}", method = RequestMethod.GET)
	public ResponseEntity<Object> fetchQuestionnaire(@PathVariable("questionnaireId") String questionnaireId) {
		Questionnaire questionnaire = confidenceVoteSurveyService.fetchQuestionnaire(questionnaireId);
		// A questionnaire that PropertyValidator rejects is answered with 204 and no body rather
		// than 404.
		if (!PropertyValidator.isValid(questionnaire)) {
			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		}
		return new ResponseEntity<>(questionnaire, HttpStatus.OK);
	}

	/**
	 * Gets the session.
	 *
	 * @param sessionId the session id
	 * @return the session
	 */
	/*
	 * Description: To get all the session details by session id
	 */
	@RequestMapping(value = "/getSession/{sessionId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getSession(@PathVariable("sessionId") String sessionId) {
		// Whatever the service returns is sent with 200, without the validity check that
		// fetchQuestionnaire applies.
		Session session = confidenceVoteSurveyService.getSession(sessionId);
		return new ResponseEntity<>(session, HttpStatus.OK);
	}

	/**
	 * Gets the teams.
	 *
	 * @param sessionId the session id
	 * @return the teams
	 */
	/*
	 * Description: To get all the team details by session id
	 */
	@RequestMapping(value = "/getTeams/{sessionId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getTeams(@PathVariable("sessionId") String sessionId) {
		// Teams are resolved from the session id by the service and returned unchanged.
		List<Team> teamList = confidenceVoteSurveyService.getTeams(sessionId);
		return new ResponseEntity<>(teamList, HttpStatus.OK);
	}

	/**
	 * Gets the questions.
	 *
	 * @param questionnaireId the questionnaire id
	 * @return the questions
	 */
	/*
	 * Description: To get all question details by questionnaire id
	 */
	@RequestMapping(value = "/getQuestions/{questionnaireId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getQuestions(@PathVariable("questionnaireId") String questionnaireId) {
		// Returns the questions that belong to the questionnaire id, in the order the service
		// gives them.
		List<Question> questionList = confidenceVoteSurveyService.getQuestionList(questionnaireId);
		return new ResponseEntity<>(questionList, HttpStatus.OK);
	}

	/**
	 * Save vote.
	 *
	 * @param payload         the payload
	 * @param questionnaireId the questionnaire id
	 * @return the response entity
	 */
	/*
	 * Description: To save the vote details
	 */
	@RequestMapping(value = "/saveVote/{questionnaireId}", method = RequestMethod.POST)
	public ResponseEntity<Object> saveVote(@RequestBody HashMap<String, Object> payload,
			@PathVariable("questionnaireId") String questionnaireId) {
		Map<String, Object> answersAndAnswerCounts = new HashMap<>();
		// The empty map created above is always replaced by the service result. An "error" key in
		// that result means the vote was rejected, which becomes a 400 with no body.
		answersAndAnswerCounts = confidenceVoteSurveyService.saveVote(payload, questionnaireId, null);
		if (answersAndAnswerCounts.containsKey("error")) {
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(answersAndAnswerCounts, HttpStatus.OK);
	}

	/**
	 * Gets the answers.
	 *
	 * @param questionnaireId the questionnaire id
	 * @return the answers
	 */
	/*
	 * Description: To get all the answer details
	 */
	@RequestMapping(value = "/getAnswers/{questionnaireId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getAnswers(@PathVariable("questionnaireId") String questionnaireId) {
		// Answer entities are converted to AnswerVO before being returned, so the response carries
		// the view objects and not the stored entities.
		List<Answer> answers = confidenceVoteSurveyService.getAnswers(questionnaireId, null);
		List<AnswerVO> answerVOs = confidenceVoteSurveyService.convertAnswerToAnswerVO(answers);
		return new ResponseEntity<>(answerVOs, HttpStatus.OK);
	}

	/**
	 * Checks if is vote submitted.
	 *
	 * @param questionnaireId the questionnaire id
	 * @param userId          the user id
	 * @return the response entity
	 */
	/*
	 * Description: To check about user submitted the vote or not
	 */
	@RequestMapping(value = "/getAnswers/{questionnaireId}/{userId:.+}", method = RequestMethod.GET)
	public ResponseEntity<Object> isVoteSubmitted(@PathVariable("questionnaireId") String questionnaireId,
			@PathVariable("userId") String userId) {
		// The userId pattern .+ in the mapping keeps dots inside the id. Without it, Spring's
		// suffix matching would cut off everything after the last dot. The result is a plain
		// boolean body.
		boolean voteSubmission = confidenceVoteSurveyService.getAnswersByUser(questionnaireId, userId, null);
		return new ResponseEntity<>(voteSubmission, HttpStatus.OK);
	}

	/**
	 * Gets the answers count.
	 *
	 * @param questionnaireId the questionnaire id
	 * @return the answers count
	 */
	/*
	 * Description: To get answer count based on questionnaire id
	 */
	@RequestMapping(value = "/getAnswersCount/{questionnaireId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getAnswersCount(@PathVariable("questionnaireId") String questionnaireId) {
		// Counts are computed by the service; the null third argument is passed in the same way as
		// in the other answer lookups here.
		Map<String, Object> answerCount = confidenceVoteSurveyService.getAnswersCount(questionnaireId, null);
		return new ResponseEntity<>(answerCount, HttpStatus.OK);
	}

	/**
	 * Gets the answer template id.
	 *
	 * @return the answer template id
	 */
	/*
	 * Description: To get answer template details
	 */
	@RequestMapping(value = "/getAnswerTemplateId", method = RequestMethod.GET)
	public ResponseEntity<Object> getAnswerTemplateId() {

		// The template is found by its fixed name and created on first request if none exists.
		// When several share the name, the first one returned is used.
		List<AnswerTemplate> answerTemplate = answerTemplateRepository.findByName("Confidence Vote");
		String answerTemplateId = null;
		if (answerTemplate.isEmpty()) {
			answerTemplateId = setAnswerTemplate();
		} else {
			answerTemplateId = answerTemplate.get(0).getId();
		}
		return new ResponseEntity<>(answerTemplateId, HttpStatus.OK);
	}

	/**
	 * Gets the session by confidence vote id.
	 *
	 * @param confidenceVoteId the confidence vote id
	 * @return the session by confidence vote id
	 */
	/*
	 * Description: To get session details by confidence vote id
	 */
	@RequestMapping(value = "/getSessionByConfidenceVoteId/{confidenceVoteId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getSessionByConfidenceVoteId(
			@PathVariable("confidenceVoteId") String confidenceVoteId) {
		// A session that fails PropertyValidator is answered with 204, as in fetchQuestionnaire.
		Session session = confidenceVoteSurveyService.getSessionByConfidenceVoteId(confidenceVoteId);
		if (!PropertyValidator.isValid(session)) {
			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		}
		return new ResponseEntity<>(session, HttpStatus.OK);
	}

	/**
	 * Checks if is vote submitted for team.
	 *
	 * @param questionnaireId the questionnaire id
	 * @param userId          the user id
	 * @param questionId      the question id
	 * @return the response entity
	 */
	/*
	 * Description: To check about vote submitted for team or not
	 */
	@RequestMapping(value = "/getAnswers/{questionnaireId}/{questionId}/{userId:.+}", method = RequestMethod.GET)
	public ResponseEntity<Object> isVoteSubmittedForTeam(@PathVariable("questionnaireId") String questionnaireId,
			@PathVariable("userId") String userId, @PathVariable("questionId") String questionId) {
		// The answer depends only on the question id and the user id given to the service.
		boolean voteSubmission = confidenceVoteSurveyService.getAnswerForTeamByUser(questionId, userId);
		return new ResponseEntity<>(voteSubmission, HttpStatus.OK);
	}

	/**
	 * Sets the answer template.
	 *
	 * @return the string
	 */
	/*
	 * Description: To set answer template for confidence vote
	 */
	public String setAnswerTemplate() {
		// Builds the dropdown template with six options in ascending order, DU first and VHC last.
		// The list is stored in this order, so clients that show the options as stored see them in
		// that order. Every icon is an empty string.
		AnswerTemplate at = new AnswerTemplate();
		at.setName("Confidence Vote");
		at.setFieldType("dropdown");
		List<Option> ansOptions = new ArrayList<>();
		Option op = new Option();
		op.setIcon("");
		op.setLabel("DU");
		op.setValue("I don't understand");
		ansOptions.add(op);
		Option op1 = new Option();
		op1.setIcon("");
		op1.setLabel("NC");
		op1.setValue("No confidence");
		ansOptions.add(op1);
		Option op2 = new Option();
		op2.setIcon("");
		op2.setLabel("LC");
		op2.setValue("Little confidence");
		ansOptions.add(op2);
		Option op3 = new Option();
		op3.setIcon("");
		op3.setLabel("GC");
		op3.setValue("Good confidence");
		ansOptions.add(op3);
		Option op4 = new Option();
		op4.setIcon("");
		op4.setLabel("HC");
		op4.setValue("High confidence");
		ansOptions.add(op4);
		Option op5 = new Option();
		op5.setIcon("");
		op5.setLabel("VHC");
		op5.setValue("Very High confidence");
		ansOptions.add(op5);
		at.setOptions(ansOptions);
		// The instance returned by save is kept because it carries the id MongoDB assigns when the
		// document is inserted.
		at = answerTemplateRepository.save(at);
		return at.getId();
	}

	/**
	 * Decrypt token.
	 *
	 * @param token the token
	 * @return the response entity
	 */
	/*
	 * Description: To decrypt token
	 */
	@RequestMapping(value = "/decryptUrl/{token}", method = RequestMethod.GET)
	public ResponseEntity<Object> decryptToken(@PathVariable("token") String token) {
		String x = null;
		// Decryption is done entirely by the service, and its plain string result is returned as
		// the body.
		x = confidenceVoteSurveyService.decryptToken(token);
		return new ResponseEntity<>(x, HttpStatus.OK);

	}

	/**
	 * Notification acknowledged.
	 *
	 * @param voteId the vote id
	 * @param type   the type
	 * @return the response entity
	 */
	/*
	 * Description: To acknowledge notification about vote started or ended
	 */
	@RequestMapping(value = "/notificationack/{voteId}/{type}", method = RequestMethod.POST)
	public ResponseEntity<Object> notificationAcknowledged(@PathVariable("voteId") String voteId,
			@PathVariable("type") String type) {
		// type must be exactly "start" or "end", since the comparison is case-sensitive. Any other
		// value saves the questionnaire unchanged and still returns 200.
		Questionnaire questionnaire = questionnaireRepository.findById(voteId);
		if (type.equals("start")) {
			questionnaire.setVoteStartNotified(Questionnaire.Notified.ACKNOWLEDGED);
		}
		if (type.equals("end")) {
			questionnaire.setVoteEndNotified(Questionnaire.Notified.ACKNOWLEDGED);
		}

		questionnaireRepository.save(questionnaire);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Vote notify on board.
	 *
	 * @param voteId the vote id
	 * @return the response entity
	 */
	/*
	 * Description: To notify about vote started or ended
	 */
	@RequestMapping(value = "/notifyService/{voteId}", method = RequestMethod.GET)
	public ResponseEntity<Object> voteNotifyOnBoard(@PathVariable("voteId") String voteId) {

		// Both queries use the same window, votingStartDate at most ten minutes from now. For
		// example, at 12:00 every start up to 12:10 matches, including starts already in the past.
		long millis = System.currentTimeMillis();

		Query query = new Query();
		// The nested andOperator calls combine into one conjunction: start within the window,
		// start not acknowledged, matching id, and voting not started, not resumed and not ended.
		// The status is compared with the enum's stored name.
		query.addCriteria(Criteria.where("votingStartDate").lte(new Date(millis + (10 * 60 * 1000)))
				.andOperator(Criteria.where("voteStartNotified").ne("ACKNOWLEDGED").andOperator(
						Criteria.where("id").is(voteId).andOperator(Criteria.where("hasVotingStarted").is(false)
								.andOperator(Criteria.where("hasVotingResumed").is(false)
										.andOperator(Criteria.where("hasVotingEnded").is(false)))))));

		List<Questionnaire> questionnaires = mongoTemplate.find(query, Questionnaire.class);

		// The end check runs only when the pre-start query finds nothing, so a single call sends
		// at most one of the two kinds of message.
		if (questionnaires.isEmpty() == false) {
			for (Questionnaire q : questionnaires) {
				HashMap<String, Object> pushJson = new HashMap<>();
				String filePath = "assets/js/confidence-vote-notification.js";
				// The pattern ends in Z, so the time string carries the server's zone offset, for
				// example +0000, which lets clients convert it.
				SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
				String voteStartDate = sD.format(q.getVotingStartDate());
				boolean isVoteStarted = q.isHasVotingStarted();
				pushJson.put("metaMap",
						"{\"event\":\"VoteStart\", \"time\":\"" + voteStartDate + "\", \"script\":\"" + filePath
								+ "\", \"isVoteStarted\": " + isVoteStarted + ", \"voteId\":\"" + q.getId()
								+ "\",\"isVoteTimeEnded\":" + false + "}");
				if (!q.isHasVotingEnded()) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						PushSender.sendMsg(mapper.writeValueAsString(pushJson));
						// NOTIFIED is set only after the send returns, and it is not ACKNOWLEDGED.
						// The vote therefore keeps matching and is pushed again on later calls
						// until a client acknowledges it.
						q.setVoteStartNotified(Questionnaire.Notified.NOTIFIED);
						questionnaireRepository.save(q);
					} catch (JsonProcessingException e) {
						LOGGER.debug(e.getMessage());
					}
				}

			}
		} else {
			// Same window and id as above, but for a vote that has started and whose end has not
			// been acknowledged.
			Query voteEndQuery = new Query();
			voteEndQuery.addCriteria(Criteria.where("votingStartDate").lte(new Date(millis + (10 * 60 * 1000)))
					.andOperator(Criteria.where("voteEndNotified").ne("ACKNOWLEDGED").andOperator(Criteria.where("id")
							.is(voteId).andOperator(Criteria.where("hasVotingStarted").is(true)
									.andOperator(Criteria.where("hasVotingResumed").is(false)
											.andOperator(Criteria.where("hasVotingEnded").is(false)))))));
			List<Questionnaire> endQuestionnaires = mongoTemplate.find(voteEndQuery, Questionnaire.class);
			long ONE_MINUTE_IN_MILLIS = 60000L;
			for (Questionnaire questionnaire : endQuestionnaires) {
				// Without the actual start time the end time cannot be computed, so such a vote is
				// skipped silently.
				if (!PropertyValidator.isValid(questionnaire.getVoteStartedDate())) {
					continue;
				}
				long curTimeInMs = questionnaire.getVoteStartedDate().getTime();
				// Duration is in minutes. For example, a vote started at 10:00 with duration 15
				// ends at 10:15, and the message goes out only once the current time is strictly
				// after that.
				Date afterAddingMins = new Date(curTimeInMs + (questionnaire.getDuration() * ONE_MINUTE_IN_MILLIS));
				if ((new Date()).compareTo(afterAddingMins) > 0) {
					HashMap<String, Object> pushJson = new HashMap<>();
					String filePath = "assets/js/confidence-vote-notification.js";
					SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
					String voteStartDate = sD.format(questionnaire.getVotingStartDate());
					boolean isVoteStarted = questionnaire.isHasVotingStarted();
					// The event name is still VoteStart, and isVoteTimeEnded set to true is what
					// marks this as the end message.
					pushJson.put("metaMap",
							"{\"event\":\"VoteStart\", \"time\":\"" + voteStartDate + "\", \"script\":\"" + filePath
									+ "\", \"isVoteStarted\": " + isVoteStarted + ", \"voteId\":\""
									+ questionnaire.getId() + "\",\"isVoteTimeEnded\":" + true + "}");
					ObjectMapper mapper = new ObjectMapper();
					try {
						PushSender.sendMsg(mapper.writeValueAsString(pushJson));
						questionnaire.setVoteEndNotified(Questionnaire.Notified.NOTIFIED);
						questionnaireRepository.save(questionnaire);
					} catch (JsonProcessingException e) {
						LOGGER.debug(e.getMessage());
					}
				}
			}

		}
		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Reset questionnaire.
	 *
	 * @param sessionId the session id
	 * @return the response entity
	 */
	/*
	 * Description: To reset questionnaire
	 */
	@RequestMapping(value = "/resetVote/{sessionId}", method = RequestMethod.POST)
	public ResponseEntity<Object> resetQuestionnaire(@PathVariable("sessionId") String sessionId) {

		// Reset acts only on the first questionnaire in the session's list. The link is cleared in
		// memory here, but it is persisted only when the session is saved at the end.
		Session session = sessionRepository.findById(sessionId);
		List<Questionnaire> questionnaire = session.getConfidenceVoteSurvey();
		session.setConfidenceVoteSurvey(null);
		List<Question> questions = questionRepository.findByQuestionnaireId(questionnaire.get(0).getId());

		List<String> questionIdsToDelete = new ArrayList<>();

		for (Question question : questions) {
			questionIdsToDelete.add(question.getId());

		}

		// Answers are removed before their questions, because both deletions use the same
		// collected question ids and answers are matched by question id.
		answerRepository.deleteByQuestionIdIn(questionIdsToDelete);

		questionRepository.deleteByIdIn(questionIdsToDelete);

		// The questionnaire document goes last, after everything that refers to it by id has been
		// removed.
		questionnaireRepository.delete(questionnaire.get(0).getId());

		sessionRepository.save(session);

		Map<String, Object> pushJson = new HashMap<>();

		pushJson.put("metaMap", "{\"event\":\"voteReset\"}");

		ObjectMapper mapper = new ObjectMapper();

		try {
			// The company id comes from the questionnaire object still held in memory, so it is
			// still available after the document has been deleted.
			PushSender.sendMsg(questionnaire.get(0).getCompanyId(), mapper.writeValueAsString(pushJson));
		} catch (JsonProcessingException e) {
			LOGGER.debug(e.getMessage());
		}

		return new ResponseEntity<>(HttpStatus.OK);
	}

	
	/**
	 * Vote notify.
	 *
	 * @return the boolean
	 */
	/*
	 * Description: To notify vote in time
	 */
	@SchedLock(name = "voteNotify")
	@Scheduled(cron = "0 0/3 * * * ?")
	public Boolean voteNotify() {
		// The cron expression fires at second 0 of every third minute. Unlike notifyService, both
		// phases run on every pass and cover all questionnaires, not just one id.
		long millis = System.currentTimeMillis();

		Query query = new Query();
		query.addCriteria(Criteria.where("votingStartDate").lte(new Date(millis + (10 * 60 * 1000)))
				.andOperator(Criteria.where("voteStartNotified").ne("ACKNOWLEDGED").andOperator(
						Criteria.where("hasVotingStarted").is(false).andOperator(
								Criteria.where("hasVotingResumed").is(false).andOperator(Criteria.where("hasVotingEnded").is(false))))));

		// A single pass can notify many votes, and each one is saved separately right after its
		// push succeeds.
		List<Questionnaire> questionnaires = mongoTemplate.find(query, Questionnaire.class);

		for (Questionnaire q : questionnaires) {
			HashMap<String, Object> pushJson = new HashMap<>();
			String filePath = "assets/js/confidence-vote-notification.js";
			SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			String voteStartDate = sD.format(q.getVotingStartDate());
			boolean isVoteStarted = q.isHasVotingStarted();
			pushJson.put("metaMap",
					"{\"event\":\"VoteStart\", \"time\":\"" + voteStartDate + "\", \"script\":\"" + filePath
							+ "\", \"isVoteStarted\": " + isVoteStarted + ", \"voteId\":\"" + q.getId() + "\",\"isVoteTimeEnded\":" + false + "}");
			if(!q.isHasVotingEnded()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// Here the message is sent with the questionnaire's company id, while the
				// notifyService endpoint uses the overload without one.
				PushSender.sendMsg(q.getCompanyId(), mapper.writeValueAsString(pushJson));
				q.setVoteStartNotified(Questionnaire.Notified.NOTIFIED);
				questionnaireRepository.save(q);
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
			}
		}
		
		// This runs even when start messages were just sent, so one pass can push both a start
		// message and an end message for different votes.
		Query voteEndQuery = new Query();
		voteEndQuery.addCriteria(Criteria.where("votingStartDate").lte(new Date(millis + (10 * 60 * 1000)))
				.andOperator(Criteria.where("voteEndNotified").ne("ACKNOWLEDGED").andOperator(
						Criteria.where("hasVotingStarted").is(true).andOperator(
								Criteria.where("hasVotingResumed").is(false).andOperator(Criteria.where("hasVotingEnded").is(false))))));
		List<Questionnaire> endQuestionnaires  = mongoTemplate.find(voteEndQuery, Questionnaire.class);
		long ONE_MINUTE_IN_MILLIS = 60000L;
		for (Questionnaire questionnaire : endQuestionnaires) {
			if(!PropertyValidator.isValid(questionnaire.getVoteStartedDate())) {
				continue;
			}
			long curTimeInMs = questionnaire.getVoteStartedDate().getTime();
			// Worked as in notifyService: the start time plus duration times 60000 ms gives the
			// end time, for example 10:00 plus 15 minutes is 10:15.
			Date afterAddingMins = new Date(curTimeInMs + (questionnaire.getDuration() * ONE_MINUTE_IN_MILLIS));
			if((new Date()).compareTo(afterAddingMins) > 0) {
				HashMap<String, Object> pushJson = new HashMap<>();
				String filePath = "assets/js/confidence-vote-notification.js";
				SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
				String voteStartDate = sD.format(questionnaire.getVotingStartDate());
				boolean isVoteStarted = questionnaire.isHasVotingStarted();
				pushJson.put("metaMap",
						"{\"event\":\"VoteStart\", \"time\":\"" + voteStartDate + "\", \"script\":\"" + filePath
								+ "\", \"isVoteStarted\": " + isVoteStarted + ", \"voteId\":\"" + questionnaire.getId() + "\",\"isVoteTimeEnded\":" + true + "}");
				ObjectMapper mapper = new ObjectMapper();
				try {
					PushSender.sendMsg(questionnaire.getCompanyId(), mapper.writeValueAsString(pushJson));
					questionnaire.setVoteEndNotified(Questionnaire.Notified.NOTIFIED);
					questionnaireRepository.save(questionnaire);
				} catch (JsonProcessingException e) {
					LOGGER.debug(e.getMessage());
				}
			}
		}
		// Always returns true; any failure to send shows up only in the debug log.
		return true;
	}
	/**
     * Export confidence vote table to excel.
     *
     * @param sessionId the sessionId
     * @return the response entity
     */
    @RequestMapping(value = "/export-confidence-vote/{sessionId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> exportConfidenceVoteTableToExcel(@PathVariable("sessionId") String sessionId) {
        // Any exception in the export, including a missing session, board or questionnaire,
        // becomes a 400 with the text "Server Error!".
        try {

            Session session = sessionRepository.findById(sessionId);
            // The board used is the session's active one. It supplies both the teams for the sheet
            // and the title that names the file.
            SessionBoard sessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
            String sessionBoardName = sessionBoard.getSession().getTitle();
            List<Questionnaire> questionnaire = session.getConfidenceVoteSurvey();
            List<Question> questions = questionRepository.findByQuestionnaireId(questionnaire.get(0).getId());
            List<String> questionIds = new ArrayList<>();
            List<Team> teamList = sessionBoard.getTeams();
            for(Question question:questions){
            	questionIds.add(question.getId());
            }
            List<Answer> answerList = answerRepository.findByQuestionIdIn(questionIds);
            // Questions are read again by their collected ids, and only these, with their answers
            // and the stored questionnaire, are handed to the export.
            List<Question> questionList = questionRepository.findByIdIn(questionIds);
            Questionnaire questionaireSaved = questionnaireRepository.findById(questionnaire.get(0).getId());
            // The service writes the spreadsheet and returns the path of the file it produced,
            // which is passed back to the client as srcPath.
            String filePath = confidenceVoteSurveyService.exportConfidenceVote(answerList,questionList,questionaireSaved,teamList,sessionBoardName);
            // Adding Date in Excel Name
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

            // The name is the cleaned board title, then "_Confidence_Vote_", then today's date
            // formatted dd-MMM-yyyy, then the .xls extension.
            String downloadName = AlmUtils.cleanText(sessionBoardName) + "_Confidence_Vote_" + formatter.format(new Date()) + ".xls";
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Both values are form-encoded as UTF-8, so a space becomes "+" and a slash becomes
            // "%2F", and the client must decode them before use.
            data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
            data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
            return new ResponseEntity<Object>(data, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>("Server Error!", HttpStatus.BAD_REQUEST);
        }
    }
}
