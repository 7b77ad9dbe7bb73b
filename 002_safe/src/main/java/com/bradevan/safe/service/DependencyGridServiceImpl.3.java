package com.bradevan.safe.service;

import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.springframework.stereotype.Component;

/*
 * Builds MongoDB aggregation stages for sorting, grouping and null/empty matching of
 * dependency grid rows, and resolves display names for groups.
 */
@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    /**
     * This is a Spring singleton shared across requests, so the cache is a ConcurrentHashMap.
     */
    private Map<String, Object> metadataCache = new ConcurrentHashMap<>();

	/**
	 * Builds the $group expression for a custom field. Backlog items read almFields, other items
	 * read jiraFieldByKey, and the sub-path depends on schemaType and dataType. With no metadata,
	 * the raw field path is returned.
	 */
	private Object resolveCustomFieldGroupExpression(String groupBy, Map<String, Map<String, Object>> metaById, boolean isBacklogItem) {
    	Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
    	String schemaType = fieldMeta != null ? (String) fieldMeta.get("schemaType") : null;
    	String dataType = fieldMeta != null ? (String) fieldMeta.get("dataType") : null;
    	boolean isTfs = false;
    	if (fieldMeta != null) {
    	    Object tfsObj = fieldMeta.get("tfs");
    	    // The tfs flag is true for Boolean true or for any value whose string form is "true"
    	    // in any case. A missing or other value means false.
    	    if (tfsObj instanceof Boolean) {
    	        isTfs = (Boolean) tfsObj;
    	    } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
    	        isTfs = true;
    	    }
    	}
    	// TFS field ids are stored with dots replaced by underscores because MongoDB reads dots as
    	// nesting, for example "a.b" becomes "a_b". Non-TFS ids are used unchanged.
    	String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;

    	if (isBacklogItem) {
    	    if ("option".equalsIgnoreCase(schemaType) || "option-with-child".equalsIgnoreCase(schemaType)) {
    	        return "$almFields." + dbKey + ".value";
    	    } else if ("user".equalsIgnoreCase(schemaType)) {
    	        return "$almFields." + dbKey + ".displayName";
    	    } else if ("array".equalsIgnoreCase(schemaType)) {
				if ("string".equalsIgnoreCase(dataType)) {
					return "$almFields." + dbKey;
				} else if ("json".equalsIgnoreCase(dataType)) {
    	            return "$almFields." + dbKey + ".name";
				} else if ("version".equalsIgnoreCase(dataType) || "component".equalsIgnoreCase(dataType)) {
    	            return "$almFields." + dbKey + ".name";
				} else {
					return "$almFields." + dbKey + ".value";
				}
    	    } else if ("issuetype".equalsIgnoreCase(groupBy) || "project".equalsIgnoreCase(schemaType) || "priority".equalsIgnoreCase(schemaType) || "status".equalsIgnoreCase(schemaType)) {
    	        return "$almFields." + dbKey + ".name";
    	    }
    	    return "$almFields." + dbKey;
    	} else {
    	    if (isTfs) {
    	        // Every non-backlog TFS field groups on the same path. This path only makes sense
    	        // after tfsFieldMap has been unwound, which getGroupByUnwindPath returns for such
    	        // fields.
    	        return "$tfsFieldMap.value"; 
    	    }
    	    String fieldId = fieldMeta != null ? (String) fieldMeta.get("id") : null;
    	    // For non-backlog items, issuetype is detected by the field meta id and checked before
    	    // any schemaType test.
    	    if ("issuetype".equalsIgnoreCase(fieldId)) return "$jiraFieldByKey." + dbKey + ".name";

    	    if ("option".equalsIgnoreCase(schemaType) || "option-with-child".equalsIgnoreCase(schemaType) || "option".equalsIgnoreCase(dataType)) {
    	        return "$jiraFieldByKey." + dbKey + ".value";
    	    } else if ("user".equalsIgnoreCase(schemaType)) {
    	        return "$jiraFieldByKey." + dbKey + ".displayName";
    	    } else if ("priority".equalsIgnoreCase(schemaType)) {
    	        return "$jiraFieldByKey." + dbKey + ".name";
    	    }
    	    return "$jiraFieldByKey." + dbKey;
    	}
    }
    
    /**
     * Returns the $unwind path for a groupBy field, or null if no unwind needed.
     */
    private String getGroupByUnwindPath(String groupBy, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        // Relation groupings unwind their relation arrays, so an item with several relations falls
        // into several groups. teams and sprintsKendis share teamContainerRelations.
        if (isBacklogItem) {
            switch (groupBy) {
                case "teams":
                case "sprintsKendis":
                    return "teamContainerRelations";
                case "kendisBoards":
                    return "boardRelations";
                case "solutionBoards":
                    return "solutionRelations";
                case "batches":
                    return "batchRelations";
                default:
            		Map<String, Object> colId = metaById != null ? metaById.get(groupBy) : null;
            		if(colId != null && "array".equalsIgnoreCase((String) colId.get("schemaType"))) {
                        boolean isTfs = false;
                        Object tfsObj = colId.get("tfs");
                        if (tfsObj instanceof Boolean) {
                            isTfs = (Boolean) tfsObj;
                        } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                            isTfs = true;
                        }
                        String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                		return "almFields."+dbKey;
            		}
                	// Null means no unwind, so the field is grouped on its value as is.
                	return null;
            }
        }
        
    	Map<String, Object> colId = metaById != null ? metaById.get(groupBy) : null;
    	if(colId!=null) {
            boolean isTfs = false;
            Object tfsObj = colId.get("tfs");
            if (tfsObj instanceof Boolean) {
                isTfs = (Boolean) tfsObj;
            } else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) {
                isTfs = true;
            }
            if (isTfs && !isBacklogItem) {
                // These TFS fields are plain top-level fields on items, so they are never unwound
                // through tfsFieldMap.
                Set<String> directTfsFields = new HashSet<>(Arrays.asList("project", "areaPath", "iterationPath", "tfsItemType", "status", "team", "sprint"));
                if (!directTfsFields.contains(groupBy)) {
                    return "tfsFieldMap";
                }
            }
    	    if ("array".equalsIgnoreCase((String) colId.get("schemaType"))) {
                if (isBacklogItem) {
                    String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                    return "almFields." + dbKey;
                } else {
                    // Non-backlog array fields keep the groupBy id unchanged, with no dot
                    // replacement.
                    return "jiraFieldByKey." + groupBy;
                }
    	    }
    	}
    	return null;
    }
    
    /**
     * For item queries, adds DBRef resolution lookup stages for status, team, and sprint
     * so that the groupBy expression can resolve these values from referenced collections.
     */
    private void addItemDbRefLookupStages(String groupBy, List<Document> pipeline) {
        // status is stored as a DBRef, so the referenced id is read from $status.$id before the
        // lookup.
        if ("status".equals(groupBy)) {
            // status is a DBRef { $ref: "status", $id: ObjectId }
            pipeline.add(new Document("$addFields",
                new Document("_statusOid", "$status.$id")));
            pipeline.add(new Document("$lookup", new Document()
                .append("from", "status").append("localField", "_statusOid")
                .append("foreignField", "_id").append("as", "_resolvedStatus")));
            // preserveNullAndEmptyArrays keeps items without a resolvable reference, and their
            // title field stays missing.
            pipeline.add(new Document("$unwind",
                new Document("path", "$_resolvedStatus").append("preserveNullAndEmptyArrays", true)));
            pipeline.add(new Document("$addFields",
                new Document("_resolvedStatusTitle", "$_resolvedStatus.title")));

        } else if ("team".equals(groupBy) || "sprint".equals(groupBy)) {
            // teamContainers is an array of DBRefs; its ids are unwound one per element
            pipeline.add(new Document("$addFields",
                new Document("_tcOids", "$teamContainers.$id")));
            // Unwinding here yields one document per team container, so an item with several
            // containers appears once per container.
            pipeline.add(new Document("$unwind",
                new Document("path", "$_tcOids").append("preserveNullAndEmptyArrays", true)));
            pipeline.add(new Document("$lookup", new Document()
                .append("from", "teamContainer").append("localField", "_tcOids")
                .append("foreignField", "_id").append("as", "_resolvedTC")));
            pipeline.add(new Document("$unwind",
                new Document("path", "$_resolvedTC").append("preserveNullAndEmptyArrays", true)));

            if ("team".equals(groupBy)) {
                pipeline.add(new Document("$addFields",
                    new Document("_teamOid", "$_resolvedTC.team.$id")));
                pipeline.add(new Document("$lookup", new Document()
                    .append("from", "team").append("localField", "_teamOid")
                    .append("foreignField", "_id").append("as", "_resolvedTeam")));
                pipeline.add(new Document("$unwind",
                    new Document("path", "$_resolvedTeam").append("preserveNullAndEmptyArrays", true)));
                pipeline.add(new Document("$addFields",
                    new Document("_resolvedTeamTitle", "$_resolvedTeam.title")));
            } else {
                // sprint = TeamContainer.container (DBRef to Container collection)
                pipeline.add(new Document("$addFields",
                    new Document("_sprintOid", "$_resolvedTC.container.$id")));
                pipeline.add(new Document("$lookup", new Document()
                    .append("from", "container").append("localField", "_sprintOid")
                    .append("foreignField", "_id").append("as", "_resolvedSprint")));
                pipeline.add(new Document("$unwind",
                    new Document("path", "$_resolvedSprint").append("preserveNullAndEmptyArrays", true)));
                pipeline.add(new Document("$addFields",
                    new Document("_resolvedSprintTitle", "$_resolvedSprint.title")));
            }
        }
    }
    
    /**
     * Resolves group display names using the in-memory metadata cache.
     */
    @SuppressWarnings("unchecked")
    private void resolveGroupDisplayNames(
            String groupBy,
            List<DependencyExplorerResponseDTO.GroupInfo> groups) {
        
        Map<String, String> nameMap = null;
        switch (groupBy) {
            case "teams":
                // Cache keys do not always match groupBy names: sprintsKendis reads "sprints" and
                // kendisBoards reads "sessions". Each cached value is assumed to map a group value
                // to a display name.
                nameMap = (Map<String, String>) metadataCache.getOrDefault("teams", null);
                break;
            case "sprintsKendis":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("sprints", null);
                break;
            case "kendisBoards":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("sessions", null);
                break;
            case "solutionBoards":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("solutionBoards", null);
                break;
            case "batches":
                nameMap = (Map<String, String>) metadataCache.getOrDefault("batches", null);
                break;
            default:
                return; // no lookup needed for fields like priority, status, etc.
        }
        
        // If the cache has no entry for this grouping, groups keep their raw values as keys.
        if (nameMap == null) return;
        
        for (DependencyExplorerResponseDTO.GroupInfo group : groups) {
            String displayName = nameMap.get(group.getValue());
            // The raw key is kept unless PropertyValidator accepts the resolved name.
            if (PropertyValidator.isValid(displayName)) {
                group.setKey(displayName);
            }
        }
    }
    
    /**
     * Resolves group display names for item meta queries.
     * Looks up programBoardName → session board title from sessionBoards.
     */
    private void resolveItemGroupDisplayNames(
            String groupBy,
            List<DependencyExplorerResponseDTO.GroupInfo> groups,
            Map<String, String> mapSessionBoardsToSessions) {
        // Only programBoardName is resolved here, and only when a board-to-session map is given.
        if ("programBoardName".equals(groupBy) && mapSessionBoardsToSessions != null) {
            for (DependencyExplorerResponseDTO.GroupInfo group : groups) {
                String displayName = mapSessionBoardsToSessions.get(group.getValue());
                if (PropertyValidator.isValid(displayName)) {
                    group.setKey(displayName);
                }
            }
        }
    }

    /**
     * Returns a field path without the "$" prefix. The underscore-prefixed names are computed
     * fields, and the stages that produce them must already be in the pipeline before $sort.
     */
    private String resolveSortField(String colId, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        if (isBacklogItem) {
            switch (colId) {
                case "title": return "title";
                case "item_id": return "almItemId";
                case "project": return "fields.tfsProject";
                case "areaPath": return "fields.tfsAreaPath";
                case "iterationPath": return "fields.tfsIterationPath";
                case "tfsItemType": return "type";
                case "status": return "_resolvedStatusTitle";
                case "teams": return "_resolvedSortTeam";
                case "sprintsKendis": return "_resolvedSortSprint";
                case "kendisBoards": return "_resolvedSortSession";
                case "solutionBoards": return "_resolvedSortSolution";
                case "batches": return "_resolvedSortBatch";
                case "createdOn": return "createdOn";
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(colId) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    String dbKey = isTfs ? colId.replace(".", "_") : colId;
                    return "almFields." + dbKey;
            }
        } else {
            switch (colId) {
                case "title": return "title";
                case "item_id": return "_sortItemId";
                case "project": return "_sortProject";
                case "areaPath": return "tfsAreaPath";
                case "iterationPath": return "tfsIterationPath";
                case "tfsItemType": return "tfsItemType";
                case "team": return "_resolvedTeamTitle";
                case "sprint": return "_resolvedSprintTitle";
                case "status": return "_resolvedStatusTitle";
                // sessionBoards is an array, so the sort works on the whole array value.
                case "programBoardName": return "sessionBoards";
                case "createdOn": return "createdOn";
                case "issuetype": return "jiraFieldByKey.issuetype.name";
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(colId) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    // _sortTfsValue is produced in addSortStages from the matching tfsFieldMap
                    // entry.
                    if (isTfs) return "_sortTfsValue";
                    return "jiraFieldByKey." + colId;
            }
        }
    }

    private void addBacklogItemRelationSortLookup(String colId, List<Document> pipeline, Set<String> lookupsAdded) {
        String idField = null; String collName = null; String arrayPath = null; String outputField = null;
        switch (colId) {
            case "teams": idField="teamId"; arrayPath="teamContainerRelations"; collName="team"; outputField="_resolvedSortTeam"; break;
            case "sprintsKendis": idField="sprintId"; arrayPath="teamContainerRelations"; collName="container"; outputField="_resolvedSortSprint"; break;
            case "kendisBoards": idField="sessionId"; arrayPath="boardRelations"; collName="session"; outputField="_resolvedSortSession"; break;
            case "solutionBoards": idField="solutionId"; arrayPath="solutionRelations"; collName="solutionBoard"; outputField="_resolvedSortSolution"; break;
            case "batches": idField="baseItemId"; arrayPath="batchRelations"; collName="baseItem"; outputField="_resolvedSortBatch"; break;
            default: return;
        }
        // Deduplication is keyed by output field. teams and sprintsKendis read the same relation
        // array but write different fields, so both can be added. The shared temporaries
        // _sortRelId and _sortRelDoc are simply overwritten by each later lookup.
        if (lookupsAdded.contains(outputField)) return;
        // Only the first relation element decides the sort, and its string id is converted with
        // $toObjectId to match _id in the target collection. An empty or missing relation array
        // gives no id, the lookup matches nothing, and the output field stays missing.
        pipeline.add(new Document("$addFields", new Document("_sortRelId", new Document("$toObjectId", new Document("$arrayElemAt", Arrays.<Serializable>asList("$"+arrayPath+"." + idField, 0))))));
        pipeline.add(new Document("$lookup", new Document().append("from", collName).append("localField", "_sortRelId").append("foreignField", "_id").append("as", "_sortRelDoc")));
        pipeline.add(new Document("$addFields", new Document(outputField, new Document("$arrayElemAt", Arrays.<Serializable>asList("$_sortRelDoc.title", 0)))));
        lookupsAdded.add(outputField);
    }

    private void addSortStages(DependencyExplorerRequestDTO request, boolean isBacklogItem, List<Document> pipeline) {
        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());
        List<DependencyExplorerRequestDTO.SortModel> sortModels = request.getSortModel();
        if (sortModels != null && !sortModels.isEmpty()) {
            Set<String> lookupsAdded = new HashSet<>(); 
            for (DependencyExplorerRequestDTO.SortModel sort : sortModels) {
                String colId = sort.getColId();
                // Status stages are added before $sort because resolveSortField maps status to
                // _resolvedStatusTitle.
                if ("status".equals(colId) && !lookupsAdded.contains("status")) { addItemDbRefLookupStages("status", pipeline); lookupsAdded.add("status"); }
                if (isBacklogItem) addBacklogItemRelationSortLookup(colId, pipeline, lookupsAdded);
                if (!isBacklogItem) {
                    // team and sprint share the "teamContainers" key, so the teamContainers unwind
                    // and lookup are added at most once per pipeline.
                    if (("team".equals(colId) || "sprint".equals(colId)) && !lookupsAdded.contains("teamContainers")) { addItemDbRefLookupStages(colId, pipeline); lookupsAdded.add("teamContainers"); }
                    if ("item_id".equals(colId) && !lookupsAdded.contains("_sortItemId")) { pipeline.add(new Document("$addFields", new Document("_sortItemId", new Document("$ifNull", Arrays.asList("$tfsId", "$jiraKey"))))); lookupsAdded.add("_sortItemId"); }
                    if ("project".equals(colId) && !lookupsAdded.contains("_sortProject")) { pipeline.add(new Document("$addFields", new Document("_sortProject", new Document("$ifNull", Arrays.asList("$tfsProject", "$jiraProjectKey"))))); lookupsAdded.add("_sortProject"); }
                    // The _sortTfsField and _sortTfsValue names are fixed, so these stages are
                    // added at most once per pipeline.
                    if (!lookupsAdded.contains("_sortTfsValue")) {
                        Map<String, Object> sortFieldMeta = metaById != null ? metaById.get(colId) : null;
                        if (sortFieldMeta != null) {
                            boolean isTfsField = false;
                            Object tfsObj = sortFieldMeta.get("tfs");
                            if (tfsObj instanceof Boolean) isTfsField = (Boolean) tfsObj;
                            else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfsField = true;
                            if (isTfsField) {
                                // This picks the first tfsFieldMap entry whose key equals the
                                // column id. If there is no such entry, the field is missing.
                                pipeline.add(new Document("$addFields", new Document("_sortTfsField", new Document("$arrayElemAt", Arrays.<Serializable>asList(new Document("$filter", new Document("input", "$tfsFieldMap").append("as", "f").append("cond", new Document("$eq", Arrays.asList("$$f.key", colId)))), 0)))));
                                pipeline.add(new Document("$addFields", new Document("_sortTfsValue", "$_sortTfsField.value")));
                                lookupsAdded.add("_sortTfsValue");
                            }
                        }
                    }
                }
            }

            // Case-insensitive sort: string fields are sorted on a $toLower copy.
            Set<String> nonStringFields = new HashSet<>(Arrays.asList("createdOn"));
            // Document keeps insertion order, so sort priority follows the order of the sort model
            // entries.
            Document addLowerFields = new Document();
            Document sortDoc = new Document();

            for (DependencyExplorerRequestDTO.SortModel sort : sortModels) {
                String dbField = resolveSortField(sort.getColId(), isBacklogItem, metaById);
                // Anything other than "desc" in any case, including null, sorts ascending.
                int direction = "desc".equalsIgnoreCase(sort.getSort()) ? -1 : 1;
                
                if (nonStringFields.contains(sort.getColId())) {
                    sortDoc.append(dbField, direction);
                } else {
                    // Each column gets its own lowered copy, for example "_sortLower_title".
                    // $toLower turns null or missing into an empty string, so rows without a value
                    // sort together with empty strings.
                    String lowerKey = "_sortLower_" + sort.getColId();
                    addLowerFields.append(lowerKey, new Document("$toLower", "$" + dbField));
                    sortDoc.append(lowerKey, direction);
                }
            }
            
            // The $addFields stage is emitted only when at least one column is sorted on a lowered
            // copy.
            if (!addLowerFields.isEmpty()) {
                pipeline.add(new Document("$addFields", addLowerFields));
            }
            // The _id tiebreaker makes the order total, so rows with equal sort values keep a
            // stable order between queries.
            sortDoc.append("_id", 1);
            pipeline.add(new Document("$sort", sortDoc));
            
        } else {
            // With no sort model, the newest rows come first.
            pipeline.add(new Document("$sort", new Document("createdOn", -1)));
        }
    }

    /**
     * Adds a $match for rows that have no value for the grouping field. Relation groupings match
     * an empty relation array instead of a null field.
     */
    private void addNoGroupMatch(String groupBy, boolean isBacklogItem, Map<String, Object> filters, List<Document> pipeline) {
        Map<String, Map<String, Object>> metaById = extractMetaMap(filters);
        Document matchDoc = null;

        if (isBacklogItem) {
            switch (groupBy) {
                case "project": matchDoc = buildNullMatch("fields.tfsProject"); break;
                case "areaPath": matchDoc = buildNullMatch("fields.tfsAreaPath"); break;
                case "iterationPath": matchDoc = buildNullMatch("fields.tfsIterationPath"); break;
                case "tfsItemType": matchDoc = buildNullMatch("type"); break;
                case "teams":
                case "sprintsKendis": matchDoc = buildEmptyArrayMatch("teamContainerRelations"); break;
                case "kendisBoards": matchDoc = buildEmptyArrayMatch("boardRelations"); break;
                case "solutionBoards": matchDoc = buildEmptyArrayMatch("solutionRelations"); break;
                case "batches": matchDoc = buildEmptyArrayMatch("batchRelations"); break;
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    String dbKey = isTfs ? groupBy.replace(".", "_") : groupBy;
                    matchDoc = buildNullMatch("almFields." + dbKey);
                    break;
            }
        } else {
            switch (groupBy) {
                // An item has no project only when both the TFS and the Jira project fields are
                // null.
                case "project": matchDoc = new Document("$and", Arrays.asList(buildNullMatch("tfsProject"), buildNullMatch("jiraProjectKey"))); break;
                case "areaPath": matchDoc = buildNullMatch("tfsAreaPath"); break;
                case "iterationPath": matchDoc = buildNullMatch("tfsIterationPath"); break;
                case "tfsItemType": matchDoc = buildNullMatch("tfsItemType"); break;
                case "team":
                case "sprint": matchDoc = buildEmptyArrayMatch("teamContainers"); break;
                case "status": matchDoc = buildNullMatch("status"); break;
                case "programBoardName": matchDoc = buildEmptyArrayMatch("sessionBoards"); break;
                case "issuetype": matchDoc = buildNullMatch("jiraFieldByKey.issuetype"); break;
                default:
                    Map<String, Object> fieldMeta = metaById != null ? metaById.get(groupBy) : null;
                    boolean isTfs = false;
                    if (fieldMeta != null) {
                        Object tfsObj = fieldMeta.get("tfs");
                        if (tfsObj instanceof Boolean) isTfs = (Boolean) tfsObj;
                        else if (tfsObj != null && "true".equalsIgnoreCase(String.valueOf(tfsObj))) isTfs = true;
                    }
                    // A TFS custom field counts as absent when tfsFieldMap has no element with
                    // that key.
                    if (isTfs) { matchDoc = new Document("tfsFieldMap", new Document("$not", new Document("$elemMatch", new Document("key", groupBy)))); } 
                    else { matchDoc = buildNullMatch("jiraFieldByKey." + groupBy); }
                    break;
            }
        }
        
        // A $match stage is added only when a match document was built for the grouping.
        if (matchDoc != null) pipeline.add(new Document("$match", matchDoc));
    }
}
