/*
 * Declares the MongoDB data access for Item documents through Spring Data, which builds each query
 * at runtime either from the method name or from an @Query annotation. Lookups filter items by
 * session board, solution board, parent, team container and external Jira or TFS identifiers,
 * often combined with tenant and archive conditions. Many finders carry a fields projection, so
 * the items they return hold only the listed properties and every other property stays null.
 * Name-derived deletes return the removed documents when declared with a List result, and one
 * default method chains a finder into an annotated delete.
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

/**
 * Items keyed by String ids; the inherited save, findAll and delete methods come from
 * MongoRepository. Items loaded through a projection below are partial, and save() replaces the
 * whole stored document, so saving such an item back would write its missing properties as absent.
 */
public interface ItemRepository extends MongoRepository<Item, String> {

    /**
     * Matches items whose sessionBoards array shares at least one board with the given list and
     * whose type equals the given string; an empty list matches nothing.
     */
    List<Item> findBySessionBoardsInAndType(List<SessionBoard> sessionBoard, String type);

    /**
     * Inverse of the board match above: items holding none of the given boards, including items
     * with no sessionBoards at all, still restricted to the given type.
     */
    List<Item> findBySessionBoardsNotInAndType(List<SessionBoard> sessionBoard, String type);

    List<Item> findBySessionBoardsIn(List<SessionBoard> sessionBoard);

    /**
     * Both In conditions must hold, so an item is returned only when it is on one of the boards
     * and its id is in the list.
     */
    List<Item> findBySessionBoardsInAndIdIn(List<SessionBoard> sessionBoard, List<String> ids);

    /**
     * The projection excludes only sessionBoards, so results carry every other property but a null
     * board list; ordering is by sequence ascending.
     */
    @Query(fields = "{ 'sessionBoards' : 0}")
    List<Item> findBySessionBoardsInOrderBySequence(List<SessionBoard> sessionBoard);

    @Query(fields = "{ 'sessionBoards' : 0}")
    List<Item> findBySessionBoardsInAndTypeOrderBySequence(List<SessionBoard> sessionBoard, String type);

    /**
     * Returns only id, jiraId and tfsId. The Boolean selects presence: true keeps items that have
     * a teamContainers field, false keeps items without one.
     */
    @Query(fields = "{ 'id' : 1, 'jiraId' : 1, 'tfsId' : 1}")
    List<Item> findBySessionBoardsInAndTypeAndTeamContainersExists(List<SessionBoard> sessionBoard, String type,
            Boolean status);

    @Query(fields = "{ 'sessionBoards' : 0}")
    List<Item> findBySessionBoardsInAndTypeAndTeamContainersExistsOrderBySequence(List<SessionBoard> sessionBoard,
            String type, Boolean status);

    /**
     * Takes a single board rather than a list and projects the fields needed for team planning:
     * title, type, storyPoints, teamContainers, originItemId and status.
     */
    @Query(fields = "{ 'id' : 1, 'title' : 1, 'type' : 1, 'storyPoints' : 1, teamContainers : 1, originItemId : 1, status : 1}")
    List<Item> findBySessionBoardsInAndTeamContainersExists(SessionBoard sessionBoard, Boolean status);

    /**
     * The word between find and By is ignored by Spring Data, so this is a SessionBoardsIn plus
     * Type query ordered by sequence, projected to storyPoints, status and parent.
     */
    @Query(fields = "{ 'storyPoints' : 1, status : 1, parent : 1}")
    List<Item> findUserStoryBySessionBoardsInAndTypeOrderBySequence(List<SessionBoard> sessions, String type);

    /**
     * Projected to storyPoints alone, so results carry just that property and their id.
     */
    @Query(fields = "{ 'storyPoints' : 1}")
    List<Item> findByParentId(String parentId);

    /**
     * Single-result query limited to non-archived items; it returns null when nothing matches and
     * raises an error when more than one document matches.
     */
    @Query(fields = "{ 'jiraId' : 1, jiraKey : 1}")
    Item findDuplicateItemByJiraIdAndSessionBoardsInAndArchiveFalse(String jiraId, List<SessionBoard> sessionBoard);

    /**
     * Same check as above but excluding the item with the given id, so an item being edited is not
     * reported as its own duplicate.
     */
    @Query(fields = "{ 'jiraId' : 1, jiraKey : 1}")
    List<Item> findDuplicateItemByIdNotAndJiraIdAndSessionBoardsInAndArchiveFalse(String id, String jiraId,
            List<SessionBoard> sessionBoard);

    List<Item> findStoriesByParentId(String parentId);

    /**
     * Matches items whose parent is one of the given items and keeps only storyPoints, status and
     * the parent id.
     */
    @Query(fields = "{ 'storyPoints' : 1, status : 1, parent.id : 1}")
    List<Item> findStoriesByParentIn(List<Item> parentItem);

    List<Item> findByParentIdIn(List<String> parentIds);

    List<Item> findByParentIdInAndIdNotIn(List<String> parentIds, List<String> ids);

    List<Item> findByParentIn(List<Item> parent);

    /**
     * In derived queries And binds tighter than Or, so this reads as id in the first collection,
     * or (parent id in the second collection and teamContainers presence as given); the presence
     * flag does not restrict the id branch.
     */
    @Query(fields = "{ 'teamContainers' : 1, 'type' : 1, 'kendisId' : 1, 'tfsId' : 1, 'jiraId' : 1, 'jiraKey' : 1}")
    List<Item> findByIdInOrParentIdInAndTeamContainersExists(Collection<String> jiraIds, Collection<String> epicIds,
                                                             Boolean teamContainersExists);

    List<Item> findItemByIdIn(List<String> ids);

    List<Item> findItemByIdInAndSessionBoardsIsNotNull(List<String> ids);


    /**
     * Returns items missing either ordering value, sequence or backlogSequence.
     */
    List<Item> findBySequenceIsNullOrBacklogSequenceIsNull();

    List<Item> findByTfsProjectId(String tfsProjectId);

    /**
     * Projected to tfsId; the text between find and By only names the query and does not change
     * it.
     */
    @Query(fields = "{ 'tfsId' : 1}")
    List<Item> findTFSIdsBySessionBoardsInAndTfsProjectId(List<SessionBoard> sessionBoards, String projectId);

    @Query(fields = "{'tfsId' : 1}")
    List<Item> findTFSIdsBySessionBoardsIdInAndTfsIdIsNotNull(String sessionBoardId);

    @Query(fields = "{ 'tfsId' : 1}")
    List<Item> findBySessionBoardsInAndTfsIdInAndType(List<SessionBoard> sessionBoard, List<String> tfsIds,
            String type);

    @Query(fields = "{ 'sessionBoards' : 0}")
    List<Item> findBySessionBoardsInOrderByTypeAsc(List<SessionBoard> sessionBoards);

    @Query(fields = "{ 'sessionBoards' : 0}")
    List<Item> findBySessionBoardsIsNull(List<SessionBoard> sessionBoards);

    /*
        Find teamcontainers data of an item
     */
    @Query(fields = "{ 'teamContainers' : 1, type : 1, itemLinks : 1}")
    Item findTeamContainersById(String itemId);

    @Query(fields = "{ 'id' : 1, 'kendisId' : 1, 'fields' : 1}")
    Item findItemFieldsById(String itemId);


    /**
     * Explicit $in on _id; it selects the same documents as findByIdIn below but is written as a
     * raw query.
     */
    @Query("{ '_id' : { '$in' : ?0 } }")
    List<Item> findItemsListById(List<String> updatedItemIds);

    List<Item> findItemsListByIdIn(List<String> itemIds);

    List<Item> findByIdIn(Collection<String> itemIds);

    /**
     * Keeps items from the id list that have no solution board and sit on at least one of the
     * given board ids.
     */
    List<Item> findByIdInAndSolutionBoardIsNullAndSessionBoardsIdIn(Collection<String> itemIds, Collection<String> sessionBoardId);

    List<Item> findByIdInOrParentIn(List<String> itemIds, List<String> feautes);

    /**
     * Both conditions apply: the id must be listed and the type must match exactly.
     */
    List<Item> findByIdInAndType(List<String> itemIds, String type);

    /**
     * Looks items up by the id they were derived from, restricted to the given board ids.
     */
    List<Item> findByOriginItemIdInAndSessionBoardsIdIn(List<String> itemIds, List<String> sessionBoardId);

    /**
     * Single result for one board; an error is raised when more than one item on that board has
     * the jiraId.
     */
    Item findByJiraIdAndSessionBoards(String id, SessionBoard sessionBoard);

    List<Item> findByJiraIdAndSessionBoardsIn(String id, List<SessionBoard> sessionBoard);

    /**
     * Board-id variant of the next query: this one compares sessionBoards.id against plain
     * strings, the next compares the embedded board objects.
     */
    List<Item> findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(String id, List<String> sessionBoardsIds, String tenant, boolean archive);
    List<Item> findByJiraIdAndSessionBoardsInAndTenantAndArchive(String id, List<SessionBoard> sessionBoard, String tenant, boolean archive);

    List<Item> findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(Collection<String> issueTypeIds, Collection<String> sessionBoards, String tenant, boolean archive);

    /**
     * Reports whether any item of the tenant with the given archive flag carries this jiraId,
     * across all boards.
     */
    Boolean existsByJiraIdAndTenantAndArchive(String jiraId, String tenant, boolean archive);

    /**
     * True when at least one listed jiraId exists for the tenant with the given archive flag; it
     * does not say which.
     */
    Boolean existsByJiraIdInAndTenantAndArchive(List<String> jiraId, String tenant, boolean archive);

    List<Item> findByTfsIdAndSessionBoardsInAndTenantAndArchive(String id, List<SessionBoard> sessionBoard, String tenant, boolean archive);

    /**
     * TFS counterpart matched against the solution board instead of session boards.
     */
    List<Item> findByTfsIdAndSolutionBoardInAndTenantAndArchive(String id, List<SolutionBoard> solutionBoard, String tenant, boolean archive);

    /**
     * Projected to id and tfsId only; the full-document variant follows.
     */
    @Query(fields ="{ 'id' : 1, tfsId : 1}")
    List<Item> findItemidsBySessionBoardsIdInAndTfsIdNotNullAndType(List<String> sessionBoardId, String type);
    List<Item> findBySessionBoardsIdInAndTfsIdNotNullAndType(List<String> sessionBoardId, String type);

    /**
     * Compares the solutionBoard property directly with a String id.
     */
    List<Item> findBySolutionBoardAndTfsIdNotNullAndType(String solutionBoardId, String type);

    List<Item> findBySessionBoardsIdInAndJiraIdNotNullAndType(List<String> sessionBoardId, String type);

    /**
     * Adds the type condition to the tenant and archive lookup; the first parameter is compared
     * with jiraId.
     */
    List<Item> findByJiraIdAndSessionBoardsInAndTenantAndArchiveAndType(String jiraKey, List<SessionBoard> sessionBoard, String tenant, boolean archive, String type);

    List<Item> findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(List<String> jiraId, List<String> sessionBoardsIds, String tenant, boolean archive, String type);


    List<Item> findByTfsIdInAndSessionBoardsInAndTenantAndArchiveAndType(List<String> tfsKey, List<SessionBoard> sessionBoard, String tenant, boolean archive, String type);

    List<Item> findByTfsIdInAndSessionBoardsInAndTenantAndArchive(Set<String> tfsKey, List<SessionBoard> sessionBoard, String tenant, boolean archive);

    /**
     * Additionally requires the parent to equal the given item, so only children of that item are
     * returned.
     */
    List<Item> findByTfsIdInAndSessionBoardsInAndParentAndTenantAndArchive(Set<String> tfsKey, List<SessionBoard> sessionBoard, Item parentItem, String tenant, boolean archive);

    List<Item> findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(Collection<String> jiraId, Collection<String> sessionBoardsIds, String tenant, boolean archive);

    /**
     * Projected to the three Jira identifiers only.
     */
    @Query(fields = "{ 'jiraId' : 1, 'jiraKey': 1, 'jiraProjectKey' : 1}")
    List<Item> findByJiraIdInAndSessionBoardsInAndTenantAndArchive(List<String> jiraId, List<SessionBoard> sessionBoard, String tenant, boolean archive);

    @Query(fields = "{ 'Id' : 1}")
    List<Item> findBySessionBoardsIdInAndTfsIdInAndType(String sessionBoardIds, Set<String> tfsIds, String type);

    List<Item> findBySessionBoardsIdInAndTfsId(String sessionBoardIds, String tfsId);

    /**
     * Items whose parent equals the given item, with no tenant or archive filter; the tenant and
     * archive variant follows.
     */
    List<Item> findByParent(Item parent);
    /**
     * Parsed as id in the first list, or (origin item id in the second list and on one of the
     * boards), so the board condition does not apply to the id branch.
     */
    List<Item> findByIdInOrOriginItemIdInAndSessionBoardsIn(List<String> itemIds, List<String> orginIds, List<SessionBoard> sessionBoard);

    List<Item> findByParentAndTenantAndArchive(Item parent, String tenant, boolean archive);

    /**
     * Items of the given type assigned to at least one of the given team containers.
     */
    List<Item> findByTypeAndTeamContainersIn(String type, List<TeamContainer> teamContainers);

    List<Item> findByParentAndTeamContainersIn(Item parent, List<TeamContainer> teamContainers);

    /**
     * True as soon as one item of the type is assigned to any of the containers.
     */
    Boolean existsByTypeAndTeamContainersIn(String type, List<TeamContainer> teamContainers);

    List<Item> findByTypeAndParentAndTeamContainersIn(String type, Item parent, List<TeamContainer> teamContainers);

    List<Item> findBySessionBoardsAndTeamContainersIn(List<SessionBoard> sessionBoard, List<TeamContainer> teamContainers);

    /**
     * Same as the previous query but drops items without a parent.
     */
    List<Item> findBySessionBoardsAndTeamContainersInAndParentNotNull(List<SessionBoard> sessionBoard, List<TeamContainer> teamContainers);

    List<Item> findBySessionBoardsInAndTeamContainersInAndType(List<SessionBoard> sessionBoard,List<TeamContainer> teamContainers, String type);

    /**
     * ArchiveNot keeps items whose archive value differs from the given flag; teams are matched by
     * container id.
     */
    List<Item> findBySessionBoardsInAndTeamContainersIdInAndTypeAndArchiveNot(List<SessionBoard> sessionBoard,List<String> teamContainer, String type, Boolean archived);

    /**
     * Removes every item whose parent equals the given item; nothing is returned.
     */
    void deleteByParent(Item parentItem);

    /**
     * A List result makes Spring Data return the deleted documents, so callers can act on what was
     * removed.
     */
    List<Item> deleteByParentIn(List<Item> features);

    List<Item> deleteByIdIn(ArrayList<String> itemIDforSequence);

    /**
     * Deletes all items with this jiraFilter on every board and tenant.
     */
    void deleteByJiraFilter(String jiraFilter);

    void deleteByJiraFilterAndSessionBoardsIdIn(String jiraFilter,String sessionBoard);

    void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNull(String jiraFilter, String sessionBoard);

    void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNullAndType(String jiraFilter,String sessionBoard, String type);

    /**
     * Deletes only child items of the Jira filter on the board and returns them.
     */
    List<Item> deleteByJiraFilterAndSessionBoardsIdInAndParentIsNotNull(String jiraFilter,String sessionBoard);

    void deleteByJiraFilterAndSessionBoardsIdInAndParentIsNotNullAndType(String jiraFilter,String sessionBoard, String type);

    void deleteByJiraFilterAndSessionBoardsIdInAndType(String jiraFilter,String sessionBoard, String type);

    /**
     * Two steps: items on the board whose jiraId is in epicIds are looked up, their ids are
     * collected into a set, and then every item on the board whose parent id is one of those ids
     * is deleted. Example: epicIds {J1} finds item a with jiraId J1, then all children of a on
     * that board are removed; a itself stays. Empty epicIds find nothing, and $in with an empty
     * set deletes nothing.
     */
    default void deleteBySessionBoardsIdInAndParentJiraId(String sessionBoard,Set<String> epicIds) {
        deleteBySessionBoardsIdInAndParent(sessionBoard, findBySessionBoardsIdInAndJiraIdIn(sessionBoard, new ArrayList<>(epicIds)).stream().map(Item::getId).collect(Collectors.toSet()));
    }

    /**
     * The single board id is wrapped in an array for $in, and delete = true removes the matching
     * documents instead of returning them.
     */
    @Query(value = "{ 'sessionBoards.id' : { '$in' : [?0] }, 'parent.id' : { '$in' : ?1 } }", delete = true)
    void deleteBySessionBoardsIdInAndParent(String sessionBoard,Set<String> epicIds);

    void deleteBySessionBoardsInAndJiraKeyInAndJiraIdIsNotNullAndParentIsNull(String sessionBoard, List<String> jiraKeyIds);

    /**
     * Returns the deleted child items, selected by jiraId.
     */
    List<Item> deleteBySessionBoardsInAndJiraIdInAndParentIsNotNull(String sessionBoard, Set<String> jiraKeyIds);

    void deleteBySessionBoardsInAndJiraIdInAndParentIsNotNullAndType(String sessionBoard, Set<String> jiraKeyIds, String type);

    void deleteBySessionBoardsInAndJiraIdInAndType(String sessionBoard, Set<String> jiraKeyIds, String type);

    /**
     * Only the board id and tfsProjectId are applied by the query; every item on that board with
     * that project id is removed.
     */
    @Query(value = "{ 'sessionBoards.id' : { '$in' : [?0] }, 'tfsProjectId' : ?1 }", delete = true)
    void deleteBySessionBoardsInAndJiraIdInAndTypeAndTfsProjectId(String sessionBoardId, String tfsProjectId);

    /**
     * ArchiveNot with the flag keeps items whose archive value differs from it; the result is
     * projected to Jira identifiers.
     */
    @Query(fields = "{ 'jiraId' : 1, 'jiraKey': 1, 'jiraProjectKey' : 1}")
    List<Item> findByJiraIdAndSessionBoardsInAndTenantAndArchiveNot(String id, List<SessionBoard> sessionBoard, String tenant, boolean archive);

    List<Item> findByJiraFilterAndSessionBoardsIdIn(String jiraFilter,String sessionBoard);
    List<Item> findByJiraFilterAndSessionBoardsIdInAndType(String jiraFilter,String sessionBoard, String type);

    List<Item> findBySessionBoardsIdIn(String sessionBoardId,String sessionBoard);

    /**
     * All Jira-backed items on the board; the next queries narrow this to top-level items, to
     * children, and by type.
     */
    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNull(String sessionBoardId);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNull(String sessionBoard);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNullAndType(String sessionBoard,String type);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNull(String sessionBoard);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndType(String sessionBoard, String type);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndType(String sessionBoard, String type);

    List<Item> findByJiraIdInAndType(Set<String> id,String type);

    /**
     * Tenant-scoped form of the previous query, matching any of the given jiraIds.
     */
    List<Item> findByJiraIdInAndTypeAndTenant(Set<String> id,String type, String tenant);

    /**
     * Restricted to top-level items, those with no parent.
     */
    List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNull(String sessionBoard, List<String> id);

    List<Item> findBySessionBoardsIdInAndJiraIdIn(String sessionBoard, List<String> id);

    List<Item> findBySessionBoardsIdIn(String sessionBoard);

    List<Item> findBySessionBoardsIdIn(List<String> sessionBoardIds);

    /**
     * Projected to tfsId only; the full-document variant follows.
     */
    @Query(fields = "{ 'tfsId' : 1}")
    List<Item> findTFSIdBySessionBoardsIdInAndTfsIdIsNotNull(String sessionBoardId);

    List<Item> findBySessionBoardsIdInAndTfsIdIsNotNull(String sessionBoardId);

    /**
     * Single result for one tfsId; an error is raised when several items match.
     */
    @Query(fields = "{ 'tfsId' : 1}")
    Item findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(String sessionBoardId, String tfsId, String tenant, boolean archive);

    /**
     * Deletes the Jira-backed children of the given parent, leaving items created without a
     * jiraId.
     */
    void deleteByParentAndJiraIdNotNull(Item parent);

    /**
     * Returns the deleted children whose parent id is in the collection and that have a jiraId.
     */
    List<Item> deleteByParentIdInAndJiraIdNotNull(Collection<String> epicIds);

    List<Item> deleteByParentInAndJiraIdNotNull(List<Item> parent);

    /**
     * TFS counterpart: deletes and returns children with a tfsId.
     */
    List<Item> deleteByParentInAndTfsIdNotNull(List<Item> parent);

    void deleteByParentIdInAndTfsIdNotNull(Set<String> parentIds);

    List<Item> findByTeamContainersIn(List<TeamContainer> currentTeamContainers);

    /**
     * Items sharing at least one link object with the given list; the next query excludes the item
     * with the given id.
     */
    List<Item> findByItemLinksIn(List<ItemLink> itemLinks);

    List<Item> findByItemLinksInAndIdNot(List<ItemLink> itemLinks, String id);

    List<Item> findBySessionBoardsInAndJiraKeyNotNull(List<SessionBoard> sessionBoard);

    /**
     * Projected to jiraKey only.
     */
    @Query(fields = "{ 'jiraKey' : 1}")
    List<Item> findBySessionBoardsInAndJiraKeyNotNullAndType(List<SessionBoard> sessionBoard, String type);

    /**
     * Used to tell whether a status is still referenced by any item.
     */
    boolean existsByStatus(Status status);

    /**
     * Single result; returns null when no child of the parent carries that jiraId for the tenant
     * and archive flag.
     */
    Item findByParentAndJiraIdAndTenantAndArchive(Item parent, String id, String tenant, boolean archive);

    List<Item> findByTypeAndTeamContainersIdIn(String type, List<String> teamContainer);

    List<Item> findByTeamContainersIdIn(List<String> teamContainerIds);

    Item findById(String id);

    /**
     * The jiraKey must match exactly. Archived items are not counted.
     */
    Long countByTenantAndArchiveFalseAndJiraKey(String tenant, String jiraKey);

    /**
     * Counts items of the tenant that are not archived and whose jiraKey differs from the given
     * one.
     */
    Long countByTenantAndArchiveFalseAndJiraKeyNot(String tenant, String jiraKey);

    /**
     * Case-insensitive substring match on title with no board or tenant limit; the board-scoped
     * form is below.
     */
    List<Item> findByTitleContainingIgnoreCase(String title);

    /**
     * The underscore marks a path into the jiraDependencies elements, here their jiraDependencyId
     * property.
     */
    List<Item> findByJiraDependencies_JiraDependencyId(String jiraDependencyId);

    List<Item> findByJiraDependencies_Id(String jiraDependencyId);

    List<Item> findByJiraDependencies_IdIn(List<String> jiraDependencyIds);

    /**
     * Adds the tenant condition to the dependency id match.
     */
    List<Item> findByJiraDependencies_IdInAndTenant(List<String> jiraDependencyIds, String currentTenant);
    /**
     * Matches whole dependency objects rather than their ids.
     */
    List<Item> findByJiraDependenciesIn(List<ItemJiraDependency> jiraDependency);

    List<Item> findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(String title, List<String> sessionBoard);

    List<Item> findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(String jiraKey, List<String> sessionBoard);
    /**
     * Single result: the item whose duplicateOf reference has the given id.
     */
    Item findByDuplicateOfId(String duplicateOfId);

    List<Item> findBySolutionBoardAndTfsFilterInAndType(SolutionBoard solutionBoard, String tfsFilter, String type);

    List<Item> findBySolutionBoardAndTfsIdInAndType(SolutionBoard solutionBoard, List<String> tfsId, String type);

    List<Item> findBySolutionBoardAndJiraIdInAndType(SolutionBoard solutionBoard, List<String> jiraId, String type);

    /**
     * Jira keys on the solution board, limited to one type.
     */
    List<Item> findBySolutionBoardAndJiraKeyInAndType(SolutionBoard solutionBoard, Collection<String> jiraKey, String type);

    List<Item> findBySolutionBoardAndJiraFilterAndType(SolutionBoard solutionBoard, String jiraFilter, String type);

    /**
     * Items held only by the solution board: they have a jiraId, match the key list and type, and
     * carry no session boards.
     */
    List<Item> findByJiraKeyInAndJiraIdNotNullAndSolutionBoardAndTypeAndSessionBoardsIsNull(Collection<String> jiraKey,
                                                                                            SolutionBoard solutionBoard,
                                                                                            String type);
    /**
     * Mirror of the query above for session-board items that have no solution board.
     */
    List<Item> findByJiraKeyInAndJiraIdNotNullAndSessionBoardsIdInAndTypeAndSolutionBoardIsNull(Collection<String> jiraKey,
                                                                                                Collection<String> sessionBoardId,
                                                                                                String type);

    List<Item> findBySessionBoardsIdInAndTfsIdIsNotNullAndType(String sessionBoard, String type);

    List<Item> findBySessionBoardsIdInAndTfsIdInAndParentIsNull(String sessionBoard, List<String> tfsId);

    List<Item> findBySessionBoardsIdInAndTfsIdIn(String sessionBoard, List<String> tfsId);

    /**
     * Projected to tfsId for top-level items whose tfsId is listed.
     */
    @Query(fields = "{ 'tfsId' : 1 }")
    List<Item> findItemBySessionBoardsIdInAndTfsIdInAndParentIsNull(String sessionBoard, List<String> tfsId);

    List<Item> findBySessionBoardsIdInAndTfsFilterAndParentIsNull(String sessionBoard, String tfsProjectId);

    List<Item> findBySessionBoardsIdInAndTfsFilterAndType(String sessionBoard, String tfsProjectId, String type);

    /**
     * Returns just what is needed to list TFS items: id, title, tfsId, link and icon.
     */
    @Query(fields = "{ 'id' : 1,'title' : 1,'tfsId' : 1,'tfsURL' : 1,'tfsItemTypeIcon' : 1 }")
    List<Item> findIdBySessionBoardsIdInAndTfsFilterAndType(String sessionBoard, String tfsProjectId, String type);

    @Query(fields = "{ 'id' : 1,'title' : 1,'tfsId' : 1,'tfsURL' : 1,'tfsItemTypeIcon' : 1 }")
    List<Item> findIdBySessionBoardsIdInAndTfsFilterInAndType(String sessionBoard, List<String> collect, String type);

    /**
     * Projected to id and tfsId for TFS-backed children of the given items.
     */
    @Query(fields = "{ 'id' : 1 ,'tfsId' : 1}")
    List<Item> findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(String sessionBoard, List<Item> featureItem);

    /**
     * Top-level TFS items whose tfsFilter is outside the given project list.
     */
    List<Item> findBySessionBoardsIdInAndParentIsNullAndTfsFilterNotInAndTfsIdIsNotNull(String sessionBoard, List<String> projectId);

    List<Item> findBySessionBoardsIdInAndParentIsNotNullAndTfsFilterNotInAndTfsIdIsNotNull(String sessionBoard, List<String> projectId);

    List<Item> findBySessionBoardsIdInAndTfsIdInAndType(String sessionBoard, List<String> tfsItemIdList, String type);

    List<Item> findBySessionBoardsIdInAndParentInAndTfsIdNotNull(String sessionBoard, List<Item> parent);

    List<Item> findBySessionBoardsIdInAndParentIn(String sessionBoard, List<Item> parent);

    /**
     * Projection also keeps fetchedBy and tfsFilter for the listed TFS ids; the first parameter is
     * matched against board id and the second against type.
     */
    @Query(fields = "{ 'tfsId' : 1, fetchedBy : 1, tfsFilter : 1}")
    List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIn(String sprintBoardId, String feature, List<String> tfsItemIds);

    @Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}")
    List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(String sessionBoardId, String itemType);

    @Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}")
    List<Item> findBySessionBoardsIdInAndTypeAndTfsProjectIdAndTfsIdIsNotNull(String sessionBoard, String feture, String projectId);


    void deleteByTfsFilterAndSessionBoardsIdInAndType(String tfsFilter,String sessionBoard, String type);

    void deleteByTfsFilterAndSessionBoardsIdIn(String tfsFilter,String sessionBoard);

    /**
     * Returns only id, sessionBoards and solutionBoard, enough to see where each item of the
     * solution board is placed.
     */
    @Query(fields = "{'id':1, 'sessionBoards' : 1, 'solutionBoard': 1}")
    List<Item> findBySolutionBoard(SolutionBoard solutionBoard);
    List<Item> findBySolutionBoardAndKendisKeyNotNull(SolutionBoard solutionBoard);

    /**
     * Removes solution-board items that were never placed on a session board.
     */
    void deleteBySolutionBoardIdAndSessionBoardsIsNull(String solutionBoardId);

    List<Item> deleteByTfsFilterAndSolutionBoardIdAndSessionBoardsIsNull(String projectKey, String solutionBoardId);

    List<Item> deleteByJiraFilterAndSolutionBoardIdAndSessionBoardsIsNull(String jiraFilter, String solutionBoardId);

    /**
     * Deletes items whose jiraKey is in the first list or whose tfsId is in the second list,
     * either one on the given solution board with no session boards. The board conditions apply
     * to both branches. The deleted items are returned.
     */
    @Query(value = "{ $or : [ { 'jiraKey' : { $in : ?0 } }, { 'tfsId' : { $in : ?1 } } ], 'solutionBoard.id' : ?2, 'sessionBoards' : null }", delete = true)
    List<Item> deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(List<String> jiraKeys, List<String> tfsIds, String solutionBoardId);

    @Query(fields = "{ 'tfsId' : 1, fetchedBy : 1}")
    List<Item> findBySolutionBoardIdAndTypeAndTfsProjectIdAndTfsIdIsNotNull(String solutionBoardId, String feature, String projectId);

    /**
     * Projection keeps the solution link lists, tfsId and fetchedBy for items of the project on
     * that solution board.
     */
    @Query(fields = "{'id' : 1 , 'solutionSourceItemLinks' : 1, 'solutionTargetItemLinks' : 1,  'tfsId' : 1, fetchedBy : 1}")
    List<Item> findByTfsFilterAndSolutionBoardId(String projectKey, String solutionBoardId);

    @Query(fields = "{'id' : 1 , 'solutionSourceItemLinks' : 1, 'solutionTargetItemLinks' : 1,  'tfsId' : 1, fetchedBy : 1}")
    List<Item> findByJiraFilterAndSolutionBoardId(String project, String solutionBoardId);

    /**
     * Parsed as (tfsFilter and solution board id) or source links present or target links present,
     * so linked items from any board are also returned.
     */
    List<Item> findByTfsFilterAndSolutionBoardIdOrSolutionSourceItemLinksIsNotNullOrSolutionTargetItemLinksIsNotNull(String projectKey, String solutionBoardId);

    void deleteByTfsProjectIdAndSessionBoardsIdIn(String projectKey, String sessionBoardId);

    /**
     * Counts items of the TFS project on the board with the given archive flag and type.
     */
    Long countByTfsProjectIdAndSessionBoardsIdInAndArchiveAndType(String projectKey, String sessionBoardId, boolean archive, String feature);

    Long countByTfsProjectIdAndSessionBoardsIdInAndArchive(String projectKey, String sessionBoardId, boolean archive);

    Long countByTfsProjectIdAndSolutionBoardId(String projectKey, String solutionBoardId);

    /**
     * Counts items on the board of the given type whose status is one of those listed.
     */
    Long countByStatusInAndTypeAndSessionBoardsIdIn(List<Status> status, String userStory, String sessionBoardId);

    List<Item> deleteByIdIn(Collection<String> ids);

    /**
     * Deletes and returns items on the board whose parent id is in the collection.
     */
    List<Item> deleteBySessionBoardsIdInAndParent_IdIn(String boardId, Collection<String> parentIds);

    /**
     * Deletes every item on the board and returns nothing.
     */
    void deleteBySessionBoardsIdIn(String boardId);
    List<Item> deleteBySessionBoardsIdInAndParentIn(String boardId, List<Item> parent);

    List<Item> deleteBySessionBoardsIdInAndIdIn(String boardId, List<String> ids);

    /**
     * Top-level Jira items of one filter on the board.
     */
    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNullAndJiraFilter(String id, String jiraProjectKey);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndTypeAndJiraFilter(String id, String feature, String jiraProjectKey);

    /**
     * Items of the type on the board whose jiraFilter is outside the given list.
     */
    List<Item> findBySessionBoardsIdInAndTypeAndJiraFilterNotIn(String id, String feature, List<String> teamProjectKey);

    List<Item> findBySessionBoardsIdInAndParentIsNullAndJiraFilterNotIn(String id, List<String> teamProjectKey);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndJiraFilter(String sessionBoardId, String jiraProjectKey);

    List<Item> findBySessionBoardsIdInAndJiraIdIsNotNullAndParentIsNotNullAndJiraFilterNotIn(String sessionBoardId, String jiraProjectKey);

    List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNull(String sessionBoard, Set<String> id);

    List<Item> findBySessionBoardsIdInAndJiraIdInAndType(String sessionBoard, Set<String> id, String type);

    List<Item> findBySessionBoardsIdInAndJiraIdInAndParentIsNotNull(String sessionBoard, Set<String> id);

    /**
     * Children on the board whose jiraId is not in the set.
     */
    List<Item> findBySessionBoardsIdInAndJiraIdNotInAndParentIsNotNull(String sessionBoard, Set<String> updateItemList);

    List<Item> findBySessionBoardsIdInAndParentIsNotNull(String sessionBoard);

    List<Item> findByJiraIdInAndSessionBoardsIdIn(List<String> jiraIds, List<String> sessionBoardIds);

    List<Item> findByJiraKeyInAndSolutionBoard(Collection<String> jiraKeys, SolutionBoard solutionBoard);

    List<Item> findByTfsIdInAndSolutionBoard(Collection<String> tfsIds, SolutionBoard solutionBoard);

    List<Item> findByTfsIdInAndTenant(Collection<String> tfsIds, String tenant);

    List<Item> findByKendisKeyIn(Collection<String> kendisKeys);

    /**
     * Or splits the conditions into two groups, so the board id is passed twice: board and
     * kendisKey in the first collection, or board and jiraKey in the second.
     */
    List<Item> findBySessionBoardsIdAndKendisKeyInOrSessionBoardsIdAndJiraKeyIn(String sessionBoardId, Collection<String> kendisKeys, String sessionBoardId1, Collection<String> jiraKeys);

    List<Item> findByJiraIdInAndTenant(List<String> jiraIds, String tenant);

    /**
     * Single result for the tenant; an error is raised when more than one item carries the tfsId.
     */
    Item findByTfsIdAndTenant(String tfsId, String tenant);

    List<Item> findBySessionBoardsIdAndJiraKeyIn(String sessionBoardId, Collection<String> jiraKeys);

    List<Item> findBySessionBoardsIdAndJiraKeyInAndTenant(String sessionBoardId, Collection<String> jiraKeys, String tenant);

    Item findByTfsIdAndSessionBoardsId(String tfsId, String sessionBoardId);

    List<Item> findByTfsIdInAndSessionBoardsIdIn(Collection<String> tfsIds, Collection<String> id);

    List<Item> findByTfsIdInAndSolutionBoardIdIn(Collection<String> tfsIds, Collection<String> solutionBoardIds);

    /**
     * Jira ids matched against items on any of the given solution boards.
     */
    List<Item> findByJiraIdInAndSolutionBoardIdIn(Collection<String> jiraIds, Collection<String> solutionBoardIds);

    /*
     * Finds an item of the given tenant whose id, Jira key or TFS id matches.
     */
    @Query("{ '$and': [ { 'tenant': ?3 }, { '$or': [ { '_id': ?0 }, { 'jiraKey': ?1 }, { 'tfsId': ?2 } ] } ] }")
    Item findByIdOrJiraKeyOrTfsIdWithTenant(String itemId, String jiraKey, String tfsId, String currentTenant);

    /**
     * Returns items of the type across all boards and tenants, projected to title, storyPoints,
     * status, parent id and baseItemLinks.
     */
    @Query(fields = "{'title' : 1, 'storyPoints' : 1, status : 1, parent.id : 1, baseItemLinks: 1}")
    List<Item> findByType(String userStory);

    /**
     * Items on the boards that have neither a Jira nor a TFS id, selected by kendisId.
     */
    List<Item> findBySessionBoardsIdInAndKendisIdInAndJiraIdIsNullAndTfsIdIsNull(Collection<String> sessionBoardId, Collection<String> kendisIds);

    /**
     * Children of the given item that have neither a jiraId nor a tfsId.
     */
    List<Item> findByParentAndJiraIdIsNullAndTfsIdIsNull(Item empty);

    /**
     * Projected to tfsId, title, tfsURL and tfsFilter for TFS-backed items of the type.
     */
    @Query(fields = "{ 'tfsId' : 1, title : 1, tfsURL : 1, tfsFilter : 1}")
    List<Item> findBySessionBoardsIdInAndTypeAndTfsIdIsNotNull(String sessionBoard, String feature);

    /**
     * Broad projection that keeps identifiers, descriptive fields, dates, status, boards, custom
     * fields, containers and links, leaving out other properties.
     */
    @Query(fields = "{ id: 1, 'tfsId' : 1, title: 1, description: 1, type: 1, tfsURL: 1, tfsItemTypeIcon: 1, dueDate : 1, status:  1, endDate: 1, sessionBoards : 1, solutionBoard : 1, fields : 1, teamContainers : 1, itemLinks : 1, jiraDependencies : 1}")
    List<Item> findAllByTfsIdInAndSessionBoardsIn(List<String> tfsIds, List<SessionBoard> sessionBoards);

    /**
     * Takes a single board and returns the fields used for team planning.
     */
    @Query(fields = "{ id: 1, title: 1, type: 1, storyPoints: 1, teamContainers: 1, originItemId: 1}")
    List<Item> findBySessionBoardsIn(SessionBoard sessionBoard);

	/**
	 * Matches jiraIds with no tenant or board condition.
	 */
	public ArrayList<Item> findByJiraIdIn(ArrayList<String> queryFilteredIds);

	/**
	 * Single result with no tenant condition; an error is raised when several items share the
	 * tfsId.
	 */
	public Item findByTfsId(String tfsUserStoryID);
}
