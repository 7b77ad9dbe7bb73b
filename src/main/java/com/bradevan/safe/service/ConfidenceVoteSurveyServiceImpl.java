/*
 * Manages confidence votes attached to a planning session. It creates or updates the vote, a
 * Questionnaire with one Question per team plus an optional team-less board-level question,
 * records voters' answers and tallies them per option. It also mails results when voting ends and
 * exports them to an Excel workbook. Reads go through two MongoDB aggregation helpers,
 * findByQuestionnaireId and findByQuestionIdIn, which rebuild Question and Answer objects with
 * their referenced questionnaire, team and user joined in. Counts from getAnswersCount feed
 * getVoteResultAndVoteCount and getUserVote, which sendEmail renders as HTML per recipient.
 * Questions and the questionnaire carry encrypted URL tokens built from their ids and a timestamp,
 * so each must be saved once to get an id before its token can be set.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.controller.PlanController;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Option;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AnswerTemplateRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.QuestionnaireRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.AnswerVO;
import com.bradevan.safe.vos.QuestionVO;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring bean named confidenceVoteSurveyService, with every method run under Spring's transaction
 * handling because the annotation sits on the class. Its only state is the injected repositories
 * and helpers, so one instance serves all callers.
 */
@Transactional
@Component("confidenceVoteSurveyService")
public class ConfidenceVoteSurveyServiceImpl implements ConfidenceVoteSurveyService {

	@Autowired
	private QuestionnaireRepository questionnaireRepository;

	@Autowired
	private QuestionRepository questionRepository;

	@Autowired
	private AnswerRepository answerRepository;

	@Autowired
	private AnswerTemplateRepository answerTemplateRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private LocalMailSender localMailSender;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/**
	 * Supplies temp.file.location, the directory prefix that exportConfidenceVote puts in front of
	 * the generated workbook file name.
	 */
	@Autowired
	private Environment env;
	
	@Autowired
	private UserRepository userRepository;
	
	/**
	 * Used directly for the raw aggregation pipelines and for the guest-answer lookup in saveVote,
	 * where no repository method covers the query.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	/**
	 * Picks one of 24 fixed hex colours uniformly at random. saveVote calls it once per call, so
	 * every guest voter in one payload gets the same backgroundColor.
	 */
	private String getRandomColor() {
		List<String> colorList = new ArrayList<String>();
		colorList.add("#1991EB");
		colorList.add("#F85359");
		colorList.add("#6B47DB");
		colorList.add("#F9BF3B");
		colorList.add("#0747A6");
		colorList.add("#34495E");
		colorList.add("#2ECC71");
		colorList.add("#DB0A5B");
		colorList.add("#674172");
		colorList.add("#4ECDC4");
		colorList.add("#F39C12");
		colorList.add("#1C2227");
		colorList.add("#446CB3");
		colorList.add("#D2527F");
		colorList.add("#E87E04");
		colorList.add("#019875");
		colorList.add("#6C7A89");
		colorList.add("#9A12B3");
		colorList.add("#3A539B");
		colorList.add("#1E824C");
		colorList.add("#C6A21A");
		colorList.add("#336E7B");
		colorList.add("#C0392B");
		colorList.add("#013243");

		Random rand = new Random();
		return colorList.get(rand.nextInt(colorList.size()));
	}

	/**
	 * HTML-escapes user-supplied text before it is joined into the result email. A null value
	 * comes back as null, which string concatenation then prints as "null".
	 */
	private static String escapeHtml(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}

	/**
	 * Picks one of three outcomes from whether the session already holds a vote list and whether
	 * the incoming isSaved flag is empty. An existing list with a non-empty flag updates the first
	 * stored questionnaire, and no list with an empty flag creates a new one. Any other mix
	 * returns a map holding only "error". Both success paths return "confidenceVote" and
	 * "questions". getIsSaved() must not be null and sessionId must resolve to a session, since
	 * both are dereferenced directly.
	 */
	@Override
	public Map<String, Object> addNewQuestionnaire(Questionnaire questionnaire, String sessionId,
			List<Question> questions, List<Team> teams) {

		Session session = sessionRepository.findOne(sessionId);
		List<Questionnaire> questionnaireList = session.getConfidenceVoteSurvey();
		// Update path: only element 0 of the session's list is edited, and any further entries are
		// kept as they are.
		if (questionnaireList != null && !questionnaire.getIsSaved().equals("")) {
			Questionnaire qstns = new Questionnaire();
			qstns = questionnaireList.get(0);
			// teams holds the teams the caller deselected. Their questions are deleted for this
			// questionnaire before any new questions are saved.
			if (!teams.isEmpty()) {
				deleteQuestions(teams, qstns.getId());
			}
			// Computed before the copy below overwrites votingOn, so it reflects whether the
			// caller switched between board-level and team-level voting.
			boolean votingOnSelectionChanged = !qstns.getVotingOn().equals(questionnaire.getVotingOn());

			qstns.setDuration(questionnaire.getDuration());
			qstns.setHasPublicAccess(questionnaire.isHasPublicAccess());
			qstns.setHasPublicResult(questionnaire.isHasPublicResult());
			qstns.setHasVisibleVoter(questionnaire.isHasVisibleVoter());
			qstns.setHasVotingStarted(questionnaire.isHasVotingStarted());
			qstns.setHasVotingEnded(questionnaire.isHasVotingEnded());
			qstns.setVotingStartDate(questionnaire.getVotingStartDate());
			qstns.setVoteSaved(questionnaire.isVoteSaved());
			qstns.setHasResultEmail(questionnaire.isHasResultEmail());
			qstns.setHasVotingResumed(questionnaire.isHasVotingResumed());
			qstns.setVotingOn(questionnaire.getVotingOn());
			qstns.setSpecificTeamVote(questionnaire.isSpecificTeamVote());
			qstns.setHasEmailForPublicUser(questionnaire.isHasEmailForPublicUser());
			qstns.setHasResultHidden(questionnaire.isHasResultHidden());
			qstns.setHasExportConfidenceVote(questionnaire.isHasExportConfidenceVote());

			// The start time is stamped only once: when voting is started, the save is not a
			// resume, and no start date is stored yet. Restarting the same vote therefore keeps
			// the first start time.
			if (qstns.isHasVotingStarted() && !qstns.isHasVotingResumed()
					&& !PropertyValidator.isValid(qstns.getVoteStartedDate())) {
				qstns.setVoteStartedDate(new Date());
			}
			// The end time is stamped on every save that sends started=false and ended=true
			// without resume.
			if (!qstns.isHasVotingStarted() && qstns.isHasVotingEnded() && !qstns.isHasVotingResumed()) {
				qstns.setVoteEndedDate(new Date());
			}
			// The edited questionnaire is saved in its own collection and also written back into
			// the session's embedded list, so the two copies agree.
			questionnaireList.set(0, qstns);
			Questionnaire question = questionnaireRepository.save(qstns);
			session.setConfidenceVoteSurvey(questionnaireList);
			sessionRepository.save(session);

			AnswerTemplate answerTemplate = null;
			// Each incoming question is linked to the stored questionnaire and to its answer
			// template, loaded by id. If the id is unknown, the null that findOne returns is
			// stored as the template.
			for (Question qstn : questions) {
				answerTemplate = answerTemplateRepository.findOne(qstn.getAnswerTemplateId());
				qstn.setQuestionnaire(qstns);
				qstn.setAnswerTemplate(answerTemplate);
			}
			List<Question> savedQuestions = new ArrayList<Question>();

			// This is the saved copy's votingOn, which equals the caller's value copied above.
			String votingOn = question.getVotingOn();

			// Questions change only when the voting mode changed or new questions arrived.
			// Otherwise savedQuestions stays empty and no tokens are regenerated.
			if (votingOnSelectionChanged || !questions.isEmpty()) {
				// In "pi" mode all team questions are removed. The incoming questions are saved
				// only if no team-less question remains, so this call creates at most one
				// board-level question. Example: switching from team to pi with one new question
				// and no stored board question deletes the team questions and saves the new one.
				if (votingOn.equals("pi")) {
					questionRepository.deleteByTeamIsNotNullAndQuestionnaireId(question.getId());
					if (findByQuestionnaireId(question.getId()).stream().noneMatch(existing -> existing.getTeam() == null)) {
						savedQuestions = questionRepository.save(questions);
					}
				} else {
					// Any mode other than "pi" saves the incoming questions; only "team" removes
					// the stored board-level question first.
					if (votingOn.equals("team")) {
						questionRepository.deleteByTeamIsNullAndQuestionnaireId(question.getId());
					}
					savedQuestions = questionRepository.save(questions);
				}
			}

			// The token is the JSON {id, question, time} passed through
			// EncDecUtility.encryptSimple. It needs the question id, so the questions were saved
			// before this loop and are saved again after it. An encryption failure is only logged
			// at debug level.
			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date());

			for (Question q : savedQuestions) {
				String qtn = "{\"id\":\"" + qstns.getId() + "\", \"question\":\"" + q.getId() + "\",\"time\":\""
						+ timeStamp + "\"}";
				try {
					qtn = EncDecUtility.encryptSimple(qtn);
				} catch (Exception e) {
					LOGGER.debug(e.getMessage());
				}
				q.setUrlToken(qtn);
			}
			questionRepository.save(savedQuestions);
			Map<String, Object> confidenceVoteSaved = new HashMap<String, Object>();
			confidenceVoteSaved.put("confidenceVote", question);
			// Reread through the aggregation so the response carries joined teams and templates,
			// with the board-level question first.
			List<Question> questionsOfQuestionnaire = getQuestionList(session.getConfidenceVoteSurvey().get(0).getId());
			confidenceVoteSaved.put("questions", questionsOfQuestionnaire);

			// Result emails go out only on the save that ends a non-resumed vote, and only when
			// result emails are enabled. Answers and counts come from the freshly read questions.
			if (qstns.isHasVotingEnded()) {
				if (!qstns.isHasVotingResumed()) {
					if (qstns.isHasResultEmail()) {
						// Passing the loaded questions lets getAnswers and getAnswersCount skip a
						// second question read.
						List<Answer> savedAnswers = getAnswers(qstns.getId(), questionsOfQuestionnaire);
						Map<String, Object> answerCount = getAnswersCount(qstns.getId(), questionsOfQuestionnaire);
						String boardName = session.getTitle();
						sendEmail(savedAnswers, answerCount, boardName, questionsOfQuestionnaire,
								qstns.getVoteEndedDate(), qstns.isHasEmailForPublicUser());
					}
				}
			}

			return confidenceVoteSaved;
		} else if (questionnaireList == null && questionnaire.getIsSaved().equals("")) {
			questionnaireList = new ArrayList<Questionnaire>();
			questionnaire.setCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());
			Questionnaire confidencVote = questionnaireRepository.save(questionnaire);
			questionnaireList.add(confidencVote);
			session.setConfidenceVoteSurvey(questionnaireList);

			AnswerTemplate answerTemplate = null;
			for (Question question : questions) {
				answerTemplate = answerTemplateRepository.findOne(question.getAnswerTemplateId());
				question.setQuestionnaire(confidencVote);
				question.setAnswerTemplate(answerTemplate);
			}

			// The session is saved after the questionnaire, so its embedded list holds the saved
			// instance with an id.
			sessionRepository.save(session);
			// Saved once to obtain ids, then again below after each urlToken has been built from
			// that id.
			List<Question> savedQuestions = questionRepository.save(questions);

			String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date());

			// Every token from this call shares one timestamp, formatted to the second.
			for (Question q : savedQuestions) {
				String qstn = "{\"id\":\"" + confidencVote.getId() + "\", \"question\":\"" + q.getId() + "\",\"time\":\""
						+ timeStamp + "\"}";
				try {
					qstn = EncDecUtility.encryptSimple(qstn);
				} catch (Exception e) {
					LOGGER.debug(e.getMessage());
				}
				q.setUrlToken(qstn);
			}
			savedQuestions = questionRepository.save(savedQuestions);

			// The questionnaire's own token leaves out the question field. If encryption throws,
			// the questionnaire is not saved a second time and is returned without a token.
			try {
				String cnfvote = "{\"id\":\"" + confidencVote.getId() + "\",\"time\":\"" + timeStamp + "\"}";
				confidencVote.setUrlToken(EncDecUtility.encryptSimple(cnfvote));
				confidencVote = questionnaireRepository.save(confidencVote);
			} catch (Exception e) {
				LOGGER.debug(e.getMessage());
			}

			Map<String, Object> confidenceVoteSaved = new HashMap<String, Object>();
			confidenceVoteSaved.put("confidenceVote", confidencVote);
			confidenceVoteSaved.put("questions", savedQuestions);

			return confidenceVoteSaved;
		} else {
			Map<String, Object> error = new HashMap<String, Object>();
			error.put("error", "Vote already exists");
			return error;
		}
	}

	/**
	 * Removes, in one repository call, every question of the given questionnaire whose team is in
	 * the list. The caller skips this call when the list is empty.
	 */
	public void deleteQuestions(List<Team> deselectedTeams, String questionnaireId) {
		questionRepository.deleteByTeamInAndQuestionnaireId(deselectedTeams, questionnaireId);
	}

	/**
	 * Returns the questionnaire's questions with the first team-less (board-level) question moved
	 * to index 0 and the rest in aggregation order. Example: [Team A, Team B, Board] becomes
	 * [Board, Team A, Team B]. A list with no team-less question comes back unchanged.
	 * findByQuestionnaireId builds a fresh list, so reordering it here touches nothing shared.
	 */
	@Override
	public List<Question> getQuestionList(String questionnaireId) {
		List<Question> questions = findByQuestionnaireId(questionnaireId);
		// the question without a team (PI level) is moved to the front
		Question question = null;
		int i = 0;
		// i ends at the index of the first team-less question because the loop breaks before
		// incrementing.
		boolean hasVoteForPi = false;
		for (Question question2 : questions) {
			if (question2.getTeam() == null) {
				hasVoteForPi = true;
				break;
			}
			i++;
		}
		if (hasVoteForPi) {
			question = questions.get(i);
			questions.remove(i);
			questions.add(0, question);
		}
		return questions;
	}
	
	/**
	 * Runs an aggregation over the question collection that joins each question's questionnaire
	 * and team references and maps the rows back into Question objects. The $match stage is built
	 * only when the id is valid ObjectId hex; otherwise matchStage stays an empty document.
	 */
	private List<Question> findByQuestionnaireId(String questionnaireId){
		BasicDBObject matchStage = new BasicDBObject();
		
		if(ObjectId.isValid(questionnaireId)) {
			ObjectId objectId = new ObjectId(questionnaireId);
			// Questions reference the questionnaire as a DBRef, so the match is on its $id field
			// and compares an ObjectId, not the string id.
			matchStage = new BasicDBObject("$match", new BasicDBObject("questionnaire.$id",objectId));
		}

		BasicDBObject questionnaireLookup = DBUtils.createLookup("questionnaire", "questionnaire.$id", "_id", "questionnaire");
		// This unwind does not preserve nulls, so a question whose questionnaire reference does
		// not resolve is dropped from the result.
		BasicDBObject questionnaireUnWind = new BasicDBObject("$unwind","$questionnaire");
		
		BasicDBObject teamLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");
		// preserveNullAndEmptyArrays keeps board-level questions, which have no team, in the
		// output. Without it they would vanish and getQuestionList could never find the board
		// question.
		BasicDBObject teamUnWind = new BasicDBObject("$unwind",
				new BasicDBObject("path", "$team").append("preserveNullAndEmptyArrays", true)
				);

		// Limits the team to the fields that the Team(BasicDBObject) constructor reads. A question
		// with no team still gets a team key, which the loop below checks with
		// DBUtils.isEmptyObject.
		BasicDBObject projectionStage = new BasicDBObject(
				"$project",
				new BasicDBObject()
						.append("_id", 1)
						.append("questionText", 1)
						.append("answerTemplateId", 1)
						.append("answerTemplate", 1)
						.append("urlToken", 1)
						.append("questionnaire", 1)
						
						.append("team._id", "$team._id")
						.append("team.title", "$team.title")
						.append("team.label", "$team.label")
						.append("team.color", "$team.color")
						.append("team.boardId", "$team.boardId")
						.append("team.projectId", "$team.projectId")
						.append("team.issueTypeId", "$team.issueTypeId")
		);

		List<DBObject> pipeLine = Arrays.asList(matchStage, questionnaireLookup, questionnaireUnWind,
				teamLookup, teamUnWind,
				projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Question.class));
		// allowDiskUse lets the server spill large lookups to disk instead of stopping at its
		// memory limit.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
		List<Question> questions = new ArrayList<Question>();
		
		while (dbCursor.hasNext()) {
			DBObject obj = dbCursor.next();
			Question question = new Question();
			String id = DBUtils.getIdFromDBObject((BasicDBObject)obj);
			question.setId(id);
			
			// The team stays null for a board-level question; getQuestionList and later callers
			// use that null to tell the board question from team questions.
			if(!DBUtils.isEmptyObject(obj.get("team"))) {
				question.setTeam(new Team((BasicDBObject)obj.get("team")));
			}
			
			question.setQuestionnaire(new Questionnaire((BasicDBObject)obj.get("questionnaire")));
			question.setQuestionText((String)obj.get("questionText"));
			question.setAnswerTemplate(new AnswerTemplate((BasicDBObject)obj.get("answerTemplate")));
			question.setUrlToken((String)obj.get("urlToken"));
			
			questions.add(question);
		}
		return questions;
	}

	@Override
	public Map<String, Object> saveVote(HashMap<String, Object> payload, String questionnaireId, String tenant) {
		List<Answer> answers = new ArrayList<Answer>();
		Map<String, Object> answersAndAnswerCounts = new HashMap<String, Object>();

		// questionnaireId must match a stored questionnaire, since its flags are read without a
		// null check.
		Questionnaire questionnaire = questionnaireRepository.findById(questionnaireId);

		if (questionnaire.isHasVotingEnded()) {
			answersAndAnswerCounts.put("error", "Voting has Ended");
			return answersAndAnswerCounts;
		}

		Iterator<?> it = payload.entrySet().iterator();
		String color = getRandomColor();

		// These four values are declared outside the loop, so an entry without a "user" or
		// "question" key reuses the values from the previous entry.
		boolean isPublicUser = false;
		String userId = "";
		String questionId = "";
		String selectedAnswer = "";

		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> pair = (Map.Entry<String, Object>) it.next();
			Object object = pair.getValue();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) object;
			Answer answer = new Answer();
			Iterator<?> it2 = map.entrySet().iterator();
			while (it2.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> pair2 = (Map.Entry<String, Object>) it2.next();
				if ("question".equals(pair2.getKey())) {
					questionId = (String) pair2.getValue();
					Question question = new Question();
					question.setId(questionId);
					answer.setQuestion(question);
				} else if ("value".equals(pair2.getKey())) {
					selectedAnswer = (String) pair2.getValue();
					answer.setSelectedAnswer(selectedAnswer);
				} else if ("user".equals(pair2.getKey())) {
					// A map in "user" marks a guest voter: the map becomes publicUser, gets this
					// call's random colour and is identified by its "email". A plain string is
					// treated as a registered user's id.
					if (pair2.getValue() instanceof Map) {
						Object obj = pair2.getValue();
						@SuppressWarnings("unchecked")
						Map<String, Object> mapUser = (Map<String, Object>) obj;
						mapUser.put("backgroundColor", color);
						answer.setPublicUser(mapUser);
						userId = (String) mapUser.get("email");
						isPublicUser = true;
					} else {
						userId = (String) pair2.getValue();
						User user = new User();
						user.setId(userId);
						answer.setUser(user);
					}
				} else if ("id".equals(pair2.getKey())) {
					String obj = (String) pair2.getValue();
					answer.setId(obj);
				}

				it2.remove();
			}
			// The tenant is stored only when the caller passes one.
			if (tenant != null) {
				answer.setTenant(tenant);
			}
			List<Answer> existingAnswers = new ArrayList<Answer>();
			// A vote already stored for the same voter and question is updated, not duplicated.
			// Guests are looked up by publicUser.email and the question's DBRef id, so questionId
			// must be valid ObjectId hex.
			if (isPublicUser) {
				// getting answer from user mail Id
				Query query = new Query();
				query.addCriteria(Criteria.where("publicUser.email").is(userId));
				query.addCriteria(Criteria.where("question.$id").is(new ObjectId(questionId)));
				existingAnswers = mongoTemplate.find(query, Answer.class);
			} else {
				existingAnswers = answerRepository.findByUserIdAndQuestionId(userId, questionId);
			}

			Map<String, Answer> answersMapByUserAndQuestion = new HashMap<String, Answer>();

			// All matches share the key userId+questionId, so only the last one found is updated.
			// In this branch the freshly built answer, and any "id" it carried, is discarded.
			if (PropertyValidator.isValid(existingAnswers)) {
				for (Answer ans : existingAnswers) {
					answersMapByUserAndQuestion.put(userId.concat(questionId), ans);
				}

				Answer ansSaved = answersMapByUserAndQuestion.get(userId.concat(questionId));

				if (PropertyValidator.isValid(ansSaved)) {
					ansSaved.setSelectedAnswer(selectedAnswer);
					answers.add(ansSaved);
				}
			} else {
				answers.add(answer);
			}

			it.remove();
		}

		// Saves new and updated answers together. It then rereads every answer of the
		// questionnaire through the aggregation, so the counts and VOs include joined users and
		// teams.
		List<Answer> newAnswers = answerRepository.save(answers);
		Map<String, Object> answersAndQuestions = getAnswersAndQuestions(questionnaireId);
		List<Answer> savedAnswers = (List<Answer>)answersAndQuestions.get("answers");
		List<Question> savedQuestions = (List<Question>)answersAndQuestions.get("questions");
		Map<String, Object> answerCount = getAnswersCount(questionnaireId,savedQuestions);
		answersAndAnswerCounts.put("savedAnswers", convertAnswerToAnswerVO(savedAnswers));
		answersAndAnswerCounts.put("answerCount", answerCount);
		
		// A saved answer carries only a user id. When a reread answer has the same id as the first
		// saved one, its joined user replaces that id-only user, so the pushed payload carries
		// names. newAnswers must hold at least one answer, since get(0) is read on each pass.
		for (Answer ans : savedAnswers) {
			if (ans.getId().equals(newAnswers.get(0).getId()) && PropertyValidator.isValid(newAnswers.get(0).getUser()))
				newAnswers.get(0).setUser(ans.getUser());
		}
		
		answersAndAnswerCounts.put("newAnswers", convertAnswerToAnswerVO(newAnswers));

		// pushJson is the same map that is returned, so "metaMap" also appears in the caller's
		// result. Registered voters trigger sendMsg with the message alone; guests use the
		// overload that also takes the questionnaire's company id. A serialisation error is logged
		// and the map is returned anyway.
		if (!isPublicUser) {
			Map<String, Object> pushJson = answersAndAnswerCounts;
			pushJson.put("metaMap", "{\"event\":\"answerSubmitted\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		} else {
			Map<String, Object> pushJson = answersAndAnswerCounts;
			pushJson.put("metaMap", "{\"event\":\"answerSubmitted\"}");
			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(questionnaire.getCompanyId(), mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}
		return answersAndAnswerCounts;
	}

	@Override
	public List<Answer> getAnswers(String questionnaireId, List<Question> questions) {
		List<Question> questionList = new ArrayList<Question>();
		if (!PropertyValidator.isValid(questions)) {
			// Fetch questions using questionnaireId
			questionList = getQuestionList(questionnaireId);
		} else {
			// Use the questions already fetched
			questionList = questions;
		}
		List<ObjectId> questionObjIds = new ArrayList<>();
		for (Question question : questionList) {
			String questionId = question.getId();
			questionObjIds.add(new ObjectId(questionId));
		}
		return findByQuestionIdIn(questionObjIds);
	}
	
	/**
	 * Aggregates over the answer collection and keeps answers whose question DBRef id is in the
	 * list. It then joins the question, that question's questionnaire and team, and the voting
	 * user. An empty id list matches nothing and yields an empty list.
	 */
	private List<Answer> findByQuestionIdIn(List<ObjectId> questionIds){
		
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("question.$id",new BasicDBObject("$in",questionIds)));
		
		BasicDBObject questionLookup = DBUtils.createLookup("question", "question.$id", "_id", "question");
		// This unwind does not preserve nulls, so answers whose question no longer exists are
		// dropped, for example after deleteQuestions removed a team's question.
		BasicDBObject questionUnWind = new BasicDBObject("$unwind","$question");
		
		// The questionnaire and team lookups read from the already joined question, so they must
		// come after its unwind.
		BasicDBObject questionnaireLookup = DBUtils.createLookup("questionnaire", "question.questionnaire.$id", "_id", "question.questionnaire");
		BasicDBObject questionnaireUnWind = new BasicDBObject("$unwind","$question.questionnaire");
		
		BasicDBObject teamLookup = DBUtils.createLookup("team", "question.team.$id", "_id", "question.team");
		BasicDBObject teamUnWind = new BasicDBObject("$unwind",new BasicDBObject("path", "$question.team").append("preserveNullAndEmptyArrays", true));
		
		BasicDBObject userLookup = DBUtils.createLookup("user", "user.$id", "_id", "user");
		// Preserved so that guest answers, which carry publicUser and no user reference, stay in
		// the result.
		BasicDBObject userUnWind = new BasicDBObject("$unwind",new BasicDBObject("path", "$user").append("preserveNullAndEmptyArrays", true));
		
		BasicDBObject userProjection = new BasicDBObject();
		userProjection.append("user._id", "$user._id");
		userProjection.append("user.userName", "$user.userName");
		userProjection.append("user.fullName", "$user.fullName");
		userProjection.append("user.firstName", "$user.firstName");
		userProjection.append("user.lastName", "$user.lastName");
		userProjection.append("user.email", "$user.email");
		userProjection.append("user.picturePath", "$user.picturePath");
		userProjection.append("user.backgroundColor", "$user.backgroundColor");
		userProjection.append("user.imgPath", "$user.imgPath");

		BasicDBObject projectionStage = new BasicDBObject(
				"$project",
				new BasicDBObject()
						.append("_id", 1)
						.append("selectedAnswer", 1)
						.append("publicUser", 1)
						.append("createdBy", 1)
						.append("createdOn", 1)
						.append("archive", 1)
						.append("tenant", 1)
						.append("rowStatus", 1)
						
						.append("question._id", 1)
						.append("question.questionText", 1)
						.append("question.answerTemplateId", 1)
						.append("question.answerTemplate", 1)
						.append("question.urlToken", 1)
						.append("question.questionnaire", 1)
						.append("question.team._id", 1)
						.append("question.team.title", 1)
						.append("question.team.label", 1)
						.append("question.team.color", 1)
						.append("question.team.boardId", 1)
						.append("question.team.projectId", 1)
						.append("question.team.issueTypeId", 1)
						
						.append("user._id", "$user._id")
						.append("user.userName", "$user.userName")
						.append("user.fullName", "$user.fullName")
						.append("user.firstName", "$user.firstName")
						.append("user.lastName", "$user.lastName")
						.append("user.email", "$user.email")
						.append("user.picturePath", "$user.picturePath")
						.append("user.backgroundColor", "$user.backgroundColor")
						.append("user.imgPath", "$user.imgPath")
				);
		
		List<DBObject> pipeLine = Arrays.asList(matchStage, questionLookup,
				questionUnWind,questionnaireLookup,questionnaireUnWind,teamLookup,teamUnWind,userLookup,userUnWind,projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Answer.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
		List<Answer> answers = new ArrayList<Answer>();
		
		while (dbCursor.hasNext()) {
			DBObject obj = dbCursor.next();
			Answer answer = new Answer();
			answer.setId(DBUtils.getIdFromDBObject((BasicDBObject)obj));
			answer.setSelectedAnswer((String)obj.get("selectedAnswer"));
			
			answer.setQuestion(new Question((BasicDBObject)obj.get("question")));
			
			// An answer with a publicUser keeps it as a plain map and gets no User. Otherwise a
			// User is built from the joined document, which may be empty when the reference did
			// not resolve.
			if(obj.get("publicUser") != null) {
				answer.setPublicUser((Map<String, Object>)obj.get("publicUser"));
			}else {
				answer.setUser(new User((BasicDBObject)obj.get("user")));
			}
			answers.add(answer);
		}
		return answers;
	}
	
	@Override
	public Map<String,Object> getAnswersAndQuestions(String questionnaireId) {
		Map<String,Object> response = new HashMap<String, Object>();
		List<Question> questionList = getQuestionList(questionnaireId);
		List<ObjectId> questionIds = new ArrayList<>();
		for (Question question : questionList) {
			String questionId = question.getId();
			questionIds.add(new ObjectId(questionId));
		}
		List<Answer> answers = findByQuestionIdIn(questionIds);
		response.put("answers", answers);
		response.put("questions", questionList);
		return response;
	}

	@Override
	public boolean getAnswersByUser(String questionnaireId, String userId, List<Question> questions) {
		List<Question> questionList = new ArrayList<Question>();
		if (!PropertyValidator.isValid(questions)) {
			questionList = getQuestionList(questionnaireId);
		} else {
			questionList = questions;
		}
		List<String> questionIds = new ArrayList<>();
		for (Question question : questionList) {
			questionIds.add(question.getId());
		}
		try {
			List<Answer> answers = answerRepository.findByQuestionIdIn(questionIds);
			if (answers.isEmpty()) {
				return false;
			} else {
				for (Answer answer : answers) {
					// An answer without a user is taken to be a guest answer that has an "email"
					// in publicUser.
					if (answer.getUser() != null) {
						if (answer.getUser().getId().equals(userId)) {
							return true;
						}
					} else {
						String mail = (String) answer.getPublicUser().get("email");
						if (mail.equals(userId)) {
							return true;
						}
					}
				}
				return false;
			}
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
		}
		return false;
	}

	/**
	 * With a boardId the counts are keyed by the question's team id, or by boardId for the board's own question.
	 */
	@Override
	public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions, String boardId) {
		// A null boardId returns the counts keyed by question id unchanged.
		if (boardId == null) {
			return getAnswersCount(questionnaireId, questions);
		}
		List<Question> questionList = PropertyValidator.isValid(questions) ? questions : getQuestionList(questionnaireId);
		Map<String, Object> countsByQuestionId = getAnswersCount(questionnaireId, questionList);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Question question : questionList) {
			// Example: questions [Board, Team A with id t1] and boardId "b9" give the keys "b9"
			// and "t1". If two questions map to the same key, the later one's counts replace the
			// earlier.
			String key = question.getTeam() != null ? question.getTeam().getId() : boardId;
			result.put(key, countsByQuestionId.get(question.getId()));
		}
		return result;
	}

	/**
	 * Returns a LinkedHashMap keyed by question id, in question order. Each value maps every
	 * option value of that question's answer template to the number of answers choosing it.
	 * Options without votes stay at 0 and keep template order, which sendEmail relies on to line
	 * up breakdown cells with its fixed header. Example: options [Low, High] and answers Low, Low,
	 * High give {Low=2, High=1}.
	 */
	@Override
	public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions) {

		List<Question> questionList = new ArrayList<Question>();

		if (!PropertyValidator.isValid(questions)) {
			// Fetch questions using questionnaireId
			questionList = getQuestionList(questionnaireId);
		} else {
			// Use the questions already fetched
			questionList = questions;
		}
		List<ObjectId> questionIds = new ArrayList<>();
		Map<String, Object> answerCountsOfQuestionByOptionSelected = new LinkedHashMap<String, Object>();

		for (Question question : questionList) {
			String questionId = question.getId();
			questionIds.add(new ObjectId(questionId));
		}

		// One aggregation fetches answers for all questions, and the loop below scans the whole
		// list once per question.
		List<Answer> answers = findByQuestionIdIn(questionIds);
		for (Question question : questionList) {

			HashMap<String, Integer> optionsCount = new LinkedHashMap<String, Integer>();
			// The template must be present and list its options, since both are dereferenced for
			// every question.
			for (Option option : question.getAnswerTemplate().getOptions()) {
				optionsCount.put(option.getValue(), 0);
			}
			for (Answer answer : answers) {
				if (answer.getQuestion().getId().equals(question.getId())) {

					// Every stored selectedAnswer must be one of the template's option values: get
					// returns null for any other value, and unboxing that null throws.
					int count = optionsCount.get(answer.getSelectedAnswer()) + 1;
					optionsCount.put(answer.getSelectedAnswer(), count);
				}
			}
			answerCountsOfQuestionByOptionSelected.put(question.getId(), optionsCount);
		}

		return answerCountsOfQuestionByOptionSelected;
	}

	@Override
	public boolean getAnswerForTeamByUser(String questionId, String userId) {
		try {
			List<Answer> answers = answerRepository.findByQuestionId(questionId);
			if (answers.isEmpty()) {
				return false;
			} else {
				for (Answer answer : answers) {
					if (answer.getUser() != null) {
						if (answer.getUser().getId().equals(userId)) {
							return true;
						}
					} else {
						String mail = (String) answer.getPublicUser().get("email");
						if (mail.equals(userId)) {
							return true;
						}
					}
				}
				return false;
			}
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
		}
		return false;
	}

	@Override
	public Session getSession(String sessionId) {
		return sessionRepository.findById(sessionId);
	}

	@Override
	public Session getSessionByConfidenceVoteId(String confidenceVoteId) {
		List<Questionnaire> questionnaire = new ArrayList<>();
		Questionnaire qn = new Questionnaire();
		qn.setId(confidenceVoteId);
		questionnaire.add(qn);
		return sessionRepository.findByConfidenceVoteSurveyIdIn(questionnaire);
	}

	@Override
	public String decryptToken(String token) {

		String decryptedToken = null;

		try {
			decryptedToken = EncDecUtility.decryptSimple(token);
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
		}
		return decryptedToken;
	}

	@SuppressWarnings("unchecked")
	public void sendEmail(List<Answer> savedAnswers, Map<String, Object> answerCount, String boardName,
			List<Question> questionsOfQuestionnaire, Date endDate, boolean voteBreakdownForPublicUser) {

		List<Object> emails = getEmails(savedAnswers);

		String userEmail = null;
		String subject = "Confidence Vote results for " + boardName;
		String userName = null;
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMMM, yyyy");
		String strEndDate = formatter.format(endDate);
		HashMap<String, String> voteIcons = new HashMap<String, String>();
		HashMap<String, Integer> fingerValue = new HashMap<String, Integer>();

		fingerValue.put("I don't understand", 0);
		fingerValue.put("No confidence", 1);
		fingerValue.put("Little confidence", 2);
		fingerValue.put("Good confidence", 3);
		fingerValue.put("High confidence", 4);
		fingerValue.put("Very High confidence", 5);

		// Maps each answer label to the image used in the header, result and vote cells. A label
		// missing from this map renders an img whose src is "null".
		voteIcons.put("I don't understand", "https://media.example/wp-content/uploads/2021/03/conf-0.png");
		voteIcons.put("No confidence", "https://media.example/wp-content/uploads/2021/03/conf-1.png");
		voteIcons.put("Little confidence", "https://media.example/wp-content/uploads/2021/03/conf-2.png");
		voteIcons.put("Good confidence", "https://media.example/wp-content/uploads/2021/03/conf-3.png");
		voteIcons.put("High confidence", "https://media.example/wp-content/uploads/2021/03/conf-4.png");
		voteIcons.put("Very High confidence", "https://media.example/wp-content/uploads/2021/03/conf-5.png");

		for (Object email : emails) {
			Map<String, Object> mailData = new HashMap<String, Object>();
			String confidenceVoteEmail = null;
			if (email instanceof Map<?, ?>) {
				Map<String, String> userInfo = (Map<String, String>) email;
				// voteResult is keyed by team title, or by "PI Planning" for the board-level
				// question, in answerCount order.
				Map<String, LinkedHashMap<String, Object>> voteResult = getVoteResultAndVoteCount(answerCount,
						questionsOfQuestionnaire, savedAnswers, email);
				userName = userInfo.get("fullName");
				userEmail = userInfo.get("email");
				confidenceVoteEmail = "<div style='color:#354052;font-size:17px;margin:10px 0 30px 0'>Hi " + escapeHtml(userName)
						+ ", </div> <div style='color:#354052;font-size:17px;margin:10px 0 30px 0;line-height:26px;'>Thank you for participating in Confidence Voting for "
						+ escapeHtml(boardName) + " held on " + strEndDate + ". The results are in!</div>";

				if (voteBreakdownForPublicUser) {
					confidenceVoteEmail += "<table style='border:1px solid #ddd;border-collapse: collapse;margin:20px 0;'>"
							+ "     <tr style='border-bottom: 1px solid #ddd;'>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Confidence Vote</th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Result</th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("I don't understand") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("No confidence") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("Little confidence") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("Good confidence") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("High confidence") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
							+ voteIcons.get("Very High confidence") + "\"/></th>"
							+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Avg. Score</th>"
							+ "     </tr> ";

					// For each question row, "result" renders the winning option's icon, and
					// "voteBreakdown" renders one count cell per option in map order followed by
					// the average. "userVote" is skipped in this table.
					for (Entry<String, LinkedHashMap<String, Object>> entry : voteResult.entrySet()) {
						Map<String, Object> value = entry.getValue();
						confidenceVoteEmail += "<tr style='border-bottom: 1px solid #ddd;'> ";
						confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
								+ escapeHtml(entry.getKey()) + "</td> ";
						for (Entry<String, Object> entry1 : value.entrySet()) {

							if (entry1.getKey().equals("result")) {
								confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
										+ voteIcons.get(entry1.getValue()) + "\" /></td> ";
							} else {
								if (entry1.getKey().equals("voteBreakdown")) {
									float average = 0;
									int totalVotes = 0;
									Map<String, Object> voteBreakdown = (Map<String, Object>) entry1.getValue();
									for (Entry<String, Object> breakdownEntry : voteBreakdown.entrySet()) {
										if (!Objects.equal(breakdownEntry.getKey(), "I don't understand")) {
											totalVotes += (int) breakdownEntry.getValue();
										}
										average += (int) breakdownEntry.getValue()
												* (int) fingerValue.get(breakdownEntry.getKey());
										confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
												+ breakdownEntry.getValue() + "</td> ";
									}

									if (totalVotes == 0) {
										average = 0;
									} else {
										average = average / totalVotes;
										average = (float) (Math.round(average * 100.0) / 100.0);
									}
									confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
											+ average + "</td> ";
								}
							}
						}
						confidenceVoteEmail += "</tr>";
					}
					confidenceVoteEmail += "</table><br/>";
				}
				confidenceVoteEmail += "<table style='border:1px solid #ddd;border-collapse: collapse;margin:20px 0;'>"
						+ "     <tr style='border-bottom: 1px solid #ddd;'>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Confidence Vote</th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Your vote</th>"
						+ "     </tr> ";

				for (Entry<String, LinkedHashMap<String, Object>> entry : voteResult.entrySet()) {
					Map<String, Object> value = entry.getValue();
					confidenceVoteEmail += "<tr style='border-bottom: 1px solid #ddd;'> ";
					confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
							+ escapeHtml(entry.getKey()) + "</td> ";

					// userVote is "-" when this voter did not answer the question, as set by
					// getVoteResultAndVoteCount. It is then shown as text, not as an icon.
					String userVote = (String) value.get("userVote");
					if (!userVote.equals("-")) {
						confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
								+ voteIcons.get(userVote) + "\" /></td> ";
					} else {
						confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
								+ userVote + "</td> ";
					}
					confidenceVoteEmail += "</tr>";
				}
				confidenceVoteEmail += "</table><br/>";

				confidenceVoteEmail += "<div style='color:#354052;font-size:16px;line-height:24px;margin-top:20px'><b>Sincerely,</b><div>Planora Support</div></div>";
				mailData.put("confidenceVoteEmail", confidenceVoteEmail);

			} else if (email instanceof User) {
				User user = (User) email;
				userName = user.getFirstName();
				userEmail = user.getEmail();
				Map<String, LinkedHashMap<String, Object>> voteResult = getVoteResultAndVoteCount(answerCount,
						questionsOfQuestionnaire, savedAnswers, email);
				confidenceVoteEmail = "<div style='color:#354052;font-size:17px;margin:10px 0 30px 0'>Hi " + escapeHtml(userName)
						+ ", </div> <div style='color:#354052;font-size:17px;margin:10px 0 30px 0;line-height:26px;'>Thank you for participating in Confidence Voting for "
						+ escapeHtml(boardName) + " held on " + strEndDate + ". The results are in!</div>";
				confidenceVoteEmail += "<table style='border:1px solid #ddd;border-collapse: collapse;margin:20px 0;'>"
						+ "     <tr style='border-bottom: 1px solid #ddd;'>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Confidence Vote</th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Result</th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("I don't understand") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("No confidence") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("Little confidence") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("Good confidence") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("High confidence") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
						+ voteIcons.get("Very High confidence") + "\"/></th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Avg. Score</th>"
						+ "     </tr> ";

				for (Entry<String, LinkedHashMap<String, Object>> entry : voteResult.entrySet()) {
					Map<String, Object> value = entry.getValue();
					confidenceVoteEmail += "<tr style='border-bottom: 1px solid #ddd;'> ";
					confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
							+ escapeHtml(entry.getKey()) + "</td> ";

					for (Entry<String, Object> entry1 : value.entrySet()) {

						if (entry1.getKey().equals("result")) {
							confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
									+ voteIcons.get(entry1.getValue()) + "\" /></td> ";
						} else {
							if (entry1.getKey().equals("voteBreakdown")) {
								float average = 0;
								int totalVotes = 0;
								Map<String, Object> voteBreakdown = (Map<String, Object>) entry1.getValue();
								for (Entry<String, Object> breakdownEntry : voteBreakdown.entrySet()) {
									if (!Objects.equal(breakdownEntry.getKey(), "I don't understand")) {
										totalVotes += (int) breakdownEntry.getValue();
									}
									average += (int) breakdownEntry.getValue()
											* (int) fingerValue.get(breakdownEntry.getKey());
									confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
											+ breakdownEntry.getValue() + "</td> ";
								}
								if (totalVotes == 0) {
									average = 0;
								} else {
									average = average / totalVotes;
									average = (float) (Math.round(average * 100.0) / 100.0);
								}
								confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
										+ average + "</td> ";
							}
						}
					}
					confidenceVoteEmail += "</tr>";
				}
				confidenceVoteEmail += "</table><br/>";
				confidenceVoteEmail += "<table style='border:1px solid #ddd;border-collapse: collapse;margin:20px 0;'>"
						+ "     <tr style='border-bottom: 1px solid #ddd;'>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>Confidence Vote</th>"
						+ "          <th style='color:#354052;font-size:13px;padding:10px;'>Your vote</th>"
						+ "     </tr> ";

				for (Entry<String, LinkedHashMap<String, Object>> entry : voteResult.entrySet()) {
					Map<String, Object> value = entry.getValue();
					confidenceVoteEmail += "<tr style='border-bottom: 1px solid #ddd;'>";
					confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
							+ escapeHtml(entry.getKey()) + "</td> ";

					String userVote = (String) value.get("userVote");
					if (!userVote.equals("-")) {
						confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'><img src=\""
								+ voteIcons.get(userVote) + "\" /></td> ";
					} else {
						confidenceVoteEmail += "<td style='color:#354052;font-size:13px;padding:10px;border-right:1px solid #ddd;'>"
								+ userVote + "</td> ";
					}
					confidenceVoteEmail += "</tr>";
				}
				confidenceVoteEmail += "</table>";

				confidenceVoteEmail += "<div style='color:#354052;font-size:16px;line-height:24px;margin-top:20px'><b>Sincerely,</b><div>Planora Support</div></div>";
				mailData.put("confidenceVoteEmail", confidenceVoteEmail);
			}
			// userEmail and userName are set by whichever branch ran in this iteration. mailData
			// goes to the "voteResultsEmail" template.
			try {
				localMailSender.sendMail(userEmail, subject, "voteResultsEmail", mailData, true);
			} catch (Exception e) {
				LOGGER.debug(e.getMessage());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<Object> getEmails(List<Answer> savedAnswers) {
		List<Object> users = new ArrayList<>();
		for (Answer answer : savedAnswers) {
			if (answer.getPublicUser() != null) {
				Map<String, Object> voter = answer.getPublicUser();
				voter.remove("backgroundColor");
				if (!users.contains(voter)) {
					users.add(answer.getPublicUser());
				}
			} else {
				if (!users.contains(answer.getUser())) {
					users.add(answer.getUser());
				}
			}
		}
		return users;
	}

	@SuppressWarnings({ "unchecked", "unlikely-arg-type", "static-access" })
	public Map<String, LinkedHashMap<String, Object>> getVoteResultAndVoteCount(Map<String, Object> answerCount,
			List<Question> questionsOfQuestionnaire, List<Answer> savedAnswers, Object user) {
		Map<String, LinkedHashMap<String, Object>> resultAndCount = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
		for (Entry<String, Object> entry : answerCount.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> value = (Map<String, Object>) entry.getValue();
			Question q = questionsOfQuestionnaire.stream().filter(questionById -> key.equals(questionById.getId()))
					.findFirst().orElse(null);
			String teamName = null;
			// A missing question or team makes this throw. The exception is discarded and teamName
			// stays null, which selects the "PI Planning" key.
			try {
				teamName = q.getTeam().getTitle();
			} catch (Exception e) {
			}
			LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
			Entry<String, Object> maxEntry = null;
			// Strict greater-than keeps the first option that reaches the maximum on a tie.
			// Example: {No=2, Good=3, High=3} gives "Good", and an all-zero map gives its first
			// option. Each question needs at least one option, because getKey is called on
			// maxEntry below.
			for (Entry<String, Object> entry1 : value.entrySet()) {
				Integer entryValue = (Integer) entry1.getValue();
				Integer maxEntryValue = 0;
				if (maxEntry != null) {
					maxEntryValue = (Integer) maxEntry.getValue();
				}
				if (maxEntry == null || entryValue > maxEntryValue) {
					maxEntry = entry1;
				}
			}
			// q is null here when answerCount holds a question id not present in
			// questionsOfQuestionnaire.
			String userVote = getUserVote(savedAnswers, user, q);
			result.put("result", maxEntry.getKey());
			if (userVote == null) {
				result.put("userVote", "-");
			} else {
				result.put("userVote", userVote);
			}
			result.put("voteBreakdown", value);
			if (teamName == null) {
				resultAndCount.put("PI Planning", result);
			} else {
				resultAndCount.put(teamName, result);
			}
		}
		return resultAndCount;
	}

	@SuppressWarnings({ "unchecked", "unlikely-arg-type" })
	public String getUserVote(List<Answer> savedAnswers, Object user, Question q) {
		Answer userVote = null;
		if (user instanceof Map<?, ?>) {
			Map<String, Object> voter = (Map<String, Object>) user;
			voter.remove("backgroundColor");
			for (Answer answer : savedAnswers) {
				if (answer.getPublicUser() != null) {
					Map<String, Object> voterOfAnswer = answer.getPublicUser();
					voterOfAnswer.remove("backgroundColor");
					if (voterOfAnswer.equals(voter) && answer.getQuestion().equals(q)) {
						userVote = answer;
						break;
					}
				}
			}
		} else if (user instanceof User) {
			User voter = (User) user;
			for (Answer answer : savedAnswers) {
				if (answer.getUser() != null) {
					if (answer.getUser().equals(voter) && answer.getQuestion().equals(q)) {
						userVote = answer;
						break;
					}
				}
			}
		}
		if (userVote == null) {
			return null;
		}
		return userVote.getSelectedAnswer();
	}

	@Override
	public Questionnaire fetchQuestionnaire(String questionnaireId) {
		return questionnaireRepository.findById(questionnaireId);
	}

	@Override
	public List<Team> getTeams(String sessionId) {
		Session session = sessionRepository.findById(sessionId);
		SessionBoard currentSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
		List<Team> teamList = currentSessionBoard.getTeams();

		return teamList;
	}

	@Override
	public String exportConfidenceVote(List<Answer> answerList, List<Question> questionList,
			Questionnaire questionaireSaved, List<Team> teamList, String boardName) {

		try {
			int rowNumber = 0;
			int kendisUsers = 0;
			int publicUsers = 0;
			DecimalFormat df = new DecimalFormat("0.00");
			// The file name is the current epoch milliseconds plus ".xls", so two exports in the
			// same millisecond use the same path.
			String fileName = new Date().getTime() + ".xls";
			String filePath = env.getProperty("temp.file.location") + fileName;
			// Column headings and their matching labels, in score order 0 to 5. A votedText entry
			// must equal the stored answer string for a vote to be counted.
			String[] voteText = { "I\ndon't\nunderstand\n(0)", "No\nconfidence\n(1)", "Little\nconfidence\n(2)",
					"Good\nconfidence\n(3)", "High\nconfidence\n(4)", "Very\nHigh\nconfidence\n(5)" };

			String[] votedText = { "I don't understand", "No confidence", "Little confidence", "Good confidence",
					"High confidence", "Very High confidence" };
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet wSheet = workbook.createSheet("Results");
			// All maps are keyed by voter email. userVoteMap keys are "board"+email for the board
			// question and teamId+email for team questions, while userTeamScoreMap keys are
			// email+teamId, the reverse order.
			Map<String, Object> userMap = new HashMap<>();
			Map<String, Object> userNames = new HashMap<>();
			Map<String, String> userTypeMap = new HashMap<>();
			Map<String, Object> userBoardScoreMap = new HashMap<>();
			Map<String, Object> userTeamScoreMap = new HashMap<>();
			Map<String, List<String>> totalVotedUsersTeam = new HashMap<>();
			Map<String, String> totalVotedUsersBoard = new HashMap<>();
			Map<String, String> userVoteMap = new HashMap<>();

			Map<String, String> scoreMap = new HashMap<>();
			scoreMap.put("I don't understand", "0");
			scoreMap.put("No confidence", "1");
			scoreMap.put("Little confidence", "2");
			scoreMap.put("Good confidence", "3");
			scoreMap.put("High confidence", "4");
			scoreMap.put("Very High confidence", "5");

			for (Answer answer : answerList) {
				String userName = "";
				// A guest is recognised by a non-empty publicUser map and recorded with its
				// fullName. A registered user is recorded as the User object itself, which the
				// attendee sheet later casts back.
				if (PropertyValidator.isValid(answer.getPublicUser())) {
					Map<String, Object> publicUser = answer.getPublicUser();
					userName = (String) publicUser.get("email");
					userMap.put((String) publicUser.get("email"), publicUser);
					userTypeMap.put((String) publicUser.get("email"), "Yes");
					userNames.put((String) publicUser.get("email"), (String) publicUser.get("fullName"));

					if (answer.getQuestion().getTeam() != null) {
						List<String> teamNames = totalVotedUsersTeam.get((String) publicUser.get("email"));

						if (teamNames == null) {
							teamNames = new ArrayList<>();
						}

						// A voter's list gains one team id per team answer, so voterCount below
						// counts one per answer.
						teamNames.add(answer.getQuestion().getTeam().getId());

						totalVotedUsersTeam.put((String) publicUser.get("email"), teamNames);

						userVoteMap.put(answer.getQuestion().getTeam().getId() + ((String) publicUser.get("email")),
								answer.getSelectedAnswer());

					} else {
						totalVotedUsersBoard.put((String) publicUser.get("email"), "board");

						userVoteMap.put("board" + (String) publicUser.get("email"), answer.getSelectedAnswer());
					}

				} else {
					userName = answer.getUser().getEmail();
					userMap.put(answer.getUser().getEmail(), answer.getUser());
					userTypeMap.put(answer.getUser().getEmail(), "No");
					userNames.put(answer.getUser().getEmail(), answer.getUser());

					if (answer.getQuestion().getTeam() != null) {
						List<String> teamNames = totalVotedUsersTeam.get(answer.getUser().getEmail());

						if (teamNames == null) {
							teamNames = new ArrayList<>();
						}

						teamNames.add(answer.getQuestion().getTeam().getId());

						totalVotedUsersTeam.put(answer.getUser().getEmail(), teamNames);

						userVoteMap.put(answer.getQuestion().getTeam().getId() + answer.getUser().getEmail(),
								answer.getSelectedAnswer());
					} else {
						totalVotedUsersBoard.put(answer.getUser().getEmail(), "board");

						userVoteMap.put("board" + answer.getUser().getEmail(), answer.getSelectedAnswer());
					}
				}

				// A later answer by the same voter to the same question replaces the stored score.
				if (answer.getQuestion().getTeam() == null) {
					userBoardScoreMap.put(userName, answer.getSelectedAnswer());
				} else {
					if (answer.getQuestion().getTeam() != null) {
						userTeamScoreMap.put(userName + "" + answer.getQuestion().getTeam().getId(),
								answer.getSelectedAnswer());
					}
				}
			}

			// Participants are distinct emails. A guest and a registered user with the same email
			// count once, and the later answer decides which type is recorded.
			int participantCount = userMap.keySet().size();

			for (String key : userMap.keySet()) {
				if (userTypeMap.get(key).equals("Yes")) {
					publicUsers++;
				} else {
					kendisUsers++;
				}
			}

			for (String key : userVoteMap.keySet()) {
				LOGGER.info(key);
			}

			// Layout of "Results": row 0 holds the title in column B, and row 3 holds headers with
			// row 4 values for start time, duration and participant counts. Row 6 holds the
			// headings, row 7 the board row, and rows from 8 one team each. Row numbers are cast
			// to short, so they must stay within 32767.
			HSSFRow headerRow = wSheet.createRow((short) rowNumber);
			HSSFCell boardNameCell = headerRow.createCell(1);
			HSSFCellStyle boardNameCellStyle = workbook.createCellStyle();
			HSSFCellStyle boldTextCells = workbook.createCellStyle();

			HSSFCellStyle wrapText = workbook.createCellStyle();
			wrapText.setWrapText(true);

			HSSFFont txtFont = workbook.createFont();
			HSSFFont txtFontBold = workbook.createFont();

			txtFont.setFontName("Arial");
			txtFont.setFontHeightInPoints((short) 15);

			txtFontBold.setBold(true);
			txtFontBold.setFontHeightInPoints((short) 10);

			boardNameCellStyle.setFont(txtFont);

			boldTextCells.setWrapText(true);
			boldTextCells.setFont(txtFontBold);

			wSheet.setColumnWidth(0, 7800);
			wSheet.setColumnWidth(1, 5000);
			wSheet.setColumnWidth(2, 5000);
			wSheet.setColumnWidth(7, 5000);

			boardNameCell.setCellStyle(boardNameCellStyle);
			boardNameCell.setCellValue("Confidence voting Report: " + boardName);

			rowNumber += 3;

			HSSFRow dateTimeHeader = wSheet.createRow((short) rowNumber);
			HSSFCell dateTimeCell = dateTimeHeader.createCell(0);
			HSSFCell durationCell = dateTimeHeader.createCell(1);
			HSSFCell participantsCell = dateTimeHeader.createCell(2);
			HSSFCell kendisUserHeader = dateTimeHeader.createCell(3);
			HSSFCell guestUserHeader = dateTimeHeader.createCell(4);

			dateTimeCell.setCellStyle(boldTextCells);
			durationCell.setCellStyle(boldTextCells);
			participantsCell.setCellStyle(boldTextCells);
			kendisUserHeader.setCellStyle(boldTextCells);
			guestUserHeader.setCellStyle(boldTextCells);

			dateTimeCell.setCellValue("Actual Start Time");
			durationCell.setCellValue("Duration");
			participantsCell.setCellValue("Participants");
			kendisUserHeader.setCellValue("Planora Users");
			guestUserHeader.setCellValue("Guest Users");

			rowNumber++;

			// getVoteStartedDate must be set; addNewQuestionnaire stamps it only when voting
			// starts.
			String votingDateStart = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z")
					.format(questionaireSaved.getVoteStartedDate());

			HSSFRow dateTimeData = wSheet.createRow((short) rowNumber);
			HSSFCell dateTimeCellData = dateTimeData.createCell(0);
			HSSFCell durationCellData = dateTimeData.createCell(1);
			HSSFCell participantsCellData = dateTimeData.createCell(2);
			HSSFCell kendisUserData = dateTimeData.createCell(3);
			HSSFCell guestUserData = dateTimeData.createCell(4);

			dateTimeCellData.setCellValue(votingDateStart);
			// Duration is written as text with a " minutes" suffix, not as a number.
			durationCellData.setCellValue((questionaireSaved.getDuration() + " minutes"));
			participantsCellData.setCellValue(participantCount);
			kendisUserData.setCellValue(kendisUsers);
			guestUserData.setCellValue(publicUsers);

			rowNumber += 2;

			HSSFRow averageVote = wSheet.createRow((short) rowNumber);
			int cellNumHeader = 1;

			HSSFCell averageResultHeader = averageVote.createCell((short) cellNumHeader);
			cellNumHeader++;
			HSSFCell totalVotedHeader = averageVote.createCell((short) cellNumHeader);

			averageResultHeader.setCellStyle(boldTextCells);
			totalVotedHeader.setCellStyle(boldTextCells);

			averageResultHeader.setCellValue("Average Result");
			totalVotedHeader.setCellValue("Total Voted");

			// cellNumHeader runs from 3 to 8, so the six vote labels sit above the count cells
			// that start at cellIndex 3 in the data rows. The second setCellStyle replaces
			// wrapText, but boldTextCells also wraps.
			for (int i = 0; i < voteText.length; i++) {
				cellNumHeader++;
				wSheet.setColumnWidth(cellNumHeader, 3000);
				HSSFCell voteTextHeader = averageVote.createCell((short) cellNumHeader);
				voteTextHeader.setCellStyle(wrapText);
				voteTextHeader.setCellStyle(boldTextCells);
				voteTextHeader.setCellValue(voteText[i]);
			}

			rowNumber++;

			HSSFRow boardVoteData = wSheet.createRow((short) rowNumber);
			HSSFCell boardVoteDataCell = boardVoteData.createCell(0);
			HSSFCell boardVoteAverageCell = boardVoteData.createCell(1);
			HSSFCell boardTotalVotersCell = boardVoteData.createCell(2);

			boardVoteDataCell.setCellStyle(boldTextCells);

			// board
			boardVoteDataCell.setCellValue(boardName);
			int cellIndex = 3;
			int totalVoterCountExactForBoard = totalVotedUsersBoard.size();
			double voteScoreBoard = 0;
			double averageVoteScoreBoard = 0;
			for (int i = 0; i < votedText.length; i++) {
				int votedTextInteger = 0;
				HSSFCell voteTextCell = boardVoteData.createCell((short) cellIndex);

				String voteTextCasted = "";
				for (String key : userVoteMap.keySet()) {
					// Every key must be at least five characters long; the prefix "board"
					// separates board votes from team votes.
					if (key.substring(0, 5).equals("board")) {
						voteTextCasted = userVoteMap.get(key).toString();
						if (votedText[i].equals(voteTextCasted)) {
							if (!voteTextCasted.equals("I don't understand")) {
								voteScoreBoard += Double.parseDouble(scoreMap.get(voteTextCasted));
							} else {
								totalVoterCountExactForBoard--;
							}
							votedTextInteger++;
						}
					}
				}
				voteTextCell.setCellValue(votedTextInteger);

				cellIndex++;
			}

			// Board Average Vote
			if (totalVotedUsersBoard.size() == 0) {
				averageVoteScoreBoard = 0;
			} else {
				if (totalVoterCountExactForBoard > 0) {
					averageVoteScoreBoard = voteScoreBoard / totalVoterCountExactForBoard;
				}
			}
			// Formatting with "0.00" and parsing back rounds the average to two decimals.
			averageVoteScoreBoard = Double.parseDouble(df.format(averageVoteScoreBoard));
			boardVoteAverageCell.setCellValue(averageVoteScoreBoard);

			boardTotalVotersCell.setCellValue(totalVotedUsersBoard.size());

			for (int i = 0; i < teamList.size(); i++) {
				rowNumber++;
				cellIndex = 3;
				int voterCount = 0;
				int totalVoterCountCalculated = 0;
				double teamVoterScore = 0;
				double teamScoreAverage = 0;

				HSSFRow teamVoteData = wSheet.createRow((short) rowNumber);
				HSSFCell teamVoteDataCell = teamVoteData.createCell(0);
				HSSFCell teamVoteAverageCell = teamVoteData.createCell(1);
				HSSFCell teamTotalVotersCell = teamVoteData.createCell(2);

				teamVoteDataCell.setCellStyle(boldTextCells);

				teamVoteDataCell.setCellValue(teamList.get(i).getTitle());

				// voterCount is the number of team answers, across all voters, whose team id
				// equals this team's id.
				for (String key : totalVotedUsersTeam.keySet()) {
					List<String> votedTeams = totalVotedUsersTeam.get(key);
					for (String votedTeam : votedTeams) {
						if (teamList.get(i).getId().equals(votedTeam)) {
							voterCount++;
						}
					}
				}

				totalVoterCountCalculated = voterCount;

				for (int j = 0; j < votedText.length; j++) {
					int votedTextInteger = 0;
					HSSFCell voteTextCell = teamVoteData.createCell((short) cellIndex);

					String voteTextCasted = "";
					for (String key : userVoteMap.keySet()) {
						String teamName = "";

						if (!key.substring(0, 5).equals("board")) {
							// The team id is read as the key prefix of the same length as this
							// team's id. Board keys leave teamName empty, so they never match a
							// team.
							teamName = key.substring(0, teamList.get(i).getId().length());
						}

						if (teamName.equals(teamList.get(i).getId())) {
							voteTextCasted = userVoteMap.get(key).toString();
							if (votedText[j].equals(voteTextCasted)) {
								if (!voteTextCasted.equals("I don't understand")) {
									teamVoterScore += Double.parseDouble(scoreMap.get(voteTextCasted));
								} else {
									totalVoterCountCalculated--;
								}
								votedTextInteger++;
							}
						}
					}
					voteTextCell.setCellValue(votedTextInteger);
					cellIndex++;
				}
				if (voterCount == 0) {
					teamScoreAverage = 0;
				} else {
					if (totalVoterCountCalculated > 0) {
						teamScoreAverage = teamVoterScore / totalVoterCountCalculated;
					}
				}

				// When PropertyValidator.isValid rejects the average or it is NaN, the row keeps
				// its title and counts but its average and total cells stay empty.
				if (!PropertyValidator.isValid(teamScoreAverage) || Double.isNaN(teamScoreAverage)) {
					continue;
				}
				teamScoreAverage = Double.parseDouble(df.format(teamScoreAverage));
				teamVoteAverageCell.setCellValue(teamScoreAverage);
				teamTotalVotersCell.setCellValue(voterCount);
			}

			// Row numbering restarts at 0 for the second sheet.
			rowNumber = 0;

			// Voter names and emails are written only when the questionnaire allows public
			// results.
			if (questionaireSaved.isHasPublicResult()) {
				HSSFSheet wSheetTwo = workbook.createSheet("Attendee-Details");
				HSSFRow confidenceVoteHeader = wSheetTwo.createRow((short) rowNumber);
				HSSFCell confidenceVoteHeaderCell = confidenceVoteHeader.createCell(1);
				HSSFCellStyle confidenceVoteStyle = workbook.createCellStyle();
				confidenceVoteStyle.setFont(txtFont);
				confidenceVoteHeaderCell.setCellStyle(confidenceVoteStyle);

				confidenceVoteHeaderCell.setCellValue("Confidence Voting Attendee Report: " + boardName);

				rowNumber++;

				HSSFRow legendRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell legendCell = legendRow.createCell(7);
				legendCell.setCellStyle(boldTextCells);
				legendCell.setCellValue("Legend");

				/* Legend - Actual Start Time */
				rowNumber++;
				HSSFRow actualStartTimerRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell actualStartTimeHeader = actualStartTimerRow.createCell(1);
				HSSFCell actualStartTimeCell = actualStartTimerRow.createCell(2);
				HSSFCell veryHighConfidence = actualStartTimerRow.createCell(7);
				HSSFCell veryHighConfidenceCell = actualStartTimerRow.createCell(8);

				actualStartTimeHeader.setCellStyle(boldTextCells);
				actualStartTimeHeader.setCellValue("Actual Start Time");

				actualStartTimeCell.setCellValue(votingDateStart);

				veryHighConfidence.setCellValue("Very High Confidence");
				veryHighConfidenceCell.setCellValue("5");
				/* End of Actual Start Time */

				/* Legend - Duration */
				rowNumber++;
				HSSFRow durationRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell durationHeader = durationRow.createCell(1);
				HSSFCell durationData = durationRow.createCell(2);
				HSSFCell highConfidence = durationRow.createCell(7);
				HSSFCell highConfidenceCell = durationRow.createCell(8);

				durationHeader.setCellStyle(boldTextCells);
				durationHeader.setCellValue("Duration");

				durationData.setCellValue((questionaireSaved.getDuration() + " minutes"));

				highConfidence.setCellValue("High Confidence");
				highConfidenceCell.setCellValue("4");
				/* End of Duration */

				/* Legend - Total Participants */
				rowNumber++;
				HSSFRow totalParticipantsRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell totalParticipantsHeader = totalParticipantsRow.createCell(1);
				HSSFCell totalParticipantsData = totalParticipantsRow.createCell(2);
				HSSFCell goodConfidence = totalParticipantsRow.createCell(7);
				HSSFCell goodConfidenceCell = totalParticipantsRow.createCell(8);

				totalParticipantsHeader.setCellStyle(boldTextCells);
				totalParticipantsHeader.setCellValue("Total Participants");

				totalParticipantsData.setCellValue(participantCount);

				goodConfidence.setCellValue("Good Confidence");
				goodConfidenceCell.setCellValue("3");
				/* End of Total Participants */

				/* Legend - Users */
				rowNumber++;
				HSSFRow kendisUsersRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell kendisUsersHeader = kendisUsersRow.createCell(1);
				HSSFCell kendisUsersCell = kendisUsersRow.createCell(2);
				HSSFCell littleConfidence = kendisUsersRow.createCell(7);
				HSSFCell littleConfidenceCell = kendisUsersRow.createCell(8);

				kendisUsersHeader.setCellStyle(boldTextCells);
				kendisUsersHeader.setCellValue("Planora Users");

				kendisUsersCell.setCellValue(kendisUsers);

				littleConfidence.setCellValue("Little Confidence");
				littleConfidenceCell.setCellValue("2");
				/* End of Legend - Users */

				/* Legend - Guest Users */
				rowNumber++;
				HSSFRow guestUsersRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell guestUsersHeader = guestUsersRow.createCell(1);
				HSSFCell guestUsersCell = guestUsersRow.createCell(2);
				HSSFCell noConfidence = guestUsersRow.createCell(7);
				HSSFCell noConfidenceCell = guestUsersRow.createCell(8);

				guestUsersHeader.setCellStyle(boldTextCells);
				guestUsersHeader.setCellValue("Guest Users");

				guestUsersCell.setCellValue(publicUsers);

				noConfidence.setCellValue("No Confidence");
				noConfidenceCell.setCellValue("1");
				/* End of Legend - Guest Users */

				rowNumber++;
				HSSFRow legendNewRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell unknownHeader = legendNewRow.createCell(7);
				HSSFCell unknownCell = legendNewRow.createCell(8);

				unknownHeader.setCellValue("I Don't Know");
				unknownCell.setCellValue("0");
				/* End of Legend Section */

				/* Sub header for further data */
				rowNumber++;
				HSSFRow attendeeTeamHeaderRow = wSheetTwo.createRow((short) rowNumber);
				HSSFCell attendeeHeader = attendeeTeamHeaderRow.createCell(1);
				HSSFCell teamHeader = attendeeTeamHeaderRow.createCell(5);

				attendeeHeader.setCellStyle(boldTextCells);
				teamHeader.setCellStyle(boldTextCells);
				attendeeHeader.setCellValue("Attendee Details");
				teamHeader.setCellValue("Teams");

				/* End of sub header */

				rowNumber++;
				int columnNum = 0;

				// Header columns: A guest flag, B first name, C last name, D email, E board score,
				// then one column per team from F.
				HSSFRow confidenceTeamVotes = wSheetTwo.createRow((short) rowNumber);
				wSheetTwo.setColumnWidth(columnNum, 5000);
				HSSFCell guestUserCell = confidenceTeamVotes.createCell((short) columnNum);

				columnNum++;
				wSheetTwo.setColumnWidth(columnNum, 5000);
				HSSFCell firstNameCell = confidenceTeamVotes.createCell((short) columnNum);

				columnNum++;
				wSheetTwo.setColumnWidth(columnNum, 5000);
				HSSFCell lastNameCell = confidenceTeamVotes.createCell((short) columnNum);

				columnNum++;
				wSheetTwo.setColumnWidth(columnNum, 5000);
				HSSFCell emailCell = confidenceTeamVotes.createCell((short) columnNum);

				columnNum++;
				wSheetTwo.setColumnWidth(columnNum, 5000);
				HSSFCell boardCell = confidenceTeamVotes.createCell((short) columnNum);

				guestUserCell.setCellStyle(boldTextCells);
				firstNameCell.setCellStyle(boldTextCells);
				lastNameCell.setCellStyle(boldTextCells);
				emailCell.setCellStyle(boldTextCells);
				boardCell.setCellStyle(boldTextCells);

				guestUserCell.setCellValue("Guest User");
				firstNameCell.setCellValue("First Name");
				lastNameCell.setCellValue("Last Name");
				emailCell.setCellValue("Email");
				boardCell.setCellValue(boardName);

				// Set Team Names
				for (int i = 0; i < teamList.size(); i++) {
					columnNum++;
					wSheetTwo.setColumnWidth(columnNum, 5000);
					HSSFCell voteTextHeader = confidenceTeamVotes.createCell((short) columnNum);
					voteTextHeader.setCellStyle(boldTextCells);
					voteTextHeader.setCellValue(teamList.get(i).getTitle());
				}

				// One row per voter, in userTypeMap order. Column A is "Yes" for guests and "No"
				// for registered users.
				for (Map.Entry<String, String> mapData : userTypeMap.entrySet()) {
					rowNumber++;
					HSSFRow tabDataRow = wSheetTwo.createRow((short) rowNumber);
					HSSFCell userType = tabDataRow.createCell(0);
					HSSFCell firstName = tabDataRow.createCell(1);
					HSSFCell lastName = tabDataRow.createCell(2);
					HSSFCell email = tabDataRow.createCell(3);
					HSSFCell boardVoteScore = tabDataRow.createCell(4);

					userType.setCellValue(mapData.getValue());

					// A guest's fullName goes in First Name and Last Name is left blank.
					// Registered users give their own first and last names.
					if (mapData.getValue().equals("Yes")) {
						firstName.setCellValue((String) userNames.get(mapData.getKey()));
						lastName.setCellValue("");
					} else {
						User userData = (User) userNames.get(mapData.getKey());
						firstName.setCellValue(userData.getFirstName());
						lastName.setCellValue(userData.getLastName());
					}
					email.setCellValue(mapData.getKey());

					// The board column shows the numeric score of the voter's board answer; with
					// no board answer the lookup yields null.
					String boardScoreByUser = (String) userBoardScoreMap.get(mapData.getKey());

					boardVoteScore.setCellValue(scoreMap.get(boardScoreByUser));

					int colNum = 4;

					for (Team teamData : teamList) {
						colNum++;
						HSSFCell teamScoreCell = tabDataRow.createCell((short) colNum);
						
						// Team columns follow teamList order. A missing team answer becomes the
						// string "null" before the score lookup, which then finds nothing.
						teamScoreCell.setCellValue(scoreMap.get((userTeamScoreMap.get(mapData.getKey() + teamData.getId())) + ""));

					}

				}
			}
			// The path returned below is the file written here.
			FileOutputStream file = new FileOutputStream(filePath);

			workbook.write(file);

			file.close();
			workbook.close();
			return filePath;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return "File Now Found!";
	}

	@Override
	public List<AnswerVO> convertAnswerToAnswerVO(List<Answer> answers){
		List<AnswerVO> answerVOS = new ArrayList<>();
		if (!PropertyValidator.isValid(answers)) {
			return answerVOS;
		}
		answers.forEach(answer -> answerVOS.add(new AnswerVO(answer)));
		
		return answerVOS;
	}

	@Override
	public List<QuestionVO> convertQuestionToQuestionVO(List<Question> questions) {
		List<QuestionVO> questionVOs = new ArrayList<>();
		if (!PropertyValidator.isValid(questions)) {
			return questionVOs;
		}
		questions.forEach(question -> questionVOs.add(new QuestionVO(question)));
		
		return questionVOs;
	}

}
