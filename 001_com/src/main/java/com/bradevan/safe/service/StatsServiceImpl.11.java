package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.File;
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
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private Environment env;

	@Override
	public HashMap<String, Object> getPiReport(String sessionId, Map<String, Object> requestStr) {
		HashMap<String, Object> response = new HashMap<>();
		try {

			HashMap<String, Object> dataFlags = (HashMap<String, Object>) requestStr.get("flagsForDataRequire");
			Session session = sessionRepository.findOne(sessionId);
			String currentSessionBoardId = (String) requestStr.get("currentSessionBoardId");

			SessionBoard activeSessionBoard = null;
			// The requested board is loaded only when its id is given and differs from the
			// session's active board. In every other case the session's active board is used.
			if (currentSessionBoardId != null && !currentSessionBoardId.equals(session.getActiveSessionBoard())) {
				activeSessionBoard = sessionBoardRepository.findOne(currentSessionBoardId);
			} else {
				activeSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
			}
			// The board goes into the response before anything else is computed, so it is present
			// even when a later step throws and the outer catch returns the partial map.
			response.put("SessionBoard", activeSessionBoard);
			String activeSessionBoardTitle = activeSessionBoard.getState().getTitle();

			HashMap<String, Object> featureMapById = new HashMap<>();
			HashMap<String, Object> previousStateFeatureMapById = new HashMap<>();

			// Check if previous state are required or not for active board
			HashMap<String, Object> getBoardPreviousStateMap = getBoardPreviousState(activeSessionBoard, session);
			// The returned sessionBoards list is read by position. Index 0 holds the board whose
			// items are reported as the current state. Index 1 is read only when prevState is
			// non-null and supplies the previous-state items.
			State prevState = (State) getBoardPreviousStateMap.get("prevState");
			SessionBoard prevSessionBoard = (SessionBoard) getBoardPreviousStateMap.get("prevSessionBoard");
			ArrayList<SessionBoard> sessionBoards = (ArrayList<SessionBoard>) getBoardPreviousStateMap
					.get("sessionBoards");
			String previousSessionBoardTitle = null;
			if (prevSessionBoard != null) {
				previousSessionBoardTitle = prevSessionBoard.getState().getTitle();
			}

			// get all statuses of the board
			HashMap<String, Object> getBoardAllStatusesMap = getBoardAllStatuses(session);
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) getBoardAllStatusesMap
					.get("statusMapById");

			// issue types of the board
			HashMap<String, String> issueTypeMapByIdForUserSelection = getIssueTypeOfTheBoard(session);

			// get all sprint and team for both state
			HashMap<String, Object> getSprintAndTeamsMapData = getSprintAndTeamsMap(activeSessionBoard,
					prevSessionBoard);

			HashMap<String, Container> containerMapById = (HashMap<String, Container>) getSprintAndTeamsMapData
					.get("containerMapById");
			HashMap<String, Team> teamMapById = (HashMap<String, Team>) getSprintAndTeamsMapData.get("teamMapById");
			HashMap<String, Object> teamItemById = (HashMap<String, Object>) getSprintAndTeamsMapData
					.get("teamItemById");
			List<Container> activeSessionContainers = (List<Container>) getSprintAndTeamsMapData
					.get("activeSessionContainers");
			List<Team> activeSessionTeams = (List<Team>) getSprintAndTeamsMapData.get("activeSessionTeams");

			// get All rawItems to do the calculation
			List<DBObject> previousStateItems = null;
			List<DBObject> previousStateItemsWithUserSelectedCartType = null;
			List<DBObject> rawItems = null;

			// exclusion settings and user selected card types
			HashMap<String, Object> statsExclusionData = new HashMap<String, Object>();
			ArrayList<Object> userSelectedCartType = new ArrayList<>();
			// Exclusion settings and card types are fetched only when "notFeatchExcludeItemData"
			// is not set. Otherwise statsExclusionData stays an empty map and userSelectedCartType
			// stays an empty list.
			if (!PropertyValidator.isValid(dataFlags.get("notFeatchExcludeItemData"))) {
				statsExclusionData = getExcludedItemsCalculation(session, issueTypeMapByIdForUserSelection);
				userSelectedCartType = filterCartTypes(issueTypeMapByIdForUserSelection,
						(ArrayList<Object>) statsExclusionData.get("cardType"));
			}

			// Card-type filtering applies only to analytics calls with at least one selected card
			// type. It fills both rawItems and the filtered previous-state list, and it skips the
			// unfiltered load below.
			if (dataFlags.get("callFromAnalyticsFlag") != null && userSelectedCartType.size() > 0) {

				HashMap<String, Object> functionParametersForFetchDataOnCartType = new HashMap<String, Object>();
				functionParametersForFetchDataOnCartType.put("sessionBoards", sessionBoards);
				functionParametersForFetchDataOnCartType.put("requestStr", userSelectedCartType);
				functionParametersForFetchDataOnCartType.put("prevState", prevState);
				functionParametersForFetchDataOnCartType.put("tenant", session.getTenant());

				HashMap<String, Object> rawItemsOfBothState = featchDataOnTheBaseOfUserSelectedCartType(
						functionParametersForFetchDataOnCartType);
				rawItems = (List<DBObject>) rawItemsOfBothState.get("rawItems");
				previousStateItemsWithUserSelectedCartType = (List<DBObject>) rawItemsOfBothState
						.get("previousStateItems");
			}

			HashMap<String, Object> unplannedFeatures = new HashMap<String, Object>();
			HashMap<String, Object> unplannedStories = new HashMap<String, Object>();
			HashMap<String, Object> unplannedData = new HashMap<String, Object>();
			unplannedData.put("unplannedFeatures", unplannedFeatures);
			unplannedData.put("unplannedStories", unplannedStories);

			int totalNumberofFeatures = 0;
			int totalNumberofStories = 0;
			int backlogItemsInPlanningCount = 0;
			HashMap<String, Object> featureMapByStatus = new HashMap<String, Object>();
			HashMap<String, Object> storiesMayByStatus = new HashMap<String, Object>();
			HashMap<String, Integer> featuresCompletion = new HashMap<String, Integer>();
			HashMap<String, Integer> storyCompletion = new HashMap<String, Integer>();
			HashMap<String, Double> storyPointsCompletion = new HashMap<String, Double>();
			ArrayList<Object> storiesAddedInTracking = new ArrayList<Object>();
			ArrayList<Object> featuresAddedInTracking = new ArrayList<Object>();
			double numberOfStoryPointsAddedInTrakingState = 0;
			double totalNumberofStoryPoints = 0;
			int numberOfStoriesAddedInTrakingState = 0;
			int trackingFeaturesCount = 0;

			ArrayList<Object> featureChangeSprint = new ArrayList<Object>();
			ArrayList<Object> storyChangeSprint = new ArrayList<Object>();
			int featuresChanged = 0;
			int storiesChanged = 0;

			// Varib to store the items links and jiraDependencies
			ArrayList<String> curentStateItemsLinks = new ArrayList<String>();
			ArrayList<String> curentStatejiraDependencies = new ArrayList<String>();

			HashMap<String, DBObject> itemsById = new HashMap<String, DBObject>();
			HashMap<String, DBObject> currentStateItemsMapByTeamContainerIdsForDependencies = new HashMap<String, DBObject>();

			HashMap<String, Object> itemTeamAndSprintMapByItemId = new HashMap<String, Object>();
			HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble = new HashMap<String, Object>();

			HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = new HashMap<String, Object>();
			HashMap<String, Object> previousStateMapForCheckingNoTeamAndSprintComesDouble = new HashMap<String, Object>();

			// story details of the current state
			ArrayList<Object> storiesDetailsCurrentState = new ArrayList<Object>();
			HashMap<String, Object> currentStateItemMapById = new HashMap<String, Object>();

			// previousstate data
			HashMap<String, Object> previousStateItemMapById = new HashMap<String, Object>();
			ArrayList<Object> storiesDetailsPreviousState = new ArrayList<Object>();

			// features of the current state that are also present in the previous state
			Set<Object> featuresPresentInBacklog = new HashSet<Object>();
			Map<String, Object> featuresPresentInBacklogMapById = new HashMap<String, Object>();

			// items varib for previousState
			ArrayList<String> previousStateItemsLinks = new ArrayList<String>();
			ArrayList<String> previousStatejiraDependencies = new ArrayList<String>();

			// story point changes between the two states
			HashMap<String, Object> changeOfStoryPointsInCurrentAndPreviousStateOfStory = new HashMap<String, Object>();

			// get the effort for team by sprint in previous board state
			HashMap<String, Object> teamBySprintPreviousLoad = new HashMap<String, Object>();

			// items of the active board
			if (rawItems == null) {
				// This runs when no card-type fetch filled rawItems. It loads every item of the
				// board at index 0.
				rawItems = getPiReportItemsSorted(sessionBoards.get(0));
			}

			// items of the previous board if a previous state exists
			if (prevState != null) {
				// previousStateItems is assigned nowhere before this point, so the previous
				// board's items are always loaded here in full. The card-type filtered list is
				// kept separately in previousStateItemsWithUserSelectedCartType.
				if (previousStateItems == null) {
					previousStateItems = getPiReportItemsSorted(sessionBoards.get(1));

					// store the previous state items for all if userSelectedCartType equals to 0
					if (!PropertyValidator.isValid(previousStateItemsWithUserSelectedCartType)
							&& !PropertyValidator.isValid(userSelectedCartType)) {
						// When neither a filtered previous list nor a card-type selection exists,
						// the filtered list falls back to the full previous list. The
						// previous-state calculation then receives a populated list instead of
						// null.
						previousStateItemsWithUserSelectedCartType = previousStateItems;
					}
				}
			}

			ArrayList<ObjectId> currentStateTeamContainersIds = new ArrayList<ObjectId>();
			HashMap<String, Object> currentStateItemsMapById = new HashMap<String, Object>();
			HashMap<String, Object> currentStateProcessedItemsMapByIds = new HashMap<>();
			// get all current state teamContainerIds from items
			if (rawItems != null) {
				for (DBObject rawItem : rawItems) {
					// Stories whose storyPoints fails PropertyValidator.isValid get 0d. The later
					// sums parse storyPoints with Double.valueOf(String.valueOf(...)), which
					// cannot parse a missing value.
					if (rawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid((Object) rawItem.get("storyPoints"))) {
							rawItem.put("storyPoints", 0d);
						}
					}
					// Every raw item is indexed here, including items later dropped by the
					// exclusion check. Parent lookups and deliveryVariations can therefore still
					// resolve an excluded parent. The map holds the same DBObject instances, so
					// later edits to an item show through it.
					rawItem.put("id", String.valueOf(rawItem.get("_id")));
					currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);

					if (rawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");

						if (TeamsContainer.size() > 0) {
							// teamContainers holds DBRefs. Their ids are gathered from all items
							// so the containers can be loaded in one getTeamContainer call. The
							// same id may be added more than once.
							List<DBRef> teamContRef = (List<DBRef>) rawItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								currentStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
				}
			}

			// get previousState team container ids
			HashMap<String, Object> previousStateItemsMapBy_Ids_OR_OriginItemId = new HashMap<String, Object>();
			HashMap<String, Object> previousStateItemsMapByIdsOnly = new HashMap<String, Object>();
			ArrayList<ObjectId> previousStateTeamContainersIds = new ArrayList<ObjectId>();
			if (previousStateItems != null) {
				for (DBObject previousRawItem : previousStateItems) {
					if (previousRawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid((Object) previousRawItem.get("storyPoints"))) {
							previousRawItem.put("storyPoints", 0d);
						}
					}
					if (previousRawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) previousRawItem.get("teamContainers");

						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = (List<DBRef>) previousRawItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								previousStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
					// The map keyed only by _id serves parent lookups, because a story's parent
					// DBRef carries the parent's _id.
					previousStateItemsMapByIdsOnly.put(String.valueOf(previousRawItem.get("_id")), previousRawItem);
					// The matching map uses originItemId when present, otherwise _id. If two
					// previous items share a key, the later item in the list wins.
					if (previousRawItem.get("originItemId") != null) {
						previousStateItemsMapBy_Ids_OR_OriginItemId
								.put(String.valueOf(previousRawItem.get("originItemId")), previousRawItem);
					} else if (previousRawItem.get("_id") != null) {
						previousStateItemsMapBy_Ids_OR_OriginItemId.put(String.valueOf(previousRawItem.get("_id")),
								previousRawItem);
					}
				}
			}

			// load the team containers of both states
			List<DBObject> previousStateTeamContainers = getTeamContainer(previousStateTeamContainersIds);
			List<DBObject> currentStateTeamContainers = getTeamContainer(currentStateTeamContainersIds);
			HashMap<String, Object> previousStateTeamContainersMapById = new HashMap<String, Object>();
			HashMap<String, Object> currentStateTeamContainersMapById = new HashMap<String, Object>();

			// A single loop runs over the longer of the two container lists and indexes both by
			// _id. For example, 3 current and 5 previous containers give 5 passes, and the current
			// side is skipped at i = 3 and i = 4.
			int sizeForTeamContainersLoop = 0;
			if (currentStateTeamContainers.size() > previousStateTeamContainers.size()) {
				sizeForTeamContainersLoop = currentStateTeamContainers.size();
			} else {
				sizeForTeamContainersLoop = previousStateTeamContainers.size();
			}

			for (int i = 0; i < sizeForTeamContainersLoop; i++) {

				if (previousStateTeamContainers.size() > i) {
					DBObject previousTeamContainer = previousStateTeamContainers.get(i);
					previousStateTeamContainersMapById.put(String.valueOf(previousTeamContainer.get("_id")),
							previousTeamContainer);
				}

				if (currentStateTeamContainers.size() > i) {
					DBObject currentTeamContainer = currentStateTeamContainers.get(i);
					currentStateTeamContainersMapById.put(String.valueOf(currentTeamContainer.get("_id")),
							currentTeamContainer);
				}
			}

			if (rawItems != null) {
				HashMap<String, Object> includedFeaturesMap = new HashMap<String, Object>();
				for (DBObject rawItem : rawItems) {
					try {

						DBRef statusRef = (DBRef) rawItem.get("status");
						Status status = null;
						if (PropertyValidator.isValid(statusRef)) {
							String statusId = String.valueOf(statusRef.getId());
							status = statusMapById.get(statusId);
						}

						// Items with no status ref, or whose status is not in statusMapById, get
						// an unsaved "Misc" status. That status has no id, so the trimmed status
						// below carries a null _id.
						if (!PropertyValidator.isValid(status)) {
							Status newStatus = new Status();
							newStatus.setTitle("Misc");
							newStatus.setCategory("Misc");
							newStatus.setColor("#7c50b1");
							status = newStatus;
						}

						// The same includedFeaturesMap is passed for every item in this loop.
						// Whatever it records for one item is visible when later items are
						// checked, so the item order from getPiReportItemsSorted can matter.
						Boolean includeItemFlag = checkExcludeItemsStatus(rawItem, status, statsExclusionData,
								includedFeaturesMap);

						if (includeItemFlag) {

							if (rawItem.get("type").equals(Item.USER_STORY)) {
								totalNumberofStories++;
							} else if (rawItem.get("type").equals(Item.FEATURE)) {
								totalNumberofFeatures++;
							}

							if (rawItem.get("type").equals(Item.USER_STORY)) {
								if (!PropertyValidator.isValid((Object) rawItem.get("storyPoints"))) {
									rawItem.put("storyPoints", 0d);
								}
							}

							// Converting status object into trimmedStatus
							HashMap<String, Object> trimmedStatus = new HashMap<String, Object>();
							trimmedStatus.put("title", status.getTitle());
							trimmedStatus.put("category", status.getCategory());
							trimmedStatus.put("_id", status.getId());
							// After this line the item's "status" is a plain map rather than a
							// DBRef. Code that casts "status" to DBRef must run before this point
							// or read it from somewhere else.
							rawItem.put("status", trimmedStatus);

							itemsById.put(String.valueOf(rawItem.get("_id")), rawItem);

							// get the links of the items
							if (dataFlags.get("Dependencies") != null) {
								// The link and dependency lists are filled only under the
								// "Dependencies" flag. The sprintDependencies and
								// boardDependencies sections read these lists, so they come back
								// empty without that flag.
								storeItemsKendisAndJiraDependencies(rawItem, curentStateItemsLinks,
										curentStatejiraDependencies);
							}

							boolean checkTeamContainersExistInDB = false;
							ArrayList<TeamContainer> currentTeamContainers = new ArrayList<TeamContainer>();
							List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");
							// Items with at least one team container are treated as planned. Items
							// with none fall to the else branch and are reported as unplanned.
							if (rawItem.get("teamContainers") != null && TeamsContainer.size() > 0) {

								ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
								List<DBRef> teamContRef = (List<DBRef>) rawItem.get("teamContainers");
								for (int j = 0; j < teamContRef.size(); j++) {
									DBRef tcRef = teamContRef.get(j);
									DBObject tcObject = (DBObject) currentStateTeamContainersMapById
											.get(String.valueOf(tcRef.getId()));

									if (PropertyValidator.isValid(tcObject)) {

										DBRef teamRef = (DBRef) tcObject.get("team");
										DBRef containerRef = (DBRef) tcObject.get("container");
										if (PropertyValidator.isValid(teamRef)
												&& PropertyValidator.isValid(containerRef)) {

											TeamContainer teamContainer = new TeamContainer();
											teamContainer.setId(String.valueOf(tcObject.get("_id")));
											Team team = teamMapById.get(String.valueOf(teamRef.getId()));
											Container container = containerMapById
													.get(String.valueOf(containerRef.getId()));
											// tcs receives an entry for every ref that has both
											// team and container refs, even when either lookup
											// returned null. currentTeamContainers below holds
											// only fully resolved pairs.
											tcs.add(new TeamContainer(team, container));

											// tracking the sprint where the items is present for the teams
											rawItem.put("sprint_" + container.getId(), true);

											// Only when both team and container resolve does the
											// item count as planned for completion data, get
											// indexed by team-container id for dependencies, and
											// feed team and sprint totals.
											if (PropertyValidator.isValid(container)
													&& PropertyValidator.isValid(team)) {
												teamContainer.setTeam(team);
												teamContainer.setContainer(container);
												currentTeamContainers.add(teamContainer);
												checkTeamContainersExistInDB = true;

												currentStateItemsMapByTeamContainerIdsForDependencies
														.put(String.valueOf(tcObject.get("_id")), rawItem);

												getItemTeamAndSprint(rawItem, team, container,
														itemTeamAndSprintMapByItemId,
														mapForCheckingNoTeamAndSprintComesDouble, status);

												// get sprint details
												HashMap<String, Object> getTeamForSprintDetailes = (HashMap<String, Object>) teamItemById
														.get(team.getId());
												HashMap<String, Object> allSprintDetailes = (HashMap<String, Object>) getTeamForSprintDetailes
														.get("sprintDetailes");
												// A team's sprint details may lack this container.
												// In that case
												// calculationForNoItemSprintInSelectedTeam is run
												// over the active containers before the entry is
												// read on the next statement.
												if (allSprintDetailes.get(String.valueOf(container.getId())) == null) {
													calculationForNoItemSprintInSelectedTeam(allSprintDetailes,
															activeSessionContainers);

												}

												// single sprint details of the team
												HashMap<String, Object> getItemSprint = (HashMap<String, Object>) allSprintDetailes
														.get(String.valueOf(container.getId()));

												// team data calculation
												calculationForTeamAndSprint(status, rawItem, getItemSprint);

												// Item State Details for teams
												if (rawItem.get("type").equals(Item.FEATURE)) {
													// Team details by board state are gathered only for
													// features, and only under the
													// "allTeamsDetailByBoardState" flag.
													if (dataFlags.get("allTeamsDetailByBoardState") != null) {
														calculationForTeamsDataByStateOfBoard("currentState", status,
																rawItem, teamItemById, itemTeamAndSprintMapByItemId,
																team, currentStateItemMapById);
													}
												}
											}
										}
									}
								}

								// item details by status and item type
								HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
										itemTeamAndSprintMapByItemId, status);

								if (rawItem.get("type").equals(Item.USER_STORY)) {
									DBRef parentId = (DBRef) rawItem.get("parent");
									if (PropertyValidator.isValid(parentId)
											&& PropertyValidator.isValid(parentId.getId())) {

										// A parent is resolved only if it is among this board's
										// raw items. Parents that live on other boards leave the
										// parent fields unset.
										if (currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {

											DBObject parentItem = (DBObject) currentStateItemsMapById
													.get(String.valueOf(parentId.getId()));

											HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
											getItemDetailsInMap.put("parentkey", itemkey.get("key"));
											getItemDetailsInMap.put("parentkeyType", itemkey.get("keyType"));
											getItemDetailsInMap.put("parentkeyLink", itemkey.get("keyLink"));

											getItemDetailsInMap.put("parentDetails", parentItem.get("title"));

											getItemDetailsInMap.put("parentTfsId", parentItem.get("tfsId"));
											getItemDetailsInMap.put("parentTfsURL", parentItem.get("tfsURL"));
											getItemDetailsInMap.put("parentTfsApiURL",
													parentItem.get("tfsApiURL"));
											getItemDetailsInMap.put("parentTfsProjectId",
													parentItem.get("tfsProjectId"));
											getItemDetailsInMap.put("parentTfsProject",
													parentItem.get("tfsProject"));
											getItemDetailsInMap.put("parentTfsItemType",
													parentItem.get("tfsItemType"));
											getItemDetailsInMap.put("parentTfsItemTypeIcon",
													parentItem.get("tfsItemTypeIcon"));
											getItemDetailsInMap.put("parentTfsFilter", parentItem.get("tfsFilter"));
											getItemDetailsInMap.put("parentTfsAreaPath",
													parentItem.get("tfsAreaPath"));
											getItemDetailsInMap.put("parentTfsIterationPath",
													parentItem.get("tfsIterationPath"));

											getItemDetailsInMap.put("parentJiraKey", parentItem.get("jiraKey"));
											getItemDetailsInMap.put("parentJiraId", parentItem.get("jiraId"));
											getItemDetailsInMap.put("parentJiraFilter",
													parentItem.get("jiraFilter"));
											getItemDetailsInMap.put("parentJiraProjectKey",
													parentItem.get("jiraProjectKey"));
											getItemDetailsInMap.put("parentJiraIssueTypeId",
													parentItem.get("jiraIssueTypeId"));

										}
									}
									storiesDetailsCurrentState.add(getItemDetailsInMap);
								}

								// Copies are stored so that later puts on getItemDetailsInMap do
								// not change the stored entries. The same item may be stored under
								// both its _id and its originItemId.
								currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")),
										new HashMap<String, Object>(getItemDetailsInMap));
								if (rawItem.get("originItemId") != null) {
									currentStateItemMapById.put(String.valueOf(rawItem.get("originItemId")),
											new HashMap<String, Object>(getItemDetailsInMap));
									
									// also keyed by the origin item id
									currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")),
											new HashMap<String, Object>(getItemDetailsInMap));
								} else if (rawItem.get("_id") != null) {
									currentStateItemMapById.put(String.valueOf(rawItem.get("_id")),
											new HashMap<String, Object>(getItemDetailsInMap));
								} else if (rawItem.get("duplicateOfId") != null) {
									// This key is reached only when the item has neither
									// originItemId nor _id.
									currentStateItemMapById.put(String.valueOf(rawItem.get("duplicateOfId")),
											new HashMap<String, Object>(getItemDetailsInMap));
								}

								// The previous-state comparison for planned items needs both a
								// previous state and the "previousStateRequire" flag. Scope change
								// additionally needs "scopeChange".
								if (prevState != null) {
									if (dataFlags.get("previousStateRequire") != null) {
										if (dataFlags.get("scopeChange") != null) {

											HashMap<String, Object> boardScopChangeDataForFunction = new HashMap<String, Object>();
											boardScopChangeDataForFunction.put("rawItem", rawItem);
											boardScopChangeDataForFunction.put("storiesAddedInTracking",
													storiesAddedInTracking);
											boardScopChangeDataForFunction.put("getItemDetailsInMap",
													new HashMap<String, Object>(getItemDetailsInMap));
											boardScopChangeDataForFunction.put("featuresAddedInTracking",
													featuresAddedInTracking);
											boardScopChangeDataForFunction.put(
													"previousStateItemsMapBy_Ids_OR_OriginItemId",
													previousStateItemsMapBy_Ids_OR_OriginItemId);
											// The running totals are primitives, so they are
											// passed in and read back from the returned map after
											// each item.
											HashMap<String, Object> boardScopChangeCounts = getBoardScopeChangeData(
													boardScopChangeDataForFunction, totalNumberofStoryPoints,
													numberOfStoryPointsAddedInTrakingState,
													numberOfStoriesAddedInTrakingState, trackingFeaturesCount);
											// Unboxing casts require the returned values to be
											// Double for the story point totals and Integer for
											// the counts. Any other boxed type throws
											// ClassCastException and drops this item through the
											// per-item catch.
											totalNumberofStoryPoints = (double) boardScopChangeCounts
													.get("totalNumberofStoryPoints");
											numberOfStoryPointsAddedInTrakingState = (double) boardScopChangeCounts
													.get("numberOfStoryPointsAddedInTrakingState");
											numberOfStoriesAddedInTrakingState = (int) boardScopChangeCounts
													.get("numberOfStoriesAddedInTrakingState");
											trackingFeaturesCount = (int) boardScopChangeCounts
													.get("trackingFeaturesCount");

										}
										DBObject previousItem = null;
										boolean checkItemAvailable = false;
										// Matching tries originItemId first, then _id, against the
										// map keyed by previous originItemId or _id. This finds
										// items that were copied from the previous board as well
										// as items shared by id.
										if (PropertyValidator.isValid(rawItem.get("originItemId"))
												&& previousStateItemsMapBy_Ids_OR_OriginItemId
														.get(String.valueOf(rawItem.get("originItemId"))) != null) {
											checkItemAvailable = true;
											previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
													.get(String.valueOf(rawItem.get("originItemId")));

										} else if (previousStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(rawItem.get("_id"))) != null) {
											checkItemAvailable = true;
											previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
													.get(String.valueOf(rawItem.get("_id")));
										}

										if (checkItemAvailable) {

											ArrayList<TeamContainer> previousTeamContainers = new ArrayList<TeamContainer>();
											if (previousItem != null && previousItem.get("teamContainers") != null) {

												List<DBRef> previousTeamContainersRef = (List<DBRef>) previousItem
														.get("teamContainers");
												for (int k = 0; k < previousTeamContainersRef.size(); k++) {

													DBRef tcRef = previousTeamContainersRef.get(k);
													if (PropertyValidator.isValid(tcRef)
															&& PropertyValidator.isValid(tcRef.getId())) {

														DBObject tcObject = (DBObject) previousStateTeamContainersMapById
																.get(String.valueOf(tcRef.getId()));

														if (PropertyValidator.isValid(tcObject)) {
															DBRef containerRef = (DBRef) tcObject.get("container");
															DBRef teamRef = (DBRef) tcObject.get("team");

															if (PropertyValidator.isValid(teamRef)
																	&& PropertyValidator.isValid(containerRef)) {

																TeamContainer teamContainer = new TeamContainer();
																teamContainer.setId(String.valueOf(tcObject.get("_id")));

																Container container = containerMapById
																		.get(String.valueOf(containerRef.getId()));
																Team team = teamMapById
																		.get(String.valueOf(teamRef.getId()));
																teamContainer.setContainer(container);
																// Previous team containers carry only the container,
																// not the team. They are the "previous" side handed
																// to deliveryVariations.
																previousTeamContainers.add(teamContainer);

																if (PropertyValidator.isValid(team)
																		&& PropertyValidator.isValid(container)) {
																	// teamBySprintPreviousLoad is nested as team id,
																	// then sprint key, then {"previousStateLoad": sum}.
																	// For example, two previous stories of 3 and 5
																	// points in the same team and sprint give 8.0.
																	if (!teamBySprintPreviousLoad
																			.containsKey(String.valueOf(team.getId()))) {
																		HashMap<String, Object> teamBySprintMapForLoad = new HashMap<String, Object>();
																		teamBySprintPreviousLoad.put(
																				String.valueOf(team.getId()),
																				teamBySprintMapForLoad);
																	}
																	HashMap<String, Object> teamBySprintMapForLoad = (HashMap<String, Object>) teamBySprintPreviousLoad
																			.get(String.valueOf(team.getId()));

																	// The sprint key is the container's originItemId
																	// when valid, otherwise its id. This lets sprints
																	// copied between boards share one load entry.
																	if (PropertyValidator
																			.isValid(container.getOriginItemId())
																			&& !teamBySprintMapForLoad.containsKey(
																					String.valueOf(container.getOriginItemId()))) {
																		HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																		sprintMapForLoad.put("previousStateLoad",
																				0.0);
																		teamBySprintMapForLoad.put(String
																				.valueOf(container
																						.getOriginItemId()),
																				sprintMapForLoad);

																	} else if (PropertyValidator
																			.isValid(container.getId())
																			&& !teamBySprintMapForLoad.containsKey(
																					String.valueOf(container.getId()))) {
																		HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																		sprintMapForLoad.put("previousStateLoad",
																				0.0);
																		teamBySprintMapForLoad.put(String.valueOf(
																				container.getId()),
																				sprintMapForLoad);
																	}

																	// calculation for the the load for team by sprint
																	HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																	if (PropertyValidator
																			.isValid(container.getOriginItemId())) {
																		sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																				.get(String.valueOf(
																						container.getOriginItemId()));
																	} else if (PropertyValidator
																			.isValid(container.getId())) {
																		sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																				.get(String
																						.valueOf(container.getId()));
																	}

																	// Only stories add to the load. It is added once for
																	// each of the previous item's team containers that
																	// resolves.
																	if (previousItem.get("type")
																			.equals(Item.USER_STORY)) {

																		if (previousItem
																				.get("storyPoints") != null) {
																			sprintMapForLoad.put("previousStateLoad",
																					Double.valueOf(String.valueOf(
																							sprintMapForLoad.get(
																									"previousStateLoad")))
																							+ Double.valueOf(String
																									.valueOf(previousItem
																											.get("storyPoints"))));
																		}

																	}

																}

																// The previous item's team and sprint are recorded
																// with the current item's status.
																getItemTeamAndSprint(previousItem, team, container,
																		previousStateItemTeamAndSprintMapByItemId,
																		previousStateMapForCheckingNoTeamAndSprintComesDouble,
																		status);

																// change of story points between the two states of the item
																getDifferenceOfStoryPointsByStateOfItemMapByItemId(
																		rawItem, previousItem,
																		changeOfStoryPointsInCurrentAndPreviousStateOfStory);
															}
														}
													}
												}
												// item details of the previous state feature and story
												HashMap<String, Object> getPreviousStateItemDetailsInMap = putItemDetailsInMap(
														previousItem, previousStateItemTeamAndSprintMapByItemId,
														status);

												if (previousItem.get("type").equals(Item.USER_STORY)) {
													DBRef parentId = (DBRef) previousItem.get("parent");
													if (PropertyValidator.isValid(parentId)
															&& PropertyValidator.isValid(parentId.getId())) {

														if (previousStateItemsMapByIdsOnly
																.get(String.valueOf(parentId.getId())) != null) {

															DBObject parentItem = (DBObject) previousStateItemsMapByIdsOnly
																	.get(String.valueOf(parentId.getId()));

															HashMap<String, String> itemkey = getItemJirsOrTFSKey(
																	parentItem);
															getPreviousStateItemDetailsInMap.put("parentkey",
																	itemkey.get("key"));
															getPreviousStateItemDetailsInMap.put("parentkeyType",
																	itemkey.get("keyType"));
															getPreviousStateItemDetailsInMap.put("parentkeyLink",
																	itemkey.get("keyLink"));

															getPreviousStateItemDetailsInMap.put("parentDetails",
																	parentItem.get("title"));

															getPreviousStateItemDetailsInMap.put("parentTfsId",
																	parentItem.get("tfsId"));
															getPreviousStateItemDetailsInMap.put("parentTfsURL",
																	parentItem.get("tfsURL"));
															getPreviousStateItemDetailsInMap.put("parentTfsApiURL",
																	parentItem.get("tfsApiURL"));
															getPreviousStateItemDetailsInMap.put("parentTfsProjectId",
																	parentItem.get("tfsProjectId"));
															getPreviousStateItemDetailsInMap.put("parentTfsProject",
																	parentItem.get("tfsProject"));
															getPreviousStateItemDetailsInMap.put("parentTfsItemType",
																	parentItem.get("tfsItemType"));
															getPreviousStateItemDetailsInMap.put(
																	"parentTfsItemTypeIcon",
																	parentItem.get("tfsItemTypeIcon"));
															getPreviousStateItemDetailsInMap.put("parentTfsFilter",
																	parentItem.get("tfsFilter"));
															getPreviousStateItemDetailsInMap.put("parentTfsAreaPath",
																	parentItem.get("tfsAreaPath"));
															getPreviousStateItemDetailsInMap.put(
																	"parentTfsIterationPath",
																	parentItem.get("tfsIterationPath"));

															getPreviousStateItemDetailsInMap.put("parentJiraKey",
																	parentItem.get("jiraKey"));
															getPreviousStateItemDetailsInMap.put("parentJiraId",
																	parentItem.get("jiraId"));
															getPreviousStateItemDetailsInMap.put("parentJiraFilter",
																	parentItem.get("jiraFilter"));
															getPreviousStateItemDetailsInMap.put(
																	"parentJiraProjectKey",
																	parentItem.get("jiraProjectKey"));
															getPreviousStateItemDetailsInMap.put(
																	"parentJiraIssueTypeId",
																	parentItem.get("jiraIssueTypeId"));

														}
													}
												}

												// Each previous-state entry starts with Estimate and
												// doneStoryPoint at 0. Features are keyed by
												// originItemId, or by _id when it is absent.
												HashMap<String, Object> obj = new HashMap<String, Object>(
														getPreviousStateItemDetailsInMap);
												obj.put("Estimate", 0);
												obj.put("doneStoryPoint", 0);

												if (previousItem.get("type").equals(Item.FEATURE)) {

													if (previousItem.get("originItemId") != null) {
														previousStateFeatureMapById.put(
																String.valueOf(previousItem.get("originItemId")), obj);
													} else {
														previousStateFeatureMapById
																.put(String.valueOf(previousItem.get("_id")), obj);
													}

												} else if (previousItem.get("type").equals(Item.USER_STORY)) {

													DBRef currentparent = (DBRef) previousItem.get("parent");
													if (PropertyValidator.isValid(currentparent)
															&& PropertyValidator.isValid(currentparent.getId())) {

														DBObject previousStateStoryParentItem = (DBObject) previousStateItemsMapByIdsOnly
																.get(String.valueOf(currentparent.getId()));

														if (PropertyValidator.isValid(previousStateStoryParentItem)) {

															// A story puts its own entry under its parent's key
															// only if nothing is there yet. The order of items
															// in previousStateItems therefore decides which
															// object holds the parent's key.
															if (previousStateStoryParentItem
																	.get("originItemId") != null
																	&& previousStateFeatureMapById.get(String
																			.valueOf(previousStateStoryParentItem
																					.get("originItemId"))) == null) {
																previousStateFeatureMapById.put(String
																		.valueOf(previousStateStoryParentItem
																				.get("originItemId")), obj);
															} else if (previousStateStoryParentItem
																	.get("originItemId") == null
																	&& previousStateFeatureMapById
																			.get(String.valueOf(
																					previousStateStoryParentItem
																							.get("_id"))) == null) {
																previousStateFeatureMapById
																		.put(String.valueOf(
																				previousStateStoryParentItem.get("_id")),
																				obj);
															}

															HashMap<String, Object> getpreviousfeatureStoriesData = new HashMap<String, Object>();
															if (previousStateStoryParentItem.get("originItemId") != null) {
																getpreviousfeatureStoriesData = (HashMap<String, Object>) previousStateFeatureMapById
																		.get(String.valueOf(previousStateStoryParentItem
																				.get("originItemId")));
															} else {
																getpreviousfeatureStoriesData = (HashMap<String, Object>) previousStateFeatureMapById
																		.get(String.valueOf(
																				previousStateStoryParentItem.get("_id")));
															}

															// Story points add to the parent entry's Estimate.
															// For example, stories of 2 and 3 points under one
															// parent raise it from 0 to 5.0.
															if (previousItem.get("storyPoints") != null) {

																getpreviousfeatureStoriesData.put("Estimate",
																		Double.valueOf(String.valueOf(
																				getpreviousfeatureStoriesData
																						.get("Estimate")))
																				+ Double.valueOf(String.valueOf(
																						previousItem.get("storyPoints"))));

															}
														}
													}
												}
											}

										
											// The changed counts are ints, so they travel through
											// the map and are read back after each call. The same
											// Integer unboxing rule as for the scope totals
											// applies.
											if (dataFlags.get("deliveryVariations") != null) {

												HashMap<String, Object> variationFunctionDataMap = new HashMap<String, Object>();
												variationFunctionDataMap.put("currentTeamContainers",
														currentTeamContainers);
												variationFunctionDataMap.put("previousTeamContainers",
														previousTeamContainers);
												variationFunctionDataMap.put("featureChangeSprint", featureChangeSprint);
												variationFunctionDataMap.put("storyChangeSprint", storyChangeSprint);
												variationFunctionDataMap.put("itemTeamAndSprintMapByItemId",
														itemTeamAndSprintMapByItemId);
												variationFunctionDataMap.put(
														"previousStateItemTeamAndSprintMapByItemId",
														previousStateItemTeamAndSprintMapByItemId);

												variationFunctionDataMap.put("itemKey", getItemJirsOrTFSKey(rawItem));
												variationFunctionDataMap.put("rawItem", rawItem);
												variationFunctionDataMap.put("previousItem", previousItem);
												variationFunctionDataMap.put("status", status);
												variationFunctionDataMap.put("featuresChanged", featuresChanged);
												variationFunctionDataMap.put("storiesChanged", storiesChanged);
												variationFunctionDataMap.put("currentStateItemsMapById",
														currentStateItemsMapById);

												HashMap<String, Object> changeOfFeatureAndStoryCountOfvariation = deliveryVariations(
														variationFunctionDataMap);
												storiesChanged = (int) changeOfFeatureAndStoryCountOfvariation
														.get("storiesChanged");
												featuresChanged = (int) changeOfFeatureAndStoryCountOfvariation
														.get("featuresChanged");
											}
										}

									}
								}
								// Completion and status-table data count only items with at least
								// one fully resolved team and container.
								if (dataFlags.get("completionGraphWithPopupData") != null
										|| dataFlags.get("boardStateStatusTable") != null) {
									if (checkTeamContainersExistInDB) {
										HashMap<String, Object> itemByStatusFunctionData = new HashMap<String, Object>();
										itemByStatusFunctionData.put("itemDetailes",
												new HashMap<String, Object>(getItemDetailsInMap));
										itemByStatusFunctionData.put("status", status);
										itemByStatusFunctionData.put("featureMapByStatus", featureMapByStatus);
										itemByStatusFunctionData.put("featuresCompletion", featuresCompletion);
										itemByStatusFunctionData.put("featureMapById", featureMapById);
										itemByStatusFunctionData.put("storyCompletion", storyCompletion);
										itemByStatusFunctionData.put("storiesMayByStatus", storiesMayByStatus);
										itemByStatusFunctionData.put("storyPointsCompletion", storyPointsCompletion);

										getItemDataMapByItemStatus(itemByStatusFunctionData, rawItem);
									}
								}

								// "_teamContainers" holds the pairs built from the refs, including
								// pairs whose team or container lookup returned null.
								rawItem.put("_teamContainers", tcs);

							} else {

								// This branch runs even without a previous state. In that case the
								// matching map is empty and nothing matches.
								DBObject previousItem = null;
								boolean checkItemAvailable = false;
								if (PropertyValidator.isValid(rawItem.get("originItemId"))
										&& previousStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(rawItem.get("originItemId"))) != null) {
									checkItemAvailable = true;
									previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
											.get(String.valueOf(rawItem.get("originItemId")));

								} else if (previousStateItemsMapBy_Ids_OR_OriginItemId
										.get(String.valueOf(rawItem.get("_id"))) != null) {
									checkItemAvailable = true;
									previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
											.get(String.valueOf(rawItem.get("_id")));
								}

								if (checkItemAvailable) {

									// get the previous teamContainer Details of the ITEM
									ArrayList<TeamContainer> previousTeamContainers = new ArrayList<TeamContainer>();
									if (previousItem != null && previousItem.get("teamContainers") != null) {

										List<DBRef> previousTeamContainersRef = (List<DBRef>) previousItem
												.get("teamContainers");
										for (int k = 0; k < previousTeamContainersRef.size(); k++) {

											DBRef tcRef = previousTeamContainersRef.get(k);

											DBObject tcObject = (DBObject) previousStateTeamContainersMapById
													.get(String.valueOf(tcRef.getId()));

											if (PropertyValidator.isValid(tcObject)) {
												DBRef containerRef = (DBRef) tcObject.get("container");
												DBRef teamRef = (DBRef) tcObject.get("team");

												if (PropertyValidator.isValid(teamRef)
														&& PropertyValidator.isValid(containerRef)) {
													TeamContainer teamContainer = new TeamContainer();
													teamContainer.setId(String.valueOf(tcObject.get("_id")));

													Container container = containerMapById
															.get(String.valueOf(containerRef.getId()));
													Team team = teamMapById.get(String.valueOf(teamRef.getId()));
													teamContainer.setContainer(container);
													previousTeamContainers.add(teamContainer);

													if (PropertyValidator.isValid(team)
															&& PropertyValidator.isValid(container)) {
														if (!teamBySprintPreviousLoad
																.containsKey(String.valueOf(team.getId()))) {
															HashMap<String, Object> teamBySprintMapForLoad = new HashMap<String, Object>();
															teamBySprintPreviousLoad.put(String.valueOf(team.getId()),
																	teamBySprintMapForLoad);
														}
														HashMap<String, Object> teamBySprintMapForLoad = (HashMap<String, Object>) teamBySprintPreviousLoad
																.get(String.valueOf(team.getId()));

														if (PropertyValidator.isValid(container.getOriginItemId())
																&& !teamBySprintMapForLoad
																		.containsKey(String.valueOf(container.getOriginItemId()))) {
															HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
															sprintMapForLoad.put("previousStateLoad", 0.0);
															teamBySprintMapForLoad.put(
																	String.valueOf(container.getOriginItemId()),
																	sprintMapForLoad);

														} else if (PropertyValidator.isValid(container.getId())
																&& !teamBySprintMapForLoad
																		.containsKey(String.valueOf(container.getId()))) {
															HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
															sprintMapForLoad.put("previousStateLoad", 0.0);
															teamBySprintMapForLoad.put(
																	String.valueOf(container.getId()),
																	sprintMapForLoad);
														}

														// calculation for the the load for team by sprint
														HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
														if (PropertyValidator.isValid(container.getOriginItemId())) {
															sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																	.get(String.valueOf(container.getOriginItemId()));
														} else if (PropertyValidator.isValid(container.getId())) {
															sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																	.get(String.valueOf(container.getId()));
														}

														if (previousItem.get("type").equals(Item.USER_STORY)) {

															// Unlike the planned branch, this branch adds points
															// only when the sprint entry already has a
															// previousStateLoad value.
															if (previousItem.get("storyPoints") != null
																	&& sprintMapForLoad.get("previousStateLoad") != null) {
																sprintMapForLoad.put("previousStateLoad",
																		Double.valueOf(String.valueOf(sprintMapForLoad
																				.get("previousStateLoad")))
																				+ Double.valueOf(String.valueOf(previousItem
																						.get("storyPoints"))));
															}

														}

													}

													getItemTeamAndSprint(previousItem, team, container,
															previousStateItemTeamAndSprintMapByItemId,
															previousStateMapForCheckingNoTeamAndSprintComesDouble,
															status);

												}
											}
										}
										if (dataFlags.get("deliveryVariations") != null) {

											// currentTeamContainers is always empty here, so
											// deliveryVariations sees an item with no current
											// sprint.
											HashMap<String, Object> variationFunctionDataMap = new HashMap<String, Object>();
											variationFunctionDataMap.put("currentTeamContainers",
													currentTeamContainers);
											variationFunctionDataMap.put("previousTeamContainers",
													previousTeamContainers);
											variationFunctionDataMap.put("featureChangeSprint", featureChangeSprint);
											variationFunctionDataMap.put("storyChangeSprint", storyChangeSprint);
											variationFunctionDataMap.put("itemTeamAndSprintMapByItemId",
													itemTeamAndSprintMapByItemId);
											variationFunctionDataMap.put("previousStateItemTeamAndSprintMapByItemId",
													previousStateItemTeamAndSprintMapByItemId);

											variationFunctionDataMap.put("itemKey", getItemJirsOrTFSKey(rawItem));
											variationFunctionDataMap.put("rawItem", rawItem);
											variationFunctionDataMap.put("previousItem", previousItem);
											variationFunctionDataMap.put("status", status);
											variationFunctionDataMap.put("featuresChanged", featuresChanged);
											variationFunctionDataMap.put("storiesChanged", storiesChanged);
											variationFunctionDataMap.put("currentStateItemsMapById",
													currentStateItemsMapById);

											HashMap<String, Object> changeOfFeatureAndStoryCountOfvariation = deliveryVariations(
													variationFunctionDataMap);
											storiesChanged = (int) changeOfFeatureAndStoryCountOfvariation
													.get("storiesChanged");
											featuresChanged = (int) changeOfFeatureAndStoryCountOfvariation
													.get("featuresChanged");
										}

									}

									if (rawItem.get("type").equals(Item.USER_STORY)) {
										DBRef parentId = (DBRef) rawItem.get("parent");
										if (PropertyValidator.isValid(parentId)
												&& PropertyValidator.isValid(parentId.getId())) {
											if (currentStateItemsMapById
													.get(String.valueOf(parentId.getId())) != null) {

												DBObject parentItem = (DBObject) currentStateItemsMapById
														.get(String.valueOf(parentId.getId()));

												HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
												// Parent fields are written onto the raw item
												// itself, not onto a copy. This happens only for
												// unplanned items that matched a previous-state
												// item.
												rawItem.put("parentkey", itemkey.get("key"));
												rawItem.put("parentkeyType", itemkey.get("keyType"));
												rawItem.put("parentkeyLink", itemkey.get("keyLink"));

												rawItem.put("parentDetails", parentItem.get("title"));

												rawItem.put("parentTfsId", parentItem.get("tfsId"));
												rawItem.put("parentTfsURL", parentItem.get("tfsURL"));
												rawItem.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
												rawItem.put("parentTfsProjectId",
														parentItem.get("tfsProjectId"));
												rawItem.put("parentTfsProject", parentItem.get("tfsProject"));
												rawItem.put("parentTfsItemType", parentItem.get("tfsItemType"));
												rawItem.put("parentTfsItemTypeIcon",
														parentItem.get("tfsItemTypeIcon"));
												rawItem.put("parentTfsFilter", parentItem.get("tfsFilter"));
												rawItem.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
												rawItem.put("parentTfsIterationPath",
														parentItem.get("tfsIterationPath"));

												rawItem.put("parentJiraKey", parentItem.get("jiraKey"));
												rawItem.put("parentJiraId", parentItem.get("jiraId"));
												rawItem.put("parentJiraFilter", parentItem.get("jiraFilter"));
												rawItem.put("parentJiraProjectKey",
														parentItem.get("jiraProjectKey"));
												rawItem.put("parentJiraIssueTypeId",
														parentItem.get("jiraIssueTypeId"));

											}
										}
									}
									// Unplanned matched items are stored as the raw DBObject
									// rather than a details map. currentStateItemMapById keeps
									// that form, while the put further down replaces this entry in
									// currentStateProcessedItemsMapByIds.
									currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")), rawItem);

									if (rawItem.get("originItemId") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("originItemId")),
												rawItem);
										// also keyed by the origin item id
										currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")), rawItem);
									} else if (rawItem.get("_id") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
									} else if (rawItem.get("duplicateOfId") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("duplicateOfId")),
												rawItem);
									}
								}

								// Unplanned data is built only under the completion-graph or
								// status-table flags, for every included item without team
								// containers.
								if (dataFlags.get("completionGraphWithPopupData") != null
										|| dataFlags.get("boardStateStatusTable") != null) {
									HashMap<String, Object> itemByStatusFunctionData = new HashMap<String, Object>();
									HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
											itemTeamAndSprintMapByItemId, status);

									itemByStatusFunctionData.put("itemDetailes",
											new HashMap<String, Object>(getItemDetailsInMap));
									itemByStatusFunctionData.put("status", status);
									itemByStatusFunctionData.put("featureMapById", featureMapById);

									unplannedItems(itemByStatusFunctionData, rawItem);

									// Unplanned features are always listed. Unplanned stories are
									// listed only when their status category is not exactly
									// "Done", which includes the synthetic "Misc" status.
									if (rawItem.get("type").equals(Item.FEATURE)) {
										HashMap<String, Object> putUnplannedFeatures = (HashMap<String, Object>) unplannedData
												.get("unplannedFeatures");
										putUnplannedFeatures.put(String.valueOf(rawItem.get("_id")),
												getItemDetailsInMap);

									} else if (rawItem.get("type").equals(Item.USER_STORY)) {
										if (PropertyValidator.isValid(status)) {
											if (!status.getCategory().equals("Done")) {
												HashMap<String, Object> putUnplannedStories = (HashMap<String, Object>) unplannedData
														.get("unplannedStories");
												putUnplannedStories.put(String.valueOf(rawItem.get("_id")),
														getItemDetailsInMap);
											}
										}
									}
								}

							}

							HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
									itemTeamAndSprintMapByItemId, status);
							if (rawItem.get("type").equals(Item.USER_STORY)) {
								DBRef parentId = (DBRef) rawItem.get("parent");
								if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {

									if (currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {

										DBObject parentItem = (DBObject) currentStateItemsMapById
												.get(String.valueOf(parentId.getId()));

										HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
										getItemDetailsInMap.put("parentkey", itemkey.get("key"));
										getItemDetailsInMap.put("parentkeyType", itemkey.get("keyType"));
										getItemDetailsInMap.put("parentkeyLink", itemkey.get("keyLink"));

										getItemDetailsInMap.put("parentDetails", parentItem.get("title"));

										getItemDetailsInMap.put("parentTfsId", parentItem.get("tfsId"));
										getItemDetailsInMap.put("parentTfsURL", parentItem.get("tfsURL"));
										getItemDetailsInMap.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
										getItemDetailsInMap.put("parentTfsProjectId",
												parentItem.get("tfsProjectId"));
										getItemDetailsInMap.put("parentTfsProject", parentItem.get("tfsProject"));
										getItemDetailsInMap.put("parentTfsItemType",
												parentItem.get("tfsItemType"));
										getItemDetailsInMap.put("parentTfsItemTypeIcon",
												parentItem.get("tfsItemTypeIcon"));
										getItemDetailsInMap.put("parentTfsFilter", parentItem.get("tfsFilter"));
										getItemDetailsInMap.put("parentTfsAreaPath",
												parentItem.get("tfsAreaPath"));
										getItemDetailsInMap.put("parentTfsIterationPath",
												parentItem.get("tfsIterationPath"));

										getItemDetailsInMap.put("parentJiraKey", parentItem.get("jiraKey"));
										getItemDetailsInMap.put("parentJiraId", parentItem.get("jiraId"));
										getItemDetailsInMap.put("parentJiraFilter", parentItem.get("jiraFilter"));
										getItemDetailsInMap.put("parentJiraProjectKey",
												parentItem.get("jiraProjectKey"));
										getItemDetailsInMap.put("parentJiraIssueTypeId",
												parentItem.get("jiraIssueTypeId"));

									}
								}
							}
							// This put runs for every included item, with or without team
							// containers. It replaces the entries written for the same keys in the
							// branches above, so this fresh details map is the version the
							// response returns.
							currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")),
									                               new HashMap<String, Object>(getItemDetailsInMap));
							if (rawItem.get("originItemId") != null) {
								currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")),
										                               new HashMap<String, Object>(getItemDetailsInMap));
							}

							// Included items are matched to the previous state by originItemId
							// when it is set, otherwise by _id. This is the same rule used to key
							// previousStateItemsMapBy_Ids_OR_OriginItemId.
							String featureIdKey = (rawItem.get("originItemId") != null) ? String.valueOf(rawItem.get("originItemId"))
									: String.valueOf(rawItem.get("_id"));
							if (dataFlags.get("backlogFeatures") != null
									&& previousStateItemsMapBy_Ids_OR_OriginItemId.get(featureIdKey) != null) {

								if (rawItem.get("type").equals(Item.FEATURE)) {

									backlogItemsInPlanningCount++;
									// featuresPresentInBacklog is a HashSet of HashMaps, so two
									// features with identical detail maps collapse into one
									// element. The reported backlogItemsInPlanning value is the
									// set's size.
									featuresPresentInBacklog.add(getItemDetailsInMap);
									featuresPresentInBacklogMapById.put(featureIdKey, getItemDetailsInMap);

								}
							}

						}
					} catch (Exception e) {
						// A failure on one item is logged and the loop moves to the next item.
						// Counters and maps already updated for the failed item keep those
						// changes.
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}

			// data for previous state
			HashMap<String, Object> removedPreviousStateFeatureMapById = new HashMap<String, Object>();

			HashMap<String, DBObject> previousStateItemsMapByIdsForDependencies = new HashMap<String, DBObject>();
			HashMap<String, DBObject> previousStateItemsMapByTeamContainerIdsForDependencies = new HashMap<String, DBObject>();
			HashMap<String, Object> paramitersForthePreviousStateCalculation = new HashMap<String, Object>();
			// The collections passed here are the same instances the response reads later, so
			// whatever the previous-state calculation adds to them is returned. The card-type
			// filtered previous list goes in alongside the full list.
			if (prevState != null) {
				if (dataFlags.get("previousStateRequire") != null) {

					paramitersForthePreviousStateCalculation.put("removedPreviousStateFeatureMapById",
							removedPreviousStateFeatureMapById);
					paramitersForthePreviousStateCalculation.put("previousStateItemsMapByIdsForDependencies",
							previousStateItemsMapByIdsForDependencies);
					paramitersForthePreviousStateCalculation.put(
							"previousStateItemsMapByTeamContainerIdsForDependencies",
							previousStateItemsMapByTeamContainerIdsForDependencies);
					paramitersForthePreviousStateCalculation.put("previousStateItemTeamAndSprintMapByItemId",
							previousStateItemTeamAndSprintMapByItemId);
					paramitersForthePreviousStateCalculation.put(
							"previousStateMapForCheckingNoTeamAndSprintComesDouble",
							previousStateMapForCheckingNoTeamAndSprintComesDouble);
					paramitersForthePreviousStateCalculation.put("previousStateItems", previousStateItems);
					paramitersForthePreviousStateCalculation.put("previousStateItemsLinks", previousStateItemsLinks);
					paramitersForthePreviousStateCalculation.put("statusMapById", statusMapById);
					paramitersForthePreviousStateCalculation.put("teamMapById", teamMapById);
					paramitersForthePreviousStateCalculation.put("containerMapById", containerMapById);
					// The presence-based flag is turned into a real boolean for the previous-state
					// calculation.
					if (dataFlags.get("callFromAnalyticsFlag") != null) {
						paramitersForthePreviousStateCalculation.put("callFromAnalyticsFlag", true);
					} else {
						paramitersForthePreviousStateCalculation.put("callFromAnalyticsFlag", false);
					}
					paramitersForthePreviousStateCalculation.put("currentStateItemsMapBy_Ids_OR_OriginItemId",
							currentStateItemMapById);
					paramitersForthePreviousStateCalculation.put("teamItemById", teamItemById);
					paramitersForthePreviousStateCalculation.put("previousStateItemMapById", previousStateItemMapById);
					paramitersForthePreviousStateCalculation.put("storiesDetailsPreviousState",
							storiesDetailsPreviousState);
					paramitersForthePreviousStateCalculation.put("previousStateItemsMapByIdsOnly",
							previousStateItemsMapByIdsOnly);
					paramitersForthePreviousStateCalculation.put("previousStatejiraDependencies",
							previousStatejiraDependencies);
					paramitersForthePreviousStateCalculation.put("previousStateItemsWithUserSelectedCartType",
							previousStateItemsWithUserSelectedCartType);
					paramitersForthePreviousStateCalculation.put("statsExclusionData", statsExclusionData);
					paramitersForthePreviousStateCalculation.put("featuresPresentInBacklog", featuresPresentInBacklog);
					paramitersForthePreviousStateCalculation.put("featuresPresentInBacklogMapById",
							featuresPresentInBacklogMapById);

					calculationForThePriviousStateDataOfTheBoard(paramitersForthePreviousStateCalculation);
				}
			}

			// sprints without items for every active team
			activeSessionTeams.forEach(team -> {
				// get sprint details
				HashMap<String, Object> getTeamForSprintDetailes = (HashMap<String, Object>) teamItemById
						.get(team.getId());
				// Every active team gets its sprints without items filled in, including teams that
				// had no included items in the loop above.
				HashMap<String, Object> allSprintDetailes = (HashMap<String, Object>) getTeamForSprintDetailes
						.get("sprintDetailes");
				if (PropertyValidator.isValid(allSprintDetailes)) {
					calculationForNoItemSprintInSelectedTeam(allSprintDetailes, activeSessionContainers);

				}
			});

			// Store the parent item name, color and textColor
			HashMap<String, String> parentItemData = new HashMap<String, String>();
			parentItemData.put("parentItem", session.getParentItem());
			parentItemData.put("parentItemColor", session.getParentItemColor());
			parentItemData.put("parentItemTextColor", session.getParentItemTextColor());
			// Store the child item name,color and textColor
			HashMap<String, String> childItemData = new HashMap<String, String>();
			childItemData.put("childItem", session.getChildItem());
			childItemData.put("childItemColor", session.getChildItemColor());
			childItemData.put("childItemTextColor", session.getChildItemTextColor());

			if (dataFlags.get("callFromInspectAndAdapeFlag") != null) {

				String filePath = null;

				filePath = "InspectAndAdaptData" + "_" + sessionId + ".txt";
				// The location property and the file name are joined with no separator. The
				// property must therefore end with a path separator, for example "/tmp/" +
				// "InspectAndAdaptData_abc.txt".
				File tempFile = new File(env.getProperty("temp.file.location") + filePath);
				boolean exists = tempFile.exists();
				Map<String, String> param = new HashMap<String, String>();
				param.put("sessionId", sessionId);
				response.put("inspectAndAdaptBoards", getSelectedBoards(param));
				response.put("fileExists", exists);
				response.put("programPredictabilityMatrix", piComparison());
				if (PropertyValidator.isValid(session.getInspectAndAdaptSessionDateTime())) {
					response.put("inspectAndAdaptSessionDate", session.getInspectAndAdaptSessionDateTime());
				} else {
					// The string "-1" marks a session with no inspect-and-adapt date.
					response.put("inspectAndAdaptSessionDate", "-1");

				}
			}

			 // The processed items map is returned on every call, whatever flags are set.
			 response.put("currentStateProcessedItemsMapByIds", currentStateProcessedItemsMapByIds);
			// Data for Analytics page and Inspect and adapt page
			if (dataFlags.get("callFromAnalyticsFlag") != null
					|| dataFlags.get("callFromInspectAndAdapeFlag") != null) {

				
				response.put("totalStories", totalNumberofStories);
				response.put("totalNumberofFeatures", totalNumberofFeatures);
				response.put("activeSessionBoard", activeSessionBoardTitle);
				response.put("previousSessionBoard", previousSessionBoardTitle);
				response.put("parentItemData", parentItemData);
				response.put("childItemData", childItemData);

			}
			// Data for Analytics page
			if (dataFlags.get("callFromAnalyticsFlag") != null) {

				response.put("cartType", issueTypeMapByIdForUserSelection);
				response.put("storyPointsInDifferentState", changeOfStoryPointsInCurrentAndPreviousStateOfStory);

			}

			// Data required for completion Graph and Popup
			if (dataFlags.get("completionGraphWithPopupData") != null) {

				response.put("featurePopUpData", featureMapByStatus);
				response.put("featureCompletion", featuresCompletion);
				response.put("storyCompletion", storyCompletion);
				response.put("storyPopUpData", storiesMayByStatus);
				response.put("storyPointsCompletion", storyPointsCompletion);
			}

			// We will do following operation if widget boardStateStatusTable is selected
			if (dataFlags.get("boardStateStatusTable") != null) {

				response.put("featureMapById", featureMapById);
				response.put("unplannedData", unplannedData);
				response.put("previousStateFeatureMapById", previousStateFeatureMapById);
				response.put("removedPreviousStateFeatureMapById", removedPreviousStateFeatureMapById);
			}

			// Data required to show scope tracking comparison between previousState and
			// currentState
			if (dataFlags.get("scopeChange") != null) {

				response.put("storyAddedInTracking", storiesAddedInTracking);
				response.put("featuresAddedInTracking", featuresAddedInTracking);
				response.put("totalStoryPoint", totalNumberofStoryPoints);
				response.put("storiesInTrakingState", numberOfStoriesAddedInTrakingState);
				response.put("storyPointInTrakingState", numberOfStoryPointsAddedInTrakingState);
				response.put("trackingFeatures", trackingFeaturesCount);
			}

			// Data required for delivery Variations
			if (dataFlags.get("deliveryVariations") != null) {

				response.put("featureChangeSprint", featureChangeSprint);
				response.put("storyChangeSprint", storyChangeSprint);
				response.put("featureDeliveryVariation", featuresChanged);
				response.put("storyDeliveryVariation", storiesChanged);
			}

			// Data required to show the features also present in the previous state
			if (dataFlags.get("backlogFeatures") != null) {

				// The count is the set's size, so features with identical detail maps count once.
				response.put("backlogItemsInPlanning", featuresPresentInBacklog.size());
				response.put("backlogFeature", featuresPresentInBacklog);
			}

			// The previous load is filled in both the planned and unplanned branches, but it is
			// returned only under "previousStateRequire".
			if (dataFlags.get("previousStateRequire") != null) {

				response.put("teamBySprintPreviousLoad", teamBySprintPreviousLoad);
			}

			// Data required for Team dependencies of board
			if (dataFlags.get("sprintDependencies") != null) {
				response.put("sprintDependencies", getTeamOrBoardDependencies(activeSessionBoard,
						curentStateItemsLinks, curentStatejiraDependencies, "sprintDependencies", itemsById,
						currentStateItemsMapByTeamContainerIdsForDependencies));

			}

			// Data required to show Dependencies list Links among the team of the Board
			if (dataFlags.get("boardDependencies") != null) {
				response.put("currentStateLinks", getTeamOrBoardDependencies(activeSessionBoard, curentStateItemsLinks,
						curentStatejiraDependencies, "boardDependencies", itemsById,
						currentStateItemsMapByTeamContainerIdsForDependencies));
				// The previous links come from the previous-state calculation, which runs only
				// with a previous state and "previousStateRequire". Without both, these lists stay
				// empty.
				response.put("previousStateLinks",
						getTeamOrBoardDependencies(prevSessionBoard, previousStateItemsLinks,
								previousStatejiraDependencies, "boardDependencies",
								previousStateItemsMapByIdsForDependencies,
								previousStateItemsMapByTeamContainerIdsForDependencies));
			}

			if (dataFlags.get("spillOver") != null) {

			}

			// Data for team details
			if (dataFlags.get("allTeamsDetailByBoardState") != null) {

				// This runs after both the current and previous passes have filled their story
				// lists.
				calculationForTeamsStoriesByStateOfBoard(storiesDetailsCurrentState, storiesDetailsPreviousState,
						teamItemById);
				response.put("previousStateItemMapById", previousStateItemMapById);
				response.put("currentStateItemMapById", currentStateItemMapById);
				response.put("teamStateByItems", teamItemById);

			}

			// Data for Commit and velocity graph
			if (dataFlags.get("commitedLoad") != null) {
				List<String> boardIds = new ArrayList<String>();
				// Capacity is read for the board whose items form the current state.
				boardIds.add(activeSessionBoard.getId());

				List<DBObject> boardCapacity = getTeamCapacity(boardIds, activeSessionBoard.getTenant());

				// Commit load and spill over data
				HashMap<String, Object> responseDataSpillOverAndBaseLine = spillOverAndBaseLineCalculations(dataFlags,
						boardCapacity, activeSessionBoard, containerMapById, teamMapById, itemsById);

				if (dataFlags.get("commitedLoad") != null) {
					response.put("baseLineData", responseDataSpillOverAndBaseLine.get("baseLineData"));
				}

				// Spill-over data is produced inside the commitedLoad block, so it is returned
				// only when "commitedLoad" is also set.
				if (dataFlags.get("spillOver") != null) {
					response.put("baseLineDataSpillOver", responseDataSpillOverAndBaseLine.get("baseLineDataSpillOver"));
					response.put("spillOverResponce", responseDataSpillOverAndBaseLine.get("spillOverResponce"));
				}

				HashMap<String, Object> comitedloadMapBySprintId = new HashMap<String, Object>();

				// Capacity rows are summed per sprint. For example, two teams in one sprint with
				// commitedLoad 20 and 15 and velocity 25 and 18 give commitedLoad 35.0 and
				// capacity 43.0.
				for (DBObject capacity : boardCapacity) {
					if (capacity.containsField("sprintId")) {
						if (!comitedloadMapBySprintId.containsKey(capacity.get("sprintId"))) {
							comitedloadMapBySprintId.put(String.valueOf(capacity.get("sprintId")), new HashMap<>());
						}

						HashMap<String, Object> loadAndVelocity = (HashMap<String, Object>) comitedloadMapBySprintId
								.get(capacity.get("sprintId"));

						// The first row seen for a sprint starts both totals at 0. The sums below
						// then add to them as doubles.
						if (loadAndVelocity.containsKey("commitedLoad")) {
						} else {
							loadAndVelocity.put("commitedLoad", 0);
							loadAndVelocity.put("capacity", 0);
						}

						if (capacity.containsField("commitedLoad")) {
							if (loadAndVelocity.containsKey("commitedLoad")) {
								loadAndVelocity.put("commitedLoad",
										Double.valueOf(String.valueOf(loadAndVelocity.get("commitedLoad")))
												+ Double.valueOf(String.valueOf(capacity.get("commitedLoad"))));
							}
						}

						// The "capacity" total is built from the rows' velocity field.
						if (capacity.containsField("velocity")) {

							if (loadAndVelocity.containsKey("capacity")) {
								loadAndVelocity.put("capacity",
										Double.valueOf(String.valueOf(loadAndVelocity.get("capacity")))
												+ Double.valueOf(String.valueOf(capacity.get("velocity"))));
							}

						}
					}
				}

				response.put("commitedLoad", comitedloadMapBySprintId);
				response.put("teamSprintVelocity", calculateTeamSprintVelocity(boardCapacity));

			}

		} catch (Exception e) {
			// Any failure outside the per-item loop is logged, and the response is returned with
			// whatever sections were already filled in.
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return response;
	}
}
