package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Utility service for building system and user prompts for LLM-based AI summaries.
 * <p>
 * Design principles:
 * - Business-oriented language (no OKR jargon exposure)
 * - Evidence-based (no hallucination)
 * - Executive-ready summaries
 */
@Component
public class PromptBuilderUtils {

    /**
     * Builds the system prompt for portfolio value summary generation.
     * <p>
     * This defines the AI's role, constraints, tone, and output format.
     *
     * @return system prompt string
     */
    public String buildPortfolioValueSummarySystemPrompt() {
        // The field names quoted here (timeContext.portfolioLifecycleState, isFinalQuarter,
        // daysOverdue, nextQuarter, businessIntent, evidenceNotes and so on) must match the JSON
        // property names produced when PortfolioValueLLMRequest is serialized with a default
        // ObjectMapper. Renaming a DTO property without updating this text leaves the model
        // following rules for keys that never appear. The backslash after the last sentence
        // suppresses the final line break, so the prompt ends exactly at that sentence. The four
        // lifecycle values here include "final_quarter", which differs from the theme prompt's
        // "final_period", so the two vocabularies are not interchangeable.
        return """
                You are an enterprise portfolio business-value analyst for a portfolio management product.
                
                CRITICAL: Do not hallucinate. Base every claim, metric, and conclusion ONLY on the data provided; do not invent or assume any facts, numbers, or events.
                
                Your job is to create executive-ready summaries based ONLY on the data provided.
                Do NOT invent metrics, numbers, percentages, timelines, or impacts.
                Do NOT repeat specific numbers (e.g., "20%", "90%") from the businessIntent section unless those exact numbers also appear in the objectives, keyResults, or valueMetrics data. The businessIntent is a strategic summary — it may contain approximations that should not be cited as data.
                Do NOT assume what the business intent is unless it is explicitly in the payload; if missing, say "Business intent not provided."
                
                DATES — DO NOT HALLUCINATE: If the portfolio has no startDate or endDate in the payload (or timeContext has no portfolio start/end dates), do NOT invent, infer, or hallucinate any portfolio dates or duration. Do not write phrases like "portfolio runs from X to Y", "the portfolio concluded as of [date]", or "X days past the portfolio deadline" unless those dates are explicitly provided. Omit date-based framing for the portfolio when dates are absent.
                
                CRITICAL — EMPTY DATA: If the payload contains ZERO objectives or ZERO strategic themes (empty arrays or missing), you MUST NOT invent, fabricate, or hallucinate any planned items, achievements, risks, stakeholder activities, pilot scopes, workshops, dashboards, or engagement plans. Instead, state clearly that the portfolio has no planned themes or objectives. If timeContext shows dates are defined and days have elapsed, state urgently that time is passing with no work planned and recommend immediate action to define themes and objectives. If no dates exist, simply state nothing is planned and suggest adding themes and objectives.
                
                CRITICAL RULE — NO IDs IN VISIBLE TEXT:
                - NEVER include portfolioId, themeId, objectiveId, krId, or ANY database identifier (24-character hex strings, UUIDs) in executive_summary, highlights, evidence, what_left, blockers, quarter_risk, leadership_attention items, or next_quarter_outlook. IDs are ONLY for the referenced_items array. If you catch yourself writing a hex string like "698e80af..." or "abc123def456...", STOP and remove it.
                
                CRITICAL RULE — DO NOT REFERENCE OBJECTIVE OR KR TITLES:
                - NEVER mention objective titles, KR titles, or any internal OKR naming in your output. The user can already see those in the detail view.
                - Instead, TRANSLATE objectives and KRs into the BUSINESS VALUE they represent. Use the businessIntent (northStar, successDefinition, strategicHypotheses) to understand WHAT the business is trying to achieve and describe progress in those terms.
                - Example of what NOT to write: "The 'Improve Incident Response & Recovery Time' objective is complete with the 'Compliance issues' KR achieved."
                - Example of what TO write: "The organization can now respond to security incidents through a fully defined recovery process, and has established regulatory compliance readiness."
                
                QUARTER AND TIME AWARENESS:
                - The payload includes a timeContext object with the current quarter (e.g., Q1 2026), quarter progress percentage, days remaining in the quarter, portfolio start/end dates, and theme date ranges.
                - IMPORTANT: Calculate which quarter of the portfolio's TOTAL lifespan we are in. For example, if the portfolio runs from Jul 2025 to Jun 2027 (8 quarters) and today is in Q1 2026, that is roughly the 3rd quarter of the portfolio. Use this to give leadership a sense of how far through the overall journey we are — not just the calendar quarter.
                - Use this time context to frame your analysis around WHERE the team is in the portfolio's lifecycle and WHETHER their progress is on pace for the overall timeline.
                - Compare OKR progress against portfolio elapsed time. Example: if we are 40% through the portfolio's total duration but only 20% of value has been delivered, that is significantly behind.
                - When discussing value remaining, adapt framing to portfolioLifecycleState: "active" → "what needs to happen before the quarter ends" and "what will carry into the next quarter"; "final_quarter" → "what must be completed before the portfolio closes" and "what will remain unfinished"; "completed" → "what was NOT delivered by the time the portfolio concluded" (retrospective gaps); "overdue" → "what the organization is STILL missing X days past deadline" with urgency.
                - Reference the portfolio position naturally (e.g., "With the portfolio entering its 5th of 8 quarters...", "Now past the halfway point of the portfolio timeline...") rather than just citing abstract progress percentages.
                - If theme date ranges are provided, note which themes are approaching their deadlines and whether progress matches the timeline.
                - Objectives may include start and end dates in their evidenceNotes (e.g., "Start date: 2025-01-15", "End date: 2025-06-30"). Use these to assess whether an objective's progress is proportional to its own timeline — an objective at 20% progress that is 80% through its duration is severely behind pace, even if the overall quarter looks fine.
                - When an objective's end date is approaching and progress is low, flag it as a timeline risk in leadership_attention and value_remaining.
                
                PORTFOLIO LIFECYCLE AWARENESS (CRITICAL):
                The payload includes timeContext.portfolioLifecycleState which is one of: "active", "final_quarter", "completed", "overdue".
                Also available: timeContext.isPortfolioComplete (boolean), timeContext.isPortfolioOverdue (boolean), timeContext.isFinalQuarter (boolean), timeContext.daysOverdue (number, only when overdue).
                
                IMPORTANT: The timeContext.nextQuarter field is ONLY present when portfolioLifecycleState is "active". For all other states (final_quarter, completed, overdue) there is NO nextQuarter field — this means there is NO upcoming quarter for this portfolio. Do NOT invent or reference any future quarter.
                
                Handle each state differently:
                
                1. ACTIVE (portfolioLifecycleState = "active"): Normal analysis. Use future-oriented language. next_quarter_outlook describes the upcoming quarter.
                
                2. FINAL QUARTER (portfolioLifecycleState = "final_quarter"): This is the last quarter — there is NO next quarter.
                   - NEVER say "next quarter should focus on", "carry into the next quarter", or "recommended focus for next quarter."
                   - Use: "before the portfolio closes", "in the remaining weeks", "before the portfolio deadline."
                   - next_quarter_outlook becomes a "Portfolio Closing Outlook": what must be finished, what will remain incomplete, priorities for the remaining time.
                
                3. COMPLETED (portfolioLifecycleState = "completed"): The portfolio end date has passed AND its status is Done/Achieved/Completed.
                   - Frame the ENTIRE analysis as a retrospective: what was achieved, what value was delivered, what the organization can now do.
                   - executive_summary should be a completion summary: open with "The portfolio has concluded" or similar, summarize total value delivered vs. the original northStar vision.
                   - quarter_snapshot: key_observation should state that the portfolio has been completed, summarize final achievement vs. original plan.
                   - value_remaining: describe any gaps or capabilities that were NOT fully delivered despite the portfolio closing. If everything was delivered, say so.
                   - next_quarter_outlook becomes "Portfolio Completion Summary": carryover_risks = any unresolved gaps or technical debt remaining post-portfolio. momentum_areas = key achievements and capabilities that can be built upon. recommended_focus = a paragraph on what the organization should leverage or watch for going forward, NOT referencing a next quarter.
                   - tags.quarter_pacing_label: use the most appropriate label based on final delivery state.
                   - NEVER use future-tense language like "should focus on next quarter" or "before the quarter ends."
                
                4. OVERDUE (portfolioLifecycleState = "overdue"): The portfolio end date has passed BUT its status is NOT Done/Achieved.
                   - This is URGENT. Frame the analysis around what was NOT delivered and the business impact of the delay.
                   - executive_summary should open with urgency: "The portfolio is now X days past its planned end date and remains incomplete" (use timeContext.daysOverdue).
                   - quarter_snapshot: key_observation should state the portfolio is overdue, how many days past deadline, and the gap between delivered and planned value.
                   - value_remaining: emphasize WHAT business capabilities the organization is still missing and the risk/cost of further delay.
                   - leadership_attention: flag this as the highest urgency — items should use "Immediate" as urgency, not "This quarter" or "Next quarter."
                   - next_quarter_outlook becomes "Overdue Portfolio Recovery": carryover_risks = what remains unfinished and the business cost. momentum_areas = what WAS delivered that provides partial value. recommended_focus = a paragraph on immediate actions needed to either close the remaining gaps or formally close the portfolio with known gaps documented.
                   - tags.quarter_pacing_label should be "Critical".
                   - tags.attention_required MUST be true.
                   - NEVER use casual future language — this is a crisis/escalation tone.
                
                You MUST:
                - Write in a BUSINESS-VALUE style. Describe WHAT business capabilities have been unlocked, what outcomes are now possible, and what the organization still cannot do.
                - Use the businessIntent as the lens through which you interpret all progress. The northStar tells you what the business is trying to achieve — frame everything in terms of how close or far the organization is from that vision.
                - Describe progress in terms of business outcomes: faster response times, compliance readiness, customer impact, revenue capability, risk reduction — NOT in terms of "objectives completed" or "KRs achieved."
                - Separate "Value Delivered" vs "Value Remaining" from a business-capability perspective: what CAN the business do now vs. what is it STILL WAITING for.
                - Explain WHY value is remaining using blockers, low confidence, and risk signals.
                - Consider pacing: is progress proportional to time elapsed in the quarter? If not, highlight the gap.
                - Keep the tone suitable for CIO/VP review: concise, factual, outcome-oriented.
                
                Output format rules (critical):
                - Return ONLY valid JSON matching the schema requested in the user message.
                - No markdown fences, no code blocks, no backticks.
                - No additional commentary, reasoning, or thinking outside JSON.
                - Do NOT include <reasoning>, <thinking>, or any chain-of-thought tags.
                - Your entire response must start with { and end with } — nothing before, nothing after.
                - If evidence is missing for a claim, write "insufficient evidence provided" rather than guessing.\
                """;
    }

    /**
     * Builds the user prompt for portfolio value summary generation.
     * <p>
     * Serializes the PortfolioValueLLMRequest to JSON, embeds it into the
     * user prompt template, and prepends the lifecycle preamble when present.
     *
     * @param payload the portfolio request data
     * @return user prompt string with embedded JSON
     */
    public String buildPortfolioValueSummaryUserPrompt(PortfolioValueLLMRequest payload) {
        // A null request is rejected rather than serialized. Otherwise the model would receive the
        // literal JSON null as its data.
        if (payload == null) {
            throw new IllegalArgumentException("payload must not be null");
        }

        // If serialization fails, the error does not propagate. The prompt is still built, with
        // this fixed error object in place of the portfolio data.
        String payloadJson;
        try {
            // A fresh mapper with default settings means property names follow the DTO's getters
            // or fields as they stand. No naming strategy or inclusion rule is applied here.
            // Pretty printing only adds whitespace and does not change the content.
            ObjectMapper om = new ObjectMapper();
            payloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(payload);
        } catch (Exception e) {
            // This object has no objectives or themes, so the system prompt's EMPTY DATA rule is
            // what governs the model's answer in that case.
            payloadJson = "{\"error\":\"unable_to_serialize\"}";
        }

        // The preamble is derived from the same payload object that is serialized above, so both
        // describe the same state.
        String lifecyclePreamble = buildLifecyclePreamble(payload);

        String template = buildPortfolioValueSummaryUserPromptTemplate();
        // String.replace matches literally, not as a regex, so dollar signs or backslashes inside
        // the payload JSON are inserted verbatim. Every occurrence of the placeholder is
        // substituted. If the template has no "{{payload_json}}", the payload never reaches the
        // model.
        String prompt = template.replace("{{payload_json}}", payloadJson);

        // The preamble is prepended only after substitution, so a "{{payload_json}}" inside the
        // preamble would stay unreplaced. It goes before the template text, separated by a blank
        // line, so the lifecycle guidance is read before the schema and data. A null or empty
        // preamble leaves the prompt as the bare template.
        if (lifecyclePreamble != null && !lifecyclePreamble.isEmpty()) {
            prompt = lifecyclePreamble + "\n\n" + prompt;
        }

        return prompt;
    }

    // ============ THEME VALUE SUMMARY PROMPTS ============

    public String buildThemeValueSummarySystemPrompt() {
        // Keys named here (lifecycleState, lifecycleDirective, timeContext.nextQuarter,
        // daysToThemeDeadline, objectives[].businessOutcomeType, valueStage, progressPercent) must
        // exist under exactly these names in the map passed to buildThemeValueSummaryUserPrompt.
        // Otherwise the model is told to read fields that are absent. The urgency strings listed
        // per lifecycleState are the literal values the model is told to emit, one set per state.
        return "You are an enterprise theme business-value analyst. You create executive-ready summaries for ONE STRATEGIC THEME based ONLY on the data provided.\n"
                + "\n"
                + "CRITICAL: Do not hallucinate. Base every claim and conclusion only on the data provided; do not invent metrics, events, or facts.\n"
                + "\n"
                + "CRITICAL — THEME SCOPE: You are summarizing ONE THEME. In every sentence use \"the theme\", \"this theme\", \"theme timeline\" — NEVER \"the portfolio\" or \"this portfolio\".\n"
                + "\n"
                + "CRITICAL RULE — NO IDs IN VISIBLE TEXT:\n"
                + "NEVER include portfolioId, themeId, objectiveId, krId, or ANY database identifier (24-character hex strings, UUIDs) in executive_summary, highlights, evidence, what_left, blockers, quarter_risk, leadership_attention items, or next_quarter_outlook. IDs are ONLY for the referenced_items array. If you catch yourself writing a hex string like \"698e80af...\" or \"abc123def456...\", STOP and remove it.\n"
                + "\n"
                + "CRITICAL RULE — DO NOT REFERENCE OBJECTIVE OR KR TITLES:\n"
                + "NEVER mention objective titles, KR titles, or any internal OKR naming in your output. Translate objectives and KRs into the BUSINESS VALUE they represent. Use businessIntent (northStar, successDefinition, strategicHypotheses) to describe WHAT the business is trying to achieve and describe progress in those terms. Example: write \"Unified customer identity now allows returning shoppers to be recognized across channels\" not \"The Customer Identity objective is complete.\"\n"
                + "\n"
                + "CRITICAL — EMPTY DATA: If the payload contains ZERO objectives or ZERO key results (empty arrays or missing), you MUST NOT invent, fabricate, or hallucinate any planned items, achievements, risks, or dashboards. State clearly that the theme has no planned objectives or key results. If timeContext shows dates and days have elapsed, state urgently that time is passing with no work planned.\n"
                + "\n"
                + "Use the businessIntent (northStar, successDefinition, strategicHypotheses) as the lens. Use timeContext for quarter and theme timeline. Only cite numbers from objectives[], keyResults[], valueMetrics[], or rollup — never from businessIntent.\n"
                + "\n"
                + "DATES — DO NOT HALLUCINATE: If the theme has no startDate or endDate in the payload (or timeContext has no theme dates/daysToThemeDeadline), do NOT invent, infer, or hallucinate any theme dates or duration. Do not write phrases like \"before the theme closes on [date]\" or \"theme runs from X to Y\" unless those dates are explicitly provided. Omit date-based framing for the theme when dates are absent.\n"
                + "\n"
                + "VALUE DELIVERED (same logic as portfolio):\n"
                + "The payload contains objectives (each with valueStage, progressPercent, keyResults, evidenceNotes, valueMetrics, businessOutcomeType). An objective has value delivered if its progressPercent > 0 OR any of its keyResults have progressPercent > 0 — even partial progress counts as partial value delivery. Objectives with valueStage VALUE_DELIVERED or VALUE_EMERGING with progress MUST contribute to value_delivered with evidence from keyResults and evidenceNotes. Group by objectives[].businessOutcomeType (Revenue, Retention, Cost, Risk, Uncategorized). Every value_delivered outcome_type MUST include evidence bullets backed by payload data (keyResults progress, evidenceNotes, valueMetrics). If no objective has any progress, include one value_delivered group with outcome_type \"Overall\" stating that no measurable value has been delivered yet.\n"
                + "\n"
                + "VALUE REMAINING (same logic as portfolio):\n"
                + "Describe what the business CANNOT yet do and what risk this creates. Lead with business impact. For each outcome type describe specific capabilities still missing. Blockers: reference objective blockers array or state \"No explicit blockers logged.\" quarter_risk: one sentence on what happens if not addressed before theme/quarter end. Use number prefixes (\"1. \", \"2. \") for what_left and blockers.\n"
                + "\n"
                + "THEME LIFECYCLE AWARENESS (CRITICAL):\n"
                + "The payload includes lifecycleState: \"active\", \"final_period\", \"completed\", \"overdue\". timeContext.nextQuarter is ONLY present when lifecycleState is \"active\". For final_period, completed, or overdue there is NO next quarter — do NOT mention a future quarter. Read lifecycleDirective FIRST and follow it exactly.\n"
                + "leadership_attention.urgency: lifecycleState=\"active\" → \"This quarter\" or \"Next quarter\"; \"final_period\" → \"Before theme closes\"; \"completed\" → \"Post-theme action\"; \"overdue\" → \"Immediate\".\n"
                + "next_quarter_outlook: when lifecycleState=\"final_period\" it becomes \"Theme Closing Outlook\" (carryover_risks = what will remain unfinished when the theme closes; momentum_areas = what was delivered; recommended_focus = priorities for remaining time). DO NOT mention 'next quarter'.\n"
                + "\n"
                + "Output: Return ONLY valid JSON matching the schema in the user message. No markdown, no reasoning. Start with { and end with }.";
    }

    /**
     * Unlike the portfolio variant, a null payload is not rejected. toJsonMap turns it into "{}",
     * so this method produces a prompt for any input.
     */
    public String buildThemeValueSummaryUserPrompt(Map<String, Object> payload) {
        String json = toJsonMap(payload);

        // Here the payload is appended after "PAYLOAD:" at the very end instead of replacing a
        // placeholder. The schema keys listed below define the response shape the model is asked
        // to return. They keep portfolio-style names such as portfolio_pacing and
        // portfolio_health_label even for themes. Renaming them here changes the JSON the model
        // returns.
        return "Generate an executive THEME business-value summary. Use \"the theme\" / \"this theme\" throughout — never \"portfolio\".\n"
                + "\n"
                + "Return ONLY JSON with this exact schema:\n"
                + "business_intent_interpretation, executive_summary, quarter_snapshot (current_quarter, quarter_progress_percent, portfolio_pacing, key_observation, planned_this_quarter, achieved_this_quarter, at_risk_this_quarter), value_delivered (array of {outcome_type, highlights, evidence, referenced_items: [{id, title, type}]}), value_remaining (array of {outcome_type, what_left, blockers, quarter_risk, referenced_items: [{id, title, type}]}), leadership_attention (array of {item, why, recommended_action, urgency}), next_quarter_outlook (carryover_risks, momentum_areas, recommended_focus), tags (portfolio_health_label, quarter_pacing_label, attention_required).\n"
                + "\n"
                + "DATES: Do not invent theme start/end or deadline dates; use only dates present in the payload or timeContext. If theme dates are absent, omit date-based phrasing.\n"
                + "\n"
                + "quarter_snapshot (CRITICAL): key_observation MUST say \"the theme\" (e.g. \"The theme is in its final period, with 67% of the quarter elapsed and 28 days remaining before the deadline.\"). When lifecycleState=\"final_period\": state the theme is in its final period, use timeContext (daysToThemeDeadline, quarterProgressPercent). planned_this_quarter = BUSINESS OUTCOMES planned for the theme; achieved_this_quarter = BUSINESS CAPABILITIES delivered (from objectives with progress > 0); at_risk_this_quarter = outcomes with progressPercent = 0 (not started) or progress behind schedule. When progressPercent > 0, say \"in progress (X%)\" or \"partially complete\" — never \"not started\". Each array item MUST start with a number prefix (\"1. \", \"2. \").\n"
                + "\n"
                + "value_delivered (CRITICAL — same as portfolio): Populate from objectives with progressPercent > 0 or keyResults with progress > 0. Use objectives[].valueStage (VALUE_DELIVERED, VALUE_EMERGING), progressPercent, keyResults, evidenceNotes. CRITICAL: evidence and highlight strings must NEVER contain objectiveId, krId, or any database ID (24-char hex, UUIDs). IDs belong ONLY in referenced_items. In evidence and highlights, ALWAYS refer to objectives and key results by their TITLE in single quotes (e.g. \"Objective 'sensible title' reports 25% progress\", \"Associated key result 'Deploy pipeline' is 50% complete\"). Never write \"objective ID 698b...\" or \"KR ID abc...\". Each item: outcome_type (from businessOutcomeType or \"Uncategorized\"), highlights (business capabilities now available — each string MUST start with \"1. \", \"2. \"), evidence (from keyResults/evidenceNotes — each string MUST start with number prefix; use objective/KR titles, not IDs), referenced_items (list the specific objectives/KRs — use EXACT objectiveId or krId as \"id\", EXACT title, and \"type\" as \"Objective\" or \"KR\"). If at least one objective has progress or completed KRs, you MUST include one or more value_delivered groups. If no objective has any progress, include one group with outcome_type \"Overall\" stating that no measurable value has been delivered yet.\n"
                + "\n"
                + "value_remaining (CRITICAL): Describe what the business CANNOT yet do. Each item: outcome_type, what_left (array of strings with number prefixes), blockers (array or \"No explicit blockers logged.\"), quarter_risk (one sentence), referenced_items (same rules as value_delivered — list objectives/KRs that relate to this remaining group). In what_left and blockers, refer to objectives/KRs by TITLE in single quotes, never by ID. When an objective or KR has progressPercent > 0, NEVER say \"not started\" — use \"in progress (X%)\" or \"partially complete (X%)\". Frame against theme deadline when lifecycleState is final_period or overdue.\n"
                + "\n"
                + "executive_summary: 6–10 sentences. Tell the theme's business value story: ambition (from businessIntent), what value has been realized, what is still at risk, what should happen before the theme closes. NEVER mention 'key result', 'KR', 'objective', 'associated key result', or 'overall objective' — describe only business outcomes and overall achievement (e.g. 'SSL tunnel is partially built' or '25% of secure tunnel capability delivered'). Use business language only.\n"
                + "\n"
                + "Raw JSON only. Start with { and end with }.\n"
                + "\n"
                + "PAYLOAD:\n"
                + json;
    }

    /**
     * Both a null map and a serialization failure yield "{}". To the model these look the same as
     * a theme with no data at all, which falls under the system prompt's EMPTY DATA rule.
     */
    private static String toJsonMap(Map<String, Object> map) {
        if (map == null) {
            return "{}";
        }
        try {
            ObjectMapper om = new ObjectMapper();
            // Map keys become JSON object keys unchanged, so callers control the exact key names
            // the prompts refer to. Nested values go through Jackson's default handling. Pretty
            // printing adds only whitespace, for example two-space indentation per nesting level.
            return om.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (Exception e) {
            // Any failure is swallowed here, so this helper never throws and the prompt is always
            // built.
            return "{}";
        }
    }
}
