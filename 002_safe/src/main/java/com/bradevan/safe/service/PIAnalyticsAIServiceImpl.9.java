package com.bradevan.safe.service;

import com.bradevan.safe.dto.ImpedimentDTO;
import com.bradevan.safe.dto.ImpedimentItemDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.dto.TeamStatsDTO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

/**
 * Each private builder renders one section of the prompt text from PIBoardStatsDTO. Sections are
 * markdown lines or tables ending in a newline, with placeholder lines where data is absent.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private String buildTeamPerformanceSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        // A null or empty team list yields the fallback line instead of an empty table.
        if (stats.getTeamStats() != null && !stats.getTeamStats().isEmpty()) {
            // Simple markdown table format
            sb.append("| Team | Capacity | Load | Load% | Features (Done/Total) | SP (Done/Total) | Completion% |\n");
            sb.append("|------|----------|------|-------|----------------------|-----------------|-------------|\n");
            
            for (TeamStatsDTO team : stats.getTeamStats()) {
                String name = team.getTeamName() != null ? team.getTeamName() : "Unknown";
                // Zero or negative capacity reports 0% instead of dividing by zero. Load can
                // exceed capacity: a load of 45 against 40 gives 112.5, printed as "113%".
                double loadPct = team.getCapacity() > 0 ? (team.getLoad() / team.getCapacity() * 100) : 0;
                
                sb.append("| ").append(name);
                // %.0f rounds half up and follows the default locale, so 7.5 prints as "8".
                sb.append(" | ").append(String.format("%.0f", team.getCapacity()));
                sb.append(" | ").append(String.format("%.0f", team.getLoad()));
                sb.append(" | ").append(String.format("%.0f%%", loadPct));
                sb.append(" | ").append(team.getFeaturesDone()).append("/").append(team.getFeatures());
                sb.append(" | ").append(String.format("%.0f/%.0f", team.getStoryPointsDone(), team.getStoryPoints()));
                // The completion percentage is taken precomputed from the DTO, not derived from
                // the SP columns beside it.
                sb.append(" | ").append(String.format("%.0f%%", team.getCompletionPercentage()));
                sb.append(" |\n");
            }
        } else {
            sb.append("No detailed team performance data available.\n");
        }
        return sb.toString();
    }

    /** Team State data: delivery % per team, status, progress_by_status (for progress_by_status_summary), spillover, pressure, objectives, dependencies. */
    private String buildTeamStateSummarySection(PIBoardStatsDTO stats) {
        // With no team state, the result is an empty string rather than a placeholder line, unlike
        // the other sections.
        if (stats.getTeamState() == null) return "";
        StringBuilder sb = new StringBuilder();
        Map<String, Object> teamState = stats.getTeamState();
        // Each count that is missing from the map prints as 0.
        Map<String, Integer> metrics = (Map<String, Integer>) teamState.get("program_metrics");
        if (metrics != null) {
            sb.append("- Exceeded: ").append(metrics.getOrDefault("exceeded_count", 0));
            sb.append(", Delivered: ").append(metrics.getOrDefault("delivered_count", 0));
            sb.append(", Partial: ").append(metrics.getOrDefault("partial_count", 0));
            sb.append(", Under-delivered: ").append(metrics.getOrDefault("under_delivered_count", 0)).append("\n");
        }
        Object avgSpillover = teamState.get("avg_spillover");
        // The value is appended as stored with "%" added, so it must already be a percentage. Its
        // printed form depends on its type, such as 12.5 or 12.
        if (avgSpillover != null) sb.append("- Avg Spillover: ").append(avgSpillover).append("%\n");
        Object avgDelivery = teamState.get("avg_delivery_rate");
        if (avgDelivery != null) sb.append("- Avg Delivery Rate: ").append(avgDelivery).append("%\n");
        Object pressurePct = teamState.get("pressure_pct");
        if (pressurePct != null) sb.append("- Unplanned Pressure: ").append(pressurePct).append("%\n");
        Map<String, Integer> teamObj = (Map<String, Integer>) teamState.get("team_objectives");
        if (teamObj != null) {
            sb.append("- Team Objectives: ").append(teamObj.getOrDefault("achieved", 0)).append(" of ").append(teamObj.getOrDefault("total", 0)).append(" achieved\n");
        }
        Map<String, Integer> deps = (Map<String, Integer>) teamState.get("dependencies");
        if (deps != null) {
            sb.append("- Dependencies: ").append(deps.getOrDefault("resolved", 0)).append(" of ").append(deps.getOrDefault("total", 0)).append(" resolved\n");
        }
        // The "15%" in the label is fixed text. It only holds if the upstream key keeps that
        // threshold.
        List<String> highSpillover = (List<String>) teamState.get("teams_above_15_spillover");
        if (highSpillover != null && !highSpillover.isEmpty()) {
            sb.append("- Teams >15% Spillover: ").append(String.join(", ", highSpillover)).append("\n");
        }
        // Per-team detail: delivery %, status, progress_by_status (for progress_by_status_summary)
        List<Map<String, Object>> teams = (List<Map<String, Object>>) teamState.get("teams");
        if (teams != null && !teams.isEmpty()) {
            sb.append("\n| Team | Status | Delivery% | Committed SP | Delivered SP | Spillover SP | Unplanned SP | Unplanned Stories |\n");
            sb.append("|------|--------|-----------|-------------|-------------|-------------|-------------|------------------|\n");
            for (Map<String, Object> t : teams) {
                sb.append("| ").append(t.getOrDefault("team_name", ""));
                sb.append(" | ").append(t.getOrDefault("status", ""));
                sb.append(" | ").append(t.getOrDefault("delivery_percentage", 0)).append("%");
                // The value must be a Number when present, because it is cast before formatting. A
                // missing key falls back to 0.0.
                sb.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("committed_points", 0.0)).doubleValue()));
                sb.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("delivered_points", 0.0)).doubleValue()));
                sb.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("spillover_count", 0.0)).doubleValue()));
                sb.append(" | ").append(String.format("%.0f", ((Number) t.getOrDefault("unplanned_absorbed", 0.0)).doubleValue()));
                sb.append(" | ").append(t.getOrDefault("unplanned_absorbed_stories", 0));
                sb.append(" |\n");
            }
            // This second pass lists progress after the table. Teams without a progress_by_status
            // map are skipped silently.
            sb.append("\nPer-team progress by status (for progress_by_status_summary):\n");
            for (Map<String, Object> t : teams) {
                Object pbs = t.get("progress_by_status");
                if (pbs instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) pbs;
                    sb.append("- ").append(t.getOrDefault("team_name", "")).append(": Features done=").append(m.getOrDefault("features_done", 0))
                      .append(", nearly_complete=").append(m.getOrDefault("features_nearly_complete", 0))
                      .append(", in_progress=").append(m.getOrDefault("features_in_progress", 0))
                      .append("; Stories done=").append(m.getOrDefault("stories_done", 0))
                      .append(", remaining=").append(m.getOrDefault("stories_remaining", 0))
                      .append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Every line is always printed. Scope figures are shown as returned by the DTO, with story
     * points rounded to whole numbers.
     */
    private String buildScopeDataSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        sb.append("- Scope Start: ").append(stats.getScopeStartFeatures()).append(" features (");
        sb.append(stats.getScopeStartStories()).append(" stories, ");
        sb.append(String.format("%.0f", stats.getScopeStartStoryPoints())).append(" SP)\n");
        sb.append("- Scope End: ").append(stats.getScopeEndFeatures()).append(" features (");
        sb.append(stats.getScopeEndStories()).append(" stories, ");
        sb.append(String.format("%.0f", stats.getScopeEndStoryPoints())).append(" SP)\n");
        // A start of zero gives 0% even when features were added. The cast keeps the division
        // fractional: 40 to 46 features gives 15.0%, and 40 to 30 gives -25.0%.
        double netChange = stats.getScopeStartFeatures() > 0 ? 
            ((stats.getScopeEndFeatures() - stats.getScopeStartFeatures()) / (double) stats.getScopeStartFeatures()) * 100 : 0;
        sb.append("- Net Change: ").append(String.format("%.1f", netChange)).append("%\n");
        sb.append("- Features Added: ").append(stats.getFeaturesAdded());
        sb.append(" (Stories Added: ").append(stats.getStoriesAdded());
        sb.append(", SP Added: ").append(String.format("%.0f", stats.getStoryPointsAdded())).append(")\n");
        sb.append("- Features Removed: ").append(stats.getFeaturesRemoved());
        sb.append(" (Stories Removed: ").append(stats.getStoriesRemoved());
        sb.append(", SP Removed: ").append(String.format("%.0f", stats.getStoryPointsRemoved())).append(")\n");
        sb.append("- Unplanned Features: ").append(stats.getUnplannedFeatures()).append("\n");
        // Volatility is shown with one decimal and no unit, unlike the percentage lines.
        sb.append("- Scope Volatility: ").append(String.format("%.1f", stats.getScopeVolatility())).append("\n");
        sb.append("- Deferred Features: ").append(stats.getDeferredFeaturesCount()).append("\n");
        sb.append("- Features by status (use this for AI Intelligence Summary): ");
        sb.append(stats.getFeaturesDone()).append(" done, ");
        sb.append(stats.getFeaturesInProgress()).append(" in progress, ");
        sb.append(stats.getFeaturesToDo()).append(" to do (total ");
        sb.append(stats.getTotalFeatures()).append(")\n");
        return sb.toString();
    }

    private String buildCapabilityOutcomesSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        if (stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty()) {
            // Capabilities with features when they are in data
            for (Map<String, Object> capability : stats.getCapabilityOutcomesData()) {
                String capabilityId = capability.get("capability_id") != null ? capability.get("capability_id").toString() : "-";
                String capabilityTitle = capability.get("capability_title") != null ? capability.get("capability_title").toString() : "Untitled Capability";
                Object completionObj = capability.get("completion");
                // Non-Number values, including numeric strings, fall back to 0. intValue
                // truncates, so 66.7 becomes 66.
                int completion = completionObj instanceof Number ? ((Number) completionObj).intValue() : 0;
                Object featuresCountObj = capability.get("featuresCount");
                int featuresCount = featuresCountObj instanceof Number ? ((Number) featuresCountObj).intValue() : 0;
                
                sb.append("### ").append(capabilityTitle).append(" (ID: ").append(capabilityId).append(") — ")
                  .append(completion).append("% complete, ").append(featuresCount).append(" features\n");
                
                // Include feature details
                Object featuresObj = capability.get("features");
                // A features value that is not a List is ignored, leaving only the capability
                // header line.
                if (featuresObj instanceof List) {
                    List<Map<String, Object>> features = (List<Map<String, Object>>) featuresObj;
                    for (Map<String, Object> feature : features) {
                        String featureTitle = feature.get("feature_title") != null ? feature.get("feature_title").toString() : "Untitled";
                        Object storiesDoneObj = feature.get("stories_done");
                        Object storiesTotalObj = feature.get("stories_total");
                        int storiesDone = storiesDoneObj instanceof Number ? ((Number) storiesDoneObj).intValue() : 0;
                        int storiesTotal = storiesTotalObj instanceof Number ? ((Number) storiesTotalObj).intValue() : 0;
                        Object featureCompletionObj = feature.get("completion_percentage");
                        int featureCompletion = featureCompletionObj instanceof Number ? ((Number) featureCompletionObj).intValue() : 0;
                        
                        // Feature line: Title | Stories: done/total | Completion%
                        sb.append("  - ").append(featureTitle);
                        sb.append(" | ").append(storiesDone).append("/").append(storiesTotal).append(" stories");
                        sb.append(" | ").append(featureCompletion).append("%\n");
                    }
                }
                // A blank line separates capability blocks.
                sb.append("\n");
            }
        } else if (!stats.isCapabilityOutcomesRequireLLMGrouping()) {
            sb.append("No capability outcomes data available.\n");
        }

        // List features without a capability so the LLM groups them by business theme
        if (stats.isCapabilityOutcomesRequireLLMGrouping() && stats.getUngroupedFeatureDataList() != null && !stats.getUngroupedFeatureDataList().isEmpty()) {
            boolean hasExistingCapabilities = stats.getCapabilityOutcomesData() != null && !stats.getCapabilityOutcomesData().isEmpty();
            // The wording depends on whether capabilities exist. With capabilities, the model is
            // told to leave out features already shown above, so the list is expected to hold only
            // unlinked features.
            if (hasExistingCapabilities) {
                sb.append("### Ungrouped Features\n");
                sb.append("The following features are not linked to any capability. You MUST include \"feature_theme_groups\" in your JSON response: group these features by business theme (e.g. \"AI Integration\", \"Transaction Fixes\", \"Reporting\"). Use meaningful theme names, not numbers or single words. Each feature must appear in exactly one group via its feature_id. Do NOT include features that are already listed under capabilities above.\n\n");
            } else {
                sb.append("No capabilities are linked. Below are all features. You MUST include \"feature_theme_groups\" in your JSON response: group these features by business theme (e.g. \"AI Integration\", \"Transaction Fixes\", \"Reporting\"). Use meaningful theme names, not numbers or single words. Each feature must appear in exactly one group via its feature_id.\n\n");
            }
            // The model must echo feature_id back verbatim so its feature_theme_groups can be
            // matched to features. A missing id prints as "-".
            sb.append("Each line: feature_id (use this exact string in feature_ids) | title | stories done/total | completion%\n\n");
            for (Map<String, Object> fd : stats.getUngroupedFeatureDataList()) {
                Object idObj = fd.get("feature_id");
                String id = idObj != null ? idObj.toString() : "-";
                String title = fd.get("feature_title") != null ? fd.get("feature_title").toString() : "Untitled";
                Object storiesDoneObj = fd.get("stories_done");
                Object storiesTotalObj = fd.get("stories_total");
                int storiesDone = storiesDoneObj instanceof Number ? ((Number) storiesDoneObj).intValue() : 0;
                int storiesTotal = storiesTotalObj instanceof Number ? ((Number) storiesTotalObj).intValue() : 0;
                Object compObj = fd.get("completion_percentage");
                int comp = compObj instanceof Number ? ((Number) compObj).intValue() : 0;
                String desc = fd.get("feature_description") != null ? fd.get("feature_description").toString() : "";
                // Descriptions keep at most 150 characters plus "...", so 153 at most. A
                // 200-character text becomes its first 150 characters followed by "...".
                if (desc != null && desc.length() > 150) {
                    desc = desc.substring(0, 150) + "...";
                }
                // Newlines are replaced so each feature stays on one line for the model.
                sb.append("- ").append(id).append(" | ").append(title.replace("\n", " "));
                if (desc != null && !desc.isEmpty()) {
                    sb.append(" | ").append(desc.replace("\n", " "));
                }
                sb.append(" | ").append(storiesDone).append("/").append(storiesTotal).append(" stories");
                sb.append(" | ").append(comp).append("%\n");
            }
        }
        return sb.toString();
    }

    private String buildEscalationsSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        
        // Open risks and team-less impediments are collected first so their counts can head each
        // block.
        List<RiskDataDTO> openRisks = new java.util.ArrayList<>();
        List<ImpedimentItemDTO> openImpediments = new java.util.ArrayList<>();
        
        // Collect open risks
        if (stats.getRisksData() != null && stats.getRisksData().getRisksList() != null) {
            for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                String status = risk.getStatus();
                // A risk with a null status is left out entirely. Done and Resolved are matched
                // case-insensitively, so "done" and "RESOLVED" are also closed.
                if (status != null && !status.equalsIgnoreCase("Done") && !status.equalsIgnoreCase("Resolved")) {
                    openRisks.add(risk);
                }
            }
        }
        
        // Collect open impediments without a team
        if (stats.getImpedimentData() != null && stats.getImpedimentData().getOpenImpedimentsList() != null) {
            for (ImpedimentItemDTO impediment : stats.getImpedimentData().getOpenImpedimentsList()) {
                // Only impediments with a null or empty team name count as escalations here.
                // Team-owned ones appear only in the impediments section, and "Program-level" ones
                // in neither list.
                if (impediment.getTeamName() == null || impediment.getTeamName().isEmpty()) {
                    openImpediments.add(impediment);
                }
            }
        }
        
        if (!openRisks.isEmpty()) {
            sb.append("### Open Risks (").append(openRisks.size()).append(")\n");
            for (RiskDataDTO risk : openRisks) {
                sb.append("- ").append(risk.getTitle() != null ? risk.getTitle() : "Untitled");
                // Level is used only when severity is null or empty. If both are null, "Unknown"
                // prints.
                String severity = (risk.getSeverity() != null && !risk.getSeverity().isEmpty()) 
                    ? risk.getSeverity() 
                    : (risk.getLevel() != null ? risk.getLevel() : "Unknown");
                sb.append(" | Severity: ").append(severity);
                sb.append(" | Status: ").append(risk.getStatus() != null ? risk.getStatus() : "Open");
                if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                    sb.append(" | Teams: ").append(String.join(", ", risk.getAffectedTeams()));
                }
                // Yes/No comes from the flag alone. The mitigation text is shown separately, only
                // when it is non-empty.
                sb.append(" | Mitigation: ").append(risk.isHasMitigation() ? "Yes" : "No");
                if (risk.getMitigation() != null && !risk.getMitigation().isEmpty()) {
                    sb.append(" (").append(risk.getMitigation()).append(")");
                }
                sb.append("\n");
            }
            sb.append("\n");
        }
        
        if (!openImpediments.isEmpty()) {
            sb.append("### Open Impediments (").append(openImpediments.size()).append(")\n");
            for (ImpedimentItemDTO impediment : openImpediments) {
                sb.append("- ").append(impediment.getTitle() != null ? impediment.getTitle() : "Untitled");
                sb.append(" | Age: ").append(impediment.getAgeInWeeks() != null ? impediment.getAgeInWeeks() : "Unknown");
                String severity = (impediment.getSeverity() != null && !impediment.getSeverity().isEmpty()) 
                    ? impediment.getSeverity() 
                    : "Unknown";
                sb.append(" | Severity: ").append(severity);
                sb.append("\n");
            }
            sb.append("\n");
        }
        
        // The placeholder prints only when there are neither open risks nor team-less impediments.
        if (openRisks.isEmpty() && openImpediments.isEmpty()) {
            sb.append("No open escalations.\n\n");
        }
        
        return sb.toString();
    }

    private String buildImpedimentsSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        if (stats.getImpedimentData() != null) {
            ImpedimentDTO impedimentData = stats.getImpedimentData();
            int raisedCount = impedimentData.getTotalRaisedImpediment();
            int resolvedCount = impedimentData.getResolvedImpediment();
            // The 100.0 keeps the rate fractional before rounding: 12 raised and 9 resolved gives
            // 75%. With zero raised, the rate is 0.
            double resolutionRate = raisedCount > 0 ? (resolvedCount * 100.0 / raisedCount) : 0;
            
            sb.append("- Raised: ").append(raisedCount);
            sb.append(", Resolved: ").append(resolvedCount);
            sb.append(" (").append(String.format("%.0f", resolutionRate)).append("% resolution rate)\n");
            
            sb.append("- Avg Resolution: ").append(String.format("%.1f", impedimentData.getAvgDaysForResolution())).append(" days\n");
            sb.append("- Still Open: ").append(impedimentData.getOpenImpediments()).append("\n");
            
            // Calculate most affected team
            Map<String, Integer> teamCounts = new HashMap<>();
            if (impedimentData.getOpenImpedimentsList() != null) {
                for (ImpedimentItemDTO imp : impedimentData.getOpenImpedimentsList()) {
                    String teamName = imp.getTeamName();
                    // "Program-level" is treated as not being a team, so it never competes for
                    // most affected team.
                    if (teamName != null && !teamName.isEmpty() && !teamName.equals("Program-level")) {
                        teamCounts.put(teamName, teamCounts.getOrDefault(teamName, 0) + 1);
                    }
                }
            }
            
            if (!teamCounts.isEmpty()) {
                // Ties are possible, and HashMap iteration order is unspecified, so which tied
                // team is reported is not defined. For example, Alpha=3 and Beta=3 may print
                // either name.
                String topTeam = teamCounts.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
                if (topTeam != null) {
                    sb.append("- Most impediments: ").append(topTeam).append(" (").append(teamCounts.get(topTeam)).append(")\n");
                }
            }
        } else {
            sb.append("No impediments data available.\n");
        }
        return sb.toString();
    }

    private String buildValueAccelerationSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        if (stats.getValueAccelerationCapability() != null && !stats.getValueAccelerationCapability().isEmpty()) {
            for (Map<String, Object> cap : stats.getValueAccelerationCapability()) {
                String capId = cap.get("capability_id") != null ? cap.get("capability_id").toString() : "-";
                String capTitle = cap.get("capability_title") != null ? cap.get("capability_title").toString() : "Untitled";
                Object completionObj = cap.get("completion_pct");
                int completionPct = completionObj instanceof Number ? ((Number) completionObj).intValue() : 0;
                Object openStoriesObj = cap.get("openStoriesCount");
                int openStories = openStoriesObj instanceof Number ? ((Number) openStoriesObj).intValue() : 0;
                Object openPointsObj = cap.get("openStoryPoints");
                double openPoints = openPointsObj instanceof Number ? ((Number) openPointsObj).doubleValue() : 0;
                Object openFeaturesObj = cap.get("openFeaturesCount");
                int openFeatures = openFeaturesObj instanceof Number ? ((Number) openFeaturesObj).intValue() : 0;
                // The value is printed with toString, so a collection shows in its bracketed form,
                // such as "[A, B]".
                String owningTeams = cap.get("owningTeams") != null ? cap.get("owningTeams").toString() : "Unknown";
                
                sb.append("- ").append(capTitle).append(" (ID: ").append(capId).append(")");
                sb.append(" | ").append(completionPct).append("% complete");
                sb.append(" | ").append(openFeatures).append(" open features");
                // Remaining points keep one decimal, unlike the whole-number SP figures in the
                // other sections.
                sb.append(" | ").append(openStories).append(" stories / ").append(String.format("%.1f", openPoints)).append(" SP remaining");
                sb.append(" | Owner: ").append(owningTeams);
                sb.append("\n");
            }
        } else {
            // This method does not filter by completion. Every capability in the list is printed,
            // and the range in the text describes what is expected upstream.
            sb.append("No capabilities in 80-99% range.\n");
        }
        return sb.toString();
    }
}
