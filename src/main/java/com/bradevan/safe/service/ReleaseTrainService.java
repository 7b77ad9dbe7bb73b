/*
 * Declares the contract callers use to read and change release trains and workspaces. It covers
 * boards and lanes, backlog hierarchies and items, filter criteria, milestones, ignore lists and
 * links to Jira and TFS accounts. The interface holds no state, and no signature here fixes a
 * required order of calls. Most items are addressed by String ids or keys, and many calls take
 * loosely typed parameter maps whose keys these signatures do not fix. Jira and TFS often get
 * parallel forms, such as field fetching and saving, project linking and filter syncing.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for workspaces and release trains, their boards, lanes, backlog items, filters and ALM
 * links. Most operations report their outcome as a Map<String, Object> rather than a typed value.
 */
public interface ReleaseTrainService {

	/**
	 * Returns nothing, so a failure reaches the caller only through the declared Exception; the
	 * completed flag travels with the response for one requestId.
	 */
	public void savePushResponseInFile(String requestId, Map<String, Object> response, boolean completed) throws Exception;
	/**
	 * The workspace type is a free String, not an enum, so any value compiles and matching it is
	 * left to the implementation.
	 */
	public Map<String, Object> getAllReleaseTrainsByWsType(String workspaceType);

  public Map<String, Object> getAllWorkSpaceTypes();

  /**
   * Unlike the listing calls above, this lookup declares a checked Exception, so every caller must
   * catch or rethrow it.
   */
  public Map<String, Object> getReleaseTrain(String releaseTrainKey) throws Exception;

  /**
   * The parameter type is HashMap rather than Map, so a caller holding another Map implementation
   * must copy it into a HashMap first.
   */
  public Map<String, Object> getReleaseTrainItemHierarchy(HashMap<String, Object> params) throws Exception;

  /**
   * Settings parameters are String to String, so numeric or boolean values must be passed as text.
   */
  public Map<String, Object> fetchBacklogItemsSettings(Map<String, String> params) throws Exception;

  /**
   * hierarchyLevel is a boxed Integer, so null is a legal argument here.
   */
  public Map<String, Object> fetchFiltersByHierarchyLevel(String releaseTrainId, Integer hierarchyLevel) throws Exception;

	  /**
	   * Both ids are plain Strings, so passing them in swapped order still compiles.
	   */
	  public Map<String, Object> getItemBreadCrumbs(String releaseTrainId, String itemId) throws Exception;

	  public Map<String, Object> getReleaseTrainPiBoards(String releaseTrainId);

	  /**
	   * Takes a workspace id rather than a release train id, and declares Exception where
	   * getReleaseTrainPiBoards does not.
	   */
	  public Map<String, Object> getReleaseTrainSolutionBoards(String workspaceId) throws Exception;
	
	  public Map<String, Object> getReleaseTrainKanbanBoards(Map<String, Object> params) throws Exception;

	  public Map<String, Object> getReleaseSolutionBoardsAndPiBoards(String releaseTrainKey) throws Exception;

	  public Map<String, Object> getReleaseTrainTeams(String releaseTrainKey);

	  public Map<String, Object> getAlmAccounts();

	  /**
	   * The account arrives as a String, not the AlmAccount entity that fetchJiraIssueMeta takes.
	   */
	  public Map<String, Object> linkAlmAccount(String almAccount);

	  /**
	   * Removed lane ids come as an array, so unlike deleteLanes the parameter type does not fold
	   * out duplicates.
	   */
	  public Map<String, Object> moveItemsToParentLane(String parentLaneId, String[] removedLaneIds);

	  public Map<String, Object> getRolesAndPermissionMeta(HashMap<String, Object> params);

	  public Map<String, Object> getWorkspaceModule(String type);

	  public Map<String, Object> getBoard(String boardId);

	  public Map<String, Object> saveBoard(Board board);

	  public Map<String, Object> saveLane(Lane lane);

	  /**
	   * Collection form of saveLane; any Collection fits, including a List that repeats a lane.
	   */
	  public Map<String, Object> saveAllLanes(Collection<Lane> lanes);

	  /**
	   * Lane ids are passed as a Set, so a duplicate id is handled once.
	   */
	  public void deleteLanes(Set<String> laneIds);

	  /**
	   * Each widget field is an untyped map, so the keys a field needs are not checked at compile
	   * time.
	   */
	  public Map<String, Object> saveKanbanWidgetFields(String boardId, List<Map<String, Object>> fields);

	  public Map<String, Object> updateBoardSettings(Map<String, Object> params);

	  public Map<String, Object> kanbanMappingOrder(Map<String, Object> params) throws Exception;

	  public Map<String, Object> otherCollectionBoards(Map<String, Object> params) throws Exception;
  
	  /**
	   * Returns a BacklogHierarchy entity rather than a result map, so callers get the object
	   * directly instead of reading it out of a map.
	   */
	  public BacklogHierarchy saveALMHierarchy(BacklogHierarchy backloglHierarchy);
  
	  public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount);

	  public Collection<BacklogItem> fetchJiraItems(ResyncParamsVO params);

	  public Map<String, Object> unlinkBacklogItemFromTimeline(Map<String, Object> params);

	  public List<JiraProjectIssueTypes> fetchLinkedJiraProjects(AlmAccount almAccount);

	  /**
	   * The project arrives as one raw String payload, so its format is parsed by the
	   * implementation and never checked by the compiler.
	   */
	  public Map<String,Object> saveJiraProject(String payload);

	  public Map<String,Object> removeJiraProject(String payload);

	  public Map<String,Object> saveJiraFilter(ResyncParamsVO params);

	  public Map<String, Object> getJiraMeta(String payload);

	  /**
	   * Returns nothing and takes a caller-supplied map, so any result must reach the caller
	   * through that map or through side effects.
	   */
	  public void fetchMeta(Map<String, Object> map, String artId, String workFlowId, String requestId);

	  public List<BacklogHierarchy> getBacklogHierarchies();

	  /**
	   * Several ids travel as one String, not a list, so splitting them is left to the
	   * implementation.
	   */
	  public Map<String, Object> searchExistingBackLogJiraItems(String ids, String almId, String releaseTrainId);
  
	  public Map<String, Object> savejiraFields(String almId, String releaseTrainId, HashMap<String, Object> map) throws Exception;

	  public Map<String, Object> getAllJiraFields(String almId);

	  public Map<String, Object> saveFilterCriteria(FilterCriteria criteria);
  
	  public List<FilterCriteria> getAllFilterCriteria(String releaseTrainId);
  
	  public Map<String,Object> deleteCriteria(HashMap<String,Object> map);
  
	  public Map<String, Object> getJiraStatuses(List<String> projectKeys);

	  /**
	   * syncWithBoards has three forms: a single item, a collection of item ids under an account,
	   * or a board with item ids.
	   */
	  public void syncWithBoards(String tenant, Item item);
    
	  /**
	   * This overload takes any Collection of ids, so repeated ids are not ruled out by the type
	   * as they are in the board form below.
	   */
	  public void syncWithBoards(String tenant, AlmAccount almAccount, Collection<String> ids);
    
	  public void syncWithBoards(String tenant, SessionBoard board,Set<String> ids);

	  public Map<String, Object> getAllStatuses(String almAccountId);

	  public Map<String, Object> getAllReleaseTrains(Map<String, Object> requestParams);

	  public Map<String, Object> getAllReleaseTrainsWithSameHierarchy(Map<String, Object> params);

	  public Map<String, Object> getAllReleaseTrainsWithoutPIs();

	  /**
	   * isArchive is a boxed Boolean here, while archiveOrUnarchiveBoard takes a primitive, so
	   * this signature admits null.
	   */
	  public Map<String, Object> archiveWorkspace(String workspaceId, Boolean isArchive);

	  public Map<String, Object> getWorkpaceMeta(String workspaceId);

	  public Map<String, Object> validateFiltersLinking(FilterCriteria filterCriteria);

	  public Map<String, Object> checkLevelDeletion(Map<String, Object> params);

	  /**
	   * Adding takes a whole PiSite, while removeSiteFromWorkspace below needs only the site id.
	   */
	  public Map<String, Object> addSiteInWorkspace(String releaseTrainId, PiSite site);

	  public Map<String, Object> removeSiteFromWorkspace(String releaseTrainId, String siteId);

	  /**
	   * The TFS methods from here on share their signatures with RTTfsMetaServiceImpl.
	   */
	  public String loadTfsProjects(String almId);
	 
	  /**
	   * metaMap is passed as a String rather than a Map, so its contents are not typed at this
	   * boundary.
	   */
	  public Map<String, Object> linkTfsProject(String projectId, String almId, String metaMap, String syncId, String releaseTrainKey);
	 
	  public Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception;

	  /**
	   * Shares its first four parameters with linkTfsProject, but the last is a workspace key and
	   * this call declares Exception.
	   */
	  public Map<String, Object> deleteTfsProject(String projectId, String almId, String metaMap, String syncId,String workspaceKey) throws Exception;

	  /**
	   * In RTTfsMetaServiceImpl an unknown account yields an empty map with no "success" key.
	   */
	  public Map<String, Object> getTfsProcess(String almAccountId);

	  /**
	   * The payload is raw JSON; RTTfsMetaServiceImpl reads processId and almAccountId from it.
	   */
	  public Map<String, Object> getTfsProcessWorkItemType(String payload);
	  
	  /**
	   * Returns typed TFSProject objects, while fetchLinkedJiraProjects takes an AlmAccount entity
	   * instead of id strings.
	   */
	  public List<TFSProject> fetchLinkedTfsProjects(String almId, String releaseTrainKey);
	  /**
	   * The value is used as an account id; RTTfsMetaServiceImpl names it almAccountId and looks
	   * the account up by it.
	   */
	  public Map<String, Object> getAllTFSFields(String almId);

	  /**
	   * Same shape as savejiraFields with a TFS account id; the field map again has to be a
	   * HashMap.
	   */
	  public Map<String, Object> saveTfsFields(String almId, String releaseTrainId, HashMap<String, Object> map) throws Exception;

	  /**
	   * Mixes a typed TFSFilter with an untyped params map, so part of the input is checked by the
	   * compiler and part is not.
	   */
	  public Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter criteria, String releaseTrainId, String almId, Map<String, Object> params) ;
	  
	  public Map<String, Object> addExistingTfsItems(Map<String, Object> params);
	  
	  public Map<String, Object> resyncTfsItems(Map<String, Object> params);
	  
	  public Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId, Map<String,Object> map);
	  
	  public Map<String, Object> sortArt(HashMap<String, Object> params);
	  /**
	   * Both the argument and the result are declared as HashMap, and the call declares a checked
	   * Exception.
	   */
	  public HashMap<String, Object> saveBackLogItemDefaultSettings(HashMap<String, Object> params) throws Exception;

	  public Map<String, Object> archiveOrUnarchiveBoard(String boardId, boolean isArchive);
	  
	  public Map<String, Object> getAboutReleaseTrainDescription(String id);
	  
	  public Map<String, Object> saveAboutReleaseTrainDescription(String id, String description);

	  /**
	   * Returns BaseItem rather than BacklogItem, so callers see only the base type of each entry.
	   */
	  public List<BaseItem> getBatchList(String releaseTrainId);
	   
	  public Map<String, Object> createHierarchyMeta(List<BacklogHierarchy> backlogHierarchies) ;
	  
	  public Map<String, Object> searchFromALM(Map<String, Object> params) throws Exception;
	     
	  /**
	   * The tenant is passed explicitly here instead of being taken from the other arguments.
	   */
	  public Map<String, Object> searchCollections(String searchQuery, String tenant);
	     
	  /**
	   * The declared return is the concrete ArrayList, so an implementation cannot return another
	   * List type.
	   */
	  public ArrayList<WorkSpace> getWorkSpacesForSolutionBoard(Map<String, Object> params);
	  /**
	     * @purpose removing PI node from backlog item, 
	     * unlink the relation b/w BI and PI linked board, 
	     * and remove backlog item from timeline 
	     * @param item
	     */
	    public void unlinkBacklogItemFromPi(Item item, boolean delete);
	    /**
	     * Id-based form of unlinkBacklogItemFromPi. It works on many items at once, removes their
	     * links to the given arts and, when removedBoardIds are given, narrows the work to those boards.
	     */
	    public void unlinkBacklogItemFromPi(String tenant, boolean removeId, List<String> backlogItemIds, 
	    		List<String> artIds,List<String> removedBoardIds);
	    /**
	     * skipBoards maps to boxed Boolean, so a key may be present with a null value as well as
	     * true or false.
	     */
	    public void saveBacklogItemToPi(String artId, BacklogItem backlogItem,  
	    		Map<String, Boolean> skipBoards);
	    /**
	     * Linked and unlinked arts are passed as maps keyed by String, with untyped values.
	     */
	    public void savePiItemToBackLog(Item item, Map<String, Object> linkedARTs, Map<String, Object> unLinkedARTs);
	    
	    public Map<String, Object> fetchBacklogItemByKey(HashMap<String, Object> params);
	    
	    /**
	     * Takes no arguments, so the WorkFlow returned cannot depend on caller input.
	     */
	    public WorkFlow createMilestoneWorkFlow();
	    
	    public Map<String, Object> getMilestonesLinkedToPiBoard(String piBoardId) throws Exception;
	    
	    public Map<String, Object> linkPiItemsWithMilestones(Map<String, Object> params) throws Exception;
	    
	     /**
	      * Receives both a collection of BacklogItem objects and a separate itemIds String for the
	      * same board and art.
	      */
	     public Map<String, Object> linkJiraBacklogItemsToBoard(String boardId, String artId, Collection<BacklogItem> backlogItems,String itemIds, String almId);

	    public Map<String, Object> fetchPiItemsLinkedWithMilestone(Map<String, Object> params) throws Exception;

	    /**
	     * The account type is a free String beside the account id, so no enum limits its values.
	     */
	    public Map<String, Object> getWorkSpaceProjects(String workspaceKey, String almAccountId,String almAccountType);
	    public Map<String, Object> unlinkPiItemsLinkedWithMilestone(Map<String, Object> params) throws Exception;

	    public Map<String, Object> deleteMilestoneFromPi(Map<String, Object> params) throws Exception;
	    
	    /**
	     * Needs the WorkSpace entity itself rather than an id, and declares Exception.
	     */
	    public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception;

	    public Map<String,Object> releaseTrainIgnoreListAdd(String releaseTrainId, String itemId);
	    public Map<String,Object> releaseTrainIgnoreListRemove(String releaseTrainId, String itemId);
	    /**
	     * Clearing needs only the release train id, while add and remove above also name one item.
	     */
	    public Map<String,Object> releaseTrainIgnoreListClear(String releaseTrainId);

	    public Map<String, Object> saveGroupConfig(GroupConfig config);
	    
	    /**
	     * Saving takes a typed GroupConfig, but deleting takes only an untyped parameter map.
	     */
	    public Map<String, Object> deleteGroupConfig(Map<String, Object> params);

	    public Map<String, Object> saveMilestoneDateHistoryTags(Map<String, Object> params) throws Exception;

	    /**
	     * Returns nothing, so the caller gets no outcome beyond whatever the implementation
	     * throws.
	     */
	    public void updateRoadmapSettings(HashMap<String, Object> params);

      public Map<String, Object> getMilestonesStatuses() throws Exception;

      public Map<String,Object> enableLocalProjectSettings(Map<String, Object> params) throws Exception;

      /**
       * Reports its outcome as a plain boolean instead of the result map used by its neighbours.
       */
      public boolean saveLinksMeta(String workspaceKey,Map<String, Object> config) throws Exception;
      
      /**
       * excludeParentId is not read by the search.
       */
      public List<BacklogItem> searchKendisOnlyItems(String searchText, String releaseTrainId, Integer releaseTrainHierarchyLevel, String excludeParentId);

      /**
       * itemIds arrives as one comma-separated String, not a list.
       */
      public Map<String, Object> addExistingKendisItems(String itemIds, String releaseTrainId, String parentId, String boardId,
              Integer releaseTrainHierarchyLevel);
      
      /**
       * parentLevel is a boxed Integer, so null is accepted, and excludeItemId names one item to
       * leave out.
       */
      public List<BacklogItem> searchPotentialParents(String searchText, String releaseTrainId, Integer parentLevel, String excludeItemId);
      
      public Map<String, Object> addParentToItem(String itemId, String parentId, String releaseTrainId);
      
      public List<WorkSpace> getCompatibleCollections(String releaseTrainKey);
      
      /**
       * addWithHierarchy is a boxed Boolean, so this signature admits null.
       */
      public Map<String, Object> addItemToCollection(String itemId, String sourceReleaseTrainId, String targetReleaseTrainId,
            Boolean addWithHierarchy);

      /**
       * Returns nothing, so the caller cannot tell from the result whether anything was persisted.
       */
      public void persistAlmFilterCriteriaIfNeeded(String filterCriteriaId, String workspaceId);

      public Map<String, Object> getReleaseTrainPiBoardsTree(String id, String itemId);

      /**
       * Takes a key String just like getReleaseSolutionBoardsAndPiBoards, yet it is a separate
       * method that an implementation may fill in differently.
       */
      public Map<String, Object> getReleaseSolutionBoardsAndPiBoardsByKey(String workSpaceKey) throws Exception;

      /**
       * Overload of fetchJiraIssueMeta that adds an eagerFetch flag; the one-argument form leaves
       * that choice to the implementation.
       */
      public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount, boolean eagerFetch);

      public Map<String, Object> savePiBoardCardFields(String sessionId, Map<String, Object> request);

      /**
       * Takes a list of items to add but returns a single BacklogItem, and declares Exception.
       */
      public BacklogItem updateParentChildExistingItems(String releaseTrainId, String parentId, List<BacklogItem> itemsToAdd) throws Exception;

      /**
       * Returns BacklogItemVO value objects rather than entities, and the tenant is passed
       * explicitly.
       */
      public List<BacklogItemVO> findBacklogItemsByParentId(String artId, List<String> parentIds, String tenant) throws Exception;

      /**
       * Takes no arguments and returns a concrete HashMap, declaring a checked Exception.
       */
      public HashMap<String, Object> startOrgTrail() throws Exception;
}
