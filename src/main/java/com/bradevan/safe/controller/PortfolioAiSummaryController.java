/*
 * Exposes REST endpoints under /dashboard-ai/portfolios that generate, read, compare and store AI
 * portfolio summaries and follow-up Q&A. All real work is delegated to the summary service, and
 * each reply is a map carrying a "success" flag. Every endpoint first rejects a blank portfolioId
 * with 400. One generate endpoint runs the service call on a new thread and returns only a polling
 * key; that thread later saves the outcome as a PushResponse under the same key. The other
 * endpoints answer synchronously and map a RuntimeException to 400 with its message and any other
 * exception to 500 with a fixed message.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.PortfolioAiSummaryRequest;
import com.bradevan.safe.dto.PortfolioAiSummaryResult;
import com.bradevan.safe.persistence.entity.PortfolioAskHistory;
import com.bradevan.safe.persistence.entity.PortfolioSummaryHistory;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.PortfolioSummaryHistoryRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.PortfolioAiSummaryServiceImpl;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dashboard-ai/portfolios")
public class PortfolioAiSummaryController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortfolioAiSummaryController.class);

    /**
     * Handles generation, history reads and writes, comparison and ask history; the controller
     * only validates input and reshapes results.
     */
    @Autowired
    private PortfolioAiSummaryServiceImpl portfolioAiSummaryService;

    /**
     * Used only by getSummaryById, to load the full record once the ownership check has passed.
     */
    @Autowired
    private PortfolioSummaryHistoryRepository portfolioSummaryHistoryRepository;

    /**
     * Used only by the background thread of generateSummaryAsync, to store its outcome under the
     * polling key.
     */
    @Autowired
    private PushResponseRepository pushResponseRepository;

    /**
     * Starts generation in the background and replies at once. There is no try/catch here because
     * the service call runs on the worker thread, so once portfolioId is non-blank this request
     * returns 200 with the polling key whatever the generation later does.
     */
    @GetMapping("/{portfolioId}/ai-summary/generate")
    public ResponseEntity<Map<String, Object>> generateSummaryAsync(
        @PathVariable("portfolioId") String portfolioId,
        @RequestParam(value = "timeframe", required = false) String timeframe) {

        Map<String, Object> response = new HashMap<>();

        // trim() makes whitespace-only ids such as "   " count as missing, so they get the same
        // 400 as an absent id.
        if (portfolioId == null || portfolioId.trim().isEmpty()) {
            response.put("success", false);
            response.put("error", "portfolioId is required");
            return ResponseEntity.badRequest().body(response);
        }
        // ObjectId.get() makes a new unique id, and String.valueOf gives its 24-character hex
        // form; this string is both the reply to the caller and the key the background result is
        // saved under.
        String polling = String.valueOf(ObjectId.get());

        // The immediate reply holds only the polling key, with no success flag, summary or error.
        response.put("polling", polling);

        // Fire off async processing
        final String finalPortfolioId = portfolioId;
        final String finalTimeframe = timeframe;

        // A fresh thread is created per request; it keeps running after the HTTP reply is sent, so
        // its outcome is never seen through this response.
        Thread summaryThread =new Thread(new Runnable() {
            @Override
            public void run() {
                // Built with the same shape the synchronous endpoints return: success plus summary
                // and rollup, or success=false plus error.
                Map<String, Object> result = new HashMap<>();
                try {
                    PortfolioAiSummaryResult summaryResult =
                        portfolioAiSummaryService.getSummaryBundle(finalPortfolioId, finalTimeframe);
                    result.put("success", true);
                    result.put("summary", summaryResult.getSummary());
                    result.put("rollup", summaryResult.getRollup());
                } catch (Exception e) {
                    LOGGER.error("Error in portfolio AI summary generation: {}", StringUtils.getTraceString(e));
                    result.put("success", false);
                    result.put("error", e.getMessage());
                }

                // Save result to database
                pushResponseRepository.save(new PushResponse(polling, result, true));
            }
        });

        // start() runs the Runnable on the new thread; calling run() instead would block this
        // request until generation finished.
        summaryThread.start();

        return ResponseEntity.ok(response);
    }

    /**
     * Synchronous generation. The body is optional, so a request without one reaches the service
     * with a null timeframe.
     */
    @PostMapping("/{portfolioId}/ai-summary")
    public ResponseEntity<Map<String, Object>> generateSummary(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody(required = false) PortfolioAiSummaryRequest request) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            LOGGER.debug("POST ai-summary for portfolioId={}", portfolioId);
            // A missing body or missing timeframe is passed through as null; any default is left
            // to the service.
            String timeframe = (request != null) ? request.getTimeframe() : null;
            PortfolioAiSummaryResult summaryResult = portfolioAiSummaryService.getSummaryBundle(portfolioId, timeframe);

            response.put("success", true);
            response.put("summary", summaryResult.getSummary());
            response.put("rollup", summaryResult.getRollup());
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            // Any other exception gives 500 with a fixed text, so the exception's message is not
            // returned to the caller.
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to generate business value summary. Please try again.");
        }
    }

    /**
     * Same result as the POST form, but the timeframe comes from the query string instead of a
     * body.
     */
    @GetMapping("/{portfolioId}/ai-summary")
    public ResponseEntity<Map<String, Object>> getSummary(
            @PathVariable("portfolioId") String portfolioId,
            @RequestParam(value = "timeframe", required = false) String timeframe) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            LOGGER.debug("GET ai-summary for portfolioId={}", portfolioId);
            PortfolioAiSummaryResult summaryResult = portfolioAiSummaryService.getSummaryBundle(portfolioId, timeframe);

            response.put("success", true);
            response.put("summary", summaryResult.getSummary());
            response.put("rollup", summaryResult.getRollup());
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to fetch business value summary. Please try again.");
        }
    }

    /**
     * Get the latest summary of the given type (business by default) for a portfolio.
     * Responds with found=false if none has been generated yet.
     */
    @GetMapping("/{portfolioId}/ai-summary/latest")
    public ResponseEntity<Map<String, Object>> getLatestSummary(
            @PathVariable("portfolioId") String portfolioId,
            @RequestParam(value = "type", defaultValue = "business") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // When no type parameter is given, Spring supplies "business" through defaultValue.
            PortfolioSummaryHistory latest = portfolioAiSummaryService.getLatestSummary(portfolioId, summaryType);
            // Having nothing yet is not an error here: the reply is 200 with found=false, unlike
            // getSummaryById, which answers 404 when it finds nothing.
            if (latest == null) {
                response.put("success", true);
                response.put("found", false);
                return ResponseEntity.ok(response);
            }

            response.put("success", true);
            response.put("found", true);
            // The record's fields are written flat into the same map, next to success and found.
            putHistoryItemIntoResponse(response, latest);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to fetch latest summary.");
        }
    }

    /**
     * Get summary generation history for a portfolio.
     * If 'type' param is provided, filters by that type.
     */
    @GetMapping("/{portfolioId}/ai-summary/history")
    public ResponseEntity<Map<String, Object>> getSummaryHistory(
            @PathVariable("portfolioId") String portfolioId,
            @RequestParam(value = "type", required = false) String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            LOGGER.info("[SummaryHistory] GET history request — portfolioId='{}', type='{}'", portfolioId, summaryType);
            List<PortfolioSummaryHistory> items;
            // A blank type is treated like an absent one and returns the unfiltered history.
            if (summaryType != null && !summaryType.trim().isEmpty()) {
                items = portfolioAiSummaryService.getSummaryHistoryByType(portfolioId, summaryType);
            } else {
                items = portfolioAiSummaryService.getSummaryHistory(portfolioId);
            }
            // A null list from the service is logged as 0 items and later yields an empty
            // "history" array.
            LOGGER.info("[SummaryHistory] Found {} history items for portfolioId='{}'", (items != null ? items.size() : 0), portfolioId);

            List<Map<String, Object>> historyList = new ArrayList<>();
            if (items != null) {
                for (PortfolioSummaryHistory item : items) {
                    // Each list entry leaves out summaryData and rollupData, which only the
                    // single-item endpoints return through putHistoryItemIntoResponse.
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("id", item.getId());
                    entry.put("summaryType", item.getSummaryType());
                    entry.put("generatedAt", item.getGeneratedAt());
                    entry.put("quarterLabel", item.getQuarterLabel());
                    entry.put("healthLabel", item.getHealthLabel());
                    entry.put("pacingLabel", item.getPacingLabel());
                    entry.put("completionPercent", item.getCompletionPercent());
                    entry.put("tokensUsed", item.getTokensUsed());
                    entry.put("userPrompt", item.getUserPrompt());
                    historyList.add(entry);
                }
            }

            response.put("success", true);
            response.put("history", historyList);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to fetch summary history.");
        }
    }

    /**
     * Get a specific summary history item by its ID.
     */
    @GetMapping("/{portfolioId}/ai-summary/history/{historyId}")
    public ResponseEntity<Map<String, Object>> getSummaryById(
            @PathVariable("portfolioId") String portfolioId,
            @PathVariable("historyId") String historyId) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()
                    || historyId == null || historyId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId and historyId are required");
                return ResponseEntity.badRequest().body(response);
            }

            PortfolioSummaryHistory item = null;
            // Ownership check: historyId is accepted only if it matches the id of a record in this
            // portfolio's history. For example, an id belonging to another portfolio never
            // matches, item stays null and the reply is 404.
            List<PortfolioSummaryHistory> portfolioItems = portfolioAiSummaryService.getSummaryHistory(portfolioId);
            if (portfolioItems != null) {
                for (PortfolioSummaryHistory candidate : portfolioItems) {
                    // Ids are compared in their String.valueOf form, so the check works whatever
                    // type getId returns.
                    if (candidate != null && historyId.equals(String.valueOf(candidate.getId()))) {
                        // The full record is loaded by id only after a match; break stops the scan
                        // at the first match.
                        item = portfolioSummaryHistoryRepository.findOne(historyId);
                        break;
                    }
                }
            }
            // Covers both an id outside this portfolio and a matched id the repository no longer
            // returns; both get the same 404.
            if (item == null) {
                response.put("success", false);
                response.put("error", "Summary not found.");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
            }

            response.put("success", true);
            response.put("found", true);
            putHistoryItemIntoResponse(response, item);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to fetch summary.");
        }
    }

    /**
     * Compare two or more selected summaries.
     * Request body: { "summaryIds": ["id1", "id2", ...] }
     */
    @PostMapping("/{portfolioId}/ai-summary/compare")
    public ResponseEntity<Map<String, Object>> compareSummaries(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // The cast is unchecked: a "summaryIds" value that is not a List fails at runtime with
            // ClassCastException, which the RuntimeException catch turns into 400, and list
            // elements are never checked to be Strings.
            @SuppressWarnings("unchecked")
            List<String> summaryIds = request != null
                    ? (List<String>) request.get("summaryIds") : null;

            // A missing list or one with fewer than two entries gives 400; for example ["a"] is
            // rejected before any lookup.
            if (summaryIds == null || summaryIds.size() < 2) {
                response.put("success", false);
                response.put("error", "Select at least 2 summaries to compare.");
                return ResponseEntity.badRequest().body(response);
            }

            List<PortfolioSummaryHistory> portfolioItems = portfolioAiSummaryService.getSummaryHistory(portfolioId);
            // Collects the string ids of this portfolio's history, skipping null entries, so
            // requested ids can be checked for membership.
            List<String> portfolioItemIds = new ArrayList<>();
            if (portfolioItems != null) {
                for (PortfolioSummaryHistory candidate : portfolioItems) {
                    if (candidate != null) {
                        portfolioItemIds.add(String.valueOf(candidate.getId()));
                    }
                }
            }
            // Every requested id must belong to this portfolio; a single null or foreign id
            // rejects the whole request with 404. Repeats are not rejected, so ["a","a"] passes
            // both the size and the membership checks.
            for (Object summaryId : summaryIds) {
                if (summaryId == null || !portfolioItemIds.contains(String.valueOf(summaryId))) {
                    response.put("success", false);
                    response.put("error", "Summary not found.");
                    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
                }
            }

            // Returns the comparison as text only. Nothing is stored here; saving it is a separate
            // call to saveComparison.
            String comparison = portfolioAiSummaryService.compareSummaries(summaryIds);

            response.put("success", true);
            response.put("comparison", comparison);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to compare summaries.");
        }
    }

    /**
     * Save a comparison analysis to history.
     */
    @PostMapping("/{portfolioId}/ai-summary/comparison")
    public ResponseEntity<Map<String, Object>> saveComparison(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // A non-string "comparisonText" throws ClassCastException, which becomes a 400 through
            // the RuntimeException catch.
            String comparisonText = request != null ? (String) request.get("comparisonText") : null;
            // comparedSummaryIds is optional and passed to the service as-is, possibly null.
            @SuppressWarnings("unchecked")
            List<String> comparedIds = request != null
                    ? (List<String>) request.get("comparedSummaryIds") : null;

            // Only the comparison text is required; a blank text gives 400 before anything is
            // saved.
            if (comparisonText == null || comparisonText.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "No comparison text to save.");
                return ResponseEntity.badRequest().body(response);
            }

            PortfolioSummaryHistory saved = portfolioAiSummaryService.saveComparisonHistory(
                    portfolioId, comparisonText, comparedIds);

            response.put("success", true);
            // Only the new record's id is returned, not its content.
            response.put("id", saved.getId());
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to save comparison.");
        }
    }

    /**
     * Generate a progress summary for a portfolio from the request body.
     */
    @PostMapping("/{portfolioId}/progress-summary")
    public ResponseEntity<Map<String, Object>> generateProgressSummary(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }
            // A missing body is replaced by an empty map, so the service never receives null.
            Map<String, Object> result = portfolioAiSummaryService.generateProgressSummary(
                    portfolioId, body != null ? body : new HashMap<>());

            response.put("success", true);
            // Only the "summary" and "tokens" keys of the service result are copied; other keys
            // are dropped, and a missing key appears as null.
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to generate portfolio progress summary.");
        }
    }

    /**
     * Portfolio progress follow-up Q&A endpoint.
     */
    @PostMapping("/{portfolioId}/progress-followup")
    public ResponseEntity<Map<String, Object>> generateProgressFollowUp(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }
            // Same body handling and reply shape as generateProgressSummary; only the service
            // method differs.
            Map<String, Object> result = portfolioAiSummaryService.generateProgressFollowUp(
                    portfolioId, body != null ? body : new HashMap<>());

            response.put("success", true);
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to generate portfolio follow-up response.");
        }
    }

    /**
     * Business follow-up Q&A endpoint.
     */
    @PostMapping("/{portfolioId}/business-followup")
    public ResponseEntity<Map<String, Object>> generateBusinessFollowUp(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Same handling as the progress follow-up; only the service method differs.
            Map<String, Object> result = portfolioAiSummaryService.generateBusinessFollowUp(
                    portfolioId,
                    body != null ? body : new HashMap<>());

            response.put("success", true);
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to generate business follow-up response.");
        }
    }

    // ======================== ASK AI HISTORY ========================

    /**
     * Get ask history for a portfolio and summary type.
     */
    @GetMapping("/{portfolioId}/ask-history")
    public ResponseEntity<Map<String, Object>> getAskHistory(
            @PathVariable("portfolioId") String portfolioId,
            @RequestParam(value = "type", defaultValue = "progress") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // When no type parameter is given, Spring supplies "progress", matching the default
            // that saveAskHistory and clearAskHistory use.
            PortfolioAskHistory askHistory =
                    portfolioAiSummaryService.getAskHistory(portfolioId, summaryType);

            response.put("success", true);
            // A missing record or null messages gives an empty list, so a successful reply always
            // carries a "messages" array.
            if (askHistory != null && askHistory.getMessages() != null) {
                response.put("messages", askHistory.getMessages());
            } else {
                response.put("messages", new ArrayList<>());
            }
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to fetch ask history.");
        }
    }

    /**
     * Save ask history messages for a portfolio and summary type.
     */
    @PutMapping("/{portfolioId}/ask-history")
    public ResponseEntity<Map<String, Object>> saveAskHistory(
            @PathVariable("portfolioId") String portfolioId,
            @RequestBody Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Reads the type from the body rather than the query string and converts it with
            // toString(), so a numeric 1 becomes "1". A missing type falls back to "progress".
            String summaryType = (body != null && body.get("type") != null)
                    ? body.get("type").toString() : "progress";
            @SuppressWarnings("unchecked")
            List<Map<String, String>> messages = (body != null && body.get("messages") instanceof List)
                    ? (List<Map<String, String>>) body.get("messages") : new ArrayList<>();

            portfolioAiSummaryService.saveAskHistory(portfolioId, summaryType, messages);

            response.put("success", true);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to save ask history.");
        }
    }

    /**
     * Clear ask history for a portfolio and summary type.
     */
    @DeleteMapping("/{portfolioId}/ask-history")
    public ResponseEntity<Map<String, Object>> clearAskHistory(
            @PathVariable("portfolioId") String portfolioId,
            @RequestParam(value = "type", defaultValue = "progress") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (portfolioId == null || portfolioId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "portfolioId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Uses the same "progress" default as the other ask-history endpoints, so a call
            // without a type acts on the progress conversation.
            portfolioAiSummaryService.clearAskHistory(portfolioId, summaryType);

            response.put("success", true);
            return ResponseEntity.ok(response);
        } catch (RuntimeException e) {
            return handleAiRuntimeException(response, e, "[PortfolioAI]");
        } catch (Exception e) {
            return handleAiGenericException(response, e, "[PortfolioAI]", "Failed to clear ask history.");
        }
    }

    // ======================== HELPERS ========================

    private void putHistoryItemIntoResponse(Map<String, Object> response, PortfolioSummaryHistory item) {
        // Writes onto the caller's map, so these keys sit next to success and found. Unlike the
        // history list entries, this includes summaryData and rollupData.
        response.put("id", item.getId());
        response.put("summaryType", item.getSummaryType());
        response.put("summaryData", item.getSummaryData());
        response.put("rollupData", item.getRollupData());
        response.put("generatedAt", item.getGeneratedAt());
        response.put("quarterLabel", item.getQuarterLabel());
        response.put("healthLabel", item.getHealthLabel());
        response.put("pacingLabel", item.getPacingLabel());
        response.put("completionPercent", item.getCompletionPercent());
        response.put("tokensUsed", item.getTokensUsed());
        response.put("userPrompt", item.getUserPrompt());
    }

    /**
     * Gives 400 with the exception's own message; if getMessage() returns null, "error" is null.
     */
    private ResponseEntity<Map<String, Object>> handleAiRuntimeException(
            Map<String, Object> response, RuntimeException e, String logPrefix) {
        LOGGER.error("{} Runtime error: {}", logPrefix, StringUtils.getTraceString(e));
        response.put("success", false);
        response.put("error", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    private ResponseEntity<Map<String, Object>> handleAiGenericException(
            Map<String, Object> response, Exception e, String logPrefix, String userMessage) {
        // The exception is the trailing argument with no placeholder left for it, so SLF4J logs it
        // with its stack trace. The caller receives only userMessage with a 500 status.
        LOGGER.error("{} Error", logPrefix, e);
        response.put("success", false);
        response.put("error", userMessage);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }
}
