/*
 * Spring Data MongoDB repository for backlog items. Most lookups are derived from the method
 * names, so each name fixes its query and a renamed entity property breaks the matching method.
 * The methods with a @Query annotation either add a raw filter or cut the returned documents down
 * to a few fields. Items are looked up by id, key, type, base item link, ALM account and ALM item
 * id, tenant and archive flag.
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

public interface BacklogItemRepository  extends MongoRepository<BacklogItem, String> {

    List<BacklogItem> findByType(String type);

    /**
     * Of the given ids, returns only items whose ALM account id is null or absent, because Spring
     * Data turns IsNull into an equality test with null.
     */
    List<BacklogItem> findByAlmAccountIdIsNullAndIdIn(Collection<String> itemsId);

    /**
     * The same link match as the next method, but the results are sorted by sequence, lowest
     * first.
     */
    public List<BacklogItem> findByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> baseItemLink);

    public List<BacklogItem> findByBaseItemLinksIn(List<BaseItemLink> baseItemLink);

    List<BacklogItem> findByIdIn(Collection<String> itemsId);

    List<BacklogItem> findByKeyIn(Collection<String> keys);

    List<BacklogItem> findAll();

    public Optional<BacklogItem> findByKendisKey(String kendisKey);

    /**
     * Returns one page of matches as BaseItem rather than BacklogItem, and the Pageable sets the
     * page size and offset.
     */
    Page<BaseItem> findItemByBaseItemLinksIn(List<BaseItemLink> baseItemLink, Pageable pageable);

    public List<BacklogItem> findByAlmItemIdInAndAlmAccountId(Collection<String> almItemId,String almAccountId);

    public List<BacklogItem> findByAlmItemIdInAndAlmAccountIdAndTenantAndArchive(Collection<String> almItemId,String almAccountId, String tenant, boolean archive);

    /**
     * Every condition must hold: the id and the ALM item id must each be in their collection, and
     * the account, tenant and archive flag must match exactly.
     */
    List<BacklogItem> findByIdInAndAlmItemIdInAndAlmAccountIdAndTenantAndArchive(Collection<String> itemsId, Collection<String> almItemId, String almAccountId, String tenant, boolean archive);

    BacklogItem findById(String id);

    List<BacklogItem> findByIdInOrderBySequenceAsc(List<String> id);

    List<BacklogItem> findByFilterIdsInAndAlmAccountId(String filterIds, String almAccountId);

    /**
     * The sort by sequence comes first and the Pageable then picks the slice, so pages follow
     * sequence order.
     */
    List<BacklogItem> findByIdInOrderBySequenceAsc(List<String> id, Pageable pageable);

    List<BacklogItem> findByBatchRelationsBaseItemId(String baseItemId);

    /**
     * Only almKey, almItemId, title, url and the id are loaded, and every other field of the
     * returned items stays at its default.
     */
    @Query(fields="{ 'almKey' : 1, almItemId : 1, title : 1, url : 1}")
    List<BacklogItem> findParentsByIdIn(Collection<String> ids);

    /**
     * This method and the next load only id, status and childRelationMap; the next one also
     * requires the given rowStatus.
     */
    @Query(fields = "{ 'id' : 1, 'status': 1, 'childRelationMap' : 1}")
    List<BacklogItem> findAllByIdIn(List<String> ids);

    @Query(fields = "{ 'id' : 1, 'status': 1, 'childRelationMap' : 1}")
    List<BacklogItem> findAllByIdInAndRowStatus(List<String> ids, int rowStatus);

    /**
     * The annotation replaces the query the name would give, and it matches items whose
     * timeCapsuleRelation is present and not null and whose customId equals the argument.
     */
    @Query(value = "{ 'timeCapsuleRelation': { $exists: true, $ne: null }, 'timeCapsuleRelation.customId': ?0 }")
    List<BacklogItem> findByCustomId(String customId);


}
