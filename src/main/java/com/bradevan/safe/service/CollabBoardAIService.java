package com.bradevan.safe.service;

/**
 * AI operations on collaboration boards. Every method receives the tenant, model id and access
 * token from the caller, returns a loosely typed map and lets checked exceptions through.
 */
public interface CollabBoardAIService {
    
    /**
     * Generate summary for collaboration board
     * @param tenant Tenant identifier
     * @param boardId Board identifier
     * @param prompt User prompt
     * @param aiModelId AI model ID
     * @param accessToken Access token
     */
    java.util.Map<String, Object> generateCollabBoardSummary(String tenant, String boardId, String prompt, String aiModelId, String accessToken) throws Exception;
    
    /**
     * Execute quick node editing for a collaboration board
     * @param tenant Tenant identifier
     * @param nodeId Node identifier
     * @param boardId Board identifier
     * @param instruction User Instruction
     * @param aiModelId AI model ID
     * @param accessToken Access token
     */
    java.util.Map<String, Object> executeQuickNodeEdit(String tenant, String nodeId, String boardId, String instruction, String aiModelId, String accessToken) throws Exception;
    
    /**
     * Generate board template data
     * @param tenant Tenant identifier
     * @param prompt User prompt describing the board content
     * @param aiModelId AI model ID
     * @param accessToken Access token
     */
    java.util.Map<String, Object> generateBoardTemplate(String tenant, String prompt, String aiModelId, String accessToken) throws Exception;
}
