package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This component has no fields. Every call builds its result in a local StringBuilder, so one
 * shared instance can serve concurrent callers.
 */
@Component
public class PromptBuilderUtils {

        /**
         * Build an enhanced objective generation with description prompt WITHOUT features.
         * Used when no features are available - generates only objectives and descriptions with empty feature arrays.
         */
        public String buildObjectiveGenerationWithDescriptionPromptNoFeatures(
                String guidance,
                int numObjectives,
                Map<String, Object> businessContext) {

                // numObjectives is appended as given, with no range check. Zero or a negative
                // value goes straight into "Generate exactly ..." and into the example keys, for
                // example "1/0:".
                StringBuilder prompt = new StringBuilder();

                // Add CRITICAL prefix to prevent reasoning output
                prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
                prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
                prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
                prompt.append("Start your response immediately with the JSON object.\n\n");

                prompt.append("# ROLE\n");
                prompt.append("You are a Product Owner creating PI Objectives.\n\n");

                // Add business context
                String businessContextSection = buildContextSection(businessContext);
                // A null or empty context section is skipped entirely. No header or blank lines
                // are added for it.
                if (businessContextSection != null && !businessContextSection.isEmpty()) {
                        prompt.append(businessContextSection).append("\n\n");
                }

                // Add user guidance
                if (guidance != null && !guidance.isEmpty()) {
                        // This runs only for non-null, non-empty guidance. A whitespace-only
                        // string still passes isEmpty and gets a header.
                        prompt.append("# USER GUIDANCE\n");
                        prompt.append(guidance).append("\n\n");
                }

                // Task specification - objectives only, no features
                prompt.append("# TASK\n");
                prompt.append(
                        "Generate exactly ").append(numObjectives)
                        .append(" PI Objectives based on the guidance and business context provided above.\n\n");

                prompt.append("For each objective:\n");
                prompt.append(
                        "1. Create a strategic, outcome-focused title that aligns with the guidance\n");
                prompt.append(
                        "2. Write a comprehensive description explaining the business value and measurable outcomes\n");
                prompt.append(
                        "3. Ensure objectives are actionable, measurable, and achievable within one PI\n\n");

                // Description requirements
                prompt.append("# DESCRIPTION REQUIREMENTS\n");
                prompt.append("Each description must be 3-6 sentences following this order:\n");
                prompt.append("1. VALUE: The business problem solved.\n");
                prompt.append("2. OUTCOME: What will be achieved (observable/verifiable).\n");
                prompt.append("3. APPROACH: High-level summary of how.\n");
                prompt.append("4. SUCCESS: Clear completion criteria.\n");
                prompt.append(
                                "Write in active voice. Do NOT start with '[Company] will' or 'This objective aims to'.\n\n");

                // Constraints
                prompt.append("# CONSTRAINTS\n");
                prompt.append("1. Titles must describe business outcomes/strategic intent\n");
                prompt.append("2. Do NOT invent metrics, percentages, or performance targets\n");
                // This "N/total: " prefix must keep the same form as the example keys below. Each
                // title is used as a key in both "objectives" and "descriptions", and the final
                // requirements say the two maps must match entry for entry. With numObjectives =
                // 3, the titles read "1/3: ...", "2/3: ..." and "3/3: ...".
                prompt.append("3. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
                prompt.append("4. Objective titles should be 6-12 words, pure business outcomes\n");
                prompt.append("5. Return ONLY raw JSON - NO explanations, NO reasoning\n\n");

                // Output format with a two-objective example
                prompt.append("# REQUIRED OUTPUT FORMAT\n");
                // numObjectives appears again here and in the closing lines, so the required count
                // is stated several times around the fixed two-entry sample.
                prompt.append("Below is an example with 2 objectives. YOU MUST GENERATE ").append(numObjectives).append(" OBJECTIVES.\n");
                prompt.append("Do NOT copy this example - generate ").append(numObjectives).append(" unique objectives with real content.\n");
                prompt.append("Feature arrays will be empty [] since no features were provided.\n\n");
                prompt.append("{\n");
                prompt.append("  \"objectives\": {\n");
                // The example always has exactly two entries, whatever numObjectives is, so the
                // lines around it tell the model not to copy its count. With numObjectives = 1,
                // the second key still reads "2/1: ...". Only the last entry in each map omits the
                // trailing comma, which keeps the sample valid JSON.
                prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": [],\n");
                prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": []\n");
                prompt.append("  },\n");
                prompt.append("  \"descriptions\": {\n");
                // These sample strings contain no double quotes. Any quote added to them needs an
                // escaped backslash-quote so that the sample stays valid JSON.
                prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": \"Current reporting pipelines suffer from delayed data availability that hinders timely decision-making. Modern infrastructure will provide analysts with near-real-time information for data-driven strategies. These improvements eliminate manual processes and enable faster insights. Success is verified when reporting latency drops below acceptable thresholds and teams have confidence in data accuracy.\",\n");
                prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": \"Legacy CRM systems create friction in customer data management and limit access to modern features. Platform modernization will enable seamless customer interactions and unlock advanced capabilities. The modernization effort ensures business continuity while providing teams with improved tools for customer engagement. Success is achieved when migration completes with minimal user disruption.\"\n");
                prompt.append("  }\n");
                prompt.append("}\n");
                prompt.append("CRITICAL: This example has 2 objectives. Your response MUST have ").append(numObjectives).append(" objectives with complete real content.\n\n");

                prompt.append("# CRITICAL - FINAL REQUIREMENTS\n");
                prompt.append("Generate COMPLETE, REAL JSON with:\n");
                prompt.append("- Exactly ").append(numObjectives).append(" unique objectives\n");
                prompt.append("- Full, detailed descriptions (3-6 complete sentences each)\n");
                prompt.append("- Empty arrays [] for feature indexes (since no features provided)\n");
                prompt.append("- Every objective must have matching entries in both 'objectives' and 'descriptions'\n");
                // "} }" matches the nested shape: the inner map closes, then the outer object.
                prompt.append("- Close all braces properly - final structure ends with } }\n");
                prompt.append("\nOutput only the JSON object. Begin now:\n");

                return prompt.toString();
        }

        /**
         * Build risk generation prompt for AI analysis.
         * Supports both initial generation and regeneration with previous content.
         *
         * @param userPrompt               User's description/context for risk
         *                                 generation
         * @param previousRiskTitle        Previously generated risk title (optional,
         *                                 for regeneration)
         * @param previousRiskDesc         Previously generated risk description
         *                                 (optional, for regeneration)
         * @param previousMitigationActions Previously generated mitigation actions
         *                                 (optional, for regeneration)
         * @param probabilityOptions       Available probability options from
         *                                 configuration
         * @param impactOptions            Available impact options from configuration
         * @return Formatted prompt for AI risk generation
         */
        public String buildRiskGenerationPrompt(
                        String userPrompt,
                        String previousRiskTitle,
                        String previousRiskDesc,
                        String previousMitigationActions,
                        List<String> probabilityOptions,
                        List<String> impactOptions) {

                // Section order is role, previous content, user context, option lists with their
                // guides, task, output rules, format, examples and forbidden list. The closing
                // instruction refers back to "the USER CONTEXT above", so that section has to stay
                // before it.
                StringBuilder prompt = new StringBuilder();

                // System role
                prompt.append(
                                "You are a risk management expert helping to create comprehensive risk documentation.\n\n");

                // Check if this is regeneration mode
                boolean isRegeneration = (previousRiskTitle != null && !previousRiskTitle.isEmpty()) ||
                                (previousRiskDesc != null && !previousRiskDesc.isEmpty()) ||
                                (previousMitigationActions != null && !previousMitigationActions.isEmpty());

                // Any single non-empty previous field switches to regeneration mode. Each previous
                // field is then listed only if it is itself non-empty. The same flag later selects
                // the refinement rules instead of the plain TASK section, so both sections must be
                // decided by this one value.
                if (isRegeneration) {
                        // REGENERATION MODE: Include previous content and refine it
                        prompt.append("PREVIOUSLY GENERATED CONTENT:\n");
                        if (previousRiskTitle != null && !previousRiskTitle.isEmpty()) {
                                prompt.append("Previous Risk Title:\n").append(previousRiskTitle).append("\n\n");
                        }
                        if (previousRiskDesc != null && !previousRiskDesc.isEmpty()) {
                                prompt.append("Previous Risk Description:\n").append(previousRiskDesc).append("\n\n");
                        }
                        if (previousMitigationActions != null && !previousMitigationActions.isEmpty()) {
                                prompt.append("Previous Mitigation Actions:\n")
                                                .append(previousMitigationActions).append("\n\n");
                        }
                }

                // User context (common for both modes)
                prompt.append("USER CONTEXT:\n");
                // userPrompt is not checked. StringBuilder appends a null String as the text
                // "null", so a null context still produces a prompt.
                prompt.append(userPrompt).append("\n\n");

                // Available probability options
                if (probabilityOptions != null && !probabilityOptions.isEmpty()) {
                        // When a list is null or empty, both the option list and its assessment
                        // guide are left out. The OUTPUT REQUIREMENTS and the JSON sample are
                        // appended unconditionally and still refer to AVAILABLE PROBABILITY
                        // OPTIONS and AVAILABLE IMPACT OPTIONS.
                        prompt.append("AVAILABLE PROBABILITY OPTIONS:\n");
                        prompt.append("(You MUST select ONE from this list - analyze the scenario carefully)\n");
                        // Options are written verbatim, one per "- " line, in list order. The
                        // output rules ask for the EXACT text, so the reply's probability and
                        // impact are meant to equal one of these strings character for character.
                        // A null element prints as "- null".
                        for (String prob : probabilityOptions) {
                                prompt.append("- ").append(prob).append("\n");
                        }
                        prompt.append("\n");

                        // Add probability assessment guidance
                        prompt.append("PROBABILITY ASSESSMENT GUIDE:\n");
                        prompt.append(
                                        "- Consider: Is the risk already happening? Has it happened before? Are conditions present?\n");
                        prompt.append(
                                        "- If risk is ALREADY OCCURRING or IMMINENT \u2192 Select higher probability\n");
                        prompt.append(
                                        "- If resources are ZERO/MISSING or deadlines are FIXED \u2192 Select higher probability\n");
                        prompt.append(
                                        "- If risk is theoretical or has mitigations in place \u2192 Select lower probability\n");
                        prompt.append(
                                        "- Default to HIGHER probability when in doubt for critical scenarios\n\n");
                }

                // Available impact options
                if (impactOptions != null && !impactOptions.isEmpty()) {
                        prompt.append("AVAILABLE IMPACT OPTIONS:\n");
                        prompt.append("(You MUST select ONE from this list - assess severity realistically)\n");
                        for (String impact : impactOptions) {
                                prompt.append("- ").append(impact).append("\n");
                        }
                        prompt.append("\n");

                        // Add impact assessment guidance
                        prompt.append("IMPACT ASSESSMENT GUIDE:\n");
                        prompt.append(
                                        "- Consider: Financial loss, regulatory penalties, reputation damage, missed deadlines\n");
                        prompt.append(
                                        "- If involves REGULATORY/COMPLIANCE issues \u2192 Select higher impact\n");
                        prompt.append(
                                        "- If affects REVENUE, CUSTOMERS, or has LEGAL consequences \u2192 Select higher impact\n");
                        prompt.append(
                                        "- If causes PROJECT FAILURE or DEADLINE MISS \u2192 Select higher impact\n");
                        prompt.append(
                                        "- If only internal inconvenience with workarounds \u2192 Select lower impact\n");
                        prompt.append(
                                        "- Default to HIGHER impact when consequences are business-critical\n\n");
                }

                // Task instructions - different based on mode
                if (isRegeneration) {
                        prompt.append("TASK - CRITICAL REFINEMENT INSTRUCTIONS:\n");
                        prompt.append(
                                        "The user wants to refine ONLY specific parts of the previously generated content.\n\n");

                        prompt.append("RULES YOU MUST FOLLOW:\n");
                        prompt.append(
                                        "1. READ THE USER'S REQUEST CAREFULLY - they will tell you EXACTLY what to change\n");
                        prompt.append(
                                        "2. If the user says 'I like [field]' or 'keep [field]' - DO NOT CHANGE THAT FIELD AT ALL\n");
                        prompt.append(
                                        "3. If the user says 'add to [field]' or 'expand [field]' - KEEP THE EXISTING CONTENT and ADD the new content\n");
                        prompt.append(
                                        "4. If the user says 'change [field]' or 'make [field] shorter/longer' - ONLY modify that specific field\n");
                        prompt.append(
                                        "5. PRESERVE ALL FIELDS the user doesn't mention - copy them EXACTLY from the previous content\n\n");

                        prompt.append("EXAMPLES:\n");
                        prompt.append(
                                        "- User says 'I like summary but add more details to description' \u2192 Keep summary EXACTLY, expand description, keep actions\n");
                        prompt.append(
                                        "- User says 'add 2 more mitigation actions' \u2192 Keep title, keep description, ADD 2 new actions to the existing list\n");
                        prompt.append(
                                        "- User says 'make description shorter' \u2192 Keep title, shorten description only, keep actions\n\n");

                        prompt.append(
                                        "DEFAULT BEHAVIOR: If unclear, PRESERVE existing content and only make minimal targeted changes.\n\n");
                } else {
                        prompt.append("TASK:\n");
                        prompt.append("Generate a comprehensive risk entry based on the user's context.\n\n");
                }

                // Output requirements
                prompt.append("OUTPUT REQUIREMENTS:\n");
                prompt.append(
                                "1. Risk Title (8-15 words): A clear, concise title that captures the essence of the risk\n");
                prompt.append("2. Risk Description (3-5 sentences): Detailed explanation with proper formatting:\n");
                // The doubled backslashes in the Java source put a literal backslash followed by n
                // into the prompt, not a line break. That two-character escape is what the model
                // must write inside JSON string values. The same applies to the FORMATTING RULES
                // lines and the JSON sample below. Turning these into real newlines would tell the
                // model to emit raw line breaks inside JSON strings.
                prompt.append("   - Use \\n\\n for paragraph breaks\n");
                prompt.append("   - Use \\n for single line breaks\n");
                prompt.append("   - Keep it readable and well-structured\n");
                prompt.append("3. Mitigation Actions (3-5 bullet points): Specific, actionable steps:\n");
                prompt.append("   - Start each action with \"- \" (dash and space)\n");
                prompt.append("   - Separate actions with \\n\n");
                prompt.append("   - Make each action concrete and achievable\n");
                prompt.append(
                                "4. Probability: Analyze the scenario using the PROBABILITY ASSESSMENT GUIDE, then select ONE from the list\n");
                prompt.append(
                                "   - CRITICAL: Assess likelihood realistically - if risk is already present or imminent, use higher probability\n");
                prompt.append(
                                "   - Resource gaps, fixed deadlines, and current issues = higher probability\n");
                prompt.append("   - Use the EXACT text from AVAILABLE PROBABILITY OPTIONS\n");
                prompt.append(
                                "5. Impact: Analyze the scenario using the IMPACT ASSESSMENT GUIDE, then select ONE from the list\n");
                prompt.append(
                                "   - CRITICAL: Assess severity realistically - regulatory/compliance/revenue risks = higher impact\n");
                prompt.append(
                                "   - Project failure, deadline misses, legal issues = higher impact\n");
                prompt.append("   - Use the EXACT text from AVAILABLE IMPACT OPTIONS\n");
                prompt.append("   - Do NOT invent values - only use what's in the provided lists\n\n");

                // Content guidelines
                prompt.append("CONTENT GUIDELINES:\n");
                prompt.append("- Be specific and actionable\n");
                prompt.append("- Use professional risk management terminology\n");
                prompt.append("- Focus on business impact and measurable outcomes\n");
                prompt.append("- Avoid vague or generic statements\n\n");

                // Output format (CRITICAL)
                prompt.append("CRITICAL OUTPUT FORMAT:\n");
                prompt.append("Return ONLY valid JSON in this exact format:\n");
                prompt.append("{\n");
                // Field names here are the keys the reply is asked to use: riskTitle, riskDesc,
                // mitigationActions, probability and impact. Renaming one here changes what the
                // model returns.
                prompt.append("  \"riskTitle\": \"Your risk title here\",\n");
                prompt.append(
                                "  \"riskDesc\": \"First paragraph here.\\n\\nSecond paragraph here if needed.\",\n");
                prompt.append(
                                "  \"mitigationActions\": \"- Action 1\\n- Action 2\\n- Action 3\\n- Action 4\",\n");
                prompt.append(
                                "  \"probability\": \"Selected option from AVAILABLE PROBABILITY OPTIONS\",\n");
                prompt.append("  \"impact\": \"Selected option from AVAILABLE IMPACT OPTIONS\"\n");
                prompt.append("}\n\n");

                // Formatting rules
                prompt.append("FORMATTING RULES:\n");
                prompt.append("- Use \\n\\n (double line break) for paragraph separation in riskDesc\n");
                prompt.append("- Use \\n (single line break) between bullet points in mitigationActions\n");
                prompt.append("- Start each mitigation action with \"- \" (dash and space)\n");
                prompt.append("- Do NOT use HTML tags\n");
                prompt.append("- Do NOT use markdown formatting\n");
                prompt.append("- Use plain text with \\n for structure\n\n");

                // Examples to guide probability/impact assessment
                prompt.append("ASSESSMENT EXAMPLES:\n");
                prompt.append(
                                "Scenario: \"Team has zero availability for critical testing phase with fixed regulatory deadline\"\n");
                // These scenario levels are fixed wording and do not depend on the configured
                // option lists. The output rules still require the reply to use exact text from
                // those lists.
                prompt.append("\u2192 Probability: HIGH or Very High (resource gap is current, deadline is fixed)\n");
                prompt.append("\u2192 Impact: HIGH or Critical (regulatory compliance + deadline = severe consequences)\n\n");

                prompt.append("Scenario: \"Potential server slowdown during low-traffic periods\"\n");
                prompt.append("\u2192 Probability: LOW or Medium (theoretical, no current evidence)\n");
                prompt.append("\u2192 Impact: LOW or Minor (low-traffic = minimal business impact)\n\n");

                // Critical prevention rules
                prompt.append("ABSOLUTELY FORBIDDEN:\n");
                prompt.append("- NO reasoning tags (<reasoning>, <thinking>, etc.)\n");
                prompt.append("- NO XML tags\n");
                prompt.append("- NO explanations outside the JSON\n");
                prompt.append("- NO HTML or markdown\n");
                prompt.append("- Start immediately with { and end with }\n\n");

                // This is the last line of the prompt, so the request to choose probability and
                // impact comes immediately before the model's reply.
                prompt.append("Now analyze the USER CONTEXT above and generate appropriate probability/impact selections:\n");

                return prompt.toString();
        }
}
