/*
 * Turns raw MongoDB documents into flattened maps and builds aggregation stages and Spring Data
 * Criteria from filter payloads. On the read side, parseDocument strips internal keys and passes
 * reference fields to parseDbProperty. That method uses the two parseDbFef overloads to turn each
 * DBRef or embedded document into a map keyed by a string "id". On the query side,
 * applyStandardizedFilters and mergeFilters build Criteria through buildFilterCriteria and
 * buildSearchTagCriteria and store them in a map inside the payload, under the filters key plus
 * "_criteria". buildQuery later joins every stored Criteria with AND onto the caller's query, so
 * the payload map is the only state shared between calls and must be filled before buildQuery
 * runs.
 */
package com.bradevan.safe.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Holds only static helpers; the logger is its one field, so nothing is kept between calls except
 * what callers store in the maps they pass in.
 */
public class DBUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Rewrites the document in place for output. The primary key is copied as a string into "id"
     * before "_id" is removed, so these steps must stay in this order. Each listed reference field
     * is then flattened: fields passed with false end up as one map, and fields passed with true
     * end up as a list of maps. A field that is absent or holds a plain value is left as it is.
     */
    public static void parseDocument(DBObject item) {
        if (item.containsField("_id")) {
            item.put("id", String.valueOf(item.get("_id")));
        }

        item.removeField("_id");
        item.removeField("_class");
        item.removeField("tenant");

        parseDbProperty(item, "parent", false);
        parseDbProperty(item, "status", false);
        parseDbProperty(item, "issueType", false);
        parseDbProperty(item, "fetchedBy", false);
        parseDbProperty(item, "solutionBoard", false);
        parseDbProperty(item, "itemLinks", true);
        parseDbProperty(item, "jiraDependencies", true);
        parseDbProperty(item, "sessionBoards", true);
        parseDbProperty(item, "teamContainers", true);
    }

    /**
     * Flattens an embedded document or resolved reference in place and returns the same object.
     * The key comes from _id or, when that is absent, from $id, the name a DBRef-shaped document
     * uses; both keys are then removed with the other internal ones. Each name in the nested list
     * is expected to hold a DBRef. Any other value there raises an exception that the catch logs,
     * and the names after it stay unprocessed. An object that PropertyValidator.isValid rejects is
     * returned untouched.
     */
    public static DBObject parseDbFef(DBObject o) {
        try {
            if (PropertyValidator.isValid(o)) {
                if (o.containsField("_id")) {
                    o.put("id", String.valueOf(o.get("_id")));
                } else if (o.containsField("$id")) {
                    o.put("id", String.valueOf(o.get("$id")));
                }

                o.removeField("_id");
                o.removeField("$id");
                o.removeField("_class");
                o.removeField("tenant");
                o.removeField("collectionName");

                String[] nested = new String[]{"team", "container", "wfStatus", "workFlow", "reporter", "responsible"};

                for (String name : nested) {
                    if (o.containsField(name)) {
                        // parseDbFef(DBRef) gives null for a reference that fails validation, and
                        // that null is stored, so the key stays present with a null value.
                        o.put(name, parseDbFef((DBRef) o.get(name)));
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown, and the partly rewritten object is still returned to
            // the caller.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return o;
    }

    /**
     * Reduces a reference to a new map holding only its target id as a string, for an ObjectId its
     * 24-character hex form, and drops the collection name. It returns null when
     * PropertyValidator.isValid rejects the reference, and parseDbProperty then leaves a
     * single-valued field unchanged.
     */
    @SuppressWarnings({"rawtypes"})
    public static Map parseDbFef(DBRef ref) {
        if (PropertyValidator.isValid(ref)) {
            Map<String, String> val = new HashMap<String, String>();
            val.put("id", String.valueOf(ref.getId()));
            return val;
        }
        return null;
    }


    /**
     * Replaces group[dbname] with its flattened form. In array mode, a list becomes a new
     * ArrayList of the converted elements in the same order. In single mode, only the first
     * element is converted and becomes the field's value, so a list field collapses to one map. A
     * lone DBObject or DBRef is converted directly. When the result is null, for example an empty
     * list in array mode or a plain string value, nothing is written and the stored value stays.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void parseDbProperty(DBObject group, String dbname, boolean isArray) {

        if (dbname == null) {
            if (group instanceof DBObject) {
                parseDbFef(group);
            } else if (group instanceof DBRef) {
                parseDbFef((DBRef) group);
            }
        }

        if (group.containsField(dbname)) {
            Object val = null;
            if (group.get(dbname) instanceof BasicDBList) {
                BasicDBList dbList = (BasicDBList) group.get(dbname);
                List list = null;
                for (int i = 0; i < dbList.size(); i++) {
                    if (dbList.get(i) instanceof DBObject) {
                        val = parseDbFef((DBObject) dbList.get(i));
                    } else if (dbList.get(i) instanceof DBRef) {
                        val = parseDbFef((DBRef) dbList.get(i));
                    }
                    // In single mode the loop stops after the first element, whatever its type.
                    if (!isArray) {
                        break;
                    }
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(val);
                }
                if (isArray) {
                    val = list;
                }
            } else if (group.get(dbname) instanceof DBObject) {
                val = parseDbFef((DBObject) group.get(dbname));
            } else if (group.get(dbname) instanceof DBRef) {
                val = parseDbFef((DBRef) group.get(dbname));
            }
            if (val != null) {
                group.put(dbname, val);
            }
        }
    }

    /**
     * Flattens a document of the given entity class, then applies class-specific steps. For User,
     * the password, credentials and preference keys are set to null before the generic parse, not
     * removed, so they still appear with null values. Each name in refs that the document contains
     * is flattened to a single map, and when refIds is given that map's "id" is added to the set,
     * where duplicates collapse. The value must be a DBObject or DBRef, because a plain value
     * stays unconverted and the cast to Map then fails.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void parseDocument(DBObject dbo, Class<?> clazz, List<String> refs, Set<String> refIds) {
        if (clazz.equals(User.class)) {
            dbo.put("password", null);
            dbo.put("almCredentials", null);
            dbo.put("userPreferences", null);
        }
        parseDocument(dbo);

        // These three names are flattened only by this overload, on top of the fields
        // parseDocument(DBObject) already handles.
        parseDbProperty(dbo, "conversations", true);
        parseDbProperty(dbo, "userCompanies", true);
        parseDbProperty(dbo, "workFlow", false);

        if (PropertyValidator.isValid(refs)) {
            for (String ref : refs) {
                if (ref != null && dbo.containsField(ref)) {
                    parseDbProperty(dbo, ref, false);
                    if (refIds != null) {
                        refIds.add((String) ((Map) dbo.get(ref)).get("id"));
                    }
                }
            }
        }

        // For ItemJiraDependency, the fields map inside targetJiraIssue is rewritten. Each field
        // value that is a map without "id" gets the value of its "_id" copied there, and "_id" and
        // "statusCategory" are set to null. targetJiraIssue must be a map holding a fields map, or
        // the casts and lookups throw.
        if (clazz.equals(ItemJiraDependency.class)) {
            if (dbo.containsField("targetJiraIssue")) {
                Map issue = (Map) dbo.get("targetJiraIssue");
                Map fields = (Map) issue.get("fields");
                List<String> keys = new ArrayList<String>(fields.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    if (fields.get(key) != null && fields.get(key) instanceof Map) {
                        Map field = (Map) fields.get(key);
                        if (field != null && field.get("id") == null) {
                            field.put("id", field.get("_id"));
                            field.put("_id", null);
                            field.put("statusCategory", null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a $lookup aggregation stage that joins documents from the named collection where
     * localField equals foreignField. The matches are stored as an array under the as name, which
     * is empty when nothing matches.
     */
    public static BasicDBObject createLookup(String from, String localField, String foreignField, String as) {
        return new BasicDBObject("$lookup", new BasicDBObject().append("from", from)
                .append("localField", localField)
                .append("foreignField", foreignField)
                .append("as", as));
    }

    /**
     * The argument is placed as is, so it must already carry MongoDB's leading $ field-path
     * prefix, for example "$teamContainers". In this form, documents whose field is missing, null
     * or an empty array are dropped.
     */
    public static BasicDBObject createUnWind(String unwindField) {
        return new BasicDBObject("$unwind", unwindField);
    }

    /**
     * The same stage in document form. With preserveNullAndEmptyArrays true, documents whose array
     * is missing, null or empty are kept once instead of being dropped.
     */
    public static BasicDBObject createUnWindWithPath(String path, boolean preserveNullAndEmptyArrays) {
        return new BasicDBObject("$unwind", new BasicDBObject("path", path).append("preserveNullAndEmptyArrays", preserveNullAndEmptyArrays));
    }

    /**
     * Reads the id under the first given key, or "_id" when no key is passed, and returns it as
     * text: a string value as is, an ObjectId as its 24-character hex form. Any other BSON type,
     * such as an int32 or a nested document, yields null. So do an empty document and a value
     * PropertyValidator.isValid rejects.
     */
    public static String getIdFromBsonDocument(BsonDocument document, String... key) {
        String objectKey;
        if (PropertyValidator.isValid(document) && !document.isEmpty()) {
            objectKey = getKeyFromParameters(key);
            if (!PropertyValidator.isValid(document.get(objectKey))) {
                return null;
            }
            BsonValue value = document.get(objectKey);
            String id = null;

            if (value.getBsonType() == BsonType.STRING) {
                BsonString strValue = value.asString();
                id = strValue.getValue();
            } else if (value.getBsonType() == BsonType.OBJECT_ID) {
                BsonObjectId objectId = value.asObjectId();
                id = objectId.getValue().toString();
            }
            return id;
        } else {
            return null;
        }
    }

    /**
     * Performs the same lookup on the legacy driver object, with the key chosen inline rather than
     * through getKeyFromParameters. A String value is returned directly and every other value is
     * cast to ObjectId, so a number or nested object under the key throws ClassCastException
     * instead of returning null.
     */
    public static String getIdFromDBObject(BasicDBObject dbObject, String... key) {
        String objectKey;
        if (PropertyValidator.isValid(dbObject) && !dbObject.isEmpty()) {
            objectKey = "_id";
            if (key != null && key.length > 0) {
                objectKey = key[0];
            }

            if (!PropertyValidator.isValid(dbObject.get(objectKey))) {
                return null;
            }
            String id;
            if (dbObject.get(objectKey) instanceof String) {
                id = (String) dbObject.get(objectKey);
            } else {
                ObjectId objectId = (ObjectId) dbObject.get(objectKey);
                id = objectId.toString();
            }
            return id;
        } else {
            return null;
        }
    }

    /**
     * Uses the first vararg as the key and falls back to "_id" for a null or empty array; any
     * further arguments are ignored.
     */
    private static String getKeyFromParameters(String... key) {
        String objectKey = "_id";
        if (key != null && key.length > 0) {
            objectKey = key[0];
        }
        return objectKey;
    }

    /**
     * Treats null, and anything whose toString is exactly "{}", as empty. An empty BasicDBObject
     * prints that way, but an empty list prints "[]" and so counts as non-empty, while a String
     * holding "{}" counts as empty.
     */
    public static boolean isEmptyObject(Object object) {
        return object == null || "{}".equals(object.toString());
    }

    /**
     * Returns a BasicDBObject as is and turns a DBRef into a new object holding only its id as a
     * string. For a BasicDBList whose first element is a DBRef, every element is replaced in place
     * by such an id object, so all elements must be DBRefs or the cast fails. For lists the method
     * still returns null, so the conversion shows only through the list that was passed in. Any
     * other type also yields null.
     */
    public static BasicDBObject getBasicDBObjectFromDBObject(Object object) {
        if (isEmptyObject(object)) {
            return null;
        } else if (object instanceof BasicDBObject) {
            return (BasicDBObject) object;
        } else if (object instanceof DBRef) {
            BasicDBObject dbo = new BasicDBObject();
            dbo.put("id", ((DBRef)object).getId().toString());
            return dbo;
        } else if (object instanceof BasicDBList) {
            BasicDBList objectList = (BasicDBList) object;
            if (!objectList.isEmpty() && objectList.get(0) instanceof DBRef) {
                for (int i = 0 ; i < objectList.size() ; i++) {
                    BasicDBObject dbo = new BasicDBObject();
                    dbo.put("id", ((DBRef)objectList.get(i)).getId().toString());
                    objectList.set(i, dbo);
                }
            }
        }
        return null;
    }

    /**
     * Builds an ItemJiraFieldMap for each BasicDBObject in a list and skips other elements. Null
     * or "{}"-printing input gives null; a non-list value or an empty list gives an empty list.
     * Any exception, for example from the constructor, is logged and also gives null.
     */
    public static List<ItemJiraFieldMap> getListOfItemJiraFieldMapFromDBObject(Object object) {
        try {
            if (isEmptyObject(object)) {
                return null;
            }
            List<ItemJiraFieldMap> itemJiraFieldMapList = new ArrayList<>();
            if (object instanceof BasicDBList) {
                BasicDBList dbList = (BasicDBList) object;
                for (Object item : dbList) {
                    if (item instanceof BasicDBObject) {
                        itemJiraFieldMapList.add(new ItemJiraFieldMap((BasicDBObject) item));
                    }
                }
            }

            return itemJiraFieldMapList;
        }  catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Returns a fresh inclusion projection of the four common fields on each call, so appending
     * more fields to it never changes another caller's copy.
     */
    public static BasicDBObject baseEntityProjection() {
        return new BasicDBObject().append("_id", 1).append("archive", 1).append("tenant", 1).append("rowStatus", 1);
    }

    /**
     * Builds a $cond expression. then is a plain string, which the aggregation pipeline reads as a
     * field path when it starts with $ and as a literal otherwise.
     */
    public static BasicDBObject createCondition(BasicDBObject ifCondition, String thenCondition, BasicDBObject elseCondition) {
        return new BasicDBObject("$cond",new BasicDBObject().append("if", ifCondition).append("then", thenCondition).append("else", elseCondition));
    }

    /**
     * Checks for exactly 24 hex digits, the text form of an ObjectId; null gives false.
     */
    public static boolean isHexString(String str){
        return str != null && str.matches("^[0-9a-fA-F]{24}$");
    }

    /**
     * Accepts any 36 characters drawn from hex digits and dashes, without checking where the
     * dashes sit; null gives false.
     */
    public static boolean isUUID(String str) {
        return str != null && str.matches("^[0-9a-fA-F\\-]{36}$");
    }

    /**
     * Apply standardized filter criteria from filter payload
     * @param filtersPayload The filter payload object containing all filters
     * @param filtersKey The key to get filters from payload
     * @return true if at least one filter produced a criteria
     */
    public static boolean applyStandardizedFilters(Map filtersPayload ,String filtersKey) {
        // Results go into the map stored under filtersKey + "_criteria", which is created on first
        // use and reused across calls. With filtersKey "searchTags", every entry is built as a
        // search tag and the results are ORed under the "searchTags" entry. For any other key, the
        // filters are ANDed under "criteria". A single Criteria is stored without a wrapping
        // operator. Filters that give null are skipped and do not set the return flag. Entries
        // from earlier calls stay when this call builds nothing. Example: three valid filters
        // under "itemFilters" put an $and of three into
        // payload["itemFilters_criteria"]["criteria"].
        boolean applied = false;
        if (PropertyValidator.isValid(filtersPayload)) {
            try {
                // The payload entry must be a list of maps; the casts are unchecked, so a wrong
                // element type fails only when the loop reaches it, and that exception is logged
                // and rethrown.
                List<Map<String, Object>> filters = (List<Map<String, Object>>) filtersPayload.get(filtersKey);
                Map<String, Criteria> criteria = (Map)filtersPayload.get(filtersKey+"_criteria");
                if (criteria == null) {
                    criteria = new HashMap<>();
                    filtersPayload.put(filtersKey+"_criteria",criteria);
                }
                List<Criteria> searchTagsCriteriaList = new ArrayList<>();
                List<Criteria> criteriaList = new ArrayList<>(); // Separate list for all other criteria

                if (PropertyValidator.isValid(filters)) {
                    for (Map<String, Object> filter : filters) {
                        Criteria filterCriteria = null;

                        // Handle search tags separately with OR operator
                        if ("searchTags".equals(filtersKey)) {
                            filterCriteria = buildSearchTagCriteria(filter);
                            if (filterCriteria != null) {
                                searchTagsCriteriaList.add(filterCriteria);
                                applied = true;
                            }

                        } else {
                            filterCriteria = buildFilterCriteria(filter);
                            if (filterCriteria != null) {
                                criteriaList.add(filterCriteria);
                                applied = true;
                            }
                        }

                    }

                    // Apply accumulated other filters with AND logic
                    if (!criteriaList.isEmpty()) {
                        if (criteriaList.size() == 1) {
                            criteria.put("criteria",criteriaList.get(0));
                        } else {
                            Criteria combinedCriteria = new Criteria().andOperator(
                                    criteriaList.toArray(new Criteria[0])
                            );
                            criteria.put("criteria",combinedCriteria);
                        }
                    }

                    // Apply accumulated search tags filters with OR logic
                    if ("searchTags".equals(filtersKey) && !searchTagsCriteriaList.isEmpty()) {
                        if (searchTagsCriteriaList.size() == 1) {
                            criteria.put("searchTags",searchTagsCriteriaList.get(0));
                        } else {
                            Criteria combinedCriteria = new Criteria().orOperator(
                                    searchTagsCriteriaList.toArray(new Criteria[0])
                            );
                            criteria.put("searchTags",combinedCriteria);
                        }
                    }
                }
            } catch (Exception e) {
               LOGGER.error("Error applying standardized filters: " + e.getMessage(), e);
               throw e;
            }
        }
        return applied;
    }

    /**
     * Sets or clears one field's Criteria in the same payload map that applyStandardizedFilters
     * fills. A synthetic filter is built with fieldKey as filterType and a placeholder id, so the
     * id check in buildFilterCriteria has a value, and the result is stored under fieldKey,
     * replacing any earlier one. When buildFilterCriteria gives null, for example for an empty
     * values list or a fieldKey the switch does not know, the entry is removed. Exceptions are
     * logged and rethrown.
     */
    public static void mergeFilters(Map filtersPayload ,String filtersKey, String fieldKey, Object values) {
        if (PropertyValidator.isValid(filtersPayload)) {
            try {
                Map<String, Criteria> criteria = (Map)filtersPayload.get(filtersKey+"_criteria");
                if (criteria == null) {
                    criteria = new HashMap<>();
                    filtersPayload.put(filtersKey+"_criteria",criteria);
                }

                Map<String, Object> map = new HashMap<>();
                map.put("id", "-");
                map.put("filterType", fieldKey);
                map.put("values", values);
                map.put("operator", "AND");

                Criteria fieldCriteria = buildFilterCriteria(map);
                if (fieldCriteria != null) {
                    criteria.put(fieldKey, fieldCriteria);
                } else {
                    criteria.remove(fieldKey);
                }
            } catch (Exception e) {
                LOGGER.error("Error mergerFilters filters: " + e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Extract filter criteria from payload and build query
     * @param query The query to apply criteria to
     * @param filtersPayload The payload containing standardized filters
     */
    public static void buildQuery(Criteria query, Map filtersPayload ,String filtersKey) {

        // filtersPayload must not be null, because it is read before any check. Search-tag
        // Criteria stored under "searchTags_criteria" are first copied into the map for
        // filtersKey, which is created and put into the payload if missing, so this call changes
        // the payload. A key present in both maps takes the search-tag value.
        Map<String, Criteria> searchTagsCriteria = (Map)filtersPayload.get("searchTags_criteria");

        if (PropertyValidator.isValid(searchTagsCriteria)) {
            Map<String, Criteria> _criteria = (Map)filtersPayload.get(filtersKey+"_criteria");
            if (!PropertyValidator.isValid(_criteria)) {
                _criteria = new HashMap<>();
                filtersPayload.put(filtersKey+"_criteria",_criteria);
            }
            _criteria.putAll(searchTagsCriteria);
        }


        // Every stored Criteria, whatever key it sits under, is joined with AND onto query, and
        // map iteration order does not change an AND. When the map is absent or empty, nothing is
        // added and query stays as it was.
        Map<String, Criteria> criteria = (Map)filtersPayload.get(filtersKey+"_criteria");

        if (PropertyValidator.isValid(criteria) && !criteria.isEmpty()) {
            query.andOperator(criteria.values().toArray(new Criteria[0]));
        }
    }

    /**
     * Build filter criteria from individual filter object
     * @param filter The filter object from payload
     * @return Criteria object or null if filter values are invalid
     */
    public static org.springframework.data.mongodb.core.query.Criteria buildFilterCriteria(Map<String, Object> filter) {
        // Dispatches on filterType to build one Criteria, and gives null when the id or values
        // fail validation or values is empty. values must be a List, since that cast runs before
        // the try. A null filterType makes the switch throw; the catch logs that, like any other
        // failure inside, and turns it into null.
        String filterId = (String) filter.get("id");
        String filterType = (String) filter.get("filterType");
        String dataType = (String) filter.get("dataType");
        List<Object> values = (List<Object>) filter.get("values");

        if (!PropertyValidator.isValid(filterId) || !PropertyValidator.isValid(values) || values.isEmpty()) {
            return null;
        }

        try {
            switch (filterType) {
                case "type":
                    return Criteria.where("type").in(values);
                case "parent":
                    // Reference fields are matched on their stored $id, with the values passed
                    // through KendisUtils.getListAsObjectIds2 first.
                    return Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2(values));
                case "status":
                    return Criteria.where("status.title").in(values);
                // Values equal to "-1" as text, including an Integer -1 through String.valueOf,
                // are dropped before matching containers. If nothing else remains, the filter
                // gives null and adds no condition. Example: ["-1", "a1"] matches on "a1" only,
                // while ["-1"] alone gives null.
                case "sprint": {
                    List<Object> specificSprintIds = new ArrayList<>();

                    // Filter out '-1' values
                    for (Object val : values) {
                        if (!("-1".equals(val) || "-1".equals(String.valueOf(val)))) {
                            specificSprintIds.add(val);
                        }
                    }

                    // Only create filter if we have specific sprint IDs
                    if (!specificSprintIds.isEmpty()) {
                        return Criteria.where("teamContainers.container.$id")
                                .in(KendisUtils.getListAsObjectIds2(specificSprintIds));
                    }
                    return null;
                }
                case "team":
                    return Criteria.where("teamContainers.team.$id").in(KendisUtils.getListAsObjectIds2(values));
                // If "-1" or "Feature" is among the values, documents with no issueType or a null
                // one also match. The full value list, those two strings included, still goes to
                // the id match.
                case "issueType": {
                    boolean includeNullIssueType = false;
                    for (Object val : values) {
                        if ("-1".equals(val) || "Feature".equals(val)) {
                            includeNullIssueType = true;
                            break;
                        }
                    }

                    if (includeNullIssueType) {
                        return new Criteria().orOperator(
                                Criteria.where("issueType").exists(false),
                                Criteria.where("issueType").is(null),
                                Criteria.where("issueType._id").in(KendisUtils.getListAsObjectIds2(values))
                        );
                    } else {
                        return Criteria.where("issueType._id").in(KendisUtils.getListAsObjectIds2(values));
                    }
                }
                // Each recognised value adds one alternative. planned and planned_child need a
                // non-null, non-empty teamContainers, while unplanned and unplanned_child accept
                // it missing, null or empty. The alternatives are ORed, and unknown values alone
                // give null.
                case "planned": {
                    List<Criteria> plannedCriteria = new ArrayList<>();
                    for (Object val : values) {
                        if ("planned".equals(val) || "planned_child".equals(val)) {
                            // not() applies to the size(0) that follows, which gives $not {$size:
                            // 0} alongside $exists and $ne.
                            plannedCriteria.add(
                                    Criteria.where("teamContainers").exists(true)
                                            .ne(null)
                                            .not()
                                            .size(0)
                            );
                        } else if ("unplanned".equals(val) || "unplanned_child".equals(val)) {
                            plannedCriteria.add(new Criteria().orOperator(
                                    Criteria.where("teamContainers").exists(false),
                                    Criteria.where("teamContainers").is(null),
                                    Criteria.where("teamContainers").size(0)
                            ));
                        }
                    }

                    if (!plannedCriteria.isEmpty()) {
                        return new Criteria().orOperator(plannedCriteria.toArray(new Criteria[0]));
                    }
                    return null;
                }
                // Booleans pass through, and strings are trimmed and lower-cased, so " TRUE "
                // becomes true. Other strings and types are dropped, and if none remain the filter
                // gives null.
                case "flagged": {
                    // Handle boolean conversion for flagged field
                    List<Boolean> booleanValues = new ArrayList<>();
                    for (Object val : values) {
                        if (val instanceof Boolean) {
                            booleanValues.add((Boolean) val);
                        } else if (val instanceof String) {
                            String strVal = ((String) val).trim().toLowerCase();
                            if ("true".equals(strVal)) {
                                booleanValues.add(true);
                            } else if ("false".equals(strVal)) {
                                booleanValues.add(false);
                            }
                        }
                    }

                    if (!booleanValues.isEmpty()) {
                        return Criteria.where("flagged").in(booleanValues);
                    }
                    return null;
                }
                // Each _child variant queries the same field as its base type.
                case "tfsAreaPath":
                case "tfsAreaPath_child":
                    return Criteria.where("tfsAreaPath").in(values);
                case "tfsIteration":
                case "tfsIteration_child":
                    return Criteria.where("tfsIterationPath").in(values);
                case "tfsResponsible":
                case "tfsResponsible_child":
                    // The person is matched either as an object's displayName or as a plain stored
                    // value, and the two checks are ORed.
                    return new Criteria().orOperator(
                        Criteria.where("tfsFieldByKey.AssignedTo.displayName").in(values),
                        Criteria.where("tfsFieldByKey.AssignedTo").in(values)
                    );
                case "tfsReporter":
                case "tfsReporter_child":
                    return new Criteria().orOperator(
                        Criteria.where("tfsFieldByKey.CreatedBy.displayName").in(values),
                        Criteria.where("tfsFieldByKey.CreatedBy").in(values)
                    );
                case "tfsItemType":
                case "tfsItemType_child":
                    return Criteria.where("tfsItemType").in(values);
                // Map values split into an id list, matched on tfsFieldByKey.ParentId, and a key
                // list, matched on jiraFieldByKey.parent.key; any other value goes into both
                // lists. Example: [{"id": "9", "key": "K-1"}, "X"] gives ids ["9", "X"] and keys
                // ["K-1", "X"], and the two matches are ORed.
                case "featureParent": {
                    List<Object> parentIds = new ArrayList<>();
                    List<Object> jiraParentIds = new ArrayList<>();
                    for (Object val : values) {
                        if (val instanceof Map) {
                            Map<String, Object> parentMap = (Map<String, Object>) val;
                            if (parentMap.containsKey("id")) {
                                parentIds.add(parentMap.get("id"));
                            }
                            if (parentMap.containsKey("key")) {
                                jiraParentIds.add(parentMap.get("key"));
                            }
                        } else {
                            parentIds.add(val);
                            jiraParentIds.add(val);
                        }
                    }
                    return new Criteria().orOperator(
                            Criteria.where("tfsFieldByKey.ParentId").in(parentIds),
                            Criteria.where("jiraFieldByKey.parent.key").in(jiraParentIds)
                    );
                }
                // Other filter types are read as "cf" or "kf" fields. When customField is present,
                // an isJira value that PropertyValidator.isValid accepts routes to
                // buildJiraCustomFieldCriteria and anything else to buildTfsCustomFieldCriteria;
                // kf uses buildKendisFieldCriteria. These calls return directly, even with null,
                // so the fallback below runs only when the customField or kendisField map is
                // missing.
                default:
                    String type = (String) filter.get("type");
                    
                    if ("cf".equals(type)) {
                        Map<String, Object> customField = (Map<String, Object>) filter.get("customField");
                        if (customField != null) {
                            String key = (String) customField.get("key");
                            
                            if (PropertyValidator.isValid(customField.get("isJira"))) {
                                return buildJiraCustomFieldCriteria(key, dataType, values);
                            } else {
                                return buildTfsCustomFieldCriteria(key, dataType, values);
                            }
                        }
                    } else if ("kf".equals(type)) {
                        Map<String, Object> kendisField = (Map<String, Object>) filter.get("kendisField");
                        if (kendisField != null) {
                            String key = (String) kendisField.get("key");
                            return buildKendisFieldCriteria(key, dataType, values);
                        }
                    }
                    
                    // Without that map, the filter id minus a trailing "_child" (so "abc_child"
                    // becomes "abc") is tried as the key in all three builders with no data type.
                    // Since values is non-empty here, each normally returns a Criteria, and the
                    // results are ORed.
                    if ("cf".equals(type) || "kf".equals(type)) {
                        String fallbackKey = filterId;
                        if (fallbackKey != null) {
                            fallbackKey = fallbackKey.replaceAll("_child$", "");
                        }
                        
                        List<Criteria> fallbackOrList = new ArrayList<>();
                        Criteria jc = buildJiraCustomFieldCriteria(fallbackKey, null, values);
                        Criteria tc = buildTfsCustomFieldCriteria(fallbackKey, null, values);
                        Criteria kc = buildKendisFieldCriteria(fallbackKey, null, values);
                        
                        if (jc != null) fallbackOrList.add(jc);
                        if (tc != null) fallbackOrList.add(tc);
                        if (kc != null) fallbackOrList.add(kc);
                        
                        if (!fallbackOrList.isEmpty()) {
                            return new Criteria().orOperator(fallbackOrList.toArray(new Criteria[0]));
                        }
                    }
                    return null;
            }

        } catch (Exception e) {
            LOGGER.error("Error building filter criteria for filter: " + filterId, e);
            return null;
        }

    }

    /**
     * Build MongoDB criteria for Jira custom fields
     * @param key The custom field key
     * @param dataType The data type (string, user, number, etc.)
     * @param values The filter values
     * @return Criteria for Jira custom field
     */
    public static org.springframework.data.mongodb.core.query.Criteria buildJiraCustomFieldCriteria(String key, String dataType, List<Object> values) {
        // Matches values against jiraFieldByKey.<key> and picks the query shape from dataType; a
        // null dataType hands over to buildJiraFallbackCriteria. Any exception is logged and gives
        // null.
        try {
            if (values == null || values.isEmpty()) {
                return null;
            }
            String fieldPath = "jiraFieldByKey." + key;

            if (dataType == null) {
                return buildJiraFallbackCriteria(fieldPath, values);
            }

            Criteria criteria = null;

            switch (dataType) {
                case "string":
                    if (!values.isEmpty()) {
                        criteria = Criteria.where(fieldPath).in(values);
                    }
                    break;

                // Values are expected as maps whose "text" holds a display name. The names are
                // trimmed and matched against displayName; non-map values and missing text are
                // skipped, and the result is null when none remain.
                case "user":
                    // User objects have text/value structure
                    List<String> userNames = new ArrayList<>();
                    for (Object val : values) {
                        if (val instanceof Map) {
                            Map<String, Object> userMap = (Map<String, Object>) val;
                            String userName = (String) userMap.get("text");
                            if (userName != null) {
                                userNames.add(userName.trim());
                            }
                        }
                    }
                    if (!userNames.isEmpty()) {
                        criteria = Criteria.where(fieldPath + ".displayName").in(userNames);
                    }else{
                        return null;
                    }
                    break;

                // Numbers and numeric strings become doubles, so "3" and 3 both query 3.0, which
                // MongoDB compares equal to a stored integer 3. Unparsable strings are logged and
                // skipped, and the result is null when none parse.
                case "number":
                    List<Double> numbers = new ArrayList<>();
                    for (Object val : values) {
                        try {
                            if (val instanceof Number) {
                                numbers.add(((Number) val).doubleValue());
                            } else if (val instanceof String) {
                                numbers.add(Double.parseDouble((String) val));
                            }
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Cannot parse number value: " + val, e);
                        }
                    }
                    if (!numbers.isEmpty()) {
                        criteria = Criteria.where(fieldPath).in(numbers);
                    }else{
                        return null;
                    }
                    break;

                // Only the first value is read, as a map whose "from" and "to" strings are in the
                // form parseJiraDateString accepts. Both must convert, and the bounds are then
                // compared as yyyy-MM-dd strings, which sort in date order. A cast failure is
                // logged and leaves criteria null.
                case "date":
                    // Handle date range from/to
                    if (values.get(0) instanceof Map) {
                        Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                        String fromDateStr = (String) dateRange.get("from");
                        String toDateStr = (String) dateRange.get("to");

                        try {
                            String fromDate = parseJiraDateString(fromDateStr);
                            String toDate = parseJiraDateString(toDateStr);
                            
                            if (fromDate != null && toDate != null) {
                                criteria = Criteria.where(fieldPath)
                                        .gte(fromDate)
                                        .lte(toDate);
                            }else{
                                return null;
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Cannot parse date range: from=" + fromDateStr + ", to=" + toDateStr, e);
                        }
                    }else{
                        return null;
                    }
                    break;

                // Issue-type values are compared only with the id subfield.
                case "issuetype":
                    // Handle Jira Issue Type values by their id
                    criteria = Criteria.where(fieldPath + ".id").in(values);
                    break;

                // An unknown data type tries the value itself, its id, value, key and name
                // subfields, and, for array fields, any element whose subfields match.
                default:
                    // For unknown types, try multiple fields
                    criteria = new Criteria().orOperator(
                        Criteria.where(fieldPath).in(values),
                        Criteria.where(fieldPath + ".id").in(values),
                        Criteria.where(fieldPath + ".value").in(values),
                        Criteria.where(fieldPath + ".key").in(values),
                        Criteria.where(fieldPath + ".name").in(values),
                        Criteria.where(fieldPath).elemMatch(
                            new Criteria().orOperator(
                                Criteria.where("id").in(values),
                                Criteria.where("value").in(values),
                                Criteria.where("key").in(values),
                                Criteria.where("name").in(values)
                            )
                        )
                    );
            }

            return criteria;

        } catch (Exception e) {
            LOGGER.error("Error building Jira custom field criteria for key: " + key + ", dataType: " + dataType, e);
            return null;
        }
    }

    /**
     * Build MongoDB criteria for Tfs custom fields
     * @param key The custom field key
     * @param dataType The data type
     * @param values The filter values
     * @return Criteria for Tfs custom field
     */
    public static org.springframework.data.mongodb.core.query.Criteria buildTfsCustomFieldCriteria(String key, String dataType, List<Object> values) {
        // Custom fields are stored as key/value entries in the tfsFieldMap array, so every branch
        // uses elemMatch. That keeps the key test and the value test on the same entry, where
        // plain dotted paths could match a key in one entry and a value in another.
        if (values == null || values.isEmpty()) {
            return null;
        }

        if (dataType == null) {
            return buildTfsFallbackCriteria(key, values);
        }

        // TFS uses tfsFieldMap collection with key-value pairs
        // Need to use elemMatch for querying within the array
        String fieldPath = "tfsFieldMap.key";

        // Handle different data types
        if ("dateTime".equals(dataType)) {
            // Handle date range
            if (values != null && !values.isEmpty() && values.get(0) instanceof Map) {
                // The bounds are epoch milliseconds turned into UTC ISO strings, so the range is
                // tested on those strings rather than on numbers. A missing from or to throws
                // here, and the exception leaves this method.
                Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                Long fromTimestamp = ((Number) dateRange.get("from")).longValue();
                Long toTimestamp = ((Number) dateRange.get("to")).longValue();

                // Convert to ISO string format for TFS
                String fromDateStr = convertTimestampToISOString(fromTimestamp);
                String toDateStr = convertTimestampToISOString(toTimestamp);

                return new Criteria().andOperator(
                        Criteria.where("tfsFieldMap").elemMatch(
                                Criteria.where("key").is(key)
                                        .and("value").gte(fromDateStr).lte(toDateStr)
                        )
                );
            }
            return null;
        } else if ("integer".equals(dataType) || "double".equals(dataType)) {
            // Numeric filters - match exact value
            return Criteria.where("tfsFieldMap").elemMatch(
                    Criteria.where("key").is(key).and("value").is(values.get(0))
            );
        } else if ("boolean".equals(dataType)) {
            // As in the numeric branch above, only the first value is compared, and as is, so a
            // string "true" does not equal a stored boolean true.
            return Criteria.where("tfsFieldMap").elemMatch(
                    Criteria.where("key").is(key).and("value").is(values.get(0))
            );
        } else if ("list".equals(dataType) || "array".equals(dataType)) {
            // Contains or intersects check
            return Criteria.where("tfsFieldMap").elemMatch(
                    Criteria.where("key").is(key).and("value").in(values)
            );
        }

        // Default: match any of the values in the specific custom field
        return Criteria.where("tfsFieldMap").elemMatch(
                Criteria.where("key").is(key).and("value").in(values)
        );
    }

    /**
     * Build MongoDB criteria for Kendis standard fields
     * @param key The field key
     * @param dataType The data type
     * @param values The filter values
     * @return Criteria for Kendis field
     */
    public static org.springframework.data.mongodb.core.query.Criteria buildKendisFieldCriteria(String key, String dataType, List<Object> values) {
        // Matches standard fields under fields.<key>; a null dataType hands over to
        // buildKendisFallbackCriteria. Unlike the tfsFieldMap builder, the dateTime range here
        // compares raw epoch milliseconds, and a missing bound throws out of this method.
        if (values == null || values.isEmpty()) {
            return null;
        }

        String fieldPath = "fields." + key;

        if (dataType == null) {
            return buildKendisFallbackCriteria(fieldPath, values);
        }

        // Handle different data types
        if ("dateTime".equals(dataType)) {
            // Handle date range
            if (values != null && !values.isEmpty() && values.get(0) instanceof Map) {
                Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                Long fromTimestamp = ((Number) dateRange.get("from")).longValue();
                Long toTimestamp = ((Number) dateRange.get("to")).longValue();

                return Criteria.where(fieldPath)
                        .gte(fromTimestamp)
                        .lte(toTimestamp);
            }
            return null;
        } else if ("list".equals(dataType) || "userpicker".equals(dataType)) {

            // For list and userpicker types, the values are compared only with the id subfield.
            return Criteria.where(fieldPath+".id").in(values);
        } else if ("link".equals(dataType)) {
            // Special handling for link fields
            List<Criteria> linkCriteria = new ArrayList<>();
            // Each value becomes a case-insensitive regex on the name subfield. Pattern.quote
            // makes special characters literal, and with no anchors the value may appear anywhere,
            // so "api" matches "Public API".
            for (Object val : values) {
                linkCriteria.add(Criteria.where(fieldPath + ".name").regex(Pattern.quote(val.toString()), "i"));
            }
            return new Criteria().orOperator(linkCriteria.toArray(new Criteria[0]));
        }

        // Default: case-insensitive match of the value within the field
        List<Criteria> stringCriteria = new ArrayList<>();
        // Any other data type uses the same unanchored, quoted, case-insensitive substring match
        // on the field itself, ORed across the values.
        for (Object val : values) {
            stringCriteria.add(Criteria.where(fieldPath).regex(Pattern.quote(val.toString()), "i"));
        }

        return new Criteria().orOperator(stringCriteria.toArray(new Criteria[0]));
    }

    /**
     * Build fallback criteria for unknown Jira data types
     */
    private static Criteria buildJiraFallbackCriteria(String fieldPath, List<Object> values) {
        // With no data type known, every plausible shape is ORed, so a document matches if any one
        // fits. A date range is tried only when the first value is a map with "from", and
        // conversion failures are ignored. Strings that parse as numbers are added as doubles next
        // to the raw values, so "5" matches both a stored 5 and a stored "5".
        List<Criteria> orList = new ArrayList<>();

        // Check for date range
        if (values.get(0) instanceof Map && ((Map<String, Object>) values.get(0)).containsKey("from")) {
            try {
                Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                String fromDate = parseJiraDateString((String) dateRange.get("from"));
                String toDate = parseJiraDateString((String) dateRange.get("to"));
                if (fromDate != null && toDate != null) {
                    orList.add(Criteria.where(fieldPath).gte(fromDate).lte(toDate));
                }
            } catch (Exception e) {
                // Skip if parsing fails
            }
        }

        // Check for numeric values
        List<Double> numbers = new ArrayList<>();
        for (Object val : values) {
            try {
                if (val instanceof Number) {
                    numbers.add(((Number) val).doubleValue());
                } else if (val instanceof String) {
                    numbers.add(Double.parseDouble((String) val));
                }
            } catch (NumberFormatException e) {
                // Not a number
            }
        }
        if (!numbers.isEmpty()) {
            orList.add(Criteria.where(fieldPath).in(numbers));
        }

        // Check as string/ID fields - comprehensive coverage
        orList.add(Criteria.where(fieldPath).in(values));
        orList.add(Criteria.where(fieldPath + ".id").in(values));
        orList.add(Criteria.where(fieldPath + ".value").in(values));
        orList.add(Criteria.where(fieldPath + ".key").in(values));
        orList.add(Criteria.where(fieldPath + ".name").in(values));
        orList.add(Criteria.where(fieldPath + ".displayName").in(values));
        orList.add(Criteria.where(fieldPath + ".accountId").in(values));

        // Check for arrays
        orList.add(Criteria.where(fieldPath).elemMatch(
            new Criteria().orOperator(
                Criteria.where("id").in(values),
                Criteria.where("value").in(values),
                Criteria.where("key").in(values),
                Criteria.where("name").in(values),
                Criteria.where("displayName").in(values),
                Criteria.where("accountId").in(values)
            )
        ));

        return new Criteria().orOperator(orList.toArray(new Criteria[0]));
    }

    /**
     * Build fallback criteria for unknown Tfs data types
     */
    private static Criteria buildTfsFallbackCriteria(String key, List<Object> values) {
        // Follows the same strategy for tfsFieldMap entries, with each alternative an elemMatch on
        // key and value. A date range needs numeric from and to; a missing or non-numeric bound is
        // caught and only that alternative is skipped. The raw-values alternative is always added,
        // so the OR is never empty.
        List<Criteria> orList = new ArrayList<>();

        // Check for date range
        if (values.get(0) instanceof Map && ((Map<String, Object>) values.get(0)).containsKey("from")) {
            try {
                Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                Long fromTs = ((Number) dateRange.get("from")).longValue();
                Long toTs = ((Number) dateRange.get("to")).longValue();
                String fromDateStr = convertTimestampToISOString(fromTs);
                String toDateStr = convertTimestampToISOString(toTs);

                orList.add(Criteria.where("tfsFieldMap").elemMatch(
                    Criteria.where("key").is(key).and("value").gte(fromDateStr).lte(toDateStr)
                ));
            } catch (Exception e) {
                // Skip if parsing fails
            }
        }

        // Check for numeric values
        List<Double> numbers = new ArrayList<>();
        for (Object val : values) {
            try {
                if (val instanceof Number) {
                    numbers.add(((Number) val).doubleValue());
                } else if (val instanceof String) {
                    numbers.add(Double.parseDouble((String) val));
                }
            } catch (NumberFormatException e) {
                // Not a number
            }
        }
        if (!numbers.isEmpty()) {
            orList.add(Criteria.where("tfsFieldMap").elemMatch(
                Criteria.where("key").is(key).and("value").in(numbers)
            ));
        }

        // Check as string fields
        orList.add(Criteria.where("tfsFieldMap").elemMatch(
            Criteria.where("key").is(key).and("value").in(values)
        ));

        return new Criteria().orOperator(orList.toArray(new Criteria[0]));
    }

    /**
     * Build fallback criteria for unknown Kendis data types
     */
    private static Criteria buildKendisFallbackCriteria(String fieldPath, List<Object> values) {
        // Follows the same strategy on the prefixed field path. The date range compares raw epoch
        // milliseconds, and the subfield checks cover id, name, value and key but not displayName
        // or accountId.
        List<Criteria> orList = new ArrayList<>();

        // Check for date range
        if (values.get(0) instanceof Map && ((Map<String, Object>) values.get(0)).containsKey("from")) {
            try {
                Map<String, Object> dateRange = (Map<String, Object>) values.get(0);
                Long fromTs = ((Number) dateRange.get("from")).longValue();
                Long toTs = ((Number) dateRange.get("to")).longValue();

                orList.add(Criteria.where(fieldPath).gte(fromTs).lte(toTs));
            } catch (Exception e) {
                // Skip if parsing fails
            }
        }

        // Check for numeric values
        List<Double> numbers = new ArrayList<>();
        for (Object val : values) {
            try {
                if (val instanceof Number) {
                    numbers.add(((Number) val).doubleValue());
                } else if (val instanceof String) {
                    numbers.add(Double.parseDouble((String) val));
                }
            } catch (NumberFormatException e) {
                // Not a number
            }
        }
        if (!numbers.isEmpty()) {
            orList.add(Criteria.where(fieldPath).in(numbers));
        }

        // Check as string/ID fields
        orList.add(Criteria.where(fieldPath).in(values));
        orList.add(Criteria.where(fieldPath + ".id").in(values));
        orList.add(Criteria.where(fieldPath + ".name").in(values));
        orList.add(Criteria.where(fieldPath + ".value").in(values));
        orList.add(Criteria.where(fieldPath + ".key").in(values));

        // Check for arrays
        orList.add(Criteria.where(fieldPath).elemMatch(
            new Criteria().orOperator(
                Criteria.where("id").in(values),
                Criteria.where("name").in(values),
                Criteria.where("value").in(values),
                Criteria.where("key").in(values)
            )
        ));

        return new Criteria().orOperator(orList.toArray(new Criteria[0]));
    }

    /**
     * Build criteria for search tag filters
     * @param tag The search tag object
     * @return Criteria object or null if tag is invalid
     */
    public static org.springframework.data.mongodb.core.query.Criteria buildSearchTagCriteria(Map<String, Object> tag) {
        // A text-search tag matches its title as a quoted, case-insensitive substring of tfsId,
        // title, jiraKey or kendisKey; title must then be non-null, or lower-casing throws. Any
        // other tag names an item by id: "-1" gives null, a valid ObjectId hex string is matched
        // as an ObjectId, and anything else, such as a UUID, is matched as a plain string.
        String tagId = (String) tag.get("id");
        String title = (String) tag.get("title");
        Boolean isTextSearch = (Boolean) tag.get("isTextSearch");

        if (Boolean.TRUE.equals(isTextSearch)) {
            // Text search - use regex for case-insensitive matching
            String searchQuery = Pattern.quote(title.toLowerCase());
            return new Criteria().orOperator(
                Criteria.where("tfsId").regex(searchQuery, "i"),
                Criteria.where("title").regex(searchQuery, "i"),
                Criteria.where("jiraKey").regex(searchQuery, "i"),
                Criteria.where("kendisKey").regex(searchQuery, "i")
            );
        }

        // Saved search - validate and convert to ObjectId
        if ("-1".equals(tagId)) {
            return null; // Invalid saved search
        }

        try {
            // Support both UUID and ObjectId formats
            if (org.bson.types.ObjectId.isValid(tagId)) {
                return Criteria.where("_id").is(new org.bson.types.ObjectId(tagId));
            } else {
                // If it's not a valid ObjectId, try as string (for UUID format)
                return Criteria.where("_id").is(tagId);
            }

        } catch (Exception e) {
            LOGGER.error("Invalid ObjectId for search tag: " + tagId, e);
            return null;
        }
    }

    /**
     * Convert timestamp to ISO 8601 string format for TFS date comparisons
     * @param timestamp Timestamp in milliseconds
     * @return ISO 8601 formatted date string
     */
    public static String convertTimestampToISOString(Long timestamp) {
        // A new SimpleDateFormat is made on each call because that class keeps mutable state and
        // is not safe to share between threads. Output is UTC at second precision with a literal
        // Z, so milliseconds are dropped: 1500 ms past the epoch formats the same as 1000.
        if (timestamp == null) {
            return null;
        }

        try {
            // Convert timestamp to Date and format as ISO 8601
            java.util.Date date = new java.util.Date(timestamp);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return sdf.format(date);
        } catch (Exception e) {
            LOGGER.error("Error converting timestamp to ISO string: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parse Jira date string to ISO format (yyyy-MM-dd)
     * Supports formats: "01 Jan, 11", "dd MMM, yy"
     * @param dateStr Date string in Jira format
     * @return ISO formatted date string (yyyy-MM-dd) or null if parsing fails
     */
    public static String parseJiraDateString(String dateStr) {
        // Parsing uses English month abbreviations whatever the JVM locale. Both formats use the
        // default time zone, so the calendar day read in is the day written out. A two-digit year
        // is placed in SimpleDateFormat's window of about 80 years before to 20 after the present.
        // Blank input gives null, and parse errors are logged and give null.
        try {
            if (dateStr == null || dateStr.trim().isEmpty()) {
                return null;
            }

            // Parse format like "01 Jan, 11"
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("dd MMM, yy", java.util.Locale.ENGLISH);
            java.util.Date date = inputFormat.parse(dateStr);

            // Convert to ISO format (yyyy-MM-dd)
            java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
            return outputFormat.format(date);
        } catch (Exception e) {
            LOGGER.warn("Cannot parse Jira date string: " + dateStr, e);
            return null;
        }
    }

    /**
     * Create a case-insensitive regex for exact matching (for use with $regex)
     * Quotes the string to handle special regex characters and anchors to match entire string
     */
    public static String toCaseInsensitiveRegex(String value) {
        // The anchors require the whole value to match, not a substring. The pattern carries no
        // flag, so matching ignores case only when the caller supplies the i option with it.
        return "^" + Pattern.quote(value) + "$";
    }

}
