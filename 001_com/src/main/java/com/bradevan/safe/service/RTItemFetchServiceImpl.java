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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Read side of release train backlog items: searches, id lookups and paged streaming, always
 * scoped to the tenant of the authenticated user.
 */
@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {
	private final static Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);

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

	@Autowired
	private RoadmapSectionRepository roadmapSectionRepository;

	@Autowired
	private PlannedIterationPathOrDatesFilterQueryFactory plannedIterationPathOverDatesFilterQueryFactory;

	@Autowired
	private UnplannedIterationPathOrDatesFilterQueryFactory unplannedIterationPathOrDatesFilterQueryFactory;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	/**
	 * Case-insensitive search on title and/or almKey within one release train and backlog level,
	 * sorted by sequence. A missing or non-numeric backlogLevel makes Integer.parseInt throw. Flag
	 * values must be Boolean when present.
	 */
	@Override
	public Map<String, Object> searchBacklogItems(HashMap<String, Object> params) {
		String searchText = (String) params.get("searchText");
		String almId = (String) params.get("almId");
		String backlogLevelStr = (String) params.get("backlogLevel");
		String releaseTrainId = (String) params.get("releaseTrainId");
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
		// The tenant comes from the security principal, not from params, so callers cannot widen
		// the query to another tenant.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		Query query = new Query();
		query.with(new Sort(Sort.Direction.ASC, "sequence"));
		Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
		query.addCriteria(tenantCriteria);

		if (PropertyValidator.isValid(almId)) {
			query.addCriteria(Criteria.where("almAccountId").is(almId));
		}
		query.addCriteria(Criteria.where(artRelation(releaseTrainId) + ".releaseTrainId")
				.is(releaseTrainId));
		query.addCriteria(Criteria.where(artRelation(releaseTrainId) + ".backlogLevel")
				.is(Integer.parseInt(backlogLevelStr)));
		query.addCriteria(
				Criteria.where(artRelation(releaseTrainId) + ".rowStatus").is(0));
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		String options = "i";
		// the search text is matched literally, not as a regular expression
		String searchPattern = searchText != null ? Pattern.quote(searchText) : null;
		Criteria searchCriteria = null;
		// excludeAlmKey wins when both flags are set, so then only title is searched.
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

		// Without allFields, only these fields are filled on the returned BacklogItems; the rest
		// stay unset.
		if (!allFields) {
			query.fields().include("almKey");
			query.fields().include("id");
			query.fields().include("title");
			query.fields().include("almItemId");
		}
		List<BacklogItem> items = mongoTemplate.find(query, BacklogItem.class);
		result.put("items", items);
		return result;
	}
	
	
	/**
	 * Loads the given items by id, limited to the caller's tenant, and runs them through the
	 * rollup pipeline. Ids from another tenant are silently dropped. itemIds is required.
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
		// Each id must be a 24-character hex ObjectId, or the ObjectId constructor throws
		// IllegalArgumentException.
		itemIds.forEach(_id -> {
			itemIdsObj.add(new ObjectId(_id));
		});

		List<DBObject> pipelines = new ArrayList<DBObject>();

		BasicDBObject basicMatch = new BasicDBObject();
		basicMatch.append("_id", new BasicDBObject("$in", itemIdsObj));
		basicMatch.append("tenant", tenant);
		DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
		pipelines.add(finalMatchPipeline);
		pipelines.addAll(getRollupPipeline(releaseTrainId, params));

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
		// With disk use off, a pipeline stage that exceeds MongoDB's in-memory limit fails instead
		// of spilling to disk.
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
		Cursor dbCursor = collection.aggregate(pipelines, ao);
		ArrayList<DBObject> items = new ArrayList<>();
		HashMap<String, String> parentMap = new HashMap<>();
		while (dbCursor.hasNext()) {
			DBObject item = (DBObject) dbCursor.next();
			formatItemDbObject(item);
			items.add(item);
			if(fetchParents) {
				putItemParentInMap(releaseTrainId, item, parentMap);
			}
		}
		// "parents" is present only when fetchParents was set and at least one parent was
		// collected. All parents are loaded in one query.
		if(!parentMap.isEmpty()) {
			List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
			result.put("parents", parents);
		}
		result.put("items", items);
		return result;
	}

	/**
	 * Returns one entry per (item, release train) pair whose art relation exists with rowStatus 0,
	 * plus the statuses those items reference. An empty or missing baseItemLinks gives an $in on
	 * an empty list, which matches nothing, so "items" is empty.
	 */
	@Override
	public Map<String, Object> getBatchItemsCompletion(HashMap<String, Object> params) {

		List<Map> baseItemLinks = (List<Map>) params.get("baseItemLinks");
		

		ArrayList<ObjectId> itemIdsObj = new ArrayList<>();
		HashMap<String, ArrayList<String>> releaseTrainsByItemId = new HashMap<>();

		if (PropertyValidator.isValid(baseItemLinks)) {
			for (Map link : baseItemLinks) {
				String releaseTrainId = (String) link.get("releaseTrainId");
				String baseItemId = (String) link.get("baseItemId");
				itemIdsObj.add(new ObjectId(baseItemId));
				// Duplicate links for the same item and train are kept, so that pair yields
				// duplicate entries.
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

		query.with(new Sort(Sort.Direction.ASC, "updatedBy"));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("_id").in(itemIdsObj));
		// getQueryObject carries only the criteria, not the sort, so the sort is set again on the
		// cursor.
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject())
				.sort(new BasicDBObject("updatedBy", 1));
		List<DBObject> allItems = dbCursorPrefix.toArray();

		List<String> statusIds = new ArrayList<>();
		Map<String, String> statusIdMap = new HashMap<>();

		ArrayList<Map<String, Object>> finalItems = new ArrayList<>();

		for (DBObject itemData : allItems) {
			BacklogItem backlogItem = new BacklogItem();
			backlogItem.setId(String.valueOf(itemData.get("_id")));
			ArrayList<String> releaseTrainIds = releaseTrainsByItemId.get(backlogItem.getId());
			DBObject artRelationMap = (DBObject) itemData.get("artRelationMap");
			if (PropertyValidator.isValid(releaseTrainIds)) {
				for (String releaseTrainId : releaseTrainIds) {
					DBObject artRelation = (DBObject) artRelationMap.get(releaseTrainId);
					// The same BacklogItem instance is shared by every entry of that item.
					if (artRelation != null && (int) artRelation.get("rowStatus") == 0) {
						if (itemData.containsField("status")) {
							DBRef status = (DBRef) itemData.get("status");
							String statusId = String.valueOf(status.getId());
							Status st = new Status();
							st.setId(statusId);
							backlogItem.setStatus(st);
							// statusIdMap deduplicates ids so each status is loaded once in the
							// final query.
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

		if (!statusIds.isEmpty()) {
			List<Status> statuses = statusRepository.findStatusByIdIn(statusIds);
			result.put("statuses", statuses);
		}
		return result;
	}

	
	/**
	 * First page of a level fetch: offset 0, batchSize items, ascending startDate.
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
	 * Only a "result" Map whose "items" is a List accepted by PropertyValidator.isValid counts as
	 * a page. Anything else ends that group's paging.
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
	 * Only a missing result, or a BasicDBObject whose "items" list is empty, returns false. Any
	 * other shape counts as a page, so the stream keeps paging.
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
	 * Writes one JSON line per page until validation fails, sleeping sleepTimeMs between pages.
	 * Errors are logged and rethrown to the caller.
	 */
	@Override
	public void streamBacklogItems(OutputStream outputStream, RTFetchServiceRequestDTO request, String releaseTrainId, int sleepTimeMs, int batchSize)
			throws Exception {
		try {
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

				// The newline is written after the flush, so it goes out with the next write.
				outputStream.write(objectMapper.writeValueAsBytes(result));
				outputStream.flush(); // Ensure data is sent immediately
				outputStream.write("\n".getBytes());
				// pageStart and pageSize are kept as strings. With batchSize 200, offsets run 0,
				// 200, 400…
				params.put("pageStart",
						String.valueOf(Integer.parseInt((String) params.get("pageStart"))
								+ Integer.parseInt((String) params.get("pageSize"))));

				Thread.sleep(sleepTimeMs);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

	/**
	 * Streams each group's pages as JSON lines, up to five groups at a time. The buffered stream
	 * is closed when the executor has finished or the wait has timed out.
	 */
	@Override
	public void streamBacklogItemsGrouped(RTFetchServiceRequestDTO request, OutputStream outputStream) throws Exception {
		try (BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream)) {
			ExecutorService executorService = Executors.newFixedThreadPool(5);
			try {
				Object lock = new Object();
				// A failing group is only logged, and the other groups keep streaming.
				for (Object groupId : request.getBacklogGroupItemsInfo().keySet()) {
					executorService.submit(() -> {
						try {
							processGroupId(request, bufferedStream, groupId, lock);
						} catch (Exception e) {
							LOGGER.error("-----Error while processing groupId: " + groupId + "-----" + StringUtils.getTraceString(e));
						}
					});
				}
			} finally {
				// Waits at most 10 seconds for the submitted groups, then interrupts whatever is
				// still running.
				executorService.shutdown();
				boolean terminated = executorService.awaitTermination(10L, TimeUnit.SECONDS);
				if (!terminated) {
					LOGGER.warn("-----Executor did not terminate within the specified timeout-----");
					executorService.shutdownNow();
				}
			}
		}
	}

	/**
	 * Each call builds its own params map, so every group pages with its own offset.
	 */
	private void processGroupId(RTFetchServiceRequestDTO request, BufferedOutputStream bufferedStream, Object groupId, Object lock) throws Exception {
		Map<String, Object> params = prepareParams(request, groupId);
		while(true) {
			Map<String, Object> result = fetchGroupItems(request, groupId, params);
			if (!validateResultGetBacklogGroupItems(result)) {
				LOGGER.info("Streaming Ended for groupId: " + groupId);
				break;
			}
			// One shared lock keeps one group's JSON line from interleaving with another group's
			// on the shared stream.
			synchronized(lock) {
				writeResultToStream(bufferedStream, result);
			}
			updatePageStart(params);
		} 	
	}
	
	/**
	 * Paging params for one group: 1000 items per page, descending startDate. boardId is passed
	 * as-is, not converted to a String.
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
		if(request.getBacklogGroupItemsInfo().containsKey(groupId)) {
			if(PropertyValidator.isValid(((BacklogGroupItemsInfoDTO) request.getBacklogGroupItemsInfo().get(groupId)).getExcludeGroupIds())) {
				params.put("excludeGroupIds",((BacklogGroupItemsInfoDTO) request.getBacklogGroupItemsInfo().get(groupId)).getExcludeGroupIds());
			}
			if(PropertyValidator.isValid(((BacklogGroupItemsInfoDTO) request.getBacklogGroupItemsInfo().get(groupId)).getGroupIds())) {
				params.put("groupIds",((BacklogGroupItemsInfoDTO) request.getBacklogGroupItemsInfo().get(groupId)).getGroupIds());
			}
		}
		// the "null" group gets no groupId; integer ids are passed on as doubles
		if(!"null".equals(groupId)) {
			if(groupId instanceof Integer) {
				Integer groupIdInt = (Integer) groupId;
				groupId = groupIdInt.doubleValue();
			}
			params.put("groupId",groupId);
		}
		return params;
	}

	
	@Override
	public Map<String, Object> fetchGroupItems(RTFetchServiceRequestDTO request, Object groupId, Map<String, Object> params) throws Exception {
		Map<String, Object> result = new HashMap<>();
		result.put("groupId", groupId);
		result.put("result",getBacklogGroupItems(request.getReleaseTrainId(), params));
		return result;
	}

	private void writeResultToStream(OutputStream outputStream, Map<String, Object> result) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		outputStream.write(objectMapper.writeValueAsBytes(result));
		outputStream.write("\n".getBytes());
		outputStream.flush();
	}
	/**
	 * Advances the string offset by one page, for example "0" with "1000" becomes "1000".
	 */
	private void updatePageStart(Map<String, Object> params) {
		int pageStart = Integer.parseInt((String) params.get("pageStart"));
		int pageSize = Integer.parseInt((String) params.get("pageSize"));
		params.put("pageStart", String.valueOf(pageStart + pageSize));
	}
}
