/*
 * Queries MongoDB BaseItem documents by type, key, tenant, status and their baseItemLinks
 * references. Many methods attach a field projection, so fields outside the listed ones are left
 * unset on what comes back; the others are plain Spring Data derived queries, and one overload
 * takes a projection class chosen at call time.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.Status;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BaseItemRepository extends MongoRepository<BaseItem, String> {
    @Query(fields = "{ 'key' : 1, 'title' : 1,'baseItemLinks' : 1}")
    List<BaseItem> findItemsByTypeIn(Collection<String> types);

    List<BaseItem> findByType(String baseItemType);

    List<BaseItem> findByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> baseItemLinks);

    /**
     * Both conditions apply to the same baseItemLinks array, so an item matches only if it holds
     * at least one link from each list.
     */
    List<BaseItem> findByBaseItemLinksInAndBaseItemLinksIn(List<BaseItemLink> directChildren, List<BaseItemLink> workItemLinks);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'isDefaultGroup' :  1, 'linkedCustomView' :  1}")
    List<BaseItem> findItemsByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> submissionLinks);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'baseItemLinks' :  1, 'key': 1, 'status': 1, 'fields' : 1, 'itemType' : 1}")
    List<BaseItem> findBaseItemsByBaseItemLinksIn(List<BaseItemLink> baseItemLinks);

    List<BaseItem> findByIdInOrderBySequenceAsc(List<BaseItem> items);

    List<BaseItem> findByBaseItemLinksIn(List<BaseItemLink> workItemLinks);

    List<BaseItem> findItemsByBaseItemLinksIn(List<String> baseItemLinkIds);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'baseItemLinks' :  1, 'linkedCustomView' :  1}")
    List<BaseItem> findGroupsByBaseItemLinksIn(List<BaseItemLink> workItemLinks);

    List<BaseItem> findByIdIn(List<String> groupBaseItemsIds);

    @Query(fields = "{ 'id' : 1, 'status' : 1 }")
    List<BaseItem> findIdAndStatusByIdIn(List<String> baseItemIds);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1}")
    List<BaseItem> findItemByIdIn(List<String> planningBatchIds);

    /**
     * Takes an array, which Spring Data treats like a collection for the In clause.
     */
    List<BaseItem> findByKeyIn(String[] planningReleaseKeys);

    List<BaseItem> findByBaseItemLinks(List<String> linkIds);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1,  headerColor: 1, key: 1}")
    List<BaseItem> findBatchesByIdIn(List<String> batchIds);

    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1,  headerColor: 1, key: 1}")
    List<BaseItem> findBatchesByIdInAndRowStatus(List<String> batchIds, int rowStatus);

    BaseItem findByKey(String key);

    List<BaseItem> findByItemType(ItemType objective);

    /**
     * Plain-entity overload beside the inherited Optional findById; a missing id gives null.
     */
    BaseItem findById(String defaultGroupId);

    BaseItem findByBaseItemLinks(String workItemLinkId);

    /**
     * Expects a single flagged item: several matches make Spring Data throw rather than pick one,
     * and no match gives null.
     */
    BaseItem findByIsDefaultGroup(Boolean isDefaultGroup);

    <T> List<T> findByIdIn(@Param("ids") List<String> ids, Class<T> type);

    /**
     * Matches on the referenced id inside each baseItemLinks entry, so the refs are ObjectId
     * values, not strings; only _id is loaded.
     */
    @Query(value = "{ 'type': ?0, 'baseItemLinks.$id': { $in: ?1 } }", fields = "{ _id: 1 }")
    List<BaseItem> findObjectiveIdsByLinkRefs(String linkType, List<ObjectId> linkRefs);

    /**
     * Counts without loading documents; an item counts when its status is in the list and it also
     * holds any of the links.
     */
    Long countByStatusInAndBaseItemLinksIn(List<Status> statuses, List<BaseItemLink> baseItemLinks);

    @Query(fields = "{ 'linkedCustomView' : 1 }")
    List<BaseItem> readByIdIn(List<String> clonedObjectiveIds);

    // Items of the given type whose baseItemLinks reference one of the given ids;
    // only baseItemLinks, linkedCustomView and title are loaded.
    @Query(fields = "{ 'baseItemLinks' : 1, 'linkedCustomView' : 1, 'title' : 1 }")
    List<BaseItem> findByBaseItemLinksIdInAndType(List<ObjectId> baseItemLinkIds, String baseItemType);

    /**
     * Project-only: fetch key, bvPlan, bvActual and status by key in one MongoDB round-trip.
     */
    @Query(fields = "{ 'key' : 1, 'bvPlan' : 1, 'bvActual' : 1, 'status' : 1 }")
    List<BaseItem> findBVValuesByKeyIn(List<String> keys);

    /**
     * Besides the key being in the list, tenant must equal tenantName.
     */
    @Query(fields = "{ '_id' : 1, 'key' : 1, 'type' : 1, 'baseItemLinks' : 1 }")
    List<BaseItem> findByKeyInAndTenant(List<String> keys, String tenantName);

    BaseItem findByKeyAndTenant(String key, String tenantName);
    BaseItem findByIdAndTenant(String id, String tenantName);
}
