/*
 * Builds and runs MongoDB queries and aggregation pipelines over the backlog item collection,
 * scoped to the tenant read from the Spring Security principal. Most read methods build a pipeline
 * in the same order: a base $match on tenant, row status, archive flag and the release train's
 * entry in artRelationMap; optional board and filter $match stages from getFilterPipeline; then
 * rollup, group, sort and paging stages from the helper builders. Cursor rows are then reshaped by
 * formatItemDbObject, and the parent and status ids seen are collected for follow-up repository
 * lookups. The streaming methods page through getBacklogItemsWithLevel or getBacklogGroupItems and
 * write each page as one JSON line. Other methods resolve an item's group, count planned and
 * unplanned children, walk subtrees and list custom field names and values.
 */
package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.api.dto.BacklogGroupItemsInfoDTO;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.querytools.PlannedIterationPathOrDatesFilterQueryFactory;
import com.bradevan.safe.persistence.querytools.UnplannedIterationPathOrDatesFilterQueryFactory;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mongodb.BasicDBList;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.User;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.safe.utils.UserContextUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.stream.Collectors;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {
	private final static Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);

	/**
	 * Used both for Spring Data queries and for raw DBCollection access, because the aggregation
	 * pipelines are built as DBObject lists and run through collection.aggregate.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	/**
	 * Read by the "Section" branch of getBacklogGroupItems to list a roadmap's sections, and by
	 * resolveSectionGroupId to match sections to a board.
	 */
	@Autowired
	private RoadmapSectionRepository roadmapSectionRepository;

	/**
	 * Builds the query object for the "planned-iteration-path-or-item-dates" filter rule in
	 * getFilterPipeline, from the rule's value and the release train id.
	 */
	@Autowired
	private PlannedIterationPathOrDatesFilterQueryFactory plannedIterationPathOverDatesFilterQueryFactory;

	/**
	 * Builds the query object for the "unplanned-iteration-path-or-item-dates" filter rule in
	 * getFilterPipeline.
	 */
	@Autowired
	private UnplannedIterationPathOrDatesFilterQueryFactory unplannedIterationPathOrDatesFilterQueryFactory;

	/**
	 * Supplies the MongoTemplate that handleArchivedGroups uses to read group documents from
	 * collections other than the backlog item collection.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	/**
	 * Finds live items of one backlog level in one release train whose title and/or almKey contain
	 * searchText, ignoring case, ordered by sequence. backlogLevel is parsed with
	 * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException. The result
	 * map holds the list under "items".
	 */
	@Override
	public Map<String, Object> searchBacklogItems(HashMap<String, Object> params) {
		String searchText = (String) params.get("searchText");
		String almId = (String) params.get("almId");
		String backlogLevelStr = (String) params.get("backlogLevel");
		String releaseTrainId = (String) params.get("releaseTrainId");
		// When allFields stays false, the projection below trims each item to almKey, id, title
		// and almItemId.
		boolean allFields = false;
		if (params.containsKey("allFields")) {
			allFields = (boolean) params.get("allFields");
		}
		boolean excludeAlmKey = false;
		boolean excludeTitle = false;
		if (params.containsKey("excludeAlmKey")) {
			excludeAlmKey = (boolean) params.get("excludeAlmKey");
		}
		if (params.containsKey("excludeTitle")) {
			excludeTitle = (boolean) params.get("excludeTitle");
		}
		Map<String, Object> result = new HashMap<>();
		// The tenant comes from the principal's context map; String.valueOf turns a missing entry
		// into the text "null", which is then matched literally.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		Query query = new Query();
		query.with(new Sort(Sort.Direction.ASC, "sequence"));
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
		query.addCriteria(tenantCriteria);

		if (PropertyValidator.isValid(almId)) {
			query.addCriteria(Criteria.where("almAccountId").is(almId));
		}
		// artRelation gives "artRelationMap.<trainId>", so these three criteria all test the
		// item's entry for this train: it belongs to the train, sits at the requested level and is
		// active there (rowStatus 0).
		query.addCriteria(Criteria.where(artRelation(releaseTrainId) + ".releaseTrainId")
				.is(releaseTrainId));
		query.addCriteria(Criteria.where(artRelation(releaseTrainId) + ".backlogLevel")
				.is(Integer.parseInt(backlogLevelStr)));
		query.addCriteria(
				Criteria.where(artRelation(releaseTrainId) + ".rowStatus").is(0));
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		// "i" makes each regex match case-insensitive, so searching "abc" finds a title "xABCx".
		String options = "i";
		// the search text is matched literally, not as a regular expression
		String searchPattern = searchText != null ? Pattern.quote(searchText) : null;
		Criteria searchCriteria = null;
		// excludeAlmKey is checked first, so when both flags are true only the title is searched;
		// with neither flag, title and almKey are combined with $or.
		if (excludeAlmKey) {
			searchCriteria = Criteria.where("title").regex(searchPattern, options);
			query.addCriteria(searchCriteria);
		} else if (excludeTitle) {
			searchCriteria = Criteria.where("almKey").regex(searchPattern, options);
			query.addCriteria(searchCriteria);
		} else {
			searchCriteria = new Criteria().orOperator(Criteria.where("title").regex(searchPattern, options),
					Criteria.where("almKey").regex(searchPattern, options));
			query.addCriteria(searchCriteria);
		}

		if (!allFields) {
			query.fields().include("almKey");
			query.fields().include("id");
			query.fields().include("title");
			query.fields().include("almItemId");
		}
		// The sort on sequence set at the top applies to this find, so items come back in train
		// order.
		List<BacklogItem> items = mongoTemplate.find(query, BacklogItem.class);
		result.put("items", items);
		return result;
	}
	
	
	/**
	 * Loads the given items of the tenant by id and runs the rollup stages on them, so each row
	 * carries derived fields such as childStoryPoints, childBoards and childrenStatuses unless
	 * params sets noRollup. Every id must be a valid hex ObjectId, and itemIds must be present.
	 * The result has "items" and, when fetchParents is true and parents exist, "parents".
	 */
	@Override
	public Map<String, Object> getBacklogItems(HashMap<String, Object> params) {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		String releaseTrainId = (String) params.get("releaseTrainId");
		ArrayList<String> itemIds = (ArrayList<String>) params.get("itemIds");
		Boolean fetchParents = (Boolean) params.get("fetchParents");
		if (fetchParents == null) {
			fetchParents = false;
		}
		Map<String, Object> result = new HashMap<>();
		ArrayList<ObjectId> itemIdsObj = new ArrayList<>();
		// new ObjectId throws IllegalArgumentException for a string that is not a valid hex id,
		// which aborts the whole call.
		itemIds.forEach(_id -> {
			itemIdsObj.add(new ObjectId(_id));
		});

		List<DBObject> pipelines = new ArrayList<DBObject>();

		BasicDBObject basicMatch = new BasicDBObject();
		// The tenant condition sits beside the $in, so ids belonging to another tenant simply
		// produce no row.
		basicMatch.append("_id", new BasicDBObject("$in", itemIdsObj));
		basicMatch.append("tenant", tenant);
		DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
		pipelines.add(finalMatchPipeline);
		// Rollup stages follow the match so $graphLookup only walks the trees of the requested
		// items.
		pipelines.addAll(getRollupPipeline(releaseTrainId, params));

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
		Cursor dbCursor = collection.aggregate(pipelines, ao);
		ArrayList<DBObject> items = new ArrayList<>();
		HashMap<String, String> parentMap = new HashMap<>();
		while (dbCursor.hasNext()) {
			DBObject item = dbCursor.next();
			// formatItemDbObject turns _id into a string "id", reduces status to {id} and drops
			// the child lists; putItemParentInMap reads parentRelationMap, which formatting leaves
			// in place, so the two can run in this order.
			formatItemDbObject(item);
			items.add(item);
			if(fetchParents) {
				putItemParentInMap(releaseTrainId, item, parentMap);
			}
		}
		// parentMap is only filled when fetchParents is true, so otherwise no "parents" key
		// appears in the result.
		if(!parentMap.isEmpty()) {
			List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
			result.put("parents", parents);
		}
		result.put("items", items);
		return result;
	}

	/**
	 * For each {releaseTrainId, baseItemId} link, returns an entry {rtId, item} when the item's
	 * relation for that train is active, where item is a bare BacklogItem holding only its id and
	 * a status carrying only an id. Full Status documents for the distinct status ids go under
	 * "statuses". Example: links (A, x) and (B, x), with x active in both trains, give two entries
	 * for x.
	 */
	@Override
	public Map<String, Object> getBatchItemsCompletion(HashMap<String, Object> params) {

		List<Map> baseItemLinks = (List<Map>) params.get("baseItemLinks");
		

		ArrayList<ObjectId> itemIdsObj = new ArrayList<>();
		// Groups train ids per item id; a link repeated in the input adds the train twice and so
		// yields two identical entries.
		HashMap<String, ArrayList<String>> releaseTrainsByItemId = new HashMap<>();

		// With no valid link list, itemIdsObj stays empty, the $in below matches nothing and
		// "items" comes back empty.
		if (PropertyValidator.isValid(baseItemLinks)) {
			for (Map link : baseItemLinks) {
				String releaseTrainId = (String) link.get("releaseTrainId");
				String baseItemId = (String) link.get("baseItemId");
				itemIdsObj.add(new ObjectId(baseItemId));
				ArrayList<String> rts = releaseTrainsByItemId.get(baseItemId);
				if (rts == null) {
					rts = new ArrayList<>();
					rts.add(releaseTrainId);
					releaseTrainsByItemId.put(baseItemId, rts);
				} else {
					rts.add(releaseTrainId);
				}
			}
		}

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

		Query query = new Query();

		// getQueryObject below carries only the criteria, so the order of allItems comes from the
		// explicit cursor sort on updatedBy, not from this Query sort.
		query.with(new Sort(Sort.Direction.ASC, "updatedBy"));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("_id").in(itemIdsObj));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject())
				.sort(new BasicDBObject("updatedBy", 1));
		List<DBObject> allItems = dbCursorPrefix.toArray();

		List<String> statusIds = new ArrayList<>();
		Map<String, String> statusIdMap = new HashMap<>();

		ArrayList<Map<String, Object>> finalItems = new ArrayList<>();

		for (DBObject itemData : allItems) {
			// One BacklogItem is built per document and the same instance is placed in every entry
			// produced for that document's trains.
			BacklogItem backlogItem = new BacklogItem();
			backlogItem.setId(String.valueOf(itemData.get("_id")));
			ArrayList<String> releaseTrainIds = releaseTrainsByItemId.get(backlogItem.getId());
			DBObject artRelationMap = (DBObject) itemData.get("artRelationMap");
			if (PropertyValidator.isValid(releaseTrainIds)) {
				for (String releaseTrainId : releaseTrainIds) {
					// A train with no entry in artRelationMap, or with a non-zero rowStatus,
					// contributes no entry.
					DBObject artRelation = (DBObject) artRelationMap.get(releaseTrainId);
					if (artRelation != null && (int) artRelation.get("rowStatus") == 0) {
						if (itemData.containsField("status")) {
							DBRef status = (DBRef) itemData.get("status");
							String statusId = String.valueOf(status.getId());
							Status st = new Status();
							st.setId(statusId);
							backlogItem.setStatus(st);
							// statusIdMap works as a set so each status id is requested from the
							// repository once, however many items share it.
							if (statusIdMap.get(statusId) == null) {
								statusIdMap.put(statusId, statusId);
								statusIds.add(statusId);
							}
						}
						HashMap<String, Object> itemEntry = new HashMap<>();
						itemEntry.put("rtId", releaseTrainId);
						itemEntry.put("item", backlogItem);
						finalItems.add(itemEntry);
					}
				}
			}
		}
		HashMap<String, Object> result = new HashMap<>();

		result.put("items", finalItems);

		// The "statuses" key is left out when no matched item had a status.
		if (!statusIds.isEmpty()) {
			List<Status> statuses = statusRepository.findStatusByIdIn(statusIds);
			result.put("statuses", statuses);
		}
		return result;
	}

	
	/**
	 * First-page parameters for streamBacklogItems: page 0 of batchSize rows, ascending StartDate
	 * order, fetchedBy left as references and statuses loaded. Paging values are stored as Strings
	 * because getBacklogItemsWithLevel casts them to String and streamBacklogItems parses them to
	 * advance the page.
	 */
	private Map<String, Object> prepareParamsForgetBacklogItemsWithLevel(int batchSize, RTFetchServiceRequestDTO requestObj) {
		Map<String, Object> params = new HashMap<>();
		params.put("pageStart", "0");
		params.put("pageSize", String.valueOf(batchSize));
		params.put("sortBy", "startDate");
		params.put("sortOrder", "1");
		params.put("boardId", String.valueOf(requestObj.getBoardId()));
		params.put("hierachLevel", String.valueOf(requestObj.getHierachLevel()));
		params.put("fetchFetchedByUser", false);
		params.put("loadStatuses", true);
		params.put("filter", requestObj.getFilter());
		return params;
	}
	
	/**
	 * Builds parameters that carry groupBy and no paging keys; given to getBacklogItemsWithLevel
	 * they would add group stages and leave $skip and $limit out of the items facet.
	 */
	private Map<String, Object> getParamsForFetchingOnlyGroups(RTFetchServiceRequestDTO requestObj) {
		Map<String, Object> params = new HashMap<>();
		params.put("boardId", String.valueOf(requestObj.getBoardId()));
		params.put("hierachLevel", String.valueOf(requestObj.getHierachLevel()));
		params.put("groupBy", requestObj.getGroupBy());
		params.put("fetchFetchedByUser", false);
		params.put("loadStatuses", true);
		return params;
	}


	/**
	 * Loop guard for processGroupId: true only when result["result"] is a Map whose "items" is a
	 * List that PropertyValidator accepts. With params from prepareParams, which set no groupBy,
	 * "items" is the BasicDBList of formatted rows, so an empty page returns false and ends that
	 * group's stream.
	 */
	private boolean validateResultGetBacklogGroupItems(Map<String, Object> result) {
		if(result == null || result.get("result") == null) {
			return false;
		}else {
			Object resultObj = result.get("result");
			if(resultObj instanceof Map) {
				Map<String, Object> resultitems = (Map<String, Object>)resultObj;
				Object itemsObj = resultitems.get("items");
				if(itemsObj instanceof List<?>) {
					List<DBObject> items = (List<DBObject>)itemsObj;
					if(!PropertyValidator.isValid(items)) {
						return false;
					}else {
						return true;
					}
				}else {
					return false;
				}
			}else {
				return false;
			}
		}
	}

	/**
	 * Loop guard for streamBacklogItems. result["result"] is the single facet row from
	 * getBacklogItemsWithLevel; false is returned only when it is missing or its items list is
	 * empty. Any other shape, such as a non-BasicDBObject result or a non-list items value, counts
	 * as valid.
	 */
	private boolean validateResultFromGetBacklogItemsWithLevel(Map<String, Object> result) {
		if(result == null || result.get("result")== null) {
			return false;
		}else {
			Object resultObj = result.get("result");
			if(resultObj instanceof BasicDBObject) {
				BasicDBObject resultDbObj =  (BasicDBObject)resultObj;
				Object itemsObj = resultDbObj.get("items");
				if(itemsObj instanceof List) {
					List<DBObject> items = (List)itemsObj;
					if(items.isEmpty()) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Streams pages of getBacklogItemsWithLevel as one JSON document per line, sleeping
	 * sleepTimeMs between pages. Each line is the whole result map: "result" with items and total,
	 * plus "statuses" and, when present, "parents". Failures are logged and rethrown to the
	 * caller.
	 */
	@Override
	public void streamBacklogItems(OutputStream outputStream, RTFetchServiceRequestDTO request, String releaseTrainId, int sleepTimeMs, int batchSize)
			throws Exception {
		try {
			// One mapper serves every page; it serializes the DBObject rows and the repository
			// entities held in the result map.
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> params = prepareParamsForgetBacklogItemsWithLevel(batchSize, request);
			Map<String, Object> result;
			while (true) {
				LOGGER.info("Going to Fetch items for page: " + params.get("pageStart"));
				result = getBacklogItemsWithLevel(releaseTrainId, params);
				LOGGER.info("Fetched items for page: " + params.get("pageStart"));

				if (!validateResultFromGetBacklogItemsWithLevel(result)) {
					LOGGER.info("==================== Streaming Ended ===================");
					break;
				}

				// The newline is written after the flush, so each line's terminator leaves with
				// the next page's bytes or when the caller flushes or closes the stream.
				outputStream.write(objectMapper.writeValueAsBytes(result));
				outputStream.flush(); // Ensure data is sent immediately
				outputStream.write("\n".getBytes());
				// Advances the offset by the page size. Example: batchSize 200 gives offsets 0,
				// 200, 400 and so on, until a page comes back empty.
				params.put("pageStart",
						String.valueOf(Integer.parseInt((String) params.get("pageStart"))
								+ Integer.parseInt((String) params.get("pageSize"))));

				// The sleep throttles the load on the database between pages; an interrupt here
				// surfaces as InterruptedException and is rethrown by the catch.
				Thread.sleep(sleepTimeMs);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

	/**
	 * Streams each group's pages as JSON lines, up to five groups at a time. The buffered stream
	 * is closed when the executor has finished.
	 */
	@Override
	public void streamBacklogItemsGrouped(RTFetchServiceRequestDTO request, OutputStream outputStream) throws Exception {
		try (BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream)) {
			// Five worker threads, so at most five groups are fetched at once; each task streams
			// every page of its group before the thread takes the next group.
			ExecutorService executorService = Executors.newFixedThreadPool(5);
			try {
				// A single lock object shared by all tasks, so each JSON line is written whole;
				// lines from different groups can still interleave with one another.
				Object lock = new Object();
				// Spring Security keeps the context per thread by default, so the caller's context
				// is captured here and installed in each worker; getBacklogGroupItems reads the
				// tenant from it.
				SecurityContext securityContext = SecurityContextHolder.getContext();
				// Each key of getBacklogGroupItemsInfo is a group id; the text "null" stands for
				// items without a group, as handled in prepareParams.
				for (Object groupId : request.getBacklogGroupItemsInfo().keySet()) {
					executorService.submit(() -> {
						SecurityContextHolder.setContext(securityContext);
						try {
							processGroupId(request, bufferedStream, groupId, lock);
						} catch (Exception e) {
							LOGGER.error("-----Error while processing groupId: " + groupId + "-----" + StringUtils.getTraceString(e));
						} finally {
							// Clearing the context stops a pooled thread from carrying this
							// request's principal into its next task.
							SecurityContextHolder.clearContext();
						}
					});
				}
			} finally {
				// Waits for every submitted group to finish before the stream is closed.
				executorService.shutdown();
				// Long.MAX_VALUE nanoseconds is roughly 292 years, so this waits for every task to
				// finish; shutdownNow only runs if the wait returns false.
				boolean terminated = executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				if (!terminated) {
					LOGGER.warn("-----Executor did not terminate within the specified timeout-----");
					executorService.shutdownNow();
				}
			}
		}
	}

	/**
	 * Streams one group page by page: fetch, stop on the first empty page, write under the shared
	 * lock, advance. With the page size of 1000 from prepareParams, a group of 2500 items writes
	 * pages at offsets 0, 1000 and 2000, and the empty fetch at 3000 ends it.
	 */
	private void processGroupId(RTFetchServiceRequestDTO request, BufferedOutputStream bufferedStream, Object groupId, Object lock) throws Exception {
		Map<String, Object> params = prepareParams(request, groupId);
		while(true) {
			Map<String, Object> result = fetchGroupItems(request, groupId, params);
			if (!validateResultGetBacklogGroupItems(result)) {
				LOGGER.info("Streaming Ended for groupId: " + groupId);
				break;
			}
			synchronized(lock) {
				writeResultToStream(bufferedStream, result);
			}
			// params belongs to this group alone, so it is advanced outside the lock.
			updatePageStart(params);
		} 	
	}
	
	/**
	 * Builds the parameters getBacklogGroupItems reads for one group: pages of 1000 in descending
	 * StartDate order, the grouping keys groupType, groupValueType and optionType, the board,
	 * filter and train, and the group's id lists. pageStart and pageSize are Strings because the
	 * paging code parses them.
	 */
	@Override
	public Map<String, Object> prepareParams(RTFetchServiceRequestDTO request, Object groupId) {
		Map<String, Object> params = new HashMap<>();
		params.put("hierachLevel", String.valueOf(request.getHierachLevel()));
		params.put("pageStart", "0");
		params.put("pageSize", "1000");
		params.put("sortBy", "startDate");
		params.put("sortOrder", "-1");
		params.put("fetchFetchedByUser", false);
		params.put("loadStatuses", true);
		params.put("groupType", request.getGroupBy());
		params.put("groupValueType", request.getGroupValueType());
		params.put("boardId", request.getBoardId());
		params.put("filter", request.getFilter());
		params.put("optionType", request.getOptionType());
		params.put("releaseTrainId", request.getReleaseTrainId());
		// The group's info entry can add id lists so getBacklogGroupItems matches several ids at
		// once or excludes ids; empty lists are left out.
		if(request.getBacklogGroupItemsInfo().containsKey(groupId)) {
			if(PropertyValidator.isValid(request.getBacklogGroupItemsInfo().get(groupId).getExcludeGroupIds())) {
				params.put("excludeGroupIds",request.getBacklogGroupItemsInfo().get(groupId).getExcludeGroupIds());
			}
			if(PropertyValidator.isValid(request.getBacklogGroupItemsInfo().get(groupId).getGroupIds())) {
				params.put("groupIds",request.getBacklogGroupItemsInfo().get(groupId).getGroupIds());
			}
		}
		// the "null" group gets no groupId; integer ids are passed on as doubles
		if(!"null".equals(groupId)) {
			// An Integer id such as 3 is passed as 3.0; the numeric branch of getBacklogGroupItems
			// accepts any Number, while its other branches use toString, which gives "3.0".
			if(groupId instanceof Integer) {
				Integer groupIdInt = (Integer) groupId;
				groupId = groupIdInt.doubleValue();
			}
			params.put("groupId",groupId);
		}
		return params;
	}

	
	/**
	 * Wraps one page in {groupId, result} so each streamed line names the group it belongs to; the
	 * request's releaseTrainId becomes the train id of the query.
	 */
	@Override
	public Map<String, Object> fetchGroupItems(RTFetchServiceRequestDTO request, Object groupId, Map<String, Object> params) throws Exception {
		Map<String, Object> result = new HashMap<>();
		result.put("groupId", groupId);
		result.put("result",getBacklogGroupItems(request.getReleaseTrainId(), params));
		return result;
	}

	/**
	 * Writes one page as a JSON line and flushes after the newline, so a complete line is sent
	 * before the lock is released.
	 */
	private void writeResultToStream(OutputStream outputStream, Map<String, Object> result) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		outputStream.write(objectMapper.writeValueAsBytes(result));
		outputStream.write("\n".getBytes());
		outputStream.flush();
	}
	/**
	 * Offsets are kept as Strings, so they are parsed, summed and stored back: "1000" plus "1000"
	 * gives "2000". A missing value throws NumberFormatException.
	 */
	private void updatePageStart(Map<String, Object> params) {
		int pageStart = Integer.parseInt((String) params.get("pageStart"));
		int pageSize = Integer.parseInt((String) params.get("pageSize"));
		params.put("pageStart", String.valueOf(pageStart + pageSize));
	}

	/**
	 * This method will fetch data from db by pagination and apply sorting by given
	 * property name and order
	 * 
	 * @param id release train id
	 * @param params fetch options (paging, sorting, board, filter, group by)
	 * @return map holding the aggregation result and, when requested, parents and statuses
	 */
	@Override
	public Map<String, Object> getBacklogItemsWithLevel(String id, Map<String, Object> params) throws Exception {
		// Runs one aggregation whose last stages are a $facet and a $project, so the cursor yields
		// a single row {items, total}; that row goes under "result", with "parents" and "statuses"
		// beside it when requested. Stage order is: base match, board match, filter match, then
		// either grouping or a sort, then paging and rollup inside the facet. Any failure is
		// logged and rethrown.
		Map<String, Object> result = new HashMap<>();
		Date start = new Date();

		try {
			// Defaults to true: fetchedBy references are replaced with user records unless the
			// caller passes fetchFetchedByUser false.
			boolean fetchFetchedByUser = true;
			if (params.containsKey("fetchFetchedByUser"))
				fetchFetchedByUser = (Boolean) params.get("fetchFetchedByUser");

			String hierachLevelStr = null;
			if (params.containsKey("hierachLevel"))
				hierachLevelStr = (String) params.get("hierachLevel");

			// sortBy here only decides whether the rollup must run before sorting;
			// getSortFieldsPipeline reads the same keys from params itself.
			String sortBy = artRelation(id) + ".sequence";
			String sortOrder = "1";
			if (params.containsKey("sortBy"))
				sortBy = (String) params.get("sortBy");
			if (params.containsKey("sortOrder"))
				sortOrder = (String) params.get("sortOrder");

			String pageStartStr = null;
			String pageSizeStr = null;
			String boardId = null;

			if (params.containsKey("pageStart"))
				pageStartStr = (String) params.get("pageStart");

			if (params.containsKey("pageSize"))
				pageSizeStr = (String) params.get("pageSize");

			if (params.containsKey("boardId"))
				boardId = (String) params.get("boardId");

			boolean showManual = false;
			if (params.containsKey("showManual"))
				showManual = (boolean) params.get("showManual");

			// groupby params field here for internal use
			String groupBy = (String) params.get("groupBy");
			Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");
			boolean fetchParents = false;
			if (params.containsKey("fetchParents"))
				fetchParents = (Boolean) params.get("fetchParents");
			@SuppressWarnings("unchecked")
			Map<String, Object> filter = (Map<String, Object>) params.get("filter");

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

			List<DBObject> pipelines = new ArrayList<DBObject>();

			BasicDBObject basicMatch = new BasicDBObject();
			basicMatch.append("tenant", tenant);
			basicMatch.append("rowStatus", 0); // add default row status criteria for filter null criteria case
			basicMatch.append("archive", false); // only non archived items

			// hierachLevel is parsed with Integer.parseInt, so a non-numeric level throws and the
			// method fails.
			if (hierachLevelStr != null)
				basicMatch.append(artRelation(id) + ".backlogLevel", Integer.parseInt(hierachLevelStr));

			// A train id that is null or the text "null" skips both train-scoped conditions, so
			// items of every train in the tenant can match.
			if (id != null && !"null".equals(id)) {
				// restrict to the given release train
				basicMatch.append(artRelation(id) + ".releaseTrainId", id);
			}

			if (id != null && !"null".equals(id)) {
				// ART level row status: archived items only when requested
				if (params.containsKey("archieve")) {
					Boolean archieve = (Boolean) params.get("archieve");
					// archieve true selects items whose relation for this train has rowStatus 1;
					// false keeps the default of 0.
					basicMatch.append(artRelation(id) + ".rowStatus", archieve ? 1 : 0);
				} else {
					basicMatch.append(artRelation(id) + ".rowStatus", 0);
				}
			}

			DBObject basicMatchPipeline = new BasicDBObject("$match", basicMatch);
			pipelines.add(basicMatchPipeline);

			// add filter by board id if not null
			Board board = null;
			ArrayList<ObjectId> itemIds = new ArrayList<ObjectId>();
			if (PropertyValidator.isValid(boardId)) {
				board = boardRepository.findOne(boardId);
			}
			// The board lists items in two places, linked and planned; both go into one $in.
			// Example: linked [a, b] and planned [b, c] give $in [a, b, b, c], and the duplicate
			// is harmless.
			if (PropertyValidator.isValid(board)) {
				if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getLinkedBacklogItems())) {
					for (String itemId : board.getLinkedBacklogItems()) {
						if (PropertyValidator.isValid(itemId)) {
							itemIds.add(new ObjectId(itemId));
						}
					}
				}
				if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPlannedItems())) {
					for (String itemId : board.getPlannedItems()) {
						if (PropertyValidator.isValid(itemId)) {
							itemIds.add(new ObjectId(itemId));
						}
					}
				}

				BasicDBObject boardItemsMatch = new BasicDBObject("_id", new BasicDBObject("$in", itemIds));
				// With showManual, or when the board has no saved filter criteria, only the listed
				// items pass; otherwise an item passes if it is listed or matches the board's
				// criteria.
				if (showManual || !PropertyValidator.isValid(board.getFilterCriteria())) {
					DBObject boardItemMatchPipeline = new BasicDBObject("$match", boardItemsMatch);
					pipelines.add(boardItemMatchPipeline);
				} else {
					ObjectMapper objectMapper = new ObjectMapper();
					// The board's criteria object is converted to a plain map so getFilterPipeline
					// can read its "criteria" entry the same way as a request filter.
					Map<String, Object> filterCriteriaMap = objectMapper.convertValue(board.getFilterCriteria(),
							new TypeReference<Map<String, Object>>() {
							});
					@SuppressWarnings("unchecked")
					Map<String, Object> criteriaMap = (Map<String, Object>) filterCriteriaMap.get("criteria");

					// pipelines is passed in because datetime rules append $addFields stages to
					// it; the $match built from the return value therefore has to be added after
					// those stages, as it is here.
					DBObject criteriaPipeline = getFilterPipeline(id, criteriaMap, pipelines);

					if (criteriaPipeline != null) {
						DBObject matchPipeline = new BasicDBObject("$match", new BasicDBObject("$or", Arrays.asList(boardItemsMatch, criteriaPipeline)));
						pipelines.add(matchPipeline);
					} else {
						DBObject boardItemMatchPipeline = new BasicDBObject("$match", boardItemsMatch);
						pipelines.add(boardItemMatchPipeline); // if filter criteria blank
					}
				}

			}

			// The request's filter is a further $match, so it narrows whatever the board stage let
			// through.
			DBObject filtersPipeline = getFilterPipeline(id, filter, pipelines);
			if (filtersPipeline != null) {
				DBObject finalMatchPipeline = new BasicDBObject("$match", filtersPipeline);
				pipelines.add(finalMatchPipeline);
			}

			if (groupBy != null) {
				// rollup section for group by scenario only
				if (rollupToGroups != null && rollupToGroups.booleanValue()) {
					// Rolling up before grouping lets getGroupByPipeline push the rolled-up
					// fields, such as childStoryPointsByStatus, into each group's groupItems when
					// rollupToGroups is set.
					pipelines.addAll(getRollupPipeline(id, params));
				}
				ArrayList<DBObject> groupByPipelines = getGroupByPipeline(id, params);
				if (groupByPipelines != null) {
					pipelines.addAll(groupByPipelines);
				}
			}

			// totalEstimate needs childStoryPoints and childCount needs childrenStatuses; both are
			// produced by getRollupPipeline, so sorting on them needs the rollup first.
			boolean sortRequireRollup = sortBy.equals("totalEstimate") || sortBy.equals("childCount");
			boolean rollupAdded = false;
			// apply sort in non group By sort
			// otherwise if groupby happen, sort will apply on group list sorting
			if (groupBy == null) {
				// sorting on rolled up fields needs the rollup before the sort;
				// otherwise the rollup is added after paging
				if (sortRequireRollup) {
					rollupAdded = true;
					pipelines.addAll(getRollupPipeline(id, params));
				}
				pipelines.addAll(getSortFieldsPipeline(id, params));
			}

			ArrayList<DBObject> facetMatchPipelines = new ArrayList<DBObject>();
			if (pageSizeStr != null && pageStartStr != null) {
				// apply skip and limit pipeline here
				facetMatchPipelines.add(new BasicDBObject("$skip", Integer.parseInt(pageStartStr)));
				facetMatchPipelines.add(new BasicDBObject("$limit", Integer.parseInt(pageSizeStr)));
			}

			// adding rollup pipeline in non group by scenario
			if (groupBy == null && !rollupAdded) {
				// Here the rollup follows $limit, so $graphLookup only walks the trees of the rows
				// on this page.
				facetMatchPipelines.addAll(getRollupPipeline(id, params));
			}

			// $facet pipeline for total count and page items in a single aggregation request
			DBObject facetPipeline = new BasicDBObject("$facet",
					new BasicDBObject("pageInfo", Arrays.asList(new BasicDBObject("$count", "total"))).append("items", facetMatchPipelines));
			pipelines.add(facetPipeline);

			// $arrayElemAt lifts the count out of its one-element array; when no row reached the
			// facet, pageInfo is empty and total is left out of the row.
			DBObject facetProjectPipeline = BasicDBObject.parse("{$project:{items:1,total:{$arrayElemAt:[\"$pageInfo.total\",0]}}}");
			pipelines.add(facetProjectPipeline);

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			// Disk use is allowed here so large sorts, groups and facets may use temporary files
			// instead of failing on the server's in-memory limit.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

			Set<String> userIdList = new HashSet<>();

			LOGGER.info("================ QUERY for org level fetching ==== ");
			LOGGER.debug(pipelines.toString());

			// try-with-resources closes the aggregation cursor even when processing throws.
			try (Cursor dbCursor = collection.aggregate(pipelines, ao)) {
				Date end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tQuery Time : " + (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				boolean loadStatuses = false;
				ArrayList<String> statusIds = null;
				if (params.containsKey("loadStatuses")) {
					loadStatuses = (Boolean) params.get("loadStatuses");
					if (loadStatuses) {
						statusIds = new ArrayList<String>();
					}
				}
				DBObject o;
				HashMap<String, String> parentMap = new HashMap<>();
				start = new Date();
				// The facet row is the only row, so this loop normally runs once; if more arrived,
				// the last one would overwrite "result".
				while (dbCursor.hasNext()) {
					o = dbCursor.next();
					BasicDBList itemsArray = ((BasicDBList) o.get("items"));

					for (int i = 0; i < itemsArray.size(); i++) {

						DBObject item = (DBObject) itemsArray.get(i);
						// User ids are collected into a set so each user is fetched once for the
						// whole page.
						if (fetchFetchedByUser && item.containsField("fetchedBy")) {
							DBRef user = (DBRef) item.get("fetchedBy");
							userIdList.add(String.valueOf(user.getId()));
						}
						// Status ids are read after formatItemDbObject has reduced status to {id:
						// string}; reading them first would meet a DBRef and fail the cast.
						if (groupBy == null) {
							formatItemDbObject(item);
							if (statusIds != null && item.containsKey("status")) {
								statusIds.add((String) ((DBObject) item.get("status")).get("id"));
							}
							if (fetchParents)
								putItemParentInMap(id, item, parentMap);
						} else {
							// Grouping by Parent puts the parent ObjectId in _id.id; it is turned
							// into its hex string for the client and recorded so the parent items
							// can be loaded.
							if (groupBy.equals("Parent")) {
								DBObject _id = (DBObject) item.get("_id");
								String parentId = String.valueOf(_id.get("id"));
								_id.put("id", parentId);
								parentMap.put(parentId, parentId);
							}
							if (item.containsKey("groupItems")) {
								BasicDBList groupItems = (BasicDBList) item.get("groupItems");
								for (int j = 0; j < groupItems.size(); j++) {
									DBObject gitem = (DBObject) groupItems.get(j);
									formatItemDbObject(gitem);
									if (statusIds != null && gitem.containsKey("status")) {
										statusIds.add((String) ((DBObject) gitem.get("status")).get("id"));
									}
								}
							}
						}
					}
					// The second pass replaces each fetchedBy reference with the loaded user
					// record; a reference whose user is not found becomes null.
					if (fetchFetchedByUser && PropertyValidator.isValid(itemsArray) && PropertyValidator.isValid(userIdList)) {
						List<User> userList = userRepository.findBasicUserInforByIdIn(userIdList);
						if (PropertyValidator.isValid(userList)) {
							HashMap<String, User> userMapById = new HashMap<>();
							for (User user : userList) {
								userMapById.put(user.getId(), user);
							}
							for (int i = 0; i < itemsArray.size(); i++) {
								DBObject item = (DBObject) itemsArray.get(i);
								DBRef user = (DBRef) item.get("fetchedBy");
								if (PropertyValidator.isValid(user)) {
									item.put("fetchedBy", userMapById.get(String.valueOf(user.getId())));
								}
							}
						}
					}
					if (groupBy != null) {
						// For groupings backed by another collection, handleArchivedGroups adds
						// titles and folds groups whose documents are gone into one no-group row;
						// a null return leaves the rows unchanged.
						ArrayList<DBObject> newgroups = handleArchivedGroups(itemsArray, groupBy);
						if (newgroups != null)
							o.put("items", newgroups);
					}

					result.put("result", o);
				}
				if (!parentMap.isEmpty()) {
					List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
					result.put("parents", parents);
				}
				// fetch status for statusIds list
				if (PropertyValidator.isValid(statusIds)) {
					// The id list may hold duplicates when items share a status; it is passed to
					// the repository as is.
					List<Status> statuses = statusRepository.findStatusByIdIn(statusIds);
					result.put("statuses", statuses);
				}

				end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
			}
		} catch (Exception e) {
			LOGGER.error("Error processing getBacklogItemsWithLevel()" + StringUtils.getTraceString(e));
			throw e;
		}
		return result;
	}

	// groupBy values, when no group has an id, or on any error.
	private ArrayList<DBObject> handleArchivedGroups(BasicDBList itemsArray, String groupBy) throws Exception{
		// Rebuilds the grouped rows for six group types whose ids point at documents in other
		// collections. Groups whose document is live (tenant, not archived, rowStatus 0) keep
		// their place and receive its title; the rest are merged into one no-group row that is
		// appended last. A null return tells the caller to keep the original rows.
		HashMap<String,String> validgroupType = new HashMap<String, String>();
		// The map serves as a set of the supported groupBy values; the match is case-sensitive, so
		// only "SolutionBoards" with a capital S is handled.
		validgroupType.put("Session","");
		validgroupType.put("SolutionBoards","");
		validgroupType.put("Teams","");
		validgroupType.put("Containers","");
		validgroupType.put("Milestones","");
		validgroupType.put("Batches","");
		
		if(validgroupType.get(groupBy) == null) {
			return null;
		}
		try {
			DBObject noGroup = null;
			ArrayList<ObjectId> groupsObjectIds = new ArrayList<ObjectId>();
			ArrayList<String> groupsStringIds = new ArrayList<String>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject _idObj = (DBObject) group.get("_id");
				if(_idObj == null){
					_idObj = new BasicDBObject();
				}
				// String.valueOf turns a missing id into the text "null", which is written back as
				// a real null. If several rows have no id, the last one becomes noGroup.
				String _id = String.valueOf(_idObj.get("id"));
				if(_id != null && _id.equals("null")) {
					_idObj.put("id", null);
					_id = null;
				}
				if(_id == null) {
					noGroup = group;
				}else {
					// Ids that parse as ObjectIds are queried as ObjectIds, the rest as plain
					// string _id values; for example a 24-digit hex id goes to the first list and
					// "abc" to the second.
					try {
						groupsObjectIds.add(new ObjectId(_id));
					}catch(Exception e) {
						groupsStringIds.add(_id);
					}
				}
			}
			if(!PropertyValidator.isValid(groupsObjectIds) && !PropertyValidator.isValid(groupsStringIds)) {
				return null;
			}
			
			// The tenant is taken from UserContextUtil here rather than from the security
			// principal used elsewhere in this class.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
	    	query.addCriteria(Criteria.where("archive").is(false));
	    	query.addCriteria(Criteria.where("tenant").is(tenant));
	    	query.addCriteria(Criteria.where("rowStatus").is(0));
	    	if(PropertyValidator.isValid(groupsObjectIds) && PropertyValidator.isValid(groupsStringIds)) {
	    		query.addCriteria(new Criteria().orOperator(Criteria.where("_id").in(groupsObjectIds),Criteria.where("_id").in(groupsStringIds)) );
	    	}else if(PropertyValidator.isValid(groupsObjectIds)) {
	    		query.addCriteria(Criteria.where("_id").in(groupsObjectIds));
	    	}else if(PropertyValidator.isValid(groupsStringIds)) {
	    		query.addCriteria(Criteria.where("_id").in(groupsStringIds));
	    	}
			query.fields().include("id");
			// Each supported group type maps to one collection; Milestones are read from the
			// backlog item collection and Batches from baseItem.
			String collectionName ="";
			if(groupBy.equals("Session")) {
				collectionName = "session";
				query.fields().include("title");
			}else if(groupBy.equals("SolutionBoards")) {
				collectionName = "solutionBoard";
				query.fields().include("title");
			}else if(groupBy.equals("Teams")) {
				collectionName = "team";
				query.fields().include("title");
			}else if(groupBy.equals("Containers")) {
				collectionName = "container";
				query.fields().include("title");
			}else if(groupBy.equals("Milestones")) {
				collectionName = "backlogItem";
				query.fields().include("title");
			}else if(groupBy.equals("Batches")) {
				collectionName = "baseItem";
				query.fields().include("title");
			}
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection(collectionName).find(query.getQueryObject());
			dbCursorPrefix = dbCursorPrefix.sort(new BasicDBObject("updatedOn",1));
			
			List<DBObject> allItems = dbCursorPrefix.toArray();
			// Keys are String.valueOf(_id), so ObjectId and string ids can both be looked up by
			// the string form taken from the group rows.
			HashMap<String,DBObject> allItemsMapById = new HashMap<String,DBObject>();
			allItems.forEach((item)->{
				String _id = String.valueOf(item.get("_id"));
				allItemsMapById.put(_id,item);
			});
			// Marks the item ids already shown in the no-group row or in a group that will be
			// kept, so merging a vanished group does not list those items twice. Example: item i
			// in kept group G and in vanished group H is not added to the no-group row.
			HashMap<String, Boolean> noGroupItemsMapById = new HashMap<String, Boolean>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject _idObj = (DBObject) group.get("_id");
				if(_idObj == null){
					_idObj = new BasicDBObject();
				}
				String _id = String.valueOf(_idObj.get("id"));
				if(_id != null && _id.equals("null")) {
					_id = null;
				}
				
				if(_id == null) {
					if(group.containsKey("groupItems")){
						BasicDBList groupItems = (BasicDBList) group.get("groupItems");
						for(int j=0;j<groupItems.size();j++) {
							DBObject gitem = (DBObject) groupItems.get(j);
							// groupItems were formatted earlier, so "id" is already a string here;
							// formatItemDbObject must run before this method.
							String gitemid  = (String) gitem.get("id");
							noGroupItemsMapById.put(gitemid,true);
						}
					}	
				}else {
					DBObject groupDetail = allItemsMapById.get(_id);
					if(PropertyValidator.isValid(groupDetail)){
						if(group.containsKey("groupItems")){
							BasicDBList groupItems = (BasicDBList) group.get("groupItems");
							for(int j=0;j<groupItems.size();j++) {
								DBObject gitem = (DBObject) groupItems.get(j);					
								String gitemid  = (String) gitem.get("id");
								noGroupItemsMapById.put(gitemid,true);
							}
						}
					}
				}
			}
			ArrayList<DBObject> newGroups = new ArrayList<DBObject>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject idObj = (DBObject) group.get("_id");
				if(idObj == null){
					idObj = new BasicDBObject();
				}
				String groupId = String.valueOf(idObj.get("id"));
				if(groupId != null && groupId.equals("null")) {
					groupId = null;
				}
				// Both the current group's id and the no-group row's id become "" when absent, so
				// the no-group row is skipped in this pass and appended at the end.
				String nogroupId = null;
				if(groupId == null) {
					groupId = "";
				}
				if(noGroup != null) {
					DBObject idObj2 = (DBObject) noGroup.get("_id");
					if(idObj2 == null){
						idObj2 = new BasicDBObject();
					}
					nogroupId = String.valueOf(idObj2.get("id"));
				}
				if(nogroupId != null && nogroupId.equals("null")) {
					nogroupId = null;
				}
				if(nogroupId == null) {
					nogroupId = "";
				}
				if(!groupId.equals(nogroupId)) {
					DBObject groupDetail = allItemsMapById.get(groupId);
					// The group's document exists: its title is copied into _id.title and the
					// group keeps its original position.
					if(groupDetail != null) {
						idObj.put("title", groupDetail.get("title"));
						newGroups.add(group);
					}else {
						// The group's document is gone, so its items move to the no-group row,
						// which is created with an empty _id, an empty groupItems list, empty
						// multiIds and a count of 0 when the aggregation produced none.
						if(noGroup == null) {
							noGroup = new BasicDBObject();
							BasicDBObject noGroupIdObj = new BasicDBObject();
							noGroup.put("_id", noGroupIdObj);
						}	
						if(!noGroup.containsKey("groupItems")){
							BasicDBList nogroupItems = new BasicDBList();
							noGroup.put("groupItems",nogroupItems);
						}
						if(!noGroup.containsKey("multiIds")){
							BasicDBList multiIds = new BasicDBList();
							noGroup.put("multiIds",multiIds);
						}
						if(!noGroup.containsKey("count")){
							Integer count = 0;
							noGroup.put("count",count);
						}
						if(group.containsKey("groupItems")){
							BasicDBList groupItems = (BasicDBList) group.get("groupItems");
							for(int j=0;j<groupItems.size();j++) {
								DBObject gitem = (DBObject) groupItems.get(j);
								String gitemid  = (String) gitem.get("id");
								// Only items not seen yet are added, and count rises by one for
								// each. Example: a vanished group with items p and q, where p sits
								// in a kept group, adds q only and count grows by 1.
								if(noGroupItemsMapById.get(gitemid)==null) {
									noGroupItemsMapById.put(gitemid,true);
									BasicDBList noGroupItems = (BasicDBList) noGroup.get("groupItems");
									noGroupItems.add(gitem);
									Integer noGroupCount = ((Integer)noGroup.get("count"));
									noGroupCount+= 1;
									noGroup.put("count",noGroupCount);
								}
							}
						}			
						// multiIds records every vanished group id merged into the no-group row.
						BasicDBList multiIds = (BasicDBList) noGroup.get("multiIds");
						multiIds.add(groupId);
						noGroup.put("multiIds",multiIds);
					}
				}
			}
			if(noGroup != null) {
				// excludeGroupIds lists the ids of the kept groups so a later query for the
				// no-group row can leave out items that belong to them.
				BasicDBList excludeGroupIds = new BasicDBList();
				noGroup.put("excludeGroupIds",excludeGroupIds);
				newGroups.forEach((g)->{
					DBObject idObj1 = (DBObject) g.get("_id");
					if(idObj1 == null){
						idObj1 = new BasicDBObject();
					}
					String groupId1 = String.valueOf(idObj1.get("id"));
					if(groupId1 != null) {
						excludeGroupIds.add(groupId1);	
					}
				});
				newGroups.add(noGroup);
			}
			return newGroups;
		}catch(Exception e) {
			LOGGER.error("Error processing handleArchivedGroups()"+ StringUtils.getTraceString(e));
			return null;
		}
	}

	// far are returned.
	@Override
	public Map<String, Object> getBacklogItemsIdsWithLevel(String id, HashMap<String,Object> params) throws Exception {
		// Each params entry is a named filter request; resultSet maps the same key to {items},
		// where each BacklogItem holds only its id, plus title, fields and almKey when fetchData
		// is true. One aggregation runs per entry, with no sort or paging. Each value must be a
		// Map, and "archieve" is looked up in the outer params map, not in the entry.
		Map<String, Object> resultSet = new HashMap<>();
		try {
			for (Map.Entry<String,Object> entry : params.entrySet())  {
				String filterId = entry.getKey();
				Map<String, Object> filterParams =  (Map<String, Object>) entry.getValue();
				Date start = new Date();
				String hierachLevelStr =null;
				if(filterParams.containsKey("hierachLevel")){
					hierachLevelStr = (String)filterParams.get("hierachLevel");
				}
				String sortBy =  artRelation(id)+".sequence";
				String sortOrder = "1";
				if(filterParams.containsKey("sortBy")){
					sortBy = (String)filterParams.get("sortBy");
				}
				if(filterParams.containsKey("sortOrder")){
					sortOrder = (String)filterParams.get("sortOrder");
				}
				Boolean fetchData = false;
				if(filterParams.containsKey("fetchData")){
					fetchData = (Boolean) filterParams.get("fetchData");
				}
				String pageStartStr = null;
				String pageSizeStr = null;
				String boardId = null;
				if(filterParams.containsKey("pageStart")){
					pageStartStr = (String)filterParams.get("pageStart");
				}
				if(filterParams.containsKey("pageSize")){
					pageSizeStr = (String)filterParams.get("pageSize");
				}
				if(filterParams.containsKey("boardId")){
					boardId = (String)filterParams.get("boardId");
				}
				String groupBy = (String) filterParams.get("groupBy");
				Boolean rollupToGroups = (Boolean) filterParams.get("rollupToGroups");
				boolean fetchParents = false;
				if(filterParams.containsKey("fetchParents")){
					fetchParents = (boolean) filterParams.get("fetchParents");
				}
				// The entry's filter must be a Gson LinkedTreeMap or absent; any other map type
				// fails this cast.
				LinkedTreeMap<String,Object> filter = (LinkedTreeMap<String,Object>)filterParams.get("filter");
			    Map<String, Object> result = new HashMap<>();
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				List<DBObject> pipelines = new ArrayList<>();
				BasicDBObject basicMatch = new BasicDBObject();
				basicMatch.append("tenant", tenant);
				basicMatch.append("rowStatus",0);
				basicMatch.append("archive", false);

				if(hierachLevelStr != null ) {
					basicMatch.append(artRelation(id)+".backlogLevel", Integer.parseInt(hierachLevelStr));	
				}
				if(id != null && !"null".equals(id)) {
					basicMatch.append(artRelation(id)+".releaseTrainId", id);	
				}

				if(id != null && !"null".equals(id)) {
					if(params.containsKey("archieve")){
						Boolean archieve = (Boolean) params.get("archieve");
						basicMatch.append(artRelation(id)+".rowStatus", (archieve==true) ? 1 : 0);
					}else {
						basicMatch.append(artRelation(id)+".rowStatus", 0);
					}
				}	
				DBObject basicMatchPipeline = new BasicDBObject("$match", basicMatch);
				pipelines.add(basicMatchPipeline);

				DBObject filtersPipeline = getFilterPipeline(id, filter, pipelines);
				if(filtersPipeline != null) {
					DBObject finalMatchPipeline = new BasicDBObject("$match", filtersPipeline);
					pipelines.add(finalMatchPipeline);
				}
				// Only _id is projected by default, which keeps each row small when only ids are
				// needed.
				DBObject projectionPipeline = new BasicDBObject("$project", new BasicDBObject("_id", 1)); 
				if(fetchData) {
					projectionPipeline = new BasicDBObject("$project", BasicDBObject.parse("{\"_id\":1, \"title\": 1, \"fields\": 1, \"almKey\": 1}"));
				}
				pipelines.add(projectionPipeline);
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
				AggregationOptions ao = AggregationOptions.builder().allowDiskUse(false).build();
				new HashSet<>();
				Cursor dbCursor = collection.aggregate(pipelines,ao);
				Date end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tQuery Time : "+ (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				start =  new Date();
				ArrayList<BacklogItem> items = new ArrayList<BacklogItem>();
				while(dbCursor.hasNext()) {
					DBObject o = dbCursor.next();
					// The ObjectId is kept as its hex string.
					String ItemId = o.get("_id").toString();
					BacklogItem backlogItem = new BacklogItem();
					backlogItem.setId(ItemId);
					if(fetchData) {
						// With fetchData, a document lacking title or almKey throws here; the
						// outer catch logs it and the filters already processed stay in resultSet.
						String title = o.get("title").toString();
						String almKey = o.get("almKey").toString();
						Map<String,Object> fields = (Map<String,Object>)o.get("fields");
						backlogItem.setTitle(title);
						backlogItem.setFields(fields);
						backlogItem.setAlmKey(almKey);
					}
					items.add(backlogItem);
				}
				result.put("items", items);
				end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tProcessing Time : "+ (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				resultSet.put(filterId, result);
			}
		}catch(Exception e) {
			// Failures are logged and not rethrown, so the caller receives whatever entries
			// finished before the error.
			LOGGER.error("Error processing getBacklogItemsIdsWithLevel()"+ StringUtils.getTraceString(e));
		}
		return resultSet;
	}

	// be a DBRef, is reduced to {id}. The child lists are dropped.
	private DBObject formatItemDbObject(DBObject item) {
		
		// Mutates and returns the same object. Example: _id ObjectId becomes "id" holding its
		// 24-digit hex string. Each object must be formatted once; a second run finds no _id and
		// stores the text "null" as the id.
		item.put("id", String.valueOf(item.get("_id")));
		item.removeField("_id");
		if(item.containsField("status")) {
			DBRef status = (DBRef) item.get("status");
			DBObject st = new BasicDBObject("id", String.valueOf(status.getId())); 
			item.put("status",st);
		}
		// These lists are dropped so rows sent to the client stay small; the rollup already
		// projects them out, and this covers rows that still carry them.
		if(item.containsField("children")) {
			item.removeField("children");
		}
		if(item.containsField("childrenTree")) {
			item.removeField("childrenTree");
		}
		return item;
	}

	// its string form, and parentMap is used as a set of parent ids.
	private void putItemParentInMap(String releaseTrainId, DBObject item, HashMap<String, String> parentMap) {
		// Reads parentRelationMap.<trainId>, a list of relations, and rewrites each backlogItemId
		// in place from ObjectId to hex string. Items without a relation for the train add
		// nothing. Example: relations to P1 and P2 put both ids in parentMap, and a parent shared
		// by many items is stored once.
		if (item.containsKey("parentRelationMap")){
			DBObject parentRelationsMap = (DBObject)item.get("parentRelationMap");
			if(PropertyValidator.isValid(parentRelationsMap) && parentRelationsMap.containsKey(releaseTrainId)){
				BasicDBList parentRelations = (BasicDBList)parentRelationsMap.get(releaseTrainId);            		
				for(int j=0; j< parentRelations.size(); j++){
					DBObject parentRelation = (DBObject) parentRelations.get(j);
					String parentId = (String.valueOf(parentRelation.get("backlogItemId")));
					parentRelation.removeField("backlogItemId");
					parentRelation.put("backlogItemId", parentId);
					parentMap.put(parentId,parentId);
				}
			}
		}
	}

	// come back in a stable order.
	private ArrayList<DBObject> getSortFieldsPipeline(String artId, Map<String, Object> params) {
		// Returns the stages that sort by the requested field. Each sort adds _id as a
		// tie-breaker. The default is the train's sequence, ascending; sortOrder must be "1" or
		// "-1" text, since anything non-numeric makes Integer.parseInt throw.
		ArrayList<DBObject> pipelines = new ArrayList<>();
		String sortBy = artRelation(artId)+".sequence";
		String sortOrder = "1";
		if(params.containsKey("sortBy")){
			sortBy = (String)params.get("sortBy");
		}
		if(params.containsKey("sortOrder")){
			sortOrder = (String)params.get("sortOrder");
		}

		if(sortBy.equals("title")) {
			// Sorts on a lower-cased copy so "apple" and "Banana" order alphabetically regardless
			// of case; lowerTitle stays on the output rows.
			DBObject lowerTitleFields = new BasicDBObject("$addFields",BasicDBObject.parse("{\"lowerTitle\": { \"$toLower\" : \"$title\" } }"));
			pipelines.add(lowerTitleFields);
			DBObject sort = new BasicDBObject("$sort", 
					new BasicDBObject()
					.append("lowerTitle", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sort);
		}else if(sortBy.equals("statusTitle")) {
			// Joins the status document through the DBRef's $id, then replaces statusTitle with
			// its first title in lower case, so items sort by status name rather than status id.
			DBObject statusPipeline1 = new BasicDBObject("$lookup",new BasicDBObject()
					.append("from", "status")
					.append("localField", "status.$id")
					.append("foreignField", "_id")
					.append("as", "statusTitle")
			);
			pipelines.add(statusPipeline1);

			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ \"statusTitle\" : { \"$toLower\" : { \"$arrayElemAt\" : [\"$statusTitle.title\", 0] } } }"));
			pipelines.add(statusPipeline2);
			DBObject sort = new BasicDBObject("$sort", 
					new BasicDBObject()
					.append("statusTitle", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sort);
		}else if(sortBy.equals("childCount")) {
			// $size needs an array, so childrenStatuses must already exist; getRollupPipeline
			// creates it, which is why callers add the rollup before this sort.
			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ childCount: { $size: \"$childrenStatuses\" } }"));
			pipelines.add(statusPipeline2);
			pipelines.add(new BasicDBObject("$sort", new BasicDBObject()
					.append("childCount", Integer.parseInt(sortOrder))
					.append("_id", 1)));
		}else if(sortBy.equals("totalEstimate")) {
			// Total is the item's own points plus its rolled-up child points, for example 5 plus 8
			// gives 13; if either operand is missing or null, $add yields null.
			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ \"totalEstimate\" : { \"$add\" : [ \"$childStoryPoints\", \"$storyPoints\" ] }, }"));
			pipelines.add(statusPipeline2);
			pipelines.add(new BasicDBObject("$sort", new BasicDBObject()
					.append("totalEstimate", Integer.parseInt(sortOrder))
					.append("_id", 1)));
		}else if(sortBy.equals("date")) {
			// Orders by StartDate, then EndDate for equal starts, both in the same direction.
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.StartDate", Integer.parseInt(sortOrder))
					.append("fields.EndDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("startDate")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.StartDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("endDate")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.EndDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("itemType")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.itemType", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else{
			// Any other value is used as a field path as given, for example "fields.Priority".
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append(sortBy, Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}
		return pipelines;	
	}

	/**
	 * Adds the rollup stages: walks every descendant of each item within the train, drops inactive
	 * ones, then adds derived fields such as child boards, story point sums and optional dates,
	 * sprints, teams and batches, and removes the raw tree. Flags in params switch the optional
	 * fields on; noRollup set to true returns no stages.
	 */
	private ArrayList<DBObject> getRollupPipeline(String artId, Map<String, Object> params) {
		ArrayList<DBObject> pipelines = new ArrayList<>();
		Boolean noRollup = (Boolean) params.get("noRollup");
		Boolean rollupTeams = (Boolean) params.get("rollupTeams");
		Boolean rollupSprints = (Boolean) params.get("rollupSprints");
		Boolean rollupBatches = (Boolean) params.get("rollupBatches");
		Boolean rollupStoryPointsArray = (Boolean) params.get("rollupStoryPointsArray");
		Boolean rollupDates = (Boolean) params.get("rollupDates");
		// With noRollup, no derived fields exist, so a sort on childCount or totalEstimate has
		// nothing to read.
		if (noRollup != null && noRollup) {
			return pipelines;
		}

		// Follows childRelationMap.<trainId>.backlogItemId recursively through the backlog item
		// collection; depth starts at 0 for direct children. Example: A has child B, and B has
		// child C: in A's childrenTree, B has depth 0 and C depth 1.
		DBObject graphLookup = new BasicDBObject("$graphLookup",
				new BasicDBObject("from", "backlogItem").append("startWith", "$" + childRelation(artId) + ".backlogItemId")
						.append("connectFromField", childRelation(artId) + ".backlogItemId").append("connectToField", "_id")
						.append("as", "childrenTree").append("depthField", "depth"));
		pipelines.add(graphLookup);

		// The filter runs after the traversal, so it removes descendants whose relation in this
		// train is inactive from the list, but not the descendants reached through them.
		DBObject filterArchieved = new BasicDBObject("$addFields", new BasicDBObject("childrenTree",
				new BasicDBObject("$filter", new BasicDBObject("input", "$childrenTree").append("as", "child").append("cond",
						BasicDBObject.parse("{$eq: [\"$$child." + artRelation(artId) + ".rowStatus\",0]}")))));
		pipelines.add(filterArchieved);

		// maxDepth is its own stage because fields inside a single $addFields cannot read each
		// other; leafStoryPoints and leafStoryPointsArray below compare against it. With no
		// descendants it is null.
		DBObject addMaxDepth = new BasicDBObject("$addFields",
				new BasicDBObject("maxDepth", new BasicDBObject("$max", "$childrenTree.depth")));
		pipelines.add(addMaxDepth);

		// childBoards unions the board ids of all descendants without duplicates; children keeps
		// the depth-0 entries; childStoryPoints sums every level; leafStoryPoints sums only the
		// deepest level. Example: child B with 3 points and grandchild C with 5 give
		// childStoryPoints 8 and leafStoryPoints 5.
		BasicDBObject feilds = new BasicDBObject("childBoards",
				new BasicDBObject("$reduce",
						new BasicDBObject("input", "$childrenTree." + boardRelations(artId) + ".sessionBoardId")
								.append("initialValue", new ArrayList<String>())
								.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))))
										.append("children",
												new BasicDBObject("$filter",
														new BasicDBObject("input", "$childrenTree").append("as", "child").append("cond",
																BasicDBObject.parse("{$eq: [ \"$$child.depth\", 0 ]}"))))
										.append("childStoryPoints", BasicDBObject.parse("{ $sum: \"$childrenTree.storyPoints\" } "))
										.append("leafStoryPoints",
												new BasicDBObject("$sum",
														new BasicDBObject("$map",
																new BasicDBObject("input",
																		new BasicDBObject("$filter",
																				new BasicDBObject("input", "$childrenTree").append("as", "child")
																						.append("cond", new BasicDBObject("$eq",
																								Arrays.asList("$$child.depth", "$maxDepth")))))
																										.append("as", "leaf").append("in", "$$leaf.storyPoints"))))
										.append("leafStoryPointsArray",
												new BasicDBObject("$map",
														new BasicDBObject("input",
																new BasicDBObject("$filter", new BasicDBObject("input", "$childrenTree")
																		.append("as", "child")
																		.append("cond",
																				new BasicDBObject("$eq", Arrays.asList("$$child.depth", "$maxDepth")))))
																						.append("as", "leaf")
																						.append("in",
																								BasicDBObject.parse("{ \"status\" : { \"$toString\":\"$$leaf.status.$id\" }, "
																										+ "\"storyPoints\" : \"$$leaf.storyPoints\" }"))));
		// Union of the solution ids found on all descendants.
		feilds.append("childSolutionBoards",
				new BasicDBObject("$reduce",
						new BasicDBObject("input", "$childrenTree." + solutionRelations(artId) + ".solutionId")
								.append("initialValue", new ArrayList<String>())
								.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		// Start and end dates and the iteration path per descendant, added only when rollupDates
		// is true.
		if (rollupDates != null && rollupDates) {
			feilds.append("childDates",
					new BasicDBObject("$map",
							new BasicDBObject("input", "$childrenTree").append("as", "child")
									.append("in", BasicDBObject.parse(
											"{ \"startDate\" : \"$$child.fields.StartDate\", " + "\"endDate\" : \"$$child.fields.EndDate\" }"))));
			feilds.append("childIterations", new BasicDBObject("$map",
					new BasicDBObject("input", "$childrenTree").append("as", "child")
							.append("in", BasicDBObject.parse("{ \"iteration\" : \"$$child.fields.tfsIterationPath\" }"))));
		}
		// One {status, storyPoints} pair per descendant, with the status id as a string, added
		// only when rollupStoryPointsArray is true.
		if (rollupStoryPointsArray != null && rollupStoryPointsArray) {
			feilds.append("childStoryPointsByStatus",
					new BasicDBObject("$map",
							new BasicDBObject("input", "$childrenTree").append("as", "child")
									.append("in", BasicDBObject.parse("{ \"status\" : {\"$toString\":\"$$child.status.$id\"}, "
											+ "\"storyPoints\" : \"$$child.storyPoints\" }"))));
		}
		// childContainers, childTeams and childBatches are unions of ids over all descendants,
		// each added only when its flag is true.
		if (rollupSprints != null && rollupSprints) {
			feilds.append("childContainers",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + teamSprintRelations(artId) + ".sprintId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}
		if (rollupTeams != null && rollupTeams) {
			feilds.append("childTeams",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + teamSprintRelations(artId) + ".teamId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}
		if (rollupBatches != null && rollupBatches) {
			feilds.append("childBatches",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + batchRelations(artId) + ".baseItemId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}

		DBObject piProjection = new BasicDBObject("$addFields", feilds);
		pipelines.add(piProjection);

		// childrenStatuses is built in a later stage because children is defined by the previous
		// $addFields; it holds the status ids of the direct children only.
		DBObject childrenStatuses = new BasicDBObject("$addFields",
				new BasicDBObject("childrenStatuses", BasicDBObject.parse("{$map : { input : \"$children\", as : \"child\", "
						+ "in : {$toString: \"$$child.status.$id\"}  } }")));
		pipelines.add(childrenStatuses);
		// The raw child documents are dropped once the derived fields exist, which keeps each row
		// small.
		DBObject projectPipeline = new BasicDBObject("$project", BasicDBObject.parse("{\"children\":0,\"childrenTree\":0}"));
		pipelines.add(projectPipeline);
		return pipelines;
	}

	/**
	 * Builds a $lookup that joins the parents listed in parentRelationMap.<trainId>; on an array
	 * of relations, $$links.backlogItemId yields the array of parent ids, so $in matches each
	 * parent. Parents come back with a few fields and their id as a string.
	 */
	private DBObject getParentsPipeline(String releaseTrainId) {
		DBObject parentPipeline = new BasicDBObject("$lookup",
				new BasicDBObject("from", "backlogItem").append("let", new BasicDBObject("links", "$" + parentRelation(releaseTrainId)))
						.append("pipeline",
								Arrays.asList(new BasicDBObject("$match",
										BasicDBObject.parse("{ $expr: { $and:[{ $in : [ \"$_id\", \"$$links.backlogItemId\" ]} ] } }")),
										new BasicDBObject("$addFields", BasicDBObject.parse("{\"id\":{$toString:\"$_id\"}}")),
										new BasicDBObject("$project",
												BasicDBObject.parse("{\"almKey\":1,\"almItemId\":1,\"title\":1,\"url\":1, \"id\":1, \"_id\":0}"))))
						.append("as", "parents"));
		return parentPipeline;
	}

	/**
	 * Builds the grouping stages for groupBy: preparatory $lookup, $addFields or $unwind stages,
	 * then one $group text parsed at the end. Each group row has _id {id, sometimes title}, a
	 * count, and groupItems holding whole rows, rolled-up fields or ids only. Unwinds keep items
	 * with no value, so those form a group whose id is missing.
	 */
	private ArrayList<DBObject> getGroupByPipeline(String artId, Map<String, Object> params) {
		String groupBy = (String) params.get("groupBy");
		String type = (String) params.get("type");
		String itemType = (String) params.get("itemType");
		Boolean fetchParents = (Boolean) params.get("fetchParents");
		Boolean fetchGroupItems = (Boolean) params.get("fetchGroupItems");
		Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");

		// defaults
		if (fetchParents == null) {
			fetchParents = false;
		}
		if (fetchGroupItems == null) {
			fetchGroupItems = false;
		}
		if (rollupToGroups == null) {
			rollupToGroups = false;
		}
		// An empty type lets the equalsIgnoreCase checks below fall through to the default
		// grouping.
		if (type == null) {
			type = "";
		}

		ArrayList<DBObject> pipelines = new ArrayList<>();
		String groupParentsStr = "{ $group : {";
		// Items are grouped by status title, and items without a status land in the group with no
		// id.
		if (groupBy.equals("kendisStatus")) {
			pipelines.add(BasicDBObject.parse(
					"{$lookup: {from: 'status', localField: 'status.$id', foreignField: '_id', as: 'statusDetails' }}"));
			pipelines.add(BasicDBObject.parse("{$unwind: { path: '$statusDetails', preserveNullAndEmptyArrays: true } }"));
			groupParentsStr += "_id : {id: '$statusDetails.title', title: '$statusDetails.title'}";
		} else if (groupBy.equals("Parent")) {
			String groupFieldName = "parents";
			// Unwinding the parent relations puts an item with two parents in both parent groups;
			// jsonText escapes the train id before it is embedded in the stage text.
			groupFieldName = "parentRelationMap." + jsonText(artId) + "";
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".backlogItemId\"}";
		} else if (groupBy.equals("Session")) {
			String groupFieldName = boardRelations(artId);
			// $unwind replaces the field with one element, so with fetchGroupItems the relation
			// array is first copied to g_<field> and the copy is unwound, leaving the original
			// array intact in the $$ROOT pushed to groupItems.
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".sessionId\"}";
		} else if (groupBy.equalsIgnoreCase("solutionBoards")) {
			String groupFieldName = solutionRelations(artId);
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".solutionId\"}";
		} else if (groupBy.equals("Teams")) {
			// $setUnion removes repeated team ids, so an item linked to two sprints of team T
			// joins T's group once instead of twice.
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("teamLinks",
							new BasicDBObject("$setUnion", "$" + teamSprintRelations(artId) + ".teamId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$teamLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$teamLinks\"}";
		} else if (groupBy.equals("Containers")) {
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("sprintLinks",
							new BasicDBObject("$setUnion", "$" + teamSprintRelations(artId) + ".sprintId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$sprintLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$sprintLinks\"}";
		} else if (groupBy.equals("Milestones")) {
			// Milestone grouping reads milestoneRelations directly, without any train-scoped path.
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("milestoneLinks", new BasicDBObject("$setUnion", "$milestoneRelations.baseItemId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$milestoneLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$milestoneLinks\"}";
		} else if (groupBy.equals("Batches")) {
			String groupFieldName = batchRelations(artId);
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".baseItemId\"}";
		} else if (groupBy.equalsIgnoreCase("kendisResponsible")) {
			String groupFieldName = "fields.responsible";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".id\", title:\"$" + groupFieldName + ".fullName\" }";
		} else if (groupBy.equalsIgnoreCase("tfsResponsible")) {
			String groupFieldName = "fields.AssignedTo";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".uniqueName\", title:\"$" + groupFieldName + ".displayName\" }";
		} else if (groupBy.equalsIgnoreCase("jiraResponsible")) {
			String groupFieldName = "almFields.assignee";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".emailAddress\", title:\"$" + groupFieldName + ".displayName\" }";
		} else if (groupBy.equals("Section")) {
			String groupFieldName = sectionRelations();
			String boardId = (String) params.get("boardId");
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			pipelines.add(BasicDBObject.parse("{$lookup: {  from: \"roadmapSection\",   let: { baseItemId: { $toObjectId: \"$"
					+ groupFieldName
					+ ".baseItemId\" } },   pipeline: [    { $match: { $expr: { $eq: [\"$_id\", \"$$baseItemId\"] } } }  ],   as: \"roadmapDetails\" }}"));
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$roadmapDetails\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {" + "  \"$cond\": [" + "    { \"$eq\": [\"$roadmapDetails.parentRoadmapId\", \"" + jsonText(boardId)
					+ "\"] }," + "    { \"id\": \"$" + groupFieldName + ".baseItemId\" }," + "    { }" + "  ]},";
		} else if (groupBy.equals("timeCapsuleRelation")) {
			groupParentsStr += "_id : {id:\"$timeCapsuleRelation.customId\"}";
		} else if (groupBy.equals("Project")) {
			groupParentsStr += "_id : {id:\"$fields.tfsProject\", title:\"$fields.tfsProject\"}";
		} else if (groupBy.equals("AreaPath")) {
			groupParentsStr += "_id : {id:\"$fields.tfsAreaPath\", title:\"$fields.tfsAreaPath\"}";
		} else if (groupBy.equals("Iteration")) {
			groupParentsStr += "_id : {id:\"$fields.tfsIterationPath\", title:\"$fields.tfsIterationPath\"}";
		} else if (groupBy.equals("issuetype") || groupBy.equals("project") || groupBy.equals("priority") || groupBy.equals("status")) {
			groupParentsStr += "_id : {id:\"$almFields." + groupBy + ".name\", title:\"$almFields." + groupBy + ".name\"}";
		} else if (groupBy.contains("kendisFields")) {
			String[] fieldValue = groupBy.split("-");
			String fieldName = jsonText(fieldValue[1]);
			if (type.equalsIgnoreCase("object")) {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".title\", title:\"$fields." + fieldName + ".title\"}";
			} else if (type.equalsIgnoreCase("array")) {
				pipelines.add(BasicDBObject
						.parse("{$unwind: {path: \"$fields." + fieldName + "\", preserveNullAndEmptyArrays: true} }"));
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".title\", title:\"$fields." + fieldName + ".title\"}";
			} else if (type.equalsIgnoreCase("user")) {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".fullName\", title:\"$fields." + fieldName + ".fullName\"}";
			} else {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + "\", title:\"$fields." + fieldName + "\"}";
			}
		} else if (type.equalsIgnoreCase("option") || type.equalsIgnoreCase("option-with-child")) {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".value\", title:\"$almFields." + groupPath + ".value\"}";
		} else if (type.equalsIgnoreCase("user")) {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".displayName\", title:\"$almFields." + groupPath + ".displayName\"}";
		} else if (type.equalsIgnoreCase("array")) {
			String groupPath = jsonText(groupBy);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$almFields." + groupPath + "\", preserveNullAndEmptyArrays: true} }"));
			if (itemType != null && itemType.equalsIgnoreCase("string")) {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + "\", title:\"$almFields." + groupPath + "\"}";
			} else if (itemType != null
					&& (itemType.equalsIgnoreCase("json") || itemType.equalsIgnoreCase("version") || itemType.equalsIgnoreCase("component"))) {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".name\", title:\"$almFields." + groupPath + ".name\"}";
			} else {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".value\", title:\"$almFields." + groupPath + ".value\"}";
			}
		} else {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + "\", title:\"$almFields." + groupPath + "\"}";
		}

		groupParentsStr += "count: { $sum:1 }";
		boolean groupItemsMapped = false;
		// fetchGroupItems pushes whole rows and wins over rollupToGroups, which pushes only the
		// rolled-up fields, dates and _id; with neither flag only the ids are pushed.
		if (fetchGroupItems) {
			groupItemsMapped = true;
			groupParentsStr += "groupItems: { $push : \"$$ROOT\" }";
		} else if (rollupToGroups) {
			groupItemsMapped = true;
			groupParentsStr += "groupItems: { $push : {\"childStoryPointsByStatus\":\"$childStoryPointsByStatus\" "
					+ ", \"childContainers\":\"$childContainers\" "
					+ ", \"childrenStatuses\":\"$childrenStatuses\" "
					+ ", \"startDate\":\"$fields.StartDate\", " + "\"endDate\":\"$fields.EndDate\", "
					+ "\"tfsIterationPath\":\"$fields.tfsIterationPath\", " + "\"childDates\":\"$childDates\","
					+ "\"childIterations\":\"$childIterations\", " + "\"_id\":\"$_id\" } }";
		}
		if (!groupItemsMapped) {
			groupParentsStr += "groupItems: { $push : { \"_id\":\"$_id\" } }";
		}
		groupParentsStr += "}}";
		pipelines.add(BasicDBObject.parse(groupParentsStr));
		return pipelines;
	}

	private static String jsonText(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Quotes each value so regex characters are taken literally and matches without regard to
	 * case; the patterns are not anchored, so "abc" also matches "xABCx". A null entry becomes the
	 * pattern for the text "null".
	 */
	private static List<Pattern> caseInsensitivePatterns(List<String> values)
	{
		List<Pattern> patterns = new ArrayList<>();
		for (String s : values)
		{
			patterns.add(Pattern.compile(Pattern.quote(String.valueOf(s)), Pattern.CASE_INSENSITIVE));
		}
		return patterns;
	}

	/**
	 * Turns a filter {condition, rules} into one condition: each rule adds a clause, and the
	 * clauses are joined with "$" plus the lower-cased condition, such as $and or $or. Returns
	 * null when the filter has no rules. Datetime rules append $addFields stages to pipes, so
	 * callers must add the returned $match after those stages. condition must be present, and
	 * every rule needs a key.
	 */
	private DBObject getFilterPipeline(String artId, Map<String, Object> filter, List<DBObject> pipes)
	{
		DBObject match = null;

		if (!(PropertyValidator.isValid(filter) && filter.containsKey("rules")))
		{
			return null;
		}
		ArrayList<Map> rules = (ArrayList<Map>) filter.get("rules");
		if (!PropertyValidator.isValid(rules))
		{
			return null;
		}

		ArrayList<DBObject> queries = new ArrayList<>();

		for (Map rule : rules)
		{
			String type = (String) rule.get("type");
			String key = (String) rule.get("key");
			String almType = (String) rule.get("almType");

			if (key.equals("almKey"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("almKey", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("show-unplanned-items-only"))
			{
				// Matches items where either date is missing or null; an item with StartDate set
				// and EndDate null counts as unplanned.
				boolean value = (boolean) rule.get("value");
				if (value)
				{
					BasicDBObject startDateMissingOrNull = new BasicDBObject("$or", new BasicDBList()
					{
						{
							add(new BasicDBObject("fields.StartDate", new BasicDBObject("$exists", false)));
							add(new BasicDBObject("fields.StartDate", new BasicDBObject("$eq", null)));
						}
					});

					BasicDBObject endDateMissingOrNull = new BasicDBObject("$or", new BasicDBList()
					{
						{
							add(new BasicDBObject("fields.EndDate", new BasicDBObject("$exists", false)));
							add(new BasicDBObject("fields.EndDate", new BasicDBObject("$eq", null)));
						}
					});

					BasicDBList orConditions = new BasicDBList();
					orConditions.add(startDateMissingOrNull);
					orConditions.add(endDateMissingOrNull);

					DBObject query = new BasicDBObject("$or", orConditions);
					queries.add(query);
				}
			}
			else if (key.equals("show-planned-items-only"))
			{
				boolean value = (boolean) rule.get("value");
				if (value)
				{
					// only items that have both StartDate and EndDate set
					BasicDBObject startDateCondition = new BasicDBObject("$exists", true).append("$ne", null);
					BasicDBObject endDateCondition = new BasicDBObject("$exists", true).append("$ne", null);

					// Both dates sit on separate keys of one object, so both conditions must hold.
					DBObject query = new BasicDBObject("fields.StartDate", startDateCondition)
							.append("fields.EndDate", endDateCondition);

					queries.add(query);
				}
			}
			else if (key.equals("planned-iteration-path-or-item-dates"))
			{
				Object tfsIterationsMap  = rule.get("value");
				// The rule's value is passed to the factory, which builds the clause for this
				// train.
				queries.add(plannedIterationPathOverDatesFilterQueryFactory.createQuery(artId, tfsIterationsMap));
			}
			else if (key.equals("unplanned-iteration-path-or-item-dates"))
			{
				Object tfsIterationsMap  = rule.get("value");
				queries.add(unplannedIterationPathOrDatesFilterQueryFactory.createQuery(artId, tfsIterationsMap));
			}
			else if (key.equals("itemIds"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				// Every value must be a valid hex id; an invalid one throws and fails the whole
				// request.
				List<ObjectId> list = value.stream().map(ObjectId::new).collect(Collectors.toList());
				DBObject c2 = new BasicDBObject("_id", new BasicDBObject("$in", list));
				queries.add(c2);
			} else if (key.equals("kendisKey"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("kendisKey", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("title"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("title", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("title-id"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject titleQuery = new BasicDBObject("title", new BasicDBObject("$in", patterns));
				DBObject almKeyQuery = new BasicDBObject("almKey", new BasicDBObject("$in", patterns));
				DBObject kendisItemQuery = new BasicDBObject("kendisKey", new BasicDBObject("$in", patterns));
				DBObject externalKeyQuery = new BasicDBObject("fields.externalKey", new BasicDBObject("$in", patterns));
				DBObject query = new BasicDBObject("$or", Arrays.asList(titleQuery, almKeyQuery, kendisItemQuery, externalKeyQuery));
				queries.add(query);
			} else if (key.equals("status"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				// Null and invalid status ids are dropped, and the rest are compared with the
				// DBRef's $id.
				List<ObjectId> list = value.stream().filter(statusId -> statusId != null && ObjectId.isValid(statusId)).map(s -> new ObjectId(s)).collect(Collectors.toList());
				DBObject statusObject = new BasicDBObject("status.$id", new BasicDBObject("$in", list));
				queries.add(statusObject);
			} else if (key.equals("iterationPath"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject iterationPathObject = new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$in", value));
				queries.add(iterationPathObject);
			} else if (key.equals("areaPath"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject areaPathObject = new BasicDBObject("fields.tfsAreaPath", new BasicDBObject("$in", value));
				queries.add(areaPathObject);
			} else if (key.equals("project"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject ProjectObject;
				// almType must be present for project rules: "tfs" matches fields.tfsProjectId,
				// anything else matches almFields.project.key.
				if (almType.equalsIgnoreCase("tfs")) {
					ProjectObject = new BasicDBObject("fields.tfsProjectId", new BasicDBObject("$in", value));
				} else {
					ProjectObject = new BasicDBObject("almFields.project.key", new BasicDBObject("$in", value));
				}
				queries.add(ProjectObject);
			} else if (key.equals("parent"))
			{
				ArrayList<Map<String, String>> value = (ArrayList<Map<String, String>>) rule.get("value");
				// Parent values are objects carrying an "id" entry, not plain strings.
				List<ObjectId> list = value.stream().map(val -> new ObjectId(val.get("id"))).collect(Collectors.toList());
				DBObject c2 = new BasicDBObject(parentRelation(artId) +".backlogItemId", new BasicDBObject("$in", list));
				queries.add(c2);
			} else if (key.equals("session"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(boardRelations(artId) + ".sessionBoardId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equalsIgnoreCase("solutionBoards"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("teams"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("containers"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("batch"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(batchRelations(artId) + ".baseItemId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("objective"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(objectiveRelations(artId) + ".baseItemId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("kendisResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject responsible = new BasicDBObject("fields.responsible.fullName", new BasicDBObject("$in", value));
				queries.add(responsible);
			} else if (key.equals("tfsResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject AssignedTo = new BasicDBObject("fields.AssignedTo.displayName", new BasicDBObject("$in", value));
				queries.add(AssignedTo);
			} else if (key.equals("jiraResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject assignee = new BasicDBObject("almFields.assignee.displayName", new BasicDBObject("$in", value));
				queries.add(assignee);
			} else {
				// Any other key is treated as a custom field under almFields, matched according to
				// the rule's type.
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				String prefix = "";
				if (PropertyValidator.isValid(rule.get("custom")))
				{
					prefix = "almFields.";
				} else
					{
					prefix = "almFields.";
				}

				if (PropertyValidator.isValid(value))
				{
					List<Pattern> patterns = new ArrayList<>();
					DBObject fieldObject = null;
					// Patterns are built only when the first value is a String; otherwise the list
					// stays empty and the default branch compares raw values instead.
					if (value.get(0) instanceof String)
					{
						patterns = caseInsensitivePatterns(value);
					}

					// The field is overwritten in the pipeline with its epoch milliseconds so the
					// range can compare numbers. The 'Z' in the pattern is a literal, so the text
					// is read in the JVM's default time zone. The value needs two entries; on
					// ParseException or a null pipes no clause is added.
					if (type.equalsIgnoreCase("datetime"))
					{
						if (pipes != null)
						{
							// first convert the almFields value to an epoch long for usage in $gte/$lte
							DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject(prefix + key, new BasicDBObject("$toLong", new BasicDBObject("$toDate", "$" + prefix + key))));
							pipes.add(addFieldPipeline);

							// now set up filter operands for agg pipeline object fields using parsed dates now as epoch longs since they no longer are ISO strings
							SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							try
							{
								Date startDate = f.parse(value.get(0).toString());
								Date endDate = f.parse(value.get(1).toString());
								Long gte = startDate.getTime();
								Long lte = endDate.getTime();
								fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$gte", gte).append("$lte", lte));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}
						}
					} else if (type.equalsIgnoreCase("user"))
					{
						// user matches on displayName and userpicker on fullName, both with the
						// case-insensitive patterns.
						fieldObject = new BasicDBObject(prefix + key + ".displayName", new BasicDBObject("$in", patterns));
					} else if (type.equalsIgnoreCase("userpicker"))
					{
						fieldObject = new BasicDBObject(prefix + key + ".fullName", new BasicDBObject("$in", patterns));
					}
					else if (type.equalsIgnoreCase("number") || type.equalsIgnoreCase("integer"))
					{
						// Numeric values arrive as text and are parsed, for example ["3", "5"]
						// becomes [3, 5]; non-numeric text throws.
						List<Integer> values = value.stream().map(Integer::parseInt).collect(Collectors.toList());
						fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
					}
					else if (type.equalsIgnoreCase("double"))
					{
						List<Double> values = value.stream().map(Double::parseDouble).collect(Collectors.toList());
						fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
					} else {
						// Matches the field itself or its .id against the patterns, or against the
						// raw values when there are none; boolean fields also match the parsed
						// booleans. Example: boolean with ["true"] matches /true/i on the field or
						// its id, or the value true.
						DBObject cond1 = new BasicDBObject(prefix + key, new BasicDBObject("$in", patterns));

						DBObject cond2 = null;
						DBObject cond3 = null;

						if (patterns.isEmpty())
						{
							cond2 = new BasicDBObject(prefix + key + ".id", new BasicDBObject("$in", value));
						} else
							{
							cond2 = new BasicDBObject(prefix + key + ".id", new BasicDBObject("$in", patterns));
						}

						if (type.equalsIgnoreCase("boolean")) {
							List<Boolean> values = value.stream().map(Boolean::parseBoolean).collect(Collectors.toList());
							cond3 = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
						}

						if (PropertyValidator.isValid(cond3))
						{
							fieldObject = new BasicDBObject("$or", Arrays.asList(cond1, cond2, cond3));
						} else
							{
							fieldObject = new BasicDBObject("$or", Arrays.asList(cond1, cond2));
						}
					}

					if (fieldObject != null)
					{
						queries.add(fieldObject);
					}
				}
			}
		} // end rules loop

		String operator = (String) filter.get("condition");
		operator = operator.toLowerCase();

		String operation = "$" + operator;

		// create match() object i.e. AND / OR main operator with all the queries
		match = new BasicDBObject(operation, queries);

		return match;
	}

	/**
	 * Returns the direct children of backlogItemId in the train under "children", and their
	 * parents under "parents" when requested. Ungrouped rows get the rollup and the requested
	 * sort, with no paging; grouped rows get the group stages. Failures are logged and not
	 * rethrown, so the result then lacks "children". backlogItemId must be a valid hex id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getBacklogItemsChildren(String releaseTrainId, HashMap<String, Object> params) throws Exception {

		String backlogItemId = (String) params.get("backlogItemId");          // parent item whose children are desired
		String sortBy = artRelation(releaseTrainId) + ".sequence";        // default field to sort child items
		String sortOrder = "1";                 // default sort order for children

		if (params.containsKey("sortBy"))
		{
			sortBy = (String) params.get("sortBy");
		}
		if (params.containsKey("sortOrder"))
		{
			sortOrder = (String) params.get("sortOrder");
		}
		Boolean fetchParents = (Boolean) params.get("fetchParents");    // indicates whether the parents of the items are fetched too
		if (fetchParents == null) fetchParents = false;

		Map<String, Object> result = new HashMap<>();
		ArrayList<DBObject> pipelines = new ArrayList<>();

		try
		{
			String groupBy = (String) params.get("groupBy");
			Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");
			if (rollupToGroups == null) rollupToGroups = false;

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			// now append this check in the query to include only those records which match parent Id and the ART

			/** Match stage, query with "parent" key (relation array) to get relation details with match ART ID with rowStatus as 0
			 * 	also checks the archive flag
			 *  and the tenant of the current user
			 */
			DBObject firstMatchPipeline = new BasicDBObject("$match", new BasicDBObject()
					.append("tenant", tenant)
					.append("rowStatus", 0)
					.append("archive", false)
					.append(artRelation(releaseTrainId) + ".rowStatus", 0)
					.append(parentRelation(releaseTrainId) + ".backlogItemId", new ObjectId(backlogItemId))
			);
			pipelines.add(firstMatchPipeline); // the first match stage

			// The filter must be a Gson LinkedTreeMap or absent; another map type fails this cast
			// inside the try.
			LinkedTreeMap<String, Object> filter = (LinkedTreeMap<String, Object>) params.get("filter");
			if (PropertyValidator.isValid(filter))
			{
				DBObject filtersPipeline = getFilterPipeline(releaseTrainId, filter, pipelines);  // 3rd param: add AlmFields set vals prior match stage if needed
				if (filtersPipeline != null)
				{
					DBObject filterMatchPipeline = new BasicDBObject("$match", filtersPipeline);
					pipelines.add(filterMatchPipeline);
				}
			}

			// Without grouping the rollup always runs (unless noRollup is set), so every child row
			// carries childStoryPoints, childrenStatuses and the other derived fields.
			if (groupBy == null)
			{
				/** Add the Rollups if any **/
				pipelines.addAll(getRollupPipeline(releaseTrainId, params));

				pipelines.addAll(getSortFieldsPipeline(releaseTrainId, params));
			} else
			{
				/** Add the Rollups if any **/
				if (rollupToGroups) {
					pipelines.addAll(getRollupPipeline(releaseTrainId, params));      // rollup pipelines placed before others
				}
				ArrayList<DBObject> groupByPipelines = getGroupByPipeline(releaseTrainId, params);
				if (groupByPipelines != null)
				{
					pipelines.addAll(groupByPipelines);
				}
			}

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
			Cursor dbCursor = collection.aggregate(pipelines, ao);
			ArrayList<DBObject> items = new ArrayList<>();
			DBObject item = null;
			HashMap<String, String> parentMap = new HashMap<>();
			while (dbCursor.hasNext())
			{
				item = dbCursor.next();
				if (groupBy == null)
				{
					// Rows are formatted only after the rollup and sort have run on the server, so
					// the sort still works on _id.
					formatItemDbObject(item);
					if (fetchParents)
					{
						this.putItemParentInMap(releaseTrainId, item, parentMap);
					}
				} else
				{
					if (groupBy.equals("Parent"))
					{
						DBObject _id = (DBObject) item.get("_id");
						String parentId = String.valueOf(_id.get("id"));
						_id.put("id", parentId);
						parentMap.put(parentId, parentId);                                    // add to parent map so we can do $in search route
					}
					if (item.containsKey("groupItems"))
					{
						BasicDBList groupItems = (BasicDBList) item.get("groupItems"); // all the child under this parent
						for (int j = 0; j < groupItems.size(); j++)
						{
							DBObject gitem = (DBObject) groupItems.get(j);
							formatItemDbObject(gitem);
						}
					}
				}
				items.add(item);
			}

			if (!parentMap.isEmpty())
			{
				List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
				result.put("parents", parents);
			}

			result.put("children", items);

		} catch (Exception e)
		{
			LOGGER.error("Error processing getBacklogItemsChildren()" + StringUtils.getTraceString(e));
		}

		return result;
	}

	/**
	 * Adds the conditions of a second-level group, read from the subGroup* keys, to conditions and
	 * returns it. The branches mirror the first-level group handling in getBacklogGroupItems. For
	 * kendisStatus the caller must already have added the status $lookup, because the condition
	 * reads statusDetails.title.
	 */
	public BasicDBObject appendSubGroupConditionInGroupItemsCall(BasicDBObject conditions, String artId, Map<String, Object> params) throws Exception {
		String type = (String)params.get("subGroupValueType");
		String groupType = (String)params.get("subGroupType");
		String groupId = null;
		if(PropertyValidator.isValid(params.get("subGroupId"))){
			groupId = params.get("subGroupId").toString();
		}
		List<String> groupIds = null;
		if(PropertyValidator.isValid(params.get("subGroupIds"))){
			groupIds = (List<String>)params.get("subGroupIds");
		}
		List<String> excludeGroupIds = null;
		if(PropertyValidator.isValid(params.get("excludeSubGroupIds"))){
			excludeGroupIds = (List<String>)params.get("excludeSubGroupIds");
		}
		String optionType = (String)params.get("subOptionType");
		if (groupType.equals("kendisStatus")) {
			if(groupId != null){
				conditions.append("statusDetails.title", groupId);
			}else{
				conditions.append("statusDetails.title", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("Parent")) {
			if(groupId != null){
				conditions.append(parentRelation(artId) + ".backlogItemId", new org.bson.types.ObjectId(groupId));
			}else{
				// Without a parent id, an item matches when its parent relation list for the train
				// has no first element, that is when it is missing or empty.
				conditions.append(parentRelation(artId) + ".0", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Session")) {
			// A null among groupIds stands for the no-group row. Without excludeGroupIds, an item
			// matches when it has no session or one of the non-null ids. With them, it matches
			// when none of its sessions is excluded, which $nin also grants to items with no
			// session. Example: groupIds [null, "s1"] and exclude ["s2"] give sessionId $nin
			// ["s2"].
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(boardRelations(artId) + ".sessionId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(boardRelations(artId) + ".sessionId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(boardRelations(artId) + ".sessionId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	// Without a null entry, the ids are matched directly with $in.
			    	conditions.append(boardRelations(artId) + ".sessionId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(boardRelations(artId) + ".sessionId", groupId);
			}else{
				conditions.append(boardRelations(artId) + ".sessionId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Milestones")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject("milestoneRelations.baseItemId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject("milestoneRelations.baseItemId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append("milestoneRelations.baseItemId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append("milestoneRelations.baseItemId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append("milestoneRelations.baseItemId", groupId);
			}else{
				conditions.append("milestoneRelations.baseItemId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equalsIgnoreCase("solutionBoards")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(solutionRelations(artId) + ".solutionId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(solutionRelations(artId) + ".solutionId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(solutionRelations(artId) + ".solutionId", groupId);
			}else{
				conditions.append(solutionRelations(artId) + ".solutionId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Teams")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(teamSprintRelations(artId) + ".teamId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(teamSprintRelations(artId) + ".teamId", groupId);
			}else{
				conditions.append(teamSprintRelations(artId) + ".teamId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Containers")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(teamSprintRelations(artId) + ".sprintId", groupId);
			}else{
				conditions.append(teamSprintRelations(artId) + ".sprintId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Batches")) {
			if(groupId != null){
				conditions.append(batchRelations(artId) + ".baseItemId", groupId);
			}else{
				conditions.append(batchRelations(artId) + ".baseItemId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Project")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsProject", groupId);
			}else{
				conditions.append("fields" + "." + "tfsProject", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("AreaPath")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsAreaPath", groupId);
			}else{
				conditions.append("fields" + "." + "tfsAreaPath", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("kendisResponsible")) {
			if(groupId != null){
				conditions.append("fields" + "." + "responsible" + "." + "id", groupId);
			}else{
				conditions.append("fields" + "." + "responsible" + "." + "id", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("tfsResponsible")) {
			if(groupId != null){
				conditions.append("fields" + "." + "AssignedTo" + "." + "uniqueName", groupId);
			}else{
				conditions.append("fields" + "." + "AssignedTo" + "." + "uniqueName", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("jiraResponsible")) {
			if(groupId != null){
				conditions.append("almFields" + "." + "assignee" + "." + "emailAddress", groupId);
			}else{
				conditions.append("almFields" + "." + "assignee" + "." + "emailAddress", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Iteration")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsIterationPath", groupId);
			}else{
				conditions.append("fields" + "." + "tfsIterationPath", BasicDBObject.parse("{$exists : false}"));
			}
		} else if(groupType.equalsIgnoreCase("issuetype") || groupType.equalsIgnoreCase("project") || 
				groupType.equalsIgnoreCase("priority") || groupType.equalsIgnoreCase("status")
				) {
			// A null groupId here compares with null, which in MongoDB also matches items lacking
			// the field.
			conditions.append("almFields" + "." + groupType + ".name", groupId);
		}
		else {
			if (groupType.contains("kendisFields")) {
				// group type has the form "kendisFields-<fieldName>"
				String[] fieldValue = groupType.split("-");
				if(groupId != null){
					if (type.equalsIgnoreCase("user")) {
						conditions.append("fields" + "." + fieldValue[1] + "." + "fullName", groupId);
					} else if (type.equalsIgnoreCase("object") || type.equalsIgnoreCase("array")) {
						conditions.append("fields" + "." + fieldValue[1] + "." + "title", groupId);
					} else {
						conditions.append("fields" + "." + fieldValue[1], groupId);
					}
				}else{
					// no group id: match null, missing or empty-array field
					DBObject cond1 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$type: 10}"));
					DBObject cond2 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$exists : false}"));
					DBObject cond3 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$eq : []}"));
					conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
				}
				
				
			} else {
				if(groupId != null){
					if (type.equalsIgnoreCase("option") || type.equalsIgnoreCase("option-with-child")) {
						conditions.append("almFields" + "." + groupType + "." + "value", groupId);
					} else if (type.equalsIgnoreCase("user")) {
						conditions.append("almFields" + "." + groupType + "." + "displayName", groupId);
					} else if (type.equalsIgnoreCase("number") || type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("double")) {
						// For numeric types subGroupId must already be a Double; any other type
						// fails this cast.
						conditions.append("almFields" + "." + groupType, (Double) params.get("subGroupId"));
					} else if(type.equalsIgnoreCase("boolean") && params.get("subGroupId") instanceof Boolean){
						conditions.append("almFields" + "." + groupType, (Boolean)params.get("subGroupId"));
					} else if (type.equalsIgnoreCase("array")){ 
						// subOptionType must be present for array fields; it chooses whether the
						// element itself, its name or its value is compared.
						if(optionType.equalsIgnoreCase("string")) {
							conditions.append("almFields" + "." + groupType, groupId);
						}else if(optionType.equalsIgnoreCase("json") || optionType.equalsIgnoreCase("version") 
								|| optionType.equalsIgnoreCase("component")) {
							conditions.append("almFields" + "." + groupType + "." + "name", groupId);
						}else {
							conditions.append("almFields" + "." + groupType + "." + "value", groupId);
						}	
					} 
					else {
						conditions.append("almFields" + "." + groupType, groupId);
					}
				}else{
					// no group id: match null, missing or empty-array field
					DBObject cond1 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$type: 10}"));
					DBObject cond2 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$exists : false}"));
					DBObject cond3 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$eq : []}"));
					conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
				}
			}
		}
		return conditions;
	}

	@Override
	public Map<String, Object> getBacklogGroupItemsMultiGroups(String releaseTrainId, HashMap<String, Object> params)
			throws Exception {
		Map<String, Object> toReturnMap = new HashMap<String, Object>();
		
		
		return toReturnMap;
	}

      /**
       * Returns one group's items under "items", paged and sorted when groupBy is absent and
       * regrouped when groupBy is set, plus "parents" when parent ids were collected. groupType
       * and a numeric hierachLevel are required. The group condition, optional parent and
       * sub-group conditions go into one $match; board and filter stages follow, then sort, paging
       * and rollup, or grouping.
       */
      @SuppressWarnings({ "unchecked" })
  @Override
  public Map<String, Object> getBacklogGroupItems(String artId, Map<String, Object> params)
    throws Exception {

    String boardId = (String) params.get("boardId");
    String hierachLevelStr = (String) params.get("hierachLevel");
    String type = (String) params.get("groupValueType");
    String optionType = (String) params.get("optionType");
    // toString is used for every type, so a Double id 3.0 becomes "3.0"; the numeric branch below
    // re-reads the raw value instead.
    String groupId = null;
    if (PropertyValidator.isValid(params.get("groupId"))) {
      groupId = params.get("groupId").toString();
    }
    List<String> groupIds = null;
    if (PropertyValidator.isValid(params.get("groupIds"))) {
      groupIds = (List<String>) params.get("groupIds");
    }
    List<String> excludeGroupIds = null;
    if (PropertyValidator.isValid(params.get("excludeGroupIds"))) {
      excludeGroupIds = (List<String>) params.get("excludeGroupIds");
    }
    String parentId = (String) params.get("parentId");
    String groupType = (String) params.get("groupType");
    String pageStartStr = (String) params.get("pageStart");
    String pageSizeStr = (String) params.get("pageSize");
    String sortBy = artRelation(artId) + ".sequence";
    String sortOrder = "1";
    if (params.containsKey("sortBy")) {
      sortBy = (String) params.get("sortBy");
    }
    if (params.containsKey("sortOrder")) {
      sortOrder = (String) params.get("sortOrder");
    }
    Boolean fetchParents = (Boolean) params.get("fetchParents");
    if (fetchParents == null) {
      fetchParents = false;
    }
    Map<String, Object> filter = (Map<String, Object>) params
      .get("filter");
    // The level is parsed before any query is built; a missing or non-numeric hierachLevel throws
    // NumberFormatException.
    int level = Integer.parseInt(hierachLevelStr);

    Map<String, Object> result = new HashMap<>();
    SecureUser secureUser = (SecureUser) SecurityContextHolder
      .getContext().getAuthentication().getPrincipal();
    String tenant = String.valueOf(secureUser.getUserContextDTO()
      .getContextMap().get("tenant"));

    ArrayList<DBObject> pipelines = new ArrayList<DBObject>();
    BasicDBObject conditions = new BasicDBObject().append("tenant",
      tenant).append("rowStatus", 0)
        .append("archive", false)
        .append(artRelation(artId) + ".releaseTrainId", artId)
        .append(artRelation(artId) + ".backlogLevel", level)
        .append(artRelation(artId) + ".rowStatus", 0);
    // parentId narrows the group to children of that parent in this train; it must be a valid hex
    // id.
    if (parentId != null) {
      conditions.append(parentRelation(artId) + ".backlogItemId",
        new ObjectId(parentId));
    }
    // The status $lookup and $unwind are added to pipelines before the $match, which is appended
    // later, so statusDetails.title exists when the condition is tested.
    if (groupType.equals("kendisStatus")) { // kendisStatus
      pipelines.add(BasicDBObject.parse("{$lookup: {from: 'status', localField: 'status.$id', "
        + "foreignField: '_id', as: 'statusDetails' }}"));
      pipelines.add(BasicDBObject.parse("{$unwind: { path: '$statusDetails', "
        + "preserveNullAndEmptyArrays: true } }"));
      if (groupId != null) {
        conditions.append("statusDetails.title", groupId);
      } else {
        conditions.append("statusDetails.title",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Parent")) { // parent
      if (groupId != null) {
        conditions.append(parentRelation(artId) + ".backlogItemId",
          new ObjectId(groupId));
      } else {
        conditions.append(parentRelation(artId) + ".0",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Session")) { // Session
      // A null among groupIds stands for the no-group row: with excludeGroupIds, items match when
      // none of their sessions is excluded ($nin also passes items with no session); without them,
      // items with no session or a listed one match.
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(boardRelations(artId) + ".sessionId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(boardRelations(artId) + ".sessionId",
              new BasicDBObject("$in", nonNullIds));
          if (excludeGroupIds != null) {
            conditions.append(boardRelations(artId) + ".sessionId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(boardRelations(artId) + ".sessionId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(boardRelations(artId) + ".sessionId",
          groupId);
      } else {
        conditions.append(boardRelations(artId) + ".sessionId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equalsIgnoreCase("solutionBoards")) { // solutionBoards
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(solutionRelations(artId) + ".solutionId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(solutionRelations(artId) + ".solutionId",
              new BasicDBObject("$in", nonNullIds));
          if (excludeGroupIds != null) {
            conditions.append(solutionRelations(artId) + ".solutionId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(solutionRelations(artId) + ".solutionId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(solutionRelations(artId) + ".solutionId",
          groupId);
      } else {
        conditions.append(solutionRelations(artId) + ".solutionId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Teams")) { // teams list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(teamSprintRelations(artId) + ".teamId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery = new BasicDBObject(
            teamSprintRelations(artId) + ".teamId",
            new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append(teamSprintRelations(artId) + ".teamId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(teamSprintRelations(artId) + ".teamId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(teamSprintRelations(artId) + ".teamId",
          groupId);
      } else {
        conditions.append(teamSprintRelations(artId) + ".teamId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Milestones")) { // milestones list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject("milestoneRelations.baseItemId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject("milestoneRelations.baseItemId",
              new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append("milestoneRelations.baseItemId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append("milestoneRelations.baseItemId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append("milestoneRelations.baseItemId", groupId);
      } else {
        conditions.append("milestoneRelations.baseItemId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Containers")) { // containers list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery = new BasicDBObject(
            teamSprintRelations(artId) + ".sprintId",
            BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(teamSprintRelations(artId) + ".sprintId",
              new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append(teamSprintRelations(artId) + ".sprintId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(teamSprintRelations(artId) + ".sprintId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(teamSprintRelations(artId) + ".sprintId",
          groupId);
      } else {
        conditions.append(teamSprintRelations(artId) + ".sprintId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Batches")) { // batches
      if (groupId != null) {
        conditions.append(batchRelations(artId) + ".baseItemId",
          groupId);
      } else {
        conditions.append(batchRelations(artId) + ".baseItemId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Section")) { // roadmap section
      // Without a group id, items match when none of their section links points to a section of
      // this roadmap, which includes items with no sections. Example: with roadmap sections s1 and
      // s2, an item linked only to s3 matches, while one linked to s1 and s3 does not.
      if (groupId != null) {
        conditions.append(sectionRelations() + ".baseItemId", groupId);
      } else {
        // Get all section item ids of this roadmap
        List<String> excludeSectionIds = new ArrayList<String>();
        roadmapSectionRepository.findByParentRoadmapId(boardId)
          .forEach(section -> {
            excludeSectionIds.add(section.getId());
          });
        conditions.append(sectionRelations() + ".baseItemId",
          new BasicDBObject("$nin", excludeSectionIds));
      }
    } else if (groupType.equals("Project")) { // Azure Project
      if (groupId != null) {
        conditions.append("fields.tfsProject", groupId);
      } else {
        conditions.append("fields.tfsProject",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("AreaPath")) {// Azure AreaPath
      if (groupId != null) {
        conditions.append("fields.tfsAreaPath", groupId);
      } else {
        conditions.append("fields.tfsAreaPath",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Iteration")) {// Azure Iteration
      if (groupId != null) {
        conditions.append("fields.tfsIterationPath", groupId);
      } else {
        conditions.append("fields.tfsIterationPath",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equalsIgnoreCase("issuetype")
      || groupType.equalsIgnoreCase("project")
      || groupType.equalsIgnoreCase("priority")
      || groupType.equalsIgnoreCase("status")) { // jira issuetype
      conditions.append("almFields." + groupType + ".name", groupId);
    } else if (groupType.contains("kendisFields")) { // custom field
      String[] fieldValue = groupType.split("-");
      if (groupId != null) {
        if (type.equalsIgnoreCase("user")) {
          conditions.append("fields." + fieldValue[1] + ".fullName",
            groupId);
        } else if (type.equalsIgnoreCase("object")
          || type.equalsIgnoreCase("array")) {
          conditions.append("fields." + fieldValue[1] + ".title",
            groupId);
        } else {
          conditions.append("fields." + fieldValue[1], groupId);
        }
      } else {
        // Field is null, missing or an empty array
        DBObject cond1 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$type: 10}"));
        DBObject cond2 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$exists : false}"));
        DBObject cond3 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$eq : []}"));
        conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
      }
    } else if (groupType.equals("kendisResponsible")) { // responsible
      if (groupId != null) {
        conditions.append("fields.responsible.id", groupId);
      } else {
        conditions.append("fields.responsible.id",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("tfsResponsible")) { // tfs
      // responsible
      if (groupId != null) {
        conditions.append("fields.AssignedTo.uniqueName", groupId);
      } else {
        conditions.append("fields.AssignedTo.uniqueName",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("jiraResponsible")) { // jira
      // responsible
      if (groupId != null) {
        conditions.append("almFields.assignee.emailAddress", groupId);
      } else {
        conditions.append("almFields.assignee.emailAddress",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else {
      if (groupId != null) {
        if (type.equalsIgnoreCase("option")
          || type.equalsIgnoreCase("option-with-child")) {
          conditions.append("almFields." + groupType + ".value",
            groupId);
        } else if (type.equalsIgnoreCase("user")) {
          conditions.append("almFields." + groupType + ".displayName",
            groupId);
        } else if (type.equalsIgnoreCase("number")
          || type.equalsIgnoreCase("integer")
          || type.equalsIgnoreCase("double")) {
          // The raw value may be a Number or numeric text and is compared as a double; MongoDB
          // compares numbers by value, so 3.0 also matches a stored integer 3.
          Object groupIdObj = params.get("groupId");
          Double groupIdValue = null;
          if (groupIdObj instanceof Number) {
            groupIdValue = ((Number) groupIdObj).doubleValue();
          } else if (groupIdObj instanceof String) {
            groupIdValue = Double.parseDouble((String) groupIdObj);
          }
          conditions.append("almFields." + groupType, groupIdValue);
        } else if (type.equalsIgnoreCase("boolean")
          && (params.get("groupId") instanceof Boolean)) {
          conditions.append("almFields." + groupType,
            (Boolean) params.get("groupId"));
        } else if (type.equalsIgnoreCase("array")) {
          if (optionType.equalsIgnoreCase("string")) {
            conditions.append("almFields." + groupType, groupId);
          } else if (optionType.equalsIgnoreCase("json")
            || optionType.equalsIgnoreCase("version")
            || optionType.equalsIgnoreCase("component")) {
            conditions.append("almFields." + groupType + ".name",
              groupId);
          } else {
            conditions.append("almFields." + groupType + ".value",
              groupId);
          }
        } else {
          conditions.append("almFields." + groupType, groupId);
        }
      } else {
        DBObject cond1 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$type: 10}"));
        DBObject cond2 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$exists : false}"));
        DBObject cond3 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$eq : []}"));
        conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
      }
    }

    // A kendisStatus sub-group needs its own status $lookup and $unwind before the $match, since
    // its condition reads statusDetails.title.
    String subGroupType = (String) params.get("subGroupType");
    if (subGroupType != null) {
      if (subGroupType.equals("kendisStatus")) { // kendisStatus
        pipelines.add(new BasicDBObject("$lookup", new BasicDBObject("from", "status")
          .append("localField", "status.$id").append("foreignField", "_id")
          .append("as", "statusDetails")));
        pipelines.add(new BasicDBObject("$unwind",
          new BasicDBObject("path", "$statusDetails").append("preserveNullAndEmptyArrays", true)));
      }
      conditions = appendSubGroupConditionInGroupItemsCall(conditions, artId, params);
    }

    // All group and sub-group conditions sit in this one $match, ahead of the board and filter
    // stages.
    pipelines.add(new BasicDBObject("$match", conditions));

    // Fetch all linked backlogs and planned backlogs of this board
    Board board = null;
    ArrayList<ObjectId> itemIds = new ArrayList();
    // The board's linked and planned item ids are combined; when the board also has saved
    // criteria, an item passes if it is listed or matches them.
    if (PropertyValidator.isValid(boardId)) {
      board = boardRepository.findOne(boardId);
    }
    if (PropertyValidator.isValid(board)) {
      if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getLinkedBacklogItems())) {
        for (String itemId : board.getLinkedBacklogItems()) {
          if (PropertyValidator.isValid(itemId)) {
            itemIds.add(new ObjectId(itemId));
          }
        }
      }
      if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPlannedItems())) {
        for (String itemId : board.getPlannedItems()) {
          if (PropertyValidator.isValid(itemId)) {
            itemIds.add(new ObjectId(itemId));
          }
        }
      }
      // Create match for linked and planned backlog items
      BasicDBObject boardItemsMatch = new BasicDBObject("_id",
        new BasicDBObject("$in", itemIds));

      if (PropertyValidator.isValid(board.getFilterCriteria())) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> filterCriteriaMap = objectMapper
          .convertValue(board.getFilterCriteria(),
            new TypeReference<Map<String, Object>>() {
            });
        Map<String, Object> criteriaMap = (Map<String, Object>) filterCriteriaMap.get("criteria");

        DBObject criteriaPipeline = getFilterPipeline(artId, criteriaMap, pipelines);
        // Either linked backlogs, planned items, or items matching actual board criteria
        if (criteriaPipeline != null) {
          DBObject matchPipeline =
            new BasicDBObject("$match",
              new BasicDBObject("$or", Arrays.asList(boardItemsMatch,
                criteriaPipeline)));
          pipelines.add(matchPipeline);
        } else {
          DBObject matchPipeline = new BasicDBObject("$match",
            boardItemsMatch);
          pipelines.add(matchPipeline);
        }
      } else {
        DBObject boardItemMatchPipeline = new BasicDBObject("$match",
          boardItemsMatch);
        pipelines.add(boardItemMatchPipeline);
      }
    }

    // Add filter to items
    DBObject filtersPipeline = getFilterPipeline(artId, filter, pipelines);
    if (filtersPipeline != null) {
      DBObject finalMatchPipeline =
        new BasicDBObject("$match", filtersPipeline);
      pipelines.add(finalMatchPipeline);
    }

    String groupBy = (String) params.get("groupBy");
    Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");
    if (rollupToGroups == null) {
      rollupToGroups = false;
    }
    if (groupBy == null) {

      // Sorting on totalEstimate or childCount needs the rolled-up fields, so in that case the
      // rollup runs before the sort rather than after paging.
      boolean sortRequireRollup = sortBy.equals("totalEstimate") || sortBy.equals("childCount");
      boolean rollupAdded = false;
      if (sortRequireRollup) {
        rollupAdded = true;
        pipelines.addAll(getRollupPipeline(artId, params));
      }

      // eg: { $sort : { _id : 1 , name : -1 } }
      pipelines.addAll(getSortFieldsPipeline(artId, params));

      // Paging applies only to ungrouped rows; in the grouped path pageStart and pageSize are
      // ignored. Example: pageStart "2000" and pageSize "1000" return sorted rows 2001 to 3000.
      if (pageStartStr != null && pageSizeStr != null) {
        pipelines.add(BasicDBObject.parse("{$skip:" + Integer
          .parseInt(pageStartStr) + "}"));
        pipelines.add(BasicDBObject.parse("{$limit:" + Integer
          .parseInt(pageSizeStr) + "}"));
      }

      // Otherwise the rollup follows $limit, so descendants are only walked for the rows of this
      // page.
      if (!rollupAdded) {
        pipelines.addAll(getRollupPipeline(artId, params));
      }
    } else {
      if (rollupToGroups) {
        ArrayList<DBObject> rollupPipelines = getRollupPipeline(artId,
          params);
        pipelines.addAll(rollupPipelines);
      }
      ArrayList<DBObject> groupByPipelines = getGroupByPipeline(artId,
        params);
      if (groupByPipelines != null) {
        pipelines.addAll(groupByPipelines);
      }
    }

    LOGGER.info("================ QUERY for fetching items for a group ==== ");
    LOGGER.debug(pipelines.toString());

    DBCollection collection = mongoTemplate.getCollection(KendisUtils
      .dbName(BacklogItem.class));
    AggregationOptions ao = AggregationOptions.builder()
      .allowDiskUse(Boolean.FALSE).build();
    Cursor dbCursor = collection.aggregate(pipelines, ao);

    BasicDBList items = new BasicDBList();
    HashMap<String, String> parentMap = new HashMap<>();

    while (dbCursor.hasNext()) {
      DBObject item = dbCursor.next();

      // Ungrouped rows are formatted directly; in grouped rows only the pushed groupItems are
      // formatted, and a Parent group's id is turned into a string and recorded so the parents can
      // be loaded.
      if (groupBy == null) {
        formatItemDbObject(item);
        if (fetchParents) {
          putItemParentInMap(artId, item, parentMap);
        }
      } else {
        if (groupBy.equals("Parent")) {
          DBObject _id = (DBObject) item.get("_id");
          String _parentId = String.valueOf(_id.get("id"));
          _id.put("id", _parentId);
          parentMap.put(_parentId, _parentId);
        }
        if (item.containsKey("groupItems")) {
          BasicDBList groupItems = (BasicDBList) item.get("groupItems");
          for (int j = 0; j < groupItems.size(); j++) {
            DBObject gitem = (DBObject) groupItems.get(j);
            formatItemDbObject(gitem);
          }
        }
      }
      items.add(item);
    }

    // When handleArchivedGroups returns null, no "items" key is set for grouped results, so
    // validateResultGetBacklogGroupItems treats such a page as empty.
    if (groupBy != null) {
      // Handle archived groups
      ArrayList<DBObject> newgroups =
        handleArchivedGroups(items, groupBy);
      if (newgroups != null) {
        result.put("items", newgroups);
      }
    } else {
      result.put("items", items);
    }

    if (!parentMap.isEmpty()) {
      List<BacklogItem> parents = backlogItemRepository
        .findParentsByIdIn(parentMap.keySet());
      result.put("parents", parents);
    }

    return result;
  }

	/**
	 * Loads the children of the given parents whose relation to the train is active, with only
	 * storyPoints and status read besides the id.
	 */
	@Override
	public List<BacklogItem> childBacklogItems(String rtId, List<ObjectId> itemIds) {
		List<BacklogItem> childBacklogItems = new ArrayList<BacklogItem>();
		Query query = new Query();
		query.addCriteria(Criteria.where(parentRelation(rtId) + ".backlogItemId").in(itemIds));
		query.addCriteria(Criteria.where(artRelation(rtId) + ".rowStatus").is(0));
		query.fields().include("storyPoints");
		query.fields().include("status");
		childBacklogItems = mongoTemplate.find(query, BacklogItem.class);
		return childBacklogItems;
	}

	/**
	 * Loads the given items that are live and active in the train, reading only childRelationMap
	 * and status besides the id.
	 */
	@Override
	public List<BacklogItem> findBacklogItemsByItemIdsIn(String rtId, List<ObjectId> itemIds) {
		List<BacklogItem> backlogItems = new ArrayList<BacklogItem>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(itemIds));
		query.addCriteria(Criteria.where(artRelation(rtId) + ".rowStatus").is(0));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.fields().include("childRelationMap");
		query.fields().include("status");
		backlogItems = mongoTemplate.find(query, BacklogItem.class);
		return backlogItems;
	}

	@Override
	public List<BacklogItem> findBacklogItemsByItemIdsInPaginated(String rtId, Integer size, Integer page, List<ObjectId> itemIds) {
		// Calculate start and end indices for the current page
		int startIdx = Math.min(page * size, itemIds.size());
		// page is zero-based and both ends are capped at the list size. Example: size 50 and page
		// 2 take ids 100 to 149; a page past the end gives an empty sublist, so $in matches
		// nothing.
		int endIdx = Math.min(startIdx + size, itemIds.size());
		// Get the subset of IDs for this page
		List<ObjectId> paginatedItemIds = itemIds.subList(startIdx, endIdx);
		// Fetch backlog items for this page
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(paginatedItemIds));
		return mongoTemplate.find(query, BacklogItem.class);
	}

	/**
	 * Loads the statuses with only color, title, category and categoryMappingByCollectionId read
	 * besides the id.
	 */
	@Override
	public List<Status> findStatusEssentialsById(List<String> statusIds) {
		List<Status> statusList = new ArrayList<Status>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(statusIds));
		query.fields().include("color");
		query.fields().include("title");
		query.fields().include("category");
		query.fields().include("categoryMappingByCollectionId");
		statusList = mongoTemplate.find(query, Status.class);
		return statusList;
	}

	/**
	 * Maps the team ids found among the train's items to each team's color under "teamsWithColor".
	 * params itself receives groupBy "Teams", so the caller's map is changed too. Collectors.toMap
	 * throws on a null color or a repeated id; any failure is logged and an empty result is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getTeamsWithLevel(String id, Map<String, Object> params) throws Exception {
		Map<String, Object> teamsColor = null;
		Map<String, Object> result = new HashMap<>();
		try {
			Map<String, Object> teamParams = params;
			teamParams.put("groupBy", "Teams");
			teamsColor = this.getBacklogItemsWithLevel(id, teamParams);
			Map<String, Object> resultData = (Map<String, Object>) teamsColor.get("result");
			List<Map<String, Object>> items = (List<Map<String, Object>>) resultData.get("items");
			List<String> idList = items.stream()
					.map(item -> (String) ((Map<String, Object>) item.get("_id")).get("id")).collect(Collectors.toList());
			List<Team> teams = teamRepository.findTeamsByIdIn(idList);
			Map<String, String> teamsWithColors = teams.stream().collect(Collectors.toMap(BaseEntity::getId, Team::getColor));
			result.put("teamsWithColor", teamsWithColors);
		} catch (Exception e) {
			LOGGER.error("Error processing getTeamsWithLevel()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	/**
	 * Path of the item's per-train relation entry, for example "artRelationMap.T1" for train T1.
	 */
	private String artRelation(String artId) {
		return "artRelationMap." + artId;
	}

	private String childRelation(final String artId) {
		return "childRelationMap." + artId;
	}

	private String parentRelation(final String artId) {
		return "parentRelationMap." + artId;
	}

	/**
	 * The artId is not used: board, team/sprint, section, solution, batch and objective relations
	 * live in shared arrays, and each element's own releaseTrainId tells the train apart.
	 */
	private String boardRelations(final String artId) {
		return "boardRelations";
	}

	private String teamSprintRelations(final String artId) {
		return "teamContainerRelations";
	}

	private String sectionRelations() {
		return "sectionRelations";
	}

	private String solutionRelations(final String artId) {
		return "solutionRelations";
	}

	private String batchRelations(final String artId) {
		return "batchRelations";
	}

	private String objectiveRelations(final String artId) {
		return "objectiveRelations";
	}

	@Override
	public List<BacklogItem> fetchBacklogItemsByIds(List<String> ids) throws Exception {
		List<BacklogItem> backlogItems = new ArrayList<>();
		backlogItems = backlogItemRepository.findByIdIn(ids);
		return backlogItems;
	}

	/**
	 * Collects the parent ids each item has for the train into a set, so a parent shared by many
	 * items is loaded once; items without a relation for the train are skipped, and with no
	 * parents no query is made.
	 */
	@Override
	public List<BacklogItem> fetchParentItemsFromBacklog(List<BacklogItem> items, String releaseTrainId) throws Exception {
		Set<String> parentIds = new HashSet<>();
		for (BacklogItem item : items) {
			if (!PropertyValidator.isValid(item) ||
				!(item.getParentRelationMap() != null) ||
				!(item.getParentRelationMap().get(releaseTrainId) != null))
				continue;
			List<BaseItemLink> links = item.getParentRelationMap().get(releaseTrainId);
			if (links != null) {
				for (BaseItemLink link : links) {
					if (link.getBacklogItemId() != null) {
						parentIds.add(link.getBacklogItemId().toString());
					}
				}
			}
		}
		if (!parentIds.isEmpty()) {
			return backlogItemRepository.findByIdIn(new ArrayList<>(parentIds));
		}
		return new ArrayList<>();
	}

	/**
	 * Aggregation method to get planned and unplanned children counts for multiple parent items
	 */
	@Override
	public Map<String, Object> getBacklogItemsChildrenCounts(String releaseTrainId, List<String> itemIds, Integer iterationPathDates, Integer datePreference, String boardId, String almAccountType, Map<String, Object> tfsIterationMap) throws Exception {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> counts = new HashMap<>();
		Cursor dbCursor = null;
		
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			
			// Ids that are not valid ObjectIds are dropped; when none remain, an empty "counts"
			// map is returned without a query.
			List<ObjectId> objectIds = itemIds.stream().filter(id -> ObjectId.isValid(id)).map(ObjectId::new).collect(Collectors.toList());
			
			if (objectIds.isEmpty()) {
				result.put("counts", counts);
				return result;
			}
			
			// Initialize counts for all items
			for (String itemId : itemIds) {
				if (ObjectId.isValid(itemId)) {
					Map<String, Object> itemCounts = new HashMap<>();
					itemCounts.put("plannedCount", 0);
					itemCounts.put("unplannedCount", 0);
					counts.put(itemId, itemCounts);
				}
			}
			
			ArrayList<DBObject> pipelines = new ArrayList<DBObject>();
			
			// 1: Match active, non-archived children of the given parents in this release train
			DBObject matchPipeline = new BasicDBObject("$match", 
				new BasicDBObject()
					.append("tenant", tenant)
					.append("rowStatus", 0)
					.append("archive", false)
					.append(this.artRelation(releaseTrainId) + ".rowStatus", 0)
					.append("parentRelationMap." + releaseTrainId + ".backlogItemId", new BasicDBObject("$in", objectIds))
			);
			pipelines.add(matchPipeline);
			
			// 2: Project only the fields needed for counting
			DBObject projectionPipeline = new BasicDBObject("$project", 
				new BasicDBObject()
					.append("fields", 1)
					.append("parentRelationMap", 1)
			);
			pipelines.add(projectionPipeline);
			
			// Execute the aggregation with allowDiskUse(false)
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(false).build();
			dbCursor = collection.aggregate(pipelines, ao);
			
			// Process results
			while (dbCursor.hasNext()) {
				DBObject item = dbCursor.next();
				// Formatting turns _id into a string id; status is not projected here, so it has
				// nothing to convert there.
				formatItemDbObject(item);
				
				// Extract parent item ID from parentRelationMap for the specific releaseTrainId
				ObjectId parentItemId = null;
				Object parentRelationMapObj = item.get("parentRelationMap");
				if (parentRelationMapObj instanceof DBObject) {
					DBObject parentRelationMap = (DBObject) parentRelationMapObj;
					Object parentRelationArrayObj = parentRelationMap.get(releaseTrainId);
					if (parentRelationArrayObj instanceof List) {
						@SuppressWarnings("unchecked")
						List<DBObject> parentRelationArray = (List<DBObject>) parentRelationArrayObj;
						if (!parentRelationArray.isEmpty()) {
							// Only the first parent relation is used, so a child listed under two
							// requested parents counts toward the first one only.
							DBObject parentRel = parentRelationArray.get(0);
							parentItemId = (ObjectId) parentRel.get("backlogItemId");
						}
					}
				}
				
				if (parentItemId == null) continue;
				
				String parentItemIdStr = parentItemId.toString();
				
				// Check if item is planned with TFS settings
				boolean isPlanned = isItemPlannedWithTfsSettings(item, releaseTrainId, 
					iterationPathDates, datePreference, boardId, 
					almAccountType, tfsIterationMap);
				
				// Update planned/unplanned counts
				Map<String, Object> itemCounts = (Map<String, Object>) counts.get(parentItemIdStr);
				// When that first parent is not among the requested ids, the child counts toward
				// nothing.
				if (itemCounts != null) {
					if (isPlanned) {
						itemCounts.put("plannedCount", (Integer) itemCounts.get("plannedCount") + 1);
					} else {
						itemCounts.put("unplannedCount", (Integer) itemCounts.get("unplannedCount") + 1);
					}
				}
			}
			
			result.put("counts", counts);
			
		} catch (Exception e) {
			LOGGER.error("Error processing getBacklogItemsChildrenCounts() with TFS settings " + StringUtils.getTraceString(e));
			throw e;
		} finally {
			// The cursor is closed here, on success or failure.
			if (dbCursor != null) dbCursor.close();
		}
		
		return result;
	}

	/**
	 * Helper method to determine if an item is planned (has start and end dates)
	 */
	private boolean isItemPlanned(DBObject item, String releaseTrainId) {
		try {
			// An item counts as planned when its fields hold non-null StartDate and EndDate; a
			// missing fields object or any error gives false.
			DBObject fields = (DBObject) item.get("fields");
			if (fields == null) return false;
			
			Object startDate = fields.get("StartDate");
			Object endDate = fields.get("EndDate");
			
			// An item is considered planned if it has both start and end dates
			return startDate != null && endDate != null;
		} catch (Exception e) {
			LOGGER.error("Error determining if item is planned: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Helper method to determine if an item is planned with TFS-specific settings
	 */
	private boolean isItemPlannedWithTfsSettings(DBObject item, String releaseTrainId, 
		Integer iterationPathDates, Integer datePreference, String boardId, 
		String almAccountType, Map<String, Object> tfsIterationMap) {
		try {
			DBObject fields = (DBObject) item.get("fields");
			if (fields == null) return false;
			
			boolean isTfs = "tfs".equalsIgnoreCase(almAccountType);
			
			// Iteration dates are considered only for the "tfs" account type with
			// iterationPathDates equal to 0; all other cases use the plain two-date check.
			if (isTfs && iterationPathDates != null && iterationPathDates == 0) {
				// TFS with iterationPathDates = 0: consider both actual dates and iteration path dates
				Object tfsIterationPath = fields.get("tfsIterationPath");
				Object startDate = fields.get("StartDate");
				Object endDate = fields.get("EndDate");
				
				// In both orders the item counts as planned when either its own dates or its
				// iteration's dates are both present; datePreference only changes which source is
				// checked first.
				if (datePreference != null && datePreference == 1) {
					// Prefer iteration path dates, then actual dates
					if (tfsIterationPath != null && tfsIterationMap != null) {
						Map<String, Object> iterationDates = getTfsIterationDatesFromMap(tfsIterationMap, tfsIterationPath.toString());
						if (iterationDates != null && iterationDates.get("startDate") != null && iterationDates.get("endDate") != null) {
							return true;
						}
					}
					return startDate != null && endDate != null;
				} else {
					// Prefer actual dates, then iteration path dates
					if (startDate != null && endDate != null) {
						return true;
					}
					if (tfsIterationPath != null && tfsIterationMap != null) {
						Map<String, Object> iterationDates = getTfsIterationDatesFromMap(tfsIterationMap, tfsIterationPath.toString());
						return iterationDates != null && iterationDates.get("startDate") != null && iterationDates.get("endDate") != null;
					}
				}
				return false;
			} else {
				// Non-TFS or default behavior: Use standard planned check (both dates exist)
				Object startDate = fields.get("StartDate");
				Object endDate = fields.get("EndDate");
				return startDate != null && endDate != null;
			}
		} catch (Exception e) {
			LOGGER.error("Error determining if item is planned with TFS settings: " + StringUtils.getTraceString(e));
			return false;
		}
	}

	/**
	 * Helper method to get TFS iteration dates from tfsIterationMap
	 */
	private Map<String, Object> getTfsIterationDatesFromMap(Map<String, Object> tfsIterationMap, String iterationPath) {
		// tfsIterationMap is keyed by iteration path; each value holds attributes with startDate
		// and finishDate. Both must be present, and the pair is returned as startDate and endDate.
		// Anything missing or of the wrong type gives null.
		try {
			if (tfsIterationMap == null || iterationPath == null) {
				return null;
			}
			
			// Get iteration data from map
			Object iterationData = tfsIterationMap.get(iterationPath);
			if (iterationData == null) {
				return null;
			}
			
			// Extract dates from iteration data
			if (iterationData instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> iterationMap = (Map<String, Object>) iterationData;
				Object attributes = iterationMap.get("attributes");
				if (attributes instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> attrsMap = (Map<String, Object>) attributes;
					Object startDate = attrsMap.get("startDate");
					Object endDate = attrsMap.get("finishDate");
					
					if (startDate != null && endDate != null) {
						Map<String, Object> result = new HashMap<>();
						result.put("startDate", startDate);
						result.put("endDate", endDate);
						return result;
					}
				}
			}
			
			return null;
		} catch (Exception e) {
			LOGGER.error("Error getting TFS iteration dates from map: " + StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Resolve group ID for item transition when moving items via column selector
	 * 
	 * @param itemId The ID of the item being moved
	 * @param releaseTrainId The release train ID
	 * @param targetState The target state
	 * @param targetGroupBy The target grouping field
	 * @param boardId The current board ID
	 * @return Map containing resolved group information
	 */
	@Override
	public Map<String, Object> resolveGroupIdForItemTransition(String itemId, String releaseTrainId, 
																	   String targetState, String targetGroupBy, String boardId) throws Exception {
		Map<String, Object> result = new HashMap<>();
		
		try {
			// The item is looked up within the caller's tenant and must be live and not archived;
			// otherwise the result reports success false with "Item not found".
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			
			// Get the item details
			org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
			query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").is(new ObjectId(itemId)));
			query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
			query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("rowStatus").is(0));
			query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
			
			BacklogItem item = mongoTemplate.findOne(query, BacklogItem.class);
			if (item == null) {
				result.put("success", false);
				result.put("message", "Item not found");
				return result;
			}
			
			// The text "null" is the id for items with no group, the same sentinel prepareParams
			// receives for the no-group row.
			String resolvedGroupId = "null";
			Map<String, Object> metadata = new HashMap<>();
			
			// Resolve group ID based on target groupBy
			switch (targetGroupBy) {
				case "Section":
					resolvedGroupId = resolveSectionGroupId(item, boardId);
					break;
					
				case "kendisStatus":
					resolvedGroupId = resolveStatusGroupId(item);
					break;
					
				case "Batches":
					resolvedGroupId = resolveBatchGroupId(item, releaseTrainId);
					break;
					
				case "Teams":
					resolvedGroupId = resolveTeamGroupId(item, releaseTrainId);
					break;
					
				case "Containers":
					resolvedGroupId = resolveContainerGroupId(item, releaseTrainId);
					break;
					
				case "Session":
					resolvedGroupId = resolveSessionGroupId(item, releaseTrainId);
					break;
					
				case "SolutionBoards":
					resolvedGroupId = resolveSolutionBoardGroupId(item, releaseTrainId);
					break;
					
				case "Milestones":
					resolvedGroupId = resolveMilestoneGroupId(item, releaseTrainId);
					break;
					
				case "kendisResponsible":
					resolvedGroupId = resolveResponsibleGroupId(item);
					break;
			
				case "tfsResponsible":
					resolvedGroupId = resolveTfsResponsibleGroupId(item);
					break;
			
				case "jiraResponsible":
					resolvedGroupId = resolveJiraResponsibleGroupId(item);
					break;
        
				case "Project":
					resolvedGroupId = resolveProjectGroupId(item);
					break;
					
				case "AreaPath":
					resolvedGroupId = resolveAreaPathGroupId(item);
					break;
					
				case "Iteration":
					resolvedGroupId = resolveIterationGroupId(item);
					break;
					
				default:
					resolvedGroupId = "null";
					break;
			}
			
			result.put("success", true);
			result.put("groupId", resolvedGroupId);
			result.put("metadata", metadata);
			
		} catch (Exception e) {
			LOGGER.error("Error resolving group ID for item transition: " + StringUtils.getTraceString(e));
			result.put("success", false);
			result.put("message", "Error resolving group ID: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Resolve section group ID from item's section relations
	 */
	private String resolveSectionGroupId(BacklogItem item, String boardId) {
		// Loads the item's linked sections and returns the first link, in the item's own order,
		// whose section belongs to boardId. A null boardId or a lookup failure is logged as a
		// warning and gives "null".
		if (item.getSectionRelations() != null && !item.getSectionRelations().isEmpty()) {
			// Get all section IDs from the item's section relations
			List<String> sectionIds = item.getSectionRelations().stream()
					.filter(relation -> relation.getBaseItemId() != null)
					.map(BaseItemLink::getBaseItemId)
					.collect(Collectors.toList());
			
			if (!sectionIds.isEmpty()) {
				try {
					// Query the database to get all sections that match the item's relations
					Iterable<RoadmapSection> sectionsIterable = roadmapSectionRepository.findAll(sectionIds);
					List<RoadmapSection> sections = new ArrayList<>();
					sectionsIterable.forEach(sections::add);
					
					// Create a map for faster lookups
					Map<String, RoadmapSection> sectionMap = sections.stream()
							.collect(Collectors.toMap(RoadmapSection::getId, section -> section));
					
					// Find the first section relation that belongs to the current board
					for (BaseItemLink sectionRelation : item.getSectionRelations()) {
						if (sectionRelation.getBaseItemId() != null) {
							RoadmapSection section = sectionMap.get(sectionRelation.getBaseItemId());
							if (section != null && boardId.equals(section.getParentRoadmapId())) {
								return sectionRelation.getBaseItemId();
							}
						}
					}
				} catch (Exception e) {
					LOGGER.warn("Error checking section relations: " + e.getMessage());
				}
			}
		}
		return "null";
	}

	/**
	 * Resolve status group ID from item's status
	 */
	private String resolveStatusGroupId(BacklogItem item) {
		// The status title is the group id, matching the kendisStatus grouping, which groups by
		// status title.
		if (item.getStatus() != null && item.getStatus().getTitle() != null) {
			return item.getStatus().getTitle();
		}
		return "null";
	}

	/**
	 * Resolve batch group ID from item's batch relations
	 */
	private String resolveBatchGroupId(BacklogItem item, String releaseTrainId) {
		// Returns the first batch link for the train in list order.
		if (item.getBatchRelations() != null && !item.getBatchRelations().isEmpty()) {
			for (BaseItemLink batchRelation : item.getBatchRelations()) {
				if (releaseTrainId.equals(batchRelation.getReleaseTrainId())) {
					return batchRelation.getBaseItemId();
				}
			}
		}
		return "null";
	}

	/**
	 * Resolve team group ID from item's team container relations
	 */
	private String resolveTeamGroupId(BacklogItem item, String releaseTrainId) {
		// With several teams for the train, the one returned is whichever the HashSet iterator
		// yields first, not necessarily the first relation.
		if (item.getTeamContainerRelations() != null && !item.getTeamContainerRelations().isEmpty()) {
			// Get unique team IDs from all team container relations for this release train
			Set<String> teamIds = new HashSet<>();
			for (BaseItemLink teamRelation : item.getTeamContainerRelations()) {
				if (releaseTrainId.equals(teamRelation.getReleaseTrainId()) && teamRelation.getTeamId() != null) {
					teamIds.add(teamRelation.getTeamId());
				}
			}
			return teamIds.isEmpty() ? "null" : teamIds.iterator().next();
		}
		return "null";
	}

	/**
	 * Resolve container group ID from item's team container relations
	 */
	private String resolveContainerGroupId(BacklogItem item, String releaseTrainId) {
		// As with teams, several sprints for the train leave the choice to the HashSet iteration
		// order.
		if (item.getTeamContainerRelations() != null && !item.getTeamContainerRelations().isEmpty()) {
			// Get unique container (sprint) IDs from all team container relations for this release train
			Set<String> containerIds = new HashSet<>();
			for (BaseItemLink containerRelation : item.getTeamContainerRelations()) {
				if (releaseTrainId.equals(containerRelation.getReleaseTrainId()) && containerRelation.getSprintId() != null) {
					containerIds.add(containerRelation.getSprintId());
				}
			}
			return containerIds.isEmpty() ? "null" : containerIds.iterator().next();
		}
		return "null";
	}

    /**
     * Several sessions for the train likewise leave the choice to HashSet iteration order.
     */
    private String resolveSessionGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getBoardRelations() != null) && (!item.getBoardRelations().isEmpty())) {
            Set<String> sessionIds = new HashSet<String>();
            for (BaseItemLink boardRelation : item.getBoardRelations()) {
                if ((releaseTrainId.equals(boardRelation.getReleaseTrainId())) && (boardRelation.getSessionId() != null)) {
                    sessionIds.add(boardRelation.getSessionId());
                }
            }
            return sessionIds.isEmpty() ? "null" : sessionIds.iterator().next();
        }
        return "null";
    }

    /**
     * Several solutions for the train likewise leave the choice to HashSet iteration order.
     */
    private String resolveSolutionBoardGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getSolutionRelations() != null) && (!item.getSolutionRelations().isEmpty())) {
            Set<String> solutionIds = new HashSet<String>();
            for (BaseItemLink solutionRelation : item.getSolutionRelations()) {
                if ((releaseTrainId.equals(solutionRelation.getReleaseTrainId())) && (solutionRelation.getSolutionId() != null)) {
                    solutionIds.add(solutionRelation.getSolutionId());
                }
            }
            return solutionIds.isEmpty() ? "null" : solutionIds.iterator().next();
        }
        return "null";
    }

    /**
     * Several milestones for the train likewise leave the choice to HashSet iteration order.
     */
    private String resolveMilestoneGroupId(BacklogItem item, String releaseTrainId) {
        if ((item.getMilestoneRelations() != null) && (!item.getMilestoneRelations().isEmpty())) {
            Set<String> milestoneIds = new HashSet<String>();
            for (BaseItemLink milestoneRelation : item.getMilestoneRelations()) {
                if ((releaseTrainId.equals(milestoneRelation.getReleaseTrainId())) && (milestoneRelation.getBaseItemId() != null)) {
                    milestoneIds.add(milestoneRelation.getBaseItemId());
                }
            }
            return milestoneIds.isEmpty() ? "null" : milestoneIds.iterator().next();
        }
        return "null";
    }

    /**
     * These field readers cast the stored value to a Map; a value of another type throws
     * ClassCastException, which resolveGroupIdForItemTransition reports as success false.
     */
    private String resolveResponsibleGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("responsible") != null)) {
            Map<String, Object> responsible = (Map<String, Object>) item.getFields().get("responsible");
            if (responsible.get("id") != null) return responsible.get("id").toString();
        }
        return "null";
    }

    private String resolveTfsResponsibleGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("AssignedTo") != null)) {
            Map<String, Object> assignedTo = (Map<String, Object>) item.getFields().get("AssignedTo");
            if (assignedTo.get("uniqueName") != null) return assignedTo.get("uniqueName").toString();
        }
        return "null";
    }

    private String resolveJiraResponsibleGroupId(BacklogItem item) {
        if ((item.getAlmFields() != null) && (item.getAlmFields().get("assignee") != null)) {
            Map<String, Object> assignee = (Map<String, Object>) item.getAlmFields().get("assignee");
            if (assignee.get("emailAddress") != null) return assignee.get("emailAddress").toString();
        }
        return "null";
    }

    private String resolveProjectGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsProject") != null)) {
            return item.getFields().get("tfsProject").toString();
        }
        return "null";
    }

    private String resolveAreaPathGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsAreaPath") != null)) {
            return item.getFields().get("tfsAreaPath").toString();
        }
        return "null";
    }

    private String resolveIterationGroupId(BacklogItem item) {
        if ((item.getFields() != null) && (item.getFields().get("tfsIterationPath") != null)) {
            return item.getFields().get("tfsIterationPath").toString();
        }
        return "null";
    }

	/** Most distinct values getOkrFilterFieldValues returns. */
	private static final int MAX_FILTER_FIELD_VALUES = 500;

	/**
	 * The children of "backlogItemId" in "releaseTrainId", each holding its own children under "childrenTree", down to "maxDepth"
	 * levels (1 when absent). The other request keys go to getBacklogItemsChildren.
	 */
	@Override
	public Map<String, Object> getBacklogItemSubtree(HashMap<String, Object> reqParams) throws Exception {
		String releaseTrainId = (String) reqParams.get("releaseTrainId");
		// Only an Integer value is used as the depth; a value of any other type, or none, gives 1.
		int maxDepth = reqParams.get("maxDepth") instanceof Integer ? (Integer) reqParams.get("maxDepth") : 1;
		Map<String, Object> result = new HashMap<>();
		result.put("children", getSubtree(releaseTrainId, (String) reqParams.get("backlogItemId"), reqParams, maxDepth));
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<DBObject> getSubtree(String releaseTrainId, String itemId, HashMap<String, Object> reqParams, int depth) throws Exception {
		// A copy is made so each level's backlogItemId does not leak into the caller's map;
		// groupBy is removed so children come back as flat formatted rows with a string "id". Each
		// call costs one aggregation: depth 3 with two children per item gives 1 + 2 + 4 = 7
		// queries.
		HashMap<String, Object> params = new HashMap<>(reqParams);
		params.put("backlogItemId", itemId);
		params.remove("groupBy");
		List<DBObject> children = (List<DBObject>) getBacklogItemsChildren(releaseTrainId, params).get("children");
		// children is null when getBacklogItemsChildren caught an error, and an empty list is
		// returned for that node.
		if (children == null) {
			return new ArrayList<>();
		}
		if (depth > 1) {
			for (DBObject child : children) {
				child.put("childrenTree", getSubtree(releaseTrainId, (String) child.get("id"), reqParams, depth - 1));
			}
		}
		return children;
	}

	/** Criteria of the live backlog items in any of the release trains. */
	private Criteria releaseTrainItemsCriteria(List<String> releaseTrainIds) {
		// One "artRelationMap.<id>.rowStatus is 0" clause per train, joined with $or, so an item
		// active in any listed train matches.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		List<Criteria> inAny = new ArrayList<>();
		for (String releaseTrainId : releaseTrainIds) {
			inAny.add(Criteria.where(artRelation(releaseTrainId) + ".rowStatus").is(0));
		}
		return new Criteria().andOperator(Criteria.where("tenant").is(tenant), Criteria.where("rowStatus").is(0), Criteria.where("archive").is(false),
				new Criteria().orOperator(inAny.toArray(new Criteria[0])));
	}

	/**
	 * The custom fields ("fields" keys) the backlog items of the release trains carry, under "fields", sorted.
	 */
	@Override
	public Map<String, Object> getOkrFilterCatalog(List<String> boardIds) {
		// The boardIds are used as release train ids in the item criteria.
		Query query = new Query(releaseTrainItemsCriteria(boardIds));
		query.fields().include("fields");
		// A TreeSet removes repeated keys and keeps them sorted; every matching item's fields
		// object is read to build it.
		Set<String> keys = new java.util.TreeSet<>();
		for (DBObject item : mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class)).find(query.getQueryObject(),
				query.getFieldsObject())) {
			Object fields = item.get("fields");
			if (fields instanceof DBObject) {
				keys.addAll(((DBObject) fields).keySet());
			}
		}
		Map<String, Object> catalog = new HashMap<>();
		catalog.put("fields", new ArrayList<>(keys));
		return catalog;
	}

	/**
	 * The distinct values of the custom field across the backlog items of the release trains, under "values"; "truncated" tells
	 * whether more than MAX_FILTER_FIELD_VALUES were found.
	 */
	@Override
	public Map<String, Object> getOkrFilterFieldValues(List<String> boardIds, String field) {
		Query query = new Query(releaseTrainItemsCriteria(boardIds));
		// distinct returns each value once; for array fields MongoDB lists every element
		// separately.
		List<?> distinct = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class)).distinct("fields." + field,
				query.getQueryObject());
		List<String> values = new ArrayList<>();
		for (Object value : distinct) {
			// Nulls are skipped and the first 500 non-null values are kept in the order returned.
			// truncated compares the raw count including null: 501 distinct values of which one is
			// null keep all 500 and still report true.
			if (value != null && values.size() < MAX_FILTER_FIELD_VALUES) {
				values.add(String.valueOf(value));
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("values", values);
		result.put("truncated", distinct.size() > MAX_FILTER_FIELD_VALUES);
		return result;
	}
}
