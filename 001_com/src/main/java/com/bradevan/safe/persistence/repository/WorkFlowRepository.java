/*
 * Spring Data MongoDB repository for WorkFlow documents, with lookups by default flag, workflow
 * type and tenant. Reads and deletes are also keyed on pairs of sessionId, solutionId or almId
 * with tfsProjectId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface WorkFlowRepository extends MongoRepository<WorkFlow, String> {

	/**
	 * Single-result lookup of the workflow flagged as default; Spring Data throws if more than one
	 * matches.
	 */
	WorkFlow findByIsDefaultIsTrue();

	/**
	 * Sorted by createdOn ascending and trimmed to four fields. A null or missing workflowType
	 * also matches.
	 */
	@Query(fields = "{ 'id' : 1, 'title' : 1, 'isDefault' : 1, 'createdOn'  : 1 }")
	List<WorkFlow> findAllByWorkflowTypeOrWorkflowTypeIsNullOrderByCreatedOn(String workflowType);

	Long countByTenantAndArchiveFalse(String tenant);

	public List<WorkFlow> findAllByWorkflowType(String workflowType);

	public WorkFlow findBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);

	public List<WorkFlow> findAllByTfsProjectIdIsNull();

	public List<WorkFlow> findAllByTfsProjectIdIsNullAndArchiveTrue();

	public WorkFlow findOneByIdAndArchiveTrue(String workflowId);

	public List<WorkFlow> findBySessionId(String itemId);
	
	public List<WorkFlow> findBySessionIdIn(List<String> itemIds);

	public WorkFlow findByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

	public void deleteBySessionIdAndTfsProjectId(String itemId, String tfsProjectId);

	public WorkFlow findByIsDefaultIsTrueAndWorkflowType(String workflowType);

	public WorkFlow findBySolutionIdAndTfsProjectId(java.lang.String solutionId, String itemId);
	
	public List<WorkFlow> findBySolutionId(String solutionId);

	public void deleteBySolutionIdAndTfsProjectId(java.lang.String solutionId, String itemId);

	/**
	 * Arguments bind by position: the first is matched against tfsProjectId and the second against
	 * almId, regardless of the parameter names.
	 */
	public void deleteByTfsProjectIdAndAlmId(String itemId, String tfsProjectId);
}
