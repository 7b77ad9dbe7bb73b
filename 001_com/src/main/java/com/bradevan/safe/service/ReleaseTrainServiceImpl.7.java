package com.bradevan.safe.service;
import com.google.common.collect.Lists;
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
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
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
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

	@Override
	public void syncWithBoards(final String tenant, final Item item) {
		// The resync runs on a new thread, so the caller returns before it finishes. An exception
		// inside run ends only that thread and never reaches the caller.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Resync with released boards
				SessionBoard board = item.getSessionBoards().get(0);
				ResyncParamsVO param;
				if (null != board.getSession()) {
					Set<String> ids = new HashSet<>();
					param = new ResyncParamsVO();
					if (param.releaseTrainId == null)
						param.releaseTrainId = board.getSession().getWorkSpace().getId();

					// A Jira id takes precedence over a TFS id. An item with neither is not
					// resynced.
					if (item.getJiraId() != null) {
						ids.add(item.getJiraId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations
								.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
					} else if (item.getTfsId() != null) {
						ids.add(item.getTfsId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations
								.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());
					} else {
						return;
					}
					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	@Override
	public void syncWithBoards(final String tenant, final SessionBoard board, final Set<String> ids) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Resync with released boards
				ResyncParamsVO param = new ResyncParamsVO();
				if (null != board.getSession()) {
					if (param.releaseTrainId == null)
						param.releaseTrainId = board.getSession().getWorkSpace().getId();
					if (param.almConfigurations == null) {
						param.almConfigurations = new AlmConfigurations();

						// Jira configurations take precedence over TFS. If neither is valid, an
						// AlmConfigurations with no account is still passed on.
						if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
							param.almConfigurations
									.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
						} else if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
							param.almConfigurations
									.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());

						}
					}

					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	@Override
	public void syncWithBoards(final String tenant, final AlmAccount alm, final Collection<String> ids) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Resync with released boards
				ResyncParamsVO param = new ResyncParamsVO();
				param.almConfigurations = new AlmConfigurations();
				param.almConfigurations.setAlmAccount(alm);

				addBoardsInMap(tenant, ids, param);
			}
		}).start();
	}

	/**
	 * Returns list of selected jira projects for backlog
	 */
	@Override
	public List<JiraProjectIssueTypes> fetchLinkedJiraProjects(AlmAccount almAccount) {
		List<JiraProjectIssueTypes> jiraProjects = jiraProjectIssueTypesRepository
				.findByAlmAccountIdAndFromBacklogIsTrue(almAccount.getId());
		return jiraProjects;
	}

	/**
	 * Saving jira project and getting jira issue types of saved project
	 */
	@Override
	public Map<String, Object> saveJiraProject(String payload) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
				String projectKey = (String) requestBody.get("projectKey");
				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));
				almSyncService.retrieveJiraProjectFields(almAccount, projectKey, true, true);
				List<String> projectKeys = new ArrayList<String>();
				projectKeys.add(projectKey);
				fetchJiraIssueTypes(almAccount.getId(), projectKeys, (HashMap<String, Object>) result);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Removing project only if items related to project doesn't exist
	 */
	@Override
	public Map<String, Object> removeJiraProject(String payload) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
				String projectKey = (String) requestBody.get("projectKey");
				String almAccountId = (String) requestBody.get("almAccountId");
				String projectId = (String) requestBody.get("projectId");
				Query query = new Query();
				Criteria criteria = new Criteria();
				criteria.and("almFields.project.id").is(projectId);
				query.addCriteria(criteria);
				// Counts backlogItem documents whose almFields.project.id matches. The project
				// entry is deleted only when the count is zero, so a project with any backlog item
				// is kept.
				int itemCount = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();

				if (itemCount == 0) {
					jiraProjectIssueTypesRepository.deleteByAlmAccountIdAndJiraProjectIdAndFromBacklogIsTrue(almAccountId,
							projectId);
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

	public void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys,
			HashMap<String, Object> responseJson) {

		if (PropertyValidator.isValid(projectKeys)) {
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository
					.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
			for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
				if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
					// Issue types are stored apart from the project entry and are loaded through
					// their reference before being returned.
					jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
				}
			}
			// The key is set only when project keys were given.
			responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
		}
	}

	@Override
	public Map<String, Object> saveJiraFilter(ResyncParamsVO resyncParams) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(resyncParams)) {
				JiraFilter filter = resyncParams.filter;

				filter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());

				// An existing createdOn is kept, so saving a filter again preserves its creation
				// time while updatedOn is refreshed.
				if (filter.getCreatedOn() == null) {
					filter.setCreatedOn(new Date());
				}
				filter.setUpdatedOn(new Date());

				String releaseTrainId = resyncParams.releaseTrainId;
				WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);
				ALMFilter almFilter = new ALMFilter();
				almFilter.setBacklogLevel(resyncParams.parentLevel);
				almFilter.setJiraFilter(filter);
				// Only the account id is stored with the filter.
				almFilter.setAlmAccount(new AlmAccount(resyncParams.almConfigurations.getAlmAccount().getId()));

				// When no workspace matches the release train id, the filter is not stored.
				if (PropertyValidator.isValid(workSpace)) {
					if (workSpace.getAlmFilters() == null) {
						workSpace.setAlmFilters(new ArrayList<ALMFilter>());
					}
					workSpace.getAlmFilters().add(almFilter);
					workSpaceRepository.save(workSpace);
				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		// Nothing is put into result, so callers always receive an empty map.
		return result;
	}

	/**
	 * Returns the jira meta data of the alm account given in the payload
	 */
	@Override
	public Map<String, Object> getJiraMeta(String payload) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));
				result.put("jiraMeta", fetchJiraIssueMeta(almAccount));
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
		// Splits on commas and drops the whitespace around them. For example, "A-1 , A-2" gives
		// ["A-1", "A-2"].
		List<String> itemIds = Arrays.asList(ids.split("\\s*,\\s*"));

		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(itemIds, almId);
		ArrayList<BacklogItem> alreadyExist = new ArrayList<>();

		if (PropertyValidator.isValid(existingItems)) {
			for (BacklogItem item : existingItems) {
				// An item counts as already existing only when its art relation map has an entry
				// for this release train. An item linked only to other release trains does not
				// block the search.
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

	/**
	 * Saves the selected jira fields on the hierarchy level mappings and removes
	 * the unselected fields from the backlog settings
	 */
	@Override
	public Map<String, Object> savejiraFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		List<HashMap> selectedFields = (List<HashMap>) requestBody.get("selectedFields");
		List<String> unSelectedFields = (List<String>) requestBody.get("unSelectedFields");
		// The release train is matched by either its id or its key, using the same value for both.
		WorkSpace workspace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		if (PropertyValidator.isValid(workspace)) {
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			if (PropertyValidator.isValid(mappings)) {
				for (AlmHierarchyLevelMapping level : mappings) {
					// Every mapping for this account receives the same selected field list.
					// jiraFieldsIds is rebuilt from the "id" of each selected field, replacing any
					// ids stored before.
					level.setJiraFields(selectedFields);
					level.setJiraFieldsIds(new HashSet<String>());
					for (Map field : selectedFields) {
						level.getJiraFieldsIds().add((String) field.get("id"));
					}
				}
				almHierarchyLevelMappingRepository.save(mappings);
				result.put("levels", hierarchyLevels);
			}
		}
		// Unselected fields are removed from the columns and default Jira fields of every backlog
		// settings entry. The workspace is saved here only when there is at least one field to
		// remove.
		if (PropertyValidator.isValid(workspace) && PropertyValidator.isValid(workspace.getBacklogSettingsMap())
				&& PropertyValidator.isValid(unSelectedFields) && !unSelectedFields.isEmpty()) {
			Map<String, BacklogSettings> backlogSettingsMap = workspace.getBacklogSettingsMap();
			for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
				if (PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
					List<String> backlogItemColumns = backlogSettings.getBackLogItemsColumns();
					backlogItemColumns.removeAll(unSelectedFields);
				}
				if (PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
					List<String> defaultJiraFields = backlogSettings.getDefaultJiraFields();
					defaultJiraFields.removeAll(unSelectedFields);
				}
			}
			workSpaceRepository.save(workspace);
		}
		return result;
	}

	/**
	 * returns all jira fields of a jira account
	 * 
	 * @param almId id of the jira account
	 * @return map holding the jira fields
	 */
	@Override
	public Map<String, Object> getAllJiraFields(String almId) {
		Map<String, Object> result = new HashMap<String, Object>();
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));
		return result;
	}

	public void unlinkItemsReursively(List<String> itemIds) {

		// Lists.partition returns views of the list, so the ids are copied first. The ids are
		// looked up in chunks of at most 100 per findByIdIn query; for example, 250 ids give
		// queries of 100, 100 and 50.
		List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<String>(itemIds), 100);
		ArrayList<String> childIds = new ArrayList<>();
		for (List<String> subSetOfItemIds : subSetsOfItemIds) {
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
			for (BacklogItem item : items) {
				// For every release train key in the child relation map, that key is removed from
				// the item's art relation map. The child ids under it are gathered for the next
				// level down.
				Set<String> artIds = item.getChildRelationMap().keySet();
				for (String artId : artIds) {
					item.getArtRelationMap().remove(artId);
					item.fillChildrenIds(childIds, item.getChildRelationMap().get(artId));
				}
			}
			backlogItemRepository.save(items);
		}
		// Children from all chunks are unlinked together one level deeper. The recursion ends when
		// a level yields no child ids.
		if (PropertyValidator.isValid(childIds)) {
			unlinkItemsReursively(childIds);
		}

	}

	@Override
	public void unlinkBacklogItemFromPi(Item item, boolean delete) {
		try {
			BacklogItem backlogItem = backlogItemRepository.findById(item.getKendisId());
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();

			backlogItem.removeBoardLink(item.getSessionBoards().get(0).getId(),
					item.getSessionBoards().get(0).getSession().getId(), removedArtIds, removedBoardIds);
			// When deleting, the item also loses its art relation for every release train it has
			// children under, and all its descendants are unlinked before the item itself is
			// saved.
			if (delete) {
				ArrayList<String> childIds = new ArrayList<>();
				Set<String> artIds = backlogItem.getChildRelationMap().keySet();
				for (String artId : artIds) {
					backlogItem.getArtRelationMap().remove(artId);
					backlogItem.fillChildrenIds(childIds, backlogItem.getChildRelationMap().get(artId));
				}
				unlinkItemsReursively(childIds);
			}
			backlogItemRepository.save(backlogItem);
			List<String> ids = new ArrayList<>();
			ids.add(backlogItem.getId());
			// removeId is true here, so matching Items also lose their kendisId, not just their
			// art relations.
			unlinkBacklogItemFromPi(backlogItem.getTenant(), true, ids, removedArtIds, removedBoardIds);
		} catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void unlinkBacklogItemFromPi(String tenant, boolean removeId, List<String> backlogItemIds,
			List<String> artIds, List<String> remvedBoardLinks) {
		try {
			final Query query = new Query();
			// The update touches only Items of this tenant that carry one of the backlog ids and
			// have an artRelationMap. When board ids are given, it is further narrowed to Items on
			// those boards, matched by the referenced board ObjectIds.
			query.addCriteria(Criteria.where("kendisId").in(backlogItemIds));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			if (remvedBoardLinks != null && PropertyValidator.isValid(remvedBoardLinks)) {
				query.addCriteria(Criteria.where("sessionBoards.$id")
						.in(KendisUtils.getListAsObjectIds(remvedBoardLinks)));
			}
			query.addCriteria(Criteria.where("fields.artRelationMap").exists(true));
			Update update = new Update();
			if (removeId) {
				update.unset("kendisId");
			}
			// Each art id unsets one key under fields.artRelationMap. With no art ids and removeId
			// false, the update sets nothing.
			for (String artId : artIds) {
				update.unset("fields.artRelationMap." + artId);
			}
			mongoTemplate.updateMulti(query, update, Item.class);
		} catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
}
