/*
 * Spring Data MongoDB repository for Fields documents; where an @Query fields projection is given,
 * the results carry only the listed properties.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.enums.EnumFieldIdentifier;
import com.bradevan.safe.persistence.entity.Fields;

import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface FieldsRepository extends MongoRepository<Fields, String> {

    List<Fields> findByIdIn(Set<String> fieldIds);

    /**
     * Uses the same criteria as findByIdIn above but loads only id, title and type.
     */
    @Query( fields = "{'id' : 1, 'title' : 1, 'type': 1}")
    List<Fields> findAllByIdIn(Set<String> fieldIds);

    List<Fields> findAllByTitleAndType(String title, String type);

    @Query(fields = "{'title' : 1,'type': 1,'identifier':1,'allowedObjects': 1}")
    List<Fields> findByIdInAndTypeNot(List<String> ids, String userStory);

    List<Fields> findByIsUserDefined(Boolean userDefined);

    List<Fields> findByIsCustomisableAndIsUserDefined(Boolean customisable, Boolean userDefined);

    /**
     * The query is derived from the method name and matches on identifier, but only id and title
     * are loaded, so identifier itself is not set on the result.
     */
    @Query( fields = "{'id':1,'title' : 1}")
    Fields findByIdentifier(EnumFieldIdentifier capacity);

    List<Fields> findByIdInAndType(List<String> mainFieldIds, String mainFieldType);

}
