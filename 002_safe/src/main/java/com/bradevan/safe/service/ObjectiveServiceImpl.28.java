package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private StatusRepository statusRepository;
    

    @Autowired
    private RTItemFetchService itemFetchService;

    /**
     * Completion as the share of childStoryPointsByStatus entries whose status category is "Done",
     * counting entries rather than story points. For example, 3 Done entries out of 7 give 42.857,
     * which is returned as 42.86. With no entries it returns 0.0.
     */
    private Double calculateRollupByStatusCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,
   			Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt) throws Exception {
   		// Collect the IDs of all linked items
   		List<String> allItemIds = linksForRT.stream().map(BaseItemLink::getBaseItemId)
   				.collect(Collectors.toList());

   		// Get story point data for all items at once
   		Map<String, Map<String, Object>> rollupDataByItemId = fetchRollupDataForItems(allItemIds,
   				releaseTrainId);

   		// Counts are of status entries, not story points.
   		int totalCount = 0;
   		int doneCount = 0;

   		// Collect all status IDs from the rollup data
   		Set<String> allStatusIds = new HashSet<>();

   		// Cache to store the childStoryPointsByStatusArray for each item
   		Map<String, List<Map<String, Object>>> childArrayCache = new HashMap<>();

   		// First pass: collect all status IDs from the rollup data
   		for (BaseItemLink link : linksForRT) {
   			// Links whose item is not found under their own release train are skipped in both
   			// passes, so the two passes see the same items.
   			BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
   			if (item == null) {
   				continue;
   			}

   			// Take childStoryPointsByStatus from the item's fields, else from rollupDataByItemId
   			List<Map<String, Object>> childStoryPointsByStatus = getChildStoryPointsByStatusArray(item,
   					rollupDataByItemId);
   			if (PropertyValidator.isValid(childStoryPointsByStatus)) {
   				childArrayCache.put(item.getId(), childStoryPointsByStatus);

   				// Collect status IDs
   				for (Map<String, Object> spMap : childStoryPointsByStatus) {
   					// A non-String status value throws ClassCastException here.
   					String statusId = (String) spMap.get("status");

   					if (PropertyValidator.isValid(statusId)) {
   						allStatusIds.add(statusId);
   					}
   				}
   			}
   		}

   		// Create a map of status ID to status object, with categories contextualized to the release train
   		Map<String, Status> allStatusesMap = new HashMap<>();
   		// An empty set skips the repository call, and every entry then counts as not done.
   		if (!allStatusIds.isEmpty()) {
   			List<Status> fetchedStatuses = statusRepository
   					.findProjectedByIdIn(new ArrayList<>(allStatusIds));

   			// Contextualize each status to the release train
   			for (Status status : fetchedStatuses) {
   				// If the status has categoryMappingByCollectionId and it contains the releaseTrainId,
   				// override the category for this release train
   				if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId())
   						&& PropertyValidator.isValid(
   								status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
   					// This sets the category on the Status objects the repository returned, using
   					// the method's releaseTrainId rather than each link's own release train. The
   					// story-point paths instead apply each link's release train.
   					status.setCategory((String) status.getCategoryMappingByCollectionId().get(releaseTrainId));
   				}
   				allStatusesMap.put(status.getId(), status);
   			}
   		}

   		// Second pass: count all status entries and the done ones for this specific release train
   		for (BaseItemLink link : linksForRT) {
   			BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
   			if (item == null) {
   				continue;
   			}

   			// Only items whose array passed validation in the first pass were cached. Items that
   			// were skipped there contribute nothing here.
   			List<Map<String, Object>> childStoryPointsByStatus = childArrayCache.get(item.getId());

   			if (childStoryPointsByStatus != null) {
   				for (Map<String, Object> spMap : childStoryPointsByStatus) {
   					String statusId = (String) spMap.get("status");

   					// Every entry counts toward the total, including ones whose status is blank or
   					// was not found. Such entries can never count as done, so they lower the
   					// percentage.
   					totalCount++;

   					if (PropertyValidator.isValid(statusId) && allStatusesMap.containsKey(statusId)
   							&& "Done".equals(allStatusesMap.get(statusId).getCategory())) {
   						doneCount += 1;
   					}
   				}
   			}
   		}

   		// Calculate rolled-up percentage based on counts for this RT only
   		if (totalCount > 0) {
   			Double rtCompletion = doneCount * 100.0 / totalCount;
   			// This multiplies by 100, rounds, and divides by 100 to keep two decimals. For
   			// example, 42.857 becomes 4285.7, then 4286, then 42.86.
   			return Math.round(rtCompletion * 100.0) / 100.0;
   		}
   		return 0.0;
   	}

    /**
     * Story-point completion over root items only, using each root's childStoryPoints minus its
     * Misc points as the total.
     */
    private Double calculateRollupByStoryPointsCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,Map<String, BacklogItem> childItemsById) throws Exception {
        // Collect the IDs of all linked items
        List<String> allItemIds = linksForRT.stream()
                .map(BaseItemLink::getBaseItemId)
                .collect(Collectors.toList());
        
        // Get story point data for all items at once
        Map<String, Map<String, Object>> rollupDataByItemId = fetchRollupDataForItems(allItemIds, releaseTrainId);

        // Restrict story point rollup to top-most backlog items in the current RT:
        // - An item is excluded if its immediate parent exists in the RT scope.
        Set<String> rootLinkedItemIds = getRootLinkedItemIds(linksForRT, rollupDataByItemId, releaseTrainId);
        // The filter keeps every link whose item is a root, so two links to the same root item are
        // both summed.
        List<BaseItemLink> rootLinksForRT = linksForRT.stream()
                .filter(link -> rootLinkedItemIds.contains(link.getBaseItemId()))
                .collect(Collectors.toList());

        // Returning here skips the status lookup when no link has a root item.
        if (rootLinksForRT.isEmpty()) {
        	return 0.0;
        }
        
        // Calculate total and done story points using child rollups only
        double[] summary = calculateStoryPointsFromLinksUsingChildRollup(rootLinksForRT, backlogItemsByIdMapForRt, rollupDataByItemId);
        double totalStoryPoints = summary[0];
        double doneStoryPoints = summary[1];

        // Calculate percentage complete
        if (totalStoryPoints > 0) {
            // For example, done 6 of total 15 gives 40.0. A total of zero or less returns 0.0.
            Double rtCompletion = (doneStoryPoints / totalStoryPoints) * 100.0;
            // Round to two digits after decimal point
            return Math.round(rtCompletion * 100.0) / 100.0;
        }
        return 0.0;
    }

    private Set<String> getRootLinkedItemIds(List<BaseItemLink> linksForRT,
                                             Map<String, Map<String, Object>> rollupDataByItemId,
                                             String releaseTrainId) {
        // The Set collapses duplicate links, so each item ID is checked once.
        Set<String> linkedIds = linksForRT.stream().map(BaseItemLink::getBaseItemId).collect(Collectors.toSet());
        Set<String> rootIds = new HashSet<>();

        for (String itemId : linkedIds) {
            Map<String, Object> itemData = rollupDataByItemId.get(itemId);
            String parentId = null;

            // Take the first parent recorded for this release train, if any
            if (PropertyValidator.isValid(itemData)) {
                Object parentRelationMapObj = itemData.get("parentRelationMap");
                if (parentRelationMapObj instanceof Map) {
                    // Only the first parent recorded under this release train is checked. An item
                    // whose parent is outside the linked set stays a root even if a grandparent is
                    // linked.
                    Object listObj = ((Map<?, ?>) parentRelationMapObj).get(releaseTrainId);
                    if (listObj instanceof List && !((List<?>) listObj).isEmpty()) {
                        Object first = ((List<?>) listObj).get(0);
                        if (first instanceof Map) {
                            Object pid = ((Map<?, ?>) first).get("backlogItemId");
                            parentId = pid != null ? pid.toString() : null;
                        }
                    }
                }
            }

            // An item and its linked parent are never both summed. Only the item whose parent is
            // missing or unlinked is kept.
            if (parentId != null && linkedIds.contains(parentId)) {
                // Parent exists in scope, so this item is not the root
                continue;
            } else {
                // No parent in scope, so this item is a root
                rootIds.add(itemId);
            }
        }

        return rootIds;
    }

    /**
     * Story-point completion over every linked item, using leafStoryPoints minus Misc points as
     * the total and Done points as the numerator.
     */
    private Double calculateChildrenLinkedItemEstimateCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,Map<String, BacklogItem> childItemsById) throws Exception {
    	// Collect the IDs of all linked items
        List<String> allItemIds = linksForRT.stream()
                .map(BaseItemLink::getBaseItemId)
                .collect(Collectors.toList());
        
        // Get story point data for all items at once
        Map<String, Map<String, Object>> rollupDataByItemId = fetchRollupDataForItems(allItemIds, releaseTrainId);
                
        // Calculate total and done story points
        double[] summary = calculateStoryPointsFromLinks(linksForRT, backlogItemsByIdMapForRt, rollupDataByItemId);
        double totalStoryPoints = summary[0];
        double doneStoryPoints = summary[1];

        // Calculate percentage complete
        if (totalStoryPoints > 0) {
        	// For example, done 6 of total 15 gives 40.0. A total of zero or less returns 0.0.
        	Double rtCompletion = (doneStoryPoints / totalStoryPoints) * 100.0;
            // Round to two digits after decimal point
            Double roundedCompletion = Math.round(rtCompletion * 100.0) / 100.0;
            return roundedCompletion;
        }
        return 0.0;
    }

    /**
     * Fetches rollup data for a list of item IDs from the given release train.
     * 
     * @param allItemIds    List of item IDs to fetch rollup data for
     * @param releaseTrainId The release train ID to fetch items from
     * @return Map of item ID to its rollup data
     * @throws Exception If there's an error fetching the data
     */
    private Map<String, Map<String, Object>> fetchRollupDataForItems(List<String> allItemIds, String releaseTrainId) throws Exception {
        // The result is keyed by item ID as a string. Items that come back without an id are left
        // out and logged.
        Map<String, Map<String, Object>> rollupDataByItemId = new HashMap<>();
        
        // With no IDs, the item fetch service is never called.
        if (allItemIds.isEmpty()) {
            return rollupDataByItemId;
        }
        
        // Create filter rule for item IDs
        Map<String, Object> params = new HashMap<>();
        // This is a single filter rule that matches the given item IDs under an AND condition.
        Map<String, Object> innerRule = new HashMap<>();
        innerRule.put("key", "itemIds");
        innerRule.put("type", "array");
        innerRule.put("value", allItemIds);
        
        List<Map<String, Object>> rules = new ArrayList<>();
        rules.add(innerRule);
        
        Map<String, Object> filter = new HashMap<>();
        filter.put("rules", rules);
        filter.put("condition", "AND");
        
        params.put("filter", filter);
        // These flags request the rollup fields, such as the story point arrays and statuses, that
        // later readers look up by key.
        params.put("rollupStoryPointsArray", true);
        params.put("rollupBatches", true);
        params.put("rollupSprints", true);
        params.put("loadStatuses", true);
        params.put("sortBy", "sequence");
        params.put("sortOrder", "1");
        
        Map<String, Object> result = itemFetchService.getBacklogItemsWithLevel(releaseTrainId, params);
        
        // A missing result or items entry yields an empty map, and every later lookup then falls
        // back to zero or null.
        if (result != null && result.get("result") != null) {
            Map<String, Object> resultData = (Map<String, Object>) result.get("result");

            if (resultData.get("items") != null) {
                List<Map<String, Object>> itemsData = (List<Map<String, Object>>) resultData.get("items");

                for (Map<String, Object> itemData : itemsData) {
                    Object itemIdObj = itemData.get("id");
                    String itemId = null;
                    if (itemIdObj != null) {
                        // Non-string IDs are converted with toString so they match the string keys
                        // used by BacklogItem and BaseItemLink.
                        if (itemIdObj instanceof String) {
                            itemId = (String) itemIdObj;
                        } else {
                            itemId = itemIdObj.toString();
                        }
                    }

                    String title = (String) itemData.get("title");

                    // Extract story point fields
                    Object leafStoryPoints = itemData.get("leafStoryPoints");
                    Object leafStoryPointsArray = itemData.get("leafStoryPointsArray");
                    Object childStoryPoints = itemData.get("childStoryPoints");
                    Object childStoryPointsArray = itemData.get("childStoryPointsByStatus");
                    Object childrenStatuses = itemData.get("childrenStatuses");

                    if (itemId != null) {
                        rollupDataByItemId.put(itemId, itemData);
                    } else {
                        LOGGER.warn("Item ID is null for item with title: {}", title);
                    }
                }
            }
        }
        
        return rollupDataByItemId;
    }
    
    /**
     * Calculates both total and done story points from a list of backlog item links.
     * 
     * @param linksForRT List of backlog item links for a specific release train
     * @param backlogItemsByIdMapForRt Map of backlog items by their release train IDs
     * @param rollupDataByItemId Map of item IDs to their rollup data
     * @return Array containing [totalStoryPoints, doneStoryPoints]
     */
    private double[] calculateStoryPointsFromLinks(
            List<BaseItemLink> linksForRT, 
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
            Map<String, Map<String, Object>> rollupDataByItemId) throws Exception {
        
        double totalStoryPoints = 0.0;
        double doneStoryPoints = 0.0;
        
        // Collect all status IDs from the rollup data
        Set<String> allStatusIds = new HashSet<>();
        
        // Cache to store the leafStoryPointsArray for each item
        Map<String, List<Map<String, Object>>> leafArrayCache = new HashMap<>();
        
        // First pass: collect all status IDs from the rollup data
        for (BaseItemLink link : linksForRT) {
            // Links without a resolvable item are skipped here and again in the second pass.
            BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
            if (item == null) {
                continue;
            }
            
            List<Map<String, Object>> leafStoryPointsArray = getLeafStoryPointsArray(item, rollupDataByItemId);
            if (PropertyValidator.isValid(leafStoryPointsArray)) {
                leafArrayCache.put(item.getId(), leafStoryPointsArray);
                
                for (Map<String, Object> spMap : leafStoryPointsArray) {
                    String statusId = (String) spMap.get("status");
                    
                    if (PropertyValidator.isValid(statusId)) {
                        allStatusIds.add(statusId);
                    }
                }
            }
        }
        
        // Create a map of status ID to status object
        Map<String, Status> allStatusesMap = new HashMap<>();
        if (!allStatusIds.isEmpty()) {
            List<Status> fetchedStatuses = statusRepository.findProjectedByIdIn(new ArrayList<>(allStatusIds));
            for (Status status : fetchedStatuses) {
                allStatusesMap.put(status.getId(), status);
            }
        }
        
        // Second pass: calculate both total and done story points
        for (BaseItemLink link : linksForRT) {
            // Status categories are contextualised per link, so the same status can count as Done
            // for one train and not for another.
            String linkReleaseTrainId = link.getReleaseTrainId();
            BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
            if (item == null) {
                continue;
            }
            
            // Leaf points come from the item even when it has no status array. Such an item only
            // enlarges the total.
            totalStoryPoints = totalStoryPoints + getItemLeafStoryPoints(item, rollupDataByItemId);

            List<Map<String, Object>> leafStoryPointsArray = leafArrayCache.get(item.getId());
            if (leafStoryPointsArray != null) {
                // Misc points are removed from the total but never added to done. For example,
                // leaf 20, Misc 5 and Done 6 give total 15 and done 6, so completion is 40%. If
                // Misc exceeds leaf, the total goes negative and the caller returns 0.0.
                totalStoryPoints = totalStoryPoints - calculateMiscStoryPoints(leafStoryPointsArray, allStatusesMap, linkReleaseTrainId);
                doneStoryPoints = doneStoryPoints + calculateDoneStoryPoints(leafStoryPointsArray, allStatusesMap, linkReleaseTrainId);
            }
        }
        
        return new double[] {totalStoryPoints, doneStoryPoints};
    }

    /**
     * This is the same two-pass sum as calculateStoryPointsFromLinks, but it reads
     * childStoryPoints and childStoryPointsByStatus instead of the leaf fields.
     */
    private double[] calculateStoryPointsFromLinksUsingChildRollup(
            List<BaseItemLink> linksForRT,
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
            Map<String, Map<String, Object>> rollupDataByItemId) throws Exception {

        double totalStoryPoints = 0.0;
        double doneStoryPoints = 0.0;

        Set<String> allStatusIds = new HashSet<>();
        Map<String, List<Map<String, Object>>> childArrayCache = new HashMap<>();

        // Collect statuses from child rollups
        for (BaseItemLink link : linksForRT) {
            BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
            if (item == null) {
                continue;
            }

            List<Map<String, Object>> childStoryPointsByStatus = getChildStoryPointsByStatusArray(item, rollupDataByItemId);
            if (PropertyValidator.isValid(childStoryPointsByStatus)) {
                childArrayCache.put(item.getId(), childStoryPointsByStatus);
                for (Map<String, Object> spMap : childStoryPointsByStatus) {
                    String statusId = (String) spMap.get("status");
                    if (PropertyValidator.isValid(statusId)) {
                        allStatusIds.add(statusId);
                    }
                }
            }
        }

        // Prepare status map
        Map<String, Status> allStatusesMap = new HashMap<>();
        if (!allStatusIds.isEmpty()) {
            List<Status> fetchedStatuses = statusRepository.findProjectedByIdIn(new ArrayList<>(allStatusIds));
            for (Status status : fetchedStatuses) {
                allStatusesMap.put(status.getId(), status);
            }
        }

        // Calculate totals using only child rollups
        for (BaseItemLink link : linksForRT) {
            String linkReleaseTrainId = link.getReleaseTrainId();
            BacklogItem item = getItemFromLink(link, backlogItemsByIdMapForRt);
            if (item == null) {
                continue;
            }

            totalStoryPoints = totalStoryPoints + getItemChildStoryPoints(item, rollupDataByItemId);

            List<Map<String, Object>> childStoryPointsByStatus = childArrayCache.get(item.getId());
            if (childStoryPointsByStatus != null) {
                // Misc points are removed from the total but never added to done. A negative total
                // makes the caller return 0.0.
                totalStoryPoints = totalStoryPoints - calculateMiscStoryPoints(childStoryPointsByStatus, allStatusesMap, linkReleaseTrainId);
                doneStoryPoints = doneStoryPoints + calculateDoneStoryPoints(childStoryPointsByStatus, allStatusesMap, linkReleaseTrainId);
            }
        }

        return new double[] {totalStoryPoints, doneStoryPoints};
    }
    
    /**
     * Gets the BacklogItem object from a BaseItemLink.
     * 
     * @param link The BaseItemLink to get the item from
     * @param backlogItemsByIdMapForRt Map of backlog items by their release train IDs
     * @return The BacklogItem object, or null if not found
     */
    private BacklogItem getItemFromLink(BaseItemLink link, Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt) throws Exception {
        // The lookup uses the link's own release train, not the one being calculated, so links
        // from another train resolve against that train's items.
        String itemId = link.getBaseItemId();
        String linkReleaseTrainId = link.getReleaseTrainId();
        
        Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(linkReleaseTrainId);
        if (PropertyValidator.isValid(backlogItemMapById)) {
            BacklogItem item = backlogItemMapById.get(itemId);
            if (PropertyValidator.isValid(item)) {
            	return item;
            }
        }
        
        return null;
    }
    
	private List<Map<String, Object>> getLeafStoryPointsArray(BacklogItem item,
			Map<String, Map<String, Object>> rollupDataByItemId) throws Exception {
		Object leafStoryPointsArrayObj = null;
		String itemId = item.getId();

		// The item's own fields win whenever the key exists, even with a null or empty value. In
		// that case the rollup data is never consulted and the method returns null.
		if (item.getFields() != null && item.getFields().containsKey("leafStoryPointsArray")) {
			leafStoryPointsArrayObj = item.getFields().get("leafStoryPointsArray");
		} else if (rollupDataByItemId.containsKey(itemId)) {
			Map<String, Object> itemData = rollupDataByItemId.get(itemId);
			if (itemData.containsKey("leafStoryPointsArray")) {
				leafStoryPointsArrayObj = itemData.get("leafStoryPointsArray");
			}
		}

		// Process the leafStoryPointsArray
		if (PropertyValidator.isValid(leafStoryPointsArrayObj)) {
			return (List<Map<String, Object>>) leafStoryPointsArrayObj;
		}
		return null;
	}

	/**
	 * This sums the storyPoints of entries whose status category, after applying the release-train
	 * mapping, is exactly "Done". Entries with a blank or unknown status are skipped.
	 */
	private Double calculateDoneStoryPoints(List<Map<String, Object>> leafStoryPointsArray,
			Map<String, Status> allStatusesMap, String linkReleaseTrainId) throws Exception {
		double doneStoryPoints = 0.0;
		if (!PropertyValidator.isValid(leafStoryPointsArray)) {
			return doneStoryPoints;
		}

		// Cache for contextualized statuses to avoid creating duplicates for the same
		// status
		Map<String, Status> statusMapForContext = new HashMap<>();

		for (Map<String, Object> storyPointsByStatus : leafStoryPointsArray) {
			// A non-String status value throws ClassCastException here.
			String statusId = (String) storyPointsByStatus.get("status");
			if (!PropertyValidator.isValid(statusId) || !allStatusesMap.containsKey(statusId)) {
				continue;
			}

			// Get or create a contextualized status for this release train
			Status status = statusMapForContext.computeIfAbsent(statusId, id -> {
				Status originalStatus = allStatusesMap.get(id);
				// Create a copy of the status for contextualization
				Status contextualStatus = new Status(originalStatus);

				// Apply release train-specific category if available
				if (PropertyValidator.isValid(contextualStatus.getCategoryMappingByCollectionId())
						&& PropertyValidator
								.isValid(contextualStatus.getCategoryMappingByCollectionId().get(linkReleaseTrainId))) {
					contextualStatus.setCategory(
							(String) contextualStatus.getCategoryMappingByCollectionId().get(linkReleaseTrainId));
				}

				return contextualStatus;
			});

			// Numbers and numeric strings both parse, for example 5 gives 5.0. A non-numeric value
			// throws NumberFormatException.
			Double storyPoints = storyPointsByStatus.get("storyPoints") != null
					? Double.valueOf(storyPointsByStatus.get("storyPoints").toString())
					: 0.0;

			// Check if it's "Done" after applying release train context
			if ("Done".equals(status.getCategory())) {
				doneStoryPoints += storyPoints;
			}
		}
		
		return doneStoryPoints;
	}
	
	/**
	 * This sums the storyPoints of entries whose contextualised category is exactly "Misc".
	 * Callers subtract it from the total.
	 */
	private Double calculateMiscStoryPoints(List<Map<String, Object>> storyPointsByStatusArray,
			Map<String, Status> allStatusesMap, String linkReleaseTrainId) throws Exception {
		double miscStoryPoints = 0.0;
		if (!PropertyValidator.isValid(storyPointsByStatusArray)) {
			return miscStoryPoints;
		}

		// Cache for contextualized statuses to avoid creating duplicates for the same
		// status
		Map<String, Status> statusMapForContext = new HashMap<>();

		for (Map<String, Object> storyPointsByStatus : storyPointsByStatusArray) {
			String statusId = (String) storyPointsByStatus.get("status");
			if (!PropertyValidator.isValid(statusId) || !allStatusesMap.containsKey(statusId)) {
				continue;
			}

			// Get or create a contextualized status for this release train
			Status status = statusMapForContext.computeIfAbsent(statusId, id -> {
				Status originalStatus = allStatusesMap.get(id);
				// Create a copy of the status for contextualization
				Status contextualStatus = new Status(originalStatus);

				// Apply release train-specific category if available
				if (PropertyValidator.isValid(contextualStatus.getCategoryMappingByCollectionId())
						&& PropertyValidator
								.isValid(contextualStatus.getCategoryMappingByCollectionId().get(linkReleaseTrainId))) {
					contextualStatus.setCategory(
							(String) contextualStatus.getCategoryMappingByCollectionId().get(linkReleaseTrainId));
				}

				return contextualStatus;
			});

			Double storyPoints = storyPointsByStatus.get("storyPoints") != null
					? Double.valueOf(storyPointsByStatus.get("storyPoints").toString())
					: 0.0;

			// Check if it's "Misc" after applying release train context
			if ("Misc".equals(status.getCategory())) {
				miscStoryPoints += storyPoints;
			}
		}
		
		return miscStoryPoints;
	}

	/**
	 * This returns 0.0 when neither source has a value. A non-numeric value throws
	 * NumberFormatException.
	 */
	private Double getItemLeafStoryPoints(BacklogItem item, Map<String, Map<String, Object>> rollupDataByItemId)
			throws Exception {
		Object leafStoryPointsObj = null;
		String itemId = item.getId();
		Double itemLeafStoryPoints = 0.0;

		// Take leafStoryPoints from the item's fields, else from rollupDataByItemId
		if (item.getFields() != null && item.getFields().containsKey("leafStoryPoints")) {
			leafStoryPointsObj = item.getFields().get("leafStoryPoints");
		} else if (rollupDataByItemId.containsKey(itemId)) {
			Map<String, Object> itemData = rollupDataByItemId.get(itemId);
			if (itemData.containsKey("leafStoryPoints")) {
				leafStoryPointsObj = itemData.get("leafStoryPoints");
			}
		}

		// Process the leafStoryPoints
		if (leafStoryPointsObj != null) {
			itemLeafStoryPoints = Double.valueOf(leafStoryPointsObj.toString());
		}

		return itemLeafStoryPoints;

	}

	/**
	 * This returns 0.0 when neither source has a value. A non-numeric value throws
	 * NumberFormatException.
	 */
	private Double getItemChildStoryPoints(BacklogItem item, Map<String, Map<String, Object>> rollupDataByItemId)
			throws Exception {
		Object childStoryPointsObj = null;
		String itemId = item.getId();
		Double itemChildStoryPoints = 0.0;

		// Take childStoryPoints from the item's fields, else from rollupDataByItemId
		if (item.getFields() != null && item.getFields().containsKey("childStoryPoints")) {
			childStoryPointsObj = item.getFields().get("childStoryPoints");
		} else if (rollupDataByItemId.containsKey(itemId)) {
			Map<String, Object> itemData = rollupDataByItemId.get(itemId);
			if (itemData.containsKey("childStoryPoints")) {
				childStoryPointsObj = itemData.get("childStoryPoints");
			}
		}

		// Process the childStoryPoints
		if (childStoryPointsObj != null) {
			itemChildStoryPoints = Double.valueOf(childStoryPointsObj.toString());
		}

		return itemChildStoryPoints;
	}

	private List<Map<String, Object>> getChildStoryPointsByStatusArray(BacklogItem item,
			Map<String, Map<String, Object>> rollupDataByItemId) throws Exception {
		Object childStoryPointsByStatusObj = null;
		String itemId = item.getId();

		// The item's own fields win whenever the key exists, even with a null or empty value. In
		// that case the rollup data is never consulted and the method returns null.
		if (item.getFields() != null && item.getFields().containsKey("childStoryPointsByStatus")) {
			childStoryPointsByStatusObj = item.getFields().get("childStoryPointsByStatus");
		} else if (rollupDataByItemId.containsKey(itemId)) {
			Map<String, Object> itemData = rollupDataByItemId.get(itemId);
			if (itemData.containsKey("childStoryPointsByStatus")) {
				childStoryPointsByStatusObj = itemData.get("childStoryPointsByStatus");
			}
		}

		// Process the childStoryPointsByStatus
		if (PropertyValidator.isValid(childStoryPointsByStatusObj)) {
			return (List<Map<String, Object>>) childStoryPointsByStatusObj;
		}
		return null;
	}

	// Factor that scales the given weights so that they add up to 100
	private Double calculateValueOfX(HashMap<String, Double> objWeights) {
		Double x = 0.0;
		Double sum = 0.0;
		for (Double weight : objWeights.values()) {
			sum = sum + weight;
		}
		// Avoid division by zero when all weights are zero
		sum = sum.doubleValue() == 0.0 ? 1.0 : sum.doubleValue();
		x = 100.0 / sum;
		return x;
	}
}
