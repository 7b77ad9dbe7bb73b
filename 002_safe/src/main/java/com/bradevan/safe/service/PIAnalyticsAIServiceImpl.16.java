package com.bradevan.safe.service;

import com.bradevan.safe.dto.BottleneckTeamDTO;
import com.bradevan.safe.dto.DependencyLinkDTO;
import com.bradevan.safe.dto.HealthScoreBreakdownDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import java.util.Map;
import org.springframework.stereotype.Service;

/**
 * Builds the text of an analytics prompt in pieces. Each private helper only appends to the
 * StringBuilder it is given and returns nothing, so the order of calls decides the order of
 * sections.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Append example JSON output showing the expected response format.
     */
    private void appendExampleOutput(StringBuilder prompt) throws Exception {
        // ===== TARGETED EXAMPLE: PORTFOLIO SUMMARY BY CONTEXT =====
        prompt.append("EXAMPLE portfolio_summary_by_context OUTPUT (DO NOT COPY - USE ACTUAL DATA):\n");
        // A blank line after the closing brace keeps this sample apart from the next block.
        prompt.append("{\n");
        prompt.append("  \"portfolio_summary\": \"Intent: Objectives cluster around data and ops themes. Ownership concentrated in Finance and Supply Chain (12 objectives) and Business Intelligence. Business Value is assigned to 147 of 225 objectives. Delivery Readiness: Only 56% of objectives have linked features, leaving 110 unlinked that exist as intent only. Several objectives span multiple teams (24 cross-team), requiring explicit handoff coordination. Risk Signals: 78 objectives have zero BV assigned, and 228 lack any linked work, reducing forecast confidence. Recommended Actions: Link features to objectives, assign BV to all 78 zero-BV objectives, and clarify ownership for 24 cross-team objectives before Sprint 1.\",\n");
        prompt.append("  \"portfolio_summary_by_context\": {\n");
        prompt.append("    \"all\": \"Intent: Objectives cluster around data and ops themes. Ownership concentrated in Finance and Supply Chain. BV assigned to 147/225 objectives. Delivery Readiness: 56% have linked features; 110 unlinked. 24 cross-team objectives need coordination. Risk Signals: 78 zero-BV objectives and 228 unlinked reduce confidence. Recommended Actions: Link work to objectives, assign BV, clarify cross-team handoffs before Sprint 1.\",\n");
        prompt.append("    \"cross_team\": \"Intent: 24 objectives span multiple teams (e.g., OBJ-142 across Windows/Unix/Citrix/Cloud with 4 teams, OBJ-19 across AIS/Network with 3 teams), requiring coordinated planning and joint ownership. Delivery Readiness: Cross-team objectives average 3.2 teams per objective, with unclear ownership handoffs. Most have linked work but coordination overhead is high. Risk Signals: Multi-team objectives show 2x higher dependency counts and risk ambiguous ownership without explicit DRI assignment. Recommended Actions: Assign single DRI for each cross-team objective, map handoff points, schedule cross-team sync sessions for Sprint 1 planning.\",\n");
        prompt.append("    \"team_objectives\": \"Intent: 176 objectives are owned by a single team (e.g., Enterprise Architecture's OBJ-101, Finance's OBJ-272), offering clear accountability and simpler coordination. Delivery Readiness: Single-team objectives have 78% feature linkage rate, higher than portfolio average, and clearer iteration planning due to reduced handoff complexity. Risk Signals: Some single-team objectives still lack BV assignment (32 objectives), reducing prioritization clarity within team backlogs. Recommended Actions: Assign BV to all single-team objectives to enable better sprint planning, and ensure iteration slots are allocated before Sprint 1.\",\n");
        prompt.append("    \"bv_high\": \"Intent: 96 high-BV objectives (8+ points) drive strategic priorities and represent 74% of total portfolio value (1162 total BV). Examples include OBJ-12 (BV 9), OBJ-45 (BV 10), OBJ-78 (BV 8). Ownership concentrated in top 5 teams. Delivery Readiness: 87% have linked features, showing strong execution-readiness. Most are well-defined with clear feature breakdown. Risk Signals: 8 high-BV objectives sit behind waiting dependencies that could delay Sprint 1 start if not resolved. Recommended Actions: Prioritize dependency resolution for high-BV objectives, ensure Sprint 1 slots are reserved for strategic work, protect from scope creep.\",\n");
        prompt.append("    \"bv_medium\": \"Intent: 42 medium-BV objectives (4-7 points) balance strategic intent with operational delivery, representing 15% of portfolio value. Examples include OBJ-201 (BV 7), OBJ-259 (BV 5), OBJ-104 (BV 6). Delivery Readiness: 68% have linked features, slightly below high-BV objectives. Clear ownership across 12 teams. Risk Signals: Medium-BV objectives have lower feature linkage than high-BV, suggesting less detailed planning, which could cause mid-PI surprises. Recommended Actions: Link remaining features to medium-BV objectives, validate sprint sequencing, ensure capacity is allocated proportional to BV before Sprint 1.\",\n");
        prompt.append("    \"bv_low\": \"Intent: 29 low-BV objectives (1-3 points) represent tactical or operational improvements, accounting for 5% of total portfolio value. Examples include OBJ-301 (BV 3), OBJ-412 (BV 2), OBJ-523 (BV 1). Delivery Readiness: 52% have linked features, indicating many are placeholders or emergent work. Ownership is distributed across smaller teams. Risk Signals: Low BV doesn't mean low effort—some have significant story points that could consume capacity needed for strategic objectives. Recommended Actions: Validate low-BV objectives are truly necessary, consider deferring to next PI if they compete with high-BV work, and ensure they don't dilute Sprint 1 focus.\"\n");
        prompt.append("  }\n");
        prompt.append("}\n\n");
        
        // ===== EXAMPLE of expected OUTPUT STRUCTURE =====
        prompt.append("EXAMPLE STRUCTURE (DO NOT COPY - USE ACTUAL DATA):\n");
        prompt.append("{\n");
        // The sample figures are fixed text and never come from stats.
        prompt.append("  \"executive_summary_brief\": \"FY26 Increment 2 (23 Jun - 12 Sep) encompasses 376 planned features and 1761 stories across 43 teams, primarily focused on reporting, support, upgrade. The PI represents a balanced portfolio of strategic initiatives and operational improvements, with emphasis on digital transformation and infrastructure modernization. Major initiatives include 'Replace EUCDs reaching EOL based on the evergreening schedule', 'Quarterly repeatable patching maintenance task across ~500 systems', 'Island Class Phase3 - IC07, IC08', representing significant business value delivery. Cross-cutting themes include data migration, cloud adoption, and infrastructure modernization, indicating a comprehensive approach to technology transformation. The PI carries 55.3% unplanned work (2181 stories), representing carryover from previous increments and emergent technical debt that requires careful capacity management. With 43 teams executing in parallel, the PI requires strong cross-functional coordination and dependency management to ensure successful delivery. The portfolio composition shows a strategic balance between high-value strategic objectives and operational improvements, with clear value distribution across teams. Overall readiness assessment indicates a viable plan with areas requiring attention before Iteration 1 starts.\",\n");
        prompt.append("  \"key_strengths\": [\n");
        prompt.append("    \"Program board populated with 376 planned features and 1761 stories across 43 teams\",\n");
        prompt.append("    \"39 out of 57 risks have mitigation plans in place (68%)\",\n");
        prompt.append("    \"Teams collaboratively planned 266 objectives with clear ownership\",\n");
        prompt.append("    \"High visibility of 225 dependencies captured during planning\"\n");
        prompt.append("  ],\n");
        prompt.append("  \"key_concerns\": [\n");
        prompt.append("    \"5 teams severely over-committed: M365 Program (244.9%), OCIO - IT Strategy (198.3%), Enterprise Architecture (135.3%)\",\n");
        prompt.append("    \"14 teams are dependency bottlenecks with >3 outbound dependencies\",\n");
        prompt.append("    \"Unmitigated HIGH risk RSKLG-55 (Kafka Upgrade) affecting Integration Management in Iterations 3-4\",\n");
        prompt.append("    \"2 objectives have dependencies requiring coordination: OBJ-34 (Workforce Management), OBJ-86 (SMS/eFleet)\"\n");
        prompt.append("  ],\n");
        // The Java escape \\n puts a backslash and an n into the prompt. Inside this JSON string
        // that reads as a newline escape, so the example stays valid single-line JSON while
        // showing bullet lines.
        prompt.append("  \"dependency_analysis\": \"• Security work shows the highest density of linked items, increasing coordination overhead.\\n• Cloud dependencies appear frequently in linked item titles and may affect integration timing.\\n• Teams reliant on timely platform changes should confirm acceptance/owners before Iteration 1.\",\n");
        prompt.append("  \"hygiene_observations\": [\n");
        prompt.append("    \"Some Features and Stories remain unaligned to explicit objectives, weakening value-based prioritisation.\",\n");
        prompt.append("    \"Over-commitment is concentrated in a small set of teams that also carry many dependencies.\",\n");
        prompt.append("    \"Zero-BV objectives make it difficult to argue trade-offs when plans inevitably shift mid-PI.\"\n");
        prompt.append("  ],\n");
        prompt.append("  \"team_insights\": {\n");
        prompt.append("    \"M365 Program\": {\n");
        prompt.append("      \"planning_forecast\": \"Load is 244.9% with 5 features (218 SP) and 7 inbound, 3 outbound dependencies. Key planning risk is over-commitment - team needs immediate capacity rebalancing before Sprint 1 to avoid delivery failure.\",\n");
        prompt.append("      \"planning_assessment\": {\n");
        prompt.append("        \"summary\": \"Team is severely over-committed at 244.9% load with no capacity buffer for emergent work or dependencies.\",\n");
        prompt.append("        \"key_signals\": [\n");
        prompt.append("          \"Over-commitment at 244.9% leaves no room for dependency delays or unplanned work\",\n");
        prompt.append("          \"7 inbound dependencies create coordination risk that could amplify schedule pressure\"\n");
        prompt.append("        ],\n");
        prompt.append("        \"recommended_actions\": [\n");
        prompt.append("          \"Rebalance load by moving 2-3 features to under-utilized teams before Iteration 1\",\n");
        prompt.append("          \"Establish daily stand-ups with dependency owner teams to proactively manage inbound links\"\n");
        prompt.append("        ]\n");
        prompt.append("      },\n");
        prompt.append("      \"commitment\": {\n");
        prompt.append("        \"capacity_status\": \"Over capacity\",\n");
        prompt.append("        \"capacity_description\": \"Severely over-committed at 244.9% load with no buffer for emergent work\"\n");
        prompt.append("      },\n");
        prompt.append("      \"not_scheduled\": {\n");
        prompt.append("        \"schedule_risk\": \"HIGH\",\n");
        prompt.append("        \"schedule_risk_description\": \"High unplanned work ratio increases schedule risk\",\n");
        prompt.append("        \"delivery_confidence\": \"Low\",\n");
        prompt.append("        \"delivery_confidence_description\": \"Over-commitment and high dependency count reduce delivery confidence\"\n");
        prompt.append("      },\n");
        prompt.append("      \"coordination_risk\": {\n");
        prompt.append("        \"exposure_level\": \"High\",\n");
        prompt.append("        \"exposure_description\": \"7 inbound dependencies create significant coordination overhead\",\n");
        prompt.append("        \"top_partner_teams\": \"Enterprise Architecture, Cloud Platform, Integration Management\"\n");
        prompt.append("      }\n");
        prompt.append("    }\n");
        prompt.append("  }\n");
        prompt.append("}\n\n");
    }
    
    /**
     * Append formatted PI board statistics to prompt for all key text fields
     */
    private void appendBoardStatistics(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("=== PI BOARD STATISTICS ===\n\n");
        
        // 1. Board Information
        appendBoardInfo(prompt, stats);
        
        // 2. Planning Health Score
        appendPlanningHealthScore(prompt, stats);
        
        // 3. Feature Statistics (numerical aggregates only, no individual records)
        appendFeatureStatistics(prompt, stats);
        
        // 4. Story Statistics (numerical aggregates only, no individual records)
        appendStoryStatistics(prompt, stats);
        
        // 5. Capacity and Load
        appendCapacityAndLoad(prompt, stats);
        
        // 6. Teams Health Data
        appendTeamsHealthDataDTO(prompt, stats);
        
        // 7. Dependencies Network
        appendDependenciesNetwork(prompt, stats);
        
        // 8. Dependencies Statistics
        appendDependenciesSummary(prompt, stats);
        
        // 9. Risks Statistics
        appendRisksDataDTO(prompt, stats);
        
        // 10. Risks Summary (executive overview)
        appendRisksSummary(prompt, stats);
        
        // 11. Objectives Statistics
        appendObjectivesDataDTO(prompt, stats);
        
        // 12. Milestones Statistics
        appendMilestonesData(prompt, stats);
    }
    
    /**
     * Always emitted. A null title or date is written as "-" so the line is never dropped. The
     * team and sprint counts are appended as they are.
     */
    private void appendBoardInfo(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Board Information\n");
        prompt.append("- Board Title: ").append(stats.getBoardTitle() != null ? stats.getBoardTitle() : "-").append("\n");
        prompt.append("- Start Date: ").append(stats.getStartDate() != null ? stats.getStartDate() : "-").append("\n");
        prompt.append("- End Date: ").append(stats.getEndDate() != null ? stats.getEndDate() : "-").append("\n");
        prompt.append("- Total Teams: ").append(stats.getTotalTeams()).append("\n");
        prompt.append("- Total Sprints: ").append(stats.getTotalSprints()).append("\n\n");
    }
    
    private void appendPlanningHealthScore(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // With no health-score data the whole section, heading included, is left out.
        if (stats.getPlanningHealthScoreData() == null) {
            return;
        }
        
        prompt.append("## Planning Health Score\n");
        // The score is labelled out of 10. This code does not clamp or check it.
        prompt.append("- Overall Score: ").append(stats.getPlanningHealthScoreData().getScore()).append(" / 10\n");
        
        // Each breakdown part is optional and writes its own line only when present. The closing
        // blank line is still written when the breakdown is null.
        if (stats.getPlanningHealthScoreData().getBreakdown() != null) {
            HealthScoreBreakdownDTO breakdown = stats.getPlanningHealthScoreData().getBreakdown();
            
            if (breakdown.getCapacityHealth() != null) {
                prompt.append("- Capacity Health: ").append(breakdown.getCapacityHealth().getOverCommittedCount())
                    .append(" over-committed teams out of ").append(breakdown.getCapacityHealth().getTotalTeams())
                    .append(" (").append(String.format("%.1f", breakdown.getCapacityHealth().getRatio() * 100.0)).append("%)\n");
            }
            
            if (breakdown.getRiskHealth() != null) {
                prompt.append("- Risk Health: ").append(breakdown.getRiskHealth().getHighUnmitigatedCount())
                    .append(" unmitigated HIGH risks out of ").append(breakdown.getRiskHealth().getHighTotal())
                    .append(" total HIGH risks\n");
            }
            
            if (breakdown.getDependencyHealth() != null) {
                // The ">3 outbound" wording is a fixed label; the bottleneck count arrives already
                // computed and is not checked against that threshold here.
                prompt.append("- Dependency Health: ").append(breakdown.getDependencyHealth().getBottleneckCount())
                    .append(" bottleneck teams (>3 outbound) out of ").append(breakdown.getDependencyHealth().getTotalTeams())
                    .append(" (").append(String.format("%.1f", breakdown.getDependencyHealth().getRatio() * 100.0)).append("%)\n");
            }
            
            if (breakdown.getSprintOneReadiness() != null) {
                prompt.append("- Sprint 1 Readiness: ").append(breakdown.getSprintOneReadiness().getSprintOneRisks())
                    .append(" Sprint 1 risks\n");
            }
        }
        prompt.append("\n");
    }
    
    private void appendFeatureStatistics(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Feature Statistics\n");
        prompt.append("- Total Features: ").append(stats.getTotalFeatures()).append("\n");
        prompt.append("- Unplanned Features: ").append(stats.getUnplannedFeatures()).append("\n");
        
        // Guards a board with no features. Without it 0.0 / 0 would give NaN and the prompt would
        // show "NaN%". Example: 12 unplanned of 48 total prints "25.0".
        double unplannedFeaturePct = stats.getTotalFeatures() > 0 
            ? (double) stats.getUnplannedFeatures() / stats.getTotalFeatures() * 100.0 
            : 0.0;
        // String.format without a Locale uses the JVM default, so some locales print a comma as
        // the decimal separator. This applies to every "%.1f" in these helpers.
        prompt.append("- Unplanned Feature %: ").append(String.format("%.1f", unplannedFeaturePct)).append("%\n");
        
        prompt.append("- Average Feature Size (SP): ").append(String.format("%.1f", stats.getAvgFeatureSizeInPoints())).append("\n");
        prompt.append("- Average Stories per Feature: ").append(String.format("%.1f", stats.getAvgStoriesPerFeature())).append("\n");
        prompt.append("\n");
    }
    
    private void appendStoryStatistics(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Story Statistics\n");
        prompt.append("- Total Stories: ").append(stats.getTotalStories()).append("\n");
        prompt.append("\n");
    }
    
    private void appendCapacityAndLoad(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // Story Points
        prompt.append("## Story Points\n");
        prompt.append("- Total: ").append(String.format("%.1f", stats.getTotalStoryPoints())).append(" SP\n");
        prompt.append("\n");
        
        // Capacity and Load
        prompt.append("## Capacity and Load\n");
        prompt.append("- Total Capacity: ").append(String.format("%.1f", stats.getTotalCapacity())).append(" SP\n");
        prompt.append("- Total Load: ").append(String.format("%.1f", stats.getTotalLoad())).append(" SP\n");
        prompt.append("- Total Committed Load: ").append(String.format("%.1f", stats.getTotalCommittedLoad())).append(" SP\n");
        // Utilization is printed unscaled before the percent sign, so the getter must already
        // return a percentage. The health-breakdown ratios above are fractions and get multiplied
        // by 100.
        prompt.append("- Capacity Utilization: ").append(String.format("%.1f", stats.getCapacityUtilization())).append("%\n");
        prompt.append("\n");
    }
    
    private void appendTeamsHealthDataDTO(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // A null or empty team list leaves out the heading as well, so the prompt never shows an
        // empty "Teams Health Data" section.
        if (stats.getTeamsHealthData() == null || stats.getTeamsHealthData().isEmpty()) {
            return;
        }
        
        prompt.append("## Teams Health Data\n");
        
        for (TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
            // Each team gets its own "###" subheading, with a leading newline to separate
            // consecutive teams.
            prompt.append("\n### Team: ").append(team.getName()).append("\n");
            prompt.append("- Health Score: ").append(String.format("%.1f", team.getHealthScore())).append(" / 10\n");
            prompt.append("- Health Indicator: ").append(team.getHealthIndicator() != null ? team.getHealthIndicator() : "-").append("\n");
            prompt.append("- Load Percentage: ").append(String.format("%.1f", team.getLoadPercentage())).append("%\n");
            // Written as "planned / total", e.g. "3 / 5 total".
            prompt.append("- Features Planned: ").append(team.getFeaturesPlanned())
                .append(" / ").append(team.getFeaturesCountTotal()).append(" total\n");
            prompt.append("- Planned Total Points: ").append(String.format("%.1f", team.getPlannedTotalPoints())).append(" SP\n");
            prompt.append("- Unplanned Open Points: ").append(String.format("%.1f", team.getUnplannedOpenPoints())).append(" SP\n");
            prompt.append("- Inbound Dependencies: ").append(team.getDependenciesInCount()).append("\n");
            prompt.append("- Outbound Dependencies: ").append(team.getDependenciesOutCount()).append("\n");
            prompt.append("- Risks Count: ").append(team.getRisksCount()).append("\n");
            
            // The concerns sub-list appears only when at least one concern exists. Each concern
            // string is written verbatim as a bullet.
            if (team.getTopConcerns() != null && !team.getTopConcerns().isEmpty()) {
                prompt.append("- Top Concerns:\n");
                for (String concern : team.getTopConcerns()) {
                    prompt.append("  • ").append(concern).append("\n");
                }
            }
        }
        prompt.append("\n");
    }
    
    private void appendDependenciesNetwork(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        // Without network data the whole section is skipped. The summary section below still
        // prints its own totals.
        if (stats.getDependenciesNetworkData() == null) {
            return;
        }
        
        prompt.append("## Dependencies Network\n");
        prompt.append("- Total Dependencies: ").append(stats.getDependenciesNetworkData().getTotalCount()).append("\n");
        
        // Entries appear in the map's own iteration order, which depends on the Map implementation
        // supplied in the DTO.
        if (stats.getDependenciesNetworkData().getByStatus() != null) {
            prompt.append("- By Status:\n");
            for (Map.Entry<String, Integer> entry : stats.getDependenciesNetworkData().getByStatus().entrySet()) {
                prompt.append("  • ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }
        
        // The list is printed as given. The ">3 outbound" in the label is not applied as a filter
        // here.
        if (stats.getDependenciesNetworkData().getBottleneckTeams() != null && 
            !stats.getDependenciesNetworkData().getBottleneckTeams().isEmpty()) {
            prompt.append("- Bottleneck Teams (>3 outbound dependencies):\n");
            for (BottleneckTeamDTO bottleneck : stats.getDependenciesNetworkData().getBottleneckTeams()) {
                prompt.append("  • ").append(bottleneck.getTeam()).append(": ")
                    .append(bottleneck.getOutboundCount()).append(" outbound\n");
            }
        }
        
        if (stats.getDependenciesNetworkData().getNetwork() != null && 
            !stats.getDependenciesNetworkData().getNetwork().isEmpty()) {
            // Only a sample goes into the prompt, so a large dependency network adds at most ten
            // lines.
            prompt.append("- Sample Dependency Links (first 10):\n");
            int count = 0;
            for (DependencyLinkDTO link : stats.getDependenciesNetworkData().getNetwork()) {
                // The post-increment compares before counting, so links 0 to 9 are written and the
                // loop breaks on the eleventh. The "first 10" are whatever the network list's
                // iteration order yields; no sorting happens here.
                if (count++ >= 10) break;
                prompt.append("  • ").append(link.getFromTeam()).append(" -> ").append(link.getToTeam())
                    .append(" (").append(link.getStatus()).append("): ")
                    .append(link.getFromFeature()).append(" -> ").append(link.getToFeature())
                    .append("\n");
            }
        }
        prompt.append("\n");
    }
    
    /**
     * These counts come from top-level fields of stats, not from the network data. They are
     * printed unconditionally, and nothing here makes them agree with the network section's total.
     */
    private void appendDependenciesSummary(StringBuilder prompt, PIBoardStatsDTO stats) throws Exception {
        prompt.append("## Dependencies Summary\n");
        prompt.append("- Total: ").append(stats.getTotalDependencies()).append("\n");
        prompt.append("- Resolved: ").append(stats.getResolvedDependencies()).append("\n");
        prompt.append("- Blocked: ").append(stats.getBlockedDependencies()).append("\n");
        prompt.append("- At Risk: ").append(stats.getAtRiskDependencies()).append("\n");
        prompt.append("- Cross-Team: ").append(stats.getCrossTeamDependencies()).append("\n");
        prompt.append("\n");
    }
}
