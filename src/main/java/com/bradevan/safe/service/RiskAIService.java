/*
 * Declares the two AI operations on risks: generating risk content from a user prompt plus the
 * previous title, description, mitigation actions and allowed probability and impact options, and
 * analysing existing risk data, both with board context and map results.
 */
package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

public interface RiskAIService {

	Map<String, Object> generateRiskContent(String userPrompt, String previousRiskTitle, String previousRiskDesc,
			String previousMitigationActions, List<String> probabilityOptions, List<String> impactOptions,
			Map<String, Object> boardContext) throws Exception;

	Map<String, Object> analyzeRisk(Map<String, Object> riskData, Map<String, Object> boardContext) throws Exception;
}
