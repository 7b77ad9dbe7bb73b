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
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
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

import org.bson.types.ObjectId;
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
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private MongoService mongoService;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private HierarchyLevelRepository almHierarchyLevelRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private BacklogHierarchyRepository almHierarchyRepository;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

	@Override
	public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount, boolean eagerFetch) {
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("issueTypes", importUtil.retrieveJiraIssueTypes("", almAccount.getUsername(), almAccount.getPassword(), almAccount));
			result.put("issueLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, eagerFetch));
			result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, eagerFetch));
		}catch (Exception e){
			// Errors reach the caller unchanged, and no partial result is returned.
			throw e;
		}

		return result;
	}

	@Override
	public BacklogHierarchy saveALMHierarchy(BacklogHierarchy backlogHierarchy) {
		BacklogHierarchy bH = null;
		try {
			// Mappings are saved first, then levels, then the hierarchy, so each parent holds its
			// saved children. Any failure returns null.
			for (HierarchyLevel level : backlogHierarchy.getHierarchyLevels()) {
				level.setAlmHierarchyLevelMappings(almHierarchyLevelMappingRepository
						.save(level.getAlmHierarchyLevelMappings()));
			}
			backlogHierarchy
					.setHierarchyLevels(almHierarchyLevelRepository.save(backlogHierarchy.getHierarchyLevels()));
			bH = almHierarchyRepository.save(backlogHierarchy);

		} catch (Exception e) {

		}
		return bH;
	}

	@Override
	public List<BacklogHierarchy> getBacklogHierarchies() {
		List<BacklogHierarchy> list = almHierarchyRepository.findAll();
		return list;
	}

	@Override
	public Map<String, Object> createHierarchyMeta(List<BacklogHierarchy> list) {
		Map<String, Object> result = new HashMap<>();
		List<String> almAccountLists = new ArrayList<>();
		List<String> backlogHierarchyIdList = new ArrayList<>();

		// Account ids are collected across all hierarchies and may repeat. Workspaces are found by
		// any of the hierarchy ids.
		for (BacklogHierarchy backlogHierarchy : list) {
			if (PropertyValidator.isValid(backlogHierarchy.getLinkedAlmAccounts())) {
				for (String almId : backlogHierarchy.getLinkedAlmAccounts()) {
					almAccountLists.add(almId);
				}
			}
			backlogHierarchyIdList.add(backlogHierarchy.getId());
		}
		List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(almAccountLists);
		List<WorkSpace> linkedWorkspaceList = workSpaceRepository.findByLinkedAlmHierarchyIn(backlogHierarchyIdList);
		result.put("almAccountList", almAccounts);
		result.put("linkedWorkspaceList", linkedWorkspaceList);
		return result;

	}

	public Map<String, List> findItemsBySystemProperty(String businessProperty, String value) {
		return null;
	}

	/**
	 * Links the given items to the boards they appear on, then saves the partial PI links. It
	 * exits early on old MongoDB or when sync is off, and any later exception is logged and
	 * rethrown.
	 */
	public void addBoardsInMap(String tenant, Collection<String> almItemIds, ResyncParamsVO param) {
		try {
			String version = mongoService.getMongoDBVersion();
			if (version != null) {
				String v[] = version.split("\\.");
				// Sync of board links runs only on MongoDB 4.4 or newer: "4.2.8" becomes 4.2 and
				// returns here, while "4.4.1" becomes 4.4 and goes on. An unknown (null) version
				// goes on, and a version that fails to parse returns.
				if (!(v.length > 1 && new Double(v[0] + "." + v[1]) >= 4.4)) {
					return;
				}
			}
		} catch (Exception e1) {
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

			// Decides which Item field the ids are matched on. It stays kendisId unless an ALM
			// account is given, which switches it to tfsId or jiraId.
			String field = "kendisId"; // jira or tfs
			ObjectId alm = null;

			if (param != null) {
				// There are three modes. Without configurations, sessions come from the workspace
				// artId. With an account, they come from every session tied to that account's
				// configurations. With session boards only, the board and session maps are built
				// directly from the boards.
				if (param.almConfigurations == null) {
					query.addCriteria(Criteria.where("workSpace.$id").is(new ObjectId(artId)));
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class))
							.find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();
				} else if (param.almConfigurations.getAlmAccount() != null) {

					query = new Query();
					List<ObjectId> cIds = new ArrayList<>();
					List<DBObject> list = null;
					alm = new ObjectId(param.almConfigurations.getAlmAccount().getId());
					if ("tfs".equals(param.almConfigurations.getAlmAccount().getType())) {
						field = "tfsId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class))
								.find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					} else {
						field = "jiraId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(AlmConfigurations.class))
								.find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					}

					for (DBObject o : list) {
						cIds.add((ObjectId) o.get("_id"));
					}

					Criteria criteria = new Criteria();
					// A session may reference either configuration type, so both references are
					// matched against the same id list.
					criteria.orOperator(Criteria.where("almConfigurations.$id").in(cIds),
							Criteria.where("tfsAlmConfigurations.$id").in(cIds));
					query = new Query();
					query.addCriteria(criteria);
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class))
							.find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();

				} else if (param.sessionBoards != null) {
					for (SessionBoard board : param.sessionBoards) {
						if (board.getSession() != null) {
							if (artId == null) {
								artId = board.getSession().getWorkSpace().getId();
							}
							// ws carries two kinds of key: a board id maps to its workspace id,
							// and "session_" plus the board id maps to its session id.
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
					// When no artId was given, the workspace of the first session that has one is
					// used.
					if (w != null && artId == null) {
						artId = String.valueOf(w.getId());
					}
					if (session.containsField("activeSessionBoard")) {
						String bid = String.valueOf(session.get("activeSessionBoard"));
						bids.add(new ObjectId(bid));
						ws.put(bid, String.valueOf(w.getId()));
						ws.put("session_" + bid, String.valueOf(session.get("_id")));
					}
				}
			}
			// For kendisId the lookup uses the internal ids held in backlogAlmIds instead of the
			// ALM ids passed in.
			if (field.equals("kendisId") && param.backlogAlmIds != null) {
				almItemIds = param.backlogAlmIds.values();
			}
			boolean usingLoop = false; 
			List<ObjectId> tids = null;			
			List result = findItemBoards(tenant, field, almItemIds, bids, alm);
			
			tids = (List<ObjectId>) result.get(1);
			List<DBObject> tcs = null;
			try {
			tcs = customRepositoryImpl.getByObjectId(tids, TeamContainer.class);
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				tcs=new ArrayList<>();
			}
			Map<String, String[]> mapTC = new HashMap<>();
			// Maps a team container id to {team id, container id}. Containers missing either
			// reference are left out.
			if (PropertyValidator.isValid(tcs)) {
				for (DBObject dbo : tcs) {
					if (dbo.containsField("team") && dbo.containsField("container")) {
						DBRef t = (DBRef) dbo.get("team");
						DBRef c = (DBRef) dbo.get("container");
						if (t != null && c != null) {
							mapTC.put(String.valueOf(dbo.get("_id")),
									new String[] { String.valueOf(t.getId()), String.valueOf(c.getId()) });
						}
					}
				}
			}

			boolean updateHere = false;

			List<BacklogItemVO> backlogVOs = null;
			Map<String, Boolean> removed = new HashMap<>();
			// Without a prepared map, it is built from the stored backlog items of this account
			// and workspace. Every known ALM id is marked so that it still gets an entry when no
			// board matches it.
			if (param.backlogAlmIds == null) {
				param.backlogAlmIds = new HashMap<>();
				// updateHere set to true keeps initLinks from running on those entries below.
				updateHere = true;
				if (PropertyValidator.isValid(param.almConfigurations.getAlmAccount())
						&& PropertyValidator.isValid(param.almConfigurations.getAlmAccount().getId())) {
					try {
						backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, almItemIds, artId,
								param.almConfigurations.getAlmAccount().getId(), true, tenant);
					} catch (Exception e) {
						LOGGER.error("backlogVOs list is empty due to error");
						LOGGER.error(StringUtils.getTraceString(e));
					}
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
					// The backlog id is null when the ALM key is not in backlogAlmIds.
					backlog.put(almKey, new BacklogItem(param.backlogAlmIds.get(almKey), almKey));
				}
				List<Object> docs = (List<Object>) dbo.get("items");
				for (Object doc : docs) {
					boolean overwrite = false;
					backlog.get(almKey).parseBoardFromDB(artId, (DBObject) doc, mapTC, overwrite, ws);
				}
			}

			// also add entries for the known items that came back without a board
			Set<String> ids = removed.keySet();
			for (String key : ids) {
				if (!backlog.containsKey(key)) {
					backlog.put(key, new BacklogItem(param.backlogAlmIds.get(key), key));
				}
				BacklogItem item = backlog.get(key);
				if(item!=null && !updateHere) {
					item.initLinks(artId);
				}
			}
			
			// Nothing is saved when no item ids are left.
			if (PropertyValidator.isValid(almItemIds)) {
				customRepositoryImpl.savePartialPiLinksInBacklog(param, almItemIds, backlog);
			} 


		} catch (Exception e) {
			
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

	/**
	 * Returns null when no board has the id.
	 */
	private Board findBoardById(List<Board> boards, String id) {
		for (Board board : boards) {
			if (board.getId().equals(id)) {
				return board;
			}
		}
		return null;
	}

	/**
	 * Returns a two-element list: index 0 holds the grouped item documents, and index 1 holds the
	 * team container ids.
	 */
	private List findItemBoards(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids, ObjectId alm) {
		List<ObjectId> tcs = new ArrayList<>();
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		// allowDiskUse lets large $group stages spill to disk instead of failing on the memory
		// limit.
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
		BasicDBObject in = new BasicDBObject("$in", keys);
		
		BasicDBList or = new BasicDBList();
				
		// Session board ids only narrow the match for ALM-backed fields, never for kendisId.
		if (PropertyValidator.isValid(bids) && !fieldKey.equals("kendisId")) {
			or.add(new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", bids)));
		}
		if (PropertyValidator.isValid(alm)) {
			or.add(new BasicDBObject("almId", String.valueOf(alm)).append("solutionBoard",
					new BasicDBObject("$exists", true)));
		}
		
		// "$ne true" also matches items with no archive field. The keys are matched against
		// fieldKey, which is kendisId, jiraId or tfsId.
		BasicDBObject match = new BasicDBObject("tenant", tenant).append("archive", new BasicDBObject("$ne", true))
				.append(fieldKey, in);
		
		if (or.size() > 0) {
			match.append("$or", or);
		}
		
		match = new BasicDBObject("$match", match);
		boolean useLoop = false;
		
		try {
		// The first pass gathers the team container ids of all matching items into one document.
		// $addToSet yields an array of arrays, and $reduce with $setUnion flattens and dedups it:
		// [[a,b],[b,c]] gives [a,b,c].
		DBObject group2 = new BasicDBObject("$group",
				BasicDBObject.parse("{'_id':'0','teamContainers':{'$addToSet':'$teamContainers.$id'}}"));
		DBObject project = new BasicDBObject("$project",
				BasicDBObject.parse("{'teamContainers':{'$reduce':{'input':'$teamContainers','initialValue':[],'in':{'$setUnion':['$$value','$$this']}}}}"));
		List<DBObject> pipe = Arrays.asList(match, group2, project);
		Cursor db = collection.aggregate(pipe, ao);		
		if (db.hasNext()) {
			DBObject dbo = db.next();
			if (dbo.containsField("teamContainers")) {
				tcs = (List<ObjectId>) dbo.get("teamContainers");
			}
		}
		
		db.close();
		}catch(Exception e) {
			// If that pipeline fails, the ids are gathered from the grouped documents in the loop
			// below instead, and there duplicates are kept.
			useLoop = true;
		}
		// Items are grouped by jiraId, else tfsId, else kendisId, else the string form of _id, so
		// an item with none of these forms its own group. "items" holds each distinct set of
		// board-related fields.
		DBObject group = new BasicDBObject("$group",
                new BasicDBObject("_id",BasicDBObject.parse(
                		"{'$ifNull':['$jiraId',{'$ifNull':['$tfsId', {'$ifNull':['$kendisId',{'$toString':'$_id'}]} ]}]}"
                		))
                .append("jiraId", BasicDBObject.parse("{'$first':'$jiraId'}"))
                .append("tfsId", BasicDBObject.parse("{'$first':'$tfsId'}"))
                .append("items", BasicDBObject.parse("{'$addToSet':{'teamContainers':'$teamContainers','sessionBoards':'$sessionBoards','solutionBoard':'$solutionBoard','batches':'$batches'}}"))
         );

		List<DBObject> pipeline = Arrays.asList(match, group);
		Cursor db = collection.aggregate(pipeline, ao);
		List<DBObject> dbos = new ArrayList<>();
		while (db.hasNext()) {
			DBObject dbo = db.next();
			if(useLoop) {
				List<DBObject> docs = (List<DBObject>) dbo.get("items");
				for(DBObject doc : docs) {
					if (doc.containsField("teamContainers")) {
						List<DBRef> list = (List<DBRef>) doc.get("teamContainers");
						if(list!=null && list.size()>0) {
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
	 * Returns the same two-element shape as findItemBoards using a plain find. Here archive must
	 * be exactly false.
	 */
	private List findItemBoardsWithLoop(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids, ObjectId alm) {
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));

		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("sessionBoards.$id").in(bids), Criteria
				.where("solutionBoard").exists(true).andOperator(Criteria.where("almId").is(String.valueOf(alm))));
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
					tcIds.add((ObjectId) ref.getId());
				}
			}
		}
		return Arrays.asList(dbos, tcIds);
	}

	public List<BacklogItem> saveBulkItems(ResyncParamsVO param, Collection<BacklogItem> itemsToSave, Map<String, Object> responseMap) {		
		// Saves in batches of 100: 250 items go out as 100, 100 and 50. This method always returns
		// null.
		List<List<BacklogItem>> subsetItems = Lists.partition(new ArrayList<BacklogItem>(itemsToSave), 100);
		for (List<BacklogItem> subset : subsetItems) {
			backlogItemRepository.save(subset);
		}
		return null;
	}


	@Override	
	public Map<String, Object> linkJiraBacklogItemsToBoard(String boardId, String artId,
			Collection<BacklogItem> backlogItems, String itemIds, String almId) {
		Map<String, Object> result = new HashMap<>();
		// The same value is tried as both the board id and the board key.
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		// Splits on commas with any surrounding spaces: "A-1 , A-2" gives.
		List<String> items = Arrays.asList(itemIds.split("\\s*,\\s*"));
		// Stored items already related to artId are appended to the caller's collection.
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(items, almId);
		if (PropertyValidator.isValid(existingItems)) {
			for (BacklogItem item : existingItems) {
				BaseItemLink relation = item.getArtRelationMap().get(artId);
				if (PropertyValidator.isValid(relation)) {
					backlogItems.add(item);
				}
			}
		}

		if (PropertyValidator.isValid(board) && PropertyValidator.isValid(backlogItems)) {
			for (BacklogItem backlogItem : backlogItems) {
				if (backlogItem.getArtRelationMap().get(artId) != null &&
					( board.getLevel()==null ||
						backlogItem.getArtRelationMap().get(artId).getBacklogLevel().equals(board.getLevel()) ) ) {

					if (!PropertyValidator.isValid(board.getLinkedBacklogItems())) {
						board.setLinkedBacklogItems(new ArrayList<String>());
					}
					// This check keeps each item id on the board only once.
					if (!board.getLinkedBacklogItems().contains(backlogItem.getId())) {
						board.getLinkedBacklogItems().add(backlogItem.getId());
					}
				}
			}
			// The board is saved only when it exists and there are items to consider.
			result.put("board", boardRepository.save(board));
		}

		return result;
	}
}
