package com.bradevan.safe.service;

import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamStatsDTO;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * Extract common AI fields from partial JSON when full parsing fails
     * This is a simplified parser that works for our specific JSON structure
     */
    private void extractPartialJsonFields(String jsonStr, Map<String, Object> result) throws Exception {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return;
        }

        try {
            // Simple approach: look for quoted strings after key names
            // Format: "key": "value" or "key": "value with \"escaped quotes\""
            // We need to handle escaped quotes properly
            int pos = 0;
            while (pos < jsonStr.length()) {
                // Find next quoted key
                int keyStart = jsonStr.indexOf("\"", pos);
                if (keyStart < 0) break;

                // A key is the text between the next two quotes, with no escape handling.
                int keyEnd = jsonStr.indexOf("\"", keyStart + 1);
                if (keyEnd < 0) break;

                String key = jsonStr.substring(keyStart + 1, keyEnd);

                // Find colon
                int colonPos = jsonStr.indexOf(":", keyEnd);
                if (colonPos < 0) break;

                // Skip whitespace
                int valueStart = colonPos + 1;
                while (valueStart < jsonStr.length() && Character.isWhitespace(jsonStr.charAt(valueStart))) {
                    valueStart++;
                }
                if (valueStart >= jsonStr.length()) break;

                char firstChar = jsonStr.charAt(valueStart);
                Object value = null;
                int valueEnd = valueStart;

                if (firstChar == '"') {
                    // String value - handle escaped quotes
                    valueEnd = valueStart + 1;
                    boolean escaped = false;
                    while (valueEnd < jsonStr.length()) {
                        char c = jsonStr.charAt(valueEnd);
                        if (escaped) {
                            escaped = false;
                            valueEnd++;
                            continue;
                        }
                        if (c == '\\') {
                            escaped = true;
                            valueEnd++;
                            continue;
                        }
                        if (c == '"') {
                            // Found closing quote
                            valueEnd++;
                            // Extract value (escapes are kept as they are)
                            value = jsonStr.substring(valueStart + 1, valueEnd - 1);
                            break;
                        }
                        valueEnd++;
                    }
                    // A string whose closing quote is the last character of the text also lands
                    // here, since valueEnd then equals the length.
                    if (valueEnd >= jsonStr.length() || jsonStr.charAt(valueEnd - 1) != '"') {
                        // Didn't find closing quote, skip this field
                        pos = valueStart + 1;
                        continue;
                    }
                } else if (firstChar == '{' || firstChar == '[') {
                    // JSON value - skip it (too complex for this simple parser)
                    pos = valueStart + 1;
                    continue;
                } else if (Character.isDigit(firstChar) || firstChar == '-' || firstChar == '.') {
                    // Number value
                    valueEnd = valueStart;
                    while (valueEnd < jsonStr.length() &&
                           (Character.isDigit(jsonStr.charAt(valueEnd)) || jsonStr.charAt(valueEnd) == '.' ||
                            jsonStr.charAt(valueEnd) == '-' || jsonStr.charAt(valueEnd) == 'e' ||
                            jsonStr.charAt(valueEnd) == 'E' || jsonStr.charAt(valueEnd) == '+')) {
                        valueEnd++;
                    }
                    String numStr = jsonStr.substring(valueStart, valueEnd);
                    try {
                        if (numStr.contains(".")) {
                            value = Double.parseDouble(numStr);
                        } else {
                            // Any number without a dot goes through Integer.parseInt, so exponents
                            // without a dot ("1e5") and integers beyond int range fail and are
                            // skipped. "12" becomes Integer 12 and "1.5" becomes Double 1.5.
                            value = Integer.parseInt(numStr);
                        }
                    } catch (NumberFormatException e) {
                        // Invalid number, skip
                        pos = valueEnd;
                        // Resumes right after the rejected number without looking for a comma, so
                        // the scan picks up at the next quote.
                        continue;
                    }
                } else if (jsonStr.substring(valueStart).startsWith("true")) {
                    value = true;
                    valueEnd = valueStart + 4;
                } else if (jsonStr.substring(valueStart).startsWith("false")) {
                    value = false;
                    valueEnd = valueStart + 5;
                } else if (jsonStr.substring(valueStart).startsWith("null")) {
                    value = null;
                    valueEnd = valueStart + 4;
                } else {
                    // Unknown value type, skip
                    pos = valueStart + 1;
                    continue;
                }

                // Add to result if we found a valid value
                if (value != null || (value == null && jsonStr.substring(valueStart).startsWith("null"))) {
                    // Only add if we don't have this key already (prefer values from beginning of JSON)
                    if (!result.containsKey(key)) {
                        result.put(key, value);
                    }
                }

                pos = valueEnd;

                // Skip to next key-value pair (look for comma or closing brace)
                int commaPos = jsonStr.indexOf(",", pos);
                int bracePos = jsonStr.indexOf("}", pos);

                // Scanning stops at the first closing brace that comes before the next comma. With
                // no brace left, as in truncated text, it keeps going while commas follow.
                if (commaPos > 0 && (bracePos < 0 || commaPos < bracePos)) {
                    pos = commaPos + 1;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and fields already put into result stay there.
            LOGGER.error("Error extracting partial JSON fields: {}", e.getMessage());
        }
    }

    /**
     * Get company URL prefix from security context
     * Uses the urlPrefix from the user context, falling back to the user's current company
     */
    private String getCompanyName() throws Exception {
        try {
            SecureUser secureUser = UserContextUtil.getUserContext();
            if (secureUser == null || secureUser.getUserContextDTO() == null) {
                return "demo-company";
            }

            // String.valueOf turns a missing entry into the text "null", so that text is what
            // marks an absent prefix; the null check alone never fires. A null context map throws
            // and ends in the catch below.
            String urlPrefix = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("urlPrefix"));
            if (urlPrefix != null && !"null".equals(urlPrefix)) {
                return urlPrefix;
            }

            // Fallback to user company if urlPrefix is not available
            Company company = secureUser.getCurrentCompany();
            // The company must have an id even though only its URL prefix is returned.
            if (company == null || company.getId() == null) {
                return "demo-company";
            }

            return company.getUrlPrefix();
        } catch (Exception e) {
            // If we can't get company from security context, use default
            LOGGER.error("Could not get company ID from security context: {}",
                StringUtils.getTraceString(e));
            return "demo-company";
        }
    }

    /**
     * Extract AI-generated value from AI response map
     * Handles nested keys (e.g., "metadata.key")
     */
    private String extractAIValue(Map<String, Object> aiData, String key, String defaultValue) throws Exception {
        if (aiData == null || aiData.isEmpty()) {
            return defaultValue;
        }

        // If parsing failed, don't try to extract values
        if (aiData.containsKey("parse_error")) {
            return defaultValue;
        }

        // Direct key lookup
        Object value = aiData.get(key);

        // Make sure the value is not the entire raw LLM response
        if (value != null) {
            String valueStr = String.valueOf(value);
            // Any direct value over 2000 characters that does not start with "{" is treated as raw
            // model output, so a long plain-text field gives way to the default. Only direct
            // lookups are checked; values found through the dotted path below are not.
            if (valueStr.length() > 2000 &&
                (valueStr.contains("<thinking>") || valueStr.contains("<reasoning>") ||
                 valueStr.contains("Let me analyze") || !valueStr.trim().startsWith("{"))) {
                // This looks like raw LLM response, not a proper field
                LOGGER.warn("Value for key '{}' appears to be raw LLM response, returning default", key);
                return defaultValue;
            }
        }

        // Handle nested keys (e.g., "metadata.key")
        if (value == null && key.contains(".")) {
            String[] parts = key.split("\\.");
            Object current = aiData;
            for (String part : parts) {
                if (current instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> currentMap = (Map<String, Object>) current;
                    current = currentMap.get(part);
                } else {
                    current = null;
                    break;
                }
                if (current == null) {
                    break;
                }
            }
            value = current;
        }

        // Convert to string if found, otherwise return default
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /**
     * Extract AI-generated list from AI response map
     */
    @SuppressWarnings("unchecked")
    private List<String> extractAIList(Map<String, Object> aiData, String key) throws Exception {
        if (aiData == null || aiData.isEmpty()) {
            // Returns null, not an empty list, when the map is empty or the value is not a list.
            // Null items become the text "null".
            return null;
        }

        Object value = aiData.get(key);
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                result.add(String.valueOf(item));
            }
            return result;
        }

        return null;
    }

    /**
     * Extract AI-generated recommendations from AI response map
     * This method ensures that the output recommendations are the same as what the LLM returns
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extractAIRecommendations(Map<String, Object> aiData) throws Exception {
        if (aiData == null || aiData.isEmpty()) {
            return null;
        }

        Object value = aiData.get("recommendations");
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map) {
                    // Ensure we preserve all fields from LLM
                    Map<String, Object> recommendation = (Map<String, Object>) item;
                    // Maps are added as the same instances, so changes to them show in aiData;
                    // non-map items are dropped.
                    result.add(recommendation);
                }
            }
            return result;
        }

        return null;
    }

    /**
     * Compute carryforward (net scope) breakdown.
     * Uses featuresRemoved as descoped and carriedFeatures as the total.
     */
    private Map<String, Object> computeCarryforwardBreakdown(PIBoardStatsDTO stats, int scopeDelivered, int scopePlanned) {
        Map<String, Object> result = new HashMap<>();
        int nearComplete = 0;
        int plannedNotCompleted = 0;
        int notStarted = 0;
        int descoped = stats.getFeaturesRemoved();

        if (stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty()) {
            for (Map<String, Object> cap : stats.getCapabilityOutcomesData()) {
                Object featuresObj = cap.get("features");
                if (!(featuresObj instanceof List)) continue;
                for (Object f : (List<?>) featuresObj) {
                    if (!(f instanceof Map)) continue;
                    Map<?, ?> fm = (Map<?, ?>) f;
                    Object compObj = fm.get("completion_percentage");
                    // A missing or non-numeric completion counts as 0 and falls into not_started;
                    // 80–99 counts as near_complete.
                    int comp = compObj instanceof Number ? ((Number) compObj).intValue() : 0;
                    if (comp >= 100) continue; // done, not carried

                    // Bucket by completion percentage
                    if (comp >= 80) {
                        nearComplete++;
                    } else if (comp >= 1) {
                        plannedNotCompleted++;
                    } else {
                        notStarted++;
                    }
                }
            }
        }

        // Carried features from board stats are the total; planned-not-completed is the part not descoped
        int total = stats.getCarriedFeatures();
        // The reported planned_not_completed is the carried total minus removed features, not the
        // 1–79% count from the loop above. For example, 10 carried and 3 removed gives 7, and the
        // value goes negative when more were removed than carried.
        plannedNotCompleted = total - descoped;

        result.put("total", total);
        result.put("near_complete", nearComplete);
        result.put("planned_not_completed", plannedNotCompleted);
        result.put("not_started", notStarted);
        result.put("descoped", descoped);
        // The carried total as a share of planned scope, so 12 of 40 gives 30.
        result.put("pct_of_scope", scopePlanned > 0 ? (int)Math.round(total * 100.0 / scopePlanned) : 0);

        // Width percentages relative to total
        int pctNear = total > 0 ? (int)Math.round(nearComplete * 100.0 / total) : 0;
        int pctPlanned = total > 0 ? (int)Math.round(plannedNotCompleted * 100.0 / total) : 0;
        int pctNotStarted = total > 0 ? (int)Math.round(notStarted * 100.0 / total) : 0;
        int pctDescoped = total > 0 ? (int)Math.round(descoped * 100.0 / total) : 0;
        result.put("width_near_complete", pctNear);
        result.put("width_planned_not_completed", pctPlanned);
        result.put("width_not_started", pctNotStarted);
        result.put("width_descoped", pctDescoped);

        return result;
    }

    /**
     * Derive scope delivered from team stats, or else from completed features in capability outcomes.
     */
    private int deriveScopeDeliveredFromFallback(PIBoardStatsDTO stats) {
        if (stats.getTeamStats() != null && !stats.getTeamStats().isEmpty()) {
            int sum = 0;
            for (TeamStatsDTO t : stats.getTeamStats()) {
                sum += t.getFeaturesDone();
            }
            // Team totals are used only when they sum above zero. Otherwise features at 100% or
            // more are counted, and the result is 0 when neither source yields anything.
            if (sum > 0) {
                LOGGER.debug("Scope delivered derived from team stats: {}", sum);
                return sum;
            }
        }
        if (stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty()) {
            int count = 0;
            for (Map<String, Object> cap : stats.getCapabilityOutcomesData()) {
                Object featuresObj = cap.get("features");
                if (!(featuresObj instanceof List)) continue;
                for (Object f : (List<?>) featuresObj) {
                    if (!(f instanceof Map)) continue;
                    Object comp = ((Map<?, ?>) f).get("completion_percentage");
                    if (comp instanceof Number && ((Number) comp).intValue() >= 100) count++;
                }
            }
            if (count > 0) {
                LOGGER.debug("Scope delivered derived from capability outcomes: {}", count);
                return count;
            }
        }
        return 0;
    }

    /**
     * Normalize a raw list of directive objects from LLM/safe JSON into List<Map<String,Object>> with action, why, outcome.
     */
    private List<Map<String, Object>> normalizeDirectivesList(List<?> raw) {
        List<Map<String, Object>> result = new ArrayList<>();
        // raw must not be null.
        for (Object item : raw) {
            if (!(item instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) item;
            Object action = m.get("action");
            Object why = m.get("why");
            Object outcome = m.get("outcome");
            // Items without a non-blank action are dropped, and a blank outcome gets the fixed
            // default below.
            if (action == null || action.toString().trim().isEmpty()) continue;
            Map<String, Object> d = new HashMap<>();
            d.put("action", action != null ? action.toString().trim() : "");
            d.put("why", why != null ? why.toString().trim() : "");
            d.put("outcome", outcome != null && !outcome.toString().trim().isEmpty() ? outcome.toString().trim() : "Unlocks: Improved delivery outcomes");
            result.add(d);
        }
        return result;
    }

    /**
     * Synthesize top-3 directives from next_pi_focus text. Why = the sentence itself, outcome = Unlocks: ...
     */
    private List<Map<String, Object>> synthesizeDirectivesFromNextPiFocus(String nextPiFocus) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (nextPiFocus == null || nextPiFocus.trim().isEmpty()) return result;
        String text = nextPiFocus.trim();
        // Split by ". ", strip leading numbering; take first three sentences as actions/why
        String[] parts = text.split("\\.\\s+");
        List<String> sentences = new ArrayList<>();
        for (String p : parts) {
            String s = p.trim();
            // Splitting on ". " leaves list numbering as its own fragment, which this strip turns
            // into an empty string and drops. For example, "1. Fix X. 2. Ship Y" yields the
            // sentences "Fix X" and "Ship Y". A sentence that starts with a number loses that
            // number too.
            if (s.matches("^\\d+\\.?\\s*.*")) s = s.replaceFirst("^\\d+\\.?\\s*", "");
            if (!s.isEmpty()) sentences.add(s);
        }
        // At most three directives are built, one per sentence, in text order.
        for (int i = 0; i < Math.min(3, sentences.size()); i++) {
            String sent = sentences.get(i);
            String action = extractActionFromSentence(sent);
            Map<String, Object> d = new HashMap<>();
            d.put("action", action);
            // The why text is the whole sentence with its period restored, since splitting removes
            // it from all but the last sentence.
            d.put("why", sent + (sent.endsWith(".") ? "" : "."));
            d.put("outcome", extractOutcomeFromSentence(sent));
            result.add(d);
        }
        return result;
    }

    private String extractActionFromSentence(String sent) {
        if (sent == null || sent.isEmpty()) return "Prioritize next PI focus";
        // Cuts the action at the first " to " found after the fifth character, or else at 60
        // characters. For example, "Focus on API stability to unlock partner launches" gives the
        // action "API stability".
        int toIdx = sent.toLowerCase().indexOf(" to ");
        int cut = toIdx > 5 ? toIdx : Math.min(60, sent.length());
        String lower = sent.toLowerCase();
        if (lower.startsWith("focus on ")) return sent.substring(9, Math.min(cut, sent.length())).trim();
        if (lower.startsWith("prioritize ")) return sent.substring(11, Math.min(cut, sent.length())).trim();
        if (lower.startsWith("resolve ") || lower.startsWith("complete ") || lower.startsWith("accelerate ") || lower.startsWith("strengthen ") || lower.startsWith("enforce ")) {
            return sent.substring(0, Math.min(cut, sent.length())).trim();
        }
        return sent.substring(0, Math.min(cut, sent.length())).trim();
    }

    private String extractOutcomeFromSentence(String sent) {
        if (sent == null) return "Unlocks: Next PI value delivery";
        // Phrases are tried in the order unlock, improve, reduce, not by their position in the
        // sentence. The added offset is the phrase length, so the example above gives "Unlocks:
        // partner launches".
        int toUnlock = sent.toLowerCase().indexOf(" to unlock ");
        if (toUnlock >= 0) {
            String rest = sent.substring(toUnlock + 11).trim();
            int end = rest.indexOf(". ");
            if (end > 0) rest = rest.substring(0, end);
            return "Unlocks: " + (rest.isEmpty() ? "Value delivery" : rest);
        }
        int toImprove = sent.toLowerCase().indexOf(" to improve ");
        if (toImprove >= 0) {
            String rest = sent.substring(toImprove + 12).trim();
            int end = rest.indexOf(". ");
            if (end > 0) rest = rest.substring(0, end);
            return "Unlocks: " + (rest.isEmpty() ? "Improved outcomes" : rest);
        }
        int toReduce = sent.toLowerCase().indexOf(" to reduce ");
        if (toReduce >= 0) {
            String rest = sent.substring(toReduce + 11).trim();
            int end = rest.indexOf(". ");
            if (end > 0) rest = rest.substring(0, end);
            return "Unlocks: " + (rest.isEmpty() ? "Reduced friction" : rest);
        }
        return "Unlocks: Next PI value delivery";
    }

    /**
     * Build capability outcomes for LLM-generated feature groups (feature_theme_groups).
     * Single-level grouping: feature_id -> feature details for LLM-generated themes.
     */
    private List<Map<String, Object>> buildCapabilityOutcomesFromFeatureThemeGroups(
            PIBoardStatsDTO stats,
            List<Map<String, Object>> featureThemeGroups) {

        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> ungrouped = stats.getUngroupedFeatureDataList();
        if (ungrouped == null || ungrouped.isEmpty() || featureThemeGroups == null || featureThemeGroups.isEmpty()) {
            return result;
        }

        Map<String, Map<String, Object>> featureById = new HashMap<>();
        for (Map<String, Object> fd : ungrouped) {
            Object idObj = fd.get("feature_id");
            // Ids are matched by their toString form, so the number 42 and the string "42" match,
            // but a Double 42.0 becomes "42.0" and does not. If a feature_id repeats, the last
            // entry is kept.
            if (idObj != null) featureById.put(idObj.toString(), new HashMap<>(fd));
        }

        LOGGER.debug("[Capability Outcomes] Building from feature_theme_groups: ungrouped features={}, LLM groups={}",
            featureById.size(), featureThemeGroups.size());
        List<String> themeNames = new ArrayList<>();
        int totalMatched = 0;
        int totalRequested = 0;

        for (Map<String, Object> group : featureThemeGroups) {
            String theme = group.get("theme") != null ? group.get("theme").toString().trim() : null;
            if (theme == null || theme.isEmpty()) theme = "Other";
            // Skipped groups still appear in the logged theme list.
            themeNames.add(theme);

            Object idsObj = group.get("feature_ids");
            List<String> featureIds = new ArrayList<>();
            if (idsObj instanceof List) {
                for (Object o : (List<?>) idsObj) {
                    if (o != null) featureIds.add(o.toString());
                }
            }
            totalRequested += featureIds.size();

            List<Map<String, Object>> capabilityFeatures = new ArrayList<>();
            for (String fid : featureIds) {
                Map<String, Object> fd = featureById.get(fid);
                if (fd != null) {
                    // The same copied map is added each time its id is listed. An id named in two
                    // groups, or twice in one, is therefore shared between cards and counted in
                    // each.
                    capabilityFeatures.add(fd);
                    totalMatched++;
                } else {
                    LOGGER.debug("[Capability Outcomes] feature_id not found in ungrouped list: {}", fid);
                }
            }
            if (capabilityFeatures.isEmpty()) {
                LOGGER.warn("[Capability Outcomes] LLM theme \"{}\" has no matching feature_ids (requested ids: {}); skipping group",
                    theme, featureIds);
                continue;
            }

            int featuresCount = capabilityFeatures.size();
            int storiesCount = 0;
            int totalCompletion = 0;
            int featuresWithCompletion = 0;
            int totalOpenStories = 0;
            double totalOpenStoryPoints = 0.0;
            int openFeaturesCount = 0;
            Set<String> teamNamesSet = new HashSet<>();

            for (Map<String, Object> fd : capabilityFeatures) {
                Object storiesTotalObj = fd.get("stories_total");
                if (storiesTotalObj instanceof Number) {
                    storiesCount += ((Number) storiesTotalObj).intValue();
                }
                Object completionObj = fd.get("completion_percentage");
                if (completionObj instanceof Number) {
                    int c = ((Number) completionObj).intValue();
                    totalCompletion += c;
                    featuresWithCompletion++;
                    // Any value other than exactly 100 counts as open, including values above 100.
                    if (c != 100) openFeaturesCount++;
                }
                Object storiesOpenObj = fd.get("stories_open");
                if (storiesOpenObj instanceof Number) {
                    totalOpenStories += ((Number) storiesOpenObj).intValue();
                }
                Object openSpObj = fd.get("open_storyPoints");
                if (openSpObj instanceof Number) {
                    totalOpenStoryPoints += ((Number) openSpObj).doubleValue();
                }
                Object teamObj = fd.get("team");
                if (teamObj != null) {
                    String tn = teamObj.toString();
                    if (tn != null && !tn.isEmpty()) teamNamesSet.add(tn);
                }
            }

            // Averages only features with a numeric completion, so 100, 50 and 75 give 75.
            // Features without one count neither here nor as open.
            int completionPercentage = featuresWithCompletion > 0
                ? (int) Math.round((double) totalCompletion / featuresWithCompletion)
                : 0;
            // Lower-cases the theme, collapses each run of other characters to one hyphen and
            // trims hyphens at the ends, so "Payments & Billing!" gives
            // "llm-group-payments-billing". Themes that reduce to the same text get the same id.
            String capabilityId = "llm-group-" + theme.toLowerCase()
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-|-$", "");

            Map<String, Object> capabilityData = new HashMap<>();
            capabilityData.put("capability_id", capabilityId);
            capabilityData.put("capability_title", theme);
            capabilityData.put("features", capabilityFeatures);
            capabilityData.put("featuresCount", featuresCount);
            capabilityData.put("storiesCount", storiesCount);
            capabilityData.put("openStoriesCount", totalOpenStories);
            capabilityData.put("openStoryPoints", totalOpenStoryPoints);
            capabilityData.put("openFeaturesCount", openFeaturesCount);
            // HashSet order is not defined, so team order in both fields is arbitrary.
            capabilityData.put("owningTeams", String.join(", ", teamNamesSet));
            capabilityData.put("owningTeamsList", new ArrayList<>(teamNamesSet));
            capabilityData.put("completion", completionPercentage);
            capabilityData.put("grouped_by_description", Boolean.TRUE);
            Object summaryObj = group.get("summary");
            capabilityData.put("summary", summaryObj != null ? summaryObj.toString() : "");
            Object statusObj = group.get("status");
            capabilityData.put("ai_status", statusObj != null ? statusObj.toString() : "");

            result.add(capabilityData);
        }
        int unmatched = totalRequested - totalMatched;
        LOGGER.debug("[Capability Outcomes] Built {} capability cards from LLM. Themes: {}. feature_ids matched={}/{} (unmatched={})",
            result.size(), themeNames, totalMatched, totalRequested, unmatched);
        if (unmatched > 0) {
            LOGGER.warn("[Capability Outcomes] {} feature_ids from LLM had no match in ungrouped list (possible ID format mismatch)", unmatched);
        }
        return result;
    }
}
