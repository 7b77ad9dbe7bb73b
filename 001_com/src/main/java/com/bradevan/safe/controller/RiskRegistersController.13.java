package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BoardVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RiskRegistersController.class);
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * This method is used to retrieve a list of all the Conversation Object used for a particular Risk.
	 * 
	 * @param riskId
	 * @return
	 */
	private List<Conversation> findAllConversationsByRiskId(String riskId) {
		// new ObjectId throws IllegalArgumentException for a riskId that is not a 24-digit hex
		// string; this happens before the try below, so the caller sees it.
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("risk.$id", new ObjectId(riskId)));

		BasicDBObject userLookup = DBUtils.createLookup("user", "user.$id", "_id", "user");
		BasicDBObject userUnWind = DBUtils.createUnWindWithPath("$user", true);

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject()
				.append("_id", 1)
				.append("text", 1)
				.append("isEdit", 1)
				.append("createdOn", 1)
				.append("createdBy", 1)
				.append("user._id", 1)
				.append("user.userName", 1)
				.append("user.fullName", 1)
				.append("user.firstName", 1)
				.append("user.email", 1)
				.append("user.picturePath", 1)
				.append("user.backgroundColor", 1)
				.append("user.imgPath", 1)
				);

		List<DBObject> pipeline = Arrays.asList(matchStage, userLookup, userUnWind, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Conversation.class));
		// allowDiskUse lets the lookup stages spill to disk instead of failing when they exceed
		// the server's in-memory limit for a stage.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Conversation> conversationList = new ArrayList<>();
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)){
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Conversation conversation = new Conversation();
				conversation.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));

				if (object.containsField("text")) {
					conversation.setText((String) object.get("text"));
				}
				if (object.containsField("isEdit")) {
					conversation.setEdit((Boolean)object.get("isEdit"));
				}

				if (object.containsField("user")) {
					conversation.setUser(new User((BasicDBObject) object.get("user")));
				}

				if (object.containsField("createdOn")) {
					conversation.setCreatedOn(((BasicDBObject)object).getDate("createdOn"));
				}
				if (object.containsField("createdBy")) {
					conversation.setCreatedBy(((BasicDBObject)object).getString("createdBy"));
				}
				conversationList.add(conversation);
			}
		}
		catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return conversationList;
	}

	/**
	 * This method creates a match query using the attributes id and sessionBoard.
	 * 
	 * @param itemObjectIds
	 * @param itemIds
	 * @param sessionBoardIds
	 * @param solutionBoardIds
	 * @return
	 */
	private BasicDBObject createMatchQueryUsingIdAndSessionBoardIds(List<org.bson.types.ObjectId> itemObjectIds,
			List<String> itemIds, List<org.bson.types.ObjectId> sessionBoardIds, List<org.bson.types.ObjectId> solutionBoardIds) {

		// An item matches when its _id or originItemId is listed, and it sits on a listed session
		// board or solution board. $in with an empty list matches nothing, so empty id lists give
		// no items.
		return new BasicDBObject("$match", new BasicDBObject("$and", Arrays.asList(

				new BasicDBObject("$or",
						Arrays.asList(new BasicDBObject("_id", new BasicDBObject("$in", itemObjectIds)),
								new BasicDBObject("originItemId", new BasicDBObject("$in", itemIds)))),

				new BasicDBObject("$or",
						Arrays.asList(
								new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds)),
								new BasicDBObject("solutionBoard.$id", new BasicDBObject("$in", solutionBoardIds))))))

				.append("archive", new BasicDBObject("$ne", true))

				.append("tenant", (UserContextUtil.getUserContext()).getLoggedInUser().getTenant()));
	}

	/**
	 * This method creates a match query using the attributes jiraKey, tfsId and sessionBoard.
	 * 
	 * @param keys
	 * @param sessionBoardIds
	 * @param exclusionIds
	 * @return
	 */
	private BasicDBObject createMatchQueryUsingJiraTfsKeyAndSessionBoardIds(List<String> keys, List<org.bson.types.ObjectId> sessionBoardIds,
			List<org.bson.types.ObjectId> exclusionIds) {
		// The same keys are tried against both jiraKey and tfsId. Unlike the query above, only
		// session boards count here, and an empty exclusionIds list excludes nothing.
		return new BasicDBObject("$match",
				new BasicDBObject("$and",
						Arrays.asList(new BasicDBObject("$or",
								Arrays.asList(new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
										new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))),
								new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds)),
								new BasicDBObject("_id", new BasicDBObject("$nin", exclusionIds))))

				.append("archive", new BasicDBObject("$ne", true))

				.append("tenant", (UserContextUtil.getUserContext()).getLoggedInUser().getTenant()));
	}

	/**
	 * This method findItemsByQuery using Aggregation Lookup, Unwind and Match stages.
	 * 
	 * @param matchStage
	 * @return
	 */
	
	private List<Item> findItemsByQuery(BasicDBObject matchStage) {
		BasicDBObject statusLookup = DBUtils.createLookup("status", "status.$id", "_id", "status");
		BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "sessionBoards.$id", "_id",
				"sessionBoards");

		BasicDBObject statusUnWind = DBUtils.createUnWind("$status");
		BasicDBObject sessionBoardUnWind = DBUtils.createUnWind("$sessionBoards");
		BasicDBObject solutionBoardUnWind = DBUtils.createUnWind("$solutionBoard");

		BasicDBObject solutionBoardLookup = DBUtils.createLookup("solutionBoard", "solutionBoard.$id", "_id",
				"solutionBoard");

		BasicDBObject sessionLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id", "sessionBoards.session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$sessionBoards.session");

		BasicDBObject almConfigurationsLookup = DBUtils.createLookup("almConfigurations", "sessionBoards.session.almConfigurations.$id", "_id", "sessionBoards.session.almConfigurations");
		BasicDBObject almConfigurationsUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations", true);

		BasicDBObject tfsAlmConfigurationsLookup = DBUtils.createLookup("tFSAlmConfigurations", "sessionBoards.session.tfsAlmConfigurations.$id", "_id", "sessionBoards.session.tfsAlmConfigurations");
		BasicDBObject tfsAlmConfigurationsUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.tfsAlmConfigurations", true);

		BasicDBObject almAccountLookup = DBUtils.createLookup("almAccount", "sessionBoards.session.almConfigurations.almAccount.$id", "_id", "sessionBoards.session.almConfigurations.almAccount");
		BasicDBObject almAccountUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations.almAccount", true);

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1)
				.append("title", 1).append("type", 1)
				.append("storyPoints", 1)
				.append("sequence", 1)
				.append("backlogSequence", 1)
				.append("subItemEstimate", 1)
				.append("jiraId", 1)
				.append("jiraURL", 1)
				.append("jiraIssueTypeId", 1)
				.append("kendisKey", 1)
				.append("jiraKey", 1)
				.append("tfsId", 1)
				.append("tfsURL", 1)
				.append("externalReferenceURL", 1)
				.append("tfsLinkTypes", 1)
				.append("tfsFieldByKey", 1)
				.append("tfsItemTypeIcon", 1)
				.append("notifyWatchers", 1)
				.append("status._id", 1).append("status.title", 1)
				.append("status.color", 1)
				.append("status.category", 1)
				.append("status.jiraProjKey", 1)
				.append("status.jiraIssueTypeId", 1)
				.append("status.jiraStatusId", 1)
				.append("status.jiraStatusCatId", 1)
				.append("status.jiraStatusOriginalCategory", 1)
				.append("status.tfsId", 1)
				.append("status.tfsProject", 1)
				.append("status.tfsProjectId", 1)
				.append("status.sessionId", 1)
				.append("status.solutionId", 1)
				.append("status.almId", 1)
				.append("status.rowStatus", 1)
				.append("sessionBoards", 1)
				.append("solutionBoard", 1)
				);

		// Each lookup must come before its unwind. The session lookup reads sessionBoards.session,
		// so it must follow the sessionBoards unwind, and almAccount must follow the
		// almConfigurations unwind. After the sessionBoards unwind, an item on several boards
		// yields one row per board.
		List<DBObject> pipeline = Arrays.asList(matchStage, statusLookup, statusUnWind, sessionBoardLookup,
				sessionBoardUnWind, sessionLookup, sessionUnWind, almConfigurationsLookup,
				almConfigurationsUnWind, almAccountLookup, almAccountUnWind, tfsAlmConfigurationsLookup, tfsAlmConfigurationsUnWind, projectionStage);
		// This second pass reads the solution-board side without a projection, so rows carry the
		// full item document. An item with both session and solution boards is added once from
		// each pipeline.
		List<DBObject> pipeline2 = Arrays.asList(matchStage, statusLookup, statusUnWind, solutionBoardLookup,
				solutionBoardUnWind);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Item> itemList = new ArrayList<>();
		try {
			// Both passes share one cursor variable; the second aggregate below replaces it.
			Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Item item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				// Only storyPoints is null-checked. The other casts pass null through, but a value
				// stored as a non-Double type throws ClassCastException and ends reading through
				// the catch below.
				if (object.get("storyPoints") != null)
					item.setStoryPoints((Double) object.get("storyPoints"));
				item.setSequence((Double) object.get("sequence"));
				item.setBacklogSequence((Double) object.get("backlogSequence"));
				item.setSubItemEstimate((Double) object.get("subItemEstimate"));
				item.setKendisKey((String) object.get("kendisKey"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setJiraIssueTypeId((String) object.get("jiraIssueTypeId"));
				item.setTfsItemTypeIcon((String) object.get("tfsItemTypeIcon"));
				item.setJiraURL((String) object.get("jiraURL"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setTfsLinkTypes((List) object.get("tfsLinkTypes"));
				item.setTfsFieldByKey((Map) object.get("tfsFieldByKey"));
				item.setNotifyWatchers((Boolean) object.get("notifyWatchers"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				item.setExternalReferenceURL((String) object.get("externalReferenceURL"));
				if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
					List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
					// After the unwind, sessionBoards holds one document, so each row produces a
					// single-element list.
					sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
					item.setSessionBoards(sessionBoards);
				}
				itemList.add(item);
			}

			dbCursor = collection.aggregate(pipeline2, aggregationOptions);

			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Item item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				if (object.get("storyPoints") != null)
					item.setStoryPoints((Double) object.get("storyPoints"));
				item.setSequence((Double) object.get("sequence"));
				item.setBacklogSequence((Double) object.get("backlogSequence"));
				item.setSubItemEstimate((Double) object.get("subItemEstimate"));
				item.setKendisKey((String) object.get("kendisKey"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setJiraIssueTypeId((String) object.get("jiraIssueTypeId"));
				item.setTfsItemTypeIcon((String) object.get("tfsItemTypeIcon"));
				item.setJiraURL((String) object.get("jiraURL"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setTfsLinkTypes((List) object.get("tfsLinkTypes"));
				item.setTfsFieldByKey((Map) object.get("tfsFieldByKey"));
				item.setNotifyWatchers((Boolean) object.get("notifyWatchers"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				item.setExternalReferenceURL((String) object.get("externalReferenceURL"));
				if (!DBUtils.isEmptyObject(object.get("solutionBoard"))) {
					// Only the id and title of the solution board are carried over.
					String id = DBUtils.getIdFromDBObject((BasicDBObject) object.get("solutionBoard"));
					BasicDBObject board = (BasicDBObject) object.get("solutionBoard");
					String title = board.getString("title");
					SolutionBoard sol = new SolutionBoard(id);
					sol.setTitle(title);					
					item.setSolutionBoard(sol);
				}
				itemList.add(item);
			}
		}  catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return itemList;
	}

	/**
	 * This method is used to retrieve a list of all the Session Object used for a particular WorkSpace.
	 * 
	 * @param workSpaceId
	 * @param closedStateIds
	 * @param allowLinkedSessions
	 * @param tenant
	 * @param almAccountId
	 * @return
	 */
	private List<BoardVO> findAllSessionsByWorkSpace(String workSpaceId, List<ObjectId> closedStateIds, boolean allowLinkedSessions, String tenant, String almAccountId) {
		// An invalid workspace id gives null, not an empty list; callers must handle both.
		if (!PropertyValidator.isValid(workSpaceId)) {
			return null;
		}

		List<BoardVO> boardList = new LinkedList<BoardVO>();

		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject()
				.append("workSpace.$id", new ObjectId(workSpaceId))
				.append("archive", false)
				.append("tenant", tenant));

		BasicDBObject almConfigsLookup = DBUtils.createLookup("almConfigurations", "almConfigurations.$id", "_id", "almConfigsDetails");

		BasicDBObject tfsAlmConfigsLookup = DBUtils.createLookup("tFSAlmConfigurations", "tfsAlmConfigurations.$id", "_id", "tfsAlmConfigsDetails");


		BasicDBObject almAccountMatchStage = null;
		if (PropertyValidator.isValid(almAccountId)) {
			// A malformed almAccountId throws here, outside the try, so the error reaches the
			// caller.
			ObjectId almAccountObjectId = new ObjectId(almAccountId);
			BasicDBObject almAccountMatch = new BasicDBObject("$match",
					new BasicDBObject("$or", Arrays.asList(
							new BasicDBObject("almConfigsDetails.almAccount.$id", almAccountObjectId),
							new BasicDBObject("tfsAlmConfigsDetails.almAccount.$id", almAccountObjectId))));
			almAccountMatchStage = almAccountMatch;
		}

		// activeSessionBoard is stored as a string, while the lookup compares against _id
		// ObjectIds. Without this conversion nothing would join. A non-convertible string makes
		// the aggregation fail, and the catch below then returns what was collected.
		BasicDBObject addFields = new BasicDBObject("$addFields", 
				new BasicDBObject("activeSessionBoardObjectId", 
						new BasicDBObject("$toObjectId", "$activeSessionBoard")));

		BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "activeSessionBoardObjectId", "_id", "sessionBoard");

		// This plain $unwind drops sessions whose active board is missing or not found, so those
		// sessions never appear in the list.
		BasicDBObject unwindStage = new BasicDBObject("$unwind", "$sessionBoard");

		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject("_id", 1)
				.append("title", 1)
				.append("riskRegister", 1)
				.append("sessionBoard", 1));

		List<DBObject> pipeline = new ArrayList<>();
		pipeline.add(matchStage);
		pipeline.add(almConfigsLookup);
		pipeline.add(tfsAlmConfigsLookup);

		// The account filter reads fields produced by the two lookups above, so it must be added
		// after them.
		if (almAccountMatchStage != null)
			pipeline.add(almAccountMatchStage);

		pipeline.add(addFields);
		pipeline.add(sessionBoardLookup);
		pipeline.add(unwindStage);
		pipeline.add(projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				BasicDBObject object = (BasicDBObject) dbCursor.next();
				BoardVO board = new BoardVO();
				board.setId(DBUtils.getIdFromDBObject(object));
				board.setName(object.getString("title"));
				// With linking disallowed, a session already tied to a risk register is listed but
				// disabled.
				if (!allowLinkedSessions && PropertyValidator.isValid(object.get("riskRegister"))) {
					board.setDisabled(true);
				}
				if (!allowLinkedSessions && PropertyValidator.isValid(object.get("sessionBoard"))) {
					BasicDBObject sessionBoardObj = (BasicDBObject) object.get("sessionBoard");
					// The board's state is a DBRef; its id is copied into an ObjectId to compare
					// with the closed-state ids.
					DBRef stateRef = (DBRef) sessionBoardObj.get("state");
					ObjectId stateId = new ObjectId(stateRef.getId().toString());
					// A session whose active board is in a closed state is also disabled.
					Optional<ObjectId> closedStateId = closedStateIds.stream().filter(stateId::equals).findAny();
					if (closedStateId.isPresent()) {
						board.setDisabled(true);
					}
				}
				boardList.add(board);
			}
		}
		catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return boardList;
	}

	/**
	 * This method is used to find all the Object Ids of a State with a Closed status.
	 * 
	 * @return
	 */
	private List<ObjectId> findClosedStateIds() {
		// A LinkedList is fine here; callers only stream over the result.
		List<ObjectId> closedStateIds = new LinkedList<ObjectId>();
		Query query = new Query();
		// The title must equal "Close" exactly. Other spellings, such as "Closed", are not treated
		// as closed.
		query.addCriteria(Criteria.where("title").is("Close"));
		// Only _id is loaded because the states are used just for their ids.
		query.fields().include("_id");
		List<State> closedStates = mongoTemplate.find(query, State.class);
		for (State state : closedStates) {
			closedStateIds.add(new ObjectId(state.getId()));
		}
		return closedStateIds;
	}
}
