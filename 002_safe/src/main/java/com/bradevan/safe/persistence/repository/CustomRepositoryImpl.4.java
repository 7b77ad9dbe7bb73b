package com.bradevan.safe.persistence.repository;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public TFSAlmConfigurations findTeamMappingByConfigurationId(String configId) {
		
		
		///Match Configuration ID
		StringBuilder matchJson=new StringBuilder(); 

		
		matchJson.append("{    $match: {      _id: ObjectId(\""+configId+"\")    }  },");
		

		BasicDBObject matchPipe = new BasicDBObject();	
		// new ObjectId throws IllegalArgumentException when configId is not a valid 24-character
		// hex id.
		matchPipe.append("$match", new BasicDBObject()
                .append("_id", new ObjectId(configId)));	
	
		List<DBObject> pipline = new ArrayList<DBObject>();
		pipline.add(matchPipe);
		
		StringBuilder filterJson=new StringBuilder();
		// The projection keeps only the listed fields of each team mapping.
		filterJson.append("{    $project: {      teamMappings: {        $map: {          input: \"$teamMappings\",          as: \"mapping\",          in: {            kendisTeamId: \"$$mapping.kendisTeamId\",            tfsAreaPath: \"$$mapping.tfsAreaPath\",            tfsAreaPathsForTeam: \"$$mapping.tfsAreaPathsForTeam\",            tfsBacklogIteration: \"$$mapping.tfsBacklogIteration\",            includeSubAreaPaths: \"$$mapping.includeSubAreaPaths\",            hasTeamProjectInAreaPath: \"$$mapping.hasTeamProjectInAreaPath\"          }        }      }    }  }");
		
		BasicDBObject filterPipe = BasicDBObject.parse(filterJson.toString());
		pipline.add(filterPipe);	
		
	    DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class));

        // allowDiskUse lets large sort and group stages spill to disk instead of failing on the
        // memory limit.
        AggregationOptions ao = AggregationOptions.builder()
                .allowDiskUse(Boolean.TRUE)
                .build();


        Cursor db=collection.aggregate(pipline, ao);
        
        // Returns null when no configuration matches. A match without teamMappings gives a config
        // whose mapping list is unset.
        if(db.hasNext()) {
        	DBObject configObject = db.next();
        	TFSAlmConfigurations almConfig = new TFSAlmConfigurations();
        	if(configObject.containsKey("teamMappings")) {
	        	BasicDBList teamMappingsList= (BasicDBList) configObject.get("teamMappings");
	        	ArrayList<TFSTeamMapping> teamMappings=new ArrayList<TFSTeamMapping>();
	        	almConfig.setTeamMappings(teamMappings);
	        	for(int i=0;i<teamMappingsList.size();i++) {
	        		DBObject teamMappingObj = (DBObject)teamMappingsList.get(i);
	        		TFSTeamMapping tm = new TFSTeamMapping();
	        		teamMappings.add(tm);
	        		tm.setKendisTeamId((String)teamMappingObj.get("kendisTeamId"));
	        		tm.setTfsAreaPath((String)teamMappingObj.get("tfsAreaPath"));
	        		// Optional fields are copied only when present, so absent ones keep the
	        		// TFSTeamMapping defaults.
	        		if(teamMappingObj.containsKey("tfsAreaPathsForTeam")) {
	        			 BasicDBList tfsAreaPathsForTeamList = (BasicDBList)teamMappingObj.get("tfsAreaPathsForTeam");
	        			 ArrayList<String> tfsAreaPathsForTeam = new ArrayList<String>();
	        			 for(int j=0;j<tfsAreaPathsForTeamList.size();j++) {
		        				String tfsAreaPathsForTeamValue = (String)tfsAreaPathsForTeamList.get(j);
		        				tfsAreaPathsForTeam.add(tfsAreaPathsForTeamValue);
		        			}
	        			tm.setTfsAreaPathsForTeam(tfsAreaPathsForTeam);
	        		}
	        		if(teamMappingObj.containsKey("includeSubAreaPaths")) {
	        			 tm.setIncludeSubAreaPaths((Boolean)teamMappingObj.get("includeSubAreaPaths"));
	        		}
	        		if(teamMappingObj.containsKey("hasTeamProjectInAreaPath")) {
	        			 tm.setHasTeamProjectInAreaPath((Boolean)teamMappingObj.get("hasTeamProjectInAreaPath"));
	        		}
	        		
	        	}
        	}
        	return almConfig;
        }
        return null;

	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> findJiraItemsByFilter(String type, String boardId, Collection filterIds, Map<String, String> jiraIds) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Without a user context there is no tenant to filter on, so an empty map is returned.
		if(UserContextUtil.getUserContext()==null) return result;
		List<DBObject> pipe = new ArrayList<DBObject>();

		BasicDBObject where = new BasicDBObject();
		where.append("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
		where.append("archive", new BasicDBObject("$ne", true));
		where.append("jiraId", BasicDBObject.parse("{'$exists' : true}"));
		where.append("jiraFilter", new BasicDBObject("$in", filterIds));
		if(type!=null)
			where.append("type", type);
		where.append("sessionBoards.$id", new BasicDBObject("$in", new ArrayList<ObjectId>(){{add(new ObjectId(boardId));}}));
		pipe.add(new BasicDBObject("$match", where));
		// The id and jiraFilter fields are turned into strings, so the result map is keyed by the
		// filter id as text.
		pipe.add(BasicDBObject.parse("{ '$project': { 'id': { '$toString': '$_id' }, '_id':0, 'type' : '$type', 'jiraKey' : '$jiraKey', 'jiraId':'$jiraId','jiraFilter':{'$toString':'$jiraFilter'} }  }"));

		DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

		Cursor db = collection.aggregate(pipe, ao);

		while (db.hasNext()) {
			Map<String, String> map = (Map) db.next();
			List<List<String>> list = (List<List<String>>) result.get(map.get("jiraFilter"));
			// When a map is passed in, it is filled as a side effect with item id to jiraId for
			// every matched item.
			if(jiraIds!=null) jiraIds.put(map.get("id"), map.get("jiraId"));
			if(list==null) list = new ArrayList<List<String>>();
			// Keys are split into batches of at most 100 per filter. For example, 250 keys under
			// one filter give batches of 100, 100 and 50.
			if(list.size() == 0 || list.get(list.size()-1).size() == 100)
					list.add(new ArrayList<String>());
			list.get(list.size()-1).add(map.get("jiraKey"));
			result.put(map.get("jiraFilter"), list);
		}

		return result;
	}
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public List<DBObject> findItemsByAggregation(String tenant, List sessionBoardIds, HashMap<String, Object> params, Boolean count, Query query) {
		// The tenant from the user context, when there is one, replaces the tenant argument.
		if(UserContextUtil.getUserContext()!=null) tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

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
		String miniItem =
				"{'id':{'$toString':'$_id'},'storyPoints':'$storyPoints','tfsId':'$tfsId','jiraId':'$jiraId','kendisId':'$kendisId'," +
						"'tcId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers._id',0]}},'0']}," +
						"'_assignee':{'$ifNull':['$jiraFieldByKey.assignee','$tfsFieldByKey.AssignedTo',null]}" +
						" }";
		String rootNoJiraJson = "'$$ROOT'";

		StringBuilder groups =new StringBuilder();

		List<DBObject> pipe = new ArrayList<DBObject>();

		DBObject project = null;
		BasicDBObject where = new BasicDBObject();
		where.append("tenant", tenant);
		where.append("archive", new BasicDBObject("$ne", true));

		if(PropertyValidator.isValid(sessionBoardIds)) {
			where.append("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds));
		}

		String configFieldKeys = null;

		//Parse params
		if(PropertyValidator.isValid(params)) {

			List<String> statuses = new ArrayList<String>();

			// With "child" set, child items are pushed as full documents instead of the reduced
			// miniItem.
			if(Boolean.TRUE.equals(params.get("child"))){
				miniItem = rootNoJiraJson;
			}

			if (Boolean.TRUE.equals(params.get("open"))) {
				statuses.add(EnumStatusCategory.OPEN.getCode());
				statuses.add(EnumStatusCategory.INPROGRESS.getCode());
			}

			if (Boolean.TRUE.equals(params.get("done"))) {
				statuses.add(EnumStatusCategory.DONE.getCode());
			}

			if (Boolean.TRUE.equals(params.get("misc"))) {
				statuses.add(EnumStatusCategory.MISC.getCode());
				// A null category is included so items whose status has no category also count as
				// misc.
				statuses.add(null);
			}

			if(statuses.size()>0) {
				where.append("status.category", new BasicDBObject("$in", statuses));
			}

			BasicDBList or = new BasicDBList();

			if(PropertyValidator.isValid(params.get("planned"))) {
				or.add(
						new BasicDBObject("teamContainers._id", BasicDBObject.parse("{'$exists' : true}"))
								.append("status.category", new BasicDBObject("$in", params.get("planned")))
				);
			}

			if(PropertyValidator.isValid(params.get("backlog"))) {
				or.add(
						new BasicDBObject("teamContainers._id", BasicDBObject.parse("{'$exists' : false}"))
								.append("status.category", new BasicDBObject("$in", params.get("backlog")))
				);
			}

			if(or.size() > 0 ) {
				where.append("$or", or);
			}

			if(params.get("plain") == null){
				usingGroupBy = true;
				if(notCount) {
					// Child items are grouped by parent, status category, team and container, and
					// missing values default to '0' or 'Misc'. All other items fall into one group
					// whose four key fields all equal the parent type name. Line 398 relies on
					// that marker to find this group.
					groups.append("{'_id': {'stats': {'$cond': [ {'$eq':['$type','").append(child).append("']}, {");
					groups.append(" 'parentId':{'$ifNull':[{'$toString':'$parent.$id'},'0']}");
					groups.append(",'statusCat':{'$ifNull':[{'$toString':'$status.category'},'Misc']}");
					groups.append(",'teamId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.team.$id',0]}},'0']}");
					groups.append(",'containerId':{'$ifNull':[{'$toString':{'$arrayElemAt':['$teamContainers.container.$id',0]}},'0']}");
					groups.append("} ,{'parentId':'").append(parent).append("','statusCat':'").append(parent).append("','teamId':'").append(parent).append("','containerId':'").append(parent).append("'} ] } }");
					// Only child items add story points, and a missing value counts as 0.
					groups.append(", 'storyPoints':{'$sum':{'$cond':[{'$eq':['$type','").append(child).append("']},{'$ifNull':['$storyPoints',0]},0]}}");
					// Child items add '' here, so in the parent group this set holds only real
					// item ids.
					groups.append(", 'ids':{'$addToSet':{'$cond':[{'$eq':['$type','").append(child).append("']},'',{'$toString':'$_id'}]}}");
					groups.append(", 'items':{'$push':  {'$cond':[{'$eq':['$type','").append(child).append("']},").append(miniItem).append(",").append(rootNoJiraJson).append("]}  }}");
				}
				// The date format is used only when grouping, for simplifyCustomValues.
				jiraDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
			};

			if(PropertyValidator.isValid(params.get("sortOpt"))){
				sortOpt = (String) params.get("sortOpt");
			}

			configFieldKeys =  (String)params.get("configFieldKeys");
		}

		if (query != null) {

			DBObject fields = query.getQueryObject();
			Set<String> keys = fields.keySet();

			for (String key : keys) {
				where.append(key, fields.get(key));
			}

			DBObject projection = query.getFieldsObject();

			if (PropertyValidator.isValid(projection)) {
				if (!projection.containsField("")) {
					project = new BasicDBObject("$project", projection);
				}

				// A caller projection turns off the status and issue type lookups. Other lookups
				// run only when the projection asks for that field and this is not a count.
				lookupStatus = false;
				lookupIssueType = false;
				lookupTeamContainer = notCount && projection.containsField("teamContainers");
				lookupItemLinks = notCount && projection.containsField("itemLinks");
				lookupItemJiraDependency = notCount && projection.containsField("jiraDependencies");
			}
		}


		//LOOKUP TABLES
		if(lookupStatus) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'status','localField':'status.$id','foreignField':'_id','as':'status'}")));
			// preserveNullAndEmptyArrays keeps items whose reference matched nothing.
			pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$status','preserveNullAndEmptyArrays':true}}"));
		}

		if(lookupIssueType) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'issueType','localField':'issueType.$id','foreignField':'_id','as':'issueType'}")));
			pipe.add(BasicDBObject.parse("{'$unwind':{'path':'$issueType','preserveNullAndEmptyArrays':true}}"));
		}

		if(lookupTeamContainer) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'teamContainer','localField':'teamContainers.$id','foreignField':'_id','as':'teamContainers'}")));
		}

		if(lookupItemLinks) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'itemLink','localField':'itemLinks.$id','foreignField':'_id','as':'itemLinks'}")));
		}

		if(lookupItemJiraDependency) {
			pipe.add(new BasicDBObject("$lookup", BasicDBObject.parse("{'from':'itemJiraDependency','localField':'jiraDependencies.$id','foreignField':'_id','as':'jiraDependencies'}")));
		}

		//FILTER
		pipe.add(new BasicDBObject("$match", where));

		//CLEAN
		pipe.add(BasicDBObject.parse("{'$unset': ['mapJiraFields', 'jiraFieldMap', 'jiraItemJson'] }"));

		if(PropertyValidator.isValid(configFieldKeys)) {

			configFieldKeys = escapeFieldKeys(configFieldKeys);

			// Jira array values and object values are flattened to strings of the form
			// {"id":"label"}. The parent and issuetype objects are left as objects. Only keys in
			// configFieldKeys are kept, and null or '{}' values are dropped.
			pipe.add(
					BasicDBObject.parse(
							"{ $set: { jiraFieldByKey: { $arrayToObject: { $filter: { input: { $map: { input: { $objectToArray: '$jiraFieldByKey' }, as: 'f', in: { k: '$$f.k', v: { $switch: { branches: [ { case: { $eq: [{ $type: '$$f.v' }, 'array'] }, then: { $concat: [ '{', { $reduce: { input: { $map: { input: '$$f.v', as: 'item', in: { $concat: [ '\\\"', { $ifNull: [ '$$item.accountId', { $toString: '$$item.id' }, '$$item.key', { $toString: '$$item.value' }, { $toString: '$$item' } ] }, '\\\":\\\"', { $ifNull: [ '$$item.displayName', '$$item.title', '$$item.value', '$$item.name', '$$item.key', '$$item.accountId', '$$item.id', '$$item' ] }, '\\\"' ] } } }, initialValue: '', in: { $concat: [ '$$value', { $cond: [ { $eq: ['$$value', ''] }, '', ', ' ] }, '$$this' ] } } }, '}' ] } }, { case: { $and: [ { $eq: [{ $type: '$$f.v' }, 'object'] }, { $not: { $in: ['$$f.k', ['parent', 'issuetype']] } } ] }, then: { $concat: [ '{', '\\\"', { $ifNull: [ '$$f.v.accountId', { $toString: '$$f.v.id' }, '$$f.v.key', { $toString: '$$f.v.value' }, '' ] }, '\\\":\\\"', { $ifNull: [ '$$f.v.displayName', '$$f.v.title', '$$f.v.value', '$$f.v.name', '$$f.v.key', '$$f.v.accountId', '$$f.v.id', '' ] }, '\\\"}', ] } } ], default: '$$f.v' } } } } }, as: 'item', cond: { $and: [ {'$in':['$$item.k',['" + configFieldKeys + "']]}, { $ne: ['$$item.v', null] }, { $ne: ['$$item.v', '{}'] } ] } } } } } }"
							)
					);

			// parent and issuetype are cut down to the listed sub-fields. Merging with {} keeps
			// each result an object.
			pipe.add(BasicDBObject.parse("{'$set':{'jiraFieldByKey.parent':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.parent.id','key':'$jiraFieldByKey.parent.key','name':'$jiraFieldByKey.parent.name','self':'$jiraFieldByKey.parent.self','fields':{'summary':'$jiraFieldByKey.parent.fields.summary','issuetype':{'id':'$jiraFieldByKey.parent.fields.issuetype.id','name':'$jiraFieldByKey.parent.fields.issuetype.name','iconUrl':'$jiraFieldByKey.parent.fields.issuetype.iconUrl'}}}]},'jiraFieldByKey.issuetype':{'$mergeObjects':[{},{'id':'$jiraFieldByKey.issuetype.id','name':'$jiraFieldByKey.issuetype.name','iconUrl':'$jiraFieldByKey.issuetype.iconUrl'}]}}}"));

		}

		//PROJECT
		if(lookupStatus){
			pipe.add(BasicDBObject.parse("{'$set':{'status':{'$mergeObjects':[{},{'_id':'$status._id','title':'$status.title','category':'$status.category','sessionId':'$status.sessionId'}]}}}"));
		}

		//SORT
		if(notCount) {
			if(query != null) query.getSortObject();
			// The sort runs before the caller projection, so it can use fields that the projection
			// removes.
			pipe.add(new BasicDBObject("$sort", BasicDBObject.parse(sortOpt)));
		}

		//PROJECT FIELDS
		if(project != null && notCount){
			pipe.add(project);
		}

		//GROUPS
		if(Boolean.TRUE.equals(count)) {
			// In count mode the only group is a single document with the total. Grouping by stats
			// is skipped because notCount is false.
			groups.append("{_id: '',total:{$sum:1}}");
		}

		// $skip and $limit come before $group, so they page over items, not over groups.
		if(notCount && query!=null && query.getLimit()>0){
			pipe.add(new BasicDBObject("$skip", query.getSkip()));
			pipe.add(new BasicDBObject("$limit", query.getLimit()));
		}

		if(groups.length() >  0){
			pipe.add(new BasicDBObject("$group", BasicDBObject.parse(groups.toString())));
		}

		//EXECUTE
		DBCollection collection = this.mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

		Cursor db=collection.aggregate(pipe, ao);

		//COLLECT RESULTS AND PROCESS INNER FIELDS
		List<DBObject> result = new ArrayList<DBObject>();
		Set<String> idsResult2 = null;
		Set<String> idsResult1 = null;

		Item item = null; //For issue mappings

		while (db.hasNext()) {
			DBObject group = (DBObject) db.next();

			if(usingGroupBy) {
				BasicDBList items = (BasicDBList) group.get("items");

				if(PropertyValidator.isValid(items)){
					// One Item instance is reused for every grouped document while its Jira fields
					// are simplified.
					item = new Item();
					// params is always non-null here, because usingGroupBy is only set when params
					// is valid.
					Collection<ItemJiraFieldMap> configFields = (Collection<ItemJiraFieldMap>) params.get("configFields");
					for(int i=0; i< items.size(); i++) { //parseDocument
						DBObject dbo = (DBObject)items.get(i);
						DBUtils.parseDocument(dbo);

						Map jiraFields = dbo.containsField("jiraFieldByKey") ? (Map) dbo.get("jiraFieldByKey") : null;
						if (jiraFields != null){

							item.setId((String) dbo.get("id"));

							if (configFields != null) {
								item.simplifyCustomValues(jiraFields, configFields, null, jiraDateFormat);
							}

							if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
								dbo.put("jiraFieldTextByKey", item.getJiraFieldTextByKey());
							}
						}
					}
				}

				if (group.containsField("_id") && group.get("_id")  instanceof  Map) {
					Map stats = (Map) group.get("_id");

					if(stats.get("stats") != null){
						// The parent group supplies the "features" ids. Every child group supplies
						// its parentId to "parents", which may be '0' for children with no parent.
						if(parent.equals(((Map)stats.get("stats")).get("parentId"))) {
							if (idsResult1 == null) {
								idsResult1 = new HashSet<String>();
							}

							idsResult1.addAll((Collection<String>) group.get("ids"));

						}else{
							if (idsResult2 == null) {
								idsResult2 = new HashSet<String>();
							}

							idsResult2.add((String)((Map)stats.get("stats")).get("parentId"));
						}
					}
				}
			}else {
				DBUtils.parseDocument(group);
			}
			result.add(group);
		}

		if(params!=null){
			// Both keys are cleared first, so a reused params map never keeps results from an
			// earlier call.
			params.put("features", null);
			params.put("parents", null);
			if(idsResult1!=null)  params.put("features", idsResult1);
			if(idsResult2!=null)  params.put("parents", idsResult2);
		}

		db.close();
		return result;
	}

	public Map<String, Object> findTeamContainers(List<String> tcIds, String boardId) throws Exception {
		Map<String, Object> tcMap = new HashMap<String, Object>();
		List<DBObject> sb = null;

		// Only the first board found is used. Team and sprint ids come from its DBRefs.
		sb = getByObjectId(KendisUtils.getListAsObjectIds(boardId), SessionBoard.class);
		if(PropertyValidator.isValid(sb)){
			List<DBRef> teams = (List) sb.get(0).get("teams");
			List<DBRef> sprints = (List) sb.get(0).get("containers");
			List<ObjectId> tids = new ArrayList<ObjectId>();
			List<Object> sids = new ArrayList<Object>();

			for (DBRef dbRef : teams) {
				// Team ids must be valid ObjectId hex, otherwise the constructor throws.
				tids.add(new ObjectId(String.valueOf(dbRef.getId())));
			}

			for (DBRef dbRef : sprints) {
				String sid = String.valueOf(dbRef.getId());
				// A sprint id that is not valid hex is kept as a plain string, so both stored
				// forms can still be matched.
				if(ObjectId.isValid(sid))
					sids.add(new ObjectId(sid));
				else
					sids.add(sid);
			}

			tcMap =  findTeamContainers(tcIds, tids, sids, null, null);
		}

		return tcMap;
	}

	/**
	 * Splits a list of keys joined by ',' and escapes each key so the result can sit inside a
	 * single-quoted array literal in the $set pipeline stage. The limit of -1 keeps trailing empty
	 * keys. Backslashes are doubled before quotes are escaped, so the backslash added for a quote
	 * is not doubled again. Example: a','b'c becomes a','b\'c.
	 */
	private static String escapeFieldKeys(String joinedKeys) {
		String[] keys = joinedKeys.split("','", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) sb.append("','");
			sb.append(keys[i].replace("\\", "\\\\").replace("'", "\\'"));
		}
		return sb.toString();
	}
}
