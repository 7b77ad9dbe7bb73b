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
     * Builds Kendis dependency entries for a work item, from its own links and from the links that point at it.
     */
    private void processKendisDependencies(Item currentItem, Map<String, Object> kendisDependencies,
            Set<String> kendisDependenciesChildren, SessionBoard mySb, Set<String> kendisDependenciesDirect,
            Set<String> itemTeamContainerIds, Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap, Map<String, TeamContainer> itemTeamContainerMap,
            Map<String, SessionBoard> sessionBoardMap, String tenant, Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypes, Map<String, Conversation> conversationMap) throws Exception {
        // Results go only into the passed-in collections: kendisDependencies, the children,
        // direct, container id sets and conversationMap. mySb and its session must be non-null,
        // because their ids and title are read directly.
        LOGGER.debug("Processing Kendis dependencies for item: {}", currentItem.getTfsId());
        long startTime = System.currentTimeMillis();
        Set<String> processedKendisDependencyIds = new HashSet<>();
        if (PropertyValidator.isValid(currentItem.getItemLinks())) {
            for (ItemLink itemLink : currentItem.getItemLinks()) {
                // Only the entry from itemLinkMap is read for link fields. A link on the item with
                // no entry in the map is skipped.
                ItemLink actualLink = itemLinkMap.get(itemLink.getId());
                if (actualLink == null) {
                    LOGGER.debug("ItemLink not found in map for ID: {}", itemLink.getId());
                    continue;
                }
                if (PropertyValidator.isValid(actualLink.getType())) {
                    Map<String, Object> depObj = new HashMap<>();
                    // When there is no responsible user or reporter, their keys are left out of
                    // the entry rather than set to null.
                    if (PropertyValidator.isValid(actualLink.getResponsible())) {
                        User responsibleuser = actualLink.getResponsible();
                        LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsibleuser.getUserName(),
                                actualLink.getId());
                        depObj.put("responsibleUserId", responsibleuser.getId());
                        depObj.put("responsibleUserName", responsibleuser.getUserName());
                        depObj.put("responsibleFullName", responsibleuser.getFullName());
                        depObj.put("responsibleImage", responsibleuser.getPicturePath());
                    }
                    if (PropertyValidator.isValid(actualLink.getReporter())) {
                        User reporterUser = actualLink.getReporter();
                        LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporterUser.getUserName(),
                                actualLink.getId());
                        depObj.put("reporterUserId", reporterUser.getId());
                        depObj.put("reporterUserName", reporterUser.getUserName());
                        depObj.put("reporterFullName", reporterUser.getFullName());
                        depObj.put("reporterImage", reporterUser.getPicturePath());
                    }
                    depObj.put("customId", actualLink.getCustomId());
                    // This pass runs before conversations are fetched below, so its comments rely
                    // only on what conversationMap already holds on entry.
                    addCommentsToDependency(depObj, actualLink.getConversations(), conversationMap);
                    depObj.put("type", actualLink.getType());
                    depObj.put("targetKey", actualLink.getTargetTfsId());
                    // Both sets are filled before the target and source item checks, so a link
                    // dropped by those checks is still counted as processed and its target key as
                    // direct. The closing log therefore counts first-pass links, including dropped
                    // ones.
                    kendisDependenciesDirect.add(actualLink.getTargetTfsId());
                    processedKendisDependencyIds.add(actualLink.getId());
                    depObj.put("sourceTeamContainerId", actualLink.getSourceTeamContainerId());
                    if (PropertyValidator.isValid(actualLink.getSourceTeamContainerId())) {
                        teamContainerIds.add(actualLink.getSourceTeamContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getTargetTeamContainerId())) {
                        teamContainerIds.add(actualLink.getTargetTeamContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    if (PropertyValidator.isValid(actualLink.getTargetTeamContainerId())) {
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    depObj.put("targetTeamContainerId", actualLink.getTargetTeamContainerId());
                    depObj.put("sourceContainerId", actualLink.getSourceContainerId());
                    depObj.put("targetContainerId", actualLink.getTargetContainerId());

                    if (PropertyValidator.isValid(actualLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(actualLink.getSourceContainerId());
                        itemTeamContainerIds.add(actualLink.getTargetContainerId());
                    }
                    depObj.put("sessionBoardId", actualLink.getSessionBoardId());
                    depObj.put("sourceSessionId", actualLink.getSourceSessionId());
                    depObj.put("targetSessionId", actualLink.getTargetSessionId());
                    depObj.put("sourceKey", currentItem.getTfsId());
                    depObj.put("description", actualLink.getDescription());
                    depObj.put("sourceBoardTitle", mySb.getSession().getTitle());

                    if (PropertyValidator.isValid(actualLink.getWfStatus())) {
                        depObj.put("dependencyStatus", actualLink.getWfStatus().getTitle());
                        depObj.put("dependencyStatusCategory", actualLink.getWfStatus().getCategory());
                    }
                    depObj.put("richDescription", actualLink.getRichDescription());
                    depObj.put("dueDate", actualLink.getDueDate());
                    depObj.put("dependencyId", actualLink.getId());
                    depObj.put("solutionId", actualLink.getSolutionId());
                    depObj.put("raisedOn", actualLink.getRaisedOn());
                    depObj.put("linkOrigin", "kendis");
                    // Target id preference is user story, then feature, then item. A link with no
                    // target or no source id is skipped and never added to the map.
                    if (PropertyValidator.isValid(actualLink.getTargetUserStoryId())) {
                        depObj.put("targetItemId", actualLink.getTargetUserStoryId());
                    } else if (PropertyValidator.isValid(actualLink.getTargetFeatureId())) {
                        depObj.put("targetItemId", actualLink.getTargetFeatureId());
                    } else if (PropertyValidator.isValid(actualLink.getTargetItemId())) {
                        depObj.put("targetItemId", actualLink.getTargetItemId());
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", actualLink.getId());
                        continue;
                    }
                    if (PropertyValidator.isValid(actualLink.getSourceUserStoryId())) {
                        depObj.put("sourceItemId", actualLink.getSourceUserStoryId());
                    } else if (PropertyValidator.isValid(actualLink.getSourceFeatureId())) {
                        depObj.put("sourceItemId", actualLink.getSourceFeatureId());
                    } else if (PropertyValidator.isValid(actualLink.getSourceItemId())) {
                        depObj.put("sourceItemId", actualLink.getSourceItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", actualLink.getId());
                        continue;
                    }
                    if (PropertyValidator.isValid(depObj.get("targetItemId"))) {
                        kendisDependenciesChildren.add(depObj.get("targetItemId").toString());
                        kendisDependenciesChildren.add(currentItem.getId());
                        // Entries are keyed by target item id, so a later link to the same target
                        // replaces an earlier one. The map holds depObj itself, so keys added
                        // below still appear in the stored entry.
                        kendisDependencies.put(depObj.get("targetItemId").toString(), depObj);
                        if (PropertyValidator.isValid(currentItem.getSolutionBoard())) {
                            depObj.put("isSolutionOnly", true);
                        }
                        String sourceType = actualLink.getType();
                        // boardWithLinkTypes maps a link type to a map with "name" and an optional
                        // "attributes" map. A non-map value would fail this cast.
                        Map<String, Object> solutionLinkObj = (Map<String, Object>) boardWithLinkTypes
                                .get(sourceType);
                        if (PropertyValidator.isValid(solutionLinkObj)) {
                            String linkTitle = (String) solutionLinkObj.get("name");
                            Map<String, Object> linkAttributes = solutionLinkObj.get("attributes") != null
                                    ? (Map<String, Object>) solutionLinkObj.get("attributes")
                                    : null;
                            if (PropertyValidator.isValid(linkAttributes)) {
                                // isForward true gives a "reverse" arrow. False or absent gives
                                // "forward". No arrow is set here when there are no attributes.
                                Boolean isForwardIsRevLink = (Boolean) linkAttributes.get("isForward");
                                if (PropertyValidator.isValid(isForwardIsRevLink) && isForwardIsRevLink) {
                                    depObj.put("arrowDirection", "reverse");
                                } else {
                                    depObj.put("arrowDirection", "forward");
                                }
                            }
                            // The board's name for the link type replaces the raw type stored
                            // above.
                            if (PropertyValidator.isValid(linkTitle)) {
                                depObj.put("type", linkTitle);
                            }
                        }
                        // An empty type keeps the toString calls below from failing on a missing
                        // title.
                        if (!PropertyValidator.isValid(depObj.get("type"))) {
                            depObj.put("type", "");
                        }
                        // If the board gave no direction, the arrow is chosen from the title.
                        // These five titles are drawn in reverse.
                        if (!PropertyValidator.isValid(depObj.get("arrowDirection"))) {
                            String linkType = depObj.get("type").toString();
                            if ("Successor".equalsIgnoreCase(linkType) || "Depends on".equalsIgnoreCase(linkType)
                                    || "Is Blocking".equalsIgnoreCase(linkType) || "Produces For".equalsIgnoreCase(linkType)
                                    || "Associated By".equalsIgnoreCase(linkType)) {
                                depObj.put("arrowDirection", "reverse");
                            } else {
                                depObj.put("arrowDirection", "forward");
                            }
                        }

                        // These six titles, ignoring case, are Kendis link types. Every other
                        // title is treated as an ALM link.
                        if ("Depends On".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Dependent on".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Associated With".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Associated By".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Is Blocking".equalsIgnoreCase(depObj.get("type").toString()) ||
                                "Blocked By".equalsIgnoreCase(depObj.get("type").toString())) {
                            depObj.put("linkType", "kendis");
                        } else {
                            depObj.put("linkType", "alm");
                        }
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", actualLink.getId());
                    }
                }
            }
        }
        // Each link returned here is treated as pointing at the current item. Its source and
        // target fields are swapped when building the entry.
        List<ItemLink> filteredItemLinks = fetchTargetItemLinksWithAggregation(currentItem.getId(), tenant);
        if (PropertyValidator.isValid(filteredItemLinks)) {
            // Conversation ids are collected from all incoming links first, so they can be fetched
            // in one call instead of once per link.
            Set<String> allConversationIds = new HashSet<>();
            for (ItemLink link : filteredItemLinks) {
                if (PropertyValidator.isValid(link.getConversations())) {
                    for (Conversation conv : link.getConversations()) {
                        if (PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getId())) {
                            allConversationIds.add(conv.getId());
                        }
                    }
                }
            }
            if (!allConversationIds.isEmpty()) {
                Map<String, Conversation> fetchedConversations = fetchConversationsByIds(allConversationIds);
                // The fetched conversations are merged into the caller's conversationMap, so they
                // stay available after this method returns.
                conversationMap.putAll(fetchedConversations);
                Set<String> allUserIds = new HashSet<>();
                for (ItemLink link : filteredItemLinks) {
                    if (PropertyValidator.isValid(link.getConversations())) {
                        List<Conversation> updatedConvList = new ArrayList<>();
                        for (Conversation conv : link.getConversations()) {
                            // A conversation found in the map replaces the stub on the link. One
                            // without an id, or not found, is kept as it was. The list is rebuilt
                            // in order, so no comments are lost.
                            Conversation fullConv = PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getId())
                                    ? conversationMap.get(conv.getId())
                                    : null;
                            if (PropertyValidator.isValid(fullConv)) {
                                if (PropertyValidator.isValid(fullConv.getUser())
                                        && PropertyValidator.isValid(fullConv.getUser().getId())) {
                                    allUserIds.add(fullConv.getUser().getId());
                                }
                                updatedConvList.add(fullConv);
                            } else {
                                if (PropertyValidator.isValid(conv) && PropertyValidator.isValid(conv.getUser())
                                        && PropertyValidator.isValid(conv.getUser().getId())) {
                                    allUserIds.add(conv.getUser().getId());
                                }
                                updatedConvList.add(conv);
                            }
                        }
                        // This changes the returned ItemLink objects in place, so
                        // addCommentsToDependency below sees the full conversations.
                        link.setConversations(updatedConvList);
                    }
                }
            }
            for (ItemLink itemLink : filteredItemLinks) {
                if (PropertyValidator.isValid(itemLink.getType())) {
                    // An incoming link is dropped when its id was already handled as an outgoing
                    // link of this item and its source key is already a direct target. Without
                    // this check a link returned by both passes would be built twice, and the
                    // second entry would replace the first in kendisDependencies.
                    if (processedKendisDependencyIds.contains(itemLink.getId())
                            && kendisDependenciesDirect.contains(itemLink.getSourceTfsId())) {
                        continue;
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetFeatureId()) && 
                            !itemLink.getTargetFeatureId().equals(currentItem.getId())
                            && PropertyValidator.isValid(itemLink.getTargetUserStoryId())
                            && !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetItemId()) && 
                            !itemLink.getTargetItemId().equals(currentItem.getId())
                            && PropertyValidator.isValid(itemLink.getTargetUserStoryId())
                            && !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    // Any link whose target user story is another item is skipped, even if its
                    // target feature or item id matches the current item.
                    if (PropertyValidator.isValid(itemLink.getTargetUserStoryId()) && 
                            !itemLink.getTargetUserStoryId().equals(currentItem.getId())) {
                        continue;
                    }
                    // On a non-solution board, a link that has a session board id is kept only if
                    // it belongs to this board or targets this board's session. Links without a
                    // session board id always pass, and solution boards apply no board filter.
                    if (!PropertyValidator.isValid(currentItem.getSolutionBoard())
                            && PropertyValidator.isValid(itemLink.getSessionBoardId())
                            && (!mySb.getId().equalsIgnoreCase(itemLink.getSessionBoardId())
                                    && !mySb.getSession().getId().equalsIgnoreCase(itemLink.getTargetSessionId()))) {
                        continue;
                    }
                    Map<String, Object> dependenciesObj = new HashMap<>();
                    addCommentsToDependency(dependenciesObj, itemLink.getConversations(), conversationMap);
                    if (PropertyValidator.isValid(itemLink.getResponsible())) {
                        User responsibleuser = itemLink.getResponsible();
                        LOGGER.debug("Found responsible user: {} against itemLink :{} ", responsibleuser.getUserName(),
                                itemLink.getId());
                        dependenciesObj.put("responsibleUserId", responsibleuser.getId());
                        dependenciesObj.put("responsibleUserName", responsibleuser.getUserName());
                        dependenciesObj.put("responsibleFullName", responsibleuser.getFullName());
                        dependenciesObj.put("responsibleImage", responsibleuser.getPicturePath());
                    }
                    if (PropertyValidator.isValid(itemLink.getReporter())) {
                        User reporterUser = itemLink.getReporter();
                        LOGGER.debug("Found reporter user: {} against itemLink :{} ", reporterUser.getUserName(),
                                itemLink.getId());
                        dependenciesObj.put("reporterUserId", reporterUser.getId());
                        dependenciesObj.put("reporterUserName", reporterUser.getUserName());
                        dependenciesObj.put("reporterFullName", reporterUser.getFullName());
                        dependenciesObj.put("reporterImage", reporterUser.getPicturePath());
                    }
                    dependenciesObj.put("customId", itemLink.getCustomId());
                    // This marks the entry as built from a link that points at the current item.
                    dependenciesObj.put("reverseLink", true);
                    dependenciesObj.put("type", itemLink.getType());
                    dependenciesObj.put("linkOrigin", "kendis");
                    dependenciesObj.put("sourceBoardTitle", mySb.getSession().getTitle());
                    // Source and target fields are swapped so the entry reads from the current
                    // item's side. For a link A→B where B is the current item, targetKey is A's
                    // key and sourceKey is the current item's key.
                    dependenciesObj.put("targetKey", itemLink.getSourceTfsId());
                    dependenciesObj.put("sourceTeamContainerId", itemLink.getTargetTeamContainerId());
                    dependenciesObj.put("targetTeamContainerId", itemLink.getSourceTeamContainerId());

                    if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
                        teamContainerIds.add(itemLink.getSourceTeamContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
                        teamContainerIds.add(itemLink.getTargetTeamContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }
                    if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }

                    // This is added before the source and target item checks below, so a link
                    // dropped there still marks its source key as direct. A later incoming link in
                    // this loop can then be skipped by the check above.
                    kendisDependenciesDirect.add(itemLink.getSourceTfsId());
                    if (PropertyValidator.isValid(currentItem.getSolutionBoard())) {
                        dependenciesObj.put("isSolutionOnly", true);
                    }
                    dependenciesObj.put("targetContainerId", itemLink.getSourceContainerId());
                    dependenciesObj.put("sourceContainerId", itemLink.getTargetContainerId());
                    if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
                        itemTeamContainerIds.add(itemLink.getSourceContainerId());
                        itemTeamContainerIds.add(itemLink.getTargetContainerId());
                    }
                    dependenciesObj.put("sessionBoardId", itemLink.getSessionBoardId());
                    dependenciesObj.put("targetSessionId", itemLink.getSourceSessionId());
                    dependenciesObj.put("sourceSessionId", itemLink.getTargetSessionId());
                    dependenciesObj.put("sourceKey", currentItem.getTfsId());
                    dependenciesObj.put("description", itemLink.getDescription());
                    dependenciesObj.put("raisedOn", itemLink.getRaisedOn());
                    if (PropertyValidator.isValid(itemLink.getWfStatus())) {
                        dependenciesObj.put("dependencyStatus", itemLink.getWfStatus().getTitle());
                        dependenciesObj.put("dependencyStatusCategory", itemLink.getWfStatus().getCategory());
                    }
                    dependenciesObj.put("richDescription", itemLink.getRichDescription());
                    dependenciesObj.put("dueDate", itemLink.getDueDate());
                    dependenciesObj.put("dependencyId", itemLink.getId());
                    dependenciesObj.put("solutionId", itemLink.getSolutionId());
                    String sourceType = itemLink.getType();
                    // sourceItemId comes from the link's target, preferring user story, then
                    // feature, then item. A link with none of these is skipped.
                    if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetUserStoryId());
                    } else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetFeatureId());
                    } else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
                        dependenciesObj.put("sourceItemId", itemLink.getTargetItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
                        continue;
                    }

                    // targetItemId comes from the link's source, with the same order of
                    // preference.
                    if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceUserStoryId());
                    } else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceFeatureId());
                    } else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                        dependenciesObj.put("targetItemId", itemLink.getSourceItemId());
                    } else {
                        LOGGER.debug("No source item found for itemLink: {}", itemLink.getId());
                        continue;
                    }

                    if (PropertyValidator.isValid(dependenciesObj.get("targetItemId"))) {
                        kendisDependenciesChildren.add(dependenciesObj.get("targetItemId").toString());
                        kendisDependenciesChildren.add(currentItem.getId());
                        // This uses the same map as the outgoing pass and is keyed by the other
                        // item's id. An incoming link to an item that already has an entry
                        // replaces that entry.
                        kendisDependencies.put(dependenciesObj.get("targetItemId").toString(), dependenciesObj);
                        // Look up the opposite direction of the link type, since this link points at the item
                        if (sourceType.endsWith("-Forward")) {
                            sourceType = sourceType.substring(0, sourceType.length() - "-Forward".length()) + "-Reverse";
                        } else if (sourceType.endsWith("-Reverse")) {
                            sourceType = sourceType.substring(0, sourceType.length() - "-Reverse".length()) + "-Forward";
                        }
                        Map<String, Object> solutionLinkObj = (Map<String, Object>) boardWithLinkTypes.get(sourceType);
                        if (PropertyValidator.isValid(solutionLinkObj)) {
                            String linkTitle = (String) solutionLinkObj.get("name");
                            Map<String, Object> linkAttributes = solutionLinkObj.get("attributes") != null
                                    ? (Map<String, Object>) solutionLinkObj.get("attributes")
                                    : null;
                            if (PropertyValidator.isValid(linkAttributes)) {
                                Boolean isForwardIsRevLink = (Boolean) linkAttributes.get("isForward");
                                // For incoming links the default is "reverse", unlike the outgoing
                                // pass, which defaults to "forward". Only the titles "Consumes
                                // From" and "Predecessor" get a forward arrow when isForward is
                                // false or absent.
                                if (PropertyValidator.isValid(isForwardIsRevLink) && isForwardIsRevLink) {
                                    dependenciesObj.put("arrowDirection", "reverse");
                                } else if ("Consumes From".equalsIgnoreCase(linkTitle)
                                        || "Predecessor".equalsIgnoreCase(linkTitle)) {
                                    dependenciesObj.put("arrowDirection", "forward");
                                } else {
                                    dependenciesObj.put("arrowDirection", "reverse");
                                }
                            }
                            if (PropertyValidator.isValid(linkTitle)) {
                                dependenciesObj.put("type", linkTitle);
                            }
                        }
                        // The fallback uses the link's own type, not the flipped one. It splits on
                        // "-" and uses the first part as the lookup key. For example, "10-OUT"
                        // gives key "10" and direction "OUT". A type with no "-" gives no key and
                        // falls through to reverseKendisDependencyType.
                        if (solutionLinkObj == null) {
                            String type = itemLink.getType();
                            String[] splitData = type.split("-");
                            String key = null;
                            if (splitData.length > 1) {
                                key = splitData[0];
                            }
                            if (PropertyValidator.isValid(key)) {
                                solutionLinkObj = (Map<String, Object>) boardWithLinkTypes.get(key);
                            }
                            if (solutionLinkObj != null) {
                                String id = (String) solutionLinkObj.get("id");
                                // The fallback entry is used only if its "id" matches the key,
                                // ignoring case. "OUT" takes the inward title with a forward
                                // arrow. Any other suffix, such as "IN" or "Forward", takes the
                                // outward title with a reverse arrow. Parts after the second are
                                // ignored.
                                if (null != key && null != id && id.equalsIgnoreCase(key)) {
                                    if (splitData.length > 1) {
                                        String value = splitData[1];
                                        if (value.equalsIgnoreCase("OUT")) {
                                            String inward = (String) solutionLinkObj.get("inward");
                                            dependenciesObj.put("type", inward);
                                            dependenciesObj.put("arrowDirection", "forward");
                                        } else {
                                            String outward = (String) solutionLinkObj.get("outward");
                                            dependenciesObj.put("type", outward);
                                            dependenciesObj.put("arrowDirection", "reverse");
                                        }
                                    } else {
                                        dependenciesObj.put("type", solutionLinkObj.get("inward"));
                                    }
                                }
                            } else {
                                // Both flags are set before the call, so
                                // reverseKendisDependencyType sees them. skipTypeCheck also stops
                                // the incoming-title renaming below from being applied.
                                dependenciesObj.put("skipTypeCheck", true);
                                dependenciesObj.put("shouldReverse", true);
                                reverseKendisDependencyType(dependenciesObj);
                            }
                        }
                        // An empty type keeps the toString calls below from failing on a missing
                        // title.
                        if (!PropertyValidator.isValid(dependenciesObj.get("type"))) {
                            dependenciesObj.put("type", "");
                        }
                        // Incoming links show the title from the current item's side. "Associated
                        // By" becomes "Associated with", "Blocked By" becomes "is Blocking", and
                        // "Depends on" becomes "Dependent on".
                        if (!PropertyValidator.isValid(dependenciesObj.get("skipTypeCheck"))) {
                            if ("Associated By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "Associated with");
                            } else if ("Blocked By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "is Blocking");
                            } else if ("Depends on".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                                dependenciesObj.put("type", "Dependent on");
                            }
                        }
                        // The same six titles as in the outgoing pass mark a Kendis link, checked
                        // after renaming.
                        if ("Depends On".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Dependent on".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Associated With".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Associated By".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Is Blocking".equalsIgnoreCase(dependenciesObj.get("type").toString()) ||
                                "Blocked By".equalsIgnoreCase(dependenciesObj.get("type").toString())) {
                            dependenciesObj.put("linkType", "kendis");
                        } else {
                            dependenciesObj.put("linkType", "alm");
                        }
                        
                    } else {
                        LOGGER.debug("No target item found for itemLink: {}", itemLink.getId());
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Processed Kendis dependencies for item: {} in {} ms, found {} dependencies",
                currentItem.getTfsId(), (endTime - startTime), processedKendisDependencyIds.size());
    }

}
