/*
 * Spring Data MongoDB repository that stores board stats for a board, a session and an analytics
 * report type, and reads and deletes them by that key.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AIAnalyticsReport;
import com.bradevan.safe.persistence.entity.PiBoardStats;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PIBoardStatsRepository extends MongoRepository<PiBoardStats, String> {

	/**
	 * Returns one document for the board, session and report type, with createdOn ascending as the
	 * sort order.
	 */
	public PiBoardStats findByBoardIdAndSessionIdAndReportTypeOrderByCreatedOnAsc(String boardId, String sessionId, AIAnalyticsReport.ReportType reportType);
	
	/**
	 * The derived delete removes every document matching all three values.
	 */
	public void deleteByBoardIdAndSessionIdAndReportType(String boardId, String sessionId, AIAnalyticsReport.ReportType reportType);
	
}
