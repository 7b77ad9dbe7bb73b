/*
 * Serves the confidence vote survey client through one POST endpoint, where the path segment picks
 * the operation. Every call first turns the encrypted "vote" token into a questionnaire id, an
 * optional question id and a user id, and reads any "answers" object. The chosen branch then
 * passes these to ConfidenceVoteSurveyService, or to QuestionnaireRepository when a vote is
 * submitted. Branches that need a session or questionnaire answer 204 or 400 when it is absent;
 * the rest answer 200.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.QuestionnaireRepository;
import com.bradevan.safe.service.ConfidenceVoteSurveyService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.AnswerVO;
import com.bradevan.safe.vos.QuestionVO;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RequestMapping("/publicconfidencevotesurvey")
@Controller
public class PublicConfidenceVoteController {

	@Autowired
	private ConfidenceVoteSurveyService confidenceVoteSurveyService;

	/**
	 * Used only by submitVote, to load the questionnaire whose tenant the vote is saved under.
	 */
	@Autowired
	private QuestionnaireRepository questionnaireRepository;

	/**
	 * Method to handle requests from confidence vote survey client
	 */
	@RequestMapping(value = "/{methodName}", method = RequestMethod.POST)
	public Object publicConfidenceVoteSurveyApi(@PathVariable("methodName") String methodName,
						@RequestBody HashMap<String, Object> requestParams) {

		// The ids start empty so every branch still runs when the token is missing or yields no
		// map, and the service gets empty strings in place of null.
		String questionnaireId = "";
		String questionId="";
		String userId="";
		HashMap<String, Object> answersPayload = new HashMap<>();
		
		// The caller's identity comes only from this token; no id is read from anywhere else in
		// the body.
		if(PropertyValidator.isValid(requestParams.get("vote"))) {
			
			String token = (String) requestParams.get("vote");
			
			// The decrypted text is read below as a JSON object with "id", "question" and "userId"
			// keys.
			String decryptedToken = confidenceVoteSurveyService.decryptToken(token);
			
			Gson gson = new Gson();
			// The anonymous TypeToken subclass captures HashMap<String, Object>, so Gson can
			// deserialize into that parameterized type.
			Type paramMapType = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> map = gson.fromJson(decryptedToken, paramMapType);
			
			if(PropertyValidator.isValid(map)) {
				// A key missing from the token leaves that id null rather than empty.
				questionnaireId = (String)map.get("id");
				questionId = (String) map.get("question");
				userId = (String) map.get("userId");
			}
		}
		
		// Jackson reads a nested JSON object as a LinkedHashMap, a HashMap subclass, so the cast
		// holds for an object value. Without the key the empty map stays. Only submitVote uses it.
		if (requestParams.containsKey("answers")) {
			answersPayload = (HashMap<String, Object>) requestParams.get("answers");
		}

		if (methodName.equals("verifyEmail")) {
			HashMap<String, Object> response = new HashMap<>();
			// With no question id the check covers the whole questionnaire. With one, it covers
			// that question's team vote, and the id is echoed so the client knows which question
			// was checked.
			if (!PropertyValidator.isValid(questionId)) {
				boolean voteSubmission = confidenceVoteSurveyService.getAnswersByUser(questionnaireId, userId, null);
				response.put("voteSubmitted", voteSubmission);
			} else {
				boolean voteSubmission = confidenceVoteSurveyService.getAnswerForTeamByUser(questionId, userId);
				response.put("voteSubmitted", voteSubmission);
				response.put("questionId", questionId);
			}
			return new ResponseEntity<>(response, HttpStatus.OK);

		} else if (methodName.equals("fetchSessionByConfidenceVote")) {
			Session session = confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
			if (!PropertyValidator.isValid(session)) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}
			HashMap<String, Object> sessionDTO = new HashMap<String, Object>();
			sessionDTO.put("id", session.getId());
			sessionDTO.put("title", session.getTitle());
			sessionDTO.put("confidenceVoteSurvey", session.getConfidenceVoteSurvey());
			return new ResponseEntity<>(sessionDTO, HttpStatus.OK);

		}
	    else if(methodName.equals("fetchSession")) {
			// Unlike fetchSessionByConfidenceVote, a missing session still gives 200 with an empty
			// "session" map, plus the question id when the token had one.
			Session session = confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
			HashMap<String, Object> response = new HashMap<>();
			HashMap<String, Object> sessionDTO = new HashMap<String, Object>();
			if(PropertyValidator.isValid(session)) {
				sessionDTO.put("id", session.getId());
				sessionDTO.put("title", session.getTitle());
				sessionDTO.put("confidenceVoteSurvey", session.getConfidenceVoteSurvey());
			}
			response.put("session", sessionDTO);
			if(PropertyValidator.isValid(questionId)) {
				response.put("questionId", questionId);
			}
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		else if (methodName.equals("fetchQuestions")) {
			List<Question> questionList = confidenceVoteSurveyService.getQuestionList(questionnaireId);
			List<QuestionVO> questionVOs = confidenceVoteSurveyService.convertQuestionToQuestionVO(questionList);
			return new ResponseEntity<>(questionVOs, HttpStatus.OK);

		} else if (methodName.equals("fetchAnswers")) {
			List<Answer> answers = confidenceVoteSurveyService.getAnswers(questionnaireId, null);
			List<AnswerVO> answerVOs = confidenceVoteSurveyService.convertAnswerToAnswerVO(answers);
			return new ResponseEntity<>(answerVOs, HttpStatus.OK);

		} else if (methodName.equals("submitVote")) {
			
			// The questionnaire is loaded first for its tenant, which saveVote needs; an unknown
			// id stops with 400 before anything is saved.
			Questionnaire questionnaire = questionnaireRepository.findById(questionnaireId);
			if (!PropertyValidator.isValid(questionnaire)) {
				return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
			}
			Map<String, Object> answersAndAnswerCounts = new HashMap<>();
			// saveVote's result replaces the empty map made on the line before. A result holding
			// an "error" key becomes 400; otherwise the whole map of answers and counts is
			// returned.
			answersAndAnswerCounts = confidenceVoteSurveyService.saveVote(answersPayload, questionnaireId,
					questionnaire.getTenant());
			if (answersAndAnswerCounts.containsKey("error")) {
				return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
			}
			return new ResponseEntity<>(answersAndAnswerCounts, HttpStatus.OK);

		} else if (methodName.equals("fetchAnswerCount")) {

			Map<String, Object> answerCount = confidenceVoteSurveyService.getAnswersCount(questionnaireId, null);

			
			return new ResponseEntity<>(answerCount, HttpStatus.OK);

		} else if (methodName.equals("checkVoteSubmissionForTeam")) {
			// The bare boolean is the body here, not wrapped in a map as in verifyEmail.
			boolean voteSubmission = confidenceVoteSurveyService.getAnswerForTeamByUser(questionId, userId);
			return new ResponseEntity<>(voteSubmission, HttpStatus.OK);

		} else if (methodName.equals("fetchQuestionnaire")) {
			Questionnaire questionnaire = confidenceVoteSurveyService.fetchQuestionnaire(questionnaireId);

			if (!PropertyValidator.isValid(questionnaire)) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}
			return new ResponseEntity<>(questionnaire, HttpStatus.OK);

		} else if (methodName.equals("fetchTeams")) {
			// Teams are found through the session tied to the questionnaire, so a questionnaire
			// without a session gets 204 instead of an empty team list.
			Session session = confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
			if (!PropertyValidator.isValid(session)) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}
			List<Team> teamList = confidenceVoteSurveyService.getTeams(session.getId());
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("teams", teamList);
			if(PropertyValidator.isValid(questionId)) {
				response.put("questionId", questionId);
			} 
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		// Reached only when methodName matches none of the branches above.
		return null;
	}

}
