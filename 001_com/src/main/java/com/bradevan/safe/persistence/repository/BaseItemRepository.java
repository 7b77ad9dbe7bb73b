/*
 * Spring Data builds a MongoDB query over BaseItem documents from each method's name, filtering,
 * sorting and projecting by the properties it names. Lookups are by type, id, key, sequence order
 * or membership in baseItemLinks. The @Query variants return only the listed fields, so the other
 * fields of those BaseItem objects stay unset.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BaseItemRepository extends MongoRepository<BaseItem, String> {

	/**
	 * Projection keeps key, title and baseItemLinks, plus _id, which MongoDB returns unless
	 * excluded. Saving such a partial item through save would write its unset fields over the
	 * stored document.
	 */
	@Query(fields="{ 'key' : 1, 'title' : 1,'baseItemLinks' : 1}")
	List<BaseItem> findItemsByTypeIn(Collection<String> typeNames);
	List<BaseItem> findByType(String type);
    /**
     * Matches items whose baseItemLinks holds any of the given links and sorts them by sequence
     * ascending. An empty list matches nothing.
     */
    public List<BaseItem> findByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> baseItemLinkIds);
    public List<BaseItem> findByBaseItemLinksInAndBaseItemLinksIn(List<BaseItemLink> baseItemLinkIds,List<BaseItemLink> baseSourceItemLinkIds);
    /**
     * Same filter and sort as findByBaseItemLinksInOrderBySequenceAsc, but only title, type, id,
     * isDefaultGroup and linkedCustomView are filled.
     */
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'isDefaultGroup' :  1, 'linkedCustomView' :  1}")
    public List<BaseItem> findItemsByBaseItemLinksInOrderBySequenceAsc(List<BaseItemLink> baseItemIds);
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'baseItemLinks' :  1, 'key': 1, 'status': 1, 'fields' : 1, 'itemType' : 1}")
    public List<BaseItem> findBaseItemsByBaseItemLinksIn(List<BaseItemLink> baseItemLinkIds);
    public List<BaseItem> findByIdInOrderBySequenceAsc(List<BaseItem> Ids);

    public List<BaseItem> findByBaseItemLinksIn(List<BaseItemLink> baseItemLinkIds);
    public List<BaseItem> findItemsByBaseItemLinksIn(List<String> baseItemLinkIds);
    
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1, 'baseItemLinks' :  1, 'linkedCustomView' :  1}")
    public List<BaseItem> findGroupsByBaseItemLinksIn(List<BaseItemLink> baseItemLinkIds);
    public List<BaseItem> findByIdIn(List<String> baseItemIds);
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1}")
    public List<BaseItem> findItemByIdIn(List<String> phaseIds);
    /**
     * Takes an array rather than a list. Any item whose key equals one of its elements matches.
     */
    public List<BaseItem> findByKeyIn(String[] itemKeys);
    public List<BaseItem> findByBaseItemLinks(List<String> baseItemLinkId);
    /**
     * Loads only title, type, id, headerColor and key for each batch.
     */
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1,  headerColor: 1, key: 1}")
    public List<BaseItem> findBatchesByIdIn(List<String> batchIds);
    /**
     * Adds an exact equality test on rowStatus to the id filter.
     */
    @Query(fields = "{ 'title' : 1, 'type' : 1, 'id' : 1,  headerColor: 1, key: 1}")
    public List<BaseItem> findBatchesByIdInAndRowStatus(List<String> batchIds, int rowStatus);
	/**
	 * Single-result lookup. No match gives null, and more than one match makes Spring Data throw
	 * instead of picking one.
	 */
	public BaseItem findByKey(String key);
    public List<BaseItem> findByItemType(ItemType itemType);
    public BaseItem findById(String itemId);
    /**
     * Overloads the list form by parameter type and expects at most one matching item.
     */
    public BaseItem findByBaseItemLinks(String itemId);
    public BaseItem findByIsDefaultGroup(Boolean isDefaultGroup);
    /**
     * Dynamic projection: the Class argument sets the type each matching document is mapped into.
     * The same id filter can therefore return full BaseItems or a lighter view type.
     */
    public <T> List<T> findByIdIn(@Param("ids") List<String> ids, Class<T> type);
}
