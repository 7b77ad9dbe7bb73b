package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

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
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	/**
	 * Log output goes under the ALMSyncServiceImpl logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	/**
	 * Returns null when the item already has a dependency with the same link type and target TFS
	 * id, so callers must handle null. An existing dependency whose fields throw while being
	 * compared is logged and counted as no match.
	 */
	private ItemJiraDependency createJirDepdency(Item item, String rel, String relURL) {
		// The target id is the last URL segment, e.g. ".../_apis/wit/workItems/42" gives "42".
		String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			ItemJiraDependency existing = item.getJiraDependencies().stream().filter(ijd -> {
				boolean result = false;
				if (PropertyValidator.isValid(ijd)) {
					try {
						result = ijd.getTfsLinkType().equals(rel) && ijd.getTargetTFSItem().getTfsId().equals(childId);
					} catch (Exception ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				}
				return result;
			}).findFirst().orElse(null);
			if (existing != null) {
				return null;
			}
		}
		ItemJiraDependency tfsDependency = new ItemJiraDependency();
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			// Only the first session board of the item is recorded.
			tfsDependency.setSessionBoardId(item.getSessionBoards().get(0).getId());
		}
		tfsDependency.setId(ObjectId.get().toString());
		tfsDependency.setIsTFS(true);
		tfsDependency.setSourceItemId(item.getId());
		tfsDependency.setTargetItemId(null);

		// Turns the API URL into the browser URL, e.g. ".../_apis/wit/workItems/42" becomes
		// ".../_workitems/edit/42".
		String targetItemURL = relURL.replace("_apis/wit/workItems", "_workitems/edit");

		String sourceItemStatus = null;
		if (PropertyValidator.isValid(item.getStatus())) {
			sourceItemStatus = item.getStatus().getTitle();
		}
		TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(), sourceItemStatus, item.getTfsURL(),
				item.getTfsApiURL());
		TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null, targetItemURL, relURL);
		tfsDependency.setSourceTFSItem(tfsSourceIssue);
		tfsDependency.setTargetTFSItem(tfsTargetIssue);
		tfsDependency.setTfsLinkType(rel);
		tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
		tfsDependency.setCreatedOn(new Date());
		tfsDependency.setRaisedOn(new Date());
		return tfsDependency;
	}

	@Override
	public void fetcTFSItemsforBuckets(String sessionBoardId, Session session, AlmAccount almAccount) throws Exception {

		LOGGER.debug("[Bucket] tfs service called ");
		List<ItemSyncMapper> syncMapper = itemSyncMapperRepository
				.findBySessionBoard(new SessionBoard(sessionBoardId));

		Set<String> path1 = new HashSet<>();

		Set<String> path2 = new HashSet<>();

		List<TFSTeamMapping> mapping = session.getTfsAlmConfigurations().getTeamMappings();

		for (int i = 0; i < mapping.size(); i++) {

			if (PropertyValidator.isValid(mapping.get(i).getKendisTeamId())
					&& PropertyValidator.isValid(mapping.get(i).getTfsAreaPath())) {

				// Area paths are collected unless area paths are disabled, but team-field mode
				// collects them even when they are disabled.
				if (!Boolean.TRUE.equals(session.getAreaPathDisabled())
						|| Boolean.TRUE.equals(session.getTeamFieldEnable())) {

					path2.add(mapping.get(i).getTfsAreaPath());

				}
			}
		}
		// Only mappers with both a TFS sprint and a team add an iteration path to the query
		// filter.
		for (int i = 0; i < syncMapper.size(); i++) {
			if (PropertyValidator.isValid(syncMapper.get(i).getTfsSprint())
					&& PropertyValidator.isValid(syncMapper.get(i).getTeam())) {
				path1.add(syncMapper.get(i).getTfsSprint().getIterationPath());
			}
		}
		if (!PropertyValidator.isValid(session.getBuckets())) {
			return;
		}
		Set<String> kTypes = session.getBuckets().keySet();

		// The list holds both false and null, so the query receives both values.
		List<Item> existingItems = customRepositoryImpl.findBuckets(session, kTypes, new ArrayList<Boolean>() {
			{
				add(false);
				add(null);
			}
		});

		// One bucket item per issue type; if two share a type, the later one wins.
		Map<String, Item> parentMapByChildType = new HashMap<>();
		Map<String, String> kendisIdsMap = new HashMap<>();
		for (Item item : existingItems) {
			parentMapByChildType.put(item.getIssueType().getId(), item);
			kendisIdsMap.put(item.getId(), item.getIssueType().getId());
		}

		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
		Map<String, TFSProject> tfsProjectsMapById = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		List<Status> statuses = statusRepository.findBySessionId(session.getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);

		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository
				.findBySessionBoard(new SessionBoard(sessionBoardId));

		HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<>();
		// Several mappers can share an iteration path, so each path maps to a list.
		HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<>();
		if (PropertyValidator.isValid(syncMappers)) {
			for (ItemSyncMapper synMapper : syncMappers) {

				if (PropertyValidator.isValid(synMapper.getTfsSprint())) {
					ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath
							.get(synMapper.getTfsSprint().getIterationPath());
					if (sms == null) {
						sms = new ArrayList<>();
						syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);
					}
					sms.add(synMapper);
				}

				if (PropertyValidator.isValid(synMapper.getTeam())
						&& PropertyValidator.isValid(synMapper.getContainer())) {
					// Key is "teamId:containerId"; a later mapper with the same pair replaces the
					// earlier one.
					String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();
					syncMappersMapByTeamSrintId.put(key, synMapper);
				}
			}
		}

		HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<>();
		if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
				&& PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}

		Map<String, Object> extraFields = new HashMap<>();
		extraFields.put("statusMap", statusMap);
		extraFields.put("type", Item.USER_STORY);

		List<Item> children = itemRepository.findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId,
				existingItems);
		// Starts with every TFS-linked child of the bucket items. Each child seen in the TFS
		// results is taken out, and whatever remains is deleted at the end.
		HashMap<String, Item> childrenToRemoveMap = new HashMap<>();
		if (PropertyValidator.isValid(children)) {
			for (Item child : children) {
				childrenToRemoveMap.put(child.getId(), child);
			}
		}

		ArrayList<ItemJiraDependency> jiraDependenciesToDelete = new ArrayList<>();
		ArrayList<ItemJiraDependency> jiraDependenciesToSave = new ArrayList<>();
		ArrayList<TeamContainer> teamContainersToSave = new ArrayList<>();
		ArrayList<Item> itemsToSave = new ArrayList<>();

		for (String type : kTypes) {
			// Types with no bucket item in the database are not queried at all.
			if (parentMapByChildType.get(type) != null) {
				StringBuilder names = new StringBuilder();
				List<Map<String, String>> almTypes = session.getBuckets().get(type).getAlmTypes();
				for (Map<String, String> almType : almTypes) {
					if (names.length() > 0) {
						names.append(",");
					}
					// Builds a quoted list, e.g. names Bug and Task give 'Bug','Task'.
					names.append("'").append(almType.get("name")).append("'");
				}

				JSONObject queryJson = new JSONObject();
				StringBuilder wiql = new StringBuilder()
						.append("SELECT [System.Id], [System.Title] FROM WORKITEMS WHERE ")
						.append("[System.WorkItemType] IN (").append(names.toString()).append(")")
						.append(" AND [System.IterationPath] IN ('").append(String.join("','", path1)).append("') ");

				// Without any area path the query is not restricted by area.
				if (path2.size() > 0) {
					wiql.append(" AND [System.AreaPath] IN ('").append(String.join("','", path2)).append("') ");
				}
				queryJson.put("query", wiql.toString());

				LOGGER.debug("[Bucket] wiql : " + wiql.toString());

				TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryJson.toString(), almAccount, false);
				String tfsItemIdsStr = tfsResponse.getContent();
				JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
				JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
				List<String> tfsIds = new ArrayList<>();
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					String itemId = wiObject.getString("id");
					tfsIds.add(itemId);
				}
				LOGGER.debug("[Bucket] wiql result ids : " + String.join(",", tfsIds));
				// Ids are fetched in batches of at most 100, e.g. 250 ids give requests of 100,
				// 100 and 50.
				List<List<String>> setsIds = Lists.partition(new ArrayList<String>(tfsIds), 100);

				for (List<String> subSetsIds : setsIds) {
					String parentItemsStr = tfsUtils.getItems("1", String.join(",", subSetsIds), almAccount);
					List<Item> existingChildren = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(
							sessionBoardId, subSetsIds, Item.USER_STORY);

					HashMap<String, Item> existingChildrenMapByTfsId = new HashMap<String, Item>();
					if (PropertyValidator.isValid(existingChildren)) {
						existingChildren.forEach(existingItem -> {
							// If several stored children share a TFS id, the first one found is
							// used.
							if (!existingChildrenMapByTfsId.containsKey(existingItem.getTfsId())) {
								existingChildrenMapByTfsId.put(existingItem.getTfsId(), existingItem);
							}
						});
					}
					JSONObject dataObjects = new JSONObject(parentItemsStr);
					// The value is unused; the call throws JSONException when "count" is absent,
					// which ends the sync before any write.
					dataObjects.getString("count");
					JSONArray itemsArray = dataObjects.getJSONArray("value");

					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject itemObject = itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							String itemTfsId = itemObject.getString("id");

							Item kendisChild = existingChildrenMapByTfsId.get(itemTfsId);
							Map<String, Object> itemMap = null;
							if (PropertyValidator.isValid(kendisChild)) {
								itemMap = getKendisItemFromTFSItem(session, kendisChild, itemObject, tfsFields,
										extraFields, tfsProjectsMapById, tfsProjectsMapByName);
							} else {
								itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields,
										tfsProjectsMapById, tfsProjectsMapByName);
							}
							Item item = null;
							// An absent "item" entry means the item's project is not on the board,
							// and it is only logged.
							if (PropertyValidator.isValid(itemMap.get("item"))) {
								item = (Item) itemMap.get("item");
								boolean isValid = false;
								try {
									// A failing validity check is logged and the item is skipped,
									// so it stays in the removal map.
									isValid = isItemValidToAddForSession(item, session);
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								if (isValid) {
									// Replaces any board list with just this board.
									item.setSessionBoards(new ArrayList<SessionBoard>());

									SessionBoard tempSessionBoard = new SessionBoard();
									tempSessionBoard.setId(sessionBoardId);
									item.getSessionBoards().add(tempSessionBoard);

									item.setType(Item.USER_STORY.toString());

									String iterationPath = item.getTfsIterationPath();
									String areaPath = item.getTfsAreaPath();

									if (childrenToRemoveMap.containsKey(item.getId())) {
										childrenToRemoveMap.remove(item.getId());
									}

									HashMap<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<String, ItemJiraDependency>();

									item.setJiraDependencies(new ArrayList<ItemJiraDependency>());

									if (PropertyValidator.isValid(item.getJiraDependencies())) {
										for (ItemJiraDependency dependency : item.getJiraDependencies()) {
											String linkKey = dependency.getTargetTFSItem().getTfsId() + "_"
													+ dependency.getTfsLinkType();
											oldLinksMapByTfsIdAndLinkType.put(linkKey, dependency);
										}
									}

									// Turn the TFS relations of configured link types into dependencies
									if (!itemObject.isNull("relations")) {
										JSONArray relationsArray = itemObject.getJSONArray("relations");
										if (PropertyValidator.isValid(relationsArray)) {
											ArrayList<String> childrenOrderList = new ArrayList<String>();
											for (int j = 0; j < relationsArray.length(); j++) {
												JSONObject relationObject = relationsArray.getJSONObject(j);
												String rel = relationObject.getString("rel");
												childrenOrderList = new ArrayList<String>();
												String relURL = relationObject.getString("url");
												if (PropertyValidator.isValid(session.getJiraLinkTypes())
														&& session.getJiraLinkTypes().contains(rel)) {
													String targetId = relURL.substring(relURL.lastIndexOf("/") + 1);

													// The relation list is created on first use and
													// appended to, not replaced.
													if (item.getTfsRelations() == null) {
														item.setTfsRelations(new ArrayList<>());
													}
													item.getTfsRelations().add(relationToMap(rel, targetId, relURL));

													ItemJiraDependency tfsDependency = new ItemJiraDependency();
													tfsDependency.setSessionBoardId(sessionBoardId);
													tfsDependency.setIsTFS(true);
													tfsDependency.setSourceItemId(item.getId());
													tfsDependency.setTargetItemId(null);

													String targetItemURL = relURL.replace("_apis/wit/workItems",
															"_workitems/edit");

													String sourceItemStatus = null;
													if (PropertyValidator.isValid(item.getStatus())) {
														sourceItemStatus = item.getStatus().getTitle();
													}

													TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(),
															item.getTitle(), sourceItemStatus, item.getTfsURL(),
															item.getTfsApiURL());
													TFSIssue tfsTargetIssue = new TFSIssue(targetId, null, null,
															targetItemURL, relURL);
													tfsDependency.setSourceTFSItem(tfsSourceIssue);
													tfsDependency.setTargetTFSItem(tfsTargetIssue);
													tfsDependency.setTfsLinkType(rel);
													tfsDependency.setCreatedBy(
															UserContextUtil.getUserContext().getUsername());
													tfsDependency.setCreatedOn(new Date());

													String linkKey = targetId + "_" + rel;
													if (PropertyValidator
															.isValid(oldLinksMapByTfsIdAndLinkType.get(linkKey))) {
														ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
																.get(linkKey);
														oldTfsDependency
																.setSourceTFSItem(tfsDependency.getSourceTFSItem());
														oldTfsDependency
																.setTargetTFSItem(tfsDependency.getTargetTFSItem());
														item.getJiraDependencies().add(oldTfsDependency);

														oldLinksMapByTfsIdAndLinkType.remove(linkKey);
													} else {
														// Only links not seen before get a fresh id and
														// raised date and are queued for saving.
														tfsDependency.setId(ObjectId.get().toString());
														tfsDependency.setRaisedOn(new Date());
														item.getJiraDependencies().add(tfsDependency);
														jiraDependenciesToSave.add(tfsDependency);
													}
												}
											}
										}
									}

									if (!oldLinksMapByTfsIdAndLinkType.isEmpty()) {
										Collection<ItemJiraDependency> removedLinks = oldLinksMapByTfsIdAndLinkType
												.values();
										for (ItemJiraDependency link : removedLinks) {
											jiraDependenciesToDelete.add(link);
										}
									}

									// The item is saved even when no parent bucket is found for
									// it.
									itemsToSave.add(item);
									// The bucket is found by suffix match on the configured ALM
									// type names, e.g. TFS type "Story" matches a name "User
									// Story".
									String paretKendisItemTypeId = getItemTypeId(session, item.getTfsItemType());
									if (!PropertyValidator.isValid(paretKendisItemTypeId)) {
										LOGGER.debug("[Bucket] item [" + item.getTfsId()
												+ "] parent not found by tfs type: " + item.getTfsItemType());
									}
									Item parentItem = parentMapByChildType.get(paretKendisItemTypeId);
									if (PropertyValidator.isValid(paretKendisItemTypeId)
											&& !PropertyValidator.isValid(parentItem)) {
										LOGGER.debug(
												"[Bucket] item [" + item.getTfsId() + "] parent not found in buckets from db");
									}
									if (PropertyValidator.isValid(parentItem)) {

										// The parent is referenced by id only.
										item.setParent(new Item(parentItem.getId()));

										HashMap<String, Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(
												item, parentItem, session, iterationPath, areaPath,
												syncMappersMapByTeamSrintId, syncMappersMapByIterationPath,
												tfsTeamMappingMapByTeamId);

										boolean newSubItemMappingFound = (Boolean) matchingItemSyncMappersResult
												.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer) matchingItemSyncMappersResult
												.get("teamContainer");

										// A container that already has an id is not saved again
										// here. A new one gets an id and is queued, and its parent
										// is queued for saving with the items.
										if (newSubItemMappingFound && newTeamContainer.getId() == null) {
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											itemsToSave.add(parentItem);
										}
									}
								}
							} else {
								LOGGER.debug("Item TFS Id : " + itemObject.getString("id")
										+ " is skipped as board don't have Project : " + itemMap.get("project"));
							}
						} catch (Exception e) {
							LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
						}
					}
				}
			}
		}

		// Nothing is written until every bucket type has been processed. A query or parse failure
		// outside the per-item try throws out of the method before any of these saves or deletes
		// run. Writes then happen in this order: new dependencies, deleted links, new team
		// containers, items, and finally stale children.
		if (PropertyValidator.isValid(jiraDependenciesToSave)) {
			itemJiraDependencyRepository.save(jiraDependenciesToSave);
		}
		if (PropertyValidator.isValid(jiraDependenciesToDelete)) {
			itemJiraDependencyRepository.delete(jiraDependenciesToDelete);
		}
		if (PropertyValidator.isValid(teamContainersToSave)) {
			teamContainerRepository.save(teamContainersToSave);
		}
		if (PropertyValidator.isValid(itemsToSave)) {
			itemRepository.save(itemsToSave);
		}
		if (PropertyValidator.isValid(childrenToRemoveMap)) {
			// Every child that existed under the buckets before the sync and was not reached
			// during this run is deleted. That includes a child whose TFS item no longer matches
			// the query and a child whose conversion threw inside the per-item try.
			itemRepository.deleteByIdIn(childrenToRemoveMap.keySet());
		}
	}

	/**
	 * Returns the first bucket key whose ALM type name ends with tfsItemType, or null when none
	 * does or there are no buckets.
	 */
	private String getItemTypeId(Session session, String tfsItemType) {
		if (PropertyValidator.isValid(session.getBuckets())) {
			Set<String> keys = session.getBuckets().keySet();
			for (String key : keys) {
				IssueType issueType = session.getBuckets().get(key);
				List<Map<String, String>> _types = issueType.getAlmTypes();
				if (PropertyValidator.isValid(_types)) {
					for (Map<String, String> almType : _types) {
						String type = almType.get("name");
						if (type != null && type.endsWith(tfsItemType)) {
							return key;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keys "rel", "id" and "relUrl" form the stored shape of one TFS relation.
	 */
	private Map<String, String> relationToMap(String rel, String tfsId, String relUrl) {
		HashMap<String, String> map = new HashMap<>();
		map.put("rel", rel);
		map.put("id", tfsId);
		map.put("relUrl", relUrl);
		return map;
	}

}
