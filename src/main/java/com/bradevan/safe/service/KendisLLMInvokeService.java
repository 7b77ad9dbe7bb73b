package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

/**
 * Operations that generate or rewrite objective text. Each takes a context map, returns its result
 * as a map and may throw any exception.
 */
public interface KendisLLMInvokeService {

    public Map<String, Object> generateObjectiveDescriptions(String idToken, String objectiveTitle,
                                                      Map<String, List<String>> fieldValues, String tenant, Map<String, Object> context) throws Exception;

    /**
     * The language is passed here as an int id, but the rewrite operations below take it as a
     * string.
     */
    public Map<String, Object> generateObjectives(String taskType, String userText, List<String> techObjectives,
                                                  int languageId, String tenant, Map<String, Object> context) throws Exception;

    /**
     * The rewrite operations work on an existing description and take a session name instead of a
     * tenant.
     */
    public Map<String, Object> rewriteObjective(String description, String language, List<String> keywords,
                                         String sessionName, Map<String, Object> context) throws Exception;

    public Map<String, Object> changeObjectiveTone(String description, String tone, List<String> keywords,
                                            String sessionName, Map<String, Object> context) throws Exception;

    public Map<String, Object> correctObjectiveGrammar(String description, String language, String sessionName,
                                                Map<String, Object> context) throws Exception;

    public Map<String, Object> changeObjectiveCustom(String description, String customPrompt, List<String> keywords,
                                              String language, String sessionName, Map<String, Object> context) throws Exception;
}
