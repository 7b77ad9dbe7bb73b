/*
 * Generic contract for writing any entity through a MongoTemplate that callers can read or
 * replace.
 */
package com.bradevan.safe.persistence.repository;

import java.util.Collection;

import org.springframework.data.mongodb.core.MongoTemplate;

public interface JiraRepository <T> {
    public MongoTemplate getMongoTemplate();

    public void setMongoTemplate(MongoTemplate mongoTemplate);

    public void saveItem(T baseEntity);

    /**
     * Accepts any objects, not only T, so one call can write entities of mixed types.
     */
    public void saveAllItems(Collection<? extends Object> baseEntities);

    public void deleteItem(Object baseEntity);
}
