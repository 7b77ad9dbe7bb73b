package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This Spring component has no fields. Every method only assembles and returns a prompt string, so
 * one instance serves all callers.
 */
@Component
public class PromptBuilderUtils {

    /**
     * Build prompt for objective rewrite WITH description generation
     */
    public String buildObjectiveRewriteWithDescriptionPrompt(String objective, 
                                                              List<String> features,
                                                              Map<String, Object> businessContext) {
        
        StringBuilder prompt = new StringBuilder();
        
        // The JSON-only instructions come before the role line. The Output Format at the end names
        // the required keys "Objective" and "Description". Renaming those keys changes the shape
        // of the response the model is asked to return.
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("You are a Product Owner refining a PI Objective for clarity and alignment.\n\n");
        
        // The context section and two newlines are appended whatever the map holds. A null or
        // empty businessContext is passed to buildContextSection as it is.
        String businessContextSection = buildContextSection(businessContext);
        prompt.append(businessContextSection).append("\n\n");
        
        prompt.append("### Task:\n");
        prompt.append("Rewrite the objective title for clarity and professional tone.\n");
        prompt.append("Generate a comprehensive description explaining the business value and measurable outcomes.\n\n");
        
        // The objective is inserted verbatim. A null objective is written as the text "null" by
        // StringBuilder.
        prompt.append("### Current Objective:\n").append(objective).append("\n\n");
        
        // A null or empty list leaves out the whole feature block. Indices start at 0, and a null
        // element prints as "null".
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
        
        prompt.append("### Description Requirements (3-5 sentences):\n");
        prompt.append("1. VALUE: Business problem being solved\n");
        prompt.append("2. OUTCOME: Observable/verifiable achievement\n");
        prompt.append("3. APPROACH: High-level how (mention features if provided)\n");
        prompt.append("4. SUCCESS: Clear completion criteria\n");
        // "[Company] will" is a literal phrase the model is told to avoid. It is not a placeholder
        // filled in here.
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
        
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("You are a Product Owner correcting grammar and spelling in a PI Objective.\n\n");
        
        // Unlike the rewrite and tone builders, this one skips the context section when the map is
        // null or empty. In that case no section and no extra blank lines are written.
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
        
        // The objective-to-features map is serialised with Jackson so the titles appear as JSON
        // keys, which the output rules require the model to copy exactly. If serialisation throws,
        // the map's own toString() is used instead. That text is not JSON, but the prompt can
        // still be built.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            prompt.append(objectMapper.writeValueAsString(objectivesDict)).append("\n\n");
        } catch (Exception e) {
            prompt.append(objectivesDict.toString()).append("\n\n");
        }
        
        prompt.append("# CONTEXTUAL CONSTRAINTS\n");
        prompt.append("Apply the following constraints to the tone, style, and content of the descriptions.\n\n");
        
        prompt.append("## Business Context\n");
        prompt.append(businessContextStr).append("\n\n");
        
        prompt.append("## Emphasis Guidelines\n");
        prompt.append("Prioritize these areas according to their weights in your descriptions:\n");
        prompt.append(emphasisTextStr).append("\n\n");
        
        prompt.append("## User Notes\n");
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
        // Exact input titles as keys let each returned description line up with one entry of the
        // input map.
        prompt.append("4.  The keys of the JSON dictionary must be the exact objective titles provided in the INPUT DATA.\n");
        prompt.append("5.  The values must be the newly generated description strings.\n\n");
        
        prompt.append("## Expected JSON Schema Example\n");
        prompt.append("{\n");
        prompt.append("    \"Objective Title 1\": \"The generated professional description string goes here...\",\n");
        prompt.append("    \"Objective Title 2\": \"Another generated description string goes here...\"\n");
        prompt.append("}\n\n");
        // The prompt ends with this cue and no trailing newline, so the model's reply follows
        // directly after it.
        prompt.append("Start JSON Output:");

        return prompt.toString();
    }
    
    /**
     * Returns null when the key is absent or mapped to null, and otherwise the value's toString().
     * The map itself must not be null.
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
        // features must not be null here, because size() and stream() are called on it without a
        // guard. The single-objective builders do check it.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("CRITICAL: Your response MUST start with { and contain ONLY valid JSON.\n");
        prompt.append("NO reasoning, NO thinking, NO explanations before or after JSON.\n");
        // In addition to the JSON-only preamble the other builders share, this builder also
        // forbids XML-style tags.
        prompt.append("Do NOT use <reasoning>, <thinking>, or any XML tags.\n");
        prompt.append("Start your response immediately with the JSON object.\n\n");
        
        prompt.append("# ROLE\nYou are a Product Owner creating PI Objectives.\n\n");
        
        String businessContextSection = buildContextSection(businessContext);
        // The section is appended only when the returned text is non-null and non-empty, so an
        // empty result adds no blank lines.
        if (businessContextSection != null && !businessContextSection.isEmpty()) {
            prompt.append(businessContextSection).append("\n\n");
        }
        
        if (context != null && !context.isEmpty()) {
            prompt.append("# USER GUIDANCE\n").append(context).append("\n\n");
        }
        
        // numObjectives is written into the task, the title-prefix rule, the example keys, the
        // example warnings and the final requirements. All of them read this one parameter, so the
        // model always sees a single count. No range check is made on it.
        prompt.append("# TASK\nGenerate exactly ").append(numObjectives)
              .append(" PI Objectives from the indexed features below.\n\n");
        
        // Add step-by-step reasoning guide
        prompt.append("For each objective, follow this mental process (do not output this thinking):\n");
        prompt.append("1. Look at the grouped features and ask: What business problem do they collectively solve?\n");
        prompt.append("2. Ask: What strategic capability or outcome do they enable?\n");
        prompt.append("3. Write a title that captures ONLY that business outcome/capability\n");
        prompt.append("4. In the description, explain the problem, outcome, approach (mentioning features), and success criteria\n\n");
        
        // Add description format guidance
        prompt.append("# DESCRIPTION REQUIREMENTS\n");
        // This builder asks for 3-6 sentences, while the single-objective builders ask for 3-5.
        // The final requirements repeat "3-6" and should change together with this line.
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
        // The index range comes from the feature count and has to match the indices printed in the
        // feature list, which start at 0. With 6 features this reads "(0-5)". The final
        // requirements repeat the same range.
        prompt.append("5. Every feature index (0-").append(features.size()-1).append(") must be mapped at least once\n");
        // Every title is prefixed with its position over the total. With numObjectives = 4 the
        // titles start "1/4: ", "2/4: ", "3/4: " and "4/4: ".
        prompt.append("6. Each objective title MUST start with 'N/").append(numObjectives).append(": ' where N is 1,2,3...\n");
        prompt.append("7. Objective titles should be 6-12 words, pure business outcomes\n");
        prompt.append("8. Return ONLY raw JSON - NO explanations, NO reasoning, NO thinking process\n\n");
        
        // Complete example showing the expected detail level
        prompt.append("# REQUIRED OUTPUT FORMAT\n");
        prompt.append("Below is an example with 2 objectives. YOU MUST GENERATE ").append(numObjectives).append(" OBJECTIVES.\n");
        prompt.append("Do NOT copy this example - generate ").append(numObjectives).append(" unique objectives with real content.\n\n");
        prompt.append("{\n");
        prompt.append("  \"objectives\": {\n");
        // The example keys use the same "N/total: " prefix with numObjectives filled in. The
        // sample therefore agrees with the title-prefix rule even though it shows only 2
        // objectives.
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

        prompt.append("# INPUT FEATURES (indexed)\n");
        if (hasDescs) {
            prompt.append("Some features include a Description from the ALM tool. Use both the title and description to deeply understand the business intent, then group features into meaningful objectives and write richer objective descriptions.\n\n");
        }
        for (int i = 0; i < features.size(); i++) {
            prompt.append(i).append(": ").append(features.get(i)).append("\n");
        }
        
        prompt.append("\n# CRITICAL - FINAL REQUIREMENTS\n");
        prompt.append("Generate COMPLETE, REAL JSON with:\n");
        prompt.append("- Exactly ").append(numObjectives).append(" unique objectives\n");
        prompt.append("- Full, detailed descriptions (3-6 complete sentences each)\n");
        prompt.append("- Real feature index numbers (0-").append(features.size()-1).append(")\n");
        // The two output maps are tied by key. Each title must appear in both "objectives" and
        // "descriptions" with identical text, including its "N/total: " prefix.
        prompt.append("- Every objective must have matching entries in both 'objectives' and 'descriptions'\n");
        prompt.append("- Close all braces properly - final structure ends with } }\n");
        prompt.append("\nOutput only the JSON object. Begin now:\n");
        
        return prompt.toString();
    }

}
