/*
 * Spring Data derives a MongoDB query from each method name. Each single-result finder expects at
 * most one match.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TimeSeriesSyncStatusRepository extends MongoRepository<TimeSeriesSyncStatus, String> {

    List<TimeSeriesSyncStatus> findByTenant(String tenantId);

    TimeSeriesSyncStatus findByItemType(String itemType);

    TimeSeriesSyncStatus findByItemTypeAndTenant(String itemType, String tenantId);

}
