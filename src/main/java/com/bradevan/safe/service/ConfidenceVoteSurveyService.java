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
     * @param buckets       the buckets
     * @return the map
     */
    public Map<String, Object> addNewQuestionnaire(Questionnaire questionnaire, String sessionId, List<Question> questions, List<Team> buckets);

    /**
     * Get question list list.
     *
     * @param sessionID the session id
     * @return the list
     */
    public List<Question> getQuestionList(String sessionID);


    /**
     * Save vote map.
     *
     * @param voteData the vote data
     * @return the map
     */
    public Map<String, Object> saveVote(HashMap<String, Object> voteData, String user, String role);

    /**
     * Get answers list.
     *
     * @param sessionId the session id
     * @return the list
     */
    public List<Answer> getAnswers(String sessionId, List<Question> questions);

    /**
     * Gets answers and questions.
     *
     * @param authToken the auth token
     * @return the answers and questions
     */
    public Map<String, Object> getAnswersAndQuestions(String authToken);

    /**
     * Gets answers by user.
     *
     * @param sessionId the session id
     * @param role      the role
     * @param questions the questions
     * @return the answers by user
     */
    public boolean getAnswersByUser(String sessionId, String role, List<Question> questions);

    /**
     * Gets answers by user for teams
     * @param team the team
     * @param user the user
     * @return whether an answer exists
     */
    public boolean getAnswerForTeamByUser(String team, String user);

    /**
     * Option counts of each question, by question id.
     */
    public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions);

    /**
     * With a boardId, the option counts are keyed by the question's team id, or by boardId for the board's own question.
     */
    public Map<String, Object> getAnswersCount(String questionnaireId, List<Question> questions, String boardId);


    /**
     * Get session for uuid.
     * @param uuid
     * @return session
     */
    public Session getSession(String uuid);


    /**
     * Looks up a session by confidence vote id. The parameter keeps the name confidenceQueryId.
     */
    public Session getSessionByConfidenceVoteId(String confidenceQueryId);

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
     * Returns the teams of a session. The same Team lists are called "buckets" in
     * addNewQuestionnaire and exportConfidenceVote.
     */
    public List<Team> getTeams(String sessionID);

    /**
     * Export the survey data in the given format.
     *
     * @param answerVOList          The list of answers.
     * @param questionVOList           The list of questions.
     * @param questionnaire        The questionnaire.
     * @param buckets            The teams.
     * @param exportFormat         The export format.
     * @return                     The exported data.
     */
    public String exportConfidenceVote(List<Answer> answerVOList, List<Question> questionVOList, Questionnaire questionnaire, List<Team> buckets, String exportFormat);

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
     * @param questionnaireList The list of Question entities to convert.
     * @return                  The list of QuestionVO objects.
     */
    public List<QuestionVO> convertQuestionToQuestionVO(List<Question> questionnaireList);

}
