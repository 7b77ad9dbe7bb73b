/*
 * Spring Data MongoDB repository that derives queries from method names to load
 * ObjectiveCustomView documents, mostly filtered by a row status value.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ObjectiveCustomView;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ObjectiveCustomViewRepository extends MongoRepository<ObjectiveCustomView, String> {
    /**
     * IsNull also matches documents that lack the releaseTrainId field, not only those storing
     * null.
     */
    List<ObjectiveCustomView> findByReleaseTrainIdIsNullAndRowStatus(int rowStatus);

    List<ObjectiveCustomView> findByReleaseTrainIdAndRowStatus(String releaseTrainId, int rowStatus);

    List<ObjectiveCustomView> findAllByLinkedCollectionsContainsAndRowStatus(String linkedCollections, Integer status);

    List<ObjectiveCustomView> findAllByFavouriteUserListContainsAndRowStatus(String favouriteUserList, Integer status);

    List<ObjectiveCustomView> findAllByOwnerCollectionIdAndRowStatus(String collectionId, Integer status);

    /**
     * The projection returns only key, title, baseItemLinks and id, so every other field of the
     * result is left unset; more than one document with the key throws.
     */
    @Query(fields = "{'key' : 1, 'title' : 1,'baseItemLinks' : 1, 'id': 1}")
    ObjectiveCustomView findByKey(String key);

    List<ObjectiveCustomView> findAllByIdIn(Collection<String> ids);
}
