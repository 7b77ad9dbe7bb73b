/*
 * Spring Data Mongo repository for Fields definitions, queried by id sets, title and type, and the
 * isUserDefined flag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Fields;

import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface FieldsRepository extends MongoRepository<Fields, String> {

    List<Fields> findByIdIn(Set<String> fields);

    List<Fields> findAllByTitleAndType(String title, String type);

    /**
     * Loads only title, type and _id for the given ids, leaving out every record whose type equals
     * the second argument.
     */
    @Query(fields = "{'title' : 1,'type': 1}")
    List<Fields> findByIdInAndTypeNot(List<String> fIds, String userSelect);
    List<Fields> findByIsUserDefined(Boolean isUserDefined);
    List<Fields> findByIdInAndType(List<String> ids, String type);

}
