package com.bradevan.safe.persistence.repository;
import com.google.gson.Gson;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainService;

    // Writes the relation fields of the given items back in one aggregation: a $switch on _id per field, then $merge.
     public void savePartialPiLinksInBacklog(ResyncParamsVO syncUtils, Collection<String> almItemIds, Map<String, BacklogItem> backlog) {
        // Progress is pushed only for a tracked resync; a call without a sync id just writes the
        // links.
        if (syncUtils != null && syncUtils.syncId != null) {
            HashMap<String, Object> push = new HashMap<>();
            push.put("releaseTrainId", syncUtils.releaseTrainId);
            push.put("isJira", true);
            push.put("cid", syncUtils.cid);
            push.put("partialSyncing","piLinks");
            releaseTrainService.pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
        }
        StringBuilder tcCases = new StringBuilder();
        StringBuilder bCases = new StringBuilder();
        StringBuilder sCases = new StringBuilder();
        List<ObjectId> ids = new ArrayList<>();
        Gson gson = new Gson();
        for (String key : almItemIds) {
            BacklogItem item = backlog.get(key);
            // Each valid item adds one branch to each of the three $switch lists, so the lists
            // always grow together. Two items give two comma-separated case objects per list.
            if (item != null && item.getId() != null && ObjectId.isValid(item.getId())) {
                ids.add(new ObjectId(item.getId()));
                if (bCases.length() > 0) {
                    bCases.append(",");
                }
                // The relation value is embedded as Gson JSON, and a $switch takes the first
                // branch whose _id matches. Documents with no matching branch keep their current
                // value through the default.
                bCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:").append(gson.toJson(item.getBoardRelations())).append("}");
                if (tcCases.length() > 0) {
                    tcCases.append(",");
                }
                tcCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:").append(gson.toJson(item.getTeamContainerRelations())).append("}");
                if (sCases.length() > 0) {
                    sCases.append(",");
                }
                sCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:").append(gson.toJson(item.getSolutionRelations())).append("}");
            }
        }
        // If no item was valid, all three lists are empty and no aggregation runs.
        if (bCases.length() + tcCases.length() + sCases.length() > 0) {
            StringBuilder json = new StringBuilder("{");
            if (bCases.length() > 0) {
                json.append("'boardRelations':{$switch:{branches:[").append(bCases.toString()).append("],default:'$boardRelations' } }");
            }
            // Commas go between field entries only once a field has been written, so the object
            // stays parseable when a list is empty.
            if (json.length() > 1) {
                json.append(",");
            }
            if (tcCases.length() > 0) {
                json.append("'teamContainerRelations':{$switch:{branches:[").append(tcCases.toString()).append("],default:'$teamContainerRelations' } }");
            }
            if (json.length() > 1) {
                json.append(",");
            }
            if (sCases.length() > 0) {
                json.append("'solutionRelations':{$switch:{branches:[").append(sCases.toString()).append("],default:'$solutionRelations' } }");
            }
            json.append(" }");
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            // The $match limits the pipeline to the listed ids, so the $switch is evaluated only
            // for those documents.
            BasicDBObject in =new BasicDBObject("$in", ids);
            in= new BasicDBObject("_id",in);
            // With an ALM configuration, only documents of that ALM account are rewritten, even if
            // an id matches.
            if(syncUtils!=null && syncUtils.almConfigurations!=null)
            	in.append("almAccountId",syncUtils.almConfigurations.getAlmAccount().getId());
            DBObject match = new BasicDBObject("$match", in);
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            // The match target is the document's own _id, so "merge" writes back just the three
            // recomputed fields. "discard" means no document is ever inserted.
            DBObject merge = new BasicDBObject("$merge", BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            // $merge returns no documents; the cursor is only closed to release it.
            Cursor db = collection.aggregate(pipeline, ao);
            db.close();
        }
    }     

      @Override
    public void onJiraRemoveIssue(Boolean archive, String cid, Set<String> backLogItemJiraIds, Set<String> specificParents, AlmAccount alm) throws Exception {
        ResyncParamsVO syncUtils = new ResyncParamsVO();
        syncUtils.almConfigurations = new AlmConfigurations(alm);
        syncUtils.syncId = null;
        syncUtils.cid = cid;
        syncUtils.releaseTrainId = "isJira";
        syncUtils.backlogAlmIds = new HashMap<>();
        syncUtils.backlogParentId = new HashMap<>();
        syncUtils.backlogOldParent = new HashMap<>();
        Set<String> artIds = new HashSet<>();
        Set<String> itemKeys = new HashSet<>();
        List<ObjectId> _ids = new ArrayList<>();
        Map<String, BacklogItem> backlog = new HashMap<>();

        Map<String, String> idByJiraId = new HashMap<>();
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        // With no specific parents, this is a full removal and the relation rows are flagged
        // through bulk updates. With specific parents, only the links to those parents are removed
        // and no flags are written.
        if (specificParents == null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        } else if (specificParents != null) {
             // Maps each parent's internal id to its ALM item id; line 196 uses it only to test
             // whether a parent was requested.
             List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, specificParents, null, alm.getId(), true, alm.getTenant());
            for (BacklogItemVO vo : backlogVOs) {
                idByJiraId.put(vo.getId(), vo.getAlmItemId());
            }
        }

        List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, backLogItemJiraIds, null, alm.getId(), false, alm.getTenant());
        for (BacklogItemVO vo : backlogVOs) {
            String id = vo.getId();
            String almKey = vo.getAlmKey();
            itemKeys.add(almKey);
            Query query = null;
            // queries is null in unlink mode, so no query is built and no flag updates are queued
            // for that mode.
            if (queries != null) {
                query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
            }
            Map<String, BaseItemLink> arts = vo.getArtRelationMap();
            if (arts != null) {
                for (String artId : arts.keySet()) {
                    // The per-ART map is created only here. A key in parentRelationMap that is
                    // absent from artRelationMap would make line 194 dereference null.
                    if (syncUtils.backlogOldParent.get(artId) == null) {
                        syncUtils.backlogOldParent.put(artId, new HashMap<>());
                    }
                    artIds.add(artId);
                    if (query != null) {
                        Update update = new Update();
                        // One query/update pair is added per ART, and they share the item's Query.
                        // Archiving sets rowStatus 1 and the archive flag; otherwise rowStatus is
                        // reset to 0.
                        queries.add(Pair.of(query, update));
                        update.set("artRelationMap." + artId + ".rowStatus", archive ? 1 : 0);
                        if (archive) {
                            update.set("archive", archive);
                        }
                    }
                };
            }
            Map<String, List<BaseItemLink>> oldPrnt = vo.getParentRelationMap();
            if (oldPrnt != null) {
                Set<String> keys = oldPrnt.keySet();
                for (String artId : keys) {
                    List<BaseItemLink> links = oldPrnt.get(artId);
                    for (BaseItemLink link : links) {
                        String parentId = String.valueOf(link.getBacklogItemId());
                        // In unlink mode, only old parents among the requested parents are
                        // recorded for removal.
                        if (specificParents == null) {
                            syncUtils.backlogOldParent.get(artId).put(id, parentId);
                        } else {
                            if (idByJiraId.get(parentId) != null) {
                                syncUtils.backlogOldParent.get(artId).put(id, parentId);
                            }
                        }

                    };
                };
            }
        };
        HashMap<String, Object> responseMap = syncUtils.pushData(itemKeys, artIds);
        List<BacklogItem> parents = null;
        if (specificParents == null) {
            responseMap.put("partialSyncing", "remove");
        } else if (specificParents != null) {
            responseMap.put("partialSyncing", "unlinks");
        }
        // releaseTrainId is overwritten with each ART id, so the removal runs once per ART and
        // replaces the initial value set above.
        for (String artId : artIds) {
            syncUtils.releaseTrainId = artId;
            removePartialParentChildInBacklog(syncUtils);
        }
        // The bulk updates run after the parent/child links are removed. UNORDERED mode lets the
        // remaining updates proceed if one fails.
        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();

        }

        responseMap.put("isJira", true);
        responseMap.put("cid", syncUtils.cid);
    }

	@Override
	public List<State> findBySequence(int sequence) {
		List<State> states = new LinkedList<>();

		// Only non-archived states are matched, and only _id is projected, so each returned State
		// carries nothing but its id.
		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("sequence", sequence).append("archive", false));

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject("_id", Integer.valueOf(1)));

		List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(State.class));

		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor cursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (cursor.hasNext()) {
				State state = new State();
				state.setId(DBUtils.getIdFromDBObject((BasicDBObject) cursor.next()));
				
				states.add(state);
			}
		}

		return states;
	}

	@Override
	public List<ItemSyncMapper> findItemSyncMapperBySessionBoard(SessionBoard sessionBoard, String tenant) {
		// An invalid board yields an empty list and no query.
		if (!PropertyValidator.isValid(sessionBoard)) {
			return Collections.emptyList();
		}

		List<ItemSyncMapper> itemSyncMappers = new LinkedList<>();

		// sessionBoard is stored as a DBRef, so the match is on its $id.
		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("sessionBoard.$id", new ObjectId(sessionBoard.getId())).append("tenant", tenant)
						.append("archive", false));

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject("_id", Integer.valueOf(1)).append("container", Integer.valueOf(1))
						.append("team", Integer.valueOf(1)).append("tfsSprint.iterationPath", Integer.valueOf(1)));

		List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));

		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor cursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (cursor.hasNext()) {
				BasicDBObject mapperObj = (BasicDBObject) cursor.next();
				ItemSyncMapper mapper = new ItemSyncMapper();
				mapper.setId(DBUtils.getIdFromDBObject(mapperObj));

				if (PropertyValidator.isValid(mapperObj.get("team"))) {
					// team and container are DBRefs; only their ids are copied into new entities,
					// not the referenced documents.
					DBRef teamRef = (DBRef) mapperObj.get("team");
					mapper.setTeam(new Team(teamRef.getId().toString()));
				}

				if (PropertyValidator.isValid(mapperObj.get("container"))) {
					DBRef containerRef = (DBRef) mapperObj.get("container");
					mapper.setContainer(new Container(containerRef.getId().toString()));
				}

				if (PropertyValidator.isValid(mapperObj.get("tfsSprint"))) {
					BasicDBObject tfsSprintObj = (BasicDBObject) mapperObj.get("tfsSprint");

					Sprint tfsSprint = new Sprint();
					// Assumes iterationPath exists whenever tfsSprint does. A missing value fails
					// here and is rethrown below as a RuntimeException.
					tfsSprint.setIterationPath(tfsSprintObj.get("iterationPath").toString());
					mapper.setTfsSprint(tfsSprint);
				}

				itemSyncMappers.add(mapper);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw new RuntimeException(e);
		}

		return itemSyncMappers;
	}

	@Override
	public List<BasicDBObject> findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(String tenant, String userType) {
		List<BasicDBObject> users = new LinkedList<>();

		// building query
		BasicDBObject matchConditions = new BasicDBObject().append("tenant", tenant);
		matchConditions.append("archive", Boolean.FALSE);
		matchConditions.append("rowStatus", 0);
		// $ne also matches users with no userType field.
		matchConditions.append("userType", new BasicDBObject("$ne", userType));
		BasicDBObject matchStage = new BasicDBObject("$match", matchConditions);

		// projection
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", Integer.valueOf(1)).append("email", Integer.valueOf(1))
						.append("fullName", Integer.valueOf(1)).append("userName", Integer.valueOf(1))
						.append("firstName", Integer.valueOf(1)).append("lastName", Integer.valueOf(1))
						.append("picturePath", Integer.valueOf(1)).append("backgroundColor", Integer.valueOf(1))
						.append("userType", Integer.valueOf(1)));

		// query
		List<DBObject> pipeLine = Arrays.asList(matchStage, projectionStage);

		// collection to aggregate on
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));

		// setting option
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();

		// execute query
		try (Cursor cursor = collection.aggregate(pipeLine, options)) {
			while (cursor.hasNext()) {
				BasicDBObject dbObject = (BasicDBObject) cursor.next();
				// The id is exposed as a string under "id", and _id is removed so callers see one
				// id field.
				dbObject.put("id", String.valueOf(dbObject.get("_id")));
				dbObject.removeField("_id");
				users.add(dbObject);
			}
		}

		return users;
	}

	@Override
	public List<BasicDBObject> findByUserCompanies_Company_Id(String companyId) {
		// An invalid id returns an empty list before new ObjectId could fail on it. This query
		// applies no tenant, archive or rowStatus filter.
		if (!PropertyValidator.isValid(companyId)) {
			return Collections.emptyList();
		}

		List<BasicDBObject> users = new LinkedList<>();

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("userCompanies.company.$id", new ObjectId(companyId)));

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", Integer.valueOf(1)).append("email", Integer.valueOf(1))
						.append("fullName", Integer.valueOf(1)).append("userName", Integer.valueOf(1))
						.append("firstName", Integer.valueOf(1)).append("lastName", Integer.valueOf(1))
						.append("picturePath", Integer.valueOf(1)).append("backgroundColor", Integer.valueOf(1))
						.append("userType", Integer.valueOf(1)));

		// query
		List<DBObject> pipeLine = Arrays.asList(matchStage, projectionStage);

		// collection to aggregate on
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));

		// setting option
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();

		// execute query
		try (Cursor cursor = collection.aggregate(pipeLine, options)) {
			// The same id reshaping as the tenant query is applied here.
			while (cursor.hasNext()) {
				BasicDBObject dbObject = (BasicDBObject) cursor.next();
				dbObject.put("id", String.valueOf(dbObject.get("_id")));
				dbObject.removeField("_id");
				users.add(dbObject);
			}
		}

		return users;
	}

	/**
	 * Returns true on the first collection that references the register: sessions with at least
	 * one session board first, then solution boards, then workspaces.
	 */
	@Override
	public boolean isBoardLinked(ObjectId riskRegisterId) throws Exception {
		// Invalid criteria handler
		if (!PropertyValidator.isValid(riskRegisterId)) {
			// An invalid id is treated as not linked.
			return false;
		}

		// Match stage for session board
		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("riskRegister.$id", riskRegisterId).append("archive", Boolean.valueOf(false))
						.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

		// Match stage for solution board OR workspace
		BasicDBObject matchStage2 = new BasicDBObject("$match",
				new BasicDBObject().append("riskRegisters.$id", riskRegisterId).append("archive", Boolean.valueOf(false))
						.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

		// Lookup stage for session board
		BasicDBObject lookupStage = DBUtils.createLookup("sessionBoard", "_id", "session.$id", "sessionBoards");

		// Project stage for session board
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject("sessionBoards", new BasicDBObject("$size", "$sessionBoards")));

		// Match stage check size for session board
		BasicDBObject matchStageForSize = new BasicDBObject("$match",
				new BasicDBObject("sessionBoards", new BasicDBObject("$gt", Integer.valueOf(0))));

		// limit stage
		BasicDBObject limitStage = new BasicDBObject("$limit", Integer.valueOf(1));

		// Lookup stage for solution board
		BasicDBObject solutionBoardLookup = DBUtils.createLookup("solutionBoard", "solutionBoard.$id", "_id",
				"solutionBoard");

		// Lookup stage for workspace
		BasicDBObject collectionLookup = DBUtils.createLookup("workSpace", "workSpace.$id", "_id", "workSpace");

		// query
		List<DBObject> pipeline = Arrays.asList(matchStage, lookupStage, projectionStage, matchStageForSize,
				limitStage);
		// matchStage2 is shared because solution boards and workspaces both hold registers in a
		// riskRegisters array. These two pipelines have no size check, so any matching document
		// counts whatever the lookup finds.
		List<DBObject> pipeline2 = Arrays.asList(matchStage2, solutionBoardLookup, limitStage);
		List<DBObject> pipeline3 = Arrays.asList(matchStage2, collectionLookup, limitStage);

		// Collections
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		// The tenant in both match stages comes from the logged-in user, so a user context must be
		// present.
		DBCollection collection2 = mongoTemplate.getCollection(KendisUtils.dbName(SolutionBoard.class));
		DBCollection collection3 = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));

		// setting option
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		// Variable to hold cursor
		Cursor dbCursor;

		// Each later aggregation runs only if the earlier one found nothing, and $limit 1 keeps
		// each probe to one document.
		try {
			// check sessions with session boards
			dbCursor = collection.aggregate(pipeline, aggregationOptions);
			if (dbCursor.hasNext()) {
				return true;
			}

			// check solution boards
			dbCursor = collection2.aggregate(pipeline2, aggregationOptions);
			if (dbCursor.hasNext()) {
				return true;
			}

			// check workspaces
			dbCursor = collection3.aggregate(pipeline3, aggregationOptions);
			if (dbCursor.hasNext()) {
				return true;
			}

			return false;

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			// Failures are logged and rethrown wrapped in a checked Exception.
			throw new Exception(ex);
		}
	}

}
