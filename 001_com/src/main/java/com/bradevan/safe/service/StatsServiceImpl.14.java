package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	private HashMap<String, Object> putItemDetailsInMap(DBObject rawItem,
			HashMap<String, Object> itemTeamAndSprintMapByItemId, Status status) {
		try {
			HashMap<String, Object> rawItemDetails = new HashMap<String, Object>();
			
			HashMap<String, String> itemkey = getItemJirsOrTFSKey(rawItem);

			// Team and sprint data are attached only when the lookup map has an entry under the
			// item's _id as a string. Each one is attached only when it is non-null.
			if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
				
				HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
						.get(String.valueOf(rawItem.get("_id")));
				
				if (itemTeamAndSprintMap.get("teams") != null) {
					rawItemDetails.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
				}
				
				if (itemTeamAndSprintMap.get("sprints") != null) {
					rawItemDetails.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
				}
			}
			
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				rawItemDetails.put("Estimate", rawItem.get("storyPoints"));

				DBRef parentId = (DBRef) rawItem.get("parent");
				if(PropertyValidator.isValid(parentId)){
					// The parent is stored as the string form of the referenced id, only when the
					// reference is valid.
					rawItemDetails.put("parent", String.valueOf(parentId.getId()));
				}
				
			} else if(PropertyValidator.isValid(rawItem.get("issueType"))){
				DBRef cardTypeRef = (DBRef) rawItem.get("issueType");
				rawItemDetails.put("cardType", String.valueOf(cardTypeRef.getId()));
			} else{
				// Items that are neither user stories nor carry a valid issueType get the string
				// "-100" as cardType.
				rawItemDetails.put("cardType", String.valueOf(-100));	
			}

			rawItemDetails.put("key", itemkey.get("key"));
			rawItemDetails.put("keyType", itemkey.get("keyType"));
			rawItemDetails.put("keyLink", itemkey.get("keyLink"));
			rawItemDetails.put("type", rawItem.get("type"));
			rawItemDetails.put("_id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("Details", rawItem.get("title"));
			rawItemDetails.put("key", itemkey.get("key"));
			rawItemDetails.put("keyType", itemkey.get("keyType"));
			rawItemDetails.put("keyLink", itemkey.get("keyLink"));
			rawItemDetails.put("type", rawItem.get("type"));
			rawItemDetails.put("_id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("Details", rawItem.get("title"));
			rawItemDetails.put("tfsId", rawItem.get("tfsId"));
			rawItemDetails.put("tfsURL", rawItem.get("tfsURL"));
			rawItemDetails.put("tfsApiURL", rawItem.get("tfsApiURL"));
			rawItemDetails.put("tfsProjectId", rawItem.get("tfsProjectId"));
			rawItemDetails.put("tfsProject", rawItem.get("tfsProject"));
			rawItemDetails.put("tfsItemType", rawItem.get("tfsItemType"));
			rawItemDetails.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
			rawItemDetails.put("tfsFilter", rawItem.get("tfsFilter"));
			rawItemDetails.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
			rawItemDetails.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
			rawItemDetails.put("jiraKey", rawItem.get("jiraKey"));
			rawItemDetails.put("jiraId", rawItem.get("jiraId"));
			rawItemDetails.put("jiraFilter", rawItem.get("jiraFilter"));
			rawItemDetails.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
			rawItemDetails.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));

			// Stored as a string only when present, so the key is absent otherwise.
			if (rawItem.get("originItemId") != null) {
				rawItemDetails.put("originItemId", String.valueOf(rawItem.get("originItemId")));
			}

			// With a null status, neither Status nor Category is set. A status with an invalid
			// title shows "N/A".
			if (status != null) {
				if(PropertyValidator.isValid(status.getTitle())){
					rawItemDetails.put("Status", status.getTitle());
				}else{
					rawItemDetails.put("Status", "N/A");
				}
				rawItemDetails.put("Category", status.getCategory());
			}
			// Each sequence field is copied only when valid, so the keys may be missing.
			if(PropertyValidator.isValid(rawItem.get("backlogSequence"))){
				rawItemDetails.put("backlogSequence", rawItem.get("backlogSequence"));
				
			}if(PropertyValidator.isValid(rawItem.get("sequence"))){
				rawItemDetails.put("sequence", rawItem.get("sequence"));
				
			}
			// The caller gets a copy of the details map. Any exception is logged and the caller
			// gets null instead of a partial map.
			return new HashMap<String, Object>(rawItemDetails);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}
	
	// Adds the item to the stories/features lists when it has no counterpart in the previous state
	// and returns the updated counters.
	private HashMap<String, Object> getBoardScopeChangeData(HashMap<String, Object> boardScopChangeDataForFUnction,
			double totalNumberofStoryPoints, double numberOfStoryPointsAddedInTrakingState,
			int numberOfStoriesAddedInTrakingState, int trackingFeaturesCount) {
		try {
			DBObject rawItem = (DBObject) boardScopChangeDataForFUnction.get("rawItem");
			ArrayList<Object> storiesAddedInTracking = (ArrayList<Object>) boardScopChangeDataForFUnction
					.get("storiesAddedInTracking");
			HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) boardScopChangeDataForFUnction
					.get("getItemDetailsInMap");
			ArrayList<Object> featuresAddedInTracking = (ArrayList<Object>) boardScopChangeDataForFUnction
					.get("featuresAddedInTracking");
			HashMap<String, Object> previousStateItemsMapBy_Ids_OR_OriginItemId = (HashMap<String, Object>) boardScopChangeDataForFUnction
					.get("previousStateItemsMapBy_Ids_OR_OriginItemId");

			// Works on a copy so that adding createdDate leaves the shared item-details map
			// unchanged.
			HashMap<String, Object> itemInTracking = new HashMap<String, Object>(getItemDetailsInMap);
			Date date = (Date) rawItem.get("createdOn");
			
			if(date!=null){
				DateFormat dateFormat = new SimpleDateFormat("MMM/dd/yyyy");
				String strDate = dateFormat.format(date);
				itemInTracking.put("createdDate", strDate);
			}else{
				// Placeholder shown when the item has no createdOn date.
				itemInTracking.put("createdDate", "  ---");
			}

			if (rawItem.get("type").equals(Item.USER_STORY)) {
				if (rawItem.get("storyPoints") != null) {
					// The total grows for every user story with points, whether or not the story
					// was added since the previous state.
					totalNumberofStoryPoints += (Double) rawItem.get("storyPoints");
				}

				// A story counts as added when the previous-state map has no valid entry under its
				// originItemId, or under its "id" when originItemId is absent. The "_id" key is
				// never checked here.
				if ((rawItem.get("originItemId") != null
						&& !PropertyValidator
								.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("originItemId"))))
						|| rawItem.get("originItemId") == null
								&& !PropertyValidator
										.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("id")))))) {
					numberOfStoriesAddedInTrakingState += 1;
					if (rawItem.get("storyPoints") != null) {
						numberOfStoryPointsAddedInTrakingState += (Double) rawItem.get("storyPoints");
					}
					storiesAddedInTracking.add(itemInTracking);
				}
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				if ((rawItem.get("originItemId") != null
						&& !PropertyValidator
								.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("originItemId"))))
						|| rawItem.get("originItemId") == null
								&& !PropertyValidator
										.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("id")))))) {
					trackingFeaturesCount += 1;
					featuresAddedInTracking.add(itemInTracking);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Primitive counters are passed by value, so callers must read the updated totals back
		// from this map. After an exception it still holds whatever increments happened before the
		// failure.
		HashMap<String, Object> boardScopChangeCounts = new HashMap<String, Object>();
		boardScopChangeCounts.put("totalNumberofStoryPoints", totalNumberofStoryPoints);
		boardScopChangeCounts.put("numberOfStoryPointsAddedInTrakingState", numberOfStoryPointsAddedInTrakingState);
		boardScopChangeCounts.put("numberOfStoriesAddedInTrakingState", numberOfStoriesAddedInTrakingState);
		boardScopChangeCounts.put("trackingFeaturesCount", trackingFeaturesCount);
		return boardScopChangeCounts;
	}

	private void getDifferenceOfStoryPointsByStateOfItemMapByItemId(DBObject rawItem, DBObject previousItem,
			HashMap<String, Object> changeOfStoryPointsInCurrentAndPreviousStateOfStory) {
		try {
			// Creates the per-item entry the first time this item's _id is seen.
			if (changeOfStoryPointsInCurrentAndPreviousStateOfStory.get(String.valueOf(rawItem.get("_id"))) == null) {
				HashMap<String, Object> estimateOfStory = new HashMap<String, Object>();
				changeOfStoryPointsInCurrentAndPreviousStateOfStory.put(String.valueOf(rawItem.get("_id")),
						estimateOfStory);
			}
			HashMap<String, Object> getStoryPointOftheState = (HashMap<String, Object>) changeOfStoryPointsInCurrentAndPreviousStateOfStory
					.get(String.valueOf(rawItem.get("_id")));
			// Both estimates default to 0.0, so missing, invalid or NaN story points all read as
			// zero. Repeated calls for the same _id overwrite the earlier values.
			getStoryPointOftheState.put("previousStateEstimate", 0.0);
			if (PropertyValidator.isValid(previousItem.get("storyPoints"))) {

				// The cast assumes points are stored as Double. Any other type throws, which is
				// caught and logged. In that case currentStateEstimate may never be written for
				// this item.
				Double storyPoints = (Double) previousItem.get("storyPoints");
				if (!Double.isNaN(storyPoints)) {
					getStoryPointOftheState.put("previousStateEstimate", previousItem.get("storyPoints"));
				}
			}

			getStoryPointOftheState.put("currentStateEstimate", 0.0);
			if (PropertyValidator.isValid(rawItem.get("storyPoints"))) {
				Double storyPoints = (Double) rawItem.get("storyPoints");
				if (!Double.isNaN(storyPoints)) {
					getStoryPointOftheState.put("currentStateEstimate", rawItem.get("storyPoints"));
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
}
