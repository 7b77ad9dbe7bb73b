package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose public methods run in a transaction. The private helpers here share the
 * caller's transaction and are not proxied on their own.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(StatsServiceImpl.class);
	

	/**
	 * Turns one link into a map of display fields under "linkDataByAttribute", plus the resolved
	 * team and container objects that putDependenciesData reads back. Returns an empty map for an
	 * invalid link, unresolved ends or any exception.
	 */
	private HashMap<String, Object> processKendisDependencies(ItemLink link,
			HashMap<String, Object> teamContainersMapById,
			HashMap<String, Container> containersMapById,
			HashMap<String, Team> teamMapById,
			HashMap<String, DBObject> stateItemsMapById,
			HashMap<String, DBObject> stateItemsMapByTeamContainerId) {
		HashMap<String, Object> responce = new HashMap<>();
		try {
			if (PropertyValidator.isValid(link)
					&& PropertyValidator.isValid(link.getId())) {

				// cloning the link status object
				if (PropertyValidator.isValid(link.getWfStatus())) {
					// The link gets a new Status holding only id, title and category. The emitted
					// link data carries that copy rather than the status object the link came
					// with. The link itself is still changed in place.
					Status status = link.getWfStatus();

					Status cp_status = new Status();
					cp_status.setId(status.getId());
					cp_status.setTitle(status.getTitle());
					cp_status.setCategory(status.getCategory());

					link.setWfStatus(cp_status);
				}

				// Source Sprint and team objects for link data
				TeamContainer sourceTeamContainer = (TeamContainer) teamContainersMapById
						.get(link.getSourceTeamContainerId());

				Container sourceConatinerId = null;
				Container sourceContainer = null;

				Team sourceTeamId = null;
				Team sourceTeam = null;

				// A team container id with no entry leaves sprint and team null. A found container
				// whose team or container reference is null throws, and that is caught below.
				if (sourceTeamContainer != null) {
					sourceConatinerId = sourceTeamContainer.getContainer();
					sourceContainer = containersMapById.get(sourceConatinerId
							.getId());

					sourceTeamId = sourceTeamContainer.getTeam();
					sourceTeam = teamMapById.get(sourceTeamId.getId());
				}

				// Target Sprint and team objects for link data
				Container targetConatinerId = null;
				Container targetContainer = null;

				Team targetTeamId = null;
				Team targetTeam = null;

				TeamContainer targetTeamContainer = (TeamContainer) teamContainersMapById
						.get(link.getTargetTeamContainerId());

				if (targetTeamContainer != null) {
					targetConatinerId = targetTeamContainer.getContainer();
					targetContainer = containersMapById.get(targetConatinerId
							.getId());

					targetTeamId = targetTeamContainer.getTeam();
					targetTeam = teamMapById.get(targetTeamId.getId());
				}

				// Source item object for link data
				DBObject sourceItem = null;

				// Source item lookup order: user story id, then feature id, then item id, then the
				// item stored under the source team container id.
				if (stateItemsMapById.get(link.getSourceUserStoryId()) != null) {

					sourceItem = stateItemsMapById.get(link
							.getSourceUserStoryId());

				} else if (link.getSourceFeatureId() != null) {
					sourceItem = stateItemsMapById
							.get(link.getSourceFeatureId());

				} else if (stateItemsMapById.get(link
						.getSourceItemId()) != null) {

					sourceItem = stateItemsMapById.get(link.getSourceItemId());
					
				} else if (stateItemsMapByTeamContainerId.get(link
						.getSourceTeamContainerId()) != null) {
					
					sourceItem = stateItemsMapByTeamContainerId.get(link
							.getSourceTeamContainerId());
				}

				// Target item object for link data
				DBObject targetItem = null;

				if (stateItemsMapById.get(link.getTargetUserStoryId()) != null) {

					targetItem = stateItemsMapById.get(link
							.getTargetUserStoryId());

				} else if (link.getTargetFeatureId() != null) {
					targetItem = stateItemsMapById
							.get(link.getTargetFeatureId());

				} else if (stateItemsMapById
						.get(link.getTargetItemId()) != null) {

					targetItem = stateItemsMapById.get(link.getTargetItemId());

				} else if (stateItemsMapByTeamContainerId.get(link
						.getTargetTeamContainerId()) != null) {

					targetItem = stateItemsMapByTeamContainerId.get(link
							.getTargetTeamContainerId());
				}

				HashMap<String, Object> linkDataByAttribute = new HashMap<>();

				// Link data is built only when both team containers and both items resolve.
				// Otherwise the returned map stays empty and holds none of the keys
				// putDependenciesData reads.
				if (PropertyValidator.isValid(sourceTeamContainer)
						&& PropertyValidator.isValid(targetTeamContainer)
						&& PropertyValidator.isValid(sourceItem)
						&& PropertyValidator.isValid(targetItem)) {

						linkDataByAttribute
								.put("createdBy", link.getCreatedBy());

						linkDataByAttribute.put("createdOn",
								link.getCreatedOn());

						linkDataByAttribute.put("description",
								link.getDescription());

						linkDataByAttribute.put("duplicateOfId",
								link.getDuplicateOfId());

						linkDataByAttribute.put("dueDate", link.getDueDate());

						linkDataByAttribute
								.put("eventType", link.getEventType());

						linkDataByAttribute.put("generatedId",
								link.getGeneratedId());

						linkDataByAttribute.put("id", link.getId());

						linkDataByAttribute.put("isManuallyResolved",
								link.getIsManuallyResolved());

						linkDataByAttribute.put("jiraDependency",
								link.getJiraDependency());

						linkDataByAttribute.put("level", link.getLevel());

						linkDataByAttribute.put("customId", link.getCustomId());
						// parentId is the origin item id when set, else the link's own id, always
						// as a string.
						if (link.getOriginItemId() != null) {
							linkDataByAttribute.put("parentId",
									String.valueOf(link.getOriginItemId()));
						} else {
							linkDataByAttribute.put("parentId",
									String.valueOf(link.getId()));
						}
						if (link.getWfStatus() != null) {
							linkDataByAttribute
									.put("wfStatus", link.getWfStatus());
						}

						linkDataByAttribute.put("linkType", link.getType());

						linkDataByAttribute.put("lost", link.getLost());

						linkDataByAttribute.put("oldSate", link.getOldSate());

						linkDataByAttribute.put("originItemId",
								link.getOriginItemId());

						linkDataByAttribute.put("raisedOn",
								link.getRaisedOn());

						linkDataByAttribute.put("resolvedOn",
								link.getResolvedOn());

						linkDataByAttribute.put("rowStatus",
								link.getRowStatus());

						linkDataByAttribute.put("sessionBoardId",
								link.getSessionBoardId());

						// Links built here always carry source 0.
						linkDataByAttribute.put("source", 0);

						linkDataByAttribute.put("sourceItem", sourceItem);

						linkDataByAttribute.put("sourceUserStoryId",
								link.getSourceUserStoryId());

						linkDataByAttribute.put("sourceFeatureId",
								link.getSourceFeatureId());

						linkDataByAttribute.put("sourceJiraId",
								link.getSourceJiraId());

						linkDataByAttribute.put("sourceItemId",
								link.getSourceItemId());

					// The raw Container and Team objects go in as-is. sourceTC below holds a
					// reduced copy of their display fields.
					linkDataByAttribute.put("sourceSprint", sourceContainer);

					linkDataByAttribute.put("sourceTeam", sourceTeam);

					HashMap<String, Object> sourceSprint = new HashMap<>();

					if (sourceContainer != null) {
						sourceSprint.put("id", sourceContainer.getId());
						sourceSprint.put("title", sourceContainer.getTitle());
						sourceSprint.put("label", sourceContainer.getLabel());
						sourceSprint.put("isIPSprint",
								sourceContainer.getIsIPSprint());
						sourceSprint.put("endDate",
								sourceContainer.getEndDate());
						sourceSprint.put("startDate",
								sourceContainer.getStartDate());
					}

					HashMap<String, Object> sourceTeamDetailsMap = new HashMap<>();

					if (sourceTeam != null) {
						sourceTeamDetailsMap.put("color", sourceTeam.getColor());
						sourceTeamDetailsMap.put("id", sourceTeam.getId());
						sourceTeamDetailsMap.put("label", sourceTeam.getLabel());
						sourceTeamDetailsMap.put("title", sourceTeam.getTitle());
					}
					
					HashMap<String, Object> sourceTCMap = new HashMap<>();

					sourceTCMap.put("container", sourceSprint);

					if (sourceTeamContainer != null) {
						sourceTCMap.put("id", sourceTeamContainer.getId());
					} else {
						// "NA" marks a missing team container, while the sprint and team maps stay
						// empty but present.
						sourceTCMap.put("id", "NA");
					}

					sourceTCMap.put("team", sourceTeamDetailsMap);

					linkDataByAttribute.put("sourceTC", sourceTCMap);

					linkDataByAttribute.put("sourceTeamContainerId",
							link.getSourceTeamContainerId());

					linkDataByAttribute.put("sourceUserStoryId",
							link.getSourceUserStoryId());

					linkDataByAttribute.put("status", link.getStatus());

					linkDataByAttribute.put("syncTfs", link.getSyncTfs());

					linkDataByAttribute.put("targetItem", targetItem);

					linkDataByAttribute.put("targetFeatureId",
							link.getTargetFeatureId());

					linkDataByAttribute.put("targetUserStoryId",
							link.getTargetUserStoryId());

					linkDataByAttribute.put("targetJiraId",
							link.getTargetJiraId());

					linkDataByAttribute.put("targetItemId",
							link.getTargetItemId());

					linkDataByAttribute.put("targetSprint", targetContainer);

					linkDataByAttribute.put("targetTeam", targetTeam);

					HashMap<String, Object> targeteSprint = new HashMap<>();
					if (targetContainer != null) {
						targeteSprint.put("id", targetContainer.getId());
						targeteSprint.put("title", targetContainer.getTitle());
						targeteSprint.put("label", targetContainer.getLabel());
						targeteSprint.put("isIPSprint",
								targetContainer.getIsIPSprint());
						targeteSprint.put("endDate",
								targetContainer.getEndDate());
						targeteSprint.put("startDate",
								targetContainer.getStartDate());
					}

					HashMap<String, Object> targetTeamDetailsMap = new HashMap<>();

					if (targetTeam != null) {
						targetTeamDetailsMap.put("color", targetTeam.getColor());
						targetTeamDetailsMap.put("id", targetTeam.getId());
						targetTeamDetailsMap.put("label", targetTeam.getLabel());
						targetTeamDetailsMap.put("title", targetTeam.getTitle());
					}
					
					HashMap<String, Object> targetTCMap = new HashMap<>();

					targetTCMap.put("container", targeteSprint);

					if (targetTeamContainer != null) {
						targetTCMap.put("id", targetTeamContainer.getId());
					} else {
						targetTCMap.put("id", "NA");
					}

					targetTCMap.put("team", targetTeamDetailsMap);

					linkDataByAttribute.put("targetTC", targetTCMap);

					linkDataByAttribute.put("targetTeamContainerId",
							link.getTargetTeamContainerId());

					linkDataByAttribute.put("targetUserStoryId",
							link.getTargetUserStoryId());

					linkDataByAttribute.put("title", link.getTitle());

					linkDataByAttribute.put("type", link.getType());

					if (link.getType().contains("Related")) {

						linkDataByAttribute.put("type", "Related");

					}
					// The three checks run in order and each overwrites the last, so a type
					// containing both "Forward" and "Reverse" ends as "Predecessor". A type
					// matching none keeps its raw value, and a null type throws, which leaves the
					// response empty.
					if (link.getType().contains("Forward")) {

						linkDataByAttribute.put("type", "Successor");

					}
					if (link.getType().contains("Reverse")) {

						linkDataByAttribute.put("type", "Predecessor");

					}
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());

					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());

					// The response keys are filled only here, at the end. An exception anywhere
					// above therefore returns an empty map, never a partial one.
					responce.put("linkDataByAttribute", linkDataByAttribute);
					responce.put("sourceTeamId", sourceTeamId);
					responce.put("targetTeamId", targetTeamId);
					responce.put("targetContainer", targetContainer);
					responce.put("sourceContainer", sourceContainer);
				}
			}
			return responce;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return responce;
		}
	}

	/**
	 * Adds one processed link to the bucket named by teamOrBoardDepndencyFlag. The caller must add
	 * that flag and the matching bucket maps, since processKendisDependencies does not put them.
	 * Counters must be stored as Integer for the (int) casts. A missing bucket or null status
	 * category throws, which is logged with earlier increments already applied.
	 */
	@SuppressWarnings("unchecked")
	private void putDependenciesData(
			HashMap<String, Object> processedDependencies) {
		try {
			Team sourceTeamId = (Team) processedDependencies.get("sourceTeamId");
			Team targetTeamId = (Team) processedDependencies.get("targetTeamId");
			Container targetContainer = (Container) processedDependencies.get("targetContainer");
			Container sourceContainer = (Container) processedDependencies.get("sourceContainer");
			HashMap<String, Object> linkDataByAttribute = (HashMap<String, Object>) processedDependencies.get("linkDataByAttribute");
			String teamOrBoardDepndencyFlag = (String) processedDependencies.get("teamOrBoardDepndencyFlag");
			HashMap<String, Object> currentStateLinksMapsByTeamId = (HashMap<String, Object>) processedDependencies.get("currentStateLinksMapsByTeamId");
			HashMap<String, Object> currentLinksBySprintReceived = (HashMap<String, Object>) processedDependencies.get("currentLinksBySprintReceived");
			HashMap<String, Object> currentLinksBySprintCreater = (HashMap<String, Object>) processedDependencies.get("currentLinksBySprintCreater");
			HashMap<String, Object> boardDependency = (HashMap<String, Object>) processedDependencies.get("boardDependency");
			
			// A link counts once as "created" for its source team and once as "received" for its
			// target team. Each team id must already map to a structure with int currentTotal,
			// totalOpen and totalResolved plus "open" and "resolved" maps.
			if ("teamDependencies".equals(teamOrBoardDepndencyFlag)) {
				if (sourceTeamId != null) {
					HashMap<String, Object> getSourceTeamData = (HashMap<String, Object>) currentStateLinksMapsByTeamId
							.get(sourceTeamId.getId());
					HashMap<String, Object> getSourceTeamCreatedLinks = (HashMap<String, Object>) getSourceTeamData
							.get("created");
					// currentTotal rises for every link. Open and resolved figures move only when
					// a workflow status exists, so the two may sum to less than currentTotal.
					getSourceTeamCreatedLinks
							.put("currentTotal",
									(int) getSourceTeamCreatedLinks
											.get("currentTotal") + 1);
					if (linkDataByAttribute.get("wfStatus") != null) {
						Status linkStatus = (Status) linkDataByAttribute
								.get("wfStatus");
						// Any category other than "Done", including other spellings, counts as
						// open.
						if (!linkStatus.getCategory().equals("Done")) {
							// adding to created open links
							getSourceTeamCreatedLinks.put("totalOpen",
									(int) getSourceTeamCreatedLinks
											.get("totalOpen") + 1);
							HashMap<String, Object> getSourceTeamCreatedOpenLinks = (HashMap<String, Object>) getSourceTeamCreatedLinks
									.get("open");
							if (linkDataByAttribute.get("originItemId") != null) {
								// Open and resolved maps are keyed by origin item id, falling back
								// to link id, while the counters rise per call. Two links sharing
								// one origin give totalOpen 2 but only one map entry, the later
								// link.
								getSourceTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getSourceTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						} else if (linkStatus.getCategory().equals("Done")) {
							// adding to created resolved links
							getSourceTeamCreatedLinks.put("totalResolved",
									(int) getSourceTeamCreatedLinks
											.get("totalResolved") + 1);
							HashMap<String, Object> getSourceTeamResolvedLinks = (HashMap<String, Object>) getSourceTeamCreatedLinks
									.get("resolved");
							if (linkDataByAttribute.get("originItemId") != null) {
								getSourceTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getSourceTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						}
					}
				}
				if (targetTeamId != null) {
					HashMap<String, Object> getTargetTeamData = (HashMap<String, Object>) currentStateLinksMapsByTeamId
							.get(targetTeamId.getId());
					HashMap<String, Object> getTargetTeamCreatedLinks = (HashMap<String, Object>) getTargetTeamData
							.get("received");
					getTargetTeamCreatedLinks
							.put("currentTotal",
									(int) getTargetTeamCreatedLinks
											.get("currentTotal") + 1);
					if (linkDataByAttribute.get("wfStatus") != null) {
						Status linkStatus = (Status) linkDataByAttribute
								.get("wfStatus");
						if (!linkStatus.getCategory().equals("Done")) {
							// adding to received open links
							getTargetTeamCreatedLinks.put("totalOpen",
									(int) getTargetTeamCreatedLinks
											.get("totalOpen") + 1);
							HashMap<String, Object> getTargetTeamCreatedOpenLinks = (HashMap<String, Object>) getTargetTeamCreatedLinks
									.get("open");
							if (linkDataByAttribute.get("originItemId") != null) {
								getTargetTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getTargetTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						} else if (linkStatus.getCategory().equals("Done")) {
							// adding to received resolved links
							getTargetTeamCreatedLinks.put("totalResolved",
									(int) getTargetTeamCreatedLinks
											.get("totalResolved") + 1);
							HashMap<String, Object> getTargetTeamResolvedLinks = (HashMap<String, Object>) getTargetTeamCreatedLinks
									.get("resolved");
							if (linkDataByAttribute.get("originItemId") != null) {
								getTargetTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getTargetTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						}
					}
				}
			} else if ("sprintDependencies".equals(teamOrBoardDepndencyFlag)) {
				// Sprint lists are created on first use and keyed by the container id as a string.
				// The same link map is added to both the target's received list and the source's
				// created list.
				if (targetContainer != null) {
					if (currentLinksBySprintReceived.get(String.valueOf(targetContainer
							.getId())) == null) {
						currentLinksBySprintReceived.put(
								String.valueOf(targetContainer.getId()),
								new ArrayList<HashMap<String, Object>>());
					}
					ArrayList<Object> getTargetSprintData = (ArrayList<Object>) currentLinksBySprintReceived
							.get(String.valueOf(targetContainer.getId()));
					getTargetSprintData.add(linkDataByAttribute);
				}
				if (sourceContainer != null) {
					if (currentLinksBySprintCreater.get(String.valueOf(sourceContainer
							.getId())) == null) {
						currentLinksBySprintCreater.put(
								String.valueOf(sourceContainer.getId()),
								new ArrayList<HashMap<String, Object>>());
					}
					ArrayList<Object> getTargetSprintData = (ArrayList<Object>) currentLinksBySprintCreater
							.get(String.valueOf(sourceContainer.getId()));
					getTargetSprintData.add(linkDataByAttribute);
				}
			} else {
				// For board dependencies, the workflow status category decides open or resolved
				// when present. Without it the plain status string is used instead. Values other
				// than "Open" and "Resolved" count only toward currentTotal, and a null status
				// throws.
				boardDependency
						.put("currentTotal",
								(int) boardDependency.get("currentTotal") + 1);
				if (linkDataByAttribute.get("wfStatus") != null) {
					Status linkStatus = (Status) linkDataByAttribute
							.get("wfStatus");
					if (!linkStatus.getCategory().equals("Done")) {
						// adding to created open links
						boardDependency.put("totalOpen",
								(int) boardDependency.get("totalOpen") + 1);
						HashMap<String, Object> getCreatedOpenLinks = (HashMap<String, Object>) boardDependency
								.get("open");
						if (linkDataByAttribute.get("originItemId") != null) {
							getCreatedOpenLinks.put(
									String.valueOf(linkDataByAttribute
											.get("originItemId")),
									linkDataByAttribute);
						} else {
							getCreatedOpenLinks.put(
									String.valueOf(linkDataByAttribute
											.get("id")), linkDataByAttribute);
						}
					} else if (linkStatus.getCategory().equals("Done")) {
						// adding to created resolved links
						boardDependency
								.put("totalResolved",
										(int) boardDependency
												.get("totalResolved") + 1);
						HashMap<String, Object> getResolvedLinks = (HashMap<String, Object>) boardDependency
								.get("resolved");
						if (linkDataByAttribute.get("originItemId") != null) {
							getResolvedLinks.put(
									String.valueOf(linkDataByAttribute
											.get("originItemId")),
									linkDataByAttribute);
						} else {
							getResolvedLinks.put(
									String.valueOf(linkDataByAttribute
											.get("id")), linkDataByAttribute);
						}
					}
				} else if (linkDataByAttribute.get("status").equals("Open")) {
					// adding to created open links
					boardDependency.put("totalOpen",
							(int) boardDependency.get("totalOpen") + 1);
					HashMap<String, Object> getCreatedOpenLinks = (HashMap<String, Object>) boardDependency
							.get("open");
					if (linkDataByAttribute.get("originItemId") != null) {
						getCreatedOpenLinks.put(
								String.valueOf(linkDataByAttribute
										.get("originItemId")),
								linkDataByAttribute);
					} else {
						getCreatedOpenLinks.put(
								String.valueOf(linkDataByAttribute.get("id")),
								linkDataByAttribute);
					}
				} else if (linkDataByAttribute.get("status").equals("Resolved")) {
					// adding to created resolved links
					boardDependency.put("totalResolved",
							(int) boardDependency.get("totalResolved") + 1);
					HashMap<String, Object> getResolvedLinks = (HashMap<String, Object>) boardDependency
							.get("resolved");
					if (linkDataByAttribute.get("originItemId") != null) {
						getResolvedLinks.put(
								String.valueOf(linkDataByAttribute
										.get("originItemId")),
								linkDataByAttribute);
					} else {
						getResolvedLinks.put(
								String.valueOf(linkDataByAttribute.get("id")),
								linkDataByAttribute);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Fills source and target items only for link types containing "Reverse" or "Related". Other
	 * types, or a null type after logging, give an empty map. Ids are turned into strings before
	 * lookup, so the map keys must use that same string form. An id with no entry stores null
	 * under its key.
	 */
	private HashMap<String, DBObject> checkTFSDependencyDirection(
			ItemJiraDependency link,
			HashMap<String, DBObject> stateItemsMapById) {
		HashMap<String, DBObject> linkItems = new HashMap<>();
		try {
			if (link.getTfsLinkType().contains("Reverse")
					|| link.getTfsLinkType().contains("Related")) {
				linkItems.put("linkSourceItem", stateItemsMapById.get(String
						.valueOf(link.getSourceItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String
						.valueOf(link.getTargetItemId())));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkItems;
	}

}
