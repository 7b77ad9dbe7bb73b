/*
 * Base for loggers that turn an item's new and previous state into a time-series record saved
 * through MongoTemplate into a named collection. checkChanges handles a create or update, and
 * logChangesForDeletion handles a delete.
 */
package com.bradevan.safe.change.stream.service.logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.springframework.data.mongodb.core.MongoTemplate;

public abstract class AbstractCFDLogger {

    /**
     * One shared Gson with default settings, so null fields are left out of the JSON it writes.
     */
    protected static final Gson gson = new GsonBuilder()
            .create();

    protected final MongoTemplate mongoTemplate;
    protected final Object item;
    protected final Object oldState;
    protected final Date eventTime;
    protected final String timeSeriesCollectionName;

    AbstractCFDLogger(Object item, Object oldState, Date eventTime, MongoTemplate mongoTemplate,
                              String timeSeriesCollectionName) {
        this.item = item;
        this.oldState = oldState;
        this.eventTime = eventTime;
        this.mongoTemplate = mongoTemplate;
        this.timeSeriesCollectionName = timeSeriesCollectionName;
    }

    public abstract void checkChanges();

    public abstract void logChangesForDeletion();
}
