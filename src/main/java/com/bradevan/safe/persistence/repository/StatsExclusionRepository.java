/*
 * Finds the stats exclusion for one session and view type; both must match, and null comes back
 * when none does.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StatsExclusion;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StatsExclusionRepository extends MongoRepository<StatsExclusion, String> {

	StatsExclusion findBySessionIdAndViewType(String sessionId, String viewType);

}
