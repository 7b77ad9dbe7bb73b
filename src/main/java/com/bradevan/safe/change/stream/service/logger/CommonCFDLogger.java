/*
 * Records changes for items whose type the caller supplies, without the snapshot fields the other
 * loggers add. checkChanges diffs previous and current state with Maps.difference and lets
 * LoggerUtils.getChangesFromDiffMap build the change set. When there is no previous state it takes
 * the whole new state instead, and it saves only a non-empty result. Session identifiers from the
 * item are copied into the record's meta map. logChangesForDeletion saves an archive-only record.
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

public class CommonCFDLogger extends AbstractCFDLogger implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonCFDLogger.class);
    private final TimeSeriesLog timeSeriesLog;
    /**
     * Supplied by the caller, so one class serves several item types.
     */
    private final TimeSeriesLog.ItemType itemType;
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public CommonCFDLogger(Object item, Date eventTime, Object oldState, MongoTemplate mongoTemplate,
                           String tenant, TimeSeriesLog.ItemType itemType, String timeSeriesCollectionName) {
        super(item, oldState, eventTime, mongoTemplate, timeSeriesCollectionName);
        this.timeSeriesLog = new TimeSeriesLog(tenant);
        this.itemType = itemType;
    }

    @Override
    public void checkChanges() {
        try {
            String newStateJson = gson.toJson(item);

            Map<String, Object> newStateMap = gson.fromJson(newStateJson, mapType);

            timeSeriesLog.setItemId((String) newStateMap.get("id"));
            timeSeriesLog.setItemType(itemType);
            // The lambdas return v, so newStateMap keeps its entry; only the log's meta map is
            // updated, and nothing is copied when the key is absent.
            newStateMap.computeIfPresent("sessionId", (k, v) -> { timeSeriesLog.getMeta().put("sessionId", v); return v; });
            newStateMap.computeIfPresent("sessionBoardId", (k, v) -> { timeSeriesLog.getMeta().put("sessionBoardId", v); return v; });
            timeSeriesLog.setEventTime(eventTime);

            if (PropertyValidator.isValid(oldState)) {
                String oldStateJson = gson.toJson(oldState);
                Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

                MapDifference<String, Object> diffMap = null;
                if (PropertyValidator.isValid(oldStateMap) && PropertyValidator.isValid(newStateMap)) {
                    // Old state is the left side and new state the right.
                    diffMap = Maps.difference(oldStateMap, newStateMap);
                }

                // When either map is invalid, no changes are set here.
                if (PropertyValidator.isValid(diffMap)) {
                    Map<String, Object> changes = LoggerUtils.getChangesFromDiffMap(diffMap, gson);
                    timeSeriesLog.setChanges(changes);
                }
            } else {
                Map<String, Object> changes = gson.fromJson(newStateJson, mapType);
                timeSeriesLog.setChanges(changes);
            }

            // A null or empty change set is skipped without a debug line.
            if (timeSeriesLog.getChanges() != null && !timeSeriesLog.getChanges().isEmpty()) {
                mongoTemplate.save(timeSeriesLog, timeSeriesCollectionName);
            }

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    @Override
    public void logChangesForDeletion() {
        String oldStateJson = gson.toJson(oldState);
        Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

        timeSeriesLog.setItemId((String) oldStateMap.get("id"));
        timeSeriesLog.setItemType(itemType);
        // Copies session identifiers into meta, as checkChanges does.
        oldStateMap.computeIfPresent("sessionId", (k, v) -> timeSeriesLog.getMeta().put("sessionId", v));
        oldStateMap.computeIfPresent("sessionBoardId", (k, v) -> timeSeriesLog.getMeta().put("sessionBoardId", v));
        timeSeriesLog.setEventTime(eventTime);

        // Deletion is logged as an archive flag only; with no try block, any failure reaches the
        // caller.
        Map<String, Object> changes = new HashMap<>();
        changes.put("archive", true);
        timeSeriesLog.setChanges(changes);

        mongoTemplate.save(timeSeriesLog, timeSeriesCollectionName);
    }

    @Override
    public void run() {
        this.checkChanges();
    }
}
