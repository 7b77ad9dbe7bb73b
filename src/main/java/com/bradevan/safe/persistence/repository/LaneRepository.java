/*
 * Spring Data MongoDB repository that looks up lanes by id and tenant or by board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Lane;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LaneRepository extends MongoRepository<Lane, String> {
	
	public Lane findByIdAndTenant(String id, String tenant);
	
	/**
	 * Filters on board id alone, with no tenant condition.
	 */
	public List<Lane> findByBoardId(String boardId);
}
