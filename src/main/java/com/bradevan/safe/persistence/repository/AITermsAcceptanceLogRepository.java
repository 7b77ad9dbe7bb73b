package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AITermsAcceptanceLog;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for AITermsAcceptanceLog.
 * Provides MongoDB read/write/delete operations for AI terms acceptance activity logs.
 */
@Repository
public interface AITermsAcceptanceLogRepository extends MongoRepository<AITermsAcceptanceLog, String> {

    /**
     * Fetch audit history for a specific user.
     *
     * @param userId user identifier
     * @return list of acceptance / revocation events
     */
    List<AITermsAcceptanceLog> findByUserIdOrderByAcceptedAtDesc(String userId);

    /**
     * Fetch audit history for a company.
     *
     * @param companyId company identifier
     * @return list of acceptance / revocation events
     */
    List<AITermsAcceptanceLog> findByCompanyIdOrderByAcceptedAtDesc(String companyId);

    /**
     * Latest acceptance/revocation log for a user.
     *
     * @param userId user identifier
     * @return latest AITermsAcceptanceLog, or null
     */
    AITermsAcceptanceLog findFirstByUserIdOrderByAcceptedAtDesc(String userId);

    /**
     * Fetch audit history for a user within a particular company.
     *
     * @param userId    user identifier
     * @param companyId company identifier
     * @return list of acceptance / revocation events
     */
    List<AITermsAcceptanceLog> findByUserIdAndCompanyIdOrderByAcceptedAtDesc(
            String userId, String companyId);

    /**
     * Find the latest acceptance log for a specific terms version.
     *
     * @param userId       user identifier
     * @param companyId    company identifier
     * @param termsVersion terms version
     * @return latest matching AITermsAcceptanceLog, or null
     */
    AITermsAcceptanceLog findFirstByUserIdAndCompanyIdAndTermsVersionOrderByAcceptedAtDesc(
            String userId, String companyId, String termsVersion);

}
