package com.bradevan.safe.service;

import com.bradevan.safe.dto.BottleneckTeamDTO;
import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds the maps a report template reads, from PIBoardStatsDTO plus optional AI narrative data.
 * Most AI-driven sections fall back to values derived from the stats when the AI data is missing.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    
    /**
     * Build dependency impact (objectives that are blocked or at risk)
     */
    private Map<String, Object> buildDependencyImpact(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> impact = new HashMap<>();
        List<String> objectivesBlocked = new ArrayList<>();
        
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                if ("blocked".equals(obj.getDependencyStatus()) || "at_risk".equals(obj.getDependencyStatus())) {
                    // A null id is stored as "" so every matching objective still counts. The
                    // status match is exact and case-sensitive.
                    objectivesBlocked.add(obj.getObjectiveId() != null ? obj.getObjectiveId() : "");
                }
            }
        }
        
        impact.put("objectivesBlocked", objectivesBlocked);
        return impact;
    }
    
    /**
     * Build planning health score
     */
    private Map<String, Object> buildPlanningHealthScore(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> healthScore = new HashMap<>();
        // With health data but no breakdown, "breakdown" is left out entirely. Only the else
        // branch guarantees both keys. Likewise "capacityHealth" is only present when the DTO has
        // it.
        if (stats.getPlanningHealthScoreData() != null) {
            healthScore.put("score", stats.getPlanningHealthScoreData().getScore());
            if (stats.getPlanningHealthScoreData().getBreakdown() != null) {
                Map<String, Object> breakdown = new HashMap<>();
                if (stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
                    Map<String, Object> capacity = new HashMap<>();
                    capacity.put("overCommittedCount", 
                        stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount());
                    breakdown.put("capacityHealth", capacity);
                }
                healthScore.put("breakdown", breakdown);
            }
        } else {
            healthScore.put("score", 0.0);
            healthScore.put("breakdown", new HashMap<>());
        }
        return healthScore;
    }
    
    /**
     * Build confidence data
     */
    private Map<String, Object> buildConfidenceData(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> confidence = new HashMap<>();
        Map<String, Object> piLevel = new HashMap<>();
        piLevel.put("average", 0.0);
        confidence.put("piLevel", piLevel);
        return confidence;
    }
    
    /**
     * Extract portfolio summary by context from AI narrative data.
     * Returns an empty map if the data is missing or not a map.
     * 
     * @param aiData AI narrative data map (may be null or incomplete)
     * @return Map of context to summary text
     */
    private Map<String, String> extractPortfolioSummaryByContext(Map<String, Object> aiData) throws Exception {
        // If aiData is null or empty, return empty map
        if (aiData == null || aiData.isEmpty()) {
            return new HashMap<>();
        }
        
        Object raw = aiData.get("portfolio_summary_by_context");
        // A missing or non-map value gives an empty map. Values go through String.valueOf, so a
        // null value becomes the text "null".
        if (raw instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) raw;
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return result;
        }
        // If missing or not a map, return empty map
        return new HashMap<>();
    }
    
    /**
     * Build executive summary data for template
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> buildExecutiveSummaryData(PIBoardStatsDTO stats, Map<String, Object> aiData, 
                                                          double healthScore, String healthScoreStr, int highRisks) throws Exception {
        Map<String, Object> data = new HashMap<>();
        
        // Thresholds are inclusive: 7.0 is Green, 6.9 and 5.0 are Amber, 4.99 is Red. The same
        // cut-offs appear at 114 and 333 and must stay in sync.
        String healthStatusClass = healthScore >= 7.0 ? "readiness-green" : (healthScore >= 5.0 ? "readiness-amber" : "readiness-red");
        String healthStatus = healthScore >= 7.0 ? "Green" : (healthScore >= 5.0 ? "Amber" : "Red");
        data.put("healthStatusClass", healthStatusClass);
        data.put("healthStatus", healthStatus);
        // Formats to one decimal with the default locale, so 6.75 becomes "6.8" and some locales
        // use a comma. This is "-" when there is no health data, independent of healthScore.
        data.put("deterministicHealthScore", 
            stats.getPlanningHealthScoreData() != null ? String.format("%.1f", stats.getPlanningHealthScoreData().getScore()) : "-");
        data.put("aiAdjustedHealthScore", healthScoreStr);
        data.put("executiveSummaryBrief", extractAIValue(aiData, "executive_summary_brief", null));
        
        // Key Strengths - automatically calculated if AI data is missing
        List<String> keyStrengths = extractAIList(aiData, "key_strengths");
        // The fallback runs only when the AI list is missing or empty. A non-empty AI list is used
        // as is, with no size cap, unlike concerns and decisions.
        if (keyStrengths == null || keyStrengths.isEmpty()) {
            // Automatically calculate key strengths from deterministic data
            keyStrengths = new ArrayList<>();
            keyStrengths.add("Program board populated with " + stats.getTotalFeatures() + " planned features and " + stats.getTotalStories() + " stories across " + stats.getTotalTeams() + " teams");
            
            int mitigatedRisks = 0;
            if (stats.getRisksData() != null && stats.getRisksData().getRisksList() != null) {
                for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                    if (risk.isHasMitigation()) {
                        mitigatedRisks++;
                    }
                }
            }
            // The total prefers risksData.getTotal() over getTotalRisks(). Mitigations are only
            // counted from the risks list, so without risksData the line reads "0 out of N".
            int totalRisks = stats.getRisksData() != null ? stats.getRisksData().getTotal()
                : stats.getTotalRisks();
            // This is skipped when there are no risks, so "0 out of 0" is never shown.
            if (totalRisks > 0) {
                keyStrengths.add(mitigatedRisks + " out of " + totalRisks + " risks have mitigation plans in place");
            }
            
            int totalObjectives = stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null ? stats.getObjectivesData().getObjectivesList().size() : 0;
            // This is added even when the objectives count is 0.
            keyStrengths.add("Teams collaboratively planned " + totalObjectives + " objectives with clear ownership");
        }
        data.put("keyStrengths", keyStrengths);
        
        // Key Concerns - automatically calculated if AI data is missing
        List<String> keyConcerns = extractAIList(aiData, "key_concerns");
        if (keyConcerns == null || keyConcerns.isEmpty()) {
            // Generate programmatic key concerns based on deterministic rules
            keyConcerns = new ArrayList<>();
            
            int overCommitted = 0;
            if (stats.getPlanningHealthScoreData() != null && 
                stats.getPlanningHealthScoreData().getBreakdown() != null && 
                stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
                overCommitted = stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount();
            }
            
            // Both checks can fail, leaving keyConcerns as an empty list.
            if (overCommitted > 0) {
                keyConcerns.add(overCommitted + " teams have high unplanned work ratios requiring attention");
            }
            if (highRisks > 0) {
                keyConcerns.add(highRisks + " high-level risks require immediate mitigation before Sprint 1");
            }
        } else {
            // Limit AI-generated concerns to max 5
            if (keyConcerns.size() > 5) {
                // subList returns a view backed by the extracted list, keeping the first five
                // items in order.
                keyConcerns = keyConcerns.subList(0, 5);
            }
        }
        data.put("keyConcerns", keyConcerns);
        
        // Recommendations - automatically calculated if AI data is missing
        List<Map<String, Object>> recommendations = extractAIRecommendations(aiData);
        if (recommendations == null || recommendations.isEmpty()) {
            // Automatically calculate recommendations from deterministic data
            recommendations = new ArrayList<>();
            // decisionNum only advances when a rec is added, so numbers have no gaps. With 0
            // over-committed teams and 2 high risks, the risk rec is number 1.
            int decisionNum = 0;
            
            // Check for over-committed teams
            int overCommitted = 0;
            if (stats.getPlanningHealthScoreData() != null && 
                stats.getPlanningHealthScoreData().getBreakdown() != null && 
                stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
                overCommitted = stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount();
            }
            
            if (overCommitted > 0) {
                decisionNum++;
                Map<String, Object> rec = new HashMap<>();
                rec.put("number", decisionNum);
                rec.put("action", "Address over-commitment in top " + overCommitted + " teams with high unplanned work");
                rec.put("owner", "RTE / Program Management");
                recommendations.add(rec);
            }
            
            if (highRisks > 0) {
                decisionNum++;
                Map<String, Object> rec = new HashMap<>();
                rec.put("number", decisionNum);
                rec.put("action", "Mitigate " + highRisks + " high-level risks before Sprint 1");
                rec.put("owner", "Risk Owners / Architecture");
                recommendations.add(rec);
            }
        } else {
            // Limit AI-generated recommendations to max 5 and ensure proper format
            if (recommendations.size() > 5) {
                recommendations = recommendations.subList(0, 5);
            }
            
            // Ensure each recommendation has required fields (number, owner, team)
            for (int i = 0; i < recommendations.size(); i++) {
                Map<String, Object> rec = recommendations.get(i);
                // Renumbering overwrites any number the AI supplied, so after the cap the
                // decisions always read 1..n with no gaps. The maps from extractAIRecommendations
                // are changed in place.
                rec.put("number", i + 1);
                
                // If owner is missing but team exists, use team as owner
                if (!rec.containsKey("owner") && rec.containsKey("team")) {
                    rec.put("owner", rec.get("team"));
                }
                
                // Ensure owner and team exist (even if empty)
                if (!rec.containsKey("owner")) {
                    rec.put("owner", "Program Management");
                }
                if (!rec.containsKey("team")) {
                    // The key is stored with a null value so containsKey("team") is true for every
                    // decision.
                    rec.put("team", null);
                }
            }
        }
        data.put("decisions", recommendations);
        
        return data;
    }
    
    /**
     * Build sidebar cards data
     */
    private Map<String, Object> buildSidebarCardsData(PIBoardStatsDTO stats, double healthScore) throws Exception {
        Map<String, Object> data = new HashMap<>();
        
        // Basic stats
        int totalFeatures = stats.getTotalFeatures();
        int totalStories = stats.getTotalStories();
        int totalTeams = stats.getTotalTeams();
        int totalObjectives = stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null 
            ? stats.getObjectivesData().getObjectivesList().size() : 0;
        int totalRisks = stats.getRisksData() != null ? stats.getRisksData().getTotal()
            : stats.getTotalRisks();
        int totalDependencies = stats.getDependenciesNetworkData() != null 
            ? stats.getDependenciesNetworkData().getTotalCount() : 0;
        
        // Over-committed teams
        int overCommitted = 0;
        if (stats.getPlanningHealthScoreData() != null && stats.getPlanningHealthScoreData().getBreakdown() != null && stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
            overCommitted = stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount();
        }
        
        // Objectives with zero planned business value
        int zeroBv = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                if (obj.getBvPlan() == 0) {
                    zeroBv++;
                }
            }
        }
        
        // Objectives with linked features
        int linkedCount = 0;
        int unlinkedCount = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                // Each objective lands in exactly one bucket, so linkedCount + unlinkedCount
                // equals totalObjectives.
                if (obj.getLinkedFeaturesCount() > 0) {
                    linkedCount++;
                } else {
                    unlinkedCount++;
                }
            }
        }
        
        // Objectives with dependencies
        int objsWithDeps = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                if ("has_dependencies".equals(obj.getDependencyStatus()) || obj.getDependencyStatus() != "") {
                    objsWithDeps++;
                }
            }
        }
        // Objectives with unplanned work
        int objsWithUnplannedWork = 0;
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                if (obj.isHasUnplannedItems()) {
                    objsWithUnplannedWork++;
                }
            }
        }
        // Dependencies resolution
        int resolvedDeps = stats.getResolvedDependencies();
        int doneAccepted = resolvedDeps;
        List<String> bottleneckTeams = new ArrayList<>();
        // Input order is kept and null team names are dropped. The hotspot below is therefore the
        // first non-null team.
        if (stats.getDependenciesNetworkData() != null && stats.getDependenciesNetworkData().getBottleneckTeams() != null && !stats.getDependenciesNetworkData().getBottleneckTeams().isEmpty()) {
                for (BottleneckTeamDTO bt : stats.getDependenciesNetworkData().getBottleneckTeams()) {
                    if (bt.getTeam() != null) {
                        bottleneckTeams.add(bt.getTeam());
                    }
                }
        }
        
        // "-" is shown when no bottleneck team has a name.
        String hotspotTeam = bottleneckTeams.isEmpty() ? "-" : bottleneckTeams.get(0);
        
        // Risks
        int highCount = 0;
        // A missing "high" key counts as 0. getHighPriorityRisks() is used only when risksData or
        // its by-level map is absent.
        if (stats.getRisksData() != null && stats.getRisksData().getByLevel() != null) {
            highCount = (Integer) stats.getRisksData().getByLevel().getOrDefault("high", 0);
        } else {
            highCount = stats.getHighPriorityRisks();
        }
        
        int mitigatedCount = 0;
        if (stats.getRisksData() != null && stats.getRisksData().getRisksList() != null) {
            for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                if (risk.isHasMitigation()) {
                    mitigatedCount++;
                }
            }
        }
        
        // Executive status
        String execStatus = healthScore >= 7.0 ? "Green" : (healthScore >= 5.0 ? "Amber" : "Red");
        String execMessage;
        if (healthScore >= 7.0) {
            execMessage = "Plan is solid and ready to execute. Monitor progress and adjust as needed.";
        } else if (healthScore >= 5.0) {
            // Amber message
            execMessage = "Plan is viable, but objectives with dependencies and platform risks must be addressed before you can treat this PI as \"safe to start\".";
        } else {
            execMessage = "Plan requires significant attention. Critical risks and capacity issues need resolution before launch.";
        }
        
        // Calculate unplanned features count
        int unplannedFeatures = stats.getUnplannedFeatures();
        // Planned is derived by subtraction, e.g. 40 total and 6 unplanned give 34.
        int plannedFeatures = totalFeatures - unplannedFeatures;
        
        data.put("totalFeatures", totalFeatures);
        data.put("plannedFeatures", plannedFeatures);
        data.put("unplannedFeatures", unplannedFeatures);
        data.put("totalStories", totalStories);
        data.put("totalTeams", totalTeams);
        data.put("totalObjectives", totalObjectives);
        data.put("totalRisks", totalRisks);
        // A null linked-items total is reported as 0.
        data.put("totalRisksItems", stats.getRisksData() != null && stats.getRisksData().getTotalLinkedItems() != null
            ? stats.getRisksData().getTotalLinkedItems().intValue() : 0);
        data.put("totalDependencies", totalDependencies);
        // The sidebar stores the score as a one-decimal string, while
        // buildHealthAndPlanningQualityData stores the raw double.
        data.put("healthScore", String.format("%.1f", healthScore));
        data.put("overCommitted", overCommitted);
        data.put("zeroBv", zeroBv);
        data.put("linkedCount", linkedCount);
        data.put("unlinkedCount", unlinkedCount);
        data.put("objsWithDeps", objsWithDeps);
        data.put("objsWithUnplannedWork", objsWithUnplannedWork);
        data.put("resolvedDeps", resolvedDeps);
        data.put("doneAccepted", doneAccepted);
        data.put("bottleneckTeams", bottleneckTeams);
        data.put("hotspotTeam", hotspotTeam);
        data.put("highCount", highCount);
        data.put("mitigatedCount", mitigatedCount);
        data.put("execStatus", execStatus);
        data.put("execMessage", execMessage);
        
        return data;
    }
    
    /**
     * Build health and planning quality data
     */
    private Map<String, Object> buildHealthAndPlanningQualityData(PIBoardStatsDTO stats, double healthScore,
                                                                  String healthScoreStr, int highRisks) throws Exception {
        Map<String, Object> data = new HashMap<>();
        
        int overCommitted = 0;
        if (stats.getPlanningHealthScoreData() != null && 
            stats.getPlanningHealthScoreData().getBreakdown() != null && 
            stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth() != null) {
            overCommitted = stats.getPlanningHealthScoreData().getBreakdown().getCapacityHealth().getOverCommittedCount();
        }
        
        data.put("overCommitted", overCommitted);
        data.put("highRisks", highRisks);
        data.put("healthScore", healthScore);
        data.put("healthScoreStr", healthScoreStr);
        
        return data;
    }
    
    /**
     * Build milestones and phases data
     */
    private Map<String, Object> buildMilestonesPhasesData(PIBoardStatsDTO stats, Map<String, Object> aiData) throws Exception {
        Map<String, Object> data = new HashMap<>();
        
        // An empty list is handled the same as missing data. The early return stores the same keys
        // as the full path, so the template always finds them. Here "insights" is an empty map
        // with no "pills" or "summary".
        if (stats.getMilestonesData() == null || stats.getMilestonesData().getMilestonesList() == null || stats.getMilestonesData().getMilestonesList().isEmpty()) {
            data.put("total", 0);
            data.put("atRiskCount", 0);
            data.put("criticalCount", 0);
            data.put("completedCount", 0);
            data.put("items", new ArrayList<>());
            data.put("insights", new HashMap<>());
            return data;
        }
        
        List<MilestoneDataDTO> milestonesList = stats.getMilestonesData().getMilestonesList();
        List<Map<String, Object>> items = new ArrayList<>();
        
        for (MilestoneDataDTO milestone : milestonesList) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", milestone.getTitle() != null ? milestone.getTitle() : "Untitled Milestone");
            item.put("itemType", milestone.getItemType() != null ? milestone.getItemType() : "Milestone");
            
            // Format date based on milestone type
            String dateText = "Missing date";
            // SimpleDateFormat is not thread-safe, so both formatters are created per milestone
            // and never shared. Parsing is lenient by default, so an out-of-range month or day
            // rolls over into a later date instead of throwing. Month names follow the default
            // locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy");
            
            // Only an exact "Phase" item type gets a range. A null type is treated as a milestone,
            // which matches the "Milestone" label above.
            if ("Phase".equals(milestone.getItemType())) {
                // For phases: show date range
                if (milestone.getStartDate() != null && !milestone.getStartDate().isEmpty()) {
                    try {
                        Date startDate = inputFormat.parse(milestone.getStartDate());
                        String startFormatted = outputFormat.format(startDate);
                        
                        if (milestone.getEndDate() != null && !milestone.getEndDate().isEmpty()) {
                            // The inner try keeps an unparseable end date from discarding a start
                            // date that did parse. The result is the formatted start, " - ", then
                            // the raw end text.
                            try {
                                Date endDate = inputFormat.parse(milestone.getEndDate());
                                String endFormatted = outputFormat.format(endDate);
                                dateText = startFormatted + " - " + endFormatted;
                            } catch (Exception e) {
                                // If end date parsing fails, use the raw end date
                                dateText = startFormatted + " - " + milestone.getEndDate();
                            }
                        } else {
                            dateText = startFormatted + " - Ongoing";
                        }
                    } catch (Exception e) {
                        // If date parsing fails, use raw values
                        dateText = milestone.getStartDate();
                        if (milestone.getEndDate() != null && !milestone.getEndDate().isEmpty()) {
                            dateText = dateText + " - " + milestone.getEndDate();
                        }
                    }
                }
            } else {
                // For milestones: show start date if available
                if (milestone.getStartDate() != null && !milestone.getStartDate().isEmpty()) {
                    try {
                        Date startDate = inputFormat.parse(milestone.getStartDate());
                        dateText = outputFormat.format(startDate);
                    } catch (Exception e) {
                        dateText = milestone.getStartDate();
                    }
                } 
            }
            
            item.put("dateText", dateText);
            int linkedCount = milestone.getFeaturesCount();
            item.put("linkedWorkCount", linkedCount);
            items.add(item);
        }
        
        data.put("total", milestonesList.size());
        data.put("items", items);
        data.put("atRiskCount", stats.getMilestonesData().getAtRiskCount());
        data.put("criticalCount", stats.getMilestonesData().getCriticalCount());
        data.put("completedCount", stats.getMilestonesData().getCompletedCount());
        
        // Build milestones insights
        Map<String, Object> insights = new HashMap<>();
        List<String> pills = new ArrayList<>();
        // Each pill appears only for a positive count, so all-zero counts give an empty list.
        if (stats.getMilestonesData().getAtRiskCount() > 0) {
            pills.add(stats.getMilestonesData().getAtRiskCount() + " at risk");
        }
        if (stats.getMilestonesData().getCriticalCount() > 0) {
            pills.add(stats.getMilestonesData().getCriticalCount() + " critical");
        }
        if (stats.getMilestonesData().getCompletedCount() > 0) {
            pills.add(stats.getMilestonesData().getCompletedCount() + " completed");
        }
        insights.put("pills", pills);
        
        // Extract milestones_insights from AI response if available
        // ALWAYS check aiData first - summary must come from AI only
        Map<String, Object> milestonesInsights = extractMilestonesInsights(aiData);
        // The summary only ever comes from AI data. When it is absent, "summary" is still stored
        // as "" so the template key always exists.
        if (milestonesInsights != null) {
            Object summaryObj = milestonesInsights.get("summary");
            if (summaryObj != null) {
                // A non-string summary is converted with String.valueOf before the blank check.
                String summary = summaryObj instanceof String ? (String) summaryObj : String.valueOf(summaryObj);
                if (summary != null && !summary.trim().isEmpty()) {
                    insights.put("summary", summary);
                } else {
                    // AI provided a summary key but it's empty
                    insights.put("summary", "");
                }
            } else {
                // AI response exists but summary key is missing
                LOGGER.debug("milestones_insights found but 'summary' key is missing");
                insights.put("summary", "");
            }
            // Optionally add other fields from milestones_insights if present
            if (milestonesInsights.containsKey("key_observations")) {
                insights.put("key_observations", milestonesInsights.get("key_observations"));
            }
            if (milestonesInsights.containsKey("delivery_readiness")) {
                insights.put("delivery_readiness", milestonesInsights.get("delivery_readiness"));
            }
        } else {
            // AI response not available - keep empty summary, never generate programmatically
            LOGGER.debug("milestones_insights not found in AI data. Available keys: " + 
                (aiData != null ? aiData.keySet().toString() : "null"));
            insights.put("summary", "");
        }
        data.put("insights", insights);
        
        return data;
    }
    
    /**
     * Extract milestones_insights from AI narrative data.
     * 
     * @param aiData AI narrative data map (may be null)
     * @return Map containing milestones_insights or null if not available
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> extractMilestonesInsights(Map<String, Object> aiData) throws Exception {
        if (aiData == null || aiData.isEmpty()) {
            LOGGER.debug("extractMilestonesInsights: aiData is null or empty");
            return null;
        }
        
        Object raw = aiData.get("milestones_insights");
        if (raw == null) {
            LOGGER.debug("extractMilestonesInsights: 'milestones_insights' key not found in aiData. Available keys: " + aiData.keySet());
            return null;
        }
        
        // This returns the map held in aiData itself, not a copy, so callers writing to it change
        // aiData.
        if (raw instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) raw;
            LOGGER.debug("extractMilestonesInsights: Found milestones_insights with keys: " + result.keySet());
            return result;
        }
        
        // A non-map value is logged at warn level and treated the same as a missing key.
        LOGGER.warn("extractMilestonesInsights: 'milestones_insights' is not a Map, it's: " + raw.getClass().getName());
        return null;
    }

}
