package com.bradevan.safe.alm.jira;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trims a raw Azure DevOps iteration-classification response down to a rolling
 * time window of N years back from today.
 *
 * <p>Recursive semantics:
 * <ul>
 *   <li><b>Children first.</b> Children are pruned before their parent. A
 *       parent survives if it has at least one surviving child.</li>
 *   <li><b>Nodes with a date</b> survive if their own
 *       {@code attributes.finishDate} (or {@code startDate} as fallback) is at
 *       or after the cutoff, or if any descendant survives.</li>
 *   <li><b>Nodes without a usable date</b> always survive.</li>
 *   <li>The root is returned even if it fails the date test. Its children
 *       list is replaced with only surviving branches.</li>
 *   <li>If the input has no {@code children} array, nothing is pruned.</li>
 * </ul>
 *
 * <p>Date source: {@code attributes.finishDate} preferred; if blank, falls back
 * to {@code attributes.startDate}.
 */
public final class TFSIterationFilter {

    private TFSIterationFilter() {}

    public static String filterByYearsBack(String adoResponseJson, int yearsBack) {
        // A null input gives null. An empty input, or yearsBack of 0 or less, is returned as is
        // with no parsing.
        if (adoResponseJson == null) return null;
        if (adoResponseJson.isEmpty() || yearsBack <= 0) return adoResponseJson;

        try {
            JSONObject root = new JSONObject(adoResponseJson);
            // The cutoff is the current UTC instant minus yearsBack calendar years. Nodes
            // finishing exactly at the cutoff still count as in the window.
            long cutoffMillis = ZonedDateTime.now(ZoneOffset.UTC)
                    .minusYears(yearsBack)
                    .toInstant()
                    .toEpochMilli();

            // Mutate root children in-place; root itself is always kept.
            pruneNode(root, cutoffMillis);

            // The output is re-serialized from the parsed object, so key order and spacing may
            // differ from the input even when nothing was pruned.
            return root.toString();
        }
        catch (JSONException jsonEx) {
            // Unparseable payload: return it unchanged.
            return adoResponseJson;
        }
    }

    /**
     * Recursive helper. Returns true if {@code node} should survive its
     * parent's pruning. Replaces a non-empty {@code node.children} so that
     * only surviving descendants remain.
     */
    private static boolean pruneNode(JSONObject node, long cutoffMillis) {
        if (node == null) return false;

        JSONArray children = node.optJSONArray("children");
        boolean hasSurvivingChildren = false;
        // An empty children array is left as it is, and hasChildren is left unchanged.
        if (children != null && children.length() > 0) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                JSONObject c = children.optJSONObject(i);
                // Entries that are not JSON objects are dropped from the rebuilt array, not
                // carried over.
                if (c == null) continue;
                if (pruneNode(c, cutoffMillis)) kept.put(c);
            }
            hasSurvivingChildren = kept.length() > 0;
            if (hasSurvivingChildren) {
                node.put("children", kept);
            } else {
                // No surviving children: leave an empty array and clear hasChildren.
                node.put("children", new JSONArray());
                // hasChildren is only overwritten when the key already exists; it is never added.
                if (node.has("hasChildren")) node.put("hasChildren", false);
            }
        }

        // Keep if own date is within range, OR any descendant survived.
        Long finishMillis = parseFinishDate(node);

        // This check comes after pruning, so children of an undated node are still filtered.
        if (finishMillis == null) {
            // No usable date for this node: keep it.
            return true;
        }

        boolean ownDateInWindow = finishMillis >= cutoffMillis;
        return ownDateInWindow || hasSurvivingChildren;
    }

    private static Long parseFinishDate(JSONObject node) {
        JSONObject attrs = node.optJSONObject("attributes");
        if (attrs == null) return null;
        String val = attrs.optString("finishDate", "");
        if (val.isEmpty()) val = attrs.optString("startDate", "");
        if (val.isEmpty()) return null;
        try {
            // The value must carry a zone or offset. A local date-time without one fails to parse,
            // counts as undated, and the node is kept.
            return ZonedDateTime.parse(val).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException dateEx) {
            return null;
        }
    }
}
