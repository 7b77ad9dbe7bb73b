package com.bradevan.safe.service;

import com.bradevan.safe.dto.BVSummaryDTO;
import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the text sections of an analytics prompt from PIBoardStatsDTO and sends prompts to the
 * LLM, logging one Langfuse generation per call.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
    @Autowired
    private LangfuseService langfuseService;

    /**
     * Append Risks Data with Risk Titles (DTO)
     */
    private void appendRisksDataDTO(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // Null risk data omits the section entirely. Null maps or an empty risk list only omit
        // their own sub-blocks.
        if (stats.getRisksData() == null) return;
        
        prompt.append("## Risks Data\n");
        prompt.append("- Total Risks: ").append(stats.getRisksData().getTotal()).append("\n");
        
        if (stats.getRisksData().getByLevel() != null) {
            prompt.append("- By Level:\n");
            for (Map.Entry<String, Integer> entry : stats.getRisksData().getByLevel().entrySet()) {
                prompt.append("  • ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        
        if (stats.getRisksData().getByMitigation() != null) {
            prompt.append("- By Mitigation Status:\n");
            for (Map.Entry<String, Integer> entry : stats.getRisksData().getByMitigation().entrySet()) {
                prompt.append("  • ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        
        // Include risk titles for specific risk identification - USE TITLE NOT ID
        if (stats.getRisksData().getRisksList() != null && !stats.getRisksData().getRisksList().isEmpty()) {
            prompt.append("- Risk Details (first 20) - USE TITLES, NOT IDs:\n");
            int count = 0;
            for (RiskDataDTO risk : stats.getRisksData().getRisksList()) {
                // Post-increment means entries 1 to 20 print. When the 21st arrives, count is
                // already 20 and the loop stops.
                if (count++ >= 20) break; // Limit to first 20 risks
                // Null and empty titles both become "Untitled Risk".
                String riskTitle = (risk.getTitle() != null && !risk.getTitle().isEmpty()) ? risk.getTitle() : "Untitled Risk";
                prompt.append("  • Risk Title: \"").append(riskTitle).append("\"");
                prompt.append(" [").append(risk.getLevel() != null ? risk.getLevel() : "-").append("]");
                prompt.append(" Mitigation: ").append(risk.isHasMitigation() ? "Yes" : "No");
                if (risk.getAffectedTeams() != null && !risk.getAffectedTeams().isEmpty()) {
                    prompt.append(" Teams: ").append(String.join(", ", risk.getAffectedTeams()));
                }
                prompt.append("\n");
            }
        }
        
        // The trailing blank line separates this section from the next one appended.
        prompt.append("\n");
    }

    /**
     * Append Risks Summary (DTO) - Simple version without detailed list
     */
    private void appendRisksSummary(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // Reads the flat counters on stats rather than getRisksData, so no null check on risk data
        // is needed. Stats itself must be non-null.
        prompt.append("## Risks Summary\n");
        prompt.append("- Total: ").append(stats.getTotalRisks()).append("\n");
        prompt.append("- High Priority: ").append(stats.getHighPriorityRisks()).append("\n");
        prompt.append("- Resolved: ").append(stats.getResolvedRisks()).append("\n\n");
    }

    /**
     * Append Objectives Data with Objective Titles (DTO)
     */
    private void appendObjectivesDataDTO(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        if (stats.getObjectivesData() == null) return;
        
        prompt.append("## Objectives Data\n");
        prompt.append("- Total Objectives: ").append(stats.getObjectivesData().getTotal()).append("\n");
        
        if (stats.getObjectivesData().getByStatus() != null) {
            prompt.append("- By Status:\n");
            for (Map.Entry<String, Integer> entry : stats.getObjectivesData().getByStatus().entrySet()) {
                prompt.append("  • ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        
        if (stats.getObjectivesData().getBvSummary() != null) {
            BVSummaryDTO bvSummary = stats.getObjectivesData().getBvSummary();
            prompt.append("- Business Value Summary:\n");
            // String.format without a locale uses the default locale, so the decimal separator may
            // be a comma.
            prompt.append("  • Total Planned BV: ").append(String.format("%.1f", bvSummary.getTotalPlanned())).append("\n");
        }
        
        // Include objective titles with identifiers and portfolio-critical counts
        if (stats.getObjectivesData().getObjectivesList() != null && !stats.getObjectivesData().getObjectivesList().isEmpty()) {
            // Counts and examples come before the per-objective lines. Both are skipped for a null
            // or empty list.
            appendObjectivesPortfolioCounts(prompt, stats.getObjectivesData().getObjectivesList());
            appendObjectivesDetails(prompt, stats.getObjectivesData().getObjectivesList());
        }
        
        prompt.append("\n");
    }

    /**
     * Append Milestones Data with Milestone Details (DTO) - Includes Dates for Progress Analysis
     */
    private void appendMilestonesData(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        if (stats.getMilestonesData() == null) return;
        // A null or empty list drops the whole section, totals and analysis instructions included.
        // So the list is always non-empty below.
        if (stats.getMilestonesData().getMilestonesList() == null || stats.getMilestonesData().getMilestonesList().isEmpty()) return;
        
        prompt.append("## Milestones & Phases Data\n");
        prompt.append("- Total Milestones/Phases: ").append(stats.getMilestonesData().getTotal()).append("\n");
        prompt.append("- At Risk Count: ").append(stats.getMilestonesData().getAtRiskCount()).append("\n");
        prompt.append("- Critical Count: ").append(stats.getMilestonesData().getCriticalCount()).append("\n");
        prompt.append("- Completed Count: ").append(stats.getMilestonesData().getCompletedCount()).append("\n");
        
        // Add PI Date Context
        if (stats.getStartDate() != null) {
            prompt.append("- PI Start Date: ").append(stats.getStartDate()).append("\n");
        }
        if (stats.getEndDate() != null) {
            prompt.append("- PI End Date: ").append(stats.getEndDate()).append("\n");
        }
        // Zero or negative remaining days are left out rather than printed.
        if (stats.getDaysRemaining() > 0) {
            prompt.append("- Days Remaining in PI: ").append(stats.getDaysRemaining()).append("\n");
        }
        // This line is always emitted. The model is asked to use its own notion of today, while
        // the day counts below come from the server clock.
        prompt.append("- Current Date Context: Use today's date to calculate delays and time remaining for each milestone.\n");
        
        // Include detailed milestone information with dates for progress analysis
        if (stats.getMilestonesData().getMilestonesList() != null && !stats.getMilestonesData().getMilestonesList().isEmpty()) {
            prompt.append("- Milestone/Phase Details (analyze each for progress, roadblocks, and delays):\n");
            
            for (MilestoneDataDTO milestone : stats.getMilestonesData().getMilestonesList()) {
                // Only null is replaced here; an empty title prints as "".
                String title = milestone.getTitle() != null ? milestone.getTitle() : "Untitled";
                String itemType = milestone.getItemType() != null ? milestone.getItemType() : "Milestone";
                String dateInfo = "-";
                String daysRemaining = "";
                
                // Handle Phase vs Milestone dates differently
                if ("Phase".equals(itemType)) {
                    // Phase: Show date range if both start and end dates exist
                    if (milestone.getStartDate() != null && !milestone.getStartDate().isEmpty()) {
                        // Without a start date a phase shows "-", even if an end date exists. With
                        // a start but no end it shows "Ongoing" and no day count.
                        dateInfo = milestone.getStartDate();
                        if (milestone.getEndDate() != null && !milestone.getEndDate().isEmpty()) {
                            dateInfo += " - " + milestone.getEndDate();
                            
                            // Calculate days remaining until phase end
                            try {
                                // A new formatter is made per item, so no SimpleDateFormat
                                // instance is shared between calls. The default parser is lenient,
                                // so out-of-range fields roll over instead of failing. Only
                                // unparseable text leaves daysRemaining empty, and the date text
                                // is then shown as given.
                                java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
                                java.util.Date endDate = dateFormat.parse(milestone.getEndDate());
                                java.util.Date now = new java.util.Date();
                                // Parsing "yyyy-MM-dd" gives midnight at the start of that day in
                                // the JVM's default time zone, and toDays truncates toward zero.
                                // Read at 10:00, an end date three days ahead is 62 hours off and
                                // yields 2. One day back is -34 hours and yields -1. Any gap under
                                // 24 hours either way yields 0 and prints "Due today".
                                long diffMs = endDate.getTime() - now.getTime();
                                long days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(diffMs);
                                
                                if (days > 0) {
                                    daysRemaining = " | Days Remaining: " + days;
                                } else if (days < 0) {
                                    daysRemaining = " | Overdue by: " + Math.abs(days) + " days";
                                } else {
                                    daysRemaining = " | Due today";
                                }
                            } catch (Exception e) {
                                // If date parsing fails, just show the date without days remaining
                            }
                        } else {
                            dateInfo += " - Ongoing";
                        }
                    }
                } else {
                    // Milestone: Single date
                    if (milestone.getStartDate() != null && !milestone.getStartDate().isEmpty()) {
                        dateInfo = milestone.getStartDate();
                        
                        // Calculate days remaining until milestone date
                        try {
                            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
                            java.util.Date milestoneDate = dateFormat.parse(milestone.getStartDate());
                            java.util.Date now = new java.util.Date();
                            // Same arithmetic as the phase branch: midnight of the milestone date
                            // minus now, truncated to whole days toward zero.
                            long diffMs = milestoneDate.getTime() - now.getTime();
                            long days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(diffMs);
                            
                            if (days > 0) {
                                daysRemaining = " | Days Remaining: " + days;
                            } else if (days < 0) {
                                daysRemaining = " | Overdue by: " + Math.abs(days) + " days";
                            } else {
                                daysRemaining = " | Due today";
                            }
                        } catch (Exception e) {
                            // If date parsing fails, just show the date without days remaining
                        }
                    } else if (milestone.getMilestoneDate() != null && !milestone.getMilestoneDate().isEmpty()) {
                        // A milestone with no start date falls back to milestoneDate, shown
                        // without a day count.
                        dateInfo = milestone.getMilestoneDate();
                    }
                }
                
                prompt.append("  • ").append(itemType).append(": \"").append(title).append("\"");
                prompt.append(" | Date: ").append(dateInfo).append(daysRemaining);
                prompt.append(" | Linked Features: ").append(milestone.getFeaturesCount());
                prompt.append(" | Status: ").append(milestone.getStatus() != null ? milestone.getStatus() : "-");
                
                if (milestone.getRiskLevel() != null && !milestone.getRiskLevel().isEmpty()) {
                    prompt.append(" | Risk Level: ").append(milestone.getRiskLevel());
                }
                
                // Only a positive count is shown, and it is tagged ROADBLOCK for the model.
                if (milestone.getBlockingDependenciesCount() > 0) {
                    prompt.append(" | Blocking Dependencies: ").append(milestone.getBlockingDependenciesCount()).append(" (ROADBLOCK)");
                }
                
                if (milestone.getObjectivesCount() > 0) {
                    prompt.append(" | Linked Objectives: ").append(milestone.getObjectivesCount());
                }
                
                prompt.append("\n");
            }
        }
        
        prompt.append("\n");
        prompt.append("ANALYSIS INSTRUCTIONS: For each milestone, analyze:\n");
        prompt.append("1. PROGRESS: Is it on track, delayed, or at risk? Compare current date to milestone date.\n");
        prompt.append("2. ROADBLOCKS: Identify blocking dependencies, low completion rates, or resource constraints.\n");
        prompt.append("3. DELAYS: Calculate any delays relative to planned dates or PI timeline.\n");
        prompt.append("4. IMPACT: Assess impact on PI delivery and linked work completion.\n");
        prompt.append("\n");
    }

    /**
     * Append Objectives Portfolio Critical Counts for dynamic AI analysis
     */
    private void appendObjectivesPortfolioCounts(StringBuilder prompt, List<ObjectiveDataDTO> objectivesList) throws Exception {
        // Calculate counts dynamically for AI analysis
        int atRiskCount = 0;
        int healthyCount = 0;
        int zeroBvCount = 0;
        int unlinkedCount = 0;
        int teamObjectivesCount = 0;
        int crossTeamCount = 0;
        int highBvCount = 0;  // BV >= 8
        int mediumBvCount = 0; // BV 4-7
        int lowBvCount = 0;   // BV 1-3
        
        List<String> atRiskObjectives = new ArrayList<>();
        List<String> healthyObjectives = new ArrayList<>();
        List<String> zeroBvExamples = new ArrayList<>();
        List<String> unlinkedExamples = new ArrayList<>();
        List<String> teamObjectivesExamples = new ArrayList<>();
        List<String> highBvExamples = new ArrayList<>();
        List<String> mediumBvExamples = new ArrayList<>();
        List<String> lowBvExamples = new ArrayList<>();
        
        for (ObjectiveDataDTO obj : objectivesList) {
            // The key is preferred as identifier, and the title is added in parentheses only when
            // both exist. Key "O-1" with title "Launch" gives "O-1 (Launch)"; with neither, the
            // result is "-".
            String objIdentifier = obj.getObjectiveKey() != null ? obj.getObjectiveKey() : 
                                 (obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "-");
            String objInfo = objIdentifier + (obj.getObjectiveTitle() != null && obj.getObjectiveKey() != null ? 
                " (" + obj.getObjectiveTitle() + ")" : "");
            
            // Portfolio status counting
            if ("at_risk".equalsIgnoreCase(obj.getStatus())) {
                atRiskCount++;
                // Example lists keep at most 10 entries, while the counts cover every objective.
                // appendObjectiveExamples then prints at most the first 5 of each.
                if (atRiskObjectives.size() < 10) atRiskObjectives.add(objInfo);
            } else if ("healthy".equalsIgnoreCase(obj.getStatus()) || "on_track".equalsIgnoreCase(obj.getStatus())) {
                healthyCount++;
                if (healthyObjectives.size() < 10) healthyObjectives.add(objInfo);
            }
            
            // BV-based counting with levels
            double bv = obj.getBvPlan();
            // Bands are: exactly 0 is zero BV, 8 and up is high, 4 up to 8 is medium, 1 up to 4 is
            // low. So 7.5 counts as medium and 3.9 as low, while values between 0 and 1 or below 0
            // land in no band.
            if (bv == 0) {
                zeroBvCount++;
                if (zeroBvExamples.size() < 10) zeroBvExamples.add(objInfo);
            } else if (bv >= 8) {
                highBvCount++;
                if (highBvExamples.size() < 10) highBvExamples.add(objInfo + " BV: " + String.format("%.1f", bv));
            } else if (bv >= 4) {
                mediumBvCount++;
                if (mediumBvExamples.size() < 10) mediumBvExamples.add(objInfo + " BV: " + String.format("%.1f", bv));
            } else if (bv >= 1) {
                lowBvCount++;
                if (lowBvExamples.size() < 10) lowBvExamples.add(objInfo + " BV: " + String.format("%.1f", bv));
            }
            
            // Linkage counting
            if (obj.getLinkedFeaturesCount() == 0) {
                unlinkedCount++;
                if (unlinkedExamples.size() < 10) unlinkedExamples.add(objInfo);
            }
            
            // Team objectives counting
            if (obj.getTeam() != null && !obj.getTeam().isEmpty()) {
                teamObjectivesCount++;
                if (teamObjectivesExamples.size() < 10) teamObjectivesExamples.add(objInfo + " Team: " + obj.getTeam());
            }
        }
        
        prompt.append("- Portfolio Summary Counts (for portfolio_summary_by_context):\n");
        prompt.append("  • at_risk_count: ").append(atRiskCount).append("\n");
        prompt.append("  • healthy_count: ").append(healthyCount).append("\n");
        prompt.append("  • zero_bv_count: ").append(zeroBvCount).append("\n");
        prompt.append("  • unlinked_count: ").append(unlinkedCount).append("\n");
        prompt.append("  • team_objectives_count: ").append(teamObjectivesCount).append("\n");
        prompt.append("  • cross_team_count: ").append(crossTeamCount).append(" (calculate from objectives with multiple teams)\n");
        prompt.append("  • high_bv_count (BV 8+): ").append(highBvCount).append("\n");
        prompt.append("  • medium_bv_count (BV 4-7): ").append(mediumBvCount).append("\n");
        prompt.append("  • low_bv_count (BV 1-3): ").append(lowBvCount).append("\n");
        
        // Examples for AI analysis
        appendObjectiveExamples(prompt, atRiskObjectives, zeroBvExamples, unlinkedExamples, 
                              highBvExamples, mediumBvExamples, lowBvExamples);
    }

    /**
     * Append Objective Examples for AI Analysis
     */
    private void appendObjectiveExamples(StringBuilder prompt, List<String> atRiskObjectives, 
                                       List<String> zeroBvExamples, List<String> unlinkedExamples,
                                       List<String> highBvExamples, List<String> mediumBvExamples, 
                                       List<String> lowBvExamples) throws Exception {
        if (!atRiskObjectives.isEmpty()) {
            // subList is a view of at most the first 5 names, joined into one comma-separated
            // line.
            prompt.append("  • at_risk_objectives examples: ").append(String.join(", ", atRiskObjectives.subList(0, Math.min(5, atRiskObjectives.size())))).append("\n");
        }
        if (!zeroBvExamples.isEmpty()) {
            prompt.append("  • zero_bv_examples: ").append(String.join(", ", zeroBvExamples.subList(0, Math.min(5, zeroBvExamples.size())))).append("\n");
        }
        if (!unlinkedExamples.isEmpty()) {
            prompt.append("  • unlinked_examples: ").append(String.join(", ", unlinkedExamples.subList(0, Math.min(5, unlinkedExamples.size())))).append("\n");
        }
        if (!highBvExamples.isEmpty()) {
            prompt.append("  • high_bv_examples: ").append(String.join(", ", highBvExamples.subList(0, Math.min(5, highBvExamples.size())))).append("\n");
        }
        if (!mediumBvExamples.isEmpty()) {
            prompt.append("  • medium_bv_examples: ").append(String.join(", ", mediumBvExamples.subList(0, Math.min(5, mediumBvExamples.size())))).append("\n");
        }
        if (!lowBvExamples.isEmpty()) {
            prompt.append("  • low_bv_examples: ").append(String.join(", ", lowBvExamples.subList(0, Math.min(5, lowBvExamples.size())))).append("\n");
        }
    }

    /**
     * Append Objectives Details with Objective Titles
     */
    private void appendObjectivesDetails(StringBuilder prompt, List<ObjectiveDataDTO> objectivesList) throws Exception {
        // Include objective identifiers and titles
        prompt.append("\n- Objective Details (all objectives for portfolio analysis):\n");
        // Every objective is listed, with no cap, unlike the 20-item limit on risks.
        for (ObjectiveDataDTO obj : objectivesList) {
            String objIdentifier = obj.getObjectiveKey() != null ? obj.getObjectiveKey() : (obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "-");
            String objTitle = obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "-";
            prompt.append("  • ").append(objIdentifier);
            if (obj.getObjectiveKey() != null && obj.getObjectiveTitle() != null) {
                prompt.append(" (").append(objTitle).append(")");
            }
            prompt.append(" [").append("Team: ").append(obj.getTeam() != null ? obj.getTeam() : "-");
            prompt.append(", Status: ").append(obj.getStatus() != null ? obj.getStatus() : "-");
            prompt.append(", BV: ").append(String.format("%.1f", obj.getBvPlan()));
            prompt.append(", Linked Features: ").append(obj.getLinkedFeaturesCount());
            prompt.append(", Dep Status: ").append(obj.getDependencyStatus() != null ? obj.getDependencyStatus() : "-");
            prompt.append(", Risks: ").append(obj.getRisksCount());
            prompt.append("]\n");
        }
    }

    /**
     * Call Bedrock LLM with Langfuse tracking
     * @param prompt The prompt to send to LLM
     * @param traceId The Langfuse trace ID
     * @param reportType The report type - used to track token consumption in separate module
     * @return The LLM response
     */
    private String callBedrockLLMWithTracking(String prompt, String traceId, AIAnalyticsReport.ReportType reportType) throws Exception {
        long startTime = System.currentTimeMillis();
        String response = null;
        
        // Determine token module based on report type
        AITokenConsumption.Module tokenModule = (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) 
            ? AITokenConsumption.Module.END_OF_INCREMENT_REPORT 
            : AITokenConsumption.Module.PI_PLANNING_REPORT;
        
        try {
            // Call the actual Bedrock LLM service
            response = callBedrockLLM(prompt, tokenModule);
            long endTime = System.currentTimeMillis();
            
            // Log to Langfuse
            Integer promptTokens = prompt.length() / 4; // Rough estimate
            Integer completionTokens = response != null ? response.length() / 4 : 0;
            
            // Create metadata for Langfuse
            String bedrockModelId = getBedrockModelId();
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("model", bedrockModelId);
            metadata.put("provider", "aws-bedrock");
            // These are fixed values recorded in the trace; nothing here reads them back from the
            // call.
            metadata.put("temperature", 0.7);
            metadata.put("max_tokens", 16000);
            metadata.put("latencyMs", (endTime - startTime));
            metadata.put("responseLength", response != null ? response.length() : 0);
            
            // An exception thrown by logGeneration here is also caught below. The call is then
            // logged a second time as failed, and the response is not returned.
            langfuseService.logGeneration(
                traceId,
                "Bedrock LLM Call",
                bedrockModelId,
                prompt,
                response,
                promptTokens,
                completionTokens,
                startTime,
                endTime,
                metadata
            );
            
            return response;
        } catch (Exception e) {
            // Every exception, checked or not, leaves wrapped in a RuntimeException. If
            // getBedrockModelId or logGeneration throws in this block, that exception escapes
            // instead of the wrapped one.
            long endTime = System.currentTimeMillis();
            Map<String, Object> errorMetadata = new HashMap<>();
            errorMetadata.put("error", e.getMessage());
            errorMetadata.put("errorType", e.getClass().getSimpleName());
            errorMetadata.put("latencyMs", (endTime - startTime));
            
            // Get model ID for error logging
            String bedrockModelId = getBedrockModelId();
            
            langfuseService.logGeneration(
                traceId,
                "Bedrock LLM Call (Failed)",
                bedrockModelId,
                prompt,
                "ERROR: " + e.getMessage(),
                prompt.length() / 4, // Rough estimate
                0, // No completion tokens on error
                startTime,
                endTime,
                errorMetadata
            );
            throw new RuntimeException(e);
        }
    }

}
