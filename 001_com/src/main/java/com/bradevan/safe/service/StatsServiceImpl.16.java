package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	/**
	 * Builds the delivery variation record for a single item by comparing its current and
	 * previous sprint and team placement, and returns the updated feature and story counts.
	 */
	private HashMap<String, Object> deliveryVariations(HashMap<String, Object> variationFunctionDataMap) {

		ArrayList<TeamContainer> currentTeamContainers = (ArrayList<TeamContainer>) variationFunctionDataMap
				.get("currentTeamContainers");
		ArrayList<TeamContainer> previousTeamContainers = (ArrayList<TeamContainer>) variationFunctionDataMap
				.get("previousTeamContainers");
		ArrayList<Object> featureChangeSprint = (ArrayList<Object>) variationFunctionDataMap.get("featureChangeSprint");
		ArrayList<Object> storyChangeSprint = (ArrayList<Object>) variationFunctionDataMap.get("storyChangeSprint");
		HashMap<String, Object> itemTeamAndSprintMapByItemId = (HashMap<String, Object>) variationFunctionDataMap
				.get("itemTeamAndSprintMapByItemId");
		HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = (HashMap<String, Object>) variationFunctionDataMap
				.get("previousStateItemTeamAndSprintMapByItemId");
		HashMap<String, String> itemKey = (HashMap<String, String>) variationFunctionDataMap.get("itemKey");
		DBObject rawItem = (DBObject) variationFunctionDataMap.get("rawItem");
		DBObject previousItem = (DBObject) variationFunctionDataMap.get("previousItem");
		Status status = (Status) variationFunctionDataMap.get("status");
		// These are unboxed copies, so a missing key throws a NullPointerException. Increments
		// reach the caller only through the returned map.
		int featuresChanged = (int) variationFunctionDataMap.get("featuresChanged");
		int storiesChanged = (int) variationFunctionDataMap.get("storiesChanged");
		HashMap<String, Object> currentStateItemsMapById = (HashMap<String, Object>) variationFunctionDataMap
				.get("currentStateItemsMapById");

		Container previousDeliveryContainer = null;
		Container curentDeliveryContainer = null;
		// Only a container with a sequence above zero can win, and on equal sequences the first
		// one met is kept. If every container has a sequence of zero or less, the delivery
		// container stays null.
		double sequence = 0;

		// the delivery container is the one with the highest sequence
		for (TeamContainer tC : previousTeamContainers) {
			Container currentContainer = tC.getContainer();
			if (currentContainer.getSequence() > sequence) {
				previousDeliveryContainer = currentContainer;
				sequence = currentContainer.getSequence();
			}
		}
		// The reset is needed so the current scan starts again from zero. Without it, a current
		// container would have to beat the previous maximum to be picked.
		sequence = 0;

		for (TeamContainer tC : currentTeamContainers) {
			Container currentContainer = tC.getContainer();
			if (currentContainer.getSequence() > sequence) {
				curentDeliveryContainer = currentContainer;
				sequence = currentContainer.getSequence();
			}
		}
		HashMap<String, Object> itemVariationData = new HashMap<>();
		itemVariationData.put("Details", rawItem.get("title"));
		// A missing status is reported as "NA" for both title and category, so these keys are
		// always present.
		if (status != null) {
			itemVariationData.put("Status", status.getTitle());
			itemVariationData.put("Category", status.getCategory());
		} else {
			itemVariationData.put("Status", "NA");
			itemVariationData.put("Category", "NA");
		}
		itemVariationData.put("key", itemKey.get("key"));
		itemVariationData.put("keyType", itemKey.get("keyType"));
		itemVariationData.put("keyLink", itemKey.get("keyLink"));
		// The id is stored as a string to match the String.valueOf keys used for the team and
		// sprint lookups.
		itemVariationData.put("id", String.valueOf(rawItem.get("_id")));
		itemVariationData.put("tfsId", rawItem.get("tfsId"));
		itemVariationData.put("tfsURL", rawItem.get("tfsURL"));
		itemVariationData.put("tfsApiURL", rawItem.get("tfsApiURL"));
		itemVariationData.put("tfsProjectId", rawItem.get("tfsProjectId"));
		itemVariationData.put("tfsProject", rawItem.get("tfsProject"));
		itemVariationData.put("tfsItemType", rawItem.get("tfsItemType"));
		itemVariationData.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
		itemVariationData.put("tfsFilter", rawItem.get("tfsFilter"));
		itemVariationData.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
		itemVariationData.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
		itemVariationData.put("jiraKey", rawItem.get("jiraKey"));
		itemVariationData.put("jiraId", rawItem.get("jiraId"));
		itemVariationData.put("jiraFilter", rawItem.get("jiraFilter"));
		itemVariationData.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
		itemVariationData.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
		// The parent fields depend on the previous item's type, not the current one. They are
		// filled only when the parent reference and its id are valid and the parent is present in
		// the current-state map. previousItem and its "type" must be non-null.
		if (previousItem.get("type").equals(Item.USER_STORY)) {
			DBRef parentId = (DBRef) rawItem.get("parent");
			if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())
					&& currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {
				DBObject parentItem = (DBObject) currentStateItemsMapById.get(String.valueOf(parentId.getId()));
				HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
				itemVariationData.put("parentkey", itemkey.get("key"));
				itemVariationData.put("parentkeyType", itemkey.get("keyType"));
				itemVariationData.put("parentkeyLink", itemkey.get("keyLink"));
				itemVariationData.put("parentDetails", parentItem.get("title"));
				itemVariationData.put("parentTfsId", parentItem.get("tfsId"));
				itemVariationData.put("parentTfsURL", parentItem.get("tfsURL"));
				itemVariationData.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
				itemVariationData.put("parentTfsProjectId", parentItem.get("tfsProjectId"));
				itemVariationData.put("parentTfsProject", parentItem.get("tfsProject"));
				itemVariationData.put("parentTfsItemType", parentItem.get("tfsItemType"));
				itemVariationData.put("parentTfsItemTypeIcon", parentItem.get("tfsItemTypeIcon"));
				itemVariationData.put("parentTfsFilter", parentItem.get("tfsFilter"));
				itemVariationData.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
				itemVariationData.put("parentTfsIterationPath", parentItem.get("tfsIterationPath"));
				itemVariationData.put("parentJiraKey", parentItem.get("jiraKey"));
				itemVariationData.put("parentJiraId", parentItem.get("jiraId"));
				itemVariationData.put("parentJiraFilter", parentItem.get("jiraFilter"));
				itemVariationData.put("parentJiraProjectKey", parentItem.get("jiraProjectKey"));
				itemVariationData.put("parentJiraIssueTypeId", parentItem.get("jiraIssueTypeId"));
			}
		}

		if (PropertyValidator.isValid(rawItem.get("backlogSequence")))
			itemVariationData.put("backlogSequence", rawItem.get("backlogSequence"));

		if (PropertyValidator.isValid(rawItem.get("sequence")))
			itemVariationData.put("sequence", rawItem.get("sequence"));

		// A sprint is identified by its origin item id when it has one, and by its own id
		// otherwise. Two containers copied from the same origin therefore count as the same
		// sprint. The ids are compared ignoring case.
		if (curentDeliveryContainer != null && previousDeliveryContainer != null) {
			String currentSprintId = null;
			if (curentDeliveryContainer.getOriginItemId() == null) {
				currentSprintId = curentDeliveryContainer.getId();
			} else {
				currentSprintId = curentDeliveryContainer.getOriginItemId();
			}
			String previousSprintId = null;
			if (previousDeliveryContainer.getOriginItemId() == null) {
				previousSprintId = previousDeliveryContainer.getId();
			} else {
				previousSprintId = previousDeliveryContainer.getOriginItemId();
			}
			// Only FEATURE and USER_STORY items are counted. Items of other types, or items whose
			// sprint is unchanged, add no entry and leave the counts as they were.
			if (rawItem.get("type").equals(Item.FEATURE) && !currentSprintId.equalsIgnoreCase(previousSprintId)) {
				featuresChanged++;
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					// For features, the previous teams and sprints are kept only when they are
					// non-empty and differ from the current values put in the map just above.
					if (PropertyValidator.isValid(itemTeamAndSprintMap.get("teams")) && !itemTeamAndSprintMap
							.get("teams").equals(itemVariationData.get("itemTeamData"))) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (PropertyValidator.isValid(itemTeamAndSprintMap.get("sprints")) && !itemTeamAndSprintMap
							.get("sprints").equals(itemVariationData.get("itemSprintData"))) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				// The entry is appended to the caller's list in place. It is added only when a
				// change was detected; otherwise it is discarded.
				featureChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.USER_STORY)
					&& !currentSprintId.equalsIgnoreCase(previousSprintId)) {
				storiesChanged++;
				// Only stories carry an "Estimate", taken from storyPoints.
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null && !itemTeamAndSprintMap.get("teams")
							.equals(itemVariationData.get("itemTeamData"))) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			}
		} else if (curentDeliveryContainer == null && previousDeliveryContainer != null) {
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				storiesChanged++;
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				itemVariationData.put("currentTeamBacklog", "Backlog");
				itemVariationData.put("currentSprintBacklog", "Backlog");
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				featuresChanged++;
				itemVariationData.put("currentTeamBacklog", "Backlog");
				itemVariationData.put("currentSprintBacklog", "Backlog");
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				featureChangeSprint.add(itemVariationData);
			}
		} else if (curentDeliveryContainer != null && previousDeliveryContainer == null) {
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				storiesChanged++;
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				itemVariationData.put("previousTeamBacklog", "Backlog");
				itemVariationData.put("previousSprintBacklog", "Backlog");
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				featuresChanged++;
				itemVariationData.put("previousTeamBacklog", "Backlog");
				itemVariationData.put("previousSprintBacklog", "Backlog");
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				featureChangeSprint.add(itemVariationData);
			}
		}
		// Only the two counts are returned. The detail records reach the caller through the
		// feature and story lists it passed in.
		HashMap<String, Object> changeInCountOfFeatureAndStory = new HashMap<>();
		changeInCountOfFeatureAndStory.put("featuresChanged", featuresChanged);
		changeInCountOfFeatureAndStory.put("storiesChanged", storiesChanged);
		return changeInCountOfFeatureAndStory;
	}
}
