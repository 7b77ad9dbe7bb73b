package com.bradevan.safe.service;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/*
 * Builds the text of the prompts sent for PI objective generation, rewriting, tone,
 * grammar and custom edits, and the shared business-context section that those
 * prompts include.
 */
@Component
public class PromptBuilderUtils {

    // US-locale date format, e.g. "Jan 05, 2025"
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
    // ========================================
    // === Prompt Template Methods ============
    // ========================================

    /**
     * Build Business context section for prompts using simple string descriptions.
     *
     * @param businessContext Business context map with objective generation
     *                        parameters
     * @return Formatted business context section
     */
    public String buildContextSection(Map<String, Object> businessContext) {
        // The map must not be null: target_users, business_focus and tone are read from it
        // directly with get. Sections appear in this fixed order, and only for keys that are
        // present.
        StringBuilder section = new StringBuilder();

        // Header with compliance emphasis
        section.append("### Selected Generation Parameters [Mandatory Compliance]\n\n");
        section.append("The following parameters are non-negotiable generation rules. ");
        section.append("Each must be strictly followed without deviation. ");
        section.append("Generated objective must align exactly with these configurations — ");
        section.append("no assumptions, generalizations, or omissions are permitted. ");
        section.append("Failure to adhere to any parameter invalidates the output.\n\n");

        // Add objective type if present, with semantic descriptions
        String objectiveType = getString(businessContext, "objective_type");
        if (objectiveType != null) {
            // Only the value "compact", in any letter case, selects the compact text. Every other
            // non-null value, including unknown ones, gets the descriptive rule.
            String desc = "compact".equalsIgnoreCase(objectiveType)
                    ? "Compact: Use short, concise names (2–6 words) that capture the shared intent of the features."
                    : "Descriptive: Generate fully articulated objective statement(Must consists of 15-25 words) that clearly express *intent, action, and measurable impact*.[Mandatory Compliance]";
            section.append("- **Objective Type:** ").append(objectiveType)
                    .append("\n  ").append(desc).append("\n\n");
        }

        // Add objective style if present, with semantic descriptions
        String objectiveStyle = getString(businessContext, "objective_style");
        if (objectiveStyle != null) {
            // Any value containing "delivery" in any case, such as "Delivery-Focused", selects the
            // delivery text. Everything else gets the outcome-focused text.
            String desc = objectiveStyle.toLowerCase().contains("delivery")
                    ? "Delivery-Focused: Emphasize what will be delivered or implemented (features, systems, or capabilities)."
                    : "Outcome-Focused: Emphasize the value, result, or measurable business/user impact achieved.";
            section.append("- **Objective Style:** ").append(objectiveStyle)
                    .append("\n  ").append(desc).append("\n\n");
        }

        // Add industry domain if present, with semantic description
        String industryDomain = getString(businessContext, "industry_domain");
        if (industryDomain != null) {
            section.append("- **Industry Domain:** ").append(industryDomain)
                    .append("\n  Tailor terminology, examples, and context to this specific industry.\n\n");
        }

        // Add company name if present
        String companyName = getString(businessContext, "company_name");
        if (companyName != null) {
            // The company name is written twice, once as the label value and again inside the
            // instruction sentence.
            section.append("- **Company Name:** ").append(companyName).append("\n");
            section.append(
                    "  Ensure all objectives reflect the identity, branding tone, and professional expectations ");
            section.append("associated with ").append(companyName).append(". ");
            section.append("The naming, grouping, and phrasing must be appropriate for this organization ");
            section.append("and consistent with its business language.\n\n");
        }

        // Add program board description if present
        String programBoardDescription = getString(businessContext, "program_board_description");
        if (programBoardDescription != null) {
            section.append("- **Program Board Description:** ").append(programBoardDescription).append("\n");
            section.append("  Objectives must be tailored to the scope, priorities, and constraints ");
            section.append("of this specific program board. ");
            section.append(
                    "Naming and grouping must strictly reflect the board's initiatives and strategic intent.\n\n");
        }

        // Add team description if present
        String teamDescription = getString(businessContext, "team_description");
        if (teamDescription != null) {
            section.append("- **Team Description:** ").append(teamDescription).append("\n");
            section.append("  Ensure the objectives accurately fit this team's capabilities, responsibilities, ");
            section.append("and delivery focus. ");
            section.append(
                    "Wording and emphasis must respect the team's operational context and skill boundaries.\n\n");
        }

        // Add region if present
        String region = getString(businessContext, "region");
        if (region != null) {
            // The region appears three times. The last sentence limits it to language style, so
            // the prompt does not scope the objectives to that region.
            section.append("- **Region:** ").append(region).append("\n");
            section.append("  Use phrasing, terminology, and tone that are culturally and linguistically ");
            section.append("appropriate for the ").append(region).append(" region. ");
            section.append("Do **not** imply that the project, users, or objectives are limited to ").append(region)
                    .append("; ");
            section.append("only adapt language style and expressions to match regional norms.\n\n");
        }

        // Add target users if present and not empty
        @SuppressWarnings("unchecked")
        List<String> targetUsers = (List<String>) businessContext.get("target_users");
        // Empty lists are skipped like absent keys. The cast is unchecked. A value that is not a
        // List throws ClassCastException on the line above, and non-string elements fail when
        // String.join iterates them.
        if (targetUsers != null && !targetUsers.isEmpty()) {
            String usersStr = String.join(", ", targetUsers);
            section.append("- **Target Users:** ").append(usersStr).append("\n");
            // For example, ["Product Owners", "Executives"] shows as "Product Owners, Executives"
            // on the label line and as "product owners, executives" inside the sentence. Only the
            // sentence copy is lowercased.
            section.append("  Objectives must be written in a style that directly resonates with ")
                    .append(usersStr.toLowerCase()).append(", ");
            section.append("reflecting their perspective, priorities, and decision-making context.\n\n");
        }

        // Add business focus if present and not empty
        @SuppressWarnings("unchecked")
        List<String> businessFocus = (List<String>) businessContext.get("business_focus");
        if (businessFocus != null && !businessFocus.isEmpty()) {
            String focusStr = String.join(", ", businessFocus);
            section.append("- **Business Focus:** ").append(focusStr).append("\n");
            section.append("  Objectives must be strictly aligned with this business purpose, ");
            section.append("ensuring naming, grouping, and phrasing reflect the intent and priorities ")
                    .append("of ").append(focusStr.toLowerCase()).append(".\n\n");
        }

        // Add tone if present, with semantic description
        @SuppressWarnings("unchecked")
        List<String> tone = (List<String>) businessContext.get("tone");
        if (tone != null && !tone.isEmpty()) {
            // Tone uses the same join-and-lowercase pattern as target users. For example,
            // ["Formal", "Concise"] reads "they should be formal, concise".
            String toneStr = String.join(", ", tone);
            section.append("- **Tone:** ").append(toneStr).append("\n");
            section.append("  Objectives must strictly follow this tone — they should be ")
                    .append(toneStr.toLowerCase()).append(" ");
            section.append("in wording, phrasing, and overall communication style.\n\n");
        }

        // trim drops the trailing blank lines of the last section, so callers add their own
        // spacing. The header is always appended, so the result is never empty.
        return section.toString().trim();
    }

    /**
     * Build the prompt for generating PI Objective titles from a set of
     * feature titles.
     *
     * @param features         List of feature titles
     * @param numObjectives    Number of objectives to generate
     * @param context          Additional context for generation
     * @param businessContext  Business context for generation
     * @return Formatted prompt for objective generation
     */
    public String buildObjectiveGenerationPrompt(List<String> features, int numObjectives, 
            String context, Map<String, Object> businessContext) {
        StringBuilder prompt = new StringBuilder();

        // The reply is expected to be a bare JSON object. These lines come before the role and the
        // context, and they are restated in the closing instructions.
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");

        prompt.append("# ROLE\n");
        prompt.append("You are a Product Owner creating PI Objectives.\n\n");

        // Add business context section if available
        String businessContextSection = buildContextSection(businessContext);
        // Business context goes before user guidance. The guidance block is left out for null or
        // empty text.
        if (businessContextSection != null && !businessContextSection.isEmpty()) {
            prompt.append(businessContextSection).append("\n\n");
        } 

        // Add user guidance if provided, after the business context
        if (context != null && !context.isEmpty()) {
            prompt.append("# USER GUIDANCE\n");
            prompt.append(context).append("\n\n");
        }

        prompt.append("# TASK\n");
        prompt.append("Generate exactly ").append(numObjectives).append(" PI Objective titles from the indexed features below.\n\n");
        
        prompt.append("For each objective, ask: What business problem do these features collectively solve?\n");
        prompt.append("Write a title that captures ONLY that business outcome - do NOT list the features.\n\n");
        
        prompt.append("# OBJECTIVE TITLE GUIDELINES\n");
        prompt.append("BAD TITLE (lists features): 'Deliver Integration v2.3, product updates, and V7.8 rollout'\n");
        prompt.append("BAD TITLE (uses 'via/with/through'): 'Modernize CRM via Integration v2.3 and product updates'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Modernize CRM platform capabilities'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Enhance data availability for real-time decision making'\n\n");

        prompt.append("# CONSTRAINTS\n");
        prompt.append("1. CRITICAL: Do NOT use feature names anywhere in objective titles\n");
        prompt.append("2. FORBIDDEN PATTERNS: 'via X', 'with X', 'through X', 'by implementing X'\n");
        prompt.append("3. Do NOT invent metrics, percentages, or performance targets\n");
        // The range follows the list size, so 5 features render "(0-4)". features must not be
        // null, because its size is read here without a check.
        prompt.append("4. Every feature index (0-").append(features.size() - 1).append(") must be mapped at least once\n");
        // With numObjectives = 3, the titles must begin "1/3: ", "2/3: " and "3/3: ". The sample
        // keys below use the same prefix.
        prompt.append("5. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("6. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("7. Return ONLY raw JSON - NO explanations, NO thinking process\n\n");

        prompt.append("# OUTPUT FORMAT\n");
        prompt.append("{\n");
        // Sample values are arrays of indexes into the feature list below, not feature titles.
        prompt.append("  \"1/").append(numObjectives).append(": Enhance data visibility and reporting timeliness\": [0, 2, 5],\n");
        prompt.append("  \"2/").append(numObjectives).append(": Modernize platform capabilities\": [1, 3, 4]\n");
        prompt.append("}\n");
        prompt.append("Notice: Titles have NO feature names, only business outcomes.\n\n");

        // Detect if features contain descriptions (format: "Title\nDescription: Desc")
        boolean hasDescriptions = features.stream().anyMatch(f -> f.contains("\nDescription: "));

        prompt.append("# INPUT FEATURES (indexed)\n");
        // The hint appears only when at least one feature string contains "\nDescription: ". Such
        // a feature then spans two lines under one index.
        if (hasDescriptions) {
            prompt.append("Some features include a Description from the ALM tool. Use both the title and description to understand the business intent and group features into meaningful objectives.\n\n");
        }
        for (int i = 0; i < features.size(); i++) {
            // Indexes are zero-based and are the numbers the model must return. They match the
            // range stated in constraint 4 and in the closing instructions.
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        prompt.append("\n# CRITICAL INSTRUCTIONS\n");
        prompt.append("Generate COMPLETE JSON with exactly ").append(numObjectives).append(" objectives.\n");
        prompt.append("Use real feature index numbers (0-").append(features.size() - 1).append(").\n");
        prompt.append("Titles = pure business outcomes (no feature names, no metrics).\n");
        prompt.append("Close all braces properly - must end with }\n");
        prompt.append("\nOutput only the JSON object. Begin now:\n");

        return prompt.toString();
    }

    /**
     * Build the prompt for generating PI Objective titles WITHOUT any features.
     * 
     * @param guidance User's guidance text
     * @param numObjectives Number of objectives to generate
     * @param businessContext Business context for generation
     * @return Formatted prompt for objective generation without features
     */
    public String buildObjectiveGenerationPromptNoFeatures(String guidance, int numObjectives, 
            Map<String, Object> businessContext) {
        // Same layout as buildObjectiveGenerationPrompt, minus the feature rules and the feature
        // list.
        StringBuilder prompt = new StringBuilder();

        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");

        prompt.append("# ROLE\n");
        prompt.append("You are a Product Owner creating PI Objectives.\n\n");

        // Add business context section if available
        String businessContextSection = buildContextSection(businessContext);
        if (businessContextSection != null && !businessContextSection.isEmpty()) {
            prompt.append(businessContextSection).append("\n\n");
        } 

        // Add user guidance if provided, after the business context
        if (guidance != null && !guidance.isEmpty()) {
            prompt.append("# USER GUIDANCE\n");
            prompt.append(guidance).append("\n\n");
        }

        prompt.append("# TASK\n");
        prompt.append("Generate exactly ").append(numObjectives).append(" PI Objective titles based on the guidance and business context provided above.\n\n");
        
        prompt.append("For each objective, create a strategic, outcome-focused title that aligns with the guidance.\n\n");

        prompt.append("# CONSTRAINTS\n");
        prompt.append("1. Do NOT invent metrics, percentages, or performance targets\n");
        prompt.append("2. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("3. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("4. Return ONLY raw JSON - NO explanations, NO thinking process\n\n");

        prompt.append("# OUTPUT FORMAT\n");
        prompt.append("{\n");
        // Values are empty arrays, so the reply keeps the same title-to-indexes shape as the
        // feature-based prompt.
        prompt.append("  \"1/").append(numObjectives).append(": Enhance data visibility and reporting timeliness\": [],\n");
        prompt.append("  \"2/").append(numObjectives).append(": Modernize platform capabilities\": []\n");
        prompt.append("}\n");
        prompt.append("Notice: Feature arrays are empty [] since no features were provided.\n\n");

        prompt.append("\n# CRITICAL INSTRUCTIONS\n");
        prompt.append("Generate COMPLETE JSON with exactly ").append(numObjectives).append(" objectives.\n");
        prompt.append("Use empty arrays [] for feature indexes.\n");
        prompt.append("Titles = pure business outcomes.\n");
        prompt.append("Close all braces properly - must end with }\n");
        prompt.append("\nOutput only the JSON object. Begin now:\n");

        return prompt.toString();
    }

    /**
     * Builds a prompt for assigning features to objectives.
     *
     * @param features   List of features
     * @param objectives List of objectives
     * @return Formatted prompt string
     */
    public String buildObjectiveMappingPrompt(List<String> features, List<String> objectives) {
        // No business context is used here. Both lists must not be null, and the size of
        // objectives sets the total shown in every prefix.
        StringBuilder prompt = new StringBuilder();

        // Instruction
        prompt.append("You are an assistant that assigns product features to business objectives.\n\n");
        prompt.append("### Instructions:\n");
        prompt.append("1. Review the given list of **objectives** and the **indexed features**.\n");
        prompt.append("2. Assign each feature index to the most appropriate objective(s).\n");
        prompt.append("3. A feature can be mapped to **one or more objectives** if it makes sense.\n");
        prompt.append("4. Every feature index must appear in at least one objective.\n");
        prompt.append("5. Do not output feature titles — only their indexes.\n");
        prompt.append("6. Prefix each objective name with its order number and the total, in this format:\n");
        // With 4 objectives, the key format reads "i/4: Objective Name", where i is the 1-based
        // order listed below.
        prompt.append("   \"i/").append(objectives.size()).append(": Objective Name\"\n");
        prompt.append("7. Must return only valid JSON, nothing else, ensuring it can be parsed directly with `json.loads`.\n\n");

        // Objectives with index
        prompt.append("### Objectives:\n");
        for (int i = 0; i < objectives.size(); i++) {
            // Objectives are numbered from 1 to match the prefix, while features below are
            // numbered from 0 as the indexes to return.
            prompt.append(i + 1).append(". ").append(objectives.get(i)).append("\n");
        }

        // Features with index
        prompt.append("\n### Input Features (indexed list):\n");
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        // Output spec
        prompt.append("\n### Output Example:\n");
        prompt.append("{\n");
        prompt.append("  \"1/").append(objectives.size()).append(": Improve search experience\": [0, 2],\n");
        prompt.append("  \"2/").append(objectives.size()).append(": Enhance mobile performance\": [1, 3]\n");
        prompt.append("}\n");
        prompt.append("Strict Rule: Each and every feature must be linked with at least 1 objective.\n");

        return prompt.toString();
    }

    /**
     * Builds a prompt for rewriting an objective name so that it reflects its
     * associated features.
     *
     * @param objective       Objective title
     * @param features        List of features mapped to the objective
     * @param businessContext Business context with parameters
     * @return Formatted prompt string
     */
    public String buildObjectiveRewritePrompt(String objective, List<String> features, Map<String, Object> businessContext) {
        // features must not be null, since its size is read without a check.
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that refines objective names to ensure they are clear, ");
        prompt.append("concise, and aligned with the associated features.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        // Unlike the tone and custom prompts, the context here has no '--- ... ---' markers. This
        // "\n" plus the leading "\n" of the next heading leave one blank line.
        prompt.append(businessContextSection).append("\n");

        prompt.append("\n### Instructions:\n");
        prompt.append("1. Review the given objective and its associated features.\n");
        prompt.append("2. Rewrite the objective name in a **professional, and meaningful** way.\n");
        prompt.append("3. The new objective name must reflect the **shared intent or theme** of the associated features.\n");
        prompt.append("4. Do not include unnecessary words like \"miscellaneous\" unless absolutely required.\n");
        prompt.append("5. Return only a valid JSON dictionary in this exact format:\n");
        prompt.append("   {\"Objective\": \"New Objective Name\"}\n");
        prompt.append("6. Just return valid JSON dictionary nothing else.\n\n");

        // Current objective
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Associated features with index
        prompt.append("### Associated Features (indexed list):\n");
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        return prompt.toString();
    }

    /**
     * Builds a prompt for refining the tone of an objective name without changing
     * its intent.
     *
     * @param objective       Objective title
     * @param features        List of features mapped to the objective
     * @param businessContext Business context with parameters
     * @return Formatted prompt string
     */
    public String buildObjectiveTonePrompt(String objective, List<String> features, Map<String, Object> businessContext) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that refines the tone of objective names ");
        prompt.append("without changing their core meaning.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        // The context is framed as the rules used at generation time, and tone changes are told to
        // keep them.
        prompt.append("These rules were used to generate the objectives. ");
        prompt.append("Tone changes must respect and preserve all of them without exception.\n");
        // Because the section is trimmed, the markers sit directly against the text, as in
        // "'---### Selected Generation Parameters ... ---'".
        prompt.append("'---").append(businessContextSection).append("---'\n\n");

        prompt.append("### Instructions:\n");
        prompt.append("1. Review the given objective and its associated features.\n");
        prompt.append("2. Rewrite the objective name with a **professional and business-oriented tone**.\n");
        prompt.append("3. Preserve the original intent and meaning — do not introduce new themes.\n");
        prompt.append("4. Use the associated features only as supporting context.\n");
        prompt.append("5. Return only a valid JSON dictionary in this exact format:\n");
        prompt.append("   {\"Objective\": \"Refined Objective Name\"}\n");
        prompt.append("6. Just return valid JSON dictionary nothing else\n\n");

        // Current objective
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Associated features
        prompt.append("### Associated Features (indexed list):\n");
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        return prompt.toString();
    }

    /**
     * Builds a prompt for correcting grammar and spelling in an objective name.
     *
     * @param objective Objective title
     * @return Formatted prompt string
     */
    public String buildObjectiveGrammarPrompt(String objective) {
        // Only the objective text is sent. No business context or features are included.
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that corrects grammar and spelling of objective names.\n\n");

        prompt.append("### Instructions:\n");
        prompt.append("1. Take the given objective name.\n");
        prompt.append("2. Fix any grammar, spelling, or readability issues.\n");
        prompt.append("3. You are only allowed to correct grammer and spelling nothing else.\n");
        prompt.append("4. Return only a valid JSON dictionary in this exact format:\n");
        prompt.append("   {\"Objective\": \"Corrected Objective Name\"}\n\n");

        // Current objective
        prompt.append("### Current Objective:\n").append(objective).append("\n");

        return prompt.toString();
    }

    /**
     * Builds a prompt for updating an objective name based on a user instruction.
     *
     * @param objective       Current objective title
     * @param features        List of features mapped to the objective
     * @param userInstruction Instruction from the user
     * @param businessContext Business context with parameters
     * @return Formatted prompt string
     */
    public String buildObjectiveCustomPrompt(String objective, List<String> features, String userInstruction, Map<String, Object> businessContext) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that updates objective names according to specific user instructions.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        prompt.append("These rules were used to generate the objectives, and any updates made to an objective's name ");
        prompt.append("based on user instructions must fully respect and preserve all of them without exception.\n");
        prompt.append("'---").append(businessContextSection).append("---'\n\n");

        prompt.append("### Instructions:\n");
        prompt.append("1. Carefully read the user instruction.\n");
        prompt.append("2. Modify the given objective name strictly following the instruction.\n");
        prompt.append("3. Use the associated features only as supporting context if needed.\n");
        prompt.append("4. Do not add anything beyond the instruction.\n");
        // This rule lets the user instruction override the business-context rules quoted above.
        prompt.append("5. If any 'User Instruction' conflicts with an existing rule, ");
        prompt.append("the 'User Instruction' will take priority.\n");
        prompt.append("6. Return only a valid JSON dictionary in this exact format:\n");
        prompt.append("   {\"Objective\": \"Updated Objective Name\"}\n\n");

        // Current objective
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Features
        prompt.append("### Associated Features (indexed list):\n");
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        // User instruction
        prompt.append("\n### User Instruction:\n").append(userInstruction).append("\n");

        return prompt.toString();
    }

    /**
     * Builds a prompt for custom objective modification with description
     * generation. Asks for both the modified title and a description based on
     * the user instruction.
     *
     * @param objective       The current objective title
     * @param features        List of features associated with this objective
     * @param userInstruction Custom instruction for modification
     * @param businessContext Business context for tailoring
     * @return Formatted prompt string
     */
    public String buildObjectiveCustomWithDescriptionPrompt(String objective, 
                                                              List<String> features, 
                                                              String userInstruction, 
                                                              Map<String, Object> businessContext) {
        // This is the only builder here that accepts a null or empty features list. The others
        // read features.size() unconditionally.
        StringBuilder prompt = new StringBuilder();

        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");

        prompt.append("You are a Product Owner updating a PI Objective according to specific user instructions.\n\n");

        String businessContextSection = buildContextSection(businessContext);
        // The context is appended without a check or markers, and it always holds at least the
        // header.
        prompt.append(businessContextSection).append("\n\n");

        prompt.append("### Task:\n");
        prompt.append("Modify the objective title based strictly on the user's instruction below.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");

        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Add features if present
        if (features != null && !features.isEmpty()) {
            prompt.append("### Associated Features (for context):\n");
            for (int i = 0; i < features.size(); i++) {
                prompt.append(i).append(": ").append(features.get(i)).append("\n");
            }
            prompt.append("\n");
        }

        prompt.append("### User Instruction (HIGHEST PRIORITY):\n");
        prompt.append(userInstruction).append("\n\n");

        prompt.append("### Title Requirements:\n");
        prompt.append("- Follow the user instruction strictly\n");
        prompt.append("- 8-15 words that capture the strategic intent\n");
        prompt.append("- Focus on business outcome, not feature delivery\n");
        prompt.append("- Do NOT list feature names\n");
        prompt.append("- Do NOT invent metrics or percentages\n");
        // This is the same priority rule as in buildObjectiveCustomPrompt: the instruction
        // overrides the business-context rules.
        prompt.append("- If user instruction conflicts with rules above, USER INSTRUCTION takes priority\n\n");

        prompt.append("### Description Requirements (3-5 sentences):\n");
        prompt.append("1. VALUE: Business problem being solved\n");
        prompt.append("2. OUTCOME: Observable/verifiable achievement\n");
        prompt.append("3. APPROACH: High-level how (mention features if provided)\n");
        prompt.append("4. SUCCESS: Clear completion criteria\n");
        prompt.append("Write in active voice. Do NOT start with '[Company] will' or 'This objective aims to'.\n");
        prompt.append("Do NOT invent numbers or metrics not in the input.\n\n");

        prompt.append("### Output Format:\n");
        prompt.append("Return ONLY this JSON structure:\n");
        prompt.append("{\n");
        // The "Objective" key matches the other single-objective prompts. "Description" is the
        // extra key this prompt asks for.
        prompt.append("  \"Objective\": \"Modified objective title based on user instruction\",\n");
        prompt.append("  \"Description\": \"Complete 3-5 sentence description here\"\n");
        prompt.append("}\n");

        return prompt.toString();
    }
}
