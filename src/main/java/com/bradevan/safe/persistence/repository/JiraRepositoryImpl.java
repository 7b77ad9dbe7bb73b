/*
 * Spring component named jiraRepository that writes entities directly through an injected
 * MongoTemplate. Single saves and deletes log failures and return normally, while the bulk insert
 * logs and rethrows.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.controller.PlanController;
import com.bradevan.safe.utils.StringUtils;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component("jiraRepository")
public class JiraRepositoryImpl<T> implements JiraRepository<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    /**
     * Replaces the injected template, so all later calls on this shared component use the new one.
     */
    @Override
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Override
    public void saveItem(Object baseEntity) {
        // MongoTemplate.save inserts the entity or replaces the document with its id; any failure
        // is logged as a stack trace and swallowed, so the caller cannot detect it.
        try {
            mongoTemplate.save(baseEntity);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public void deleteItem(Object baseEntity) {
        // Removes the document with the entity's id; errors are logged and swallowed as in
        // saveItem.
        try {
            mongoTemplate.remove(baseEntity);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * insertAll only inserts. An entity whose id already exists raises a duplicate-key error,
     * which is logged and rethrown to the caller; documents written before it may remain.
     */
    @Override
    public void saveAllItems(Collection< ? extends Object> baseEntities) {
        try {
            mongoTemplate.insertAll(baseEntities);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }
}
