/*
 * Declares Spring Data MongoDB lookups and counts over Session documents, keyed on ALM
 * configurations, workspaces, workflows, risk registers, ids and row or archive status. Most
 * filters are derived from the method name. Where @Query gives only a fields projection, the
 * filter still comes from the name, and the returned Sessions hold just the listed fields, with
 * every other field left null. Several methods share a filter and differ only in which fields they
 * load, so a caller should pick one whose projection covers every field it reads. Only one method
 * supplies its own filter JSON instead of a derived one.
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

public interface SessionRepository extends MongoRepository<Session, String> {

	/**
	 * Loads full documents for sessions whose almConfigurations is any element of the list; an
	 * empty list matches nothing, since $in over an empty array selects no documents.
	 */
	List<Session> findByAlmConfigurationsIn(List<AlmConfigurations> almConfigurations);

	/**
	 * Same filter as findByAlmConfigurationsIn but loads only the heading fields, so workSpace
	 * reads as null in these results, unlike the rowStatus variant below.
	 */
	@Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1}")
	List<Session> findSessionsByAlmConfigurationsIn(List<AlmConfigurations> almConfigurations);

	/**
	 * Adds an exact match on rowStatus to the configuration filter, and both conditions must hold;
	 * workSpace is loaded as well.
	 */
	@Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1,'workSpace' : 1}")
	List<Session> findSessionsByAlmConfigurationsInAndRowStatus(List<AlmConfigurations> almConfigurations,
			Integer rowStatus);

	/**
	 * Mirrors the previous method for the TFS configuration field, with the same projection.
	 */
	@Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' : 1,'activeSessionBoard' : 1,'workSpace' : 1}")
	List<Session> findSessionsByTfsAlmConfigurationsInAndRowStatus(List<TFSAlmConfigurations> tfsAlmConfigurations,
			Integer rowStatus);

	List<Session> findByTfsAlmConfigurationsIn(List<TFSAlmConfigurations> tfsAlmConfigurations);

	/**
	 * Results are sorted by createdOn ascending, the default direction of a derived OrderBy
	 * clause, and carry only the sprint webhook and start-date fields besides title, board and id.
	 */
	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1}")
	List<Session> findByAlmConfigurationsInOrderByCreatedOn(List<AlmConfigurations> almConfigurations);

	/**
	 * Returns Session objects filtered on rowStatus, not bare titles; each holds only title,
	 * activeSessionBoard and id.
	 */
	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1}")
	List<Session> findTitleByRowStatus(Integer rowStatus);

	/**
	 * Archive is matched exactly, so passing false leaves out archived sessions; the bucket fields
	 * are loaded here in addition to those of findByAlmConfigurationsInOrderByCreatedOn.
	 */
	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1, 'bucketEnabled' : 1, 'buckets' : 1}")
	List<Session> findByAlmConfigurationsInAndArchiveOrderByCreatedOn(List<AlmConfigurations> almConfigurations,
			boolean archive);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1, 'bucketEnabled' : 1, 'buckets' : 1}")
	List<Session> findByTfsAlmConfigurationsInAndArchiveOrderByCreatedOn(
			List<TFSAlmConfigurations> tfsAlmConfigurations, boolean archive);

	/**
	 * Single-result form that returns null when no session has the configuration.
	 */
	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'startSprintWebhookEnabled' : 1, 'endSprintWebhookEnabled' : 1, 'startDateAction' : 1}")
	Session findByAlmConfigurations(AlmConfigurations almConfigurations);

	List<Session> findByWorkSpaceIn(List<WorkSpace> workSpaces);

	@Query(fields = "{ 'title' : 1, 'id' : 1, 'almEnabled' :  1}")
	List<Session> findByWorkSpaceInOrderByTitleAsc(List<WorkSpace> workSpaces);

	/**
	 * Sessions of the given workspaces whose rowStatus equals the given one or is null.
	 */
	@Query(value = "{ 'workSpace.id' : { '$in' : ?#{[0].![id]} }, '$or' : [ { 'rowStatus' : ?1 }, { 'rowStatus' : null } ] }", fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'rowStatus' : 1, 'loadOldObjectivesView' :  1, 'workSpace' : 1, 'sequence' : 1}")
	List<Session> findByWorkSpaceInAndRowStatusOrRowStatusIsNull(List<WorkSpace> workSpaces, int rowStatus);

	List<Session> findByWorkSpace(WorkSpace workSpace);

	/**
	 * Filters on one workspace and an exact rowStatus, and loads both kinds of configuration with
	 * the heading fields.
	 */
	@Query(fields = "{ 'title' : 1, 'prefix' : 1, 'prefixColor' : 1, 'id' :1, 'workSpace' : 1, 'activeSessionBoard' : 1, 'almConfigurations':1, 'tfsAlmConfigurations' : 1, 'sequence' : 1 }")
	List<Session> findPiBoardsByWorkSpaceAndRowStatus(WorkSpace workspace, Integer rowStatus);

	List<Session> findBySubItemWorkFlow(WorkFlow subItemWorkFlow);

	List<Session> findByItemWorkFlow(WorkFlow itemWorkFlow);

	List<Session> findByDependencyWorkFlow(WorkFlow dependencyWorkFlow);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' :1, 'workSpace' : 1 }")
	List<Session> findSessionByIdIn(List<String> sessionIds);

	/**
	 * IsNull also matches a missing field, so sessions linked only through tfsAlmConfigurations
	 * are counted here too.
	 */
	Long countByTenantAndArchiveFalseAndAlmConfigurationsIsNull(String tenant);

	Long countByTenantAndArchiveFalseAndAlmConfigurationsNotNull(String tenant);

	Long countByTenantAndArchiveFalseAndTfsAlmConfigurationsNotNull(String tenant);

	/**
	 * Counts unarchived sessions with neither configuration: a session with only a TFS
	 * configuration adds one to the IsNull and TFS NotNull counts above but nothing here.
	 */
	Long countByTenantAndArchiveFalseAndAlmConfigurationsIsNullAndTfsAlmConfigurationsIsNull(String tenant);

	Long countByRiskRegisterId(String riskRegisterId);

	Long countByRiskRegisterIdAndArchiveFalse(String riskRegisterId);

	/**
	 * The argument is compared with the referenced item workflow's id, and archived sessions are
	 * counted, unlike the ArchiveFalse form below.
	 */
	Long countByItemWorkFlowId(String title);

	Long countByArchiveFalseAndDependencyWorkFlowId(String title);

	Long countByArchiveFalseAndItemWorkFlowId(String title);

	/**
	 * Overloaded with the ArrayList<ObjectId> form below; the compiler picks one by the argument's
	 * declared type, so an ArrayList<ObjectId> variable binds to that form.
	 */
	List<Session> findByIdIn(List<String> id);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'prefix' : 1, 'prefixColor' : 1, 'tfsAlmConfigurations' :  1}")
	List<Session> findSessionsByIdIn(List<String> id);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadNewStructureMilestones' : 1}")
	List<Session> findByWorkSpaceId(String workSpaceId);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadNewStructureMilestones' : 1, 'rowStatus' : 1}")
	List<Session> findByWorkSpaceIdAndRowStatus(String workSpaceId, Integer rowStatus);

	List<Session> findByRiskRegisterId(String id);

	Session findByIdAndRiskRegisterId(String id, String riskRegisterId);

	List<Session> findByRiskRegisterIdIn(List<String> riskRegisterIds);

	List<Session> findByIdIn(ArrayList<ObjectId> idList);

	/**
	 * The argument is matched against the id of the confidenceVoteSurvey reference; null comes
	 * back when nothing matches.
	 */
	Session findByConfidenceVoteSurveyId(String confidanceVoteData);

	Session findById(String sessionId);

	@Query(fields = "{ 'id' : 1, 'title' : 1, 'confidenceVoteSurvey' : 1}")
	Session findByConfidenceVoteSurveyIdIn(List<Questionnaire> confidenceVoteSurvey);

	Session findByActiveSessionBoard(String id);

	List<Session> findSessionByWorkSpaceIn(String[] workspaces);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'prefix' : 1, 'prefixColor' : 1}")
	List<Session> findMinimalSessionsByIdIn(List<String> sessionIds);

	/**
	 * Lightest projection here: only ids and activeSessionBoard, looked up by ObjectId.
	 */
	@Query(fields = "{ 'id' : 1 ,'activeSessionBoard' : 1}")
	List<Session> findSessionIdsByIdIn(ArrayList<ObjectId> ids);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadOldObjectivesView' :  1, 'workSpace' : 1, 'rowStatus' : 1, 'sequence' :  1, 'prefix' :  1, 'prefixColor' :  1}")
	List<Session> findSessionsByWorkSpaceIn(List<WorkSpace> workSpaces);

	@Query(fields = "{'id' : 1, 'title' : 1}")
	List<Session> findByKendisOnlyLayout(FieldsLayout fieldsLayout);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'loadOldObjectivesView' :  1, 'sequence' :  1}")
	List<Session> findLiteSessionsByWorkSpaceIn(Collection<WorkSpace> workSpaces);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'childItems' : 1, 'loadOldObjectivesView' :  1, 'sequence' :  1}")
	List<Session> findLiteSessionsByIdInAndWorkSpaceIn(String[] lobId, Collection<WorkSpace> workspaces);

	/**
	 * Both conditions must hold, id in lobId and workSpace in workspaces; the hierarchy, ALM
	 * field, scorecard and color settings are loaded.
	 */
	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'parentItem' : 1, 'parentItems' : 1, 'childItems' : 1, 'childItem' : 1, 'almConfigurations' :  1, 'additionalFieldsValuesFeature' :  1, 'additionalFieldsValuesUserStory' : 1, 'additionalFieldsEnabled' : 1, 'scoreCard' : 1, 'wsjfAlmEnabled' : 1, 'wsjfAlmFieldKey' : 1, 'fieldsValuesForColors' : 1, 'jiraFlaggedField' : 1, 'jiraSharedSprintField' : 1}")
	List<Session> findSessionsByIdInAndWorkSpaceIn(List<String> lobId, Collection<WorkSpace> workspaces);

	@Query(fields = "{ 'title' : 1, 'activeSessionBoard' : 1, 'id' : 1, 'almConfigurations' :  1, 'tfsAlmConfigurations' : 1, 'tfsAlmConfigurations' : 1, 'itemWorkFlow' : 1, 'subItemWorkFlow' : 1}")
	List<Session> findSessionsByWorkSpaceInAndIdIn(Collection<WorkSpace> workspaces, List<String> restrictedLobs);

}
