package com.bradevan.safe.persistence.querytools;

import com.mongodb.DBObject;

/**
 *  These class helps to convert the ItemFetchRule to mongoQuery
 */
public interface RTItemFetchRuleQueryFactory {
    /**
     * Builds the Mongo filter for one fetch rule. Each implementation decides what type ruleValue
     * must have.
     */
    DBObject createQuery(String artId, Object ruleValue);
}
