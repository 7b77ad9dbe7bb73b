/*
 * Spring Data Mongo repository for EpicFeature records keyed by epic, feature, solution board,
 * session and ALM filter fields. Every method is a derived query, so its name alone fixes the
 * criteria, the ordering and whether it reads or deletes.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.EpicFeature;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EpicFeaturesRepository extends MongoRepository<EpicFeature, String> {

    List<EpicFeature> findBySolutionBoardId(String solutionBoardId);
    List<EpicFeature> findByAlmFilterIdAndSolutionBoardId(String almFilterId, String solutionBoardId);

    /**
     * Overloads the Set form below; the compiler chooses by the argument's static type, and both
     * run the same epicKey $in query.
     */
    List<EpicFeature> findByEpicKeyIn(List<String> epicKeys);

    List<EpicFeature> findByEpicId(String epicId);
    List<EpicFeature> findByEpicIdAndSolutionBoardId(String epicId, String solutionBoardId);
    void deleteByEpicIdAndSolutionBoardId(String epicId, String solutionBoardId);
    void deleteByFeatureIdAndSessionIdAndSolutionBoardId(String featureId, String sessionId, String solutionBoardId);
    void deleteByFeatureIdAndSolutionBoardId(String featureId, String solutionBoardId);

    List<EpicFeature> findByFeatureId(String featureId);
    List<EpicFeature> findByEpicIdIn(Set<String> epicIds);

    List<EpicFeature> findByEpicKeyIn(Set<String> epicKeys);

    List<EpicFeature> findByFeatureIdIn(List<String> featureIds);

    void deleteBySolutionBoardId(String solutionBoardId);
    void deleteBySolutionBoardIdAndSessionId(String solutionBoardId, String sessionId);
    /**
     * Unlike the void deletes, this derived delete returns the documents it removed.
     */
    List<EpicFeature>  deleteByAlmFilterIdAndSolutionBoardId(String almFilterId, String solutionBoardId);
    void deleteByEpicKeyAndSolutionBoardId(String epicKey, String solutionBoardId);

    void deleteByEpicKeyInAndSolutionBoardId(List<String> epicKey, String solutionBoardId);

    void deleteByFeatureKeyAndSolutionBoardId(String featureKey, String solutionBoardId);

    void deleteByFeatureKeyInAndSolutionBoardId(List<String> featureKeys, String solutionBoardId);

   /**
    * Removes every record whose id is in the list in one call; ids that match nothing are simply
    * skipped.
    */
   void deleteByIdIn(List<String> epicFeatureIdsToDelete );

    /**
     * SessionIdIsNull matches records whose sessionId is null or absent, so only records without a
     * session come back.
     */
    List<EpicFeature> findByFeatureKeyInAndSolutionBoardIdAndSessionIdIsNull(List<String> featureKeys, String solutionBoardId);

    List<EpicFeature> findByEpicKeyInAndSolutionBoardIdAndSessionIdIsNull(List<String> epic, String solutionBoard);


    List<EpicFeature> findByFeatureKeyInAndSessionId(List<String> featureKeys, String sessionId);

    /**
     * Orders newest first by createdOn, breaking ties by updatedOn, also descending.
     */
    List<EpicFeature> findByFeatureKeyInAndSessionIdOrderByCreatedOnDescUpdatedOnDesc(List<String> featureKeys, String sessionId);
    List<EpicFeature> findByFeatureKeyInAndSolutionBoardId(List<String> featureKeys, String solutionBoardId);

    List<EpicFeature> findByEpicKeyAndFeatureKeyInAndSolutionBoardId(String epic, List<String> features, String solutionBoardId);

    List<EpicFeature> findByFeatureKeyInAndSolutionBoardIdOrderByCreatedOnDescUpdatedOnDesc(List<String> featureKeys, String solutionBoardId);

    List<EpicFeature> findByEpicKeyInAndSolutionBoardId(Collection<String> epicKeys, String solutionBoardId);
    List<EpicFeature> findByEpicKeyInAndSolutionBoardIdAndAlmFilterId(Collection<String> epicKeys, String solutionBoardId, String alm);
    List<EpicFeature> findBySessionIdIn(Collection<String> sessionIds);
}
