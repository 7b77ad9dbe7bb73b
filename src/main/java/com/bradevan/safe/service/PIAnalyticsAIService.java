/*
 * Declares report storing, listing and starring, plus background report jobs that are started,
 * polled and acknowledged. Each method returns a string-keyed map and may throw any exception.
 */
package com.bradevan.safe.service;

import java.util.Map;

public interface PIAnalyticsAIService {
	Map<String, Object> saveReport(Map<String, Object> body) throws Exception;

	/**
	 * Page and size are plain ints with a board id string, and the interface sets no range on
	 * them.
	 */
	Map<String, Object> listReports(int page, int size, String boardId) throws Exception;

	Map<String, Object> getReport(String reportId) throws Exception;

	Map<String, Object> deleteReport(String reportId) throws Exception;

	Map<String, Object> toggleStarReport(String reportId) throws Exception;

	Map<String, Object> updateReport(String reportId, Map<String, Object> body) throws Exception;

	/**
	 * All five arguments are strings passed by position, so callers must keep the order: board id,
	 * template format, name, description, then type.
	 */
	Map<String, Object> startBackgroundGeneration(String boardId, String templateFormat, String reportName,
	                                               String reportDescription, String reportType) throws Exception;

	Map<String, Object> getJobStatus(String jobId) throws Exception;

	Map<String, Object> getUserJobs() throws Exception;

	Map<String, Object> acknowledgeJob(String jobId) throws Exception;

	Map<String, Object> getUnacknowledgedJobs() throws Exception;

	Map<String, Object> checkPendingJob(String boardId) throws Exception;

	Map<String, Object> getRecentCompletedJobsForBoard(String boardId) throws Exception;

}
