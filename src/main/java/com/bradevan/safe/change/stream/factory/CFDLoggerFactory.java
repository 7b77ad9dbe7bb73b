/*
 * Picks the change-flow logger for one changed document, chosen by the collection it came from.
 * Four collections (item, backlogItem, baseItem, session) get their own logger class. The other
 * six share CommonCFDLogger, which is told the kind of record through a TimeSeriesLog.ItemType
 * tag. Every logger receives the same timestamp, the entity before and after the change, the
 * MongoTemplate, the tenant and the collection prefix.
 */
package com.bradevan.safe.change.stream.factory;

import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.change.stream.service.logger.AbstractCFDLogger;
import com.bradevan.safe.change.stream.service.logger.BacklogItemCFDLogger;
import com.bradevan.safe.change.stream.service.logger.BaseItemCFDLogger;
import com.bradevan.safe.change.stream.service.logger.CommonCFDLogger;
import com.bradevan.safe.change.stream.service.logger.ItemCFDLogger;
import com.bradevan.safe.change.stream.service.logger.SessionCFDLogger;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;

import java.util.Date;

import org.springframework.data.mongodb.core.MongoTemplate;

public class CFDLoggerFactory {
	
	/**
	 * Every COLLECTION_NAME constant has a case, so the default branch is reached only if a new
	 * constant is added without a case here. A null collectionName makes the switch throw
	 * NullPointerException before any case is tried.
	 */
	public static AbstractCFDLogger createCFDLogger(ChangeStreamOldState.COLLECTION_NAME collectionName, Date timeStamp, Object entity,
			Object previousEntity, MongoTemplate mongoTemplate, String tenant, String collectionPrefix)
			throws IllegalArgumentException {
		switch (collectionName) {
		case item:
			return new ItemCFDLogger(entity, timeStamp, previousEntity, mongoTemplate, tenant, collectionPrefix);
		case backlogItem:
			return new BacklogItemCFDLogger(entity, timeStamp, previousEntity, mongoTemplate, tenant, collectionPrefix);
		case baseItemLink:
			// CommonCFDLogger takes the item type tag just before collectionPrefix. The other
			// constructors have no tag, so a new case must keep this argument order.
			return new CommonCFDLogger(entity, timeStamp, previousEntity,
					mongoTemplate, tenant, TimeSeriesLog.ItemType.BASE_ITEM_LINK, collectionPrefix);
		case baseItem:
			return new BaseItemCFDLogger(entity, timeStamp, previousEntity, mongoTemplate, 
					tenant, collectionPrefix);
		case risk:
			return new CommonCFDLogger(entity, timeStamp, previousEntity,
					mongoTemplate, tenant, TimeSeriesLog.ItemType.RISK,
					collectionPrefix);
		case riskRegister:
			return new CommonCFDLogger(entity, timeStamp, previousEntity,
					mongoTemplate, tenant, TimeSeriesLog.ItemType.RISK_REGISTER,
					collectionPrefix);
		case session:
			return new SessionCFDLogger(entity, timeStamp, previousEntity, 
					mongoTemplate, tenant, collectionPrefix);
		case itemLink:
			return new CommonCFDLogger(entity, timeStamp, previousEntity, 
					mongoTemplate, tenant, TimeSeriesLog.ItemType.ITEM_LINK, 
					collectionPrefix);
		case itemJiraDependency:
			return new CommonCFDLogger(entity, timeStamp, previousEntity,
					mongoTemplate, tenant, TimeSeriesLog.ItemType.ITEM_JIRA_DEPENDENCY,
					collectionPrefix);
		case solutionBoard:
			return new CommonCFDLogger(entity, timeStamp, previousEntity,
					mongoTemplate, tenant, TimeSeriesLog.ItemType.SOLUTION_BOARD,
					collectionPrefix);
		// Adding a constant to ChangeStreamOldState.COLLECTION_NAME without a case here sends that
		// collection to this exception.
		default:
			throw new IllegalArgumentException("Invalid collection name: " + collectionName.name());
		}
	}
}
