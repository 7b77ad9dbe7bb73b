package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBoardPreferences;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.vos.SearchVO;
import com.bradevan.safe.vos.SessionBoardVo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.web.bind.annotation.PathVariable;

/**
 * Contract of the planning service covering boards, sessions, items, teams and their Jira
 * counterparts. Several methods declare the broad Exception, so callers must catch or rethrow it.
 */
public interface PlanService {

    List<Item> getAllItems();

    /**
     * saveSession is overloaded on String and Session, so passing a bare null literal does not
     * compile without a cast.
     */
    SessionBoardVo saveSession(String name);

    SessionBoardVo saveSessionBoard(String name);

    HashMap<String, String> changeItemSprintInJiraIssue(Item item, Item updatedItem, List<ItemJiraFieldMap> itemJiraFieldMap, User user);

    SessionBoard saveSessionWithChange(SessionBoard sessionBoard);

    List<Team> saveTeamsWithSprints(List<Team> teams, AlmConfigurations almConfigurations, List<Team> addedTeams);

    void saveItemSyncMappers(SessionBoardVo sessionBoardVo, AlmConfigurations almConfigurations, SessionBoard jiraSessionBoard);

    void saveItemInJira(Item item, Item updatedItem, SessionBoard sessionBoard, boolean isFromFeatureDrop, @PathVariable("optional") Optional<String> optionalSessionBoardVo, List<ItemJiraFieldMap> itemJiraFieldMap);

    HashMap<String, String> createUsInJira(Item item, SessionBoard sessionBoard, User user, List<ItemJiraFieldMap> itemJiraFieldMap);

    HashMap<String, String> editUsInJira(Item item, Item updatedItem, SessionBoard sessionBoard, List<ItemJiraFieldMap> itemJiraFieldMap, User user);

    HashMap<String, String> editFeatureInJira(Item item, Item updatedItem, SessionBoard sessionBoard, List<ItemJiraFieldMap> itemJiraFieldMaps, boolean isTeamChanged, User user);

    void editFeatureScoreInJira(Item updatedItem, SessionBoard sessionBoard, boolean isLockModeOn, User user) throws Exception;

    void saveItemSyncMappersForResync(SessionBoard jiraSessionBoard);

    SessionBoard editSessionBoard(SessionBoardVo sessionBoardVo);

    AlmAccUser getUserAlmCredntials(String almUserName, User user);

    List<Item> convertJiraIssueToLvl2Item(List<JiraIssue> issueTreeLvl2, Item userStory, JiraIssueLinkType issueLinkType, TeamContainer tc);

    Map<String, Object> addJiraItemAsChild(Collection<JiraIssue> jiraIssues, Item parentItem, JiraIssueLinkType issueLinkType, TeamContainer teamContainer, List<BradevanJiraException> skippedItems);

    List<ItemJiraFieldMap> getSharedSprintValue(SessionBoard board, TeamContainer sharedTc);

    void updateOnDragDrop(Item item, List<Item> itemsInTc, String userTc, User user, TeamContainer tc, Boolean isBacklog, String previousId, ItemJiraFieldMap sprintSi);

    List<Item> updateChildrenInTcs(SessionBoard sessionBoard, TeamContainer teamContainer);

    void deleteItemLinkInJira(Item itemToDelete, User loggedInUser);

    void removeLinkInJira(Item sourceItem, Item targetItem, JiraIssue2 sourceItemJiraIssue, SessionBoard sessionBoard, List<JiraFilter> filter, AlmAccount jiraAlmAccount, String outwardIssue, String key, User loggedInUser);

    /**
     * The Boolean flags are boxed, so callers can pass null. How null is treated is left to the
     * implementation.
     */
    List<ItemLog> getActivitiesByTeamAndSprint(String teamId, String sprintId, String startDay, String endDay, Boolean isDetailed, Boolean ascending, String sortField);

    List<ItemLog> getAllActivitiesByTeamAndSprint(String teamId, String sprintId, String startDay, String endDay, Boolean isDetailed, Boolean asc);

    Map<String, Object> processExistingJiraIssueAsFeatures(SearchVO searchFilters);

    void updateBoardItemsForResync(SessionBoardVo sessionBoardVo);

    List<Sprint> convertJiraSprints(String tenant, String almAccountId, String promptYear);

    Sprint createSprintInJira(ItemSyncMapper assignSiM, AlmAccount almAccount, BacklogMapping backlogMapping, Container c, String userStoryId, String start, String endDate, String newValue);

    void moveItemsToBacklogInJira(List<Item> itemList, TeamContainer teamContainer, User loggedInUser);

    /**
     * Overload of the no-argument form that takes an explicit company id.
     */
    List<SessionBoard> getAllAccessableBoards(String companyId);

    List<SessionBoard> getAllAccessableBoardsWithMinimumData(String companyId);

    List<Team> getAllCompanyTeamWithLimitedData();

    List<State> getAllCompanyStatesWithLimitedData();

    List<SessionBoard> getAllAccessableBoards();

    List<SessionBoard> getSessionBoards(String sessionId);


    void createIssueLinkInJira(String uStoryJiraId, String fromTeamTc, String issueType, String almAccountId);

    Session getSession(String sessionId);

    void saveSession(Session session);

    void createIssueLinkInJira2(String parentId, String childId, String linkType, String almAccountName, String teamId);

    void updateTcInLinksOnChangeCell(Item updatedItem);

    List<ItemLink> updateItemLinksStatusBasedOnItemStatus(Item item, Status updatedStatus, SessionBoard sessionBoard, String comments);

    UserBoardPreferences savePreferrence(UserBoardPreferences requestPreference) throws Exception;

    List<UserBoardPreferences> getUserBoardPreferences();

    List<BaseItemLink> stateChangeForBaseItems(Map<String, String> baseItemCurrentNewState, String sessionBoardId);

    HashMap<String, Object> saveExcludedItems(StatsExclusion newExcludedTeamContainers);

    HashMap<String, Object> fetchExcludedItems(HashMap<String, String> excludeList);

    HashMap<String, Object> saveCustomWsjfSettings(HashMap<String, Object> requestBody) throws Exception;

    HashMap<String, Object> saveWsjfColumnOrder(HashMap<String, Object> requestBody) throws Exception;

    HashMap<String, Object> saveWsjfVisibleColumns(HashMap<String, Object> requestBody) throws Exception;

    HashMap<String, Object> getBoard(String sessionBoardId) throws Exception;

    Map<String, Item> getJiraItemsMapBySessionBoard(String sessionBoardId);

    HashMap<String, Object> getBoards(HashMap<String, Object> requestBody);

    HashMap<String, Object> getUserWorkSpaces(HashMap<String, Object> requestBody);

    WorkFlow getDefaultWorkFlow();

    /**
     * sessionIds is a raw List, so the compiler does not check its element type.
     */
    List<SessionBoard> getSessionBoardsBySessions(List sessionIds, List<State> companyStates, Map<String, Boolean> sessionIdByIsTfs, String userId, Map<String, UserBoardPreferences> boardPreferrenceMap, Map<String, Integer> sessionIdWithItemsCount);

    Map<String, Boolean> getSessionIdsMapForTfsBoards(List<Session> sessions);

    Collection<ItemJiraFieldMap> getItemJiraFieldMap(SessionBoard sessionBoard) throws Exception;

    void copyCollaborationTypesFromOriginalBoard(String originalSessionBoardId, String newSessionBoardId,String originSessionId) throws Exception;

    void saveRiskInJira(Risk risk, Map<String, Object> riskFieldJson, ConfigAndMapping mapping,User loggedInUser);

    JiraIssue updateJiraStatus(String itemId, Status newStatus, AlmAccount almAccount) throws Exception;
}
