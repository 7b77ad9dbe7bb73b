/*
 * Turns a model's text reply into objective-to-feature maps. extractValidJson strips reasoning and
 * thinking blocks and cuts out the first balanced brace span. processToDataStructures and
 * processObjectivesWithDescriptions parse that span into objective names mapped to index lists.
 * They then pass the map through removePrefixes, mapObjectivesToFeatures and findUnlinked to turn
 * indexes into feature texts and collect unused features. The class holds no state between calls,
 * and both process methods catch every exception and return a map with an "error" key instead of
 * throwing. mergeObjectiveDicts and mergeDescriptionDicts combine results from separate runs.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ProcessingUtils {

    /**
     * Extracts and validates JSON from text
     */
    public JsonNode extractValidJson(String text) throws Exception {
        // A new mapper is built on each call; nothing is kept between calls.
        ObjectMapper objectMapper = new ObjectMapper();

        // Remove any <reasoning> tags and their content
        text = text.replaceAll("<reasoning>.*?</reasoning>", "");

        // Also remove any <thinking> tags and their content
        text = text.replaceAll("<thinking>.*?</thinking>", "");

        // Handle multiline reasoning blocks
        text = text.replaceAll("(?s)<reasoning>.*?</reasoning>", "");
        // The first pair of removals only match blocks on a single line, since '.' stops at line
        // breaks without (?s); this DOTALL pair removes blocks that span lines.
        text = text.replaceAll("(?s)<thinking>.*?</thinking>", "");

        // Trim any extra whitespace
        text = text.trim();

        // Find where the JSON object starts
        int firstBrace = text.indexOf('{');
        if (firstBrace == -1) {
            // The message shows at most 200 characters of the cleaned text, followed by "..." when
            // it is longer.
            String preview = text.length() > 200 ? text.substring(0, 200) + "..." : text;
            throw new IllegalArgumentException("No JSON object found in the text. Response preview: " + preview);
        }

        // Find the matching closing brace
        int braceCount = 0;
        // Stays -1 unless the depth count returns to zero, which marks an object with no closing
        // brace.
        int jsonEnd = -1;

        // Iterate through characters starting from first opening brace
        for (int i = firstBrace; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                braceCount++;
            } else if (c == '}') {
                braceCount--;
                // Depth reaching zero closes the first object, so any text or later objects after
                // it are dropped; for "x {\"a\":{}} y" jsonEnd lands just past the final brace.
                if (braceCount == 0) {
                    jsonEnd = i + 1;
                    break;
                }
            }
        }

        if (jsonEnd == -1) {
            throw new IllegalArgumentException("No properly closed JSON object found.");
        }

        // Get just the JSON portion
        String jsonStr = text.substring(firstBrace, jsonEnd).trim();

        try {
            return objectMapper.readTree(jsonStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("Extracted text is not valid JSON: " + e.getMessage() +
                    "\nExtracted: " + jsonStr);
        }
    }

    /**
     * Removes prefixes from keys in the dictionary
     */
    public Map<String, List<Integer>> removePrefixes(Map<String, List<Integer>> objectivesDict) {
        // Group values by base key
        Map<String, List<List<Integer>>> grouped = new LinkedHashMap<>();

        // Keys are reduced to the text after their first colon, so "1: Grow" becomes "Grow"; keys
        // without a colon are only trimmed.
        for (Map.Entry<String, List<Integer>> entry : objectivesDict.entrySet()) {
            String key = entry.getKey();
            String newKey;

            if (key.contains(":")) {
                newKey = key.substring(key.indexOf(":") + 1).trim();
            } else {
                newKey = key.trim();
            }

            // Lists whose keys reduce to the same base name are grouped in their order of
            // appearance, and the LinkedHashMap keeps the first appearance order of the base
            // names.
            grouped.computeIfAbsent(newKey, k -> new ArrayList<>()).add(entry.getValue());
        }

        // Build the new dictionary
        Map<String, List<Integer>> newDict = new LinkedHashMap<>();

        for (Map.Entry<String, List<List<Integer>>> entry : grouped.entrySet()) {
            String key = entry.getKey();
            List<List<Integer>> values = entry.getValue();

            // A base name used once keeps its plain name, while repeated ones are numbered from 1;
            // "1: Grow", "2: Grow", "3: Keep" give "Grow(1)", "Grow(2)", "Keep".
            if (values.size() == 1) {
                newDict.put(key, values.get(0));
            } else {
                for (int i = 0; i < values.size(); i++) {
                    newDict.put(key + "(" + (i + 1) + ")", values.get(i));
                }
            }
        }

        return newDict;
    }

    /**
     * Maps objectives to feature descriptions
     */
    public Map<String, List<String>> mapObjectivesToFeatures(Map<String, List<Integer>> objectivesDict, List<String> features) {
        // Map each objective to the list of feature descriptions
        Map<String, List<String>> mapped = new LinkedHashMap<>();
        // Collects the indexes that hit a feature; the unlinked list built from it below is not
        // returned, since findUnlinked builds that list for the callers.
        Set<Integer> linkedIndexes = new HashSet<>();

        for (Map.Entry<String, List<Integer>> entry : objectivesDict.entrySet()) {
            String objective = entry.getKey();
            List<Integer> indexes = entry.getValue();
            List<String> validFeatures = new ArrayList<>();

            for (Integer idx : indexes) {
                // Indexes outside 0 to features.size()-1 are skipped silently, so for 3 features
                // the list [0, 5, 2] maps to features 0 and 2.
                if (idx >= 0 && idx < features.size()) {
                    validFeatures.add(stripDescriptionSuffix(features.get(idx)));
                    linkedIndexes.add(idx);
                }
            }

            // An objective whose indexes are all out of range still appears, with an empty list.
            mapped.put(objective, validFeatures);
        }

        // Find items not linked to any objective
        List<String> unlinked = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            if (!linkedIndexes.contains(i)) {
                unlinked.add(stripDescriptionSuffix(features.get(i)));
            }
        }

        return mapped;
    }

    private String stripDescriptionSuffix(String feature) {
        if (feature == null) {
            return feature;
        }
        int idx = feature.indexOf("\nDescription: ");
        // Only a marker found after position 0 is cut, so "Login\nDescription: lets users in"
        // becomes "Login", while a text that starts with the marker is kept whole.
        return idx > 0 ? feature.substring(0, idx) : feature;
    }

    /**
     * The features whose position no objective lists. Out-of-range indexes never match a feature
     * position, so they do not affect the list.
     */
    private List<String> findUnlinked(Map<String, List<Integer>> objectivesDict, List<String> features) {
        Set<Integer> linkedIndexes = new HashSet<>();
        for (List<Integer> indexes : objectivesDict.values()) {
            linkedIndexes.addAll(indexes);
        }
        List<String> unlinked = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            if (!linkedIndexes.contains(i)) {
                unlinked.add(stripDescriptionSuffix(features.get(i)));
            }
        }
        return unlinked;
    }

    /**
     * Main processing function
     */
    public Map<String, Object> processToDataStructures(String objectivesStr, List<String> features) {
        // Any failure in parsing or mapping is caught below, so callers must check the result for
        // an "error" key rather than catch.
        try {
            // Try to parse the objectives string
            JsonNode jsonNode = extractValidJson(objectivesStr);

            Map<String, List<Integer>> objectivesDict = new LinkedHashMap<>();

            // Convert JsonNode to Map<String, List<Integer>>
            Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                JsonNode value = field.getValue();

                List<Integer> indexes = new ArrayList<>();
                // A value that is not an array gives the objective an empty index list.
                if (value.isArray()) {
                    for (JsonNode node : value) {
                        // Only integer nodes are kept; for [1, "2", 3.5] only 1 survives.
                        if (node.isInt()) {
                            indexes.add(node.asInt());
                        }
                    }
                }
                objectivesDict.put(key, indexes);
            }

            // Remove prefixes from keys
            Map<String, List<Integer>> cleanedDict = removePrefixes(objectivesDict);

            // Map objectives to features
            Map<String, List<String>> mapped = mapObjectivesToFeatures(cleanedDict, features);

            // Find items not linked to any objective
            List<String> unlinked = findUnlinked(cleanedDict, features);

            // A HashMap is used, so the order of the two keys in this result is not kept.
            Map<String, Object> result = new HashMap<>();
            result.put("objectives", mapped);
            result.put("unlinked", unlinked);
            return result;

        } catch (Exception e) {
            // Handle JSON parsing errors
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("error", "Error: Answer not generated (" + e.getMessage() + ")");
            // The error result holds the number -1 as its only unlinked entry and has no
            // "objectives" key.
            errorResult.put("unlinked", Collections.singletonList(-1));
            return errorResult;
        }
    }

    /**
     * Merges two objective dictionaries
     */
    public Map<String, List<String>> mergeObjectiveDicts(Map<String, List<String>> dict1, Map<String, List<String>> dict2) {
        // The copy of dict1 receives the merged lists, while the loop below still reads the
        // original dict1 lists.
        Map<String, List<String>> merged = new LinkedHashMap<>(dict1);

        for (Map.Entry<String, List<String>> entry2 : dict2.entrySet()) {
            String key2 = entry2.getKey();
            List<String> features2 = entry2.getValue();

            boolean found = false;
            for (Map.Entry<String, List<String>> entry1 : dict1.entrySet()) {
                String key1 = entry1.getKey();
                // Keys are compared after trimming, lowercasing and dropping spaces, so "Grow
                // Revenue" and "grow revenue" match, and the merged list is stored under dict1's
                // spelling with dict2's features appended.
                String normalizedKey1 = key1.trim().toLowerCase().replace(" ", "");
                String normalizedKey2 = key2.trim().toLowerCase().replace(" ", "");

                if (normalizedKey1.equals(normalizedKey2)) {
                    // Merge feature lists
                    List<String> mergedFeatures = new ArrayList<>(entry1.getValue());
                    mergedFeatures.addAll(features2);
                    merged.put(key1, mergedFeatures);
                    found = true;
                    break;
                }
            }

            if (!found) {
                // A dict2 key with no match in dict1 is added under its own spelling.
                merged.put(key2, features2);
            }
        }

        return merged;
    }

    /**
     * Merges description dictionaries
     */
    public Map<String, String> mergeDescriptionDicts(Map<String, String> dict1, Map<String, String> dict2) {
        Map<String, String> merged = new LinkedHashMap<>(dict1);
        // Exact keys only: a dict2 entry replaces a dict1 entry with the same key, and differently
        // spaced or cased keys both stay.
        merged.putAll(dict2);
        return merged;
    }

    /**
     * Process objectives with descriptions
     */
    public Map<String, Object> processObjectivesWithDescriptions(String text, List<String> features) {
        try {
            JsonNode rootNode = extractValidJson(text);

            // Validate structure
            if (!rootNode.has("objectives") || !rootNode.has("descriptions")) {
                throw new IllegalArgumentException("Response must contain both 'objectives' and 'descriptions' keys");
            }

            JsonNode objectivesNode = rootNode.get("objectives");
            Map<String, List<Integer>> objectivesMapped = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> objectivesFields = objectivesNode.fields();

            while (objectivesFields.hasNext()) {
                Map.Entry<String, JsonNode> field = objectivesFields.next();
                String key = field.getKey();
                JsonNode arrayNode = field.getValue();

                List<Integer> indexes = new ArrayList<>();
                if (arrayNode.isArray()) {
                    for (JsonNode node : arrayNode) {
                        // asInt accepts any element, so a numeric string such as "2" gives 2 and a
                        // value that cannot be converted gives 0, which then maps to the first
                        // feature.
                        indexes.add(node.asInt());
                    }
                }
                objectivesMapped.put(key, indexes);
            }

            // Process descriptions
            Map<String, String> descriptionsDict = new LinkedHashMap<>();
            JsonNode descriptionsNode = rootNode.get("descriptions");
            Iterator<Map.Entry<String, JsonNode>> descriptionsFields = descriptionsNode.fields();

            while (descriptionsFields.hasNext()) {
                Map.Entry<String, JsonNode> field = descriptionsFields.next();
                // asText turns non-text values into their text form, so a number description
                // becomes its digits.
                descriptionsDict.put(field.getKey(), field.getValue().asText());
            }

            // Remove prefixes from both dictionaries
            Map<String, List<Integer>> cleanedObjectives = removePrefixes(objectivesMapped);
            Map<String, String> cleanedDescriptions = new LinkedHashMap<>();

            for (Map.Entry<String, String> entry : descriptionsDict.entrySet()) {
                String key = entry.getKey();
                // Description keys lose their prefix as objective keys do, but repeats are not
                // numbered, so the last description for a base name overwrites earlier ones.
                String cleanKey = key.contains(":") ? key.substring(key.indexOf(":") + 1).trim() : key.trim();
                cleanedDescriptions.put(cleanKey, entry.getValue());
            }

            // Map objectives to features
            Map<String, List<String>> featureMapping = mapObjectivesToFeatures(cleanedObjectives, features);

            // Extract unlinked items
            List<String> unlinked = findUnlinked(cleanedObjectives, features);

            // A LinkedHashMap keeps objectives, descriptions and unlinked in this order for the
            // caller.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("objectives", featureMapping);
            result.put("descriptions", cleanedDescriptions);
            result.put("unlinked", unlinked);

            return result;

        } catch (Exception e) {
            Map<String, Object> errorResult = new LinkedHashMap<>();
            errorResult.put("error", "Error processing objectives with descriptions: " + e.getMessage());
            errorResult.put("objectives", new LinkedHashMap<>());
            errorResult.put("descriptions", new LinkedHashMap<>());
            // Unlike processToDataStructures, this error result holds the string "-1" and includes
            // empty objectives and descriptions maps.
            errorResult.put("unlinked", Collections.singletonList("-1"));
            return errorResult;
        }
    }
}
