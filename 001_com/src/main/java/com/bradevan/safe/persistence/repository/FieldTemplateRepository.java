/*
 * Spring Data Mongo repository that looks up FieldTemplate documents by their type field.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FieldTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FieldTemplateRepository extends MongoRepository<FieldTemplate, String> {

    FieldTemplate findByType(String type);
    List<FieldTemplate> findByTypeIn(List<String> type);

    /**
     * The projection loads only configuredFields plus the default _id, so other properties of the
     * result stay unset, and no match gives an empty Optional.
     */
    @Query(value = "{ 'type': ?0 }", fields = "{ 'configuredFields': 1 }")
    Optional<FieldTemplate> findFirstByType(@Param("type") String type);

}
