package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.RisksDataDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    /**
     * A single mapper is shared by all calls on this singleton service. Jackson mappers can be
     * used concurrently once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private AITokensService aiTokensService;

    @Autowired
    private BedrockLLMService bedrockLLMService;

    /** JSON/data failure while parsing a model response (distinct from transport errors). */
    private static final class AiReportJsonParseException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        AiReportJsonParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Parses the End of Increment report response and, when JSON parsing fails, re-invokes Bedrock
     * with the same report prompt, up to 3 attempts in total.
     * Transport failures from Bedrock are not retried here.
     */
    private String ensureEndOfPiAiResponseParsableWithRetries(
            String aiResponse,
            String endOfPiReportPrompt,
            String traceId) throws Exception {
        String current = aiResponse;
        final AIAnalyticsReport.ReportType endOfPiType = AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT;
        // Attempt counts Bedrock calls, including the one that produced aiResponse: attempt 1 only
        // parses the response passed in, and attempts 2 and 3 each parse a fresh re-run. So there
        // are at most two extra calls. Only AiReportJsonParseException leads to a re-run; any
        // other exception from parsing or from the call leaves this method at once.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                parseAIResponse(current, endOfPiType);
                if (attempt > 1) {
                    LOGGER.debug(
                            "End of PI: JSON parse succeeded after {} Bedrock call(s) ({} full-report re-run(s) after invalid JSON)",
                            attempt,
                            attempt - 1);
                }
                return current;
            } catch (AiReportJsonParseException e) {
                LOGGER.warn(
                        "End of PI JSON parse failed on Bedrock attempt {}/{}: {}",
                        attempt,
                        3,
                        e.getMessage());
                if (attempt >= 3) {
                    throw e;
                }
                LOGGER.debug(
                        "End of PI: re-invoking Bedrock with the same End of Increment report prompt (attempt {}/{})",
                        attempt + 1,
                        3);
                current = callBedrockLLMWithTracking(endOfPiReportPrompt, traceId, endOfPiType);
                if (current == null || current.trim().isEmpty()) {
                    LOGGER.error("Bedrock returned empty response on End of PI re-run; aborting retries");
                    // Rethrows the last parse failure rather than a new exception, so the caller
                    // sees why the previous response could not be parsed.
                    throw e;
                }
                // Re-run output is trimmed before the next parse; the first response is parsed
                // exactly as passed in.
                current = current.trim();
            }
        }
        // Not reachable, because attempt 3 either returns or rethrows. It exists so that every
        // path of the method ends in a return or a throw.
        throw new IllegalStateException("End of PI JSON retry loop exited without return or throw");
    }

    /**
     * Call Bedrock LLM with prompt
     * 
     * @param prompt The prompt to send to the LLM
     * @param tokenModule The module for token consumption tracking (defaults to PI_PLANNING_REPORT if null)
     */
    private String callBedrockLLM(String prompt, com.bradevan.safe.persistence.entity.AITokenConsumption.Module tokenModule) throws Exception {
        // Every exception inside is logged and turned into null, so callers never see an exception
        // from here. Null means an empty body or a failure. "" means the body parsed but had no
        // usable choices or message content. Otherwise the first choice's content is returned, and
        // that content itself can be null.
        try {
            String bedrockModelId = getBedrockModelId();
            LOGGER.debug("Calling Bedrock LLM with model: {}", bedrockModelId);

            // Prepare request body in OpenAI-compatible format
            Map<String, Object> requestBody = new HashMap<>();
            
            // OpenAI-compatible messages array
            List<Map<String, String>> messages = new ArrayList<>();
            
            // System message
            Map<String, String> systemMessage = new HashMap<>();
            systemMessage.put("role", "system");
            // Replies must be bare JSON with no surrounding text. Risks are to be named by title
            // and objectives and features by ID, so any matching of output back to the data has to
            // follow that split.
            systemMessage.put("content", "You are a SAFe RTE expert analyzing PI planning data. Output JSON only (no markdown, no code blocks, no text outside {}). CRITICAL: Do NOT include any reasoning, explanations, thinking process, or commentary. Start directly with { and end with }. Use exact IDs from data for objectives/features, but for RISKS always use risk TITLES (never IDs). Use exact team names (case-sensitive), and be specific with numbers. No hallucination - factual only.");
            messages.add(systemMessage);
            
            // User message with the prompt
            Map<String, String> userMessage = new HashMap<>();
            userMessage.put("role", "user");
            userMessage.put("content", prompt);
            messages.add(userMessage);
            
            requestBody.put("messages", messages);
            requestBody.put("max_tokens", 18000);
            requestBody.put("temperature", 0.7);
            
            // Format parameters for Bedrock invokeModel API
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            
            // Call Bedrock
            String responseBody = bedrockLLMService.invokeModel(bedrockModelId, jsonBody);
            
            if (responseBody == null || responseBody.isEmpty()) {
                LOGGER.error("Empty response from Bedrock");
                return null;
            }
            
            // Log raw response body length for debugging truncation issues
            LOGGER.debug("Raw Bedrock response body length: {} characters", responseBody.length());
            
            // Parse Bedrock response
            Map<String, Object> responseMap = objectMapper.readValue(responseBody, Map.class);
            
            // Extract content from the first choice of the response
            if (responseMap.containsKey("choices")) {
                List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get("choices");
                if (choices != null && !choices.isEmpty()) {
                    Map<String, Object> choice = choices.get(0);
                    
                    // Check finish_reason to identify truncation
                    Object finishReason = choice.get("finish_reason");
                    if (finishReason != null) {
                        String finishReasonStr = finishReason.toString();
                        // Per the OpenAI-compatible format, finish_reason "length" means the
                        // output stopped at max_tokens. A truncated JSON reply will then fail to
                        // parse downstream.
                        if ("length".equals(finishReasonStr)) {
                            LOGGER.warn("Bedrock response was truncated due to max_tokens limit. finish_reason: {}", finishReasonStr);
                        } else {
                            LOGGER.debug("Bedrock response finish_reason: {}", finishReasonStr);
                        }
                    }
                    
                    // Log token usage for debugging truncation issues
                    if (responseMap.containsKey("usage")) {
                        Map<String, Object> usage = (Map<String, Object>) responseMap.get("usage");
                        if (usage != null) {
                            Object completionTokens = usage.get("completion_tokens");
                            Object promptTokens = usage.get("prompt_tokens");
                            Object totalTokens = usage.get("total_tokens");
                            LOGGER.debug("Bedrock token usage - prompt: {}, completion: {}, total: {}", 
                                promptTokens, completionTokens, totalTokens);
                            
                            // Warn if the response stopped at the max_tokens limit
                            if (completionTokens != null && finishReason != null && "length".equals(finishReason.toString())) {
                                LOGGER.warn("Response hit max_tokens limit. Completion tokens: {}, max_tokens: 16000", completionTokens);
                            }
                            
                            // Track token consumption
                            if (totalTokens instanceof Integer) {
                                int totalTokensInt = (Integer) totalTokens;
                                // A null module is recorded as PI_PLANNING_REPORT.
                                com.bradevan.safe.persistence.entity.AITokenConsumption.Module module = tokenModule != null 
                                    ? tokenModule 
                                    : com.bradevan.safe.persistence.entity.AITokenConsumption.Module.PI_PLANNING_REPORT;
                                aiTokensService.consumeTokens(module, totalTokensInt);
                            }
                        }
                    }
                    
                    Map<String, Object> message = (Map<String, Object>) choice.get("message");
                    if (message != null && message.containsKey("content")) {
                        String content = (String) message.get("content");
                        LOGGER.debug("Extracted content length: {} characters", content != null ? content.length() : 0);
                        
                        // Log the tail of the content when the response was cut off at max_tokens
                        if (content != null && finishReason != null && "length".equals(finishReason.toString())) {
                            LOGGER.warn("Response content is truncated. Content length: {}, Last 200 chars: {}", 
                                content.length(), 
                                content.length() > 200 ? content.substring(Math.max(0, content.length() - 200)) : content);
                        }
                        
                        return content;
                    }
                }
            }
            
            // Reached when choices is missing or empty, or when the first choice has no message
            // content.
            LOGGER.debug("Unexpected response format from Bedrock: {}", responseBody);
            return "";
            
        } catch (Exception e) {
            LOGGER.error("Error calling Bedrock LLM: {}", StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Build PI overview data from stats
     */
    private Map<String, Object> buildPiOverview(PIBoardStatsDTO stats, String companyId, String boardTitle, String dateStr) throws Exception {
        Map<String, Object> overview = new HashMap<>();
        overview.put("companyId", companyId);
        overview.put("piIncrement", boardTitle);
        overview.put("piDates", dateStr);
        overview.put("teamsCount", stats.getTotalTeams());
        overview.put("featuresCount", stats.getTotalFeatures());
        overview.put("storiesCount", stats.getTotalStories());
        overview.put("objectivesCount", stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null 
            ? stats.getObjectivesData().getObjectivesList().size() : 0);
        
        // Calculate unplanned work ratio (from teams health data)
        double unplannedRatio = 0.0;
        if (stats.getTeamsHealthData() != null && !stats.getTeamsHealthData().isEmpty()) {
            double totalUnplanned = 0.0;
            double totalPlanned = 0.0;
            for (com.bradevan.safe.dto.TeamsHealthDataDTO team : stats.getTeamsHealthData()) {
                totalUnplanned += team.getUnplannedOpenPoints();
                totalPlanned += team.getPlannedTotalPoints();
            }
            double total = totalPlanned + totalUnplanned;
            if (total > 0) {
                // This is a percentage of all points. For example, 20 unplanned and 60 planned
                // gives 20 / 80 * 100 = 25.0. A total of 0 leaves 0.0 and avoids dividing by zero.
                unplannedRatio = ((double) totalUnplanned / total) * 100.0;
            }
        }
        // For example, 12.345 becomes Math.round(123.45) / 10.0 = 12.3.
        overview.put("unplannedRatio", Math.round(unplannedRatio * 10.0) / 10.0); // Round to 1 decimal
        
        return overview;
    }

    /**
     * Build objectives overview with detailed data for AI context
     */
    private List<Map<String, Object>> buildObjectivesOverview(PIBoardStatsDTO stats) throws Exception {
        List<Map<String, Object>> objectives = new ArrayList<>();
        
        if (stats.getObjectivesData() != null && stats.getObjectivesData().getObjectivesList() != null) {
            for (com.bradevan.safe.dto.ObjectiveDataDTO obj : stats.getObjectivesData().getObjectivesList()) {
                Map<String, Object> objMap = new HashMap<>();
                
                // Core identifiers - ensure both objectiveId and objectiveKey are set
                String objId = obj.getObjectiveId() != null ? obj.getObjectiveId() : (obj.getObjectiveKey() != null ? obj.getObjectiveKey() : "");
                objMap.put("objectiveId", objId);
                objMap.put("objectiveKey", obj.getObjectiveKey() != null ? obj.getObjectiveKey() : "");
                objMap.put("title", obj.getObjectiveTitle() != null ? obj.getObjectiveTitle() : "");
                
                // Team information
                // Use teams list as primary source, team is for display only
                List<String> teams = obj.getTeams();
                objMap.put("teams", teams);
                objMap.put("team", obj.getTeam() != null ? obj.getTeam() : ""); // For display
                objMap.put("teamCount", teams.size());
                // Cross-team means more than one entry in the list, counted as given; duplicate
                // team names count separately.
                objMap.put("isCrossTeam", teams.size() > 1);
                objMap.put("teamsInvolved", teams); // Explicitly list all teams involved
                
                // Business value
                objMap.put("bvPlanned", (int) obj.getBvPlan());
                objMap.put("bvActual", (int) obj.getBvActual());
                objMap.put("completionPct", obj.getCompletionPct());
                
                // Planning status
                objMap.put("featuresCount", obj.getLinkedFeaturesCount());
                objMap.put("status", determineObjectiveStatusForTemplate(obj));
                objMap.put("statusLabel", generateObjectiveStatusLabel(obj));
                
                // Dependencies (simplified)
                int waitingCount = "at_risk".equals(obj.getDependencyStatus()) ? 1 : 0;
                objMap.put("blockedCount", 0);
                objMap.put("waitingCount", waitingCount);
                objMap.put("isUnlinked", obj.getLinkedFeaturesCount() == 0);
                
                // Dependency indicator (based on dependency status)
                boolean hasDeps = obj.getDependencyStatus() != null && !obj.getDependencyStatus().isEmpty();
                objMap.put("hasDependencies", hasDeps);
                
                // Primary identifier: use objectiveKey if available, otherwise objectiveTitle, otherwise objectiveId
                String displayValue = obj.getObjectiveKey() != null && !obj.getObjectiveKey().isEmpty() 
                    ? obj.getObjectiveKey() 
                    : (obj.getObjectiveTitle() != null && !obj.getObjectiveTitle().isEmpty() 
                        ? obj.getObjectiveTitle() 
                        : objId);
                objMap.put("displayValue", displayValue); // For template generation
                
                objectives.add(objMap);
            }
        }
        
        return objectives;
    }

    /**
     * Determine objective status for template generation
     */
    private String determineObjectiveStatusForTemplate(com.bradevan.safe.dto.ObjectiveDataDTO obj) {
        // Use the status field if available, otherwise default to on_track
        String status = obj.getStatus();
        if (status != null && !status.isEmpty()) {
            return status;
        }
        return "on_track";
    }
    
    /**
     * Generate styled HTML label for objective status
     */
    private String generateObjectiveStatusLabel(com.bradevan.safe.dto.ObjectiveDataDTO obj) {
        // With an empty status this falls back to dependencyStatus, while
        // determineObjectiveStatusForTemplate falls back to "on_track". So an empty status with
        // dependencyStatus "at_risk" yields status "on_track" together with an AT RISK label.
        String status = obj.getStatus();
        if (status == null || status.isEmpty()) {
            status = obj.getDependencyStatus();
        }
        // The match is exact and case-sensitive; "AT_RISK" or "At Risk" shows as ON TRACK.
        if ("at_risk".equals(status)) {
            return "<span style=\"color: #f59e0b; font-weight: 600;\">AT RISK</span>";
        } else {
            // Anything other than at_risk shows as ON TRACK
            return "<span style=\"color: #22c55e; font-weight: 600;\">ON TRACK</span>";
        }
    }

    /**
     * Build dependencies data for AI context
     */
    private Map<String, Object> buildDependenciesData(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> deps = new HashMap<>();
        
        int totalDeps = stats.getTotalDependencies();
        // Open dependencies are reported from the at-risk count.
        int openDeps = stats.getAtRiskDependencies(); // Open = at_risk
        int resolvedDeps = stats.getResolvedDependencies();
        
        // Use totalCount from dependenciesNetworkData if available, otherwise the total dependencies
        int totalCount = totalDeps;
        int bottleneckTeams = 0;
        if (stats.getDependenciesNetworkData() != null) {
            // When network data is present, totalCount and the bottleneck list come from it and
            // can differ from "total". The list is stored as returned and may be null while the
            // count is 0.
            deps.put("totalCount", stats.getDependenciesNetworkData().getTotalCount());
            bottleneckTeams = stats.getDependenciesNetworkData().getBottleneckTeams() != null 
                ? stats.getDependenciesNetworkData().getBottleneckTeams().size() : 0;
            deps.put("bottleneckTeams", bottleneckTeams);
            deps.put("bottleneckTeamsList", stats.getDependenciesNetworkData().getBottleneckTeams());
        } else {
            deps.put("totalCount", totalCount);
            deps.put("bottleneckTeams", 0);
            deps.put("bottleneckTeamsList", new ArrayList<>());
        }
        
        deps.put("total", totalDeps);
        deps.put("open", openDeps);
        deps.put("resolved", resolvedDeps);
        
        return deps;
    }

    /**
     * Build risks data DTO for AI context
     */
    private Map<String, Object> buildRisksDataDTO(PIBoardStatsDTO stats) throws Exception {
        Map<String, Object> risks = new HashMap<>();
        Map<String, List<Map<String, Object>>> bySprint = new HashMap<>();
        Map<String, Map<String, Integer>> bySprintCounts = new HashMap<>();
        
        if (stats.getRisksData() != null) {
            risks.put("total", stats.getRisksData().getTotal());
            risks.put("totalCount", stats.getRisksData().getTotal());
            // Reads the lowercase key "high" from byLevel; a missing key gives 0.
            risks.put("highCount", stats.getRisksData().getByLevel() != null ? stats.getRisksData().getByLevel().getOrDefault("high", 0) : 0);
            risks.put("byRoam", buildRisksByRoam(stats.getRisksData()));
            risks.put("byLevel", stats.getRisksData().getByLevel());
            // The same map instance as byLevel, not a copy.
            risks.put("bySeverity", stats.getRisksData().getByLevel()); // Same as level
            risks.put("byMitigation", stats.getRisksData().getByMitigation() != null ? stats.getRisksData().getByMitigation() : new HashMap<>());
            
            // Extract mitigated count from byMitigation
            int mitigatedCount = 0;
            if (stats.getRisksData().getByMitigation() != null) {
                mitigatedCount = (int)stats.getRisksData().getByMitigation().getOrDefault("mitigated", 0);
            }
            risks.put("mitigatedCount", mitigatedCount);
            risks.put("unmitigatedHigh", buildUnmitigatedHighRisks(stats.getRisksData()));
            
            // All risks (full list with risk ID, title, status) - ensure risks list is always included
            List<Map<String, Object>> risksList = buildAllRisksList(stats.getRisksData());
            risks.put("risksList", risksList);
            risks.put("byTeam", buildRisksByTeam(stats.getRisksData()));
            // Fills bySprint and bySprintCounts in place; the return value is not used.
            buildRisksBySprint(stats.getRisksData(), bySprint, bySprintCounts);
            
            risks.put("bySprint", bySprint);
            risks.put("bySprintCounts", bySprintCounts);
        } else {
            // If risksData is null, still provide empty values for every key
            risks.put("total", 0);
            risks.put("totalCount", 0);
            risks.put("highCount", 0);
            risks.put("byRoam", new HashMap<>());
            risks.put("byLevel", new HashMap<>());
            risks.put("bySeverity", new HashMap<>());
            risks.put("byMitigation", new HashMap<>());
            risks.put("mitigatedCount", 0);
            risks.put("unmitigatedHigh", new ArrayList<>());
            risks.put("risksList", new ArrayList<>());
            risks.put("byTeam", new HashMap<>());
            risks.put("bySprint", new HashMap<>());
            risks.put("bySprintCounts", new HashMap<>());
        }
        
        return risks;
    }

    /**
     * Build risks by ROAM status
     */
    private Map<String, Integer> buildRisksByRoam(RisksDataDTO risksData) throws Exception {
        Map<String, Integer> byRoam = new HashMap<>();
        if (risksData.getRisksList() != null) {
            for (com.bradevan.safe.dto.RiskDataDTO risk : risksData.getRisksList()) {
                // A missing status is counted as "Open", the same default used in risksList and
                // bySprint.
                String status = risk.getStatus() != null ? risk.getStatus() : "Open";
                byRoam.put(status, byRoam.getOrDefault(status, 0) + 1);
            }
        }
        return byRoam;
    }

    /**
     * Build unmitigated high risks list
     */
    private List<Map<String, Object>> buildUnmitigatedHighRisks(RisksDataDTO risksData) throws Exception {
        List<Map<String, Object>> unmitigatedHigh = new ArrayList<>();
        if (risksData.getRisksList() != null) {
            for (com.bradevan.safe.dto.RiskDataDTO risk : risksData.getRisksList()) {
                // The match is exact, so "high" or "HIGH" is excluded. A null level is also
                // excluded here, even though other lists default it to "Low".
                if ("High".equals(risk.getLevel()) && !risk.isHasMitigation()) {
                    Map<String, Object> riskMap = new HashMap<>();
                    riskMap.put("riskId", risk.getRiskId() != null ? risk.getRiskId() : "");
                    riskMap.put("key", risk.getKey() != null ? risk.getKey() : "");
                    riskMap.put("title", risk.getTitle() != null ? risk.getTitle() : "");
                    riskMap.put("area", risk.getArea() != null ? risk.getArea() : "-");
                    riskMap.put("planningImpact", risk.getPlanningImpact() != null ? risk.getPlanningImpact() : "-");
                    riskMap.put("teams", risk.getAffectedTeams() != null ? risk.getAffectedTeams() : new ArrayList<>());
                    riskMap.put("sprints", risk.getAffectedSprints() != null ? risk.getAffectedSprints() : new ArrayList<>());
                    unmitigatedHigh.add(riskMap);
                }
            }
        }
        return unmitigatedHigh;
    }

    /**
     * Build full risks list with all details
     */
    private List<Map<String, Object>> buildAllRisksList(RisksDataDTO risksData) throws Exception {
        List<Map<String, Object>> allRisks = new ArrayList<>();
        if (risksData.getRisksList() != null) {
            for (com.bradevan.safe.dto.RiskDataDTO risk : risksData.getRisksList()) {
                Map<String, Object> riskMap = new HashMap<>();
                riskMap.put("riskId", risk.getRiskId() != null ? risk.getRiskId() : "");
                riskMap.put("key", risk.getKey() != null ? risk.getKey() : "");
                riskMap.put("title", risk.getTitle() != null ? risk.getTitle() : "");
                String level = risk.getLevel() != null ? risk.getLevel() : "Low";
                riskMap.put("level", level);
                riskMap.put("status", risk.getStatus() != null ? risk.getStatus() : "Open");
                riskMap.put("hasMitigation", risk.isHasMitigation());
                riskMap.put("area", risk.getArea() != null ? risk.getArea() : "-");
                riskMap.put("planningImpact", risk.getPlanningImpact() != null ? risk.getPlanningImpact() : "-");
                riskMap.put("affectedTeams", risk.getAffectedTeams() != null ? risk.getAffectedTeams() : new ArrayList<>());
                riskMap.put("sprints", risk.getAffectedSprints() != null ? risk.getAffectedSprints() : new ArrayList<>());
                allRisks.add(riskMap);
            }
        }
        return allRisks;
    }

    /**
     * Build risks by team
     */
    private Map<String, Integer> buildRisksByTeam(RisksDataDTO risksData) throws Exception {
        Map<String, Integer> byTeam = new HashMap<>();
        if (risksData.getRisksList() != null) {
            for (com.bradevan.safe.dto.RiskDataDTO risk : risksData.getRisksList()) {
                if (risk.getAffectedTeams() != null) {
                    for (String team : risk.getAffectedTeams()) {
                        // Counts each occurrence, so a risk that lists the same team twice adds 2
                        // for that team.
                        byTeam.put(team, byTeam.getOrDefault(team, 0) + 1);
                    }
                }
            }
        }
        return byTeam;
    }

    /**
     * Build risks by sprint
     */
    private Map<String, List<Map<String, Object>>> buildRisksBySprint(RisksDataDTO risksData, Map<String, List<Map<String, Object>>> bySprint, Map<String, Map<String, Integer>> bySprintCount) throws Exception {
        if (risksData.getRisksList() != null) {
            for (com.bradevan.safe.dto.RiskDataDTO risk : risksData.getRisksList()) {
                String svr = risk.getLevel() != null ? risk.getLevel() : "Low";
                Map<String, Object> riskMap = new HashMap<>();
                riskMap.put("riskId", risk.getRiskId() != null ? risk.getRiskId() : "");
                riskMap.put("key", risk.getKey() != null ? risk.getKey() : "");
                riskMap.put("title", risk.getTitle() != null ? risk.getTitle() : "");
                riskMap.put("severity", svr);
                riskMap.put("status", risk.getStatus() != null ? risk.getStatus() : "Open");
                riskMap.put("hasMitigation", risk.isHasMitigation());
                riskMap.put("teams", risk.getAffectedTeams() != null ? risk.getAffectedTeams() : new ArrayList<>());
                
                // Risks whose sprint list fails PropertyValidator.isValid are left out of both
                // sprint maps but still appear in risksList.
                if (PropertyValidator.isValid(risk.getAffectedSprints())) {
                    for (String sprint : risk.getAffectedSprints()) {
                        // The same riskMap instance is shared by every sprint the risk affects.
                        bySprint.computeIfAbsent(sprint, k -> new ArrayList<>()).add(riskMap);
                        // A sprint's counts always start with High, Medium and Low set to 0, so
                        // those keys are present even when no risk has them.
                        bySprintCount.computeIfAbsent(sprint, k -> new HashMap<String, Integer>(){{
                            put("High", 0);
                            put("Medium", 0);
                            put("Low", 0);
                        }});
                        // Any other level is added the first time it is seen. For example, one
                        // "Critical" risk in "S1" gives {High:0, Medium:0, Low:0, Critical:1}.
                        if(bySprintCount.get(sprint).get(svr) == null){
                            bySprintCount.get(sprint).put(svr, 0);
                        }
                        // For example, two High risks in "Sprint 2" leave High at 2. A risk that
                        // lists the same sprint twice is counted twice.
                        bySprintCount.get(sprint).put(svr, bySprintCount.get(sprint).get(svr) + 1);
                    }
                }
            }
        }

        return bySprint;
    }

}
