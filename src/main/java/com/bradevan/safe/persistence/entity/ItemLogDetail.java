/*
 * Turns an arbitrary entity into a trimmed map for item log records by converting it with Jackson
 * and then pruning the result. clean converts the wrapper itself, so the entity's properties
 * arrive under one "object" key, filtered by the ignore list on that field. With the default
 * mapper, a serializer that counts nested beans in a thread-local counter also cuts the output off
 * below a fixed depth. The map is then reshaped by the entity's Java type, nested parts are
 * cleaned through recursive calls on new wrappers, and null entries are removed. toSimpleList and
 * parseTeamContainers handle an Item's team containers, completing them from its first session
 * board and tracking the highest container sequence.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemLogDetail {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemLogDetail.class);
    /**
     * Counts bean levels including the ItemLogDetail wrapper: the wrapper is level one and the
     * wrapped entity is level two, so under the module any bean nested inside the entity is
     * written as null instead of being expanded.
     */
    private static final int MAX_SERIALIZATION_DEPTH = 2;
    /**
     * Current bean depth for each thread, starting at 0, so serializations on different threads do
     * not share a count.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Wraps a bean serializer and writes null instead of delegating once DEPTH has reached the
     * limit.
     */
    private static class DepthLimitingSerializer extends JsonSerializer<Object> implements ContextualSerializer {
        private final JsonSerializer<Object> defaultSerializer;

        @SuppressWarnings("unchecked")
        DepthLimitingSerializer(JsonSerializer<Object> defaultSerializer) {
            this.defaultSerializer = defaultSerializer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property)
                throws JsonMappingException {
            // Jackson asks for a per-property version of the serializer, so the contextual
            // delegate is wrapped again to keep the depth check; a non-contextual delegate keeps
            // this wrapper as it is.
            if (defaultSerializer instanceof ContextualSerializer) {
                JsonSerializer<Object> contextual = (JsonSerializer<Object>) ((ContextualSerializer) defaultSerializer)
                        .createContextual(prov, property);
                return new DepthLimitingSerializer(contextual);
            }
            return this;
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            int currentDepth = DEPTH.get();
            if (currentDepth >= MAX_SERIALIZATION_DEPTH) {
                gen.writeNull();
                return;
            }
            // The count is raised before delegating, so every bean the delegate writes sees the
            // deeper level.
            DEPTH.set(currentDepth + 1);
            try {
                defaultSerializer.serialize(value, gen, provider);
            } finally {
                // Restored in finally so a thrown exception does not leave the counter raised for
                // the next serialization on this thread, and sibling beans all start from the same
                // depth.
                DEPTH.set(currentDepth);
            }
        }
    }

    private static SimpleModule createDepthLimitingModule() {
        SimpleModule module = new SimpleModule("DepthLimitingModule");
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc,
                    JsonSerializer<?> serializer) {
                // Only BeanSerializer instances are wrapped; maps, collections and scalars pass
                // through and add no depth, so the elements of a list of beans sit one level below
                // the list's owner.
                if (serializer instanceof BeanSerializer) {
                    @SuppressWarnings("unchecked")
                    JsonSerializer<Object> objSerializer = (JsonSerializer<Object>) (JsonSerializer<?>) serializer;
                    return new DepthLimitingSerializer(objSerializer);
                }
                return serializer;
            }
        });
        return module;
    }

    /**
     * Jackson applies these names to the properties of whatever value is wrapped, so a property
     * with any of these names is left out of the map. NON_NULL drops the key when object is null,
     * and clean then finds no map and returns null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true, value = { "eventType", "mongoTemplate", "rowStatus", "source", "oldSate",
	    "backlogSequence", "subItemEstimate", "linkType", "linkTypes", "metaMap", "externalReferenceURL",
	    "jiraFilter", "jiraProjectKey", "jiraIssueTypeId", "jiraIssueType", "mapJiraFields", "jiraDependencies",
	    "jiraItemJson", "linkedItems", "isEnabler", "errorInAlmSync", "almWarning", "almErrorMessage",
	    "compositeJiraKey", "compositeJiraId", "deletedInJira", "oldJiraKey", "webHookActivityBy",
	    "webhookSequence", "jiraFieldMap", "jiraFieldByKey", "syncDueDate", "flagged", "issueTypes", "itemLinks",
	    "generatedId", "workFlow", "jiraStatusCatId", "sessionId", "isDeleted", "target", "lastUpdate",
	    "phoenixTC", "conversations", "watcherList", "userCompanies", "almCredentials", "requireMFACode",
	    "recoveryMFACode", "workSpaces", "fieldsTemplate", "fields", "baseItemLinks", "parentRelations",
	    "childRelations", "artRelations", "boardRelations", "batchRelations", "teamContainerRelations",
	    "solutionRelations", "relations" })
    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_EMPTY)
    Object object;

    public ItemLogDetail() {
	super();
    }

    public ItemLogDetail(Object object) {
	super();
	this.object = object;
    }

    public Object getObject() {
	return object;
    }

    public void setObject(Object object) {
	this.object = object;
    }

    /**
     * Returns null when the wrapped value does not convert to a JSON object, for example a string,
     * a number or a list. A mapper that is passed in is used as given, so the depth limit applies
     * only if the caller registered the module; all nested calls reuse the same mapper.
     */
    public Map<String, Object> clean(ObjectMapper objectmapper) {
	// Builds a fresh mapper for the top-level call; it tolerates unknown properties and empty
	// beans and carries the depth-limiting module.
	if (objectmapper == null) {
	    objectmapper = new ObjectMapper();
	    objectmapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    objectmapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	    objectmapper.registerModule(createDepthLimitingModule());
	}

	// Starts the count at zero for this conversion; recursive calls reset it too, which is
	// harmless because each one runs after the outer conversion has finished.
	DEPTH.set(0);
	Map<String, Object> objectMap = objectmapper.convertValue(this, Map.class);

	Object inObj = objectMap.get("object");
	if (!(inObj instanceof Map)) {
	    if (this.object != null) {
		LOGGER.debug(object.toString());
	    }
	    return null;
	}
	Map<String, Object> map = (Map) objectMap.get("object");
	// _id is renamed to id and turned into its string form with String.valueOf.
	if (map.containsKey("_id")) {
	    map.put("id", String.valueOf(map.get("_id")));
	    map.remove("_id");
	}
	// Status is cleaned on its own; a plain string status converts to no map, so its entry becomes
	// null and the final sweep removes it.
	if (map.get("status") != null) {
	    map.put("status", new ItemLogDetail(map.get("status")).clean(objectmapper));
	}
	// Branches on the Java type of the original object; recursive calls wrap maps, so they skip
	// both branches and only get the id renaming and the null sweep.
	if (this.object instanceof Item) {
	    if (map.get("fetchedBy") != null) {
		map.put("fetchedBy", new ItemLogDetail(map.get("fetchedBy")).clean(objectmapper));
	    }
	    if (map.get("parent") != null) {
		// Three parts of the parent are blanked before it is cleaned so they are not copied into
		// the log; the nested call's sweep then drops those null keys.
		Map<String, Object> parent = (Map<String, Object>) map.get("parent");
		parent.put("sessionBoards", null);
		parent.put("teamContainers", null);
		parent.put("fetchedBy", null);
		map.put("parent", new ItemLogDetail(parent).clean(objectmapper));
	    }
	    // toSimpleList receives this map so parseTeamContainers can record the feature sequence in
	    // it; tempSequence is only a working key and is removed once the list is done.
	    if (map.get("teamContainers") != null) {
		map.put("teamContainers", toSimpleList((List<Object>) map.get("teamContainers"), objectmapper,
			map));
		map.remove("tempSequence");
	    }
	    // Only the first session board's state is kept, under sessionBoardState; the sessionBoards
	    // list itself is always removed.
	    if (map.get("sessionBoards") != null) {
		List<HashMap<String, Object>> sessionBoard = (List<HashMap<String, Object>>) map.get("sessionBoards");
		if (sessionBoard != null && sessionBoard.size() > 0 && sessionBoard.get(0) != null
			&& sessionBoard.get(0).get("state") != null) {
		    map.put("sessionBoardState",
			    new ItemLogDetail(sessionBoard.get(0).get("state")).clean(objectmapper));
		}
		map.remove("sessionBoards");
	    }
	} else if (this.object instanceof ItemLink) {
	    if (map.get("sourceItem") != null) {
		map.put("sourceItem", new ItemLogDetail(map.get("sourceItem")).clean(objectmapper));
	    }
	    if (map.get("targetItem") != null) {
		map.put("targetItem", new ItemLogDetail(map.get("targetItem")).clean(objectmapper));
	    }
	    if (map.get("wfStatus") != null) {
		map.put("wfStatus", new ItemLogDetail(map.get("wfStatus")).clean(objectmapper));
	    }
	    // The responsible and reporter users are cut down to five identifying fields; a field
	    // missing from the user stays as a null entry in the inner map, because the final sweep
	    // only checks top-level keys.
	    if (map.get("responsible") != null) {
		final Map<String, Object> user = (Map<String, Object>) map.get("responsible");
		map.put("responsible", new HashMap<String, String>() {
		    {
			put("id", (String) user.get("id"));
			put("lastName", (String) user.get("lastName"));
			put("firstName", (String) user.get("firstName"));
			put("fullName", (String) user.get("fullName"));
			put("userName", (String) user.get("userName"));
		    }
		});
	    }
	    if (map.get("reporter") != null) {
		final Map<String, Object> user = (Map<String, Object>) map.get("reporter");
		map.put("reporter", new HashMap<String, String>() {
		    {
			put("id", (String) user.get("id"));
			put("lastName", (String) user.get("lastName"));
			put("firstName", (String) user.get("firstName"));
			put("fullName", (String) user.get("fullName"));
			put("userName", (String) user.get("userName"));
		    }
		});
	    }
	} else if (this.object instanceof BaseItem) {

	}
	// Removing through the iterator avoids a ConcurrentModificationException while null-valued
	// top-level entries are dropped.
	Iterator<String> iterator = map.keySet().iterator();
	while (iterator.hasNext()) {
	    String key = iterator.next();
	    if (map.get(key) == null) {
		iterator.remove();
	    }
	}
	return map;
    }

    /**
     * Cleans each element separately; an element that does not convert to an object adds a null
     * entry to the list. When this wrapper holds an Item, its first session board is used to
     * complete team and container data.
     */
    public List<Object> toSimpleList(List tcList, ObjectMapper objectmapper, Map<String, Object> map) {
	// This fallback mapper has no depth-limiting module, unlike the one clean builds.
	if (objectmapper == null) {
	    objectmapper = new ObjectMapper();
	    objectmapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	List<Object> ltc = new ArrayList<Object>();
	Iterator<Object> itr = tcList.iterator();
	int count = -1;
	Item item = null;
	SessionBoard sessionBoard = null;
	if (this.object instanceof Item) {
	    item = (Item) this.object;
	    if (PropertyValidator.isValid(item.getSessionBoards())) {
		sessionBoard = item.getSessionBoards().get(0);
	    }
	}
	while (itr.hasNext()) {
	    count++;
	    Object obj = itr.next();
	    Map<String, Object> phoenix = new ItemLogDetail(obj).clean(objectmapper);
	    if (map != null && phoenix != null) {
		parseTeamContainers(objectmapper, map, phoenix, sessionBoard);
	    }
	    ltc.add(phoenix);
	}
	return ltc;
    }

    /**
     * Team and container are handled the same way. If the title or label is missing and a session
     * board is known, the board's entry with the same id replaces the map after being cleaned, and
     * the partial map is kept when no id matches. Otherwise the map is cleaned again.
     */
    private void parseTeamContainers(ObjectMapper objectmapper, Map<String, Object> map, Map<String, Object> phoenix,
	    SessionBoard sessionBoard) {
	if (phoenix.get("team") != null) {
	    Map team = (Map) phoenix.get("team");
	    if (team != null && (team.get("title") == null || team.get("label") == null) && sessionBoard != null) {
		if (PropertyValidator.isValid(sessionBoard) && sessionBoard.getTeams() != null) {
		    for (int i = 0; i < sessionBoard.getTeams().size(); i++) {
			if (sessionBoard.getTeams().get(i).getId().equals(team.get("id"))) {
			    team = new ItemLogDetail(sessionBoard.getTeams().get(i)).clean(objectmapper);
			    break;
			}
		    }
		}
	    } else {
		team = new ItemLogDetail(team).clean(objectmapper);
	    }
	    phoenix.put("team", team);
	}

	if (phoenix.get("container") != null) {
	    Map container = (Map) phoenix.get("container");
	    if (container != null && (container.get("title") == null || container.get("label") == null)
		    && sessionBoard != null) {
		if (PropertyValidator.isValid(sessionBoard) && sessionBoard.getContainers() != null) {
		    for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
			if (sessionBoard.getContainers().get(i).getId().equals(container.get("id"))) {
			    container = new ItemLogDetail(sessionBoard.getContainers().get(i)).clean(objectmapper);
			    break;
			}
		    }
		}
	    } else {
		container = new ItemLogDetail(container).clean(objectmapper);
	    }
	    phoenix.put("container", container);
	    Double seq = (Double) (container).get("sequence");
	    // For Feature items the container with the highest sequence wins, and a tie keeps the
	    // first one seen. For sequences 2.0, 5.0 and 3.0, tempSequence becomes 2.0, then 5.0, then
	    // stays. phoenixSequence in the map and on the Item object itself is then 5.0, and
	    // phoenixTC holds that container's entry.
	    if (Item.Type.Feature.name().equals(map.get("type")) && (map.get("tempSequence") == null
		    || seq > ((Double) map.get("tempSequence")))) {
		map.put("tempSequence", seq);
		map.put(ItemLog.Changes.phoenixSequence.name(), seq);
		map.put("phoenixTC", phoenix);
		((Item) this.object).setPhoenixSequence(seq);
	    }
	}
    }
}
