package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	/**
	 * Removes archived OBJ_THEME_LINK links from the item's own link list, in place. The
	 * iterator's remove is needed because removing from the list during a for-each would throw
	 * ConcurrentModificationException. A null item, a null list or a null link is skipped. The
	 * link type is compared case-sensitively.
	 */
	private void stripArchivedObjThemeLinksFromBaseItem(BaseItem item) {
		if (item == null) {
			return;
		}
		List<BaseItemLink> links = item.getBaseItemLinks();
		if (links == null) {
			return;
		}
		Iterator<BaseItemLink> it = links.iterator();
		while (it.hasNext()) {
			BaseItemLink link = it.next();
			if (link == null) {
				continue;
			}
			if (EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType()) && link.isArchive()) {
				it.remove();
			}
		}
	}

	/**
	 * Walks group → objectives → key results and strips links from those two levels only. The
	 * groups' own links are left as they are. Each group must be non-null.
	 */
	private void stripArchivedObjThemeLinksFromHierarchy(List<BaseItem> objectiveGroups) {
		long stepStart = System.currentTimeMillis();
		if (!PropertyValidator.isValid(objectiveGroups)) {
			LOGGER.debug("stripArchivedObjThemeLinksFromHierarchy: skip (no groups) {}ms", System.currentTimeMillis() - stepStart);
			return;
		}
		int groupCount = objectiveGroups.size();
		for (BaseItem group : objectiveGroups) {
			if (PropertyValidator.isValid(group.getBaseItemList())) {
				for (BaseItem objective : group.getBaseItemList()) {
					stripArchivedObjThemeLinksFromBaseItem(objective);
					if (PropertyValidator.isValid(objective.getBaseItemList())) {
						for (BaseItem kr : objective.getBaseItemList()) {
							stripArchivedObjThemeLinksFromBaseItem(kr);
						}
					}
				}
			}
		}
		LOGGER.debug("stripArchivedObjThemeLinksFromHierarchy done: {}ms (groups processed: {})", System.currentTimeMillis() - stepStart, groupCount);
	}

	/**
	 * Builds the response as "themes" → theme id → {"meta", group id → group}. Along the way it
	 * fetches groups and their objectives and key results, filters them, and fills display fields
	 * and status counters on the items. With no themeIds the result holds only "error" = true.
	 * With an invalid request body the result is empty.
	 */
	@Override
	public Map<String, Object> getObjectivesHierarchy(Map<String, Object> requestBody) throws Exception {
		long stepStartTime = System.currentTimeMillis();
		long apiStartTime = System.currentTimeMillis();

		// The unchecked cast fails with ClassCastException if "themeIds" is present but is not a
		// List. This read happens only so the value can be logged before validation.
		List<String> themeIdsParam = (requestBody != null) ? (List<String>) requestBody.get("themeIds") : null;
		LOGGER.debug("getObjectivesHierarchy start themeIds={} hasTimeperiods={} hasThemeAssociationFilter={} hasCollections={}",
				themeIdsParam,
				requestBody != null && requestBody.containsKey("timeperiods"),
				requestBody != null && requestBody.containsKey("themeAssociationFilter"),
				requestBody != null && requestBody.containsKey("collections"));

		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Validation
		if (PropertyValidator.isValid(requestBody)) {
			if (PropertyValidator.isValid(requestBody.get("themeIds"))) {
				List<String> themeIds = (List<String>) requestBody.get("themeIds");
				LinkedHashMap<String, List<String>> timePeriods = (LinkedHashMap<String, List<String>>) requestBody
						.get("timeperiods");

				// Step 1: Fetch objective groups by themeIds
				stepStartTime = System.currentTimeMillis();
				List<BaseItem> objectiveGroups = fetchObjectiveGroupsByThemeIds(themeIds);
				LOGGER.debug("Step [Fetch Objective Groups]: {}ms (found {} groups)",
						System.currentTimeMillis() - stepStartTime, objectiveGroups != null ? objectiveGroups.size() : 0);

				if (PropertyValidator.isValid(objectiveGroups)) {
					// Step 2: Extract objective IDs from group links
					stepStartTime = System.currentTimeMillis();
					// A set, because several groups may link the same objective. Only non-archived
					// CHILD_GROUP_OBJECTIVE links count, and the type match ignores case.
					Set<String> objectiveIds = new HashSet<>();
					for (BaseItem objectiveGroup : objectiveGroups) {
						if (PropertyValidator.isValid(objectiveGroup.getBaseItemLinks())) {
							objectiveIds.addAll(
									objectiveGroup.getBaseItemLinks().stream()
											.filter(l -> (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()
													.equalsIgnoreCase(l.getLinkType()) && !l.isArchive()))
											.map(BaseItemLink::getBaseItemId).collect(Collectors.toSet()));
						}
					}
					LOGGER.debug("Step [Extract Objective IDs]: {}ms (found {} objectives)",
							System.currentTimeMillis() - stepStartTime, objectiveIds.size());

					if (PropertyValidator.isValid(objectiveIds)) {
						// Step 3: Fetch objectives and key results
						stepStartTime = System.currentTimeMillis();
						List<BaseItem> objectives = fetchObjectivesAndKeyResultsById(new ArrayList<>(objectiveIds));
						LOGGER.debug("Step [Fetch Objectives and Key Results]: {}ms (found {} objectives)",
								System.currentTimeMillis() - stepStartTime,
								objectives != null ? objectives.size() : 0);

						if (PropertyValidator.isValid(objectives)) {
							// Step 4: Build complete hierarchy - attach objectives with their key results
							stepStartTime = System.currentTimeMillis();
							Map<String, BaseItem> objectiveWithIdsMap = new HashMap<>();
							for (BaseItem objective : objectives) {
								objectiveWithIdsMap.put(objective.getId(), objective);
							}
							for (BaseItem objectiveGroup : objectiveGroups) {
								if (PropertyValidator.isValid(objectiveGroup.getBaseItemLinks())) {
									// Links are sorted by sequence before filtering, so children
									// follow link sequence, with null sequences last. Example:
									// links with sequence 2 to O1, null to O2 and 1 to O3 give
									// [O3, O1, O2]. Link type is not checked here. Any
									// non-archived link whose target was fetched in step 3 is
									// attached.
									List<BaseItem> objectiveGroupChildren = objectiveGroup.getBaseItemLinks().stream()
											.sorted(Comparator.comparing(BaseItemLink::getSequence,
													Comparator.nullsLast(Comparator.naturalOrder())))
											.filter(objectiveLink -> objectiveWithIdsMap
													.containsKey(objectiveLink.getBaseItemId())
													&& !objectiveLink.isArchive())
											.map(objectiveLink -> objectiveWithIdsMap.get(objectiveLink.getBaseItemId()))
											.collect(Collectors.toList());
									// Only groups that have links get their child list replaced.
									// Other groups keep whatever list they were loaded with.
									objectiveGroup.setBaseItemList(objectiveGroupChildren);
								}

							}
							LOGGER.debug("Step [Build Complete Hierarchy]: {}ms",
									System.currentTimeMillis() - stepStartTime);
						}
					}
				}

				// Step 5: Extract filter field IDs
				String timePeriodFieldId = requestBody.get("timePeriodFieldId") != null
						? requestBody.get("timePeriodFieldId").toString()
						: "";
				// Absent field ids default to an empty string, so toString is never called on
				// null.
				String timePeriodKRFieldId = requestBody.get("timePeriodKRFieldId") != null
						? requestBody.get("timePeriodKRFieldId").toString()
						: "";
				String groupResponsibleFieldId = requestBody.get("groupResponsibleFieldId") != null
						? requestBody.get("groupResponsibleFieldId").toString()
						: "";

				String objectiveResponsibleFieldId = requestBody.get("objectiveResponsibleFieldId") != null
						? requestBody.get("objectiveResponsibleFieldId").toString()
						: "";
				String KRResponsibleFieldId = requestBody.get("KRResponsibleFieldId") != null
						? requestBody.get("KRResponsibleFieldId").toString()
						: "";
				String objTeamsFieldId = requestBody.get("objTeamsFieldId") != null
						? requestBody.get("objTeamsFieldId").toString()
						: "";
				String KRTeamsFieldId = requestBody.get("KRTeamsFieldId") != null
						? requestBody.get("KRTeamsFieldId").toString()
						: "";
				String endTimePeriodFieldId = requestBody.get("endTimePeriodFieldId") != null
						? requestBody.get("endTimePeriodFieldId").toString()
						: "";
				String endTimePeriodKRFieldId = requestBody.get("endTimePeriodKRFieldId") != null
						? requestBody.get("endTimePeriodKRFieldId").toString()
						: "";

				// Step 6: Apply time period filter
				if (PropertyValidator.isValid(timePeriods) && !timePeriods.isEmpty()) {
					stepStartTime = System.currentTimeMillis();
					// Both flags default to true when absent. A value that is present but not a
					// Boolean fails the cast.
					Boolean byObjectives = requestBody.get("byObjectives") != null
							? (Boolean) requestBody.get("byObjectives")
							: Boolean.TRUE;
					Boolean byKrs = requestBody.get("byKrs") != null ? (Boolean) requestBody.get("byKrs") : Boolean.TRUE;
					LinkedHashMap<String, List<String>> krTimePeriods = (LinkedHashMap<String, List<String>>) requestBody.get("krTimeperiods");
					applyTimePeriodFilterOnObjectivesWithExistingChildren(objectiveGroups, timePeriods,
							timePeriodFieldId, timePeriodKRFieldId, endTimePeriodFieldId, endTimePeriodKRFieldId,
							byObjectives, byKrs, krTimePeriods);
					// The filter marks groups through includeInFilter. Groups left unmarked are
					// dropped here, and steps 7 and 8 do the same after their own filters.
					objectiveGroups.removeIf(g -> !g.isIncludeInFilter());
					LOGGER.debug("Step [Apply Time Period Filter]: {}ms",
							System.currentTimeMillis() - stepStartTime);
				}

				// Step 7: Apply theme association filter
				List<String> themeAssociationFilter = (List<String>) requestBody.get("themeAssociationFilter");
				if (PropertyValidator.isValid(themeAssociationFilter) && !themeAssociationFilter.isEmpty()) {
					stepStartTime = System.currentTimeMillis();
					applyThemeAssociationFilterOnHierarchy(objectiveGroups, themeAssociationFilter);
					objectiveGroups.removeIf(g -> !g.isIncludeInFilter());
					LOGGER.debug("Step [Apply Theme Association Filter]: {}ms (groups after filter: {})",
							System.currentTimeMillis() - stepStartTime, objectiveGroups.size());
				}

				// Step 8: Apply collection association filter
				List<String> collectionsFilter = (List<String>) requestBody.get("collections");
				if (PropertyValidator.isValid(collectionsFilter) && !collectionsFilter.isEmpty()) {
					stepStartTime = System.currentTimeMillis();
					applyCollectionAssociationFilterOnHierarchy(objectiveGroups, collectionsFilter);
					objectiveGroups.removeIf(g -> !g.isIncludeInFilter());
					LOGGER.debug("Step [Apply Collection Association Filter]: {}ms (groups after filter: {})",
							System.currentTimeMillis() - stepStartTime, objectiveGroups.size());
				}

				// Step 9: Apply all filters on fetched data
				stepStartTime = System.currentTimeMillis();
				HashMap<String, Object> hierarchyFilterRequest = new HashMap<>();
				// putAll makes a shallow copy. Top-level changes made by the filter stay off
				// requestBody, but nested lists and maps are shared.
				hierarchyFilterRequest.putAll(requestBody);
				applyAllFiltersOnFetchedData(hierarchyFilterRequest, objectiveGroups, new HashMap<>());
				LOGGER.debug("Step [Apply Full Hierarchy Filters]: {}ms (groups after filter: {})",
						System.currentTimeMillis() - stepStartTime, objectiveGroups.size());

				// Step 10: Strip archived objective-theme links
				stepStartTime = System.currentTimeMillis();
				// Runs after all filters, so steps 6–9 still see archived objective-theme links.
				stripArchivedObjThemeLinksFromHierarchy(objectiveGroups);
				LOGGER.debug("Step [Strip Archived Obj Theme Links]: {}ms (groups: {})",
						System.currentTimeMillis() - stepStartTime,
						objectiveGroups != null ? objectiveGroups.size() : 0);

				// Step 11: Build workspace map for collections count
				stepStartTime = System.currentTimeMillis();
				// Only non-archived workspaces go into the map, so collection links to archived
				// workspaces are not counted.
				List<WorkSpace> workSpaceList = workSpaceRepository.findByArchive(false);
				Map<String, WorkSpace> workSpaceMap = new HashMap<>();
				if (PropertyValidator.isValid(workSpaceList)) {
					for (WorkSpace ws : workSpaceList) {
						workSpaceMap.put(ws.getId(), ws);
					}
				}
				LOGGER.debug("Step [Build WorkSpace Map]: {}ms (workspaces: {})",
						System.currentTimeMillis() - stepStartTime,
						workSpaceList != null ? workSpaceList.size() : 0);

				// Step 12: Collect team IDs and populate teams map
				stepStartTime = System.currentTimeMillis();
				Set<String> teamIds = new HashSet<String>();
				for (BaseItem objectiveGrp : objectiveGroups) {
					if (PropertyValidator.isValid(objectiveGrp.getBaseItemList())) {
						for (BaseItem childItem : objectiveGrp.getBaseItemList()) {
							if (PropertyValidator.isValid(childItem.getFields())) {
								Map<String, Object> childFields = childItem.getFields();
								// The objective team field is preferred. The key result field is
								// read only when the objective one does not hold a List.
								if (childFields.get(objTeamsFieldId) instanceof List) {
									ArrayList<String> teams = (ArrayList<String>) childFields.get(objTeamsFieldId);
									teamIds.addAll(teams);
								} else if (childFields.get(KRTeamsFieldId) instanceof List) {
									ArrayList<String> teams = (ArrayList<String>) childFields.get(KRTeamsFieldId);
									teamIds.addAll(teams);
								}
							}
							if (PropertyValidator.isValid(childItem.getBaseItemList())) {
								for (BaseItem nestedChildItem : childItem.getBaseItemList()) {
									if (PropertyValidator.isValid(nestedChildItem.getFields())) {
										Map<String, Object> nestedChildFields = nestedChildItem.getFields();
										if (nestedChildFields.get(objTeamsFieldId) instanceof List) {
											ArrayList<String> teams = (ArrayList<String>) nestedChildFields
													.get(objTeamsFieldId);
											teamIds.addAll(teams);
										} else if (nestedChildFields.get(KRTeamsFieldId) instanceof List) {
											ArrayList<String> teams = (ArrayList<String>) nestedChildFields
													.get(KRTeamsFieldId);
											teamIds.addAll(teams);
										}
									}
								}
							}
						}
					}
				}
				// map with teams for group items.
				List<Team> teams = teamRepository.findByIdIn(new ArrayList<>(teamIds));
				// Collectors.toMap throws on duplicate keys, so each team id must appear at most
				// once in the repository result.
				Map<String, Team> teamsMap = teams.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
				LOGGER.debug("Step [Collect teamIds + Populate TeamsMap]: {}ms (teamIds: {} teams: {})",
						System.currentTimeMillis() - stepStartTime, teamIds.size(),
						teams != null ? teams.size() : 0);

				stepStartTime = System.currentTimeMillis();
				// Insertion order keeps themes in the order their first group was processed.
				Map<String, Map<String, Object>> themesMap = new LinkedHashMap<>();
				for (BaseItem objectiveGrp : objectiveGroups) {
					// objectiveGroup Theme
					if (PropertyValidator.isValid(objectiveGrp.getLinkedCustomView())
							&& themeIds.contains(objectiveGrp.getLinkedCustomView())) {
						// A theme's entry is shared by every group linked to it, so the meta
						// counters build up across groups. Example: groups with 3 and 2 objectives
						// under the same theme leave totalObjectives at 5.
						Map<String, Object> themeWithGroup = themesMap.getOrDefault(objectiveGrp.getLinkedCustomView(),
								new LinkedHashMap<String, Object>());
						Map<String, Object> meta = (Map<String, Object>) themeWithGroup.getOrDefault("meta",
								new LinkedHashMap<String, Object>());
						// These casts expect Integer values, which is what this method stores in
						// meta.
						int totalObjectives = (int) meta.getOrDefault("totalObjectives", 0);
						int totalKeyResults = (int) meta.getOrDefault("totalKeyResults", 0);
						int totalCollections = (int) meta.getOrDefault("totalCollections", 0);
						Set<String> objectiveGroupsIds = (HashSet<String>) meta.getOrDefault("objectiveGroupIds",
								new LinkedHashSet<String>());
						Set<String> objectiveIds = (HashSet<String>) meta.getOrDefault("objectiveIds",
								new LinkedHashSet<String>());
						Set<String> keyResultIds = (HashSet<String>) meta.getOrDefault("keyResultIds",
								new LinkedHashSet<String>());
						int keyResultsCompleted = (int) meta.getOrDefault("keyResultsCompleted", 0);
						int keyResultsInProgress = (int) meta.getOrDefault("keyResultsInProgress", 0);
						int keyResultsNotStarted = (int) meta.getOrDefault("keyResultsNotStarted", 0);
						int objectivesCompleted = (int) meta.getOrDefault("objectivesCompleted", 0);
						int objectivesInProgress = (int) meta.getOrDefault("objectivesInProgress", 0);
						int objectivesNotStarted = (int) meta.getOrDefault("objectivesNotStarted", 0);

						Map<String, Object> fields = objectiveGrp.getFields();
						if (!PropertyValidator.isValid(fields)) {
							fields = new HashMap<String, Object>();
						}
						// fields is a fresh map here if the group had none, and it is set back on
						// the group further down.
						if (PropertyValidator.isValid(fields)) {
							Map<String, Object> responsible = (Map<String, Object>) fields.get(groupResponsibleFieldId);
							if (PropertyValidator.isValid(responsible)) {
								fields.put("responsible", responsible.get("fullName"));
							}
						}
						// fields specific to objectiveGroup
						int groupKeyResultsCompleted = (int) fields.getOrDefault("groupKeyResultsCompleted", 0);
						int groupKeyResultsInProgress = (int) fields.getOrDefault("groupKeyResultsInProgress", 0);
						int groupKeyResultsNotStarted = (int) fields.getOrDefault("groupKeyResultsNotStarted", 0);
						int groupObjectivesCompleted = (int) fields.getOrDefault("groupObjectivesCompleted", 0);
						int groupObjectivesInProgress = (int) fields.getOrDefault("groupObjectivesInProgress", 0);
						int groupObjectivesNotStarted = (int) fields.getOrDefault("groupObjectivesNotStarted", 0);
						if (PropertyValidator.isValid(objectiveGrp.getBaseItemList())) {
							for (BaseItem childItem : objectiveGrp.getBaseItemList()) {
								totalObjectives++;
								Map<String, Object> childItemFields = childItem.getFields();
								if (PropertyValidator.isValid(childItemFields)) {
									// The objective responsible field wins. The key result field
									// is read only when the objective key is absent entirely. The
									// stored map is replaced in the output by its "fullName".
									if (childItemFields.containsKey(objectiveResponsibleFieldId)) {
										Map<String, Object> responsible = (Map<String, Object>) childItemFields
												.get(objectiveResponsibleFieldId);
										if (PropertyValidator.isValid(responsible)) {
											childItemFields.put("responsible", responsible.get("fullName"));
										}
									} else {
										if (childItemFields.containsKey(KRResponsibleFieldId)) {
											Map<String, Object> responsible = (Map<String, Object>) childItemFields
													.get(KRResponsibleFieldId);
											if (PropertyValidator.isValid(responsible)) {
												childItemFields.put("responsible", responsible.get("fullName"));
											}
										}
									}
									// get time Period value
									if (childItemFields.containsKey(timePeriodFieldId)) {
										Map<String, Object> timePeriod = (Map<String, Object>) childItemFields
												.get(timePeriodFieldId);
										if (PropertyValidator.isValid(timePeriod)) {
											String title = (String) timePeriod.get("title");
											String selectedYear = String.valueOf(timePeriod.get("selectedYear"));
											// Example: title "Q1" with selectedYear 2024 gives
											// "Q1-2024". A missing title or year shows as "null"
											// through string conversion.
											childItemFields.put("timePeriod", title + '-' + selectedYear);
										}
									} else if (childItemFields.containsKey(timePeriodKRFieldId)) {
										Map<String, Object> timePeriod = (Map<String, Object>) childItemFields
												.get(timePeriodKRFieldId);

										if (PropertyValidator.isValid(timePeriod)) {
											String title = (String) timePeriod.get("title");
											String selectedYear = String.valueOf(timePeriod.get("selectedYear"));
											childItemFields.put("timePeriod", title + '-' + selectedYear);
										}
									}
									ArrayList<String> childTeamIds = null;

									if (childItemFields.get(objTeamsFieldId) instanceof List) {
										childTeamIds = (ArrayList<String>) childItemFields.get(objTeamsFieldId);
									} else if (childItemFields.get(KRTeamsFieldId) instanceof List) {
										childTeamIds = (ArrayList<String>) childItemFields.get(KRTeamsFieldId);
									}

									// Team ids with no matching Team are skipped. "teams" is set
									// only when at least one title resolved.
									if (PropertyValidator.isValid(childTeamIds)) {
										List<String> childTeams = new ArrayList<String>();
										for (String team : childTeamIds) {
											Team teamObj = teamsMap.get(team);
											if (PropertyValidator.isValid(teamObj)) {
												childTeams.add(teamObj.getTitle());
											}
										}
										if (!childTeams.isEmpty()) {
											childItemFields.put("teams", childTeams);
										}
									}
								}
								if (PropertyValidator.isValid(childItem.getStatus())) {
									if ("Done".equalsIgnoreCase(childItem.getStatus().getCategory())) {
										if (!PropertyValidator.isValid(childItem.getStatus().getColor())) {
											// Default colors are applied only when the status has
											// no color of its own.
											childItem.getStatus().setColor("#3FCA93");
										}
										objectivesCompleted++;
										groupObjectivesCompleted++;
									} else if ("ToDo".equalsIgnoreCase(childItem.getStatus().getCategory())) {
										if (!PropertyValidator.isValid(childItem.getStatus().getColor())) {
											childItem.getStatus().setColor("#E79362");
										}
										objectivesNotStarted++;
										groupObjectivesNotStarted++;
									} else if ("InProgress".equalsIgnoreCase(childItem.getStatus().getCategory())) {
										if (!PropertyValidator.isValid(childItem.getStatus().getColor())) {
											childItem.getStatus().setColor("#3792C9");
										}
										objectivesInProgress++;
										groupObjectivesInProgress++;
									} else {
										if (!PropertyValidator.isValid(childItem.getStatus().getColor())) {
											childItem.getStatus().setColor("#983541");
										}
									}
								}
								if (PropertyValidator.isValid(childItem.getBaseItemList())) {
									for (BaseItem nestedItem : childItem.getBaseItemList()) {
										totalKeyResults++;
										Map<String, Object> nestedChildItemFields = nestedItem.getFields();
										if (PropertyValidator.isValid(nestedChildItemFields)) {
											if (nestedChildItemFields.containsKey(objectiveResponsibleFieldId)) {
												Map<String, Object> responsible = (Map<String, Object>) nestedChildItemFields
														.get(objectiveResponsibleFieldId);

												if (PropertyValidator.isValid(responsible)) {
													nestedChildItemFields.put("responsible",
															responsible.get("fullName"));
												}
											} else {
												if (nestedChildItemFields.containsKey(KRResponsibleFieldId)) {
													Map<String, Object> responsible = (Map<String, Object>) nestedChildItemFields
															.get(KRResponsibleFieldId);
													if (PropertyValidator.isValid(responsible)) {
														nestedChildItemFields.put("responsible",
																responsible.get("fullName"));
													}
												}
											}
											// get time Period value
											if (nestedChildItemFields.containsKey(timePeriodFieldId)) {
												Map<String, Object> timePeriod = (Map<String, Object>) nestedChildItemFields
														.get(timePeriodFieldId);
												if (PropertyValidator.isValid(timePeriod)) {
													String title = (String) timePeriod.get("title");
													String selectedYear = String
															.valueOf(timePeriod.get("selectedYear"));
													nestedChildItemFields.put("timePeriod", title + '-' + selectedYear);
												}
											} else if (nestedChildItemFields.containsKey(timePeriodKRFieldId)) {
												Map<String, Object> timePeriod = (Map<String, Object>) nestedChildItemFields
														.get(timePeriodKRFieldId);

												if (PropertyValidator.isValid(timePeriod)) {
													String title = (String) timePeriod.get("title");
													String selectedYear = String
															.valueOf(timePeriod.get("selectedYear"));
													nestedChildItemFields.put("timePeriod", title + '-' + selectedYear);
												}
											}
											// fetch team details
											ArrayList<Object> childTeamIdsRaw = null;

											// Key result team lists are found by containsKey, not
											// by type, and their entries can be plain strings or
											// BasicDBObjects. Each entry is reduced to a team id
											// string before the lookup in teamsMap.
											if (nestedChildItemFields.containsKey(objTeamsFieldId)) {
												childTeamIdsRaw = (ArrayList<Object>) nestedChildItemFields
														.get(objTeamsFieldId);
											} else if (nestedChildItemFields.containsKey(KRTeamsFieldId)) {
												childTeamIdsRaw = (ArrayList<Object>) nestedChildItemFields
														.get(KRTeamsFieldId);
											}

											if (PropertyValidator.isValid(childTeamIdsRaw)) {
												List<String> childTeams = new ArrayList<String>();
												for (Object teamObjRaw : childTeamIdsRaw) {
													String teamId = null;

													// Normalize team reference from raw Mongo payload shapes
													// and resolve only valid team entries.
													if (teamObjRaw instanceof String) {
														teamId = (String) teamObjRaw;
													} else if (teamObjRaw instanceof BasicDBObject) {
														BasicDBObject teamDbObj = (BasicDBObject) teamObjRaw;
														// "_id" is tried before "id". A document with
														// neither falls back to its whole string form, which
														// resolves to a team only if it matches a team id.
														if (teamDbObj.containsField("_id")) {
															teamId = teamDbObj.get("_id").toString();
														} else if (teamDbObj.containsField("id")) {
															teamId = teamDbObj.get("id").toString();
														} else {
															teamId = teamDbObj.toString();
														}
													} else if (teamObjRaw != null) {
														teamId = teamObjRaw.toString();
													}

													if (PropertyValidator.isValid(teamId)) {
														Team teamObj = teamsMap.get(teamId);
														if (PropertyValidator.isValid(teamObj)) {
															childTeams.add(teamObj.getTitle());
														}
													}
												}

												if (!childTeams.isEmpty()) {
													nestedChildItemFields.put("teams", childTeams);
												}
											}
										}
										if (PropertyValidator.isValid(nestedItem.getStatus())) {
											if ("Done".equalsIgnoreCase(nestedItem.getStatus().getCategory())) {
												keyResultsCompleted++;
												groupKeyResultsCompleted++;
												continue;
											} else if ("ToDo".equalsIgnoreCase(nestedItem.getStatus().getCategory())) {
												if (!PropertyValidator.isValid(nestedItem.getStatus().getColor())) {
													nestedItem.getStatus().setColor("#E79362");
												}
												keyResultsNotStarted++;
												groupKeyResultsNotStarted++;
												continue;
											} else if ("InProgress"
													.equalsIgnoreCase(nestedItem.getStatus().getCategory())) {
												if (!PropertyValidator.isValid(nestedItem.getStatus().getColor())) {
													nestedItem.getStatus().setColor("#3792C9");
												}
												keyResultsInProgress++;
												groupKeyResultsInProgress++;
												continue;
											} else {
												if (!PropertyValidator.isValid(nestedItem.getStatus().getColor())) {
													nestedItem.getStatus().setColor("#983541");
												}
											}
										}
									}
								}
								fields.put("groupKeyResultsCompleted", groupKeyResultsCompleted);
								fields.put("groupKeyResultsInProgress", groupKeyResultsInProgress);
								fields.put("groupKeyResultsNotStarted", groupKeyResultsNotStarted);
								fields.put("groupObjectivesCompleted", groupObjectivesCompleted);
								fields.put("groupObjectivesInProgress", groupObjectivesInProgress);
								fields.put("groupObjectivesNotStarted", groupObjectivesNotStarted);
							}
						}

						if (PropertyValidator.isValid(objectiveGrp.getBaseItemLinks())) {
							// Session ids are deduplicated per group, so a collection linked twice
							// from one group counts once. The same collection linked from two
							// groups of a theme counts twice. Example: links to s1, s1 and s2,
							// where s2 is archived, add 1.
							Set<String> collectionIds = objectiveGrp.getBaseItemLinks().stream()
									.filter(l -> (EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(l.getLinkType())
											&& PropertyValidator.isValid(l.getSessionId())))
									.map(BaseItemLink::getSessionId).collect(Collectors.toSet());
							if (PropertyValidator.isValid(collectionIds)) {
								for (String cid : collectionIds) {
									if (workSpaceMap.containsKey(cid)) {
										totalCollections++;
									}
								}
							}
						}

						objectiveGroupsIds.add(objectiveGrp.getId());
						objectiveGrp.setFields(fields);

						meta.put("objectivesCompleted", objectivesCompleted);
						meta.put("objectivesInProgress", objectivesInProgress);
						meta.put("objectivesNotStarted", objectivesNotStarted);
						meta.put("keyResultsCompleted", keyResultsCompleted);
						meta.put("keyResultsInProgress", keyResultsInProgress);
						meta.put("keyResultsNotStarted", keyResultsNotStarted);
						meta.put("objectiveGroupIds", objectiveGroupsIds);
						meta.put("objectiveIds", objectiveIds);
						meta.put("keyResultIds", keyResultIds);
						meta.put("totalKeyResults", totalKeyResults);
						meta.put("totalObjectives", totalObjectives);
						meta.put("totalCollections", totalCollections);

						themeWithGroup.put("meta", meta);
						themeWithGroup.put(objectiveGrp.getId(), objectiveGrp);
						themesMap.put(objectiveGrp.getLinkedCustomView(), themeWithGroup);

					} else if (!PropertyValidator.isValid(objectiveGrp.getLinkedCustomView())
							&& themeIds.contains("-1")) {

						Map<String, Object> themeWithGroup = themesMap.getOrDefault("-1", new HashMap<String, Object>());
						Map<String, Object> meta = (Map<String, Object>) themeWithGroup.getOrDefault("meta",
								new HashMap<String, Object>());

						Set<String> objectiveGroupsIds = (HashSet<String>) meta.getOrDefault("objectiveGroupIds",
								new HashSet<String>());
						int totalObjectives = (int) meta.getOrDefault("totalObjectives", 0);
						int totalKeyResults = (int) meta.getOrDefault("totalKeyResults", 0);
						int totalCollections = (int) meta.getOrDefault("totalCollections", 0);

						int keyResultsCompleted = (int) meta.getOrDefault("keyResultsCompleted", 0);
						int keyResultsInProgress = (int) meta.getOrDefault("keyResultsInProgress", 0);
						int keyResultsNotStarted = (int) meta.getOrDefault("keyResultsNotStarted", 0);
						int objectivesCompleted = (int) meta.getOrDefault("objectivesCompleted", 0);
						int objectivesInProgress = (int) meta.getOrDefault("objectivesInProgress", 0);
						int objectivesNotStarted = (int) meta.getOrDefault("objectivesNotStarted", 0);

						Map<String, Object> fields = objectiveGrp.getFields();
						if (!PropertyValidator.isValid(fields)) {
							fields = new HashMap<String, Object>();
						}

						// fields specific to objectiveGroup
						int groupKeyResultsCompleted = (int) fields.getOrDefault("groupKeyResultsCompleted", 0);
						int groupKeyResultsInProgress = (int) fields.getOrDefault("groupKeyResultsInProgress", 0);
						int groupKeyResultsNotStarted = (int) fields.getOrDefault("groupKeyResultsNotStarted", 0);
						int groupObjectivesCompleted = (int) fields.getOrDefault("groupObjectivesCompleted", 0);
						int groupObjectivesInProgress = (int) fields.getOrDefault("groupObjectivesInProgress", 0);
						int groupObjectivesNotStarted = (int) fields.getOrDefault("groupObjectivesNotStarted", 0);

						Set<String> objectiveIds = (HashSet<String>) meta.getOrDefault("objectiveIds",
								new HashSet<String>());
						Set<String> keyResultIds = (HashSet<String>) meta.getOrDefault("keyResultIds",
								new HashSet<String>());
						if (PropertyValidator.isValid(objectiveGrp.getBaseItemList())) {
							totalObjectives += objectiveGrp.getBaseItemList().size();

							for (BaseItem objective : objectiveGrp.getBaseItemList()) {
								objectiveIds.add(objective.getId());
								// In the "-1" branch an objective's status is counted only when it
								// has children. An objective with no key results adds to
								// totalObjectives but to none of the completed, in-progress or
								// not-started counters.
								if (PropertyValidator.isValid(objective.getBaseItemList())) {
									if (PropertyValidator.isValid(objective.getStatus())) {
										if ("Done".equalsIgnoreCase(objective.getStatus().getCategory())) {
											objectivesCompleted++;
											groupObjectivesCompleted++;
											if (!PropertyValidator.isValid(objective.getStatus().getColor())) {
												objective.getStatus().setColor("#3FCA93");
											}
										} else if ("ToDo".equalsIgnoreCase(objective.getStatus().getCategory())) {
											objectivesNotStarted++;
											groupObjectivesNotStarted++;
											if (!PropertyValidator.isValid(objective.getStatus().getColor())) {
												objective.getStatus().setColor("#E79362");
											}
										} else if ("InProgress"
												.equalsIgnoreCase(objective.getStatus().getCategory())) {
											objectivesInProgress++;
											groupObjectivesInProgress++;
											if (!PropertyValidator.isValid(objective.getStatus().getColor())) {
												objective.getStatus().setColor("#3792C9");
											}
										} else {
											if (!PropertyValidator.isValid(objective.getStatus().getColor())) {
												objective.getStatus().setColor("#983541");
											}
										}
									}

									// totalKeyResults counts only children whose type is "KR"
									// (case-insensitive), while the loop below adds every child's
									// id and status to the key result counters. Example: an
									// objective with children of types KR, KR and Task adds 2 to
									// totalKeyResults but three ids to keyResultIds.
									totalKeyResults += (int) objective.getBaseItemList().stream()
											.filter(b -> ("KR".equalsIgnoreCase(b.getType()))).count();

									for (BaseItem baseItem : objective.getBaseItemList()) {
										keyResultIds.add(baseItem.getId());

										// The "-1" branch reads only the key result responsible
										// and time period fields and does not resolve teams.
										Map<String, Object> baseItemFields = baseItem.getFields();
										if (PropertyValidator.isValid(baseItemFields)) {
											Map<String, Object> responsible = (Map<String, Object>) baseItemFields
													.get(KRResponsibleFieldId);
											if (PropertyValidator.isValid(responsible)) {
												baseItemFields.put("responsible", responsible.get("fullName"));
											}

											Map<String, Object> timePeriod = (Map<String, Object>) baseItemFields
													.get(timePeriodKRFieldId);
											if (PropertyValidator.isValid(timePeriod)) {
												String title = (String) timePeriod.get("title");
												String selectedYear = String.valueOf(timePeriod.get("selectedYear"));
												baseItemFields.put("timePeriod", title + '-' + selectedYear);
											}
										}
										if (PropertyValidator.isValid(baseItem.getStatus())) {
											if ("Done".equalsIgnoreCase(baseItem.getStatus().getCategory())) {
												keyResultsCompleted++;
												groupKeyResultsCompleted++;
												if (!PropertyValidator.isValid(baseItem.getStatus().getColor())) {
													baseItem.getStatus().setColor("#3FCA93");
												}
											} else if ("ToDo".equalsIgnoreCase(baseItem.getStatus().getCategory())) {
												keyResultsNotStarted++;
												groupKeyResultsNotStarted++;
												if (!PropertyValidator.isValid(baseItem.getStatus().getColor())) {
													baseItem.getStatus().setColor("#E79362");
												}
											} else if ("InProgress"
													.equalsIgnoreCase(baseItem.getStatus().getCategory())) {
												keyResultsInProgress++;
												groupKeyResultsInProgress++;
												if (!PropertyValidator.isValid(baseItem.getStatus().getColor())) {
													baseItem.getStatus().setColor("#3792C9");
												}
											} else {
												if (!PropertyValidator.isValid(baseItem.getStatus().getColor())) {
													baseItem.getStatus().setColor("#983541");
												}
											}
										}
									}
								}
							}
						}
						if (PropertyValidator.isValid(objectiveGrp.getBaseItemLinks())) {
							Set<String> collectionIds = objectiveGrp.getBaseItemLinks().stream()
									.filter(l -> (EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(l.getLinkType())
											&& PropertyValidator.isValid(l.getSessionId())))
									.map(BaseItemLink::getSessionId).collect(Collectors.toSet());
							if (PropertyValidator.isValid(collectionIds)) {
								for (String cid : collectionIds) {
									if (workSpaceMap.containsKey(cid)) {
										totalCollections++;
									}
								}
							}
						}
						fields.put("groupKeyResultsCompleted", groupKeyResultsCompleted);
						fields.put("groupKeyResultsInProgress", groupKeyResultsInProgress);
						fields.put("groupKeyResultsNotStarted", groupKeyResultsNotStarted);
						fields.put("groupObjectivesCompleted", groupObjectivesCompleted);
						fields.put("groupObjectivesInProgress", groupObjectivesInProgress);
						fields.put("groupObjectivesNotStarted", groupObjectivesNotStarted);
						objectiveGrp.setFields(fields);

						objectiveGroupsIds.add(objectiveGrp.getId());
						meta.put("objectivesCompleted", objectivesCompleted);
						meta.put("objectivesInProgress", objectivesInProgress);
						meta.put("objectivesNotStarted", objectivesNotStarted);
						meta.put("keyResultsCompleted", keyResultsCompleted);
						meta.put("keyResultsInProgress", keyResultsInProgress);
						meta.put("keyResultsNotStarted", keyResultsNotStarted);
						meta.put("objectiveGroupIds", objectiveGroupsIds);
						meta.put("keyResultIds", keyResultIds);
						meta.put("objectiveIds", objectiveIds);
						meta.put("totalCollections", totalCollections);
						meta.put("totalKeyResults", totalKeyResults);
						meta.put("totalObjectives", totalObjectives);
						themeWithGroup.put("meta", meta);
						themeWithGroup.put(objectiveGrp.getId(), objectiveGrp);
						themesMap.put("-1", themeWithGroup);
					}
				}
				LOGGER.debug("Step [Populate Themes Map]: {}ms", System.currentTimeMillis() - stepStartTime);
				// With a time period filter, every requested theme that ended up with no groups
				// still gets an entry with zero counters and empty id sets. Without that filter,
				// such themes are simply absent.
				if (PropertyValidator.isValid(timePeriods) && !timePeriods.isEmpty()) {
					for (String themeId : themeIds) {
						if (themeId != null && !themesMap.containsKey(themeId)) {
							Map<String, Object> emptyMeta = new LinkedHashMap<>();
							emptyMeta.put("totalObjectives", 0);
							emptyMeta.put("totalKeyResults", 0);
							emptyMeta.put("totalCollections", 0);
							emptyMeta.put("objectivesCompleted", 0);
							emptyMeta.put("objectivesInProgress", 0);
							emptyMeta.put("objectivesNotStarted", 0);
							emptyMeta.put("keyResultsCompleted", 0);
							emptyMeta.put("keyResultsInProgress", 0);
							emptyMeta.put("keyResultsNotStarted", 0);
							emptyMeta.put("objectiveGroupIds", new LinkedHashSet<String>());
							emptyMeta.put("objectiveIds", new LinkedHashSet<String>());
							emptyMeta.put("keyResultIds", new LinkedHashSet<String>());

							Map<String, Object> emptyTheme = new LinkedHashMap<>();
							emptyTheme.put("meta", emptyMeta);
							themesMap.put(themeId, emptyTheme);
						}
					}
				}
				resultMap.put("themes", themesMap);
				// stepStartTime still dates from the start of the themes map loop, so this time
				// includes filling empty themes.
				LOGGER.debug("Step [Build themesMap]: {}ms (themes in result: {})",
						System.currentTimeMillis() - stepStartTime, themesMap != null ? themesMap.size() : 0);
			} else {
				resultMap.put("error", true);
			}
		}
		LOGGER.debug("getObjectivesHierarchy total api time: {}ms", System.currentTimeMillis() - apiStartTime);
		return resultMap;
	}


}
