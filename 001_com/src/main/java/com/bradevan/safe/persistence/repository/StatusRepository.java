/*
 * Declares Spring Data MongoDB queries for Status documents: finders, deletes and an existence
 * check, most derived from their method names. They select statuses by Jira project, issue type
 * and status ids, or by TFS project, ALM id, session, solution, category, workflow or id set. Some
 * are also scoped by tenant and archive flag. Several attach a fields projection so only part of
 * each document is loaded, and the other fields of the returned Status objects stay unset.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface StatusRepository extends MongoRepository<Status, String> {

    /**
     * Matches every status with a non-null jiraProjKey, across all tenants and archive states.
     */
    List<Status> findByJiraProjKeyNotNull();
    List<Status> findByJiraProjKeyNotNullAndTenantAndArchive(String tenant,Boolean archive);
    List<Status> findByJiraProjKeyNotNullAndItemTypeIs(String itemType);
    List<Status> findByJiraProjKeyNotNullAndSessionIdAndItemType(String sessionId,String itemType);
    /**
     * Single-result finders like this return null when nothing matches and throw
     * IncorrectResultSizeDataAccessException when several documents match, so the key combination
     * must be unique.
     */
    Status findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchive(String jiraProjKey, String itemType, String  jiraIssueTypeId, String jiraStatusId,String tenant,Boolean archive);
    /**
     * Overloaded by the List version below: a List argument binds to that one, other collections
     * such as a Set bind here, and both derive the same $in query.
     */
    List<Status> findByIdIn(Collection<String> ids);
    /**
     * A status qualifies when either its id or its workflow id is listed.
     */
    List<Status> findByIdInOrWorkFlowIdIn(Collection<String> ids,Collection<String> workflowIds);
    Status findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(String jiraProjKey, String itemType, String  jiraIssueTypeId, String jiraStatusId,String tenant,Boolean archive,String sessionId);
    Status findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(String jiraProjKey, String jiraIssueTypeId, String jiraStatusId, String tenant, Boolean archive,String almId);

    /**
     * The projection drops the workFlow field, so the returned statuses carry no workflow even
     * though they were matched by it.
     */
    @Query(fields = "{ 'workFlow' : 0}")
    List<Status> findByWorkFlow(WorkFlow workflow);

    @Query(fields = "{ 'workFlow' : 0}")
    List<Status> findByWorkFlowAndCategory(WorkFlow workflow, String categoryName);


    // Fetches every Status document whose workFlow id is in the list.
    List<Status> findByWorkFlowIdIn(List<String> workflowIds);

    /**
     * Words between find and By are ignored in derived names, so this matches like
     * findByWorkFlowIdIn but loads only the listed fields.
     */
    @Query(
            fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1}"
    )
    List<Status> findStatsuesByWorkFlowIdIn(List<String> workflowIds);

    /**
     * Requires a non-null jiraProjKey, a session id from the list and an exact itemType, with the
     * same projection as above.
     */
    @Query(
            fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1}"
    )
    List<Status> findStatsuesByJiraProjKeyNotNullAndSessionIdInAndItemType(List<String> sessionId, String type);

    Status findBySessionIdAndJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchive(String sessionId, String jiraProjKey, String itemType, String  jiraIssueTypeId, String jiraStatusId,String tenant,Boolean archive);

    List<Status> findByJiraProjKeyAndSessionId(String projectKey, String sessionId);

    List<Status> findByJiraProjKeyInAndSessionId(Set<String> projectKey, String sessionId);

    /**
     * Removes every status with this project key and session; nothing happens when none match.
     */
    void deleteByJiraProjKeyAndSessionId(String projectKey, String sessionId);

    List<Status> findBySessionId(String sessionId);

    // Fetch by session *or* workflow
    @Query(value = "{ $or : [ { 'sessionId' : { $in : ?0 } }, { 'workFlow.id' : { $in : ?1 } } ] }")
    List<Status> findBySessionIdOrWorkFlowIdIn(List<String> sessionIds, List<String> workflowIds);

    // Fetch by session *or* workflow (single sessionId)
    List<Status> findBySessionIdOrWorkFlowIdIn(String sessionId, List<String> workflowIds);

    List<Status> findBySessionIdAndJiraProjKeyExists(String sessionId);
    List<Status> findBySessionIdAndTfsProjectIdExists(String sessionId);

    /**
     * The exists flag selects statuses that have the field when true, and those that lack it when
     * false.
     */
    List<Status> findBySessionIdAndJiraProjKeyExists(String sessionId, Boolean exists);
    List<Status> findBySessionIdAndTfsProjectIdExists(String sessionId, Boolean exists);

    List<Status> findBySessionIdIn(List<String> sessionId);
    /**
     * Either condition suffices: a status of the solution, or one of any listed session.
     */
    List<Status> findBySolutionIdOrSessionIdIn(String solutionId, List<String> sessionId);

    List<Status> findBySessionIdAndJiraProjKeyAndJiraIssueTypeIdAndJiraStatusId(String sessionId, String jiraProjKey, String jiraIssueTypeId, String jiraStatusId);
    List<Status> findBySessionIdAndJiraProjKeyAndJiraStatusId(String sessionId, String jiraProjKey, String jiraStatusId);
    List<Status> findBySessionIdAndJiraStatusId(String sessionId, String jiraStatusId);

    List<Status> findByJiraProjKeyInAndAlmId(Set<String> projectKeys,String almId);
    Status findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndAlmId(String jiraProjKey, String jiraIssueTypeId, String jiraStatusId,String almId);
    /**
     * True when at least one status has this project key and session.
     */
    boolean existsByJiraProjKeyAndSessionId(String jiraProjKey, String sessionId);

    void deleteBySessionIdAndTfsProjectId(String sessionId, String tfsProjectId);
    void deleteBySolutionIdAndTfsProjectId(String solutionId, String tfsProjectId);

    /**
     * Loads only title, category, itemType, workFlowItemType and categoryMappingByCollectionId,
     * plus _id.
     */
    @Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'workFlowItemType' : 1, 'categoryMappingByCollectionId' : 1}")
    List<Status> findStatusByIdIn(List<String> ids);

    List<Status> findByIdIn(List<String> ids);

    @Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'workFlowItemType' : 1, 'categoryMappingByCollectionId' : 1}")
    List<Status> findStatusByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

    /**
     * Unlike findStatusByTfsProjectIdAndAlmId, this projection leaves out workFlowItemType.
     */
    @Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1, 'categoryMappingByCollectionId' : 1}")
    List<Status> findByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

    /**
     * No projection applies, so full documents are loaded despite the extra words before By.
     */
    List<Status> findStatusAllByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

    @Query(fields = "{ 'title' : 1, 'category' : 1, 'itemType' : 1}")
    List<Status> findByTfsProjectIdAndAlmIdAndItemType(String tfsProjectId, String almId, String itemType);

    /**
     * Removes every status of this TFS project and ALM id.
     */
    void deleteByTfsProjectIdAndAlmId(String tfsProjectId, String almId);

    List<Status> findByAlmId(String almId);

    /**
     * Loads only id and category, which is enough to tell which statuses belong to the category.
     */
    @Query(fields = "{ 'id' : 1, 'category' : 1 }")
    List<Status> findByCategory(String category);

    /**
     * Same fields as findStatsuesByWorkFlowIdIn plus itemType, for all statuses of the listed
     * sessions.
     */
    @Query(fields = "{ 'category' : 1, 'color' : 1, 'id' : 1 , 'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1, 'itemType' : 1}")
    List<Status> findStatusesBySessionIdIn(List<String> sessionIds);

    /***
    Projected‐fields finder for Status.
    Returns only the id, category, title, Jira, TFS and itemType fields.
    */
    @Query(
            value = "{ '_id': { $in: ?0 } }",
            fields = "{ 'id': 1, 'category': 1,'title' : 1, 'jiraProjKey' : 1, 'jiraIssueTypeId' : 1, 'jiraStatusId' : 1, 'jiraStatusCatId' : 1, 'tfsId' : 1, 'tfsProject' : 1, 'tfsProjectId' : 1, 'itemType' : 1}"
    )
    List<Status> findProjectedByIdIn(List<String> ids);


    Status findById(String id);
}
