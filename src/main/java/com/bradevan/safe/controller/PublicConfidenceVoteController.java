/*
 * Serves public confidence-vote calls, POSTed to a path segment under /publicconfidencevotesurvey
 * that names the operation. Each request may carry an encrypted "vote" token, which the service
 * decrypts into JSON holding the questionnaire id, question id and user id, plus an optional
 * "answers" map. When the questionnaire exists and has a tenant, that tenant goes into a
 * thread-local user context, which the finally block clears after the chosen branch runs. Each
 * branch calls ConfidenceVoteSurveyService or QuestionnaireRepository and wraps the result in a
 * ResponseEntity.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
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
  @Autowired
  private QuestionnaireRepository questionnaireRepository;

  /**
   * Confidence vote APIs
   */
  @SuppressWarnings("unused")
  @RequestMapping(value = "/{methodName}", method = RequestMethod.POST)
  public Object publicConfidenceVoteSurveyApi(@PathVariable("methodName") final String methodName,
      @RequestBody HashMap<String, Object> requestParams) {
    // These stay at their initial values unless a valid token supplies them, so every branch below
    // still runs, but with blank ids.
    String questionnaireId = "";
    String questionId = "";
    String userId = "";
    HashMap<String, Object> answersPayload = new HashMap<>();
    if (PropertyValidator.isValid(requestParams.get("vote"))) {
      // The service decrypts the token into a JSON string, which Gson parses into a generic map.
      // Only the keys "id", "question" and "userId" are read from it.
      String token = (String) requestParams.get("vote");
      String decryptedToken = confidenceVoteSurveyService.decryptToken(token);
      Gson gson = new Gson();
      // The anonymous TypeToken subclass keeps the generic map type at runtime, which erasure
      // would otherwise lose, so Gson knows the target type.
      Type paramMapType = new TypeToken<HashMap<String, Object>>() {}.getType();
      HashMap<String, Object> map = gson.fromJson(decryptedToken, paramMapType);
      if (PropertyValidator.isValid(map)) {
        questionnaireId = (String) map.get("id");
        questionId = (String) map.get("question");
        userId = (String) map.get("userId");
      }
    }
    // The map is replaced only when the "answers" key is present; otherwise submitVote passes an
    // empty map to saveVote.
    if (requestParams.containsKey("answers")) {
      answersPayload = (HashMap<String, Object>) requestParams.get("answers");
    }
    // The tenant context is set before the try block and removed in its finally block, so the
    // service calls in every branch see the questionnaire's tenant under the key "apiKeyTenant".
    if (PropertyValidator.isValid(questionnaireId)) {
      Questionnaire qn = questionnaireRepository.findById(questionnaireId);
      if (PropertyValidator.isValid(qn) && PropertyValidator.isValid(qn.getTenant())) {
        Map<Object, Object> ctx = new HashMap<>();
        ctx.put("apiKeyTenant", qn.getTenant());
        UserContextDTO.setInLocalThread(ctx);
      }
    }
    try {
      /*
       * API to verify if vote is already submitted (questionId in requestParam is to check if vote
       * is already submitted for particular team)
       */
      if (methodName.equals("verifyEmail")) {
        HashMap<String, Object> response = new HashMap<>();
        // With no question id, the check covers the whole questionnaire for this user, passing
        // null as the third argument. With a question id, it covers that team's question only, and
        // the id is echoed back so the caller can match the reply.
        if (!(PropertyValidator.isValid(questionId))) {
          @SuppressWarnings("unchecked")
          boolean voteSubmission =
              confidenceVoteSurveyService.getAnswersByUser(questionnaireId, userId, null);
          response.put("voteSubmitted", voteSubmission);
        } else {
          boolean voteSubmission =
              confidenceVoteSurveyService.getAnswerForTeamByUser(questionId, userId);
          response.put("voteSubmitted", voteSubmission);
          response.put("questionId", questionId);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // A missing session gives 204 with no body here, whereas fetchSession below still answers
      // 200 with an empty session map.
      if (methodName.equals("fetchSessionByConfidenceVote")) {
        Session session =
            confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
        if (!PropertyValidator.isValid(session)) {
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        HashMap<String, Object> sessionDTO = new HashMap<>();
        sessionDTO.put("id", session.getId());
        sessionDTO.put("title", session.getTitle());
        sessionDTO.put("confidenceVoteSurvey", session.getConfidenceVoteSurvey());
        return new ResponseEntity<>(sessionDTO, HttpStatus.OK);
      }

      if (methodName.equals("fetchSession")) {
        Session session =
            confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
        HashMap<String, Object> response = new HashMap<>();
        HashMap<String, Object> sessionDTO = new HashMap<>();
        if (PropertyValidator.isValid(session)) {
          sessionDTO.put("id", session.getId());
          sessionDTO.put("title", session.getTitle());
          sessionDTO.put("confidenceVoteSurvey", session.getConfidenceVoteSurvey());
        }
        response.put("session", sessionDTO);
        // The question id is echoed only when the token carried one.
        if (PropertyValidator.isValid(questionId)) {
          response.put("questionId", questionId);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      if (methodName.equals("fetchQuestions")) {
        List<Question> questionList =
            confidenceVoteSurveyService.getQuestionList(questionnaireId);
        List<QuestionVO> questionVOs =
            confidenceVoteSurveyService.convertQuestionToQuestionVO(questionList);
        return new ResponseEntity<>(questionVOs, HttpStatus.OK);
      }

      if (methodName.equals("fetchAnswers")) {
        List<Answer> answers = confidenceVoteSurveyService.getAnswers(questionnaireId, null);
        List<AnswerVO> answerVOs =
            confidenceVoteSurveyService.convertAnswerToAnswerVO(answers);
        return new ResponseEntity<>(answerVOs, HttpStatus.OK);
      }
      if (methodName.equals("submitVote")) {
        // Unlike the other branches, this one fails with 400 when the questionnaire is not found.
        // The questionnaire's tenant is passed to saveVote explicitly.
        Questionnaire questionnaire = questionnaireRepository.findById(questionnaireId);
        if (!PropertyValidator.isValid(questionnaire)) {
          return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        Map<String, Object> answersAndAnswerCounts = new HashMap<>();
        answersAndAnswerCounts = confidenceVoteSurveyService.saveVote(answersPayload,
            questionnaireId, questionnaire.getTenant());
        // saveVote reports failure through an "error" key in its result map, which becomes a 400
        // with no body. Any other map is returned as the body.
        if (answersAndAnswerCounts.containsKey("error")) {
          return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(answersAndAnswerCounts, HttpStatus.OK);
      }

      if (methodName.equals("fetchAnswerCount")) {
        Map<String, Object> answerCount =
            confidenceVoteSurveyService.getAnswersCount(questionnaireId, null, null);
        return new ResponseEntity<>(answerCount, HttpStatus.OK);
      }

      if (methodName.equals("checkVoteSubmissionForTeam")) {
        boolean voteSubmission =
            confidenceVoteSurveyService.getAnswerForTeamByUser(questionId, userId);
        return new ResponseEntity<>(voteSubmission, HttpStatus.OK);
      }

      if (methodName.equals("fetchQuestionnaire")) {
        Questionnaire questionnaire =
            confidenceVoteSurveyService.fetchQuestionnaire(questionnaireId);
        if (!PropertyValidator.isValid(questionnaire)) {
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity<>(questionnaire, HttpStatus.OK);
      }

      // Teams are looked up through the session that the questionnaire belongs to, so a
      // questionnaire with no session gives 204 before any team lookup.
      if (methodName.equals("fetchTeams")) {
        Session session =
            confidenceVoteSurveyService.getSessionByConfidenceVoteId(questionnaireId);
        if (!PropertyValidator.isValid(session)) {
          return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        List<Team> teamList = confidenceVoteSurveyService.getTeams(session.getId());
        HashMap<String, Object> response = new HashMap<>();
        response.put("teams", teamList);
        if (PropertyValidator.isValid(questionId)) {
          response.put("questionId", questionId);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
      }
    } finally {
      // Clearing the thread-local keeps a tenant from one request from reaching a later request
      // served on the same thread. It runs on every return path, including the early returns.
      UserContextDTO.setInLocalThread(null);
    }
    // Reached only when methodName matches none of the branches above.
    return null;
  }
}
