package com.bradevan.safe.service;

import com.bradevan.safe.dto.DependencyPromptRequest;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pipeline: validate request, build prompt, open a Langfuse trace, call Bedrock, screen the reply,
 * parse JSON, then record tokens.
 */
@Service
public class DependencyAIServiceImpl implements DependencyAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyAIServiceImpl.class);

    /**
     * Non-greedy with DOTALL, so blocks spanning lines are removed one by one and text between two
     * blocks survives. Example: "<thinking>a</thinking>{...}<thinking>b</thinking>" leaves
     * "{...}".
     */
    private static final java.util.regex.Pattern REASONING_TAG_PATTERN = java.util.regex.Pattern.compile("<reasoning>.*?</reasoning>", java.util.regex.Pattern.DOTALL);
    private static final java.util.regex.Pattern THINKING_TAG_PATTERN = java.util.regex.Pattern.compile("<thinking>.*?</thinking>", java.util.regex.Pattern.DOTALL);

    @Autowired
    private BedrockLLMService bedrockLLMService;
    @Autowired
    private PromptTemplateService promptTemplateService;
    @Autowired
    private LLMRequestBodyBuilderUtils llmRequestBodyBuilderUtils;
    @Autowired
    private AITokensService aiTokensService;
    @Autowired
    private LangfuseService langfuseService;

    @Override
    public Map<String, Object> generateDependencyContent(Map<String, Object> request) throws Exception {
        LOGGER.debug("Generating AI dependency content");

        long methodStartTime = System.currentTimeMillis();
        // Stays null until the trace exists; logErrorToLangfuse skips all logging while it is
        // null.
        String traceId = null;
        String prompt = "";
        // Validation and prompt building run outside the try, so their exceptions propagate with
        // no error log and no Langfuse entry.
        DependencyPromptRequest params = extractAndValidateRequest(request);
        prompt = buildPromptSafely(params);

        try {
            traceId = initializeLangfuseTrace(params);
            // Get configured Bedrock model id
            String modelId = bedrockLLMService.getBedrockModelId();
            // Reuses the prompt built above; the span's start and end are taken back to back, so
            // its duration is near zero.
            prompt = buildPromptWithTracking(traceId, params, prompt);
            // This timing covers the request-body build, the model call and the reply checks in
            // invokeLlmAndTrack.
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> llmResponse = invokeLlmAndTrack(prompt, modelId);
            long llmEndTime = System.currentTimeMillis();
            Map<String, Object> dependencyContent = parseAndCleanLlmResponse(traceId, llmResponse);
            // Runs only after parsing succeeds, so a call whose reply fails to parse never reaches
            // consumeTokens.
            int tokensUsed = recordTokenConsumption(traceId, prompt, llmResponse, modelId, params.getLinkType(), llmStartTime, llmEndTime);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("summary", dependencyContent.get("summary"));
            result.put("description", dependencyContent.get("description"));
            result.put("tokensUsed", tokensUsed);
            result.put("aiTraceId", traceId);

            LOGGER.debug("Successfully generated dependency content, tokens used: {}", tokensUsed);
            return result;

        } catch (ContentModerationException e) {
            LOGGER.warn("Content moderation triggered: {}", e.getMessage());
            logErrorToLangfuse(traceId, e, methodStartTime, prompt, params);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            errorResult.put("error", e.getMessage());
            errorResult.put("errorType", "CONTENT_MODERATION");
            return errorResult;
        } catch (Exception e) {
            LOGGER.error("Error generating dependency content: {}", StringUtils.getTraceString(e));
            logErrorToLangfuse(traceId, e, methodStartTime, prompt, params);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private DependencyPromptRequest extractAndValidateRequest(Map<String, Object> request) throws Exception {
        // Only sourceItem is required; a non-map value throws ClassCastException. All other fields
        // may be null.
        Map<String, Object> sourceItem = (Map<String, Object>) request.get("sourceItem");

        if (sourceItem == null) {
            throw new IllegalArgumentException("Source item is required");
        }

        DependencyPromptRequest params = new DependencyPromptRequest();
        params.setSourceItemTitle((String) sourceItem.get("title"));
        params.setSourceTeamsAndSprints((String) sourceItem.get("teamsAndSprints"));
        // Unchecked cast; element types are not checked here.
        params.setTargetItemTitles((List<String>) request.get("targetItems"));
        params.setTargetTeamsAndSprints((String) request.get("targetTeamsAndSprints"));
        params.setLinkType((String) request.get("linkType"));

        String sourceBoard = (String) request.get("sourceBoard");
        // Blank board names become null, so later checks need only test for null.
        params.setSourceBoard(sourceBoard != null && !sourceBoard.trim().isEmpty() ? sourceBoard.trim() : null);

        String targetBoard = (String) request.get("targetBoard");
        params.setTargetBoard(targetBoard != null && !targetBoard.trim().isEmpty() ? targetBoard.trim() : null);

        String userPrompt = (String) request.get("userPrompt");
        // Blank becomes "" rather than null, and a non-blank prompt is kept untrimmed.
        params.setUserPrompt(userPrompt != null && !userPrompt.trim().isEmpty() ? userPrompt : "");

        // Only an actual Boolean true counts; null or the string "true" gives false.
        params.setRegeneration(Boolean.TRUE.equals(request.get("isRegeneration")));
        params.setExistingSummary((String) request.get("existingSummary"));
        params.setExistingDescription((String) request.get("existingDescription"));
        params.setRegenerateSummary(Boolean.TRUE.equals(request.get("regenerateSummary")));
        params.setRegenerateDescription(Boolean.TRUE.equals(request.get("regenerateDescription")));

        String additionalContext = (String) request.get("additionalContext");
        // Trimmed, with blank mapped to "" rather than null.
        params.setAdditionalContext(additionalContext != null && !additionalContext.trim().isEmpty()
                ? additionalContext.trim() : "");

        String responsible = (String) request.get("responsible");
        params.setResponsible(responsible != null && !responsible.trim().isEmpty() ? responsible.trim() : null);

        String targetDate = (String) request.get("targetDate");
        params.setTargetDate(targetDate != null && !targetDate.trim().isEmpty() ? targetDate.trim() : null);

        String status = (String) request.get("status");
        params.setStatus(status != null && !status.trim().isEmpty() ? status.trim() : null);

        return params;
    }

    private String buildPromptSafely(DependencyPromptRequest request) throws Exception {
        return promptTemplateService.getDependencyPrompt(request);
    }

    private String initializeLangfuseTrace(DependencyPromptRequest request) throws Exception {
        String userId;
        try {
            // A failed user lookup falls back to "unknown" so the trace is still created.
            userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
        } catch (Exception e) {
            LOGGER.warn("Could not get user context for Langfuse tracking: {}", StringUtils.getTraceString(e));
            userId = "unknown";
        }

        Map<String, Object> traceMetadata = new HashMap<>();
        // Log source and target board metadata
        traceMetadata.put("sourceBoardName", request.getSourceBoard());
        traceMetadata.put("targetBoardName", request.getTargetBoard());

        // Log unified board name: prefer sourceBoard, fall back to targetBoard
        String unifiedBoardName = request.getSourceBoard();
        if (unifiedBoardName == null || unifiedBoardName.trim().isEmpty()) {
            unifiedBoardName = request.getTargetBoard();
        }
        // The boardName key is omitted when neither board is set.
        if (unifiedBoardName != null && !unifiedBoardName.trim().isEmpty()) {
            traceMetadata.put("boardName", unifiedBoardName);
        }
        traceMetadata.put("sourceTitle", request.getSourceItemTitle());
        traceMetadata.put("linkType", request.getLinkType());
        // Reports 0 when targetItems was absent.
        traceMetadata.put("targetItemsCount", request.getTargetItemTitles() != null ? request.getTargetItemTitles().size() : 0);
        // False for a missing or blank prompt, since extraction maps both to "".
        traceMetadata.put("hasUserPrompt", request.getUserPrompt() != null && !request.getUserPrompt().trim().isEmpty());

        // Use a single parent trace and keep all spans/generations on it
        return langfuseService.createTrace("Dependency AI Generation", userId, traceMetadata);
    }

    private String buildPromptWithTracking(String traceId, DependencyPromptRequest request, String existingPrompt) throws Exception {
        long promptStartTime = System.currentTimeMillis();
        String prompt = existingPrompt;
        long promptEndTime = System.currentTimeMillis();

        LOGGER.debug("Built prompt with length: {} characters", prompt.length());

        Map<String, Object> promptSpanMetadata = new HashMap<>();
        promptSpanMetadata.put("promptLength", prompt.length());
        promptSpanMetadata.put("sourceTitle", request.getSourceItemTitle());
        promptSpanMetadata.put("linkType", request.getLinkType());
        langfuseService.logSpan(traceId, "Build Prompt", promptStartTime, promptEndTime, promptSpanMetadata);

        return prompt;
    }

    private Map<String, Object> invokeLlmAndTrack(String prompt, String modelId) throws Exception {
        // Build Bedrock request body using the LLM builder utils
        String requestBody = llmRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);
        Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);

        // Checks run in order: null reply, success explicitly false, error-prefixed text, then the
        // phrase scan. A missing success key is not treated as failure.
        if (llmResponse == null) {
            throw new Exception("LLM service returned null response");
        }

        if (Boolean.FALSE.equals(llmResponse.get("success"))) {
            String errorMsg = (String) llmResponse.get("response");
            throw new Exception("LLM invocation failed: " + errorMsg);
        }

        String responseText = (String) llmResponse.get("response");
        // This prefix counts as failure even when success is not false.
        if (responseText != null && responseText.startsWith("Error: Answer not generated")) {
            throw new Exception("LLM failed to generate dependency content: " + responseText);
        }

        if (responseText != null) {
            // Lower-cased substring scan over the whole reply, including any JSON. "i cannot" or
            // "i can't" alone is not enough; one of offensive, harmful or inappropriate must also
            // appear.
            String lowerResponse = responseText.toLowerCase();
            boolean hasExplicitViolation =
                lowerResponse.contains("violates content policy") ||
                lowerResponse.contains("against my ethical guidelines") ||
                lowerResponse.contains("harmful content") ||
                lowerResponse.contains("offensive content") ||
                lowerResponse.contains("cannot assist with creating") ||
                lowerResponse.contains("inappropriate request") ||
                (lowerResponse.contains("i cannot") && (lowerResponse.contains("offensive") || lowerResponse.contains("harmful") || lowerResponse.contains("inappropriate"))) ||
                (lowerResponse.contains("i can't") && (lowerResponse.contains("offensive") || lowerResponse.contains("harmful") || lowerResponse.contains("inappropriate")));

            if (hasExplicitViolation) {
                throw new ContentModerationException("We couldn't generate content for this request. Please try again with a different description.");
            }
        }

        return llmResponse;
    }

    /**
     * Checked exception whose message is returned to the caller in the error field.
     */
    public static class ContentModerationException extends Exception {
        public ContentModerationException(String message) {
            super(message);
        }
    }

    private Map<String, Object> parseAndCleanLlmResponse(String traceId, Map<String, Object> llmResponse) throws Exception {
        long parseStartTime = System.currentTimeMillis();
        String responseText = (String) llmResponse.get("response");

        // A null reply skips cleaning and makes the parser throw "Empty response from LLM".
        if (responseText != null) {
            responseText = cleanDependencyLLMResponse(responseText);
        }

        Map<String, Object> dependencyContent = parseDependencyContentFromJSON(responseText);
        long parseEndTime = System.currentTimeMillis();

        Map<String, Object> parseSpanMetadata = new HashMap<>();
        // Measured after tag removal and trimming.
        parseSpanMetadata.put("responseLength", responseText != null ? responseText.length() : 0);
        parseSpanMetadata.put("hasSummary", dependencyContent.containsKey("summary"));
        parseSpanMetadata.put("hasDescription", dependencyContent.containsKey("description"));
        langfuseService.logSpan(traceId, "Parse Response", parseStartTime, parseEndTime, parseSpanMetadata);

        return dependencyContent;
    }

    private int recordTokenConsumption(String traceId, String prompt, Map<String, Object> llmResponse, String modelId, String linkType, long llmStartTime, long llmEndTime) throws Exception {
        int tokensUsed = 0;
        // Only the "tokens" key feeds consumeTokens; if it is absent or not a number, 0 is
        // consumed.
        if (llmResponse.containsKey("tokens") && llmResponse.get("tokens") instanceof Number) {
            tokensUsed = ((Number) llmResponse.get("tokens")).intValue();
        }

        int inputTokens = (llmResponse.get("inputTokens") instanceof Number) ? ((Number) llmResponse.get("inputTokens")).intValue() : 0;
        int outputTokens = (llmResponse.get("outputTokens") instanceof Number) ? ((Number) llmResponse.get("outputTokens")).intValue() : 0;
        String responseText = (String) llmResponse.get("response");
        // Four-characters-per-token estimate used only for Langfuse. Example: a 2,000-character
        // prompt counts as 500 tokens when inputTokens is 0.
        Integer promptTokens = inputTokens > 0 ? inputTokens : prompt.length() / 4;
        Integer completionTokens = outputTokens > 0 ? outputTokens : (responseText != null ? responseText.length() / 4 : 0);

        Map<String, Object> generationMetadata = new HashMap<>();
        generationMetadata.put("model", modelId);
        generationMetadata.put("provider", "aws-bedrock");
        generationMetadata.put("latencyMs", llmEndTime - llmStartTime);
        generationMetadata.put("responseLength", responseText != null ? responseText.length() : 0);
        generationMetadata.put("linkType", linkType);
        langfuseService.logGeneration(traceId, "Bedrock LLM Call", modelId, prompt, responseText, promptTokens, completionTokens, llmStartTime, llmEndTime, generationMetadata);

        AITokenConsumption.Module module = AITokenConsumption.Module.DEPENDENCIES;
        aiTokensService.consumeTokens(module, tokensUsed);

        return tokensUsed;
    }

    private void logErrorToLangfuse(String traceId, Exception exception, long methodStartTime, String prompt, DependencyPromptRequest request) throws Exception {
        if (traceId == null) {
            return;
        }
        Map<String, Object> errorMetadata = new HashMap<>();
        errorMetadata.put("error", exception.getMessage());
        errorMetadata.put("errorType", exception.getClass().getSimpleName());
        errorMetadata.put("latencyMs", System.currentTimeMillis() - methodStartTime);
        try {
            String modelId = bedrockLLMService.getBedrockModelId();
            String promptForLogging = prompt;
            // The prompt is rebuilt only when the one passed in is null or empty; if that fails,
            // "" is logged.
            if (promptForLogging == null || promptForLogging.isEmpty()) {
                try {
                    promptForLogging = promptTemplateService.getDependencyPrompt(request);
                } catch (Exception promptError) {
                    LOGGER.warn("Could not build prompt for error logging: {}", promptError.getMessage());
                    promptForLogging = "";
                }
            }
            // Prompt tokens use the length/4 estimate and completion tokens are 0.
            langfuseService.logGeneration(traceId, "Bedrock LLM Call (Failed)", modelId, promptForLogging, "ERROR: " + exception.getMessage(), promptForLogging != null && !promptForLogging.isEmpty() ? promptForLogging.length() / 4 : 0, 0, methodStartTime, System.currentTimeMillis(), errorMetadata);
        } catch (Exception logError) {
            LOGGER.warn("Failed to log error to Langfuse: {}", logError.getMessage());
            // This fallback is not wrapped, so an exception here leaves the method in place of the
            // one being handled.
            langfuseService.logSpan(traceId, "Error", methodStartTime, System.currentTimeMillis(), errorMetadata);
        }
    }

    private String cleanDependencyLLMResponse(String response) throws Exception {
        if (response == null) {
            return "";
        }

        response = REASONING_TAG_PATTERN.matcher(response).replaceAll("");
        response = THINKING_TAG_PATTERN.matcher(response).replaceAll("");

        return response.trim();
    }

    private Map<String, Object> parseDependencyContentFromJSON(String jsonText) throws Exception {
        if (jsonText == null || jsonText.trim().isEmpty()) {
            throw new Exception("Empty response from LLM");
        }

        jsonText = jsonText.trim();
        // Takes the first '{' through the last '}', dropping prose or code fences around the
        // object. Two separate objects would include the text between them and fail to parse.
        int startIndex = jsonText.indexOf('{');
        int endIndex = jsonText.lastIndexOf('}');

        if (startIndex == -1 || endIndex == -1 || startIndex >= endIndex) {
            throw new Exception("No valid JSON object found in response");
        }

        String jsonContent = jsonText.substring(startIndex, endIndex + 1);

        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> parsedJson = mapper.readValue(jsonContent, Map.class);

        // A non-string value throws ClassCastException. Both fields must be non-blank, are
        // returned trimmed, and any other keys are dropped.
        String summary = (String) parsedJson.get("summary");
        String description = (String) parsedJson.get("description");

        if (summary == null || summary.trim().isEmpty()) {
            throw new Exception("Summary field is missing or empty in LLM response");
        }

        if (description == null || description.trim().isEmpty()) {
            throw new Exception("Description field is missing or empty in LLM response");
        }

        Map<String, Object> result = new HashMap<>();
        result.put("summary", summary.trim());
        result.put("description", description.trim());

        return result;
    }
}
