package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

    private final MongoTemplate mongoTemplate;

    private final StatusRepository statusRepository;
    TimeSeriesUtils timeSeriesUtils;

    // Collects completed items, groups them and builds the flow velocity result map.
    @Override
    public Map<String, Object> getItemsForFlowVelocity(SessionBoard sessionBoard, String sessionBoardIds,
                                                       String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType,
                                                       final String groupBy, String boardItemsFilter, Date startDate, Date endDate, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws ExecutionException, InterruptedException {

        Map<String, Object> result = new HashMap<>();

        Map<String, Long> itemsDaysMap = new HashMap<>();
        Map<String, String> itemTeamsMap = new HashMap<>();
        Map<String, String> itemSprintsMap = new HashMap<>();
        Map<String, String> itemGroupbyMap = new HashMap<>();

        // Only the map matching groupBy gets filled. The others stay empty so the second switch
        // never reads null.
        HashMap<String, List<TimeSeriesLog>> teamStatusMap = new HashMap<>();
        HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
        HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();
        HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> parentEpicMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> customFieldsMap = new HashMap<>();
        Map<String, String> groupbyIdColorMap = new HashMap<>();
        Map<String, String> allGroupBysMap = new HashMap<>();

        // An empty value means neither custom-field branch in the second switch runs.
        String customFieldType = "";
        // The item ids to search are the keys of itemTags. They stay empty when itemTags is not
        // valid.
        List<String> searchedItemIds = new ArrayList<String>();
        Set<String> itemIds = new HashSet<>();
        if (PropertyValidator.isValid(itemTags)) {
            searchedItemIds.addAll(itemTags.keySet());
        }

        // A new helper is built on every call from the injected template and status repository.
        timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
        //get all sprints from session board
        Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
        // Key order here decides which sprint counts as the last one below.
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());

        // This stays empty when the board has no sprint dates, so every later step works on empty
        // input.
        List<TimeSeriesLog> completionStatusItemsList = new ArrayList<>();

        // The window ends at element 1 of the date list of the last key in sprintDates' iteration
        // order. That list needs at least two entries.
        if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)) {
            // verify if given items in active status were also present in completion status at some point in time or not, from timeseries collection
            completionStatusItemsList = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, listOfActiveStatus, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
            // check if all relevant items are present in items collection, since timeseries logs collection contains items even if it were deleted at some point in time, we check with existing items because we want to ignore items that no longer exist in collection
            timeSeriesUtils.checkItemExistanceInCollection(completionStatusItemsList);
        }

        // if list is valid, it needs to be filtered for planned/unplanned
        if (!completionStatusItemsList.isEmpty()) {
            // based on the planned/unplanned filter, retrieve items
            switch (boardItemsFilter) {
                // When items are present, boardItemsFilter must be non-null, because a switch on a
                // null String throws NullPointerException. Any other value keeps all items. Each
                // filter gets a copy of the list. A null result becomes an empty list.
                case "unplanned-items":
                    //retrieves the unplanned items
                    List<TimeSeriesLog> filteredItems = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(new ArrayList<>(completionStatusItemsList), tenant);
                    completionStatusItemsList = filteredItems != null ? filteredItems : new ArrayList<>();
                    break;
                case "planned-items":
                    //retrieves the planned items
                    filteredItems = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(new ArrayList<>(completionStatusItemsList), tenant);
                    completionStatusItemsList = filteredItems != null ? filteredItems : new ArrayList<>();
                    break;
            }
        }

        // Every group-by below reads this map, not the filtered list.
        Map<String, TimeSeriesLog> completionStatusItemsMap = timeSeriesUtils.populateFarthestStatusMapForVelocity(completionStatusItemsList, selectedIssueType, sessionBoardIds);

        Map<String, List<Date>> releventDates = new LinkedHashMap<>();

        Sort byEventTimeAsc = new Sort(Sort.Direction.ASC, "eventTime");

        // This is always the time of the call, since nothing in this method reassigns it before it
        // is passed to getDatesOfCFD.
        Date firstEntryDate = new Date();

        // groupBy must be non-null, or the String switch throws. Each case reads its maps by the
        // fixed keys that the matching TimeSeriesUtils method writes. Renaming a key on either
        // side yields null here.
        switch (groupBy) {
            case "teams":
                Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByFurthestItemsMap(completionStatusItemsMap);

                teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

                break;
            case "cardType":
                tempMap = timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(completionStatusItemsMap);

                issueTypeStatusMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap.get("issueTypeStatusMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("cardtypeColorMap");

                break;

            // No colour map is read for this group-by, so groupIdColorMap stays empty.
            case "plannedUnplanned":

                tempMap = timeSeriesUtils.getPlannedUnPlannedGroupByFurthestItemsMap(completionStatusItemsMap);

                plannedUnplannedStatusMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("plannedUnplannedStatusMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                break;

            case "jiraProject":
                tempMap = timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMap.get("jiraProjectIssueTypeMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("jiraProjectColorMap");
                break;

            case "tfsProject":

                tempMap = timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                tfsProjectIssueTypeMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMap.get("tfsProjectIssueTypeMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("tfsProjectColorMap");
                break;

            case "areaPath":

                tempMap = timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("areaPathMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("areaPathColorMap");
                break;


            // No colour map is read for this group-by either.
            case "epic":
                tempMap = timeSeriesUtils.getParentEpicGroupByFurthestItemsMap(completionStatusItemsMap);

                parentEpicMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("parentEpicMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                break;

            default:
                // A custom-field group-by must have the form "prefix-value" and contain at least
                // one '-', or parts[1] throws ArrayIndexOutOfBoundsException. Only the segment
                // between the first and second '-' is used: "cf-abc-def" gives "abc". This split
                // runs even when there are no items.
                String[] parts = groupBy.split("-");
                String groupByvalue = parts[1];

                if (completionStatusItemsList.size() > 0) {
                    // This is the first entry in the map's iteration order. If the issue-type
                    // filter leaves this map empty while the list is not, next() throws
                    // NoSuchElementException.
                    Map.Entry<String, TimeSeriesLog> firstEntry = completionStatusItemsMap.entrySet().iterator().next();
                    TimeSeriesLog earliestItem = firstEntry.getValue();

                    if (earliestItem.getItemId() != null) {
                        // The Jira or TFS choice for every item rests on this one item's stored
                        // fields. If it has neither field map, customFieldType stays
                        // "jiraCustomFields" while customFieldsMap stays empty, so the second
                        // switch builds velocity from an empty map.
                        customFieldType = "jiraCustomFields";

                        // itemId must be a valid ObjectId hex string, or the ObjectId constructor
                        // throws IllegalArgumentException.
                        Query queryForItem = new Query(Criteria.where("_id").is(new ObjectId(earliestItem.getItemId())));
                        Item tempItem = mongoTemplate.findOne(queryForItem, Item.class);

                        if (tempItem.getJiraFieldByKey() != null) {

                            tempMap = timeSeriesUtils.getJiraCustomFieldsGroupByFurthestItemsMap(completionStatusItemsMap, groupByvalue);

                            customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("customFieldsMap");
                            allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                        } else if (tempItem.getTfsFieldByKey() != null) {

                            customFieldType = "tfsCustomFields";
                            tempMap = timeSeriesUtils.getTFSCustomFieldsGroupByFurthestItemsMap(completionStatusItemsMap, groupByvalue);

                            customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("customFieldsMap");
                            allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");

                        }

                    }

                }
        }
        // This is passed empty to each velocity builder. The "intervals" entry in the result comes
        // from the builder's returned map.
        List<String> allIntervals = new ArrayList<>();
        // The "categories" set here survives only when no case below overwrites it. That happens
        // for a custom-field group-by whose first item was never read.
        releventDates = timeSeriesUtils.getDatesOfCFD(interval, sessionBoard, firstEntryDate, startDate, endDate);
        result.put("categories", releventDates.keySet());

        // These case labels must stay in step with the first switch, because each case reads the
        // grouped map built there. plannedUnplanned and the custom-field branches write no
        // itemIdsMap. plannedUnplanned, epic and the custom-field branches leave itemIds empty.
        switch (groupBy) {
            case "teams":

                Map<String, Object> tempMap = timeSeriesUtils.getTeamVelocitybyCompletion(teamStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                // "relevantDates" is set only by a matched case. It is absent when no case
                // applies.
                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "cardType":

                tempMap = timeSeriesUtils.getCardTypeVelocitybyCompletion(issueTypeStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "plannedUnplanned":

                tempMap = timeSeriesUtils.getPlannedUnplannedVelocitybyCompletion(plannedUnplannedStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));

                break;

            case "jiraProject":

                tempMap = timeSeriesUtils.getJiraProjectVelocitybyCompletion(jiraProjectIssueTypeMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "tfsProject":

                tempMap = timeSeriesUtils.getTFSProjectVelocitybyCompletion(tfsProjectIssueTypeMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "areaPath":
                tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(areaPathMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));
                break;
            case "epic":

                tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(parentEpicMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            default:
                if (customFieldType.equals("jiraCustomFields")) {

                    tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(customFieldsMap, releventDates, allIntervals, interval, listOfActiveStatus);

                    itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);

                    result.put("intervals", tempMap.get("intervals"));
                    result.put("categories", tempMap.get("categories"));

                } else if (customFieldType.equals("tfsCustomFields")) {
                    tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(customFieldsMap, releventDates, allIntervals, interval, listOfActiveStatus);

                    itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);

                    result.put("intervals", tempMap.get("intervals"));
                    result.put("categories", tempMap.get("categories"));

                }

                break;
        }

        // drop group-bys that no item key refers to
        if (PropertyValidator.isValid(itemTeamsMap) && PropertyValidator.isValid(allGroupBysMap)) {

            // Removal goes through the iterator so the map is not changed underneath the loop,
            // which would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, String>> iterator = allGroupBysMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String teamName = entry.getValue();
                // This is a substring test on ":" plus the group name. A group named "Alpha" is
                // kept when a key contains ":Alpha2", so a name that prefixes another name never
                // gets dropped.
                boolean teamExists = itemTeamsMap.keySet().stream()
                        .anyMatch(key -> key.contains(":" + teamName));
                if (!teamExists) {
                    iterator.remove();
                }
            }
        }

        // This block runs only for the statusCategory selection and a non-empty itemIds. itemIds
        // is filled only by the teams, cardType, jiraProject, tfsProject and areaPath group-bys.
        if ("statusCategory".equals(radioTypeSelection) && PropertyValidator.isValid(itemIds)) {
            List<ObjectId> itemIdsObjectList = new ArrayList<>();
            for (String itemId : itemIds) {
                // Every id must be a valid ObjectId hex string, or the conversion throws.
                itemIdsObjectList.add(new ObjectId(itemId));
            }
            Map<String, List<String>> itemStatusMap = new HashMap<>();
            // Spring Data maps the "id" property to the "_id" field. The projection returns status
            // and, by default, _id.
            Query queryForItem = new Query(Criteria.where("id").in(itemIdsObjectList));
            queryForItem.fields().include("status");
            List<Item> itemsList = mongoTemplate.find(queryForItem, Item.class);
            for (Item item : itemsList) {
                // Each returned document has a distinct id, so each list normally holds one entry.
                List<String> tempStatus = itemStatusMap.getOrDefault(item.getId(), new ArrayList<>());
                if (PropertyValidator.isValid(item.getStatus())) {
                    // There is no separator before the marker. Title "Done" and category "DONE"
                    // give "Donestatus_category:DONE". Items without a valid status get no entry
                    // at all.
                    tempStatus.add(item.getStatus().getTitle() + "status_category" + ":" + item.getStatus().getCategory());
                    itemStatusMap.put(item.getId(), tempStatus);
                }
            }
            result.put("itemStatusMap", itemStatusMap);
        }
        // These three keys are always present, possibly as empty maps.
        result.put("itemsDaysMap", itemsDaysMap);
        result.put("allGroupBys", allGroupBysMap);
        result.put("groupIdColorMap", groupbyIdColorMap);

        return result;

    }

}
