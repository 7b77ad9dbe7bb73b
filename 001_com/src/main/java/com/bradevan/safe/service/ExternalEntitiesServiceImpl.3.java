package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	
	@Autowired
	private BaseItemRepository baseItemRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

	// Builds the change text for one field; the previous value is taken from the next log entry after the given one that changed the same field.
	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String history = " changed ";
		String type = (String) mapPair.getKey();

		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false, breakLoop = false;

		// Entries before the given one are skipped. Scanning starts with the entry after it and
		// stops at the first later entry that touched the same field. If the given id is never
		// found, no "from" part is added.
		for (ItemLog itemLog : itemList) {
			if (breakLoop)
				break;

			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}

			if (startCheck) {
				
				String jsonChanges = itemLog.getChanges();
				if(jsonChanges == null)
					continue;
				
				Map<String, String> map;
				try {
					map = mapper.readValue(jsonChanges, Map.class);

					for (Iterator iterator = map.entrySet().iterator(); iterator
							.hasNext();) {
						HashMap.Entry pair = (HashMap.Entry) iterator.next();

						if (pair.getKey().equals(type)) {
							Map<Object, Object> map2 = (Map<Object, Object>) pair
									.getValue();

							if (type.equals("status")) {
								history += "from \"" + getObjectTitle(type, map2) + "\"";
							} 
							// Any match ends the scan, but only "status" contributes a previous
							// value. For other fields the first later change is consumed without
							// adding text.
							breakLoop = true;
							break;
						}
					}
				} catch (IOException e) {
					LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
				}
			}
		}

		Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
		
		// Responsible, probability and impact changes get no "to" part, so their text ends at "
		// changed ".
		if(!type.equals("responsible") && !type.equals("probability") && !type.equals("impact") ) {
			history += " to \"" + getObjectTitle(type, map2) + "\"";
		}
		
		return history;
	}

	/**
	 * Resolves a display value for a change entry: the status title or user full name by "id", or
	 * the map's own "title" for probability and impact. Returns null for other types or when the
	 * lookup finds nothing.
	 */
	private String getObjectTitle(String type, Map<Object, Object> map) {
		if (type.equals("status")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if (status != null) {
				return status.getTitle();
			}
		}

		if (type.equals("responsible")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if (responsible != null) {
				return responsible.getFullName();
			}
		}

		if(type.equals("probability") || type.equals("impact") ) {
		    String title = (String) map.get("title");
		    return title;
		}
		
		return null;

	}
	
	@Override
	public BaseItem filterExternalItems(BaseItem savedImpediment, BaseItem impediment) {
		Map<String, Object> externalItemIds = new HashMap<>();
		List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
		List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
		List<String> impedimentSessionIds = new ArrayList<>();
		for (BaseItemLink impdtContainer : savedImpedimentContainers) {
			if(PropertyValidator.isValid(impdtContainer.getSessionId())) {
				impedimentSessionIds.add(impdtContainer.getSessionId());
			}
		}
		// Duplicate session ids are dropped before the session lookup.
		impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());
		List<Session> sessions = sessionRepository.findByIdIn(impedimentSessionIds);
		List<String> savedLinkedItemsIds = new ArrayList<>();
		Map<String, Object> savedLinkedItemsById = new HashMap<>();
		List<Item> savedLinkedItems = new ArrayList<>();
		List<String> linkedItemsIds = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();
		for (BaseItemLink itemLink : savedImpedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				savedLinkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(linkedItems)) {
					savedLinkedItems.add(itemLink.getLinkedItem());
				}
			}
		}
		for (BaseItemLink itemLink : impedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId())) {
				linkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					linkedItems.add(itemLink.getLinkedItem());
				}
			}
		}
		// Only if active board items were found are the links rewritten and saved. Otherwise the
		// saved impediment is returned unchanged.
		HashMap<String,Object> activeBoardItemsMap = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>(), null, null);
		List<Item> list=(List<Item>) activeBoardItemsMap.get("linkedItems");
		if (PropertyValidator.isValid(list)) {
			setFeatureStoryPoints(savedLinkedItems);
			Map<String, Object> filteredKeys = savedLinkedItemsById;
			if (PropertyValidator.isValid(filteredKeys)) {
				// Incoming links are merged after the saved ones, so for the same item id the
				// incoming entry wins.
				externalItemIds.putAll(filteredKeys);
			}
			if (PropertyValidator.isValid(linkedItemsById)) {
				externalItemIds.putAll(linkedItemsById);
			}
			
			// Each saved link keeps a single entry for its own item id. The value is null when
			// neither map had that id.
			for (BaseItemLink itemLink : savedImpedimentContainers) {
				if(PropertyValidator.isValid(itemLink.getItemId())) {
					Map<String, Object> newLinkedItemById = new HashMap<>();
					newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));	
					itemLink.setLinkedItemById(newLinkedItemById);
				}
			}
			// Links are saved before the parent so the parent stores the saved link instances.
			savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);
			savedImpediment.setBaseItemLinks(savedImpedimentContainers);
			savedImpediment = baseItemRepository.save(savedImpediment);
			// Runs after both saves, so whatever it changes on the returned links is not persisted
			// by this method.
			for (BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
				itemLink.adjustLinkedItemIds();
			}
		}
		return savedImpediment;
	}

	private void getActiveSessionBoardAndLinkedItemsData(List<ObjectiveServiceVO> objectiveServiceVOList, Map<String,List<Session>> sessionsMap) {
		objectiveServiceVOList.forEach( objVo -> {
			List<Session> sessions = sessionsMap.get(objVo.getSessionId());
			if(PropertyValidator.isValid(sessions)) {
				sessions.forEach(session ->
						objVo.getActiveSessionBoardIds()
								.add(new ObjectId(session.getActiveSessionBoard()))
				);
			}
			if (PropertyValidator.isValid(objVo.getObjectiveAndOkrBaseItemLinks())) {
				List<BaseItemLink> impedimentContainers = objVo.getObjectiveAndOkrBaseItemLinks();
				for (BaseItemLink itemLink : impedimentContainers) {
					// Archived links are left out of both the id list and the id-to-data map.
					if (PropertyValidator.isValid(itemLink.getItemId())&&!itemLink.isArchive()) {
						objVo.getLinkedItemsIds().add(itemLink.getItemId());
						if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
							objVo.getLinkedItemsById().putAll(itemLink.getLinkedItemById());
						}
					}
				}
			}
		});
	}

	/**
	 * An item matches only if it sits on at least one active board and its own id is in one of the
	 * sets. All three sets are tested against the item's id, not against its origin or duplicate
	 * ids.
	 */
	private boolean doesItemBelongToSession(Item item, Set<String> activeSessionBoardIds, Set<String> objectIds,
			Set<String> duplicateOfIds, Set<String> originItemIds) {

		Set<String> itemSessionBoardIds = PropertyValidator.isValid(item.getSessionBoards()) ? item.getSessionBoards()
				.stream()
				.map(BaseEntity::getId)
				.collect(Collectors.toSet()) : null;

		boolean containsAnySessionBoardId = PropertyValidator.isValid(itemSessionBoardIds) &&
				itemSessionBoardIds.stream().anyMatch(activeSessionBoardIds::contains);

		boolean exists = false;
		if(containsAnySessionBoardId) {
			if ( PropertyValidator.isValid(objectIds)
					&& objectIds.contains(item.getId())) {
				exists = true;
			}

			if ( PropertyValidator.isValid(duplicateOfIds)
					&& duplicateOfIds
					.contains(item.getId())) {
				exists = true;
			}

			if (PropertyValidator.isValid(originItemIds)
					&& originItemIds.contains(item.getId())) {
				exists = true;
			}
		}

		return exists;
	}

	private Map<String, List<Item>> groupItemListBySessionId (List<Item> itemList,
			List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems) {
		// Returns null, not an empty map, when the query found nothing. Callers check the result
		// with isValid.
		if(!PropertyValidator.isValid(itemList)) {
			return null;
		}
		Map<String, List<Item>> groupedItemsBySessionId = new HashMap<String, List<Item>>();
		objectiveServiceVOList.forEach( objVo -> {
			if(PropertyValidator.isValid(objVo.getActiveSessionBoardIds()) && PropertyValidator.isValid(objVo.getLinkedItemsIds())) {

				Set<String> activeSessionBoardIds = objVo.getActiveSessionBoardIds()
						.stream()
						.map(ObjectId::toString)
						.collect(Collectors.toSet());
				Set<String> objectIds = new HashSet<>(objVo.getLinkedItemsIds());
				Set<String> duplicateOfIds;
				Set<String> originItemIds;
				// For the missing-item pass only the linked ids are checked. Otherwise the same
				// set serves all three checks.
				if (!forMissingItems) {
					originItemIds = objectIds;
					duplicateOfIds = originItemIds;
				}else {
					originItemIds = null;
					duplicateOfIds = null;
				}

				// Every qualifying VO gets an entry, possibly empty. If two VOs share a session
				// id, the later one replaces the earlier list. One item may be grouped under
				// several sessions.
				groupedItemsBySessionId.put(objVo.getSessionId(), new LinkedList<Item>());

				for (Iterator<Item> iterator = itemList.iterator(); iterator.hasNext();) {
					final Item item = iterator.next();

					if(doesItemBelongToSession(item, activeSessionBoardIds, objectIds, duplicateOfIds, originItemIds)){
						groupedItemsBySessionId.get(objVo.getSessionId()).add(item);
					}
				}
			}
		});
		return groupedItemsBySessionId;
	}

	private Map<String, List<Item>> getLinkedItemsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems){
		BasicDBObject matchCriteria;
		List<ObjectId> objectIds = new LinkedList<>();
		List<String> linkedItemsIds = new LinkedList<String>();
		ArrayList<ObjectId> activeSessionBoardsIds = new ArrayList<>();
		// The first VO's tenant is used for the whole combined query, so the list must not be
		// empty.
		String tenant = objectiveServiceVOList.get(0).getTenant();
		objectiveServiceVOList.forEach( objVo -> {
			if (PropertyValidator.isValid(objVo.getLinkedItemsIds()) && PropertyValidator.isValid(objVo.getActiveSessionBoardIds())) {
				objectIds.addAll(KendisUtils.getListAsObjectIds(objVo.getLinkedItemsIds()));
				if (forMissingItems) {
					// In the missing pass the query matches by stored keys instead of by ids.
					linkedItemsIds.addAll(objVo.getKeys());
				}else {
					linkedItemsIds.addAll(objVo.getLinkedItemsIds());
				}
				activeSessionBoardsIds.addAll(objVo.getActiveSessionBoardIds());
			}
		});

		if(forMissingItems) {
			matchCriteria = getMatchCriteriaForMissedItems(objectIds, linkedItemsIds, activeSessionBoardsIds, tenant);
		}else {
			matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, null, activeSessionBoardsIds, tenant);
		}
		List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);
		return groupItemListBySessionId(itemList, objectiveServiceVOList, forMissingItems);
	}

	private void getKeysFromLinkedItemIdsForAllSessions (List<ObjectiveServiceVO> objectiveServiceVOList) {
		objectiveServiceVOList.forEach( objVo -> {
			Set<String> ids = objVo.getLinkedItemsById().keySet();
			for (String id : ids) {
				if (PropertyValidator.isValid(objVo.getLinkedItemsById().get(id))) {
					Map<String, Object> obj = (Map<String, Object>) objVo.getLinkedItemsById().get(id);
					String localId = (String) obj.get("localId");
					if (!PropertyValidator.isValid(localId)) {
						String key = (String) obj.get("key");
						// Entries without a localId are indexed by key and session, e.g. key
						// "ABC-12" with session_id "s1" gives "ABC-12_s1". The same key may then
						// appear in several sessions without clashing.
						objVo.getIdByKey().put((key + "_" + obj.get("session_id")), id);
						objVo.getKeys().add(key);
					}
				}
			}
		});
	}

	private void setSessionBoardAndTcMapFromAllItems(Map<String, List<Item>> itemListBySessionId, Map<String, SessionBoard> sessionIdAgainstSessionBoard, 
																								  Map<String, TeamContainer> tcIdAgainstTC){
		if(!PropertyValidator.isValid(itemListBySessionId)) {
			return;
		}
		List<Item> allItemList = itemListBySessionId.values().stream().flatMap(List::stream).collect(Collectors.toList());
		Map<String, SessionBoard> sessionBoardMap = getUniqueSessionBoardData(allItemList);
		Map<String, TeamContainer> teamContainerMap = getUniqueTeamContainerData(allItemList);
		if (PropertyValidator.isValid(sessionBoardMap)) {
			sessionIdAgainstSessionBoard.putAll(sessionBoardMap);
		}
		if (PropertyValidator.isValid(teamContainerMap)) {
			tcIdAgainstTC.putAll(teamContainerMap);
		}
	}

	@Override
	public void setActiveBoardItemsForAllSessions(Map<String,List<Session>> sessionsMap, List<ObjectiveServiceVO> objectiveServiceVOList, HashMap<String,Boolean> addFieldInItem) {
		getActiveSessionBoardAndLinkedItemsData(objectiveServiceVOList, sessionsMap);
		Map<String, List<Item>> itemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, false);
		Map<String, SessionBoard> sessionIdAgainstSessionBoard = new HashMap<>();
		Map<String, TeamContainer> tcIdAgainstTeamContainer = new HashMap<>();
		setSessionBoardAndTcMapFromAllItems(itemListBySessionId, sessionIdAgainstSessionBoard, tcIdAgainstTeamContainer);
		objectiveServiceVOList.forEach( objVo -> {
			List<Item> itemList = PropertyValidator.isValid(itemListBySessionId) ? itemListBySessionId.get(objVo.getSessionId()) : null;
			if (PropertyValidator.isValid(itemList)) {
				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				objVo.setLinkedItemsIds(itemIds);
				objVo.setLinkedItems(itemList);
				for (Item item : itemList) {
					List<SessionBoard> itemSessionBoard = item.getSessionBoards();
					List<TeamContainer> itemTeamContainers = item.getTeamContainers();
					// Board and team references are replaced by the fully loaded objects fetched
					// for all sessions. An id missing from the map yields a null element.
					if (PropertyValidator.isValid(sessionIdAgainstSessionBoard) && !sessionIdAgainstSessionBoard.isEmpty()) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for(SessionBoard sb : itemSessionBoard) {
							sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
						}
						item.setSessionBoards(sessionBoards);
					}
					if (PropertyValidator.isValid(tcIdAgainstTeamContainer) && !tcIdAgainstTeamContainer.isEmpty()) {
						List<TeamContainer> teamContainers = new ArrayList<>();
						for(TeamContainer tc : itemTeamContainers) {
							teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
						}
						item.setTeamContainers(teamContainers);
					}
					if (!itemIds.contains(item.getId())){
						itemIds.add(item.getId());
					}
					if (PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink);
					}
					if (objVo.getExternalIds() != null) {
						objVo.getExternalIds().put(item.getId(), toSimpleObject(item));
					}
					if(objVo.getLinkedItemsById() != null) {
						// Removing the found item, and its origin and duplicate ids, leaves
						// linkedItemsById holding only links that no query has matched yet. The
						// key lookup and the final id merge rely on that.
						objVo.getLinkedItemsById().remove(item.getId());
						if(PropertyValidator.isValid(item.getOriginItemId())){
							objVo.getLinkedItemsById().remove(item.getOriginItemId());
						}
						if(PropertyValidator.isValid(item.getDuplicateOfId())){
							objVo.getLinkedItemsById().remove(item.getDuplicateOfId());
						}
						if (PropertyValidator.isValid(item.getJiraId())) {
							// Items are keyed by Jira key when they have a Jira id, otherwise by
							// TFS id.
							objVo.getExternalItemsMap().put(item.getJiraKey(), item);
						}else if (PropertyValidator.isValid(item.getTfsId())) {
							objVo.getExternalItemsMap().put(item.getTfsId(), item);
						}
					}
				}
			}else {
				// A session whose links matched no item gets an empty id list. The missing-item
				// query skips VOs without linked ids, so this session only gets back the leftover
				// ids from linkedItemsById.
				objVo.getLinkedItemsIds().clear();
			}
		});
		// Keys are collected only after the first pass has removed every resolved item from
		// linkedItemsById, so only entries still unresolved are searched again by key. Moving this
		// call earlier would re-query items that were already found.
		getKeysFromLinkedItemIdsForAllSessions(objectiveServiceVOList);
		Map<String, List<Item>> missedItemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, true);
		Map<String, SessionBoard> sessionIdAgainstSessionBoardForMissing = new HashMap<>();
		Map<String, TeamContainer> tcIdAgainstTeamContainerForMissing = new HashMap<>();
		setSessionBoardAndTcMapFromAllItems(missedItemListBySessionId, sessionIdAgainstSessionBoardForMissing, tcIdAgainstTeamContainerForMissing);
		if(PropertyValidator.isValid(missedItemListBySessionId)) {
			objectiveServiceVOList.forEach( objVo -> {
				if (objVo.getLinkedItemsIds() != null && objVo.getLinkedItemsById() != null) {
					List<Item> itemList = missedItemListBySessionId.get(objVo.getSessionId());
					if (PropertyValidator.isValid(itemList)) {
						for (Item item : itemList) {
							List<SessionBoard> itemSessionBoard = item.getSessionBoards();
							List<TeamContainer> itemTeamContainers = item.getTeamContainers();
							if (PropertyValidator.isValid(sessionIdAgainstSessionBoardForMissing) && !sessionIdAgainstSessionBoardForMissing.isEmpty()) {
								List<SessionBoard> sessionBoards = new ArrayList<>();
								for (SessionBoard sb : itemSessionBoard) {
									sessionBoards.add(sessionIdAgainstSessionBoardForMissing.get(sb.getId()));
								}
								item.setSessionBoards(sessionBoards);
							}
							if (PropertyValidator.isValid(tcIdAgainstTeamContainerForMissing) && !tcIdAgainstTeamContainerForMissing.isEmpty()) {
								List<TeamContainer> teamContainers = new ArrayList<>();
								for (TeamContainer tc : itemTeamContainers) {
									teamContainers.add(tcIdAgainstTeamContainerForMissing.get(tc.getId()));
								}
								item.setTeamContainers(teamContainers);
							}
							String externalLink = getItemLink(item);
							item.setExternalReferenceURL(externalLink);
							if (PropertyValidator.isValid(item.getSessionBoards())) {
								// The session id comes from the item's first board only. It has to
								// match the key + "_" + session_id form built in
								// getKeysFromLinkedItemIdsForAllSessions, or the stale entry is
								// not removed.
								String sId = item.getSessionBoards().get(0).getSession().getId();
								if (PropertyValidator.isValid(item.getJiraId())) {
									if (objVo.getIdByKey().containsKey(item.getJiraKey() + "_" + sId)) {
										objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getJiraKey() + "_" + sId));
									}
								}else if (PropertyValidator.isValid(item.getTfsId())) {
									if (objVo.getIdByKey().containsKey(item.getTfsId() + "_" + sId)) {
										objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getTfsId() + "_" + sId));
									}
								}
								// Items already recorded in externalIds by the first pass are not
								// added a second time.
								if(!objVo.getExternalIds().containsKey(item.getId())) {
									objVo.getLinkedItems().add(item);
									objVo.getLinkedItemsIds().add(item.getId());
								}
							}
						}
					}
					// Links still unmatched after both queries are added back by their stored id,
					// so they stay in linkedItemsIds even though no item was loaded for them.
					Set<String> ids = objVo.getLinkedItemsById().keySet();
					if (PropertyValidator.isValid(ids)) {
						objVo.getLinkedItemsIds().addAll(ids);
					}
				}
			});
		}

		// Story points are filled unless the caller passes featureStoryPoints explicitly as false.
		Boolean setFeatureStoryPoints = true;
		if(PropertyValidator.isValid(addFieldInItem)
				&& PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints"))) {
			setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
		}

		if (setFeatureStoryPoints) {
			setFeatureStoryPointsForAllItemsInSessions(objectiveServiceVOList);
		}

	}

}
