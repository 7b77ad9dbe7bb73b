package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.AIReportJob;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.PiBoardStats;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AIAnalyticsReportRepository;
import com.bradevan.safe.persistence.repository.AIReportJobRepository;
import com.bradevan.safe.persistence.repository.PIBoardStatsRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Service Implementation for AI-powered PI Board Analytics Report
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private PIBoardStatsRepository piBoardStatsRepository;

    @Autowired
    private AIAnalyticsReportRepository aiAnalyticsReportRepository;

    @Autowired
    private AIReportJobRepository aiReportJobRepository;

    @Override
    public Map<String, Object> saveReport(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();

        String boardId = (String) request.get("boardId");
        String name = (String) request.get("name");
        String description = (String) request.get("description");
        String reportFormat = (String) request.get("reportFormat");
        String reportTypeStr = (String) request.get("reportType");

        if(reportFormat == null || reportFormat.isEmpty()) {
            reportFormat = "standard";
        }

        AIAnalyticsReport.ReportType reportType = parseReportType(reportTypeStr);
        LOGGER.debug("saveReport - parsed reportType: {} from input: {}", reportType, reportTypeStr);

        if (boardId == null || boardId.isEmpty()) {
            response.put("success", false);
            response.put("error", "Board ID is required");
            return response;
        }

        LOGGER.debug("Saving AI Analytics report for board: {} with format: {}, reportType: {}",
                      boardId, reportFormat, reportType);

        // Try to get sessionId from request first
        String sessionId = (String) request.get("sessionId");

        if (sessionId == null || sessionId.isEmpty()) {
            // If sessionId not provided, we need to fetch current stats to get it
            LOGGER.debug("sessionId not in request, collecting board stats to resolve it...");
            PIBoardStatsDTO currentStats = collectBoardStats(boardId, reportType);
            if (currentStats == null) {
                response.put("success", false);
                response.put("error", "Could not collect board statistics");
                return response;
            }
            sessionId = currentStats.getSessionId();
        }

        // Fetch the saved PiBoardStats
        PiBoardStats savedPiBoardStats = piBoardStatsRepository.findByBoardIdAndSessionIdAndReportTypeOrderByCreatedOnAsc(boardId, sessionId, reportType);
        if (savedPiBoardStats == null) {
            response.put("success", false);
            response.put("error", "No saved PI Board Stats found. Please generate a report first.");
            return response;
        }

        // Resolve stats map and AI insights from GridFS if not already loaded
        if (savedPiBoardStats.getStats() == null && savedPiBoardStats.getStatsKey() != null) {
            savedPiBoardStats.setStats(retrieveData(savedPiBoardStats.getStatsKey()));
        }
        if (savedPiBoardStats.getAiInsights() == null && savedPiBoardStats.getAiInsightsKey() != null) {
            savedPiBoardStats.setAiInsights(retrieveAiInsightsData(savedPiBoardStats.getAiInsightsKey()));
        }

        LOGGER.debug("Found saved PiBoardStats, converting to AIAnalyticsReport...");

        AIAnalyticsReport report = convertPiBoardStatsToReport(savedPiBoardStats, name, description, reportFormat);
        if (report == null) {
            response.put("success", false);
            response.put("error", "Failed to convert saved stats to report");
            return response;
        }

        // Save the report to AIAnalyticsReport collection
        AIAnalyticsReport savedReport = aiAnalyticsReportRepository.save(report);

        // Delete the PiBoardStats after saving (one-time use)
        // Also delete the GridFS file
        try {
            if (savedPiBoardStats.getStatsKey() != null) {
                deleteGridFSFile(savedPiBoardStats.getStatsKey());
                LOGGER.debug("Deleted GridFS file for PiBoardStats statsKey: {}", savedPiBoardStats.getStatsKey());
            }
            if (savedPiBoardStats.getAiInsightsKey() != null) {
                deleteGridFSFile(savedPiBoardStats.getAiInsightsKey());
                LOGGER.debug("Deleted GridFS file for PiBoardStats aiInsightsKey: {}", savedPiBoardStats.getAiInsightsKey());
            }
            piBoardStatsRepository.delete(savedPiBoardStats);
            LOGGER.debug("Deleted PiBoardStats entity after saving report: {}", savedPiBoardStats.getId());
        } catch (Exception e) {
            LOGGER.warn("Error cleaning up PiBoardStats after saving report: {}",
                       StringUtils.getTraceString(e));
            // Continue - report was saved successfully, cleanup failure is not critical
        }

        response.put("success", true);
        response.put("report", convertReportToMap(savedReport));
        response.put("message", "Report saved successfully");
        return response;
    }

    @Override
    public Map<String, Object> listReports(int page, int size, String boardId) throws Exception {
        Map<String, Object> response = new HashMap<>();

        String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
        LOGGER.debug("Listing AI Analytics reports for user: {}", userId);

        List<AIAnalyticsReport> reports;

        if (boardId != null && !boardId.isEmpty()) {
            reports = aiAnalyticsReportRepository.findByBoardIdOrderByCreatedOnDesc(boardId);
        } else {
            PageRequest pageRequest = new PageRequest(page, size, new Sort(Sort.Direction.DESC, "createdOn"));
            Page<AIAnalyticsReport> reportPage = aiAnalyticsReportRepository.findByCreatedByOrderByCreatedOnDesc(userId, pageRequest);
            reports = reportPage.getContent();

            response.put("totalElements", reportPage.getTotalElements());
            response.put("totalPages", reportPage.getTotalPages());
            response.put("currentPage", page);
        }

        List<Map<String, Object>> reportList = new ArrayList<>();
        for (AIAnalyticsReport report : reports) {
            reportList.add(convertReportToMap(report));
        }

        response.put("success", true);
        response.put("reports", reportList);
        return response;
    }

    @Override
    public Map<String, Object> getReport(String reportId) throws Exception {
        Map<String, Object> response = new HashMap<>();

        LOGGER.debug("Getting AI Analytics report: {}", reportId);

        Optional<AIAnalyticsReport> optionalReport = aiAnalyticsReportRepository.findById(reportId);
        if (!optionalReport.isPresent()) {
            response.put("success", false);
            response.put("error", "Report not found");
            return response;
        }

        AIAnalyticsReport report = optionalReport.get();

        // Update last accessed time and view count
        report.setLastAccessedAt(new Date());
        report.setViewCount(report.getViewCount() + 1);
        aiAnalyticsReportRepository.save(report);

        // Render report from stored data
        LOGGER.debug("Rendering report from stored data for reportId: {}", reportId);
        String htmlReport = renderReportFromStoredData(report);

        // Extract HTML body content, styles, and scripts
        Map<String, String> htmlComponents = extractHtmlComponents(htmlReport);

        response.put("success", true);
        response.put("report", convertReportToMap(report));
        response.put("html", htmlComponents.get("html"));
        response.put("styles", htmlComponents.get("styles"));
        response.put("scripts", htmlComponents.get("scripts"));
        return response;
    }

    @Override
    public Map<String, Object> deleteReport(String reportId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();

        LOGGER.debug("Deleting AI Analytics report: {}", reportId);

        Optional<AIAnalyticsReport> optionalReport = aiAnalyticsReportRepository.findById(reportId);
        if (!optionalReport.isPresent()) {
            response.put("success", false);
            response.put("error", "Report not found");
            return response;
        }

        AIAnalyticsReport report = optionalReport.get();

        // Check if user has permission to delete
        if (!userId.equals(report.getCreatedBy())) {
            response.put("success", false);
            response.put("error", "You don't have permission to delete this report");
            return response;
        }

        // Delete GridFS files (stats snapshot and AI insights)
        if (report.getStatsSnapshotKey() != null) {
            deleteGridFSFile(report.getStatsSnapshotKey());
            LOGGER.debug("Deleted stats snapshot GridFS file with key: {}", report.getStatsSnapshotKey());
        }
        if (report.getAiInsightsKey() != null) {
            deleteGridFSFile(report.getAiInsightsKey());
            LOGGER.debug("Deleted AI insights GridFS file with key: {}", report.getAiInsightsKey());
        }

        // Soft delete - mark as archived
        report.setArchive(true);
        aiAnalyticsReportRepository.save(report);

        response.put("success", true);
        response.put("message", "Report deleted successfully");
        return response;
    }

    @Override
    public Map<String, Object> toggleStarReport(String reportId) throws Exception {
        Map<String, Object> response = new HashMap<>();

        Optional<AIAnalyticsReport> optionalReport = aiAnalyticsReportRepository.findById(reportId);
        if (!optionalReport.isPresent()) {
            response.put("success", false);
            response.put("error", "Report not found");
            return response;
        }

        AIAnalyticsReport report = optionalReport.get();
        report.setStarred(!report.isStarred());
        aiAnalyticsReportRepository.save(report);

        response.put("success", true);
        response.put("starred", report.isStarred());
        return response;
    }

    @Override
    public Map<String, Object> updateReport(String reportId, Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();

        Optional<AIAnalyticsReport> optionalReport = aiAnalyticsReportRepository.findById(reportId);
        if (!optionalReport.isPresent()) {
            response.put("success", false);
            response.put("error", "Report not found");
            return response;
        }

        AIAnalyticsReport report = optionalReport.get();

        // Check if user has permission to update
        if (!userId.equals(report.getCreatedBy())) {
            response.put("success", false);
            response.put("error", "You don't have permission to update this report");
            return response;
        }

        // Update fields from request
        if (request.containsKey("name")) {
            report.setName((String) request.get("name"));
        }
        if (request.containsKey("description")) {
            report.setDescription((String) request.get("description"));
        }
        if (request.containsKey("reportFormat")) {
            String reportFormat = (String) request.get("reportFormat");
            if (reportFormat != null && !reportFormat.isEmpty()) {
                report.setReportFormat(reportFormat);
            }
        }

        aiAnalyticsReportRepository.save(report);

        response.put("success", true);
        response.put("report", convertReportToMap(report));
        return response;
    }

    /**
     * Extract HTML body content, style tags, and script tags from full HTML string
     */
    private Map<String, String> extractHtmlComponents(String fullHtml) {
        Map<String, String> components = new HashMap<>();

        // Extract style tags
        String styles = "";
        int styleStart = fullHtml.indexOf("<style");
        if (styleStart != -1) {
            int styleEnd = fullHtml.indexOf("</style>", styleStart);
            if (styleEnd != -1) {
                styles = fullHtml.substring(styleStart, styleEnd + "</style>".length());
            }
        }

        // Extract script tags
        String scripts = "";
        int scriptStart = fullHtml.indexOf("<script");
        if (scriptStart != -1) {
            int scriptEnd = fullHtml.indexOf("</script>", scriptStart);
            if (scriptEnd != -1) {
                scripts = fullHtml.substring(scriptStart, scriptEnd + "</script>".length());
            }
        }

        // Extract body content
        String html = "";
        int bodyStart = fullHtml.indexOf("<body>");
        int bodyEnd = fullHtml.lastIndexOf("</body>");
        if (bodyStart != -1 && bodyEnd != -1) {
            html = fullHtml.substring(bodyStart + "<body>".length(), bodyEnd).trim();
        } else {
            // If no body tags found, fall back to the whole HTML
            html = fullHtml;
        }

        components.put("html", html);
        components.put("styles", styles);
        components.put("scripts", scripts);

        return components;
    }

    private Map<String, Object> convertReportToMap(AIAnalyticsReport report) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", report.getId());
        map.put("boardId", report.getBoardId());
        map.put("sessionId", report.getSessionId());
        map.put("name", report.getName());
        map.put("description", report.getDescription());
        map.put("reportFormat", report.getReportFormat() != null ? report.getReportFormat() : "standard");
        // Include reportType and its label
        map.put("reportType", report.getReportType() != null ? report.getReportType().name() : "PI_PLANNING_REPORT");
        map.put("reportTypeLabel", report.getReportType() != null ? report.getReportType().getReportName() : "PI Planning Report");
        map.put("generatedAt", report.getCreatedOn());
        map.put("lastAccessedAt", report.getLastAccessedAt());
        map.put("viewCount", report.getViewCount());
        map.put("starred", report.isStarred());
        map.put("createdBy", report.getCreatedBy());
        map.put("memorySummary", report.getMemorySummary());

        // Derive boardTitle/piName/summary from the stored statsSnapshot
        try {
            Map<String, Object> statsSnapshot = report.getStatsSnapshot();
            if (statsSnapshot == null && report.getStatsSnapshotKey() != null) {
                statsSnapshot = retrieveStatsSnapshot(report.getStatsSnapshotKey());
            }
            if (statsSnapshot != null) {
                PIBoardStatsDTO stats = objectMapper.convertValue(statsSnapshot, PIBoardStatsDTO.class);

                String boardTitle = stats.getBoardTitle() != null ? stats.getBoardTitle() : "PI Planning";
                map.put("boardTitle", boardTitle);
                map.put("piName", boardTitle);

                Map<String, Object> summaryMap = new HashMap<>();
                summaryMap.put("featureCompletion", stats.getFeatureCompletionPercentage());
                summaryMap.put("storyCompletion", stats.getStoryCompletionPercentage());
                summaryMap.put("capacityUtilization", stats.getCapacityUtilization());
                summaryMap.put("totalFeatures", stats.getTotalFeatures());
                summaryMap.put("totalStories", stats.getTotalStories());
                summaryMap.put("teamsCount", stats.getTotalTeams());
                map.put("summary", summaryMap);
            } else {
                // No stats snapshot available
                map.put("boardTitle", null);
                map.put("piName", null);
                map.put("summary", null);
            }
        } catch (Exception e) {
            LOGGER.error("Error deriving report metadata from stats snapshot: {}", StringUtils.getTraceString(e));
            map.put("boardTitle", null);
            map.put("piName", null);
            map.put("summary", null);
        }

        return map;
    }

    private boolean shouldPassDirectionFilter(ItemJiraDependency dependency, Session session) {
        String lineArrowDirection = session.getLineArrowDirection();
        if (!PropertyValidator.isValid(lineArrowDirection)) {
            lineArrowDirection = "Successor";
        }
        boolean isTFS = dependency.getIsTFS() != null && dependency.getIsTFS();

        if ("Successor".equals(lineArrowDirection)) {
            if (!isTFS) {
                // For Jira: Successor = incoming dependencies
                // Use direction="IN" for source items
                String direction = dependency.getDirection();
                return "IN".equals(direction);
            } else {
                // For TFS: tfsLinkType contains "-Reverse" for incoming dependencies
                String tfsLinkType = dependency.getTfsLinkType();
                return PropertyValidator.isValid(tfsLinkType) && tfsLinkType.contains("-Reverse");
            }
        } else if ("Predecessor".equals(lineArrowDirection)) {
            if (!isTFS) {
                // For Jira: Predecessor = outgoing dependencies
                // Use direction="OUT" for source items
                String direction = dependency.getDirection();
                return "OUT".equals(direction);
            } else {
                // For TFS: tfsLinkType contains "-Forward" for outgoing dependencies
                String tfsLinkType = dependency.getTfsLinkType();
                return PropertyValidator.isValid(tfsLinkType) && tfsLinkType.contains("-Forward");
            }
        }

        // Any other direction, allow all
        return true;
    }



    /**
     * Check if item belongs to a bucket
     */
    private boolean isItemBucket(Item item, Map<String, Item> allItemsMap) {
        if (item == null) {
            return false;
        }

        // Get the value to check - raw ID for root items, parent for child items
        String itemId = "";
        if (item.getType() != null) {
            if ("feature".equalsIgnoreCase(item.getType())) {
                // Feature type items
                itemId = item.getId();
            } else if (item.getParent() != null) {
                // Other type items with parent
                itemId = item.getParent().getId();
            }
        } else {
            // Item type is null
            if (item.getParent() == null) {
                // No parent - use raw ID
                itemId = item.getId();
            } else {
                // Has parent - use parent ID
                itemId = item.getParent().getId();
            }
        }

        // Items missing from allItemsMap count as bucket items
        Item dbItem = allItemsMap.get(itemId);
        if (dbItem == null) {
            return true;
        }

        // Check issueType for bucket
        IssueType issueType = dbItem.getIssueType();
        if (issueType == null) {
            return false;
        }

        return issueType.getIsBucket() != null && issueType.getIsBucket();
    }

    /**
     * Calculate TFS dependency ID from ItemJiraDependency
     * Format: "sourceTfsId-targetTfsId" or "targetTfsId-sourceTfsId" based on link type
     */
    private String calculateTfsDependencyId(ItemJiraDependency dependency) {
        try {
            if (dependency.getIsTFS() == null || !dependency.getIsTFS()) {
                return null;
            }

            String tfsLinkType = dependency.getTfsLinkType();
            if (!PropertyValidator.isValid(tfsLinkType)) {
                return null;
            }

            // Get source and target from related TFS items (sourceTfsItem and targetTfsItem contain tfsId)
            if (dependency.getSourceTFSItem() == null || dependency.getTargetTFSItem() == null) {
                return null;
            }

            String sourceTfsId = dependency.getSourceTFSItem().getTfsId();
            String targetTfsId = dependency.getTargetTFSItem().getTfsId();

            if (!PropertyValidator.isValid(sourceTfsId) || !PropertyValidator.isValid(targetTfsId)) {
                return null;
            }

            // Default is sourceTfsId-targetTfsId
            // If the second part of the link type is "Reverse", it's targetTfsId-sourceTfsId
            String[] type = tfsLinkType.split("-");
            List<String> typeList = Arrays.asList(type);

            if (typeList.size() > 1) {
                if (typeList.get(1).equals("Reverse")) {
                    return targetTfsId + "-" + sourceTfsId;
                } else {
                    // Default: sourceTfsId-targetTfsId
                    return sourceTfsId + "-" + targetTfsId;
                }
            } else {
                // Default: sourceTfsId-targetTfsId
                return sourceTfsId + "-" + targetTfsId;
            }
        } catch (Exception e) {
            LOGGER.error("Error calculating TFS dependency ID: {}", StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Get current tenant from user context
     */
    private String getCurrentTenant() {
        try {
            SecureUser secureUser = UserContextUtil.getUserContext();
            if (secureUser == null || secureUser.getUserContextDTO() == null) {
                return null;
            }
            return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        } catch (Exception e) {
            LOGGER.debug("Could not get tenant from context: {}", e.getMessage());
            return null;
        }
    }

    // ============================================================================
    // BACKGROUND JOB IMPLEMENTATION METHODS
    // ============================================================================

    @Override
    public Map<String, Object> startBackgroundGeneration(String boardId, String templateFormat,
                                                         String reportName, String reportDescription, String reportType) throws Exception {
        Map<String, Object> response = new HashMap<>();

        try {
            // Get current tenant and user
            String tenant = getCurrentTenant();
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();

            if (!PropertyValidator.isValid(tenant) || !PropertyValidator.isValid(userId)) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            // Check if user has too many running jobs (limit concurrent jobs)
            long runningJobs = aiReportJobRepository.countRunningJobsByUser(userId);
            if (runningJobs >= 3) { // Allow max 3 concurrent report generations
                response.put("success", false);
                response.put("error", "You have too many reports being generated. Please wait for some to complete.");
                return response;
            }

            // Parse reportType string to enum
            AIAnalyticsReport.ReportType actualReportType = parseReportType(reportType);
            LOGGER.debug("Starting background generation - boardId: {}, templateFormat: {}, reportType: {} (parsed: {})",
                         boardId, templateFormat, reportType, actualReportType);

            // Create new job
            AIReportJob job = new AIReportJob();
            job.setBoardId(boardId);
            job.setUserId(userId);
            job.setTemplateFormat(templateFormat != null ? templateFormat : "executive");
            job.setReportName(reportName);
            job.setReportDescription(reportDescription);
            job.setStatus(AIReportJob.JobStatus.QUEUED);
            job.setPollingId(String.valueOf(ObjectId.get()));
            job.setProgress(0);
            job.setCurrentStage("Queued");
            job.setReportTypeEnum(actualReportType);
            job = aiReportJobRepository.save(job);

            LOGGER.debug("Created background report job: {} for board: {} by user: {}, reportType: {}", job.getId(), boardId, userId, actualReportType);

            // Start background processing asynchronously (fire and forget)
            final String jobId = job.getId();
            final String finalBoardId = boardId;
            final String finalTemplateFormat = templateFormat;
            final String finalReportName = reportName;
            final String finalReportDescription = reportDescription;
            final String finalTenant = tenant;
            final String finalUserId = userId;
            final AIAnalyticsReport.ReportType finalReportType = actualReportType;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    processReportInBackgroundInternal(jobId, finalBoardId, finalTemplateFormat,
                                        finalReportName, finalReportDescription, finalTenant, finalUserId, finalReportType);
                }
            }).start();

            response.put("success", true);
            response.put("jobId", job.getId());
            response.put("pollingId", job.getPollingId());
            response.put("status", job.getStatus().name());
            response.put("reportName", reportName);
            response.put("reportType", actualReportType.name());
            response.put("progress", job.getProgress());
            response.put("currentStage", job.getCurrentStage());
            response.put("message", "Report generation started. You can close this dialog and continue working.");

        } catch (Exception e) {
            LOGGER.error("Error starting background generation: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", "Failed to start report generation: " + e.getMessage());
        }

        return response;
    }

}
