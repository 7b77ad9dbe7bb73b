package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.thymeleaf.context.Context;

/**
 * Implementation of PIAnalyticsAIService
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    /**
     * One mapper with default settings is shared by all parsing calls on this instance.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Populates the Thymeleaf context for HTML report generation.
     * Formats all data for use in templates.
     *
     * @param context Thymeleaf context
     * @param stats Platform stats data
     * @param aiData Parsed AI response
     */
    private void populatePIPlanningReportContext(
            Context context,
            PIBoardStatsDTO stats,
            Map<String, Object> aiData,
            String templateFormat,
            String companyId,
            String companyName,
            String dateStr) throws Exception {
        
        // Extract and format stats
        // Planning health score: prefer from AI data, fallback to stats
        double healthScore = 0.0;
        // The AI value wins. A numeric string such as "72.5" is parsed, and text that cannot be
        // parsed is logged and leaves 0.0.
        if (aiData.containsKey("planning_health_score")) {
            Object aiHealthScore = aiData.get("planning_health_score");
            if (aiHealthScore instanceof Number) {
                healthScore = ((Number) aiHealthScore).doubleValue();
            } else {
                try {
                    healthScore = Double.parseDouble(String.valueOf(aiHealthScore));
                } catch (NumberFormatException e) {
                    LOGGER.warn("Could not parse planning_health_score: {}", aiHealthScore);
                }
            }
        }
        
        // Fall back to stats if AI data doesn't have it
        if (healthScore == 0.0 && stats.getPlanningHealthScoreData() != null) {
            healthScore = stats.getPlanningHealthScoreData().getScore();
        }
        
        // One decimal place, so 72.46 is shown as "72.5".
        String healthScoreStr = String.format("%.1f", healthScore);
        
        // Get high risks count
        int highRisks = 0;
        // When risk data with a level map is present, a missing "high" key yields 0.
        // getHighPriorityRisks is used only when that data or its map is null.
        if (stats.getRisksData() != null && stats.getRisksData().getByLevel() != null) {
            highRisks = (Integer) stats.getRisksData().getByLevel().getOrDefault("high", 0);
        } else {
            highRisks = stats.getHighPriorityRisks();
        }
        
        context.setVariable("healthScore", healthScore);
        context.setVariable("healthScoreStr", healthScoreStr);
        context.setVariable("highRisks", highRisks);

        // PI Overview (dates, company, formatted fields)
        context.setVariable("piOverview", buildPiOverview(stats, companyId, companyName, dateStr));

        // Objectives Overview
        List<Map<String, Object>> objectivesOverview = buildObjectivesOverview(stats);
        context.setVariable("objectivesOverview", objectivesOverview);
        
        int totalObjectives = objectivesOverview.size();
        int hasDependenciesCount = 0;
        int zeroBvObjectives = 0;
        int unlinkedObjectives = 0;
        java.util.Map<String, Integer> teamCountMap = new java.util.HashMap<>();
        // Each entry must hold a non-null Boolean for hasDependencies and isUnlinked and a
        // non-null Integer for bvPlanned when those keys are present, or unboxing fails.
        for (Map<String, Object> obj : objectivesOverview) {
            if ((Boolean) obj.getOrDefault("hasDependencies", false)) hasDependenciesCount++;
            if (((Integer) obj.getOrDefault("bvPlanned", 0)) == 0) zeroBvObjectives++;
            if ((Boolean) obj.getOrDefault("isUnlinked", false)) unlinkedObjectives++;
            String team = (String) obj.getOrDefault("team", "");
            // Objectives without a team name are left out of both team counts.
            if (team != null && !team.isEmpty()) {
                teamCountMap.put(team, teamCountMap.getOrDefault(team, 0) + 1);
            }
        }
        // These count teams, not objectives. For objectives on teams A, A and B, teamObjectives is
        // 1 (B) and crossTeam is 1 (A).
        int teamObjsCount = 0;
        int crossTeamCount = 0;
        for (Integer count : teamCountMap.values()) {
            if (count == 1) teamObjsCount++;
            else if (count > 1) crossTeamCount++;
        }

        java.util.Map<String, Object> objectivesSummary =
                new java.util.HashMap<>();

        objectivesSummary.put("total", totalObjectives);
        objectivesSummary.put("hasDependencies", hasDependenciesCount);
        objectivesSummary.put("zeroBv", zeroBvObjectives);
        objectivesSummary.put("unlinked", unlinkedObjectives);
        objectivesSummary.put("teamObjectives", teamObjsCount);
        objectivesSummary.put("crossTeam", crossTeamCount);
        context.setVariable("objectivesSummary", objectivesSummary);

        // Dependencies Data (structured)
        context.setVariable("dependencies", buildDependenciesData(stats));

        // Risks Data (DTO)
        context.setVariable("risks", buildRisksDataDTO(stats));
        
        // Teams Data
        context.setVariable("teams", buildTeamsData(stats));

        // Planning Health Score Breakdown
        context.setVariable("planningHealthScore", buildPlanningHealthScore(stats));

        // Confidence Data
        context.setVariable("confidenceData", buildConfidenceData(stats));

        // Dependency Impact
        context.setVariable("dependencyImpact", buildDependencyImpact(stats));

        // Average vote
        context.setVariable("avgVote", stats.getAvgVote());

        // AI-generated insights
        context.setVariable("report", aiData);
        context.setVariable("objectivesInsights", extractAIValue(aiData, "objectives_insights", null));
        context.setVariable("portfolioSummary", extractAIValue(aiData, "portfolio_summary", ""));
        context.setVariable("portfolioSummaryByContext", extractPortfolioSummaryByContext(aiData));
        
        // Dependency analysis - split by newlines for better HTML display
        String dependencyAnalysisStr = extractAIValue(aiData, "dependency_analysis", null);
        // Only the executive template gets a split list. For "• A • B\nC" the list is [A, B, C],
        // and empty pieces are dropped. Other formats get an empty list so the variable is always
        // defined.
        if ("executive".equals(templateFormat)) {
            // Split into list items for the executive template
            List<String> dependencyConcerns = new ArrayList<>();
            if (dependencyAnalysisStr != null && !dependencyAnalysisStr.isEmpty()) {
                String[] lines = dependencyAnalysisStr.split("\\r?\\n");
                for (String line : lines) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        // Split on bullet characters if present
                        if (line.contains("•")) {
                            String[] bullets = line.split("•");
                            for (String bullet : bullets) {
                                bullet = bullet.trim();
                                if (!bullet.isEmpty()) {
                                    dependencyConcerns.add(bullet);
                                }
                            }
                        } else {
                            dependencyConcerns.add(line);
                        }
                    }
                }
            }
            context.setVariable("dependencyAnalysisList", dependencyConcerns);
        } else {
            context.setVariable("dependencyAnalysisList", new ArrayList<>());
        }
        
        // The unsplit text is set for every format, including null when the AI response has no
        // dependency_analysis.
        context.setVariable("dependencyAnalysis", dependencyAnalysisStr);
        
        context.setVariable("riskAssessment", extractAIValue(aiData, "risk_assessment", null));
        context.setVariable("teamInsights", extractTeamInsights(aiData));

        // Executive summary fields for executive template
        context.setVariable("executiveSummary", buildExecutiveSummaryData(stats, aiData, healthScore, healthScoreStr, highRisks));

        // Sidebar Cards data
        context.setVariable("sidebarCards", buildSidebarCardsData(stats, healthScore));

        // Health and Planning Quality data
        context.setVariable("healthAndPlanningQuality", buildHealthAndPlanningQualityData(stats, healthScore, healthScoreStr, highRisks));

        // Plan Quality Assessment data
        context.setVariable("planQuality", buildPlanQualityData(stats, aiData));

        // Recommendations data
        context.setVariable("recommendations", buildRecommendationsData(stats, aiData));

        // Milestones Phases data (executive template only)
        if ("executive".equals(templateFormat)) {
            context.setVariable("milestonesPhases", buildMilestonesPhasesData(stats, aiData));
        }

        LOGGER.debug("PI Planning Report context populated successfully (executive: {})", 
                "executive".equals(templateFormat));
    }

    /**
     * Validates that the AI response matches the requested report type.
     * Logs warnings if there's a mismatch.
     * 
     * @param aiData Parsed AI response data
     * @param reportType Requested report type
     */
    private void validateAIResponseForReportType(Map<String, Object> aiData, AIAnalyticsReport.ReportType reportType) throws Exception {
        // Null or empty input is logged and skipped, so the key checks below always see a
        // non-empty map.
        if (aiData == null || aiData.isEmpty()) {
            LOGGER.warn("AI response is empty or null - validation skipped");
            return;
        }

        if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
            // Should have End of PI fields
            boolean hasEndOfPiFields = aiData.containsKey("capability_outcomes") 
                    || aiData.containsKey("feature_theme_groups")
                    || aiData.containsKey("scope_signal")
                    || aiData.containsKey("value_signal")
                    || aiData.containsKey("pressure_signal");
            
            if (!hasEndOfPiFields) {
                LOGGER.warn("End of PI Report requested but AI response appears to be PI Planning format. " +
                        "Available keys: {}", aiData.keySet());
            } else {
                LOGGER.debug("End of PI Report validation passed - found expected fields");
            }
        } else {
            // Should have PI Planning fields
            boolean hasPIPlanningFields = aiData.containsKey("objectives_insights")
                    || aiData.containsKey("dependency_analysis")
                    || aiData.containsKey("risk_assessment")
                    || aiData.containsKey("planning_health_score");
            
            if (!hasPIPlanningFields) {
                LOGGER.warn("PI Planning Report requested but AI response appears to be End of PI format. " +
                        "Available keys: {}", aiData.keySet());
            } else {
                LOGGER.debug("PI Planning Report validation passed - found expected fields");
            }
        }
    }

    /**
     * Thrown when the AI output cannot be consumed strictly as JSON.
     */
    private static final class AiReportJsonParseException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        AiReportJsonParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Parses AI response JSON string to Map.
     *
     * @param aiResponse AI response as JSON string
     * @param reportType Report type (end-of-PI strict parsing only; other types are lenient)
     * @return Parsed Map
     */
    private Map<String, Object> parseAIResponse(String aiResponse, AIAnalyticsReport.ReportType reportType) throws Exception {
        LOGGER.debug("========== PARSING AI RESPONSE ==========");
        Map<String, Object> result = new HashMap<>();

        // For END_OF_INCREMENT_REPORT, every failure path below throws with a user-facing message.
        // Other report types never throw from here; they get a map with an empty
        // executive_summary_brief and sometimes a parse_error.
        final boolean strictEndOfPi = reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT;

        // An empty response is already a failure for strict reports. Lenient reports get an empty
        // map, not the empty executive_summary_brief placeholder used by the other fallbacks.
        if (aiResponse == null || aiResponse.isEmpty()) {
            LOGGER.warn("AI Response is null or empty - returning empty map");
            if (strictEndOfPi) {
                throw new AiReportJsonParseException("The report could not be generated. Please try again.", null);
            }
            return result;
        }

        LOGGER.debug("Original AI Response length: {}", aiResponse.length());

        try {
            // Strip out reasoning/thinking tags
            String cleaned = aiResponse.trim();
            // (?s) lets the pattern span newlines, and the lazy .*? removes each tag pair
            // separately rather than everything between the first opening tag and the last closing
            // tag. Tags are removed before the fence check so a fence after a reasoning block is
            // still seen.
            cleaned = cleaned.replaceAll("(?s)<reasoning>.*?</reasoning>", "");
            cleaned = cleaned.replaceAll("(?s)<thinking>.*?</thinking>", "");
            cleaned = cleaned.replaceAll("(?s)<thought>.*?</thought>", "");
            LOGGER.debug("After removing thinking tags - length: {}", cleaned.length());

            // Remove markdown code blocks if present (```json ... ``` or ``` ... ```)
            if (cleaned.startsWith("```json")) {
                // Seven characters is the length of the ```json opener, and three is the length of
                // a bare fence. The closing fence is stripped whether or not an opening one was
                // found.
                cleaned = cleaned.substring(7).trim();
            } else if (cleaned.startsWith("```")) {
                cleaned = cleaned.substring(3).trim();
            }
            if (cleaned.endsWith("```")) {
                cleaned = cleaned.substring(0, cleaned.length() - 3).trim();
            }

            // Also try to extract JSON object/array from text if there's extra text
            cleaned = cleaned.trim();

            // Check if response is a JSON array of recommendations
            int arrayStart = cleaned.indexOf("[");
            int objectStart = cleaned.indexOf("{");

            // If array appears before object or no object found, try parsing as array
            if (arrayStart >= 0 && (objectStart < 0 || arrayStart < objectStart)) {
                try {
                    // Try to parse as JSON array
                    List<Object> arrayResult = objectMapper.readValue(
                            cleaned.substring(arrayStart),
                            new TypeReference<List<Object>>() {
                            }
                    );
                    if (!arrayResult.isEmpty() && arrayResult.get(0) instanceof Map) {
                        // Store as array in result map under "recommendations"
                        List<Map<String, Object>> recList = new ArrayList<>();
                        for (Object item : arrayResult) {
                            if (item instanceof Map) {
                                recList.add((Map<String, Object>) item);
                            }
                        }
                        result.put("recommendations", recList);
                        LOGGER.debug("Parsed AI response as array of {} recommendation objects", recList.size());
                        return result;
                    }
                } catch (Exception arrayEx) {
                    LOGGER.debug("Failed to parse as array, trying as object: {}", arrayEx.getMessage());
                }
            }

            // Parse as JSON object
            if (objectStart < 0) {
                // Lenient types get only an empty executive_summary_brief, so templates still find
                // that key.
                LOGGER.warn("No JSON object found in AI response, storing as plain text");
                if (strictEndOfPi) {
                    throw new AiReportJsonParseException("The report could not be generated. Please try again.", null);
                }
                result.put("executive_summary_brief", "");
                return result;
            }

            // Find the matching closing brace
            String jsonStr = cleaned.substring(objectStart);
            int braceCount = 0;
            int jsonEnd = -1;
            boolean inString = false;
            boolean escaped = false;

            // Scans for the end of the first top-level object so text after it is dropped.
            // Backslashes and quotes are tracked so that braces inside string values do not count.
            // For {"a":"}"} extra, the brace inside the string is skipped and jsonEnd becomes 9.
            for (int i = 0; i < jsonStr.length(); i++) {
                char c = jsonStr.charAt(i);

                // This check must come before the quote check, so an escaped quote inside a string
                // does not end the string.
                if (escaped) {
                    escaped = false;
                    continue;
                }

                if (c == '\\') {
                    escaped = true;
                    continue;
                }

                if (c == '"') {
                    inString = !inString;
                    continue;
                }

                if (inString) {
                    continue;
                }

                if (c == '{') {
                    braceCount++;
                } else if (c == '}') {
                    braceCount--;
                    if (braceCount == 0) {
                        jsonEnd = i + 1;
                        break;
                    }
                }
            }

            // jsonEnd stays -1 when the braces never balance, which is how a truncated response
            // reaches the repair branch.
            if (jsonEnd > 0) {
                jsonStr = jsonStr.substring(0, jsonEnd);
                Map<String, Object> parsed;
                try {
                    parsed = objectMapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {});
                } catch (JsonProcessingException je) {
                    LOGGER.error("Error parsing AI response as JSON: {}", StringUtils.getTraceString(je));
                    if (strictEndOfPi) {
                        throw new AiReportJsonParseException(
                                "The report could not be generated. Please try again.",
                                je);
                    }
                    // On a lenient parse failure only the placeholder and the Jackson message are
                    // kept. Nothing from the partial object survives.
                    result.put("executive_summary_brief", "");
                    result.put("parse_error", je.getMessage());
                    return result;
                }
                result.putAll(parsed);

                // Log which expected fields are present after parsing
                LOGGER.debug("========== AI JSON PARSING SUCCESSFUL ==========");
                LOGGER.debug("Parsed {} top-level keys", result.size());
                LOGGER.debug("Keys present: {}", result.keySet());

                // Check for key End of PI fields
                LOGGER.debug("End of PI Fields Check:");
                LOGGER.debug("  - executive_headline: {}", result.containsKey("executive_headline") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - executive_summary: {}", result.containsKey("executive_summary") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - scope_summary: {}", result.containsKey("scope_summary") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - scope_signal: {}", result.containsKey("scope_signal") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - value_summary: {}", result.containsKey("value_summary") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - value_signal: {}", result.containsKey("value_signal") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - pressure_summary: {}", result.containsKey("pressure_summary") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - pressure_signal: {}", result.containsKey("pressure_signal") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - escalations_summary: {}", result.containsKey("escalations_summary") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - escalations_signal: {}", result.containsKey("escalations_signal") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - friction_analysis: {}", result.containsKey("friction_analysis") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - capability_outcomes: {}", result.containsKey("capability_outcomes") ? "PRESENT" : "MISSING");
                // feature_theme_groups is the only field whose type is checked here. Any type
                // other than a List is logged as a warning, but the value is still kept.
                Object ftg = result.get("feature_theme_groups");
                if (result.containsKey("feature_theme_groups")) {
                    if (ftg instanceof List<?> fl) {
                        LOGGER.debug("  - feature_theme_groups: PRESENT (list size={})", fl.size());
                    } else {
                        LOGGER.warn("  - feature_theme_groups: PRESENT but not a List (type={})",
                                ftg != null ? ftg.getClass().getSimpleName() : "null");
                    }
                } else {
                    LOGGER.debug("  - feature_theme_groups: MISSING");
                }
                LOGGER.debug("  - value_acceleration: {}", result.containsKey("value_acceleration") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - lessons_learned: {}", result.containsKey("lessons_learned") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - next_pi_focus: {}", result.containsKey("next_pi_focus") ? "PRESENT" : "MISSING");
                LOGGER.debug("  - team_performance: {}", result.containsKey("team_performance") ? "PRESENT" : "MISSING");

                // Validate that we parsed the expected top-level structure, not just any JSON object
                boolean hasRecommendationFields = result.containsKey("action") || result.containsKey("category") || result.containsKey("priority") || result.containsKey("team");
                boolean hasSchemaFields = result.containsKey("planning_health_score")
                        || result.containsKey("executive_summary_brief") || result.containsKey("key_strengths");
                // Recommendation-like keys with none of the schema keys return early, which skips
                // the schema warning below.
                if (hasRecommendationFields && !hasSchemaFields) {
                    LOGGER.warn("Parsed JSON appears to be a single recommendation object, not the full SAFe RTE schema. " +
                            "Expected top-level fields like 'planning_health_score', 'executive_summary_brief', 'key_strengths'. " +
                            "Found keys: {}", result.keySet());
                    // If we only have recommendation fields, wrap the entire object as a recommendation
                    if (!result.containsKey("recommendations")) {
                        List<Map<String, Object>> recList = new ArrayList<>();
                        recList.add(result);
                        result.clear();
                        result.put("recommendations", recList);
                        LOGGER.debug("Wrapped single recommendation object into recommendations array");
                    }
                    return result;
                }

                // Validate that we have at least some expected schema fields
                if (!hasSchemaFields) {
                    LOGGER.warn("Parsed JSON does not contain expected SAFe RTE schema fields. " +
                            "Expected at least one of: 'planning_health_score', 'executive_summary_brief', 'key_strengths'. " +
                            "Found keys: {}", result.keySet());
                }
            } else {
                // JSON might be truncated - try to fix it
                LOGGER.warn("Could not find matching closing brace for JSON object. Response may be truncated.");
                // Only the last 200 characters are logged, so a long truncated response does not
                // flood the debug log.
                LOGGER.debug("JSON string length: {}, Last 200 chars: {}", jsonStr.length(), 
                        jsonStr.length() > 200 ? jsonStr.substring(Math.max(0, jsonStr.length() - 200)) : jsonStr);
                
                // Strict reports fail here before any repair is attempted, so a repaired partial
                // object never reaches an end-of-PI report.
                if (strictEndOfPi) {
                    throw new AiReportJsonParseException("The report could not be generated. Please try again.", null);
                }

                // The repair closes an open string, then all open brackets, then all open braces.
                // If the repaired text still fails to parse, the unrepaired text goes to
                // extractPartialJsonFields. A parse_error placeholder is returned only when that
                // adds nothing.
                String fixedJson = fixTruncatedJson(jsonStr);
                try {
                    Map<String, Object> parsed = objectMapper.readValue(fixedJson, new TypeReference<Map<String, Object>>() {});
                    result.putAll(parsed);
                    LOGGER.debug("Successfully parsed fixed/partial JSON with {} keys: {}", result.size(), result.keySet());
                    return result;
                } catch (Exception e2) {
                    LOGGER.warn("Failed to parse fixed JSON: {}", e2.getMessage());
                    extractPartialJsonFields(jsonStr, result);
                    if (result.isEmpty()) {
                        result.put("executive_summary_brief", "");
                        result.put("parse_error", "Could not parse JSON: " + e2.getMessage());
                        return result;
                    }
                    LOGGER.debug("Extracted {} partial fields from truncated JSON", result.size());
                }
            }
        } catch (AiReportJsonParseException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error parsing AI response as JSON: {}", StringUtils.getTraceString(e));
            if (strictEndOfPi) {
                throw new AiReportJsonParseException(
                        "The report could not be generated. Please try again.",
                        e);
            }
            result.put("executive_summary_brief", "");
            result.put("parse_error", e.getMessage());
        }

        return result;
    }
    
    /**
     * Fixes truncated JSON by adding missing closing braces/brackets.
     * Handles JSON that is cut off mid-structure, mid-string, or mid-array.
     *
     * @param jsonStr Potentially truncated JSON string
     * @return Fixed JSON string
     */
    private String fixTruncatedJson(String jsonStr) throws Exception {
        // For {"a":["x the repair yields {"a":["x"]}: one quote, one bracket and one brace are
        // appended. Counts that go negative append nothing.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return "{}";
        }
        
        // Count open/close braces and brackets, handling strings properly
        // We need to properly track when we're inside a string so brackets inside strings don't count
        StringBuilder fixed = new StringBuilder();
        boolean inString = false;
        boolean escaped = false;
        int braceCount = 0;
        int bracketCount = 0;
        
        // Quote and escape tracking match the scan in parseAIResponse, so brackets inside string
        // values are not counted as open.
        for (int i = 0; i < jsonStr.length(); i++) {
            char c = jsonStr.charAt(i);
            
            // Handle escape sequences
            if (escaped) {
                fixed.append(c);
                escaped = false;
                continue;
            }
            
            if (c == '\\') {
                fixed.append(c);
                escaped = true;
                continue;
            }
            
            // Handle string boundaries
            if (c == '"') {
                inString = !inString;
                fixed.append(c);
                continue;
            }
            
            // If we're in a string, just copy the character (don't count braces/brackets)
            if (inString) {
                fixed.append(c);
                continue;
            }
            
            // We're outside a string, so count braces and brackets
            if (c == '{') {
                braceCount++;
                fixed.append(c);
            } else if (c == '}') {
                braceCount--;
                fixed.append(c);
            } else if (c == '[') {
                bracketCount++;
                fixed.append(c);
            } else if (c == ']') {
                bracketCount--;
                fixed.append(c);
            } else {
                fixed.append(c);
            }
        }
        
        // Close any open string (if we were in the middle of a value)
        if (inString) {
            fixed.append('"');
        }
        
        // Close open brackets
        while (bracketCount > 0) {
            fixed.append(']');
            bracketCount--;
        }
        
        // Close open braces
        while (braceCount > 0) {
            fixed.append('}');
            braceCount--;
        }
        
        return fixed.toString();
    }
}
