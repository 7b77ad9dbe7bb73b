package com.bradevan.safe.service;

import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.SprintStatsDTO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Service;

/**
 * Builds the parts of the end-of-PI analysis prompt: value metrics from the objectives, delivery
 * and sprint tables in markdown, and the output schema and directive rules the model must follow.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Asks the model for exactly three directives and gives their format, rules and a full
     * example. The item shape given here (action, why, outcome) must stay in step with the
     * "directives" entry in the JSON schema.
     */
    private void appendEndOfPiDirectivesGuidance(StringBuilder prompt) throws Exception {
        prompt.append("---\n\n");
        prompt.append("## DIRECTIVES: If We Only Do 3 Things Next PI\n\n");
        prompt.append(
                "The directives array is REQUIRED and must contain EXACTLY 3 items. Each renders as a numbered step (1, 2, 3) in the report.\n\n");
        prompt.append("**SOURCE DATA:**\n");
        prompt.append(
                "Use Value Acceleration (near-complete features), Escalations (risks/impediments needing leadership action), Capability Outcomes (deferred/at-risk capabilities), and Friction (dependencies, blockers). Pick the 3 highest-impact actions.\n\n");
        prompt.append("**FORMAT (each of 3 directives):**\n");
        prompt.append(
                "- **action**: Short imperative (5-10 words). Example: \"Finish the Claims Automation Engine\" or \"Resolve the vendor SDK escalation\"\n");
        prompt.append(
                "- **why**: 2-3 sentences. Include: effort (X stories, Y points), current state, consequences of inaction. Be bold and opinionated. Example: \"3 stories. 8 points. 80% of claim types already process automatically. Completing edge case validation would eliminate manual processing for the remaining 20%. This is the single highest ROI action available—days of effort for months of operational savings.\"\n");
        prompt.append(
                "- **outcome**: One line starting with \"Unlocks:\". Example: \"Unlocks: Full claims automation, reduced manual processing costs\"\n\n");
        prompt.append("**RULES:**\n");
        prompt.append("- EXACTLY 3 directives. No more, no fewer.\n");
        prompt.append("- Order by impact: highest ROI first.\n");
        prompt.append(
                "- Be specific: use feature names, team names, effort estimates from the data.\n");
        prompt.append(
                "- Mix types: e.g. one near-complete capability, one escalation/resource decision, one process improvement.\n");
        prompt.append("- Use HTML <strong> for emphasis in why/outcome if needed.\n\n");
        prompt.append("**EXAMPLE directives (full 3 items):**\n");
        prompt.append("[\n");
        prompt.append(
                "  {\"action\": \"Finish the Claims Automation Engine\", \"why\": \"3 stories. 8 points. 80% of claim types already process automatically. Completing edge case validation would eliminate manual processing for the remaining 20%. This is the single highest ROI action available—days of effort for months of operational savings.\", \"outcome\": \"Unlocks: Full claims automation, reduced manual processing costs\"},\n");
        prompt.append(
                "  {\"action\": \"Allocate resources to data quality remediation\", \"why\": \"The migration objective is completely blocked until legacy data quality is addressed. Without this decision, 22 stories will remain blocked and the Data & Analytics team will be structurally unable to progress. Either pull a team from other work or approve contractors.\", \"outcome\": \"Unlocks: Migration capability, legacy system retirement\"},\n");
        prompt.append(
                "  {\"action\": \"Resolve the vendor SDK escalation\", \"why\": \"Our integration is complete and waiting. The vendor has been slow to respond. Escalate to executive sponsor level. If vendor cannot deliver by Sprint 2, we need a contingency plan. This is blocking 15% of payment scenarios.\", \"outcome\": \"Unlocks: Secondary payment channels, full payment coverage\"}\n");
        prompt.append("]\n\n");
    }

    /**
     * Builds the value-delivery figures as a map of snake_case keys: overall totals, a percentage,
     * and per-group breakdowns sorted by percentage from highest to lowest. Totals are summed as
     * doubles and rounded only when stored.
     */
    private Map<String, Object> calculateValueData(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> valueData = new HashMap<>();

        // The early return stores the same keys as the full path, so readers always find every
        // key. Here the planned and actual values are Integer 0, while the full path stores the
        // Long that Math.round(double) returns. Read these two as Number.
        if (stats.getObjectivesData() == null ||
                stats.getObjectivesData().getObjectivesList() == null ||
                stats.getObjectivesData().getObjectivesList().isEmpty()) {
            valueData.put("total_objectives", 0);
            valueData.put("objective_groups_count", 0);
            valueData.put("total_planned_value", 0);
            valueData.put("total_actual_value", 0);
            valueData.put("value_percentage", 0);
            valueData.put("objective_groups", new ArrayList<>());
            valueData.put("team_objectives_achieved", 0);
            valueData.put("team_objectives_total", 0);
            return valueData;
        }

        List<ObjectiveDataDTO> objectivesList = stats.getObjectivesData().getObjectivesList();

        // Calculate cumulative values across all objectives
        double totalPlannedValue = 0;
        double totalActualValue = 0;

        // Group objectives by group_name
        Map<String, List<ObjectiveDataDTO>> objectivesByGroup = new HashMap<>();
        Set<String> groupNames = new HashSet<>();

        for (ObjectiveDataDTO obj : objectivesList) {
            // An objective listed under several groups is added to these totals only once, but
            // line 122 adds it to every group it names. Group sums can therefore add up to more
            // than the overall total. For example, one objective planned at 10 under groups A and
            // B gives a total of 10 but group sums of 10 + 10.
            totalPlannedValue += obj.getPlannedValue();
            totalActualValue += obj.getActualValue();

            // Handle objectives that may belong to multiple groups
            List<String> objGroupNames = obj.getGroupNames();
            // A non-null list whose entries are all null or empty puts the objective in no group,
            // not even "Ungrouped", yet its values still count in the totals above.
            if (objGroupNames != null && !objGroupNames.isEmpty()) {
                // Objective belongs to one or more groups - add to each
                for (String groupName : objGroupNames) {
                    if (groupName != null && !groupName.isEmpty()) {
                        if (!objectivesByGroup.containsKey(groupName)) {
                            objectivesByGroup.put(groupName, new ArrayList<>());
                        }
                        objectivesByGroup.get(groupName).add(obj);
                        groupNames.add(groupName);
                    }
                }
            } else {
                // Objective has no groups - group as "Ungrouped"
                String ungroupedName = "Ungrouped";
                if (!objectivesByGroup.containsKey(ungroupedName)) {
                    objectivesByGroup.put(ungroupedName, new ArrayList<>());
                }
                objectivesByGroup.get(ungroupedName).add(obj);
                groupNames.add(ungroupedName);
            }
        }

        // Calculate overall value percentage
        int valuePercentage = 0;
        // With no planned value the percentage stays 0, even if some actual value exists.
        // Otherwise the result is rounded, not truncated, and can exceed 100. For example, 45 of
        // 60 gives 75, and 70 of 60 gives 117.
        if (totalPlannedValue > 0) {
            valuePercentage = (int) Math.round((totalActualValue / totalPlannedValue) * 100);
        }

        // Calculate group-level metrics
        List<Map<String, Object>> objectiveGroups = new ArrayList<>();
        // The order of a HashSet is unspecified. The stable sort below orders only by percentage,
        // so groups with equal percentages can appear in any order between runs.
        for (String groupName : groupNames) {
            List<ObjectiveDataDTO> groupObjectives = objectivesByGroup.get(groupName);
            double groupPlannedValue = 0;
            double groupActualValue = 0;
            int groupObjectivesCount = groupObjectives.size();

            for (ObjectiveDataDTO obj : groupObjectives) {
                groupPlannedValue += obj.getPlannedValue();
                groupActualValue += obj.getActualValue();
            }

            int groupPercentage = 0;
            if (groupPlannedValue > 0) {
                groupPercentage = (int) Math.round((groupActualValue / groupPlannedValue) * 100);
            }

            Map<String, Object> groupData = new HashMap<>();
            groupData.put("group_name", groupName);
            groupData.put("planned_value", Math.round(groupPlannedValue));
            groupData.put("actual_value", Math.round(groupActualValue));
            groupData.put("percentage", groupPercentage);
            groupData.put("objectives_count", groupObjectivesCount);
            objectiveGroups.add(groupData);
        }

        // Sort groups by percentage (descending)
        objectiveGroups.sort((a, b) -> Integer.compare((Integer) b.get("percentage"), (Integer) a.get("percentage")));

        valueData.put("total_objectives", objectivesList.size());
        valueData.put("objective_groups_count", groupNames.size());
        valueData.put("total_planned_value", Math.round(totalPlannedValue));
        valueData.put("total_actual_value", Math.round(totalActualValue));
        valueData.put("value_percentage", valuePercentage);
        valueData.put("objective_groups", objectiveGroups);
        valueData.put("team_objectives_achieved", stats.getObjectivesData().getTeamObjectivesAchieved());
        valueData.put("team_objectives_total", stats.getObjectivesData().getTotalTeamObjectives());

        return valueData;
    }

    /**
     * The text refers to sections "above" (GENERATION RULES, EXECUTIVE SUMMARY rules, TEAM SUMMARY
     * GENERATION rules, Capability Outcomes, Carry-Forward Breakdown). It therefore has to be
     * appended after those sections, not before them. This is a template for the model to follow.
     * Placeholders such as number and the instruction prose inside feature_theme_groups are meant
     * for the model.
     */
    private void appendEndOfPiJsonSchema(StringBuilder prompt) throws Exception {
        prompt.append("---\n\n");
        prompt.append("## Required JSON Output Schema\n\n");
        prompt.append(
                "Generate a JSON response following this EXACT schema. See GENERATION RULES above for field-level guidance.\n\n");
        prompt.append("{\n");
        prompt.append("  \"executive_headline\": \"string — one sentence, plain English, no metrics\",\n");
        // The executive summary must arrive in a single field. Continuation keys are explicitly
        // forbidden so that all of the paragraphs stay in one place.
        prompt.append(
                "  \"executive_summary\": \"string — ALL paragraphs in this one field only (no executive_summary_continued* keys). 4-5 structured paragraphs: (1) Headline story, (2) What was delivered, (3) What didn't land and why, (4) Fastest path to value, (5) Strategic outlook. HTML tags, business language, no raw metrics. See EXECUTIVE SUMMARY rules.\",\n\n");
        prompt.append("  \"scope_summary\": \"string — single paragraph, HTML\",\n");
        prompt.append("  \"scope_details_list\": [\"string — 4-5 bullets\"],\n");
        prompt.append("  \"scope_signal\": { \"summary\": \"string\", \"signal\": \"green|amber|red\" },\n\n");

        prompt.append(
                "  \"value_summary\": \"string — single paragraph, business-intent narrative about what objectives and linked items tell us about value delivery. Do NOT list objectives mechanically. HTML allowed.\",\n");
        prompt.append(
                "  \"value_details_list\": [\"string — 4-5 bullets organized by business value themes, NOT one per objective. Each interprets what the data means for business outcomes.\"],\n");
        prompt.append(
                "  \"value_signal\": { \"summary\": \"string\", \"signal\": \"green|amber|red\" },\n\n");

        prompt.append("  \"pressure_summary\": \"string — single paragraph, HTML\",\n");
        prompt.append("  \"pressure_details_list\": [\"string — 4-5 bullets\"],\n");
        prompt.append("  \"pressure_signal\": { \"summary\": \"string\", \"signal\": \"green|amber|red\" },\n\n");

        prompt.append("  \"escalations_summary\": \"string — paragraph + structured list, HTML\",\n");
        prompt.append("  \"escalations_details_list\": [\"string — one per open item\"],\n");
        prompt.append("  \"escalations_signal\": { \"summary\": \"string\", \"signal\": \"green|amber|red\" },\n\n");

        prompt.append(
                "  \"confidence_calibration_summary\": \"string — 2-3 sentences in business language: describe how well teams predicted their delivery capacity, what this means for planning reliability, and one recommendation for improving estimation in the next PI.\",\n\n");

        prompt.append(
                "  \"operational_impediments_summary\": \"string — 2-3 sentences in business language, HTML: describe what operational blockers impacted business delivery, how quickly they were resolved, and what systemic issues should be addressed to prevent recurrence. Frame in terms of business impact, not just counts.\",\n\n");

        prompt.append("  \"friction_analysis\": {\n");
        prompt.append(
                "    \"narrative\": \"string — 2-3 sentences in business language: what operational friction impacted delivery and what business capabilities were delayed as a result, HTML\",\n");
        prompt.append(
                "    \"dependencies_summary\": \"string — 2-3 sentences: describe what business capabilities were blocked by cross-team dependencies, the operational impact, and what should change. Not just counts — describe the functional impact.\",\n");
        prompt.append(
                "    \"risks_summary\": \"string — 2-3 sentences: describe what business outcomes were threatened by risks, which risks were mitigated and what that protected, and what remains exposed. Business language, not just severity counts.\",\n");
        // A zero count of unfinished features or stories should produce a one-sentence positive
        // confirmation instead of a gap analysis.
        prompt.append(
                "    \"missed_items_summary\": \"string — If features not completed = 0 or stories not completed = 0, write a positive 1-sentence confirmation that  planned work was delivered (e.g. 'All planned capabilities were successfully delivered this PI.'). Otherwise, 2-3 sentences: describe what planned business capabilities did not land, why (deferred, blocked, descoped), and the business impact. Frame as functional gaps, not feature counts.\",\n");
        prompt.append(
                "    \"correlation_summary\": \"string — 1-2 sentences connecting friction patterns to business outcomes\",\n");
        prompt.append("    \"friction_points\": [\"string\"]\n");
        prompt.append("  },\n\n");

        prompt.append("  \"capability_outcomes\": [\n");
        prompt.append(
                "    { \"capability_id\": \"exact ID from data\", \"capability_title\": \"exact title\", \"status\": \"Achieved|Nearly Complete|Deferred|At Risk\", \"summary\": \"string — 2-3 sentences in BUSINESS VALUE language: describe what this capability enables the business to do now, what functional outcome it delivered, and if not complete, what business process remains manual or blocked. Present tense for delivered capabilities.\" }\n");
        prompt.append("  ],\n\n");

        prompt.append("  \"feature_theme_groups\": [\n");
        // This instruction sits inside the array template, so the model reads it as a requirement
        // for this field only. Each ungrouped feature_id has to appear in exactly one theme.
        prompt.append(
                "    REQUIRED when the Capability Outcomes section above listed ungrouped features (features not linked to any capability). Must be a non-empty array. "
                        + "Group ONLY the ungrouped features by business theme; do NOT include features already under a capability. "
                        + "Use meaningful theme names (e.g. AI Integration, Transaction Fixes). Each feature_id from the ungrouped list must appear in exactly one group.\n");
        prompt.append(
                "    { \"theme\": \"string\", \"feature_ids\": [\"exact feature_id from ungrouped list\"], \"status\": \"Achieved|Nearly Complete|Deferred|At Risk\", \"summary\": \"string — 2-3 sentences business value for this theme\" }\n");
        prompt.append("  ],\n\n");

        prompt.append("  \"value_acceleration_headline\": \"string — 'X stories. Y points across Z capabilities.'\",\n");
        prompt.append("  \"value_acceleration_intro\": \"string — 1-2 sentences\",\n");
        prompt.append("  \"value_acceleration\": [\n");
        prompt.append(
                "    { \"capability_id\": \"exact ID\", \"capability_title\": \"exact title\", \"insight\": \"string — 2-3 sentences, starts with 'Owned by <strong>Team</strong>.'\" }\n");
        prompt.append("  ],\n\n");

        prompt.append(
                "  \"capacity_causality\": \"string — flowing paragraph, HTML. Describe in business language why teams were overcommitted or underutilized, the business risk of those patterns (delayed capabilities, burnout, quality degradation), and what capacity adjustments would improve delivery predictability. Use <strong> for team names.\",\n\n");

        prompt.append(
                "  \"carryforward_analysis\": \"string — plain HTML (no wrapper divs). STRICTLY FORWARD-LOOKING, FEATURE-SPECIFIC SUGGESTIONS. Reference ACTUAL feature names from the Carry-Forward Breakdown data. DO NOT repeat bucket counts (the UI shows them). Write 3-5 sentences: (1) name near-complete features and recommend finishing them in Sprint 1, (2) name partial features and recommend scope evaluation, (3) name not-started features and recommend a gating review. Use <strong> for feature names. Every sentence must be specific to the real features, never generic. NEVER fabricate monetary values, dollar amounts, or ROI figures.\",\n\n");

        prompt.append("  \"team_performance\": [\n");
        prompt.append(
                "    { \"name\": \"string\", \"delivery_pct\": number, \"spillover_pct\": number, \"unplanned_absorbed\": number, \"status\": \"exceeded|delivered|partial|under_delivered\", \"committed_points\": number, \"delivered_points\": number, \"summary\": \"string — 2-3 sentences in BUSINESS VALUE language: describe what this team delivered in functional terms (what capabilities they enabled, what processes are now operational), what didn't land and the business impact, and one forward-looking recommendation. Do NOT just list percentages or story points.\", \"progress_by_status_summary\": \"string — one short sentence for the By Status view, e.g. '5 features done, 2 in progress, 3 to do; 12 stories done, 5 remaining.' Use the SOURCE DATA feature/story counts by status.\", \"next_pi_focus\": \"string\" }\n");
        prompt.append("  ],\n\n");

        prompt.append(
                "  \"team_summary\": \"string — STRUCTURED NARRATIVE, EXACTLY like executive_summary format. 4 paragraphs, each starting with <p><span class='exec-section-heading CLASS'>HEADING</span><br/>...text...</p>. Sections: (1) headline-story: Team Delivery Landscape, (2) delivered: Execution Gaps & Business Impact, (3) gaps: Capacity & Sustainability, (4) outlook: Recommendations. NEVER use bullet points (•) or numbered lists. See TEAM SUMMARY GENERATION rules above.\",\n\n");

        // The shape here matches appendEndOfPiDirectivesGuidance. The "exactly 3" count is stated
        // only there.
        prompt.append("  \"directives\": [\n");
        prompt.append(
                "    { \"action\": \"string — 5-10 word imperative\", \"why\": \"string — 2-3 sentences with effort/impact\", \"outcome\": \"string — 'Unlocks: ...'\" }\n");
        prompt.append("  ],\n\n");

        prompt.append("  \"strategic_themes\": [\n");
        prompt.append(
                "    { \"tag\": \"string — category\", \"name\": \"string — actionable name\", \"description\": \"string — 2-3 sentences\" }\n");
        prompt.append("  ],\n\n");

        prompt.append("  \"lessons_learned\": [\n");
        prompt.append(
                "    { \"lesson\": \"string\", \"category\": \"planning|execution|collaboration|technical\", \"impact\": \"string\", \"recommendation\": \"string\" }\n");
        prompt.append("  ],\n\n");

        prompt.append(
                "  \"next_pi_focus\": \"string — 2-3 sentences, top 3 priorities\"\n");
        prompt.append("}\n\n");
    }

    /**
     * Renders the PI-wide counts as markdown bullets. Percentages and story points use one
     * decimal, and counts are printed as they are.
     */
    private String buildDeliveryStatisticsSection(PIBoardStatsDTO stats) {
        StringBuilder sb = new StringBuilder();
        sb.append("- **Features**: ").append(stats.getTotalFeatures())
                .append(" (Done: ").append(stats.getFeaturesDone())
                .append(", In Progress: ").append(stats.getFeaturesInProgress())
                .append(", To Do: ").append(stats.getFeaturesToDo()).append(")\n");
        // String.format without a Locale uses the default format locale, so the decimal separator
        // may not be a period.
        sb.append("- **Feature Completion**: ").append(String.format("%.1f", stats.getFeatureCompletionPercentage())).append("%\n");
        sb.append("- **Stories**: ").append(stats.getTotalStories())
                .append(" (Done: ").append(stats.getStoriesDone())
                .append(", In Progress: ").append(stats.getStoriesInProgress())
                .append(", To Do: ").append(stats.getStoriesToDo()).append(")\n");
        sb.append("- **Story Points**: ").append(String.format("%.1f", stats.getTotalStoryPoints())).append(" SP")
                .append(" (Done: ").append(String.format("%.1f", stats.getStoryPointsDone())).append(" SP)\n");
        sb.append("- **Capacity**: ").append(String.format("%.1f", stats.getTotalCapacity())).append(" SP\n");
        sb.append("- **Load (committed)**: ").append(String.format("%.1f", stats.getTotalCommittedLoad())).append(" SP\n");
        sb.append("- **Capacity Utilization**: ").append(String.format("%.1f", stats.getCapacityUtilization())).append("%\n");
        sb.append("- **Average Velocity**: ").append(String.format("%.1f", stats.getAverageVelocity())).append(" SP/sprint\n");
        sb.append("- **Teams Over Capacity**: ").append(stats.getTeamsOverCapacity())
                .append(" of ").append(stats.getTotalTeams()).append("\n");
        sb.append("- **Teams At Sustainable Capacity**: ").append(stats.getTeamsAtSustainableCapacity()).append("\n");
        // The scope line appears only when the percentage is positive, so a value of 0 leaves the
        // line out entirely rather than reporting 0.0%.
        if (stats.getOriginalPlannedScopeDeliveredPct() > 0) {
            sb.append("- **Original Planned Scope Delivered**: ").append(String.format("%.1f", stats.getOriginalPlannedScopeDeliveredPct())).append("%\n");
        }
        return sb.toString();
    }

    /**
     * With no sprint stats the whole section is an empty string, so no table header appears at
     * all.
     */
    private String buildSprintVelocitySection(PIBoardStatsDTO stats) {
        if (stats.getSprintStats() == null || stats.getSprintStats().isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("| Sprint | Features (Done/Total) | Stories (Done/Total) | SP Done | Capacity | Load |\n");
        sb.append("|--------|----------------------|---------------------|---------|----------|------|\n");

        for (SprintStatsDTO sprint : stats.getSprintStats()) {
            // An untitled sprint is labeled "Sprint". IP sprints get an " (IP)" suffix so the
            // model can tell them apart from regular sprints.
            String name = sprint.getSprintTitle() != null ? sprint.getSprintTitle() : "Sprint";
            if (sprint.isIPSprint()) {
                name += " (IP)";
            }
            sb.append("| ").append(name);
            sb.append(" | ").append(sprint.getFeaturesDone()).append("/").append(sprint.getFeatures());
            sb.append(" | ").append(sprint.getStoriesDone()).append("/").append(sprint.getStories());
            // "%.0f" rounds half up, so 12.5 story points shows as 13.
            sb.append(" | ").append(String.format("%.0f", sprint.getStoryPointsDone()));
            sb.append(" | ").append(String.format("%.0f", sprint.getCapacity()));
            sb.append(" | ").append(String.format("%.0f", sprint.getLoad()));
            sb.append(" |\n");
        }

        return sb.toString();
    }
}
