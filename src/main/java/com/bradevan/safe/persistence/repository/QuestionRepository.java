/*
 * Spring Data MongoDB repository for Question documents, with derived finds and bulk deletes keyed
 * on questionnaire, team and ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Team;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface QuestionRepository extends MongoRepository<Question,String> {

    List<Question> findByQuestionnaireId(String questionnareId);

    /**
     * Returns questions whose team is null or absent, since a MongoDB null match covers both.
     */
    List<Question> findByTeamIsNull();

    List<Question> findByIdIn(List<String> ids);

    /**
     * Within one questionnaire, the three deletes target questions with any team, questions with a
     * team in the list, and questions with no team.
     */
    void deleteByTeamIsNotNullAndQuestionnaireId(String questionnaireId);

    void deleteByTeamInAndQuestionnaireId(List<Team> teams, String questionnaireId);

    void deleteByTeamIsNullAndQuestionnaireId(String questionnaireId);

    void deleteByIdIn(List<String> ids);

    Question findById(String id);
}
