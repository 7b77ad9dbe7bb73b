package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> spillOverAndBaseLineCalculations(HashMap<String, Object> dataFlags, List<DBObject> boardCapacity,
			SessionBoard activeSessionBoard, HashMap<String, Container> containerMapById, HashMap<String, Team> teamDetails,
			HashMap<String, DBObject> itemsById) {
		List<ObjectId> lastBaseLinerAuditLogIds = new ArrayList<ObjectId>();
		List<String> lastBaseLinerAuditLogIdsStr = new ArrayList<String>();
		Map<String, String> auditLogIdForSpillData = new HashMap<String, String>();
		Map<String, DBObject> capacityMap = new HashMap<String, DBObject>();
		// Only records with a baseline audit log id feed the id lists and capacityMap. The string
		// and ObjectId lists are kept in the same order.
		for (DBObject capacity : boardCapacity) {
			String lastBaseLineAuditLogId = null;
			if (capacity.get("lastBaseLineAuditLogId") != null) {
				lastBaseLineAuditLogId = String.valueOf(capacity.get("lastBaseLineAuditLogId"));
				lastBaseLinerAuditLogIdsStr.add(lastBaseLineAuditLogId);
				// new ObjectId throws IllegalArgumentException for a string that is not a valid
				// hexadecimal id, aborting the whole calculation.
				lastBaseLinerAuditLogIds.add(new ObjectId(lastBaseLineAuditLogId));
				capacityMap.put(lastBaseLineAuditLogId, capacity);
			}
			// Spill-over entries are keyed by the same record's baseline audit log id, with
			// prefixed keys for its sprint and team.
			if (capacity.get("lastSpillOverAuditLogId") != null) {
				auditLogIdForSpillData.put(lastBaseLineAuditLogId, "sprint_" + String.valueOf(capacity.get("sprintId")));
				auditLogIdForSpillData.put("tsvSprintId_" + lastBaseLineAuditLogId, String.valueOf(capacity.get("sprintId")));
				auditLogIdForSpillData.put("tsvTeamId_" + lastBaseLineAuditLogId, String.valueOf(capacity.get("teamId")));
			}
		}
		List<DBObject> auditLogsWithSpillOver = getAuditLogData(lastBaseLinerAuditLogIds, lastBaseLinerAuditLogIdsStr);
		// The baseline leaves out ITEM_ADD events. The spill-over variant below keeps every event
		// type.
		List<DBObject> baseLineAuditData = filterAuditLogDataExceptEventType(auditLogsWithSpillOver, "ITEM_ADD");
		HashMap<String, Object> response = new HashMap<>();
		// Either flag produces both baseline outputs, since committed load is derived from the
		// same data.
		if (dataFlags.get("baseLineData") != null || dataFlags.get("commitedLoad") != null) {
			response.put("baseLineData", filterBaseLineData(baseLineAuditData, activeSessionBoard, containerMapById, teamDetails, capacityMap));
			response.put("baseLineDataSpillOver", filterBaseLineData(auditLogsWithSpillOver, activeSessionBoard, containerMapById, teamDetails, capacityMap));
		}
		if (dataFlags.get("spillOver") != null) {
			response.put("spillOverResponce", filterSpillOverFromBaseLineData(auditLogsWithSpillOver, containerMapById, teamDetails, itemsById, auditLogIdForSpillData));
		}
		return response;
	}

	/**
	 * Empty or invalid logs give a new empty list. An invalid event type returns the input list
	 * itself. Otherwise a new list keeps input order.
	 */
	private List<DBObject> filterAuditLogDataExceptEventType(List<DBObject> auditLogs, String eventType) {
		if (!PropertyValidator.isValid(auditLogs)) {
			return new ArrayList<>();
		}
		if (!PropertyValidator.isValid(eventType)) {
			return auditLogs;
		}
		List<DBObject> filteredAuditLogs = new ArrayList<>();
		for (DBObject auditLog : auditLogs) {
			if (!eventType.equals(auditLog.get("eventType"))) {
				filteredAuditLogs.add(auditLog);
			}
		}
		return filteredAuditLogs;
	}

	private HashMap<String, Object> countFeatureDeliveryInCurrentSprint(SessionBoard activeSessionBoard, HashMap<String, Object> teamDetailsById, Container currentSprint) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		int featuresDoneForWholeSprints = 0;
		HashMap<String, Object> teamLevelFeatureDeliveryCount = new HashMap<String, Object>();
		try {
			HashMap<String, Object> sortedConatinersIndexMap = new HashMap<String, Object>();
			HashMap<String, Object> storiesNotCompletedYet = new HashMap<String, Object>();
			List<String> featuresDeliveryInLastSprint = new ArrayList<String>();
			List<String> programFeaturesDeliveryInLastSprint = new ArrayList<String>();
			List<String> storyOpenFromPreviouSprint = new ArrayList<String>();
			List<String> programLevelFeatureDelivery = new ArrayList<String>();
			HashMap<String, Object> tempProgramLevelFeatureDelivery = new HashMap<String, Object>();
			int tempOpenStoryPreviousSprint = 0;
			List<Container> activeSessionContainers = activeSessionBoard.getContainers();
			// Collections.sort reorders the list passed to it in place. Here that is whatever
			// getContainers() returns.
			Collections.sort(activeSessionContainers, new Comparator<Container>() {
				@Override
				public int compare(Container sprint1, Container sprint2) {
					return sprint1.getSequence().compareTo(sprint2.getSequence());
				}
			});
			// This reads getContainers() again and relies on it returning the same list sorted
			// above. Only then do the indices follow sequence order, e.g. sequences 3,1,2 give the
			// container with sequence 1 index 0.
			for (int i = 0; i < activeSessionBoard.getContainers().size(); i++) {
				sortedConatinersIndexMap.put((activeSessionBoard.getContainers().get(i).getId()), i);
			}
			Set<String> programeFeatureList = new HashSet<>();
			teamLevelFeatureDeliveryCount.put("allTeam", programeFeatureList);
			for (Team selectedTeam : activeSessionBoard.getTeams()) {
				List<String> tempFeatureList = new ArrayList<String>();
				HashMap<String, Object> teamData = (HashMap<String, Object>) teamDetailsById.get(selectedTeam.getId());
				if (teamData != null) {
					HashMap<String, Object> selectedTeamFeature = (HashMap<String, Object>) (teamData.get("featureDetails"));
					ArrayList<HashMap<String, Object>> selectedTeamStories = (ArrayList<HashMap<String, Object>>) teamData.get("storyDetails");
					if (PropertyValidator.isValid(selectedTeamFeature)) {
						for (String key : selectedTeamFeature.keySet()) {
							HashMap<String, Object> feature = new HashMap<String, Object>();
							feature = (HashMap<String, Object>) selectedTeamFeature.get(key);
							String featureCategory = (String) feature.get("Category");
							HashMap<String, Object> itemTeamData = (HashMap<String, Object>) feature.get("itemTeamData");
							itemTeamData = (HashMap<String, Object>) itemTeamData.get(selectedTeam.getId());
							HashMap<String, Object> itemTeamDataBySprint = (HashMap<String, Object>) itemTeamData.get("featureSprintOfTheTeam");
							if (PropertyValidator.isValid(itemTeamDataBySprint) && PropertyValidator.isValid(currentSprint) && PropertyValidator.isValid(currentSprint.getId())) {
								// max is the latest board position among the sprints this team
								// plans the feature in, and -1 means none. With the current sprint
								// at index 4 and feature sprints at 2 and 3, max is 3. That counts
								// as "last sprint" only while the feature is OPEN or INPROGRESS.
								int max = -1;
								for (String sprintKey : itemTeamDataBySprint.keySet()) {
									// The cast unboxes the index, so a sprint id that is not a
									// container on the board throws NullPointerException. The
									// catch below then skips every remaining team and key, and
									// only the two counters are returned.
									int containerIndex = (int) sortedConatinersIndexMap.get(sprintKey);
									if (containerIndex > max) {
										max = containerIndex;
									}
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId())) {
									tempFeatureList.add(key);
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId()) - 1
										&& (EnumStatusCategory.OPEN.getCode().equals(featureCategory) || EnumStatusCategory.INPROGRESS.getCode().equals(featureCategory))) {
									featuresDeliveryInLastSprint.add(key);
								}
							}
							HashMap<String, Object> itemSprintData = (HashMap<String, Object>) feature.get("itemSprintData");
							// The tempProgramLevelFeatureDelivery check counts each feature key
							// once at program level, from its sprints across all teams, even when
							// several teams carry it.
							if (tempProgramLevelFeatureDelivery.get(key) == null && PropertyValidator.isValid(itemSprintData) && PropertyValidator.isValid(currentSprint)
									&& PropertyValidator.isValid(currentSprint.getId())) {
								int max = -1;
								for (String sprintId : itemSprintData.keySet()) {
									int containerIndex = (int) sortedConatinersIndexMap.get(sprintId);
									if (containerIndex > max) {
										max = containerIndex;
									}
								}
								tempProgramLevelFeatureDelivery.put(key, key);
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId())) {
									programLevelFeatureDelivery.add(key);
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId()) - 1
										&& (EnumStatusCategory.OPEN.getCode().equals(featureCategory) || EnumStatusCategory.INPROGRESS.getCode().equals(featureCategory))) {
									programFeaturesDeliveryInLastSprint.add(key);
								}
							}
						}
					}
					teamLevelFeatureDeliveryCount.put(selectedTeam.getId(), tempFeatureList);
					if (PropertyValidator.isValid(selectedTeamStories) && PropertyValidator.isValid(currentSprint) && PropertyValidator.isValid(currentSprint.getId())) {
						for (HashMap<String, Object> story : selectedTeamStories) {
							HashMap<String, Object> storySprintData = (HashMap<String, Object>) story.get("itemSprintData");
							for (String key : storySprintData.keySet()) {
								// A story is counted once per earlier sprint it sits in, so an
								// open story in two past sprints adds two list entries and 2 to
								// the team's count.
								if ((int) sortedConatinersIndexMap.get(key) < (int) sortedConatinersIndexMap.get(currentSprint.getId()) && (EnumStatusCategory.OPEN.getCode().equals(story.get("Category"))
										|| EnumStatusCategory.INPROGRESS.getCode().equals(story.get("Category")))) {
									storyOpenFromPreviouSprint.add((String) story.get("id"));
									tempOpenStoryPreviousSprint++;
								}
							}
						}
						// This is set only for teams with valid stories. The counter is reset so
						// the next team starts from 0.
						storiesNotCompletedYet.put(selectedTeam.getId(), tempOpenStoryPreviousSprint);
						tempOpenStoryPreviousSprint = 0;
					}
				}
			}
			response.put("featuresDoneForWholeSprints", featuresDoneForWholeSprints);
			response.put("teamLevelFeatureDeliveryCount", teamLevelFeatureDeliveryCount);
			response.put("storiesOpenFromPreviousSprints", storyOpenFromPreviouSprint);
			response.put("openFeaturesDeliveryInLastSprint", featuresDeliveryInLastSprint);
			response.put("storiesMissedPreviousDeliverySprint", storiesNotCompletedYet);
			response.put("programFeaturesDeliveryInLastSprint", programFeaturesDeliveryInLastSprint);
			response.put("programLevelFeatureDelivery", programLevelFeatureDelivery);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		// These two keys are written again so they are present even when an exception cut the try
		// block short.
		response.put("featuresDoneForWholeSprints", featuresDoneForWholeSprints);
		response.put("teamLevelFeatureDeliveryCount", teamLevelFeatureDeliveryCount);
		return response;
	}

	@SuppressWarnings("unchecked")
	private void featureDoneByStoriesForTeamCalculationForSories(HashMap<String, Object> dataMapForFeatureDoneByStoriesCalculations) {
		try {
			ArrayList<DBObject> storyDetails = (ArrayList<DBObject>) dataMapForFeatureDoneByStoriesCalculations.get("storyDetails");
			HashMap<String, String> teamContainersMap = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("teamContainersMap");
			HashMap<String, Object> teamDoneByFeatures = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("teamDoneByFeatures");
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) dataMapForFeatureDoneByStoriesCalculations.get("statusMapById");
			HashMap<String, Object> itemTeamAndSprintMapByItemId = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("itemTeamAndSprintMapByItemId");
			HashMap<String, Object> sprintDetailsMapByIds = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("sprintDetailsMapByIds");
			HashMap<String, String> sprintContainersMap = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("sprintContainersMap");
			HashMap<String, String> dataFlags = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("dataFlags");
			for (DBObject story : storyDetails) {
				DBRef statusRef = (DBRef) story.get("status");
				Status status = null;
				if (PropertyValidator.isValid(statusRef)) {
					String statusId = String.valueOf(statusRef.getId());
					status = statusMapById.get(statusId);
				}
				// When the reference is missing or its id is unknown, a "Misc" status is used, so
				// status is non-null from here on.
				if (!PropertyValidator.isValid(status)) {
					Status newStatus = new Status();
					newStatus.setTitle("Misc");
					newStatus.setCategory("Misc");
					newStatus.setColor("#7c50b1");
					status = newStatus;
				}
				HashMap<String, Object> stories = new HashMap<String, Object>();
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(story.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(story.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				stories.put("Details", story.get("title"));
				if (status != null) {
					if (PropertyValidator.isValid(status.getTitle())) {
						stories.put("Status", status.getTitle());
					} else {
						stories.put("Status", "N/A");
					}
					stories.put("Category", status.getCategory());
				}
				stories.put("Estimate", story.get("storyPoints"));
				stories.put("id", String.valueOf(story.get("_id")));
				if (story.get("createdOn") != null) {
					stories.put("createdOn", story.get("createdOn"));
				}
				String featureKey = null;
				String featureKeyLink = null;
				// The key source is picked in this order: jiraId, tfsId, kendisKey, then a bare
				// jiraKey. A jiraKey without jiraId is labelled kendisKey and takes the external
				// reference link.
				if (story.get("jiraId") != null) {
					featureKey = (String) story.get("jiraKey");
					stories.put("keyType", "jiraKey");
				} else if (story.get("tfsId") != null) {
					featureKey = (String) story.get("tfsId");
					featureKeyLink = (String) story.get("tfsURL");
					stories.put("keyType", "tfsId");
				} else if (story.get("kendisKey") != null) {
					featureKey = (String) story.get("kendisKey");
					featureKeyLink = (String) story.get("externalReferenceURL");
					stories.put("keyType", "kendisKey");
				} else if (story.get("jiraKey") != null) {
					featureKey = (String) story.get("jiraKey");
					featureKeyLink = (String) story.get("externalReferenceURL");
					stories.put("keyType", "kendisKey");
				}
				stories.put("key", featureKey);
				stories.put("keyLink", featureKeyLink);
				if (PropertyValidator.isValid(story.get("backlogSequence"))) {
					stories.put("backlogSequence", story.get("backlogSequence"));
				}
				if (PropertyValidator.isValid(story.get("sequence"))) {
					stories.put("sequence", story.get("sequence"));
				}
				stories.put("tfsId", story.get("tfsId"));
				stories.put("tfsURL", story.get("tfsURL"));
				stories.put("tfsApiURL", story.get("tfsApiURL"));
				stories.put("tfsProjectId", story.get("tfsProjectId"));
				stories.put("tfsProject", story.get("tfsProject"));
				stories.put("tfsItemType", story.get("tfsItemType"));
				stories.put("tfsItemTypeIcon", story.get("tfsItemTypeIcon"));
				stories.put("tfsFilter", story.get("tfsFilter"));
				stories.put("tfsAreaPath", story.get("tfsAreaPath"));
				stories.put("tfsIterationPath", story.get("tfsIterationPath"));
				stories.put("jiraKey", story.get("jiraKey"));
				stories.put("jiraId", story.get("jiraId"));
				stories.put("jiraFilter", story.get("jiraFilter"));
				stories.put("jiraProjectKey", story.get("jiraProjectKey"));
				stories.put("jiraIssueTypeId", story.get("jiraIssueTypeId"));
				List<DBRef> teamContainersRef = (List<DBRef>) story.get("teamContainers");
				DBRef parentId = (DBRef) story.get("parent");
				// Only the first team container is used. A null or empty teamContainers list
				// throws here, and the outer catch then drops every remaining story.
				if (dataFlags.get("teamFeatureDoneByStories") != null && PropertyValidator.isValid(teamContainersRef.get(0).getId())) {
					String getTeam = teamContainersMap.get(String.valueOf(teamContainersRef.get(0).getId()));
					if (dataFlags.get("teamFeatureDoneByStories") != null) {
						// String.valueOf turns a missing team into the text "null", which is then
						// used as the lookup key.
						HashMap<String, Object> putTeamDoneFeature = (HashMap<String, Object>) teamDoneByFeatures.get(String.valueOf(getTeam));
						HashMap<String, Object> putStoryStauts = null;
						if (putTeamDoneFeature != null && parentId != null && PropertyValidator.isValid(parentId.getId())) {
							putStoryStauts = (HashMap<String, Object>) putTeamDoneFeature.get(String.valueOf(parentId.getId()));
						}
						if (putStoryStauts != null) {
							// Counters start lazily as Integer 0. The point totals become Double
							// after the first addition, e.g. 0 plus 3 stored as 3.0, while the
							// story counts stay Integer for the int casts.
							if (putStoryStauts.get("totalStories") == null) {
								putStoryStauts.put("totalStories", 0);
								putStoryStauts.put("doneStories", 0);
								putStoryStauts.put("totalStoryPoints", 0);
								putStoryStauts.put("doneStoryPoints", 0);
							}
							putStoryStauts.put("totalStories", (int) putStoryStauts.get("totalStories") + 1);
							if (story.get("storyPoints") == null) {
								// A story without points still counts as a story and adds 0.0 to
								// the total.
								putStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf((putStoryStauts.get("totalStoryPoints")))) + 0d);
							} else {
								putStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf(putStoryStauts.get("totalStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
							}
							// Done is matched on the status category, ignoring case.
							if (status != null && status.getCategory().equalsIgnoreCase("Done")) {
								putStoryStauts.put("doneStories", (int) putStoryStauts.get("doneStories") + 1);
								if (story.get("storyPoints") == null) {
									putStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf((putStoryStauts.get("doneStoryPoints")))) + 0d);
								} else {
									putStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf(putStoryStauts.get("doneStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
								}
							}
							// The featureStories list must already exist in the entry. The same
							// stories map is added to both the team entry and the sprint entry.
							ArrayList<Object> teamFeatureStories = (ArrayList<Object>) putStoryStauts.get("featureStories");
							teamFeatureStories.add(stories);
						}
					}
				}
				// Sprint aggregation runs whatever the data flags say, unlike the team aggregation
				// above.
				if (PropertyValidator.isValid(teamContainersRef.get(0).getId()) && PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
					String getContainer = sprintContainersMap.get(String.valueOf(teamContainersRef.get(0).getId()));
					HashMap<String, Object> putSprintFeature = ((HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(getContainer)));
					if (putSprintFeature != null) {
						HashMap<String, Object> getFeatureDetails = (HashMap<String, Object>) putSprintFeature.get("featureDetails");
						// A sprint entry without featureDetails throws here and ends the loop
						// through the outer catch.
						HashMap<String, Object> putSprintStoryStauts = (HashMap<String, Object>) getFeatureDetails.get(String.valueOf(parentId.getId()));
						if (putSprintStoryStauts != null) {
							if (putSprintStoryStauts.get("totalStories") == null) {
								putSprintStoryStauts.put("totalStories", 0);
								putSprintStoryStauts.put("doneStories", 0);
								putSprintStoryStauts.put("totalStoryPoints", 0);
								putSprintStoryStauts.put("doneStoryPoints", 0);
							}
							putSprintStoryStauts.put("totalStories", (int) putSprintStoryStauts.get("totalStories") + 1);
							if (story.get("storyPoints") == null) {
								putSprintStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf((putSprintStoryStauts.get("totalStoryPoints")))) + 0d);
							} else {
								putSprintStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf(putSprintStoryStauts.get("totalStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
							}
							if (status != null && status.getCategory().equalsIgnoreCase("Done")) {
								putSprintStoryStauts.put("doneStories", (int) putSprintStoryStauts.get("doneStories") + 1);
								if (story.get("storyPoints") == null) {
									putSprintStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf((putSprintStoryStauts.get("doneStoryPoints")))) + 0d);
								} else {
									putSprintStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf(putSprintStoryStauts.get("doneStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
								}
							}
							ArrayList<Object> sprintFeatureStories = (ArrayList<Object>) putSprintStoryStauts.get("featureStories");
							sprintFeatureStories.add(stories);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

}
