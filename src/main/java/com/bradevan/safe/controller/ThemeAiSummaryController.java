/*
 * Serves the theme AI endpoints under /dashboard-ai/themes: it checks the theme id, passes the
 * work to ThemeAiSummaryServiceImpl, and returns a map with a "success" flag. The service covers
 * summary bundles, stored summary history and comparisons, progress and business follow-up
 * answers, and the saved Ask AI chat messages. Each synchronous handler sends a RuntimeException
 * to handleRuntime, which returns 400 with the exception's message. Any other exception goes to
 * handleAiGenericException, which returns 500 with a fixed message. The background generate
 * endpoint returns a polling id at once and computes the summary on a new thread. It then saves
 * the outcome as a PushResponse under that id in PushResponseRepository, where a client can fetch
 * it later.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.ThemeAiSummaryRequest;
import com.bradevan.safe.dto.ThemeAiSummaryResult;
import com.bradevan.safe.dto.ThemeSummaryHistoryEntry;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.ThemeAskHistory;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.ThemeAiSummaryServiceImpl;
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
@RequestMapping("/dashboard-ai/themes")
public class ThemeAiSummaryController {

    /**
     * Used by both error helpers and by the background generation thread.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeAiSummaryController.class);

    /**
     * Shared by every handler, including the background thread started in generateSummaryAsync.
     */
    @Autowired
    private ThemeAiSummaryServiceImpl themeAiSummaryService;

    /**
     * Used only by generateSummaryAsync to store the background result under its polling id.
     */
    @Autowired
    private PushResponseRepository pushResponseRepository;

    /**
     * Generates theme business value and roll-up summary in the background and stores the result
     * under a polling id.
     *
     * Request:
     * - themeId (required)
     * - timeframe (optional)
     *
     * Response:
     * - polling: id under which the result is stored
     */
    @GetMapping("/{themeId}/ai-summary/generate")
    public ResponseEntity<Map<String, Object>> generateSummaryAsync(@PathVariable("themeId") String themeId,
        @RequestParam(value = "timeframe", required = false) String timeframe) {
        // On success this map carries only the polling id; the summary itself goes into a separate
        // map that is saved later.
        Map<String, Object> response = new HashMap<>();
        // Blank ids such as "   " fail trim().isEmpty(), so they get a 400 here and no thread is
        // started.
        if (themeId == null || themeId.trim().isEmpty()) {
            response.put("success", false);
            response.put("error", "themeId is required");
            return ResponseEntity.badRequest().body(response);
        }

        // ObjectId.get() creates a new BSON ObjectId, and its hex string form is the key the
        // client must keep to look up the stored PushResponse.
        String polling = String.valueOf(ObjectId.get());
        response.put("polling", polling);
        final String finalThemeId = themeId;
        final String finalTimeframe = timeframe;
        // The HTTP response does not wait for this thread, so failures inside it never reach the
        // caller directly and show up only in the saved result.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, Object> result = new HashMap<>();
                // If the service returns null, getSummary() throws a NullPointerException after
                // "success" was set to true; the catch then puts false under the same key, so the
                // stored result reports failure.
                try {
                    ThemeAiSummaryResult summaryResult = themeAiSummaryService.getSummaryBundle(finalThemeId,
                        finalTimeframe);
                    result.put("success", true);
                    result.put("summary", summaryResult.getSummary());
                    result.put("rollup", summaryResult.getRollup());
                }
                catch (Exception e) {
                    // The full trace goes to the log, while the stored result holds only
                    // e.getMessage(), which can be null.
                    LOGGER.error("Error in theme AI summary generation: {}", StringUtils.getTraceString(e));
                    result.put("success", false);
                    result.put("error", e.getMessage());
                }
                // The save comes after the try/catch, so one record is written for either outcome;
                // if the save itself throws, the thread ends and nothing is stored under the
                // polling id.
                pushResponseRepository.save(
                    new PushResponse(polling, result, true));
            }
        })
        .start();

        // Returns 200 with {"polling": id} before the summary exists.
        return ResponseEntity.ok(response);
    }

    /**
     * Generates theme business value and roll-up summary.
     *
     * Request:
     * - themeId (required)
     * - timeframe (optional)
     *
     * Response:
     * - success: boolean
     * - summary
     * - rollup
     */
    @PostMapping("/{themeId}/ai-summary")
    public ResponseEntity<Map<String, Object>> generateSummary(@PathVariable("themeId") String themeId,
        @RequestBody(required = false) ThemeAiSummaryRequest request) {
        // Unlike the async endpoint, validation and the service call sit inside one try, so
        // service exceptions are mapped to 400 or 500.
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // The body is optional; a missing body gives a null timeframe, the same as leaving the
            // query parameter out in the GET variant.
            String timeframe = request != null ? request.getTimeframe() : null;
            // Blocks the request until the bundle is built.
            ThemeAiSummaryResult result = themeAiSummaryService.getSummaryBundle(themeId, timeframe);
            response.put("success", true);
            response.put("summary", result.getSummary());
            response.put("rollup", result.getRollup());
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            // RuntimeException is caught before the general Exception clause, so it yields 400
            // with its own message; all other exceptions yield 500 with the fixed text.
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]",
                "Failed to generate theme business value summary. Please try again.");
        }
    }

    /**
     * Fetches the AI summary for a theme.
     */
    @GetMapping("/{themeId}/ai-summary")
    public ResponseEntity<Map<String, Object>> getSummary(@PathVariable("themeId") String themeId,
        @RequestParam(value = "timeframe", required = false) String timeframe) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Same service call as generateSummary; the two handlers differ only in whether
            // timeframe comes from the body or the query string.
            ThemeAiSummaryResult result = themeAiSummaryService.getSummaryBundle(themeId, timeframe);
            response.put("success", true);
            response.put("summary", result.getSummary());
            response.put("rollup", result.getRollup());
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]",
                "Failed to fetch theme business value summary. Please try again.");
        }
    }

    /**
     * The "type" parameter defaults to "business" when absent.
     */
    @GetMapping("/{themeId}/ai-summary/latest")
    public ResponseEntity<Map<String, Object>> getLatestSummary(@PathVariable("themeId") String themeId,
        @RequestParam(value = "type", defaultValue = "business") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            ThemeSummaryHistoryEntry latest = themeAiSummaryService.getLatestSummary(themeId, summaryType);
            response.put("success", true);
            // A missing summary still answers 200, with "found" false and no history fields,
            // whereas getSummaryById answers 404.
            response.put("found", latest != null);
            if (latest != null) {
                // History fields are merged flat into the top-level response next to "success" and
                // "found".
                putHistoryIntoResponse(response, latest);
            }
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]",
                "Failed to fetch latest summary. Please try again.");
        }
    }

    /**
     * "type" has no default here; missing or blank means all types.
     */
    @GetMapping("/{themeId}/ai-summary/history")
    public ResponseEntity<Map<String, Object>> getSummaryHistory(@PathVariable("themeId") String themeId,
        @RequestParam(value = "type", required = false) String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            List<ThemeSummaryHistoryEntry> items;
            // A type of "   " counts as blank and falls through to the unfiltered history.
            if (summaryType != null && !summaryType.trim().isEmpty()) {
                items = themeAiSummaryService.getSummaryHistoryByType(themeId, summaryType);
            }
            else {
                items = themeAiSummaryService.getSummaryHistory(themeId);
            }

            List<Map<String, Object>> historyList = new ArrayList<>();
            // A null list from the service gives an empty "history" array rather than an error.
            if (items != null) {
                for (ThemeSummaryHistoryEntry item : items) {
                    // List entries leave out summaryData and rollupData, so the full content is
                    // only returned by getLatestSummary and getSummaryById through
                    // putHistoryIntoResponse.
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
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]",
                "Failed to fetch summary history. Please try again.");
        }
    }

    @GetMapping("/{themeId}/ai-summary/history/{historyId}")
    public ResponseEntity<Map<String, Object>> getSummaryById(@PathVariable("themeId") String themeId,
        @PathVariable("historyId") String historyId) {
        Map<String, Object> response = new HashMap<>();
        try {
            // Both ids must be non-blank; either one empty gives the same combined 400 message.
            if (themeId == null || themeId.trim().isEmpty() || historyId == null || historyId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId and historyId are required");
                return ResponseEntity.badRequest().body(response);
            }

            ThemeSummaryHistoryEntry item = themeAiSummaryService.getSummaryById(themeId, historyId);
            // A null result becomes a 404 with success false.
            if (item == null) {
                response.put("success", false);
                response.put("error", "Summary not found.");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
            }

            response.put("success", true);
            response.put("found", true);
            putHistoryIntoResponse(response, item);
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]",
                "Failed to fetch summary by id. Please try again.");
        }
    }

    @PostMapping("/{themeId}/ai-summary/compare")
    public ResponseEntity<Map<String, Object>> compareSummaries(@PathVariable("themeId") String themeId,
        @RequestBody Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // The cast is unchecked, so a "summaryIds" value that is not a List throws
            // ClassCastException, a RuntimeException that handleRuntime turns into a 400; element
            // types are not checked.
            @SuppressWarnings("unchecked")
            List<String> summaryIds = body != null ? (List<String>) body.get("summaryIds") : null;
            // At least two ids are required, so ["a"] or an empty list is rejected with 400 before
            // the service is called.
            if (summaryIds == null || summaryIds.size() < 2) {
                response.put("success", false);
                response.put("error", "Select at least 2 summaries to compare.");
                return ResponseEntity.badRequest().body(response);
            }

            // Only the id list is passed; themeId is validated above but not handed to the
            // comparison.
            String comparison = themeAiSummaryService.compareSummaries(summaryIds);
            response.put("success", true);
            response.put("comparison", comparison);
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to compare summaries.");
        }
    }

    @PostMapping("/{themeId}/ai-summary/comparison")
    public ResponseEntity<Map<String, Object>> saveComparison(@PathVariable("themeId") String themeId,
        @RequestBody Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // A non-string "comparisonText" throws ClassCastException here, which handleRuntime
            // answers with 400.
            String comparisonText = body != null ? (String) body.get("comparisonText") : null;
            // "comparedSummaryIds" is optional and is passed on as null when absent.
            @SuppressWarnings("unchecked")
            List<String> comparedIds = body != null ? (List<String>) body.get("comparedSummaryIds") : null;

            // Only the text is required; a comparison with no compared ids can still be saved.
            if (comparisonText == null || comparisonText.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "No comparison text to save.");
                return ResponseEntity.badRequest().body(response);
            }

            ThemeSummaryHistoryEntry saved = themeAiSummaryService.saveComparison(themeId, comparisonText,
                comparedIds);
            response.put("success", true);
            // If the service returns null the response still reports success, with a null "id".
            response.put("id", saved != null ? saved.getId() : null);
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to save comparison.");
        }
    }

    /**
     * Generates a progress summary for a theme.
     */
    @PostMapping("/{themeId}/progress-summary")
    public ResponseEntity<Map<String, Object>> generateProgressSummary(@PathVariable("themeId") String themeId,
        @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // A missing body is replaced by an empty map, so the service never receives null.
            Map<String, Object> result = themeAiSummaryService.generateProgressSummary(themeId,
                body != null ? body : new HashMap<>());
            response.put("success", true);
            // Only "summary" and "tokens" are copied from the service result; other keys are
            // dropped, and a missing key becomes null in the response.
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to generate theme progress summary.");
        }
    }

    /**
     * Generates a follow-up progress answer.
     */
    @PostMapping("/{themeId}/progress-followup")
    public ResponseEntity<Map<String, Object>> generateProgressFollowUp(@PathVariable("themeId") String themeId,
        @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Same body defaulting and key copying as generateProgressSummary, but routed to the
            // progress follow-up service method.
            Map<String, Object> result = themeAiSummaryService.generateProgressFollowUp(themeId,
                body != null ? body : new HashMap<>());
            response.put("success", true);
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to generate follow-up response.");
        }
    }

    /**
     * Generates a follow-up business summary answer.
     */
    @PostMapping("/{themeId}/business-followup")
    public ResponseEntity<Map<String, Object>> generateBusinessFollowUp(@PathVariable("themeId") String themeId,
        @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // Same pattern again, routed to the business follow-up service method.
            Map<String, Object> result = themeAiSummaryService.generateBusinessFollowUp(themeId,
                body != null ? body : new HashMap<>());
            response.put("success", true);
            response.put("summary", result.get("summary"));
            response.put("tokens", result.get("tokens"));
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to generate business follow-up response.");
        }
    }

    /**
     * Fetches persisted "Ask AI" chat messages for a theme (by summary type).
     */
    @GetMapping("/{themeId}/ask-history")
    public ResponseEntity<Map<String, Object>> getAskHistory(@PathVariable("themeId") String themeId,
        @RequestParam(value = "type", defaultValue = "progress") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            ThemeAskHistory askHistory = themeAiSummaryService.getAskHistory(themeId, summaryType);
            response.put("success", true);
            // A missing record or a null message list both produce an empty "messages" array, so a
            // successful response always carries the key.
            if (askHistory != null && askHistory.getMessages() != null) {
                response.put("messages", askHistory.getMessages());
            }
            else {
                response.put("messages", new ArrayList<Map<String, String>>());
            }
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to fetch ask history.");
        }
    }

    /**
     * Saves persisted "Ask AI" chat messages for a theme (by summary type).
     */
    @PutMapping("/{themeId}/ask-history")
    public ResponseEntity<Map<String, Object>> saveAskHistory(@PathVariable("themeId") String themeId,
        @RequestBody Map<String, Object> body) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // toString() accepts any JSON type, so a number 5 becomes the type "5"; a missing or
            // null type falls back to "progress".
            String summaryType = body != null && body.get("type") != null ? body.get("type").toString() : "progress";
            // If "messages" is absent or not a List, an empty list is saved in its place; list
            // elements are not checked to be string maps.
            @SuppressWarnings("unchecked")
            List<Map<String, String>> messages = body != null && body.get("messages") instanceof List
                ? (List<Map<String, String>>) body.get("messages")
                : new ArrayList<Map<String, String>>();

            // Whatever was stored before for this theme and type is handed to the service together
            // with the new list; the controller does not merge them.
            themeAiSummaryService.saveAskHistory(themeId, summaryType, messages);
            response.put("success", true);
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to save ask history.");
        }
    }

    /**
     * Clears persisted "Ask AI" chat messages for a theme (by summary type).
     */
    @DeleteMapping("/{themeId}/ask-history")
    public ResponseEntity<Map<String, Object>> clearAskHistory(@PathVariable("themeId") String themeId,
        @RequestParam(value = "type", defaultValue = "progress") String summaryType) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (themeId == null || themeId.trim().isEmpty()) {
                response.put("success", false);
                response.put("error", "themeId is required");
                return ResponseEntity.badRequest().body(response);
            }

            // The type comes from the query string here, not the body as in saveAskHistory.
            themeAiSummaryService.clearAskHistory(themeId, summaryType);
            response.put("success", true);
            return ResponseEntity.ok(response);
        }
        catch (RuntimeException e) {
            return handleRuntime(response, e, "[ThemeAI]");
        }
        catch (Exception e) {
            return handleAiGenericException(response, e, "[ThemeAI]", "Failed to clear ask history.");
        }
    }

    /**
     * Copies the full entry into the top-level response, including summaryData and rollupData,
     * which the history list leaves out; a null item adds nothing.
     */
    private void putHistoryIntoResponse(Map<String, Object> response, ThemeSummaryHistoryEntry item) {
        if (item == null) {
            return;
        }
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

    private ResponseEntity<Map<String, Object>> handleRuntime(Map<String, Object> response,
        RuntimeException e, String prefix) {
        // Logs the trace with StringUtils, then returns the exception's own message to the client,
        // which may be null.
        LOGGER.error("{} {}", prefix, StringUtils.getTraceString(e));
        response.put("success", false);
        response.put("error", e.getMessage());
        // RuntimeExceptions, including ClassCastException from a bad request body, are reported as
        // 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }

    private ResponseEntity<Map<String, Object>> handleAiGenericException(Map<String, Object> response,
        Exception e, String logPrefix, String userMessage) {
        // With one placeholder and the exception as the final argument, SLF4J logs e as a
        // throwable with its stack trace.
        LOGGER.error("{} Error", logPrefix, e);
        response.put("success", false);
        // The client gets only the fixed userMessage, never the exception text, together with a
        // 500.
        response.put("error", userMessage);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }
}
