/*
 * Records a backlog item's change history. checkChanges serialises the current and previous item
 * to JSON and has BaseItemCFDLogger.retrieveChanges compute the changed top-level fields. It then
 * adds identity fields and a snapshot of selected fields, and saves one record only when something
 * changed. logChangesForDeletion instead saves a record whose only change is archive set to true.
 * Both fill the one TimeSeriesLog held by the instance, and run lets a thread or executor call
 * checkChanges; private helpers at the end diff two JSON texts as Jackson trees.
 */
package com.bradevan.safe.change.stream.service.logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BacklogItemCFDLogger extends AbstractCFDLogger implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BacklogItemCFDLogger.class);
    /**
     * Created once per logger with the tenant; whichever entry method runs writes into it and then
     * saves it.
     */
    private final TimeSeriesLog backlogItemHistory;
    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, Object> type, so Gson parses
     * JSON into a string-keyed map with nested objects as maps and numbers as Double.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public BacklogItemCFDLogger(Object item, Date eventTime, Object oldState, MongoTemplate mongoTemplate,
                                String tenant, String timeSeriesCollectionName) {
        super(item, oldState, eventTime, mongoTemplate, timeSeriesCollectionName);
        this.backlogItemHistory = new TimeSeriesLog(tenant);
    }

    /**
     * Runs only the create/update path.
     */
    @Override
    public void run() {
        this.checkChanges();
    }

    @Override
    public void checkChanges() {
        try {
            // Round-trips the item through JSON so its properties can be read by name whatever its
            // class; with the default Gson, null properties are absent from the map.
            String newStateJson = gson.toJson(item);

            // Stays null when there is no valid old state, which makes retrieveChanges return the
            // whole new state as the change set.
            String oldStateJson = null;

            Map<String, Object> newStateMap = gson.fromJson(newStateJson, mapType);

            backlogItemHistory.setEventTime(eventTime);
            // These casts expect a string or absent value; any other type throws
            // ClassCastException, which the catch below logs, and no record is saved.
            backlogItemHistory.setItemId((String) newStateMap.get("id"));
            backlogItemHistory.setTitle((String) newStateMap.get("title"));
            backlogItemHistory.setItemType(TimeSeriesLog.ItemType.BACKLOG_ITEM);
            backlogItemHistory.setAlmKey((String) newStateMap.get("almKey"));
            backlogItemHistory.setAlmType((String) newStateMap.get("almType"));

            if (PropertyValidator.isValid(oldState)) {
                oldStateJson = gson.toJson(oldState);
            }

            // Only top-level keys are compared, e.g. old {title:"A", status:"Open"} and new
            // {title:"B", status:"Open"} give {title:"B"}; the result is null if the comparison
            // throws.
            Map<String, Object> changes = BaseItemCFDLogger.retrieveChanges(newStateJson, oldStateJson);
            backlogItemHistory.setChanges(changes);
            // Relations are attached whenever the new state has them, whether or not they changed.
            if (PropertyValidator.isValid(newStateMap.get("teamContainerRelations"))) {
                List<BaseItemLink> teamContainerRelations = (List<BaseItemLink>) newStateMap.get("teamContainerRelations");
                backlogItemHistory.setTeamContainerRelations(teamContainerRelations);
            }

            // Nothing is saved for a null or empty change set, so an update with no recorded
            // differences leaves no record.
            if (backlogItemHistory.getChanges() != null && !backlogItemHistory.getChanges().isEmpty()) {
                Map<String, Object> newChanges = backlogItemHistory.getChanges();
                // Each key below takes its changed value when it is in the change set, otherwise
                // its current value when valid, so every saved record carries a snapshot of these
                // fields and not just the diff; if only title changed, status still comes from the
                // new state.
                Map<String, Object> staticFields = new HashMap<>();

                if (newChanges.containsKey("objectiveRelations"))
                    staticFields.put("objectiveRelations", newChanges.get("objectiveRelations"));
                else if (PropertyValidator.isValid(newStateMap.get("objectiveRelations")))
                    staticFields.put("objectiveRelations", newStateMap.get("objectiveRelations"));

                if (newChanges.containsKey("keyResultRelations"))
                    staticFields.put("keyResultRelations", newChanges.get("keyResultRelations"));
                else if (PropertyValidator.isValid(newStateMap.get("keyResultRelations")))
                    staticFields.put("keyResultRelations", newStateMap.get("keyResultRelations"));

                if (newChanges.containsKey("artRelationMap"))
                    staticFields.put("artRelationMap", newChanges.get("artRelationMap"));
                else if (PropertyValidator.isValid(newStateMap.get("artRelationMap")))
                    staticFields.put("artRelationMap", newStateMap.get("artRelationMap"));

                if (newChanges.containsKey("childRelationMap"))
                    staticFields.put("childRelationMap", newChanges.get("childRelationMap"));
                else if (PropertyValidator.isValid(newStateMap.get("childRelationMap")))
                    staticFields.put("childRelationMap", newStateMap.get("childRelationMap"));

                if (newChanges.containsKey("milestoneRelations"))
                    staticFields.put("milestoneRelations", newChanges.get("milestoneRelations"));
                else if (PropertyValidator.isValid(newStateMap.get("milestoneRelations")))
                    staticFields.put("milestoneRelations", newStateMap.get("milestoneRelations"));

                if (newChanges.containsKey("sectionRelations"))
                    staticFields.put("sectionRelations", newChanges.get("sectionRelations"));
                else if (PropertyValidator.isValid(newStateMap.get("sectionRelations")))
                    staticFields.put("sectionRelations", newStateMap.get("sectionRelations"));

                if (newChanges.containsKey("status"))
                    staticFields.put("status", newChanges.get("status"));
                else if (PropertyValidator.isValid(newStateMap.get("status")))
                    staticFields.put("status", newStateMap.get("status"));

                if (newChanges.containsKey("storyPoints"))
                    staticFields.put("storyPoints", newChanges.get("storyPoints"));
                else if (PropertyValidator.isValid(newStateMap.get("storyPoints")))
                    staticFields.put("storyPoints", newStateMap.get("storyPoints"));

                if (newChanges.containsKey("fields"))
                    staticFields.put("fields", newChanges.get("fields"));
                else if (PropertyValidator.isValid(newStateMap.get("fields")))
                    staticFields.put("fields", newStateMap.get("fields"));

                backlogItemHistory.setStaticFields(staticFields);

                LOGGER.debug("Going to save backlog item with id " + backlogItemHistory.getItemId());
                // Saved into the configured collection, not the entity's default one.
                mongoTemplate.save(backlogItemHistory, timeSeriesCollectionName);
            } else {
                LOGGER.debug("Skipping saving for backlog item with id " + backlogItemHistory.getItemId());
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the caller of run or checkChanges does not
            // see them and no record is written.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    @Override
    public void logChangesForDeletion() {
        // This path has no try block, so serialisation, cast or save failures reach the caller.
        String oldStateJson = gson.toJson(oldState);
        Map<String, Object> oldStateMap = gson.fromJson(oldStateJson, mapType);

        backlogItemHistory.setEventTime(eventTime);
        backlogItemHistory.setItemId((String) oldStateMap.get("id"));
        backlogItemHistory.setTitle((String) oldStateMap.get("title"));
        backlogItemHistory.setItemType(TimeSeriesLog.ItemType.BACKLOG_ITEM);
        backlogItemHistory.setAlmKey((String) oldStateMap.get("almKey"));
        backlogItemHistory.setAlmType((String) oldStateMap.get("almType"));

        // A deletion is recorded as a single archive flag; no static fields or relations are
        // attached.
        Map<String, Object> changes = new HashMap<>();
        changes.put("archive", true);
        backlogItemHistory.setChanges(changes);

        mongoTemplate.save(backlogItemHistory, timeSeriesCollectionName);
    }

    /**
     * Parses both JSON texts with Jackson and diffs the trees; a parse failure yields null.
     */
    private Map<String, Object> findDifferences(String newJson, String oldJson) {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode newJsonNode = objectMapper.readTree(newJson);
            JsonNode oldJsonNode = objectMapper.readTree(oldJson);
            return findJsonDifferencesUtil(newJsonNode, oldJsonNode);
        } catch (Exception ex) {
            StringUtils.getTraceString(ex);
        }

        return null;
    }

    /**
     * Recursive diff over node1's fields that reports node1's value where it differs: a field
     * missing in node2 gives node1's value, nested objects recurse and are kept only when
     * non-empty, arrays are taken whole, scalars are unwrapped, and fields only in node2 are not
     * reported; {a:1,b:{c:2}} against {a:1,b:{c:3}} gives {b:{c:2.0}}.
     */
    private Map<String, Object> findJsonDifferencesUtil(JsonNode node1, JsonNode node2) {
        Map<String, Object> differences = new HashMap<>();

        if (!node1.equals(node2)) {
            Iterator<String> fieldNames = node1.fieldNames();
            Object diffValue = null;
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode value1 = node1.get(fieldName);
                JsonNode value2 = node2.get(fieldName);

                // value1 comes from node1's own field names, so this branch is reached when node2
                // lacks the field.
                if (value1 == null || value2 == null) {
                    diffValue = value1;
                    differences.put(fieldName, diffValue);
                    continue;
                }

                if (!value1.equals(value2)) {
                    if (value1.isObject() && value2.isObject()) {
                        Map<String, Object> nestedDifferences = findJsonDifferencesUtil(value1, value2);
                        if (!nestedDifferences.isEmpty()) {
                            differences.put(fieldName, nestedDifferences);
                        }
                    } else if (JsonNodeType.ARRAY.equals(value1.getNodeType())) {
                        for (JsonNode node : value1) {
                            System.out.println(node);
                        }
                        differences.put(fieldName, value1);
                    } else {
                        diffValue = getValueFromJsonNode(value1);
                        differences.put(fieldName, diffValue);
                    }
                }
            }

        }

        return differences;
    }

    /**
     * Unwraps scalar leaves: text to String, booleans to Boolean, any number to double (so 3
     * becomes 3.0); null, array and object nodes are returned as the JsonNode itself.
     */
    private Object getValueFromJsonNode(JsonNode node) {
        Object diffValue = null;
        //leaf
        if (JsonNodeType.STRING.equals(node.getNodeType())) {
            diffValue = node.asText();
        } else if (JsonNodeType.BOOLEAN.equals(node.getNodeType())) {
            diffValue = node.asBoolean();
        } else if (JsonNodeType.NUMBER.equals(node.getNodeType())) {
            diffValue = node.asDouble();
        } else {
            diffValue = node;
        }
        return diffValue;
    }
}
