package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.PiBoardStats;
import com.bradevan.safe.persistence.repository.PIBoardStatsRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private TemplateEngine templateEngine;
    
    @Autowired
    private PIBoardStatsRepository piBoardStatsRepository;


    /**
     * Returns null when the source item id is not valid or is absent from the lookup map.
     */
    private Item extractSourceItem(ItemJiraDependency itemJiraDependency, Map<String, Item> itemsLookupMap) {
        String sourceItemId = itemJiraDependency.getSourceItemId();

        if (PropertyValidator.isValid(sourceItemId))
            return itemsLookupMap.get(sourceItemId);

        return null;
    }


    /**
     * Unlike the source side, the target falls back to the Jira issue key when there is no target
     * item id. Returns null when neither gives a usable key or the map has no entry for it.
     */
    private Item extractTargetItem(ItemJiraDependency itemJiraDependency, Map<String, Item> itemsLookupMap) {
        String targetItemId = itemJiraDependency.getTargetItemId();

        if (PropertyValidator.isValid(targetItemId))
            return itemsLookupMap.get(targetItemId);

        JiraIssue jiraIssue = itemJiraDependency.getTargetJiraIssue();
        if (PropertyValidator.isValid(jiraIssue)) {
            String key = jiraIssue.getKey();

            if (PropertyValidator.isValid(key))
                return itemsLookupMap.get(key);
        }

        return null;
    }

    /**
     * Defaults to the PI planning report type with no memory summary.
     */
    private void savePIBoardStats(PIBoardStatsDTO stats, Map<String, Object> aiData) {
        savePIBoardStats(stats, aiData, AIAnalyticsReport.ReportType.PI_PLANNING_REPORT, null);
    }
    
    /**
     * Never throws: every failure is logged and the call returns without saving. Board id, session
     * id and report type together identify the cached entry.
     */
    private void savePIBoardStats(PIBoardStatsDTO stats, Map<String, Object> aiData, AIAnalyticsReport.ReportType reportType, String memorySummary) {
        try {
            // The repository is field-injected, so it is null when this class is built outside
            // Spring; the save is then skipped.
            if (piBoardStatsRepository == null) {
                LOGGER.error("PIBoardStatsRepository is null - cannot save PiBoardStats");
                return;
            }
            
            if (stats == null) {
                LOGGER.warn("Cannot save PiBoardStats - stats is null");
                return;
            }
            
            if (stats.getBoardId() == null || stats.getSessionId() == null) {
                LOGGER.warn("Cannot save PiBoardStats - boardId or sessionId is null. BoardId: {}, SessionId: {}", 
                    stats.getBoardId(), stats.getSessionId());
                return;
            }
            
            // A missing report type falls back to PI planning, both for the delete and for the
            // stored entity.
            if (reportType == null) {
                reportType = AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
            }
            
            try {
                // Drops any earlier entry for the same board, session and report type before
                // saving the new one. A failed delete is only logged and the save still goes
                // ahead.
                piBoardStatsRepository.deleteByBoardIdAndSessionIdAndReportType(
                    stats.getBoardId(), stats.getSessionId(), reportType);
                LOGGER.debug("Deleted existing PiBoardStats cache for boardId: {}, sessionId: {}, reportType: {}", 
                    stats.getBoardId(), stats.getSessionId(), reportType);
            } catch (Exception e) {
                LOGGER.warn("Could not delete existing PiBoardStats: {}", e.getMessage());
            }
            
            PiBoardStats piBoardStats = new PiBoardStats();
            piBoardStats.setReportType(reportType);
            piBoardStats.setBoardId(stats.getBoardId());
            piBoardStats.setSessionId(stats.getSessionId());

            String statsKey = storeData(stats);
            piBoardStats.setStatsKey(statsKey);
            
            Map<String, Object> aiInsights = extractUsedAIInsights(aiData);
            // extractUsedAIInsights returns an empty map, never null, for null or empty aiData, so
            // in that case neither insights field is set.
            if (aiInsights != null && !aiInsights.isEmpty()) {
                String aiInsightsKey = storeAiInsightsData(aiInsights);
                // When storing insights by key fails, the map is kept inline on the entity
                // instead, so exactly one of the two fields holds the insights.
                if (aiInsightsKey != null) {
                    piBoardStats.setAiInsightsKey(aiInsightsKey);
                    piBoardStats.setAiInsights(null);
                } else {
                    piBoardStats.setAiInsights(aiInsights);
                }
            }
            
            // Set memory summary if provided
            if (memorySummary != null && !memorySummary.isEmpty()) {
                piBoardStats.setMemorySummary(memorySummary);
            }
            
            PiBoardStats saved = piBoardStatsRepository.save(piBoardStats);
            LOGGER.debug("Successfully saved PiBoardStats to MongoDB. ID: {}, BoardId: {}, SessionId: {}, AI insights fields: {}, memorySummary: {}", 
                saved.getId(), stats.getBoardId(), stats.getSessionId(), 
                aiInsights != null ? aiInsights.keySet() : "null",
                memorySummary != null ? memorySummary.length() + " chars" : "null");
        } catch (Exception e) {
            LOGGER.error("Error saving PiBoardStats to MongoDB. BoardId: {}, SessionId: {}, Error: {}", 
                stats != null ? stats.getBoardId() : "null", 
                stats != null ? stats.getSessionId() : "null",
                StringUtils.getTraceString(e));
        }
    }
    
    /**
     * Extract used AI insights from aiData Map and return as a Map.
     * Copies a fixed set of known fields when present.
     */
    private Map<String, Object> extractUsedAIInsights(Map<String, Object> aiData) {
        // Only the keys listed below are copied; any other key in aiData is dropped. A listed key
        // that is present with a null value is still copied as null, except
        // executive_summary_brief, which is skipped when null.
        Map<String, Object> insights = new HashMap<>();
        
        if (aiData == null || aiData.isEmpty()) {
            LOGGER.debug("extractUsedAIInsights: aiData is null or empty");
            return insights;
        }
        
        LOGGER.debug("extractUsedAIInsights: Processing {} fields from aiData", aiData.size());
        
        // Core structured insights
        if (aiData.containsKey("portfolio_summary")) {
            insights.put("portfolio_summary", aiData.get("portfolio_summary"));
        }
        if (aiData.containsKey("portfolio_summary_by_context")) {
            insights.put("portfolio_summary_by_context", aiData.get("portfolio_summary_by_context"));
        }
        if (aiData.containsKey("dependency_analysis")) {
            insights.put("dependency_analysis", aiData.get("dependency_analysis"));
        }
        if (aiData.containsKey("risk_assessment")) {
            insights.put("risk_assessment", aiData.get("risk_assessment"));
        }
        if (aiData.containsKey("team_insights")) {
            insights.put("team_insights", aiData.get("team_insights"));
        }
        if (aiData.containsKey("objectives_insights")) {
            insights.put("objectives_insights", aiData.get("objectives_insights"));
        }
        if (aiData.containsKey("milestones_insights")) {
            insights.put("milestones_insights", aiData.get("milestones_insights"));
        }
        
        // Common summary fields; skip the brief summary when it looks like raw LLM reasoning output
        if (aiData.containsKey("executive_summary_brief")) {
            Object value = aiData.get("executive_summary_brief");
            if (value != null) {
                String valueStr = String.valueOf(value);
                boolean isRawResponse = valueStr.length() > 100 && 
                    (valueStr.contains("<thinking>") || valueStr.contains("<reasoning>") || 
                     valueStr.contains("<thought>") || valueStr.contains("Let me analyze") || 
                     valueStr.contains("I'll analyze") || valueStr.contains("I need to") ||
                     !valueStr.trim().startsWith("{") && valueStr.length() > 1000);
                if (!isRawResponse) {
                    insights.put("executive_summary_brief", value);
                } else {
                    LOGGER.warn("Skipping executive_summary_brief - appears to be raw LLM response with reasoning text");
                }
            }
        }
        if (aiData.containsKey("key_strengths")) {
            insights.put("key_strengths", aiData.get("key_strengths"));
        }
        if (aiData.containsKey("key_concerns")) {
            insights.put("key_concerns", aiData.get("key_concerns"));
        }
        if (aiData.containsKey("recommendations")) {
            insights.put("recommendations", aiData.get("recommendations"));
        }
        if (aiData.containsKey("planning_health_score")) {
            insights.put("planning_health_score", aiData.get("planning_health_score"));
        }
        if (aiData.containsKey("executive_headline")) {
            insights.put("executive_headline", aiData.get("executive_headline"));
        }
        if (aiData.containsKey("executive_summary")) {
            insights.put("executive_summary", aiData.get("executive_summary"));
        }
        
        // Insight cards
        if (aiData.containsKey("scope_summary")) {
            insights.put("scope_summary", aiData.get("scope_summary"));
        }
        if (aiData.containsKey("value_summary")) {
            insights.put("value_summary", aiData.get("value_summary"));
        }
        if (aiData.containsKey("pressure_summary")) {
            insights.put("pressure_summary", aiData.get("pressure_summary"));
        }
        if (aiData.containsKey("escalations_summary")) {
            insights.put("escalations_summary", aiData.get("escalations_summary"));
        }
        if (aiData.containsKey("operational_impediments_summary")) {
            insights.put("operational_impediments_summary", aiData.get("operational_impediments_summary"));
        }
        if (aiData.containsKey("confidence_calibration_summary")) {
            insights.put("confidence_calibration_summary", aiData.get("confidence_calibration_summary"));
        }
        if (aiData.containsKey("team_summary")) {
            insights.put("team_summary", aiData.get("team_summary"));
        }
        
        // Card signals
        if (aiData.containsKey("scope_signal")) {
            insights.put("scope_signal", aiData.get("scope_signal"));
        }
        if (aiData.containsKey("value_signal")) {
            insights.put("value_signal", aiData.get("value_signal"));
        }
        if (aiData.containsKey("pressure_signal")) {
            insights.put("pressure_signal", aiData.get("pressure_signal"));
        }
        if (aiData.containsKey("escalations_signal")) {
            insights.put("escalations_signal", aiData.get("escalations_signal"));
        }
        
        // Friction Analysis
        if (aiData.containsKey("friction_analysis")) {
            insights.put("friction_analysis", aiData.get("friction_analysis"));
        }
        
        // Capability Outcomes
        if (aiData.containsKey("capability_outcomes")) {
            insights.put("capability_outcomes", aiData.get("capability_outcomes"));
        }
        
        // Value Acceleration
        if (aiData.containsKey("value_acceleration")) {
            insights.put("value_acceleration", aiData.get("value_acceleration"));
        }
        
        // Team Performance
        if (aiData.containsKey("team_performance")) {
            insights.put("team_performance", aiData.get("team_performance"));
        }
        
        // PI Retrospective fields
        if (aiData.containsKey("lessons_learned")) {
            insights.put("lessons_learned", aiData.get("lessons_learned"));
        }
        if (aiData.containsKey("next_pi_focus")) {
            insights.put("next_pi_focus", aiData.get("next_pi_focus"));
        }
        if (aiData.containsKey("carryforward_analysis")) {
            insights.put("carryforward_analysis", aiData.get("carryforward_analysis"));
        }
        
        // Detail lists
        if (aiData.containsKey("scope_details_list")) {
            insights.put("scope_details_list", aiData.get("scope_details_list"));
        }
        if (aiData.containsKey("value_details_list")) {
            insights.put("value_details_list", aiData.get("value_details_list"));
        }
        if (aiData.containsKey("pressure_details_list")) {
            insights.put("pressure_details_list", aiData.get("pressure_details_list"));
        }
        if (aiData.containsKey("escalations_details_list")) {
            insights.put("escalations_details_list", aiData.get("escalations_details_list"));
        }
        
        // Additional report fields
        if (aiData.containsKey("value_acceleration_headline")) {
            insights.put("value_acceleration_headline", aiData.get("value_acceleration_headline"));
        }
        if (aiData.containsKey("value_acceleration_intro")) {
            insights.put("value_acceleration_intro", aiData.get("value_acceleration_intro"));
        }
        if (aiData.containsKey("capacity_causality")) {
            insights.put("capacity_causality", aiData.get("capacity_causality"));
        }
        if (aiData.containsKey("directives")) {
            insights.put("directives", aiData.get("directives"));
        }
        if (aiData.containsKey("strategic_themes")) {
            insights.put("strategic_themes", aiData.get("strategic_themes"));
        }
        if (aiData.containsKey("feature_theme_groups")) {
            insights.put("feature_theme_groups", aiData.get("feature_theme_groups"));
        }
        
        LOGGER.debug("extractUsedAIInsights: Extracted {} fields for storage (from {} input fields)", insights.size(), aiData.size());
        LOGGER.debug("extractUsedAIInsights: Stored fields: {}", insights.keySet());
        
        return insights;
    }

    /**
     * Convert PiBoardStats to AIAnalyticsReport format.
     * Retrieves data from GridFS when it is not held inline and keys exist, and stores it under new GridFS keys on the report.
     *
     * @param piBoardStats The source PiBoardStats entity
     * @param name The report name
     * @param description The report description
     * @param reportFormat The report format (standard or executive)
     * @return AIAnalyticsReport suitable for storage, or null on error
     */
    private AIAnalyticsReport convertPiBoardStatsToReport(PiBoardStats piBoardStats, String name, String description, String reportFormat) {
        // Returns null instead of throwing when any step fails.
        try {
            AIAnalyticsReport report = new AIAnalyticsReport();
            
            AIAnalyticsReport.ReportType reportType = piBoardStats.getReportType();
            report.setReportType(reportType != null ? reportType : AIAnalyticsReport.ReportType.PI_PLANNING_REPORT);
            
            // Copy identifiers
            report.setBoardId(piBoardStats.getBoardId());
            report.setSessionId(piBoardStats.getSessionId());
            
            if (name != null && !name.isEmpty()) {
                report.setName(name);
            } else {
                // Uses the inline stats map only; when the stats live in GridFS this map is null
                // and the name falls back to "PI Board".
                report.setName(generateReportName(piBoardStats.getStats()));
            }
            report.setDescription(description);
            
            // Set report format
            if (reportFormat != null && !reportFormat.isEmpty()) {
                report.setReportFormat(reportFormat);
            } else {
                report.setReportFormat("standard"); // Default to standard
            }
            
            Map<String, Object> statsSnapshot = piBoardStats.getStats();
            // Inline data takes precedence; the GridFS key is read only when the inline map is
            // null.
            if (statsSnapshot == null && piBoardStats.getStatsKey() != null) {
                LOGGER.debug("Retrieving stats snapshot from GridFS for conversion (key: {})", piBoardStats.getStatsKey());
                statsSnapshot = retrieveData(piBoardStats.getStatsKey());
            }
            
            Map<String, Object> aiInsights = piBoardStats.getAiInsights();
            if (aiInsights == null && piBoardStats.getAiInsightsKey() != null) {
                LOGGER.debug("Retrieving AI insights from GridFS for conversion (key: {})", piBoardStats.getAiInsightsKey());
                aiInsights = retrieveAiInsightsData(piBoardStats.getAiInsightsKey());
            }
            
            LOGGER.debug("Converting PiBoardStats to AIAnalyticsReport - statsSnapshot: {}, aiInsights: {} fields", 
                statsSnapshot != null ? "PRESENT" : "NULL",
                aiInsights != null ? aiInsights.size() : 0);
            
            if (statsSnapshot != null) {
                // The snapshot is written under a new key of its own, not the one on PiBoardStats.
                // If storing returns null, the report gets neither an inline snapshot nor a key.
                String statsKey = storeStatsSnapshot(statsSnapshot);
                if (statsKey != null) {
                    report.setStatsSnapshotKey(statsKey);
                    report.setStatsSnapshot(null);
                    LOGGER.debug("Stored stats snapshot to GridFS (key: {})", statsKey);
                }
            } else {
                LOGGER.warn("Stats snapshot is NULL - cannot store to report");
            }
            
            if (aiInsights != null && !aiInsights.isEmpty()) {
                String aiKey = storeAiInsights(aiInsights);
                if (aiKey != null) {
                    report.setAiInsightsKey(aiKey);
                    report.setAiInsights(null);
                    LOGGER.debug("Stored {} AI insight fields to GridFS (key: {})", aiInsights.size(), aiKey);
                } else {
                    LOGGER.error("Failed to store AI insights to GridFS");
                }
            } else {
                LOGGER.warn("AI insights is NULL or empty - cannot store to report (this will result in empty report content!)");
            }
            
            // Set default analytics
            report.setLastAccessedAt(new Date());
            report.setViewCount(0);
            report.setStarred(false);
            
            // Copy memory summary from PiBoardStats if available
            if (piBoardStats.getMemorySummary() != null && !piBoardStats.getMemorySummary().isEmpty()) {
                report.setMemorySummary(piBoardStats.getMemorySummary());
                LOGGER.debug("Memory summary set on report - length: {} chars", piBoardStats.getMemorySummary().length());
            }
            
            return report;
        } catch (Exception e) {
            LOGGER.error("Error converting PiBoardStats to AIAnalyticsReport: {}", StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Never throws: a missing snapshot or any rendering error yields an error page. Data fetched
     * by key is cached on the passed report object, so later calls on the same object skip the
     * lookup.
     */
    private String renderReportFromStoredData(AIAnalyticsReport report) {
        try {
            Map<String, Object> statsSnapshot = report.getStatsSnapshot();
            if (statsSnapshot == null && report.getStatsSnapshotKey() != null) {
                statsSnapshot = retrieveStatsSnapshot(report.getStatsSnapshotKey());
                if (statsSnapshot != null) {
                    report.setStatsSnapshot(statsSnapshot);
                }
            }
            
            // The snapshot is required because the whole template model is built from it; missing
            // AI insights only leave sections empty.
            if (statsSnapshot == null) {
                LOGGER.error("Stats snapshot not found in report: {} (key: {})", 
                    report.getId(), report.getStatsSnapshotKey());
                return generateErrorHtml("Report data not found. Stats snapshot is missing.");
            }
            
            // Rebuilds the DTO from the stored map, so template fields come from the stored
            // snapshot rather than current board data.
            PIBoardStatsDTO stats = objectMapper.convertValue(statsSnapshot, PIBoardStatsDTO.class);
            
            Map<String, Object> aiData = report.getAiInsights();
            if (aiData == null && report.getAiInsightsKey() != null) {
                aiData = retrieveAiInsights(report.getAiInsightsKey());
                if (aiData != null) {
                    report.setAiInsights(aiData);
                }
            }
            
            // An empty map lets the templates render with no AI sections instead of failing on
            // null.
            if (aiData == null) {
                aiData = new HashMap<>();
            }
            
            String companyId = getCompanyName();
            String boardTitle = stats.getBoardTitle() != null ? stats.getBoardTitle() : "PI Planning";
            String dateRange = formatDateRange(stats.getStartDate(), stats.getEndDate());
            // Uses the formatted range when available; otherwise joins both raw dates with an en
            // dash only when both exist, else an empty string.
            String dateStr = dateRange.isEmpty() ? (stats.getStartDate() != null && stats.getEndDate() != null ? 
                stats.getStartDate() + " – " + stats.getEndDate() : "") : dateRange;
            // New formatter per call because SimpleDateFormat is not thread-safe and this bean is
            // a shared singleton. Falls back to the current time when the report has no creation
            // date.
            String generatedAt = new SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm a").format(
                report.getCreatedOn() != null ? report.getCreatedOn() : new Date());
            
            // Get report type from the report object (use stored value, don't guess)
            AIAnalyticsReport.ReportType reportType = report.getReportType();
            if (reportType == null) {
                // Fallback only if report type is missing
                reportType = AIAnalyticsReport.ReportType.PI_PLANNING_REPORT;
            }
            
            LOGGER.debug("Rendering report with reportType: {}", reportType);
            
            // Create context
            Context context = new Context();
            context.setVariable("companyId", companyId);
            context.setVariable("boardTitle", boardTitle);
            context.setVariable("dateStr", dateStr);
            context.setVariable("generatedAt", generatedAt);
            context.setVariable("stats", stats);
            
            // Determine template name and populate context based on report type
            String reportFormat = report.getReportFormat();
            String templateName;
            // End-of-increment reports always use their own template whatever the format. All
            // other types use the executive template only for exactly "executive"
            // (case-sensitive); null or any other value gives the standard template.
            if (reportType == AIAnalyticsReport.ReportType.END_OF_INCREMENT_REPORT) {
                LOGGER.debug("Populating context for End of PI Report from stored data");
                templateName = "end-of-increment-report";
                context.setVariable("startDate", stats.getStartDate());
                context.setVariable("endDate", stats.getEndDate());
                context.setVariable("teamsCount", stats.getTotalTeams());
                // Set generatedDate for the formatted date display
                Date reportGenDate = report.getCreatedOn() != null ? report.getCreatedOn() : new Date();
                // Short day-month-year form for the end-of-increment header, separate from the
                // longer generatedAt string.
                context.setVariable("generatedDate", new SimpleDateFormat("dd MMM yyyy").format(reportGenDate));
                populateEndOfPiReportContext(context, stats, aiData, companyId, boardTitle, dateStr);
            } else {
                LOGGER.debug("Populating context for PI Planning Report from stored data (format: {})", reportFormat);
                // Select template based on report format
                templateName = "executive".equals(reportFormat) ? "executive-pi-planning-report" : "pi-planning-report";
                populatePIPlanningReportContext(context, stats, aiData, reportFormat, companyId, boardTitle, dateStr);
            }
            
            // Generate HTML
            String html = templateEngine.process(templateName, context);
            return html;
            
        } catch (Exception e) {
            LOGGER.error("Error rendering report from stored data: {}", StringUtils.getTraceString(e));
            // Building the error page can itself fail, so a fixed minimal page is the last
            // fallback.
            try {
                return generateErrorHtml("Error rendering report from stored data");
            } catch (Exception ex) {
                LOGGER.error("Error generating error HTML: {}", StringUtils.getTraceString(ex));
                return "<html><body><h1>Error rendering report</h1></body></html>";
            }
        }
    }

    /**
     * Produces "AI Analysis - <board title> (<MMM dd, yyyy HH:mm>)" from the current time, using
     * "PI Board" when the map or its boardTitle is null.
     */
    private String generateReportName(Map<String, Object> stats) {
        String datePart = new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date());
        String boardPart = stats != null && stats.get("boardTitle") != null 
            ? (String) stats.get("boardTitle") 
            : "PI Board";
        return "AI Analysis - " + boardPart + " (" + datePart + ")";
    }
}
