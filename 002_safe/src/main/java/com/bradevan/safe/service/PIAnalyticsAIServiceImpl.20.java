package com.bradevan.safe.service;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private TemplateEngine templateEngine;

    /**
     * Build plan quality data for template
     * Includes AI hygiene observations combined with existing metrics
     */
    private Map<String, Object> buildPlanQualityData(PIBoardStatsDTO stats, Map<String, Object> aiData) throws Exception {
        // Every key is put on every path, so the template can rely on all of them even when stats
        // has no teams or objectives and aiData is null. stats itself must not be null.
        Map<String, Object> data = new HashMap<>();

        // Extract over-committed count from existing planning health score data
        int overCommitted = 0;
        if (stats.getPlanningHealthScoreData() != null && stats.getPlanningHealthScoreData().getBreakdown() != null
                && stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
            // Stays 0 when any link in the chain is null.
            overCommitted = stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount();
        }
        data.put("overCommitted", overCommitted);

        // Calculate unplanned features by team
        double totalUnplannedPoints = 0;
        int totalUnplannedCount = 0;
        double totalPlannedPoints = 0;
        int teamsWithUnplanned = 0;

        // Get average story size to estimate unplanned item count from points
        double avgStorySize = 3.0; // Default average story points per item
        if (stats.getTotalStories() > 0 && stats.getTotalStoryPoints() > 0) {
            // Example: 120 points over 30 stories gives 4.0. A result of 0.5 becomes 1. A result
            // of 12 becomes 5, not 10.
            avgStorySize = stats.getTotalStoryPoints() / stats.getTotalStories();
            // Bounds: below 1 becomes 1, above 10 falls back to 5
            if (avgStorySize < 1) avgStorySize = 1;
            if (avgStorySize > 10) avgStorySize = 5;
        }

        if (stats.getTeamsHealthData() != null && !stats.getTeamsHealthData().isEmpty()) {
            for (TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
                double unplannedPts = team.getUnplannedOpenPoints();
                if (unplannedPts > 0) {
                    totalUnplannedPoints += unplannedPts;
                    // Estimate unplanned item count by dividing points by average story size
                    // Use Math.round to get whole story count, minimum 1 if there are points
                    int estimatedUnplannedCount = Math.max(1, (int) Math.round(unplannedPts / avgStorySize));
                    totalUnplannedCount += estimatedUnplannedCount;
                    teamsWithUnplanned++;
                }
                // Planned points count for every team, but unplanned points count only when
                // positive, so negative values never reduce the total.
                totalPlannedPoints += team.getPlannedTotalPoints();
            }
        }

        // Calculate risk level based on unplanned ratio
        double totalWork = totalPlannedPoints + totalUnplannedPoints;
        // Bands are exclusive. For example, 30 unplanned against 170 planned gives 30 / 200 * 100
        // = 15, which stays Low because Medium needs more than 15.
        double unplannedRatio = totalWork > 0 ? (totalUnplannedPoints / totalWork * 100) : 0;
        String unplannedLevel = "Low";
        String unplannedLevelColor = "#22c55e";
        if (unplannedRatio > 30) {
            unplannedLevel = "High";
            unplannedLevelColor = "#ef4444";
        } else if (unplannedRatio > 15) {
            unplannedLevel = "Medium";
            unplannedLevelColor = "#f59e0b";
        }

        data.put("totalUnplannedPoints", totalUnplannedPoints);
        data.put("totalUnplannedCount", totalUnplannedCount);
        // Rounds to one decimal for display. Example: 15.46 -> 154.6 -> 155 -> 15.5. The metric
        // row below formats the unrounded ratio instead.
        data.put("unplannedRatio", Math.round(unplannedRatio * 10) / 10.0);
        data.put("unplannedLevel", unplannedLevel);
        data.put("unplannedLevelColor", unplannedLevelColor);
        data.put("teamsWithUnplanned", teamsWithUnplanned);

        // Count objectives without features
        int objectivesWithoutFeatures = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                // Only objectives with exactly zero linked features are counted.
                if (obj.getLinkedFeaturesCount() == 0) {
                    objectivesWithoutFeatures++;
                }
            }
        }
        data.put("objectivesWithoutFeatures", objectivesWithoutFeatures);

        // Count objectives with zero BV (Business Value)
        int objectivesWithZeroBv = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                if (obj.getBvPlan() == 0) {
                    objectivesWithZeroBv++;
                }
            }
        }
        data.put("objectivesWithZeroBv", objectivesWithZeroBv);

        // Extract hygiene observations from AI response (if available)
        // Otherwise use empty list
        List<String> hygieneObservations = new ArrayList<>();
        if (aiData != null) {
            Object hygieneObj = aiData.get("hygiene_observations");
            // The instanceof check leaves the list empty when the key is missing or holds a
            // non-list value. Element types are not checked by the unchecked cast.
            if (hygieneObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> aiObservations = (List<String>) hygieneObj;
                if (aiObservations != null && !aiObservations.isEmpty()) {
                    // This is the list object from aiData itself, not a copy.
                    hygieneObservations = aiObservations;
                }
            }
        }
        data.put("hygieneObservations", hygieneObservations);

        double spilloverRisk = 0;
        String spilloverLevel = "Low";
        String spilloverLevelColor = "#22c55e";
        String spilloverDesc = "All teams within capacity limits. Low risk of spillover.";

        // Calculate spillover risk based on teams over capacity
        if (stats.getTeamsHealthData() != null && !stats.getTeamsHealthData().isEmpty()) {
            int teamsAtRisk = 0;
            double totalSpilloverPoints = 0;

            for (TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
                double loadPct = team.getLoadPercentage();
                // Over 100% capacity means spillover risk
                if (loadPct > 100) {
                    teamsAtRisk++;
                    double excessLoad = loadPct - 100;
                    totalSpilloverPoints += (team.getPlannedTotalPoints() * excessLoad / 100);
                }
            }

            if (teamsAtRisk > 0) {
                // The share is of all teams in the list, not of planned work. Example: 2 of 5
                // teams gives 40 (High), 1 of 5 gives 20 (Medium), 1 of 10 gives 10 (Low branch).
                spilloverRisk = (teamsAtRisk * 100.0 / stats.getTeamsHealthData().size());
                if (spilloverRisk > 30) {
                    spilloverLevel = "High";
                    spilloverLevelColor = "#ef4444";
                    spilloverDesc = teamsAtRisk + " team(s) over capacity. High risk of work spilling into later iterations.";
                } else if (spilloverRisk > 15) {
                    spilloverLevel = "Medium";
                    spilloverLevelColor = "#f59e0b";
                    spilloverDesc = teamsAtRisk + " team(s) over capacity. Moderate risk of spillover.";
                } else {
                    spilloverLevel = "Low";
                    spilloverLevelColor = "#f59e0b";
                    spilloverDesc = teamsAtRisk + " team(s) over capacity. Low risk of spillover.";
                }
            }
        }

        data.put("spilloverRisk", Math.round(spilloverRisk * 10) / 10.0);
        data.put("spilloverLevel", spilloverLevel);
        data.put("spilloverLevelColor", spilloverLevelColor);
        data.put("spilloverDesc", spilloverDesc);

        // Build spillover metrics table
        List<Map<String, Object>> spilloverMetrics = new ArrayList<>();

        // Metric 1: Unplanned work ratio
        Map<String, Object> metric1 = new HashMap<>();
        metric1.put("name", "Unplanned work ratio");
        // A zero ratio shows "-", while the spillover row always prints a number such as "0.0%".
        // String.format uses the default locale, so the decimal separator can vary.
        metric1.put("value", unplannedRatio > 0 ? String.format("%.1f%%", unplannedRatio) : "-");
        metric1.put("comment", "Proportion of work carried over from previous increments or emergent during planning");
        spilloverMetrics.add(metric1);

        // Metric 2: Teams over capacity
        Map<String, Object> metric2 = new HashMap<>();
        metric2.put("name", "Teams over capacity");
        metric2.put("value", String.valueOf(overCommitted));
        metric2.put("comment", "Teams with >85% capacity utilization risk spillover to later iterations");
        spilloverMetrics.add(metric2);

        // Metric 3: Spillover risk percentage
        Map<String, Object> metric3 = new HashMap<>();
        metric3.put("name", "Spillover risk");
        metric3.put("value", String.format("%.1f%%", spilloverRisk));
        metric3.put("comment", "Percentage of teams at risk of work spilling into later iterations");
        spilloverMetrics.add(metric3);

        // Metric 4: Objectives without features
        Map<String, Object> metric4 = new HashMap<>();
        metric4.put("name", "Objectives without features");
        metric4.put("value", String.valueOf(objectivesWithoutFeatures));
        metric4.put("comment", "Objectives lacking executable work reduce delivery confidence");
        spilloverMetrics.add(metric4);

        // Metric 5: Objectives with zero BV
        Map<String, Object> metric5 = new HashMap<>();
        metric5.put("name", "Objectives with zero BV");
        metric5.put("value", String.valueOf(objectivesWithZeroBv));
        metric5.put("comment", "Without Business Value assignment, prioritization decisions become arbitrary");
        spilloverMetrics.add(metric5);

        data.put("spilloverMetrics", spilloverMetrics);

        return data;
    }

    /**
     * Build recommendations data for template
     * Groups recommendations by category and fills in missing fields with defaults
     */
    private Map<String, Object> buildRecommendationsData(PIBoardStatsDTO stats, Map<String, Object> aiData) throws Exception {
        // Both keys are always present, set to empty collections when there are no
        // recommendations.
        Map<String, Object> data = new HashMap<>();

        // Use AI recommendations from aiData
        List<Map<String, Object>> recommendations = extractAIRecommendations(aiData);

        if (recommendations != null && !recommendations.isEmpty()) {
            // Group by category for better organization in template
            Map<String, List<Map<String, Object>>> byCategory = new HashMap<>();
            for (Map<String, Object> rec : recommendations) {
                // Only a missing key falls back to "general". A key present with a null value
                // makes getOrDefault return null, which String.valueOf turns into the group
                // "null".
                String category = String.valueOf(rec.getOrDefault("category", "general"));
                // The map is added to its category list before the defaults below are filled in,
                // but the list holds the same map object, so the grouped view also sees the
                // defaulted title, description and tag.
                byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(rec);

                // Ensure required fields exist (provide defaults if missing)
                if (!rec.containsKey("title") || rec.get("title") == null || String.valueOf(rec.get("title")).trim().isEmpty()) {
                    rec.put("title", "Planning Action");
                }
                if (!rec.containsKey("description") || rec.get("description") == null || String.valueOf(rec.get("description")).trim().isEmpty()) {
                    rec.put("description", "No description available.");
                }
                if (!rec.containsKey("tag") || rec.get("tag") == null || String.valueOf(rec.get("tag")).trim().isEmpty()) {
                    rec.put("tag", "Action");
                }
            }

            data.put("recommendations", recommendations);
            data.put("recommendationsByCategory", byCategory);
        } else {
            data.put("recommendations", new ArrayList<>());
            data.put("recommendationsByCategory", new HashMap<>());
        }

        return data;
    }

    /**
     * Build teams data for template
     */
    private List<Map<String, Object>> buildTeamsData(PIBoardStatsDTO stats) throws Exception {
        // Returns an empty list when there is no team health data. Teams keep their input order,
        // and teamNumber starts at 1.
        List<Map<String, Object>> teams = new ArrayList<>();

        if (stats.getTeamsHealthData() != null && !stats.getTeamsHealthData().isEmpty()) {
            // Count objectives per team first
            Map<String, Integer> objectivesCountByTeam = new HashMap<>();
            if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
                for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                    String teamName = obj.getTeam();
                    if (teamName != null && !teamName.isEmpty()) {
                        // Counting is by exact team name. Objectives with a null or empty team are
                        // skipped.
                        objectivesCountByTeam.put(teamName, objectivesCountByTeam.getOrDefault(teamName, 0) + 1);
                    }
                }
            }

            // Team badge colors for template
            String[] badgeColors = {
                "#3b82f6", "#8b5cf6", "#ec4899", "#f59e0b", "#10b981",
                "#06b6d4", "#6366f1", "#d946ef", "#14b8a6", "#f97316"
            };

            int teamNumber = 1;
            for (TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
                Map<String, Object> teamMap = new HashMap<>();
                teamMap.put("name", team.getName() != null ? team.getName() : "");
                teamMap.put("teamNumber", teamNumber);
                teamMap.put("loadPercentage", team.getLoadPercentage());
                // capacityStatus: 'over_committed' (>85%), 'optimal' (70-85%), 'under_committed' (<70%)
                String capacityStatus = team.getLoadPercentage() > 85.0 ? "over_committed"
                                      : team.getLoadPercentage() >= 70.0 && team.getLoadPercentage() <= 85.0 ? "optimal"
                                      : "under_committed";
                teamMap.put("capacityStatus", capacityStatus);
                teamMap.put("featuresCount", team.getFeaturesPlanned());
                // A team with a null name always gets 0, because no null key is ever inserted
                // above.
                teamMap.put("objectivesCount", objectivesCountByTeam.getOrDefault(team.getName(), 0));
                teamMap.put("totalCapacity", team.getPlannedTotalPoints());
                teamMap.put("plannedPoints", team.getPlannedStoriesCount());
                teamMap.put("unplannedPoints", team.getUnplannedOpenPoints());
                teamMap.put("unplannedCount", team.getUnplannedStoriesCount());
                teamMap.put("risksCount", team.getRisksCount());
                teamMap.put("dependenciesInCount", team.getDependenciesInCount());
                teamMap.put("dependenciesOutCount", team.getDependenciesOutCount());
                // badgeColor for template styling
                String teamColor = team.getColor() != null && !team.getColor().isEmpty() ? team.getColor()
                                                                                          : badgeColors[(teamNumber - 1) % badgeColors.length];
                teamMap.put("badgeColor", teamColor);
                teamMap.put("teamColor", teamColor);
                // Additional fields for template display
                teamMap.put("healthScore", team.getHealthScore());
                teamMap.put("healthIndicator", team.getHealthIndicator());
                teamMap.put("avgVote", team.getAvgVote());

                // Computed fields for template (avoid ternary operations in Thymeleaf)
                double loadPct = team.getLoadPercentage();
                double totalCapacity = team.getPlannedTotalPoints();
                double unplannedPts = team.getUnplannedOpenPoints();
                // The percentage is against planned points only, so it can exceed 100. Example: 12
                // unplanned over 80 planned gives 15, which stays LOW because MEDIUM needs more
                // than 15.
                double unplannedPct = totalCapacity > 0 ? (unplannedPts * 100 / totalCapacity) : 0.0;
                int totalDeps = team.getDependenciesInCount() + team.getDependenciesOutCount();

                // Format backlog ratio: show "n/a" for teams with no stories
                double backlogRatio = team.getBacklogRatio();
                int plannedStoriesCount = team.getPlannedStoriesCount();
                int unplannedStoriesCount = team.getUnplannedStoriesCount();
                String backlogRatioFormatted = "n/a";
                // Only the formatted text turns into "n/a". The raw backlogRatio is still put
                // unchanged.
                if (plannedStoriesCount > 0 || unplannedStoriesCount > 0) {
                    backlogRatioFormatted = String.format("%.1f", backlogRatio);
                }

                teamMap.put("loadPercentageFormatted", String.format("%.1f", loadPct));
                teamMap.put("totalCapacityFormatted", String.format("%.0f", totalCapacity));
                teamMap.put("unplannedPtsFormatted", String.format("%.0f", unplannedPts));
                teamMap.put("unplannedPctFormatted", String.format("%.0f", unplannedPct));
                teamMap.put("totalDependencies", totalDeps);
                // plannedFeatures = planned features, unplannedFeatures = total minus planned
                teamMap.put("plannedFeatures", team.getFeaturesPlanned());
                teamMap.put("unplannedFeatures", team.getFeaturesCountTotal() - team.getFeaturesPlanned());

                // Backlog ratio fields
                teamMap.put("backlogRatio", backlogRatio);
                teamMap.put("backlogRatioFormatted", backlogRatioFormatted);
                teamMap.put("plannedStoriesCount", plannedStoriesCount);
                teamMap.put("unplannedStoriesCount", unplannedStoriesCount);
                teamMap.put("topPartnerTeams", team.getTopPartnerTeams() != null ? team.getTopPartnerTeams() : "n/a");

                // Style helpers to avoid ternary operations in templates
                teamMap.put("unplannedRiskLevel", unplannedPct > 30 ? "HIGH" : unplannedPct > 15 ? "MEDIUM" : "LOW");
                // Each colour value carries its own "; color: ..." declaration, so it reads as CSS
                // only when inserted into an inline style after a property name.
                teamMap.put("unplannedRiskColor", unplannedPct > 30 ? "#fee2e2; color: #991b1b" : unplannedPct > 15 ? "#fef3c7; color: #92400e" : "#d1fae5; color: #065f46");
                teamMap.put("loadColor", loadPct > 85 ? "#fee2e2; color: #991b1b" : loadPct >= 70 ? "#fef3c7; color: #92400e" : "#d1fae5; color: #065f46");
                // dependencyLevel uses thresholds: 'High' (>5), 'Medium' (>0), 'Low' (0)
                teamMap.put("dependencyLevel", totalDeps > 5 ? "High" : totalDeps > 0 ? "Medium" : "Low");
                teamMap.put("dependencyColor", totalDeps > 5 ? "#fef3c7; color: #92400e" : totalDeps > 0 ? "#e0f2fe; color: #0c4a6e" : "#d1fae5; color: #065f46");
                // Exactly 3 risks is not high.
                teamMap.put("hasHighRisk", team.getRisksCount() > 3);

                teams.add(teamMap);
                teamNumber++;
            }
        }

        return teams;
    }

    /**
     * Format AI response as HTML using Thymeleaf templates
     */
    private String formatAsHtml(String aiResponse, PIBoardStatsDTO stats, String templateFormat, AIAnalyticsReport.ReportType reportType) throws Exception {
        LOGGER.debug("========== FORMAT AS HTML - START ==========");
        LOGGER.debug("Report Type: {}", reportType);
        LOGGER.debug("Template Format: {}", templateFormat);
        LOGGER.debug("AI Response present: {}", aiResponse != null);
        if (aiResponse != null) {
            LOGGER.debug("AI Response length: {} characters", aiResponse.length());
            // Math.min keeps substring in range for responses shorter than 500 characters.
            LOGGER.debug("AI Response (first 500 chars): {}", aiResponse.substring(0, Math.min(500, aiResponse.length())));
        }

        // If reportType is null, default to PI_PLANNING_REPORT
        // This ensures we always have a valid report type for template selection
        if (reportType == null) {
            LOGGER.warn("reportType is null, defaulting to PI_PLANNING_REPORT");
            // This is set before parsing because parseAIResponse and template selection both take
            // the report type.
            reportType = AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
        }

        // Parse AI response to JSON
        LOGGER.debug("Parsing AI response to JSON...");
        Map<String, Object> aiData = parseAIResponse(aiResponse, reportType);

        // Normalization runs after parsing and before validation, so validation sees the
        // normalized fields.
        if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
            applyEndOfPiSplitFieldNormalization(aiData);
        }
        // aiData may be null here, so the logging guards against it.
        LOGGER.debug("AI Data parsed - Keys present: {}", aiData != null ? aiData.keySet() : "NULL");
        LOGGER.debug("AI Data parsed - Field count: {}", aiData != null ? aiData.size() : 0);

        // Validate AI response structure based on report type
        validateAIResponseForReportType(aiData, reportType);

        // Prepare template context
        String companyId = getCompanyName();
        String boardTitle = stats.getBoardTitle() != null ? stats.getBoardTitle() : "PI Planning";
        String dateRange = formatDateRange(stats.getStartDate(), stats.getEndDate());
        // When formatDateRange yields nothing, both raw dates are joined with an en dash. If
        // either date is null, the result is "".
        String dateStr = dateRange.isEmpty() ? (stats.getStartDate() != null && stats.getEndDate() != null ? stats.getStartDate() + " – " + stats.getEndDate() : "") : dateRange;
        // A new SimpleDateFormat per call avoids sharing a non-thread-safe formatter. Month names
        // and time follow the JVM default locale and time zone.
        String generatedAt = new java.text.SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm a").format(new Date());

        // Create Thymeleaf context
        Context context = new Context();
        context.setVariable("companyId", companyId);
        context.setVariable("boardTitle", boardTitle);
        context.setVariable("dateStr", dateStr);
        context.setVariable("generatedAt", generatedAt);
        context.setVariable("stats", stats);

        String templateName;

        if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
            // END OF PI REPORT
            LOGGER.debug("Populating context for End of PI Report");
            templateName = "end-of-increment-report";
            context.setVariable("startDate", stats.getStartDate());
            context.setVariable("endDate", stats.getEndDate());
            context.setVariable("teamsCount", stats.getTotalTeams());
            context.setVariable("generatedDate", new java.text.SimpleDateFormat("dd MMM yyyy").format(new Date()));
            populateEndOfPiReportContext(context, stats, aiData, companyId, boardTitle, dateStr);
        } else {
            // PI PLANNING REPORT
            LOGGER.debug("Populating context for PI Planning Report with templateFormat: {}", templateFormat);
            // Only the exact value "executive" selects the executive template. Null or any other
            // value falls back to the standard one.
            templateName = "executive".equals(templateFormat) ? "executive-pi-planning-report" : "pi-planning-report";
            populatePIPlanningReportContext(context, stats, aiData, templateFormat, companyId, boardTitle, dateStr);
        }

        LOGGER.debug("Selected template: {}", templateName);

        // Render template using Thymeleaf
        try {
            String html = templateEngine.process(templateName, context);
            LOGGER.debug("Template rendered successfully: {} ({} characters)", templateName, html.length());
            return html;
        } catch (Exception e) {
            LOGGER.error("Error rendering template '{}': {}", templateName, StringUtils.getTraceString(e));
            // The caller receives error HTML rather than an exception. The cause is only logged.
            return generateErrorHtml("Template rendering error: " + templateName);
        }
    }

}
