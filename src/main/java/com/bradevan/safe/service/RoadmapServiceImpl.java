/*
 * Builds roadmap board data for a session board and for the session boards of the same session in
 * earlier states, computes roadmap progress series over a date range, and unlinks backlog items
 * from a board. getBoardPreviousState finds the earlier boards and puts the active board last.
 * Both roadmap methods then load each board's items from MongoDB, filtered by the current user's
 * tenant and archive=false, and turn each raw document into an Item. Earlier boards yield flat
 * item maps, which the active board reads to record each item's earlier start and end dates before
 * statuses, links and dependencies are loaded in bulk. A user context with a current company must
 * be present, because every query reads its tenant.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatus;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatusRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("roadmapService")
@Transactional
class RoadmapServiceImpl implements RoadmapService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RoadmapServiceImpl.class);

	/**
	 * Supplies the MongoTemplate used for the raw collection queries below. Those queries return
	 * DBObjects rather than mapped entities.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private TimeSeriesSyncStatusRepository timeSeriesSyncStatusRepository;

	@Autowired
	private StatusRepository statusRepository;

	/**
	 * Passed to TimeSeriesUtils together with statusRepository when progress series are built.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TimeSeriesRepository timeSeriesRepository;

	/**
	 * Loads every team container referenced by any item of any board with a single query, keyed by
	 * container id. Each TeamContainer holds only id stubs for its team and container.
	 * createItemSmartForReport later swaps these stubs for the objects of the board being
	 * processed. A null or empty input returns an empty map without querying.
	 */
	private Map<String, TeamContainer> getTeamContainers(Map<String, List<DBObject>> itemsByBoard) {

		Map<String, TeamContainer> teamContainerMap = new HashMap<>();
		if (!PropertyValidator.isValid(itemsByBoard)) {
			return teamContainerMap;
		}

		// A set, so a container referenced by items on several boards is requested once. For
		// example, boards A and B both pointing at container X give one id in the $in list.
		Set<String> teamContainerIds = new HashSet<>();
		for (List<DBObject> itemList : itemsByBoard.values()) {
			itemList.forEach(item -> {
				if (PropertyValidator.isValid(item.get("teamContainers"))) {
					List<DBRef> teamContainerRefs = (List<DBRef>) item.get("teamContainers");
					teamContainerRefs.forEach(ref -> {
						teamContainerIds.add(ref.getId().toString());
					});
				}

			});
		}

		// The $in on _id restricts the query to the collected ids. The tenant and archive criteria
		// drop containers of other companies or archived ones, and those ids are then missing from
		// the map.
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		query.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(teamContainerIds)));

		// try-with-resources closes the cursor even when reading a document throws.
		try (DBCursor cursor = customRepositoryImpl.getMongoTemplate()
				.getCollection("teamContainer").find(query.getQueryObject())) {

			while (cursor.hasNext()) {

				BasicDBObject object = (BasicDBObject) cursor.next();

				TeamContainer teamContainer = new TeamContainer();
				String id = DBUtils.getIdFromDBObject(object);
				teamContainer.setId(id);
				teamContainer.setOriginItemId(object.getString("originItemId"));
				// Only the referenced id is kept here, so the full Team is never loaded by this
				// query.
				if (PropertyValidator.isValid(object.get("team"))) {
					DBRef teamRef = (DBRef) object.get("team");
					Team team = new Team(teamRef.getId().toString());
					teamContainer.setTeam(team);
				}

				if (PropertyValidator.isValid(object.get("container"))) {
					DBRef containerRef = (DBRef) object.get("container");
					Container container = new Container(containerRef.getId().toString());
					teamContainer.setContainer(container);
				}

				teamContainerMap.put(teamContainer.getId(), teamContainer);

			}
		} catch (Exception ex) {
			// Errors are logged, not rethrown. The caller gets whatever containers were read
			// before the failure, possibly none.
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return teamContainerMap;
	}

	/**
	 * Fetches the items of several session boards in one query and groups them by board id. An
	 * item is added to the list of every board in its sessionBoards field, including boards that
	 * were not requested. An item on two requested boards therefore appears in both lists as the
	 * same DBObject. A null or empty id list returns an empty map without querying.
	 */
	private Map<String, List<DBObject>> getBoardItemsForSmartReport(List<ObjectId> sessionBoardIds) {
		Map<String, List<DBObject>> allItemsByBoard = new HashMap<>();

		if (!PropertyValidator.isValid(sessionBoardIds)) {
			return allItemsByBoard;
		}

		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
		query.with(new Sort(Sort.Direction.ASC, "sequence"));

		// The cursor is sorted by backlogSequence ascending, so each board's list keeps that order
		// as items are appended.
		try (DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
				.getCollection(KendisUtils.dbName(Item.class)).find(query.getQueryObject())
				.sort(new BasicDBObject("backlogSequence", 1));) {

			while (dbCursorPrefix.hasNext()) {

				DBObject item = dbCursorPrefix.next();

				if (PropertyValidator.isValid(item.get("sessionBoards"))) {
					List<DBRef> sessionBoardRefs = (List<DBRef>) item.get("sessionBoards");
					sessionBoardRefs.forEach(ref -> {
						// The list for a board is created the first time an item names that board.
						// Boards with no items get no key, and a lookup for them returns null.
						allItemsByBoard.computeIfAbsent(ref.getId().toString(), k -> new LinkedList<>()).add(item);
					});
				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return allItemsByBoard;
	}

	/**
	 * Single-board variant used by getroadMapBoardData. new ObjectId throws
	 * IllegalArgumentException when the id is not a valid ObjectId string. The whole result is
	 * read into memory by toArray.
	 */
	private List<DBObject> getBoardItems(String sessionBoard) {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoard)));
		query.with(new Sort(Sort.Direction.ASC, "sequence"));

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
				.find(query.getQueryObject()).sort(new BasicDBObject("backlogSequence", 1));

		List<DBObject> allItems = dbCursorPrefix.toArray();

		return allItems;
	}

	/**
	 * Loads status documents whose _id is in the given list for the current tenant, skipping
	 * archived ones. The list holds the raw id objects taken from DBRefs, so they match _id
	 * without any conversion.
	 */
	private List<DBObject> getBoardStatus(ArrayList<Object> allStatuses) {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("_id").in(allStatuses));

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
				.getCollection("status").find(query.getQueryObject());

		List<DBObject> _statusesRaw = dbCursorPrefix.toArray();

		return _statusesRaw;
	}

	/**
	 * Finds the session board by id and, for every State whose sequence is lower than its state's,
	 * the board of the same session in that state. For example, with states of sequence 1, 2 and 3
	 * and the active board at 3, stateSessionBoards becomes the boards of 1 and 2 followed by the
	 * active board. sessionBoardStateArray gets one entry per earlier state. The keys are only put
	 * after the loop, so any failure, such as a state with no board, leaves the returned map
	 * empty.
	 */
	private HashMap<String, Object> getBoardPreviousState(String sessionBoardId) {

		HashMap<String, Object> responce = new HashMap<>();
		try {

			SessionBoard activeSessionBoard = sessionBoardRepository.findOne(sessionBoardId);

			Session session = sessionRepository.findOne(activeSessionBoard.getSession().getId());

			ArrayList<SessionBoard> stateSessionBoards = new ArrayList<>();

			ArrayList<Object> sessionBoardStateArray = new ArrayList<>();

			List<State> allStates = stateRepository.findAll();

			// States are visited in the order findAll returns them, and that order carries into
			// both lists.
			for (State s : allStates) {
				if (s.getSequence() < activeSessionBoard.getState().getSequence()) {

					HashMap<String, Object> tempSessionBoardStateMap = new HashMap<>();
					SessionBoard temSessionBoard = sessionBoardRepository.findOneBySessionAndState(session, s);

					tempSessionBoardStateMap.put("sequence", s.getSequence());
					tempSessionBoardStateMap.put("title", s.getTitle());
					tempSessionBoardStateMap.put("sessionBoardId", String.valueOf(temSessionBoard.getId()));

					sessionBoardStateArray.add(tempSessionBoardStateMap);

					stateSessionBoards.add(temSessionBoard);
				}
			}

			// The active board is added last, so callers processing the list in order see every
			// earlier board before it.
			stateSessionBoards.add(activeSessionBoard);

			responce.put("activeSessionBoard", activeSessionBoard);
			responce.put("session", session);
			responce.put("stateSessionBoards", stateSessionBoards);
			responce.put("sessionBoardStateArray", sessionBoardStateArray);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return responce;
	}

	/**
	 * Indexes the board's teams and containers by id so items can swap id-only references for the
	 * board's own objects. A later entry with a duplicate id overwrites the earlier one. If either
	 * list is null the exception is logged and null is returned.
	 */
	private HashMap<String, Object> boardTeamSprintAndIssueTypeMap(SessionBoard currentSessionBoard) {
		try {

			HashMap<String, Object> responseJson = new HashMap<>();

			HashMap<String, Team> teamsMapById = new HashMap<>();
			HashMap<String, Container> containerMapById = new HashMap<>();

			List<Team> teams = currentSessionBoard.getTeams();
			List<Container> containers = currentSessionBoard.getContainers();

			teams.forEach(team -> {
				teamsMapById.put(team.getId(), team);
			});
			containers.forEach(container -> {
				containerMapById.put(container.getId(), container);
			});

			responseJson.put("teamsMapById", teamsMapById);

			responseJson.put("containerMapById", containerMapById);

			return responseJson;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return null;
	}

	/**
	 * The key that matches an item across state boards. Copies of an item carry the source item's
	 * id as originItemId, so a copy on the active board and on an earlier board share a key. An
	 * item without originItemId falls back to its own id.
	 */
	private String checkItemOriginItemIdORId(Item item) {
		if (PropertyValidator.isValid(item.getOriginItemId())) {
			return String.valueOf(item.getOriginItemId());
		} else {
			return String.valueOf(item.getId());
		}
	}

	/**
	 * stateSessionBoardsData maps each earlier board id to that board's flat item map, keyed as in
	 * checkItemOriginItemIdORId. For each earlier board the item gets an entry with startDate and
	 * endDate from the matching earlier item, or an empty map when that board has no match. For
	 * example, with boards P1 and P2 and a match only on P1, states becomes P1 mapped to its dates
	 * and P2 mapped to an empty map.
	 */
	private void compareItemWithPreviousStates(Item item, HashMap<String, Object> stateSessionBoardsData) {

		HashMap<String, Object> stateSessionData = new HashMap<>();

		for (String key : stateSessionBoardsData.keySet()) {

			HashMap<String, Object> sessionData = (HashMap<String, Object>) stateSessionBoardsData.get(key);
			HashMap<String, Object> stateSessionDateMap = new HashMap<>();

			// The lookup key is computed twice. Both calls give the same value because the item is
			// not changed in between.
			if (PropertyValidator.isValid(item) && sessionData.containsKey(checkItemOriginItemIdORId(item))) {
				Item previousStateItem = (Item) sessionData.get(checkItemOriginItemIdORId(item));
				stateSessionDateMap.put("startDate", previousStateItem.getStartDate());
				stateSessionDateMap.put("endDate", previousStateItem.getEndDate());
			}

			stateSessionData.put(String.valueOf(key), stateSessionDateMap);
		}

		item.setStates(stateSessionData);

	}

	/**
	 * With comparisonFlag false, returns every item of the board keyed by originItemId or id,
	 * which is what earlier boards need for date comparison. With it true, also attaches
	 * earlier-state dates, loaded statuses, item links and dependencies, and returns only FEATURE
	 * items. Their children are reachable through subItems. Collections passed to
	 * createItemSmartForReport gather status and link ids so each kind is fetched with one query.
	 * Any exception is logged and null is returned.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> processDataBasedOnStateForSmartReport(List<DBObject> boardStateItems,
			SessionBoard sessionBoard, Map<String, TeamContainer> teamContainerData,
			Map<String, Team> currentStateTeamsMapById, Map<String, Container> currentStateContainerMapById,
			Map<String, IssueType> issueTypeMapById, HashMap<String, Object> stateSessionBoardsData,
			boolean comparisonFlag) {
		try {

			ArrayList<Object> allStatuses = new ArrayList<>();
			Map<String, String> statusMapById = new HashMap<>();

			List<String> itemLinks = new ArrayList<>();
			HashMap<String, String> itemLinkMapById = new HashMap<>();

			List<String> jiraLinks = new ArrayList<>();
			Map<String, String> jiraLinkMapById = new HashMap<>();

			Map<String, ArrayList<Item>> childItemsByParentId = new HashMap<>();
			Map<String, Object> currentStateItemsMapById = new HashMap<>();
			Map<String, Object> currentStateLinearItemsMapById = new HashMap<>();
			// The session's combined additional fields, which putCustomeValuesAsText below uses to
			// turn each item's jiraFieldByKey values into text.
			Set<ItemJiraFieldMap> fields = sessionBoard.getSession().combineAdditionalFields(null, null, true, null);

			if (PropertyValidator.isValid(boardStateItems)) {
				boardStateItems.forEach(dbItem -> {

					Item item = createItemSmartForReport(dbItem, teamContainerData, statusMapById, allStatuses,
							itemLinkMapById, itemLinks, jiraLinkMapById, jiraLinks, currentStateTeamsMapById,
							currentStateContainerMapById, issueTypeMapById);
					// Two items with the same key on one board leave only the later one in the
					// flat map.
					currentStateLinearItemsMapById.put(checkItemOriginItemIdORId(item), item);
					item.putCustomeValuesAsText((Map) dbItem.get("jiraFieldByKey"), fields, null);

					if (item.getType().equals(Item.FEATURE)) {
						currentStateItemsMapById.put(checkItemOriginItemIdORId(item), item);
						// Children register under their parent's id, and a feature under its own
						// id, through the same computeIfAbsent. A child listed before its feature
						// therefore still ends up in the feature's subItems, because both share
						// one list object.
						List<Item> subItems = childItemsByParentId.computeIfAbsent(item.getId(),
								k -> new ArrayList<Item>());
						item.setSubItems(subItems);
					} else if (PropertyValidator.isValid(item.getParent())) {
						List<Item> subItems = childItemsByParentId.computeIfAbsent(item.getParent().getId(),
								k -> new ArrayList<Item>());
						subItems.add(item);
					} else {
						// Non-feature items without a parent stay in the flat map but belong to no
						// feature's subItems.
						LOGGER.debug("Item does not have parent : " + item.getJiraKey() + " : " + item.getId());
					}

				});
			}

			// Earlier boards stop here, so the bulk link, dependency and status queries run only
			// for the active board.
			if (!comparisonFlag) {
				return currentStateLinearItemsMapById;
			}

			// One query each for all link ids, dependency ids and status ids collected while the
			// items were built.
			List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn(itemLinks);

			List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn(jiraLinks);

			List<DBObject> _statusesRaw = getBoardStatus(allStatuses);

			ArrayList<Status> _statuses = new ArrayList<>();

			if (PropertyValidator.isValid(_statusesRaw)) {
				_statusesRaw.forEach(vo -> _statuses.add(new Status(vo)));
			}
			Map<String, ItemLink> _itemLinksMap = new HashMap<>();
			Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<>();
			Map<String, Status> _statusesMap = new HashMap<>();

			if (PropertyValidator.isValid(_itemLinks)) {
				_itemLinks.forEach(item -> _itemLinksMap.put(item.getId(), item));
			}

			if (PropertyValidator.isValid(_jiraLinks)) {
				_jiraLinks.forEach(item -> _jiraLinksMap.put(item.getId(), item));
			}

			if (PropertyValidator.isValid(_statuses)) {
				_statuses.forEach(item -> {
					// The workflow fields are cleared before the status is shared by every item
					// that references it.
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					_statusesMap.put(item.getId(), item);
				});
			}

			// Walks the flat map so features and children alike are updated. Children are the same
			// objects as those in the features' subItems lists.
			if (PropertyValidator.isValid(currentStateLinearItemsMapById)) {
				for (Object it : currentStateLinearItemsMapById.values()) {
					Item item = (Item) it;

					compareItemWithPreviousStates(item, stateSessionBoardsData);

					// The stub status's id selects the loaded Status. An id that is absent,
					// archived or from another tenant gives null as the item's status.
					item.setStatus(_statusesMap.get(item.getStatus().getId()));

					/* Removing item Links from board if does not find any relation */

					List<ItemLink> orgItemLinks = item.getItemLinks();
					// Id-only link stubs are replaced by the loaded links. Links the repository
					// did not return are dropped from the item.
					if (PropertyValidator.isValid(orgItemLinks)) {
						ArrayList<ItemLink> newItemLinks = new ArrayList<>();

						orgItemLinks.forEach(link -> {
							ItemLink newlink = _itemLinksMap.get(link.getId());
							if (PropertyValidator.isValid(newlink)) {
								if (PropertyValidator.isValid(newlink.getWfStatus())) {
									newlink.getWfStatus().setWorkFlow(null);
									newlink.getWfStatus().setWorkFlowItemType(null);
								}
								newItemLinks.add(newlink);
							}
						});
						item.setItemLinks(newItemLinks);
					}

					/* Removing Jira Links from board if does not find any relation */

					List<ItemJiraDependency> orgJiraLinks = item.getJiraDependencies();
					if (PropertyValidator.isValid(orgJiraLinks)) {
						ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();

						orgJiraLinks.forEach(link -> {
							if (PropertyValidator.isValid(link)) {
								if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
									ItemJiraDependency almLink = _jiraLinksMap.get(link.getId());

									// Fills in a missing dependency id when both source and target
									// item ids are present. The link type is split on "-", and a
									// second part of "Reverse" puts the target first. For example,
									// with source tfsId 10 and target 20, a type ending in
									// -Reverse gives "20-10", any other second part gives "10-20",
									// and a type with no "-" leaves the id unset. The loaded
									// dependency is shared, so the id set here is seen by every
									// other item that references it.
									if (!PropertyValidator.isValid(almLink.getJiraDependencyId())
											&& PropertyValidator.isValid(almLink.getSourceItemId())
											&& PropertyValidator.isValid(almLink.getTargetItemId())) {

										String type[] = almLink.getTfsLinkType().split("-");
										List<String> typeList = Arrays.asList(type);

										if (typeList.size() > 1) {
											if (typeList.get(1).equals("Reverse")) {
												almLink.setJiraDependencyId(almLink.getTargetTFSItem().getTfsId() + "-"
														+ almLink.getSourceTFSItem().getTfsId());
											} else {
												almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-"
														+ almLink.getTargetTFSItem().getTfsId());
											}
										}
									}
									// Loaded dependencies are kept even when no id could be built.
									// Ids the repository did not return are dropped.
									newJiraLinks.add(_jiraLinksMap.get(link.getId()));
								}
							}

						});

						item.setJiraDependencies(newJiraLinks);
					}

				}
			}

			// Only features go back to the caller. Children are reached through their subItems.
			return currentStateItemsMapById;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return null;
	}

	/**
	 * Same two modes and result as processDataBasedOnStateForSmartReport. The difference is that
	 * items are built by createItemForReport, which reads each team container from the database
	 * per reference instead of from a preloaded map.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> processDataBasedOnState(List<DBObject> boardStateItems, SessionBoard sessionBoard,
			HashMap<String, Team> currentStateTeamsMapById, HashMap<String, Container> currentStateContainerMapById,
			HashMap<String, IssueType> issueTypeMapById, HashMap<String, Object> stateSessionBoardsData,
			boolean comparisonFlag, HashMap<String, Object> _itemMapByLinkType) {
		try {

			ArrayList<Object> allStatuses = new ArrayList<>();
			HashMap<String, String> statusMapById = new HashMap<>();

			ArrayList<String> itemLinks = new ArrayList<>();
			HashMap<String, String> itemLinkMapById = new HashMap<>();

			ArrayList<String> jiraLinks = new ArrayList<>();
			HashMap<String, String> jiraLinkMapById = new HashMap<>();

			Map<String, ArrayList<Item>> childItemsByParentId = new HashMap<>();
			HashMap<String, Object> currentStateItemsMapById = new HashMap<>();
			HashMap<String, Object> currentStateLinearItemsMapById = new HashMap<>();
			Set<ItemJiraFieldMap> fields = sessionBoard.getSession().combineAdditionalFields(null, null, true, null);
		
			if (PropertyValidator.isValid(boardStateItems)) {
				for (int itemIndex = 0; itemIndex < boardStateItems.size(); itemIndex++) {
					DBObject vo = boardStateItems.get(itemIndex);

					Item item = createItemForReport(vo, statusMapById, allStatuses, itemLinkMapById, itemLinks,
							jiraLinkMapById, jiraLinks, currentStateTeamsMapById, currentStateContainerMapById,
							issueTypeMapById);
					currentStateLinearItemsMapById.put(checkItemOriginItemIdORId(item), item);
					item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, null);
					
					if (item.getType().equals(Item.FEATURE)) {
						currentStateItemsMapById.put(checkItemOriginItemIdORId(item), item);
						// Same sharing as with computeIfAbsent: a feature and its children use the
						// one list stored under the feature's id, whichever is seen first.
						ArrayList<Item> subItems = childItemsByParentId.get(item.getId());
						if (subItems == null) {
							subItems = new ArrayList<>();
							childItemsByParentId.put(item.getId(), subItems);
						}
						item.setSubItems(subItems);
					} else if (PropertyValidator.isValid(item.getParent())) {
						ArrayList<Item> subItems = childItemsByParentId.get(item.getParent().getId());
						if (subItems == null) {
							subItems = new ArrayList<>();
							childItemsByParentId.put(item.getParent().getId(), subItems);
						}
						subItems.add(item);
					} else {
						LOGGER.debug("Item does not have parent : " + item.getJiraKey() + " : " + item.getId());
					}
				}
			}

			// Earlier boards return the flat map of all items before any bulk loading.
			if (!comparisonFlag) {
				return currentStateLinearItemsMapById;
			}

			List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn(itemLinks);

			List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn(jiraLinks);

			List<DBObject> _statusesRaw = getBoardStatus(allStatuses);

			ArrayList<Status> _statuses = new ArrayList<>();

			if (PropertyValidator.isValid(_statusesRaw)) {
				_statusesRaw.forEach(vo -> _statuses.add(new Status(vo)));
			}
			Map<String, ItemLink> _itemLinksMap = new HashMap<>();
			Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<>();
			Map<String, Status> _statusesMap = new HashMap<>();

			if (PropertyValidator.isValid(_itemLinks)) {
				_itemLinks.forEach(item -> _itemLinksMap.put(item.getId(), item));
			}

			if (PropertyValidator.isValid(_jiraLinks)) {
				_jiraLinks.forEach(item -> _jiraLinksMap.put(item.getId(), item));
			}

			if (PropertyValidator.isValid(_statuses)) {
				_statuses.forEach(item -> {
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					_statusesMap.put(item.getId(), item);
				});
			}

			// As in the smart-report variant, each item gets its earlier-state dates, its loaded
			// status, and the surviving links and dependencies.
			if (PropertyValidator.isValid(currentStateLinearItemsMapById)) {
				for (Object it : currentStateLinearItemsMapById.values()) {
					Item item = (Item) it;

					compareItemWithPreviousStates(item, stateSessionBoardsData);

					item.setStatus(_statusesMap.get(item.getStatus().getId()));

					/* Removing item Links from board if does not find any relation */

					List<ItemLink> orgItemLinks = item.getItemLinks();
					if (PropertyValidator.isValid(orgItemLinks)) {
						ArrayList<ItemLink> newItemLinks = new ArrayList<>();

						orgItemLinks.forEach(link -> {
							ItemLink newlink = _itemLinksMap.get(link.getId());
							if (PropertyValidator.isValid(newlink)) {
								if (PropertyValidator.isValid(newlink.getWfStatus())) {
									newlink.getWfStatus().setWorkFlow(null);
									newlink.getWfStatus().setWorkFlowItemType(null);
								}
								newItemLinks.add(newlink);
							}
						});
						item.setItemLinks(newItemLinks);
					}

					/* Removing Jira Links from board if does not find any relation */

					List<ItemJiraDependency> orgJiraLinks = item.getJiraDependencies();
					if (PropertyValidator.isValid(orgJiraLinks)) {
						ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();

						orgJiraLinks.forEach(link -> {
							if (PropertyValidator.isValid(link)) {
								if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
									ItemJiraDependency almLink = _jiraLinksMap.get(link.getId());

									// Builds the missing dependency id from the link type as
									// described in the smart-report variant. A second part of
									// "Reverse" puts the target's tfsId first.
									if (!PropertyValidator.isValid(almLink.getJiraDependencyId())
											&& PropertyValidator.isValid(almLink.getSourceItemId())
											&& PropertyValidator.isValid(almLink.getTargetItemId())) {

										String type[] = almLink.getTfsLinkType().split("-");
										List<String> typeList = Arrays.asList(type);

										if (typeList.size() > 1) {
											if (typeList.get(1).equals("Reverse")) {
												almLink.setJiraDependencyId(almLink.getTargetTFSItem().getTfsId() + "-"
														+ almLink.getSourceTFSItem().getTfsId());
											} else {
												almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-"
														+ almLink.getTargetTFSItem().getTfsId());
											}
										}
									}
									newJiraLinks.add(_jiraLinksMap.get(link.getId()));
								}
							}

						});

						item.setJiraDependencies(newJiraLinks);
					}

				}
			}

			return currentStateItemsMapById;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return null;
	}

	/**
	 * Loads all state boards' items in one query and all their team containers in another, then
	 * processes the boards in list order. Earlier boards go into sessionBoardData under their id,
	 * with comparison off. The active board comes last, so all earlier data is present when it is
	 * compared, and its features go under "sessionBoardItems". The map also carries
	 * "sessionBoardStateArray". On any exception the error is logged and null is returned.
	 */
	@Override
	public Map<String, Object> getRoadMapDataForSmartReport(String sessionBoardId, String requestId) {
		Map<String, Object> responseJson = new HashMap<>();
		try {

			long startTime = System.currentTimeMillis();

			HashMap<String, Object> boardStateMap = getBoardPreviousState(sessionBoardId);

			SessionBoard activeSessionBoard = (SessionBoard) boardStateMap.get("activeSessionBoard");

			// All issue types are indexed by id once and shared by every board's items.
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapByIds = new HashMap<>();

			issueTypes.forEach(issueType -> {
				issueTypeMapByIds.put(issueType.getId(), issueType);
			});

			@SuppressWarnings("unchecked")
			List<SessionBoard> stateSessionBoards = (List<SessionBoard>) boardStateMap.get("stateSessionBoards");

			HashMap<String, Object> sessionBoardData = new HashMap<>();

			// Board ids are turned into ObjectIds for the $in query. Results come back keyed by
			// the ObjectId's string form, which is what sessionBoard.getId() is looked up with.
			List<ObjectId> sessionBoardIds = stateSessionBoards.stream()
					.map(sessionBoard -> new ObjectId(sessionBoard.getId())).collect(Collectors.toList());

			Map<String, List<DBObject>> stateItemsBySessionBoardId = getBoardItemsForSmartReport(sessionBoardIds);
			Map<String, TeamContainer> teamContainerById = getTeamContainers(stateItemsBySessionBoardId);
			startTime = System.currentTimeMillis();
			for (SessionBoard sessionBoard : stateSessionBoards) {
				HashMap<String, Object> boardsTeamSprintAndStatusMap = boardTeamSprintAndIssueTypeMap(sessionBoard);
				// Null for a board with no items. processDataBasedOnStateForSmartReport then
				// builds nothing and returns an empty map.
				List<DBObject> stateItems = stateItemsBySessionBoardId.get(sessionBoard.getId());
				Map<String, Team> teamsMapById = (Map<String, Team>) boardsTeamSprintAndStatusMap.get("teamsMapById");

				Map<String, Container> containerMapById = (Map<String, Container>) boardsTeamSprintAndStatusMap
						.get("containerMapById");

				// equals is used for the active case because the sequences are boxed numbers, and
				// == would compare references. The < comparison unboxes them.
				if (sessionBoard.getState().getSequence() < activeSessionBoard.getState().getSequence()) {

					sessionBoardData.put(sessionBoard.getId(),
							processDataBasedOnStateForSmartReport(stateItems, sessionBoard, teamContainerById,
									teamsMapById, containerMapById, issueTypeMapByIds, new HashMap<>(), false));
				} else if (sessionBoard.getState().getSequence().equals(activeSessionBoard.getState().getSequence())) {
					responseJson.put("sessionBoardItems",
							processDataBasedOnStateForSmartReport(stateItems, sessionBoard, teamContainerById,
									teamsMapById, containerMapById, issueTypeMapByIds, sessionBoardData, true));

				}
			}

			responseJson.put("sessionBoardStateArray", boardStateMap.get("sessionBoardStateArray"));

			return responseJson;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));

			responseJson.put("done", true);
		}

		return null;

	}

	/**
	 * Produces the same response as getRoadMapDataForSmartReport. Here items are queried per
	 * board, and team containers per item reference inside createItemForReport. Boards are
	 * processed in list order with the active board last, so sessionBoardData is complete when the
	 * active board is compared. On any exception the error is logged and null is returned.
	 */
	@Override
	public HashMap<String, Object> getroadMapBoardData(String sessionBoardId, String requestId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {

			HashMap<String, Object> boardStateMap = getBoardPreviousState(sessionBoardId);
			HashMap<String, Object> _itemMapByLinkType = null;

			SessionBoard activeSessionBoard = (SessionBoard) boardStateMap.get("activeSessionBoard");

			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapByIds = new HashMap<>();

			issueTypes.forEach(issueType -> {
				issueTypeMapByIds.put(issueType.getId(), issueType);
			});

			ArrayList<SessionBoard> stateSessionBoards = (ArrayList<SessionBoard>) boardStateMap
					.get("stateSessionBoards");

			HashMap<String, Object> sessionBoardData = new HashMap<>();

			HashMap<String, Team> teamsMapById = new HashMap<>();
			HashMap<String, Container> containerMapById = new HashMap<>();

			boolean comparisonFlag = true;

			for (SessionBoard sessionBoard : stateSessionBoards) {

				HashMap<String, Object> boardsTeamSprintAndStatusMap = boardTeamSprintAndIssueTypeMap(sessionBoard);

				List<DBObject> stateItems = getBoardItems(String.valueOf(sessionBoard.getId()));

				teamsMapById = (HashMap<String, Team>) boardsTeamSprintAndStatusMap.get("teamsMapById");

				containerMapById = (HashMap<String, Container>) boardsTeamSprintAndStatusMap.get("containerMapById");

				// comparisonFlag is set explicitly in each branch, so the previous board's value
				// never carries over.
				if (sessionBoard.getState().getSequence() < activeSessionBoard.getState().getSequence()) {
					comparisonFlag = false;

					sessionBoardData.put(String.valueOf(sessionBoard.getId()),
							processDataBasedOnState(stateItems, sessionBoard, teamsMapById, containerMapById,
									issueTypeMapByIds, new HashMap<>(), comparisonFlag, null));
				}

				else if (sessionBoard.getState().getSequence().equals(activeSessionBoard.getState().getSequence())) {

					// A new map is created for the active board and passed through to
					// processDataBasedOnState.
					_itemMapByLinkType = new HashMap<>();
					comparisonFlag = true;

					responseJson.put("sessionBoardItems",
							processDataBasedOnState(stateItems, sessionBoard, teamsMapById, containerMapById,
									issueTypeMapByIds, sessionBoardData, comparisonFlag, _itemMapByLinkType));
				}
			}

			responseJson.put("sessionBoardStateArray", boardStateMap.get("sessionBoardStateArray"));

			return responseJson;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));

			responseJson.put("done", true);
		}

		return null;
	}

	/**
	 * Turns one raw item document into an Item for the given board. References to parent, status,
	 * links and dependencies become id-only stubs. The first time a status, link or dependency id
	 * is seen it is recorded in the shared collections, whose maps act as seen-sets, so each id is
	 * fetched once later. The issue type comes from the preloaded map and is null when unknown.
	 */
	private Item createItemSmartForReport(DBObject vo, Map<String, TeamContainer> teamContainerData,
			Map<String, String> statusMapById, List<Object> allStatuses, Map<String, String> itemLinkMapById,
			List<String> itemLinks, Map<String, String> jiraLinkMapById, List<String> jiraLinks,
			Map<String, Team> teamMapById, Map<String, Container> containerMapById,
			Map<String, IssueType> issueTypeMapById) {
		Item parent = null;
		DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}

		Status status = new Status();
		DBRef statusRef = (DBRef) vo.get("status");
		// An item without a status reference keeps a Status with no id.
		if (statusRef != null && statusRef.getId() != null) {
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);
			if (statusMapById.get(statusId) == null) {
				statusMapById.put(statusId, statusId);
				// The raw DBRef id, not its string, is kept so the later $in on status _id matches
				// it directly.
				allStatuses.add(statusRef.getId());
			}
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}

		ArrayList<ItemLink> _itemLinks = new ArrayList<>();
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
		if (PropertyValidator.isValid(itemLinksRef)) {
			itemLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				// The id is collected once per board, but every item still gets its own stub for
				// the link.
				if (itemLinkMapById.get(linkId) == null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_itemLinks.add(link);
			});
		}

		ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if (PropertyValidator.isValid(jiraLinksRef)) {
			jiraLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemJiraDependency link = new ItemJiraDependency();
				link.setId(linkId);
				if (jiraLinkMapById.get(linkId) == null) {
					jiraLinkMapById.put(linkId, linkId);
					jiraLinks.add(linkId);
				}
				_jiraLinks.add(link);
			});
		}

		List<DBRef> teamContainersRef = ((List<DBRef>) vo.get("teamContainers"));
		ArrayList<TeamContainer> teamContainers = new ArrayList<>();
		if (PropertyValidator.isValid(teamContainersRef)) {

			for (DBRef tcRef : teamContainersRef) {
				// The shared entry from teamContainerData is only read. Each item gets its own copy
				// with this board's team and container, so later boards still see the id stubs.
				TeamContainer sharedTeamContainer = teamContainerData.get(tcRef.getId().toString());
				if (PropertyValidator.isValid(sharedTeamContainer)) {
					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setId(sharedTeamContainer.getId());
					teamContainer.setOriginItemId(sharedTeamContainer.getOriginItemId());
					if (PropertyValidator.isValid(sharedTeamContainer.getTeam())) {
						Team team = teamMapById.get(sharedTeamContainer.getTeam().getId());
						teamContainer.setTeam(team);
					}

					if (PropertyValidator.isValid(sharedTeamContainer.getContainer())) {
						Container container = containerMapById.get(sharedTeamContainer.getContainer().getId());
						teamContainer.setContainer(container);
					}
					// A container is kept only when both its team and container are in this
					// board's maps. For example, a team that is not on an earlier board drops that
					// container from the earlier item.
					if (PropertyValidator.isValid(teamContainer.getTeam())
							&& PropertyValidator.isValid(teamContainer.getTeam().getId())
							&& PropertyValidator.isValid(teamContainer.getContainer())
							&& PropertyValidator.isValid(teamContainer.getContainer().getId())) {
						teamContainers.add(teamContainer);
					}
				}

			}
		}

		ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<>();
		// Link types are embedded documents, not references, so they are built directly from the
		// item without a later lookup.
		List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
		if (PropertyValidator.isValid(jiraLinkTypesRef)) {
			jiraLinkTypesRef.forEach(linkRef -> {
				JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
				_jiraLinkTypes.add(link);
			});
		}

		return new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, _jiraLinkTypes);
	}

	/**
	 * Same conversion as createItemSmartForReport, with the same id collection and stubs. The
	 * difference is that team containers are fetched one query per reference. Those queries filter
	 * by _id alone, without tenant or archive criteria. A container document without a team or
	 * container reference throws, and processDataBasedOnState then returns null for that board.
	 */
	private Item createItemForReport(DBObject vo, HashMap<String, String> statusMapById,
			ArrayList<Object> allStatuses, HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
			HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {
		Item parent = null;
		DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}

		Status status = new Status();
		DBRef statusRef = (DBRef) vo.get("status");
		if (statusRef != null && statusRef.getId() != null) {
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);
			if (statusMapById.get(statusId) == null) {
				statusMapById.put(statusId, statusId);
				allStatuses.add(statusRef.getId());
			}
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}

		ArrayList<ItemLink> _itemLinks = new ArrayList<>();
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
		if (PropertyValidator.isValid(itemLinksRef)) {
			itemLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				if (itemLinkMapById.get(linkId) == null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_itemLinks.add(link);
			});
		}

		ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if (PropertyValidator.isValid(jiraLinksRef)) {
			jiraLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemJiraDependency link = new ItemJiraDependency();
				link.setId(linkId);
				if (jiraLinkMapById.get(linkId) == null) {
					jiraLinkMapById.put(linkId, linkId);
					jiraLinks.add(linkId);
				}
				_jiraLinks.add(link);
			});
		}

		List<DBRef> teamContainersRef = ((List<DBRef>) vo.get("teamContainers"));
		ArrayList<TeamContainer> teamContainers = new ArrayList<>();
		if (PropertyValidator.isValid(teamContainersRef)) {

			for (int i = 0; i < teamContainersRef.size(); i++) {
				DBRef tcRef = teamContainersRef.get(i);
				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate()
						.getCollection("teamContainer")
						.find(query.getQueryObject());
				// Only the first match is read. A reference whose container no longer exists is
				// skipped.
				if (dbCursorDomain.hasNext()) {
					DBObject tcObject = dbCursorDomain.next();
					DBRef teamRef = (DBRef) tcObject.get("team");
					DBRef containerRef = (DBRef) tcObject.get("container");
					Team team = teamMapById.get(String.valueOf(teamRef.getId()));
					Container container = containerMapById.get(String.valueOf(containerRef.getId()));
					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setId(String.valueOf(tcObject.get("_id")));
					teamContainer.setOriginItemId((String) tcObject.get("originItemId"));

					teamContainer.setTeam(team);
					teamContainer.setContainer(container);
					// Same rule as the smart variant: the container is kept only when both team
					// and container resolve in this board's maps.
					if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())
							&& PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId()))
						teamContainers.add(teamContainer);
				}
			}
		}

		ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<>();
		List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
		if (PropertyValidator.isValid(jiraLinkTypesRef)) {
			jiraLinkTypesRef.forEach(linkRef -> {
				JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
				_jiraLinkTypes.add(link);
			});
		}

		return new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, _jiraLinkTypes);
	}

	@Override
	public Item updateTeamContainer(Item item) {
		return null;
	}

	/**
	 * Removes the requested ids from the board's linked backlog items, looking the board up by id
	 * or key with the same string. It saves only when at least one requested id was linked. For
	 * example, linked a, b, c and a request for b and d removes b. It returns true even when the
	 * board is missing or nothing matched, and false only when an exception is caught.
	 */
	@Override
	public boolean unlinkBacklogItemsFromBoard(String boardId, String artId, List<String> backlogItemsIds) {
		List<String> backlogItemsToRemove = new ArrayList<>();
		try {
			Board board = boardRepository.findByIdOrKey(boardId, boardId);

			if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getLinkedBacklogItems())
					&& PropertyValidator.isValid(backlogItemsIds)) {
				backlogItemsToRemove.addAll(board.getLinkedBacklogItems().stream()
						.filter(backlogItemsIds::contains).collect(Collectors.toList()));
			}

			if (PropertyValidator.isValid(backlogItemsToRemove)) {
				LOGGER.info("removing items from board : {}", backlogItemsToRemove);
				// removeAll drops every occurrence of each matched id, including duplicates in the
				// linked list.
				board.getLinkedBacklogItems().removeAll(backlogItemsToRemove);
				boardRepository.save(board);
			}

			return true;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return false;
		}
	}

	/**
	 * Reads the request parameters, falling back to defaults when absent: "planned" selection,
	 * hierarchy level "0" and groupBy "-1". It turns the dates into a day range, moves the start
	 * to the base item sync date when that falls inside the range, and splits the range into
	 * intervals. It then fetches time series items, computes progress per interval and builds
	 * chart series. Invalid dates or an error from the repository return a map holding only
	 * errorCase true.
	 */
	@Override
	public Map<String, Object> createDataForRoadmapsProgress(Map<String, Object> requestStr) throws Exception {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String interval = "";
		Date startDate = null;
		Date endDate = null;
		String roadMapId = "";
		String progressCriteria = "";
		String releaseTrainId = "";
		String itemsSelection = "planned";
		String hierachLevel = "0";
		String requestId = "";
		String type = null;
		String itemType = null;
		String groupBy = "-1";
		String groupValueType = "";
		String optionType = "";
		Map<String, Object> filters = new HashMap<String, Object>();
		List<String> backlogItemsIds = new ArrayList<>();

		if (PropertyValidator.isValid(requestStr.get("interval"))) {
			interval = (String) requestStr.get("interval");
		}

		if (PropertyValidator.isValid(requestStr.get("interval"))) {
			interval = (String) requestStr.get("interval");
		}

		if (PropertyValidator.isValid(requestStr.get("progressCriteria"))) {
			progressCriteria = (String) requestStr.get("progressCriteria");
		}

		if (PropertyValidator.isValid(requestStr.get("roadMapId"))) {
			roadMapId = (String) requestStr.get("roadMapId");
		}
		if (PropertyValidator.isValid(requestStr.get("releaseTrainId"))) {
			releaseTrainId = (String) requestStr.get("releaseTrainId");
		}

		if (PropertyValidator.isValid(requestStr.get("itemsSelection"))) {
			itemsSelection = (String) requestStr.get("itemsSelection");
		}
		if (PropertyValidator.isValid(requestStr.get("hierachLevel"))) {
			hierachLevel = (String) requestStr.get("hierachLevel");
		}

		if (PropertyValidator.isValid(requestStr.get("requestId"))) {
			requestId = (String) requestStr.get("requestId");
		}
		if (PropertyValidator.isValid(requestStr.get("type"))) {
			type = (String) requestStr.get("type");
		}
		if (PropertyValidator.isValid(requestStr.get("itemType"))) {
			itemType = (String) requestStr.get("itemType");
		}
		if (PropertyValidator.isValid(requestStr.get("groupBy"))) {
			groupBy = (String) requestStr.get("groupBy");
		}

		if (PropertyValidator.isValid(requestStr.get("groupValueType"))) {
			groupValueType = (String) requestStr.get("groupValueType");
		}
		if (PropertyValidator.isValid(requestStr.get("optionType"))) {
			optionType = (String) requestStr.get("optionType");
		}
		if (PropertyValidator.isValid(requestStr.get("filters"))) {
			filters = (Map<String, Object>) requestStr.get("filters");
		}
		if (PropertyValidator.isValid(requestStr.get("backlogItemIds"))) {
			backlogItemsIds = (List<String>) requestStr.get("backlogItemIds");
		}
		// LocalDate.parse expects ISO yyyy-MM-dd and throws DateTimeParseException otherwise. The
		// method declares throws Exception, so that exception reaches the caller. The start
		// becomes midnight at the start of that day in the system time zone.
		if (PropertyValidator.isValid(requestStr.get("startDate"))) {
			String dateString = (String) requestStr.get("startDate");
			// Parse the date string without time
			LocalDate localDate = LocalDate.parse(dateString);
			LocalDateTime dateTimeAtEndOfPreviousDay = localDate.atTime(LocalTime.MIN);
			startDate = Date.from(dateTimeAtEndOfPreviousDay.atZone(ZoneId.systemDefault()).toInstant());
		}

		if (PropertyValidator.isValid(requestStr.get("endDate"))) {
			String dateString = (String) requestStr.get("endDate");
			// Parse the date string without time
			LocalDate localDate = LocalDate.parse(dateString);
			// LocalTime.MAX puts the end at the last instant of that day. Date keeps it only to
			// the millisecond.
			LocalDateTime dateTimeAtEndOfCurrentDay = localDate.atTime(LocalTime.MAX);
			endDate = Date.from(dateTimeAtEndOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());
		}
		Date today = new Date();
		// Rejects a missing start or end, an end before the start, or a start later than now. An
		// end date in the future is allowed.
		if (!PropertyValidator.isValid(startDate) || !PropertyValidator.isValid(endDate) || endDate.before(startDate)
				|| startDate.after(today)) {
			resultMap.put("errorCase", true);
			return resultMap;
		}

		TimeSeriesSyncStatus baseItemSyncStatus = timeSeriesSyncStatusRepository.findByItemType("baseItem");
		Date syncDate = null;
		if (null != baseItemSyncStatus) {
			syncDate = baseItemSyncStatus.getCreatedOn();
			// The start moves up to the sync date only when that date lies strictly inside the
			// range. A range that ends before the sync date keeps its start. Without a baseItem
			// sync status, the sync date is taken to be the start itself.
			if (startDate.before(syncDate) && endDate.after(syncDate)) {
				startDate = syncDate;
			}
		} else {
			syncDate = startDate;
		}
		TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
		List<Date> intervalDates = timeSeriesUtils.divideIntervals(startDate, endDate, interval);
		// The range snaps to the first and last interval boundaries that divideIntervals returns.
		// get(0) throws when that list is empty.
		startDate = intervalDates.get(0);
		endDate = intervalDates.get(intervalDates.size() - 1);
		Map<String, Object> timeSeriesDataMap = timeSeriesRepository.getItemsForRoadMapProgress(interval, startDate,
				endDate, intervalDates, syncDate, roadMapId, progressCriteria, releaseTrainId, backlogItemsIds,
				itemsSelection, hierachLevel, requestId, filters, type, itemType, groupBy, groupValueType, optionType);

		Map<String, String> itemKeys = (Map<String, String>) timeSeriesDataMap.get("itemKeys");
		Map<String, String> itemTitles = (Map<String, String>) timeSeriesDataMap.get("itemTitles");
		Map<String, String> itemColors = (Map<String, String>) timeSeriesDataMap.get("itemColors");

		Map<Date, Map<String, Board>> itemData = (Map<Date, Map<String, Board>>) timeSeriesDataMap
				.get("datedBaseItemsMap");

		// The repository can flag an error itself. Only its errorCase flag is then returned,
		// without the other data.
		if (timeSeriesDataMap.containsKey("errorCase")) {
			boolean errorCase = (Boolean) timeSeriesDataMap.get("errorCase");
			if (errorCase) {
				resultMap.put("errorCase", errorCase);
				return resultMap;
			}
		}

		// Progress is computed for the single release train named in the request. When none was
		// given, the set holds the empty default.
		Set<String> attachedReleaseTrains = new HashSet<String>();
		attachedReleaseTrains.add(releaseTrainId);

		Map<String, Object> datedProgressMap = timeSeriesRepository.calculateProgressForRoadMaps(itemData,
				progressCriteria, intervalDates, roadMapId, attachedReleaseTrains);

		Map<Date, Map<String, Object>> progressMap = (Map<Date, Map<String, Object>>) datedProgressMap
				.get("datedProgressMap");

		Map<String, Object> seriesMap = timeSeriesUtils.getSeriesForRoadmaps(progressMap, roadMapId, intervalDates);

		Map<String, List<Integer>> series = (Map<String, List<Integer>>) seriesMap.get("series");

		// "progress" holds the whole map returned by calculateProgressForRoadMaps, not only its
		// datedProgressMap entry.
		resultMap.put("progress", datedProgressMap);
		resultMap.put("errorCase", false);
		resultMap.put("intervals", interval);
		resultMap.put("series", series);
		resultMap.put("itemIdsMap", itemKeys);
		resultMap.put("itemTitlesMap", itemTitles);
		resultMap.put("itemColorsMap", itemColors);
		resultMap.put("intervalDates", intervalDates);

		return resultMap;
	}
}
