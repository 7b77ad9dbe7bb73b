/*
 * Spring Data MongoDB generates this repository of Session documents at runtime from the method
 * names, and from @Query where one is given. Lookups go by Jira and TFS ALM configurations,
 * workspace, workflow, risk register, survey and id, and counts are scoped by tenant, risk
 * register or workflow together with the archive flag. Where @Query lists fields, the result is a
 * partial session holding only those fields plus _id. Every method is independent: there is no
 * shared state and no call order to follow.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.Questionnaire;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * Ids are Strings, and the inherited CRUD methods apply to full Session documents.
 */
public interface SessionRepository extends MongoRepository<Session, String> {

    /**
     * Returns full documents whose almConfigurations value is among those given; an empty list
     * matches nothing, because $in over an empty array finds no document.
     */
    public List<Session> findByAlmConfigurationsIn(List<AlmConfigurations> almConfigurations);

    /**
     * Loads only the listed fields; the other session fields stay unset, so these results must not
     * be saved.
     */
    @Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1}")
    public List<Session> findSessionsByAlmConfigurationsIn(List<AlmConfigurations> almConfigurations);

    /**
     * Matches the same configurations as the method above but also needs rowStatus to equal the
     * argument, and it adds workSpace to the projection.
     */
    @Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1,'workSpace' : 1}")
    public List<Session> findSessionsByAlmConfigurationsInAndRowStatus(List<AlmConfigurations> almConfigurations,Integer rowStatus);

    /**
     * The TFS counterpart of the previous method, with the same projection.
     */
    @Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1,'workSpace' : 1}")
    public List<Session> findSessionsByTfsAlmConfigurationsInAndRowStatus(List<TFSAlmConfigurations> tfsAlmConfigurations, Integer rowStatus);

    /**
     * Returns full documents rather than a projection.
     */
    public List<Session> findByTfsAlmConfigurationsIn(List<TFSAlmConfigurations> tfsAlmConfigurations);

    /**
     * OrderBy with no direction sorts by createdOn ascending, so the oldest session comes first;
     * the server sorts before projecting, so createdOn need not be loaded.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1 , 'syncStartEndDate' : 1}")
    public List<Session> findByAlmConfigurationsInOrderByCreatedOn(List<AlmConfigurations> almConfigurations);

    /**
     * The word Title between find and By does not affect the query; only rowStatus filters, and
     * the fields list decides what is loaded.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1}")
    public List<Session> findTitleByRowStatus(Integer rowStatus);

    /**
     * archive must equal the flag exactly, and the bucket fields are loaded as well.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1, 'syncStartEndDate' : 1, 'bucketEnabled' : 1, 'buckets' : 1}")
    public List<Session> findByAlmConfigurationsInAndArchiveOrderByCreatedOn(List<AlmConfigurations> almConfigurations, boolean archive);

    /**
     * The parameter is named almConfigurations, but the method name binds it to
     * tfsAlmConfigurations.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1, 'syncStartEndDate' : 1, 'bucketEnabled' : 1, 'buckets' : 1}")
    public List<Session> findByTfsAlmConfigurationsInAndArchiveOrderByCreatedOn(List<TFSAlmConfigurations> almConfigurations, boolean archive);

    /**
     * Single result; throws if several sessions share this ALM configuration.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1, 'syncStartEndDate' : 1}")
    public Session findByAlmConfigurations(AlmConfigurations almConfigurations);


    public List<Session> findByWorkSpaceIn(List<WorkSpace> workSpaces);
    /**
     * Sorted by title ascending; only title, id and almEnabled are loaded.
     */
    @Query(fields = "{ 'title' : 1, 'id' : 1, 'almEnabled' :  1}")
    public List<Session>  findByWorkSpaceInOrderByTitleAsc(List<WorkSpace> workSpaces);
    
    /**
     * Sessions of the given workspaces whose rowStatus equals the given one or is null.
     */
    @Query(value = "{ 'workSpace.id' : { '$in' : ?#{[0].![id]} }, '$or' : [ { 'rowStatus' : ?1 }, { 'rowStatus' : null } ] }", fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'rowStatus' : 1, 'loadOldObjectivesView' :  1, 'workSpace' : 1, 'sequence' : 1}")
    public List<Session> findByWorkSpaceInAndRowStatusOrRowStatusIsNull(List<WorkSpace> workSpaces, int rowStatus);

    public List<Session> findByWorkSpace(WorkSpace workSpace);
    
    /**
     * Each workflow finder matches one property, so finding every session that uses a workflow in
     * any role takes all three of these calls.
     */
    public List<Session> findByDependencyWorkFlow(WorkFlow workFlow);

    public List<Session> findByItemWorkFlow(WorkFlow workFlow);

    public List<Session> findBySubItemWorkFlow(WorkFlow workFlow);

    /**
     * Both workSpace and rowStatus must match exactly; a partial projection that must not be saved
     * back.
     */
    @Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' :1, 'workSpace' : 1, 'activeSessionBoard' : 1, 'almConfigurations':1, 'tfsAlmConfigurations' : 1, 'sequence' : 1 }")
    public List<Session> findPiBoardsByWorkSpaceAndRowStatus(WorkSpace workSpace, Integer rowStatus);

    /**
     * Loads id, title, activeSessionBoard and workSpace for each listed id.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' :1, 'workSpace' : 1 }")
    public List<Session> findSessionByIdIn(List<String> ids);

    /**
     * Counts non-archived sessions in the tenant that have no almConfigurations, whatever their
     * TFS configuration.
     */
    Long countByTenantAndArchiveFalseAndAlmConfigurationsIsNull(String tenant);
    /**
     * A session holding both kinds of configuration is counted here and also by the next method,
     * so the two counts can overlap.
     */
    Long countByTenantAndArchiveFalseAndAlmConfigurationsNotNull(String tenant);
    Long countByTenantAndArchiveFalseAndTfsAlmConfigurationsNotNull(String tenant);
	/**
	 * Counts only sessions with neither a Jira nor a TFS configuration.
	 */
	Long countByTenantAndArchiveFalseAndAlmConfigurationsIsNullAndTfsAlmConfigurationsIsNull(String tenant);

    /**
     * Includes archived sessions; the next method excludes them.
     */
    Long countByRiskRegisterId(String riskRegisterId);
    /**
     * Excludes archived sessions, while the count above includes them.
     */
    Long countByRiskRegisterIdAndArchiveFalse(String riskRegisterId);

    /**
     * Counts archived sessions too; the two counts below exclude them.
     */
    public Long countByItemWorkFlowId(String workFlowId);
    
    /**
     * Only sessions with archive false are counted.
     */
    public Long countByArchiveFalseAndDependencyWorkFlowId(String workFlowId);
    public Long countByArchiveFalseAndItemWorkFlowId(String workFlowId);

    /**
     * Takes String ids and returns full documents.
     */
    List<Session> findByIdIn(List<String> sessionIdList);

    /**
     * An explicit filter on _id with the list bound to ?0; only activeSessionBoard and _id come
     * back.
     */
    @Query(value = "{ '_id' : { $in : ?0 } }", fields = "{ 'activeSessionBoard' : 1 }")
    List<Session> findByIdsIn(List<String> sessionIdList);

    /**
     * Loads the TFS configurations but not the Jira almConfigurations.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'prefix' : 1, 'prefixColor' : 1, 'tfsAlmConfigurations' :  1}")
    List<Session> findSessionsByIdIn(List<String> sessionIds);

    /**
     * WorkSpaceId resolves to the nested path workSpace.id, so the caller passes an id rather than
     * a WorkSpace.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadNewStructureMilestones' : 1}")
    List<Session> findByWorkSpaceId(String workSpaceId);

    /**
     * rowStatus must match exactly, in addition to the workspace id.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadNewStructureMilestones' : 1, 'rowStatus' : 1}")
    List<Session> findByWorkSpaceIdAndRowStatus(String workSpaceId, Integer rowStatus);

    /**
     * Returns full documents for every session linked to the register.
     */
    List<Session> findByRiskRegisterId(String riskRegisterId);

    /**
     * Finds a session only if it has this id and also belongs to the given register.
     */
    Session findByIdAndRiskRegisterId(String id, String riskRegisterId);

    /**
     * Matches sessions whose register id is any one in the list.
     */
    List<Session> findByRiskRegisterIdIn(List<String> riskRegisterId);

    /**
     * This overload binds ObjectId values, while findByIdIn(List<String>) binds strings; the
     * argument type chooses the overload.
     */
    List<Session> findByIdIn(ArrayList<ObjectId> sessionIds);

    /**
     * Single result; throws if several sessions use the same survey id.
     */
    Session findByConfidenceVoteSurveyId(String confidenceVoteSurveyId);

    /**
     * Returns the full session for this id.
     */
    Session findById(String id);

    /**
     * Single result; throws if several sessions reference the given questionnaires.
     */
    @Query(fields = "{ 'id' : 1, 'title' : 1, 'confidenceVoteSurvey' : 1}")
    Session findByConfidenceVoteSurveyIdIn(List<Questionnaire> questionnaires);

    /**
     * Single result; throws if more than one session points at the same active board.
     */
    Session findByActiveSessionBoard(String id);

    /**
     * Matches sessions whose workSpace is any entry of the array.
     */
    List<Session> findSessionByWorkSpaceIn(String [] ids);

    /**
     * Loads the display fields only: title, board, prefix and prefix color.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'prefix' : 1, 'prefixColor' : 1}")
    List<Session> findMinimalSessionsByIdIn(List<String> sessionIds);

    /**
     * Binds ObjectId values and returns only _id and activeSessionBoard.
     */
    @Query(fields = "{ 'id' : 1 ,'activeSessionBoard' : 1}")
    List<Session> findSessionIdsByIdIn(ArrayList<ObjectId> sessionIds);

    /**
     * Loads the fields needed to list and order sessions within their workspaces.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadOldObjectivesView' :  1, 'workSpace' : 1, 'rowStatus' : 1, 'sequence' :  1, 'prefix' :  1, 'prefixColor' :  1}")
    public List<Session> findSessionsByWorkSpaceIn(List<WorkSpace> workSpaces);

    /**
     * Matches sessions whose kendisOnlyLayout equals the given layout and loads only id and title.
     */
    @Query(fields = "{'id' : 1, 'title' : 1}")
    public List<Session> findByKendisOnlyLayout(FieldsLayout layout);

    /**
     * Accepts any Collection; the word Lite only names the method, and the projection decides what
     * is loaded.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadOldObjectivesView' :  1, 'sequence' :  1}")
    public List<Session> findLiteSessionsByWorkSpaceIn(Collection<WorkSpace> workspace);

    /**
     * Both conditions must hold: the id is in ids and the workspace is in workSpaces.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'childItems' : 1, 'loadOldObjectivesView' :  1, 'sequence' :  1}")
    public List<Session> findLiteSessionsByIdInAndWorkSpaceIn(String[] ids, Collection<WorkSpace> workSpaces);

    /**
     * Loads a wide set of item, field and scoring settings, but both the id and the workspace must
     * match.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'parentItem' : 1, 'parentItems' : 1, 'childItems' : 1, 'childItem' : 1, 'almConfigurations' :  1, 'additionalFieldsValuesFeature' :  1, 'additionalFieldsValuesUserStory' : 1, 'additionalFieldsEnabled' : 1, 'scoreCard' : 1, 'wsjfAlmEnabled' : 1, 'wsjfAlmFieldKey' : 1, 'fieldsValuesForColors' : 1, 'jiraFlaggedField' : 1, 'jiraSharedSprintField' : 1}")
    public List<Session> findSessionsByIdInAndWorkSpaceIn(List<String> ids, Collection<WorkSpace> workSpaces);

    /**
     * The arguments bind in declaration order, workspaces first and then ids, the reverse of the
     * method above.
     */
    @Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'almConfigurations' :  1, 'tfsAlmConfigurations' : 1, 'tfsAlmConfigurations' : 1, 'itemWorkFlow' : 1, 'subItemWorkFlow' : 1}")
    public List<Session> findSessionsByWorkSpaceInAndIdIn(Collection<WorkSpace> workSpaces, List<String> ids);

    /**
     * Loads only activeSessionBoard and _id; everything else stays unset.
     */
    @Query(fields = "{ 'activeSessionBoard' : 1 }")
    public Session readById(String id);

    /**
     * Loads only the two objective workflow ids plus _id.
     */
    @Query(fields = "{ 'objectiveWorkFlowId' : 1, 'objectiveKrWorkFlowId' : 1 }")
    Session findWorkflowIdsById(String id);
}
