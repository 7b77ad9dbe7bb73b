/*
 * Turns a list of group ids into a map from id string to the label a roadmap shows for that group,
 * with one constant per grouping mode. A caller resolves the mode from its name with fetchGroupBy,
 * case-insensitively, and then calls returnRoadmapSectionInfo with the ids and a MongoTemplate.
 * Most constants read one collection with a raw driver query that projects only the label fields,
 * while CONTAINERS runs an aggregation that joins boards to sessions and containers. Several
 * constants add a placeholder label under the key "null" for items with no group, and DEFAULT
 * returns null instead of a map.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

public enum EnumRoadMapGroupHunting {


    /**
     * Labels come from roadmapSection documents whose parentRoadmapId is in groupIds, so the ids
     * here are section parents, matched exactly as passed with no ObjectId conversion.
     */
    SECTION("Section") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            BasicDBObject query = new BasicDBObject();
            query.put("parentRoadmapId", new BasicDBObject("$in", groupIds));
            // Mongo equality on false does not match a missing field, so sections without an
            // archive field are left out along with archived ones.
            query.put("archive", false);

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("name", 1);
            fields.put("parentRoadmapId", 1);
            fields.put("isDefaultSection", 1);

            DBCollection collection = mongoTemplate.getCollection("roadmapSection");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String name = dbObject.get("name").toString();

                // A default section is stored under the key "null", the same key other constants
                // use for ungrouped items; if several default sections match, put keeps the name
                // of the one read last.
                if (dbObject.containsField("isDefaultSection")) {
                    boolean isDefault = (Boolean) dbObject.get("isDefaultSection");
                    if (isDefault) {
                        id = "null";
                    }
                }

                groupInfo.put(id, name);
            }

            return groupInfo;

        }
    },


    /**
     * Labels parent backlog items. The "null" placeholder, in any letter case, is dropped before
     * conversion, and every other id must be a 24-digit hex string, since the ObjectId constructor
     * throws IllegalArgumentException otherwise.
     */
    PARENT("Parent") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> !"null".equalsIgnoreCase(groupId.toString()))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            BasicDBObject query = new BasicDBObject();
            query.put("_id", new BasicDBObject("$in", objectIds));

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("title", 1);
            fields.put("almKey", 1);
            fields.put("kendisKey", 1);

            DBCollection collection = mongoTemplate.getCollection("backlogItem");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String title = dbObject.get("title").toString();
                // The key prefers almKey, falls back to kendisKey, and stays empty when neither
                // exists, giving labels such as "ABC-12 : Login" or " : Login".
                String key = "";
                if (dbObject.containsField("almKey")) {
                    key = dbObject.get("almKey").toString();
                } else if (dbObject.containsField("kendisKey")) {
                    key = dbObject.get("kendisKey").toString();
                }
                groupInfo.put(id, key + " : " + title);

            }
            // List.contains uses equals, so only an element equal to the String "null" adds this
            // entry; ids dropped above under another casing, such as "NULL", get no label.
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No Parent");
            }
            return groupInfo;

        }
    },

    /**
     * Follows the PARENT pattern against the session collection, labelling each id with the
     * session title alone.
     */
    SESSION("Session") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo

            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> !"null".equalsIgnoreCase(groupId.toString()))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            BasicDBObject query = new BasicDBObject();
            query.put("_id", new BasicDBObject("$in", objectIds));

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("title", 1);

            DBCollection collection = mongoTemplate.getCollection("session");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String title = dbObject.get("title").toString();

                groupInfo.put(id, title);

            }
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No PI Board");
            }
            return groupInfo;
        }

    },

    /**
     * Reads baseItem and labels each id "key : title"; with no fallback, toString is called on key
     * directly, so each matched document must carry a key field.
     */
    BATCHES("Batches") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {
            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> !"null".equalsIgnoreCase(groupId.toString()))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new BasicDBObject("$in", objectIds));

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("title", 1);
            fields.put("key", 1);

            DBCollection collection = mongoTemplate.getCollection("baseItem");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String title = dbObject.get("title").toString();
                String key = dbObject.get("key").toString();
                groupInfo.put(id, key + " : " + title);

            }
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No Batch");
            }
            return groupInfo;

        }
    },

    /**
     * Follows the SESSION pattern against the team collection, with "No Team" for the "null" id.
     */
    TEAMS("Teams") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {
            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> !"null".equalsIgnoreCase(groupId.toString()))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new BasicDBObject("$in", objectIds));

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("title", 1);

            DBCollection collection = mongoTemplate.getCollection("team");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String title = dbObject.get("title").toString();

                groupInfo.put(id, title);

            }
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No Team");
            }
            return groupInfo;
        }
    },

    /**
     * This filter keeps only non-null 24-character hex strings, so malformed ids and "null" are
     * dropped here instead of making the ObjectId constructor throw.
     */
    CONTAINERS("Containers") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> groupId != null && groupId.toString().length() == 24 && groupId.toString().matches("^[a-fA-F0-9]{24}$"))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            DBCollection collection = mongoTemplate.getCollection("sessionBoard");
            new BasicDBObject("$or", Arrays.asList(
                    new BasicDBObject("containers.$id", new BasicDBObject("$in", objectIds)),
                    new BasicDBObject("containers.$id", new BasicDBObject("$in", groupIds))
            ));

            // Matches sessionBoard documents whose containers DBRef ids are in either list:
            // objectIds catches references stored as ObjectId and the raw groupIds catches those
            // stored as strings. The two lookups then attach the board's session as sessionData
            // and its referenced containers as containerData.
            List<DBObject> pipeline = Arrays.asList(
                    new BasicDBObject("$match", new BasicDBObject(
                            "$or", Arrays.asList(
                            new BasicDBObject("containers.$id", new BasicDBObject("$in", objectIds)),
                            new BasicDBObject("containers.$id", new BasicDBObject("$in", groupIds))
                    )
                    )),
                    new BasicDBObject("$lookup", new BasicDBObject()
                            .append("from", "session")
                            .append("localField", "session.$id")
                            .append("foreignField", "_id")
                            .append("as", "sessionData")),
                    new BasicDBObject("$lookup", new BasicDBObject()
                            .append("from", "container")
                            .append("localField", "containers.$id")
                            .append("foreignField", "_id")
                            .append("as", "containerData")),
                    new BasicDBObject("$project", new BasicDBObject()
                            .append("_id", 1)
                            .append("title", 1)
                            .append("containerData", 1)
                            .append("sessionData", 1))
            );

            // allowDiskUse lets the server write temporary files for stages that exceed its
            // per-stage memory limit rather than failing the aggregation.
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();
            Cursor cursor = collection.aggregate(pipeline, ao);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String boardId = dbObject.get("_id").toString();
                List<DBObject> sessionData = (List) dbObject.get("sessionData");
                String sessionTitle = "";
                // If the lookup found more than one session for a board, the loop leaves the title
                // of the last one.
                if (PropertyValidator.isValid(sessionData)) {
                    for (DBObject session : sessionData) {
                        sessionTitle = (String) session.get("title");
                    }
                }

                // Every container of a matched board is visited, but only those whose id string is
                // in groupIds are added, so groupIds must hold container ids as strings. A board
                // in session "PI 4" with container "Sprint 2" gives "PI 4 : Sprint 2", and a
                // container on two matched boards keeps the label from the board read last.
                List<DBObject> containerData = (List) dbObject.get("containerData");
                String containerTitle = "";
                if (PropertyValidator.isValid(containerData)) {
                    for (DBObject container : containerData) {
                        containerTitle = (String) container.get("title");
                        String containerId = "";
                        // The container _id may be stored as a String or an ObjectId; any other
                        // type leaves containerId as the empty string.
                        if (container.get("_id") instanceof String) {
                            containerId = (String) container.get("_id");
                        } else if (container.get("_id") instanceof ObjectId) {
                            ObjectId objId = (ObjectId) container.get("_id");
                            containerId = objId.toString();
                        }
                        if (PropertyValidator.isValid(containerId) && groupIds.contains(containerId)) {
                            groupInfo.put(containerId, sessionTitle + " : " + containerTitle);
                        }

                    }
                }
            }
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No Sprint");
            }

            return groupInfo;
        }
    },


    /**
     * Follows the SESSION pattern against the solutionBoard collection.
     */
    SOLUTION_BOARDS("SolutionBoards") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            List<ObjectId> objectIds = groupIds.stream()
                    .filter(groupId -> !"null".equalsIgnoreCase(groupId.toString()))
                    .map(groupId -> new ObjectId(groupId.toString()))
                    .collect(Collectors.toList());

            Map<String, String> groupInfo = new HashMap<>();
            // Fetch records from Mongo
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new BasicDBObject("$in", objectIds));

            BasicDBObject fields = new BasicDBObject();
            fields.put("_id", 1);
            fields.put("title", 1);

            DBCollection collection = mongoTemplate.getCollection("solutionBoard");
            DBCursor cursor = collection.find(query, fields);

            while (cursor.hasNext()) {
                DBObject dbObject = cursor.next();
                String id = dbObject.get("_id").toString();
                String title = dbObject.get("title").toString();
                groupInfo.put(id, title);

            }
            if (groupIds.contains("null")) {
                groupInfo.put("null", "No Solution Board");
            }
            return groupInfo;
        }
    },

    /**
     * Status groups need no lookup: each id maps to its own string, so status "Done" gets the
     * label "Done", and repeated ids collapse into one entry.
     */
    KENDIS_STATUS("kendisStatus") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {

            Map<String, String> groupInfo = new HashMap<>();
            for (Object groupId : groupIds) {
                groupInfo.put(groupId.toString(), groupId.toString());
            }
            return groupInfo;
        }
    },

    /**
     * Returned for any unrecognised grouping name; it gives null rather than an empty map, so
     * callers must check for null.
     */
    DEFAULT("DEFAULT") {
        @Override
        public Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception {
            return null;
        }

    };


    /**
     * Keys are the stringified group ids, or "null" for the no-group placeholder, and values are
     * labels; where the id list sent to $in is empty it matches nothing, leaving at most the
     * placeholder.
     */
    public abstract Map<String, String> returnRoadmapSectionInfo(List<Object> groupIds, MongoTemplate mongoTemplate) throws Exception;

    /**
     * The external name fetchGroupBy compares against, such as "SolutionBoards" for
     * SOLUTION_BOARDS.
     */
    private final String groupBy;

    EnumRoadMapGroupHunting(String groupBy) {
        this.groupBy = groupBy;
    }

    public String getGroupBy() {
        return groupBy;
    }

    /**
     * Scans the constants in declaration order with equalsIgnoreCase, so "teams" yields TEAMS; a
     * null or unknown value matches none and yields DEFAULT.
     */
    public static EnumRoadMapGroupHunting fetchGroupBy(String value) throws Exception {
        for (EnumRoadMapGroupHunting type : values()) {
            if (type.getGroupBy().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return DEFAULT;
    }

}
