/*
 * Spring Data MongoDB repository for KendisStats documents, looked up by company.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.KendisStats;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface KendisStatsRepository extends MongoRepository<KendisStats, String> {
    public KendisStats findByCompanyId(String companyId);

    /**
     * $gte also includes documents whose lastActive equals the argument; the projection returns
     * only companyId and updatedOn besides the id.
     */
    @Query(value = "{'lastActive': {$gte : ?0}}", fields = "{'companyId': 1, 'updatedOn':  1}")
    public List<KendisStats> findCompanyIdsByLastActiveAfter(Date lastActive);
}
