/*
 * Records a time-series history entry for a session record with the same diff flow as the item
 * logger, but without stripping any fields. checkChanges diffs the old and new states as Gson
 * maps, or on create stores the whole new state, and saves only a non-empty change set.
 * logChangesForDeletion saves an archive marker built from the old state. Both methods log and
 * swallow all exceptions.
 */
package com.bradevan.safe.change.stream.service.logger;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.change.stream.utils.LoggerUtils;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SessionCFDLogger extends AbstractCFDLogger {
    private final static Logger LOGGER = LoggerFactory.getLogger(SessionCFDLogger.class);
    /**
     * One entry per logger instance, created with the tenant and filled by whichever method runs.
     */
    private final TimeSeriesLog timeSeriesLog;

    // we will initialize this once to speed up the operation
    // assuming 'Map' to be the most generic type for logging CFD data.
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();


    public SessionCFDLogger(Object item, Date eventTime, Object oldState,
                            MongoTemplate mongoTemplate, String tenant, String timeSeriesCollectionName) {
        super(item, oldState, eventTime, mongoTemplate, timeSeriesCollectionName);
        timeSeriesLog = new TimeSeriesLog(tenant);
    }

    /**
     * Nothing is removed before the diff, so every differing field counts as a change and leads to
     * a save.
     */
    @Override
    public void checkChanges() {
        try {
            String newStateJson = gson.toJson(item);
            Map<String, Object> newStateMap = gson.fromJson(newStateJson, mapType);
            timeSeriesLog.setItemId((String) newStateMap.get("id"));
            // Meta receives the raw values, not strings, so their types are whatever Gson
            // produced, and a missing key is put with a null value.
            timeSeriesLog.getMeta().put("sessionId", newStateMap.get("sessionId"));
            timeSeriesLog.getMeta().put("sessionBoardId", newStateMap.get("sessionBoardId"));
            timeSeriesLog.setEventTime(eventTime);

            if (PropertyValidator.isValid(oldState)) {
                String oldStateJson = gson.toJson(oldState);
                Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

                MapDifference<String, Object> diffMap = (PropertyValidator.isValid(oldStateMap)
                        && PropertyValidator.isValid(newStateMap))
                        ? Maps.difference(oldStateMap, newStateMap)
                        : null;
                if (PropertyValidator.isValid(diffMap)) {
                    Map<String, Object> changes = LoggerUtils.getChangesFromDiffMap(diffMap, gson);
                    timeSeriesLog.setChanges(changes);
                }
            } else {
                Map<String, Object> changes = gson.fromJson(newStateJson, mapType);
                timeSeriesLog.setChanges(changes);
            }

            // An update whose diff was skipped leaves changes unset, so nothing is saved.
            if (timeSeriesLog.getChanges() != null && !timeSeriesLog.getChanges().isEmpty()) {
                mongoTemplate.save(timeSeriesLog, timeSeriesCollectionName);
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Saves an archive marker of true without any diff; a null oldState parses to a null map, so
     * the first get throws and the catch only logs it.
     */
    @Override
    public void logChangesForDeletion() {
        try {
            String oldStateJson = gson.toJson(oldState);
            Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

            Map<String, Object> changes = new HashMap<>();

            timeSeriesLog.setItemId((String) oldStateMap.get("id"));
            timeSeriesLog.getMeta().put("sessionId", oldStateMap.get("sessionId"));
            timeSeriesLog.getMeta().put("sessionBoardId", oldStateMap.get("sessionBoardId"));
            timeSeriesLog.setEventTime(eventTime);

            changes.put("archive", true);
            timeSeriesLog.setChanges(changes);
            mongoTemplate.save(timeSeriesLog, timeSeriesCollectionName);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }
}
