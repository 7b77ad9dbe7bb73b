package com.bradevan.safe.service;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	/**
	 * Used here only for raw reads of the teamContainer collection.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	/**
	 * Rebuilds the previous-state data of a board from the given parameter map:
	 * team and sprint data per item, story details, backlog features and the
	 * features no longer present in the current state.
	 */
	@SuppressWarnings("unchecked")
	private void calculationForThePriviousStateDataOfTheBoard(
			HashMap<String, Object> paramitersForthePreviousStateCalculation) {
		// All results go into the maps and lists taken from the parameter map, which the caller
		// owns. Nothing is returned.
		try {
			HashMap<String, Object> removedPreviousStateFeatureMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("removedPreviousStateFeatureMapById");
			HashMap<String, DBObject> previousStateItemsMapByIdsForDependencies = (HashMap<String, DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByIdsForDependencies");
			HashMap<String, DBObject> previousStateItemsMapByTeamContainerIdsForDependencies = (HashMap<String, DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByTeamContainerIdsForDependencies");

			HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemTeamAndSprintMapByItemId");
			HashMap<String, Object> previousStateMapForCheckingNoTeamAndSprintComesDouble = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateMapForCheckingNoTeamAndSprintComesDouble");
			List<DBObject> previousStateItems = (List<DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItems");
			ArrayList<String> previousStateItemsLinks = (ArrayList<String>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsLinks");
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) paramitersForthePreviousStateCalculation
					.get("statusMapById");
			HashMap<String, Team> teamMapById = (HashMap<String, Team>) paramitersForthePreviousStateCalculation
					.get("teamMapById");
			HashMap<String, Container> containerMapById = (HashMap<String, Container>) paramitersForthePreviousStateCalculation
					.get("containerMapById");
			// Unboxing throws if the key is absent. The catch then logs it and no item is
			// processed.
			boolean callFromAnalyticsFlag = (Boolean) paramitersForthePreviousStateCalculation
					.get("callFromAnalyticsFlag");
			HashMap<String, Object> currentStateItemsMapBy_Ids_OR_OriginItemId = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("currentStateItemsMapBy_Ids_OR_OriginItemId");
			HashMap<String, Object> teamItemById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("teamItemById");
			HashMap<String, Object> previousStateItemMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemMapById");
			ArrayList<Object> storiesDetailsPreviousState = (ArrayList<Object>) paramitersForthePreviousStateCalculation
					.get("storiesDetailsPreviousState");
			HashMap<String, Object> previousStateItemsMapByIdsOnly = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByIdsOnly");
			ArrayList<String> previousStatejiraDependencies = (ArrayList<String>) paramitersForthePreviousStateCalculation
					.get("previousStatejiraDependencies");
			List<DBObject> previousStateItemsWithUserSelectedCartType = (ArrayList<DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsWithUserSelectedCartType");
			HashMap<String, Object> statsExclusionData = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("statsExclusionData");
			// Created per call and shared by every item's exclusion check within this call.
			HashMap<String, Object> includedFeaturesMap = new HashMap<String, Object>();

			Set<Object> featuresPresentInBacklog = (Set<Object>) paramitersForthePreviousStateCalculation
					.get("featuresPresentInBacklog");
			HashMap<String, Object> featuresPresentInBacklogMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("featuresPresentInBacklogMapById");

			for (DBObject previousStateItem : previousStateItemsWithUserSelectedCartType) {
				DBRef statusRef = (DBRef) previousStateItem.get("status");
				Status status = null;
				if (PropertyValidator.isValid(statusRef)) {
					String statusId = String.valueOf(statusRef.getId());
					status = (Status) statusMapById.get(statusId);
				}
				// Falls back to a synthetic Misc status when the item has no status reference or
				// its id is not in statusMapById. Status is therefore never null past this point,
				// and the later null checks on it always pass.
				if (!PropertyValidator.isValid(status)) {
					Status newStatus = new Status();
					newStatus.setTitle("Misc");
					newStatus.setCategory("Misc");
					newStatus.setColor("#7c50b1");
					status = newStatus;
				}
				Boolean includeItemFlag = checkExcludeItemsStatus(previousStateItem, status, statsExclusionData,
						includedFeaturesMap);
				if (includeItemFlag) {
					// Only user stories get a 0.0 default. Other types keep a missing storyPoints,
					// which the later sums skip as null.
					if ((previousStateItem.get("type").equals(Item.USER_STORY) && (!PropertyValidator
							.isValid(previousStateItem.get("storyPoints"))))) {
						previousStateItem.put("storyPoints", 0.0);
					}

					HashMap<String, String> itemKey = new HashMap<String, String>();
					String featureKey = null, featureKeyLink = null;

					// Key precedence is jiraId, then tfsId, then kendisKey, then jiraKey. A jiraId
					// item takes jiraKey with no link. An item with jiraKey but no jiraId is typed
					// "kendisKey" and linked through externalReferenceURL.
					if (previousStateItem.get("jiraId") != null) {
						featureKey = (String) previousStateItem.get("jiraKey");
						itemKey.put("keyType", "jiraKey");
					} else if (previousStateItem.get("tfsId") != null) {
						featureKey = (String) previousStateItem.get("tfsId");
						featureKeyLink = (String) previousStateItem.get("tfsURL");
						itemKey.put("keyType", "tfsId");
					} else if (previousStateItem.get("kendisKey") != null) {
						featureKey = (String) previousStateItem.get("kendisKey");
						featureKeyLink = (String) previousStateItem.get("externalReferenceURL");
						itemKey.put("keyType", "kendisKey");
					} else if (previousStateItem.get("jiraKey") != null) {
						featureKey = (String) previousStateItem.get("jiraKey");
						featureKeyLink = (String) previousStateItem.get("externalReferenceURL");
						itemKey.put("keyType", "kendisKey");
					}

					// When none of the four fields is present, key and link are null and no
					// keyType is set.
					itemKey.put("key", featureKey);
					itemKey.put("keyLink", featureKeyLink);

					// Every included item is recorded for dependencies, whether or not it has team
					// containers.
					previousStateItemsMapByIdsForDependencies.put(String.valueOf(previousStateItem.get("_id")),
							previousStateItem);
					storeItemsKendisAndJiraDependencies(previousStateItem, previousStateItemsLinks,
							previousStatejiraDependencies);

					// Link ids are appended without de-duplication.
					if (previousStateItem.get("itemLinks") != null) {
						List<DBObject> itemLinks = (List<DBObject>) previousStateItem.get("itemLinks");
						if (itemLinks.size() > 0) {
							List<DBRef> itemLinksRef = (List<DBRef>) previousStateItem.get("itemLinks");
							for (int k = 0; k < itemLinksRef.size(); k++) {
								DBRef linksRef = itemLinksRef.get(k);
								previousStateItemsLinks.add(String.valueOf(linksRef.getId()));
							}
						}
					}

					// Declared outside the team-container loop, so its value carries over from one
					// container of the same item to the next.
					DBObject removedItemFromPreviousSTate = null;

					// A null teamContainers list falls to the final branch, and an empty one to
					// the branch after the loop. Both add features not yet in the backlog map
					// through putItemDetailsInMap, with no team-container lookups.
					if (previousStateItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) previousStateItem.get("teamContainers");
						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = (List<DBRef>) previousStateItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								// One database query per team-container reference. A reference
								// with no matching document is skipped.
								Query query = new Query();
								query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
								DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate()
										.getCollection("teamContainer").find(query.getQueryObject());
								if (dbCursorDomain.hasNext()) {
									DBObject tcObject = dbCursorDomain.next();
									// The teamContainer document must hold both references. A
									// missing one throws, and the catch at the end then stops
									// processing of every remaining item.
									DBRef containerRef = (DBRef) tcObject.get("container"),
											teamRef = (DBRef) tcObject.get("team");
									TeamContainer teamContainer = new TeamContainer();
									teamContainer.setId(String.valueOf(tcObject.get("_id")));
									// Either may be null when its id is missing from the supplied
									// maps. The null checks below then leave that team or sprint
									// out.
									Container container = (Container) containerMapById
											.get(String.valueOf(containerRef.getId()));
									Team team = (Team) teamMapById.get(String.valueOf(teamRef.getId()));
									teamContainer.setContainer(container);
									// Keyed by team-container id, so a later item with the same
									// container replaces the earlier one.
									previousStateItemsMapByTeamContainerIdsForDependencies
											.put(String.valueOf(tcObject.get("_id")), previousStateItem);
									// Without the analytics flag, the container loop only fills
									// the team-container dependency map. No story, feature or
									// removed-feature data is built.
									if (callFromAnalyticsFlag) {
										// The first container of an item creates its teams/sprints
										// holder and its seen-ids map. Later containers of the
										// same item reuse both.
										if (previousStateItemTeamAndSprintMapByItemId
												.get(String.valueOf(previousStateItem.get("_id"))) == null) {
											HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
											itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
											itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
											previousStateItemTeamAndSprintMapByItemId.put(
													String.valueOf(previousStateItem.get("_id")),
													itemTeamAndSprintArraysMapByName);
											previousStateMapForCheckingNoTeamAndSprintComesDouble.put(
													String.valueOf(previousStateItem.get("_id")),
													new HashMap<String, Object>());
										}
										HashMap<String, Object> temporaryTeamMap = new HashMap<String, Object>(),
												temporarySprintMap = new HashMap<String, Object>();
										if (team != null) {
											temporaryTeamMap.put("teamId", team.getId());
											temporaryTeamMap.put("teamTitle", team.getTitle());
											temporaryTeamMap.put("teamLabels", team.getLabel());
											temporaryTeamMap.put("teamColor", team.getColor());
										}
										if (container != null) {
											temporarySprintMap.put("container", container.getTitle());
											temporarySprintMap.put("containerLabel", container.getLabel());
											temporarySprintMap.put("containerId", container.getId());
											temporarySprintMap.put("sequence", container.getSequence());
											// originItemId wins over duplicateOfId, and only one
											// of the two is recorded.
											if (container.getOriginItemId() != null) {
												temporarySprintMap.put("sprintOriginItemId", container.getOriginItemId());
											} else if (container.getDuplicateOfId() != null) {
												temporarySprintMap.put("sprintDuplicateOfId", container.getDuplicateOfId());
											}
										}

										// Team ids and container ids share one seen-ids map per
										// item, so each team and each sprint is added once however
										// many containers repeat it.
										HashMap<String, Object> getTemporaryMapForCheckItemData = (HashMap<String, Object>) previousStateMapForCheckingNoTeamAndSprintComesDouble
												.get(String.valueOf(previousStateItem.get("_id")));
										if ((PropertyValidator.isValid(team))
												&& (getTemporaryMapForCheckItemData.get(String.valueOf(team.getId()))) == null) {
											getTemporaryMapForCheckItemData.put(String.valueOf(team.getId()), team.getId());
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											HashMap<String, Object> getIteamTeamArray = (HashMap<String, Object>) itemTeamAndSprintMap
													.get("teams");
											getIteamTeamArray.put(String.valueOf(team.getId()), temporaryTeamMap);
										}

										if ((PropertyValidator.isValid(container))
												&& getTemporaryMapForCheckItemData.get(String.valueOf(container.getId())) == null) {
											getTemporaryMapForCheckItemData.put(String.valueOf(container.getId()),
													container.getId());
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											HashMap<String, Object> getIteamSprintArray = (HashMap<String, Object>) itemTeamAndSprintMap
													.get("sprints");
											getIteamSprintArray.put(String.valueOf(container.getId()), temporarySprintMap);
										}

										// Match order is originItemId, then duplicateOfId, then
										// _id. Any hit marks the item as still present in the
										// current state.
										if (previousStateItem.get("originItemId") != null && currentStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(previousStateItem.get("originItemId"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										} else if (previousStateItem.get("duplicateOfId") != null
												&& currentStateItemsMapBy_Ids_OR_OriginItemId
														.get(String.valueOf(previousStateItem.get("duplicateOfId"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										} else if (previousStateItem.get("_id") != null && currentStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(previousStateItem.get("_id"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										}

										if ((PropertyValidator.isValid(team))
												&& previousStateItem.get("type").equals(Item.FEATURE)) {
											HashMap<String, Object> getItemDetailsInMap = calculationForTeamsDataByStateOfBoard(
													"priviousState", status, previousStateItem, teamItemById,
													previousStateItemTeamAndSprintMapByItemId, team, previousStateItemMapById);
											// The feature is keyed by originItemId when present,
											// else _id, and added only when that key is absent
											// from featuresPresentInBacklogMapById. That map is
											// not updated here, so each container of the same
											// feature can add again.
											if ((previousStateItem.get("originItemId") != null && (!featuresPresentInBacklogMapById
													.containsKey(String.valueOf(previousStateItem.get("originItemId"))))
													|| previousStateItem.get("originItemId") == null && (!featuresPresentInBacklogMapById
															.containsKey(String.valueOf(previousStateItem.get("_id")))))) {
												featuresPresentInBacklog.add(getItemDetailsInMap);
											}
										} else {
											// Built once per team container, so an item with
											// several containers adds several entries to
											// storiesDetailsPreviousState. Features whose team did
											// not resolve also land here.
											HashMap<String, Object> stories = new HashMap<String, Object>();
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											if (itemTeamAndSprintMap.get("teams") != null) {
												// Stores the shared per-item teams and sprints maps
												// rather than copies. A story entry made for an
												// earlier container therefore also shows teams and
												// sprints added by later containers of the same
												// item.
												stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
											}
											if (itemTeamAndSprintMap.get("sprints") != null) {
												stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
											}
											stories.put("key", itemKey.get("key"));
											stories.put("keyType", itemKey.get("keyType"));
											stories.put("keyLink", itemKey.get("keyLink"));
											stories.put("type", previousStateItem.get("type"));
											stories.put("_id", String.valueOf(previousStateItem.get("_id")));
											stories.put("Details", previousStateItem.get("title"));
											DBRef parentId = (DBRef) previousStateItem.get("parent");
											if ((PropertyValidator.isValid(parentId)) && (PropertyValidator.isValid(parentId.getId()))
													&& (previousStateItemsMapByIdsOnly.get(String.valueOf(parentId.getId()))) != null) {
												DBObject parentItem = (DBObject) previousStateItemsMapByIdsOnly
														.get(String.valueOf(parentId.getId()));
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
											if (PropertyValidator.isValid(status)) {
												if (PropertyValidator.isValid(status.getTitle())) {
													stories.put("Status", status.getTitle());
												} else {
													stories.put("Status", "N/A");
												}
												stories.put("Category", status.getCategory());
											}
											stories.put("Estimate", previousStateItem.get("storyPoints"));
											if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
												stories.put("parent", parentId.getId());
											}
											stories.put("tfsId", previousStateItem.get("tfsId"));
											stories.put("tfsURL", previousStateItem.get("tfsURL"));
											stories.put("tfsApiURL", previousStateItem.get("tfsApiURL"));
											stories.put("tfsProjectId", previousStateItem.get("tfsProjectId"));
											stories.put("tfsProject", previousStateItem.get("tfsProject"));
											stories.put("tfsItemType", previousStateItem.get("tfsItemType"));
											stories.put("tfsItemTypeIcon", previousStateItem.get("tfsItemTypeIcon"));
											stories.put("tfsFilter", previousStateItem.get("tfsFilter"));
											stories.put("tfsAreaPath", previousStateItem.get("tfsAreaPath"));
											stories.put("tfsIterationPath", previousStateItem.get("tfsIterationPath"));
											stories.put("jiraKey", previousStateItem.get("jiraKey"));
											stories.put("jiraId", previousStateItem.get("jiraId"));
											stories.put("jiraFilter", previousStateItem.get("jiraFilter"));
											stories.put("jiraProjectKey", previousStateItem.get("jiraProjectKey"));
											stories.put("jiraIssueTypeId", previousStateItem.get("jiraIssueTypeId"));

											if (container != null && container.getOriginItemId() != null) {
												stories.put("sprintOriginItemId", container.getOriginItemId());
											} else if (container != null && container.getDuplicateOfId() != null) {
												stories.put("sprintDuplicateOfId", container.getDuplicateOfId());
											}
											// Keyed by originItemId when present, else _id. The
											// duplicateOfId branch applies only when _id is
											// missing. Each entry is a shallow copy taken now, and
											// a later container of the same item overwrites it.
											if (previousStateItem.get("originItemId") != null) {
												stories.put("originItemId", String.valueOf(previousStateItem.get("originItemId")));
												stories.put("id", String.valueOf(previousStateItem.get("_id")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("originItemId")),
														new HashMap<String, Object>(stories));
											} else if (previousStateItem.get("_id") != null) {
												stories.put("id", String.valueOf(previousStateItem.get("_id")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("_id")),
														new HashMap<String, Object>(stories));
											} else if (previousStateItem.get("duplicateOfId") != null) {
												stories.put("duplicateOfId", String.valueOf(previousStateItem.get("duplicateOfId")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("duplicateOfId")),
														new HashMap<String, Object>(stories));
											}
											storiesDetailsPreviousState.add(stories);
										}

										// Inverts the match result above. An item found in the
										// current state ends as null, and an unmatched one becomes
										// non-null and is handled as removed. Because the value
										// carries over, a second container of an unmatched item
										// flips it back to null.
										if (removedItemFromPreviousSTate != null) {
											removedItemFromPreviousSTate = null;
										} else {
											removedItemFromPreviousSTate = previousStateItem;
										}

										String type = (String) previousStateItem.get("type");
										if (type.equals(Item.FEATURE) && removedItemFromPreviousSTate != null) {
											if (status != null && TeamsContainer != null) {
												if (TeamsContainer.size() > 0) {
													// Planned is always true here, since the container
													// list is already known to be non-empty.
													HashMap<String, Object> obj = new HashMap<String, Object>();
													if (TeamsContainer != null) {
														if (TeamsContainer.size() > 0) {
															obj.put("Planned", true);
														} else {
															obj.put("Planned", false);
														}
													}
													if (previousStateItemTeamAndSprintMapByItemId
															.get((String.valueOf(previousStateItem.get("_id")))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
																.get(String.valueOf(previousStateItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															obj.put("previousStateItemTeamData",
																	itemTeamAndSprintMap.get("teams"));
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															obj.put("previousStateItemSprintData",
																	itemTeamAndSprintMap.get("sprints"));
														}
													}
													obj.put("Details", previousStateItem.get("title"));
													if (PropertyValidator.isValid(status)) {
														if (PropertyValidator.isValid(status.getTitle())) {
															obj.put("Status", status.getTitle());
														} else {
															obj.put("Status", "N/A");
														}
														obj.put("Category", status.getCategory());
													}
													obj.put("id", String.valueOf(previousStateItem.get("_id")));
													obj.put("key", itemKey.get("key"));
													obj.put("keyType", itemKey.get("keyType"));
													obj.put("keyLink", itemKey.get("keyLink"));
													// Counters start as Integer 0 and become Doubles
													// once a story's points are added below.
													obj.put("Estimate", 0);
													obj.put("ToDoStoryCount", new ArrayList<Object>());
													obj.put("InProgressStoryCount", new ArrayList<Object>());
													obj.put("DoneStoryCount", new ArrayList<Object>());
													obj.put("MiscStoryCount", new ArrayList<Object>());
													obj.put("toDoStoryPoint", 0);
													obj.put("inProgressStoryPoint", 0);
													obj.put("doneStoryPoint", 0);
													obj.put("miscStoryPoint", 0);
													obj.put("unPlannedToDoStoryCount", new ArrayList<Object>());
													obj.put("unPlannedInProgressStoryCount", new ArrayList<Object>());
													obj.put("unPlannedDoneStoryCount", new ArrayList<Object>());
													obj.put("unPlannedMiscStoryCount", new ArrayList<Object>());
													removedPreviousStateFeatureMapById
															.put(String.valueOf(previousStateItem.get("_id")), obj);
												}
											}
										} else if (removedItemFromPreviousSTate != null && callFromAnalyticsFlag
												&& TeamsContainer != null && TeamsContainer.size() > 0) {
											// Removed non-feature items are counted under their
											// parent's entry in
											// removedPreviousStateFeatureMapById. Items without a
											// parent reference are not counted.
											DBRef parent = (DBRef) previousStateItem.get("parent");
											if (PropertyValidator.isValid(parent) && PropertyValidator.isValid(parent.getId())) {
												if (removedPreviousStateFeatureMapById
														.get(String.valueOf(parent.getId())) == null) {
													if (removedItemFromPreviousSTate != null) {
														HashMap<String, Object> addNewFeature = new HashMap<String, Object>();
														addNewFeature.put("Estimate", 0);
														addNewFeature.put("ToDoStoryCount", new ArrayList<Object>());
														addNewFeature.put("InProgressStoryCount", new ArrayList<Object>());
														addNewFeature.put("DoneStoryCount", new ArrayList<Object>());
														addNewFeature.put("MiscStoryCount", new ArrayList<Object>());
														addNewFeature.put("toDoStoryPoint", 0);
														addNewFeature.put("inProgressStoryPoint", 0);
														addNewFeature.put("doneStoryPoint", 0);
														addNewFeature.put("miscStoryPoint", 0);
														addNewFeature.put("unPlannedToDoStoryCount", new ArrayList<Object>());
														addNewFeature.put("unPlannedInProgressStoryCount",
																new ArrayList<Object>());
														addNewFeature.put("unPlannedDoneStoryCount", new ArrayList<Object>());
														addNewFeature.put("unPlannedMiscStoryCount", new ArrayList<Object>());
														// The placeholder's id is this child's _id, while
														// its map key is the parent's id. Later removed
														// children of the same parent reuse this entry.
														addNewFeature.put("id", String.valueOf(previousStateItem.get("_id")));
														removedPreviousStateFeatureMapById
																.put(String.valueOf(parent.getId()), addNewFeature);
													}
												}
												HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) removedPreviousStateFeatureMapById
														.get(String.valueOf(parent.getId()));
												if (status != null) {
													if (status.getCategory().equalsIgnoreCase("ToDo")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("ToDoStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														// Points are summed as text-parsed doubles. A
														// placeholder holding 0 plus storyPoints 5 gives "0"
														// -> 0.0 + 5.0 = 5.0, stored back as a Double. A
														// non-numeric storyPoints throws
														// NumberFormatException and ends the loop through
														// the outer catch.
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("toDoStoryPoint",
																	(Double.valueOf(String.valueOf(
																			getfeatureStoriesData.get("toDoStoryPoint")))
																			+ Double.valueOf(String.valueOf(previousStateItem
																					.get("storyPoints")))));
															getfeatureStoriesData.put("Estimate",
																	(Double.valueOf(String
																			.valueOf(getfeatureStoriesData.get("Estimate")))
																			+ Double.valueOf(String.valueOf(
																					previousStateItem.get("storyPoints")))));
														}
													} else if (status.getCategory().equalsIgnoreCase("InProgress")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("InProgressStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("inProgressStoryPoint",
																	(Double.valueOf(String.valueOf(getfeatureStoriesData
																			.get("inProgressStoryPoint")))
																			+ Double.valueOf(String.valueOf(previousStateItem
																					.get("storyPoints")))));
															getfeatureStoriesData.put("Estimate",
																	(Double.valueOf(String
																			.valueOf(getfeatureStoriesData.get("Estimate")))
																			+ Double.valueOf((String.valueOf(
																					previousStateItem.get("storyPoints"))))));
														}
													} else if (status.getCategory().equalsIgnoreCase("Done")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("DoneStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("doneStoryPoint", (Double
																	.valueOf(String
																			.valueOf(getfeatureStoriesData.get("doneStoryPoint")))
																	+ Double.valueOf(String
																			.valueOf((previousStateItem.get("storyPoints"))))));
															getfeatureStoriesData.put("Estimate", (Double.valueOf(String
																	.valueOf(getfeatureStoriesData.get("Estimate")))
																	+ Double.valueOf(
																			String.valueOf((previousStateItem.get("storyPoints"))))));
														}
													}
												}
											}
										}
									}
								}
							}
						} else {
							// Same backlog key rule as for features with containers: originItemId
							// when present, else _id.
							String featureIdKey = previousStateItem.get("originItemId") != null
									? String.valueOf(previousStateItem.get("originItemId"))
									: String.valueOf(previousStateItem.get("_id"));
							if (previousStateItem.get("type").equals(Item.FEATURE)
									&& (!featuresPresentInBacklogMapById.containsKey(featureIdKey))) {
								HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(previousStateItem,
										previousStateItemTeamAndSprintMapByItemId, status);
								featuresPresentInBacklog.add(getItemDetailsInMap);
							}
						}
					} else {
						String featureIdKey = previousStateItem.get("originItemId") != null
								? String.valueOf(previousStateItem.get("originItemId"))
								: String.valueOf(previousStateItem.get("_id"));
						if (previousStateItem.get("type").equals(Item.FEATURE)
								&& (!featuresPresentInBacklogMapById.containsKey(featureIdKey))) {
							HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(previousStateItem,
									previousStateItemTeamAndSprintMapByItemId, status);
							featuresPresentInBacklog.add(getItemDetailsInMap);
						}
					}
				}

			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown. Entries written to the shared maps before
			// the failure stay in place.
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

}
