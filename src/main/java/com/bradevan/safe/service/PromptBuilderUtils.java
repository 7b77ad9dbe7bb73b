/*
 * Assembles the plain-text prompts sent to a language model for PI objectives, feature mapping,
 * objective descriptions, risks, dependencies, portfolio and theme intent and value summaries,
 * collaboration-board summaries, sticky-note edits and board templates. Most builders append fixed
 * instruction text and caller values to a fresh StringBuilder, or fill one placeholder in a text
 * block, and return the string; the class has no instance fields, and its only shared state is the
 * immutable DATE_FORMATTER. Objective builders pass their business-context map through
 * buildContextSection, risk analysis passes free text through stripHTML and timestamps through
 * formatDate, and the dependency and collaboration-board entry points pick a private variant by a
 * flag or a type string. Map and DTO payloads are serialized with a new Jackson ObjectMapper per
 * call, falling back to the map's toString or a fixed placeholder when serialization throws.
 */
package com.bradevan.safe.service;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.DependencyPromptRequest;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import java.time.Instant;
import java.time.ZoneId;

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
        // Checks a fixed list of keys in a fixed order: six scalar keys read through getString,
        // then three list keys read by unchecked casts. Every key is optional, and an absent or
        // null key just leaves out its bullet. The map itself must be non-null because map.get is
        // called on it directly. The result always begins with the compliance header, so an empty
        // map still yields that header on its own.
        StringBuilder section = new StringBuilder();

        // Header with compliance emphasis
        section.append("### Selected Generation Parameters [Mandatory Compliance]\n\n");
        // These five fragments run together into one paragraph with no newline between them; only
        // the last one adds the blank line that separates the header from the first bullet.
        section.append("The following parameters are non-negotiable generation rules. ");
        section.append("Each must be strictly followed without deviation. ");
        section.append("Generated objective must align exactly with these configurations — ");
        section.append("no assumptions, generalizations, or omissions are permitted. ");
        section.append("Failure to adhere to any parameter invalidates the output.\n\n");

        // Add objective type if present, with semantic descriptions
        String objectiveType = getString(businessContext, "objective_type");
        // A null value skips the bullet. Any non-null value, including an empty string, is
        // printed, because getString only converts with toString and does not test for blank text.
        if (objectiveType != null) {
            // Only a case-insensitive match on compact selects the short-name rule; every other
            // value gets the descriptive rule. For example COMPACT or Compact gives the 2–6 word
            // guidance, while Descriptive, Detailed or a misspelling all give the 15–25 word
            // guidance.
            String desc = "compact".equalsIgnoreCase(objectiveType)
                    ? "Compact: Use short, concise names (2–6 words) that capture the shared intent of the features."
                    : "Descriptive: Generate fully articulated objective statement(Must consists of 15-25 words) that clearly express *intent, action, and measurable impact*.[Mandatory Compliance]";
            // Each bullet has the same shape: a dash, the bold label, the caller's raw value, a
            // newline and two spaces of indent before the explanation, then a blank line. With
            // objective_type set to compact the bullet reads '- **Objective Type:** compact',
            // followed by the indented compact description.
            section.append("- **Objective Type:** ").append(objectiveType)
                    .append("\n  ").append(desc).append("\n\n");
        }

        // Add objective style if present, with semantic descriptions
        String objectiveStyle = getString(businessContext, "objective_style");
        if (objectiveStyle != null) {
            // The value is lowercased and searched for the substring delivery anywhere. So
            // Delivery-Focused, delivery or Fast Delivery Plan all select the delivery text, while
            // Outcome-Focused or any other value selects the outcome text.
            String desc = objectiveStyle.toLowerCase().contains("delivery")
                    ? "Delivery-Focused: Emphasize what will be delivered or implemented (features, systems, or capabilities)."
                    : "Outcome-Focused: Emphasize the value, result, or measurable business/user impact achieved.";
            section.append("- **Objective Style:** ").append(objectiveStyle)
                    .append("\n  ").append(desc).append("\n\n");
        }

        // Add industry domain if present, with semantic description
        String industryDomain = getString(businessContext, "industry_domain");
        if (industryDomain != null) {
            // Unlike type and style, the industry bullet has one fixed explanation and only echoes
            // the value.
            section.append("- **Industry Domain:** ").append(industryDomain)
                    .append("\n  Tailor terminology, examples, and context to this specific industry.\n\n");
        }

        // Add company name if present
        String companyName = getString(businessContext, "company_name");
        if (companyName != null) {
            // The company name is written twice, once as the label value and once inside the
            // sentence that follows, so whatever text the caller supplies is repeated unchanged in
            // both places.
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
            // The board description is copied as-is into the bullet. Long descriptions are not
            // shortened, so the prompt grows with the caller's text.
            section.append("- **Program Board Description:** ").append(programBoardDescription).append("\n");
            section.append("  Objectives must be tailored to the scope, priorities, and constraints ");
            section.append("of this specific program board. ");
            section.append(
                    "Naming and grouping must strictly reflect the board's initiatives and strategic intent.\n\n");
        }

        // Add team description if present
        String teamDescription = getString(businessContext, "team_description");
        if (teamDescription != null) {
            // Like the other scalar entries, the team description is inserted unchanged and
            // followed by two fixed sentences about capabilities and skill boundaries.
            section.append("- **Team Description:** ").append(teamDescription).append("\n");
            section.append("  Ensure the objectives accurately fit this team's capabilities, responsibilities, ");
            section.append("and delivery focus. ");
            section.append(
                    "Wording and emphasis must respect the team's operational context and skill boundaries.\n\n");
        }

        // Add region if present
        String region = getString(businessContext, "region");
        if (region != null) {
            // The region value is used three times: as the label, inside the phrasing sentence and
            // inside the do-not-limit sentence. A region of EMEA therefore produces guidance to
            // adapt language to EMEA norms and, in the same bullet, an instruction not to imply
            // the work is confined to EMEA.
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
        // The three list keys are read by unchecked casts instead of getString, so a value stored
        // as a plain String here raises ClassCastException. The elements must be CharSequence
        // values for String.join. A null or empty list leaves out the bullet entirely.
        if (targetUsers != null && !targetUsers.isEmpty()) {
            // Items are joined with comma and space, and the joined text is reused in lowercase
            // inside the sentence. For example [Product Owners, Executives] shows as 'Product
            // Owners, Executives' in the label and 'product owners, executives' in the
            // instruction.
            String usersStr = String.join(", ", targetUsers);
            section.append("- **Target Users:** ").append(usersStr).append("\n");
            section.append("  Objectives must be written in a style that directly resonates with ")
                    .append(usersStr.toLowerCase()).append(", ");
            section.append("reflecting their perspective, priorities, and decision-making context.\n\n");
        }

        // Add business focus if present and not empty
        @SuppressWarnings("unchecked")
        List<String> businessFocus = (List<String>) businessContext.get("business_focus");
        if (businessFocus != null && !businessFocus.isEmpty()) {
            // Same join-and-lowercase pattern as target users: [Revenue Growth] yields the label
            // 'Revenue Growth' and the closing phrase 'of revenue growth.'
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
            // Tone words are joined and lowercased into the sentence, so [Formal, Concise] becomes
            // 'they should be formal, concise in wording, phrasing...'.
            String toneStr = String.join(", ", tone);
            section.append("- **Tone:** ").append(toneStr).append("\n");
            section.append("  Objectives must strictly follow this tone — they should be ")
                    .append(toneStr.toLowerCase()).append(" ");
            section.append("in wording, phrasing, and overall communication style.\n\n");
        }

        // Trimming removes the trailing blank line left by the last bullet, or by the header when
        // no bullet was added, so each caller decides how many newlines follow the section.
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
        // Lays out the prompt in a fixed order: JSON-only preface, role, business context,
        // optional user guidance, task, title guidelines, numbered constraints, an output example,
        // the indexed feature list, and closing instructions that restate the count and index
        // range. features must be non-null because both its size and its elements are read.
        // businessContext must be non-null because buildContextSection reads it directly.
        StringBuilder prompt = new StringBuilder();

        // The same four-line JSON-only preface opens buildObjectiveGenerationPromptNoFeatures and
        // both with-description generation builders. The single-objective with-description
        // builders use only the first, second and fourth of these lines.
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");

        prompt.append("# ROLE\n");
        prompt.append("You are a Product Owner creating PI Objectives.\n\n");

        // Add business context section if available
        String businessContextSection = buildContextSection(businessContext);
        // The blank lines after the context section are added here because buildContextSection
        // trims its own trailing newlines.
        if (businessContextSection != null && !businessContextSection.isEmpty()) {
            prompt.append(businessContextSection).append("\n\n");
        } 

        // Add user guidance if provided, after the business context
        if (context != null && !context.isEmpty()) {
            // User guidance sits after the business context and before the task. It is skipped
            // when null or empty, but whitespace-only guidance is still printed because only
            // isEmpty is tested.
            prompt.append("# USER GUIDANCE\n");
            prompt.append(context).append("\n\n");
        }

        prompt.append("# TASK\n");
        // For numObjectives = 4 this reads 'Generate exactly 4 PI Objective titles...'. The value
        // is not range-checked, so zero or a negative count is printed as given.
        prompt.append("Generate exactly ").append(numObjectives).append(" PI Objective titles from the indexed features below.\n\n");
        
        prompt.append("For each objective, ask: What business problem do these features collectively solve?\n");
        prompt.append("Write a title that captures ONLY that business outcome - do NOT list the features.\n\n");
        
        prompt.append("# OBJECTIVE TITLE GUIDELINES\n");
        // These fixed bad and good title examples appear almost unchanged in
        // buildObjectiveGenerationWithDescriptionPrompt, which adds a why-question before them and
        // slightly rewords the second bad label; edits to one set usually belong in the other.
        prompt.append("BAD TITLE (lists features): 'Deliver Integration v2.3, product updates, and V7.8 rollout'\n");
        prompt.append("BAD TITLE (uses 'via/with/through'): 'Modernize CRM via Integration v2.3 and product updates'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Modernize CRM platform capabilities'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Enhance data availability for real-time decision making'\n\n");

        prompt.append("# CONSTRAINTS\n");
        prompt.append("1. CRITICAL: Do NOT use feature names anywhere in objective titles\n");
        prompt.append("2. FORBIDDEN PATTERNS: 'via X', 'with X', 'through X', 'by implementing X'\n");
        prompt.append("3. Do NOT invent metrics, percentages, or performance targets\n");
        // The highest valid index is features.size() - 1, so six features give the range 0-5,
        // matching the indexes printed in the feature list below.
        prompt.append("4. Every feature index (0-").append(features.size() - 1).append(") must be mapped at least once\n");
        // The required prefix carries the total count. With numObjectives = 3, titles must start
        // 1/3:, 2/3: and 3/3:, and the output example below uses the same total.
        prompt.append("5. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("6. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("7. Return ONLY raw JSON - NO explanations, NO thinking process\n\n");

        prompt.append("# OUTPUT FORMAT\n");
        prompt.append("{\n");
        // Only the total inside the sample keys changes with numObjectives; the two example titles
        // and their index arrays are fixed. A request for five objectives still shows just the
        // entries 1/5 and 2/5.
        prompt.append("  \"1/").append(numObjectives).append(": Enhance data visibility and reporting timeliness\": [0, 2, 5],\n");
        prompt.append("  \"2/").append(numObjectives).append(": Modernize platform capabilities\": [1, 3, 4]\n");
        prompt.append("}\n");
        prompt.append("Notice: Titles have NO feature names, only business outcomes.\n\n");

        // Detect if features contain descriptions (format: "Title\nDescription: Desc")
        boolean hasDescriptions = features.stream().anyMatch(f -> f.contains("\nDescription: "));

        // hasDescriptions is true when any feature string contains a newline followed by
        // 'Description: ', the layout in which a title and its description are combined into one
        // entry. When it is true, a sentence telling the model to use both parts comes before the
        // list; entries without that marker are listed unchanged.
        prompt.append("# INPUT FEATURES (indexed)\n");
        if (hasDescriptions) {
            prompt.append("Some features include a Description from the ALM tool. Use both the title and description to understand the business intent and group features into meaningful objectives.\n\n");
        }
        // Features are numbered from zero in list order, so an index in the model's answer is a
        // position in the list passed to this method.
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        prompt.append("\n# CRITICAL INSTRUCTIONS\n");
        // The closing block restates the count and the index range after the feature list, so the
        // last instructions before the cue repeat the earlier constraints.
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
        // Follows buildObjectiveGenerationPrompt without a feature list. The task is driven by
        // guidance and business context, title guidelines and feature-mapping constraints are
        // dropped, constraints are renumbered 1 to 4, and every example and instruction uses empty
        // index arrays.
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
            // Guidance is optional here too. With null guidance and an empty context map, the
            // model sees only the header rules and the generic task.
            prompt.append("# USER GUIDANCE\n");
            prompt.append(guidance).append("\n\n");
        }

        prompt.append("# TASK\n");
        // The count is embedded the same way as in the feature-based builder; for numObjectives =
        // 2 the task asks for exactly 2 titles.
        prompt.append("Generate exactly ").append(numObjectives).append(" PI Objective titles based on the guidance and business context provided above.\n\n");
        
        prompt.append("For each objective, create a strategic, outcome-focused title that aligns with the guidance.\n\n");

        prompt.append("# CONSTRAINTS\n");
        prompt.append("1. Do NOT invent metrics, percentages, or performance targets\n");
        prompt.append("2. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("3. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("4. Return ONLY raw JSON - NO explanations, NO thinking process\n\n");

        prompt.append("# OUTPUT FORMAT\n");
        prompt.append("{\n");
        // Both example entries map to [], so the expected answer keeps the same title-to-array
        // shape as the feature-based output, with every array empty.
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
        // Builds a mapping-only prompt. The objective titles are fixed inputs and the model only
        // distributes feature indexes among them. No business context is used, and both lists must
        // be non-null because their sizes and elements are read.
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
        // The prefix total is objectives.size(); with three objectives, each key must look like
        // 'i/3: Objective Name'.
        prompt.append("   \"i/").append(objectives.size()).append(": Objective Name\"\n");
        prompt.append("7. Must return only valid JSON, nothing else, ensuring it can be parsed directly with `json.loads`.\n\n");

        // Objectives with index
        prompt.append("### Objectives:\n");
        // Objectives are listed from 1 (i + 1) to match the 1-based prefix the answer keys carry,
        // while features below are listed from 0 to match the index arrays.
        for (int i = 0; i < objectives.size(); i++) {
            prompt.append(i + 1).append(". ").append(objectives.get(i)).append("\n");
        }

        // Features with index
        prompt.append("\n### Input Features (indexed list):\n");
        for (int i = 0; i < features.size(); i++) {
            // Each feature line is 'index: text'. A feature carrying an embedded newline keeps it,
            // so its extra lines appear under the index without a number of their own.
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }

        // Output spec
        prompt.append("\n### Output Example:\n");
        prompt.append("{\n");
        // The example keys use objectives.size() as the total but fixed example titles, so the
        // model sees the key format rather than the real objective names.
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
        // Builds a prompt to refine one objective: role, the full business-context section,
        // numbered instructions asking for a single-key JSON object, then the current title and
        // its indexed features. The context section is always appended, so businessContext must be
        // non-null; an empty map still adds the header rules.
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that refines objective names to ensure they are clear, ");
        prompt.append("concise, and aligned with the associated features.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        // The trimmed section is followed by one newline here and another at the start of the
        // instructions heading, which leaves exactly one blank line between them.
        prompt.append(businessContextSection).append("\n");

        prompt.append("\n### Instructions:\n");
        prompt.append("1. Review the given objective and its associated features.\n");
        prompt.append("2. Rewrite the objective name in a **professional, and meaningful** way.\n");
        prompt.append("3. The new objective name must reflect the **shared intent or theme** of the associated features.\n");
        prompt.append("4. Do not include unnecessary words like \"miscellaneous\" unless absolutely required.\n");
        prompt.append("5. Return only a valid JSON dictionary in this exact format:\n");
        // The expected answer key is Objective, the same single key used by the tone, grammar and
        // custom title-only builders below, so all four edits share one JSON shape.
        prompt.append("   {\"Objective\": \"New Objective Name\"}\n");
        prompt.append("6. Just return valid JSON dictionary nothing else.\n\n");

        // Current objective
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Associated features with index
        prompt.append("### Associated Features (indexed list):\n");
        // Features are indexed from 0 as in the generation prompts, but here they serve as context
        // only; no indexes are asked for in the answer.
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
        // Unlike the rewrite builder, this one presents the business-context section as the rules
        // originally used for generation and wraps it between '--- and ---' markers, so the rules
        // form a marked block that the instructions say must be preserved.
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that refines the tone of objective names ");
        prompt.append("without changing their core meaning.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        prompt.append("These rules were used to generate the objectives. ");
        prompt.append("Tone changes must respect and preserve all of them without exception.\n");
        // The markers sit directly against the trimmed section with no newline, so the header text
        // starts right after the opening marker and the last bullet ends right before the closing
        // one.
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
        // Features come after the current objective, and instruction 4 limits them to supporting
        // context.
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
        // Takes only the objective title; no business context and no features are included, so
        // nothing but the title reaches the model for correction.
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
        // Combines the delimited business-context block, the current title, the indexed features
        // and the user's instruction last. All text arguments are appended as given, so a null
        // objective or instruction appears as the text null, as StringBuilder.append does for a
        // null String.
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an assistant that updates objective names according to specific user instructions.\n\n");

        // append business context section
        String businessContextSection = buildContextSection(businessContext);
        prompt.append("These rules were used to generate the objectives, and any updates made to an objective's name ");
        prompt.append("based on user instructions must fully respect and preserve all of them without exception.\n");
        // As in the tone builder, the context section is wrapped between '--- and ---' markers
        // placed directly against its text.
        prompt.append("'---").append(businessContextSection).append("---'\n\n");

        prompt.append("### Instructions:\n");
        prompt.append("1. Carefully read the user instruction.\n");
        prompt.append("2. Modify the given objective name strictly following the instruction.\n");
        prompt.append("3. Use the associated features only as supporting context if needed.\n");
        prompt.append("4. Do not add anything beyond the instruction.\n");
        // This rule sets precedence: where the user instruction and a business-context rule
        // disagree, the instruction wins.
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
        // Same JSON-only preface as the generation prompts, then the business context, task,
        // current title, optional features, the instruction marked highest priority, and separate
        // requirement lists for title and description. The answer has two keys, Objective and
        // Description.
        StringBuilder prompt = new StringBuilder();

        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");

        prompt.append("You are a Product Owner updating a PI Objective according to specific user instructions.\n\n");

        // The context section is appended without a check, so a null businessContext raises
        // NullPointerException inside buildContextSection; among the with-description builders,
        // only the grammar variant tests the map first.
        String businessContextSection = buildContextSection(businessContext);
        prompt.append(businessContextSection).append("\n\n");

        prompt.append("### Task:\n");
        prompt.append("Modify the objective title based strictly on the user's instruction below.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");

        prompt.append("### Current Objective:\n").append(objective).append("\n\n");

        // Add features if present
        if (features != null && !features.isEmpty()) {
            // Unlike the title-only builders, features may be null or empty here; the whole 'for
            // context' block, including its trailing blank line, is then left out.
            prompt.append("### Associated Features (for context):\n");
            for (int i = 0; i < features.size(); i++) {
                prompt.append(i).append(": ").append(features.get(i)).append("\n");
            }
            prompt.append("\n");
        }

        // The instruction follows the objective and features, so it is the last input before the
        // requirement lists that refer back to it.
        prompt.append("### User Instruction (HIGHEST PRIORITY):\n");
        prompt.append(userInstruction).append("\n\n");

        prompt.append("### Title Requirements:\n");
        prompt.append("- Follow the user instruction strictly\n");
        // Titles are asked to be 8–15 words here, longer than the 6–12 words required by the
        // generation prompts.
        prompt.append("- 8-15 words that capture the strategic intent\n");
        prompt.append("- Focus on business outcome, not feature delivery\n");
        prompt.append("- Do NOT list feature names\n");
        prompt.append("- Do NOT invent metrics or percentages\n");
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
        // This two-key object replaces the single-key shape of the title-only builders; both keys
        // appear in every with-description variant.
        prompt.append("  \"Objective\": \"Modified objective title based on user instruction\",\n");
        prompt.append("  \"Description\": \"Complete 3-5 sentence description here\"\n");
        prompt.append("}\n");

        return prompt.toString();
    }

    /**
     * Build prompt for objective rewrite WITH description generation
     */
    public String buildObjectiveRewriteWithDescriptionPrompt(String objective, 
                                                              List<String> features,
                                                              Map<String, Object> businessContext) {
        
        // Same layout as the custom-with-description variant minus the user instruction, with a
        // title requirement for professional language in place of the instruction-priority rule.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("You are a Product Owner refining a PI Objective for clarity and alignment.\n\n");
        
        // As in the custom variant, the context section is always built and appended, so
        // businessContext must be non-null.
        String businessContextSection = buildContextSection(businessContext);
        prompt.append(businessContextSection).append("\n\n");
        
        prompt.append("### Task:\n");
        prompt.append("Rewrite the objective title for clarity and professional tone.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");
        
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");
        
        // Features are optional; a null or empty list leaves out the block entirely.
        if (features != null && !features.isEmpty()) {
            prompt.append("### Associated Features (for context):\n");
            for (int i = 0; i < features.size(); i++) {
                prompt.append(i).append(": ").append(features.get(i)).append("\n");
            }
            prompt.append("\n");
        }
        
        prompt.append("### Title Requirements:\n");
        prompt.append("- 8-15 words that capture the strategic intent\n");
        prompt.append("- Focus on business outcome, not feature delivery\n");
        prompt.append("- Do NOT list feature names\n");
        prompt.append("- Do NOT invent metrics or percentages\n");
        prompt.append("- Professional, business-oriented language\n\n");
        
        // The four-part VALUE, OUTCOME, APPROACH, SUCCESS outline is repeated verbatim in each
        // with-description builder, so a wording change here must be copied to the others to keep
        // them in step.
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
        prompt.append("  \"Objective\": \"Refined objective title here\",\n");
        prompt.append("  \"Description\": \"Complete 3-5 sentence description here\"\n");
        prompt.append("}\n");
        
        return prompt.toString();
    }

    /**
     * Build prompt for objective tone WITH description generation
     */
    public String buildObjectiveToneWithDescriptionPrompt(String objective, 
                                                           List<String> features,
                                                           Map<String, Object> businessContext) {
        
        // Same layout as the rewrite-with-description variant, with an extra task line forbidding
        // new themes and title requirements that stress keeping the original meaning.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("You are a Product Owner refining a PI Objective's tone while preserving its meaning.\n\n");
        
        String businessContextSection = buildContextSection(businessContext);
        prompt.append(businessContextSection).append("\n\n");
        
        prompt.append("### Task:\n");
        prompt.append("Adjust the objective title's tone to be more professional and business-oriented.\n");
        prompt.append("Preserve the original intent and meaning — do NOT introduce new themes.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");
        
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");
        
        // A null or empty feature list leaves out the context block, so the title requirements
        // follow the current objective directly.
        if (features != null && !features.isEmpty()) {
            prompt.append("### Associated Features (for context):\n");
            for (int i = 0; i < features.size(); i++) {
                prompt.append(i).append(": ").append(features.get(i)).append("\n");
            }
            prompt.append("\n");
        }
        
        prompt.append("### Title Requirements:\n");
        prompt.append("- 8-15 words with professional, business-oriented tone\n");
        prompt.append("- Preserve original meaning and intent\n");
        prompt.append("- Do NOT list feature names\n");
        prompt.append("- Do NOT invent metrics or percentages\n");
        prompt.append("- Focus on business outcomes\n\n");
        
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
        prompt.append("  \"Objective\": \"Tone-adjusted objective title here\",\n");
        prompt.append("  \"Description\": \"Complete 3-5 sentence description here\"\n");
        prompt.append("}\n");
        
        return prompt.toString();
    }

    /**
     * Build prompt for objective grammar WITH description generation
     */
    public String buildObjectiveGrammarWithDescriptionPrompt(String objective, 
                                                              List<String> features,
                                                              Map<String, Object> businessContext) {
        
        // Unlike the title-only grammar builder, this one accepts features and business context
        // and asks for a new description alongside the corrected title.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("You are a Product Owner correcting grammar and spelling in a PI Objective.\n\n");
        
        // The only builder that tests businessContext before calling buildContextSection: a null
        // or empty map skips the section, so null is accepted here, and an empty map adds no
        // header block at all.
        if (businessContext != null && !businessContext.isEmpty()) {
            String businessContextSection = buildContextSection(businessContext);
            prompt.append(businessContextSection).append("\n\n");
        }
        
        prompt.append("### Task:\n");
        prompt.append("Fix grammar, spelling, and readability issues in the objective title.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");
        
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");
        
        if (features != null && !features.isEmpty()) {
            prompt.append("### Associated Features (for context):\n");
            for (int i = 0; i < features.size(); i++) {
                prompt.append(i).append(": ").append(features.get(i)).append("\n");
            }
            prompt.append("\n");
        }
        
        prompt.append("### Title Requirements:\n");
        // The title rules restrict changes to grammar, spelling and punctuation, while the
        // description is written from scratch using the outline below.
        prompt.append("- Fix ONLY grammar, spelling, punctuation\n");
        prompt.append("- Do NOT change meaning or scope\n");
        prompt.append("- 8-15 words\n");
        prompt.append("- Do NOT list feature names\n");
        prompt.append("- Do NOT invent metrics or percentages\n\n");
        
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
        prompt.append("  \"Objective\": \"Grammar-corrected objective title here\",\n");
        prompt.append("  \"Description\": \"Complete 3-5 sentence description here\"\n");
        prompt.append("}\n");
        
        return prompt.toString();
    }

    /**
     * Build prompt for generating descriptions for multiple objectives
     */
    public String buildObjectivesDescriptionPrompt(Map<String, List<String>> objectivesDict,
                                                   Map<String, Object> businessContext,
                                                   String userContext) {
        
        // Covers many objectives in one prompt: the objective-to-features map is serialized as
        // JSON input, followed by business context, fixed weighted emphasis text, user notes,
        // description rules and an output contract whose keys must be the exact input titles.
        // businessContext must be non-null.
        StringBuilder prompt = new StringBuilder();

        // Default emphasis labels
        String emphasisTextStr = "- Core Emphasis (Weight: 0.7): Focus on [Purpose, Value, Impact, Outcome]\n"
                +"- Execution Emphasis (Weight: 0.5): Focus on [Timeliness, Urgency, Feasibility, Dependencies]\n"
                +"- Strategic Emphasis (Weight: 0.3): Focus on [Alignment, Innovation, Scalability, Risk Mitigation]";

        // Build business context string from map
        String businessContextStr = buildContextSection(businessContext);

        // Default user notes
        String userContextStr = (userContext != null && !userContext.isEmpty()) ? userContext : "None provided.";
        
        prompt.append("# ROLE\n");
        prompt.append("You are an expert Business Strategist and Technical Writer. Your task is to generate fully descriptive, ");
        prompt.append("professional descriptions for a list of defined objectives.\n\n");
        
        prompt.append("# INPUT DATA\n");
        prompt.append("You will base your descriptions strictly on the following input mapping of Objectives to their underlying Features:\n");
        
        // A new ObjectMapper is created per call. A map of string keys to string lists becomes
        // compact JSON such as {"1/2: Title":["Feature A","Feature B"]}.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            prompt.append(objectMapper.writeValueAsString(objectivesDict)).append("\n\n");
        } catch (Exception e) {
            // If Jackson throws, the map's toString form is used instead, for example {1/2:
            // Title=[Feature A]}, so the prompt is still produced but this input section is no
            // longer JSON.
            prompt.append(objectivesDict.toString()).append("\n\n");
        }
        
        prompt.append("# CONTEXTUAL CONSTRAINTS\n");
        prompt.append("Apply the following constraints to the tone, style, and content of the descriptions.\n\n");
        
        prompt.append("## Business Context\n");
        // The business context is always placed under its own heading, even when the map is empty
        // and only the header rules remain.
        prompt.append(businessContextStr).append("\n\n");
        
        prompt.append("## Emphasis Guidelines\n");
        prompt.append("Prioritize these areas according to their weights in your descriptions:\n");
        // The emphasis text is a fixed string with weights 0.7, 0.5 and 0.3; it does not vary with
        // any argument, so every description prompt carries the same priorities.
        prompt.append(emphasisTextStr).append("\n\n");
        
        prompt.append("## User Notes\n");
        // userContextStr falls back to 'None provided.' when userContext is null or empty, so the
        // User Notes heading is always followed by text.
        prompt.append(userContextStr).append("\n\n");
        
        prompt.append("### Description Requirements:\n");
        prompt.append("Use the following structure to create a comprehensive, professional description:\n");
        prompt.append("1. VALUE: State the clear business problem or opportunity being addressed.\n");
        prompt.append("2. OUTCOME: Describe the verifiable business or technical result expected.\n");
        prompt.append("3. APPROACH: Detail the high-level implementation path (referencing specific features provided).\n");
        prompt.append("4. SUCCESS: List explicit completion criteria using a bulleted list.\n\n");
        
        prompt.append("### Strict Data Integrity & Style:\n");
        prompt.append("- ONLY use facts, numbers, and metrics explicitly provided in the input features.\n");
        prompt.append("- DO NOT invent or hallucinate percentages, timeframes, or performance targets.\n");
        prompt.append("- If a specific metric is missing, describe the target qualitatively based on the feature intent (e.g., 'Optimize system performance' instead of 'Improve by [X]%').\n");
        prompt.append("- Focus on 'What' is being achieved and 'How' success is measured, rather than 'By How Much' if that data isn't in the input.\n");
        prompt.append("- Use active voice. Do NOT start with '[Company] will' or 'This objective aims to'.\n");
        prompt.append("- FORMATTING: Use ALL CAPS for the section headers (VALUE:, OUTCOME:, etc.) to ensure clear visual hierarchy in the rich text display.\n");
        prompt.append("- Use a double newline (empty line) between each numbered section for readability.\n");
        prompt.append("- Be as detailed as the provided input allows without adding 'fluff'.\n\n");
        
        prompt.append("# STRICT OUTPUT FORMAT REQUIREMENTS\n");
        prompt.append("The user requires a machine-readable response.\n");
        prompt.append("1.  **Return ONLY raw JSON.**\n");
        prompt.append("2.  Do NOT wrap the output in markdown code blocks (e.g., do NOT use ```json ... ```).\n");
        prompt.append("3.  The output must be a valid JSON dictionary.\n");
        // Rule 4 requires the output keys to equal the serialized map keys exactly, so whatever
        // titles are passed in are the keys expected back.
        prompt.append("4.  The keys of the JSON dictionary must be the exact objective titles provided in the INPUT DATA.\n");
        prompt.append("5.  The values must be the newly generated description strings.\n\n");
        
        prompt.append("## Expected JSON Schema Example\n");
        prompt.append("{\n");
        prompt.append("    \"Objective Title 1\": \"The generated professional description string goes here...\",\n");
        prompt.append("    \"Objective Title 2\": \"Another generated description string goes here...\"\n");
        prompt.append("}\n\n");
        // The prompt ends with this cue and no trailing newline.
        prompt.append("Start JSON Output:");

        return prompt.toString();
    }

    /**
     * Reads a scalar parameter: a missing key or null value gives null, and any other value gives
     * its toString, so an Integer 3 becomes "3" and a Boolean becomes true or false. The map
     * itself must be non-null.
     */
    private String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Build prompt for objective generation WITH description
     */
    public String buildObjectiveGenerationWithDescriptionPrompt(List<String> features,
                                                                 int numObjectives,
                                                                 String context,
                                                                 Map<String, Object> businessContext) {
        // Asks for both the feature-index mapping and one description per objective in a single
        // JSON object with two sub-objects, objectives and descriptions, keyed by the same
        // prefixed titles. The layout follows buildObjectiveGenerationPrompt, with a reasoning
        // guide and description requirements added.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("# ROLE\nYou are a Product Owner creating PI Objectives.\n\n");
        
        String businessContextSection = buildContextSection(businessContext);
        // businessContext must be non-null, as buildContextSection reads it directly.
        if (businessContextSection != null && !businessContextSection.isEmpty()) {
            prompt.append(businessContextSection).append("\n\n");
        }
        
        if (context != null && !context.isEmpty()) {
            prompt.append("# USER GUIDANCE\n").append(context).append("\n\n");
        }
        
        // The role and task headings are written inside the same append calls as their text.
        prompt.append("# TASK\nGenerate exactly ").append(numObjectives)
              .append(" PI Objectives from the indexed features below.\n\n");
        
        // Add step-by-step reasoning guide
        prompt.append("For each objective, follow this mental process (do not output this thinking):\n");
        // The numbered steps are introduced as a process the model should not print, in line with
        // the JSON-only preface.
        prompt.append("1. Look at the grouped features and ask: What business problem do they collectively solve?\n");
        prompt.append("2. Ask: What strategic capability or outcome do they enable?\n");
        prompt.append("3. Write a title that captures ONLY that business outcome/capability\n");
        prompt.append("4. In the description, explain the problem, outcome, approach (mentioning features), and success criteria\n\n");
        
        // Add description format guidance
        prompt.append("# DESCRIPTION REQUIREMENTS\n");
        // Descriptions may run 3–6 sentences here, one more than the 3–5 used by the
        // single-objective edit builders.
        prompt.append("Each description must be 3-6 sentences following this order:\n");
        prompt.append("1. VALUE: The business problem solved.\n");
        prompt.append("2. OUTCOME: What will be achieved (observable/verifiable).\n");
        prompt.append("3. APPROACH: High-level summary of how.\n");
        prompt.append("4. SUCCESS: Clear completion criteria.\n");
        prompt.append("Write in active voice. Do NOT start with '[Company] will' or 'This objective aims to'.\n");
        prompt.append("CRITICAL: Do NOT invent metrics, percentages, or numbers not mentioned in the input features.\n\n");
        
        prompt.append("# OBJECTIVE TITLE GUIDELINES\n");
        prompt.append("Before writing each title, ask: WHY are we building these features? What business problem do they solve?\n\n");
        prompt.append("BAD TITLE (lists features): 'Deliver Integration v2.3, product updates, and V7.8 rollout'\n");
        prompt.append("BAD TITLE (uses 'via/with/through' + features): 'Modernize CRM via Integration v2.3 and product updates'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Modernize CRM platform capabilities'\n");
        prompt.append("GOOD TITLE (pure business outcome): 'Enhance data availability for real-time decision making'\n\n");
        
        prompt.append("# CONSTRAINTS\n");
        prompt.append("1. CRITICAL: Do NOT use feature names anywhere in objective titles\n");
        prompt.append("2. FORBIDDEN PATTERNS in titles: 'via X', 'with X', 'through X', 'by implementing X'\n");
        prompt.append("3. Titles must describe ONLY the business outcome/strategic intent, not HOW we achieve it\n");
        prompt.append("4. Do NOT invent metrics, percentages, or performance targets\n");
        // The index range again comes from features.size() - 1, so ten features give 0-9.
        prompt.append("5. Every feature index (0-").append(features.size()-1).append(") must be mapped at least once\n");
        prompt.append("6. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("7. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("8. Return ONLY raw JSON - NO explanations, NO reasoning, NO thinking process\n\n");
        
        // Complete example showing the expected detail level
        prompt.append("# REQUIRED OUTPUT FORMAT\n");
        // The example always contains two objectives whatever numObjectives is; the lines before
        // and after it restate the requested count.
        prompt.append("Below is an example with 2 objectives. YOU MUST GENERATE ").append(numObjectives).append(" OBJECTIVES.\n");
        prompt.append("Do NOT copy this example - generate ").append(numObjectives).append(" unique objectives with real content.\n\n");
        prompt.append("{\n");
        // Titles here sit one level deeper, under objectives, and the same titles repeat as keys
        // under descriptions; the final requirements below ask that both key sets match.
        prompt.append("  \"objectives\": {\n");
        prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": [0, 2, 5],\n");
        prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": [1, 3, 4]\n");
        prompt.append("  },\n");
        prompt.append("  \"descriptions\": {\n");
        prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": \"Current reporting pipelines suffer from delayed data availability that hinders timely decision-making. Implementing lightweight integration, scheduled synchronization, and nightly data warehouse replication will provide analysts with near-real-time information. These improvements eliminate manual data refresh processes and reduce dependency on batch processing windows. Success is verified when reporting latency drops below acceptable thresholds and synchronization jobs complete without errors.\",\n");
        prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": \"Legacy CRM systems create friction in customer data management and limit access to modern features. Upgrading to the latest platform version with comprehensive product updates will enable seamless customer migration and unlock advanced capabilities. The modernization effort ensures business continuity while providing teams with improved tools for customer engagement. Success is achieved when migration completes with minimal user disruption and all new platform capabilities are accessible to end users.\"\n");
        prompt.append("  }\n");
        prompt.append("}\n");
        prompt.append("CRITICAL: This example has 2 objectives. Your response MUST have ").append(numObjectives).append(" objectives with complete real content.\n\n");
        
        // Check whether any feature carries a description
        boolean hasDescs = features.stream().anyMatch(f -> f.contains("\nDescription: "));

        // Same detection as the title-only builder: any feature containing a newline followed by
        // 'Description: ' adds a sentence, here also asking for richer objective descriptions.
        prompt.append("# INPUT FEATURES (indexed)\n");
        if (hasDescs) {
            prompt.append("Some features include a Description from the ALM tool. Use both the title and description to deeply understand the business intent, then group features into meaningful objectives and write richer objective descriptions.\n\n");
        }
        // Features are numbered from zero in list order, matching the index arrays under
        // objectives.
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }
        
        prompt.append("\n# CRITICAL - FINAL REQUIREMENTS\n");
        prompt.append("Generate COMPLETE, REAL JSON with:\n");
        prompt.append("- Exactly ").append(numObjectives).append(" unique objectives\n");
        prompt.append("- Full, detailed descriptions (3-6 complete sentences each)\n");
        prompt.append("- Real feature index numbers (0-").append(features.size()-1).append(")\n");
        prompt.append("- Every objective must have matching entries in both 'objectives' and 'descriptions'\n");
        // The closing line describes the two nested closing braces that end this answer shape.
        prompt.append("- Close all braces properly - final structure ends with } }\n");
        prompt.append("\nOutput only the JSON object. Begin now:\n");
        
        return prompt.toString();
    }

        /**
         * Build an enhanced objective generation with description prompt WITHOUT features.
         * Used when no features are available - generates only objectives and descriptions with empty feature arrays.
         */
        public String buildObjectiveGenerationWithDescriptionPromptNoFeatures(
                String guidance,
                int numObjectives,
                Map<String, Object> businessContext) {

                // No-features form of the combined prompt: same preface, context and guidance
                // handling, but the task is driven by guidance alone, feature-related constraints
                // are dropped, and the example and final rules use empty arrays under objectives.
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
                if (businessContextSection != null && !businessContextSection.isEmpty()) {
                        // businessContext must be non-null; the section is built before this check
                        // runs.
                        prompt.append(businessContextSection).append("\n\n");
                }

                // Add user guidance
                if (guidance != null && !guidance.isEmpty()) {
                        prompt.append("# USER GUIDANCE\n");
                        prompt.append(guidance).append("\n\n");
                }

                // Task specification - objectives only, no features
                prompt.append("# TASK\n");
                // For numObjectives = 3 this reads 'Generate exactly 3 PI Objectives based on the
                // guidance...'.
                prompt.append(
                        "Generate exactly ").append(numObjectives)
                        .append(" PI Objectives based on the guidance and business context provided above.\n\n");

                prompt.append("For each objective:\n");
                prompt.append(
                        "1. Create a strategic, outcome-focused title that aligns with the guidance\n");
                prompt.append(
                        "2. Write a comprehensive description explaining the business value and measurable outcomes\n");
                // Only this variant asks for objectives achievable within one PI; the
                // feature-based variant has no such line.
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
                prompt.append("3. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
                prompt.append("4. Objective titles should be 6-12 words, pure business outcomes\n");
                prompt.append("5. Return ONLY raw JSON - NO explanations, NO reasoning\n\n");

                // Output format with a two-objective example
                prompt.append("# REQUIRED OUTPUT FORMAT\n");
                prompt.append("Below is an example with 2 objectives. YOU MUST GENERATE ").append(numObjectives).append(" OBJECTIVES.\n");
                prompt.append("Do NOT copy this example - generate ").append(numObjectives).append(" unique objectives with real content.\n");
                // Empty feature arrays are announced before the example, so the [] in the two
                // sample entries is presented as the required form.
                prompt.append("Feature arrays will be empty [] since no features were provided.\n\n");
                prompt.append("{\n");
                prompt.append("  \"objectives\": {\n");
                prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": [],\n");
                prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": []\n");
                prompt.append("  },\n");
                prompt.append("  \"descriptions\": {\n");
                prompt.append("    \"1/").append(numObjectives).append(": Enhance data visibility for decision making\": \"Current reporting pipelines suffer from delayed data availability that hinders timely decision-making. Modern infrastructure will provide analysts with near-real-time information for data-driven strategies. These improvements eliminate manual processes and enable faster insights. Success is verified when reporting latency drops below acceptable thresholds and teams have confidence in data accuracy.\",\n");
                prompt.append("    \"2/").append(numObjectives).append(": Modernize customer relationship management\": \"Legacy CRM systems create friction in customer data management and limit access to modern features. Platform modernization will enable seamless customer interactions and unlock advanced capabilities. The modernization effort ensures business continuity while providing teams with improved tools for customer engagement. Success is achieved when migration completes with minimal user disruption.\"\n");
                prompt.append("  }\n");
                prompt.append("}\n");
                prompt.append("CRITICAL: This example has 2 objectives. Your response MUST have ").append(numObjectives).append(" objectives with complete real content.\n\n");

                prompt.append("# CRITICAL - FINAL REQUIREMENTS\n");
                prompt.append("Generate COMPLETE, REAL JSON with:\n");
                prompt.append("- Exactly ").append(numObjectives).append(" unique objectives\n");
                prompt.append("- Full, detailed descriptions (3-6 complete sentences each)\n");
                // The final requirements repeat the empty-array rule next to the matching-keys
                // rule shared with the feature-based variant.
                prompt.append("- Empty arrays [] for feature indexes (since no features provided)\n");
                prompt.append("- Every objective must have matching entries in both 'objectives' and 'descriptions'\n");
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

                // Builds either a first-time or a refinement prompt for one risk entry. Refinement
                // is chosen when any previous field is non-empty; the previous content then comes
                // first and the task block lists keep-or-change rules, otherwise only a short
                // generation task appears. Probability and impact options, each with an assessment
                // guide, are printed only for non-empty lists, and the answer has five keys:
                // riskTitle, riskDesc, mitigationActions, probability and impact.
                StringBuilder prompt = new StringBuilder();

                // System role
                prompt.append(
                                "You are a risk management expert helping to create comprehensive risk documentation.\n\n");

                // Check if this is regeneration mode
                boolean isRegeneration = (previousRiskTitle != null && !previousRiskTitle.isEmpty()) ||
                                (previousRiskDesc != null && !previousRiskDesc.isEmpty()) ||
                                (previousMitigationActions != null && !previousMitigationActions.isEmpty());

                // Any one non-empty previous field is enough for refinement mode; with only
                // previousMitigationActions set, the previous-content block holds just that entry
                // and the task switches to the preserve rules.
                if (isRegeneration) {
                        // REGENERATION MODE: Include previous content and refine it
                        prompt.append("PREVIOUSLY GENERATED CONTENT:\n");
                        // Each previous field is printed only when non-empty, so the block lists
                        // exactly the fields that have content.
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
                // userPrompt is printed in both modes without a null check; a null value appears
                // as the text null.
                prompt.append(userPrompt).append("\n\n");

                // Available probability options
                if (probabilityOptions != null && !probabilityOptions.isEmpty()) {
                        // Options are listed one per dash line in the order given, and the output
                        // requirements later ask the model to copy one of these exact strings.
                        prompt.append("AVAILABLE PROBABILITY OPTIONS:\n");
                        prompt.append("(You MUST select ONE from this list - analyze the scenario carefully)\n");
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
                        // Impact options follow the same pattern as probability. The two lists are
                        // independent, so a call may carry one, both or neither.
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
                        // The refinement rules depend on the previous-content block above, which
                        // is printed only in this mode.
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
                        // First-time mode gets a one-sentence task; all output requirements below
                        // are shared by both modes.
                        prompt.append("TASK:\n");
                        prompt.append("Generate a comprehensive risk entry based on the user's context.\n\n");
                }

                // Output requirements
                prompt.append("OUTPUT REQUIREMENTS:\n");
                prompt.append(
                                "1. Risk Title (8-15 words): A clear, concise title that captures the essence of the risk\n");
                prompt.append("2. Risk Description (3-5 sentences): Detailed explanation with proper formatting:\n");
                // The backslashes are escaped in the Java source, so the prompt shows a literal
                // backslash followed by n rather than a line break; this describes how breaks must
                // be written inside JSON string values.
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
                // These five keys make up the whole answer shape; the sample values for riskDesc
                // and mitigationActions show the escaped break sequences described above.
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
                // Two contrasting scenarios, one pointing to high ratings and one to low,
                // calibrate the probability and impact guides printed earlier.
                prompt.append(
                                "Scenario: \"Team has zero availability for critical testing phase with fixed regulatory deadline\"\n");
                prompt.append("\u2192 Probability: HIGH or Very High (resource gap is current, deadline is fixed)\n");
                prompt.append("\u2192 Impact: HIGH or Critical (regulatory compliance + deadline = severe consequences)\n\n");

                prompt.append("Scenario: \"Potential server slowdown during low-traffic periods\"\n");
                prompt.append("\u2192 Probability: LOW or Medium (theoretical, no current evidence)\n");
                prompt.append("\u2192 Impact: LOW or Minor (low-traffic = minimal business impact)\n\n");

                // Critical prevention rules
                prompt.append("ABSOLUTELY FORBIDDEN:\n");
                // These forbidden items restate the JSON-only rule at the end of the prompt, just
                // before the final cue.
                prompt.append("- NO reasoning tags (<reasoning>, <thinking>, etc.)\n");
                prompt.append("- NO XML tags\n");
                prompt.append("- NO explanations outside the JSON\n");
                prompt.append("- NO HTML or markdown\n");
                prompt.append("- Start immediately with { and end with }\n\n");

                prompt.append("Now analyze the USER CONTEXT above and generate appropriate probability/impact selections:\n");

                return prompt.toString();
        }

	/**
	 * Build RISK ANALYSIS prompt with COMPLETE data for AI summarization
	 */
	public String buildRiskAnalysisPrompt(Map<String, Object> riskData) {
		// Builds a progress-report prompt from a loosely typed risk map. Each section appears only
		// when its key is present, and casts fix the expected types: displayId, riskDesc,
		// mitigationActions and comment text must be Strings; raisedOn, resolutionDate and
		// createdOn must be Long epoch milliseconds; counts must be Numbers; nested records must
		// be maps or lists of maps. A value of another type raises ClassCastException. riskData
		// must be non-null.
		StringBuilder prompt = new StringBuilder();

		// ==================== SYSTEM INSTRUCTIONS ====================
		prompt.append(
				"You are a risk progress reviewer. Your job is simple: look at the risk data and tell the user how this risk is doing overall.\n");
		prompt.append(
				"Compare dates, status, mitigation, linked items, and activity to give a clear picture of progress.\n");
		prompt.append("Write in plain, straightforward language. No jargon. No fluff.\n");
		prompt.append("RULE: NEVER output database IDs, object IDs, email addresses, or technical identifiers.\n\n");

		// ==================== RISK CONTEXT ====================
		prompt.append("=== RISK OVERVIEW ===\n");
		// A missing or null riskTitle prints Untitled Risk; any other value is printed through its
		// toString.
		prompt.append("Risk Title: ")
				.append(riskData.get("riskTitle") != null ? riskData.get("riskTitle") : "Untitled Risk").append("\n");

		// Add risk ID if available
		String riskId = "Unknown";
		// displayId is cast to String, so a numeric id stored in the map raises
		// ClassCastException; a missing id leaves the placeholder Unknown.
		if (riskData.get("displayId") != null) {
			riskId = (String) riskData.get("displayId");
		}
		prompt.append("Risk#: ").append(riskId).append("\n\n");

		// Extract description
		if (riskData.get("riskDesc") != null) {
			// Description HTML is flattened before printing: tags are removed and
			// non-breaking-space entities become spaces, so '<p>Login&nbsp;fails</p>' becomes
			// 'Login fails'.
			String desc = stripHTML((String) riskData.get("riskDesc"));
			prompt.append("Description:\n").append(desc).append("\n\n");
		}

		// ==================== RISK ASSESSMENT ====================
		prompt.append("=== CURRENT ASSESSMENT ===\n");

		// Probability extraction
		if (riskData.get("probability") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> prob = (Map<String, Object>) riskData.get("probability");
			// The map must also carry a title; without one no Probability line is printed, even if
			// value is present.
			if (prob != null && prob.get("title") != null) {
				prompt.append("Probability: ").append(prob.get("title"));
				// The optional value is shown in parentheses after the title, so title High with
				// value 4 prints 'Probability: High (4)'.
				if (prob.get("value") != null) {
					prompt.append(" (").append(prob.get("value")).append(")");
				}
				prompt.append("\n");
			}
		}

		// Impact extraction
		if (riskData.get("impact") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> impact = (Map<String, Object>) riskData.get("impact");
			// Impact uses the same title-then-optional-value pattern, for example 'Impact: Major
			// (3)'; without a title nothing is printed.
			if (impact != null && impact.get("title") != null) {
				prompt.append("Impact: ").append(impact.get("title"));
				if (impact.get("value") != null) {
					prompt.append(" (").append(impact.get("value")).append(")");
				}
				prompt.append("\n");
			}
		}

		// Add status information with category
		if (riskData.get("status") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> status = (Map<String, Object>) riskData.get("status");
			if (status != null && status.get("title") != null) {
				prompt.append("Status: ").append(status.get("title"));
				if (status.get("category") != null) {
					prompt.append(" (").append(status.get("category")).append(")");
				}
				prompt.append("\n");
			}
		}
		prompt.append("\n");

		// Add timeline information
		prompt.append("=== TIMELINE ===\n");
		// The TIMELINE heading is printed even when both dates are absent, leaving an empty
		// section. raisedOn must be stored as a Long, since an Integer value fails the cast.
		if (riskData.get("raisedOn") != null) {
			prompt.append("Raised On: ").append(formatDate((Long) riskData.get("raisedOn"))).append("\n");
		}
		// resolutionDate follows the same Long rule and is labelled Target Resolution.
		if (riskData.get("resolutionDate") != null) {
			prompt.append("Target Resolution: ").append(formatDate((Long) riskData.get("resolutionDate"))).append("\n");
		}
		prompt.append("\n");

		// ==================== RESPONSIBILITY ====================
		if (riskData.get("responsible") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> resp = (Map<String, Object>) riskData.get("responsible");
			// A responsible map without fullName still prints the section with Unknown, so only an
			// absent responsible key leaves it out.
			if (resp != null) {
				prompt.append("=== RESPONSIBILITY ===\n");
				prompt.append("Responsible: ");
				if (resp.get("fullName") != null) {
					prompt.append(resp.get("fullName"));
				} else {
					prompt.append("Unknown");
				}
				prompt.append("\n\n");
			}
		}

		// ==================== MITIGATION PLAN ====================
		if (riskData.get("mitigationActions") != null) {
			// Mitigation actions are flattened by stripHTML the same way as the description.
			String actions = stripHTML((String) riskData.get("mitigationActions"));
			prompt.append("=== MITIGATION ACTIONS ===\n").append(actions).append("\n\n");
		}

		// ==================== LINKED WORK ITEMS (WITH FULL CONTEXT) ====================
		if (riskData.get("linkedItemsCount") != null && ((Number) riskData.get("linkedItemsCount")).intValue() > 0) {
			// The section appears only when linkedItemsCount is a Number above zero. The count
			// itself is not printed and is not compared with the list length.
			prompt.append("=== LINKED WORK ITEMS (Features/Stories at Risk) ===\n");

			// Use the enriched context if available
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> linkedItemsContext = (List<Map<String, Object>>) riskData
					.get("linkedItemsContext");

			// The enriched list takes precedence; when it is null or empty, the else branch falls
			// back to the plain linkedItems list.
			if (linkedItemsContext != null && !linkedItemsContext.isEmpty()) {
				// Calculate summary metrics
				int totalStoryPoints = 0;
				// The three totals are built up in the loop below and reported in the impact
				// summary after it.
				int inProgressCount = 0;
				int inCurrentSprintCount = 0;

				for (Map<String, Object> itemContext : linkedItemsContext) {
					// Null entries are skipped and count toward no total.
					if (itemContext == null)
						continue;

					String title = (String) itemContext.get("title");
					String type = (String) itemContext.get("type");
					// storyPoints is read as a Number, so integer and decimal values both pass the
					// cast; title and type must be Strings, status a map and isInCurrentSprint a
					// Boolean.
					Number storyPoints = (Number) itemContext.get("storyPoints");
					Boolean isInCurrentSprint = (Boolean) itemContext.get("isInCurrentSprint");

					@SuppressWarnings("unchecked")
					Map<String, Object> status = (Map<String, Object>) itemContext.get("status");
					// A missing status map gives Unknown for both title and category; a map
					// without a category gives null, which matches none of the three category
					// checks below.
					String statusTitle = status != null ? (String) status.get("title") : "Unknown";
					String statusCategory = status != null ? (String) status.get("category") : "Unknown";

					prompt.append("- ").append(title != null ? title : "Untitled").append(" [")
							.append(type != null ? type : "Unknown").append("]");

					// Add story points if available
					if (storyPoints != null && storyPoints.doubleValue() > 0) {
						// Points are printed at full value but added to the total with intValue,
						// which truncates: an item of 2.5 points prints '2.5 pts' and adds 2. Zero
						// or negative points are neither printed nor added.
						prompt.append(" - ").append(storyPoints).append(" pts");
						totalStoryPoints += storyPoints.intValue();
					}

					prompt.append(" - ").append(statusTitle);

					// Highlight in-progress items
					if ("InProgress".equals(statusCategory)) {
						prompt.append(" (IN PROGRESS)");
						inProgressCount++;
					} else if ("ToDo".equals(statusCategory)) {
						prompt.append(" (NOT STARTED)");
					} else if ("Done".equals(statusCategory)) {
						prompt.append(" (DONE)");
					}

					// Check if in current sprint
					if (Boolean.TRUE.equals(isInCurrentSprint)) {
						// Current-sprint items are counted separately from in-progress items, and
						// one item can add to both counts.
						prompt.append(" ⚠️ IN CURRENT SPRINT");
						inCurrentSprintCount++;
					}

					// Add team information
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> teams = (List<Map<String, Object>>) itemContext.get("teams");
					if (teams != null && !teams.isEmpty()) {
						prompt.append(" - Team: ");
						// Team names are joined with comma and space, with no separator after the
						// last one; a team map without a name prints as null.
						for (int i = 0; i < teams.size(); i++) {
							Map<String, Object> team = teams.get(i);
							prompt.append(team.get("name"));
							if (i < teams.size() - 1)
								prompt.append(", ");
						}
					}

					// Add sprint information
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> sprints = (List<Map<String, Object>>) itemContext.get("sprints");
					if (sprints != null && !sprints.isEmpty()) {
						prompt.append(" - Sprint: ");
						// Sprint names use the same join as teams, so two sprints print ' -
						// Sprint: Sprint 4, Sprint 5'.
						for (int i = 0; i < sprints.size(); i++) {
							Map<String, Object> sprint = sprints.get(i);
							prompt.append(sprint.get("name"));
							if (i < sprints.size() - 1)
								prompt.append(", ");
						}
					}

					prompt.append("\n");
				}

				// Add impact summary
				prompt.append("\n📊 IMPACT SUMMARY:\n");
				// Total points and the in-progress count are always printed, even when both are
				// zero; the current-sprint line appears only when at least one item was flagged.
				prompt.append("- Total Story Points at Risk: ").append(totalStoryPoints).append(" pts\n");
				prompt.append("- Features In Progress: ").append(inProgressCount).append("\n");
				if (inCurrentSprintCount > 0) {
					prompt.append("- Features in CURRENT SPRINT: ").append(inCurrentSprintCount)
							.append(" ⚠️ URGENT\n");
				}
				prompt.append("\n");

			} else {
				// Fallback to basic linked items if context is not available
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> linkedItems = (List<Map<String, Object>>) riskData.get("linkedItems");

				// Each fallback entry prints its title (or Untitled Item), an optional bracketed
				// type and an optional status title, without points, teams or sprints; no impact
				// summary follows.
				if (linkedItems != null) {
					for (Map<String, Object> item : linkedItems) {
						if (item != null) {
							prompt.append("- ");

							if (item.get("title") != null) {
								prompt.append(item.get("title"));
							} else {
								prompt.append("Untitled Item");
							}

							if (item.get("type") != null) {
								prompt.append(" [").append(item.get("type")).append("]");
							}

							// The item's status must be a map, and only its title is printed here,
							// not its category.
							if (item.get("status") != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemStatus = (Map<String, Object>) item.get("status");
								if (itemStatus != null && itemStatus.get("title") != null) {
									prompt.append(" - Status: ").append(itemStatus.get("title"));
								}
							}

							prompt.append("\n");
						}
					}
				}
				prompt.append("\n");
			}
		}

		// ==================== EXTERNAL LINKS ====================
		if (riskData.get("externalLinks") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> extLinks = (List<Map<String, Object>>) riskData.get("externalLinks");
			// Each link prints as 'description: url', with either part left out when null, so an
			// entry with neither prints just a dash.
			if (extLinks != null && !extLinks.isEmpty()) {
				prompt.append("=== EXTERNAL REFERENCES ===\n");
				for (Map<String, Object> link : extLinks) {
					if (link != null) {
						prompt.append("- ");
						if (link.get("description") != null) {
							prompt.append(link.get("description")).append(": ");
						}
						if (link.get("url") != null) {
							prompt.append(link.get("url"));
						}
						prompt.append("\n");
					}
				}
				prompt.append("\n");
			}
		}

		// ==================== CONVERSATIONS/COMMENTS (WITH TIMESTAMPS) ====================
		if (riskData.get("conversationsCount") != null && ((Number) riskData.get("conversationsCount")).intValue() > 0) {
			// Comments are printed only when conversationsCount is a positive Number; the heading
			// appears even if the conversations list itself is absent.
			prompt.append("=== TEAM COMMENTS & DISCUSSIONS ===\n");

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> conversations = (List<Map<String, Object>>) riskData.get("conversations");

			if (conversations != null) {
				for (Map<String, Object> conv : conversations) {
					if (conv != null) {
						// Add date/time first for context
						String date = "Unknown date";
						// createdOn must be a Long in epoch milliseconds; without it the Unknown
						// date text stays.
						if (conv.get("createdOn") != null) {
							date = formatDate((Long) conv.get("createdOn"));
						}

						// Get user name
						String userName = "Unknown user";
						if (conv.get("user") != null) {
							@SuppressWarnings("unchecked")
							Map<String, Object> user = (Map<String, Object>) conv.get("user");
							// user must be a map and fullName is cast to String; the Unknown user
							// text stays when either is absent.
							if (user != null && user.get("fullName") != null) {
								userName = (String) user.get("fullName");
							}
						}

						// Get text (stripped of HTML)
						String text = "";
						// Comment text is flattened with stripHTML; absent text leaves an empty
						// string, so the line ends after the colon.
						if (conv.get("text") != null) {
							text = stripHTML((String) conv.get("text"));
						}

						// Format: [Date] User: Comment text
						prompt.append("[").append(date).append("] ");
						// Each comment becomes one line made of the bracketed date, the user name
						// and a colon, then the text; text that contains newlines still spans
						// several lines, because stripHTML keeps them.
						prompt.append(userName).append(": ");
						prompt.append(text).append("\n");
					}
				}
			}
			prompt.append("\n");
		}

		// ==================== TEAMS IMPACTED ====================
		if (riskData.get("teamsImpacted") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> teams = (List<Map<String, Object>>) riskData.get("teamsImpacted");
			if (teams != null && !teams.isEmpty()) {
				prompt.append("=== TEAMS IMPACTED ===\n");
				for (Map<String, Object> team : teams) {
					// Teams without a name are skipped, but the heading and the trailing blank
					// line are printed whenever the list is non-empty.
					if (team != null && team.get("name") != null) {
						prompt.append("- ").append(team.get("name")).append("\n");
					}
				}
				prompt.append("\n");
			}
		}

		// ==================== SPRINTS IMPACTED ====================
		if (riskData.get("sprintsImpacted") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> sprints = (List<Map<String, Object>>) riskData.get("sprintsImpacted");
			if (sprints != null && !sprints.isEmpty()) {
				prompt.append("=== SPRINTS IMPACTED ===\n");
				// hasCurrentSprint records whether any listed sprint is marked current and
				// triggers a single warning line after the list.
				boolean hasCurrentSprint = false;
				for (Map<String, Object> sprint : sprints) {
					if (sprint != null && sprint.get("name") != null) {
						prompt.append("- ").append(sprint.get("name"));

						// Add sprint dates if available
						if (sprint.get("startDate") != null && sprint.get("endDate") != null) {
							// Dates are printed only when both are present, as their toString
							// values rather than through formatDate, so they appear in whatever
							// form the caller stored.
							prompt.append(" (").append(sprint.get("startDate"))
									.append(" - ").append(sprint.get("endDate")).append(")");
						}

						// Check if it's the current sprint
						if (sprint.get("isCurrent") != null && Boolean.TRUE.equals(sprint.get("isCurrent"))) {
							// isCurrent must be exactly Boolean.TRUE; a String such as true does
							// not match.
							prompt.append(" **[CURRENT SPRINT - URGENT]**");
							hasCurrentSprint = true;
						}
						prompt.append("\n");
					}
				}
				if (hasCurrentSprint) {
					prompt.append("⚠️ CRITICAL: Risk impacts current sprint - requires immediate attention\n");
				}
				prompt.append("\n");
			}
		}

		// ==================== ACTIVITY CONTEXT ====================
		if (riskData.get("activityContext") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> activityContext = (Map<String, Object>) riskData.get("activityContext");

			// activityContext must be a map. The heading is printed whenever the key is present,
			// even if none of its sub-keys are.
			prompt.append("=== RISK ACTIVITY & MANAGEMENT HEALTH ===\n");

			if (activityContext.get("daysSinceRaised") != null) {
				prompt.append("Days Since Risk Raised: ").append(activityContext.get("daysSinceRaised"))
						.append(" days\n");
			}

			if (activityContext.get("daysSinceLastUpdate") != null) {
				Number daysSinceUpdate = (Number) activityContext.get("daysSinceLastUpdate");
				prompt.append("Last Updated: ").append(daysSinceUpdate).append(" day(s) ago");

				// The thresholds are strict: 31 or more days prints the stagnant warning, 15 to 30
				// prints the stale warning, and 14 or fewer prints none.
				if (daysSinceUpdate.intValue() > 30) {
					prompt.append(" ⚠️ STAGNANT - No updates for over a month");
				} else if (daysSinceUpdate.intValue() > 14) {
					prompt.append(" ⚠️ Stale - No recent updates");
				}
				prompt.append("\n");
			}

			if (activityContext.get("activityPattern") != null) {
				prompt.append("Activity Pattern: ").append(activityContext.get("activityPattern"))
						.append("\n");
			}

			if (activityContext.get("totalComments") != null) {
				Number totalComments = (Number) activityContext.get("totalComments");
				prompt.append("Total Comments: ").append(totalComments).append("\n");

				// Zero comments adds a no-discussion warning, while the owner check below warns
				// only when there are comments.
				if (totalComments.intValue() == 0) {
					prompt.append("⚠️ NO DISCUSSION - Risk has no comments or updates from team\n");
				}

				if (activityContext.get("hasOwnerCommented") != null) {
					Boolean hasOwnerCommented = (Boolean) activityContext.get("hasOwnerCommented");
					// hasOwnerCommented must be a Boolean. The warning needs it to be FALSE and
					// totalComments to be above zero: 3 comments with FALSE prints it, and 0
					// comments never does.
					if (Boolean.FALSE.equals(hasOwnerCommented) && totalComments.intValue() > 0) {
						prompt.append("⚠️ Owner has NOT commented despite ongoing discussion\n");
					}
				}
			}

			// Add recent comments timeline if available
			if (activityContext.get("recentComments") != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> recentComments = (List<Map<String, Object>>) activityContext
						.get("recentComments");

				if (recentComments != null && !recentComments.isEmpty()) {
					prompt.append("\nRecent Discussion:\n");
					for (Map<String, Object> comment : recentComments) {
						if (comment != null) {
							String author = (String) comment.get("author");
							String snippet = (String) comment.get("snippet");
							Number daysAgo = (Number) comment.get("daysAgo");

							prompt.append("- ");
							if (daysAgo != null) {
								// Ages are written relatively: 0 prints Today, 1 prints Yesterday,
								// and any other value prints 'n days ago'; an absent daysAgo drops
								// the age and its separator.
								if (daysAgo.intValue() == 0) {
									prompt.append("Today");
								} else if (daysAgo.intValue() == 1) {
									prompt.append("Yesterday");
								} else {
									prompt.append(daysAgo).append(" days ago");
								}
								prompt.append(" - ");
							}
							// Author and quoted snippet are each optional, so a comment map with
							// neither prints just a dash.
							if (author != null) {
								prompt.append(author).append(": ");
							}
							if (snippet != null) {
								prompt.append("\"").append(snippet).append("\"");
							}
							prompt.append("\n");
						}
					}
				}
			}
			prompt.append("\n");
		}

		// ==================== ANALYSIS INSTRUCTIONS ====================
		prompt.append("=== YOUR TASK ===\n");
		// The task section is fixed text independent of the data, asking for 150–250 words.
		prompt.append(
				"Review this risk and give a clear, simple progress report. Compare the fields to paint a picture of where this risk stands.\n");
		prompt.append("Write 150-250 words. Keep it short and useful.\n\n");

		prompt.append("=== OUTPUT (follow this order) ===\n\n");

		// Three ordered parts are requested, Overall State, Progress Signals and What To Do Next,
		// in plain text with bold headers rather than JSON.
		prompt.append("**Overall State** (2-3 sentences)\n");
		prompt.append(
				"Look at the status, probability, impact, dates, and activity together. What do they tell you?\n");
		prompt.append("Examples of what to surface:\n");
		prompt.append("- Status is Open but raised 60 days ago with no resolution date = stale, needs attention\n");
		prompt.append("- High probability + High impact but mitigation is vague = under-managed\n");
		prompt.append("- Status is Mitigated and activity is recent = healthy, on track\n");
		prompt.append("- Raised 5 days ago, active discussion, clear mitigation = well-handled so far\n\n");

		prompt.append("**Progress Signals** (bullet points)\n");
		prompt.append("Compare the data fields against each other to highlight progress or lack of it:\n");
		prompt.append("- Dates: How long has it been open? Is the resolution date approaching or past?\n");
		prompt.append(
				"- Mitigation: Are the actions specific enough for the risk level? Any gaps?\n");
		prompt.append(
				"- Linked items: Are work items blocked or progressing despite the risk? How many are affected?\n");
		prompt.append("- Activity: Is the team discussing it? Has the owner engaged? Or has it gone quiet?\n");
		prompt.append(
				"Only mention linked items that actually exist in the data. If none, skip that part.\n\n");

		prompt.append("**What To Do Next** (2-3 bullet points)\n");
		prompt.append(
				"Simple, clear actions based on the gaps you found. Be specific.\n");
		prompt.append(
				"Example: \"Update the mitigation plan with specific deadlines\" or \"Escalate - no activity in 30 days.\"\n\n");

		prompt.append("=== RULES ===\n");
		prompt.append("- Plain text with **bold** headers only. No JSON.\n");
		prompt.append("- Do not repeat raw field values back. Interpret them.\n");
		prompt.append("- Do not invent work item names or data not in the input.\n");
		prompt.append("- If the risk is well-managed, say so clearly.\n\n");

		prompt.append("Write now:\n\n");

		return prompt.toString();
	}

    /**
     * Builds the dependency generation prompt from a typed DependencyPromptRequest.
     * Routes to regeneration prompt when request.isRegeneration() is true.
     *
     * @param request the structured prompt request
     * @return the fully-assembled dependency prompt
     * @throws IllegalArgumentException if request is null
     */
    public String buildDependencyGenerationPrompt(DependencyPromptRequest request) {
        // All arguments come from the request, so a null request fails with
        // IllegalArgumentException before any text is built.
        if (request == null) {
            throw new IllegalArgumentException("DependencyPromptRequest must not be null");
        }

        // A regeneration request forwards sixteen fields by position to buildRegenerationPrompt
        // and returns its result unchanged. The argument order must match that method's parameter
        // list exactly, because many neighbouring parameters share the type String and a swap
        // would still compile.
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

        // Initial-generation path: the same dependency-details block as the regeneration prompt,
        // then a one-sentence summary task, good and bad examples, the two-key output format and
        // strict grounding rules.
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
        // The source item is labelled as the blocking work and the targets as the blocked work;
        // this direction is stated three times, in the details, the direction block and the task.
        prompt.append("Blocking Work (must finish first): ").append(sourceItemTitle).append("\n");
        // Team/sprint lines are tested only with isEmpty, while board lines use trim().isEmpty(),
        // so a whitespace-only board is left out but a whitespace-only team/sprint string is
        // printed.
        if (sourceTeamsAndSprints != null && !sourceTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(sourceTeamsAndSprints).append("\n");
        }
        if (sourceBoard != null && !sourceBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(sourceBoard).append("\n");
        }

        prompt.append("\n");
        // Multiple targets are joined with comma and space, so [Epic B, Epic C] gives 'Epic B,
        // Epic C'; a null list prints the word Target. The same expression is repeated in the
        // direction block and the task.
        prompt.append("Blocked Work (waiting to start): ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append("\n");
        if (targetTeamsAndSprints != null && !targetTeamsAndSprints.isEmpty()) {
            prompt.append("  - Team/Sprint: ").append(targetTeamsAndSprints).append("\n");
        }
        if (targetBoard != null && !targetBoard.trim().isEmpty()) {
            prompt.append("  - Board: ").append(targetBoard).append("\n");
        }

        // A link type of -1 is treated like an absent value and left out, as are null and empty.
        if (linkType != null && !linkType.isEmpty() && !linkType.equals("-1")) {
            prompt.append("\nRelationship Type: ").append(linkType).append("\n");
        }

        prompt.append("\nIMPORTANT - DEPENDENCY DIRECTION:\n");
        prompt.append("- ").append(sourceItemTitle).append(" MUST be completed FIRST\n");
        prompt.append("- ").append(targetItemTitles != null ? String.join(", ", targetItemTitles) : "Target").append(" is WAITING and CANNOT start until the above is done\n");

        // Add dependency metadata
        prompt.append("\nDependency Metadata:\n");
        // The metadata lines are always printed; null or blank values become Not assigned or Not
        // set, so this section always has three lines.
        prompt.append("  - Responsible: ").append(responsible != null && !responsible.trim().isEmpty() ? responsible : "Not assigned").append("\n");
        prompt.append("  - Target Date: ").append(targetDate != null && !targetDate.trim().isEmpty() ? targetDate : "Not set").append("\n");
        prompt.append("  - Status: ").append(status != null && !status.trim().isEmpty() ? status : "Not set").append("\n");
        prompt.append("\n");

        // User prompt/additional context
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            // Blank user text is skipped; the regeneration prompt prints the same field under a
            // different label.
            prompt.append("Additional Context: ").append(userPrompt).append("\n\n");
        }

        prompt.append("TASK:\n");
        prompt.append("Write a one-sentence summary explaining WHAT IS BLOCKED and WHY.\n");
        // The task names the actual titles, blocked items first and blocking item second, for
        // example: 'Epic B' is blocked/waiting for 'Epic A'.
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
        // The answer has two keys, summary and description; the regeneration prompt asks for the
        // same keys.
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

        // Repeats the dependency-details and metadata blocks of the initial path, then shows the
        // current summary and description, optional user feedback, and per-field instructions
        // driven by the two flags. In the output template each field is marked either as improved
        // or as an exact copy of the current text.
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
            // Blank user text is skipped here, as in the initial path.
            prompt.append("Original Context: ").append(userPrompt).append("\n\n");
        }

        // Current generated content
        prompt.append("CURRENT GENERATED CONTENT:\n");
        // A null existing field is shown as (none), while an empty string shows nothing after the
        // label.
        prompt.append("Summary: ").append(existingSummary != null ? existingSummary : "(none)").append("\n");
        prompt.append("Description: ").append(existingDescription != null ? existingDescription : "(none)").append("\n\n");

        // User's improvement context
        if (additionalContext != null && !additionalContext.trim().isEmpty()) {
            // Feedback is printed only when it has non-blank text; otherwise the prompt states no
            // specific change request.
            prompt.append("USER FEEDBACK FOR IMPROVEMENT:\n");
            prompt.append(additionalContext).append("\n\n");
        }

        // Explicit task instructions based on what to regenerate
        prompt.append("TASK:\n");
        // Three of the four flag combinations get task text. With both flags false, the TASK
        // heading is followed directly by the output format, and every later section treats both
        // fields as copies.
        if (regenerateSummary && regenerateDescription) {
            prompt.append("Regenerate BOTH the summary AND description based on the user feedback.\n");
            prompt.append("Use the current versions as a starting point but improve them.\n\n");
        } else if (regenerateSummary) {
            // With only the summary regenerated, the description must be copied character for
            // character; the CRITICAL RULES section repeats this.
            prompt.append("Regenerate ONLY the summary based on the user feedback.\n");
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
        // Each template field shows an improvement placeholder or a bracketed copy marker
        // according to its flag; regenerateSummary true with regenerateDescription false gives a
        // summary placeholder and [EXACT COPY OF CURRENT DESCRIPTION].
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
            // Requirement lists appear only for the fields being regenerated; the summary list
            // keeps the initial prompt's 150-character cap.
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
        // An identical-copy rule is added for each field that is not regenerated, so a false flag
        // shows up in three places: task text, output template and rules.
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
     * Fixed system message for portfolio intent, used alongside buildPortfolioIntentPrompt as the
     * user message; it takes no arguments and returns the same text on every call.
     */
    public String buildPortfolioIntentSystemPrompt() {
        return "Do not hallucinate. Use only the portfolio data provided; do not invent themes, objectives, numbers, or facts.";
    }

    public String buildPortfolioIntentPrompt(Map<String, Object> intentPayload) {
        // A null payload is rejected; an empty map is allowed and serializes to {}, the case the
        // template's zero-themes rule covers.
        if (intentPayload == null) {
            throw new IllegalArgumentException("intentPayload must not be null");
        }

        String intentPayloadJson;
        try {
            ObjectMapper om = new ObjectMapper();
            // Jackson's default pretty printer indents nested objects on their own lines inside
            // the prompt.
            intentPayloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(intentPayload);
        } catch (Exception e) {
            // If serialization throws, a small fixed JSON object with an error key takes the
            // payload's place, so the prompt still renders but carries no portfolio data.
            intentPayloadJson = "{\"error\":\"unable_to_serialize\"}";
        }

        // A Java text block: common leading indentation is stripped and each line ends with a
        // newline, but because the closing delimiter follows the placeholder on the same line, the
        // string ends right after the placeholder.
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

        // String.replace swaps every occurrence of the literal placeholder; it appears once, at
        // the end, so the JSON becomes the last text of the prompt.
        return template.replace("{{intent_payload}}", intentPayloadJson);
    }

    public String buildThemeIntentSystemPrompt() {
        // Theme counterpart of the portfolio intent system prompt, built by string concatenation;
        // it asks for the same three keys, northStar, successDefinition and strategicHypotheses,
        // for one theme.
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

    public String buildThemeIntentUserPrompt(Map<String, Object> intentPayload) {
        // The payload goes through toJsonMap, so a null map becomes {} here, whereas
        // buildPortfolioIntentPrompt rejects null.
        String json = toJsonMap(intentPayload);
        return "Return ONLY JSON in this exact schema:\n" +
                "{\"northStar\": \"string\", \"successDefinition\": [\"string\"], \"strategicHypotheses\": [\"string\"]}\n\n" +
                "THEME DATA:\n" +
                json;
    }

    /**
     * Builds the system prompt for portfolio value summary generation.
     * <p>
     * This defines the AI's role, constraints, tone, and output format.
     *
     * @return system prompt string
     */
    public String buildPortfolioValueSummarySystemPrompt() {
        // Fixed text block for the portfolio value summary. The trailing backslash on its last
        // line is a text-block line continuation, so the string ends right after the last sentence
        // with no newline. buildPortfolioValueSummaryPrompt joins it with the user prompt into one
        // message.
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
        if (payload == null) {
            // A null payload is rejected before serialization; the whole DTO is then serialized
            // with Jackson's pretty printer.
            throw new IllegalArgumentException("payload must not be null");
        }

        String payloadJson;
        try {
            ObjectMapper om = new ObjectMapper();
            payloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(payload);
        } catch (Exception e) {
            // A serialization failure substitutes the same fixed error object used by
            // buildPortfolioIntentPrompt.
            payloadJson = "{\"error\":\"unable_to_serialize\"}";
        }

        // The preamble is worked out from the payload's lifecycle state before the template is
        // filled; it is null for an active or absent state.
        String lifecyclePreamble = buildLifecyclePreamble(payload);

        String template = buildPortfolioValueSummaryUserPromptTemplate();
        // The template's only placeholder is replaced by the JSON, which ends the template.
        String prompt = template.replace("{{payload_json}}", payloadJson);

        if (lifecyclePreamble != null && !lifecyclePreamble.isEmpty()) {
            // When present, the preamble goes first, separated by a blank line, so the lifecycle
            // rules open the user message and the payload JSON stays last.
            prompt = lifecyclePreamble + "\n\n" + prompt;
        }

        return prompt;
    }

    public String buildThemeValueSummarySystemPrompt() {
        // Fixed theme-level system prompt built by concatenation; it names lifecycle states
        // active, final_period, completed and overdue, where the portfolio prompts use
        // final_quarter instead of final_period.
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

    public String buildThemeValueSummaryUserPrompt(Map<String, Object> payload) {
        // The theme payload is serialized with toJsonMap, so both null and a serialization failure
        // give {}, and the JSON is appended after the fixed instructions and schema description.
        String json = toJsonMap(payload);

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

    private static String toJsonMap(Map<String, Object> map) {
        // Shared JSON helper for the theme prompts: a null map and any serialization exception
        // both yield {}, so the returned text is always a JSON object.
        if (map == null) {
            return "{}";
        }
        try {
            ObjectMapper om = new ObjectMapper();
            return om.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (Exception e) {
            return "{}";
        }
    }

    private String buildLifecyclePreamble(PortfolioValueLLMRequest payload) {
        // The lifecycle state is a String on the DTO; the branches below compare it exactly and
        // case-sensitively.
        String state = payload.getLifecycleState();
        // No preamble for an absent or active state; the caller then sends the template alone.
        if (state == null || "active".equals(state)) return null;

        StringBuilder sb = new StringBuilder();
        // The same escaped character, repeated many times, is written above and below the heading
        // and once more at the end, framing the preamble with three identical lines. A state other
        // than the three handled values gets only these lines and the heading, with no rules
        // between them.
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("MANDATORY LIFECYCLE CONSTRAINT (READ THIS FIRST)\n");
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        // Each handled state adds its own numbered rule list and a closing violation check, and
        // these lists mirror the lifecycle sections of the system prompt.
        if ("completed".equals(state)) {
            sb.append("This portfolio is COMPLETED. The end date has passed and the status is Done/Achieved.\n\n");
            sb.append("YOU MUST follow these MANDATORY rules for EVERY section of your output:\n\n");
            sb.append("1. TONE: Retrospective only. Describe what WAS delivered and what was NOT.\n");
            sb.append("2. TENSE: Past tense. NEVER use future language ('next quarter', 'should focus on', 'before the quarter ends').\n");
            sb.append("3. EXECUTIVE SUMMARY: Open with 'The portfolio has concluded' or similar. Summarize final achievements vs original vision.\n");
            sb.append("4. LEADERSHIP ATTENTION: Every item's urgency field MUST be exactly 'Post-portfolio action'. NOT 'This quarter'. NOT 'Next quarter'.\n");
            sb.append("5. NEXT QUARTER OUTLOOK: This section is a 'Portfolio Completion Summary':\n");
            sb.append("   - carryover_risks = gaps or unresolved items that remain DESPITE portfolio closure\n");
            sb.append("   - momentum_areas = key achievements and capabilities the organization NOW has\n");
            sb.append("   - recommended_focus = what to leverage or sustain going forward (retrospective, NOT future-quarter planning)\n");
            sb.append("6. QUARTER SNAPSHOT — This is a PORTFOLIO FINAL OUTCOME, not a current quarter view:\n");
            sb.append("   - current_quarter: the quarter when the portfolio ended, e.g., \"Q4 2025 (Concluded)\"\n");
            sb.append("   - quarter_progress_percent: 100\n");
            sb.append("   - portfolio_pacing: \"Completed\"\n");
            sb.append("   - key_observation: summarize the final outcome (what % of vision was achieved, overall verdict)\n");
            sb.append("   - achieved_this_quarter: business capabilities that WERE delivered (across the entire portfolio)\n");
            sb.append("   - planned_this_quarter: business outcomes that were ORIGINALLY planned\n");
            sb.append("   - at_risk_this_quarter: business outcomes that were NOT delivered (gaps). Empty array if everything was delivered.\n");
            sb.append("7. VALUE REMAINING: Describe what was NOT delivered. Use past tense.\n\n");
            sb.append("VIOLATION CHECK: If your output contains 'next quarter', 'This quarter' as urgency, or any future-planning language, you have FAILED this constraint.\n");

        } else if ("overdue".equals(state)) {
            // daysOverdue stays unknown unless the time-context map has the key; the value is
            // printed through String.valueOf, so a number 45 prints 45.
            String daysOverdue = "unknown";
            if (payload.getTimeContext() != null && payload.getTimeContext().containsKey("daysOverdue")) {
                daysOverdue = String.valueOf(payload.getTimeContext().get("daysOverdue"));
            }
            // The overdue count appears in three places: the opening statement, the required
            // executive-summary opening and the current_quarter text, so with 45 days each one
            // reads '45 days'.
            sb.append("This portfolio is OVERDUE. It is ").append(daysOverdue).append(" days PAST its planned end date and remains INCOMPLETE.\n\n");
            sb.append("YOU MUST follow these MANDATORY rules for EVERY section of your output:\n\n");
            sb.append("1. TONE: Urgent. This is a crisis/escalation. Frame around what was NOT delivered and the business cost.\n");
            sb.append("2. TENSE: Present tense with urgency. 'The organization is STILL missing...', 'X remains undelivered...'\n");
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
            sb.append("   - planned_this_quarter: business outcomes STILL UNDELIVERED (what the org is missing)\n");
            sb.append("   - achieved_this_quarter: business capabilities that WERE delivered before the deadline\n");
            sb.append("   - at_risk_this_quarter: SUGGESTED ACTIONS to resolve the overdue state (concrete recommendations)\n");
            sb.append("7. TAGS: quarter_pacing_label MUST be 'Critical'. attention_required MUST be true.\n");
            sb.append("8. VALUE REMAINING: Emphasize what the organization is STILL missing and the risk/cost of further delay.\n\n");
            sb.append("VIOLATION CHECK: If your output contains 'next quarter should focus on', 'This quarter' as urgency, or casual future language, you have FAILED this constraint.\n");

        } else if ("final_quarter".equals(state)) {
            // The final-quarter branch has no quarter-snapshot or tags rules; only its tense,
            // urgency and outlook rules differ from the active case.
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

        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        return sb.toString();
    }

    // User prompt template for the portfolio business-value summary.
    private static String buildPortfolioValueSummaryUserPromptTemplate() {
        // Fixed user-prompt text block with one placeholder, {{payload_json}}, at the very end; as
        // with the intent template, no newline follows the placeholder. It is static and reads no
        // instance state.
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

    /**
     * Build a comprehensive prompt for portfolio performance summary
     * @param payload The portfolio data
     * @return Formatted prompt string
     */
    public String buildPortfolioValueSummaryPrompt(PortfolioValueLLMRequest payload) {
        // Single-message form: the system prompt, a blank line, then the full user prompt with any
        // lifecycle preamble; a null payload throws from the user-prompt builder.
        return buildPortfolioValueSummarySystemPrompt() + "\n\n" + buildPortfolioValueSummaryUserPrompt(payload);
    }

    public String stripHTML(String html) {
        // Null becomes an empty string, so callers can append the result without a check. The
        // regex removes everything from a < to the next >, then each &nbsp; becomes a space and
        // the ends are trimmed; other entities such as &amp; stay as written, and inner newlines
        // are kept.
        if (html == null) {
            return "";
        }
        // Simple regex to strip HTML tags
        return html.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").trim();
    }

    /**
     * Format timestamp to readable date (MMM dd, yyyy)
     *
     * @param timestamp UTC epoch milliseconds
     * @return Formatted date string, or "Not set" if timestamp is null
     */
    private String formatDate(Long timestamp) {
        // Null gives Not set. Instant.ofEpochMilli reads the value as milliseconds and the zone is
        // fixed to UTC, so the printed day can differ from a viewer's local date near midnight.
        if (timestamp == null)
            return "Not set";
        return DATE_FORMATTER.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("UTC")));
    }

    /**
     * [COLLAB BOARD] Build comprehensive prompt for collaboration board summaries
     * Supports various prompt types: retrospective, summary, action-items, etc.
     *
     * @param data         Formatted board content
     * @param board        CanvasBoard entity
     * @param promptType   Type of prompt (retrospective, summary, action-items, etc.)
     * @param customPrompt Custom prompt for "custom" type
     * @param userPrompt   Additional user context/instructions
     * @return Formatted prompt string
     */
    public String buildCollabBoardPrompt(Map<String, Object> data, CanvasBoard board, String promptType,
            String customPrompt, String userPrompt) {
        // Build different prompts based on type
        switch (promptType) {
            // The switch compares with equals, so a null promptType throws NullPointerException
            // before any case is tried.
            case "retrospective":
                return buildCollabBoardRetrospectivePrompt(data, board, userPrompt);
            case "summary":
                return buildCollabBoardSummaryPrompt(data, board, userPrompt);
            case "action-items":
                return buildCollabBoardActionItemsPrompt(data, board, userPrompt);
            case "meeting-notes":
                return buildCollabBoardMeetingNotesPrompt(data, board, userPrompt);
            case "risks":
                return buildCollabBoardRisksPrompt(data, board, userPrompt);
            // Only the custom type receives customPrompt; every other type receives userPrompt,
            // and the custom builder never sees userPrompt.
            case "custom":
                return buildCollabBoardCustomPrompt(data, board, customPrompt);
            default:
                // Fallback to basic retrospective prompt
                return buildCollabBoardRetrospectivePrompt(data, board, userPrompt);
        }
    }

    /**
     * [COLLAB BOARD] Build retrospective-style prompt for Agile retrospectives
     */
    private String buildCollabBoardRetrospectivePrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        // Role and grounding rule, optional user context, board metadata with type and
        // description, the shared board structure, a five-step analysis process, a six-section
        // output layout with per-section bullet caps and fallback sentences, then formatting and
        // quality rules.
        StringBuilder prompt = new StringBuilder();

        prompt.append(
                "You are an expert Agile coach and retrospective facilitator. Your task is to analyze a retrospective board and generate a comprehensive, actionable summary following retrospective best practices.\n\n");
        prompt.append(
                "🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. Do NOT invent, assume, or extrapolate any information not directly provided.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            // User context is trimmed and placed before the board data; null or blank text skips
            // the whole block.
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when analyzing the board data.\n\n");
        }

        // Board metadata
        prompt.append("RETROSPECTIVE BOARD INFORMATION:\n");
        // boardTitle is printed through toString with no null check, so an absent title appears as
        // null; data must be non-null.
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        // boardType and boardDescription are cast to String and printed only when non-empty.
        String boardType = (String) data.get("boardType");
        if (boardType != null && !boardType.isEmpty()) {
            prompt.append("- Type: " + boardType + "\n");
        }
        String boardDescription = (String) data.get("boardDescription");
        if (boardDescription != null && !boardDescription.isEmpty()) {
            prompt.append("- Context: " + boardDescription + "\n");
        }
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        // Append the board content structure
        appendBoardDataStructure(prompt, data);

        // Additional instructions for retrospective analysis
        prompt.append("\nYOUR ANALYTICAL PROCESS (Think step-by-step to prevent 'parroting' list items):\n");
        // The cap in step 5 refers to the MAXIMUM lines in the sections below: five for most
        // sections and three for insights.
        prompt.append("1. Read the user context and board data completely.\n");
        prompt.append(
                "2. **Cluster** related sticky notes together. If 5 notes mention 'Unit Tests', that is ONE theme, not 5 separate items.\n");
        prompt.append(
                "3. Identify the most significant themes based on frequency (how many people said it) and impact.\n");
        prompt.append(
                "4. **Synthesize** these themes into a concise summary. Do NOT simply list the individual notes.\n");
        prompt.append(
                "5. Generate the response adhering strictly to the 'MAXIMUM 5' limit per section to force prioritization.\n\n");

        prompt.append("YOUR TASK:\n");
        prompt.append(
                "Generate a comprehensive retrospective summary that captures team insights, patterns, and actionable next steps BASED ONLY ON THE DATA PROVIDED ABOVE.\n\n");

        prompt.append("FORMAT YOUR RESPONSE USING THIS STRUCTURE:\n\n");

        prompt.append("## Retrospective Overview\n");
        prompt.append(
                "- Provide a 2-3 sentence executive summary BASED ONLY on the notes/items visible on the board\n");
        prompt.append("- Highlight the single biggest success and the single biggest challenge.\n");
        prompt.append(
                "- If insufficient data exists, state 'Limited data available for overview'\n\n");

        prompt.append("## What Went Well\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append("- Summarize the top positive THEMES, not individual notes.\n");
        prompt.append(
                "- Combine related notes into single, strong statements (e.g., 'Team collaboration was high' instead of listing 3 separate collaboration notes).\n");
        prompt.append("- Quote specific sticky notes only to support the theme.\n");
        prompt.append("- If no positive items exist, state 'No positive items found on board'\n\n");

        prompt.append("## What Could Be Improved\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append("- Summarize the top challenges/improvements THEMES.\n");
        prompt.append("- Prioritize issues mentioned by multiple team members.\n");
        prompt.append("- Quote specific sticky notes only to support the theme.\n");
        prompt.append("- If no improvement items exist, state 'No improvement items found on board'\n\n");

        prompt.append("## Key Insights & Patterns\n");
        prompt.append("- **MAXIMUM 3 BULLET POINTS.**\n");
        prompt.append("- Identify the root causes or recurring patterns across columns.\n");
        prompt.append(
                "- If no clear patterns exist, state 'No recurring patterns identified from available data'\n\n");

        prompt.append("## Action Items & Recommendations\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append(
                "- If generating suggestions, you **MUST** link them to a specific problem found in the 'What Could Be Improved' section.\n");
        prompt.append(
                "- **Structure:** Write natural sentences that connect the action to the problem (e.g., 'Run a grooming workshop *to resolve* the vague requirements issue').\n");
        prompt.append("- Do NOT use labels like 'Rationale:' or 'Context:'.\n");
        prompt.append("- Do not invent metrics or deadlines.\n\n");

        prompt.append("## Team Sentiment Analysis\n");
        prompt.append("- Base sentiment ONLY on tone/content of actual notes.\n");
        prompt.append(
                "- Describe the general mood (e.g., 'Optimistic but stressed', 'Frustrated', 'Celebratory').\n");
        prompt.append(
                "- If sentiment cannot be determined from notes, state 'Sentiment cannot be determined from available data'\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start a sentence or bullet point with punctuation marks (no commas, colons, semicolons, or dashes)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation like '...' or ',-'\n");
        prompt.append(
                "- Every bullet point must be a complete, grammatically correct sentence or phrase\n");
        prompt.append(
                "- Start each bullet point with a capital letter after the dash\n");
        prompt.append(
                "- End each sentence properly with a period, question mark, or exclamation point\n");
        prompt.append(
                "- Example CORRECT: '- The team identified communication gaps during sprint planning.'\n");
        prompt.append(
                "- Example INCORRECT: ', identified gaps' or ': communication issues' or 'during planning -'\n\n");

        prompt.append("QUALITY GUIDELINES:\n");
        prompt.append(
                "- **NO LAUNDRY LISTS:** Do not simply transcribe every note. You must aggregate and synthesize data.\n");
        prompt.append(
                "- **SYNTHESIZE:** If multiple notes say similar things, merge them into one well-formed point.\n");
        prompt.append(
                "- **CRITICAL:** ONLY summarize information explicitly present in the board data - DO NOT invent or assume content.\n");
        prompt.append("- Be concise yet comprehensive.\n");
        prompt.append("- Use bullet points for clarity, ensuring each is a complete sentence.\n");
        prompt.append("- Focus on actionability - every insight should lead to potential action.\n");
        prompt.append("- Maintain a constructive, forward-looking tone.\n");
        prompt.append("- Use clear section headers for easy scanning.\n");
        prompt.append(
                "- Include ALL sections - if no data exists for a section, state 'No data found for this category' instead of leaving it empty.\n\n");

        prompt.append("Generate the retrospective summary now, using ONLY the data provided above:");

        return prompt.toString();
    }

    /**
     * [COLLAB BOARD] Build summary prompt for collaboration boards
     */
    private String buildCollabBoardSummaryPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        // Builds its own fuller board listing instead of calling appendBoardDataStructure, adding
        // container shapes, child categories, ungrouped shapes with counts and item relationships,
        // then asks for a 400–600 word summary in six sections.
        StringBuilder prompt = new StringBuilder();

        prompt.append(
                "You are an expert facilitator and business analyst. Your task is to analyze a collaboration board from a team session and generate a professional, actionable executive summary.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when analyzing the board data.\n\n");
        }

        // Board metadata
        prompt.append("BOARD INFORMATION:\n");
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        String boardType = (String) data.get("boardType");
        if (boardType != null && !boardType.isEmpty()) {
            prompt.append("- Type: " + boardType + "\n");
        }
        String boardDescription = (String) data.get("boardDescription");
        if (boardDescription != null && !boardDescription.isEmpty()) {
            prompt.append("- Description: " + boardDescription + "\n");
        }
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        // Organized content by containers
        List<Map<String, Object>> containers = (List<Map<String, Object>>) data.get("containers");
        // containers is read by an unchecked cast; each container map supplies type, text, an
        // optional shape and a children list.
        if (containers != null && !containers.isEmpty()) {
            prompt.append("ORGANIZED SECTIONS (").append(containers.size())
                    .append(" containers with grouped content):\n\n");

            for (int i = 0; i < containers.size(); i++) {
                Map<String, Object> container = containers.get(i);
                String containerType = (String) container.get("type");
                String containerText = (String) container.get("text");

                // Sections are numbered from 1 and the container text is quoted, so the first
                // reads 1. SECTION: "Went Well".
                prompt.append(i + 1).append(". SECTION: \"").append(containerText).append("\"");
                // The shape name appears only for containers whose type is SHAPE; a SHAPE
                // container with shape circle prints its text followed by (circle).
                if ("SHAPE".equals(containerType)) {
                    Object shape = container.get("shape");
                    if (shape != null) {
                        prompt.append(" (").append(shape).append(")");
                    }
                }
                prompt.append("\n");

                List<Map<String, Object>> children = (List<Map<String, Object>>) container.get("children");
                if (children != null && !children.isEmpty()) {
                    // Children are numbered from 1 within each section and indented three spaces
                    // under it.
                    prompt.append("   Contains ").append(children.size()).append(" items:\n");
                    for (int j = 0; j < children.size(); j++) {
                        Map<String, Object> child = children.get(j);
                        String childCategory = (String) child.get("category");
                        String childText = (String) child.get("text");

                        prompt.append("   ").append(j + 1).append(". ");
                        // Child tags: NOTE gives [Note], TEXT gives [Text], SHAPE gives its shape
                        // name in brackets when present, and any other category gets no tag.
                        if ("NOTE".equals(childCategory)) {
                            prompt.append("[Note] ");
                        } else if ("TEXT".equals(childCategory)) {
                            prompt.append("[Text] ");
                        } else if ("SHAPE".equals(childCategory)) {
                            Object childShape = child.get("shape");
                            if (childShape != null) {
                                prompt.append("[").append(childShape).append("] ");
                            }
                        }
                        prompt.append(childText).append("\n");
                    }
                }
                prompt.append("\n");
            }
        }

        // Ungrouped content
        List<Map<String, Object>> ungroupedNotes = (List<Map<String, Object>>) data.get("ungroupedNotes");
        List<Map<String, Object>> ungroupedText = (List<Map<String, Object>>) data.get("ungroupedText");
        List<Map<String, Object>> ungroupedShapes = (List<Map<String, Object>>) data.get("ungroupedShapes");

        // totalUngrouped adds the sizes of the three lists, counting an absent list as 0, so 2
        // notes, no text list and 1 shape give 3.
        int totalUngrouped = (ungroupedNotes != null ? ungroupedNotes.size() : 0) +
                (ungroupedText != null ? ungroupedText.size() : 0) +
                (ungroupedShapes != null ? ungroupedShapes.size() : 0);

        // The ungrouped block appears only when the total is positive; each kind then gets its own
        // numbered sub-list headed by its count.
        if (totalUngrouped > 0) {
            prompt.append("UNGROUPED ITEMS (").append(totalUngrouped).append(" items not in sections):\n");

            if (ungroupedNotes != null && !ungroupedNotes.isEmpty()) {
                prompt.append("\nSticky Notes (").append(ungroupedNotes.size()).append("):\n");
                for (int i = 0; i < ungroupedNotes.size(); i++) {
                    Map<String, Object> note = ungroupedNotes.get(i);
                    prompt.append(i + 1).append(". ").append(note.get("text")).append("\n");
                }
            }

            if (ungroupedText != null && !ungroupedText.isEmpty()) {
                prompt.append("\nText Boxes (").append(ungroupedText.size()).append("):\n");
                for (int i = 0; i < ungroupedText.size(); i++) {
                    Map<String, Object> text = ungroupedText.get(i);
                    prompt.append(i + 1).append(". ").append(text.get("text")).append("\n");
                }
            }

            if (ungroupedShapes != null && !ungroupedShapes.isEmpty()) {
                prompt.append("\nLabeled Shapes (").append(ungroupedShapes.size()).append("):\n");
                for (int i = 0; i < ungroupedShapes.size(); i++) {
                    Map<String, Object> shape = ungroupedShapes.get(i);
                    // The shape type is added in parentheses after the text only when present.
                    Object shapeType = shape.get("shape");
                    prompt.append(i + 1).append(". ").append(shape.get("text"));
                    if (shapeType != null) {
                        prompt.append(" (").append(shapeType).append(")");
                    }
                    prompt.append("\n");
                }
            }
            prompt.append("\n");
        }

        // Relationships/connections between items
        List<Map<String, Object>> relationships = (List<Map<String, Object>>) data.get("relationships");
        // Each relationship prints its from and to values as given, joined by an arrow, with an
        // optional label in parentheses.
        if (relationships != null && !relationships.isEmpty()) {
            prompt.append("CONNECTIONS & RELATIONSHIPS (").append(relationships.size()).append(" links):\n");
            for (int i = 0; i < relationships.size(); i++) {
                Map<String, Object> rel = relationships.get(i);
                prompt.append(i + 1).append(". Item ").append(rel.get("from")).append(" → Item ").append(rel.get("to"));
                Object label = rel.get("label");
                if (label != null) {
                    prompt.append(" (").append(label).append(")");
                }
                prompt.append("\n");
            }
            prompt.append("\n");
        }

        // Task instruction
        prompt.append("TASK:\n");
        // The task asks the analysis to follow the section grouping printed above.
        prompt.append(
                "Analyze the above collaboration board content, paying special attention to how items are organized into sections. ");
        prompt.append(
                "Generate a clear, actionable summary in 400-600 words that reflects this organization.\n\n");

        // Format requirements
        prompt.append("STRICT FORMAT REQUIREMENTS:\n");
        prompt.append("- Use **bold** for section headers (e.g., **EXECUTIVE OVERVIEW**)\n");
        prompt.append("- For bullet lists, use a dash followed by a space and then start with a capital letter (e.g., '- The team discussed...')\n");
        prompt.append("- For numbered lists, use '1. ' format followed by a complete sentence starting with a capital letter\n");
        prompt.append("- Separate sections with blank lines\n");
        prompt.append("- Write in plain text (no HTML, no JSON, no XML tags)\n");
        prompt.append("- Use professional, concise language\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start a sentence or bullet point with punctuation marks (no commas, colons, semicolons, or dashes at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation like '...' or ',-'\n");
        prompt.append(
                "- Every bullet point must be a complete, grammatically correct sentence or phrase\n");
        prompt.append(
                "- Start each bullet point with a capital letter after the dash\n");
        prompt.append(
                "- End each sentence properly with a period, question mark, or exclamation point\n");
        prompt.append(
                "- Example of CORRECT format: '- The team identified three key blockers during the session.'\n");
        prompt.append(
                "- Example of INCORRECT format: ', The team identified' or ': key blockers' or 'during the session -'\n\n");

        // Structure template
        prompt.append("STRUCTURE (include ALL sections, even if empty):\n");
        prompt.append(
                "1. **EXECUTIVE OVERVIEW** - 2-3 sentences summarizing the session. If board is sparse, state 'Limited content available for comprehensive overview.'\n");
        prompt.append(
                "2. **KEY THEMES** - Identify 3-5 main themes from the board. If no clear themes exist, state 'No distinct themes identified from the board content.'\n");
        prompt.append(
                "3. **POSITIVE HIGHLIGHTS** - What went well or successes mentioned. If none found, state 'No positive highlights were explicitly captured on this board.'\n");
        prompt.append(
                "4. **CHALLENGES & CONCERNS** - Issues or blockers mentioned. If none found, state 'No challenges or concerns were explicitly captured on this board.'\n");
        prompt.append(
                "5. **ACTION ITEMS** - Specific next steps as numbered list. If none found, state 'No action items were identified on this board.'\n");
        prompt.append(
                "6. **RECOMMENDATIONS** - 3-5 recommendations based ONLY on board content. If insufficient data, state 'Insufficient data to provide specific recommendations.'\n\n");

        // Critical rules
        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present in the board data above - do NOT assume or invent any data\n");
        prompt.append("- Do NOT invent team names, dates, metrics, deadlines, or action owners not on the board\n");
        prompt.append("- Do NOT assume context, background, or details not explicitly provided\n");
        prompt.append("- If a section has no relevant content from the board, include the section header but state that no data was found (do NOT skip the section)\n");
        prompt.append("- Do NOT add external knowledge, industry standards, or best practices unless directly referenced in the board\n");
        prompt.append("- Do NOT create specific timelines, sprint numbers, or project phases unless explicitly mentioned on the board\n");
        prompt.append(
                "- Focus on synthesizing what IS actually present on the board, not what SHOULD be present\n");
        prompt.append(
                "- When content is organized in sections/frames, respect that grouping in your analysis\n\n");

        // The output rules fix the first heading and the six-section count, matching the structure
        // list above.
        prompt.append("CRITICAL OUTPUT RULES:\n");
        prompt.append("- NO reasoning, thinking, or XML tags in output\n");
        prompt.append("- NO meta-commentary about the analysis process\n");
        prompt.append("- Start immediately with **EXECUTIVE OVERVIEW**\n");
        prompt.append("- Return ONLY the formatted summary text\n");
        prompt.append("- Include ALL 6 sections even if some have 'no data found' messages\n");
        prompt.append("- Ensure every sentence is properly formatted with correct punctuation\n");
        prompt.append("- Length: 400-600 words\n\n");

        prompt.append("Generate the collaboration board summary now:\n");

        return prompt.toString();
    }

    /**
     * [COLLAB BOARD] Build action items extraction prompt
     */
    private String buildCollabBoardActionItemsPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        // Grounding rule, optional user context and the shared board structure, then a
        // numbered-list format with owner, priority and deadline, and a fixed Unassigned text for
        // items without an owner.
        StringBuilder prompt = new StringBuilder();

        prompt.append(
                "You are an expert project manager. Extract all actionable tasks and action items from this collaboration board.\n\n");
        prompt.append(
                "🚨 CRITICAL RULE: ONLY extract action items explicitly present in the board data below. Do NOT invent tasks, owners, or deadlines that are not clearly stated.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when extracting action items.\n\n");
        }

        // Append the board content structure
        appendBoardDataStructure(prompt, data);

        // Task instruction
        prompt.append("TASK:\n");
        prompt.append("Extract and list all actionable tasks, to-dos, and action items from the board content.\n\n");

        prompt.append("FORMAT:\n");
        prompt.append("Return as a numbered list. For each action item include:\n");
        prompt.append("- Clear action description\n");
        prompt.append("- Owner/assignee if mentioned\n");
        prompt.append("- Priority if indicated (High/Medium/Low)\n");
        prompt.append("- Any deadlines or timeframes mentioned\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start an item with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every numbered item must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each item with a capital letter after the number\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL RULES:\n");
        prompt.append("- ONLY extract explicit action items, tasks, or to-dos from the board content\n");
        prompt.append("- Do NOT invent owners, priorities, or deadlines not explicitly mentioned\n");
        // Items without an owner get this fixed text rather than a guessed name.
        prompt.append("- If no owner mentioned, write 'Owner: Unassigned'\n");
        prompt.append("- Start immediately with the numbered list\n");
        prompt.append("- NO reasoning or meta-commentary\n");
        prompt.append("- If no action items found, state 'No action items were identified on this board.'\n\n");

        prompt.append("Generate the action items list now:\n");

        return prompt.toString();
    }

    /**
     * Same grounding, user-context and board-structure pattern, then a fixed five-heading layout
     * that starts with MEETING SUMMARY.
     */
    private String buildCollabBoardMeetingNotesPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert meeting facilitator. Format this collaboration board content as professional meeting notes.\n\n");

        prompt.append("🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. ");
        prompt.append("Do NOT invent meeting details, attendees, dates, or decisions that are not clearly stated.\n\n");

        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when formatting the meeting notes.\n\n");
        }

        appendBoardDataStructure(prompt, data);

        prompt.append("TASK:\n");
        prompt.append("Format the board content as structured meeting notes/minutes.\n\n");
        prompt.append("STRUCTURE:\n");
        prompt.append("**MEETING SUMMARY**\nBrief overview (2-3 sentences)\n\n");
        prompt.append("**KEY DISCUSSION POINTS**\n- Main topics discussed\n\n");
        prompt.append("**DECISIONS MADE**\n- Key decisions and outcomes\n\n");
        prompt.append("**ACTION ITEMS**\n1. Numbered list of tasks\n\n");
        prompt.append("**NEXT STEPS**\n- Follow-up actions\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a sentence or bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present on the board\n");
        prompt.append("- Do NOT invent attendees, dates, times, locations, or meeting details\n");
        prompt.append("- Do NOT create decisions that aren't explicitly mentioned\n");
        prompt.append("- Do NOT assume action item owners unless clearly stated\n");
        prompt.append("- If key information is missing, acknowledge it (e.g., 'Attendees not specified')\n");
        prompt.append("- Base discussion points ONLY on actual content from the board\n");
        prompt.append("- Use **bold** for headers\n");
        prompt.append("- Start immediately with **MEETING SUMMARY**\n");
        prompt.append("- Include ALL sections - if no data exists for a section, state 'No items found' instead of leaving empty\n\n");
        prompt.append("Generate the meeting notes now:\n");

        return prompt.toString();
    }

    /**
     * Same pattern, with four headings ordered by severity and a rule to rank items by the wording
     * used on the board.
     */
    private String buildCollabBoardRisksPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert risk analyst. Identify potential risks, blockers, and concerns from this collaboration board.\n\n");

        prompt.append("🚨 CRITICAL RULE: ONLY identify risks, blockers, and concerns explicitly mentioned or strongly implied in the board data below. ");
        prompt.append("Do NOT invent risks not present in the content.\n\n");

        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when identifying risks.\n\n");
        }

        appendBoardDataStructure(prompt, data);

        prompt.append("TASK:\n");
        prompt.append("Identify and categorize risks, blockers, issues, and concerns mentioned on the board.\n\n");
        prompt.append("FORMAT:\n");
        prompt.append("**HIGH PRIORITY RISKS**\n- Risk description and potential impact\n\n");
        prompt.append("**MEDIUM PRIORITY CONCERNS**\n- Concern description\n\n");
        prompt.append("**BLOCKERS & DEPENDENCIES**\n- Items blocking progress\n\n");
        prompt.append("**MITIGATION SUGGESTIONS**\n- Recommended actions (only if risks are clear)\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL RULES:\n");
        prompt.append("- ONLY identify risks explicitly mentioned or strongly implied in the board content\n");
        prompt.append("- Do NOT invent risks not present in the content\n");
        prompt.append("- Categorize by severity based on language used (urgent, critical, blocker, etc.)\n");
        prompt.append("- Include ALL sections - if no items for a section, state 'No items identified for this category.'\n");
        prompt.append("- Start immediately with **HIGH PRIORITY RISKS**\n\n");
        prompt.append("Generate the risk assessment now:\n");

        return prompt.toString();
    }

    /**
     * No user-context block here. The caller's customPrompt follows the board structure and
     * defaults to 'Analyze the board content.' only when null; an empty customPrompt is printed as
     * empty.
     */
    private String buildCollabBoardCustomPrompt(Map<String, Object> data, CanvasBoard board, String customPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert analyst. Analyze this collaboration board based on the custom instructions provided.\n\n");

        prompt.append("🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. ");
        prompt.append("Do NOT invent, assume, or extrapolate any information not directly provided.\n\n");

        appendBoardDataStructure(prompt, data);

        prompt.append("CUSTOM INSTRUCTIONS:\n");
        prompt.append(customPrompt != null ? customPrompt : "Analyze the board content.").append("\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a sentence or bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present in the board data above - do NOT assume or invent content\n");
        prompt.append("- Do NOT invent details, names, dates, metrics, or any contextual information\n");
        prompt.append("- Do NOT add external knowledge, assumptions, or best practices unless referenced in the board\n");
        prompt.append("- Do NOT create action items, decisions, or conclusions not evident from the content\n");
        prompt.append("- If the custom request asks for information not present, state 'This information is not available on the board.'\n");
        prompt.append("- Follow the custom instructions while staying strictly grounded in the actual content\n");
        prompt.append("- If a section has no relevant data, state that explicitly instead of leaving it empty\n");
        prompt.append("- Start immediately with your analysis\n\n");
        prompt.append("Generate the analysis now:\n");

        return prompt.toString();
    }

    /**
     * Shared board listing for the retrospective, action-items, meeting-notes, risks and custom
     * prompts. It prints title and total items, numbered containers with their numbered children's
     * text, and a flat dash list of ungrouped notes and text; it reads no types, shapes,
     * categories or relationships.
     */
    private void appendBoardDataStructure(StringBuilder prompt, Map<String, Object> data) {
        prompt.append("BOARD INFORMATION:\n");
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        List<Map<String, Object>> containers = (List<Map<String, Object>>) data.get("containers");
        if (containers != null && !containers.isEmpty()) {
            prompt.append("ORGANIZED SECTIONS (").append(containers.size()).append(" containers):\n\n");
            for (int i = 0; i < containers.size(); i++) {
                Map<String, Object> container = containers.get(i);
                // Container and child text are printed through toString, so absent text appears as
                // null.
                prompt.append((i + 1)).append(". SECTION: \"").append(container.get("text")).append("\"\n");

                List<Map<String, Object>> children = (List<Map<String, Object>>) container.get("children");
                if (children != null && !children.isEmpty()) {
                    prompt.append("   Contains ").append(children.size()).append(" items:\n");
                    for (int j = 0; j < children.size(); j++) {
                        Map<String, Object> child = children.get(j);
                        // Children show only their text, without the category tags the summary
                        // prompt adds.
                        prompt.append("   ").append((j + 1)).append(". ").append(child.get("text")).append("\n");
                    }
                }
                prompt.append("\n");
            }
        }

        List<Map<String, Object>> ungroupedNotes = (List<Map<String, Object>>) data.get("ungroupedNotes");
        List<Map<String, Object>> ungroupedText = (List<Map<String, Object>>) data.get("ungroupedText");

        // One UNGROUPED ITEMS heading covers both lists; it appears when either has entries, and
        // notes are listed before text boxes.
        if ((ungroupedNotes != null && !ungroupedNotes.isEmpty()) || (ungroupedText != null && !ungroupedText.isEmpty())) {
            prompt.append("UNGROUPED ITEMS:\n");
            // Each list is null-checked separately, since either may be absent while the other one
            // triggered the heading.
            if (ungroupedNotes != null) {
                for (Map<String, Object> note : ungroupedNotes) {
                    prompt.append("- ").append(note.get("text")).append("\n");
                }
            }
            if (ungroupedText != null) {
                for (Map<String, Object> text : ungroupedText) {
                    prompt.append("- ").append(text.get("text")).append("\n");
                }
            }
            prompt.append("\n");
        }
    }

    /**
     * Builds a short sticky-note prompt in one of two modes: generate when there is no text, edit
     * otherwise. The mode decides the rules, whether the text to edit is shown, the default
     * instruction and the closing cue, while editType selects one task sentence.
     */
    public String buildQuickEditPrompt(String textContent, String editType, String customPrompt) {
        StringBuilder prompt = new StringBuilder();

        // Whitespace-only text counts as absent, so '   ' selects generate mode and the text block
        // is left out.
        boolean isGenerateMode = textContent == null || textContent.trim().isEmpty();

        prompt.append("You are Charlie, an expert writing assistant for collaborative whiteboards. ");

        if (isGenerateMode) {
            prompt.append("Your task is to generate content according to the user's request.\n\n");

            prompt.append("RULES:\n");
            prompt.append("- Return ONLY the generated content, no explanations or comments\n");
            prompt.append("- Create clear, concise, and useful content\n");
            prompt.append("- Format appropriately for a sticky note (keep it focused)\n");
            prompt.append("- Do not add quotes around the text\n\n");

            prompt.append("TASK:\n");
        } else {
            prompt.append("Your task is to quickly edit the provided text according to the user's request.\n\n");

            prompt.append("RULES:\n");
            prompt.append("- Return ONLY the edited text, no explanations or comments\n");
            prompt.append("- Preserve the core meaning and intent\n");
            prompt.append("- Keep the same approximate length unless requested otherwise\n");
            prompt.append("- Do not add quotes around the text\n\n");

            // The text to edit is inserted exactly as given, without trimming, and only in edit
            // mode.
            prompt.append("ORIGINAL TEXT:\n");
            prompt.append(textContent).append("\n\n");

            prompt.append("TASK:\n");
        }

        // editType is matched by string equality, so a null editType throws NullPointerException;
        // unknown values reach the default branch, whose text depends on the mode.
        switch (editType) {
            case "rewrite":
                prompt.append("Rewrite this text for better clarity and readability while preserving all key information.");
                break;
            case "grammar":
                prompt.append("Fix all grammar and spelling errors. Improve sentence structure if needed.");
                break;
            case "tone_friendly":
                prompt.append("Rewrite this in a friendly, warm, and approachable tone.");
                break;
            case "tone_professional":
                prompt.append("Rewrite this in a professional, formal, and business-appropriate tone.");
                break;
            case "tone_business":
                prompt.append("Rewrite this in a clear, business-focused tone emphasizing outcomes and value.");
                break;
            case "tone_fun":
                prompt.append("Rewrite this in a fun, engaging, and energetic tone.");
                break;
            case "translate_es":
                prompt.append("Translate this text to Spanish. Maintain the tone and style.");
                break;
            case "translate_fr":
                prompt.append("Translate this text to French. Maintain the tone and style.");
                break;
            case "translate_de":
                prompt.append("Translate this text to German. Maintain the tone and style.");
                break;
            case "translate_zh":
                prompt.append("Translate this text to Simplified Chinese. Maintain the tone and style.");
                break;
            case "translate_ja":
                prompt.append("Translate this text to Japanese. Maintain the tone and style.");
                break;
            case "custom":
                // A non-blank custom instruction is trimmed and becomes the whole task; null or
                // blank falls back to 'Improve this text.' in either mode.
                if (customPrompt != null && !customPrompt.trim().isEmpty()) {
                    prompt.append(customPrompt.trim());
                } else {
                    prompt.append("Improve this text.");
                }
                break;
            default:
                if (isGenerateMode) {
                    prompt.append("Generate helpful content for a sticky note.");
                } else {
                    prompt.append("Improve the clarity and quality of this text.");
                }
        }

        // The closing cue marks where the answer starts, GENERATED CONTENT or EDITED TEXT,
        // matching the mode.
        if (isGenerateMode) {
            prompt.append("\n\nGENERATED CONTENT:");
        } else {
            prompt.append("\n\nEDITED TEXT:");
        }

        return prompt.toString();
    }

    /**
     * Color palette, design guidelines, the user request, an optional style preference, a
     * two-frame JSON example and layout rules. Only userPrompt and stylePreference vary, and
     * userPrompt is printed without a null check.
     */
    public String buildTemplateGenerationPrompt(String userPrompt, String stylePreference) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are Charlie, an expert visual collaboration assistant specializing in creating board templates. ");
        prompt.append("Your task is to generate a structured template with frames and sticky notes based on the user's description.\n\n");

        prompt.append("### Available Colors\n\n");
        prompt.append("**Frame Colors** (use darker/saturated colors - frame headers will have white text):\n");
        prompt.append("RECOMMENDED for frames: #F2C920 (Gold), #F38B38 (Orange), #83CC62 (Green), ");
        prompt.append("#EB536C (Red), #58BBB3 (Teal), #E27DAD (Pink), #5DD0F8 (Blue), ");
        prompt.append("#AF71BA (Purple), #687AFF (Blue)\n");
        prompt.append("AVOID for frames: #F2F4F6 (too light), #FCFAA2 (too light), #CCF780 (too light)\n\n");
        prompt.append("**Note Colors** (any color works - notes have dark text):\n");
        prompt.append("#F2F4F6 (Light Gray), #FCFAA2 (Yellow), #CCF780 (Light Green), #F2C920 (Gold), ");
        prompt.append("#BEDC45 (Lime), #F38B38 (Orange), #83CC62 (Green), #EB536C (Red), ");
        prompt.append("#58BBB3 (Teal), #E27DAD (Pink), #5DD0F8 (Light Blue), #F9C1D9 (Light Pink), ");
        prompt.append("#96BFF3 (Sky Blue), #AF71BA (Purple), #687AFF (Blue)\n\n");

        prompt.append("### Design Guidelines\n\n");
        prompt.append("1. **Frame Sizing:**\n");
        prompt.append("   - Width: 350-500px (typically 400px)\n");
        prompt.append("   - Height: 400-700px (typically 500px)\n");
        prompt.append("   - Maintain consistent sizing for similar frames\n\n");

        prompt.append("2. **Spacing:**\n");
        prompt.append("   - Minimum 60px between frames horizontally\n");
        prompt.append("   - Minimum 80px between frames vertically\n");
        prompt.append("   - Start first frame at (100, 100) for top-left positioning\n\n");

        prompt.append("3. **Content Inside Frames:**\n");
        prompt.append("   - Add 2-4 sample sticky notes per frame\n");
        prompt.append("   - Sticky notes are best for: bullet points, tasks, ideas, feedback\n");
        prompt.append("   - Note size: 180x180px (square sticky notes)\n");
        prompt.append("   - Relative position from frame's top-left: start at (20, 50) with spacing\n");
        prompt.append("   - Vertical spacing between notes: 200px\n");
        prompt.append("   - Horizontal spacing between notes (if multiple columns): 200px\n");
        prompt.append("   - Use sticky notes (category: 'note') for most templates\n\n");

        prompt.append("4. **Color Harmony:**\n");
        prompt.append("   - Use complementary colors for adjacent frames\n");
        prompt.append("   - Use lighter colors (#FCFAA2, #CCF780, #F9C1D9) for positive/creative sections\n");
        prompt.append("   - Use warmer colors (#EB536C, #F38B38) for risks/challenges\n");
        prompt.append("   - Use cooler colors (#58BBB3, #96BFF3, #AF71BA) for analytical sections\n\n");

        prompt.append("5. **Layout Patterns:**\n");
        prompt.append("   - Linear (left-to-right): For processes, timelines, workflows\n");
        prompt.append("   - Grid (2x2 or 3x3): For comparisons, categories, SWOT\n");
        prompt.append("   - Radial: For brainstorming with central theme\n\n");

        prompt.append("### User Request\n\n");
        prompt.append(userPrompt).append("\n\n");

        // The style preference is printed only when non-null and non-empty; whitespace-only text
        // is still printed.
        if (stylePreference != null && !stylePreference.isEmpty()) {
            prompt.append("### Style Preference\n\n");
            prompt.append(stylePreference).append("\n\n");
        }

        prompt.append("### Output Format\n\n");
        prompt.append("Return a JSON object with this EXACT structure:\n\n");
        prompt.append("{\n");
        prompt.append("  \"templateName\": \"Template Name\",\n");
        prompt.append("  \"description\": \"Brief explanation of the template's purpose and how to use it (2-3 sentences)\",\n");
        prompt.append("  \"frames\": [\n");
        prompt.append("    {\n");
        prompt.append("      \"title\": \"Column 1\",\n");
        prompt.append("      \"color\": \"#58BBB3\",\n");
        prompt.append("      \"position\": {\"x\": 100, \"y\": 100},\n");
        prompt.append("      \"size\": {\"width\": 400, \"height\": 600},\n");
        prompt.append("      \"notes\": [\n");
        prompt.append("        {\n");
        prompt.append("          \"text\": \"Sample note text (actionable, specific, or example)\",\n");
        prompt.append("          \"color\": \"#FCFAA2\",\n");
        prompt.append("          \"relativePosition\": {\"x\": 20, \"y\": 60}\n");
        prompt.append("        }\n");
        prompt.append("      ]\n");
        prompt.append("    },\n");
        prompt.append("    {\n");
        prompt.append("      \"title\": \"Column 2\",\n");
        prompt.append("      \"color\": \"#83CC62\",\n");
        prompt.append("      \"position\": {\"x\": 700, \"y\": 100},\n");
        prompt.append("      \"size\": {\"width\": 400, \"height\": 600},\n");
        prompt.append("      \"notes\": [\n");
        prompt.append("        {\n");
        prompt.append("          \"text\": \"Another sample note\",\n");
        prompt.append("          \"color\": \"#CCF780\",\n");
        prompt.append("          \"relativePosition\": {\"x\": 20, \"y\": 60}\n");
        prompt.append("        }\n");
        prompt.append("      ]\n");
        prompt.append("    }\n");
        prompt.append("  ]\n");
        prompt.append("}\n\n");

        prompt.append("### Critical Rules\n\n");
        prompt.append("- Return ONLY the JSON object, starting with { and ending with }\n");
        // Unlike the other JSON prompts in this class, this one allows the answer to be wrapped in
        // a json code fence.
        prompt.append("- You may wrap it in ```json ... ``` markdown blocks if needed\n");
        prompt.append("- Do NOT add any explanations before or after the JSON\n");
        prompt.append("- All positions must be integers (no decimals)\n");
        prompt.append("- Use color codes EXACTLY as listed above (with # symbol)\n");
        prompt.append("- **IMPORTANT: Frame headers will display with WHITE text, so use DARKER colors (#58BBB3, #83CC62, #F38B38, etc)**\n");
        prompt.append("- Avoid light colors (#F2F4F6, #FCFAA2, #CCF780) for frames as they won't contrast with white text\n");
        prompt.append("- **Frame sizing:** Use width 350-450px, height 500-700px for column-like frames\n");
        // The spacing formula places columns 600 px apart, at x = 100, 700, 1300 and so on; with a
        // 400 px frame width that leaves a 200 px gap between frames.
        prompt.append("- **Frame spacing (CRITICAL):** For column layouts, use this formula:\n");
        prompt.append("  - Column 1: x = 100\n");
        prompt.append("  - Column 2: x = previous_x + 600 (e.g., 100 + 600 = 700)\n");
        prompt.append("  - Column 3: x = previous_x + 600 (e.g., 700 + 600 = 1300)\n");
        prompt.append("  - Column 4+: continue adding 600px between each column\n");
        prompt.append("  - This ensures adequate spacing between frames (minimum 150px visual gap)\n");
        prompt.append("- **Note positioning:** First note should start at y:60-80 (below header), vertical spacing 200-220px between notes\n");
        prompt.append("- Ensure no frames overlap\n");
        prompt.append("- Sample note text should be placeholder content that guides users\n");
        prompt.append("- Description should explain the template's purpose and usage\n");
        prompt.append("- Generate at least 2-4 notes per frame\n\n");

        prompt.append("Generate the template JSON now:");

        return prompt.toString();
    }
}
