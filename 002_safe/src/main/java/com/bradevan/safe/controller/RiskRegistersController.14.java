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

@RequestMapping("/riskregister")
@Controller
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

	// Counts consecutive log entries, starting at the given one, whose value for the type equals the given id;
	// true when that count is even and non-zero.
	private Boolean getLastItemStatus(List<ItemLog> itemList, String id, String type, ItemLog item) {
		Integer count = 0;
		String oldId = "";
		String history = null;
		String lastStatus = "";
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for (ItemLog itemLog : itemList) {
			if (breakLoop)
				break;

			// Counting starts at the given entry itself, so that entry is included in the run.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
			}

			if (!startCheck)
				continue;

			String jsonChanges = itemLog.getChanges();
			// Entries with no changes are skipped without ending the run.
			if (jsonChanges == null) {
				continue;
			}

			try {
				Map<String, String> map = mapper.readValue(jsonChanges.toString(), Map.class);
				Iterator iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();
					if (pair.getKey().equals(type)) {
						Map<Object, Object> changeDetails = (Map<Object, Object>) pair.getValue();
						// Responsible values are compared by id; every other field by title.
						if (type.equals("responsible")) {
							oldId = (String) changeDetails.get("id");
						} else {
							oldId = (String) changeDetails.get("title");
						}
						if (oldId.equals(id)) {
							count++;
						} else {
							// The first differing value ends the whole scan, not just this entry's
							// map.
							breakLoop = true;
							break;
						}

					}
				}
			} catch (IOException e) {
				// A changes string that fails to parse is logged and skipped, and counting goes
				// on.
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		// Example: two matching entries before a different value give count 2 and true; three give
		// false; none give false.
		if (count != 0 && count % 2 == 0)
			return true;
		else
			return false;

	}

	/**
	 * Builds the change text for one log entry and field, e.g. ` changed from "Open" to "Done"`
	 * for status. Only status gets a "from" part; other fields read like ` changed  to "High"`,
	 * with the double space kept.
	 */
	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {

		String oldId = "";
		String oldTitle = "";
		String history = " changed ";
		String lastStatus = "";
		String type = (String) mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;

		for (ItemLog itemLog : itemList) {

			if (breakLoop)
				break;

			// The given entry itself is skipped, so the "from" value comes from the next later
			// entry that changed the same field.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}

			if (!startCheck)
				continue;

			String jsonChanges = itemLog.getChanges();
			if (jsonChanges == null) {
				continue;
			}

			try {
				Map<String, String> map = mapper.readValue(jsonChanges.toString(), Map.class);
				Iterator iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();

					if (pair.getKey().equals(type)) {
						Map<Object, Object> changeDetails = (Map<Object, Object>) pair.getValue();

						oldId = (String) changeDetails.get("id");
						oldTitle = (String) changeDetails.get("title");
						if (type.equals("status")) {
							history += "from " + "\"" + getObjectTitle(type, changeDetails) + "\"";
						}
						// Only the first later entry with this field is used; the outer loop stops
						// after it.
						breakLoop = true;
						break;

					}
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		Map<Object, Object> changeDetails = (Map<Object, Object>) mapPair.getValue();
		String newId = null;
		// newId is set only for responsible (by id) and probability/impact (by title); for any
		// other field it stays null and is not used.
		if (type.equals("responsible"))
			newId = (String) changeDetails.get("id");
		else if (type.equals("probability") || type.equals("impact"))
			newId = (String) changeDetails.get("title");

		// When getLastItemStatus reports an even run of the same value, the new value is shown as
		// "None" for probability/impact and "Unassigned" for responsible instead of its title.
		if (type.equals("probability") || type.equals("impact")) {
			if (getLastItemStatus(itemList, newId, type, item)) {
				history += " to \"" + "None" + "\"";
			} else {
				history += " to \"" + getObjectTitle(type, changeDetails) + "\"";
			}
		} else if (type.equals("responsible") && getLastItemStatus(itemList, newId, type, item)) {
			history += " to \"" + "Unassigned" + "\"";
		} else {
			history += " to \"" + getObjectTitle(type, changeDetails) + "\"";
		}

		return history;
	}

	/**
	 * Status and responsible ids are looked up and return null when not found; probability and
	 * impact return their stored title; any other type returns null.
	 */
	private String getObjectTitle(String type, Map<Object, Object> map) {

		if (type.equals("status")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if (status != null)
				return status.getTitle();
		}

		if (type.equals("responsible")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if (responsible != null)
				return responsible.getFullName();
		}

		if (type.equals("probability") || type.equals("impact")) {
			String title = (String) map.get("title");
			return title;
		}

		return null;
	}

	/**
	 * Returns null when the item has no session boards; otherwise only the first board's session
	 * decides the base URL.
	 */
	private String getItemLink(Item item) {
		String externalLink = "";
		if (!PropertyValidator.isValid(item.getSessionBoards())) {
			return null;
		}

		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		Session session = sessionBoard.getSession();
		String referenceBaseUrl = null;

		// With ALM enabled, the first ALM configuration's Jira redirect URL is preferred over the
		// account URL, both with "/browse" appended. With no ALM configuration but TFS
		// configurations, the item's TFS URL is used as the base.
		if (session.getAlmEnabled()) {
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				if (PropertyValidator
						.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL()
							+ "/browse";
				} else {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
				}
			} else {
				if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					referenceBaseUrl = item.getTfsURL();
				}
			}
		} else if (session.getJiraBaseURL() != null)
			referenceBaseUrl = session.getJiraBaseURL();
		else
			referenceBaseUrl = "";

		// Precedence: Jira key with Jira id, then Jira key with an external reference URL, then
		// Jira key alone. An empty base gives the "javascript:void(0);" placeholder; no Jira key
		// leaves the link "".
		if (item.getJiraKey() != null && item.getJiraId() != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		} else if (item.getJiraKey() != null && item.getExternalReferenceURL() != null) {
			externalLink = item.getExternalReferenceURL();
		} else if (item.getJiraKey() != null && referenceBaseUrl != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		}
		return externalLink;
	}

	/**
	 * Refreshes board items and feature story points on the saved risk, using the sessions and
	 * solution boards of its risk register, then persists it.
	 */
	private Risk filterExternalItems(Risk savedRisk, Risk risk) {
		Map<String, Object> externalItemIds = new HashMap<>();

		List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(savedRisk.getRiskRegister().getId());
		List<SolutionBoard> solBoards =  customRepositoryImpl.findSolutionBoardsByRiskRegisterId(savedRisk.getRiskRegister().getId());
		setActiveBoardItems(savedRisk, sessions, externalItemIds, new HashMap<>(), solBoards);
		setFeatureStoryPoints(savedRisk.getLinkedItems());

		Map<String, Object> filteredKeys = savedRisk.getLinkedItemsById();
		if (PropertyValidator.isValid(filteredKeys)) {
			externalItemIds.putAll(filteredKeys);
		}

		if (PropertyValidator.isValid(risk.getLinkedItemsById())) {
			externalItemIds.putAll(risk.getLinkedItemsById());
		}

		savedRisk = riskRepository.save(savedRisk);
		// Runs after the save, so its changes are not part of what was just stored.
		savedRisk.adjustLinkedItemIds();
		return savedRisk;
	}

	public HashMap<String, ? super Object> toSimpleObject(Item item) {
		HashMap<String, ? super Object> rowData = new HashMap<>();
		if (PropertyValidator.isValid(item.getJiraId())) {
			rowData.put("jiraId", item.getJiraId());
			rowData.put("jiraKey", item.getJiraKey());
			rowData.put("key", item.getJiraKey());
		}
		// Set after the Jira fields, so when both ids exist "key" holds the TFS id.
		if (PropertyValidator.isValid(item.getTfsId())) {
			rowData.put("tfsId", item.getTfsId());
			rowData.put("key", item.getTfsId());
			rowData.put("tfsURL", item.getTfsURL());
		}
		// Items with neither external id get a "localId" and take "key" from the Jira key, then
		// the Kendis key, else "".
		if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
			if (PropertyValidator.isValid(item.getJiraKey())) {
				rowData.put("key", item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getKendisKey())) {
				rowData.put("key", item.getKendisKey());
			} else {
				rowData.put("key", "");
			}

			rowData.put("localId", item.getId());
		} else {
			if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
				rowData.put("externalReferenceURL", getItemLink(item));
			} else {
				rowData.put("externalReferenceURL", item.getExternalReferenceURL());
			}

		}

		// Session fields come only from the first session board and only when its session is set.
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			if (PropertyValidator.isValid(item.getSessionBoards().get(0))) {
				if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
					rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
					rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
					rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
				}
			}
		}
		if (PropertyValidator.isValid(item.getSolutionBoard())) {
			rowData.put("solution_id", item.getSolutionBoard().getId());
			rowData.put("solution_title", item.getSolutionBoard().getTitle());
		}
		return rowData;
	}

	/**
	 * A set so that a team container referenced by several items appears once; null or empty input
	 * gives an empty set.
	 */
	private Set<DBRef> findTeamContainerRefsFromRawItems(List<DBObject> rawItems) {
		Set<DBRef> teamContainerRefs = new HashSet<>();
		if (PropertyValidator.isValid(rawItems)) {
			rawItems.forEach(rawItem -> {
				if (PropertyValidator.isValid(rawItem.get("teamContainers"))) {
					List<DBRef> containerRefs = (List<DBRef>) rawItem.get("teamContainers");

					teamContainerRefs.addAll(containerRefs);
				}
			});

		}

		return teamContainerRefs;
	}

	private List<TeamContainer> findTeamContainersByIdIn(List<String> tcIds) {
		List<TeamContainer> teamContainers = new ArrayList<>();
		// Null or empty ids return an empty list without querying.
		if (!PropertyValidator.isValid(tcIds)) {
			return teamContainers;
		}

		// Each id must be a valid ObjectId hex string; ObjectId throws IllegalArgumentException
		// otherwise, outside the try below.
		List<ObjectId> teamContainerObjIds = tcIds.stream().map(ObjectId::new).collect(Collectors.toList());

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("_id", new BasicDBObject("$in", teamContainerObjIds)));

		BasicDBObject containersLookup = DBUtils.createLookup("container", "container.$id", "_id", "container");
		BasicDBObject teamsLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");

		// preserveNullAndEmptyArrays keeps team containers whose container or team reference does
		// not resolve.
		BasicDBObject containersUnWind = new BasicDBObject("$unwind",
				new BasicDBObject("path", "$container").append("preserveNullAndEmptyArrays", true));

		BasicDBObject teamsUnWind = new BasicDBObject("$unwind",
				new BasicDBObject("path", "$team").append("preserveNullAndEmptyArrays", true));

		// Team is reduced to a few display and board fields, so the Team built below is partial.
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("container", 1).append("team._id", 1).append("team.title", 1)
						.append("team.label", 1).append("team.color", 1).append("team.boardId", 1).append("team.projectId", 1)
						.append("team.issueTypeId", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, containersLookup, containersUnWind, teamsLookup, teamsUnWind,
				projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class));
		// allowDiskUse lets the lookup stages spill to disk instead of failing on the aggregation
		// memory limit.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				TeamContainer teamContainer = new TeamContainer();
				teamContainer.setId(DBUtils.getIdFromDBObject((BasicDBObject)object));
				// Container and team are set only when present; otherwise they stay null.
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

	/**
	 * Loads boards by their own ids with their session joined and trimmed to the projected fields.
	 */
	private List<SessionBoard> findBoardsByBoardIdsIn(List<ObjectId> boardIds) {
		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("_id", new BasicDBObject("$in", boardIds)));

		BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
		BasicDBObject projectStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("status", 1).append("session._id", 1).append("session.title", 1)
						.append("session.parentItem", 1).append("session.childItem", 1)
						.append("session.jiraFlaggedFieldEnabled", 1).append("session.kendisFlaggedFieldEnabled", 1)
						.append("session.additionalFieldsValuesFeature", 1).append("session.additionalFieldsValuesUserStory", 1));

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

	/**
	 * Matches on the board's session reference id rather than the board id; the projection is the
	 * same as findBoardsByBoardIdsIn.
	 */
	private List<SessionBoard> findBoardsBySessionIn(List<ObjectId> sessionIds){

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("session.$id", new BasicDBObject("$in", sessionIds)));

		BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
		BasicDBObject projectStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("status", 1).append("session._id", 1).append("session.title", 1)
						.append("session.parentItem", 1).append("session.childItem", 1)
						.append("session.jiraFlaggedFieldEnabled", 1).append("session.kendisFlaggedFieldEnabled", 1)
						.append("session.additionalFieldsValuesFeature", 1).append("session.additionalFieldsValuesUserStory", 1));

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
			// Failures are logged and the boards read so far are returned.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionBoards;
	}

}
