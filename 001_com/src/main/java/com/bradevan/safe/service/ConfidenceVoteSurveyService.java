/*
 * Declares the confidence vote survey operations: creating a questionnaire with its questions for
 * teams, saving a vote against a session and questionnaire, and reading answers with their
 * questions and counts. It also checks whether a user or team has answered, resolves sessions and
 * teams, exports results to a String, and maps answers and questions to view objects.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.vos.AnswerVO;
import com.bradevan.safe.vos.QuestionVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ConfidenceVoteSurveyService {

     Map<String, Object> addNewQuestionnaire(Questionnaire questionnaire, String teamId, List<Question> question, List<Team> teamList);

     List<Question> getQuestionList(String id);

     /**
      * The payload is typed as a concrete HashMap, so a caller holding another Map type must copy
      * it first.
      */
     Map<String, Object> saveVote(HashMap<String, Object> payload, String sessionId,String questionnaireId);

     List<Answer> getAnswers(String questionnaireId, List<Question> questions);

     Map<String, Object> getAnswersAndQuestions(String id);

     /**
      * This and the next check return only a boolean, so callers learn whether an answer exists
      * but not its content.
      */
     boolean getAnswersByUser(String userId, String questionnaireId, List<Question> questions);

     boolean getAnswerForTeamByUser(String teamId, String userId);

     Map<String, Object> getAnswersCount(String teamId, List<Question> questions);

     Session getSession(String id);

     Session getSessionByConfidenceVoteId(String id);

     public String decryptToken(String token);

     Questionnaire fetchQuestionnaire(String questionnaireId);

     public List<Team> getTeams(String sessionId);

     String exportConfidenceVote(List<Answer> answerList, List<Question> question, Questionnaire confidenceVote, List<Team> teamList, String teamId);

     List<AnswerVO> convertAnswerToAnswerVO(List<Answer> answers);

     List<QuestionVO> convertQuestionToQuestionVO(List<Question>questionList);

 }
