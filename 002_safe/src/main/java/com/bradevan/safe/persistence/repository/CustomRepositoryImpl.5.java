package com.bradevan.safe.persistence.repository;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("customRepository")
public  class CustomRepositoryImpl<T> implements CustomRepository {


	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);


	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private ItemRepository itemRepository;

	/**
	 * Builds a map from team container id to {id, team row, container row}. Each id found is also
	 * appended to tcIds. Archived team containers are excluded. Passing tMap or cMap reuses those
	 * rows, and passing null loads them from the database. On error the exception is logged and
	 * whatever was collected so far is returned.
	 */
	public Map<String, Object> findTeamContainers(List<String> tcIds, List<ObjectId> tids, List<Object> sids, Map<String, Object> tMap, Map<String, Object> cMap) {
		DBCursor cursor = null;
		Query query = null;
		Map<String, Object> tcMAP = new HashMap<String, Object>();
		List<DBObject> teams = null;
		List<DBObject> sprints = null;

		try {
			query = new Query();
			query.addCriteria(Criteria.where("archive").ne(true));
			query.addCriteria(Criteria.where("container.$id").in(sids));
			query.addCriteria(Criteria.where("team.$id").in(tids));

			cursor = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class))
			.find(query.getQueryObject());
			List<DBObject> tcs = cursor.toArray();
			cursor.close();

			String[] keys = new String[] {"id", "title", "label", "color", "startDate", "endDate", "isIPSprint", "originItemId"};
			if(cMap ==  null) {
				cMap = new HashMap<>(); 
				sprints = getByObjectId(sids, Container.class);
				for(DBObject sprint : sprints) {
					sprint.put("id", String.valueOf(sprint.get("_id")));
					Map<String, Object> row = new HashMap<>();
					for(int i=0; i<keys.length; i++) {
						if(sprint.containsField(keys[i])) {
							row.put(keys[i], sprint.get(keys[i]));
						}
					}
					cMap.put((String)sprint.get("id"), row);
				}
			}

			if(tMap ==  null) {
				tMap = new HashMap<>();
				teams = getByObjectId(tids, Team.class);
				for(DBObject team : teams) {
					team.put("id", String.valueOf(team.get("_id")));
					Map<String, Object> row = new HashMap<>();
					// Team rows copy only the first four keys: id, title, label and color. The
					// sprint date and flag keys do not apply to teams.
					for(int i=0; i<4; i++) {
						if(team.containsField(keys[i])) {
							row.put(keys[i], team.get(keys[i]));
						}	
					}
					tMap.put((String)team.get("id"), row);
				}
			}

			for(DBObject tc : tcs) {
				DBRef refT = (DBRef)tc.get("team");
				DBRef refC =  (DBRef)tc.get("container");
				// Team containers without both references are skipped. A reference whose id is
				// absent from the row maps yields a null team or container.
				if(refT !=  null && refC != null) {
					String id = String.valueOf(tc.get("_id"));
					tcIds.add(id);

					Map<String, Object> mtc = new HashMap<>();
					mtc.put("id", id);
					mtc.put("team", tMap.get(String.valueOf(refT.getId())));
					mtc.put("container", cMap.get(String.valueOf(refC.getId())));

					tcMAP.put(id, mtc);

				}
			}

			tcs.clear();
			tcs = null;

			if(sprints != null) {
				sprints.clear();
				sprints = null;
			}
			if(teams != null) {
				teams.clear();
				teams = null;
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e)); 
		}
		return tcMAP;
	}

	/**
	 * Finds bucket items local to the app (no jiraId and no tfsId) on the session's active board
	 * for the given issue types and current tenant.
	 */
	public List<Item> findBuckets(Session session, Collection<String> issueTypes, List<Boolean> archives) {
		Query query = new Query();
		query.addCriteria(Criteria.where("jiraId").exists(false));
		query.addCriteria(Criteria.where("tfsId").exists(false));
		query.addCriteria(Criteria.where("archive").in(archives));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(
				new ObjectId(session.getActiveSessionBoard())));
		query.addCriteria(Criteria.where("issueType.$id").in(
				KendisUtils.getListAsObjectIds2(issueTypes)
				));
		query.addCriteria(Criteria.where("tenant").is(
				UserContextUtil.getUserContext().getCurrentCompany().getTenant()
				));		
		return mongoTemplate.find(query, Item.class);
	}

	/**
	 * Syncs bucket items with session.getBuckets(). Existing items of a configured type are
	 * unarchived and retitled, all others are archived. Types with no item get a new Feature item,
	 * but only while buckets are enabled.
	 */
	public void addItemsAsBuckets(Session session) {
		Set<String> types = session.getBuckets().keySet();
		Map<String, Integer> exists = new HashMap<>();
		List<String> almIds = new ArrayList<>();
		// The null entry also matches bucket issue types that have no almAccountId.
		almIds.add(null);

		if(PropertyValidator.isValid(session.getAlmConfigurations())) {
			// Only the first ALM configuration is used. The TFS configuration is used only when
			// there is no valid ALM configuration.
			almIds.add(session.getAlmConfigurations().get(0).getAlmAccount().getId());
		} else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			almIds.add(session.getTfsAlmConfigurations().getAlmAccount().getId());
		}

		Query query = new Query();
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("almAccountId").in(almIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		List<IssueType> iTypes = mongoTemplate.find(query, IssueType.class);
		List<Boolean> archive = new ArrayList<>();
		// A null in an $in list also matches documents where the field is missing, so items that
		// were never archived are found too.
		archive.add(true); archive.add(false); archive.add(null);

		List<String> ids = iTypes.stream().map(IssueType::getId).collect(Collectors.toList());
		ids.addAll(types);

		List<Item> items = findBuckets(session, ids, archive);

		int index = 0;
		for(Item item: items) {
			if(session.getBucketEnabled() && 
					session.getBuckets().containsKey(item.getIssueType().getId())) {
				// If several items share a type, the index of the last one wins, and only that
				// item is retitled.
				exists.put(item.getIssueType().getId(), index);
				item.setArchive(false);
			} else {
				item.setArchive(true);
			}
			index++;
		}

		if(session.getBucketEnabled()) {
			List<SessionBoard> boards = new ArrayList<>();
			boards.add(new SessionBoard(session.getActiveSessionBoard()));
			List<Status> statuses = statusRepository.findByWorkFlowAndCategory(
					session.getItemWorkFlow(),  
					EnumStatusCategory.OPEN.getCode()
					);

			for(String typeId: types) {
				if(!exists.containsKey(typeId) && exists.get(typeId) == null) {
					Item _new = new Item();
					_new.setId(String.valueOf(ObjectId.get()));
					_new.setIssueType(new IssueType());
					_new.setTitle(session.getBuckets().get(typeId).getTitle());
					_new.getIssueType().setId(typeId);
					_new.setSessionBoards(boards);
					_new.setType(Item.Type.Feature.name());
					// Assumes the workflow has at least one OPEN status; with none, get(0) throws
					// and nothing is saved.
					_new.setStatus(statuses.get(0));
					items.add(_new);
				} else {					
					if(exists.get(typeId)!=null && exists.get(typeId)< items.size()) {
						items.get(exists.get(typeId)).setTitle(session.getBuckets().get(typeId).getTitle());
					}
				}
			}
		}

		// Saves archived items as well as new and updated ones.
		itemRepository.save(items);
	}

	public void addAuditLogEntryInActiveSprintForSingleItem(Item item) {
		try {
			if (!(PropertyValidator.isValid(item))) {
				return;
			}

			if (!isItemInActiveSprint(item)) {
				return;
			}

			User loggedInUser = (PropertyValidator.isValid(UserContextUtil.getUserContext()) && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) ? UserContextUtil.getUserContext().getLoggedInUser() : null;
			TeamContainer teamContainer = PropertyValidator.isValid(item.getTeamContainers()) ? item.getTeamContainers().get(0) : null;
			SessionBoard sessionBoard = item.getSessionBoards().get(0);
			// With no logged-in user, for example on a webhook call, the entry is recorded under
			// "Webhook".
			String userName = PropertyValidator.isValid(loggedInUser) ? loggedInUser.getUserName() : "Webhook";
			if (PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(sessionBoard)) {
				addAuditLogEntryForSprintChange(userName, item, sessionBoard, teamContainer.getTeam(), teamContainer.getContainer());
			} 
		} catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex)); 
		}
	}

	/**
	 * Records a sprint change for one item against its team and sprint, always with spill-over
	 * off.
	 */
	private void addAuditLogEntryForSprintChange(String userName, Item item, SessionBoard board, Team team, Container container) {
		boolean isSpillOver = false;
		try {
			List<Item> itemsForAuditLog = Collections.singletonList(item);

			if(PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
				List<String> teamIds = Collections.singletonList(team.getId());
				List<String> sprintIds = Collections.singletonList(container.getId());
				Map<String, Object> map = new HashMap<>();
				KendisUtils.putStartEndSprintParam(map, board, teamIds, sprintIds);
				saveSpillOverOver(userName, map, teamIds, sprintIds, null, null, isSpillOver, null, itemsForAuditLog, false);
			}	
		} catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex)); 
		}

	}

	/**
	 * An item counts as in an active sprint only when its velocity record has a baseline audit log
	 * id and no spill-over audit log id. Only the item's first session board and first team
	 * container are checked.
	 */
	private boolean isItemInActiveSprint(Item item) {
		if (!(PropertyValidator.isValid(item)) || !(PropertyValidator.isValid(item.getTeamContainers()))
				|| !(PropertyValidator.isValid(item.getSessionBoards()))) {
			return false;
		}
		SessionBoard itemSessionBoard = item.getSessionBoards().get(0);
		TeamContainer teamContainer = item.getTeamContainers().get(0);
		if (!(PropertyValidator.isValid(teamContainer.getTeam())) || !(PropertyValidator.isValid(teamContainer.getContainer())) || !(PropertyValidator.isValid(itemSessionBoard))) {
			return false;
		}
		TeamSprintVelocity teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardIdAndTeamIdAndSprintId(itemSessionBoard.getId(), teamContainer.getTeam().getId(), teamContainer.getContainer().getId());
		if(!(PropertyValidator.isValid(teamSprintVelocity))) {
			return false;
		}
		return (PropertyValidator.isValid(teamSprintVelocity.getLastBaseLineAuditLogId()) && !(PropertyValidator.isValid(teamSprintVelocity.getLastSpillOverAuditLogId())));
	}

	///////////////////// REMOVES EMPTY CARDS ////////////////////////////////////////////////////////////////////////////////////////

	public Map<String, List<String[]>> removeEmptyCards(Collection<String> parentIds, boolean useThread) {
		// Company id and tenant are read here on the calling thread and passed in, so the worker
		// thread never reads the user context itself.
		final String cid = UserContextUtil.getUserContext().getCurrentCompany().getId();
		final String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		if(useThread) {
			new Thread(()-> {
				try {
					Thread.sleep(800); // short delay before the cleanup runs
					findAndRemoveEmptyCards(parentIds, cid, tenant, null);
				} catch (Exception e) {
					LOGGER.error("Error while finding and removing empty cards asynchronously for company {}." + StringUtils.getTraceString(e));
				}
			}).start();
			return null;
		} else {
			return findAndRemoveEmptyCards(parentIds, cid, tenant, null);
		}
	}

	public void removeEmptyCards(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {
		new Thread(() -> findAndRemoveEmptyCards(parentIds, cid, tenant, itemTcs)).start();
	}

	/**
	 * Removes a Feature's team container when no child item sits in it and no item link uses it as
	 * source or target. Returns null when cid or tenant is missing, when nothing qualifies, or on
	 * error. Otherwise it returns item id to [teamId, containerId] pairs and pushes them to the
	 * company.
	 */
	public Map<String, List<String[]>> findAndRemoveEmptyCards(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {

		Map<String, List<String[]>> keys = new HashMap<>();

		if (!(PropertyValidator.isValid(cid)) || !(PropertyValidator.isValid(tenant))) {
			return null;
		}

		try {
			// Fetches items/tcs and dependencies
			List<Item> items = itemRepository.findByIdInOrParentIdInAndTeamContainersExists(parentIds, parentIds, true);

			// Maps each Feature team container id to the index of its Feature in items, so the
			// owning item can be found later without another query.
			Map<String, Integer> parentTCMap = new HashMap<>();
			Set<String> childTcs = new HashSet<>();
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					if (item.getType().equals(Item.Type.Feature.name())) {
						for(TeamContainer tc : item.getTeamContainers()) {
							parentTCMap.put(tc.getId(), i);
						}
					} else if(PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						// Child items count only by their first team container.
						childTcs.add(item.getTeamContainers().get(0).getId());
					}
				}
			}

			// Guava's Sets.difference is a live view over both sets. Neither set is changed after
			// this point, so the view stays stable.
			Set<String> parentTCsWithOutChild = Sets.difference(parentTCMap.keySet(), childTcs); // Difference beween all parent tcs and child tcs

			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("sourceTeamContainerId");
			query.fields().include("targetTeamContainerId");
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(new Criteria().orOperator(
					Criteria.where("sourceTeamContainerId").in(parentTCsWithOutChild),
					Criteria.where("targetTeamContainerId").in(parentTCsWithOutChild)
					));
			List<ItemLink> links = mongoTemplate.find(query, ItemLink.class);
			Set<String> linkedTCs = new HashSet<>();
			for (ItemLink link : links) {
				linkedTCs.add(link.getSourceTeamContainerId());
				linkedTCs.add(link.getTargetTeamContainerId());
			}

			Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild, linkedTCs); // Difference beween all parent tcs and tcs with dependencies

			Map<String, StringBuilder> itemToTCsMap = new HashMap<>();
			Set<org.bson.types.ObjectId> itemIdsToUpdate = new HashSet<>();
			StringBuilder cases = new StringBuilder();
			for (String tcId : parentTCsWithOutDependencies) {
				Item item = items.get(parentTCMap.get(tcId));
				// Skips an item only when it has neither a TFS id nor a Jira id, so only items
				// with an ALM id lose cells.
				if(!(PropertyValidator.isValid(item.getTfsId())) && !(PropertyValidator.isValid(item.getJiraId()))) {
					continue;
				}

				if(!(PropertyValidator.isValid(item.getTeamContainers()))) {
					continue;
				}
				TeamContainer tc = null;
				if(PropertyValidator.isValid(item.getTeamContainers())) {
					int index = item.getTeamContainers().indexOf(new TeamContainer(tcId));
					if(index > -1 && index < item.getTeamContainers().size()) {
						tc = item.getTeamContainers().get(index);
					}
				}
				// With itemTcs given, only the one team container named for that item is removed.
				// With null, every qualifying container of the item is removed.
				if(tc != null && (itemTcs == null || tc.getId().equals(itemTcs.get(item.getId())))) {
					String itemId = item.getId();
					itemIdsToUpdate.add(new org.bson.types.ObjectId(itemId));
					if(itemToTCsMap.get(itemId) == null) {
						itemToTCsMap.put(itemId, new StringBuilder());
					}
					if(itemToTCsMap.get(itemId).length()>0) {
						itemToTCsMap.get(itemId).append(",");
					}
					// Collects the ids as shell-style ObjectId literals, because they are pasted
					// into the JSON text parsed below.
					itemToTCsMap.get(itemId).append("ObjectId('").append(tc.getId()).append("')");
					if(keys != null) {
						if(keys.get(itemId) == null) {
							keys.put(itemId, new ArrayList<>());
						}
						keys.get(item.getId()).add(new String[] {tc.getTeam().getId(), tc.getContainer().getId()});
					}
				}
			}

			if(itemIdsToUpdate.isEmpty()) {
				return null;
			}
			for(Map.Entry<String, StringBuilder> entry: itemToTCsMap.entrySet()) {
				String key = entry.getKey();
				StringBuilder val = entry.getValue();
				if(cases.length()>0) {
					cases.append(",");
				}
				// One $switch branch per item keeps only the teamContainers entries whose $id is
				// not listed. For example, an item with two qualifying containers gets one branch
				// listing both ids.
				cases.append("{'case':{'$eq':['$_id',ObjectId('").append(key).append("')]},'then':{'$filter':{'input':'$teamContainers','cond':{'$not':{'$in':['$$this.$id',[")
				.append(val.toString())
				.append("]]}}}}}");
			}
			if(cases.length()<=0) {
				return null;
			}

			StringBuilder json = new StringBuilder("{");
			json
			.append("'teamContainers':{$switch:{branches:[")
			.append(cases.toString())
			.append("],default:'$teamContainers' } }");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", itemIdsToUpdate);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			// Writes the computed teamContainers back into the same 'item' documents by _id.
			// whenNotMatched discard means the stage never inserts new documents.
			DBObject merge = new BasicDBObject("$merge", BasicDBObject.parse("{into:'item',whenMatched:'merge',whenNotMatched:'discard'}"));

			// Writes the filtered teamContainers back into the matched items
			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			Cursor db = collection.aggregate(pipeline, ao);
			db.close();

			if(keys == null) {
				return null;
			}

			Gson gson = new Gson();
			HashMap<String, Object> response = new HashMap<>();
			Map<String, Object> metaMap = new HashMap<>();
			response.put("type", "Board");
			metaMap.put("event", "EMPTY_CELL");
			metaMap.put("type", "Board");
			response.put("metaMap", gson.toJson(metaMap));
			response.put("removedTcKeys", keys);
			PushSender.sendPushMsg(cid, gson.toJson(response));

			return keys;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	///////////////////// END REMOVES EMPTY CARDS ////////////////////////////////////////////////////////////////////////////////

	public List<DBObject> findDependencies(final Set<String> logs, 
			Collection parentIds, 
			Collection childrenIds, 
			String tenant, 
			Class<?> clazz, 
			List<String> refs, 
			Set<String> refIds, 
			List<String> sessionBoardIds) {

		// Returns the link documents of the given tenant that touch any of the given ids. With no
		// ids the tenant filter alone applies, narrowed only by session boards when they are
		// given. Returns null when the tenant is missing or on error.
		if(PropertyValidator.isValid(tenant)) {
			try {
				Long startTime = new Date().getTime();
				List<String> ids = new ArrayList<>();

				// parentIds and childrenIds together feed the generic item-id fields. Each also
				// feeds its own feature or user-story fields.
				if(parentIds != null) ids.addAll(parentIds);
				if(childrenIds != null) ids.addAll(childrenIds);

				String dbname = KendisUtils.dbName(clazz);

				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));

				if(PropertyValidator.isValid(ids)) {
					query.addCriteria(new Criteria().orOperator(
							Criteria.where("sourceItemId").in(ids),
							Criteria.where("targetItemId").in(ids),
							Criteria.where("sourceFeatureId").in(parentIds),
							Criteria.where("targetFeatureId").in(parentIds),
							Criteria.where("sourceUserStoryId").in(childrenIds),
							Criteria.where("targetUserStoryId").in(childrenIds)
							));
				}

				if(PropertyValidator.isValid(sessionBoardIds)) {
					query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
				}

				DBCursor dbc = mongoTemplate.getCollection(dbname).find(query.getQueryObject());

				Long endTime = new Date().getTime();
				// Appends elapsed milliseconds for the query and for processing to logs.
				logs.add("query "+ dbname + " time : " + (endTime - startTime));
				startTime = endTime;

				DBObject dbo;
				List<DBObject> result = new ArrayList<>();
				while(dbc.hasNext()) {
					dbo = dbc.next();
					// Each document goes through DBUtils.parseDocument before being returned. refs
					// and refIds are passed through to it.
					DBUtils.parseDocument(dbo, clazz, refs, refIds);
					result.add(dbo);
				}
				endTime = new Date().getTime();
				logs.add("processing "+ dbname + " time : " + (endTime - startTime));
				startTime = endTime;

				return result;
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		return null;
	}
}
