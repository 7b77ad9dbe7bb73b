package com.bradevan.safe.service;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service. The methods shown only append fixed prompt text to a builder the caller
 * owns; they read no data and return nothing.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Appends the whole generation-rules block to the end of the caller's builder, changing it in
     * place. A null builder fails with a NullPointerException on the first append. The rules refer
     * to a "Carried-Forward Feature Details" section "above", so this block has to be appended
     * after the data sections, not before them.
     */
    private void appendEndOfPiGenerationRules(StringBuilder prompt) throws Exception {
        // The rule line separates these rules from whatever the caller appended earlier. "#
        // GENERATION RULES" is the only top-level heading here, so every "##" section below nests
        // under it.
        prompt.append("---\n\n");
        prompt.append("# GENERATION RULES\n\n");
        prompt.append("Apply these rules to ALL generated fields:\n\n");

        prompt.append("## General\n");
        // The prompt is written with markdown headings, but the generated fields are asked to use
        // HTML tags for emphasis.
        prompt.append("- Use HTML <strong> and <em> for emphasis (not markdown).\n");
        // These general rules apply to every field. Later sections narrow them, e.g. Capability
        // Outcomes asks for no story counts, and Carry-Forward asks not to repeat the chart
        // counts.
        prompt.append("- Be specific: exact team names, feature names, story counts, percentages. Never say 'several' or 'various'.\n");
        prompt.append("- Every section answers 'so what?' — never state a metric without interpreting it.\n");
        prompt.append("- Distinguish execution failure from external blockers — be fair to teams.\n");
        prompt.append("- Forward-looking: every section ends with what to do next.\n");
        prompt.append("- DEPTH REQUIREMENT: Write comprehensive summaries that cover ALL the data provided. For programs with many teams, features, or objectives, produce proportionally longer and more detailed analysis. Do NOT abbreviate or skip data points — leadership needs the full picture.\n");
        prompt.append("- Each summary section should be a thorough analysis paragraph, NOT a brief 1-2 line overview. Aim for 4-8 sentences per summary section minimum.\n");
        prompt.append("- Reference specific feature names, team names, objective names, and numbers from the data. Generic statements without backing data are not acceptable.\n");
        // Stories and story points are kept apart so that a figure like "5 SP" is not reported as
        // "5 stories".
        prompt.append("- CRITICAL: 'stories' and 'story points (SP)' are DIFFERENT. Stories are work items counted as integers (e.g., '3 stories done'). Story points measure effort (e.g., '20 SP delivered'). Never write '5 stories' when the data says '5 SP'.\n\n");

        prompt.append("## Scope Summary\n");
        prompt.append("- Write 4-6 sentences: net scope change with percentages, features added/removed, timing insights, root causes of scope changes.\n");
        prompt.append("- Explain WHEN scope changed (early vs late PI), WHO drove the changes (product, external, team-initiated), and WHAT business impact it had.\n");
        prompt.append("- If scope grew significantly, explain whether it was healthy adaptation or poor planning. If scope shrank, explain what was descoped and why.\n");
        // Lowercase names such as scope_details_list, narrative, summary and
        // value_acceleration_headline name the output fields the model is told to fill. Renaming
        // one here changes the field it produces.
        prompt.append("- scope_details_list: 5-7 bullets, each starts with <strong>Team/Category</strong>. Include specifics: feature names, point counts, timing.\n\n");

        prompt.append("## Value Summary\n");
        prompt.append("- This section is PURELY about Objectives and their linked items (features/stories). Do NOT mention capabilities here.\n");
        prompt.append("- Write a BUSINESS INTENT narrative of 5-8 sentences — do NOT mechanically list objectives with their statuses and percentages.\n");
        prompt.append("- Instead, interpret what the objectives data MEANS for the business:\n");
        prompt.append("  * What business outcomes are being achieved or are on track?\n");
        prompt.append("  * Where is value delivery falling short and what is the business impact?\n");
        prompt.append("  * What does the gap between planned and actual delivery tell us about execution health?\n");
        prompt.append("  * Which objectives are over-performing and what enabled that success?\n");
        prompt.append("  * Which objectives have the widest planned-vs-actual gap and what systemic issues does this reveal?\n");
        prompt.append("- Reference objective names naturally within the narrative to connect data to business context.\n");
        prompt.append("- For programs with many objectives, group them into business themes and analyze each theme's health.\n");
        prompt.append("- Example GOOD: \"The PI is delivering strongest value in compliance and monitoring, where linked items are outperforming planned targets. Customer migration and data integration objectives show partial progress with significant story point gaps, signalling execution bottlenecks that could delay downstream business outcomes.\"\n");
        prompt.append("- Example BAD: \"Objective 1: On Track, 65% complete. Objective 2: On Track, 63% complete.\" (mechanical listing)\n");
        prompt.append("- value_details_list: 6-8 bullets interpreting business value themes, NOT one bullet per objective. Each bullet starts with <strong>Business Theme or Outcome</strong> and explains what the linked objectives and items tell us. Cover ALL objectives.\n\n");

        prompt.append("## Pressure Summary\n");
        prompt.append("- Write 4-6 sentences: total unplanned work absorbed (points and percentage), which teams absorbed the most, impact on planned delivery, and whether this was healthy flexibility or concerning overload.\n");
        prompt.append("- Analyze the root causes of unplanned work — was it production issues, scope creep, poor estimation, or external requests?\n");
        prompt.append("- Distinguish teams that flexibly absorbed unplanned work without missing commitments from those that were overwhelmed.\n");
        prompt.append("- pressure_details_list: 5-7 bullets, each starts with <strong>Team Name</strong>. Include specific point counts, load percentages, and what the unplanned work was about.\n\n");

        prompt.append("## Escalations Summary\n");
        // X is a placeholder the model fills with the real count, e.g. "<strong>4 items</strong>
        // require leadership attention:".
        prompt.append("- Start with '<strong>X items</strong> require leadership attention:'.\n");
        prompt.append("- Write 3-5 sentences covering: total count, severity distribution, how long items have been open, business impact of leaving them unresolved, and recommended actions.\n");
        prompt.append("- Each item: type prefix (RISK:/IMPEDIMENT:), title, severity, affected teams, business impact, and specific recommendation.\n");
        prompt.append("- escalations_details_list: one entry per open risk/impediment. Each entry should be 2-3 sentences with context.\n\n");

        prompt.append("## Operational Impediments\n");
        prompt.append("- Write 4-6 sentences: total impediments raised vs resolved, resolution rate percentage, average cycle time, root cause categories (process, technical, external, resource), which teams were most affected.\n");
        prompt.append("- Highlight patterns: are the same types of impediments recurring? Are certain teams consistently blocked? What systemic changes would prevent recurrence?\n\n");

        prompt.append("## Friction Analysis\n");
        prompt.append("- narrative: Write 5-7 sentences synthesizing ALL friction sources — unresolved dependencies, open risks, missed features, and cross-team blockers.\n");
        prompt.append("- Analyze the interplay between friction types: do unresolved deps correlate with under-delivery? Did risk materialization cause missed items?\n");
        prompt.append("- Cross-reference: if a team under-delivered AND had blocked dependencies, connect the insight explicitly.\n");
        prompt.append("- dependencies_summary: 3-4 sentences covering total deps, resolution rate, which cross-team deps are still open, and business impact.\n");
        prompt.append("- risks_summary: 3-4 sentences covering total risks, resolved vs open, severity distribution, and what unresolved risks threaten.\n");
        prompt.append("- missed_items_summary: 3-4 sentences covering carried features, deferred features, removed features, and what business value remains unrealized.\n");
        prompt.append("- correlation_summary: 3-4 sentences connecting friction patterns — which teams were hit by multiple friction sources and what systemic improvements would help.\n\n");

        prompt.append("## Capability Outcomes\n");
        // Percentages are completion levels. A capability at 85% falls under Nearly Complete, and
        // one at 100% under Achieved.
        prompt.append("- Status assignment: Achieved (100%), Nearly Complete (80%+), Deferred (blocked externally), At Risk (significant gaps).\n");
        prompt.append("- summary: Write 4-6 sentences in present tense. Describe which capabilities are now operational, which are days away from completion, which are deferred, and what the overall capability delivery health looks like. Business language, no story counts.\n");
        prompt.append("- For each capability, explain WHAT it enables for the business, not just its status.\n\n");

        prompt.append("## Value Acceleration\n");
        // X, Y and Z are placeholders, e.g. "12 stories. 40 points remaining across 3
        // capabilities."
        prompt.append("- value_acceleration_headline: 'X stories. Y points remaining across Z capabilities.'\n");
        prompt.append("- Each insight: 3-5 sentences starting with 'Owned by <strong>Team</strong>.' Explain what completing this work would unlock for the business, what's left to do, estimated effort, and any dependencies that need to be resolved first. Unique per capability.\n\n");

        prompt.append("## Carry-Forward Analysis\n");
        prompt.append("- The UI already displays a visual chart with exact counts per bucket — DO NOT repeat those counts.\n");
        // This depends on the caller having already appended a section with that exact title. If
        // the title changes there, this line points the model at a section that does not exist.
        prompt.append("- The 'Carried-Forward Feature Details' section above lists the ACTUAL FEATURE NAMES and their status. You MUST reference these real feature names in your recommendation.\n");
        prompt.append("- Write a detailed, forward-looking analysis of 6-10 sentences. Use plain HTML with <strong> for feature names. No wrapper divs.\n");
        prompt.append("- Group carried features by priority/urgency and provide recommendations for each group:\n");
        prompt.append("  - Features that are In Progress or near-complete: recommend finishing in Sprint 1 for quick value. Estimate effort and name the owning team.\n");
        prompt.append("  - Features that have barely started: recommend scope evaluation or deferral based on business impact. Explain what deferring would mean for the business.\n");
        prompt.append("  - Features that are To Do / not started: recommend a gating review before re-committing them. Explain what originally blocked them.\n");
        // Limits figures to those present in the data, so no invented money or ROI values appear
        // in the recommendation.
        prompt.append("- Conclude with a recommended prioritization approach for the next PI. Do NOT fabricate monetary values, dollar amounts, or ROI figures — only reference numbers that exist in the data.\n");
        prompt.append("- NEVER write generic advice like 'prioritize near-complete items'. Always use the actual feature names from the data.\n");
        // Fallback for when the caller supplies no per-feature details, so the section is still
        // produced from the aggregate counts.
        prompt.append("- If no feature details are available, write a recommendation based on the aggregate carry-forward counts.\n\n");

        prompt.append("## Team Performance\n");
        prompt.append("- Per-team summary: Write 4-6 sentences per team covering delivery %, what they delivered (feature names), what they missed, WHY they missed it (external vs execution), capacity utilization, and a specific Next PI recommendation.\n");
        // The pipe-separated values are the only statuses offered to the model. Adding or removing
        // one here changes the set it chooses from.
        prompt.append("- status: exceeded|delivered|partial|under_delivered.\n");
        prompt.append("- For larger programs with many teams, ensure EVERY team gets meaningful coverage — do not skip or abbreviate any team.\n\n");

        prompt.append("## Team Summary\n");
        prompt.append("- Write 7-10 bullet points starting with '•'. Cover: exceeded teams (with what they delivered), delivered teams, partial teams (with what's remaining), under-delivered teams (with root causes), objectives achievement by team, cross-team dependencies status, spillover and carry-forward analysis, capacity sustainability assessment.\n");
        prompt.append("- Use specific team names, feature names, and numbers from data. Every bullet should be 2-3 sentences.\n\n");

        prompt.append("## Confidence Calibration\n");
        prompt.append("- Write 4-5 sentences: historical pattern of confidence vs actual delivery, this PI's gap, trend (widening/narrowing/stable), which teams consistently over-estimate or under-estimate, and recommendations for improving estimation accuracy.\n");
        prompt.append("- Do NOT judge over-delivery. Present as calibration data for planning improvement.\n\n");

        prompt.append("## Capacity Causality\n");
        prompt.append("- Write a flowing paragraph of 5-7 sentences explaining WHY unplanned work happened per team.\n");
        prompt.append("- Show root causes: production incidents, customer escalations, regulatory changes, scope creep, poor estimation, or cross-team dependency failures.\n");
        prompt.append("- Quantify where possible: how many points were unplanned per team, what percentage of their capacity it consumed.\n");
        prompt.append("- End with whether this was healthy flexibility or concerning overload and what structural changes would help.\n\n");

        prompt.append("## Lessons Learned\n");
        // Same pipe-separated convention: one category per lesson, chosen from these four.
        prompt.append("- category: planning|execution|collaboration|technical.\n");
        prompt.append("- Provide 4-6 lessons. Each lesson: 2-3 sentence description of what happened, what the impact was (quantified where possible), and a specific actionable recommendation with a clear owner (team, RTE, product management).\n\n");

        prompt.append("## Strategic Themes\n");
        prompt.append("- tag: e.g., 'Operational Excellence', 'Risk Mitigation', 'Technical Health', 'Team Sustainability'.\n");
        prompt.append("- Provide 3-5 themes. Each theme: actionable name, 4-6 sentence description with specific teams, numbers, cross-references to other sections, and concrete next-PI actions.\n\n");
    }

    /**
     * Appends the color rules as a "##" section with no separator of its own, so it reads as part
     * of whatever top-level section precedes it. The trailing blank lines keep the next appended
     * section on its own paragraph.
     */
    private void appendEndOfPiSignalThresholds(StringBuilder prompt) throws Exception {
        prompt.append("## Signal Thresholds\n\n");
        prompt.append("Use these thresholds to assign signal colors (green|amber|red):\n\n");
        prompt.append("### Scope Signal\n");
        // Green needs both conditions, while amber and red trigger on either one. For example,
        // scope change 8% with unplanned features 20% is amber, not green.
        prompt.append("- green: Net scope change <= 10% AND unplanned features <= 15%\n");
        prompt.append("- amber: Net scope change 10-25% OR unplanned features 15-30%\n");
        // Red is checked on either condition alone. Scope change 26% is red even when unplanned
        // features are 5%.
        prompt.append("- red: Net scope change > 25% OR unplanned features > 30%\n\n");
        prompt.append("### Value Signal\n");
        prompt.append("- green: Objectives achievement >= 80%\n");
        // Example: objectives achievement of 75% gives amber, and 59% gives red.
        prompt.append("- amber: Objectives achievement 60-79%\n");
        prompt.append("- red: Objectives achievement < 60%\n\n");
        prompt.append("### Pressure Signal\n");
        // A single overloaded team blocks green. An average load of 85% with one team at 115% is
        // amber.
        prompt.append("- green: Avg team load <= 90% capacity AND no team > 110%\n");
        prompt.append("- amber: Avg team load 90-100% OR 1-2 teams > 110%\n");
        // Three teams above 110% make the signal red even when the average load is under 90%.
        prompt.append("- red: Avg team load > 100% OR 3+ teams > 110%\n\n");
        prompt.append("### Escalations Signal\n");
        prompt.append("- green: 0 high-severity open items\n");
        prompt.append("- amber: 1-2 high-severity open items\n");
        // The age rule can override the count. With no high-severity items open but one critical
        // item open for three weeks, the signal is red.
        prompt.append("- red: 3+ high-severity open items OR any critical item open > 2 weeks\n\n");
    }

}
