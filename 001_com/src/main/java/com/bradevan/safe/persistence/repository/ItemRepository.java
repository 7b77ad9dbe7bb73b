/*
 * Declares the Item queries, counts, existence checks and deletes against MongoDB, which Spring
 * Data implements at runtime from each method's name or its @Query string. Filters scope items by
 * the session boards or solution board they sit on, tenant and archive flag, type, parent, the
 * external identifiers jiraId, jiraKey, tfsId and kendisKey, or the import filter values
 * jiraFilter, tfsFilter and tfsProjectId. Many finders add a fields projection, so the returned
 * Item carries only the listed attributes plus _id and everything else stays unset; saving such an
 * Item with save would replace the stored document with that partial state. The single default
 * method chains a finder into a query-based delete to remove the children of items chosen by Jira
 * id in one call.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ItemRepository extends MongoRepository<Item, String> {

	/**
	 * Type is an exact match, and an item qualifies when any entry of its sessionBoards list is
	 * among the given boards.
	 */
	public List<Item> findBySessionBoardsInAndType(List<SessionBoard> sessionBoards,String type);

	/**
	 * NotIn becomes $nin, which also matches items with no sessionBoards field at all, so
	 * unassigned items of the type come back alongside items on other boards.
	 */
	public List<Item> findBySessionBoardsNotInAndType(List<SessionBoard> sessionBoards,String type);

	public List<Item> findBySessionBoardsIn(List<SessionBoard> sessionBoards);

	/**
	 * Both conditions must hold, so ids that sit outside the given boards are dropped and the
	 * result can be shorter than the id list.
	 */
	public List<Item> findBySessionBoardsInAndIdIn(List<SessionBoard> sessionBoards, List<String> ids);

	/**
	 * Excluding sessionBoards still loads every other attribute; results are in ascending
	 * sequence, and items whose sequence is null or missing sort ahead of numbered ones under
	 * MongoDB ordering.
	 */
	@Query(fields = "{ 'sessionBoards' : 0}" )
	public List<Item> findBySessionBoardsInOrderBySequence(List<SessionBoard> sessionBoards);

	@Query(fields = "{ 'sessionBoards' : 0}" )
	public List<Item> findBySessionBoardsInAndTypeOrderBySequence(List<SessionBoard> sessionBoards,String type);

	/**
	 * Passing true keeps only items that carry a teamContainers field and false keeps those
	 * without; the projection loads just id, jiraId and tfsId.
	 */
	@Query(fields = "{ 'id' : 1, 'jiraId' : 1, 'tfsId' : 1}" )
	public List<Item> findBySessionBoardsInAndTypeAndTeamContainersExists(List<SessionBoard> sessionBoards,
																		  String type,Boolean teamContainersExists);
	
	/**
	 * Same filter as the method above, but loads the whole item minus sessionBoards and orders by
	 * ascending sequence.
	 */
	@Query(fields = "{ 'sessionBoards' : 0}" )
	public List<Item> findBySessionBoardsInAndTypeAndTeamContainersExistsOrderBySequence(List<SessionBoard> sessionBoards,
																						 String type, Boolean teamContainersExists);
	
	/**
	 * The UserStory word is ignored by the name parser, so the filter is board and type only; each
	 * result holds storyPoints, status, parent and _id.
	 */
	@Query(fields = "{ 'storyPoints' : 1, status : 1, parent : 1}" )
	public List<Item> findUserStoryBySessionBoardsInAndTypeOrderBySequence(List<SessionBoard> sessionBoards,String type);

	/**
	 * Matches on the id nested inside parent and loads only storyPoints, so callers summing points
	 * get nothing else from the stored item.
	 */
	@Query(fields = "{ 'storyPoints' : 1}" )
	public List<Item> findByParentId(String parentId);

	/**
	 * A single Item return makes Spring Data throw IncorrectResultSizeDataAccessException when
	 * more than one unarchived item on these boards shares the jiraId, and return null when none
	 * does.
	 */
	@Query(fields = "{ 'jiraId' : 1, jiraKey : 1}" )
	public Item findDuplicateItemByJiraIdAndSessionBoardsInAndArchiveFalse(String jiraId,
			List<SessionBoard> sessionBoards);

	/**
	 * Same duplicate check but excluding the item with the given id, so an item is not reported as
	 * its own duplicate; the list return tolerates several matches.
	 */
	@Query(fields = "{ 'jiraId' : 1, jiraKey : 1}" )
	public List<Item> findDuplicateItemByIdNotAndJiraIdAndSessionBoardsInAndArchiveFalse(String id, String jiraId,
			List<SessionBoard> sessionBoards);

	
	/**
	 * Stories is ignored by the name parser, so the filter is parent id alone, with no type or
	 * board condition.
	 */
	public List<Item> findStoriesByParentId(String parentId);

    /**
     * Items are matched against whole parent values in the given list; only storyPoints, status
     * and the parent's id are loaded.
     */
    @Query(fields = "{ 'storyPoints' : 1, status : 1, parent.id : 1}" )
    public List<Item> findStoriesByParentIn(List<Item> features);

    public List<Item> findByParentIdIn(List<String> featureIds);
    
    /**
     * Returns children of the given parents while leaving out any item whose own id appears in the
     * second list.
     */
    public List<Item> findByParentIdInAndIdNotIn(List<String> parentIds, List<String> featureIds);
    
    public List<Item> findByParentIn(List<Item> itemList);

    /**
     * Or splits this into id in the first collection, or parent id in the second with
     * teamContainers present. With ids {a} and parents {p}, item a comes back whatever its
     * containers, plus those children of p that have teamContainers.
     */
    @Query(fields = "{ 'teamContainers' : 1, 'type' : 1, 'kendisId' : 1, 'tfsId' : 1, 'jiraId' : 1, 'jiraKey' : 1}" )
    public List<Item> findByIdInOrParentIdInAndTeamContainersExists(Collection<String> featuresOfEpicsObjectIds,
                                                                     Collection<String> epicsObjectIds,
                                                                     Boolean teamContainersExists);

	public List<Item> findItemByIdIn(List<String> baseItemLinkItemIds);

	/**
	 * SessionBoardsIsNotNull drops items whose sessionBoards is null or missing.
	 */
	public List<Item> findItemByIdInAndSessionBoardsIsNotNull(List<String> baseItemLinkItemIds);
	
	/**
	 * Matches items lacking either sequence or backlogSequence, including a missing field.
	 */
	public List<Item> findBySequenceIsNullOrBacklogSequenceIsNull();

	public List<Item> findByTfsProjectId(String tfsProjectGuid);
	
	/**
	 * TFSIds is ignored by the name parser; the projection makes each result carry only _id and
	 * tfsId.
	 */
	@Query(fields = "{ 'tfsId' : 1}" )
	public List<Item> findTFSIdsBySessionBoardsInAndTfsProjectId(List<SessionBoard> paramSessionBoards,
																 String tfsProjectGuid);
	
	@Query(fields = "{'tfsId' : 1}" )
	public List<Item> findTFSIdsBySessionBoardsIdInAndTfsIdIsNotNull(String sessionBoardId);	

	/**
	 * Reports which of the given tfs ids already exist on these boards with this type, loading
	 * only tfsId.
	 */
	@Query(fields = "{ 'tfsId' : 1}" )
	public List<Item> findBySessionBoardsInAndTfsIdInAndType(List<SessionBoard> sessionBoards,List<String> tfsId,String type);
	
	/**
	 * Sorted by type ascending as strings, with sessionBoards left out of each loaded item.
	 */
	@Query(fields = "{ 'sessionBoards' : 0}" )
	public List<Item> findBySessionBoardsInOrderByTypeAsc(List<SessionBoard> sessionBoards);

	@Query(fields = "{ 'sessionBoards' : 0}" )
	public  List<Item> findBySessionBoardsIsNull(List<SessionBoard> sessionBoards);

	/**
	 * Single-result lookup by id that loads only teamContainers, type and itemLinks; returns null
	 * when no item has the id.
	 */
	@Query(fields = "{ 'teamContainers' : 1, type : 1, itemLinks : 1}" )
	public Item findTeamContainersById(String id);

	/**
	 * Loads only id, kendisId and fields for one item, or null when absent.
	 */
	@Query(fields = "{ 'id' : 1, 'kendisId' : 1, 'fields' : 1}" )
	public Item findItemFieldsById(String itemId);

	/**
	 * The explicit query binds the list to ?0 and matches _id directly, so the method name is not
	 * parsed; an empty list matches nothing.
	 */
	@Query("{ '_id' : { '$in' : ?0 } }")
	public  List<Item> findItemsListById(List<String> targetItemIds);

	public  List<Item> findItemsListByIdIn(List<String> strFeatureOfEpicIds);

	/**
	 * Takes any Collection, so a Set of ids can be passed without copying it into a list.
	 */
	public  List<Item> findByIdIn(Collection<String> featureOfEpicIds);

	/**
	 * Keeps items from the first collection that have no solutionBoard and sit on one of the given
	 * session boards.
	 */
	public List<Item> findByIdInAndSolutionBoardIsNullAndSessionBoardsIdIn(Collection<String> featureOfEpicIds,
                                                                           Collection<String> id);

	public List<Item> findByIdInOrParentIn(List<String> userStoryIds,List<String> featureIds);

	public List<Item> findByIdInAndType(List<String> userStoryIds, String type);

	List<Item> findByOriginItemIdInAndSessionBoardsIdIn(List<String> id, List<String> s2);

	/**
	 * Single result with no board or tenant condition; more than one item with the jiraId raises
	 * IncorrectResultSizeDataAccessException.
	 */
	public Item findByJiraId(String jiraId);

    public Item findByJiraIdAndSessionBoards(String jiraId, SessionBoard sessionBoard);

    public List<Item> findByJiraIdAndSessionBoardsIn(String jiraId, List<SessionBoard> sessionBoards);

	/**
	 * Tenant and archive are exact matches, so passing false returns only items not archived.
	 */
	public List<Item> findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(String jiraId, List<String> sessionBoardsId,
																		  String tenant, boolean archive);

	public List<Item> findByJiraIdAndSessionBoardsInAndTenantAndArchive(String jiraId, List<SessionBoard> sessionBoardsId,
																		  String tenant, boolean archive);

    public List<Item> findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(Collection<String> issueTypeIds,
                                                                               Collection<String> sessionBoardsId,
                                                                               String tenant, boolean archive);

    public List<Item> findByTfsIdAndSessionBoardsInAndTenantAndArchive(String itemId,
																	   List<SessionBoard> sessionBoards,
                                                                       String tenant, boolean archive);

	public List<Item> findByTfsIdAndSolutionBoardInAndTenantAndArchive(String itemId,
																	   List<SolutionBoard> solutionBoards,
																	   String tenant, boolean archive);

	/**
	 * Tells whether a matching item exists without loading it; archive picks archived or
	 * unarchived items.
	 */
	public Boolean existsByJiraIdAndTenantAndArchive(String issue, String tenant, boolean archive);

	public Boolean existsByJiraIdInAndTenantAndArchive(List<String> items, String tenant, boolean archive);

	/**
	 * Itemids is ignored by the name parser; each result carries only id and tfsId of items on the
	 * boards with a non-null tfsId and the type.
	 */
	@Query(fields = "{ 'id' : 1, tfsId : 1}")
    public List<Item> findItemidsBySessionBoardsIdInAndTfsIdNotNullAndType(List<String> sessionBoardsId,String type);

    public List<Item> findBySessionBoardsIdInAndTfsIdNotNullAndType(List<String> sessionBoardsId,String type);

    public List<Item> findBySolutionBoardAndTfsIdNotNullAndType(String solutionBoardId,String type);

	 public List<Item> findBySessionBoardsIdInAndJiraIdNotNullAndType(List<String> sessionBoardsId,String type);

 	public List<Item> findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(List<String> jiraIds, List<String> sessionBoardId, String tenant, boolean archive, String type);

	public List<Item> findByTfsIdInAndSessionBoardsInAndTenantAndArchiveAndType(List<String> tfsIds,
																				List<SessionBoard> sessionBoards,
																				String tenant,
																				boolean archive,
																				String type);

	List<Item> findByTfsIdInAndSessionBoardsInAndTenantAndArchive(Set<String> tfsIds, List<SessionBoard> sessionBoards, String tenant, boolean archive);

	/**
	 * Parent is matched by equality with the given item, narrowing the tfs ids to that item's
	 * children.
	 */
	List<Item> findByTfsIdInAndSessionBoardsInAndParentAndTenantAndArchive(Set<String> tfsIds, List<SessionBoard> sessionBoards, Item storyItem, String tenant, boolean archive);

    public List<Item> findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(List<String> jiraIds, List<String> forInBoards, String tenant, boolean archive);

	/**
	 * Loads only jiraId, jiraKey and jiraProjectKey of the matching items.
	 */
	@Query(fields = "{ 'jiraId' : 1, 'jiraKey': 1, 'jiraProjectKey' : 1}" )
	public List<Item> findByJiraIdInAndSessionBoardsInAndTenantAndArchive(List<String> jiraIds, List<SessionBoard> forInBoards, String tenant, boolean archive);

	@Query(fields = "{ 'Id' : 1}" )
	List<Item> findBySessionBoardsIdInAndTfsIdInAndType(String sessionBoardId, Set<String> tfsItemIdList, String userStory);

	public List<Item> findBySessionBoardsIdInAndTfsId(String sessionBoardId, String tfsUserStoryID);

	public List<Item> findByParent(Item feature);

	public List<Item> findByIdInOrOriginItemIdInAndSessionBoardsIn(List<String> mappedItemsGuids, List<String> mappedItemsGuids1, List<SessionBoard> sessionBoards);

	public List<Item> findByParentAndTenantAndArchive(Item program, String tenant, boolean archive);

	public List<Item> findByTypeAndTeamContainersIn(String type, List<TeamContainer> teamContainers);

	public List<Item> findByParentAndTeamContainersIn(Item team, List<TeamContainer> teamContainersOb);

	/**
	 * Tells whether any item of the type sits in the given team containers, without loading items.
	 */
	public Boolean existsByTypeAndTeamContainersIn(String wsjf, List<TeamContainer> teamContainersList);

	public List<Item> findByTypeAndParentAndTeamContainersIn(String userStory, Item userStoryParent, List<TeamContainer> teamContainers);

	public List<Item> findBySessionBoardsAndTeamContainersIn(List<SessionBoard> sessionBoard, List<TeamContainer> teamContainers);

	public List<Item> findBySessionBoardsAndTeamContainersInAndParentNotNull(List<SessionBoard> sessionBoard, List<TeamContainer> teamContainers);

	public List<Item> findBySessionBoardsInAndTeamContainersInAndType(List<SessionBoard> sessionBoard, List<TeamContainer> teamContainers,
                                                                      String type);

	/**
	 * ArchiveNot becomes $ne, so items whose archive differs from the flag, including items
	 * without the field, match.
	 */
	public List<Item> findBySessionBoardsInAndTeamContainersIdInAndTypeAndArchiveNot(List<SessionBoard> sessionBoard,
                                                                                     List<String> teamContainersId,
                                                                                     String type, Boolean archive);

    /**
     * Derived deletes return void or the removed items; a List return makes Spring Data load the
     * matches before removing them.
     */
    public void deleteByParent(Item Parent);

	public List<Item> deleteByParentIn(List<Item> itemList);

    /**
     * Overloaded with the Collection version further down; Java picks this one when the argument's
     * static type is ArrayList.
     */
    public List<Item> deleteByIdIn(ArrayList<String> itemsToDelete);
    /**
     * jiraFilter is an exact match with no board limit, so every item brought in under that filter
     * value is removed.
     */
    public void deleteByJiraFilter(String jiraFilter);

	public void deleteByJiraFilterAndSessionBoardsIdIn(String jiraFilter, String sessionBoardId);

	/**
	 * ParentIsNull keeps the delete to top-level items on the board, including those with no
	 * parent field.
	 */
	public void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNull(String jiraFilter, String sessionBoardId);

	public void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNullAndType(String jiraFilter, String sessionBoardId, String type);

	/**
	 * Removes child items of the filter on the board and returns them.
	 */
	public List<Item> deleteByJiraFilterAndSessionBoardsIdInAndParentIsNotNull(String jiraFilter, String sessionBoardId);

	public void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNotNullAndType(String jiraFilter, String sessionBoardId, String type);

	public void deleteByJiraFilterAndSessionBoardsIdInAndType(String jiraFilter, String sessionBoardId, String type);

	/**
	 * Looks up items on the board whose jiraId is in the set, maps them to their item ids and
	 * deletes items on the board whose parent.id is one of those ids. With Jira ids {A, B} found
	 * as items x1 and x2, the children of x1 and x2 go; the matched items stay. The set is copied
	 * into a list because the finder takes a List, and an empty set removes nothing.
	 */
	public default void deleteBySessionBoardsIdInAndParentJiraId(String sessionBoardId, Set<String> epicJiraIds) {
		deleteBySessionBoardsIdInAndParent(sessionBoardId, findBySessionBoardsIdInAndJiraIdIn(sessionBoardId, new ArrayList<>(epicJiraIds)).stream().map(Item::getId).collect(Collectors.toSet()));
	}

	/**
	 * [?0] wraps the single board id into an array for $in, and ?1 is compared with parent.id, so
	 * the set must hold item ids as the default method above passes; an empty set deletes nothing.
	 */
	@Query(value = "{ 'sessionBoards.id' : { '$in' : [?0] }, 'parent.id' : { '$in' : ?1 } }", delete = true)
	public void deleteBySessionBoardsIdInAndParent(String sessionBoardId, Set<String> epicJiraIds);

	public void deleteBySessionBoardsInAndJiraKeyInAndJiraIdIsNotNullAndParentIsNull(String archive, List<String> itemJiraKey);

	public List<Item> deleteBySessionBoardsInAndJiraIdInAndParentIsNotNull(String archive, Set<String> itemJiraIds);

	public void deleteBySessionBoardsInAndJiraIdInAndParentIsNotNullAndType(String archive, Set<String> itemJiraIds, String type);

	public void deleteBySessionBoardsInAndJiraIdInAndType(String archive, Set<String> teamItemsJiraKeysList, String type);

	/**
	 * The query string decides the filter: only the board id and tfsProjectId are matched, so
	 * every item from that project on the board is removed whatever its type or Jira id.
	 */
	@Query(value = "{ 'sessionBoards.id' : { '$in' : [?0] }, 'tfsProjectId' : ?1 }", delete = true)
	public void deleteBySessionBoardsInAndJiraIdInAndTypeAndTfsProjectId(String archive, String tfsProjectId);

	/**
	 * ArchiveNot matches items whose archive differs from the flag or is absent; loads only
	 * jiraId, jiraKey and jiraProjectKey.
	 */
	@Query(fields = "{ 'jiraId' : 1, 'jiraKey': 1, 'jiraProjectKey' : 1}" )
	public List<Item> findByJiraIdAndSessionBoardsInAndTenantAndArchiveNot(String jiraData, List<SessionBoard> sessionBoardsOb, String jiraPORefresh, boolean b);

	public List<Item> findByJiraFilterAndSessionBoardsIdIn(String jiraData, String sessionBoard);

    public List<Item> findByJiraFilterAndSessionBoardsIdInAndType(String jiraData,
                                                                  String sessionBoardId,
                                                                  String itemType);


    public List<Item> findBySessionBoardsIdIn(String sessionBoardsId, String solutionSessionBoardId);

	public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNull(String tenant);

    /**
     * IsNotNull excludes items where jiraId is null or missing, and ParentIsNull keeps only
     * top-level items.
     */
    public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNull(String archive);

    public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNullAndType(String archive,String type);

		public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNull(String archive);

    public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndType(String archive,
                                                                                         String type);

	public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndType(String archive,String type);

	/**
	 * No board or tenant condition: every item of the type that has a jiraId, across the whole
	 * collection.
	 */
	public List<Item> findByJiraIdIsNotNullAndType(String itemType);

    public List<Item> findByJiraIdInAndType(Set<String> teamItemsJiraKeys, String userStory);

	public List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNull(String archive, List<String> inList);

    public List<Item> findBySessionBoardsIdInAndJiraIdIn(String archive, List<String> allParentsJiraIds);

    /**
     * Overloaded with the list version below, which accepts several board ids.
     */
    public List<Item> findBySessionBoardsIdIn(String archive);

	public List<Item> findBySessionBoardsIdIn(List<String> sessionBoardIds);

    /**
     * Loads only tfsId of items on the board that have one.
     */
    @Query(fields = "{ 'tfsId' : 1}" )
	public List<Item> findTFSIdBySessionBoardsIdInAndTfsIdIsNotNull(String sessionBoardId);

	
	public List<Item> findBySessionBoardsIdInAndTfsIdIsNotNull(String archive);

	@Query(fields = "{ 'tfsId' : 1}" )
	public Item findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(String contains, String tfsId, String uri2,	boolean b);

	/**
	 * Deletes the item's children that carry a jiraId; children without one are kept.
	 */
	public void deleteByParentAndJiraIdNotNull(Item item);

    public List<Item> deleteByParentIdInAndJiraIdNotNull(Collection<String> filtredIds);

	public List<Item> deleteByParentInAndJiraIdNotNull(List<Item> featureOfEpicList);

	/**
	 * Same as the Jira variant but keyed on tfsId, returning the removed children.
	 */
	public List<Item> deleteByParentInAndTfsIdNotNull(List<Item> featureOfEpicList);

	public void deleteByParentIdInAndTfsIdNotNull(Set<String> tfsId);

	public List<Item> findByTeamContainersIn(List<TeamContainer> teamContainerListForTeam);

	public List<Item> findByItemLinksIn(List<ItemLink> byId);

	/**
	 * IdNot excludes the item with the given id, so an item is not returned for its own links.
	 */
	public List<Item> findByItemLinksInAndIdNot(List<ItemLink> sessionboard, String sessionboardObjectId);

	public List<Item> findBySessionBoardsInAndJiraKeyNotNull(List<SessionBoard> sessionboards);

	/**
	 * Loads only jiraKey of items of the type on the boards that have one.
	 */
	@Query(fields = "{ 'jiraKey' : 1}" )
	public List<Item> findBySessionBoardsInAndJiraKeyNotNullAndType(List<SessionBoard> sessionboards,
			String type);

	/**
	 * Tells whether any item references the status, without loading items.
	 */
	public boolean existsByStatus(Status status);

	public Item findByParentAndJiraIdAndTenantAndArchive(Item parent, String jiraKey,
			String toLowerCase, boolean b);

	public List<Item> findByTypeAndTeamContainersIdIn(String type, List<String> teamContains);
	
	public List<Item> findByTeamContainersIdIn(List<String> teamContains);

	public Item findById(String id);
	
	/**
	 * Counts unarchived items in the tenant whose jiraKey equals the value; the Not variant below
	 * counts those whose jiraKey differs, including items without one.
	 */
	public Long countByTenantAndArchiveFalseAndJiraKey(String archive, String userStoryJiraKey);

	public Long countByTenantAndArchiveFalseAndJiraKeyNot(String fetchedBy, String itemObjectId);

	/**
	 * ContainingIgnoreCase becomes a case-insensitive substring match on title, with no board or
	 * tenant limit.
	 */
	public List<Item> findByTitleContainingIgnoreCase(String title);
	/**
	 * The underscore forces the path jiraDependencies.jiraDependencyId, matching items with any
	 * dependency entry carrying that value.
	 */
	public List<Item> findByJiraDependencies_JiraDependencyId(String title);
	public List<Item> findByJiraDependencies_Id(String title);
	public List<Item> findByJiraDependencies_IdIn(List<String> query);

	List<Item> findByJiraDependenciesIn(List<ItemJiraDependency> jiraDependency);

	/**
	 * Board-scoped counterpart of the title search above; the next method searches jiraKey the
	 * same way.
	 */
	List<Item> findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(String query, List<String> sessionBoards);

	List<Item> findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(String query, List<String> sessionBoards);

	/**
	 * Single result by the nested duplicateOf id; several matches raise
	 * IncorrectResultSizeDataAccessException.
	 */
	Item findByDuplicateOfId(String id);

	List<Item> findBySolutionBoardAndTfsFilterInAndType(SolutionBoard solutionBoard, String tfsFilter,String type);
    List<Item> findBySolutionBoardAndTfsIdInAndType(SolutionBoard solutionBoard, List<String> tfsIds,String type);

	List<Item> findBySolutionBoardAndJiraIdInAndType(SolutionBoard solId, List<String> jiraIds, String epic);
	List<Item> findBySolutionBoardAndJiraKeyInAndType(SolutionBoard solutionBoard,
													  Collection<String> jiraKey, String jobEpic);
	List<Item> findBySolutionBoardAndJiraFilterAndType(SolutionBoard solutionBoard, String query, String name);

	/**
	 * Returns items held by the solution board alone: jiraKey among the keys, a jiraId set, the
	 * given type and no sessionBoards.
	 */
	List<Item> findByJiraKeyInAndJiraIdNotNullAndSolutionBoardAndTypeAndSessionBoardsIsNull(Collection<String> collection, SolutionBoard solutionboard, String type);

	/**
	 * The reverse case: items on the given session boards that have no solutionBoard.
	 */
	List<Item> findByJiraKeyInAndJiraIdNotNullAndSessionBoardsIdInAndTypeAndSolutionBoardIsNull(Collection<String> collection,
																								 Collection<String> sessionboard, String type);
	List<Item> findBySessionBoardsIdInAndTfsIdIsNotNullAndType(String sessionBoardsId, String type);

	public List<Item> findBySessionBoardsIdInAndTfsIdInAndParentIsNull(String sessionBoardsId, List<String> inList);

	public List<Item> findBySessionBoardsIdInAndTfsIdIn(String sessionBoardsId, List<String> inList);

	/**
	 * Loads only tfsId of top-level board items whose tfsId is in the list.
	 */
	@Query(fields = "{ 'tfsId' : 1 }" )
	public List<Item> findItemBySessionBoardsIdInAndTfsIdInAndParentIsNull(String sessionBoardsId, List<String> inList);

	public List<Item> findBySessionBoardsIdInAndTfsFilterAndParentIsNull(String sessionBoardsId, String tfsFilter);

	public List<Item> findBySessionBoardsIdInAndTfsFilterAndType(String sessionBoardsId, String tfsFilter, String type);

	/**
	 * Loads the id, title and the TFS display attributes only, enough to list items without their
	 * full content.
	 */
	@Query(fields = "{ 'id' : 1,'title' : 1,'tfsId' : 1,'tfsURL' : 1,'tfsItemTypeIcon' : 1 }")
	public List<Item> findIdBySessionBoardsIdInAndTfsFilterAndType(String sessionBoardsId, String tfsFilter, String type);

	@Query(fields = "{ 'id' : 1,'title' : 1,'tfsId' : 1,'tfsURL' : 1,'tfsItemTypeIcon' : 1 }")
	public List<Item> findIdBySessionBoardsIdInAndTfsFilterInAndType(String sessionBoardsId, List<String> tfsFilter, String type);

	@Query(fields = "{ 'id' : 1 ,'tfsId' : 1}")
	public List<Item> findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(String sessionBoardsId, List<Item> features);

	/**
	 * TfsFilterNotIn becomes $nin, which also matches items without a tfsFilter, so an empty list
	 * returns every top-level board item that has a tfsId.
	 */
	public List<Item> findBySessionBoardsIdInAndParentIsNullAndTfsFilterNotInAndTfsIdIsNotNull(String sessionBoardsId,
																							   List<String> empty);

	/**
	 * Child counterpart of the method above, keeping items that have a parent.
	 */
	public List<Item> findBySessionBoardsIdInAndParentIsNotNullAndTfsFilterNotInAndTfsIdIsNotNull(String sessionBoardsId,
																								  List<String> empty);
	public List<Item> findBySessionBoardsIdInAndTfsIdInAndType(String sessionid, List<String> fromTfs, String type);

    public List<Item> findBySessionBoardsIdInAndParentInAndTfsIdNotNull(String sessionboardId,
                                                                        List<Item> deleteItemList);

    public List<Item> findBySessionBoardsIdInAndParentIn(String sessionboardId, List<Item> savedFeatureList);

	/**
	 * Loads only tfsId, fetchedBy and tfsFilter of items of the type whose tfsId is in the list.
	 */
	@Query(fields = "{ 'tfsId' : 1, fetchedBy : 1, tfsFilter : 1}" )
	public List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIn( String sessionId, String type, List<String> tfsId);

	@Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}" )
	public List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(String userStory, String string);

	/**
	 * Loads only tfsId and fetchedBy of items of the type from one TFS project on the board.
	 */
	@Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}" )
	public List<Item> findBySessionBoardsIdInAndTypeAndTfsProjectIdAndTfsIdIsNotNull(String sessionBoardsOb, String type,
            String tfsProjectId);

	/**
	 * Removes the board's items of the type imported under the tfsFilter value.
	 */
	public void deleteByTfsFilterAndSessionBoardsIdInAndType(String tfsFilter, String tfsFilterId, String type);

	public void deleteByTfsFilterAndSessionBoardsIdIn(String tfsFilter, String tfsFilterId);

	/**
	 * Loads only id, sessionBoards and solutionBoard, enough to see where each item of the
	 * solution board is placed.
	 */
	@Query(fields = "{'id':1, 'sessionBoards' : 1, 'solutionBoard': 1}" )
	List<Item> findBySolutionBoard(SolutionBoard solutionBoardId);

	List<Item> findBySolutionBoardAndKendisKeyNotNull(SolutionBoard sessionBoard);

	/**
	 * Removes items that live on the solution board alone; items also placed on session boards are
	 * kept.
	 */
	void deleteBySolutionBoardIdAndSessionBoardsIsNull(String id);

	/**
	 * Returns the removed solution-only items of the tfsFilter; the next method does the same for
	 * jiraFilter.
	 */
	public List<Item> deleteByTfsFilterAndSolutionBoardIdAndSessionBoardsIsNull(String onPremisesfilterId,
																				String Id);
	public List<Item> deleteByJiraFilterAndSolutionBoardIdAndSessionBoardsIsNull(String onPremisesfilterId,
																				 String id);

	/**
	 * Grouped as jiraKey in the first list or tfsId in the second list, either one together with
	 * the given solution board and no session boards. Both branches are limited to that board.
	 * A List return loads the removed items and returns them.
	 */
	@Query(value = "{ $or : [ { 'jiraKey' : { $in : ?0 } }, { 'tfsId' : { $in : ?1 } } ], 'solutionBoard.id' : ?2, 'sessionBoards' : null }", delete = true)
	List<Item> deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(List<String> itemDeletedIds,
																				  List<String> itemDeletedIds1,
																				  String sol_id);

	/**
	 * Loads only tfsId and fetchedBy of solution board items of the type from one TFS project.
	 */
	@Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}" )
	public List<Item> findBySolutionBoardIdAndTypeAndTfsProjectIdAndTfsIdIsNotNull(String id,
																					String featureEpic,
																					String tfsProjectId);

	/**
	 * Loads id, both solution link lists, tfsId and fetchedBy of items imported under the filter
	 * on the solution board.
	 */
	@Query(fields = "{'id' : 1 , 'solutionSourceItemLinks' : 1, 'solutionTargetItemLinks' : 1,  'tfsId' : 1, fetchedBy : 1}" )
	public List<Item> findByTfsFilterAndSolutionBoardId(String tfsFilter,String solutionBoardId);

	@Query(fields = "{'id' : 1 , 'solutionSourceItemLinks' : 1, 'solutionTargetItemLinks' : 1,  'tfsId' : 1, fetchedBy : 1}" )
	public List<Item> findByJiraFilterAndSolutionBoardId(String jiraFilter,String solutionBoardId);

	/**
	 * Or splits this into filter and board together, or any solution source links, or any solution
	 * target links, so the last two branches are not limited to the board.
	 */
	List<Item> findByTfsFilterAndSolutionBoardIdOrSolutionSourceItemLinksIsNotNullOrSolutionTargetItemLinksIsNotNull(
			String tfsFilter, String solutionBoardId);

	public void deleteByTfsProjectIdAndSessionBoardsIdIn(String removeFromTfsProjectId, String sessionBoardId);

	/**
	 * Counts with archive and type as exact matches; the variants below drop type or match by
	 * solution board instead.
	 */
	public Long countByTfsProjectIdAndSessionBoardsIdInAndArchiveAndType(String tfsProjectId,
			String sessionBoardId, boolean b, String type);

	public Long countByTfsProjectIdAndSessionBoardsIdInAndArchive(String tfsProjectId,
			String sessionBoardId, boolean b);

	public Long countByTfsProjectIdAndSolutionBoardId(String tfsProjectId,
			String solutionBoard);

    /**
     * Collection overload of the ArrayList version above; both return the removed items.
     */
    public List<Item> deleteByIdIn(Collection<String> objectIds);

	/**
	 * Parent_IdIn forces the path parent.id, removing the board's children of the listed parent
	 * ids and returning them.
	 */
	public List<Item> deleteBySessionBoardsIdInAndParent_IdIn(String sessionBoardId,
                                                              Collection<String> idsToDelete);

	/**
	 * Removes every item on the board.
	 */
	public void deleteBySessionBoardsIdIn(String active);

	public List<Item> deleteBySessionBoardsIdInAndParentIn(String postsessionboard, List<Item> epics);

	public List<Item> deleteBySessionBoardsIdInAndIdIn(String sessionBoardId,List<String> deletedItemIds);

    public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNullAndJiraFilter(String sessionBoardId, String jiraId);

    public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndTypeAndJiraFilter(String sessionBoardId,
																					  String type,
																					  String jiraId);

    /**
     * JiraFilterNotIn becomes $nin, so items of the type with no jiraFilter also match.
     */
    public List<Item> findBySessionBoardsIdInAndTypeAndJiraFilterNotIn(String sessionBoardId, String type,
																		 List<String> jiraIds);

	public List<Item> findBySessionBoardsIdInAndParentIsNullAndJiraFilterNotIn(String sessionBoardId,
																				 List<String> jiraIds);

	public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndJiraFilter(String jiraFilter,
																									  String fetchedBy);

	public List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndJiraFilterNotIn(String jiraFilter,
																									   String fetchedBy);

	public List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNull(String sessionboardId,Set<String> inList);

	public List<Item> findBySessionBoardsIdInAndJiraIdInAndType(String sessionboardId,Set<String> inList,String type);

	public List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNotNull(String sessionBoardId, Set<String> inList);

	/**
	 * Keeps child items on the board whose jiraId is not in the set, including items without a
	 * jiraId.
	 */
	public List<Item> findBySessionBoardsIdInAndJiraIdNotInAndParentIsNotNull(String sessionBoardId, Set<String> inList);

    public List<Item> findBySessionBoardsIdInAndParentIsNotNull(String sessionBoardId);

	public List<Item> findByJiraIdInAndSessionBoardsIdIn(List<String> itemJiraIds, List<String> sessionboards);

	public List<Item> findByJiraKeyInAndSolutionBoard(Collection<String> allItemsJiraKey,
											   SolutionBoard solutionBoard);

	public List<Item> findByTfsIdInAndSolutionBoard(Collection<String> tfsIds,
											   SolutionBoard solutionBoard);

	/**
	 * No board or tenant condition: every item whose jiraKey is in the collection; the next two do
	 * the same for tfsId and kendisKey.
	 */
	public List<Item> findByJiraKeyIn(Collection<String> allItemsJiraKey);

	public List<Item> findByTfsIdIn(Collection<String> tfsIds);

	public List<Item> findByKendisKeyIn(Collection<String> allItemsKendisKey);

	/**
	 * Or splits this into two groups: the first board id with kendisKey in the first collection,
	 * or the second board id with jiraKey in the second collection.
	 */
	List<Item> findBySessionBoardsIdAndKendisKeyInOrSessionBoardsIdAndJiraKeyIn(String tenant,
                                                                                Collection<String> allItemsKendisKey,
                                                                                String tenant1,
                                                                                Collection<String> allItemsJiraKey);

	/**
	 * Or across three fields with a single result: several matching items raise
	 * IncorrectResultSizeDataAccessException, none returns null.
	 */
	public Item findByKendisKeyOrJiraKeyOrTfsId(String kendisKey, String kendisKey1, String kendisKey2);

	public Item findByIdOrJiraKeyOrTfsId(String id, String kendisKey, String kendisKey1);

	public ArrayList<Item> findByJiraIdIn(ArrayList<String> queryFilteredIds);

	public Item findByTfsId(String tfsUserStoryID);

	public List<Item> findBySessionBoardsIdAndJiraKeyIn(String tenant, Collection<String> collection);

	/**
	 * Single result for the tfsId on one board, null when absent.
	 */
	public Item findByTfsIdAndSessionBoardsId(String tfsUserStoryID, String tenant);

	public List<Item> findByTfsIdInAndSessionBoardsIdIn(Collection<String> tfsUserStoryID,
                                                        Collection<String> tenant);

	public List<Item> findByTfsIdInAndSolutionBoardIdIn(Collection<String> tfsId, Collection<String> id);

	/**
	 * Whole-collection lookup by type loading only title, storyPoints, status, parent id and
	 * baseItemLinks.
	 */
	@Query(fields = "{'title' : 1, 'storyPoints' : 1, status : 1, parent.id : 1, baseItemLinks: 1}" )
	public List<Item> findByType(String featureEpic);

	/**
	 * Items on the boards with a kendisId in the list and neither jiraId nor tfsId set.
	 */
	public List<Item> findBySessionBoardsIdInAndKendisIdInAndJiraIdIsNullAndTfsIdIsNull(Collection<String> sessionBoardsId,Collection<String> mappedItemsKendisIds);

	/**
	 * Children of the item with neither external id set.
	 */
	public List<Item> findByParentAndJiraIdIsNullAndTfsIdIsNull(Item item);

	/**
	 * Loads only tfsId, title, tfsURL and tfsFilter of board items of the type that have a tfsId.
	 */
	@Query(fields = "{ 'tfsId' : 1, title : 1, tfsURL : 1, tfsFilter : 1}" )
	public List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIsNotNull(String loggedInTenantId, String userStory);

	/**
	 * Loads a fixed set of display, board, link and field attributes for every item with the
	 * tfsId, across all boards; other attributes stay unset.
	 */
	@Query(fields = "{ id: 1, 'tfsId' : 1, title: 1, description: 1, type: 1, tfsURL: 1, tfsItemTypeIcon: 1, dueDate : 1, status:  1, endDate: 1, sessionBoards : 1, solutionBoard : 1, fields : 1, teamContainers : 1, itemLinks : 1, jiraDependencies : 1}")
	public List<Item> findAllByTfsId(String itemId);

	/**
	 * Board-limited counterpart of the method above, over several tfs ids.
	 */
	@Query(fields = "{ id: 1, 'tfsId' : 1, title: 1, description: 1, type: 1, tfsURL: 1, tfsItemTypeIcon: 1, dueDate : 1, status:  1, endDate: 1, sessionBoards : 1, solutionBoard : 1, fields : 1, teamContainers : 1, itemLinks : 1, jiraDependencies : 1}")
	public List<Item> findAllByTfsIdInAndSessionBoardsIn(List<String> itemTfsId, List<SessionBoard> sessionBoardId);
}
