package com.bradevan.safe.service;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {
    /**
     * Each filter entry appends its own $match stages to the pipeline. Consecutive $match stages
     * must all pass, so the filters combine with AND, in the iteration order of the filters map.
     * Entries whose value is empty add nothing.
     */
    public void applyFilterOnItems(DependencyExplorerRequestDTO request, List<Document> pipeline) {
        Map<String, Object> filters = request.getFilters();

        // Get metadata array from filters
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        // Ids are keyed by their string form, so a numeric id such as 10020 matches the filter key
        // "10020". Metadata entries without an id are dropped.
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (metaList != null) {
            for (Map<String, Object> meta : metaList) {
                Object idObj = meta.get("id");
                if (idObj != null) {
                    metaById.put(String.valueOf(idObj), meta);
                }
            }
        }
        filters.forEach((key, value) -> {
            switch (key) {
                case "dataType":
                    String dataType = getFilterString(request.getFilters(), "dataType");
                    if (PropertyValidator.isValid(dataType)) {
                        if ("withDependencies".equals(dataType)) {
                            // $size 0 only matches arrays, so this keeps a non-empty array or any
                            // non-null, non-array value.
                            pipeline.add(new Document("$match", new Document("jiraDependencies", new Document("$exists", true).append("$ne", null).append("$not", new Document("$size", 0)))));
                        } else if ("withoutDependencies".equals(dataType)) {
                            // This is the complement: the field is missing, null, or an empty
                            // array. Matching null also matches a missing field.
                            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                    new Document("jiraDependencies", new Document("$exists", false)),
                                    new Document("jiraDependencies", null),
                                    new Document("jiraDependencies", new Document("$size", 0))
                            ))));
                        }
                    }
                    break;

                case "search":
                    // Search - Title, TFS ID, or Jira Key
                    String search = getFilterString(request.getFilters(), "search");
                    if (PropertyValidator.isValid(search)) {
                        // Pattern.quote makes the search text literal, so characters such as "."
                        // or "(" are not treated as regex syntax. With option "i" the match is a
                        // case-insensitive substring, so "abc-1" also finds "ABC-12".
                        Document searchMatch = new Document("$or", Arrays.asList(
                                new Document("title", new Document("$regex", Pattern.quote(search)).append("$options", "i")),
                                new Document("tfsId", new Document("$regex", Pattern.quote(search)).append("$options", "i")),
                                new Document("jiraKey", new Document("$regex", Pattern.quote(search)).append("$options", "i"))
                        ));
                        pipeline.add(new Document("$match", searchMatch));
                    }
                    break;

                case "title":
                    // Title
                    List<String> title = getFilterList(request.getFilters(), "title");
                    if (PropertyValidator.isValid(title)) {
                        // This is an exact, case-sensitive match on any listed title.
                        Document titleMatch = new Document("title", new Document("$in", title));
                        pipeline.add(new Document("$match", titleMatch));
                    }
                    break;

                case "item_id":
                    List<String> itemIds = getFilterList(request.getFilters(), "item_id");
                    if (itemIds != null && !itemIds.isEmpty()) {
                        // One id list is checked against both TFS ids and Jira keys, since an id
                        // may be either.
                        Document itemIdMatch = new Document("$or", Arrays.asList(
                                new Document("tfsId", new Document("$in", itemIds)),
                                new Document("jiraKey", new Document("$in", itemIds))
                        ));
                        pipeline.add(new Document("$match", itemIdMatch));
                    }
                    break;

                case "programBoardName":
                    // Program Board
                    List<String> teams = getFilterList(request.getFilters(), "programBoardName");
                    if (teams != null && !teams.isEmpty()) {
                        // sessionBoards holds DBRefs, so the given ids are turned into ObjectIds
                        // before matching $id.
                        pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", KendisUtils.getListAsObjectIds(teams)))));
                    }
                    break;

                case "project":
                    // Project - can match tfsProject or jiraProjectKey
                    List<String> projects = getFilterList(request.getFilters(), "project");
                    if (projects != null && !projects.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                new Document("tfsProject", new Document("$in", projects)),
                                new Document("jiraProjectKey", new Document("$in", projects))
                        ))));
                    }
                    break;

                case "areaPath":
                    // TFS Area Path
                    List<String> areaPaths = getFilterList(request.getFilters(), "areaPath");
                    if (areaPaths != null && !areaPaths.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsAreaPath", new Document("$in", areaPaths))));
                    }
                    break;

                case "iterationPath":
                    // TFS Iteration Path
                    List<String> iterationPaths = getFilterList(request.getFilters(), "iterationPath");
                    if (iterationPaths != null && !iterationPaths.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsIterationPath", new Document("$in", iterationPaths))));
                    }
                    break;

                case "status":
                    // Status (by status ID)
                    List<String> statusIds = getFilterList(request.getFilters(), "status");
                    if (statusIds != null && !statusIds.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("status.$id", new Document("$in", KendisUtils.getListAsObjectIds(statusIds)))));
                    }
                    break;

                case "issueType":
                    List<String> issueTypes = getFilterList(request.getFilters(), "issueType");
                    if (issueTypes != null && !issueTypes.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("jiraIssueTypeId", new Document("$in", issueTypes))));
                    }
                    break;


                case "tfsItemType":
                    List<String> tfsItemTypes = getFilterList(request.getFilters(), "tfsItemType");
                    if (tfsItemTypes != null && !tfsItemTypes.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("tfsItemType", new Document("$in", tfsItemTypes))));
                    }
                    break;

                case "_issueTypeGroupKey":
                    // Issue Type (Group by view) - matches jiraFieldByKey.issuetype.name
                    List<String> issueTypeNames = getFilterList(request.getFilters(), "_issueTypeGroupKey");
                    if (issueTypeNames != null && !issueTypeNames.isEmpty()) {
                        pipeline.add(new Document("$match", new Document("jiraFieldByKey.issuetype.name", new Document("$in", issueTypeNames))));
                    }
                    break;

                case "_noGroupField":
                    // "No Group" mode
                    String noGroupField = (String) request.getFilters().get("_noGroupField");
                    if (PropertyValidator.isValid(noGroupField)) {
                        addNoGroupMatch(noGroupField, false, request.getFilters(), pipeline);
                    }
                    break;

                case "_statusGroupKey":
                    // Status (Group by view) - matches resolved status title
                    List<String> statusTitles = getFilterList(request.getFilters(), "_statusGroupKey");
                    if (statusTitles != null && !statusTitles.isEmpty()) {
                        // The lookup stages go in before the $match, because the match reads
                        // _resolvedStatusTitle, which those stages are expected to add; the same
                        // order is kept for team and sprint.
                        addItemDbRefLookupStages("status", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedStatusTitle", new Document("$in", statusTitles))));
                    }
                    break;

                case "team":
                    List<String> teamNames = getFilterList(request.getFilters(), "team");
                    if (teamNames != null && !teamNames.isEmpty()) {
                        addItemDbRefLookupStages("team", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedTeamTitle", new Document("$in", teamNames))));
                    }
                    break;

                case "sprint":
                    List<String> sprintNames = getFilterList(request.getFilters(), "sprint");
                    if (sprintNames != null && !sprintNames.isEmpty()) {
                        addItemDbRefLookupStages("sprint", pipeline);
                        pipeline.add(new Document("$match", new Document("_resolvedSprintTitle", new Document("$in", sprintNames))));
                    }
                    break;

                case "hasDependency":
                    // Has Dependency filter
                    String hasDep = (String) request.getFilters().get("hasDependency");
                    if (PropertyValidator.isValid(hasDep)) {
                        // Only "yes" or "no" add a stage, in any case. Other values are ignored.
                        if (hasDep.equalsIgnoreCase("yes")) {
                            pipeline.add(new Document("$match", new Document("jiraDependencies",
                                    new Document("$exists", true).append("$ne", new ArrayList<>()))));
                        } else if (hasDep.equalsIgnoreCase("no")) {
                            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                                    new Document("jiraDependencies", new Document("$exists", false)),
                                    new Document("jiraDependencies", null),
                                    new Document("jiraDependencies", new ArrayList<>())
                            ))));
                        }
                    }
                    break;

                default:
                    // This is where custom Jira or TFS fields are handled
                    // Look up field metadata by id directly
                    Map<String, Object> fieldMeta = metaById.get(key);
                    // Keys with no metadata entry add no stage.
                    if (fieldMeta != null) {

                        // Determine if this is a TFS field
                        Object tfsObj = fieldMeta.get("tfs");
                        boolean isTfs = false;
                        // The tfs flag counts as true for a Boolean true or the string "true" in
                        // any case. Anything else is a Jira field.
                        if (tfsObj instanceof Boolean) {
                            isTfs = (Boolean) tfsObj;
                        } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                            isTfs = true;
                        }
                        Object filterValueObj = request.getFilters().get(key);
                        List<Object> filterValues = new ArrayList<>();
                        if (PropertyValidator.isValid(filterValueObj)) {

                            // Handling list
                            if (filterValueObj instanceof List) {
                                filterValues.addAll((List<?>) filterValueObj);
                            } else {
                                filterValues.add(filterValueObj);
                            }
                            // This check is repeated because a List value may still be empty.
                            if (PropertyValidator.isValid(filterValues)) {
                                // Check if it is tfs field
                                if (isTfs) {
                                    // TFS Field -> tfsFieldMap array with key-value pairs
                                    Document elemMatch = null;

                                    // Exact Match for List
                                    if (filterValueObj instanceof List) {
                                        elemMatch = new Document()
                                                .append("key", key)
                                                .append("value", new Document("$in", filterValues));
                                    }
                                    // Regex Search Text Search
                                    else {
                                        elemMatch = new Document()
                                                .append("key", key)
                                                .append("value", new Document("$regex", Pattern.quote(String.valueOf(filterValueObj))).append("$options", "i"));
                                    }

                                    // $elemMatch makes the key and the value condition hold on the
                                    // same tfsFieldMap element; without it, the key of one element
                                    // and the value of another could together satisfy the match.
                                    pipeline.add(new Document("$match",
                                            new Document("tfsFieldMap", new Document("$elemMatch", elemMatch))
                                    ));

                                } else {
                                    String schemaType = (String) fieldMeta.get("schemaType");
                                    String dataTypeJira = (String) fieldMeta.get("dataType");
                                    if (!PropertyValidator.isValid(dataTypeJira)) {
                                        dataTypeJira = "";
                                    }

                                    // The filter key is used as the field name under
                                    // jiraFieldByKey.
                                    String jiraFieldKey = "jiraFieldByKey." + key;
                                    Document match = null;

                                    // Priority is matched by its id, not its name.
                                    if ("priority".equals(schemaType)) {
                                        match = new Document(jiraFieldKey + ".id",
                                                new Document("$in", filterValues));
                                    } else if ("number".equals(schemaType)) {
                                        // Each number is added both as an int and as a double when
                                        // it has no fraction, so "5" yields 5 and 5.0, "2.5"
                                        // yields only 2.5, and a value that does not parse is kept
                                        // unchanged.
                                        List<Object> numberValues = new ArrayList<>();
                                        for (Object val : filterValues) {
                                            try {
                                                double d = Double.parseDouble(String.valueOf(val));
                                                if (d == Math.floor(d)) {
                                                    numberValues.add((int) d);
                                                }
                                                numberValues.add(d);
                                            } catch (NumberFormatException e) {
                                                numberValues.add(val);
                                            }
                                        }
                                        match = new Document(jiraFieldKey, new Document("$in", numberValues));
                                    }
                                    // Handling User Field
                                    else if ("user".equals(schemaType)) {
                                        // Only the first list element is used, matched as a
                                        // case-insensitive substring of displayName.
                                        Object userValue = filterValueObj instanceof List ?
                                                ((List<?>) filterValueObj).get(0) : filterValueObj;

                                        match = new Document(jiraFieldKey + ".displayName",
                                                new Document("$regex", Pattern.quote(String.valueOf(userValue))).append("$options", "i"));
                                    }
                                    // Date Range 
                                    else if ("date".equals(schemaType)) {
                                        Object from = null, to = null;
                                        // value is the same object as filterValueObj. A Map gives
                                        // a range through value1 and value2.
                                        if (value instanceof Map) {
                                            Map<?, ?> rangeMap = (Map<?, ?>) value;
                                            from = rangeMap.get("value1");
                                            to = rangeMap.get("value2");
                                        } else if (filterValues != null) {
                                            // With two or more values, the first is the lower
                                            // bound and the second the upper. Any further values
                                            // are ignored, and a single value gives only a lower
                                            // bound.
                                            if (filterValues.size() >= 2) {
                                                from = filterValues.get(0);
                                                to = filterValues.get(1);
                                            } else if (filterValues.size() == 1) {
                                                from = filterValues.get(0);
                                            }
                                        }
                                        // Simple format and convert to string for safe compare
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        String fromStr = null, toStr = null;
                                        if (from != null) {
                                            fromStr = (from instanceof Date) ? sdf.format((Date) from) : String.valueOf(from);
                                        }
                                        if (to != null) {
                                            toStr = (to instanceof Date) ? sdf.format((Date) to) : String.valueOf(to);
                                        }
                                        if (PropertyValidator.isValid(fromStr) && PropertyValidator.isValid(toStr)) {
                                            // Both bounds are inclusive. When neither bound is
                                            // usable, match stays null and no stage is added.
                                            match = new Document(jiraFieldKey, new Document("$gte", fromStr).append("$lte", toStr));
                                        } else if (PropertyValidator.isValid(fromStr)) {
                                            match = new Document(jiraFieldKey, new Document("$gte", fromStr));
                                        } else if (PropertyValidator.isValid(toStr)) {
                                            match = new Document(jiraFieldKey, new Document("$lte", toStr));
                                        }
                                    } else {
                                        Document values = null;
                                        if (filterValueObj instanceof List) {
                                            values = new Document("$in", filterValues);
                                        } else {
                                            values = new Document("$regex", Pattern.quote(String.valueOf(filterValueObj))).append("$options", "i");
                                        }
                                        // A Jira field may hold an object with id or value, or a
                                        // plain value, so all three paths are tried with the same
                                        // condition.
                                        match = new Document("$or", Arrays.asList(
                                                new Document(jiraFieldKey + ".id", values),
                                                new Document(jiraFieldKey + ".value", values),
                                                new Document(jiraFieldKey, values)
                                        ));
                                    }

                                    if (match != null) {
                                        pipeline.add(new Document("$match", match));
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

        });
    }

}
