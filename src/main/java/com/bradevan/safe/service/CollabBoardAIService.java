package com.bradevan.safe.service;

/**
 * AI operations on collaboration boards. Every method receives the board id and model id from the
 * caller, returns a loosely typed map and lets checked exceptions through.
 */
public interface CollabBoardAIService {
    
    /**
     * Generate summary for collaboration board
     * @param boardId Board identifier
     * @param modelId AI model ID
     * @param promptType Prompt type
     * @param customPrompt Custom prompt
     * @param userPrompt User prompt
     */
    java.util.Map<String, Object> generateCollabBoardSummary(String boardId, String modelId, String promptType, String customPrompt, String userPrompt) throws Exception;
    
    /**
     * Execute quick node editing for a collaboration board
     * @param boardId Board identifier
     * @param nodeId Node identifier
     * @param textContent Node text
     * @param editType Edit type
     * @param customPrompt Custom prompt
     * @param modelId AI model ID
     */
    java.util.Map<String, Object> executeQuickNodeEdit(String boardId, String nodeId, String textContent, String editType, String customPrompt, String modelId) throws Exception;
    
    /**
     * Generate board template data
     * @param boardId Board identifier
     * @param userPrompt User prompt describing the board content
     * @param stylePreference Style preference
     * @param modelId AI model ID
     */
    java.util.Map<String, Object> generateBoardTemplate(String boardId, String userPrompt, String stylePreference, String modelId) throws Exception;
}
