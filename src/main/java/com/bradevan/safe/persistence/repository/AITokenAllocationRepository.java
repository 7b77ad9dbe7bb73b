package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AITokenAllocation;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for AITokenAllocation.
 * Provides MongoDB read/write operations for token allocation records.
 */
@Repository
public interface AITokenAllocationRepository extends MongoRepository<AITokenAllocation, String> {

    /**
     * Fetch a specific allocation record by ID.
     * @param allocationId The allocation document ID.
     * @return AITokenAllocation or null.
     */
    AITokenAllocation findById(String allocationId);

    /**
     * Get all token allocations for a user ordered by most recent allocation first.
     * @param userId The user identifier.
     * @return list of AITokenAllocation records.
     */
    List<AITokenAllocation> findByUserIdOrderByAllocatedOnDesc(String userId);

    /**
     * Get all allocation records for a company ordered by the latest allocation first.
     * @param companyId the company identifier.
     * @return list of AITokenAllocation records.
     */
    List<AITokenAllocation> findByCompanyIdOrderByAllocatedOnDesc(String companyId);

    /**
     * Get all allocation records for the company.
     * @param companyId the company identifier
     * @return list of AITokenAllocation records.
     */
    List<AITokenAllocation> findByCompanyId(String companyId);


}
