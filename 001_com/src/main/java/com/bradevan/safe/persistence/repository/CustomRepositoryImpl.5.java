package com.bradevan.safe.persistence.repository;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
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
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
public class CustomRepositoryImpl<T> implements CustomRepository {
	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private ItemRepository itemRepository;

	public void addItemsAsBuckets(Session session) {
		Set<String> types = session.getBuckets().keySet();
		Map<String, Integer> exists = new HashMap<>();
		List<String> almIds = new ArrayList<>();
		// The null entry makes the $in also match issue types that have no almAccountId, so
		// account-less buckets are fetched alongside the account's own.
		almIds.add(null);
		if (PropertyValidator.isValid(session.getAlmConfigurations())) {
			almIds.add(session.getAlmConfigurations().get(0).getAlmAccount().getId());
		} else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			almIds.add(session.getTfsAlmConfigurations().getAlmAccount().getId());
		}
		Query query = new Query();
		query.addCriteria(Criteria.where("isBucket").is(true));
		query.addCriteria(Criteria.where("almAccountId").in(almIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		List<IssueType> iTypes = mongoTemplate.find(query, IssueType.class);
		// True, false and null together match items whatever their archive flag, including those
		// without one, so already archived buckets can be revived.
		List<Boolean> archive = new ArrayList<>();
		archive.add(true);
		archive.add(false);
		archive.add(null);
		List<String> ids = iTypes.stream().map(IssueType::getId).collect(Collectors.toList());
		// Session bucket keys are added so that items for bucket types outside the tenant's bucket
		// issue types are still found.
		ids.addAll(types);
		List<Item> items = findBuckets(session, ids, archive);
		// Index of each item in items, so exists maps a bucket type id to the item already
		// representing it.
		int index = 0;
		for (Item item : items) {
			// Any fetched bucket item not listed in the session, or every one when buckets are
			// disabled, is archived rather than deleted.
			if (session.getBucketEnabled() && session.getBuckets().containsKey(item.getIssueType().getId())) {
				exists.put(item.getIssueType().getId(), index);
				item.setArchive(false);
			} else {
				item.setArchive(true);
			}

			index++;
		}
		if (session.getBucketEnabled()) {
			List<SessionBoard> boards = new ArrayList<>();
			boards.add(new SessionBoard(session.getActiveSessionBoard()));
			// The workflow must have at least one OPEN status, or statuses.get(0) below throws.
			List<Status> statuses = statusRepository.findByWorkFlowAndCategory(session.getItemWorkFlow(),
					EnumStatusCategory.OPEN.getCode());
			for (String typeId : types) {
				// Creates one Feature item for each configured bucket type that has no item yet;
				// all new items share the same boards list.
				if (!exists.containsKey(typeId) && exists.get(typeId) == null) {
					Item _new = new Item();
					_new.setId(String.valueOf(ObjectId.get()));
					_new.setIssueType(new IssueType());
					_new.setTitle(session.getBuckets().get(typeId).getTitle());
					_new.getIssueType().setId(typeId);
					_new.setSessionBoards(boards);
					_new.setType(Item.Type.Feature.name());
					_new.setStatus(statuses.get(0));
					items.add(_new);
				} else if (exists.get(typeId) != null && exists.get(typeId) < items.size()) {
					items.get(exists.get(typeId)).setTitle(session.getBuckets().get(typeId).getTitle());
				}
			}
		}

		// Saves archived, revived and newly created items in one call.
		itemRepository.save(items);

	}

	@Override
	public void addAuditLogEntryInActiveSprintForSingleItem(Item item) {
		try {

			if (!PropertyValidator.isValid(item)) {
				return;
			}
			if (!isItemInActiveSprint(item)) {
				return;
			}
			User loggedInUser = PropertyValidator.isValid(UserContextUtil.getUserContext())
					&& PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())
							? UserContextUtil.getUserContext().getLoggedInUser()
							: null;
					TeamContainer teamContainer = PropertyValidator.isValid(item.getTeamContainers())
							? item.getTeamContainers().get(0)
							: null;
							// Cannot be empty here: isItemInActiveSprint returned false for items
							// without session boards.
							SessionBoard sessionBoard = item.getSessionBoards().get(0);
							String userName;
							if (PropertyValidator.isValid(loggedInUser)) {
								userName = loggedInUser.getUserName();
							} else {
								// No logged-in user means the change did not come from an
								// interactive request, so the log is attributed to "Webhook".
								userName = "Webhook";
							}
							if (PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(sessionBoard)) {
								addAuditLogEntryForSprintChange(userName, item, sessionBoard, teamContainer.getTeam(),
										teamContainer.getContainer());
							}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

	}

	private void addAuditLogEntryForSprintChange(String userName, Item item, SessionBoard board, Team team,
			Container container) {
		boolean isSpillOver = false;
		try {
			List<Item> items = Collections.singletonList(item);
			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
				List<String> teamIds = Collections.singletonList(team.getId());
				List<String> sprintIds = Collections.singletonList(container.getId());
				Map<String, Object> map = new HashMap<>();
				KendisUtils.putStartEndSprintParam(map, board, teamIds, sprintIds);
				saveSpillOverOver(userName, map, teamIds, sprintIds, null, null, isSpillOver, null, items,	false);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

	}

	/**
	 * An item counts as in an active sprint when its first team container's velocity record has a
	 * baseline audit log but no spill-over audit log yet.
	 */
	private boolean isItemInActiveSprint(Item item) {
		if (!PropertyValidator.isValid(item) || !PropertyValidator.isValid(item.getTeamContainers())
				|| !PropertyValidator.isValid(item.getSessionBoards())) {
			return false;
		}
		SessionBoard itemSessionBoard = item.getSessionBoards().get(0);
		TeamContainer teamContainer = item.getTeamContainers().get(0);
		if (PropertyValidator.isValid(teamContainer.getTeam()) && PropertyValidator.isValid(teamContainer.getContainer())
				&& PropertyValidator.isValid(itemSessionBoard)) {
			TeamSprintVelocity teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardIdAndTeamIdAndSprintId(
					itemSessionBoard.getId(), teamContainer.getTeam().getId(), teamContainer.getContainer().getId());
			if (!PropertyValidator.isValid(teamSprintVelocity)) {
				return false;
			}
			if (PropertyValidator.isValid(teamSprintVelocity.getLastBaseLineAuditLogId())
					&& !PropertyValidator.isValid(teamSprintVelocity.getLastSpillOverAuditLogId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<String, List<String[]>> removeEmptyCards(Collection<String> parentIds, boolean useThread) {
		// Company id and tenant are read on the calling thread, so the background thread needs no
		// user context.
		String cid = UserContextUtil.getUserContext().getCurrentCompany().getId();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		if(useThread) {
			new Thread(() ->{
				try {
					// Delays removal by 800 ms before querying; the async path always returns
					// null, so callers get no removed keys.
					Thread.sleep(800);			
					findAndRemoveEmptyCards(parentIds,cid,tenant);
				}catch(Exception e) {
					LOGGER.error("Error while finding and removing empty cards asynchronously for company {}." + StringUtils.getTraceString(e));
				}
			}).start();
		
			return null;
		}
		return findAndRemoveEmptyCards(parentIds,cid,tenant);
		
	}
	@Override
	public void removeEmptyCards(Collection<String> parentIds, String cid,String tenant) {
		new Thread(() ->{
			findAndRemoveEmptyCards(parentIds,cid,tenant);
		}).start();		

	}
	
	@Override
	public Map<String, List<String[]>> findAndRemoveEmptyCards(Collection<String> parentIds,String cid,String tenant) {
		Map<String, List<String[]>> keys = new HashMap<>();
		if(!PropertyValidator.isValid(cid) || !PropertyValidator.isValid(tenant)) {
			return null;
		}
		
		try {
			// Loads the parents themselves and their children in one query.
			List<Item> items = itemRepository.findByIdInOrParentIdInAndTeamContainersExists(parentIds, parentIds, true);
			Map<String, Integer> parentTCMap = new HashMap<>();
			Set<String> childTcs = new HashSet<>();
			// Maps each Feature's team container id to that Feature's position in items; only a
			// child's first team container counts as occupied.
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (!PropertyValidator.isValid(item.getTeamContainers())) {
					continue;
				}
				if (item.getType().equals(Item.Type.Feature.name())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						parentTCMap.put(tc.getId(), i);
					}
				}else {
					if (PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						childTcs.add(item.getTeamContainers().get(0).getId());
					}
				}
				
			}
			Set<String> parentTCsWithOutChild = Sets.difference(parentTCMap.keySet(), childTcs);
			
			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("sourceTeamContainerId");
			query.fields().include("targetTeamContainerId");
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// A parent team container linked on either side of any item link is kept.
			query.addCriteria(new Criteria().orOperator(Criteria.where("sourceTeamContainerId").in(parentTCsWithOutChild), Criteria.where("targetTeamContainerId").in(parentTCsWithOutChild)));
			
			List<ItemLink> links = mongoTemplate.find(query, ItemLink.class);
	
			Set<String> linkedTCs = new HashSet<>();
			for (ItemLink link : links) {
				linkedTCs.add(link.getSourceTeamContainerId());
				linkedTCs.add(link.getTargetTeamContainerId());
			}
			Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild, linkedTCs);
			
			Map<String, StringBuilder> itemToTCsMap = new HashMap<>();
			Set<ObjectId> itemIdsToUpdate = new HashSet<>();
			StringBuilder cases = new StringBuilder();
			for (String tcId : parentTCsWithOutDependencies) {
				Item item = items.get(parentTCMap.get(tcId));
				// Only items synced from TFS or Jira lose their empty team containers.
				if ((!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) || !PropertyValidator.isValid(item.getTeamContainers())) { // not sync do not remove empty board
					continue;
				}
				TeamContainer tc = null;
				
				if(PropertyValidator.isValid(item.getTeamContainers())) {
					int index = item.getTeamContainers().indexOf(new TeamContainer(tcId));
					if(index > -1 && index < item.getTeamContainers().size()) {
						tc = item.getTeamContainers().get(index);
					}
				}
				if (tc != null) {
					String itemId = item.getId();
					itemIdsToUpdate.add(new ObjectId(itemId));
					if(itemToTCsMap.get(itemId) == null) {
						itemToTCsMap.put(itemId, new StringBuilder());
					}
					if(itemToTCsMap.get(itemId).length() > 0) {
						itemToTCsMap.get(itemId).append(",");
					}
					// Builds a list such as ObjectId('a1'),ObjectId('b2') for use inside the $in
					// of the filter below.
					itemToTCsMap.get(itemId).append("ObjectId('")
					.append(tc.getId()).append("')");
					if (keys != null) {
						if (keys.get(itemId) == null) {
							keys.put(itemId, new ArrayList<>());
						}
						keys.get(item.getId()).add(new String[] { tc.getTeam().getId(), tc.getContainer().getId() });
					}
				}
			}
			if (itemIdsToUpdate.isEmpty()) {
				return null;
			}
			// One $switch branch per item, filtering out its empty team containers
			for(Map.Entry<String, StringBuilder> entry: itemToTCsMap.entrySet()) {
				String key = entry.getKey();
				StringBuilder val = entry.getValue();
				if(cases.length() > 0) {
					cases.append(",");
				}		
				// Each branch keeps the item's teamContainers whose $id is not in that item's
				// removal list.
				cases.append("{'case':{'$eq':['$_id',ObjectId('")
				.append(key)
						.append("')]},'then':{'$filter':{'input':'$teamContainers','cond':{'$not':{'$in':['$$this.$id',[")		
				.append(val.toString())
						.append("]]}}}}}");
				
			}
			if(cases.length() <= 0) {
				return null;
			}
			// Result looks like
			// {'teamContainers':{$switch:{branches:[...],default:'$teamContainers'}}}; the default
			// leaves any unmatched item's array unchanged.
			StringBuilder json = new StringBuilder("{");
			json.append("'teamContainers':{$switch:{branches:[")
					.append(cases.toString())
					.append("],default:'$teamContainers' } }");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));

			// Disk use is allowed so a large match does not fail on the aggregation memory limit.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", itemIdsToUpdate);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			// Writes only the recomputed teamContainers back onto the same documents;
			// whenNotMatched discard means no new documents are created.
			DBObject merge = new BasicDBObject("$merge",
					BasicDBObject.parse("{into:'item',whenMatched:'merge',whenNotMatched:'discard'}"));

			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			// The $merge stage does the write on the server and returns no documents, so the
			// cursor is closed straight away.
			Cursor db = collection.aggregate(pipeline, ao);
			db.close();
			if (keys == null) {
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

			// Notifies clients of the company that these board cells are now empty.
			PushSender.sendPushMsg(cid, gson.toJson(response));
			return keys;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}
	
}
