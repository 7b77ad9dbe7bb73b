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
     * @param input the input text to send to the model
     * @param action the action type
     * @return the model's response as a string
     * @throws Exception if the invocation fails
     */
    String invokeModel(String input, String action) throws Exception;

    /**
     * Invokes the Bedrock model and returns detailed response with token usage.
     *
     * @param input the input text to send to the model
     * @param action the action type
     * @return Map containing the model's response and token usage information
     * @throws Exception if the invocation fails
     */
    Map<String, Object> invokeModelWithTokens(String input, String action) throws Exception;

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
     * @param text the input text to count tokens for
     * @return the total number of tokens in the text
     * @throws Exception if the calculation fails
     */
    int getOpenAITokenCount(String text) throws Exception;
}
