/*
 * Declares tracing calls for model work: traces identified by an id, timed spans, generations with
 * input, output and token counts, scores, and tags. Most operations come in a plain and an Async
 * form. The plain trace-creating forms return the trace id, while the async forms take an id
 * chosen by the caller, so later span, generation and score calls can refer to it.
 */
package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

public interface LangfuseService {
     String createTrace(String name, String userId, Map<String,Object> metadata);
     String createTrace(String name, String userId, Map<String,Object> metadata, List<String> tags);
     void createTraceAsync(String traceId, String name, String userId, Map<String,Object> metadata);
     void createTraceAsync(String traceId, String name, String userId, Map<String,Object> metadata, List<String> tags);
     void logSpan(String traceId, String name, Long startTime, Long endTime, Map<String,Object> metadata);
     /**
      * Token usage is split into prompt and completion counts, and start and end times bound the
      * call.
      */
     void logGeneration(String traceId,String name, String model, String inputText, String outputText,
                                   Integer promptTokens, Integer completionTokens, Long startTime, Long endTime,
                                   Map<String,Object> metadata);

     void logSpanAsync(String traceId, String name, Long startTime, Long endTime, Map<String,Object> metadata);

     void logGenerationAsync(String traceId,String name, String model, String inputText, String outputText,
                                   Integer promptTokens, Integer completionTokens, Long startTime, Long endTime,
                                   Map<String,Object> metadata);

     /**
      * A score attaches a numeric value and a facts text to the trace with the given id.
      */
     void createScore(String traceId, String name, Double value, String facts, Map<String,Object> metadata);

     void createScoreAsync(String traceId, String name, Double value, String facts, Map<String,Object> metadata);

    /**
     * Tags can be set on a trace after it is created, by its id.
     */
    void setTraceTags(String traceId, List<String> tags);
    void setTraceTagsAsync(String traceId, List<String> tags);
}
