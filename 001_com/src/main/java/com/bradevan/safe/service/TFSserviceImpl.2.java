package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TFS service implementation. Builds the default dependency workflow and attaches TFS child
 * items to a parent item, including sprint, area path and team container mapping, and pushes
 * the results out.
 */
@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Override
	public WorkFlow createDefaultDependencyWorkflow() {

		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType("Dependency");

		ArrayList<Status> statusList = new ArrayList<Status>();

		for (int j = 0; j < 4; j++) {

			if (j == 0) {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Waiting for Acceptance");
					else if (i == 1)
						status.setTitle("Accepted");
					else
						status.setTitle("Not Started");
					statusList.add(status);
				}
			} else if (j == 1) {
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			} else if (j == 2) {
				for (int i = 0; i < 2; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Done");
					else if (i == 1)
						status.setTitle("Done with Acceptance");
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Blocked");
					else if (i == 1)
						status.setTitle("Ignored ");
					else
						status.setTitle("Integrated");
					statusList.add(status);
				}
			}
		}

		// The workflow is saved before its statuses, which refer to it.
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);

		return defaultScheme;

	}

	@Override
	public void fetchTFSSubItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes, String parentId,
			TeamContainer teamContainer, IssueType issueType, String metaMap, AlmAccount almAccount,
			String tfsSprintPath, String tfsAreaPath) {

		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		List<Status> statuses = statusRepository.findBySessionId(board.getSession().getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(board.getSession().getId());
		Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		// Projects are indexed by TFS id and by name. On a duplicate key the later project wins.
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		// Child items are linked only to this board.
		List<SessionBoard> sessionBoards = new ArrayList<>();
		sessionBoards.add(new SessionBoard(sessionBoardId));

		Item parentItem = this.itemRepository.findById(parentId);

		// Update parent releation type
		if (PropertyValidator.isValid(relationTypes) && PropertyValidator.isValid(parentItem)
				&& PropertyValidator.isValid(parentItem.getTfsLinkTypes())) {
			// Only the first relation type is used. It names the link as seen from the child, so
			// it is flipped to the parent's side: a type ending in "-Forward" becomes "-Reverse"
			// and the reverse way round. Other types are kept as they are.
			String tfsLinkType = relationTypes.get(0);

			if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Forward"))
				tfsLinkType = tfsLinkType.replace("-Forward", "-Reverse");
			else if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Reverse"))
				tfsLinkType = tfsLinkType.replace("-Reverse", "-Forward");

			// The parent is saved only when the flipped type is new, so repeated fetches add no
			// duplicate link types.
			if (parentItem.getTfsLinkTypes().indexOf(tfsLinkType) == -1) {
				parentItem.getTfsLinkTypes().add(tfsLinkType);
				itemRepository.save(parentItem);
			}

		}

		List<Item> childItems = new ArrayList<>();
		String childIds = String.join(",", tfsIds);
		String childItemsStr = tfsUtils.getItems("1", childIds, almAccount);

		List<ItemSyncMapper> syncMappers = null;
		// Sync mappers are loaded only when no team container was passed in. An explicit container
		// skips all sprint and area mapping below.
		if (teamContainer == null)
			syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));

		// Team mappings are keyed by Kendis team id. The mapper loop below only considers teams
		// found here.
		HashMap<String, TFSTeamMapping> tfsTeamMapping = new HashMap<>();
		if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())
				&& PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : board.getSession().getTfsAlmConfigurations().getTeamMappings())
				tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
		}

		try {
			JSONObject dataObjects = new JSONObject(childItemsStr);
			dataObjects = new JSONObject(childItemsStr);
			JSONArray itemsArray = dataObjects.getJSONArray("value");
			// The long division happens before the Double is made, so the fraction is dropped. For
			// example, 123,456,789,000 ns gives 1,234,567.0. Every item in this batch shares this
			// sequence.
			Double sysSequence = new Double(System.nanoTime() / 100000);
			Map<String, Object> extraFields = new HashMap<>();
			extraFields.put("sequence", sysSequence);
			extraFields.put("statusMap", statusMap);
			extraFields.put("type", Item.USER_STORY);

			for (int i = 0; i < itemsArray.length(); i++) {

				try {
					JSONObject itemObject = itemsArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");

					String iterationPath = (String) tfsFields.get("System.IterationPath");
					String areaPath = (String) tfsFields.get("System.AreaPath");

					// The shared extraFields carry the batch sequence, the session's status map
					// and the item type into the conversion.
					Map<String, Object> itemMap = getKendisItemFromTFSItem(board.getSession(), null, itemObject,
							tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
					Item item = (Item) itemMap.get("item");
					item.setType(Item.USER_STORY);
					item.setParent(parentItem);
					item.setSessionBoards(sessionBoards);
					// A fresh list means a passed-in container is the item's only one until
					// mapping replaces it.
					item.setTeamContainers(new ArrayList<>());

					if (teamContainer != null)
						item.getTeamContainers().add(teamContainer);

					item.setCreatedOn(new Date());
					item.setCreatedBy(UserContextUtil.getUserContext().getUsername());
					item.applySprintDates(board.getSession(), null, null);

					// An explicit target sprint replaces the item's own iteration path. Team
					// matching below then uses the sprint the item is being moved to.
					if (tfsSprintPath != null) {
						iterationPath = tfsSprintPath;
						item.setTfsIterationPath(iterationPath);
					}
					if (!PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(syncMappers)
							&& PropertyValidator.isValid(iterationPath)) {

						List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

						for (ItemSyncMapper syncMapper : syncMappers) {

							if (PropertyValidator.isValid(syncMapper)
									&& PropertyValidator.isValid(syncMapper.getTfsSprint())
									&& tfsTeamMapping.containsKey(syncMapper.getTeam().getId())
									&& !board.getSession().getAreaPathDisabled()) {
							}
							if (PropertyValidator.isValid(syncMapper)
									&& PropertyValidator.isValid(syncMapper.getTfsSprint())
									&& iterationPath.equals(syncMapper.getTfsSprint().getIterationPath())
									&& tfsTeamMapping.containsKey(syncMapper.getTeam().getId())) {
								if (!board.getSession().getAreaPathDisabled()) {
									TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());
									if (PropertyValidator.isValid(areaPath)) {
										// Sub-area mode matches the exact path or anything under
										// it. Mapping "P\Team" matches "P\Team\Sub" but not
										// "P\TeamX", because the prefix includes the separator.
										if (_tfsTeamMapping.getIncludeSubAreaPaths()) {
											boolean check1 = areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
													|| areaPath.startsWith(_tfsTeamMapping.getTfsAreaPath() + "\\");
											// check2 stays true when the team lists no extra area
											// paths. In that case every mapper for this sprint and
											// team is accepted.
											boolean check2 = true;

											if (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())) {
												check2 = false;
												for (String aPath : _tfsTeamMapping.getTfsAreaPathsForTeam()) {
													if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
														check2 = true;
														break;
													}
												}
											}

											if (check1 || check2)
												matchedSyncMappers.add(syncMapper);
										} else {
											// Without sub-areas, only exact matches on the team
											// path or one of its listed paths count.
											if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator
													.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
													&& _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath)))
												matchedSyncMappers.add(syncMapper);
										}
									}

								} else {
									// With area paths disabled, a matching sprint and mapped team
									// are enough.
									matchedSyncMappers.add(syncMapper);
								}
							}
						}

						boolean parentItemMappingFound = false;
						boolean newSubItemMappingFound = false;
						if (PropertyValidator.isValid(matchedSyncMappers)) {
							newSubItemMappingFound = true;

							// When several mappers match, the first one whose area path matches
							// exactly wins. If none match exactly, all of them are kept.
							if (matchedSyncMappers.size() > 1) {
								for (ItemSyncMapper syncMapper : matchedSyncMappers) {
									TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());

									if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator
											.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
											&& _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
										matchedSyncMappers.clear();
										matchedSyncMappers.add(syncMapper);
										break;
									}
								}
							}

							// Each mapper replaces the item's team containers, so the item ends up
							// with the container of the last mapper processed.
							for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

								TeamContainer newTeamContainer = null;
								// Reusing the parent's container for the same team and container
								// keeps the parent and child on one shared record.
								if (PropertyValidator.isValid(parentItem.getTeamContainers())) {

									for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {

										if (parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
												&& parentTeamContainer.getContainer()
														.equals(itemSyncMapper.getContainer())) {
											item.setTeamContainers(new ArrayList<>());

											item.getTeamContainers().add(parentTeamContainer);
											newTeamContainer = parentTeamContainer;
											parentItemMappingFound = true;
											item.applySprintDates(board.getSession(), null, null);
											break;
										}
									}
								}

								// Otherwise a new suspended container is created with a sequence
								// 1000 above the batch's. It is saved before it is attached, then
								// also added to the parent, which is saved again.
								if (!parentItemMappingFound) {
									TeamContainer _teamContainer = new TeamContainer();
									newTeamContainer = _teamContainer;
									_teamContainer.setTeam(itemSyncMapper.getTeam());
									_teamContainer.setContainer(itemSyncMapper.getContainer());
									_teamContainer.setSequence((Double) extraFields.get("sequence") + 1000);
									_teamContainer.setSuspendActivity(true);
									_teamContainer = teamContainerRepository.save(_teamContainer);
									item.setTeamContainers(new ArrayList<>());
									item.getTeamContainers().add(_teamContainer);
									item.applySprintDates(board.getSession(), null, null);

									if (parentItem.getTeamContainers() == null)
										parentItem.setTeamContainers(new ArrayList<>());
									parentItem.getTeamContainers().add(_teamContainer);
									itemRepository.save(parentItem);

								} else {
									item.setTeamContainers(new ArrayList<>());
									item.getTeamContainers().add(newTeamContainer);
								}

							}
						}

					}

					childItems.add(item);

					KendisUtils.addChanges(false, true, item, null);

				} catch (JSONException e1) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e1.printStackTrace(pw);
					String sStackTrace = sw.toString();
					LOGGER.error(" :: JSON Exception .. " + " " + sStackTrace);
				}

			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.error(" :: Exception while conversiion .. " + " " + sStackTrace);
		}

		if (PropertyValidator.isValid(childItems)) {
			// Items are saved before the audit thread starts, so its lookups by id find stored
			// items. Audit entries are written only for stored items that have a parent.
			itemRepository.save(childItems);
			customRepositoryImpl.bulkLogs(sessionBoardId, childItems, null, null, almAccount.getTenant());

			new Thread(() -> {

				childItems.forEach(item -> {
					Item dbItem = itemRepository.findById(item.getId());
					if (PropertyValidator.isValid(dbItem) && PropertyValidator.isValid(dbItem.getParent()))
						customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(dbItem);
				});
			}).start();
		}

		// This thread pushes the relation and sprint to TFS for each child. If the child list is
		// empty it sends nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (PropertyValidator.isValid(relationTypes) || PropertyValidator.isValid(tfsSprintPath)) {
					HashMap<String, Object> fields = new HashMap<>();
					try {
						if (PropertyValidator.isValid(relationTypes)) {
							JSONObject relationObj = null;

							relationObj = new JSONObject();
							relationObj.put("rel", relationTypes.get(0));
							relationObj.put("url", parentItem.getTfsURL());
							fields.put("relation", relationObj);
						}

						if (PropertyValidator.isValid(tfsSprintPath)) {

							// The team project is the first segment of the sprint path:
							// "Proj\Release 1\Sprint 3" gives "Proj". A path with no backslash is
							// used whole.
							int projectEnd = tfsSprintPath.indexOf("\\");
							String project = projectEnd >= 0 ? tfsSprintPath.substring(0, projectEnd) : tfsSprintPath;
							fields.put("teamProject", project);

							// With the team field enabled, the area path goes into the session's
							// team field reference. Otherwise it goes into "areaPath". If no area
							// path is given, it defaults to the project root only when the team
							// field is off.
							if (PropertyValidator.isValid(tfsAreaPath)) {
								if (board.getSession().getTeamFieldEnable())
									fields.put(board.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
								else
									fields.put("areaPath", tfsAreaPath);
							} else {
								if (!board.getSession().getTeamFieldEnable())
									fields.put("areaPath", project);
							}
							fields.put("iterationPath", tfsSprintPath);
						}

						for (Item childItem : childItems) {
							tfsUtils.updateItemInTFS(childItem.getTfsId(), fields, almAccount);
						}
					} catch (JSONException e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString();
						LOGGER.error(" :: Exception while conversiion .. " + " " + sStackTrace);
					}
				}

			}
		}).start();

		// PUSH
		if (metaMap != null) {
			JSONObject pushJson = new JSONObject();
			try {
				ObjectMapper mapper = new ObjectMapper();
				String childStr = mapper.writeValueAsString(childItems);

				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap.toString());
				pushJson.put("childItems", childStr);
				pushJson.put("parentId", parentItem.getId());
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException | JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

		}

	}

}
