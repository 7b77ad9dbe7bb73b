/*
 * Reads dashboards by key, or by an id list combined with ownership.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DashboardRepository extends MongoRepository<Dashboard, String> {
	/**
	 * Matches dashboards whose id is in the list or whose owner is the given user. A user's own
	 * dashboards appear even when absent from the list.
	 */
	List<Dashboard> findByIdInOrOwner(List<String> dashboards, User loggedInUser);
	public Dashboard findByKey(String key);
	
}
