package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.alm.jira.bo.JiraUser;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBoardLocation;
import com.bradevan.safe.vos.JiraConnectVO;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.MultiValueMap;

/**
 * Contract for syncing with Jira through an AlmAccount, and for the team, board, dependency and
 * player-location data around that sync. Many names are overloaded by parameter list
 * (retrieveJiraProjectList, retrieveJiraFields, retrieveJiraIssueById,
 * retrieveTransitionsByIssueId, saveAlmConfigurations, getTeamSprintDependencies). Changing one
 * signature can silently move existing calls onto a different overload. The paging methods here
 * take a search text or name as a String and startAt as an int.
 */
public interface ALMSyncService {

	/**
	 * Unlike most methods here, this takes the Jira url, user name and password as separate strings
	 * instead of an AlmAccount. The password is a credential, so keep it out of log lines and
	 * exception messages built from these arguments. The first parameter and the result are both
	 * JiraProject. Whether the same instance comes back is up to the implementation, so use the
	 * return value.
	 */
	public abstract JiraProject getJiraProjectDetails(JiraProject jiraProject, String url, String username,
			String password);

	/**
	 * @param jql
	 * @param almAccount
	 * @param itemTypeToBeConvertedInto
	 * @param flaggedField
	 * @return
	 */
	public abstract List<JiraIssue> retrieveDataAgainstJiraJql(String jql, AlmAccount almAccount,
			String itemTypeToBeConvertedInto, String flaggedField);

	/**
	 * Retrieves a list of jira projects
	 * 
	 * @param jiraInfo
	 *            - Jira url, username and password
	 * @return
	 */
	public abstract List<JiraProject> retrieveJiraProjectList(String[] jiraInfo);

	/**
	 * Retrieves a list of Jira paginated projects
	 * 
	 * @param almAccount
	 *            - Atlassian Cloud almAccount
	 * @param projectName
	 *            - project name to search for
	 * @param startAt
	 *            - projects start from
	 */
	public abstract Map<String, Object> retrieveJiraPaginatedProjects(AlmAccount almAccount, String projectName,
			int startAt);

	/**
	 * Retrieves a list of jira projects
	 * 
	 * @param almAccount
	 *            - Containing alm jira account details
	 * @param keys
	 *            - jira project keys
	 * @return
	 */
	public abstract List<JiraProject> retrieveJiraProjectsByKeys(AlmAccount almAccount, Set<String> keys);

	/**
	 * Retrieves a list of jira projects
	 * 
	 * @param almAccount
	 *            - Contains alm account of jira
	 * @return
	 */
	public abstract List<JiraProject> retrieveJiraProjectList(AlmAccount almAccount);

	/**
	 * Retrieve list of atlassian cloud accounts specified by account types
	 * 
	 * @param isActive
	 * @return
	 */
	public abstract List<AlmAccount> fetchJiraAccount(boolean isActive);

	/**
	 * Verifies credentials and adds atlassian cloud account
	 * 
	 * @param almAccount
	 *            - containing credentials
	 * @return
	 */
	public abstract HashMap<String, Object> linkJiraAccount(AlmAccount almAccount);

	/**
	 * Retrieves the list of sprints for a project
	 * 
	 * @param json
	 *            - json holding the board id
	 * @return
	 */
	public abstract HashMap<String, Object> retrieveBoard(String json);

	/**
	 * Replaces the team and its board based on the given data if exists
	 * 
	 * @param json
	 * @return
	 */
	public abstract HashMap<String, Object> saveTeamsWithBoards(String json);

	/**
	 * Saves team
	 * 
	 * @param json
	 * @return
	 */
	public abstract HashMap<String, Object> saveTeam(String json);

	/**
	 * Delete team
	 * 
	 * @param json
	 * @return
	 */
	public abstract HashMap<String, Object> deleteTeam(String json);

	/**
	 * Sets all data required for Fetch Data
	 * 
	 * @param json
	 *            - Contains all data required for Fetch Data
	 * @return
	 */
	public abstract HashMap<String, Object> saveFilters(String json);

	/**
	 * Retrieves all alm projects and boards for setup page
	 * 
	 * @return
	 */
	public abstract HashMap<String, Object> retreiveALMProjectsAndBoards();

	/**
	 * Returns project for setup page
	 * 
	 * @param almAccountId
	 * @param projectKeyOrId
	 * @return
	 */
	public abstract JiraProject retrieveProject(String almAccountId, String projectKeyOrId);

	/**
	 * Retrieve list jira sprints from jira board
	 * 
	 * @param boardId
	 * @param jiraInfo
	 * @return
	 */
	public abstract List<JiraSprint> retrieveAllSprintsForJiraBoard(String boardId, String[] jiraInfo);

	/**
	 * Retrieves all atlassian cloud boards against given project key
	 * 
	 * @param projectKey
	 * @param almAccount
	 * @return
	 */
	public abstract List<JiraBoard> retrieveJiraBoardsByProjectId(String projectKey, AlmAccount almAccount)
			throws Exception;

	/**
	 * Returns allowed future sprints for Jira Board
	 * 
	 * @param boardId
	 * @param almAccount
	 * @param sessionBoardId
	 * @return
	 */
	public abstract List<JiraSprint> retrieveFutureSprintsForJiraBoard(String boardId, AlmAccount almAccount,
			String sessionBoardId);

	/**
	 * Returns a Map rather than a list of JiraFilter, and its keys are set by the implementation.
	 * retrieveJiraFilterList4Refresh returns a typed List<JiraFilter>.
	 * retrievePaginatedJiraFilterList takes searchText and startAt for paging.
	 */
	public abstract Map<String, Object> retrieveJiraFilterList(AlmAccount almAccount);

	/**
	 * Returns JiraFilter object based on the filterId
	 * 
	 * @param almAccount
	 * @param filterId
	 * @throws BradevanJiraException
	 */
	public abstract JiraFilter retrieveJiraFilter(String filterId, AlmAccount almAccount) throws BradevanJiraException;

	/**
	 * Retrieves a list of Jira paginated filters
	 * 
	 * @param almAccount
	 *            - Atlassian Cloud almAccount
	 * @param searchText
	 *            - text to search filters for
	 * @param startAt
	 *            - filters start from
	 */
	public abstract Map<String, Object> retrievePaginatedJiraFilterList(AlmAccount almAccount, String searchText,
			int startAt);

	/**
	 * Return AlmAccount
	 * 
	 * @param almAccountId
	 * @return
	 */
	public abstract AlmAccount fetchAlmAccount(String almAccountId);

	/**
	 * Returns jira project with board and sprints details
	 * 
	 * @param projectKey
	 * @param url
	 * @param username
	 * @param password
	 * @param almAccount
	 * @return
	 */
	public abstract JiraProject retrieveJiraProjectWithDetails(String projectKey, String url, String username,
			String password, AlmAccount almAccount);

	/**
	 * Returns preview data against the given jira filter
	 * 
	 * @param filterJson
	 * @param almAccount
	 * @param params
	 * 
	 * @return data
	 */
	public abstract Map<String, Object> retrieveDataAgainstJiraFilterForPreview(String filterJson,
			AlmAccount almAccount, Map<String, String> params);

	/**
	 * Returns nothing, so whatever it works out reaches the caller only through changes to params
	 * or other side effects.
	 */
	public abstract void retrieveJQL(Map<String, String> params);

	/**
	 * Returns map containing sprintId as Key and sprint as value
	 * 
	 * @param jiraIds
	 * @param almAccId
	 * @return
	 */
	public abstract Map<String, JiraSprint> retrieveJiraSprints(List<String> jiraIds, String almAccId);

	/**
	 * eagerFetch is a positional boolean, so true and false read alike at call sites.
	 * retrieveJiraIssueLinkTypesForAlmAccount takes the same account but returns nothing.
	 * saveJiraLinkType stores link types against an almId string.
	 */
	public abstract List<JiraIssueLinkType> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean eagerFetch);

	/**
	 * Saves almConfiguration objects read from the given json
	 * 
	 * @param json
	 * @return
	 */
	public abstract HashMap<String, Object> saveAlmConfigurations(String json);

	/**
	 * Save fetched jira fields into database
	 * 
	 * @param almConfigurations
	 * @return
	 */
	public abstract List<AlmConfigurations> saveAlmConfigurations(List<AlmConfigurations> almConfigurations);

	/**
	 * Returns nothing and declares no checked exception, unlike retrieveDataAgainstJiraFilter2,
	 * which returns a Map and throws Exception. populateObjectives is a boxed Boolean, so null is
	 * possible besides true and false. objectiveKeys must be a HashSet, not any Set.
	 */
	public abstract void retrieveDataAgainstJiraFilter(JiraFilter jiraFilter, SessionBoard sessionBoard,
			Boolean populateObjectives, HashSet<String> objectiveKeys);

	/**
	 * Both the params map and the returned list are untyped. Which keys are read and what the
	 * elements are is fixed only by the implementation, and a wrong guess at the caller shows up
	 * as a ClassCastException.
	 */
	public abstract List<Object> retrieveJiraFields4Preview(HashMap<String, Object> params);

	/**
	 * @param queryData
	 * @return
	 */
	public abstract String validateJiraUser(HashMap<String, Object> queryData);

	/**
	 * Returns list of JiraFields related to given project key
	 * 
	 * @param almAccount
	 * @param fieldsJSON
	 * @return
	 */
	public abstract List<JiraField> retrieveJiraFields(AlmAccount almAccount, String fieldsJSON);

	/**
	 * Retrieves list of jira fields from jira and returns string in json form from
	 * saved AlmConfigurations if it already exists in database
	 * 
	 * @param almAccount
	 * @param forceRevise
	 * @return
	 */
	public abstract String retrieveJiraFieldsJSON(AlmAccount almAccount, boolean forceRevise);

	/**
	 * Returns a HashMap, while the other retrieveJiraFields overloads return List<JiraField>.
	 */
	public abstract HashMap<String, Object> retrieveJiraFields(List<String> almAccountIds);

	/**
	 * Returns JiraIssue, while retrieveJiraIssue returns JiraIssue2 for an id or key. The
	 * five-argument overload of this name takes the url, username and password.
	 */
	public abstract JiraIssue retrieveJiraIssueById(String iId, AlmAccount almAccount);

	/**
	 * Returns JiraIssue2 of a given issue id or key
	 * 
	 * @param issueIdOrKey
	 * @param almAccount
	 * @return
	 */
	public abstract JiraIssue2 retrieveJiraIssue(String issueIdOrKey, AlmAccount almAccount);

	/**
	 * Retrieves a list of workflows for a project
	 * 
	 * @param param
	 * @return
	 */
	public abstract MultiValueMap<String, String> retrieveProjectWorkflows(String param);

	/**
	 * Returns a list of JiraTransition for a specific issue
	 * 
	 * @param almAccount
	 * @param jiraIssueIdOrKey
	 * @return
	 */
	public abstract List<JiraTransition> retrieveTransitionsByIssueId(String jiraIssueIdOrKey, AlmAccount almAccount);

	/**
	 * Returns a list of JiraTransition for a specific issue by checking sync meta
	 * 
	 * @param almAccount
	 * @param jiraIssueIdOrKey
	 * @return
	 */
	public abstract List<JiraTransition> retrieveTransitionsByIssueId(String jiraIssueIdOrKey, AlmAccount almAccount,
			String username, String password);

	/**
	 * Deletes jira issues
	 * 
	 * @param sessionBoardId
	 * @return
	 */
	public abstract int deleteJiraIssues(String sessionBoardId);

	/**
	 * Returns list of jira versions against projectKey
	 * 
	 * @param projectKey
	 * @param jiraInfo
	 * @return
	 */
	public abstract List<JiraVersion> retrieveAllVersionsForJiraProject(String projectKey, String[] jiraInfo);

	/**
	 * Returns allowed future sprints for Jira Board.
	 * 
	 * @param boardId
	 * @param almAccount
	 * @return
	 */
	public abstract List<JiraSprint> retrieveFutureSprintsForJiraBoardForEdit(String boardId, AlmAccount almAccount);

	/**
	 * @param key
	 * @param url
	 * @param username
	 * @param password
	 * @param myAccount
	 * @return
	 */
	public abstract JiraIssue retrieveJiraIssueById(String key, String url, String username, String password,
			AlmAccount myAccount);

	/**
	 * Returns filter list
	 * 
	 * @param almAccount
	 * @return
	 */
	public abstract List<JiraFilter> retrieveJiraFilterList4Refresh(AlmAccount almAccount);

	/**
	 * Checks whether new filters were added by user or their last data updated
	 * time modified on Jira
	 * 
	 * @param configuration
	 * @return
	 */
	public abstract Map<String, Object> checkWhichFiltersWereUpdated(AlmConfigurations configuration);

	/**
	 * The statuses are returned with the given session board id set on them.
	 */
	public abstract JiraProjectStatuses retrieveProjectStatusesFromJira(String projectKey, AlmAccount almAccount,
			String sessionBoardId);

	/**
	 * Returns list of failed issues that were failed cause of any exceptions
	 * 
	 * @param sessionBoardId
	 * @return
	 */
	public abstract List<AlmError> retrieveAlmErrors(String sessionBoardId);

	/**
	 * Returns data for failed sync issues
	 * 
	 * @param searchString
	 * @param sessionBoardId
	 * @param errFlag
	 * @param warningFlag
	 * @return
	 */
	public abstract HashMap<String, Object> searchAlmErrors(String searchString, String sessionBoardId, Boolean errFlag,
			Boolean warningFlag);

	/**
	 * With both a String and a List<String> single-argument overload, a call with a bare null does
	 * not compile because it matches both. Cast the null to pick one.
	 */
	public abstract List<JiraField> retrieveJiraFields(String jiraInfo);

	/**
	 * Retrieves team sprint, team items and items status etc.
	 * 
	 * @param jiraFilter
	 * @param almConfigId
	 * @param childLinkMappings
	 * @param sessionBoardId
	 * @param syncId
	 * @param sessionId
	 * @param jiraIssueFilterMap
	 * @param isBoardResync
	 * @param isReadOnly
	 * @param validateFilter
	 * @param removeEmptyCards
	 * @param resyncParams
	 * @throws Exception
	 */
	public abstract Map<String, Object> retrieveDataAgainstJiraFilter2(JiraFilter jiraFilter, String almConfigId,
			List<BacklogMappingLinks> childLinkMappings, String sessionBoardId, String syncId,
			String sessionId, Map<String, JiraFilter> jiraIssueFilterMap, boolean isBoardResync,
			Boolean isReadOnly, boolean validateFilter, boolean removeEmptyCards, ResyncParamsVO resyncParams)
			throws Exception;

	/**
	 * @param sessionBoardId
	 * @param mappedJiraFieldIds
	 * @return
	 */
	public abstract List<Item> getItemsByMapJiraFieldId(String sessionBoardId, List<String> mappedJiraFieldIds);

	/**
	 * @param sessionBoardId
	 * @param itemSyncMappers
	 */
	public abstract void setItemsAccordingToItemSyncMapper(String sessionBoardId, List<ItemSyncMapper> itemSyncMappers);

	/**
	 * Retrieves list of assignable jira users based on passed in account
	 * 
	 * @param almAccount
	 * @return
	 */
	public abstract List<JiraUser> retrieveJiraUsers(AlmAccount almAccount);

	/**
	 * Unpaged counterpart of retrievePaginatedJiraBoardList. Unlike that method, it declares no
	 * checked exception and returns a typed list rather than a HashMap.
	 */
	public abstract List<JiraBoard> retrieveJiraBoardList(AlmAccount almAccount);

	/**
	 * Retrieves list of paginated boards
	 * 
	 * @param almAccount
	 * @param boardName
	 * @param startAt
	 * @throws Exception
	 */
	public abstract HashMap<String, Object> retrievePaginatedJiraBoardList(AlmAccount almAccount, String boardName,
			int startAt) throws Exception;

	/**
	 * Retrieves list of all jira connect accounts
	 * 
	 * @return
	 */
	public abstract List<JiraConnectVO> getConnectAccounts();

	/**
	 * 
	 * @param connectAccount
	 */
	public abstract void activeConnectAccount(JiraConnectVO connectAccount);

	/**
	 * Returns connectAccount for given hostDomainId
	 * 
	 * @param hostDomainId
	 * @return
	 */
	public abstract JiraConnectVO getConnectAccountUser(String hostDomainId);

	/**
	 * Returns connectAccount for given hostDomainIdStr
	 * 
	 * @param hostDomainIdStr
	 * @return
	 */
	public abstract JiraConnectVO getConnectAccount(String hostDomainIdStr);

	/**
	 * Returns user account id against jira user with given email (jiraUserEmail)
	 * 
	 * @param connectUser
	 * @param almAccount
	 * @return
	 */
	public abstract String findJiraUserForConnect(JiraConnectVO connectUser, AlmAccount almAccount);

	/**
	 * Fetches jira project fields against project keys
	 * 
	 * @param almAccount
	 * @param projectKeys
	 * @return
	 */
	public abstract String retrieveJiraProjectFields(AlmAccount almAccount, String projectKeys, Boolean skipError,
			Boolean fromBacklog);

	/**
	 * Searches and fetches items from JIRA against the given url
	 * 
	 * @param almAccount
	 * @param url
	 * @return
	 */
	public abstract String searchFromJira(String url, AlmAccount almAccount) throws BradevanJiraException;

	/**
	 * Retrieves jira project fields and retuns in JSON format
	 * 
	 * @param almAccount
	 * @param jiraProjectKeyOrId
	 * @return
	 */
	public abstract String retrieveJiraProjectFieldsJSON(AlmAccount almAccount, String jiraProjectKeyOrId);

	/**
	 * Deletes issue link in jira
	 * 
	 * @param almAccountId
	 */
	public abstract void deleteIssueLinkInJira(String issueLinkId, String almAccountId, User user);

	/**
	 * Saves issue link in JIRA
	 * 
	 * @param updatedItem
	 * @param summaries
	 * @param cols
	 * @param jiraBasicInfo
	 */
	public abstract void saveLinksInJira(Item savedItem, String[] linkType, List<String> targetJiraIds,
			HashMap<String, Object> mapSourceTarget, String syncId, String requestId, User loggedInUser, String companyId);

	/**
	 * Saves item dependency data for solution
	 * 
	 * @param items,
	 *            almAccount, sessionBoard
	 */
	public abstract List<Item> retrieveAndSaveJiraDependenciesForSolutionBoard(List<Item> items, AlmAccount almAccount,
			List<String> jiraLinkTypes, List<String> jiraIds, SessionBoard sessionBoard, String syncId, String eventType);

	/**
	 * 
	 * Retrieve DependencyLink against Jira Item
	 */
	public abstract List<Item> retrieveAndSaveJiraDependencies(List<String> jiraIds, Collection<JiraIssue2> issues,
			SessionBoard sessionBoard, String syncId, String eventType, List<String> logs);

	/**
	 * Returns list of jira versions against projectKey
	 * 
	 * @param projectKey
	 * @param almAccount
	 * @return
	 */
	public abstract List<JiraVersion> retrieveJiraVersions(String projectKey, AlmAccount almAccount);

	/**
	 * Updates versions on jira
	 * 
	 * @param jiraVersion
	 * @param almAccount
	 * @return
	 */
	public abstract JiraVersion updateJiraVersion(JiraVersion jiraVersion, AlmAccount almAccount);

	/**
	 * Saves atlassian host domain user
	 * 
	 * @param jiraUserId
	 * @param jiraAccountId
	 * @param kendisUserId
	 */
	public abstract void saveAtlassianHostDomainUser(String atlassianHostDomainId, String jiraUserId, String jiraAccountId,
			String kendisUserId);

	/**
	 * Fetches one version by id. retrieveJiraVersions lists a project's versions and
	 * updateJiraVersion writes one back.
	 */
	public abstract JiraVersion retrieveJiraVersion(String jiraVersionId, AlmAccount almAccount);

	/**
	 * The declared return type is ArrayList, not List, so callers may rely on it. Narrowing it to
	 * List breaks them at compile time.
	 */
	public abstract ArrayList<JiraIssue> retrieveAndSaveVersionData(AlmAccount almAccount, String versionId);

	/**
	 * The four override flags are positional, in fixed order: project, board, filter, user.
	 * Swapping two still compiles, so match this order at every call.
	 */
	public abstract JiraAlmAccountMeta retrieveJiraAlmAccountMeta(AlmAccount almAccount, boolean eagerFetch,
			boolean issueLinkTypes, boolean jiraFields, boolean issueTypes);

	/**
	 * @param almAccount
	 */
	public abstract void updateUserProfileOnAlmCreate(AlmAccount almAccount);

	/**
	 * @param almAccount
	 */
	public abstract void updateUserProfileOnAlmEdit(AlmAccount almAccount);

	/**
	 * Retrieves linkTypes from jira
	 * 
	 * @param almAccount
	 */
	public abstract void retrieveJiraIssueLinkTypesForAlmAccount(AlmAccount almAccount);

	/**
	 * @param companyPrefix
	 * @return
	 */
	public abstract JiraConnectVO getConnectAccountByCompanyPrefix(String companyPrefix);

	/**
	 * @param accountId
	 */
	public abstract String getJiraSignupInfo(String accountId);

	/**
	 * The user is the acting user, identified by the same User type as in
	 * deleteIssueLinkInJira and saveLinksInJira.
	 */
	public abstract HashMap<String, Object> validateAlmAccountUser(AlmAccount almAccount, User user);

	/**
	 * Retrieves remote data by using saved jira filters
	 * 
	 * @param queryData
	 * @return
	 */
	public abstract Map<String, Object> refreshData(HashMap<String, Object> queryData);

	/**
	 * Fetches epic items by quering jira with given epic keys
	 * 
	 * @param jiraIds
	 * @param filterSQL
	 * @param almAccount
	 * @param resyncParams
	 * @return
	 */
	public abstract HashMap<String, Object> fetchJiraEpicItems(List<String> jiraIds, JiraFilter filterSQL,
			AlmAccount almAccount, ResyncParamsVO resyncParams);

	/**
	 * Both parameters are Session, so swapping session and scoreCardSession still compiles. Keep
	 * the order.
	 */
	public abstract void createScoreCard(Session session, Session scoreCardSession);

	/**
	 * Saves mappings for all sync jira fields given
	 * 
	 * @param session
	 * @param mappings
	 */
	public abstract void saveMappings(Session session, List<FieldMapping> mappings);

	/**
	 * Finds and returns team sprint dependency data against given SessionBoard
	 * 
	 * @param sessionBoard
	 * @return
	 */
	public abstract List<TeamSprintDependencyLimit> getTeamSprintDependencies(SessionBoard sessionBoard);

	/**
	 * Finds and returns team sprint dependency data against given SessionBoard Id
	 * 
	 * @param sessionId
	 * @return
	 */
	public abstract List<TeamSprintDependencyLimit> getTeamSprintDependencies(String sessionId);

	/**
	 * Gets called when a new team is added to board It adds dependencies which are
	 * set as "system all" for newly added team
	 * 
	 * @param sessionBoard
	 * @param team
	 */
	public abstract void updateTeamSprintDependencyOnAddTeam(SessionBoard sessionBoard, Team team);

	/**
	 * Gets called when a new container is added to board It Adds dependencies which are
	 * set as "system all" for newly added container
	 * 
	 * @param sessionBoard
	 * @param container
	 */
	public abstract void updateTeamSprintDependencyOnAddContainer(SessionBoard sessionBoard, Container container);

	/**
	 * Sets meta for linking items
	 * 
	 * @param oldLink
	 * @param newLink
	 */
	public abstract void setLinkMeta(ItemJiraDependency oldLink, ItemJiraDependency newLink);

	/**
	 * Synchronizes ALM and KD link
	 * 
	 * @param link
	 * @return
	 */
	public abstract Object syncKendisAndAlmLink(Object link);

	/**
	 * Deletes link from Kendis and jira
	 * 
	 * @param link
	 * @return
	 */
	public abstract HashMap<String, Object> deleteKendisAndAlmLink(Object link, Item item,
			String id);

	/**
	 * @param linkTypes
	 */
	public abstract void saveJiraLinkType(List<JiraIssueLinkType> linkTypes, String almId);

	/**
	 * Read saved state from the returned UserBoardLocation, since whether it is the same instance
	 * as the argument is up to the implementation. getAllActivePlayers, getPlayerByUserId and
	 * syncPlayerState work on the same type.
	 */
	public abstract UserBoardLocation saveUserBoardLocation(UserBoardLocation userBoardLocation);

	/**
	 * Returns list of all active users with their current locations
	 * 
	 * @param userBoardLocation
	 * @return
	 */
	public abstract List<UserBoardLocation> getAllActivePlayers(UserBoardLocation userBoardLocation);

	/**
	 * Retrieves player details for a userId
	 * 
	 * @param userId
	 * @return
	 */
	public abstract UserBoardLocation getPlayerByUserId(String userId);

	/**
	 * Synchronizes and saves player waiting and active state
	 * 
	 * @param userId
	 * @param active
	 * @return
	 */
	public abstract UserBoardLocation syncPlayerState(String userId, boolean active);

	/**
	 * Prepares ResyncParamsVO object for retrieving latest item details
	 * 
	 * @param resyncParamsVO
	 * @param almAccount
	 */
	public abstract void setupMetaForResync(ResyncParamsVO resyncParamsVO, AlmAccount almAccount);

	/**
	 * Takes no arguments and returns nothing, so it acts only through side effects.
	 */
	public abstract void generarteSampleBoards();

	public boolean fetchBucketChildJiraData(ResyncParamsVO resyncParams, AlmAccount almAccount, List<Status> jiraStatuses) throws Exception;
}
