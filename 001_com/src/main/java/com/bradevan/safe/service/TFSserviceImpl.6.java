package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	/**
	 * Maps an item to a team and sprint using sync mappers matched by iteration path and, unless
	 * disabled for the session, by area path. Returns teamContainer, oldSubItemMappingFound,
	 * newSubItemMappingFound and syncMappers, and may modify both the item's and the parent's team
	 * containers.
	 */
	private HashMap<String, Object> findMatchingItemSyncMappersOfItem(Item item, Item parentItem, Session session,
			String iterationPath, String areaPath,
			HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId,
			HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath,
			HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId) {

		TeamContainer previousTeamContainer = null;
		boolean oldSubItemMappingFound = false;
		boolean newSubItemMappingFound = false;

		// Find the previous team to which the item was mapped.
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			// Only the first team container is treated as the item's previous mapping.
			previousTeamContainer = item.getTeamContainers().get(0);
		}

		if (PropertyValidator.isValid(previousTeamContainer)) {

			// The key must follow the "teamId:containerId" format used by
			// syncMappersMapByTeamSrintId.
			String key = previousTeamContainer.getTeam().getId() + ":" + previousTeamContainer.getContainer().getId();

			// The item's previous team and sprint are covered by a sync mapper.
			if (syncMappersMapByTeamSrintId.containsKey(key)) {
				oldSubItemMappingFound = true;
			}
		}

		List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();
		if (PropertyValidator.isValid(iterationPath)) {
			// Filter sync mappers based on the item's iteration path.
			ArrayList<ItemSyncMapper> syncMappers = syncMappersMapByIterationPath.get(iterationPath);

			if (PropertyValidator.isValid(syncMappers)) {
				for (ItemSyncMapper syncMapper : syncMappers) {
					if (tfsTeamMappingMapByTeamId.containsKey(syncMapper.getTeam().getId())) {

						// With area paths enabled, a blank item area path matches no sync mapper.
						if (!session.getAreaPathDisabled()) {
							TFSTeamMapping tfsTeamMapping = tfsTeamMappingMapByTeamId.get(syncMapper.getTeam().getId());

							// Continue to check based on the area path, if it is defined and not disabled
							// for the session.
							if (PropertyValidator.isValid(areaPath)) {
								if (tfsTeamMapping.getIncludeSubAreaPaths()) {
									// The separator check lets "A\B" match itself and "A\B\C" but
									// not the sibling "A\BC".
									boolean check1 = areaPath.equals(tfsTeamMapping.getTfsAreaPath())
											|| areaPath.startsWith(tfsTeamMapping.getTfsAreaPath() + "\\");
									boolean check2 = true;

									if (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())) {
										check2 = false;
										for (String aPath : tfsTeamMapping.getTfsAreaPathsForTeam()) {
											// If the team is mapped for a specific set of area paths, then if the item's
											// area path matches
											// any of the mapped area path, the item can be considered mapped.
											if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
												check2 = true;
												break;
											}
										}
									}

									// If either of the conditions succeeds then it is a match.
									if (check1 || check2) {
										newSubItemMappingFound = true;
										matchedSyncMappers.add(syncMapper);
									}

								} else {
									// Without sub-area paths, only an exact match against the
									// team's area path or its listed paths counts.
									if (areaPath.equals(tfsTeamMapping.getTfsAreaPath())
											|| (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())
													&& tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
										newSubItemMappingFound = true;
										matchedSyncMappers.add(syncMapper);
									}
								}
							}
						} else {
							// If the area paths are disabled for the session, the iteration path
							// match alone maps the item to the team.
							newSubItemMappingFound = true;
							matchedSyncMappers.add(syncMapper);
						}
					}
				}
			}
		}

		HashMap<String, Object> result = new HashMap<String, Object>();

		// If multiple sync mappers are found for the item, find the first which maps
		// for the same area path as the item.
		if (PropertyValidator.isValid(matchedSyncMappers)) {

			newSubItemMappingFound = true;
			// Among several matches, keep the first whose team maps the item's exact area path; if
			// none does, all matches are kept.
			if (matchedSyncMappers.size() > 1) {
				for (ItemSyncMapper syncMapper : matchedSyncMappers) {

					TFSTeamMapping tfsTeamMapping = tfsTeamMappingMapByTeamId.get(syncMapper.getTeam().getId());
					if (areaPath.equals(tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())
							&& tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
						matchedSyncMappers.clear();
						matchedSyncMappers.add(syncMapper);
						break;
					}
				}
			}
		}

		TeamContainer newTeamContainer = null;
		boolean parentItemMappingFound = false;

		// If a sync mapper was found for the item, look for the matching team container
		// of its parent and reuse it for the item.
		if (PropertyValidator.isValid(matchedSyncMappers)) {

			// Each matched mapper replaces the item's team containers, so the last mapper
			// processed decides the item's team.
			for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

				// The parent item must be non-null whenever a sync mapper matched.
				if (PropertyValidator.isValid(parentItem.getTeamContainers())) {

					for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
						if (parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
								&& parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {

							// The item reuses the parent's TeamContainer instance rather than a
							// copy.
							newTeamContainer = parentTeamContainer;
							parentItemMappingFound = true;
							item.setTeamContainers(new ArrayList<>());
							item.getTeamContainers().add(newTeamContainer);
							item.applySprintDates(session, null, null);
							break;
						}
					}
				}

				// If the parent has no matching team container, create a suspended one and
				// add it to both the item and its parent.
				if (!parentItemMappingFound) {

					// The new container starts with activity suspended, and the same instance is
					// attached to both item and parent.
					newTeamContainer = new TeamContainer();
					newTeamContainer.setTeam(itemSyncMapper.getTeam());
					newTeamContainer.setContainer(itemSyncMapper.getContainer());
					newTeamContainer.setSuspendActivity(true);
					item.setTeamContainers(new ArrayList<>());
					item.getTeamContainers().add(newTeamContainer);
					item.applySprintDates(session, null, null);

					if (parentItem.getTeamContainers() == null) {
						parentItem.setTeamContainers(new ArrayList<>());
					}

					parentItem.getTeamContainers().add(newTeamContainer);
				}
			}
		}

		result.put("teamContainer", newTeamContainer);
		result.put("oldSubItemMappingFound", oldSubItemMappingFound);
		result.put("newSubItemMappingFound", newSubItemMappingFound);
		result.put("syncMappers", matchedSyncMappers);

		return result;
	}

	@Override
	public HashMap<String, Object> fetchUpdatedTFSItemsSinceLastSyncTime(String sessionBoardId, AlmAccount almAccount,
			HashMap<String, Object> params) {

		// The session board must exist, because the result is used without a check.
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		Session session = sessionBoard.getSession();

		String syncId = (String) params.get("syncId");
		// On the first sync only the current time is recorded, so changes are fetched from the
		// next sync on.
		if (PropertyValidator.isValid(session.getLastChangesSyncTime())) {

			Date lastSyncDate = session.getLastChangesSyncTime();

			// Collect the TFS ids of all the items of the session board.
			List<Item> allSessionBoardItems = itemRepository.findTFSIdsBySessionBoardsIdInAndTfsIdIsNotNull(sessionBoardId);
			ArrayList<String> allItemsTfsIds = new ArrayList<>();

			for (Item item : allSessionBoardItems) {
				allItemsTfsIds.add(item.getTfsId());
			}

			if (PropertyValidator.isValid(allItemsTfsIds)) {

				// Segregate the TFS items into chunks of 500.
				List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(allItemsTfsIds), 500);
				ArrayList<String> allItemsUpdated = new ArrayList<>();

				for (List<String> subSetOfTfsItems : subSetsOfTfsItems) {
					String updateItemWiql = createUpdatedItemsQuery(subSetOfTfsItems, lastSyncDate);

					// A chunk whose query throws contributes no ids, and the remaining chunks
					// still run.
					try {
						List<String> updatedTfsIds = getTfsItemsFromFilter(updateItemWiql, null, almAccount);
						if (PropertyValidator.isValid(updatedTfsIds)) {
							allItemsUpdated.addAll(updatedTfsIds);
						}
					} catch (BradevanJiraException ex) {
					}
				}

				Gson gson = new Gson();
				HashMap<String, Object> data = new HashMap();
				data.put("itemsUpdated", allItemsUpdated);

				// Progress is pushed twice, with the flag true before saving and false after.
				pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), true);

				// Pass on the ids of the TFS items updated since the last sync.
				params.put("updateItemIds", allItemsUpdated);

				// Save the items updated since the last sync.
				saveUpdatedTFSItemsSinceLastSyncTime(sessionBoard, almAccount, params);

				data = new HashMap();
				data.put("itemsUpdated", allItemsUpdated);

				pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), false);
			}
		} else {

			// If this is the first time, simply set the LastSyncTime property with the
			// current date and return.
			session.setLastChangesSyncTime(new Date());
			sessionRepository.save(session);

			HashMap<String, Object> data = new HashMap();
			Gson gson = new Gson();

			pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), false);
		}

		// Results reach the caller only through params and the progress updates.
		return null;
	}

}
