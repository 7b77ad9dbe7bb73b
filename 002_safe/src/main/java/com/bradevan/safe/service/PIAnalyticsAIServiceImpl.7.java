package com.bradevan.safe.service;
import org.springframework.stereotype.Service;

/**
 * The methods keep no fields, so one instance can serve every request. StringBuilder is not
 * synchronized, though, so each prompt needs its own builder rather than one shared between
 * threads.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    /**
     * Appends the executive headline and summary instructions to the caller's builder and returns
     * nothing. Nothing is read or kept between calls, so the result depends only on what the
     * caller has already written. A null builder fails at the first append.
     */
    private void appendEndOfPiExecutiveSummaryGuidance(StringBuilder prompt) throws Exception {
        // Each block opens with a horizontal rule, so it stays separated from whatever the caller
        // appended before it.
        prompt.append("---\n\n");
        prompt.append("## EXECUTIVE SUMMARY GENERATION (Portfolio-Style Narrative)\n\n");
        prompt.append("The executive_headline and executive_summary are the MOST IMPORTANT fields in the report. Many users will ONLY read this section, so it must be a COMPREHENSIVE, SELF-CONTAINED business briefing that covers the full PI picture. It must read like a portfolio-level briefing — what was achieved in business terms, what it enables, what is at risk, and what to do next. NO team percentages, NO story points, NO completion stats. INTERPRET all numbers into business capabilities and outcomes.\n\n");
        prompt.append("### NON-NEGOTIABLE LENGTH RULES (READ THIS FIRST)\n");
        // The sentence limits set here (minimum 5, targets 6-8 and 5-7) are repeated in each
        // paragraph header (lines 29, 38, 46, 57, 65) and again in the self-check (lines 102 to
        // 106). Change them together so the prompt states one rule.
        prompt.append("Each of the five paragraphs below the styled heading MUST contain AT LEAST 5 sentences. Target 6-8 sentences for the Headline Story, What Was Delivered, and What Didn't Land sections; 5-7 sentences for Fastest Path to Value and Strategic Outlook. Any paragraph shorter than 5 sentences (3 lines on screen) is NON-COMPLIANT and must be rewritten before emitting JSON. Total executive_summary length: 700-1200 words across all five paragraphs combined. Every sentence must carry a DISTINCT fact, capability name, root cause, or recommendation — do not pad with restatements.\n\n");
        prompt.append("Why this matters: this is the only section many leaders read. A 1-3 sentence paragraph drops critical context and renders the report unfit for purpose. If you stop after 2-3 sentences in any section, you have skipped capabilities, root causes, business impacts, or recommendations that must be named.\n\n");
        prompt.append("### executive_headline\n");
        prompt.append("One sentence (max 20 words) that captures the overall PI outcome in business language.\n");
        prompt.append("- GOOD: \"Core platform capabilities are operational; three features are days from full value.\"\n");
        prompt.append("- BAD: \"67% delivery with 3 teams exceeding targets\" (contains percentages and team stats)\n\n");
        prompt.append("### executive_summary — STRUCTURED NARRATIVE WITH STYLED SECTION HEADINGS\n\n");
        // The escapes here put a literal backslash before each quote, so the model sees \" exactly
        // as it would appear inside a JSON string value. Lines 23 to 27 use plain \" and so emit
        // bare quotes. Keep each form as it is.
        prompt.append("CRITICAL: The entire narrative (all 4-5 paragraphs with every <span class=\\\"exec-section-heading\\\"> heading) MUST live in the single JSON string value of \\\"executive_summary\\\" only. Do not emit executive_summary_continued or numbered variants — the report UI does not merge them, so users would lose Headline Story, What Was Delivered, and other headings.\n\n");
        prompt.append("Write 4-5 paragraphs. Each paragraph MUST start with a styled section heading using the exact HTML shown below. The heading goes inside the paragraph's <p> tag as the first element, followed by a <br/> then the paragraph text.\n\n");
        prompt.append("**REQUIRED HTML FORMAT for each paragraph:**\n");
        // These class names are restated in the self-check at line 108 and reused by the team
        // summary at lines 119 to 122. Renaming one here means changing every copy, or the model
        // gets conflicting instructions.
        prompt.append("<p><span class=\"exec-section-heading headline-story\">Headline Story</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading delivered\">What Was Delivered</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading gaps\">What Didn't Land and Why</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading path-to-value\">Fastest Path to Value</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading outlook\">Strategic Outlook</span><br/>...paragraph text...</p>\n\n");
        prompt.append("CRITICAL: You MUST use the EXACT class names shown above. Do NOT output plain text headings like 'Headline story:' — always use the <span> HTML elements.\n\n");
        prompt.append("**Paragraph 1 — HEADLINE STORY** (6-10 sentences MINIMUM)\n");
        prompt.append("This is the most critical paragraph and must be the richest. It MUST cover BOTH sides of the story comprehensively:\n");
        prompt.append("- Open with what was achieved — list ALL major business capabilities that are now live and what the organization can do today that it couldn't before. Name each capability individually with <strong> tags.\n");
        prompt.append("- Then, clearly state what is at risk, what didn't land, or what needs immediate attention. Name EVERY specific capability or area of concern.\n");
        prompt.append("- Quantify the delivery picture: how many features are done, in progress, and to do. What percentage of planned capabilities are operational?\n");
        prompt.append("- Explain the business impact of both the wins and the gaps — what revenue, customers, or operations are affected?\n");
        prompt.append("- End with the single most urgent action item that leadership must address.\n");
        prompt.append("- Do NOT write an optimistic-only headline. Leadership needs the full picture in this paragraph.\n");
        prompt.append("- A 2-3 sentence Headline Story is UNACCEPTABLE. This paragraph must provide enough context that a reader who reads nothing else understands the full PI outcome.\n\n");
        prompt.append("**Paragraph 2 — WHAT WAS DELIVERED** (6-10 sentences MINIMUM)\n");
        prompt.append("This must be a thorough accounting of ALL delivered value. Translate delivery into business terms:\n");
        prompt.append("- Start with the overall delivery picture: X of Y planned features are done, Z are in progress.\n");
        prompt.append("- Then go through EACH completed or near-complete capability. For each one, explain: what it is, what business process it enables, and who benefits from it.\n");
        prompt.append("- Group related deliveries into business themes (e.g., customer experience, operational efficiency, compliance) when there are many features.\n");
        prompt.append("- Highlight any deliveries that exceeded expectations or were completed ahead of schedule.\n");
        prompt.append("- Mention in-progress work that is close to completion and likely to deliver value within days.\n");
        prompt.append("- Do NOT just list feature names — explain what each one MEANS for the business.\n\n");
        prompt.append("**Paragraph 3 — WHAT DIDN'T LAND AND WHY** (6-8 sentences MINIMUM)\n");
        prompt.append("Be honest and thorough about what wasn't completed:\n");
        prompt.append("- Start with the scope of what's incomplete: how many features are to do, how many are in progress but not done.\n");
        prompt.append("- List EACH incomplete capability by name and explain WHY it didn't land — distinguish clearly between:\n");
        prompt.append("  * External blockers (vendor delays, regulatory changes, third-party dependencies)\n");
        prompt.append("  * Execution gaps (capacity overload, technical complexity, poor estimation)\n");
        prompt.append("  * Dependency failures (cross-team blockers, integration delays)\n");
        prompt.append("  * Scope changes (new work added mid-PI that displaced planned work)\n");
        prompt.append("- For each root cause, explain the business impact: what processes remain manual, what integrations are incomplete, what customers are affected.\n");
        prompt.append("- Be fair to teams — clearly separate things within team control from external factors.\n");
        prompt.append("- End with whether the gaps are recoverable in the next sprint or represent longer-term delays.\n\n");
        prompt.append("**Paragraph 4 — FASTEST PATH TO VALUE** (5-8 sentences MINIMUM)\n");
        prompt.append("This is the actionable paragraph — leadership uses this to decide what to prioritize next:\n");
        // The 80-99% band for near-complete work matches the Value Acceleration definition at line
        // 83. Both lines need the same range, or the paragraph and its source data describe
        // different sets of features.
        prompt.append("- Identify ALL near-complete work (80-99%) that would unlock business value with focused effort.\n");
        prompt.append("- For EACH near-complete item, name it with <strong> tags and explain: what it is, how close it is to done, what effort remains (e.g., less than one sprint), which team owns it, and what business value it unlocks when complete.\n");
        prompt.append("- Rank them by business impact — which one should be finished first?\n");
        prompt.append("- If there are dependencies blocking any of these, call them out and recommend how to unblock them.\n");
        prompt.append("- End with a concrete recommendation: \"Completing these X items in the first sprint of the next PI would unlock [specific business outcomes].\"\n");
        prompt.append("- This paragraph should give leadership enough detail to take action without reading the rest of the report.\n\n");
        prompt.append("**Paragraph 5 — STRATEGIC OUTLOOK** (5-8 sentences MINIMUM)\n");
        prompt.append("Close with a comprehensive forward-looking analysis:\n");
        prompt.append("- Assess the overall health of the delivery engine — is the team improving, stable, or declining? What evidence supports this?\n");
        prompt.append("- Identify systemic patterns that leadership should watch: recurring dependency issues, capacity imbalances, estimation accuracy trends, scope growth patterns.\n");
        prompt.append("- Discuss the carry-forward impact: how much unfinished work goes into the next PI, and what does that mean for next PI's capacity and commitments?\n");
        prompt.append("- If there were escalations or blockers, assess whether they are resolved or will persist into next PI.\n");
        prompt.append("- Provide 2-3 specific strategic recommendations for the next PI (e.g., investment areas, process changes, dependency management improvements).\n");
        prompt.append("- End with a clear assessment of organizational readiness for the next PI.\n\n");
        prompt.append("### EXAMPLES — REQUIRED DEPTH vs UNACCEPTABLE BREVITY\n\n");
        prompt.append("The examples below show the DEPTH and SHAPE expected. The domains shown are ILLUSTRATIVE ONLY — do NOT borrow capability names, integrations, vendors, or metrics from these examples. Use YOUR PI's actual data and terminology.\n\n");
        prompt.append("BAD (1 sentence — REJECT): \"<strong>Capability Alpha</strong> and <strong>Capability Beta</strong> are now operational, enabling outcome X and outcome Y.\"\n\n");
        // The counts in this example add up to its plan: 14 complete plus 6 in their final sprint
        // plus 22 unfinished gives 42 planned features. Keep the numbers summing if the example is
        // edited.
        prompt.append("GOOD EXAMPLE A (6 sentences — banking domain): \"<strong>Loan Origination Workflow</strong> and <strong>Risk Scoring Engine</strong> are now live, giving branch officers approval of standard mortgage applications in under twelve minutes and giving the risk team real-time portfolio exposure dashboards. Of the 42 planned features, 14 are complete and 6 are in their final sprint, but 22 features and 41 stories remain unfinished — mostly because the core banking integration team was redirected to a regulatory deadline mid-PI. Two anchor capabilities — <strong>Fraud Alerts</strong> and <strong>Branch Officer Console</strong> — slipped because the planned core banking adapters were not delivered. The loan workflow unlocks daily revenue from a previously paper-bound process, while the risk engine cuts compliance reporting from weekly to daily. The single most urgent action for leadership is to close the remaining <strong>Loan Origination</strong> feature (91% done) in sprint 1 of the next PI so the originating-to-funding journey is fully production-ready.\"\n\n");
        // Same arithmetic as Example A: 11 complete plus 4 in their final sprint plus 16 open
        // gives 31 planned features.
        prompt.append("GOOD EXAMPLE B (6 sentences — healthcare domain, SAME depth and shape as Example A but DIFFERENT capabilities and root causes): \"<strong>Patient Portal</strong> and <strong>Care Coordination Hub</strong> are now operational, letting outpatient clinics schedule follow-ups from the patient timeline and giving care managers a single view across primary and specialist visits. Of the 31 planned features, 11 are complete and 4 are in their final sprint, but 16 features and 28 stories remain open — primarily because the third-party lab integration vendor missed two contracted release windows. Two flagship capabilities — <strong>Telehealth Sessions</strong> and <strong>Prescription Refill</strong> — slipped because the planned identity-verification adapter was not delivered. The portal launch reduces no-show rates by giving patients self-service rescheduling, while the coordination hub shortens specialist-to-primary handover from days to hours. The single most urgent action for leadership is to close the remaining <strong>Care Coordination Hub</strong> feature (84% done) in sprint 1 of the next PI so the cross-specialty handover is fully production-ready.\"\n\n");
        // This banned-word list names the domains used in the examples above. If an example is
        // replaced, update the list so the model is still told not to borrow that example's
        // vocabulary.
        prompt.append("Notice the PATTERN both GOOD examples share: name specific capabilities, ground claims in concrete counts, separate wins from gaps, state business impact for both wins and gaps, close with a clear action item. The PATTERN is what matters — match this DEPTH using YOUR PI's actual capabilities, counts, and root causes. Do NOT use loan, mortgage, healthcare, portal, cart, or warehouse wording unless YOUR PI is actually in one of those domains. EVERY paragraph in your executive_summary must hit this depth.\n\n");
        prompt.append("### SOURCE DATA TO USE (You MUST reference ALL of these in your summary)\n");
        // These examples cover both the mixed case and the case where nothing reached done, so the
        // model has wording ready even when the done count is zero.
        prompt.append("- **Feature status** — use the \"Features by status\" counts (X done, Y in progress, Z to do) to ground the narrative in concrete delivery; e.g. \"five features are complete, five remain to do\" or \"no features reached done; 3 are in progress and 12 are to do\"\n");
        prompt.append("- **Capability Outcomes** — which capabilities are now live, nearly complete, deferred, or at risk; translate to business language. Name EVERY capability, not just 2-3.\n");
        prompt.append("- **Value Summary** — objectives delivered; translate to \"X of Y planned business capabilities\". Cover ALL objectives, not just highlights.\n");
        prompt.append("- **Value Acceleration** — near-complete features (80-99%) that could unlock quick wins. Name each one.\n");
        prompt.append("- **Escalations** — external blockers (vendor, regulatory) vs execution issues; cite specific causes for each.\n");
        prompt.append("- **Scope** — net scope change; translate to context (e.g. \"scope grew to accommodate regulatory changes\")\n");
        prompt.append("- **Carry-Forward** — what didn't finish; use to support Paragraph 3 and 4. Mention each carried item.\n");
        prompt.append("- **Pressure** — unplanned work absorbed; explain what caused it and how it impacted planned delivery.\n");
        prompt.append("- **Friction** — dependency health, risk status, missed planned items; weave into the narrative where relevant.\n\n");
        prompt.append("### DO NOT USE IN EXECUTIVE SUMMARY\n");
        prompt.append("- Team Performance Data (capacity, load, completion %)\n");
        prompt.append("- Team Summary (exceeded/delivered/partial teams with percentages)\n");
        // These raw figures match the BAD side of the translation rules at line 95. The model is
        // meant to restate such numbers as business capabilities, not copy them.
        prompt.append("- Raw metrics: \"67% delivered\", \"3 teams exceeded\", \"450 SP\", \"12 features\" without interpretation\n");
        // Team names are kept out of the executive summary but required in the team summary at
        // line 125. The rule for <strong> differs for the same reason: capability names only here
        // (line 99), team and capability names there (line 141).
        prompt.append("- Team names — this is a business summary, not a team report\n\n");
        prompt.append("### TRANSLATION RULES\n");
        prompt.append("- BAD: \"Team X delivered 67%\" → GOOD: \"This PI delivered five of seven planned business capabilities\"\n");
        prompt.append("- BAD: \"Customer onboarding feature is 95% complete\" → GOOD: \"Customer onboarding is live and processing enterprise customers\"\n");
        prompt.append("- BAD: \"Vendor dependency blocked 2 capabilities\" → GOOD: \"A vendor SDK delay blocked secondary payment channels\"\n");
        prompt.append("- Write in present tense for delivered capabilities\n");
        prompt.append("- Use <strong> for capability names only, not for numbers or percentages\n\n");
        prompt.append("### FINAL SELF-CHECK — DO THIS BEFORE EMITTING JSON\n");
        prompt.append("Step 1 — Count sentences in each of the five paragraphs:\n");
        prompt.append("- Headline Story: 5 minimum, 6-8 target. If under, add capability detail, business impact, or the urgent action item.\n");
        prompt.append("- What Was Delivered: 5 minimum, 6-8 target. If under, add more capabilities and what each enables.\n");
        prompt.append("- What Didn't Land: 5 minimum, 6-8 target. If under, add more root causes or business impact per item.\n");
        prompt.append("- Fastest Path to Value: 5 minimum, 5-7 target. If under, add more near-complete items, the owner, effort remaining, or value unlocked.\n");
        prompt.append("- Strategic Outlook: 5 minimum, 5-7 target. If under, add systemic patterns, carry-forward impact, or specific next-PI recommendations.\n");
        prompt.append("Step 2 — Confirm every sentence carries a DISTINCT fact, capability name, root cause, or recommendation (no restatements).\n");
        prompt.append("Step 3 — Confirm every paragraph starts with the <p><span class=\"exec-section-heading ...\">heading</span><br/>...</p> wrapper using the EXACT class names: headline-story, delivered, gaps, path-to-value, outlook.\n");
        // The block ends with a blank line, so any section appended next starts as a new
        // paragraph.
        prompt.append("Step 4 — If ANY paragraph is under 5 sentences OR is missing the styled heading wrapper, REWRITE that paragraph before emitting JSON. A non-compliant summary must not be emitted.\n\n");
    }

    /**
     * Appends the team summary instructions in the same way as the executive guidance: it writes
     * only to the caller's builder and keeps no state. A null builder fails at the first append.
     */
    private void appendEndOfPiTeamSummaryGuidance(StringBuilder prompt) throws Exception {
        prompt.append("---\n\n");
        prompt.append("## TEAM SUMMARY GENERATION (Same Format as Executive Summary)\n\n");
        // The bullet character is a non-ASCII literal in this source file. The file must be
        // compiled with a matching source encoding, or the character the model is told to avoid
        // will not be the one it actually sees.
        prompt.append("The team_summary field MUST follow the EXACT same narrative structure as executive_summary. It must read like a business briefing about team delivery — what each team enabled, what capabilities are delayed, and what to do next. NO bullet points. NO numbered lists. NEVER start lines with '•'. Write flowing paragraphs with styled section headings.\n\n");
        prompt.append("### team_summary — STRUCTURED NARRATIVE WITH STYLED SECTION HEADINGS\n\n");
        prompt.append("Write 4 paragraphs. Each paragraph MUST start with a styled section heading using the exact HTML shown below. The heading goes inside the paragraph's <p> tag as the first element, followed by a <br/> then the paragraph text.\n\n");
        prompt.append("**REQUIRED HTML FORMAT for each paragraph:**\n");
        // The heading text differs from the executive set, but the span classes are the executive
        // ones (headline-story, delivered, gaps, outlook), so both summaries pick up the same
        // styling. path-to-value has no counterpart in this four-paragraph layout.
        prompt.append("<p><span class=\"exec-section-heading headline-story\">Team Delivery Landscape</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading delivered\">Execution Gaps & Business Impact</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading gaps\">Capacity & Sustainability</span><br/>...paragraph text...</p>\n");
        prompt.append("<p><span class=\"exec-section-heading outlook\">Recommendations</span><br/>...paragraph text...</p>\n\n");
        prompt.append("CRITICAL: You MUST use the EXACT class names shown above. Do NOT output bullet points or numbered lists. Do NOT use '•' characters. Always use the <span> HTML elements for headings and write flowing paragraph text.\n\n");
        prompt.append("**Paragraph 1 — TEAM DELIVERY LANDSCAPE** (3-5 sentences)\n");
        prompt.append("Describe which teams enabled which business capabilities and what the organization can now do. Name specific capabilities each team delivered and what they unlock. Use <strong> for team names and capability names.\n");
        // The team and capability names in these examples are illustrative; line 125 tells the
        // model to name the teams and capabilities from its own data.
        prompt.append("Example: \"<strong>Team DWH</strong> brought <strong>Delivery Management 2024</strong> online, enabling automated release tracking. <strong>Team CRM</strong> delivered <strong>Cyber checks integration</strong>, providing real-time security compliance validation across customer data flows.\"\n\n");
        prompt.append("**Paragraph 2 — EXECUTION GAPS & BUSINESS IMPACT** (3-5 sentences)\n");
        prompt.append("Describe where teams fell short, what business capabilities are delayed, and the operational risk. Name the specific capabilities that didn't land and explain the business impact — what processes remain manual, what integrations are incomplete.\n");
        prompt.append("Example: \"<strong>Integration v2.3</strong> remains incomplete, restricting end-to-end data exchange between CRM and DWH systems. This means customer data reconciliation still requires manual intervention, adding 2-3 days to monthly reporting cycles.\"\n\n");
        prompt.append("**Paragraph 3 — CAPACITY & SUSTAINABILITY** (2-4 sentences)\n");
        prompt.append("Describe whether teams are operating within healthy limits or overcommitted, and what that means for delivery reliability. Translate load percentages into business language — what it means for quality, predictability, and burnout risk.\n");
        prompt.append("Example: \"<strong>Team DWH</strong> absorbed significant unplanned work, stretching well beyond sustainable capacity. This over-commitment risks quality degradation in delivered capabilities and threatens the team's ability to maintain production systems.\"\n\n");
        prompt.append("**Paragraph 4 — RECOMMENDATIONS** (2-4 sentences)\n");
        prompt.append("Provide concrete next-PI actions per team. Frame as business-value recommendations, not metric targets.\n");
        prompt.append("Example: \"Rebalance integration workload between <strong>Team DWH</strong> and <strong>Team Sky</strong> to unblock <strong>Payment Integration</strong>. Resolve the cross-team data contract dependency before PI planning to prevent the same bottleneck from recurring.\"\n\n");
        prompt.append("### TRANSLATION RULES FOR TEAM SUMMARY\n");
        // The 731% load and the 800 story points at line 138 are examples of raw metrics to avoid.
        // Only the GOOD side of each pair shows wording the model should produce.
        prompt.append("- BAD: \"Team DWH delivered one feature but overloaded 731%\" → GOOD: \"Team DWH brought Delivery Management 2024 online, enabling automated release tracking, despite absorbing substantial unplanned work.\"\n");
        prompt.append("- BAD: \"• Team CRM completed a single feature while absorbing 800 story points\" → GOOD: \"Team CRM delivered Cyber checks integration, providing real-time security compliance validation.\"\n");
        prompt.append("- BAD: \"• Team Sky had no delivery\" → GOOD: \"Team Sky's planned capabilities did not advance, leaving data synchronization workflows incomplete.\"\n");
        prompt.append("- NEVER use bullet points (•) or numbered lists. Write flowing paragraphs.\n");
        // The block ends with a blank line, so any section appended next starts as a new
        // paragraph.
        prompt.append("- Use <strong> for team names and capability names, not for numbers.\n\n");
    }
}
