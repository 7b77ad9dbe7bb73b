package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ALMSyncServiceImpl almSyncServiceImpl;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	/**
	 * Syncs a release train's backlog from Jira across its hierarchy levels. On the webhook path
	 * the account is used as passed, with no metadata setup, map reset, partial-sync flags or
	 * board tagging, and no filter JQL is pushed.
	 */
	public Collection<BacklogItem> onJiraSync(boolean viaWebhook, ResyncParamsVO resyncParams,
			Map<String, Object> responseMap) throws Exception {
		AlmAccount almAccount = null;
		String almId = "";
		Collection<BacklogItem> miniSet1 = new ArrayList<BacklogItem>();
		boolean alreadyFetched = false;
		try {
			StringBuilder upLevelParenIds = new StringBuilder();
			StringBuilder reverseParenIds = new StringBuilder();
			resyncParams.isAlmBacklog = true;
			if (resyncParams.filter != null && resyncParams.filter.getFilterFetchedBy() != null) {
				// Replaces the filter's fetcher with the stored user record of the same id.
				resyncParams.filter.setFilterFetchedBy(userRepository.findById(resyncParams.filter.getFilterFetchedBy().getId()));
			}
			if (viaWebhook) {
				alreadyFetched = true;
				almAccount = resyncParams.almConfigurations.getAlmAccount();
			} else {
				almAccount = almAccountRepository.findById(resyncParams.almConfigurations.getAlmAccount().getId());
				almSyncServiceImpl.setupMetaForResync(resyncParams, almAccount);
				StringBuilder logs = new StringBuilder();
				setLevelMeta(new ArrayList<String>() {
					{
						add(resyncParams.releaseTrainId);
					}
				}, resyncParams, logs);
				LOGGER.debug(logs.toString());
				resyncParams.backlog = new HashMap<>();
				resyncParams.projects = new HashMap<>();
				resyncParams.parentKeys = new HashSet<>();
				resyncParams.backlogSatuses = new HashMap<>();
				resyncParams.backlogAlmIds = new HashMap<>();
			}
			resyncParams.jiraIssuesParent = null;
			resyncParams.jiraIssuesChild = null;
			resyncParams.backlogOldParent = new HashMap<>();
			resyncParams.backlogParentId = new HashMap<>();
			// Per-train parent maps are reset on every call, keyed by releaseTrainId.
			resyncParams.backlogParentId.put(resyncParams.releaseTrainId, new HashMap<>());
			resyncParams.backlogOldParent.put(resyncParams.releaseTrainId, new HashMap<>());

			almId = almAccount.getId();
			// levelMeta keys are releaseTrainId concatenated with "levels" for the ordered level
			// list, or with a level number for that level's mapping.
			List<Integer> levels = (List<Integer>) resyncParams.levelMeta.get(resyncParams.releaseTrainId + "levels");
			if (levels == null)
				throw new Exception("Invalid Hierarchy");
			Integer start = levels.get(0);
			Integer end = levels.get(levels.size() - 1);
			Map<String, Status> statusMap = new HashMap<>();
			// backlogLevel is a level value matched against the entries of levels, not a position.
			// init becomes the position of the first match. Levels before it are skipped in the
			// top-down loop and handled by the upward walk below.
			int currentLevelIndex = 0;
			if (PropertyValidator.isValid(resyncParams.backlogLevel)) {
				currentLevelIndex = resyncParams.backlogLevel;
			}
			Integer init = null;
			if (!viaWebhook)
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "1", "items");

			LinkedList<StringBuilder> jqls = new LinkedList<>();
			AlmHierarchyLevelMapping upLevel = null;
			AlmHierarchyLevelMapping downLevel = null;
			for (int i = 0; i < levels.size(); i++) {
				if (init == null) {
					if (currentLevelIndex == levels.get(i))
						init = i;
					else
						continue;
				}
				if (init != null) {
					resyncParams.parentLevel = levels.get(i);
					resyncParams.childLevel = null;
					AlmHierarchyLevelMapping nextLevel = null;
					downLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + resyncParams.parentLevel);
					boolean reversIds = false;
					// upLevel is taken from the preceding level only once, on the first processed
					// level when it is not the top. reversIds marks that pass so the parent IDs it
					// collects seed the upward walk.
					if (upLevel == null && i > 0) {
						upLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
						reversIds = true;
					}
					if ((i + 1) < levels.size()) {
						AlmHierarchyLevelMapping lvl = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i + 1));
						if (lvl != null && lvl.getJiraIssueTypesJQL() != null)
							nextLevel = lvl;
					}
					resyncParams.parentLevelJQL = downLevel.getJiraIssueTypesJQL();
					if (!alreadyFetched) {
						// JQL is built only on the first processed level, since alreadyFetched
						// becomes true after it. A custom filter gives "<level JQL> AND <filter
						// JQL>". A saved filter gives "filter = <id> AND <level JQL>", e.g.
						// "filter = 10001 AND issuetype = Epic". Without a filter id or level JQL
						// the raw filter JQL is used, and an empty one is not pushed.
						StringBuilder fql = new StringBuilder(resyncParams.filter.getJql());
						if (PropertyValidator.isValid(resyncParams.filter.getId()) && PropertyValidator.isValid(resyncParams.parentLevelJQL)) {
							if (Boolean.TRUE.equals(resyncParams.filter.getCustom())) {
								fql = new StringBuilder().append(resyncParams.parentLevelJQL).append(" AND ").append(resyncParams.filter.getJql());
							} else
								fql = new StringBuilder().append("filter = ").append(resyncParams.filter.getId()).append(" AND ").append(resyncParams.parentLevelJQL);
						}
						if (fql.length() > 0)
							jqls.push(fql);
					}
					// The three passes call fetchParentChildData with 1 for each level top-down, 0
					// once after the loop with the level fields cleared, and -1 while walking
					// upward.
					jiraSyncServiceImpl.fetchParentChildData(1, nextLevel, jqls, resyncParams, almAccount, downLevel, upLevel, upLevel == null ? null : upLevelParenIds,
							responseMap);
					upLevel = downLevel;
					if (reversIds)
						reverseParenIds.append(upLevelParenIds);
					alreadyFetched = true;
				}
			}
			resyncParams.parentLevel = null;
			resyncParams.parentLevelJQL = null;
			resyncParams.childLevelJQL = null;
			jiraSyncServiceImpl.fetchParentChildData(0, null, jqls, resyncParams, almAccount, null, upLevel, null, responseMap);

			// Upward walk from the level above the starting one to the top. Each step queries "ID
			// in (...)" with the IDs gathered one level below, then replaces reverseParenIds with
			// the IDs the call writes into pids, so every step climbs one level. When no IDs were
			// gathered, the steps do nothing. Errors here are logged and swallowed so status, link
			// and board saving still run.
			try {
				jqls = new LinkedList<>();
				for (int i = init - 1; i > -1; i--) {
					resyncParams.parentLevel = levels.get(i);
					resyncParams.childLevel = null;
					AlmHierarchyLevelMapping up = null;

					if ((i - 1) > -1) {
						up = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
					}
					if (PropertyValidator.isValid(reverseParenIds) && reverseParenIds.length() > 0) {
						resyncParams.byPassChildSave = true;
						resyncParams.parentKeys = new HashSet<>();
						StringBuilder pids = new StringBuilder();
						jqls = new LinkedList<>();
						jqls.push(new StringBuilder().append("ID in (").append(reverseParenIds.toString()).append(")"));
						jiraSyncServiceImpl.fetchParentChildData(-1, null, jqls, resyncParams, almAccount, null, up, pids, responseMap);
						reverseParenIds = pids;
					}
				}
			} catch (Exception e) {
				LOGGER.error("problem in down to up in Hierarchy............ " + StringUtils.getTraceString(e));
			}

			// Partial-sync progress is recorded as stages "1" to "4", then cleared with null. A
			// failure records "error" with the exception as JSON. This happens only outside the
			// webhook path.
			if (!viaWebhook) {
				if (PropertyValidator.isValid(resyncParams.projects)) {
					statusMap = jiraSyncServiceImpl.syncJiraStatuses(resyncParams, false);
					if (!statusMap.isEmpty()) {
						customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "2", "items' status");
						customRepositoryImpl.savePartialSatusInBacklog(null, resyncParams, statusMap, BacklogItem.class);
					}
				}
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "3", "links in hierarchy");
			}

			// Parent-child links are saved and stale ones removed on both paths.
			customRepositoryImpl.savePartialParentChildInBacklog(resyncParams, almAccount.getTenant());
			customRepositoryImpl.removePartialParentChildInBacklog(resyncParams);

			if (!viaWebhook) {
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "4", "board tags");
				addBoardsInMap(almAccount.getTenant(), resyncParams.backlogAlmIds.keySet(), resyncParams);
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, null, null);
				if ("ORG_JIRA_SYNC".equals(resyncParams.event)) {
					Set<String> keys = resyncParams.backlogAlmIds.keySet();
					Set<ObjectId> kendisIds = new HashSet<>();
					for (String key : keys) {
						String value = resyncParams.backlogAlmIds.get(key);
						// A key is kept only when the map links both ways (key to value and value
						// back to key) and the key is a valid ObjectId. For example,
						// {"A":"B","B":"A"} passes the two-way test for both keys, but a key
						// survives only if it is also an ObjectId.
						if (value != null && key.equals(resyncParams.backlogAlmIds.get(value)) && ObjectId.isValid(key)) {
							kendisIds.add(new ObjectId(key));
						}
					}
					if (resyncParams.filter != null && resyncParams.filter.getId() != null)
						customRepositoryImpl.unlinkBacklogItemFromCollection(kendisIds, resyncParams.filter.getId(), resyncParams.releaseTrainId, almAccount.getId(),
								almAccount.getTenant());
				}
			}
		} catch (Exception e) {
			// The failure is recorded and then rethrown to the caller.
			if (!viaWebhook)
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "error", new Gson().toJson(e));
			throw e;
		}
		return miniSet1;
	}

	/**
	 * Runs on a new thread, so the caller does not wait and exceptions do not reach it. Only the
	 * first session board is used. A Jira id takes precedence over a TFS id, and an item with
	 * neither is skipped.
	 */
	@Override
	public void syncWithBoards(String tenant, Item item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SessionBoard board = item.getSessionBoards().get(0);
				if (board.getSession() != null) {
					Set<String> ids = new HashSet<>();

					ResyncParamsVO param = new ResyncParamsVO();
					if (param.releaseTrainId == null) {
						param.releaseTrainId = board.getSession().getWorkSpace().getId();
					}
					if (item.getJiraId() != null) {
						ids.add(item.getJiraId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
					} else if (item.getTfsId() != null) {
						ids.add(item.getTfsId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());
					} else
						return;

					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	/**
	 * The account comes from the first ALM configuration, else from the TFS configuration. With
	 * neither, the account stays unset.
	 */
	@Override
	public void syncWithBoards(String tenant, SessionBoard board, Set<String> ids) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResyncParamsVO param = new ResyncParamsVO();
				if (board.getSession() != null) {
					if (param.releaseTrainId == null) {
						param.releaseTrainId = board.getSession().getWorkSpace().getId();
					}
					if (param.almConfigurations == null) {
						param.almConfigurations = new AlmConfigurations();
						if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
							param.almConfigurations.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
						} else if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
							param.almConfigurations.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());
						}
					}
					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	@Override
	public void syncWithBoards(String tenant, AlmAccount alm, Collection<String> ids) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResyncParamsVO param = new ResyncParamsVO();
				param.almConfigurations = new AlmConfigurations();
				param.almConfigurations.setAlmAccount(alm);
				addBoardsInMap(tenant, ids, param);
			}
		}).start();
	}

	@Override
	public List<JiraProjectIssueTypes> fetchLinkedJiraProjects(AlmAccount almAccount) {
		List<JiraProjectIssueTypes> jiraProjects = jiraProjectIssueTypesRepository.findByAlmAccountIdAndFromBacklogIsTrue(almAccount.getId());
		return jiraProjects;
	}

	@Override
	public Map<String, Object> saveJiraProject(String payload) {
		Map<String, Object> result = new HashMap<>();
		try {
			if (PropertyValidator.isValid(payload)) {

				Gson g = new Gson();

				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();

				HashMap<String, Object> requestBody = g.fromJson(payload, T);

				String projectKey = (String) requestBody.get("projectKey");

				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));

				almSyncService.retrieveJiraProjectFields(almAccount, projectKey, true, true);

				List<String> projectKeys = new ArrayList<>();
				projectKeys.add(projectKey);

				// The cast holds because result is created as a HashMap above.
				fetchJiraIssueTypes(almAccount.getId(), projectKeys, (HashMap<String, Object>) result);

			}
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public Map<String, Object> removeJiraProject(String payload) {

		Map<String, Object> result = new HashMap<>();

		try {
			if (PropertyValidator.isValid(payload)) {

				Gson g = new Gson();

				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();

				HashMap<String, Object> requestBody = g.fromJson(payload, T);

				String projectKey = (String) requestBody.get("projectKey");

				String almAccountId = (String) requestBody.get("almAccountId");

				String projectId = (String) requestBody.get("projectId");

				Query query = new Query();

				Criteria criteria = new Criteria();

				criteria.and("almFields.project.id").is(projectId);

				query.addCriteria(criteria);

				int itemCount = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();

				if (itemCount == 0) {

					jiraProjectIssueTypesRepository.deleteByAlmAccountIdAndJiraProjectIdAndFromBacklogIsTrue(almAccountId, projectId);

					result.put("success", true);
				} else {
					result.put("success", false);
					result.put("errorMsg", "item exist for the project");
				}

			}
		} catch (Exception e) {
			result.put("success", false);
			result.put("errorMsg", e.getMessage());
		}

		return result;
	}

	/**
	 * Issue types stored by reference are loaded through MongoSyncUtils before the list is put in
	 * the response. Empty projectKeys leave the response untouched.
	 */
	public void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		if (PropertyValidator.isValid(projectKeys)) {

			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);

			for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
				if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
					jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
				}

			}

			responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);

		}

	}

	@Override
	public Map<String, Object> saveJiraFilter(ResyncParamsVO resyncParams) {
		Map<String, Object> result = new HashMap<>();

		try {
			if (PropertyValidator.isValid(resyncParams)) {

				JiraFilter filter = resyncParams.filter;

				filter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());

				if (filter.getCreatedOn() == null) {
					filter.setCreatedOn(new Date());
				}
				// createdOn is kept once set, while updatedOn is refreshed on every save.
				filter.setUpdatedOn(new Date());

				String releaseTrainId = resyncParams.releaseTrainId;

				WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);

				ALMFilter almFilter = new ALMFilter();

				almFilter.setBacklogLevel(resyncParams.parentLevel);
				almFilter.setJiraFilter(filter);
				// Only the account id is carried into the stored filter.
				almFilter.setAlmAccount(new AlmAccount(resyncParams.almConfigurations.getAlmAccount().getId()));

				if (PropertyValidator.isValid(workSpace)) {

					if (workSpace.getAlmFilters() == null) {
						workSpace.setAlmFilters(new ArrayList<ALMFilter>());
					}

					int index = -1;

					if (almFilter.getJiraFilter() != null && Boolean.TRUE.equals(almFilter.getJiraFilter().getCustom())) {
						List<ALMFilter> filters = workSpace.getAlmFilters();
						for (int i = 0; i < filters.size(); i++) {
							ALMFilter value = filters.get(i);

							if (value.getJiraFilter() != null && Boolean.TRUE.equals(value.getJiraFilter().getCustom())
									&& almFilter.getJiraFilter().getId().equals(value.getJiraFilter().getId())) {
								index = i;
								workSpace.getAlmFilters().set(index, almFilter);
								break;
							}
						}

					}

					if (index == -1) {
						workSpace.getAlmFilters().add(almFilter);
					}

					workSpaceRepository.save(workSpace);

				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}

	@Override
	public Map<String, Object> getJiraMeta(String payload) {
		Map<String, Object> result = new HashMap<>();
		try {
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> requestBody = g.fromJson(payload, T);
				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));
				boolean eagerFetch = false;
				if (Boolean.TRUE.equals(requestBody.get("fetch"))) {
					eagerFetch = true;
				}
				result.put("jiraMeta", fetchJiraIssueMeta(almAccount, eagerFetch));
				result.put("success", true);
			}
		} catch (BradevanJiraException e) {
			result.put("success", false);
			result.put("bradevan", true);
			result.put("error", e);
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}

	@Override
	public Map<String, Object> searchExistingBackLogJiraItems(String ids, String almId, String releaseTrainId) {
		Map<String, Object> response = new HashMap<>();
		List<String> itemIds = Arrays.asList(ids.split("\\s*,\\s*"));
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(itemIds, almId);
		ArrayList<BacklogItem> alreadyExist = new ArrayList<>();
		if (PropertyValidator.isValid(existingItems)) {
			for (BacklogItem item : existingItems) {
				BaseItemLink relation = item.getArtRelationMap().get(releaseTrainId);
				if (PropertyValidator.isValid(relation)) {
					alreadyExist.add(item);
				}
			}
		}
		if (PropertyValidator.isValid(alreadyExist)) {
			response.put("success", false);
			response.put("reason", "AlreadyExist");
			response.put("items", existingItems);
		} else {
			response.put("success", true);
		}
		return response;
	}

}
