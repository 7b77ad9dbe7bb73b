package com.bradevan.safe.service;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Item;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Builds the sprint's committed, scope-added, scope-removed and delivered user-story lists for
     * one team and one container (processedId), using the itemTimeSeries events, and writes them
     * into the maps passed in. Every output map is keyed by team id string and holds item ids
     * without duplicates. Lists already in a map are extended, not replaced. The queries treat
     * startDate and endDate as inclusive bounds.
     */
    private void completedStoriesItemCalculation(Map<String, String> teamIdAndNameList,
            String teamNameSprint, Object teamIdSprint,
            Object sessionBoardId, Object processedId, Date startDate, List<String> selectedIssueType,
            Map<String, String> teamAndLabelList, Map<String, String> teamAndColorList,
            Map<String, List<String>> committedStoriesBeforeSprint, Date endDate,
            Map<String, List<String>> scopeChangeAddedItems,
            Map<String, List<String>> beforeSprintAndScopeChangeAddedCombined,
            Map<String, List<String>> scopeChangeRemovedItems,
            List<String> individualSelectedStatusIds,
            Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
            Map<String, List<String>> updatedScopeChangeAddedItems,
            Map<String, List<String>> deliveredScopeChange,
            Map<String, Object> completedStories,
            Set<String> allTeams,
            Map<String, List> scopeChangeTeamItems,
            Map<String, String> scopeChangeDelivered,
            Map<String, String> committedAndScopeChangeTotal,
            Map<String, Double> committedTeamsData,
            Map<String, Double> scopeChangeAdded,
            Map<String, Double> scopeChangeRemoved,
            Map<String, Double> scopeChangeDeliveredTracking,
            Map<String, Double> committedDeliveredTracking,
            Map<String, String> committedDelivered,
            Map<String, String> scopeChngeDelivered) {

        long startTime = System.nanoTime();
        // Committed means an event at or before startDate that placed the item in this container
        // for this team. Each dotted teamContainers condition may be met by a different element of
        // the array.
        BasicDBObject query = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("changes.teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$lte", startDate));

        // Get the MongoDB collection
        DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursor = collection.find(query);

        // Set to store unique item IDs
        Set<String> itemIdsCommit = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursor.hasNext()) {
            // This first pass only gathers ids, so the item types can be fetched in one query
            // rather than one per event.
            BasicDBObject document = (BasicDBObject) cursor.next();
            String itemId = document.getString("itemId");
            itemIdsCommit.add(itemId);
        }

        // Retrieve the type fields from the item collection based on itemId
        Query itemQueryForCommit = new Query(Criteria.where("_id").in(itemIdsCommit).and("archive")
                .in(true, false));
        itemQueryForCommit.fields().include("type").include("jiraIssueTypeId").include("tfsItemType");

        // Only the type fields are loaded, and those are all isValidIssueTypes and getType read
        // here. The archive $in(true, false) condition also drops items whose archive field is
        // missing or not boolean.
        List<Item> itemsForCommit = mongoTemplate.find(itemQueryForCommit,
                Item.class, "item");

        // Create a map for quick lookup of item by ID
        Map<String, Item> itemMap = new HashMap<>();
        for (Item item : itemsForCommit) {
            // Keyed by the id's string form so it matches the itemId strings stored on the events.
            itemMap.put(item.getId().toString(), item);
        }

        // Iterate over the cursor to process each document
        cursor = collection.find(query);
        // A DBCursor cannot be rewound, so the query is run again for the second pass.
        while (cursor.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursor.next();
            String itemId = document.getString("itemId");

            // Find the corresponding item for the itemId
            Item item = itemMap.get(itemId);
            if (item != null) {
                // A null or empty selection accepts every issue type.
                if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                    // Proceed without checking the type if selectedIssueType is null or empty
                } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                    boolean isTypeValid = isValidIssueTypes(item, selectedIssueType);
                    if (!isTypeValid) {
                        continue;
                    }
                }

                // Only UserStory items are counted.
                if (item.getType().equals("UserStory")) {
                    // Extract teamContainers array
                    BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

                    // Get the last element of the array
                    BasicDBObject lastTeamContainer = null;
                    if (teamContainers != null && !teamContainers.isEmpty()) {
                        // The last teamContainers entry is taken as the item's current team. The
                        // item is filed under that team's id, which need not be teamIdSprint.
                        lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
                        BasicDBObject container = lastTeamContainer;
                        BasicDBObject team = (BasicDBObject) container.get("team");
                        if (team != null) {
                            String teamId = team.getString("_id");
                            String teamTitle = teamId;
                            committedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                            // An item has many events, so the contains check keeps it once per
                            // team.
                            if (!committedStoriesBeforeSprint.get(teamTitle).contains(itemId)) {
                                committedStoriesBeforeSprint.get(teamTitle).add(itemId);
                            }
                        }
                    }
                }
            }
        }
        // Clone the map after the loop ends
        Map<String, List<String>> committedTempMap = new HashMap<>();
        // This is a deep snapshot. The removal loop below iterates this copy while deleting from
        // the lists in committedStoriesBeforeSprint. Iterating the live lists while removing from
        // them would throw ConcurrentModificationException.
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            committedTempMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        long endTime = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 2_500_000_000 ns logs as 2.5.
        double elapsedTime = (endTime - startTime) / 1_000_000_000.0;
        LOGGER.debug("Committed Items in -->" + elapsedTime);

        long startTime2 = System.nanoTime();

        // Aggregation pipeline to match criteria
        List<DBObject> aggregationPipelineComitRemove = new ArrayList<>();
        // Unlike the committed query, this match is not limited to the container or team. It takes
        // every event up to startDate that moved the item between team containers or archived it.
        DBObject matchStageComitRemove = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$lte", startDate))
                .append("$or", Arrays.asList(
                        new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
                        new BasicDBObject("changes.archive", true)
                )));
        aggregationPipelineComitRemove.add(matchStageComitRemove);

// Aggregation pipeline to group by itemId and get the first document for each group
        DBObject groupStageComitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
        // No sort precedes this group, so $first yields the first matching event in pipeline
        // order, not necessarily the earliest eventTime.
        aggregationPipelineComitRemove.add(groupStageComitRemove);

// Get the MongoDB collection
        DBCollection collection3CommitRemoval = mongoTemplate.getCollection("itemTimeSeries");

// Execute the first aggregation pipeline
        AggregationOutput outputFirstDoc = collection3CommitRemoval.aggregate(aggregationPipelineComitRemove);

// Map to store the first documents for each itemId
        Map<String, BasicDBObject> firstDocumentsMapComitRemove = new HashMap<>();

        // Iterate over the results of the first pipeline to collect the first information
        for (DBObject result : outputFirstDoc.results()) {
            // The group key is itemId, so _id is the item id string.
            String itemId = (String) result.get("_id");
            BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
            firstDocumentsMapComitRemove.put(itemId, firstDoc);
        }
        // Aggregation pipeline to find the latest document based on eventTime for each itemId
        List<DBObject> aggregationPipelineCommitRemoval2 = new ArrayList<>();
        // Both pipelines share one match stage, so first and latest documents are picked from the
        // same events.
        aggregationPipelineCommitRemoval2.add(matchStageComitRemove); // Re-use the same match stage

// Aggregation pipeline to sort by eventTime in descending order and group by itemId
        DBObject sortStageComitRemove = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
        // Sorting newest first makes the following $first return each item's latest event.
        aggregationPipelineCommitRemoval2.add(sortStageComitRemove);

        DBObject groupStage2CommitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("latestDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipelineCommitRemoval2.add(groupStage2CommitRemove);

// Execute the second aggregation pipeline
        AggregationOutput output2CommitRemove = collection3CommitRemoval.aggregate(aggregationPipelineCommitRemoval2);

// Map to store the latest documents for each itemId
        Map<String, BasicDBObject> latestDocumentsMapComitRemove = new HashMap<>();

// Iterate over the results of the second pipeline to collect the latest information
        for (DBObject result : output2CommitRemove.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
            latestDocumentsMapComitRemove.put(itemId, latestDoc);
        }

// Extract unique itemIds from the firstDocumentsMap
        Set<String> allItemIdsFromFirstDocumentComitRemove = firstDocumentsMapComitRemove.keySet();

// Fetch all items from the item collection based on the unique itemIds from firstDocumentsMap
        Query itemQueryDeliveredRemove = new Query(Criteria.where("_id").in(allItemIdsFromFirstDocumentComitRemove)
                .and("archive")
                .in(true, false));
        itemQueryDeliveredRemove.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType"); // Include only the type fields from the item collection

        List<Item> itemsDeliveredRemoved = mongoTemplate.find(itemQueryDeliveredRemove, Item.class, "item");

// Create a map for quick lookup of item by ID
        Map<String, Item> itemMapComitRemove = new HashMap<>();
        for (Item item : itemsDeliveredRemoved) {
            itemMapComitRemove.put(item.getId().toString(), item);
        }

        for (Map.Entry<String, List<String>> entry : committedTempMap.entrySet()) {
            String teamId = entry.getKey();
            List<String> itemIds = entry.getValue();
            // Only the sprint team's list is pruned; teamIdSprint is compared by its string form.
            if (teamId.equals(teamIdSprint.toString())) {
                for (String itemId : itemIds) {

                    // Find the corresponding item for the itemId
                    Item item = itemMapComitRemove.get(itemId);
                    if (item != null) {
                        if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                            // Proceed without checking the type if selectedIssueType is null or empty
                        } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                            boolean isTypeVlid = isValidIssueTypes(item, selectedIssueType);
                            if (!isTypeVlid) {
                                continue;
                            }
                        }
                        if (item.getType().equals("UserStory")) {
                            // Extract the latest information from the grouped documents
                            BasicDBObject firstDocument = firstDocumentsMapComitRemove.get(itemId);
                            BasicDBObject latestDocument = latestDocumentsMapComitRemove.get(itemId);
                            // Items lacking a first or latest move event stay committed.
                            if (firstDocument != null && latestDocument != null) {
                                String firstTeamId = extractTeamId(firstDocument);
                                String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
                                String latestTeamId = extractTeamId(latestDocument);
                                String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
                                Boolean latestArchive = extractArchiveStatus(latestDocument);
                                // An item whose latest move leaves it in this container,
                                // unarchived, stays committed whatever its earlier moves were.
                                if (Objects.equals(latestContainerId, processedId.toString()) && !latestArchive) {
                                    continue;
                                }

                                // Otherwise the item stays only if neither container nor team
                                // changed between the first and latest move and it is not
                                // archived. Every other outcome removes it. Example: first in
                                // container A with team T, latest in container B with team T,
                                // reaches the second branch and is removed.
                                if (Objects.equals(firstContainerId, latestContainerId) && !latestArchive) {
                                    if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                        continue;
                                    }
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                }

                                else if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                } else {
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        long endTime2 = System.nanoTime();
        double elapsedTime2 = (endTime2 - startTime2) / 1_000_000_000.0;
        LOGGER.debug("Committed Items removed in --> " + elapsedTime2 + " seconds");

        long startTime3 = System.nanoTime();
        // Scope added means placed in this container for this team during the sprint, from
        // startDate through endDate inclusive.
        DBObject query2 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate));

        DBCollection collection2 = mongoTemplate.getCollection("itemTimeSeries");
        DBCursor cursor2 = collection2.find(query2);

        // This is a list, so an id repeats once per event. Duplicates do no harm in the $in below
        // and are filtered by the contains check later.
        List<String> itemIdsForScopeAdded = new ArrayList<>();

        // Collect item IDs from the cursor
        while (cursor2.hasNext()) {
            DBObject document = cursor2.next();
            String itemId = (String) document.get("itemId");
            itemIdsForScopeAdded.add(itemId);
        }

        // Fetch item details in bulk
        Query itemQuery = new Query(Criteria.where("_id").in(itemIdsForScopeAdded).and("archive")
                .in(true, false));
        itemQuery.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType");
        List<Item> itemsForScopeAdded = mongoTemplate.find(itemQuery, Item.class, "item");

        // Process each document in the cursor
        for (DBObject document : cursor2) {
            // The for-each calls cursor2.iterator(), which in this driver returns a fresh copy of
            // the cursor. So the query runs again even though the while loop above consumed
            // cursor2.
            String itemId = (String) document.get("itemId");

            // Find the corresponding item for the itemId
            Item item = findItemById(itemsForScopeAdded, itemId);
            if (item != null) {
                if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                    // Proceed without checking the type if selectedIssueType is null or empty
                } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                    boolean isTypeVli = isValidIssueTypes(item, selectedIssueType);
                    if (!isTypeVli) {
                        continue;
                    }
                }
                if (item.getType().equals("UserStory")) {
                    // Extract teamContainers array
                    BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

                    // Get the last element of the array
                    BasicDBObject lastTeamContainer = null;
                    if (teamContainers != null && !teamContainers.isEmpty()) {
                        lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
                        BasicDBObject container = lastTeamContainer;
                        BasicDBObject team = (BasicDBObject) container.get("team");
                        if (team != null) {
                            String teamId = team.getString("_id");
                            String teamTitle = teamId;
                            scopeChangeAddedItems.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                            if (!scopeChangeAddedItems.get(teamTitle).contains(itemId)) {
                                scopeChangeAddedItems.get(teamTitle).add(itemId);
                            }
                        }
                    }
                }
            }
        }

        long endTime3 = System.nanoTime();
        double elapsedTime3 = (endTime3 - startTime3) / 1_000_000_000.0;
        LOGGER.debug("Scope Added Items in --> " + elapsedTime3 + " seconds");

        long startTime4 = System.nanoTime();

        // An item committed before the sprint is not also counted as added, and removeAll drops
        // every occurrence. Example: committed [a, b] and added [b, c] leaves added as [c].
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            List<String> committedItems = entry.getValue();

            if (scopeChangeAddedItems.containsKey(team)) {
                scopeChangeAddedItems.get(team).removeAll(committedItems);
            }
        }

// First, merge committedStoriesBeforeSprint into beforeSprintAndScopeChangeAddedCombined
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            // The combined list holds committed items first, then added ones, each once per team.
            beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());
            for (String item : entry.getValue()) {
                if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
                    beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
                }
            }
        }

// Then, merge scopeChangeAddedItems into beforeSprintAndScopeChangeAddedCombined
        for (Map.Entry<String, List<String>> entry : scopeChangeAddedItems.entrySet()) {
            String team = entry.getKey();
            beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());
            for (String item : entry.getValue()) {
                if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
                    beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
                }
            }
        }

        long endTime4 = System.nanoTime();
        double elapsedTime4 = (endTime4 - startTime4) / 1_000_000_000.0;
        LOGGER.debug("Process After Scope Added Items in --> " + elapsedTime4 + " seconds");

        long startTime5 = System.nanoTime();

// Iterate over beforeSprintAndScopeChangeAddedCombined (the combined list from committedStoriesBeforeSprint and scopeChangeAddedItems)
        List<String> itemIdsList = new ArrayList<>();
        // Add all values from the map to the list
        beforeSprintAndScopeChangeAddedCombined.values().forEach(itemIds1 -> itemIdsList.addAll(itemIds1));

// Aggregation pipeline to match criteria
        List<DBObject> aggregationPipeline = new ArrayList<>();
        // The first document comes from events up to endDate that placed the item in this
        // container and team. No sort precedes the group, so $first follows pipeline order.
        DBObject matchStage = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("itemId", new BasicDBObject("$in", itemIdsList)) // filter for itemIds present in the combined list
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$lte", endDate))); // condition for eventTime <= endDate
        aggregationPipeline.add(matchStage);

// Aggregation pipeline to group by itemId and get the first document for each group
        DBObject groupStage = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipeline.add(groupStage);

// Get the MongoDB collection
        DBCollection collection3 = mongoTemplate.getCollection("itemTimeSeries");

// Execute the first aggregation pipeline
        AggregationOutput output = collection3.aggregate(aggregationPipeline);

// Map to store the first documents for each itemId
        Map<String, BasicDBObject> firstDocumentsMap = new HashMap<>();

// Iterate over the results of the first pipeline to collect the first information
        for (DBObject result : output.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
            firstDocumentsMap.put(itemId, firstDoc);
        }

// Aggregation pipeline to find the latest document based on eventTime for each itemId
// Aggregation pipeline to match criteria for eventTime <= endDate and itemId in itemIdsList
        DBObject matchStage2 = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("itemId", new BasicDBObject("$in", itemIdsList)) // filter for itemIds present in the combined list
                .append("$or", Arrays.asList(
                        new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
                        new BasicDBObject("changes.archive", true)
                ))
                .append("eventTime", new BasicDBObject("$lte", endDate)));

        // The latest-document match is wider than the first one: any move or archive up to
        // endDate, whatever the container or team.
        List<DBObject> aggregationPipeline2 = new ArrayList<>();
        aggregationPipeline2.add(matchStage2);

// Aggregation pipeline to sort by eventTime in descending order and group by itemId
        DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
        aggregationPipeline2.add(sortStage);

        DBObject groupStage2 = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("latestDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipeline2.add(groupStage2);

// Execute the second aggregation pipeline
        AggregationOutput output2 = collection3.aggregate(aggregationPipeline2);

// Map to store the latest documents for each itemId
        Map<String, BasicDBObject> latestDocumentsMap = new HashMap<>();

// Iterate over the results of the second pipeline to collect the latest information
        for (DBObject result : output2.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
            latestDocumentsMap.put(itemId, latestDoc);
        }

// Extract unique itemIds from the firstDocumentsMap
        Set<String> allItemIdsFromFirstDocument = firstDocumentsMap.keySet();

// Fetch all items from the item collection based on the unique itemIds from firstDocumentsMap
        Query itemQueryDelivered = new Query(Criteria.where("_id").in(allItemIdsFromFirstDocument)
                .and("archive")
                .in(true, false));
        itemQueryDelivered.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType"); // Include only the type fields from the item collection

        List<Item> itemsDelivered = mongoTemplate.find(itemQueryDelivered, Item.class, "item");

// Create a map for quick lookup of item by ID
        Map<String, Item> itemMapDelivery = new HashMap<>();
        for (Item item : itemsDelivered) {
            itemMapDelivery.put(item.getId().toString(), item);
        }

        for (Map.Entry<String, List<String>> entry : beforeSprintAndScopeChangeAddedCombined.entrySet()) {
            String teamId = entry.getKey();
            List<String> itemIds = entry.getValue();
            if (teamId.equals(teamIdSprint.toString())) {
                for (String itemId : itemIds) {

                    // Find the corresponding item for the itemId
                    Item item = itemMapDelivery.get(itemId);
                    if (item != null) {
                        if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                            // Proceed without checking the type if selectedIssueType is null or empty
                        } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                            boolean isTypeValid = isValidIssueTypes(item, selectedIssueType);
                            if (!isTypeValid) {
                                continue;
                            }
                        }
                        if (item.getType().equals("UserStory")) {
                            // Extract the latest information from the grouped documents
                            BasicDBObject firstDocument = firstDocumentsMap.get(itemId);
                            BasicDBObject latestDocument = latestDocumentsMap.get(itemId);

                            if (firstDocument != null && latestDocument != null) {
                                String firstTeamId = extractTeamId(firstDocument);
                                String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
                                String latestTeamId = extractTeamId(latestDocument);
                                String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
                                Boolean latestArchive = extractArchiveStatus(latestDocument);
                                // This is the same decision as the committed pruning, minus the
                                // check that the latest container is processedId. Unless container
                                // and team are unchanged and the item is not archived, the item is
                                // marked removed. Nothing is deleted here; ids are added to
                                // scopeChangeRemovedItems instead.
                                if (Objects.equals(firstContainerId, latestContainerId) && !latestArchive) {
                                    if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                        continue;
                                    }
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                } else if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                } else {
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        long endTime5 = System.nanoTime();
        double elapsedTime5 = (endTime5 - startTime5) / 1_000_000_000.0;
        LOGGER.debug("Scope Changed Removed Items in --> " + elapsedTime5 + " seconds");

        long startTime6 = System.nanoTime();

        Map<String, List<String>> updatesCommittedStoriesBeforeSprint = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            List<String> committedItems = entry.getValue();

            // All three branches give a team's committed items minus its removed items. A team
            // left with no items gets no entry at all.
            if (!scopeChangeRemovedItems.isEmpty()) {
                if (scopeChangeRemovedItems.containsKey(team)) {
                    List<String> removedItems = scopeChangeRemovedItems.get(team);

                    List<String> updatedItems = committedItems.stream()
                            .filter(item -> !removedItems.contains(item))
                            .collect(Collectors.toList());

                    if (!updatedItems.isEmpty()) {
                        updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                    }
                } else {
                    List<String> updatedItems = committedItems.stream().collect(Collectors.toList());

                    if (!updatedItems.isEmpty()) {
                        updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                    }
                }
            } else {
                List<String> updatedItems = committedItems.stream().collect(Collectors.toList());

                if (!updatedItems.isEmpty()) {
                    updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                }
            }
        }

        long endTime6 = System.nanoTime();
        double elapsedTime6 = (endTime6 - startTime6) / 1_000_000_000.0;
        LOGGER.debug("Process After Scope Remove in --> " + elapsedTime6 + " seconds");

        long startTime7 = System.nanoTime();
        // Delivered committed means any event up to endDate that set a selected status. There is
        // no lower bound and no team filter, so reaching the status once counts even if the item
        // later left it. An empty status list matches no event.
        BasicDBObject query4 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$lte", endDate))
                .append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

        // Get the MongoDB collection
        DBCollection collectionCommitDelivered = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursorCommitDelivered = collectionCommitDelivered.find(query4);

        // Set to store unique item IDs
        Set<String> allItemIdsCommitDelivered = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursorCommitDelivered.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursorCommitDelivered.next();
            allItemIdsCommitDelivered.add(document.getString("itemId"));
        }

        // Only committed items that survived the removal step can count as delivered.
        for (Map.Entry<String, List<String>> entry : updatesCommittedStoriesBeforeSprint.entrySet()) {
            String teamTitle = entry.getKey();
            List<String> itemIds = entry.getValue();
            for (String itemId : itemIds) {
                if (allItemIdsCommitDelivered.contains(itemId)) {
                    deliveredCommittedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                    List<String> itemList = deliveredCommittedStoriesBeforeSprint.get(teamTitle);
                    if (!itemList.contains(itemId)) {
                        itemList.add(itemId);
                    }
                }
            }
        }

        long endTime7 = System.nanoTime();
        double elapsedTime7 = (endTime7 - startTime7) / 1_000_000_000.0;
        LOGGER.debug("Delivered Committed Items in in --> " + elapsedTime7 + " seconds");

        long startTime8 = System.nanoTime();
// Process the scopeChangeAddedItems
        for (String team : scopeChangeAddedItems.keySet()) {
            // Copied so that scopeChangeAddedItems, which is published below, still holds the
            // removed items.
            List<String> addedItems = new ArrayList<>(scopeChangeAddedItems.get(team));

            // Remove removed items from addedItems
            if (scopeChangeRemovedItems.containsKey(team)) {
                List<String> removedItems = scopeChangeRemovedItems.get(team);
                addedItems.removeAll(removedItems);
            }

            if (!addedItems.isEmpty()) {
                updatedScopeChangeAddedItems.put(team, addedItems);
            }
        }

        // Delivered scope change counts only status events inside the sprint window, unlike the
        // committed check above.
        BasicDBObject query5 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate))
                .append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

        // Get the MongoDB collection
        DBCollection collection5 = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursor5 = collection5.find(query5);

        // Set to store unique item IDs
        Set<String> allItemIds = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursor5.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursor5.next();
            allItemIds.add(document.getString("itemId"));
        }

        for (Map.Entry<String, List<String>> entry : updatedScopeChangeAddedItems.entrySet()) {
            String teamTitle = entry.getKey();
            List<String> itemIds = entry.getValue();
            for (String itemId : itemIds) {
                if (allItemIds.contains(itemId)) {
                    deliveredScopeChange.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                    List<String> itemList = deliveredScopeChange.get(teamTitle);
                    if (!itemList.contains(itemId)) {
                        itemList.add(itemId);
                    }
                }
            }
        }

        long endTime8 = System.nanoTime();
        double elapsedTime8 = (endTime8 - startTime8) / 1_000_000_000.0;
        LOGGER.debug("Delivered Scope change Items in --> " + elapsedTime8 + " seconds");
        // The maps are stored by reference, so later changes to them show through
        // completedStories. updatedScopeChangeAddedItems and
        // beforeSprintAndScopeChangeAddedCombined reach the caller only through the arguments.
        completedStories.put("scopeChangeAddedItems", scopeChangeAddedItems);
        completedStories.put("scopeChangeRemovedItems", scopeChangeRemovedItems);
        completedStories.put("deliveredScopeChange", deliveredScopeChange);
        // This list reflects the move-based pruning but not the scopeChangeRemovedItems filter;
        // the filtered form lives only in updatesCommittedStoriesBeforeSprint.
        completedStories.put("committedStoriesBeforeSprint", committedStoriesBeforeSprint);
        completedStories.put("deliveredCommittedStoriesBeforeSprint", deliveredCommittedStoriesBeforeSprint);
    }
}
