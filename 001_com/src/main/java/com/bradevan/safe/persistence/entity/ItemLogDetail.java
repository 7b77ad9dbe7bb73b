/*
 * Turns an entity, or a map already converted from one, into a trimmed Map<String, Object> for
 * item log entries. clean serializes the wrapped value through Jackson, renames _id to id and
 * cleans nested values by wrapping each in a new instance. For an Item it flattens session boards
 * and passes teamContainers through toSimpleList and parseTeamContainers, which keep a running
 * maximum on the root map that clean then removes. For an ItemLink it shrinks the linked items,
 * status and users. Every returned map has its null-valued keys removed.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.utils.PropertyValidator;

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
	 * Each recursive clean call wraps a nested value in this field, so these annotations apply to
	 * it again.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true, value = { "eventType", "mongoTemplate", "rowStatus", "source", "oldSate", "backlogSequence", "subItemEstimate", "linkType", "linkTypes", "metaMap",
			"externalReferenceURL", "jiraFilter", "jiraProjectKey", "jiraIssueTypeId", "jiraIssueType", "mapJiraFields", "jiraDependencies", "jiraItemJson", "linkedItems", "isEnabler", "errorInAlmSync",
			"almWarning", "almErrorMessage", "compositeJiraKey", "deletedInJira", "oldJiraKey", "webHookActivityBy", "webhookSequence", "jiraFieldMap", "jiraFieldByKey", "syncDueDate", "flagged",
			"issueTypes", "itemLinks", "lastUpdate", "sessionId", "target", "generatedId", "parentRelations", "childRelations", "relations",
			"workFlow","jiraStatusCatId","isDeleted","baseItemLinks","requireMFACode","recoveryMFACode","userCompanies","artRelations","boardRelations","batchRelations","solutionRelations","workSpaces", "fieldsTemplate", "fields","teamContainerRelations", "phoenixTC", "watcherList", "conversations", "almCredentials" })
	@JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_EMPTY)
	Object object;

	public ItemLogDetail() {
		super();
	}

	public ItemLogDetail(Object object) {
		this.object = object;
	}


	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/**
	 * Returns null when the wrapped value does not serialize to a JSON object, such as a String. A
	 * caller that stores that result under a key gets a null entry, which the final loop of the
	 * enclosing clean then removes.
	 */
	public Map<String, Object> clean(ObjectMapper objectMapper) {

		// A mapper is built only when none is passed, and recursive calls pass the one in use, so
		// at most one is built per top-level call.
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		// Serializing the wrapper gives a map whose single object key holds the converted value. A
		// null object is left out by NON_NULL, so the check below also returns null for it.
		Map<String, Object> map = objectMapper.convertValue(this, Map.class);
		if (!(map.get("object") instanceof Map)) {
			if(object!=null) {
				LOGGER.debug(object.toString());
			}
			return null;
		}
		map = (Map<String, Object>)map.get("object");

		// The id is stored as a string, so a numeric _id of 42 becomes "42".
		if (map.containsKey("_id")) {
			map.put("id", String.valueOf(map.get("_id")));
			map.remove("_id");
		}
		if (map.get("status") != null) {
			map.put("status", new ItemLogDetail(map.get("status")).clean(objectMapper));
		}
		// These checks look at the wrapped object, not the map. When clean runs on a nested map,
		// only the generic steps and the null stripping apply.
		if (object instanceof Item) {
			if (map.get("fetchedBy") != null) {
				map.put("fetchedBy", new ItemLogDetail(map.get("fetchedBy")).clean(objectMapper));
			}
			if (map.get("parent") != null) {
				// Nulling these three keys makes the parent's own clean remove them through its
				// null-stripping loop, so they are not kept.
				Map<String, Object> parent = (Map<String, Object>) map.get("parent");
				parent.put("sessionBoards", null);
				parent.put("teamContainers", null);
				parent.put("fetchedBy", null);
				map.put("parent", new ItemLogDetail(parent).clean(objectMapper));
			}
			if(map.get("teamContainers")!=null){

                // This map is passed as rootItem so parseTeamContainers can record phoenixSequence
                // and phoenixTC on it. tempSequence only serves that comparison, so it is dropped
                // afterwards.
                map.put("teamContainers",toSimpleList((List) map.get("teamContainers"),objectMapper,map));
                //clearing redundant data
                map.remove("tempSequence");
			}
			// Only the first board's state is kept, as sessionBoardState. The sessionBoards list
			// is removed even when that state is null.
			if(map.get("sessionBoards")!=null){
				List<HashMap<String,Object>> listSessions=(List) map.get("sessionBoards");
				if (listSessions != null && listSessions.size() > 0 && listSessions.get(0) != null) {
					if (listSessions.get(0).get("state") != null) {
						map.put("sessionBoardState", new ItemLogDetail(listSessions.get(0).get("state")).clean(objectMapper));
					}
				}
				map.remove("sessionBoards");
			}

		} else if (object instanceof ItemLink) {
			if (map.get("sourceItem") != null) {
				map.put("sourceItem", new ItemLogDetail(map.get("sourceItem")).clean(objectMapper));
			}
			if (map.get("targetItem") != null) {
				map.put("targetItem", new ItemLogDetail(map.get("targetItem")).clean(objectMapper));
			}
			if (map.get("wfStatus") != null) {
				map.put("wfStatus", new ItemLogDetail(map.get("wfStatus")).clean(objectMapper));
			}
			if (map.get("responsible") != null) {
				final Map<String, Object> user = (Map<String, Object>) map.get("responsible");
				// Each user is cut down to five fields read with a String cast. A missing field
				// becomes null, and a non-String value throws ClassCastException.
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
		} else if (object instanceof BaseItem) {
		}
		// Removing through the iterator avoids ConcurrentModificationException while dropping each
		// null-valued key, including keys set to null above.
		for (final Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			final String key = it.next();
			if (map.get(key) == null) {
				it.remove();
			}
		}
		return map;
	}

	/**
	 * Cleans each element into a map, in list order. When rootItem is given, each result also goes
	 * through parseTeamContainers, with the wrapped Item's first session board, or null when the
	 * wrapped object is not an Item or has no valid boards.
	 */
	public List<Object> toSimpleList(List list, ObjectMapper objectMapper, final Map<String, Object> rootItem) {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        List<Object> result = new ArrayList<>();
        Iterator iterator = list.iterator();
        Item item=null;
        SessionBoard sb=null;
        if(object instanceof  Item){
            item=(Item) object;
            if(PropertyValidator.isValid(item.getSessionBoards())){
                sb=item.getSessionBoards().get(0);
            }
        }
        int index = -1;
        while (iterator.hasNext()) {
            index++;
            Map<String, Object> map = new ItemLogDetail(iterator.next()).clean(objectMapper);
            if(rootItem!=null) {
                this.parseTeamContainers(objectMapper,rootItem, map,sb);
            }
            result.add(map);

        }
        return result;
    }

    /**
     * Expands the team and container of one team-container entry. For a Feature root, it also
     * tracks the entry whose container has the highest sequence.
     */
    private void parseTeamContainers( ObjectMapper objectMapper, final Map<String, Object> rootItem, Map<String, Object> itemMap,SessionBoard sb){


        if (itemMap.get("team") != null) {
            Map team = (Map) itemMap.get("team");
            // A team lacking a title or label is looked up by id among the board's teams and
            // replaced by that team, cleaned. If no id matches, it stays as given. A team with
            // both fields, or any team when sb is null, is cleaned in place.
            if (team != null && (team.get("title") == null || team.get("label") == null) && sb!=null ) {
                if(PropertyValidator.isValid(sb)){
                    if(sb.getTeams()!=null){
                        for(int i=0;i<sb.getTeams().size();i++) {
                            if (sb.getTeams().get(i).getId().equals(team.get("id"))) {
                                team = new ItemLogDetail(sb.getTeams().get(i)).clean(objectMapper);
                                break;
                            }
                        }
                    }
                }
            }else{
                team=new ItemLogDetail(team).clean(objectMapper);
            }

            itemMap.put("team", team);

        }
        if (itemMap.get("container") != null) {
            Map container = (Map) itemMap.get("container");
            // Containers follow the same rule, checked against the board's containers.
            if (container != null && (container.get("title") == null || container.get("label") == null)  && sb!=null ) {
                if(PropertyValidator.isValid(sb)){
                    if(sb.getContainers()!=null){
                        for(int i=0;i<sb.getContainers().size();i++) {
                            if (sb.getContainers().get(i).getId().equals(container.get("id"))) {
                                container = new ItemLogDetail(sb.getContainers().get(i)).clean(objectMapper);
                                break;
                            }
                        }
                    }
                }
            }else{
                container=new ItemLogDetail(container).clean(objectMapper);
            }
            itemMap.put("container", container);

            // The sequence is read with a Double cast, so a non-Double value throws
            // ClassCastException.
            Double seq = (Double) container.get("sequence");
            if(Item.Type.Feature.name().equals(rootItem.get("type"))){
                // Suppose containers come with sequences 2.0, 5.0 and 3.0. tempSequence goes null,
                // then 2.0, then 5.0. So phoenixSequence ends at 5.0, and phoenixTC is the entry
                // with 5.0. A tie keeps the earlier entry. clean calls toSimpleList only in its
                // Item branch, where the Item cast below holds.
                if(rootItem.get("tempSequence")==null || (seq > (Double) rootItem.get("tempSequence"))){
                    rootItem.put("tempSequence", seq);
                    rootItem.put(ItemLog.Changes.phoenixSequence.name(), seq);
					rootItem.put("phoenixTC", itemMap);
                    ((Item)object).setPhoenixSequence(seq);
                }
            }


        }
    }




}
