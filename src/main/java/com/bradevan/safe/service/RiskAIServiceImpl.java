/*
 * Generates risk fields and free-text risk analyses by sending a prompt to a Bedrock model,
 * recording each call in Langfuse, and charging the reported tokens to the RISKS module. Both
 * public methods run the same sequence: resolve the user, open a trace, build the prompt, build
 * the request body, invoke the model, check the reply, clean it, log spans and a generation,
 * charge tokens, and return a result map. generateRiskContent cuts a JSON object out of the
 * cleaned reply and checks its fields, while analyzeRisk keeps the reply as text after removing a
 * single-field JSON wrapper. When any step throws after the trace exists, a failed generation is
 * logged to that trace and the original exception is rethrown.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A singleton bean whose fields are only injected collaborators and static compiled patterns, so
 * every per-request value lives in local variables and concurrent calls share no request state.
 */
@Service
public class RiskAIServiceImpl implements RiskAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskAIServiceImpl.class);
    
    /**
     * Non-greedy with DOTALL, so a block spanning several lines is removed and the match ends at
     * the first closing tag; "<reasoning>a</reasoning>{...}<reasoning>b</reasoning>" becomes
     * "{...}".
     */
    private static final Pattern REASONING_TAG_PATTERN = Pattern.compile("<reasoning>.*?</reasoning>", Pattern.DOTALL);
    /**
     * Applied after the reasoning pattern and before the generic tag pattern, so the text inside
     * thinking blocks is dropped rather than left behind once its tags are stripped.
     */
    private static final Pattern THINKING_TAG_PATTERN = Pattern.compile("<thinking>.*?</thinking>", Pattern.DOTALL);
    /**
     * This runs after the two named patterns and removes any remaining opening or closing tag
     * on its own. The text between tags is kept.
     */
    private static final Pattern XML_TAG_PATTERN = Pattern.compile("</?[A-Za-z][^>]*>");

    /**
     * Supplies the model id, read once at the start of each public method, and the invocation
     * whose result map is read for the "response", "tokens", "inputTokens" and "outputTokens"
     * entries.
     */
    @Autowired
    private BedrockLLMService bedrockLLMService;
    
    @Autowired
    private PromptTemplateService promptTemplateService;
    
    @Autowired
    private LLMRequestBodyBuilderUtils llmRequestBodyBuilderUtils;
    
    /**
     * Charged with the "tokens" count only after the reply has passed parsing, so a call that
     * fails before that point charges nothing.
     */
    @Autowired
    private AITokensService aiTokensService;
    
    /**
     * Receives one trace per public call, spans for prompt building and response parsing, and one
     * generation record for either the success or the failure.
     */
    @Autowired
    private LangfuseService langfuseService;
    
    /**
     * Returns success, riskTitle, riskDesc, mitigationActions, probability, impact, tokensUsed,
     * generatedAt and aiTraceId; probability and impact may be null because the parser does not
     * require them.
     */
    @Override
    public Map<String, Object> generateRiskContent(String userPrompt, String previousRiskTitle,
            String previousRiskDesc, String previousMitigationActions,
            List<String> probabilityOptions, List<String> impactOptions,
            Map<String, Object> boardContext) throws Exception {

        // Left null until the trace is created, which lets the catch block skip Langfuse logging
        // for failures that happen earlier, such as a blank prompt.
        String traceId = null;
        // Taken before any work so the latency recorded for a failure covers the whole method.
        long methodStartTime = System.currentTimeMillis();
        // Read outside the try block, so an exception here reaches the caller without being logged
        // by this method.
        String modelId = bedrockLLMService.getBedrockModelId();

        try {
            // True when any previous field is non-empty; title null, description "" and mitigation
            // "x" gives true, and a field holding only spaces also counts because isEmpty does not
            // trim.
            boolean isRegeneration = (previousRiskTitle != null && !previousRiskTitle.isEmpty()) ||
                    (previousRiskDesc != null && !previousRiskDesc.isEmpty()) ||
                    (previousMitigationActions != null && !previousMitigationActions.isEmpty());

            // Only lengths and counts are logged at debug level, never the prompt text itself.
            LOGGER.debug("Generating AI risk content (regeneration: {}, prompt length: {}, probOptions: {}, impactOptions: {})",
                    isRegeneration, userPrompt != null ? userPrompt.length() : 0,
                    probabilityOptions != null ? probabilityOptions.size() : 0,
                    impactOptions != null ? impactOptions.size() : 0);

            // Validate user prompt
            if (userPrompt == null || userPrompt.trim().isEmpty()) {
                // Thrown inside the try, so it is logged and rethrown unchanged, but no trace
                // exists yet and Langfuse gets no record.
                throw new IllegalArgumentException("User prompt cannot be empty");
            }

            // Get current user for Langfuse tracking
            String userId = null;
            try {
                // Any exception while walking the user context chain falls back to "unknown", so
                // missing context never stops generation.
                userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            } catch (Exception e) {
                LOGGER.warn("Could not get user context for Langfuse tracking: {}", e.getMessage());
                userId = "unknown";
            }

            // Prepare metadata for trace
            Map<String, Object> traceMetadata = new HashMap<>();
            // A null boardContext, or a null boardId or boardName, simply leaves those keys out of
            // the trace metadata.
            if (boardContext != null) {
                if (boardContext.get("boardId") != null) {
                    traceMetadata.put("boardId", boardContext.get("boardId"));
                }
                if (boardContext.get("boardName") != null) {
                    traceMetadata.put("boardName", boardContext.get("boardName"));
                }
            }
            traceMetadata.put("isRegeneration", isRegeneration);
            traceMetadata.put("userPromptLength", userPrompt != null ? userPrompt.length() : 0);
            traceMetadata.put("modelId", modelId);
            traceMetadata.put("probabilityOptionsCount", probabilityOptions != null ? probabilityOptions.size() : 0);
            traceMetadata.put("impactOptionsCount", impactOptions != null ? impactOptions.size() : 0);

            // Create Langfuse trace
            traceId = langfuseService.createTrace("Risk AI Generation", userId, traceMetadata);

            // STEP 1: Build prompt with dynamic options
            long promptStartTime = System.currentTimeMillis();
            // The returned prompt is used with length() right away, so a null from the template
            // service throws a NullPointerException that goes to the catch block.
            String prompt = promptTemplateService.getRiskGenerationPrompt(userPrompt, previousRiskTitle,
                    previousRiskDesc, previousMitigationActions, probabilityOptions, impactOptions);
            long promptEndTime = System.currentTimeMillis();

            LOGGER.debug("Built prompt with length: {} characters", prompt.length());

            // Log span for prompt building
            Map<String, Object> promptSpanMetadata = new HashMap<>();
            promptSpanMetadata.put("promptLength", prompt.length());
            promptSpanMetadata.put("isRegeneration", isRegeneration);
            promptSpanMetadata.put("modelId", modelId);
            // This span covers only the template call, measured between promptStartTime and
            // promptEndTime.
            langfuseService.logSpan(traceId, "Build Prompt", promptStartTime, promptEndTime, promptSpanMetadata);

            // STEP 2: Use LLMRequestBodyBuilderUtils to create the request body
            long llmStartTime = System.currentTimeMillis();
            // llmStartTime is taken before the request body is built, so the logged latency
            // includes body building as well as the model call.
            String requestBody = llmRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // STEP 3: Invoke the LLM with the built request body
            Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();

            // VALIDATION: Check if LLM response is valid
            if (llmResponse == null) {
                // Checked before any get on the map so a missing reply yields a clear message
                // instead of a NullPointerException.
                throw new Exception("LLM service returned null response");
            }

            // A non-String value under "response" fails this cast with a ClassCastException, which
            // is handled like any other failure.
            String responseText = (String) llmResponse.get("response");

            // Check if LLM returned an error message
            if (responseText != null && responseText.startsWith("Error: Answer not generated")) {
                // Matched by exact, case-sensitive prefix, so an error reply with different
                // wording reaches the JSON parser and fails there instead.
                throw new Exception("LLM failed to generate risk content: " + responseText);
            }

            // STEP 4: Parse the JSON response
            long parseStartTime = System.currentTimeMillis();
            
            // Clean LLM response to remove reasoning/thinking tags
            if (responseText != null) {
                // Tags are stripped before parsing so wrapped or reasoning-prefixed replies still
                // expose their JSON; tag-like text inside JSON string values, such as "<b>", is
                // removed as well.
                responseText = cleanRiskLLMResponse(responseText);
            }
            
            // A null reply is passed on as is, and the parser rejects it with "LLM returned empty
            // response".
            Map<String, Object> riskContent = parseRiskContentFromJSON(responseText);
            long parseEndTime = System.currentTimeMillis();

            // Log span for response parsing
            Map<String, Object> parseSpanMetadata = new HashMap<>();
            parseSpanMetadata.put("responseLength", responseText != null ? responseText.length() : 0);
            // These three flags are always true when this line runs, because the parser either
            // puts all five keys in its map or throws.
            parseSpanMetadata.put("hasRiskTitle", riskContent.containsKey("riskTitle"));
            parseSpanMetadata.put("hasRiskDesc", riskContent.containsKey("riskDesc"));
            parseSpanMetadata.put("hasMitigationActions", riskContent.containsKey("mitigationActions"));
            langfuseService.logSpan(traceId, "Parse Response", parseStartTime, parseEndTime, parseSpanMetadata);

            // STEP 5: Extract token usage
            int tokensUsed = 0;
            // Only a numeric "tokens" entry is used; a missing or non-numeric one leaves the
            // charge at 0, even when input and output counts exist.
            if (llmResponse.containsKey("tokens") && llmResponse.get("tokens") instanceof Number) {
                tokensUsed = ((Number) llmResponse.get("tokens")).intValue();
            }

            // Extract detailed token counts (input and output separately)
            int inputTokens = llmResponse.get("inputTokens") instanceof Number ? 
                    ((Number) llmResponse.get("inputTokens")).intValue() : 0;
            // Missing or non-numeric input and output counts become 0 here, which triggers the
            // estimates below.
            int outputTokens = llmResponse.get("outputTokens") instanceof Number ? 
                    ((Number) llmResponse.get("outputTokens")).intValue() : 0;
            
            // Use actual token counts if available, otherwise estimate
            Integer promptTokens = inputTokens > 0 ? inputTokens : (prompt.length() / 4);
            // Both estimates assume about four characters per token: a 2,000-character prompt with
            // no input count gives 500, and the completion estimate uses the cleaned reply rather
            // than the raw one.
            Integer completionTokens = outputTokens > 0 ? outputTokens : (responseText != null ? responseText.length() / 4 : 0);

            // Log LLM generation to Langfuse with token details
            Map<String, Object> generationMetadata = new HashMap<>();
            generationMetadata.put("model", modelId);
            generationMetadata.put("provider", "aws-bedrock");
            generationMetadata.put("latencyMs", llmEndTime - llmStartTime);
            generationMetadata.put("responseLength", responseText != null ? responseText.length() : 0);
            generationMetadata.put("isRegeneration", isRegeneration);
            // Stored even when null, since the parser does not require probability or impact.
            generationMetadata.put("probability", riskContent.get("probability"));
            generationMetadata.put("impact", riskContent.get("impact"));

            // The logged output is the cleaned text, so tags removed before parsing do not appear
            // in the generation record.
            langfuseService.logGeneration(traceId, "Bedrock LLM Call", modelId, 
                    prompt, responseText, promptTokens, completionTokens, 
                    llmStartTime, llmEndTime, generationMetadata);

            // STEP 6: Track token consumption
            AITokenConsumption.Module module = AITokenConsumption.Module.RISKS;
            // Runs after all Langfuse logging; if it throws, the catch block adds a failed
            // generation to a trace that already holds a successful one.
            aiTokensService.consumeTokens(module, tokensUsed);

            // STEP 7: Construct response
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("riskTitle", riskContent.get("riskTitle"));
            result.put("riskDesc", riskContent.get("riskDesc"));
            result.put("mitigationActions", riskContent.get("mitigationActions"));
            result.put("probability", riskContent.get("probability"));
            result.put("impact", riskContent.get("impact"));
            result.put("tokensUsed", tokensUsed);
            // Formatted by Date.toString in the server's default time zone, not as ISO-8601.
            result.put("generatedAt", new Date().toString());
            // Whatever createTrace returned, including null, is passed back to the caller.
            result.put("aiTraceId", traceId);

            LOGGER.debug("Successfully generated risk content (tokens: {}, probability: {}, impact: {})",
                    tokensUsed, riskContent.get("probability"), riskContent.get("impact"));

            return result;

        } catch (Exception e) {
            // Every step inside the try lands here, including this method's own validation
            // exceptions.
            LOGGER.error("Error generating risk content: {}", StringUtils.getTraceString(e));

            // Log error to Langfuse
            if (traceId != null) {
                Map<String, Object> errorMetadata = new HashMap<>();
                errorMetadata.put("error", e.getMessage());
                errorMetadata.put("errorType", e.getClass().getSimpleName());
                errorMetadata.put("latencyMs", System.currentTimeMillis() - methodStartTime);

                try {
                    String prompt = "";
                    // The prompt is rebuilt because the one from the try block is out of scope; if
                    // this same call threw the first time, it throws again and the plain Error
                    // span is logged instead.
                    if (userPrompt != null && modelId != null) {
                        prompt = promptTemplateService.getRiskGenerationPrompt(userPrompt, previousRiskTitle,
                                previousRiskDesc, previousMitigationActions, probabilityOptions, impactOptions);
                    }
                    // Prompt tokens are estimated as length / 4 and completion tokens as 0; with
                    // an empty prompt both are 0.
                    langfuseService.logGeneration(traceId, "Bedrock LLM Call (Failed)", 
                            modelId != null ? modelId : "unknown", 
                            prompt, "ERROR: " + e.getMessage(), 
                            prompt.length() / 4, 0, 
                            methodStartTime, System.currentTimeMillis(), errorMetadata);
                } catch (Exception logError) {
                    LOGGER.warn("Failed to log error to Langfuse: {}", logError.getMessage());
                    langfuseService.logSpan(traceId, "Error", methodStartTime, System.currentTimeMillis(), errorMetadata);
                }
            }

            // Rethrowing the same object keeps its type, so callers see an
            // IllegalArgumentException for a blank prompt.
            throw e;
        }
    }

    /**
     * Clean risk LLM response by removing reasoning/thinking tags and other
     * XML-style tagged blocks
     * 
     * @param text Raw LLM response text
     * @return Cleaned and trimmed text
     */
    private String cleanRiskLLMResponse(String text) {
        // Null or empty input is returned as is; otherwise the passes run in a fixed order,
        // because stripping generic tags first would turn "<thinking>x</thinking>{...}" into
        // "x{...}" and leave the reasoning text in place.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Remove <reasoning>...</reasoning> blocks
        text = REASONING_TAG_PATTERN.matcher(text).replaceAll("");
        
        // Remove <thinking>...</thinking> blocks
        text = THINKING_TAG_PATTERN.matcher(text).replaceAll("");
        
        // Remove any other XML-style tags that might wrap the response
        text = XML_TAG_PATTERN.matcher(text).replaceAll("");
        
        // Clean up extra whitespace
        text = text.trim();
        
        // The result can be empty when the reply held only tagged blocks, which the JSON parser
        // then rejects as an empty response.
        return text;
    }
    
    /**
     * Strip a single-field JSON wrapper {"key": "..."} if present and return plain text
     */
    private String stripJSONWrapper(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // The trimmed text is what the method returns whenever no wrapper is removed.
        text = text.trim();
        
        // Check if text looks like a JSON object
        if (text.startsWith("{") && text.endsWith("}")) {
            try {
                // Take the string value following the first key
                int firstQuote = text.indexOf("\"");
                // The search starts at the first quote, so the colon found is the first one after
                // the first key begins.
                int colonPos = text.indexOf(":", firstQuote);
                int valueStart = text.indexOf("\"", colonPos);
                // The value runs to the last quote in the whole text; for {"analysis":
                // "Line1\nLine2"} the value starts at index 13 and ends at the final quote, giving
                // Line1 and Line2 on separate lines.
                int valueEnd = text.lastIndexOf("\"");
                
                // A non-string value fails this check: for {"a":1} no quote follows the colon,
                // valueStart is -1, and the trimmed text is returned unchanged.
                if (valueStart > 0 && valueEnd > valueStart) {
                    String extracted = text.substring(valueStart + 1, valueEnd);
                    // Unescape common JSON escapes
                    extracted = extracted.replace("\\n", "\n").replace("\\\"", "\"");
                    return extracted.trim();
                }
            } catch (Exception e) {
                // Any exception during extraction falls through to return the trimmed text.
                LOGGER.warn("Failed to strip JSON wrapper, returning original text");
            }
        }
        
        return text;
    }

    /**
     * Extract the first balanced top-level JSON object from the given text.
     * Scans character by character, tracking brace depth and respecting
     * double-quoted strings (so braces inside strings are ignored) and
     * backslash escapes. Returns null if no balanced top-level object is found.
     */
    private String extractTopLevelJsonObject(String text) {
        if (text == null) {
            return null;
        }

        // The scan starts at the first brace anywhere in the text, so "see {x} then {...}" returns
        // "{x}", which Jackson later rejects.
        int startIndex = text.indexOf('{');
        if (startIndex == -1) {
            return null;
        }

        // Depth counts only braces outside strings; the start brace raises it to 1 on the first
        // loop pass.
        int depth = 0;
        boolean inDoubleQuotedString = false;
        boolean escaped = false;

        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);

            // The character after a backslash inside a string is skipped, so an escaped quote does
            // not end the string.
            if (escaped) {
                escaped = false;
                continue;
            }

            // Backslashes outside strings are treated as ordinary characters.
            if (c == '\\' && inDoubleQuotedString) {
                escaped = true;
                continue;
            }

            // Inside a string only the closing quote matters, so braces there never change the
            // depth.
            if (inDoubleQuotedString) {
                if (c == '"') {
                    inDoubleQuotedString = false;
                }
                continue;
            }

            // Only double quotes open strings; a brace inside single quotes is counted.
            if (c == '"') {
                inDoubleQuotedString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                // For `ok {"a":"}{","b":{"c":1}} tail` depth goes 1, 2, 1, 0 and the method
                // returns `{"a":"}{","b":{"c":1}}`.
                if (depth == 0) {
                    return text.substring(startIndex, i + 1);
                }
            }
        }

        // Reached when the braces never balance, as in a truncated reply like `{"a":1`.
        return null;
    }

    /**
     * Parse risk content from JSON response
     * Expected format: {"riskTitle":"...", "riskDesc":"...", "mitigationActions":"...", "probability":"...", "impact":"..."}
     * Throws exception if parsing fails
     */
    private Map<String, Object> parseRiskContentFromJSON(String jsonText) throws Exception {
        Map<String, Object> result = new HashMap<>();

        // Validation: Check if response is null or empty
        if (jsonText == null || jsonText.trim().isEmpty()) {
            // A blank reply, including one emptied by tag cleaning, fails here before any
            // extraction is tried.
            throw new Exception("LLM returned empty response");
        }

        try {
            // Extract the first balanced top-level JSON object from the response.
            String jsonOnly = extractTopLevelJsonObject(jsonText.trim());

            // The thrown message is wrapped again by the catch below with the "Failed to parse"
            // prefix.
            if (jsonOnly == null) {
                throw new Exception("No valid JSON object found in LLM response");
            }

            // Parse the JSON using Jackson
            ObjectMapper mapper = new ObjectMapper();

            // A new mapper is built on each call; valid JSON that is not an object, or malformed
            // JSON, throws and is wrapped below.
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = mapper.readValue(jsonOnly, Map.class);

            // Extract required fields
            String riskTitle = (String) parsed.get("riskTitle");
            // These casts throw a ClassCastException when a field holds a non-string, for example
            // a number for probability, and that failure is wrapped like the others.
            String riskDesc = (String) parsed.get("riskDesc");
            String mitigationActions = (String) parsed.get("mitigationActions");
            String probability = (String) parsed.get("probability");
            String impact = (String) parsed.get("impact");

            // Validation: Check required fields
            if (riskTitle == null || riskTitle.trim().isEmpty()) {
                // Title, description and mitigation actions are required and must contain more
                // than whitespace; probability and impact are not checked.
                throw new Exception("LLM did not return a valid riskTitle");
            }

            if (riskDesc == null || riskDesc.trim().isEmpty()) {
                throw new Exception("LLM did not return a valid riskDesc");
            }

            if (mitigationActions == null || mitigationActions.trim().isEmpty()) {
                throw new Exception("LLM did not return valid mitigationActions");
            }

            // Values are stored trimmed, so surrounding whitespace from the model never reaches
            // callers.
            result.put("riskTitle", riskTitle.trim());
            result.put("riskDesc", riskDesc.trim());
            result.put("mitigationActions", mitigationActions.trim());
            // Probability and impact are not compared against the option lists given to the
            // prompt, so any string the model returns passes through.
            result.put("probability", probability != null ? probability.trim() : null);
            result.put("impact", impact != null ? impact.trim() : null);

            return result;

        } catch (Exception e) {
            LOGGER.error("Failed to parse LLM response: {}", StringUtils.getTraceString(e));
            // Every failure, including the validation messages above, is rethrown as a plain
            // Exception, such as "Failed to parse risk content from LLM response: LLM did not
            // return a valid riskTitle", without chaining the cause.
            throw new Exception("Failed to parse risk content from LLM response: " + e.getMessage());
        }
    }

    /**
     * Follows the same steps as generateRiskContent but returns free text under "analysis" and
     * does no JSON field checks.
     */
    @Override
    public Map<String, Object> analyzeRisk(Map<String, Object> riskData, Map<String, Object> boardContext) throws Exception {
        String traceId = null;
        long methodStartTime = System.currentTimeMillis();
        String modelId = bedrockLLMService.getBedrockModelId();
        
        try {
            // A null riskData throws here before the trace exists, so the failure is rethrown
            // without a Langfuse record.
            LOGGER.debug("Analyzing risk: {}", riskData.get("displayId"));

            // Get current user for Langfuse tracking
            String userId = null;
            try {
                userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            } catch (Exception e) {
                LOGGER.warn("Could not get user context for Langfuse tracking: {}", e.getMessage());
                userId = "unknown";
            }

            // Prepare metadata for trace
            Map<String, Object> traceMetadata = new HashMap<>();
            if (boardContext != null) {
                if (boardContext.get("boardId") != null) {
                    traceMetadata.put("boardId", boardContext.get("boardId"));
                }
                if (boardContext.get("boardName") != null) {
                    traceMetadata.put("boardName", boardContext.get("boardName"));
                }
            }
            traceMetadata.put("riskDisplayId", riskData.get("displayId"));
            traceMetadata.put("modelId", modelId);
            // containsKey counts a key that is present with a null value, so these flags report
            // presence rather than content.
            traceMetadata.put("hasRiskTitle", riskData.containsKey("riskTitle"));
            traceMetadata.put("hasRiskDesc", riskData.containsKey("riskDesc"));

            // Create Langfuse trace
            traceId = langfuseService.createTrace("Risk AI Analysis", userId, traceMetadata);

            // STEP 1: Build analysis prompt with risk data
            long promptStartTime = System.currentTimeMillis();
            // The prompt builder receives the whole riskData map; a null prompt fails at the next
            // length() call.
            String prompt = promptTemplateService.getRiskAnalysisPrompt(riskData);
            long promptEndTime = System.currentTimeMillis();
            
            LOGGER.debug("Built analysis prompt with length: {} characters", prompt.length());

            // Log span for prompt building
            Map<String, Object> promptSpanMetadata = new HashMap<>();
            promptSpanMetadata.put("promptLength", prompt.length());
            promptSpanMetadata.put("modelId", modelId);
            langfuseService.logSpan(traceId, "Build Prompt", promptStartTime, promptEndTime, promptSpanMetadata);

            // STEP 2: Use LLMRequestBodyBuilderUtils to create the request body
            long llmStartTime = System.currentTimeMillis();
            // llmStartTime comes before body building, so latency again covers both body building
            // and the model call.
            String requestBody = llmRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // STEP 3: Invoke the LLM with the built request body
            Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();

            // VALIDATION: Check if LLM response is valid
            if (llmResponse == null) {
                throw new Exception("LLM service returned null response");
            }

            String analysisText = (String) llmResponse.get("response");

            // Check if LLM returned an error message
            if (analysisText != null && analysisText.startsWith("Error: Answer not generated")) {
                throw new Exception("LLM failed to generate risk analysis: " + analysisText);
            }

            // STEP 4: Clean LLM response to remove reasoning/thinking tags and JSON wrapper
            long parseStartTime = System.currentTimeMillis();
            if (analysisText != null) {
                analysisText = cleanRiskLLMResponse(analysisText);
                // Wrapper stripping runs after tag cleaning, so
                // `<answer>{"analysis":"text"}</answer>` first loses its tags and then yields
                // text.
                analysisText = stripJSONWrapper(analysisText);
            }
            long parseEndTime = System.currentTimeMillis();

            // Log span for response parsing
            Map<String, Object> parseSpanMetadata = new HashMap<>();
            parseSpanMetadata.put("responseLength", analysisText != null ? analysisText.length() : 0);
            // This span times only the cleaning and stripping, since the model call finished at
            // llmEndTime.
            langfuseService.logSpan(traceId, "Parse Response", parseStartTime, parseEndTime, parseSpanMetadata);

            // STEP 5: Extract token usage
            int tokensUsed = 0;
            // Only a numeric "tokens" entry is charged; otherwise the charge is 0.
            if (llmResponse.containsKey("tokens") && llmResponse.get("tokens") instanceof Number) {
                tokensUsed = ((Number) llmResponse.get("tokens")).intValue();
            }
            
            // Extract detailed token counts (input and output separately)
            int inputTokens = llmResponse.get("inputTokens") instanceof Number ? 
                    ((Number) llmResponse.get("inputTokens")).intValue() : 0;
            int outputTokens = llmResponse.get("outputTokens") instanceof Number ? 
                    ((Number) llmResponse.get("outputTokens")).intValue() : 0;
            
            // Use actual token counts if available, otherwise estimate
            Integer promptTokens = inputTokens > 0 ? inputTokens : (prompt.length() / 4);
            // Uses the cleaned and unwrapped text for the estimate, so stripped wrappers and tags
            // do not count toward it.
            Integer completionTokens = outputTokens > 0 ? outputTokens : (analysisText != null ? analysisText.length() / 4 : 0);
            
            // Log LLM generation to Langfuse with token details
            Map<String, Object> generationMetadata = new HashMap<>();
            generationMetadata.put("model", modelId);
            generationMetadata.put("provider", "aws-bedrock");
            generationMetadata.put("latencyMs", llmEndTime - llmStartTime);
            generationMetadata.put("responseLength", analysisText != null ? analysisText.length() : 0);
            
            langfuseService.logGeneration(traceId, "Bedrock LLM Call", modelId,
                    prompt, analysisText, promptTokens, completionTokens, 
                    llmStartTime, llmEndTime, generationMetadata);

            // STEP 6: Track token consumption
            AITokenConsumption.Module module = AITokenConsumption.Module.RISKS;
            // Runs after all Langfuse logging; if it throws, a failed generation is added to a
            // trace that already holds the successful one.
            aiTokensService.consumeTokens(module, tokensUsed);

            // STEP 7: Construct response
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            // Null when the reply had no "response" entry; this path does not reject a null or
            // empty analysis.
            result.put("analysis", analysisText);
            result.put("tokensUsed", tokensUsed);
            result.put("generatedAt", new Date().toString());
            result.put("aiTraceId", traceId);

            LOGGER.debug("Successfully generated risk analysis (tokens: {})", tokensUsed);

            return result;

        } catch (Exception e) {
            LOGGER.error("Error analyzing risk: {}", StringUtils.getTraceString(e));
            
            // Log error to Langfuse
            if (traceId != null) {
                Map<String, Object> errorMetadata = new HashMap<>();
                errorMetadata.put("error", e.getMessage());
                errorMetadata.put("errorType", e.getClass().getSimpleName());
                errorMetadata.put("latencyMs", System.currentTimeMillis() - methodStartTime);
                
                try {
                    String prompt = "";
                    // The analysis prompt is rebuilt only when riskData and modelId are non-null,
                    // otherwise the failure is logged with an empty prompt and 0 estimated prompt
                    // tokens.
                    if (riskData != null && modelId != null) {
                        prompt = promptTemplateService.getRiskAnalysisPrompt(riskData);
                    }
                    langfuseService.logGeneration(traceId, "Bedrock LLM Call (Failed)", 
                            modelId != null ? modelId : "unknown", 
                            prompt, "ERROR: " + e.getMessage(), 
                            prompt.length() / 4, 0, 
                            methodStartTime, System.currentTimeMillis(), errorMetadata);
                } catch (Exception logError) {
                    LOGGER.warn("Failed to log error to Langfuse: {}", logError.getMessage());
                    langfuseService.logSpan(traceId, "Error", methodStartTime, System.currentTimeMillis(), errorMetadata);
                }
            }
            
            // The original exception is rethrown unchanged after the Langfuse logging attempt.
            throw e;
        }
    }
}
