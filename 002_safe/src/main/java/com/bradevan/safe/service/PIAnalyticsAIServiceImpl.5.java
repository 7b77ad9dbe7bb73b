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
 * Builds the end-of-PI analysis prompt as markdown. Each append method writes one section from
 * PIBoardStatsDTO into the shared StringBuilder, and the order of calls sets the section order.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Appends end-of-PI delivery friction data: dependencies, risks and missed items.
     */
    private void appendEndOfPiFrictionData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Delivery Friction Data\n\n");

        // Dependencies
        int depsTotal = stats.getTotalDependencies();
        int depsResolved = stats.getResolvedDependencies();
        prompt.append("### Dependencies\n");
        prompt.append("- Total: ").append(depsTotal).append(", Resolved: ").append(depsResolved)
                .append(", Unresolved: ").append(depsTotal - depsResolved).append("\n");
        prompt.append("- Blocked: ").append(stats.getBlockedDependencies())
                .append(", At Risk: ").append(stats.getAtRiskDependencies()).append("\n");
        prompt.append("- Cross-Team: ").append(stats.getCrossTeamDependencies()).append("\n");
        // The average is left out when it is zero or negative. String.format uses the default
        // locale, so the decimal separator can differ from a dot.
        if (stats.getAvgDependencyResolutionDays() > 0) {
            prompt.append("- Avg Resolution: ").append(String.format("%.1f", stats.getAvgDependencyResolutionDays())).append(" days\n");
        }
        // Bottleneck teams
        List<String> affectedTeams = new ArrayList<>();
        if (stats.getDependenciesNetworkData() != null && stats.getDependenciesNetworkData().getBottleneckTeams() != null) {
            for (BottleneckTeamDTO bt : stats.getDependenciesNetworkData().getBottleneckTeams()) {
                if (bt.getTeam() != null && !bt.getTeam().isEmpty()) {
                    affectedTeams.add(bt.getTeam());
                }
            }
        }
        // The bottleneck line appears only when at least one team has a non-empty name.
        if (!affectedTeams.isEmpty()) {
            prompt.append("- Bottleneck Teams: ").append(String.join(", ", affectedTeams)).append("\n");
        }

        // Risks
        prompt.append("\n### Risks\n");
        int risksTotal = stats.getTotalRisks();
        int risksResolved = stats.getResolvedRisks();
        int risksOpen = risksTotal - risksResolved;
        prompt.append("- Total: ").append(risksTotal).append(", Resolved: ").append(risksResolved)
                .append(", Open: ").append(risksOpen).append("\n");
        // Full risk severity breakdown
        Map<String, Integer> risksByLevel = stats.getRisksData() != null && stats.getRisksData().getByLevel() != null
                ? stats.getRisksData().getByLevel() : new HashMap<>();
        prompt.append("- By Severity (all risks): High=").append(risksByLevel.getOrDefault("high", 0));
        prompt.append(", Medium=").append(risksByLevel.getOrDefault("medium", 0));
        prompt.append(", Low=").append(risksByLevel.getOrDefault("low", 0)).append("\n");
        // Open risk severity breakdown
        if (stats.getRisksData() != null && stats.getRisksData().getOpenByLevel() != null) {
            Map<String, Integer> openByLevel = stats.getRisksData().getOpenByLevel();
            prompt.append("- Open by Severity: High=").append(openByLevel.getOrDefault("high", 0));
            prompt.append(", Medium=").append(openByLevel.getOrDefault("medium", 0));
            prompt.append(", Low=").append(openByLevel.getOrDefault("low", 0)).append("\n");
        }
        // Resolved risk severity breakdown
        if (stats.getRisksData() != null && stats.getRisksData().getResolvedByLevel() != null) {
            Map<String, Integer> resolvedByLevel = stats.getRisksData().getResolvedByLevel();
            prompt.append("- Resolved by Severity: High=").append(resolvedByLevel.getOrDefault("high", 0));
            prompt.append(", Medium=").append(resolvedByLevel.getOrDefault("medium", 0));
            prompt.append(", Low=").append(resolvedByLevel.getOrDefault("low", 0)).append("\n");
        }

        // Missed / carried-forward items
        prompt.append("\n### Missed Items\n");
        int carriedFeatures = stats.getCarriedFeatures();
        int carriedStories = stats.getCarriedStories();
        prompt.append("- Features not completed: ").append(carriedFeatures).append("\n");
        prompt.append("- Stories not completed: ").append(carriedStories).append("\n");
        prompt.append("- Breakdown: Deferred to next PI=").append(stats.getDeferredFeaturesCount());
        prompt.append(", Removed from scope=").append(stats.getFeaturesRemoved());
        prompt.append(", Blocked (awaiting external)=").append(carriedFeatures).append("\n\n");
    }

    /**
     * Appends the carry-forward counts, then one line per carried feature. Completion and
     * capability come from the capability outcomes data, matched by feature title.
     */
    private void appendEndOfPiCarryforwardData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Carry-Forward Breakdown\n\n");
        int scopeDeliveredCount = stats.getFeaturesDone();
        // No done count on the stats: derive it from the fallback data
        if (scopeDeliveredCount <= 0) {
            scopeDeliveredCount = deriveScopeDeliveredFromFallback(stats);
        }
        int scopePlannedCount = stats.getScopeStartFeatures();
        // Planned scope falls back to total features when the start-of-PI count is zero or
        // negative.
        if (scopePlannedCount <= 0) {
            scopePlannedCount = stats.getTotalFeatures();
        }
        // The printed lines below read the keys "total", "pct_of_scope", "near_complete",
        // "planned_not_completed", "not_started" and "descoped". A key absent from the map prints
        // as "null".
        Map<String, Object> cf = computeCarryforwardBreakdown(stats, scopeDeliveredCount, scopePlannedCount);
        prompt.append("- Total carry-forward: ").append(cf.get("total"))
                .append(" (").append(cf.get("pct_of_scope")).append("% of scope)\n");
        prompt.append("- Near-complete (80-99%): ").append(cf.get("near_complete")).append("\n");
        prompt.append("- Planned not completed (1-79%): ").append(cf.get("planned_not_completed")).append("\n");
        prompt.append("- Not started (0%): ").append(cf.get("not_started")).append("\n");
        prompt.append("- Descoped: ").append(cf.get("descoped")).append("\n\n");

        // Map feature titles to their completion percentage and capability title.
        Map<String, Integer> featureCompletionMap = new HashMap<>();
        Map<String, String>  featureCapabilityMap = new HashMap<>();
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
                    // A missing or non-numeric completion counts as 0%, and a fractional one is
                    // truncated, so 99.6 becomes 99.
                    int comp = (compObj instanceof Number) ? ((Number) compObj).intValue() : 0;
                    // Untitled features are skipped so they don't all collide on the empty key.
                    if (!fTitle.isEmpty()) {
                        // If two capabilities list the same feature title, the later one
                        // overwrites the earlier in both maps.
                        featureCompletionMap.put(fTitle, comp);
                        if (!capTitle.isEmpty()) featureCapabilityMap.put(fTitle, capTitle);
                    }
                }
            }
        }

        List<Map<String, Object>> carriedDetails = stats.getCarriedFeatureDetails();
        if (carriedDetails != null && !carriedDetails.isEmpty()) {
            prompt.append("### Carried-Forward Feature Details\n");
            for (Map<String, Object> detail : carriedDetails) {
                String title  = detail.get("title")  != null ? detail.get("title").toString()  : "Untitled Feature";
                String status = detail.get("status") != null ? detail.get("status").toString() : "Unknown";
                // Lookup is by exact title. A carried feature whose title matches no capability
                // feature, including one defaulted to "Untitled Feature", gets no completion or
                // capability suffix.
                Integer comp  = featureCompletionMap.get(title);
                String capName = featureCapabilityMap.get(title);
                StringBuilder entry = new StringBuilder("  - ").append(title).append(" | status: ").append(status);
                if (comp != null)  entry.append(" | ").append(comp).append("% complete");
                if (capName != null && !capName.isEmpty()) entry.append(" | capability: ").append(capName);
                prompt.append(entry).append("\n");
            }
            prompt.append("\n");
        }
    }

    /**
     * Appends objective totals, per-objective details and a groups table. An empty or missing
     * value map produces a single placeholder line instead.
     */
    private void appendEndOfPiValueData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // Value section = OBJECTIVES behaviour only.
        // Per-capability values belong to the Capability Outcomes section.
        prompt.append("## Value / Objectives Data\n\n");
        // This instruction is sent to the model as part of the prompt and keeps capability
        // commentary out of the Value section.
        prompt.append("IMPORTANT: The Value section is PURELY about Objectives and their linked items (features/stories). ")
                .append("Do NOT reference capabilities here — capabilities are covered in the Capability Outcomes section.\n\n");

        Map<String, Object> valueData = stats.getValueData();
        // Value data is computed only when stats carries none. An empty map from stats is not
        // recomputed and falls through to the "No value/objectives data" line.
        if (valueData == null) {
            valueData = calculateValueData(stats);
        }
        if (valueData != null && !valueData.isEmpty()) {
            // ── Overall totals ──────────────────────────────────────────────────────
            Object totalObj   = valueData.get("total_objectives");
            Object plannedObj = valueData.get("total_planned_value");
            Object actualObj  = valueData.get("total_actual_value");
            Object valuePct   = valueData.get("value_percentage");
            prompt.append("- Total Objectives: ").append(totalObj != null ? totalObj : "-").append("\n");
            prompt.append("- Planned Value (story points from linked items): ").append(plannedObj != null ? plannedObj : "-").append("\n");
            prompt.append("- Delivered Value (story points from done linked items): ").append(actualObj != null ? actualObj : "-").append("\n");
            prompt.append("- Value Achievement: ").append(valuePct != null ? valuePct + "%" : "-").append("\n\n");

            // ── Individual objectives with linked items ─────────────────────────────
            if (stats.getObjectivesData() != null
                    && stats.getObjectivesData().getObjectivesList() != null
                    && !stats.getObjectivesData().getObjectivesList().isEmpty()) {

                List<ObjectiveDataDTO> objectives = stats.getObjectivesData().getObjectivesList();
                // The heading text tells the model to interpret the objectives rather than list
                // them one by one.
                prompt.append("### Individual Objectives (use this data to interpret business value, do NOT list mechanically)\n\n");
                for (ObjectiveDataDTO obj : objectives) {
                    String title  = obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "Untitled";
                    String status = obj.getStatus() != null ? obj.getStatus() : "-";
                    String groups = (obj.getGroupNames() != null && !obj.getGroupNames().isEmpty())
                            ? String.join(", ", obj.getGroupNames()) : "Ungrouped";

                    prompt.append("**").append(title).append("**\n");
                    prompt.append("  - Status: ").append(status);
                    // Completion is rounded half-up to a whole percent, so 66.5 shows as 67.
                    prompt.append(" | Completion: ").append(Math.round(obj.getCompletionPct())).append("%");
                    prompt.append(" | Linked Features: ").append(obj.getLinkedFeaturesCount());
                    prompt.append(" | BV: ").append(String.format("%.1f", obj.getBvActual())).append(" actual / ")
                           .append(String.format("%.1f", obj.getBvPlan())).append(" planned");
                    prompt.append(" | Groups: ").append(groups).append("\n");

                    // List linked item names
                    if (obj.getLinkedFeatures() != null && !obj.getLinkedFeatures().isEmpty()) {
                        prompt.append("  - Linked items: ").append(String.join(", ", obj.getLinkedFeatures())).append("\n");
                    }
                    // Null and the exact, case-sensitive status "healthy" are omitted. Any other
                    // status is shown as a dependency risk.
                    if (obj.getDependencyStatus() != null && !"healthy".equals(obj.getDependencyStatus())) {
                        prompt.append("  - Dependency risk: ").append(obj.getDependencyStatus()).append("\n");
                    }
                    if (obj.getRisksCount() > 0) {
                        prompt.append("  - Open risks: ").append(obj.getRisksCount()).append("\n");
                    }
                    prompt.append("\n");
                }
            }

            // ── Objective groups summary ─────────────────────────────────────────────
            Object groupsObj = valueData.get("objective_groups");
            // Objective groups are used only when the value is a List. Each element is then cast
            // to a Map without checking.
            if (groupsObj instanceof java.util.List) {
                @SuppressWarnings("unchecked")
                java.util.List<Map<String, Object>> groups = (java.util.List<Map<String, Object>>) groupsObj;
                if (!groups.isEmpty()) {
                    prompt.append("### Objective Groups Summary\n\n");
                    prompt.append("| Group | Objectives | Achievement% |\n");
                    prompt.append("|-------|-----------|-------------|\n");
                    for (Map<String, Object> g : groups) {
                        prompt.append("| ").append(g.getOrDefault("group_name", "Unknown"));
                        prompt.append(" | ").append(g.getOrDefault("objectives_count", 0));
                        prompt.append(" | ").append(g.getOrDefault("percentage", 0)).append("%");
                        prompt.append(" |\n");
                    }
                }
            }
            prompt.append("\n");
        } else {
            prompt.append("No value/objectives data available.\n\n");
        }
    }

    /**
     * Appends one table row per PI comparing its confidence vote with its actual delivery. The
     * rows follow the map's own iteration order.
     */
    private void appendEndOfPiConfidenceData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Confidence Calibration Data\n\n");
        Map<String, Map<String, Double>> confidenceRetrospective = stats.getConfidenceRetrospective();
        if (confidenceRetrospective != null && !confidenceRetrospective.isEmpty()) {
            // Determine the current PI (the one being analyzed)
            String boardTitle = stats.getBoardTitle();
            // For current PI, use avg_delivery_rate from teamState; for other PIs, use the value in confidenceRetrospective
            int currentPiDeliveryRate = 0;
            if (stats.getTeamState() != null) {
                Object avgDeliveryRateObj = stats.getTeamState().get("avg_delivery_rate");
                if (avgDeliveryRateObj instanceof Number) {
                    currentPiDeliveryRate = ((Number) avgDeliveryRateObj).intValue();
                }
            }
            prompt.append("| PI | Confidence Vote | Actual Delivery | Gap |\n");
            prompt.append("|----|----------------|-----------------|-----|\n");
            for (Map.Entry<String, Map<String, Double>> entry : confidenceRetrospective.entrySet()) {
                String piName = entry.getKey();
                Map<String, Double> piData = entry.getValue();
                Double vote = piData.get("confidence vote");
                Double delivery = piData.get("delivery");
                int voteInt = vote != null ? vote.intValue() : 0;
                // Use computed delivery rate for current PI, otherwise use stored value
                int deliveryInt = piName.equals(boardTitle) ? currentPiDeliveryRate : (delivery != null ? delivery.intValue() : 0);
                // Gap is delivery minus vote, so a negative number means the team delivered less
                // than it voted for. For example, a vote of 80 and delivery of 72 gives -8%.
                int gap = deliveryInt - voteInt;
                String marker = piName.equals(boardTitle) ? " (current)" : "";
                prompt.append("| ").append(piName).append(marker);
                prompt.append(" | ").append(voteInt).append("%");
                prompt.append(" | ").append(deliveryInt).append("%");
                // A zero gap also gets the plus sign and prints as "+0%".
                prompt.append(" | ").append(gap >= 0 ? "+" : "").append(gap).append("%");
                prompt.append(" |\n");
            }
            prompt.append("\n");
        } else {
            prompt.append("No confidence retrospective data available.\n\n");
        }
    }

    /**
     * Appends milestone counts and a table of milestones and phases, with "-" or a default label
     * in place of missing fields.
     */
    private void appendEndOfPiMilestoneData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // The whole section is skipped when there is no milestone data or the total is 0, even if
        // a list is present.
        if (stats.getMilestonesData() == null || stats.getMilestonesData().getTotal() == 0) return;
        MilestonesDataDTO md = stats.getMilestonesData();
        prompt.append("## Milestones & Phases\n\n");
        prompt.append("- Total: ").append(md.getTotal());
        prompt.append(", Completed: ").append(md.getCompletedCount());
        prompt.append(", At Risk: ").append(md.getAtRiskCount());
        prompt.append(", Critical: ").append(md.getCriticalCount()).append("\n");
        if (md.getMilestonesList() != null && !md.getMilestonesList().isEmpty()) {
            prompt.append("\n| Title | Type | Date | Status | Risk | Features | Blocking Deps |\n");
            prompt.append("|-------|------|------|--------|------|----------|---------------|\n");
            for (MilestoneDataDTO m : md.getMilestonesList()) {
                prompt.append("| ").append(m.getTitle() != null ? m.getTitle() : "Untitled");
                prompt.append(" | ").append(m.getItemType() != null ? m.getItemType() : "Milestone");
                // Start date wins over milestone date. An end date is appended whenever present,
                // so a phase reads "start - end".
                String date = m.getStartDate() != null ? m.getStartDate()
                        : (m.getMilestoneDate() != null ? m.getMilestoneDate() : "-");
                if (m.getEndDate() != null) {
                    date += " - " + m.getEndDate();
                }
                prompt.append(" | ").append(date);
                prompt.append(" | ").append(m.getStatus() != null ? m.getStatus() : "-");
                prompt.append(" | ").append(m.getRiskLevel() != null ? m.getRiskLevel() : "-");
                prompt.append(" | ").append(m.getFeaturesCount());
                prompt.append(" | ").append(m.getBlockingDependenciesCount());
                prompt.append(" |\n");
            }
        }
        prompt.append("\n");
    }

}
