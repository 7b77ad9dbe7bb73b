/*
 * Declares MongoDB queries over BacklogItem documents, mostly derived by Spring Data from the
 * method names: lookups by id, key, ALM item and account, tenant, archive flag and base item
 * links. Several methods carry a field projection, so only the listed fields are loaded and the
 * others come back null on the returned entities.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface BacklogItemRepository extends MongoRepository<BacklogItem, String> {
    List<BacklogItem> findByType(String type);

    List<BacklogItem> findByAlmAccountIdIsNullAndIdIn(Collection<String> baseItemIds);

    List<BacklogItem> findByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> baseItemLinks);

    List<BacklogItem> findByBaseItemLinksIn(List<BaseItemLink> baseItemLinks);

    List<BacklogItem> findByIdIn(Collection<String> ids);

    List<BacklogItem> findByKeyIn(Collection<String> keys);

    @Override
    List<BacklogItem> findAll();

    /**
     * Wrapped in Optional, so no match gives Optional.empty rather than null, while several
     * matches make Spring Data throw.
     */
    Optional<BacklogItem> findByKendisKey(String kendisKey);

    Page<BaseItem> findItemByBaseItemLinksIn(List<BaseItemLink> baseItemLinks, Pageable pageable);

    List<BacklogItem> findByAlmItemIdInAndAlmAccountId(Collection<String> issueIds , String tfsAccountId);

    /**
     * All four conditions must hold, and archive is compared by equality, so passing false leaves
     * archived items out.
     */
    List<BacklogItem> findByAlmItemIdInAndAlmAccountIdAndTenantAndArchive(Collection<String> issueIds, String tfsAccountId, String tenant, boolean archive);

    List<BacklogItem> findByIdInAndAlmItemIdInAndAlmAccountIdAndTenantAndArchive(Collection<String> ids, Collection<String> issueIds, String tfsAccountId, String tenant, boolean archive);

    BacklogItem findById(String backlogItemId);

    @Query(fields = "{ 'kendisKey' : 1, 'almKey' : 1, 'title' : 1, 'url' : 1 }")
    BacklogItem findByIdAndTenant(String id, String tenant);

    @Query(fields = "{ 'kendisKey' : 1, 'almKey' : 1, 'title' : 1, 'url' : 1 }")
    List<BacklogItem> findByIdInAndTenant(Collection<String> ids, String tenant);

    List<BacklogItem> findByAlmItemIdAndAlmAccountId(String issueId , String jiraAccountId);

    List<BacklogItem> findByIdInOrderBySequenceAsc(List<String> orderedChildBaseItemIds);

    List<BacklogItem> findByFilterIdsInAndAlmAccountId(String filterId , String almAccountId);

    /**
     * The Pageable applies skip and limit after the sequence sort; with a List return, Spring Data
     * runs no total-count query.
     */
    List<BacklogItem> findByIdInOrderBySequenceAsc(List<String> orderedChildBaseItemIds , Pageable pageable);

    List<BacklogItem> findByBatchRelationsBaseItemId(String planningBatchId);


    @Query(fields = "{ 'almKey' : 1, almItemId : 1, title : 1, url : 1, 'kendisKey' : 1}")
    List<BacklogItem> findParentsByIdIn(Collection<String> backlogItemIds);

    @Query(fields = "{ 'id' : 1, 'status': 1, 'childRelationMap' : 1, 'almKey': 1, 'kendisKey': 1, 'fields': 1 }")
    List<BacklogItem> findAllByIdIn(List<String> backlogIds);

    @Query(fields = "{ 'id' : 1, 'status': 1, 'childRelationMap' : 1}")
    List<BacklogItem> findAllByIdInAndRowStatus(List<String> backlogIds, int rowStatus);

    /**
     * The $exists/$ne guard keeps items with a missing or null timeCapsuleRelation out of the
     * result, which matters when ?0 is null, since a null equality on customId alone would also
     * match documents lacking that field.
     */
    @Query(
            "{ " +
                    "'timeCapsuleRelation': { $exists: true, $ne: null }, " +
                    "'timeCapsuleRelation.customId': ?0 " +
                    "}"
    )
    List<BacklogItem> findByCustomId(String customId);


    @Query(fields = "{ 'key' : 1, 'title' : 1, 'type' : 1, 'status' : 1, 'baseItemLinks' : 1, 'releaseTrainId': 1, 'featureId': 1, 'jiraKey': 1, 'tfsId': 1, 'itemType': 1, 'fields' : 1, 'almKey' : 1, 'kendisKey': 1}")
    List<BacklogItem> findExportDataByIdInAndTenant(List<String> releaseTrainIds, String tenant);
}
