/*
 * Spring Data MongoDB repository for answers to questions, filtered by question, user and team. It
 * also counts how often an option was chosen and deletes answers in bulk.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Answer;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface AnswerRepository  extends MongoRepository<Answer, String> {

    List<Answer> findByQuestionIdIn( List<String> ids);
    List<Answer> findByUserIdAndQuestionIdIn(String userId, List<String> ids);
    /**
     * Counts the answers that picked this option for one question, so a poll tally needs no
     * loading of documents.
     */
    Long countBySelectedAnswerAndQuestionId(String selectedAnswer, String questionId);
    /**
     * Answers to the listed questions given by the user with this id, or by the public participant
     * with this email.
     */
    @Query("{ '$or' : [ { 'user.id' : ?0 }, { 'publicUser.email' : ?0 } ], 'question.id' : { '$in' : ?1 } }")
    List<Answer> findByUserIdOrPublicUserAndQuestionIdIn(String userId,List<String> ids);
    List<Answer> findByQuestionId( String questionId);
    /**
     * Both lists must match; an answer whose team is outside teamIds is left out.
     */
    List<Answer> findByQuestionIdInAndTeamIdIn(List<String> ids, List<String> teamIds);
    List<Answer> findByUserIdAndQuestionId(String userId, String questionId);
    /**
     * Deletes all answers to the listed questions in one call.
     */
    void deleteByQuestionIdIn(List<String> qIds);
    
}
