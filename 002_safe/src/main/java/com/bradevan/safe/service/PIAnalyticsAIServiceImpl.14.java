package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * Joins map values into text: all-numeric keys are concatenated in numeric order,
     * otherwise non-empty values are joined with newlines.
     */
    private static String coalesceMapFragmentFallback(Map<?, ?> m) {
        if (m.isEmpty()) {
            return "";
        }
        boolean allNumericKeys = true;
        List<String> keyStrs = new ArrayList<>();
        for (Object k : m.keySet()) {
            // A null key forces the newline-join path over the map values. keyStrs is incomplete
            // at that point but is no longer used.
            if (k == null) {
                allNumericKeys = false;
                break;
            }
            String ks = String.valueOf(k);
            keyStrs.add(ks);
            if (!ks.matches("\\d+")) {
                allNumericKeys = false;
            }
        }
        if (allNumericKeys && !keyStrs.isEmpty()) {
            // The keys are compared as numbers so that "2" sorts before "10". A digit string too
            // long for a long falls back to plain string order.
            Collections.sort(keyStrs, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    try {
                        long la = Long.parseLong(a);
                        long lb = Long.parseLong(b);
                        return Long.compare(la, lb);
                    } catch (NumberFormatException e) {
                        return a.compareTo(b);
                    }
                }
            });
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keyStrs.size(); i++) {
                // In this path the fragments are concatenated with no separator, unlike the
                // newline join below.
                sb.append(coalesceAiHtmlFragmentToString(m.get(keyStrs.get(i))));
            }
            return sb.toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        for (Object v : m.values()) {
            String s = coalesceAiHtmlFragmentToString(v);
            if (s.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s);
        }
        return sb.toString().trim();
    }

    /**
     * Flattens any JSON node into trimmed text. Null or JSON null gives "", and nested arrays and
     * objects are handled recursively.
     */
    private static String coalesceJsonNodeToString(JsonNode n) {
        if (n == null || n.isNull()) {
            return "";
        }
        if (n.isTextual()) {
            return n.asText().trim();
        }
        if (n.isNumber()) {
            return n.asText().trim();
        }
        if (n.isBoolean()) {
            return n.asBoolean() ? "true" : "false";
        }
        if (n.isArray()) {
            // An array of at least four elements, each a number or a text of at most one
            // character, is read as a spelled-out string. For example, ["a","b","c","d"] becomes
            // "abcd".
            if (shouldJoinJsonArrayCompact(n)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n.size(); i++) {
                    JsonNode e = n.get(i);
                    if (e != null && e.isNumber()) {
                        // If any code point cannot be appended, the whole array yields "" rather
                        // than a partial string.
                        if (!appendUnicodeCodePoint(sb, e.longValue())) {
                            return "";
                        }
                    } else if (e != null && e.isTextual()) {
                        sb.append(e.asText());
                    } else {
                        sb.append(coalesceJsonNodeToString(e));
                    }
                }
                return sb.toString().trim();
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n.size(); i++) {
                String s = coalesceJsonNodeToString(n.get(i));
                if (s.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(s);
            }
            return sb.toString().trim();
        }
        if (n.isObject()) {
            // The keys are tried in this order, and the first one with non-empty text wins. A key
            // that is present but empty falls through to the next key, then to the generic object
            // fallback.
            String[] preferredKeys = {"html", "content", "text", "body", "value", "paragraphs"};
            for (int i = 0; i < preferredKeys.length; i++) {
                if (n.has(preferredKeys[i])) {
                    String s = coalesceJsonNodeToString(n.get(preferredKeys[i]));
                    if (!s.isEmpty()) {
                        return s;
                    }
                }
            }
            return coalesceJsonObjectNodeFallback(n);
        }
        // Any other node type ends up here and uses asText with an empty default.
        return n.asText("").trim();
    }

    private static boolean shouldJoinJsonArrayCompact(JsonNode n) {
        // Arrays with fewer than four elements always use the newline join, so ["a","b"] becomes
        // "a\nb".
        if (n == null || !n.isArray() || n.size() < 4) {
            return false;
        }
        for (int i = 0; i < n.size(); i++) {
            JsonNode e = n.get(i);
            if (e == null || e.isNull()) {
                return false;
            }
            if (!e.isNumber()) {
                // Empty strings count as single characters here and add nothing when joined.
                if (!e.isTextual() || e.asText().length() > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String coalesceJsonObjectNodeFallback(JsonNode obj) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = obj.fieldNames();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        boolean allNumeric = true;
        for (int i = 0; i < keys.size(); i++) {
            if (!keys.get(i).matches("\\d+")) {
                allNumeric = false;
                break;
            }
        }
        // An object such as {"0":...,"1":...} is treated like an array split into pieces and
        // rejoined in numeric key order with no separator.
        if (allNumeric && !keys.isEmpty()) {
            Collections.sort(keys, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    try {
                        return Long.compare(Long.parseLong(a), Long.parseLong(b));
                    } catch (NumberFormatException e) {
                        return a.compareTo(b);
                    }
                }
            });
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                sb.append(coalesceJsonNodeToString(obj.get(keys.get(i))));
            }
            return sb.toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        it = obj.fieldNames();
        while (it.hasNext()) {
            String name = it.next();
            String s = coalesceJsonNodeToString(obj.get(name));
            if (s.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s);
        }
        return sb.toString().trim();
    }

    /**
     * Joins keys {@code baseKey_0}, {@code baseKey_1}, ... under a single {@code baseKey} string.
     */
    private void mergeNumericSuffixHtmlFragments(Map<String, Object> aiData, String baseKey) {
        if (aiData == null || baseKey == null || baseKey.isEmpty()) {
            return;
        }
        List<String> fragKeys = new ArrayList<>();
        for (String k : aiData.keySet()) {
            if (isNumericSuffixFragmentKey(k, baseKey)) {
                fragKeys.add(k);
            }
        }
        if (fragKeys.isEmpty()) {
            return;
        }
        // Fragments sort by their integer suffix, so base_2 comes before base_10. Suffixes with
        // equal values, such as base_01 and base_1, are then ordered by the full key string. A
        // suffix too large for an int counts as 0 and sorts first.
        fragKeys.sort(Comparator.comparingInt((String k) -> numericSuffixFragmentOrder(k, baseKey))
                .thenComparing(k -> k));
        StringBuilder merged = new StringBuilder();
        // The existing base value, when present and non-empty, always comes first in the merged
        // text.
        Object baseVal = aiData.get(baseKey);
        if (baseVal != null) {
            String s = coalesceAiHtmlFragmentToString(baseVal);
            if (!s.isEmpty()) {
                merged.append(s);
            }
        }
        int nonEmptyFragments = 0;
        for (String fk : fragKeys) {
            Object part = aiData.get(fk);
            String s = coalesceAiHtmlFragmentToString(part);
            if (!s.isEmpty()) {
                if (merged.length() > 0) {
                    merged.append('\n');
                }
                merged.append(s);
                nonEmptyFragments++;
            }
            // Every fragment key is removed, even one that coalesced to empty text. The loop walks
            // the fragKeys copy rather than the key set, so removing from the map during the loop
            // is allowed.
            aiData.remove(fk);
        }
        // When nothing coalesced to text, the base key keeps whatever value it already had.
        if (merged.length() > 0) {
            aiData.put(baseKey, merged.toString());
            LOGGER.debug("Merged {} numeric-suffix key(s) into {} ({} non-empty fragment(s))",
                    fragKeys.size(), baseKey, nonEmptyFragments);
        } else if (!fragKeys.isEmpty()) {
            LOGGER.debug("Removed {} orphan numeric-suffix key(s) for {} (no text after coalesce)",
                    fragKeys.size(), baseKey);
        }
    }

    private static boolean isNumericSuffixFragmentKey(String key, String baseKey) {
        if (key == null || baseKey == null) {
            return false;
        }
        if (key.equals(baseKey)) {
            return false;
        }
        String prefix = baseKey + "_";
        if (!key.startsWith(prefix)) {
            return false;
        }
        String tail = key.substring(prefix.length());
        // The tail must be one or more digits, so "base_" and "base_1a" are not fragments.
        return tail.matches("\\d+");
    }

    /**
     * Returns 0 when the key does not match the pattern or when the suffix overflows an int.
     */
    private static int numericSuffixFragmentOrder(String key, String baseKey) {
        String prefix = baseKey + "_";
        if (!key.startsWith(prefix)) {
            return 0;
        }
        String tail = key.substring(prefix.length());
        if (tail.matches("\\d+")) {
            try {
                return Integer.parseInt(tail);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Converts {@code **status_key**} (markdown bold) and bare {@code status} tokens in HTML/plain fields
     * to consistent labels wrapped in status span classes.
     */
    private static String formatStatusLabelsInHtml(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        String s = text;
        // {raw_key, underscore_token, Human label, eoi-status-* class}
        String[][] statuses = {
            {"**on_track**", "on_track", "On Track", "eoi-status-on-track"},
            {"**at_risk**", "at_risk", "At Risk", "eoi-status-at-risk"},
            {"**blocked**", "blocked", "Blocked", "eoi-status-blocked"},
            {"**delayed**", "delayed", "Delayed", "eoi-status-delayed"},
            {"**completed**", "completed", "Completed", "eoi-status-completed"},
            {"**not_started**", "not_started", "Not Started", "eoi-status-not-started"}
        };
        for (String[] row : statuses) {
            String span = "<span class=\"eoi-status-label " + row[3] + "\">" + row[2] + "</span>";
            // Bold markers are replaced first, so the bare-token pass below never leaves asterisks
            // around a span.
            s = s.replace(row[0], span);
            // A preceding hyphen is excluded so tokens inside the inserted class names stay intact
            s = s.replaceAll("(?<![\\w-])" + row[1] + "(?!\\w)", span);
        }
        return s;
    }
    
    /**
     * Normalizes team data from AI response to ensure all required fields are present
     */
    private Map<String, Object> normalizeTeamData(Map<String, Object> teamData) {
        // A new map is built and teamData is left untouched. Keys that are only copied when
        // numeric are absent from the result otherwise.
        Map<String, Object> normalized = new java.util.HashMap<>();
        
        // Team name
        normalized.put("name", teamData.getOrDefault("name", "Unknown Team"));
        
        // Delivery percentage - ensure it's an integer
        Object deliveryPctObj = teamData.get("delivery_pct");
        long deliveryPct = 0;
        if (deliveryPctObj instanceof Number) {
            // A Number is truncated (87.9 becomes 87), while a numeric string is rounded ("87.9"
            // becomes 88).
            deliveryPct = ((Number) deliveryPctObj).longValue();
        } else if (deliveryPctObj != null) {
            try {
                // Try to parse as double first, then round
                deliveryPct = Math.round(Double.parseDouble(deliveryPctObj.toString()));
            } catch (NumberFormatException e) {
                // An unparsable value leaves deliveryPct at 0, which makes the computed status
                // under_delivered.
                LOGGER.warn("Invalid delivery_pct value for team {}: {}", normalized.get("name"), deliveryPctObj);
            }
        }
        normalized.put("delivery_pct", deliveryPct);
        
        // Delivery percentage by status
        Object deliveryPctByStatusObj = teamData.get("delivery_pct_by_status");
        if (deliveryPctByStatusObj instanceof Number) {
            normalized.put("delivery_pct_by_status", ((Number) deliveryPctByStatusObj).longValue());
        }
        
        // Spillover percentage
        Object spilloverPctObj = teamData.get("spillover_pct");
        // spillover_pct is always written. It stays null when absent or unparsable, and it is not
        // defaulted to 0.
        Long spilloverPct = null;
        if (spilloverPctObj instanceof Number) {
            spilloverPct = ((Number) spilloverPctObj).longValue();
        } else if (spilloverPctObj != null) {
            try {
                spilloverPct = Math.round(Double.parseDouble(spilloverPctObj.toString()));
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid spillover_pct value for team {}: {}", normalized.get("name"), spilloverPctObj);
            }
        }
        normalized.put("spillover_pct", spilloverPct); // Can be null
        
        // Spillover percentage by story
        Object spilloverStoryPctObj = teamData.get("spillover_story_pct");
        if (spilloverStoryPctObj instanceof Number) {
            normalized.put("spillover_story_pct", ((Number) spilloverStoryPctObj).longValue());
        }
        
        // Spillover story count
        Object spilloverStoryCountObj = teamData.get("spillover_story_count");
        if (spilloverStoryCountObj instanceof Number) {
            normalized.put("spillover_story_count", ((Number) spilloverStoryCountObj).intValue());
        }
        
        // Committed story count
        Object committedStoryCountObj = teamData.get("committed_story_count");
        if (committedStoryCountObj instanceof Number) {
            normalized.put("committed_story_count", ((Number) committedStoryCountObj).intValue());
        }
        
        // Total story count
        Object totalStoryCountObj = teamData.get("total_story_count");
        if (totalStoryCountObj instanceof Number) {
            normalized.put("total_story_count", ((Number) totalStoryCountObj).intValue());
        }
        
        // Unplanned absorbed (ensure it's a valid integer)
        Object unplannedObj = teamData.get("unplanned_absorbed");
        Integer unplannedAbsorbed = 0;
        if (unplannedObj instanceof Number) {
            unplannedAbsorbed = ((Number) unplannedObj).intValue();
        } else if (unplannedObj != null) {
            try {
                // Only whole-number strings parse here. "3.0" is rejected and the value stays 0.
                unplannedAbsorbed = Integer.parseInt(unplannedObj.toString());
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid unplanned_absorbed value for team {}: {}", normalized.get("name"), unplannedObj);
            }
        }
        normalized.put("unplanned_absorbed", unplannedAbsorbed);
        
        // Unplanned absorbed stories
        Object unplannedStoriesObj = teamData.get("unplanned_absorbed_stories");
        if (unplannedStoriesObj instanceof Number) {
            normalized.put("unplanned_absorbed_stories", ((Number) unplannedStoriesObj).intValue());
        }
        
        // Status - auto-compute if missing or empty
        String status = (String) teamData.get("status");
        if (status == null || status.isEmpty()) {
            // The thresholds are 100 and above for exceeded, 90 to 99 for delivered, 50 to 89 for
            // partial, and below 50 for under_delivered. For example, 95 gives delivered.
            if (deliveryPct >= 100) {
                status = "exceeded";
            } else if (deliveryPct >= 90) {
                status = "delivered";
            } else if (deliveryPct >= 50) {
                status = "partial";
            } else {
                status = "under_delivered";
            }
        }
        normalized.put("status", status);
        
        // Committed points
        Object committedPointsObj = teamData.get("committed_points");
        // Points remain null when missing or unparsable, so absent data stays distinct from zero.
        Double committedPoints = null;
        if (committedPointsObj instanceof Number) {
            committedPoints = ((Number) committedPointsObj).doubleValue();
        } else if (committedPointsObj != null) {
            try {
                committedPoints = Double.parseDouble(committedPointsObj.toString());
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid committed_points value for team {}: {}", normalized.get("name"), committedPointsObj);
            }
        }
        normalized.put("committed_points", committedPoints);
        
        // Delivered points
        Object deliveredPointsObj = teamData.get("delivered_points");
        Double deliveredPoints = null;
        if (deliveredPointsObj instanceof Number) {
            deliveredPoints = ((Number) deliveredPointsObj).doubleValue();
        } else if (deliveredPointsObj != null) {
            try {
                deliveredPoints = Double.parseDouble(deliveredPointsObj.toString());
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid delivered_points value for team {}: {}", normalized.get("name"), deliveredPointsObj);
            }
        }
        normalized.put("delivered_points", deliveredPoints);
        
        // Summary
        String summary = (String) teamData.get("summary");
        if (summary == null || summary.isEmpty()) {
            // For example, "Alpha" with 87 gives "<strong>Alpha delivered 87% of committed
            // scope.</strong>".
            summary = String.format("<strong>%s delivered %d%% of committed scope.</strong>", 
                normalized.get("name"), deliveryPct);
        }
        normalized.put("summary", summary);
        
        // Next PI Focus
        String nextPiFocus = (String) teamData.get("next_pi_focus");
        if (nextPiFocus == null || nextPiFocus.isEmpty()) {
            nextPiFocus = "Continue focus on delivery execution and capacity planning.";
        }
        normalized.put("next_pi_focus", nextPiFocus);
        
        return normalized;
    }
    
    /**
     * Writes the fixed instruction block that asks the model for a bare JSON object and sets the
     * analysis scope and recommendation limits.
     */
    private void appendPromptHeader(StringBuilder prompt) throws Exception {
        prompt.append("SAFe RTE expert. Analyze PI planning data. Output JSON only.\n");
        prompt.append("CRITICAL: Output ONLY the JSON object. Do NOT include any reasoning, explanations, thinking process, or text outside the JSON. Start directly with { and end with }.\n\n");
        
    
        prompt.append("ANALYZE:\n");
        prompt.append("• Capacity: over/under (Healthy 70-85%, Over >85%, Under <50%)\n");
        prompt.append("• Dependencies: bottlenecks (>3 outbound), coordination needed\n");
        prompt.append("• Risks: unmitigated HIGH, Sprint 1 coordination\n");
        prompt.append("• Objective Risk: BV exposure from dependencies requiring coordination\n");
        prompt.append("• Sprint Balance: load distribution across iterations\n\n");
        prompt.append("SKIP: delivery %, historical data, execution metrics\n");
        prompt.append("CRITICAL FOR RECOMMENDATIONS: Focus on PI-level strategic decisions (unblock objectives, resolve dependencies, mitigate risks, rebalance features across teams). DO NOT suggest specific story point numbers or sprint-level task breakdowns. Recommendations should be about WHAT needs to happen before Iteration 1, not HOW to allocate story points.\n\n");
    }
}
