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

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {
	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Reads every conversation on one risk with its author's public fields; an invalid riskId
	 * throws before the try block and is not caught.
	 */
	private List<Conversation> findAllConversationsByRiskId(String riskId) {
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("risk.$id", new ObjectId(riskId)));
		BasicDBObject userLookup = DBUtils.createLookup("user", "user.$id", "_id", "user");
		BasicDBObject userUnWind = DBUtils.createUnWindWithPath("$user", true);
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("text", 1).append("isEdit", 1).append("createdOn", 1)
						.append("createdBy", 1).append("user._id", 1).append("user.userName", 1)
						.append("user.fullName", 1).append("user.firstName", 1).append("user.email", 1)
						.append("user.picturePath", 1).append("user.backgroundColor", 1).append("user.imgPath", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, userLookup, userUnWind, projectionStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Conversation.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Conversation> conversationList = new ArrayList<Conversation>();
		// The cursor is closed by try-with-resources; an error while reading is logged and the
		// conversations read so far are returned.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Conversation conversation = new Conversation();
				// Only fields present in the projected document are copied, so absent ones keep
				// the Conversation defaults.
				conversation.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				if (object.containsField("text")) {
					conversation.setText((String) object.get("text"));
				}
				if (object.containsField("isEdit")) {
					conversation.setEdit((Boolean) object.get("isEdit"));
				}
				if (object.containsField("user")) {
					conversation.setUser(new User((BasicDBObject) object.get("user")));

				}
				if (object.containsField("createdOn")) {
					conversation.setCreatedOn(((BasicDBObject) object).getDate("createdOn"));
				}
				if (object.containsField("createdBy")) {
					conversation.setCreatedBy(((BasicDBObject) object).getString("createdBy"));
				}

				conversationList.add(conversation);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return conversationList;
	}

	/**
	 * Matches items by their own id or by originItemId, and on any listed session board or
	 * solution board; an empty id list disables that branch, so empty lists on both sides of an
	 * $or match nothing.
	 */
	private BasicDBObject createMatchQueryUsingIdAndSessionBoardIds(List<Object> itemObjectIds, List<String> itemIds,
			List<ObjectId> sessionBoardIds, List<ObjectId> solutionBoardIds) {
		return new BasicDBObject("$match",
				new BasicDBObject("$and",
						Arrays.asList(
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("_id", new BasicDBObject("$in", itemObjectIds)),
												new BasicDBObject("originItemId",
														new BasicDBObject("$in", itemIds)))),
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("sessionBoards.$id",
														new BasicDBObject("$in", sessionBoardIds)),
												new BasicDBObject("solutionBoard.$id",
														new BasicDBObject("$in", solutionBoardIds))))))
								.append("archive", new BasicDBObject("$ne", true))
								.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

	}

	/**
	 * One key list is tested against jiraId, jiraKey and tfsId, so a key may match any of the
	 * three fields.
	 */
	private BasicDBObject createMatchQueryUsingJiraTfsKeyAndSessionBoardIds(List<String> keys,
			List<ObjectId> sessionBoardIds, List<Object> exclusionIds) {
		return new BasicDBObject("$match",
				new BasicDBObject("$and",
						Arrays.asList(
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("jiraId", new BasicDBObject("$in", keys)),
												new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
												new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))),
								new BasicDBObject("sessionBoards.$id",
										new BasicDBObject("$in", sessionBoardIds)),
								new BasicDBObject("_id", new BasicDBObject("$nin", exclusionIds))))
								.append("archive", new BasicDBObject("$ne", true))
								.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

	}

	/**
	 * Runs the given match stage through two pipelines: one resolves status, session board,
	 * session and its ALM configurations, the other resolves status and solution board.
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
		BasicDBObject sessionLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id",
				"sessionBoards.session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$sessionBoards.session");
		BasicDBObject almConfigurationsLookup = DBUtils.createLookup("almConfigurations",
				"sessionBoards.session.almConfigurations.$id", "_id", "sessionBoards.session.almConfigurations");
		BasicDBObject almConfigurationsUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations",
				true);

		BasicDBObject tfsAlmConfigurationsLookup = DBUtils.createLookup("tFSAlmConfigurations",
				"sessionBoards.session.tfsAlmConfigurations.$id", "_id", "sessionBoards.session.tfsAlmConfigurations");
		BasicDBObject tfsAlmConfigurationsUnWind = DBUtils
				.createUnWindWithPath("$sessionBoards.session.tfsAlmConfigurations", true);

		BasicDBObject almAccountLookup = DBUtils.createLookup("almAccount",
				"sessionBoards.session.almConfigurations.almAccount.$id", "_id",
				"sessionBoards.session.almConfigurations.almAccount");
		BasicDBObject almAccountUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations.almAccount",
				true);

		final BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("title", 1).append("type", 1).append("storyPoints", 1)
						.append("sequence", 1).append("backlogSequence", 1).append("subItemEstimate", 1)
						.append("jiraId", 1).append("jiraURL", 1).append("jiraIssueTypeId", 1).append("kendisKey", 1)
						.append("jiraKey", 1).append("tfsId", 1).append("tfsURL", 1).append("externalReferenceURL", 1)
						.append("tfsLinkTypes", 1).append("tfsFieldByKey", 1).append("tfsItemTypeIcon", 1)
						.append("notifyWatchers", 1).append("status._id", 1).append("status.title", 1)
						.append("status.color", 1).append("status.category", 1).append("status.jiraProjKey", 1)
						.append("status.jiraIssueTypeId", 1).append("status.jiraStatusId", 1)
						.append("status.jiraStatusCatId", 1).append("status.jiraStatusOriginalCategory", 1)
						.append("status.tfsId", 1).append("status.tfsProject", 1).append("status.tfsProjectId", 1)
						.append("status.sessionId", 1).append("status.solutionId", 1).append("status.almId", 1)
						.append("status.rowStatus", 1)
						.append("sessionBoards", 1).append("solutionBoard", 1));

		// Both pipelines share one match stage and append to the same list, so an item tied to a
		// session board and to a solution board is returned twice, once with each kind of board.
		List<DBObject> pipeline = Arrays.asList(matchStage, statusLookup, statusUnWind, sessionBoardLookup,
				sessionBoardUnWind, sessionLookup, sessionUnWind, almConfigurationsLookup, almConfigurationsUnWind,
				almAccountLookup, almAccountUnWind, tfsAlmConfigurationsLookup, tfsAlmConfigurationsUnWind,
				projectionStage);

		List<DBObject> pipeline2 = Arrays.asList(matchStage, statusLookup, statusUnWind, solutionBoardLookup,
				solutionBoardUnWind);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Item> itemList = new ArrayList<Item>();
		Item item;
		// Any exception in either loop stops reading; items already built are still returned, and
		// the error only goes to the log.
		try {
			Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				// storyPoints is set only when present, so an absent value leaves the item's
				// default.
				if ((object.get("storyPoints") != null))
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

				// After the unwind, sessionBoards holds a single board, so an item on several
				// boards arrives once per board, each copy with a one-element list.
				if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
					List<SessionBoard> sessionBoards = new ArrayList<>();
					sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
					item.setSessionBoards(sessionBoards);
				}
				itemList.add(item);
			}

			// The second cursor supplies items by solution board; these items carry only the board
			// id and title, and no session boards.
			dbCursor = collection.aggregate(pipeline2, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				if ((object.get("storyPoints") != null))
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
					String id = DBUtils.getIdFromDBObject((BasicDBObject) object.get("solutionBoard"));
					BasicDBObject board = (BasicDBObject) object.get("solutionBoard");
					String title = board.getString("title");
					SolutionBoard sol = new SolutionBoard(id);
					sol.setTitle(title);
					item.setSolutionBoard(sol);
				}
				itemList.add(item);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return itemList;
	}
	
	
	private List<BoardVO> findAllSessionsByWorkSpace(final String workSpaceId, List<ObjectId> closedStateIds,
			boolean allowLinkedSessions,String tenant, String almAccountId) {

		// An invalid workspace id yields null, while a failed query yields an empty or partial
		// list; callers must handle both.
		if ( !PropertyValidator.isValid(workSpaceId) ) {
			return null;
		}
		final List<BoardVO> boardList = new LinkedList<BoardVO>();

		// archive must be exactly false here, so sessions without an archive field are left out,
		// unlike the item queries, which use $ne true.
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject().append("workSpace.$id", new ObjectId(workSpaceId)).append("archive", false).append("tenant",tenant));

		final BasicDBObject almConfigsLookup = DBUtils.createLookup("almConfigurations", "almConfigurations.$id",
				"_id", "almConfigsDetails");

		final BasicDBObject tfsAlmConfigsLookup = DBUtils.createLookup("tFSAlmConfigurations", "tfsAlmConfigurations.$id",
				"_id", "tfsAlmConfigsDetails");

		// Match stage to filter sessions based on almAccount ID
		BasicDBObject almAccountMatchStage = null;
		if (PropertyValidator.isValid(almAccountId)) {
			ObjectId almAccountObjectId = new ObjectId(almAccountId);
			BasicDBObject almAccountMatch = new BasicDBObject("$match",
					new BasicDBObject("$or", Arrays.asList(
							new BasicDBObject("almConfigsDetails.almAccount.$id", almAccountObjectId),
							new BasicDBObject("tfsAlmConfigsDetails.almAccount.$id", almAccountObjectId))));
			almAccountMatchStage = almAccountMatch;
		}

		final BasicDBObject addFields = new BasicDBObject("$addFields",
				new BasicDBObject("activeSessionBoardObjectId", new BasicDBObject("$toObjectId", "$activeSessionBoard")));

		final BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "activeSessionBoardObjectId", "_id",
				"sessionBoard");

		final BasicDBObject unwindStage = new BasicDBObject("$unwind", "$sessionBoard");

		final BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject("_id", 1).append("title", 1).append("riskRegister", 1).append("sessionBoard", 1));

		List<DBObject> pipeline = new ArrayList<DBObject>();
		pipeline.add(matchStage);
		pipeline.add(almConfigsLookup);
		pipeline.add(tfsAlmConfigsLookup);
		// The account filter must follow both lookups, because it matches on their output fields;
		// an invalid account id adds no filter.
		if (almAccountMatchStage != null) {
		    pipeline.add(almAccountMatchStage);
		}
		// activeSessionBoard is converted with $toObjectId so the lookup can compare it with
		// sessionBoard _id values.
		pipeline.add(addFields);
		pipeline.add(sessionBoardLookup);
		// With this plain $unwind, sessions whose active board id finds no sessionBoard drop out
		// of the result.
		pipeline.add(unwindStage);
		pipeline.add(projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);)  {
			while (dbCursor.hasNext()) {
				BasicDBObject object = (BasicDBObject) dbCursor.next();
				BoardVO board = new BoardVO();
				board.setId(DBUtils.getIdFromDBObject(object));
				board.setName(object.getString("title"));
				// Unless linked sessions are allowed, a session already tied to a risk register is
				// shown disabled.
				if (!allowLinkedSessions &&PropertyValidator.isValid(object.get("riskRegister"))) {
					board.setDisabled(true);
				}
				// Sessions whose active session board is in a closed state are disabled as well.
				if (!allowLinkedSessions &&PropertyValidator.isValid( object.get("sessionBoard") ) ) {
					BasicDBObject sessionBoardObj = (BasicDBObject) object.get("sessionBoard");
					// A board with no state reference fails here; the exception ends the loop and
					// later sessions are not listed.
					DBRef stateRef = (DBRef) sessionBoardObj.get("state");
					ObjectId stateId = new ObjectId(stateRef.getId().toString());
					// Closed states are compared by ObjectId equality, so the list must hold
					// ObjectIds, not strings.
					java.util.Optional<ObjectId> closedStateId = closedStateIds.stream().filter(stateId::equals).findAny();
					if (closedStateId.isPresent()) {
						board.setDisabled(true);
					}
				}
				boardList.add(board);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return boardList;
	}
	
	/**
	 * Closed states are those titled exactly "Close", found with no tenant filter; only their ids
	 * are loaded.
	 */
	private List<ObjectId> findClosedStateIds() {
		List<ObjectId> closedStateIds = new LinkedList<ObjectId>();

		Query query = new Query();
		query.addCriteria(Criteria.where("title").is("Close"));
		query.fields().include("_id");
		List<State> closedStates = this.mongoTemplate.find(query, State.class);
		for (State state : closedStates) {
			closedStateIds.add(new ObjectId(state.getId()));
		}

		return closedStateIds;
	}
}
