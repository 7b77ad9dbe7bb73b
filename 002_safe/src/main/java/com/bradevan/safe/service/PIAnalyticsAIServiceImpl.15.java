package com.bradevan.safe.service;

import org.springframework.stereotype.Service;

/**
 * Holds no fields, so every method writes only into the StringBuilder the caller passes in. A null
 * builder throws NullPointerException on the first append. Each method ends with a blank line, so
 * sections stay separated in whatever order they are joined.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {
    
    /**
     * Appends a sample of the JSON object the model must return, with placeholders in angle
     * brackets. The only variation is three extra recommendation fields for the "executive"
     * format.
     */
    private void appendJsonSchema(StringBuilder prompt, String templateFormat) throws Exception {
        prompt.append("SCHEMA:\n");
        prompt.append("{\n");
        prompt.append("  \"planning_health_score\": <0-10>,\n");
        prompt.append("  \"health_rationale\": \"<1-2 sentences explaining the score>\",\n");
        prompt.append("  \"executive_summary_brief\": \"<2-3 sentences ONLY: High-level overview of PI scope, timeframe, and overall readiness. DO NOT repeat details from highlights/concerns.>\",\n");
        prompt.append("  \"key_strengths\": [\n");
        prompt.append("    \"<3-5 bullet points: Actual positive achievements from data with specific numbers>\",\n");
        prompt.append("    \"Example: 'Program board populated with 376 planned features and 1761 stories across 43 teams'\",\n");
        prompt.append("    \"Example: '39 out of 57 risks have mitigation plans in place'\",\n");
        prompt.append("    \"Example: 'Teams collaboratively planned 266 objectives with clear ownership'\"\n");
        prompt.append("  ],\n");
        prompt.append("  \"key_concerns\": [\n");
        prompt.append("    \"<3-5 bullet points: Actual issues/risks from data with specific team names, IDs, and numbers>\",\n");
        prompt.append("    \"Example: '3 teams have high unplanned work ratios: Windows, Unix, Citrix'\",\n");
        prompt.append("    \"Example: '4 high-level risks require immediate mitigation before Sprint 1'\",\n");
        prompt.append("    \"Example: '240 features are not aligned to any PI objective (strategic waste)'\"\n");
        prompt.append("  ],\n");
        prompt.append("  \"recommendations\": [{\n");
        prompt.append("    \"category\": \"capacity|dependency_impact|risk|sprint\",\n");
        prompt.append("    \"priority\": \"critical|high|medium\",\n");
        prompt.append("    \"team\": \"<exact team name from data>\",\n");
        prompt.append("    \"action\": \"<specific action with IDs - focus on PI-level decisions: unblock objectives, resolve dependencies, mitigate risks, rebalance capacity. DO NOT suggest specific story point numbers or sprint-level task breakdowns>\",\n");
        prompt.append("    \"expected_impact\": \"<measurable outcome at PI level - e.g., 'unblock 3 objectives', 'resolve 5 dependencies', 'reduce risk exposure'. DO NOT mention story points>\",\n");
        // No trailing comma or newline here on purpose. The executive branch adds ",\n" before its
        // fields, and the closing append supplies the final "\n". This keeps the sample valid JSON
        // with or without the extra fields.
        prompt.append("    \"rationale\": \"<data-driven reason>\"");
        // Comparing on the literal keeps a null templateFormat from throwing. Null or any other
        // value gets the base schema without title, description and tag.
        if ("executive".equals(templateFormat)) {
            prompt.append(",\n");
            prompt.append("    \"title\": \"<Short, concise title (max 60 chars) - first sentence or key phrase from action. Used for display in executive report>\",\n");
            prompt.append("    \"description\": \"<Detailed description (2-3 sentences) - use rationale if available, otherwise expand on expected_impact or action. Used for detailed explanation in executive report>\",\n");
            prompt.append("    \"tag\": \"<Display tag - use priority value (critical|high|medium) or category if priority not available. Used for visual categorization in executive report>\"");
        }
        // Closes the one sample recommendation object and its array. The single element is a shape
        // example, not a limit on how many the model returns.
        prompt.append("\n  }],\n");
        prompt.append("  \"dependency_analysis\": \"<3-5 bullet points about top dependency concerns: objectives with dependencies, dependency hotspot teams, coordination needs. Use factual language like 'has dependencies' or 'requires coordination' instead of 'blocked'.>\",\n");
        prompt.append("  \"risk_assessment\": \"<3-5 bullet points about risk landscape: ROAM status distribution, unmitigated high-level risks, team/sprint risk concentration, mitigation coverage, pre-Sprint 1 coordination actions. Use factual language, avoid alarmist terms.>\",\n");
        // The doubled backslashes put the two characters \n into the prompt, not a real line
        // break. The model sees the section breaks as they must appear inside a JSON string value.
        prompt.append("  \"portfolio_summary\": \"<4-6 sentences assessing objective portfolio planning quality. MUST follow this structure with clear section markers:\\n\\n'Intent: [1-2 sentences about objectives clustering, ownership distribution, BV assignment]\\n\\nDelivery Readiness: [1-2 sentences about % with linked features, multi-team coordination, forecast confidence]\\n\\nRisk Signals: [1 sentence about planning hygiene gaps, zero-BV, unlinked work, coordination needs]\\n\\nRecommended Actions: [1 sentence with specific pre-Sprint 1 tasks - link features, assign BV, coordinate dependencies]'>\",\n");
        prompt.append("  \"portfolio_summary_by_context\": {\n");
        prompt.append("    \"all\": \"<Use same structure as portfolio_summary above>\",\n");
        // Every context entry must open with "Intent:", to match the four-section rule repeated in
        // the output rules. The *_count and *_examples names are quoted to the model as fields of
        // the supplied data, so they must stay in step with that data's keys.
        prompt.append("    \"at_risk\": \"<MUST START WITH 'Intent:' - Use at_risk_count from data, list specific objective IDs from at_risk_objectives. Use 4-section structure>\",\n");
        prompt.append("    \"healthy\": \"<MUST START WITH 'Intent:' - Use healthy_count from data, explain what makes them successful. Use 4-section structure>\",\n");
        prompt.append("    \"zero_bv\": \"<MUST START WITH 'Intent:' - Use zero_bv_count from data, list examples from zero_bv_examples, explain why no BV assigned. Use 4-section structure>\",\n");
        prompt.append("    \"unlinked\": \"<MUST START WITH 'Intent:' - Use unlinked_count from data, list examples from unlinked_examples, explain why no features. Use 4-section structure>\",\n");
        // Single-team objectives only, so cross_team and unlinked entries are not counted a second
        // time here.
        prompt.append("    \"team_objectives\": \"<MUST START WITH 'Intent:' - Use team_objectives_count from data (single-team objectives only, not cross-team or unlinked). Use 4-section structure>\",\n");
        prompt.append("    \"cross_team\": \"<MUST START WITH 'Intent:' - Use cross_team_count from data, list examples from cross_team_examples with team names. Use 4-section structure>\",\n");
        // The BV bands are 8+, 4-7 and 1-3, with zero covered by zero_bv. Every non-negative whole
        // BV lands in exactly one context: 8 is high, 7 is medium, 3 is low and 0 is zero_bv.
        prompt.append("    \"bv_high\": \"<MUST START WITH 'Intent:' - Use high_bv_count from data (BV 8+), list examples from high_bv_examples with BV values. Use 4-section structure>\",\n");
        prompt.append("    \"bv_medium\": \"<MUST START WITH 'Intent:' - Use medium_bv_count from data (BV 4-7), list examples from medium_bv_examples with BV values. Use 4-section structure>\",\n");
        prompt.append("    \"bv_low\": \"<MUST START WITH 'Intent:' - Use low_bv_count from data (BV 1-3), list examples from low_bv_examples with BV values. Use 4-section structure>\"\n");
        prompt.append("  },\n");
        prompt.append("  \"hygiene_observations\": [\n");
        prompt.append("    \"<3-5 bullet points about planning hygiene issues: unaligned features/stories to objectives, over-commitment patterns, zero-BV objectives, coordination gaps. Use factual language based on actual data metrics.>\",\n");
        prompt.append("    \"Example: 'Some Features and Stories remain unaligned to explicit objectives, weakening value-based prioritisation.'\",\n");
        prompt.append("    \"Example: 'Over-commitment is concentrated in a small set of teams that also carry many dependencies.'\",\n");
        prompt.append("    \"Example: 'Zero-BV objectives make it difficult to argue trade-offs when plans inevitably shift mid-PI.'\"\n");
        prompt.append("  ],\n");
        prompt.append("  \"team_insights\": {\n");
        // A placeholder key. The model repeats this block once per team, and the output rules
        // require every team in the data to appear.
        prompt.append("    \"<team_name>\": {\n");
        prompt.append("      \"planning_forecast\": \"<1-2 sentences. Start with key data (e.g., 'X pts not scheduled', 'Load Y%', 'Z dependencies'). Then add: 'Key planning risk is [specific risk like over-commitment/schedule realism/coordination]' with brief explanation of WHY it's a risk and impact>\",\n");
        prompt.append("      \"planning_assessment\": {\n");
        prompt.append("        \"summary\": \"<2-3 sentences overview of team planning health, capacity situation, and coordination needs>\",\n");
        prompt.append("        \"key_signals\": [\n");
        prompt.append("          \"<Specific signal about planning quality with data points>\",\n");
        prompt.append("          \"<Signal about capacity/load/schedule placement>\"\n");
        prompt.append("        ],\n");
        prompt.append("        \"recommended_actions\": [\n");
        prompt.append("          \"<Specific actionable step with IDs/teams/sprints>\",\n");
        prompt.append("          \"<Action to address identified risks>\"\n");
        prompt.append("        ]\n");
        prompt.append("      },\n");
        prompt.append("      \"commitment\": {\n");
        // Fixed choice lists here and in the blocks below keep each value to one of a few known
        // strings instead of free text.
        prompt.append("        \"capacity_status\": \"<At capacity / Over capacity / Under capacity>\",\n");
        prompt.append("        \"capacity_description\": \"<Brief description of capacity situation and implications>\"\n");
        prompt.append("      },\n");
        prompt.append("      \"not_scheduled\": {\n");
        prompt.append("        \"schedule_risk\": \"<LOW / MEDIUM / HIGH>\",\n");
        prompt.append("        \"schedule_risk_description\": \"<Brief description of schedule risk and why>\",\n");
        prompt.append("        \"delivery_confidence\": \"<Low / Medium / High>\",\n");
        prompt.append("        \"delivery_confidence_description\": \"<Brief explanation of delivery confidence level>\"\n");
        prompt.append("      },\n");
        prompt.append("      \"coordination_risk\": {\n");
        prompt.append("        \"exposure_level\": \"<Low / Medium / High>\",\n");
        prompt.append("        \"exposure_description\": \"<Brief description of coordination exposure and implications>\",\n");
        prompt.append("        \"top_partner_teams\": \"<Comma-separated list of top 2-3 partner team names that this team depends on or that depend on this team>\"\n");
        prompt.append("      }\n");
        prompt.append("    }\n");
        prompt.append("  },\n");
        prompt.append("  \"milestones_insights\": {\n");
        prompt.append("    \"summary\": \"<3-5 sentences ANALYTICAL summary of milestone PROGRESS, ROADBLOCKS, and DELAYS. Analyze: (1) Current progress status of each milestone (on track, delayed, at risk), (2) Specific roadblocks or blockers (blocking dependencies, low completion rates, resource constraints), (3) Any delays relative to planned dates or PI timeline, (4) Impact on PI delivery. Be specific with dates, counts, and risk levels. Do NOT provide generic definitions of what milestones are.>\",\n");
        prompt.append("    \"key_observations\": [\n");
        prompt.append("      \"<Specific observation about milestone progress (e.g., 'Milestone X is 60% complete with 15 days remaining, but has 3 blocking dependencies that threaten on-time delivery')>\",\n");
        prompt.append("      \"<Observation about roadblocks or delays (e.g., 'Milestone Y is delayed by 5 days due to dependency bottlenecks affecting 8 linked features')>\",\n");
        prompt.append("      \"<Risk signal about milestone delivery (e.g., '2 milestones at critical risk due to low feature completion rates and blocking dependencies')>\"\n");
        prompt.append("    ],\n");
        prompt.append("    \"delivery_readiness\": \"<2-3 sentences assessing overall milestone delivery readiness: identify which milestones are on track vs at risk, quantify delays if any, and highlight critical blockers that need immediate attention>\"\n");
        prompt.append("  }\n");
        prompt.append("}\n\n");
    }
    
    /**
     * Adds the detailed rules for executive_summary_brief, key_strengths and key_concerns. The
     * rules split strategic context from tactical wins and problems, so the same fact is not
     * repeated across the three fields.
     */
    private void appendExecutiveSummaryRules(StringBuilder prompt) throws Exception {
        prompt.append("CRITICAL RULES FOR EXECUTIVE SUMMARY:\n");
        // The sentence count asked for here is longer than the one given in the schema
        // placeholder.
        prompt.append("1. **executive_summary_brief**: 8-10 sentences covering STRATEGIC CONTEXT (for executive report, make it longer and more detailed):\n");
        prompt.append("   - PI timeframe, duration, scope (features, stories, teams) - provide full context\n");
        prompt.append("   - Primary focus areas (e.g., \"focused on reporting, support, upgrade\") - expand with examples\n");
        prompt.append("   - Major initiatives (3-5 examples with actual feature titles from data) - provide more detail\n");
        prompt.append("   - Cross-cutting themes (e.g., \"data, migration, cloud\") - explain strategic importance\n");
        prompt.append("   - Unplanned work % if significant (e.g., \"55% unplanned work\") - explain implications\n");
        prompt.append("   - Overall readiness tone (viable/strong/needs attention) - provide nuanced assessment\n");
        prompt.append("   - Team coordination needs and dependency landscape - strategic overview\n");
        prompt.append("   - Portfolio composition and value distribution - business context\n");
        prompt.append("   \n");
        prompt.append("   DO NOT include:\n");
        prompt.append("   - Tactical metrics (those go in key_strengths)\n");
        prompt.append("   - Specific problems (those go in key_concerns)\n");
        prompt.append("   - Team names or risk IDs\n");
        prompt.append("   - Action items\n\n");
        
        prompt.append("2. **key_strengths**: Separate array of 3-5 POSITIVE bullet points with:\n");
        prompt.append("   - Actual numbers from data (e.g., \"376 features\", \"39 out of 57 risks\")\n");
        prompt.append("   - Specific achievements\n");
        prompt.append("   - Clear metrics (e.g., \"X out of Y\", \"Z teams\", \"N%\")\n");
        prompt.append("   \n");
        prompt.append("   THESE ARE TACTICAL WINS - brief and metric-focused\n\n");
        
        prompt.append("3. **key_concerns**: Separate array of 3-5 NEGATIVE bullet points with:\n");
        prompt.append("   - Actual team names from data\n");
        prompt.append("   - Specific risk/feature/objective IDs\n");
        prompt.append("   - Clear metrics and percentages\n");
        prompt.append("   - Over-committed team names and percentages\n");
        prompt.append("   \n");
        prompt.append("   THESE ARE TACTICAL PROBLEMS - brief and specific\n\n");
        
        prompt.append("EXECUTIVE SUMMARY TIPS:\n");
        prompt.append("- Extract 2-3 high-value feature titles from data for \"Major initiatives\"\n");
        prompt.append("- Identify cross-cutting themes by analyzing feature/objective keywords\n");
        prompt.append("- Calculate unplanned work % if data available\n");
        prompt.append("- Use strategic language (portfolio, initiatives, transformation) vs tactical (tasks, bugs)\n\n");
    }
    
    /**
     * Adds the output rules: JSON only, no surrounding text, and exact IDs and team names. The
     * reply should then be one JSON object matching the schema sample.
     */
    private void appendOutputRules(StringBuilder prompt) throws Exception {
        prompt.append("OUTPUT RULES:\n");
        prompt.append("• Output JSON only (no markdown, no code blocks, no text outside {})\n");
        prompt.append("• CRITICAL: Do NOT include any reasoning, explanations, thinking process, or commentary\n");
        prompt.append("• Start your response directly with { and end with }\n");
        prompt.append("• Do NOT write \"Here is the analysis:\" or \"Based on the data:\" or any introductory text\n");
        prompt.append("• Do NOT explain your reasoning or methodology - output only the JSON data\n");
        // These IDs only show the format the model should copy from the data. They are not values
        // it should emit.
        prompt.append("• Use exact IDs from data (RSKLG-55, IEA-2223, OBJ-34, OBJ-86)\n");
        prompt.append("• Use exact team names from data (case-sensitive)\n");
        prompt.append("• No hallucination - factual only\n");
        prompt.append("• Include ALL required fields for ALL teams in data\n");
        // Over-100% loads such as 244.9% are shown on purpose, so the model reports
        // over-commitment as a number.
        prompt.append("• Be specific with numbers: \"3 teams\" not \"several teams\", \"244.9%\" not \"very high\"\n");
        prompt.append("• Always include \"dependency_analysis\" field with 3-5 bullet points about coordination challenges\n");
        // Keeps recommendations at PI level: features, dependencies, risks and objectives. This
        // matches the story-point ban already written into the action and expected_impact
        // placeholders.
        prompt.append("• CRITICAL FOR RECOMMENDATIONS: DO NOT suggest specific story point numbers (e.g., 'move 50 SP', 'allocate 30 points', 'rebalance 25 story points'). Focus on strategic PI-level actions: feature reallocation, dependency resolution, risk mitigation, objective unblocking. Recommendations should be about WHAT needs to happen before Iteration 1 (e.g., 'unblock 3 objectives', 'resolve 5 dependencies', 'move 2-3 features to under-utilized teams'), not HOW to break down work into story points.\n");
        prompt.append("• CRITICAL: portfolio_summary and ALL portfolio_summary_by_context entries MUST use the 4-section structure with clear headers: \"Intent: ... Delivery Readiness: ... Risk Signals: ... Recommended Actions: ...\"\n");
        prompt.append("• CRITICAL: Use actual counts from the data for ALL portfolio_summary_by_context entries. For example:\n");
        prompt.append("  - bv_medium: Use medium_bv_count (e.g., \"42 medium-BV objectives\"), list examples from medium_bv_examples with BV values\n");
        prompt.append("  - cross_team: Use cross_team_count (e.g., \"24 objectives span multiple teams\"), list examples from cross_team_examples with team names\n");
        prompt.append("  - zero_bv: Use zero_bv_count (e.g., \"78 objectives have zero BV\"), list examples from zero_bv_examples\n");
        // Without this line the model may report an empty category when the data holds a non-zero
        // count.
        prompt.append("  - DO NOT say \"No objectives\" or \"0 objectives\" unless the count is actually 0 in the data\n\n");
    }
    
    /**
     * Adds tone and formatting rules, then the prompt version label.
     */
    private void appendLanguageRules(StringBuilder prompt) throws Exception {
        prompt.append("LANGUAGE & FORMATTING RULES:\n");
        prompt.append("• DO NOT use markdown formatting like **bold** - output plain text only\n");
        prompt.append("• Use factual, neutral language: \"has X dependencies\" or \"requires coordination\"\n");
        prompt.append("• Avoid alarmist terms: use \"requires coordination\" NOT \"critical blocker\" or \"immediate action required\"\n");
        prompt.append("• Dependencies are coordination points, not emergencies - describe them factually\n");
        prompt.append("• Example: \"Has 3 dependencies requiring coordination\" for objectives with dependencies\n");
        // This character and the others like it below are non-ASCII. The source must be compiled
        // as UTF-8, or the prompt will carry mangled characters.
        prompt.append("• Use bullet points starting with \"•\" character (not \"- \" or \"* \")\n\n");
        
        prompt.append("TONE: Professional, factual, data-driven, neutral.\n\n");
        // The label is sent as part of the prompt text, so any logged prompt shows which rule set
        // produced a reply.
        prompt.append("PROMPT VERSION: v12 (Clean Executive Summary - No Repetition)\n\n");
    }
}
