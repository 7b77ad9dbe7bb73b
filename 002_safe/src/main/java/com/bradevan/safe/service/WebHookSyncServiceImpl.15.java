package com.bradevan.safe.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	
	private TFSProject getTfsProjectFromWebhook(JSONObject tfsFields, JSONObject tfsItemRevision, Map<String, TFSProject> tfsProjectsMap,
			Map<String, TFSProject> tfsProjectsMapByName) {
		/**This method is used to get the TFSProject for a webhook revision based on the URL - ProjectId(primary) or System Team Project(secondary)
		 * param : TFS fields, item revision, projects by id, projects by name
		 * returns : TFS Project data **/
		String url = tfsItemRevision.getString("url");
		String[] urlComponents = url.split("/");
		String teamProject = (String) tfsFields.get("System.TeamProject");
		TFSProject tfsProject = null;
		String projectId;
		// Splitting the URL on "/" puts the scheme at index 0 and an empty string at index 1. With
		// 9 or more parts the project id is taken from index 4, otherwise from index 3, so both
		// URL shapes must keep the id at that position.
		if (urlComponents.length >= 9) {
			projectId = urlComponents[4];
		} else {
			projectId = urlComponents[3];
		}
		try {
			// The project id is tried first and the System.TeamProject name is only a fallback.
			// The result is null when neither map has the project.
			if (tfsProjectsMap.containsKey(projectId)) {
				tfsProject = tfsProjectsMap.get(projectId);
			} else {
				tfsProject = tfsProjectsMapByName.get(teamProject);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return tfsProject;
	}
	
	private Set<String> getTfsIdsFromUrlAndItemLinkTypes(JSONArray relations, Item item) {
		Set<String> newAddedTfsIds = new HashSet<>();
		for (int i = 0; i < relations.length(); i++) {
			try {
				JSONObject newAddedObject = relations.getJSONObject(i);
				String rel = newAddedObject.getString("rel");
				String newAddedTFSId = getTfsIdFromUrl(newAddedObject);
				// Relations whose rel is not one of the item's link types are skipped. A failure
				// on one relation is logged and the loop goes on, so a null id can still be added
				// when the URL could not be read.
				if(item.getTfsLinkTypes().contains(rel)) {
					newAddedTfsIds.add(newAddedTFSId);
				}
			} catch (Exception e) {
				LOGGER.error(" ::  Exception while getting new tfs id: isTfsItemChanged ::  " + e);
			}
		}
		return newAddedTfsIds;
	}

	private String getTfsIdFromUrl(JSONObject jsonObject) {
		String newAddedTFSId = null;
		try {
			String url = jsonObject.getString("url");
			// This takes the text after the last "/". A URL without "/" is returned whole, and a
			// missing "url" yields null.
			newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			LOGGER.error(" ::  Exception while getting new tfs id: getTfsIdFromUrl ::  " + e);
		}
		return newAddedTFSId;
	}

	/**
	 * When dependencyAdded is false, this returns true only if an existing dependency matches the
	 * source, target and link type. When it is true, it returns true if the item has no
	 * dependencies, or if the last entry is non-null, does not match, and no earlier entry
	 * matched.
	 */
	private boolean checkErrorExistForItemDependency(JSONObject jsonObject, Item item, String tenant, boolean dependencyAdded) {
		
		String rel = jsonObject.getString("rel");
		String newAddedTFSId = getTfsIdFromUrl(jsonObject);
		boolean dependecyFound = false ;
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			ItemJiraDependency tfsDependency = new ItemJiraDependency();
			tfsDependency.setSourceItemId(item.getId());
			tfsDependency.setTfsLinkType(rel);
			// The target is looked up only on the item's first session board, so the item must
			// have at least one board. A target that is not found leaves the target id unset, and
			// then no existing dependency can match.
			Item targetItem = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(item.getSessionBoards().get(0).getId(), newAddedTFSId, tenant, false);
			if (PropertyValidator.isValid(targetItem)) {
				tfsDependency.setTargetItemId(targetItem.getId());
			}
			
			for (int i =0 ; i< item.getJiraDependencies().size();i++) {

				ItemJiraDependency existingDependency = item.getJiraDependencies().get(i);
				if (PropertyValidator.isValid(existingDependency)) {
					if (PropertyValidator.isValid(tfsDependency.getSourceItemId()) && PropertyValidator.isValid(tfsDependency.getTargetItemId()) && PropertyValidator.isValid(tfsDependency.getTfsLinkType())
							&& tfsDependency.getSourceItemId().equals(existingDependency.getSourceItemId())
							&& tfsDependency.getTargetItemId().equals(existingDependency.getTargetItemId())
							&& tfsDependency.getTfsLinkType().equals(existingDependency.getTfsLinkType())) {
						dependecyFound = true; 
						if(!dependencyAdded) {
							return true;
						}
					} else if(dependencyAdded&&(i==(item.getJiraDependencies().size()-1))&&!dependecyFound){
						return true;
					}
				}
			}
		} else if(dependencyAdded){
			return true;
		}
		return false;
	}
	
	private List<SessionBoard> nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(List<ObjectId> sessionIds, String tenant) {
		if(!PropertyValidator.isValid(sessionIds))
			return new LinkedList<>();
		List<SessionBoard> sessionBoards= new LinkedList<>();
		// A null parentBoard in the match also selects boards where the field is missing, so only
		// top-level, non-archived boards of the tenant are returned.
		DBObject matchStage = new BasicDBObject("$match", new BasicDBObject(new BasicDBObject().append("session.$id", new BasicDBObject("$in", sessionIds)).append("parentBoard", null).append("archive", false).append("tenant", tenant)));
		DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));		
		DBObject stateLookup = DBUtils.createLookup("state", "state.$id", "_id", "state");
		DBObject stateUnwind = DBUtils.createUnWindWithPath("$state",true);
		// Only the id and the state title are projected, so the returned boards carry nothing
		// else.
		DBObject projectionStage = new BasicDBObject("$project", new BasicDBObject().append("id", 1).append("state.title", 1));
		List<DBObject> pipeline = Arrays.asList(matchStage, stateLookup, stateUnwind,sortStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		// allowDiskUse lets the sort run past MongoDB's in-memory limit for large session sets.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try(Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject dbObject = dbCursor.next();
				SessionBoard sessionBoard = new SessionBoard();
				sessionBoard.setId(DBUtils.getIdFromDBObject((BasicDBObject) dbObject));
				if(PropertyValidator.isValid(dbObject.get("state"))) {
					BasicDBObject stateObj = (BasicDBObject) dbObject.get("state");
					State state = new State();
					state.setTitle(stateObj.getString("title"));
					sessionBoard.setState(state);
				}
				sessionBoards.add(sessionBoard);
			}
		} catch (Exception ex) {
			// On failure the boards read so far are returned and the error is only logged.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionBoards;
	}
	
	private void compareItemWithTfsWebhookRevision(Item item, JSONObject tfsFields,
			Map<String, String> tfsProjectFields, Map<String, String> itemFieldNames) {

		if (PropertyValidator.isValid(tfsProjectFields) && PropertyValidator.isValid(itemFieldNames)) {

			// Story Points check
			if (PropertyValidator.isValid(tfsProjectFields.get("storyPoints"))
					&& !tfsFields.isNull(tfsProjectFields.get("storyPoints"))) {
				// A non-numeric value throws NumberFormatException, which is not caught here.
				double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProjectFields.get("storyPoints"))));
				if (PropertyValidator.isValid(Double.valueOf(storyPoint))) {
					// Rounding to 2 places happens before the compare, so a small float noise in
					// the webhook does not flag the field.
					storyPoint = StringUtils.round(storyPoint, 2);
					if (PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints().doubleValue() != storyPoint) {
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
					}
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("storyPoints"))) {
				// The field is mapped, but the webhook holds null or no value for it. isNull is
				// true for a missing key too, so the field is recorded as failed.
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
			}

			// DueDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("dueDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("dueDate"))) {
				// A non-string value here throws ClassCastException.
				String dueDateStr = (String) tfsFields.get(tfsProjectFields.get("dueDate"));
				if (PropertyValidator.isValid(dueDateStr) && PropertyValidator.isValid(item.getDueDate())
						&& dueDateStr.equals(item.getDueDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("dueDate"))) {
				// The same missing-value rule as for story points applies to every date field.
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
			}

			// StartDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("startDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("startDate"))) {
				String startDateStr = (String) tfsFields.get(tfsProjectFields.get("startDate"));
				if (PropertyValidator.isValid(startDateStr) && PropertyValidator.isValid(item.getStartDate())
						&& startDateStr.equals(item.getStartDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("startDate"))) {
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
			}

			// EndDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("endDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("endDate"))) {
				String endDateStr = (String) tfsFields.get(tfsProjectFields.get("endDate"));
				if (PropertyValidator.isValid(endDateStr) && PropertyValidator.isValid(item.getEndDate())
						&& endDateStr.equals(item.getEndDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("endDate"))) {
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
			}

		}
	}
	
	// Serializes a Date as epoch milliseconds for Gson
	private static JsonElement _lambda$updateTFSWebhookItem$13(Date date, Type type,
			JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(date.getTime());
	}

	// Serializes a Date as epoch milliseconds for Gson
	private static JsonElement _lambda$updateItemLinksStatusBasedOnItemStatusTFS$10(Date date, Type type,
			JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(date.getTime());
	}
}
