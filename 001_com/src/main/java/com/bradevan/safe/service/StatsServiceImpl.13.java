package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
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
public class StatsServiceImpl  implements StatsService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);
	
	/**
	 * Groups a work item under its team and sprint (container). The item gets a "teams"
	 * and a "sprints" map, each entry recorded only once per item.
	 *
	 * For user stories, the team and sprint details are also rolled up to the parent
	 * feature, where story counts and story points are accumulated per team and per
	 * sprint within the team, split by status category.
	 *
	 * @param rawItem is a mongo DBObject of a work item
	 * @param teamItem is the team the item belongs to
	 * @param containerItem is the sprint the item belongs to
	 * @param itemTeamAndSprintMapByItemId is a global map of the teams and sprints of
	 *        the items and their parents, keyed by item id
	 * @param mapForCheckingNoTeamAndSprintComesDouble is a map, keyed by item id, of the
	 *        team and sprint ids already recorded for an item
	 * @param status the current status of the work item
	 */
	private void getItemTeamAndSprint(final DBObject rawItem, final Team teamItem, final Container containerItem, HashMap<String, Object> itemTeamAndSprintMapByItemId, final HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble, final Status status) {

		if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) == null) {
			HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
			itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
			itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
			itemTeamAndSprintMapByItemId.put(String.valueOf(rawItem.get("_id")), itemTeamAndSprintArraysMapByName);
			mapForCheckingNoTeamAndSprintComesDouble.put(String.valueOf(rawItem.get("_id")), new HashMap<String, Object>());
		}

		// Built on every call, but kept only when this team or sprint is new for the item.
		final HashMap<String, Object> temporaryTeamMap = new HashMap<String, Object>();
		final HashMap<String, Object> temporarySprintMap = new HashMap<String, Object>();

		if (teamItem != null) {
			temporaryTeamMap.put("teamId",      teamItem.getId());
			temporaryTeamMap.put("teamTitle",   teamItem.getTitle());
			temporaryTeamMap.put("teamLabels",  teamItem.getLabel());
			temporaryTeamMap.put("teamColor",   teamItem.getColor());
			temporaryTeamMap.put("featureSprintOfTheTeam", new HashMap<String, Object>());

			if (PropertyValidator.isValid(containerItem)) {
				// Setting Sprint Items for the Team
				final HashMap<String, Object> featureSprintOfTheTeam = (HashMap<String, Object>) temporaryTeamMap.get("featureSprintOfTheTeam");
				// Used as a set. Key and value are both the container id string, so a repeat
				// sprint overwrites itself.
				featureSprintOfTheTeam.put(String.valueOf(containerItem.getId()), String.valueOf(containerItem.getId()));
			}

			// Only feature items get zeroed counters and an empty per-sprint map on their own team
			// entry. Other item types carry just the team details and sprint set.
			if (rawItem.get("type").equals(Item.FEATURE)) {
				// Setting total count at a Team level for every feature
				temporaryTeamMap.put("doneStoryPoints", 0.0);
				temporaryTeamMap.put("toDoStoryPoints", 0.0);
				temporaryTeamMap.put("inProgressStoryPoints", 0.0);
				temporaryTeamMap.put("miscStoryPoints", 0.0);
				temporaryTeamMap.put("totalStoryPoints", 0.0);
				temporaryTeamMap.put("doneStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("toDoStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("inProgressStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("totalStoriesCount", new ArrayList<String>());
				temporaryTeamMap.put("miscStoriesCount", new ArrayList<String>());
				temporaryTeamMap.put("sprintDetailsInTeam", new HashMap<String, Object>());
			}

		}

		if(PropertyValidator.isValid(containerItem)){
			temporarySprintMap.put("container", containerItem.getTitle());
			temporarySprintMap.put("containerLabel", containerItem.getLabel());
			temporarySprintMap.put("containerId", containerItem.getId());
			temporarySprintMap.put("sequence", containerItem.getSequence());
			// An origin id takes precedence. A duplicate-of id is kept only when there is no
			// origin id.
			if (containerItem.getOriginItemId() != null) {
				temporarySprintMap.put("sprintOriginItemId", containerItem.getOriginItemId());
			} else if(containerItem.getDuplicateOfId() != null) {
				temporarySprintMap.put("sprintDuplicateOfId", containerItem.getDuplicateOfId());
			}
			temporarySprintMap.put("featureTeamOfTheSprint", new HashMap<String, Object>());
			if (teamItem != null) {
				// Setting Team Items for the Sprint
				final HashMap<String, Object> temporarySprintTeamMap = new HashMap<String, Object>();
				temporarySprintTeamMap.put("teamId",   teamItem.getId());
				temporarySprintTeamMap.put("teamTitle",teamItem.getTitle());
				temporarySprintTeamMap.put("teamLabels",  teamItem.getLabel());
				temporarySprintTeamMap.put("teamColor",   teamItem.getColor());
				final HashMap<String, Object> featureTeamOfTheSprint = (HashMap<String, Object>) temporarySprintMap.get("featureTeamOfTheSprint");
				featureTeamOfTheSprint.put(String.valueOf(teamItem.getId()), temporarySprintTeamMap);
			}

		}
		// Always present here, because the item's entry was created above if it was missing. Team
		// ids and sprint ids are both recorded in this one map for the item.
		final HashMap<String, Object> getTemporaryMapForCheckItemData = (HashMap<String, Object>) mapForCheckingNoTeamAndSprintComesDouble.get(String.valueOf(rawItem.get("_id")));

		// Checking the team doesn't come twice for an item and adding team in teams array if not present
		if (PropertyValidator.isValid(teamItem)) {

			// The first time a team is seen for an item, the whole temporary team map is stored.
			// On later calls the freshly built map is discarded and only the sprint id is merged
			// into the stored entry.
			if (getTemporaryMapForCheckItemData.get(String.valueOf(teamItem.getId())) == null) {

				final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
				if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

					final HashMap<String, Object> getIteamTeamArray = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
					if (PropertyValidator.isValid(getIteamTeamArray)) {
						getTemporaryMapForCheckItemData.put(String.valueOf(teamItem.getId()), teamItem.getId());
						getIteamTeamArray.put(String.valueOf(teamItem.getId()), temporaryTeamMap);
					}

				}

			} else {
				// Repeat team for this item: add the current sprint to the set of sprints already
				// kept under that team.
				final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
				if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

					final HashMap<String, Object> getItemTeamArray = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
					if (PropertyValidator.isValid(getItemTeamArray)) {
						final HashMap<String, Object> getItemTeam = (HashMap<String, Object>) getItemTeamArray.get(String.valueOf(teamItem.getId()));
						
						if (PropertyValidator.isValid(getItemTeam)) {
							final HashMap<String, Object> featureSprintOfTheTeam = (HashMap<String, Object>) getItemTeam.get("featureSprintOfTheTeam");
							if (PropertyValidator.isValid(featureSprintOfTheTeam) && PropertyValidator.isValid(containerItem)) {
								featureSprintOfTheTeam.put(String.valueOf(containerItem.getId()), String.valueOf(containerItem.getId()));
							}
						}
					}
				}
			}
			// The parent is read as a DBRef. Only user stories whose parent reference carries an
			// id are rolled up.
			final DBRef parentId = (DBRef) rawItem.get("parent");
			if (rawItem.get("type").equals(Item.USER_STORY)
					&& PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
				// The parent's entry and its check map are created together, and only when the
				// parent has no entry yet. An entry already made for the parent is never reset by
				// a child.
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId())) == null) {
					mapForCheckingNoTeamAndSprintComesDouble.put(String.valueOf(parentId.getId()), new HashMap<String, Object>());
					HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
					itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
					itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
					itemTeamAndSprintMapByItemId.put(String.valueOf(parentId.getId()), itemTeamAndSprintArraysMapByName);
				}
			}
			
			/*
			For Sprint Feature Stats :
			The team and sprint details of a user story are rolled up to its parent feature,
			so that sprint feature stats can be built for the feature.
			*/
			if (rawItem.get("type").equals(
					Item.USER_STORY)
					&& PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
				final HashMap<String, Object> getTemporaryMapForCheckItemDataForFeatureStoryPoints = (HashMap<String, Object>) mapForCheckingNoTeamAndSprintComesDouble
						.get(String.valueOf(parentId.getId()));
				if (teamItem != null
						&& getTemporaryMapForCheckItemDataForFeatureStoryPoints
								.get(String.valueOf(teamItem.getId())) == null) {
					
					/*
					 * Team details being built for the parent
					 */
					final HashMap<String, Object> temporaryTeamMapForFeature = new HashMap<String, Object>();
					temporaryTeamMapForFeature.put("teamId", teamItem.getId());
					temporaryTeamMapForFeature.put("teamTitle",
							teamItem.getTitle());
					temporaryTeamMapForFeature.put("teamLabels",
							teamItem.getLabel());
					temporaryTeamMapForFeature.put("teamColor",
							teamItem.getColor());
					temporaryTeamMapForFeature.put("doneStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("toDoStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("inProgressStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("miscStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("totalStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("doneStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("toDoStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("inProgressStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("miscStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("totalStoriesCount", new ArrayList<String>());
					temporaryTeamMapForFeature.put("sprintDetailsInTeam", new HashMap<String, Object>());

					// Adding Teams to Parent Features
					final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId()));
					if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

						if (itemTeamAndSprintMap.get("teams") != null) {
							final HashMap<String, Object> getIteamTeamArray = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
							// Marks the team as recorded for the parent only when the parent has a
							// "teams" map, so a later story of the same team reuses this entry
							// instead of replacing it.
							getTemporaryMapForCheckItemDataForFeatureStoryPoints.put(String.valueOf(teamItem.getId()), teamItem.getId());
							getIteamTeamArray.put(String.valueOf(teamItem.getId()), temporaryTeamMapForFeature);
						}
					}

				}

				
				// This runs for a team entry that was just added to the parent and for one
				// recorded by an earlier story alike. Without a status the story is not counted at
				// all, not even in the totals.
				if (getTemporaryMapForCheckItemDataForFeatureStoryPoints.get(String.valueOf(teamItem.getId())) != null
						&& status != null) {
					// Any exception in this block is logged and swallowed. Updates already applied
					// to the parent's lists and sums before the exception stay in place, and the
					// rest of the method still runs.
					try {
						/*
						Story points are attributed to the team + sprint pair
						of the parent feature.
						*/
						
						final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId()));
						final HashMap<String, Object> getIteamTeamMap = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
						final HashMap<String, Object> temporaryTeamMapForFeature = (HashMap<String, Object>) getIteamTeamMap
								.get(String.valueOf(teamItem.getId()));
						final HashMap<String, Object> sprintDetailsInTheTeam = (HashMap<String, Object>) temporaryTeamMapForFeature.get("sprintDetailsInTeam");
						if (PropertyValidator.isValid(sprintDetailsInTheTeam)) {
							// A sprint entry under a team is created once per container id. It
							// tracks only done and total points and story ids, not the
							// in-progress, to-do or misc splits.
							if (PropertyValidator.isValid(containerItem) && sprintDetailsInTheTeam.get(String.valueOf(containerItem.getId())) == null) {
								final HashMap<String, Object> singleSprintMapInTheTeam = new HashMap<String, Object>();
								singleSprintMapInTheTeam.put("container",
										containerItem.getTitle());
								singleSprintMapInTheTeam.put("containerLabel",
										containerItem.getLabel());
								singleSprintMapInTheTeam
										.put("doneStoryPoints", 0.0);
								singleSprintMapInTheTeam.put("totalStoryPoints", 0.0);
								singleSprintMapInTheTeam.put("doneStoriesCount",
										new ArrayList<String>());
								singleSprintMapInTheTeam.put("totalStoriesCount", new ArrayList<String>());
								sprintDetailsInTheTeam.put(String.valueOf(containerItem.getId()), singleSprintMapInTheTeam);
							}
							final HashMap<String, Object> singleSprintMapInTheTeam = (HashMap<String, Object>) sprintDetailsInTheTeam.get(String.valueOf(containerItem.getId()));

							// Categories are matched by exact string. A status without a category,
							// or with any other value, still adds the story to the total list
							// below, but its points are added nowhere.
							if (PropertyValidator.isValid(status) && PropertyValidator.isValid(status.getCategory())) {
								// Increasing the story count and story points of the team and sprint by status category
								if (status.getCategory().equals("Done")) {
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("doneStoriesCount");
									// The "Count" entries are lists of story ids, and the count is
									// the list size. Each call appends, so the same story
									// processed twice is listed twice.
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));

									final ArrayList<String> updateSingleSprintMapInTheTeam =
											(ArrayList<String>) singleSprintMapInTheTeam.get("doneStoriesCount");
									updateSingleSprintMapInTheTeam.add(String.valueOf(rawItem.get("_id")));


									if ((rawItem.get("storyPoints") != null)) {
										temporaryTeamMapForFeature.put("doneStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("doneStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("totalStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("doneStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("doneStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals(
										"InProgress")) {
									
									// In-progress stories are listed only at team level. At sprint
									// level they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("inProgressStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									

									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put(
												"inProgressStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("inProgressStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("totalStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals("ToDo")) {
									
									// To-do stories are listed only at team level. At sprint level
									// they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("toDoStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									
									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put(
												"totalStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("toDoStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("toDoStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals("Misc")) {
									
									// Misc stories are listed only at team level. At sprint level
									// they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("miscStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									
									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put("totalStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("miscStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("miscStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",
												Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}
								}
							}
							
							// Every counted story goes into the total lists whatever its category,
							// so the team total is at least the sum of the category lists.
							final ArrayList<String> updateTemporaryTeamMapForFeature =
									(ArrayList<String>) temporaryTeamMapForFeature.get("totalStoriesCount");
							updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
							
							final ArrayList<String> updateSingleSprintMapInTheTeam =
									(ArrayList<String>) singleSprintMapInTheTeam.get("totalStoriesCount");
							updateSingleSprintMapInTheTeam.add(String.valueOf(rawItem.get("_id")));

						}

					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}

		// The first time a sprint is seen for this item, the temporary sprint map, including its
		// team, becomes the stored entry.
		if (PropertyValidator.isValid(containerItem) && getTemporaryMapForCheckItemData.get(String.valueOf(containerItem.getId())) == null) {
			// Updating the current item and temporary item sprint items
			final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));

			final HashMap<String, Object> getIteamSprintArray = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
			getTemporaryMapForCheckItemData.put(String.valueOf(containerItem.getId()), containerItem.getId());
			getIteamSprintArray.put(String.valueOf(containerItem.getId()), temporarySprintMap);
		} else if (PropertyValidator.isValid(containerItem)&& getTemporaryMapForCheckItemData.containsKey(String.valueOf(containerItem.getId()))) {
			// Updating the existing Sprint item with the team Items which are
			// present in param(current Item)
			final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
			// Repeat sprint for this item: the current team is merged into the stored sprint's
			// team map rather than replacing the entry.
			final HashMap<String, Object> getIteamSprintArray = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
			final HashMap<String, Object> getIteamSprint = (HashMap<String, Object>) getIteamSprintArray.get(String.valueOf(containerItem.getId()));
			HashMap<String, Object> getFeatureTeamOfTheSprintMap = new HashMap<String, Object>();
			// A stored sprint entry may lack the team map, so it is created before merging.
			if (getIteamSprint.containsKey("featureTeamOfTheSprint")) {
				getFeatureTeamOfTheSprintMap = (HashMap<String, Object>) getIteamSprint.get("featureTeamOfTheSprint");
			} else {
				getIteamSprint.put("featureTeamOfTheSprint", new HashMap<String, Object>());
				getFeatureTeamOfTheSprintMap = (HashMap<String, Object>) getIteamSprint.get("featureTeamOfTheSprint");
			}
			final HashMap<String, Object> featureTeamOfTheSprint = (HashMap<String, Object>) temporarySprintMap.get("featureTeamOfTheSprint");
			if (teamItem != null && PropertyValidator.isValid(featureTeamOfTheSprint)) {
				final HashMap<String, Object> getsprintTeam = (HashMap<String, Object>) featureTeamOfTheSprint.get(String.valueOf(teamItem.getId()));
				// This is the entry built above for this team and sprint. It is present whenever a
				// team is given.
				getFeatureTeamOfTheSprintMap.put(String.valueOf(teamItem.getId()), getsprintTeam);
			}
		}
	}
	
}
