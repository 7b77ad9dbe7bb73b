/*
 * Spring Data MongoDB repository for Status documents keyed by String ids. It looks up statuses by
 * ALM project key, issue type and status id, session, solution, workflow, tenant or category, and
 * deletes them or tests for their existence by the same keys. Most methods are queries derived
 * from their names, and several use @Query for a hand-written filter or a field projection. Any
 * field left out of a projection is unset on the returned Status. Words between find and By, such
 * as Statsues, IdAndTitle or Projected, are ignored by the name parser and serve only to make each
 * method name distinct.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface StatusRepository extends MongoRepository<Status, String> {

	
	/**
	 * workFlow is left out of the loaded documents.
	 */
	@Query(fields = "{ 'workFlow' : 0}")
	List<Status> findByJiraProjKeyNotNull();

	List<Status> findByJiraProjKeyNotNullAndTenantAndArchive(String tenant, Boolean archive); 
	
	List<Status> findByJiraProjKeyNotNullAndItemTypeIs(String itemType);
	
	List<Status> findByJiraProjKeyNotNullAndSessionIdAndItemType(String sessionId, String itemType);
	
	/**
	 * Parameters bind by position to the properties in the method name, not by their own names:
	 * here type filters itemType and statusId filters jiraStatusId. A single-result method returns
	 * null when nothing matches and throws IncorrectResultSizeDataAccessException when more than
	 * one document matches.
	 */
	Status findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchive(String jiraProjectKey, String type, String jiraIssueTypeId, String statusId, String tenant, Boolean isArchived);
	
	/**
	 * Both findByIdIn overloads run the same query. A List argument binds to the List overload
	 * below, the more specific type, and any other Collection binds to this one.
	 */
	List<Status> findByIdIn(Collection<String> ids);
	
	List<Status> findByIdInOrWorkFlowIdIn(Collection<String> ids, Collection<String> workFlowIds);
	
	Status findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(String jiraProjectKey, String type, String jiraIssueTypeId, String statusId, String tenant, Boolean isArchived, String sessionId);

	Status findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(String jiraProjectKey, String jiraIssueTypeId, String statusId, String tenant, Boolean isArchived, String almId);

	@Query(fields = "{ 'workFlow' : 0}")
	List<Status> findByWorkFlow(WorkFlow workFlow);
	
	/**
	 * Filters on workFlow alone and loads only id and title.
	 */
	@Query(fields = "{ 'id' : 1, 'title' : 1 }")
	List<Status> findIdAndTitleByWorkFlow(WorkFlow workFlow);

	@Query(fields = "{ 'workFlow' : 0}")
	List<Status> findByWorkFlowAndCategory(WorkFlow workFlow, String category);
	
	/**
	 * Matches the referenced id of the DBRef through workFlow.$id and loads only title, category
	 * and color, plus the _id that MongoDB returns by default.
	 */
	@Query(value= "{ 'workFlow.$id' : { $in : ?0 } }", fields = "{ 'title' : 1, 'category': 1, 'color': 1 }")
	List<Status> findByWorkFlowIdIn(List<ObjectId> workFlowIds);

	@Query(value= "{ 'workFlow.$id' : { $in : ?0 } }", fields = "{ 'title' : 1, 'category': 1, 'color': 1 }")
	public List<Status> findByWorkFlowIn(List<WorkFlow> workFlows);

	//Only the listed fields are loaded; a new field must be added here to be returned
	@Query(fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1}")
	public List<Status> findStatsuesByWorkFlowIdIn(List<String> workFlowIds);

	//Only the listed fields are loaded; a new field must be added here to be returned
	@Query(fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1}")
	List<Status> findStatsuesByJiraProjKeyNotNullAndSessionIdInAndItemType(List<String> sessionIds, String itemType);

	Status findBySessionIdAndJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchive(
			String sessionId, String jiraProjectKey, String type, String jiraIssueTypeId, String statusId, String tenant, Boolean isArchived);

	List<Status> findByJiraProjKeyAndSessionId(String jiraProjectKey, String sessionId);
	
	List<Status> findByJiraProjKeyInAndSessionId(Set<String> jiraProjectKeys, String sessionId);

	/**
	 * Removes every status that matches both keys.
	 */
	void deleteByJiraProjKeyAndSessionId(String jiraProjectKey, String sessionId);

	List<Status> findBySessionId(String sessionId);
	
	@Query(value = "{ 'sessionId' : ?0 }", fields = "{ 'title' : 1, 'category': 1, 'color': 1 }")
	public List<Status> findStatusesBySessionId(String sessionId);

	/**
	 * The hand-written $or matches statuses whose sessionId is in the first list or whose
	 * workFlow.id is in the second; the String overload below derives a single-session form from
	 * its name.
	 */
	@Query(value = "{ $or : [ { 'sessionId' : { $in : ?0 } }, { 'workFlow.id' : { $in : ?1 } } ] }")
	List<Status> findBySessionIdOrWorkFlowIdIn(List<String> sessionIds, List<String> workFlowIds);

	List<Status> findBySessionIdOrWorkFlowIdIn(String sessionId, List<String> workFlowIds);

	List<Status> findBySessionIdAndJiraProjKeyExists(String sessionId);

	List<Status> findBySessionIdAndTfsProjectIdExists(String sessionId);

	List<Status> findBySessionIdAndJiraProjKeyExists(String sessionId, Boolean isJira);

	List<Status> findBySessionIdAndTfsProjectIdExists(String sessionId, Boolean isJira);

	List<Status> findBySessionIdIn(List<String> sessionIds);

	List<Status> findBySolutionIdOrSessionIdIn(String solutionId, List<String> sessionIds);

	List<Status> findBySessionIdAndJiraProjKeyAndJiraIssueTypeIdAndJiraStatusId(String sessionId, String jiraProjKey,
			String jiraIssueTypeId, String jiraStatusId);

	List<Status> findBySessionIdAndJiraProjKeyAndJiraStatusId(String sessionId, String jiraProjKey, String jiraStatusId);

	List<Status> findBySessionIdAndJiraStatusId(String sessionId, String jiraStatusId);
	
	List<Status> findByJiraProjKeyInAndAlmId(Set<String> jiraProjectKeys, String almId);
	
	Status findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndAlmId(String jiraProjectKey, String jiraIssueTypeId, String statusId, String almId);

	/**
	 * True when at least one status matches both keys.
	 */
	boolean existsByJiraProjKeyAndSessionId(String jiraProjectKey, String sessionId);

	void deleteBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);
	void deleteBySolutionIdAndTfsProjectId(String solutionId, String tfsProjectId);
	

	@Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'workFlowItemType' : 1, 'categoryMappingByCollectionId' : 1}")
	public List<Status> findStatusByIdIn(List<String> ids);

	public List<Status> findByIdIn(List<String> ids);

	/**
	 * The first argument, whatever its name, filters tfsProjectId.
	 */
	@Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'workFlowItemType' : 1, 'categoryMappingByCollectionId' : 1}")
	public List<Status> findStatusByTfsProjectIdAndAlmId(String solutionId, String almId);

	@Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'categoryMappingByCollectionId' : 1}")
	List<Status> findByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

	/**
	 * Same filter as findByTfsProjectIdAndAlmId, but without a projection, so every field is
	 * loaded.
	 */
	List<Status> findStatusAllByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

	@Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1}")
	public List<Status> findByTfsProjectIdAndAlmIdAndItemType(String tfsProjectId, String almId, String itemType);

	@Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1}")
	public List<Status> findByTfsProjectIdAndItemTypeAndTenant(String tfsProjectId, String itemType, String tenant);

	void deleteByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

	public List<Status> findByAlmId(String almId);

	/**
	 * Only id and category are loaded.
	 */
	@Query(fields = "{ 'id' : 1, 'category' : 1 }")
	public List<Status> findByCategory(String category);


	//Only the listed fields are loaded; a new field must be added here to be returned
	@Query(fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1, 'itemType' : 1}")
	List<Status> findStatusesBySessionIdIn(List<String> sessionIds);

	/**
	 * Unlike the session-based projection above, this one leaves out color and adds
	 * categoryMappingByCollectionId.
	 */
	@Query(value = "{ '_id': { $in: ?0 } }", fields = "{ 'id': 1, 'category': 1,'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1, 'itemType' : 1, 'categoryMappingByCollectionId' : 1}")
	public List<Status> findProjectedByIdIn(List<String> ids);

	public Status findById(String id);

}
