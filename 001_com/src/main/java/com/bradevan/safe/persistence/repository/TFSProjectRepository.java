/*
 * Reads and deletes TFS project documents in MongoDB, keyed by session, solution or ALM account
 * together with the TFS id. Spring Data builds each query from the method name. Where @Query gives
 * only a fields map, that map is a projection: the returned TFSProject carries just the listed
 * properties plus the document id, and every other property is null or default. Saving such a
 * partial object back replaces the stored document with the trimmed one.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProject;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * TFSProject Repository for TFS projects in Mongo.
 */
public interface TFSProjectRepository extends MongoRepository<TFSProject, String>
{
    /**
     * Has no projection, so it returns whole documents for every project in the session.
     */
    List<TFSProject> findBySessionId(String sessionId);

    /**
     * Matches the same documents as findBySessionId but keeps only the display and field-mapping
     * properties listed here.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1,'selectedFields':1}")
    List<TFSProject> findProjectBySessionId(String sessionId);

    /**
     * Matches documents whose sessionId is any of the given ids; an empty list matches nothing.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1}")
    List<TFSProject> findBySessionIdIn(List<String> sessionId);

    /**
     * Single-result lookup: it returns null when nothing matches and fails with an
     * incorrect-result-size error when more than one document matches.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1 }")
    TFSProject findBySessionIdAndTfsId(String sessionId, String tfsId);

    /**
     * Removes every document that matches both ids, not just the first one.
     */
    void deleteBySessionIdAndTfsId(String sessionId, String tfsId);

    /**
     * Unlike the session-based finders, this projection adds fieldsStr and
     * wsjfAlmFieldForUnplannedFeatures and drops selectedFields.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    List<TFSProject> findBySolutionId(String solutionId);

    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    TFSProject findBySolutionIdAndTfsId(String solutionId, String tfsId);

    /**
     * Matches on the document id rather than on tfsId.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1,'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    TFSProject findBySolutionIdAndId(String solutionId, String id);

    void deleteBySolutionIdAndTfsId(String solutionId, String tfsId);

    /**
     * Joins the two criteria with OR, so a project comes back if it belongs to the solution or to
     * any listed session. The projection keeps solutionId and sessionId, which shows which
     * criterion matched.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'solutionId': 1, 'sessionId' :1 ,'id' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    List<TFSProject> findBySolutionIdOrSessionIdIn(String solutionId, List<String> sessionId);

    List<TFSProject> findBySolutionIdAndAlmAccountId(String solutionId, String accountId);

    /**
     * Has the widest projection here, adding linkedWorkspaceKeys, linkedConfigIds and
     * hasMappingByCollectionId. The accountId argument is matched against almId.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1, 'linkedWorkspaceKeys':1,'fieldsStr' : 1,'linkedConfigIds' : 1, 'hasMappingByCollectionId' : 1 }")
    TFSProject findByAlmIdAndTfsId(String accountId, String tfsId);

    void deleteByTfsIdAndAlmId(String tfsId, String accountId);

    List<TFSProject> findByAlmId(String accountId);

    List<TFSProject> findByAlmIdAndLinkedWorkspaceKeysIn(String accountId, String key);

    /**
     * Uses the same match as findByAlmIdAndLinkedWorkspaceKeysIn but returns only tfsId and name
     * plus the id.
     */
    @Query(fields = "{ 'tfsId' : 1, 'name' : 1}")
    List<TFSProject> findProjectByAlmIdAndLinkedWorkspaceKeysIn(String accountId, String key);

    @Query(fields = "{'tfsId' : 1, 'name' : 1}")
    List<TFSProject> findByLinkedConfigIdsIn(String configId);

}
