/*
 * Turns prompts into the JSON string of a model request, choosing between two body shapes by
 * whether the model id contains "openai". Both single-prompt builders delegate to
 * buildRequestBodyWithSystemUser with a null system prompt, so the three entry points differ only
 * in that argument. One ObjectMapper is built with the component and reused across calls.
 */
package com.bradevan.safe.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds Bedrock invokeModel request bodies: the OpenAI chat format for "openai" model ids, else the Anthropic messages format.
 */
@Component
public class LLMRequestBodyBuilderUtils {

	/**
	 * Sent as max_tokens in every body, whichever shape is built.
	 */
	private static final int MAX_TOKENS = 4096;

	private final ObjectMapper objectMapper = new ObjectMapper();

	public String buildRequestBody(String prompt, String modelId) {
		return buildRequestBodyWithSystemUser(null, prompt, modelId);
	}

	public String buildTextRequestBody(String prompt, String modelId) {
		return buildRequestBodyWithSystemUser(null, prompt, modelId);
	}

	public String buildRequestBodyWithSystemUser(String systemPrompt, String userPrompt, String modelId) {
		// LinkedHashMap keeps insertion order, so the JSON lists system, anthropic_version,
		// messages and max_tokens in that order. The same holds for role before content in
		// message.
		Map<String, Object> body = new LinkedHashMap<>();
		List<Map<String, String>> messages = new ArrayList<>();
		// A null model id counts as not openai and gets the anthropic_version shape.
		boolean openAI = modelId != null && modelId.contains("openai");
		// With openai, the system prompt becomes the first message; otherwise it is a top-level
		// system field. A null system prompt adds neither.
		if (systemPrompt != null) {
			if (openAI) {
				messages.add(message("system", systemPrompt));
			} else {
				body.put("system", systemPrompt);
			}
		}
		if (!openAI) {
			body.put("anthropic_version", "bedrock-2023-05-31");
		}
		// The user message always comes last. For example, openai with both prompts gives messages
		// [system, user], while the other shape gives [user] plus a system field.
		messages.add(message("user", userPrompt));
		body.put("messages", messages);
		body.put("max_tokens", MAX_TOKENS);
		try {
			return objectMapper.writeValueAsString(body);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to build LLM request body", e);
		}
	}

	private Map<String, String> message(String role, String content) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("role", role);
		m.put("content", content);
		return m;
	}
}
