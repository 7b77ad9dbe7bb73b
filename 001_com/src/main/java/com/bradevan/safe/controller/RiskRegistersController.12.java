package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller to manage RiskRegister related requests
 */
@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private RiskRepository riskRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private StatusRepository statusRepository;
	
	// True when, from the given log entry on, the value was logged an even, non-zero number of times in a row
	private Boolean getLastItemStatus(List<ItemLog> itemList, String id, String type, ItemLog item) {
		Integer count = 0;
		String oldId = "";
		String history = null;
		String  lastStatus = "";
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		
		for (ItemLog itemLog : itemList) {
			if(breakLoop) {
				break;
			}
			// The matching entry is counted itself (there is no continue here), unlike in
			// getLastHistory. Entries without this key do not end the run. Only a different value
			// for the key stops it.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
			}
			if (!startCheck) continue;

			String jsonChanges = itemLog.getChanges();
			if (jsonChanges == null) continue;

			try {
				Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
				Iterator it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					if (pair.getKey().equals(type)) {

						Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
						if(type.equals("responsible")) oldId = (String) map2.get("id");
						else oldId = (String) map2.get("title");
						
						if(oldId.equals(id)) {
							count++;
						}else {
							// The inner break only leaves this entry's map. breakLoop stops the
							// outer loop on its next pass.
							breakLoop = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			
		}
		if(count != 0 && count%2 == 0) {
			return true;
		}else {
			return false;
		}
	}
	
	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId = "";
		String oldTitle = "";
		// Builds text like ' changed from "Open" to "Done"'. Callers get the leading space too.
		String history = " changed ";
		String lastStatus = "";
		String type = (String) mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;

		for (ItemLog itemLog : itemList) {
			if(breakLoop) {
				break;
			}
			// Scanning starts after the given entry, so the "from" value comes from the first
			// later entry in list order that touches the same key. The result therefore depends on
			// how itemList is ordered.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}
			if (!startCheck) continue;

			String jsonChanges = itemLog.getChanges();
			if (jsonChanges == null) continue;

			try {
				Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
				Iterator it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					if (pair.getKey().equals(type)) {

						Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
						oldId = (String) map2.get("id");
						oldTitle = (String) map2.get("title");
						// Only status gets a "from" part. Without a matching later entry the text
						// is just " changed  to \"X\"", with two spaces.
						if(type.equals("status")) {
							history += ("from " + "\"" + getObjectTitle(type, map2) + "\"");
						}
						breakLoop = true;
						break;
					}
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

		}
		Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
		String newId = null;

		if(type.equals("responsible")) {
			newId = (String) map2.get("id");
		}else if(type.equals("probability")||type.equals("impact")) {
			newId = (String) map2.get("title");
		}
		
		// The type checks come first, so getLastItemStatus only runs for probability, impact and
		// responsible; newId stays null for every other type. An even, non-zero run of the same
		// value is shown as "None" or "Unassigned" instead of its title. For example, if this
		// entry and the next both set probability to "High", the count is 2 and the text ends with
		// to "None".
		if((type.equals("probability") || type.equals("impact")) && getLastItemStatus(itemList, newId, type, item)) {
			history += " to " + "\"None\"";
		}else if(type.equals("responsible") && getLastItemStatus(itemList, newId, type, item)) {
			history += " to " + "\"Unassigned\"";
		}else {
			history += " to " + "\"" + getObjectTitle(type, map2)+ "\"";
		}

		return history;
	}
	
	/**
	 * Returns null when the status or user id is not found, or when the type is none of the four
	 * handled here.
	 */
	private String getObjectTitle(String type, Map<Object, Object> map) {
		if(type.equals("status")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if(status != null) {
				return status.getTitle();
			}
		}
		if(type.equals("responsible")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if(responsible != null) {
				return responsible.getFullName();
			}
		}
		
		if(type.equals("probability") || type.equals("impact")) {
			String title = (String) map.get("title");
			return title;
		}
		return null;

	}
	
	private String getItemLink(Item item) {
		String externalLink = "";
		// Returns null without session boards and "" when the item has no Jira key. Only the first
		// session board is used.
		if(!PropertyValidator.isValid(item.getSessionBoards())) return null;
		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		Session session = sessionBoard.getSession();
		String referenceBaseUrl = null;
		if(session.getAlmEnabled()) {
			if(PropertyValidator.isValid(session.getAlmConfigurations())) {
				// The auth redirect URL takes precedence over the account URL. Either gets
				// "/browse" appended, giving "<base>/browse/<key>" below.
				if(PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL() + "/browse";
				}else {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
				}
			}else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())){
				referenceBaseUrl = item.getTfsURL();
			}
		}else {
			if(session.getJiraBaseURL() != null) {
				referenceBaseUrl = session.getJiraBaseURL();
			}else {
				referenceBaseUrl = "";
			}
		}
		
		if(item.getJiraKey() != null && item.getJiraId() !=null) {
			// An empty base URL yields a link that does nothing rather than a relative path.
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : (referenceBaseUrl + "/" + item.getJiraKey());
		}else if(item.getJiraKey() != null && item.getExternalReferenceURL() != null){
			externalLink = item.getExternalReferenceURL();
		}else if(item.getJiraKey() != null && referenceBaseUrl != null){
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : (referenceBaseUrl + "/" + item.getJiraKey());
		}
		
		return externalLink;
	}
	private Risk filterExternalItems(Risk savedRisk,Risk risk) {
		// Collect the active board items of the register's sessions and solution boards
		Map<String, Object> externalItemIds = new HashMap<>();

		List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(savedRisk.getRiskRegister().getId());
		List<SolutionBoard> solBoards = customRepositoryImpl
				.findSolutionBoardsByRiskRegisterId(savedRisk.getRiskRegister().getId());

		setActiveBoardItems(savedRisk, sessions, externalItemIds, new HashMap<>(), solBoards);

		// Set the story points of the linked items
		setFeatureStoryPoints(savedRisk.getLinkedItems());

		Map<String, Object> filteredKeys = savedRisk.getLinkedItemsById();
		if (PropertyValidator.isValid(filteredKeys))
			externalItemIds.putAll(filteredKeys);
		if (PropertyValidator.isValid(risk.getLinkedItemsById()))
			externalItemIds.putAll(risk.getLinkedItemsById());
		

		// adjustLinkedItemIds runs after the save. Anything it changes exists only on the returned
		// instance, not in what this save wrote.
		savedRisk = riskRepository.save(savedRisk);
		savedRisk.adjustLinkedItemIds();
		
		return savedRisk;
	}
	
public HashMap<String, ?super Object> toSimpleObject(Item item) {
		HashMap<String, ? super Object> rowData = new HashMap<>();
		if (PropertyValidator.isValid(item.getJiraId())) {
			rowData.put("jiraId", item.getJiraId());
			rowData.put("jiraKey", item.getJiraKey());
			rowData.put("key", item.getJiraKey());
		}
		if (PropertyValidator.isValid(item.getTfsId())) {
			rowData.put("tfsId", item.getTfsId());
			// When both Jira and TFS ids are valid, the TFS id overwrites the Jira key as "key".
			rowData.put("key", item.getTfsId());
			rowData.put("tfsURL", item.getTfsURL());
		}
		// Items with neither external id are local: they get localId, and key falls back from Jira
		// key to Kendis key to "".
		if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
			if (PropertyValidator.isValid(item.getJiraKey())) {
				rowData.put("key", item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getKendisKey())) {
				rowData.put("key", item.getKendisKey());
			} else {
				rowData.put("key", "");
			}
			rowData.put("localId", item.getId());
		}else {
			// When a valid external URL exists, the computed link replaces it; otherwise the
			// item's own value is copied as it is.
			if(PropertyValidator.isValid(item.getExternalReferenceURL())) {
				rowData.put("externalReferenceURL", getItemLink(item));
			}else {
				rowData.put("externalReferenceURL", item.getExternalReferenceURL());
			}
			
		}
		// Session fields come only from the first session board.
		if(PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0)) && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
			rowData.put("sessionBoard_id",item.getSessionBoards().get(0).getId());
			rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
			rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
		}
		if(PropertyValidator.isValid(item.getSolutionBoard())) {
			rowData.put("solution_id", item.getSolutionBoard().getId());
			rowData.put("solution_title", item.getSolutionBoard().getTitle());
			
		}
		return rowData;
	}
	
private Set<DBRef> findTeamContainerRefsFromRawItems(List<DBObject> rawItems) {
    // The set removes refs that several items share. Null or empty input gives an empty set.
    Set<DBRef> teamContainerRefs = new HashSet<>();
    if (PropertyValidator.isValid(rawItems)) {
        rawItems.forEach(rawItem -> {
            if (PropertyValidator.isValid(rawItem.get("teamContainers"))) {
                @SuppressWarnings("unchecked")
                List<DBRef> containerRefs = (List<DBRef>) rawItem.get("teamContainers");
                teamContainerRefs.addAll(containerRefs);
            }
        });
    }
    return teamContainerRefs;
}

private List<TeamContainer> findTeamContainersByIdIn(List<String> tcIds) {
    List<TeamContainer> teamContainers = new ArrayList<>();
    // Empty or null ids return an empty list without querying.
    if (!PropertyValidator.isValid(tcIds)) return teamContainers;
    // ObjectId's constructor throws on a string that is not a valid hex id. This happens before
    // the try below, so it reaches the caller.
    List<ObjectId> teamContainerObjIds = tcIds.stream().map(ObjectId::new).collect(Collectors.toList());

    BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", teamContainerObjIds)));
    BasicDBObject containersLookup = DBUtils.createLookup("container", "container.$id", "_id", "container");
    BasicDBObject teamsLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");
    // Keeps team containers whose container ref resolves to nothing. The isEmptyObject checks
    // below then leave that field unset.
    BasicDBObject containersUnWind = new BasicDBObject("$unwind", new BasicDBObject("path", "$container").append("preserveNullAndEmptyArrays", true));
    BasicDBObject teamsUnWind = new BasicDBObject("$unwind", new BasicDBObject("path", "$team").append("preserveNullAndEmptyArrays", true));
    // Only these team fields are loaded into each Team.
    BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject()
            .append("_id", 1)
            .append("container", 1)
            .append("team._id", 1)
            .append("team.title", 1)
            .append("team.label", 1)
            .append("team.color", 1)
            .append("team.boardId", 1)
            .append("team.projectId", 1)
            .append("team.issueTypeId", 1));

    List<DBObject> pipeline = Arrays.asList(matchStage, containersLookup, containersUnWind, teamsLookup, teamsUnWind, projectionStage);
    DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class));
    // Lets large lookup stages spill to disk instead of failing on the server's memory limit.
    AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
    try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
        while (dbCursor.hasNext()) {
            DBObject object = dbCursor.next();
            TeamContainer teamContainer = new TeamContainer();
            teamContainer.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
            if (!DBUtils.isEmptyObject(object.get("container"))) {
                teamContainer.setContainer(new Container((BasicDBObject) object.get("container")));
            }
            if (!DBUtils.isEmptyObject(object.get("team"))) {
                teamContainer.setTeam(new Team((BasicDBObject) object.get("team")));
            }
            teamContainers.add(teamContainer);
        }
    } catch (Exception ex) {
        LOGGER.error(StringUtils.getTraceString(ex));
    }
    return teamContainers;
}

private List<SessionBoard> findBoardsByBoardIdsIn(List<ObjectId> boardIds) {
	BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", boardIds)));
	BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
	BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
	BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
			.append("_id", 1)
			.append("status", 1)
			.append("session._id", 1)
			.append("session.title", 1)
			.append("session.parentItem", 1)
			.append("session.childItem", 1)
			.append("session.jiraFlaggedFieldEnabled", 1)
			.append("session.kendisFlaggedFieldEnabled", 1)
			.append("session.additionalFieldsValuesFeature", 1)
			.append("session.additionalFieldsValuesUserStory", 1));

	List<DBObject> pipeline = Arrays.asList(matchStage, sessionLookup, sessionUnWind, projectStage);
	DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
	AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
	List<SessionBoard> sessionBoards = new ArrayList<>();
	try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
		while (dbCursor.hasNext()) {
			DBObject object = dbCursor.next();
			SessionBoard sessionBoard = new SessionBoard((BasicDBObject) object);
			sessionBoards.add(sessionBoard);
		}
	} catch (Exception ex) {
		LOGGER.error(StringUtils.getTraceString(ex));
	}
	return sessionBoards;
}
private List<SessionBoard> findBoardsBySessionIn(List<ObjectId> sessionIds) {
	// Matches on the id inside the session DBRef, not on the board's own _id as
	// findBoardsByBoardIdsIn does. The projection is the same in both.
	BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("session.$id", new BasicDBObject("$in", sessionIds)));
	BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
	BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
	BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
			.append("_id", 1)
			.append("status", 1)
			.append("session._id", 1)
			.append("session.title", 1)
			.append("session.parentItem", 1)
			.append("session.childItem", 1)
			.append("session.jiraFlaggedFieldEnabled", 1)
			.append("session.kendisFlaggedFieldEnabled", 1)
			.append("session.additionalFieldsValuesFeature", 1)
			.append("session.additionalFieldsValuesUserStory", 1));

	List<DBObject> pipeline = Arrays.asList(matchStage, sessionLookup, sessionUnWind, projectStage);
	DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
	AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
	List<SessionBoard> sessionBoards = new ArrayList<>();
	try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
		while (dbCursor.hasNext()) {
			DBObject object = dbCursor.next();
			SessionBoard sessionBoard = new SessionBoard((BasicDBObject) object);
			sessionBoards.add(sessionBoard);
		}
	} catch (Exception ex) {
		LOGGER.error(StringUtils.getTraceString(ex));
	}
	return sessionBoards;
}
}
