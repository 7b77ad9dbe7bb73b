package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AIAnalyticsReport;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * Persistence layer for AI Analytics Reports.
 */
public interface AIAnalyticsReportRepository extends MongoRepository<AIAnalyticsReport, String> {
    /**
     * Fetch a single report by ID – returning full content.
     */
    Optional<AIAnalyticsReport> findById(String id);

    /**
     * Reports of the given type for a board.
     */
    List<AIAnalyticsReport> findByBoardIdAndReportType(String boardId, AIAnalyticsReport.ReportType reportType);

    /**
     * Paginated list of reports of the given type for a creator, newest first.
     */
    Page<AIAnalyticsReport> findByCreatedByAndReportTypeOrderByCreatedOnDesc(String userId ,PageRequest pageable, AIAnalyticsReport.ReportType reportType);

    /**
     * All reports for a board (no pagination), newest first.
     */
    List<AIAnalyticsReport> findByBoardIdOrderByCreatedOnDesc(String boardId);

    /**
     * Paginated list of reports for a creator, newest first.
     */
    Page<AIAnalyticsReport> findByCreatedByOrderByCreatedOnDesc(String createdBy, Pageable pageable);

    /**
     * Only statsSnapshotKey is loaded, plus _id, which MongoDB returns unless excluded. Every
     * other field of the result is null, so saving it back would replace the stored report without
     * those fields. Returns the newest matching report, or null when none exists. Here reportType
     * is passed as a String.
     */
    @Query(fields = "{ 'statsSnapshotKey' : 1 }")
    AIAnalyticsReport findFirstByBoardIdAndReportTypeOrderByCreatedOnDesc(String boardId, String reportType);
}
