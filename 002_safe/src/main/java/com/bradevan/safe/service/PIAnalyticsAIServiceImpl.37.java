package com.bradevan.safe.service;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.AIReportJob;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AIReportJobRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	private static final class AiReportJsonParseException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AiReportJsonParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}


    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private AIReportJobRepository aiReportJobRepository;

	/**
	 * Process report in background using the default PI planning report type.
	 */
	private void processReportInBackgroundInternal(String jobId, String boardId, String templateFormat,
			String reportName, String reportDescription, String tenant, String userId) {
		processReportInBackgroundInternal(jobId, boardId, templateFormat, reportName, reportDescription, tenant, userId,
				AIAnalyticsReport.ReportType.PI_PLANNING_REPORT);
	}

	private void processReportInBackgroundInternal(String jobId, String boardId, String templateFormat,
			String reportName, String reportDescription, String tenant, String userId,
			AIAnalyticsReport.ReportType reportType) {
        LOGGER.debug("Starting background processing for job: {} with reportType: {}", jobId, reportType);
        
        AIReportJob job = null;
        try {
            // Retrieve job
            job = aiReportJobRepository.findById(jobId);
            if (job == null) {
                LOGGER.error("Job not found: {}", jobId);
                return;
            }
            
            // Update job status to PROCESSING
            job.setStatus(AIReportJob.JobStatus.PROCESSING);
            job.setStartedAt(new Date());
            job.setProgress(5);
            job.setCurrentStage("Starting report generation...");
            aiReportJobRepository.save(job);
            
            // Step 1: Collect board stats
            job.setProgress(10);
            job.setCurrentStage("Collecting board statistics...");
            aiReportJobRepository.save(job);
            
            PIBoardStatsDTO stats = collectBoardStats(boardId, reportType);
            if (stats == null) {
                throw new Exception("Could not collect board statistics");
            }
            
            // Step 2: Generate AI analysis
            job.setProgress(30);
            job.setCurrentStage("Analyzing data with AI...");
            aiReportJobRepository.save(job);
            
            String htmlReport;
            if ("executive".equalsIgnoreCase(templateFormat)) {
                job.setCurrentStage("Generating executive report...");
                aiReportJobRepository.save(job);
                htmlReport = generateAIAnalysisFromStats(stats, "executive", reportType, job);
            } else {
                job.setCurrentStage("Generating standard report...");
                aiReportJobRepository.save(job);
                htmlReport = generateAIAnalysisFromStats(stats, "standard", reportType, job);
            }
            
            // Step 3: Extract components
            job.setProgress(70);
            job.setCurrentStage("Formatting report...");
            aiReportJobRepository.save(job);
            
            Map<String, String> components = extractHtmlComponents(htmlReport);
            
            // Step 4: Save report
            job.setProgress(80);
            job.setCurrentStage("Saving report...");
            aiReportJobRepository.save(job);
            
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("html", components.get("html"));
            result.put("styles", components.get("styles"));
            result.put("scripts", components.get("scripts"));
            
            // Update job status
            if (Boolean.TRUE.equals(result.get("success"))) {
                // Save report
                Map<String, Object> saveRequest = new HashMap<>();
                saveRequest.put("boardId", boardId);
                saveRequest.put("sessionId", stats.getSessionId());
                saveRequest.put("name", reportName != null ? reportName : 
                    "Background Report - " + new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date()));
                saveRequest.put("description", reportDescription);
                saveRequest.put("reportFormat", templateFormat);
				saveRequest.put("reportType", reportType != null ? reportType.name()
						: AIAnalyticsReport.ReportType.PI_PLANNING_REPORT.name());
                saveRequest.put("html", result.get("html"));
                saveRequest.put("styles", result.get("styles"));
                saveRequest.put("scripts", result.get("scripts"));
                
                Map<String, Object> saveResult = saveReport(saveRequest);
                if (Boolean.TRUE.equals(saveResult.get("success"))) {
                    Map<String, Object> savedReport = (Map<String, Object>) saveResult.get("report");
                    job.setReportId(savedReport != null ? (String) savedReport.get("id") : null);
                    job.setStatus(AIReportJob.JobStatus.COMPLETED);
                    job.setProgress(100);
                    job.setCurrentStage("Complete");
                    LOGGER.debug("Background job completed successfully: {} -> Report: {}", 
                        jobId, job.getReportId());
                } else {
                    job.setStatus(AIReportJob.JobStatus.FAILED);
                    job.setErrorMessage("Failed to save report: " + saveResult.get("error"));
                    LOGGER.error("Background job failed to save report: {} - reason: {}", 
                        jobId, saveResult.get("error"));
                }
            } else {
                job.setStatus(AIReportJob.JobStatus.FAILED);
                job.setErrorMessage((String) result.get("error"));
                LOGGER.error("Background job failed during analysis: {}", jobId);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error in background processing for job {}: {}", jobId, StringUtils.getTraceString(e));
            if (job != null) {
                job.setStatus(AIReportJob.JobStatus.FAILED);
                if (e instanceof AiReportJsonParseException) {
                    job.setErrorMessage(e.getMessage());
                } else {
                    job.setErrorMessage("Processing error: " + e.getMessage());
                }
            }
        } finally {
            if (job != null) {
                job.setCompletedAt(new Date());
                aiReportJobRepository.save(job);
            }
        }
    }

    @Override
    public Map<String, Object> getJobStatus(String jobId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            if (!PropertyValidator.isValid(tenant)) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            AIReportJob job = aiReportJobRepository.findById(jobId);
            if (job == null) {
                response.put("success", false);
                response.put("error", "Job not found");
                return response;
            }

            response.put("success", true);
            response.put("job", convertJobToMap(job));
            
        } catch (Exception e) {
            LOGGER.error("Error getting job status: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", e.getMessage());
        }
        
        return response;
    }

    @Override
    public Map<String, Object> getUserJobs() throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            if (!PropertyValidator.isValid(tenant) || !PropertyValidator.isValid(userId)) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            List<AIReportJob> jobs = aiReportJobRepository.findTop10ByUserIdAndArchiveFalseOrderByCreatedOnDesc(userId);
            
            List<Map<String, Object>> jobsList = new ArrayList<>();
            for (AIReportJob job : jobs) {
                jobsList.add(convertJobToMap(job));
            }
            
            response.put("success", true);
            response.put("jobs", jobsList);
            
        } catch (Exception e) {
            LOGGER.error("Error getting user jobs: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", e.getMessage());
        }
        
        return response;
    }

    @Override
    public Map<String, Object> acknowledgeJob(String jobId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            if (!PropertyValidator.isValid(tenant)) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            AIReportJob job = aiReportJobRepository.findById(jobId);
            if (job == null) {
                response.put("success", false);
                response.put("error", "Job not found");
                return response;
            }

            // Mark job as acknowledged
            job.setAcknowledged(true);
            job.setNotified(true);
            aiReportJobRepository.save(job);

            response.put("success", true);
            response.put("message", "Job acknowledged");
            
        } catch (Exception e) {
            LOGGER.error("Error acknowledging job: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", e.getMessage());
        }
        
        return response;
    }

    @Override
    public Map<String, Object> getUnacknowledgedJobs() throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            if (!PropertyValidator.isValid(tenant) || !PropertyValidator.isValid(userId)) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            List<AIReportJob> jobs = aiReportJobRepository.findUnacknowledgedJobs(userId);
            
            List<Map<String, Object>> jobsList = new ArrayList<>();
            for (AIReportJob job : jobs) {
                jobsList.add(convertJobToMap(job));
            }
            
            response.put("success", true);
            response.put("jobs", jobsList);
            response.put("count", jobsList.size());
            
        } catch (Exception e) {
            LOGGER.error("Error getting unacknowledged jobs: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", e.getMessage());
        }
        
        return response;
    }
    
    @Override
    public Map<String, Object> getRecentCompletedJobsForBoard(String boardId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            if (!PropertyValidator.isValid(tenant) || !PropertyValidator.isValid(boardId) || 
                !PropertyValidator.isValid(userId)) {
                response.put("success", false);
                response.put("error", "Invalid tenant, boardId, or userId");
                return response;
            }
            
            // Get jobs completed in the last 5 minutes for this board and user
            Date fiveMinutesAgo = new Date(System.currentTimeMillis() - (5 * 60 * 1000));
            List<AIReportJob> jobs = aiReportJobRepository.findRecentCompletedJobsByBoardAndUserId(
                boardId, userId, fiveMinutesAgo);
            
            // Filter to only include completed jobs with valid reportId
            List<Map<String, Object>> jobsList = new ArrayList<>();
            for (AIReportJob job : jobs) {
                if (job.getStatus() == AIReportJob.JobStatus.COMPLETED && 
                    PropertyValidator.isValid(job.getReportId())) {
                    jobsList.add(convertJobToMap(job));
                }
            }
            
            response.put("success", true);
            response.put("jobs", jobsList);
            response.put("count", jobsList.size());
            
        } catch (Exception e) {
            LOGGER.error("Error getting recent completed jobs for board: {}", StringUtils.getTraceString(e));
            response.put("success", false);
            response.put("error", e.getMessage());
        }
        
        return response;
    }

	private Map<String, Object> convertJobToMap(AIReportJob job) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", job.getId());
        map.put("boardId", job.getBoardId());
        map.put("status", job.getStatus().name());
        map.put("statusDisplay", job.getStatus().getDisplayName());
        map.put("templateFormat", job.getTemplateFormat());
        map.put("reportName", job.getReportName());
        map.put("reportId", job.getReportId());
        map.put("progress", job.getProgress());
        map.put("currentStage", job.getCurrentStage());
        map.put("errorMessage", job.getErrorMessage());
        map.put("createdAt", job.getCreatedOn());
        map.put("startedAt", job.getStartedAt());
        map.put("completedAt", job.getCompletedAt());
        map.put("isRunning", job.isRunning());
        map.put("isDone", job.isDone());
        map.put("acknowledged", job.isAcknowledged());
		map.put("aiTraceId", job.getAiTraceId());
        return map;
    }

    @Override
    public Map<String, Object> checkPendingJob(String boardId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        try {
            String tenant = getCurrentTenant();
            String userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            
            if (!PropertyValidator.isValid(tenant) || !PropertyValidator.isValid(userId)) {
                response.put("success", true);
                response.put("hasPendingJob", false);
                return response;
            }

            // Find pending jobs for this user
            List<AIReportJob> pendingJobs = aiReportJobRepository.findPendingJobsByUser(userId);
            
            // Filter by boardId if provided
            if (PropertyValidator.isValid(boardId) && pendingJobs != null && !pendingJobs.isEmpty()) {
                List<AIReportJob> filtered = new ArrayList<>();
                for (AIReportJob job : pendingJobs) {
                    if (boardId.equals(job.getBoardId())) {
                        filtered.add(job);
                    }
                }
                pendingJobs = filtered;
            }
            
            // Clean up stuck jobs: mark as FAILED if they were created more than 2 minutes ago
            if (pendingJobs != null && !pendingJobs.isEmpty()) {
                long twoMinutesAgo = System.currentTimeMillis() - (2 * 60 * 1000);
                List<AIReportJob> activeJobs = new ArrayList<>();
                for (AIReportJob job : pendingJobs) {
                    Date createdDate = job.getCreatedOn();
                    if (createdDate != null && createdDate.getTime() < twoMinutesAgo) {
                        // Job is stuck - mark as FAILED
                        LOGGER.warn("Marking stuck job {} as FAILED (created {} minutes ago)", 
                            job.getId(), (System.currentTimeMillis() - createdDate.getTime()) / (60 * 1000));
                        job.setStatus(AIReportJob.JobStatus.FAILED);
                        job.setErrorMessage("Job timed out - stuck in processing for too long");
                        job.setCompletedAt(new Date());
                        aiReportJobRepository.save(job);
                    } else {
                        activeJobs.add(job);
                    }
                }
                pendingJobs = activeJobs;
            }
            
            boolean hasPending = pendingJobs != null && !pendingJobs.isEmpty();
            response.put("success", true);
            response.put("hasPendingJob", hasPending);
            
            if (hasPending) {
                AIReportJob pendingJob = pendingJobs.get(0);
                response.put("pendingJob", convertJobToMap(pendingJob));
            }
            
        } catch (Exception e) {
            LOGGER.error("Error checking pending jobs: {}", StringUtils.getTraceString(e));
            // Don't fail the whole request if check fails, just return false
            response.put("success", true);
            response.put("hasPendingJob", false);
        }
        
        return response;
    }

    private boolean hasUnplannedItems(List<Item> linkedItems) throws Exception {
        
    	if(linkedItems == null || linkedItems.isEmpty()) {
    		return false;
    	}
    	
    	for(Item item: linkedItems) {
    		if(!PropertyValidator.isValid(item.getTeamContainers()) || item.getTeamContainers().isEmpty()) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public double calcVoteAvg(Map<String, Integer> questionAnswers) {
        double average = 0.0;
        int totalVoteCountWithoutFist = 0;

        if (questionAnswers != null) {
            for (Map.Entry<String, Integer> entry : questionAnswers.entrySet()) {
                String key = entry.getKey();
                int count = entry.getValue();
                Integer weight = Constants.VOTE_VALUES.get(key);
                if (weight != null) {
                    average += (count * weight);
                }
                if (!"I don't understand".equals(key)) {
                    totalVoteCountWithoutFist += count;
                }
            }
        }

        if (totalVoteCountWithoutFist == 0) {
            average = 0.0; // Return 0 if there are no countable votes
        } else {
            average = average / totalVoteCountWithoutFist;
        }
        
        // Round to two decimal places
        return Math.round(average * 100.0) / 100.0;
    }
    
    // Helper method to get confidence vote percentages for current and previous PIs
    private Map<String, Double> getConfidenceVotePercentages(SessionBoard currentSessionBoard) {
        Map<String, Double> result = new HashMap<>();
        result.put("current", null);
        
        try {
            if (currentSessionBoard == null || currentSessionBoard.getSession() == null) {
                LOGGER.warn("Current session board or session is null");
                return result;
            }
            
            currentSessionBoard.getSession();
            
            // Get createdOn date from current session board
            Date currentCreatedOn = currentSessionBoard.getCreatedOn();
            if (currentCreatedOn == null) {
                LOGGER.warn("Current session board createdOn is null");
                return result;
            }
            
            // Reload current session board by ID
            SessionBoard fullCurrentBoard = sessionBoardRepository.findById(currentSessionBoard.getId());
            if (fullCurrentBoard == null || fullCurrentBoard.getSession() == null) {
                LOGGER.warn("Could not reload current session board or session is null");
                return result;
            }
            
            // Calculate current session's confidence vote
            Double currentVote = calculateConfidenceVotePercentage(fullCurrentBoard);
            result.put("current", currentVote);
            LOGGER.debug("Current PI confidence vote: {}", currentVote);
            
            // Get tenant from UserContextUtil
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            
            // Query previous session boards using MongoTemplate
            Query query = new Query();
            query.addCriteria(Criteria.where("parentBoard").is(null));
            query.addCriteria(Criteria.where("createdOn").lt(currentCreatedOn));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            
            // Sort by createdOn descending
            query.with(new Sort(Sort.Direction.DESC, "createdOn"));
            query.limit(3);
            
            // Include only necessary fields
            query.fields().include("id");
            query.fields().include("createdOn");
            query.fields().include("session");
            
            List<SessionBoard> previousBoards = mongoTemplate.find(query, SessionBoard.class);
            LOGGER.debug("Found {} previous session boards before current board", 
                previousBoards != null ? previousBoards.size() : 0);
            
            // If no previous boards found using date filter, log it
            if (previousBoards == null || previousBoards.isEmpty()) {
                LOGGER.debug("No previous session boards found before current board createdOn: {}", currentCreatedOn);
            } else {
                // Get full previous boards by IDs
                List<String> previousBoardIds = previousBoards.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
                
                List<SessionBoard> fullPreviousBoards = sessionBoardRepository.findByIdIn(previousBoardIds);
                
                // Sort fullPreviousBoards by createdOn descending (most recent first)
                fullPreviousBoards.sort((b1, b2) -> {
                    Date d1 = b1.getCreatedOn();
                    Date d2 = b2.getCreatedOn();
                    if (d1 == null && d2 == null) return 0;
                    if (d1 == null) return 1;
                    if (d2 == null) return -1;
                    return d2.compareTo(d1); // Descending order
                });
                
                // Take the 3 most recent
                for (int i = 0; i < Math.min(3, fullPreviousBoards.size()); i++) {
                    SessionBoard previousBoard = fullPreviousBoards.get(i);
                    if (previousBoard != null) {
                        // Reload previous board by ID
                        SessionBoard reloadedBoard = sessionBoardRepository.findById(previousBoard.getId());
                        
                        if (reloadedBoard != null && reloadedBoard.getSession() != null) {
                            String sessionName = reloadedBoard.getSession().getTitle();
                            
                            // Ensure sessionName is not null
                            if (sessionName != null && !sessionName.trim().isEmpty()) {
                                Double votePercentage = calculateConfidenceVotePercentage(reloadedBoard);
                                result.put(sessionName, votePercentage);
                                LOGGER.debug("Previous PI {} confidence vote: {}", sessionName, votePercentage);
                            } else {
                                LOGGER.warn("Previous board {} has null or empty session title", reloadedBoard.getId());
                            }
                        } else {
                            LOGGER.warn("Could not reload previous board {} or session is null", previousBoard.getId());
                        }
                    }
                }
            }
            
            // Log the complete map for debugging
            StringBuilder debugMsg = new StringBuilder("Confidence vote percentages - Current: ")
                .append(result.get("current"));
            for (Map.Entry<String, Double> entry : result.entrySet()) {
                if (!"current".equals(entry.getKey())) {
                    debugMsg.append(", ").append(entry.getKey()).append(": ").append(entry.getValue());
                }
            }
            LOGGER.debug(debugMsg.toString());
            
        } catch (Exception e) {
            LOGGER.error("Error getting confidence vote percentages: " + StringUtils.getTraceString(e));
        }
        
        return result;
    }

}
