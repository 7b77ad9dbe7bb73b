package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AIReportJob;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Status values are matched as literal strings, so they must equal what is stored. Every query
 * here requires archive to be false, and a document with no archive field does not match. Listing
 * and counting pending jobs use the same filter, so the count equals the size of the pending list.
 */
@Repository
public interface AIReportJobRepository extends MongoRepository<AIReportJob, String> {

    /**
     * Find jobs that are QUEUED or PROCESSING for a specific user.
     * Excludes archived jobs.
     */
    @Query("{ 'userId': ?0, 'status': { $in: ['QUEUED', 'PROCESSING'] }, 'archive': false }")
    List<AIReportJob> findPendingJobsByUser(String userId);

    /**
     * Find jobs that completed for a user but are NOT yet acknowledged.
     * Also includes FAILED jobs.
     * Excludes archived jobs.
     */
    @Query("{ 'userId': ?0, 'status': { $in: ['COMPLETED', 'FAILED'] }, 'acknowledged': false, 'archive': false }")
    List<AIReportJob> findUnacknowledgedJobs(String userId);

    /**
     * Find a single job by id.
     */
    AIReportJob findById(String id);

    /**
     * Count how many jobs are currently running (QUEUED + PROCESSING) for a user.
     * Excludes archived jobs.
     */
    @Query(value = "{ 'userId': ?0, 'status': { $in: ['QUEUED', 'PROCESSING'] }, 'archive': false }", count = true)
    long countRunningJobsByUser(String userId);

    /**
     * Find the user's AI jobs.
     * Excludes archived jobs.
     */
    List<AIReportJob> findTop10ByUserIdAndArchiveFalseOrderByCreatedOnDesc(String userId);

    /**
     * Completed jobs of a user for a board, completed at or after the given date.
     * Excludes archived jobs.
     */
    @Query("{ 'boardId': ?0, 'userId': ?1, 'status': 'COMPLETED', 'archive': false, 'completedAt': { $gte: ?2 } }")
    List<AIReportJob> findRecentCompletedJobsByBoardAndUserId(String boardId, String userId, Date completedAt);

}
