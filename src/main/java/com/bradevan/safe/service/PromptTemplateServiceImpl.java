package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.helper.ConditionalHelpers;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.dto.DependencyPromptRequest;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.persistence.entity.AIAnalysisPrompt;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Each getter looks up a stored prompt by PromptType and falls back to PromptBuilderUtils when the
 * document is missing, empty or fails to render. Only a null request or payload, where checked,
 * reaches the caller as an exception.
 */
@Service
public class PromptTemplateServiceImpl implements PromptTemplateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PromptTemplateServiceImpl.class);

    // Thread-safe date formatter
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);

    private final PromptBuilderUtils promptBuilderUtils;
    private final MongoTemplate mongoTemplate;
    private final Handlebars handlebars;

    @Autowired
    public PromptTemplateServiceImpl(PromptBuilderUtils promptBuilderUtils, MongoTemplate mongoTemplate) {
        this.promptBuilderUtils = promptBuilderUtils;
        this.mongoTemplate = mongoTemplate;
        // One Handlebars instance is shared, and every substitution compiles its template again on
        // each call. A malformed template throws at compile time, and the calling getter's catch
        // turns that into a fallback. Handlebars escapes HTML in {{x}} output, so stored templates
        // need {{{x}}} wherever raw text such as quotes or angle brackets must survive. Variables
        // absent from the context render as empty text.
        this.handlebars = new Handlebars();
        // Register built-in helpers for conditional rendering
        this.handlebars.registerHelpers(ConditionalHelpers.class);
    }

    /**
     * Get dependency prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param request the dependency prompt request
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getDependencyPrompt(DependencyPromptRequest request) throws Exception {
        // Only this getter and the payload-based ones reject null up front. The others pass nulls
        // on to substitution or to the builder.
        if (request == null) {
            throw new IllegalArgumentException("DependencyPromptRequest must not be null");
        }

        // If regeneration flag is enabled, use DEPENDENCY_REGENERATION prompt
        if (request.isRegeneration()) {
            // Try to get regeneration prompt from MongoDB
            AIAnalysisPrompt regenPromptDoc = getPromptFromMongoDB(
                    AIAnalysisPrompt.PromptType.DEPENDENCY_REGENERATION);
            
            // A stored regeneration template is used only when it has text. Otherwise the general
            // builder below receives the full request, including the regeneration flag and the
            // existing content.
            if (regenPromptDoc != null && regenPromptDoc.getPromptText() != null && 
                !regenPromptDoc.getPromptText().isEmpty()) {
                try {
                    // Substitute template variables with regeneration-specific parameters
                    return substituteTemplateVariablesForRegeneration(
                            regenPromptDoc.getPromptText(),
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
                } catch (Exception e) {
                    // Errors on this path log the full trace. The board, edit and risk getters log
                    // only the message, at warn level.
                    LOGGER.error("Failed to substitute template variables for regeneration prompt, falling back to Java code: {}",
                            StringUtils.getTraceString(e));
                    // Fall through to Java code fallback
                }
            } else {
                LOGGER.debug("MongoDB regeneration prompt not available, using Java code fallback");
            }
            
            // Fallback to Java code for regeneration (passing the entire request)
            return promptBuilderUtils.buildDependencyGenerationPrompt(request);
        }

        // Try to get prompt from MongoDB first (regular generation)
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.DEPENDENCY_GENERATION);

        // If MongoDB returns a valid prompt, use it
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                // Substitute template variables with actual values
                return substituteTemplateVariables(
                        promptDoc.getPromptText(),
                        request.getSourceItemTitle(),
                        request.getSourceTeamsAndSprints(),
                        request.getTargetItemTitles(),
                        request.getTargetTeamsAndSprints(),
                        request.getLinkType(),
                        request.getUserPrompt(),
                        request.getSourceBoard(),
                        request.getTargetBoard(),
                        request.getResponsible(),
                        request.getTargetDate(),
                        request.getStatus()
                );
            } catch (Exception e) {
                LOGGER.error("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        StringUtils.getTraceString(e));
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code (passing the entire request)
        return promptBuilderUtils.buildDependencyGenerationPrompt(request);
    }

    /**
     * Substitute template variables in Collab Board prompt template.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param data the canvas data map
     * @param boardTitle the board title
     * @param boardType the board type (can be null)
     * @param boardDescription the board description (can be null)
     * @param promptType the prompt type (summary, quick-summary, detailed-report, etc.)
     * @param customPrompt the custom prompt (can be null)
     * @param userPrompt the user prompt to include (can be null or empty)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteCollabBoardVariables(String template, Map<String, Object> data, String boardTitle,
                                                  String boardType, String boardDescription, String promptType,
                                                  String customPrompt, String userPrompt) throws IOException {
        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add basic variables
        context.put("boardTitle", boardTitle != null ? boardTitle : "");
        context.put("boardType", boardType != null ? boardType : "");
        context.put("boardDescription", boardDescription != null ? boardDescription : "");
        // A null promptType renders as "summary". Whatever value is given is passed through
        // without validation.
        context.put("promptType", promptType != null ? promptType : "summary");
        context.put("customPrompt", customPrompt != null ? customPrompt : "");
        context.put("userPrompt", userPrompt != null ? userPrompt : "");
        // The type and description flags test isEmpty, while the custom and user prompt flags
        // trim. A whitespace-only board type therefore counts as present.
        context.put("hasBoardType", boardType != null && !boardType.isEmpty());
        context.put("hasBoardDescription", boardDescription != null && !boardDescription.isEmpty());
        context.put("hasCustomPrompt", customPrompt != null && !customPrompt.trim().isEmpty());
        context.put("hasUserPrompt", userPrompt != null && !userPrompt.trim().isEmpty());

        // Add canvas data variables
        if (data != null) {
            // Each key missing from a non-null map falls back to 0 or an empty list, so {{#each}}
            // over it renders nothing.
            context.put("totalItems", data.get("totalItems") != null ? data.get("totalItems") : 0);
            context.put("containers", data.get("containers") != null ? data.get("containers") : java.util.Collections.emptyList());
            context.put("ungroupedNotes", data.get("ungroupedNotes") != null ? data.get("ungroupedNotes") : java.util.Collections.emptyList());
            context.put("ungroupedText", data.get("ungroupedText") != null ? data.get("ungroupedText") : java.util.Collections.emptyList());
            // ungroupedShapes is the one list here with no has-flag, so templates must test the
            // list itself.
            context.put("ungroupedShapes", data.get("ungroupedShapes") != null ? data.get("ungroupedShapes") : java.util.Collections.emptyList());
            context.put("relationships", data.get("relationships") != null ? data.get("relationships") : java.util.Collections.emptyList());

            // Add boolean flags for conditional rendering
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> containers = (List<Map<String, Object>>) data.get("containers");
            context.put("hasContainers", containers != null && !containers.isEmpty());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> ungroupedNotes = (List<Map<String, Object>>) data.get("ungroupedNotes");
            context.put("hasUngroupedNotes", ungroupedNotes != null && !ungroupedNotes.isEmpty());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> ungroupedText = (List<Map<String, Object>>) data.get("ungroupedText");
            context.put("hasUngroupedText", ungroupedText != null && !ungroupedText.isEmpty());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> relationships = (List<Map<String, Object>>) data.get("relationships");
            context.put("hasRelationships", relationships != null && !relationships.isEmpty());
        } else {
            // Empty canvas
            context.put("totalItems", 0);
            context.put("containers", java.util.Collections.emptyList());
            context.put("ungroupedNotes", java.util.Collections.emptyList());
            context.put("ungroupedText", java.util.Collections.emptyList());
            context.put("ungroupedShapes", java.util.Collections.emptyList());
            context.put("relationships", java.util.Collections.emptyList());
            context.put("hasContainers", false);
            context.put("hasUngroupedNotes", false);
            context.put("hasUngroupedText", false);
            context.put("hasRelationships", false);
        }

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Substitute template variables in Quick Edit prompt template.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param textContent the text to edit
     * @param editType the edit type (rewrite, grammar, tone_friendly, etc.)
     * @param customPrompt the custom prompt (can be null)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteQuickEditVariables(String template, String textContent, String editType,
                                               String customPrompt) throws IOException {
        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add variables
        context.put("textContent", textContent != null ? textContent : "");
        // The flags below compare the raw argument. A null editType renders its text as "rewrite",
        // yet isRewrite and every other flag stay false.
        context.put("editType", editType != null ? editType : "rewrite");
        context.put("customPrompt", customPrompt != null ? customPrompt : "");
        // A whitespace-only custom prompt is still placed in customPrompt, but the flag treats it
        // as absent.
        context.put("hasCustomPrompt", customPrompt != null && !customPrompt.trim().isEmpty());

        // Add enum-like boolean flags for each edit type
        context.put("isRewrite", "rewrite".equals(editType));
        context.put("isGrammar", "grammar".equals(editType));
        context.put("isToneFriendly", "tone_friendly".equals(editType));
        context.put("isToneProfessional", "tone_professional".equals(editType));
        context.put("isToneBusiness", "tone_business".equals(editType));
        context.put("isToneFun", "tone_fun".equals(editType));
        context.put("isTranslateEs", "translate_es".equals(editType));
        context.put("isTranslateFr", "translate_fr".equals(editType));
        context.put("isTranslateDe", "translate_de".equals(editType));
        context.put("isTranslateZh", "translate_zh".equals(editType));
        context.put("isTranslateJa", "translate_ja".equals(editType));
        context.put("isCustom", "custom".equals(editType));

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Substitute template variables in Template Generation prompt template.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param userPrompt the user's description/prompt
     * @param stylePreference the style preference (optional)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteTemplateGenerationVariables(String template, String userPrompt,
                                                        String stylePreference) throws IOException {
        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add variables
        context.put("userPrompt", userPrompt != null ? userPrompt : "");
        context.put("stylePreference", stylePreference != null ? stylePreference : "");
        // The flag uses isEmpty without trim, so a whitespace-only preference counts as present.
        context.put("hasStylePreference", stylePreference != null && !stylePreference.isEmpty());

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Get PI Planning Report prompt from MongoDB; returns null so the caller can fall back if unavailable.
     *
     * @param placeholders a map of placeholder key-value pairs to substitute in the template
     * @param templateFormat the markdown template format (can be null)
     * @return the generated prompt with placeholders replaced, or null if MongoDB is unavailable
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getPIPlanningReportPrompt(Map<String, String> placeholders, String templateFormat)
            throws Exception {
        // Try to get prompt from MongoDB first
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(
                AIAnalysisPrompt.PromptType.PI_PLANNING_REPORT);

        // If MongoDB returns a valid prompt, use it
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            // This report getter does not build a Java fallback itself. Any miss or failure
            // returns null, and the caller must check for it.
            try {
                // Substitute placeholders with actual values using simple string replacement
                return substitutePlaceholders(promptDoc.getPromptText(), placeholders);
            } catch (Exception e) {
                LOGGER.error("Failed to substitute placeholders from MongoDB prompt, " +
                                "falling back to Java code: {}", StringUtils.getTraceString(e));
                return null; // Return null to indicate fallback needed
            }
        } else {
            LOGGER.debug("MongoDB prompt not available for PI Planning Report, " +
                    "using Java code fallback");
            return null; // Return null to indicate fallback needed
        }
    }

    /**
     * Get End of Increment Report prompt from MongoDB; returns null so the caller can fall back if unavailable.
     *
     * @param placeholders a map of placeholder key-value pairs to substitute in the template
     * @param templateFormat the markdown template format (can be null)
     * @return the generated prompt with placeholders replaced, or null if MongoDB is unavailable
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getEndOfIncrementReportPrompt(Map<String, String> placeholders, String templateFormat)
            throws Exception {
        // Try to get prompt from MongoDB first
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(
                AIAnalysisPrompt.PromptType.END_OF_INCREMENT_REPORT);

        // If MongoDB returns a valid prompt, use it
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            // Same contract as the PI Planning getter: null means the caller has to build the
            // prompt another way.
            try {
                // Substitute placeholders with actual values using simple string replacement
                return substitutePlaceholders(promptDoc.getPromptText(), placeholders);
            } catch (Exception e) {
                LOGGER.error("Failed to substitute placeholders from MongoDB prompt, " +
                                "falling back to Java code: {}", StringUtils.getTraceString(e));
                return null; // Return null to indicate fallback needed
            }
        } else {
            LOGGER.debug("MongoDB prompt not available for End of Increment Report, " +
                    "using Java code fallback");
            return null; // Return null to indicate fallback needed
        }
    }

    /**
     * Substitute placeholders in a template string using simple string replacement.
     *
     * @param templateText the template text with placeholders like {{key}}
     * @param placeholders a map of placeholder key-value pairs
     * @return the template with placeholders replaced
     */
    private String substitutePlaceholders(String templateText, Map<String, String> placeholders) {
        // A null map returns the template unchanged, with every {{key}} still in it.
        if (templateText == null || placeholders == null) {
            return templateText;
        }

        String result = templateText;
        // Replacement is literal, not regex, and runs in the map's iteration order. A value that
        // itself contains "{{otherKey}}" is replaced again only if that key comes later.
        // Placeholders with no entry stay in the text as written, and nothing is HTML-escaped
        // here. Example: {"team": "Alpha"} turns "{{team}} plan" into "Alpha plan".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String placeholder = "{{" + entry.getKey() + "}}";
            // A null value removes its placeholder entirely rather than printing "null".
            String value = entry.getValue() != null ? entry.getValue() : "";
            result = result.replace(placeholder, value);
        }

        return result;
    }

    /**
     * Get Collab Board prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param data the canvas data map
     * @param boardTitle the board title
     * @param boardType the board type (can be null)
     * @param boardDescription the board description (can be null)
     * @param promptType the prompt type (summary, quick-summary, detailed-report, etc.)
     * @param customPrompt the custom prompt (can be null)
     * @param userPrompt the user prompt to include (can be null or empty)
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getCollabBoardPrompt(Map<String, Object> data, String boardTitle, String boardType,
                                       String boardDescription, String promptType, String customPrompt,
                                       String userPrompt) throws Exception {
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.COLLAB_BOARD_SUMMARY);
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                return substituteCollabBoardVariables(
                        promptDoc.getPromptText(),
                        data,
                        boardTitle,
                        boardType,
                        boardDescription,
                        promptType,
                        customPrompt,
                        userPrompt
                );
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        e.getMessage());
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code
        CanvasBoard board = new CanvasBoard();
        // The Java builder takes a board object, so a fresh one is filled with only title, type
        // and description. This method never saves it.
        board.setTitle(boardTitle);
        board.setType(boardType);
        board.setDescription(boardDescription);
        return promptBuilderUtils.buildCollabBoardPrompt(data, board, promptType, customPrompt, userPrompt);
    }

    /**
     * Get Quick Edit prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param textContent the text to edit
     * @param editType the edit type (rewrite, grammar, tone_friendly, etc.)
     * @param customPrompt the custom prompt (can be null)
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getQuickEditPrompt(String textContent, String editType, String customPrompt) throws Exception {
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.COLLAB_BOARD_QUICK_EDIT);
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                return substituteQuickEditVariables(
                        promptDoc.getPromptText(),
                        textContent,
                        editType,
                        customPrompt
                );
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        e.getMessage());
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code
        return promptBuilderUtils.buildQuickEditPrompt(textContent, editType, customPrompt);
    }

    /**
     * Get Template Generation prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param userPrompt the user's description/prompt
     * @param stylePreference the style preference (optional)
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getTemplateGenerationPrompt(String userPrompt, String stylePreference) throws Exception {
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.COLLAB_BOARD_TEMPLATE_GENERATION);
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                return substituteTemplateGenerationVariables(
                        promptDoc.getPromptText(),
                        userPrompt,
                        stylePreference
                );
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        e.getMessage());
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code
        return promptBuilderUtils.buildTemplateGenerationPrompt(userPrompt, stylePreference);
    }

    @Override
    public String getPortfolioIntentSystemPrompt() throws Exception {
        // PORTFOLIO_INTENT: system prompt comes from promptText field in MongoDB
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.PORTFOLIO_INTENT);
        if (promptDoc != null && promptDoc.getPromptText() != null && !promptDoc.getPromptText().isEmpty()) {
            // The stored system prompt is returned verbatim, with no substitution and no ID rule
            // appended, unlike the value-summary getters.
            return promptDoc.getPromptText();
        }
        LOGGER.debug("MongoDB portfolio intent (promptText as system) not available, using Java code fallback");
        return promptBuilderUtils.buildPortfolioIntentSystemPrompt();
    }

    @Override
    public String getPortfolioIntentPrompt(Map<String, Object> intentPayload) throws Exception {
        // Rejected before any lookup, so a null payload never reaches the Java builder.
        if (intentPayload == null) {
            throw new IllegalArgumentException("intentPayload must not be null");
        }
        // PORTFOLIO_INTENT: user prompt template comes from userPrompt field in MongoDB; use {{intent_payload}}
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.PORTFOLIO_INTENT);
        // This reads the userPrompt field of the PORTFOLIO_INTENT document. The system getter
        // reads promptText from the same document, so each call makes its own database lookup.
        if (promptDoc != null && promptDoc.getUserPrompt() != null && !promptDoc.getUserPrompt().isEmpty()) {
            try {
                return substitutePortfolioIntentVariables(promptDoc.getUserPrompt(), intentPayload);
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables for portfolio intent user prompt, falling back to Java code: {}",
                        e.getMessage());
            }
        } else {
            LOGGER.debug("MongoDB portfolio intent (userPrompt) not available, using Java code fallback");
        }
        return promptBuilderUtils.buildPortfolioIntentPrompt(intentPayload);
    }

    @Override
    public AIAnalysisPrompt getPortfolioValueSummaryPrompts(PortfolioValueLLMRequest payload) throws Exception {
        // Checked first so that neither the template path nor the Java builder sees a null
        // request.
        if (payload == null) {
            throw new IllegalArgumentException("payload must not be null");
        }
        // PORTFOLIO_VALUE_SUMMARY: promptText = system, userPrompt = user template with {{payloadJson}}
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.PORTFOLIO_VALUE_SUMMARY);
        // The system and user halves resolve independently. One document can supply one half while
        // Java builds the other.
        String promptText = null;
        String userPrompt = null;
        if (promptDoc != null) {
            if (promptDoc.getPromptText() != null && !promptDoc.getPromptText().isEmpty()) {
                promptText = promptDoc.getPromptText();
            }
            if (promptDoc.getUserPrompt() != null && !promptDoc.getUserPrompt().isEmpty()) {
                // A substitution failure drops only the user half to the Java builder. The stored
                // system prompt is still used.
                try {
                    userPrompt = substitutePortfolioValueSummaryVariables(promptDoc.getUserPrompt(), payload);
                } catch (Exception e) {
                    LOGGER.warn("Failed to substitute template variables for portfolio value summary user prompt: {}",
                            e.getMessage());
                }
            }
        }
        if (promptText == null) {
            LOGGER.debug("MongoDB portfolio value summary (promptText) not available, using Java fallback for system");
            promptText = promptBuilderUtils.buildPortfolioValueSummarySystemPrompt();
        }
        if (userPrompt == null) {
            LOGGER.debug("MongoDB portfolio value summary (userPrompt) not available, using Java fallback for user");
            userPrompt = promptBuilderUtils.buildPortfolioValueSummaryUserPrompt(payload);
        }
        // The rule is added after the fallback, so stored and Java system prompts both carry it.
        // It goes only on the system half. A stored prompt that already contains the rule gets it
        // a second time.
        promptText = appendIdBanRule(promptText);
        AIAnalysisPrompt result = new AIAnalysisPrompt();
        result.setPromptType(AIAnalysisPrompt.PromptType.PORTFOLIO_VALUE_SUMMARY);
        result.setPromptText(promptText);
        result.setUserPrompt(userPrompt);
        return result;
    }

    // ------------------------------------------------------------------
    // THEME_INTENT
    // ------------------------------------------------------------------
    @Override
    public String getThemeIntentSystemPrompt() throws Exception {
        AIAnalysisPrompt doc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.THEME_INTENT);
        if (doc != null && doc.getPromptText() != null && !doc.getPromptText().isEmpty()) {
            // Returned verbatim, with no substitution and no ID rule appended.
            return doc.getPromptText();
        }
        LOGGER.debug("MongoDB theme intent (system) not available, using Java fallback");
        return promptBuilderUtils.buildThemeIntentSystemPrompt();
    }

    @Override
    public String getThemeIntentPrompt(Map<String, Object> intentPayload) throws Exception {
        // Null is rejected before the lookup, so it never falls through to the Java builder.
        if (intentPayload == null) throw new IllegalArgumentException("intentPayload must not be null");
        AIAnalysisPrompt doc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.THEME_INTENT);
        if (doc != null && doc.getUserPrompt() != null && !doc.getUserPrompt().isEmpty()) {
            try {
                return substituteThemeIntentVariables(doc.getUserPrompt(), intentPayload);
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute theme intent user prompt, falling back to Java: {}", e.getMessage());
            }
        } else {
            LOGGER.debug("MongoDB theme intent (userPrompt) not available, using Java fallback");
        }
        return promptBuilderUtils.buildThemeIntentUserPrompt(intentPayload);
    }

    // ------------------------------------------------------------------
    // THEME_VALUE_SUMMARY
    // ------------------------------------------------------------------
    @Override
    public AIAnalysisPrompt getThemeValueSummaryPrompts(Map<String, Object> payload) throws Exception {
        if (payload == null) throw new IllegalArgumentException("payload must not be null");
        AIAnalysisPrompt doc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.THEME_VALUE_SUMMARY);
        String promptText = null;
        String userPrompt = null;
        if (doc != null) {
            if (doc.getPromptText() != null && !doc.getPromptText().isEmpty()) promptText = doc.getPromptText();
            if (doc.getUserPrompt() != null && !doc.getUserPrompt().isEmpty()) {
                // As in the portfolio variant, a failure here falls back for the user half alone.
                try { userPrompt = substituteThemeValueSummaryVariables(doc.getUserPrompt(), payload); }
                catch (Exception e) { LOGGER.warn("Failed to substitute theme value summary user prompt: {}", e.getMessage()); }
            }
        }
        if (promptText == null) {
            LOGGER.debug("MongoDB theme value summary (system) not available, using Java fallback");
            promptText = promptBuilderUtils.buildThemeValueSummarySystemPrompt();
        }
        if (userPrompt == null) {
            LOGGER.debug("MongoDB theme value summary (user) not available, using Java fallback");
            userPrompt = promptBuilderUtils.buildThemeValueSummaryUserPrompt(payload);
        }
        // Applied after both fallbacks, so the Java system prompt gets the rule as well.
        promptText = appendIdBanRule(promptText);
        AIAnalysisPrompt result = new AIAnalysisPrompt();
        result.setPromptType(AIAnalysisPrompt.PromptType.THEME_VALUE_SUMMARY);
        result.setPromptText(promptText);
        result.setUserPrompt(userPrompt);
        return result;
    }

    /**
     * Safety net: appends a rule forbidding internal IDs in visible text.
     * Ensures the rule is present even if MongoDB prompts don't include it.
     */
    private String appendIdBanRule(String systemPrompt) {
        // Null or empty input is returned unchanged rather than becoming a prompt made of only the
        // rule.
        if (systemPrompt == null || systemPrompt.isEmpty()) return systemPrompt;
        String rule = "\n\nCRITICAL \u2014 NO IDs IN VISIBLE TEXT: NEVER include portfolioId, themeId, objectiveId, krId, "
                + "or ANY database identifier (24-character hex strings like \"698e80af1234567890abcdef\", UUIDs) "
                + "in executive_summary, highlights, evidence, what_left, blockers, quarter_risk, leadership_attention items, "
                + "or next_quarter_outlook. IDs are ONLY permitted inside the referenced_items array.";
        return systemPrompt + rule;
    }

    private String substituteThemeIntentVariables(String template, Map<String, Object> intentPayload) throws IOException {
        String intentPayloadJson;
        try {
            // Handlebars HTML-escapes {{x}} output, so the quotes in this JSON reach the prompt as
            // entities unless the stored template uses the triple-brace form {{{intent_payload}}}.
            // If serialization throws, the template still renders with "{}" as the payload.
            intentPayloadJson = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(intentPayload);
        } catch (Exception e) {
            intentPayloadJson = "{}";
        }
        Template t = handlebars.compileInline(template);
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("intent_payload", intentPayloadJson);
        return t.apply(ctx);
    }

    private String substituteThemeValueSummaryVariables(String template, Map<String, Object> payload) throws IOException {
        String payloadJson;
        try {
            // The context key is "payload_json" here. The portfolio variant uses "payloadJson", so
            // stored THEME_VALUE_SUMMARY and PORTFOLIO_VALUE_SUMMARY templates are not
            // interchangeable. A wrong key renders as empty text, not as an error.
            payloadJson = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(payload);
        } catch (Exception e) {
            payloadJson = "{}";
        }
        Template t = handlebars.compileInline(template);
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("payload_json", payloadJson);
        return t.apply(ctx);
    }

    private String substitutePortfolioIntentVariables(String template, Map<String, Object> intentPayload) throws IOException {
        ObjectMapper om = new ObjectMapper();
        String intentPayloadJson;
        try {
            intentPayloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(intentPayload);
        } catch (Exception e) {
            intentPayloadJson = "{}";
        }
        Template compiledTemplate = handlebars.compileInline(template);
        Map<String, Object> context = new HashMap<>();
        context.put("intent_payload", intentPayloadJson);
        return compiledTemplate.apply(context);
    }

    private String substitutePortfolioValueSummaryVariables(String template, PortfolioValueLLMRequest payload) throws IOException {
        ObjectMapper om = new ObjectMapper();
        String payloadJson;
        try {
            // Jackson serializes the request object through its own getters and annotations,
            // pretty-printed. A failure degrades to "{}" instead of aborting, so the model then
            // sees an empty payload.
            payloadJson = om.writerWithDefaultPrettyPrinter().writeValueAsString(payload);
        } catch (Exception e) {
            payloadJson = "{}";
        }
        Template compiledTemplate = handlebars.compileInline(template);
        Map<String, Object> context = new HashMap<>();
        context.put("payloadJson", payloadJson);
        return compiledTemplate.apply(context);
    }

    /**
     * Substitute template variables in the prompt text with actual values.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param sourceItemTitle the source item title
     * @param sourceTeamsAndSprints source teams and sprints (can be null)
     * @param targetItemTitles the titles of all linked items (can be null or empty)
     * @param targetTeamsAndSprints target teams and sprints (can be null)
     * @param linkType the link type (can be null)
     * @param userPrompt the user prompt (can be null)
     * @param sourceBoard the source board name (can be null)
     * @param targetBoard the target board name (can be null)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteTemplateVariables(
            String template,
            String sourceItemTitle,
            String sourceTeamsAndSprints,
            List<String> targetItemTitles,
            String targetTeamsAndSprints,
            String linkType,
            String userPrompt,
            String sourceBoard,
            String targetBoard,
            String responsible,
            String targetDate,
            String status) throws IOException {

        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add basic variables
        context.put("sourceItemTitle", sourceItemTitle != null ? sourceItemTitle : "");
        // The raw value is kept even when it is only whitespace. The matching has-flag tests
        // isEmpty, not trim, so "  " counts as present.
        context.put("sourceTeamsAndSprints", sourceTeamsAndSprints != null ? sourceTeamsAndSprints : "");

        // Handle target item titles (join array)
        if (targetItemTitles != null && !targetItemTitles.isEmpty()) {
            // Example: ["Login", "Billing"] renders as "Login, Billing". An empty or null list
            // gives "" and hasTargetItemTitles false.
            String joinedTitles = String.join(", ", targetItemTitles);
            context.put("targetItemTitles", joinedTitles);
            context.put("hasTargetItemTitles", true);
        } else {
            context.put("targetItemTitles", "");
            context.put("hasTargetItemTitles", false);
        }

        context.put("targetTeamsAndSprints", targetTeamsAndSprints != null ? targetTeamsAndSprints : "");

        // Handle linkType
        String linkTypeValue = (linkType != null && !linkType.isEmpty() && !linkType.equals("-1")) ? linkType : "";
        context.put("linkType", linkTypeValue);
        // This must use the same test as the value above, or a template could show a link-type
        // heading with an empty value.
        context.put("hasLinkType", linkType != null && !linkType.isEmpty() && !linkType.equals("-1"));

        // Handle sourceBoard
        context.put("sourceBoard", sourceBoard != null && !sourceBoard.trim().isEmpty() ? sourceBoard : "");
        context.put("hasSourceBoard", sourceBoard != null && !sourceBoard.trim().isEmpty());

        // Handle targetBoard
        context.put("targetBoard", targetBoard != null && !targetBoard.trim().isEmpty() ? targetBoard : "");
        context.put("hasTargetBoard", targetBoard != null && !targetBoard.trim().isEmpty());

        // Handle userPrompt
        boolean hasUserPrompt = userPrompt != null && !userPrompt.trim().isEmpty();
        // A whitespace-only user prompt is dropped entirely, so templates can rely on
        // hasUserPrompt and the value agreeing.
        context.put("userPrompt", hasUserPrompt ? userPrompt : "");
        context.put("hasUserPrompt", hasUserPrompt);

        // Handle missing data scenarios (for fallback prompt structure)
        context.put("hasSourceTeamsAndSprints", sourceTeamsAndSprints != null && !sourceTeamsAndSprints.isEmpty());
        // isEmpty without trim, so whitespace-only teams and sprints still set this flag.
        context.put("hasTargetTeamsAndSprints", targetTeamsAndSprints != null && !targetTeamsAndSprints.isEmpty());
        
        // Handle responsible, targetDate, and status
        context.put("responsible", responsible != null && !responsible.trim().isEmpty() ? responsible : "Not assigned");
        context.put("targetDate", targetDate != null && !targetDate.trim().isEmpty() ? targetDate : "Not set");
        context.put("status", status != null && !status.trim().isEmpty() ? status : "Not set");

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Substitute template variables in the regeneration prompt text with actual values.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param sourceItemTitle the source item title
     * @param sourceTeamsAndSprints source teams and sprints (can be null)
     * @param targetItemTitles the titles of all linked items (can be null or empty)
     * @param targetTeamsAndSprints target teams and sprints (can be null)
     * @param linkType the link type (can be null)
     * @param userPrompt the user prompt (can be null)
     * @param sourceBoard the source board name (can be null)
     * @param targetBoard the target board name (can be null)
     * @param existingSummary the existing summary (can be null)
     * @param existingDescription the existing description (can be null)
     * @param regenerateSummary whether to regenerate summary
     * @param regenerateDescription whether to regenerate description
     * @param additionalContext additional context from user (can be null)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteTemplateVariablesForRegeneration(
            String template,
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
            String status) throws IOException {

        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add basic variables
        context.put("sourceItemTitle", sourceItemTitle != null ? sourceItemTitle : "");
        context.put("sourceTeamsAndSprints", sourceTeamsAndSprints != null ? sourceTeamsAndSprints : "");

        // Handle target item titles (join array)
        if (targetItemTitles != null && !targetItemTitles.isEmpty()) {
            // Same joining rule as normal generation: comma and space, with an empty list giving
            // "" and false.
            String joinedTitles = String.join(", ", targetItemTitles);
            context.put("targetItemTitles", joinedTitles);
            context.put("hasTargetItemTitles", true);
        } else {
            context.put("targetItemTitles", "");
            context.put("hasTargetItemTitles", false);
        }

        context.put("targetTeamsAndSprints", targetTeamsAndSprints != null ? targetTeamsAndSprints : "");

        // Handle linkType
        String linkTypeValue = (linkType != null && !linkType.isEmpty() && !linkType.equals("-1")) ? linkType : "";
        context.put("linkType", linkTypeValue);
        context.put("hasLinkType", linkType != null && !linkType.isEmpty() && !linkType.equals("-1"));

        // Handle sourceBoard
        context.put("sourceBoard", sourceBoard != null && !sourceBoard.trim().isEmpty() ? sourceBoard : "");
        context.put("hasSourceBoard", sourceBoard != null && !sourceBoard.trim().isEmpty());

        // Handle targetBoard
        context.put("targetBoard", targetBoard != null && !targetBoard.trim().isEmpty() ? targetBoard : "");
        context.put("hasTargetBoard", targetBoard != null && !targetBoard.trim().isEmpty());

        // Handle userPrompt
        context.put("userPrompt", userPrompt != null && !userPrompt.trim().isEmpty() ? userPrompt : "");
        context.put("hasUserPrompt", userPrompt != null && !userPrompt.trim().isEmpty());

        // Handle missing data scenarios
        context.put("hasSourceTeamsAndSprints", sourceTeamsAndSprints != null && !sourceTeamsAndSprints.isEmpty());
        context.put("hasTargetTeamsAndSprints", targetTeamsAndSprints != null && !targetTeamsAndSprints.isEmpty());

        // Handle existing content
        context.put("existingSummary", existingSummary != null ? existingSummary : "");
        context.put("existingDescription", existingDescription != null ? existingDescription : "");
        // Passed as raw booleans so templates can use {{#if regenerateSummary}} directly.
        context.put("regenerateSummary", regenerateSummary);
        context.put("regenerateDescription", regenerateDescription);
        context.put("additionalContext", additionalContext != null ? additionalContext : "");
        // The value is kept as given, but the flag ignores whitespace-only context.
        context.put("hasAdditionalContext", additionalContext != null && !additionalContext.trim().isEmpty());
        
        // Handle responsible, targetDate, and status
        context.put("responsible", responsible != null && !responsible.trim().isEmpty() ? responsible : "Not assigned");
        context.put("targetDate", targetDate != null && !targetDate.trim().isEmpty() ? targetDate : "Not set");
        context.put("status", status != null && !status.trim().isEmpty() ? status : "Not set");

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Fetch prompt from MongoDB using promptType field
     * @param promptType the type of prompt to fetch
     * @return AIAnalysisPrompt document or null if not found
     */
    public AIAnalysisPrompt getPromptFromMongoDB(AIAnalysisPrompt.PromptType promptType) {
        // A null type yields null rather than an exception, so a caller passing null gets the
        // fallback path.
        if (promptType == null) {
            LOGGER.error("Cannot fetch prompt from MongoDB: promptType is null");
            return null;
        }

        try {
            BasicDBObject filter = new BasicDBObject();
            // The match is on the enum constant's name as a string. Renaming a PromptType constant
            // stops this from finding documents stored under the old name, and every getter then
            // quietly takes its fallback.
            filter.put("promptType", promptType.name());

            DBCollection collection = mongoTemplate.getCollection("aIAnalysisPrompt");
            DBCursor cursor = collection.find(filter);

            // Only the first document the cursor yields is used. If several documents share a
            // promptType, which one wins depends on the server's natural order, since no sort is
            // applied.
            if (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                AIAnalysisPrompt prompt = mongoTemplate.getConverter().read(AIAnalysisPrompt.class, dbObject);
                LOGGER.debug("Successfully fetched prompt from MongoDB for type: {}", promptType);
                return prompt;
            }

            // A missing document is logged at error level, but every caller in this class treats
            // the resulting null as an ordinary trigger for its fallback.
            LOGGER.error("No prompt found in MongoDB for type: {}", promptType);
            return null;

        } catch (Exception e) {
            LOGGER.error("Error fetching prompt from MongoDB for type {}: {}", promptType,
                    StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Get risk generation prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param userPrompt the user's description of the issue
     * @param previousRiskTitle previous risk title for regeneration (optional)
     * @param previousRiskDesc previous risk description for regeneration (optional)
     * @param previousMitigationActions previous mitigation actions for regeneration (optional)
     * @param probabilityOptions list of available probability options (optional)
     * @param impactOptions list of available impact options (optional)
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getRiskGenerationPrompt(String userPrompt, String previousRiskTitle,
                                         String previousRiskDesc, String previousMitigationActions,
                                         List<String> probabilityOptions, List<String> impactOptions) throws Exception {
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.RISK_GENERATION);
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                return substituteRiskGenerationVariables(
                        promptDoc.getPromptText(),
                        userPrompt,
                        previousRiskTitle,
                        previousRiskDesc,
                        previousMitigationActions,
                        probabilityOptions,
                        impactOptions
                );
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        e.getMessage());
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code
        return promptBuilderUtils.buildRiskGenerationPrompt(userPrompt, previousRiskTitle, previousRiskDesc,
                previousMitigationActions, probabilityOptions, impactOptions);
    }

    /**
     * Get risk analysis prompt - tries MongoDB first, falls back to Java code if unavailable.
     *
     * @param riskData the risk data map
     * @return the generated prompt
     * @throws Exception if prompt generation fails
     */
    @Override
    public String getRiskAnalysisPrompt(Map<String, Object> riskData) throws Exception {
        AIAnalysisPrompt promptDoc = getPromptFromMongoDB(AIAnalysisPrompt.PromptType.RISK_ANALYSIS);
        if (promptDoc != null && promptDoc.getPromptText() != null &&
                !promptDoc.getPromptText().isEmpty()) {
            try {
                return substituteRiskAnalysisVariables(
                        promptDoc.getPromptText(),
                        riskData
                );
            } catch (Exception e) {
                LOGGER.warn("Failed to substitute template variables from MongoDB prompt, falling back to Java code: {}",
                        e.getMessage());
                // Fall through to Java code fallback
            }
        } else {
            LOGGER.debug("MongoDB prompt not available, using Java code fallback");
        }

        // Fallback to Java code
        return promptBuilderUtils.buildRiskAnalysisPrompt(riskData);
    }

    /**
     * Substitute template variables in Risk Generation prompt template.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param userPrompt the user's description of the issue
     * @param previousRiskTitle previous risk title for regeneration (optional)
     * @param previousRiskDesc previous risk description for regeneration (optional)
     * @param previousMitigationActions previous mitigation actions for regeneration (optional)
     * @param probabilityOptions list of available probability options (optional)
     * @param impactOptions list of available impact options (optional)
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteRiskGenerationVariables(String template, String userPrompt,
                                                     String previousRiskTitle,
                                                     String previousRiskDesc,
                                                     String previousMitigationActions,
                                                     List<String> probabilityOptions,
                                                     List<String> impactOptions) throws IOException {
        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Add basic variables
        context.put("userPrompt", userPrompt != null ? userPrompt : "");

        // Add regeneration flag
        boolean isRegeneration = (previousRiskTitle != null && !previousRiskTitle.isEmpty()) ||
                (previousRiskDesc != null && !previousRiskDesc.isEmpty()) ||
                (previousMitigationActions != null && !previousMitigationActions.isEmpty());
        // Any single non-empty previous field is enough to mark this as regeneration.
        context.put("isRegeneration", isRegeneration);

        // Previous values for regeneration
        context.put("previousRiskTitle", previousRiskTitle != null ? previousRiskTitle : "");
        context.put("previousRiskDesc", previousRiskDesc != null ? previousRiskDesc : "");
        context.put("previousMitigationActions", previousMitigationActions != null ? previousMitigationActions : "");
        context.put("hasPreviousRiskTitle", previousRiskTitle != null && !previousRiskTitle.isEmpty());
        context.put("hasPreviousRiskDesc", previousRiskDesc != null && !previousRiskDesc.isEmpty());
        context.put("hasPreviousMitigationActions", previousMitigationActions != null && !previousMitigationActions.isEmpty());

        // Probability and impact options
        boolean hasProbabilityOptions = probabilityOptions != null && !probabilityOptions.isEmpty();
        context.put("hasProbabilityOptions", hasProbabilityOptions);
        // An empty list rather than null, so {{#each probabilityOptions}} is safe either way.
        context.put("probabilityOptions", hasProbabilityOptions ? probabilityOptions : java.util.Collections.emptyList());

        boolean hasImpactOptions = impactOptions != null && !impactOptions.isEmpty();
        context.put("hasImpactOptions", hasImpactOptions);
        context.put("impactOptions", hasImpactOptions ? impactOptions : java.util.Collections.emptyList());

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Substitute template variables in Risk Analysis prompt template.
     * Supports Handlebars-style template syntax for conditional rendering.
     * Uses Handlebars library for robust template processing.
     *
     * @param template the prompt template with {{variable}} placeholders
     * @param riskData the risk data map
     * @return the prompt text with {{variable}} placeholders replaced with actual values
     * @throws IOException if template processing fails
     */
    private String substituteRiskAnalysisVariables(String template, Map<String, Object> riskData) throws IOException {
        // Compile template
        Template compiledTemplate = handlebars.compileInline(template);

        // Build context map for Handlebars
        Map<String, Object> context = new HashMap<>();

        // Extract risk data
        context.put("riskTitle", riskData.get("riskTitle") != null ? riskData.get("riskTitle") : "Untitled Risk");
        // The id shown to the model comes from "displayId". Its absence renders as "Unknown".
        context.put("riskId", riskData.get("displayId") != null ? riskData.get("displayId") : "Unknown");
        // The has-flags test only for null. The displayed defaults "Untitled Risk" and "Unknown"
        // still appear whether or not templates check these flags.
        context.put("hasRiskTitle", riskData.get("riskTitle") != null);
        context.put("hasRiskId", riskData.get("displayId") != null);

        // Risk description
        String riskDesc = null;
        if (riskData.get("riskDesc") != null) {
            // The value must be a String; any other type throws, and the getter falls back to the
            // Java builder. HTML is stripped before it reaches the prompt.
            riskDesc = promptBuilderUtils.stripHTML((String) riskData.get("riskDesc"));
        }
        context.put("riskDesc", riskDesc != null ? riskDesc : "");
        context.put("hasRiskDesc", riskDesc != null && !riskDesc.isEmpty());

        // Probability
        Map<String, Object> probMap = riskData.get("probability") != null ?
                (Map<String, Object>) riskData.get("probability") : null;
        String probTitle = null;
        String probValue = null;
        if (probMap != null) {
            probTitle = (String) probMap.get("title");
            probValue = probMap.get("value") != null ? probMap.get("value").toString() : null;
        }
        context.put("probabilityTitle", probTitle != null ? probTitle : "");
        context.put("probabilityValue", probValue != null ? probValue : "");
        // The flag depends on the title alone. A map that has a value but no title renders nothing
        // for probability.
        context.put("hasProbability", probTitle != null);
        // Example: title "High" with value 4 gives "High (4)"; with no value it gives "High".
        String probStr = probTitle != null ?
                (probValue != null ? probTitle + " (" + probValue + ")" : probTitle) : "";
        context.put("probability", probStr);

        // Impact
        Map<String, Object> impactMap = riskData.get("impact") != null ?
                (Map<String, Object>) riskData.get("impact") : null;
        String impactTitle = null;
        String impactValue = null;
        if (impactMap != null) {
            impactTitle = (String) impactMap.get("title");
            impactValue = impactMap.get("value") != null ? impactMap.get("value").toString() : null;
        }
        context.put("impactTitle", impactTitle != null ? impactTitle : "");
        context.put("impactValue", impactValue != null ? impactValue : "");
        context.put("hasImpact", impactTitle != null);
        // Same rule as probability. Example: title "Major" with value 3 gives "Major (3)".
        String impactStr = impactTitle != null ?
                (impactValue != null ? impactTitle + " (" + impactValue + ")" : impactTitle) : "";
        context.put("impact", impactStr);

        // Status
        Map<String, Object> statusMap = riskData.get("status") != null ?
                (Map<String, Object>) riskData.get("status") : null;
        String statusTitle = null;
        String statusCategory = null;
        if (statusMap != null) {
            statusTitle = (String) statusMap.get("title");
            statusCategory = (String) statusMap.get("category");
        }
        context.put("statusTitle", statusTitle != null ? statusTitle : "");
        context.put("statusCategory", statusCategory != null ? statusCategory : "");
        context.put("hasStatus", statusTitle != null);
        // Example: title "Open" with category "Active" gives "Open (Active)".
        String statusStr = statusTitle != null ?
                (statusCategory != null ? statusTitle + " (" + statusCategory + ")" : statusTitle) : "";
        context.put("status", statusStr);

        // Dates
        Long raisedOn = riskData.get("raisedOn") != null ?
                ((Number) riskData.get("raisedOn")).longValue() : null;
        Long resolutionDate = riskData.get("resolutionDate") != null ?
                ((Number) riskData.get("resolutionDate")).longValue() : null;

        // Formatted in UTC with the pattern "MMM dd, yyyy". Example: 0 becomes "Jan 01, 1970".
        context.put("raisedOn", raisedOn != null ? formatDate(raisedOn) : "");
        context.put("resolutionDate", resolutionDate != null ? formatDate(resolutionDate) : "");
        context.put("hasRaisedOn", raisedOn != null);
        context.put("hasResolutionDate", resolutionDate != null);

        // Responsible
        Map<String, Object> respMap = riskData.get("responsible") != null ?
                (Map<String, Object>) riskData.get("responsible") : null;
        String respFullName = null;
        if (respMap != null) {
            respFullName = (String) respMap.get("fullName");
        }
        // A responsible entry without fullName still sets hasResponsible true, but renders as
        // "Unknown".
        context.put("responsibleFullName", respFullName != null ? respFullName : "Unknown");
        // The email is always empty here, whatever the input holds.
        context.put("responsibleEmail", "");
        context.put("hasResponsible", respMap != null);
        context.put("responsible", respFullName != null ? respFullName : "Unknown");

        // Mitigation Actions
        String mitigationActions = null;
        if (riskData.get("mitigationActions") != null) {
            mitigationActions = promptBuilderUtils.stripHTML((String) riskData.get("mitigationActions"));
        }
        context.put("mitigationActions", mitigationActions != null ? mitigationActions : "");
        context.put("hasMitigationActions", mitigationActions != null && !mitigationActions.isEmpty());

        // Linked Items Count
        Integer linkedItemsCount = riskData.get("linkedItemsCount") != null ?
                ((Number) riskData.get("linkedItemsCount")).intValue() : 0;
        context.put("linkedItemsCount", linkedItemsCount);
        context.put("hasLinkedItems", linkedItemsCount > 0);

        // Linked Items (as list for iteration)
        List<Map<String, Object>> linkedItems = riskData.get("linkedItems") != null ?
                (List<Map<String, Object>>) riskData.get("linkedItems") : java.util.Collections.emptyList();
        // Process linked items to add status title
        List<Map<String, Object>> processedLinkedItems = new java.util.ArrayList<>();
        // Null entries are skipped. Only title, type and the status title are copied, so other
        // item fields never reach the template. The status key is left out when the item has none.
        for (Map<String, Object> item : linkedItems) {
            if (item != null) {
                Map<String, Object> processedItem = new HashMap<>();
                processedItem.put("title", item.get("title") != null ? item.get("title") : "");
                processedItem.put("type", item.get("type") != null ? item.get("type") : "");
                // A non-map status throws here and sends the whole prompt to the Java fallback.
                Map<String, Object> itemStatus = item.get("status") != null ?
                        (Map<String, Object>) item.get("status") : null;
                if (itemStatus != null) {
                    Map<String, Object> status = new HashMap<>();
                    status.put("title", itemStatus.get("title") != null ? itemStatus.get("title") : "");
                    processedItem.put("status", status);
                }
                processedLinkedItems.add(processedItem);
            }
        }
        context.put("linkedItems", processedLinkedItems);

        // External Links
        List<Map<String, Object>> externalLinks = riskData.get("externalLinks") != null ?
                (List<Map<String, Object>>) riskData.get("externalLinks") : java.util.Collections.emptyList();
        boolean hasExternalLinks = externalLinks != null && !externalLinks.isEmpty();
        context.put("hasExternalLinks", hasExternalLinks);
        // Entries are passed through as given, without the per-item copying used for linked items.
        context.put("externalLinks", hasExternalLinks ? externalLinks : java.util.Collections.emptyList());

        // Conversations
        Integer conversationsCount = riskData.get("conversationsCount") != null ?
                ((Number) riskData.get("conversationsCount")).intValue() : 0;
        // As with linked items, hasConversations depends on the count key, not on the
        // conversations list.
        context.put("conversationsCount", conversationsCount);
        boolean hasConversations = conversationsCount > 0;
        context.put("hasConversations", hasConversations);

        // Process conversations
        List<Map<String, Object>> conversations = riskData.get("conversations") != null ?
                (List<Map<String, Object>>) riskData.get("conversations") : java.util.Collections.emptyList();
        List<Map<String, Object>> processedConversations = new java.util.ArrayList<>();
        // Null conversations are skipped. Each kept one always has createdOn, user.fullName and
        // text, using the defaults "Unknown date", "Unknown user" and "".
        for (Map<String, Object> conv : conversations) {
            if (conv != null) {
                Map<String, Object> processedConv = new HashMap<>();
                Long createdOn = conv.get("createdOn") != null ?
                        ((Number) conv.get("createdOn")).longValue() : null;
                processedConv.put("createdOn", createdOn != null ? formatDate(createdOn) : "Unknown date");

                Map<String, Object> user = conv.get("user") != null ?
                        (Map<String, Object>) conv.get("user") : null;
                Map<String, Object> userObj = new HashMap<>();
                userObj.put("fullName", user != null && user.get("fullName") != null ?
                        user.get("fullName") : "Unknown user");
                processedConv.put("user", userObj);

                // Text is HTML-stripped like the description and mitigation actions. A non-String
                // value throws and causes a fallback.
                String text = conv.get("text") != null ?
                        promptBuilderUtils.stripHTML((String) conv.get("text")) : "";
                processedConv.put("text", text);
                processedConversations.add(processedConv);
            }
        }
        context.put("conversations", processedConversations);

        // Apply template with context
        return compiledTemplate.apply(context);
    }

    /**
     * Formats timestamp to readable date.
     * Uses thread-safe DateTimeFormatter.
     */
    private String formatDate(Long timestamp) {
        // Callers already skip null timestamps; this guard keeps a direct call from throwing.
        if (timestamp == null) {
            return "";
        }
        // Locale.US in the formatter keeps English month abbreviations regardless of the server's
        // locale. UTC makes the day independent of the server's time zone.
        return DATE_FORMATTER.format(
                Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("UTC"))
        );
    }

}
