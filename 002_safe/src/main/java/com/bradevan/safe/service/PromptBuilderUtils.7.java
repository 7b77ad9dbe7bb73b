package com.bradevan.safe.service;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;

import org.springframework.stereotype.Component;

/*
 * Builds the lifecycle preamble for the prompt: a constraint block that depends on
 * the portfolio's lifecycle state (completed, overdue, or final quarter), or null
 * when the state is active or absent.
 */
@Component
public class PromptBuilderUtils {

    /**
     * Returns the lifecycle constraint block for the given state, or null when there is none. The
     * payload must be non-null; only its lifecycle state and, for overdue, its time context are
     * read.
     */
    private String buildLifecyclePreamble(PortfolioValueLLMRequest payload) {
        String state = payload.getLifecycleState();
        // The comparison is exact and case-sensitive, so "Active" is not treated as active. Any
        // other unlisted non-null state still gets the heading and closing rule, with no rule text
        // between them.
        if (state == null || "active".equals(state)) return null;

        StringBuilder sb = new StringBuilder();
        // The same double-line rule frames the heading and closes the block, so the three rule
        // lines should be changed together.
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("MANDATORY LIFECYCLE CONSTRAINT (READ THIS FIRST)\n");
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        if ("completed".equals(state)) {
            sb.append("This portfolio is COMPLETED. The end date has passed and the status is Done/Achieved.\n\n");
            sb.append("YOU MUST follow these MANDATORY rules for EVERY section of your output:\n\n");
            sb.append("1. TONE: Retrospective only. Describe what WAS delivered and what was NOT.\n");
            sb.append("2. TENSE: Past tense. NEVER use future language ('next quarter', 'should focus on', 'before the quarter ends').\n");
            sb.append("3. EXECUTIVE SUMMARY: Open with 'The portfolio has concluded' or similar. Summarize final achievements vs original vision.\n");
            // Each state demands its own exact urgency literal: 'Post-portfolio action' here,
            // 'Immediate' for overdue, and 'Before portfolio closes' for the final quarter.
            sb.append("4. LEADERSHIP ATTENTION: Every item's urgency field MUST be exactly 'Post-portfolio action'. NOT 'This quarter'. NOT 'Next quarter'.\n");
            sb.append("5. NEXT QUARTER OUTLOOK: This section is a 'Portfolio Completion Summary':\n");
            sb.append("   - carryover_risks = gaps or unresolved items that remain DESPITE portfolio closure\n");
            sb.append("   - momentum_areas = key achievements and capabilities the organization NOW has\n");
            sb.append("   - recommended_focus = what to leverage or sustain going forward (retrospective, NOT future-quarter planning)\n");
            sb.append("6. QUARTER SNAPSHOT — This is a PORTFOLIO FINAL OUTCOME, not a current quarter view:\n");
            sb.append("   - current_quarter: the quarter when the portfolio ended, e.g., \"Q4 2025 (Concluded)\"\n");
            // A completed portfolio is always reported at 100, while the overdue branch explicitly
            // asks for the real rollup percent instead.
            sb.append("   - quarter_progress_percent: 100\n");
            sb.append("   - portfolio_pacing: \"Completed\"\n");
            sb.append("   - key_observation: summarize the final outcome (what % of vision was achieved, overall verdict)\n");
            sb.append("   - achieved_this_quarter: business capabilities that WERE delivered (across the entire portfolio)\n");
            sb.append("   - planned_this_quarter: business outcomes that were ORIGINALLY planned\n");
            sb.append("   - at_risk_this_quarter: business outcomes that were NOT delivered (gaps). Empty array if everything was delivered.\n");
            sb.append("7. VALUE REMAINING: Describe what was NOT delivered. Use past tense.\n\n");
            sb.append("VIOLATION CHECK: If your output contains 'next quarter', 'This quarter' as urgency, or any future-planning language, you have FAILED this constraint.\n");

        } else if ("overdue".equals(state)) {
            // The fallback "unknown" is spliced into three sentences below, so the prompt reads
            // "unknown days past its planned end date" when no count is supplied.
            String daysOverdue = "unknown";
            // Both the null check and containsKey are needed because the time context may be
            // absent or lack the key. A key mapped to null still prints as "null".
            if (payload.getTimeContext() != null && payload.getTimeContext().containsKey("daysOverdue")) {
                daysOverdue = String.valueOf(payload.getTimeContext().get("daysOverdue"));
            }
            sb.append("This portfolio is OVERDUE. It is ").append(daysOverdue).append(" days PAST its planned end date and remains INCOMPLETE.\n\n");
            sb.append("YOU MUST follow these MANDATORY rules for EVERY section of your output:\n\n");
            sb.append("1. TONE: Urgent. This is a crisis/escalation. Frame around what was NOT delivered and the business cost.\n");
            sb.append("2. TENSE: Present tense with urgency. 'The organization is STILL missing...', 'X remains undelivered...'\n");
            // The count is embedded inside the quoted opening sentence. For example, 12 gives "The
            // portfolio is now 12 days past its planned end date and remains incomplete."
            sb.append("3. EXECUTIVE SUMMARY: Open with 'The portfolio is now ").append(daysOverdue)
              .append(" days past its planned end date and remains incomplete.'\n");
            sb.append("4. LEADERSHIP ATTENTION: Every item's urgency field MUST be exactly 'Immediate'. NOT 'This quarter'. NOT 'Next quarter'.\n");
            sb.append("5. NEXT QUARTER OUTLOOK: This section is 'Overdue Portfolio Recovery':\n");
            sb.append("   - carryover_risks = what remains UNFINISHED and the business cost of the delay\n");
            sb.append("   - momentum_areas = what WAS delivered that provides partial value\n");
            sb.append("   - recommended_focus = immediate recovery actions (close gaps, escalate blockers, or formally document what will not be delivered)\n");
            sb.append("6. QUARTER SNAPSHOT — This is an OVERDUE STATUS view, not a current quarter view:\n");
            sb.append("   - current_quarter: \"Overdue — ").append(daysOverdue).append(" days past deadline\"\n");
            sb.append("   - quarter_progress_percent: actual completion percent from rollup (NOT 100)\n");
            sb.append("   - portfolio_pacing: \"Overdue\"\n");
            sb.append("   - key_observation: state the portfolio is overdue, the gap between delivered and planned\n");
            // Planned and at-risk are repurposed here: planned lists what is still undelivered,
            // and at-risk lists suggested actions, unlike the completed branch.
            sb.append("   - planned_this_quarter: business outcomes STILL UNDELIVERED (what the org is missing)\n");
            sb.append("   - achieved_this_quarter: business capabilities that WERE delivered before the deadline\n");
            sb.append("   - at_risk_this_quarter: SUGGESTED ACTIONS to resolve the overdue state (concrete recommendations)\n");
            sb.append("7. TAGS: quarter_pacing_label MUST be 'Critical'. attention_required MUST be true.\n");
            sb.append("8. VALUE REMAINING: Emphasize what the organization is STILL missing and the risk/cost of further delay.\n\n");
            sb.append("VIOLATION CHECK: If your output contains 'next quarter should focus on', 'This quarter' as urgency, or casual future language, you have FAILED this constraint.\n");

        } else if ("final_quarter".equals(state)) {
            sb.append("This portfolio is in its FINAL QUARTER. There is NO next quarter after this.\n\n");
            sb.append("YOU MUST follow these MANDATORY rules for EVERY section of your output:\n\n");
            sb.append("1. TENSE: NEVER say 'next quarter', 'carry into the next quarter', or 'recommended focus for next quarter'.\n");
            sb.append("2. Use: 'before the portfolio closes', 'in the remaining weeks', 'before the portfolio deadline'.\n");
            sb.append("3. LEADERSHIP ATTENTION: Every item's urgency field MUST be exactly 'Before portfolio closes'. NOT 'This quarter'. NOT 'Next quarter'.\n");
            sb.append("4. NEXT QUARTER OUTLOOK: This section is 'Portfolio Closing Outlook':\n");
            sb.append("   - carryover_risks = what will remain UNFINISHED when the portfolio closes\n");
            sb.append("   - momentum_areas = what was successfully delivered\n");
            sb.append("   - recommended_focus = priorities for the remaining weeks before the deadline\n\n");
            sb.append("VIOLATION CHECK: If your output contains 'next quarter' or 'Next quarter' as urgency, you have FAILED this constraint.\n");
        }

        // The closing rule is appended for every non-null, non-active state, including unlisted
        // ones.
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        return sb.toString();
    }
}
