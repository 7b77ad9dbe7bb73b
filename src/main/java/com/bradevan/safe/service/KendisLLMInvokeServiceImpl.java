/*
 * Builds prompts, calls a Bedrock-hosted model and turns its text replies into objective maps,
 * descriptions and rewritten objectives. Each operation follows the same path. It asks
 * PromptBuilderUtils for a prompt, wraps it with LLMRequestBodyBuilderUtils and sends it through
 * invokeModelWithTokens. When a trace id is given it records the call in Langfuse, then rejects
 * replies that start with "Error: Answer not generated" and parses the rest through
 * ProcessingUtils. The two objective-generation flows make one call to create objectives and a
 * second call to attach features that are still unlinked, then merge the results. Descriptions are
 * produced in chunks of three objectives, one call per chunk. Most failures come back as result
 * maps that carry an error string rather than as exceptions.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only fields are injected collaborators. No per-request state is kept
 * between calls, so every method works only from its arguments and the maps returned by the
 * collaborators.
 */
@Service
public class KendisLLMInvokeServiceImpl implements KendisLLMInvokeService {

    /**
     * Shared logger for step timings at debug level and for caught failures at error level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KendisLLMInvokeServiceImpl.class);

    /**
     * Model gateway. Every call site reads "response" (a String) and, when present, "tokens" (an
     * Integer) from its result map. The initial-objectives path also reads "success" (a Boolean).
     */
    @Autowired
    private BedrockLLMServiceImpl bedrockLLMServiceImpl;

    /**
     * Supplies one prompt-building method per operation, for example generation, mapping, rewrite,
     * tone, grammar or custom edits, each with or without descriptions.
     */
    @Autowired
    private PromptBuilderUtils promptBuilderUtils;

    /**
     * The field name matches the class name, so every LLMRequestBodyBuilderUtils.buildRequestBody
     * call below goes through this injected instance. Java resolves an ambiguous simple name to
     * the variable before the type.
     */
    @Autowired
    private LLMRequestBodyBuilderUtils LLMRequestBodyBuilderUtils;

    /**
     * Parses model text. It is used for JSON extraction, for splitting replies into
     * objective/unlinked structures and for merging the dictionaries of several calls.
     */
    @Autowired
    private ProcessingUtils processingUtils;

    /**
     * Receives one generation record per model call, but only when the caller passed a trace id.
     */
    @Autowired
    private LangfuseService langfuseService;

    /**
     * Helper method to log LLM generation to Langfuse if trace ID is provided
     */
    private void logLLMGeneration(String traceId, String generationName, String modelId,
            String prompt, String completion, Integer tokens, Long startTime,
            Long endTime, Map<String, Object> metadata) {
        // Without a trace id nothing is recorded. The service check keeps logging from failing
        // when no Langfuse bean was injected.
        if (traceId == null || langfuseService == null)
            return;

        // All logging work sits inside the try, so a tracing failure is only written to the error
        // log and never aborts the model flow that called it.
        try {
            // Try to estimate prompt and completion tokens
            Integer promptTokens = prompt != null ? prompt.length() / 4 : 0; // ~4 chars per token
            // Rough estimate at four characters per token, using integer division. A 400-character
            // prompt gives 100 tokens, and a 3-character completion gives 0.
            Integer completionTokens = completion != null ? completion.length() / 4 : 0;

            // A reported total replaces the estimate and is split 60/40. For 1000 tokens, prompt
            // is 600 and completion 400. For 7, (int) 4.2 gives 4 and 3. Callers pass an autoboxed
            // int, so a reported 0 keeps the character estimate.
            if (tokens != null && tokens > 0) {
                // If we have total tokens, split them proportionally
                promptTokens = (int) (tokens * 0.6);
                completionTokens = tokens - promptTokens;
            }

            // The caller's map is filled in place. Every call site builds a fresh HashMap, so the
            // added keys never leak between calls.
            if (metadata == null) {
                metadata = new HashMap<>();
            }
            metadata.put("provider", "aws-bedrock");
            // Latency covers only the interval the caller timed around invokeModelWithTokens.
            // Prompt and request-body building are excluded.
            metadata.put("latencyMs", endTime - startTime);
            metadata.put("responseLength", completion != null ? completion.length() : 0);

            // Token counts and both timestamps are passed separately so Langfuse can show usage
            // and timing for this one model call.
            langfuseService.logGeneration(traceId, generationName, modelId, prompt, completion,
                    promptTokens, completionTokens, startTime, endTime, metadata);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the method returns
            // normally.
            LOGGER.error("Error logging generation to Langfuse: {}", e.getMessage());
        }
    }

    /**
     * Splits the objective-to-features map into chunks of three and asks the model for
     * descriptions of each chunk in order. It merges the parsed JSON fields into one ordered
     * dictionary and sums the tokens. Success returns success=true, an empty Error, the merged map
     * under "response" and "tokens_used". Any failing chunk stops the loop and returns
     * success=false with tokens_used 0. Descriptions already merged from earlier chunks are not
     * returned then.
     */
    @Override
    public Map<String, Object> generateObjectiveDescriptions(
            String traceId, String modelId, Map<String, List<String>> objectivesDict, String userInstruction,
            Map<String, Object> generationParameters) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        // This line sits outside any try, so a null objectivesDict throws to the caller instead of
        // producing an error map.
        LOGGER.debug("⏱️ Starting objective descriptions generation for {} objectives", objectivesDict.size());

        // Step 1: Prepare chunks
        long stepStartTime = System.currentTimeMillis();
        // Caps each model call at three objectives, so one prompt never carries the whole
        // dictionary.
        int chunkSize = 3;
        List<Map<String, List<String>>> chunks = new ArrayList<>();
        // Copying the entries into a list allows index-based slicing. Chunk order follows the
        // iteration order of the caller's map.
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(objectivesDict.entrySet());

        // The outer index steps by chunkSize and the inner bound is clipped by Math.min. Seven
        // objectives give starts 0, 3 and 6 and chunks of 3, 3 and 1. An empty map gives no
        // chunks, and the method then returns success with an empty response and 0 tokens.
        for (int i = 0; i < entries.size(); i += chunkSize) {
            // A LinkedHashMap keeps the objectives within each chunk in their original order, so
            // the prompt lists them as the caller supplied them.
            Map<String, List<String>> chunk = new LinkedHashMap<>();
            for (int j = i; j < Math.min(i + chunkSize, entries.size()); j++) {
                Map.Entry<String, List<String>> entry = entries.get(j);
                chunk.put(entry.getKey(), entry.getValue());
            }
            chunks.add(chunk);
        }
        long stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Chunking completed in {} ms, created {} chunks", stepEndTime - stepStartTime,
                chunks.size());

        // Step 2: Initialize accumulators
        Map<String, String> mainDescriptionsDict = new LinkedHashMap<>();
        // Only chunks that parse and merge successfully add their tokens to this total.
        int totalTokens = 0;

        // Step 3: Process each chunk and merge descriptions
        for (int i = 0; i < chunks.size(); i++) {
            Map<String, List<String>> chunk = chunks.get(i);

            LOGGER.debug("Processing chunk {}/{} of size: {}", i + 1, chunks.size(), chunk.size());

            // The try wraps one chunk. Any exception, including a null or non-JSON reply, ends the
            // whole method with an error map and the remaining chunks are not sent.
            try {
                // Step 3a: Build prompt
                stepStartTime = System.currentTimeMillis();
                // Each chunk gets its own prompt built from just that chunk's objectives and
                // features, together with the shared parameters and user instruction.
                String prompt = promptBuilderUtils.buildObjectivesDescriptionPrompt(
                        chunk,
                        generationParameters,
                        userInstruction);
                stepEndTime = System.currentTimeMillis();
                LOGGER.debug("⏱️ Prompt building for chunk {} completed in {} ms", i + 1, stepEndTime - stepStartTime);

                // Step 3b: Build request body
                stepStartTime = System.currentTimeMillis();
                // The request body depends on modelId, so the same prompt may be wrapped
                // differently per model.
                String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

                // Get LLM response with token usage - inline generation logging
                long llmStartTime = System.currentTimeMillis();
                Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
                long llmEndTime = System.currentTimeMillis();

                stepEndTime = System.currentTimeMillis();
                LOGGER.debug("⏱️ Model invocation for chunk {} completed in {} ms", i + 1, stepEndTime - stepStartTime);

                // A null reply would fail at the startsWith check below. Inside this try, that
                // becomes the error map.
                String responseStr = (String) response.get("response");
                int tokens = 0;
                // Tokens default to 0 when the gateway reports none. A non-Integer value throws a
                // ClassCastException, which the catch turns into an error map.
                if (response.containsKey("tokens")) {
                    tokens = (Integer) response.get("tokens");
                }

                // Log generation to Langfuse
                if (traceId != null) {
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("chunkIndex", i + 1);
                    metadata.put("totalChunks", chunks.size());
                    metadata.put("chunkSize", chunk.size());
                    // The generation name carries the 1-based chunk number, so a three-chunk run
                    // appears as Chunk 1, Chunk 2 and Chunk 3 in the trace.
                    logLLMGeneration(traceId, "Objective Descriptions Generation - Chunk " + (i + 1), modelId, prompt,
                            responseStr, tokens, llmStartTime, llmEndTime, metadata);
                }

                // The gateway's failure text is detected by prefix. The method returns at once
                // with the reply text embedded in the Error string.
                if (responseStr.startsWith("Error: Answer not generated")) {
                    Map<String, Object> errorResult = new HashMap<>();
                    errorResult.put("success", false);
                    errorResult.put("Error", "Error: Description not generated (" + responseStr + ")");
                    errorResult.put("tokens_used", 0);
                    return errorResult;
                }

                // Step 3c: Process response and merge descriptions
                stepStartTime = System.currentTimeMillis();
                // extractValidJson must yield an object node whose field names are objectives and
                // whose values are their descriptions.
                JsonNode jsonNode = processingUtils.extractValidJson(responseStr);

                // Convert JsonNode to Map<String, String> for descriptions
                Map<String, String> descriptionsDict = new LinkedHashMap<>();
                // Every field becomes one entry. asText turns text nodes into their string, while
                // object or array values become an empty string under Jackson's rules.
                Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    descriptionsDict.put(field.getKey(), field.getValue().asText());
                }

                // Merge with main descriptions dict
                mainDescriptionsDict = processingUtils.mergeDescriptionDicts(mainDescriptionsDict, descriptionsDict);
                // Tokens are added only after parsing and merging succeed. A chunk that fails
                // later never counts.
                totalTokens += tokens;
                stepEndTime = System.currentTimeMillis();
                LOGGER.debug("⏱️ Response parsing and merging for chunk {} completed in {} ms", i + 1,
                        stepEndTime - stepStartTime);

            } catch (Exception e) {
                // The stack trace is logged here, while the caller only gets the exception message
                // inside the Error string.
                LOGGER.error("Error generating descriptions for chunk", e);
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", "Error: Description not generated (" + e.getMessage() + ")");
                errorResult.put("tokens_used", 0);
                return errorResult;
            }
        }

        // Total time covers chunking, every model call and all merges.
        long totalTime = System.currentTimeMillis() - methodStartTime;
        LOGGER.debug("⏱️ Total objective descriptions generation completed in {} ms, tokens used: {}", totalTime,
                totalTokens);

        // Step 4: Return merged result
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("Error", "");
        result.put("response", mainDescriptionsDict);
        result.put("tokens_used", totalTokens);
        return result;
    }

    /**
     * Two-stage generation. The first call creates objectives and links features to them. When
     * features remain unlinked, a second call maps them onto the objective names from the first
     * call, and the two objective maps are merged. Results always use the keys "objectives",
     * "unlinked" and "tokens". Tokens are the sum of both calls, for example 1200 + 300 = 1500.
     */
    @Override
    public Map<String, Object> generateObjectives(String traceId, String modelId, List<String> features,
            int numObjectives, String context, Map<String, Object> generationParameters) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        // features.size() runs before the try, so a null feature list throws to the caller.
        LOGGER.debug("⏱️ Starting objectives generation for {} features, {} objectives", features.size(), numObjectives);

        try {
            // Step 1: Initial objective generation
            long stepStartTime = System.currentTimeMillis();
            // The helper may throw. Its exceptions land in this method's catch and become an error
            // map.
            Map<String, Object> initialResult = generateInitialObjectives(traceId, modelId, features, numObjectives,
                    context, generationParameters);
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Initial objectives generation completed in {} ms", stepEndTime - stepStartTime);

            // These generic casts are unchecked. Only the raw Map or List type is verified at
            // runtime, and a mismatch throws into the catch below.
            Map<String, List<String>> objectivesDict = (Map<String, List<String>>) initialResult.get("objectives");
            List<String> unlinked = (List<String>) initialResult.get("unlinked");
            // Unboxing requires a "tokens" entry. Both shown helpers always put one before
            // returning.
            int tokensUsed = (Integer) initialResult.get("tokens");

            // Check for error
            if (unlinked != null && unlinked.size() == 1 && "-1".equals(String.valueOf(unlinked.get(0)))) {
                // Reached when unlinked is the single -1 sentinel. String.valueOf matches both the
                // Integer -1 from Collections.singletonList(-1) and a "-1" string, so either form
                // ends the flow.
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("objectives", objectivesDict);
                errorResult.put("unlinked", unlinked);
                errorResult.put("tokens", tokensUsed);
                return errorResult;
            }

            // Check if all features are linked
            if (unlinked == null || unlinked.isEmpty()) {
                // With no leftover features the second model call is skipped, and only the first
                // call's tokens are reported.
                long totalTime = System.currentTimeMillis() - methodStartTime;
                LOGGER.debug("⏱️ All features linked, total generation completed in {} ms", totalTime);
                Map<String, Object> result = new HashMap<>();
                result.put("objectives", objectivesDict);
                // A null unlinked list is replaced by an empty one, so callers always receive a
                // list.
                result.put("unlinked", unlinked != null ? unlinked : new ArrayList<>());
                result.put("tokens", tokensUsed);
                return result;
            }

            // Step 2: Map unlinked features to existing objectives
            stepStartTime = System.currentTimeMillis();
            // Only the objective names go to the mapping prompt. Their already-linked features are
            // kept locally for the merge.
            List<String> objectivesList = new ArrayList<>(objectivesDict.keySet());
            // A second model call is made only for the features the first call left unlinked.
            Map<String, Object> mappingResult = mapUnlinkedFeatures(traceId, modelId, unlinked, objectivesList);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Unlinked features mapping completed in {} ms", stepEndTime - stepStartTime);

            Map<String, List<String>> mappedObjectivesDict = (Map<String, List<String>>) mappingResult.get("objectives");
            List<String> mappedUnlinked = (List<String>) mappingResult.get("unlinked");
            // Mapping tokens are kept apart so every return path below can report the sum of both
            // calls.
            int mappingTokens = (Integer) mappingResult.get("tokens");

            // Check for error in mapping
            if (mappedUnlinked != null && mappedUnlinked.size() == 1 && "-1".equals(String.valueOf(mappedUnlinked.get(0)))) {
                // A failed mapping returns the mapping result's objectives value in place of the
                // initial objectives, but still reports the tokens of both calls.
                Map<String, Object> result = new HashMap<>();
                result.put("objectives", mappedObjectivesDict);
                result.put("unlinked", mappedUnlinked);
                result.put("tokens", tokensUsed + mappingTokens);
                return result;
            }

            // Step 3: Merge results
            stepStartTime = System.currentTimeMillis();
            // The initial objectives are merged with the mapped ones. How duplicate objective keys
            // are combined depends on mergeObjectiveDicts.
            Map<String, List<String>> mergedObjectives = processingUtils.mergeObjectiveDicts(objectivesDict,
                    mappedObjectivesDict);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Objectives merging completed in {} ms", stepEndTime - stepStartTime);

            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.debug("⏱️ Total objectives generation completed in {} ms, tokens used: {}", totalTime,
                    tokensUsed + mappingTokens);

            Map<String, Object> result = new HashMap<>();
            result.put("objectives", mergedObjectives);
            // Any features the mapping call also could not place are passed back as unlinked, or
            // an empty list when it returned none.
            result.put("unlinked", mappedUnlinked != null ? mappedUnlinked : new ArrayList<>());
            result.put("tokens", tokensUsed + mappingTokens);
            return result;

        } catch (Exception e) {
            // Error shape: "objectives" holds a message string, "unlinked" is the single Integer
            // -1 and "tokens" is 0. Tokens already spent before the failure are not reported.
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.error("Error generating objectives. Total time before error: {} ms", totalTime, e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", "Error: Answer not generated (" + e.getMessage() + ")");
            errorResult.put("unlinked", Collections.singletonList(-1));
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Helper method to generate initial objectives
     */
    private Map<String, Object> generateInitialObjectives(String traceId, String modelId, List<String> features,
            int numObjectives, String context, Map<String, Object> generationParameters) throws Exception {
        // Makes the first model call for objective generation. It picks the prompt by whether
        // features were given, treats a false success flag or the error prefix as failure, and
        // otherwise parses the reply against the full feature list. Every return carries "tokens".
        // Failures return the -1 sentinel in "unlinked" with a message under "objectives".
        // Exceptions are not caught here and propagate to the caller.
        long stepStartTime = System.currentTimeMillis();

        // Handle the case when features is empty (no-features mode)
        boolean isNoFeaturesMode = features.isEmpty();

        String prompt;
        // An empty feature list switches to a prompt built only from context and count. For
        // example, features=[] with numObjectives=5 asks for five objectives with no features to
        // link. A null list fails at isEmpty above.
        if (isNoFeaturesMode) {
            prompt = promptBuilderUtils.buildObjectiveGenerationPromptNoFeatures(context, numObjectives,
                    generationParameters);
        } else {
            prompt = promptBuilderUtils.buildObjectiveGenerationPrompt(features, numObjectives, context,
                    generationParameters);
        }
        long stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Prompt building (initial objectives) completed in {} ms", stepEndTime - stepStartTime);

        stepStartTime = System.currentTimeMillis();
        // The request body is built per model, as in every other call.
        String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

        // Get LLM response - inline generation logging
        long llmStartTime = System.currentTimeMillis();
        // This timed window is what logLLMGeneration reports as latency.
        Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();

        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Model invocation (initial objectives) completed in {} ms", stepEndTime - stepStartTime);

        // This is the only operation that also reads the gateway's "success" flag besides the
        // error prefix.
        String objectivesStr = (String) response.get("response");
        Boolean success = (Boolean) response.get("success");
        int tokensUsed = 0;
        // Defaults to 0 when the gateway reports no tokens, so the sum in the caller still works.
        if (response.containsKey("tokens")) {
            tokensUsed = (Integer) response.get("tokens");
        }

        // Log generation to Langfuse
        if (traceId != null) {
            // Trace metadata records how the prompt was chosen, so no-features runs can be told
            // apart in Langfuse.
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("operation", "generateInitialObjectives");
            metadata.put("numObjectives", numObjectives);
            metadata.put("numFeatures", features.size());
            metadata.put("isNoFeaturesMode", features.isEmpty());
            logLLMGeneration(traceId, "Initial Objectives Generation", modelId, prompt,
                    objectivesStr, tokensUsed, llmStartTime, llmEndTime, metadata);
        }

        // Check for error
        if ((PropertyValidator.isValid(success) && !success)
                || objectivesStr.startsWith("Error: Answer not generated")) {
            // Failure when PropertyValidator.isValid accepts the success flag and it is false, or
            // when the reply starts with the error prefix. The raw reply is returned as the
            // objectives value.
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", objectivesStr);
            // The sentinel is an Integer list. Callers compare it through String.valueOf, so the
            // element type does not matter.
            errorResult.put("unlinked", Collections.singletonList(-1));
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }

        stepStartTime = System.currentTimeMillis();
        // Parses the reply against the full feature list. The code then reads "unlinked" and, on
        // failure, "error" from the returned map, and callers read "objectives".
        Map<String, Object> processed = processingUtils.processToDataStructures(objectivesStr, features);
        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Response processing (initial objectives) completed in {} ms", stepEndTime - stepStartTime);

        // Check if parsing resulted in error
        List<String> unlinked = (List<String>) processed.get("unlinked");
        // Parsing failure is signalled by the same single -1 sentinel in the processed map's
        // "unlinked" list.
        if (unlinked != null && unlinked.size() == 1 && "-1".equals(String.valueOf(unlinked.get(0)))) {
            Map<String, Object> errorResult = new HashMap<>();
            // The processing error message replaces the objectives value, so callers see text
            // rather than a map.
            errorResult.put("objectives", processed.get("error"));
            errorResult.put("unlinked", unlinked);
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }

        // Add tokens to result
        processed.put("tokens", tokensUsed);
        // The processed map is returned itself, after "tokens" is added to it, so any other keys
        // it holds reach the caller too.
        return processed;
    }

    /**
     * Helper method to map unlinked features to existing objectives
     */
    private Map<String, Object> mapUnlinkedFeatures(String traceId, String modelId, List<String> unlinkedFeatures,
            List<String> objectivesList) throws Exception {
        // Second-stage call. It asks the model to place the unlinked features under the existing
        // objective names, then parses the reply with the same processor as the initial call. It
        // returns the same key shape and the same -1 sentinel on failure. Exceptions propagate to
        // the calling flow.
        long stepStartTime = System.currentTimeMillis();
        // The prompt receives only the leftover features and the objective names, not the features
        // already linked.
        String prompt = promptBuilderUtils.buildObjectiveMappingPrompt(unlinkedFeatures, objectivesList);
        long stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Prompt building (unlinked features mapping) completed in {} ms", stepEndTime - stepStartTime);

        stepStartTime = System.currentTimeMillis();
        // The request body is built per model, as in every other call.
        String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

        // Get LLM response - inline generation logging
        long llmStartTime = System.currentTimeMillis();
        // The timed window covers only the mapping model call.
        Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();

        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Model invocation (unlinked features mapping) completed in {} ms",
                stepEndTime - stepStartTime);

        // Unlike the initial call, no "success" flag is read here. Failure is detected only by the
        // text prefix below.
        String objectivesStr = (String) response.get("response");
        int tokensUsed = 0;
        if (response.containsKey("tokens")) {
            // Missing tokens count as 0.
            tokensUsed = (Integer) response.get("tokens");
        }

        // Log generation to Langfuse
        if (traceId != null) {
            // Metadata records how many features and objectives the mapping prompt carried.
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("operation", "mapUnlinkedFeatures");
            metadata.put("numUnlinkedFeatures", unlinkedFeatures.size());
            metadata.put("numObjectives", objectivesList.size());
            logLLMGeneration(traceId, "Unlinked Features Mapping", modelId, prompt,
                    objectivesStr, tokensUsed, llmStartTime, llmEndTime, metadata);
        }

        // Check for error
        if (objectivesStr.startsWith("Error: Answer not generated")) {
            // On a failed reply the raw text is returned as objectives with the Integer -1
            // sentinel, which the callers' String.valueOf check recognises.
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", objectivesStr);
            errorResult.put("unlinked", Collections.singletonList(-1));
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }

        stepStartTime = System.currentTimeMillis();
        // The processor is given only the unlinked features as its feature list, so its "unlinked"
        // result refers to that subset.
        Map<String, Object> processed = processingUtils.processToDataStructures(objectivesStr, unlinkedFeatures);
        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Response processing (unlinked features mapping) completed in {} ms",
                stepEndTime - stepStartTime);

        // Check if parsing resulted in error
        List<String> unlinked = (List<String>) processed.get("unlinked");
        // A parsing failure returns the processor's error text with the sentinel, keeping the
        // tokens already spent.
        if (unlinked != null && unlinked.size() == 1 && "-1".equals(String.valueOf(unlinked.get(0)))) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", processed.get("error"));
            errorResult.put("unlinked", unlinked);
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }

        // Add tokens to result
        processed.put("tokens", tokensUsed);
        // "tokens" is added to the processed map before it is handed back, as in the
        // initial-objectives helper.
        return processed;
    }

    /**
     * One-call edit. It builds a rewrite prompt from the objective, its features and the
     * parameters, sends it and reads the "Objective" field of the JSON reply. Success returns
     * "Objective" and "tokens" with no "success" key. Failures return success=false, an "Error"
     * string and "tokens". All exceptions are caught, so the declared throws never fires from this
     * body.
     */
    @Override
    public Map<String, Object> rewriteObjective(String traceId, String objective, List<String> features,
            String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveRewritePrompt(objective, features, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at startsWith below and is turned into the generic error map by
            // the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                // A missing "tokens" entry leaves the count at 0.
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                // Only the operation name goes into the metadata. Latency and lengths are added by
                // logLLMGeneration.
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("operation", "rewriteObjective");
                logLLMGeneration(traceId, "Rewrite Objective", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The prefix check returns the gateway text unchanged as the Error, with the tokens
            // spent. The catch path reports 0 tokens instead.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            // A reply without an "Objective" field makes get return null, and the
            // NullPointerException ends up in the catch.
            result.put("Objective", jsonNode.get("Objective").asText());
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)". A null message yields "Error:
            // (null)".
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Same single-call flow as rewriteObjective, using the tone prompt built from the objective,
     * features and parameters. Only "Objective" and "tokens" are returned on success.
     */
    @Override
    public Map<String, Object> changeObjectiveTone(String traceId, String objective, List<String> features,
            String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveTonePrompt(objective, features, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and is turned into an error map by the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                // Records the operation name for this call in the trace metadata.
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("operation", "changeObjectiveTone");
                logLLMGeneration(traceId, "Change Objective Tone", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through as-is, with the tokens it consumed.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            // The JSON reply must contain "Objective". Without it the catch returns an error map.
            result.put("Objective", jsonNode.get("Objective").asText());
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Single-call grammar correction. The prompt is built from the objective text alone, and the
     * reply's "Objective" field is returned with the token count.
     */
    @Override
    public Map<String, Object> correctObjectiveGrammar(String traceId, String objective, String modelId,
            Map<String, Object> generationParameters) throws Exception {
        try {
            // Only the objective is passed to the prompt builder here.
            String prompt = promptBuilderUtils.buildObjectiveGrammarPrompt(objective);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // The reply is read as a String. A null reply fails at the prefix check and lands in
            // the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "correctObjectiveGrammar");
                logLLMGeneration(traceId, "Correct Objective Grammar", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The prefix check passes the gateway text through as the Error, together with its
            // tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            // A reply without an "Objective" field raises an exception that the catch turns into
            // an error map.
            result.put("Objective", jsonNode.get("Objective").asText());
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

     /**
      * Variant of rewriteObjective whose reply also carries a description. Success returns
      * "Objective", "Description" and "tokens". A reply without a description gives an empty
      * string, while a missing objective becomes an error map through the catch.
      */
     public Map<String, Object> rewriteObjectiveWithDescription(String traceId, String objective, List<String> features,
            String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveRewriteWithDescriptionPrompt(objective, features, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and lands in the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "rewriteObjectiveWithDescription");
                logLLMGeneration(traceId, "Rewrite Objective with Description", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through with its tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            result.put("Objective", jsonNode.get("Objective").asText());
            // has is checked first because get returns null for a missing field. Without the
            // check, an absent description would throw instead of defaulting to "".
            result.put("Description", jsonNode.has("Description") ? jsonNode.get("Description").asText() : "");
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Tone change whose reply carries both objective and description, parsed the same way as
     * rewriteObjectiveWithDescription.
     */
    public Map<String, Object> changeObjectiveToneWithDescription(String traceId, String objective, List<String> features,
            String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveToneWithDescriptionPrompt(objective, features, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and lands in the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "changeObjectiveToneWithDescription");
                logLLMGeneration(traceId, "Change Objective Tone with Description", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through with its tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            result.put("Objective", jsonNode.get("Objective").asText());
            // The description is optional in the reply and defaults to an empty string. The
            // objective is required.
            result.put("Description", jsonNode.has("Description") ? jsonNode.get("Description").asText() : "");
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Grammar correction with description. Unlike correctObjectiveGrammar, this prompt also
     * receives the features and generation parameters. The result shape matches the other
     * WithDescription methods.
     */
    public Map<String, Object> correctObjectiveGrammarWithDescription(String traceId, String objective, List<String> features,
            String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveGrammarWithDescriptionPrompt(objective, features, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and lands in the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "correctObjectiveGrammarWithDescription");
                logLLMGeneration(traceId, "Correct Objective Grammar with Description", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through with its tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            result.put("Objective", jsonNode.get("Objective").asText());
            // A missing "Description" yields "". A missing "Objective" raises an exception that
            // the catch turns into an error map.
            result.put("Description", jsonNode.has("Description") ? jsonNode.get("Description").asText() : "");
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Free-form edit. The caller's instruction goes into the prompt alongside the objective,
     * features and parameters, and the reply's "Objective" field is returned with the token count.
     */
    @Override
    public Map<String, Object> changeObjectiveCustom(String traceId, String objective, List<String> features,
            String userInstruction, String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            // The user instruction is handed to the prompt builder as given. Any shaping of it
            // happens there.
            String prompt = promptBuilderUtils.buildObjectiveCustomPrompt(objective, features, userInstruction,
                    generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and lands in the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "changeObjectiveCustom");
                logLLMGeneration(traceId, "Change Objective Custom", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through with its tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            // The JSON reply must contain "Objective". Without it the catch returns an error map.
            result.put("Objective", jsonNode.get("Objective").asText());
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Free-form edit whose reply also carries a description. It combines changeObjectiveCustom's
     * prompt inputs with the optional "Description" parsing of the other WithDescription methods.
     */
    public Map<String, Object> changeObjectiveCustomWithDescription(String traceId, String objective, List<String> features,
            String userInstruction, String modelId, Map<String, Object> generationParameters) throws Exception {
        try {
            String prompt = promptBuilderUtils.buildObjectiveCustomWithDescriptionPrompt(objective, features,
                    userInstruction, generationParameters);
            String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

            // inline generation logging
            long llmStartTime = System.currentTimeMillis();
            Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
            long llmEndTime = System.currentTimeMillis();
            // A null reply fails at the prefix check and lands in the catch.
            String responseStr = (String) response.get("response");
            int tokens = 0;
            if (response.containsKey("tokens")) {
                tokens = (Integer) response.get("tokens");
            }

            // Log generation to Langfuse
            if (traceId != null) {
                Map<String, Object> metadata = new HashMap<>();
                // Records the operation name for this call in the trace metadata.
                metadata.put("operation", "changeObjectiveCustomWithDescription");
                logLLMGeneration(traceId, "Change Objective Custom with Description", modelId, prompt,
                        responseStr, tokens, llmStartTime, llmEndTime, metadata);
            }

            // The gateway error text is passed through with its tokens.
            if (responseStr.startsWith("Error: Answer not generated")) {
                Map<String, Object> errorResult = new HashMap<>();
                errorResult.put("success", false);
                errorResult.put("Error", responseStr);
                errorResult.put("tokens", tokens);
                return errorResult;
            }

            JsonNode jsonNode = processingUtils.extractValidJson(responseStr);
            Map<String, Object> result = new HashMap<>();
            result.put("Objective", jsonNode.get("Objective").asText());
            // A missing "Description" yields "". A missing "Objective" raises an exception that
            // the catch turns into an error map.
            result.put("Description", jsonNode.has("Description") ? jsonNode.get("Description").asText() : "");
            result.put("tokens", tokens);
            return result;
        } catch (Exception e) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            // Caught exceptions are wrapped as "Error: (message)" with 0 tokens.
            errorResult.put("Error", "Error: (" + e.getMessage() + ")");
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }

    /**
     * Same two-stage flow as generateObjectives, but the first call also returns a description per
     * objective. Every return adds "descriptions" next to "objectives", "unlinked" and "tokens".
     * Descriptions come only from the first call. Features placed by the mapping call join
     * existing objectives and bring no new descriptions.
     */
    public Map<String, Object> generateObjectivesWithDescriptions(String traceId, String modelId, 
            List<String> features, int numObjectives, String context, 
            Map<String, Object> generationParameters) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        // features.size() runs before the try, so a null list throws to the caller.
        LOGGER.debug("⏱️ Starting objectives with descriptions generation for {} features, {} objectives", features.size(), numObjectives);
        
        try {
            // Step 1: Initial objective generation with descriptions
            long stepStartTime = System.currentTimeMillis();
            Map<String, Object> initialResult = generateInitialObjectivesWithDescriptions(
                    traceId, modelId, features, numObjectives, context, generationParameters);
            long stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Initial objectives with descriptions generation completed in {} ms", stepEndTime - stepStartTime);
            
            // Check for error first
            Object unlinkedObj = initialResult.get("unlinked");
            // The sentinel is checked before the casts below. An error result, whose objectives
            // value is a string, is returned as is and never reaches the Map cast.
            if (unlinkedObj instanceof List) {
                List<String> unlinkedCheck = (List<String>) unlinkedObj;
                if (unlinkedCheck.size() == 1 && "-1".equals(String.valueOf(unlinkedCheck.get(0)))) {
                    return initialResult;
                }
            }
            
            // Extract components
            Map<String, List<String>> objectivesDict = (Map<String, List<String>>) initialResult.get("objectives");
            // The descriptions map from the processor is kept aside and attached unchanged to
            // every later return.
            Map<String, String> descriptionsDict = (Map<String, String>) initialResult.get("descriptions");
            List<String> unlinked = (List<String>) initialResult.get("unlinked");
            int tokensUsed = (Integer) initialResult.get("tokens");
            
            // Step 2: Check if all features are linked
            if (unlinked == null || unlinked.isEmpty()) {
                // With every feature linked, the mapping call is skipped and only the first call's
                // tokens are reported.
                long totalTime = System.currentTimeMillis() - methodStartTime;
                LOGGER.debug("⏱️ All features linked, total generation completed in {} ms", totalTime);
                Map<String, Object> result = new HashMap<>();
                result.put("objectives", objectivesDict);
                // A missing descriptions map is replaced by an empty one, so callers always get a
                // map.
                result.put("descriptions", descriptionsDict != null ? descriptionsDict : new HashMap<>());
                result.put("unlinked", unlinked != null ? unlinked : new ArrayList<>());
                result.put("tokens", tokensUsed);
                return result;
            }
            
            // Step 3: Map unlinked features to existing objectives
            stepStartTime = System.currentTimeMillis();
            // The count logged here is the number of features sent to the mapping prompt.
            LOGGER.debug("Mapping {} unlinked features to existing objectives", unlinked.size());
            List<String> objectivesList = new ArrayList<>(objectivesDict.keySet());
            // Reuses the plain mapping helper. Its reply holds objectives and unlinked features
            // only, not descriptions.
            Map<String, Object> mappingResult = mapUnlinkedFeatures(traceId, modelId, unlinked, objectivesList);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Unlinked features mapping completed in {} ms", stepEndTime - stepStartTime);
            
            Map<String, List<String>> mappedObjectivesDict = (Map<String, List<String>>) mappingResult.get("objectives");
            List<String> mappedUnlinked = (List<String>) mappingResult.get("unlinked");
            int mappingTokens = (Integer) mappingResult.get("tokens");
            
            // Check for error in mapping
            if (mappedUnlinked != null && mappedUnlinked.size() == 1 && "-1".equals(String.valueOf(mappedUnlinked.get(0)))) {
                // A failed mapping still returns the first call's descriptions, the mapping's
                // objectives value and the tokens of both calls.
                Map<String, Object> result = new HashMap<>();
                result.put("objectives", mappedObjectivesDict);
                result.put("descriptions", descriptionsDict != null ? descriptionsDict : new HashMap<>());
                result.put("unlinked", mappedUnlinked);
                result.put("tokens", tokensUsed + mappingTokens);
                return result;
            }
            
            // Step 4: Merge results
            stepStartTime = System.currentTimeMillis();
            Map<String, List<String>> mergedObjectives;
            // Mapped features are merged into the initial objectives. The descriptions stay keyed
            // by the initial objective names.
            mergedObjectives = processingUtils.mergeObjectiveDicts(objectivesDict, mappedObjectivesDict);
            stepEndTime = System.currentTimeMillis();
            LOGGER.debug("⏱️ Objectives merging completed in {} ms", stepEndTime - stepStartTime);
            
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.debug("⏱️ Total objectives with descriptions generation completed in {} ms, tokens used: {}", totalTime, tokensUsed + mappingTokens);
            
            Map<String, Object> result = new HashMap<>();
            result.put("objectives", mergedObjectives);
            // The description map from the first call is attached unchanged.
            result.put("descriptions", descriptionsDict != null ? descriptionsDict : new HashMap<>());
            result.put("unlinked", mappedUnlinked != null ? mappedUnlinked : new ArrayList<>());
            result.put("tokens", tokensUsed + mappingTokens);
            return result;
            
        } catch (Exception e) {
            // Error shape adds an empty "descriptions" map to the shape used by
            // generateObjectives, with the Integer -1 sentinel and 0 tokens.
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.error("Error generating objectives with descriptions. Total time before error: {} ms", totalTime, e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", "Error: Answer not generated (" + e.getMessage() + ")");
            errorResult.put("descriptions", new HashMap<>());
            errorResult.put("unlinked", Collections.singletonList(-1));
            errorResult.put("tokens", 0);
            return errorResult;
        }
    }
    
    /**
     * Helper method to generate initial objectives with descriptions
     */
    private Map<String, Object> generateInitialObjectivesWithDescriptions(String traceId, String modelId, 
            List<String> features, int numObjectives, String context, 
            Map<String, Object> generationParameters) throws Exception {
        // First call for objectives with descriptions. It picks the prompt by whether features
        // exist, detects failure only by the reply prefix and parses with
        // processObjectivesWithDescriptions. Every error return includes an empty "descriptions"
        // map and the -1 sentinel, so the caller's early-return check passes it through whole.
        // Exceptions propagate to the caller.
        long stepStartTime = System.currentTimeMillis();
        
        // Handle the case when features is empty (no-features mode)
        boolean isNoFeaturesMode = features.isEmpty();
        
        String prompt;
        // An empty feature list selects the context-only prompt. A non-empty list selects the
        // prompt that lists the features.
        if (isNoFeaturesMode) {
            prompt = promptBuilderUtils.buildObjectiveGenerationWithDescriptionPromptNoFeatures(
                    context, numObjectives, generationParameters);
        } else {
            prompt = promptBuilderUtils.buildObjectiveGenerationWithDescriptionPrompt(
                    features, numObjectives, context, generationParameters);
        }
        long stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Prompt building (initial objectives with descriptions) completed in {} ms", stepEndTime - stepStartTime);
        
        stepStartTime = System.currentTimeMillis();
        // The request body is built per model, as in every other call.
        String requestBody = LLMRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);

        // Get LLM response - inline generation logging
        long llmStartTime = System.currentTimeMillis();
        // The timed window covers only this model call.
        Map<String, Object> response = bedrockLLMServiceImpl.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();
        
        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Model invocation (initial objectives with descriptions) completed in {} ms", stepEndTime - stepStartTime);
        
        // No "success" flag is read on this path. Failure is judged by the text prefix alone.
        String responseStr = (String) response.get("response");
        int tokensUsed = 0;
        if (response.containsKey("tokens")) {
            // Missing tokens count as 0.
            tokensUsed = (Integer) response.get("tokens");
        }

        // Log generation to Langfuse
        if (traceId != null) {
            // Metadata marks no-features runs so they can be told apart in Langfuse.
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("operation", "generateInitialObjectivesWithDescriptions");
            metadata.put("numObjectives", numObjectives);
            metadata.put("numFeatures", features.size());
            metadata.put("isNoFeaturesMode", features.isEmpty());
            logLLMGeneration(traceId, "Initial Objectives with Descriptions Generation", modelId, prompt,
                    responseStr, tokensUsed, llmStartTime, llmEndTime, metadata);
        }
        
        // Check for error
        if (responseStr.startsWith("Error: Answer not generated")) {
            // A failed reply returns the raw text as objectives, an empty descriptions map and the
            // Integer -1 sentinel with the tokens spent.
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("objectives", responseStr);
            errorResult.put("descriptions", new HashMap<>());
            errorResult.put("unlinked", Collections.singletonList(-1));
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }
        
        stepStartTime = System.currentTimeMillis();
        // A separate processor handles replies that pair objectives with descriptions. The caller
        // reads "objectives", "descriptions" and "unlinked" from its result, and this method reads
        // "error" on failure.
        Map<String, Object> processed = processingUtils.processObjectivesWithDescriptions(responseStr, features);
        stepEndTime = System.currentTimeMillis();
        LOGGER.debug("⏱️ Response processing (initial objectives with descriptions) completed in {} ms", stepEndTime - stepStartTime);
        
        // Check if parsing resulted in error
        List<String> unlinked = (List<String>) processed.get("unlinked");
        // A parsing failure is signalled by the same single -1 sentinel in "unlinked".
        if (unlinked != null && unlinked.size() == 1 && "-1".equals(String.valueOf(unlinked.get(0)))) {
            Map<String, Object> errorResult = new HashMap<>();
            // The processor's error text becomes the objectives value, paired with an empty
            // descriptions map.
            errorResult.put("objectives", processed.get("error"));
            errorResult.put("descriptions", new HashMap<>());
            errorResult.put("unlinked", unlinked);
            errorResult.put("tokens", tokensUsed);
            return errorResult;
        }
        
        // Add tokens to result
        processed.put("tokens", tokensUsed);
        // "tokens" is added to the processed map, which is then returned itself with all its other
        // keys.
        return processed;
    }

}
