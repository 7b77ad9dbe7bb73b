package com.bradevan.safe.service;
import com.bradevan.safe.dto.DependencyLinkDTO;
import com.bradevan.safe.dto.HealthScoreBreakdownDTO;
import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {



    /**
     * Builds the map of placeholder name to text for one board. stats must not be null. Each line
     * output ends with "\n", and an empty list gets the same fallback text as a null one. The
     * health score keys are the one exception: they are left out of the map entirely when their
     * source object is null.
     */
    private Map<String, String> extractPlaceholders(PIBoardStatsDTO stats) throws Exception {
        Map<String, String> placeholders = new HashMap<>();

        // Basic overview placeholders
        placeholders.put("boardTitle", stats.getBoardTitle() != null ? stats.getBoardTitle() : "-");
        // Missing text values become "-" rather than null, so every key written here holds a
        // printable string.
        placeholders.put("startDate", stats.getStartDate() != null ? stats.getStartDate() : "-");
        placeholders.put("endDate", stats.getEndDate() != null ? stats.getEndDate() : "-");
        // Primitive counts are written as-is, so a zero count shows as "0", not "-".
        placeholders.put("totalTeams", String.valueOf(stats.getTotalTeams()));
        placeholders.put("totalSprints", String.valueOf(stats.getTotalSprints()));
        placeholders.put("daysRemaining", String.valueOf(stats.getDaysRemaining()));

        // Formatted sections using buildXxxSection methods
        placeholders.put("deliveryStatisticsSection", buildDeliveryStatisticsSection(stats));
        placeholders.put("sprintVelocitySection", buildSprintVelocitySection(stats));
        placeholders.put("teamPerformanceSection", buildTeamPerformanceSection(stats));
        placeholders.put("teamStateSummarySection", buildTeamStateSummarySection(stats));
        placeholders.put("scopeDataSection", buildScopeDataSection(stats));
        placeholders.put("capabilityOutcomesSection", buildCapabilityOutcomesSection(stats));
        placeholders.put("escalationsSection", buildEscalationsSection(stats));
        placeholders.put("impedimentsSection", buildImpedimentsSection(stats));
        placeholders.put("valueAccelerationSection", buildValueAccelerationSection(stats));
        placeholders.put("frictionDataSection", buildFrictionDataSection(stats));
        placeholders.put("carryforwardSection", buildCarryforwardSection(stats));
        placeholders.put("valueDataSection", buildValueDataSection(stats));
        placeholders.put("confidenceDataSection", buildConfidenceDataSection(stats));
        placeholders.put("milestoneDataSection", buildMilestoneDataSection(stats));

        // Health score breakdown placeholders
        if (stats.getPlanningHealthScoreData() != null) {
            // String.format without a Locale uses the default format locale, so "%.1f" may print a
            // comma as the decimal separator on some hosts.
            placeholders.put("healthScore", String.format("%.1f", stats.getPlanningHealthScoreData().getScore()));
            if (stats.getPlanningHealthScoreData().getBreakdown() != null) {
                HealthScoreBreakdownDTO breakdown = stats.getPlanningHealthScoreData().getBreakdown();
                // Each breakdown part is checked on its own, so one missing part drops only its
                // own keys and leaves the others in place.
                if (breakdown.getCapacityHealth() != null) {
                    placeholders.put("capacityOverCommittedCount", String.valueOf(breakdown.getCapacityHealth().getOverCommittedCount()));
                    placeholders.put("capacityTotalTeams", String.valueOf(breakdown.getCapacityHealth().getTotalTeams()));
                    // The ratio is a fraction and is scaled to a percentage here, e.g. 0.25
                    // becomes "25.0".
                    placeholders.put("capacityRatioPct", String.format("%.1f", breakdown.getCapacityHealth().getRatio() * 100));
                }
                if (breakdown.getRiskHealth() != null) {
                    placeholders.put("riskHighUnmitigatedCount", String.valueOf(breakdown.getRiskHealth().getHighUnmitigatedCount()));
                    placeholders.put("riskHighTotal", String.valueOf(breakdown.getRiskHealth().getHighTotal()));
                }
                if (breakdown.getDependencyHealth() != null) {
                    placeholders.put("dependencyBottleneckCount", String.valueOf(breakdown.getDependencyHealth().getBottleneckCount()));
                    placeholders.put("dependencyTotalTeams", String.valueOf(breakdown.getDependencyHealth().getTotalTeams()));
                    placeholders.put("dependencyRatioPct", String.format("%.1f", breakdown.getDependencyHealth().getRatio() * 100));
                }
                if (breakdown.getSprintOneReadiness() != null) {
                    placeholders.put("sprintOneRisks", String.valueOf(breakdown.getSprintOneReadiness().getSprintOneRisks()));
                }
            }
        }

        // Features placeholders
        placeholders.put("totalFeatures", String.valueOf(stats.getTotalFeatures()));
        placeholders.put("featuresDone", String.valueOf(stats.getFeaturesDone()));
        placeholders.put("featuresInProgress", String.valueOf(stats.getFeaturesInProgress()));
        placeholders.put("featuresToDo", String.valueOf(stats.getFeaturesToDo()));
        // The summary reads the same three getters as the keys above. It does not use
        // totalFeatures, so it only adds up to that total if the source values do.
        placeholders.put("featureStatusSummary", 
            stats.getFeaturesDone() + " done, " + 
            stats.getFeaturesInProgress() + " in progress, " + 
            stats.getFeaturesToDo() + " to do");

        // Unplanned features calculation
        placeholders.put("unplannedFeatures", String.valueOf(stats.getUnplannedFeatures()));
        // The guard avoids dividing by zero when there are no features, and a zero or negative
        // total gives 0.0. The cast forces floating-point division, e.g. 3 unplanned of 12 total
        // gives "25.0" instead of 0.
        double unplannedFeaturePct = stats.getTotalFeatures() > 0 
            ? (stats.getUnplannedFeatures() / (double) stats.getTotalFeatures()) * 100 
            : 0.0;
        placeholders.put("unplannedFeaturePct", String.format("%.1f", unplannedFeaturePct));

        placeholders.put("avgFeatureSizeInPoints", String.format("%.1f", stats.getAvgFeatureSizeInPoints()));
        placeholders.put("avgStoriesPerFeature", String.format("%.1f", stats.getAvgStoriesPerFeature()));

        // Stories placeholders
        placeholders.put("totalStories", String.valueOf(stats.getTotalStories()));
        placeholders.put("totalStoryPoints", String.format("%.1f", stats.getTotalStoryPoints()));

        // Capacity metrics
        placeholders.put("totalCapacity", String.format("%.1f", stats.getTotalCapacity()));
        placeholders.put("totalLoad", String.format("%.1f", stats.getTotalLoad()));
        placeholders.put("totalCommittedLoad", String.format("%.1f", stats.getTotalCommittedLoad()));
        placeholders.put("capacityUtilization", String.format("%.1f", stats.getCapacityUtilization()));

        // Teams health data
        if (stats.getTeamsHealthData() != null && !stats.getTeamsHealthData().isEmpty()) {
            StringBuilder teamsBuilder = new StringBuilder();
            for (TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
                // Each team becomes a "### " heading followed by bullet lines. The trailing "\n\n"
                // on the last line leaves a blank line between teams.
                teamsBuilder.append("### ").append(team.getName() != null ? team.getName() : "Unknown Team").append("\n");
                teamsBuilder.append("- Health Score: ").append(String.format("%.1f", team.getHealthScore())).append(" / 10\n");
                teamsBuilder.append("- Health Indicator: ").append(team.getHealthIndicator() != null ? team.getHealthIndicator() : "-").append("\n");
                teamsBuilder.append("- Load Percentage: ").append(String.format("%.1f", team.getLoadPercentage())).append("%\n");
                teamsBuilder.append("- Features Planned: ").append(team.getFeaturesPlanned()).append(" / ").append(team.getFeaturesCountTotal()).append(" total\n");
                teamsBuilder.append("- Planned Total Points: ").append(String.format("%.1f", team.getPlannedTotalPoints())).append(" SP\n");
                teamsBuilder.append("- Unplanned Open Points: ").append(String.format("%.1f", team.getUnplannedOpenPoints())).append(" SP\n");
                teamsBuilder.append("- Inbound Dependencies: ").append(team.getDependenciesInCount()).append("\n");
                teamsBuilder.append("- Outbound Dependencies: ").append(team.getDependenciesOutCount()).append("\n");
                teamsBuilder.append("- Risks Count: ").append(team.getRisksCount()).append("\n\n");
            }
            placeholders.put("teamsHealthData", teamsBuilder.toString());
        } else {
            placeholders.put("teamsHealthData", "No team health data available.\n");
        }

        // Dependencies data
        placeholders.put("totalDependencies", String.valueOf(stats.getTotalDependencies()));
        placeholders.put("blockedDependencies", String.valueOf(stats.getBlockedDependencies()));
        placeholders.put("atRiskDependencies", String.valueOf(stats.getAtRiskDependencies()));
        placeholders.put("resolvedDependencies", String.valueOf(stats.getResolvedDependencies()));

        // The checks run left to right and stop at the first failure, so the network list is never
        // read when its wrapper is null.
        if (stats.getDependenciesNetworkData() != null && stats.getDependenciesNetworkData().getNetwork() != null 
                && !stats.getDependenciesNetworkData().getNetwork().isEmpty()) {
            StringBuilder depsBuilder = new StringBuilder();
            for (DependencyLinkDTO dep : stats.getDependenciesNetworkData().getNetwork()) {
                depsBuilder.append("- FROM: ").append(dep.getFromTeam() != null ? dep.getFromTeam() : "-");
                depsBuilder.append(" (").append(dep.getFromFeature() != null ? dep.getFromFeature() : "-").append(")");
                depsBuilder.append(" TO: ").append(dep.getToTeam() != null ? dep.getToTeam() : "-");
                depsBuilder.append(" (").append(dep.getToFeature() != null ? dep.getToFeature() : "-").append(")");
                depsBuilder.append(" | Status: ").append(dep.getStatus() != null ? dep.getStatus() : "-");
                depsBuilder.append(" | Type: ").append(dep.getLinkType() != null ? dep.getLinkType() : "-");
                depsBuilder.append("\n");
            }
            placeholders.put("dependenciesNetworkDetails", depsBuilder.toString());
        } else {
            placeholders.put("dependenciesNetworkDetails", "No dependency network data available.\n");
        }

        // Risks data
        placeholders.put("totalRisks", String.valueOf(stats.getTotalRisks()));
        placeholders.put("highPriorityRisks", String.valueOf(stats.getHighPriorityRisks()));
        placeholders.put("resolvedRisks", String.valueOf(stats.getResolvedRisks()));

        if (stats.getRisksData() != null && stats.getRisksData().getRisksList() != null 
                && !stats.getRisksData().getRisksList().isEmpty()) {
            StringBuilder risksBuilder = new StringBuilder();
            for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                risksBuilder.append("- [").append(risk.getSeverity() != null ? risk.getSeverity() : "-").append("] ");
                risksBuilder.append(risk.getTitle() != null ? risk.getTitle() : "Untitled Risk");
                risksBuilder.append(" | Status: ").append(risk.getStatus() != null ? risk.getStatus() : "-");
                // A null or empty mitigation drops the whole " | Mitigation:" segment instead of
                // printing "-".
                if (risk.getMitigation() != null && !risk.getMitigation().isEmpty()) {
                    risksBuilder.append(" | Mitigation: ").append(risk.getMitigation());
                }
                risksBuilder.append("\n");
            }
            placeholders.put("risksDetails", risksBuilder.toString());
        } else {
            placeholders.put("risksDetails", "No risks data available.\n");
        }

        // Objectives (Business Objectives & Value)
        if (stats.getObjectivesData() != null) {
            placeholders.put("totalObjectives", String.valueOf(stats.getObjectivesData().getTotal()));
            
            // A missing BV summary gives "-" for totalPlannedBV, while totalObjectives is still
            // filled in.
            if (stats.getObjectivesData().getBvSummary() != null) {
                placeholders.put("totalPlannedBV", String.format("%.1f", stats.getObjectivesData().getBvSummary().getTotalPlanned()));
            } else {
                placeholders.put("totalPlannedBV", "-");
            }

            if (stats.getObjectivesData().getByStatus() != null) {
                StringBuilder statusBuilder = new StringBuilder();
                // Entries come out in the iteration order of the returned map. An empty but
                // non-null map yields an empty string, not "-\n".
                for (Map.Entry<String, Integer> entry : stats.getObjectivesData().getByStatus().entrySet()) {
                    statusBuilder.append("  • ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                }
                placeholders.put("objectivesByStatus", statusBuilder.toString());
            } else {
                placeholders.put("objectivesByStatus", "-\n");
            }

            // Objectives with a null key are shown as "Untitled". The BV is always formatted with
            // one decimal.
            if (stats.getObjectivesData().getObjectivesList() != null && !stats.getObjectivesData().getObjectivesList().isEmpty()) {
                StringBuilder objBuilder = new StringBuilder();
                for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                    objBuilder.append("  • [").append(obj.getStatus() != null ? obj.getStatus() : "-").append("] ");
                    objBuilder.append(obj.getObjectiveKey() != null ? obj.getObjectiveKey() : "Untitled");
                    objBuilder.append(" | Team/Group: ").append(obj.getGroupName() != null ? obj.getGroupName() : "-");
                    objBuilder.append(" | BV: ").append(String.format("%.1f", obj.getBvPlan()));
                    objBuilder.append(" | Linked Features: ").append(obj.getLinkedFeaturesCount());
                    objBuilder.append("\n");
                }
                placeholders.put("objectivesDetails", objBuilder.toString());
            } else {
                placeholders.put("objectivesDetails", "No objectives details available.\n");
            }
        } else {
            // When there is no objectives data, the same four keys are still set, so the map
            // carries the same objective keys on both branches.
            placeholders.put("totalObjectives", "-");
            placeholders.put("totalPlannedBV", "-");
            placeholders.put("objectivesByStatus", "-\n");
            placeholders.put("objectivesDetails", "No objectives data available.\n");
        }

        // Milestones (Key Milestones & Progress)
        if (stats.getMilestonesData() != null) {
            // These counts are taken as reported. They are not recomputed from the milestone list
            // below.
            placeholders.put("totalMilestones", String.valueOf(stats.getMilestonesData().getTotal()));
            placeholders.put("milestonesAtRiskCount", String.valueOf(stats.getMilestonesData().getAtRiskCount()));
            placeholders.put("milestonesCriticalCount", String.valueOf(stats.getMilestonesData().getCriticalCount()));
            placeholders.put("milestonesCompletedCount", String.valueOf(stats.getMilestonesData().getCompletedCount()));

            if (stats.getMilestonesData().getMilestonesList() != null && !stats.getMilestonesData().getMilestonesList().isEmpty()) {
                StringBuilder milestonesBuilder = new StringBuilder();
                for (MilestoneDataDTO milestone : stats.getMilestonesData().getMilestonesList()) {
                    // A missing item type is labelled "Milestone". The title is wrapped in double
                    // quotes in the output line.
                    String itemType = milestone.getItemType() != null ? milestone.getItemType() : "Milestone";
                    milestonesBuilder.append("  • ").append(itemType).append(": \"");
                    milestonesBuilder.append(milestone.getTitle() != null ? milestone.getTitle() : "Untitled").append("\"");
                    milestonesBuilder.append(" | Status: ").append(milestone.getStatus() != null ? milestone.getStatus() : "-");
                    // As with risk mitigation, a null or empty risk level omits the " | Risk:"
                    // segment entirely.
                    if (milestone.getRiskLevel() != null && !milestone.getRiskLevel().isEmpty()) {
                        milestonesBuilder.append(" | Risk: ").append(milestone.getRiskLevel());
                    }
                    milestonesBuilder.append(" | Linked Features: ").append(milestone.getFeaturesCount());
                    milestonesBuilder.append("\n");
                }
                placeholders.put("milestonesDetails", milestonesBuilder.toString());
            } else {
                placeholders.put("milestonesDetails", "No milestones details available.\n");
            }
        } else {
            // Without milestone data, every milestone key still gets a value. The counts use "-"
            // rather than "0", so a missing source can be told apart from a real zero.
            placeholders.put("totalMilestones", "-");
            placeholders.put("milestonesAtRiskCount", "-");
            placeholders.put("milestonesCriticalCount", "-");
            placeholders.put("milestonesCompletedCount", "-");
            placeholders.put("milestonesDetails", "No milestones data available.\n");
        }

        // The caller receives this HashMap directly. Keys are written only once above, so no later
        // put overwrites an earlier value.
        return placeholders;
    }

}
