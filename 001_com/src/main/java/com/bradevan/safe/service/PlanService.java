/*
 * Declares the planning service contract: board sessions, items, teams, sprints, item links,
 * activity logs and user preferences, and how each of these is mirrored into Jira. Board data
 * moves through two forms. SessionBoardVo is the value-object form produced by saveSession and
 * saveSessionBoard and consumed by editSessionBoard and updateBoardItemsForResync. SessionBoard is
 * the entity form that most Jira write methods take. Jira issues come in as JiraIssue objects or
 * raw strings and leave as Item or Sprint entities. ItemSyncMapper and ItemJiraFieldMap tie board
 * records to Jira fields.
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
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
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

public interface PlanService {

	  
	/**
	 * Takes no board, session or user argument, unlike the other item lookups here.
	 */
	public List<Item> getAllItems();
	/**
	 * This overload and saveSessionBoard both need only a session id and return the value-object
	 * form. The other saveSession overload takes a Session entity and returns nothing.
	 */
	public SessionBoardVo saveSession(String sessionId);
	public SessionBoardVo saveSessionBoard(String sessionId);
	/**
	 * Receives both the Jira-side item and the board-side item. It returns void, so callers learn
	 * the outcome only through side effects or unchecked exceptions.
	 */
	public void changeItemSprintInJiraIssue(Item jItem, Item sfItem, User user);
	public SessionBoard saveSessionWithChange(SessionBoard sboard);
	public List<Team> saveTeamsWithSprints(List<Team> createTeams, AlmConfigurations almConfigurations, List<Team> teams);
	public void saveItemSyncMappers(SessionBoardVo sessionVo, AlmConfigurations almConfigurations, SessionBoard sessionBoard);
	public void saveItemInJira(Item parentItem, Item item, SessionBoard sessionBoard, boolean create, @PathVariable("optional") Optional<String> optTeamPath);
	public void createUsInJira(Item item,SessionBoard sessionBoard, User user);
	public void editUsInJira(Item item,Item oldItem, SessionBoard sessionBoard, User user);
	public void editFeatureInJira(Item item,Item oldItem, SessionBoard sessionBoard, boolean create, User user);
	
	/**
	 * The only Jira edit method here declared to throw a checked Exception, so callers must catch
	 * or rethrow it.
	 */
	public void editFeatureScoreInJira(Item item, SessionBoard sessionBoard, boolean b, User user) throws Exception;
	public void saveItemSyncMappersForResync(SessionBoard savedSessionBoard);
	public SessionBoard editSessionBoard(SessionBoardVo sessionVo);
	/**
	 * The first argument is an unnamed String passed together with the User. The AlmAccUser result
	 * holds that user's ALM account credentials.
	 */
	public AlmAccUser getUserAlmCredntials(String string, User user);
	public List<Item> convertJiraIssueToLvl2Item(List<JiraIssue> issues, Item feature, JiraIssueLinkType linkType,
			TeamContainer destTc);

	
	/**
	 * Returns a map rather than a typed result. It also receives a caller-supplied list of
	 * BradevanJiraException beside the issues, parent item, link type and destination team
	 * container.
	 */
	public Map<String, Object> addJiraItemAsChild(Collection<JiraIssue> fl,Item parent,JiraIssueLinkType linkType, TeamContainer destTc, List<BradevanJiraException> exceptions);
	
	

	public List<ItemJiraFieldMap> getSharedSprintValue(SessionBoard sessionBoard, TeamContainer destTc);
	/**
	 * isDiffSprint is a boxed Boolean, so null is a third possible value besides true and false.
	 * The unnamed String sits between it and the sprint field map.
	 */
	public void updateOnDragDrop(Item existingItem, List<Item> selectedItems, String itemJira, User user,
			TeamContainer existTc, Boolean isDiffSprint, String string, ItemJiraFieldMap sprintField);
	public List<Item> updateChildrenInTcs(SessionBoard sessionBoard, TeamContainer destTc);
	public void deleteItemLinkInJira(Item item, User user);
	public void removeLinkInJira(Item item, Item baseItem, JiraIssue jIssue, SessionBoard sessionBoard, List<JiraFilter> ls,
			AlmAccount acc1, String toItemKey, String jiraLinkId, User user);
	/**
	 * Shares its first five parameters with getAllActivitiesByTeamAndSprint and adds only
	 * remoteUserName. The jira flag is also a boxed Boolean.
	 */
	public 	List<ItemLog> getActivitiesByTeamAndSprint(String boardID, String team, String sprint, String item_id, Boolean jira, String remoteUserName);
	public 	List<ItemLog> getAllActivitiesByTeamAndSprint(String boardID, String team, String sprint, String item_id, Boolean jira);

	public Map<String, Object> processExistingJiraIssueAsFeatures(SearchVO searchVo);
	public void updateBoardItemsForResync(SessionBoardVo sessionBoardVo);
	/**
	 * Takes Jira issue data as a raw String, not as parsed JiraIssue objects, along with a key and
	 * a board id.
	 */
	public List<Sprint> convertJiraSprints(String strJiraIssues, String key, String boardId);

	/**
	 * Start and end dates are passed as Strings. The created sprint is returned as a Sprint
	 * entity.
	 */
	public Sprint createSprintInJira(ItemSyncMapper sprintMapper, AlmAccount acc, BacklogMapping backlogMapping,
			Container sprintBoard, String sessionId, String name, String startDate, String endDate);
	public void moveItemsToBacklogInJira(List<Item> items, TeamContainer sprintBoardobj, User user);
	public List<SessionBoard> getAllAccessableBoards(String userId);
	public List<SessionBoard> getAllAccessableBoardsWithMinimumData(String userId);
	public List<Team> getAllCompanyTeamWithLimitedData();
	public List<State> getAllCompanyStatesWithLimitedData();
	/**
	 * Overload of the userId variant above with no user argument.
	 */
	public List<SessionBoard> getAllAccessableBoards();
	public List<SessionBoard> getSessionBoards(String sessionId);
	public void createIssueLinkInJira(String srcDestId, String type, String direction, String comment);
	public Session getSession(String sessionId);
	public void saveSession(Session session);

	/**
	 * Same arguments as createIssueLinkInJira plus a tColumns string.
	 */
	public void createIssueLinkInJira2(String srcDestId, String type, String direction, String comment, String tColumns);
	public	void updateTcInLinksOnChangeCell(Item item); 
	public List<ItemLink> updateItemLinksStatusBasedOnItemStatus(Item item, Status laneStatus,
			SessionBoard sessionBoard, String linkType);
	 /**
	  * Declared to throw a checked Exception; returns the saved preferences entity.
	  */
	 public UserBoardPreferences savePreferrence(UserBoardPreferences userBoardPreferences)throws Exception;
	 public List<UserBoardPreferences> getUserBoardPreferences();

	/**
	 * Takes a map from team to status plus a user string, and returns the affected base item
	 * links.
	 */
	List<BaseItemLink>  stateChangeForBaseItems(Map<String, String> teamStatusMap, String user);
	public HashMap<String, Object> saveExcludedItems(StatsExclusion exclusion);
	public HashMap<String, Object> fetchExcludedItems(HashMap<String, String> stringStringHashMap);

	/**
	 * Request and response are both untyped HashMaps keyed by String.
	 */
	HashMap<String,Object> saveCustomWsjfSettings(HashMap<String,Object> requestData)throws Exception;

	Map<String,Item> getJiraItemsMapBySessionBoard(String sessionBoardId);
	HashMap<String,Object> getBoards(HashMap<String, Object> requestData);
	HashMap<String,Object> getUserWorkSpaces(HashMap<String, Object> requestData);
	WorkFlow getDefaultWorkFlow();
	/**
	 * sessions is a raw List. Board filtering inputs come as three maps: front-logic flags,
	 * per-board preferences and a sequence map of Integers.
	 */
	List<SessionBoard> getSessionBoardsBySessions(List sessions,List<State> states,Map<String,Boolean> frontLogicBoardParamsMap,String userId, Map<String, UserBoardPreferences> boardPreferences,Map<String,Integer> sequenceMap);
    Map<String, Boolean> getSessionIdsMapForTfsBoards(List<Session> sessionTfsList);
	public Collection<ItemJiraFieldMap> getItemJiraFieldMap(SessionBoard sessionBoard) throws Exception;

	/**
	 * Both boards are identified by String ids. The method throws a checked Exception on failure.
	 */
	public void copyCollaborationTypesFromOriginalBoard(String sourceBoardId, String targetBoardId, String userId) throws Exception;
}
