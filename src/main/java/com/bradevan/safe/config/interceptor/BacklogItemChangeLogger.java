/*
 * Records one backlog item change as a BacklogItemLog document and is meant to run off the request
 * thread. Construction happens on the caller's thread and captures the acting user's full name
 * and, optionally, the Authentication. run then restores that Authentication, turns the old and
 * new states into maps through an exclusion-filtered Gson, and saves the log with both maps, the
 * item id and the event time. A save happens only if a MongoTemplate was set, through the
 * ApplicationContext constructors or the setter.
 */
package com.bradevan.safe.config.interceptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.strategy.LoggerExclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Logs activity changes of backlog items.
 */
public class BacklogItemChangeLogger implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BacklogItemChangeLogger.class);

    /**
     * Used for the diff, so fields excluded by LoggerExclusionStrategy are dropped from both
     * recorded states.
     */
    Gson gsonExclusive = new GsonBuilder()
            .addSerializationExclusionStrategy(new LoggerExclusionStrategy())
            .addDeserializationExclusionStrategy(new LoggerExclusionStrategy())
            .create();
    Gson gson = new GsonBuilder().create();
    private Object item;
    private final Object oldState;
    private Date eventTime;
    private String eventType;
    private MongoTemplate mongoTemplate;
    private BacklogItemLog itemLog;
    private Authentication auth;

    /**
     * No ApplicationContext is given, so no MongoTemplate is set; checkChanges still builds the
     * log but saves it only if setMongoTemplate is called first.
     */
    public BacklogItemChangeLogger(Object item, Date eventTime, String eventType, Gson gson, Object oldState) {
        BacklogItemLog itemLog = new BacklogItemLog();
        SecureUser secureUser = null;
        // Reads the acting user on the constructing thread because SecurityContextHolder is
        // thread-local by default, so a thread started later would not see it. The full name comes
        // from the context map's "user" entry, cast to User.
        if (SecurityContextHolder.getContext().getAuthentication() != null && SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
            secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            if (secureUser.getUserContextDTO() != null && secureUser.getUserContextDTO().getContextMap() != null && secureUser.getUserContextDTO().getContextMap().get("user") != null) {
                itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());
            }
        }

        this.item = item;
        this.itemLog = itemLog;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.oldState = oldState;
    }

    public BacklogItemChangeLogger(Object item, Date eventTime, String eventType, Gson gson, ApplicationContext applicationContext, Object oldState) {
        BacklogItemLog itemLog = new BacklogItemLog();
        SecureUser secureUser = null;
        if (SecurityContextHolder.getContext().getAuthentication() != null && SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {
            secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            if (secureUser.getUserContextDTO() != null && secureUser.getUserContextDTO().getContextMap() != null && secureUser.getUserContextDTO().getContextMap().get("user") != null) {
                itemLog.setActivityBy(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getFullName());
            }
        }

        this.item = item;
        this.itemLog = itemLog;
        this.eventTime = eventTime;
        this.eventType = eventType;
        // Construction fails if no bean named "mongoTemplate" exists or if that bean is not a
        // MongoTemplate.
        this.mongoTemplate = (MongoTemplate) applicationContext.getBean("mongoTemplate");
        this.oldState = oldState;
    }

    /**
     * The given Authentication is installed on the worker thread by run.
     */
    public BacklogItemChangeLogger(Object item, Date eventTime, String eventType, Gson gson, ApplicationContext applicationContext, Object oldState, Authentication auth) {
        this(item, eventTime, eventType, gson, applicationContext, oldState);
        this.auth = auth;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public void run()
    {
        // Gives the worker thread the caller's identity while checkChanges runs. Clearing in
        // finally keeps that identity from lingering on the thread, and the clear also runs when
        // no auth was passed.
        if (auth != null) {
            SecurityContext ctx = SecurityContextHolder.createEmptyContext();
            ctx.setAuthentication(auth);
            SecurityContextHolder.setContext(ctx);
        }
        try {
            checkChanges();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    /**
     * Must be called before run when the first constructor was used, or nothing is saved.
     */
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Round-trips both states through JSON to get plain maps, so nested objects become maps and
     * numbers become Double. A null oldState serializes to "null" and reads back as a null map,
     * which is recorded as changeFrom. Every exception, such as a new state with no "id", is
     * logged and swallowed; nothing is saved in that case and the caller never sees the failure.
     */
    public void checkChanges() {
        try {
            String oldStateJson = gsonExclusive.toJson(oldState);
            String newStateJson = gsonExclusive.toJson(item);
            Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> oldStateMap = gsonExclusive.fromJson(oldStateJson, mapType);
            Map<String, Object> newStateMap = gsonExclusive.fromJson(newStateJson, mapType);

            // The stored event type comes from oldState, not from the eventType field: UPDATED
            // when PropertyValidator accepts the old state, CREATED otherwise.
            if (PropertyValidator.isValid(oldState)) {
                itemLog.setEventType(BacklogItemLog.EventType.UPDATED.toString());
            } else {
                itemLog.setEventType(BacklogItemLog.EventType.CREATED.toString());
            }

            itemLog.setItemType("BacklogItem");
            itemLog.setEventTime(eventTime);
            itemLog.setItemId(newStateMap.get("id").toString());
            itemLog.setChangeFrom(oldStateMap);
            itemLog.setChangeTo(newStateMap);
            if (mongoTemplate != null) {
                mongoTemplate.save(itemLog);
            }

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    private Object findById(String id, Class type) {
        return mongoTemplate.findById(id, type);
    }

    private String getLastLogId(String itemId) {
        try {
            Query query = new Query();
            query.addCriteria(Criteria.where("detail").ne(null));
            query.addCriteria(Criteria.where("itemId").is(itemId));
            query.with(new Sort(Sort.Direction.DESC, "eventTime"));
            BacklogItemLog lastLog = mongoTemplate.findOne(query, BacklogItemLog.class);
            if (lastLog == null)
                return null;
            return lastLog.getId();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return null;
        }
    }
}
