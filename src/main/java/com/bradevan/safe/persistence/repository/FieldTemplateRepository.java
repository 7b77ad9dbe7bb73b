/*
 * Spring Data MongoDB repository for FieldTemplate documents, looked up by type either whole or
 * with only configuredFields loaded.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FieldTemplateRepository extends MongoRepository<FieldTemplate, String> {

    public FieldTemplate findByType(String type);

    public List<FieldTemplate> findByTypeIn(List<String> types);

    /**
     * The explicit query binds the type positionally through ?0 and loads only configuredFields;
     * the result is wrapped in an Optional that is empty when no template has that type.
     */
    @Query(value = "{ 'type': ?0 }", fields = "{ 'configuredFields': 1 }")
    Optional<FieldTemplate>findFirstByType(@Param("type") String type);

    /**
     * The query comes from the method name, and only configuredFields is loaded.
     */
    @Query( fields = "{ 'configuredFields' : 1 }")
    public FieldTemplate readByType(String type);

}
