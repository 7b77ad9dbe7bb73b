/*
 * Implements the planning operations behind boards. It reads the boards and workspaces a user can
 * reach, saves sessions, teams, sync mappers and preferences, pages activity logs, and pushes
 * board changes to Jira. Most Jira-facing methods first resolve the ALM account from the first ALM
 * configuration of the board's session through getAlmAccount. They return quietly when there is
 * none, then call ExportUtil or ALMSyncService with that account's URL and credentials. Workspace
 * access is computed in getUserWorkSpaces from raw workSpaceAccessRole records and feeds the board
 * listings. MongoTemplate queries match DBRef ids through $id, so ids passed to them must be valid
 * ObjectId hex strings.
 */
package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.CollaborationType;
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
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.CollaborationTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserBoardPreferenceRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.SessionBoardVo;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Planning service: boards, sessions, teams, activities and the Jira side of board items.
 */
@Service
public class PlanServiceImpl implements PlanService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanServiceImpl.class);

	/** Activities per page of getActivitiesByTeamAndSprint. */
	private static final int ACTIVITY_PAGE_SIZE = 50;

	/**
	 * Jira sprint dates carry milliseconds and a numeric zone offset such as +0530.
	 * createSprintInJira builds a fresh SimpleDateFormat per call, so this shared service keeps no
	 * formatter state between calls.
	 */
	private static final String JIRA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private StatsExclusionRepository statsExclusionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private UserBoardPreferenceRepository userBoardPreferenceRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private CollaborationTypeRepository collaborationTypeRepository;

	@Override
	public AlmAccUser getUserAlmCredntials(String almAccountId, User user) {
		return JiraUtils.getUserAlmCredntials(almAccountId, user);
	}

	/**
	 * Loads the account by id and uses its stored URL and credentials; syncId only appears in the
	 * debug log. An unknown account id leaves almAccount null, which throws NullPointerException
	 * when its URL is read.
	 */
	@Override
	public void createIssueLinkInJira2(String inwardIssueId, String outwardIssueId, String linkTypeId, String almAccountId, String syncId) {
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		LOGGER.debug("createIssueLinkInJira2 [{}] {} -> {} ({})", syncId, inwardIssueId, outwardIssueId, linkTypeId);
		exportUtil.createJiraIssueLink(inwardIssueId, outwardIssueId, linkTypeId, almAccount.getUrl(), almAccount.getUsername(),
				almAccount.getPassword(), almAccount);
	}

	/**
	 * Re-points base item links from old item ids to new ones. oldIdsMap maps each old id to its
	 * new id, and each link of the session whose itemId is a key takes the mapped value. For
	 * example, {a: b} turns a link with itemId a into b. All links are saved in one batch. A map
	 * that PropertyValidator rejects returns an empty list without querying.
	 */
	@Override
	public List<BaseItemLink> stateChangeForBaseItems(Map<String, String> oldIdsMap, String sessionId) {
		if (!PropertyValidator.isValid(oldIdsMap)) {
			return new ArrayList<>();
		}
		List<BaseItemLink> links = baseItemLinkRepository.findBySessionIdAndItemIdIn(sessionId, new ArrayList<>(oldIdsMap.keySet()));
		for (BaseItemLink link : links) {
			link.setItemId(oldIdsMap.get(link.getItemId()));
		}
		return baseItemLinkRepository.save(links);
	}

	/**
	 * Deletes the Jira issue link between the item's issue and its parent's issue.
	 */
	@Override
	public void removeLinkInJira(Item item, Item parentItem, JiraIssue jiraIssue, SessionBoard sessionBoard, List<JiraFilter> jiraFilters,
			AlmAccount almAccount, String username, String password, User user) {
		// Returns without calling Jira when the issue, its fields, its link list or the parent is
		// missing. Deletion uses the given username and password, not the account's stored ones.
		if (jiraIssue == null || jiraIssue.getFields() == null || !PropertyValidator.isValid(jiraIssue.getFields().getIssuelinks())
				|| parentItem == null) {
			return;
		}
		for (JiraIssueLink link : jiraIssue.getFields().getIssuelinks()) {
			// Every link that touches the parent's issue on either side is deleted, so several
			// links to the same parent all go.
			if (linksTo(link, parentItem.getJiraId())) {
				exportUtil.deleteJiraIssueLink(link.getId(), almAccount.getUrl(), username, password, almAccount);
			}
		}
	}

	/**
	 * True when either end of the link is the issue jiraId. A null jiraId never matches, and a
	 * link missing one end is checked on the other end only.
	 */
	private boolean linksTo(JiraIssueLink link, String jiraId) {
		return jiraId != null && ((link.getInwardIssue() != null && jiraId.equals(link.getInwardIssue().getId()))
				|| (link.getOutwardIssue() != null && jiraId.equals(link.getOutwardIssue().getId())));
	}

	/**
	 * Keeps one exclusion per session and view type. When one exists, its id is copied onto the
	 * incoming object, so save overwrites it instead of inserting a second.
	 */
	@Override
	public HashMap<String, Object> saveExcludedItems(StatsExclusion statsExclusion) {
		StatsExclusion existing = statsExclusionRepository.findBySessionIdAndViewType(statsExclusion.getSessionId(),
				statsExclusion.getViewType());
		if (existing != null) {
			statsExclusion.setId(existing.getId());
		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("statsExclusion", statsExclusionRepository.save(statsExclusion));
		response.put("success", true);
		return response;
	}

	@Override
	public HashMap<String, Object> fetchExcludedItems(HashMap<String, String> statsExclusionMap) {
		HashMap<String, Object> response = new HashMap<>();
		// The value under statsExclusion is null when no exclusion exists for that session and
		// view type.
		response.put("statsExclusion", statsExclusionRepository.findBySessionIdAndViewType(statsExclusionMap.get("sessionId"),
				statsExclusionMap.get("viewType")));
		return response;
	}

	/**
	 * Top-level boards of the sessions in the logged-in user's workspaces.
	 */
	@Override
	public List<SessionBoard> getAllAccessableBoardsWithMinimumData(String companyId) {
		// No module code is passed, so workspaces pass without a module check. An empty workspace
		// or session list short-circuits to an empty list before the board query.
		Set<WorkSpace> workSpaces = getUserWorkSpaces(UserContextUtil.getUserContext().getLoggedInUser(), null);
		if (workSpaces.isEmpty()) {
			return new ArrayList<>();
		}
		List<Session> sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
		if (sessions.isEmpty()) {
			return new ArrayList<>();
		}
		return sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
	}

	@Override
	public List<Team> getAllCompanyTeamWithLimitedData() {
		return teamRepository.findAll();
	}

	@Override
	public List<State> getAllCompanyStatesWithLimitedData() {
		return stateRepository.findAllByOrderBySequenceAsc();
	}

	@Override
	public List<SessionBoard> getSessionBoards(String sessionId) {
		return sessionBoardRepository.findBySessionIdOrderByCreatedOnAsc(sessionId);
	}

	@Override
	public void saveSession(Session session) {
		sessionRepository.save(session);
	}

	/**
	 * Page numbers are zero-based: page "2" skips 100 logs and returns the next 50. A page that
	 * fails PropertyValidator means page 0, and a non-numeric page throws NumberFormatException.
	 */
	@Override
	public List<ItemLog> getActivitiesByTeamAndSprint(String searchString, String boardId, String teamId, String sprintId, Boolean isWebhook,
			Boolean isFreshen, String page) {
		Query query = activitiesQuery(searchString, boardId, teamId, sprintId, isWebhook);
		int pageNumber = PropertyValidator.isValid(page) ? Integer.parseInt(page) : 0;
		query.with(new PageRequest(pageNumber, ACTIVITY_PAGE_SIZE));
		return mongoTemplate.find(query, ItemLog.class);
	}

	@Override
	public List<ItemLog> getAllActivitiesByTeamAndSprint(String searchString, String boardId, String teamId, String sprintId,
			Boolean isWebhook, Boolean isFreshen) {
		// Same filters and newest-first order as the paged variant, but without a page limit.
		return mongoTemplate.find(activitiesQuery(searchString, boardId, teamId, sprintId, isWebhook), ItemLog.class);
	}

	/**
	 * Logs of the board, newest first. teamId and sprintId match the team and container of the logged item; isWebhook TRUE keeps
	 * only webhook activities, FALSE drops them; searchString matches title or key.
	 */
	private Query activitiesQuery(String searchString, String boardId, String teamId, String sprintId, Boolean isWebhook) {
		// new ObjectId throws IllegalArgumentException when boardId is not a valid ObjectId hex
		// string.
		Query query = new Query(Criteria.where("sessionBoard.$id").is(new ObjectId(boardId)));
		if (PropertyValidator.isValid(teamId)) {
			query.addCriteria(Criteria.where("detail.team.id").is(teamId));
		}
		if (PropertyValidator.isValid(sprintId)) {
			query.addCriteria(Criteria.where("detail.container.id").is(sprintId));
		}
		// A null isWebhook adds no source filter, so both webhook and other activities are
		// returned.
		if (Boolean.TRUE.equals(isWebhook)) {
			query.addCriteria(Criteria.where("activitySource").is("WEBHOOK"));
		} else if (Boolean.FALSE.equals(isWebhook)) {
			query.addCriteria(Criteria.where("activitySource").ne("WEBHOOK"));
		}
		if (PropertyValidator.isValid(searchString)) {
			// Pattern.quote makes the search literal, so characters such as . or * match
			// themselves. For example, "a.b" matches only titles or keys containing a.b, ignoring
			// case.
			String regex = ".*" + Pattern.quote(searchString) + ".*";
			query.addCriteria(new Criteria().orOperator(Criteria.where("title").regex(regex, "i"), Criteria.where("key").regex(regex, "i")));
		}
		query.with(new Sort(Sort.Direction.DESC, "eventTime"));
		return query;
	}

	@Override
	public WorkFlow getDefaultWorkFlow() {
		return workFlowRepository.findByIsDefaultIsTrue();
	}

	/**
	 * Saves the title and teams of an existing board.
	 */
	@Override
	public SessionBoard editSessionBoard(SessionBoardVo sessionBoardVo) {
		// The board must exist and have a session, or NullPointerException follows. The title is
		// stored on the session, not the board, and the saved session is put back on the board
		// before the board itself is saved.
		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardVo.getId());
		Session session = sessionBoard.getSession();
		if (PropertyValidator.isValid(sessionBoardVo.getTitle())) {
			session.setTitle(sessionBoardVo.getTitle());
			sessionBoard.setSession(sessionRepository.save(session));
		}
		// A null team list leaves the board's teams as they are, while an empty list replaces them
		// with an empty list. Only the first ALM configuration is passed on.
		if (sessionBoardVo.getTeams() != null) {
			AlmConfigurations almConfigurations = PropertyValidator.isValid(sessionBoardVo.getAlmConfigurations())
					? sessionBoardVo.getAlmConfigurations().get(0) : null;
			sessionBoard.setTeams(saveTeamsWithSprints(sessionBoardVo.getTeams(), almConfigurations, null));
		}
		return sessionBoardRepository.save(sessionBoard);
	}

	/**
	 * Saves the teams, then addedTeams, and returns all of them.
	 */
	@Override
	public List<Team> saveTeamsWithSprints(List<Team> teams, AlmConfigurations almConfigurations, List<Team> addedTeams) {
		// Teams come back in input order, teams first and then addedTeams. A team present in both
		// lists is saved twice and appears twice.
		List<Team> saved = new ArrayList<>();
		if (PropertyValidator.isValid(teams)) {
			saved.addAll(teamRepository.save(teams));
		}
		if (PropertyValidator.isValid(addedTeams)) {
			saved.addAll(teamRepository.save(addedTeams));
		}
		return saved;
	}

	/**
	 * Creates the missing sync mappers of the board, one per team and sprint.
	 */
	@Override
	public void saveItemSyncMappers(SessionBoardVo sessionBoardVo, AlmConfigurations almConfigurations, SessionBoard sessionBoard) {
		// Checks every team and container pair. For example, 3 teams and 4 sprints mean 12
		// lookups, and only pairs without a mapper get a new one, so a second run adds nothing.
		// The lookup ignores the board, so a mapper for the same pair on another board counts as
		// existing.
		if (!PropertyValidator.isValid(sessionBoard.getTeams()) || !PropertyValidator.isValid(sessionBoard.getContainers())) {
			return;
		}
		List<ItemSyncMapper> mappers = new ArrayList<>();
		for (Team team : sessionBoard.getTeams()) {
			for (Container container : sessionBoard.getContainers()) {
				if (itemSyncMapperRepository.findByTeamAndContainer(team, container) == null) {
					ItemSyncMapper mapper = new ItemSyncMapper();
					mapper.setSessionBoard(sessionBoard);
					mapper.setTeam(team);
					mapper.setContainer(container);
					mappers.add(mapper);
				}
			}
		}
		itemSyncMapperRepository.save(mappers);
	}

	/**
	 * Deletes the Jira issue links between the item's issue and its parent's issue.
	 */
	@Override
	public void deleteItemLinkInJira(Item item, User user) {
		// Unlike removeLinkInJira, this fetches the issue fresh through ALMSyncService and deletes
		// links through it on behalf of the user, instead of using passed credentials.
		if (!PropertyValidator.isValid(item.getJiraId()) || item.getParent() == null) {
			return;
		}
		Item parent = itemRepository.findOne(item.getParent().getId());
		AlmAccount almAccount = getAlmAccount(item);
		if (parent == null || almAccount == null) {
			return;
		}
		JiraIssue jiraIssue = almSyncService.retrieveJiraIssueById(item.getJiraId(), almAccount);
		if (jiraIssue == null || jiraIssue.getFields() == null || !PropertyValidator.isValid(jiraIssue.getFields().getIssuelinks())) {
			return;
		}
		for (JiraIssueLink link : jiraIssue.getFields().getIssuelinks()) {
			if (linksTo(link, parent.getJiraId())) {
				almSyncService.deleteIssueLinkInJira(item.getJiraId(), link.getId(), user);
			}
		}
	}

	/** ALM account of the item's first board. */
	private AlmAccount getAlmAccount(Item item) {
		// Only the item's first board is used. If that board lacks a session or ALM
		// configurations, it is reloaded by id before resolving, and a board that still lacks them
		// yields null.
		if (!PropertyValidator.isValid(item.getSessionBoards())) {
			return null;
		}
		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		if (sessionBoard.getSession() == null || !PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			sessionBoard = sessionBoardRepository.findById(sessionBoard.getId());
		}
		return getAlmAccount(sessionBoard);
	}

	/**
	 * The first ALM configuration of the session is always the one used; later ones are never
	 * consulted here.
	 */
	private AlmAccount getAlmAccount(SessionBoard sessionBoard) {
		if (sessionBoard == null || sessionBoard.getSession() == null
				|| !PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			return null;
		}
		return sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
	}

	/**
	 * Moves the item's dependencies to its current team container.
	 */
	@Override
	public void updateTcInLinksOnChangeCell(Item item) {
		// Only the first team container counts. A link where the item is both source and target
		// gets both sides updated.
		if (!PropertyValidator.isValid(item.getTeamContainers())) {
			return;
		}
		String tcId = item.getTeamContainers().get(0).getId();
		List<ItemLink> links = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());
		for (ItemLink link : links) {
			if (item.getId().equals(link.getSourceUserStoryId())) {
				link.setSourceTeamContainerId(tcId);
			}
			if (item.getId().equals(link.getTargetUserStoryId())) {
				link.setTargetTeamContainerId(tcId);
			}
		}
		itemLinkRepository.save(links);
	}

	/**
	 * The board's shared sprint field, valued with the Jira sprint mapped to the team container.
	 */
	@Override
	public List<ItemJiraFieldMap> getSharedSprintValue(SessionBoard sessionBoard, TeamContainer teamContainer) {
		// Returns an empty list or a single entry, never more. The session must be non-null. The
		// shared field's key, name and type are copied, and its value is set to the mapped Jira
		// sprint id; a mapper without a sprint or sprint Jira id gives an empty list.
		List<ItemJiraFieldMap> result = new ArrayList<>();
		ItemJiraFieldMap sharedSprintField = sessionBoard.getSession().getJiraSharedSprintField();
		if (sharedSprintField == null || teamContainer.getTeam() == null || teamContainer.getContainer() == null) {
			return result;
		}
		ItemSyncMapper mapper = itemSyncMapperRepository.findByTeamAndContainer(teamContainer.getTeam(), teamContainer.getContainer());
		if (mapper != null && mapper.getSprint() != null && PropertyValidator.isValid(mapper.getSprint().getJiraId())) {
			ItemJiraFieldMap value = new ItemJiraFieldMap();
			value.setKey(sharedSprintField.getKey());
			value.setName(sharedSprintField.getName());
			value.setType(sharedSprintField.getType());
			value.setValue(mapper.getSprint().getJiraId());
			result.add(value);
		}
		return result;
	}

	/**
	 * When the item's status category changed, its dependencies take the status of that category from the dependency workflow.
	 */
	@Override
	public List<ItemLink> updateItemLinksStatusBasedOnItemStatus(Item item, Status oldStatus, SessionBoard sessionBoard, String companyId) {
		// Links stay unchanged when either status or the dependency workflow is missing, or when
		// the category did not change. For example, moving between two statuses of category X
		// leaves the links alone.
		List<ItemLink> updated = new ArrayList<>();
		Status newStatus = item.getStatus();
		WorkFlow dependencyWorkFlow = sessionBoard.getSession().getDependencyWorkFlow();
		if (newStatus == null || dependencyWorkFlow == null || oldStatus == null || newStatus.getCategory() == null
				|| newStatus.getCategory().equals(oldStatus.getCategory())) {
			return updated;
		}
		Status linkStatus = null;
		// The first workflow status with the new category is taken, so workflow order decides when
		// several statuses share it.
		for (Status status : dependencyWorkFlow.getStatuses()) {
			if (newStatus.getCategory().equals(status.getCategory())) {
				linkStatus = status;
				break;
			}
		}
		if (linkStatus == null) {
			return updated;
		}
		// Both the workflow status object and its title are written to every link where the item
		// is source or target, and all are saved together.
		for (ItemLink link : itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId())) {
			link.setWfStatus(linkStatus);
			link.setStatus(linkStatus.getTitle());
			updated.add(link);
		}
		return itemLinkRepository.save(updated);
	}

	/**
	 * Creates the item in Jira, or updates it in edit mode, and links a new item to its parent.
	 */
	@Override
	public void saveItemInJira(Item savedItem, Item item, SessionBoard sessionBoard, boolean editMode, Optional<String> optional,
			List<ItemJiraFieldMap> itemJiraFieldMap) {
		// Edit mode only updates an issue that is already linked. An item in edit mode without a
		// Jira id falls through and a new issue is created. The fields map carries the account
		// object and its id next to the issue values.
		AlmAccount almAccount = getAlmAccount(sessionBoard);
		if (almAccount == null) {
			return;
		}
		try {
			Map<String, Object> fields = new HashMap<>();
			fields.put("title", item.getTitle());
			fields.put("almAccount", almAccount);
			fields.put("AlmAccountId", almAccount.getId());
			if (editMode && PropertyValidator.isValid(savedItem.getJiraId())) {
				exportUtil.updateIssueInJira(savedItem.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
						fields, itemJiraFieldMap, false);
				return;
			}
			fields.put("project", savedItem.getJiraProjectKey());
			fields.put("issuetype", savedItem.getJiraIssueTypeId());
			String response = exportUtil.createJiraIssue(almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), fields,
					itemJiraFieldMap);
			// The create response is parsed from JSON. Only when it has an id are the id and key
			// stored on the saved item, and the item saved before any linking.
			JiraIssue created = new Gson().fromJson(response, JiraIssue.class);
			if (created != null && PropertyValidator.isValid(created.getId())) {
				savedItem.setJiraId(created.getId());
				savedItem.setJiraKey(created.getKey());
				itemRepository.save(savedItem);
				// A parent link is made only for a newly created issue, with the new issue on the
				// inward side and the parent on the outward side, using the item's link type Jira
				// id.
				if (savedItem.getParent() != null && savedItem.getLinkType() != null) {
					Item parent = itemRepository.findOne(savedItem.getParent().getId());
					if (parent != null && PropertyValidator.isValid(parent.getJiraId())) {
						exportUtil.createJiraIssueLink(created.getId(), parent.getJiraId(), savedItem.getLinkType().getJiraId(), almAccount.getUrl(),
								almAccount.getUsername(), almAccount.getPassword(), almAccount);
					}
				}
			}
		} catch (BradevanJiraException e) {
			// Only BradevanJiraException is logged and swallowed here; other exceptions reach the
			// caller.
			LOGGER.error("saveItemInJira failed for item {}: {}", savedItem.getId(), StringUtils.getTraceString(e));
		}
	}

	/**
	 * Writes the item's score to the session's WSJF Jira field.
	 */
	@Override
	public void editFeatureScoreInJira(Item item, SessionBoard sessionBoard, boolean isLockModeOn, User user) throws Exception {
		// The session must be non-null. The score goes under the field key stored on the session;
		// for example, key K and score 12 send {K: 12} plus the two account entries. It returns
		// silently when the account, Jira id or key is missing.
		AlmAccount almAccount = getAlmAccount(sessionBoard);
		String scoreField = sessionBoard.getSession().getwsjfAlmFieldKey();
		if (almAccount == null || !PropertyValidator.isValid(item.getJiraId()) || !PropertyValidator.isValid(scoreField)) {
			return;
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put(scoreField, item.getScore());
		fields.put("almAccount", almAccount);
		fields.put("AlmAccountId", almAccount.getId());
		exportUtil.updateIssueInJira(item.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), fields, null,
				true);
	}

	/**
	 * Links each Jira issue to the parent's issue in Jira. Returns the linked issues' ids with their keys; failures go to errors.
	 */
	@Override
	public Map<String, Object> addJiraItemAsChild(Collection<JiraIssue> jiraIssues, Item parentItem, JiraIssueLinkType linkType,
			TeamContainer teamContainer, List<BradevanJiraException> errors) {
		// linkType and its Jira id must be non-null, and errors must be a mutable list. Each issue
		// is tried on its own, so one failure is added to errors and the rest still run. Only
		// successes appear in the result, in input order.
		Map<String, Object> linked = new LinkedHashMap<>();
		AlmAccount almAccount = getAlmAccount(parentItem);
		if (almAccount == null || !PropertyValidator.isValid(jiraIssues)) {
			return linked;
		}
		for (JiraIssue jiraIssue : jiraIssues) {
			try {
				// Link type ids "+1", ids starting with customfield_, and ids containing parent
				// attach by setting a field on the child issue to the parent's key; "+1" uses the
				// account's epic link clause as the field. Any other id creates an ordinary issue
				// link with the child inward and the parent outward.
				if ("+1".equals(linkType.getJiraId()) || linkType.getJiraId().startsWith("customfield_")
						|| linkType.getJiraId().contains("parent")) {
					String field = "+1".equals(linkType.getJiraId()) ? almAccount.getJiraEpicLinkClause() : linkType.getJiraId();
					Map<String, Object> fields = new HashMap<>();
					fields.put(field, parentItem.getJiraKey());
					fields.put("almAccount", almAccount);
					fields.put("AlmAccountId", almAccount.getId());
					exportUtil.updateIssueInJira(jiraIssue.getId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
							fields, null, true);
				} else {
					exportUtil.createJiraIssueLink(jiraIssue.getId(), parentItem.getJiraId(), linkType.getJiraId(), almAccount.getUrl(),
							almAccount.getUsername(), almAccount.getPassword(), almAccount);
				}
				linked.put(jiraIssue.getId(), jiraIssue.getKey());
			} catch (BradevanJiraException e) {
				errors.add(e);
			}
		}
		return linked;
	}

	/**
	 * Puts the moved issues into the Jira sprint mapped to the team container, or into the backlog when it has none.
	 */
	@Override
	public void updateOnDragDrop(Item item, List<Item> items, String sessionBoardId, User user, TeamContainer teamContainer, Boolean isSort,
			String oldParentId, ItemJiraFieldMap sprintField) {
		// The single item comes first, then the list; nulls in either place are skipped. Items
		// without Jira ids are dropped, and if none remain nothing is sent.
		List<Item> moved = new ArrayList<>();
		if (item != null) {
			moved.add(item);
		}
		if (items != null) {
			moved.addAll(items);
		}
		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		AlmAccount almAccount = getAlmAccount(sessionBoard);
		List<String> issueIds = jiraIds(moved);
		if (almAccount == null || issueIds.isEmpty()) {
			return;
		}
		// Sprint precedence: an explicit sprintField value first, then the sprint of the team
		// container's sync mapper, and otherwise the backlog.
		String sprintId = sprintField != null && PropertyValidator.isValid(sprintField.getValue()) ? sprintField.getValue() : null;
		if (sprintId == null && teamContainer != null && teamContainer.getTeam() != null && teamContainer.getContainer() != null) {
			ItemSyncMapper mapper = itemSyncMapperRepository.findByTeamAndContainer(teamContainer.getTeam(), teamContainer.getContainer());
			if (mapper != null && mapper.getSprint() != null) {
				sprintId = mapper.getSprint().getJiraId();
			}
		}
		if (PropertyValidator.isValid(sprintId)) {
			exportUtil.moveIssuesToJiraSprint(sprintId, issueIds, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
					almAccount);
		} else {
			exportUtil.moveIssuesToBacklog(issueIds, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
		}
	}

	/**
	 * A null list and null entries are tolerated, and ids keep input order.
	 */
	private List<String> jiraIds(List<Item> items) {
		List<String> ids = new ArrayList<>();
		if (items != null) {
			for (Item each : items) {
				if (each != null && PropertyValidator.isValid(each.getJiraId())) {
					ids.add(each.getJiraId());
				}
			}
		}
		return ids;
	}

	/**
	 * Puts the children of the items in the team container into that team container.
	 */
	@Override
	public List<Item> updateChildrenInTcs(SessionBoard sessionBoard, TeamContainer teamContainer) {
		// Goes two levels only. Parents are items whose teamContainers include this one, and each
		// direct child has its team containers replaced by this one alone; grandchildren are
		// untouched. teamContainer's id must be a valid ObjectId string.
		List<Item> children = new ArrayList<>();
		Query parents = new Query(Criteria.where("teamContainers.$id").is(new ObjectId(teamContainer.getId())));
		for (Item parent : mongoTemplate.find(parents, Item.class)) {
			Query query = new Query(Criteria.where("parent.$id").is(new ObjectId(parent.getId())));
			for (Item child : mongoTemplate.find(query, Item.class)) {
				List<TeamContainer> tcs = new ArrayList<>();
				tcs.add(teamContainer);
				child.setTeamContainers(tcs);
				children.add(child);
			}
		}
		return itemRepository.save(children);
	}

	@Override
	public void moveItemsToBacklogInJira(List<Item> items, TeamContainer teamContainer, User user) {
		// A non-empty id list guarantees that items.get(0) exists. The account comes from that
		// first item even when it has no Jira id, and all issues are moved with that one account.
		List<String> issueIds = jiraIds(items);
		if (issueIds.isEmpty()) {
			return;
		}
		AlmAccount almAccount = getAlmAccount(items.get(0));
		if (almAccount != null) {
			exportUtil.moveIssuesToBacklog(issueIds, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
		}
	}

	@Override
	public HashMap<String, Object> getUserWorkSpaces(HashMap<String, Object> requestBody) {
		HashMap<String, Object> response = new HashMap<>();
		// Filters to workspaces carrying the ART_BOARDS module code, whatever the request body
		// holds.
		response.put("workSpaces", getUserWorkSpaces(UserContextUtil.getUserContext().getLoggedInUser(), EnumRTModules.ART_BOARDS.getCode()));
		return response;
	}

	/**
	 * Workspaces the user may open: every non-module workspace for admins, else those granted to the user or the user's groups.
	 * With a module code, typed workspaces must carry that module.
	 */
	public Set<WorkSpace> getUserWorkSpaces(User user, String moduleCode) {
		List<WorkSpace> candidates;
		// The admin or super-admin flag short-circuits to all non-module workspaces without
		// reading any access roles.
		if (Boolean.TRUE.equals(user.getIsAdmin()) || Boolean.TRUE.equals(user.getIsSuperAdmin())) {
			candidates = workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull();
		} else {
			List<Object> groupIds = new ArrayList<>();
			if (user.getGroups() != null) {
				for (String groupId : user.getGroups()) {
					// Group ids that parse as an ObjectId are matched as ObjectId and others as
					// plain strings, so references stored either way are found.
					groupIds.add(ObjectId.isValid(groupId) ? new ObjectId(groupId) : groupId);
				}
			}
			// user.getId() must be a valid ObjectId string. A role matches when it names the user
			// directly or any of the user's groups.
			Criteria criteria = new Criteria().orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
					Criteria.where("group.$id").in(groupIds));
			List<String> workSpaceIds = new ArrayList<>();
			// Reads raw documents and takes only the id of each workSpace DBRef. Roles without a
			// workspace reference, such as those for custom views or solution areas only, are
			// skipped.
			for (DBObject accessRole : mongoTemplate.getCollection("workSpaceAccessRole").find(new Query(criteria).getQueryObject()).toArray()) {
				DBRef workSpaceRef = (DBRef) accessRole.get("workSpace");
				if (workSpaceRef != null && workSpaceRef.getId() != null) {
					workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
				}
			}
			// An empty id list skips the repository query entirely.
			candidates = workSpaceIds.isEmpty() ? new ArrayList<>() : workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds);
		}
		Set<WorkSpace> workSpaces = new HashSet<>();
		for (WorkSpace workSpace : candidates) {
			// A workspace is kept without a module check when no module code is asked for, it has
			// no type, or its modules list fails PropertyValidator. Otherwise it needs a module
			// whose id equals the code ignoring case; for example, code "AB" matches module id
			// "ab".
			if (moduleCode == null || workSpace.getType() == null || !PropertyValidator.isValid(workSpace.getModules())) {
				workSpaces.add(workSpace);
				continue;
			}
			for (HashMap module : workSpace.getModules()) {
				if (moduleCode.equalsIgnoreCase((String) module.get("id"))) {
					workSpaces.add(workSpace);
					break;
				}
			}
		}
		return workSpaces;
	}

	/**
	 * Boards in the first three states of the sessions in the user's workspaces.
	 */
	@Override
	public HashMap<String, Object> getBoards(HashMap<String, Object> requestBody) {
		HashMap<String, Object> response = new HashMap<>();
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		Set<WorkSpace> workSpaces = getUserWorkSpaces(user, EnumRTModules.ART_BOARDS.getCode());
		List<SessionBoard> boards = new ArrayList<>();
		if (!workSpaces.isEmpty()) {
			List<Session> sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
			if (!sessions.isEmpty()) {
				// Boards must be in a state whose sequence is 0, 1 or 2.
				List<Integer> sequences = new ArrayList<>();
				sequences.add(0);
				sequences.add(1);
				sequences.add(2);
				Map<String, UserBoardPreferences> preferences = new HashMap<>();
				// Preferences are keyed by session id, so a later preference for the same session
				// replaces an earlier one in the map.
				for (UserBoardPreferences preference : userBoardPreferenceRepository.findByUserId(user.getId())) {
					preferences.put(preference.getSessionId(), preference);
				}
				boards = getSessionBoardsBySessions(sessions, stateRepository.findBySequenceIn(sequences), getSessionIdsMapForTfsBoards(sessions),
						user.getId(), preferences, null);
			}
		}
		response.put("boards", boards);
		return response;
	}

	/**
	 * The collaboration types linked to the original board's session are linked to the new session too.
	 */
	@Override
	public void copyCollaborationTypesFromOriginalBoard(String originalSessionBoardId, String newSessionBoardId, String newSessionId)
			throws Exception {
		// Does nothing when the original board or its session is missing.
		SessionBoard original = sessionBoardRepository.findById(originalSessionBoardId);
		if (original == null || original.getSession() == null) {
			return;
		}
		Session newSession = sessionRepository.findOne(newSessionId);
		// Matches types whose sessions contain the original session's id, then appends the new
		// session. Each match needs a non-null sessions list. A type that already holds the new
		// session gets it a second time, and an unknown newSessionId appends null.
		List<CollaborationType> types = mongoTemplate.find(new Query(Criteria.where("sessions").in(original.getSession().getId())),
				CollaborationType.class);
		for (CollaborationType type : types) {
			type.getSessions().add(newSession);
		}
		collaborationTypeRepository.save(types);
	}

	/**
	 * Updates the feature's summary and Jira fields. Returns the sent values by field.
	 */
	@Override
	public HashMap<String, String> editFeatureInJira(Item item, Item updatedItem, SessionBoard sessionBoard,
			List<ItemJiraFieldMap> itemJiraFieldMap, boolean isTeamChanged, User user) {
		// The result mirrors what was sent: the summary plus each mapped field's key and value,
		// with later duplicate keys overwriting earlier ones. Exceptions from ExportUtil pass to
		// the caller, and an empty map means nothing was sent.
		HashMap<String, String> sent = new HashMap<>();
		AlmAccount almAccount = getAlmAccount(sessionBoard);
		if (almAccount == null || !PropertyValidator.isValid(item.getJiraId())) {
			return sent;
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put("summary", updatedItem.getTitle());
		fields.put("almAccount", almAccount);
		fields.put("AlmAccountId", almAccount.getId());
		exportUtil.updateIssueInJira(item.getJiraId(), almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), fields,
				itemJiraFieldMap, false);
		sent.put("summary", updatedItem.getTitle());
		if (itemJiraFieldMap != null) {
			for (ItemJiraFieldMap field : itemJiraFieldMap) {
				sent.put(field.getKey(), field.getValue());
			}
		}
		return sent;
	}

	/**
	 * Stores the sprints of the Jira board for the board, those not stored yet.
	 */
	@Override
	public List<Sprint> convertJiraSprints(String jiraBoardId, String almAccountId, String sessionBoardId) {
		// Works as an upsert by Jira id, non-version flag, account and board. Existing sprints
		// keep their id and get title and state refreshed, and new ones are created. Sprints that
		// no longer come back from Jira stay stored as they were. An unknown account id throws
		// NullPointerException.
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		List<Sprint> sprints = new ArrayList<>();
		for (JiraSprint jiraSprint : importUtil.retrieveJiraBoardAllSprints(jiraBoardId, almAccount.getUrl(), almAccount.getUsername(),
				almAccount.getPassword(), almAccount)) {
			Sprint sprint = sprintRepository.findSprintByJiraIdAndIsVersionAndAlmAccountIdAndSessionBoardId(jiraSprint.getId(), false,
					almAccountId, sessionBoardId);
			if (sprint == null) {
				sprint = new Sprint();
				sprint.setJiraId(jiraSprint.getId());
				sprint.setIsVersion(false);
				sprint.setAlmAccountId(almAccountId);
				sprint.setSessionBoardId(sessionBoardId);
			}
			sprint.setTitle(jiraSprint.getName());
			sprint.setState(jiraSprint.getState());
			sprints.add(sprint);
		}
		return sprintRepository.save(sprints);
	}

	/**
	 * Creates a Jira sprint for the container on the mapping's Jira board and stores it. startTime and endTime, when given, are the
	 * sprint's dates in Jira's format; else the container's dates are written in timeZoneId.
	 */
	@Override
	public Sprint createSprintInJira(ItemSyncMapper itemSyncMapper, AlmAccount almAccount, BacklogMapping backlogMapping, Container container,
			String sessionBoardId, String timeZoneId, String startTime, String endTime) {
		// TimeZone.getTimeZone falls back to GMT for an unrecognised id.
		SimpleDateFormat format = new SimpleDateFormat(JIRA_DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		JiraSprint toCreate = new JiraSprint();
		toCreate.setName(container.getTitle());
		toCreate.setOriginBoardId(backlogMapping.getBoardId());
		// A given startTime or endTime wins over the container's dates, and a null container date
		// gives a null sprint date.
		toCreate.setStartDate(startTime != null ? startTime : formatDate(format, container.getStartDate()));
		toCreate.setEndDate(endTime != null ? endTime : formatDate(format, container.getEndDate()));
		JiraSprint created = exportUtil.createJiraSprint(toCreate, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
				almAccount);
		// A null create response returns null without storing anything.
		if (created == null) {
			return null;
		}
		Sprint sprint = new Sprint();
		sprint.setJiraId(created.getId());
		sprint.setTitle(created.getName());
		sprint.setState(created.getState());
		sprint.setIsVersion(false);
		sprint.setAlmAccountId(almAccount.getId());
		sprint.setSessionBoardId(sessionBoardId);
		return sprintRepository.save(sprint);
	}

	private String formatDate(SimpleDateFormat format, Date date) {
		return date != null ? format.format(date) : null;
	}

	/**
	 * Saves the user's preference for the board, replacing an earlier one.
	 */
	@Override
	public UserBoardPreferences savePreferrence(UserBoardPreferences userBoardPreferences) throws Exception {
		// Works as an upsert by user and session, like saveExcludedItems: the existing id is
		// copied so save replaces the earlier preference.
		UserBoardPreferences existing = userBoardPreferenceRepository.findByUserIdAndSessionId(userBoardPreferences.getUserId(),
				userBoardPreferences.getSessionId());
		if (existing != null) {
			userBoardPreferences.setId(existing.getId());
		}
		return userBoardPreferenceRepository.save(userBoardPreferences);
	}

	/**
	 * Saves the WSJF settings given in the request on the session "sessionId".
	 */
	@Override
	public HashMap<String, Object> saveCustomWsjfSettings(HashMap<String, Object> requestBody) throws Exception {
		// An unknown sessionId throws NullPointerException on the first setter.
		Session session = sessionRepository.findOne((String) requestBody.get("sessionId"));
		// Only keys present in the request are applied, so absent keys keep their stored values,
		// while a present key with a null value stores null. Values must already be Boolean or
		// String, or ClassCastException follows.
		if (requestBody.containsKey("wsjfEnabled")) {
			session.setWsjfEnabled((Boolean) requestBody.get("wsjfEnabled"));
		}
		if (requestBody.containsKey("wsjfAlmEnabled")) {
			session.setwsjfAlmEnabled((Boolean) requestBody.get("wsjfAlmEnabled"));
		}
		if (requestBody.containsKey("wsjfKendisEnabled")) {
			session.setWsjfKendisEnabled((Boolean) requestBody.get("wsjfKendisEnabled"));
		}
		if (requestBody.containsKey("wsjfAlmFieldKey")) {
			session.setwsjfAlmFieldKey((String) requestBody.get("wsjfAlmFieldKey"));
		}
		if (requestBody.containsKey("setWsjfAlmFieldForAllProjects")) {
			session.setSetWsjfAlmFieldForAllProjects((Boolean) requestBody.get("setWsjfAlmFieldForAllProjects"));
		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("session", sessionRepository.save(session));
		response.put("success", true);
		return response;
	}

	/**
	 * Sends the risk's Jira fields (metaMap "jiraJson", an item in JSON) to the risk's Jira issue through the configuration's account.
	 */
	@Override
	public void saveRiskInJira(Risk risk, Map<String, Object> metaMap, ConfigAndMapping config, User user) {
		// A null jiraJson parses to null and the method returns. risk.getJiraAttributes() must be
		// non-null. The risk title and the parsed item's Jira field map are sent.
		Item jiraItem = new Gson().fromJson((String) metaMap.get("jiraJson"), Item.class);
		AlmAccount almAccount = config.getAlmAccount();
		if (jiraItem == null || almAccount == null) {
			return;
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put("title", risk.getRiskTitle());
		fields.put("almAccount", almAccount);
		fields.put("AlmAccountId", almAccount.getId());
		try {
			exportUtil.updateIssueInJira(risk.getJiraAttributes().getJiraId(), almAccount.getUrl(), almAccount.getUsername(),
					almAccount.getPassword(), fields, jiraItem.getJiraFieldMap(), false);
		} catch (BradevanJiraException e) {
			LOGGER.error("saveRiskInJira failed for risk {}: {}", risk.getId(), StringUtils.getTraceString(e));
		}
	}

	/**
	 * The Jira fields the board's session shows on its items.
	 */
	@Override
	public Collection<ItemJiraFieldMap> getItemJiraFieldMap(SessionBoard sessionBoard) throws Exception {
		// Feature fields come first, then user-story fields, and putIfAbsent keeps the first entry
		// per key. For example, feature {k1, k2} and story {k2, k3} give k1, the feature's k2, and
		// k3.
		Map<String, ItemJiraFieldMap> byKey = new LinkedHashMap<>();
		Session session = sessionBoard.getSession();
		for (List<ItemJiraFieldMap> fields : java.util.Arrays.asList(session.getAdditionalFieldsValuesFeature(),
				session.getAdditionalFieldsValuesUserStory())) {
			if (fields != null) {
				for (ItemJiraFieldMap field : fields) {
					byKey.putIfAbsent(field.getKey(), field);
				}
			}
		}
		return byKey.values();
	}

	@Override
	public Map<String, Boolean> getSessionIdsMapForTfsBoards(List<Session> sessions) {
		Map<String, Boolean> tfsBySessionId = new HashMap<>();
		for (Session session : sessions) {
			// True whenever getTfsAlmConfigurations is non-null, even if it is empty.
			tfsBySessionId.put(session.getId(), session.getTfsAlmConfigurations() != null);
		}
		return tfsBySessionId;
	}

	/**
	 * Top-level boards of the sessions, in the given states when states is given, starred with the sequence of the user's
	 * preference for their session.
	 */
	@Override
	public List<SessionBoard> getSessionBoardsBySessions(List<Session> sessions, List<State> states, Map<String, Boolean> sessionIdByIsTfs,
			String userId, Map<String, UserBoardPreferences> boardPreferenceMap, Map<String, Integer> sessionIdWithItemsCount) {
		// A null states list disables state filtering, while an empty list filters out every
		// board.
		Set<String> stateIds = new HashSet<>();
		if (states != null) {
			for (State state : states) {
				stateIds.add(state.getId());
			}
		}
		List<SessionBoard> boards = new ArrayList<>();
		for (SessionBoard board : sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions)) {
			// Boards without a state are dropped whenever filtering by state.
			if (states != null && (board.getState() == null || !stateIds.contains(board.getState().getId()))) {
				continue;
			}
			// A board is starred when its session has a preference, and it takes the preference's
			// sequence; other boards keep their own sequence.
			UserBoardPreferences preference = boardPreferenceMap != null ? boardPreferenceMap.get(board.getSession().getId()) : null;
			if (preference != null) {
				board.setStarred(Boolean.TRUE);
				board.setSequence(preference.getSequence());
			}
			boards.add(board);
		}
		return boards;
	}

	/**
	 * Moves the Jira issue to the status by the transition that leads to it, and returns the issue as Jira then holds it.
	 */
	@Override
	public JiraIssue updateJiraStatus(String jiraId, Status status, AlmAccount almAccount) throws Exception {
		// Takes the first transition whose target matches the status's Jira status id. When none
		// matches, no transition runs and the issue is still fetched and returned unchanged. A
		// null status throws NullPointerException only when transitions exist.
		for (JiraTransition transition : almSyncService.retrieveTransitionsByIssueId(jiraId, almAccount)) {
			if (transition.getTo() != null && status.getJiraStatusId() != null && status.getJiraStatusId().equals(transition.getTo().getId())) {
				exportUtil.doTransitionInJira(transition.getId(), jiraId, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
						almAccount, false);
				break;
			}
		}
		return almSyncService.retrieveJiraIssueById(jiraId, almAccount);
	}

	/**
	 * Writes the Jira key and id the backlog item got into the item states its activity logs recorded.
	 */
	public void updateJiraKeyInLogs(String backlogItemId, String jiraKey, String jiraId) {
		// Updates every BacklogItemLog of the item that has a changeTo document, setting almKey
		// and almItemId inside it in one multi-update. Logs without changeTo are left as they are.
		mongoTemplate.updateMulti(new Query(Criteria.where("itemId").is(backlogItemId).and("changeTo").exists(true)),
				new Update().set("changeTo.almKey", jiraKey).set("changeTo.almItemId", jiraId), BacklogItemLog.class);
	}
}
