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

/**
 * The interface Confidence vote survey service.
 */
public interface ConfidenceVoteSurveyService {

    /**
     * Add new questionnaire map.
     *
     * @param questionnaire the questionnaire
     * @param sessionId     the session id
     * @param questions     the questions
     * @param teams       the teams
     * @return the map
     */
    public Map<String, Object> addNewQuestionnaire(Questionnaire questionnaire, String sessionId, List<Question> questions, List<Team> teams);

    /**
     * Get question list list.
     *
     * @param questionnaireId the questionnaire id
     * @return the list
     */
    public List<Question> getQuestionList(String questionnaireId);


    /**
     * Save vote map.
     *
     * @param payload the vote data
     * @return the map
     */
    public Map<String, Object> saveVote(HashMap<String, Object> payload, String questionnaireId, String tenant);

    /**
     * Get answers list.
     *
     * @param questionnaireId the questionnaire id
     * @return the list
     */
    public List<Answer> getAnswers(String questionnaireId, List<Question> questions);

    /**
     * Gets answers and questions.
     *
     * @param questionnaireId the questionnaire id
     * @return the answers and questions
     */
    public Map<String, Object> getAnswersAndQuestions(String questionnaireId);

    /**
     * Gets answers by user.
     *
     * @param questionnaireId the questionnaire id
     * @param userId      the user id
     * @param questions the questions
     * @return the answers by user
     */
    public boolean getAnswersByUser(String questionnaireId, String userId, List<Question> questions);

    /**
     * Gets answers by user for teams
     * @param questionId the question id
     * @param user the user
     * @return whether an answer exists
     */
    public boolean getAnswerForTeamByUser(String questionId, String user);

    /**
     * Option counts of each question, by question id.
     */
    public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions);

    /**
     * With a boardId, the option counts are keyed by the question's team id, or by boardId for the board's own question.
     */
    public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions, String boardId);


    /**
     * Get session for session id.
     * @param sessionId
     * @return session
     */
    public Session getSession(String sessionId);


    /**
     * Looks up a session by confidence vote id.
     */
    public Session getSessionByConfidenceVoteId(String confidenceVoteId);

    /**
     * Decrypt token
     * @param encryptedToken
     * @return decrypted token
     */
    public String decryptToken(String encryptedToken);

    /**
     * Loads a single questionnaire by its id.
     */
    public Questionnaire fetchQuestionnaire(String id);

    /**
     * Returns the teams of a session. The same Team lists are passed to
     * addNewQuestionnaire and exportConfidenceVote.
     */
    public List<Team> getTeams(String sessionID);

    /**
     * Export the survey data in the given format.
     *
     * @param answerList          The list of answers.
     * @param questionList           The list of questions.
     * @param questionnaire        The questionnaire.
     * @param teamList            The teams.
     * @param boardName         The board name.
     * @return                     The exported data.
     */
    public String exportConfidenceVote(List<Answer> answerList, List<Question> questionList, Questionnaire questionnaire, List<Team> teamList, String boardName);

    /**
     * Converts a list of Answer entities to a list of AnswerVO objects.
     *
     * @param answerList The list of Answer entities to convert.
     * @return           The list of AnswerVO objects.
     */
    public List<AnswerVO> convertAnswerToAnswerVO(List<Answer> answerList);

    /**
     * Converts a list of Question entities to a list of QuestionVO objects.
     *
     * @param questions The list of Question entities to convert.
     * @return                  The list of QuestionVO objects.
     */
    public List<QuestionVO> convertQuestionToQuestionVO(List<Question> questions);

}
