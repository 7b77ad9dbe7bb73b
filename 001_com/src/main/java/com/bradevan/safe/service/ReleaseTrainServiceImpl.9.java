package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.BoardConfiguration;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
	private BoardRepository boardRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private FilterCriteriaRepository filterCriteriaRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

	/*
	 * Links the backlog item to each ART in arts (and to the given session
	 * board and its team sprints), and to the parent backlog item when one is
	 * given. Returns true if any link was made.
	 */
	private boolean linkBacklogItemToArts(BacklogItem backlogItem, BacklogItem parentBacklogItem, Item item,
			SessionBoard pi, Map<String, Boolean> skipBoards, Map<String, Object> arts, String property)
			throws Exception {
		boolean isAnyLink = false;

		Map<String, BaseItemLink> art = backlogItem.getArtRelationMap();

		ResyncParamsVO syncUtils = new ResyncParamsVO();
		syncUtils.backlogAlmIds = new HashMap<String, String>();
		if (PropertyValidator.isValid(arts)) {
			Set<String> artIds = arts.keySet();

			for (String artId : artIds) {

				if (art.get(artId) == null) {

					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) arts.get(artId);
					if (map != null && map.containsKey(property)) {
						if (parentBacklogItem == null)
							backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
						else {
							backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
						}

						if (PropertyValidator.isValid(pi)) {
							backlogItem.linkToBoard(artId, pi.getId(), pi.getSession().getId());
						}

						isAnyLink = true;
					}
				} else if (parentBacklogItem != null) {
					parentBacklogItem.getArtRelationMap().get(artId);

					System.out.println("ss");
				}

				if (PropertyValidator.isValid(pi)) {
					List<BaseItemLink> links = backlogItem.getTeamContainerRelations();

					if (links != null) {

						links.removeIf((l) -> {
							return pi.getId().equals(l.getSessionBoardId());
						});
					}

					if (PropertyValidator.isValid(item.getTeamContainers())) {
						List<TeamContainer> tcs = item.getTeamContainers();

						for (TeamContainer tc : tcs) {
							if (tc != null && tc.getTeam() != null && tc.getContainer() != null) {
								backlogItem.linkToTeamSprint(artId, pi.getId(), tc.getId(), tc.getTeam().getId(),
										tc.getContainer().getId());
								if (Item.Type.UserStory.name().equals(item.getType()))
									break;
							}
						}
					}

					skipBoards.put(pi.getId(), true);
				}

				if (parentBacklogItem != null) {

					BaseItemLink link = null;
					// drop the existing parent link for this ART before linking the new parent

					if (backlogItem.getParentRelationMap() != null) {
						List<BaseItemLink> links = backlogItem.getParentRelationMap().remove(artId);

						if (PropertyValidator.isValid(links)) {
							link = links.get(0);
						}
					}

					if (PropertyValidator.isValid(link)) {
						String pid = String.valueOf(link.getBacklogItemId());
						syncUtils.releaseTrainId = artId;
						syncUtils.backlogParentId = new HashMap<String, Map<String, String>>();
						syncUtils.backlogParentId.put(artId, new HashMap<String, String>());

						syncUtils.backlogOldParent = new HashMap<String, Map<String, String>>();
						syncUtils.backlogOldParent.put(artId, new HashMap<String, String>());
						syncUtils.backlogOldParent.get(artId).put(backlogItem.getId(), pid);
						syncUtils.backlogAlmIds.put(backlogItem.getId(), backlogItem.getId());
						syncUtils.backlogAlmIds.put(pid, pid);

						customRepositoryImpl.removePartialParentChildInBacklog(syncUtils);

					}
					parentBacklogItem.linkToChild(artId, backlogItem.getId());

					parentBacklogItem.getArtRelationMap().get(art);

					backlogItem.linkToParent(artId, parentBacklogItem.getId());
					isAnyLink = true;
				}
			}
		}
		if (parentBacklogItem != null && parentBacklogItem.getBoardRelations() != null) {
			backlogItem.getBoardRelations().addAll(parentBacklogItem.getBoardRelations());
		}
		item.getFields().putAll(backlogItem.fields(parentBacklogItem));

		return isAnyLink;
	}

	@Override
	public Map<String, Object> saveFilterCriteria(FilterCriteria filterCriteria) {
		Map<String, Object> result = new HashMap<String, Object>();

		FilterCriteria savedFilterCriteria = filterCriteriaRepository.save(filterCriteria);
		result.put("filteredCriteria", savedFilterCriteria);

		return result;
	}

	@Override
	public List<FilterCriteria> getAllFilterCriteria(String releaseTrainId) {
		String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
		ArrayList<String> list = new ArrayList<String>();
		list.add(userId);
		list.add(null);
		List<FilterCriteria> filterCriterias = filterCriteriaRepository.findByReleaseTrainIdAndUserIdIn(releaseTrainId,
				list);
		return filterCriterias;
	}

	@Override
	public Map<String, Object> getAllStatuses(String almAccountId) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Status> allStatuses = statusRepository.findByAlmId(almAccountId);

		result.put("statuses", allStatuses);

		return result;
	}

	@Override
	public Map<String, Object> deleteCriteria(HashMap<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String filterId = (String) requestBody.get("filterId");
			String workSpaceId = (String) requestBody.get("workSpaceId");
			if (PropertyValidator.isValid(filterId)) {
				filterCriteriaRepository.delete(filterId);
				result.put("success", true);
			}
			if (PropertyValidator.isValid(workSpaceId)) {
				WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
				if (PropertyValidator.isValid(workSpace)
						&& PropertyValidator.isValid(workSpace.getBacklogSettingsMap())) {
					Map<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();
					for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())
								&& filterId.equals(backlogSettings.getDefaultFilterId())) {
							backlogSettings.setDefaultFilterId(null);
						}
					}
					workSpaceRepository.save(workSpace);
				}
			}

		} catch (Exception ex) {
			result.put("success", false);
		}

		return result;
	}

	@Override
	public Map<String, Object> getJiraStatuses(List<String> statuses) {
		return null;

	}

	@Override
	public ArrayList<WorkSpace> getWorkSpacesForSolutionBoard(Map<String, Object> params) {
		try {

			Map<String, Object> result = getAllReleaseTrains(params);

			ArrayList<WorkSpace> allowedWorkspaces = (ArrayList<WorkSpace>) result.get("releaseTrains");

			ArrayList<WorkSpace> selectedAllowedWorkspaces = new ArrayList<WorkSpace>();

			for (WorkSpace workSpace : allowedWorkspaces) {
				selectedAllowedWorkspaces.add(workSpace);
			}

			return selectedAllowedWorkspaces;
		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching work Spaces for solution board -> ", e);
			return null;
		}

	}

	@Override
	public Map<String, Object> getAllReleaseTrainsWithSameHierarchy(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();

		// not implemented: always returns an empty result

		return result;
	}

	@Override
	public Map<String, Object> getAllReleaseTrains(Map<String, Object> params) {

		Map<String, Object> result = new HashMap<String, Object>();

		if (params.containsKey("fetchTypes")) {
			Boolean fetchTypes = (Boolean) params.get("fetchTypes");
			if (fetchTypes) {
				List<WorkSpaceType> workSpaceTypes = workSpaceTypeService.getListOfAllWorkSpacesTypes();
				result.put("releaseTrainTypes", workSpaceTypes);
			}

		}

		Query query = new Query();
		Query query2 = null;
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		if (!params.containsKey("fetchArchived")) {
			if (params.containsKey("archieve")) {
				Boolean archieve = (Boolean) params.get("archieve");
				query.addCriteria(Criteria.where("rowStatus").is(archieve ? 1 : 0));
			} else {
				query.addCriteria(Criteria.where("rowStatus").is(0));
			}
		}
		if (params.containsKey("level")) {
			Integer level = (Integer) params.get("level");
			query.addCriteria(Criteria.where("level").is(level));
		}

		if (params.containsKey("linkedAlmHierarchy")) {
			String linkedAlmHierarchy = (String) params.get("linkedAlmHierarchy");
			query.addCriteria(Criteria.where("linkedAlmHierarchy").is(linkedAlmHierarchy));
		}

		if (params.containsKey("ids")) {
			List<String> ids = (List<String>) params.get("ids");
			if (PropertyValidator.isValid(ids)) {
				List<ObjectId> idsObjects = new ArrayList<ObjectId>();
				for (String _id : ids) {
					idsObjects.add(new ObjectId(_id));
				}
				query.addCriteria(Criteria.where("_id").in(idsObjects));
			}
		}

		List<String> workSpaceKeys = (List<String>) params.get("workSpaceKeys");
		if (PropertyValidator.isValid(workSpaceKeys)) {

			query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null),
					Criteria.where("isModule").is(false), Criteria.where("key").in(workSpaceKeys)));
			query2 = query;
		} else {
			query.addCriteria(
					new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
		}

		List<WorkSpace> releaseTrains = mongoTemplate.find(query, WorkSpace.class);

		Set<AlmAccount> almAccountList = new HashSet<>();

		List<String> userEmails = new ArrayList<>();
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		Map userFullNameByEmail = new HashMap<>();
		ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<WorkSpace>();

		if(user.getIsAdmin()) {
			allowedWorkspaces.addAll(releaseTrains);
			for (WorkSpace rt : releaseTrains) {
				userEmails.add(rt.getCreatedBy());
			}

		}
		else {
			List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepositoryImpl .findWorkspaceAccessRoles(user, query2);
			HashMap<String, Boolean> accessRollMap = new HashMap<String, Boolean>();

			for (WorkSpaceAccessRole role : workSpaceAccessRoles) {
				WorkSpace workspace = role.getWorkSpace();
				if (PropertyValidator.isValid(workspace))
					accessRollMap.put(role.getWorkSpace().getId(), true);
			}

			for (WorkSpace rt : releaseTrains) {
				if (accessRollMap.get(rt.getId()) != null) {
					allowedWorkspaces.add(rt);
				}
				else if(workSpaceKeys!=null && workSpaceKeys.indexOf(rt.getKey())>-1) {
					allowedWorkspaces.add(rt);
				}
				if (PropertyValidator.isValid(rt.getCreatedBy())) {
					userEmails.add(rt.getCreatedBy());
				}
			}
		}

		if (PropertyValidator.isValid(userEmails)) {
			List<User> users = userRepository.findByUserNameIgnoreCaseIn(userEmails);
			if (PropertyValidator.isValid(users)) {
				for (User userObj : users) {
					if (PropertyValidator.isValid(userObj.getUserName())) {
						userFullNameByEmail.put(userObj.getUserName(), userObj.getFullName());
					}
				}

			}
		}

		for (WorkSpace workspace : allowedWorkspaces) {
			if (PropertyValidator.isValid(workspace.getLinkedAlmAccounts())) {

				List<AlmAccount> linkedAccountList = new ArrayList<>();

				workspace.getLinkedAlmAccounts().stream().forEach(almAccount -> {
					almAccountList.add(almAccount);
					AlmAccount alm = new AlmAccount(almAccount.getId(), almAccount.getType(), almAccount.getName());
					linkedAccountList.add(alm);
				});

				workspace.setLinkedAlmAccounts(linkedAccountList);
			}

			if (PropertyValidator.isValid(workspace.getAlmFilters())) {
				workspace.getAlmFilters().stream()
						.forEach(filter -> filter.setAlmAccount(new AlmAccount(filter.getAlmAccount().getId())));
			}
		}

		result.put("userNames", userFullNameByEmail);
		result.put("releaseTrains", allowedWorkspaces);
		return result;
	}

	@Override
	public Map<String, Object> archiveWorkspace(String workspaceId, Boolean archive) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (archive) {
			customRepository.setRowStatus(workspaceId, 1, WorkSpace.class);
			result.put("isArchive", true);
		} else {
			customRepository.setRowStatus(workspaceId, 0, WorkSpace.class);
			result.put("isArchive", false);
		}

		return result;
	}

	@Override
	public Map<String, Object> saveTfsFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		List<HashMap> fields = (List<HashMap>) requestBody.get("selectedFields");
		List<String> unSelectedFieldIds = (List<String>) requestBody.get("unSelectedFieldIds");

		WorkSpace workspace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		if (PropertyValidator.isValid(workspace)) {
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			if (PropertyValidator.isValid(mappings)) {
				for (AlmHierarchyLevelMapping level : mappings) {
					level.setTfsFields(fields);
				}
				almHierarchyLevelMappingRepository.save(mappings);
				result.put("levels", hierarchyLevels);
			}

		}
		if (PropertyValidator.isValid(workspace) && PropertyValidator.isValid(workspace.getBacklogSettingsMap())
				&& PropertyValidator.isValid(unSelectedFieldIds) && !unSelectedFieldIds.isEmpty()) {
			Map<String, BacklogSettings> backlogSettingsMap = workspace.getBacklogSettingsMap();
			for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
				List<String> backlogItems = backlogSettings.getBackLogItemsColumns();
				// strip whitespace from the column ids before removing the unselected ones
				for (int i = 0; i < backlogItems.size(); i++) {
					String item = backlogItems.get(i);
					item = item.replaceAll("\\s+", "");
					backlogItems.set(i, item);
				}
				backlogItems.removeAll(unSelectedFieldIds);
			}
			workSpaceRepository.save(workspace);
		}

		return result;
	}

	@Override
	public Map<String, Object> saveKanbanWidgetFields(String id, List<Map<String, Object>> fields) {
		Map<String, Object> result = new HashMap<String, Object>();
		Board board = boardRepository.findOne(id);
		if (PropertyValidator.isValid(board)) {
			if (PropertyValidator.isValid(board.getConfigurations())) {
				board.getConfigurations().setWidgetFieldsList(fields);
			} else {
				BoardConfiguration boardConfig = new BoardConfiguration();
				boardConfig.setWidgetFieldsList(fields);
				board.setConfigurations(boardConfig);
			}
			boardRepository.save(board);

			result.put("boardConfiguration", board.getConfigurations());
		}
		return result;
	}

	@Override
	public Map<String, Object> updateBoardSettings(Map<String, Object> inputBoard) {
		Map<String, Object> result = new HashMap<>();
		Board board = boardRepository.findOne((String) (inputBoard.get("id")));
		if (PropertyValidator.isValid(board)) {
			if (inputBoard.containsKey("timelineVisiblePiBoards")) {
				board.setTimelineVisiblePiBoards((List<String>) inputBoard.get("timelineVisiblePiBoards"));
			}
			if (inputBoard.containsKey("timelineBarMode")) {
				String value = (String) inputBoard.get("timelineBarMode");
				board.setTimelineBarMode(Integer.parseInt(value));
			}
			if (inputBoard.containsKey("timelineUnplannedItemsMode")) {
				String value = (String) inputBoard.get("timelineUnplannedItemsMode");
				board.setTimelineUnplannedItemsMode(Integer.parseInt(value));
			}
			if (inputBoard.containsKey("timelineIterationDate")) {
				String value = (String) inputBoard.get("timelineIterationDate");
				board.setTimelineIterationDate(Integer.parseInt(value));
			}
			if (inputBoard.containsKey("timelineDatePreferences")) {
				String value = (String) inputBoard.get("timelineDatePreferences");
				board.setTimelineDatePreferences(Integer.parseInt(value));
			}
			if (inputBoard.containsKey("timelineColumns")) {
				board.setTimelineColumns((List<String>) inputBoard.get("timelineColumns"));
			}
			boardRepository.save(board);
			result.put("success", true);
			result.put("board", board);
		} else {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> kanbanMappingOrder(Map<String, Object> input) throws Exception {
		Map<String, Object> result = new HashMap<>();
		String boardId = (String) input.get("boardId");
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		if (PropertyValidator.isValid(board)) {
			List<String> kanbanMappingOrder = (List<String>) input.get("kanbanMappingOrder");
			if (PropertyValidator.isValid(kanbanMappingOrder)) {
				board.setKanbanMappingOrder(kanbanMappingOrder);
				board = boardRepository.save(board);
				result.put("success", true);
				result.put("board", board);
			}else {
				result.put("success", false);
			}
		} else {
			result.put("success", false);
		}
		return result;
	}
}
