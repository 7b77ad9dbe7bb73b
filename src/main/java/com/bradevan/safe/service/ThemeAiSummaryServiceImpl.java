/*
 * Produces AI-written summaries of a strategic theme and keeps their history. getSummaryBundle
 * builds a payload through themePayloadBuilder, makes one model call to compile business intent
 * and feeds that into a templated value-summary call; it then parses the reply into
 * ThemeSummaryContent and stores it as a "business" history row. generateProgressSummary builds
 * its own prompt from request numbers and stores a "progress" row, while follow-up, comparison and
 * history methods reuse the same model client, token accounting and shared ObjectMapper. Tracing
 * is optional: a null trace id makes every logging helper return at once. Ask history is kept per
 * theme, summary type and current username.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.ThemeAiSummaryResult;
import com.bradevan.safe.dto.ThemeIntent;
import com.bradevan.safe.dto.ThemeLeadershipAttentionItem;
import com.bradevan.safe.dto.ThemePayloadResult;
import com.bradevan.safe.dto.ThemeSummaryContent;
import com.bradevan.safe.dto.ThemeSummaryHistoryEntry;
import com.bradevan.safe.dto.ThemeTags;
import com.bradevan.safe.persistence.entity.AIAnalysisPrompt;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.ThemeAskHistory;
import com.bradevan.safe.persistence.entity.ThemeSummaryHistory;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ThemeAskHistoryRepository;
import com.bradevan.safe.persistence.repository.ThemeSummaryHistoryRepository;
import com.bradevan.safe.utils.SummaryIdSanitizer;
import com.bradevan.safe.utils.ThemeSummaryResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ThemeAiSummaryServiceImpl implements ThemeAiSummaryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeAiSummaryServiceImpl.class);
    /**
     * One mapper is shared by all calls and threads; it is used for intent parsing, for converting
     * summaries and rollups to maps for storage, and for pretty-printing stored data into
     * comparison prompts.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    /**
     * Builds the theme payload map and rollup that both the intent and value prompts are derived
     * from; getSummaryBundle is its only caller here.
     */
    @Autowired
    private ThemePayloadBuilder themePayloadBuilder;
    @Autowired
    private PromptTemplateService promptTemplateService;
    /**
     * Provides the configured model id and the invokeModelWithTokens call; every generating method
     * reads the "response" and "tokens" keys from the map it returns.
     */
    @Autowired
    private BedrockLLMService bedrockLLMService;
    @Autowired
    private LLMRequestBodyBuilderUtils llmRequestBodyBuilder;
    /**
     * Every model call in this class charges its token count to the PORTFOLIO_SUMMARY module,
     * including theme-level calls, and a failure to record it is only logged.
     */
    @Autowired
    private AITokensService aiTokensService;
    /**
     * Stores business, progress and comparison snapshots; the read methods below return them
     * newest first by generatedAt.
     */
    @Autowired
    private ThemeSummaryHistoryRepository themeHistoryRepository;
    @Autowired
    private ThemeAskHistoryRepository themeAskHistoryRepository;

    @Autowired
    private LangfuseService langfuseService;

    /**
     * Runs the full business-summary pipeline; an empty theme gets a fixed summary without any
     * model call, tracing or history save.
     */
    @Override
    public ThemeAiSummaryResult getSummaryBundle(String themeId, String timeframe) throws Exception {
        // A blank id is rejected before any payload is built, so the outer catch and error span
        // never see it.
        if (themeId == null || themeId.trim().isEmpty()) {
            throw new IllegalArgumentException("themeId is required");
        }

        // Taken before the payload is built so the final pipeline span covers payload building,
        // both model calls and parsing.
        long traceStartTime = System.currentTimeMillis();
        // Stays null when trace creation fails; the outer catch then skips the error span and
        // every logging helper returns early.
        String traceId = null;

        try {
            // A failure here propagates through the outer catch with traceId still null, so no
            // error span is logged for it.
            ThemePayloadResult payloadResult = themePayloadBuilder.build(themeId, timeframe);
            Map<String, Object> payloadMap = payloadResult.getPayload();

            // A null payload is replaced with an empty map, which isThemeEmpty then treats as
            // empty, so the theme takes the fixed-summary path.
            if (payloadMap == null) {
                payloadMap = new HashMap<>();
            }

            // ── Empty theme early return ──
            if (isThemeEmpty(payloadMap)) {
                LOGGER.info("[ThemeAI] Theme {} has no objectives or key results — returning empty-theme summary", themeId);
                // Returns before the model id check, so an empty theme is summarised even when no
                // model is configured, and the result is never written to history.
                return buildEmptyThemeSummary(payloadMap, payloadResult);
            }

            // Create Langfuse trace for this theme summary
            int objectiveCount = payloadMap.get("objectives") instanceof List ? ((List<?>) payloadMap.get("objectives")).size() : 0;
            // Only a List counts for objectiveCount and only String values are passed on as names;
            // anything else becomes 0 or null in the trace metadata.
            String themeName = payloadMap.get("themeName") instanceof String ? (String) payloadMap.get("themeName") : null;
            String portfolioName = payloadMap.get("portfolioName") instanceof String ? (String) payloadMap.get("portfolioName") : null;
            
            traceId = createThemeLangfuseTrace(themeId, themeName, portfolioName, objectiveCount);

            // The intent call sees only the portfolio, strategicThemes, objectives and timeContext
            // entries, not the whole payload.
            Map<String, Object> intentPayload = buildIntentPayload(payloadMap);
            // Intent compilation never throws; on any failure it returns null and the value
            // summary is still generated without a businessIntent entry.
            ThemeIntent compiledIntent = compileIntent(intentPayload, traceId);
            if (compiledIntent != null) {
                // Adding businessIntent to payloadMap before fetching the value prompts lets the
                // prompt template see the compiled intent; the same enriched map is later read for
                // the quarter label in history.
                Map<String, Object> businessIntent = new HashMap<>();
                businessIntent.put("northStar", compiledIntent.getNorthStar());
                businessIntent.put("successDefinition", compiledIntent.getSuccessDefinition());
                businessIntent.put("strategicHypotheses", compiledIntent.getStrategicHypotheses());
                payloadMap.put("businessIntent", businessIntent);
            }

            // compileIntent checks the model id on its own and quietly returns null, so an
            // unconfigured model only fails here, after the intent step has been skipped.
            String modelId = bedrockLLMService.getBedrockModelId();
            if (modelId == null) {
                throw new IllegalStateException("Bedrock model ID not configured. Please configure AI settings.");
            }

            // The value prompt pair comes from the template service with the enriched payload; the
            // user prompt is kept on the result and in history.
            AIAnalysisPrompt valuePrompts = promptTemplateService.getThemeValueSummaryPrompts(payloadMap);
            String systemPrompt = valuePrompts.getPromptText();
            String userPrompt = valuePrompts.getUserPrompt();

            String requestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(systemPrompt, userPrompt, modelId);
            // Latency for the tracing record is measured only around the model invocation, not
            // around prompt building.
            long valueStart = System.currentTimeMillis();
            String rawSummary = null;
            Integer tokens = null;
            try {
                // The inner try exists to log a failed generation with the prompt and error before
                // rethrowing; the outer catch then adds an Error span as well.
                Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
                long valueEnd = System.currentTimeMillis();

                rawSummary = (String) llmResponse.get("response");
                tokens = (Integer) llmResponse.get("tokens");

                // A null or zero count skips accounting; the tokens value is still placed on the
                // result unchanged, possibly null.
                if (tokens != null && tokens > 0) {
                    try {
                        aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
                    } catch (Exception e) {
                        LOGGER.warn("Failed to track token usage for theme summary: {}", e.getMessage());
                    }
                }

                LOGGER.debug("[ThemeAI] Value summary response length={}, latency={}ms", rawSummary != null ? rawSummary.length() : 0, valueEnd - valueStart);
                // The logged prompt is system and user prompts joined by a blank line; a null
                // count is logged as 0, which makes the helper estimate completion tokens from the
                // text length.
                logGenerationToLangfuse(traceId, "Theme Value Summary Generation", systemPrompt + "\n\n" + userPrompt, rawSummary != null ? rawSummary : "", valueStart, valueEnd, modelId, tokens != null ? tokens : 0);
            } catch (Exception e) {
                long valueEnd = System.currentTimeMillis();
                LOGGER.warn("[ThemeAI] Value summary LLM call failed: {}", e.getMessage());
                logFailedGenerationToLangfuse(traceId, "Theme Value Summary Generation (Failed)", systemPrompt + "\n\n" + userPrompt, e.getMessage(), valueStart, valueEnd, modelId);
                throw e;
            }

            // A null reply is parsed as an empty string rather than passed as null; the result may
            // still be null, which the code below allows for.
            ThemeSummaryContent summaryContent = ThemeSummaryResponseParser.parse(rawSummary != null ? rawSummary : "");
            if (summaryContent != null) {
                // Id replacement runs before the general sanitising pass, and both work in place
                // on summaryContent.
                SummaryIdSanitizer.replaceIdsWithTitlesInThemeSummary(summaryContent);
                SummaryIdSanitizer.sanitizeThemeSummary(summaryContent);
            }

            // aiTraceId lets callers link this result to its trace; it is null whenever tracing
            // was unavailable.
            ThemeAiSummaryResult result = new ThemeAiSummaryResult();
            result.setSummary(summaryContent);
            result.setRollup(payloadResult.getRollup());
            result.setSummaryUserPrompt(userPrompt);
            result.setSummaryTokensUsed(tokens);
            result.setAiTraceId(traceId);

            // Log overall trace span
            String healthLabel = summaryContent != null && summaryContent.getTags() != null ? summaryContent.getTags().getPortfolioHealthLabel() : null;
            // The span closes after parsing and sanitising but before the history save, so storage
            // time is not included in the recorded latency.
            logTraceSpanToLangfuse(traceId, "Full Theme Summary Pipeline", traceStartTime, System.currentTimeMillis(), themeId, healthLabel);

            // Saving never throws; a storage failure is logged inside and the caller still
            // receives the result.
            saveThemeSummaryHistory(themeId, payloadResult.getPortfolioId(), "business", result, payloadMap);
            return result;
        } catch (Exception e) {
            // Log error to Langfuse and re-throw
            if (traceId != null) {
                // Logging the error span has its own try so that a tracing failure cannot replace
                // the original exception rethrown below.
                try {
                    Map<String, Object> errorMetadata = new HashMap<>();
                    errorMetadata.put("themeId", themeId);
                    errorMetadata.put("error", e.getMessage());
                    errorMetadata.put("errorType", e.getClass().getSimpleName());
                    langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(), System.currentTimeMillis(), errorMetadata);
                } catch (Exception logEx) {
                    LOGGER.warn("Failed to log Langfuse error span: {}", logEx.getMessage());
                }
            }
            throw e;
        }
    }

    /**
     * Check if the theme has no objectives and no key results.
     */
    private boolean isThemeEmpty(Map<String, Object> payloadMap) {
        // Only a non-empty List counts as having objectives; a missing key or another type counts
        // as none.
        Object objectives = payloadMap.get("objectives");
        boolean hasObjectives = objectives instanceof List && !((List<?>) objectives).isEmpty();

        Object rollup = payloadMap.get("rollup");
        // Without an objectives list, the rollup counts decide: for example delivered 0, emerging
        // 2 and notYet 0 give a total of 2, so the theme is not empty even though no objectives
        // were sent.
        if (!hasObjectives && rollup instanceof Map) {
            Map<?, ?> r = (Map<?, ?>) rollup;
            Number delivered = r.get("objectivesDeliveredCount") instanceof Number ? (Number) r.get("objectivesDeliveredCount") : null;
            Number emerging = r.get("objectivesEmergingCount") instanceof Number ? (Number) r.get("objectivesEmergingCount") : null;
            Number notYet = r.get("objectivesNotYetCount") instanceof Number ? (Number) r.get("objectivesNotYetCount") : null;
            // Missing or non-numeric counts add 0, so a rollup with none of the three keys counts
            // as empty.
            int total = (delivered != null ? delivered.intValue() : 0) + (emerging != null ? emerging.intValue() : 0) + (notYet != null ? notYet.intValue() : 0);
            return total == 0;
        }

        // Reached when objectives exist (not empty) or when no rollup Map is present (empty).
        return !hasObjectives;
    }

    /**
     * Builds a static summary from timeContext in three tiers: dates with elapsed days, dates
     * only, or no dates; only the first two raise a leadership attention item.
     */
    private ThemeAiSummaryResult buildEmptyThemeSummary(Map<String, Object> payloadMap, ThemePayloadResult payloadResult) {
        // Check for timeframe data in timeContext
        Map<String, Object> timeCtx = payloadMap.get("timeContext") instanceof Map ? (Map<String, Object>) payloadMap.get("timeContext") : null;
        // Both the start and end dates must be present; a theme with only one of them takes the
        // no-dates branch.
        boolean hasDates = timeCtx != null
            && timeCtx.get("themeStartDate") != null
            && timeCtx.get("themeEndDate") != null;
        // The elapsed-day and quarter-percent values are used only when they are Numbers; other
        // types are ignored as if absent.
        Number daysElapsed = timeCtx != null && timeCtx.get("daysElapsed") instanceof Number ? (Number) timeCtx.get("daysElapsed") : null;
        Number quarterPct = timeCtx != null && timeCtx.get("currentQuarterProgressPercent") instanceof Number ? (Number) timeCtx.get("currentQuarterProgressPercent") : null;

        String executiveSummary;
        String pacing;
        String observation;
        boolean attentionRequired;

        // Example: both dates present, daysElapsed 12 and quarter percent 30 give "At Risk" with
        // text citing 12 days and 30%; daysElapsed 0 falls through to the dates-only "Not Started"
        // case.
        if (hasDates && daysElapsed != null && daysElapsed.intValue() > 0) {
            int elapsed = daysElapsed.intValue();
            // A missing quarter percent prints as 0% in the text, but is left out of the snapshot
            // map further down.
            int qPct = quarterPct != null ? quarterPct.intValue() : 0;
            executiveSummary = "The theme has dates defined but no objectives or key results have been planned yet. " +
                elapsed + " days have already elapsed (" + qPct + "% of the current quarter). " +
                "Immediate action is needed to define and align objectives before more time passes.";
            pacing = "At Risk";
            observation = "Time is passing with no planned work. " + elapsed + " days have elapsed and no objectives or key results exist in this theme.";
            attentionRequired = true;
        } else if (hasDates) {
            // The dates-only case still requires attention, because a timeline exists with nothing
            // planned.
            executiveSummary = "The theme has a defined timeline but no objectives or key results have been created yet. " +
                "Planning should begin to ensure the theme delivers value within its timeframe.";
            pacing = "Not Started";
            observation = "The theme has dates but nothing has been planned yet.";
            attentionRequired = true;
        } else {
            // Without dates nothing is pacing against time, so no attention item is raised.
            executiveSummary = "There are no objectives or key results planned in this theme. " +
                "Add objectives and key results to enable AI-powered analysis and tracking.";
            pacing = "Not Started";
            observation = "No objectives or key results exist in this theme.";
            attentionRequired = false;
        }

        ThemeSummaryContent content = new ThemeSummaryContent();
        content.setExecutiveSummary(executiveSummary);
        content.setBusinessIntentInterpretation("No business intent can be derived — the theme has no planned objectives or key results.");

        // The snapshot is a plain map with snake_case keys, not a typed object, so it matches the
        // shape used for the quarter snapshot in stored data.
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("portfolio_pacing", pacing);
        snapshot.put("key_observation", observation);
        // Stored as a double so the value has the same numeric type whatever Number timeContext
        // held.
        if (quarterPct != null) {
            snapshot.put("quarter_progress_percent", quarterPct.doubleValue());
        }
        content.setQuarterSnapshot(snapshot);
        content.setValueDelivered(new ArrayList<>());
        content.setValueRemaining(new ArrayList<>());

        // The attention item text is the same for both dated tiers; only the executive summary and
        // observation differ between them.
        if (attentionRequired) {
            ThemeLeadershipAttentionItem item = new ThemeLeadershipAttentionItem();
            item.setItem("Define theme objectives");
            item.setWhy("The theme has a timeline but no planned work. Time is passing without measurable progress.");
            item.setRecommendedAction("Create objectives and key results aligned to the theme's strategic intent.");
            item.setUrgency("High");
            List<ThemeLeadershipAttentionItem> attention = new ArrayList<>();
            attention.add(item);
            content.setLeadershipAttention(attention);
        } else {
            content.setLeadershipAttention(new ArrayList<>());
        }

        // Health and pacing labels both take the pacing value, so history and the UI see "At Risk"
        // or "Not Started" for both.
        ThemeTags tags = new ThemeTags();
        tags.setPortfolioHealthLabel(pacing);
        tags.setQuarterPacingLabel(pacing);
        tags.setAttentionRequired(attentionRequired);
        content.setTags(tags);

        ThemeAiSummaryResult result = new ThemeAiSummaryResult();
        result.setSummary(content);
        result.setRollup(payloadResult.getRollup());
        // No trace id or user prompt is set on this result, and tokens are reported as 0 because
        // no model was called.
        result.setSummaryTokensUsed(0);
        return result;
    }

    /**
     * Copies only four payload keys by reference; keys that are absent are stored as null entries
     * rather than omitted.
     */
    private Map<String, Object> buildIntentPayload(Map<String, Object> payloadMap) {
        Map<String, Object> intentPayload = new HashMap<>();
        intentPayload.put("portfolio", payloadMap.get("portfolio"));
        intentPayload.put("strategicThemes", payloadMap.get("strategicThemes"));
        intentPayload.put("objectives", payloadMap.get("objectives"));
        intentPayload.put("timeContext", payloadMap.get("timeContext"));
        return intentPayload;
    }

    /**
     * Catches every exception and returns null, so any failure in prompt building, the model call
     * or parsing is non-fatal to the caller.
     */
    private ThemeIntent compileIntent(Map<String, Object> intentPayload, String traceId) {
        try {
            String systemPrompt = promptTemplateService.getThemeIntentSystemPrompt();
            String userPrompt = promptTemplateService.getThemeIntentPrompt(intentPayload);
            String modelId = bedrockLLMService.getBedrockModelId();
            // Returns null without logging when no model is configured; getSummaryBundle then
            // fails on its own model id check.
            if (modelId == null) return null;

            String requestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(systemPrompt, userPrompt, modelId);
            long intentStart = System.currentTimeMillis();
            // Tokens for this call are charged separately from the value-summary call, so one
            // bundle request records two consumptions.
            Map<String, Object> response = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
            long intentEnd = System.currentTimeMillis();
            
            String raw = (String) response.get("response");
            Integer tokens = (Integer) response.get("tokens");
            
            if (tokens != null && tokens > 0) {
                try {
                    aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
                } catch (Exception e) {
                    LOGGER.warn("Failed to track token usage for theme intent: {}", e.getMessage());
                }
            }

            // Log to Langfuse
            if (traceId != null) {
                // The trace check here is redundant with the helper's own early return but keeps
                // the prompt join from running when tracing is off.
                logGenerationToLangfuse(traceId, "Theme Intent Compilation", systemPrompt + "\n\n" + userPrompt, raw != null ? raw : "", intentStart, intentEnd, modelId, tokens != null ? tokens : 0);
            }

            // The reply is logged to tracing before parsing, so a reply that cannot be parsed is
            // still recorded.
            return parseIntentResponse(raw);
        } catch (Exception e) {
            LOGGER.warn("Theme intent compilation failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Tries three ways to read a ThemeIntent from model text, returning the first that Jackson
     * accepts, and null if none does.
     */
    private ThemeIntent parseIntentResponse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        // Case-insensitive and dot-all, so reasoning or thinking blocks spanning several lines are
        // dropped; the non-greedy match removes each block separately.
        String cleaned = raw.replaceAll("(?si)<(reasoning|thinking)>.*?</(reasoning|thinking)>", "").trim();
        try {
            // First attempt: the whole cleaned reply as JSON.
            return OM.readValue(cleaned, ThemeIntent.class);
        } catch (Exception ignored) {
        }
        // Second attempt: the first fenced block, with or without a json tag, holding a
        // brace-delimited object; the non-greedy body stops at the first closing brace followed by
        // the closing fence.
        Matcher fence = Pattern.compile("(?s)```(?:json)?\\s*(\\{.*?\\})\\s*```").matcher(cleaned);
        if (fence.find()) {
            try { return OM.readValue(fence.group(1), ThemeIntent.class); } catch (Exception ignored) {}
        }
        // Third attempt: everything from the first opening brace to the last closing brace. For
        // "Here it is: {\"northStar\":\"x\"} thanks" the first two attempts fail and this one
        // parses {\"northStar\":\"x\"}.
        int last = cleaned.lastIndexOf('}');
        if (last > 0) {
            int start = cleaned.indexOf('{');
            if (start >= 0 && start < last) {
                try { return OM.readValue(cleaned.substring(start, last + 1), ThemeIntent.class); } catch (Exception ignored) {}
            }
        }
        // Null means no intent; the caller treats this the same as a failed call.
        return null;
    }
    
    /**
     * Create Langfuse trace for theme AI summary.
     */
    private String createThemeLangfuseTrace(String themeId, String themeName, String portfolioName,
            int objectiveCount) {
        // Any failure returns null, which turns every later tracing call in the pipeline into a
        // no-op instead of failing the summary.
        try {
            // Requests without authentication, or whose principal is not a SecureUser, throw
            // inside the inner try and keep this fallback.
            String userId = "system";
            try {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal();
                if (secureUser != null && secureUser.getUsername() != null) {
                    userId = secureUser.getUsername();
                }
            } catch (Exception e) {
                // Use default "system" if we can't get user
            }
            
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("themeId", themeId);
            metadata.put("themeName", themeName);
            metadata.put("portfolioName", portfolioName);
            metadata.put("objectiveCount", objectiveCount);
            metadata.put("feature", "theme-ai-summary");
            
            // Trace name and the feature tag separate business-summary traces from
            // progress-summary traces.
            String traceId = langfuseService.createTrace("Theme AI Business Summary", userId, metadata);
            LOGGER.debug("Langfuse trace created for theme: {}", traceId);
            return traceId;
        } catch (Exception e) {
            LOGGER.warn("Failed to create Langfuse trace for theme: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Same as the business trace creator, with a key result count in the metadata and different
     * trace and feature names.
     */
    private String createThemeProgressLangfuseTrace(String themeId, String themeName, String portfolioName,
            int objectiveCount, int krCount) {
        try {
            // Falls back to "system", whereas ask history falls back to "anonymous", so the same
            // unauthenticated call is labelled differently in traces and storage.
            String userId = "system";
            try {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal();
                if (secureUser != null && secureUser.getUsername() != null) {
                    userId = secureUser.getUsername();
                }
            } catch (Exception e) {
                // Use default "system" if we can't get user
            }
            
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("themeId", themeId);
            metadata.put("themeName", themeName);
            metadata.put("portfolioName", portfolioName);
            metadata.put("objectiveCount", objectiveCount);
            metadata.put("krCount", krCount);
            metadata.put("feature", "theme-ai-progress-summary");
            
            String traceId = langfuseService.createTrace("Theme AI Progress Summary", userId, metadata);
            LOGGER.debug("Langfuse trace created for theme progress summary: {}", traceId);
            return traceId;
        } catch (Exception e) {
            LOGGER.warn("Failed to create Langfuse trace for theme progress summary: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Log LLM generation to Langfuse with prompt, response, tokens, and timing.
     */
    private void logGenerationToLangfuse(String traceId, String generationName, String prompt, 
            String completion, long startTime, long endTime, String modelId, int tokens) {
        // All generation logging is skipped when tracing could not start.
        if (traceId == null) return;
        
        try {
            // Rough token estimate of about four characters per token
            int promptTokens = (prompt != null ? prompt.length() : 0) / 4;
            // Prompt tokens are always estimated as length divided by four, e.g. a 1,000-character
            // prompt logs 250; completion tokens use the model count when positive, otherwise the
            // same estimate on the reply text.
            int completionTokens = tokens > 0 ? tokens : (completion != null ? completion.length() : 0) / 4;
            
            // Both raw lengths go into metadata so the estimate can be checked against actual
            // character counts.
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("provider", "aws-bedrock");
            metadata.put("latencyMs", endTime - startTime);
            metadata.put("promptLength", prompt != null ? prompt.length() : 0);
            metadata.put("responseLength", completion != null ? completion.length() : 0);
            
            // A null model id is logged as an empty string; any tracing failure is caught and
            // logged so it never reaches the pipeline.
            langfuseService.logGeneration(traceId, generationName, 
                modelId != null ? modelId : "",
                prompt, completion, promptTokens, completionTokens,
                startTime, endTime, metadata);
            
            LOGGER.debug("Langfuse generation logged: {} ({}ms, {} tokens)", 
                generationName, endTime - startTime, tokens);
        } catch (Exception e) {
            LOGGER.warn("Failed to log Langfuse generation '{}': {}", generationName, e.getMessage());
        }
    }

    /**
     * Log failed LLM generation to Langfuse.
     */
    private void logFailedGenerationToLangfuse(String traceId, String generationName, String prompt,
            String errorMessage, long startTime, long endTime, String modelId) {
        // Called only from catch blocks that rethrow, so this must not throw; its own try keeps a
        // tracing error from hiding the model error.
        if (traceId == null) return;
        
        try {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("provider", "aws-bedrock");
            metadata.put("error", true);
            metadata.put("errorMessage", errorMessage);
            metadata.put("latencyMs", endTime - startTime);
            
            // The completion is the error message prefixed with "ERROR: ", prompt tokens use the
            // length-over-four estimate and completion tokens are 0.
            langfuseService.logGeneration(traceId, generationName,
                modelId != null ? modelId : "",
                prompt, "ERROR: " + errorMessage,
                prompt != null ? prompt.length() / 4 : 0, 0,
                startTime, endTime, metadata);
        } catch (Exception e) {
            LOGGER.warn("Failed to log Langfuse failed generation '{}': {}", generationName, e.getMessage());
        }
    }

    /**
     * Log overall trace span to Langfuse.
     */
    private void logTraceSpanToLangfuse(String traceId, String spanName, long startTime, long endTime,
            String themeId, String healthLabel) {
        // Used for the whole-pipeline span; the health label is added only when the parsed summary
        // had tags.
        if (traceId == null) return;
        
        try {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("themeId", themeId);
            // Total latency is the difference of the two wall-clock times passed in, so it covers
            // whatever the caller placed between them.
            metadata.put("totalLatencyMs", (endTime - startTime));
            if (healthLabel != null) {
                metadata.put("themeHealthLabel", healthLabel);
            }
            
            langfuseService.logSpan(traceId, spanName, startTime, endTime, metadata);
        } catch (Exception e) {
            LOGGER.warn("Failed to log Langfuse span '{}': {}", spanName, e.getMessage());
        }
    }

    // ─── Summary History ─────────────────────────────────────────────────────

    private void saveThemeSummaryHistory(String themeId, String portfolioId, String summaryType,
            ThemeAiSummaryResult result, Map<String, Object> payloadMap) {
        // Everything is inside one try, so no history failure reaches the caller; partial
        // conversion failures still save the row with the fields that worked.
        try {
            ThemeSummaryHistory h = new ThemeSummaryHistory();
            h.setThemeId(themeId);
            h.setPortfolioId(portfolioId);
            h.setSummaryType(summaryType);
            // The generation time is taken at save time, after the model calls, not at request
            // time.
            h.setGeneratedAt(new Date());
            h.setUserPrompt(result.getSummaryUserPrompt());
            h.setTokensUsed(result.getSummaryTokensUsed());

            // Extract quarter label from timeContext
            if (payloadMap != null && payloadMap.get("timeContext") instanceof Map) {
                // The quarter label is copied as text from timeContext.currentQuarter whatever its
                // type.
                Object q = ((Map<?, ?>) payloadMap.get("timeContext")).get("currentQuarter");
                if (q != null) h.setQuarterLabel(q.toString());
            }

            // Store raw summary data
            if (result.getSummary() != null) {
                try {
                    // The summary is stored as a generic map so snapshots keep the structure they
                    // had when generated; if conversion throws, the labels are skipped too.
                    Map<String, Object> data = OM.convertValue(result.getSummary(), Map.class);
                    h.setSummaryData(data);
                    // Extract labels from tags
                    if (result.getSummary().getTags() != null) {
                        // These two labels are stored in their own fields so the comparison prompt
                        // can show them without reading the stored map.
                        h.setHealthLabel(result.getSummary().getTags().getPortfolioHealthLabel());
                        h.setPacingLabel(result.getSummary().getTags().getQuarterPacingLabel());
                    }
                } catch (Exception e) {
                    LOGGER.warn("Could not convert theme summary to map: {}", e.getMessage());
                }
            }

            // Store rollup
            if (result.getRollup() != null) {
                try {
                    // The rollup map and completion percent share a try, so a failed conversion
                    // also leaves the completion percent unset.
                    h.setRollupData(OM.convertValue(result.getRollup(), Map.class));
                    if (result.getRollup().getOverallValueCompletion() != null) {
                        // Values at or below 1.0 are read as fractions and scaled: 0.4567 becomes
                        // 45.67. Larger values are taken as percents already, so exactly 1.0
                        // becomes 100.
                        double pct = result.getRollup().getOverallValueCompletion().doubleValue() <= 1.0
                            ? result.getRollup().getOverallValueCompletion().doubleValue() * 100
                            : result.getRollup().getOverallValueCompletion().doubleValue();
                        // Rounds to two decimals: 73.456 becomes round(7345.6) / 100 = 73.46.
                        h.setCompletionPercent(Math.round(pct * 100.0) / 100.0);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Could not convert theme rollup to map: {}", e.getMessage());
                }
            }

            themeHistoryRepository.save(h);
            LOGGER.debug("[ThemeSummaryHistory] Saved {} for theme '{}' (id={})", summaryType, themeId, h.getId());
        } catch (Exception e) {
            // Only the message is logged; the caller has already built its result and returns it
            // anyway.
            LOGGER.warn("[ThemeSummaryHistory] Failed to save for theme {}: {}", themeId, e.getMessage());
        }
    }

    /**
     * Produces a markdown progress summary from numbers the caller supplies in the request map,
     * not from themePayloadBuilder.
     */
    @Override
    public Map<String, Object> generateProgressSummary(String themeId, Map<String, Object> request) throws Exception {
        long traceStartTime = System.currentTimeMillis();
        String traceId = null;

        // The model id is checked before the empty-theme test, so even the static empty response
        // fails when no model is configured.
        String modelId = bedrockLLMService.getBedrockModelId();
        if (modelId == null) {
            throw new IllegalStateException("Bedrock model ID not configured.");
        }
        String title = request != null && request.get("title") != null ? request.get("title").toString() : "Theme";
        // Each numeric field defaults to 0 when absent; a present non-numeric value makes the cast
        // throw ClassCastException before any model call.
        Number totalObjectives = request != null && request.get("totalObjectives") != null ? (Number) request.get("totalObjectives") : 0;
        Number totalKrs = request != null && request.get("totalKRs") != null ? (Number) request.get("totalKRs") : 0;
        Number progressPct = request != null && request.get("progressPercentage") != null ? (Number) request.get("progressPercentage") : 0;
        Number daysRemaining = request != null && request.get("daysRemaining") != null ? (Number) request.get("daysRemaining") : 0;
        Number daysElapsed = request != null && request.get("daysElapsed") != null ? (Number) request.get("daysElapsed") : 0;
        Number totalDays = request != null && request.get("totalDays") != null ? (Number) request.get("totalDays") : 0;
        Number expectedProg = request != null && request.get("expectedProgress") != null ? (Number) request.get("expectedProgress") : 0;
        Number variance = request != null && request.get("variance") != null ? (Number) request.get("variance") : 0;
        // Only used when non-blank after trimming, as a "Focus area" line in the prompt.
        String customPrompt = request != null && request.get("customPrompt") != null ? request.get("customPrompt").toString().trim() : "";

        // ── Empty theme early return ──
        if (totalObjectives.intValue() == 0 && totalKrs.intValue() == 0) {
            // Both counts must be zero; a theme with key results but no objectives still goes to
            // the model.
            LOGGER.info("[ThemeAI] Progress summary requested for empty theme {} — returning static response", themeId);
            Map<String, Object> out = new HashMap<>();
            String emptyMsg;
            // Mentions the elapsed days only when both daysElapsed and totalDays are positive,
            // e.g. "20 of 90 days have elapsed".
            if (daysElapsed.intValue() > 0 && totalDays.intValue() > 0) {
                // Uses the same QUICK_UPDATE markers the model is told to emit, so the client can
                // split static and generated replies the same way.
                emptyMsg = ":::QUICK_UPDATE:::\nThere are no objectives or key results planned in this theme. " +
                    daysElapsed.intValue() + " of " + totalDays.intValue() + " days have elapsed with nothing planned. " +
                    "Immediate action is needed to define work for this theme.\n:::END_QUICK_UPDATE:::\n\n" +
                    "**Executive Overview**\n\nThe theme \"" + title + "\" has no objectives or key results. " +
                    "With " + daysElapsed.intValue() + " days already elapsed, the timeline is at risk.\n\n" +
                    "**Recommendations**\n\n- Define objectives and key results immediately.\n- Align planned work to the theme's strategic intent before more time passes.\n";
            } else {
                emptyMsg = ":::QUICK_UPDATE:::\nThere are no objectives or key results planned in this theme. " +
                    "Add objectives and key results to enable progress tracking and AI analysis.\n:::END_QUICK_UPDATE:::\n\n" +
                    "**Executive Overview**\n\nThe theme \"" + title + "\" has no planned work. " +
                    "No progress analysis can be generated until objectives and key results are created.\n\n" +
                    "**Recommendations**\n\n- Create objectives and key results aligned to the theme's goals.\n";
            }
            // The static response has no aiTraceId key and is not stored in history.
            out.put("summary", emptyMsg);
            out.put("tokens", 0);
            return out;
        }

        // All numbers are cut to ints for the prompt, so 42.9% progress is shown as 42%.
        StringBuilder user = new StringBuilder();
        user.append("Analyze this strategic theme's progress and produce an executive summary.\n\n");
        user.append("Theme: ").append(title).append("\n");
        user.append("Objectives: ").append(totalObjectives.intValue()).append(" total\n");
        user.append("Key results: ").append(totalKrs.intValue()).append(" total\n");
        user.append("Progress: ").append(progressPct.intValue()).append("%\n");
        user.append("Time: ").append(daysElapsed.intValue()).append(" days elapsed, ").append(daysRemaining.intValue())
                .append(" days remaining (of ").append(totalDays.intValue()).append(" total). Expected progress: ")
                .append(expectedProg.intValue()).append("%. Variance: ").append(variance.intValue()).append("%.\n\n");
        if (customPrompt.length() > 0) {
            user.append("Focus area: ").append(customPrompt).append("\n\n");
        }
        user.append("Respond with:\n");
        user.append("1. A line: :::QUICK_UPDATE::: then 2-3 sentences summarizing status, then :::END_QUICK_UPDATE:::.\n");
        user.append("2. Then a **Detailed Analysis** section with markdown headers: **Executive Overview**, **Key Achievements**, **Areas of Concern**, **Timeline Assessment**, **Recommendations**. Use bullet points where appropriate.\n");
        user.append("3. Do NOT use markdown tables anywhere. In **Timeline Assessment**, provide plain bullet points only (no table rows/columns).\n");
        // Created only after the empty check, so static responses leave no trace; the portfolio
        // name is null because the request does not supply one.
        traceId = createThemeProgressLangfuseTrace(themeId, title, null, totalObjectives.intValue(), totalKrs.intValue());
        // The prompt text asks the model to leave out database identifiers; the reply is still
        // passed through SummaryIdSanitizer before it is returned or stored.
        String systemPrompt = "You are an executive analyst. Write a concise, actionable progress analysis for this strategic theme. Do not hallucinate; base the analysis only on the data provided. Use the exact markers :::QUICK_UPDATE::: and :::END_QUICK_UPDATE::: for the short summary. Then provide the detailed analysis with clear section headers. CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier (24-char hex, UUID) in your output text.";
        String requestBody = llmRequestBodyBuilder.buildRequestBodyWithSystemUser(systemPrompt, user.toString(), modelId);
        long genStart = System.currentTimeMillis();
        String summary;
        Integer tokens;
        // As in the business pipeline, a failed call is logged as a failed generation and
        // rethrown, but no Error span is added for it here.
        try {
            Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
            summary = (String) llmResponse.get("response");
            tokens = (Integer) llmResponse.get("tokens");
            long genEnd = System.currentTimeMillis();
            logGenerationToLangfuse(traceId, "Theme Progress Summary Generation", systemPrompt + "\n\n" + user.toString(), summary != null ? summary : "", genStart, genEnd, modelId, tokens != null ? tokens : 0);
        } catch (Exception e) {
            long genEnd = System.currentTimeMillis();
            logFailedGenerationToLangfuse(traceId, "Theme Progress Summary Generation (Failed)", systemPrompt + "\n\n" + user.toString(), e.getMessage(), genStart, genEnd, modelId);
            throw e;
        }
        // Tokens are charged after the generation is logged, and only after a successful call.
        if (tokens != null && tokens > 0) {
            try {
                aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
            } catch (Exception e) {
                LOGGER.warn("Failed to track token usage for theme progress summary: {}", e.getMessage());
            }
        }
        // Stored history and the returned text are both this processed version, not the raw reply.
        String summaryText = SummaryIdSanitizer.sanitize(summary != null ? summary : "");

        // Save to history (non-critical)
        try {
            // The pipeline span is inside the history try, so a span failure also skips the save
            // and is reported as a history failure.
            logTraceSpanToLangfuse(traceId, "Theme Progress Summary Pipeline", traceStartTime, System.currentTimeMillis(), themeId, null);
            ThemeSummaryHistory h = new ThemeSummaryHistory();
            h.setThemeId(themeId);
            h.setSummaryType("progress");
            h.setGeneratedAt(new Date());
            h.setUserPrompt("Generate theme progress summary");
            Map<String, Object> data = new HashMap<>();
            data.put("content", summaryText);
            h.setSummaryData(data);
            // Zero or null counts leave tokensUsed unset on the row.
            if (tokens != null && tokens > 0) h.setTokensUsed(tokens);
            themeHistoryRepository.save(h);
            LOGGER.debug("[ThemeSummaryHistory] Saved progress summary for theme '{}' (id={})", themeId, h.getId());
        } catch (Exception e) {
            // Storage failures are logged to tracing as an Error span but never rethrown; the
            // caller still receives the summary.
            if (traceId != null) {
                try {
                    Map<String, Object> errorMetadata = new HashMap<>();
                    errorMetadata.put("themeId", themeId);
                    errorMetadata.put("error", e.getMessage());
                    errorMetadata.put("errorType", e.getClass().getSimpleName());
                    langfuseService.logSpan(traceId, "Error", System.currentTimeMillis(), System.currentTimeMillis(), errorMetadata);
                } catch (Exception logEx) {
                    LOGGER.warn("Failed to log Langfuse error span: {}", logEx.getMessage());
                }
            }
            LOGGER.warn("[ThemeSummaryHistory] Failed to save progress summary for theme {}: {}", themeId, e.getMessage());
        }
        // Returns the processed summary, the token count (0 if unknown) and the trace id, which is
        // null when tracing could not start.
        Map<String, Object> out = new HashMap<>();
        out.put("summary", summaryText);
        out.put("tokens", tokens != null ? tokens : 0);
        out.put("aiTraceId", traceId);
        return out;
    }

    /**
     * Answers a follow-up question about a progress summary by replaying the conversation as one
     * flat prompt; nothing is traced or stored.
     */
    @Override
    public Map<String, Object> generateProgressFollowUp(String themeId, Map<String, Object> request) throws Exception {
        String modelId = bedrockLLMService.getBedrockModelId();
        if (modelId == null) {
            throw new IllegalStateException("Bedrock model ID not configured.");
        }
        // The theme title is read from the "portfolioTitle" key, the same key
        // generateBusinessFollowUp uses.
        String themeTitle = request != null && request.get("portfolioTitle") != null ? request.get("portfolioTitle").toString() : "Theme";
        @SuppressWarnings("unchecked")
        List<Map<String, String>> history = request != null && request.get("conversationHistory") instanceof List ? (List<Map<String, String>>) request.get("conversationHistory") : new ArrayList<>();
        // A missing question is sent as an empty USER turn rather than rejected.
        String question = request != null && request.get("followUpQuestion") != null ? request.get("followUpQuestion").toString() : "";

        // The instructions are part of the single prompt text, because buildRequestBody takes no
        // separate system prompt here.
        StringBuilder fullPrompt = new StringBuilder();
        fullPrompt.append("You are an executive analyst. Do not hallucinate; answer only from the conversation context provided. ")
            .append("CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier in your response. ")
            .append("The following is a conversation about the progress of the strategic theme \"").append(themeTitle).append("\". ")
            .append("Answer the latest question based on the conversation context. ")
            .append("Be concise and actionable. CRITICAL: Always respond in plain markdown text with headings (##), bullet lists, and paragraphs. ")
            .append("NEVER return JSON, code blocks, or structured data objects. Write in natural business language.\n\n")
            .append("SCOPE BOUNDARY: You only have access to the generated summary content shown in this conversation. ")
            .append("If the user asks for a list of objectives, a list of key results, or any raw data that is not part of the summary, ")
            .append("politely explain that you do not have access to the full list of objectives and can only answer questions related to the generated summary. ")
            .append("Suggest that they can filter objectives by status in the List view or Dashboard view to find specific objectives.\n\n");
        // Each turn becomes "ROLE: content"; a null entry or missing field gives an empty role or
        // content, so a null message still adds ": " with a blank line.
        for (Map<String, String> msg : history) {
            String role = msg != null && msg.get("role") != null ? msg.get("role") : "";
            String content = msg != null && msg.get("content") != null ? msg.get("content") : "";
            fullPrompt.append(role.toUpperCase()).append(": ").append(content).append("\n\n");
        }
        // The prompt ends with an open ASSISTANT turn for the model to complete.
        fullPrompt.append("USER: ").append(question).append("\n\nASSISTANT: ");

        String requestBody = llmRequestBodyBuilder.buildRequestBody(fullPrompt.toString(), modelId);
        // Not wrapped in a try, so model failures reach the caller directly.
        Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
        String summary = (String) llmResponse.get("response");
        Integer tokens = (Integer) llmResponse.get("tokens");
        if (tokens != null && tokens > 0) {
            try {
                aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
            } catch (Exception e) {
                LOGGER.warn("Failed to track token usage for theme progress follow-up: {}", e.getMessage());
            }
        }
        Map<String, Object> out = new HashMap<>();
        // The reply is passed through the sanitizer before returning; a null reply becomes an
        // empty string.
        out.put("summary", SummaryIdSanitizer.sanitize(summary != null ? summary : ""));
        out.put("tokens", tokens != null ? tokens : 0);
        return out;
    }

    // ─── Interface implementations ───────────────────────────────────────────

    @Override
    public ThemeSummaryHistoryEntry getLatestSummary(String themeId, String summaryType) throws Exception {
        // Returns null when the theme has no row of this type, since toEntry maps null to null.
        ThemeSummaryHistory h = themeHistoryRepository.findFirstByThemeIdAndSummaryTypeOrderByGeneratedAtDesc(themeId, summaryType);
        return toEntry(h);
    }

    @Override
    public List<ThemeSummaryHistoryEntry> getSummaryHistory(String themeId) throws Exception {
        // Newest first; a null list from the repository becomes an empty list.
        List<ThemeSummaryHistory> list = themeHistoryRepository.findByThemeIdOrderByGeneratedAtDesc(themeId);
        return list != null ? list.stream().map(this::toEntry).collect(Collectors.toList()) : new ArrayList<>();
    }

    @Override
    public List<ThemeSummaryHistoryEntry> getSummaryHistoryByType(String themeId, String summaryType) {
        List<ThemeSummaryHistory> list = themeHistoryRepository
                .findByThemeIdAndSummaryTypeOrderByGeneratedAtDesc(themeId, summaryType);
        return list != null ? list.stream().map(this::toEntry).collect(Collectors.toList()) : new ArrayList<>();
    }

    @Override
    public ThemeSummaryHistoryEntry getSummaryById(String themeId, String historyId) {
        // Looks up by id alone, then returns null unless the row belongs to the given theme, so an
        // id from another theme is treated as not found.
        ThemeSummaryHistory h = themeHistoryRepository.findOne(historyId);
        // A null themeId always gives null, even if the row exists.
        if (h != null && themeId != null && themeId.equals(h.getThemeId())) {
            return toEntry(h);
        }
        return null;
    }

    /**
     * Reports failure in the returned text instead of throwing, so callers must treat the string
     * as either a comparison or a message.
     */
    @Override
    public String compareSummaries(List<String> summaryIds) throws Exception {
        // Needs at least two ids; a list with one id or none returns a message without reading
        // storage.
        if (summaryIds == null || summaryIds.size() < 2) {
            return "At least 2 summaries are required for comparison.";
        }
        List<ThemeSummaryHistory> summaries = new ArrayList<>();
        // Ids that do not resolve are skipped without notice, and the theme of each row is not
        // checked.
        for (String id : summaryIds) {
            ThemeSummaryHistory h = themeHistoryRepository.findOne(id);
            if (h != null) summaries.add(h);
        }
        // The count is checked again after lookup, e.g. three ids with two missing leave one row
        // and return this message.
        if (summaries.size() < 2) {
            return "Could not find enough summaries to compare.";
        }

        // Sort chronologically (oldest first)
        summaries.sort(new Comparator<ThemeSummaryHistory>() {
            @Override
            public int compare(ThemeSummaryHistory a, ThemeSummaryHistory b) {
                // Rows without a generation time sort before dated rows, so they appear as the
                // earliest snapshots.
                if (a.getGeneratedAt() == null) return -1;
                if (b.getGeneratedAt() == null) return 1;
                return a.getGeneratedAt().compareTo(b.getGeneratedAt());
            }
        });

        // The prompt numbers snapshots in this sorted order, so "Snapshot 1" is the oldest.
        String comparisonPrompt = buildComparisonPrompt(summaries);
        int snapshotCount = summaries.size();
        // The required section headers here differ from the bold headers listed in the comparison
        // prompt, which adds an Executive Overview section on top of them.
        String systemPrompt = "You are an executive strategic-theme analyst. You are comparing " + snapshotCount +
                " summary snapshots of the same theme taken at different points in time. Do not hallucinate; base your analysis only on the summaries provided. Never invent data not present in the summaries. Identify incremental changes, trends, and their impact on the theme's objectives and key results. Write in clear business language suitable for leadership review. Return your analysis as structured markdown with these exact section headers:\n## Executive Overview\n## Key Changes & Trends\n## Areas of Improvement\n## Areas of Concern\n## Recommendations\n\nUse bullet lists under each section. No JSON.";
        // System and user text are joined into one prompt, as in the follow-up methods.
        String fullPrompt = systemPrompt + "\n\n" + comparisonPrompt;

        try {
            String modelId = bedrockLLMService.getBedrockModelId();
            // Unlike the other generators, a missing model id becomes a returned message rather
            // than an exception.
            if (modelId == null) {
                return "Failed to generate comparison: Bedrock model not configured.";
            }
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
                    LOGGER.warn("Failed to track token usage for theme comparison: {}", ex.getMessage());
                }
            }
            LOGGER.debug("[ThemeSummaryComparison] Compared {} snapshots, latency={}ms, tokens={}", snapshotCount, end - start, tokens);
            // The comparison is not saved here; callers persist it through saveComparison.
            return result != null ? result : "";
        } catch (Exception e) {
            LOGGER.error("[ThemeSummaryComparison] LLM comparison failed: {}", e.getMessage());
            // The error message is included in the returned text shown to the caller.
            return "Failed to generate comparison: " + e.getMessage();
        }
    }

    /**
     * Builds the user half of the comparison prompt: instructions, a word budget, then each
     * snapshot's labels and pretty-printed stored data.
     */
    private String buildComparisonPrompt(List<ThemeSummaryHistory> summaries) {
        StringBuilder prompt = new StringBuilder();
        int count = summaries.size();
        prompt.append("Compare the following ").append(count).append(" theme summary snapshots taken at different points in time.\n");
        prompt.append("Identify what improved, what regressed, and the overall trajectory.\n\n");

        // Two snapshots are framed as a pairwise diff, more as a chronological progression.
        if (count == 2) {
            prompt.append("Analyze the differences between these two snapshots:\n");
        } else {
            prompt.append("Analyze the progression across all ").append(count).append(" snapshots chronologically:\n");
        }
        prompt.append("1. **Key Changes & Trends** — what shifted between snapshots, emerging patterns\n");
        prompt.append("2. **Areas of Improvement** — progress gains, objectives completed, risks resolved\n");
        prompt.append("3. **Areas of Concern** — regressions, new risks, stalled areas\n");
        prompt.append("4. **Recommendations** — 2-3 actions based on the trend\n\n");
        // Word budget grows with the snapshot count: two or three snapshots ask for 400-600 words,
        // four or more for 600-900.
        prompt.append("Keep it concise: ").append(count <= 3 ? "400-600" : "600-900").append(" words total. Use **bold** headers and bullet lists. No JSON.\n\n");
        prompt.append("=== SNAPSHOTS (").append(count).append(" total) ===\n\n");

        // Created per call, since SimpleDateFormat keeps mutable state and must not be shared
        // between threads; it formats in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        for (int i = 0; i < summaries.size(); i++) {
            ThemeSummaryHistory s = summaries.get(i);
            prompt.append("--- Snapshot ").append(i + 1).append(" of ").append(count).append(" ---\n");
            prompt.append("Generated: ").append(s.getGeneratedAt() != null ? sdf.format(s.getGeneratedAt()) : "Unknown").append("\n");
            prompt.append("Type: ").append(s.getSummaryType()).append("\n");
            if (s.getQuarterLabel() != null) prompt.append("Quarter: ").append(s.getQuarterLabel()).append("\n");
            if (s.getHealthLabel() != null) prompt.append("Health: ").append(s.getHealthLabel()).append("\n");
            if (s.getPacingLabel() != null) prompt.append("Pacing: ").append(s.getPacingLabel()).append("\n");
            // Completion is shown with one decimal, e.g. 45.67 prints as "45.7%".
            if (s.getCompletionPercent() != null) prompt.append("Completion: ").append(String.format("%.1f", s.getCompletionPercent())).append("%\n");
            if (s.getSummaryData() != null) {
                try {
                    // A snapshot whose data cannot be serialised still appears with a placeholder
                    // line, so one bad row does not stop the comparison.
                    String json = OM.writerWithDefaultPrettyPrinter().writeValueAsString(s.getSummaryData());
                    prompt.append("Summary Data:\n").append(json).append("\n");
                } catch (Exception ignored) { prompt.append("Summary Data: [serialization error]\n"); }
            }
            prompt.append("\n");
        }
        prompt.append("=== END SNAPSHOTS ===\n\n");
        prompt.append("Write the comparison now:\n");
        return prompt.toString();
    }

    /**
     * Stores a comparison as its own history row with type "comparison", so it appears in the
     * theme's history alongside business and progress summaries.
     */
    @Override
    public ThemeSummaryHistoryEntry saveComparison(String themeId, String comparisonText, List<String> comparedIds) throws Exception {
        ThemeSummaryHistory h = new ThemeSummaryHistory();
        h.setThemeId(themeId);
        h.setSummaryType("comparison");
        h.setGeneratedAt(new Date());
        Map<String, Object> data = new HashMap<>();
        data.put("content", comparisonText);
        // Compared ids are kept only when supplied, so the stored map may hold content alone.
        if (comparedIds != null) data.put("comparedSummaryIds", comparedIds);
        h.setSummaryData(data);
        // Unlike the other save paths, storage errors here propagate to the caller.
        themeHistoryRepository.save(h);
        LOGGER.debug("[ThemeSummaryHistory] Saved comparison for theme '{}' (id={})", themeId, h.getId());
        return toEntry(h);
    }

    /**
     * Same flow as generateProgressFollowUp, with instructions framed around the business value
     * summary sections.
     */
    @Override
    public Map<String, Object> generateBusinessFollowUp(String themeId, Map<String, Object> request) throws Exception {
        String modelId = bedrockLLMService.getBedrockModelId();
        if (modelId == null) {
            throw new IllegalStateException("Bedrock model ID not configured.");
        }
        // A missing title falls back to "Theme"; a conversationHistory that is not a List is
        // replaced by an empty list.
        String themeTitle = request != null && request.get("portfolioTitle") != null ? request.get("portfolioTitle").toString() : "Theme";
        @SuppressWarnings("unchecked")
        List<Map<String, String>> history = request != null && request.get("conversationHistory") instanceof List ? (List<Map<String, String>>) request.get("conversationHistory") : new ArrayList<>();
        String question = request != null && request.get("followUpQuestion") != null ? request.get("followUpQuestion").toString() : "";

        StringBuilder fullPrompt = new StringBuilder();
        fullPrompt.append("You are an executive analyst specializing in business value analysis for strategic themes. ")
            .append("Do not hallucinate; answer only from the conversation and summary provided. ")
            .append("CRITICAL: NEVER include portfolioId, themeId, objectiveId, krId, or any database identifier in your response. ")
            .append("The following is a conversation about the business value summary of the strategic theme \"").append(themeTitle).append("\". ")
            .append("The summary includes leadership attention items, value delivered, value remaining, ")
            .append("quarter snapshots, and next-quarter outlooks. Answer the latest question based on the conversation context. ")
            .append("Be concise and actionable. CRITICAL: Always respond in plain markdown text with headings (##), bullet lists, and paragraphs. ")
            .append("NEVER return JSON, code blocks, or structured data objects. Write in natural business language.\n\n")
            .append("SCOPE BOUNDARY: You only have access to the generated summary content shown in this conversation. ")
            .append("If the user asks for a list of objectives, a list of key results, or any raw data that is not part of the summary, ")
            .append("politely explain that you do not have access to the full list of objectives and can only answer questions related to the generated summary. ")
            .append("Suggest that they can filter objectives by status in the List view or Dashboard view to find specific objectives.\n\n");
        for (Map<String, String> msg : history) {
            String role = msg != null && msg.get("role") != null ? msg.get("role") : "";
            String content = msg != null && msg.get("content") != null ? msg.get("content") : "";
            fullPrompt.append(role.toUpperCase()).append(": ").append(content).append("\n\n");
        }
        fullPrompt.append("USER: ").append(question).append("\n\nASSISTANT: ");

        String requestBody = llmRequestBodyBuilder.buildRequestBody(fullPrompt.toString(), modelId);
        // Not wrapped in a try, so a model failure reaches the caller, and nothing is traced or
        // stored.
        Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
        String summary = (String) llmResponse.get("response");
        Integer tokens = (Integer) llmResponse.get("tokens");
        if (tokens != null && tokens > 0) {
            try {
                aiTokensService.consumeTokens(AITokenConsumption.Module.PORTFOLIO_SUMMARY, tokens);
            } catch (Exception e) {
                LOGGER.warn("Failed to track token usage for theme business follow-up: {}", e.getMessage());
            }
        }
        Map<String, Object> out = new HashMap<>();
        out.put("summary", SummaryIdSanitizer.sanitize(summary != null ? summary : ""));
        out.put("tokens", tokens != null ? tokens : 0);
        return out;
    }

    /**
     * Copies every stored field into the API entry; null in gives null out, which getLatestSummary
     * and getSummaryById rely on.
     */
    private ThemeSummaryHistoryEntry toEntry(ThemeSummaryHistory h) {
        if (h == null) return null;
        ThemeSummaryHistoryEntry e = new ThemeSummaryHistoryEntry();
        e.setId(h.getId());
        e.setThemeId(h.getThemeId());
        e.setSummaryType(h.getSummaryType());
        e.setSummaryData(h.getSummaryData());
        e.setRollupData(h.getRollupData());
        e.setGeneratedAt(h.getGeneratedAt());
        e.setQuarterLabel(h.getQuarterLabel());
        e.setHealthLabel(h.getHealthLabel());
        e.setPacingLabel(h.getPacingLabel());
        e.setCompletionPercent(h.getCompletionPercent());
        e.setTokensUsed(h.getTokensUsed());
        e.setUserPrompt(h.getUserPrompt());
        return e;
    }

    // ─── ASK History Persistence ─────────────────────────

    private String resolveCurrentUserId() {
        // Reading the principal throws when there is no authentication or the principal is not a
        // SecureUser; both cases fall back to "anonymous".
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal();
            return secureUser != null && secureUser.getUsername() != null
                    ? secureUser.getUsername() : "anonymous";
        } catch (Exception e) {
            return "anonymous";
        }
    }

    /**
     * Each user sees only their own ask history for a theme and summary type.
     */
    public ThemeAskHistory getAskHistory(String themeId, String summaryType) {
        String userId = resolveCurrentUserId();
        return themeAskHistoryRepository.findByThemeIdAndSummaryTypeAndUserId(themeId, summaryType, userId);
    }

    /**
     * Upserts one record per theme, summary type and user: an existing record is reused, otherwise
     * a new one is created.
     */
    public void saveAskHistory(String themeId, String summaryType, List<Map<String, String>> messages) {
        String userId = resolveCurrentUserId();
        ThemeAskHistory existing =
                themeAskHistoryRepository.findByThemeIdAndSummaryTypeAndUserId(themeId, summaryType, userId);
        if (existing == null) {
            existing = new ThemeAskHistory();
            existing.setThemeId(themeId);
            existing.setSummaryType(summaryType);
            existing.setUserId(userId);
        }
        // The message list replaces the stored list entirely rather than appending to it.
        existing.setMessages(messages);
        themeAskHistoryRepository.save(existing);
        LOGGER.debug("[AskHistory] Saved {} ask history for theme '{}', user '{}'", summaryType, themeId, userId);
    }

    public void clearAskHistory(String themeId, String summaryType) {
        String userId = resolveCurrentUserId();
        // Removes only the current user's record; other users' histories for the same theme are
        // kept.
        themeAskHistoryRepository.deleteByThemeIdAndSummaryTypeAndUserId(themeId, summaryType, userId);
        LOGGER.debug("[AskHistory] Cleared {} ask history for theme '{}', user '{}'", summaryType, themeId, userId);
    }
}
