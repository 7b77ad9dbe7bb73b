/*
 * Spring Data MongoDB repository for Questionnaire documents, declaring a single-result lookup by
 * ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Questionnaire;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface QuestionnaireRepository extends MongoRepository<Questionnaire, String> {

    Questionnaire findById(String id);

}
