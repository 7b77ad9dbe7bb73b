package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.DependencyPromptRequest;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PromptBuilderUtils {

    /**
     * Builds the dependency generation prompt from a typed DependencyPromptRequest.
     * Routes to regeneration prompt when request.isRegeneration() is true.
     *
     * @param request the structured prompt request
     * @return the fully-assembled dependency prompt
     * @throws IllegalArgumentException if request is null
     */
    public String buildDependencyGenerationPrompt(DependencyPromptRequest request) {
        // A null request is the only input rejected here. Every field below is handled one by one:
        // it is left out, given a placeholder, or, for the source title, written as the text
        // "null" by StringBuilder.append.
        if (request == null) {
            throw new IllegalArgumentException("DependencyPromptRequest must not be null");
        }

        // Sixteen arguments are passed by position, and most are Strings. If two are swapped, the
        // code still compiles but the prompt is silently mislabelled, so keep this order in step
        // with the buildRegenerationPrompt signature.
        if (request.isRegeneration()) {
            return buildRegenerationPrompt(
                    request.getSourceItemTitle(),
                    request.getSourceTeamsAndSprints(),
                    request.getTargetItemTitles(),
                    request.getTargetTeamsAndSprints(),
                    request.getLinkType(),
                    request.getUserPrompt(),
                    request.getSourceBoard(),
                    request.getTargetBoard(),
                    request.getExistingSummary(),
                    request.getExistingDescription(),
                    request.isRegenerateSummary(),
                    request.isRegenerateDescription(),
                    request.getAdditionalContext(),
                    request.getResponsible(),
                    request.getTargetDate(),
                    request.getStatus()
            );
        }

        // The DEPENDENCY DETAILS, DIRECTION and metadata sections built below are repeated word
        // for word in buildRegenerationPrompt. Change both together so regenerated content is
        // produced from the same context as the first draft.
        StringBuilder prompt = new StringBuilder();

        // Initialize local variables from request
        String sourceItemTitle = request.getSourceItemTitle();
        String sourceTeamsAndSprints = request.getSourceTeamsAndSprints();
        List<String> targetItemTitles = request.getTargetItemTitles();
        String targetTeamsAndSprints = request.getTargetTeamsAndSprints();
        String linkType = request.getLinkType();
        String userPrompt = request.getUserPrompt();
        String sourceBoard = request.getSourceBoard();
        String targetBoard = request.getTargetBoard();
        String responsible = request.getResponsible();
        String targetDate = request.getTargetDate();
        String status = request.getStatus();

        // CRITICAL: Add explicit instruction for thinking models to output only JSON
        prompt.append("CRITICAL: Return ONLY valid JSON. Start with { and end with }.\n");
        prompt.append("NO thinking, NO reasoning, NO explanations outside the JSON.\n\n");

        prompt.append("You are a Product Manager explaining a work dependency to a colleague in plain English.\n");
        prompt.append("Your goal: Write a clear, human-readable summary using ONLY the information provided below.\n\n");

        prompt.append("DEPENDENCY DETAILS:\n");
        prompt.append("Blocking Work (must finish first): ").append(sourceItemTitle).append("\n");
        // Team/Sprint is skipped only when null or exactly empty, so a whitespace-only value is
        // still printed. Board, below, is checked after trim, so blanks are dropped.
        if (sourceTeamsAndSprints != null && !sourceTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(sourceTeamsAndSprints).append("\n");
        }
        if (sourceBoard != null && !sourceBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(sourceBoard).append("\n");
        }

        prompt.append("\n");
        // A null title list falls back to the word "Target". An empty list joins to an empty
        // string, which leaves the label with nothing after it. The same expression is repeated at
        // every place the targets are named.
        prompt.append("Blocked Work (waiting to start): ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append("\n");
        if (targetTeamsAndSprints != null && !targetTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(targetTeamsAndSprints).append("\n");
        }
        if (targetBoard != null && !targetBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(targetBoard).append("\n");
        }

        // Besides null and empty, the literal "-1" also suppresses the Relationship Type line.
        if (linkType != null && !linkType.isEmpty() && !linkType.equals("-1")) {
            prompt.append("\nRelationship Type: ").append(linkType).append("\n");
        }

        prompt.append("\nIMPORTANT - DEPENDENCY DIRECTION:\n");
        // This section states the direction in both orders: the source finishes first and the
        // targets wait. The TASK section below says it a third time, so all three must agree if
        // the roles are ever swapped.
        prompt.append("- ").append(sourceItemTitle).append(" MUST be completed FIRST\n");
        prompt.append("- ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append(" is WAITING and CANNOT start until the above is done\n");

        // Add dependency metadata
        prompt.append("\nDependency Metadata:\n");
        // Unlike the team and board lines, the metadata lines are always emitted. A null or blank
        // value becomes "Not assigned" or "Not set", so the section keeps all three lines in every
        // case.
        prompt.append("  - Responsible: ").append(responsible != null && !responsible.trim().isEmpty() ? responsible : "Not assigned").append("\n");
        prompt.append("  - Target Date: ").append(targetDate != null && !targetDate.trim().isEmpty() ? targetDate : "Not set").append("\n");
        prompt.append("  - Status: ").append(status != null && !status.trim().isEmpty() ? status : "Not set").append("\n");
        prompt.append("\n");

        // User prompt/additional context
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            // Added only when userPrompt has non-blank text. The regeneration prompt prints the
            // same value under "Original Context" and keeps its separate feedback text in
            // additionalContext.
            prompt.append("Additional Context: ").append(userPrompt).append("\n\n");
        }

        prompt.append("TASK:\n");
        prompt.append("Write a one-sentence summary explaining WHAT IS BLOCKED and WHY.\n");
        // The target names come first and the source second, matching "Blocked Work" and "Blocking
        // Work" above. For example, with source "Epic A" and targets [Epic B, Epic C], this reads
        // 'Epic B, Epic C' is blocked/waiting for 'Epic A'.
        prompt.append("The summary MUST state that '").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append("' is blocked/waiting for '").append(sourceItemTitle).append("' - NOT the other way around.\n");
        prompt.append("Use the exact work item names provided above - do not invent or substitute names.\n\n");

        prompt.append("EXAMPLES OF GOOD SUMMARIES:\n");
        prompt.append("- \"Epic B is blocked until Epic A is completed\" (when item names are generic)\n");
        prompt.append("- \"Integration testing is blocked until the API endpoints are deployed to staging\"\n");
        prompt.append("- \"Frontend development cannot proceed without finalized design mockups\"\n");
        prompt.append("- \"Release is on hold pending security audit completion\"\n\n");

        prompt.append("EXAMPLES OF BAD SUMMARIES (Don't do this):\n");
        prompt.append("- \"The Reporting module depends on the Analytics component\" (inventing module names not provided)\n");
        prompt.append("- \"FEA-123 Database Migration depends on FEA-124 Database Migration\" (repeating names)\n");
        prompt.append("- \"There is a dependency relationship between the source and target items\" (too vague)\n");
        prompt.append("- \"The microservices architecture refactoring epic requires completion of...\" (inventing technical context)\n\n");

        prompt.append("OUTPUT FORMAT:\n");
        prompt.append("{\n");
        // The 100-150 character hint here and the 150 character maximum under REQUIREMENTS must be
        // changed together, or the prompt gives two different limits.
        prompt.append("  \"summary\": \"One clear sentence (100-150 chars max)\",\n");
        prompt.append("  \"description\": \"2-3 sentences explaining the impact and what happens if unresolved\"\n");
        prompt.append("}\n\n");

        prompt.append("REQUIREMENTS:\n");
        prompt.append("Summary:\n");
        prompt.append("1. Maximum 150 characters\n");
        prompt.append("2. Start with WHAT is blocked (the outcome/activity)\n");
        prompt.append("3. End with WHY it's blocked (the missing prerequisite)\n");
        prompt.append("4. Use everyday language - avoid jargon, IDs, and technical acronyms\n");
        prompt.append("5. Use the actual work item names provided - do NOT invent module names or technical terms\n");
        prompt.append("6. If names are generic (e.g., 'Epic A', 'Epic B'), use those exact names\n\n");

        prompt.append("Description:\n");
        prompt.append("1. First sentence: Explain WHY this dependency exists (the reason)\n");
        prompt.append("2. Second sentence: State the IMPACT if not resolved (risk to timeline/delivery)\n");
        prompt.append("3. If responsible person or target date is provided, mention coordination needs\n");
        prompt.append("4. Write in active voice, present tense\n");
        prompt.append("5. Be specific about impacts (e.g., 'delays release by 2 sprints' vs 'causes delays')\n\n");

        prompt.append("CRITICAL RULES:\n");
        prompt.append("- ONLY use information explicitly provided in DEPENDENCY DETAILS above\n");
        prompt.append("- Do NOT invent module names, project names, or technical context\n");
        prompt.append("- If work item names are generic (e.g., 'Epic A', 'Epic B'), use those exact names in your response\n");
        prompt.append("- The summary should accurately reflect the provided titles, not imagined categories\n");
        prompt.append("- If source and target names are identical/similar, describe the relationship not invented context\n");
        prompt.append("- Keep it simple - imagine explaining to someone unfamiliar with the project\n");
        prompt.append("- NO reasoning tags, NO thinking process, just the JSON\n");
        prompt.append("- Both summary and description must have real content (not placeholders)\n\n");

        prompt.append("Generate now:\n");

        return prompt.toString();
    }

    /**
     * Builds a regeneration prompt for updating existing dependency fields.
     * This is used when the request is marked as a regeneration.
     *
     * @param sourceItemTitle The title of the source work item
     * @param sourceTeamsAndSprints Team and sprint info for source
     * @param targetItemTitles List of target work item titles
     * @param targetTeamsAndSprints Team and sprint info for target
     * @param linkType The type of link/relationship
     * @param userPrompt Optional user-provided context
     * @param sourceBoard The board/team name of the source item
     * @param targetBoard The board/team name of the target item
     * @param existingSummary The current summary (may be null or empty)
     * @param existingDescription The current description (may be null or empty)
     * @param regenerateSummary Whether to regenerate the summary field
     * @param regenerateDescription Whether to regenerate the description field
     * @param additionalContext Optional context about what to improve/change
     * @param responsible The responsible person/team for this dependency
     * @param targetDate The target date for resolving this dependency
     * @param status The current status of this dependency
     * @return Formatted prompt for LLM regeneration
     */
    private String buildRegenerationPrompt(
            String sourceItemTitle,
            String sourceTeamsAndSprints,
            List<String> targetItemTitles,
            String targetTeamsAndSprints,
            String linkType,
            String userPrompt,
            String sourceBoard,
            String targetBoard,
            String existingSummary,
            String existingDescription,
            boolean regenerateSummary,
            boolean regenerateDescription,
            String additionalContext,
            String responsible,
            String targetDate,
            String status) {

        // Builds the second-pass prompt. It shows the current summary and description, then asks
        // for new text only in the fields whose flag is set, and for a verbatim copy in the
        // others.
        StringBuilder prompt = new StringBuilder();

        // CRITICAL: JSON format instruction
        prompt.append("CRITICAL: Return ONLY valid JSON. Start with { and end with }.\n");
        prompt.append("NO thinking, NO reasoning, NO explanations outside the JSON.\n\n");

        prompt.append("You are a Product Manager refining dependency documentation.\n");
        prompt.append("Use ONLY the information provided - do NOT invent module names or technical context.\n\n");

        // Reuse the same context from initial prompt
        prompt.append("DEPENDENCY DETAILS:\n");
        prompt.append("Blocking Work (must finish first): ").append(sourceItemTitle).append("\n");
        if (sourceTeamsAndSprints != null && !sourceTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(sourceTeamsAndSprints).append("\n");
        }
        if (sourceBoard != null && !sourceBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(sourceBoard).append("\n");
        }

        prompt.append("\n");
        prompt.append("Blocked Work (waiting to start): ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append("\n");
        if (targetTeamsAndSprints != null && !targetTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(targetTeamsAndSprints).append("\n");
        }
        if (targetBoard != null && !targetBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(targetBoard).append("\n");
        }

        if (linkType != null && !linkType.isEmpty() && !linkType.equals("-1")) {
            prompt.append("\nRelationship Type: ").append(linkType).append("\n");
        }

        prompt.append("\nIMPORTANT - DEPENDENCY DIRECTION:\n");
        prompt.append("- ").append(sourceItemTitle).append(" MUST be completed FIRST\n");
        prompt.append("- ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append(" is WAITING and CANNOT start until the above is done\n");

        // Add dependency metadata
        prompt.append("\nDependency Metadata:\n");
        prompt.append("  - Responsible: ").append(responsible != null && !responsible.trim().isEmpty() ? responsible : "Not assigned").append("\n");
        prompt.append("  - Target Date: ").append(targetDate != null && !targetDate.trim().isEmpty() ? targetDate : "Not set").append("\n");
        prompt.append("  - Status: ").append(status != null && !status.trim().isEmpty() ? status : "Not set").append("\n");
        prompt.append("\n");

        // Original user prompt context (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("Original Context: ").append(userPrompt).append("\n\n");
        }

        // Current generated content
        prompt.append("CURRENT GENERATED CONTENT:\n");
        // Only null becomes "(none)". An empty string is printed as nothing after the label, and a
        // copy instruction then asks for that empty text back.
        prompt.append("Summary: ").append(existingSummary != null ? existingSummary : "(none)").append("\n");
        prompt.append("Description: ").append(existingDescription != null ? existingDescription : "(none)").append("\n\n");

        // User's improvement context
        if (additionalContext != null && !additionalContext.trim().isEmpty()) {
            prompt.append("USER FEEDBACK FOR IMPROVEMENT:\n");
            prompt.append(additionalContext).append("\n\n");
        }

        // Explicit task instructions based on what to regenerate
        prompt.append("TASK:\n");
        // When neither flag is set, the TASK header gets no instruction lines. Both output fields
        // then become EXACT COPY placeholders and both IDENTICAL rules are added, so the prompt
        // asks for the current content unchanged.
        if (regenerateSummary && regenerateDescription) {
            prompt.append("Regenerate BOTH the summary AND description based on the user feedback.\n");
            prompt.append("Use the current versions as a starting point but improve them.\n\n");
        } else if (regenerateSummary) {
            prompt.append("Regenerate ONLY the summary based on the user feedback.\n");
            // A copy instruction only makes sense because CURRENT GENERATED CONTENT is printed
            // earlier in the prompt. Keep that block before TASK and OUTPUT FORMAT.
            prompt.append("Keep the description EXACTLY as shown above (copy it character-for-character).\n\n");
        } else if (regenerateDescription) {
            prompt.append("Keep the summary EXACTLY as shown above (copy it character-for-character).\n");
            prompt.append("Regenerate ONLY the description based on the user feedback.\n\n");
        }

        // Output format
        prompt.append("OUTPUT FORMAT:\n");
        prompt.append("{\n");

        // Dynamic field inclusion based on what to regenerate
        prompt.append("  \"summary\": \"");
        if (regenerateSummary) {
            prompt.append("Improved one-sentence summary (100-150 chars max)");
        } else {
            // Copy existing summary exactly
            prompt.append("[EXACT COPY OF CURRENT SUMMARY]");
        }
        prompt.append("\",\n");

        prompt.append("  \"description\": \"");
        if (regenerateDescription) {
            prompt.append("Improved 2-3 sentence description");
        } else {
            // Copy existing description exactly
            prompt.append("[EXACT COPY OF CURRENT DESCRIPTION]");
        }
        prompt.append("\"\n");

        prompt.append("}\n\n");

        // Requirements based on what's being regenerated
        if (regenerateSummary || regenerateDescription) {
            prompt.append("REQUIREMENTS FOR REGENERATED FIELDS:\n");

            if (regenerateSummary) {
                prompt.append("Summary:\n");
                prompt.append("- Maximum 150 characters\n");
                prompt.append("- Start with WHAT is blocked (the outcome/activity)\n");
                prompt.append("- End with WHY it's blocked (the missing prerequisite)\n");
                prompt.append("- Use everyday language - avoid jargon\n");
                prompt.append("- Use the actual work item names provided - do NOT invent module names\n");
                prompt.append("- If names are generic (e.g., 'Epic A', 'Epic B'), use those exact names\n\n");
            }

            if (regenerateDescription) {
                prompt.append("Description:\n");
                prompt.append("- First sentence: Explain WHY this dependency exists\n");
                prompt.append("- Second sentence: State the IMPACT if not resolved\n");
                prompt.append("- If responsible person or target date is provided, mention coordination needs\n");
                prompt.append("- Write in active voice, present tense\n\n");
            }
        }

        prompt.append("CRITICAL RULES:\n");
        // Each IDENTICAL rule is the counterpart of the copy placeholder for its field. A field
        // that is not regenerated gets both the placeholder and this rule.
        if (!regenerateSummary) {
            prompt.append("- Summary MUST be IDENTICAL to current version - do NOT change even one character\n");
        }
        if (!regenerateDescription) {
            prompt.append("- Description MUST be IDENTICAL to current version - do NOT change even one character\n");
        }
        prompt.append("- ONLY use information explicitly provided in DEPENDENCY DETAILS above\n");
        prompt.append("- Do NOT invent module names, project names, or technical context\n");
        prompt.append("- If work item names are generic (e.g., 'Epic A', 'Epic B'), use those exact names\n");
        prompt.append("- NO reasoning tags, NO thinking process, just the JSON\n");
        prompt.append("- Return valid JSON starting with {\n\n");

        prompt.append("Generate now:\n");

        return prompt.toString();
    }

    /**
     * This is a short system prompt. The full rules and schema for portfolio intent travel in the
     * user prompt built by buildPortfolioIntentPrompt.
     */
    public String buildPortfolioIntentSystemPrompt() {
        return "Do not hallucinate. Use only the portfolio data provided; do not invent themes, objectives, numbers, or facts.";
    }

    public String buildPortfolioIntentPrompt(Map<String, Object> intentPayload) {
        if (intentPayload == null) {
            throw new IllegalArgumentException("intentPayload must not be null");
        }

        // Any serialization failure is caught, and a fixed error object is put in place of the
        // data. The prompt is still returned, so callers never see a serialization exception from
        // this method.
        String intentPayloadJson;
        try {
            ObjectMapper om = new ObjectMapper();
            // The payload is pretty-printed, so nested maps and lists appear indented under
            // PORTFOLIO DATA.
            intentPayloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(intentPayload);
        } catch (Exception e) {
            intentPayloadJson = "{\"error\":\"unable_to_serialize\"}";
        }

        // The closing quotes sit on the placeholder line, so the text ends right after the
        // inserted JSON with no trailing newline.
        String template = """
                You are a portfolio strategy analyst. Your job is to synthesize a concise business intent
                from the portfolio structure provided below.

                CRITICAL: Do not hallucinate. Base every part of your response only on the data provided; do not invent any themes, objectives, numbers, metrics, or facts.

                Rules:
                - Use the portfolio description/summary and theme descriptions as your PRIMARY context for understanding the business direction. These provide the richest signal about what the organization is trying to achieve.
                - Use objective titles and KR titles to validate and refine your synthesis.
                - Do NOT invent any numbers, percentages, targets, or specific metrics. For example, do NOT write "reduce cycle time by 20%" or "achieve 90% delivery rate" unless those exact numbers appear in the data provided.
                - The northStar should be 1-2 sentences capturing the overarching business direction that connects all themes and objectives. Ground it in the portfolio description when available. Use qualitative language (e.g., "accelerate delivery" not "achieve 20% faster delivery").
                - successDefinition should list 2-5 success criteria derived from theme descriptions, objective titles, and KR titles. Describe goals qualitatively without inventing specific numbers or targets.
                - strategicHypotheses should list 2-4 strategic bets derived from theme titles and their descriptions. If a theme has a description or shortSummary, use that to articulate a richer hypothesis.
                - Theme priority (if provided) helps you understand which themes are most critical to the organization.
                - If timeContext is provided, use the current quarter and portfolio dates to frame the intent with time awareness. For example, note which quarter the portfolio is operating in and what the key time-bound expectations are.
                - If the data is too sparse to synthesize a meaningful intent, return sensible defaults based on the titles and descriptions provided.
                - If there are ZERO themes and ZERO objectives, do NOT fabricate any. Set northStar to a brief note that no themes or objectives exist yet. Return empty arrays for successDefinition and strategicHypotheses.

                Output format rules (critical):
                - Return ONLY valid JSON matching the schema below.
                - No markdown fences, no code blocks, no backticks.
                - No additional commentary, reasoning, or thinking outside JSON.
                - Your entire response must start with { and end with } — nothing before, nothing after.

                Return ONLY JSON in this exact schema:

                {
                  "northStar": "string",
                  "successDefinition": ["string", "string"],
                  "strategicHypotheses": ["string", "string"]
                }

                PORTFOLIO DATA:
                {{intent_payload}}""";

        // String.replace matches the token literally and replaces every occurrence in one pass.
        // Text inside the inserted JSON is not searched again.
        return template.replace("{{intent_payload}}", intentPayloadJson);
    }

    /**
     * For themes the split is reversed: the rules live in this system prompt, and the user prompt
     * carries only the schema and the data.
     */
    public String buildThemeIntentSystemPrompt() {
        return "You are a theme strategy analyst. Your job is to synthesize a concise business intent for ONE STRATEGIC THEME from the data provided.\n\n" +
                "CRITICAL: Do not hallucinate. Use only the theme data provided; do not invent objectives, numbers, metrics, or facts.\n\n" +
                "Rules:\n" +
                "- Use the theme description/summary and objective/KR titles as your PRIMARY context. Do NOT invent numbers or specific metrics.\n" +
                "- If the theme has ZERO objectives and ZERO key results, do NOT fabricate any. Set northStar to a brief statement about the theme description only, and note that no objectives have been defined yet.\n" +
                "- northStar: 1-2 sentences for this theme's overarching direction. Use qualitative language.\n" +
                "- successDefinition: 2-5 success criteria derived from the theme and objectives. Qualitative only. If no objectives exist, return an empty array.\n" +
                "- strategicHypotheses: 2-4 strategic bets for this theme. If no objectives exist, return an empty array.\n" +
                "- If timeContext is provided, use current quarter and theme dates to frame intent.\n\n" +
                "Output: Return ONLY valid JSON with keys northStar, successDefinition (array), strategicHypotheses (array). No markdown, no reasoning. Start with { and end with }.";
    }

    /**
     * The schema repeated here has the same three keys as the system prompt. Keep the key names
     * identical in both, or the two prompts ask for different shapes.
     */
    public String buildThemeIntentUserPrompt(Map<String, Object> intentPayload) {
        String json = toJsonMap(intentPayload);
        return "Return ONLY JSON in this exact schema:\n" +
                "{\"northStar\": \"string\", \"successDefinition\": [\"string\"], \"strategicHypotheses\": [\"string\"]}\n\n" +
                "THEME DATA:\n" +
                json;
    }

}
