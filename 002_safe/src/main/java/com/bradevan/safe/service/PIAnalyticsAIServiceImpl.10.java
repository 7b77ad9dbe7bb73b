package com.bradevan.safe.service;
import com.bradevan.safe.dto.BottleneckTeamDTO;
import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.MilestonesDataDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

/**
 * Spring service that turns PIBoardStatsDTO figures into Markdown text sections for an AI prompt.
 * Every builder returns a string that ends in a newline, so the sections can be joined directly.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Builds the Dependencies, Risks and Missed Items blocks. It always returns text, even when
     * counts are zero or sub-data is null.
     */
    private String buildFrictionDataSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();

        // Dependencies
        int depsTotal = stats.getTotalDependencies();
        int depsResolved = stats.getResolvedDependencies();
        sb.append("### Dependencies\n");
        // Unresolved is total minus resolved and is not clamped, so a resolved count above the
        // total prints as a negative number.
        sb.append("- Total: ").append(depsTotal)
          .append(", Resolved: ").append(depsResolved)
          .append(", Unresolved: ").append(depsTotal - depsResolved).append("\n");
        sb.append("- Blocked: ").append(stats.getBlockedDependencies())
          .append(", At Risk: ").append(stats.getAtRiskDependencies()).append("\n");
        sb.append("- Cross-Team: ").append(stats.getCrossTeamDependencies()).append("\n");
        // A zero average is treated as "no data" and the line is left out.
        if (stats.getAvgDependencyResolutionDays() > 0) {
            sb.append("- Avg Resolution: ").append(String.format("%.1f", stats.getAvgDependencyResolutionDays()))
              .append(" days\n");
        }
        // Extract dependency teams from network data if available
        List<String> affectedTeams = new ArrayList<>();
        if (stats.getDependenciesNetworkData() != null && stats.getDependenciesNetworkData().getBottleneckTeams() != null) {
            for (BottleneckTeamDTO bt : stats.getDependenciesNetworkData().getBottleneckTeams()) {
                // Team names keep their source order. Null or empty names are skipped, and
                // duplicates are kept.
                if (bt.getTeam() != null && !bt.getTeam().isEmpty()) affectedTeams.add(bt.getTeam());
            }
        }
        if (!affectedTeams.isEmpty()) {
            sb.append("- Bottleneck Teams: ").append(String.join(", ", affectedTeams)).append("\n");
        }

        // Risks
        sb.append("\n### Risks\n");
        int risksTotal = stats.getTotalRisks();
        int risksResolved = stats.getResolvedRisks();
        int risksOpen = risksTotal - risksResolved;
        sb.append("- Total: ").append(risksTotal)
          .append(", Resolved: ").append(risksResolved)
          .append(", Open: ").append(risksOpen).append("\n");
        // A missing by-level map becomes an empty one, so this line still prints with every
        // severity at 0. The keys are matched exactly in lowercase.
        Map<String, Integer> risksByLevel = stats.getRisksData() != null && stats.getRisksData().getByLevel() != null
          ? stats.getRisksData().getByLevel() : new HashMap<>();
        sb.append("- By Severity (all risks): High=").append(risksByLevel.getOrDefault("high", 0));
        sb.append(", Medium=").append(risksByLevel.getOrDefault("medium", 0));
        sb.append(", Low=").append(risksByLevel.getOrDefault("low", 0)).append("\n");
        // Open risks breakdown
        if (stats.getRisksData() != null && stats.getRisksData().getOpenByLevel() != null) {
            // Unlike the all-risks line, the open and resolved breakdowns are left out entirely
            // when their maps are null.
            Map<String, Integer> openByLevel = stats.getRisksData().getOpenByLevel();
            sb.append("- Open by Severity: High=").append(openByLevel.getOrDefault("high", 0));
            sb.append(", Medium=").append(openByLevel.getOrDefault("medium", 0));
            sb.append(", Low=").append(openByLevel.getOrDefault("low", 0)).append("\n");
        }
        // Resolved risks breakdown
        if (stats.getRisksData() != null && stats.getRisksData().getResolvedByLevel() != null) {
            Map<String, Integer> resolvedByLevel = stats.getRisksData().getResolvedByLevel();
            sb.append("- Resolved by Severity: High=").append(resolvedByLevel.getOrDefault("high", 0));
            sb.append(", Medium=").append(resolvedByLevel.getOrDefault("medium", 0));
            sb.append(", Low=").append(resolvedByLevel.getOrDefault("low", 0)).append("\n");
        }

        // Missed Items - from carry-forward counts
        sb.append("\n### Missed Items\n");
        int carriedFeatures = stats.getCarriedFeatures();
        int carriedStories = stats.getCarriedStories();
        sb.append("- Features not completed: ").append(carriedFeatures).append("\n");
        sb.append("- Stories not completed: ").append(carriedStories).append("\n");
        sb.append("- Breakdown: Deferred to next PI=").append(stats.getDeferredFeaturesCount());
        sb.append(", Removed from scope=").append(stats.getFeaturesRemoved());
        sb.append(", Blocked (awaiting external)=").append(carriedFeatures).append("\n\n");

        return sb.toString();
    }

    /**
     * Build carry-forward data section for the completion prompt.
     * - Breakdown via computeCarryforwardBreakdown()
     * - Per-feature details from carriedFeatureDetails
     * - Completion percentage and capability from capabilityOutcomesData
     */
    private String buildCarryforwardSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();

        // Scope counts, with fallbacks when the primary values are missing
        int scopeDeliveredCount = stats.getFeaturesDone();
        // Any value of zero or below sends the count to the fallback, including a real zero.
        if (scopeDeliveredCount <= 0) {
            scopeDeliveredCount = deriveScopeDeliveredFromFallback(stats);
        }
        int scopePlannedCount = stats.getScopeStartFeatures();
        // A start scope of zero or below falls back to the board's total feature count.
        if (scopePlannedCount <= 0) {
            scopePlannedCount = stats.getTotalFeatures();
        }

        // Calculate carry-forward breakdown
        Map<String, Object> cf = computeCarryforwardBreakdown(stats, scopeDeliveredCount, scopePlannedCount);
        // Values come from the breakdown map as they are. StringBuilder prints a missing key as
        // "null".
        sb.append("- Total carry-forward: ").append(cf.get("total"))
          .append(" (").append(cf.get("pct_of_scope")).append("% of scope)\n");
        sb.append("- Near-complete (80-99%): ").append(cf.get("near_complete")).append("\n");
        sb.append("- Planned not completed (1-79%): ").append(cf.get("planned_not_completed")).append("\n");
        sb.append("- Not started (0%): ").append(cf.get("not_started")).append("\n");
        sb.append("- Descoped: ").append(cf.get("descoped")).append("\n\n");

        // Per-feature details with completion % from capabilityOutcomesData
        Map<String, Integer> featureCompletionMap = new HashMap<>();
        Map<String, String> featureCapabilityMap = new HashMap<>();
        if (stats.getCapabilityOutcomesData() != null) {
            for (Map<String, Object> cap : stats.getCapabilityOutcomesData()) {
                String capTitle = cap.get("capability_title") != null ? cap.get("capability_title").toString() : "";
                Object featuresObj = cap.get("features");
                if (!(featuresObj instanceof List)) continue;
                for (Object f : (List<?>) featuresObj) {
                    if (!(f instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> fm = (Map<String, Object>) f;
                    String fTitle = fm.get("feature_title") != null ? fm.get("feature_title").toString() : "";
                    Object compObj = fm.get("completion_percentage");
                    // A missing or non-numeric percentage counts as 0. intValue truncates, so 99.6
                    // becomes 99.
                    int comp = compObj instanceof Number ? ((Number) compObj).intValue() : 0;
                    if (!fTitle.isEmpty()) {
                        // Features are keyed by title alone. A title seen again in a later
                        // capability overwrites the earlier completion and capability. A
                        // capability is recorded only when its title is non-empty.
                        featureCompletionMap.put(fTitle, comp);
                        if (!capTitle.isEmpty()) featureCapabilityMap.put(fTitle, capTitle);
                    }
                }
            }
        }

        List<Map<String, Object>> carriedDetails = stats.getCarriedFeatureDetails();
        if (carriedDetails != null && !carriedDetails.isEmpty()) {
            sb.append("### Carried-Forward Feature Details\n");
            for (Map<String, Object> detail : carriedDetails) {
                String title = detail.get("title") != null ? detail.get("title").toString() : "Untitled Feature";
                String status = detail.get("status") != null ? detail.get("status").toString() : "Unknown";
                // The lookup matches titles exactly. When nothing matches, the entry omits both
                // the percentage and the capability instead of showing 0.
                Integer comp = featureCompletionMap.get(title);
                String capName = featureCapabilityMap.get(title);
                StringBuilder entry = new StringBuilder("  - ").append(title).append(" | status: ").append(status);
                if (comp != null) entry.append(" | ").append(comp).append("% complete");
                if (capName != null && !capName.isEmpty()) entry.append(" | capability: ").append(capName);
                sb.append(entry).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Build comprehensive value data section including BV planned vs actual,
     * all value statistics, and individual objective breakdowns.
     */
    private String buildValueDataSection(PIBoardStatsDTO stats) throws Exception {
        StringBuilder sb = new StringBuilder();

        // This text is an instruction to the model reading the prompt, not data.
        sb.append("IMPORTANT: The Value section is PURELY about Objectives and their linked items (features/stories). ");
        sb.append("Do NOT reference capabilities here \u2014 capabilities are covered in the Capability Outcomes section.\n\n");

        // Use value data from PIBoardStatsDTO if available, otherwise calculate it
        Map<String, Object> valueData = stats.getValueData();
        // Precomputed value data takes priority. An empty map from stats is not recalculated, so
        // it falls through to the "no data" message.
        if (valueData == null) {
            valueData = calculateValueData(stats);
        }

        if (valueData == null || valueData.isEmpty()) {
            sb.append("No value/objectives data available.\n\n");
            return sb.toString();
        }

        // Key value metrics
        Object totalObj = valueData.get("total_objectives");
        Object plannedObj = valueData.get("total_planned_value");
        Object actualObj = valueData.get("total_actual_value");
        Object valuePct = valueData.get("value_percentage");

        // Missing metrics print as "-". The "%" suffix is added only when value_percentage is
        // present.
        sb.append("- Total Objectives: ").append(totalObj != null ? totalObj : "-").append("\n");
        sb.append("- Planned Value (story points from linked items): ").append(plannedObj != null ? plannedObj : "-").append("\n");
        sb.append("- Delivered Value (story points from done linked items): ").append(actualObj != null ? actualObj : "-").append("\n");
        sb.append("- Value Achievement: ").append(valuePct != null ? valuePct + "%" : "-").append("\n\n");

        // Individual objectives details from stats.getObjectivesData()
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null
            && !stats.getObjectivesData().getObjectivesList().isEmpty()) {
            List<ObjectiveDataDTO> objectives = stats.getObjectivesData().getObjectivesList();
            sb.append("### Individual Objectives (use this data to interpret business value, do NOT list mechanically)\n\n");
            for (ObjectiveDataDTO obj : objectives) {
                String title = obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "Untitled";
                String status = obj.getStatus() != null ? obj.getStatus() : "-";
                String groups = obj.getGroupNames() != null && !obj.getGroupNames().isEmpty()
                    ? String.join(", ", obj.getGroupNames()) : "Ungrouped";

                sb.append("**").append(title).append("**\n");
                sb.append("  - Status: ").append(status);
                // Math.round rounds half up, so 66.5 prints as 67.
                sb.append(" | Completion: ").append(Math.round(obj.getCompletionPct())).append("%");
                sb.append(" | Linked Features: ").append(obj.getLinkedFeaturesCount());
                // String.format uses the default locale, so the decimal separator follows it. For
                // example, 12.345 prints as "12.3" under an English locale.
                sb.append(" | BV: ").append(String.format("%.1f", obj.getBvActual())).append(" actual / ")
                  .append(String.format("%.1f", obj.getBvPlan())).append(" planned");
                sb.append(" | Groups: ").append(groups).append("\n");

                // Add linked feature titles if available
                if (obj.getLinkedFeatures() != null && !obj.getLinkedFeatures().isEmpty()) {
                    sb.append("  - Linked items: ").append(String.join(", ", obj.getLinkedFeatures())).append("\n");
                }

                // Add risk/dependency info
                if (obj.getDependencyStatus() != null && !"healthy".equals(obj.getDependencyStatus())) {
                    sb.append("  - Dependency risk: ").append(obj.getDependencyStatus()).append("\n");
                }
                if (obj.getRisksCount() > 0) {
                    sb.append("  - Open risks: ").append(obj.getRisksCount()).append("\n");
                }
                sb.append("\n");
            }
        }

        // Objective groups summary if available
        Object groupsObj = valueData.get("objective_groups");
        // Only the container type is checked. Each element is assumed to be a Map, and any other
        // element throws ClassCastException in the loop below.
        if (groupsObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> groups = (List<Map<String, Object>>) groupsObj;
            if (!groups.isEmpty()) {
                sb.append("### Objective Groups Summary\n\n");
                sb.append("| Group | Objectives | Achievement% |\n");
                sb.append("|-------|-----------|-------------|\n");
                for (Map<String, Object> g : groups) {
                    // getOrDefault substitutes the default only for absent keys. A key mapped to
                    // null prints "null".
                    sb.append("| ").append(g.getOrDefault("group_name", "Unknown"));
                    sb.append(" | ").append(g.getOrDefault("objectives_count", 0));
                    sb.append(" | ").append(g.getOrDefault("percentage", 0)).append("%");
                    sb.append(" |\n");
                }
            }
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds a Markdown table comparing each PI's confidence vote with its delivery. It returns a
     * placeholder line when the retrospective is null or empty.
     */
    private String buildConfidenceDataSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();

        Map<String, Map<String, Double>> confidenceRetrospective = stats.getConfidenceRetrospective();
        if (confidenceRetrospective == null || confidenceRetrospective.isEmpty()) {
            sb.append("No confidence retrospective data available.\n");
            return sb.toString();
        }

        String boardTitle = stats.getBoardTitle();

        // Get current PI delivery rate from team_state for consistency
        int currentPiDeliveryRate = 0;
        if (stats.getTeamState() != null) {
            Object avgDeliveryRateObj = stats.getTeamState().get("avg_delivery_rate");
            if (avgDeliveryRateObj instanceof Number) {
                currentPiDeliveryRate = ((Number) avgDeliveryRateObj).intValue();
            }
        }

        sb.append("| PI | Confidence Vote | Actual Delivery | Gap |\n");
        sb.append("|----|----------------|-----------------|-----|\n");

        // Iterate through ALL PIs from confidence retrospective
        for (Map.Entry<String, Map<String, Double>> entry : confidenceRetrospective.entrySet()) {
            String piName = entry.getKey();
            Map<String, Double> piData = entry.getValue();

            Double vote = piData.get("confidence vote");
            Double delivery = piData.get("delivery");

            // intValue truncates, so a vote of 79.9 shows as 79.
            int voteInt = vote != null ? vote.intValue() : 0;
            // For current PI, use actual delivery rate from team_state for consistency
            int deliveryInt = piName.equals(boardTitle) ? currentPiDeliveryRate : (delivery != null ? delivery.intValue() : 0);
            // Gap is delivery minus vote. For example, a vote of 80 and delivery of 72 give -8%.
            // Zero and positive gaps get a "+" sign, as in "+0%".
            int gap = deliveryInt - voteInt;

            String marker = piName.equals(boardTitle) ? " (current)" : "";
            sb.append("| ").append(piName).append(marker);
            sb.append(" | ").append(voteInt).append("%");
            sb.append(" | ").append(deliveryInt).append("%");
            sb.append(" | ").append(gap >= 0 ? "+" : "").append(gap).append("%");
            sb.append(" |\n");
        }

        return sb.toString();
    }

    /**
     * Build milestone data section showing all milestones with details.
     */
    private String buildMilestoneDataSection(PIBoardStatsDTO stats) {
        // Returns an empty string rather than a placeholder, so the section disappears when there
        // are no milestones.
        if (stats.getMilestonesData() == null || stats.getMilestonesData().getTotal() == 0) return "";
        StringBuilder sb = new StringBuilder();
        MilestonesDataDTO md = stats.getMilestonesData();
        sb.append("- Total: ").append(md.getTotal());
        sb.append(", Completed: ").append(md.getCompletedCount());
        sb.append(", At Risk: ").append(md.getAtRiskCount());
        sb.append(", Critical: ").append(md.getCriticalCount()).append("\n");
        if (md.getMilestonesList() != null && !md.getMilestonesList().isEmpty()) {
            sb.append("\n| Title | Type | Date | Status | Risk | Features | Blocking Deps |\n");
            sb.append("|-------|------|------|--------|------|----------|---------------|\n");
            for (MilestoneDataDTO m : md.getMilestonesList()) {
                sb.append("| ").append(m.getTitle() != null ? m.getTitle() : "Untitled");
                sb.append(" | ").append(m.getItemType() != null ? m.getItemType() : "Milestone");
                // Start date is preferred over milestone date. An end date is always appended when
                // present, so a row with only an end date reads "- - " followed by that date.
                String date = m.getStartDate() != null ? m.getStartDate() :
                             (m.getMilestoneDate() != null ? m.getMilestoneDate() : "-");
                if (m.getEndDate() != null) date += " - " + m.getEndDate();
                sb.append(" | ").append(date);
                sb.append(" | ").append(m.getStatus() != null ? m.getStatus() : "-");
                sb.append(" | ").append(m.getRiskLevel() != null ? m.getRiskLevel() : "-");
                sb.append(" | ").append(m.getFeaturesCount());
                sb.append(" | ").append(m.getBlockingDependenciesCount());
                sb.append(" |\n");
            }
        }
        sb.append("\n");
        return sb.toString();
    }

}
