/*
 * Declares the Spring Data MongoDB lookups for WorkFlow documents. It covers workflows with no
 * tfsProjectId and workflows tied to a project through a session, solution or ALM id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface WorkFlowRepository extends MongoRepository<WorkFlow, String> {
	/**
	 * Returns the default workflow, null if none is flagged, and an exception if more than one is.
	 */
	WorkFlow findByIsDefaultIsTrue();
	
	/**
	 * Includes workflows that have no workflowType, sorts by createdOn ascending, and loads only
	 * id, title, isDefault and createdOn.
	 */
	@Query(fields = "{ 'id' : 1, 'title' : 1, 'isDefault' : 1, 'createdOn'  : 1 }")
	List<WorkFlow> findAllByWorkflowTypeOrWorkflowTypeIsNullOrderByCreatedOn(String workflowType);

	@Query(fields = "{ 'id' : 1, 'title' : 1, 'isDefault' : 1, 'createdOn'  : 1, 'workflowType' : 1 }")
	List<WorkFlow> findWorkflowsByIdIn(List<String> idList);

	@Query(fields = "{ 'id' : 1, 'title' : 1, 'isDefault' : 1, 'createdOn'  : 1, 'workflowType' : 1 }")
	List<WorkFlow> findWorkflowsByTfsProjectIdIsNullAndWorkflowTypeIn(List<String> workflowTypes);

	Long countByTenantAndArchiveFalse(String tenant);

	List<WorkFlow> findAllByWorkflowType(String workflowType);

	WorkFlow findBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);

	/**
	 * Each list is checked on its own, so any listed session with any listed project matches, not
	 * just entries at the same position.
	 */
	List<WorkFlow> findBySessionIdInAndTfsProjectIdIn(List<String> sessionIds, List<String> tfsProjectIds);

	List<WorkFlow> findAllByTfsProjectIdIsNull();

	List<WorkFlow> findAllByTfsProjectIdIsNullAndArchiveTrue();

	/**
	 * Returns null unless the workflow exists and is archived.
	 */
	WorkFlow findOneByIdAndArchiveTrue(String id);

	List<WorkFlow> findBySessionId(String sessionId);

	List<WorkFlow> findBySessionIdIn(List<String> sessionIds);

	WorkFlow findByTfsProjectIdAndAlmId(String tfsProjectId,String almId);

	void deleteBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);

	WorkFlow findByIsDefaultIsTrueAndWorkflowType(String workflowType);

	WorkFlow findBySolutionIdAndTfsProjectId(String solutionId, String tfsProjectId);

	List<WorkFlow> findBySolutionId(String solutionId);

	void deleteBySolutionIdAndTfsProjectId(String solutionId, String tfsProjectId);

	void deleteByTfsProjectIdAndAlmId(String tfsProjectId,String almId);
}
