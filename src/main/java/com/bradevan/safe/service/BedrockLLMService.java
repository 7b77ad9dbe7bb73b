package com.bradevan.safe.service;

import java.util.Map;

/**
 * Interface for Bedrock LLM operations.
 * Defines the contract for invoking AWS Bedrock models.
 */
public interface BedrockLLMService {

    /**
     * Invokes the Bedrock model with the provided input.
     *
     * @param modelId the id of the model to invoke
     * @param requestBody the request body to send to the model
     * @return the model's response as a string
     * @throws Exception if the invocation fails
     */
    String invokeModel(String modelId, String requestBody) throws Exception;

    /**
     * Invokes the Bedrock model and returns detailed response with token usage.
     *
     * @param modelId the id of the model to invoke
     * @param requestBody the request body to send to the model
     * @return Map containing the model's response and token usage information
     * @throws Exception if the invocation fails
     */
    Map<String, Object> invokeModelWithTokens(String modelId, String requestBody) throws Exception;

    /**
     * Declared to throw a checked Exception, like invokeModel. Callers must handle a failure here
     * the same way they handle a failed invocation.
     */
    String getBedrockModelId()throws Exception;

    /**
     * Reinitializes the Bedrock client.
     */
    void reinitializeBedrockClient();
    
    /**
     * Calculates and returns the total token count for the provided input text.
     *
     * @param responseBody the model response whose usage holds the token counts
     * @return the total number of tokens in the text
     * @throws Exception if the calculation fails
     */
    int getOpenAITokenCount(String responseBody) throws Exception;
}
