package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

	/**
	 * Process Kendis dependencies for a single item
	 * 
	 * @param item The item to process
	 * @param itemDependenciesMap Map to store dependencies
	 * @param dependencyItems Set of dependency item IDs
	 * @param sessionBoard The session board
	 * @param linkedJiraKeys Set of linked Jira keys
	 * @param containerIds Set of container IDs
	 * @param itemLinkMap Map of item links
	 * @param itemJiraDependencyMap Map of Jira dependencies
	 * @param teamContainerMap Map of team containers
	 * @param sessionBoardMap Map of session boards
	 * @param tenant The tenant
	 * @param teamContainerIds Set of team container IDs
	 * @param boardWithLinkTypesMap Map of board link types
	 * @param conversationMap Map of conversations
	 * @throws Exception if processing fails
	 */
	private void processJiraKendisDependencies(Item item, Map<String, Object> itemDependenciesMap, //NOSONAR
			Set<String> dependencyItems, SessionBoard sessionBoard, Set<String> linkedJiraKeys, Set<String> containerIds,
			Map<String, ItemLink> itemLinkMap, Map<String, ItemJiraDependency> itemJiraDependencyMap,
			Map<String, TeamContainer> teamContainerMap, Map<String, SessionBoard> sessionBoardMap, String tenant,
			Set<String> teamContainerIds, Map<String, Object> boardWithLinkTypesMap,
			Map<String, Conversation> conversationMap) throws Exception {
		// Fills the caller's collections in two passes: first the item's own outgoing links, then
		// incoming links where it is the target. Every Set and Map argument is changed in place,
		// and nothing is returned. sessionBoard and its session must be non-null, because their
		// titles and ids are read without checks.
		LOGGER.debug("Processing Kendis dependencies for item: {}", item.getJiraKey());
		long startTime = System.currentTimeMillis();
		Set<String> fetchedDependencies = new HashSet<>();
		// First process outgoing links (where the item is the source)
		if (PropertyValidator.isValid(item.getItemLinks())) {
			for (ItemLink itemLinkRef : item.getItemLinks()) {
				// Get the itemLink from the map instead of fetching it individually
				ItemLink itemLink = itemLinkMap.get(itemLinkRef.getId());

				// Skip if not found in the map
				if (itemLink == null) {
					LOGGER.warn("ItemLink not found in map for ID: {}", itemLinkRef.getId());
					continue;
				}

				if (PropertyValidator.isValid(itemLink.getType())) {
					Map<String, Object> dependencyMap = new HashMap<>();
					// Populate responsible user and image
					if (PropertyValidator.isValid(itemLink.getResponsible())) {
						User responsible = itemLink.getResponsible();
						LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsible.getUserName(),
								itemLink.getId());
						dependencyMap.put("responsibleUserId", responsible.getId());
						dependencyMap.put("responsibleUserName", responsible.getUserName());
						dependencyMap.put("responsibleFullName", responsible.getFullName());
						dependencyMap.put("responsibleImage", responsible.getPicturePath());
					}

					if (PropertyValidator.isValid(itemLink.getReporter())) {
						User reporter = itemLink.getReporter();
						LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(),
								itemLink.getId());
						dependencyMap.put("reporterUserId", reporter.getId());
						dependencyMap.put("reporterUserName", reporter.getUserName());
						dependencyMap.put("reporterFullName", reporter.getFullName());
						dependencyMap.put("reporterImage", reporter.getPicturePath());
					}

					dependencyMap.put("customId", itemLink.getCustomId());
					addCommentsToDependency(dependencyMap, itemLink.getConversations(), conversationMap);
					dependencyMap.put("type", itemLink.getType());
					dependencyMap.put("targetKey", itemLink.getTargetJiraId());
					// The target key and the fetched id are recorded before the target and source
					// ids are resolved below. A link that is later skipped for lacking either id
					// still leaves its entries in linkedJiraKeys and fetchedDependencies.
					linkedJiraKeys.add(itemLink.getTargetJiraId());

					// The incoming pass reads these ids to avoid emitting a link twice, and the
					// final log reports their count.
					fetchedDependencies.add(itemLink.getId());
					dependencyMap.put("sourceTeamContainerId", itemLink.getSourceTeamContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
						teamContainerIds.add(itemLink.getSourceTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
						teamContainerIds.add(itemLink.getTargetTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getSourceContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					dependencyMap.put("targetTeamContainerId", itemLink.getTargetTeamContainerId());
					dependencyMap.put("sourceContainerId", itemLink.getSourceContainerId());
					dependencyMap.put("targetContainerId", itemLink.getTargetContainerId());
					dependencyMap.put("sessionBoardId", itemLink.getSessionBoardId());
					dependencyMap.put("sourceSessionId", itemLink.getSourceSessionId());
					dependencyMap.put("targetSessionId", itemLink.getTargetSessionId());
					dependencyMap.put("sourceKey", item.getJiraKey());
					dependencyMap.put("description", itemLink.getDescription());
					dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());
					if (PropertyValidator.isValid(itemLink.getWfStatus())) {
						dependencyMap.put("dependencyStatus", itemLink.getWfStatus().getTitle());
						dependencyMap.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
					}
					dependencyMap.put("richDescription", itemLink.getRichDescription());
					dependencyMap.put("dueDate", itemLink.getDueDate());
					dependencyMap.put("dependencyId", itemLink.getId());
					dependencyMap.put("solutionId", itemLink.getSolutionId());
					dependencyMap.put("raisedOn", itemLink.getRaisedOn());
					dependencyMap.put("linkOrigin", "kendis");
					// A user story id wins over a feature id, which wins over a plain item id. If
					// none is set, the link is dropped and its map is never stored.
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						dependencyMap.put("targetItemId", itemLink.getTargetItemId());
					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						dependencyMap.put("sourceItemId", itemLink.getSourceItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					// itemDependenciesMap is keyed by the other item's id. A later link to the
					// same item replaces the earlier entry. Both ends are added to
					// dependencyItems.
					if (PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						dependencyItems.add(dependencyMap.get("targetItemId").toString());
						dependencyItems.add(item.getId());
						itemDependenciesMap.put(dependencyMap.get("targetItemId").toString(), dependencyMap);

						if (PropertyValidator.isValid(item.getSolutionBoard())) {
							// The key is added only for solution boards. Otherwise it is absent
							// rather than false.
							dependencyMap.put("isSolutionOnly", true);
						}
						String jiraLinkType = itemLink.getType();
						// The link type may carry a direction suffix after the first dash. For
						// example, "X-IN" gives lookup key "X" and direction "IN". A type with no
						// dash is used whole as the key.
						String linkTypeId = jiraLinkType.split("-")[0];
						Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap
								.get(linkTypeId);
						if (attribute != null) {
							String id = (String) attribute.get("id");
							// A definition whose id matches the key maps "IN" to the inward name
							// with a forward arrow. Any other suffix gives the outward name with a
							// reverse arrow. With no suffix, the inward name is used and
							// arrowDirection is not set.
							if (linkTypeId.equalsIgnoreCase(id)) {
								if (jiraLinkType.split("-").length > 1) {
									String direction = jiraLinkType.split("-")[1];
									if (direction.equalsIgnoreCase("IN")) {
										String inward = (String) attribute.get("inward");
										dependencyMap.put("type", inward);
										dependencyMap.put("arrowDirection", "forward");
									} else {
										String outward = (String) attribute.get("outward");
										dependencyMap.put("type", outward);
										dependencyMap.put("arrowDirection", "reverse");
									}
								} else {
									dependencyMap.put("type", (String) attribute.get("inward"));									
								}
							} else if (id == null && PropertyValidator.isValid(attribute.get("referenceName"))) {
								if (linkTypeId.equalsIgnoreCase(attribute.get("referenceName").toString())) {
									String name = (String) attribute.get("name");
									dependencyMap.put("type", name);
								}
							}
						}
						else if (jiraLinkType.equalsIgnoreCase(linkTypeId)
								&& PropertyValidator.isValid(itemLink.getLineDirection())) {
							if ("Forward".equalsIgnoreCase(itemLink.getLineDirection())) {
								dependencyMap.put("type", jiraLinkType);
								dependencyMap.put("shouldReverse", true);
							}
						}
					
						// The type must be non-null here, because toString is called on it.
						// Matching is case-insensitive, and any type outside these six is labelled
						// "alm".
						if ("Depends On".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated With".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated By".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
							dependencyMap.put("linkType", "kendis");
						} else {
							dependencyMap.put("linkType", "alm");
						}
	
					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
					}
				}
			}
		}

		// Then process incoming links (where the item is the target)
		List<ItemLink> targetItemLinks = fetchTargetItemLinksWithAggregation(item.getId(), tenant);
		if (PropertyValidator.isValid(targetItemLinks)) {

			// Collect all conversation IDs to fetch
			Set<String> conversationIds = new HashSet<>();
			for (ItemLink link : targetItemLinks) {
				if (PropertyValidator.isValid(link.getConversations())) {
					for (Conversation c : link.getConversations()) {
						if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())) {
							conversationIds.add(c.getId());
						}
					}
				}
			}

			if (!conversationIds.isEmpty()) {
				// conversationMap is shared with the caller. Fetched conversations are added to
				// it, and they replace any entries with the same id.
				conversationMap.putAll(fetchConversationsByIds(conversationIds));

				// Replace each link's conversations with the full objects from the map where available
				Set<String> userIds = new HashSet<>();
				// Each link's conversations are swapped for the full fetched objects. A
				// conversation that was not fetched keeps its original reference, so list order
				// and length stay the same.
				for (ItemLink link : targetItemLinks) {
					if (PropertyValidator.isValid(link.getConversations())) {
						List<Conversation> updated = new ArrayList<>();
						for (Conversation c : link.getConversations()) {
							Conversation full = PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getId())
									? conversationMap.get(c.getId())
									: null;
							if (PropertyValidator.isValid(full)) {
								if (PropertyValidator.isValid(full.getUser())
										&& PropertyValidator.isValid(full.getUser().getId())) {
									userIds.add(full.getUser().getId());
								}
								updated.add(full);
							} else {
								if (PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getUser())
										&& PropertyValidator.isValid(c.getUser().getId())) {
									userIds.add(c.getUser().getId());
								}
								updated.add(c);
							}
						}
						link.setConversations(updated);
					}
				}
			}

			for (ItemLink itemLink : targetItemLinks) {
				// An incoming link is kept only if all of these hold. Its type is set. It was not
				// already emitted by the outgoing pass with the same source key; both the id and
				// the key must match to exclude it. Any target user story id equals this item. On
				// a non-solution board, the link has no board, or the same board, or targets the
				// current session. A link on the session's active board requires the item to have
				// team containers. Its source item is not already a key in itemDependenciesMap, so
				// entries from the outgoing pass are not overwritten.
				if (PropertyValidator.isValid(itemLink.getType())
						&& (!fetchedDependencies.contains(itemLink.getId())
								|| !linkedJiraKeys.contains(itemLink.getSourceJiraId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetFeatureId())
								|| itemLink.getTargetFeatureId().equals(item.getId())
								|| !PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetItemId())
								|| itemLink.getTargetItemId().equals(item.getId())
								|| !PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (!PropertyValidator.isValid(itemLink.getTargetUserStoryId())
								|| itemLink.getTargetUserStoryId().equals(item.getId()))
						&& (PropertyValidator.isValid(item.getSolutionBoard())
								|| !PropertyValidator.isValid(itemLink.getSessionBoardId())
								|| sessionBoard.getId().equalsIgnoreCase(itemLink.getSessionBoardId())
								|| sessionBoard.getSession().getId().equalsIgnoreCase(itemLink.getTargetSessionId()))
						&& (!PropertyValidator.isValid(itemLink.getSessionBoardId())
								|| !itemLink.getSessionBoardId()
										.equalsIgnoreCase(sessionBoard.getSession().getActiveSessionBoard())
								|| PropertyValidator.isValid(item.getTeamContainers()))
						&& (!PropertyValidator.isValid(itemLink.getSourceItemId())
								|| itemDependenciesMap.get(itemLink.getSourceItemId()) == null)) {
					Map<String, Object> dependencyMap = new HashMap<>();
					addCommentsToDependency(dependencyMap, itemLink.getConversations(), conversationMap);
					if (PropertyValidator.isValid(itemLink.getResponsible())) {
						User responsible = itemLink.getResponsible();
						LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsible.getUserName(),
								itemLink.getId());
						dependencyMap.put("responsibleUserId", responsible.getId());
						dependencyMap.put("responsibleUserName", responsible.getUserName());
						dependencyMap.put("responsibleFullName", responsible.getFullName());
						dependencyMap.put("responsibleImage", responsible.getPicturePath());
					}

					if (PropertyValidator.isValid(itemLink.getReporter())) {
						User reporter = itemLink.getReporter();
						LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporter.getUserName(),
								itemLink.getId());
						dependencyMap.put("reporterUserId", reporter.getId());
						dependencyMap.put("reporterUserName", reporter.getUserName());
						dependencyMap.put("reporterFullName", reporter.getFullName());
						dependencyMap.put("reporterImage", reporter.getPicturePath());
					}
					dependencyMap.put("customId", itemLink.getCustomId());
					// The item is the target here, so the sides are swapped to keep it as the
					// source. For a link from X to this item Y, sourceItemId becomes Y and
					// targetItemId becomes X. Keys, container ids, team container ids and session
					// ids are swapped in the same way.
					dependencyMap.put("reverseLink", true);
					dependencyMap.put("reverseDirection", true);
					dependencyMap.put("type", itemLink.getType());
					dependencyMap.put("linkOrigin", "kendis");
					dependencyMap.put("sourceBoardTitle", sessionBoard.getSession().getTitle());
					dependencyMap.put("targetKey", itemLink.getTargetJiraId());
					dependencyMap.put("sourceTeamContainerId", itemLink.getTargetTeamContainerId());
					dependencyMap.put("targetTeamContainerId", itemLink.getSourceTeamContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
						teamContainerIds.add(itemLink.getTargetTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
						teamContainerIds.add(itemLink.getSourceTeamContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						containerIds.add(itemLink.getTargetContainerId());
					}
					// Adding the source key lets a later item in the same call see this link
					// through linkedJiraKeys.
					linkedJiraKeys.add(itemLink.getSourceJiraId());

					if (PropertyValidator.isValid(item.getSolutionBoard())) {
						dependencyMap.put("isSolutionOnly", true);
					}
					dependencyMap.put("targetContainerId", itemLink.getSourceContainerId());
					dependencyMap.put("sourceContainerId", itemLink.getTargetContainerId());
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						containerIds.add(itemLink.getSourceContainerId());
						containerIds.add(itemLink.getTargetContainerId());
					}
					dependencyMap.put("sessionBoardId", itemLink.getSessionBoardId());
					dependencyMap.put("targetSessionId", itemLink.getSourceSessionId());
					dependencyMap.put("sourceSessionId", itemLink.getTargetSessionId());
					dependencyMap.put("sourceKey", item.getJiraKey());
					dependencyMap.put("description", itemLink.getDescription());
					dependencyMap.put("raisedOn", itemLink.getRaisedOn());
					if (PropertyValidator.isValid(itemLink.getWfStatus())) {
						dependencyMap.put("dependencyStatus", itemLink.getWfStatus().getTitle());
						dependencyMap.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
					}
					dependencyMap.put("richDescription", itemLink.getRichDescription());
					dependencyMap.put("dueDate", itemLink.getDueDate());
					dependencyMap.put("dependencyId", itemLink.getId());
					dependencyMap.put("solutionId", itemLink.getSolutionId());
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						dependencyMap.put("sourceItemId", itemLink.getTargetItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceUserStoryId());
					} else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceFeatureId());
					} else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						dependencyMap.put("targetItemId", itemLink.getSourceItemId());
					} else {
						LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
						continue;
					}

					if (PropertyValidator.isValid(dependencyMap.get("targetItemId"))) {
						dependencyItems.add(dependencyMap.get("targetItemId").toString());
						dependencyItems.add(item.getId());
						itemDependenciesMap.put(dependencyMap.get("targetItemId").toString(), dependencyMap);

						String jiraLinkType = itemLink.getType();
						String linkTypeId = jiraLinkType.split("-")[0];
						Map<String, Object> attribute = (Map<String, Object>) boardWithLinkTypesMap
								.get(linkTypeId);

						if (attribute != null) {
							String id = (String) attribute.get("id");
							if (linkTypeId.equalsIgnoreCase(id)) {
								if (jiraLinkType.split("-").length > 1) {
									String direction = jiraLinkType.split("-")[1];
									// The suffix is read from the other side here, so "OUT", not
									// "IN", selects the inward name with a forward arrow.
									if (direction.equalsIgnoreCase("OUT")) {
										String inward = (String) attribute.get("inward");
										dependencyMap.put("type", inward);
										dependencyMap.put("arrowDirection", "forward");
									} else {
										String outward = (String) attribute.get("outward");
										dependencyMap.put("type", outward);
										dependencyMap.put("arrowDirection", "reverse");
									}
								} else {
									dependencyMap.put("type", attribute.get("inward"));
								}
							} else if (id == null && PropertyValidator.isValid(attribute.get("referenceName"))) {
								if (linkTypeId.equalsIgnoreCase(attribute.get("referenceName").toString())) {
									String name = (String) attribute.get("name");
									dependencyMap.put("type", name);
								}
							}
						}

						// When the prefix has no definition, the full type is looked up again with
						// its "-Forward" or "-Reverse" suffix flipped. For example, "Foo-Forward"
						// becomes "Foo-Reverse". A type with neither suffix is looked up
						// unchanged.
						if (attribute == null) {
							// Look up the opposite direction of the link type
							if (jiraLinkType.endsWith("-Forward")) {
								jiraLinkType = jiraLinkType.substring(0, jiraLinkType.length() - "-Forward".length())
										+ "-Reverse";
							} else if (jiraLinkType.endsWith("-Reverse")) {
								jiraLinkType = jiraLinkType.substring(0, jiraLinkType.length() - "-Reverse".length())
										+ "-Forward";
							}
							attribute = (Map<String, Object>) boardWithLinkTypesMap
									.get(jiraLinkType);

							if (PropertyValidator.isValid(attribute)) {
								String name = (String) attribute.get("name");
								Map<String, Object> attributes = (attribute.get("attributes") != null)
										? (Map<String, Object>) attribute.get("attributes")
										: null;
								if (PropertyValidator.isValid(attributes)) {
									Boolean isForward = (Boolean) attributes.get("isForward");
									// An isForward flag of true gives a reverse arrow. Otherwise
									// only "Consumes From" and "Predecessor" point forward. No
									// arrowDirection is set when the definition has no attributes
									// map.
									if (PropertyValidator.isValid(isForward) && isForward) {
										dependencyMap.put("arrowDirection", "reverse");
									} else {
										if ("Consumes From".equalsIgnoreCase(name)
												|| "Predecessor".equalsIgnoreCase(name)) {
											dependencyMap.put("arrowDirection", "forward");
										} else {
											dependencyMap.put("arrowDirection", "reverse");
										}
									}
								}
								// The type is replaced only by a valid name; otherwise the
								// original link type is kept.
								if (PropertyValidator.isValid(name)) {
									dependencyMap.put("type", name);
								}
							} else {
								reverseKendisDependencyType(dependencyMap);
							}
						}
						if ("Depends On".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Dependent on".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated With".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Associated By".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Is Blocking".equalsIgnoreCase(dependencyMap.get("type").toString()) ||
							    "Blocked By".equalsIgnoreCase(dependencyMap.get("type").toString())) {
							dependencyMap.put("linkType", "kendis");
						} else {
							dependencyMap.put("linkType", "alm");
						}

					} else {
						LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
					}
				}
			}
		}

		// The reported count includes only links from the outgoing pass. Incoming links are not
		// added to fetchedDependencies.
		long endTime = System.currentTimeMillis();
		LOGGER.debug("Processed Kendis dependencies for item: {} in {} ms, found {} dependencies", item.getJiraKey(),
				endTime - startTime, fetchedDependencies.size());
	}

}
