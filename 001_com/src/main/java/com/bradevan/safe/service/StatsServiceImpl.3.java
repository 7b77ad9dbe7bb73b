package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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


	@Override
	public HashMap<String, Object> getDataByTeam(String sessionId, Map<String, Object> requestStr) {
		/** Fetching session object from the database. */
		Session session = sessionRepository.findOne(sessionId);
		/** Fetching id of sessionBoard from the request. */
		String currentSessionBoardId = (String) requestStr.get("currentSessionBoardId");
		SessionBoard activeSessionBoard = null;
		/** Fetching sessionBoard having id(currentSessionBoardId). */
		if (currentSessionBoardId != null && !currentSessionBoardId.equals(session.getActiveSessionBoard())) {
			activeSessionBoard = sessionBoardRepository.findOne(currentSessionBoardId);
		} else {
			/** Fetching active sessionBoard. */
			activeSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
		}
		final List<Team> activeSessionTeams = activeSessionBoard.getTeams();
		final List<Container> activeSessionContainers = activeSessionBoard.getContainers();
		HashMap<String, Object> teamNameMapById = new HashMap<>();
		HashMap<String, Team> teamDetails = new HashMap<>();
		HashMap<String, Object> containerNameMapById = new HashMap<>();
		HashMap<String, Container> containerMapById = new HashMap<>();
		int unPlannedSum = 0;
		HashMap<String, String> unplannedData = new HashMap<>();
		HashMap<String, Object> teamDoneByFeatures = new HashMap<>();
		final ArrayList<DBObject> storyDetails = new ArrayList<>();
		Collections.sort(activeSessionContainers, new Comparator<Container>() {
			@Override
			public int compare(Container o1, Container o2) {
				return o1.getSequence().compareTo(o2.getSequence());
			}
		});
		HashMap<String, Object> getBoardAllStatusesMap = getBoardAllStatuses(session);
		final HashMap<String, Status> statusMapById = (HashMap<String, Status>) getBoardAllStatusesMap.get("statusMapById");
		if (activeSessionTeams != null) {
			activeSessionTeams.forEach((team) -> {
				teamNameMapById.put(team.getId(), team.getTitle());
				teamDetails.put(team.getId(), team);
				HashMap<String, Object> featuresDeatils = new HashMap<>();
				teamDoneByFeatures.put(team.getId(), featuresDeatils);
			});
		}
		Container currentSprint = null;
		/** Truncating the current date to the start of the day. */
		Date currentDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		currentDate = cal.getTime();
		for (Container container : activeSessionContainers) {
			containerNameMapById.put(container.getId(), container.getTitle());
			containerMapById.put(container.getId(), container);
			if (PropertyValidator.isValid(container.getOriginItemId())) {
				containerMapById.put(container.getOriginItemId(), container);
			}
			if (currentSprint == null && container.getStartDate() != null && (currentDate.after(container.getStartDate())
					|| currentDate.equals(container.getStartDate()))) {
				if (container.getEndDate() != null
						&& (currentDate.before(container.getEndDate()) || currentDate.equals(container.getEndDate()))) {
					currentSprint = container;
				}
			}
		}
		final List<String> boardIds = new ArrayList<>();
		boardIds.add(activeSessionBoard.getId());
		final List<DBObject> boardCapacity = getTeamCapacity(boardIds, activeSessionBoard.getTenant());
		HashMap<String, Object> teamDetailsById = new HashMap<>();
		HashMap<String, Object> sprintDetailsMapByIds = new HashMap<>();
		HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds = new HashMap<>();
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> teamDetailBySprint = new HashMap<>();
		HashMap<String, String> teamContainersMap = new HashMap<>();
		HashMap<String, String> sprintContainersMap = new HashMap<>();
		HashMap<String, String> itemKey = new HashMap<>();
		HashMap<String, Object> itemTeamAndSprintMapByItemId = new HashMap<>();
		HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble = new HashMap<>();
		ArrayList<String> curentStateItemsLinks = new ArrayList<>();
		ArrayList<String> curentStatejiraDependencies = new ArrayList<>();
		HashMap<String, DBObject> itemsById = new HashMap<>();
		HashMap<String, DBObject> currentStateItemsMapByTeamContainerIdsForDependencies = new HashMap<>();
		try {
			ArrayList<String> storiesCreatedAfterActiveSprint = new ArrayList<>();
			List<DBObject> rawItems = null;
			boolean isFearureCartTypeSelected = false;
			ArrayList<ObjectId> cartTypeIds = new ArrayList<ObjectId>();
			HashMap<String, String> issueTypeMapByIdForUserSelection = getIssueTypeOfTheBoard(session);
			/** Calculating excluded items and items to be included in teams and sprint based on defect filter. */
			HashMap<String, Object> statsExclusionData = new HashMap<>();
			ArrayList<Object> userSelectedCartType = new ArrayList<>();

			HashMap<String, Object> dataFlags = (HashMap<String, Object>) requestStr.get("flagsForDataRequire");
			if (!PropertyValidator.isValid(dataFlags.get("notFeatchExcludeItemData"))) {
				statsExclusionData = getExcludedItemsCalculation(session, issueTypeMapByIdForUserSelection);
				userSelectedCartType = filterCartTypes(issueTypeMapByIdForUserSelection, (ArrayList<Object>) statsExclusionData.get("cardType"));
			}
			if (dataFlags.get("callFromAnalyticsFlag") != null && userSelectedCartType.size() > 0) {
				for (int i = 0; i < userSelectedCartType.size(); i++) {
					HashMap<String, String> tempCartType = (HashMap<String, String>) userSelectedCartType.get(i);
					String cartTypeId = (String) tempCartType.get("id");
					if (!cartTypeId.equals(String.valueOf(-100))) {
						cartTypeIds.add(new ObjectId(cartTypeId));
					} else if (cartTypeId.equals(String.valueOf(-100))) {
						isFearureCartTypeSelected = true;
					}
				}
				List<DBObject> issueTypes = new ArrayList<>();
				if (isFearureCartTypeSelected) {
					issueTypes = getIssueTypeOfBoardWhichIsArchive(activeSessionBoard.getTenant());
					for (int i = 0; i < issueTypes.size(); i++) {
						HashMap<String, String> tempCartType = (HashMap<String, String>) issueTypes.get(i);
						cartTypeIds.add(new ObjectId(String.valueOf(tempCartType.get("_id"))));
					}
				}
				// get items/features of the particular cart type(user selection)
				if (activeSessionBoard != null) {
					rawItems = getPiReportItemsBySelectedCartTypes(activeSessionBoard, cartTypeIds, isFearureCartTypeSelected, activeSessionBoard.getTenant());
				}
				ArrayList<ObjectId> storyIdsOfCurrentState = new ArrayList<ObjectId>();
				for (int i = 0; i < rawItems.size(); i++) {
					DBObject rawItem = rawItems.get(i);
					storyIdsOfCurrentState.add(new ObjectId(String.valueOf(rawItem.get("_id"))));
				}
				// get stories of the particular cart type(user selection)
				List<DBObject> rawItemsStories = null;
				if (activeSessionBoard != null) {
					rawItemsStories = getPiReportStoriesOfSelectedCartTypes(activeSessionBoard, storyIdsOfCurrentState);
				}
				// add stories into rawItems
				for (int i = 0; i < rawItemsStories.size(); i++) {
					rawItems.add(rawItemsStories.get(i));
				}
			}
			if (rawItems == null) {
				rawItems = getPiReportItemsSorted(activeSessionBoard);
			}
			// get all team containers from Items
			ArrayList<ObjectId> currentStateTeamContainersIds = new ArrayList<ObjectId>();
			HashMap<String, Object> currentStateItemsMapById = new HashMap<>();
			if (rawItems != null) {
				for (DBObject rawItem : rawItems) {
					if (rawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid(rawItem.get("storyPoints"))) {
							rawItem.put("storyPoints", 0.00);
						}
					}
					rawItem.put("_id", String.valueOf(rawItem.get("_id")));
					rawItem.put("id", String.valueOf(rawItem.get("_id")));
					currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
					if (rawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = ((List<DBObject>) rawItem.get("teamContainers"));
						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = ((List<DBRef>) rawItem.get("teamContainers"));
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = (DBRef) teamContRef.get(j);
								currentStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
				}
			}

			// get all team containers in a single query
			List<DBObject> currentStateTeamContainers = getTeamContainer(currentStateTeamContainersIds);
			HashMap<String, Object> currentStateTeamContainersMapById = new HashMap<>();
			for (int i = 0; i < currentStateTeamContainers.size(); i++) {
				if (currentStateTeamContainers.size() > i) {
					DBObject currentTeamContainer = currentStateTeamContainers.get(i);
					currentStateTeamContainersMapById.put(String.valueOf(currentTeamContainer.get("_id")), currentTeamContainer);
				}
			}
			HashMap<String, Object> includedFeaturesMap = new HashMap<>();
			for (DBObject rawItem : rawItems) {
				try {
					DBRef statusRef = (DBRef) rawItem.get("status");
					Status status = null;
					if (PropertyValidator.isValid(statusRef)) {
						/** Fetching statusId from the statusRef object of rawItem(dbObject). */
						String statusId = String.valueOf(statusRef.getId());
						/** Fetching status object for the item from the status map. */
						status = statusMapById.get(statusId);
					}
					if (!PropertyValidator.isValid(status)) {
						Status newStatus = new Status();
						newStatus.setTitle("Misc");
						newStatus.setCategory("Misc");
						newStatus.setColor("#7c50b1");
						status = newStatus;
					}
					/** checking status of current item either in excluded status list or not.*/
					Boolean includeItemFlag = checkExcludeItemsStatus(rawItem, status, statsExclusionData, includedFeaturesMap);
					if (includeItemFlag) {
						itemsById.put(String.valueOf(rawItem.get("_id")), rawItem);
						if (rawItem.containsField("originItemId")) {
							itemsById.put(String.valueOf(rawItem.get("originItemId")), rawItem);
						}
						if (dataFlags.get("Dependencies") != null) {
							storeItemsKendisAndJiraDependencies(rawItem, curentStateItemsLinks, curentStatejiraDependencies);
						}
						itemKey = getItemJirsOrTFSKey(rawItem);
						if (rawItem.get("teamContainers") != null) {
							List<DBRef> teamContainersRef = ((List<DBRef>) rawItem.get("teamContainers"));
							if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
								if (teamContainersRef.size() == 0) {
									unPlannedSum++;
									if (status != null) {
										if (PropertyValidator.isValid(status.getTitle())) {
											unplannedData.put("Status", status.getTitle());
										} else {
											unplannedData.put("Status", "N/A");
										}
										unplannedData.put("Category", status.getCategory());
									}
								}
							}
							ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
							HashMap<String, Object> checkDuplicateFeature = new HashMap<>();
							for (int j = 0; j < teamContainersRef.size(); j++) {
								DBRef tcRef = (DBRef) teamContainersRef.get(j);
								DBObject tcObject = (DBObject) currentStateTeamContainersMapById.get(String.valueOf(tcRef.getId()));
								if (PropertyValidator.isValid(tcObject)) {
									DBRef teamRef = (DBRef) tcObject.get("team");
									DBRef containerRef = (DBRef) tcObject.get("container");
									if (PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {
										Team team = teamDetails.get(String.valueOf(teamRef.getId()));
										Container container = containerMapById.get(String.valueOf(containerRef.getId()));
										if (container != null) {
											tcs.add(new TeamContainer(team, container));
											rawItem.put("sprint_" + container.getId(), true);
											currentStateItemsMapByTeamContainerIdsForDependencies.put(String.valueOf(tcObject.get("_id")), rawItem);
											getItemTeamAndSprint(rawItem, team, container, itemTeamAndSprintMapByItemId, mapForCheckingNoTeamAndSprintComesDouble, status);
											boolean teamCheckForDublicateFeature = false;
											boolean sprintCheckForDublicateFeature = false;
											if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null || checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null ) {
												if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null) {
													teamCheckForDublicateFeature = true;
												}
												if (checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null) {
													sprintCheckForDublicateFeature = true;
												}
												if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
													HashMap<String, Object> featureDetailsByTeam = new HashMap<>();
													featureDetailsByTeam.put("Details", rawItem.get("title"));
													if (status != null) {
														if (PropertyValidator.isValid(status.getTitle())) {
															featureDetailsByTeam.put("Status", status.getTitle());
														} else {
															featureDetailsByTeam.put("Status", "N/A");
														}
														featureDetailsByTeam.put("Category", status.getCategory());
													} else {
														featureDetailsByTeam.put("Status", "-");
														featureDetailsByTeam.put("Category", "-");
													}

													if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															featureDetailsByTeam.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															featureDetailsByTeam.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
														}
													}

													featureDetailsByTeam.put("key", itemKey.get("key"));
													if (rawItem.get("createdOn") != null) {
														featureDetailsByTeam.put("createdOn", rawItem.get("createdOn"));
													}
													featureDetailsByTeam.put("keyType", itemKey.get("keyType"));
													featureDetailsByTeam.put("keyLink", itemKey.get("keyLink"));
													if (PropertyValidator.isValid(rawItem.get("backlogSequence"))) {
														featureDetailsByTeam.put("backlogSequence", rawItem.get("backlogSequence"));
													}
													if (PropertyValidator.isValid(rawItem.get("sequence"))) {
														featureDetailsByTeam.put("sequence", rawItem.get("sequence"));
													}
													featureDetailsByTeam.put("id", String.valueOf(rawItem.get("_id")));
													featureDetailsByTeam.put("id", String.valueOf(rawItem.get("_id")));
													featureDetailsByTeam.put("tfsId", rawItem.get("tfsId"));
													featureDetailsByTeam.put("tfsURL", rawItem.get("tfsURL"));
													featureDetailsByTeam.put("tfsApiURL", rawItem.get("tfsApiURL"));
													featureDetailsByTeam.put("tfsProjectId", rawItem.get("tfsProjectId"));
													featureDetailsByTeam.put("tfsProject", rawItem.get("tfsProject"));
													featureDetailsByTeam.put("tfsItemType", rawItem.get("tfsItemType"));
													featureDetailsByTeam.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
													featureDetailsByTeam.put("tfsFilter", rawItem.get("tfsFilter"));
													featureDetailsByTeam.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
													featureDetailsByTeam.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
													featureDetailsByTeam.put("jiraKey", rawItem.get("jiraKey"));
													featureDetailsByTeam.put("jiraId", rawItem.get("jiraId"));
													featureDetailsByTeam.put("jiraFilter", rawItem.get("jiraFilter"));
													featureDetailsByTeam.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
													featureDetailsByTeam.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
													HashMap<String, Object> featureDetailsBySprint = new HashMap<>(featureDetailsByTeam);
													if (teamCheckForDublicateFeature) {
														if (dataFlags.get("allTeamProgressGraph") != null) {
															HashMap<String, Object> dataMapForTeamCalculations = new HashMap<>();
															dataMapForTeamCalculations.put("checkDuplicateFeature", checkDuplicateFeature);
															dataMapForTeamCalculations.put("rawItem", rawItem);
															dataMapForTeamCalculations.put("status", status);
															dataMapForTeamCalculations.put("teamRef", teamRef);
															dataMapForTeamCalculations.put("teamDetailsById", teamDetailsById);
															dataMapForTeamCalculations.put("teamDetails", teamDetails);
															dataMapForTeamCalculations.put("boardCapacity", boardCapacity);
															dataMapForTeamCalculations.put("featureDetailsByTeam", new HashMap<>(featureDetailsByTeam));
															dataMapForTeamCalculations.put("containerMapById", containerMapById);
															boardTeamCalculations(dataMapForTeamCalculations);
														}
														if (dataFlags.get("teamFeatureDoneByStories") != null
																&& teamRef != null && teamRef.getId() != null
																&& PropertyValidator.isValid(rawItem.get("_id"))) {
															featureDetailsByTeam.put("featureStories", new ArrayList<>());
															HashMap<String, Object> putTeamDoneFeature = (HashMap<String, Object>) teamDoneByFeatures.get(String.valueOf(teamRef.getId()));
															putTeamDoneFeature.put(String.valueOf(rawItem.get("_id")), new HashMap<>(featureDetailsByTeam));
														}
													}
													if (dataFlags.get("sprintByTeamView") != null) {
														HashMap<String, Object> dataMapForSprintCalculations = new HashMap<>();
														featureDetailsBySprint.put("accordItemFlag", true);
														featureDetailsBySprint.put("featureStories", new ArrayList<>());
														dataMapForSprintCalculations.put("checkDuplicateFeature", checkDuplicateFeature);
														dataMapForSprintCalculations.put("containerRef", containerRef);
														dataMapForSprintCalculations.put("boardCapacity", boardCapacity);
														dataMapForSprintCalculations.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
														dataMapForSprintCalculations.put("containerMapById", containerMapById);
														dataMapForSprintCalculations.put("rawItem", rawItem);
														dataMapForSprintCalculations.put("status", status);
														dataMapForSprintCalculations.put("featureDetailsByTeam", featureDetailsBySprint);
														dataMapForSprintCalculations.put("sprintDetailsByTeamsMapBySprintIds", sprintDetailsByTeamsMapBySprintIds);
														dataMapForSprintCalculations.put("teamRef", teamRef);
														dataMapForSprintCalculations.put("teamDetails", teamDetails);
														boardSprintCalculations(dataMapForSprintCalculations);
													}
												} else if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.USER_STORY)) {
													HashMap<String, Object> storySprint = new HashMap<>();
													HashMap<String, Object> storyTeam = new HashMap<>();
													HashMap<String, Object> stories = new HashMap<>();
													stories.put("Details", rawItem.get("title"));
													if (status != null) {
														if (PropertyValidator.isValid(status.getTitle())) {
															stories.put("Status", status.getTitle());
														} else {
															stories.put("Status", "N/A");
														}
														stories.put("Category", status.getCategory());
													}
													DBRef parentId = (DBRef) rawItem.get("parent");
													if (PropertyValidator.isValid(parentId)
															&& PropertyValidator.isValid(parentId.getId()) &&
															currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {
														DBObject parentItem = (DBObject) currentStateItemsMapById.get(String.valueOf(parentId.getId()));
														HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
														stories.put("parentkey", itemkey.get("key"));
														stories.put("parentkeyType", itemkey.get("keyType"));
														stories.put("parentkeyLink", itemkey.get("keyLink"));
														stories.put("parentDetails", parentItem.get("title"));
														stories.put("parentTfsId", parentItem.get("tfsId"));
														stories.put("parentTfsURL", parentItem.get("tfsURL"));
														stories.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
														stories.put("parentTfsProjectId", parentItem.get("tfsProjectId"));
														stories.put("parentTfsProject", parentItem.get("tfsProject"));
														stories.put("parentTfsItemType", parentItem.get("tfsItemType"));
														stories.put("parentTfsItemTypeIcon", parentItem.get("tfsItemTypeIcon"));
														stories.put("parentTfsFilter", parentItem.get("tfsFilter"));
														stories.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
														stories.put("parentTfsIterationPath", parentItem.get("tfsIterationPath"));
														stories.put("parentJiraKey", parentItem.get("jiraKey"));
														stories.put("parentJiraId", parentItem.get("jiraId"));
														stories.put("parentJiraFilter", parentItem.get("jiraFilter"));
														stories.put("parentJiraProjectKey", parentItem.get("jiraProjectKey"));
														stories.put("parentJiraIssueTypeId", parentItem.get("jiraIssueTypeId"));
													}
													if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
															storyTeam = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
															storyTeam = (HashMap<String, Object>) storyTeam.get(team.getId());
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
															storySprint = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
															if (PropertyValidator.isValid(currentSprint)) {
																storySprint = (HashMap<String, Object>) storySprint.get(currentSprint.getId());
															}
														}
													}
													stories.put("Estimate", rawItem.get("storyPoints"));
													stories.put("key", itemKey.get("key"));
													stories.put("keyType", itemKey.get("keyType"));
													stories.put("keyLink", itemKey.get("keyLink"));
													stories.put("id", String.valueOf(rawItem.get("_id")));
													stories.put("tfsId", rawItem.get("tfsId"));
													stories.put("tfsURL", rawItem.get("tfsURL"));
													stories.put("tfsApiURL", rawItem.get("tfsApiURL"));
													stories.put("tfsProjectId", rawItem.get("tfsProjectId"));
													stories.put("tfsProject", rawItem.get("tfsProject"));
													stories.put("tfsItemType", rawItem.get("tfsItemType"));
													stories.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
													stories.put("tfsFilter", rawItem.get("tfsFilter"));
													stories.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
													stories.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
													stories.put("jiraKey", rawItem.get("jiraKey"));
													stories.put("jiraId", rawItem.get("jiraId"));
													stories.put("jiraFilter", rawItem.get("jiraFilter"));
													stories.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
													stories.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
													if (rawItem.get("createdOn") != null) {
														stories.put("createdOn", rawItem.get("createdOn"));
														Date createdDate = (Date) rawItem.get("createdOn");
														if (PropertyValidator.isValid(currentSprint)
																&& currentSprint.getStartDate() != null
																	&& (createdDate.after(currentSprint.getStartDate())
																	|| createdDate.equals(currentSprint.getStartDate()))
																	&& storySprint != null
																	&& storyTeam != null) {
															storiesCreatedAfterActiveSprint.add((String) stories.get("id"));
														}
													}
													if (teamCheckForDublicateFeature) {
														storyDetails.add(rawItem);
														if (dataFlags.get("allTeamProgressGraph") != null
																|| dataFlags.get("sprintByTeamView") != null) {
															HashMap<String, Object> dataMapForTeamAndSprintCalculationsForStories = new HashMap<>();
															dataMapForTeamAndSprintCalculationsForStories.put("teamContainersMap", teamContainersMap);
															dataMapForTeamAndSprintCalculationsForStories.put("sprintContainersMap", sprintContainersMap);
															dataMapForTeamAndSprintCalculationsForStories.put("tcObject", tcObject);
															dataMapForTeamAndSprintCalculationsForStories.put("rawItem", rawItem);
															dataMapForTeamAndSprintCalculationsForStories.put("teamRef", teamRef);
															dataMapForTeamAndSprintCalculationsForStories.put("status", status);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetailBySprint", teamDetailBySprint);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetailsById", teamDetailsById);
															dataMapForTeamAndSprintCalculationsForStories.put("containerRef", containerRef);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetails", teamDetails);
															dataMapForTeamAndSprintCalculationsForStories.put("stories", stories);
															dataMapForTeamAndSprintCalculationsForStories.put("storiesCreatedAfterActiveSprint", storiesCreatedAfterActiveSprint);
															boardTeamAndSprintCalculationsForStories(dataMapForTeamAndSprintCalculationsForStories);
															storiesCreatedAfterActiveSprint = new ArrayList<>();
														}
													}
													if (dataFlags.get("sprintByTeamView") != null) {
														if (sprintCheckForDublicateFeature) {
															HashMap<String, Object> updateSprintStory = (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
															if (updateSprintStory != null) {
																ArrayList<Object> teamStories = (ArrayList<Object>) updateSprintStory.get("storyDetails");
																teamStories.add(stories);
																calculationForTeamAndSprint(status, rawItem, updateSprintStory);
															}
														}
														HashMap<String, Object> updateSprintTeamStory = (HashMap<String, Object>) sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));
														if (updateSprintTeamStory != null) {
															HashMap<String, Object> teamDetailsInThatSprint = (HashMap<String, Object>) updateSprintTeamStory.get("teamDataInTheSprint");
															if (teamDetailsInThatSprint != null && teamDetailsInThatSprint.get(String.valueOf(team.getId())) == null) {
																HashMap<String, Object> temperoryteamDetails = new HashMap<>();
																temperoryteamDetails.put("teamName", teamNameMapById.get(String.valueOf(teamRef.getId())));
																temperoryteamDetails.put("teamId", String.valueOf(team.getId()));
																temperoryteamDetails.put("teamColor", team.getColor());
																teamDetailsInThatSprint.put(String.valueOf(team.getId()), temperoryteamDetails);
															}
															HashMap<String, Object> teamFeaturesInThatSprint = (HashMap<String, Object>) teamDetailsInThatSprint.get(String.valueOf(team.getId()));
															calculationForTeamAndSprint(status, rawItem, teamFeaturesInThatSprint);
														}
													}
												}
											}
										}
									}
								}
							}
							rawItem.put("_teamContainers", tcs);
						} else {
							if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
								unPlannedSum++;
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (dataFlags.containsKey("baseLineData") || dataFlags.containsKey("spillOver")) {
				HashMap<String, Object> responseDataSpillOverAndBaseLine = spillOverAndBaseLineCalculations(dataFlags,
						boardCapacity, activeSessionBoard, containerMapById, teamDetails, itemsById);
				if (dataFlags.get("baseLineData") != null) {
					response.put("baseLineData", responseDataSpillOverAndBaseLine.get("baseLineData"));
					response.put("baseLineDataSpillOver", responseDataSpillOverAndBaseLine.get("baseLineDataSpillOver"));
				}
				if (dataFlags.get("spillOver") != null) {
					response.put("spillOverResponce", responseDataSpillOverAndBaseLine.get("spillOverResponce"));
				}
			}
			if (dataFlags.get("teamFeatureDoneByStories") != null || dataFlags.get("sprintByTeamView") != null) {
				HashMap<String, Object> dataMapForFeatureDoneByStoriesCalculations = new HashMap<>();
				dataMapForFeatureDoneByStoriesCalculations.put("storyDetails", storyDetails);
				dataMapForFeatureDoneByStoriesCalculations.put("teamContainersMap", teamContainersMap);
				dataMapForFeatureDoneByStoriesCalculations.put("teamDoneByFeatures", teamDoneByFeatures);
				dataMapForFeatureDoneByStoriesCalculations.put("statusMapById", statusMapById);
				dataMapForFeatureDoneByStoriesCalculations.put("itemTeamAndSprintMapByItemId", itemTeamAndSprintMapByItemId);
				dataMapForFeatureDoneByStoriesCalculations.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
				dataMapForFeatureDoneByStoriesCalculations.put("sprintContainersMap", sprintContainersMap);
				dataMapForFeatureDoneByStoriesCalculations.put("dataFlags", dataFlags);
				featureDoneByStoriesForTeamCalculationForSories(dataMapForFeatureDoneByStoriesCalculations);
			}
			if (dataFlags.get("sprintByTeamView") != null || dataFlags.get("allTeamProgressGraph") != null) {
				HashMap<String, Object> dataMapForTeamAndSprintCalculationsWhichContainsNoItem = new HashMap<>();
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("teamDetailsById", teamDetailsById);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("boardCapacity", boardCapacity);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("activeSessionTeams", activeSessionTeams);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("teamDetailBySprint", teamDetailBySprint);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("activeSessionContainers", activeSessionContainers);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("containerMapById", containerMapById);
				boardTeamAndSprintCalculationsWhichContainsNoItem(dataMapForTeamAndSprintCalculationsWhichContainsNoItem);
			}
			if (dataFlags.get("featureDeliveryInActiveSprint") != null) {
				response.put("featureAndStoriesStatsInActiveSprint",
						countFeatureDeliveryInCurrentSprint(activeSessionBoard, teamDetailsById, currentSprint));
			}
			/** Adding sprint dependencies.*/
			if (dataFlags.get("sprintDependencies") != null) {
				response.put("sprintDependencies", getTeamOrBoardDependencies(activeSessionBoard, curentStateItemsLinks
								, curentStatejiraDependencies, "sprintDependencies", itemsById, currentStateItemsMapByTeamContainerIdsForDependencies));
			}
			/** Adding count of unPlanned Sum in response.*/
			if (dataFlags.get("unPlannedSum") != null) {
				response.put("unPlannedSum", unPlannedSum);
			}
			/** Calculation related to sprints. */
			if (dataFlags.get("sprintByTeamView") != null) {
				calculationForNoFeatureSprint(sprintDetailsMapByIds, sprintDetailsByTeamsMapBySprintIds,
						activeSessionContainers, activeSessionTeams, boardCapacity);
				response.put("ContainerNames", containerNameMapById);
				response.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
				response.put("sprintDetails", teamDetailBySprint);
				response.put("sprintDetailsByTeamsMapBySprintIds", sprintDetailsByTeamsMapBySprintIds);
			}
			if (dataFlags.get("teamFeatureDoneByStories") != null) {
				response.put("teamDoneByFeatures", teamDoneByFeatures);
			}
			if (dataFlags.get("allTeamProgressGraph") != null) {
				response.put("teamDetails", teamDetails);
				response.put("teamDetailsById", teamDetailsById);
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return response;
	}


}
