/*
 * Spring Data MongoDB repository for objective custom views, with queries derived from the method
 * names. Most of them filter on a rowStatus value, and two of them fill only a few fields through
 * a projection.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ObjectiveCustomView;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ObjectiveCustomViewRepository extends MongoRepository<ObjectiveCustomView, String> {

    /**
     * Matches views whose releaseTrainId is null or absent, together with the given rowStatus.
     */
    List<ObjectiveCustomView> findByReleaseTrainIdIsNullAndRowStatus(int rowStatus);

    List<ObjectiveCustomView> findByReleaseTrainIdAndRowStatus(String releaseTrainId, int rowStatus);
    	
    /**
     * Contains tests whether the linkedCollections array holds the given id.
     */
    List<ObjectiveCustomView> findAllByLinkedCollectionsContainsAndRowStatus(String id, Integer rowStatus);
	
    List<ObjectiveCustomView> findAllByFavouriteUserListContainsAndRowStatus(String userId, Integer rowStatus);
    
    List<ObjectiveCustomView> findAllByOwnerCollectionIdAndRowStatus(String ownerCollectionId, Integer rowStatus);
    
    /**
     * The projection loads only key, title, baseItemLinks and id, so every other field of the
     * returned view is left unset.
     */
    @Query(fields = "{'key' : 1, 'title' : 1,'baseItemLinks' : 1, 'id': 1}")
    ObjectiveCustomView findByKey(String key);
    
    ObjectiveCustomView findByKeyAndTenant(String objectiveViewItemKey, String tenant);
    
    ObjectiveCustomView findByIdAndTenant(String itemId, String tenant);

    List<ObjectiveCustomView> findAllByIdIn(Collection<String> ids);
    
    List<ObjectiveCustomView> findAllByIdInAndRowStatus(Collection<String> ids, int rowStatus);

    /**
     * The parameter named type is bound to releaseTrainId by its position. The projection leaves
     * everything except title, baseItemLinks and id unset.
     */
    @Query(fields = "{ 'title' : 1, 'baseItemLinks' : 1, 'id': 1 }")
    List<ObjectiveCustomView> readByReleaseTrainIdAndRowStatus(String type, int rowStatus);
}
