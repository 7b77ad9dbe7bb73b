package com.bradevan.safe.change.stream.utils;

import com.google.common.collect.MapDifference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for turning document diffs and ALM item fields into change-log data.
 */
public class LoggerUtils {

    /**
     * Calculates the differences between two maps and returns a map containing only the changed or removed items
     * based on the provided MapDifference. Uses the provided Gson instance to handle JSON serialization.
     *
     * @param diffMap A MapDifference containing the differences between two maps.
     * @param gson    The Gson instance to use for JSON serialization.
     * @return A map containing only the changed or removed items, or an empty map if diffMap or gson is invalid.
     */
    public static Map<String, Object> getChangesFromDiffMap(MapDifference<String, Object> diffMap, Gson gson) {
        // Stays empty when diffMap or gson is rejected, so callers never receive null.
        Map<String, Object> changesMap = new HashMap<>();

        // Check if diffMap and gson are valid
        if (PropertyValidator.isValid(diffMap) && PropertyValidator.isValid(gson)) {
            Map<String, Object> changesAndRemovedItemsMap = new HashMap<>();
            Map<String, Object> differingRightValues = new HashMap<>();

            // Extract differing and only-on-left entries
            diffMap.entriesDiffering().forEach((key, valueDifference) -> differingRightValues.put(key, valueDifference.rightValue()));
            // A key cannot be both differing and only-on-left, so putIfAbsent never hides a
            // changed value.
            diffMap.entriesOnlyOnLeft().forEach((key, value) -> differingRightValues.putIfAbsent(key, null));

            // Combine changed items and removed items
            changesAndRemovedItemsMap.putAll(diffMap.entriesOnlyOnRight());
            changesAndRemovedItemsMap.putAll(differingRightValues);

            // Serialize changes to JSON and convert back to map
            Gson gsonWithNullSerialization = new GsonBuilder().serializeNulls().create();
            String changesJson = gsonWithNullSerialization.toJson(changesAndRemovedItemsMap);
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            // Parsing back with the supplied gson normalises values to JSON types under its rules.
            // For instance, a default Gson reads every number as a Double.
            changesMap = gson.fromJson(changesJson, type);
        }

        return changesMap;
    }


    /**
     * Extracts the last changed date from ALM item fields and returns it as a Date object.
     *
     * @param jiraFields  The map containing Jira item fields.
     * @param azureFields The map containing Azure DevOps Server (ADO) item fields.
     * @return A Date object representing the last changed date, or the current date if no date is found.
     * @throws ParseException If there is an error parsing the date from the fields.
     */
    public static Date getUpdatedOnFromAlmItem(Map<String, Object> jiraFields, Map<String, Object> azureFields) throws ParseException {
        String changedDateStr = null;
        // The current time is the fallback when neither source supplies a usable date.
        Date eventTime = new Date();
        boolean isJira = false;

        // Check Jira fields for the 'updated' field
        if (PropertyValidator.isValid(jiraFields) && jiraFields.containsKey("updated")) {
            // The value must be a String; any other type throws ClassCastException.
            changedDateStr = (String) jiraFields.get("updated");
            isJira = true;
        }
        // Check ADO fields for the 'ChangedDate' field if not found in Jira fields
        else if (PropertyValidator.isValid(azureFields) && azureFields.containsKey("ChangedDate")) {
            changedDateStr = (String) azureFields.get("ChangedDate");
        }

        // Convert the changed date string to a Date object if available
        if (PropertyValidator.isValid(changedDateStr)) {
            // The Jira pattern expects a numeric zone offset such as +0000. The ADO pattern
            // expects the literal character Z.
            eventTime = KendisUtils.convertStringToDate(changedDateStr,
                    isJira ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        return eventTime;
    }

}
