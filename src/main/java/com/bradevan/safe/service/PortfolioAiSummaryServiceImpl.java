/*
 * Turns a portfolio's themes, objectives and time data into AI-written summaries through AWS
 * Bedrock, and keeps a history of what was generated. The business summary makes two model calls
 * in order: the first compiles a business intent that is written back into the payload, and the
 * second builds the value summary from that enriched payload. Its output is parsed as JSON, then
 * mapped from an alternate schema, or replaced by a fixed fallback. Progress summaries, follow-up
 * questions and snapshot comparisons each make a single call. Token usage goes to the token
 * service, each step is traced in Langfuse when a trace could be created, and results and per-user
 * chat history are stored through two repositories.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.bradevan.safe.dto.KeyResultSummary;
import com.bradevan.safe.dto.LLMPortfolioSummaryResponse;
import com.bradevan.safe.dto.ObjectiveBusinessIntent;
import com.bradevan.safe.dto.ObjectiveValueSignal;
import com.bradevan.safe.dto.PortfolioAiSummaryResult;
import com.bradevan.safe.dto.PortfolioLeadershipAttentionItem;
import com.bradevan.safe.dto.PortfolioRollup;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.dto.StrategicThemeSummary;
import com.bradevan.safe.persistence.entity.AIAnalysisPrompt;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.PortfolioAskHistory;
import com.bradevan.safe.persistence.entity.PortfolioSummaryHistory;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.PortfolioAskHistoryRepository;
import com.bradevan.safe.persistence.repository.PortfolioSummaryHistoryRepository;
import com.bradevan.safe.utils.PortfolioValuePayloadBuilder;
import com.bradevan.safe.utils.SummaryIdSanitizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service holding no per-request state in fields. Every collaborator is injected, and the
 * one ObjectMapper is built once and shared by all requests, for parsing and map conversion alike.
 */
@Service
public class PortfolioAiSummaryServiceImpl implements PortfolioAiSummaryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PortfolioAiSummaryServiceImpl.class);

	@Autowired
	private PortfolioValuePayloadBuilder payloadBuilder;

	@Autowired
	private PromptTemplateService promptTemplateService;

	@Autowired
	private BedrockLLMService bedrockLLMService;

	@Autowired
	private LLMRequestBodyBuilderUtils llmRequestBodyBuilder;

	@Autowired
	private AITokensService aiTokensService;

	@Autowired
	private LangfuseService langfuseService;
	
	@Autowired
	private PortfolioSummaryHistoryRepository summaryHistoryRepository;

	@Autowired
	private PortfolioAskHistoryRepository askHistoryRepository;

	@Autowired
	private PromptBuilderUtils promptBuilderUtils;

	/**
	 * Jackson mapper with default settings, used by every parse and convert helper. The debug
	 * dumps build their own indented mappers so that this shared instance is never reconfigured.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public LLMPortfolioSummaryResponse getSummary(String portfolioId, String timeframe) throws Exception {
		// Runs the full pipeline and keeps only the summary, dropping the rollup and the trace id.
		// History is still saved as a side effect of getSummaryBundle.
		PortfolioAiSummaryResult result = getSummaryBundle(portfolioId, timeframe);
		return result.getSummary();
	}

	@Override
	public PortfolioAiSummaryResult getSummaryBundle(String portfolioId, String timeframe) throws Exception {
		// Start of the whole pipeline; it becomes the start time of the closing "Full Summary
		// Pipeline" span.
		long traceStartTime = System.currentTimeMillis();
		// Stays null until a trace exists. The outer catch logs an error span only when it is
		// non-null, so a failure before trace creation is rethrown without any Langfuse call.
		String traceId = null;
		try {
			// 1) Build payload
			LOGGER.debug("Building payload for portfolioId={}", portfolioId);
			PortfolioValueLLMRequest payload = payloadBuilder.buildPayload(portfolioId, timeframe);
			// A null list counts as zero. Both counts feed the empty-portfolio guard and the trace
			// metadata.
			int objectiveCount = payload.getObjectives() != null ? payload.getObjectives().size() : 0;
			int themeCount = payload.getStrategicThemes() != null ? payload.getStrategicThemes().size() : 0;
			LOGGER.debug("Payload built. objectives={}, themes={}", objectiveCount, themeCount);

			// 1b) Guard: portfolio with no themes AND no objectives — skip both LLM calls
			//     and return a "no activity" summary directly.
			if (objectiveCount == 0 && themeCount == 0) {
				// This early return skips trace creation, both model calls, token consumption and
				// the history save. The result it returns carries no rollup and no trace id.
				LOGGER.info("[PortfolioAI] Portfolio {} has no themes or objectives — returning empty-portfolio summary", portfolioId);
				return buildEmptyPortfolioSummary(payload);
			}

			// 1c) Create Langfuse trace for this portfolio summary pipeline
			String portfolioName = payload.getPortfolio() != null ? payload.getPortfolio().getName() : null;
			// Returns null when trace creation fails. Every Langfuse helper below returns at once
			// on a null trace id, so the pipeline goes on untraced.
			traceId = createLangfuseTrace(portfolioId, portfolioName, objectiveCount, themeCount);

			// 2) Compile business intent from the portfolio payload using LLM
			LOGGER.debug("╔════════════════════════════════════════════════════════════╗");
			LOGGER.debug("║  LLM CALL #1 — Business Intent Compilation              ║");
			LOGGER.debug("╚════════════════════════════════════════════════════════════╝");
			// Never throws, because compileBusinessIntent catches everything and returns null. A
			// non-null intent must be set on the payload before the summary prompts are built,
			// since those prompts are built from the payload.
			ObjectiveBusinessIntent compiledIntent = compileBusinessIntent(payload, traceId);
			if (compiledIntent != null) {
				payload.setBusinessIntent(compiledIntent);
				LOGGER.debug("[LLM CALL #1 RESULT] Business intent compiled via LLM:");
				LOGGER.debug("  northStar={}", compiledIntent.getNorthStar() != null ? compiledIntent.getNorthStar() : "null");
				LOGGER.debug("  successDefinition={}", compiledIntent.getSuccessDefinition());
				LOGGER.debug("  strategicHypotheses={}", compiledIntent.getStrategicHypotheses());
			} else {
				LOGGER.debug("[LLM CALL #1 RESULT] Business intent compilation returned null — using payload-derived intent");
			}

			// 3) Log complete payload (after business intent is set)
			try {
				// Serializes the payload with indentation purely for the debug log; any
				// serialization error is logged as a warning and the pipeline continues.
				ObjectMapper debugMapper = new ObjectMapper();
				debugMapper.enable(SerializationFeature.INDENT_OUTPUT);
				String payloadJson = debugMapper.writeValueAsString(payload);
				LOGGER.debug("╔════════════════════════════════════════════════════════════╗");
				LOGGER.debug("║  COMPLETE PAYLOAD SENT TO LLM (after intent compilation) ║");
				LOGGER.debug("╚════════════════════════════════════════════════════════════╝");
				LOGGER.debug("\n{}", payloadJson);
			} catch (Exception e) {
				LOGGER.warn("Failed to serialize payload for logging: {}", e.getMessage());
			}

			// 4) Generate business summary (2: value summary LLM call)
			//    Falls back to Java-built prompts when the template prompts are missing or empty.
			LOGGER.debug("╔════════════════════════════════════════════════════════════╗");
			LOGGER.debug("║  LLM CALL #2 — Portfolio Summary Generation             ║");
			LOGGER.debug("╚════════════════════════════════════════════════════════════╝");
			// Template prompts are built from the now intent-enriched payload. A null prompt
			// object leaves both strings null, which sends the code into the fallback below.
			AIAnalysisPrompt summaryPrompts = promptTemplateService.getPortfolioValueSummaryPrompts(payload);
			String summarySystemPrompt = summaryPrompts != null ? summaryPrompts.getPromptText() : null;
			String summaryUserPrompt = summaryPrompts != null ? summaryPrompts.getUserPrompt() : null;
			// If either prompt is missing or blank, both are replaced, so the system and user
			// prompts always come from the same source.
			if (summarySystemPrompt == null || summarySystemPrompt.trim().isEmpty()
					|| summaryUserPrompt == null || summaryUserPrompt.trim().isEmpty()) {
				LOGGER.warn("[PortfolioAI] Value summary prompts null or empty after getPortfolioValueSummaryPrompts; using Java fallback");
				summarySystemPrompt = promptBuilderUtils.buildPortfolioValueSummarySystemPrompt();
				summaryUserPrompt = promptBuilderUtils.buildPortfolioValueSummaryUserPrompt(payload);
			}
			// A missing model id throws here; the outer catch logs an error span and rethrows it
			// to the caller.
			String summaryModelId = bedrockLLMService.getBedrockModelId();
			if (summaryModelId == null) {
				throw new IllegalStateException("Bedrock model ID not configured. Please configure AI settings.");
			}
			String summaryRequestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(summarySystemPrompt, summaryUserPrompt, summaryModelId);

			LOGGER.debug("[LLM CALL #2 INPUT] System (length={}), user (length={}):\n{}", summarySystemPrompt.length(), summaryUserPrompt.length(), summaryUserPrompt);
			// Stays 0 unless the model reports a positive token count; the value is passed on to
			// the history record.
			int summaryTokensUsed = 0;

			String rawOutput;
			long summaryStart = System.currentTimeMillis();
			try {
				// The result map carries the text under "response" and the count under "tokens".
				// Any exception from this call is handled by the catch below, not by the outer
				// one.
				Map<String, Object> summaryLlmResponse = bedrockLLMService.invokeModelWithTokens(summaryModelId, summaryRequestBody);
				long summaryEnd = System.currentTimeMillis();

				rawOutput = (String) summaryLlmResponse.get("response");
				Integer tokens = (Integer) summaryLlmResponse.get("tokens");
				// Token accounting runs only for positive counts, and its failures are logged and
				// swallowed so they never fail the summary.
				if (tokens != null && tokens > 0) {
					summaryTokensUsed = tokens;
					try {
						aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
					} catch (Exception e) {
						LOGGER.warn("Failed to track token usage for portfolio summary: {}", e.getMessage());
					}
				}

				LOGGER.debug("[LLM CALL #2 RESULT] Response received (length={}, latency={}ms)",
						rawOutput != null ? rawOutput.length() : 0,
						summaryEnd - summaryStart);
				LOGGER.debug("[LLM CALL #2 RESPONSE]\n{}", rawOutput);

				// Log to Langfuse
				logGenerationToLangfuse(traceId, "Portfolio Summary Generation",
						summarySystemPrompt + "\n\n" + summaryUserPrompt, rawOutput, summaryStart, summaryEnd, summaryModelId, summaryTokensUsed);
			} catch (Exception e) {
				// A model failure does not abort the pipeline. The raw output becomes a message
				// starting with "Unable to generate", which parsePortfolioSummaryResponse rejects
				// by that prefix, so the display falls through to the fixed fallback response.
				long summaryEnd = System.currentTimeMillis();
				LOGGER.warn("[LLM CALL #2 ERROR] Failed for portfolioId={} (latency={}ms): {}", portfolioId, summaryEnd - summaryStart, e.getMessage());
				rawOutput = "Unable to generate Business Value Analysis due to an LLM invocation error: " + e.getMessage();
				logFailedGenerationToLangfuse(traceId, "Portfolio Summary Generation (Failed)",
						summarySystemPrompt + "\n\n" + summaryUserPrompt, e.getMessage(), summaryStart, summaryEnd, summaryModelId);
			}

			// 5) Backend JSON parsing
			LLMPortfolioSummaryResponse parsed = parsePortfolioSummaryResponse(rawOutput);
			// If LLM returned a different schema (valueDelivered, pacing, etc.) with empty intent/exec/valueDelivered/valueRemaining, map to our shape
			if (parsed != null && isEmptySummary(parsed)) {
				// Reached only when the JSON parsed into the target type but none of the intent,
				// executive summary, value delivered or value remaining fields hold content. The
				// mapper reparses the whole trimmed raw output as a plain map, so it only succeeds
				// when the entire output is one JSON object.
				LLMPortfolioSummaryResponse mapped = mapAlternateSchemaToSummaryResponse(rawOutput);
				if (mapped != null) {
					parsed = mapped;
					LOGGER.debug("[PortfolioAI] Mapped alternate LLM schema (valueDelivered/pacing/etc.) to UI summary format");
				}
			}
			// Null here means no JSON candidate parsed at all, or the output was the model-failure
			// message.
			if (parsed == null) {
				// Treat non-JSON LLM output as a normal "fallback content" case (not a failure).
				LOGGER.info("[PortfolioAI] Value summary LLM response did not parse as JSON; using fallback response for display");
				parsed = createFallbackPortfolioSummaryResponse(rawOutput);
			}

			// Ensure tags exist for UI badges
			if (parsed.getTags() == null) {
				// Default badges for a directly parsed response without tags. The fallback and the
				// alternate-schema mapping set their own tags, so they never reach this branch.
				LLMPortfolioSummaryResponse.Tags tags = new LLMPortfolioSummaryResponse.Tags();
				tags.setPortfolioHealthLabel("Needs Review");
				tags.setAttentionRequired(true);
				parsed.setTags(tags);
			}

			// Safety-net: strip any database IDs that leaked through LLM output
			SummaryIdSanitizer.sanitizePortfolioSummary(parsed);

			// Log trace-level span to Langfuse
			logTraceSpanToLangfuse(traceId, "Full Summary Pipeline", traceStartTime, System.currentTimeMillis(),
					portfolioId, parsed.getTags() != null ? parsed.getTags().getPortfolioHealthLabel() : null);

			// 6) Return summary + rollup + traceId
			PortfolioAiSummaryResult result = new PortfolioAiSummaryResult();
			// The summary has already been cleaned by SummaryIdSanitizer, so the same cleaned
			// object is both returned and stored.
			result.setSummary(parsed);

			// Falls back to an empty rollup so the result and the history record never hold a null
			// rollup.
			PortfolioRollup rollup = payload.getRollup();
			if (rollup == null) {
				rollup = new PortfolioRollup();
			}
			result.setRollup(rollup);
			// May be null when trace creation failed.
			result.setAiTraceId(traceId);

			// Save to DB history
			saveSummaryHistory(portfolioId, "business", parsed, rollup, payload, summaryUserPrompt, summaryTokensUsed);

			// saveSummaryHistory swallows its own failures, so a failed save still returns the
			// result.
			return result;
		} catch (Exception e) {
			// Exceptions that reach this point come from payload building, prompt retrieval, the
			// model-id check or later steps, not from model call #2, which is handled inline. The
			// error span is zero-length and the original exception is rethrown unchanged.
			if (traceId != null) {
				Map<String, Object> errorMetadata = new HashMap<>();
				errorMetadata.put("error", e.getMessage());
				errorMetadata.put("errorType", e.getClass().getSimpleName());
				try {
					langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(), System.currentTimeMillis(), errorMetadata);
				} catch (Exception logEx) {
					LOGGER.warn("Failed to log Langfuse error span: {}", logEx.getMessage());
				}
			}
			throw e;
		}
	}

	/**
	 * Build a meaningful summary when the portfolio has NO themes and NO objectives.
	 * Explains timeline pressure and work alignment needs instead of generating empty analysis.
	 */
	private PortfolioAiSummaryResult buildEmptyPortfolioSummary(PortfolioValueLLMRequest payload) {
		// Extract time context to determine urgency
		Map<String, Object> timeCtx = payload.getTimeContext();
		// Dates count as present only when the time context has a non-null "startDate". The
		// elapsed days and quarter percent are used only when they are Number instances, so a
		// numeric string is treated as absent.
		boolean hasDates = timeCtx != null && timeCtx.get("startDate") != null;
		Number daysElapsed = timeCtx != null && timeCtx.get("daysElapsed") instanceof Number
				? (Number) timeCtx.get("daysElapsed") : null;
		Number quarterPct = timeCtx != null && timeCtx.get("currentQuarterProgressPercent") instanceof Number
				? (Number) timeCtx.get("currentQuarterProgressPercent") : null;

		String execSummary;
		String pacingLabel;
		String keyObservation;
		boolean attentionRequired;

		// Example: with a start date, daysElapsed 30 and currentQuarterProgressPercent 33.7, qPct
		// truncates to 33, the label is "At Risk" and attention is required. Without a quarter
		// percent the text shows 0%.
		if (hasDates && daysElapsed != null && daysElapsed.intValue() > 0) {
			int days = daysElapsed.intValue();
			int qPct = quarterPct != null ? quarterPct.intValue() : 0;
			execSummary = "The portfolio has dates defined but no strategic themes or objectives have been planned yet. "
					+ days + " days have already elapsed (" + qPct + "% of the current quarter). "
					+ "Immediate action is needed to define themes and objectives before more time passes.";
			pacingLabel = "At Risk";
			keyObservation = "Time is passing with no planned work. "
					+ days + " days have elapsed and no themes or objectives exist in this portfolio.";
			attentionRequired = true;
		} else if (hasDates) {
			execSummary = "The portfolio has a defined timeline but no strategic themes or objectives have been created yet. "
					+ "Planning should begin to ensure the portfolio delivers value within its timeframe.";
			pacingLabel = "Not Started";
			keyObservation = "The portfolio has dates but nothing has been planned yet.";
			attentionRequired = true;
		} else {
			// No start date at all, so attention is off even if elapsed days were supplied.
			execSummary = "There are no strategic themes or objectives planned in this portfolio. "
					+ "Add themes and objectives to enable AI-powered analysis and tracking.";
			pacingLabel = "Not Started";
			keyObservation = "No strategic themes or objectives exist in this portfolio.";
			attentionRequired = false;
		}

		LLMPortfolioSummaryResponse summary = new LLMPortfolioSummaryResponse();
		summary.setExecutiveSummary(execSummary);
		summary.setBusinessIntentInterpretation("No business intent can be derived — the portfolio has no planned themes or objectives.");

		// Quarter snapshot
		Map<String, Object> quarterSnapshot = new HashMap<>();
		// The quarter snapshot uses snake_case keys, unlike the camelCase properties of the DTO.
		quarterSnapshot.put("portfolio_pacing", pacingLabel);
		quarterSnapshot.put("key_observation", keyObservation);
		// The percent is stored as a double and only when it was supplied as a number.
		if (quarterPct != null) {
			quarterSnapshot.put("quarter_progress_percent", quarterPct.doubleValue());
		}
		summary.setQuarterSnapshot(quarterSnapshot);

		// Empty but explicit value sections
		summary.setValueDelivered(new ArrayList<>());
		// Both value lists are set to empty lists rather than left null.
		summary.setValueRemaining(new ArrayList<>());

		// Leadership attention — surface urgency when the portfolio has dates
		if (attentionRequired) {
			// A single high-urgency item is added in both dated branches; its text assumes a
			// timeline exists, which matches the cases where attention is required.
			PortfolioLeadershipAttentionItem attentionItem = new PortfolioLeadershipAttentionItem();
			attentionItem.setItem("Define portfolio themes and objectives");
			attentionItem.setWhy("The portfolio has a timeline but no planned work. Time is passing without measurable progress.");
			attentionItem.setRecommendedAction("Create strategic themes and objectives aligned to the portfolio's goals.");
			attentionItem.setUrgency("High");
			List<PortfolioLeadershipAttentionItem> attentionList = new ArrayList<>();
			attentionList.add(attentionItem);
			summary.setLeadershipAttention(attentionList);
		} else {
			summary.setLeadershipAttention(new ArrayList<>());
		}

		// The same pacing label serves as both the health and the quarter-pacing badge.
		LLMPortfolioSummaryResponse.Tags tags = new LLMPortfolioSummaryResponse.Tags();
		tags.setPortfolioHealthLabel(pacingLabel);
		tags.setQuarterPacingLabel(pacingLabel);
		tags.setAttentionRequired(attentionRequired);
		summary.setTags(tags);

		// No rollup and no trace id are set, and nothing is saved to history for an empty
		// portfolio.
		PortfolioAiSummaryResult result = new PortfolioAiSummaryResult();
		result.setSummary(summary);
		return result;
	}

	/**
	 * Use Bedrock (AWS) LLM to compile the business intent from the portfolio payload.
	 * This sends themes + objectives info to the LLM with the intent compilation prompt
	 * and parses the structured JSON response into ObjectiveBusinessIntent.
	 */
	private ObjectiveBusinessIntent compileBusinessIntent(PortfolioValueLLMRequest payload, String traceId) {
		// Declared outside the try so the failure log can report the model id when it was
		// resolved; it is null if the failure came earlier.
		String modelId = null;
		try {
			// Build a compact portfolio summary for the LLM
			Map<String, Object> intentPayload = new HashMap<>();
			// Name and timeframe are added even when null; description and summary are added only
			// when non-blank, which keeps the intent prompt compact.
			if (payload.getPortfolio() != null) {
				intentPayload.put("portfolioName", payload.getPortfolio().getName());
				intentPayload.put("timeframe", payload.getPortfolio().getTimeframe());
				if (payload.getPortfolio().getDescription() != null && !payload.getPortfolio().getDescription().trim().isEmpty())
					intentPayload.put("portfolioDescription", payload.getPortfolio().getDescription());
				if (payload.getPortfolio().getSummary() != null && !payload.getPortfolio().getSummary().trim().isEmpty())
					intentPayload.put("portfolioSummary", payload.getPortfolio().getSummary());
			}

			List<Map<String, Object>> themeDetails = new ArrayList<>();
			List<String> themeTitles = new ArrayList<>();
			if (payload.getStrategicThemes() != null) {
				for (StrategicThemeSummary theme : payload.getStrategicThemes()) {
					// Themes without a title are left out entirely; the other optional fields are
					// added only when present and, for strings, non-blank.
					if (theme.getTitle() != null) {
						themeTitles.add(theme.getTitle());
						Map<String, Object> themeMap = new HashMap<>();
						themeMap.put("title", theme.getTitle());
						if (theme.getDescription() != null && !theme.getDescription().trim().isEmpty())
							themeMap.put("description", theme.getDescription());
						if (theme.getShortSummary() != null && !theme.getShortSummary().trim().isEmpty())
							themeMap.put("shortSummary", theme.getShortSummary());
						if (theme.getPriority() != null && !theme.getPriority().trim().isEmpty())
							themeMap.put("priority", theme.getPriority());
						if (theme.getStatus() != null)
							themeMap.put("status", theme.getStatus());
						themeDetails.add(themeMap);
					}
				}
			}
			intentPayload.put("themes", themeDetails);

			List<Map<String, Object>> objectiveSummaries = new ArrayList<>();
			if (payload.getObjectives() != null) {
				// Every objective is sent, whatever its title. Key results are reduced to their
				// non-null titles, so KR metrics never reach this first call.
				for (ObjectiveValueSignal obj : payload.getObjectives()) {
					Map<String, Object> objMap = new HashMap<>();
					objMap.put("title", obj.getTitle());
					objMap.put("themeName", obj.getThemeName());
					objMap.put("businessOutcomeType", obj.getBusinessOutcomeType());
					List<String> krTitles = new ArrayList<>();
					if (obj.getKeyResults() != null) {
						for (KeyResultSummary kr : obj.getKeyResults()) {
							if (kr.getTitle() != null) krTitles.add(kr.getTitle());
						}
					}
					objMap.put("keyResults", krTitles);
					objectiveSummaries.add(objMap);
				}
			}
			intentPayload.put("objectives", objectiveSummaries);

			// Add time context if available
			if (payload.getTimeContext() != null) {
				// The time context map is passed as is, not copied.
				intentPayload.put("timeContext", payload.getTimeContext());
			}

			// Get prompts
			String intentSystemPrompt = promptTemplateService.getPortfolioIntentSystemPrompt();
			// The user prompt is rendered from the compact map built above, not from the full
			// payload.
			String intentUserPrompt = promptTemplateService.getPortfolioIntentPrompt(intentPayload);

			// Build request & invoke Bedrock
			modelId = bedrockLLMService.getBedrockModelId();
			// This exception is caught below and turns into a null intent. The same check in
			// getSummaryBundle then throws before model call #2.
			if (modelId == null) {
				throw new IllegalStateException("Bedrock model ID not configured. Please configure AI settings.");
			}
			String requestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(intentSystemPrompt, intentUserPrompt, modelId);

			// Dump payload + prompts
			try {
				// Indented dump of the intent payload for debugging; failures are deliberately
				// ignored.
				ObjectMapper intentMapper = new ObjectMapper();
				intentMapper.enable(SerializationFeature.INDENT_OUTPUT);
				LOGGER.debug("[LLM CALL #1 INPUT] Intent payload:\n{}", intentMapper.writeValueAsString(intentPayload));
			} catch (Exception ignored) {}
			LOGGER.debug("[LLM CALL #1 INPUT] Intent system (length={}), user (length={}):\n{}", intentSystemPrompt.length(), intentUserPrompt.length(), intentUserPrompt);

			long intentStart = System.currentTimeMillis();
			// Any invocation error jumps to the catch below, which logs a failed generation and
			// returns null.
			Map<String, Object> intentLlmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
			long intentEnd = System.currentTimeMillis();
			String rawIntent = (String) intentLlmResponse.get("response");
			Integer intentTokens = (Integer) intentLlmResponse.get("tokens");
			// Intent tokens are charged to the same PORTFOLIO_SUMMARY module as the summary call.
			if (intentTokens != null && intentTokens > 0) {
				try {
					aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, intentTokens);
				} catch (Exception e) {
					LOGGER.warn("Failed to track token usage for intent: {}", e.getMessage());
				}
			}

			LOGGER.debug("[LLM CALL #1 RESPONSE] (length={}, latency={}ms):\n{}",
					rawIntent != null ? rawIntent.length() : 0, intentEnd - intentStart, rawIntent);

			// Log to Langfuse
			logGenerationToLangfuse(traceId, "Business Intent Compilation",
					intentSystemPrompt + "\n\n" + intentUserPrompt, rawIntent, intentStart, intentEnd, modelId, intentTokens != null ? intentTokens : 0);

			// An empty reply is logged before this check, then treated like a failure, and the
			// payload keeps whatever intent it already had.
			if (rawIntent == null || rawIntent.trim().isEmpty()) {
				LOGGER.warn("Empty intent response from LLM, falling back to payload-derived intent");
				return null;
			}
			// May also return null when no JSON candidate parses.
			return parseIntentResponse(rawIntent);
		} catch (Exception e) {
			// The failed generation is logged with an empty prompt, so its estimated prompt tokens
			// are 0, and with a zero-length time window.
			LOGGER.warn("Failed to compile business intent via LLM: {}. Falling back to payload-derived intent.", e.getMessage());
			logFailedGenerationToLangfuse(traceId, "Business Intent Compilation (Failed)", "", e.getMessage(), System.currentTimeMillis(), System.currentTimeMillis(), modelId);
			return null;
		}
	}

	/**
	 * Parse the LLM's intent JSON response into ObjectiveBusinessIntent.
	 * Handles markdown fences, <reasoning> tags, etc.
	 */
	private ObjectiveBusinessIntent parseIntentResponse(String raw) {
		if (raw == null) return null;
		// Removes reasoning and thinking blocks, case-insensitive and across lines. The non-greedy
		// match removes each block separately, so JSON placed between two blocks survives.
		String cleaned = raw.replaceAll("(?si)<(reasoning|thinking)>.*?</(reasoning|thinking)>", "").trim();

		// Try 1: direct parse
		ObjectiveBusinessIntent intent = tryParseIntent(cleaned);
		// First attempt: the whole cleaned reply as bare JSON.
		if (intent != null) return intent;

		// Try 2: extract from markdown fence
		Matcher fenceMatcher = Pattern.compile("(?s)```(?:json)?\\s*(\\{.*?\\})\\s*```").matcher(cleaned);
		// Second attempt: the first fenced block, with or without a json tag. The non-greedy body
		// stretches until a closing brace is followed by the closing fence.
		if (fenceMatcher.find()) {
			intent = tryParseIntent(fenceMatcher.group(1));
			if (intent != null) return intent;
		}

		// Try 3: from each opening brace up to the last closing brace
		int lastBrace = cleaned.lastIndexOf('}');
		// Third attempt: requires a closing brace beyond index 0. Each candidate runs from an
		// opening brace to that fixed last closing brace.
		if (lastBrace > 0) {
			int pos = 0;
			// Example: for the text Note {x} then {"northStar":"..."} the first candidate starts
			// at the brace of {x} and fails to parse; the next starts at the second opening brace
			// and succeeds.
			while (pos < lastBrace) {
				int firstBrace = cleaned.indexOf('{', pos);
				// Stops once no opening brace remains before the last closing brace.
				if (firstBrace < 0 || firstBrace >= lastBrace) break;
				String candidate = cleaned.substring(firstBrace, lastBrace + 1);
				intent = tryParseIntent(candidate);
				if (intent != null) return intent;
				// Moves one character past the brace just tried, so every opening brace is tried
				// in turn from left to right.
				pos = firstBrace + 1;
			}
		}

		// Only the first 200 characters are logged, to keep long replies out of the log.
		LOGGER.warn("Could not parse intent LLM response as JSON. First 200 chars: {}",
				cleaned.length() > 200 ? cleaned.substring(0, 200) : cleaned);
		return null;
	}

	private ObjectiveBusinessIntent tryParseIntent(String candidate) {
		try {
			// Any parse exception becomes null, which callers read as "try the next candidate".
			return objectMapper.readValue(candidate, ObjectiveBusinessIntent.class);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Backend parsing for portfolio summary JSON.
	 * Allows JSON embedded between prose or inside markdown fences.
	 */
	private LLMPortfolioSummaryResponse parsePortfolioSummaryResponse(String raw) {
		// Null and blank replies are treated as unparseable.
		if (raw == null || raw.trim().isEmpty()) return null;
		// This prefix marks the text that getSummaryBundle substitutes after a failed model call,
		// so that text is never parsed as content.
		if (raw.startsWith("Unable to generate")) return null;
		// Unlike the intent parser, no reasoning-tag stripping happens here; the three attempts
		// below otherwise mirror parseIntentResponse.
		String cleaned = raw.trim();

		// First attempt: the whole trimmed reply.
		LLMPortfolioSummaryResponse parsed = tryParsePortfolioSummary(cleaned);
		if (parsed != null) return parsed;

		// Second attempt: the first fenced block.
		Matcher fenceMatcher = Pattern.compile("(?s)```(?:json)?\\s*(\\{.*?\\})\\s*```").matcher(cleaned);
		if (fenceMatcher.find()) {
			parsed = tryParsePortfolioSummary(fenceMatcher.group(1));
			if (parsed != null) return parsed;
		}

		// Third attempt: each opening brace up to the last closing brace, left to right.
		int lastBrace = cleaned.lastIndexOf('}');
		if (lastBrace > 0) {
			int pos = 0;
			while (pos < lastBrace) {
				int firstBrace = cleaned.indexOf('{', pos);
				if (firstBrace < 0 || firstBrace >= lastBrace) break;
				String candidate = cleaned.substring(firstBrace, lastBrace + 1);
				parsed = tryParsePortfolioSummary(candidate);
				if (parsed != null) return parsed;
				pos = firstBrace + 1;
			}
		}

		// Null from here makes the caller build the fixed fallback response.
		LOGGER.warn("[PortfolioAI] Could not parse summary response as JSON. First 200 chars: {}",
				cleaned.length() > 200 ? cleaned.substring(0, 200) : cleaned);
		return null;
	}

	private LLMPortfolioSummaryResponse tryParsePortfolioSummary(String candidate) {
		try {
			// Exceptions are swallowed so a bad candidate only means "no match".
			return objectMapper.readValue(candidate, LLMPortfolioSummaryResponse.class);
		} catch (Exception ignored) {
			return null;
		}
	}

	/** True when the model returned valid JSON but with no displayable content (e.g. alternate schema). */
	private boolean isEmptySummary(LLMPortfolioSummaryResponse parsed) {
		if (parsed == null) return true;
		boolean hasIntent = parsed.getBusinessIntentInterpretation() != null && !parsed.getBusinessIntentInterpretation().trim().isEmpty();
		boolean hasExecutive = parsed.getExecutiveSummary() != null && !parsed.getExecutiveSummary().trim().isEmpty();
		boolean hasValueDelivered = parsed.getValueDelivered() != null && !parsed.getValueDelivered().isEmpty();
		boolean hasValueRemaining = parsed.getValueRemaining() != null && !parsed.getValueRemaining().isEmpty();
		// True only when all four display fields are absent or blank; any one of them with content
		// counts as a real summary.
		return !hasIntent && !hasExecutive && !hasValueDelivered && !hasValueRemaining;
	}

	/**
	 * Map an alternate LLM output schema (valueDelivered, valueRemaining, pacing, etc.) into
	 * LLMPortfolioSummaryResponse so the UI can display it. Returns null if not recognizable.
	 */
	private LLMPortfolioSummaryResponse mapAlternateSchemaToSummaryResponse(String rawOutput) {
		// Same null, blank and failure-prefix rejections as the main parser.
		if (rawOutput == null || rawOutput.trim().isEmpty()) return null;
		String cleaned = rawOutput.trim();
		if (cleaned.startsWith("Unable to generate")) return null;
		Map<String, Object> map;
		try {
			// Reads the whole output as one JSON object. Prose-wrapped or fenced output, or a
			// top-level array, throws and yields null.
			map = objectMapper.readValue(cleaned, Map.class);
		} catch (Exception e) {
			return null;
		}
		// A bare JSON null yields a null map.
		if (map == null) return null;
		Object valueDeliveredObj = map.get("valueDelivered");
		Object valueRemainingObj = map.get("valueRemaining");
		Object pacingObj = map.get("pacing");
		Object valueEmergingObj = map.get("valueEmerging");
		// At least one of the four alternate keys must exist, otherwise the output is not
		// recognized.
		if (valueDeliveredObj == null && valueRemainingObj == null && pacingObj == null && valueEmergingObj == null) {
			return null;
		}
		LLMPortfolioSummaryResponse out = new LLMPortfolioSummaryResponse();
		// Builds the executive text in a fixed order: pacing, delivered, emerging, remaining,
		// confidence, joined by blank lines. Example: pacing "Behind plan" plus valueDelivered "X"
		// gives "Behind plan", a blank line, then "Value delivered: X". Non-string values appear
		// in their Java toString form.
		StringBuilder executive = new StringBuilder();
		if (pacingObj != null && pacingObj.toString().trim().length() > 0) executive.append(pacingObj.toString().trim());
		if (valueDeliveredObj != null && valueDeliveredObj.toString().trim().length() > 0) {
			if (executive.length() > 0) executive.append("\n\n");
			executive.append("Value delivered: ").append(valueDeliveredObj.toString().trim());
		}
		if (valueEmergingObj != null && valueEmergingObj.toString().trim().length() > 0) {
			if (executive.length() > 0) executive.append("\n\n");
			executive.append("Value emerging: ").append(valueEmergingObj.toString().trim());
		}
		if (valueRemainingObj != null && valueRemainingObj.toString().trim().length() > 0) {
			if (executive.length() > 0) executive.append("\n\n");
			executive.append("Value remaining: ").append(valueRemainingObj.toString().trim());
		}
		Object confidenceObj = map.get("confidence");
		if (confidenceObj != null && confidenceObj.toString().trim().length() > 0) {
			if (executive.length() > 0) executive.append("\n\n");
			executive.append(confidenceObj.toString().trim());
		}
		// Placeholder text when every recognized value was blank.
		out.setExecutiveSummary(executive.length() > 0 ? executive.toString() : "No summary content.");
		// Intent text comes from valueEmerging when non-blank, otherwise from valueDelivered
		// whenever that key exists (even if blank), otherwise a default sentence.
		out.setBusinessIntentInterpretation(valueEmergingObj != null && valueEmergingObj.toString().trim().length() > 0
				? valueEmergingObj.toString().trim()
				: valueDeliveredObj != null ? valueDeliveredObj.toString().trim() : "Business value analysis from portfolio data.");
		// At most one delivered section, with the outcome type "Portfolio".
		List<LLMPortfolioSummaryResponse.ValueSection> valueDelivered = new ArrayList<>();
		if (valueDeliveredObj != null && valueDeliveredObj.toString().trim().length() > 0) {
			LLMPortfolioSummaryResponse.ValueSection vs = new LLMPortfolioSummaryResponse.ValueSection();
			vs.setOutcomeType("Portfolio");
			vs.getHighlights().add(valueDeliveredObj.toString().trim());
			valueDelivered.add(vs);
		}
		out.setValueDelivered(valueDelivered);
		List<LLMPortfolioSummaryResponse.ValueRemainingSection> valueRemaining = new ArrayList<>();
		if (valueRemainingObj != null && valueRemainingObj.toString().trim().length() > 0) {
			LLMPortfolioSummaryResponse.ValueRemainingSection vrs = new LLMPortfolioSummaryResponse.ValueRemainingSection();
			vrs.setOutcomeType("Portfolio");
			vrs.getWhatLeft().add(valueRemainingObj.toString().trim());
			// Blockers are read only when topBlockers is a JSON array; null entries are skipped
			// and the rest are turned into strings.
			Object topBlockersObj = map.get("topBlockers");
			if (topBlockersObj instanceof List) {
				for (Object b : (List<?>) topBlockersObj) {
					if (b != null) vrs.getBlockers().add(b.toString());
				}
			}
			valueRemaining.add(vrs);
		}
		out.setValueRemaining(valueRemaining);
		LLMPortfolioSummaryResponse.Tags tags = new LLMPortfolioSummaryResponse.Tags();
		Object themesAtRisk = map.get("themesAtRisk");
		Object themesOffTrack = map.get("themesOffTrack");
		// Attention is on when either count is above zero. Example: themesAtRisk "2" parses to 2,
		// which gives "At Risk"; values that are missing or unparseable count as 0, which gives
		// "Steady Progress".
		boolean attention = (themesAtRisk != null && asInt(themesAtRisk) > 0) || (themesOffTrack != null && asInt(themesOffTrack) > 0);
		tags.setAttentionRequired(attention);
		tags.setPortfolioHealthLabel(attention ? "At Risk" : "Steady Progress");
		// Pacing reads "Behind" whenever the text contains "behind" in any case, e.g. "Slightly
		// BEHIND schedule". Otherwise, including when pacing is missing, it reads "On Track".
		tags.setQuarterPacingLabel(pacingObj != null && pacingObj.toString().toLowerCase().contains("behind") ? "Behind" : "On Track");
		out.setTags(tags);
		return out;
	}

	/**
	 * Numbers are truncated by intValue (2.9 becomes 2); text must be a whole integer, so "2.5" or
	 * "two" becomes 0.
	 */
	private int asInt(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			return Integer.parseInt(o.toString());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns only fixed text and tags, whatever the raw output, so neither raw model text nor
	 * error messages appear in this response.
	 */
	private LLMPortfolioSummaryResponse createFallbackPortfolioSummaryResponse(String rawOutput) {
		LLMPortfolioSummaryResponse fallback = new LLMPortfolioSummaryResponse();
		String safeMessage = "Summary could not be generated. Please try again later.";

		fallback.setExecutiveSummary(safeMessage);
		fallback.setBusinessIntentInterpretation(safeMessage);
		LLMPortfolioSummaryResponse.Tags tags = new LLMPortfolioSummaryResponse.Tags();
		tags.setPortfolioHealthLabel("Needs Review");
		tags.setQuarterPacingLabel("Unknown");
		tags.setAttentionRequired(true);
		fallback.setTags(tags);

		return fallback;
	}

	/**
	 * Create a Langfuse trace for the portfolio AI summary pipeline.
	 * Returns the traceId, or null if trace creation fails.
	 */
	private String createLangfuseTrace(String portfolioId, String portfolioName, int objectiveCount, int themeCount) {
		try {
			// Defaults to "system". Any failure reading the principal (no authentication, or a
			// principal that is not a SecureUser) keeps the default.
			String userId = "system";
			try {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				if (secureUser != null && secureUser.getUsername() != null) {
					userId = secureUser.getUsername();
				}
			} catch (Exception ignored) {}

			Map<String, Object> metadata = new HashMap<>();
			metadata.put("portfolioId", portfolioId);
			metadata.put("portfolioName", portfolioName);
			metadata.put("objectiveCount", objectiveCount);
			metadata.put("themeCount", themeCount);
			metadata.put("feature", "portfolio-ai-summary");

			// The trace id returned here is threaded through every later Langfuse call of the
			// pipeline.
			String traceId = langfuseService.createTrace("Portfolio AI Business Summary", userId, metadata);
			LOGGER.debug("Langfuse trace created: {}", traceId);
			return traceId;
		} catch (Exception e) {
			// A failure disables Langfuse logging for this pipeline rather than failing it.
			LOGGER.warn("Failed to create Langfuse trace: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Create a Langfuse trace for the portfolio AI progress summary pipeline.
	 */
	private String createPortfolioProgressLangfuseTrace(String portfolioId, String portfolioName, int objectiveCount, int themeCount) {
		try {
			// Same logic as createLangfuseTrace, differing only in the trace name and the
			// "feature" tag.
			String userId = "system";
			try {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				if (secureUser != null && secureUser.getUsername() != null) {
					userId = secureUser.getUsername();
				}
			} catch (Exception ignored) {}

			Map<String, Object> metadata = new HashMap<>();
			metadata.put("portfolioId", portfolioId);
			metadata.put("portfolioName", portfolioName);
			metadata.put("objectiveCount", objectiveCount);
			metadata.put("themeCount", themeCount);
			metadata.put("feature", "portfolio-ai-progress-summary");

			String traceId = langfuseService.createTrace("Portfolio AI Progress Summary", userId, metadata);
			LOGGER.debug("Langfuse trace created for portfolio progress summary: {}", traceId);
			return traceId;
		} catch (Exception e) {
			LOGGER.warn("Failed to create Langfuse trace for portfolio progress summary: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Log a Langfuse generation event (LLM call) — no-op if traceId is null.
	 */
	private void logGenerationToLangfuse(String traceId, String generationName, String prompt, String completion,
			long startTime, long endTime, String modelId, int tokens) {
		// All Langfuse logging becomes a no-op when trace creation failed.
		if (traceId == null) return;
		try {
			// Estimates prompt tokens at four characters per token, so a 2,000-character prompt
			// counts as 500.
			int promptTokens = (prompt != null ? prompt.length() : 0) / 4;
			// Uses the reported count when positive; otherwise it estimates from the completion
			// length, so a 1,200-character reply counts as 300.
			int completionTokens = tokens > 0 ? tokens : (completion != null ? completion.length() : 0) / 4;

			Map<String, Object> metadata = new HashMap<>();
			metadata.put("provider", "aws-bedrock");
			metadata.put("latencyMs", endTime - startTime);
			metadata.put("promptLength", prompt != null ? prompt.length() : 0);
			metadata.put("responseLength", completion != null ? completion.length() : 0);

			langfuseService.logGeneration(traceId, generationName,
					modelId != null ? modelId : "", prompt, completion,
					promptTokens, completionTokens, startTime, endTime, metadata);
			LOGGER.debug("Langfuse generation logged: {} ({}ms, {} tokens)", generationName, endTime - startTime, tokens);
		} catch (Exception e) {
			// Failures are logged and never thrown, so observability cannot break a summary.
			LOGGER.warn("Failed to log Langfuse generation '{}': {}", generationName, e.getMessage());
		}
	}

	/**
	 * Log a failed Langfuse generation event (error fallback).
	 */
	private void logFailedGenerationToLangfuse(String traceId, String generationName, String prompt,
			String errorMessage, long startTime, long endTime, String modelId) {
		// Records the error message as the completion with an "ERROR: " prefix and zero completion
		// tokens; prompt tokens are still estimated at length / 4.
		if (traceId == null) return;
		try {
			Map<String, Object> metadata = new HashMap<>();
			metadata.put("provider", "aws-bedrock");
			metadata.put("error", true);
			metadata.put("errorMessage", errorMessage);
			metadata.put("latencyMs", endTime - startTime);

			langfuseService.logGeneration(traceId, generationName,
					modelId != null ? modelId : "", prompt, "ERROR: " + errorMessage,
					prompt != null ? prompt.length() / 4 : 0, 0, startTime, endTime, metadata);
		} catch (Exception e) {
			LOGGER.warn("Failed to log Langfuse failed generation '{}': {}", generationName, e.getMessage());
		}
	}

	/**
	 * Log a trace-level span summarizing the whole pipeline.
	 */
	private void logTraceSpanToLangfuse(String traceId, String spanName, long startTime, long endTime,
			String portfolioId, String healthLabel) {
		// A null health label is left out of the metadata; the progress pipeline always passes
		// null.
		if (traceId == null) return;
		try {
			Map<String, Object> metadata = new HashMap<>();
			metadata.put("portfolioId", portfolioId);
			metadata.put("totalLatencyMs", endTime - startTime);
			if (healthLabel != null) {
				metadata.put("portfolioHealthLabel", healthLabel);
			}
			langfuseService.logSpan(traceId, spanName, startTime, endTime, metadata);
		} catch (Exception e) {
			LOGGER.warn("Failed to log Langfuse span '{}': {}", spanName, e.getMessage());
		}
	}

	/**
	 * Save a summary snapshot for historical tracking.
	 */
	private void saveSummaryHistory(String portfolioId, String summaryType, LLMPortfolioSummaryResponse parsed,
			PortfolioRollup rollup, PortfolioValueLLMRequest payload, String userPrompt, int tokensUsed) {
		// The whole body sits in a try, so a conversion or repository failure is only logged and
		// the caller still gets its result.
		try {
			PortfolioSummaryHistory history = new PortfolioSummaryHistory();
			history.setPortfolioId(portfolioId);
			history.setSummaryType(summaryType);
			history.setGeneratedAt(new Date());
			history.setUserPrompt(userPrompt);

			// Convert parsed summary to Map for flexible storage
			@SuppressWarnings("unchecked")
			Map<String, Object> summaryMap = objectMapper.convertValue(parsed, Map.class);
			history.setSummaryData(summaryMap);

			if (rollup != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> rollupMap = objectMapper.convertValue(rollup, Map.class);
				history.setRollupData(rollupMap);
			}

			// Extract quick-access fields
			if (parsed.getTags() != null) {
				// Copies both badge labels into top-level fields for quick access without reading
				// the summary map.
				history.setHealthLabel(parsed.getTags().getPortfolioHealthLabel());
				history.setPacingLabel(parsed.getTags().getQuarterPacingLabel());
			}
			if (rollup != null && rollup.getOverallValueCompletion() != null) {
				// Values up to 1.0 are read as fractions and values above as percentages, so
				// exactly 1.0 becomes 100.
				double pct = rollup.getOverallValueCompletion().doubleValue();
				// Normalize: if <= 1.0 assume decimal, else already percent
				pct = pct <= 1.0 ? pct * 100.0 : pct;
				// Rounds to two decimals: 0.45678 becomes 45.678 and then 45.68, and 72.345
				// becomes 72.35.
				history.setCompletionPercent(Math.round(pct * 100.0) / 100.0);
			}
			if (payload.getTimeContext() != null) {
				// The quarter label is whatever the time context holds under "currentQuarter",
				// turned into a string.
				Object q = payload.getTimeContext().get("currentQuarter");
				if (q != null) history.setQuarterLabel(q.toString());
			}
			// Zero tokens, as after a failed model call, leaves the field unset.
			if (tokensUsed > 0) {
				history.setTokensUsed(tokensUsed);
			}

			summaryHistoryRepository.save(history);
			LOGGER.debug("[SummaryHistory] Saved {} summary for portfolio '{}' (historyId='{}', collection='portfolioSummaryHistory')",
					summaryType, portfolioId, history.getId());
		} catch (Exception e) {
			LOGGER.warn("[SummaryHistory] Failed to save {} summary for portfolio {}: {}", summaryType, portfolioId, e.getMessage());
		}
	}

	@Override
	public void saveProgramSummaryHistory(String portfolioId, String summaryContent, String userPrompt, int tokensUsed) throws Exception {
		// Stores the program summary as a single "content" entry with type "program". Failures are
		// logged and swallowed despite the throws clause.
		try {
			PortfolioSummaryHistory history = new PortfolioSummaryHistory();
			history.setPortfolioId(portfolioId);
			history.setSummaryType("program");
			history.setGeneratedAt(new Date());
			history.setUserPrompt(userPrompt);

			Map<String, Object> data = new HashMap<>();
			data.put("content", summaryContent);
			history.setSummaryData(data);

			if (tokensUsed > 0) {
				history.setTokensUsed(tokensUsed);
			}

			summaryHistoryRepository.save(history);
			LOGGER.debug("[SummaryHistory] Saved program summary for portfolio {} (id={})", portfolioId, history.getId());
		} catch (Exception e) {
			LOGGER.warn("[SummaryHistory] Failed to save program summary for portfolio {}: {}", portfolioId, e.getMessage());
		}
	}

	@Override
	public PortfolioSummaryHistory getLatestSummary(String portfolioId, String summaryType) throws Exception {
		// Derived query that returns the newest record of the given type, ordered by generatedAt
		// descending.
		return summaryHistoryRepository.findFirstByPortfolioIdAndSummaryTypeOrderByGeneratedAtDesc(portfolioId, summaryType);
	}

	@Override
	public List<PortfolioSummaryHistory> getSummaryHistory(String portfolioId) throws Exception {
		// All summary types for the portfolio, newest first, including progress, program and
		// comparison records.
		return summaryHistoryRepository.findByPortfolioIdOrderByGeneratedAtDesc(portfolioId);
	}

	public List<PortfolioSummaryHistory> getSummaryHistoryByType(String portfolioId, String summaryType) {
		// Same ordering, filtered to one summary type.
		return summaryHistoryRepository.findByPortfolioIdAndSummaryTypeOrderByGeneratedAtDesc(portfolioId, summaryType);
	}

	@Override
	public String compareSummaries(List<String> summaryIds) throws Exception {
		// Support 2+ summaries: 2 = previous vs last, 3+ = progression across time
		if (summaryIds == null || summaryIds.size() < 2) {
			// Too few ids is answered with a message, not an exception.
			return "At least 2 summaries are required for comparison.";
		}

		// Fetch all requested snapshots in one query (order not guaranteed)
		List<PortfolioSummaryHistory> summaries = summaryHistoryRepository.findByIdIn(summaryIds);
		// Ids that match no record shrink the list, so fewer than two found records also returns a
		// message.
		if (summaries.size() < 2) {
			return "Could not find enough summaries to compare.";
		}

		// Sort chronologically by generatedAt (oldest → newest)
		summaries.sort(new Comparator<PortfolioSummaryHistory>() {
			@Override
			public int compare(PortfolioSummaryHistory a, PortfolioSummaryHistory b) {
				// Records without a timestamp sort before dated ones.
				if (a.getGeneratedAt() == null) return -1;
				if (b.getGeneratedAt() == null) return 1;
				return a.getGeneratedAt().compareTo(b.getGeneratedAt());
			}
		});

		// Build comparison prompt — send actual data so the LLM can analyze properly
		String comparisonPrompt = buildComparisonPrompt(summaries);

		int snapshotCount = summaries.size();
		// The system instructions are joined to the user prompt below and sent as a single text,
		// with no separate system role.
		String systemPrompt = "You are an executive portfolio analyst. You are comparing " + snapshotCount
				+ " summary snapshots of the same portfolio taken at different points in time. "
				+ "Do not hallucinate; base your analysis only on the summaries provided. "
				+ "Never invent data not present in the summaries. "
				+ "Identify incremental changes, trends, and their portfolio impact. "
				+ "Write in clear business language suitable for leadership review. "
				+ "Return your analysis as structured markdown with these exact section headers:\n"
				+ "## Executive Overview\n"
				+ "## Key Changes & Trends\n"
				+ "## Areas of Improvement\n"
				+ "## Areas of Concern\n"
				+ "## Recommendations\n\n"
				+ "Use bullet lists under each section. No JSON.";

		String fullPrompt = systemPrompt + "\n\n" + comparisonPrompt;

		try {
			// Traces under the oldest snapshot's portfolio id; the snapshot count fills the
			// objective-count slot, with no name and zero themes.
			String traceId = createLangfuseTrace(summaries.get(0).getPortfolioId(), null, summaries.size(), 0);
			String modelId = bedrockLLMService.getBedrockModelId();
			if (modelId == null) {
				// A missing model id is reported as text here, unlike the summary methods, which
				// throw.
				return "Failed to generate comparison: Bedrock model not configured.";
			}
			// Single-prompt request body, matching the joined prompt above.
			String requestBody = llmRequestBodyBuilder.buildRequestBody(fullPrompt, modelId);
			long start = System.currentTimeMillis();
			Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
			long end = System.currentTimeMillis();
			String result = (String) llmResponse.get("response");
			Integer tokens = (Integer) llmResponse.get("tokens");
			if (tokens != null && tokens > 0) {
				try {
					aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
				} catch (Exception ex) {
					LOGGER.warn("Failed to track token usage for comparison: {}", ex.getMessage());
				}
			}
			logGenerationToLangfuse(traceId, "Summary Comparison", fullPrompt, result, start, end, modelId, tokens != null ? tokens : 0);
			// A null reply becomes an empty string.
			return result != null ? result : "";
		} catch (Exception e) {
			// Any failure is returned as text starting with "Failed to generate comparison:"
			// rather than thrown.
			LOGGER.error("[SummaryComparison] LLM comparison failed: {}", e.getMessage());
			return "Failed to generate comparison: " + e.getMessage();
		}
	}

	@Override
	public PortfolioSummaryHistory saveComparisonHistory(String portfolioId, String comparisonText, List<String> comparedIds) throws Exception {
		// Unlike the other history writers, this one has no try, so a repository failure reaches
		// the caller.
		PortfolioSummaryHistory history = new PortfolioSummaryHistory();
		history.setPortfolioId(portfolioId);
		history.setSummaryType("comparison");
		history.setGeneratedAt(new Date());
		Map<String, Object> data = new HashMap<>();
		data.put("content", comparisonText);
		// The compared ids are stored only when given, so the comparison can be linked back to its
		// inputs.
		if (comparedIds != null) {
			data.put("comparedSummaryIds", comparedIds);
		}
		history.setSummaryData(data);
		summaryHistoryRepository.save(history);
		LOGGER.debug("[SummaryHistory] Saved comparison for portfolio '{}' (id='{}')", portfolioId, history.getId());
		return history;
	}

	/**
	 * Build a rich comparison prompt with the full summary context for each snapshot.
	 */
	private String buildComparisonPrompt(List<PortfolioSummaryHistory> summaries) {
		StringBuilder prompt = new StringBuilder();
		int count = summaries.size();
		prompt.append("Compare the following ").append(count)
			  .append(" portfolio summary snapshots taken at different points in time.\n");
		prompt.append("Identify what improved, what regressed, and the overall trajectory.\n\n");

		// Exactly two snapshots are framed as a before and after; three or more as a progression.
		if (count == 2) {
			prompt.append("Analyze the differences between these two snapshots:\n");
		} else {
			prompt.append("Analyze the progression across all ").append(count).append(" snapshots chronologically:\n");
		}
		prompt.append("1. **Key Changes & Trends** — what shifted between snapshots, emerging patterns\n");
		prompt.append("2. **Areas of Improvement** — progress gains, objectives completed, risks resolved\n");
		prompt.append("3. **Areas of Concern** — regressions, new risks, stalled areas\n");
		prompt.append("4. **Recommendations** — 2-3 actions based on the trend\n\n");
		// Word budget scales with the count: 2 or 3 snapshots ask for 400-600 words, 4 or more for
		// 600-900.
		prompt.append("Keep it concise: ").append(count <= 3 ? "400-600" : "600-900")
			  .append(" words total. Use **bold** headers and bullet lists. No JSON.\n\n");

		prompt.append("=== SNAPSHOTS (").append(count).append(" total) ===\n\n");

		// A new formatter on each call, using the JVM's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
		for (int i = 0; i < summaries.size(); i++) {
			PortfolioSummaryHistory s = summaries.get(i);
			prompt.append("--- Snapshot ").append(i + 1).append(" of ").append(count).append(" ---\n");
			prompt.append("Generated: ").append(s.getGeneratedAt() != null ? sdf.format(s.getGeneratedAt()) : "Unknown").append("\n");
			prompt.append("Type: ").append(s.getSummaryType()).append("\n");
			if (s.getQuarterLabel() != null) prompt.append("Quarter: ").append(s.getQuarterLabel()).append("\n");
			if (s.getHealthLabel() != null) prompt.append("Health: ").append(s.getHealthLabel()).append("\n");
			if (s.getPacingLabel() != null) prompt.append("Pacing: ").append(s.getPacingLabel()).append("\n");
			// Formatted to one decimal with the default locale, e.g. 45.68 prints as 45.7%.
			if (s.getCompletionPercent() != null) prompt.append("Completion: ").append(String.format("%.1f", s.getCompletionPercent())).append("%\n");
			if (s.getSummaryData() != null) {
				try {
					// Embeds the full stored summary map for each snapshot, so the prompt grows
					// with both the snapshot count and the summary size.
					String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(s.getSummaryData());
					prompt.append("Summary Data:\n").append(json).append("\n");
				} catch (Exception ignored) {
					prompt.append("Summary Data: [serialization error]\n");
				}
			}
			prompt.append("\n");
		}
		prompt.append("=== END SNAPSHOTS ===\n\n");
		prompt.append("Write the comparison now:\n");
		return prompt.toString();
	}

	@Override
	public Map<String, Object> generateProgressSummary(String portfolioId, Map<String, Object> request) throws Exception {
		long traceStartTime = System.currentTimeMillis();
		String traceId = null;

		// The model id is checked before the empty-portfolio guard, so even the static reply needs
		// a configured model.
		String modelId = bedrockLLMService.getBedrockModelId();
		if (modelId == null) throw new IllegalStateException("Bedrock model ID not configured.");

		String title = (request != null && request.get("title") != null) ? request.get("title").toString() : "Portfolio";
		// Each metric counts only when it arrives as a JSON number; a missing value or a numeric
		// string becomes 0.
		Number totalThemes = (request != null && request.get("totalThemes") instanceof Number) ? (Number) request.get("totalThemes") : 0;
		Number totalObj = (request != null && request.get("totalObjectives") instanceof Number) ? (Number) request.get("totalObjectives") : 0;
		Number totalKR = (request != null && request.get("totalKRs") instanceof Number) ? (Number) request.get("totalKRs") : 0;
		Number progressPct = (request != null && request.get("progressPercentage") instanceof Number) ? (Number) request.get("progressPercentage") : 0;
		Number daysRem = (request != null && request.get("daysRemaining") instanceof Number) ? (Number) request.get("daysRemaining") : 0;
		Number daysEl = (request != null && request.get("daysElapsed") instanceof Number) ? (Number) request.get("daysElapsed") : 0;
		Number totalDays = (request != null && request.get("totalDays") instanceof Number) ? (Number) request.get("totalDays") : 0;
		Number expected = (request != null && request.get("expectedProgress") instanceof Number) ? (Number) request.get("expectedProgress") : 0;
		Number variance = (request != null && request.get("variance") instanceof Number) ? (Number) request.get("variance") : 0;
		Number onTrack = (request != null && request.get("onTrack") instanceof Number) ? (Number) request.get("onTrack") : 0;
		Number atRisk = (request != null && request.get("atRisk") instanceof Number) ? (Number) request.get("atRisk") : 0;
		Number delayed = (request != null && request.get("delayed") instanceof Number) ? (Number) request.get("delayed") : 0;

		// Guard: portfolio with no content — return static response, skip LLM
		if (totalThemes.intValue() == 0 && totalObj.intValue() == 0) {
			// No trace, no token use and no history save happen on this path.
			LOGGER.info("[PortfolioAI] Progress summary requested for empty portfolio {} — returning static response", portfolioId);
			Map<String, Object> out = new HashMap<>();
			String emptyMsg;
			// The timeline wording needs both values above zero, e.g. "10 of 90 days have
			// elapsed"; otherwise the generic wording is used.
			if (daysEl.intValue() > 0 && totalDays.intValue() > 0) {
				emptyMsg = ":::QUICK_UPDATE:::\nThere are no themes or objectives planned in this portfolio. "
						+ daysEl.intValue() + " of " + totalDays.intValue() + " days have elapsed with nothing planned. "
						+ "Immediate action is needed to define work for this portfolio.\n:::END_QUICK_UPDATE:::\n\n**Executive Overview**\n\n"
						+ "The portfolio \"" + title + "\" has no themes or objectives. With " + daysEl.intValue()
						+ " days already elapsed, the timeline is at risk.\n\n**Recommendations**\n\n- Define strategic themes and objectives immediately.\n"
						+ "- Align planned work to the portfolio's goals before more time passes.\n";
			} else {
				emptyMsg = ":::QUICK_UPDATE:::\nThere are no themes or objectives planned in this portfolio. "
						+ "Add themes and objectives to enable progress tracking and AI analysis.\n:::END_QUICK_UPDATE:::\n\n"
						+ "**Executive Overview**\n\nThe portfolio \"" + title + "\" has no planned work. "
						+ "No progress analysis can be generated until themes and objectives are created.\n\n"
						+ "**Recommendations**\n\n- Create strategic themes and objectives aligned to the portfolio's goals.\n";
			}
			// The static reply has the same keys as a generated one except "aiTraceId".
			out.put("summary", emptyMsg);
			out.put("tokens", 0);
			return out;
		}

		// All metrics are truncated by intValue, so a progress of 45.8 is shown as 45%.
		StringBuilder user = new StringBuilder();
		user.append("Analyze this portfolio's progress and produce an executive summary.\n\n");
		user.append("Portfolio: ").append(title).append("\n");
		user.append("Themes: ").append(totalThemes.intValue()).append(" total (")
			.append(onTrack.intValue()).append(" on track, ").append(atRisk.intValue()).append(" at risk, ").append(delayed.intValue()).append(" delayed)\n");
		user.append("Objectives: ").append(totalObj.intValue()).append(" total\n");
		user.append("Key results: ").append(totalKR.intValue()).append(" total\n");
		user.append("Progress: ").append(progressPct.intValue()).append("%\n");
		user.append("Time: ").append(daysEl.intValue()).append(" days elapsed, ").append(daysRem.intValue()).append(" days remaining (of ").append(totalDays.intValue()).append(" total). Expected progress: ").append(expected.intValue()).append("%. Variance: ").append(variance.intValue()).append("%.\n\n");
		user.append("Respond with:\n");
		// These markers must match the ones named in the system prompt, since both tell the model
		// where the short summary sits.
		user.append("1. A line: :::QUICK_UPDATE::: then 2-3 sentences summarizing status, then :::END_QUICK_UPDATE:::.\n");
		user.append("2. Then a **Detailed Analysis** section with markdown headers: **Executive Overview**, **Key Achievements**, **Areas of Concern**, **Timeline Assessment**, **Recommendations**. Use bullet points where appropriate.\n");
		user.append("3. Do NOT use markdown tables anywhere. In **Timeline Assessment**, provide plain bullet points only (no table rows/columns).\n");

		// Create Langfuse trace for the entire pipeline
		traceId = createPortfolioProgressLangfuseTrace(portfolioId,
				title,
				totalObj.intValue(),
				totalThemes.intValue());

		// Build prompt once for the request and Langfuse generation logging
		String systemPrompt = "You are an executive analyst. Write a concise, actionable progress analysis for this portfolio. "
				+ "Do not hallucinate; base the analysis only on the data provided. "
				+ "Use the exact markers :::QUICK_UPDATE::: and :::END_QUICK_UPDATE::: for the short summary. "
				+ "Then provide the detailed analysis with clear section headers. "
				+ "CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier (24-char hex, UUID) in your output text.";
		// Sends the system and user prompts as separate parts, unlike the follow-up and comparison
		// methods.
		String requestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(systemPrompt, user.toString(), modelId);

		// Start of the generation window logged to Langfuse.
		long genStart = System.currentTimeMillis();
		String summary;
		Integer tokens;
		// Unlike getSummaryBundle, a model failure here is logged as a failed generation and then
		// rethrown to the caller.
		try {
			Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
			summary = (String) llmResponse.get("response");
			tokens = (Integer) llmResponse.get("tokens");
			long genEnd = System.currentTimeMillis();

			// Log generation to Langfuse
			logGenerationToLangfuse(traceId, "Portfolio Progress Summary Generation",
					systemPrompt + "\n\n" + user.toString(),
					summary != null ? summary : "",
					genStart, genEnd, modelId, tokens != null ? tokens : 0);
		} catch (Exception e) {
			long genEnd = System.currentTimeMillis();
			logFailedGenerationToLangfuse(traceId, "Portfolio Progress Summary Generation (Failed)",
					systemPrompt + "\n\n" + user.toString(),
					e.getMessage(), genStart, genEnd, modelId);
			throw e;
		}

		// Tokens are charged only after a successful call.
		if (tokens != null && tokens > 0) {
			try {
				aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
			} catch (Exception e) {
				LOGGER.warn("Failed to track token usage for portfolio progress summary: {}", e.getMessage());
			}
		}
		// IDs are stripped before the text is saved or returned, so the stored and returned
		// content match.
		String summaryText = SummaryIdSanitizer.sanitize(summary != null ? summary : "");
		// The span and the history save share one try, so a failure in either is logged, reported
		// as an error span, and does not stop the reply.
		try {
			// Log trace-level span to Langfuse
			logTraceSpanToLangfuse(traceId, "Portfolio Progress Summary Pipeline",
					traceStartTime, System.currentTimeMillis(), portfolioId, null);

			PortfolioSummaryHistory history = new PortfolioSummaryHistory();
			history.setPortfolioId(portfolioId);
			history.setSummaryType("progress");
			history.setGeneratedAt(new Date());
			// A fixed label stands in for the prompt, since the real prompt is built from the
			// request metrics.
			history.setUserPrompt("Generate portfolio summary");
			Map<String, Object> data = new HashMap<>();
			data.put("content", summaryText);
			history.setSummaryData(data);
			// Tokens are recorded only when positive, as in the other history writers.
			if (tokens != null && tokens > 0) history.setTokensUsed(tokens);
			summaryHistoryRepository.save(history);
			LOGGER.debug("[SummaryHistory] Saved progress summary for portfolio '{}' (id={})", portfolioId, history.getId());
		} catch (Exception e) {
			// The error span is sent only when a trace exists, and its own failure is logged too.
			if (traceId != null) {
				try {
					Map<String, Object> errorMetadata = new HashMap<>();
					errorMetadata.put("portfolioId", portfolioId);
					errorMetadata.put("error", e.getMessage());
					errorMetadata.put("errorType", e.getClass().getSimpleName());
					langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(), System.currentTimeMillis(), errorMetadata);
				} catch (Exception logEx) {
					LOGGER.warn("Failed to log Langfuse error span: {}", logEx.getMessage());
				}
			}
			LOGGER.warn("[SummaryHistory] Failed to save progress summary for portfolio {}: {}", portfolioId, e.getMessage());
		}

		// Returns the cleaned text, the token count (0 when none was reported) and a trace id that
		// may be null.
		Map<String, Object> out = new HashMap<>();
		out.put("summary", summaryText);
		out.put("tokens", tokens != null ? tokens : 0);
		out.put("aiTraceId", traceId);
		return out;
	}

	@Override
	public Map<String, Object> generateProgressFollowUp(String portfolioId, Map<String, Object> request) throws Exception {
		// Follow-ups make one model call with no trace, no parsing and no history save.
		String modelId = bedrockLLMService.getBedrockModelId();
		if (modelId == null) throw new IllegalStateException("Bedrock model ID not configured.");

		// Reads "portfolioTitle", not the "title" key used by generateProgressSummary.
		String title = (request != null && request.get("portfolioTitle") != null) ? request.get("portfolioTitle").toString() : "Portfolio";
		// The conversation list is used as given; anything that is not a list becomes an empty
		// history.
		List<Map<String, String>> history = (request != null && request.get("conversationHistory") instanceof List)
				? (List<Map<String, String>>) request.get("conversationHistory") : new ArrayList<>();
		// A missing question becomes an empty final user turn.
		String question = (request != null && request.get("followUpQuestion") != null) ? request.get("followUpQuestion").toString() : "";

		StringBuilder fullPrompt = new StringBuilder();
		fullPrompt.append("You are an executive analyst. Do not hallucinate; answer only from the conversation context provided. ")
				  .append("CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier in your response. ")
				  .append("The following is a conversation about the progress of the portfolio \"")
				  .append(title).append("\". Answer the latest question based on the conversation context. ")
				  .append("Be concise and actionable. CRITICAL: Always respond in plain markdown text with headings (##), bullet lists, and paragraphs. ")
				  .append("NEVER return JSON, code blocks, or structured data objects. Write in natural business language.\n\n")
				  .append("SCOPE BOUNDARY: You only have access to the generated summary content shown in this conversation. ")
				  .append("If the user asks for a list of objectives, a list of key results, or any raw data that is not part of the summary, ")
				  .append("politely explain that you do not have access to the full list of objectives and can only answer questions related to the generated summary. ")
				  .append("Suggest that they can filter objectives by status in the List view or Dashboard view to find specific objectives.\n\n");

		// Each earlier turn is rendered as ROLE: content, e.g. role "user" and content "Why?" give
		// "USER: Why?". A null message gives an empty role and content.
		for (Map<String, String> msg : history) {
			String role = msg != null && msg.get("role") != null ? msg.get("role") : "";
			String content = msg != null && msg.get("content") != null ? msg.get("content") : "";
			fullPrompt.append(role.toUpperCase()).append(": ").append(content).append("\n\n");
		}
		// Ends with "ASSISTANT: " so the model continues as the next speaker.
		fullPrompt.append("USER: ").append(question).append("\n\nASSISTANT: ");

		// The whole conversation goes as one prompt text with no system part.
		String requestBody = llmRequestBodyBuilder.buildRequestBody(fullPrompt.toString(), modelId);
		Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
		String summary = (String) llmResponse.get("response");
		Integer tokens = (Integer) llmResponse.get("tokens");
		if (tokens != null && tokens > 0) {
			try {
				aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
			} catch (Exception e) {
				LOGGER.warn("Failed to track token usage for portfolio progress follow-up: {}", e.getMessage());
			}
		}

		Map<String, Object> out = new HashMap<>();
		// IDs are stripped from the reply before it is returned.
		out.put("summary", SummaryIdSanitizer.sanitize(summary != null ? summary : ""));
		out.put("tokens", tokens != null ? tokens : 0);
		return out;
	}

	@Override
	public Map<String, Object> generateBusinessFollowUp(String portfolioId, Map<String, Object> request) throws Exception {
		// Same flow as generateProgressFollowUp; only the instructions differ, being framed around
		// the business value summary.
		String modelId = bedrockLLMService.getBedrockModelId();
		if (modelId == null) throw new IllegalStateException("Bedrock model ID not configured.");

		String title = (request != null && request.get("portfolioTitle") != null) ? request.get("portfolioTitle").toString() : "Portfolio";
		List<Map<String, String>> history = (request != null && request.get("conversationHistory") instanceof List)
				? (List<Map<String, String>>) request.get("conversationHistory") : new ArrayList<>();
		String question = (request != null && request.get("followUpQuestion") != null) ? request.get("followUpQuestion").toString() : "";

		StringBuilder fullPrompt = new StringBuilder();
		fullPrompt.append("You are an executive portfolio analyst specializing in business value analysis. ")
				  .append("Do not hallucinate; answer only from the conversation and summary provided. ")
				  .append("CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier in your response. ")
				  .append("The following is a conversation about the business value summary of the portfolio \"")
				  .append(title).append("\". The summary includes leadership attention items, value delivered, value remaining, ")
				  .append("quarter snapshots, and next-quarter outlooks. Answer the latest question based on the conversation context. ")
				  .append("Be concise and actionable. CRITICAL: Always respond in plain markdown text with headings (##), bullet lists, and paragraphs. ")
				  .append("NEVER return JSON, code blocks, or structured data objects. Write in natural business language.\n\n")
				  .append("SCOPE BOUNDARY: You only have access to the generated summary content shown in this conversation. ")
				  .append("If the user asks for a list of objectives, a list of key results, or any raw data that is not part of the summary, ")
				  .append("politely explain that you do not have access to the full list of objectives and can only answer questions related to the generated summary. ")
				  .append("Suggest that they can filter objectives by status in the List view or Dashboard view to find specific objectives.\n\n");

		// Same ROLE: content rendering as the progress follow-up.
		for (Map<String, String> msg : history) {
			String role = msg != null && msg.get("role") != null ? msg.get("role") : "";
			String content = msg != null && msg.get("content") != null ? msg.get("content") : "";
			fullPrompt.append(role.toUpperCase()).append(": ").append(content).append("\n\n");
		}
		fullPrompt.append("USER: ").append(question).append("\n\nASSISTANT: ");

		String requestBody = llmRequestBodyBuilder.buildRequestBody(fullPrompt.toString(), modelId);
		Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
		String summary = (String) llmResponse.get("response");
		Integer tokens = (Integer) llmResponse.get("tokens");
		if (tokens != null && tokens > 0) {
			try {
				aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
			} catch (Exception e) {
				LOGGER.warn("Failed to track token usage for portfolio business follow-up: {}", e.getMessage());
			}
		}

		Map<String, Object> out = new HashMap<>();
		out.put("summary", SummaryIdSanitizer.sanitize(summary != null ? summary : ""));
		out.put("tokens", tokens != null ? tokens : 0);
		return out;
	}

	// ── Ask History ─────────────────────────────────────────────────────────────

	private String resolveCurrentUserId() {
		// Falls back to "anonymous", whereas trace creation falls back to "system"; ask history is
		// keyed by this value.
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			return (secureUser != null && secureUser.getUsername() != null) ? secureUser.getUsername() : "anonymous";
		} catch (Exception e) {
			return "anonymous";
		}
	}

	/**
	 * Each user has at most one history per portfolio and summary type in these lookups.
	 */
	public PortfolioAskHistory getAskHistory(String portfolioId, String summaryType) {
		String userId = resolveCurrentUserId();
		return askHistoryRepository.findByPortfolioIdAndSummaryTypeAndUserId(portfolioId, summaryType, userId);
	}

	public void saveAskHistory(String portfolioId, String summaryType, List<Map<String, String>> messages) {
		String userId = resolveCurrentUserId();
		// Upsert: reuses the existing record for this portfolio, type and user, or creates a new
		// one.
		PortfolioAskHistory existing = askHistoryRepository.findByPortfolioIdAndSummaryTypeAndUserId(portfolioId, summaryType, userId);
		if (existing == null) {
			existing = new PortfolioAskHistory();
			existing.setPortfolioId(portfolioId);
			existing.setSummaryType(summaryType);
			existing.setUserId(userId);
		}
		// The whole message list is replaced, not appended, so callers must send the full
		// conversation.
		existing.setMessages(messages);
		askHistoryRepository.save(existing);
		LOGGER.debug("[AskHistory] Saved {} ask history for portfolio '{}', user '{}'", summaryType, portfolioId, userId);
	}

	public void clearAskHistory(String portfolioId, String summaryType) {
		String userId = resolveCurrentUserId();
		// Deletes only the current user's history for this portfolio and summary type.
		askHistoryRepository.deleteByPortfolioIdAndSummaryTypeAndUserId(portfolioId, summaryType, userId);
		LOGGER.debug("[AskHistory] Cleared {} ask history for portfolio '{}', user '{}'", summaryType, portfolioId, userId);
	}
}
