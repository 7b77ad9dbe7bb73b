package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AITokenConsumption;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for AITokenConsumption.
 * Provides MongoDB read/write operations for token consumption records.
 */
@Repository
public interface AITokenConsumptionRepository extends MongoRepository<AITokenConsumption, String> {

    /**
     * Get all token consumption records for a user ordered by most recent usage first.
     * @param userId The user identifier.
     * @return list of AITokenConsumption records.
     */
    List<AITokenConsumption> findByUserIdOrderByConsumedOnDesc(String userId);

    /**
     * Get all consumption records for a company, most recent first.
     * @param companyId The company identifier.
     * @return list of AITokenConsumption records.
     */
    List<AITokenConsumption> findByCompanyIdOrderByConsumedOnDesc(String companyId);

    /**
     * Get the company's consumption history in timeline order.
     * @param companyId The company identifier.
     * @return list of AITokenConsumption records.
     */
    List<AITokenConsumption> findByCompanyIdOrderByConsumedOnAsc(String companyId);

    /**
     * Get all token consumption records for the given user IDs.
     * @param userIds The user identifiers.
     * @return list of AITokenConsumption records.
     */
    List<AITokenConsumption> findByUserIdInOrderByConsumedOnDesc(List<String> userIds);

}
