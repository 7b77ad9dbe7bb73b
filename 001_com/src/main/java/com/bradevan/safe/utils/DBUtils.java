/*
 * Helpers for MongoDB driver objects: they reshape raw query results for output, build aggregation
 * stage documents and pull ids out of BSON and DBObject values. parseDocument handles a fetched
 * item. It turns _id into a string id, strips storage-only keys, and passes each reference-holding
 * field to parseDbProperty. parseDbProperty in turn calls the two parseDbFef overloads, which
 * reduce embedded documents and DBRefs to id-bearing forms. Every method is static, and any that
 * change an object edit the caller's instance in place.
 */
package com.bradevan.safe.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(DBUtils.class);


    /**
     * Single-valued fields such as parent and status keep only their first converted element if
     * stored as a list. The four array fields are rebuilt as lists of converted entries.
     */
    public static void parseDocument(DBObject item) {
        if (item.containsField("_id"))
            item.put("id", String.valueOf(item.get("_id")));

        // Removal runs even when _id was absent, so the item always leaves without _id, _class and
        // tenant.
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
     * Converts an embedded document in place and returns the same instance. Exceptions are logged,
     * not rethrown, so a caller can get back an object that was only partly converted.
     */
    public static DBObject parseDbFef(DBObject dbObject) {
        try {
            if (PropertyValidator.isValid(dbObject)) {
                // _id wins over $id when both exist; $id is the id key in a DBRef's stored form.
                if (dbObject.containsField("_id"))
                    dbObject.put("id", String.valueOf(dbObject.get("_id")));
                else if (dbObject.containsField("$id"))
                    dbObject.put("id", String.valueOf(dbObject.get("$id")));

                dbObject.removeField("_id");
                dbObject.removeField("$id");
                dbObject.removeField("_class");
                dbObject.removeField("tenant");
                dbObject.removeField("collectionName");

                // Each of these fields is cast to DBRef. A value of another type throws, and the
                // catch below then ends the loop, leaving the rest unconverted.
                String[] nested = {"team", "container", "wfStatus", "workFlow", "reporter", "responsible"};
                for (String name : nested) {
                    if (dbObject.containsField(name)) {
                        dbObject.put(name, parseDbFef((DBRef) dbObject.get(name)));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return dbObject;
    }

    /**
     * Reduces a reference to a map holding only its id as a string, such as {id: "<id text>"}.
     * Returns null for an invalid ref, so the caller can leave the field alone.
     */
    public static Map parseDbFef(DBRef ref) {
        if (PropertyValidator.isValid(ref)) {
            Map<String, String> val = new HashMap<>();
            val.put("id", String.valueOf(ref.getId()));
            return val;
        }
        return null;
    }

    /**
     * Replaces group[dbname] with its converted form. For a stored list, isArray false converts
     * the first element and breaks, so the field becomes that single value. isArray true collects
     * a converted value for every element into a new list.
     */
    public static void parseDbProperty(DBObject group, String dbname, boolean isArray) {
        // With no field name, the group object itself is converted in place.
        if (dbname == null) {
            if (group instanceof DBObject) {
                parseDbFef((DBObject) group);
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
                    if (isArray) {
                        if (list == null)
                            list = new ArrayList();
                        list.add(val);
                    } else {
                        break;
                    }
                }
                // In array mode an empty stored list leaves list null, so val is null and the
                // field stays as stored.
                if (isArray)
                    val = list;
            } else if (group.get(dbname) instanceof DBObject) {
                val = parseDbFef((DBObject) group.get(dbname));
            } else if (group.get(dbname) instanceof DBRef) {
                val = parseDbFef((DBRef) group.get(dbname));
            }
            // Only non-null results overwrite the field, so an invalid reference keeps its
            // original stored value.
            if(val != null)
                group.put(dbname, val);
        }
    }


	@SuppressWarnings("rawtypes")
	public static BasicDBObject createLookup(String from, String localField, String foreignField, String as) {
		// Produces {$lookup: {from, localField, foreignField, as}}, the join stage of an
		// aggregation pipeline.
		return new BasicDBObject("$lookup",
				new BasicDBObject().append("from", from).append("localField", localField)
						.append("foreignField", foreignField).append("as", as));
	}

	@SuppressWarnings("rawtypes")
	public static BasicDBObject createUnWind(String arrayString) {
		// The argument is a field path such as "$items". This short form drops documents whose
		// array is missing or empty.
		return new BasicDBObject("$unwind", arrayString);
	}

	@SuppressWarnings("rawtypes")
	public static BasicDBObject createUnWindWithPath(String path, boolean includeNull) {
		// When includeNull is true, documents whose array is missing, null or empty are kept
		// rather than dropped.
		return new BasicDBObject("$unwind",
				new BasicDBObject().append("path", path).append("preserveNullAndEmptyArrays", includeNull));
	}

	@SuppressWarnings("rawtypes")
	public static String getIdFromBsonDocument(BsonDocument document, String... key) {
		if (PropertyValidator.isValid(document) && !document.isEmpty()) {
			String objectKey = getKeyFromParameters(key);
			if (!PropertyValidator.isValid(document.get(objectKey)))
				return null;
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
		}
		return null;
	}

	/**
	 * Same lookup for a legacy DBObject, except that any non-String value is cast to ObjectId, so
	 * a value such as a number throws instead of returning null.
	 */
	public static String getIdFromDBObject(BasicDBObject dbObject, String... key) {
		if (PropertyValidator.isValid(dbObject) && !dbObject.isEmpty()) {
			String id;
			String objectKey = "_id";
			if (key != null && key.length > 0)
				objectKey = key[0];
			if (!PropertyValidator.isValid(dbObject.get(objectKey)))
				return null;
			if (dbObject.get(objectKey) instanceof String) {
				id = (String) dbObject.get(objectKey);
			} else {
				ObjectId objectId = (ObjectId) dbObject.get(objectKey);
				id = objectId.toString();
			}
			return id;
		}
		return null;
	}

	/**
	 * Only the first key counts, and extra keys are ignored.
	 */
	private static String getKeyFromParameters(String... key) {
		String objectKey = "_id";
		if (key != null && key.length > 0)
			objectKey = key[0];
		return objectKey;
	}

	public static boolean isEmptyObject(Object object) {
		// Null, and any object whose toString is exactly "{}", count as empty.
		return (object == null || "{}".equals(object.toString()));
	}

	@SuppressWarnings("rawtypes")
	public static BasicDBObject getBasicDBObjectFromDBObject(Object object) {
		if (isEmptyObject(object))
			return null;
		if (object instanceof BasicDBObject) {
			return (BasicDBObject) object;
		} else if (object instanceof DBRef) {
			BasicDBObject dbo = new BasicDBObject();
			dbo.put("id", ((DBRef) object).getId().toString());
			return dbo;
		} else if (object instanceof BasicDBList) {
			// Lists of references are replaced in place by id-only objects
			BasicDBList objectList = (BasicDBList) object;
			if (!objectList.isEmpty() && objectList.get(0) instanceof DBRef) {
				for (int i = 0; i < objectList.size(); i++) {
					BasicDBObject dbo = new BasicDBObject();
					dbo.put("id", ((DBRef) objectList.get(i)).getId().toString());
					objectList.set(i, dbo);
				}
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public static List<ItemJiraFieldMap> getListOfItemJiraFieldMapFromDBObject(Object object) {
		try {
			if (isEmptyObject(object) == true) {
				return null;
			} else {
				List<ItemJiraFieldMap> itemJiraFieldMapList = new ArrayList<ItemJiraFieldMap>();
				if (object instanceof BasicDBList) {
					BasicDBList dbList = (BasicDBList) object;
					for (Object item : dbList) {
						if (item instanceof BasicDBObject) {
							itemJiraFieldMapList.add(new ItemJiraFieldMap((BasicDBObject) item));
						}
					}
				}
				return itemJiraFieldMapList;
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public static BasicDBObject baseEntityProjection() {
		// Inclusion projection keeping _id, archive, tenant and rowStatus. A new object is
		// returned on each call, so callers can append further fields to it.
		return new BasicDBObject().append("_id", 1).append("archive", 1).append("tenant", 1).append("rowStatus", 1);

	}

	public static BasicDBObject createCondition(BasicDBObject ifCondition, String thenCondition,
			BasicDBObject elseCondition) {
		// Builds {$cond: {if, then, else}}. The then branch is a plain string, such as a field
		// path or literal, while else takes an expression document, so conditions nest through
		// else.
		return new BasicDBObject("$cond",
				new BasicDBObject().append("if", ifCondition).append("then", thenCondition).append("else", elseCondition));

	}

	public static boolean isHexString(String str) {
		// Exactly 24 hexadecimal characters, the text form of an ObjectId.
		return str != null && str.matches("^[0-9a-fA-F]{24}$");
	}

	public static boolean isUUID(String str) {
		// Checks only the length of 36 and the character set, so hyphens may sit anywhere; a
		// string of 36 hyphens passes.
		return str != null && str.matches("^[0-9a-fA-F\\-]{36}$");
	}

}
