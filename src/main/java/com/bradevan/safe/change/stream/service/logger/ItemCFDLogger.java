/*
 * Records a time-series history entry for one work item when it is created, updated or deleted.
 * checkChanges serializes the new and old states through Gson into generic maps and removes the
 * Jira updated and created fields, so timestamps alone never count as a change. It then diffs the
 * maps with Guava and stores the result in one TimeSeriesLog, together with identifiers, session
 * board ids, team containers and a set of static fields. run calls checkChanges, so an executor
 * can use it. logChangesForDeletion instead records an archive marker from the old state, and both
 * paths log and swallow every exception.
 */
package com.bradevan.safe.change.stream.service.logger;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.change.stream.model.TeamContainerMirror;
import com.bradevan.safe.change.stream.utils.LoggerUtils;
import com.bradevan.safe.change.stream.utils.ServiceUtils;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ItemCFDLogger extends AbstractCFDLogger implements Runnable{
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemCFDLogger.class);

    // we will initialize this once to speed up the operation
    // assuming 'Map' to be the most generic type for logging CFD data.
    private final Type mapType = new TypeToken<Map<String, Object>>(){

    }.getType();

    /**
     * The single entry this logger fills and saves, created per instance with the tenant; calling
     * both public methods on one instance would write into and save this same object.
     */
    private final TimeSeriesLog itemHistory;

    /**
     * Hands the states, event time, template and collection name to the superclass; the methods
     * read them back as item, oldState, eventTime, mongoTemplate and timeSeriesCollectionName, and
     * nothing is computed until a method runs.
     */
    public ItemCFDLogger(Object item, Date eventTime, Object oldState,
                         MongoTemplate mongoTemplate, String tenant, String timeSeriesCollectionName) {
        super(item, oldState, eventTime, mongoTemplate, timeSeriesCollectionName);

        itemHistory = new TimeSeriesLog(tenant);
    }


    /**
     * Lets the logger be passed to a thread or executor; it runs only the change check, never the
     * deletion path.
     */
    @Override
    public void run() {
        checkChanges();
    }

    /**
     * Converts both states to maps, so any object Gson can serialize works here, and saves only
     * when the resulting changes map is non-empty; an update whose diff is skipped leaves changes
     * unset and is not saved.
     */
    @Override
    public void checkChanges() {
        try {
            // convert the item State & oldState to Map and run the difference over them to find what changed.
            String newStateJson = gson.toJson(item);
            Map<String, Object> newStateMap = gson.fromJson(newStateJson, mapType);
            itemHistory.setItemId((String) newStateMap.get("id"));
            itemHistory.setTitle((String) newStateMap.get("title"));
            itemHistory.setItemType(TimeSeriesLog.ItemType.ITEM);
            itemHistory.setAlmType((String) newStateMap.get("type")); // Story, Bug, Epic, Component
            itemHistory.setEventTime(eventTime);
            // Picks the ALM id by which key exists: jiraId gives almId plus jiraKey, tfsId gives
            // only tfsId and leaves almId unset, and otherwise almId takes the jiraKey value,
            // which is null when that key is absent as well.
            if (newStateMap.containsKey("jiraId")) {
                itemHistory.setAlmId((String) newStateMap.get("jiraId"));
                itemHistory.setJiraKey((String) newStateMap.get("jiraKey"));
            } else if (newStateMap.containsKey("tfsId")){
                itemHistory.setTfsId((String) newStateMap.get("tfsId"));
            } else {
                itemHistory.setAlmId((String) newStateMap.get("jiraKey"));
            }

            if (PropertyValidator.isValid(oldState)) {
                String oldStateJson = gson.toJson(oldState);
                Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

                // Need to remove updated/created from the list
                List<Map<String, Object>> newStateJiraFieldMap = (List<Map<String, Object>>) newStateMap.get("jiraFieldMap");
                List<Map<String, Object>> oldStateJiraFieldMap = (List<Map<String, Object>>) oldStateMap.get("jiraFieldMap");

                // These calls edit the lists held inside the two state maps in place, so the diff
                // below no longer sees updated or created entries; a list that fails validation is
                // left alone.
                removeUpdatedAndCreatedFromList(newStateJiraFieldMap);
                removeUpdatedAndCreatedFromList(oldStateJiraFieldMap);

                // Also removed updated & Created from jiraFieldByKey
                Map<String, Object> newStateJiraFieldByKeyMap = (Map<String, Object>) newStateMap.get("jiraFieldByKey");
                Map<String, Object> oldStateJiraFieldByKeyMap = (Map<String, Object>) oldStateMap.get("jiraFieldByKey");

                // The same timestamps are also keyed here, so they must be removed from both maps
                // or every save would differ on them.
                removeFieldFromMap(newStateJiraFieldByKeyMap, JiraField.FIXED.updated.name());
                removeFieldFromMap(oldStateJiraFieldByKeyMap, JiraField.FIXED.updated.name());

                removeFieldFromMap(newStateJiraFieldByKeyMap, JiraField.FIXED.created.name());
                removeFieldFromMap(oldStateJiraFieldByKeyMap, JiraField.FIXED.created.name());

                // Guava compares values with equals, so a nested map or list counts as one
                // differing entry when any inner value differs; the diff is skipped when either
                // map fails validation.
                MapDifference<String, Object> diffMap = (PropertyValidator.isValid(oldStateMap) && PropertyValidator.isValid(newStateMap))
                        ? Maps.difference(oldStateMap, newStateMap)
                        : null;
                if (PropertyValidator.isValid(diffMap)) {
                    // The steps below rely on jiraFieldMap in this map being a list of field maps
                    // and jiraFieldByKey being a map.
                    Map<String, Object> changes = LoggerUtils.getChangesFromDiffMap(diffMap, gson);

                    // JSONObject values in jiraFieldMap may arrive as JSON strings; parse them back into maps
                    if (PropertyValidator.isValid(changes.get("jiraFieldMap"))) {
                        List<Map<String, Object>> jiraFieldMap = (List<Map<String, Object>>) changes.get("jiraFieldMap");
                        for (Map<String, Object> fieldMap : jiraFieldMap) {
                            // Only check for those fields whose type is JSONObject
                            if ("JSONObject".equals(fieldMap.get("type"))) {
                                // make sure the property has value present and value retrieved by fieldMap is parsable
                                if (fieldMap.containsKey("value") && ServiceUtils.isValidJson(fieldMap.get("value").toString())) {
                                    try {
                                        // A parse failure lands in the catch, which logs at info
                                        // level and leaves the original string value, so one bad
                                        // field does not stop the loop.
                                        JsonObject jsonObject = gson.fromJson(fieldMap.get("value").toString(), JsonObject.class);
                                        if (PropertyValidator.isValid(jsonObject)) {
                                            // Stores the value as a nested map instead of a JSON
                                            // string; for example a value of {"name":"x"} becomes
                                            // a map with the single key name.
                                            Map<String, Object> value = gson.fromJson(jsonObject, mapType);
                                            fieldMap.put("value", value);
                                        }
                                    } catch (Exception e) {
                                        LOGGER.info("Exception occured while parsing Json Object, Method: checkChanges, FieldMap: " + fieldMap);
                                    }
                                }
                            }
                        }
                    } else if (changes.containsKey("jiraFieldMap") && !PropertyValidator.isValid(changes.get("jiraFieldMap"))) {
                        // An entry that PropertyValidator rejects is dropped so it is not stored
                        // as a change and cannot by itself keep the change set non-empty.
                        changes.remove("jiraFieldMap");
                    }
                    // Same rule for jiraFieldByKey.
                    if (changes.containsKey("jiraFieldByKey") && !PropertyValidator.isValid(changes.get("jiraFieldByKey"))) {
                        changes.remove("jiraFieldByKey");
                    }
                    itemHistory.setChanges(changes);
                }
            } else {
                // No old map found, this must the Item Create event
                // Get the item json and convert to map
                Map<String, Object> changes = gson.fromJson(newStateJson, mapType);
                // This is a second parse of the same JSON, so changes is a separate map from
                // newStateMap and later edits to one do not touch the other; on create the updated
                // and created fields stay in.
                itemHistory.setChanges(changes);
            }

            // Session ids are read from the new state only.
            setSessionBoardIdInEntry(newStateMap, itemHistory);

            // Team containers are copied as mirror objects from the current state on every saved
            // event, not only when they changed.
            if (PropertyValidator.isValid(newStateMap.get("teamContainers"))) {
                List<Map<String, Object>> teamContainers = (List<Map<String, Object>>) newStateMap.get("teamContainers");
                List<TeamContainerMirror> teamContainerMirrors = PropertyValidator.isValid(teamContainers)
                        ? teamContainers.stream().map(TeamContainerMirror::new).collect(Collectors.toList())
                        : new ArrayList<>();

                itemHistory.setTeamContainers(teamContainerMirrors);
            }

            // evaluate if changes contains some interesting fields
            if (itemHistory.getChanges() != null && !itemHistory.getChanges().isEmpty()) {
                Map<String, Object> newChanges = itemHistory.getChanges();
                // Each static field takes its value from changes when that key is present, even if
                // the value is null, and otherwise from the current state when it passes
                // validation, so the entry carries these fields whether or not they changed.
                Map<String, Object> staticFields = new HashMap<>();

                // check for parent change
                if (newChanges.containsKey("parent")) {
                    staticFields.put("parent", newChanges.get("parent"));
                } else if (PropertyValidator.isValid(newStateMap.get("parent"))) {
                    staticFields.put("parent", newStateMap.get("parent"));
                }
                // The parent value is cast to a map, so any other type ends in the outer catch and
                // nothing is saved; the id is read as a string.
                if (PropertyValidator.isValid(itemHistory.getMeta()) && PropertyValidator.isValid(staticFields.get("parent"))) {
                    Map<String, Object> parentMap = (Map<String, Object>) staticFields.get("parent");
                    if (PropertyValidator.isValid(parentMap)) {
                        //noinspection UnnecessaryLocalVariable
                        String parentId = (String) parentMap.get("id");
                        itemHistory.getMeta().put("staticFieldsParentId", parentId);
                    }
                }

                // check for archive field
                if (newChanges.containsKey("archive")) {
                    staticFields.put("archive", newChanges.get("archive"));
                } else if (PropertyValidator.isValid(newStateMap.get("archive"))) {
                    staticFields.put("archive", newStateMap.get("archive"));
                }

                // check for status field
                if (newChanges.containsKey("status")) {
                    staticFields.put("status", newChanges.get("status"));
                } else if (PropertyValidator.isValid(newStateMap.get("status"))) {
                    staticFields.put("status", newStateMap.get("status"));
                }


                // check for storyPoints
                if (newChanges.containsKey("storyPoints")) {
                    staticFields.put("storyPoints", newChanges.get("storyPoints"));
                } else if (PropertyValidator.isValid(newStateMap.get("storyPoints"))) {
                    staticFields.put("storyPoints", newStateMap.get("storyPoints"));
                }

                // check for Issuetype
                if (newChanges.containsKey("jiraFieldByKey")) {
                    // Only the issuetype entry is kept; when the key comes from changes, issuetype
                    // is read from the changed map, so a change set without it stores null rather
                    // than falling back to the current state.
                    Map<String, Object> jiraFieldByKey = (Map<String, Object>) newChanges.get("jiraFieldByKey");
                    Map<String, Object> issuetype = (Map<String, Object>) jiraFieldByKey.get("issuetype");
                    Map<String, Object> jiraFieldByKeyMap = new HashMap<>();
                    jiraFieldByKeyMap.put("issuetype", issuetype);
                    staticFields.put("jiraFieldByKey", jiraFieldByKeyMap);
                } else if (PropertyValidator.isValid(newStateMap.get("jiraFieldByKey"))) {
                    Map<String, Object> jiraFieldByKey = (Map<String, Object>) newStateMap.get("jiraFieldByKey");
                    Map<String, Object> issuetype = (Map<String, Object>) jiraFieldByKey.get("issuetype");
                    Map<String, Object> jiraFieldByKeyMap = new HashMap<>();
                    jiraFieldByKeyMap.put("issuetype", issuetype);
                    staticFields.put("jiraFieldByKey", jiraFieldByKeyMap);
                }

                // issueType is a top-level field separate from the Jira issuetype entry above and
                // follows the same changes-then-state rule.
                if (newChanges.containsKey("issueType")) {
                    staticFields.put("issueType", newChanges.get("issueType"));
                } else if (PropertyValidator.isValid(newStateMap.get("issueType"))) {
                    staticFields.put("issueType", newStateMap.get("issueType"));
                }

                itemHistory.setStaticFields(staticFields);
                LOGGER.debug("Going to save item with id " + itemHistory.getItemId());
                // Writes to the collection named at construction rather than the entity's default
                // collection.
                mongoTemplate.save(itemHistory, timeSeriesCollectionName);
            } else {
                // here no need to log anything
                LOGGER.debug("Skipping saving for item with id " + itemHistory.getItemId());
            }
        } catch (Exception ex) {
            // Any failure, including a cast that does not match the state's shape, is logged with
            // its trace and swallowed; the caller gets no signal, and nothing is saved if it
            // happened before the save.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Records a deletion as an archive change of true, built only from the old state. Unlike
     * checkChanges it saves without checking changes and sets no team containers or static fields.
     * A null oldState parses to a null map, so the first get throws and the catch only logs it.
     */
    @Override
    public void logChangesForDeletion() {
        try {
            String oldStateJson = gson.toJson(oldState);
            Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

            itemHistory.setItemId((String) oldStateMap.get("id"));
            itemHistory.setTitle((String) oldStateMap.get("title"));
            itemHistory.setItemType(TimeSeriesLog.ItemType.ITEM);
            itemHistory.setAlmType((String) oldStateMap.get("type")); // Story, Bug, Epic, Component
            itemHistory.setEventTime(eventTime);
            if (oldStateMap.containsKey("jiraId")) {
                itemHistory.setAlmId((String) oldStateMap.get("jiraId"));
                itemHistory.setJiraKey((String) oldStateMap.get("jiraKey"));
            } else if (oldStateMap.containsKey("tfsId")){
                itemHistory.setTfsId((String) oldStateMap.get("tfsId"));
            } else {
                itemHistory.setAlmId((String) oldStateMap.get("jiraKey"));
            }

            Map<String, Object> changes = new HashMap<>();
            changes.put("archive", true);
            itemHistory.setChanges(changes);
            setSessionBoardIdInEntry(oldStateMap, itemHistory);
            mongoTemplate.save(itemHistory, timeSeriesCollectionName);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Uses only the first session board. Example: sessionBoards [{id: "b1", session: {id: "s1"}}]
     * puts sessionId "s1" and sessionBoardId "b1" in meta. Without a valid session only
     * sessionBoardId is set, and a board with no id stores the string "null" through
     * String.valueOf.
     */
    private void setSessionBoardIdInEntry(Map<String, Object> stateMap, TimeSeriesLog itemHistory) {
        if (!PropertyValidator.isValid(stateMap.get("sessionBoards"))) return;
        //noinspection unchecked
        List<Object> sessionBoards = (List<Object>) stateMap.get("sessionBoards");
        if (PropertyValidator.isValid(sessionBoards)) {
            //noinspection unchecked
            Map<String, Object> sessionBoard = (Map<String, Object>) sessionBoards.get(0);
            if (PropertyValidator.isValid(sessionBoard)) {
                //noinspection unchecked
                Map<String, Object> session = (Map<String, Object>) sessionBoard.get("session");
                if (PropertyValidator.isValid(session)) {
                    itemHistory.getMeta().put("sessionId", String.valueOf(session.get("id")));
                }
                itemHistory.getMeta().put("sessionBoardId", String.valueOf(sessionBoard.get("id")));
            }
        }
    }

    /**
     * Removes, in place, entries whose key equals the name of the fixed updated or created field;
     * entries whose key fails validation are kept.
     */
    private void removeUpdatedAndCreatedFromList(List<Map<String, Object>> list) {
        if (PropertyValidator.isValid(list)) {
            list.removeIf(map -> PropertyValidator.isValid(map.get("key")) &&
                    (JiraField.FIXED.updated.name().equals(map.get("key")) || JiraField.FIXED.created.name().equals(map.get("key"))));
        }
    }

    /**
     * Removes in place; a map that fails validation is left untouched.
     */
    private void removeFieldFromMap(Map<String, Object> map, String fieldName) {
        // Remove fields from map if it exists
        if (PropertyValidator.isValid(map)) {
            map.remove(fieldName);
        }
    }
}
