/*
 * Declares the planning operations that callers use for boards, sessions, teams, activity logs,
 * sprints, preferences, WSJF settings and Jira-backed items, links and risks. As an interface it
 * holds no state and sets no call order. Several results are loosely typed maps whose keys the
 * contract does not define. Each method that declares `throws Exception` forces callers to handle
 * a checked failure.
 */
package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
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
import com.bradevan.safe.vos.SessionBoardVo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Planning service: boards, sessions, teams, activities and the Jira side of board items.
 */
public interface PlanService {

    /**
     * Resolves the ALM credentials for a user within one ALM account, which is identified by its
     * id string.
     */
    AlmAccUser getUserAlmCredntials(String almAccountId, User user);

    /**
     * Takes the two issue ids, the link type id, the account id and a sync id, and returns
     * nothing, so a caller gets no confirmation value.
     */
    void createIssueLinkInJira2(String inwardIssueId, String outwardIssueId, String linkTypeId, String almAccountId, String syncId);

    /**
     * oldIdsMap maps the ids of copied items to the ids of their copies; the session's base item links are moved to the copies.
     */
    List<BaseItemLink> stateChangeForBaseItems(Map<String, String> oldIdsMap, String sessionId);

    /**
     * Unlike most methods here, it receives the username and password as separate strings
     * alongside the account and the user.
     */
    void removeLinkInJira(Item item, Item parentItem, JiraIssue jiraIssue, SessionBoard sessionBoard, List<JiraFilter> jiraFilters,
            AlmAccount almAccount, String username, String password, User user);

    /**
     * Returns an untyped `HashMap<String, Object>`, so callers must know the expected keys and
     * cast the values.
     */
    HashMap<String, Object> saveExcludedItems(StatsExclusion statsExclusion);

    /**
     * Filter criteria arrive as a string-to-string map rather than as an entity.
     */
    HashMap<String, Object> fetchExcludedItems(HashMap<String, String> statsExclusionMap);

    List<SessionBoard> getAllAccessableBoardsWithMinimumData(String companyId);

    List<Team> getAllCompanyTeamWithLimitedData();

    List<State> getAllCompanyStatesWithLimitedData();

    List<SessionBoard> getSessionBoards(String sessionId);

    void saveSession(Session session);

    /**
     * The Boolean wrappers may be null, and the page is passed as a string. It shares its filters
     * with the unpaged method below.
     */
    List<ItemLog> getActivitiesByTeamAndSprint(String searchString, String boardId, String teamId, String sprintId, Boolean isWebhook,
            Boolean isFreshen, String page);

    /**
     * Takes the same filters as the paged variant but has no page argument.
     */
    List<ItemLog> getAllActivitiesByTeamAndSprint(String searchString, String boardId, String teamId, String sprintId, Boolean isWebhook,
            Boolean isFreshen);

    WorkFlow getDefaultWorkFlow();

    SessionBoard editSessionBoard(SessionBoardVo sessionBoardVo);

    List<Team> saveTeamsWithSprints(List<Team> teams, AlmConfigurations almConfigurations, List<Team> addedTeams);

    void saveItemSyncMappers(SessionBoardVo sessionBoardVo, AlmConfigurations almConfigurations, SessionBoard sessionBoard);

    void deleteItemLinkInJira(Item item, User user);

    void updateTcInLinksOnChangeCell(Item item);

    List<ItemJiraFieldMap> getSharedSprintValue(SessionBoard sessionBoard, TeamContainer teamContainer);

    List<ItemLink> updateItemLinksStatusBasedOnItemStatus(Item item, Status oldStatus, SessionBoard sessionBoard, String companyId);

    /**
     * Any value in the `Optional<String>` is the only optional input here. `editMode` tells the
     * implementation whether it is creating or editing.
     */
    void saveItemInJira(Item savedItem, Item item, SessionBoard sessionBoard, boolean editMode, Optional<String> optional,
            List<ItemJiraFieldMap> itemJiraFieldMap);

    /**
     * Declares `throws Exception`, so any failure reaches the caller as a checked exception.
     */
    void editFeatureScoreInJira(Item item, SessionBoard sessionBoard, boolean isLockModeOn, User user) throws Exception;

    /**
     * The caller supplies the errors list alongside the issues, and the result is an untyped map.
     */
    Map<String, Object> addJiraItemAsChild(Collection<JiraIssue> jiraIssues, Item parentItem, JiraIssueLinkType linkType,
            TeamContainer teamContainer, List<BradevanJiraException> errors);

    /**
     * `isSort` is a nullable Boolean, and `oldParentId` identifies the item's previous parent.
     */
    void updateOnDragDrop(Item item, List<Item> items, String sessionBoardId, User user, TeamContainer teamContainer, Boolean isSort,
            String oldParentId, ItemJiraFieldMap sprintField);

    List<Item> updateChildrenInTcs(SessionBoard sessionBoard, TeamContainer teamContainer);

    void moveItemsToBacklogInJira(List<Item> items, TeamContainer teamContainer, User user);

    HashMap<String, Object> getUserWorkSpaces(HashMap<String, Object> requestBody);

    HashMap<String, Object> getBoards(HashMap<String, Object> requestBody);

    /**
     * Takes three ids, one for the source board and two for the new board and its session, and
     * declares `throws Exception`.
     */
    void copyCollaborationTypesFromOriginalBoard(String originalSessionBoardId, String newSessionBoardId, String newSessionId) throws Exception;

    HashMap<String, String> editFeatureInJira(Item item, Item updatedItem, SessionBoard sessionBoard, List<ItemJiraFieldMap> itemJiraFieldMap,
            boolean isTeamChanged, User user);

    List<Sprint> convertJiraSprints(String jiraBoardId, String almAccountId, String sessionBoardId);

    /**
     * The time zone and the start and end times are plain strings, so their format is left to the
     * implementation.
     */
    Sprint createSprintInJira(ItemSyncMapper itemSyncMapper, AlmAccount almAccount, BacklogMapping backlogMapping, Container container,
            String sessionBoardId, String timeZoneId, String startTime, String endTime);

    UserBoardPreferences savePreferrence(UserBoardPreferences userBoardPreferences) throws Exception;

    HashMap<String, Object> saveCustomWsjfSettings(HashMap<String, Object> requestBody) throws Exception;

    void saveRiskInJira(Risk risk, Map<String, Object> metaMap, ConfigAndMapping config, User user);

    Collection<ItemJiraFieldMap> getItemJiraFieldMap(SessionBoard sessionBoard) throws Exception;

    /**
     * Its `Map<String, Boolean>` result has the same type as the `sessionIdByIsTfs` parameter of
     * `getSessionBoardsBySessions`.
     */
    Map<String, Boolean> getSessionIdsMapForTfsBoards(List<Session> sessions);

    /**
     * Takes several precomputed lookup maps, keyed by session id or board, instead of fetching
     * them itself.
     */
    List<SessionBoard> getSessionBoardsBySessions(List<Session> sessions, List<State> states, Map<String, Boolean> sessionIdByIsTfs,
            String userId, Map<String, UserBoardPreferences> boardPreferenceMap, Map<String, Integer> sessionIdWithItemsCount);

    /**
     * Takes the Jira id, the target status and the account, returns the resulting `JiraIssue`, and
     * declares `throws Exception`.
     */
    JiraIssue updateJiraStatus(String jiraId, Status status, AlmAccount almAccount) throws Exception;
}
