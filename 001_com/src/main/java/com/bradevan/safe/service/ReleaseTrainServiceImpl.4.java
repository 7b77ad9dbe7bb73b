package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
	
	@Autowired
	private BoardRepository boardRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private MongoService mongoService;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
		
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	public void addBoardsInMap(String tenant, Collection<String> almItemIds, ResyncParamsVO param) {
		// Any exception while reading or parsing the version ends the method without syncing; a
		// null version skips the check entirely.
		try {
			String version = mongoService.getMongoDBVersion();
			//returning here when the mongo version has no minor part or is below 4.4
			if (version != null) {
				String[] v = version.split("\\.");
				// Only major and minor are compared, so "4.2.8" becomes 4.2 and returns, while
				// "4.4.6" becomes 4.4 and continues.
				if (v.length <= 1 || !(new Double(v[0] + "." + v[1]) >= 4.4)) {
					return;
				}
			}
		} catch (Exception e1) {
			//no need to do any thing
			return;
		}
		try {
			if (!isKendisSyncOn(tenant)) {
				return;
			}
			String artId = param.getBoardId();
			List<DBObject> sessions = new ArrayList<>();
			Query query = new Query();
			Map<String, String> ws = new HashMap<>();
			// Selects which Item field almItemIds are matched against: kendisId by default, and
			// tfsId or jiraId once an ALM account type is known.
			String fieldKey = "kendisId";
			ObjectId alm = null;
			if (param != null) {
				// Without ALM configurations, the sessions come from the workspace artId. With an
				// account, they come from every configuration of that account. Otherwise the
				// param's session boards fill ws directly and sessions stays empty.
				if (param.almConfigurations == null) {
					query.addCriteria(Criteria.where("workSpace.$id").is(new ObjectId(artId)));
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class)).find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();
				} else if (param.almConfigurations.getAlmAccount() != null) {
					query = new Query();
					List<ObjectId> cIds = new ArrayList<>();
					List<DBObject> list = null;
					alm = new ObjectId(param.almConfigurations.getAlmAccount().getId());
					if ("tfs".equals(param.almConfigurations.getAlmAccount().getType())) {
						fieldKey = "tfsId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class)).find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					} else {
						fieldKey = "jiraId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(AlmConfigurations.class)).find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					}
					for (DBObject o : list) {
						cIds.add((ObjectId) o.get("_id"));
					}
					Criteria criteria = new Criteria();
					// A session references either a Jira or a TFS configuration collection, so
					// both references are matched against the same ids.
					criteria.orOperator(Criteria.where("almConfigurations.$id").in(cIds),
							Criteria.where("tfsAlmConfigurations.$id").in(cIds));
					query = new Query();
					query.addCriteria(criteria);
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class)).find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();
				} else if (param.sessionBoards != null) {
					for (SessionBoard board : param.sessionBoards) {
						if (board.getSession() != null) {
							if (artId == null) {
								artId = board.getSession().getWorkSpace().getId();
							}
							// ws holds two kinds of keys: a board id maps to its workspace id, and
							// "session_" plus the board id maps to its session id.
							ws.put(board.getId(), board.getSession().getWorkSpace().getId());
							ws.put("session_" + board.getId(), board.getSession().getId());
						}
					}
				}
			}
			List<ObjectId> bids = new ArrayList<>();
			for (DBObject session : sessions) {
				if (session.containsField("workSpace")) {
					DBRef w = (DBRef) session.get("workSpace");
					if (w != null) {
						if (artId == null) {
							artId = String.valueOf(w.getId());
						}
					}
					// Only the session's active board is collected; these ids narrow item matching
					// in findItemBoards, except for kendisId syncs.
					if (session.containsField("activeSessionBoard")) {
						String bid = String.valueOf(session.get("activeSessionBoard"));
						bids.add(new ObjectId(bid));
						ws.put(bid, String.valueOf(w.getId()));
						ws.put("session_" + bid, String.valueOf(session.get("_id")));
					}
				}
			}
			// For kendisId syncs the param's backlog ids replace the incoming ALM ids as match
			// keys.
			if (fieldKey.equals("kendisId")) {
				if (param.backlogAlmIds != null) {
					almItemIds = param.backlogAlmIds.values();
				}
			}
			boolean usingLoop = false;
			List<ObjectId> tids = null; //this is for team container ids;
			// Index 0 holds item documents grouped by ALM key, and index 1 holds team container
			// ids.
			List result = findItemBoards(tenant, fieldKey, almItemIds, bids, alm);
			tids = (List) result.get(1);
			List<DBObject> tcs = null;
			try {
				tcs = customRepositoryImpl.getByObjectId(tids, TeamContainer.class);
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				tcs = new ArrayList<>();
			}
			Map<String, String[]> mapTC = new HashMap<>();
			if (PropertyValidator.isValid(tcs)) {
				for (DBObject dbo : tcs) {
					if (dbo.containsField("team") && dbo.containsField("container")) {
						DBRef t = (DBRef) dbo.get("team");
						DBRef c = (DBRef) dbo.get("container");
						if (t != null && c != null) {
							// Maps a team container id to its team id and container id.
							mapTC.put(String.valueOf(dbo.get("_id")), new String[] {String.valueOf(t.getId()), String.valueOf(c.getId())});
						}
					}
				}
			}
			boolean updateHere = false;
			List<BacklogItemVO> backlogVOs = null;
			Map<String, Boolean> removed = new HashMap<>();
			// When the param has no backlog id map, it is built here from the backlog items of the
			// ALM account. updateHere then suppresses initLinks below.
			if (param.backlogAlmIds == null) {
				param.backlogAlmIds = new HashMap<>();
				updateHere = true;
				if (PropertyValidator.isValid(param.almConfigurations.getAlmAccount())
						&& PropertyValidator.isValid(param.almConfigurations.getAlmAccount().getId())) {
					backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, almItemIds, artId,
							param.almConfigurations.getAlmAccount().getId(), true, tenant);
				}
				if (backlogVOs != null) {
					for (BacklogItemVO vo : backlogVOs) {
						param.backlogAlmIds.put(vo.getAlmItemId(), vo.getId());
						removed.put(vo.getAlmItemId(), true);
					}
				}
			}
			Map<String, BacklogItem> backlog = new HashMap<>();
			List<DBObject> dbos = (List<DBObject>) result.get(0);
			for (DBObject dbo : dbos) {
				String almKey = (String) dbo.get("_id");
				if (almKey == null) {
					removed.remove(almKey);
				}
				if (!backlog.containsKey(almKey)) {
					// The backlog id is null when the ALM key has no entry in backlogAlmIds.
					backlog.put(almKey, new BacklogItem(param.backlogAlmIds.get(almKey), almKey));
				}
				List<Object> docs = (List<Object>) dbo.get("items");
				for (Object doc : docs) {
					boolean overwrite = false;
					backlog.get(almKey).parseBoardFromDB(artId, (DBObject) doc, mapTC, overwrite, ws);
				}
			}
			Set<String> ids = removed.keySet();
			// Every ALM id found in the backlog gets an entry, even without matching item
			// documents, so its links are still saved.
			for(String key : ids) {
				if (!backlog.containsKey(key)) {
					backlog.put(key, new BacklogItem(param.backlogAlmIds.get(key), key)); 
				}
				BacklogItem item = backlog.get(key);
				if (item != null && updateHere == false) {
					item.initLinks(artId);
				}
			}
			// Nothing is saved when almItemIds is empty.
			if (PropertyValidator.isValid(almItemIds)) {
				customRepositoryImpl.savePartialPiLinksInBacklog(param, almItemIds, backlog);
			}
		} catch (Exception e) {
			// Logged and rethrown so the caller sees the failure.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	private Board findBoardById(List<Board> boards, String id) {
		for (Board board : boards) {
			if (board.getId().equals(id)) {
				return board;
			}
		}
		return null;
	}
	
	/**
	 * Returns a two-element list: item documents grouped by ALM key, then team container
	 * ObjectIds.
	 */
	private List findItemBoards(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids, ObjectId alm) {
		List<ObjectId> tcs = new ArrayList<>();
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
		BasicDBObject in = new BasicDBObject("$in", keys);
		BasicDBList or = new BasicDBList();
		// Board restriction applies only to ALM-keyed syncs, while an account id adds its
		// solution-board items. The two conditions are alternatives.
		if (PropertyValidator.isValid(bids) && !fieldKey.equals("kendisId")) {
			or.add(new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", bids)));
		}
		if (PropertyValidator.isValid(alm)) {
			or.add(new BasicDBObject("almId", String.valueOf(alm)).append("solutionBoard", new BasicDBObject("$exists", true)));
		}

		BasicDBObject match = new BasicDBObject("tenant", tenant).append("archive", new BasicDBObject("$ne", true))
				.append(fieldKey, in);
		// MongoDB rejects an empty $or array, so it is added only when something was put in it.
		if (or.size() > 0) {
			match.append("$or", or);
		}
		match = new BasicDBObject("$match", match);
		boolean useLoop = false;
		// One group over all matches collects each item's container array; $reduce with $setUnion
		// flattens and dedupes it, e.g. [[a,b],[b,c]] becomes [a,b,c].
		try {
			DBObject group2 = new BasicDBObject("$group",
					BasicDBObject.parse("{'_id':'0','teamContainers':{'$addToSet':'$teamContainers.$id'}}"));
			DBObject project = new BasicDBObject("$project",
					BasicDBObject.parse(
							"{'teamContainers':{'$reduce':{'input':'$teamContainers','initialValue':[],'in':{'$setUnion':['$$value','$$this']}}}}"));
			List<DBObject> pipe = Arrays.asList(match, group2, project);
			Cursor db = collection.aggregate(pipe, ao);
			if (db.hasNext()) {
				DBObject dbo = db.next();
				if (dbo.containsField("teamContainers")) {
					tcs = (List<ObjectId>) dbo.get("teamContainers");
				}
			}
			db.close();
		} catch (Exception e) {
			// If this aggregation throws, container ids are collected instead while reading the
			// grouped results below.
			useLoop = true;
		}
		// Group key prefers jiraId, then tfsId, then kendisId, then the string _id. An item with
		// only tfsId "123" groups under "123".
		DBObject group = new BasicDBObject("$group",
				new BasicDBObject("_id",
						BasicDBObject.parse(
								"{'$ifNull':['$jiraId',{'$ifNull':['$tfsId', {'$ifNull':['$kendisId',{'$toString':'$_id'}]} ]}]}"))
								.append("jiraId", BasicDBObject.parse("{'$first':'$jiraId'}"))
								.append("tfsId", BasicDBObject.parse("{'$first':'$tfsId'}"))
								.append("items",
										BasicDBObject.parse(
												"{'$addToSet':{'teamContainers':'$teamContainers','sessionBoards':'$sessionBoards','solutionBoard':'$solutionBoard','batches':'$batches'}}")));
		List<DBObject> pipeline = Arrays.asList(match, group);
		Cursor db = collection.aggregate(pipeline, ao);
		List<DBObject> dbos = new ArrayList<>();
		while (db.hasNext()) {
			DBObject dbo = db.next();
			// The fallback appends ids per item document, so duplicates are kept.
			if (useLoop) {
				List<DBObject> docs = (List<DBObject>) dbo.get("items");
				for (DBObject doc : docs) {
					if (doc.containsField("teamContainers")) {
						List<DBRef> list = (List<DBRef>) doc.get("teamContainers");
						if (list != null && list.size() > 0) {
							for (DBRef ref : list) {
								tcs.add((ObjectId) ref.getId());
							}
						}
					}
				}
			}
			dbos.add(dbo);
		}
		db.close();
		return Arrays.asList(dbos, tcs);
	}

	/**
	 * Same result shape as findItemBoards, but through a plain find; container ids are not
	 * deduplicated, and both $or branches are always applied.
	 */
	private List findItemBoardsWithLoop(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids,
			ObjectId alm) {
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("sessionBoards.$id").in(bids), Criteria.where("solutionBoard").exists(true)
				.andOperator(Criteria.where("almId").is(String.valueOf(alm))));
		query.addCriteria(criteria);
		query.addCriteria(Criteria.where(fieldKey).in(keys));
		query.fields().include("_id");
		query.fields().include("jiraId");
		query.fields().include("tfsId");
		query.fields().include("solutionBoard");
		query.fields().include("sessionBoards");
		query.fields().include("teamContainers");
		query.fields().include("batches");
		DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Item.class)).find(query.getQueryObject());
		List<DBObject> dbos = dbc.toArray();
		dbc.close();
		List<ObjectId> tcIds = new ArrayList<>();
		for (DBObject dbo : dbos) {
			if (dbo.containsField("teamContainers")) {
				List<DBRef> list = (List<DBRef>) dbo.get("teamContainers");
				for (DBRef ref : list) {
					tcIds.add((ObjectId)ref.getId());
				}
			}
		}
		return Arrays.asList(dbos, tcIds);
	}
	
	public List<BacklogItem> saveBulkItems(ResyncParamsVO param, Collection<BacklogItem> itemsToSave, Map<String, Object> responseMap) {
		// Saves in chunks of 100, so 250 items take three saves of 100, 100 and 50.
		List<List<BacklogItem>> subsetItems = Lists.partition(new ArrayList<>(itemsToSave), 100);
		for(List<BacklogItem> subset : subsetItems) {
			backlogItemRepository.save(subset);
		}
		return null;
	}
	
	public void pushResyncUpdates(String progressType, String syncId, Map data , boolean hasPendingPush) {
		try {
			String requestId = null;
			// "abc#r1" splits into syncId "abc" and requestId "r1"; any further "#" parts are
			// ignored.
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}
			String cid = null;
			JSONObject pushJson = new JSONObject();
			JSONObject metaMap = new JSONObject();
			metaMap.put("syncId", syncId);
			metaMap.put("event", progressType);
			pushJson.put("type", "Resync");
			pushJson.put("push", "Self");
			pushJson.put("data", data);
			// data must be non-null; a failure here is caught and only logged.
			metaMap.put("releaseTrainId", data.get("releaseTrainId"));
			metaMap.put("isJira", data.get("isJira"));
			cid = (String) data.get("cid");
			// metaMap travels as a JSON string, not a nested object.
			pushJson.put("metaMap", metaMap.toString());
			// Without a request id the update is pushed live, to cid when given. With one, the
			// payload is stored under a random key and a PushResponse is recorded;
			// responseCompleted stays false while more pushes are pending.
			if (!PropertyValidator.isValid(requestId)) {
				if (cid == null) {
					PushSender.sendMsg(pushJson.toString());
				} else {
					PushSender.sendMsg(cid, pushJson.toString());
				}
			} else {
				PushResponse pr = new PushResponse();
				pr.setRequestId(requestId);
				pr.setResponseCompleted(!hasPendingPush);
				pr.setFileReferenceKey(UUID.randomUUID().toString());
				MongoSyncUtils.storeData(pr.getFileReferenceKey(), pushJson.toString(), mongoConfig);
				pr.setContentType("JSON");
				pushResponseRepository.save(pr);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	@Override
	public Map<String, Object> linkJiraBacklogItemsToBoard(String boardId, String artId,
			Collection<BacklogItem> backlogItems, String itemIds, String almId) {
		
		Map<String, Object> result = new HashMap<>();
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		// Whitespace around commas is dropped: "A-1 , A-2" gives ["A-1", "A-2"].
		List<String> items = Arrays.asList(itemIds.split("\\s*,\\s*"));
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(items, almId);
		if (PropertyValidator.isValid(existingItems)) {
			// Existing items already related to artId are appended to the caller's collection.
			for (BacklogItem item : existingItems) {
				BaseItemLink relation = (BaseItemLink)item.getArtRelationMap().get(artId);
				if (PropertyValidator.isValid(relation)) {
					backlogItems.add(item);
				}
			}
		}
		if (PropertyValidator.isValid(board) && PropertyValidator.isValid(backlogItems)) {
			for (BacklogItem backlogItem : backlogItems) {
				// Only items whose backlog level equals the board level are linked.
				if ((backlogItem.getArtRelationMap().get(artId) != null) && ((BaseItemLink)backlogItem.getArtRelationMap()
						.get(artId)).getBacklogLevel().equals(board.getLevel())) {
					if (!PropertyValidator.isValid(board.getLinkedBacklogItems())) {
						board.setLinkedBacklogItems(new ArrayList<>());
					}
					// Skips items already linked so the board list holds no duplicates.
					if (board.getLinkedBacklogItems().contains(backlogItem.getId())) {
						continue;
					}
					board.getLinkedBacklogItems().add(backlogItem.getId());
				}
			}
			// The board is saved only when both it and the items are present; otherwise the result
			// map is empty.
			result.put("board", boardRepository.save(board));
		}
		return result;
	}

}
