/*
 * Records a base item's change history and provides the top-level diff that BacklogItemCFDLogger
 * also uses. checkChanges serialises the current item and calls retrieveChanges with the previous
 * state's JSON when there is one. It then sets identity fields plus a snapshot of selected fields,
 * and saves only a non-empty change set. retrieveChanges compares the two states as Gson maps with
 * Guava's Maps.difference, with special rules for almFields and fields. logChangesForDeletion
 * saves a record whose only change is archive set to true.
 */
package com.bradevan.safe.change.stream.service.logger;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BaseItemCFDLogger extends AbstractCFDLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseItemCFDLogger.class);
    /**
     * Created once per logger with the tenant, filled by one entry method and then saved to the
     * configured collection.
     */
    private final TimeSeriesLog baseItemHistory;
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public BaseItemCFDLogger(Object item, Date eventTime, Object oldState, MongoTemplate mongoTemplate,
                             String tenant, String timeSeriesCollectionName) {
        super(item, oldState, eventTime, mongoTemplate, timeSeriesCollectionName);
        this.baseItemHistory = new TimeSeriesLog(tenant);
    }

    @Override
    public void checkChanges() {
        try {
            String newStateJson = gson.toJson(item);

            String oldStateJson = null;

            Map<String, Object> newStateMap = gson.fromJson(newStateJson, mapType);

            baseItemHistory.setEventTime(eventTime);
            baseItemHistory.setItemId((String) newStateMap.get("id"));
            baseItemHistory.setTitle((String) newStateMap.get("title"));
            baseItemHistory.setItemType(TimeSeriesLog.ItemType.BASE_ITEM);
            // Base items carry key rather than almKey and almType; a non-string value throws
            // ClassCastException, which the catch logs.
            baseItemHistory.setKey((String) newStateMap.get("key"));

            if (PropertyValidator.isValid(oldState)) {
                oldStateJson = gson.toJson(oldState);
            }

            // With no valid old state the whole new state becomes the change set, so a first event
            // saves whenever the item has any non-null property.
            Map<String, Object> changes = retrieveChanges(newStateJson, oldStateJson);
            baseItemHistory.setChanges(changes);

            if (baseItemHistory.getChanges() != null && !baseItemHistory.getChanges().isEmpty()) {
                // Changed values take precedence over current ones, so each saved record holds a
                // snapshot of these six fields; a key absent from both is left out.
                Map<String, Object> staticFields = new HashMap<>();

                if (changes.containsKey("baseItemLinks"))
                    staticFields.put("baseItemLinks", changes.get("baseItemLinks"));
                else if (PropertyValidator.isValid(newStateMap.get("baseItemLinks")))
                    staticFields.put("baseItemLinks", newStateMap.get("baseItemLinks"));

                if (changes.containsKey("completionCriteria"))
                    staticFields.put("completionCriteria", changes.get("completionCriteria"));
                else if (PropertyValidator.isValid(newStateMap.get("completionCriteria")))
                    staticFields.put("completionCriteria", newStateMap.get("completionCriteria"));

                if (changes.containsKey("linkedCardWeights"))
                    staticFields.put("linkedCardWeights", changes.get("linkedCardWeights"));
                else if (PropertyValidator.isValid(newStateMap.get("linkedCardWeights")))
                    staticFields.put("linkedCardWeights", newStateMap.get("linkedCardWeights"));

                // archive is in the snapshot as well, so an archive change appears both in changes
                // and in the static fields.
                if (changes.containsKey("archive"))
                    staticFields.put("archive", changes.get("archive"));
                else if (PropertyValidator.isValid(newStateMap.get("archive")))
                    staticFields.put("archive", newStateMap.get("archive"));

                if (changes.containsKey("fields"))
                    staticFields.put("fields", changes.get("fields"));
                else if (PropertyValidator.isValid(newStateMap.get("fields")))
                    staticFields.put("fields", newStateMap.get("fields"));

                if (changes.containsKey("status"))
                    staticFields.put("status", changes.get("status"));
                else if (PropertyValidator.isValid(newStateMap.get("status")))
                    staticFields.put("status", newStateMap.get("status"));

                baseItemHistory.setStaticFields(staticFields);

                LOGGER.debug("Going to save backlog item with id " + baseItemHistory.getItemId());
                mongoTemplate.save(baseItemHistory, timeSeriesCollectionName);
            } else {
                LOGGER.debug("Skipping saving for item with id " + baseItemHistory.getItemId());
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown; no record is saved.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    @Override
    public void logChangesForDeletion() {
        // No try block here: errors from serialisation, the casts or the save reach the caller.
        String oldStateJson = gson.toJson(oldState);
        Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

        baseItemHistory.setEventTime(eventTime);
        baseItemHistory.setItemId((String) oldStateMap.get("id"));
        baseItemHistory.setTitle((String) oldStateMap.get("title"));
        baseItemHistory.setItemType(TimeSeriesLog.ItemType.BASE_ITEM);
        baseItemHistory.setKey((String) oldStateMap.get("key"));

        // A deletion is recorded only as an archive flag, with no static fields.
        Map<String, Object> changes = new HashMap<>();
        changes.put("archive", true);
        baseItemHistory.setChanges(changes);

        mongoTemplate.save(baseItemHistory, timeSeriesCollectionName);
    }

    // Returns changed, removed and added top-level fields between the two states; without an old state the whole new state.
    public static Map<String, Object> retrieveChanges(String newJson, String oldJson) {
        // Stays null if anything below throws; the shown callers then skip saving.
        Map<String, Object> changes = null;
        try {
            var mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> newStateMap = gson.fromJson(newJson, mapType);

            // Raw map that merges new values of differing keys, old values of removed keys and new
            // values of added keys; Guava keeps these three key sets disjoint, so no putAll
            // overwrites another.
            Map changeAndOnlyLeftRightItemsMap = new HashMap();

            // A null or invalid old state sends control to the else branch, where the whole new
            // state is the change set.
            if (PropertyValidator.isValid(oldJson)) {
                Map<String, Object> oldStateMap = gson.fromJson(oldJson, mapType);

                MapDifference<String, Object> diffMap = null;
                // If either map is not valid, diffMap stays null and the result is an empty map,
                // so callers save nothing.
                if (PropertyValidator.isValid(oldStateMap) && PropertyValidator.isValid(newStateMap)) {
                    // Old state is the left side and new state the right: old {title:"A",
                    // status:"Open"} and new {title:"B", points:3} give title "B", status "Open"
                    // (removed) and points 3.0 (added).
                    diffMap = Maps.difference(oldStateMap, newStateMap);
                }

                if (PropertyValidator.isValid(diffMap)) {
                    var differingRightValues = new HashMap<String, Object>();
                    diffMap.entriesDiffering().forEach((key, valueDifference) -> {
                        // almFields differences are re-checked entry by entry, so a value that is
                        // a String on one side and another type with the same text on the other is
                        // not counted as a change.
                        if ("almFields".equals(key)) {
                            Map<String, Object> rightValue = (Map) valueDifference.rightValue();
                            Map<String, Object> leftValue = (Map) valueDifference.leftValue();

                            // A null side or a different number of keys records the new almFields
                            // at once.
                            if (rightValue != null && leftValue != null && rightValue.size() == leftValue.size()) {
                                // This becomes true when any key differs. The entry is then
                                // recorded.
                                boolean isDifference = false;

                                for (Map.Entry<String, Object> entry : rightValue.entrySet()) {
                                    if (leftValue.containsKey(entry.getKey())) {
                                        Object leftValueObj = leftValue.get(entry.getKey());

                                        // When either side is a String both are compared by
                                        // toString, so the string "true" and the boolean true
                                        // match, while "5" and 5.0 do not.
                                        if (leftValueObj instanceof String || entry.getValue() instanceof String) {
                                            String leftValueStr = leftValueObj.toString();

                                            String rightValueStr = entry.getValue().toString();

                                            isDifference |= !leftValueStr.equals(rightValueStr);
                                        } else {
                                            isDifference |= !Objects.equals(leftValueObj, entry.getValue());
                                        }
                                    } else {
                                        // A key in the new map but not the old counts as a
                                        // difference; with equal sizes this also catches keys that
                                        // exist only in the old map.
                                        isDifference = true;
                                    }
                                }

                                if (isDifference) {
                                    differingRightValues.put(key, valueDifference.rightValue());
                                }
                            } else {
                                differingRightValues.put(key, valueDifference.rightValue());
                            }
                        } else if ("fields".equals(key)) {
                            // ChangedDate and AlmSyncError are removed from both sides in place
                            // before comparing, so changes limited to them are ignored and the
                            // recorded new fields map lacks them.
                            Map<String, Object> rightValue = (Map<String, Object>) valueDifference.rightValue();
                            Map<String, Object> leftValue = (Map<String, Object>) valueDifference.leftValue();

                            leftValue.remove("ChangedDate");
                            leftValue.remove("AlmSyncError");

                            rightValue.remove("ChangedDate");
                            rightValue.remove("AlmSyncError");

                            MapDifference<String, Object> fieldDiff = Maps.difference(leftValue, rightValue);

                            if (!fieldDiff.areEqual()) {
                                differingRightValues.put(key, valueDifference.rightValue());
                            }
                        } else {
                            // Any other differing key is recorded with its new value.
                            differingRightValues.put(key, valueDifference.rightValue());
                        }
                    });

                    changeAndOnlyLeftRightItemsMap.putAll(differingRightValues);
                    changeAndOnlyLeftRightItemsMap.putAll(diffMap.entriesOnlyOnLeft());
                    changeAndOnlyLeftRightItemsMap.putAll(diffMap.entriesOnlyOnRight());
                }

                // Round-trips the merged map through JSON so the result is a fresh String-keyed
                // map produced by Gson.
                String changesJson = gson.toJson(changeAndOnlyLeftRightItemsMap);

                changes = (Map<String, Object>) gson.fromJson(changesJson, mapType);
            } else {
                changes = (Map<String, Object>) gson.fromJson(newJson, mapType);
            }
        } catch (Exception ex) {
            // Both inputs are logged to help diagnose the failure, and null is returned.
            LOGGER.error(StringUtils.getTraceString(ex));
            LOGGER.info("Old State Json Object is: " + oldJson);
            LOGGER.info("New State Json Object is: " + newJson);
        }

        return changes;
    }
}
