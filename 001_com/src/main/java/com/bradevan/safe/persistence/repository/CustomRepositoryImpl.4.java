package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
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

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CustomRepositoryImpl.class);

	public List<DBObject> findItemsByAggregation(String tenant,
			List sessionBoardIds, HashMap<String, Object> params,
			Boolean count, Query query) {

		// Setup UserContext info
		if (UserContextUtil.getUserContext() != null) {
			tenant = UserContextUtil.getUserContext().getCurrentCompany()
					.getTenant();
		}

		boolean usingGroupBy = false;
		boolean notCount = !Boolean.TRUE.equals(count);
		boolean lookupStatus = true;
		boolean lookupIssueType = true;
		boolean lookupTeamContainer = true;
		boolean lookupItemLinks = false;
		boolean lookupItemJiraDependency = false;

		String jiraDateFormat = null;

		String parent = Item.Type.Feature.name();
		String child = Item.Type.UserStory.name();

		String sortOpt = "{'backlogSequence':1}";
		String miniItem = "{'id':{'$toString':'$_id'},'tcId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers._id',0]}},'0']}}";
		StringBuilder groups = new StringBuilder();

		DBObject dbo;
		List<DBObject> pipe = new ArrayList<>();
		DBObject project = null;
		BasicDBObject where = new BasicDBObject();
		where.append("tenant", tenant);
		where.append("archive", new BasicDBObject("$ne", true));

		// WHERE sessionBoards.$id in [ids]
		if (PropertyValidator.isValid(sessionBoardIds)) {
			where.append("sessionBoards.$id",
					new BasicDBObject("$in", sessionBoardIds));
		}

		String configFieldKeys = null;

		// setup optional params
		if (PropertyValidator.isValid(params)) {
			// $in condition array
			List<String> types = new ArrayList<>();
			List<String> statuses = new ArrayList<>();

			// WHERE parent
			if (Boolean.TRUE.equals(params.get("parent"))) {
				types.add(parent);
			}
			// WHERE child
			if (Boolean.TRUE.equals(params.get("child"))) {
				types.add(child);
				miniItem = "'$$ROOT'";
			}
			// WHERE status category Open || InProgress
			if (Boolean.TRUE.equals(params.get("open"))) {
				statuses.add(EnumStatusCategory.OPEN.getCode());
				statuses.add(EnumStatusCategory.INPROGRESS.getCode());
			}
			// WHERE status category Done
			if (Boolean.TRUE.equals(params.get("done"))) {
				statuses.add(EnumStatusCategory.DONE.getCode());
			}
			// WHERE status category Misc
			if (Boolean.TRUE.equals(params.get("misc"))) {
				statuses.add(EnumStatusCategory.MISC.getCode());
				statuses.add(null);
			}

			// WHERE type in []
			if (types.size() > 0) {
				where.append("type", new BasicDBObject("$in", types));
			}
			// WHERE status.category in []
			if (statuses.size() > 0) {
				where.append("status.category",
						new BasicDBObject("$in", statuses));
			}

			// WHERE planned (in a team container) or backlog (in none), by status category
			BasicDBList or = new BasicDBList();
			if (PropertyValidator.isValid(params.get("planned"))) {
				or.add(new BasicDBObject("teamContainers._id", BasicDBObject
						.parse("{'$exists' : true}"))
						.append("status.category",
								new BasicDBObject("$in", params.get("planned"))));
			}
			if (PropertyValidator.isValid(params.get("backlog"))) {
				or.add(new BasicDBObject("teamContainers._id", BasicDBObject
						.parse("{'$exists' : false}"))
						.append("status.category",
								new BasicDBObject("$in", params.get("backlog"))));
			}
			if (or.size() > 0) {
				where.append("$or", or);
			}

			// if Plain mode is used, use where only
			if (params.get("plain") == null) {
				usingGroupBy = true;

				// GroupBy Build
				if (notCount) {
					groups.append("{'_id': {'stats': {'$cond': [ {'$eq':['$type','")
							.append(child).append("']}, {");
					groups.append(" 'parentId':{'$ifNull':[{'$toString':'$parent.$id'},'0']}");
					groups.append(",'statusCat':{'$ifNull':[{'$toString':'$status.category'},'Misc']}");
					groups.append(",'teamId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.team.$id',0]}},'0']}");
					groups.append(",'containerId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.container.$id',0]}},'0']}");
					groups.append("} ")
							.append(",{'parentId':'").append(parent).append("','statusCat':'")
							.append(parent).append("','teamId':'")
							.append(parent).append("','containerId':'")
							.append(parent).append("'} ]")
							.append(" } }");
					groups.append(", 'storyPoints':{'$sum':{'$cond':[{'$eq':['$type','")
							.append(child)
							.append("']},{'$ifNull':['$storyPoints',0]},0]}}");
					groups.append(", 'ids':{'$addToSet':{'$cond':[{'$eq':['$type','")
							.append(child)
							.append("']},'',{'$toString':'$_id'}]}}");
					groups.append(", 'items':{'$push':  {'$cond':[{'$eq':['$type','")
							.append(child).append("']},").append(miniItem)
							.append(",'$$ROOT']}  }}");

				}

				jiraDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			}

			if (PropertyValidator.isValid(params.get("sortOpt"))) {
				sortOpt = (String) params.get("sortOpt");
			}

			configFieldKeys = (String) params.get("configFieldKeys");

		}

		// setup additional criteria, if any
		if (query != null) {
			dbo = query.getQueryObject();
			Set<String> keys = dbo.keySet();
			for (String key : keys) {
				where.append(key, dbo.get(key));
			}

			// limit result fields
			DBObject projection = query.getFieldsObject();
			if (PropertyValidator.isValid(projection)) {
				if (!projection.containsField("")) {
					project = new BasicDBObject("$project", projection);
				}
				lookupStatus = false;
				lookupIssueType = false;
				lookupTeamContainer = (notCount && projection
						.containsField("teamContainers"));
				lookupItemLinks = (notCount && projection
						.containsField("itemLinks"));
				lookupItemJiraDependency = (notCount && projection
						.containsField("jiraDependencies"));
			}
		}

		// ======Aggregate=========
		// $lookup: Status
		if (lookupStatus) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject
					.parse("{'from':'status','localField':'status.$id','foreignField':'_id','as':'status'}")));
			pipe.add(BasicDBObject
					.parse("{'$unwind':{'path':'$status','preserveNullAndEmptyArrays':true}}"));
		}
		// $lookup: IssueType
		if (lookupIssueType) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject
					.parse("{'from':'issueType','localField':'issueType.$id','foreignField':'_id','as':'issueType'}")));
			pipe.add(BasicDBObject
					.parse("{'$unwind':{'path':'$issueType','preserveNullAndEmptyArrays':true}}"));
		}

		// $lookup: TeamContainer
		if (lookupTeamContainer) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject
					.parse("{'from':'teamContainer','localField':'teamContainers.$id','foreignField':'_id','as':'teamContainers'}")));
		}

		// $lookup: ItemLink
		if (lookupItemLinks) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject
					.parse("{'from':'itemLink','localField':'itemLinks.$id','foreignField':'_id','as':'itemLinks'}")));
		}

		// $lookup: ItemJiraDependency
		if (lookupItemJiraDependency) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject
					.parse("{'from':'itemJiraDependency','localField':'jiraDependencies.$id','foreignField':'_id','as':'jiraDependencies'}")));
		}

		// $match
		pipe.add(new BasicDBObject("$match", where));

		// $unset: [mapJiraFields, jiraFieldMap]
		pipe.add(BasicDBObject
				.parse("{'$unset': ['mapJiraFields', 'jiraFieldMap'] }"));

		// $set: { jiraFieldByKey: { simplify } }
		if (PropertyValidator.isValid(configFieldKeys)) {
			BasicDBList fieldKeys = parseKeyList(configFieldKeys);
			pipe.add(
					BasicDBObject.parse(
							"{ $set: { jiraFieldByKey: { $arrayToObject: { $filter: { input: { $map: { input: { " +
							"$objectToArray: '$jiraFieldByKey' }, as: 'f', in: { k: '$$f.k', v:"+

							"{ $switch: { branches: ["+

							"{ case: { $eq: [ { $type: '$$f.v' }, 'array' ] }, then: { $concat: ['{',"+

							"{ $reduce: { input: { $map: { input: '$$f.v', as: 'item', in: { $concat:"+
							"[ '\\\"', { $ifNull: [ '$$item.accountId', { $toString: '$$item.id' }, '$$item.key'," +
							"{ $toString: '$$item.value' }, { $toString: '$$item' } ] }, '\\\":\\\"', { $ifNull: [" +

							"'$$item.displayName', '$$item.title','$$item.value', '$$item.name', '$$item.key',"+
							"'$$item.accountId', '$$item.id','$$item' ] }, '\\\"' ] } } }, initialValue: '', "+

							"in: { $concat: [ '$$value', { $cond: [ { $eq: ['$$value', ''] }, '', ', ' ] }, "+
							"'$$this' ] } } }, '}' ] } },"+

							"{ case: { $and: [ { $eq: [{ $type: '$$f.v' }, 'object'] }, { $not: {"+
							"$in: ['$$f.k', ['parent', 'issuetype']] } } ] }, then: { $concat: ["+

							"'{', '\\\"', { $ifNull: [ '$$f.v.accountId', { $toString: '$$f.v.id' },"+
							"'$$f.v.key', { $toString: '$$f.v.value' }, '' ] }, '\\\":\\\"', { $ifNull: [ " +

							"'$$f.v.displayName', '$$f.v.title', '$$f.v.value', '$$f.v.name', " +
							"'$$f.v.key', '$$f.v.accountId', '$$f.v.id', '' ] }, '\\\"}', ] } } ], " +

							"default: '$$f.v' } } } } }, as: 'item', cond: { $and: [ " +
							"{'$in':['$$item.k'," + fieldKeys.toString() + "]}, { $ne: ['$$item.v', null] }, " +
							"{ $ne: ['$$item.v', '{}'] } ] } } } } } }"));

			// $set: mergeKeys parent & issuetype from jiraFieldByKey
			pipe.add(
					BasicDBObject.parse("{'$set':{'jiraFieldByKey.parent':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.parent.id','key':'$jiraFieldByKey.parent.key','name':'$jiraFieldByKey.parent.name','self':'$jiraFieldByKey.parent.self','fields':" +
							"{'summary':'$jiraFieldByKey.parent.fields.summary','issuetype':" +
							"{'id':'$jiraFieldByKey.parent.fields.issuetype.id','name':'$jiraFieldByKey.parent.fields.issuetype.name','iconUrl':'$jiraFieldByKey.parent.fields.issuetype.iconUrl'}}}]}," +
							"'jiraFieldByKey.issuetype':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.issuetype.id','name':'$jiraFieldByKey.issuetype.name','iconUrl':'$jiraFieldByKey.issuetype.iconUrl'}]}}}"));
		}

		// $projection: limit status fields
		if (lookupStatus) {
			pipe.add(BasicDBObject
					.parse("{'$set':{'status':{'$mergeObjects':[{},{'_id':'$status._id','title':'$status.title','category':'$status.category','sessionId':'$status.sessionId'}]}}}"));
		}

		// $sort
		if (notCount) {
			pipe.add(new BasicDBObject("$sort", BasicDBObject
					.parse(sortOpt)));
		}

		// $project: limit result fields
		if (project != null && notCount) {
			pipe.add(project);
		}

		if (Boolean.TRUE.equals(count)) {
			groups.append("{_id: '',total:{$sum:1}}");
		}

		// $skip & $limit
		if (notCount && query != null && query.getLimit() > 0) {
			pipe.add(new BasicDBObject("$skip", query.getSkip()));
			pipe.add(new BasicDBObject("$limit", query.getLimit()));
		}

		// $group: apply grouping
		if (groups.length() > 0) {
			pipe.add(new BasicDBObject("$group", BasicDBObject.parse(groups
					.toString())));
		}

		DBCollection collection = mongoTemplate.getCollection(KendisUtils
				.dbName(Item.class));
		// allow disk use for large aggregations
		AggregationOptions ao = AggregationOptions.builder()
				.allowDiskUse(Boolean.TRUE).build();
		Cursor db = collection.aggregate(pipe, ao);

		// parse result
		List<DBObject> result = new ArrayList<>();
		DBObject group;
		Item item = null;
		while (db.hasNext()) {
			group = db.next();

			// Simplify stored JIRA fields for grouped mode
			if (usingGroupBy) {

				// Simplify JIRA fields for every item in group

				BasicDBList items = (BasicDBList) group.get("items");
				if (PropertyValidator.isValid(items)) {
					item = new Item();
					Collection<ItemJiraFieldMap> configFields = (Collection) params
							.get("configFields");

					for (int i = 0; i < items.size(); i++) {
						dbo = (DBObject) items.get(i);
						DBUtils.parseDocument(dbo);

						Map jiraFields = dbo.containsField("jiraFieldByKey") ? (Map) dbo.get("jiraFieldByKey") : null;

						if (jiraFields!=null) {
							item.setId((String)dbo.get("id"));
							if (configFields!=null) {
								item.simplifyCustomValues(jiraFields, configFields, null, jiraDateFormat);
							}
							if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
								dbo.put("jiraFieldTextByKey", item.getJiraFieldTextByKey());
							}
						}

					}
				}

			} else {
				DBUtils.parseDocument(group);
			}
			result.add(group);
		}
		db.close();

		return result;
	}


	private static BasicDBList parseKeyList(String keys) {
		Object parsed = BasicDBObject.parse("{'keys':['" + keys + "']}").get("keys");
		BasicDBList list = new BasicDBList();
		if (parsed instanceof List) {
			for (Object key : (List<?>) parsed) {
				if (!(key instanceof String)) {
					throw new IllegalArgumentException("Invalid field key list");
				}
				list.add(key);
			}
		}
		return list;
	}

	public Map<String, Object> findTeamContainers(List<String> tcIds,
			String boardId) throws Exception {

		Map<String, Object> tcMap = new HashMap<>();
		List<DBObject> sb = null;

		// getByIds
		sb = getByObjectId(KendisUtils.getListAsObjectIds(boardId),
				SessionBoard.class);

		// Get team of board
		if (PropertyValidator.isValid(sb)) {
			List<DBRef> teams = (List<DBRef>) sb.get(0).get("teams");
			List<DBRef> sprints = (List<DBRef>) sb.get(0).get("containers");
			List<ObjectId> tids = new ArrayList<>();
			List<Object> sids = new ArrayList<>();
			String sid;
			for (DBRef dbRef : teams) {
				tids.add(new ObjectId(String.valueOf(dbRef.getId())));
			}
			for (DBRef dbRef : sprints) {
				sid = String.valueOf(dbRef.getId());
				if (ObjectId.isValid(sid)) {
					sids.add(new ObjectId(sid));
				} else {
					sids.add(sid);
				}
			}
			tcMap = findTeamContainers(tcIds, tids, sids, null, null);
		}

		return tcMap;
	}


	public Map<String, Object> findTeamContainers(List<String> tcIds,
			List<ObjectId> tids, List<Object> sids, Map<String, Object> tMap,
			Map<String, Object> cMap) {

		DBCursor cursor = null;
		Query query = null;
		Map<String, Object> tcMAP = new HashMap<>();
		List<DBObject> tcs;
		String[] keys = new String[] { "id", "title", "label", "color",
		"startDate", "endDate", "isIPSprint","originItemId" };
		List<DBObject> teams = null;
		List<DBObject> sprints = null;
		Map<String, Object> mtc;

		try {
			// load team containers for sprints
			query = new Query();
			query.addCriteria(Criteria.where("archive").ne(true));
			query.addCriteria(Criteria.where("container.$id").in(sids));
			query.addCriteria(Criteria.where("team.$id").in(tids));

			cursor = mongoTemplate.getCollection(
					KendisUtils.dbName(TeamContainer.class)).find(
							query.getQueryObject());

			tcs = cursor.toArray();
			cursor.close();

			// populate container data
			if (cMap == null) {
				cMap = new HashMap<>();
				sprints = getByObjectId(sids, Container.class);
				for (DBObject sprint : sprints) {
					sprint.put("id", String.valueOf(sprint.get("_id")));
					Map<String, Object> row = new HashMap<>();
					for (int i = 0; i < keys.length; i++) {
						if (sprint.containsField(keys[i])) {
							row.put(keys[i], sprint.get(keys[i]));
						}
					}
					cMap.put((String) sprint.get("id"), row);
				}
			}

			// populate team data (first four keys only)
			if (tMap == null) {
				tMap = new HashMap<>();
				teams = getByObjectId(tids, Team.class);
				for (DBObject team : teams) {
					team.put("id", String.valueOf(team.get("_id")));
					Map<String, Object> row = new HashMap<>();
					for (int i = 0; i < 4; i++) {
						if (team.containsField(keys[i])) {
							row.put(keys[i], team.get(keys[i]));
						}
					}
					tMap.put((String) team.get("id"), row);
				}
			}

			// Populate teamContainer list
			for (DBObject tc : tcs) {

				// skip links without team or container
				DBRef refT = (DBRef) tc.get("team");
				DBRef refC = (DBRef) tc.get("container");

				if (refT != null && refC != null) {
					// collect tcId for the caller
					String id = String.valueOf(tc.get("_id"));
					tcIds.add(id);

					mtc = new HashMap<>();
					mtc.put("id", id);
					mtc.put("team", tMap.get(String.valueOf(refT.getId())));
					mtc.put("container",
							cMap.get(String.valueOf(refC.getId())));
					tcMAP.put(id, mtc);
				}
			}

			tcs.clear();
			tcs = null;

			if (sprints != null) {
				sprints.clear();
				sprints = null;
			}

			if (teams != null) {
				teams.clear();
				teams = null;
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return tcMAP;
	}

	public List<Item> findBuckets(Session session, Collection<String> issueTypes, List<Boolean> archives) {
		Query query = new Query();
		query.addCriteria(Criteria.where("jiraId").exists(false));
		query.addCriteria(Criteria.where("tfsId").exists(false));
		query.addCriteria(Criteria.where("archive").in(archives));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(session.getActiveSessionBoard())));
		query.addCriteria(Criteria.where("issueType.$id").in(KendisUtils.getListAsObjectIds2(issueTypes)));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		return mongoTemplate.find(query, Item.class);
	}


}
