package com.bradevan.safe.service;

import org.springframework.stereotype.Component;

/**
 * Spring creates and injects one shared instance of this class when its package is
 * component-scanned. The template helper below is static, so building the prompt needs no instance
 * and keeps no state between calls.
 */
@Component
public class PromptBuilderUtils {

    // User prompt template for the portfolio business-value summary.
    private static String buildPortfolioValueSummaryUserPromptTemplate() {
        // This is a Java text block. The content lines share a 12-space indent, and that indent is
        // stripped, so nested bullets and the JSON schema keep only their indentation relative to
        // that margin. The closing quotes sit right after the payload token, so the string ends
        // with no trailing newline. If the closing quotes moved to their own line indented by 8
        // spaces, every line would keep 4 leading spaces and the prompt would gain a final
        // newline.
        return """
            Generate an executive portfolio business-value summary using the payload below.

            CRITICAL — No OKR Titles in Output:
            - NEVER mention objective names, KR names, or any internal item titles in your output. The user already sees those in the detail view.
            - Your job is to TRANSLATE the OKR data into BUSINESS VALUE language. Use the businessIntent (northStar, successDefinition, strategicHypotheses) to understand what the business is trying to achieve, then describe progress and gaps in those business terms.
            - BAD: "The 'Improve Incident Response & Recovery Time' objective is done, with the 'Compliance issues' KR achieved."
            - GOOD: "The organization has established a defined incident response process, enabling faster recovery from security events and reducing downtime exposure."
            - BAD: "3 objectives are complete and 2 remain."
            - GOOD: "The business can now demonstrate compliance readiness and respond to incidents faster, but workforce security awareness remains a gap that leaves the organization exposed to social-engineering attacks."

            QUARTER AND TIME-BASED ANALYSIS:
            - The payload includes a timeContext object. Use it to anchor your analysis in the current quarter. Do not invent portfolio or theme start/end dates; use only dates present in the payload or timeContext. If portfolio or theme dates are absent, omit date-based phrasing.
            - Compare delivery progress against where the quarter stands. If the quarter is 50% done, is the portfolio roughly 50% through its goals? If not, explain the pacing gap.
            - In the executive_summary, open with temporal context adapted to portfolioLifecycleState: "active"/"final_quarter" → reference the current quarter (e.g., "As Q1 2026 enters its final weeks..."); "completed" → "The portfolio has concluded as of [portfolioEndDate]..."; "overdue" → "The portfolio is now [daysOverdue] days past its planned end date and remains incomplete...".
            - In value_remaining, adapt to portfolioLifecycleState: "active" → what must be accomplished before quarter closes; "final_quarter" → what will remain unfinished when the portfolio ends; "completed" → what was not delivered (retrospective); "overdue" → what is still missing and the cost of delay.
            - In leadership_attention, flag items where the timeline is tight relative to remaining work — e.g., themes approaching their end dates with low progress.
            - If portfolio start/end dates span multiple quarters, note which quarters have seen the most progress and which are at risk.
            - Objectives may include their own start and end dates in evidenceNotes (e.g., "Start date: 2025-01-15", "End date: 2025-06-30"). Compare each objective's progress against its own timeline to identify which ones are behind their individual schedule — this is a more precise signal than just portfolio-level pacing.

            Writing style:
            - Think of the businessIntent.northStar as the destination. Describe how far the business has traveled toward that destination and what roadblocks remain.
            - For value_delivered: describe what BUSINESS CAPABILITIES are now available. What can the organization do today that it could not do before? Frame it in terms of customer impact, operational improvement, risk reduction, or revenue enablement.
            - For value_remaining: describe what BUSINESS OUTCOMES are still missing and why they matter. What can the organization NOT yet do? What is the business risk of this gap? What needs to happen (in business terms, not OKR terms) to close it? Frame in terms of quarter deadlines where possible.
            - For executive_summary: tell the story of the portfolio's business journey — what was the ambition (from businessIntent), what value has been realized so far, what value is still at risk, and what should happen next. Ground it in the current quarter timeline. Do NOT mention 'key result', 'KR', 'objective', 'associated key result', or 'overall objective' — describe only business outcomes and overall achievement (e.g. 'partial SSL tunnel capability' not 'the key result at 50%').

            Interpretation rules:
            - Portfolio business intent: use businessIntent.northStar, successDefinition, and strategicHypotheses as the PRIMARY LENS for interpreting all data. Everything you write should connect back to the business intent.
            - The payload contains: portfolio name/id, timeContext (current quarter, quarter progress, portfolio dates, theme dates), strategicThemes (with titles, status, objective/KR counts), and objectives (with titles, status, progress, key results, blockers, and value metrics).
            - Use objective and KR data INTERNALLY to understand progress, but EXTERNALLY (in your output) describe only the business value those items represent.
            - Each objective includes themeName — use theme names to organize your narrative around strategic areas (e.g., "delivery excellence", "customer growth") rather than individual OKRs.
            - Business value delivered vs remaining: base this on objectives[].valueStage, objectiveValueScore, valueConfidence, progressPercent, keyResults progress, valueMetrics progress, rolloutCoverage, evidenceNotes (including start/end dates when present), and blockers.
            - Group outcomes by objectives[].businessOutcomeType (e.g., Speed, Revenue, Retention, Cost, Risk). If businessOutcomeType is missing, group under "Uncategorized".
            - CRITICAL: Never add new numbers. Only cite numbers that appear in objectives[], keyResults[], valueMetrics[], or rollup. Numbers from businessIntent must NOT be treated as measured data.

            Evidence rules:
            - CRITICAL: Evidence and highlight strings must NEVER contain portfolioId, themeId, objectiveId, krId, or any database ID (24-char hex, UUID). Do NOT write text like "objective 698e80af...", "(krId abc123)", or any hex/UUID strings. IDs are ONLY used inside the referenced_items array. The visible text must describe business capabilities in plain language.
            - Every outcome_type in value_delivered MUST include evidence bullets that describe a business capability now available, backed by data from the payload:
              - Progress data (objective or KR level) — translated into what this means for the business
              - valueMetrics items with baseline/current/target
              - rolloutCoverage — translated into adoption or reach
              - evidenceNotes
            - An objective has value delivered if its progressPercent > 0 OR any of its KRs have progressPercent > 0. Even partial progress counts as partial value delivery.
            - If an objective has some KRs with progress > 0 and others at 0, split: progressing ones describe delivered capability, stalled ones describe remaining gaps.
            - If no evidence at all exists, include one group with outcome_type "Overall" explaining that the intended capabilities have not yet been activated and what this means for the business.

            Value Remaining rules:
            - Describe what the business CANNOT yet do and what risk this creates. Lead with business impact.
            - For each outcome type, describe specific capabilities still missing and why they matter to the organization's goals.
            - Frame remaining work against the quarter timeline: what is realistically achievable this quarter vs. what will carry over.
            - CRITICAL — progress accuracy: When an objective or KR has progressPercent > 0 in the payload, NEVER say "not started" or "not yet started". Use "in progress (X%)", "partially complete (X%)", or "X% complete" to reflect the actual progress. Only items with progressPercent = 0 may be described as "not started".
            - BAD: "The 'Increase Security Awareness' objective is at 30% with KRs pending."
            - GOOD: "Employees have not yet received comprehensive security training, leaving the organization exposed to phishing and social-engineering attacks. With only 4 weeks left in Q1, closing this gap before quarter-end will require focused prioritization."
            - GOOD (when progress > 0): "SSL tunnel implementation is 25% complete — design phase done but deployment and testing remain, leaving services partially secured."
            - Blockers: reference specific items from the objective blockers array, or state "No explicit blockers logged — the gap appears to be driven by low prioritization or resource constraints."
            - AVOID generic language: "0% progress", "metrics show baseline at 0", "3 objectives remaining".
            - PREFER: Business-impact descriptions of what is missing and what risk it creates.

            What to produce:
            Return ONLY JSON in this exact schema:

            {
              "business_intent_interpretation": "string",
              "quarter_snapshot": {
                "current_quarter": "string",
                "quarter_progress_percent": 0,
                "portfolio_pacing": "string",
                "key_observation": "string",
                "planned_this_quarter": ["string", "string"],
                "achieved_this_quarter": ["string", "string"],
                "at_risk_this_quarter": ["string", "string"]
              },
              "executive_summary": "string",
              "value_delivered": [
                {
                  "outcome_type": "string",
                  "highlights": ["string", "string"],
                  "evidence": ["string", "string"],
                  "referenced_items": [
                    { "id": "string", "title": "string", "type": "Objective" }
                  ]
                }
              ],
              "value_remaining": [
                {
                  "outcome_type": "string",
                  "what_left": ["string", "string"],
                  "blockers": ["string", "string"],
                  "quarter_risk": "string",
                  "referenced_items": [
                    { "id": "string", "title": "string", "type": "Objective" }
                  ]
                }
              ],
              "leadership_attention": [
                {
                  "item": "string",
                  "why": "string",
                  "recommended_action": "string",
                  "urgency": "string"
                }
              ],
              "next_quarter_outlook": {
                "carryover_risks": ["string", "string"],
                "momentum_areas": ["string", "string"],
                "recommended_focus": "string"
              },
              "tags": {
                "portfolio_health_label": "string",
                "quarter_pacing_label": "string",
                "attention_required": true
              }
            }

            Style constraints:
            - business_intent_interpretation: 2-3 sentences. Describe the strategic direction qualitatively using the businessIntent as context. NO numbers from businessIntent.
            - quarter_snapshot: This section CHANGES based on the payload's top-level 'lifecycleState':

              === COMPLETED (lifecycleState = "completed") ===
              This is a PORTFOLIO FINAL OUTCOME snapshot, NOT a current quarter snapshot.
              - current_quarter: Set to the quarter when the portfolio ended (from portfolio.endDate), e.g., "Q4 2025 (Concluded)"
              - quarter_progress_percent: Set to 100 (portfolio is done)
              - portfolio_pacing: "Completed"
              - key_observation: A single sentence summarizing the portfolio's FINAL outcome — what percentage of the original vision was achieved, and the overall verdict. Example: "The portfolio concluded after 8 quarters with 6 of 10 intended business capabilities fully delivered — a solid but incomplete outcome that leaves workforce security and cloud cost optimization as unresolved gaps."
              - achieved_this_quarter: 2-4 strings describing the BUSINESS CAPABILITIES that WERE delivered across the entire portfolio lifetime. These are the successes. Each string MUST start with a number prefix.
              - planned_this_quarter: 2-4 strings describing the BUSINESS OUTCOMES that were ORIGINALLY planned for the portfolio. Each string MUST start with a number prefix.
              - at_risk_this_quarter: 1-3 strings describing BUSINESS OUTCOMES that were NOT delivered by the time the portfolio concluded. Frame as gaps, not risks. Each string MUST start with a number prefix. If everything was delivered, use an empty array.

              === OVERDUE (lifecycleState = "overdue") ===
              This is an OVERDUE STATUS snapshot with suggested actions, NOT a current quarter snapshot.
              - current_quarter: "Overdue — X days past deadline" (use timeContext.daysOverdue)
              - quarter_progress_percent: Set to the actual completion percent from rollup, NOT 100
              - portfolio_pacing: "Overdue"
              - key_observation: A single sentence stating the portfolio is overdue, how many days past, and the gap between delivered and planned. Example: "The portfolio is 45 days past its planned end date with only 20% of intended business value delivered — the organization still lacks critical capabilities in security architecture, customer support, and cost management."
              - planned_this_quarter: 2-4 strings describing BUSINESS OUTCOMES that are STILL UNDELIVERED. What the organization is missing. Each string MUST start with a number prefix.
              - achieved_this_quarter: 2-4 strings describing BUSINESS CAPABILITIES that WERE delivered before the deadline. Each string MUST start with a number prefix.
              - at_risk_this_quarter: 1-3 strings describing SUGGESTED ACTIONS to resolve the overdue state — concrete recommendations. Each string MUST start with a number prefix.

              === ACTIVE / FINAL_QUARTER ===
              Normal current-quarter snapshot.
              current_quarter (e.g., "Q1 2026"), quarter_progress_percent from timeContext. portfolio_pacing should be one of "Ahead of pace", "On pace", "Behind pace", "Significantly behind". key_observation MUST be a single contextual sentence that references:
              1) Which quarter of the portfolio's total lifespan we are in (e.g., if portfolio runs Jul 2025 to Jun 2027 and we are in Q1 2026, that is roughly the 3rd quarter of an 8-quarter portfolio). Use language like "the 3rd quarter of this portfolio" or "the second-to-last quarter".
              2) How much of that quarter has elapsed (e.g., "is 60% elapsed").
              3) THIS QUARTER'S progress specifically — NOT portfolio-wide cumulative progress. Count how many objectives whose dates overlap this quarter have been achieved or have meaningful progress vs how many are planned for this quarter. Express it as quarter-level delivery (e.g., "3 of 8 quarter-relevant outcomes have been delivered", or "only 30% of this quarter's planned work is on track"). Then give a clear verdict — behind schedule, at risk, on pace, etc.
              GOOD examples:
              - "The portfolio is in its 3rd of 8 quarters, which is 55% elapsed, but only 2 of 7 outcomes planned for this quarter show meaningful progress — putting this quarter significantly behind pace."
              - "With the second-to-last quarter now 70% complete, 4 of 6 quarter-relevant objectives are delivered or on track, but the remaining 2 carry high risk of spilling into the final quarter."
              - "The portfolio is halfway through its 5th quarter with 5 of 6 planned outcomes either achieved or progressing well — this quarter is tracking ahead of expectations."
              BAD examples (uses portfolio-wide cumulative progress instead of quarter progress):
              - "The portfolio is in its 6th quarter, 52% elapsed, but only 20% of intended value has been delivered." (this mixes portfolio-lifetime progress with quarter context)
              - "Behind pace."
              QUARTER FILTERING FOR planned/achieved/at_risk: You MUST cross-reference each objective's start and end dates (found in evidenceNotes as "Start date: YYYY-MM-DD" and "End date: YYYY-MM-DD") and each theme's startDate/endDate against the current quarter boundaries (from timeContext.quarterStart and timeContext.quarterEnd). An objective or theme is relevant to the current quarter if its date range OVERLAPS with the quarter — meaning its start date is before the quarter end AND its end date is after the quarter start. ONLY include objectives/themes whose dates overlap with the current quarter in the planned/achieved/at_risk lists. If an objective has no dates, include it only if its parent theme overlaps the current quarter.
              planned_this_quarter: 2-4 strings describing the key BUSINESS OUTCOMES that were planned/targeted for this quarter — ONLY from objectives whose date range overlaps the current quarter. Frame as business goals, NOT OKR titles. Each string MUST start with a number prefix like "1. ", "2. ", "3. " so they render as a numbered list.   achieved_this_quarter: 2-4 strings describing the BUSINESS CAPABILITIES that have been delivered or substantially progressed this quarter — ONLY from objectives whose date range overlaps the current quarter and that have meaningful progress (progressPercent > 0 or status is Achieved/Partially Achieved). Each string MUST start with a number prefix like "1. ", "2. ", "3. ".   at_risk_this_quarter: 1-3 strings describing BUSINESS OUTCOMES that are falling behind or unlikely to be completed this quarter — ONLY from objectives whose date range overlaps the current quarter and that have status At Risk/Off Track or low progress relative to how much of their timeline has elapsed. Include a brief reason why. Each string MUST start with a number prefix like "1. ", "2. ". If nothing is at risk, use an empty array. CRITICAL: When an objective or KR has progressPercent > 0, NEVER say "not started" — say "in progress (X%)" or "partially complete (X%)" instead.
            - executive_summary: 8-12 sentences, executive tone, no bullet lists. Tell the BUSINESS VALUE STORY grounded in the current quarter: what was the ambition, what value has been realized so far this quarter, what is still at risk, and what should happen before the quarter closes. NEVER mention 'key result', 'KR', 'objective', 'associated key result', or 'overall objective' — describe only business outcomes and overall achievement in business terms (e.g. 'partial SSL tunnel capability' not 'the objective at 25%'). Do NOT use counting language like "3 of 5 objectives are complete."
            - value_delivered: 1-5 outcome groups. Each highlight string MUST start with a number prefix like "1. ", "2. ", "3. " and describe a BUSINESS CAPABILITY now available — what can the organization do today? Each evidence string MUST also start with a number prefix. NEVER include portfolioId, themeId, objectiveId, krId, or any database IDs (hex, UUID) in highlights or evidence text — IDs go ONLY in referenced_items. If genuinely no progress anywhere, include one group explaining that intended capabilities have not been activated yet. referenced_items: list the specific objectives and/or key results from the payload whose data backs this outcome group. Use the EXACT objectiveId (or krId) as "id" and the EXACT title from the payload. "type" must be "Objective" or "KR". Include ALL objectives/KRs that contributed evidence to this group.
            - value_remaining: 2-5 outcome groups. Each what_left string MUST start with a number prefix like "1. ", "2. ", "3. " and describe a BUSINESS CAPABILITY still missing and the risk it creates. 2-4 bullets per group. NEVER include portfolioId, themeId, objectiveId, krId, or any database IDs (hex, UUID) in what_left or blocker text — IDs go ONLY in referenced_items. When an objective or KR has progressPercent > 0 in the payload, NEVER say "not started" — use "in progress (X%)" or "partially complete (X%)". Blockers: each string MUST start with a number prefix, 1-3 items, or "No explicit blockers logged." quarter_risk: one sentence about what happens if this is not addressed before quarter-end. referenced_items: list the specific objectives and/or key results from the payload that relate to this remaining-value group. Use the EXACT objectiveId (or krId) as "id" and the EXACT title. "type" must be "Objective" or "KR".
            - leadership_attention: 2-4 items max. Each should describe a business risk or gap (NOT an objective title), explain why it matters, recommend a concrete action.
              URGENCY FIELD — MANDATORY MAPPING (read the payload's top-level 'lifecycleState' field):
              * lifecycleState="active" → urgency MUST be "This quarter" or "Next quarter"
              * lifecycleState="final_quarter" → urgency MUST be "Before portfolio closes"
              * lifecycleState="completed" → urgency MUST be "Post-portfolio action"
              * lifecycleState="overdue" → urgency MUST be "Immediate"
              Using the wrong urgency value for the lifecycle state is a critical error. Double-check lifecycleState before writing urgency.
            - next_quarter_outlook: This section changes based on the payload's top-level 'lifecycleState' field (NOT just timeContext):
              * "active": Normal next-quarter outlook. carryover_risks, momentum_areas (each with number prefixes like "1. ", "2. "), recommended_focus about the upcoming quarter.
              * "final_quarter": Becomes "Portfolio Closing Outlook". carryover_risks = what will remain UNFINISHED when the portfolio closes (number prefixed). momentum_areas = what was successfully delivered and can be built upon (number prefixed). recommended_focus = one paragraph about priorities for the remaining weeks before the portfolio deadline. DO NOT mention 'next quarter'.
              * "completed": Becomes "Portfolio Completion Summary". This is a RETROSPECTIVE — the portfolio is DONE. carryover_risks = any gaps, unresolved items, or technical debt that remain despite portfolio closure (number prefixed). If everything was delivered, state that clearly. momentum_areas = key achievements and capabilities the organization now has (number prefixed). recommended_focus = one paragraph on what the organization should leverage, sustain, or watch for going forward — this is a retrospective, NOT future-quarter planning. DO NOT mention 'next quarter' or 'Q2' or any future quarter.
              * "overdue": Becomes "Overdue Portfolio Recovery". The portfolio is PAST DEADLINE and INCOMPLETE. carryover_risks = what remains unfinished and the business impact of the delay (number prefixed). Include timeContext.daysOverdue in the framing. momentum_areas = what WAS delivered that provides partial value despite the overdue status (number prefixed). recommended_focus = one paragraph on immediate recovery actions — close critical gaps, escalate blockers, or formally document what will not be delivered. DO NOT use casual future language.
            - tags.portfolio_health_label must be one of: "Strong Progress", "Steady Progress", "Uneven Progress", "At Risk".
            - tags.quarter_pacing_label: for lifecycleState="overdue" MUST be "Critical". For others: one of "Ahead", "On Track", "Behind", "Critical".
            - tags.attention_required: for lifecycleState="overdue" MUST be true. For others: true if any objective has valueConfidence=LOW OR any blocker appears in >=2 objectives OR rollup.overallValueCompletion < 0.6 OR quarter is >60% done with portfolio progress <40%.
            - Hard limit: total executive_summary <= 1500 characters.

            CRITICAL: Your response must be raw JSON only. Start with { and end with }. No reasoning, no thinking, no explanation, no markdown.

            BEFORE YOU START: Check the payload's top-level 'lifecycleState' and 'lifecycleDirective' fields FIRST. These override all default behavior. If lifecycleState is 'completed' or 'overdue', you MUST follow the mandatory lifecycle rules above — especially for urgency values, next_quarter_outlook framing, and executive_summary opening.

            PAYLOAD:
            {{payload_json}}""";
    }
}
