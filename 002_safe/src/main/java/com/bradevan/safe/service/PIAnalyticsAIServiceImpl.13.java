package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * Build team cards data from stats and AI data
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> buildEndOfPiTeamsData(PIBoardStatsDTO stats, Map<String, Object> aiData) {
        List<Map<String, Object>> teams = new ArrayList<>();

        // Build team color map from teamsHealthData
        Map<String, String> teamColorMap = new HashMap<>();
        // Entries without a name or with an empty color are skipped. If a name repeats, the later
        // entry's color replaces the earlier one.
        if (stats.getTeamsHealthData() != null) {
            for (TeamsHealthDataDTO thd : stats.getTeamsHealthData()) {
                if (thd.getName() != null && thd.getColor() != null && !thd.getColor().isEmpty()) {
                    teamColorMap.put(thd.getName(), thd.getColor());
                }
            }
        }

        // Use teamState data - same source as summary cards
        if (stats.getTeamState() != null) {
            Object teamsObj = stats.getTeamState().get("teams");
            if (teamsObj instanceof List) {
                // The cast checks only that this is a List. Each element is assumed to be a Map,
                // and a non-Map element fails when the loop reads it.
                List<Map<String, Object>> teamStateTeams = (List<Map<String, Object>>) teamsObj;
                LOGGER.debug("Using teamState data for team cards ({} teams) - same source as summary cards",
                           teamStateTeams.size());
                
                for (Map<String, Object> teamStateData : teamStateTeams) {
                    Map<String, Object> team = new HashMap<>();
                    
                    // Extract data from teamState (same structure as summary cards)
                    team.put("name", teamStateData.get("team_name"));
                    team.put("delivery_pct", teamStateData.get("delivery_percentage"));
                    team.put("status", teamStateData.get("status"));
                    team.put("committed_points", teamStateData.get("committed_points"));
                    team.put("delivered_points", teamStateData.get("delivered_points"));
                    
                    // Calculate spillover percentage from spillover_count relative to committed points
                    Object spilloverCountObj = teamStateData.get("spillover_count");
                    Object committedPointsObj = teamStateData.get("committed_points");
                    if (spilloverCountObj != null && committedPointsObj != null) {
                        // Both values must be Numbers when present; the casts are not
                        // type-checked.
                        double spilloverCount = ((Number) spilloverCountObj).doubleValue();
                        double committedPoints = ((Number) committedPointsObj).doubleValue();
                        // The guard keeps a zero or negative committed value from dividing into
                        // NaN or Infinity. Example: spillover_count 3, committed_points 20 gives 3
                        // / 20 * 100 = 15.
                        long spilloverPct = committedPoints > 0
                                ? Math.round((spilloverCount / committedPoints) * 100)
                                : 0;
                        team.put("spillover_pct", spilloverPct);
                    } else {
                        // 0L keeps spillover_pct a Long on every path, matching
                        // Math.round(double).
                        team.put("spillover_pct", 0L);
                    }
                    
                    // Use story-based spillover metrics if available
                    if (teamStateData.containsKey("spillover_story_pct")) {
                        team.put("spillover_story_pct", teamStateData.get("spillover_story_pct"));
                        team.put("spillover_story_count", teamStateData.get("spillover_story_count"));
                        team.put("committed_story_count", teamStateData.get("committed_story_count"));
                        team.put("total_story_count", teamStateData.get("total_story_count"));
                    }
                    
                    // Extract summary from AI data if available, otherwise use teamState data
                    String aiSummary = extractTeamFieldFromAI(aiData, (String) teamStateData.get("team_name"), "summary");
                    if (aiSummary != null) {
                        team.put("summary", aiSummary);
                    } else {
                        // NO AI - Generate summary from teamState data
                        String teamName = (String) teamStateData.get("team_name");
                        Object deliveryPctObj = teamStateData.get("delivery_percentage");
                        Object deliveredPtsObj = teamStateData.get("delivered_points");
                        Object committedPtsObj = teamStateData.get("committed_points");
                        
                        // intValue truncates, so 87.9 prints as 87%. Points keep one decimal in
                        // the text, e.g. "40.0 story points committed".
                        int deliveryPct = deliveryPctObj != null ? ((Number) deliveryPctObj).intValue() : 0;
                        double deliveredPts = deliveredPtsObj != null ? ((Number) deliveredPtsObj).doubleValue() : 0;
                        double committedPts = committedPtsObj != null ? ((Number) committedPtsObj).doubleValue() : 0;
                        
                        // %% prints a literal percent sign. The text carries HTML markup for the
                        // card.
                        String summary = String.format(
                            "<strong>%s delivered %d%% of committed scope.</strong> %.1f story points committed, %.1f delivered.", 
                            teamName != null ? teamName : "Team", 
                            deliveryPct, 
                            committedPts, 
                            deliveredPts
                        );
                        team.put("summary", summary);
                    }
                    
                    // Extract unplanned absorbed from teamState if available
                    if (teamStateData.containsKey("unplanned_absorbed")) {
                        team.put("unplanned_absorbed", teamStateData.get("unplanned_absorbed"));
                    }
                    if (teamStateData.containsKey("unplanned_absorbed_stories")) {
                        team.put("unplanned_absorbed_stories", teamStateData.get("unplanned_absorbed_stories"));
                    }
                    
                    // Add planned_vs_delivered breakdown if available
                    if (teamStateData.containsKey("planned_vs_delivered")) {
                        Object plannedVsDeliveredObj = teamStateData.get("planned_vs_delivered");
                        if (plannedVsDeliveredObj != null && plannedVsDeliveredObj instanceof Map) {
                            Map<String, Object> plannedVsDelivered = (Map<String, Object>) plannedVsDeliveredObj;
                            team.put("planned_vs_delivered", plannedVsDelivered);
                            
                            // Calculate delivery percentage for status bar
                            Object spObj = plannedVsDelivered.get("stories_planned");
                            Object sdObj = plannedVsDelivered.get("stories_delivered");
                            // Missing or non-numeric counts become 0, which leads to a
                            // delivery_pct_by_status of 0.
                            int storiesPlannedForPct = spObj instanceof Number ? ((Number) spObj).intValue() : 0;
                            int storiesDeliveredForPct = sdObj instanceof Number ? ((Number) sdObj).intValue() : 0;
                            // Story-count based percentage, rounded half up. Example: 7 delivered
                            // of 9 planned gives 77.78, stored as 78. With zero planned it stores
                            // 0.
                            long deliveryPctByStatus = storiesPlannedForPct > 0 
                                ? Math.round((double) storiesDeliveredForPct / storiesPlannedForPct * 100.0) 
                                : 0;
                            team.put("delivery_pct_by_status", deliveryPctByStatus);
                        }
                    }
                    
                    // Add progress_by_status if available
                    if (teamStateData.containsKey("progress_by_status")) {
                        Object progressByStatusObj = teamStateData.get("progress_by_status");
                        if (progressByStatusObj != null && progressByStatusObj instanceof Map) {
                            team.put("progress_by_status", progressByStatusObj);
                        }
                    }
                    
                    // Extract progress_by_status_summary from AI data if available
                    String aiProgressByStatusSummary = extractTeamFieldFromAI(aiData, (String) teamStateData.get("team_name"), "progress_by_status_summary");
                    if (aiProgressByStatusSummary != null) {
                        team.put("progress_by_status_summary", aiProgressByStatusSummary);
                    } else if (teamStateData.get("progress_by_status_summary") != null) {
                        // Fallback to teamState data if AI doesn't have it
                        team.put("progress_by_status_summary", teamStateData.get("progress_by_status_summary"));
                    }
                    
                    // Add scope_change if available
                    if (teamStateData.containsKey("scope_change")) {
                        Object scopeChangeObj = teamStateData.get("scope_change");
                        if (scopeChangeObj != null && scopeChangeObj instanceof Map) {
                            Map<String, Object> scopeChange = (Map<String, Object>) scopeChangeObj;
                            team.put("scope_change", scopeChange);
                        }
                    }
                    
                    // Add capacity_vs_load if available
                    if (teamStateData.containsKey("capacity_vs_load")) {
                        Object capacityVsLoadObj = teamStateData.get("capacity_vs_load");
                        if (capacityVsLoadObj != null && capacityVsLoadObj instanceof Map) {
                            Map<String, Object> capacityVsLoad = (Map<String, Object>) capacityVsLoadObj;
                            team.put("capacity_vs_load", capacityVsLoad);
                        }
                    }
                    
                    // Add risk_impact if available
                    if (teamStateData.containsKey("risk_impact")) {
                        Object riskImpactObj = teamStateData.get("risk_impact");
                        if (riskImpactObj != null && riskImpactObj instanceof List) {
                            List<Map<String, Object>> riskImpact = (List<Map<String, Object>>) riskImpactObj;
                            team.put("risk_impact", riskImpact);
                        }
                    }
                    
                    // Add outcome_alignment if available
                    if (teamStateData.containsKey("outcome_alignment")) {
                        Object outcomeAlignmentObj = teamStateData.get("outcome_alignment");
                        if (outcomeAlignmentObj != null && outcomeAlignmentObj instanceof List) {
                            List<Map<String, Object>> outcomeAlignment = (List<Map<String, Object>>) outcomeAlignmentObj;
                            team.put("outcome_alignment", outcomeAlignment);
                        }
                    }
                    
                    // Add outcome_alignment_summary if available
                    if (teamStateData.containsKey("outcome_alignment_summary")) {
                        Object outcomeAlignmentSummaryObj = teamStateData.get("outcome_alignment_summary");
                        if (outcomeAlignmentSummaryObj != null && outcomeAlignmentSummaryObj instanceof Map) {
                            Map<String, Object> outcomeAlignmentSummary = (Map<String, Object>) outcomeAlignmentSummaryObj;
                            team.put("outcome_alignment_summary", outcomeAlignmentSummary);
                        }
                    }
                    
                    // Add dependency_direction if available
                    if (teamStateData.containsKey("dependency_direction")) {
                        Object dependencyDirectionObj = teamStateData.get("dependency_direction");
                        if (dependencyDirectionObj != null && dependencyDirectionObj instanceof Map) {
                            Map<String, Object> dependencyDirection = (Map<String, Object>) dependencyDirectionObj;
                            team.put("dependency_direction", dependencyDirection);
                        }
                    }
                    
                    // Add feature_completion_ratio if available
                    if (teamStateData.containsKey("feature_completion_ratio")) {
                        Object featureCompletionRatioObj = teamStateData.get("feature_completion_ratio");
                        if (featureCompletionRatioObj != null && featureCompletionRatioObj instanceof List) {
                            List<Map<String, Object>> featureCompletionRatio = (List<Map<String, Object>>) featureCompletionRatioObj;
                            team.put("feature_completion_ratio", featureCompletionRatio);
                        }
                    }
                    
                    // Add feature_completion_ratio_summary if available
                    if (teamStateData.containsKey("feature_completion_ratio_summary")) {
                        Object featureCompletionRatioSummaryObj = teamStateData.get("feature_completion_ratio_summary");
                        if (featureCompletionRatioSummaryObj != null && featureCompletionRatioSummaryObj instanceof Map) {
                            Map<String, Object> featureCompletionRatioSummary = (Map<String, Object>) featureCompletionRatioSummaryObj;
                            team.put("feature_completion_ratio_summary", featureCompletionRatioSummary);
                        }
                    }
                    
                    // Add milestone_adherence if available
                    if (teamStateData.containsKey("milestone_adherence")) {
                        Object milestoneAdherenceObj = teamStateData.get("milestone_adherence");
                        if (milestoneAdherenceObj != null && milestoneAdherenceObj instanceof List) {
                            List<Map<String, Object>> milestoneAdherence = (List<Map<String, Object>>) milestoneAdherenceObj;
                            team.put("milestone_adherence", milestoneAdherence);
                        }
                    }
                    
                    // Add milestone_adherence_summary if available
                    if (teamStateData.containsKey("milestone_adherence_summary")) {
                        Object milestoneAdherenceSummaryObj = teamStateData.get("milestone_adherence_summary");
                        if (milestoneAdherenceSummaryObj != null && milestoneAdherenceSummaryObj instanceof Map) {
                            Map<String, Object> milestoneAdherenceSummary = (Map<String, Object>) milestoneAdherenceSummaryObj;
                            team.put("milestone_adherence_summary", milestoneAdherenceSummary);
                        }
                    }
                    
                    // Add confidence_vote_change if available
                    if (teamStateData.containsKey("confidence_vote_change")) {
                        Object confidenceVoteChangeObj = teamStateData.get("confidence_vote_change");
                        if (confidenceVoteChangeObj != null && confidenceVoteChangeObj instanceof Map) {
                            Map<String, Object> confidenceVoteChange = (Map<String, Object>) confidenceVoteChangeObj;
                            team.put("confidence_vote_change", confidenceVoteChange);
                        }
                    }
                    
                    // Extract next PI focus from AI data if available, otherwise use default
                    String nextPiFocus = extractTeamFieldFromAI(aiData, (String) teamStateData.get("team_name"), "next_pi_focus");
                    // An empty AI value is treated like a missing one and replaced with the
                    // default sentence.
                    if (nextPiFocus == null || nextPiFocus.isEmpty()) {
                        nextPiFocus = "Continue focus on delivery execution and capacity planning.";
                    }
                    team.put("next_pi_focus", nextPiFocus);
                    
                    // Add team color from teamsHealthData
                    String tName = (String) teamStateData.get("team_name");
                    // The color is attached only when the teamState name equals a health-data name
                    // exactly. Otherwise the card has no teamColor key.
                    if (tName != null && teamColorMap.containsKey(tName)) {
                        team.put("teamColor", teamColorMap.get(tName));
                    }
                    
                    teams.add(team);
                }
                
                // Returns whenever teamState holds a "teams" list, even an empty one, so AI
                // team_performance data is never used in that case. If "teams" is missing or not a
                // List, the AI fallback below runs instead.
                return teams;
            }
        }
        
        // Fallback: Use AI-generated team data if teamState is not available
        List<Map<String, Object>> aiTeamsData = null;
        if (aiData != null && aiData.containsKey("team_performance")) {
            Object teamPerf = aiData.get("team_performance");
            if (teamPerf instanceof List) {
                aiTeamsData = (List<Map<String, Object>>) teamPerf;
            }
        }
        
        // An empty AI list falls through, so the result is an empty list.
        if (aiTeamsData != null && !aiTeamsData.isEmpty()) {
            LOGGER.debug("Using AI-generated team performance data ({} teams)", aiTeamsData.size());
            
            for (Map<String, Object> aiTeam : aiTeamsData) {
                // Extract data from AI response
                Map<String, Object> normalizedTeam = normalizeTeamData(aiTeam);
                
                // Add team color from teamsHealthData
                String tName = (String) normalizedTeam.get("name");
                if (tName != null && teamColorMap.containsKey(tName)) {
                    normalizedTeam.put("teamColor", teamColorMap.get(tName));
                }
                
                teams.add(normalizedTeam);
            }
            
            return teams;
        }
        
        // If AI data is not available, leave empty - no hardcoded data

        return teams;
    }
    
    /**
     * Extract a specific field from AI team_performance data for a given team name
     */
    @SuppressWarnings("unchecked")
    private String extractTeamFieldFromAI(Map<String, Object> aiData, String teamName, String fieldName) {
        // Any null argument means no lookup is done, and the caller falls back to its default.
        if (aiData == null || teamName == null || fieldName == null) {
            return null;
        }
        
        if (aiData.containsKey("team_performance")) {
            Object teamPerfObj = aiData.get("team_performance");
            if (teamPerfObj instanceof List) {
                List<Map<String, Object>> teamPerformance = (List<Map<String, Object>>) teamPerfObj;
                for (Map<String, Object> teamData : teamPerformance) {
                    String aiTeamName = (String) teamData.get("name");
                    // Names must match exactly, case included, and the first matching entry wins.
                    // A present key with a null value still returns null, so the caller uses its
                    // fallback.
                    if (teamName.equals(aiTeamName) && teamData.containsKey(fieldName)) {
                        Object fieldValue = teamData.get(fieldName);
                        // Non-String values are turned into text with toString, so maps or numbers
                        // come back in their toString form.
                        return fieldValue != null ? fieldValue.toString() : null;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Extracts summary field from signal object.
     * 
     * The direct summary field is used when present; otherwise signalField.summary is returned.
     * A non-Map signal value is returned as-is.
     * 
     * @param aiData The AI data map
     * @param summaryFieldName The direct summary field name
     * @param signalFieldName The field name of the AI signal object
     * @return The summary object, or null if not found
     */
    @SuppressWarnings("unchecked")
    private Object extractSummaryFromSignal(Map<String, Object> aiData, String summaryFieldName, String signalFieldName) {
        if (aiData == null) {
            return null;
        }
        
        // First try the direct summary field
        Object directSummary = aiData.get(summaryFieldName);
        // The direct field wins whenever it is non-null, even if it is an empty string. The signal
        // object is then never read.
        if (directSummary != null) {
            LOGGER.debug("Using direct summary field: {}", summaryFieldName);
            return directSummary;
        }
        
        // Extract from signal object: signalField.summary → summaryField
        Object signalObject = aiData.get(signalFieldName);
        if (signalObject instanceof Map) {
            Map<String, Object> signalMap = (Map<String, Object>) signalObject;
            Object summary = signalMap.get("summary");
            if (summary != null) {
                LOGGER.debug("Extracted summary from signal object: {} -> {}", signalFieldName, summary.getClass().getSimpleName());
                return summary;
            } else {
                LOGGER.warn("Signal object {} exists but has no 'summary' field", signalFieldName);
            }
        } else if (signalObject != null) {
            // A non-Map signal value, such as a plain string, is returned unchanged as the
            // summary.
            LOGGER.warn("Signal field {} is not a Map (type: {}), returning as-is", 
                       signalFieldName, signalObject.getClass().getSimpleName());
            return signalObject;
        }
        
        LOGGER.debug("No summary found for {} or {}", summaryFieldName, signalFieldName);
        return null;
    }
    

    /**
     * Normalize split/continuation field names into standard template field names
     * ("_continued", "_contined", or numeric-suffixed keys).
     */
    private void applyEndOfPiSplitFieldNormalization(Map<String, Object> aiData) {
        // A null or empty map is left as is, with no merging.
        if (aiData == null || aiData.isEmpty()) {
            return;
        }

        // For each base key, the _continued forms are merged before the numeric-suffix pass runs.
        // "executive_summary_contined" is folded in too, so both spellings end up in
        // executive_summary.
        mergeHtmlContinuationFragments(aiData, "executive_summary", "executive_summary_continued");
        mergeHtmlContinuationFragments(aiData, "executive_summary", "executive_summary_contined");
        mergeNumericSuffixHtmlFragments(aiData, "executive_summary");
        mergeHtmlContinuationFragments(aiData, "team_summary", "team_summary_continued");
        mergeNumericSuffixHtmlFragments(aiData, "team_summary");
        mergeHtmlContinuationFragments(aiData, "scope_summary", "scope_summary_continued");
        mergeNumericSuffixHtmlFragments(aiData, "scope_summary");
        mergeHtmlContinuationFragments(aiData, "value_summary", "value_summary_continued");
        mergeNumericSuffixHtmlFragments(aiData, "value_summary");
        mergeHtmlContinuationFragments(aiData, "pressure_summary", "pressure_summary_continued");
        mergeNumericSuffixHtmlFragments(aiData, "pressure_summary");
        mergeHtmlContinuationFragments(aiData, "escalations_summary", "escalations_summary_continued");
        mergeNumericSuffixHtmlFragments(aiData, "escalations_summary");
    }

    /**
     * Appends one or more continuation keys (e.g. {@code executive_summary_continued}, {@code executive_summary_continued_2})
     * onto a base HTML summary key. Coalesces JsonNode / String (incl. char-array lists) / Map wrappers.
     * Continuation keys are always removed, also when their value is missing or empty.
     */
    private void mergeHtmlContinuationFragments(Map<String, Object> aiData, String baseKey, String continuationPrefix) {
        List<String> fragKeys = new ArrayList<>();
        // Matching keys are collected first and removed in a later loop, because removing entries
        // while iterating keySet would throw ConcurrentModificationException.
        for (String k : aiData.keySet()) {
            if (isHtmlContinuationKey(k, continuationPrefix)) {
                fragKeys.add(k);
            }
        }
        if (fragKeys.isEmpty()) {
            return;
        }
        // Keys equal to the prefix sort first (rank 1), then underscore- or digit-suffixed numbers
        // by value, then every other suffix at rank 1000, with ties broken alphabetically.
        // Example: _continued, _continued_2, _continued_10, _continued_x ranks as 1, 2, 10, 1000.
        fragKeys.sort(Comparator.<String>comparingInt(k -> continuationFragmentOrder(k, continuationPrefix))
                .thenComparing(k -> k));

        StringBuilder merged = new StringBuilder();
        Object baseVal = aiData.get(baseKey);
        if (baseVal != null) {
            String s = coalesceAiHtmlFragmentToString(baseVal);
            if (!s.isEmpty()) {
                merged.append(s);
            }
        }
        // Count non-empty continuation fragments for the log message
        int nonEmptyFragments = 0;
        // Every continuation key is removed, even when its value coalesces to nothing. Merging the
        // same map twice therefore does not append the fragments again.
        for (String fk : fragKeys) {
            Object part = aiData.get(fk);
            String s = coalesceAiHtmlFragmentToString(part);
            if (!s.isEmpty()) {
                // A newline goes only between non-empty pieces, so an empty base gives no leading
                // separator.
                if (merged.length() > 0) {
                    merged.append('\n');
                }
                merged.append(s);
                nonEmptyFragments++;
            }
            // Always remove the continuation key
            aiData.remove(fk);
        }
        // The base key is overwritten only when there is text. A non-String base, such as a Map,
        // is replaced by its coalesced string. If nothing is left, the base value is not touched.
        if (merged.length() > 0) {
            aiData.put(baseKey, merged.toString());
            LOGGER.debug("Merged {} continuation key(s) into {} ({} non-empty fragment(s))",
                    fragKeys.size(), baseKey, nonEmptyFragments);
        } else if (!fragKeys.isEmpty()) {
            LOGGER.debug("Removed {} orphan continuation key(s) for {} (no text after coalesce)", fragKeys.size(), baseKey);
        }
    }

    /**
     * Decides whether a key is a continuation of the prefix. It accepts the prefix itself, the
     * prefix followed by "_", or the prefix followed by a digit.
     */
    private static boolean isHtmlContinuationKey(String key, String prefix) {
        if (key == null || prefix == null) {
            return false;
        }
        if (!key.startsWith(prefix)) {
            return false;
        }
        if (key.equals(prefix)) {
            return true;
        }
        if (key.startsWith(prefix + "_")) {
            return true;
        }
        // A digit straight after the prefix also counts. With prefix "team_summary_continued",
        // "team_summary_continued3" matches, but "team_summary_continuedness" does not.
        return key.length() > prefix.length() && Character.isDigit(key.charAt(prefix.length()));
    }

    /**
     * Gives the sort rank of a continuation key. The bare prefix is 1, a numeric suffix is its own
     * value, and anything else is 1000.
     */
    private static int continuationFragmentOrder(String key, String prefix) {
        if (key.equals(prefix)) {
            return 1;
        }
        String underscoreNum = prefix + "_";
        if (key.startsWith(underscoreNum)) {
            String tail = key.substring(underscoreNum.length());
            // The regex allows only digits, but parseInt can still overflow. For example,
            // "_99999999999" falls back to rank 1000 instead of throwing.
            if (tail.matches("\\d+")) {
                try {
                    return Integer.parseInt(tail);
                } catch (NumberFormatException ignored) {
                    return 1000;
                }
            }
            return 1000;
        }
        if (key.length() > prefix.length()) {
            String tail = key.substring(prefix.length());
            if (tail.matches("\\d+")) {
                try {
                    return Integer.parseInt(tail);
                } catch (NumberFormatException ignored) {
                    return 1000;
                }
            }
        }
        return 1000;
    }

    /** Coalesce a continuation fragment value into a single chunk of HTML/text. */
    private static String coalesceAiHtmlFragmentToString(Object part) {
        if (part == null) {
            return "";
        }
        if (part instanceof JsonNode) {
            return coalesceJsonNodeToString((JsonNode) part);
        }
        if (part instanceof String) {
            // Trimming makes whitespace-only strings empty, so they are skipped as fragments.
            return ((String) part).trim();
        }
        if (part instanceof List) {
            List<?> list = (List<?>) part;
            if (shouldJoinListFragmentCompact(list)) {
                return coalesceListFragmentCompact(list);
            }
            StringBuilder sb = new StringBuilder();
            for (Object o : list) {
                // Each element is coalesced on its own, so nested lists and maps are flattened
                // with newlines between non-empty parts.
                String s = coalesceAiHtmlFragmentToString(o);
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
        if (part instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) part;
            // Keys are tried in this order, and the first one that yields non-empty text wins. For
            // example, "html" is used over "text" when both are filled.
            String[] preferredKeys = {"html", "content", "text", "body", "value", "paragraphs"};
            for (String k : preferredKeys) {
                Object v = m.get(k);
                if (v != null) {
                    String s = coalesceAiHtmlFragmentToString(v);
                    if (!s.isEmpty()) {
                        return s;
                    }
                }
            }
            // Used only when no preferred key gives text.
            String joined = coalesceMapFragmentFallback(m);
            if (!joined.isEmpty()) {
                return joined;
            }
            return "";
        }
        // Any other type, such as a number or boolean, becomes its trimmed String.valueOf text.
        return String.valueOf(part).trim();
    }


    /**
     * If a list of at least four elements holds only length-1 string chunks or numeric code points,
     * join it without separators.
     */
    private static boolean shouldJoinListFragmentCompact(List<?> list) {
        // Under four elements, a list like ["a","b"] is joined with newlines instead. Mixed lists,
        // or any string longer than one char, also take the newline path.
        if (list == null || list.size() < 4) {
            return false;
        }
        for (Object o : list) {
            if (o instanceof Number) {
                continue;
            }
            if (o instanceof String) {
                if (((String) o).length() > 1) {
                    return false;
                }
                continue;
            }
            return false;
        }
        return true;
    }

    private static String coalesceListFragmentCompact(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (o instanceof Number) {
                // One number outside the code point range makes the whole compact join return
                // empty, not a partial string. The fragment is then dropped by the caller.
                if (!appendUnicodeCodePoint(sb, ((Number) o).longValue())) {
                    return "";
                }
                continue;
            }
            if (o instanceof String) {
                sb.append((String) o);
                continue;
            }
            sb.append(coalesceAiHtmlFragmentToString(o));
        }
        return sb.toString().trim();
    }

    /**
     * Appends a Unicode code point as one or two char units. Returns false if the value is outside 0..0x10FFFF.
     */
    private static boolean appendUnicodeCodePoint(StringBuilder sb, long lv) {
        if (lv < 0 || lv > 0x10_FFFFL) {
            return false;
        }
        int cp = (int) lv;
        // Values up to 0xFFFF fit in one char. Higher ones become a surrogate pair, e.g. 0x1F600
        // gives two chars. Values in 0xD800–0xDFFF are appended as lone chars.
        if (cp <= 0xFFFF) {
            sb.append((char) cp);
        } else {
            sb.append(Character.toChars(cp));
        }
        return true;
    }

}
