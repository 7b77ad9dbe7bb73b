/*
 * Spring Data MongoDB repository for WorkFlowItemType documents, read and deleted as groups keyed
 * by tfsProjectId together with a sessionId, a solutionId or an almId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkFlowItemType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkFlowItemTypeRepository extends MongoRepository<WorkFlowItemType, String> {
	List<WorkFlowItemType> findBySessionIdAndTfsProjectId(String sessionId,
			String tfsProjectId);

	/**
	 * Removes every item type that matches the pair and returns nothing, so the finder above is
	 * the way to read them before removal.
	 */
	void deleteBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);

	public List<WorkFlowItemType> findBySolutionIdAndTfsProjectId(java.lang.String solutionId, String tfsProjectId);

	public void deleteBySolutionIdAndTfsProjectId(java.lang.String solutionId, String tfsProjectId);

	public List<WorkFlowItemType> findByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

	public void deleteByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

}
