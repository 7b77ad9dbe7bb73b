/*
 * Records one create-or-update audit entry for a backlog item and is meant to run on its own
 * thread. A constructor captures the acting user's full name from the Spring Security context,
 * along with the before and after objects. run then calls checkChanges, which turns both objects
 * into string-keyed maps through Gson, picks CREATED or UPDATED, fills the BacklogItemLog and
 * saves it. Saving happens only when a MongoTemplate is present: either the second constructor
 * looks it up from the ApplicationContext, or it is set afterwards through setMongoTemplate.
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
import org.springframework.security.core.context.SecurityContextHolder;

public class BacklogItemChangeLogger implements Runnable {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(BacklogItemChangeLogger.class);
	/**
	 * Both directions apply LoggerExclusionStrategy, so fields that the strategy skips never reach
	 * the stored changeFrom and changeTo maps.
	 */
	Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(
			new LoggerExclusionStrategy()).addDeserializationExclusionStrategy(
			new LoggerExclusionStrategy()).create();
	Gson gson = new GsonBuilder().create();

	private Object item;
	private final Object oldState;
	private Date eventTime;
	private String eventType;
	private MongoTemplate mongoTemplate;
	private BacklogItemLog itemLog;

	public BacklogItemChangeLogger(Object item,Date eventTime,String eventType,Gson gson,Object oldState) {

		BacklogItemLog itemLog = new BacklogItemLog();

		SecureUser secureUser = null;
		// The user name is read here, on the thread that builds the logger, rather than in run,
		// which executes later on another thread; without a SecureUser principal, activityBy stays
		// unset.
		if (SecurityContextHolder.getContext().getAuthentication() != null
				&& SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal() instanceof SecureUser) {
			secureUser = (SecureUser) SecurityContextHolder.getContext()
					.getAuthentication().getPrincipal();
			itemLog.setActivityBy(((User) secureUser.getUserContextDTO()
					.getContextMap().get("user")).getFullName());
		}

		this.item = item;
		this.itemLog = itemLog;
		this.eventTime = eventTime;
		this.eventType = eventType;
		this.oldState = oldState;

	}

	/**
	 * Works like the other constructor but also resolves the bean named mongoTemplate, so
	 * checkChanges can save without a setter call.
	 */
	public BacklogItemChangeLogger(Object item,Date eventTime,String eventType,Gson gson,ApplicationContext applicationContext,Object oldState) {

		BacklogItemLog itemLog = new BacklogItemLog();

		SecureUser secureUser = null;
		if (SecurityContextHolder.getContext().getAuthentication() != null
				&& SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal() instanceof SecureUser) {
			secureUser = (SecureUser) SecurityContextHolder.getContext()
					.getAuthentication().getPrincipal();
			itemLog.setActivityBy(((User) secureUser.getUserContextDTO()
					.getContextMap().get("user")).getFullName());
		}

		this.item = item;
		this.itemLog = itemLog;
		this.eventTime = eventTime;
		this.eventType = eventType;
		this.mongoTemplate = (MongoTemplate) applicationContext
				.getBean("mongoTemplate");
		this.oldState = oldState;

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
	public void run() {
		checkChanges();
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

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void checkChanges() {
		try {

			// Serialising to JSON and parsing back turns each entity into a Map<String, Object>;
			// with Gson's defaults, numbers come back as Double, and a null oldState yields the
			// text null and then a null map.
			String oldStateJson = gsonExclusive.toJson(oldState);
			String newStateJson = gsonExclusive.toJson(item);

			Type mapType = new TypeToken<Map<String, Object>>() {
			}.getType();
			Map<String, Object> oldStateMap = gsonExclusive.fromJson(
					oldStateJson, mapType);
			Map<String, Object> newStateMap = gsonExclusive.fromJson(
					newStateJson, mapType);

			// The event type comes from whether an old state exists, not from the eventType field:
			// when PropertyValidator rejects the old snapshot, the entry is logged as CREATED.
			if (PropertyValidator.isValid(oldState)) {
				this.itemLog.setEventType(BacklogItemLog.EventType.UPDATED
						.toString());
			}

			else {
				this.itemLog.setEventType(BacklogItemLog.EventType.CREATED
						.toString());
			}
			this.itemLog.setItemType("BacklogItem");
			this.itemLog.setEventTime(this.eventTime);
			// A new state without an id makes toString throw; the catch below logs the trace and
			// nothing is saved.
			this.itemLog.setItemId(newStateMap.get("id").toString());
			this.itemLog.setChangeFrom(oldStateMap);
			this.itemLog.setChangeTo(newStateMap);

			if (this.mongoTemplate != null) {
				this.mongoTemplate.save(this.itemLog);
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

	private Object findById(String id, Class T) {
		return this.mongoTemplate.findById(id, T);
	}

	/**
	 * Finds the newest log for itemId that has a detail field by sorting on eventTime descending
	 * and taking the first match; returns null when nothing matches or the query fails.
	 */
	private String getLastLogId(String itemId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("detail").ne(null));
			query.addCriteria(Criteria.where("itemId").is(itemId));
			query.with(new Sort(
					Sort.Direction.DESC,
					"eventTime"));

			BacklogItemLog lastLog = mongoTemplate.findOne(query,
					BacklogItemLog.class);

			if (lastLog == null)
				return null;

			return lastLog.getId();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;

	}

}
