package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.bradevan.safe.dto.BVCurrentValuesRequestDTO;
import com.bradevan.safe.dto.BVCurrentValuesResponseDTO;
import com.bradevan.safe.dto.BVImportRequestDTO;
import com.bradevan.safe.dto.BVImportResponseDTO;
import com.bradevan.safe.dto.ThemeImportDTO;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.entity.Team;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * The ObjectiveService interface defines various methods for managing objectives,
 * relationships, and related operations within a session. It includes functionality
 * for loading objectives, saving relationships, managing OKR data, and exporting reports.
 */
public interface ObjectiveService {

  /**
   * Loads the list of objectives for a specific object ID.
   *
   * @param formData A HashMap containing form data for loading the objectives list.
   * @return A HashMap containing the loaded objectives.
   */
  HashMap<String, Object> loadObjectivesListByObjectId(HashMap<String, Object> formData);

  /**
   * Saves the relationships for a specific session, team, or group.
   *
   * @param formData A HashMap containing form data for saving the relationships.
   * @return A HashMap containing the saved relationship data.
   */
  HashMap<String, Object> saveRelationships(HashMap<String, Object> formData);

  /**
   * Loads the objectives ID for multiple OKRs.
   *
   * @param formData A HashMap containing form data for multiple OKRs.
   * @return A HashMap containing the loaded objectives ID.
   */
  HashMap<String, Object> loadObjectivesId(HashMap<String, Object> formData);

  /**
   * Loads the objectives by their IDs.
   *
   * @param formData A HashMap containing the form data with objective IDs.
   * @return A HashMap containing the detailed objectives.
   * @throws Exception If an error occurs during the loading process.
   */
  HashMap<String, Object> loadObjectivesByIds(HashMap<String, Object> formData) throws Exception;

  /**
   * Loads the objectives list by session ID.
   *
   * @param sessionId The session ID for which to load objectives.
   * @param requestId      The request ID passed on to the objectives fetch.
   * @param sessionBoardId The session board ID whose teams filter the groups.
   * @return A HashMap with the loaded objectives list.
   */
  HashMap<String, Object> loadObjectivesListBySessionId(String sessionId, String requestId, String sessionBoardId);

  /**
   * Fetches new objective data for specified boards.
   *
   * @param boardIds The list of board IDs to fetch objective data for.
   * @param sessionIds The list of session IDs associated with the boards.
   * @param tenant     The tenant of the boards.
   * @return A map containing board IDs mapped to their objective data.
   */
  Map<String, Map<String, Object>> fetchNewObjectiveDataForBoards(List<String> boardIds,
                                                                  List<String> sessionIds, String tenant);

  /**
   * Loads the data for a group of objectives for a specified board.
   *
   * @param formData A HashMap containing the form data with group information.
   * @return A HashMap containing the group data for objectives.
   */
  HashMap<String, Object> loadObjectivesGroupData(HashMap<String, Object> formData);

  /**
   * Loads the objectives list for the given session and item.
   *
   * @param sessionId the session ID
   * @param itemId    the item ID
   * @param jiraKey   the Jira key of the item
   * @param tfsId     the TFS ID of the item
   * @return a HashMap containing the loaded objectives list
   */
  HashMap<String, Object> loadObjectivesListBySessionIdAndItemId(
      String sessionId,
      String itemId,
      String jiraKey,
      String tfsId
  );

  /**
   * Like loadObjectivesListBySessionIdAndItemId, but reads the objective groups from the stored
   * old-state snapshot of the given session board. Unlike that variant, this one declares Jackson's
   * JsonProcessingException, so callers must handle a JSON processing failure.
   */
  HashMap<String, Object> loadOldStateObjectivesListBySessionIdAndItemId(String sessionId,
                                                                         String sessionBoardId,
                                                                         String itemId,
                                                                         String jiraKey,
                                                                         String tfsId)
      throws JsonProcessingException;

  /**
   * Loads the objectives, key results, and progress data by Solution ID based on a specific scope.
   *
   * @param solutionId The Solution ID for which to load the data.
   * @return A HashMap containing the loaded data for objectives, key results, and progress.
   */
  HashMap<String, Object> loadObjectivesListBySolutionId(String solutionId);

  /**
   * Loads the objectives, key results, and progress data by WS ID based on a specific scope.
   *
   * @param wsId The WS ID for which to load the data.
   * @return A HashMap containing the loaded data for objectives, key results, and progress.
   */
  HashMap<String, Object> loadObjectivesListByWsId(String wsId);

  /**
   * Loads the details of objectives related to a specific objective ID.
   *
   * @param objectiveId The ID of the objective to load details for.
   * @return A HashMap containing detailed information about the objective's relationships.
   */
  HashMap<String, Object> loadObjectiveRelationDetails(String objectiveId);

  /**
   * Loads the template data for objectives.
   *
   * @return A HashMap containing the objective template data.
   */
  HashMap<String, Object> loadObjectivesTemplate();

  /**
   * Links objectives, key results, and groups to teams and business lines.
   *
   * @param formData A HashMap containing the form data for linking to teams and groups.
   * @return A HashMap containing the result of the linking operation.
   * @throws Exception If an error occurs during the linking process.
   */
  HashMap<String, Object> linkToTeamsAndGroups(HashMap<String, Object> formData) throws Exception;

  /**
   * Checks if a parent link exists for the given objective data.
   *
   * @param formData A HashMap containing the form data for checking parent links.
   * @return A HashMap containing the result of the parent link check.
   */
  HashMap<String, Object> checkOkrParentLinks(HashMap<String, Object> formData);

  /**
   * Saves the weights of objectives and key results.
   *
   * @param formData A HashMap containing the form data for saving weights.
   * @return A HashMap containing the result of the weight saving operation.
   * @throws Exception If an error occurs during the saving process.
   */
  HashMap<String, Object> saveWeightsOfObjAndOkr(HashMap<String, Object> formData) throws Exception;

  /**
   * Fetches objective groups with linked items.
   *
   * @param objectiveGroupList           A list of the objective groups to fetch linked items for.
   * @param objectiveAndOkrBaseItemLinks A list of the base item links of objectives and OKRs.
   * @return A HashMap containing the fetched objective groups with linked items.
   */
  HashMap<String, Object> fetchObjGroupsWithLinkedItems(List<BaseItem> objectiveGroupList,
      List<BaseItemLink> objectiveAndOkrBaseItemLinks);

  /**
   * Retrieves the linked Key Results (KRs) for a specific objective.
   *
   * @param objectiveId The ID of the objective to fetch KRs for.
   * @return A HashMap containing the linked KRs for the objective.
   */
  HashMap<String, Object> getLinkedOkrs(String objectiveId);

  /**
   * Retrieves the prioritized objectives.
   *
   * @param sessionId        The session ID to fetch the prioritized objectives for.
   * @param isObjListingView Whether the objectives are fetched for the objective listing view.
   * @return A HashMap containing the prioritized objectives.
   */
  HashMap<String, Object> getPrioritizedObjectives(String sessionId, Boolean isObjListingView);

  /**
   * Calculates completion for selected groups within objectives.
   *
   * @param formData A HashMap containing the form data for calculation.
   * @return A HashMap containing the completion data for the selected groups.
   * @throws Exception If an error occurs during the calculation process.
   */
  HashMap<String, Object> calculateCompletionForSelectGroups(HashMap<String,
      Object> formData) throws Exception;

  /**
   * Calculates the leaf rollup for linked items in groups.
   *
   * @param formData A HashMap containing the form data for calculating leaf rollups.
   * @return A HashMap containing the leaf rollup data for the groups.
   * @throws Exception If an error occurs during the calculation process.
   */
  HashMap<String, Object> calculateLinkedItemsLeafRollupForGroups(HashMap<String, Object> formData)
      throws Exception;

  /**
   * Retrieves the objective edit modal template.
   *
   * @param sessionId The ID of the session for which the template is to be fetched.
   * @return A HashMap containing the objective edit modal template.
   * @throws Exception If an error occurs while fetching the template.
   */
  HashMap<String, Object> getObjectiveEditModalTemplate(String sessionId) throws Exception;

  /**
   * Exports a report with the specified form data.
   *
   * @param formData the form data containing the parameters for the report export
   * @return a HashMap containing the exported report data
   * @throws Exception if an error occurs during the export process
   */
  HashMap<String, Object> exportReport(HashMap<String, Object> formData) throws Exception;

  /**
   * Exports a theme with the specified form data and export request ID.
   *
   * @param formData the form data containing the parameters for the theme export
   * @param exportRequestId the ID of the export request
   * @throws Exception if an error occurs during the export process
   */
  void exportTheme(HashMap<String, Object> formData, String exportRequestId) throws Exception;

  /**
   * Cancels an objective export with the specified export ID.
   *
   * @param exportId the ID of the export to cancel
   * @throws Exception if an error occurs during the cancellation process
   */
  void cancelObjectiveExport(String exportId) throws Exception;

  /**
   * Fetches objectives for an API with the specified parameters.
   *
   * @param sessions the list of sessions
   * @param teams a map containing team objects
   * @param containers a map containing container objects
   * @param params a map of the request parameters
   * @return a list of fetched objectives
   * @throws Exception if an error occurs during the fetch process
   */
  List<Object> fetchObjectivesForApi(List<Session> sessions,
      Map<String, Team> teams,
      Map<String, Container> containers,
      Map<String, String[]> params) throws Exception;

  /**
   * Processes OKRs for a session with the specified parameters.
   *
   * @param exportType the export type
   * @param objectiveList the list of objective data
   * @param sessionId the ID of the session
   * @param completionCriteria the completion criteria
   * @param teams a map containing team objects
   * @param containers a map containing container objects
   * @param groupCompletions a map of group IDs to their completion
   * @param groupIds the IDs of the objective groups
   * @param objectiveMenuPermission the objective menu permission configuration
   */
  void processOKRs(int exportType,
      List<HashMap<String, Object>> objectiveList,
      String sessionId,
      String completionCriteria,
      Map<String, Team> teams,
      Map<String, Container> containers,
      HashMap<String, Double> groupCompletions,
      List<Object> groupIds,
      ModuleConfiguration objectiveMenuPermission);

  /**
   * Links PI objectives to a global key result in a specified session.
   *
   * @param formData the form data containing the parameters for the linking operation
   * @return a HashMap containing the linked objectives data
   * @throws Exception if an error occurs during the linking process
   */
  HashMap<String, Object> linkPIObjectivesToGlobalKR(HashMap<String, Object> formData) throws Exception;

  /**
   * Retrieves objectives of a group based on the specified parameters.
   *
   * @param formData the form data containing the parameters for retrieving objectives
   * @return a map containing the objectives of the group
   * @throws Exception if an error occurs during the retrieval process
   */
  Map<String, Object> getObjectivesOfGroup(HashMap<String, Object> formData) throws Exception;

  /**
   * Retrieves objectives based on a search query.
   *
   * @param formData the form data containing the search parameters
   * @return a HashMap containing the search results
   * @throws Exception if an error occurs during the retrieval process
   */
  HashMap<String, Object> getObjectivesBySearchQuery(HashMap<String, Object> formData)
      throws Exception;

  /**
   * Retrieves objectives of a selected group based on the specified parameters.
   *
   * @param formData the form data containing the parameters for retrieving objectives
   * @return a HashMap containing the objectives of the selected group
   * @throws Exception if an error occurs during the retrieval process
   */
  HashMap<String, Object> getObjectivesOfSelectedGroup(HashMap<String, Object> formData)
      throws Exception;

  /**
   * Updates the key result template.
   *
   * @return a HashMap containing the updated key result template
   * @throws Exception if an error occurs during the update process
   */
  HashMap<String, Object> updateKrTemplate() throws Exception;

  /**
   * Updates the menu permission for an objective based on the specified session ID.
   *
   * @param formData the form data containing the session ID
   * @return a HashMap containing the updated menu permissions
   * @throws Exception if an error occurs during the update process
   */
  HashMap<ModuleConfiguration, Object> updateMenuPermissionBySessionId(HashMap<String, String> formData)
      throws Exception;

  /**
   * Updates a column setting for an objective based on the specified form data.
   *
   * @param formData the form data containing the column settings
   * @return a HashMap containing the result of the update operation
   * @throws Exception if an error occurs during the update process
   */
  HashMap<String, Object> updateColumnSettings(HashMap<String, Object> formData)
      throws Exception;

  /**
   * Updates a Objective groups with the provided IDs.
   *
   * @param formData the form data containing the IDs of the objective groups to be updated
   * @return a list of updated base items
   */
  List<BaseItem> updateObjectiveGroupsByIds(HashMap<String, String> formData);

  /**
   * Retrieves a raw list of objectives based on the specified session ID.
   *
   * @param sessionId the ID of the session to retrieve objectives for
   * @return a list of raw objectives
   */
  List<BaseItem> getObjectivesList(String sessionId);

  /**
   * Retrieves a list of objectives based on their OKR base item IDs.
   *
   * @param okrBaseItemIds The list of OKR base item IDs.
   * @return A list of base items corresponding to the given OKR base item IDs.
   */
  List<BaseItem> getObjectivesListByOkrBaseItemIds(List<String> okrBaseItemIds);

  /**
   * Retrieves a list of fields related to the progress criteria for an OKR group.
   *
   * @return A list of fields associated with the progress criteria of an OKR.
   */
  List<Fields> getOkrProgressCriteriaGroupFields();

  /**
   * Retrieves a list of weight details for a specified objective or group.
   *
   * @param baseItem     The base item containing key result details.
   * @param isItemLinked Whether the item's linked card weight is added to the list.
   * @return A list of maps containing the fetched weight details.
   */
  List<HashMap<String, String>> getWeightsListOfObjectiveOrGroup(BaseItem baseItem,
      Boolean isItemLinked);


  /**
   * Deletes an objective.
   *
   * @param formData the form data identifying the objective to be deleted
   */
  void deleteObjectiveById(HashMap<String, String> formData) throws Exception;

  /**
   * Remove the objective relation based on the project type.
   *
   * @param formData The form data containing objective and session information.
   */
  void removeObjectiveRelation(HashMap<String, String> formData);

  /**
   * Removes the relationship between an objective and a session.
   *
   * @param formData The input data containing the objective ID and the linked session ID.
   * @return A map containing the updated objective.
   * @throws Exception If an error occurs during the removal process.
   */
  HashMap<String, Object> removeObjectiveRelationFromSession(HashMap<String, String> formData)
      throws Exception;

  /**
   * Copies the base item links of objectives from an old session to a new session.
   *
   * @param copiedOkrs     The map containing old objective IDs as keys and new objective IDs as values.
   * @param duplicateSessionId The ID of the duplicate session to associate the copied objectives with.
   */
  void copyObjectivesBaseItemLink(Map<String, String> copiedOkrs, String duplicateSessionId);

  /**
   * Fetches the linked items for a specified objective.
   *
   * @param objectiveId the ID of the objective to fetch linked items for
   * @return the base item containing the linked items
   */
  BaseItem fetchLinkedItemsForObjective(String objectiveId);

  /**
   * Checks if a backlog item is linked to a specified objective.
   *
   * @param objective the ID of the objective to check linked items for
   * @return true if a linked item is a backlog, false otherwise
   */
  Boolean isBackLogItemLinked(String objective);

  /**
   * Fetches base items for a specified objective.
   *
   * @param formData The form data containing the objective ID and type.
   * @return A BaseItem containing the base items linked to the objective.
   * @throws Exception If an error occurs during fetching.
   */
  BaseItem fetchBaseItemsForObjective(HashMap<String, Object> formData) throws Exception;

  /**
   * Creates an objective group from the given base item.
   *
   * @param baseItem the base item containing the group details
   */
  BaseItem createObjectiveGroup(BaseItem baseItem) throws Exception;

  /**
   * Enables OKRs for a specified session.
   *
   * @param session the session for which OKRs are to be enabled
   */
  Session enableOkr(Session session);

  /**
   * Enables OKR for a specified solution board.
   *
   * @param solutionBoard The SolutionBoard instance where OKR is to be enabled.
   */
  SolutionBoard enableOkrForSolution(SolutionBoard solutionBoard);

  /**
   * Enables uncommitted objectives for a specified session.
   *
   * @param session the session for which uncommitted objectives are to be enabled
   */
  Session enableUncommittedObj(Session session);

  /**
   * Enables uncommitted objectives for a specific solution board.
   *
   * @param solutionBoard The solution board for which uncommitted objectives should be enabled.
   * @return The updated solution board with uncommitted objectives enabled.
   */
  SolutionBoard enableUncommittedObjForSolution(SolutionBoard solutionBoard);

  /**
   * Creates default custom view types.
   *
   * @throws Exception If an error occurs during the process of custom view type creation.
   */
  List<StrategicThemesType> createDefaultCustomViewTypes() throws Exception;

  /**
   * Creates default custom view priorities.
   *
   * @throws Exception If an error occurs during the process of custom view priorities creation.
   */
  List<StrategicThemePriority> createDefaultCustomViewPriorities() throws Exception;

  /**
   * Gets the default custom view workflow.
   *
   * @throws Exception If an error occurs while building the workflow.
   */
  HashMap<String, Object> getDefaultCustomViewWorkFlow() throws Exception;

  /**
   * Gets the default portfolio workflow.
   *
   * @throws Exception If an error occurs while building the workflow.
   */
  HashMap<String, Object> getDefaultPortfolioWorkFlow() throws Exception;

  /**
   * Retrieves all objectives and key results (KRs) for a specified session.
   *
   * @param formData the form data containing session information
   * @return a HashMap containing all objectives and KRs
   */
  HashMap<String, Object> getAllObjectivesAndKR(HashMap<String, Object> formData);

  /**
   * Retrieves objectives with trimmed linked item data.
   *
   * @param sessionId the ID of the session to retrieve objectives for
   * @return a HashMap containing the trimmed objectives and total objectives count
   */
  HashMap<String, Object> getObjectivesWithTrimedLinkedItems(String sessionId) throws Exception;

  /**
   * Calculates the completion data for an objective.
   *
   * @param obj the objective for which to calculate completion
   * @param isLinkedData whether linked data is used
   * @param completionCriteria the completion criteria
   * @param team the team associated with the objective
   * @param teams a map containing team objects
   * @param containers a map containing container objects
   * @param excludedItems a map of the items excluded from the calculation
   * @return a HashMap containing completion data for the objective
   */
  HashMap<String, Object> calculateCompletion(BaseItem obj, boolean isLinkedData, String completionCriteria,
      Team team, Map<String, Team> teams, Map<String, Container> containers, Map<String,
                                                  Object> excludedItems);

  /**
   * Works on objective groups for a PI board, with all inputs passed in the formData map. Callers
   * must handle the checked Exception it declares.
   */
  HashMap<String, Object> calculateObjectiveGroupsCompletionForPiBoard(HashMap<String, Object> formData) throws Exception;

  /**
   * Calculates a single value from the given weights.
   *
   * @param weightsList the weights
   * @return the calculated value
   */
  Double calculateValueOfSingleX(List<HashMap<String, String>> weightsList);

  /**
   * Retrieves all custom views for a specified session.
   *
   * @param formData the form data containing session information
   * @return a HashMap containing the list of custom views
   */
  HashMap<String, Object> cvGetAll(HashMap<String, Object> formData);

  /**
   * Retrieves a custom view by its unique ID.
   *
   * @param customViewId the ID of the custom view to retrieve
   * @return a HashMap containing the details of the custom view
   * @throws Exception If an error occurs during the retrieval process.
   */
  HashMap<String, Object> cvGetById(String customViewId) throws Exception;

  /**
   * Retrieves a HashMap of custom views that match the provided custom view IDs.
   *
   * @param customViewIds The list of custom view IDs to filter by.
   * @return A HashMap containing the retrieved custom views.
   * @throws Exception If an error occurs during retrieval.
   */
  HashMap<String, Object> cvGetByIdIn(List<String> customViewIds) throws Exception;

  /**
   * Saves a custom view.
   *
   * @param customView the custom view object to be saved
   * @return a HashMap containing the saved custom view data
   */
  HashMap<String, Object> cvSave(ObjectiveCustomView customView) throws Exception;

  /**
   * Archives or unarchives a custom view based on the provided form data.
   *
   * @param objParam a map containing parameters necessary for archiving the custom view
   * @return a HashMap containing the updated custom view data
   */
  HashMap<String, Object> cvArchieveCustomView(HashMap<String, Object> objParam);

  /**
   * Links groups to a custom view based on the provided data.
   *
   * @param formData the form data containing the groups and custom view
   * @return a HashMap containing the updated custom view data
   */
  HashMap<String, Object> cvLinkGroupsToCustomView(HashMap<String, Object> formData);

  /**
   * Mark a custom view as a favorite.
   *
   * @param customViewId the ID of the custom view
   * @param map the request body
   * @return a HashMap containing the result of the operation
   */
  HashMap<String, Object> cvMarkViewFavourite(String customViewId, HashMap<String, Object> map) throws Exception;


  /**
   * Sort the custom view
   *
   * @param map the sorting data
   * @return the HashMap sorted custom view
   * @throws Exception If an error occurs during the sort operation.
   */
  HashMap<String, Object> cvSortCustomView(HashMap<String, Object> map) throws Exception;

  /**
   * Calculates the completion percentage for an Objective or Key Result (KR).
   *
   * @param obj the BaseItem representing the Objective or Key Result
   * @param isLinkedData whether linked data is used
   * @param completionValue the completion value
   * @param okrWeightList the weights of the linked OKRs
   * @param excludeItemsData a map of the items excluded from the calculation
   * @return a Double representing the completion percentage
   */
  Double calculateOkrCompletion(BaseItem obj, boolean isLinkedData, Double completionValue, List<HashMap<String, String>> okrWeightList,Map<String, Object> excludeItemsData);

  /**
   * Updates the baseitem link sequence for an objective or other base item.
   *
   * @param map the map containing necessary data for updating link and non link sequence
   * @return a HashMap containing the updated sequence information
   * @throws Exception if an error occurs during the process
   */
  HashMap<String, Object> updateBaseItemLinkSequence(HashMap<String, Object> map)
      throws Exception;

  /**
   * Saves objectives generated by AI based on the given form data.
   *
   * @param map the map containing data required for saving objectives
   * @return a HashMap containing the saved objectives and related information
   * @throws Exception if an error occurs during the save operation
   */
  HashMap<String, Object> saveObjectivesByAi(HashMap<String, Object> map) throws Exception;

  /**
   * Creates data for Objectives and Key Results (KRs) progress based on the provided form data.
   *
   * @param map The form data containing necessary information for processing.
   * @return A map containing the processed data for objectives and KRs progress.
   * @throws Exception If an error occurs during the operation.
   */
  Map<String, Object> createDataForOKRsProgress(Map<String, Object> map)
      throws Exception;

  /**
   * Loads Objectives based on a list of base item IDs.
   *
   * @param baseItemIds The base item IDs.
   * @return A List of BaseItem objects corresponding to the given IDs.
   */
  List<BaseItem> loadObjectivesByBaseItemId(List<ObjectId> baseItemIds);

  /**
   * Loads BaseItemLinks based on board type and session ID.
   *
   * @param isSolutionBoard Whether the session ID belongs to a solution board.
   * @param sessionId The session ID to filter the links.
   * @return A List of BaseItemLink objects.
   */
  List<BaseItemLink> loadBaseItemLinksBySessionIdAndType(Boolean isSolutionBoard, String sessionId);

  /**
   * Retrieves a count of linked objectives for a list of objective groups.
   *
   * @param ids A list of IDs representing the objective groups.
   * @return A HashMap containing the counts of linked objectives for the given IDs.
   * @throws Exception If any error occurs during the retrieval process.
   */
  HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> ids)
      throws Exception;

  /**
   * Retrieves the count of objective groups linked to a custom view.
   *
   * @param ids The list of custom view group IDs.
   * @param map additional parameters.
   * @return A map containing the count of objective groups linked to the provided custom views.
   * @throws Exception If an error occurs during the retrieval process.
   */
  HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> ids,
      HashMap<String, Object> map) throws Exception;

  /**
   * Retrieves ObjectiveCustomView `Portfolio Project Objectives` by a specific key.
   *
   * @param keyWord  the key to search for in the objective custom view
   * @return the ObjectiveCustomView `Portfolio Project Objectives` associated with the given key, or null if not found
   * @throws Exception if an error occurs during the data retrieval process
   */
  ObjectiveCustomView getCustomViewIdByKey(String keyWord) throws Exception;

  /**
   * Fetches linked items for a given base item.
   *
   * @param baseItem the BaseItem for which linked items are to be fetched
   * @param baseItemLinks a list of all base item links
   * @return a HashMap containing the linked items data
   */
  HashMap<String, Object> fetchLinkedItems(BaseItem baseItem, List<BaseItemLink> baseItemLinks);

  /**
   * Takes its input as a ThemeImportDTO and returns an untyped HashMap. This differs
   * from importBVValues, whose request and response are both typed DTOs. Callers must handle the
   * checked Exception it declares.
   */
  HashMap<String, Object> importTheme(ThemeImportDTO importDTO) throws Exception;

  /**
   * Import Business Value values
   *
   * @param request the request containing BV values
   * @return the BV import response
   * @throws Exception If an error occurs during the import process
   */
  BVImportResponseDTO importBVValues(BVImportRequestDTO request) throws Exception;

  /**
   * Get current Business Value values and mappings
   *
   * @param request the request containing filters
   * @return the current BV values data
   * @throws Exception If an error occurs during the fetch process
   */
  BVCurrentValuesResponseDTO getBVCurrentValues(BVCurrentValuesRequestDTO request)
      throws Exception;

  /**
   * Get objective groups with thematic information
   *
   * @param themeIds The theme IDs to fetch
   * @return A map containing objective groups and their linked themes
   * @throws Exception If any error occurs during retrieval
   */
  Map<String, Object> getObjectiveGroupsWithThemes(List<String> themeIds) throws Exception;

  /**
   * Get objectives hierarchy
   *
   * @param formData The form data parameters
   * @return A map containing the objectives hierarchy data
   * @throws Exception If any error occurs during the operation
   */
  Map<String, Object> getObjectivesHierarchy(Map<String, Object> formData) throws Exception;

  /**
   * Get themes progress based on objectives and key results
   *
   * @param themeIds The theme IDs to fetch progress for
   * @param startDateFieldId The ID of the start date field
   * @param endDateFieldId The ID of the end date field
   * @param formData The form data parameters
   * @return A map containing the themes progress data
   * @throws Exception If any error occurs during the calculation
   */
  Map<String, Object> getThemesProgress(List<String> themeIds,
      String startDateFieldId, String endDateFieldId,
      Map<String, Object> formData) throws Exception;

  /**
   * Get portfolio objective
   *
   * @param formData The form data parameters
   * @return The portfolio objective
   * @throws Exception If any error occurs during the operation
   */
  BaseItem getPortfolioObjective(Map<String, Object> formData) throws Exception;

  /**
   * Edit custom view with the provided parameters
   *
   * @param formData The form data parameters
   * @return A map containing the edited custom view data
   * @throws Exception If any error occurs during the editing process
   */
  Map<String, Object> editCustomView(Map<String, Object> formData) throws Exception;

  /**
   * Edit base item with the provided parameters
   *
   * @param formData The form data parameters
   * @return A map containing the edit base item response data
   * @throws Exception If any error occurs during the editing process
   */
  Map<String, Object> editBaseItem(Map<String, Object> formData) throws Exception;

  /**
   * Get weekly completed KRs data
   *
   * @param formData The form data parameters
   * @return A map containing weekly completed KRs data
   * @throws Exception If any error occurs during the operation
   */
  Map<String, Object> getWeeklyDoneKRs(Map<String, Object> formData) throws Exception;

  void processOKRs(int exportType, List<HashMap<String, Object>> reportData, String sessionId, String completionCriteria,
      Map<String, Team> teams, Map<String, Container> sprints, HashMap<String, Double> groupCompletions, List<Object> groupIds,
      ModuleConfiguration objectiveMenuPermission, FieldsLayout objectiveLayout);

  HashMap<String, Double> calculateOkrAndGroupCompletion(List<BaseItem> objectiveGroupList, String sessionId,
      Map<String, BaseItem> piObjectivesById) throws Exception;

  Double calculateOkrCompletion(BaseItem obj, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
      List<Fields> okrProgressCriteriaGroupFields, Map<String, String> krProgressCriteriaById,
      HashMap<String, Double> completionById, Map<String, BacklogItem> childItemsById,
      Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
      Map<String, List<String>> okrLinkedItemMapByOkrId, int nestedOkrDepth) throws Exception;

  Double calculateOkrCompletion(BaseItem obj, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
      List<Fields> okrProgressCriteriaGroupFields, Map<String, String> krProgressCriteriaById,
      HashMap<String, Double> completionById, Map<String, BacklogItem> childItemsById,
      Map<String, BaseItem> piObjectivesById, Map<String, Boolean> objectiveEncountered,
      Map<String, List<String>> okrLinkedItemMapByOkrId) throws Exception;

  WorkFlow createDefaultObjectiveGroupWorkflow();

  WorkFlow createDefaultObjectiveWorkflow();

  WorkFlow createDefaultKeyResultsWorkflow();
}
