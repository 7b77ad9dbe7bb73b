/*
 * Declares the Spring Data MongoDB lookups for TFSProject documents, by session, solution, ALM id,
 * linked workspace key or linked config id. Spring Data builds each filter from the method name.
 * The fields attribute of @Query only limits which fields are loaded, and the rest stay unset on
 * the returned object. Saving an object read through such a trimmed query writes back a document
 * that holds only those fields. Single-object finders return null when nothing matches and throw
 * when more than one document matches.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProject;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface TFSProjectRepository extends MongoRepository<TFSProject, String> {

    /**
     * Returns whole documents. findProjectBySessionId uses the same session filter but loads only
     * the listed display and field-mapping fields.
     */
    List<TFSProject> findBySessionId(String sessionId);

    /**
     * Loads only tfsId and name, plus the document id, which Mongo includes unless it is excluded.
     */
    @Query(fields = "{ 'tfsId' : 1, 'name' : 1}")
    TFSProject findById(String id);

    /**
     * Query derivation ignores the word Project between find and By, so this method filters on
     * sessionId alone.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1,'selectedFields':1}")
    List<TFSProject> findProjectBySessionId(String sessionId);

    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1}")
    List<TFSProject> findBySessionIdIn(List<String> sessionIds);

    /**
     * Derivation ignores ForFilter, so the filter is the same as in findBySessionIdIn, but this
     * method returns full documents.
     */
    List<TFSProject> findForFilterBySessionIdIn(List<String> sessionIds);

    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1 }")
    TFSProject findBySessionIdAndTfsId(String sessionId, String tfsId);

    void deleteBySessionIdAndTfsId(String sessionId, String tfsId);
    
    /**
     * The solution-scoped projections load fieldsStr and wsjfAlmFieldForUnplannedFeatures and
     * leave out selectedFields, the reverse of the session-scoped ones above.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    List<TFSProject> findBySolutionId(String solutionId);

    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    TFSProject findBySolutionIdAndTfsId(String solutionId, String tfsId);

    @Query(fields = "{ 'iconByItemType': 1, 'fieldsStr' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1,'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    TFSProject findBySolutionIdAndId(String solutionId, String id);

    /**
     * Removes every project with this solution and tfsId, not just the first one.
     */
    void deleteBySolutionIdAndTfsId(String solutionId, String tfsId);

    /**
     * Matches a project by solutionId or by any listed session. The projection keeps solutionId
     * and sessionId, so each result shows which branch it matched.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'solutionId': 1, 'sessionId' :1 ,'id' : 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'wsjfAlmField':1, 'wsjfAlmFieldForUnplannedFeatures':1}")
    List<TFSProject> findBySolutionIdOrSessionIdIn(String solutionId, List<String> sessionIds);

    List<TFSProject> findBySolutionIdAndAlmAccountId(String solutionId, String almAccountId);

    /**
     * The only projection that carries linkedWorkspaceKeys, linkedConfigIds and
     * hasMappingByCollectionId.
     */
    @Query(fields = "{ 'iconByItemType': 1, 'tfsId' : 1, 'name' : 1, 'itemEstimationField' : 1, 'subItemEstimationField': 1, 'itemDueDateField' : 1, 'subItemDueDateField' : 1, 'itemStartDateField' : 1, 'itemEndDateField': 1, 'subItemStartDateField' : 1, 'subItemEndDateField' : 1, 'selectedFields' : 1, 'wsjfAlmField':1, 'linkedWorkspaceKeys':1,'fieldsStr' : 1,'linkedConfigIds' : 1, 'hasMappingByCollectionId' : 1 }")
    TFSProject findByAlmIdAndTfsId(String almId, String tfsId);

    void deleteByTfsIdAndAlmId(String tfsId, String almId);

    List<TFSProject> findByAlmId(String almId);

    List<TFSProject> findByAlmIdAndLinkedWorkspaceKeysIn(String almId, String linkedWorkspaceKey);


    @Query(fields = "{ 'tfsId' : 1, 'name' : 1}")
    List<TFSProject> findProjectByAlmIdAndLinkedWorkspaceKeysIn(String almId, String linkedWorkspaceKey);

    @Query(fields = "{'tfsId' : 1, 'name' : 1}")
    List<TFSProject> findByLinkedConfigIdsIn(String linkedConfigId);

    /**
     * Loads just the id and iconByItemType. The read prefix derives the same query that find
     * would.
     */
    @Query(fields = "{ 'id' : 1, 'iconByItemType' : 1}")
	TFSProject readOneById(String id);

}
