/*
 * Removes, in place, every entry with a given key from a nested structure of maps and lists.
 * removeClassKey handles maps and removeClassKeysFromList handles lists, and the two call each
 * other. A null map is ignored.
 */
package com.bradevan.safe.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    
	// Recursively removes every entry with the given key (e.g. "_class") from nested maps and lists
    public static void removeClassKey(Map<String, Object> map, String searchKey) {
        if (map == null) {
            return;
        }

        // Removal waits until the loop ends, since removing from a map while iterating its
        // entrySet can throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // The value of a matching entry is not searched, since the whole entry is dropped; for
            // example {"_class":"X","a":{"_class":"Y","b":1}} becomes {"a":{"b":1}}.
            if (searchKey.equals(key)) {
                keysToRemove.add(key);
            } else if (value instanceof Map) {
                removeClassKey((Map<String, Object>) value, searchKey);
            } else if (value instanceof List) {
                removeClassKeysFromList((List<?>) value, searchKey);
            }
        }

        for (String keyToRemove : keysToRemove) {
            map.remove(keyToRemove);
        }
    }

    private static void removeClassKeysFromList(List<?> list, String searchKey) {
        // Lists keep all their elements; only maps nested inside them lose keys, and other values
        // stay unchanged.
        for (Object element : list) {
            if (element instanceof Map) {
                removeClassKey((Map<String, Object>) element, searchKey);
            } else if (element instanceof List) {
                removeClassKeysFromList((List<?>) element, searchKey);
            }
        }
    }

}
