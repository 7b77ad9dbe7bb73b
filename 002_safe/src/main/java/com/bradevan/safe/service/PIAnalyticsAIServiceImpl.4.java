package com.bradevan.safe.service;

import com.bradevan.safe.dto.ImpedimentDTO;
import com.bradevan.safe.dto.ImpedimentItemDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds the end-of-PI prompt sections on a shared StringBuilder. Each section starts with a "## "
 * heading and ends with a blank line, so sections can be appended in any order. Holds no state
 * besides the logger.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * Append Team State Summary for end-of-PI report LLM summary.
     */
    @SuppressWarnings("unchecked")
    private void appendEndOfPiTeamStateSummary(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // With no team state the whole section is skipped, header included, so the prompt carries
        // no empty heading.
        if (stats.getTeamState() == null) {
            return;
        }
        prompt.append("## Team State Summary\n\n");
        Map<String, Object> teamState = stats.getTeamState();

        Map<String, Integer> metrics = (Map<String, Integer>) teamState.get("program_metrics");
        if (metrics != null) {
            prompt.append("- Exceeded: ").append(metrics.getOrDefault("exceeded_count", 0));
            prompt.append(", Delivered: ").append(metrics.getOrDefault("delivered_count", 0));
            prompt.append(", Partial: ").append(metrics.getOrDefault("partial_count", 0));
            prompt.append(", Under-delivered: ").append(metrics.getOrDefault("under_delivered_count", 0)).append("\n");
        }

        Object avgSpillover = teamState.get("avg_spillover");
        if (avgSpillover != null) {
            prompt.append("- Avg Spillover: ").append(avgSpillover).append("%\n");
        }

        Object avgDelivery = teamState.get("avg_delivery_rate");
        if (avgDelivery != null) {
            prompt.append("- Avg Delivery Rate: ").append(avgDelivery).append("%\n");
        }

        Object pressurePct = teamState.get("pressure_pct");
        if (pressurePct != null) {
            prompt.append("- Unplanned Pressure: ").append(pressurePct).append("%\n");
        }

        // Team Objectives
        Map<String, Integer> teamObj = (Map<String, Integer>) teamState.get("team_objectives");
        if (teamObj != null) {
            prompt.append("- Team Objectives: ").append(teamObj.getOrDefault("achieved", 0))
                  .append(" of ").append(teamObj.getOrDefault("total", 0)).append(" achieved\n");
        }

        // Dependencies
        Map<String, Integer> deps = (Map<String, Integer>) teamState.get("dependencies");
        if (deps != null) {
            prompt.append("- Dependencies: ").append(deps.getOrDefault("resolved", 0))
                  .append(" of ").append(deps.getOrDefault("total", 0)).append(" resolved\n");
        }

        // The list is printed as supplied; the 15% threshold is not checked here.
        List<String> highSpillover = (List<String>) teamState.get("teams_above_15_spillover");
        if (highSpillover != null && !highSpillover.isEmpty()) {
            prompt.append("- Teams >15% Spillover: ").append(String.join(", ", highSpillover)).append("\n");
        }

        // Per-team delivery summary table
        List<Map<String, Object>> teams = (List<Map<String, Object>>) teamState.get("teams");
        if (teams != null && !teams.isEmpty()) {
            // The header has eight columns, and each row below must append exactly eight cells to
            // keep the table aligned.
            prompt.append("\n| Team | Status | Delivery% | Committed SP | Delivered SP | Spillover SP | Unplanned SP | Unplanned Stories |\n");
            prompt.append("|------|--------|-----------|-------------|-------------|-------------|-------------|------------------|\n");
            for (Map<String, Object> t : teams) {
                prompt.append("| ").append(t.getOrDefault("team_name", ""));
                prompt.append(" | ").append(t.getOrDefault("status", ""));
                prompt.append(" | ").append(t.getOrDefault("delivery_percentage", 0)).append("%");
                // The value must be a Number or this cast throws. A key present with a null value
                // returns null, not the 0.0 default. %.0f rounds half up, so 12.4 prints "12" and
                // 12.5 prints "13".
                prompt.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("committed_points", 0.0)).doubleValue()));
                prompt.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("delivered_points", 0.0)).doubleValue()));
                prompt.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("spillover_count", 0.0)).doubleValue()));
                prompt.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("unplanned_absorbed", 0.0)).doubleValue()));
                prompt.append(" | ").append(t.getOrDefault("unplanned_absorbed_stories", 0));
                prompt.append(" |\n");
            }
            // Progress by status summary per team (for LLM progress_by_status_summary)
            prompt.append("\nPer-team progress by status (for progress_by_status_summary):\n");
            // This second pass lists only teams whose progress_by_status is a Map. Its heading
            // line is written even when no team has one.
            for (Map<String, Object> t : teams) {
                Object pbs = t.get("progress_by_status");
                if (pbs instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) pbs;
                    prompt.append("- ").append(t.getOrDefault("team_name", "")).append(": Features done=")
                            .append(m.getOrDefault("features_done", 0))
                            .append(", nearly_complete=").append(m.getOrDefault("features_nearly_complete", 0))
                            .append(", in_progress=").append(m.getOrDefault("features_in_progress", 0))
                            .append("; Stories done=").append(m.getOrDefault("stories_done", 0))
                            .append(", remaining=").append(m.getOrDefault("stories_remaining", 0)).append("\n");
                }
            }
        }
        // Trailing blank line that keeps the next "## " heading separate from this section.
        prompt.append("\n");
    }

    /**
     * Append Capability Outcomes data for end-of-PI report LLM summary.
     */
    @SuppressWarnings("unchecked")
    private void appendEndOfPiCapabilityData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Capability Outcomes\n\n");

        if (stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty()) {
            for (Map<String, Object> capability : stats.getCapabilityOutcomesData()) {
                String capabilityId = capability.get("capability_id") != null ? capability.get("capability_id").toString() : "-";
                String capabilityTitle = capability.get("capability_title") != null ? capability.get("capability_title").toString() : "Untitled Capability";
                Object completionObj = capability.get("completion");
                // Non-numeric values, numeric strings included, become 0. intValue truncates, so
                // 87.9 prints as 87.
                int completion = (completionObj instanceof Number) ? ((Number) completionObj).intValue() : 0;
                Object featuresCountObj = capability.get("featuresCount");
                int featuresCount = (featuresCountObj instanceof Number) ? ((Number) featuresCountObj).intValue() : 0;

                prompt.append("### ").append(capabilityTitle).append(" (ID: ").append(capabilityId).append(") — ").append(completion).append("% complete, ").append(featuresCount).append(" features\n");

                Object featuresObj = capability.get("features");
                if (featuresObj instanceof List) {
                    List<Map<String, Object>> features = (List<Map<String, Object>>) featuresObj;
                    for (Map<String, Object> feature : features) {
                        String featureTitle = feature.get("feature_title") != null ? feature.get("feature_title").toString() : "Untitled";
                        Object storiesDoneObj = feature.get("stories_done");
                        Object storiesTotalObj = feature.get("stories_total");
                        int storiesDone = (storiesDoneObj instanceof Number) ? ((Number) storiesDoneObj).intValue() : 0;
                        int storiesTotal = (storiesTotalObj instanceof Number) ? ((Number) storiesTotalObj).intValue() : 0;
                        Object featureCompletionObj = feature.get("completion_percentage");
                        int featureCompletion = (featureCompletionObj instanceof Number) ? ((Number) featureCompletionObj).intValue() : 0;

                        prompt.append("  - ").append(featureTitle);
                        prompt.append(" | ").append(storiesDone).append("/").append(storiesTotal).append(" stories");
                        prompt.append(" | ").append(featureCompletion).append("%\n");
                    }
                }
                prompt.append("\n");
            }
        } else if (!stats.isCapabilityOutcomesRequireLLMGrouping()) {
            prompt.append("No capability outcomes data available.\n\n");
        }

        // This section obliges the model to return feature_theme_groups keyed by feature_id. The
        // parser of the reply depends on that key and on the ids written below.
        if (stats.isCapabilityOutcomesRequireLLMGrouping() && stats.getUngroupedFeatureDataList() != null && !stats.getUngroupedFeatureDataList().isEmpty()) {
            int ungroupedCount = stats.getUngroupedFeatureDataList().size();
            boolean hasExistingCapabilities = stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty();
            LOGGER.debug("[Capability Outcomes] Prompt: adding ungrouped features section ({} features, existingCapabilities={}); LLM must return feature_theme_groups",
                    ungroupedCount, hasExistingCapabilities);
            if (hasExistingCapabilities) {
                prompt.append("### Ungrouped Features\n");
                prompt.append("The following features are not linked to any capability. ");
            } else {
                prompt.append("No capabilities are linked. Below are all features. ");
            }
            prompt.append("You MUST include \"feature_theme_groups\" in your JSON response: group these features ");
            prompt.append("by business theme (e.g. \"AI Integration\", \"Transaction Fixes\", \"Reporting\"). ");
            prompt.append("Use meaningful theme names, not numbers or single words. Each feature must appear in exactly one group via its feature_id. ");
            if (hasExistingCapabilities) {
                prompt.append("Do NOT include features that are already listed under capabilities above.\n\n");
            } else {
                prompt.append("The UI displays only what you return here; do not omit feature_theme_groups.\n\n");
            }
            // This tells the model to echo the id exactly. A feature with no id is listed as "-".
            prompt.append("Each line: feature_id (use this exact string in feature_ids) | title | stories done/total | completion%\n\n");
            for (Map<String, Object> fd : stats.getUngroupedFeatureDataList()) {
                Object idObj = fd.get("feature_id");
                String id = idObj != null ? idObj.toString() : "-";
                String title = fd.get("feature_title") != null ? fd.get("feature_title").toString() : "Untitled";
                Object storiesDoneObj = fd.get("stories_done");
                Object storiesTotalObj = fd.get("stories_total");
                int storiesDone = (storiesDoneObj instanceof Number) ? ((Number) storiesDoneObj).intValue() : 0;
                int storiesTotal = (storiesTotalObj instanceof Number) ? ((Number) storiesTotalObj).intValue() : 0;
                Object compObj = fd.get("completion_percentage");
                int comp = (compObj instanceof Number) ? ((Number) compObj).intValue() : 0;
                String desc = fd.get("feature_description") != null ? fd.get("feature_description").toString() : "";
                // Descriptions longer than 150 characters keep their first 150 characters plus
                // "...". A 200-character description becomes 153 characters.
                if (desc != null && desc.length() > 150) desc = desc.substring(0, 150) + "...";
                // Newlines in the title become spaces so each feature stays on the one line the
                // format line above describes. Only "\n" is replaced.
                prompt.append("- ").append(id).append(" | ").append(title.replace("\n", " "));
                if (desc != null && !desc.isEmpty()) prompt.append(" | ").append(desc.replace("\n", " "));
                prompt.append(" | ").append(storiesDone).append("/").append(storiesTotal).append(" stories | ").append(comp).append("%\n");
            }
            prompt.append("\n");
        }
    }

    /**
     * Append Escalations data for end-of-PI report LLM summary.
     */
    private void appendEndOfPiEscalationsData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Escalations (Open Items Requiring Leadership Attention)\n\n");

        // Filter risks with status != Done/Resolved (open risks only)
        List<RiskDataDTO> openRisks = new ArrayList<>();
        // Filter program-level impediments (not assigned to specific team)
        List<ImpedimentItemDTO> openImpediments = new ArrayList<>();

        if (stats.getRisksData() != null && stats.getRisksData().getRisksList() != null) {
            for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                String status = risk.getStatus();
                // A risk with a null status is left out. Done and Resolved are matched
                // case-insensitively, so "done" and "RESOLVED" are also excluded.
                if (status != null && !status.equalsIgnoreCase("Done") && !status.equalsIgnoreCase("Resolved")) {
                    openRisks.add(risk);
                }
            }
        }

        if (stats.getImpedimentData() != null && stats.getImpedimentData().getOpenImpedimentsList() != null) {
            for (ImpedimentItemDTO impediment : stats.getImpedimentData().getOpenImpedimentsList()) {
                // Program-level impediments (not assigned to specific team)
                if (impediment.getTeamName() == null || impediment.getTeamName().isEmpty()) {
                    openImpediments.add(impediment);
                }
            }
        }

        // Format open risks for LLM consumption
        if (!openRisks.isEmpty()) {
            prompt.append("### Open Risks (").append(openRisks.size()).append(")\n");
            for (RiskDataDTO risk : openRisks) {
                prompt.append("- ").append(risk.getTitle() != null ? risk.getTitle() : "Untitled");
                // Severity falls back to the risk level, then to "Unknown". An empty severity
                // string counts as missing.
                String severity = (risk.getSeverity() != null && !risk.getSeverity().isEmpty())
                        ? risk.getSeverity()
                        : (risk.getLevel() != null ? risk.getLevel() : "Unknown");
                prompt.append(" | Severity: ").append(severity);
                prompt.append(" | Status: ").append(risk.getStatus() != null ? risk.getStatus() : "Open");
                if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                    prompt.append(" | Teams: ").append(String.join(", ", risk.getAffectedTeams()));
                }
                // Yes/No comes from the flag alone. The mitigation text is appended only when it
                // is non-empty, regardless of the flag.
                prompt.append(" | Mitigation: ").append(risk.isHasMitigation() ? "Yes" : "No");
                if (risk.getMitigation() != null && !risk.getMitigation().isEmpty()) {
                    prompt.append(" (").append(risk.getMitigation()).append(")");
                }
                prompt.append("\n");
            }
            prompt.append("\n");
        }

        // Format open impediments for LLM consumption
        if (!openImpediments.isEmpty()) {
            prompt.append("### Open Impediments (").append(openImpediments.size()).append(")\n");
            for (ImpedimentItemDTO impediment : openImpediments) {
                prompt.append("- ").append(impediment.getTitle() != null ? impediment.getTitle() : "Untitled");
                // A null age prints as "Unknown" rather than "null".
                prompt.append(" | Age: ").append(impediment.getAgeInWeeks() != null ? impediment.getAgeInWeeks() : "Unknown");
                String severity = (impediment.getSeverity() != null && !impediment.getSeverity().isEmpty())
                        ? impediment.getSeverity() : "Unknown";
                prompt.append(" | Severity: ").append(severity);
                prompt.append("\n");
            }
            prompt.append("\n");
        }

        // The fallback line appears only when both the risk list and the impediment list are
        // empty.
        if (openRisks.isEmpty() && openImpediments.isEmpty()) {
            prompt.append("No open escalations.\n\n");
        }
    }

    /**
     * Append Operational Impediments data for end-of-PI report LLM summary.
     */
    private void appendEndOfPiImpedimentsData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Operational Impediments\n\n");

        if (stats.getImpedimentData() != null) {
            ImpedimentDTO impedimentData = stats.getImpedimentData();

            int raisedCount = impedimentData.getTotalRaisedImpediment();
            int resolvedCount = impedimentData.getResolvedImpediment();
            // A raised count of 0 gives a rate of 0 instead of dividing by zero. For example, 6
            // resolved of 9 raised is 66.67, which prints as "67".
            double resolutionRate = raisedCount > 0 ? (resolvedCount * 100.0 / raisedCount) : 0;

            prompt.append("- Raised: ").append(raisedCount);
            prompt.append(", Resolved: ").append(resolvedCount);
            prompt.append(" (").append(String.format("%.0f", resolutionRate)).append("% resolution rate)\n");
            prompt.append("- Avg Resolution: ").append(String.format("%.1f", impedimentData.getAvgDaysForResolution())).append(" days\n");
            prompt.append("- Still Open: ").append(impedimentData.getOpenImpediments()).append("\n");

            // Find team with most impediments (from open impediments list)
            Map<String, Integer> teamCounts = new HashMap<>();
            if (impedimentData.getOpenImpedimentsList() != null) {
                for (ImpedimentItemDTO imp : impedimentData.getOpenImpedimentsList()) {
                    String teamName = imp.getTeamName();
                    // The team count skips null, empty and the literal "Program-level" team names.
                    // The escalations filter treats only null or empty names as program-level.
                    if (teamName != null && !teamName.isEmpty() && !teamName.equals("Program-level")) {
                        teamCounts.put(teamName, teamCounts.getOrDefault(teamName, 0) + 1);
                    }
                }
            }

            if (!teamCounts.isEmpty()) {
                // On a tie for the highest count, Stream.max keeps the entry met first, and
                // HashMap iteration order is not insertion order. The team reported for a tie is
                // therefore not fixed by input order.
                String topTeam = teamCounts.entrySet().stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse(null);
                if (topTeam != null) {
                    prompt.append("- Most impediments: ").append(topTeam).append(" (").append(teamCounts.get(topTeam)).append(")\n");
                }
            }
        } else {
            prompt.append("No impediments data available.\n");
        }
        // Written in both branches so the next section is always separated.
        prompt.append("\n");
    }

    /**
     * Append Value Acceleration data for end-of-PI report LLM summary.
     */
    private void appendEndOfPiValueAccelerationData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // The 80-99% range appears only in the heading. The capabilities listed are taken as
        // supplied, without filtering.
        prompt.append("## Value Acceleration (Capabilities at 80-99% Completion)\n\n");

        if (stats.getValueAccelerationCapability() != null && !stats.getValueAccelerationCapability().isEmpty()) {
            for (Map<String, Object> cap : stats.getValueAccelerationCapability()) {
                String capId = cap.get("capability_id") != null ? cap.get("capability_id").toString() : "-";
                String capTitle = cap.get("capability_title") != null ? cap.get("capability_title").toString() : "Untitled";
                Object completionObj = cap.get("completion_pct");
                int completionPct = (completionObj instanceof Number) ? ((Number) completionObj).intValue() : 0;
                Object openStoriesObj = cap.get("openStoriesCount");
                int openStories = (openStoriesObj instanceof Number) ? ((Number) openStoriesObj).intValue() : 0;
                Object openPointsObj = cap.get("openStoryPoints");
                double openPoints = (openPointsObj instanceof Number) ? ((Number) openPointsObj).doubleValue() : 0.0;
                Object openFeaturesObj = cap.get("openFeaturesCount");
                int openFeatures = (openFeaturesObj instanceof Number) ? ((Number) openFeaturesObj).intValue() : 0;
                String owningTeams = cap.get("owningTeams") != null ? cap.get("owningTeams").toString() : "Unknown";

                prompt.append("- ").append(capTitle).append(" (ID: ").append(capId).append(")");
                prompt.append(" | ").append(completionPct).append("% complete");
                prompt.append(" | ").append(openFeatures).append(" open features");
                prompt.append(" | ").append(openStories).append(" stories / ").append(String.format("%.1f", openPoints)).append(" SP remaining");
                prompt.append(" | Owner: ").append(owningTeams);
                prompt.append("\n");
            }
        } else {
            prompt.append("No capabilities in 80-99% range.\n");
        }
        prompt.append("\n");
    }

    /**
     * Append Scope Data for end-of-PI report LLM summary.
     */
    private void appendEndOfPiScopeData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Scope Data\n\n");

        int scopeStart = stats.getScopeStartFeatures();
        int scopeEnd = stats.getScopeEndFeatures();
        // Integer subtraction, then a double percentage. For example, start 40 and end 46 gives
        // 15.0, and start 40 and end 30 gives -25.0. A start of 0 reports 0 even if features were
        // added.
        double netChangePct = scopeStart > 0 ? ((scopeEnd - scopeStart) * 100.0 / scopeStart) : 0;

        prompt.append("- Scope Start: ").append(scopeStart).append(" features (");
        prompt.append(stats.getScopeStartStories()).append(" stories, ");
        prompt.append(String.format("%.0f", stats.getScopeStartStoryPoints())).append(" SP)\n");

        prompt.append("- Scope End: ").append(scopeEnd).append(" features (");
        prompt.append(stats.getScopeEndStories()).append(" stories, ");
        prompt.append(String.format("%.0f", stats.getScopeEndStoryPoints())).append(" SP)\n");

        // "%%" emits a literal percent sign after the one-decimal value.
        prompt.append("- Net Change: ").append(String.format("%.1f%%", netChangePct)).append("\n");
        prompt.append("- Features Added: ").append(stats.getFeaturesAdded());
        prompt.append(" (Stories Added: ").append(stats.getStoriesAdded());
        prompt.append(", SP Added: ").append(String.format("%.0f", stats.getStoryPointsAdded())).append(")\n");
        prompt.append("- Features Removed: ").append(stats.getFeaturesRemoved());
        prompt.append(" (Stories Removed: ").append(stats.getStoriesRemoved());
        prompt.append(", SP Removed: ").append(String.format("%.0f", stats.getStoryPointsRemoved())).append(")\n");
        prompt.append("- Unplanned Features: ").append(stats.getUnplannedFeatures()).append("\n");
        prompt.append("- Scope Volatility: ").append(String.format("%.1f", stats.getScopeVolatility())).append("\n");
        prompt.append("- Deferred Features: ").append(stats.getDeferredFeaturesCount()).append("\n");
        prompt.append("- Features by status (use this for AI Intelligence Summary): ");
        // The done, in-progress and to-do counts are printed as supplied and are not checked
        // against the total.
        prompt.append(stats.getFeaturesDone()).append(" done, ");
        prompt.append(stats.getFeaturesInProgress()).append(" in progress, ");
        prompt.append(stats.getFeaturesToDo()).append(" to do (total ").append(stats.getTotalFeatures()).append(")\n\n");
    }
}
