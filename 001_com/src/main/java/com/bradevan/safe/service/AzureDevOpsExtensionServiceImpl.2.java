package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds, for one Azure DevOps work item, its dependencies grouped by PI (session) board and by
 * solution board, reading everything from MongoDB scoped to the company's tenant.
 */
@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Map<String, Object> fetchDependencies(String companyPrefix, Map<String, Object> workItemData) throws Exception {
		long startTime = System.currentTimeMillis();
		LOGGER.debug("Starting fetchDependencies for company: {}, workItem: {}, url :{}", companyPrefix,workItemData.get("id"),workItemData.get("url"));

		Map<String, Object> response = new HashMap<String, Object>();

		Map<String,List<Item>> activeSessionBoardWithItems = new HashMap<String,List<Item>>();//key is session Board Id, value is items list

		Set<String> solutionBoardsLinkedSessions = new HashSet<String>();
		Set<String> sessionIds = new HashSet<String>();
		Set<String> featureIds = new HashSet<String>();
		Map<String,Item> itemsWithIdMap = new HashMap<String,Item>();

		List<Session> sessions = new ArrayList<Session>();
		List<String> activeSolutionLinkedBoardIds = new ArrayList<String>();
		List<EpicFeature> epicFeatures = new ArrayList<EpicFeature>();
		Map<String,String> epicKeyWithSessionIdMap = new HashMap<String,String>(); //key is epic key::sessionId , value is session Id
		Map<String,String> solutionIdFeatureItemMap = new HashMap<String,String>();//key is solutionBoardId, value is featureId
		Set<String> featureLinkedSolutionBoardIds = new HashSet<String>();

		Set<String> sessionBoardIds = new HashSet<String>();
		Map<String,Set<String>> solutionBoardWithPiBoard = new HashMap<String,Set<String>>();
		Map<String,Object> solutionBoardWithPiBoardMap = new HashMap<String,Object>();
		Map<String, Object> solutionBoardWithDependenciesMap = new HashMap<String,Object>();	
		Map<String,Session> sessionMap = new HashMap<String,Session>();
		Map<String,ItemLink> itemLinkMap = new HashMap<String,ItemLink>();
		Map<String,ItemJiraDependency> itemJiraDependencyMap = new HashMap<String,ItemJiraDependency>();
		Map<String,TeamContainer> teamContainerMap = new HashMap<String,TeamContainer>();
		Map<String,SessionBoard> sessionBoardMap = new HashMap<>();

		Set<String> itemLinkIds = new HashSet<String>();
		Set<String> itemJiraDependencyIds = new HashSet<String>();
		Set<String> teamContainerIds = new HashSet<String>();
		Set<String> activeSessionBoardIds = new HashSet<String>();

		// Step 1: Fetch company
		LOGGER.debug("Step 1: Validating company and extracting TFS ID");
		long step1Start = System.currentTimeMillis();
		Company company = fetchAndValidateCompany(companyPrefix);
		String tenant = company.getTenant();
		String tfsId = extractTfsId(workItemData);
		String tfsUrl = extractTfsUrl(workItemData);
		long step1End = System.currentTimeMillis();
		LOGGER.debug("Step 1 completed in {} ms", (step1End - step1Start));

		// This returns before any item query when the work item has no TFS id.
		if (!PropertyValidator.isValid(tfsId)) {
			LOGGER.debug("No TFS Id found");
			response.put("noItemFound", true);
			return response;
		}

		// Step 2: Fetch items for work item
		LOGGER.debug("Step 2: Fetching items for work item");
		long step2Start = System.currentTimeMillis();
		List<Item> items = fetchItemsForWorkItem(tfsId, tenant, teamContainerIds, tfsUrl, sessionBoardIds);
		long step2End = System.currentTimeMillis();
		LOGGER.debug("Step 2 completed in {} ms, found {} items", (step2End - step2Start), items.size());
		if(items.isEmpty()) {
			LOGGER.debug("No items found for TFS ID: {} in tenant: {}", tfsId, tenant);
			response.put("noItemFound", true);
			return response;
		}

		// Every matched item id is treated as a possible feature id for the EpicFeature lookup
		// below.
		for(Item item : items) {
			itemsWithIdMap.put(item.getId(), item);
			featureIds.add(item.getId());
		}

		// Step 3: Collect session board IDs
		LOGGER.debug("Step 3: Collecting session board IDs");
		long step3Start = System.currentTimeMillis();
		// sessionBoardIds is replaced here. Anything put into the earlier set during step 2 does
		// not carry past this line.
		sessionBoardIds = collectSessionBoardIds(items);
		long step3End = System.currentTimeMillis();
		LOGGER.debug("Step 3 completed in {} ms, collected {} session board IDs", (step3End - step3Start), sessionBoardIds.size());

		// Step 4: Fetch active session boards
		LOGGER.debug("Step 4: Fetching active session boards");
		long step4Start = System.currentTimeMillis();
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,true);
		long step4End = System.currentTimeMillis();
		LOGGER.debug("Step 4 completed in {} ms, found {} active session boards", (step4End - step4Start), sessionBoards.size());

		// The first set of session ids comes from the active boards of the items. It is used only
		// to keep epic-feature links whose session is one of these.
		sessionBoards.stream().map(SessionBoard::getSession).filter(PropertyValidator::isValid)
		.forEach( session -> {
			if(PropertyValidator.isValid(session.getId())) {
				sessionIds.add(session.getId());
			}
		});

		Criteria epicCriteria = Criteria.where("featureId").in(featureIds).and("tenant").is(tenant);
		Query epicQuery = Query.query(epicCriteria);
		// Field projection: the EpicFeature objects returned carry only these fields.
		epicQuery.fields().include("_id").include("featureId").include("solutionBoardId").include("sessionId").include("epicKey").include("featureKey");
		List<EpicFeature> featureEpics = mongoTemplate.find(epicQuery, EpicFeature.class);

		if(PropertyValidator.isValid(featureEpics)) {
			for(EpicFeature epicFeature : featureEpics) {
				// Only links with a solution board and a known session count. When several
				// features link the same solution board, the last one read wins in
				// solutionIdFeatureItemMap.
				if(PropertyValidator.isValid(epicFeature.getSolutionBoardId()) && sessionIds.contains(epicFeature.getSessionId())) {
					featureLinkedSolutionBoardIds.add(epicFeature.getSolutionBoardId());
					solutionIdFeatureItemMap.put(epicFeature.getSolutionBoardId(), epicFeature.getFeatureId());
				}
			}
		}

		if(PropertyValidator.isValid(featureLinkedSolutionBoardIds)) {
			Criteria solutionCriteria = Criteria.where("_id").in(featureLinkedSolutionBoardIds).and("tenant").is(tenant);
			Query solutionQuery = Query.query(solutionCriteria);
			// The SolutionBoard objects from this query carry only id, title and piSessions.
			solutionQuery.fields().include("_id").include("title").include("piSessions");
			List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);		
			if(PropertyValidator.isValid(solutionBoards)) {
				Map<String, List<SolutionBoard>> featureToSolutionBoardsMap = new HashMap<String, List<SolutionBoard>>();
				for(SolutionBoard solutionBoard : solutionBoards) {
					//featureId -- solution board map
					if(solutionIdFeatureItemMap.containsKey(solutionBoard.getId())) {
						String featureId = solutionIdFeatureItemMap.get(solutionBoard.getId());						
						if(PropertyValidator.isValid(featureId)) {
							// Group solution boards by featureId
							featureToSolutionBoardsMap.computeIfAbsent(featureId, k -> new ArrayList<>()).add(solutionBoard);
						}
					}
				}
				// The first solution board of each feature becomes its solutionBoard, and the full
				// list goes under fields "allSolutionBoards". Later passes read both places. The
				// order follows the query result.
				for(Map.Entry<String, List<SolutionBoard>> entry : featureToSolutionBoardsMap.entrySet()) {
					String featureId = entry.getKey();
					List<SolutionBoard> featureSolutionBoards = entry.getValue();
					Item featureItem = itemsWithIdMap.get(featureId);
					if(PropertyValidator.isValid(featureItem) && PropertyValidator.isValid(featureSolutionBoards)) {
						featureItem.setSolutionBoard(featureSolutionBoards.get(0));
						// Items may come without a fields map, so one is created before
						// "allSolutionBoards" is stored.
						if(featureItem.getFields() == null) {
							featureItem.setFields(new HashMap<>());
						}
						featureItem.getFields().put("allSolutionBoards", featureSolutionBoards);
					}
				}
			}
		}

		// This maps each of the item's own session boards to its items, for the source-side Jira
		// dependencies below. It also gathers the PI sessions of every solution board reachable
		// from the items.
		for(Item item : items) {
			if(PropertyValidator.isValid(item.getSessionBoards())) {
				for(SessionBoard sessionBoard : item.getSessionBoards()) {
					if(PropertyValidator.isValid(sessionBoard.getId())) {
						activeSessionBoardWithItems.computeIfAbsent(sessionBoard.getId(), k -> new ArrayList<Item>()).add(item);
					}
				}
			}
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				SolutionBoard solutionBoard = item.getSolutionBoard();
				if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
					for(String piSession : solutionBoard.getPiSessions()) {
						if(PropertyValidator.isValid(piSession)) {
							solutionBoardsLinkedSessions.add(piSession);
						}
					}
				}
			}
			// Also check additional solution boards stored in fields.allSolutionBoards
			if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
				@SuppressWarnings("unchecked")
				List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
				if(PropertyValidator.isValid(additionalSolutionBoards)) {
					for(SolutionBoard solutionBoard : additionalSolutionBoards) {
						if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
							for(String piSession : solutionBoard.getPiSessions()) {
								if(PropertyValidator.isValid(piSession)) {
									solutionBoardsLinkedSessions.add(piSession);
								}
							}
						}
					}
				}
			}
		}

		// The epic-feature rows of the solution-linked sessions feed epicKeyWithSessionIdMap. For
		// example, epic "E-1" in session "s1" gives the key "E-1::s1" with the value "s1".
		if(!solutionBoardsLinkedSessions.isEmpty()) {
			Criteria sessionEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
			Query sessionEpicQuery = Query.query(sessionEpicCriteria);
			sessionEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
			epicFeatures = mongoTemplate.find(sessionEpicQuery, EpicFeature.class);

			for(EpicFeature epicFeature : epicFeatures) {
				if(PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
					String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
					epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
				}
			}

			// Filter valid ObjectIds before converting
			List<String> invalidSessionIdStrings = solutionBoardsLinkedSessions.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidSessionIdStrings.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for solutionBoardLinkedSessionIds: {}", invalidSessionIdStrings.size(), invalidSessionIdStrings);
			}
			// new ObjectId(String) throws on a non-hex id, so invalid ids are only logged and left
			// out of the session query. They remain in the string-based EpicFeature query above.
			List<ObjectId> solutionBoardLinkedSessionIds = solutionBoardsLinkedSessions.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(sessionId -> new ObjectId(sessionId))
					.collect(Collectors.toList());
			Criteria sessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIds).and("tenant").is(tenant);
			Query sessionQuery = Query.query(sessionCriteria);
			sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
			sessions = mongoTemplate.find(sessionQuery, Session.class);
			// The active board of each solution-linked session is added so that the refetch below
			// also loads boards of sessions reached only through a solution board.
			activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList());
			sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
		}

		// This second fetch replaces sessionBoards with the widened set. sessionIds grows to the
		// union of both passes, and sessionMap is filled only from this pass.
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,true);

		sessionBoards.stream().map(SessionBoard::getSession).filter(PropertyValidator::isValid)
		.forEach( session -> {
			if(PropertyValidator.isValid(session.getId())) {
				sessionIds.add(session.getId());
				sessionMap.put(session.getId(), session);
			}
		});

		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		// Non-archived solution boards in the tenant that list any current session as a PI
		// session, limited to id, title and piSessions.
		Aggregation solutionAggregation = Aggregation.newAggregation(
				Aggregation.match(Criteria.where("piSessions").in(sessionIds)
						.and("tenant").is(tenant)
						.and("archive").is(false)),
				Aggregation.project()
				.and("_id").as("_id")
				.and("title").as("title")
				.and("piSessions").as("piSessions")
				);

		List<SolutionBoard> tempSolutionBoards = executeAggregationWithDiskUse(solutionAggregation, "solutionBoard", SolutionBoard.class);

		List<SolutionBoard> solutionBoards = new ArrayList<SolutionBoard>();
		if(PropertyValidator.isValid(tempSolutionBoards)) {

			for(Item item : items) {
				if(PropertyValidator.isValid(item.getSolutionBoard())) {
					SolutionBoard solutionBoard = item.getSolutionBoard();
					// Membership uses SolutionBoard.equals. An item's own solution board is kept
					// only if the aggregation returned it.
					if(tempSolutionBoards.contains(solutionBoard)) {
						solutionBoards.add(solutionBoard);
					}
				}
				// Also include solution boards stored in fields.allSolutionBoards
				if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
					@SuppressWarnings("unchecked")
					List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
					if(PropertyValidator.isValid(additionalSolutionBoards)) {
						for(SolutionBoard solutionBoard : additionalSolutionBoards) {
							if(tempSolutionBoards.contains(solutionBoard)) {
								solutionBoards.add(solutionBoard);
							}
						}
					}
				}

				// This adds every returned solution board that lists the session of one of the
				// item's boards, unless that board is already in the list.
				if(PropertyValidator.isValid(item.getSessionBoards())) {
					for(SessionBoard sessionBoard : item.getSessionBoards()) {
						SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
						if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && PropertyValidator.isValid(fetchedSessionBoard.getSession().getId())) {
							String sessionId = fetchedSessionBoard.getSession().getId();
							for( SolutionBoard solutionBoard : tempSolutionBoards) {
								if(PropertyValidator.isValid(solutionBoard.getPiSessions()) && solutionBoard.getPiSessions().contains(sessionId) && !solutionBoards.contains(solutionBoard)) {
									solutionBoards.add(solutionBoard);
								}
							}
						}
					}
				}
			}	
		}

		// allSolutionBoardsWithPiSessions maps each solution board id to its PI session ids.
		// solutionBoardWithPiBoard maps it to the ids of fetched session boards whose session is
		// one of those PI sessions, compared ignoring case.
		Map<String,Set<String>> allSolutionBoardsWithPiSessions = new HashMap<String,Set<String>>();
		if(PropertyValidator.isValid(solutionBoards)) {
			for(SolutionBoard solutionBoard : solutionBoards) {
				List<String> piSessions = solutionBoard.getPiSessions();
				Set<String> piSessionsSet = new HashSet<String>();
				for(String piSession : piSessions) {
					piSessionsSet.add(piSession);
					for(SessionBoard sessionBoard : sessionBoards) {
						if(PropertyValidator.isValid(sessionBoard.getSession()) && sessionBoard.getSession().getId().equalsIgnoreCase(piSession)) {
							solutionBoardWithPiBoard.computeIfAbsent(solutionBoard.getId(), k -> new HashSet<String>()).add(sessionBoard.getId());
						}
					}
				}
				allSolutionBoardsWithPiSessions.put(solutionBoard.getId(), piSessionsSet);
			}
			LOGGER.debug("Found sessionBoards of size :{}", sessionBoards.size());
		} 

		// This check follows the solution board mapping but comes before any dependency work. With
		// no boards there is nothing to group by.
		if(sessionBoards.isEmpty()) {
			LOGGER.debug("No active session boards found for TFS ID: {}", tfsId);
			response.put("noProgramBoards", true);
			return response;
		}

		Map<String, Object> sessionBoardWithIdMap = new HashMap<>();
		for(SessionBoard sessionBoard : sessionBoards) {
			if(PropertyValidator.isValid(sessionBoard.getId())) {
				sessionBoardWithIdMap.put(sessionBoard.getId(), sessionBoard);
			}
		}
		// A session board reached through the item's solution board is attached to the item only
		// when an epic-feature row links the item's tfsId, as epic key, to that board's session.
		for(Item item : items) {
			if(PropertyValidator.isValid(item.getSolutionBoard())) {
				String solutionBoardId = item.getSolutionBoard().getId();
				if(solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
					Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
					if(PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
						for(String sessionBoardId : itemLinkedSessionBoardIds) {
							if(sessionBoardWithIdMap.containsKey(sessionBoardId)) {
								SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
								if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
									String sessionId = sessionBoard.getSession().getId();
									String epicKey = item.getTfsId();
									String compositeKey = epicKey + "::" + sessionId;
									if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
										String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
										// This always holds once the key matched, because the
										// stored value is the same session id that forms the
										// second half of the key.
										if (epicSessionId.equalsIgnoreCase(sessionId)) {
											LOGGER.debug("Found epic session id :{}", epicSessionId);
											if (!PropertyValidator.isValid(item.getSessionBoards())) {
												List<SessionBoard> itemLinkedSessionBoards = new ArrayList<SessionBoard>();
												itemLinkedSessionBoards.add(sessionBoard);
												item.setSessionBoards(itemLinkedSessionBoards);
												continue;
											}
											item.getSessionBoards().add(sessionBoard);
											sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
										}
									}
								}
							}
						}
					}
				}
			}
			// The same attachment applies to the extra solution boards in "allSolutionBoards";
			// this path does not update sessionMap.
			if(PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("allSolutionBoards")) {
				@SuppressWarnings("unchecked")
				List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) item.getFields().get("allSolutionBoards");
				if(PropertyValidator.isValid(additionalSolutionBoards)) {
					for(SolutionBoard solutionBoard : additionalSolutionBoards) {
						String solutionBoardId = solutionBoard.getId();
						if(solutionBoardWithPiBoard.containsKey(solutionBoardId)) {
							Set<String> itemLinkedSessionBoardIds = solutionBoardWithPiBoard.get(solutionBoardId);
							if(PropertyValidator.isValid(itemLinkedSessionBoardIds)) {
								for(String sessionBoardId : itemLinkedSessionBoardIds) {
									if(sessionBoardWithIdMap.containsKey(sessionBoardId)) {
										SessionBoard sessionBoard = (SessionBoard) sessionBoardWithIdMap.get(sessionBoardId);
										if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
											String sessionId = sessionBoard.getSession().getId();
											String epicKey = item.getTfsId();
											String compositeKey = epicKey + "::" + sessionId;
											if (epicKeyWithSessionIdMap.containsKey(compositeKey)) {
												String epicSessionId = epicKeyWithSessionIdMap.get(compositeKey);
												if (epicSessionId.equalsIgnoreCase(sessionId)) {
													LOGGER.debug("Found epic session id :{}", epicSessionId);
													if (!PropertyValidator.isValid(item.getSessionBoards())) {
														List<SessionBoard> itemLinkedSessionBoards = new ArrayList<SessionBoard>();
														itemLinkedSessionBoards.add(sessionBoard);
														item.setSessionBoards(itemLinkedSessionBoards);
														continue;
													}
													item.getSessionBoards().add(sessionBoard);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		Map<String,Date> itemWithDatesMap = new HashMap<String,Date>();

		// Step 6: Filter active items and build item map
		LOGGER.debug("Step 6: Filtering active items and building item maps");
		long step6Start = System.currentTimeMillis();
		// Only items on active session boards take part from here on. Jira dependencies are loaded
		// with this work item as the source.
		List<Item> activeItems = filterActiveItems(items, activeSessionBoardIds);
		List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findBySourceTFSItemTfsId(tfsId);
		// The board/item map is built from the boards known now, before the set is widened just
		// below.
		Map<BoardKey, Map<String, Object>> boardWithItemMap = buildBoardWithItemMap(activeItems, itemWithDatesMap, sessionBoardMap);

		// This reassigns sessions to those of every PI session of the chosen solution boards and
		// adds their active boards to sessionBoardIds.
		if(PropertyValidator.isValid(solutionBoards)) {
			Set<String> uniqueSessionIds = solutionBoards.stream()
					.filter(solutionBoard -> PropertyValidator.isValid(solutionBoard.getPiSessions()))
					.flatMap(solutionBoard -> solutionBoard.getPiSessions().stream())
					.collect(Collectors.toSet());
			if(PropertyValidator.isValid(uniqueSessionIds)) {
				Criteria sessionCriteria = Criteria.where("_id").in(uniqueSessionIds).and("tenant").is(tenant);
				Query sessionQuery = Query.query(sessionCriteria);
				sessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
				sessions = mongoTemplate.find(sessionQuery, Session.class);
				activeSolutionLinkedBoardIds = sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList());
				sessionBoardIds.addAll(activeSolutionLinkedBoardIds);
			}
		}

		// This third fetch updates only sessionBoardMap. activeSessionBoardIds keeps its earlier
		// contents.
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,false);

		sessionBoards.forEach(sessionBoard -> {
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		LOGGER.debug("Step 5: Building link types map for active session boards");
		long step5Start = System.currentTimeMillis();
		// The link-types map is built from the board list fetched just above, so it includes
		// boards of solution-linked sessions.
		Map<String, Object> boardWithLinkTypesMap = buildBoardLinkTypesMap(sessionBoards,sessionBoardMap);
		long step5End = System.currentTimeMillis();
		LOGGER.debug("Step 5 completed in {} ms", (step5End - step5Start));

		for(ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
			if(PropertyValidator.isValid(itemJiraDependency.getSessionBoardId()) && activeSessionBoardWithItems.containsKey(itemJiraDependency.getSessionBoardId())) {
				List<Item> boardItems = activeSessionBoardWithItems.get(itemJiraDependency.getSessionBoardId());
				if(PropertyValidator.isValid(boardItems)) {
					for(Item boardItem : boardItems) {		
						// Items are matched to the dependency by URL, ignoring case. When
						// sourceItemId is set, only the item with that id receives it; otherwise
						// every item on the board with that URL does.
						if(boardItem.getTfsURL().equalsIgnoreCase(itemJiraDependency.getSourceTFSItem().getUrl())) {
							if(!PropertyValidator.isValid(boardItem.getJiraDependencies())) {
								if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())) {
									if(boardItem.getId().equalsIgnoreCase(itemJiraDependency.getSourceItemId())) {
										List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<ItemJiraDependency>();
										itemJiraDependencyList.add(itemJiraDependency);
										boardItem.setJiraDependencies(itemJiraDependencyList);
										itemJiraDependencyIds.add(itemJiraDependency.getId());
									}
									continue;
								}
								List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<ItemJiraDependency>();
								itemJiraDependencyList.add(itemJiraDependency);
								boardItem.setJiraDependencies(itemJiraDependencyList);
								itemJiraDependencyIds.add(itemJiraDependency.getId());
								continue;
							}
							boolean exists = false;
							for(ItemJiraDependency existingDep : boardItem.getJiraDependencies()) {
								if(existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId())) {
									exists = true;
									break;
								}
							}
							if(!exists) {
								if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())) {
									if(boardItem.getId().equalsIgnoreCase(itemJiraDependency.getSourceItemId())) {
										boardItem.getJiraDependencies().add(itemJiraDependency);
										itemJiraDependencyIds.add(itemJiraDependency.getId());
									}
									continue;
								}
								boardItem.getJiraDependencies().add(itemJiraDependency);
								itemJiraDependencyIds.add(itemJiraDependency.getId());
							}
						}
					}
				}
			}
		}

		itemJiraDependencies = itemJiraDependencyRepository.findByTargetTFSItemTfsId(tfsId);		
		for(ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
			if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId())) {
				if (tfsUrl.equalsIgnoreCase(itemJiraDependency.getTargetTFSItem().getUrl())) {
					for (Item item : activeItems) {
						boolean exists = false;
						// Every active item must carry a non-null jiraDependencies list at this
						// point, since the list is iterated without a check.
						for (ItemJiraDependency existingDep : item.getJiraDependencies()) {
							if (existingDep.getId().equalsIgnoreCase(itemJiraDependency.getId())) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())) {
								if (item.getId().equalsIgnoreCase(itemJiraDependency.getTargetItemId())) {
									item.getJiraDependencies().add(itemJiraDependency);
									// The direction is set on the dependency object itself. When
									// the same object is attached to several items, all of them
									// see "reverse".
									itemJiraDependency.setDirection("reverse");
									itemJiraDependencyIds.add(itemJiraDependency.getId());
								}
								continue;
							}
							itemJiraDependency.setDirection("reverse");
							item.getJiraDependencies().add(itemJiraDependency);
							itemJiraDependencyIds.add(itemJiraDependency.getId());
						}
					}
				}
			}
		}

		// This collects ids for single batched fetches of links, Jira dependencies and team
		// containers. The nested fetches also receive userIds.
		for (Item activeItem : activeItems) {
			if(PropertyValidator.isValid(activeItem.getItemLinks())) {
				for(ItemLink itemLink : activeItem.getItemLinks()) {
					if(PropertyValidator.isValid(itemLink.getId())) {
						itemLinkIds.add(itemLink.getId());
					}
				}
			}
			if(PropertyValidator.isValid(activeItem.getJiraDependencies())) {
				for(ItemJiraDependency jiraDependency : activeItem.getJiraDependencies()) {
					if(PropertyValidator.isValid(jiraDependency.getId())) {
						itemJiraDependencyIds.add(jiraDependency.getId());
					}
				}
			}
			if(PropertyValidator.isValid(activeItem.getTeamContainers())) {
				for(TeamContainer teamContainer : activeItem.getTeamContainers()) {
					if(PropertyValidator.isValid(teamContainer.getId())) {
						teamContainerIds.add(teamContainer.getId());
					}
				}
			}
		}

		Set<String> userIds = new HashSet<>();
		// Empty id sets skip the query, so the maps stay empty and the conversation loops below do
		// nothing.
		if(!itemLinkIds.isEmpty()) {
			itemLinkMap = fetchItemLinksWithNestedObjects(itemLinkIds, tenant,userIds);
		}
		if(!itemJiraDependencyIds.isEmpty()) {
			itemJiraDependencyMap = fetchItemJiraDependenciesWithNestedObjects(itemJiraDependencyIds, tenant,userIds);
		}

		// Collect conversation IDs from ItemLink and ItemJiraDependency and fetch with user
		Set<String> conversationIds = new HashSet<>();
		for (ItemLink link : itemLinkMap.values()) {
			if (PropertyValidator.isValid(link.getConversations())) {
				for (Conversation c : link.getConversations()) {
					if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
						conversationIds.add(c.getId());
					}
				}
			}
		}
		for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
			if (PropertyValidator.isValid(dep.getConversations())) {
				for (Conversation c : dep.getConversations()) {
					if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
						conversationIds.add(c.getId());
					}
				}
			}
		}
		Map<String, Conversation> conversationMap = new HashMap<>();
		// Each stored conversation is swapped for the fetched one when its id was found, and kept
		// as is otherwise. List order is preserved, and user ids are gathered from whichever
		// object is kept.
		if (!conversationIds.isEmpty()) {
			conversationMap = fetchConversationsByIds(conversationIds);
			// Replace conversations in itemLinkMap with fetched conversations (which include user when present)
			for (ItemLink link : itemLinkMap.values()) {
				if (PropertyValidator.isValid(link.getConversations())) {
					List<Conversation> updated = new ArrayList<>();
					for (Conversation c : link.getConversations()) {
						// Conversations with no id are never looked up and are kept unchanged.
						Conversation full = (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) ? conversationMap.get(c.getId()) : null;
						if (PropertyValidator.isValid(full)) {
							if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
								userIds.add(full.getUser().getId());
							}
							updated.add(full);
						} else {
							if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
								userIds.add(c.getUser().getId());
							}
							updated.add(c);
						}
					}
					link.setConversations(updated);
				}
			}
			// Replace conversations in itemJiraDependencyMap with fetched conversations
			for (ItemJiraDependency dep : itemJiraDependencyMap.values()) {
				if (PropertyValidator.isValid(dep.getConversations())) {
					List<Conversation> updated = new ArrayList<>();
					for (Conversation c : dep.getConversations()) {
						Conversation full = (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) ? conversationMap.get(c.getId()) : null;
						if (PropertyValidator.isValid(full)) {
							if (PropertyValidator.isValid(full.getUser()) && PropertyValidator.isValid(full.getUser().getId())) {
								userIds.add(full.getUser().getId());
							}
							updated.add(full);
						} else {
							if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser()) && PropertyValidator.isValid(c.getUser().getId())) {
								userIds.add(c.getUser().getId());
							}
							updated.add(c);
						}
					}
					dep.setConversations(updated);
				}
			}

		}

		long step6End = System.currentTimeMillis();
		LOGGER.debug("Step 6 completed in {} ms, filtered {} active items", (step6End - step6Start), activeItems.size());

		// Step 7: Build dependencies for each board/item combination
		Map<TfsItemKey,Object> missingItems = new HashMap<TfsItemKey,Object>();
		LOGGER.debug("Step 7: Building dependencies for each board/item");
		long step7Start = System.currentTimeMillis();
		Set<String> dependentItemIds = new HashSet<String>();
		Set<String> containerIds = new HashSet<String>();
		Map<String, Object> almDependenciesMap = new HashMap<String, Object>();
		// dependentItemIds, containerIds, almDependenciesMap and missingItems go in empty and are
		// read after this call. missingItems keys use (dependencyId, current work item tfsId).
		Map<String, Object> boardWithDependenciesMap = buildBoardWithDependenciesMap(
				boardWithItemMap, itemWithDatesMap, dependentItemIds, containerIds, missingItems, tenant,
				itemLinkMap, itemJiraDependencyMap, teamContainerMap,
				sessionBoardMap, teamContainerIds, boardWithLinkTypesMap, sessionBoardIds, almDependenciesMap, conversationMap);
		long step7End = System.currentTimeMillis();
		LOGGER.debug("Step 7 completed in {} ms, found {} dependent items, {} container IDs", (step7End - step7Start), dependentItemIds.size(), containerIds.size());

		Map<String,Item> dependentItemsMap = new HashMap<String,Item>();
		Map<TfsItemKey,Item> dependentItemWithTfsId = new HashMap<TfsItemKey ,Item>();


		// This drops blank ids before they are turned into ObjectIds.
		dependentItemIds = dependentItemIds.stream().filter(PropertyValidator::isValid).collect(Collectors.toSet());
		List<Item> dependencyItems = new ArrayList<Item>();
		// With solution boards, every dependent item is loaded. Without them, only items with no
		// solution board and at least one active session board are kept.
		if(PropertyValidator.isValid(solutionBoards)) {
			LOGGER.debug("Finding dependent items by solution boards with item Ids: {}", dependentItemIds);
			// Filter out invalid ObjectIds before converting
			List<String> invalidDependentItemIdStrings = dependentItemIds.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidDependentItemIdStrings.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for dependentItemIds (solution boards branch): {}", invalidDependentItemIdStrings.size(), invalidDependentItemIdStrings);
			}
			List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(id -> new ObjectId(id))
					.collect(Collectors.toList());
			BasicDBObject dependencyWhere = new BasicDBObject();
			dependencyWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
			dependencyWhere.append("tenant", tenant);
			List<DBObject> dependencyPipe = buildItemAggregationPipeline(dependencyWhere);
			dependencyItems = executeItemAggregation(dependencyPipe, teamContainerIds, sessionBoardIds);
		} else {
			// No solution boards - filter out items that belong to solution boards
			LOGGER.debug("Fetching dependent items without solution boards for {} item IDs", dependentItemIds.size());
			LOGGER.debug("Active session board IDs: {}", activeSessionBoardIds);
			// Filter out invalid ObjectIds before converting
			List<String> invalidDependentItemIdStringsFallback = dependentItemIds.stream()
					.filter(idStr -> !ObjectId.isValid(idStr))
					.collect(Collectors.toList());
			if (!invalidDependentItemIdStringsFallback.isEmpty()) {
				LOGGER.debug("Skipping {} invalid ObjectId(s) for dependentItemIds (fallback branch): {}", invalidDependentItemIdStringsFallback.size(), invalidDependentItemIdStringsFallback);
			}
			List<ObjectId> dependentItemIdsObj = dependentItemIds.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(id -> new ObjectId(id))
					.collect(Collectors.toList());
			BasicDBObject fallbackWhere = new BasicDBObject();
			fallbackWhere.append("_id", new BasicDBObject("$in", dependentItemIdsObj));
			fallbackWhere.append("tenant", tenant);
			List<DBObject> fallbackPipe = buildItemAggregationPipeline(fallbackWhere);
			// This filter uses activeSessionBoardIds as it stands now; boards added at the refetch
			// below are not considered.
			List<Item> allDependentItems = executeItemAggregation(fallbackPipe, teamContainerIds, sessionBoardIds);
			LOGGER.debug("Fetched {} dependent items from database", allDependentItems.size());
			// Filter out items that belong to solution boards
			dependencyItems = allDependentItems.stream()
					.filter(item -> {
						LOGGER.debug("Processing item: {} with sessionBoards: {}", item.getId(), item.getSessionBoards() != null ? item.getSessionBoards().size() : "null");
						// Filter out items that have a solution board
						if (PropertyValidator.isValid(item.getSolutionBoard())) {
							LOGGER.debug("Item {} has solution board, excluding", item.getId());
							return false;
						}
						// Filter out items that don't have active session boards
						if (PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
							boolean hasActiveSessionBoard = item.getSessionBoards().stream().anyMatch(sessionBoard -> {
								if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
									boolean isActive = activeSessionBoardIds.contains(sessionBoard.getId());
									LOGGER.debug("Session board {} for item {} is active: {}", sessionBoard.getId(), item.getId(), isActive);
									return isActive;
								}
								return false;
							});
							if (hasActiveSessionBoard) {
								LOGGER.debug("Item {} has active session board, including", item.getId());
								return true;
							} else {
								LOGGER.debug("Item {} has no active session boards, excluding", item.getId());
								return false;
							}
						} else {
							LOGGER.debug("Item {} has no session boards, excluding", item.getId());
							return false;
						}
					})
					.collect(Collectors.toList());
			LOGGER.debug("Filtered to {} dependent items without solution boards and with active session boards", dependencyItems.size());
		}

		//Fetch session boards for dependency items
		sessionBoards = fetchActiveSessionBoards(sessionBoardIds, tenant,false);
		// This fourth fetch covers boards added while loading dependent items and registers them
		// as active.
		sessionBoards.stream().forEach( sessionBoard -> {
			activeSessionBoardIds.add(sessionBoard.getId());
			sessionBoardMap.put(sessionBoard.getId(), sessionBoard);
		});

		if(!epicKeyWithSessionIdMap.isEmpty()) {			
			// The epic key is the part before "::" in each composite key. For example, "E-1::s1"
			// gives "E-1", and the set removes repeats of the same epic across sessions.
			Set<String> epicKeys = epicKeyWithSessionIdMap.keySet().stream().map(key -> key.split("::")[0]).collect(Collectors.toSet());
			BasicDBObject epicItemsWhere = new BasicDBObject();
			epicItemsWhere.append("tfsId", new BasicDBObject("$in", epicKeys));
			epicItemsWhere.append("tenant", tenant);
			List<DBObject> epicItemsPipe = buildItemAggregationPipeline(epicItemsWhere);
			List<Item> epicItems = executeItemAggregation(epicItemsPipe, teamContainerIds, sessionBoardIds);

			if(PropertyValidator.isValid(epicItems)) {
				for (Item epicItem : epicItems) {
					// Epic items are keyed by tfsId here, while dependency items below are keyed
					// by Mongo id. dependentItemsMap therefore holds both kinds of key, and
					// lookups by dependency key or targetItemId can hit either.
					dependentItemsMap.put(epicItem.getTfsId(), epicItem);
					if(PropertyValidator.isValid(epicItem.getSessionBoards())) {
						// Only the item's first session board is used for the key.
						SessionBoard sessionBoard = sessionBoardMap.get(epicItem.getSessionBoards().get(0).getId());
						if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
							// The key holds (item tfsId, session id of the item's first session
							// board), even though TfsItemKey names its fields dependencyId and
							// tfsKey. Only the first session board is considered.
							TfsItemKey tfsItemKey = new TfsItemKey(epicItem.getTfsId(), sessionBoard.getSession().getId());
							dependentItemWithTfsId.put(tfsItemKey, epicItem);
						}
					}
				}
			}			
		}

		LOGGER.debug("Dependent items found: {}", dependencyItems.size());
		if(PropertyValidator.isValid(dependencyItems)) {
			// The solution boards of dependency items add their PI sessions to
			// solutionBoardsLinkedSessions, so the epic-feature query below reaches them.
			for (Item dependencyItem : dependencyItems) {
				dependentItemsMap.put(dependencyItem.getId(), dependencyItem);
				if(PropertyValidator.isValid(dependencyItem.getSessionBoards())) {
					SessionBoard sessionBoard = sessionBoardMap.get(dependencyItem.getSessionBoards().get(0).getId());
					if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getSession())) {
						TfsItemKey tfsItemKey = new TfsItemKey(dependencyItem.getTfsId(), sessionBoard.getSession().getId());
						dependentItemWithTfsId.put(tfsItemKey, dependencyItem);
					}
				}
				if(PropertyValidator.isValid(dependencyItem.getSolutionBoard())) {
					SolutionBoard solutionBoard = dependencyItem.getSolutionBoard();
					if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
						for(String piSession : solutionBoard.getPiSessions()) {
							if(PropertyValidator.isValid(piSession)) {
								solutionBoardsLinkedSessions.add(piSession);
							}
						}
					}
				}
				// Also check additional solution boards stored in fields.allSolutionBoards
				if(PropertyValidator.isValid(dependencyItem.getFields()) && dependencyItem.getFields().containsKey("allSolutionBoards")) {
					@SuppressWarnings("unchecked")
					List<SolutionBoard> additionalSolutionBoards = (List<SolutionBoard>) dependencyItem.getFields().get("allSolutionBoards");
					if(PropertyValidator.isValid(additionalSolutionBoards)) {
						for(SolutionBoard solutionBoard : additionalSolutionBoards) {
							if(PropertyValidator.isValid(solutionBoard.getPiSessions())) {
								for(String piSession : solutionBoard.getPiSessions()) {
									if(PropertyValidator.isValid(piSession)) {
										solutionBoardsLinkedSessions.add(piSession);
									}
								}
							}
						}
					}
				}
			}
		}

		long epicSolutionStart = System.currentTimeMillis();
		LOGGER.debug("Building epic features and linked solution boards for epic items");
		Map<String,Set<String>> epicLinkedSolutionBoardsMap = new HashMap<String,Set<String>>();
		Map<String,Container> epicLinkedContainersMap = new HashMap<String,Container>();

		Map<String,List<String>> epicKeyToContainerIds = new HashMap<>();
		// The new epic-feature rows are appended to those from the first query, and the maps are
		// rebuilt over both. Repeated rows only rewrite the same keys. For featureWithEpicMap, the
		// last epic seen for a feature wins.
		if(PropertyValidator.isValid(solutionBoardsLinkedSessions)) {
			Criteria additionalEpicCriteria = Criteria.where("sessionId").in(solutionBoardsLinkedSessions).and("tenant").is(tenant);
			Query additionalEpicQuery = Query.query(additionalEpicCriteria);
			additionalEpicQuery.fields().include("_id").include("epicKey").include("sessionId").include("featureId").include("solutionBoardId").include("featureKey");
			// Field projection: these EpicFeature objects carry only the listed fields.
			epicFeatures.addAll(mongoTemplate.find(additionalEpicQuery, EpicFeature.class));
			Map<String,String> featureWithEpicMap = new HashMap<String,String>();
			for(EpicFeature epicFeature : epicFeatures) {
				if(PropertyValidator.isValid(epicFeature.getEpicKey()) && PropertyValidator.isValid(epicFeature.getSessionId())) {
					String compositeKey = epicFeature.getEpicKey() + "::" + epicFeature.getSessionId();
					epicKeyWithSessionIdMap.put(compositeKey, epicFeature.getSessionId());
				}
				if(PropertyValidator.isValid(epicFeature.getFeatureId())) {
					featureWithEpicMap.put(epicFeature.getFeatureId(), epicFeature.getEpicKey());
				}
				if ( PropertyValidator.isValid(epicFeature.getSolutionBoardId())) {
					epicLinkedSolutionBoardsMap.computeIfAbsent(epicFeature.getEpicKey(), k -> new HashSet<String>()).add(epicFeature.getSolutionBoardId());
				}
			}

			// Feature items linked to an epic supply the containers of their team containers.
			// These are gathered per epic key and added to containerIds for the container query
			// below.
			if(!featureWithEpicMap.isEmpty()) {
				// Filter out invalid ObjectIds before converting
				List<ObjectId> featureWithEpicObjIds = featureWithEpicMap.keySet().stream()
						.filter(PropertyValidator::isValid)
						.filter(ObjectId::isValid)
						.map(ObjectId::new)
						.collect(Collectors.toList());
				BasicDBObject featureItemsWhere = new BasicDBObject();
				featureItemsWhere.append("_id", new BasicDBObject("$in", featureWithEpicObjIds));
				featureItemsWhere.append("tenant", tenant);

				List<DBObject> featureItemsPipe = buildItemAggregationPipeline(featureItemsWhere);
				List<Item> featureItems = executeItemAggregation(featureItemsPipe, teamContainerIds, sessionBoardIds);

				// This map is fetched again further down once all team container ids are known.
				// This copy serves only the epic container lookup.
				teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
				for(Item featureItem : featureItems) {
					String epicKey = featureWithEpicMap.get(featureItem.getId());
					if(PropertyValidator.isValid(epicKey)) {
						if(PropertyValidator.isValid(featureItem.getTeamContainers())) {
							for (TeamContainer teamContainer : featureItem.getTeamContainers()) {
								TeamContainer fetchedTeamContainer = teamContainerMap.get(teamContainer.getId());
								if(PropertyValidator.isValid(fetchedTeamContainer) && PropertyValidator.isValid(fetchedTeamContainer.getContainer()) && PropertyValidator.isValid(fetchedTeamContainer.getContainer().getId())) {
									String containerId = fetchedTeamContainer.getContainer().getId();

									epicKeyToContainerIds.computeIfAbsent(epicKey, k -> new ArrayList<>()).add(containerId);
									containerIds.add(containerId);
								}
							}
						}
					}
				}
			}

			// Filter out invalid ObjectIds before converting
			List<ObjectId> solutionBoardLinkedSessionIdObjs = solutionBoardsLinkedSessions.stream()
					.filter(PropertyValidator::isValid)
					.filter(ObjectId::isValid)
					.map(ObjectId::new)
					.collect(Collectors.toList());
			Criteria additionalSessionCriteria = Criteria.where("_id").in(solutionBoardLinkedSessionIdObjs).and("tenant").is(tenant);
			Query additionalSessionQuery = Query.query(additionalSessionCriteria);
			additionalSessionQuery.fields().include("_id").include("activeSessionBoard").include("title").include("rowStatus");
			// Sessions and active board ids are appended, not replaced, so both lists can hold
			// repeats across the three session queries.
			sessions.addAll(mongoTemplate.find(additionalSessionQuery, Session.class));
			activeSolutionLinkedBoardIds.addAll(sessions.stream().map(Session::getActiveSessionBoard).distinct().collect(Collectors.toList()));
		}
		long epicSolutionEnd = System.currentTimeMillis();
		LOGGER.debug("Built epic features and linked solution boards in {} ms", (epicSolutionEnd - epicSolutionStart));

		// Every session loaded so far is made available by id for the titles and across-board
		// lookups below.
		for (Session session : sessions) {
			if(PropertyValidator.isValid(session.getId())) {
				sessionMap.put(session.getId(), session);
			}
		}

		// An empty containerIds set makes $in match nothing, so containerMap stays empty.
		Criteria containerCriteria = Criteria.where("_id").in(containerIds).and("tenant").is(tenant);
		Query containerQuery = Query.query(containerCriteria);
		containerQuery.fields().include("_id").include("label").include("sequence").include("endDate");
		List<Container> containers = mongoTemplate.find(containerQuery, Container.class);
		Map<String, Container> containerMap = new HashMap<String, Container>();
		if(PropertyValidator.isValid(containers)) {

			for(Container container : containers) {
				containerMap.put(container.getId(), container);
			}

		}

		if(PropertyValidator.isValid(epicKeyToContainerIds)) {
			for(Map.Entry<String, List<String>> entry : epicKeyToContainerIds.entrySet()) {
				String epicKey = entry.getKey();
				List<String> ids = entry.getValue();
				if(PropertyValidator.isValid(ids)) {
					// This picks the container with the highest sequence. Because max is used with
					// nullsLast, a null sequence ranks above every number. For example, sequences
					// 3, null and 5 pick the container whose sequence is null.
					Container best = ids.stream()
							.map(containerMap::get)
							.filter(Objects::nonNull)
							.max(Comparator.comparing(Container::getSequence, Comparator.nullsLast(Comparator.naturalOrder())))
							.orElse(null);
					if(PropertyValidator.isValid(best)) {
						// itemWithDatesMap is keyed by item id elsewhere and by epic key here.
						// Each epic gets the end date of its chosen container.
						itemWithDatesMap.put(epicKey, best.getEndDate());
						epicLinkedContainersMap.put(epicKey, best);
					}
				}
			}
		}

		// This refetch picks up team container ids added by the item aggregations above.
		if(!teamContainerIds.isEmpty()) {
			teamContainerMap = fetchTeamContainersWithNestedObjects(teamContainerIds, tenant);
		}

		long dependenciesEnrichStart = System.currentTimeMillis();
		// First pass over the PI boards. Each dependency entry is keyed by item id and resolved
		// through dependentItemsMap, falling back to targetItemId. Each board map must carry
		// "boardSessionId".
		for(Object piBoardWithDependencies : boardWithDependenciesMap.values()) {
			Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
			if(PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
				Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
				String boardSessionId = piBoardWithDependenciesMap.get("boardSessionId").toString();

				Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> itemEntry = iterator.next();

					String itemId = itemEntry.getKey();
					Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();	
					Item item = dependentItemsMap.get(itemId);
					if(!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						String targetItemId = (String) dependencyMap.get("targetItemId");
						item = dependentItemsMap.get(targetItemId);
					}
					// A dependency whose source session is not this board's session does not
					// belong to this board and is removed.
					if(PropertyValidator.isValid(dependencyMap.get("sourceSessionId"))) {
						String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
						if(PropertyValidator.isValid(sourceSessionId) && !sourceSessionId.equalsIgnoreCase(boardSessionId)) {
							LOGGER.debug("Dependency id :{} does not belong to session id: {}, removing it.", dependencyMap.get("dependencyId").toString(), boardSessionId);
							// Removal goes through the iterator so the loop over the same map can
							// continue without a ConcurrentModificationException.
							iterator.remove();
							continue;
						}
					}
					if(PropertyValidator.isValid(item)) {
						// The solution-only flag is cleared when the item's first board lies in
						// this board's session.
						if(PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && dependencyMap.containsKey("isSolutionOnly")) {
							String sessionBoardId = item.getSessionBoards().get(0).getId();							
							SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);
							if(PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(sessionBoardObj.getSession()) && boardSessionId.equalsIgnoreCase(sessionBoardObj.getSession().getId())) {
								dependencyMap.remove("isSolutionOnly");
							}
						}
						else if (!PropertyValidator.isValid(item.getSessionBoards()) && !dependencyMap.containsKey("isSolutionOnly") && "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
							// An "isArchive" flag with an empty "dependencyType" marks an entry
							// shown as archived. The entry is also queued for the missing-item
							// lookup.
							dependencyMap.put("isArchive", true);
							dependencyMap.put("dependencyType", "");
							String dependencyId = dependencyMap.get("dependencyId").toString();
							TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
							missingItems.put(tfsItemKey, dependencyMap);
							continue;
						} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && PropertyValidator.isValid(item.getSessionBoards())) {
							SessionBoard fetchedSessionBoard = sessionBoardMap.get(item.getSessionBoards().get(0).getId());
							if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession()) && !boardSessionId.equalsIgnoreCase(fetchedSessionBoard.getSession().getId())) {
								String dependencyId = dependencyMap.get("dependencyId").toString();
								TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
								dependencyMap.put("isArchive", true);
								dependencyMap.put("dependencyType", "");
								missingItems.put(tfsItemKey, dependencyMap);
								continue;
							}
						}
						// A "kendis" reverse link stays only if the item still has an ItemLink
						// with the dependency id. "reverseLink" must be a Boolean.
						if(dependencyMap.containsKey("reverseLink") && "kendis".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
							boolean reverseLink = (boolean) dependencyMap.get("reverseLink");
							if(reverseLink) {
								LOGGER.debug("Found reverse link for item with ID: {}", itemId);
								String dependencyId = (String) dependencyMap.get("dependencyId");
								if(!PropertyValidator.isValid(item.getItemLinks())) {
									LOGGER.debug("Dependency ID :{} is not valid for item with ID: {}", dependencyId, itemId);
									iterator.remove();
									continue;
								}
								ItemLink itemLink = item.getItemLinks().stream()
										.filter(link -> dependencyId.equals(link.getId()))
										.findFirst()
										.orElse(null);
								if(itemLink == null) {
									iterator.remove();
									LOGGER.debug("ItemLink with ID :{} not found, removing it from dependencies list", dependencyId);
									continue;
								}
							}
						}
						enrichDependencyMap(item, dependencyMap, itemWithDatesMap,items,containerMap,epicLinkedContainersMap,tenant ,teamContainerMap);
					} else {
						LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in pi boards", itemId);
						// For unresolved items, "kendis" links are dropped and "alm" links are
						// kept as archived missing items. linkType must be present.
						if ("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
							iterator.remove();
							continue;
						} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {							
							String dependencyId = dependencyMap.get("dependencyId").toString();
							TfsItemKey tfsItemKey = new TfsItemKey(dependencyId, tfsId);
							dependencyMap.put("isArchive", true);
							dependencyMap.put("dependencyType", "");
							missingItems.put(tfsItemKey, dependencyMap);
						}

					}
				}
			}
		}
		long dependenciesEnrichEnd = System.currentTimeMillis();
		LOGGER.debug("Dependencies enriched in {} ms", (dependenciesEnrichEnd - dependenciesEnrichStart));

		// The missing items are loaded before the solution board pass, which reads missingItems.
		if(!missingItems.isEmpty()) {
			LOGGER.debug("Missing Items size :{}",missingItems.size());
			fetchTfsMissingItems(missingItems);
		}

		if(PropertyValidator.isValid(solutionBoards)) {
			long solutionBoardsStart = System.currentTimeMillis();
			for(Map.Entry<String, Set<String>> entry : solutionBoardWithPiBoard.entrySet()) {
				String solutionBoardId = entry.getKey();
				Set<String> piBoards = entry.getValue();
				Map<String, Object> piBoardWithDependencies = new HashMap<String,Object>();
				Map<String,Object> acrossBoardDependencies = new HashMap<String,Object>();
				if(PropertyValidator.isValid(piBoards)) {
					for(String piBoard : piBoards) {
						Map<String, Object> piBoardMap = findBoardDataBySessionBoardId(boardWithDependenciesMap, piBoard,solutionBoardId);
						if(PropertyValidator.isValid(piBoardMap)) {
							// Copy one level deep. The board map and each nested map, such as
							// "dependencies", are new objects, so removals and setValue calls
							// below change only this solution board's view. The dependency maps
							// inside them are still the objects held in boardWithDependenciesMap,
							// so a put on dependencyMap, such as "isSolutionOnly", also shows up
							// in the PI board result. Branches that must leave that result alone
							// store a modified copy through setValue instead.
							Map<String, Object> copiedMap = new HashMap<>();
							for (Map.Entry<String, Object> piBoardEntry : piBoardMap.entrySet()) {
								String key = piBoardEntry.getKey();
								Object value = piBoardEntry.getValue();
								if (value instanceof Map) {
									Map<String, Object> innerMap = new HashMap<>((Map<String, Object>) value);
									copiedMap.put(key, innerMap);
								} else {
									copiedMap.put(key, value);
								}
							}
							piBoardWithDependencies.put(piBoard, copiedMap);
							Map<String, Object> itemWithDependencies = (Map<String, Object>) copiedMap.get("dependencies");
							String boardSessionId = (String) copiedMap.get("boardSessionId");

							Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Object> itemEntry = iterator.next();
								String itemId = itemEntry.getKey();
								Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
								Session epicLinkedSession=null;
								Item item = dependentItemsMap.get(itemId);
								String sourceKey = (String) dependencyMap.get("sourceKey");
								// A dependency from an epic that is not linked to this solution
								// board is removed.
								if(PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(sourceKey)) {
									Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(sourceKey);
									if(PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardId)) {
										LOGGER.debug("Removing sourceKey :{} epic from dependencies as it is not linked to solution board with ID :{}", sourceKey, solutionBoardId);
										iterator.remove();
										continue;
									}

								}
								
								if(!PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
									String targetItemId = (String) dependencyMap.get("targetItemId");
									item = dependentItemsMap.get(targetItemId);
								}
								// An "alm" dependency on an item without team containers is
								// replaced by its entry in almDependenciesMap, or by a copy of a
								// matching missing item keyed by targetKey.
								if(PropertyValidator.isValid(item) && PropertyValidator.isValid(dependencyMap.get("targetItemId")) && PropertyValidator.isValid(dependencyMap.get("targetContainerId"))
										&& !PropertyValidator.isValid(item.getTeamContainers()) 
										&& "alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString())) {
									String targetItemId = (String) dependencyMap.get("targetItemId");
									if(almDependenciesMap.containsKey(targetItemId)) {
										itemWithDependencies.put(targetItemId, almDependenciesMap.get(targetItemId));
										continue;
									}

									String targetKey = (String) dependencyMap.get("targetKey");
									if(PropertyValidator.isValid(targetKey)) {
										// Scans every missing-item key and compares its second
										// part. For entries added in this method, that part is the
										// current work item's tfsId. The first match in HashMap
										// order is used.
										TfsItemKey missingItemKey = missingItems.keySet().stream().filter(i -> i.getTfsKey().equalsIgnoreCase(targetKey)).findFirst().orElse(null);
										if(PropertyValidator.isValid(missingItemKey) ) {
											iterator.remove();
											Map<String, Object> missingItemMap = (Map<String, Object>) missingItems.get(missingItemKey);
											itemWithDependencies.put(targetKey, new HashMap<>(missingItemMap));
											continue;
										}
									}
								}

								String targetKey = null;
								if(PropertyValidator.isValid(dependencyMap.get("targetKey"))){
									targetKey = (String) dependencyMap.get("targetKey");
									String epicLinkedSessionId = null;
									// Appending "::" makes this an exact epic match. For example,
									// targetKey "E-1" matches "E-1::s1" but not "E-10::s1". With
									// several sessions for one epic, HashMap order decides which
									// session is taken.
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey + "::")) {
											epicLinkedSessionId = epicEntry.getValue();
											break;
										}
									}
									if (PropertyValidator.isValid(epicLinkedSessionId)) {
										epicLinkedSession= sessionMap.get(epicLinkedSessionId);
									}
								} else if(PropertyValidator.isValid(item)) {
									targetKey = item.getTfsId();
									String epicLinkedSessionId = null;
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey + "::")) {
											epicLinkedSessionId = epicEntry.getValue();
											break;
										}
									}
									if (PropertyValidator.isValid(epicLinkedSessionId)) {
										epicLinkedSession = sessionMap.get(epicLinkedSessionId);
									}
								}
								// The target board title comes from the session the target epic is
								// linked to, when there is one.
								if(PropertyValidator.isValid(epicLinkedSession)) {
									dependencyMap.put("targetBoardTitle", epicLinkedSession.getTitle());								
								}
								// For an archived entry that is not solution-only: it is kept as
								// is if the target has an epic, dropped if it is "kendis", and for
								// "alm" the code tries to resolve it on a board of this solution
								// before queuing it as missing.
								if(dependencyMap.containsKey("isArchive") && !dependencyMap.containsKey("isSolutionOnly")) {
									//check if item is linked to any epic
	
									boolean hasEpic = false;
									for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
										if (epicEntry.getKey().startsWith(targetKey)) {
											hasEpic = true;
											break;
										}
									}
									if(hasEpic) {										
										continue;
									} else if("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
										LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
										iterator.remove();
										continue;
									} else if("alm".equalsIgnoreCase(dependencyMap.get("linkOrigin").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {
										// piBoardId is the board the dependency was recorded on,
										// when known.
										String piBoardId = null;
										if (PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
											piBoardId = dependencyMap.get("sessionBoardId").toString();
										} 
										if(!PropertyValidator.isValid(item)) {
											// The values of allSolutionBoardsWithPiSessions are
											// session ids, not board ids, so each key built here
											// is (targetKey, sessionId). That is the shape of the
											// keys stored in dependentItemWithTfsId. When several
											// sessions match, the last one in set order wins.
											Set<String> solutionLinkedpiBoards = allSolutionBoardsWithPiSessions.get(solutionBoardId);
											for(String solutionLinkedpiBoard : solutionLinkedpiBoards) {
												TfsItemKey tfsItemKey = new TfsItemKey(targetKey, solutionLinkedpiBoard);
												if(dependentItemWithTfsId.containsKey(tfsItemKey)) {													
													item = dependentItemWithTfsId.get(tfsItemKey);													
												}
											}
										}
										// If the resolved item sits on that same board it is
										// enriched in place. Otherwise the entry becomes an
										// across-board dependency when the item's session belongs
										// to this solution and the item is on that session's
										// active board.
										if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) {
											String sessionBoardId = item.getSessionBoards().get(0).getId();
											SessionBoard sessionBoardObj = sessionBoardMap.get(sessionBoardId);										
											if(PropertyValidator.isValid(sessionBoardObj) && PropertyValidator.isValid(piBoardId) && piBoardId.equalsIgnoreCase(sessionBoardObj.getId())) {											
												enrichDependencyMap(item, new HashMap<>(dependencyMap), itemWithDatesMap, items, containerMap, epicLinkedContainersMap, tenant, teamContainerMap);
												continue;
											} else if(sessionBoardIds.contains(sessionBoardObj.getId())) {
												Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
												if(PropertyValidator.isValid(piSessions) && piSessions.contains(sessionBoardObj.getSession().getId()) && sessionBoardObj.getSession().getActiveSessionBoard().equalsIgnoreCase(item.getSessionBoards().get(0).getId())) {
													Map<String,Object> acrossBoardDependency = new HashMap<String,Object>(dependencyMap);
													acrossBoardDependency.remove("isArchive");
													enrichAcrossBoardDependency(sessionBoardObj.getSession(), acrossBoardDependency, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
													itemEntry.setValue(acrossBoardDependency);
													continue;
												}												
											}
										}
										String dependencyId = dependencyMap.get("dependencyId").toString();
										TfsItemKey missingTfsItemKey = new TfsItemKey(dependencyId, tfsId);
										missingItems.put(missingTfsItemKey, dependencyMap);										
									}									
									continue;
								} else if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty() && PropertyValidator.isValid(dependencyMap.get("sessionBoardId"))) {
									// This path is for an item whose first board is neither the
									// dependency's board nor the active board of its session. It
									// becomes across-board when the board or both sessions belong
									// to this solution; otherwise it is archived or removed.
									SessionBoard sessionBoard = item.getSessionBoards().get(0);
									String sourceSessionBoardId = dependencyMap.get("sessionBoardId").toString();
									if(!sourceSessionBoardId.equalsIgnoreCase(sessionBoard.getId())) {
										SessionBoard fetchedSessionBoard = sessionBoardMap.get(sessionBoard.getId());
										if(PropertyValidator.isValid(fetchedSessionBoard) && PropertyValidator.isValid(fetchedSessionBoard.getSession())) {
											if(!sourceSessionBoardId.equalsIgnoreCase(fetchedSessionBoard.getSession().getActiveSessionBoard())) {
												// solutionBoardWithPiBoard holds session board ids,
												// so the fetched board id is checked directly.
												Set<String> solutionLinkedpiBoards = solutionBoardWithPiBoard.get(solutionBoardId);
												if(PropertyValidator.isValid(solutionLinkedpiBoards) && solutionLinkedpiBoards.contains(fetchedSessionBoard.getId())) {
													enrichAcrossBoardDependency(fetchedSessionBoard.getSession(), dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
													// dependencyMap is shared with the PI board result
													// (see the copy above), so this flag also appears
													// there.
													dependencyMap.put("isSolutionOnly", true);
													continue;
												} else if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
													Set<String> piSessions = allSolutionBoardsWithPiSessions.get(solutionBoardId);
													String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
													String targetSessionId = (String) dependencyMap.get("targetSessionId");
													if(PropertyValidator.isValid(piSessions) && piSessions.contains(sourceSessionId) && piSessions.contains(targetSessionId)
															 &&  PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
														Session targetSession = sessionMap.get(targetSessionId);
														enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
														dependencyMap.put("isSolutionOnly", true);
														continue;
													}
												}
												// A solution-only entry is kept as an archived copy
												// so that the shared map is not altered; any other
												// entry is removed.
												if (dependencyMap.containsKey("isSolutionOnly")) {
													Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
													copy.put("isArchive", true);
													copy.put("dependencyType", "");
													itemEntry.setValue(copy);
												} else {
													LOGGER.debug("Removing dependency Id: {} as it does not belong to solutionBoard :{}",dependencyMap.get("dependencyId"), solutionBoardId);
													iterator.remove();
												}
												continue;
											}
										}
									}
								}
								if((PropertyValidator.isValid(item) && isItemInSolutionBoard(item, solutionBoardId,epicLinkedSolutionBoardsMap))) {
									if(PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
										String targetSessionId = (String) dependencyMap.get("targetSessionId");
										if(PropertyValidator.isValid(targetSessionId)) {
											// A target in this board's own session stays an
											// ordinary PI board dependency.
											if(targetSessionId.equalsIgnoreCase(boardSessionId)) {											
												continue;
											}
										}
									}
									// A session linked through an epic takes precedence over the
									// item's own first board.
									if((PropertyValidator.isValid(item.getSessionBoards()) && !item.getSessionBoards().isEmpty()) || epicLinkedSession != null) {
										if(PropertyValidator.isValid(epicLinkedSession)) {
											if(!epicLinkedSession.getActiveSessionBoard().equalsIgnoreCase(piBoard)) {
												if(isItemInSolutionBoard(item, solutionBoardId,null)) {
													enrichAcrossBoardDependency(epicLinkedSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
												} else {
													Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
													copy.put("isArchive", true);
													copy.put("dependencyType", "");
													itemEntry.setValue(copy);
												}
												continue;
											} 
										} else if(PropertyValidator.isValid(item.getSessionBoards())) {
											SessionBoard sessionBoard = item.getSessionBoards().get(0);
											sessionMap.put(sessionBoard.getSession().getId(), sessionBoard.getSession());
											if(!sessionBoard.getId().equalsIgnoreCase(piBoard)) {
												enrichAcrossBoardDependency(sessionBoard.getSession(), dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
												continue;
											}
										} 
									}
									// When source and target sessions differ, the entry is treated
									// as across-board using the target session.
									if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
										String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
										String targetSessionId = (String) dependencyMap.get("targetSessionId");
										if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
											Session targetSession = sessionMap.get(targetSessionId);
											enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
										}
									}
									continue;
								} else if( PropertyValidator.isValid(dependencyMap.get("sourceSessionId")) && PropertyValidator.isValid(dependencyMap.get("targetSessionId"))) {
									// An item tied to a different solution board is archived;
									// otherwise the entry goes across boards to the target
									// session.
									String sourceSessionId = (String) dependencyMap.get("sourceSessionId");
									String targetSessionId = (String) dependencyMap.get("targetSessionId");
									if(PropertyValidator.isValid(sourceSessionId) && PropertyValidator.isValid(targetSessionId) && !sourceSessionId.equalsIgnoreCase(targetSessionId)) {
										if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSolutionBoard()) && !isItemInSolutionBoard(item, solutionBoardId,null)) {
											Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
											copy.put("isArchive", true);
											copy.put("dependencyType", "");
											itemEntry.setValue(copy);
										} else {
											Session targetSession = sessionMap.get(targetSessionId);
											enrichAcrossBoardDependency(targetSession, dependencyMap, item,  itemWithDatesMap,items,containerMap,piBoardMap,acrossBoardDependencies,iterator,itemId,itemEntry,epicLinkedContainersMap,sessionMap,tenant,teamContainerMap);
										}
										continue;
									}
								}
								
								// Fallback for entries no branch above handled: "kendis" links
								// survive only when the item's first board is in this solution,
								// and "alm" links may be swapped for a missing item.
								LOGGER.debug("Item with ID :{} not found, removing it from dependencies list. When looking in solution boards", itemId);
								if("kendis".equalsIgnoreCase(dependencyMap.get("linkType").toString())) {
									if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
										SessionBoard sessionBoard = item.getSessionBoards().get(0);
										Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
										if(PropertyValidator.isValid(solutionLinkedSessionIds) && solutionLinkedSessionIds.contains(sessionBoard.getId())) {
											continue;
										}
									}
									LOGGER.debug("Item is not linked to solution board with ID :{}, removing it from dependencies list", solutionBoardId);
									iterator.remove();
								} else if ("alm".equalsIgnoreCase(dependencyMap.get("linkType").toString()) && !dependencyMap.containsKey("isSolutionOnly")) {									
									if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
										SessionBoard sessionBoard = item.getSessionBoards().get(0);
										Set<String> solutionLinkedSessionIds = solutionBoardWithPiBoard.get(solutionBoardId);
										if(PropertyValidator.isValid(solutionLinkedSessionIds) && solutionLinkedSessionIds.contains(sessionBoard.getId())) {
											continue;
										}
									}
									if(item == null) {
										LOGGER.debug("Item is null with id: {}, checking from missing items list", itemId);
										if(PropertyValidator.isValid(targetKey)) {
											String missingTargetKey = dependencyMap.get("targetKey").toString();
											TfsItemKey missingItemKey = missingItems.keySet().stream().filter(i -> i.getTfsKey().equalsIgnoreCase(missingTargetKey)).findFirst().orElse(null);
											if(PropertyValidator.isValid(missingItemKey) ) {
												Map<String, Object> missingItemMap = (Map<String, Object>) missingItems.get(missingItemKey);
												if(PropertyValidator.isValid(missingItemMap)) {
													LOGGER.debug("Item is null with id: {}, adding from missing items list", itemId);
													itemEntry.setValue(missingItemMap);
													missingItemMap.put("isArchive", true);
													missingItemMap.put("dependencyType", "");
													itemWithDependencies.put(targetKey, new HashMap<>(missingItemMap));
												}
												continue;
											}
										}
									}
								}
								// An item that belongs to another solution board is shown as an
								// archived copy.
								if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSolutionBoard()) && !isItemInSolutionBoard(item, solutionBoardId,null)) {
									Map<String,Object> copy = new HashMap<String,Object>(dependencyMap);
									copy.put("isArchive", true);
									copy.put("dependencyType", "");
									itemEntry.setValue(copy);	
								} 
							}
						}
					}
					// solutionBoardId comes from solutionBoardWithPiBoard, whose keys were taken
					// only from solutionBoards. A match therefore always exists and get() finds
					// it.
					SolutionBoard solutionBoard = solutionBoards.stream().filter(s -> s.getId().equals(solutionBoardId)).findFirst().get();
					piBoardWithDependencies.put("boardTitle", solutionBoard.getTitle());
					piBoardWithDependencies.put("acrossBoardDependencies", acrossBoardDependencies);
					solutionBoardWithDependenciesMap.put(solutionBoardId, piBoardWithDependencies);					
				}
			}
			long solutionBoardsEnd = System.currentTimeMillis();
			LOGGER.debug("Processed solution boards in {} ms", (solutionBoardsEnd - solutionBoardsStart));
		}
		long solutionBoardWithDependenciesStart = System.currentTimeMillis();
		// An item listed in acrossBoardDependencies is removed from every PI board of that
		// solution board, whether matched by item id or by targetKey, so it appears only once.
		for(Object solutionBoardWithDependencies : solutionBoardWithDependenciesMap.values()) {
			Map<String, Object> solutionBoardDependenciesMap = (Map<String, Object>) solutionBoardWithDependencies;
			Map<String,Object> acrossBoardDependencies = (Map<String, Object>) solutionBoardDependenciesMap.get("acrossBoardDependencies");
			if (PropertyValidator.isValid(acrossBoardDependencies)) {
				//need to remove all the across dependency ids from pi board dependencies
				for (Map.Entry<String, Object> entry : solutionBoardDependenciesMap.entrySet()) {
					// Only keys shaped like a 24-hex-digit ObjectId are PI board entries. Keys
					// such as "boardTitle" and "acrossBoardDependencies" fail the pattern and are
					// skipped.
					if(entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
						Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
						if(PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
							Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
							Iterator<Map.Entry<String, Object>> iterator = itemWithDependencies.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Object> itemEntry = iterator.next();
								String itemId = itemEntry.getKey();
								Map<String, Object> dependencyMap = (Map<String, Object>) itemEntry.getValue();
								String targetKey = null;
								if(PropertyValidator.isValid(dependencyMap.get("targetKey"))){
									targetKey = (String) dependencyMap.get("targetKey");
								}
								if(acrossBoardDependencies.containsKey(itemId) || acrossBoardDependencies.containsKey(targetKey)) {									
									iterator.remove();
									LOGGER.debug("Found item id :{} in acrossBoardDependencies list, removing it against pi board", itemId);
								}

							}
						}
					}
				}
			}
			// The consolidation runs over every solution board each time the outer loop runs.
			// Repeat runs work on maps already collapsed.
			for (Map.Entry<String, Object> solutionBoardEntry : solutionBoardWithDependenciesMap.entrySet()) {				
				Map<String, Object> solutionBoardEntryVal = (Map<String, Object>) solutionBoardEntry.getValue();
				for (Map.Entry<String, Object> entry : solutionBoardEntryVal.entrySet()) {
					if(entry.getKey().matches("^[a-fA-F0-9]{24}$")) {
						Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) entry.getValue();
						Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
						Map<String, Object> consolidatedDependencies = new HashMap<String, Object>();
						for(Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
							String dependencyKey = dependencyEntry.getKey();
							Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
							String targetKey = (String) dependencyMap.get("targetKey");
							if(PropertyValidator.isValid(targetKey)) {
								// A target epic not linked to this solution board is marked
								// archived, not removed.
								if(PropertyValidator.isValid(epicLinkedSolutionBoardsMap) && epicLinkedSolutionBoardsMap.containsKey(targetKey)) {
									Set<String> epicLinkedSolutionBoards = epicLinkedSolutionBoardsMap.get(targetKey);
									if(PropertyValidator.isValid(epicLinkedSolutionBoards) && !epicLinkedSolutionBoards.contains(solutionBoardEntry.getKey())) {									
										dependencyMap.put("isArchive", true);
										dependencyMap.put("dependencyType", "");										
									} 
								}

								// Within one PI board of a solution board, dependencies collapse
								// to one per targetKey. The first entry is kept unless a rule
								// below replaces it.
								if(!consolidatedDependencies.containsKey(targetKey)) {
									consolidatedDependencies.put(targetKey, dependencyMap);
								} else {
									Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
									String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
									String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");
									if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {																														
										// "isArchive" must hold a Boolean when present. The cast
										// fails on null or on any other type.
										boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
										boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
										if (isArchiveNew && !isArchiveExisting) {
											consolidatedDependencies.put(targetKey, existingDependency);
											LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
										} else if (isArchiveExisting && !isArchiveNew) {
											consolidatedDependencies.put(targetKey, dependencyMap);
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
										} else if (!isArchiveNew && !isArchiveExisting) {
											String newOrigin = (String) dependencyMap.get("linkOrigin");
											String oldOrigin = (String) existingDependency.get("linkOrigin");
											if("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, existingDependency);
											} else if("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, dependencyMap);
											}
										}
									} else {
										// A dependency whose sessionBoardId is this PI board's id
										// wins over one from another board.
										if (entry.getKey().equalsIgnoreCase(existingSessionBoardId)) {
											consolidatedDependencies.put(targetKey, existingDependency);
										} else if(entry.getKey().equalsIgnoreCase(newSessionBoardId)) {
											consolidatedDependencies.put(targetKey, dependencyMap);
											LOGGER.debug("Keeping new dependency for targetKey: {} as it belongs to the same solution board", targetKey);
										} else{											
											boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
											boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
											String newOrigin = (String) dependencyMap.get("linkOrigin");
											String oldOrigin = (String) existingDependency.get("linkOrigin");
											// Between a live "kendis" and an "alm" link to the
											// same target, the "kendis" one is kept.
											if("kendis".equalsIgnoreCase(oldOrigin) && "alm".equalsIgnoreCase(newOrigin)) {								
												consolidatedDependencies.put(targetKey, existingDependency);	
											} else if("alm".equalsIgnoreCase(oldOrigin) && "kendis".equalsIgnoreCase(newOrigin)) {												
												consolidatedDependencies.put(targetKey, dependencyMap);	
											} else if (isArchiveNew && !isArchiveExisting) {
												consolidatedDependencies.put(targetKey, dependencyMap);
												LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive", targetKey);
											} else if (isArchiveExisting && !isArchiveNew) {
												consolidatedDependencies.put(targetKey, existingDependency);
												LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
											}
										}
									}
								}
							} else {
								String targetItemId = (String) dependencyMap.get("targetItemId");
								if(PropertyValidator.isValid(targetItemId)) {
									// Without a targetKey, dependencies collapse by targetItemId
									// and the first one is kept. Without either key, the original
									// map key is kept.
									if (!consolidatedDependencies.containsKey(targetItemId)) {
										consolidatedDependencies.put(targetItemId, dependencyMap);
									} else {
										LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
									}
								} else {
									consolidatedDependencies.put(dependencyKey, dependencyMap);
								}
							}
						}
						piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);	
					}
				}
			}
		}		
		long solutionBoardWithDependenciesEnd = System.currentTimeMillis();
		LOGGER.debug("Consolidated dependencies for solution boards in {} ms", (solutionBoardWithDependenciesEnd - solutionBoardWithDependenciesStart));

		// A dependency whose sourceKey begins any key of epicKeyWithSessionIdMap is never put into
		// consolidatedDependencies. It is dropped from the PI board result entirely, not just
		// deduplicated.
		for (Object piBoardWithDependencies : boardWithDependenciesMap.values()) { // for multiple boards also
			Map<String, Object> piBoardWithDependenciesMap = (Map<String, Object>) piBoardWithDependencies;
			if (PropertyValidator.isValid(piBoardWithDependenciesMap.get("dependencies"))) {
				Map<String, Object> itemWithDependencies = (Map<String, Object>) piBoardWithDependenciesMap.get("dependencies");
				Map<String, Object> consolidatedDependencies = new HashMap<String, Object>();
				for (Map.Entry<String, Object> dependencyEntry : itemWithDependencies.entrySet()) {
					String dependencyKey = dependencyEntry.getKey();
					Map<String, Object> dependencyMap = (Map<String, Object>) dependencyEntry.getValue();
					String targetKey = (String) dependencyMap.get("targetKey");
					String sourceKey = (String) dependencyMap.get("sourceKey");

					if (PropertyValidator.isValid(targetKey)) {
						boolean hasEpic = false;
						for (Map.Entry<String, String> epicEntry : epicKeyWithSessionIdMap.entrySet()) {
							if (PropertyValidator.isValid(sourceKey) && epicEntry.getKey().startsWith(sourceKey)) {
								hasEpic = true;
								break;
							}
						}
						if(hasEpic) {
							continue;
						} else {
							if (!consolidatedDependencies.containsKey(targetKey)) {
								consolidatedDependencies.put(targetKey, dependencyMap);
							} else {
								LOGGER.debug("Removing duplicate dependency for targetKey: {}", targetKey);
								Map<String, Object> existingDependency = (Map<String, Object>) consolidatedDependencies.get(targetKey);
								String existingSessionBoardId = (String) existingDependency.get("sessionBoardId");
								String newSessionBoardId = (String) dependencyMap.get("sessionBoardId");

								if (PropertyValidator.isValid(newSessionBoardId) && PropertyValidator.isValid(existingSessionBoardId) && newSessionBoardId.equalsIgnoreCase(existingSessionBoardId)) {
									boolean isArchiveNew = (boolean) dependencyMap.getOrDefault("isArchive", false);
									boolean isArchiveExisting = (boolean) existingDependency.getOrDefault("isArchive", false);
									if(isArchiveNew && !isArchiveExisting) {
										boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
										boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
										if(!isSolutionNew && isSolutionExisting) {
											consolidatedDependencies.put(targetKey, dependencyMap);
										} else {
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only",  targetKey);
										}
										LOGGER.debug("Keeping new dependency for targetKey: {} as it is an archive",  targetKey);
									} else if(isArchiveExisting && !isArchiveNew) {
										boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
										boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
										if(!isSolutionNew && isSolutionExisting) {
											consolidatedDependencies.put(targetKey, dependencyMap);
										} else {
											LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only",  targetKey);
										}
										LOGGER.debug("Keeping existing dependency for targetKey: {} as it is an archive", targetKey);
									} 
								} else {
									boolean isSolutionExisting = (boolean) existingDependency.getOrDefault("isSolutionOnly", false);
									boolean isSolutionNew = (boolean) dependencyMap.getOrDefault("isSolutionOnly", false);
									// A solution-only entry is replaced by a later one that is not
									// solution-only. Otherwise the first entry stays.
									if(!isSolutionNew && isSolutionExisting) {
										consolidatedDependencies.put(targetKey, dependencyMap);
									} else {
										LOGGER.debug("Keeping existing dependency for targetKey: {} as it is solution only", targetKey);
									}
								}
							}
						}
					} else {
						String targetItemId = (String) dependencyMap.get("targetItemId");
						if(PropertyValidator.isValid(targetItemId)) {
							if (!consolidatedDependencies.containsKey(targetItemId)) {
								consolidatedDependencies.put(targetItemId, dependencyMap);
							} else {
								LOGGER.debug("Removing duplicate dependency for targetItemId: {}", targetItemId);
							}
						} else {
							consolidatedDependencies.put(dependencyKey, dependencyMap);
						}
					}
				}
				piBoardWithDependenciesMap.put("dependencies", consolidatedDependencies);
			}
		}

		// The wrapper is always filled but added to the response only when solution boards exist.
		solutionBoardWithPiBoardMap.put("solutionBoardWithDependenciesMap", solutionBoardWithDependenciesMap);

		// Merge dependencies for the same PI board
		LOGGER.debug("Merging dependencies for the same PI board");
		long mergeStart = System.currentTimeMillis();		
		LOGGER.debug("Consolidated dependencies for PI boards and solution boards in time {} ms", (mergeStart - solutionBoardWithDependenciesEnd));
		// Merging and sorting work on the PI board map only; the solution board map is returned as
		// built above.
		Map<String, Object> mergedBoardWithDependenciesMap = mergeDependenciesForSamePiBoard(boardWithDependenciesMap);
		long mergeEnd = System.currentTimeMillis();
		LOGGER.debug("Merging completed in {} ms", (mergeEnd - mergeStart));

		// Sort dependencies by creation date inside each PI board
		LOGGER.debug("Sorting board with dependencies by creation date");
		long sortStart = System.currentTimeMillis();
		Map<String, Object> sortedBoardWithDependenciesMap = sortBoardWithDependenciesByCreationDate(mergedBoardWithDependenciesMap);
		long sortEnd = System.currentTimeMillis();
		LOGGER.debug("Sorting completed in {} ms", (sortEnd - sortStart));
		if(PropertyValidator.isValid(solutionBoards)) {
			response.put("solutionBoardWithPiBoardMap", solutionBoardWithPiBoardMap);
		}
		response.put("boardWithDependenciesMap", sortedBoardWithDependenciesMap);

		long totalTime = System.currentTimeMillis() - startTime;
		LOGGER.debug("Successfully completed fetchDependencies for TFS ID: {} in {} ms", tfsId, totalTime);
		return response;
	}

	/**
	 * Composite HashMap key of two strings; equality and hash use both parts and tolerate nulls.
	 * Missing-item entries use (dependencyId, current work item tfsId), and dependentItemWithTfsId
	 * uses (item tfsId, session id).
	 */
	private static class TfsItemKey{
		private final String dependencyId;
		private final String tfsKey;
		public TfsItemKey(String dependencyId, String tfsKey) {
			this.dependencyId = dependencyId;
			this.tfsKey = tfsKey;
		}
		public String getDependencyId() {
			return dependencyId;
		}
		public String getTfsKey() {
			return tfsKey;
		}

		/**
		 * Equality compares both parts, so keys with the same dependency id but different second
		 * parts are distinct.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TfsItemKey that = (TfsItemKey) o;
			return Objects.equals(dependencyId, that.dependencyId) && Objects.equals(tfsKey, that.tfsKey);
		}

		/**
		 * Hash is consistent with equals, which HashMap and HashSet lookups require.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(dependencyId, tfsKey);
		}

		@Override
		public String toString() {
			return "TfsItemKey{" +
					"dependencyId='" + dependencyId + '\'' +
					", tfsKey='" + tfsKey + '\'' +
					'}';
		}
	}

}
