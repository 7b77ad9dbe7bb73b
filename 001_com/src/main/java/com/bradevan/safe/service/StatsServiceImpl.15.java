package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	/**
	 * Sorts a raw work item into the per-status feature and story maps, updating the
	 * planned and unplanned counts and story point totals for its parent feature.
	 */
	private HashMap<String, Object> getItemDataMapByItemStatus(HashMap<String, Object> itemByStatusFunctionData,
			DBObject rawItem) {
		try {

			HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) itemByStatusFunctionData.get("itemDetailes");
			Status status = (Status) itemByStatusFunctionData.get("status");
			HashMap<String, Object> featureMapByStatus = (HashMap<String, Object>) itemByStatusFunctionData
					.get("featureMapByStatus");
			HashMap<String, Integer> featuresCompletion = (HashMap<String, Integer>) itemByStatusFunctionData
					.get("featuresCompletion");

			HashMap<String, Object> featureMapById = (HashMap<String, Object>) itemByStatusFunctionData
					.get("featureMapById");
			HashMap<String, Object> storiesMayByStatus = (HashMap<String, Object>) itemByStatusFunctionData
					.get("storiesMayByStatus");
			HashMap<String, Integer> storyCompletion = (HashMap<String, Integer>) itemByStatusFunctionData
					.get("storyCompletion");
			HashMap<String, Double> storyPointsCompletion = (HashMap<String, Double>) itemByStatusFunctionData
					.get("storyPointsCompletion");

			String type = (String) rawItem.get("type");
			if (type.equals(Item.FEATURE)) {
				// The status list is created only for a valid status. Without one, the feature is
				// still indexed by id but not grouped or counted.
				if (PropertyValidator.isValid(status) && featureMapByStatus.get(status.getCategory()) == null) {
					featureMapByStatus.put(status.getCategory(), new ArrayList<>());
				}

				// A story can be processed before its feature. In that case a placeholder under
				// the feature id already holds that story's totals, and they are carried over here
				// so no story is lost.
				if (featureMapById.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> parentFeatureDetailes = (HashMap<String, Object>) featureMapById
							.get(String.valueOf(rawItem.get("_id")));

					getItemDetailsInMap.put("unPlanned", false);
					getItemDetailsInMap.put("unPlannedEstimate", parentFeatureDetailes.get("unPlannedEstimate"));

					getItemDetailsInMap.put("unPlannedToDoStoryCount",
							parentFeatureDetailes.get("unPlannedToDoStoryCount"));

					getItemDetailsInMap.put("unPlannedInProgressStoryCount",
							parentFeatureDetailes.get("unPlannedInProgressStoryCount"));

					getItemDetailsInMap.put("unPlannedDoneStoryCount",
							parentFeatureDetailes.get("unPlannedDoneStoryCount"));

					getItemDetailsInMap.put("unPlannedMiscStoryCount",
							parentFeatureDetailes.get("unPlannedMiscStoryCount"));

					getItemDetailsInMap.put("unPlannedDoneStoryPoint",
							parentFeatureDetailes.get("unPlannedDoneStoryPoint"));
					getItemDetailsInMap.put("unPlannedToDoStoryPoint",
							parentFeatureDetailes.get("unPlannedToDoStoryPoint"));

					getItemDetailsInMap.put("unPlannedInProgressStoryPoint",
							parentFeatureDetailes.get("unPlannedInProgressStoryPoint"));
					getItemDetailsInMap.put("unPlannedMiscStoryPoint",
							parentFeatureDetailes.get("unPlannedMiscStoryPoint"));

					// planned
					getItemDetailsInMap.put("Planned", true);
					// The copied story lists are the same list objects as in the placeholder, not
					// copies.
					getItemDetailsInMap.put("Estimate", parentFeatureDetailes.get("Estimate"));
					getItemDetailsInMap.put("ToDoStoryCount", parentFeatureDetailes.get("ToDoStoryCount"));
					getItemDetailsInMap.put("InProgressStoryCount",
							parentFeatureDetailes.get("InProgressStoryCount"));
					getItemDetailsInMap.put("DoneStoryCount", parentFeatureDetailes.get("DoneStoryCount"));
					getItemDetailsInMap.put("MiscStoryCount", parentFeatureDetailes.get("MiscStoryCount"));
					getItemDetailsInMap.put("doneStoryPoint", parentFeatureDetailes.get("doneStoryPoint"));
					getItemDetailsInMap.put("toDoStoryPoint", parentFeatureDetailes.get("toDoStoryPoint"));
					getItemDetailsInMap.put("inProgressStoryPoint",
							parentFeatureDetailes.get("inProgressStoryPoint"));
					getItemDetailsInMap.put("miscStoryPoint", parentFeatureDetailes.get("miscStoryPoint"));

				} else {
					// No story of this feature has been seen yet, so every total starts at zero or
					// an empty list.
					getItemDetailsInMap.put("unPlanned", false);
					getItemDetailsInMap.put("unPlannedEstimate", 0);
					getItemDetailsInMap.put("unPlannedToDoStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedInProgressStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedDoneStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedMiscStoryCount", new ArrayList<>());

					getItemDetailsInMap.put("unPlannedDoneStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedToDoStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedInProgressStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedMiscStoryPoint", 0);

					// planned
					getItemDetailsInMap.put("Planned", true);
					getItemDetailsInMap.put("Estimate", 0);
					getItemDetailsInMap.put("ToDoStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("InProgressStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("DoneStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("MiscStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("doneStoryPoint", 0);
					getItemDetailsInMap.put("toDoStoryPoint", 0);
					getItemDetailsInMap.put("inProgressStoryPoint", 0);
					getItemDetailsInMap.put("miscStoryPoint", 0);

				}

				if (PropertyValidator.isValid(status)) {

					// feature Completion
					Integer count = featuresCompletion.get(status.getCategory());
					// The first item of a category starts its count at zero.
					if (count == null) {
						count = 0;
					}
					Integer integer = count;
					count += 1;
					// Never null here, because the check above created the list for this category.
					ArrayList<Object> featureList = (ArrayList<Object>) featureMapByStatus.get(status.getCategory());
					// add feature
					getItemDetailsInMap.put("Planned", true);
					featureList.add(getItemDetailsInMap);
					featureMapByStatus.put(status.getCategory(), featureList);
					featuresCompletion.put(status.getCategory(), count);
				}
				// add feature
				featureMapById.put(String.valueOf(rawItem.get("_id")), getItemDetailsInMap);

			} else {
				DBRef parent = (DBRef) rawItem.get("parent");

				if (PropertyValidator.isValid(parent)) {
					// The placeholder has the same keys as a feature's details map, so later story
					// updates find every key present.
					if (featureMapById.get(String.valueOf(parent.getId())) == null) {
						HashMap<String, Object> parentFeatureDetailes = new HashMap<>();

						// unplannedData
						parentFeatureDetailes.put("unPlannedEstimate", 0);
						parentFeatureDetailes.put("unPlannedToDoStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedInProgressStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedDoneStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedMiscStoryCount", new ArrayList<>());

						parentFeatureDetailes.put("unPlannedDoneStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedToDoStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedInProgressStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedMiscStoryPoint", 0);

						// planned
						parentFeatureDetailes.put("Estimate", 0);
						parentFeatureDetailes.put("ToDoStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("InProgressStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("DoneStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("MiscStoryCount", new ArrayList<>());

						parentFeatureDetailes.put("doneStoryPoint", 0);
						parentFeatureDetailes.put("toDoStoryPoint", 0);
						parentFeatureDetailes.put("inProgressStoryPoint", 0);
						parentFeatureDetailes.put("miscStoryPoint", 0);

						featureMapById.put(String.valueOf(parent.getId()), parentFeatureDetailes);
					}

					HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) featureMapById
							.get(String.valueOf(parent.getId()));
					Double storyPoints = 0.0;

					// A story without a status still creates its parent placeholder above, but is
					// neither grouped nor counted.
					if (status != null) {
						// Matching ignores case, and any other category counts as Misc. The
						// per-status maps below, however, use the category exactly as stored.
						if (status.getCategory().equalsIgnoreCase("ToDo")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("ToDoStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								// Totals start as Integer 0, so both sides pass through
								// String.valueOf before parsing. For example, "0" and "3.0" give
								// 0.0 + 3.0 = 3.0. A storyPoints value that is not numeric text
								// throws NumberFormatException.
								getfeatureStoriesData.put("toDoStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("toDoStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else if (status.getCategory().equalsIgnoreCase("InProgress")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("InProgressStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								getfeatureStoriesData.put("inProgressStoryPoint",
										Double.valueOf(
												String.valueOf(getfeatureStoriesData.get("inProgressStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else if (status.getCategory().equalsIgnoreCase("Done")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("DoneStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								getfeatureStoriesData.put("doneStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("doneStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("MiscStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {
								getfeatureStoriesData.put("miscStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("miscStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}
						}

						// Estimate sums points across all statuses. For example, stories of 2, 3
						// and 5 points give 10.0.
						if (rawItem.get("storyPoints") != null) {
							getfeatureStoriesData.put("Estimate",
									Double.valueOf(String.valueOf(getfeatureStoriesData.get("Estimate")))
											+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
							// This cast works only when storyPoints is stored as a Double. Any
							// other type throws and ends in the catch below.
							storyPoints = (Double) rawItem.get("storyPoints");
						}

						// Story completion
						Integer count = storyCompletion.get(status.getCategory());
						if (count == null) {
							count = 0;
						}
						Integer integer = count;
						count += 1;
						if (storiesMayByStatus.get(status.getCategory()) == null) {
							storiesMayByStatus.put(status.getCategory(), new ArrayList<>());
						}
						ArrayList<Object> storyList = (ArrayList<Object>) storiesMayByStatus.get(status.getCategory());
						storyList.add(getItemDetailsInMap);
						storiesMayByStatus.put(status.getCategory(), storyList);
						storyCompletion.put(status.getCategory(), count);

						// A story without points adds 0.0 here but still counts toward
						// storyCompletion.
						Double storyPointsTotal = storyPointsCompletion.get(status.getCategory());
						if (storyPointsTotal == null) {
							storyPointsTotal = 0.0;
						}
						storyPointsTotal = storyPointsTotal + storyPoints;
						storyPointsCompletion.put(status.getCategory(), storyPointsTotal);
					}

				}

			}

			// Results reach the caller only through the maps held in itemByStatusFunctionData,
			// which are changed in place; the map returned here is always new and empty.
			HashMap<String, Object> totalFeatureAndStoryCount = new HashMap<>();
			return totalFeatureAndStoryCount;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;

		}
	}

}
