package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

/**
 * Operations that generate or rewrite objective text. Each takes a map of generation parameters, returns its result
 * as a map and may throw any exception.
 */
public interface KendisLLMInvokeService {

    public Map<String, Object> generateObjectiveDescriptions(String traceId, String modelId,
                                                      Map<String, List<String>> objectivesDict, String userInstruction, Map<String, Object> generationParameters) throws Exception;

    public Map<String, Object> generateObjectives(String traceId, String modelId, List<String> features,
                                                  int numObjectives, String context, Map<String, Object> generationParameters) throws Exception;

    /**
     * The rewrite operations work on the text of an existing objective.
     */
    public Map<String, Object> rewriteObjective(String traceId, String objective, List<String> features,
                                         String modelId, Map<String, Object> generationParameters) throws Exception;

    public Map<String, Object> changeObjectiveTone(String traceId, String objective, List<String> features,
                                            String modelId, Map<String, Object> generationParameters) throws Exception;

    public Map<String, Object> correctObjectiveGrammar(String traceId, String objective, String modelId,
                                                Map<String, Object> generationParameters) throws Exception;

    public Map<String, Object> changeObjectiveCustom(String traceId, String objective, List<String> features,
                                              String userInstruction, String modelId, Map<String, Object> generationParameters) throws Exception;
}
