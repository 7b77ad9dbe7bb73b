/*
 * Spring Data MongoDB repository for answer templates, looked up by name.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AnswerTemplate;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AnswerTemplateRepository extends MongoRepository<AnswerTemplate, String> {

    /**
     * Returns a list because several templates may share a name.
     */
    List<AnswerTemplate> findByName(String name);


}
