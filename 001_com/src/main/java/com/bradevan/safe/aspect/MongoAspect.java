/*
 * Intercepts find, remove, update and insert calls on the mongoTemplate bean. Before an insert
 * made under a user context, it stamps Item and Report documents with a per-tenant sequence number
 * drawn from the Counters collection through getNextSeq. For other calls whose first argument is a
 * Query, it adds an archive != true filter. Unless the entity class is exempt or a tenant
 * criterion is already present, it also adds a tenant filter taken from the user context or from
 * the thread-local API key tenant; without either, removes and multi-updates on non-exempt targets
 * are refused. The before advice records a start time that the after advice logs as elapsed
 * milliseconds when MongoTemplate debug logging is configured.
 */
package com.bradevan.safe.aspect;

import com.mongodb.DBObject;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class MongoAspect {
	private static final Logger LOGGER = LoggerFactory.getLogger(MongoAspect.class);
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private Environment env;
	/**
	 * Written in before and read in after; it is only used when isDebug is true.
	 */
	private Date time;
	/**
	 * Set once in doLog; it stays false unless the MongoTemplate logging level property is exactly
	 * "DEBUG".
	 */
	private boolean isDebug = false;

	/**
	 * Matching is by method-name prefix on the mongoTemplate bean, so every find*, remove*,
	 * update* and insert* overload is advised. The Query argument is changed in place, so the
	 * criteria added here reach the real call.
	 */
	@Before("(execution(* *.find*(..)) || execution(* *.remove*(..)) || execution(* *.update*(..)) || execution(* *.insert*(..)) ) && bean(mongoTemplate)")
	public void before(JoinPoint joinPoint) {
		time = new Date();
		// inserting autoincrementing id for item and report
		if (joinPoint.toString().contains("MongoTemplate.insert")
				&& UserContextUtil.getUserContext() != null
				&& UserContextUtil.getUserContext().getUserContextDTO() != null) {

			// Items are numbered per tenant and item type. For example, tenant "t1" inserting a
			// "Story" item draws from the counter "t1:Story", so each type has its own numbering.
			if (joinPoint.getArgs()[0] instanceof Item) {
				Item item = (Item) joinPoint.getArgs()[0];
				SecureUser secureUser = (SecureUser) SecurityContextHolder
						.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO()
						.getContextMap().get("tenant"));
				String forCollection = tenant + ':' + item.getType();
				String generatedId = getNextSeq(forCollection);
				item.setGeneratedId(generatedId);
			} else if (joinPoint.getArgs()[0] instanceof Report) {
				Report report = (Report) joinPoint.getArgs()[0];
				SecureUser secureUser = (SecureUser) SecurityContextHolder
						.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO()
						.getContextMap().get("tenant"));
				String forCollection = tenant + ":" + "Report";
				String generatedId = getNextSeq(forCollection);
				report.setGeneratedId(generatedId);
				report.setUrlKey(generatedId);
			}

		} else {
			// Adding tenant to query to ensure that data is filtered by tenant
			if (joinPoint.getArgs()[0] instanceof Query) {

				Query query = (Query) joinPoint.getArgs()[0];
				DBObject fields = query.getQueryObject();
				// Adds archive != true only when the caller's query does not mention archive, so a
				// caller that filters on archive itself can still read archived documents.
				if (fields != null && !fields.containsField("archive")) {
					query.addCriteria(Criteria.where("archive").ne(true));
				}
				// An existing tenant criterion is detected by text on the rendered query.
				// Exemptions compare the second argument's toString, which for a Class is "class "
				// plus its full name; the listed entities are queried without a tenant filter.
				if (!query.toString().contains("\"tenant\" :")
						&& !"class com.bradevan.safe.persistence.entity.User"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.Config"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.AppInitConfig"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.BlackListUserDomain"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.VatCountry"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.UserApiKey"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.KendisStats"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.Questionnaire"
								.equals(joinPoint.getArgs()[1].toString())
						&& !"class com.bradevan.safe.persistence.entity.Token"
								.equals(joinPoint.getArgs()[1].toString())) {
					// The tenant comes from the logged-in user's context map first, then from the
					// thread-local apiKeyTenant. String.valueOf turns a missing map entry into the
					// text "null" rather than skipping the filter.
					if (UserContextUtil.getUserContext() != null
							&& UserContextUtil.getUserContext()
									.getUserContextDTO() != null) {

						SecureUser secureUser = UserContextUtil
								.getUserContext();
						String tenant = String.valueOf(secureUser
								.getUserContextDTO().getContextMap()
								.get("tenant"));
						query.addCriteria(Criteria.where("tenant").is(tenant));

					} else if (PropertyValidator
							.isValid(UserContextDTO.getFromLocalThread())
							&& PropertyValidator
									.isValid(UserContextDTO.getFromLocalThread()
											.get("apiKeyTenant"))) {
						String tenant = String.valueOf(UserContextDTO
								.getFromLocalThread().get("apiKeyTenant"));
						query.addCriteria(Criteria.where("tenant").is(tenant));
					} else {

						// With no tenant available, a remove is refused unless its second argument
						// is one of the listed classes or the canvasNodes or canvasLinks
						// collection name. Other calls, such as finds, continue without a tenant
						// filter.
						if (joinPoint.toString().contains(".remove")
								&& !"class com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.ActiveNode"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.SocketConnection"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.Invitation"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.UserApiKey"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.Notification"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.ServerCache"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.PushResponse"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.persistence.entity.ItemJiraDependency"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"class com.bradevan.safe.change.stream.model.ChangeStreamOldState"
										.equals(joinPoint.getArgs()[1]
												.toString())
								&& !"canvasNodes".equals(joinPoint.getArgs()[1]
										.toString())
								&& !"canvasLinks".equals(joinPoint.getArgs()[1]
										.toString())) {
							// Used only to name the target in the error log.
							String collectionName = "";
							if (joinPoint.getArgs().length > 1) {
								collectionName = joinPoint.getArgs()[1]
										.toString();
							}
							LOGGER.error(
									"cannot remove without context :"
											+ collectionName);

							// Throwing from before advice stops the Mongo call, so nothing is
							// removed.
							throw new KendisException();
						} else if (joinPoint.toString().contains(
								".updateMulti")) {
							String collectionName = "";
							if (joinPoint.getArgs().length > 1) {
								collectionName = joinPoint.getArgs()[1]
										.toString();
							}
							LOGGER.error(
									"cannot multi update without context :"
											+ collectionName);

							throw new KendisException();
						}
					}
					joinPoint.getArgs()[0] = query;
				}
			}
		}
	}

	@After("(execution(* *.find*(..)) || execution(* *.remove*(..)) || execution(* *.update*(..)) || execution(* *.insert*(..)) ) && bean(mongoTemplate)")
	public void after(JoinPoint joinPoint) {
		if (isDebug) {
			Date currTime = new Date();
			LOGGER.info("**********************************************************************");
			// Measured from the time set by the before advice for this call.
			Long diff = currTime.getTime() - time.getTime();
			LOGGER.info(String.valueOf(diff) + " mili seconds");
			LOGGER.info("**********************************************************************");
		}
	}

	@PostConstruct
	public void doLog() {
		// Runs once after injection, when env is available.
		isDebug = "DEBUG".equals(String
				.valueOf(env.getProperty("logging.level.org.springframework.data.mongodb.core.MongoTemplate")));

	}

	/**
	 * Returns the counter value from before the increment, because Spring's findAndModify returns
	 * the old document by default. For a new key, the counter is created at 1 and bumped to 2, and
	 * "1" is returned; the next call returns "2".
	 */
	private String getNextSeq(String seqCol) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(seqCol));
		// An empty result creates the counter, so the first number issued for a key is 1.
		if (!PropertyValidator.isValid(mongoTemplate.find(query, Counters.class))) {
			Counters counters = new Counters();
			counters.setId(seqCol);
			counters.setSeq(1);
			mongoTemplate.insert(counters);
		}
		Query q = new Query();
		q.addCriteria(Criteria.where("id").is(seqCol));
		Update update = new Update();
		update.inc("seq", 1);
		Counters savedCounters = (Counters) mongoTemplate.findAndModify(q, update, Counters.class);

		return String.valueOf(savedCounters.getSeq());
	}
}
